/*
 * Builds a grouped quantity report over v_report_cksydxx: each result row is one combination of
 * the checked fields, with SUM(sl) as its last column. The material-type combo cbKind drives the
 * cycle. Its SELECTED event sets the report title, refreshes the groupable field list, rebuilds
 * the columns and SQL parts, and queries. getQueryPane ends by starting that cycle once, through
 * cbKind or through a synthetic event. getCenterContainer attaches the table-model and
 * column-model listeners only after getQueryPane returns, and later ticks or column drags rebuild
 * the clauses and query again.
 */
package com.ralvolor.wms.bbgl.client;

import com.usun.swing.table.BooleanCellEditor;
import com.usun.swing.table.BooleanCellRenderer;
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

public class KcSydHz extends ReportPane implements ItemListener,
		TableModelListener, TableColumnModelListener {
	/**
	 * Kept as the last column of every grouping; its id is the aggregate expression appended to
	 * fieldList.
	 */
	private static final ComboItem countField = new ComboItem("SUM(sl)", "总数");

	/**
	 * When ClientUtil.isNull accepts its selected item, setGroupByFields treats the report as
	 * covering all types and offers wzlb for grouping.
	 */
	private final ZCComboBox cbKind = ObjectFactory.createWzlbComboBox();

	public KcSydHz() {
		super(new Object[] { countField }, "v_report_cksydxx", false);

		setMultiSelectionEnabled(true);
		mainTable.setAutoCreateColumnsFromModel(false); // 我们自己创建列
		
		mainTable.setVisibleRowCount(20);

		tmGroupByFields.setCellEditable(0, true);

		final TableColumn checkColumn = tableGroupByFields.getColumnModel()
				.getColumn(0);
		checkColumn.setCellEditor(new BooleanCellEditor());
		checkColumn.setCellRenderer(new BooleanCellRenderer());
	}
	
	@Override
	protected void initColumnRender(){
		// The column set changes with the grouping, so each renderer is set only when its column
		// is currently present.
		if(findColumn("wzlb")>=0)
			setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
		if(findColumn("zlzt")>=0)
			setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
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
		final String kind = (String) cbKind.getSelectedItem();
		final boolean all = ClientUtil.isNull(kind);

		// 设置以下可以group by的字段并外显可读的名字
		List<String> shared = all ? Arrays.asList("ysrq", "lpxx", "cpbh",
				"cpmc") : Arrays.asList("ysrq", "lpxx", "cpbh", "cpmc");

		/**
		 * 将原先列表中不适用的字段名划掉，也许前次设置了的字段在此不适用
		 */
		List<String> allFields = new ArrayList<String>(shared.size()
				+ (all ? 1 : 0));
		// With all types wzlb survives the removal loop; with one type any wzlb row is removed.
		if (all)
			allFields.add("wzlb");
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
			// Going from the last shared field to the first and always inserting at row 0 keeps
			// the new rows in shared order: ysrq, lpxx, cpbh, cpmc.
			String shareField = shared.get(i);
			for (row = tm.getRowCount() - 1; row >= 0; row--) {
				x = (ComboItem) tm.getValueAt(row, 1);
				String field = (String) x.getId();
				if (shareField.equals(field))
					break;
			}
			// row < 0 means no existing row has this id. Text after the last space becomes the
			// label alias and the part before it the id; with no space both are the whole string.
			// New rows start checked.
			if (row < 0) {
				int indexOfAlias = shareField.lastIndexOf(' ');
				String fieldAias = indexOfAlias < 0 ? shareField : shareField
						.substring(indexOfAlias + 1);
				String fieldx = (shareField == fieldAias) ? shareField
						: shareField.substring(0, indexOfAlias);
				tm.insertRow(0, new Object[] { "1",
						new ComboItem(fieldx, getString(fieldAias)) });
			}
		}

		// Runs after the shared fields, so with all types a wzlb row ends up on top, unchecked.
		if (all) {
			String sf = "wzlb";
			tm.insertRow(0, new Object[] { "0", new ComboItem(sf, getString(sf)) });
		}
	}

	private void resetColumns() {
		TableColumnModel tcm = mainTable.getColumnModel();

		// Removing from the end keeps indices valid while the column model empties.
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
			// View column i maps to model column i; after the loop i equals the number of checked
			// fields, which is the sum column's model index.
			TableColumn tc = new TableColumn(i);
			tc.setIdentifier(ci.getId());
			tc.setHeaderValue(ci.getName());
			tcm.addColumn(tc);
			identifiers.add(tc.getHeaderValue());
			if (fieldsBuffer.length() > 0)
				fieldsBuffer.append(',');
			fieldsBuffer.append(ci.getId());
		}

		// sum of all quantities in the group
		TableColumn tc = new TableColumn(i);
		tc.setIdentifier(countField.getId());
		tc.setHeaderValue(countField.getName());
		tcm.addColumn(tc);
		identifiers.add(tc.getHeaderValue());

		mainTableModel.setColumnIdentifiers(identifiers);

		int indexColumnSum = getModelIndexColumn(countField.getId().toString());
		// 必须设置为数字，方便后面的排序
		mainTableModel.setColumnClass(indexColumnSum, Number.class);

		// Example: checked ysrq and cpbh give fieldList ysrq,cpbh,SUM(sl) with GROUP BY ysrq,cpbh
		// and ORDER BY ysrq,cpbh; with nothing checked only SUM(sl) is selected and both clauses
		// are null.
		String fields = fieldsBuffer.toString();
		if (fields.length() > 0) {
			fieldList = fields + "," + countField.getId();
			groupFilter = "GROUP BY " + fields;
			orderFilter = "ORDER BY " + fields;
		} else {
			groupFilter = null;
			fieldList = countField.getId().toString();
			orderFilter = null;
		}

		columnRendererHasSet = false;
	}

	@Override
	protected void doRefresh() {
		// Runs the inherited query with the filter the query pane holds at that moment.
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

		// Attached only after getQueryPane has run the first cycle, so that build reaches neither
		// tableChanged nor columnMoved.
		tmGroupByFields.addTableModelListener(this);
		mainTable.getColumnModel().addColumnModelListener(this);

		return ret;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			String kind = (String)cbKind.getSelectedItem();
			// The selected type's name becomes the title prefix, with no prefix for all types.
			reportTitle = (ClientUtil.isNull(kind)?"":cbKind.getSelectedItemName())
				+"库存损益汇总信息";
			// The order is needed: old rows are cleared, the field list is refreshed for the kind,
			// then the columns and clauses are rebuilt from it, then the query runs.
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
	 * Rebuilds GROUP BY and ORDER BY from the visual column order, skipping the sum column;
	 * fieldList is left unchanged.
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
		QueryPane qp=this.qp;
		QueryItem qi;
		
		// The type filter, this pane as its item listener, and the leading empty entry labelled
		// <<全部>> are added only when several material types are authorized.
		if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
		    qi = createQueryItem("wzlb", cbKind, (byte) 0);
		    qi.setSelected(true);
		    qi.setHasNullValue(false);
		    qp.addQueryItem(qi, false, 0);
			cbKind.addItemListener((ItemListener)this);
			cbKind.insertItemAt("", "<<全部>>", 0);
		}

	    qi = createQueryItem("ysrq", ObjectFactory.getDefaultRangeDate(), (byte) 0);
	    qi.setDefaultSelected(true);
	    // The date range is selected by default, so the first query is limited to the default date
	    // range.
	    qp.addQueryItem(qi,true);
	    
	    qi = createQueryItem("cpbh", null, (byte) 4);
	    qp.addQueryItem(qi);

	    qi = createQueryItem("cpmc", new JTextField(20), (byte) 0);
	    qp.addQueryItem(qi, true);

	    qi = createQueryItem("lpxx",
	    		new FilterComp(new ComboItem[] { FilterComp.RIGHT_LIKE, FilterComp.EQUAL }), (byte) 0);
	    qp.addQueryItem(qi);
	    
	    // The first build and query run once every item, the default date range included, is in
	    // the pane.
	    if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType())
			cbKind.setSelectedItem("");
		else
			itemStateChanged(new ItemEvent(cbKind,
					1001,
					cbKind.getSelectedItem(),
					ItemEvent.SELECTED));
	    // In the single-type branch itemStateChanged has already built the list and columns and
	    // queried; the other branch relies on cbKind reporting the selection of the empty item.
	    return qp;
	}
}
