/*
 * Sets QtRkPane code "3001" and hides the zlx column.
 */
package com.ralvolor.wms.cpgl.client;

public class DbRkPane extends QtRkPane {

	public DbRkPane() {
		super("3001");
		hideColumn("zlx");
	}

}
