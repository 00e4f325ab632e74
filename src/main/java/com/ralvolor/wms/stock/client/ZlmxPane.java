/*
 * Detail table that loads the rows whose zlbh equals the owner value it is given, and hands back
 * the table model's data vector as its contents.
 */
package com.ralvolor.wms.stock.client;

import com.solrinix.frame.client.DetailPane;
import com.solrinix.swing.query.QueryEvent;

import java.util.Vector;

class ZlmxPane extends DetailPane {
    ZlmxPane(Object[] allColumns, String tableName, boolean[] buttons) {
        super(allColumns, tableName, buttons, "");
    }
    
    @Override
    public void loadData(Object owner) {
        // The owner is appended without quotes, so an owner of 15 gives the filter zlbh=15.
        query(new QueryEvent("zlbh=" + owner));
    }

    @Override
    public Vector constructedFromTable() {
        return mainTableModel.getDataVector();
    }
}
