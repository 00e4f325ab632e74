package com.usun.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a number compared with the number of another column of the same row (the column
 * "offset" places away, in view order): red when less, blue when more, the normal colour when
 * equal or not comparable.
 */
public class Comparender extends DefaultTableCellRenderer {
    public static final Color LESS_COLOR = Color.red;
    public static final Color MORE_COLOR = Color.blue;

    private final int offset;

    /** @param offset the compared column's view index minus this column's */
    public Comparender(int offset) {
        this.offset = offset;
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        int other = column + offset;
        Color c = null;
        if (other >= 0 && other < table.getColumnCount()) {
            BigDecimal a = number(value), b = number(table.getValueAt(row, other));
            if (a != null && b != null) {
                int cmp = a.compareTo(b);
                c = cmp < 0 ? LESS_COLOR : cmp > 0 ? MORE_COLOR : null;
            }
        }
        setForeground(c != null ? c : isSelected ? table.getSelectionForeground() : table.getForeground());
        return this;
    }

    private static BigDecimal number(Object v) {
        if (v == null)
            return null;
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
