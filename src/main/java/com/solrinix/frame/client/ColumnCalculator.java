package com.solrinix.frame.client;

import java.math.BigDecimal;

import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Keeps a text field showing the sum of some model columns over all rows of a table model.
 */
public class ColumnCalculator implements TableModelListener {
    private final TableModel model;
    private final int[] columns;
    private final JTextField target;

    private ColumnCalculator(TableModel model, int[] columns, JTextField target) {
        this.model = model;
        this.columns = columns;
        this.target = target;
    }

    /** Binds the sum of the given model columns of tm to target, now and after each change. */
    public static void bind(TableModel tm, int[] columns, JTextField target) {
        ColumnCalculator c = new ColumnCalculator(tm, columns, target);
        tm.addTableModelListener(c);
        c.recalculate();
    }

    public void tableChanged(TableModelEvent e) {
        recalculate();
    }

    private void recalculate() {
        BigDecimal sum = BigDecimal.ZERO;
        for (int row = 0; row < model.getRowCount(); row++) {
            for (int col : columns) {
                if (col < 0 || col >= model.getColumnCount())
                    continue;
                Object v = model.getValueAt(row, col);
                if (v == null || v.toString().trim().length() == 0)
                    continue;
                try {
                    sum = sum.add(new BigDecimal(v.toString().trim()));
                } catch (NumberFormatException ex) {
                    // not a number: left out of the sum
                }
            }
        }
        target.setText(sum.stripTrailingZeros().toPlainString());
    }
}
