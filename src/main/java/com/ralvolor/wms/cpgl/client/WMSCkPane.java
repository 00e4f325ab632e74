/*
 * A QtCkPane built with code "17" that hides the zlx column.
 */
package com.ralvolor.wms.cpgl.client;

public class WMSCkPane extends QtCkPane{
	
	public WMSCkPane() {
		super("17");
		hideColumn("zlx");
	}

}
