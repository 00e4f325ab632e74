package com.solrinix.swing;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A table sorted by a click on a column header (again: the other way). The rows of the model
 * itself are reordered, so view and model row numbers stay the same. Also sets column widths
 * (0 hides a column) and the visible size.
 */
public class OrderableTable extends JTable {
    private boolean orderable = true;
    private int sortColumn = -1;
    private boolean ascending;
    private int visibleRowCount = -1;
    private double blWidth;

    public OrderableTable(RWTableModel tm) {
        this((TableModel) tm);
    }

    public OrderableTable(TableModel tm) {
        super(tm);
        setTransferHandler(new TableTransferHandler());
        getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (!orderable || !SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 1)
                    return;
                int viewCol = columnAtPoint(e.getPoint());
                if (viewCol >= 0 && !TableTransferHandler.isHideColumn(OrderableTable.this, viewCol))
                    sortByColumn(convertColumnIndexToModel(viewCol));
            }
        });
    }

    public void setOrderable(boolean orderable) {
        this.orderable = orderable;
    }

    public boolean isOrderable() {
        return orderable;
    }

    /** Sorts the model rows by the model column (ascending first, then toggling). */
    public void sortByColumn(final int column) {
        if (!(getModel() instanceof DefaultTableModel))
            return;
        endCellEditing();
        DefaultTableModel tm = (DefaultTableModel) getModel();
        ascending = column == sortColumn ? !ascending : true;
        sortColumn = column;
        Vector rows = tm.getDataVector();
        List<Object> selected = new ArrayList<Object>();
        for (int r : getSelectedRows())
            if (r < rows.size())
                selected.add(rows.get(r));
        final boolean numeric = Number.class.isAssignableFrom(tm.getColumnClass(column));
        final Collator collator = Collator.getInstance(Locale.CHINA);
        Comparator<Object> cmp = new Comparator<Object>() {
            public int compare(Object r1, Object r2) {
                Object a = ((Vector) r1).get(column), b = ((Vector) r2).get(column);
                if (a == null || "".equals(a))
                    return b == null || "".equals(b) ? 0 : -1;
                if (b == null || "".equals(b))
                    return 1;
                Double da = toNumber(a), db = toNumber(b);
                boolean na = da != null && (numeric || a instanceof Number || isPlainNumber(a));
                boolean nb = db != null && (numeric || b instanceof Number || isPlainNumber(b));
                if (na && nb)
                    return da.compareTo(db);
                if (na != nb)
                    return na ? -1 : 1;
                if (a instanceof Comparable && a.getClass() == b.getClass() && !(a instanceof String))
                    return ((Comparable) a).compareTo(b);
                return collator.compare(a.toString(), b.toString());
            }
        };
        Collections.sort(rows, ascending ? cmp : Collections.reverseOrder(cmp));
        tm.fireTableRowsUpdated(0, Math.max(0, rows.size() - 1));
        clearSelection();
        for (Object row : selected) {
            int r = rows.indexOf(row);
            if (r >= 0)
                addRowSelectionInterval(r, r);
        }
        getTableHeader().repaint();
    }

    private static Double toNumber(Object o) {
        if (o instanceof Number)
            return Double.valueOf(((Number) o).doubleValue());
        try {
            return Double.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Digits only, without leading zeros that codes like "007" have. */
    private static boolean isPlainNumber(Object o) {
        String s = o.toString().trim();
        return s.matches("-?(0|[1-9]\\d*)(\\.\\d+)?");
    }

    /** Sets the width of a view column; 0 hides it. */
    public void setColWidth(int column, int width) {
        TableColumn tc = getColumnModel().getColumn(column);
        if (width <= 0) {
            tc.setMinWidth(0);
            tc.setMaxWidth(0);
            tc.setPreferredWidth(0);
            tc.setWidth(0);
        } else {
            tc.setMaxWidth(Integer.MAX_VALUE);
            tc.setMinWidth(Math.min(15, width));
            tc.setPreferredWidth(width);
            tc.setWidth(width);
        }
    }

    /** Widths of the first view columns, in order. */
    public void setColWidth(int[] widths) {
        for (int i = 0; i < widths.length && i < getColumnCount(); i++)
            setColWidth(i, widths[i]);
    }

    /** At most this share of the screen width is asked for the visible part. */
    public void setBl_width(double ratio) {
        this.blWidth = ratio;
        revalidate();
    }

    /** The visible part is asked to show this many rows. */
    public void setVisibleRowCount(int rows) {
        this.visibleRowCount = rows;
        revalidate();
    }

    public Dimension getPreferredScrollableViewportSize() {
        Dimension d = new Dimension(super.getPreferredScrollableViewportSize());
        if (visibleRowCount >= 0)
            d.height = visibleRowCount * getRowHeight();
        if (blWidth > 0)
            d.width = Math.min(getPreferredSize().width,
                    (int) (Toolkit.getDefaultToolkit().getScreenSize().width * blWidth));
        return d;
    }

    /** Ends an edit in progress, keeping the typed value (dropping it when it is refused). */
    public void endCellEditing() {
        if (isEditing() && !getCellEditor().stopCellEditing())
            getCellEditor().cancelCellEditing();
    }

}
