/*
 * Inbound order pane fixed to type code "1003" through QtRkPane.
 */
package com.ralvolor.wms.cpgl.client;

public class YkrkPane extends QtRkPane {

	public YkrkPane() {
		super("1003");
	}
}
