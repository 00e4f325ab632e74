/*
 * Shows mes_log rows, newest first, starting with a filter on log_time taken from the shared
 * default time range. The query pane offers three criteria: a log_time range whose start defaults
 * to two days ago, a log_type selection built from that column's label, and a log_message text
 * criterion. The query pane is built on its own and does not change the initial filter.
 */
package com.ralvolor.wms.scgl.client;

import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class LogPane extends MainPaneRoot {
	public LogPane() {
		super(new Object[] { "log_time", "log_type", "log_message" }, "mes_log", new boolean[] {true, false, false, false, false, true }, null);
		mainTable.setVisibleRowCount(30);
		// The range's SQL fragment is appended to the column name, so it must begin with a
		// comparison operator.
		initFilter = "log_time"+ObjectFactory.getDefaultRangeTime().getSQLString();
		orderFilter = "ORDER BY log_time DESC";
		
		// Widths are set by column index from findColumn, so each name must be one of the three
		// columns passed to the constructor.
		mainTable.setColWidth(findColumn("log_message"), 600);
		mainTable.setColWidth(findColumn("log_type"), 100);
		mainTable.setColWidth(findColumn("log_time"), 100);
	}
	
	@Override
	protected QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();
		SimpleDateFormat timeFormat = new SimpleDateFormat(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT);
		ZCDateTextField start = new ZCDateTextField(timeFormat);
		Calendar c = Calendar.getInstance();
		// The start is two calendar days before now; the end field is left empty.
		c.add(Calendar.DATE, -2);
		start.setDate(c.getTime());
		RangeIndxPane rangeTime = new RangeIndxPane(start, new ZCDateTextField(timeFormat));
		rangeTime.setOperation(">=");
		// Time range is marked selected by default so it is the active criterion when the pane
		// opens.
		QueryItem qi = createQueryItem("log_time", rangeTime, (byte) 0, 3);
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi);
		qp.addQueryItem(createQueryItem("log_type", ObjectFactory.createSelection(getString("log_type")), (byte) 0), 0);
		qp.addQueryItem(createQueryItem("log_message", null, (byte) 3, 3));
		return qp;
	}
}
