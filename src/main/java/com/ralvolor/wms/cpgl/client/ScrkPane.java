/*
 * Passes the fixed type code "1001" to the parent pane.
 */
package com.ralvolor.wms.cpgl.client;

public class ScrkPane extends QtRkPane {
    public ScrkPane() {
        super("1001" );
    }
}
