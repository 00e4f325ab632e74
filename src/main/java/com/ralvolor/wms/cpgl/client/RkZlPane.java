/*
 * Lists stock-in instruction rows, joined with product data, in a table and lets the user query,
 * edit, delete, finish, cancel finish and dispatch them. Row values are read from the table into
 * Cprkzl objects, maps or request arrays and sent to the server through commitRequest or
 * SecureAccesser.commitRequest. On success the pane either refreshes, removes the row or sets the
 * row status in place. The lastFilter field is shared between query and the hide-finished popup
 * item, and orderFilter is shared with setOrderFilter, which splices a new clause into the stored
 * SQL.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.cpgl.data.Cprkzl;
import com.ralvolor.wms.gui.OrderFilterSetSupport;
import com.ralvolor.wms.gui.OrderItem;
import com.ralvolor.wms.gui.OrderPane;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.stock.client.InstructionExecutable;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Supports OrderFilterSetSupport through getOrderFilter, setOrderFilter, getColumnSequence and
 * fillOrderableColumns, which the OrderPane opened from the query button's popup relies on.
 */
public class RkZlPane extends TablePane implements InstructionExecutable,OrderFilterSetSupport{	
	public RkZlPane()
	{
		// The ComboItem entries pair a field with its header text. The join supplies cpmc and
		// cpgg1 from cpxx, matched on cpbh.
		super(new Object[]{ "jlh", "scsj", "cpgg1", "cpmc", "lpxx",
			"txm", new ComboItem("sl","放入数量"),"ckmc", "kwbh",
			"tpbh", new ComboItem("zt","入库状态"), "zlzt", "zlbh"},
			"cprkzl Z JOIN (SELECT cpbh,cpmc,cpgg1,cpgg3,jzl FROM cpxx )C ON Z.cpbh=C.cpbh ",
			new boolean[]{true, false,true,true,true,true},
			"10300007");
		// Relabels the command buttons at indexes 2 to 4 of the inherited cmdText array.
		cmdText[2] = "修改指令(U)";
		cmdText[3] = "删除指令(S)";
		cmdText[4] = "完成入库(N)";		
		
		setColumnRenderer("sfqzcg", ObjectFactory.createQZRenderer());
		setColumnRenderer("czr", ObjectFactory.createYHRenderer());
		setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
		setCatalog(Catalog.YEWU_CPRKGL);
		setOpr(Constant.CPYSRKD_MX_ZL);
		// Used only by the first loadData query: rows from the last 30 days whose zt is not 2,
		// excluding one operator value.
		initFilter="scsj >= (sysdate - interval '30' day)  AND zt!=2  AND CZR!='分拣后重新入库'";
		// setOrderFilter finds this exact text in the stored SQL and replaces it, so the text must
		// appear there unchanged.
		orderFilter = "ORDER BY jlh desc";
	}	
	public void loadAllZl(String dhList){
		
	}
	/**
	 * The ywbq and ywbg renderers are set only when the column exists and is visible. The qczt and
	 * zt renderers are set without a check.
	 */
	@Override protected void initColumnRender() {
		if(findColumn("ywbq")>=0&&!isHideColumn("ywbq")) 
			setColumnRenderer("ywbq", ObjectFactory.createSfkyRenderer());										
		if(findColumn("ywbg")>=0&&!isHideColumn("ywbg")) 
			setColumnRenderer("ywbg", ObjectFactory.createSfkyRenderer());
		setColumnRenderer("qczt", ObjectFactory.createZtRenderer());		
		setColumnRenderer("zt", ObjectFactory.createZtRenderer());		
	}
	/**
	 * The argument is ignored. The initial query runs only on the first load and only once the
	 * table and field lists are set.
	 */
	public void loadData(Object mxbhList){
		if(firstLoad&&tableList!=null&&fieldList!=null){
			query(new QueryEvent(null,initFilter,false));
		}
	}	
	@Override public void query(QueryEvent e){
		// Only user queries are remembered, so the hide-finished popup toggle reapplies the last
		// form query and not the initial filter.
		if(e.isUserQuery())lastFilter=e.getFilter();
		super.query(e);
		// A one-row result is selected at once, so the row commands can act on it without a click.
		if(mainTable.getRowCount()==1)mainTable.selectAll();
	}
	/**
	 * Copies the selected row into a Cprkzl that doModify passes to UPane.init, which fills the
	 * dialog fields from it.
	 */
	Cprkzl constructedFromSelectedRow(){
		Cprkzl old = new Cprkzl();
		old.jlh = getValueAtSelected("jlh");
		old.setZlbh((String)getValueAtSelected("zlbh"));
		old.setCkmc((String)getValueAtSelected("ckmc"));
		old.setKwbh((String)getValueAtSelected("kwbh"));
		old.rksl = (String)getValueAtSelected("sl");
		old.tpbh = (String)getValueAtSelected("tpbh");		
		old.mxbh = (String)getValueAtSelected("mxbh");
		old.pzbh = (String)getValueAtSelected("pzbh");
		old.ykcs = (String)getValueAtSelected("ykcs");
		old.lyzk = (String)getValueAtSelected("lyzk");
		return old;
	}
	/**
	 * Builds one map per table row, in view order, through constructedFromRow.
	 */
	public Vector constructedFromTable(){
		Vector all = new Vector();
		for(int i=0;i < mainTable.getRowCount();i++)
			all.add(constructedFromRow(i));
		return all;
	}	
	@Override protected void doModify() {
		Cprkzl rkzl = constructedFromSelectedRow();
		// A finished instruction is rejected before any dialog is built.
		if(Instruction.FINISHED.equals(getValueAtSelected("zt"))){
			ZCFixPanel.showMessageDialog(this, "已经执行完成，不可修改");
			return; 
		}
		UPane pane = new UPane();
		// Because only the quantity field is disabled, txtKwbh stays enabled and jbInit lays out
		// the lyzk, kwbh and tpbh fields.
		pane.txtRksl.setEnabled(false);
		pane.init(rkzl);
		EditPaneRoot.showDefaultDialog(this, "修改指令", true, pane);
	}
	@Override protected void doDelete(){
		int[] selectedRows = getSelectedRows();
		boolean first = true;
		// Rows are visited from the highest index down, so removing a row does not shift the
		// indexes still to be visited. The first row that can be deleted asks for confirmation;
		// a no keeps all the rows.
		for(int i=selectedRows.length-1;i >=0;i--){
			if(first && !Instruction.FINISHED.equals(getValueAt(selectedRows[i],"zt"))){
				if(!ZCFixPanel.isSure(this, "是否删除选中的入库指令？"))return;
				first = false;
			}
			// Confirmation was already asked once, so each row is deleted without a prompt.
			// Finished rows are refused one by one in deleteOneRow, each with its own message.
			deleteOneRow(selectedRows[i],false);
		}
	}	
	@Override
	protected QueryPane getQueryPane() {		
		QueryPane qp = new QueryPane();
		// The status combo is placed first. The remaining items are appended in the order written.
		QueryItem qi = createQueryItem("zt",new ZCComboBox(ObjectFactory.createZtRenderer()),(byte)0);		
		qp.addQueryItem(qi,0);

		qi = createQueryItem("cpgg1",new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),(byte)0,3);
		qp.addQueryItem(qi);
		// The lpxx item is added only when the pane has that column.
		if(findColumn("lpxx")>=0){
		qi = createQueryItem("lpxx",new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),(byte)0,3);
		qp.addQueryItem(qi);
			}
	    qi = createQueryItem("BoxNo",new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),(byte)0,3);		
		qp.addQueryItem(qi);
		
		qi = createQueryItem("scsj",ObjectFactory.createDateRange(),(byte)1);
		qi.setGridWidth(3);
		qp.addQueryItem(qi);
		
		qi = createQueryItem("kwbh",new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),(byte)0,3);
		qp.addQueryItem(qi);
		
		qi = createQueryItem("tpbh",new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST),(byte)0,3);
		qp.addQueryItem(qi);		
		return qp;
	}
	/**
	 * Only jlh, pzbh and mxbh are sent, as the old value of request 3, with null as the new one.
	 * The row is removed by model index, which stays correct because doDelete visits rows from
	 * high to low.
	 */
	private void deleteOneRow(int rowIndex,boolean shouldConfirm){
		if(Instruction.FINISHED.equals(getValueAt(rowIndex,"zt"))) {
			ZCFixPanel.showMessageDialog(this, "已经执行完成，不可删除");
			return;
		}
		Cprkzl old = new Cprkzl();
		old.jlh = getValueAt(rowIndex,"jlh");
		old.pzbh = (String)getValueAt(rowIndex,"pzbh");
		old.mxbh = (String)getValueAt(rowIndex,"mxbh");
		if(shouldConfirm)
			if(!ZCFixPanel.isSure(this, "是否删除选中的入库指令？"))return;				
		ObjectFromServlet ofs = commitRequest(3, new Object[]{old, null});		
		if(SecureAccesser.isSuccess(ofs, this)){
			mainTableModel.removeRow(rowIndex);				
			Map returnedValue = (Map)ofs.getReturnedValue();
		}
	}	
	@Override protected void doFinish(){		
		int row = getSelectedRow();
		// A row whose sfqzcg is "S" is refused before the confirmation.
		if("S".equals(getValueAtSelected("sfqzcg"))){
			ZCFixPanel.showMessageDialog(this,"已经审核完成");
			return;			
		}
		getValueAt(row,"zlbh");		
		// Only the zlbh of the selected row returned by getValueAtSelected is sent, even when
		// several rows are selected.
		Object[] zlbhs = {(String)getValueAtSelected("zlbh")};
		if(!ZCFixPanel.isSure(this, "确定选中首条指令已经入库完成了吗？"))return;		
		// Request 6 of YEWU_CKCZ with sub-code 5. wmsFinish sends the same request with sub-code
		// 8.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(
			Catalog.YEWU_CKCZ, 6, new Object[]{new Integer(5),zlbhs,"cprkzl"});
		if(SecureAccesser.isSuccess(ofs, this)){
			doRefresh();
		}
	}

	public void cancelFinish(ZCAction action){
		int[] selectedRows = getSelectedRows();
		String kwbh = (String)getValueAtSelected("kwbh");		
		String cpbh = (String)getValueAtSelected("cpbh");
		String lpxx = (String)getValueAtSelected("lpxx");
		String jlh = (String)getValueAtSelected("jlh");
		String sl = (String)getValueAtSelected("sl");
		String zlbh = (String)getValueAtSelected("zlbh");
		
		// Every selected row must have the finished status in its zt model column. Otherwise no
		// request is sent.
		if(!ClientUtil.isCellsValueIn(this,selectedRows,getModelIndexColumn("zt"),Instruction.FINISHED)){
			ZCFixPanel.showMessageDialog(this,"不能取消尚未完成的指令");
			return;			
		}
		if(!ZCFixPanel.isSure(this, "确定取消完成选中的"+selectedRows.length+"条指令吗？"))return;	
		// Both requests are sent for each selected row with that row's values. The location
		// update is sent only when the stock deletion succeeded.
		for(int row : selectedRows){
			kwbh = (String)getValueAt(row,"kwbh");
			cpbh = (String)getValueAt(row,"cpbh");
			lpxx = (String)getValueAt(row,"lpxx");
			jlh = (String)getValueAt(row,"jlh");
			sl = (String)getValueAt(row,"sl");
			zlbh = (String)getValueAt(row,"zlbh");
			// Request 65 with sub-code 3 removes the stock entry identified by kwbh, cpbh and
			// lpxx.
			ObjectFromServlet ofs = SecureAccesser.commitRequest(
				Catalog.YEWU_CKCZ, 65, new Object[]{new Integer(3),kwbh,cpbh,lpxx});
			if(SecureAccesser.isSuccess(ofs,this)){
				ZCFixPanel.showMessageDialog(this,"库存删除成功！");
			}
			else continue;
			
			ObjectFromServlet ofs1 = SecureAccesser.commitRequest(
			  Catalog.YEWU_CKCZ,64,new Object[]{new Integer(2),zlbh,kwbh,jlh,sl});
			if(SecureAccesser.isSuccess(ofs1,this)){
				ZCFixPanel.showMessageDialog(this,"库位修改成功！");
			}
		}
	}
	/**
	 * Unlike doFinish, this checks zt for the finished status and not sfqzcg.
	 */
	public void wmsFinish(ZCAction action){
		if(Instruction.FINISHED.equals(getValueAtSelected("zt"))){
			ZCFixPanel.showMessageDialog(this, "已经执行完成");
			return;
		}		
		Object[] zlbhs = {(String)getValueAtSelected("zlbh")};		
		if(!ZCFixPanel.isSure(this, "确定选中首条指令已经入库完成了吗？"))return;
		
		ObjectFromServlet ofs = SecureAccesser.commitRequest(
			Catalog.YEWU_CKCZ, 6, new Object[]{new Integer(8),zlbhs,"cprkzl"});
		if(SecureAccesser.isSuccess(ofs, this)){
			doRefresh();
		}
	}
	@Override protected JButton createDefaultButton(String text,int oprID) {
		JButton ret = super.createDefaultButton(text,oprID);
		// Only the button for operation 1 gets the popup. The checkbox starts checked when
		// defaultFilter is not empty.
		if(oprID == 1 && ret != null) {
			JPopupMenu popup = new JPopupMenu();
			JCheckBoxMenuItem item = new JCheckBoxMenuItem("不显示已取出完成的作业指令",!ClientUtil.isNull(defaultFilter));
			
			JMenuItem item2 = new JMenuItem("设定排序字段");
			ActionListener al = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(e.getSource() instanceof JCheckBoxMenuItem) {
						JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
						// Toggling the item does nothing before a query from the query form. When
						// checked, rows with zt 2 are excluded.
						if(lastFilter != null) {
							QueryEvent qe = new QueryEvent(lastFilter);
							if(item.isSelected())
								qe.appendFilter("zt!=2");
							query(qe);
						}
					}
					else {
						// The other item is item2, which opens an OrderPane titled with the item's
						// text and bound to this pane for ordering.
						EditPaneRoot.showDefaultDialog(
								RkZlPane.this,e.getActionCommand(),true,
								new OrderPane(RkZlPane.this));
					}
					
				}
			};
			item.addActionListener(al);
			item2.addActionListener(al);
			popup.add(item);
			popup.add(item2);
			ret.setComponentPopupMenu(popup);
		}
		return ret;
	}
	/**
	 * Edit dialog for one instruction. The constructor argument false is passed on to
	 * EditPaneRoot.
	 */
	class UPane extends EditPaneRoot{		
		public UPane(){super(false);}
		@Override protected void init(Object newData){
			super.init(newData);
			Cprkzl old = (Cprkzl)newData;
			// Copies the four values the dialog can show from the Cprkzl built by
			// constructedFromSelectedRow.
			txtRksl.setText(old.rksl);
			txtTpbh.setText(old.tpbh);
			txtKwbh.setText(old.kwbh);
			txtlyzk.setText(old.lyzk);
		}
		@Override protected Object getNewData(){
			Cprkzl nw = new Cprkzl();
			// The location is trimmed and the tray number is also upper-cased, for example " tp7 "
			// becomes "TP7". Quantity and lyzk are taken as typed.
			nw.kwbh = txtKwbh.getText().trim();
			nw.tpbh = txtTpbh.getText().trim().toUpperCase();
			nw.rksl = txtRksl.getText();
			nw.lyzk = txtlyzk.getText();
			return nw;
		}
		@Override protected JPanel jbInit(AbstractButton cmdSave){
			ZCFixPanel fp = new ZCFixPanel();
			// The layout depends on whether txtKwbh is enabled: if so it shows lyzk, location and
			// tray, otherwise quantity and tray.
			if(txtKwbh.isEnabled()){
				fp.addComToModel(new JLabel(RkZlPane.this.getString("lyzk")));
				fp.addComToModel(txtlyzk, true);
				fp.newLine();
				fp.addComToModel(new JLabel(RkZlPane.this.getString("kwbh")));
				fp.addComToModel(txtKwbh, true);
				fp.newLine();		
				fp.addComToModel(new JLabel(RkZlPane.this.getString("tpbh")));
				fp.addComToModel(txtTpbh, true);
				fp.newLine();			
			}
			else{
				fp.addComToModel(new JLabel(RkZlPane.this.getString("sl")));
				fp.addComToModel(txtRksl, true);
				fp.newLine();
				fp.addComToModel(new JLabel(RkZlPane.this.getString("tpbh")));
				fp.addComToModel(txtTpbh, true);
				fp.newLine();
			}			
			return fp;
		}	
		@Override public boolean save(AbstractButton cmdSave){
			Cprkzl nw = (Cprkzl)getNewData();
			if(nw == null)return false;
			// Request 1 adds and request 2 modifies. Both send the old value from param together
			// with the new Cprkzl.
			ObjectFromServlet ofs = RkZlPane.this.commitRequest(toAdd ? 1 : 2, new Object[]{param,nw});
			if(SecureAccesser.isSuccess(ofs,this)){
				Cprkzl old = (Cprkzl)param;
				// The pane is refreshed only when location, tray or lyzk changed. The old object's
				// three values are dereferenced here, so they must be non-null.
				if(!old.kwbh.equals(nw.kwbh)||
					!old.tpbh.equals(nw.tpbh)||
					!old.lyzk.equals(nw.lyzk))
					RkZlPane.this.doRefresh();
			}				
			return ofs.isSuccess();
		}
		private final JTextField txtKwbh = new JTextField(10);
		private final JTextField txtTpbh = new JTextField(10);
		private final JTextField txtlyzk = new JTextField(10);
		/**
		 * The quantity field comes from ObjectFactory.createSlTextField rather than a plain
		 * JTextField.
		 */
		private final JTextField txtRksl = ObjectFactory.createSlTextField();
	}
	
	/**
	 * This pane adds no commands beyond the inherited ones.
	 */
	protected Action[] getOtherCommands(){return new javax.swing.Action[0];}
	public void executeSelectedInst(Action action){
		String type = (String)action.getValue("type");		
		String zlbh = (String)getValueAtSelected("zlbh");
		// zlbh must parse as an int, or parseInt throws before anything is sent.
		Instruction inst = new Instruction(Integer.parseInt(zlbh));
		String statusField = "zt";
		double cksl = 0d;
		double kcsl = ClientUtil.doubleValue(getValueAtSelected("ykcs"));
		//计算入库总数
		for(int row = mainTable.getRowCount()-1;row >= 0;row--){
			if(zlbh.equals(getValueAt(row,"zlbh")))
				cksl += ClientUtil.doubleValue(getValueAt(row,"sl"));
		}
		StockCell kw = new StockCell((String)getValueAtSelected("kwbh"));
		// With no type the instruction type stays unset and the status column stays zt. Any type
		// other than the pick type becomes "入库" with the location as destination.
		if(type != null){
			if(type.equals("拣选出库")){
				statusField = "qczt";
				inst.setType(cksl < kcsl ? "拣选出库" : "整盘出库");
				inst.setFrom(kw);				
			}
			else {
				inst.setType("入库");
				inst.setTo(kw);
			}
		}
		Object nowStatus = getValueAtSelected(statusField);
		if(Instruction.FINISHED.equals(nowStatus)){
			ZCFixPanel.showMessageDialog(this, "已经执行完成");
			return; 
		}
		// A status of "1" asks for confirmation before the instruction is sent.
		if("1".equals(nowStatus)){
			if(!ZCFixPanel.isSure(this, "无需取出托盘，确定要强制下发一条出库作业指令?"))return;		
		}		
		inst.setCarrier((String)getValueAtSelected("tpbh"));
		
		List kcxx = new ArrayList(1);		
		// Stock lines are built only for the "入库", "拣选回库" and "拣选出库" types. For "整盘出库" the
		// location gets an empty list.
		if("入库".equals(inst.getType()) || "拣选回库".equals(inst.getType()) || "拣选出库".equals(inst.getType())) {			
			//每条指令可能加入了多个产品入库，存在kcxx中。
			for(int rowIndex = 0,n = mainTableModel.getRowCount();rowIndex < n;rowIndex++){
				if(zlbh.equals(getValueAt(rowIndex,"zlbh"))){				
					String cpxx = (String) getValueAt(rowIndex,"cpbh");
					String field = AppContext.fieldOnScreen;
					"cpbh".equals(field);
					List row = new ArrayList(6);
					row.add("入"+getValueAt(rowIndex,"cpmc").toString());
					// Each stock line holds the prefixed product name, the quantity as BigDecimal,
					// lpxx and tpbh. A non-numeric sl throws here.
					BigDecimal sl = new BigDecimal(getValueAt(rowIndex,"sl").toString());
					row.add(sl);
					row.add(getValueAt(rowIndex,"lpxx"));
					row.add(getValueAt(rowIndex,"tpbh"));
					kcxx.add(row);
				}			
			}							
		}
		kw.setKcxx(kcxx);
		inst.setProducer(AppContext.getSelectedEntrance());				
			
		// The facade names the table and the status column, so the server can update the same
		// column that is checked above.
		InstructionFacade instFasade = new InstructionFacade();
		instFasade.setInst(inst);
		instFasade.setTable("cprkzl");			
		instFasade.setStatusColumn(statusField);
		instFasade.setCkdm(getValueAtSelected("ckmc"));		
		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 2, instFasade);			
		if(SecureAccesser.isSuccess(ofs,this)){
			//设置执行中的状态
			for(int row = 0,n = mainTableModel.getRowCount();row < n;row++){
				if(zlbh.equals(getValueAt(row,"zlbh"))){
					setValueAt(Instruction.BUSY,row,instFasade.getStatusColumn());
				}
			}
		}							
	}
	/**
	 * Filter of the last user query. It stays null until one runs, which disables the
	 * hide-finished toggle.
	 */
	private String lastFilter;
	/**
	 * With rows shown and a stored statement, every occurrence of the old clause is replaced and
	 * the query is rerun. Otherwise the new clause is only stored.
	 */
	public void setOrderFilter(String clause) {
		String last = orderFilter;
		orderFilter = clause;
		String oldStmt = pageData.getSqlQuery();	
		if(mainTable.getRowCount() > 0 && oldStmt != null) {
			String newStmt = oldStmt.replace(last,clause);	
			pageData.setSqlQuery(newStmt);
			getQueryResult(newStmt);
		}
	}
	public String getOrderFilter() {
		return orderFilter;
	}
	public int getColumnSequence(String field) {
		// Returns the model index, not the view index, of the field.
		return super.getModelIndexColumn(field);
	}
	/**
	 * Only columns with a visible width are offered. Each is paired with its 1-based model index,
	 * so model column 0 is listed as 1.
	 */
	public void fillOrderableColumns(List<OrderItem> container) {
		TableColumnModel tcm = mainTable.getColumnModel();
		for(int i = 0;i < tcm.getColumnCount();i++){
			TableColumn tc = tcm.getColumn(i);
			if(tc.getWidth() > 0)
				container.add(new OrderItem(tc.getHeaderValue().toString(),1 + tc.getModelIndex()));
		}			
	}
	/**
	 * Delegates row-to-map conversion to MainPaneHelper.constructRow for this pane.
	 */
	Map<String,String> constructedFromRow(int row) { return MainPaneHelper.constructRow(this,row); } 
}
