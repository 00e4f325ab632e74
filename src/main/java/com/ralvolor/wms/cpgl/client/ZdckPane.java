/*
 * Outbound order pane fixed to type code "2003" through QtCkPane.
 */
package com.ralvolor.wms.cpgl.client;

public class ZdckPane extends QtCkPane{
    public ZdckPane() {
        super("2003");
    }
}
