/*
 * Provides the list pane for outbound orders and its add/edit dialog, the nested IUPane. The
 * constructor sets the list columns and hides the ERP columns according to configuration, and
 * getIUPane opens IUPane either empty for adding or filled from the selected row. IUPane lays out
 * the header fields through EditPaneHelper and shares its quality, warehouse and sflz combos with
 * the detail pane mx. When ERP docking is on, a choose button feeds an ErpVoucherChoosePane record
 * into notifyRecordHasChoosed, which fills the header and loads read-only detail rows. save then
 * submits the order and, for a voucher-based add, reports the receipt back and removes the voucher
 * from the chooser.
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

/**
 * 出库单主面板
 *
 */
public class TSJSGCkPane extends CkdPane {
	
  
	public TSJSGCkPane() {
		super("2004", new Object[] { "ckdh", "zt", "shrq", "scsj", "zlx", new ComboItem("djbh", "ERP单据号"),
				"djlsh", "shdw", "ckbh ckck", "yhm", "sflz", "zl", "bz", "shr", "shsj" },
				null);
		// djbh is hidden only when ERP_inteface_mode is "0"; djlsh, on the next step, is hidden in
		// every mode.
		if ("0".equals(ClientUtil.getConfig("ERP_inteface_mode"))) {//非对接
			hideColumn("djbh");
		}
		// 隐藏ERP单据流水号
		hideColumn("djlsh");
	}
 
	/**
	 * With updateSelected true the pane opens in edit mode (toAdd false) and is filled from the
	 * selected row; otherwise it opens as an empty add form.
	 */
	@Override
	protected EditPaneRoot getIUPane(final boolean updateSelected) {
		IUPane pane = new IUPane(!updateSelected);
		pane.setMainPane(this);
		if (updateSelected)
			pane.init(MainPaneHelper
					.constructSelectedRow(this));
		return pane;
	}

	/**
	 * 修改或新增的界面
	 *
	 */
	class IUPane extends EditPaneRoot implements ClientUtil.RecordChooseListener {
		/**
		 * Detail pane taken from the outer pane; its combo fields are set to this dialog's combos
		 * in jbInit so both sides read the same selection.
		 */
		private final CkdMxPane mx;
		private final JTextField txtCkdh;// 出库单号
		private final JComboBox cbZl;// 质量状态
		private final JComboBox cbCkck;// 出库仓库
		private final JComboBox cbSflz;//是否蓝字
		private JComboBox cbShdw;// 送货单位
		private JComboBox cbZlx;
		private JTextField txtErpDjlsh;// ERP单据流水号
		private final EditPaneHelper eph;
		/**
		 * Created lazily by getDataStorePane and reused; save removes the chosen voucher row from
		 * it after a successful add.
		 */
		ErpVoucherChoosePane ERP_voucher_choosePane;
		/**
		 * Set to the chooser id; it selects the ERP detail fetch SQL and is the first argument of
		 * the ERP feedback request.
		 */
		String lastERPVoucherID;
		/**
		 * Fetched once on the first choice and then reused for later choices.
		 */
		String lastERPVoucherDetailFetchSql;

		/**
		 * @param toAdd
		 *            是否为新增
		 */
		public IUPane(boolean toAdd) {
			super(toAdd);
			mx = TSJSGCkPane.this.getDetailPane(true);
			txtCkdh = ObjectFactory.createDjbhInputField(TSJSGCkPane.this.tableList);
			cbZl = ObjectFactory.createZlztComboBox();
			cbCkck = ObjectFactory.createrkckComBox();
			cbSflz=ObjectFactory.createSflzComBox();
			cbZlx = null;
			eph = new EditPaneHelper(TSJSGCkPane.this);
			mx.setToInsert(toAdd);
			if (!toAdd)
				txtCkdh.setEnabled(false);
			this.putClientProperty("boundsRecordID", this.getClass().getName());
			
			// Each quality item is removed unless its config flag is "1". If only one item is
			// left, the combo is disabled because there is nothing to choose.
			if(!"1".equals(ClientUtil.getConfig("lckz.qtck_dycp"))){
				cbZl.removeItem("1");
			}
			if(!"1".equals(ClientUtil.getConfig("lckz.qtck_bhgcp"))){
				cbZl.removeItem("0");
			}
			if(cbZl.getItemCount()==1){
				cbZl.setEnabled(false);
			}
		}

		/**
		 * After showing the header, details are loaded by ckdh and scanned from the last row up.
		 * The first row with a nonzero yapsl locks quality, warehouse and sflz, and the scan stops
		 * there.
		 */
		@Override
		protected void init(final Object newData) {
			super.init(newData);
			final Map old = (Map) newData;
			eph.showFieldsValue(old);
			Object keyValue = old.get("ckdh");
			if (keyValue != null) {
				mx.loadData(keyValue);
				for(int i=mx.getMainTableModel().getRowCount()-1;i>=0;i--){
					if(ClientUtil.doubleValue(mx.getValueAt(i, "yapsl"))!=0){
						cbZl.setEnabled(false);//存在已安排的明细后,就不允许再切换质量类别了
						cbCkck.setEnabled(false);//存在已安排的明细后,就不允许再切换出库仓库
						cbSflz.setEnabled(false);
						break;
					}
				}
			}
			// 设置出库明细是否可编辑
			mx.tableDataChangable = (toAdd || ServerUtil.isNull(old.get("djlsh")));
		}

		/**
		 * Status is always sent as "0". In edit mode, rows that already have an mxbh are dropped
		 * so only new rows are sent; i-- after a removal rechecks the shifted element. Example:
		 * rows [A with mxbh, B without] gives i=0 removing A, i returning to 0, and B being kept.
		 */
		@Override
		protected Object getNewData() {
			final Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			nw.put("zt", "0");
			nw.put("cklx", TSJSGCkPane.this.cklx);
			final Vector<Map<String, String>> detailRecord = mx.constructedFromTable();
			if (toAdd == false) { // 修改出库单时，去掉已有明细编号的明细
				for (int i = 0; i < detailRecord.size(); i++) {
					final Map<String, String> one = detailRecord.get(i);
					String mxbh = one.get("mxbh");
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
			final JPanel mainPane = new JPanel();
			final ZCFixPanel fp = new ZCFixPanel();
			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp, BorderLayout.NORTH);
			mainPane.add(mx, BorderLayout.CENTER);
			// 单据编号 定义为提取组件
			String fieldCode = "djbh";
			// When adding, djlsh and djbh get inputs that are registered but not placed on the
			// form, so the values filled by the chooser still reach getNewData. When editing, only
			// the label is shown.
			if (!"0".equals(ClientUtil.getConfig("ERP_inteface_mode"))) { // 对接ERP
				if (toAdd) {
					final JButton cmdDjbhSelect = new ZCButton(
							TSJSGCkPane.this.getString(fieldCode) + " 提取(T)");
					cmdDjbhSelect.setMargin(new Insets(0, 0, 0, 0));
					fp.addComToModel(cmdDjbhSelect, 2);
					ClientUtil.showRecordChooseDialog(cmdDjbhSelect, this);
					// the chosen ERP document number and serial go with the order (88/6 reads djlsh)
					txtErpDjlsh = new JTextField();
					eph.putFieldInput("djlsh", txtErpDjlsh);
					eph.putFieldInput("djbh", new JTextField());
				} else {
					fp.addComToModel(new JLabel(TSJSGCkPane.this.getString(fieldCode)), 2);
				}
			}
			// 送货单位 ------------------------------
			fieldCode = "shdw";
			fp.newLine();
			// 配送日期
			final ZCDateTextField txtShrq = ObjectFactory.createKprqField(TSJSGCkPane.this.tableList);
			eph.addFieldInput(fp, "shrq", txtShrq);
			// 出库单号
			eph.addFieldInput(fp, "ckdh", txtCkdh);
			// 出库质量
			cbZl.setSelectedItem("2");
			eph.addFieldInput(fp, "zl", cbZl, 1, true);
			mx.cbZlzt = cbZl;

			cbSflz.setToolTipText("红字递增库存，蓝字扣减库存");
			cbSflz.setSelectedItem("1");
			eph.addFieldInput(fp, "sflz", cbSflz, 1, true);
			mx.cbSflz = cbSflz;
			
			fp.newLine();
			// 出库仓库
			fieldCode = "ckck";
			// A hidden warehouse column still registers the combo, so its value is still collected
			// and shown.
			if (!TSJSGCkPane.this.isHideColumn(fieldCode))
				eph.addFieldInput(fp, fieldCode, cbCkck);
			else
				eph.putFieldInput(fieldCode, cbCkck);
			mx.cbCkck = cbCkck;
			// 用户名
			final JTextField txtYhm = ObjectFactory.createYhmField();
			// Shown on the form and also registered with the helper so that its value is fetched
			// and filled like the other fields.
			addInputOn(fp, "yhm", txtYhm, true);
			eph.putFieldInput("yhm", txtYhm);

			return mainPane;
		}

		/**
		 * Request 1 is used for adding and 2 for editing. On success the returned map is merged
		 * into d, so the new row carries the server-assigned keys.
		 */
		@Override
		public boolean save(final AbstractButton cmdSave) {
			final Map d = (Map) getNewData();
			final ObjectFromServlet ofs = TSJSGCkPane.this.commitRequest(toAdd ? 1 : 2,
					new Object[] { param, d });
			if (SecureAccesser.isSuccess(ofs, this)) {
				// 记住ID字段
				d.putAll((Map) ofs.getReturnedValue());
				if (toAdd) {
					TSJSGCkPane.this.addRow(MainPaneHelper.toTableRow(TSJSGCkPane.this, d));
					// The voucher feedback runs only for an add made from a chosen voucher. Its
					// failure only warns, because the order is already saved, and it does not
					// change the return value.
					if ((ERP_voucher_choosePane!=null) && !ClientUtil.isNull(d.get("djlsh"))) {
						ERP_voucher_choosePane.deleteSelectedRow();
						if (txtErpDjlsh != null)
							txtErpDjlsh.setText(null);
						final ObjectFromServlet ofs2 = SecureAccesser.commitRequest(Catalog.YEWU_JKGL,
								6, new String[] { lastERPVoucherID,
										(String) d.get("djlsh"), (String) d.get("ckdh") });
						if (!ofs2.isSuccess()) { // 反馈ERP
							ZCFixPanel.showMessageDialog(this, "出库单已经成功保存，但往ERP反馈单据已接收操作失败。\n" + ofs2.getReturnedValue(),
									2);
						}
					}
					// If any detail row still has wapsl>0, or has both shsl and yapsl at 0, the
					// dialog closes and instruction generation starts.
					if (ClientUtil.hasCommandRight(TSJSGCkPane.this.moduleID, 128)) {
			    		// 进行判断，是否需要自动生成指令 
			        	String sql = "SELECT 2 FROM ckdmx_v WHERE ckdh=? AND (wapsl>0 OR (shsl=0 AND yapsl=0))";  // wapsl-未安排数量字段
			        	if (ClientUtil.checkHasAnyRecord(sql, d.get("ckdh"))) {
			    			SwingUtilities.getWindowAncestor(this).dispose();
			        		TSJSGCkPane.this.generateIntruction(null);
			        	}
					}
				} else {
					// After an edit the selected row is updated and its details reloaded, since
					// getNewData sent only new detail rows.
					MainPaneHelper.updateRow(TSJSGCkPane.this, d, TSJSGCkPane.this.getSelectedRow());
					// 修改保存成功后刷新明细
					TSJSGCkPane.this.getMx().loadData(TSJSGCkPane.this.getDetailArgument(TSJSGCkPane.this.getSelectedRow()));
				}
			}
			return ofs.isSuccess();
		}

		/**
		 * sflz, djlsh and zl are hidden only as columns, so the chosen record still carries them
		 * for notifyRecordHasChoosed.
		 */
		@Override
		public MainPaneRoot getDataStorePane() {
			String id = "qtckd";
			if (ERP_voucher_choosePane == null) {
				ERP_voucher_choosePane = new ErpVoucherChoosePane(new Object[] { "djlsh", "ckdh", "zlx", "kprq", "yhm",
						new ComboItem("shdw", TSJSGCkPane.this.getString("shdw")), "ddbh", "bz", "sflz", "zl" }, id);
				ERP_voucher_choosePane.hideColumn("sflz");
				ERP_voucher_choosePane.hideColumn("djlsh");
				ERP_voucher_choosePane.hideColumn("zl");
				lastERPVoucherID=id;
			}
			return ERP_voucher_choosePane;
			
		}

		/**
		 * The date range starts from yesterday, is preselected and maps to dDate; the order number
		 * field maps to cBusCode.
		 */
		@Override
		public QueryPane createQueryPane() {
			// 准备QueryPane。
			QueryPane qp = new QueryPane();
			QueryItem qi = new QueryItem(TSJSGCkPane.this.getString("kprq"),
					ObjectFactory.createDateRange(ObjectFactory.TYPE_BEGIN_DATE.YEASTERDAY), "dDate", (byte) 0);
			qi.setSelected(true);
			qp.addQueryItem(qi);
			qi = new QueryItem(TSJSGCkPane.this.getString("ddbh"), new JTextField(20), "cBusCode", (byte) 2);
			qp.addQueryItem(qi, true);
			return qp;
		}

		/**
		 * kprq fills shrq, and the voucher's ckdh fills both ckdh and djbh. The quality selection
		 * is cleared when more than one choice exists, so the user picks it again.
		 */
		@Override
		public void notifyRecordHasChoosed(final Map recordData) {
			final Map copied = new HashMap();
			String ERP_djbh = (String) recordData.get("djlsh");
			copied.put("shdw", recordData.get("shdw"));
			copied.put("shrq", recordData.get("kprq"));
			copied.put("bz", recordData.get("bz"));
			copied.put("sflz", recordData.get("sflz"));
			copied.put("ddbh", recordData.get("ddbh"));
			copied.put("zlx", recordData.get("zlx"));
			if(cbZl.getItemCount()>1){
				cbZl.setSelectedItem(null);// 选中空的
			}
			copied.put("ckdh", recordData.get("ckdh"));
			copied.put("djbh", recordData.get("ckdh"));
			copied.put("djlsh", ERP_djbh);
			// When dwbh is set, one customer row is read by erp_id, and its wldz, wlgs and khbh
			// columns override any keys of the same name.
			final Object dwbh = recordData.get("dwbh");
			if (!ClientUtil.isNull(dwbh)) {
				String wldzFetchSql = "SELECT wldz,qswlgs wlgs,dm khbh FROM ASRS_WXZD_ZDFRD.dbo.khxx WHERE erp_id=?";
				final Map wlxx = ClientUtil.getSingleRow(wldzFetchSql, dwbh);
				copied.putAll(wlxx);
			}
			eph.showFieldsValue(copied);
			if (cbShdw != null)
				cbShdw.setEnabled(false);
			cbSflz.setEnabled(false);
			if (cbZlx != null)
				cbZlx.setEnabled(false);
			// 取此单据号下的所有明细
			
			if(lastERPVoucherDetailFetchSql == null)
				lastERPVoucherDetailFetchSql = ClientUtil.getErpDataFetchSql("fetchDetailSql", lastERPVoucherID);
			// Details are fetched from ERP by djlsh and the table is made read-only, which matches
			// init's rule for voucher-based orders.
			List<Map> detailRecord = ClientUtil.getMappedResultSetFromERP(lastERPVoucherDetailFetchSql, ERP_djbh);
			loadErpDetailRecords(detailRecord);
			mx.getMainTable().requestFocus();
			mx.tableDataChangable = false;
		}

		/**
		 * The table is cleared first so rows from an earlier choice do not remain; a null list
		 * leaves it empty. Each row starts with yapsl "0" and wapsl equal to shsl, so its whole
		 * quantity counts as unarranged.
		 */
		private void loadErpDetailRecords(final List<Map> detailRecord) {
			mx.clear();
			if(detailRecord==null){
				return;
			}
			for (final Map<String, String> rowData : detailRecord) {
				rowData.put("yapsl", "0");
				rowData.put("wapsl", rowData.get("shsl"));
				mx.addRow(MainPaneHelper.toTableRow(mx, rowData));
			}
			// Re-enables quality when more than one item exists, undoing any lock set by init.
			cbZl.setEnabled(cbZl.getItemCount() > 1);
		}
	}
}
