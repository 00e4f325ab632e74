/*
 * Sets QtRkPane code "1001" and hides the zlx, ydid and yddh columns.
 */
package com.ralvolor.wms.cpgl.client;

public class CgRkPane extends QtRkPane {

	public CgRkPane() {
		super("1001");
		hideColumn("zlx");
		hideColumn("ydid");
		hideColumn("yddh");
	}

}
