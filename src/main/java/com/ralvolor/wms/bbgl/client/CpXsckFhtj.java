/*
 * Shows per-product shipment totals for one day. query turns the date field and the checkbox into
 * arguments of the table function TF_ckfhtj, then lets the base class run the query against it.
 * The js and lssl columns get automatic sums.
 */
package com.ralvolor.wms.bbgl.client;

import com.usun.swing.table.TableSumSupport;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * 按天统计按产品按楼盘的销售发货统计
 */
public class CpXsckFhtj extends ReportPane {

	private final JTextField txtDate = new ZCDateTextField();
	private final JCheckBox chkShbj = new JCheckBox("含已审核销售出库单", false);

	public CpXsckFhtj() {
		super(new Object[] { "cpbh", "cpmc", "jzl", "jldw", "lpxx", "sl", "js", "lssl" }, "", false);
		orderFilter = "ORDER BY cpmc,lpxx";
		// 箱数，拉货数
		TableSumSupport.enableAutoSum(mainTableModel, new int[] {
				getModelIndexColumn("js"),
				getModelIndexColumn("lssl"),
		});
	}

	@Override
	public void query(QueryEvent qe) {
		int shbj = chkShbj.isSelected() ? 1 : 0;
		// The date reaches SQL only as a quoted function argument, and the checkbox becomes 1 or
		// 0.
		tableList = "TF_ckfhtj(" + toSqlLiteral(txtDate.getText()) + ", " + shbj + ")";
		super.query(qe);
	}

	/**
	 * Doubles embedded single quotes and wraps the text in quotes; null becomes the text null.
	 */
	private static String toSqlLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	@Override
	protected QueryPane getQueryPane() {
		// The date starts at the value ObjectFactory supplies, and the item is not auto-appended,
		// since query passes it to the function itself.
		txtDate.setText(ObjectFactory.getDayString(ObjectFactory.TYPE_BEGIN_DATE.CALL_TIME));
		QueryItem qi = createQueryItem("shrq", txtDate, (byte) 0);
		qi.setSelected(true);
		qi.setAutoAppend(false);
		qp.addQueryItem(qi);
		qp.addComponent(chkShbj, 1, 1, true, 0);
		return qp;
	}

}
