/*
 * A report over v_report_fhysl that groups by kprq. For each date it counts rows whose yssj
 * exceeds the threshold typed in txtYssj, the total row count, and their percentage.
 * Double-clicking a date lists that date's rows above the threshold.
 */
package com.ralvolor.wms.xsgl.client;

import com.ralvolor.wms.bbgl.client.ReportPane;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JTextField;

public class ReportFhYsl extends ReportPane {
	private final JTextField txtYssj = new ZCIntTextField();

	public ReportFhYsl() {
		super(new Object[] { "kprq", new ComboItem("yscs", "逾时次数"),
				new ComboItem("zcs", "发货次数"), new ComboItem("ysl", "逾时率") }, "",
				false);
		defaultFilter = ClientUtil.getViewableCustomerTypeFilter();
	}

	public void query(QueryEvent e) {
		// An empty field falls back to 10, although getQueryPane presets it to 60.
		String sc = txtYssj.getText();
		if (sc.length() == 0)
			sc = "10";
		// 逾时次数 发货次数 逾时率
		String sql = "SELECT kprq,SUM(CASE WHEN yssj > " + sc + " THEN 1 ELSE 0 END) yscs"
				+ ",SUM(1) zcs" 
				+ ",LTRIM(CONVERT(numeric(9,1),SUM(CASE WHEN yssj > " + sc + " THEN 1 ELSE 0 END)*100.0/SUM(1))) + '%' ysl" 
				+ " FROM v_report_fhysl WHERE "
				+ e.getFilter() + " GROUP BY kprq ORDER BY kprq";
		getQueryResult(sql);
	}

	protected QueryPane getQueryPane() {
		QueryItem qi = createQueryItem("kprq", ObjectFactory.createDateRange(),
				(byte) 0);
		// Marks the kprq date range as selected.
		qi.setSelected(true); // 必须输入的
		qp.addQueryItem(qi);

		// 逾时时间分钟
		txtYssj.setText(Integer.toString(60));
		qi = createQueryItem("ycsj", txtYssj, (byte) 3);
		// The threshold field is placed on the query pane, and query and yslmc read its text
		// directly.
		qi.setAutoAppend(false);
		qi.setSelected(true);
		qp.addQueryItem(qi, true);
		return qp;
	}

	@Override
	protected boolean processDoubleClick(MouseEvent e)
	{
		yslmc(null);
		return true;
	}

	public void yslmc(ZCAction action)
	{
		String kprq = (String)getValueAtSelected("kprq");

		// Both the date and the threshold are bound as parameters.
		String sql = " SELECT cpbh,cpmc,lpxx,jc jianc,dysj,fhqrsj,yssj FROM v_report_fhysl WHERE kprq = CONVERT(DATE, ?) AND yssj > ?";
		String sc = txtYssj.getText();
		if (sc.length() == 0)
			sc = "10";
		Vector records = ClientUtil.getSqlResult(sql.toString(), new Object[] { kprq, sc });
		// A null result returns without showing a dialog.
		if (records == null)
			return;
		MainPaneRoot view = new MainPaneRoot(new Object[] { "零件编号", "零件名称",
		        "供应商编号","供应商简称", "看板下发时间", "发货确认时间", "逾时时间(分)" }, "", null);
		view.loadDataToTable(records);
		// One more row than there are records is shown, capped at 30.
		view.getMainTable().setVisibleRowCount(Math.min(records.size() + 1, 30));
		ZCFixPanel.showWithDialog(this, "发货逾时率 [" + kprq + "]详细信息", true, view);
	}
}
