/*
 * Lists pull-outbound instructions from v_拉动出库指令信息 for confirmation. The asrs flag picks the
 * column set and the filters (xnkw=0 or xnkw!=0). doModify asks for a new quantity on one row and
 * submits operation 2. doFinish confirms the selected rows one at a time with operation 6, then
 * refreshes.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.ralvolor.wms.cpgl.data.Ckzl;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryPane;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * 拉动出库指令的确认
 */
class KwCkQr extends MainPaneRoot {

	/**
	 * 显示机动任务/自动任务数据
	 */
	KwCkQr(boolean asrs) {
		// The null entries drop a column from the list for the other mode; tpcrk, wcsj and tpbh
		// appear only with asrs, czr only without it.
		super(new Object[]{
				"cpbh", "cpmc", "gysjc", "ckkw"
			, asrs?"tpcrk":null, "ckjs", "cksl", asrs?null:"czr", "ckqrzt", "ckqrsj"
			, "scsj", asrs?"wcsj":null, asrs?"tpbh":null
			, "zlbh", "ckdh", "jlh"}
		, "v_拉动出库指令信息"
		, new boolean[] {true, false, true, false, true, true});

		String filter = asrs?"xnkw=0":"xnkw!=0";
		defaultFilter = ClientUtil.appendBglbFilter(filter, "wzlb");
		orderFilter = "ORDER BY wcsj,ckqrzt,ckqrsj";
		// The asrs view starts with the additional condition zt=2.
		if(!asrs)
			initFilter = "ckqrzt=0 AND ckdzt=0";
		else
			initFilter = "ckqrzt=0 AND zt=2 AND ckdzt=0";
		cmdText[4] = "确认完成(K)";
		hideColumn("ckdh");
		hideColumn("jlh");
		setColumnRenderer("ckqrzt", ObjectFactory.createDmMcRenderer("ckzl.ckqrzt"));
		cmdText[2] = "修改数量(M)";
	}

	@Override
	protected QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();
		RangeIndxPane rangeTime = ObjectFactory.getDefaultRangeTime();

		qp.addQueryItem(createQueryItem("ckqrsj", rangeTime, (byte)0, 3));
		qp.addQueryItem(createQueryItem("cpbh", new JTextField(20), (byte)0));
		qp.addQueryItem(createQueryItem("lpxx", new JTextField(20), (byte)0), true);
		return qp;
	}

	@Override
	protected void doModify() {
		int row = getSelectedRow();
		String zlbh = (String)getValueAt(row, "zlbh");
		//如果已完成,则无法修改数量
		if("1".equals(getValueAt(row, "ckqrzt"))){
			// A row already confirmed ("1") is reselected and refused.
			mainTable.changeSelection(row, 0, false, false);
			ZCFixPanel.showMessageDialog(this, "不能操作已经完成的记录", JOptionPane.ERROR_MESSAGE);
			return;
		}
		int catalog = Catalog.YEWU_CPCKGL, opr = Constant.CKZL;
		Ckzl nw = new Ckzl();
		nw.setZlbh(zlbh);
		nw.cksl = (String)getValueAt(row, "cksl");
		// The dialog is prefilled with the current cksl and returns null on cancel, which leaves
		// without a request.
		nw.cksl = JOptionPane.showInputDialog(this, "请确认实际领用数量", nw.cksl);
		if(nw.cksl == null)
			return;
		nw.pzbh = (String)getValueAt(row, "ckdh");
		nw.setKwbh((String)getValueAt(row, "ckkw"));
		nw.jlh = getValueAt(row, "jlh");
		try{
			// Parsing and reformatting normalizes the input, for example "007" becomes "7". Values
			// such as "1.5" or "abc" throw, get reported, and nothing is sent.
			nw.cksl = Integer.toString(Integer.parseInt(nw.cksl));
		} catch(Exception ex){
			ZCFixPanel.showMessageDialog(this, new StringBuilder("非法数值 ").append(nw.cksl).toString());
			return;
		}
		ObjectFromServlet ofs = SecureAccesser.commitRequest(catalog, opr, new Object[]{Integer.valueOf(2), nw, nw});
		if(SecureAccesser.isSuccess(ofs, this))
			doRefresh();
	}

	@Override
	protected void doFinish() {
		if(!ZCFixPanel.isSure(this, "确定出库数量正确吗？"))
			return;
		int[] selectedRows = getSelectedRows();
		// 循环确认
		Ckzl nw = new Ckzl();
		// One Ckzl is reused across rows. The loop stops at the first failed request without
		// refreshing, while earlier rows already show "1".
		for(int row : selectedRows) {
			String zlbh = (String)getValueAt(row, "zlbh");
			nw.setZlbh(zlbh);
			nw.setKwbh((String)getValueAt(row, "ckkw"));
			nw.pzbh = (String)getValueAt(row, "ckdh");
			ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CPCKGL, Constant.CKZL, new Object[]{Integer.valueOf(6), nw, nw});
			if(!SecureAccesser.isSuccess(ofs, this))
				return;
			setValueAt("1", row, "ckqrzt");
		}
		doRefresh();
	}
}
