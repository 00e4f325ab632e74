package com.usun.swing.table;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a yes/no cell as a check box. True are Boolean.TRUE, non-zero numbers and the texts
 * "1", "T", "Y", "true" (case ignored); anything else is false.
 */
public class BooleanCellRenderer extends JCheckBox implements TableCellRenderer {
    public BooleanCellRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorderPainted(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        setSelected(isTrue(value));
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : null);
        return this;
    }

    /** Whether the cell value means yes. */
    public static boolean isTrue(Object value) {
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        if (value == null)
            return false;
        String s = value.toString().trim();
        return "1".equals(s) || "T".equalsIgnoreCase(s) || "Y".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s);
    }
}
