/*
 * Shows outbound vouchers (出库单) in a master table, optionally restricted to one cklx, with a
 * CkdMxPane detail pane below that holds the detail rows of every selected voucher. Add, modify,
 * delete, check and uncheck build a row map from the table, send it to the server through
 * commitRequest, and change the table only when the server reports success. Cell arrangement
 * either sends a list of Ckzl items for automatic allocation or opens CellManuChoose for each
 * detail row, where the user picks stock rows and the remaining unarranged quantity is split
 * across them. The inner IUPane edits the header fields and the detail rows together, and
 * query(field,value) loads vouchers from a comma-separated key list.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.swing.ValidPrimaryKeyDocument;
import com.ralvolor.wms.cpgl.data.Ckzl;
import com.ralvolor.wms.gui.DoubleClickAction;
import com.ralvolor.wms.gui.FieldValueExistFilter;
import com.solrinix.frame.client.TableClickListener;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.CloseAction;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainDetailPane;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.stock.Instruction;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.tools.sreport.data.ReportTableModel;
import com.solrinix.tools.sreport.print.PrintPreview;
import com.solrinix.tools.tm.data.TicketModel;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

/**出库单*/
public class CkdPane extends MainDetailPane implements ZlArgument{
	/**
	 * Key column of the voucher table, used to match headers to detail rows, to build detail
	 * arguments and IN filters, and to look up rows in findCkdRow.
	 */
	protected static final String KEY="ckdh";
	/**
	 * Optional SQL condition that CellManuChoose ANDs onto its stock filter when it is not empty;
	 * this class only reads it and never assigns it.
	 */
	protected String 出库库位筛选条件;
	protected String cklx;//出库类型
	public CkdPane(String cklx,String moduleID){
		// djbh is not in this default column list, so the djbh query item in getQueryPane appears
		// only when a caller passes its own columns.
		this(cklx,new Object[]{KEY,"zlx","zt","shrq","scsj","shdw","ckbh ckck","ddbh","llr","yhm","sflz","zl","bz","shr","shsj" },moduleID);
	}
	public CkdPane(String cklx,Object[] columns,String moduleID){
		// The base setup, including setMx, must run before appendShareFilter, because that method
		// reads getMx().getTableList(). When cklx is null, appendShareFilter is skipped entirely,
		// so neither the yhm filter nor the ckbh filter is added here.
		this(columns,moduleID);
		this.cklx=cklx;
		if(cklx!=null)
			appendShareFilter("cklx='"+cklx+"'");
	}

	protected CkdPane(Object[] columns,String moduleID) {
		// The table alias A in "ckd A" is what the EXISTS subquery in appendShareFilter refers to
		// as A.ckdh.
		super(columns,"ckd A",new boolean[]{false,true,true,true,true,true,true},moduleID);
		setCatalog(Catalog.YEWU_CPCKGL);
		setOpr(Constant.CKD);
		// The list pane uses a detail pane that is not in input mode; IUPane creates its own
		// detail pane with onInputPane true.
		setMx(getDetailPane(false));
		// The first load shows only vouchers with zt "0", newest shrq first.
		initFilter="zt=0";
		orderFilter="ORDER BY shrq DESC";
		// The list starts at five visible rows; query(field,value) resizes it to fit the number of
		// keys it was given.
		mainTable.setVisibleRowCount(5);
		setMultiSelectionEnabled(true);
		ClientUtil.setCkbhColumnCellRenderer(this,"ckck");
	}

	/**
	 * Gives zt, zl and sflz their display renderers so stored codes are not shown raw.
	 */
	protected void initColumnRender() {
		setColumnRenderer("zt",ObjectFactory.createRkztRenderer());
		setColumnRenderer("zl",ObjectFactory.createZlztRenderer());
		setColumnRenderer("sflz",ObjectFactory.createDmMcRenderer("SFLZ"));
	}

	protected void appendShareFilter(String raw){
		// Wraps the raw condition first with the yhm filter and then with the ckbh filter. If the
		// current user has a material type filter, an EXISTS clause is added so only vouchers with
		// at least one matching detail row remain; an empty type filter adds nothing.
		defaultFilter=ClientUtil.appendBgckFilter(ClientUtil.appendYhmFilter(raw,"yhm"),"ckbh");
		String typeFilter=ClientUtil.getMaterialTypeFilterOfMe();
		if(typeFilter.length()>0){
			defaultFilter=defaultFilter+"AND EXISTS(SELECT 2 FROM "+getMx().getTableList()+" mx WHERE mx.ckdh=A.ckdh AND "+typeFilter+')';
		}
	}

	/**
	 * Factory for the detail pane; IUPane calls it with true so that its editing pane gets an
	 * input-mode detail pane.
	 */
	protected CkdMxPane getDetailPane(boolean onInputPane){
		return new CkdMxPane(onInputPane,this,onInputPane);
	}

	protected Object getDetailArgument(int selectedRow){
		// Ignores selectedRow and joins the KEY of every selected row into a quoted,
		// comma-separated list, doubling single quotes. Rows A1 and O'B give 'A1','O''B'. No
		// selection gives an empty string, and a null key gives 'null'.
		StringBuffer selectedLists=new StringBuffer();
		int[] selectedRows= getSelectedRows();
		String pzbh=null;
		for(int i=0;i<selectedRows.length;i++){
			pzbh=(String)this.getValueAt(selectedRows[i],KEY);
			if(i>0) selectedLists.append(',');
			selectedLists.append('\'').append(String.valueOf(pzbh).replace("'","''")).append('\'');
		}
		return selectedLists.toString();
	}

	/**获得指定单号在选中行中的行号，若找不到，返回-1*/
	public int findCkdRow(Object ckdh){
		// Searches only the selected rows, not the whole table. The manual arrangement code uses
		// it to map a detail row back to its header when several vouchers are selected. ckdh must
		// not be null, since equals is called on it.
		int rowFound=-1;
		int[] selectedRows= getSelectedRows();
		for(int i=0;i<selectedRows.length;i++){
			int row=selectedRows[i];
			if(ckdh.equals(this.getValueAt(row,KEY))){
				rowFound=row;
				break;
			}
		}
		return rowFound;
	}
	
	protected void doAdd(){
		// Opens the editor in add mode with no initial data.
		EditPaneRoot.showDefaultDialog(this,getInsertTitle(), false,getIUPane(false));
	}

	protected EditPaneRoot getIUPane(boolean updateSelected){
		// The editor is in add mode exactly when no selected row is being updated; only in update
		// mode, and with a row selected, is it filled from that row's map.
		IUPane pane= new IUPane(!updateSelected);
		pane.setMainPane(this);
		if (updateSelected && getSelectedRow()>=0) pane.init(MainPaneHelper.constructSelectedRow(this));
		return pane;
	}

	protected void doModify() {
		// The zt check comes before the multi-selection check, so with several rows selected the
		// message depends on the lead selected row.
		if(!"0".equals(getValueAtSelected("zt"))){
			ZCFixPanel.showMessageDialog(this,"此单已审核，不可修改！");
			return;
		}
		if (mainTable.getSelectedRowCount()>1) {
			ZCFixPanel.showMessageDialog(this,"一次只能修改一张出库单");
			return;
		}
		// Only for cklx "2002", editing is refused while any ckzl row has pzbh equal to this
		// voucher's key.
		if ("2002".equals(cklx)){
			String sql="SELECT 2 FROM ckzl\nWHERE pzbh=?";
			if (ClientUtil.checkHasAnyRecord(sql,getValueAtSelected(KEY)))
			{
				ZCFixPanel.showMessageDialog(this,"单据有指令绑定，不能修改",javax.swing.JOptionPane.INFORMATION_MESSAGE);
				return;
			}
		}
		EditPaneRoot.showDefaultDialog(this,getUpdateTitle(), true,getIUPane(true));
		
	}
		
	protected void doDelete() {
		if (mainTable.getSelectedRowCount()>1) {
			ZCFixPanel.showMessageDialog(this,"一次只能删除一张出库单");
			return;
		}
		if(!"0".equals(getValueAtSelected("zt"))){
			ZCFixPanel.showMessageDialog(this,"此单已审核，不可删除！");
			return;
		}
		// The detail pane holds the detail rows of the selected voucher, so any detail row with
		// yapsl above zero blocks the delete.
		for (int i = 0; i < getMx().getMainTableModel().getRowCount(); i++) {
			if (ClientUtil.doubleValue(getMx().getValueAt(i, "yapsl"))>0){
				ZCFixPanel.showMessageDialog(this,"请删除此单明细中的已安排指令，再删除该出库单！");
				return;
			}
		}
		Map d=MainPaneHelper.constructSelectedRow(this);
		// Supplies the pane's cklx when the row has none, so the server always receives a type.
		if (d.get("cklx")==null) d.put("cklx",cklx);
		if (isSureToDeleteSelectedRow()){
				// Request 3 is sent with the row map; the row is removed locally only after
				// success.
				ObjectFromServlet ofs=commitRequest(3,new Object[]{d});
				if(SecureAccesser.isSuccess(ofs,this)){
					deleteSelectedRow();
					// A non-empty djlsh means the voucher is linked to an ERP document. Request -6
					// resets that link using "CRKD_"+cklx, djlsh and the key; cklx "2002" gives
					// "CRKD_2002". A failure only warns, because the voucher is already deleted.
					if(!ClientUtil.isNull(d.get("djlsh"))){//恢复ERP状态
						ObjectFromServlet ofs2=SecureAccesser.commitRequest(Catalog.YEWU_JKGL,-6,new String[]{"CRKD_"+cklx,(String)d.get("djlsh"),(String)d.get(KEY)});
						if(!ofs2.isSuccess()) ZCFixPanel.showMessageDialog(this,"出库单已经成功删除，但复位ERP单据的已接收标记失败。\n"+ofs2.getReturnedValue(),JOptionPane.WARNING_MESSAGE);
					}
				}
		}
	}

	protected void doFinish() {
		int row= getSelectedRow();
		Object keyValue=this.getValueAt(row,KEY);
		// zt must parse as an integer, so a null or non-numeric value throws before any message is
		// shown.
		if(Integer.parseInt((String)getValueAt(row,"zt"))>0){
			ZCFixPanel.showMessageDialog(this,"此单已审核！");
			// Even when the voucher is already checked, a missing djbh is still fetched by request
			// 11 when ERP_inteface_mode is "2" and cklx is not "12", and the result is written
			// into the row.
			if(!"12".equals(cklx)&&ClientUtil.isNull(getValueAt(row, "djbh")) && "2".equals(ClientUtil.getConfig("ERP_inteface_mode")) ) {//自动从ERP取单头单号
				ObjectFromServlet ofs=SecureAccesser.commitRequest(Catalog.YEWU_JKGL,11,new Object[]{"Ckd",keyValue});
				if(SecureAccesser.isSuccess(ofs,this)) setValueAt(ofs.getReturnedValue(), row, "djbh");
			}
			return;
		}
		// The user is warned once, at the first detail row with wapsl above zero. Confirming
		// breaks out of the loop, so later rows are not asked about.
		for (int i = 0; i < getMx().getMainTableModel().getRowCount(); i++) {
			if (ClientUtil.doubleValue(getMx().getValueAt(i, "wapsl"))>0){
				if (!ZCFixPanel.isSure(this,"出库明细" + (String)getMx().getValueAt(i, "mxbh") + "等还有未安排的产品，确定不再安排了吗？")) return;
				break;
			}
		}
		Map d=MainPaneHelper.constructRow(this,row);
		//lckz_crkdsh_zlwc=1,当返库指令未完成回库，审核时需等待返库结束才可审核
		if ("1".equals(ClientUtil.getConfig("lckz_crkdsh_zlwc"))){
			String sql="SELECT 2 FROM ckzl WHERE hkzt!=2 AND hkzt IS NOT NULL AND pzbh=?";
			if (ClientUtil.checkHasAnyRecord(sql,d.get(KEY))){
				// Answering yes means wait, so the check is abandoned; answering no continues with
				// the check.
				if (ZCFixPanel.isSure(this,"还有指令未完成回库，是否等待执行完成后再审核？")) return;
			}
		}
		// Hook for subclasses to veto the check; the default allows it.
		if (!passToCheck(row)) return;
		if (d.get("cklx")==null) d.put("cklx",cklx);
		d.put("shr",PurviewManager.single.getUser().getXm());
		d.put("zt","1");
		if(ZCFixPanel.isSure(this,"是否审核选中的出库单？")){
			d.put("shr",PurviewManager.single.getUser().getXm());
			// The server commit happens only inside 确定审核出库单, after the user confirms.
			确定审核出库单(d,row);
		}
	}

	//确定审核出库单
	protected boolean 确定审核出库单(Map d,int row){
		// Sets cklx and zt again because this method can be called without going through doFinish.
		if (d.get("cklx")==null) d.put("cklx",cklx);
		d.put("zt","1");
		// cklx "12" checks directly with code 5. In ERP mode "2", request 11 must first return a
		// djbh, which is written to both the row and d before checking; if that request fails, the
		// method returns false. Every other case checks directly.
		if ("12".equals(cklx)) {
			return ClientUtil.beSureToCheckVoucher(this,row,5,d);
		}
		else if ("2".equals(ClientUtil.getConfig("ERP_inteface_mode"))) {
			ObjectFromServlet ofs=SecureAccesser.commitRequest(Catalog.YEWU_JKGL,11,new Object[]{"Ckd",getValueAt(row,KEY)});
			if(SecureAccesser.isSuccess(ofs,this)) {
				setValueAt(ofs.getReturnedValue(), row, "djbh");
				d.put("djbh",ofs.getReturnedValue()); // the row is updated from d after the check
				return ClientUtil.beSureToCheckVoucher(this,row,5,d);
			}
		}
		else return ClientUtil.beSureToCheckVoucher(this,row,5,d);
		return false;
	}
	/**
	 * Default hook that lets every row pass; subclasses override it to add conditions.
	 */
	protected boolean passToCheck(int row){return true;}

	 protected void doPrint() {
		 int row=getSelectedRow();
		 // With no row selected, printing falls back to the base list print.
		 if (row==-1){
			 super.doPrint();
			 return;
		 }
		 if (!ClientUtil.passPrintCheck(this, row, "zt")) return;

		 // The template name is getReportTitle() followed by "单"; if no template has that name,
		 // the user chooses how to print.
		 String modelName= getTicketModelName();
		 TicketModel tm= ClientUtil.getTicketModel(modelName);
		 if (tm==null) { //如果找不到对应的模板，就选择明细数据类型打印
			 String[] options={"物资明细","指令明细","取消"};
			 int option=JOptionPane.showOptionDialog(this,"请选择明细数据类型","打印操作选择", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,null,options,options[0]);
			 // Option 0 prints goods details through the master-detail print. Option 1 builds an
			 // instruction report. Cancel or closing the dialog (-1) prints nothing.
			 if (option==0)
				 doMainDetailPrint();
			 else if(option==1){
				 ReportTableModel rm= new ReportTableModel();
				 setPageConfig(rm);
				 addReportTitle(rm);
				 setReportPageNos(rm);
				 rm.setReportBodyFont(rm.getReportBodyFont().deriveFont(10f));
				 // pageHeader is rebuilt each time, with one "label：value" entry per column of the
				 // selected row whose width is above zero, so hidden columns are left out.
				 pageHeader = new Vector();
				 JTable table= mainTable;
				 int columnCnt= table.getColumnCount();
				 TableColumnModel tcm= table.getColumnModel();
				 for(int col=0;col<columnCnt;col++){
					 TableColumn tc= tcm.getColumn(col);
					 String field= (String)tc.getIdentifier();
					 tc= table.getColumn(field);
					 if (tc.getWidth()>0)
						 pageHeader.add(table.getColumnName(col) +"："+ getShowValueAtSelected (field));
				 }
				 setReportHead(rm);
				 CkdMxPane mx = (CkdMxPane)getMx();
				 // The report body is the instruction table of the detail pane, so getMx() must be
				 // a CkdMxPane here.
				 rm.addReport(mx.zlPane.getMainTable(),false);
				 rm.autoAdjust();
				 rm.setPrintJobName(getReportTitle());
				 new PrintPreview(this,rm).show();
				 return;
			 }
			 else
				 return;
		 }

		 tm.setPrintJobName(modelName);
		 TableColumnModel model=getMainTable().getColumnModel();
		 // Each header column's display value is stored in the template under the column's header
		 // text, not under its field name.
		 for (int columnIndex=model.getColumnCount()-1;columnIndex>=0;columnIndex--){
			 TableColumn tc= model.getColumn(columnIndex);
			 String columnName= tc.getHeaderValue().toString();
			 String fieldName= tc.getIdentifier().toString();
			 tm.setTextData(columnName,getShowValueAt(row,fieldName));
		 }
		 // The hook returns false by default, which makes the code below copy the detail columns
		 // into the template.
		 boolean columnDataFilled= fillModelData(tm,row);
		 //如果模板中没有明细串列对应的象，就把明细数据填入到与表头字段同名的列中
		 if (!columnDataFilled){
			 MainPaneRoot mx= getMx();
			 model= mx.getMainTable().getColumnModel();
			 int rowCount= mx.getMainTable().getRowCount();
			 for (int columnIndex=model.getColumnCount()-1;columnIndex>=0;columnIndex--){
				 TableColumn tc= model.getColumn(columnIndex);
				 String columnName= tc.getHeaderValue().toString();
				 // Only detail columns whose header text matches a template column object are
				 // copied; each one receives one value per detail row, in row order.
				 if (!tm.existColumnObject(columnName)) continue;
				 String fieldName= tc.getIdentifier().toString();
				 for (int detailRow=0;detailRow<rowCount;detailRow++)
					 tm.addColumnValue(columnName,mx.getShowValueAt(detailRow,fieldName));
			 }
		 }
		 com.solrinix.tools.tm.print.PrintPreview pp= new com.solrinix.tools.tm.print.PrintPreview(this,tm);
		 pp.show();
	 }
	 /**
	  * If getReportTitle() returns T, the template name is T followed by "单".
	  */
	 protected String getTicketModelName(){return getReportTitle()+ "单";}
	 protected boolean fillModelData(TicketModel tm,int row){return false;}

	protected QueryPane getQueryPane() {
		QueryPane qp=new QueryPane();
		QueryItem qi=createQueryItem("zt",ObjectFactory.createRkztComboBox(),(byte)0);
		qp.addQueryItem(qi,0);
		qp.addQueryItem(createQueryItem(KEY,null,(byte)2),true);
		// The zlx, ddbh and djbh items are added only when those columns exist, so a narrower
		// column list still gets a working query pane.
		if (findColumn("zlx")>=0){
			qi=createQueryItem("zlx",ObjectFactory.createSelection(getReportTitle()),(byte)0);
			qp.addQueryItem(qi);
		}
		if (this.findColumn("ddbh")>=0) qp.addQueryItem(createQueryItem("ddbh",null,(byte)0),true);
		if (this.findColumn("djbh")>=0){
			qi=createQueryItem("djbh",new FilterComp(new ComboItem[]{FilterComp.EQUAL,FilterComp.LEFT_LIKE,FilterComp.BOTH_LIKE}),(byte)0,3);
			qp.addQueryItem(qi);
		}
		qp.addQueryItem(createQueryItem("llr",ObjectFactory.createSelection(getString("llr")),(byte)0));		
		qp.addQueryItem(createQueryItem("yhm",ObjectFactory.createYhmField(),(byte)3),true);		
		qi= createQueryItem("shdw",ObjectFactory.createLyOrQxComp(getReportTitle()+"."+getString("shdw")),(byte)0);
		qi.setGridWidth(3);
		qp.addQueryItem(qi);
		qi= createQueryItem("bz",null,(byte)3);
		qi.setGridWidth(3);
		qp.addQueryItem(qi);
		qi=createQueryItem("shrq",ObjectFactory.createDateRange(),(byte)0);
		qi.setGridWidth(3);
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi);
		qi=createQueryItem("scsj",ObjectFactory.getDefaultRangeTime(),(byte)0);
		qi.setGridWidth(3);
		qp.addQueryItem(qi);
		qi=createQueryItem("shsj",ObjectFactory.getDefaultRangeTime(),(byte)0);
		qi.setGridWidth(3);
		qp.addQueryItem(qi);

		DetailPane mx = getMx();
		// The detail field items (cpbh, cpgg1, cpgg3, cpmc) are created from the detail pane with
		// type 8, and each carries a FieldValueExistFilter bound to this pane and KEY.
		qi=mx.createQueryItem("cpbh",null,(byte)8);
		qi.setExtra(new FieldValueExistFilter(this,KEY));
		qp.addQueryItem(qi);
		qi=mx.createQueryItem("cpgg1",null,(byte)8);
		qi.setExtra(new FieldValueExistFilter(this,KEY));
		qp.addQueryItem(qi,true);
		qi=mx.createQueryItem("cpgg3",null,(byte)8);
		qi.setExtra(new FieldValueExistFilter(this,KEY));
		qp.addQueryItem(qi);
		qi=mx.createQueryItem("cpmc",null,(byte)8);
		qi.setExtra(new FieldValueExistFilter(this,KEY));
		qp.addQueryItem(qi,true);
		return qp;
	}

	public String getViewNameToGetData() {return "v_ckd_2_ckzl";}
	public Object getQuality() {return getValueAtSelected("zl");}
	public String getInstructionTable(){return "ckzl";}
	/**
	 * Ignores its arguments and reloads the details of all selected vouchers.
	 */
	public void updateSomeField(Object mxbh,Object js,Object sl){getMx().loadData(getDetailArgument(getSelectedRow()));}

	protected Action[] getOtherCommands(){
		// Both actions are created disabled, and their method name strings must match the public
		// methods generateIntruction and doUncheck, which take a ZCAction.
		Action generateIntructionAction=new MethodCallAction("安排库位(G)",this,"generateIntruction");
		generateIntructionAction.setEnabled(false);
		// doUncheck's command, as RkdPane gives its own
		Action uncheckAction=new MethodCallAction("取消审核(X)",this,"doUncheck");
		uncheckAction.setEnabled(false);
		return new Action[]{generateIntructionAction,uncheckAction};
	}

	public void doUncheck(ZCAction action) {
		if (mainTable.getSelectedRowCount()>1) {
			ZCFixPanel.showMessageDialog(this,"一次只能取消审核一张出库单");
			return; 
		}
		int row= getSelectedRow();
		// Only zt "1" can be unchecked. For any other state, a djbh that is present (with cklx not
		// "12") is cleared through request 4, and the local djbh is blanked on success.
		if (!getValueAt(row,"zt").equals("1")) {
			ZCFixPanel.showMessageDialog(this,"此单尚未审核,无法取消审核！");
			if (!"12".equals(cklx)&&!ClientUtil.isNull(getValueAt(row, "djbh"))) {//取消ERP凭证号
				ObjectFromServlet ofs=SecureAccesser.commitRequest(Catalog.YEWU_JKGL,4,new Object[]{"ckd",getValueAt(row, KEY)});
				if(SecureAccesser.isSuccess(ofs,this)) setValueAt("", row, "djbh");
			}
				return;
		}
		Map d=MainPaneHelper.constructSelectedRow(this);
		if (d.get("cklx")==null) d.put("cklx",cklx);
		// A null reason means the user cancelled, and nothing is sent.
		String qxshyy= ClientUtil.inputCancelReason(this,"是否取消审核选中的出库单？");
		if (qxshyy!=null){
			d.put("qxshyy",qxshyy);
			// Request -5 carries the row map, now including qxshyy, plus a null second element. On
			// success zt becomes Instruction.READY and the details are reloaded.
			ObjectFromServlet ofs=commitRequest(-5,new Object[]{d,null});
			if(SecureAccesser.isSuccess(ofs,this)){
				setValueAtSelected("zt",Instruction.READY);
				getMx().loadData(getDetailArgument(getSelectedRow()));
			}
		}
	}
	
	public boolean generateIntruction(ZCAction action){
		int row= getSelectedRow();
		int[] selectedRows= getSelectedRows();
		CkdMxPane mx=(CkdMxPane)getMx();
		JTable detailTable=mx.getMainTable();
		// Only vouchers with sflz "1" get automatic or per-row arrangement here; any other sflz
		// value falls through to the RkzlScPane path below.
		if (getValueAt(row,"sflz").equals("1")){//系统安排时只修改单据未审核但标识已审且未安排完毕的单据对应出库明细
			if (!getValueAt(row,"zt").equals("0")) {
				ZCFixPanel.showMessageDialog(this,"此单已审核或已记账不可再安排！");
				return false;
			}
			String yhm=PurviewManager.single.getUser().getYhm();
			String sql="select 2 from ZC_YHXX where YHM =? and state=1";
			// ckkw.apfs picks the mode: 1 allocates automatically without asking, 2 goes straight
			// to manual, and any other value asks the user. A user listed in ZC_YHXX with state=1
			// is forced to mode 3 and is therefore always asked.
			int mode=ClientUtil.intValue(ClientUtil.getConfig("ckkw.apfs"));
			if(ClientUtil.checkHasAnyRecord(sql,yhm)) mode=3;
			int selectedDetailRow=getMx().getSelectedRow();
			boolean auto=mode==1||mode!=2&&(ZCFixPanel.isSure(this,"是否在"+(selectedDetailRow==-1?"选定出库单的所有":"选中")+"明细上自动安排出库库位"));
			if (auto){
				// With detail rows selected, one Ckzl per selected detail row is sent with its
				// mxbh. Otherwise one Ckzl per selected header is sent with mxbh null, meaning the
				// whole voucher.
				if(selectedDetailRow>=0) selectedRows=mx.getSelectedRows();
				List<Ckzl> arg=new ArrayList<Ckzl>(selectedRows.length);
				String mxbh=null;
				for (int i=0;i<selectedRows.length;i++){
					row=selectedRows[i];
					String ckdh;
					if (selectedDetailRow!=-1) {
						mxbh=(String)mx.getValueAt(row,"mxbh");
						ckdh=(String)mx.getValueAt(row,KEY);
					}
					else ckdh=(String)getValueAt(row,KEY);
					Ckzl ckzl=new Ckzl();
					ckzl.pzbh=ckdh;
					ckzl.mxbh=mxbh;
					arg.add(ckzl);
				}
				ObjectFromServlet ofs=SecureAccesser.commitRequest(getCatalog(),Constant.OPR_ALLOCATE_RETRIEVE_CELLES,arg);
				if(SecureAccesser.isSuccess(ofs,this)){
					// After success the details are reloaded, and the detail rows that were sent
					// are selected again by their mxbh so the user can see what was allocated.
					mx.loadData(getDetailArgument(row));
					if (selectedDetailRow>=0){
						for (int i=0;i<arg.size();i++){
							Ckzl zl=arg.get(i);
							row=mx.findDetailRow(zl.mxbh);
							if (row>=0) detailTable.addRowSelectionInterval(row,row);
						}
						return true;
					}
					else return true;
				}
				return false;
			}
			else {
				// With no detail row selected, manual arrangement starts from the first detail
				// row; an empty detail table stops here with a message.
				if (selectedDetailRow==-1){
					if (detailTable.getRowCount()==0){
						ZCFixPanel.showMessageDialog(this,"请先选中明细再手工安排出库库位！");
						return false;
					}
					else {
						selectedDetailRow=0;
						detailTable.changeSelection(selectedDetailRow,selectedDetailRow,false,false);//选中明细第一行
					}
				}
				// Opens one modal CellManuChoose per detail row and moves on only when that row's
				// yapsl changed. Closing the dialog without arranging anything, or reaching the
				// last detail row, ends the loop and returns false.
				do{
					int ckdRow=row;
					// With several vouchers selected, the header row is looked up from the detail
					// row's key, so the zt and sflz checks apply to the voucher that owns the
					// detail.
					if(selectedRows.length>1) ckdRow=findCkdRow(mx.getValueAt(selectedDetailRow,KEY));
					if (!getValueAt(ckdRow,"zt").equals("0")) {
						ZCFixPanel.showMessageDialog(this,"此单已审核不可再安排！");
						return false;
					}
					if (!getValueAt(ckdRow,"sflz").equals("1")) return false;
					Object ckck=getValueAt(ckdRow,"ckck");
					Object zlzt=getValueAt(ckdRow,"zl");
					double quantityBefore=ClientUtil.doubleValue(mx.getValueAt(selectedDetailRow,"yapsl"));
					CellManuChoose pane=new CellManuChoose(ckck,zlzt,selectedDetailRow);
					// The dialog title adds cpgg3, cpgg1 and cpmc labels with their values,
					// leaving out any that are empty.
					StringBuffer title=new StringBuffer(getReportTitle());
					title.append(" - 选择出库库位");
					title.append("（");
					Object fieldValue=mx.getValueAtSelected("cpgg3");
					if (!ClientUtil.isNull(fieldValue)) title.append(mx.getString("cpgg3")).append("：").append(fieldValue);
					fieldValue=mx.getValueAtSelected("cpgg1");
					if (!ClientUtil.isNull(fieldValue)) title.append(' ').append(mx.getString("cpgg1")).append("：").append(fieldValue);
					fieldValue=mx.getValueAtSelected("cpmc");
					if (!ClientUtil.isNull(fieldValue)) title.append(' ').append(mx.getString("cpmc")).append("：").append(fieldValue);
					title.append("）");
					ZCFixPanel.showWithDialog(this,title.toString(),true,pane);
					double quantityAfter=ClientUtil.doubleValue(mx.getValueAt(selectedDetailRow,"yapsl"));
					if (quantityAfter==quantityBefore) return false;
					selectedDetailRow++;
					if (selectedDetailRow>=detailTable.getRowCount()) return false;
					detailTable.changeSelection(selectedDetailRow,0,false,false);
				}while(true);
			}	
		}
		else{//手工安排时对多张单据的明细选择条件过滤
			// Arranging several vouchers together requires every selected voucher to share the
			// lead row's ckck, zl and sflz values.
			if (selectedRows.length>1){
				for(String field:new String[]{"ckck","zl","sflz"}){
					if (!ClientUtil.isCellsValueIn(this,selectedRows,getModelIndexColumn(field),getValueAt(row,field))){
						ZCFixPanel.showMessageDialog(this,"选定多张单据一并安排库位时，它们的 "+getString(field)+" 的值必须相同");
						return false;
					}
				}
			}
		}	
		//手工安排代码
		StringBuffer filter=new StringBuffer("zt=0 AND sflz=0 AND "+KEY+" IN("+ getDetailArgument(row));
		filter.append(')');
		RkzlScPane zlsc = new RkzlScPane(this,getMx());
		zlsc.init(filter.toString());
		ZCFixPanel.showWithDialog(this,getReportTitle()+" - 安排入库库位",true,zlsc);
		return false;
	}
	
	/** Arranges outbound cells for the selected vouchers (the action used by QtCkPane and its subclasses). */
	public boolean doKwap(ZCAction a)
	{
		int row = getSelectedRow();
		int[] selectedRows = getSelectedRows();
		if (getValueAt(row, "sflz").equals("1"))
		{
			if (!getValueAt(row, "zt").equals("0"))
			{
				ZCFixPanel.showMessageDialog(this, "此单已审核或已记账不可再安排！");
				return false;
			}

			final int mode = ClientUtil.intValue(ClientUtil.getConfig("ckkw.apfs"));
			int selectedDetailRow = getMx().getSelectedRow();
			final boolean auto = mode == 1 ||
					mode != 2 &&
					ZCFixPanel.isSure(this,
														new StringBuilder("是否在").append( (selectedDetailRow == -1 ?
					"选定出库单的所有" : "选中")).append("明细上自动安排出库库位").toString());
			if (auto)
			{
				if (selectedDetailRow >= 0)
				{
					selectedRows = getMx().getSelectedRows();
				}
				// The Ckzl items are built the same way as in generateIntruction: detail rows with
				// their mxbh when details are selected, otherwise headers with mxbh null.
				final List<Ckzl> arg = new ArrayList<Ckzl> (selectedRows.length);
				String mxbh = null;
				String ckdh = null;
				for (int i = 0; i < selectedRows.length; i++)
				{
					row = selectedRows[i];
					if (selectedDetailRow != -1)
					{
						mxbh = (String) getMx().getValueAt(row, "mxbh");
						ckdh = (String) getMx().getValueAt(row, "ckdh");
					}
					else
					{
						ckdh = (String) getValueAt(row, "ckdh");
					}
					Ckzl ckzl = new Ckzl();
					ckzl.pzbh = ckdh;
					ckzl.mxbh = mxbh;
					arg.add(ckzl);
				}
				ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(),Constant.OPR_ALLOCATE_RETRIEVE_CELLES, arg);
				if (SecureAccesser.isSuccess(ofs, this))
				{
					getMx().loadData(getDetailArgument(row));
					if (selectedDetailRow >= 0)
					{
						CkdMxPane mx = (CkdMxPane) getMx();
						for (int i = 0; i < arg.size(); i++)
						{
							Ckzl zl = arg.get(i);
							row = mx.findDetailRow(zl.mxbh);
							if (row >= 0)
							{
								mx.getMainTable().addRowSelectionInterval(row, row);
							}
						}
					}
					return true;
				}
				return false;
			}

			// 检查是否选中了明细
			if (selectedDetailRow == -1)
			{
				if (getMx().getMainTable().getRowCount() == 0)
				{
					ZCFixPanel.showMessageDialog(this, "请先选中明细再手工安排出库库位！");
					return false;
				}
				selectedDetailRow = 0;
				getMx().getMainTable().changeSelection(selectedDetailRow, selectedDetailRow, false, false);
			}

			// ckdRow defaults to the lead selected header and is remapped through findCkdRow only
			// when several headers are selected.
			int ckdRow = row;
			if (selectedRows.length > 1)
			{
				ckdRow = findCkdRow(getMx().getValueAt(selectedDetailRow, "ckdh"));
			}
			if (!getValueAt(ckdRow, "zt").equals("0"))
			{
				ZCFixPanel.showMessageDialog(this, "此单已审核不可再安排！");
				return false;
			}
			if (!getValueAt(ckdRow, "sflz").equals("1"))
			{
				return false;
			}
			Object ckck = getValueAt(ckdRow, "ckck");
			Object zlzt = getValueAt(ckdRow, "zl");

			CellManuChoose pane = new CellManuChoose(ckck, zlzt, selectedDetailRow);
			ZCFixPanel.showWithDialog(this, new StringBuilder(String.valueOf(getReportTitle())).append(" - 选择出库库位").toString(), true, pane);
		}
		else
		{
			if (selectedRows.length > 1)
			{
				for (String field : new String[] {"ckck", "zl", "sflz"})
				{
					if (!ClientUtil.isCellsValueIn(this, selectedRows, getModelIndexColumn(field), getValueAt(row, field)))
					{
						ZCFixPanel.showMessageDialog(this, new StringBuilder("选定多张单据一并安排库位时，它们的 ").append(getString(field)).append(" 的值必须相同").toString());
						return false;
					}
				}
			}
			// The non-sflz "1" path matches generateIntruction's RkzlScPane path, using the
			// literal "ckdh", which equals KEY.
			StringBuffer filter = new StringBuffer("zt=0 AND sflz=0 AND ckdh IN(");
			filter.append(getDetailArgument(row));
			filter.append(')');
			RkzlScPane zlsc = new RkzlScPane(this, getMx());
			zlsc.init(filter.toString());
			ZCFixPanel.showWithDialog(this, new StringBuilder(String.valueOf(getReportTitle())).append(" - 安排入库库位").toString(), true, zlsc);
		}
		return false;
	}

	/**
	 * Editor dialog for one voucher with its detail rows. The header combos zl, ckck and sflz are
	 * shared with the input-mode detail pane, so the detail rows can read the header values while
	 * they are edited.
	 */
	class IUPane extends EditPaneRoot{
		private final JTextField txtCkdh;
		private final ZCDateTextField txtShrq;
		private final JComboBox cbZl,cbCkck,cbSflz;
		private final com.ralvolor.wms.cpgl.client.CkdMxPane mx;
		private final EditPaneHelper eph;
  	
		public IUPane(boolean toAdd){
			super(null,toAdd);
			txtCkdh=ObjectFactory.createDjbhInputField(tableList);
			txtShrq=ObjectFactory.createKprqField(tableList);
			cbZl=ObjectFactory.createZlztComboBox();
			cbCkck=ObjectFactory.createrkckComBox();
			cbSflz=ObjectFactory.createSflzComBox();
			// getDetailPane(true) gives a detail pane in input mode, separate from the list pane's
			// detail pane.
			mx=getDetailPane(true);
			eph= new EditPaneHelper(CkdPane.this);
			mx.setToInsert(toAdd);
			mx.cbZlzt=cbZl;
			mx.cbCkck=cbCkck;
			mx.cbSflz=cbSflz;
			if(!toAdd) txtCkdh.setEnabled(false);
			this.putClientProperty("boundsRecordID",this.getClass().getName());
			// Removes the item "0" from the zl combo, so "0" cannot be chosen as zl in this
			// editor.
			cbZl.removeItem("0");
		}
    	
    	/**
    	 * In add mode the key is cleared and shrq is set to today, so data loaded from an existing
    	 * voucher acts as a copy. The details are loaded using the key from the given map.
    	 */
    	protected void init(Object newData){
			super.init(newData);
			Map old=(Map)newData;
			this.eph.showFieldsValue(old);
			if (super.toAdd){
				this.txtCkdh.setText(null);
				this.txtShrq.setDate(new Date());
			}
			mx.loadData(old.get(KEY));
			// Scans from the last detail row upward. The first row with a non-zero yapsl locks the
			// three header combos and stops the scan. Before that, in add mode, ysdh and mxbh are
			// cleared on the rows already scanned.
			for(int i=mx.getMainTableModel().getRowCount()-1;i>=0;i--){
				if (ClientUtil.doubleValue(mx.getValueAt(i, "yapsl"))!=0) {//出库单明细存在已安排的指令，则不允许修改头部（指令明细里可能含有本出库单号的返库指令，提交时无法处理）
					cbZl.setEnabled(false);
					cbCkck.setEnabled(false);
					cbSflz.setEnabled(false);
					break;
				}
				else if(toAdd) {//复制出库单时，出库明细里的待安排指令和明细编号不需要复制
					mx.setValueAt("", i, "ysdh");
					mx.setValueAt("", i, "mxbh");
				}
			}
		}
		
		/**
		 * New and updated vouchers are always sent with zt "0" and this pane's cklx.
		 */
		protected Object getNewData(){
			Map nw=new HashMap();
			eph.fetchFieldsValue(nw);
			nw.put("zt","0");
			nw.put("cklx",cklx);
			Vector<Map<String,String>> detailRecord=mx.constructedFromTable();
			if(!toAdd){
				// In update mode, detail rows that already have an mxbh are dropped, so only new
				// rows are sent; decrementing i keeps the index aligned after each removal. For
				// mxbh values "", "M1" and null, the first and third rows are kept.
				for(int i=0;i<detailRecord.size();i++){
					Map<String,String> one=detailRecord.get(i);
					String mxbh= one.get("mxbh");
					if ("".equals(mxbh)||mxbh==null)continue;
					detailRecord.remove(i--);
				}
			}
			nw.put("mx",detailRecord);
			return nw;
		}

		protected JPanel jbInit(AbstractButton cmdSave){
			JPanel mainPane=new JPanel();
			ZCFixPanel fp = new ZCFixPanel();
			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp,BorderLayout.NORTH);
			mainPane.add(mx,BorderLayout.CENTER);
			
			// addInputOn returns whether the field was placed; optional fields are registered with
			// eph only when placed, while KEY, zl, sflz and yhm are always registered.
			addInputOn(fp,KEY,txtCkdh,true);
			eph.putFieldInput(KEY,txtCkdh);
			JComboBox cbShdw=ObjectFactory.createLyOrQxComp(getReportTitle()+"."+getString("shdw"));
			if(addInputOn(fp,"shdw",cbShdw,5,false))eph.putFieldInput("shdw",cbShdw);
			
			fp.newLine();
			eph.addFieldInput(fp,"shrq",txtShrq);
			JComboBox cbZlx=null;
			if (findColumn("zlx")>=0){
				cbZlx=ObjectFactory.createZlxComp(getReportTitle());
				if(addInputOn(fp,"zlx",cbZlx,true))eph.putFieldInput("zlx",cbZlx);
			}
			if (findColumn("llr")>=0){
				JComponent cbLlr=ObjectFactory.createJsrComboBox(getReportTitle()+"."+getString("llr"));
				if(addInputOn(fp,"llr",cbLlr,true))eph.putFieldInput("llr",cbLlr);
			}
			
			fp.newLine();
			if (findColumn("ddbh")>=0){
				JTextField txtDdbh=new JTextField(new ValidPrimaryKeyDocument(),null,20);
				if(addInputOn(fp,"ddbh",txtDdbh,true))eph.putFieldInput("ddbh",txtDdbh);
			}
			addInputOn(fp,"zl",cbZl,true);
			eph.putFieldInput("zl",cbZl);
			addInputOn(fp,"sflz",cbSflz,true);
			// sflz defaults to "1" in the editor; init can then overwrite it with the stored
			// value.
			cbSflz.setSelectedItem("1");
			eph.putFieldInput("sflz",cbSflz);
			JTextField txtYhm=ObjectFactory.createYhmField();
			addInputOn(fp,"yhm",txtYhm,true);
			eph.putFieldInput("yhm",txtYhm);
			
			fp.newLine();
			// ckck is registered even when its column is hidden, so its value is still read into
			// the saved map.
			if(!isHideColumn("ckck")){
				eph.addFieldInput(fp,"ckck",cbCkck);
			}
			else eph.putFieldInput("ckck",cbCkck);
			JTextComponent txtBz=ObjectFactory.createBzField();
			if(addInputOn(fp,"bz",txtBz,5,true))eph.putFieldInput("bz",txtBz);
			
			fp.newLine();
			// Groups the main inputs with the save button; cbZlx joins the group only when the zlx
			// column exists.
			TextFieldGroup tfg=new TextFieldGroup(new JComponent[]{txtShrq,cbCkck,cbSflz,cbZl,cbShdw},cmdSave);
			if (cbZlx!=null) tfg.addInput(cbZlx);
			return mainPane;
		}

		public boolean save(AbstractButton cmdSave){
			Map d=(Map)getNewData();
			// Sends code 1 to add or code 2 to update, with param and the new data. The map the
			// server returns is merged into d before the table row is built from it.
			ObjectFromServlet ofs=CkdPane.this.commitRequest(toAdd ? 1 : 2,new Object[]{param,d});
			if (SecureAccesser.isSuccess(ofs,this)){
				d.putAll((Map)ofs.getReturnedValue());
				if (toAdd)CkdPane.this.addRow(MainPaneHelper.toTableRow(CkdPane.this,d));
				else{
					MainPaneHelper.updateRow(CkdPane.this,d, CkdPane.this.getSelectedRow());
					// After an update, the selected row is rewritten and its details are reloaded
					// from the server.
					CkdPane.this.getMx().loadData(getDetailArgument(CkdPane.this.getSelectedRow()));
				}
			}
			return ofs.isSuccess();
		}
	}
	/**
	 * Acts only when field is KEY; any other field is ignored.
	 */
	public void query(String field,String value){
		if (KEY.equals(field)){
			StringBuffer filter=new StringBuffer(field).append(" IN(");//将出库单号多选条件转换为 IN 结构
			// Commas and spaces both separate keys. "A1, B2" gives ckdh IN('A1','B2') with n=2 and
			// five visible rows reduced to three. Empty input gives ckdh IN(''), which matches
			// only rows with an empty key.
			StringTokenizer values=new StringTokenizer(value,", ");
			int n=0;//出库单号个数
			while (values.hasMoreTokens()){
				filter.append('\'').append(values.nextToken().replace("'","''")).append('\'').append(',');
				n++;
			}
			if (n>0) filter.setCharAt(filter.length()-1,')');
			else filter.append("'')");
			mainTable.setVisibleRowCount(n+1);//方便显示明细节点
			// Loading is made synchronous so that selectAll runs after the rows have arrived.
			setLoadDataByAnotherThread(false);//以免出现线程同步问题的麻烦
			query(new QueryEvent(filter.toString()));
			mainTable.selectAll();
		}
	}

	/**手工选择出库库位对话框*/
	class CellManuChoose extends TablePane implements DoubleClickAction {
		private final BigDecimal shsl;
		private BigDecimal yapsl;
		private BigDecimal wapsl;
		int detailRowIndex;

		public CellManuChoose(Object ckdm,Object zlzt,int detailRowIndex){
			super(new Object[]{"jlh","ckmc","kwbh","tpbh","lpxx",new ComboItem("sl","可出数"),"gydw","bz","rksj"},"cpkcxx_v", new boolean[]{false,true},"");
			this.cmdText[1]="确认选中行(W)";
			mainTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			this.setCatalog(Catalog.YEWU_CPCKGL);
			this.setOpr(Constant.CKZL);
			hideColumn("jlh");
			hideColumn("ckmc");
			this.mainTable.addMouseListener(new TableClickListener(this));
			mainTable.setToolTipText("在意向库位记录行上双击鼠标左键即可选取");
			this.detailRowIndex=detailRowIndex;
			// The filter requires ckmc, cpbh and zlzt to equal the header warehouse, the detail
			// product and the quality, plus the optional extra condition, pallet and lpxx when
			// they are present.
			StringBuffer filter=new StringBuffer("ckmc");
			appendFilterOnField(ckdm,filter);
			if(!ClientUtil.isNull(CkdPane.this.出库库位筛选条件)) filter.append(" AND ").append(CkdPane.this.出库库位筛选条件);
			Object cpbh=CkdPane.this.getMx().getValueAt(detailRowIndex,"cpbh");
			filter.append(" AND ").append("cpbh");
			appendFilterOnField(cpbh,filter);
			filter.append(" AND ").append("zlzt");
			appendFilterOnField(zlzt,filter);
			Object cktp=CkdPane.this.getMx().getValueAt(detailRowIndex,"限定出库托盘");
			if (cktp!=null&&!cktp.equals("")) {
				filter.append(" AND ").append("tpbh");
				appendFilterOnField(cktp,filter);
			}
			Object lpxx=CkdPane.this.getMx().getValueAt(detailRowIndex,"lpxx");
			if (lpxx!=null&&!lpxx.equals("")) {
				filter.append(" AND ").append("lpxx");
				appendFilterOnField(lpxx,filter);
				// When lpxx is fixed, rows are sorted by rksj as an integer, then storeDist and
				// ceng; otherwise lpxx is sorted first.
				orderFilter="ORDER BY CAST(rksj AS INT),storeDist,ceng";
			}  
			else orderFilter="ORDER BY lpxx,CAST(rksj AS INT),storeDist,ceng";
			this.query(new QueryEvent(filter.toString()));
			// The detail row's shsl, yapsl and wapsl must be numeric strings, because new
			// BigDecimal throws on null or empty text.
			shsl=new BigDecimal((String)CkdPane.this.getMx().getValueAt(detailRowIndex,"shsl"));
			yapsl=new BigDecimal((String)CkdPane.this.getMx().getValueAt(detailRowIndex,"yapsl"));
			wapsl=new BigDecimal((String)CkdPane.this.getMx().getValueAt(detailRowIndex,"wapsl"));
		}

		/**
		 * The value is quoted with its single quotes doubled, so O'K gives ='O''K' and null gives
		 * ='null'.
		 */
		private void appendFilterOnField(Object fieldValue,StringBuffer filter){
			filter.append("='").append(String.valueOf(fieldValue).replace("'","''")).append("'");
		}
    	
		public void fireAction(JTable target,int row, int column) {
			// A double-click commits the selection unless the clicked column is editable in model
			// row 0.
			if(!mainTableModel.isCellEditable(0,target.convertColumnIndexToModel(column))) doAdd();
		}

		protected void doAdd(){
			// Sends one Ckzl per selected stock row for this detail row. getSelectedRowsInfo has
			// already lowered wapsl by the quantities it assigned.
			String mxbh=(String)CkdPane.this.getMx().getValueAt(detailRowIndex,"mxbh");
			String pzbh=(String)CkdPane.this.getMx().getValueAt(detailRowIndex,KEY);
			List<Ckzl> arg=getSelectedRowsInfo(mxbh,pzbh);
			ObjectFromServlet ofs= SecureAccesser.commitRequest(getCatalog(),Constant.OPR_ALLOCATE_RETRIEVE_CELLES,arg);
			if(SecureAccesser.isSuccess(ofs,this)) {
				Map newData=(Map)ofs.getReturnedValue();
				if (newData!=null){
					//利用返回的数据更新出库单明细
					yapsl=new BigDecimal((String)newData.get("yapsl"));
					MainPaneHelper.updateRow(CkdPane.this.getMx(),newData,detailRowIndex);
				}
				else {
					// Without returned data, yapsl is derived locally: with shsl 10 and wapsl 6
					// before, picking a row with sl 4 leaves wapsl 2 and gives yapsl 10-2=8.
					yapsl=shsl.subtract(wapsl);
					CkdPane.this.getMx().setValueAt(yapsl.toString(),detailRowIndex,"yapsl");
					CkdPane.this.getMx().setValueAt(wapsl.toString(),detailRowIndex,"wapsl");
				}
				((CkdMxPane)CkdPane.this.getMx()).zlPane.loadData(mxbh);
				// Committed stock rows are removed. The dialog closes when ckkw.zdap.kwgs is "1",
				// when the detail row is fully arranged, or when no stock rows remain.
				mainTableModel.removeRows(getSelectedRows());
				if("1".equals(ClientUtil.getConfig("ckkw.zdap.kwgs"))||yapsl.doubleValue()>=shsl.doubleValue()
						||mainTableModel.getRowCount()==0)
					SwingUtilities.getWindowAncestor(this).dispose();
			}
			else{
				// On failure wapsl is reloaded from the detail row, undoing the reduction made
				// while the items were built.
				wapsl=new BigDecimal((String)CkdPane.this.getMx().getValueAt(detailRowIndex,"wapsl"));
			}
		}
		
		protected Action[] getOtherCommands(){
			return new Action[]{new CloseAction()};
		}

		/**
		 * Hands out wapsl greedily across the selected rows in selection order. With wapsl 5 and
		 * rows of sl 3, 4 and 2, cksl is 3, then 2, then "0", and wapsl ends at zero.
		 */
		private List<Ckzl> getSelectedRowsInfo(String mxbh,String pzbh){
			List<Ckzl> arg=new ArrayList<Ckzl>();
			int[] selectedRows=this.getSelectedRows();
			for (int i=0;i<selectedRows.length;i++){
				int row=selectedRows[i];
				Ckzl item=new Ckzl();
				item.jlh=getValueAt(row,"jlh");
				item.mxbh=mxbh;
				item.pzbh=pzbh ;
				item.setCkmc((String)getValueAt(row,"ckmc"));
				item.setKwbh((String)getValueAt(row,"kwbh"));
				item.setLpxx((String)getValueAt(row,"lpxx"));
				BigDecimal sl=new BigDecimal((String)getValueAt(row,"sl"));
				if(wapsl.doubleValue()>=sl.doubleValue()) {
					wapsl=wapsl.subtract(sl);
					item.cksl=sl.toString();
				}
				else {
					item.cksl=wapsl.toString();
					wapsl=new BigDecimal(BigInteger.ZERO);
				}
				arg.add(item);
			}
			return arg;
		}

	}

}
