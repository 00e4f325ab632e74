/*
 * Builds a grouped summary over v_report_blpckcx in which the user picks the grouping columns. A
 * left-hand table lists candidate fields with check marks, and setGroupByFields fills it for the
 * chosen material type. resetColumns turns the checked rows into result columns plus a trailing
 * SUM(sl) total and writes fieldList, groupFilter and orderFilter, and doRefresh then reruns the
 * query. Selecting a type, ticking a field or dragging a result column starts this chain; a drag
 * rewrites only the order inside GROUP BY and ORDER BY. getQueryPane, reached from
 * getCenterContainer, runs the first build.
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
 * 不良品出库汇总查询，可选择汇总栏位
 */
public class BlpCkHz extends ReportPane implements ItemListener,TableModelListener, TableColumnModelListener {
    /**
     * This SQL aggregate is both the total column's identifier and the last entry of the select
     * list; its name is the header text.
     */
    private static final ComboItem countField = new ComboItem("SUM(sl)", "总数");
    /**
     * Auto-sum helper for the main table; resetColumns re-points it because the total's model
     * index changes with the number of checked fields.
     */
    private final TableSumSupport tss;
    private final ZCComboBox cbKind = ObjectFactory.createWzlbComboBox();
    /**
     * Group-by candidates: column 0 holds "1" for checked or "0" for unchecked, and column 1 holds
     * a ComboItem whose id is the SQL field and whose name is the label.
     */
    private final RWTableModel tmGroupByFields = new RWTableModel(new Object[] { " ", "汇总栏位"}, 0);
    private final JTable tableGroupByFields = new OrderableTable(tmGroupByFields);

    public BlpCkHz() {
        // Starts with scdw and the total as columns; resetColumns later replaces them with the
        // checked fields.
        super(new Object[]{new ComboItem("scdw", "供应商名称") , countField}, "v_report_blpckcx", false);
        tss = TableSumSupport.enableAutoSum(mainTableModel, new int[] {getModelIndexColumn(countField.getId().toString())});
        setMultiSelectionEnabled(true);
        // Kept off so the setColumnIdentifiers calls in resetColumns don't rebuild the column
        // model and throw away the hand-built columns with their identifiers and headers.
        mainTable.setAutoCreateColumnsFromModel(false);
        mainTable.setVisibleRowCount(20);
        
        // Only the check column is made editable, so the field entries in column 1 stay fixed.
        tmGroupByFields.setCellEditable(0, true);
        TableColumn checkColumn = tableGroupByFields.getColumnModel().getColumn(0);
        checkColumn.setCellEditor(new BooleanCellEditor());
        checkColumn.setCellRenderer(new BooleanCellRenderer());
    }

    /**
     * The wzlb renderer is set only when that column is currently shown, which requires the wzlb
     * row to be checked; otherwise findColumn returns a negative index.
     */
    @Override
    protected void initColumnRender() {
        //设置物资类别显示
        if(findColumn("wzlb") >= 0)
        setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
    }

    @SuppressWarnings("unchecked")
    private void setGroupByFields() {
        RWTableModel tm = tmGroupByFields;
        String kind = (String)cbKind.getSelectedItem();
        // All types are meant when the combo selection is empty, as with the "" entry added in
        // getQueryPane; only in that case is wzlb offered as a grouping field.
        boolean all = ClientUtil.isNull(kind);
        
        List<String> shared = Arrays.asList(new String[] {"shrq", "lpxx", "scdw", "cpbh", "cpmc"});
        List allFields = new ArrayList(shared.size() + (all ? 1 : 0));
        if(all) allFields.add("wzlb");
        allFields.addAll(shared);

        //清除不应有的列项
        int row = tm.getRowCount() - 1;
        // Walks upward from the bottom so that removing a row never shifts rows not yet visited.
        // Rows whose field isn't allowed for the current type, e.g. wzlb after one type is picked,
        // are dropped, and kept rows keep their checked state.
        for(; row >= 0; row--) {
            ComboItem x = (ComboItem)tm.getValueAt(row, 1);
            String field = (String)x.getId();
            if(allFields.indexOf(field) < 0) tm.removeRow(row);
        }
        
        //添加缺少的共用汇总字段，默认选中
        for(int i = shared.size() - 1; i >= 0; i--) {
            String shareField = shared.get(i);
            //如果该共用字段已经有了，则不再添加
            for(row = tm.getRowCount() - 1; row >= 0; row--) {
                ComboItem x = (ComboItem)tm.getValueAt(row, 1);
                String field = (String)x.getId();
                if(shareField.equals(field))
                    break;
            }
            if(row < 0) {
                // A field may be written as an expression and an alias separated by its last
                // space: "a.b x" would give id "a.b" and label getString("x"). The shared names
                // contain no space, so both the id and the label key are the name itself.
                int indexOfAlias = shareField.lastIndexOf(' ');
                String fieldAias = indexOfAlias < 0 ? shareField : shareField.substring(indexOfAlias + 1);
                String fieldx = shareField == fieldAias ? shareField : shareField.substring(0, indexOfAlias);
                tm.insertRow(0, new Object[]{"1", new ComboItem(fieldx, getString(fieldAias))});
            }
        }
        // wzlb goes on top unchecked, so results covering all types aren't split by type until the
        // user ticks it.
        if(all){
            String sf = "wzlb";
            tm.insertRow(0, new Object[]{"0", new ComboItem(sf, getString(sf))});
        }
    }

    private void resetColumns() {
        javax.swing.table.TableColumnModel tcm = mainTable.getColumnModel();
        // Drops every view column, walking backwards because each removal shrinks the column
        // model.
        for(int i = tcm.getColumnCount() - 1; i >= 0; i--) {
            TableColumn tc = tcm.getColumn(i);
            tcm.removeColumn(tc);
        }
        
        List<ComboItem> selectedFields = new ArrayList<ComboItem>();
        TableModel tm = tmGroupByFields;
        // Checked rows become the result columns, in table order.
        for(int i = 0; i < tm.getRowCount(); i++) {
            if(tm.getValueAt(i, 0).equals("1"))
                selectedFields.add(((ComboItem)tm.getValueAt(i, 1)));
        }
        
        Vector identifiers = new Vector(selectedFields.size() + 1);
        // This first call, with the still-empty Vector, clears the model's columns; a second call
        // below runs once the Vector holds every header.
        mainTableModel.setColumnIdentifiers(identifiers);
        
        StringBuffer fieldsBuffer = new StringBuffer();
        int i = 0;
        for(; i < selectedFields.size(); i++) {
            ComboItem ci = selectedFields.get(i);
            // Each column's model index is its position among the checked fields, and the total
            // takes the next index; e.g. checked shrq and scdw give model columns 0 shrq, 1 scdw
            // and 2 SUM(sl).
            TableColumn tc = new TableColumn(i);
            tc.setIdentifier(ci.getId());
            tc.setHeaderValue(ci.getName());
            tcm.addColumn(tc);
            identifiers.add(tc.getHeaderValue());
            if(fieldsBuffer.length() > 0) fieldsBuffer.append(',');
            fieldsBuffer.append(ci.getId());
        }
                
        TableColumn tc = new TableColumn(i);
        tc.setIdentifier(countField.getId());
        tc.setHeaderValue(countField.getName());
        tcm.addColumn(tc);
        identifiers.add(tc.getHeaderValue());
        mainTableModel.setColumnIdentifiers(identifiers);
        int indexColumnSum = getModelIndexColumn(countField.getId().toString());
        // The total column is typed as Number, and the auto-sum is then pointed at that index.
        mainTableModel.setColumnClass(indexColumnSum, Number.class);
        tss.setColumnIndexToSum(mainTableModel, new int[] {indexColumnSum});
        
        String fields = fieldsBuffer.toString();
        // Checked shrq and scdw yield fieldList "shrq,scdw,SUM(sl)", "GROUP BY shrq,scdw" and the
        // matching ORDER BY. With nothing checked, the select list is only SUM(sl) and no grouping
        // or ordering is set, which gives one grand total.
        if(fields.length() > 0) {
            fieldList = new StringBuilder(fields).append(',').append(countField.getId()).toString();
            groupFilter = new StringBuilder("GROUP BY ").append(fields).toString();
            orderFilter = new StringBuilder("ORDER BY ").append(fields).toString();
        } else {
            groupFilter = null;
            fieldList = countField.getId().toString();
            orderFilter = null;
        }
        columnRendererHasSet = false;
    }

    protected void doRefresh() {
        // Reruns the query with whatever filter the query pane holds now, using the current
        // fieldList and clauses.
        query(new QueryEvent(qp.getFilter()));
    }

    protected Container getCenterContainer(JScrollPane tableScrollPane) {
        // getQueryPane adds the query items and also triggers the first build and query, so
        // initFilter captures the filter with those items in place.
        QueryPane qp = getQueryPane();
        initFilter = qp.getFilter();
        
        JPanel filterPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
        filterPane.add(qp);
        // Zero minimum sizes let the one-touch split dividers collapse these panes completely.
        filterPane.setMinimumSize(new Dimension(0, 0));
        
        JScrollPane scrollGroupByFields = new JScrollPane(tableGroupByFields);
        JSplitPane splitCenter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollGroupByFields, tableScrollPane);
            scrollGroupByFields.setMinimumSize(new Dimension(0, 0));
            splitCenter.setOneTouchExpandable(true);
        JSplitPane ret = new JSplitPane(JSplitPane.VERTICAL_SPLIT, filterPane, splitCenter);
        ret.setOneTouchExpandable(true);
        
        // Both listeners are attached only after the first build inside getQueryPane has finished.
        tmGroupByFields.addTableModelListener(this);
        mainTable.getColumnModel().addColumnModelListener(this);
        return ret;
    }

    //选择不同的物资类别时，重置汇总栏位与列并刷新
    public void itemStateChanged(ItemEvent e) {
        // Only SELECTED is handled, so the DESELECTED event for the previous item doesn't cause a
        // second rebuild.
        if(e.getStateChange() == ItemEvent.SELECTED) {
            String kind = (String)cbKind.getSelectedItem();
            reportTitle = (ClientUtil.isNull(kind) ? "" : cbKind.getSelectedItemName())
                + "不良品出库汇总信息";
            // Order matters: rows are reconciled before columns are rebuilt from them, and columns
            // are rebuilt before the query reads fieldList and the clauses.
            clearTable();
            setGroupByFields();
            resetColumns();
            doRefresh();
        }
    }
    
    public void tableChanged(TableModelEvent e) {
        // An UPDATE, such as ticking or unticking a field, rebuilds the columns and requeries.
        // Other event types are ignored, and itemStateChanged rebuilds on its own after
        // setGroupByFields.
        if(e.getType() == TableModelEvent.UPDATE) {
            clearTable();
            resetColumns();
            doRefresh();
        }
    }

    public void columnMoved(TableColumnModelEvent e) {
        TableColumnModel tcm = (TableColumnModel)e.getSource();
        // Drag notifications whose from and to indexes are equal change nothing and are skipped.
        if(e.getFromIndex() == e.getToIndex()) return;
        
        StringBuffer sb = new StringBuffer();
        // Grouping and ordering follow the new view order with the total left out; e.g. dragging
        // scdw before shrq gives "GROUP BY scdw,shrq". fieldList is left unchanged.
        for(int i = 0; i < tcm.getColumnCount(); i++) {
            TableColumn tc = tcm.getColumn(i);
            String field = tc.getIdentifier().toString();
            //按列的新顺序拼接汇总字段
            if(field != countField.getId()) {
                if(sb.length() > 0) sb.append(',');
                sb.append(field);
            }
        }
        groupFilter = new StringBuilder("GROUP BY ").append(sb.toString()).toString();
        orderFilter = new StringBuilder("ORDER BY ").append(sb.toString()).toString();
        doRefresh();
    }
    /**
     * Column additions and removals come from resetColumns itself, so nothing is done here.
     */
    public void columnAdded(TableColumnModelEvent e) {
    }

    public void columnRemoved(TableColumnModelEvent e) {
    }

    public void columnMarginChanged(ChangeEvent e) {
    }

    public void columnSelectionChanged(ListSelectionEvent e) {
    }

    @Override
    protected QueryPane getQueryPane() {        
        QueryPane qp = super.qp;

        // The type item and its listener are added only when the user is authorized for more than
        // one material type.
        if(ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
            QueryItem qi = super.createQueryItem("wzlb", cbKind, (byte) 0);
            qi.setSelected(true);
            qi.setHasNullValue(false);
            qp.addQueryItem(qi, false, 0);
            
            cbKind.addItemListener(this);
            // The "" entry at index 0 stands for all types, and setGroupByFields recognizes it by
            // its empty value.
            cbKind.insertItemAt("", "<<全部>>", 0);
        }
        
        QueryItem qi = super.createQueryItem("shrq", ObjectFactory.getDefaultRangeDate(),
                (byte) 0);
        // The date item starts preselected with the default range.
        qi.setDefaultSelected(true);
        qp.addQueryItem(qi, true);
        
        qi = super.createQueryItem("cpbh", null, (byte) 0);
        qp.addQueryItem(qi);
        qi = super.createQueryItem("cpmc", new JTextField(20), (byte) 0);
        qp.addQueryItem(qi, true);
        
        qi = super.createQueryItem("lpxx", new FilterComp(new ComboItem[]{FilterComp.RIGHT_LIKE, FilterComp.EQUAL}), (byte) 0);
        qp.addQueryItem(qi);
        qi = super.createQueryItem("scdw", new FilterComp(new ComboItem[]{FilterComp.EQUAL,
                FilterComp.RIGHT_LIKE, FilterComp.BOTH_LIKE,
                FilterComp.LEFT_LIKE}, new JTextField(20)), (byte) 8);
        qp.addQueryItem(qi, true, 0);
        
        // The first build and query run once every item, the default date range included, is in
        // the pane. The empty entry stands for all types; the listener is already attached, so
        // selecting it triggers itemStateChanged.
        if(ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
            cbKind.setSelectedItem("");
        } else {
            // With a single type no listener is attached to cbKind, so the first build starts by
            // calling itemStateChanged directly with a SELECTED event for the current selection.
            itemStateChanged(new ItemEvent(cbKind, 1001, cbKind.getSelectedItem(),
                    ItemEvent.SELECTED));
        }
        return qp;
    }
}
