/*
 * Compares planned and received quantities per date, company, supplier and product from view
 * v_report_ghjh_shyz, ordered by company_no then rq.
 */
package com.ralvolor.wms.cggl.client;

import com.ralvolor.wms.bbgl.client.ReportPane;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import javax.swing.JTextField;

public class ReportJhShCy extends ReportPane
{
	public ReportJhShCy()
    {
		// ISNULL fills gaps: a plan of 100 with no receipt shows 0 received and a difference of
		// -100.
		super(new Object[]
	    {
			new ComboItem("rq","日期"),
			"company_no","ghdw",
			"cpbh","cpmc",
			new ComboItem("jhzsl","计划数量"),
			new ComboItem("ISNULL(shyzsl,0)","收货数量"),
			new ComboItem("ISNULL(cysl, -jhzsl)","差异数量")}

	    ,"v_report_ghjh_shyz",false);

		orderFilter="ORDER BY company_no,rq";
    }

    protected QueryPane getQueryPane()
    {
		QueryItem qi;

	    // The date range filter is preselected, so the first query is limited to the default
	    // range.
	    qi=createQueryItem("rq",ObjectFactory.getDefaultRangeDate(),(byte)0);
	    qi.setDefaultSelected(true);
	    qp.addQueryItem(qi);

	    qi=createQueryItem("company_no",new JTextField(20),(byte)3);
	    qp.addQueryItem(qi,0);

	    qi=createQueryItem("ghdw",
	    		new FilterComp(new ComboItem[]{FilterComp.EQUAL,FilterComp.RIGHT_LIKE},new JTextField(20)),
	            (byte)0,3);
	    qp.addQueryItem(qi,true);

	    return qp;
	}
}
