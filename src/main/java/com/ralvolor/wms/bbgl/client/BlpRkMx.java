/*
 * Lists defective-goods receipt records from the v_report_blprkcx view, sorted by ysrq, with
 * filters on date range, cpmc and cpbh. Double-clicking a ysdh cell opens the receipt documents
 * for that value in a linked dialog built on the pane of module 10400009.
 */
package com.ralvolor.wms.bbgl.client;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.event.MouseEvent;

import javax.swing.JTextField;

/**
 * 不良品入库信息
 */
public class BlpRkMx extends ReportPane {
    public BlpRkMx() {
        super(new Object[]{
                "ysdh",
                "ysrq",
                "wzlb", 
                "cpbh", "cpmc",
                "lpxx",
                "scdw", "jldw", "jzl",
                "sl",
                "ghs", "yhm"
        }, "v_report_blprkcx", false);
        this.orderFilter = "ORDER BY ysrq";
    }

    @Override
    protected QueryPane getQueryPane() {
        // The date range is preselected, so queries start limited to the default range.
        QueryItem qi = createQueryItem("ysrq", ObjectFactory.getDefaultRangeDate(), (byte) 0);
        qi.setGridWidth(3);
        qi.setDefaultSelected(true);
        qp.addQueryItem(qi, 0);
        qi = createQueryItem("cpmc", new JTextField(20), (byte) 3);
        qp.addQueryItem(qi, 0);
        qi = createQueryItem("cpbh", new FilterComp(new ComboItem[]{
                FilterComp.EQUAL, FilterComp.RIGHT_LIKE}, new JTextField(10)), (byte) 0, 3);
        qp.addQueryItem(qi, true);
        return qp;
    }

    @Override
    protected boolean processDoubleClick(MouseEvent e) {
        int clickedColumn = mainTable.getSelectedColumn();
        String field = "ysdh";
        if (clickedColumn == findColumn(field)) {
            final MainPaneRoot x = (MainPaneRoot) ClientUtil.getModulePane("10400009");
            if (x != null) {
                int clickedRow = mainTable.getSelectedRow();
                String fieldValue = (String) mainTable.getValueAt(clickedRow, clickedColumn);
                String title = "选定单据 " + fieldValue + " 的不良品入库单";
                showLinkDataDialog(field, fieldValue, title, x);
            }
            return true;
        }
        return super.processDoubleClick(e);
    }
}
