/*
 * A QtRkPane built with code "1003" that hides the zlx column.
 */
package com.ralvolor.wms.cpgl.client;

public class WwRkPane extends QtRkPane{
	public WwRkPane(){
		super("1003");
		hideColumn("zlx");
	}
}
