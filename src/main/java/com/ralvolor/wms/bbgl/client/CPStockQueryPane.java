/*
 * Shows three stock query views over the cpkcxx table as tabs. Switching tabs asks the newly
 * selected tab to reload through loadData. The first tab lists rows per location and lets the user
 * edit remarks and choose the sort order. The second groups rows by user-chosen fields and sums
 * sl. The third lists rows from locations with a single qualifying product row and can turn
 * selected rows into an outbound order. The third tab keeps the SQL it last built in the shared
 * temp_sql field, so later reloads rerun that same search.
 */
package com.ralvolor.wms.bbgl.client;

import com.usun.frame.client.MainPaneHelper;
import com.usun.swing.table.TableSumSupport;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.ColorableTable;
import com.ralvolor.wms.gui.OrderFilterSetSupport;
import com.ralvolor.wms.gui.OrderItem;
import com.ralvolor.wms.gui.OrderPane;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.DataLoader;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.MultiComboBox;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.ZCDoubleTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryDialog;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * 产品库存查询面板
 */
public class CPStockQueryPane extends JPanel implements DataLoader, ChangeListener {
	private final JTabbedPane cpStockQueryPane = new JTabbedPane();
	/**
	 * Holds the last SQL built by the third tab's search or refresh, and is null until one runs.
	 * While it is null, loadData on that tab runs the default query.
	 */
	String temp_sql;

	public CPStockQueryPane() {
		super(new BorderLayout());
		cpStockQueryPane.add("按库位查询", new CpkwbhStockQueryPane());
		cpStockQueryPane.add("库存统计", new CpbhStockQueryPane());
		cpStockQueryPane.add("库位整盘查询", new CpkwbhStockQueryPane1());
		// Registered after all three tabs are added, so building the tabs fires no change. From
		// then on, every tab switch reloads the tab being shown.
		cpStockQueryPane.addChangeListener(this);
		add(cpStockQueryPane);
	}

	/**
	 * 直接从一组整数构建布尔数组。即把位置等于这些数字的位置标识为true;
	 */
	private static boolean[] selectFlags(int... set) {
		// The array always has seven entries, so any index of 7 or more throws
		// ArrayIndexOutOfBoundsException. For example, selectFlags(0, 5, 6) gives true at 0, 5 and
		// 6 and false at the other four.
		boolean[] zs = new boolean[7];
		for (int i : set) {
			zs[i] = true;
		}
		return zs;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		loadData(null);
	}

	/**
	 * Casts the selected tab to DataLoader, so every tab added in the constructor must implement
	 * it or a tab switch throws ClassCastException.
	 */
	public void loadData(Object arg) {
		((DataLoader) cpStockQueryPane.getSelectedComponent()).loadData(arg);
	}

	/**
	 * 按产品编号汇总显示的库存查询
	 */
	class CpbhStockQueryPane extends TablePane {
		/**
		 * Kept so that doRefresh can point the auto-sum at the new position of the count column
		 * after it rebuilds the columns.
		 */
		private final TableSumSupport tss;
		private static final String countField = "SUM(sl)";

		public CpbhStockQueryPane() {
			super(
					new Object[] { "zlzt", "wzlb", "cpbh", "cpmc", "cpgg1", "cpgg2", "cpgg3", "color", "colorname",
							new ComboItem(countField, "总数量") },
					"cpkcxx",
					selectFlags(0, 5, 6), "10500003");
			defaultFilter = ClientUtil.appendBgckFilter(ClientUtil.getMaterialTypeFilterOfMe(), "ckmc");
			reportTitle = "当前库存统计";
			// Drops the last comma-separated entry of fieldList, which is the SUM(sl) column, so
			// every other listed column becomes a grouping key. For example,
			// "zlzt,…,colorname,SUM(sl)" yields "GROUP BY zlzt,…,colorname".
			groupFilter = new StringBuilder("GROUP BY ")
					.append(fieldList.substring(0, fieldList.lastIndexOf(','))).toString();
			orderFilter = "ORDER BY cpmc,cpgg1,zlzt";
			tss = TableSumSupport.enableAutoSum(mainTableModel, new int[] { findColumn(countField) });
			cmdText[0] = "设定汇总字段(J)";
			setMultiSelectionEnabled(true);
			isShowSelectedPane = true;
			isSelectedColumn = true;
		}

		public void loadData(Object arg) {
			// On an empty table, a config value of "0" opens the query dialog instead of loading
			// data. Any other value, or a table that already has rows, takes the normal load.
			if (mainTable.getRowCount() == 0
					&& "0".equals(ClientUtil.getConfig("OPR_ON_OPEN_KCCX")))
				doQuery();
			else
				super.loadData(arg);
		}

		protected void initColumnRender() {
			// Each renderer is set only if its column exists, because doRefresh can rebuild the
			// columns from any chosen subset. The ckmc column is only present if the user picked
			// it as a grouping field.
			if (findColumn("wzlb") >= 0)
				setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());

			if (findColumn("zlzt") >= 0)
				setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());

			if (findColumn("ckmc") >= 0)
				setColumnRenderer("ckmc", ObjectFactory.createrkckRenderer());
		}

		MultiComboBox cbSelection;

		protected void doRefresh() {
			// Builds the field chooser only once. Its choices come from the columns visible at
			// that moment, with ckmc added only when the user may see more than one stock.
			if (cbSelection == null) {
				List<ComboItem> selectable = new ArrayList<ComboItem>();
				if (ObjectFactory.hasMoreThenOneAuthorizedStock()) {
					selectable.add(new ComboItem("ckmc", getString("ckmc")));
				}
				TableColumnModel tcm = mainTable.getColumnModel();
				for (int j = 0; j < tcm.getColumnCount(); j++) {
					if (!isHideColumn(j)) {
						TableColumn tc = tcm.getColumn(j);
						String field = (String) tc.getIdentifier();
						// Leaves out the sum column, which is always appended after the chosen
						// fields and is never a grouping choice.
						if (field == countField)
							continue;
						selectable.add(new ComboItem(field, tc.getHeaderValue()));
					}
				}
				cbSelection = new MultiComboBox("汇总字段", selectable.toArray());
				// Preselects the current grouping fields by cutting the "GROUP BY" prefix off
				// groupFilter.
				cbSelection.setSelectedItemsFromList(groupFilter.substring(8), false);
			}
			boolean ok = ZCFixPanel.isSure(this, new Component[] { new JLabel("通过双击下拉框来设定"), cbSelection },
					"选择要汇总的多个字段");
			if (!ok)
				return;
			clearTable();
			TableColumnModel tcm = mainTable.getColumnModel();

			Object[] selectedFields = cbSelection.getSelectedObjects();
			int i;
			// Walks the columns backwards so that removing one does not shift the columns still to
			// be visited. Only the sum column survives, and its model index becomes the number of
			// chosen fields, because the new query returns SUM(sl) after them.
			for (i = tcm.getColumnCount() - 1; i >= 0; i--) {
				TableColumn tc = tcm.getColumn(i);
				if (tc.getIdentifier() == countField) {
					tc.setModelIndex(selectedFields.length);
					tc.setCellRenderer(mainTable.getDefaultRenderer(Number.class));
				} else
					tcm.removeColumn(tc);
			}
			// Adds one column per chosen field, in selection order, at model indices 0 to n-1.
			for (i = 0; i < selectedFields.length; i++) {
				ComboItem ci = (ComboItem) selectedFields[i];
				TableColumn tc = new TableColumn(i);
				tc.setIdentifier(ci.getId());
				tc.setHeaderValue(ci.getName());
				tcm.addColumn(tc);
			}
			// Moves the surviving sum column from the front to the end. Example: choosing cpbh and
			// cpmc gives cpbh at model 0, cpmc at model 1 and the sum at model 2, shown in that
			// order.
			tcm.moveColumn(0, tcm.getColumnCount() - 1);
			tss.setColumnIndexToSum(mainTableModel, new int[] { findColumn(countField) });
			String fields = cbSelection.getSelectedIDsList();
			System.out.println("fields:" + fields);
			System.out.println("countField:" + countField);
			// With no field chosen, the query returns only the overall SUM(sl), with no grouping
			// or ordering.
			if (fields.length() > 0) {
				fieldList = fields + "," + countField;
				groupFilter = "GROUP BY " + fields;
				orderFilter = "ORDER BY " + fields;
			} else {
				fieldList = countField;
				groupFilter = null;
				orderFilter = null;
			}
			// Clears the flag so the renderers are applied again to the rebuilt columns.
			columnRendererHasSet = false;
			// Reruns the query only if one has run before. It reuses the query dialog's current
			// filter, or an empty filter if the dialog was never opened.
			if (pageData.getSqlQuery() != null) {
				String filter = "";
				if (qd != null)
					filter = qd.getQueryPane().getFilter();
				query(new QueryEvent(filter));
			}
		}

		protected QueryPane getQueryPane() {
			QueryPane qp = new QueryPane();
			if (ObjectFactory.hasMoreThenOneAuthorizedStock()) {
				qp.addQueryItem(createQueryItem("ckmc", ObjectFactory.createCkMultiComboBox(getString("ckmc"), true),
						(byte) 4, 3));
			}
			if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
				qp.addQueryItem(createQueryItem("wzlb",
						ObjectFactory.createWzlbMultiComboBox(getString("wzlb"), true),
						(byte) 4));
			}
			QueryItem qi = createQueryItem("cpbh",
					new FilterComp(
							new ComboItem[] { FilterComp.RIGHT_LIKE, FilterComp.EQUAL, FilterComp.LEFT_LIKE }),
					(byte) 0);
			qp.addQueryItem(qi);
			qi = createQueryItem("cpmc",
					new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),
					(byte) 0);
			qp.addQueryItem(qi);
			qi = createQueryItem("cpgg1",
					new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),
					(byte) 0);
			qp.addQueryItem(qi);
			qi = createQueryItem("cpgg2",
					new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),
					(byte) 0);
			qp.addQueryItem(qi);
			qi = createQueryItem("cpgg3",
					new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),
					(byte) 0);
			qp.addQueryItem(qi);
			qp.addQueryItem(createQueryItem("zlzt", ObjectFactory.createZlztComboBox(),
					(byte) 0));
			qi = createQueryItem("color", null, (byte) 0, 3);
			qp.addQueryItem(qi);
			return qp;
		}

	}

	/**
	 * 按库位显示的库存查询
	 */
	class CpkwbhStockQueryPane extends TablePane implements OrderFilterSetSupport {
		public CpkwbhStockQueryPane() {
			// Joins in the location table by warehouse and location code to add xnkw and tpbh, and
			// reads tpbh through the alias A. "zlzt ysbj" reads zlzt a second time under the name
			// ysbj, which createTable uses to colour rows and which is hidden below.
			super(new Object[] { "jlh", "ckmc", "kwbh", "A.tpbh", "cpbh", "cpmc", "cpgg1", "cpgg2",
					"cpgg3",
					"lpxx", "zlzt", "sl", "jldw", "wzlb", "rksj", "gydw", "BoxNo", "txm", "bz",
					"zlzt ysbj", "color" },
					"cpkcxx A LEFT JOIN (SELECT ckmc ck, kwbh kw, xnkw, tpbh FROM kwjbxx)T ON ckmc=ck AND kwbh=kw",
					selectFlags(0, 2, 5, 6), "10500003");
			// With a single authorized stock the warehouse column adds nothing, so it is hidden.
			// Otherwise it gets a renderer for its values.
			if (!ObjectFactory.hasMoreThenOneAuthorizedStock()) {
				hideColumn("ckmc");
			} else {
				setColumnRenderer("ckmc", ObjectFactory.createrkckRenderer());
			}
			setMultiSelectionEnabled(true);
			defaultFilter = ClientUtil.appendBgckFilter(ClientUtil.getMaterialTypeFilterOfMe(), "ckmc");
			orderFilter = "ORDER BY cpmc,cpgg1,lpxx,ckmc,kwbh";
			reportTitle = "库位库存明细表";
			TableSumSupport.enableAutoSum(mainTableModel, new int[] { findColumn("sl") });
			isShowSelectedPane = true;
			isSelectedColumn = true;
			initFilter = "sl>0";
			cmdText[2] = "修改备注(M)";
			cmdText[0] = "设定排序字段(R)";
			hideColumn("jlh");
			hideColumn("ysbj");
		}

		public void loadData(Object arg) {
			super.loadData(arg);
		}

		public void initColumnRender() {
			setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
			setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
		}

		public OrderableTable createTable(RWTableModel model) {
			// Limits the table to one selected row, which doModify relies on. Rows are coloured by
			// their ysbj value: "0" red, "1" and "4" yellow, "2" green. Any other value has no
			// entry in this map.
			ColorableTable ret = new ColorableTable(model);
			ret.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			Map colorsMapForSl = new HashMap(1);
			colorsMapForSl.put("0", Color.red);
			colorsMapForSl.put("1", Color.yellow);
			colorsMapForSl.put("2", Color.green);
			colorsMapForSl.put("4", Color.yellow);
			ret.setCheckColumn("ysbj");
			ret.setColorsMap(colorsMapForSl);
			return ret;
		}

		protected QueryPane getQueryPane() {
			QueryPane qp = new QueryPane();
			QueryItem qi;
			qi = createQueryItem("kwbh", new FilterComp(
					new ComboItem[] { FilterComp.EQUAL, FilterComp.RIGHT_LIKE, FilterComp.LEFT_LIKE }),
					(byte) 0, 3);
			qp.addQueryItem(qi);
			qi = createQueryItem("tpbh", new FilterComp(new ComboItem[] { FilterComp.EQUAL }),
					(byte) 0, 3);
			qp.addQueryItem(qi);
			qp.addQueryItem(createQueryItem("xnkw", ObjectFactory.createSfkyComBox(),
					(byte) 0));
			if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
				qp.addQueryItem(createQueryItem("wzlb", ObjectFactory.createWzlbComboBox(), (byte) 0), true);
			}
			qi = createQueryItem("cpbh", new FilterComp(
					new ComboItem[] { FilterComp.RIGHT_LIKE, FilterComp.EQUAL, FilterComp.LEFT_LIKE }),
					(byte) 0, 3);
			qp.addQueryItem(qi);
			if (ObjectFactory.hasMoreThenOneAuthorizedStock()) {
				qp.addQueryItem(
						createQueryItem("ckmc", ObjectFactory.createCkMultiComboBox(getString("ckmc"), true),
								(byte) 4, 3));
			}
			qi = createQueryItem("lpxx", new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),
					(byte) 0, 3);
			qp.addQueryItem(qi);

			qi = createQueryItem("cpmc", new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),
					(byte) 0, 3);
			qp.addQueryItem(qi);

			qi = createQueryItem("cpgg1", new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),
					(byte) 0, 3);
			qp.addQueryItem(qi);
			qi = createQueryItem("cpgg2", new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),
					(byte) 0, 3);
			qp.addQueryItem(qi);
			qi = createQueryItem("cpgg3", new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),
					(byte) 0, 3);
			qp.addQueryItem(qi);
			// Passing false puts the quality-state item on its own line rather than beside the
			// previous item.
			boolean sameLine = false;
			qp.addQueryItem(createQueryItem("zlzt", ObjectFactory.createZlztComboBox(),
					(byte) 0), sameLine);
			qp.addQueryItem(createQueryItem("rksj", ObjectFactory.getDefaultRangeTime(),
					(byte) 0, 3));
			qi = createQueryItem("gydw", null, (byte) 3, 3);
			qp.addQueryItem(qi);
			JTextField txtInput = new ZCDoubleTextField();
			txtInput.setText("0");
			// Offers a numeric filter on sl whose first operator is GREATER and whose text starts
			// at 0. It is selected by default.
			qi = new QueryItem(createComboItems(new String[] { "sl", }), new FilterComp(
					new ComboItem[] { FilterComp.GREATER, FilterComp.LESS, FilterComp.EQUAL }, txtInput));
			qi.setGridWidth(3);
			qi.setDefaultSelected(true);
			qp.addQueryItem(qi);
			qi = createQueryItem("color", null, (byte) 0, 3);
			qp.addQueryItem(qi);
			return qp;
		}

		protected void doRefresh() {
			// 设定顺序字段
			EditPaneRoot.showDefaultDialog(this, "排序", true, new OrderPane(this));
		}

		protected void doModify() {
			// 修改备注
			int row = this.getSelectedRow();
			Object oldRemark = this.getValueAt(row, "bz");
			Object newRemark = JOptionPane.showInputDialog(this, "请输入新的备注内容", oldRemark);
			if (newRemark == null || newRemark.equals(oldRemark)) {
				return;
			}
			Map dataMap = new HashMap();
			dataMap.put("bz", newRemark);
			dataMap.put("jlh", this.getValueAt(row, "jlh"));
			// Sends the new remark with its jlh key to the server as an update of cpkcxx keyed on
			// jlh. The table cell is changed only if the server reports success.
			ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_BASE, Constant.SIMPLE_TABLE, new Object[] { new Integer(2),
					dataMap, "jlh", "cpkcxx" });
			if (SecureAccesser.isSuccess(ofs, this)) {
				this.setValueAt(newRemark, row, "bz");
			}
		}

		public void setOrderFilter(String clause) {
			// Puts the new ORDER BY clause in place of the old one inside the stored SQL by text
			// replacement, then reruns that SQL. With an empty table or no stored query, the
			// clause is only saved and is used by the next query.
			String last = orderFilter;
			orderFilter = clause;
			String oldStmt = pageData.getSqlQuery();
			if (mainTable.getRowCount() > 0 && oldStmt != null) {
				String newStmt = oldStmt.replace(last, clause);
				pageData.setSqlQuery(newStmt);
				getQueryResult(newStmt);
			}
		}

		public String getOrderFilter() {
			return orderFilter;
		}

		// 返回名称等于数据库字段的列
		public int getColumnSequence(String field) {
			return super.getModelIndexColumn(field);
		}

		public void fillOrderableColumns(List<OrderItem> container) {
			TableColumnModel tcm = mainTable.getColumnModel();
			for (int i = 0; i < tcm.getColumnCount(); i++) {
				TableColumn tc = tcm.getColumn(i);
				// Offers only columns with non-zero width, so zero-width columns cannot be picked
				// for sorting. Each entry pairs the header text with the column's model index plus
				// one, a one-based position.
				if (tc.getWidth() > 0) {
					container
							.add(new OrderItem(
									tc.getHeaderValue().toString(),
									1 + tc.getModelIndex()));
				}
			}
		}

	}

	/**
	 * 按库位整盘查询的库存查询
	 * 
	 */
	class CpkwbhStockQueryPane1 extends TablePane implements OrderFilterSetSupport {
		QueryItem qi1, qi2, qi3;

		public CpkwbhStockQueryPane1() {
			// Passes an empty table name because every query on this tab is built here from
			// fieldList and cpkcxx.
			super(new Object[] { "jlh", "ckmc", "kwbh", "cpbh", "cpmc", "cpgg1", "cpgg2", "cpgg3", "lpxx",
					"zlzt", "sl", "jldw", "wzlb", "rksj", "gydw", "BoxNo", "txm", "bz", "zlzt ysbj", "color", "colorname" },
					"", selectFlags(0, 1, 5, 6), null);

			if (!ObjectFactory.hasMoreThenOneAuthorizedStock()) {
				hideColumn("ckmc");
			} else {
				setColumnRenderer("ckmc", ObjectFactory.createrkckRenderer());
			}
			setMultiSelectionEnabled(true);
			defaultFilter = ClientUtil.appendBgckFilter(ClientUtil.getMaterialTypeFilterOfMe(), "ckmc");
			orderFilter = "ORDER BY cpmc,cpgg1,lpxx,ckmc,kwbh";
			reportTitle = "库位库存明细表";
			TableSumSupport.enableAutoSum(mainTableModel, new int[] { findColumn("sl") });
			isShowSelectedPane = true;
			isSelectedColumn = true;
			initFilter = "sl>0";
			cmdText[1] = "生成单方出库单(A)";
			cmdText[2] = "修改备注(M)";
			cmdText[0] = "刷新(R)";
			hideColumn("ysbj");
		}

		public void loadData(Object arg) {
			// Without a stored search, runs the default query. That query keeps rows whose kwbh is
			// one of the locations with exactly one cpkcxx row that has sl>0, xnkw=0, sfsd=0 and
			// zsl>0, plus the default filter. Otherwise it reruns the last stored search.
			if (temp_sql == null) {
				getQueryResult(new StringBuilder("select ").append(fieldList).append(" from cpkcxx")
						.append(
								" where kwbh in (select cpkcxx.kwbh from cpkcxx join kwjbxx on cpkcxx.kwbh=kwjbxx.kwbh where sl>0 and xnkw=0 and sfsd=0 and zsl>0 group by cpkcxx.kwbh having count(1)=1)")
						.append(defaultFilterClause()).toString());
			} else {
				getQueryResult(temp_sql);
			}
		}

		/**
		 * Builds the query from the three items saved by getQueryPane, so getQueryPane must run
		 * before this. The "sl" item adds a condition on zsl inside the subquery. The "种类" item
		 * adds a HAVING test on the row count per location, and cpbh filters the outer rows.
		 * Leaving the first two unselected also drops the zsl>0 and count(1)=1 tests that the
		 * default query applies.
		 */
		public void query(QueryEvent e) {
			QueryPane qp = (QueryPane) e.getSource();
			StringBuffer sql = new StringBuffer(new StringBuilder("select ").append(fieldList)
					.append(" from cpkcxx")
					.append(
							" where kwbh in (select cpkcxx.kwbh from cpkcxx join kwjbxx on cpkcxx.kwbh=kwjbxx.kwbh where sl>0 and xnkw=0 and sfsd=0 ")
					.toString());
			if (qp.isItemSelected("sl")) {
				sql.append(new StringBuilder("and zsl").append(QueryPane.getSQLString(qi2)).append(" ")
						.toString());
			}
			sql.append("group by cpkcxx.kwbh ");
			if (qp.isItemSelected("种类")) {
				sql.append(
						new StringBuilder("having count(1)").append(QueryPane.getSQLString(qi1)).toString());
			}
			sql.append(")").append(defaultFilterClause());
			if (qp.isItemSelected("cpbh")) {
				sql.append(
						new StringBuilder(" and ").append(qi3.getName()).append(QueryPane.getSQLString(qi3))
								.toString());
			}
			// Stores the query so that tab switches rerun this search instead of the default one.
			temp_sql = sql.toString();
			getQueryResult(sql.toString());
		}

		private String defaultFilterClause() {
			// A null or blank filter adds nothing. Otherwise the filter is wrapped in parentheses
			// so that an OR inside it stays bound to this clause.
			if (defaultFilter == null || defaultFilter.trim().length() == 0)
				return "";
			return " and (" + defaultFilter + ")";
		}

		public void initColumnRender() {
			setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
			setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
		}

		public OrderableTable createTable(RWTableModel model) {
			ColorableTable ret = new ColorableTable(model);
			ret.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			Map colorsMapForSl = new HashMap(1);
			colorsMapForSl.put("0", Color.red);
			colorsMapForSl.put("1", Color.yellow);
			colorsMapForSl.put("2", Color.green);
			colorsMapForSl.put("4", Color.yellow);
			ret.setCheckColumn("ysbj");
			ret.setColorsMap(colorsMapForSl);
			return ret;
		}

		protected QueryPane getQueryPane() {
			JTextField txtInput1 = new ZCDoubleTextField();
			JTextField txtInput2;
			QueryPane qp = new QueryPane();
			QueryItem qi;

			txtInput1.setText("1");
			// qi1, qi2 and qi3 are kept in fields so query can read their operators and values.
			// Both numeric items start selected, with EQUAL 1 for the row count and LESS 5 for the
			// sl item.
			qi1 = qi = new QueryItem(createComboItems(new String[] { "种类", }),
					new FilterComp(
							new ComboItem[] { FilterComp.EQUAL, FilterComp.GREATER, FilterComp.LESS },
							txtInput1));
			qi.setGridWidth(3);
			qi.setDefaultSelected(true);
			qp.addQueryItem(qi);

			txtInput2 = new ZCDoubleTextField();
			txtInput2.setText("5");
			qi2 = qi = new QueryItem(createComboItems(new String[] { "sl", }),
					new FilterComp(
							new ComboItem[] { FilterComp.LESS, FilterComp.GREATER, FilterComp.EQUAL },
							txtInput2));
			qi.setGridWidth(3);
			qi.setDefaultSelected(true);
			qp.addQueryItem(qi);

			qi3 = qi = createQueryItem("cpbh", new FilterComp(
					new ComboItem[] { FilterComp.EQUAL, FilterComp.RIGHT_LIKE, FilterComp.LEFT_LIKE }),
					(byte) 0, 3);
			qp.addQueryItem(qi);

			return qp;
		}

		protected void doQuery() {
			// Creates the dialog and its pane only once, so qi1 to qi3 keep referring to the items
			// shown in the dialog.
			if (qd == null) {
				QueryPane qp = getQueryPane();
				qd = new QueryDialog(this, "检索", qp, this);
			}
			qd.show();
		}

		protected void doRefresh() {
			// 重新检索符合要求单盘
			temp_sql = new StringBuilder("select ").append(fieldList).append(" from cpkcxx")
					.append(
							" where kwbh in (select cpkcxx.kwbh from cpkcxx join kwjbxx on cpkcxx.kwbh=kwjbxx.kwbh where sl>0 and xnkw=0 and sfsd=0 and zsl>0 group by cpkcxx.kwbh having count(1)=1)")
					.append(defaultFilterClause()).toString();
			getQueryResult(temp_sql);
		}

		protected void doModify() {
			// 修改备注
			int row = this.getSelectedRow();
			Object oldRemark = this.getValueAt(row, "bz");
			Object newRemark = JOptionPane.showInputDialog(this, "请输入新的备注内容1", oldRemark);
			if (newRemark == null || newRemark.equals(oldRemark)) {
				return;
			}
			Map dataMap = new HashMap();
			dataMap.put("bz", newRemark);
			dataMap.put("jlh", this.getValueAt(row, "jlh"));
			ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_BASE, Constant.SIMPLE_TABLE, new Object[] { new Integer(2),
					dataMap, "jlh", "cpkcxx" });
			if (SecureAccesser.isSuccess(ofs, this)) {
				this.setValueAt(newRemark, row, "bz");
			}
		}

		protected void doAdd() {
			// 生成出库单
			int count = mainTableModel.getRowCount();
			int[] rows = getSelectedRows();
			if (rows.length == 0 || (rows.length == 1 && rows[0] == count - 1 && count > 1)) {
				ZCFixPanel.showMessageDialog(this, "请先选中明细", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			Vector<Map<String, String>> all = new Vector<Map<String, String>>();
			int[] kept = new int[rows.length];
			int n = 0;
			for (int i = 0; i < rows.length; i++) {
				// Skips the total row and records each kept row in kept. Example: with 5 rows and
				// a selection of {1, 4}, row 4 is skipped, so kept is [1] and n is 1.
				if (rows[i] + 1 == count && count > 1) {
					continue;
				}
				kept[n++] = rows[i];
				Map m = MainPaneHelper.constructRow(this, rows[i]);
				// Renames sl to shsl and drops warehouse, date, supplier, box and status fields
				// from each detail map before it is sent.
				Object o = m.remove("sl");
				m.put("shsl", o);
				m.remove("BoxNo");
				m.remove("rksj");
				m.remove("ckmc");
				m.remove("gydw");
				m.remove("ysbj");
				m.remove("zlzt");
				all.add(m);
			}
			// Fills the order header with fixed values, the current user's yhm, the current date
			// and a remark. The detail rows go under "mx".
			Map nw = new HashMap();
			nw.put("zt", "0");
			nw.put("cklx", "17");
			nw.put("sflz", "1");
			nw.put("zl", "2");
			nw.put("ckbh", "LTCK");
			nw.put("yhm", PurviewManager.single.getUser().getYhm());
			nw.put("shrq", new Date());
			nw.put("bz", "为节省库位所做的单方出库单");
			nw.put("mx", all);
			ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CPBBGL, 6, new Object[] { nw });
			if (SecureAccesser.isSuccess(ofs, this)) {
				// Removes the rows from the table only once the server confirms the order.
				// Arrays.copyOf trims kept to the n rows actually used.
				mainTableModel.removeRows(Arrays.copyOf(kept, n));
				ZCFixPanel.showMessageDialog(this, "WMS单方出库单已生成", JOptionPane.INFORMATION_MESSAGE);
			}
		}

		public void setOrderFilter(String clause) {
			String last = orderFilter;
			orderFilter = clause;
			String oldStmt = pageData.getSqlQuery();
			// Works like the first tab's setOrderFilter. It changes the order only if the stored
			// SQL contains the old clause text, and the queries built on this tab contain no ORDER
			// BY clause.
			if (mainTable.getRowCount() > 0 && oldStmt != null) {
				String newStmt = oldStmt.replace(last, clause);
				pageData.setSqlQuery(newStmt);
				getQueryResult(newStmt);
			}
		}

		public String getOrderFilter() {
			return orderFilter;
		}

		// 返回名称等于数据库字段的列
		public int getColumnSequence(String field) {
			return super.getModelIndexColumn(field);
		}

		public void fillOrderableColumns(List<OrderItem> container) {
			TableColumnModel tcm = mainTable.getColumnModel();
			for (int i = 0; i < tcm.getColumnCount(); i++) {
				TableColumn tc = tcm.getColumn(i);
				if (tc.getWidth() > 0) {
					container
							.add(new OrderItem(
									tc.getHeaderValue().toString(),
									1 + tc.getModelIndex()));
				}
			}
		}

	}

}
