/*
 * A QtRkPane set up only by passing code "1002" to its superclass.
 */
package com.ralvolor.wms.cpgl.client;

public class FhrkPane extends QtRkPane {

	public FhrkPane() {
		super("1002");
	}

}
