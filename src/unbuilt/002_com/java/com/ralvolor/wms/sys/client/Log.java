/*
 * Shows rows of sys_log, newest first by AutoID, with 30 visible rows. On first load the rows are
 * limited to a default czsj time range. Codes in czsjb are shown as names taken from the
 * SYS_TABLES property, which is used both by the column renderer and by the search combo box, so
 * both show the same names. getQueryPane preselects the time condition and adds the other search
 * fields.
 */
package com.ralvolor.wms.sys.client;

import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.SearchCombox;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

public final class Log extends MainPaneRoot {
	public Log() {
		super(new Object[] { new ComboItem("yhm", "操作用户"), "czsj", new ComboItem("czsjb", "操作模块"), "czms", new ComboItem("djbh", "操作单据编号"),
				new ComboItem("zy", "辅助参考信息") }, "sys_log", new boolean[] { true, false, false, false, false, true }, null);

		mainTable.setVisibleRowCount(30);
		// Appends the range's SQL fragment directly after "czsj" with no operator in between, so
		// the fragment supplies the comparison. The query pane's default range is built with the
		// same argument.
		initFilter = new StringBuilder("czsj").append(ObjectFactory.getDefaultRangeTime(8).getSQLString()).toString();
		orderFilter = "ORDER BY AutoID DESC";
	}

	protected void initColumnRender() {
		// Cast to ComboItem[], so the property must hold that array type.
		ComboItem[] codeAndName = (ComboItem[]) SysPropertyImpl.getProperty(SysProperty.SYS_TABLES);
		setColumnRenderer("czsjb", new ZCRenderer(codeAndName));
	}

	protected QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();
		QueryItem qi = createQueryItem("czsj", ObjectFactory.getDefaultRangeTime(8), (byte) 0, 3);
		// The time condition is selected by default, matching initFilter.
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi);
		qp.addQueryItem(createQueryItem("yhm", null, (byte) 0));
		qp.addQueryItem(createQueryItem("czms", ObjectFactory.createSelection(getString("czms")), (byte) 0), true);

		ComboItem[] codeAndName = (ComboItem[]) SysPropertyImpl.getProperty(SysProperty.SYS_TABLES);
		// Fetches SYS_TABLES again so the search choices use the same names as the renderer.
		qp.addQueryItem(createQueryItem("czsjb", new SearchCombox(codeAndName), (byte) 0));

		qp.addQueryItem(createQueryItem("djbh", ObjectFactory.createDjbhInputField(null), (byte) 3), true);
		qp.addQueryItem(createQueryItem("zy", null, (byte) 3, 3));
		return qp;
	}
}
