/*
 * A QtCkPane set up only by passing code "2004" to its superclass.
 */
package com.ralvolor.wms.cpgl.client;

/**
 * 计量出库
 */
public class JlckPane extends QtCkPane {

	public JlckPane() {
		super("2004");
	}

}
