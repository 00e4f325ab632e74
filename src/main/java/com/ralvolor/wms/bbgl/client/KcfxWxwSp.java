/*
 * Lists stock batches with remaining quantity whose production date is more than N months old,
 * treating a month as 30 days. query rebuilds the table source and the title from the month field
 * each time before running the inherited query. Results are ordered by product name and batch, and
 * the remaining quantity and piece count are summed.
 */
package com.ralvolor.wms.bbgl.client;

import com.usun.swing.table.TableSumSupport;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.text.MessageFormat;

import javax.swing.JTextField;

public class KcfxWxwSp extends ReportPane
{
	private final JTextField txtMonth = new ZCIntTextField();

	public KcfxWxwSp()
	{
		super(new Object[] { "cpgg2", "cpgg1", "lpxx", "yxqz", new ComboItem("kcsl", "结存数量"),
				new ComboItem("kcjs", "结存件数") }, "", true);
		orderFilter = "ORDER BY cpmc,lpxx";
		TableSumSupport.enableAutoSum(mainTableModel, new int[] { getModelIndexColumn("cpgg2") }, new int[] {
				getModelIndexColumn("kcsl"), getModelIndexColumn("kcjs") });
	}

	@Override
	public void query(QueryEvent qe)
	{
		// An empty or zero month value is replaced by 1 and written back to the field.
		int month = ClientUtil.intValue(txtMonth.getText());
		if (month == 0)
		{
			txtMonth.setText(Integer.toString(month = 1));
		}
		// Three months gives 90. The database's date-difference template from config is filled
		// with DAY, scrq and GETDATE() and compared against this number.
		int days = month * 30;
		String dateDiff = MessageFormat.format(ClientUtil.getConfig("DB.function.datediff"), "DAY", "scrq",
				"GETDATE()");
		// The piece count is the remaining quantity divided by jzl and cast to INT. The batches
		// are then joined to product info by product code.
		tableList = "\n(SELECT cpbh cpid,lpxx,yxqz,kcsl,CAST(kcsl/jzl AS INT)kcjs\n" + "FROM phxx WHERE kcsl>0 AND "
				+ dateDiff + ">" + days + ")d\n" + "JOIN cpxx c ON d.cpid=c.cpbh";
		reportTitle = "存储器超过" + month + "个月未发完产品明细表";
		super.query(qe);
	}

	@Override
	protected QueryPane getQueryPane()
	{
		// The month field starts at 3 and is always selected, so it applies to the first query.
		txtMonth.setText("3");
		QueryItem qi = new QueryItem("存储月份数", txtMonth, "", (byte) 0);
		qi.setGridWidth(3);
		qi.setSelected(true);
		qp.addQueryItem(qi);
		return qp;
	}
}
