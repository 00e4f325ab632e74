/*
 * Passes code "17" to QtCkPane and hides the zlx and shdw columns.
 */
package com.ralvolor.wms.cpgl.client;

/**
 * 盘亏出库面板
 * 
 */
public class PkCkPane extends QtCkPane {
	public PkCkPane() {
		super("17");
		hideColumn("zlx");
		hideColumn("shdw");
	}
}
