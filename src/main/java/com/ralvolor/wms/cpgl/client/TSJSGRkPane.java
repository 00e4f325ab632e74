/*
 * Swing list pane for inbound receipt documents, built on RkdPane with a fixed column set and an
 * approval action, plus the inner dialog IUPane used to add or edit one document. IUPane collects
 * header fields through EditPaneHelper and detail rows through a CRkdTmMx table. Rows reach that
 * table in two ways: a scanned board barcode sent as server request 7, or an ERP voucher chosen in
 * ErpVoucherChoosePane, whose details are fetched from ERP. Saving sends request 1 (add) or 2
 * (update). For a new ERP-based document it then reports receipt back to ERP and may open location
 * arrangement through doKwap.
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
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

@SuppressWarnings("serial")
public class TSJSGRkPane extends RkdPane{
	private DB db;
	/**
	 * The no-argument form uses rklx "1004", so the "1002"-only hiding in the other constructor
	 * does not apply to it.
	 */
	public TSJSGRkPane() {
		this("1004");
	}
	/**
	 * Hands RkdPane the rklx and the column list, where the ComboItem gives djbh its display
	 * label; djlsh and slr are hidden for every rklx, ydid and yddh only for "1002".
	 */
	public TSJSGRkPane(String rklx) {
		super(rklx, new Object[] { new ComboItem("djbh", "EAS单据编号"), "ysdh" ,"zt" ,"ysrq" ,"djlsh" ,"ghs" , "ckbh rkck" , "slr" , "bgy" , "yhm" , "sflz","zl" , "djzt" , "bz" , "shr" , "shsj" }, null);
		boolean useNwERP = "0".equals(ClientUtil.getConfig("ERP_inteface_mode"));
	if ("1002".equals(rklx)) {
		hideColumn("ydid");
		hideColumn("yddh");
	}
		hideColumn("djlsh");
		hideColumn("slr");
	}
	/**
	 * Builds the detail table; IUPane calls it with onInputPane true and its own sl field.
	 */
	protected CRkdTmMx getTmMx(boolean onInputPane, JTextComponent sl) {
		return new CRkdTmMx(onInputPane, this, sl);
	}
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
		int row = getSelectedRow();
		if (Integer.parseInt((String) getValueAt(row, "zt")) != 0) {
			ZCFixPanel.showMessageDialog(this, "此单已审核！");
			return;
		}
		DetailPane mxPane = getMx();
		//有未安排数量的明细时需确认
		for (int i = 0; i < mxPane.getMainTableModel().getRowCount(); i++) {
			if (ClientUtil.doubleValue(mxPane.getValueAt(i, "wapsl")) > 0) {
				if (!ZCFixPanel.isSure(this, "入库明细" + (String) mxPane.getValueAt(i, "mxbh")
					+ "等还有未安排的产品，确定不再安排入库吗？")) {
					return;
				}
				// Stopping at the first row with wapsl above 0 means the user is asked once, not
				// once per such row.
				break;
			}
		}
		Map d = MainPaneHelper.constructRow(this, row);
		if ("1".equals(ClientUtil.getConfig("lckz_crkdsh_zlwc"))) {
			String sql = "SELECT 2 FROM cpRkzl WHERE zt!=2 AND zt IS NOT NULL AND pzbh=?";
			// Answering yes means the user chooses to wait, so approval stops; answering no
			// continues.
			if (ClientUtil.checkHasAnyRecord(sql, d.get("ysdh"))
				&& ZCFixPanel.isSure(this, "还有指令未完成入库，是否等待执行完成后再审核？")) {
				return;
			}
		}
		if (!passToCheck(row)) {
			return;
		}
		// These values are set on the local map only; it is sent only if the location check and
		// the final confirmation pass.
		d.put("shr", PurviewManager.single.getUser().getXm());
		d.put("zt", "1");
		d.put("djzt", "1");
		if (d.get("lx") == null) {
			d.put("lx", rklx);
		}
		String sql = "SELECT 2 FROM cpRkzl WHERE  pzbh=?  and  ( kwbh is null or tpbh is null )";
		if (ClientUtil.checkHasAnyRecord(sql, d.get("ysdh"))) {
			ZCFixPanel.showMessageDialog(this, "此单据还有明细没有安排库位或者托盘！请校验后重新审核！！");
			return;
		}
		if (ZCFixPanel.isSure(this, "是否审核选中的入库单？")) {
			ClientUtil.beSureToCheckVoucher(this, row, 5, d);
		}
	}
	/**
	 * Dialog for one document; as a RecordChooseListener it receives both chooser selections and
	 * barcode entries.
	 */
	class IUPane extends EditPaneRoot implements ClientUtil.RecordChooseListener{
		private final JTextComponent sl;//在明细表需要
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
		String lastERPVoucherDetailFetchSql;
			/**
			 * tmmx.setToInsert follows toAdd, and ysdh is locked when editing because init uses it
			 * to load the detail rows.
			 */
			public IUPane(boolean toAdd) {
			super(toAdd);
			sl = new JTextField(10);
			tmmx = getTmMx(true, sl);
			txtYsdh =  ObjectFactory.createDjbhInputField(tableList);
			cbZl = ObjectFactory.createZlztComboBox();
			cbRkck =ObjectFactory.createrkckComBox();
			cbSflz = ObjectFactory.createSfkyComBox(); //是否联张
			eph = new EditPaneHelper(TSJSGRkPane.this);
			txtBjTxm = new JTextField(10);
			tmmx.setToInsert(toAdd);
			if (!toAdd) {
				txtYsdh.setEnabled(false);
			}
			putClientProperty("boundsRecordID", this.getClass().getName());
		}
		@Override
		protected void init(Object newData) {
			System.out.println(newData+"||||||||||||||||||||");
			super.init(newData);
			Map old = (Map) newData;
			eph.showFieldsValue(old);
			Object keyValue = old.get("ysdh");
			if (keyValue != null) {
				tmmx.loadData(keyValue);
			
				for (int i= tmmx.getMainTableModel().getRowCount()-1; i >= 0; i--) {
					if (ClientUtil.doubleValue(tmmx.getValueAt(i, "yapsl")) != 0) {
						cbZl.setEnabled(false);
						cbRkck.setEnabled(false);
						cbSflz.setEnabled(false);
						break;
					}
				}
				return;
			}
		}

		@Override
		protected Object getNewData() {
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			nw.put("zt", "0");
			nw.put("lx", rklx);
			Vector<Map<String, String>> detailRecord = tmmx.constructedFromTable();

			if (!toAdd) {
				for (int i = 0; i < detailRecord.size(); i++) {
					Map<String, String> one = detailRecord.get(i);
					String mxbh = one.get("mxbh");
					if (!("".equals(mxbh)) && (mxbh != null)) {
						// The i-- keeps the index on the element that shifted down, e.g. rows
						// A(mxbh "1"), B(""), C("2"): A removed at 0, B checked at 0 and kept, C
						// removed at 1, leaving [B].
						detailRecord.remove(i--);
					}
				}
			}
			nw.put("mx", detailRecord);
			return nw;
		}

		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {
			JPanel mainPane = new JPanel();

			ZCFixPanel fp = new ZCFixPanel();
			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp, "North");
			mainPane.add(tmmx, BorderLayout.CENTER);
			// With djbh visible, adds the barcode field and a button that opens the record choose
			// dialog with this pane as listener.
			if (!isHideColumn("djbh")) {
				addInputOn(fp, "板件条码", txtBjTxm, true);
					JButton cmdDjbhSelect = new ZCButton("请求ERP生成条码明细");
					cmdDjbhSelect.setMargin(new Insets(0, 0, 0, 0));
					fp.addComToModel(cmdDjbhSelect,2);
					ClientUtil.showRecordChooseDialog(cmdDjbhSelect, this);
			}
			if ((findColumn("ghs") >= 0) && (!isHideColumn("ghs"))) {
				JComboBox cbGhs = ObjectFactory.createLyOrQxComp(getReportTitle()+"."+getString("ghs"));
				eph.addFieldInput(fp, "ghs", cbGhs, 3, false);
			}
			if ((findColumn("slr") >= 0) && (!isHideColumn("slr"))) {
				JComponent txtSlr = ObjectFactory.createJsrComboBox(getReportTitle()+"."+getString("slr"));
				eph.addFieldInput(fp, "slr", txtSlr);
			}
			fp.newLine();
			JTextField txtYsrq = ObjectFactory.createKprqField(tableList);
			eph.addFieldInput(fp, "ysrq", txtYsrq);
			eph.addFieldInput(fp, "ysdh", txtYsdh);
			// The zl combo is shown only when it offers more than one choice, defaulting to "2",
			// but putFieldInput registers it either way so its value is still shown and fetched.
			if (cbZl.getItemCount() > 1) {
				cbZl.setSelectedItem("2");
				eph.addFieldInput(fp, "zl", cbZl, 1, true);
			}
			eph.putFieldInput("zl", cbZl);
			//是否联张，默认值为“是”
			cbSflz.setSelectedItem("1");
			addInputOn(fp, "sflz", cbSflz, 1, true);
			eph.putFieldInput("sflz", cbSflz);
			fp.newLine();
			
			if ((findColumn("bgy") >= 0) && (!isHideColumn("bgy"))) {
				JComponent txtBgy = ObjectFactory.createJsrComboBox(getString("bgy"));
				eph.addFieldInput(fp, "bgy", txtBgy);
			}
			JTextField txtYhm = ObjectFactory.createYhmField();
			eph.addFieldInput(fp, "yhm", txtYhm);
			
			fp.newLine();
			// rkck is registered even when hidden so its value still goes into the saved map.
			if (!isHideColumn("rkck")) {
				eph.addFieldInput(fp, "rkck",cbRkck );
			}else{
				eph.putFieldInput("rkck",cbRkck);
			}
			fp.newLine();
			JTextComponent txtBz = ObjectFactory.createBzField();
			// bz is registered only when addInputOn reports it was added.
			if(addInputOn(fp, "bz", txtBz, 10, true)){
				eph.putFieldInput("bz", txtBz);
				fp.newLine();
			}

			if (toAdd) {
				eph.putFieldInput("djlx", new JTextField());
			}
			new TextFieldGroup(new JComponent[] { txtYsrq, cbRkck }, cmdSave);
			return mainPane;
		}

		@Override
		public boolean save(AbstractButton cmdSave) {
			Map d = (Map)getNewData();
			System.out.println(d);
			String djlsh = (String)d.get("djlsh");
			if (toAdd && !ClientUtil.isNull(djlsh)) {
				String sql = "SELECT 2 FROM " + TSJSGRkPane.this.getTableList() + "\nWHERE djlsh=?";
				if (ClientUtil.checkHasAnyRecord(sql, djlsh)) {
					ZCFixPanel.showMessageDialog(this, "单据已经下载过，请检查是否操作错误。", 0);
					return false;
				}
			}
			ObjectFromServlet ofs = commitRequest(toAdd ? 1 : 2, new Object[] { param, d });
			if (SecureAccesser.isSuccess(ofs, this)) {
				// Server-returned values overwrite the local map before it becomes a table row,
				// and djzt is forced to "0".
				d.putAll((Map) ofs.getReturnedValue());
				d.put("djzt", "0");
				if (toAdd) {
					addRow(MainPaneHelper.toTableRow(TSJSGRkPane.this, d));
					if ((ERP_voucher_choosePane != null) && (!ClientUtil.isNull(djlsh))) {
						if (txtErpDjlsh != null)
							txtErpDjlsh.setText(null);
						if (cmdSave != null)
							ERP_voucher_choosePane.deleteSelectedRow();
						// Request 6 tells ERP the voucher was received, using lastERPVoucherID,
						// djlsh and ysdh; failure only warns, since the document is already saved.
						ObjectFromServlet ofs2 = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, 6, new String[] {
							lastERPVoucherID,  djlsh, (String) d.get("ysdh") });
						if (!ofs2.isSuccess()) {
							ZCFixPanel.showMessageDialog(this,
								"入库单已经成功保存，但往ERP反馈单据已接收操作失败。\n" + ofs2.getReturnedValue(), 2);
						}
					}
					if (cmdSave != null) {
						// With command right 128, the dialog closes and location arrangement opens
						// straight away.
						if (ClientUtil.hasCommandRight(TSJSGRkPane.this.moduleID, 128)) {
							SwingUtilities.getWindowAncestor(this).dispose();
							doKwap(null);
						}
					}
				} else {
					MainPaneHelper.updateRow(TSJSGRkPane.this, d, getSelectedRow());
					getMx().loadData(getDetailArgument(getSelectedRow()));
				}
			}
			return ofs.isSuccess();
		}
		//选择单号的窗口
		@Override
		public MainPaneRoot getDataStorePane() {
			String erpTableID = "CRKD_" + rklx;
			return ERP_voucher_choosePane;
		}

		@Override
		public QueryPane createQueryPane() {
			return ERP_voucher_choosePane.getQueryPane();
		}

		/**
		 * With several chooser rows selected, they are processed from last to first, each copied
		 * then saved with save(null) while cmdSave is enabled, and processing stops at the first
		 * failure. Rows added to the main table are then selected, e.g. 10 rows before and 3 saved
		 * selects rows 10 to 12. On full success the dialog closes and doKwap runs if a row is
		 * selected.
		 */
		public void notifyRecordHasChoosed(JTable sourceTable, int row, Map recordData) {
			boolean ok = true;
			if (sourceTable.getSelectedRowCount() <= 1) {
				ok = copyERPData(recordData);
				if (ok)
					tmmx.getMainTable().requestFocus();
			} else {
				int[] selectedRows = sourceTable.getSelectedRows();
				JTable mainTable = getMainTable();
				int lastRowCount = mainTable.getRowCount();
				for (int i = selectedRows.length - 1; (i >= 0) && (ok); i--) {
					int rowIndex = selectedRows[i];
					// The clicked row's data is already passed in; other selected rows are rebuilt
					// from the chooser.
					if (rowIndex != row) {
						Map recordData2 = MainPaneHelper.constructRow(ERP_voucher_choosePane, rowIndex);
						ok = copyERPData(recordData2);
					} else {
						ok = copyERPData(recordData);
					}
					if (ok) {
						ok = (cmdSave.isEnabled()) && (save(null));
					}
				}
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
					if (mainTable.getSelectedRow() >= 0)
						doKwap(null);
				}
			}
		}

		/**
		 * Maps ERP keys onto document fields (dwmc to ghs, kprq to ysrq, others by the same name)
		 * and keeps djlsh for the duplicate check and ERP feedback. The detail query is looked up
		 * once from lastERPVoucherID and then reused. Returns false when ERP returns no list; the
		 * detail table is still cleared.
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
			copied.put("djbh", recordData.get("djbh"));//单据编号也回写进入库单
			copied.put("djlsh", ERP_djbh);
			eph.showFieldsValue(copied);

			if (lastERPVoucherDetailFetchSql == null) {
				lastERPVoucherDetailFetchSql = ClientUtil.getErpDataFetchSql("fetchDetailSql", lastERPVoucherID);
			}
			List<Map> detailRecord = ClientUtil.getMappedResultSetFromERP(lastERPVoucherDetailFetchSql, ERP_djbh);
			loadErpDetailRecords(detailRecord);
			if(detailRecord !=null)
				return true;
			else
				return false;
		}

		/**
		 * The table is cleared first so rows from a previous voucher never remain; each ERP row
		 * starts with yapsl "0" and wapsl equal to rksl.
		 */
		private void loadErpDetailRecords(List<Map> detailRecord) {
			tmmx.clear();
			if (detailRecord == null) {
				return;
			}
			int row = -1;
			for (Iterator iterator = detailRecord.iterator(); iterator.hasNext();) {
				Map<String, String> rowData = (Map) iterator.next();
				rowData.put("yapsl", "0");
				rowData.put("wapsl", rowData.get("rksl"));
				tmmx.addRow(MainPaneHelper.toTableRow(tmmx, rowData));
			}
		}

		@Override
		public void notifyRecordHasChoosed(Map recordData) {
			String bjtxm = txtBjTxm.getText();
			System.out.println(bjtxm);
			if (!(ClientUtil.isNull(bjtxm))) {
				Map map = new HashMap();
				map.put("rklx", rklx);
					map.put("bjtxm", bjtxm);
				if (!tmmx.checkInsertable(this, bjtxm, map)) {
					ZCFixPanel.showMessageDialog(this, "板件码在本地列表中已存在", 0);
					txtBjTxm.requestFocus();
					return;

				}
				else {
						String sql = "SELECT 2 FROM crkdjwltm\n" + "WHERE bjtxm=?";
					if(ClientUtil.checkHasAnyRecord(sql, bjtxm)){
						ZCFixPanel.showMessageDialog(this, "板件码在表中已存在", 0);
						txtBjTxm.requestFocus();
						return;
					}
				ObjectFromServlet ofs = commitRequest(7, new Object[] { map });
				if (SecureAccesser.isSuccess(ofs, this)) {
					tmmx.addRow(MainPaneHelper.toTableRow(tmmx, (Map) ofs.getReturnedValue()));
				}
				}
			}else{
				ZCFixPanel.showMessageDialog(this, "板件条码为空", 0);
			}
			txtBjTxm.requestFocus();
		}
	}
}
