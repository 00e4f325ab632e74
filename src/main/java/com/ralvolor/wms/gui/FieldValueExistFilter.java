/*
 * Query condition that keeps main records having a detail row whose field contains the value,
 * using a correlated EXISTS subquery joined on key. The constructor works out both table
 * expressions once.
 */
package com.ralvolor.wms.gui;

import com.solrinix.frame.client.MainDetailPane;
import com.solrinix.swing.query.ExtraCondition2;

public class FieldValueExistFilter implements ExtraCondition2
{
	private final MainDetailPane voucherPane;
	private final String key;
	private final String detailTableList;
	private final String mainTableList;

	public FieldValueExistFilter(MainDetailPane voucherPane, String key)
	{
		this.voucherPane = voucherPane;
		this.key = key;
		// A detail list with a space, such as "mx d", becomes "(SELECT * FROM mx d)" so the
		// subquery can alias it m.
		String detailTableList = this.voucherPane.getMx().getTableList();
		int indexStartAlias = detailTableList.indexOf(' ');
		if(indexStartAlias >= 0)
		{
			detailTableList = new StringBuilder("(SELECT * FROM ").append(detailTableList).append(')').toString();
		}
		String mainTableList = this.voucherPane.getTableList();
		// The main list is cut to the token after the first space, its alias: "zb a" and "zb a
		// JOIN x" both give "a".
		indexStartAlias = mainTableList.indexOf(' ');
		if(indexStartAlias >= 0)
		{
			int indexStartEnd = mainTableList.indexOf(' ', indexStartAlias+1);
			if(indexStartEnd < 0)
				indexStartEnd = mainTableList.length();
			mainTableList = mainTableList.substring(indexStartAlias + 1, indexStartEnd);
		}
		this.mainTableList = mainTableList;
		this.detailTableList = detailTableList;
	}

	public String getExtra(String field, String value)
	{
		// 转义单引号，防止值破坏SQL字符串字面量
		String escapedValue = value == null ? null : value.replace("'", "''");
		// Example: field "spmc", value "x" and key "id" give EXISTS(SELECT 2 FROM (SELECT * FROM
		// mx d) m WHERE spmc LIKE '%x%' AND m.id=a.id).
		return new StringBuilder("EXISTS(SELECT 2 FROM ").append(detailTableList)
				.append(" m WHERE ").append(field)
				.append(" LIKE ").append('\'').append('%').append(escapedValue).append('%').append('\'')
				.append(" AND m.").append(key).append('=')
				.append(mainTableList).append('.').append(key).append(')')
				.toString();
	}

	public String getExtra(String value)
	{
		throw new UnsupportedOperationException();
	}

	public boolean containsField()
	{
		return true;
	}

	public String getFilterDiscription(String field, String value)
	{
		return "";
	}

}
