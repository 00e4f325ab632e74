/*
 * Lists rows of sc_gcgzb, hides rows with zt 2 and adds a computed zksc column, the hours between
 * rksj and ddsj. Delete and finish both read the selected row's zt and zlbh, refuse rows in state
 * 2 or 9, and ask for confirmation. They then send a map of keys to the server and remove the row
 * locally only when the server reports success. 模拟检测完成 works only on rows already in state 2 that
 * carry a qx location. It cross-checks that location's stock and kwjbxx record, then asks the
 * server for operation 8 and shows the Instruction it returns.
 */
package com.ralvolor.wms.scgl.client;

import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.scgl.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.stock.Instruction;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

public class Xjgz2 extends MainPaneRoot {
	public Xjgz2() {
		// MessageFormat fills the configured datediff template's placeholders with HOUR, rksj and
		// ddsj, and the result is aliased zksc so it appears as an ordinary column.
		super(new Object[] { "zlbh", new ComboItem("zt", "作业状态"), "tpbh",
				new ComboItem("ly", "出库库位"), "cpbh", "txm", "sl", "rksj",
				"scsj", "ddsj", MessageFormat.format(ClientUtil
						.getConfig("DB.function.datediff"), "HOUR", "rksj",
						"ddsj") + " AS zksc", "qx" }, "sc_gcgzb", new boolean[] {
				true, true, true, true, true, true }, null);

		super.initFilter = "zt!=2";

		super.orderFilter = "ORDER BY zlbh DESC";

		// Relabels the fifth inherited command button.
		cmdText[4] = "确认托盘已抵达(K)";

		setCatalog(Catalog.YEWU_SCGL);

		setOpr(Constant.OPR_MT_SCGZJL);

		defaultFilter = ClientUtil.appendZlztFilter(null, "zlzt");
	}

	protected void initColumnRender() {
		setColumnRenderer("zt", ObjectFactory
				.createDmMcRenderer("SC_GCGZB.ZT"));
		setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
	}

	protected void doDelete() {
		int row = getSelectedRow();
		// zt is held as a String in the table model and parsed here; a non-numeric or missing
		// value throws NumberFormatException before any check runs.
		Integer zt = (Integer.valueOf((String) getValueAt(row, "zt")));
		// 状态 2、9：已抵达、已交接
		if (zt == 2 || zt == 9) {
			ZCFixPanel.showMessageDialog(this, "不能删除“已抵达”或“已交接”的记录",
					0);
			return;
		}

		if (!ZCFixPanel.isSure(this, "是否确定删除选定记录对应的整个作业任务？"))
			return;

		// zt and zlbh form the only argument of request code 3; the row is removed from the view
		// only if that request returns true.
		Map mp = new HashMap();
		mp.put("zt", zt);
		mp.put("zlbh", new Integer((String) getValueAt(row, "zlbh")));
		if (request(3, new Object[] { mp }))
			deleteSelectedRow();
	}

	protected void doFinish() {
		int row = getSelectedRow();
		Integer zt = (Integer.valueOf((String) getValueAt(row, "zt")));
		if (zt == 2 || zt == 9) {
			ZCFixPanel.showMessageDialog(this, "选定的作业指令已抵达",
					0);
			return;
		}
		Map mp = new HashMap();
		mp.put("zt", zt);
		mp.put("zlbh", new Integer((String) getValueAt(row, "zlbh")));

		// An empty qx is allowed: the qx location check below is skipped and only the source
		// location ly is checked.
		String qx = (String) getValueAt(row, "qx");
		if (!ZCFixPanel.isSure(this, "是否确定选定作业指令对应托盘已经抵达 " + qx + " ？"))
			return;

		String sql;
		Map kwxx;

		if (!ClientUtil.isNull(qx)) {
			mp.put("qx", qx);

			// 检测当前库位的状态
			sql = "SELECT xnkw,检测设备状态 FROM kwjbxx WHERE kwbh=?";
			kwxx = ClientUtil.getSingleRow(sql, qx);
			// The check applies only when the location's xnkw is "3". A status ending in 103 needs
			// an extra confirmation, and declining it cancels the whole finish.
			if ("3".equals(kwxx.get("xnkw"))) {
				String sbzt = (String) kwxx.get("检测设备状态");
				if (sbzt.endsWith("103")
						&& !ZCFixPanel.isSure(this, "库位 " + qx
								+ " 上检测柜状态为无托盘，确认继续？"))
					return;
			}
		}

		String ly = (String) getValueAt(row, "ly");
		mp.put("ly", ly);

		// 检测当前库位的状态
		sql = "SELECT xnkw,检测设备状态 FROM kwjbxx WHERE kwbh=?";
		kwxx = ClientUtil.getSingleRow(sql, ly);
		// The source location gets the same kind of check, but here the status suffix that needs
		// confirmation is 503.
		if ("3".equals(kwxx.get("xnkw"))) {
			String sbzt = (String) kwxx.get("检测设备状态");
			if (sbzt.endsWith("503")
					&& !ZCFixPanel.isSure(this, "库位 " + ly
							+ " 上检测柜状态为有托盘，确认继续？"))
				return;
		}

		// Sends operation 5 straight through SecureAccesser with the same catalog and operation as
		// the pane, instead of going through request.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_SCGL,
				Constant.OPR_MT_SCGZJL, new Object[] {
						Integer.valueOf(5),
						mp });
		if (SecureAccesser.isSuccess(ofs, this))
			deleteSelectedRow();

	}

	protected Action[] getOtherCommands() {
		// Both actions name 模拟检测完成 as the method to call, so they run the same handler; both start
		// disabled.
		ZCAction act = new MethodCallAction("模拟检测完成", this, "模拟检测完成");
		act.setEnabled(false);
		ZCAction act2 = new MethodCallAction("执行任务", this, "模拟检测完成");
		act2.setEnabled(false);
		return (new Action[] { act, act2 });
	}

	public void 模拟检测完成(ZCAction act) {
		int row = getSelectedRow();
		Integer zt = Integer.valueOf((String) getValueAt(row, "zt"));
		// Requires zt to be exactly 2, so a row must first pass doFinish; state 9 is rejected here
		// too.
		if (zt != 2) {
			ZCFixPanel.showMessageDialog(this, "请先确认完成", 0);
			return;
		}

		String qx = (String) getValueAt(row, "qx");
		if (ClientUtil.isNull(qx)) {
			ZCFixPanel.showMessageDialog(this, "操作的并不是入检测柜库位的转库指令");
			return;
		}

		String tpbh = (String) getValueAt(row, "tpbh");

		// One row joining the stock record and the location record for qx. A null result means no
		// stock is recorded there.
		String sql = "SELECT a.tpbh,b.sfsd,b.xnkw,b.检测设备状态 FROM cpkcxx a JOIN kwjbxx b ON a.kwbh=b.kwbh WHERE a.kwbh=?";
		Map kwxx = ClientUtil.getSingleRow(sql, qx);
		if (kwxx == null) {
			ZCFixPanel.showMessageDialog(this, "库位 " + qx + " 未记录有库存");
			return;
		}

		String tpbh2 = (String) kwxx.get("tpbh");
		// The pallet recorded at qx must be the same as the row's tpbh; otherwise the operation
		// stops.
		if (!tpbh2.equals(tpbh)) {
			ZCFixPanel.showMessageDialog(this, "库位 " + qx + " 上当前记录的是另一个托盘号 " + tpbh2);
			return;
		}

		// Only a location with sfsd "0" and xnkw "3" may proceed. Any status other than exactly
		// "1503" needs confirmation.
		if (!"0".equals(kwxx.get("sfsd"))) {
			ZCFixPanel.showMessageDialog(this, "库位 " + qx + " 已经被锁定");
			return;
		}

		if (!"3".equals(kwxx.get("xnkw"))) {
			ZCFixPanel.showMessageDialog(this, "库位 " + qx + " 并不是检测柜库位");
			return;
		}

		if (!"1503".equals(kwxx.get("检测设备状态"))
				&& !ZCFixPanel.isSure(this, "库位 " + qx
						+ " 上检测柜状态不是自动有盘搁置状态，是否确认继续？"))
			return;

		// The server receives the current user's yhm plus the location and pallet. A null returned
		// Instruction means none was generated, and the message points the user at a possible lock
		// on qx.
		Map mp = new HashMap();
		mp.put("yhm", UserInfoData.single.getYhm());
		mp.put("kwbh", qx);
		mp.put("tpbh", tpbh);
		ObjectFromServlet ofs = SecureAccesser.commitRequest(
				Catalog.YEWU_SCGL, Constant.OPR_MT_SCGZJL,
				new Object[] {
						Integer.valueOf(8),
						mp });

		if (SecureAccesser.isSuccess(ofs, this)) {
			Instruction ret = (Instruction) ofs.getReturnedValue();
			if (ret == null)
				ZCFixPanel.showMessageDialog(this, "未能生成出库指令，请确认库位 " + qx
						+ " 是否被锁定");
			else
				ZCFixPanel.showMessageDialog(this, "已生成出库指令 " + ret);
		}
	}

	protected QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();

		QueryItem qi;

		RangeIndxPane rangeDate = ObjectFactory
				.createDateRange(ObjectFactory.TYPE_BEGIN_DATE.YEASTERDAY);
		// The rq date range starts from yesterday and is the only item preselected by default.
		qi = createQueryItem("rq", rangeDate, (byte) 0,
				3);
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi);

		qi = createQueryItem("scsj", ObjectFactory.getDefaultRangeTime(),
				(byte) 0, 3);
		qp.addQueryItem(qi);

		qi = createQueryItem("ddsj", ObjectFactory.getDefaultRangeTime(),
				(byte) 0, 3);
		qp.addQueryItem(qi);

		// Pallet input takes match mode 3, while the other items use 0.
		qp.addQueryItem(createQueryItem("tpbh",
				ObjectFactory.createPalletNoInput(), (byte) 3));

		qp.addQueryItem(
				createQueryItem("zlbh", new ZCIntTextField(),
						(byte) 0), true);

		qp.addQueryItem(createQueryItem("ly", null, (byte) 0));

		qp.addQueryItem(createQueryItem("qx", null, (byte) 0),
				true);

		qp.addQueryItem(createQueryItem("cpbh", null, (byte) 0));

		qp.addQueryItem(
				createQueryItem("zlzt", ObjectFactory.createZlztComboBox(),
						(byte) 0), true);

		qp.addQueryItem(createQueryItem("zt", ObjectFactory
				.createDmMcComboBox("SC_GCGZB.ZT"), (byte) 0));

		return qp;
	}
}
