/*
 * A QtRkPane built with code "16" that hides the zlx column.
 */
package com.ralvolor.wms.cpgl.client;

public class WMSRkPane extends QtRkPane{
	public WMSRkPane() {
		super("16");
		hideColumn("zlx");
	}
}
