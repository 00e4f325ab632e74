/*
 * Passes the fixed type code "2002" to the parent pane.
 */
package com.ralvolor.wms.cpgl.client;

public class YkckPane extends QtCkPane {
    public YkckPane() {
        super("2002");
    }
}
