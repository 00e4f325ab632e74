/*
 * Shows 1-based row numbers in a second one-column table that the enclosing scroll pane displays
 * as its row header. That table reads its row count live from this table and shares this table's
 * selection model and row height, so its rows line up and select together with the rows beside
 * them. Listeners on the current model, and on any model set later, refresh the numbers and resize
 * the header to fit the largest number.
 */
package com.solrinix.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/** An OrderableTable that shows row numbers (1, 2, ...) beside its rows in its scroll pane. */
public class RowIndexTable extends OrderableTable {
    private final JTable rowHeader;

    public RowIndexTable(RWTableModel tm) {
        this((TableModel) tm);
    }

    public RowIndexTable(TableModel tm) {
        super(tm);
        final AbstractTableModel indexModel = new AbstractTableModel() {
            public int getRowCount() {
                return RowIndexTable.this.getRowCount();
            }

            public int getColumnCount() {
                return 1;
            }

            public Object getValueAt(int row, int column) {
                return Integer.valueOf(row + 1);
            }
        };
        rowHeader = new JTable(indexModel);
        rowHeader.setFocusable(false);
        // Because the selection model is shared, a click on a number selects that row in this
        // table, and a selection in this table highlights its numbers.
        rowHeader.setSelectionModel(getSelectionModel());
        rowHeader.setRowHeight(getRowHeight());
        rowHeader.setBackground(UIManager.getColor("TableHeader.background"));
        DefaultTableCellRenderer r = new DefaultTableCellRenderer();
        r.setHorizontalAlignment(SwingConstants.RIGHT);
        rowHeader.getColumnModel().getColumn(0).setCellRenderer(r);
        getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                indexModel.fireTableDataChanged();
                adjustRowHeaderWidth();
            }
        });
        // A model set later gets its own listener, so the numbers keep following the rows after
        // setModel.
        addPropertyChangeListener("model", evt -> {
            ((TableModel) evt.getNewValue()).addTableModelListener(e -> {
                indexModel.fireTableDataChanged();
                adjustRowHeaderWidth();
            });
            indexModel.fireTableDataChanged();
            adjustRowHeaderWidth();
        });
        adjustRowHeaderWidth();
    }

    private void adjustRowHeaderWidth() {
        if (rowHeader == null)
            return;
        // Example: with 150 rows the text "150" is measured; if it is 21 pixels wide the header
        // gets 33, and any result under 28 is raised to 28.
        int w = rowHeader.getFontMetrics(rowHeader.getFont()).stringWidth(String.valueOf(getRowCount())) + 12;
        w = Math.max(w, 28);
        // The scroll pane lays out the row header by this viewport size, so the column width alone
        // would not widen it.
        rowHeader.setPreferredScrollableViewportSize(new Dimension(w, 0));
        rowHeader.getColumnModel().getColumn(0).setPreferredWidth(w);
        rowHeader.revalidate();
    }

    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        // The JTable constructor sets a row height before rowHeader is assigned, so the field can
        // still be null here.
        if (rowHeader != null)
            rowHeader.setRowHeight(rowHeight);
    }

    /** Puts the row numbers into the row header of the enclosing scroll pane. */
    protected void configureEnclosingScrollPane() {
        super.configureEnclosingScrollPane();
        Container p = getParent();
        if (p instanceof JViewport && p.getParent() instanceof JScrollPane) {
            JScrollPane sp = (JScrollPane) p.getParent();
            // A table in the scroll pane's header viewports also has a JViewport parent; the
            // numbers are attached only when this table is the main view.
            if (sp.getViewport() != null && sp.getViewport().getView() == this)
                sp.setRowHeaderView(rowHeader);
        }
    }

    /** Sizes every visible column to the widest of its header and first rows. */
    public void adaptAllColWidth() {
        // At most the first 200 rows are measured, which bounds the work on large tables.
        int rows = Math.min(getRowCount(), 200);
        for (int c = 0; c < getColumnCount(); c++) {
            TableColumn tc = getColumnModel().getColumn(c);
            if (TableTransferHandler.isHideColumn(this, c))
                continue;
            TableCellRenderer hr = tc.getHeaderRenderer() != null ? tc.getHeaderRenderer()
                    : getTableHeader().getDefaultRenderer();
            // Row -1 asks for the header cell; a column without its own header renderer uses the
            // header's default one.
            Component hc = hr.getTableCellRendererComponent(this, tc.getHeaderValue(), false, false, -1, c);
            int w = hc.getPreferredSize().width;
            for (int r = 0; r < rows; r++) {
                Component cc = prepareRenderer(getCellRenderer(r, c), r, c);
                w = Math.max(w, cc.getPreferredSize().width);
            }
            // The preferred width is the widest measured header or cell plus the intercell spacing
            // and 6 pixels.
            tc.setPreferredWidth(w + getIntercellSpacing().width + 6);
        }
    }
}
