/*
 * Lists pull-detail rows from the view with a fixed set of columns, ordered by kprq and limited to
 * the viewable customer types. The query pane filters by scsj and fhqrsj time ranges and by
 * several number and name fields. query(field, value) also lets a caller load a given list of djbh
 * values directly.
 */
package com.ralvolor.wms.xsgl.client;

import com.ralvolor.wms.bbgl.client.ReportPane;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.util.StringTokenizer;

import javax.swing.JTextField;

/**
 * 拉动明细报表
 */
public class ReportLdmxb extends ReportPane {

	public ReportLdmxb() {
        super(new Object[] {"djbh", "fhqrsj", "cpbh", "cpmc", "jldw",
                "xqsl", "fhqrsl", "shqrsl", "lpxx"}, "v_report_拉动明细", false);
        defaultFilter = ClientUtil.getViewableCustomerTypeFilter();
        orderFilter = "ORDER BY kprq";
	}

  
//  重设查询条件, SQL語句組合
  protected QueryPane getQueryPane() {
      QueryPane qp = this.qp;
      QueryItem qi;
      /* 业务日期段：起始日期～结束日期 */
      qi = createQueryItem("scsj", ObjectFactory.getDefaultRangeTime(), (byte) 0);
      qi.setGridWidth(3);
      qi.setDefaultSelected(true);
      qp.addQueryItem(qi, 0);
      qi = createQueryItem("ddbh", new JTextField(20), (byte) 3);
      qp.addQueryItem(qi, true, 0);

      /* 业务日期段：起始日期～结束日期 */
      qi = createQueryItem("fhqrsj", ObjectFactory.getDefaultRangeTime(), (byte) 0);
      qi.setGridWidth(3);
      qp.addQueryItem(qi, 0);
      qi = createQueryItem("djbh", new JTextField(20), (byte) 3);
      qp.addQueryItem(qi, true, 0);
      // cpbh is matched either exactly or with a right-side LIKE.
      qi = createQueryItem("cpbh", new FilterComp(new ComboItem[] {
              FilterComp.EQUAL, FilterComp.RIGHT_LIKE
              }, new JTextField(10)), (byte) 0, 3);
      qp.addQueryItem(qi);
      qi = createQueryItem("cpmc", new JTextField(20), (byte) 3);
      qp.addQueryItem(qi, true, 0);
      
      return qp;
  }

  /**
   * Only djbh is handled. Values split on commas and spaces, so "A1, B2" becomes djbh
   * IN('A1','B2'); loading on another thread is turned off before the query, and every result row
   * is then selected.
   */
  public void query(String field, String value) {
      if ("djbh".equals(field)) {
          StringBuffer filter = new StringBuffer(field);
          filter.append(" IN(");
          StringTokenizer values = new StringTokenizer(value, ", ");
          int n = 0;
          while (values.hasMoreTokens()) {
              // 单引号转义，防止 SQL 注入
              filter.append('\'').append(values.nextToken().replace("'", "''")).append('\'').append(',');
              ++n;
          }
          // Replaces the last comma with the closing parenthesis; no value gives IN('').
          if (n > 0) filter.setCharAt(filter.length() - 1, ')');
          else filter.append("'')");
          
          // Sizes the visible area to one row per value plus one.
          mainTable.setVisibleRowCount(n + 1);
          setLoadDataByAnotherThread(false);
          query(new QueryEvent(filter.toString()));
          mainTable.selectAll();
      }
  }
}
