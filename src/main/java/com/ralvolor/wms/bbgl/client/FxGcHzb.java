/*
 * Builds a grouped count report over the v_report_分选过程统计表 view. A checkable list of groupable
 * fields on the left decides which result columns appear and what fieldList, GROUP BY and ORDER BY
 * the inherited query uses; every row ends with an auto-summed COUNT(*) column. setGroupByFields
 * fills the list, resetColumns turns the checked rows into view columns and SQL parts, and
 * doRefresh reruns the query with the current filter. getCenterContainer builds the list once
 * through getQueryPane before it attaches this pane as table-model and column-model listener.
 * After that, ticking a field or dragging a result column rebuilds and requeries.
 */
package com.ralvolor.wms.bbgl.client;

import com.usun.swing.table.BooleanCellEditor;
import com.usun.swing.table.BooleanCellRenderer;
import com.usun.swing.table.TableSumSupport;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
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

public class FxGcHzb extends ReportPane implements ItemListener,
		TableModelListener, TableColumnModelListener {
	/**
	 * Kept as the last column of every grouping; its id is the SQL expression appended to
	 * fieldList and its name is the column header.
	 */
	private static final ComboItem countField = new ComboItem("COUNT(*)", "次数");

	/**
	 * Sums the count column; resetColumns re-points it after each rebuild because the count
	 * column's model index moves with the number of checked fields.
	 */
	private final TableSumSupport tss;

	public FxGcHzb() {
		super(new Object[] { countField }, "v_report_分选过程统计表", false);

		tss = TableSumSupport.enableAutoSum(mainTableModel,
				new int[] { getModelIndexColumn(countField.getId().toString()) });

		setMultiSelectionEnabled(true);
		mainTable.setAutoCreateColumnsFromModel(false); // 我们自己创建列
		mainTable.setVisibleRowCount(20);

		// Only the check column is editable, and an edit there is the UPDATE event that
		// tableChanged reacts to.
		tmGroupByFields.setCellEditable(0, true);

		final TableColumn checkColumn = tableGroupByFields.getColumnModel()
				.getColumn(0);
		// Rows are inserted with the strings "1" or "0" in this column, and resetColumns selects
		// the rows whose value equals "1".
		checkColumn.setCellEditor(new BooleanCellEditor());
		checkColumn.setCellRenderer(new BooleanCellRenderer());
	}

	/**
	 * Each row is {check flag, ComboItem(field id, display name)}; the row order becomes the GROUP
	 * BY and ORDER BY order.
	 */
	private final RWTableModel tmGroupByFields = new RWTableModel(new Object[] {
			" ", "汇总栏位" }, 0);
	private final JTable tableGroupByFields = new OrderableTable(
			tmGroupByFields);

	/**
	 * 根据报表的目的设置可分组的字段
	 * 
	 */
	private void setGroupByFields() {
		final RWTableModel tm = tmGroupByFields;

		// 设置以下可以group by的字段并外显可读的名字
		List<String> shared = Arrays.asList("年", "月", "日", "czms", "cpbh",
				"tpbh", "sbid");

		/**
		 * 将原先列表中不适用的字段名划掉，也许前次设置了的字段在此不适用
		 */
		List<String> allFields = new ArrayList<String>(shared.size());
		allFields.addAll(shared);

		int row;
		ComboItem x;

		// Walks backwards so removeRow does not shift rows still to be visited.
		for (row = tm.getRowCount() - 1; row >= 0; row--) {
			x = (ComboItem) tm.getValueAt(row, 1);
			String field = (String) x.getId();
			if (allFields.indexOf(field) < 0)
				tm.removeRow(row);
		}

		/**
		 * 将本次适用的字段名插入！原先的已删掉了，这里是本次增加的
		 */
		for (int i = shared.size() - 1; i >= 0; i--) {
			// Going from the last shared field to the first and always inserting at row 0 leaves
			// new rows in shared order, with 年 on top, then 月 and 日.
			String shareField = shared.get(i);
			for (row = tm.getRowCount() - 1; row >= 0; row--) {
				x = (ComboItem) tm.getValueAt(row, 1);
				String field = (String) x.getId();
				if (shareField.equals(field))
					break;
			}
			// row < 0 means no existing row has this id. Text after the last space is the alias
			// used for the label and the part before it is the id; with no space both are the
			// whole string, so 年 gets id 年 and label getString("年").
			if (row < 0) {
				int indexOfAlias = shareField.lastIndexOf(' ');
				String fieldAias = indexOfAlias < 0 ? shareField : shareField
						.substring(indexOfAlias + 1);
				String fieldx = (shareField == fieldAias) ? shareField
						: shareField.substring(0, indexOfAlias);

				// tpbh and sbid start unchecked and other new rows start checked; rows already in
				// the list keep their flag.
				String checked = (fieldx.equals("tpbh") || fieldx
						.equals("sbid")) ? "0" : "1";
				tm.insertRow(0, new Object[] { checked,
						new ComboItem(fieldx, getString(fieldAias)) });
			}
		}
	}

	private void resetColumns() {
		TableColumnModel tcm = mainTable.getColumnModel();

		// Removing from the end keeps the remaining indices valid while the column model empties.
		for (int i = tcm.getColumnCount() - 1; i >= 0; i--) {
			TableColumn tc = tcm.getColumn(i);
			tcm.removeColumn(tc);
		}

		List<ComboItem> selectedFields = new ArrayList<ComboItem>();

		TableModel tm = tmGroupByFields;
		for (int i = 0; i < tm.getRowCount(); i++) {
			if (tm.getValueAt(i, 0).equals("1"))
				selectedFields.add((ComboItem) tm.getValueAt(i, 1));
		}

		int i;
		Vector identifiers = new Vector(selectedFields.size() + 1);
		mainTableModel.setColumnIdentifiers(identifiers);

		StringBuffer fieldsBuffer = new StringBuffer();
		for (i = 0; i < selectedFields.size(); i++) {
			ComboItem ci = selectedFields.get(i);
			// View column i maps to model column i, so n checked fields take model indices 0 to
			// n-1.
			TableColumn tc = new TableColumn(i);
			tc.setIdentifier(ci.getId());
			tc.setHeaderValue(ci.getName());
			tcm.addColumn(tc);
			identifiers.add(tc.getHeaderValue());
			if (fieldsBuffer.length() > 0)
				fieldsBuffer.append(',');
			fieldsBuffer.append(ci.getId());
		}

		// count all rows in the group
		TableColumn tc = new TableColumn(i);
		// i equals the number of checked fields here, so with 年 and 月 checked the count column
		// sits at model index 2.
		tc.setIdentifier(countField.getId());
		tc.setHeaderValue(countField.getName());
		tcm.addColumn(tc);
		identifiers.add(tc.getHeaderValue());

		mainTableModel.setColumnIdentifiers(identifiers);

		int indexColumnSum = getModelIndexColumn(countField.getId().toString());
		// 必须设置为数字，方便后面的排序
		mainTableModel.setColumnClass(indexColumnSum, Number.class);

		// The count column's model index is looked up by its id, then used both for the Number
		// class and as the only summed column.
		tss.setColumnIndexToSum(mainTableModel, new int[] { indexColumnSum });

		// Example: checked 年 and 月 give fieldList 年,月,COUNT(*) plus GROUP BY 年,月 and ORDER BY 年,月;
		// with nothing checked fieldList is COUNT(*) and both clauses are null.
		String fields = fieldsBuffer.toString();
		if (fields.length() > 0) {
			fieldList = fields + "," + countField.getId();
			groupFilter = "GROUP BY " + fields;
			orderFilter = "ORDER BY " + fields;
		} else {
			groupFilter = null;
			fieldList = (String) countField.getId();
			orderFilter = null;
		}

		columnRendererHasSet = false;
	}

	@Override
	protected void doRefresh() {
		// Runs the inherited query with whatever filter the query pane holds at that moment.
		query(new QueryEvent(qp.getFilter()));
	}

	@Override
	protected Container getCenterContainer(final JScrollPane tableScrollPane) {
		//initFilter会得到创建的queryItem
		QueryPane qp = getQueryPane();
		initFilter = qp.getFilter();
		
		JPanel filterPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
		filterPane.add(qp);
		filterPane.setMinimumSize(new Dimension(0, 0));

		final JScrollPane scrollGroupByFields = new JScrollPane(tableGroupByFields);
		final JSplitPane splitCenter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				scrollGroupByFields, tableScrollPane);
		scrollGroupByFields.setMinimumSize(new Dimension(0, 0));
		splitCenter.setOneTouchExpandable(true);

		final JSplitPane ret = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				filterPane, splitCenter);
		ret.setOneTouchExpandable(true);

		// Attached only after getQueryPane has built the list and columns, so that initial build
		// reaches neither tableChanged nor columnMoved.
		tmGroupByFields.addTableModelListener(this);
		mainTable.getColumnModel().addColumnModelListener(this);

		return ret;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Only SELECTED acts, so the DESELECTED event for the previous item does not trigger a
		// second rebuild.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			// The order is needed: the old rows go first, then the field list, then the columns
			// and clauses that read it, then the query.
			clearTable();
			setGroupByFields();
			resetColumns();
			doRefresh();
		}
	}

	public void tableChanged(TableModelEvent e) {
		// Only UPDATE events act; any other event type from the list model is ignored.
		if (e.getType() == TableModelEvent.UPDATE) {
			clearTable();
			resetColumns();
			doRefresh();
		}
	}

	/**
	 * Rebuilds GROUP BY and ORDER BY from the current visual column order, skipping the count
	 * column, so dragging 月 before 年 gives GROUP BY 月,年; fieldList stays unchanged.
	 */
	public void columnMoved(TableColumnModelEvent e) {
		final TableColumnModel tcm = (TableColumnModel) e.getSource();

		// avoid redoing select and orderby
		if (e.getFromIndex() == e.getToIndex())
			return;

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < tcm.getColumnCount(); i++) {
			TableColumn tc = tcm.getColumn(i);

			String field = tc.getIdentifier().toString();
			if (field != countField.getId()) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(field);
			}
		}

		groupFilter = "GROUP BY " + sb.toString();
		orderFilter = "ORDER BY " + sb.toString();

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

	@Override
	protected QueryPane getQueryPane() {
		// Fills the group list and columns first, so fieldList and groupFilter are set before any
		// query runs.
		QueryPane qp=this.qp;
		setGroupByFields();
		resetColumns();
		
		QueryItem qi;
		
		qi = createQueryItem("czsj", ObjectFactory.getWorkRangeTime(), (byte) 0);
	    qi.setSelected(true);
	    qp.addQueryItem(qi);
	    
	    qi = createQueryItem("czms", new JComboBox(new String[] { "分选盘入库", "拘束盘注册" }), (byte) 0);
	    qp.addQueryItem(qi, true, 0);
	    
	    qi = createQueryItem("sbid", null, (byte) 4);
	    qp.addQueryItem(qi);
	    
	    qi = createQueryItem("cpbh", null, (byte) 0);
	    qp.addQueryItem(qi, true, 0);

	    return qp;
	}
}
