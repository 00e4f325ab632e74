/*
 * Builds a pick-confirmation screen out of polling table panes. On first attach, the top-level
 * panel reads the user's permission bits for moduleID. Each set bit adds four station panes of one
 * area, grouped into tabs by area, and one pane for all pending rows is always added. Each
 * PendingOutPane starts a daemon thread on addNotify that calls doLogic every 200 ms until
 * removeNotify clears readThread. A station pane asks the server for its latest instruction and
 * loads only that instruction's rows. The all pane simply reruns its query.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.cpgl.data.Ckzl;
import com.ralvolor.wms.stock.client.ExecuteAction;
import com.ralvolor.wms.stock.client.InstructionExecutable;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.GenericEditor;
import com.solrinix.swing.query.QueryEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class LkFhckQr extends JPanel {
	/**
	 * Must be set before the panel is first attached, because addNotify looks up the purview for
	 * this ID.
	 */
	private String moduleID;

	public String getModuleID() {
		return moduleID;
	}

	public void setModuleID(String moduleID) {
		this.moduleID = moduleID;

	}

	public LkFhckQr() {
		super(new BorderLayout());
		if (SecureAccesser.countServletURLs() == 1) {
			String wmcsServer = ClientUtil.getConfig("wcs-server");
			boolean containsProtocol = false;
			if (wmcsServer.indexOf("://") > 0) {
				containsProtocol = true;
			}
			String port = ClientUtil.getConfig("wcs-server-port");
			if (port == null) {
				port = Integer.toString(8080);
			}
			String path = "/wcs/servlet/wcs";
			StringBuffer url = new StringBuffer();
			if (!containsProtocol) {
				url.append("http").append("://");
			}
			url.append(wmcsServer);
			if (port.length() > 0) {
				url.append(':').append(port);
			}
			if (path.length() > 0) {
				url.append(path);
			}
			SecureAccesser.addServiceURL(url.toString());
		}
		setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		putClientProperty("iconifiable", Boolean.FALSE);
	}

	public void addNotify() {
		// Panes are built only while the panel is empty, so re-attaching it does not duplicate
		// them.
		if (getComponentCount() == 0) {
			// Bits 0x2, 0x4 and 0x8 each add the four stations of one area. Example: pv = 6 adds
			// 1L1..1L4 and 2L1..2L4.
			int pv = PurviewManager.single.getPurview(moduleID).getQx();
			List<PendingOutPane> gws = new ArrayList();
			if ((pv & 0x2) != 0) {
				gws.add(new PendingOutPane("1L1"));
				gws.add(new PendingOutPane("1L2"));
				gws.add(new PendingOutPane("1L3"));
				gws.add(new PendingOutPane("1L4"));
			}
			if ((pv & 0x4) != 0) {
				gws.add(new PendingOutPane("2L1"));
				gws.add(new PendingOutPane("2L2"));
				gws.add(new PendingOutPane("2L3"));
				gws.add(new PendingOutPane("2L4"));
			}
			if ((pv & 0x8) != 0) {
				gws.add(new PendingOutPane("3L1"));
				gws.add(new PendingOutPane("3L2"));
				gws.add(new PendingOutPane("3L3"));
				gws.add(new PendingOutPane("3L4"));
			}

			JTabbedPane 所有区域 = new JTabbedPane();
			JPanel 单个区域 = null;
			char 前次区域ID = 0;
			// Panes are grouped by the first character of their id. A new tab opens whenever that
			// character changes, so this relies on gws being added area by area.
			for (PendingOutPane x : gws) {
				char 区域ID = x.id.charAt(0);
				if (前次区域ID != 区域ID) {
					前次区域ID = 区域ID;
					单个区域 = new JPanel();
					单个区域.setLayout(new BoxLayout(单个区域, 1));
					所有区域.addTab("分拣区" + 区域ID, 单个区域);
				}
				单个区域.add(x);
				// Justification 5 and position 2 are TitledBorder's TRAILING and TOP.
				x.setBorder(new TitledBorder(BorderFactory.createLineBorder(Color.BLUE, 2), x.id, 5, 2));
			}
			// Two or more areas use the tabbed pane; a single area's panel is added directly with
			// its own titled border; with no permission bits nothing goes at the top.
			if (所有区域.getTabCount() > 1) {
				add(所有区域, "First");
			} else if (所有区域.getTabCount() > 0) {
				单个区域.setBorder(new TitledBorder("分拣区" + 前次区域ID));
				add(单个区域, "First");
			}

			// The all pane, with a null id, is always added, in the BorderLayout center.
			PendingOutPane all = new PendingOutPane(null);
			TitledBorder tb = BorderFactory.createTitledBorder("所有待出库信息");
			tb.setTitleJustification(2);
			all.setBorder(tb);
			add(all);
		}
		super.addNotify();
	}

	class PendingOutPane extends MainPaneRoot implements Runnable, InstructionExecutable {
		final String id;
		private volatile Thread readThread;
		private volatile boolean busy;
		private final JLabel lblMsg = new JLabel();

		PendingOutPane(String id) {
			// The columns depend on id: zt, wzlb and ykcs are listed only for the all pane, jlh
			// only for a station pane. The flag array is also derived from id.
			super(new Object[] { "zlbh", "zlx", "cpbh", "cpmc", "lpxx", "ckmc", "ckkw", new ComboItem("zsl", "共有数量"), new ComboItem("zjs", "共有箱数"), "bzl", "cksl", "ckjs", id != null ? null : "zt",
					"ckdh", "tpbh", id != null ? "jlh" : null, id == null ? "wzlb" : null, id == null ? "ykcs" : null }, "v_拉动出库指令信息", new boolean[] { id == null, false, false, false, id != null });
			this.id = id;
			setLoadDataByAnotherThread(false);
			if (id != null) {
				// A station pane lists rows with zt=2, ckdzt=0 and ckqrzt=0 whose tpcrk equals
				// this station's id.
				this.defaultFilter = ("zt=2 AND ckdzt=0 AND ckqrzt=0 AND tpcrk='" + id + "'");
				hideColumn("jlh");
				mainTable.setVisibleRowCount(2);
				cmdText[4] = "确认拣选完毕";
				int indexSl = getModelIndexColumn("cksl");
				int indexJs = getModelIndexColumn("ckjs");
				JTextField txtInput = ObjectFactory.createJsField();
				// Alignment 11 is SwingConstants.TRAILING, putting numbers on the right.
				txtInput.setHorizontalAlignment(11);
				GenericEditor ge = new GenericEditor(txtInput);
				mainTable.getColumn("ckjs").setCellEditor(ge);
				txtInput = ObjectFactory.createSlTextField();
				txtInput.setHorizontalAlignment(11);
				ge = new GenericEditor(txtInput);
				mainTable.getColumn("cksl").setCellEditor(ge);
				mainTableModel.setCellEditable(indexSl, true);
				mainTableModel.setCellEditable(indexJs, true);
				// Makes quantity and piece count editable and keeps them converted into each other
				// through the bzl column.
				ClientUtil.autoConvertJsAndSl(mainTableModel, indexSl, indexJs, getModelIndexColumn("bzl"));
			} else {
				// The all pane lists rows whose zt is not 2, through ClientUtil.appendBgckFilter
				// on wzlb, sorted by cpbh and gysjc.
				this.defaultFilter = ClientUtil.appendBgckFilter("zt!=2 AND ckdzt=0", "wzlb");
				setColumnRenderer("zt", ObjectFactory.createZtRenderer());
				mainTable.setVisibleRowCount(15);
				setMultiSelectionEnabled(true);
				this.orderFilter = "ORDER BY cpbh,gysjc";
			}
			hideColumn("ckdh");
			hideColumn("ckmc");
			this.lblMsg.setPreferredSize(new Dimension(500, 20));
		}

		protected void doFinish() {
			// Ends editing first so a value still in the cell editor is read as cksl.
			mainTable.endCellEditing();
			int[] selectedRows = getSelectedRows();
			Ckzl nw = new Ckzl();
			// One Ckzl object is refilled and committed with code 6 once per selected row. The
			// first failure returns without a refresh, after earlier rows have already been sent.
			for (int i : selectedRows) {
				String zlbh = (String) getValueAt(i, "zlbh");
				nw.setZlbh(zlbh);
				nw.setKwbh((String) getValueAt(i, "ckkw"));
				nw.pzbh = ((String) getValueAt(i, "ckdh"));
				nw.cksl = ((String) getValueAt(i, "cksl"));
				nw.jlh = getValueAt(i, "jlh");
				ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CPCKGL, Constant.CKZL, new Object[] { Integer.valueOf(6), nw, nw });
				if (!SecureAccesser.isSuccess(ofs, this)) {
					return;
				}
			}
			doRefresh();
		}

		public void addNotify() {
			super.addNotify();
			try {
				((JPanel) getComponent(1)).add(this.lblMsg, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Each attach clears busy and starts a fresh daemon thread; run() loops only while
			// readThread is that thread.
			this.busy = false;
			this.readThread = new Thread(this, getClass().getName());
			this.readThread.setDaemon(true);
			this.readThread.start();
		}

		public void removeNotify() {
			// busy blocks loading at once, and nulling readThread ends the old loop at its next
			// check.
			this.busy = true;
			super.removeNotify();
			this.readThread = null;
		}

		private void doLogic() {
			// The all pane just reruns its query with an empty condition every cycle.
			if (this.id == null) {
				query(new QueryEvent(""));
				return;
			}
			ObjectFromServlet ofs = SecureAccesser.commitRequest(1, 99, 38, this.id);
			if (ofs.isSuccess()) {
				Instruction result = (Instruction) ofs.getReturnedValue();
				// No current instruction for the station empties the table.
				if (result == null) {
					mainTableModel.setNumRows(0);
					return;
				}
				int instNo = result.getNo();
				// If the instruction is already shown, the label gets totals of other pending
				// instructions with the same cpbh and lpxx. It returns without querying. Otherwise
				// the rows for zlbh=instNo are loaded, unless busy.
				for (int row = mainTableModel.getRowCount() - 1; row >= 0; row--) {
					if (ClientUtil.intValue(getStringValueAt(row, "zlbh")) == instNo) {
						String cpbh = getStringValueAt(row, "cpbh");
						String lpxx = getStringValueAt(row, "lpxx");
						String sql = "SELECT SUM(cksl) sl,SUM(ckjs) js FROM v_拉动出库指令信息\nWHERE zt!=2 AND ckdzt=0 AND zlbh!=? AND cpbh=? AND lpxx=?";
						ObjectFromServlet ofs2 = SecureAccesser.commitRequest(MainPaneRoot.SQL_SERVICE, 3, new Object[] { sql, new Object[] { Integer.valueOf(instNo), cpbh, lpxx } });
						if (ofs2.isSuccess()) {
							Map otherInfo = (Map) ofs2.getReturnedValue();
							if (otherInfo != null) {
								Object xs = otherInfo.get("sl");
								if (!ClientUtil.isNull(xs)) {
									this.lblMsg.setText(new StringBuilder().append("在途箱数 ").append(otherInfo.get("js")).append(", 在途数量 ").append(xs).toString());
								}
							}
						} else {
							this.lblMsg.setText((String) ofs2.getReturnedValue());
						}
						return;
					}
				}
				if (!this.busy) {
					query(new QueryEvent(new StringBuilder().append("zlbh=").append(instNo).toString()));
				}
			} else {
				Color old = this.lblMsg.getForeground();
				// The colour alternates between red and orange on repeated failures, so each new
				// error is visibly different.
				this.lblMsg.setForeground(Color.red.equals(old) ? Color.orange : Color.red);
				this.lblMsg.setText(new StringBuilder().append("取设备最近作业指令信息出错：").append(ofs.getReturnedValue()).toString());
			}
		}

		protected void getQueryResult(String sql) {
			this.lblMsg.setText("");
			this.pageData.setSqlQuery(sql);
			// Rows equal to the current data vector are not reloaded, so the 200 ms polling does
			// not reset the table or its selection. A failure shows the message and clears the
			// table.
			ObjectFromServlet ofs = SecureAccesser.commitRequest(65535, 3, sql);
			if (ofs.isSuccess()) {
				Vector rawDataFromServer = (Vector) ofs.getReturnedValue();
				if (!this.busy) {
					if (rawDataFromServer.equals(this.mainTableModel.getDataVector())) {
						return;
					}
					super.loadDataToTable(rawDataFromServer);
				}
			} else {
				this.lblMsg.setText((String) ofs.getReturnedValue());
				clearTable();
			}
		}

		public void run() {
			// Each pass runs doLogic only when not busy and a user is logged in. Exceptions are
			// printed and polling continues; an interrupt during the sleep ends the thread.
			while (this.readThread == Thread.currentThread()) {
				try {
					if ((!this.busy) && (SecureAccesser.getUser() != null)) {
						doLogic();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		protected Action[] getOtherCommands() {
			// Only the all pane, for users with command right 128 on module 10400005, offers the
			// early pallet fetch action.
			if ((this.id == null) && (ClientUtil.hasCommandRight("10400005", 128))) {
				ExecuteAction ea = new ExecuteAction(this, "提前取托盘");
				ea.putValue("type", "整盘出库");
				return new Action[] { ea };
			}
			return null;
		}

		public void executeSelectedInst(Action a) {
			// The type comes from the action but changes to "拣选出库" when the summed ckzl quantity
			// for the instruction is below ykcs. Example: 20 against 50 stock makes it a picking
			// instruction.
			int row = getSelectedRow();
			String zlbh = getStringValueAt(row, "zlbh");
			String type = (String) a.getValue("type");
			Instruction inst = new Instruction(Integer.parseInt(zlbh));
			String sql = "SELECT SUM(Z.sl)cksl FROM ckzl Z WHERE Z.zlbh=?";
			String result = ClientUtil.getSingleField(sql, zlbh);
			double cksl = ClientUtil.doubleValue(result);
			double kcsl = ClientUtil.doubleValue(getValueAt(row, "ykcs"));
			if (cksl < kcsl) {
				type = "拣选出库";
			}
			inst.setType(type);
			inst.setCarrier((String) getValueAt(row, "tpbh"));

			inst.setFrom(new StockCell(getStringValueAt(row, "ckkw")));

			Map<String, String> info = ClientUtil.getSingleRow("SELECT 托盘信息 a,默认出库口 b FROM TF_出入库托盘信息(?,'ckzl')", zlbh);
			inst.setRemark(info.get("a"));
			String ckk = info.get("b");
			// The default exit from the pallet function is used when present; otherwise the
			// entrance selected in AppContext.
			if (!ClientUtil.isNull(ckk)) {
				inst.setProducer(ckk);
			} else {
				inst.setProducer(AppContext.getSelectedEntrance());
			}

			inst.priority = 0;

			InstructionFacade instFasade = new InstructionFacade();
			instFasade.setInst(inst);
			instFasade.setTable("ckzl");
			instFasade.setStatusColumn("zt");

			ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 2, instFasade);
			if (!SecureAccesser.isSuccess(ofs, this)) {
				return;
			}
			// After a successful commit, every row with this zlbh gets Instruction.BUSY in the zt
			// column.
			int n = mainTableModel.getRowCount();
			for (int i = 0; i < n; i++) {
				if (zlbh.equals(getValueAt(i, "zlbh"))) {
					setValueAt(Instruction.BUSY, i, instFasade.getStatusColumn());
				}
			}
		}
	}
}
