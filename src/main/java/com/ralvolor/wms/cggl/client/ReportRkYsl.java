/*
 * Counts, per product, the stock-in records from v_report_rkysl whose yssj exceeds a threshold,
 * against all matching records. query() builds the grouped SQL itself; the empty source passed to
 * super is not used there. The threshold comes from txtYcsj, which getQueryPane places in the
 * pane.
 */
package com.ralvolor.wms.cggl.client;

import com.ralvolor.wms.bbgl.client.ReportPane;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import javax.swing.JTextField;

public class ReportRkYsl extends ReportPane
{
	private JTextField txtYcsj;
	
    public ReportRkYsl()
    {
        super(new Object[]
                {"cpbh","cpmc","lpxx","jianc",
                	new ComboItem("yscs","逾时次数"),
                	new ComboItem("zcs","总次数"),
                    new ComboItem("ysl","逾时率")
                },"",false);

        txtYcsj=new ZCIntTextField();
    }
    
    public void query(QueryEvent e)
    {
        String sc=txtYcsj.getText();
        // An empty threshold falls back to 60, the same value the pane pre-fills.
        if (sc.length()==0)
            sc="60";

        // Example: 3 of 8 records over the threshold gives yscs 3, zcs 8 and ysl 3*100.0/8, which
        // numeric(9,1) renders as "37.5%".
        String sql="SELECT cpbh,cpmc,lpxx,mc jianc" 
                    + ",SUM(CASE WHEN yssj > "+sc+" THEN 1 ELSE 0 END) yscs"
                    + ",SUM(1) zcs"
                    + ",LTRIM(CONVERT(numeric(9,1),SUM(CASE WHEN yssj > "+sc+" THEN 1 ELSE 0 END)*100.0/SUM(1))) + '%' ysl"
                + " FROM v_report_rkysl WHERE "+e.getFilter()
                + " GROUP BY cpbh,cpmc,lpxx,mc";

        getQueryResult(sql);
    }

    protected QueryPane getQueryPane()
    {
        // cpbh,cpmc,lpxx,jianc,yscs,zcs,ysl
        QueryItem qi;
        qi=createQueryItem("shsj",ObjectFactory.getDefaultRangeTime(5),
                (byte)0);
        qi.setSelected(true);
        qp.addQueryItem(qi);
        
        txtYcsj.setText(Integer.toString(60));
        qi=createQueryItem("ycsj",txtYcsj,(byte)3);
        // ycsj is kept out of the automatic filter; its value is only used as the threshold inside
        // query().
        qi.setAutoAppend(false);
        qi.setSelected(true);
        qp.addQueryItem(qi,true);

        return qp;
    }
}
