/*
 * Lists detail rows from v_report_cksydxx with a fixed column set, ordered by ysrq and filtered by
 * a date range, product name and product number. A double-click on a ysdh cell opens a linked view
 * of that document in another module.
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

public class KcSydMx extends ReportPane {

	public KcSydMx() {
		super(new Object[] { "ysdh", "ysrq", "wzlb", "zlzt", "cpbh", "cpmc",
				"lpxx", "scdw", "jldw", "jzl", "sl", "ghs", "kwbh", "xnkw",
				"bz" }, "v_report_cksydxx", false);
		orderFilter = "ORDER BY ysrq";
	}
	
	@Override
	protected void initColumnRender(){
		if(findColumn("wzlb")>=0)
			setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
		if(findColumn("zlzt")>=0)
			setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
		if(findColumn("xnkw")>=0)
			setColumnRenderer("xnkw", ObjectFactory.createDmMcRenderer("kwjbxx.xnkw"));
	}

	@Override
	protected QueryPane getQueryPane() {
		QueryItem qi = createQueryItem("ysrq", ObjectFactory.getDefaultRangeDate(), (byte) 0);
		qi.setGridWidth(3);
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi, 0);

		qi = createQueryItem("cpmc", new JTextField(20), (byte) 3);
		qp.addQueryItem(qi, 0);

		qi = createQueryItem("cpbh", new FilterComp(new ComboItem[] {
				FilterComp.EQUAL, FilterComp.RIGHT_LIKE }, new JTextField(10)),
				(byte) 0, 3);
		qp.addQueryItem(qi, true);
		
		return qp;
	}
	
	@Override
	protected boolean processDoubleClick(MouseEvent e){
		int clickedColumn = mainTable.getSelectedColumn();
		String field = "ysdh";
		// Only a double-click in the ysdh column opens the linked view; other columns fall through
		// to the inherited handling.
		if (clickedColumn == findColumn(field)) {
			MainPaneRoot x = (MainPaneRoot) ClientUtil.getModulePane("10300011");
			// If the module pane is not found nothing opens, yet the click still counts as
			// handled.
			if (x != null) {
				final int clickedRow = mainTable.getSelectedRow();
				// The ysdh cell value becomes the filter value and part of the title of the linked
				// dialog.
				final String fieldValue = (String) mainTable.getValueAt(clickedRow, clickedColumn);
				final String title = "选定单据 " + fieldValue + " 的库存损溢单";
				showLinkDataDialog(field, fieldValue, title, x);
			}
			return true;
		}
		return super.processDoubleClick(e);
	}

}
