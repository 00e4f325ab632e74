/*
 * A QtCkPane built with code "1001" that hides the zlx column.
 */
package com.ralvolor.wms.cpgl.client;

public class WgchCkPane extends QtCkPane{
	
	public WgchCkPane(){
		super("1001");
		hideColumn("zlx");
	}

}
