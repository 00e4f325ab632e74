/*
 * Shows grouped sums from the v_report_xsckhz view: a side table of checkable fields picks the
 * GROUP BY columns, and every result row ends with SUM(shsl) and SUM(shjs), which TableSumSupport
 * totals. Picking a wzlb entry rebuilds the field list, editing a field row rebuilds the result
 * columns, and dragging a result column reorders GROUP BY and ORDER BY; each path ends in a new
 * query. getCenterContainer calls getQueryPane, which fills the filter pane and runs the first
 * query, and only then attaches the field-table and column-move listeners.
 */
package com.ralvolor.wms.bbgl.client;

import com.usun.swing.table.BooleanCellEditor;
import com.usun.swing.table.BooleanCellRenderer;
import com.usun.swing.table.TableSumSupport;
import com.ralvolor.wms.gui.CustomerChooseComponent;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * 销售出库汇总报表
 */
public class XsckhzPane extends ReportPane implements ItemListener, TableModelListener, TableColumnModelListener {
    /**
     * Aggregate expressions serve both as column identifiers and as entries of the select list
     * built in resetColumns.
     */
    private final static ComboItem countField = new ComboItem("SUM(shsl)", "总数量");
    private final static ComboItem countField2 = new ComboItem("SUM(shjs)", "总件数");
    private final TableSumSupport tss;
    private final ZCComboBox cbKind = ObjectFactory.createWzlbComboBox();
    /**
     * Column 0 holds "1" or "0" for checked or not; column 1 holds a ComboItem whose id is the
     * field name, and row order sets the group order.
     */
    private final RWTableModel tmGroupByFields = new RWTableModel(new Object[]{" ", "汇总栏位"}, 0);
    private final JTable tableGroupByFields = new OrderableTable(tmGroupByFields);

    public XsckhzPane() {
        super(new Object[]{
                new ComboItem("shdw", "客户名称"),
                countField,
                countField2
        }, "v_report_xsckhz", false);
        // These indices fit the constructor's columns only; resetColumns hands TableSumSupport new
        // indices each time the columns are rebuilt.
        tss = TableSumSupport.enableAutoSum(mainTableModel, new int[]{
                getModelIndexColumn(countField.getId().toString()), getModelIndexColumn(countField2.getId().toString())
        });
        setMultiSelectionEnabled(true);
        // With auto-creation off, setColumnIdentifiers does not rebuild the view columns, so
        // resetColumns can add its own TableColumns with field ids as identifiers.
        mainTable.setAutoCreateColumnsFromModel(false);
        mainTable.setVisibleRowCount(20);

        // Makes the check column editable; its edits fire the UPDATE events that tableChanged
        // reacts to.
        tmGroupByFields.setCellEditable(0, true);
        TableColumn checkColumn = tableGroupByFields.getColumnModel().getColumn(0);
        checkColumn.setCellEditor(new BooleanCellEditor());
        checkColumn.setCellRenderer(new BooleanCellRenderer());
    }

    @Override
    protected void initColumnRender() {
        // wzlb is a result column only when the "all" kind is chosen and its row is checked.
        if (findColumn("wzlb") >= 0) {
            setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
        }
    }

    /**
     * Syncs the field rows with the current kind: a blank kind adds wzlb to the shared fields, and
     * rows not in that list are dropped while existing rows keep their check state and order.
     */
    private void setGroupByFields() {
        RWTableModel tm = tmGroupByFields;
        String kind = (String) cbKind.getSelectedItem();
        boolean all = ClientUtil.isNull(kind);
        List<String> shared = Arrays.asList("shdw", "cpmc", "cpgg3", "fgg", "lpxx", "shrq");
        List allFields = new ArrayList(shared.size() + (all ? 1 : 0));
        if (all) {
            allFields.add("wzlb");
        }
        allFields.addAll(shared);
        int row, i;
        // Removes from the end so that deleting a row does not shift the rows still to be checked.
        for (row = tm.getRowCount() - 1; row >= 0; row--) {
            ComboItem x = (ComboItem) tm.getValueAt(row, 1);
            String field = (String) x.getId();
            if (allFields.indexOf(field) < 0) {
                tm.removeRow(row);
            }
        }
        String shareField;
        String fieldAias, fieldx, sf;
        int indexOfAlias;
        // Walking the shared list backwards and inserting each missing field at row 0 leaves new
        // rows in list order: shdw first, shrq last.
        for (i = shared.size() - 1; i >= 0; i--) {
            shareField = shared.get(i);
            for (row = tm.getRowCount() - 1; row >= 0; row--) {
                ComboItem x = (ComboItem) tm.getValueAt(row, 1);
                String field = (String) x.getId();
                if (shareField.equals(field)) {
                    break;
                }
            }
            if (row < 0) {
                // An entry written as "expr alias" would give id expr with label from alias;
                // without a space the alias is the same string object, so the identity test keeps
                // the whole name as id.
                indexOfAlias = shareField.lastIndexOf(' ');
                fieldAias = indexOfAlias < 0 ? shareField : shareField.substring(indexOfAlias + 1);
                fieldx = (shareField == fieldAias) ? shareField : shareField.substring(0, indexOfAlias);
                // Date and lpxx start unchecked; every other new field starts checked and so
                // grouped.
                String checked = fieldx.equals("shrq") || fieldx.equals("lpxx") ? "0" : "1";
                tm.insertRow(0, new Object[]{checked, new ComboItem(fieldx, getString(fieldAias))});
            }
        }
        // wzlb goes to the top, unchecked, so grouping by kind is opt-in.
        if (all) {
            sf = "wzlb";
            tm.insertRow(0, new Object[]{"0", new ComboItem(sf, getString(sf))});
        }
    }

    /**
     * Rebuilds the result columns and the SQL parts from the checked field rows; setGroupByFields
     * must run first when the field rows change.
     */
    private void resetColumns() {
        TableColumnModel tcm = mainTable.getColumnModel();
        int i;
        // Removes from the end so the remaining indices stay valid.
        for (i = tcm.getColumnCount() - 1; i >= 0; i--) {
            TableColumn tc = tcm.getColumn(i);
            tcm.removeColumn(tc);
        }
        List<ComboItem> selectedFields = new ArrayList<ComboItem>();
        TableModel tm = tmGroupByFields;
        for (i = 0; i < tm.getRowCount(); i++) {
            // The check state is the string "1", not a Boolean.
            if (tm.getValueAt(i, 0).equals("1")) {
                selectedFields.add((ComboItem) tm.getValueAt(i, 1));
            }
        }

        Vector identifiers = new Vector(selectedFields.size() + 1);
        // Sets the model to no columns before the vector is filled; the same vector is set again
        // once complete.
        mainTableModel.setColumnIdentifiers(identifiers);

        StringBuffer fieldsBuffer = new StringBuffer();
        for (i = 0; i < selectedFields.size(); i++) {
            ComboItem ci = selectedFields.get(i);
            // Model index i matches the field's place among checked rows, so data column i lines
            // up with the i-th select item.
            TableColumn tc = new TableColumn(i);

            tc.setIdentifier(ci.getId());
            tc.setHeaderValue(ci.getName());
            tcm.addColumn(tc);
            identifiers.add(tc.getHeaderValue());

            if (fieldsBuffer.length() > 0) {
                fieldsBuffer.append(',');
            }
            fieldsBuffer.append(ci.getId());
        }
        // After the loop i equals the number of checked fields, so with shdw and cpmc checked the
        // sums land at model indices 2 and 3.
        TableColumn tc = new TableColumn(i);
        tc.setIdentifier(countField.getId());
        tc.setHeaderValue(countField.getName());
        tcm.addColumn(tc);
        identifiers.add(tc.getHeaderValue());
        tc = new TableColumn(i + 1);
        tc.setIdentifier(countField2.getId());
        tc.setHeaderValue(countField2.getName());
        tcm.addColumn(tc);
        identifiers.add(tc.getHeaderValue());
        mainTableModel.setColumnIdentifiers(identifiers);

        // The sum columns move with the number of checked fields, so their indices are looked up
        // again and declared numeric before TableSumSupport gets them.
        int indexColumnSum = getModelIndexColumn(countField.getId().toString());
        int indexColumnSum2 = getModelIndexColumn(countField2.getId().toString());
        mainTableModel.setColumnClass(indexColumnSum, Number.class);
        mainTableModel.setColumnClass(indexColumnSum2, Number.class);
        tss.setColumnIndexToSum(mainTableModel, new int[]{indexColumnSum, indexColumnSum2});

        String fields = fieldsBuffer.toString();
        // Example: shdw and cpmc checked gives fieldList "shdw,cpmc,SUM(shsl),SUM(shjs)" with
        // GROUP BY and ORDER BY "shdw,cpmc".
        if (fields.length() > 0) {
            fieldList = fields + "," + countField.getId() + "," + countField2.getId();
            groupFilter = new StringBuilder("GROUP BY ").append(fields).toString();
            orderFilter = new StringBuilder("ORDER BY ").append(fields).toString();
        } else {
            groupFilter = null;
            fieldList = countField.getId() + "," + countField2.getId();
            orderFilter = null;
        }
        // Cleared because the column set has just been replaced.
        columnRendererHasSet = false;
    }

    @Override
    protected void doRefresh() {
        // Reruns the query with whatever the filter pane holds now.
        query(new QueryEvent(qp.getFilter()));
    }

    @Override
    protected Container getCenterContainer(JScrollPane tableScrollPane) {
        QueryPane qp = getQueryPane();
        // Taken after getQueryPane has added all items and run the first query.
        initFilter = qp.getFilter();
        JPanel filterPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
        filterPane.add(qp);
        filterPane.setMinimumSize(new Dimension(0, 0));
        JScrollPane scrollGroupByFields = new JScrollPane(tableGroupByFields);
        JSplitPane splitCenter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollGroupByFields, tableScrollPane);
        scrollGroupByFields.setMinimumSize(new Dimension(0, 0));
        splitCenter.setOneTouchExpandable(true);
        // Filter pane on top; below it the field table sits left of the result table.
        JSplitPane ret = new JSplitPane(JSplitPane.VERTICAL_SPLIT, filterPane, splitCenter);
        ret.setOneTouchExpandable(true);
        // Added after getQueryPane, so the rows inserted by the first setGroupByFields trigger no
        // extra query.
        tmGroupByFields.addTableModelListener(this);
        mainTable.getColumnModel().addColumnModelListener(this);
        return ret;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            String kind = (String) cbKind.getSelectedItem();
            // A blank kind gives a title without a kind-name prefix.
            reportTitle = (ClientUtil.isNull(kind) ? "" : cbKind.getSelectedItemName()) + "库存统计信息";
            clearTable();
            setGroupByFields();
            resetColumns();
            doRefresh();
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // Only UPDATE events, such as a check-cell edit, rebuild the columns; the field rows are
        // left as they are.
        if (e.getType() == TableModelEvent.UPDATE) {
            clearTable();
            resetColumns();
            doRefresh();
        }
    }

    @Override
    public void columnAdded(TableColumnModelEvent e) {
    }

    @Override
    public void columnRemoved(TableColumnModelEvent e) {
    }

    @Override
    public void columnMoved(TableColumnModelEvent e) {
        TableColumnModel tcm = (TableColumnModel) e.getSource();
        // A column moved onto its own index changes nothing, so no query runs.
        if (e.getFromIndex() == e.getToIndex()) {
            return;
        }
        TableColumn tc;
        StringBuffer sb = new StringBuffer();
        // Walks the columns in their new view order, skipping the two sum columns, so dragging
        // cpmc before shdw yields "GROUP BY cpmc,shdw"; fieldList is left unchanged.
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            tc = tcm.getColumn(i);
            String field = tc.getIdentifier().toString();
            if (field != countField.getId() && field != countField2.getId()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(field);
            }
        }
        groupFilter = sb.length() > 0 ? new StringBuilder("GROUP BY ").append(sb.toString()).toString() : null;
        orderFilter = sb.length() > 0 ? new StringBuilder("ORDER BY ").append(sb.toString()).toString() : null;
        doRefresh();
    }

    @Override
    public void columnMarginChanged(ChangeEvent e) {
    }

    @Override
    public void columnSelectionChanged(ListSelectionEvent e) {
    }

    @Override
    protected QueryPane getQueryPane() {
        QueryPane qp = this.qp;
        // The kind filter and its blank "all" entry appear only when more than one material type
        // is authorized.
        if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
            QueryItem qi = createQueryItem("wzlb", cbKind, (byte) 0);
            qi.setSelected(true);
            qi.setHasNullValue(false);
            qp.addQueryItem(qi, false, 0);
            // The listener is attached before the blank entry is inserted.
            cbKind.addItemListener(this);
            cbKind.insertItemAt("", "<<全部>>", 0);
        }
        CustomerChooseComponent ccc = new CustomerChooseComponent();
        QueryItem qi = createQueryItem("shdw", ccc.getNameField(), (byte) 0);
        qi.setGridWidth(6);
        qp.addQueryItem(qi, true, 0);
        qi = createQueryItem("shrq", ObjectFactory.getDefaultRangeDate(), (byte) 0);
        qi.setDefaultSelected(true);
        qp.addQueryItem(qi);
        qi = createQueryItem("cpbh", null, (byte) 0);
        qp.addQueryItem(qi, true);
        qi = createQueryItem("cpmc", null, (byte) 0);
        qp.addQueryItem(qi, true);
        qi = createQueryItem("cpgg3", null, (byte) 0);
        qp.addQueryItem(qi);
        qi = createQueryItem("cpgg1", new FilterComp(new ComboItem[]{FilterComp.EQUAL, FilterComp.GE}), (byte) 0);
        qp.addQueryItem(qi, true);
        qi = createQueryItem("lpxx", new FilterComp(new ComboItem[]{FilterComp.RIGHT_LIKE, FilterComp.EQUAL}), (byte) 0);
        qp.addQueryItem(qi);
        // The first query runs only now, with every item, the default date range included, in
        // the pane.
        if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
            // The listener was added before selecting the "all" entry, so that selection builds
            // the group fields and runs the first query.
            cbKind.setSelectedItem("");
        } else {
            // No listener exists in this branch, so the handler is called directly to build the
            // field rows and columns and run the first query.
            itemStateChanged(new ItemEvent(cbKind, 1001, cbKind.getSelectedItem(), ItemEvent.SELECTED));
        }
        return qp;
    }
}
