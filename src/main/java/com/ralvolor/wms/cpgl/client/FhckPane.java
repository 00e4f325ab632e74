/*
 * A QtCkPane set up only by passing code "2002" to its superclass.
 */
package com.ralvolor.wms.cpgl.client;

public class FhckPane extends QtCkPane {

	public FhckPane() {
		super("2002");
	}

}
