/*
 * Lists stock by storage location from the view v_report_库位库存, with a defaultFilter built in the
 * constructor from the user's material types, a stock filter on ckmc and a zlzt condition. A
 * non-empty zlzt passed in is forced into the filter and the zlzt query item is left out;
 * otherwise the zlzt item is offered. Columns, renderers and query items for ckmc, wzlb and xnkw
 * depend on the user's authorizations and the xtkz.qyxnkw setting. Through OrderFilterSetSupport,
 * doRefresh opens an OrderPane that lists the visible columns and sends back a new ORDER BY, which
 * setOrderFilter splices into the last SQL before running it again.
 */
package com.ralvolor.wms.bbgl.client;

import com.usun.swing.table.TableSumSupport;
import com.ralvolor.wms.gui.OrderFilterSetSupport;
import com.ralvolor.wms.gui.OrderItem;
import com.ralvolor.wms.gui.OrderPane;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCDoubleTextField;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.util.List;

import javax.swing.JTextField;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class KwKc extends TablePane implements OrderFilterSetSupport {
	/**
	 * True only when the zlzt given to the constructor is not null or empty; it decides between
	 * forcing zlzt into the filter and offering a zlzt query item.
	 */
	private final boolean 限定质量状态;

	/**
	 * 画面构建子
	 * 
	 * @param zlzt
	 *            限定的质量状态，为null时提供质量状态查询条件
	 * @param moduleID
	 *            模块ID
	 */
	public KwKc(String zlzt, String moduleID) {
		// Passes null instead of "zlzt" in the column list when a zlzt is given.
		super(new Object[] { 
				"wzlb", "ckmc", "kwbh", "tpbh", "cpbh", "cpmc", "lpxx",
				 "scrq", zlzt != null ? null : "zlzt", "sl", "jldw", "rksj",
				 "bz" }, "v_report_库位库存", new boolean[] {
				true, false, false, false, false, true, true }, moduleID);
		// With only one authorized stock the ckmc column is hidden; otherwise it gets its own
		// renderer.
		if (!ObjectFactory.hasMoreThenOneAuthorizedStock()) {
			hideColumn("ckmc");
		} else {
			setColumnRenderer("ckmc", ObjectFactory.createrkckRenderer());
		}
		setMultiSelectionEnabled(true);

		// The filter is built in order: material type, then the ckmc stock condition, then zlzt.
		// For example, a base filter A with zlzt X becomes "A AND  zlzt='X'".
		defaultFilter = ClientUtil.getMaterialTypeFilterOfMe();
		defaultFilter = ClientUtil.appendBgckFilter(defaultFilter, "ckmc");
		限定质量状态 = !ClientUtil.isNull(zlzt);
		if (限定质量状态) {
			if (!ClientUtil.isNull(defaultFilter)) {
				defaultFilter += " AND ";
			}
			defaultFilter += " zlzt='" + zlzt + "'";// 强制添加
		} else {
			defaultFilter = ClientUtil.appendZlztFilter(defaultFilter, "zlzt");
		}
		// setOrderFilter looks for this exact text in the stored SQL, so the string must match how
		// it appears in the query.
		orderFilter = "ORDER BY cpmc,cpgg1,lpxx,ckmc,kwbh";
		reportTitle = "库位库存明细表";
		// Keeps running totals of the sl and js model columns.
		TableSumSupport.enableAutoSum(mainTableModel, new int[] { getModelIndexColumn("sl"), getModelIndexColumn("js") });

		isShowSelectedPane = true;// 允许带出底部
		isSelectedColumn = true;
		initFilter = "sl>0";
		cmdText[0] = "设定排序字段(R)";
		// The same xtkz.qyxnkw setting also controls whether getQueryPane adds the xnkw query
		// item.
		if (!"1".equals(ClientUtil.getConfig("xtkz.qyxnkw")))
			hideColumn("xnkw");
	}

	@Override
	public void loadData(Object arg) {
		// A query is run directly only on the first load and only when OPR_ON_OPEN_KCCX is "0";
		// any other value, including a missing one, goes to the inherited loadData.
		if (firstLoad&&"0".equals(ClientUtil.getConfig("OPR_ON_OPEN_KCCX"))) {
			doQuery();
		} else {
			super.loadData(arg);
		}
	}

	@Override
	public void initColumnRender() {
		setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
		setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
		setColumnRenderer("xnkw", ObjectFactory.createDmMcRenderer("kwjbxx.xnkw"));
		// The jxh renderer is set only when findColumn finds that column.
		if(findColumn("jxh")>=0) 
			setColumnRenderer("jxh", ObjectFactory.createDmMcRenderer("cpxx.jxh"));
	}

	/** 创建查询面板 */
	@Override
	protected QueryPane getQueryPane() {
		// A new local QueryPane is built on each call and returned to the caller.
		QueryPane qp = new QueryPane();
		QueryItem qi;
		qi = createQueryItem("kwbh", new FilterComp(new ComboItem[] { FilterComp.EQUAL
				, FilterComp.RIGHT_LIKE  , FilterComp.LEFT_LIKE })
				, (byte) 0, 3);
		qp.addQueryItem(qi);
		qi = createQueryItem("tpbh", null, (byte) 3, 1);
		qp.addQueryItem(qi);
		if (!限定质量状态) {
			qi = createQueryItem("zlzt", ObjectFactory.createZlztComboBox(), (byte) 0, 1);
			qp.addQueryItem(qi, true, 0);
		}
		// Becomes true only when the xnkw item is added, and is then passed to the wzlb item.
		boolean newLine = false;
		if ("1".equals(ClientUtil.getConfig("xtkz.qyxnkw"))) {
			qp.addQueryItem(createQueryItem("xnkw", ObjectFactory.createDmMcComboBox("kwjbxx.xnkw"), (byte) 0),0);
			newLine = true;
		}		
		if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
			qp.addQueryItem(createQueryItem("wzlb", ObjectFactory.createWzlbComboBox(), (byte) 1), newLine, 0);
		}
		
		qi = createQueryItem("cpbh", new FilterComp(new ComboItem[] { FilterComp.RIGHT_LIKE, FilterComp.EQUAL
				, FilterComp.LEFT_LIKE })
				, (byte) 0, 3);
		qp.addQueryItem(qi);

		if (ObjectFactory.hasMoreThenOneAuthorizedStock()) {
			qp.addQueryItem(createQueryItem("ckmc", ObjectFactory.createCkMultiComboBox(getString("ckmc"), true),(byte) 4, 3));
		}
		qi = createQueryItem("lpxx", new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST), (byte) 0, 3);
		qp.addQueryItem(qi);
		qi = createQueryItem("cpmc", new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST), (byte) 0, 3);
		qp.addQueryItem(qi);
		newLine = false;
		qp.addQueryItem(createQueryItem("rksj", ObjectFactory.createDateRange(), (byte) 0, 3));
		qi = createQueryItem("gydw", null, (byte) 3, 3);
		qp.addQueryItem(qi);
		qi = createQueryItem("bz",null,(byte) 3, 3);
		qp.addQueryItem(qi);
		// The sl comparison item starts at 0, offers greater, less and equal, and is selected by
		// default.
		JTextField txtInput = new ZCDoubleTextField();
		txtInput.setText("0");
		qi = new QueryItem(createComboItems(new String[] { "sl" }), new FilterComp(new ComboItem[] { FilterComp.GREATER,
				FilterComp.LESS, FilterComp.EQUAL }, txtInput));
		qi.setGridWidth(3); // 长文本框
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi);
		return qp;
	}

	@Override
	protected void doRefresh() {
		// The refresh command opens a sort dialog over this pane instead of re-querying;
		// cmdText[0] was renamed to match.
		EditPaneRoot.showDefaultDialog(this, "排序", true, new OrderPane(this));
	}

	// 实现 OrderFilterSetSupport 接口
	@Override
	public void setOrderFilter(String orderFilter) {
		String last = this.orderFilter;
		this.orderFilter = orderFilter;
		String oldStmt = pageData.getSqlQuery();
		// The new ORDER BY replaces every occurrence of the old one in the last SQL, which is then
		// run again. With no rows or no earlier SQL, the new order is only stored for the next
		// query.
		if (mainTable.getRowCount() > 0 && oldStmt != null) {
			String newStmt = oldStmt.replace(last, orderFilter);
			pageData.setSqlQuery(newStmt);
			getQueryResult(newStmt);
		}
	}

	@Override
	public String getOrderFilter() {
		return orderFilter;
	}

	@Override
	public int getColumnSequence(String columnName) {
		// Returns the zero-based model index of the named column.
		return super.getModelIndexColumn(columnName);
	}

	@Override
	public void fillOrderableColumns(List<OrderItem> container) {
		TableColumnModel tcm = mainTable.getColumnModel();
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			TableColumn tc = tcm.getColumn(i);
			// Columns with zero width count as hidden and are skipped; each listed item uses the
			// header text and the model index plus one, so the first model column is 1.
			if (tc.getWidth() > 0) { // 只列出可见的列，以列头的中文描述显示
				container.add(new OrderItem(tc.getHeaderValue().toString(), 1 + tc.getModelIndex()));
			}
		}
	}
}
