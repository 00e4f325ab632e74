/*
 * Searches a table's cells for text, case-insensitively, on what each cell shows (a ZCRenderer's
 * display value when that renderer paints the cell), skipping hidden columns. installActionMap
 * hooks a KeyEventDispatcher into the focus manager, so the chosen key pressed in a table, or in
 * any component inside one, opens an input dialog through search(JTable). The entered text then
 * goes to search(JTable, String, int) with the mode from the local setting. The filtering modes
 * replace the table's row sorter with a non-sorting one that keeps a fixed set of model rows. The
 * select mode walks cells from the current selection and wraps around.
 */
package com.solrinix.swing;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import com.usun.frame.client.LocalSetting;

/**
 * Text search in whichever table has the focus, on a key for the whole program. The global
 * setting "TableCellSearch.ProccessModeForMatched" says what a match does: 0 selects the next
 * matching cell; 1 searches all rows and hides the others; 2 searches the rows shown and hides
 * the others. An empty text shows all rows again.
 */
public class TableCellSearch {
    private static final String MODE_KEY = "TableCellSearch.ProccessModeForMatched";
    /**
     * The stroke the dispatcher compares against on each key event, so a later install only needs
     * to replace this value.
     */
    private static KeyStroke installed;
    /**
     * Last text entered, shared by all tables and offered as the default the next time the dialog
     * opens.
     */
    private static String lastText = "";

    private TableCellSearch() {
    }

    /** Binds the search to keyStroke in every window of the program. */
    public static synchronized void installActionMap(KeyStroke keyStroke) {
        boolean first = installed == null;
        installed = keyStroke;
        // Only the first call registers the dispatcher; later calls just rebind the key through
        // installed.
        if (!first)
            return;
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
            public boolean dispatchKeyEvent(KeyEvent e) {
                // Only key presses matching the stroke are handled; returning false lets every
                // other event reach its component normally.
                if (e.getID() != KeyEvent.KEY_PRESSED || !KeyStroke.getKeyStrokeForEvent(e).equals(installed))
                    return false;
                Component c = e.getComponent();
                // The event source may be a cell editor or another component inside the table, so
                // the nearest JTable ancestor is used.
                JTable table = c instanceof JTable ? (JTable) c
                        : (JTable) SwingUtilities.getAncestorOfClass(JTable.class, c);
                if (table == null)
                    return false;
                search(table);
                // Returning true consumes the key so the focused component does not also act on
                // it.
                return true;
            }
        });
    }

    private static int mode() {
        // The setting may be a Number or text; a missing or unparsable value falls back to mode 0,
        // which selects the next matching cell.
        Object v = LocalSetting.get(true, MODE_KEY);
        if (v instanceof Number)
            return ((Number) v).intValue();
        try {
            return v == null ? 0 : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Asks for the text and searches the table. */
    public static void search(JTable table) {
        Object input = JOptionPane.showInputDialog(table, "查找内容", "表格数据查找", JOptionPane.QUESTION_MESSAGE,
                null, null, lastText);
        // A cancelled dialog returns null and leaves both lastText and the table unchanged.
        if (input == null)
            return;
        lastText = input.toString();
        search(table, lastText, mode());
    }

    /** The text a cell shows. */
    private static String shown(JTable table, int row, int col) {
        Object v = table.getValueAt(row, col);
        TableCellRenderer r = table.getCellRenderer(row, col);
        if (r instanceof ZCRenderer)
            v = ((ZCRenderer) r).getShow(v);
        // Lower-casing both this text and the search text makes the match case-insensitive.
        return v == null ? "" : v.toString().toLowerCase();
    }

    public static void search(JTable table, String text, int mode) {
        final String t = text.trim().toLowerCase();
        if (mode == 1 || mode == 2) {
            // Empty text clears the filter by removing a TableRowSorter entirely, which also drops
            // any sort order it held.
            if (t.length() == 0) {
                if (table.getRowSorter() instanceof TableRowSorter)
                    table.setRowSorter(null);
                return;
            }
            // Mode 1 removes the current sorter first, so every model row is searched; mode 2
            // keeps it, so rows it hides (view index -1) are skipped.
            if (mode == 1)
                table.setRowSorter(null);
            final TableRowSorter<TableModel> old = table.getRowSorter() instanceof TableRowSorter
                    ? (TableRowSorter<TableModel>) table.getRowSorter() : null;
            TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(table.getModel());
            // Sorting is turned off on every column, so the new sorter only filters and clicks on
            // headers cannot reorder the rows.
            for (int c = 0; c < table.getModel().getColumnCount(); c++)
                sorter.setSortable(c, false);
            final java.util.Set<Integer> matched = new java.util.HashSet<Integer>();
            for (int m = 0; m < table.getModel().getRowCount(); m++) {
                // Each model row is read at its view position under the old sorter, because
                // shown() and getCellRenderer take view indexes.
                int v = old == null ? m : old.convertRowIndexToView(m);
                if (v < 0)
                    continue;
                for (int c = 0; c < table.getColumnCount(); c++) {
                    if (!TableTransferHandler.isHideColumn(table, c) && shown(table, v, c).contains(t)) {
                        matched.add(Integer.valueOf(m));
                        break;
                    }
                }
            }
            // A row is kept only if its model index, the entry identifier, was collected in
            // matched above.
            sorter.setRowFilter(new RowFilter<TableModel, Integer>() {
                public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
                    return matched.contains(entry.getIdentifier());
                }
            });
            if (matched.isEmpty())
                Toolkit.getDefaultToolkit().beep();
            // The sorter is installed only after the scan, because the scan reads view positions
            // through the old one.
            table.setRowSorter(sorter);
            // Selects the first cell of the remaining rows; with no match the table shows no rows,
            // and the beep is the only signal.
            if (table.getRowCount() > 0)
                table.changeSelection(0, 0, false, false);
            return;
        }
        int rows = table.getRowCount(), cols = table.getColumnCount();
        if (rows == 0 || cols == 0 || t.length() == 0)
            return;
        // The search starts one cell past the selection in row-major order. With 5 columns and
        // cell (2,3) selected, start = 2*5+3+1 = 14; with no selection it starts at cell 1, that
        // is (0,1).
        int start = Math.max(0, table.getSelectedRow()) * cols + Math.max(0, table.getSelectedColumn()) + 1;
        for (int i = 0; i < rows * cols; i++) {
            // The modulo wraps past the last cell back to the first, so every cell is checked once
            // and the start cell's predecessor comes last; with 4 rows and 5 columns, start+i = 20
            // gives cell 0.
            int cell = (start + i) % (rows * cols);
            int r = cell / cols, c = cell % cols;
            if (!TableTransferHandler.isHideColumn(table, c) && shown(table, r, c).contains(t)) {
                table.changeSelection(r, c, false, false);
                return;
            }
        }
        // Reached only when no cell in a visible column contains the text.
        ZCFixPanel.showMessageDialog(table, "未找到“" + text + "”");
    }
}
