/*
 * Lists ERP vouchers of one type so the user can pick one. The type's list SQL comes from the
 * interface settings and is wrapped as a derived table, so that a query filter can be appended
 * inside it. The constructor looks for the column expression containing "djrq" in that SQL; if it
 * finds one, it builds a QueryPane whose single date-range item filters on it, with the start date
 * set to today. query folds the QueryPane filter into the derived table before handing over to the
 * superclass. getQueryResult reads the rows from the ERP database.
 */
package com.ralvolor.wms.jkgl.client;

import com.ralvolor.wms.gui.ChoosePane;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.Vector;

import javax.swing.JTextField;

public final class ErpVoucherChoosePane extends ChoosePane {
    QueryPane qp;
    String subTableList;

    public ErpVoucherChoosePane(Object[] columns, String voucherID) {
        super(false, columns, "");
        // Sorts newest first, by the first and then the second selected column, both descending.
        orderFilter = "ORDER BY 1 DESC,2 DESC";
        subTableList = ClientUtil.getErpDataFetchSql("fetchAllSql", voucherID);
        // The backward scan stops just after the preceding space or comma, and the forward scan
        // stops at the next one. For example, "SELECT a.djrq, b.x" yields the field "a.djrq".
        int p = subTableList.indexOf("djrq");
        int from = p + 4;
        // locate the full column expression that contains "djrq"
        for (; --p > 0; ) {
            char c = subTableList.charAt(p);
            if (c == ' ' || c == ',') {
                p++;
                break;
            }
        }
        for (; from < subTableList.length(); from++) {
            char c = subTableList.charAt(from);
            if (c == ' ' || c == ',') break;
        }
        // When "djrq" is absent, or no space or comma precedes it, p ends at zero or below. No
        // query pane is built then, and getQueryPane returns null.
        if (p > 0) {
            String field = subTableList.substring(p, from);
            qp = new QueryPane();
            ZCDateTextField beginDate = new ZCDateTextField();
            ZCDateTextField endDate = new ZCDateTextField();
            beginDate.setDatePattern("yyyyMMdd");
            endDate.setDatePattern(beginDate.getDatePattern());
            RangeIndxPane dateRange = new RangeIndxPane(new JTextField[]{beginDate, endDate});
            beginDate.setDate(new Date());
            QueryItem qi = new QueryItem("单据日期时间范围", dateRange, field, (byte) 0);
            qi.setSelected(true);
            qp.addQueryItem(qi);
        }
    }

    /** 双击即选取（ChoosePane.closeOnSelect），不打开修改窗口 */
    protected boolean processDoubleClick(MouseEvent e) {
        return true;
    }

    public QueryPane getQueryPane() {
        return qp;
    }

    public void query(QueryEvent e) {
        String filter = e.getFilter();
        // A non-empty filter becomes an extra AND condition after the fetched SQL, inside the
        // parentheses. For example, "(SELECT ...\nAND <filter>)T", so the filter acts on the ERP
        // rows before the outer query sorts them.
        if (filter.length() > 0)
            tableList = new StringBuilder(String.valueOf('(')).append(subTableList).append("\nAND ").
                    append(filter).
                    append(")T").toString();
        else
            tableList = new StringBuilder(String.valueOf('(')).append(subTableList).append(")T").toString();
        // The filter is already inside tableList, so it is cleared before the superclass builds
        // its own SQL from the event.
        e.setFilter("");
        super.query(e);
    }

    protected void getQueryResult(String sql) {
        // A null result from the ERP query empties the table instead of loading rows.
        Vector data = ClientUtil.getResultSetFromERP(sql, null);
        if (data != null)
            loadDataToTable(data);
        else
            clearTable();
    }
}
