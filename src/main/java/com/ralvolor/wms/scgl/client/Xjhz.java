/*
 * Builds a grouped count report over v_report_xjhz whose only aggregate is COUNT(DISTINCT zlbh),
 * which TableSumSupport totals automatically. A checkbox table on the left lists the candidate
 * group-by fields. Ticking or unticking one rebuilds the main table's columns and the SQL field
 * list, GROUP BY and ORDER BY, then re-queries. Dragging a column in the main table reorders the
 * GROUP BY and ORDER BY clauses without changing the selected fields. The constructor prepares
 * fields and columns before getCenterContainer registers the listeners, so the initial setup does
 * not trigger these refreshes.
 */
package com.ralvolor.wms.scgl.client;

import com.usun.swing.table.BooleanCellEditor;
import com.usun.swing.table.BooleanCellRenderer;
import com.usun.swing.table.TableSumSupport;
import com.ralvolor.wms.bbgl.client.ReportPane;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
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

public class Xjhz extends ReportPane implements TableModelListener,
		TableColumnModelListener {
	/**
	 * The id serves both as the SQL select expression and as the column identifier; the name is
	 * the header.
	 */
	static private final ComboItem countField = new ComboItem(
			"COUNT(DISTINCT zlbh)", "任务数");

	private final TableSumSupport tss;

	/**
	 * Column 0 holds "1" or "0" as a String checkbox flag; column 1 holds a ComboItem whose id is
	 * the SQL field and whose name is the label.
	 */
	private final RWTableModel tmGroupByFields = new RWTableModel(new Object[] {
			" ", "汇总栏位" }, 0);

	private final JTable tableGroupByFields = new OrderableTable(tmGroupByFields);

	public Xjhz() {
		super(new Object[] { countField }, "v_report_xjhz", false);

		tss = TableSumSupport.enableAutoSum(mainTableModel,
				new int[] { getModelIndexColumn(countField.getId().toString()) });
		setMultiSelectionEnabled(true);
		mainTable.setAutoCreateColumnsFromModel(false);

		mainTable.setVisibleRowCount(20);
		tmGroupByFields.setCellEditable(0, true);
		TableColumn col = tableGroupByFields.getColumnModel()
				.getColumn(0);
		col.setCellEditor(new BooleanCellEditor());
		col.setCellRenderer(new BooleanCellRenderer());

		setGroupByFields();
		resetColumns();
	}

	/**
	 * Makes the group-by table contain exactly the shared fields, in the shared order, keeping the
	 * tick state of rows that already exist.
	 */
	private void setGroupByFields() {
		RWTableModel tm = tmGroupByFields;
		List<String> shared = Arrays.asList(new String[] { "ckrq", "cpbh",
				"zlzt", "tpbh", });
		List<String> allFields = new ArrayList<String>(shared.size());
		allFields.addAll(shared);

		int row, i;

		// 去掉不需要的字段
		for (row = tm.getRowCount() - 1; row >= 0; row--) {
			ComboItem x = (ComboItem) tm.getValueAt(row, 1);
			String field = (String) x.getId();
			if (allFields.indexOf(field) < 0)
				tm.removeRow(row);
		}

		// 加上未添加的默认字段
		for (i = shared.size() - 1; i >= 0; i--) {
			String shareField = shared.get(i);
			for (row = tm.getRowCount() - 1; row >= 0; row--) {
				ComboItem x = (ComboItem) tm.getValueAt(row, 1);
				String field = (String) x.getId();
				if (shareField.equals(field))
					break;
			}
			if (row < 0) {
				// An entry may be written as "expression alias" split at the last space. For "a.x
				// foo", the SQL field is a.x and the label comes from getString("foo").
				int indexOfAlias = shareField.lastIndexOf(' ');
				String fieldAias = indexOfAlias < 0 ? shareField : shareField
						.substring(indexOfAlias + 1);
				// With no space, fieldAias is the very same String object as shareField, so this
				// reference comparison picks the whole entry.
				String fieldx = shareField == fieldAias ? shareField
						: shareField.substring(0, indexOfAlias);
				tm.insertRow(0, new Object[] {
						fieldx.equals("tpbh") ? "0" : "1",
						new ComboItem(fieldx, getString(fieldAias)) });
			}
		}
	}

	private void resetColumns() {
		TableColumnModel tcm = mainTable.getColumnModel();
		TableColumn tc;
		int i;
		// Removes view columns from the end so the remaining indices stay valid.
		for (i = tcm.getColumnCount() - 1; i >= 0; i--) {
			tc = tcm.getColumn(i);
			tcm.removeColumn(tc);
		}

		ComboItem ci;
		List<ComboItem> selectedFields = new ArrayList<ComboItem>();

		TableModel tm = tmGroupByFields;
		for (i = 0; i < tm.getRowCount(); i++)
			if (tm.getValueAt(i, 0).equals("1"))
				selectedFields.add((ComboItem) tm.getValueAt(i, 1));

		Vector identifiers = new Vector(selectedFields.size() + 1);
		mainTableModel.setColumnIdentifiers(identifiers);
		StringBuffer fieldsBuffer = new StringBuffer();
		for (i = 0; i < selectedFields.size(); i++) {
			ci = selectedFields.get(i);
			// Each selected field's view column is bound to model index i in tick order, and the
			// count column takes the next index. With ckrq, cpbh and zlzt ticked, the count is
			// model column 3 and fieldList becomes "ckrq,cpbh,zlzt,COUNT(DISTINCT zlbh)".
			tc = new TableColumn(i);
			tc.setIdentifier(ci.getId());
			tc.setHeaderValue(ci.getName());
			tcm.addColumn(tc);
			identifiers.add(tc.getHeaderValue());
			if (fieldsBuffer.length() > 0)
				fieldsBuffer.append(',');
			fieldsBuffer.append(ci.getId());
		}

		tc = new TableColumn(i);
		tc.setIdentifier(countField.getId());
		tc.setHeaderValue(countField.getName());
		tcm.addColumn(tc);
		identifiers.add(tc.getHeaderValue());

		mainTableModel.setColumnIdentifiers(identifiers);
		int indexColumnSum = getModelIndexColumn(countField.getId().toString());
		// The count column is typed as Number, and the sum support is pointed at its new index,
		// because that index changes with every selection.
		mainTableModel.setColumnClass(indexColumnSum, Number.class);
		tss
				.setColumnIndexToSum(mainTableModel,
						new int[] { indexColumnSum });

		String fields = fieldsBuffer.toString();
		if (fields.length() > 0) {
			fieldList = new StringBuilder(fields).append(",").append(
					countField.getId()).toString();
			groupFilter = new StringBuilder("GROUP BY ").append(fields)
					.toString();
			orderFilter = new StringBuilder("ORDER BY ").append(fields)
					.toString();

		} else {
			groupFilter = null;
			fieldList = countField.getId().toString();
			orderFilter = null;
		}
		// Marks renderers as not yet set, so they are applied to the rebuilt columns.
		columnRendererHasSet = false;
	}

	protected void doRefresh() {
		query(new QueryEvent(qp.getFilter()));
	}

	protected void initColumnRender() {
		// zlzt can be unticked, so its renderer is installed only when the column exists.
		if (findColumn("zlzt") >= 0)
			setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
	}

	protected Container getCenterContainer(JScrollPane tableScrollPane) {
		QueryPane qp = getQueryPane();
		// The query pane's filter at build time becomes the initial filter.
		initFilter = qp.getFilter();
		JPanel filterPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
		filterPane.add(qp);
		filterPane.setMinimumSize(new Dimension(0, 0));

		JScrollPane scrollGroupByFields = new JScrollPane(tableGroupByFields);
		// 设定此列表显示的“汇总栏位”表格
		JSplitPane splitCenter;
		splitCenter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				scrollGroupByFields, tableScrollPane);
		scrollGroupByFields.setMinimumSize(new Dimension(0, 0));
		splitCenter.setOneTouchExpandable(true);

		JSplitPane ret = new JSplitPane(JSplitPane.VERTICAL_SPLIT, filterPane,
				splitCenter);
		ret.setOneTouchExpandable(true);

		// Listeners are attached only after both tables are built, so the rows inserted by
		// setGroupByFields in the constructor cause no refresh.
		tmGroupByFields.addTableModelListener(this);
		mainTable.getColumnModel().addColumnModelListener(this);

		return ret;
	}

	public void tableChanged(TableModelEvent e) {
		// Only UPDATE events, such as a checkbox edit, rebuild the columns and re-query; row
		// inserts and deletes are ignored.
		if (e.getType() == TableModelEvent.UPDATE) {
			clearTable();
			resetColumns();
			doRefresh();
		}
	}

	public void columnMoved(TableColumnModelEvent e) {
		TableColumnModel tcm = (TableColumnModel) e.getSource();
		// Swing's default column model also reports drag progress with equal indices; only a real
		// reorder rebuilds the query.
		if (e.getFromIndex() == e.getToIndex())
			return;

		StringBuffer sb = new StringBuffer();
		// Rebuilds the grouping from the current view order and skips the count column, while
		// fieldList stays the same. Dragging cpbh before ckrq gives "GROUP BY cpbh,ckrq,zlzt" and
		// the same ORDER BY.
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			TableColumn tc = tcm.getColumn(i);
			String field = tc.getIdentifier().toString();
			if (field == countField.getId())
				continue;
			if (sb.length() > 0)
				sb.append(',');
			sb.append(field);
		}
		groupFilter = new StringBuilder("GROUP BY ").append(sb.toString())
				.toString();
		orderFilter = new StringBuilder("ORDER BY ").append(sb.toString())
				.toString();
		doRefresh();
	}

	/**
	 * Other column-model events need no action.
	 */
	public void columnAdded(TableColumnModelEvent e) {
	}

	public void columnRemoved(TableColumnModelEvent e) {
	}

	public void columnMarginChanged(ChangeEvent e) {
	}

	public void columnSelectionChanged(ListSelectionEvent e) {
	}

	protected QueryPane getQueryPane() {
		// Adds items to the inherited query pane instead of creating a new one, so doRefresh reads
		// the same pane's filter.
		QueryPane qp = this.qp;

		QueryItem qi;
		qi = createQueryItem("ckrq", ObjectFactory.getDefaultRangeDate(),
				(byte) 0);
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi, true);
		qi = createQueryItem("cpbh", null, (byte) 0);
		qp.addQueryItem(qi, true, 0);
		qi = createQueryItem("scsj", ObjectFactory.getDefaultRangeTime(),
				(byte) 0);
		qp.addQueryItem(qi);

		return qp;
	}

}
