/*
 * Stock-level warning report read from the table function TF_report_yjtxb(NULL). It shows
 * category, product, supplier, lower and upper limits, and the difference. It is sorted by yclx,
 * zllb and cpmc, because that later orderFilter assignment replaces the earlier one. The
 * material-kind column and its filter appear only to users with more than one authorised kind. The
 * data is limited by the material-category filter helper on wzlb.
 */
package com.ralvolor.wms.bbgl.client;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import javax.swing.JTextField;

public class KclYj extends ReportPane
{
	public KclYj()
	{
		super(new Object[] { new ComboItem("zllb", "类别"), "cpbh", "cpmc", "gysjc", "sdsz", "sjsz",
				new ComboItem("ycxx", "差异数") }, "TF_report_yjtxb(NULL)", false);
		orderFilter = "ORDER BY 1,2";
		if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType())
		{
			setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
		}else
		{
			hideColumn("wzlb");
		}
		defaultFilter = ClientUtil.appendBglbFilter("", "wzlb");
		orderFilter = "ORDER BY yclx,zllb,cpmc";
	}

	@Override
	protected QueryPane getQueryPane()
	{
		// The kind combo appears when the kind column is visible or several kinds are authorised.
		// The category text filter is always added.
		if (!isHideColumn("wzlb") || ObjectFactory.hasMoreThenOneAuthorizedMaterialType())
		{
			QueryItem item = createQueryItem("wzlb", ObjectFactory.createWzlbComboBox(), (byte) 1);
			item.setGridWidth(3);
			qp.addQueryItem(item);
		}
		qp.addQueryItem(createQueryItem("zllb", new JTextField(20), (byte) 3), true);
		return qp;
	}
}
