package com.usun.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Paints the cell background by the value of another (model) column of the same row: the
 * colour is colors.get(that value as text); rows without an entry keep the table's colours.
 */
public class ColorRenderer extends DefaultTableCellRenderer {
    private final Map colors;
    private final int checkColumn;

    /**
     * @param colors value (String) to Color
     * @param checkColumn the model index of the column holding the value
     */
    public ColorRenderer(Map colors, int checkColumn) {
        this.colors = colors;
        this.checkColumn = checkColumn;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Color c = null;
        if (checkColumn >= 0 && checkColumn < table.getModel().getColumnCount() && row < table.getRowCount()) {
            Object v = table.getModel().getValueAt(table.convertRowIndexToModel(row), checkColumn);
            c = v == null ? null : (Color) colors.get(v.toString());
        }
        if (!isSelected)
            setBackground(c != null ? c : table.getBackground());
        return this;
    }
}
