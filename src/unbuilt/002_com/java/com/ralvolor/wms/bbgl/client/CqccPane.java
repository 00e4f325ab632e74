/*
 * Defines a report over v_report_cqcc that lists only rows where ccts has reached yjts and sl is
 * positive. The overrun cqts is computed as ccts-yjts, and an optional wzlb filter is available.
 */
package com.ralvolor.wms.bbgl.client;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

public class CqccPane extends ReportPane {
	public CqccPane() {
		super(new Object[] { "cpbh", "cpmc", "lpxx", "gydw", "kwbh", "jldw",
				"sl kcsl", "ccts", "yjts", "ccts-yjts cqts" },
				"v_report_cqcc", false);
		orderFilter = "ORDER BY 1,3";
		
		defaultFilter = ClientUtil.appendBgckFilter(ClientUtil.getMaterialTypeFilterOfMe(), "ckmc"); 
	}

	@Override
	public void doQuery() {
		// Both fixed conditions are appended to whatever the query pane produced. For example,
		// ccts 40 and yjts 30 pass, giving cqts 10, while rows with sl 0 are always excluded.
		String compareFilter = "ccts>=yjts";
		QueryEvent qe = new QueryEvent(qp.getFilter());
		qe.appendFilter(compareFilter);
		qe.appendFilter("sl>0");
		query(qe);
	}

	@Override
	protected com.solrinix.swing.query.QueryPane getQueryPane() {
		if (!isHideColumn("wzlb")
				|| ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
			QueryItem item = createQueryItem("wzlb",
					ObjectFactory.createWzlbComboBox(), (byte) 1);
			item.setGridWidth(3);
			qp.addQueryItem(item);
		}
		return qp;
	}
}
