/*
 * Provides an edit form for one kind of inbound record: RkdPane gets type "04" by default plus a
 * fixed column list, and the nested IUPane adds or updates a header plus detail rows held in a
 * RkdMxPane. getIUPane builds the form, and jbInit registers the inputs with an EditPaneHelper
 * that init and getNewData use. Picking a record through the extract button calls
 * notifyRecordHasChoosed, which checks cprkd and then loads detail rows from the server. save
 * commits with code 1 or 2 and then updates the main table.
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
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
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
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class ThRkPane extends RkdPane{
	

	public ThRkPane(){
		// With no argument, the type defaults to "04", which the form later sends as lx.
		this("04");
	}
	public ThRkPane(String rklx){
		// The column list is given in order, and djbh is shown with its own label through a
		// ComboItem. djlsh is listed but hidden at once, so it stays in the data without a visible
		// column.
		super(rklx, new Object[]{"ysdh","zt","ysrq",new ComboItem("djbh","ERP单据号"),"djlsh","ghs","ckbh rkck","slr","bgy","yhm","sflz","zl","bz","shr","shsj"}, null);
		hideColumn("djlsh");
	}
	
	protected EditPaneRoot getIUPane(boolean toUpdate) {
		// The update flag is inverted into toAdd; only an update fills the form from the selected
		// row.
		IUPane pane=new IUPane(!toUpdate);
		pane.setMainPane(this);
		if(toUpdate) pane.init(MainPaneHelper.constructSelectedRow(this));
		return pane;
	}
	class IUPane extends EditPaneRoot implements ClientUtil.RecordChooseListener{
		private final RkdMxPane mx;
		private final JTextField txtYsdh;
		private final JComboBox cbZl;
		private final JComboBox cbRkck;
		private final JComboBox cbSflz;
		private final EditPaneHelper eph;
		/**
		 * Set only when djbh is visible; it is registered as djlsh but never placed on the panel.
		 */
		private JTextField txtErpDjlsh;// ERP单据流水号
		
		public IUPane(boolean toAdd){
			super(toAdd);
			mx=getDetailPane(true);
			
			txtYsdh=ObjectFactory.createDjbhInputField(tableList);
			cbZl = ObjectFactory.createZlztComboBox();
			cbRkck= ObjectFactory.createrkckComBox();
			cbSflz=ObjectFactory.createSfkyComBox();
			eph = new EditPaneHelper(ThRkPane.this);

			mx.setToInsert(toAdd);
			// In update mode the ysdh key field is locked.
			if(!toAdd) txtYsdh.setEnabled(false);
			putClientProperty("boundsRecordID",getClass().getName());
			// With item "1" gone, the zl combo is shown only if more than one item remains.
			cbZl.removeItem("1");
		}
		protected void init(Object newData) {
			super.init(newData);
			Map old=(Map)newData;
			eph.showFieldsValue(old);
			
			Object keyValue=old.get("ysdh");
			if(keyValue!=null){//重新填充明细数据
				mx.loadData(keyValue);
				// Any detail row with a nonzero yapsl locks the zl, rkck and sflz combos; the loop
				// stops at the first one found.
				for(int i=mx.getMainTableModel().getRowCount()-1;i>=0;i--){
					if(ClientUtil.doubleValue(mx.getValueAt(i,"yapsl"))!=0){
						this.cbZl.setEnabled(false);
						this.cbRkck.setEnabled(false);
						this.cbSflz.setEnabled(false);
						break;
					}
				}
			}
		}
		protected Object getNewData() {
			Map nw=new HashMap();
			eph.fetchFieldsValue(nw);
			
			nw.put("zt","0");
			// zt is always "0", and lx carries the type given to the constructor.
			nw.put("lx", rklx);//入库类型
			Vector<Map<String,String>> detailRecord = mx.constructedFromTable();
			//修改时去除已有明细编号的记录
			if (!this.toAdd) {
				// When updating, rows with a non-empty mxbh are removed and i-- re-checks the row
				// that shifted into the freed index, so only new rows are sent.
				for (int i = 0; i < detailRecord.size(); i++) {
					Map<String, String> one = detailRecord.get(i);
					String mxbh = one.get("mxbh");
					if("".equals(mxbh) || mxbh == null)continue;
					detailRecord.remove(i--);
				}
			}
			nw.put("mx",detailRecord);
			return nw;
		}
		protected JPanel jbInit(AbstractButton cmdSave) {
			JPanel mainPane=new JPanel();
			final ZCFixPanel fp = new ZCFixPanel();
			
			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp,BorderLayout.NORTH);
			mainPane.add(mx,BorderLayout.CENTER);
			
			// Add mode gets an extract button tied to the record-choose dialog, and update mode
			// gets a label; the djbh value itself shows read-only.
			if (! isHideColumn("djbh")){
				if(toAdd){
					JButton cmdDjbhSelect = new ZCButton(getString("djbh") + " 提取(T)");
					
					cmdDjbhSelect.setMargin(new Insets(0,0,0,0));
					fp.addComToModel(cmdDjbhSelect,2);
					ClientUtil.showRecordChooseDialog(cmdDjbhSelect, this);
				}else{
					fp.addComToModel(new JLabel(getString("djbh")),2);
				}
				JTextField txtDjbh = ObjectFactory.createReadableField(20);
				fp.addComToModel(txtDjbh,2,false);
				eph.putFieldInput("djbh",txtDjbh);
				//ERP主键界面不显示
				txtErpDjlsh = ObjectFactory.createReadableField(20);
				eph.putFieldInput("djlsh",txtErpDjlsh);
			}
			fp.newLine();
			final JTextField txtYsrq=ObjectFactory.createKprqField(tableList);
			eph.addFieldInput(fp,"ysrq",txtYsrq);
			eph.addFieldInput(fp,"ysdh",txtYsdh);
			if(cbZl.getItemCount()>1){
				cbZl.setSelectedItem("2");
				eph.addFieldInput(fp,"zl",cbZl,1,true);
			}
			// zl is registered whether or not its combo was placed, so it is always fetched.
			eph.putFieldInput("zl",cbZl);
			cbSflz.setSelectedItem("1");
			addInputOn(fp,"sflz",cbSflz,1,true);
			eph.putFieldInput("sflz",cbSflz);
	
			if (findColumn("zlx") >= 0 && ! isHideColumn("zlx")){
				JComboBox cbZlx = ObjectFactory.createZlxComp(getReportTitle());
				eph.addFieldInput(fp,"zlx",cbZlx);
			}else{
				// When zlx is absent or hidden, a detached text field keeps an input registered
				// under zlx.
				eph.putFieldInput("zlx",new JTextField());
			}
			final JTextField txtYhm = ObjectFactory.createYhmField();
			eph.addFieldInput(fp,"yhm",txtYhm);
			fp.newLine();
			// rkck is registered in both branches; hiding it only keeps it off the panel.
			if (! isHideColumn("rkck")){
				eph.addFieldInput(fp,"rkck",cbRkck);
			}else{
				eph.putFieldInput("rkck",cbRkck);
			}
			fp.newLine();
			JTextComponent txtBz=ObjectFactory.createBzField();
			if(this.addInputOn(fp,"bz",txtBz,10,true)){
				eph.putFieldInput("bz",txtBz);
				fp.newLine();
			}
			// djlx gets an unshown input only when adding.
			if(toAdd)eph.putFieldInput("djlx", new JTextField());
			// The group ties txtYsrq and cbRkck to the save button.
			new TextFieldGroup(new JComponent[]{txtYsrq,cbRkck},cmdSave);
			return mainPane;
		}
		public boolean save(AbstractButton cmdSave) {
			Map d=(Map)getNewData();
			String djlsh = (String) d.get("djlsh");
			// Unlike the outbound form, no duplicate-djlsh check runs before the commit; code 1
			// adds and code 2 updates.
			ObjectFromServlet ofs = commitRequest(toAdd ? 1 : 2, new Object[] { param, d });
			if (SecureAccesser.isSuccess(ofs,this)) {
				// The server's returned values are merged into d before the main table row is
				// added or replaced.
				d.putAll((Map)ofs.getReturnedValue());
				if(toAdd){
					addRow(MainPaneHelper.toTableRow(ThRkPane.this,d));
				}else{
					MainPaneHelper.updateRow(ThRkPane.this,d, getSelectedRow());
					// After an update the selected row's detail rows are reloaded.
					getMx().loadData(getDetailArgument(getSelectedRow()));
				}
			}
			return ofs.isSuccess();
		}
		Djmx djmx;
		public MainPaneRoot getDataStorePane() {
			// Built once so that createQueryPane, which reads djmx directly, always uses the same
			// instance.
			if(djmx == null){//保证是同一个实例
				djmx = new Djmx(new Object[]{new ComboItem("djbh"," 退货单号 ")},null,new boolean[1],"8");
			}
			return djmx;
		}
		public QueryPane createQueryPane() {
			return djmx.getQueryPane();
		}

		

		ErpVoucherChoosePane ERP_voucher_choosePane;
		String lastERPVoucherID;
		String lastERPVoucherDetailFetchSql;
		
		@Override
		public void notifyRecordHasChoosed(Map recordData) {
			//显示选中记录的单号
			Map copied=new HashMap();
			copied.put("djbh",recordData.get("djbh"));
			eph.showFieldsValue(copied);
			// The choice is refused when cprkd already holds a row with this djbh and zt=0, but
			// the chosen djbh stays on the form.
			List rv = ClientUtil.getSqlResult("SELECT djbh FROM cprkd WHERE djbh=? AND zt=0 ",recordData.get("djbh"));
			if(rv.size() > 0){
				ZCFixPanel.showMessageDialog(this, "此单号存在未审核的入库单，请先处理，再做单。");
				return;
			}
			
			//取ERP单据明细
			ObjectFromServlet erpOfs = SecureAccesser.commitRequest(Catalog.YEWU_JKGL,
					110,
					new String[]{recordData.get("djbh").toString(), "9"});
			if(erpOfs.isSuccess()){
				loadErpDetailRecords((List<Map>)erpOfs.getReturnedValue());
			}
		}
		private void loadErpDetailRecords(List<Map> detailRecord) {
			// The table is cleared before the null check, so a null result leaves it empty; an
			// empty list just adds no rows.
			mx.clear();
			
			if(detailRecord == null){
				return;
			}
			
			int row = -1;
			for (Map<String,String> rowData : detailRecord) {
				rowData.put("yapsl","0");
				// yapsl starts at "0" and wapsl copies rksl; each returned map is changed in place
				// and then added as a row.
				rowData.put("wapsl", rowData.get("rksl"));
				mx.addRow(MainPaneHelper.toTableRow(mx, rowData));
					
				
			}
		}
	}
	
}
