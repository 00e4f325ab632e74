/*
 * Builds a stock summary report whose GROUP BY columns the user picks in a checkbox table beside
 * the result grid, and whose sum columns are fixed at construction. Choosing a material kind in
 * cbKind, or ticking a grouping row, runs setGroupByFields and/or resetColumns, then doRefresh.
 * resetColumns rebuilds the view columns and writes fieldList, groupFilter and orderFilter, which
 * the inherited query uses. Dragging a column (columnMoved) rewrites the GROUP BY and ORDER BY in
 * the new on-screen order. getQueryPane must run before getCenterContainer registers the
 * listeners, so that building the first column set does not set off tableChanged.
 */
package com.ralvolor.wms.bbgl.client;

import com.usun.swing.table.BooleanCellEditor;
import com.usun.swing.table.BooleanCellRenderer;
import com.usun.swing.table.TableSumSupport;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.frame.client.MainPaneRoot;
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

class KcTj extends MainPaneRoot implements ItemListener, TableModelListener,
		TableColumnModelListener
{
	private final ZCComboBox cbKind = ObjectFactory.createWzlbComboBox();
	private final RWTableModel tmGroupByFields = new RWTableModel(new Object[] { " ", "汇总栏位" }, 0);
	private final JTable tableGroupByFields = new OrderableTable(tmGroupByFields);
	private final QueryPane qp = new QueryPane();
	/**
	 * Fixed aggregate columns: each id is an SQL expression such as "SUM(js)", and each name is
	 * its header.
	 */
	private final ComboItem sumFields[];
	/**
	 * Comma-joined ids of sumFields, appended to every fieldList; for the default sums it is
	 * "SUM(js),SUM(kczs)".
	 */
	private final String sumFieldsList;
	/**
	 * Auto-sum helper; its summed column indices are replaced in each resetColumns, because sum
	 * columns move whenever the grouping changes.
	 */
	private final TableSumSupport tss;
	/**
	 * True when the constructor was given a quality state, which then becomes a fixed equality
	 * filter.
	 */
	private final boolean 限定质量状态;

	public KcTj(String zlzt, String moduleID)
	{
		this(zlzt, new ComboItem[] { new ComboItem("SUM(js)", ClientUtil.getString("js")),
				new ComboItem("SUM(kczs)", ClientUtil.getString("kczs")) }, moduleID);
	}

	public KcTj(String zlzt, ComboItem[] sumColumns, String moduleID)
	{
		super(sumColumns, "v_report_kctj", new boolean[] { true, false, false, false, false, false, true }, moduleID);
		sumFields = sumColumns;
		// No column is summed yet; resetColumns supplies the indices once the columns exist.
		tss = TableSumSupport.enableAutoSum(mainTableModel, new int[0]);
		setMultiSelectionEnabled(true);
		// Columns are built by hand in resetColumns, so the model must not recreate them on its
		// own.
		mainTable.setAutoCreateColumnsFromModel(false);
		mainTable.setVisibleRowCount(20);
		defaultFilter = ClientUtil.appendBgckFilter(ClientUtil.getMaterialTypeFilterOfMe(), "ckmc");
		限定质量状态 = !ClientUtil.isNull(zlzt);
		// A given state is appended as a literal, so zlzt "0" gives "<filter> AND  zlzt='0'", or
		// just " zlzt='0'" when the base filter is empty; with no state the helper adds its own
		// state filter.
		if (限定质量状态)
		{
			if (!ClientUtil.isNull(defaultFilter))
			{
				defaultFilter += " AND ";
			}
			defaultFilter += " zlzt='" + zlzt + "'";
		}else
		{
			defaultFilter = ClientUtil.appendZlztFilter(defaultFilter, "zlzt");
		}

		// Only the checkbox column can be edited; editing it sends the UPDATE event that
		// tableChanged reacts to.
		tmGroupByFields.setCellEditable(0, true);
		TableColumn checkColumn = tableGroupByFields.getColumnModel().getColumn(0);
		checkColumn.setCellEditor(new BooleanCellEditor());
		checkColumn.setCellRenderer(new BooleanCellRenderer());
		StringBuffer fieldList = new StringBuffer();
		for (int i = 0; i < sumFields.length; ++i)
		{
			if (i > 0)
			{
				fieldList.append(',');
			}
			fieldList.append((String) sumFields[i].getId());
		}
		sumFieldsList = fieldList.toString();
	}

	@Override
	public void loadData(Object arg)
	{
		// With OPR_ON_OPEN_KCCX set to "0", the first load on opening is skipped while the grid is
		// empty; any other value, or no value, loads right away.
		if (mainTable.getRowCount() != 0 || !"0".equals(ClientUtil.getConfig("OPR_ON_OPEN_KCCX")))
		{
			super.loadData(arg);
		}
	}

	@Override
	protected void initColumnRender()
	{
		if (findColumn("zlzt") >= 0)
		{
			setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
		}
		if (findColumn("wzlb") >= 0)
		{
			setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
		}
		if (findColumn("ckmc") >= 0)
		{
			setColumnRenderer("ckmc", ObjectFactory.createrkckRenderer());
		}
		if (findColumn("jxh") >= 0)
		{
			setColumnRenderer("jxh", ObjectFactory.createDmMcRenderer("cpxx.jxh"));
		}
	}

	/**
	 * Syncs the grouping rows with the comma list in config "srkz.kctj.khzzd". Rows whose id is
	 * not in the list are removed, and each entry with no matching row is added at the top,
	 * ticked. An entry "expr alias" becomes id "expr" with header getString("alias").
	 */
	private void setGroupByFields()
	{
		RWTableModel tm = tmGroupByFields;
		boolean all = true;
		String groupFields = ClientUtil.getConfig("srkz.kctj.khzzd");
		List<String> shared = Arrays.asList(groupFields.split(","));
		List<String> allFields = new ArrayList(shared.size() + (all ? 1 : 0));
		allFields.addAll(shared);
		int row;
		for (row = tm.getRowCount() - 1; row >= 0; --row)
		{
			ComboItem x = (ComboItem) tm.getValueAt(row, 1);
			String field = (String) x.getId();
			if (allFields.indexOf(field) < 0)
			{
				tm.removeRow(row);
			}
		}
		// Walking the list backwards while inserting at row 0 leaves the new rows in config order.
		for (int i = shared.size() - 1; i >= 0; --i)
		{
			String shareField = shared.get(i);
			for (row = tm.getRowCount() - 1; row >= 0; --row)
			{
				ComboItem x = (ComboItem) tm.getValueAt(row, 1);
				String field = (String) x.getId();
				if (shareField.equals(field))
				{
					break;
				}
			}
			if (row < 0)
			{
				int indexOfAlias = shareField.lastIndexOf(' ');
				String fieldAias = indexOfAlias < 0 ? shareField : shareField.substring(indexOfAlias + 1);
				// With no space, fieldAias is the same String object as shareField, so the
				// identity test picks the whole entry as the id.
				String fieldx = shareField == fieldAias ? shareField : shareField.substring(0, indexOfAlias);
				tm.insertRow(0, new Object[] { "1", new ComboItem(fieldx, getString(fieldAias)) });
			}
		}
		// With more than two kinds in the combo, a material-kind grouping row is added at the top,
		// unticked.
		if (all && cbKind.getItemCount() > 2)
		{
			String sf = "wzlb";
			tm.insertRow(0, new Object[] { "0", new ComboItem(sf, getString(sf)) });
		}
	}

	/**
	 * Drops every view column and rebuilds them: first the ticked grouping fields (model index
	 * 0..n-1), then the sum fields. Ticking cpbh and ckmc with the default sums gives fieldList
	 * "cpbh,ckmc,SUM(js),SUM(kczs)", groupFilter "GROUP BY cpbh,ckmc" and matching ORDER BY. With
	 * nothing ticked, only the sums are selected and there is no grouping or ordering.
	 */
	private void resetColumns()
	{
		TableColumnModel tcm = mainTable.getColumnModel();
		int i;
		for (i = tcm.getColumnCount() - 1; i >= 0; --i)
		{
			TableColumn tc = tcm.getColumn(i);
			tcm.removeColumn(tc);
		}
		List<ComboItem> selectedFields = new ArrayList();
		TableModel tm = tmGroupByFields;
		for (i = 0; i < tm.getRowCount(); ++i)
		{
			if (tm.getValueAt(i, 0).equals("1"))
			{
				selectedFields.add((ComboItem) tm.getValueAt(i, 1));
			}
		}
		Vector identifiers = new Vector(selectedFields.size() + 1);
		// Setting the still-empty vector first clears the model's columns; the same vector is
		// filled below and set again.
		mainTableModel.setColumnIdentifiers(identifiers);
		StringBuffer fieldsBuffer = new StringBuffer();
		for (i = 0; i < selectedFields.size(); ++i)
		{
			ComboItem ci = selectedFields.get(i);
			TableColumn tc = new TableColumn(i);
			tc.setIdentifier(ci.getId());
			tc.setHeaderValue(ci.getName());
			tcm.addColumn(tc);
			identifiers.add(tc.getHeaderValue());
			if (fieldsBuffer.length() > 0)
			{
				fieldsBuffer.append(',');
			}
			fieldsBuffer.append(ci.getId());
		}
		for (ComboItem f : sumFields)
		{
			TableColumn tc = new TableColumn(i++);
			tc.setIdentifier(f.getId());
			tc.setHeaderValue(f.getName());
			tcm.addColumn(tc);
			identifiers.add(tc.getHeaderValue());
		}
		mainTableModel.setColumnIdentifiers(identifiers);
		// Each sum column's model index is looked up by its id, typed as Number and handed to the
		// auto-sum.
		int[] sumColumnsIndex = new int[sumFields.length];
		int j = 0;
		for (ComboItem f : sumFields)
		{
			i = getModelIndexColumn(f.getId().toString());
			mainTableModel.setColumnClass(i, Number.class);
			sumColumnsIndex[j++] = i;
		}
		tss.setColumnIndexToSum(mainTableModel, sumColumnsIndex);
		String fields = fieldsBuffer.toString();
		if (fields.length() > 0)
		{
			fieldList = fields + ",";
			groupFilter = "GROUP BY " + fields;
			orderFilter = "ORDER BY " + fields;
		}else
		{
			groupFilter = null;
			fieldList = "";
			orderFilter = null;
		}
		fieldList += sumFieldsList;
		columnRendererHasSet = false;
	}

	@Override
	protected void doRefresh()
	{
		query(new QueryEvent(qp.getFilter()));
	}

	@Override
	protected Container getCenterContainer(JScrollPane tableScrollPane)
	{
		// The query pane is built here, and its first filter is kept as initFilter. The listeners
		// are added only afterwards, so the grouping rows inserted while the pane is built cause
		// no refresh.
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
		tmGroupByFields.addTableModelListener(this);
		mainTable.getColumnModel().addColumnModelListener(this);
		return ret;
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		// Only the SELECTED half of a selection change acts, so each change reloads once. The
		// report title uses the kind name after its first '|', or a blank prefix for the empty
		// "all" entry.
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			String kind = (String) cbKind.getSelectedItem();
			String wzlbmc = ClientUtil.isNull(kind) ? "" : cbKind.getSelectedItemName();
			int sep = wzlbmc.indexOf('|');
			if (sep > 0)
			{
				wzlbmc = wzlbmc.substring(sep + 1);
			}
			reportTitle = wzlbmc + "库存统计信息";
			clearTable();
			setGroupByFields();
			resetColumns();
			doRefresh();
		}
	}

	@Override
	public void tableChanged(TableModelEvent e)
	{
		// Only cell updates (checkbox edits) rebuild the columns; row inserts and removals made by
		// setGroupByFields are ignored.
		if (e.getType() == TableModelEvent.UPDATE)
		{
			clearTable();
			resetColumns();
			doRefresh();
		}
	}

	@Override
	public void columnAdded(TableColumnModelEvent e)
	{
	}

	@Override
	public void columnRemoved(TableColumnModelEvent e)
	{
	}

	@Override
	public void columnMoved(TableColumnModelEvent e)
	{
		TableColumnModel tcm = (TableColumnModel) e.getSource();
		// Moves where the column stays at the same index are ignored, so the query is not rerun
		// for them.
		if (e.getFromIndex() == e.getToIndex())
		{
			return;
		}
		StringBuffer sb = new StringBuffer();
		ComboItem[] sumFields = this.sumFields;
		// The non-sum columns, in their current view order, become the new GROUP BY and ORDER BY
		// lists, so dragging a column changes the sort priority.
		for (int i = 0; i < tcm.getColumnCount(); ++i)
		{
			TableColumn tc = tcm.getColumn(i);
			String field = tc.getIdentifier().toString();
			boolean found = false;
			for (ComboItem f : sumFields)
			{
				if (f.getId() == field)
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				if (sb.length() > 0)
				{
					sb.append(',');
				}
				sb.append(field);
			}
		}
		if (sb.length() > 0)
		{
			groupFilter = "GROUP BY " + sb.toString();
			orderFilter = "ORDER BY " + sb.toString();
		}else
		{
			groupFilter = null;
			orderFilter = null;
		}
		doRefresh();
	}

	@Override
	public void columnMarginChanged(ChangeEvent e)
	{
	}

	@Override
	public void columnSelectionChanged(ListSelectionEvent e)
	{
	}

	@Override
	protected QueryPane getQueryPane()
	{
		// A warehouse multi-select is offered only to users authorised for more than one
		// warehouse.
		if (ObjectFactory.hasMoreThenOneAuthorizedStock())
		{
			qp.addQueryItem(createQueryItem("ckmc", ObjectFactory.createCkMultiComboBox(getString("ckmc"), true),
					(byte) 4, 3));
		}
		if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType())
		{
			// With several material kinds, the kind combo gets an empty "<<全部>>" first entry and
			// this class as its listener. Selecting that entry is meant to run itemStateChanged
			// for the first column build.
			QueryItem qi = createQueryItem("wzlb", cbKind, (byte) 1);
			qi.setSelected(true);
			qi.setHasNullValue(false);
			qp.addQueryItem(qi);
			cbKind.addItemListener(this);
			cbKind.insertItemAt("", "<<全部>>", 0);
			cbKind.setSelectedItem("");
		}else
		{
			// With only one kind there is no combo listener, so a SELECTED event is sent directly
			// to build the grouping rows and columns.
			itemStateChanged(new ItemEvent(cbKind, 1001, cbKind.getSelectedItem(),
					ItemEvent.SELECTED));
		}
		QueryItem qi = createQueryItem("cpbh",
				new FilterComp(new ComboItem[] { FilterComp.EQUAL, FilterComp.LEFT_LIKE }, new JTextField(40)),
				(byte) 0);
		qi.setGridWidth(6);
		qp.addQueryItem(qi, true);
		qi = createQueryItem(
				"cpmc",
				new FilterComp(new ComboItem[] { FilterComp.BOTH_LIKE, FilterComp.RIGHT_LIKE, FilterComp.LEFT_LIKE }),
				(byte) 0);
		qp.addQueryItem(qi);
		qi = createQueryItem("lpxx",
				new FilterComp(new ComboItem[] { FilterComp.EQUAL, FilterComp.RIGHT_LIKE }), (byte) 0);
		qp.addQueryItem(qi, true);
		return qp;
	}
}
