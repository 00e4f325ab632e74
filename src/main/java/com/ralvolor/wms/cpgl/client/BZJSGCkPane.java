/*
 * Builds an outbound-order pane on CkdPane whose edit dialog, IUPane, creates or edits a header
 * plus detail rows held in a CkdMxPane. It can also prefill both from an external ERP voucher.
 * When ERP mode is not "0" and the dialog is adding, a pick button opens a chooser backed by
 * getDataStorePane. notifyRecordHasChoosed then copies header fields into the form, fetches the
 * detail rows and locks the detail table. save sends the header and new rows through
 * commitRequest, then updates the main table and, for an ERP-sourced add, removes the voucher from
 * the chooser and reports receipt back.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.jkgl.client.ErpVoucherChoosePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.ralvolor.wms.util.ServerUtil;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryItem;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class BZJSGCkPane extends CkdPane {
	public BZJSGCkPane() {
		// The djbh column is passed as a ComboItem so it gets its own caption instead of the field
		// code's default text.
		super("2003",
				new Object[] { "ckdh", "zt", "shrq", "scsj", "zlx", new ComboItem("djbh", "ERP单据号"), "djlsh", "shdw",
						"ckbh ckck", "yhm", "sflz", "zl", "bz", "shr", "shsj" },
				null);

		// djbh is hidden only when ERP_inteface_mode is "0", while djlsh is hidden in every mode.
		if ("0".equals(ClientUtil.getConfig("ERP_inteface_mode")))
			hideColumn("djbh");
		hideColumn("djlsh");
	}

	@Override
	protected EditPaneRoot getIUPane(boolean updateSelected) {
		// The dialog is in add mode exactly when no selected row is being updated; in update mode
		// init receives the selected row, and init uses it to load the detail rows and decide
		// which inputs to lock.
		IUPane pane = new IUPane(!updateSelected);
		pane.setMainPane(this);

		if (updateSelected) {
			pane.init(MainPaneHelper.constructSelectedRow(this));
		}

		return pane;
	}
	
	/**
	 * Implements RecordChooseListener so the chooser opened from the djbh button can call
	 * notifyRecordHasChoosed with the picked voucher.
	 */
	class IUPane extends EditPaneRoot implements ClientUtil.RecordChooseListener{
		private final CkdMxPane mx;
		private final JTextField txtCkdh;// 单据号
		private final JComboBox cbZl;
		private final JComboBox cbCkck;
		private final JComboBox cbSflz;
		private JComboBox cbShdw;
		private JComboBox cbZlx;
		private JTextField txtErpDjlsh;// 外部流水号
		private final EditPaneHelper eph;
		/**
		 * Created lazily by getDataStorePane; save uses it to drop a voucher once it has been
		 * turned into an order.
		 */
		ErpVoucherChoosePane ERP_voucher_choosePane;
		/**
		 * Set together with the chooser; it selects the ERP detail SQL and is sent with the
		 * receipt feedback.
		 */
		String lastERPVoucherID;
		/**
		 * Cached after the first lookup so later picks reuse the same SQL.
		 */
		String lastERPVoucherDetailFetchSql;

		public IUPane(boolean toAdd) {
			super(toAdd);
			mx = BZJSGCkPane.this.getDetailPane(true);

			txtCkdh = ObjectFactory.createDjbhInputField(BZJSGCkPane.this.tableList);
			cbZl = ObjectFactory.createZlztComboBox();
			cbCkck = ObjectFactory.createrkckComBox();
			cbSflz = ObjectFactory.createSflzComBox();
			cbZlx = null;
			eph = new EditPaneHelper(BZJSGCkPane.this);

			mx.setToInsert(toAdd);

			if (!toAdd)
				txtCkdh.setEnabled(false);// 修改时不允许修改单据号

			putClientProperty("boundsRecordID",getClass().getName());
			
			// An zl option is kept only if its config switch is "1"; if the combo ends up with a
			// single item it is disabled, since there is nothing to choose.
			if(!"1".equals(ClientUtil.getConfig("lckz.qtck_dycp")))
				cbZl.removeItem("1");
			if(!"1".equals(ClientUtil.getConfig("lckz.qtck_bhgcp")))
				cbZl.removeItem("0");
			if(cbZl.getItemCount()==1)
				cbZl.setEnabled(false);//只有一个值，不必要点来点去
		}

		@Override
		protected void init(Object newData) {
			super.init(newData);
			final Map old = (Map) newData;

			eph.showFieldsValue(old);

			// 判断单据状态
			Object keyValue = old.get("ckdh");
			if (keyValue != null) {
				mx.loadData(keyValue);

				// Scans the rows from last to first and stops at the first nonzero yapsl. One such
				// row is enough to lock zl, ckck and sflz, which jbInit also hands to mx.
				for (int i = mx.getMainTableModel().getRowCount() - 1; i >= 0; i--) {
					if (ClientUtil.doubleValue(mx.getValueAt(i, "yapsl")) != 0) {
						cbZl.setEnabled(false);
						cbCkck.setEnabled(false);
						cbSflz.setEnabled(false);
						break;
					}
				}
			}
			
			//单据来源于ERP时，不允许修改明细
			if (toAdd || ServerUtil.isNull(old.get("djlsh")))
				mx.tableDataChangable = true;
			else mx.tableDataChangable = false;
		}

		@Override
		protected Object getNewData() {
			// zt is always sent as "0", and cklx comes from the outer pane.
			Map nw = new HashMap<>();
			eph.fetchFieldsValue(nw);
			nw.put("zt", "0");
			nw.put("cklx", BZJSGCkPane.this.cklx);

			Vector<Map<String, String>> detailRecord = mx.constructedFromTable();
			if (!toAdd) {
				// 修改时去掉已保存在数据库的明细记录
				for (int i = 0; i < detailRecord.size(); i++) {
					Map<String, String> one = detailRecord.get(i);
					String mxbh = one.get("mxbh");
					// In update mode, rows with a non-empty mxbh are dropped so that only rows not
					// yet stored are sent. i is decremented after each remove so the row that
					// shifts into that slot is still checked; for example, removing index 2 of 5
					// rechecks the new index 2.
					if (!"".equals(mxbh) && mxbh != null) {
						detailRecord.remove(i--);
					}
				}
			}
			nw.put("mx", detailRecord);

			return nw;
		}

		@Override
		protected JPanel jbInit(final AbstractButton cmdSave) {
			JPanel mainPane = new JPanel();
			ZCFixPanel fp = new ZCFixPanel();

			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp, BorderLayout.NORTH);
			mainPane.add(mx, BorderLayout.CENTER);

			String fieldCode;
			
			fieldCode = "djbh";
			// The pick button exists only when ERP mode is not "0" and the dialog is adding;
			// editing shows a label instead. The djlsh and djbh text fields are registered with
			// eph without being placed on fp, so a picked voucher fills them and getNewData sends
			// them.
			if (!"0".equals(ClientUtil.getConfig("ERP_inteface_mode"))) {
				if (toAdd) {
					JButton cmdDjbhSelect = new ZCButton(BZJSGCkPane.this.getString(fieldCode) + " 提取(T)");
					cmdDjbhSelect.setMargin(new Insets(0, 0, 0, 0));
					fp.addComToModel(cmdDjbhSelect, 2);

					ClientUtil.showRecordChooseDialog(cmdDjbhSelect, this);
					// the chosen ERP document number and serial go with the order (88/6 reads djlsh)
					txtErpDjlsh = new JTextField();
					eph.putFieldInput("djlsh", txtErpDjlsh);
					eph.putFieldInput("djbh", new JTextField());
				} else
					fp.addComToModel(new JLabel(BZJSGCkPane.this.getString(fieldCode)), 2);
			}

			fieldCode = "shdw";
			fp.newLine();

			ZCDateTextField txtShrq = ObjectFactory.createKprqField(BZJSGCkPane.this.tableList);
			eph.addFieldInput(fp, "shrq", txtShrq);
			eph.addFieldInput(fp, "ckdh", txtCkdh);

			// zl defaults to "2" and sflz to "1". The same combo objects are given to mx so the
			// detail pane reads the header's current choice.
			cbZl.setSelectedItem("2");
			eph.addFieldInput(fp, "zl", cbZl, 1, true);
			mx.cbZlzt = cbZl;

			cbSflz.setToolTipText("红字递增库存，蓝字扣减库存");
			cbSflz.setSelectedItem("1");
			eph.addFieldInput(fp, "sflz", cbSflz, 1, true);
			mx.cbSflz = cbSflz;

			fp.newLine();

			fieldCode="ckck";
			// A hidden ckck column still registers its combo with eph, so its value is shown and
			// fetched.
			if (!BZJSGCkPane.this.isHideColumn(fieldCode))
				eph.addFieldInput(fp,"ckck", cbCkck);
			else 
				eph.putFieldInput(fieldCode, cbCkck);
			mx.cbCkck = cbCkck;

			fieldCode = "yhm";
			JTextField txtYhm = ObjectFactory.createYhmField();
			// addInputOn only places the field; putFieldInput also makes eph read and fill yhm.
			addInputOn(fp,fieldCode,txtYhm,true);
			eph.putFieldInput("yhm",txtYhm);

			return mainPane;
		}

		@Override
		public boolean save(final AbstractButton cmdSave) {
			Map d = (Map) getNewData();

			// Request code 1 adds and 2 updates. The server's returned map is merged into d, so
			// its values overwrite or extend the sent ones before the table row is built.
			ObjectFromServlet ofs = BZJSGCkPane.this.commitRequest(toAdd ? 1 : 2, new Object[] { param, d });
			if (SecureAccesser.isSuccess(ofs, this)) {
				d.putAll((Map) ofs.getReturnedValue());

				if (toAdd) {
					BZJSGCkPane.this.addRow(MainPaneHelper.toTableRow(BZJSGCkPane.this, d));
					
					// This runs only when the chooser exists and the saved order carries a djlsh.
					// The hidden djlsh is cleared so a later add from the same dialog is not
					// linked to the same voucher.
					if(ERP_voucher_choosePane!=null && !ClientUtil.isNull(d.get("djlsh"))){
						ERP_voucher_choosePane.deleteSelectedRow();
						if (txtErpDjlsh != null)
							txtErpDjlsh.setText(null);
						
						// 向ERP反馈单据已接收
						ObjectFromServlet ofs2 = SecureAccesser.commitRequest(
								Catalog.YEWU_JKGL, 6, new String[]{
										lastERPVoucherID, (String)d.get("djlsh"), (String)d.get("ckdh")
								});
						// A failed feedback does not undo the save; the user is told, and save
						// still returns the first request's result.
						if(!ofs2.isSuccess()){
							ZCFixPanel.showMessageDialog(IUPane.this, "出库单已经成功保存，但往ERP反馈单据已接收操作失败。\n"+ofs2.getReturnedValue(), 2);
						}
					}
					
					// With command right 128, if any row of the new order has wapsl above 0, or
					// has both shsl and yapsl at 0, the dialog window is closed and
					// generateIntruction(null) runs on the main pane.
					if(ClientUtil.hasCommandRight(BZJSGCkPane.this.moduleID, 128)){
						StringBuilder sql = new StringBuilder()
							.append("SELECT 2 FROM ckdmx_v WHERE ckdh=? AND (wapsl>0 OR (shsl=0 AND yapsl=0))");
						if(ClientUtil.checkHasAnyRecord(sql.toString(),d.get("ckdh"))){
							SwingUtilities.getWindowAncestor(this).dispose();
							BZJSGCkPane.this.generateIntruction(null);
						}
					}
				} else {
					// In update mode the selected table row is replaced and the main pane's detail
					// is reloaded for that row.
					MainPaneHelper.updateRow(BZJSGCkPane.this, d, BZJSGCkPane.this.getSelectedRow());

					BZJSGCkPane.this.getMx().loadData(BZJSGCkPane.this.getDetailArgument(BZJSGCkPane.this.getSelectedRow()));
				}
			}
			return ofs.isSuccess();
		}

		@Override
		public MainPaneRoot getDataStorePane() {
			// "qtckd" keys both the chooser and lastERPVoucherID.
			String id = "qtckd";
			if (ERP_voucher_choosePane == null) {
				ERP_voucher_choosePane = new ErpVoucherChoosePane(new Object[] { 
						"djlsh",
						"ckdh",
						"zlx",
						"kprq", "yhm",
						new ComboItem("shdw", BZJSGCkPane.this.getString("shdw")),
						"ddbh",
						"bz", "sflz", "zl"
						}, id);
				// Hidden columns stay in each record, so notifyRecordHasChoosed can still read
				// sflz and djlsh.
				ERP_voucher_choosePane.hideColumn("sflz");
				ERP_voucher_choosePane.hideColumn("djlsh");
				ERP_voucher_choosePane.hideColumn("zl");

				lastERPVoucherID = id;
			}

			return ERP_voucher_choosePane;
		}

		@Override
		public QueryPane createQueryPane() {
			QueryPane qp = new QueryPane();

			// The date range is preselected and defaults to start from yesterday; the order-number
			// field queries cBusCode.
			QueryItem qi = new QueryItem(BZJSGCkPane.this.getString("kprq"),
					ObjectFactory.createDateRange(ObjectFactory.TYPE_BEGIN_DATE.YEASTERDAY), "dDate", (byte) 0);
			qi.setSelected(true);
			qp.addQueryItem(qi);
			qi = new QueryItem(BZJSGCkPane.this.getString("ddbh"), new JTextField(20), "cBusCode", (byte) 2);
			qp.addQueryItem(qi, true);

			return qp;
		}

		@Override
		public void notifyRecordHasChoosed(Map recordData) {
			Map copied = new HashMap();

			// The voucher's djlsh is used as the ERP key for the detail fetch and is stored as
			// djlsh, while its ckdh fills both ckdh and djbh.
			String ERP_djbh = (String) recordData.get("djlsh");
			copied.put("shdw", recordData.get("shdw"));
			copied.put("shrq", recordData.get("kprq"));
			copied.put("bz", recordData.get("bz"));
			copied.put("sflz", recordData.get("sflz"));
			copied.put("ddbh", recordData.get("ddbh"));
			copied.put("zlx",recordData.get("zlx"));
			// zl is cleared only when there is more than one option, so the user has to pick one.
			if (cbZl.getItemCount() > 1)
				cbZl.setSelectedItem(null);

			copied.put("ckdh", recordData.get("ckdh"));
			copied.put("djbh", recordData.get("ckdh"));
			copied.put("djlsh", ERP_djbh);
			

			Object dwbh = recordData.get("dwbh");
			// When a dwbh is present, the customer whose erp_id matches supplies wldz, wlgs and
			// khbh, which are merged into the form values.
			if (!ClientUtil.isNull(dwbh)) {
				// 从客户信息表查找往来单位
				String wldzFetchSql = "SELECT wldz,qswlgs wlgs,dm khbh FROM ASRS_WXZD_ZDFRD.dbo.khxx WHERE erp_id=?";
				Map wlxx = ClientUtil.getSingleRow(wldzFetchSql,dwbh);
				copied.putAll(wlxx);
			}
			
			eph.showFieldsValue(copied);
			if(cbShdw!=null)
				cbShdw.setEnabled(false);
			cbSflz.setEnabled(false);
			if(cbZlx!=null)
				cbZlx.setEnabled(false);

			// 添加详细信息
			if (lastERPVoucherDetailFetchSql == null) {
				lastERPVoucherDetailFetchSql = ClientUtil.getErpDataFetchSql("fetchDetailSql", lastERPVoucherID);
			}
			List<Map> detailRecord = ClientUtil.getMappedResultSetFromERP(lastERPVoucherDetailFetchSql, ERP_djbh);
			loadErpDetailRecords(detailRecord);
			mx.getMainTable().requestFocus();
			// Rows from ERP lock the detail table, matching the rule init applies to orders that
			// have a djlsh.
			mx.tableDataChangable = false;
		}

		private void loadErpDetailRecords(List<Map> detailRecord) {
			// Clearing first makes a second pick replace the rows rather than append to them. A
			// null list leaves the table empty and skips re-enabling zl.
			mx.clear();
			if (detailRecord == null)
				return;

			for (Iterator<Map> iterator = detailRecord.iterator(); iterator.hasNext();) {
				Map<String, String> rowData = iterator.next();
				// Each row starts with yapsl "0" and wapsl equal to shsl; for example, shsl "12"
				// gives wapsl "12".
				rowData.put("yapsl", "0");
				rowData.put("wapsl", rowData.get("shsl"));

				mx.addRow(MainPaneHelper.toTableRow(mx, rowData));
			}
			// zl is enabled again when it has more than one option, because every loaded row has yapsl 0.
			cbZl.setEnabled(cbZl.getItemCount() > 1);
		}
	}
}
