/*
 * Shows one row per record of v_report_blpckcx with the listed columns, ordered by shrq. The query
 * pane offers a preselected shrq date range, cpmc and a cpbh filter. Double-clicking a ckdh cell
 * opens the matching records in another module, filtered on that value.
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
 * 不良品出库明细表
 */

public class BlpCkMx extends ReportPane {
    public BlpCkMx() {
        super(new Object[]{"ckdh", "shrq", "wzlb", "cpbh", "cpmc", "lpxx", "scdw", "jldw", "jzl", "sl", "shdw", "yhm"},
                "v_report_blpckcx", false);
        super.orderFilter = "ORDER BY shrq";
    }
    /**
     * qp is the superclass's pane; the items are added to it here and the same pane is returned.
     */
    protected QueryPane getQueryPane() {
        QueryItem qi = createQueryItem("shrq", ObjectFactory.getDefaultRangeDate(),
                (byte) 0);
        qi.setGridWidth(3);
        qi.setDefaultSelected(true);
        qp.addQueryItem(qi, 0);
        qi = createQueryItem("cpmc", new JTextField(20), (byte) 3);
        qp.addQueryItem(qi, 0);
        
        qi = createQueryItem("cpbh", new FilterComp(new ComboItem[]{FilterComp.EQUAL, FilterComp.RIGHT_LIKE}, new JTextField(10)), (byte) 0, 3);
        qp.addQueryItem(qi, true);
        return qp;
    }
    
    protected boolean processDoubleClick(MouseEvent e) {
        int clickedColumn = mainTable.getSelectedColumn();
        String field = "ckdh";
        // The selected view column is compared with findColumn for ckdh; a double-click on any
        // other column goes to the superclass handling.
        if(clickedColumn == findColumn(field)) {
            MainPaneRoot x = (MainPaneRoot)ClientUtil.getModulePane("10400008");
            // If the module pane isn't found nothing opens, but true is still returned, so the
            // superclass handling is skipped as well.
            if(x != null) {
                int clickedRow = mainTable.getSelectedRow();
                // The clicked ckdh string goes into both the dialog title and the ckdh value
                // queried in the linked module.
                String fieldValue = (String)mainTable.getValueAt(clickedRow, clickedColumn);
                String title = new StringBuilder("选定单据 ").append(fieldValue).append(" 的不良品出库单").toString();
                String queryField = "ckdh";
                showLinkDataDialog(queryField, fieldValue, title, x);
            }
            return true;
        } else {
            return super.processDoubleClick(e);
        }
    }

}
