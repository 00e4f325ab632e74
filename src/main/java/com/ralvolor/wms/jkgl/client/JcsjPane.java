/*
 * Shows rows of ERP_WMS_JCSJ with status, operation-type and category codes rendered as names,
 * filtered to zt=0 by default. Delete marks each eligible selected record as status 3 through
 * YEWU_JKGL request 3. Three extra commands talk to YEWU_JCSJ. Request 1 downloads data for the
 * current user. Request 4 clears records up to a given issue date. Request 5 reads or sets the
 * auto-download interval.
 */
package com.ralvolor.wms.jkgl.client;

import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCDoubleTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
* @description:基础设施的接收查询
*
*/
@SuppressWarnings("serial")
public class JcsjPane extends TablePane {

	/**
	 * Used as a column renderer copy, as the model of the status query combo, and by doDelete to
	 * display the name of code 0.
	 */
	private final ZCRenderer rdrZt = ObjectFactory.createDmMcRenderer("JCSJZT");

	private final ZCRenderer rdrCzlx = ObjectFactory.createDmMcRenderer("CZLX");
	
	private final ZCRenderer rdrSjlb = ObjectFactory.createDmMcRenderer("JCSJLB");
	 
	public JcsjPane() {
		// Plain strings are bare column keys, while ComboItem pairs a key with its caption. zbjlh
		// is hidden below.
		super(new Object[] {"zbjlh",new ComboItem("xfsj", "下发时间"),new ComboItem("sjlb", "数据类别"),new ComboItem ("czlx", "操作类型"), new ComboItem("cs", "参数"), "zt", new ComboItem("fksj", "反馈时间"), "bz"}, 
			"ERP_WMS_JCSJ", new boolean[]{true,false, false, true, false, true}, null);

		// Each column gets a copy, so the original renderers stay separate from the table for use
		// by the query combos and messages.
		setColumnRenderer("zt", rdrZt.copy());
		setColumnRenderer("czlx", rdrCzlx.copy());
		setColumnRenderer("sjlb", rdrSjlb.copy());
		hideColumn("zbjlh");
		// Also used by doRefresh, so a refresh returns to the zt=0 rows.
		initFilter = "zt=0";
		mainTable.setVisibleRowCount(15);
		mainTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		cmdText[3] = "不接收";
	}

	protected void doRefresh() {
		query(new QueryEvent(initFilter));
	}

	protected void doDelete() {
		// Only a row whose zt equals the string "0" passes. The message names code 0 through
		// rdrZt.
		Map arg =MainPaneHelper.constructSelectedRow(this);
		if (!"0".equals(arg.get("zt"))) {
			ZCFixPanel.showMessageDialog(this,
				new StringBuilder("只能处理状态为“").append(rdrZt.getShow("0")).append("”的记录").toString());
			return;
		}
		if (!ZCFixPanel.isSure(this,"确定不再需要下载选中记录吗？")) {
			return;
		}
		// zt is set to Integer 3 in the row map before it is sent as request 3. On success, only
		// the row at getSelectedRow, the lowest selected index, is removed locally, without
		// re-querying.
		arg.put("zt", new Integer(3));
		ObjectFromServlet ofs = SecureAccesser.commitRequest
			(Catalog.YEWU_JKGL, 3, arg);
		if (SecureAccesser.isSuccess(ofs, this))
			mainTableModel.removeRow(mainTable.getSelectedRow());
	}

	protected QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();
		qp.addQueryItem(createQueryItem("czlx", new ZCComboBox(rdrCzlx), (byte) 0));
		// The status criterion is pre-selected, matching initFilter. cs, xfsj and bz each span
		// three grid columns, and xfsj takes a date range.
		QueryItem qi = createQueryItem("zt", new ZCComboBox(rdrZt), (byte) 0);
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi);
		qi = createQueryItem("sjlb", new ZCComboBox(rdrSjlb), (byte) 0);
		qp.addQueryItem(qi,true);
		qi = createQueryItem("cs", null, (byte) 3);
		qi.setGridWidth(3);
		qp.addQueryItem(qi);
		qi = createQueryItem("xfsj", ObjectFactory.createDateRange(), (byte) 1);
		qi.setGridWidth(3);
		qp.addQueryItem(qi);
		qi = createQueryItem("bz", null, (byte) 3);
		qi.setGridWidth(3);
		qp.addQueryItem(qi);
		return qp;
	}

	protected Action[] getOtherCommands() {
		// The third argument names the method of this pane to call, so renaming download, del or
		// autoDownload requires changing these strings.
		Action download = new MethodCallAction("下载数据(C)", this, "download");
		Action delete = new MethodCallAction("清除历史记录(G)", this, "del");
		Action autoDownload = new MethodCallAction("自动下载(L)", this, "autoDownload");
		return new Action[]{download, delete, autoDownload};
	}
	
	public void download(ZCAction action)
	{		
		Map arg = new HashMap();
		// Sends the current user's yhm as request 1. On success the table is emptied, and on
		// failure nothing changes locally.
		arg.put("yhm", PurviewManager.single.getUser().getYhm());		
		ObjectFromServlet ofs = SecureAccesser.commitRequest
			(Catalog.YEWU_JCSJ, 1, arg);
		if (SecureAccesser.isSuccess(ofs, this))
		{
			mainTableModel.setNumRows(0);
			return;
		}
	}
	public void del(ZCAction action)
	{
		Map arg = new HashMap();

		JTextField txtMaxDate = new ZCDateTextField();
		// The date field is shown inside the confirmation dialog, and ok is false when the user
		// cancels.
		boolean ok = ZCFixPanel.isSure(this,new Object[]{"请输入要清除的最大下发日期\n此日期以前非就绪状态的记录将被清除",txtMaxDate});
		if (ok) {
			String MaxDate = txtMaxDate.getText().trim();
			// A blank date after trimming is refused. Otherwise the text is sent unchanged under
			// key MaxDate as request 4.
			if (MaxDate.equals("")) {
				ZCFixPanel.showMessageDialog(this,"请输入正确的日期格式, 不能为空!");
				return;
			}
			
			arg.put("MaxDate", MaxDate);
			ObjectFromServlet ofs = SecureAccesser.commitRequest
			(Catalog.YEWU_JCSJ, 4, arg);
			if (SecureAccesser.isSuccess(ofs, this))
				ZCFixPanel.showMessageDialog(this,"完成清除");				
		}
	}
	
	public void autoDownload(ZCAction action){
		Double oldValue = null;
		// Request 5 with a null argument reads the current interval. A failure or a null value
		// ends the method before any dialog appears.
		ObjectFromServlet ofs = SecureAccesser.commitRequest
			(Catalog.YEWU_JCSJ, 5, null);
		if (SecureAccesser.isSuccess(ofs, this)) {
			oldValue = (Double) ofs.getReturnedValue();
		}
		if (oldValue == null) return;
	
		ZCDoubleTextField txtInterval = new ZCDoubleTextField(0.0, 60.0, 1, 5);
		txtInterval.setValue(oldValue);
		boolean ok = ZCFixPanel.isSure(this,
			new Object[]{"间隔如下分钟，自动处理一次下载操作\n0表示关闭自动作废功能", txtInterval},
			action.getName());
		if (!ok) return;
	
		Double newValue = txtInterval.getValue();
		// Nothing is sent when the field is empty or unchanged. For example, old 5.0 and new 5.0
		// returns here, while new 10.0 sends Double 10.0 as request 5 to store it.
		if (newValue == null || newValue.equals(oldValue)) return;
		ofs = SecureAccesser.commitRequest
			(Catalog.YEWU_JCSJ, 5, newValue);
		if (SecureAccesser.isSuccess(ofs, this)) {
			ZCFixPanel.showMessageDialog(this, "成功设定");
		}
	}
}
