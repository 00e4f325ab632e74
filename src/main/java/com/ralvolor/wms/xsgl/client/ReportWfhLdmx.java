/*
 * Lists pull-detail rows with fhqrzt=0 within the viewable customer types, ordered by jzsj,
 * showing demand quantity and the product columns. Filters cover the xqsj time range, lpxx, and
 * cpbh matched exactly or by right-side LIKE.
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
 * 未发货状态的拉动明细
 */
public class ReportWfhLdmx extends ReportPane {

	public ReportWfhLdmx() {
        super(new Object[] {"djbh", "ddbh", "fhdlx", "jzsj", "cpbh", "cpmc", "cpgg3", "cpgg2", "jldw",
                "xqsl", "lpxx", "gysjc"}, "v_report_拉动明细", false);
        orderFilter = "ORDER BY jzsj";
        defaultFilter = "fhqrzt=0 AND " +ClientUtil.getViewableCustomerTypeFilter();
	}
  
//  重设查询条件, SQL語句組合
  protected QueryPane getQueryPane() {
      QueryPane qp = this.qp;
      QueryItem qi;
      // The xqsj range is not marked as default-selected, so it must be ticked before it narrows
      // the query.
      qi = createQueryItem("xqsj", ObjectFactory.getDefaultRangeTime(), (byte) 0);
      qi.setGridWidth(3);
      qp.addQueryItem(qi, 0);
      qi = createQueryItem("lpxx", new JTextField(20), (byte) 3);
      qp.addQueryItem(qi, true, 0);
      // cpbh is matched either exactly or with a right-side LIKE.
      qi = createQueryItem("cpbh", new FilterComp(new ComboItem[] {
              FilterComp.EQUAL, FilterComp.RIGHT_LIKE
              }, new JTextField(10)), (byte) 0, 3);
          qp.addQueryItem(qi, true);
      return qp;
  }
}
