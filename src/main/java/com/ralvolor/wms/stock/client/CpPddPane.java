/*
 * Configures the product stock-count sheet screen on top of PddPane, giving it CpPddMxPane details
 * and a cell-selection dialog. loadPdmx asks the user for filters, combines them with the
 * warehouse name, fetches the matching rows from the server and loads them into the detail table.
 * Cancelling the dialog loads nothing.
 */
package com.ralvolor.wms.stock.client;

import com.ralvolor.wms.stock.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class CpPddPane extends PddPane {
	public CpPddPane() {
		super("cpPdd");
		super.setCatalog(Catalog.YEWU_CKCZ);
		super.setOpr(Constant.OPR_MT_PDD);
		moduleID = "10500004";
		// The module id is passed to the detail pane as well.
		getMx().setModuleID(moduleID);
	}

	protected DetailPane createDetailPane(boolean editable) {
		return new CpPddMxPane(editable);
	}

	protected void loadPdmx(Object spck, DetailPane detail) {
		StringBuffer filter = new StringBuffer("ckmc='");
		filter.append(FilterComp.regulateInput(spck.toString())).append("'");

		QueryPane qp = new QueryPane();
		QueryItem qi = createQueryItem("wzlb", ObjectFactory.createWzlbComboBox(), (byte) 1);
		qp.addQueryItem(qi, 0);
		// The xnkw filter is offered only when the config xtkz.qyxnkw equals "1".
		if ("1".equals(ClientUtil.getConfig("xtkz.qyxnkw"))) {
			qi = createQueryItem("xnkw", ObjectFactory.createDmMcComboBox("kwjbxx.xnkw"), (byte) 0);
			qi.setDefaultSelected(true);
			qp.addQueryItem(qi, 0);
		}
		qi = createQueryItem("zlzt", ObjectFactory.createZlztComboBox(), (byte) 0);
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi, 0);

		qp.addQueryItem(createQueryItem("cpbh", new JTextField(60), (byte) 4));
		qp.addQueryItem(createQueryItem("cpmc", new FilterComp(), (byte) 3));
		qp.addQueryItem(createQueryItem("cpgg1", null, (byte) 3));
		qp.addQueryItem(createQueryItem("gydw", null, (byte) 3));
		qp.addQueryItem(createQueryItem("pai", new FilterComp(new ComboItem[] { FilterComp.EQUAL, FilterComp.LE, FilterComp.GE }), (byte) 0, 3));
		boolean goOn = JOptionPane.showConfirmDialog(detail, qp, "请输入库位筛选条件", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
		if (!goOn)
			return;

		// When the user picks no wzlb, the default filter from ClientUtil.appendBglbFilter is
		// added instead, unless it is empty.
		if (!qp.isItemSelected("wzlb")) {
			String defaultFilter = ClientUtil.appendBglbFilter("", "wzlb");
			if (defaultFilter.length() > 0)
				filter.append(" AND ").append(defaultFilter);
		}

		String extraFilter = qp.getFilter();
		if (extraFilter.length() > 0)
			filter = filter.append(" AND ").append(extraFilter);
		ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(), Constant.OPR_GET_PDKW, filter);
		if (SecureAccesser.isSuccess(ofs, detail)) {
			detail.loadDataToTable((Vector) ofs.getReturnedValue());
		}
	}
}
