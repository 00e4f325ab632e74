/*
 * Maintains inbound vouchers of one type (rklx) in a list with a detail pane. The constructor sets
 * the list columns and hides some of them by type and configuration. getIUPane opens an IUPane to
 * add or edit a voucher. IUPane builds the form, loads details, can pull vouchers and their
 * details from the ERP pane, and saves through commitRequest. doFinish runs a chain of checks and
 * confirmations on the selected voucher before handing it to ClientUtil.beSureToCheckVoucher with
 * status values set to 1.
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
import javax.swing.text.JTextComponent;

/**
 * 入库维护主界面
 */
public class QtRkPane extends RkdPane{
	private DB db;

	/**
	 * A pane created without arguments handles inbound type "1002".
	 */
	public QtRkPane(){
		this("1002");
	}

	public QtRkPane(String rklx){
		// Column order here drives the list; the ComboItem shows djbh under the caption "EAS单据编号".
		super(rklx, new Object[] { "ysdh", new ComboItem("djbh", "EAS单据编号"), "zt", "ysrq", "djlsh", "ghs", "ckbh rkck", "slr", "bgy", "yhm", "sflz", "zl", "djzt", "bz", "shr", "shsj" }, null);

		// Hiding djbh also makes IUPane.jbInit skip the ERP extract button and the djbh/djlsh
		// fields, since that block checks isHideColumn("djbh").
		if("0".equals(ClientUtil.getConfig("ERP_inteface_mode")))hideColumn("djbh");

		if("1002".equals(rklx)){
			hideColumn("ydid");
			hideColumn("yddh");
		}

		hideColumn("djlsh");
		hideColumn("slr");
	}

	@Override
	protected EditPaneRoot getIUPane(boolean updateSelected) {
		// toAdd is the inverse of updateSelected; only in edit mode is the form filled from the
		// selected row.
		IUPane pane = new IUPane(!updateSelected);
		pane.setMainPane(this);
		if(updateSelected){
			pane.init(MainPaneHelper.constructSelectedRow(this));
		}
		return pane;
	}

	@Override
	protected void doFinish(){
		int row = getSelectedRow();
		// Only vouchers with zt 0 can be checked; zt is parsed as an integer, so a non-numeric
		// value throws here.
		if(Integer.parseInt((String) getValueAt(row, "zt")) !=0){
			ZCFixPanel.showMessageDialog(this, "此单已审核！");
			return;
		}

		DetailPane mxPane = getMx();
		// Asks at most once: the first detail row with wapsl above 0 (for example "3" gives 3.0)
		// prompts, and a confirmation breaks out of the loop.
		for(int i=0;i<mxPane.getMainTableModel().getRowCount();i++){
			if(ClientUtil.doubleValue(mxPane.getValueAt(i,"wapsl"))>0){
				if(!ZCFixPanel.isSure(this, "入库明细"+ (String) mxPane.getValueAt(i,"mxbh") +"等还有未安排的产品，确定不再安排入库吗？")){
					return;
				}else break;
			}
		}
		Map d = MainPaneHelper.constructRow(this, row);
		//检查入库指令是否已经完成
		if("1".equals(ClientUtil.getConfig("lckz_crkdsh_zlwc"))){
			String sql = "SELECT 2 FROM cpRkzl WHERE zt!=2 AND zt IS NOT NULL AND pzbh=?";
			if(ClientUtil.checkHasAnyRecord(sql, d.get("ysdh"))){
				if(ZCFixPanel.isSure(this,"还有指令未完成入库，是否等待执行完成后再审核？")) return;
			}
		}

		if (!passToCheck(row))return;
		d.put("shr", PurviewManager.single.getUser().getXm());
		d.put("zt", "1");
		d.put("djzt", "1");
		if(d.get("lx")==null)d.put("lx", rklx);
		// Any instruction for this voucher without a kwbh or tpbh blocks the check outright, with
		// no option to continue.
		String sql = "SELECT 2 FROM cpRkzl WHERE  pzbh=?  and  ( kwbh is null or tpbh is null )";
		if(ClientUtil.checkHasAnyRecord(sql, d.get("ysdh"))) {
			ZCFixPanel.showMessageDialog(this,"此单据还有明细没有安排库位或者托盘！请校验后重新审核！！");
			return;
		}
		if (ZCFixPanel.isSure(this, "是否审核选中的入库单？")) {
			ClientUtil.beSureToCheckVoucher(this, row, 5, d);
		}
	}

	@SuppressWarnings("serial")
	class IUPane extends EditPaneRoot implements ClientUtil.RecordChooseListener{
		/**
		 * Created in the constructor so jbInit, init, getNewData and save share the same detail
		 * pane and inputs.
		 */
		private final RkdMxPane mx;
		private final JTextField txtYsdh;
		private final JComboBox cbZl;
		private final JComboBox cbRkck;
		private final JComboBox cbSflz;
		private final EditPaneHelper eph;
		private JTextField txtErpDjlsh;
		ErpVoucherChoosePane ERP_voucher_choosePane;

		public IUPane(boolean toAdd) {
			super(toAdd);
			mx = getDetailPane(true);
			txtYsdh = ObjectFactory.createDjbhInputField(tableList);
			cbZl = ObjectFactory.createZlztComboBox();
			cbRkck = ObjectFactory.createrkckComBox();
			cbSflz = ObjectFactory.createSfkyComBox();
			eph = new EditPaneHelper(QtRkPane.this);
			mx.setToInsert(toAdd);
			// When editing, ysdh is the key used to load details, so it cannot be changed.
			if(!toAdd)txtYsdh.setEnabled(false);
			this.putClientProperty("boundsRecordID", this.getClass().getName());
		}

		@Override
		protected void init(Object newData) {
			super.init(newData);
			Map old = (Map) newData;
			eph.showFieldsValue(old);
			Object keyValue = old.get("ysdh");
			if(keyValue!=null){
				mx.loadData(keyValue);
				//已有明细安排过入库时，不能再修改装载、仓库和是否可用
				for(int i = mx.getMainTableModel().getRowCount()-1;i>=0;i--){
					if(ClientUtil.doubleValue(mx.getValueAt(i, "yapsl")) != 0 ){
						cbZl.setEnabled(false);
						cbRkck.setEnabled(false);
						cbSflz.setEnabled(false);
						return;
					}
				}
			}
		}

		@Override
		protected Object getNewData(){
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			// Saved data always starts with zt 0 and this pane's rklx.
			nw.put("zt", "0");
			nw.put("lx", rklx);
			Vector<Map<String, String>> detailRecord = mx.constructedFromTable();
			if(!toAdd){
				// 修改时仅去掉mxbh非空的已有明细，mxbh为空的新明细保留
				for(int i = 0; i<detailRecord.size(); i++){
					Map<String, String> one = detailRecord.get(i);
					String mxbh = one.get("mxbh");
					if(!"".equals(mxbh) && mxbh != null)
						detailRecord.remove(i--);
				}
			}
			nw.put("mx", detailRecord);
			return nw;
		}

		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {

			JPanel mainPane=new JPanel();
			ZCFixPanel fp=new ZCFixPanel();
			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp, BorderLayout.NORTH);
			mainPane.add(mx, BorderLayout.CENTER);

			// The ERP extract button exists only when adding. Its choose dialog reports back to
			// this pane through notifyRecordHasChoosed.
			if(!isHideColumn("djbh")){
				if(toAdd){
					JButton cmdDjbhSelect = new ZCButton(getString("djbh")+" 提取(T)");
					cmdDjbhSelect.setMargin(new Insets(0,0,0,0));
					fp.addComToModel(cmdDjbhSelect,2);
					ClientUtil.showRecordChooseDialog(cmdDjbhSelect, this);
				}else{
					fp.addComToModel(new JLabel(getString("djbh")),2);
				}

				JTextField txtDjbh = ObjectFactory.createReadableField(20);
				fp.addComToModel(txtDjbh,2, false);
				eph.putFieldInput("djbh",txtDjbh);

				// djlsh is registered with the helper but never added to the panel, so it carries
				// the ERP key invisibly into getNewData.
				txtErpDjlsh = ObjectFactory.createReadableField(20);
				eph.putFieldInput("djlsh", txtErpDjlsh);
			}

			if(findColumn("ghs")>=0  && !isHideColumn("ghs")){
				JComboBox cbGhs = ObjectFactory.createLyOrQxComp(getReportTitle()+"."+getString("ghs"));
				eph.addFieldInput(fp, "ghs", cbGhs, 3,false);
			}
			if(findColumn("slr")>=0 && !isHideColumn("slr")){
				JComponent txtSlr = ObjectFactory.createJsrComboBox(getReportTitle()+"."+getString("slr"));
				eph.addFieldInput(fp, "slr", txtSlr);
			}
			fp.newLine();

			JTextField txtYsrq = ObjectFactory.createKprqField(tableList);
			eph.addFieldInput(fp, "ysrq", txtYsrq);
			eph.addFieldInput(fp, "ysdh", txtYsdh);
			// zl is shown only when more than one choice exists, defaulting to "2". It is
			// registered either way, so its value is always fetched.
			if(cbZl.getItemCount()>1){//默认装载
				cbZl.setSelectedItem("2");
				eph.addFieldInput(fp, "zl", cbZl, 1, true);
			}
			eph.putFieldInput("zl", cbZl);
			cbSflz.setSelectedItem("1");//默认可用
			addInputOn(fp, "sflz",cbSflz, 1,true);
			eph.putFieldInput("sflz", cbSflz);
			fp.newLine();
			if(findColumn("bgy")>=0 && !isHideColumn("bgy")){
				JComponent txtBgy = ObjectFactory.createJsrComboBox(getString("bgy"));
				eph.addFieldInput(fp, "bgy", txtBgy);
			}
			JTextField txtYhm = ObjectFactory.createYhmField();
			eph.addFieldInput(fp, "yhm", txtYhm);
			fp.newLine();
			// rkck is always registered, so it is still saved when its column is hidden.
			if(!isHideColumn("rkck")){
				eph.addFieldInput(fp, "rkck", cbRkck);
			}  else{
				eph.putFieldInput("rkck",cbRkck);
			}
			fp.newLine();
			JTextComponent txtBz = ObjectFactory.createBzField();
			// bz is registered only if addInputOn placed it on the panel.
			if(addInputOn(fp, "bz", txtBz, 10,true)){
				eph.putFieldInput("bz", txtBz);
				fp.newLine();
			}
			if(toAdd)
				eph.putFieldInput("djlx", new JTextField());

			//日期与仓库输入框的回车跳转
			new TextFieldGroup(new JComponent[]{txtYsrq,cbRkck},cmdSave);

			return mainPane;
		}

		@Override
		public boolean save(AbstractButton cmdSave) {
			Map d = (Map)getNewData();
			String djlsh = (String)d.get("djlsh");
			// In add mode, a non-empty djlsh already present in the table means the ERP voucher
			// was downloaded before, and saving stops.
			if(toAdd && !ClientUtil.isNull(djlsh)){
				String sql = "SELECT 2 FROM "+getTableList()+"\nWHERE djlsh=?";
				if(ClientUtil.checkHasAnyRecord(sql, djlsh)){
					ZCFixPanel.showMessageDialog(this, "单据已经下载过，请检查是否操作错误。", 0);
					return false;
				}
			}
			// Operation 1 adds and 2 updates; the server's returned values are merged into d
			// before the list row is built.
			ObjectFromServlet ofs = commitRequest(toAdd ? 1 : 2, new Object[] {param, d });
			if (SecureAccesser.isSuccess(ofs, this)) {
				d.putAll((Map)ofs.getReturnedValue());
				d.put("djzt", "0");
				if (toAdd) {
					addRow(MainPaneHelper.toTableRow(QtRkPane.this, d));
					// After a save from an ERP voucher, the djlsh field is cleared. Only a save
					// triggered by the button removes the chosen ERP row. ERP is then sent
					// lastERPVoucherID, djlsh and ysdh. A failed feedback only shows a message and
					// does not undo the save.
					if(ERP_voucher_choosePane!=null && !ClientUtil.isNull(djlsh)){
						txtErpDjlsh.setText(null);
						if(cmdSave!=null)ERP_voucher_choosePane.deleteSelectedRow();//批量连选时由调用方处理

						//向ERP反馈单据已接收
						ObjectFromServlet ofs2 = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, 6, new String[]{lastERPVoucherID,djlsh,(String)d.get("ysdh")});
						if(!ofs2.isSuccess()){
							ZCFixPanel.showMessageDialog(this, "入库单已经成功保存，但往ERP反馈单据已接收操作失败。\n"+ofs2.getReturnedValue(), 2);
						}
					}

					// Batch saves pass null for cmdSave, so they skip this step and run doKwap
					// once after the whole batch; right 128 is required.
					boolean shouldAutoPi = cmdSave != null&& ClientUtil.hasCommandRight(moduleID, 128);//有上架权限才直接安排库位
					if (shouldAutoPi){
						SwingUtilities.getWindowAncestor(QtRkPane.IUPane.this).dispose();
						doKwap(null);
					}
				}
				else{
					// Edits refresh the list row and reload the detail from the selected row's
					// argument.
					MainPaneHelper.updateRow(QtRkPane.this, d, getSelectedRow());
					getMx().loadData(getDetailArgument(getSelectedRow()));
				}
			}
			return ofs.isSuccess();
		}

		@Override
		public MainPaneRoot getDataStorePane() {
			// Created once per IUPane, for example rklx 1002 gives CRKD_1002. The same name is
			// kept in lastERPVoucherID for the detail SQL lookup.
			String tableName = "CRKD_"+rklx;
			if(ERP_voucher_choosePane==null){
				ERP_voucher_choosePane = new ErpVoucherChoosePane(new Object[]{"djlsh", new ComboItem("djbh", getString("djbh")), "kprq",
						new ComboItem("dwmc", getString("ghs")), "bgy", "slr", "zlx", "bz", "sflz", "zl"}, tableName);
				ERP_voucher_choosePane.hideColumn("djlsh");
				ERP_voucher_choosePane.hideColumn("sflz");
				ERP_voucher_choosePane.hideColumn("zl");
				lastERPVoucherID = tableName;
			}
			return ERP_voucher_choosePane;
		}

		@Override
		public QueryPane createQueryPane() {
			// Relies on getDataStorePane having created ERP_voucher_choosePane first.
			return ERP_voucher_choosePane.getQueryPane();
		}

		public void notifyRecordHasChoosed(JTable sourceTable,int row,Map recordData){
			boolean ok = true;
			// A single choice fills the form and moves focus to the details for review without
			// saving.
			if(sourceTable.getSelectedRowCount()<=1){
				ok = copyERPData(recordData);
				if(ok)mx.getMainTable().requestFocus();
			}else{
				//多选时逐条提取并保存
				int[] selectedRows = sourceTable.getSelectedRows();
				JTable mainTable = getMainTable();
				int lastRowCount = mainTable.getRowCount();

				// Selected rows are taken from last to first. Each one is copied and saved with
				// save(null), and the loop stops at the first copy or save that fails. The clicked
				// row reuses recordData instead of rebuilding it.
				for(int i=selectedRows.length-1;i>=0 && ok;i--){
					int rowIndex = selectedRows[i];
					if(rowIndex != row){
						Map recordData2 = MainPaneHelper.constructRow(ERP_voucher_choosePane, rowIndex);
						ok = copyERPData(recordData2);
					}
					else{
						ok = copyERPData(recordData);
					}
					if ( ok) {
						// 模拟点击保存按钮
						ok = cmdSave.isEnabled() && save(null);
					}
				}

				//选中批量新增的行
				int newRowCount = mainTable.getRowCount();
				// Every row the batch appended to the main table is added to the selection, so
				// doKwap acts on them.
				if(newRowCount>lastRowCount){
					for(int rowIndex = newRowCount-1;rowIndex>=lastRowCount;rowIndex--){
						if(!mainTable.isRowSelected(rowIndex))
							mainTable.addRowSelectionInterval(rowIndex, rowIndex);
					}
				}

				if(ok){//全部保存成功后再关闭窗口
					SwingUtilities.getWindowAncestor(IUPane.this).dispose();
					if (mainTable.getSelectedRow() >= 0)
						doKwap(null);
				}
			}
		}
		/**
		 * Both are set lazily: the table name in getDataStorePane, and the detail SQL on the first
		 * copyERPData, then reused.
		 */
		String lastERPVoucherID;
		String lastERPVoucherDetailFetchSql;
		private boolean copyERPData(Map recordData) {
			Map copied = new HashMap();
			String ERP_djbh = (String)recordData.get("djlsh");
			// ERP dwmc maps to ghs and kprq to ysrq. djlsh is both stored and used as the key to
			// fetch details.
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
			if(lastERPVoucherDetailFetchSql==null)lastERPVoucherDetailFetchSql = ClientUtil.getErpDataFetchSql( "fetchDetailSql", lastERPVoucherID );
			List<Map> detailRecord = ClientUtil.getMappedResultSetFromERP(lastERPVoucherDetailFetchSql, ERP_djbh);
			loadErpDetailRecords(detailRecord);
			// A null detail result counts as failure, which stops a batch in
			// notifyRecordHasChoosed.
			if(detailRecord!=null)return true;else return false;
		}

		private void loadErpDetailRecords(List<Map> detailRecord){//初始化ERP的收货单明细
			// The details are cleared first, so a failed fetch leaves them empty.
			mx.clear();
			if(detailRecord==null)return;
			int row = -1;
			for(Map<String, String> rowData : detailRecord){
				// Each ERP row starts fully unarranged; for example rksl 40 gives yapsl 0 and
				// wapsl 40.
				rowData.put("yapsl", "0");		//初始已安排数量为0
				rowData.put("wapsl", rowData.get("rksl"));//初始未安排数量为入库数量
				mx.addRow(MainPaneHelper.toTableRow(mx, rowData));
			}
		}

		@Override
		public void notifyRecordHasChoosed(Map recordData) {
			// 使用带JTable参数的接口以支持多选
		}
	}
}
