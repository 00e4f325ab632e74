/*
 * Lists kwjbxx r rows with kwbh, tpbh, zsl, 托盘个数 and the latest pallet put-in time, sorted by
 * kwbh, with multi-row selection and a range query on that time.
 */
package com.ralvolor.wms.stock.client;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.query.QueryPane;

public class KtpQurey extends MainPaneRoot {
	public KtpQurey() {
		super(new Object[]{
				"kwbh",
				new ComboItem("最近托盘放入时间", "进入时间"),
				"tpbh",
				"zsl",
				"托盘个数"
		}, "kwjbxx r", new boolean[]{
				true,
				false,
				true,
				false,
				false,
				true
		}, null);
		this.orderFilter = "ORDER BY kwbh"; 
		this.setMultiSelectionEnabled(true);
		// Shows only rows with sfwzzl='T' and a positive 托盘个数, further narrowed by the ckmc
		// condition ClientUtil appends.
		this.defaultFilter = ClientUtil.appendBgckFilter("sfwzzl='T' AND 托盘个数>0", "ckmc");
	}

	protected QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();
		qp.addQueryItem(this.createQueryItem("最近托盘放入时间", ObjectFactory.getDefaultRangeTime(), (byte) 0, 3));
		return qp;
	}
}
