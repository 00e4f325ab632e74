package com.usun.swing.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * Keeps sum rows in a table model: after the rows change it appends a total row ("合计") with
 * the sums of the sum columns and, when "sum for" columns are set, a subtotal row ("小计") after
 * each run of rows with the same values in those columns (the rows are expected sorted by them).
 * The rows it adds are replaced at each recount; they are not counted themselves.
 */
public class TableSumSupport implements TableModelListener {
    public static final String TOTAL = "合计";
    public static final String SUBTOTAL = "小计";

    private final DefaultTableModel model;
    private int[] sumColumns;
    private int[] sumForColumns = new int[0];
    /** The row vectors added by this object (identity). */
    private final Set<Object> sumRows = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private boolean updating;
    private boolean scheduled;

    private TableSumSupport(DefaultTableModel model, int[] sumForColumns, int[] sumColumns) {
        this.model = model;
        this.sumColumns = valid(sumColumns);
        this.sumForColumns = valid(sumForColumns);
        model.addTableModelListener(this);
    }

    /** Keeps a total row of the given (model) columns. */
    public static TableSumSupport enableAutoSum(DefaultTableModel model, int[] sumColumns) {
        return new TableSumSupport(model, null, sumColumns);
    }

    /** Keeps subtotal rows per value of sumForColumns and a total row of sumColumns. */
    public static TableSumSupport enableAutoSum(DefaultTableModel model, int[] sumForColumns, int[] sumColumns) {
        return new TableSumSupport(model, sumForColumns, sumColumns);
    }

    /** Changes the summed columns and recounts. */
    public void setColumnIndexToSum(DefaultTableModel model, int[] sumColumns) {
        this.sumColumns = valid(sumColumns);
        recount();
    }

    /** The columns whose value runs get subtotals (empty when none). */
    public int[] getSumForModelColumns() {
        return sumForColumns.clone();
    }

    /** Sets the subtotal columns (null: no subtotals) and recounts. */
    public void setSumForModelColumns(DefaultTableModel model, int[] sumForColumns) {
        this.sumForColumns = valid(sumForColumns);
        recount();
    }

    /** Whether the model row is a sum row added here. */
    public boolean isSumRow(int row) {
        return row >= 0 && row < model.getRowCount() && sumRows.contains(model.getDataVector().get(row));
    }

    private static int[] valid(int[] columns) {
        if (columns == null)
            return new int[0];
        int n = 0;
        int[] r = new int[columns.length];
        for (int c : columns)
            if (c >= 0)
                r[n++] = c;
        return Arrays.copyOf(r, n);
    }

    public void tableChanged(TableModelEvent e) {
        if (updating || scheduled)
            return;
        if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == e.getLastRow() && e.getColumn() >= 0
                && !contains(sumColumns, e.getColumn()) && !contains(sumForColumns, e.getColumn()))
            return;
        // Rows often arrive one by one: count once after they are in.
        scheduled = true;
        SwingUtilities.invokeLater(this::recount);
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a)
            if (x == v)
                return true;
        return false;
    }

    /** Removes the old sum rows and adds new ones. */
    public synchronized void recount() {
        scheduled = false;
        updating = true;
        try {
            Vector data = model.getDataVector();
            for (int i = data.size() - 1; i >= 0; i--) {
                if (sumRows.contains(data.get(i)))
                    model.removeRow(i);
            }
            sumRows.clear();
            if (sumColumns.length == 0 || model.getRowCount() == 0)
                return;
            int columns = model.getColumnCount();
            BigDecimal[] total = new BigDecimal[columns];
            BigDecimal[] sub = new BigDecimal[columns];
            List<Object> groupKey = null;
            int row = 0;
            while (row < model.getRowCount()) {
                List<Object> key = key(row);
                if (sumForColumns.length > 0 && groupKey != null && !groupKey.equals(key)) {
                    insertSumRow(row, SUBTOTAL, sub);
                    sub = new BigDecimal[columns];
                    row++;
                }
                groupKey = key;
                for (int c : sumColumns) {
                    if (c >= columns)
                        continue;
                    BigDecimal v = number(model.getValueAt(row, c));
                    if (v != null) {
                        total[c] = total[c] == null ? v : total[c].add(v);
                        sub[c] = sub[c] == null ? v : sub[c].add(v);
                    }
                }
                row++;
            }
            if (sumForColumns.length > 0 && groupKey != null)
                insertSumRow(row++, SUBTOTAL, sub);
            insertSumRow(row, TOTAL, total);
        } finally {
            updating = false;
        }
    }

    private List<Object> key(int row) {
        List<Object> key = new ArrayList<Object>(sumForColumns.length);
        for (int c : sumForColumns)
            key.add(c < model.getColumnCount() ? model.getValueAt(row, c) : null);
        return key;
    }

    private void insertSumRow(int row, String caption, BigDecimal[] sums) {
        int columns = model.getColumnCount();
        Vector<Object> v = new Vector<Object>(columns);
        int captionColumn = -1;
        for (int c = 0; c < columns; c++) {
            if (contains(sumColumns, c)) {
                BigDecimal s = sums[c] == null ? BigDecimal.ZERO : sums[c];
                v.add(Number.class.isAssignableFrom(model.getColumnClass(c)) ? s
                        : s.stripTrailingZeros().toPlainString());
            } else {
                if (captionColumn < 0)
                    captionColumn = c;
                v.add(c == captionColumn ? caption : "");
            }
        }
        model.insertRow(row, v);
        sumRows.add(model.getDataVector().get(row));
    }

    private static BigDecimal number(Object v) {
        if (v == null)
            return null;
        if (v instanceof BigDecimal)
            return (BigDecimal) v;
        String s = v.toString().trim();
        if (s.length() == 0)
            return null;
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
