/*
 * Lists stock items from v_report_cqcc whose storage days have reached the warning days, limited
 * to the user's material types and warehouses.
 */
package com.ralvolor.wms.bbgl.client;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

public class CqccPane extends ReportPane {

	public CqccPane() {
		super(new Object[] { "cpbh", "cpmc", "lpxx", "gydw", "kwbh", "jldw", "sl kcsl" }, "v_report_cqcc", false);
		orderFilter = "ORDER BY 1,3";
		defaultFilter = ClientUtil.appendBgckFilter(ClientUtil.getMaterialTypeFilterOfMe(), "ckmc");
	}

	@Override
	public void doQuery() {
		// 添加过滤条件：存储天数已达预警天数且有库存
		String compareFilter = "ccts>=yjts";
		// Every query adds ccts>=yjts and sl>0 to the user's filter, so items without stock are
		// never listed.
		QueryEvent qe = new QueryEvent(qp.getFilter());
		qe.appendFilter(compareFilter);
		qe.appendFilter("sl>0");
		query(qe);
	}

	@Override
	protected QueryPane getQueryPane() {
		// The material-type filter appears only when its column is visible or more than one
		// material type is authorized.
		if (!isHideColumn("wzlb") || ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
			QueryItem item = createQueryItem("wzlb", ObjectFactory.createWzlbComboBox(), (byte) 1);
			item.setGridWidth(3);
			qp.addQueryItem(item);
		}
		return qp;
	}
}
