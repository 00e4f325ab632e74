/*
 * Same setup as FhrkPane: a QtRkPane built with code "1002" and nothing else.
 */
package com.ralvolor.wms.cpgl.client;

public class FkrkPane extends QtRkPane {

	public FkrkPane() {
		super("1002");
	}

}
