/*
 * Compares arrival-verified quantity (dhzl) with stock-in quantity (shzl) and their difference per
 * voucher and product, from view v_report_shrkcy.
 */
package com.ralvolor.wms.cggl.client;

import com.ralvolor.wms.bbgl.client.ReportPane;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import javax.swing.JTextField;

public class ReportShRkCy extends ReportPane
{
    public ReportShRkCy()
    {
        super(new Object[]{"ysdh",new ComboItem("kprq","到货日期"),"lpxx","jianc","cpbh","cpmc",new ComboItem("dhzl","到货验证数量"),
            new ComboItem("shzl","收货入库数量"),new ComboItem("sjcy","差异量")},
                "v_report_shrkcy",false);
    }

    protected QueryPane getQueryPane()
    {
        QueryItem qi;

        // The kprq date range is preselected so the first query is bounded.
        qi=createQueryItem("kprq",ObjectFactory.createDateRange(),(byte)0);
        qi.setSelected(true);
        qp.addQueryItem(qi);

        qi=createQueryItem("cpbh",null,(byte)0);
        qp.addQueryItem(qi);

        qi=createQueryItem("cpmc",new JTextField(20),(byte)0);
        qp.addQueryItem(qi,true);

        // lpxx offers right-like or exact matching.
        qi=createQueryItem("lpxx",new FilterComp(new ComboItem[]{FilterComp.RIGHT_LIKE,FilterComp.EQUAL}),(byte)0);
        qp.addQueryItem(qi);

        // jianc offers exact, right-like, both-sides-like and left-like matching.
        qi=createQueryItem("jianc",
                new FilterComp(new ComboItem[]{FilterComp.EQUAL,FilterComp.RIGHT_LIKE,FilterComp.BOTH_LIKE,FilterComp.LEFT_LIKE},new JTextField(20)),
                (byte)8);

        qp.addQueryItem(qi,true);

        return qp;
    }
}
