/*
 * Supplies a query condition from two MessageFormat patterns. The value "1" picks the first
 * pattern and any other value picks the second, and the field name fills {0}. For example, "{0} IS
 * NULL" with field kw gives "kw IS NULL". Only the two-argument getExtra is supported.
 */
package com.ralvolor.wms.stock.client;

import com.solrinix.swing.query.ExtraCondition2;

import java.text.MessageFormat;

class ChooseFilter implements ExtraCondition2{
	private final MessageFormat filterForTrue, filterForFalse;
	
	ChooseFilter(String filterForTrue, String filterForFalse) {
		this.filterForTrue = new MessageFormat(filterForTrue);
		this.filterForFalse = new MessageFormat(filterForFalse);
	}
	public String getExtra(String value) {
		throw new UnsupportedOperationException();
	}
	public String getExtra(String field, String value) {
		MessageFormat filter = "1".equals(value) ? filterForTrue : filterForFalse;
		return filter.format(new String[]{field});
	}
	public String getFilterDiscription(String field, String value) {
		throw new UnsupportedOperationException();
	}
	public boolean containsField(){
		return true;
	}
}
