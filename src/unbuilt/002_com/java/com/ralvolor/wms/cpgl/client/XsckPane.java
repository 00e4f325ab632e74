/*
 * Passes the fixed type code "2001" to the parent pane.
 */
package com.ralvolor.wms.cpgl.client;

public class XsckPane extends QtCkPane {
    public XsckPane() {
        super("2001");
    }
}
