/*
 * Sets QtCkPane code "3002" and hides the zlx and shdw columns.
 */
package com.ralvolor.wms.cpgl.client;

public class DbCkPane extends QtCkPane {

	public DbCkPane() {
		super("3002");
		hideColumn("zlx");
		hideColumn("shdw");// 调拨单隐藏收货单位
	}

}
