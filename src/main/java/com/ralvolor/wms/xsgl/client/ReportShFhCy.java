/*
 * Lists pull-detail rows whose receipt is confirmed but whose shipped and received quantities
 * differ, with a computed difference column, ordered by kprq. Filters cover the fhqrsj and shqrsj
 * time ranges, cpmc, and cpbh matched exactly or by right-side LIKE.
 */
package com.ralvolor.wms.xsgl.client;

import com.ralvolor.wms.bbgl.client.ReportPane;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import javax.swing.JTextField;

/**
 * 收货数与发货数不一致的拉动明细
 */
public class ReportShFhCy extends ReportPane {

	public ReportShFhCy() {
        // The ComboItem column selects the expression shqrsl-fhqrsl under the alias cysl, so 10
        // received against 8 shipped shows 2.
        super(new Object[] {"djbh", "ddbh", "fhdlx", "cpbh", "cpmc", "cpgg3", "jldw",
                "fhqrsl", "shqrsl", new ComboItem("shqrsl-fhqrsl cysl", "收货 - 发货数"), "lpxx", "gysjc"}, "v_report_拉动明细", false);
        orderFilter = "ORDER BY kprq";
        // Keeps only rows with shqrzt=1 whose shipped and received quantities differ, within the
        // viewable customer types.
        defaultFilter = "fhqrsl!=shqrsl AND shqrzt=1 AND " +ClientUtil.getViewableCustomerTypeFilter();
	}

	
//  重设查询条件, SQL語句組合
  protected QueryPane getQueryPane() {
      QueryPane qp = this.qp;
      QueryItem qi;
      /* 业务日期段：起始日期～结束日期 */
      qi = createQueryItem("fhqrsj", ObjectFactory.getDefaultRangeTime(), (byte) 0);
      qi.setGridWidth(3);
      qi.setDefaultSelected(true);
      qp.addQueryItem(qi, 0);
      qi = createQueryItem("shqrsj", ObjectFactory.getDefaultRangeTime(), (byte) 0);
      qi.setGridWidth(3);
      qp.addQueryItem(qi, true, 0);
      qi = createQueryItem("cpmc", new JTextField(20), (byte) 3);
      qp.addQueryItem(qi, 0);
      qi = createQueryItem("cpbh", new FilterComp(new ComboItem[] {
              FilterComp.EQUAL, FilterComp.RIGHT_LIKE
              }, new JTextField(10)), (byte) 0, 3);
          qp.addQueryItem(qi, true);
      return qp;
  }
}
