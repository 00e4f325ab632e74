/*
 * A Swing client pane for inbound vouchers, built on RkdPane with a fixed column list and an
 * entry-type code (default "1001"). doFinish runs a chain of checks on the selected voucher, then
 * hands the row to ClientUtil.beSureToCheckVoucher. The inner IUPane is the add/edit dialog:
 * jbInit builds the form, init fills it from an existing row, getNewData gathers header and detail
 * rows, and save validates, commits and updates the main table. IUPane is also a record-choose
 * listener: ERP vouchers picked in ErpVoucherChoosePane are copied in through copyERPData and,
 * when several are picked, saved one after another.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.jkgl.client.ErpVoucherChoosePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryPane;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class BZJRkPane extends RkdPane {

	private DB	db;


	/**
	 * Uses entry type "1001" when no type is given.
	 */
	public BZJRkPane() {
		this("1001");
	}

	/**
	 * The column list is passed to the parent, where the ComboItem pairs djbh with its caption;
	 * the hideColumn calls below run after it, and jbInit checks the same hidden flags when it
	 * decides which inputs to add.
	 */
	public BZJRkPane(String rklx) {
		super(rklx, new Object[] { "ysdh", new ComboItem("djbh", "ERP单据编号"), "zt", "ysrq", "djlsh", "ghs", "ckbh rkck",
				"slr", "bgy", "yhm", "sflz", "zl", "djzt", "bz", "shr", "shsj" }, null);
		boolean isERPinteface = "0"
				.equals(ClientUtil.getConfig("ERP_inteface_mode"));
		if ("1002".equals(rklx)) {
			hideColumn("ydid");
			hideColumn("yddh");
		}
		hideColumn("djlsh");
		hideColumn("slr");
	}

	/**
	 * updateSelected means editing, so the dialog is built with toAdd false and filled from the
	 * selected row; for a new voucher it starts empty.
	 */
	@Override
	protected EditPaneRoot getIUPane(boolean updateSelected) {
		IUPane pane = new IUPane(!updateSelected);
		pane.setMainPane(this);
		if (updateSelected)
			pane.init(MainPaneHelper.constructSelectedRow(this));
		return pane;
	}

	@Override
	protected void doFinish() {
		int selRow = getSelectedRow();
		if (Integer.parseInt((String) getValueAt(selRow, "zt")) != 0) {
			ZCFixPanel.showMessageDialog(this, "此单已审核！");
			return;
		}
		DetailPane mx = getMx();
		// Stops at the first detail row with wapsl above 0, so the user is asked at most once.
		for (int i = 0; i < mx.getMainTableModel().getRowCount(); i++) {
			if (ClientUtil.doubleValue(mx.getValueAt(i, "wapsl")) > 0) {
				if (!ZCFixPanel.isSure(this,
						new StringBuilder("入库明细").append((String) mx.getValueAt(i, "mxbh")).append("等还有未安排的产品，确定不再安排入库吗？").toString())) {
					return;
				}
				break;
			}
		}
		Map d = MainPaneHelper.constructRow(this, selRow);
		if ("1".equals(ClientUtil.getConfig("lckz_crkdsh_zlwc"))) {
			String chkSql = "SELECT 2 FROM cpRkzl WHERE zt!=2 AND zt IS NOT NULL AND pzbh=?";
			if (ClientUtil.checkHasAnyRecord(chkSql, d.get("ysdh"))) {
				// Here "yes" means wait, so confirming returns without auditing, while declining
				// goes on.
				if (ZCFixPanel.isSure(this, "还有指令未完成入库，是否等待执行完成后再审核？"))
					return;
			}
		}
		{
			if (!passToCheck(selRow))
				return;
		}
		// These values are written into d before the last checks; if one of them fails, d is
		// dropped and nothing is committed.
		d.put("shr", PurviewManager.single.getUser().getXm());
		d.put("zt", "1");
		d.put("djzt", "1");
		if (d.get("lx") == null)
			d.put("lx", rklx);

		// Unlike the earlier query, this one does not filter on zt, so any instruction row for
		// this voucher that lacks a kwbh or tpbh blocks the audit.
		String chkSql = "SELECT 2 FROM cpRkzl WHERE  pzbh=?  and  ( kwbh is null or tpbh is null )";

		if (ClientUtil.checkHasAnyRecord(chkSql, d.get("ysdh"))) {
			ZCFixPanel.showMessageDialog(this, "此单据还有明细没有安排库位或者托盘！请校验后重新审核！！");
			return;
		}

		if (ZCFixPanel.isSure(this, "是否审核选中的入库单？"))
			ClientUtil.beSureToCheckVoucher(this, selRow, 5, d);
	}

	/**
	 * Add/edit dialog for one voucher and its detail rows; toAdd (from EditPaneRoot) chooses
	 * between the insert and update paths throughout.
	 */
	class IUPane extends EditPaneRoot implements ClientUtil.RecordChooseListener {

		private final RkdMxPane mx;
		private final JTextField txtYsdh;
		private final JComboBox cbZl, cbRkck, cbSflz;
		private final EditPaneHelper eph;

		private JTextField txtErpDjlsh, txtDjbh;
		ErpVoucherChoosePane ERP_voucher_choosePane;
		String lastERPVoucherID, lastERPVoucherDetailFetchSql;


		public IUPane(boolean toAdd) {
			super(toAdd);
			// The detail table comes from the outer pane and is told whether its rows are inserts.
			mx = BZJRkPane.this.getDetailPane(true);
			txtYsdh = ObjectFactory.createDjbhInputField(BZJRkPane.this.tableList); // 给ysdh生成单据编号
			cbZl = ObjectFactory.createZlztComboBox();
			cbRkck = ObjectFactory.createrkckComBox();
			cbSflz = ObjectFactory.createSfkyComBox();
			eph = new EditPaneHelper(BZJRkPane.this);
			txtDjbh = new JTextField(10);

			mx.setToInsert(toAdd);
			if (!toAdd) {
				// ysdh is the key that init uses to load details, so it cannot be changed when
				// editing.
				txtYsdh.setEnabled(false);
			}

			putClientProperty("boundsRecordID", getClass().getName());
		}

		@Override
		protected void init(Object newData) {
			super.init(newData);
			Map old = (Map) newData;
			eph.showFieldsValue(old);
			Object keyValue = old.get("ysdh");
			if (keyValue != null) {
				mx.loadData(keyValue);
				for (int i = mx.getMainTableModel().getRowCount() - 1; i >= 0; i--) {
					if (ClientUtil.doubleValue(mx.getValueAt(i, "yapsl")) != 0) {
						cbZl.setEnabled(false);
						cbRkck.setEnabled(false);
						cbSflz.setEnabled(false);
						break;
					}
				}
			}
		}

		@Override
		protected Object getNewData() {
			// zt is always reset to "0" and lx comes from the outer pane, whatever the form held.
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			nw.put("zt", "0");
			nw.put("lx", BZJRkPane.this.rklx);
			Vector<Map<String, String>> detailRecord = mx.constructedFromTable();
			// when updating, rows that already have a detail number are not submitted again
			if (!toAdd)
				for (int i = 0; i < detailRecord.size(); i++) {
					// i-- undoes the shift caused by remove: with rows [A(mxbh "5"), B(mxbh "")],
					// A is removed at i=0, i returns to 0, and B is then checked and kept.
					Map<String, String> one = detailRecord.get(i);
					String mxbh = one.get("mxbh");
					if (!"".equals(mxbh) && mxbh != null) {
						detailRecord.remove(i--);
					}
				}
			nw.put("mx", detailRecord);
			return nw;
		}

		@Override
		protected JPanel jbInit(final AbstractButton cmdSave) {
			JPanel mainPane = new JPanel();
			final ZCFixPanel fp = new ZCFixPanel();
			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp, BorderLayout.NORTH);
			mainPane.add(mx, BorderLayout.CENTER);

			if (!BZJRkPane.this.isHideColumn("djbh")) {
				eph.addFieldInput(fp, "djbh", txtDjbh);
				if (toAdd) {
					// Only new vouchers get the button, and showRecordChooseDialog links it to
					// this listener; for an existing voucher djbh is read-only.
					JButton cmdDjbhSelect = new ZCButton("请求ERP生成单据");
					cmdDjbhSelect.setMargin(new Insets(0, 0, 0, 0));
					fp.addComToModel(cmdDjbhSelect, 2);
					ClientUtil.showRecordChooseDialog(cmdDjbhSelect, this);
				} else {
					txtDjbh.setEnabled(false);
				}
			}

			if (BZJRkPane.this.findColumn("ghs") >= 0 && !BZJRkPane.this.isHideColumn("ghs")) {
				JComboBox cbGhs = ObjectFactory.createLyOrQxComp(new StringBuilder(String.valueOf(BZJRkPane.this.getReportTitle())).append(".")
						.append(BZJRkPane.this.getString("ghs")).toString());
				eph.addFieldInput(fp, "ghs", cbGhs, 3, false);
			}
			if (BZJRkPane.this.findColumn("slr") >= 0 && !BZJRkPane.this.isHideColumn("slr")) {
				JComponent txtSlr = ObjectFactory.createJsrComboBox(new StringBuilder(String.valueOf(BZJRkPane.this.getReportTitle()))
						.append(".").append(BZJRkPane.this.getString("slr")).toString());
				eph.addFieldInput(fp, "slr", txtSlr);
			}
			fp.newLine();

			JTextField txtYsrq = ObjectFactory.createKprqField(BZJRkPane.this.tableList);
			eph.addFieldInput(fp, "ysrq", txtYsrq);

			eph.addFieldInput(fp, "ysdh", txtYsdh);
			// A single-item zl combo is not shown, but it still takes part through putFieldInput
			// below.
			if (cbZl.getItemCount() > 1) {
				cbZl.setSelectedItem("2");
				eph.addFieldInput(fp, "zl", cbZl, 1, true);
			}
			eph.putFieldInput("zl", cbZl);
			cbSflz.setSelectedItem("1");
			addInputOn(fp, "sflz", cbSflz, 1, true);
			eph.putFieldInput("sflz", cbSflz);

			fp.newLine();

			if (BZJRkPane.this.findColumn("bgy") >= 0 && !BZJRkPane.this.isHideColumn("bgy")) {
				JComponent txtBgy = ObjectFactory.createJsrComboBox(BZJRkPane.this.getString("bgy"));
				eph.addFieldInput(fp, "bgy", txtBgy);
			}

			JTextField txtYhm = ObjectFactory.createYhmField();
			eph.addFieldInput(fp, "yhm", txtYhm);
			fp.newLine();
			if (!BZJRkPane.this.isHideColumn("rkck")) {
				eph.addFieldInput(fp, "rkck", cbRkck);
			} else {
				eph.putFieldInput("rkck", cbRkck);
			}

			fp.newLine();
			JTextComponent txtBz = ObjectFactory.createBzField();
			if (addInputOn(fp, "bz", txtBz, 10, true)) {
				eph.putFieldInput("bz", txtBz);
				fp.newLine();
			}

			if (toAdd)
				eph.putFieldInput("djlx", new JTextField());

			new TextFieldGroup(new JComponent[] { txtYsrq, cbRkck }, cmdSave);
			return mainPane;
		}

		@Override
		public boolean save(AbstractButton cmdSave) {
			Map d = (Map) getNewData();
			String djbh = (String) d.get("djbh");
			if (ClientUtil.isNull(djbh)) {
				ZCFixPanel.showMessageDialog(this, "单据号为空", JOptionPane.ERROR_MESSAGE);
				txtDjbh.requestFocus();
				return false;
			}

			// The djbh duplicate check runs only for new vouchers, because an edit keeps its own
			// djbh.
			if (toAdd) {
				String sql = new StringBuilder("SELECT 2 FROM ").append(BZJRkPane.this.getTableList()).append("\nWHERE djbh=?").toString();
				if (ClientUtil.checkHasAnyRecord(sql, djbh)) {
					ZCFixPanel.showMessageDialog(this, "单据号在入库单表中已存在", JOptionPane.ERROR_MESSAGE);
					txtDjbh.requestFocus();
					return false;
				}
			}
			String djlsh = (String) d.get("djlsh");
			// A non-empty djlsh marks a voucher copied from ERP; the same djlsh must not already
			// be in the table.
			if (toAdd && !ClientUtil.isNull(djlsh)) { // 与erp对接新增
				String sql = new StringBuilder("SELECT 2 FROM ").append(BZJRkPane.this.getTableList()).append("\nWHERE djlsh=?").toString();
				if (ClientUtil.checkHasAnyRecord(sql, djlsh)) {
					ZCFixPanel.showMessageDialog(this, "单据已经下载过，请检查是否操作错误。",
							JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			// Request 1 adds and 2 updates; the returned map (e.g. generated keys) is merged into
			// d before d becomes a table row.
			ObjectFromServlet ofs = BZJRkPane.this.commitRequest(toAdd ? 1 : 2, new Object[] { param, d });
			if (SecureAccesser.isSuccess(ofs, this)) {
				d.putAll((Map) ofs.getReturnedValue());
				if (toAdd) {
					BZJRkPane.this.addRow(MainPaneHelper.toTableRow(BZJRkPane.this, d));
					if (ERP_voucher_choosePane != null && !ClientUtil.isNull(djlsh)) {
						if (txtErpDjlsh != null)
							txtErpDjlsh.setText(null);
						if (cmdSave != null)
							ERP_voucher_choosePane.deleteSelectedRow();
						// The voucher is already saved at this point, so a failed ERP notice only
						// shows a warning and save still returns true.
						ObjectFromServlet ofs2 = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, 6,
								new String[] { lastERPVoucherID, djlsh, (String) d.get("ysdh") });
						if (!ofs2.isSuccess())
							ZCFixPanel.showMessageDialog(this, new StringBuilder(
									"入库单已经成功保存，但往ERP反馈单据已接收操作失败。\n").append(ofs2.getReturnedValue()).toString(),
									JOptionPane.WARNING_MESSAGE);
					}
					// Only for an interactive save by a user with right 128: the dialog is closed
					// and doKwap runs on the new row.
					if (cmdSave != null && (ClientUtil.hasCommandRight(BZJRkPane.this.moduleID, 128))) {
						Window w = SwingUtilities.getWindowAncestor(this);
						w.dispose();
						BZJRkPane.this.doKwap(null);
					}
				} else {
					// When editing, the row is replaced in place and its details are reloaded from
					// the server.
					MainPaneHelper.updateRow(BZJRkPane.this, d, BZJRkPane.this.getSelectedRow());
					BZJRkPane.this.getMx().loadData(BZJRkPane.this.getDetailArgument(BZJRkPane.this.getSelectedRow()));
				}
			}
			return ofs.isSuccess();
		}

		@Override
		public MainPaneRoot getDataStorePane() {
			return ERP_voucher_choosePane;
		}

		@Override
		public QueryPane createQueryPane() {
			return ERP_voucher_choosePane.getQueryPane();
		}

		/**
		 * One selected source row is only copied into the form. With several, rows are copied and
		 * saved from last to first, stopping at the first failure. The clicked row uses recordData
		 * and the others are rebuilt from the chooser.
		 */
		public void notifyRecordHasChoosed(JTable sourceTable, int row, Map recordData) {
			boolean ok = true;
			if (sourceTable.getSelectedRowCount() <= 1) {
				ok = copyERPData(recordData);
				if (ok)
					mx.getMainTable().requestFocus();
			} else {
				int[] selectedRows = sourceTable.getSelectedRows();
				int rowIndex;
				JTable mainTable = BZJRkPane.this.getMainTable();
				int lastRowCount = mainTable.getRowCount();
				for (int i = selectedRows.length - 1; i >= 0 && ok; i--) {
					rowIndex = selectedRows[i];
					if (rowIndex != row)
						ok = copyERPData(MainPaneHelper.constructRow(ERP_voucher_choosePane, rowIndex));
					else
						ok = copyERPData(recordData);
					if (ok)
						ok = cmdSave.isEnabled() && save(null);
				}
				int newRowCount = mainTable.getRowCount();
				// Newly added rows are selected: with lastRowCount 10 and three saves, rows 12, 11
				// and 10 are added to the selection.
				if (newRowCount > lastRowCount)
					for (rowIndex = newRowCount - 1; rowIndex >= lastRowCount; rowIndex--) {
						if (!mainTable.isRowSelected(rowIndex))
							mainTable.addRowSelectionInterval(rowIndex, rowIndex);
					}
				// The dialog closes only if every save succeeded, and doKwap runs only when some
				// main-table row is selected.
				if (ok) {
					Window w = SwingUtilities.getWindowAncestor(this);
					w.dispose();
					if (mainTable.getSelectedRow() >= 0)
						BZJRkPane.this.doKwap(null);
				}
			}
		}

		private boolean copyERPData(Map recordData) {
			Map copied = new HashMap();
			// ERP field names map to local ones (dwmc to ghs, kprq to ysrq), and djlsh keeps the
			// ERP voucher number for the detail query and the later duplicate check.
			String ERP_djbh = (String) recordData.get("djlsh");
			copied.put("ghs", recordData.get("dwmc"));
			copied.put("bz", recordData.get("bz"));
			copied.put("ysrq", recordData.get("kprq"));
			copied.put("bgy", recordData.get("bgy"));
			copied.put("slr", recordData.get("slr"));
			copied.put("sflz", recordData.get("sflz"));
			copied.put("zl", recordData.get("zl"));
			copied.put("zlx", recordData.get("zlx"));
			copied.put("djbh", recordData.get("djbh"));
			copied.put("djlsh", ERP_djbh);
			eph.showFieldsValue(copied);

			// The detail query text is fetched once per dialog and reused for later picks.
			if (lastERPVoucherDetailFetchSql == null)
				lastERPVoucherDetailFetchSql = ClientUtil.getErpDataFetchSql("fetchDetailSql", lastERPVoucherID);

			List<Map> detailRecord = ClientUtil.getMappedResultSetFromERP(lastERPVoucherDetailFetchSql, ERP_djbh);
			loadErpDetailRecords(detailRecord);
			// The detail table is already cleared by this point, so a null fetch leaves it empty
			// and returns false.
			if (detailRecord != null)
				return true;
			return false;
		}

		private void loadErpDetailRecords(List<Map> detailRecord) {
			// Clearing first means a new pick replaces the earlier detail rows instead of adding
			// to them.
			mx.clear();
			if (detailRecord == null)
				return;
			int row = -1;
			for (Iterator<Map> iterator = detailRecord.iterator(); iterator.hasNext();) {
				Map<String, String> rowData = iterator.next();
				// Fresh ERP rows count as wholly unarranged: yapsl 0 and wapsl equal to rksl.
				rowData.put("yapsl", "0");
				rowData.put("wapsl", rowData.get("rksl"));
				mx.addRow(MainPaneHelper.toTableRow(mx, rowData));
			}
		}

		@Override
		public void notifyRecordHasChoosed(final Map recordData) {
			String djbh = txtDjbh.getText();
			if (!ClientUtil.isNull(djbh)) {
				String sql = new StringBuilder("SELECT 2 FROM ").append(BZJRkPane.this.getTableList()).append("\nWHERE djbh=?").toString();
				if (ClientUtil.checkHasAnyRecord(sql, djbh)) {
					ZCFixPanel.showMessageDialog(this, "单据号在入库单表中已存在", JOptionPane.ERROR_MESSAGE);
					txtDjbh.requestFocus();
					return;
				}
				Map map = new HashMap();
				map.put("rklx", BZJRkPane.this.rklx);
				map.put("djbh", djbh);
				ObjectFromServlet ofs = BZJRkPane.this.commitRequest(7, new Object[] { map });
				if (SecureAccesser.isSuccess(ofs, this)) {
					ZCFixPanel.showMessageDialog(this, ofs.getReturnedValue(), JOptionPane.INFORMATION_MESSAGE);
					((Window) SwingUtilities.getAncestorOfClass(Window.class, this)).dispose();
					BZJRkPane.this.doRefresh();
				}
			} else {
				ZCFixPanel.showMessageDialog(this, "单据号为空", JOptionPane.ERROR_MESSAGE);
				txtDjbh.requestFocus();
			}
		}
	}
}
