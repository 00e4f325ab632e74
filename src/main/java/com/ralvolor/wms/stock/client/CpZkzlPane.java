/*
 * Configures the product transfer screen on top of ZkzlPane: a detail pane, a cell detail pane and
 * the query for source rows. Both panes share the static columns list, hide jlh and render zlzt.
 */
package com.ralvolor.wms.stock.client;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.query.FilterComp;

import java.util.Vector;

public class CpZkzlPane extends ZkzlPane {

	public CpZkzlPane() {
		super("cpZkzl", null);
	}

	protected DetailPane createDetailPane() {
		ZlmxPane zp = new ZlmxPane(columns, "cpZkzlMx", null);
		zp.hideColumn("jlh");
		zp.setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
		return zp;
	}

	protected KwmxPane createCellDetailPane() {
		// The index array lists every position of the 20 entries in columns.
		KwmxPane kp = new KwmxPane(columns, "v_cpkcxx_2_zkzl", new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 });
		kp.hideColumn("jlh");
		kp.setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
		kp.setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
		return kp;
	}

	/**
	 * The filter starts from the regulated warehouse name plus the default wzlb filter. When
	 * zlztBgfx is given, the text before its first '>' becomes a zlzt condition: "1>2" gives
	 * zlzt='1'. The caller's filter is then appended unchanged.
	 */
	public Vector loadOutCells(Object ckdm, String zlztBgfx, String filter) throws RuntimeException {
		String filterAll = ClientUtil.appendBglbFilter("ckmc='" + FilterComp.regulateInput(String.valueOf(ckdm)) + "'", "wzlb");
		if (zlztBgfx != null && zlztBgfx.length() >= 3) {
			String zl = zlztBgfx.substring(0, zlztBgfx.indexOf('>'));
			filterAll = filterAll + " AND zlzt='" + FilterComp.regulateInput(zl) + '\'';
		}
		if (!ClientUtil.isNull(filter))
			filterAll = filterAll + " AND " + filter;

		return ObjectFactory.getItems(
				"v_cpkcxx_2_zkzl",
				"kwbh,tpbh,cpbh,lpxx,ykcs sl,cpmc,cpgg1,gydw", filterAll
				+ "\nORDER BY cpmc,cpgg1,lpxx,kwbh,scrq");
	}

	static Object[] columns = { "jlh", "cpbh", "lpxx", "cpmc", "cpgg1", "cpgg2", "cpgg3",
			"jldw", "ykcs", new ComboItem("sl", "转移数量"), "jzl", "cfwzxx", "zlzt", "txm",
			"gydw", "rksj", "pmh", "wzlb", "jhj", "scrq" };

}
