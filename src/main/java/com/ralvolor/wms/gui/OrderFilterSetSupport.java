/*
 * Callback contract that lets an order pane list sortable columns and read and write the ORDER BY
 * filter.
 */
package com.ralvolor.wms.gui;

import java.util.List;

public interface OrderFilterSetSupport {
	void fillOrderableColumns(List<OrderItem> orderableColumnList);
	void setOrderFilter(String orderFilter);
	String getOrderFilter();
	int getColumnSequence(String columnTitle);
}
