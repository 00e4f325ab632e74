/*
 * Passes code "07" to QtRkPane and hides the zlx and ghs columns.
 */
package com.ralvolor.wms.cpgl.client;

/**
 * 盘盈入库面板
 * 
 */
public class PyRkPane extends QtRkPane {
	public PyRkPane() {
		super("07");
		hideColumn("zlx");
		hideColumn("ghs");
	}
}
