/*
 * QtCkPane built with code "15", hiding the zlx and djbh columns.
 */
package com.ralvolor.wms.cpgl.client;

public class ScllCkPane extends QtCkPane{

	public ScllCkPane() {
		super("15");
		hideColumn("zlx");
		hideColumn("djbh");
	}
	
}
