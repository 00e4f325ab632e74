/*
 * Subclass of QtCkPane whose only change is passing code "18".
 */
package com.ralvolor.wms.cpgl.client;

public class JlckPane extends QtCkPane {
	public JlckPane(){
		super("18");
	}
}
