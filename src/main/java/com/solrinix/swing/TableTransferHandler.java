package com.solrinix.swing;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import com.solrinix.util.ZCToolKits;

/**
 * Copies the selected rows of a table (Ctrl+C): the visible columns as text, and every model
 * column as a Map keyed by column identifier (the id of a ComboItem identifier). The copy goes to
 * the system clipboard and to the program's own clipboard (ZCToolKits.getJVMClipboard()).
 */
public class TableTransferHandler extends TransferHandler {

    /** True when the view column is hidden (width 0). */
    public static boolean isHideColumn(JTable table, int column) {
        TableColumn tc = table.getColumnModel().getColumn(column);
        return tc.getMaxWidth() <= 0 || tc.getWidth() <= 0 && tc.getPreferredWidth() <= 0;
    }

    public int getSourceActions(JComponent c) {
        return COPY;
    }

    protected Transferable createTransferable(JComponent c) {
        JTable table = (JTable) c;
        int[] rows = table.getSelectedRows();
        if (rows.length == 0)
            return null;
        TableModel tm = table.getModel();
        String[] keys = new String[tm.getColumnCount()];
        for (int m = 0; m < keys.length; m++) {
            Object id = columnIdentifier(table, m);
            keys[m] = String.valueOf(id instanceof ComboItem ? ((ComboItem) id).getId() : id);
        }
        List<Map> maps = new ArrayList<Map>();
        StringBuilder text = new StringBuilder();
        for (int r : rows) {
            int mr = table.convertRowIndexToModel(r);
            Map<String, Object> one = new HashMap<String, Object>();
            for (int m = 0; m < keys.length; m++)
                one.put(keys[m], tm.getValueAt(mr, m));
            maps.add(one);
            boolean first = true;
            for (int v = 0; v < table.getColumnCount(); v++) {
                if (isHideColumn(table, v))
                    continue;
                if (!first)
                    text.append('\t');
                first = false;
                Object val = table.getValueAt(r, v);
                if (table.getCellRenderer(r, v) instanceof ZCRenderer)
                    val = ((ZCRenderer) table.getCellRenderer(r, v)).getShow(val);
                text.append(val == null ? "" : val);
            }
            text.append('\n');
        }
        return new TableTransferable(maps, text.toString());
    }

    /**
     * The key of a model column: its TableColumn identifier when one was set apart from the
     * header, else the RWTableModel identifier, else the column name.
     */
    private static Object columnIdentifier(JTable table, int modelColumn) {
        int v = table.convertColumnIndexToView(modelColumn);
        if (v >= 0) {
            TableColumn tc = table.getColumnModel().getColumn(v);
            Object id = tc.getIdentifier();
            if (id != null && id != tc.getHeaderValue())
                return id;
        }
        if (table.getModel() instanceof RWTableModel)
            return ((RWTableModel) table.getModel()).getColumnIdentifier(modelColumn);
        return table.getModel().getColumnName(modelColumn);
    }

    public void exportToClipboard(JComponent comp, Clipboard clip, int action) {
        Transferable t = createTransferable(comp);
        if (t == null)
            return;
        try {
            clip.setContents(t, null);
        } catch (IllegalStateException e) {
            // the system clipboard is busy; the program's own copy below still works
        }
        Clipboard own = ZCToolKits.getJVMClipboard();
        if (own != null && own != clip)
            own.setContents(t, null);
    }
}
