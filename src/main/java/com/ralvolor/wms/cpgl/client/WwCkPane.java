/*
 * A QtCkPane built with code "2002" that hides the zlx column.
 */
package com.ralvolor.wms.cpgl.client;

/**
 * 外委出库
 */
public class WwCkPane extends QtCkPane {

	public WwCkPane() {
		super("2002");
		hideColumn("zlx");
	}
}
