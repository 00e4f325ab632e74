/*
 * A QtCkPane with code "15" that hides the zlx and djbh columns.
 */
package com.ralvolor.wms.cpgl.client;

public class JyCkPane extends QtCkPane {

	public JyCkPane() {
		super("15");

		//隐藏2列
		hideColumn("zlx");
		hideColumn("djbh");
		
	}

}
