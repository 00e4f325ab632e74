/*
 * Builds a summary report over the pull-detail view in which the user ticks, in a checkbox table
 * beside the main grid, which fields to group by. Each tick rebuilds the main table's columns, the
 * field list and the GROUP BY/ORDER BY clauses, then reruns the query with the pane's filter. When
 * more than one material type is authorized, a kind combo box joins the query pane, and changing
 * it rebuilds the candidate rows (adding wzlb for "all"), then the columns, then refreshes.
 * Dragging main-table columns reorders grouping and ordering, and the two sum columns are appended
 * after the group columns.
 */
package com.ralvolor.wms.xsgl.client;

import com.usun.swing.table.BooleanCellEditor;
import com.usun.swing.table.BooleanCellRenderer;
import com.ralvolor.wms.bbgl.client.ReportPane;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.ZCComboBox;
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
 * 拉动明细汇总报表，可选择汇总栏位
 */
public class ReportLdHz extends ReportPane implements ItemListener, TableModelListener, TableColumnModelListener {
    /**
     * Aggregate columns: each id is an SQL expression used directly in the select list and each
     * name is its localized header; resetColumns types them as Number.
     */
    private static final ComboItem[] sumFields = new ComboItem[]{new ComboItem("SUM(sl)", ClientUtil.getString("xqsl")),
    		new ComboItem("SUM(fhqrsl)", ClientUtil.getString("fhqrsl"))};
    /**
     * Comma-joined sum expressions, "SUM(sl),SUM(fhqrsl)", appended last to fieldList so the
     * aggregates follow the group fields in the select list.
     */
    private final String sumFieldsList;
    
    /**
     * Kind filter, wired into the query pane and listened to only when more than one material type
     * is authorized.
     */
    private final ZCComboBox cbKind = ObjectFactory.createWzlbComboBox();

    /**
     * Column 0 holds the check state as the string "1" or "0"; column 1 holds a ComboItem whose id
     * is the field and whose name is the header text.
     */
    private final RWTableModel tmGroupByFields = new RWTableModel(new Object[]{" ", "汇总栏位"}, 0);
    private final JTable tableGroupByFields = new OrderableTable(tmGroupByFields);
    
	public ReportLdHz() {
		super(sumFields, "v_report_拉动明细", false);
        defaultFilter = ClientUtil.getViewableCustomerTypeFilter();
        setMultiSelectionEnabled(true);
        // Columns are built by hand in resetColumns, so the table must not recreate them whenever
        // the model's identifiers change.
        mainTable.setAutoCreateColumnsFromModel(false);
        mainTable.setVisibleRowCount(20);

        // Only the check column is editable; each edit fires an UPDATE event, which tableChanged
        // turns into a column rebuild and refresh.
        tmGroupByFields.setCellEditable(0, true);
        TableColumn checkColumn = tableGroupByFields.getColumnModel().getColumn(0);
        checkColumn.setCellEditor(new BooleanCellEditor());
        checkColumn.setCellRenderer(new BooleanCellRenderer());
        
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sumFields.length; i++) {
        	if (i > 0)
        		sb.append(',');
			sb.append((String) sumFields[i].getId());
		}
        sumFieldsList = sb.toString();
	}

    public void loadData(Object o) {
        // With an empty table and OPR_ON_OPEN_KCCX set to "0", the report is queried through
        // doQuery instead of the base loadData.
        if (mainTable.getRowCount() == 0
        		&& "0".equals(ClientUtil.getConfig("OPR_ON_OPEN_KCCX"))) {
        	doQuery();
        	return;
        }
        super.loadData(o);
    }
    
    protected void initColumnRender() {
        // The wzlb column exists only when the "all" kind is chosen, so the renderer is set only
        // if it was built.
        if (findColumn("wzlb")>=0)
        	setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
    }


    /**
     * Existing rows keep their check state and order; only rows for fields no longer allowed are
     * dropped and missing ones are added. From an empty table with a kind chosen, the backward
     * walk inserts lpxx, cpmc and then cpbh at row 0, giving cpbh, cpmc, lpxx with the first two
     * checked.
     */
    private void setGroupByFields() {
    	RWTableModel tm = this.tmGroupByFields;
    	String kind = (String) cbKind.getSelectedItem();
    	boolean all = ClientUtil.isNull(kind);
    	
    	List<String> shared = Arrays.asList("cpbh", "cpmc", "lpxx");
    	List<String> allFields = new ArrayList<String>(shared.size() + (all ? 1 : 0));
    	//去掉非法栏位
    	if (all)
    		allFields.add("wzlb");
    	allFields.addAll(shared);
    	// Walks backward so removing a row does not shift the rows still to be checked.
    	for (int i = tm.getRowCount() - 1; i >= 0; --i) {
    		ComboItem x = (ComboItem)tm.getValueAt(i, 1);
    		String field = (String)x.getId();
    		if (allFields.indexOf(field) < 0) {
            	tm.removeRow(i);
    		}
    	}
    	//添加新添加的栏位
    	for (int i = shared.size() - 1; i >= 0; --i) {    		
    		String shareField = shared.get(i);
    		int row;
    		for (row = tm.getRowCount() - 1; row >= 0; --row) {
        		ComboItem x = (ComboItem)tm.getValueAt(row, 1);
        		String field = (String)x.getId();
    			if (shareField.equals(field))
    				break;
        	}
    		if (row < 0) {
    			// An entry of the form "expr alias" splits at its last space into field expression
    			// and header key; "cpbh" has no space, so both parts are "cpbh".
    			int indexOfAlias = shareField.lastIndexOf(' ');
    			String fieldAias = indexOfAlias < 0 ? shareField : shareField.substring(indexOfAlias + 1);
    			String fieldx = shareField == fieldAias ? shareField : shareField.substring(0, indexOfAlias);
    			String checked = (fieldx.equals("cpbh") || fieldx.equals("cpmc") || fieldx.equals("gysjc")) ? "1" : "0"; 
		    	tm.insertRow(0, new Object[]{checked, new ComboItem(fieldx, getString(fieldAias))});
    		}
    	}
        // With "all" selected, wzlb is put on top unchecked, so it is offered without changing the
        // grouping.
        if (all) {
        	String sf = "wzlb";
	        tm.insertRow(0, new Object[]{"0", new ComboItem(sf, getString(sf))});
        }
    }
    
    /**
     * Checked rows, in table order, become group columns 0..n-1, and the sums take n and n+1. With
     * cpbh and cpmc checked, fieldList becomes "cpbh,cpmc,SUM(sl),SUM(fhqrsl)" and groupFilter
     * "GROUP BY cpbh,cpmc". With none checked, only the sums are selected and both filters are
     * null.
     */
    private void resetColumns() {
        TableColumnModel tcm = mainTable.getColumnModel();
        int i;
        // Removes from the end so the remaining indexes stay valid.
        for (i = tcm.getColumnCount() - 1; i >= 0; --i) {
            TableColumn tc = tcm.getColumn(i);
            tcm.removeColumn(tc);
        }
        
        // create group column
        List<ComboItem> selectedFields = new ArrayList<ComboItem>();
        TableModel tm = this.tmGroupByFields;
        for (i = 0; i < tm.getRowCount(); i++) {
            if (tm.getValueAt(i, 0).equals("1"))
                selectedFields.add((ComboItem)tm.getValueAt(i, 1));
        }
        // 重设 mainTable 栏位信息
        Vector identifiers = new Vector(selectedFields.size() + 1);
        mainTableModel.setColumnIdentifiers(identifiers);
        StringBuffer fieldsBuffer = new StringBuffer();
        for (i = 0; i < selectedFields.size(); i++) {
            ComboItem ci = selectedFields.get(i);
            // The model index equals the column's position in identifiers, which are added in the
            // same order.
            TableColumn tc = new TableColumn(i);
            tc.setIdentifier(ci.getId()); 
            tc.setHeaderValue(ci.getName());            
            tcm.addColumn(tc);
            identifiers.add(tc.getHeaderValue());
            if (fieldsBuffer.length() > 0)
                fieldsBuffer.append(',');
            fieldsBuffer.append(ci.getId());
        }
        
        // add sum column
        for (ComboItem f : sumFields) {
            TableColumn tc = new TableColumn(i++);
            tc.setIdentifier(f.getId());
            tc.setHeaderValue(f.getName());
            tcm.addColumn(tc);
            identifiers.add(tc.getHeaderValue());
        }
        mainTableModel.setColumnIdentifiers(identifiers);
        int[] sumColumnsIndex = new int[sumFields.length];
        int j = 0;
        for (ComboItem f : sumFields) {
            i = getModelIndexColumn (f.getId().toString());
            // The sum columns are typed Number so they are treated as numbers rather than text.
            mainTableModel.setColumnClass(i, Number.class);
            sumColumnsIndex[j++] = i;
        }
        
        String fields = fieldsBuffer.toString();
        if (fields.length() > 0) {
            // The trailing comma separates the group fields from sumFieldsList appended below.
            this.fieldList = fields + ",";
            groupFilter = "GROUP BY " + fields;
            orderFilter = "ORDER BY " + fields;
        }
        else {
            groupFilter = null;
            this.fieldList = "";
            orderFilter = null;
        }
        this.fieldList += sumFieldsList;
        
        columnRendererHasSet = false;
    }
    
    protected void doRefresh() {
        query(new QueryEvent(qp.getFilter()));
    }

    /**
     * Query pane on top; group-by checkboxes to the left of the main table. The listeners are
     * attached only after getQueryPane has built the first rows and columns.
     */
    protected Container getCenterContainer(JScrollPane tableScrollPane) {
        QueryPane qp = getQueryPane();
        initFilter = qp.getFilter();
        
        JPanel filterPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
        filterPane.add(qp);
        // Zero minimum sizes let the one-touch split panes collapse either side fully.
        filterPane.setMinimumSize(new Dimension(0, 0));
        
        JScrollPane scrollGroupByFields = new JScrollPane(tableGroupByFields);
        JSplitPane splitCenter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollGroupByFields, tableScrollPane);
        scrollGroupByFields.setMinimumSize(new Dimension(0, 0));
        splitCenter.setOneTouchExpandable(true);
        
        JSplitPane ret = new JSplitPane(JSplitPane.VERTICAL_SPLIT, filterPane, splitCenter);
        ret.setOneTouchExpandable(true);
        
        tmGroupByFields.addTableModelListener(this);
        mainTable.getColumnModel().addColumnModelListener(this);
        return ret;
    }
    
    public void itemStateChanged(ItemEvent e) {
        // Only SELECTED is handled, so the deselection event fired for the previous item does not
        // trigger a second rebuild.
        if (e.getStateChange() == ItemEvent.SELECTED) {
        	String kind = (String) cbKind.getSelectedItem();
            reportTitle = (ClientUtil.isNull(kind) ? "" : cbKind.getSelectedItemName()) + "库存统计信息";
            clearTable();
            // The group rows must be refreshed before resetColumns, which reads their check state.
            setGroupByFields();
            resetColumns();
            doRefresh();
        }
    }

	public void tableChanged(TableModelEvent e) {
        // Only check-box edits arrive as UPDATE; the row inserts and removals made by
        // setGroupByFields are ignored here because itemStateChanged rebuilds on its own.
        if (e.getType() == TableModelEvent.UPDATE) {
            clearTable();
            resetColumns();
            doRefresh();
        }
	}

	/**
	 * Regrouping follows the columns' current visual order, skipping sum columns, so dragging cpmc
	 * ahead of cpbh gives "GROUP BY cpmc,cpbh". Events where the source and target indexes are
	 * equal change nothing and are ignored.
	 */
	public void columnMoved(TableColumnModelEvent e) {
	    TableColumnModel tcm = (TableColumnModel)e.getSource();
	    if (e.getFromIndex() == e.getToIndex())
	        return;
	    StringBuffer sb = new StringBuffer();
	    // The index is advanced by hand on both paths, including when a sum column is skipped
	    // through the labelled continue.
	    columnLoop: for (int i = 0; i < tcm.getColumnCount();) {
	    	TableColumn tc = tcm.getColumn(i);
	        String field = tc.getIdentifier().toString();
	        for (ComboItem f : sumFields) {
	            if (f.getId() == field) {
	                ++i;
	                continue columnLoop;
	            }
	        }
            if (sb.length() > 0)
                sb.append(',');
            sb.append(field);
            ++i;
	    }
	    groupFilter = sb.length() > 0 ? "GROUP BY " + sb.toString() : null;
	    orderFilter = sb.length() > 0 ? "ORDER BY " + sb.toString() : null;
	    doRefresh();
	}

	public void columnAdded(TableColumnModelEvent e) {}
	public void columnRemoved(TableColumnModelEvent e) {}
	public void columnMarginChanged(ChangeEvent e) {}
	public void columnSelectionChanged(ListSelectionEvent e) {}
	
//  重设查询条件, SQL語句組合
  protected QueryPane getQueryPane() {
      QueryPane qp = this.qp;
      // The kind item goes first in the pane; its listener is attached before the blank "<<全部>>"
      // entry is inserted at index 0.
      if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
          QueryItem qi = createQueryItem("wzlb", cbKind, (byte) 1);
          qi.setSelected(true);
          qi.setHasNullValue(false);
          qp.addQueryItem(qi, false, 0);
          cbKind.addItemListener(this);
          cbKind.insertItemAt("", "<<全部>>", 0);
      }
      QueryItem qi;
      // The fhqrrq range is selected by default, so the first query is limited to the default date
      // range.
      qi = createQueryItem("fhqrrq", ObjectFactory.getDefaultRangeDate(), (byte) 0);
      qi.setDefaultSelected(true);
      qp.addQueryItem(qi);
      qi = createQueryItem("shqrrq", ObjectFactory.getDefaultRangeDate(), (byte) 0);
      qp.addQueryItem(qi, true);
      qi = createQueryItem("cpbh", null, (byte) 0);
      qp.addQueryItem(qi);
      qi = createQueryItem("lpxx", null, (byte) 0);
      qp.addQueryItem(qi, true);
      // The first build and query run once every item, the default date range included, is in
      // the pane; with a single kind the group-by rows and columns are built directly.
      if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
          cbKind.setSelectedItem("");
      } else {
          setGroupByFields();
          resetColumns();
      }
      return qp;
  }
}
