/*
 * Queries the view v_report_ybzCukxx for reviewed outbound records, sorted by confirmation time,
 * product and lpxx. It offers date, location, pallet, product and supplier filters.
 * Double-clicking the ckdh column opens the related records in module 10400002.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.bbgl.client.ReportPane;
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
 * 复核出库查询
 */
public class ReportFhckCx extends ReportPane {
	public ReportFhckCx() {
		super(new Object[] {
				"ckdh","cklx",
				"scsj","ckqrsj",
				"lpxx","gysjc","cpbh","cpmc",
				"cpgg1","xqsl","yqusl","ckqrsl",
				"js","bzl","jldw",
				"ckkw","tpbh","tpcrk","czr"
		}, "v_report_ybzCukxx", false);
		orderFilter = " ORDER BY ckqrsj,cpbh,lpxx";
	}

	@Override
	protected QueryPane getQueryPane() {
		// Only the scsj range starts selected, with ObjectFactory's default time range; all other
		// filters start off.
		QueryItem qi = createQueryItem("scsj", ObjectFactory.getDefaultRangeTime(), (byte) 0);
		qi.setSelected(true);qp.addQueryItem(qi);
		qi = createQueryItem("ckqrsj", ObjectFactory.getDefaultRangeTime(), (byte) 0);
		qp.addQueryItem(qi,true);
		qi = createQueryItem("ckkw", null,(byte) 4);
		qp.addQueryItem(qi);
		// The pallet and lpxx filters let the user choose between a right-anchored LIKE and an
		// exact match.
		qi = createQueryItem("tpbh",new FilterComp(new ComboItem[]{FilterComp.RIGHT_LIKE,FilterComp.EQUAL}), (byte) 0);
		qp.addQueryItem(qi,true);
		qi = createQueryItem("cpbh", null,(byte) 4);
		qp.addQueryItem(qi);
		qi = createQueryItem("cpmc", new JTextField(20), (byte) 0);
		qp.addQueryItem(qi,true);
		qi = createQueryItem("lpxx",new FilterComp(new ComboItem[]{FilterComp.RIGHT_LIKE,FilterComp.EQUAL}), (byte) 0);
		qp.addQueryItem(qi);
		// The supplier short name offers all four match modes, with exact match listed first.
		qi = createQueryItem("gysjc",new FilterComp(new ComboItem[]{FilterComp.EQUAL,FilterComp.RIGHT_LIKE,FilterComp.BOTH_LIKE,FilterComp.LEFT_LIKE}, new JTextField(20)), (byte) 0);
		qp.addQueryItem(qi,true);
		return qp;
	}

	@Override
	protected boolean processDoubleClick(MouseEvent e) {
		// The clicked cell is taken from the table's current selection.
		int clickedColumn = mainTable.getSelectedColumn();
		String field = "ckdh";
		if(clickedColumn==findColumn(field)){
			MainPaneRoot x=(MainPaneRoot)ClientUtil.getModulePane("10400002");
			// When module 10400002 is not available, the double-click is still treated as handled
			// but nothing opens.
			if(x!=null){
				int clickedRow = mainTable.getSelectedRow();
				String fieldValue = (String)mainTable.getValueAt(clickedRow,clickedColumn);
				String title = "选定单据 "+fieldValue+" 的拉动出库单";
				showLinkDataDialog(field, fieldValue, title, x);
			}
			return true;
		}
		// Double-clicks on other columns fall back to the parent behaviour.
		return super.processDoubleClick(e);
	}
}
