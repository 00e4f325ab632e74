/*
 * Provides the main pane and the add/edit dialog for one type of inbound receipt, picked by the
 * rklx code, on top of the RkdPane base table. The outer class sets which columns show and runs
 * the audit flow in doFinish, which checks the detail rows and the cpRkzl records before marking
 * the receipt audited. The inner IUPane builds the header form and a CRkdTmMx detail grid. It
 * fills them from the selected row, from ERP voucher choices or from per-barcode server requests,
 * then saves through commitRequest. After a successful add, save may report receipt back to ERP
 * and may start location arrangement through doKwap.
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

/**
 * Main table pane for one receipt type, whose rklx code is forwarded to RkdPane together with the
 * column list.
 */
public class BZJSGRkPane extends RkdPane {

	private DB db;

	public BZJSGRkPane() {
		// With no argument the pane works on rklx "1003".
		this("1003");
	}

	public BZJSGRkPane(String rklx) {
		// The first column entry pairs djbh with a display label through ComboItem; the other
		// entries are passed to the base pane as plain strings.
		super(rklx, new Object[] { new ComboItem("djbh", "EAS单据编号"), "ysdh", "zt", "ysrq","djlsh", "ghs",
				"ckbh rkck", "slr", "bgy", "yhm", "sflz", "zl","djzt","bz","shr","shsj"}, null);

		"0".equals(ClientUtil.getConfig("ERP_inteface_mode"));
		// Only type "1002" hides ydid and yddh. Hiding djlsh and slr also makes jbInit skip the
		// slr input, because that input is only added when isHideColumn is false.
		if ("1002".equals(rklx)) {
			hideColumn("ydid");
			hideColumn("yddh");
		}
		hideColumn("djlsh");
		hideColumn("slr");
	}

	/**
	 * Factory for the detail barcode grid; IUPane calls it with onInputPane true and its own sl
	 * text field.
	 */
	protected CRkdTmMx getTmMx(boolean onInputPane, JTextComponent sl) {
		return new CRkdTmMx(onInputPane, this, sl);
	}

	@Override
	protected EditPaneRoot getIUPane(boolean updateSelected) {
		// The dialog is in add mode unless an existing row is being updated; in that case it is
		// filled from the selected row's map.
		IUPane pane = new IUPane(!updateSelected);
		pane.setMainPane(this);
		if (updateSelected) {
			pane.init(MainPaneHelper.constructSelectedRow(this));
		}
		return pane;
	}

	@Override
	protected void doFinish() {
		final int row = getSelectedRow();
		// zt must parse as an integer, and only 0 counts as not yet audited; a missing or
		// non-numeric zt makes parseInt throw.
		if (Integer.parseInt((String) getValueAt(row, "zt")) != 0) {
			ZCFixPanel.showMessageDialog(this, "此单已审核！");
			return;
		}
		DetailPane mxPane = getMx();
		// Warns once, at the first detail row with wapsl above 0, and names that row's mxbh. For
		// wapsl 0, 3, 5 there is a single prompt naming the second row; break stops repeat
		// prompts.
		for (int i = 0; i < mxPane.getMainTableModel().getRowCount(); i++) {
			if (ClientUtil.doubleValue(mxPane.getValueAt(i, "wapsl")) > 0) {
				if (!ZCFixPanel.isSure(this, "入库明细" + (String) mxPane.getValueAt(i, "mxbh") + "等还有未安排的产品，确定不再安排入库吗？")) {
					return;
				}
				break;
			}
		}
		final Map d = MainPaneHelper.constructRow(this, row);
		// With config lckz_crkdsh_zlwc set to "1", open cpRkzl instructions for this ysdh (zt not
		// 2) ask whether to wait. Answering yes cancels the audit, and no carries on.
		if ("1".equals(ClientUtil.getConfig("lckz_crkdsh_zlwc"))) {
			String sql = "SELECT 2 FROM cpRkzl WHERE zt!=2 AND zt IS NOT NULL AND pzbh=?";
			if (ClientUtil.checkHasAnyRecord(sql, d.get("ysdh"))) {
				if (ZCFixPanel.isSure(this, "还有指令未完成入库，是否等待执行完成后再审核？")) {
					return;
				}
			}
		}
		if (!passToCheck(row)) {
			return;
		}

		// The row map is turned into the audited form: the current user's name goes to shr, zt and
		// djzt become "1", and lx defaults to rklx.
		d.put("shr", PurviewManager.single.getUser().getXm());
		d.put("zt", "1");
		d.put("djzt", "1");
		if (d.get("lx") == null) {
			d.put("lx", rklx);
		}

		String sql = "SELECT 2 FROM cpRkzl WHERE  pzbh=?  and  ( kwbh is null or tpbh is null )";

		// Any cpRkzl record for this ysdh still lacking kwbh or tpbh blocks the audit outright,
		// with no option to continue.
		if (ClientUtil.checkHasAnyRecord(sql, d.get("ysdh"))) {
			ZCFixPanel.showMessageDialog(this, "此单据还有明细没有安排库位或者托盘！请校验后重新审核！！");
			return;
		}
		if (ZCFixPanel.isSure(this, "是否审核选中的入库单？")) {
			ClientUtil.beSureToCheckVoucher(this, row, 5, d);
		}
	}

	/**
	 * Edit dialog that also listens for record choices, both from a selected table row and from
	 * the barcode request button wired in jbInit.
	 */
	class IUPane extends EditPaneRoot implements ClientUtil.RecordChooseListener {

		private final JTextComponent sl = new JTextField(10);
		private final CRkdTmMx tmmx;

		private final JTextField txtYsdh;

		private final JComboBox cbZl;
		private final JComboBox cbRkck;
		private final JComboBox cbSflz;

		private final EditPaneHelper eph;

		private JTextField txtErpDjlsh;
		private JTextField txtBjTxm;

		ErpVoucherChoosePane ERP_voucher_choosePane;
		String lastERPVoucherID;
		/**
		 * Cached lazily by copyERPData, so the fetch SQL is looked up once per dialog.
		 */
		String lastERPVoucherDetailFetchSql;

		public IUPane(boolean toAdd) {
			super(toAdd);

			tmmx = BZJSGRkPane.this.getTmMx(true, sl);
			txtYsdh = ObjectFactory.createDjbhInputField(tableList);
			cbZl = ObjectFactory.createZlztComboBox();
			cbRkck = ObjectFactory.createrkckComBox();
			cbSflz = ObjectFactory.createSfkyComBox();

			this.eph = new EditPaneHelper(BZJSGRkPane.this);
			txtBjTxm = new JTextField(10);

			tmmx.setToInsert(toAdd);
			// In edit mode ysdh is read-only, since it keys the detail rows loaded in init.
			if (!toAdd) {
				txtYsdh.setEnabled(false);
			}
			putClientProperty("boundsRecordID", getClass().getName());
		}

		/**
		 * Shows the row's fields, then loads the detail rows by ysdh. As soon as any row has a
		 * nonzero yapsl, the zl, rkck and sflz combos are locked and the scan stops.
		 */
		protected void init(Object newData) {
			System.out.println(newData + "||||||||||||||||||||");
			super.init(newData);
			Map old = (Map) newData;
			this.eph.showFieldsValue(old);
			Object keyValue = old.get("ysdh");
			if (keyValue != null) {
				tmmx.loadData(keyValue);
				for (int i = tmmx.getMainTableModel().getRowCount() - 1; i >= 0; i--) {
					if (ClientUtil.doubleValue(tmmx.getValueAt(i, "yapsl")) != 0) {
						cbZl.setEnabled(false);
						cbRkck.setEnabled(false);
						cbSflz.setEnabled(false);
						return;
					}
				}
			}
		}

		protected Object getNewData() {
			Map nw = new HashMap();
			this.eph.fetchFieldsValue(nw);
			// New or edited data is always sent with zt "0" and the pane's rklx.
			nw.put("zt", "0");
			nw.put("lx", rklx);
			Vector<Map<String, String>> detailRecord = tmmx.constructedFromTable();
			// When editing, rows that already have an mxbh are dropped, so only new detail rows
			// are sent. For mxbh values "A", "", "B" only the middle row stays; i-- offsets the
			// index shift after each removal.
			if (!toAdd) {
				for (int i = 0; i < detailRecord.size(); i++) {
					Map<String, String> one = detailRecord.get(i);
					String mxbh = one.get("mxbh");
					if ("".equals(mxbh) || mxbh == null) {

					} else {
						detailRecord.remove(i--);
					}
				}
			}
			nw.put("mx", detailRecord);

			return nw;
		}

		/**
		 * The fixed header form sits at the top and the detail grid fills the centre. Header
		 * fields registered with eph are what getNewData later fetches.
		 */
		protected JPanel jbInit(AbstractButton cmdSave) {
			JPanel mainPane = new JPanel();
			ZCFixPanel fp = new ZCFixPanel();
			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp, BorderLayout.NORTH);
			mainPane.add(tmmx, BorderLayout.CENTER);
			// The barcode input and request button appear only while djbh is visible. The button
			// opens the record choice flow that ends in notifyRecordHasChoosed(Map).
			if (!isHideColumn("djbh")) {
				addInputOn(fp, "板件条码", txtBjTxm, true);
				JButton cmdDjbhSelect = new ZCButton("请求ERP生成条码明细");
				cmdDjbhSelect.setMargin(new Insets(0, 0, 0, 0));
				fp.addComToModel(cmdDjbhSelect, 2);
				ClientUtil.showRecordChooseDialog(cmdDjbhSelect, this);
			}
			if (findColumn("ghs") >= 0) {
				if (!isHideColumn("ghs")) {
					JComboBox cbGhs = ObjectFactory.createLyOrQxComp(getReportTitle() + "." + getString("ghs"));
					eph.addFieldInput(fp, "ghs", cbGhs, 3, false);
				}
			}

			if (findColumn("slr") >= 0) {
				if (!isHideColumn("slr")) {
					JComponent txtSlr = ObjectFactory.createJsrComboBox(getReportTitle() + "." + getString("slr"));
					eph.addFieldInput(fp, "slr", txtSlr);
				}
			}

			fp.newLine();
			JTextField txtYsrq = ObjectFactory.createKprqField(tableList);
			eph.addFieldInput(fp, "ysrq", txtYsrq);

			eph.addFieldInput(fp, "ysdh", txtYsdh);

			// The zl combo is shown, defaulting to "2", only when it offers more than one item. It
			// is registered with eph either way, so its value is always read.
			if (cbZl.getItemCount() > 1) {
				cbZl.setSelectedItem("2");
				eph.addFieldInput(fp, "zl", cbZl, 1, true);
			}
			eph.putFieldInput("zl", cbZl);

			cbSflz.setSelectedItem("1");
			addInputOn(fp, "sflz", cbSflz, 1, true);
			eph.putFieldInput("sflz", cbSflz);

			fp.newLine();

			if (findColumn("bgy") >= 0) {
				if (!isHideColumn("bgy")) {
					JComponent txtBgy = ObjectFactory.createJsrComboBox(getString("bgy"));
					eph.addFieldInput(fp, "bgy", txtBgy);
				}

			}

			JTextField txtYhm = ObjectFactory.createYhmField();

			eph.addFieldInput(fp, "yhm", txtYhm);

			fp.newLine();

			// rkck is registered whether shown or hidden, so its value is always included in the
			// saved data.
			if (!isHideColumn("rkck")) {
				eph.addFieldInput(fp, "rkck", cbRkck);
			} else {
				eph.putFieldInput("rkck", cbRkck);
			}

			fp.newLine();
			JTextComponent txtBz = ObjectFactory.createBzField();

			// bz is registered only when addInputOn reports that the field was placed.
			if (addInputOn(fp, "bz", txtBz, 10, true)) {
				eph.putFieldInput("bz", txtBz);
				fp.newLine();
			}

			if (toAdd) {
				// On add an empty djlx field is registered so the saved map still carries that
				// key.
				this.eph.putFieldInput("djlx", new JTextField());
			}

			// 设置输入域焦点
			JComponent[] fatherCs = { txtYsrq, cbRkck };
			// Chains input focus from ysrq to rkck and then to the save button.
			new TextFieldGroup(fatherCs, cmdSave);

			return mainPane;
		}

		public boolean save(final AbstractButton cmdSave) {
			Map d = (Map) getNewData();
			System.out.println(d);

			String djlsh = (String) d.get("djlsh");

			if (this.toAdd) {
				// On add, a djlsh already present in the pane's table list is refused, so the same
				// ERP voucher is not stored twice.
				if (!(ClientUtil.isNull(djlsh))) {
					String sql = new StringBuilder().append("SELECT 2 FROM ").append(BZJSGRkPane.this.getTableList())
							.append("\nWHERE djlsh=?").toString();

					if (ClientUtil.checkHasAnyRecord(sql, djlsh)) {
						ZCFixPanel.showMessageDialog(this, "单据已经下载过，请检查是否操作错误。",
								JOptionPane.ERROR_MESSAGE);

						return false;
					}
				}
			}
			// Request 1 adds and 2 updates, sending param with the field map.
			ObjectFromServlet ofs = BZJSGRkPane.this.commitRequest(this.toAdd ? 1 : 2,
					new Object[] { param, d });

			if (SecureAccesser.isSuccess(ofs, this)) {
				// Values returned by the server are merged into the map before it becomes a table
				// row, and djzt is set to "0".
				d.putAll((Map) ofs.getReturnedValue());
				d.put("djzt", "0");
				if (this.toAdd) {
					BZJSGRkPane.this.addRow(MainPaneHelper.toTableRow(BZJSGRkPane.this, d));
					// For a voucher taken from ERP, a non-null cmdSave means an interactive save,
					// and only then is the chosen ERP row removed. ERP is notified with the
					// voucher id, djlsh and ysdh. A failed notice only warns, because the receipt
					// is already saved.
					if ((this.ERP_voucher_choosePane != null) && !(ClientUtil.isNull(djlsh))) {
						if (this.txtErpDjlsh != null) {
							this.txtErpDjlsh.setText(null);
						}
						if (cmdSave != null) {
							ERP_voucher_choosePane.deleteSelectedRow();
						}
						ObjectFromServlet ofs2 = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, 6,
								new String[] { this.lastERPVoucherID, djlsh, (String) d.get("ysdh") });
						if (!(ofs2.isSuccess())) {
							ZCFixPanel.showMessageDialog(this,
									new StringBuilder()
											.append("入库单已经成功保存，但往ERP反馈单据已接收操作失败。\n")
											.append(ofs2.getReturnedValue()).toString(),
									JOptionPane.WARNING_MESSAGE);
						}
					}
					// Batch saves pass a null cmdSave and so skip automatic location arrangement;
					// an interactive save with right 128 closes the dialog and runs doKwap.
					if (cmdSave != null) {
						// 有权限时自动执行安排库位
						if (ClientUtil.hasCommandRight(moduleID, 128)) {
							SwingUtilities.getWindowAncestor(this).dispose();
							BZJSGRkPane.this.doKwap(null);
						}
					}
				} else {
					// In update mode the selected row is refreshed and its details reloaded from
					// the server.
					MainPaneHelper.updateRow(BZJSGRkPane.this, d, BZJSGRkPane.this.getSelectedRow());
					BZJSGRkPane.this.getMx()
							.loadData(BZJSGRkPane.this.getDetailArgument(BZJSGRkPane.this.getSelectedRow()));
				}
			}

			return ofs.isSuccess();
		}

		public MainPaneRoot getDataStorePane() {
			String key = new StringBuilder().append("CRKD_").append(rklx).toString();
			return this.ERP_voucher_choosePane;
		}

		public QueryPane createQueryPane() {
			return this.ERP_voucher_choosePane.getQueryPane();
		}

		/**
		 * A single choice only copies the voucher into the form. For several choices it goes from
		 * the last selected row to the first, copying and saving each one and stopping at the
		 * first failure. The clicked row uses the map it was passed, and the others are rebuilt
		 * from the choose pane.
		 */
		public void notifyRecordHasChoosed(JTable sourceTable, int row, Map recordData) {
			boolean ok = true;
			if (sourceTable.getSelectedRowCount() <= 1) {
				ok = copyERPData(recordData);
				if (ok)
					tmmx.getMainTable().requestFocus();
			} else {
				int[] selectedRows = sourceTable.getSelectedRows();
				JTable mainTable = BZJSGRkPane.this.getMainTable();
				int lastRowCount = mainTable.getRowCount();
				for (int i = selectedRows.length - 1; i >= 0 && ok; i--) {
					int rowIndex = selectedRows[i];
					if (rowIndex != row) {
						Map recordData2 = MainPaneHelper.constructRow(this.ERP_voucher_choosePane, rowIndex);
						ok = copyERPData(recordData2);
					} else {
						ok = copyERPData(recordData);
					}
					if (ok)
						ok = cmdSave.isEnabled() && save(null);
				}
				// Rows added by the batch are added to the selection. If the table had 10 rows and
				// three saves succeed, rows 10 to 12 are selected, and doKwap then works on the
				// selection.
				int newRowCount = mainTable.getRowCount();
				if (newRowCount > lastRowCount) {
					for (int rowIndex = newRowCount - 1; rowIndex >= lastRowCount; rowIndex--) {
						if (!mainTable.isRowSelected(rowIndex)) {
							mainTable.addRowSelectionInterval(rowIndex, rowIndex);
						}
					}
				}
				if (ok) {
					SwingUtilities.getWindowAncestor(this).dispose();
					if (mainTable.getSelectedRow() >= 0) {
						BZJSGRkPane.this.doKwap(null);
					}
				}
			}
		}

		/**
		 * Maps ERP field names onto local ones, for example dwmc to ghs and kprq to ysrq. It then
		 * fetches the voucher details by djlsh and returns false only when the fetch gives null,
		 * which leaves the grid empty.
		 */
		private boolean copyERPData(Map recordData) {
			Map copied = new HashMap();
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

			this.eph.showFieldsValue(copied);
			if (this.lastERPVoucherDetailFetchSql == null) {
				this.lastERPVoucherDetailFetchSql = ClientUtil.getErpDataFetchSql("fetchDetailSql",
						this.lastERPVoucherID);
			}
			List<Map> detailRecord = ClientUtil.getMappedResultSetFromERP(this.lastERPVoucherDetailFetchSql, ERP_djbh);
			loadErpDetailRecords(detailRecord);
			if (detailRecord != null) {
				return true;
			}
			return false;
		}

		private void loadErpDetailRecords(List<Map> detailRecord) {
			// Clearing first keeps rows from an earlier voucher out of the grid, even when the new
			// fetch gives nothing.
			tmmx.clear();
			if (detailRecord == null) {
				return;
			}
			int row = -1;
			for (Iterator iterator = detailRecord.iterator(); iterator.hasNext();) {
				Map<String, String> rowData = (Map<String, String>) iterator.next();
				// Fresh ERP rows start with nothing arranged: yapsl is "0" and wapsl takes the
				// full rksl.
				rowData.put("yapsl", "0");
				rowData.put("wapsl", rowData.get("rksl"));
				tmmx.addRow(MainPaneHelper.toTableRow(tmmx, rowData));
			}
		}

		/**
		 * Appends one detail row per board barcode. An empty code, a code already in the grid
		 * (checkInsertable) or one already in crkdjwltm is rejected. Otherwise request 7 with rklx
		 * and bjtxm returns the row to add, and focus goes back to the barcode field for the next
		 * scan.
		 */
		@Override
		public void notifyRecordHasChoosed(Map recordData) {
			// 获取板件条码
			String bjtxm = txtBjTxm.getText();
			System.out.println(bjtxm);

			// 如果板件条码不空走追加条码流程
			if (!ClientUtil.isNull(bjtxm)) {

				Map map = new HashMap();
				map.put("rklx", rklx);
				map.put("bjtxm", bjtxm);
				// 判断本地列表内是否已有此板件
				if (!tmmx.checkInsertable(this, bjtxm, map)) {
					ZCFixPanel.showMessageDialog(this, "板件码在本地列表中已存在", JOptionPane.ERROR_MESSAGE);
					txtBjTxm.requestFocus();
					return;
				}

				// 判断表内是否已有此板件
				String sql = "SELECT 2 FROM crkdjwltm\nWHERE bjtxm=?";

				if (ClientUtil.checkHasAnyRecord(sql, bjtxm)) {
					ZCFixPanel.showMessageDialog(this, "板件码在表中已存在", JOptionPane.ERROR_MESSAGE);
					txtBjTxm.requestFocus();
					return;
				}
				// 进行 远程条码请求工作
				ObjectFromServlet ofs = BZJSGRkPane.this.commitRequest(7, new Object[] { map });
				if (SecureAccesser.isSuccess(ofs, this)) {
					tmmx.addRow(MainPaneHelper.toTableRow(tmmx, (Map) ofs.getReturnedValue()));
				}
			} else {
				ZCFixPanel.showMessageDialog(this, "板件条码为空", JOptionPane.ERROR_MESSAGE);
			}

			txtBjTxm.requestFocus();
		}

	}

}
