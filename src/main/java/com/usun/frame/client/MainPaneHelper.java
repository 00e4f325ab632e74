package com.usun.frame.client;

import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Converts between the rows of a pane's table and field → value Maps (the keys are the column
 * identifiers; cell values are kept as Strings).
 */
public class MainPaneHelper {
    private MainPaneHelper() {
    }

    /** The selected row as field → value, null when no row is selected. */
    public static Map<String, String> constructSelectedRow(MainPaneRoot pane) {
        return constructRow(pane, pane.getSelectedRow());
    }

    /** The row (model index) as field → value, null when row is out of range. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> constructRow(MainPaneRoot pane, int row) {
        if (row < 0 || row >= pane.getMainTableModel().getRowCount())
            return null;
        Map ret = new HashMap();
        TableColumnModel tcm = pane.getMainTable().getColumnModel();
        int n = pane.getMainTableModel().getColumnCount();
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            TableColumn tc = tcm.getColumn(i);
            if (tc.getModelIndex() < n)
                ret.put(String.valueOf(tc.getIdentifier()), pane.getMainTableModel().getValueAt(row, tc.getModelIndex()));
        }
        return ret;
    }

    /** Sets the cells of row whose field is a key of data. */
    public static void updateRow(MainPaneRoot pane, Map data, int row) {
        if (data == null || row < 0 || row >= pane.getMainTableModel().getRowCount())
            return;
        TableColumnModel tcm = pane.getMainTable().getColumnModel();
        int n = pane.getMainTableModel().getColumnCount();
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            TableColumn tc = tcm.getColumn(i);
            String field = String.valueOf(tc.getIdentifier());
            if (data.containsKey(field) && tc.getModelIndex() < n)
                pane.getMainTableModel().setValueAt(cellValue(data.get(field)), row, tc.getModelIndex());
        }
    }

    /** The values of data for the pane's columns, in column order (absent fields are null). */
    public static Map<String, String> toTableRow(MainPaneRoot pane, Map data) {
        Map<String, String> ret = new LinkedHashMap<String, String>();
        TableColumnModel tcm = pane.getMainTable().getColumnModel();
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            String field = String.valueOf(tcm.getColumn(i).getIdentifier());
            ret.put(field, cellValue(data == null ? null : data.get(field)));
        }
        return ret;
    }

    /** The values of data as a model row of the pane. */
    public static Vector toRowVector(MainPaneRoot pane, Map data) {
        int n = pane.getMainTableModel().getColumnCount();
        Vector row = new Vector(n);
        row.setSize(n);
        TableColumnModel tcm = pane.getMainTable().getColumnModel();
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            TableColumn tc = tcm.getColumn(i);
            if (tc.getModelIndex() < n)
                row.set(tc.getModelIndex(), cellValue(data == null ? null : data.get(String.valueOf(tc.getIdentifier()))));
        }
        return row;
    }

    /** Appends data as a row of the pane. */
    public static void addRow(MainPaneRoot pane, Map data) {
        pane.addRow(toRowVector(pane, data));
    }

    private static String cellValue(Object v) {
        if (v instanceof ComboItem)
            v = ((ComboItem) v).getId();
        return v == null ? null : v.toString();
    }
}
