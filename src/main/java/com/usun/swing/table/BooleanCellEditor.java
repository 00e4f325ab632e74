package com.usun.swing.table;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

/**
 * Edits a yes/no cell with a check box; a click toggles it and ends the edit. The new value
 * has the type of the old one: Boolean for a Boolean, otherwise "1"/"0" (or "T"/"F", "Y"/"N"
 * when the old value used those letters).
 */
public class BooleanCellEditor extends AbstractCellEditor implements TableCellEditor {
    private final JCheckBox checkBox = new JCheckBox();
    private Object oldValue;

    public BooleanCellEditor() {
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        checkBox.addActionListener(e -> stopCellEditing());
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        oldValue = value;
        checkBox.setSelected(BooleanCellRenderer.isTrue(value));
        checkBox.setBackground(table.getSelectionBackground());
        return checkBox;
    }

    public Object getCellEditorValue() {
        boolean b = checkBox.isSelected();
        if (oldValue instanceof Boolean)
            return Boolean.valueOf(b);
        String old = oldValue == null ? "" : oldValue.toString().trim();
        if ("T".equalsIgnoreCase(old) || "F".equalsIgnoreCase(old))
            return b ? "T" : "F";
        if ("Y".equalsIgnoreCase(old) || "N".equalsIgnoreCase(old))
            return b ? "Y" : "N";
        return b ? "1" : "0";
    }
}
