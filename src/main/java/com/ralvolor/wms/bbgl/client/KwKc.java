/*
 * Shows a per-location stock detail table, optionally locked to one quality status passed to the
 * constructor. The constructor builds the base filter and totals, and getQueryPane supplies the
 * search fields, leaving out the status field when the status is locked. For sorting, doRefresh
 * opens an OrderPane on this pane, and setOrderFilter swaps the ORDER BY text in the last query
 * and runs it again.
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
	 * True when a non-empty quality status was given; the filter then pins zlzt and the status
	 * search field is omitted.
	 */
	private final boolean 限定质量状态;

	public KwKc(String zlzt,String moduleID) {
		// A null entry replaces the zlzt column when a status is given, since the filter makes
		// every row share it.
		super(new Object[] { "ckmc", "kwbh", "tpbh", "cpbh", "cpmc","rksj",zlzt != null ? null : "zlzt","lpxx", "txm", "maoz", "orderno", "buildno", "floorno", "housetype", "packetnum", "packetindex", "shippingdate","sl", "rksj","bz" }, "v_report_kwkc", new boolean[] { true, false, false,false ,false,true,true},moduleID);
		if (!ObjectFactory.hasMoreThenOneAuthorizedStock())
			hideColumn("ckmc");
		else
			setColumnRenderer("ckmc", ObjectFactory.createrkckRenderer());
		setMultiSelectionEnabled(true);

		defaultFilter = ClientUtil.appendBgckFilter(ClientUtil.getMaterialTypeFilterOfMe(), "ckmc");
		// With a fixed status, the equality is joined with AND only if an earlier filter exists,
		// e.g. an empty base and zlzt 1 give zlzt='1'. Otherwise the general status filter is
		// applied.
		限定质量状态 = !ClientUtil.isNull(zlzt);
		if (限定质量状态) {
			if (!ClientUtil.isNull(defaultFilter))
				defaultFilter += " AND ";
			defaultFilter += " zlzt='" + zlzt + "'";
		} else
			defaultFilter = ClientUtil.appendZlztFilter(defaultFilter, "zlzt");
		 orderFilter="ORDER BY cpmc,cpgg1,lpxx,ckmc,kwbh";

		reportTitle = "库位库存明细表";
		
		// Footer totals are kept for the quantity and js columns.
		TableSumSupport.enableAutoSum(mainTableModel,new int[] { getModelIndexColumn("sl"), getModelIndexColumn("js")});
			
		isShowSelectedPane = true;
		isSelectedColumn = true;
		// The initial load is limited to rows with positive quantity.
		initFilter = "sl>0";
		cmdText[0] = "设定排序字段(R)";
	}

	public void loadData(Object filter) {
		// On the first load, when config OPR_ON_OPEN_KCCX is "0", doQuery runs in place of the
		// inherited load.
		if (firstLoad && "0".equals(ClientUtil.getConfig("OPR_ON_OPEN_KCCX")))
			doQuery();
		else
			super.loadData(filter);
	}

	public void initColumnRender() {
		setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
		setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
		setColumnRenderer("xnkw", ObjectFactory.createDmMcRenderer("kwjbxx.xnkw"));
		if (findColumn("jxh") >= 0)
			setColumnRenderer("jxh", ObjectFactory.createDmMcRenderer("cpxx.jxh"));
	}

	protected QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();
		QueryItem qi;
		qi = createQueryItem("kwbh", new FilterComp(new ComboItem[] { FilterComp.EQUAL, FilterComp.RIGHT_LIKE, FilterComp.LEFT_LIKE }), (byte) 0, 3);
		qp.addQueryItem(qi);
		qi = createQueryItem("tpbh", null, (byte) 3, 1);
		qp.addQueryItem(qi);
		if (!限定质量状态) {
			qi =createQueryItem("zlzt", ObjectFactory.createZlztComboBox(), (byte) 0, 1);
			qp.addQueryItem(qi, true, 0);
		}

		boolean newLine = false;
		if ("1".equals(ClientUtil.getConfig("xtkz.qyxnkw"))) {
			qp.addQueryItem(
					createQueryItem("xnkw", ObjectFactory.createDmMcComboBox("kwjbxx.xnkw.sx"), (byte) 0), 0);
			newLine = true;
		}

		qi = createQueryItem("cpbh", new FilterComp(new ComboItem[] { FilterComp.RIGHT_LIKE, FilterComp.EQUAL, FilterComp.LEFT_LIKE }), (byte) 0, 3);
		qp.addQueryItem(qi);

		if (ObjectFactory.hasMoreThenOneAuthorizedStock()) {
			qp.addQueryItem(createQueryItem("ckmc",
					ObjectFactory.createCkMultiComboBox(getString("ckmc"), true), (byte) 4, 3));
		}
		qi = createQueryItem("lpxx",  new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST), (byte) 0, 3);
		qp.addQueryItem(qi);
		qi = createQueryItem("orderno",  new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST), (byte) 0, 3);
		qp.addQueryItem(qi);
		qi = createQueryItem("cpmc",  new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST), (byte) 0, 3);
		qp.addQueryItem(qi);
		newLine = false;
			
		qp.addQueryItem(createQueryItem("rksj",ObjectFactory.createDateRange(), (byte) 0,3));


		qi = createQueryItem("gydw",  null, (byte) 3, 3);
		qp.addQueryItem(qi);
		qi = createQueryItem("bz",  null, (byte) 3, 3);
		qp.addQueryItem(qi);
		
				
		JTextField txtInput = new ZCDoubleTextField();
		txtInput.setText("0");
		// Quantity comparison item, selected by default with a value of 0, offering greater, less
		// and equal.
		qi = new QueryItem(createComboItems(new String[] { "sl" }), new FilterComp(new ComboItem[] { FilterComp.GREATER, FilterComp.LESS, FilterComp.EQUAL },
						txtInput));
		qi.setGridWidth(3);
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi);

		return qp;
	}

	protected void doRefresh() {
		EditPaneRoot.showDefaultDialog(this, "排序", true, new OrderPane(this));
	}

	public void setOrderFilter(String filter) {
		String oldFilter = orderFilter, sqlStatement;
		orderFilter = filter;

		// 没有查询过SQL的直接返回
		if (mainTable.getRowCount() > 0 && (sqlStatement = pageData.getSqlQuery()) != null) {
			sqlStatement = sqlStatement.replace(oldFilter, filter);
			pageData.setSqlQuery(sqlStatement);
			getQueryResult(sqlStatement);
		}
	}
	
	public String getOrderFilter() {
		return orderFilter;
	}


	/**
	 * Returns the 0-based model index, unlike the 1-based numbers in fillOrderableColumns.
	 */
	public int getColumnSequence(String field) {
		return super.getModelIndexColumn(field);
	}

	/**
	 * Lists only visible columns (width above zero), in their current view order, numbering each
	 * one by its model index plus one.
	 */
	public void fillOrderableColumns(List<OrderItem> container) {
		TableColumnModel tcm = mainTable.getColumnModel();
		TableColumn tc;
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			tc = tcm.getColumn(i);
			if (tc.getWidth() > 0)
				container.add(new OrderItem(tc.getHeaderValue().toString(), tc.getModelIndex() + 1));
		}
	}
}
