/*
 * Wraps DefaultCellEditor so that each edit records the model cell and its value before editing.
 * After the table has stored the new value, it hands both to the listener, which may veto the
 * change by throwing. getTableCellEditorComponent must run before stopCellEditing, which reads the
 * fields it sets.
 */
package com.solrinix.swing;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * A cell editor on a given text field or combo. It can select the cell text when editing starts,
 * and tells a CellEditorListener each value that reached the model; when the listener throws, its
 * message is shown and the old value is put back.
 */
public class GenericEditor extends DefaultCellEditor {
    private boolean selectForEditing = true;
    private CellEditorListener editorListener;
    private JTable table;
    private int row, column;
    private Object oldValue;

    public GenericEditor(JTextField field) {
        super(field);
    }

    public GenericEditor(JComboBox combo) {
        super(combo);
    }

    public void setShouldSelectCellForEditing(boolean b) {
        selectForEditing = b;
    }

    public void setEditorListener(CellEditorListener l) {
        editorListener = l;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
            int column) {
        this.table = table;
        // Model indexes keep the cell right when rows are sorted or columns moved.
        this.row = table.convertRowIndexToModel(row);
        this.column = table.convertColumnIndexToModel(column);
        this.oldValue = table.getModel().getValueAt(this.row, this.column);
        final Component c = super.getTableCellEditorComponent(table, value, isSelected, row, column);
        if (c instanceof JTextComponent) {
            // Deferred so it runs after the current event has been handled.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JTextComponent t = (JTextComponent) c;
                    if (selectForEditing)
                        t.selectAll();
                    else
                        t.setCaretPosition(t.getDocument().getLength());
                }
            });
        }
        return c;
    }

    public boolean stopCellEditing() {
        // Taken before stopping, since super.stopCellEditing fires editingStopped, in which JTable
        // writes the value to the model.
        JTable t = table;
        Object old = oldValue;
        Object nw = getCellEditorValue();
        if (!super.stopCellEditing())
            return false;
        if (editorListener != null && t != null) {
            try {
                // The listener gets the value as the model stored it, not the raw editor value.
                editorListener.setValueAt(t.getModel(), t.getModel().getValueAt(row, column), row, column, old);
            } catch (Exception e) {
                // A refused value is undone in the model; when the exception has no message, the
                // entered value is shown instead.
                t.getModel().setValueAt(old, row, column);
                ZCFixPanel.showMessageDialog(t, e.getMessage() == null ? String.valueOf(nw) : e.getMessage(),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        return true;
    }
}
