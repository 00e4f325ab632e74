/*
 * Lists, edits and approves inbound documents of one rklx type, shown as a main table with a
 * detail pane. doFinish runs a chain of checks on the selected row and then hands approval to
 * ClientUtil.beSureToCheckVoucher. The inner IUPane is the add/update form. It binds inputs
 * through EditPaneHelper, saves with request 1 (add) or 2 (update), and then updates the main
 * table. In add mode it can import one or more ERP vouchers from a lazily built
 * ErpVoucherChoosePane and report each saved voucher back to ERP. getDataStorePane must run before
 * createQueryPane or copyERPData, since it creates the chooser and sets the ERP voucher key.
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
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

public class TSJRkPane extends RkdPane {
	private DB db;

	
	/**
	 * Defaults to rklx "1002", the type for which the constructor hides ydid and yddh.
	 */
	public TSJRkPane() {
		this("1002");
	}

	/**
	 * Plain strings are column keys, and a ComboItem pairs a key with its caption. When the
	 * ERP_inteface_mode config is "0", djbh is hidden, so IUPane.jbInit builds no ERP import
	 * button or djbh fields.
	 */
	public TSJRkPane(String rklx) {
		super(rklx,new Object[] {"ysdh",new ComboItem("djbh","EAS单据编号"),  "zt", "ysrq","djlsh", "ghs", "ckbh rkck", "slr","bgy",
				"yhm", "sflz", "zl", "djzt", "bz", "shr", "shsj"},null);
		
		if ("0".equals(ClientUtil.getConfig("ERP_inteface_mode"))) {
			hideColumn("djbh");
		}
		if ("1002".equals(rklx)) {
			hideColumn("ydid");
			hideColumn("yddh");
		}
		
		// djlsh and slr are hidden for every type, so jbInit never adds an slr input. djlsh is
		// still bound to a field that is not shown.
		hideColumn("djlsh");
		hideColumn("slr");
		
	}

	



	/**
	 * updateSelected false gives an add form (toAdd true). True gives an update form, pre-filled
	 * from the selected row through init.
	 */
	protected EditPaneRoot getIUPane(boolean updateSelected) {
		IUPane pane = new IUPane(!updateSelected);
		pane.setMainPane(this);
		if (updateSelected) {
			pane.init(MainPaneHelper.constructSelectedRow(this));
		}
		return pane;
	}

	/**
	 * Stops at the first failing check, in this order: zt must be 0, leftover wapsl, open
	 * instructions, passToCheck, unassigned kwbh/tpbh, then a final confirmation.
	 */
	protected void doFinish() {
		int row = getSelectedRow();
		if (Integer.parseInt((String) getValueAt(row, "zt")) != 0) {
			ZCFixPanel.showMessageDialog(this, "此单已审核！");
			return;
		}
		DetailPane mxPane = getMx();
		// Asks only once, at the first detail row with wapsl > 0. Cancelling aborts, and
		// confirming breaks out of the loop so no further rows are checked.
		for (int i = 0; i < mxPane.getMainTableModel().getRowCount(); i++) {
			if (ClientUtil.doubleValue(mxPane.getValueAt(i, "wapsl")) > 0) {
				if (!ZCFixPanel.isSure(
						this,
						"入库明细"
								+ (String) mxPane.getValueAt(i, "mxbh")
								+ "等还有未安排的产品，确定不再安排入库吗？")) {
					return;
				} else {
					break;
				}
			}
		}
		Map d = MainPaneHelper.constructRow(this, row);
		// Runs only when the lckz_crkdsh_zlwc config is "1". It looks for cpRkzl rows for this
		// ysdh whose zt is set and not 2. Answering yes means "wait", so it returns without
		// approving, while no carries on.
		if ("1".equals(ClientUtil.getConfig("lckz_crkdsh_zlwc"))) {
			String sql = "SELECT 2 FROM cpRkzl WHERE zt!=2 AND zt IS NOT NULL AND pzbh=?";
			if (ClientUtil.checkHasAnyRecord(sql, d.get("ysdh"))) {
				if (ZCFixPanel.isSure(this, "还有指令未完成入库，是否等待执行完成后再审核？"))
					return;
			}
		}

		if (!passToCheck(row))
			return;
		d.put("shr", PurviewManager.single.getUser().getXm());
		d.put("zt", "1");
		d.put("djzt", "1");
		// lx falls back to this pane's rklx when the row carries none.
		if(d.get("lx")==null){d.put("lx", rklx);}
		//判断明细是否还有未安排库位 托盘的不允许审核
		String sql="SELECT 2 FROM cpRkzl WHERE  pzbh=? "
					+" and  ( kwbh is null or tpbh is null )";
		if(ClientUtil.checkHasAnyRecord(sql, d.get("ysdh"))){ZCFixPanel.showMessageDialog(this, "此单据还有明细没有安排库位或者托盘！请校验后重新审核！！");return;}
		if(ZCFixPanel.isSure(this, "是否审核选中的入库单？")){
			ClientUtil.beSureToCheckVoucher(this, row, 5, d);
		
		}
			
	}
	
	/**
	 * Edit form for one document. It also listens for ERP vouchers picked in the record chooser.
	 */
	class IUPane extends EditPaneRoot implements ClientUtil.RecordChooseListener {
		private final RkdMxPane mx;
		private final JTextField txtYsdh;
		private final JComboBox cbZl;
		private final JComboBox cbRkck;
		private final JComboBox cbSflz;
		private final EditPaneHelper eph;
		private JTextField txtErpDjlsh;
		/**
		 * Created lazily in getDataStorePane. It stays null until the chooser is first opened,
		 * which save checks before doing any ERP feedback.
		 */
		ErpVoucherChoosePane ERP_voucher_choosePane;

		/**
		 * lastERPVoucherID is set to "CRKD_" + rklx with the chooser. lastERPVoucherDetailFetchSql
		 * is cached after the first detail fetch.
		 */
		String lastERPVoucherID, lastERPVoucherDetailFetchSql;

		public IUPane(boolean toAdd) {
			super(toAdd);
			mx = TSJRkPane.this.getDetailPane(true);
			txtYsdh = ObjectFactory.createDjbhInputField(TSJRkPane.this.tableList);
			cbZl = ObjectFactory.createZlztComboBox();
			cbRkck = ObjectFactory.createrkckComBox();
			cbSflz = ObjectFactory.createSfkyComBox();
			eph = new EditPaneHelper(TSJRkPane.this);
			mx.setToInsert(toAdd);
			// ysdh is the lookup key for details, so it cannot be changed when editing.
			if (!toAdd)
				txtYsdh.setEnabled(false);
			putClientProperty("boundsRecordID", getClass().getName());
		}

		/**
		 * Loads details by ysdh. The loop breaks at the first row with nonzero yapsl, because the
		 * counter is already 1 there, and then locks the zl, rkck and sflz combos. With no such
		 * row, they stay editable.
		 */
		protected void init(Object newData) {
			super.init(newData);
			Map old = (Map) newData;
			eph.showFieldsValue(old);

			Object keyValue = old.get("ysdh");

			if (keyValue != null) {
				mx.loadData(keyValue);
				int updatableRowCount = 0;
				for (int i = mx.getMainTableModel().getRowCount() - 1; i >= 0; i--) {
					if (ClientUtil.doubleValue(mx.getValueAt(i, "yapsl")) != 0) {
						if (++updatableRowCount > 0) {
							cbZl.setEnabled(false);
							cbRkck.setEnabled(false);
							cbSflz.setEnabled(false);
							break;
						}
					}
				}
			}
		}

		/**
		 * When updating, rows that already have an mxbh are dropped, so only rows without one are
		 * sent. The i-- keeps the index right after a removal. For rows [A(mxbh "5"), B("")], A is
		 * removed, i returns to 0 and B is kept.
		 */
		protected Object getNewData() {
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			nw.put("zt", "0");
			nw.put("lx", TSJRkPane.this.rklx);
			Vector<Map<String, String>> detailRecord = mx
					.constructedFromTable();
			if (!toAdd) {
				for (int i = 0; i < detailRecord.size(); i++) {
					Map<String, String> one = detailRecord.get(i);
					String mxbh = one.get("mxbh");
					if (!"".equals(mxbh) && mxbh != null) {
						detailRecord.remove(i--);
					}
				}
			}
			nw.put("mx", detailRecord);
			return nw;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			JPanel mainPane = new JPanel();
			ZCFixPanel fp = new ZCFixPanel();
			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp, BorderLayout.NORTH);
			mainPane.add(mx, BorderLayout.CENTER);

			// The djbh controls exist only while djbh is visible. Add mode gets a button that
			// opens the record chooser with this form as listener, and update mode shows just a
			// label. txtErpDjlsh is bound to djlsh but never added to the panel.
			if (!TSJRkPane.this.isHideColumn("djbh")) {
				if (toAdd) {
					JButton cmdDjbhSelect = new ZCButton(TSJRkPane.this.getString("djbh")
							+ " 提取(T)");
					cmdDjbhSelect.setMargin(new Insets(0, 0, 0, 0));
					fp.addComToModel(cmdDjbhSelect, 2);
					ClientUtil.showRecordChooseDialog(cmdDjbhSelect,
							this);
				} else {
					fp.addComToModel(new JLabel(TSJRkPane.this.getString("djbh")), 2);
				}

				JTextField txtDjbh = ObjectFactory.createReadableField(20);
				fp.addComToModel(txtDjbh, 2, false);
				eph.putFieldInput("djbh", txtDjbh);
				txtErpDjlsh = ObjectFactory.createReadableField(20);
				eph.putFieldInput("djlsh", txtErpDjlsh);
			}

			if (TSJRkPane.this.findColumn("ghs") >= 0 && !TSJRkPane.this.isHideColumn("ghs")) {
				JComboBox cbGhs = ObjectFactory
						.createLyOrQxComp(TSJRkPane.this.getReportTitle() + "."
								+ TSJRkPane.this.getString("ghs"));
				eph.addFieldInput(fp, "ghs", cbGhs, 3, false);
			}

			if (TSJRkPane.this.findColumn("slr") >= 0 && !TSJRkPane.this.isHideColumn("slr")) {
				JComponent txtSlr = ObjectFactory
						.createJsrComboBox(TSJRkPane.this.getReportTitle() + "."
								+ TSJRkPane.this.getString("slr"));
				eph.addFieldInput(fp, "slr", txtSlr);
			}
			
			fp.newLine();
			JTextField txtYsrq = ObjectFactory.createKprqField(TSJRkPane.this.tableList);
			eph.addFieldInput(fp, "ysrq", txtYsrq);
			
		
			eph.addFieldInput(fp, "ysdh", txtYsdh);
			// zl is shown, preset to "2", only when the combo has more than one item. It is bound
			// either way, so getNewData always reads it.
			if(cbZl.getItemCount()>1){
				cbZl.setSelectedItem("2");
				eph.addFieldInput(fp, "zl", cbZl,1,true);
			}
			eph.putFieldInput("zl", cbZl);
			
			
			// sflz defaults to "1" before being placed and bound.
			cbSflz.setSelectedItem("1");
			addInputOn(fp, "sflz", cbSflz,1,true);
			eph.putFieldInput("sflz", cbSflz);
			
			
			fp.newLine();
			if(TSJRkPane.this.findColumn("bgy")>=0&&!TSJRkPane.this.isHideColumn("bgy")){
				JComponent txtBgy = ObjectFactory
						.createJsrComboBox(TSJRkPane.this.getString("bgy"));
				eph.addFieldInput(fp, "bgy", txtBgy);
			}
		
			
			JTextField txtYhm = ObjectFactory.createYhmField();
			eph.addFieldInput(fp, "yhm", txtYhm);
			fp.newLine();
			// A hidden rkck is still bound, so its value is saved.
			if(!TSJRkPane.this.isHideColumn("rkck")){eph.addFieldInput(fp, "rkck", cbRkck);}else{
				eph.putFieldInput("rkck", cbRkck);
			}
			fp.newLine();
			JTextComponent txtBz = ObjectFactory.createBzField();
			System.out.println(eph.addFieldInput(fp, "bz", txtBz)+"||||||||||"+TSJRkPane.this.isHideColumn("bz"));

			// Binds an empty, unplaced djlx field, in add mode only.
			if (toAdd)
				eph.putFieldInput("djlx", new JTextField());

			new TextFieldGroup(new JComponent[] { txtYsrq,cbRkck }, cmdSave);
			return mainPane;
		}

		/**
		 * Returns the server's success flag. A null cmdSave marks a batch save from
		 * notifyRecordHasChoosed. That skips removing the chooser row and skips closing the
		 * window, leaving both to the caller.
		 */
		public boolean save(AbstractButton cmdSave) {
			Map d = (Map) getNewData();
			String djlsh = (String) d.get("djlsh");
			// In add mode, an ERP djlsh already present in the table list is refused before
			// anything is sent.
			if (toAdd && !ClientUtil.isNull(djlsh)) {
				String sql = "SELECT 2 FROM " + TSJRkPane.this.getTableList() + "\nWHERE djlsh=?";

				if (ClientUtil.checkHasAnyRecord(sql, djlsh)) {
					ZCFixPanel
									.showMessageDialog(this, "单据已经下载过，请检查是否操作错误。",
											0);
					return false;
				}
			}
			ObjectFromServlet ofs = TSJRkPane.this.commitRequest(toAdd ? 1 : 2,
					new Object[] { param, d });
			if (SecureAccesser.isSuccess(ofs, this)) {
				// Values returned by the server, such as generated keys, are merged into d before
				// it becomes a table row.
				d.putAll((Map) ofs.getReturnedValue());

				if (toAdd) {
					// debug begin
					System.out.println(d);
					JTable table = TSJRkPane.this.getMainTable();
					Vector rowData = new Vector(table.getColumnCount());
					rowData.setSize(table.getColumnCount());
					TableColumnModel tcm = table.getColumnModel();
					for (int i = 0; i < tcm.getColumnCount(); i++)
						System.out.println(tcm.getColumn(i).getIdentifier()
								+ "||||" + tcm.getColumn(i).getModelIndex());

					// debug end
					TSJRkPane.this.addRow(MainPaneHelper.toTableRow(TSJRkPane.this, d));
					if (ERP_voucher_choosePane != null
							&& !ClientUtil
									.isNull(djlsh)) {
						txtErpDjlsh.setText(null);
						if (cmdSave != null) {
							ERP_voucher_choosePane.deleteSelectedRow();
						}
						// Request 6 reports the voucher key, djlsh and the new ysdh back to ERP.
						// Because the document is already saved, a failure only shows a warning.
						ObjectFromServlet ofs2 = SecureAccesser
								.commitRequest(
										Catalog.YEWU_JKGL,
										6,
										new String[] {
												lastERPVoucherID,
												djlsh,
												(String) d.get("ysdh") });
						if (!ofs2.isSuccess())
							ZCFixPanel
									.showMessageDialog(
											this,
											"入库单已经成功保存，但往ERP反馈单据已接收操作失败。\n"
													+ ofs2.getReturnedValue(),
											2);
					}
					
					// Command right 128 closes the form and goes straight to doKwap on the new
					// row.
					if (cmdSave != null
							&& ClientUtil.hasCommandRight(
									 TSJRkPane.this.moduleID,
									128)) {
						SwingUtilities.getWindowAncestor(this).dispose();
						TSJRkPane.this.doKwap(null);
					}

				} else {
					// Update mode rewrites the selected row and reloads its details from the
					// server.
					MainPaneHelper.updateRow(TSJRkPane.this, d,
							TSJRkPane.this.getSelectedRow());
					TSJRkPane.this.getMx().loadData(
							TSJRkPane.this.getDetailArgument(TSJRkPane.this.getSelectedRow()));
				}
			}
			return ofs.isSuccess();
		}

		/**
		 * The chooser's djlsh, sflz and zl columns are hidden but still read by copyERPData.
		 */
		public MainPaneRoot getDataStorePane() {
			String title = "CRKD_" + TSJRkPane.this.rklx;
			if (ERP_voucher_choosePane == null) {
				ERP_voucher_choosePane = new ErpVoucherChoosePane(new Object[] { "djlsh", new ComboItem("djbh", getString("djbh")), "kprq",
						new ComboItem("dwmc", getString("ghs")), "bgy", "slr", "zlx", "bz", "sflz", "zl" }, title);
				ERP_voucher_choosePane.hideColumn("djlsh");
				ERP_voucher_choosePane.hideColumn("sflz");
				ERP_voucher_choosePane.hideColumn("zl");
				lastERPVoucherID = title;
			}
			return ERP_voucher_choosePane;
		}

		/**
		 * Needs getDataStorePane to have run first.
		 */
		public QueryPane createQueryPane() {
			return ERP_voucher_choosePane.getQueryPane();
		}

		/**
		 * A single pick only fills the form. For several picks, rows are copied and saved one by
		 * one from last to first, stopping at the first failure. For example, with rows 2, 5 and 7
		 * selected, 7, 5 and 2 are saved, and if the main table grew from 10 to 13 rows, rows
		 * 10–12 are added to its selection. The window closes only if every save succeeded.
		 */
		public void notifyRecordHasChoosed(JTable sourceTable, int row,
				Map recordData) {
			boolean ok = true;
			if (sourceTable.getSelectedRowCount() <= 1) {
				ok = copyERPData(recordData);
				if (ok)
					mx.getMainTable().requestFocus();
			} else {
				int[] selectedRows = sourceTable.getSelectedRows();
				JTable mainTable = TSJRkPane.this.getMainTable();
				int lastRowCount = mainTable.getRowCount();
				for (int i = selectedRows.length - 1; i >= 0 && ok; i--) {
					int rowIndex = selectedRows[i];
					if (rowIndex != row) {
						Map recordData2 = MainPaneHelper.constructRow(
								ERP_voucher_choosePane, rowIndex);
						ok = copyERPData(recordData2);
					} else
						ok = copyERPData(recordData);
					if (ok)
						ok = cmdSave.isEnabled() && save(null);
				}

				int newRowCount = mainTable.getRowCount();
				if (newRowCount > lastRowCount)
					for (int rowIndex = newRowCount - 1; rowIndex >= lastRowCount; rowIndex--)
						if (!mainTable.isRowSelected(rowIndex))
							mainTable.addRowSelectionInterval(rowIndex,
									rowIndex);

				if (ok) {
					SwingUtilities.getWindowAncestor(this).dispose();
					if (mainTable.getSelectedRow() >= 0)
						TSJRkPane.this.doKwap(null);
				}

			}
		}

		/**
		 * ERP dwmc maps to ghs and kprq maps to ysrq, and the other keys keep their names. The
		 * result is true whenever the detail query returns a list, even an empty one.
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

			eph.showFieldsValue(copied);

			if (lastERPVoucherDetailFetchSql == null)
				lastERPVoucherDetailFetchSql = ClientUtil.getErpDataFetchSql(
						"fetchDetailSql", lastERPVoucherID);
			List<Map> detailRecord = ClientUtil.getMappedResultSetFromERP(
					lastERPVoucherDetailFetchSql, ERP_djbh);
			loadErpDetailRecords(detailRecord);
			if (detailRecord != null)
				return true;

			return false;
		}

		/**
		 * The detail pane is cleared even when the fetch returned null. Each row starts with yapsl
		 * 0 and wapsl equal to rksl. That leaves init's combos unlocked and makes doFinish prompt
		 * about remaining wapsl.
		 */
		private void loadErpDetailRecords(List<Map> detailRecord) {
			mx.clear();
			if (detailRecord != null) {
				for (Map<String, String> rowData : detailRecord) {
					rowData.put("yapsl", "0");
					rowData.put("wapsl", rowData.get("rksl"));
					mx.addRow(MainPaneHelper.toTableRow(mx, rowData));
				}

			}
		}

		public void notifyRecordHasChoosed(Map recordData) {
		}
	}
	
	
}
