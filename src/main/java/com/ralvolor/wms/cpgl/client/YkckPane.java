/*
 * Outbound order pane fixed to type code "2020" through QtCkPane.
 */
package com.ralvolor.wms.cpgl.client;

public class YkckPane extends QtCkPane {
    public YkckPane() {
        super("2020");
    }
}
