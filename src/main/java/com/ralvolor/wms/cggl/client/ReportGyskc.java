/*
 * Lists per supplier and material the ybzKcs stock from the supplier-material relation, joined to
 * product data (cpxx) and supplier data (gysxx). It also shows js, which is ybzKcs divided by
 * b.jzl. The query pane filters on supplier, name, stock amount, short name, material code and
 * material category.
 */
package com.ralvolor.wms.cggl.client;

import com.ralvolor.wms.bbgl.client.ReportPane;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import javax.swing.JTextField;

public final class ReportGyskc extends ReportPane
{
    public ReportGyskc()
    {
        super(new Object[]
            {new ComboItem("a.供应商ID","供应商代码"),
                "g.jianc",
                new ComboItem("a.物料ID","零件号"),
                "b.cpmc",
                "b.jzl",
                "b.jldw",
                "a.ybzKcs","a.ybzKcs/b.jzl AS js"},

                "物料供应商关系 a JOIN cpxx b ON a.物料ID=b.cpbh JOIN gysxx g on a.供应商ID=g.dm",
                false);

        mainTable.setVisibleRowCount(25);
        // Starts from an empty filter, so the category restriction on b.wzlb is the only default
        // condition.
        defaultFilter=ClientUtil.appendBglbFilter("", "b.wzlb");
        // Positions refer to the column array: 2 is g.jianc, 4 is b.cpmc and 3 is the material ID.
        // Reordering the array changes the sort.
        orderFilter="ORDER BY 2,4,3";
    }

    protected QueryPane getQueryPane()
    {
    	QueryPane qp=this.qp;

    	QueryItem qi;
    	qi=new QueryItem(getString("供应商ID"),new JTextField(10),"a.供应商ID",(byte)0);
    	qi.setHasNullValue(false);
    	qp.addQueryItem(qi);
    	
    	qi=new QueryItem(getString("cpmc"),new JTextField(10),"b.cpmc",(byte)3);
    	qi.setHasNullValue(false);
    	qp.addQueryItem(qi,true);

    	// The stock filter compares a.ybzKcs with an integer using greater, equal or less. It is
    	// preset to 0 and selected by default.
    	JTextField txtInput=new ZCIntTextField();
    	txtInput.setText("0");
    	qi=new QueryItem(getString("ybzKcs"),
    			new FilterComp(new ComboItem[]{FilterComp.GREATER,FilterComp.EQUAL,FilterComp.LESS},txtInput),
                "a.ybzKcs",(byte)0);
    	qi.setHasNullValue(false);
    	qi.setDefaultSelected(true);
    	qp.addQueryItem(qi,true);
    	
    	// The {0} slot appears twice, so one entered value is tested against both g.jianc and
    	// g.zjm and either match qualifies.
    	qi=new QueryItem(getString("jianc"),new JTextField(),"(g.jianc{0} OR g.zjm{0})",(byte)3);
    	qi.setHasNullValue(false);
    	qp.addQueryItem(qi);

    	qi=new QueryItem(getString("物料ID"),new JTextField(),"b.cpbh",(byte)0);
    	qi.setHasNullValue(false);
    	qp.addQueryItem(qi,true);
    	
    	qi=new QueryItem(getString("wzlb"),ObjectFactory.createWzlbComboBox(),"b.wzlb",(byte)1);
    	qp.addQueryItem(qi,true);

    	return qp;
    }
}
