package com.solrinix.swing;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * A DefaultTableModel whose cells are read-only unless their column was made editable, whose
 * column classes can be set, and which takes rows as Vectors or Lists. A ComboItem column
 * identifier shows its name and is found by its id. Check columns (setCheckIndxs) keep addRows
 * from adding a row whose values in those columns a row already has.
 */
public class RWTableModel extends DefaultTableModel {
    private final Map<Integer, Boolean> editable = new HashMap<Integer, Boolean>();
    private boolean allEditable;
    private final Map<Integer, Class> columnClasses = new HashMap<Integer, Class>();
    private int[] checkIndxs;

    public RWTableModel() {
        super();
    }

    public RWTableModel(int rowCount, int columnCount) {
        super(rowCount, columnCount);
    }

    public RWTableModel(Object[] columnIdentifiers, int rowCount) {
        super(columnIdentifiers, rowCount);
    }

    public RWTableModel(Vector data, Vector columnIdentifiers) {
        super(toRows(data), columnIdentifiers);
    }

    /** Rows as Vectors: a List or Object[] row is copied into one. */
    static Vector toRows(List data) {
        Vector rows = new Vector(data == null ? 0 : data.size());
        if (data != null)
            for (Object r : data)
                rows.add(toRow(r));
        return rows;
    }

    static Vector toRow(Object r) {
        if (r instanceof Vector)
            return (Vector) r;
        if (r instanceof List)
            return new Vector((List) r);
        if (r instanceof Object[])
            return new Vector(Arrays.asList((Object[]) r));
        Vector v = new Vector();
        v.add(r);
        return v;
    }

    public void setCellEditable(int column, boolean b) {
        editable.put(Integer.valueOf(column), Boolean.valueOf(b));
    }

    /** Makes all columns editable or read-only. */
    public void setCellEditable(boolean b) {
        editable.clear();
        allEditable = b;
    }

    public boolean isCellEditable(int row, int column) {
        Boolean b = editable.get(Integer.valueOf(column));
        return b != null ? b.booleanValue() : allEditable;
    }

    public void setColumnClass(int column, Class c) {
        columnClasses.put(Integer.valueOf(column), c);
    }

    public Class getColumnClass(int column) {
        Class c = columnClasses.get(Integer.valueOf(column));
        return c != null ? c : Object.class;
    }

    /** The value of a cell; null for a column the model does not have (index -1 of a field not shown). */
    public Object getValueAt(int row, int column) {
        return column < 0 || column >= getColumnCount() ? null : super.getValueAt(row, column);
    }

    /** The identifier of a column as given (a String key or a ComboItem). */
    public Object getColumnIdentifier(int column) {
        return column < columnIdentifiers.size() ? columnIdentifiers.get(column) : getColumnName(column);
    }

    public String getColumnName(int column) {
        Object id = column < columnIdentifiers.size() ? columnIdentifiers.get(column) : null;
        if (id instanceof ComboItem)
            return String.valueOf(((ComboItem) id).getName());
        return super.getColumnName(column);
    }

    /** The column whose identifier, ComboItem id or name is columnName; -1 when none. */
    public int findColumn(String columnName) {
        for (int i = 0; i < getColumnCount(); i++) {
            Object id = i < columnIdentifiers.size() ? columnIdentifiers.get(i) : null;
            if (columnName.equals(id) || id instanceof ComboItem
                    && columnName.equals(String.valueOf(((ComboItem) id).getId())))
                return i;
        }
        for (int i = 0; i < getColumnCount(); i++)
            if (columnName.equals(getColumnName(i)))
                return i;
        return -1;
    }

    /** Replaces all rows, keeping the columns. */
    public void setDataVector(Vector data) {
        setDataVector(toRows(data), columnIdentifiers);
    }

    public void setCheckIndxs(int[] checkIndxs) {
        this.checkIndxs = checkIndxs;
    }

    public int[] getCheckIndxs() {
        return checkIndxs;
    }

    private boolean hasRowLike(Vector row) {
        if (checkIndxs == null || checkIndxs.length == 0)
            return false;
        for (Object o : dataVector) {
            Vector r = (Vector) o;
            boolean same = true;
            for (int c : checkIndxs) {
                Object a = c < r.size() ? r.get(c) : null, b = c < row.size() ? row.get(c) : null;
                if (a == null ? b != null : !a.equals(b)) {
                    same = false;
                    break;
                }
            }
            if (same)
                return true;
        }
        return false;
    }

    /** Appends the rows, leaving out those a row already matches in the check columns. */
    public void addRows(List rows) {
        if (rows == null)
            return;
        int first = getRowCount();
        for (Object r : rows) {
            Vector row = toRow(r);
            if (hasRowLike(row))
                continue;
            row.setSize(getColumnCount());
            dataVector.add(row);
        }
        if (getRowCount() > first)
            fireTableRowsInserted(first, getRowCount() - 1);
    }

    /** The row itself (a live Vector). */
    public Vector getRow(int row) {
        return dataVector.get(row);
    }

    public void replaceRow(int row, Vector data) {
        Vector r = new Vector(data);
        r.setSize(getColumnCount());
        dataVector.set(row, r);
        fireTableRowsUpdated(row, row);
    }

    /** Removes the given rows (any order). */
    public void removeRows(int[] rows) {
        if (rows == null)
            return;
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (i < sorted.length - 1 && sorted[i] == sorted[i + 1])
                continue;
            removeRow(sorted[i]);
        }
    }
}
