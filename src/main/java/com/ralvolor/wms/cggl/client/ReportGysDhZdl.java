/*
 * Shows month, company_no, ghdw and the rate column from view v_report_ghjh_shyz_zdl, sorted by
 * company_no. Its query pane pre-fills and preselects the month filter with the current month.
 */
package com.ralvolor.wms.cggl.client;

import com.ralvolor.wms.bbgl.client.ReportPane;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JTextField;

/** 到货准点率 */
public class ReportGysDhZdl extends ReportPane
{
	public ReportGysDhZdl()
    {
		super(new Object[]{
	                new ComboItem("rq","月份"),
	                "company_no","ghdw",
	                new ComboItem("zdl","准点率")},
	            "v_report_ghjh_shyz_zdl",false);

		orderFilter="ORDER BY company_no";
    }

	protected QueryPane getQueryPane()
	{
		JTextField jtfRq=new JTextField(6);
		// yyyyMM gives six characters, year then month, matching the field width of 6.
		jtfRq.setText(new SimpleDateFormat("yyyyMM").format(Calendar.getInstance().getTime()));

		QueryItem qi;
	    qi=createQueryItem("rq",jtfRq,(byte)1);
	    qi.setHasNullValue(true);
	    qi.setDefaultSelected(true);
	    qp.addQueryItem(qi);

	    qi=createQueryItem("company_no",new JTextField(20),(byte)3);
	    qp.addQueryItem(qi,0);

		// ghdw can be matched exactly or as a right-side like pattern, chosen by the user.
		qi=createQueryItem("ghdw",
	    		new FilterComp(new ComboItem[]{FilterComp.EQUAL,FilterComp.RIGHT_LIKE},new JTextField(20)),
	            (byte)0,3);
	    qp.addQueryItem(qi,true);

	    return qp;
	}
}
