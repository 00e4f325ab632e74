/*
 * Lists outbound orders of one type code and supplies an edit pane that can take an ERP document
 * and its detail lines into a new order. The constructor fixes the column set and hides columns by
 * configuration and type code, and getIUPane builds the inner edit pane for adding or updating. In
 * that pane, choosing ERP records calls copyERPData, which fills header inputs through the
 * EditPaneHelper and reloads the detail pane from an ERP query. Then save commits to the server,
 * adds or updates the main table row and, for ERP-sourced orders, reports receipt back.
 * lastERPVoucherID is set when the chooser is first created, and the detail fetch and the receipt
 * feedback both read it, so getDataStorePane must run before either.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.swing.ValidPrimaryKeyDocument;
import com.ralvolor.wms.jkgl.client.ErpVoucherChoosePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.TextFocusGainedListener;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryPane;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class QtCkPane extends CkdPane {
	public QtCkPane() {
		// With no argument, the type code is "2002".
		this("2002");
	}

	public QtCkPane(String cklx) {
		// "ckbh ckck" is passed as a single entry, and the ComboItem pairs the key djbh with its
		// display title.
		super(cklx, new Object[] { "ckdh",
				new ComboItem("djbh", "SAP单据编号"), "zt", "shrq",
				"ddbh", "djlsh", "shdw",
				"ckbh ckck", "llr", "bgy", "yhm",
				"sflz", "zl", "xqgw", "xzrq", "shr", "shsj", "bz", }, null);
		
		// Hiding djbh also changes the edit pane: jbInit tests isHideColumn("djbh") and then skips
		// the extract button, the number field and the djlsh input.
		if ("0".equals(ClientUtil.getConfig("ERP_inteface_mode")))
			hideColumn("djbh");
		setColumnRenderer("messhzt", ObjectFactory.createMesshztRenderer());
		if ("10".equals(cklx))
			hideColumn("messhzt");
		if ("2003".equals(cklx)) {
			hideColumn("ydid");
			hideColumn("yddh");
		}
		setColumnRenderer("sfqzcg", ObjectFactory.createQZRenderer());		
		setColumnRenderer("djzt", ObjectFactory.createDjztRenderer());
		// Hidden columns are still found by findColumn, so for ddbh jbInit registers only a bare
		// text field instead of a laid-out input.
		hideColumn("djlsh");
		hideColumn("ddbh");
		hideColumn("sflz");
		hideColumn("slr");
	}

	/**
	 * 
	 * 实现输入界面
	 */
	class IUPane extends EditPaneRoot 
		implements ClientUtil.RecordChooseListener {
		/**
		 * Detail pane of the order; jbInit hands it the warehouse and quality combos through
		 * cbCkck and cbZlzt.
		 */
		private final CkdMxPane mx;
		private final JTextField txtCkdh;
		private final JComboBox cbCkck;
		private final JComboBox cbSflz;
		private final JComboBox cbZl = ObjectFactory.createZlztComboBox();
		private final EditPaneHelper eph;
		/**
		 * Never laid out; it only carries djlsh between showFieldsValue and fetchFieldsValue, and
		 * it exists only when djbh is not hidden.
		 */
		private JTextField txtErpDjlsh;
		private JButton cmdDjbhSelect;
		private final JTextField txtDjbh;
		/**
		 * Stays null until getDataStorePane first runs, and createQueryPane dereferences it.
		 */
		ErpVoucherChoosePane ERP_voucher_choosePane;
		/**
		 * ERP单据当前类别号
		 */
		String lastERPVoucherID;
		/**
		 * ERP单据明细查询SQL
		 */
		String lastERPVoucherDetailFetchSql;

		public IUPane(boolean toAdd) {
			super(toAdd);
			mx = getDetailPane(true);
			txtCkdh = ObjectFactory.createDjbhInputField(tableList);
			cbCkck = ObjectFactory.createrkckComBox();
			cbSflz = ObjectFactory.createSfkyComBox();
			eph = new EditPaneHelper(QtCkPane.this);
			txtDjbh = ObjectFactory.createBarcodeInput();
			mx.setToInsert(toAdd);
			// In update mode the order number is the key and cannot be changed.
			if (!toAdd) {
				txtCkdh.setEnabled(false);
			}
			putClientProperty("boundsRecordID", getClass().getName());
		}

		@Override
		protected void init(Object newData) {
			super.init(newData);
			Map old = (Map) newData;
			eph.showFieldsValue(old);// 填充固定字段
			Object keyValue = old.get("ckdh");
			if (keyValue != null) {
				mx.loadData(keyValue);
				// Scans the details from the last row and stops at the first row with a nonzero
				// yapsl. One arranged row is enough to lock the warehouse and sflz choices.
				for (int i = mx.getMainTableModel().getRowCount() - 1; i >= 0; i--)
					if (ClientUtil.doubleValue(mx.getValueAt(i, "yapsl")) != 0) {
						cbCkck.setEnabled(false);
						cbSflz.setEnabled(false);
						break;
					}
			}
		}

		@Override
		protected Object getNewData() {
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);// 收集固定字段
			// Status and type code are forced on every collected record, whatever the inputs hold.
			nw.put("zt", "0");
			nw.put("cklx", cklx);
			Vector<Map<String, String>> detailRecord = mx.constructedFromTable();
			//修改时，已有明细编号的明细行不再提交
			if (!toAdd)
				for (int i = 0; i < detailRecord.size(); i++) {
					Map<String, String> one = detailRecord.get(i);
					String mxbh = one.get("mxbh");
					if (!"".equals(mxbh) && mxbh != null) {
						detailRecord.remove(i--);
					}
				}
			nw.put("mx", detailRecord);
			return nw;
		}

		/**
		 * 设置按钮动作
		 */
		private void configComponents() {
			cmdDjbhSelect = new ZCButton(new MethodCallAction("导  入(L)", this,
					"addMaterialItem"));
			
			// Insert pressed anywhere inside the number field's ancestor fires the import button's
			// action.
			KeyStroke insertKey = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);
			txtDjbh.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(insertKey, "addMaterialItem");
			txtDjbh.getActionMap().put("addMaterialItem", cmdDjbhSelect.getAction());
		}

		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {
			JPanel mainPane = new JPanel();
			final ZCFixPanel fp = new ZCFixPanel();
			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp, BorderLayout.NORTH);
			mainPane.add(mx, BorderLayout.CENTER);
			
			if (!isHideColumn("djbh")) {
				// In add mode, a button opens the record-choose dialog with this pane as listener;
				// in update mode, only a label is shown.
				if (toAdd) {
					cmdDjbhSelect = new ZCButton(getString("djbh") + " 提取(T)");
					cmdDjbhSelect.setMargin(new Insets(0, 0, 0, 0));
					fp.addComToModel(cmdDjbhSelect, 2);
					ClientUtil
							.showRecordChooseDialog(cmdDjbhSelect, this);
				}
				else
					fp.addComToModel(new JLabel(getString("djbh")), 2);
				// putFieldInput registers the input with the helper without laying it out.
				fp.addComToModel(txtDjbh, 2, false);
				eph.putFieldInput("djbh", txtDjbh);
				// the picked document's serial goes with the order (save and 88/6 read djlsh)
				txtErpDjlsh = new JTextField();
				eph.putFieldInput("djlsh", txtErpDjlsh);
			}
			if (findColumn("shdw") >= 0 && !isHideColumn("shdw"))
				eph.addFieldInput(fp, "shdw", 
						ObjectFactory.createLyOrQxComp(getReportTitle() + "."
						+ getString("shdw")), 3, false);
			if (findColumn("llr") >= 0 && !isHideColumn("llr"))
				eph.addFieldInput(
						fp,
						"llr",
								ObjectFactory.createJsrComboBox(
										getReportTitle() + "."
												+ getString("llr")));
			fp.newLine();
			ZCDateTextField txtShrq = ObjectFactory
					.createKprqField(tableList);
			eph.addFieldInput(fp, "shrq", txtShrq);

			eph.addFieldInput(fp, "ckdh", txtCkdh);
			// These defaults hold only until init or copyERPData overwrite them through
			// showFieldsValue.
			cbSflz.setSelectedItem("1");
			addInputOn(fp, "sflz", cbSflz, 1, true);
			eph.putFieldInput("sflz", cbSflz);
			cbZl.setSelectedItem("2");
			eph.addFieldInput(fp, "zl", cbZl, 1, true);
			mx.cbZlzt = cbZl;
			if (findColumn("zlx") >= 0 && !isHideColumn("zlx")) {
				JComboBox cbZlx = ObjectFactory.createZlxComp(getReportTitle());
				addInputOn(fp, "zlx", cbZlx, 1, true);
				eph.putFieldInput("zlx", cbZlx);
			}else
				eph.putFieldInput("zlx", new JTextField());
			if (findColumn("bgy") >= 0 && !isHideColumn("bgy"))
				eph.addFieldInput(fp, "bgy", 
						ObjectFactory.createJsrComboBox(
								getString("bgy")));
			JTextField txtYhm = ObjectFactory.createYhmField();
			eph.addFieldInput(fp, "yhm", txtYhm);
			fp.newLine();
			if (findColumn("ddbh") >= 0 && !isHideColumn("ddbh")) {
				JTextField txtDdbh = new JTextField(
						new ValidPrimaryKeyDocument(), null, 20);
				eph.addFieldInput(fp, "ddbh", txtDdbh);
			}else
				eph.putFieldInput("ddbh", new JTextField());
			if (!isHideColumn("ckck"))
				eph.addFieldInput(fp, "ckck", cbCkck);
			else
				eph.putFieldInput("ckck", cbCkck);
			mx.cbCkck = cbCkck;
			fp.newLine();
			final JTextComponent txtBz = ObjectFactory.createBzField();
			// bz is registered, and a new line started, only when addInputOn reports that the
			// field was placed.
			if (addInputOn(fp, "bz", txtBz, 10, true)) {
				eph.putFieldInput("bz", txtBz);
				fp.newLine();
			}
			
			if (toAdd)
				eph.putFieldInput("djlx", new JTextField()); // 补充单据类型

			// Enter in the number field reaches actionPerformed, which routes it to
			// addMaterialItem.
			txtDjbh.enableInputMethods(false);
			txtDjbh.addFocusListener(TextFocusGainedListener.SINGLETON);
			txtDjbh.addActionListener(this);
			txtDjbh.putClientProperty("solrinixEnterDefault",
					Boolean.FALSE);
			
			new TextFieldGroup(new JComponent[] { txtShrq, cbCkck }, cmdSave);
			
			return mainPane;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == txtDjbh)
				addMaterialItem(cmdDjbhSelect == null ? null : (ZCAction) cmdDjbhSelect.getAction());
			else
				super.actionPerformed(e);
		}

		/**
		 * 检查是否已输入订单号，未输入则提示
		 * @param action 
		 */
		private void addMaterialItem(ZCAction action) {
			// An empty or null number shows a message and returns.
			if (txtDjbh.getText() == null || txtDjbh.getText().length() == 0) {
				ZCFixPanel.showMessageDialog(txtDjbh, "必须输入订单号！");
				return;
			}
		}

		@Override
		public boolean save(AbstractButton cmdSave) {
			Map d = (Map) getNewData();
			String djlsh = (String) d.get("djlsh");
			// A new order that came from an ERP document is refused before commit if any row in
			// the table already has its djlsh.
			if (toAdd && !ClientUtil.isNull(djlsh)) {//检查单据是否已使用
				String sql = "SELECT 2 FROM " + getTableList()
						+ "\nWHERE djlsh=?";
				if (ClientUtil.checkHasAnyRecord(sql, djlsh)) {
					ZCFixPanel.showMessageDialog(this,
							"单据已经下载过，请检查是否操作错误。", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			// Request code 1 adds and 2 updates, with param and the collected record.
			ObjectFromServlet ofs = QtCkPane.this.commitRequest(toAdd ? 1 : 2,
					new Object[] { param, d });
			if (SecureAccesser.isSuccess(ofs, this)) {
				// djzt is set first so that values returned by the server overwrite it.
				d.put("djzt", "0");
				d.putAll((Map)ofs.getReturnedValue());
				if (toAdd) {
					addRow(MainPaneHelper.toTableRow(QtCkPane.this, d));
					// The chooser row is removed only on a button save. The multi-select path
					// calls save(null), so chooser rows stay. The receipt is reported to ERP as
					// request 6 with the voucher type, djlsh and order number. A failure there
					// only warns, and the save still returns true.
					if (ERP_voucher_choosePane != null && !ClientUtil.isNull(djlsh)) {
						txtErpDjlsh.setText(null);
						if (cmdSave != null)
							ERP_voucher_choosePane.deleteSelectedRow();
						
						// 向ERP反馈单据已接收
						ObjectFromServlet ofs2 = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, 6,
								new String[] { lastERPVoucherID,
								djlsh, (String) d.get("ckdh") });
						if (!ofs2.isSuccess())
							ZCFixPanel.showMessageDialog(this, 
									new StringBuilder("出库单已经成功保存，但往ERP反馈单据已接收操作失败。\n").append(ofs2.getReturnedValue()).toString()
									, JOptionPane.WARNING_MESSAGE);
					}
					// A button save by a user holding command right 128 closes the dialog and goes
					// straight to doKwap.
					if (cmdSave != null && ClientUtil.hasCommandRight(moduleID, 128)) {
						SwingUtilities.getWindowAncestor(this).dispose();
						doKwap(null);// 新增完成后，立即核销
					}
				} else {
					MainPaneHelper.updateRow(QtCkPane.this, d,
							getSelectedRow());
					// After an update, the details of the selected row are reloaded from the
					// server.
					getMx().loadData(getDetailArgument(getSelectedRow()));
				}
			}
			return ofs.isSuccess();
		}

		@Override
		public MainPaneRoot getDataStorePane() {
			if (txtDjbh.getText() == null || "".equals(txtDjbh.getText())) {
				ZCFixPanel.showMessageDialog(this, "出库单据不能为空，请输入单据编号！");
				return null;
			}
			// The voucher type is the type code with a prefix; for cklx "2002" it is "CRKD_2002".
			// The chooser and lastERPVoucherID are set only once.
			String voucherType = new StringBuilder("CRKD_").append(cklx).toString();
			if (ERP_voucher_choosePane == null) {
				ERP_voucher_choosePane = new ErpVoucherChoosePane(new Object[] { "djbh", "kprq", "sflz", "zl", "djlsh" }, voucherType);
				ERP_voucher_choosePane.hideColumn("djlsh");
				lastERPVoucherID = voucherType;
			}
			return ERP_voucher_choosePane;
		}

		@Override
		public QueryPane createQueryPane() {
			return ERP_voucher_choosePane.getQueryPane();
		}

		/**
		 * 当拾取ERP单据记录成功时的处理方法
		 * 
		 */
		@Override
		public void notifyRecordHasChoosed(Map recordData) {}

		/**
		 * 
		 * @see com.ralvolor.wms.util.ClientUtil.RecordChooseListener#notifyRecordHasChoosed(javax.swing.JTable, int, java.util.Map)
		 */
		public void notifyRecordHasChoosed(JTable sourceTable, int row,
				Map recordData) {
			boolean ok = true;
			// With one row chosen, the data is copied for review and not saved. With several, each
			// row is copied and saved, from the last selection to the first. The clicked row uses
			// the given data and the others are rebuilt from the chooser. The loop stops at the
			// first failure or at a disabled save button.
			if (sourceTable.getSelectedRowCount() <= 1) {
				ok = copyERPData(recordData);
				if (ok)
					mx.getMainTable().requestFocus();
			} else {
				int[] selectedRows = sourceTable.getSelectedRows();
				JTable mainTable = QtCkPane.this.getMainTable();
				int lastRowCount = mainTable.getRowCount();
				for (int i = selectedRows.length - 1; i >= 0 && ok; i--) {
					int rowIndex = selectedRows[i];
					if (rowIndex != row) {
						Map recordData2 = MainPaneHelper.constructRow(ERP_voucher_choosePane,
								 rowIndex);
						ok = copyERPData(recordData2);
					} else
						ok = copyERPData(recordData);
					if (ok) {
						ok = (cmdSave.isEnabled() && save(null));
					}
				}
				// 选中本次新增的所有行
				int newRowCount = mainTable.getRowCount();
				// New main-table rows are selected. With 10 rows before and 3 saves, rows 10 to 12
				// are selected.
				if (newRowCount > lastRowCount) {
					for (int rowIndex = newRowCount - 1; rowIndex >= lastRowCount; rowIndex--)
						if (!mainTable.isRowSelected(rowIndex))
							mainTable.addRowSelectionInterval(rowIndex, rowIndex);
				}
				// Only after all rows succeed is the dialog closed and doKwap run on the
				// selection.
				if (ok) {
					SwingUtilities.getWindowAncestor(this).dispose();
					if (mainTable.getSelectedRow() >= 0) {// 若有选中记录则直接核销
						doKwap(null);
					}
				}
			}
		}
		
		/**
		 * 获取ERP单据当前记录明细，并复制到本地
		 * @return
		 */
		@SuppressWarnings({ "unused", "unchecked" })
		private boolean copyERPData(Map recordData) {
			Map copied = new HashMap();
			String ERP_djbh = (String) recordData.get("djbh");
			// ERP kprq becomes the order date shrq; the other keys keep their names.
			copied.put("shrq", recordData.get("kprq"));
			copied.put("sflz", recordData.get("sflz"));
			copied.put("zl", recordData.get("zl"));
			copied.put("djbh", recordData.get("djbh"));
			copied.put("djlsh", recordData.get("djlsh"));
			eph.showFieldsValue(copied);
			cbSflz.setEnabled(false);
			// The detail SQL is fetched once for the current voucher type and reused afterwards.
			if (lastERPVoucherDetailFetchSql == null) {
				lastERPVoucherDetailFetchSql = ClientUtil.getErpDataFetchSql(
						"fetchDetailSql", lastERPVoucherID);
			}
			List<Map> detailRecord = ClientUtil
					.getMappedResultSetFromERP(lastERPVoucherDetailFetchSql,
							ERP_djbh);

			loadErpDetailRecords(detailRecord);//加载ERP单据明细

			// Success means only that the query returned a list; an empty list still counts.
			if (detailRecord != null)
				return true;
			return false;
		}

		/**
		 * 加载ERP单据明细
		 * @param detailRecord
		 */
		private void loadErpDetailRecords(List<Map> detailRecord) {
			// Details are cleared first, so a null result leaves the detail pane empty.
			mx.clear();
			if (detailRecord == null)
				return;
			int row = -1;
			for (Map rowData : detailRecord) {
				((Map<String, String>) rowData).put("yapsl", "0");
				((Map<String, String>) rowData).put("hxmdh", (String) rowData.get("hxmdh"));
				((Map<String, String>) rowData).put("wapsl", (String)rowData.get("shsl"));
				mx.addRow(MainPaneHelper.toTableRow(mx, rowData));
			}
		}
	}

	@Override
	protected EditPaneRoot getIUPane(boolean updateSelected) {
		// updateSelected true opens update mode and fills the pane from the selected row.
		QtCkPane.IUPane pane = new QtCkPane.IUPane(!updateSelected);
		pane.setMainPane(this);
		if (updateSelected)
			pane.init(MainPaneHelper.constructSelectedRow(this));
		return pane;
	}
}
