/*
 * A QtRkPane set up only by passing code "2001" to its superclass.
 */
package com.ralvolor.wms.cpgl.client;

public class LLTLPane extends QtRkPane {

	public LLTLPane() {
		super("2001");
	}

}
