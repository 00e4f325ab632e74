/*
 * Lists individual receipt and issue records from cpcrmxz_v, joined to supplier and barcode data.
 * The CRKDLX renderer decides two things: whether the lx column is shown and whether an lx filter
 * is offered, both only when it has more than one id. doRefresh lets the user pick the column that
 * drives subtotals. A double click on a dh cell opens the source document in the module that
 * matches the row's type.
 */
package com.ralvolor.wms.bbgl.client;

import com.usun.swing.table.TableSumSupport;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.MultiComboBox;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.ExtraCondition2;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class CpcrmxzPane extends ReportPane {
	/**
	 * Built once in the constructor and reused by getQueryPane, so the column and the filter
	 * follow the same id count.
	 */
	private final ZCRenderer rdrLx;

	public CpcrmxzPane() {
		super(new Object[] { "a.rq", "a.lx", "a.tpbh", "a.cpbh", "a.cpmc", "a.lpxx",
				"b.orderno", "b.floorno", "b.buildno",
				"a.txm", "a.maoz", "a.srsl", "a.fcsl", "a.lyqx", "a.dh", "a.zt", "a.shsj" },
				"cpcrmxz_v a LEFT JOIN gysxx g ON a.lpxx=g.dm left join BARCODEINFO b on a.txm = b.barcode ", true);
		orderFilter = "ORDER BY a.cpbh,a.rq DESC,a.lx";
		rdrLx = ObjectFactory.createDmMcRenderer("CRKDLX");
		if (rdrLx.getIds().length > 1) {
			setColumnRenderer("lx", rdrLx);
		} else {
			hideColumn("lx");
		}
		setColumnRenderer("zt", ObjectFactory.createDmMcRenderer("CRKDZT"));
		// The material-type filter is extended with the user and warehouse conditions on yhm and
		// ckmc.
		defaultFilter = ClientUtil.appendBgckFilter(ClientUtil.appendYhmFilter(ClientUtil.getMaterialTypeFilterOfMe(), "yhm"), "ckmc");
		// Sums srsl and fcsl; the stored handle lets doRefresh change which column the subtotals
		// group by.
		tss = TableSumSupport.enableAutoSum(mainTableModel, new int[] { findColumn("srsl"), findColumn("fcsl") });
	}
	private final TableSumSupport tss;

	// 动态设置小计依据列
	@Override protected void doRefresh() {
		// Offers rq plus whichever of lx, cpbh, cpmc and cpgg1 is visible as the subtotal column.
		List<String> selectable = new ArrayList<>();
		selectable.add(getString("rq"));
		if (!isHideColumn("lx")) selectable.add(getString("lx"));
		if (!isHideColumn("cpbh")) selectable.add(getString("cpbh"));
		if (!isHideColumn("cpmc")) selectable.add(getString("cpmc"));
		if (!isHideColumn("cpgg1")) selectable.add(getString("cpgg1"));
		// The current choice is the first column that subtotals are grouped by, or none when that
		// list is empty.
		int selectedColumnIndex = (tss.getSumForModelColumns().length > 0) ?tss.getSumForModelColumns()[0] : -1;
		String selected = selectedColumnIndex < 0 ? "" : mainTableModel.getColumnName(selectedColumnIndex);
		String nowSelected = (String)JOptionPane.showInputDialog(this,
				"选择需要进行小计处理的列。\n请对相应列做好排序。",
				getReportTitle(), JOptionPane.QUESTION_MESSAGE, null, selectable.toArray(), selected);
		// A cancelled dialog returns null and leaves the current setting unchanged.
		if (nowSelected == null || nowSelected == selected) {
			return;
		}
		selectedColumnIndex = "".equals(nowSelected) ? -1 : mainTableModel.findColumn(nowSelected);
		// An index of -1 passes null, which clears subtotal grouping.
		tss.setSumForModelColumns(mainTableModel, selectedColumnIndex == -1 ? null : new int[] { selectedColumnIndex });
	}

	@Override
	protected QueryPane getQueryPane() {
		// Each option value is a complete comparison on zt; the extra condition returns it
		// unchanged as both filter text and description, and reports that it already contains its
		// field.
		JComboBox cb = new ZCComboBox(
				new Object[] { "zt>0", "zt=0", "zt>=0" },
				new Object[] { "仅已审核部分", "仅未审核部分", "全部" });
		QueryItem item = new QueryItem("单据状态",
				cb,
				" ", (byte) 8);
		item.setSelected(true);
		item.setExtra(new ExtraCondition2() {
			@Override
			public String getExtra(String value) {
				return null;
			}
			@Override
			public String getFilterDiscription(String field, String value) {
				return value;
			}
			@Override
			public String getExtra(String field, String value) {
				return value;
			}
			@Override
			public boolean containsField() {
				return true;
			}
		});
		qp.addQueryItem(item);
		item = new QueryItem("仅",
				new ZCComboBox(
						new Object[] { "1", "0" },
						new Object[] { "入库记录", "出库记录" }),
				"sfrk");
		qp.addQueryItem(item, true);
		item = createQueryItem("dh",
				new FilterComp(new ComboItem[] {
						FilterComp.EQUAL,	// EQUAL只在输入文本中完全一致时有效
						FilterComp.BOTH_LIKE,
						FilterComp.RIGHT_LIKE,
						FilterComp.LEFT_LIKE
					}), (byte) 0);
		qp.addQueryItem(item, true);
		item = createQueryItem("rq", ObjectFactory.getDefaultRangeDate(), (byte) 0);
		item.setGridWidth(3);
		item.setSelected(true);
		qp.addQueryItem(item);
		item = new QueryItem(createComboItems(new String[] { "lyqx" }),
				new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST, new JTextField(20)));
		item.setGridWidth(3);
		qp.addQueryItem(item, true);
		// 审核时间过滤条件
		RangeIndxPane datePane = ObjectFactory.getDefaultRangeTime();
		item = createQueryItem("shsj", datePane, (byte) 0);
		item.setGridWidth(3);
		qp.addQueryItem(item);
		// inline says whether the next item joins the current row; it is flipped after each add,
		// so items fall in pairs, starting with lx beside shsj.
		boolean inline = true;
		if (rdrLx.getIds().length > 1) {
			// 创建带复选框的组合下拉框
			item = createQueryItem("lx", new MultiComboBox(getString("lx"), rdrLx.getIdAndNames()), (byte) 4);
			qp.addQueryItem(item, inline);
			inline = false;
		}
		// 产品名称 默认模糊
		if (!isHideColumn("cpmc")) {
			qp.addQueryItem(item = new QueryItem(createComboItems(new String[] { "cpmc" }),
					new FilterComp(new ComboItem[] {
							FilterComp.BOTH_LIKE,
							FilterComp.RIGHT_LIKE,
							FilterComp.LEFT_LIKE
					}, new JTextField(20))), inline);
			inline = !inline;
		}
		if (!isHideColumn("wzlb") || ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
			item = createQueryItem("wzlb",
					ObjectFactory.createWzlbMultiComboBox(getString("wzlb"), true), (byte) 4);
			qp.addQueryItem(item, inline);
			inline = !inline;
		}
		// “编号” 可选项：完全 右 模糊 左
		item = new QueryItem(createComboItems(new String[] { "cpbh" }), new FilterComp(new ComboItem[] {
				FilterComp.EQUAL,
				FilterComp.RIGHT_LIKE,
				FilterComp.BOTH_LIKE,
				FilterComp.LEFT_LIKE
		}, new JTextField(20)));
		qp.addQueryItem(item, inline);
		inline = !inline;
		if (!isHideColumn("cpgg1")) {
			// 规格 可选项：模糊，右，左
			item = new QueryItem(createComboItems(new String[] { "cpgg1" }),
					new FilterComp(new ComboItem[] {
							FilterComp.BOTH_LIKE,	// 默认
							FilterComp.RIGHT_LIKE,
							FilterComp.LEFT_LIKE
					}, new JTextField(20)));
			qp.addQueryItem(item, inline);
			inline = !inline;
		}
		// 规格三 可选项：模糊，右，左
		if (!isHideColumn("cpgg3")) {
			item = new QueryItem(createComboItems(new String[] { "cpgg3" }),
					new FilterComp(new ComboItem[] {
							FilterComp.BOTH_LIKE,	// 默认
							FilterComp.RIGHT_LIKE,
							FilterComp.LEFT_LIKE
					}, new JTextField(20)));
			qp.addQueryItem(item, inline);
			inline = !inline;
		}
		ArrayList<String> others = new ArrayList<>(3);
		if (!isHideColumn("cpgg2")) others.add("cpgg2");
		if (!isHideColumn("lpxx")) others.add("lpxx");
		if (others.size() > 0) {
			item = new QueryItem(createComboItems(others.toArray(new String[others.size()])), new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST,new JTextField(20)));
			qp.addQueryItem(item, inline);
		}
		return qp;
	}

	/**
	 * 当双击单号列时，打开相应单据并定位到单号。
	 * @param e 本事件的目标必须是一个有效的JTable
	 */
	@Override
	protected boolean processDoubleClick(MouseEvent e) {
		int clickedColumn = mainTable.getSelectedColumn();
		String field = "dh";
		if (clickedColumn == findColumn(field)) {
			// The cell value is taken from the selected row and column, which a double click on dh
			// leaves on that cell.
			int clickedRow = mainTable.getSelectedRow();
			String fieldValue = (String) mainTable.getValueAt(clickedRow, clickedColumn);
			String yy = getShowValueAt(clickedRow, "lx");
			String title = yy + "单据 " + fieldValue + " 信息";
			String module;
			// The shown lx text picks the key field and module: the three outbound types use ckdh,
			// and every other type uses ysdh, with one fallback module.
			if (yy.equals("拉动出库")) {
				field = "ckdh";
				module = "10400002";
			} else if (yy.equals("其他出库")) {
				field = "ckdh";
				module = "10400011";
			} else if (yy.equals("不良品出库")) {
				field = "ckdh";
				module = "10400008";
			} else if (yy.equals("不良品入库")) {
				field = "ysdh";
				module = "10300009";
			}else if (yy.equals("进货入库")) {
				field = "ysdh";
				module = "10300004";
			} else {
				field = "ysdh";
				module = "10300011";
			}
			MainPaneRoot modulePane = (MainPaneRoot)ClientUtil.getModulePane(module);
			// If the module pane is unavailable, false is returned so the click counts as
			// unhandled.
			if (modulePane != null) {
				// The linked module's table is cut to two visible rows before it is shown in the
				// dialog.
				modulePane.getMainTable().setVisibleRowCount(2);
				showLinkDataDialog(field, fieldValue, title, modulePane);
				return true;
			}
			return false;
		}
		return super.processDoubleClick(e);
	}
}
