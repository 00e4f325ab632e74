/*
 * A QtCkPane built with code "2001", hiding the zlx and djzt columns.
 */
package com.ralvolor.wms.cpgl.client;

public class LlCkPane extends QtCkPane {
	public LlCkPane() {
		super("2001");
		hideColumn("zlx");
		hideColumn("djzt");
	}
}
