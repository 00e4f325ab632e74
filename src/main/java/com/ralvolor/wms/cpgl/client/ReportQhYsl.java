/*
 * Per day of scsj, counts the rows of v_report_ybzqhysl whose yssj exceeds a threshold typed in
 * the query pane (60 when blank), counts all rows, and gives the first count as a percentage of
 * the second. Double-clicking a day opens a dialog listing that day's over-threshold rows.
 */
package com.ralvolor.wms.cpgl.client;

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

/**
 * 按生成日期统计逾时次数、总次数、逾时率
 */
public class ReportQhYsl extends ReportPane {
	private final JTextField txtYcsj = new ZCIntTextField();


	public ReportQhYsl() {
		super(new Object[] {"scsj", //生成时间
				new ComboItem("yscs", "逾时次数"), new ComboItem("zcs", "总次数"), new ComboItem("ysl", "逾时率")
		}, "",//查询视图
				false);
	}

	public void query(QueryEvent e) {
		String sc = this.txtYcsj.getText();
		// A blank threshold falls back to 60, the same as the initial text and yslmc.
		if (sc.length() == 0) {
			sc = "60";
		}

		// The threshold is spliced into the SQL while the pane's filter supplies the WHERE clause;
		// for example, 3 of 8 rows over 60 on a day gives yscs 3, zcs 8 and ysl "37.5%" from
		// 3*100.0/8 at one decimal.
		String sql = new StringBuilder("SELECT CONVERT(DATE, scsj),SUM(CASE WHEN yssj > ").append(sc).append(" THEN 1 ELSE 0 END) yscs,SUM(1) zcs").append(",LTRIM(CONVERT(numeric(9,1),SUM(CASE WHEN yssj > ")
				.append(sc).append(" THEN 1 ELSE 0 END)*100.0/SUM(1))) + '%' ysl").append(" FROM v_report_ybzqhysl WHERE ").append(e.getFilter()).append(" GROUP BY CONVERT(DATE, scsj)").toString();
		getQueryResult(sql);
	}


	protected QueryPane getQueryPane() {
		QueryItem qi = createQueryItem("scsj", ObjectFactory.getDefaultRangeTime(5), (byte) 0);
		qi.setSelected(true);
		qp.addQueryItem(qi);

		txtYcsj.setText(Integer.toString(60));
		qi = createQueryItem("ycsj", txtYcsj, (byte) 3);
		// query and yslmc read the threshold from txtYcsj themselves.
		qi.setAutoAppend(false);
		qi.setSelected(true);
		qp.addQueryItem(qi, true);
		return qp;
	}


	protected boolean processDoubleClick(MouseEvent e) {
		yslmc(null);

		return true;
	}


	public void yslmc(ZCAction action) {
		String scsj = (String)getValueAtSelected("scsj");

		String sql = " SELECT cpbh,cpmc,lpxx,mc jianc,scsj,ckqrsj,yssj FROM v_report_ybzqhysl WHERE convert(date,scsj,112) = ?  AND yssj > ?";
		// The selected day and the threshold are bound as parameters; a null result ends without a
		// dialog.
		Vector records = ClientUtil.getSqlResult(sql, new Object[] {scsj, txtYcsj.getText().length() == 0 ? "60" : txtYcsj.getText()});
		if (records == null) {
			return;
		}

		MainPaneRoot view = new MainPaneRoot(new Object[] {"零件编号", "零件名称", "供应商编号", "供应商简称", "生成时间", "出库确认时间", "逾时时间(分)"}, "", null);
		view.loadDataToTable(records);
		// Shows one row more than the records, capped at 30.
		view.getMainTable().setVisibleRowCount(Math.min(records.size() + 1, 30));
		ZCFixPanel.showWithDialog(this, new StringBuilder("原包装取货逾时率 [").append(scsj).append("]详细信息").toString(), true, view);
	}
}
