/*
 * A QtRkPane built with code "12" that hides the zlx and djbh columns.
 */
package com.ralvolor.wms.cpgl.client;

public class WgoRkPane extends QtRkPane{
	public WgoRkPane(){
		super("12");
		hideColumn("zlx");
        hideColumn("djbh");
	}
}
