/*
 * Builds a grouped summary report over the view v_report_fhckcx, where the user picks grouping
 * columns by ticking rows in a side table. setGroupByFields fills that side table. resetColumns
 * turns the ticked rows into main-table columns plus two sum columns, and into fieldList,
 * groupFilter and orderFilter. doRefresh then reruns the query with the current filter. A kind
 * change in the combo or a tick edit rebuilds everything, while dragging a main-table column only
 * reorders the grouping. The side table's column 0 holds "0"/"1" strings that resetColumns reads.
 */
package com.ralvolor.wms.cpgl.client;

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

public class ReportFhckHz extends ReportPane implements ItemListener, TableModelListener, TableColumnModelListener {
	/**
	 * SQL aggregate expressions double as column identifiers; resetColumns puts both after the
	 * grouping columns and columnMoved leaves them out of GROUP BY.
	 */
	private static final ComboItem countField = new ComboItem("SUM(yapsl)", "总件数");
	private static final ComboItem countField2 = new ComboItem("SUM(js)", "总箱数");
	private final TableSumSupport tss;

	private final ZCComboBox cbKind = ObjectFactory.createWzlbComboBox();
	private final RWTableModel tmGroupByFields = new RWTableModel(new Object[]{" ", "汇总栏位"}, 0);
	private final JTable tableGroupByFields = new OrderableTable(tmGroupByFields);


	public ReportFhckHz() {
		super(new Object[] {countField, countField2}, "v_report_fhckcx",
                false);


		// Auto-summing starts on the constructor's initial column indices; resetColumns repoints
		// it whenever columns are rebuilt.
		tss = TableSumSupport.enableAutoSum(mainTableModel, new int[] {
	            getModelIndexColumn(countField.getId().toString()), getModelIndexColumn(countField2.getId().toString())
		});

		setMultiSelectionEnabled(true);
		// Columns are built by hand in resetColumns, so the table must not recreate them from the
		// model.
		mainTable.setAutoCreateColumnsFromModel(false);
		mainTable.setVisibleRowCount(20);

		// Only the tick column of the grouping table is editable; edits there raise UPDATE events
		// that tableChanged handles.
		tmGroupByFields.setCellEditable(0, true);

		TableColumn checkColumn = tableGroupByFields.getColumnModel().getColumn(0);
		checkColumn.setCellEditor(new BooleanCellEditor());
		checkColumn.setCellRenderer(new BooleanCellRenderer());
	}


	@Override
	public void loadData(Object arg) {
		// When the table is still empty and config OPR_ON_OPEN_KCCX is "0", a full query runs
		// instead of the inherited load.
		if (mainTable.getRowCount() == 0 && "0".equals(ClientUtil.getConfig("OPR_ON_OPEN_KCCX"))) {
			doQuery();
		} else {
			super.loadData(arg);
		}
	}


	protected void initColumnRender() {
		// wzlb is a column only when it is ticked for grouping, so the renderer is set only if the
		// column exists.
		if (findColumn("wzlb") >= 0) {
			setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
		}
	}


	private void setGroupByFields() {
		RWTableModel tm = tmGroupByFields;

		String kind = (String)cbKind.getSelectedItem();
		boolean all = ClientUtil.isNull(kind);
		final List<String> shared = Arrays.asList("ckdh", "shrq", "lpxx", "scdw", "cpbh", "cpmc");
		// wzlb is a candidate only when the combo's selection is empty, which is the blank "all"
		// entry.
		List allFields = new ArrayList(shared.size() + (all ? 1 : 0));
		if (all) {
			allFields.add("wzlb");
		}
		allFields.addAll(shared);


		int row;
		// Walking backwards keeps indices valid while rows are removed; surviving rows keep the
		// user's tick state.
		for (row = tm.getRowCount() - 1; row >= 0; row--) {
			ComboItem x = (ComboItem)tm.getValueAt(row, 1);
			String field = (String)x.getId();
			if (allFields.indexOf(field) < 0) {
				tm.removeRow(row);
			}
		}

		// Missing fields are inserted at row 0 in reverse order, so from an empty table the rows
		// end as ckdh, shrq, lpxx, scdw, cpbh, cpmc, each ticked except ckdh.
		for (int i = shared.size() - 1; i >= 0; i--) {
			String shareField = shared.get(i);
			for (row = tm.getRowCount() - 1; row >= 0; row--) {
				ComboItem x = (ComboItem)tm.getValueAt(row, 1);
				String field = (String)x.getId();
				if (shareField.equals(field)) {
					break;
				}
			}

			// row is -1 only when the inner search found no existing row for this field.
			if (row < 0) {
				// a field may carry an alias after the last space
				int indexOfAlias = shareField.lastIndexOf(' ');
				String fieldAlias = indexOfAlias < 0 ? shareField : shareField.substring(indexOfAlias + 1);
				// With no space, fieldAlias is the very same object as shareField, so the identity
				// test tells whether an alias was split off.
				String fieldExpr = shareField == fieldAlias ? shareField : shareField.substring(0, indexOfAlias);
				String checked = fieldExpr.equals("ckdh") ? "0" : "1";
				tm.insertRow(0, new Object[] {checked, new ComboItem(fieldExpr, getString(fieldAlias))});
			}
		}


		// wzlb is inserted unticked above the shared fields.
		if (all) {
			String sf = "wzlb";
			tm.insertRow(0, new Object[] {"0", new ComboItem(sf, getString(sf))});
		}
	}


	private void resetColumns() {
		TableColumnModel tcm = mainTable.getColumnModel();
		// All current view columns are removed, backwards, before the new set is added.
		for (int i = tcm.getColumnCount() - 1; i >= 0; i--) {
			TableColumn tc = tcm.getColumn(i);
			tcm.removeColumn(tc);
		}

		List<ComboItem> selectedFields = new ArrayList<ComboItem>();
		TableModel tm = tmGroupByFields;
		for (int i = 0; i < tm.getRowCount(); i++) {
			// Only the exact string "1" counts as ticked.
			if (tm.getValueAt(i, 0).equals("1")) {
				selectedFields.add((ComboItem)tm.getValueAt(i, 1));
			}
		}


		Vector identifiers = new Vector(selectedFields.size() + 1);
		mainTableModel.setColumnIdentifiers(identifiers);

		StringBuffer fieldsBuffer = new StringBuffer();
		int i;
		// Grouping columns take model indices 0..n-1 in side-table order, and each id is also
		// appended to the comma list used in the SQL.
		for (i = 0; i < selectedFields.size(); i++) {
			ComboItem ci = selectedFields.get(i);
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

		// The sums follow at n and n+1; for example, with shrq and cpbh ticked they land at 2 and
		// 3.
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

		int indexColumnSum = getModelIndexColumn(countField.getId().toString());
		int indexColumnSum2 = getModelIndexColumn(countField2.getId().toString());
		// Sum columns are typed as Number and handed to the auto-sum support at their new indices.
		mainTableModel.setColumnClass(indexColumnSum, Number.class);
		mainTableModel.setColumnClass(indexColumnSum2, Number.class);
		tss.setColumnIndexToSum(mainTableModel, new int[] {
	            		indexColumnSum, indexColumnSum2
		});

		String fields = fieldsBuffer.toString();
		// With shrq and cpbh ticked this gives fieldList "shrq,cpbh,SUM(yapsl),SUM(js)" and "GROUP
		// BY shrq,cpbh"; with nothing ticked only the two sums are selected, with no grouping or
		// ordering.
		if (fields.length() > 0) {
			fieldList = fields + "," + countField.getId() + "," + countField2.getId();
			groupFilter = new StringBuilder("GROUP BY ").append(fields).toString();
			orderFilter = new StringBuilder("ORDER BY ").append(fields).toString();
		} else {
			groupFilter = null;
			fieldList = countField.getId() + "," + countField2.getId();
			orderFilter = null;
		}
		// Cleared because the columns were just replaced.
		columnRendererHasSet = false;
	}


	@Override
    protected void doRefresh() {
        // Reruns the query with the pane's current filter, picking up the group and order fields
        // set elsewhere in this class.
        query(new QueryEvent(qp.getFilter()));
	}

	protected Container getCenterContainer(JScrollPane tableScrollPane) {

		QueryPane qp = getQueryPane();
		// getQueryPane may already have built the columns; the filter it leaves is kept as
		// initFilter.
		initFilter = qp.getFilter();

		JPanel filterPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
		filterPane.add(qp);
		filterPane.setMinimumSize(new Dimension(0, 0));

		JScrollPane scrollGroupByFields = new JScrollPane(tableGroupByFields);
		JSplitPane splitCenter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollGroupByFields, tableScrollPane);
		scrollGroupByFields.setMinimumSize(new Dimension(0, 0));
		splitCenter.setOneTouchExpandable(true);

		// The filter pane sits on top, and below it the grouping table sits beside the result
		// table.
		JSplitPane ret = new JSplitPane(JSplitPane.VERTICAL_SPLIT, filterPane, splitCenter);

		ret.setOneTouchExpandable(true);

		// From here on, tick edits and column drags rebuild or reorder the report.
		tmGroupByFields.addTableModelListener(this);
		mainTable.getColumnModel().addColumnModelListener(this);
		return ret;
	}


	public void itemStateChanged(ItemEvent e) {
		// Only SELECTED events go on, so a deselect/select pair causes a single refresh.
		if (e.getStateChange() != ItemEvent.SELECTED) {
			return;
		}
		String kind = (String)cbKind.getSelectedItem();
		// A blank selection gives a title with no kind name.
		reportTitle = (ClientUtil.isNull(kind) ? "" : cbKind.getSelectedItemName()) + "原包装出库拉动汇总";

		// Rows are cleared first, then the grouping list is adjusted for the kind before columns
		// are rebuilt from it and the query rerun.
		clearTable();
		setGroupByFields();
		resetColumns();
		doRefresh();
	}


	public void tableChanged(TableModelEvent e) {
		// Only UPDATE events (tick edits) rebuild; the row inserts and removes made by
		// setGroupByFields are left to its caller.
		if (e.getType() == TableModelEvent.UPDATE) {
			clearTable();
			resetColumns();
			doRefresh();
		}
	}


	public void columnAdded(TableColumnModelEvent e) {
	}


	public void columnRemoved(TableColumnModelEvent e) {
	}


	public void columnMoved(TableColumnModelEvent e) {
		TableColumnModel tcm = (TableColumnModel)e.getSource();
		// Drags fire this repeatedly, including with equal indices, and those change nothing.
		if (e.getFromIndex() == e.getToIndex()) {
			return;
		}

		// regroup and reorder by the new column order, leaving out the sum columns
		StringBuffer sb = new StringBuffer();
		// View order is used, so dragging a grouping column changes the GROUP BY and ORDER BY
		// sequence while fieldList stays as resetColumns built it.
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			TableColumn tc = tcm.getColumn(i);
			String field = tc.getIdentifier().toString();
			if (field == countField.getId() || field == countField2.getId()) {
				continue;
			}

			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(field);
		}

		if (sb.length() > 0) {
			groupFilter = new StringBuilder("GROUP BY ").append(sb.toString()).toString();
			orderFilter = new StringBuilder("ORDER BY ").append(sb.toString()).toString();
		} else {
			groupFilter = null;
			orderFilter = null;
		}
		doRefresh();
	}


	public void columnMarginChanged(ChangeEvent e) {
	}


	public void columnSelectionChanged(ListSelectionEvent e) {
	}


	protected QueryPane getQueryPane() {

	    QueryPane qp = this.qp;

	    // With several authorized kinds, the kind combo becomes a query item and its blank "all"
	    // entry is selected after the listener is attached, letting itemStateChanged build the
	    // grouping rows; otherwise they are built directly here.
	    if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
    	    QueryItem qi = createQueryItem("wzlb", this.cbKind, (byte) 0);
    	    qi.setSelected(true);
    	    qi.setHasNullValue(false);
    	    qp.addQueryItem(qi, false, 0);
    	    cbKind.addItemListener(this);
    		this.cbKind.insertItemAt("", "<<全部>>", 0);
    		this.cbKind.setSelectedItem("");
	    } else {
	    	setGroupByFields();
	    	resetColumns();
	    }

	    // The date range is selected by default.
	    QueryItem qi = createQueryItem("shrq", ObjectFactory.createDateRange(), (byte) 0);
	    qi.setDefaultSelected(true);
	    qp.addQueryItem(qi, true);

	    qi = createQueryItem("cpbh", null, (byte) 0);
	    qp.addQueryItem(qi);

	    qi = createQueryItem("cpmc", new JTextField(20), (byte) 0);
	    qp.addQueryItem(qi, true);

	    qi = createQueryItem("lpxx", new FilterComp(new ComboItem[] {
	    	      FilterComp.RIGHT_LIKE, FilterComp.EQUAL
	    	    }), (byte) 0);
	    qp.addQueryItem(qi);

	    qi = createQueryItem("scdw", new FilterComp(new ComboItem[] {
	    	      FilterComp.EQUAL, FilterComp.RIGHT_LIKE,
	    	      FilterComp.BOTH_LIKE, FilterComp.LEFT_LIKE
	    	    }, new JTextField(20)),
	    	    (byte) 8);
	    qp.addQueryItem(qi, true, 0);

	    return qp;
	}

}
