/*
 * Builds a grouped receiving report over the v_report_shjl view. A checkbox table on the left
 * lists the fields that can be grouped on, and the main table shows the checked fields followed by
 * the two sums SUM(sl) and SUM(js). Ticking a field rebuilds the main table's columns and the
 * field list, GROUP BY and ORDER BY, then requeries. Dragging a column reorders only the grouping
 * and ordering, and choosing a material kind rebuilds the field list. getCenterContainer calls
 * getQueryPane, which builds the first columns, and only then attaches the listeners that drive
 * these rebuilds.
 */
package com.ralvolor.wms.cggl.client;

import com.usun.swing.table.BooleanCellEditor;
import com.usun.swing.table.BooleanCellRenderer;
import com.usun.swing.table.TableSumSupport;
import com.ralvolor.wms.bbgl.client.ReportPane;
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

/** 报表：收货记录(Query)
 */
public class ReportShjl extends ReportPane implements ItemListener,TableModelListener,TableColumnModelListener {
    /**
     * The id is the SQL expression and also serves as the column identifier; columnMoved compares
     * identifiers against it by reference to leave the sum columns out of GROUP BY.
     */
    private static final ComboItem countField = new ComboItem("SUM(sl)","总件数");
    private static final ComboItem countField2 = new ComboItem("SUM(js)","总箱数");
    private final ZCComboBox cbKind = ObjectFactory.createWzlbComboBox();
    /**
     * Column 0 holds the check flag as the string "1" or "0", and column 1 holds a ComboItem whose
     * id is the field and whose name is its label. Row order is the order the checked fields take
     * in the main table and in GROUP BY.
     */
    private final RWTableModel tmGroupByFields = new RWTableModel(new Object[]{" ","汇总栏位"},0);
    private final JTable tableGroupByFields = new OrderableTable(tmGroupByFields);
    private final TableSumSupport tss;

    public ReportShjl() {
        super(new Object[]{countField,countField2},"v_report_shjl",false);
        // Auto-sum starts on the model indexes the sum columns have at construction; resetColumns
        // hands over the new indexes on each rebuild.
        tss = TableSumSupport.enableAutoSum(mainTableModel, new int[]{getModelIndexColumn(countField.getId().toString()),getModelIndexColumn(countField2.getId().toString())});
        setMultiSelectionEnabled(true);
        // resetColumns builds the view columns by hand, so the table must not recreate them from
        // the model when the identifiers change.
        mainTable.setAutoCreateColumnsFromModel(false);
        mainTable.setVisibleRowCount(20);

        // Only the check column is editable, so an UPDATE on this model means a field was ticked
        // or unticked.
        tmGroupByFields.setCellEditable(0,true);
        TableColumn checkColumn = tableGroupByFields.getColumnModel().getColumn(0);
        checkColumn.setCellEditor(new BooleanCellEditor());
        checkColumn.setCellRenderer(new BooleanCellRenderer());
    }

    @Override public void loadData(Object arg) {
        // A fresh query runs only when the table is still empty and the config flag is "0";
        // otherwise the base class loads with arg.
        if (mainTable.getRowCount()==0 && "0".equals(ClientUtil.getConfig("OPR_ON_OPEN_KCCX")))
            doQuery();
        else super.loadData(arg);
    }

    protected void initColumnRender() {
        // The kind column exists only while wzlb is a checked field, so its renderer is set only
        // then.
        if (findColumn("wzlb")>=0)
            setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
    }

    private void setGroupByFields() {
        RWTableModel tm = tmGroupByFields;
        final String kind = (String)cbKind.getSelectedItem();
        // A blank selection is the "all kinds" entry, in which case wzlb becomes a grouping
        // choice.
        final boolean all = ClientUtil.isNull(kind);
        final List<String> shared = Arrays.asList("rq","company_no","cpbh","cpmc");
        final List allFields = new ArrayList(shared.size()+ (all?1:0));
        if (all)
            allFields.add("wzlb");
        allFields.addAll(shared);
        int row;
        // Rows whose field no longer applies are dropped, for example wzlb once a single kind is
        // chosen. Walking backwards keeps the remaining indexes valid during removal.
        for (row=tm.getRowCount()-1;row>=0;row--) {
            ComboItem x = (ComboItem)tm.getValueAt(row, 1);
            String field = (String) x.getId();
            if (allFields.indexOf(field)<0)
                tm.removeRow(row);
        }
        // Each missing shared field is inserted at row 0 and checked. Walking shared backwards
        // leaves them in list order, so an empty table becomes rq, company_no, cpbh, cpmc. Fields
        // already present keep their row and their check state.
        for (int i=shared.size()-1;i>=0;i--) {
            String shareField = shared.get(i);
            for (row=tm.getRowCount()-1;row>=0;row--) {
                ComboItem x = (ComboItem)tm.getValueAt(row, 1);
                String field = (String) x.getId();
                if (shareField.equals(field))
                    break;
            }
            if (row<0) {
                // A field written as "expr alias" is split at its last space: the expression
                // becomes the id and the alias supplies the label. "rq" has no space, so both
                // parts are "rq".
                int indexOfAlias = shareField.lastIndexOf(' ');
                String fieldAias = indexOfAlias<0?shareField:shareField.substring(indexOfAlias+1);
                String fieldx = shareField==fieldAias?shareField:shareField.substring(0,indexOfAlias);
                tm.insertRow(0, new Object[]{"1",new ComboItem(fieldx,getString(fieldAias))});
            }
        }
        // With all kinds shown, wzlb goes on top unchecked, so it is offered for grouping but not
        // used until ticked.
        if (all) {
            String sf = "wzlb";
            tm.insertRow(0, new Object[]{"0",new ComboItem(sf,getString(sf))});
        }
    }

    private void resetColumns() {
        TableColumnModel tcm = mainTable.getColumnModel();
        int i;
        // The view columns are removed from the end and are recreated below with fresh model
        // indexes.
        for (i=tcm.getColumnCount()-1;i>=0;i--) {
            TableColumn tc = tcm.getColumn(i);
            tcm.removeColumn(tc);
        }
        List<ComboItem> selectedFields = new ArrayList<ComboItem>();
        TableModel tm = tmGroupByFields;
        for (i=0;i<tm.getRowCount();i++)
            if (tm.getValueAt(i, 0).equals("1"))
                selectedFields.add((ComboItem) tm.getValueAt(i, 1));
        // The model gets this list while it is still empty, and gets it again once all labels,
        // both sums included, have been added.
        Vector identifiers = new Vector(selectedFields.size()+1);
        mainTableModel.setColumnIdentifiers(identifiers);
        StringBuffer fieldsBuffer = new StringBuffer();
        for (i=0;i<selectedFields.size();i++) {
            ComboItem ci = selectedFields.get(i);
            // Model index i is the position among the checked fields, so the sums take the next
            // two indexes. For example, with rq and cpbh checked: rq 0, cpbh 1, SUM(sl) 2, SUM(js)
            // 3.
            TableColumn tc = new TableColumn(i);
            tc.setIdentifier(ci.getId());
            tc.setHeaderValue(ci.getName());
            tcm.addColumn(tc);
            identifiers.add(tc.getHeaderValue());
            if (fieldsBuffer.length()>0) fieldsBuffer.append(',');
            fieldsBuffer.append(ci.getId());
        }
        TableColumn tc = new TableColumn(i);
        tc.setIdentifier(countField.getId());
        tc.setHeaderValue(countField.getName());
        tcm.addColumn(tc);
        identifiers.add(tc.getHeaderValue());
        tc = new TableColumn(i+1);
        tc.setIdentifier(countField2.getId());
        tc.setHeaderValue(countField2.getName());
        tcm.addColumn(tc);
        identifiers.add(tc.getHeaderValue());
        mainTableModel.setColumnIdentifiers(identifiers);
        int indexColumnSum = getModelIndexColumn(countField.getId().toString());
        int indexColumnSum2 = getModelIndexColumn(countField2.getId().toString());
        mainTableModel.setColumnClass(indexColumnSum,Number.class);
        mainTableModel.setColumnClass(indexColumnSum2,Number.class);
        tss.setColumnIndexToSum(mainTableModel,new int[]{indexColumnSum,indexColumnSum2});
        String fields = fieldsBuffer.toString();
        // With rq and cpbh checked, the field list becomes "rq,cpbh,SUM(sl),SUM(js)" and both
        // GROUP BY and ORDER BY are "rq,cpbh". With nothing checked, only the two totals are
        // selected, with no grouping or ordering.
        if (fields.length()>0) {
            this.fieldList = fields+","+countField.getId()+","+countField2.getId();
            this.groupFilter = "GROUP BY "+fields;
            this.orderFilter = "ORDER BY "+fields;
        } else {
            this.groupFilter = null;
            this.fieldList = countField.getId()+","+countField2.getId();
            this.orderFilter = null;
        }
        // Cleared so that column renderers get set again for the rebuilt columns.
        columnRendererHasSet = false;

    }

    protected void doRefresh() {
        // Requeries with the query pane's current filter, so rebuilding the columns keeps the
        // user's criteria.
        this.query(new QueryEvent(qp.getFilter()));
    }

    protected Container getCenterContainer(JScrollPane tableScrollPane) {
        QueryPane qp = getQueryPane();
        // The filter as it stands after getQueryPane has added every item is kept as initFilter.
        initFilter = qp.getFilter();
        JPanel filterPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
        filterPane.add(qp);
        filterPane.setMinimumSize(new Dimension(0,0));

        JScrollPane scrollGroupByFields = new JScrollPane(tableGroupByFields);
        JSplitPane splitCenter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,scrollGroupByFields,tableScrollPane);
        scrollGroupByFields.setMinimumSize(new Dimension(0,0));
        splitCenter.setOneTouchExpandable(true);
        JSplitPane ret = new JSplitPane(JSplitPane.VERTICAL_SPLIT,filterPane,splitCenter);
        ret.setOneTouchExpandable(true);

        // The listeners are attached only after getQueryPane has built the first columns, so that
        // initial build does not itself trigger these handlers.
        tmGroupByFields.addTableModelListener(this);
        mainTable.getColumnModel().addColumnModelListener(this);
        return ret;
    }

    public void itemStateChanged(ItemEvent e) {
        // A kind change fires DESELECTED for the old item and SELECTED for the new one; reacting
        // only to SELECTED rebuilds once.
        if (e.getStateChange()==ItemEvent.SELECTED) {
            final String kind = (String)cbKind.getSelectedItem();
            // The kind's name becomes the title prefix unless all kinds are chosen.
            reportTitle = (ClientUtil.isNull(kind)?"":cbKind.getSelectedItemName())+"进货接收统计信息";
            clearTable();
            setGroupByFields();
            resetColumns();
            doRefresh();
        }
    }

    public void tableChanged(TableModelEvent e) {
        // Only UPDATE events, which come from editing the check column, rebuild the columns and
        // requery.
        if (e.getType()==TableModelEvent.UPDATE) {
            clearTable();
            resetColumns();
            doRefresh();
        }
    }

    public void columnMoved(TableColumnModelEvent e) {
        TableColumnModel tcm = (TableColumnModel)e.getSource();
        // An event with equal from and to indexes moves nothing and would only cause a needless
        // requery.
        if (e.getFromIndex()==e.getToIndex())
            return;
        StringBuffer sb = new StringBuffer();
        // GROUP BY and ORDER BY follow the visible column order without the sums; dragging cpbh
        // before rq, for example, gives "GROUP BY cpbh,rq". The field list itself is left
        // unchanged.
        for (int i=0;i<tcm.getColumnCount();i++) {
            TableColumn tc = tcm.getColumn(i);
            String field = tc.getIdentifier().toString();
            if (field==countField.getId() || field==countField2.getId())
                continue;
            if (sb.length()>0) sb.append(',');
            sb.append(field);
        }
        if (sb.length()>0) {
            this.groupFilter = "GROUP BY "+sb.toString();
            this.orderFilter = "ORDER BY "+sb.toString();
        } else {
            // only the sum columns are shown: nothing to group or order by
            this.groupFilter = null;
            this.orderFilter = null;
        }
        doRefresh();
    }

    public void columnAdded(TableColumnModelEvent e) {
    }

    public void columnRemoved(TableColumnModelEvent e) {
    }

    public void columnMarginChanged(ChangeEvent e) {
    }

    public void columnSelectionChanged(ListSelectionEvent e) {
    }

    protected QueryPane getQueryPane() {
        QueryPane qp = this.qp;
        // The kind selector is offered only when more than one material type is authorized. Its
        // blank first item stands for all kinds, which setGroupByFields and itemStateChanged treat
        // as no kind chosen.
        if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
            QueryItem qi = createQueryItem("wzlb",cbKind,(byte) 0);
            qi.setSelected(true);
            qi.setHasNullValue(false);
            qp.addQueryItem(qi,false,0);
            cbKind.addItemListener(this);
            cbKind.insertItemAt("","<<全部>>",0);
        }
        // The date item starts with the default range and is selected by default.
        QueryItem qi = createQueryItem("rq",ObjectFactory.getDefaultRangeDate(),(byte) 0);
        qi.setDefaultSelected(true);
        qp.addQueryItem(qi,true);

        qi = createQueryItem("cpbh",null,(byte) 0);
        qp.addQueryItem(qi);
        qi = createQueryItem("cpmc",new JTextField(20),(byte) 0);
        qp.addQueryItem(qi,true);
        qi = createQueryItem("company_no",new FilterComp(new ComboItem[]{FilterComp.RIGHT_LIKE,FilterComp.EQUAL}),(byte) 0);
        qp.addQueryItem(qi);
        qi = createQueryItem("ghdw",new FilterComp(new ComboItem[]{FilterComp.EQUAL,FilterComp.RIGHT_LIKE,FilterComp.BOTH_LIKE,FilterComp.LEFT_LIKE},new JTextField(20)),(byte) 8);
        qp.addQueryItem(qi,true,0);
        // The columns are built, and the first query runs, only once every item, the default date
        // range included, is in the pane.
        if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
            // When this changes the selection, itemStateChanged builds the fields and columns and
            // runs the first query.
            cbKind.setSelectedItem("");
        } else {
            // Without the selector, the fields and columns are built directly and no query is run
            // from this method.
            setGroupByFields();
            resetColumns();
        }
        return qp;
    }
}
