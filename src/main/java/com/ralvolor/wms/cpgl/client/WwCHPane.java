/*
 * A QtCkPane built with code "1003" that hides the zlx column.
 */
package com.ralvolor.wms.cpgl.client;

public class WwCHPane extends QtCkPane {
	public WwCHPane() {
		super("1003");
		hideColumn("zlx");
	}
}
