/*
 * QtCkPane built with code "1004" and its zlx column hidden.
 */
package com.ralvolor.wms.cpgl.client;

public class SCTLPane extends QtCkPane{

	public SCTLPane() {
		super("1004");
		hideColumn("zlx");
	}
	
}
