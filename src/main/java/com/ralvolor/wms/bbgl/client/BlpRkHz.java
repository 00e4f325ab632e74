/*
 * Builds a summary report of defective-goods receipts from the v_report_blprkcx view, where the
 * user picks the fields to group by and each row shows the SUM(sl) total for one group. A tick-box
 * table of group-by fields drives the main table. Changing the material-kind combo rebuilds that
 * list. Ticking a box rebuilds the result columns and the SELECT, GROUP BY and ORDER BY parts.
 * Dragging a result column changes only the grouping and sort order, and each of these changes
 * re-runs the query with the current filter.
 */
package com.ralvolor.wms.bbgl.client;

import com.usun.swing.table.BooleanCellEditor;
import com.usun.swing.table.BooleanCellRenderer;
import com.usun.swing.table.TableSumSupport;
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
import javax.swing.JTextField;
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
 * 不良品入库汇总信息
 */
public class BlpRkHz extends ReportPane implements ItemListener, TableModelListener, TableColumnModelListener {
    /**
     * Aggregate column, always appended last to the result; its id serves both as the SQL
     * expression in fieldList and as the column identifier used to find the sum column's model
     * index.
     */
    private static final ComboItem countField = new ComboItem("SUM(sl)", "总数");
    /**
     * Material-kind selector; its blank entry means all kinds and is the only case in which wzlb
     * is offered as a group-by field.
     */
    private final ZCComboBox cbKind = ObjectFactory.createWzlbComboBox();
    /**
     * Auto-sum helper for the main table model; resetColumns re-points it at the count column's
     * new model index after every rebuild.
     */
    private final TableSumSupport tss;
    /**
     * Group-by choices: column 0 holds "1" for ticked or "0" for unticked, and column 1 holds a
     * ComboItem whose id is the field and whose name is the label; row order sets both column
     * order and grouping order.
     */
    private final RWTableModel tmGroupByFields = new RWTableModel(new Object[]{" ", "汇总栏位"}, 0);
    private final JTable tableGroupByFields = new OrderableTable(tmGroupByFields);

    public BlpRkHz() {
        super(new Object[]{
                new ComboItem("scdw", "供应商名称"),
                countField
        }, "v_report_blprkcx", false);
        // Sums the count column at its starting model index; resetColumns moves this once the
        // user's fields are known.
        tss = TableSumSupport.enableAutoSum(mainTableModel, new int[]{getModelIndexColumn(countField.getId().toString())});
        setMultiSelectionEnabled(true);
        // Columns are added by hand in resetColumns; auto-creation would replace them with default
        // columns that lack the field ids set as identifiers.
        mainTable.setAutoCreateColumnsFromModel(false);
        mainTable.setVisibleRowCount(20);//即使在JScrollPane中,也不随MainPane的大小变大/变小
        tmGroupByFields.setCellEditable(0,true);
        TableColumn checkColumn = tableGroupByFields.getColumnModel().getColumn(0);
        checkColumn.setCellEditor(new BooleanCellEditor());
        checkColumn.setCellRenderer(new BooleanCellRenderer());
    }

    @Override
    protected void initColumnRender() {
        // wzlb is present only while it is a ticked group-by field, so the renderer is set only
        // when findColumn finds it.
        if (findColumn("wzlb") >= 0) {
            setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
        }
    }

    /**
     * Rebuilds the group-by choices for the selected kind, keeping the rows and tick states the
     * user already has for fields that are still allowed.
     */
    private void setGroupByFields() {
        RWTableModel tm = tmGroupByFields;
        String kind = (String) cbKind.getSelectedItem();
        boolean all = ClientUtil.isNull(kind);
        @SuppressWarnings("unchecked")
        List<String> shared = Arrays.asList("ysrq", "lpxx", "scdw", "cpbh", "cpmc");
        // wzlb is allowed only when no specific kind is chosen.
        List<String> allFields = new ArrayList<>((all ? 1 : 0) + shared.size());
        if (all) {
            allFields.add("wzlb");
        }
        allFields.addAll(shared);
        // Walks backwards so that removing a row does not shift the rows still to be checked.
        for (int row = tm.getRowCount() - 1; row >= 0; row--) {
            ComboItem x = (ComboItem) tm.getValueAt(row, 1);
            String field = (String) x.getId();
            if (allFields.indexOf(field) < 0) {
                tm.removeRow(row);
            }
        }
        // Adds each missing shared field, ticked, at the top; going from last to first while
        // inserting at row 0 keeps them in list order, so an empty table ends as ysrq, lpxx, scdw,
        // cpbh, cpmc.
        for (int i = shared.size() - 1; i >= 0; i--) {
            String shareField = shared.get(i);
            int row = tm.getRowCount() - 1;
            for (; row >= 0; row--) {
                ComboItem x = (ComboItem) tm.getValueAt(row, 1);
                String field = (String) x.getId();
                if (shareField.equals(field)) {
                    break;
                }
            }
            if (row < 0) {
                // A space splits an entry into an expression and an alias, and the alias is used
                // for the label; the current entries have no space, so both parts are the whole
                // name.
                int indexOfAlias = shareField.lastIndexOf(' ');
                String fieldAias = indexOfAlias < 0 ? shareField : shareField.substring(indexOfAlias + 1);
                String fieldx = shareField == fieldAias ? shareField : shareField.substring(0, indexOfAlias);
                tm.insertRow(0, new Object[]{"1", new ComboItem(fieldx, getString(fieldAias))});
            }
        }
        // The kind row goes on top unticked, so the all-kinds view groups by wzlb only after the
        // user ticks it.
        if (all) {
            String sf = "wzlb";
            tm.insertRow(0, new Object[]{"0", new ComboItem(sf, getString(sf))});
        }
    }

    /**
     * Rebuilds the view and model columns from the ticked fields in row order, then the SQL parts
     * the query uses; the count column always ends up last, at a model index equal to the number
     * of ticked fields.
     */
    private void resetColumns() {
        TableColumnModel tcm = mainTable.getColumnModel();
        for (int i = tcm.getColumnCount() - 1; i >= 0; i--) {
            TableColumn tc = tcm.getColumn(i);
            tcm.removeColumn(tc);
        }
        List<ComboItem> selectedFields = new ArrayList<>();
        TableModel tm = tmGroupByFields;
        for (int i = 0; i < tm.getRowCount(); i++) {
            if (tm.getValueAt(i, 0).equals("1")) {
                selectedFields.add((ComboItem) tm.getValueAt(i, 1));
            }
        }
        Vector identifiers = new Vector(selectedFields.size() + 1);
        // The vector is handed to the model empty here, then filled and handed over again once all
        // headers are in it.
        mainTableModel.setColumnIdentifiers(identifiers);
        StringBuffer fieldsBuffer = new StringBuffer();
        int i = 0;
        for (; i < selectedFields.size(); i++) {
            ComboItem ci = selectedFields.get(i);
            // View column i reads model column i, matching the position of its header in
            // identifiers.
            TableColumn tc = new TableColumn(i);
            tc.setIdentifier(ci.getId());
            tc.setHeaderValue(ci.getName());
            tcm.addColumn(tc);
            identifiers.add(tc.getHeaderValue());// 必须单独添加
            if (fieldsBuffer.length() > 0) {
                fieldsBuffer.append(',');
            }
            fieldsBuffer.append(ci.getId());
        }
        // 统计数据总量的栏目
        TableColumn tc = new TableColumn(i);
        tc.setIdentifier(countField.getId());
        tc.setHeaderValue(countField.getName());
        tcm.addColumn(tc);
        identifiers.add(tc.getHeaderValue());// 必须单独添加
        mainTableModel.setColumnIdentifiers(identifiers);
        // 必须在setTableColumnIdentifiers紧接着后面进行如下重置, 否则会出错!!!
        int indexColumnSum = getModelIndexColumn(countField.getId().toString());
        mainTableModel.setColumnClass(indexColumnSum, Number.class);
        // Re-points the auto-sum at the count column, e.g. model index 2 when two fields are
        // ticked.
        tss.setColumnIndexToSum(mainTableModel, new int[]{indexColumnSum});
        String fields = fieldsBuffer.toString();
        // Ticking ysrq and scdw gives fieldList "ysrq,scdw,SUM(sl)" with GROUP BY and ORDER BY
        // "ysrq,scdw"; ticking nothing selects only SUM(sl) with no grouping, which yields a
        // single grand-total row.
        if (fields.length() > 0) {
            fieldList = fields + "," + countField.getId();
            groupFilter = "GROUP BY " + fields;
            orderFilter = "ORDER BY " + fields;
        } else {
            groupFilter = null;
            fieldList = countField.getId().toString();
            orderFilter = null;
        }
        // Resets columnRendererHasSet, since the columns it referred to were just replaced.
        columnRendererHasSet = false;
    }

    @Override
    protected void doRefresh() {
        query(new QueryEvent(qp.getFilter()));
    }

    @Override
    protected Container getCenterContainer(JScrollPane tableScrollPane) {
        QueryPane qp = getQueryPane();
        initFilter = qp.getFilter();
        JPanel filterPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
        filterPane.add(qp);
        filterPane.setMinimumSize(new Dimension(0, 0));
        JScrollPane scrollGroupByFields = new JScrollPane(tableGroupByFields);
        JSplitPane splitCenter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollGroupByFields, tableScrollPane);
        scrollGroupByFields.setMinimumSize(new Dimension(0, 0));
        splitCenter.setOneTouchExpandable(true);
        JSplitPane ret = new JSplitPane(JSplitPane.VERTICAL_SPLIT, filterPane, splitCenter);
        ret.setOneTouchExpandable(true);
        // Registered after the initial setup done through getQueryPane, so that first build does
        // not reach these handlers.
        tmGroupByFields.addTableModelListener(this);
        mainTable.getColumnModel().addColumnModelListener(this);
        return ret;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            String kind = (String) cbKind.getSelectedItem();
            reportTitle = (ClientUtil.isNull(kind) ? "" : cbKind.getSelectedItemName()) + "不良品入库汇总信息";
            clearTable();
            setGroupByFields();
            resetColumns();
            doRefresh();
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        if (e.getType() == TableModelEvent.UPDATE) {
            clearTable();
            resetColumns();
            doRefresh();
        }
    }

    @Override
    public void columnMoved(TableColumnModelEvent e) {
        TableColumnModel tcm = (TableColumnModel) e.getSource();
        // Events whose index does not change are dropped so they run no query.
        if (e.getFromIndex() == e.getToIndex()) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            TableColumn tc = tcm.getColumn(i);
            String field = tc.getIdentifier().toString();
            if (field != countField.getId()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(field);
            }
        }
        groupFilter = "GROUP BY " + sb.toString();
        orderFilter = "ORDER BY " + sb.toString();
        doRefresh();
    }

    @Override
    public void columnAdded(TableColumnModelEvent e) {
    }

    @Override
    public void columnRemoved(TableColumnModelEvent e) {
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
        if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
            QueryItem qi = createQueryItem("wzlb", cbKind, (byte) 0);
            qi.setSelected(true);
            qi.setHasNullValue(false);
            qp.addQueryItem(qi, false, 0);
            cbKind.addItemListener(this);
            cbKind.insertItemAt("", "<<全部>>", 0);
        }
        QueryItem qi = createQueryItem("ysrq", ObjectFactory.getDefaultRangeDate(), (byte) 0);
        qi.setDefaultSelected(true);
        qp.addQueryItem(qi, true);
        qi = createQueryItem("cpbh", null, (byte) 0);
        qp.addQueryItem(qi);
        qi = createQueryItem("cpmc", new JTextField(20), (byte) 0);
        qp.addQueryItem(qi, true);
        qi = createQueryItem("lpxx", new FilterComp(new ComboItem[]{
                FilterComp.RIGHT_LIKE, FilterComp.EQUAL}), (byte) 0);
        qp.addQueryItem(qi);
        qi = createQueryItem("scdw", new FilterComp(new ComboItem[]{
                FilterComp.EQUAL, FilterComp.RIGHT_LIKE, FilterComp.BOTH_LIKE, FilterComp.LEFT_LIKE},
                new JTextField(20)), (byte) 8);
        qp.addQueryItem(qi, true, 0);
        // Both branches lead to itemStateChanged, so the title, group-by list and columns are set
        // before first use: selecting the blank entry reaches it through the listener added above
        // when the selection changes, otherwise it is called directly.
        if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
            cbKind.setSelectedItem("");
        } else {
            // 1001 is ItemEvent.ITEM_STATE_CHANGED, making this a synthetic SELECTED event for the
            // current item.
            itemStateChanged(new ItemEvent(cbKind, 1001, cbKind.getSelectedItem(), ItemEvent.SELECTED));
        }
        return qp;
    }
}
