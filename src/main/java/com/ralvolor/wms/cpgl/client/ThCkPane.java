/*
 * Provides an edit form for one kind of outbound record: the constructor passes "13" to QtCkPane,
 * and the nested IUPane adds or updates a header plus detail rows held in a CkdMxPane. getIUPane
 * builds the form, and when updating it fills the form from the selected row. jbInit lays out and
 * registers every input with one EditPaneHelper, which getNewData and init then read from and
 * write to. Picking a record through the extract button calls notifyRecordHasChoosed, which fills
 * the detail table from the server. save commits the data and then updates the main table.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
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
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCDateTextField;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class ThCkPane extends QtCkPane{

	public ThCkPane(){
		// Because zlx is hidden here, the zlx check in jbInit takes its else branch, and zlx gets
		// only an unshown plain text field.
		super("13");
		hideColumn("zlx");
	}
	
	protected EditPaneRoot getIUPane(boolean toUpdate) {
		// The update flag is inverted into IUPane's toAdd; only in update mode is the form filled
		// from the selected row before it is returned.
		IUPane pane=new IUPane(!toUpdate);
		pane.setMainPane(this);
		if(toUpdate) pane.init(MainPaneHelper.constructSelectedRow(this));
		
		return pane;
	}
	class IUPane extends EditPaneRoot implements ClientUtil.RecordChooseListener{
		/**
		 * The detail table is shared with the layout, which places it in the centre, and it is
		 * given the zl and ckck combos in jbInit.
		 */
		private final CkdMxPane mx;
		private final JTextField txtCkdh;
		private final JComboBox cbZl;
		private final JComboBox cbCkck;
		private final JComboBox cbSflz;;
		private JComboBox cbShdw;
		private final EditPaneHelper eph;
		private final JTextField txtDjbh;
		/**
		 * Set only in jbInit when djbh is visible. It is registered as djlsh but never added to
		 * the panel, so the value travels with the data without being shown.
		 */
		private JTextField txtErpDjlsh;//ERP单据流水号;
		
		public IUPane(boolean toAdd){
			super(toAdd);
			mx=getDetailPane(true);
			txtCkdh=ObjectFactory.createDjbhInputField(tableList);
			cbZl=ObjectFactory.createZlztComboBox();
			cbCkck=ObjectFactory.createrkckComBox();
			cbSflz=ObjectFactory.createSfkyComBox();
			eph=new EditPaneHelper(ThCkPane.this);
			txtDjbh = new JTextField(30);
			mx.setToInsert(toAdd);
			// In update mode the ckdh key field is locked so the record key cannot be edited.
			if(!toAdd) txtCkdh.setEnabled(false);
			putClientProperty("boundsRecordID",getClass().getName());
			// Item "1" is removed from zl here, so jbInit shows the zl combo only if more than one
			// item is left.
			cbZl.removeItem("1");
			
		}
		protected void init(Object newData) {
			super.init(newData);
			Map old=(Map)newData;
			eph.showFieldsValue(old);
			
			// Detail rows are reloaded only when the old record has a ckdh key; otherwise the
			// detail table stays as getDetailPane built it.
			Object keyValue=old.get("ckdh");
			if(keyValue!=null){//重新填充明细数据
				mx.loadData(keyValue);
				// The first row found with a nonzero yapsl locks the zl, ckck and sflz combos. The
				// scan order does not change the result, because one hit is enough and the loop
				// then breaks.
				for(int i=mx.getMainTableModel().getRowCount()-1;i>=0;i--){
					if(ClientUtil.doubleValue(mx.getValueAt(i,"yapsl"))!=0){
						this.cbZl.setEnabled(false);
						this.cbCkck.setEnabled(false);
						this.cbSflz.setEnabled(false);
						break;
					}
				}
			}
		}
		protected Object getNewData() {
			Map nw=new HashMap();
			eph.fetchFieldsValue(nw);
			// zt is always sent as "0", and cklx comes from the parent pane whatever the fields
			// hold.
			nw.put("zt","0");
			nw.put("cklx", cklx);//出库类型必须传入
			Vector<Map<String,String>> detailRecord = mx.constructedFromTable();
			//修改时去除已有明细编号的记录
			if (!this.toAdd) {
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
			
			// With djbh visible, add mode gets an extract button wired to the record-choose dialog
			// with this form as listener, and update mode gets a plain label. In both cases the
			// number itself shows in a read-only field.
			if (! isHideColumn("djbh")){
				if(toAdd){
					JButton cmdDjbhSelect = new ZCButton("退货单号" + " 提取(T)");
					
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
			// The shdw and llr inputs appear only when the column exists and is visible; otherwise
			// cbShdw stays null.
			if (findColumn("shdw") >= 0 && !this.isHideColumn("shdw")){
				cbShdw =  ObjectFactory.createLyOrQxComp(getReportTitle() + "." +  getString("shdw"));
				eph.addFieldInput(fp,"shdw",cbShdw,3,false);
			}
			if (findColumn("llr") >= 0 && !this.isHideColumn("llr")){
				JComponent cbLlr = ObjectFactory.createJsrComboBox(getReportTitle() + "." +  getString("llr"));
				eph.addFieldInput(fp,"llr",cbLlr);
			}
			
			fp.newLine();
			final ZCDateTextField txtShrq=ObjectFactory.createKprqField(tableList);
			eph.addFieldInput(fp,"shrq",txtShrq);
			eph.addFieldInput(fp,"ckdh",txtCkdh);
			if(cbZl.getItemCount()>1){
				cbZl.setSelectedItem("2");
				eph.addFieldInput(fp,"zl",cbZl,1,true);
			}
			eph.putFieldInput("zl",cbZl);
			// The detail pane holds the same combo instances as the header, so both see the same
			// selection.
			mx.cbZlzt=cbZl;
			cbSflz.setSelectedItem("1");
			addInputOn(fp,"sflz",cbSflz,1,true);
			eph.putFieldInput("sflz",cbSflz);
			if (findColumn("zlx") >= 0 && !this.isHideColumn("zlx")){
				JComboBox cbZlx = ObjectFactory.createZlxComp(getReportTitle());
				addInputOn(fp,"zlx",cbZlx,1,true);
				eph.putFieldInput("zlx",cbZlx);
			}else{
				// A detached text field keeps a zlx input registered when no combo is shown.
				eph.putFieldInput("zlx",new JTextField());
			}
			if (findColumn("bgy") >= 0 && ! isHideColumn("bgy")){
				JComponent txtBgy = ObjectFactory.createJsrComboBox(getString("bgy"));
				eph.addFieldInput(fp,"bgy",txtBgy);
			}
			final JTextField txtYhm = ObjectFactory.createYhmField();
			eph.addFieldInput(fp,"yhm",txtYhm);
			
			fp.newLine();
			
			if (findColumn("ddbh") >= 0 && ! isHideColumn("ddbh")){
				final JTextField txtDdbh=new JTextField(new ValidPrimaryKeyDocument(),null,20);
				eph.addFieldInput(fp,"ddbh",txtDdbh);
			}else{
				eph.putFieldInput("ddbh", new JTextField());
			}
			if (! isHideColumn("ckck")){
				eph.addFieldInput(fp,"ckck",cbCkck);
			}else{
				eph.putFieldInput("ckck",cbCkck);
			}
			mx.cbCkck=cbCkck;
			fp.newLine();
			JTextComponent txtBz=ObjectFactory.createBzField();
			// bz is registered only when addInputOn reports that it placed the field.
			if(this.addInputOn(fp,"bz",txtBz,10,true)){
				eph.putFieldInput("bz",txtBz);
				fp.newLine();
			}
			// djlx gets an unshown input only when adding.
			if(toAdd)eph.putFieldInput("djlx", new JTextField());
			new TextFieldGroup(new JComponent[]{cbCkck},cmdSave);
			return mainPane;
		}
		public boolean save(AbstractButton cmdSave) {
			Map d=(Map)getNewData();
			String djlsh = (String) d.get("djlsh");
			// When adding with a non-empty djlsh, the pane checks whether any row in its table
			// already has that value in dbh, and refuses to save with an error if one does.
			if (toAdd && !ClientUtil.isNull(djlsh)) {
				String sql = new StringBuilder().append("SELECT 2 FROM ").append(getTableList()).append("\n")
						.append("WHERE dbh=?").toString();
				if (ClientUtil.checkHasAnyRecord(sql, djlsh)) {
					ZCFixPanel.showMessageDialog(this, "单据已经下载过，请检查是否操作错误。", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			// The request code is 1 for add and 2 for update; param and the collected map are sent
			// together.
			ObjectFromServlet ofs = commitRequest(toAdd ? 1 : 2, new Object[] { param, d });
			if (SecureAccesser.isSuccess(ofs,this)) {
				// Values returned by the server are merged into d before d becomes a table row, so
				// server-set fields show in the main table.
				d.putAll((Map)ofs.getReturnedValue());
				if(toAdd){
					addRow(MainPaneHelper.toTableRow(ThCkPane.this,d));
					// If the module grants command right 128, the edit window is disposed and
					// doKwap runs at once after the add.
					if(ClientUtil.hasCommandRight(moduleID, 128)){
						//直接转过去kwap
						SwingUtilities.getWindowAncestor(this).dispose();
						doKwap(null);
					}
				}else{
					// After an update the selected row is replaced and its detail rows are
					// reloaded from the server.
					MainPaneHelper.updateRow(ThCkPane.this,d, getSelectedRow());
					getMx().loadData(getDetailArgument(getSelectedRow()));
				}
			}
			return ofs.isSuccess();
		}
		
		Djmx djmx;

		public MainPaneRoot getDataStorePane() {
			// Created once and reused so that createQueryPane, which reads djmx directly, works on
			// the same instance; getDataStorePane must run before createQueryPane.
			if(djmx == null){//保证是同一个实例
				djmx = new Djmx(new Object[]{new ComboItem("djbh","编号"),new ComboItem("shrq","出库日期")},null,new boolean[1],"4");
			}
			return djmx;
		}
		public QueryPane createQueryPane() {
			return djmx.getQueryPane();
		}

		

		ErpVoucherChoosePane ERP_voucher_choosePane;
		String lastERPVoucherID;
		String lastERPVoucherDetailFetchSql;
		
		/**
		 * The table-based callback is empty; only the Map variant acts on a choice.
		 */
		public void notifyRecordHasChoosed(JTable sourceTable,int selectedRow,Map recordData) {
			
		}
		
		public void notifyRecordHasChoosed(Map recordData) {
			//显示选中记录的单号和日期
			Map copied=new HashMap();
			copied.put("djbh",recordData.get("djbh"));
			copied.put("shrq", recordData.get("shrq"));
			// Only djbh and shrq are copied onto the form, and they are shown even if the check
			// below then rejects the choice.
			eph.showFieldsValue(copied);
			// The choice is refused when ckd already holds a row with this djbh and zt=0; the
			// detail table is then left as it was.
			List rv = ClientUtil.getSqlResult("SELECT djbh FROM ckd WHERE djbh=? AND zt=0 ",recordData.get("djbh"));
			if(rv.size() > 0){
				ZCFixPanel.showMessageDialog(this, "此单号存在未审核的出库单，请先处理，再做出库单。");
				return;
			}
			
			//取ERP单据明细
			ObjectFromServlet erpOfs = SecureAccesser.commitRequest(Catalog.YEWU_JKGL,
					110,
					new String[]{recordData.get("djbh").toString(), "5"});
			if(erpOfs.isSuccess()){
				loadErpDetailRecords((List<Map>)erpOfs.getReturnedValue());
			}
		}
		private void loadErpDetailRecords(List<Map> detailRecord) {
			// Clearing first means an empty or null result leaves the detail table empty, not
			// stale.
			mx.clear();
			
			if(detailRecord == null || detailRecord.size() ==0){
				
				return;
			}
			
			int row = -1;
			for (Map<String,String> rowData : detailRecord) {
				// Each returned map is changed in place: yapsl starts at "0" and wapsl copies shsl
				// before the map becomes a detail row.
				rowData.put("yapsl","0");
				rowData.put("wapsl", rowData.get("shsl"));
				mx.addRow(MainPaneHelper.toTableRow(mx, rowData));
					
				
			}
		}
	}
	
}
