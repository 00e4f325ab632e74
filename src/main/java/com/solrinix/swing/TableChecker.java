package com.solrinix.swing;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/** Keeps commands that act on a table's selected rows enabled only while a row is selected. */
public class TableChecker {
    private TableChecker() {
    }

    /** The components are enabled exactly while the table has a selected row. */
    public static void bindTable(final OrderableTable table, final Component[] comps) {
        final Runnable check = new Runnable() {
            public void run() {
                boolean any = table.getSelectedRow() >= 0 && table.getRowCount() > 0;
                for (Component c : comps)
                    if (c != null)
                        c.setEnabled(any);
            }
        };
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                check.run();
            }
        });
        table.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                check.run();
            }
        });
        check.run();
    }

    /**
     * The group's default button is enabled only while the table has a selected row, and Enter
     * in the table presses it.
     */
    public static void bindTable(final TextFieldGroup group, final OrderableTable table) {
        final AbstractButton button = group.getDefaultButton();
        if (button == null)
            return;
        bindTable(table, new Component[] { button });
        table.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiersEx() == 0 && !table.isEditing()
                        && button.isEnabled()) {
                    e.consume();
                    button.doClick();
                }
            }
        });
    }
}
