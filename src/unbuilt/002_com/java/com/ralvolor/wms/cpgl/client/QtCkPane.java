/*
 * Edits outbound document records of type "3001" through a main table pane, hiding the djlsh
 * column always and the djbh column when the ERP interface mode is "0". The inner IUPane is the
 * add/edit dialog: jbInit lays out header fields above the detail pane, init fills them from a
 * selected row when editing, getNewData collects header values and detail rows, and save commits
 * them and refreshes the main table. When ERP mode is not "0" and a record is being added, a
 * choose button opens a voucher chooser whose callback notifyRecordHasChoosed copies the voucher's
 * header and detail rows into the dialog. After such a record is saved, the chosen voucher is
 * removed from the chooser and request 88/6 reports it back.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.jkgl.client.ErpVoucherChoosePane;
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

public class QtCkPane extends CkdPane{

	public QtCkPane() {
		super("3001", new Object[]{"ckdh","zt","shrq","scsj","zlx",new ComboItem("djbh", "ERP单据号"),"djlsh","shdw","ckbh ckck","yhm","sflz","zl","bz","shr","shsj"}, null);
		
		String erpInterfaceMode=ClientUtil.getConfig("ERP_inteface_mode");//ERP接口模式，0未与ERP对接
		
		if("0".equals(erpInterfaceMode)){
			hideColumn("djbh");
		}
		hideColumn("djlsh");
	}
	@Override
	protected EditPaneRoot getIUPane(boolean updateSelected) {
		// The dialog is in add mode exactly when no selected row is being updated; init is only
		// called with the selected row's values when editing.
		IUPane iuPane=new IUPane(!updateSelected);
		iuPane.setMainPane(this);
		if(updateSelected){
			iuPane.init(MainPaneHelper.constructSelectedRow(this));
			
		}
		return iuPane;
	}
	class IUPane extends EditPaneRoot implements ClientUtil.RecordChooseListener{
		
		private final CkdMxPane mx;
		private final JTextField txtCkdh;//ckdh
		private final JComboBox cbZl;//zl
		private final JComboBox cbCkck;//ckck
		private final JComboBox cbSflz;
		private JComboBox cbShdw;
		private JComboBox cbZlx;
		private JTextField txtErpDjlsh;
		private final EditPaneHelper eph;
		
		ErpVoucherChoosePane ERP_voucher_choosePane;
		String lastERPVoucherID;
		
		String lastERPVoucherDetailFetchSql;
		
		public IUPane(boolean isAdd) {
			super(isAdd);
			
			// The detail pane comes from the outer pane and is switched to insert mode in step
			// with the dialog.
			mx=QtCkPane.this.getDetailPane(true);
			txtCkdh=ObjectFactory.createDjbhInputField(QtCkPane.this.tableList);
			cbZl=ObjectFactory.createZlztComboBox();
			cbCkck=ObjectFactory.createrkckComBox();
			cbSflz=ObjectFactory.createSflzComBox();
			cbZlx=null;
			eph=new EditPaneHelper(QtCkPane.this);
			mx.setToInsert(isAdd);
			
			if(!isAdd){
				// The document number cannot be changed once the record exists.
				txtCkdh.setEnabled(false);
			}
			
			putClientProperty("boundsRecordID", getClass().getName());			
			
			// Quality items "1" and "0" stay only when their config flags are "1"; if a single
			// item remains, the combo is disabled because there is nothing to choose.
			if(!"1".equals(ClientUtil.getConfig("lckz.qtck_dycp")))
				cbZl.removeItem("1");
			if(!"1".equals(ClientUtil.getConfig("lckz.qtck_bhgcp")))
				cbZl.removeItem("0");
			
			if(cbZl.getItemCount()==1)
				cbZl.setEnabled(false);
		}
		
		protected void init(Object obj){
			super.init(obj);
			@SuppressWarnings("unchecked")
			Map old=(Map)obj;
			eph.showFieldsValue(old);
			Object keyValue=old.get("ckdh");
			if(keyValue!=null){
				mx.loadData(keyValue);
				int r=mx.getMainTableModel().getRowCount();
				//已有安排数量的明细时，锁定质量、出库仓库和红蓝字
				for(int i=r-1;i>=0;i--){
					double yapsl=ClientUtil.doubleValue(mx.getValueAt(i, "yapsl"));
					if(yapsl!=0){
						cbZl.setEnabled(false);
						cbCkck.setEnabled(false);
						cbSflz.setEnabled(false);
						break;
					}
				}
			}
			
			// The detail table stays editable when adding, or when editing a record that has no
			// djlsh.
			mx.tableDataChangable=toAdd || ServerUtil.isNull(old.get("djlsh"));
		}
		protected Object getNewData(){
			Map nw=new HashMap();
			eph.fetchFieldsValue(nw);
			// Every submit sends status "0" and the outer pane's cklx.
			nw.put("zt", "0");
			nw.put("cklx", QtCkPane.this.cklx);

			Vector<Map<String,String>> detailRecord=mx.constructedFromTable();
			// Rows with a non-empty mxbh already exist, so they are dropped and only new rows are
			// sent; i-- keeps the next row from being skipped. Example: rows [A(mxbh=5), B(new)]:
			// at i=0 A is removed and i goes back to -1, then to 0, so B is checked at index 0 and
			// kept.
			if(!toAdd){
				//修改时只提交新增的明细
				for(int i=0;i<detailRecord.size();i++){
					Map<String,String> one=detailRecord.get(i);
					String mxbh=one.get("mxbh");
					if(!"".equals(mxbh) && mxbh!=null)
						detailRecord.remove(i--);
				}
			}
			nw.put("mx", detailRecord);
			return nw;
		}
		protected JPanel jbInit(AbstractButton cmdSave){
			JPanel mainPane=new JPanel();
			ZCFixPanel fp=new ZCFixPanel();//主区
			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp,BorderLayout.NORTH);
			mainPane.add(mx, BorderLayout.CENTER);
			
			String fieldCode;
			
			String erpInterfaceMode=ClientUtil.getConfig("ERP_inteface_mode");
			fieldCode="djbh";
			// With ERP enabled, adding shows a choose button bound to this dialog as the
			// record-choose listener, while editing shows only a label.
			if(!"0".equals(erpInterfaceMode)){
				if(toAdd){
					JButton cmdDjbhSelect=new ZCButton(QtCkPane.this.getString(fieldCode)+" 提取(T)");
					cmdDjbhSelect.setMargin(new Insets(0, 0, 0, 0));
					fp.addComToModel(cmdDjbhSelect,2);
					ClientUtil.showRecordChooseDialog(cmdDjbhSelect, this);
				}else{
					fp.addComToModel(new JLabel(QtCkPane.this.getString(fieldCode)),2);
				}
			}
			
			fieldCode="shdw";
			fp.newLine();
			
			ZCDateTextField txtShrq=ObjectFactory.createKprqField(QtCkPane.this.tableList);
			eph.addFieldInput(fp, "shrq", txtShrq);
			
			eph.addFieldInput(fp, "ckdh", txtCkdh);
			// Defaults are quality "2" and sflz "1"; the detail pane keeps references to these
			// combos so it can read their current values.
			cbZl.setSelectedItem("2");
			eph.addFieldInput(fp, "zl", cbZl,1,true);
			mx.cbZlzt=cbZl;
			
			cbSflz.setToolTipText("红字递增库存，蓝字扣减库存");
			cbSflz.setSelectedItem("1");
			eph.addFieldInput(fp, "sflz", cbSflz,1,true);
			mx.cbSflz=cbSflz;
			
			fp.newLine();
			fieldCode="ckck";
			// The ckck combo is registered with the helper even when its column is hidden, so its
			// value is still shown and fetched.
			if(!QtCkPane.this.isHideColumn(fieldCode)){
				eph.addFieldInput(fp, fieldCode, cbCkck);
			}else{
				eph.putFieldInput(fieldCode, cbCkck);
			}
			mx.cbCkck=cbCkck;
			
			JTextField txtYhm=ObjectFactory.createYhmField();
			addInputOn(fp, "yhm", txtYhm, true);
			eph.putFieldInput("yhm", txtYhm);
			return mainPane;
		}
	
		public boolean save(AbstractButton cmdSave){
			Map d=(Map)getNewData();
			// Command 1 adds and 2 updates; the returned map is merged into d so values filled in
			// by the server reach the table row.
			ObjectFromServlet ofs=QtCkPane.this.commitRequest(toAdd?1:2, new Object[]{param,d});
			if(SecureAccesser.isSuccess(ofs, this)){	
				d.putAll((Map)ofs.getReturnedValue());
				if(toAdd){
					QtCkPane.this.addRow(MainPaneHelper.toTableRow(QtCkPane.this, d));
					// Only runs when the chooser was opened and the saved record carries a djlsh.
					if(ERP_voucher_choosePane!=null && !ClientUtil.isNull(d.get("djlsh"))){
						//从ERP拉取时直接保存则要执行以下代码
						ERP_voucher_choosePane.deleteSelectedRow();
						if(txtErpDjlsh!=null)
							txtErpDjlsh.setText(null);
						
						//向ERP回传单据
						String trySkipDataListeners[]=new String[]{lastERPVoucherID,(String)d.get("djlsh"),(String)d.get("ckdh")};
						ObjectFromServlet ofs2=SecureAccesser.commitRequest(88, 6, trySkipDataListeners);
						if(!ofs2.isSuccess()){
							ZCFixPanel.showMessageDialog(IUPane.this,"出库单已经成功保存，但往ERP反馈单据已接收操作失败。\n"+ofs2.getReturnedValue(),2);
						}
					}
					
					// With command right 128, if any detail row has wapsl>0 or has both shsl and
					// yapsl at zero, the dialog is closed and generateIntruction is started.
					if(ClientUtil.hasCommandRight(QtCkPane.this.moduleID, 128)){
						String sql="SELECT 2 FROM ckdmx_v WHERE ckdh=? AND (wapsl>0 OR (shsl=0 AND yapsl=0))";
						if(ClientUtil.checkHasAnyRecord(sql, d.get("ckdh"))){
							SwingUtilities.getWindowAncestor(this).dispose();
							QtCkPane.this.generateIntruction(null);
						}
					}
				}else{
					// When editing, the selected row is updated and its details reloaded.
					MainPaneHelper.updateRow(QtCkPane.this, d, QtCkPane.this.getSelectedRow());
					QtCkPane.this.getMx().loadData(QtCkPane.this.getDetailArgument(QtCkPane.this.getSelectedRow()));
				}
			}
			return ofs.isSuccess();			
		}
		public MainPaneRoot getDataStorePane(){
			String id="qtckd";
			// The chooser is built once and reused; lastERPVoucherID is set to the same id, which
			// later selects the detail fetch SQL and is sent in the ERP callback.
			if(ERP_voucher_choosePane==null){
				Object cols[]=new Object[]{"djlsh","ckdh","zlx","kprq","yhm",new ComboItem("shdw",QtCkPane.this.getString("shdw")),"ddbh","bz","sflz","zl"};
				ERP_voucher_choosePane=new ErpVoucherChoosePane(cols,id);
				ERP_voucher_choosePane.hideColumn("sflz");
				ERP_voucher_choosePane.hideColumn("djlsh");
				ERP_voucher_choosePane.hideColumn("zl");
				lastERPVoucherID=id;
			}
			return ERP_voucher_choosePane;
		}
		public QueryPane createQueryPane(){
			QueryPane qp=new QueryPane();
			// The date range item starts from yesterday and is selected by default; the second
			// item filters on ddbh.
			QueryItem qi=new QueryItem(QtCkPane.this.getString("kprq"),ObjectFactory.createDateRange(ObjectFactory.TYPE_BEGIN_DATE.YEASTERDAY),"dDate",(byte)0);
			qi.setSelected(true);
			qp.addQueryItem(qi);
			qi=new QueryItem(QtCkPane.this.getString("ddbh"),new JTextField(20),"cBusCode",(byte)2);qp.addQueryItem(qi,true);
			return qp;
		};
		
		/**
		 * 响应工具ERP联动操作期间，获得记录后的回调
		 * @param recordData
		 */
		public void notifyRecordHasChoosed(Map recordData) {//shdw kbrq bz sflz
			Map copied=new HashMap();
			String ERP_djbh=(String)recordData.get("djlsh");
			copied.put("shdw", recordData.get("shdw"));
			copied.put("kprq", recordData.get("kprq"));
			copied.put("bz", recordData.get("bz"));
			copied.put("sflz", recordData.get("sflz"));
			copied.put("ddbh", recordData.get("ddbh"));
			copied.put("zlx", recordData.get("zlx"));
			
			// If more than one quality is allowed, the selection is cleared so the user must pick
			// one for the ERP voucher.
			if(cbZl.getItemCount()>1)
				cbZl.setSelectedItem(null);
			
			// The ERP record's ckdh fills both the outbound number and the displayed djbh.
			copied.put("ckdh", recordData.get("ckdh"));//使用出库单号作为预设单据编号
			copied.put("djbh", recordData.get("ckdh"));//使用出库单号作为单据编号显示
			copied.put("djlsh", ERP_djbh);
			
			
			Object dwbh=recordData.get("dwbh");			
			// When dwbh is present, the matching customer row supplies wldz, wlgs and khbh.
			if(!ClientUtil.isNull(dwbh)){
				String wldzFetchSql="SELECT wldz,qswlgs wlgs,dm khbh FROM ASRS_WXZD_ZDFRD.dbo.khxx WHERE erp_id=?";
				Map wlxx=ClientUtil.getSingleRow(wldzFetchSql, dwbh);
				copied.putAll(wlxx);
			}	
			eph.showFieldsValue(copied);			
			
			// Fields taken from the ERP voucher are locked against editing.
			if(cbShdw!=null)
				cbShdw.setEnabled(false);
			cbSflz.setEnabled(false);
			if(cbZlx!=null)
				cbZlx.setEnabled(false);
			
			// The detail fetch SQL is looked up on the first choice and then cached for later
			// ones.
			if(lastERPVoucherDetailFetchSql==null)
				lastERPVoucherDetailFetchSql=ClientUtil.getErpDataFetchSql("fetchDetailSql",lastERPVoucherID);
			
			List<Map> detailRecord=ClientUtil.getMappedResultSetFromERP(lastERPVoucherDetailFetchSql, ERP_djbh);
			loadErpDetailRecords(detailRecord);
			
			mx.getMainTable().requestFocus();
			// Detail rows loaded from ERP cannot be edited.
			mx.tableDataChangable=false;
		}
		private void loadErpDetailRecords(List<Map> detailRecord){
			// The detail pane is cleared first, so a null list leaves it empty.
			mx.clear();
			if(detailRecord==null)
				return;
			Iterator<Map> iterator=detailRecord.iterator();
			while(iterator.hasNext()){
				Map rowData=iterator.next();
				// Each ERP row starts with nothing arranged: yapsl is 0 and wapsl equals shsl.
				rowData.put("yapsl", "0");
				rowData.put("wapsl", rowData.get("shsl"));
				mx.addRow(MainPaneHelper.toTableRow(mx, rowData));
			}
			// Quality is re-enabled only when there is more than one option.
			cbZl.setEnabled(cbZl.getItemCount()>1);
		}
	}
}
