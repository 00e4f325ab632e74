/*
 * Runs a monthly summary report by calling the database function TF_cpGysSfc with zlzt, a start
 * and end date and a grouping flag, and selecting fieldList from its result. ReportPane.doQuery
 * builds a QueryEvent from the shared qp filter and passes it to query, which adds defaultFilter
 * and uses the combined filter as the WHERE clause. getQueryPane fills qp with a period range,
 * optional wzlb, cpmc and gysjc items, and a cpbh item. The period is read straight from dateRange
 * rather than from the event's filter.
 */
package com.ralvolor.wms.bbgl.client;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import javax.swing.JTextField;

public class LjGysSfc extends ReportPane {

	protected LjGysSfc(Object[] cols, String zlzt) {
		super(cols, null, false);
		// Orders by select-list positions, second column then first, so the clause does not depend
		// on the field names in fieldList.
		orderFilter = "ORDER BY 2,1";
		this.zlzt = zlzt;
		defaultFilter = ClientUtil.getMaterialTypeFilterOfMe();
	}

	@Override
	public void query(QueryEvent e) {
		// Appended to the event before getFilter is read below, so the WHERE clause always
		// contains it when it is set.
		if (!ClientUtil.isNull(defaultFilter)) {
			e.appendFilter(defaultFilter);
		}
		String[] range = dateRange.getRange();
		String start = range[0];
		String end = range[1];
		// A missing end becomes today, and a missing start then copies the end, so picking only
		// one date queries a single-day period.
		if (ClientUtil.isNull(end))
			end = ObjectFactory.getToday();
		if (ClientUtil.isNull(start))
			start = end;
		// 固定按月汇总
		String groupPart = "month";
		// quoteLiteral doubles single quotes, so a value a'b is written into the SQL as 'a''b'.
		String table = "TF_cpGysSfc('" + quoteLiteral(zlzt) + "', ";
		// groupPart is the constant "month", length 5, so the last argument is always 1.
		table += "'" + quoteLiteral(start) + "','" + quoteLiteral(end) + "'," + (groupPart.length() > 0 ? 1 : 0) + ")";
		String sql = "SELECT " + fieldList + " FROM " + table;
		String filter = e.getFilter();
		if (!ClientUtil.isNull(filter))
			sql += " WHERE " + filter;
		getQueryResult(sql);
	}

	@Override
	protected QueryPane getQueryPane() {
		// The period item is bound to jsrq but is also read directly by query() to build the
		// function arguments.
		QueryItem item = new QueryItem("期间", dateRange, "jsrq", (byte) 0);
		item.setGridWidth(3);
		item.setSelected(true);
		item.setAutoAppend(false);
		qp.addQueryItem(item, true, 0);
		boolean inline = false;
		// The wzlb item is added when its column is shown or when the user has more than one
		// authorized material type; only then does inline become true for the next two items.
		if(!isHideColumn("wzlb")||ObjectFactory.hasMoreThenOneAuthorizedMaterialType()){
			item = createQueryItem("wzlb", ObjectFactory.createWzlbComboBox(), (byte) 1);
			qp.addQueryItem(item);	
			inline = true;
		}
		
		if(!isHideColumn("cpmc")){
			item = createQueryItem("cpmc", new FilterComp(new ComboItem[] { FilterComp.BOTH_LIKE, FilterComp.RIGHT_LIKE, FilterComp.LEFT_LIKE }, new JTextField(20)), (byte) 0, 3);
			qp.addQueryItem(item, inline);
		}
		if(!isHideColumn("gysjc")){
			item = createQueryItem("gysjc", null, (byte) 3);
			qp.addQueryItem(item, inline);
			inline = false;
		}
		item = createQueryItem("cpbh", new JTextField(60), (byte) 4, 9);
		qp.addQueryItem(item);

		return qp;
	}

	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Created with the MONTH_FIRST begin-date type; query() reads its two ends as strings.
	 */
	private final RangeIndxPane dateRange = ObjectFactory.createDateRange(ObjectFactory.TYPE_BEGIN_DATE.MONTH_FIRST);
	private final String zlzt;
}
