/*
 * Manages stock-transfer instructions in a Swing pane: it lists them with status and warehouse
 * renderers, creates, edits, deletes and finishes them through numbered server requests, and sends
 * the selected one to the equipment as pallet fetch or store instructions. The constructor sets up
 * columns and the default filter, and getOtherCommands builds the four execute actions that
 * executeSelectedInst tells apart by identity before wrapping an Instruction in an
 * InstructionFacade. InsertPane picks a source cell, loads its stock into the cell detail table
 * and sends request 1, UpdatePane changes only the target cell through request 2, and delete and
 * finish use requests 3 and 5. Subclasses supply both detail panes and the source-cell query.
 */
package com.ralvolor.wms.stock.client;

import com.ralvolor.wms.stock.data.Constant;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.stock.data.Zkzl;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.ColumnCalculator;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.LimitedSizeDocument;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCDoubleTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * <p>转库指令</p>
 */

public abstract class ZkzlPane extends InstMainPane implements InstructionExecutable {

	/**
	 * Built per pane; how many ids it holds decides in the constructor whether the two warehouse
	 * columns are rendered or hidden.
	 */
	final ZCRenderer STOCK_RENDERER=ObjectFactory.createrkckRenderer();
	/**
	 * Maps the five instruction status constants to their display labels.
	 */
	static final ZCRenderer RENDERER_STATUS=new ZCRenderer(new Object[]{Instruction.READY,Instruction.BUSY,
			Instruction.FINISHED,Instruction.EMPTY_OUT,Instruction.FULL_IN},
			new Object[]{"等待","执行中","完成","空出","满入"});

	/**
	 * These four stay null until getOtherCommands runs, and executeSelectedInst matches the
	 * clicked action against them by reference.
	 */
	private ExecuteAction actionFetchZctp; //取转出托盘
	private ExecuteAction actionFetchZrtp;//取转入托盘

	private ExecuteAction actionStoreZctp; //送回转出托盘
	private ExecuteAction actionStoreZrtp;//转入

	public ZkzlPane(String table,String mid) {
		super(
				new Object[]{"zlbh","zt","czr","zcck","zckw","zctp","zrck","zrkw","zrtp","zlztBgfx","bz","scsj","wcsj"},
				table,
				createZs(),
				mid);

		// With fewer than two warehouses the warehouse columns carry no information, so they are
		// hidden instead of rendered.
		if (STOCK_RENDERER.getIds().length>=2) {
			setColumnRenderer("zcck",STOCK_RENDERER);
			setColumnRenderer("zrck",STOCK_RENDERER);
		}else {
			hideColumn("zcck");
			hideColumn("zrck");
		}
		
		setColumnRenderer("zt",ObjectFactory.createZtRenderer());
		setCatalog(Catalog.YEWU_CKCZ); 
		setOpr(Constant.OPR_MT_ZKZL);
	
		setMx(createDetailPane());
		// Starts from the operator-user filter, then adds warehouse permission clauses for both
		// source and target warehouse.
		defaultFilter= ClientUtil.appendYhmFilter("","czr");
		String stockFilter= ClientUtil.appendBgckFilter("","zcck");
		// The target warehouse clause is appended only when the source clause is non-empty, so
		// either both warehouses are restricted or neither is.
		if(stockFilter.length()>0){
			stockFilter= ClientUtil.appendBgckFilter(stockFilter,"zrck");  //转入仓库也将经行权限控制
			// " AND " is inserted only when a user filter exists, giving for example "userClause
			// AND stockClause", or just "stockClause" otherwise.
			if (defaultFilter!=null&&defaultFilter.length()>0){
				defaultFilter=defaultFilter+" AND ";
			}
			defaultFilter=defaultFilter+stockFilter;
		}
		
		ZCRenderer rdrZlztBgfx=ObjectFactory.createDmMcRenderer("cpZkzl.zlztBgfx");
		// A code list with one entry or none gives no choice, so the column is hidden.
		if(rdrZlztBgfx.getIds().length>1){
			setColumnRenderer("zlztBgfx",rdrZlztBgfx);
		}else{
			hideColumn("zlztBgfx");
		}
		
		orderFilter="ORDER BY scsj DESC"; //以生产时间降序排列

	}
	/**
	 * Six flags for the superclass: index 0 stays false and indexes 1 to 5 are true.
	 */
	private static boolean[] createZs() {
		boolean[] zs=new boolean[6];
		zs[1]=true;
		zs[2]=true;
		zs[3]=true;
		zs[4]=true;
		zs[5]=true;
		return zs;
	}
	
	protected abstract DetailPane createDetailPane();
	protected abstract KwmxPane createCellDetailPane();
	
	/**
	 * Each call builds fresh actions and overwrites the fields; the right IDs 128, 256, 512 and
	 * 1024 are separate bits, and every action starts disabled.
	 */
	protected Action[] getOtherCommands(){
		actionFetchZctp=new ExecuteAction(this,"取转出托盘");
		actionFetchZctp.setRightID(128);
		actionFetchZctp.setEnabled(false);

		actionFetchZrtp=new ExecuteAction(this,"取转入托盘");
		actionFetchZrtp.setRightID(256);
		actionFetchZrtp.setEnabled(false);

		actionStoreZctp=new ExecuteAction(this,"送回转出托盘");
		actionStoreZctp.setRightID(512);
		actionStoreZctp.setEnabled(false);

		actionStoreZrtp=new ExecuteAction(this,"转入(Z)");
		actionStoreZrtp.setRightID(1024);
		actionStoreZrtp.setEnabled(false);

		return new Action[]{actionFetchZctp,actionFetchZrtp,actionStoreZrtp,actionStoreZctp};
	}
	//执行指令
	public void executeSelectedInst(Action action){
		if(Instruction.FINISHED.equals(getValueAtSelected("zt"))){
			ZCFixPanel.showMessageDialog(this,"不允许下发已完成的指令");
			return;
		}
		Object zrck=getValueAtSelected("zrck");
		Object zcck=getValueAtSelected("zcck");
		if(!zrck.equals(zcck)){
			ZCFixPanel.showMessageDialog(this,"不能执行多个仓库之间的转库指令");
			return;
		}
		
		Instruction inst=new Instruction();
		StockCell from=new StockCell(getStringValueAtSelected("zckw"));
		StockCell to=new StockCell(getStringValueAtSelected("zrkw"));
		Object ckdm;
		// Fetch-source sends a whole-pallet outbound from the source cell, fetch-target from the
		// target cell, and store-in moves source to target as a transfer; the last branch,
		// store-back, puts the pallet into the source cell again.
		if(action==actionFetchZctp){
			inst.setType("整盘出库");
			inst.setFrom(from);
			ckdm = zcck;
		}else if(action==actionFetchZrtp){
			inst.setType("整盘出库");
			inst.setFrom(to);
			ckdm = zrck;
		}else if(action==actionStoreZrtp){
			// The check above already ensures equal warehouses here, so this branch builds a
			// transfer from the source cell.
			if(zcck.equals(zrck)){
				inst.setType("转库");
				inst.setFrom(from);
			}else{
				inst.setType("入库");
			}
			ckdm = zrck;
			inst.setTo(to);
		}else{
			inst.setType("入库");
			inst.setTo(from);
			ckdm = zcck;
		}
		// The instruction number must parse as an int; a non-numeric zlbh throws
		// NumberFormatException.
		inst.setNo(Integer.parseInt(getStringValueAtSelected("zlbh")));
		// Both target-side actions carry the target pallet; the two source-side actions carry the
		// source pallet.
		inst.setCarrier(getStringValueAtSelected(action==actionFetchZrtp||action==actionStoreZrtp?"zrtp":"zctp"));
		InstructionFacade instFasade=new InstructionFacade();
		// Only store-in tells the facade the table, using the list view name, not the stripped
		// name.
		if(action==actionStoreZrtp){//设置表名
			instFasade.setTable(tableList);
		}
		instFasade.setCkdm(ckdm);
		instFasade.setInst(inst);
		
		executeInst(instFasade);
	}
	/**
	 * Lists unlocked cells (sfsd=0) in the target warehouse; match is an escaped prefix on the
	 * cell number and filter is appended as given.
	 */
	protected Vector loadInCells(Object zcck,String zckw,Object zrck,String match,String zlztBgfx,String filter){
		
		String stmt="SELECT kwbh,tpbh,zsl FROM kwjbxx WHERE sfsd=0 AND ckmc=?";
		Vector<Object> params=new Vector<Object>();
		params.add(zrck);
		if(match.length()>0){
			stmt+=" AND kwbh LIKE '"+FilterComp.regulateInput(match)+"%'";
		}
		if(!ClientUtil.isNull(filter)){
			stmt+= " AND "+filter;
		}
		String sql= "SELECT sjwzlx,qysx FROM kwjbxx WHERE ckmc=? AND kwbh=?";
		// The source cell's location type and area attribute decide which target cells are
		// compatible.
		Map<String,String> zckwzxx=ClientUtil.getSingleRow(sql, new Object[]{zcck, zckw});
		
		String zlzt;
		// A value of at least three characters is split after '>', so "1>2" yields "2"; otherwise
		// the source cell's sjwzlx is used.
		if(zlztBgfx!=null&&zlztBgfx.length()>=3){
			zlzt = zlztBgfx.substring(zlztBgfx.indexOf('>')+1);
		}else{
			zlzt = zckwzxx.get("sjwzlx");
		}
		if(!ClientUtil.isNull(zlzt)){
			// Type "1" is looked up as "2", so such pallets go to type-2 cells or to cells without
			// a type.
			if("1".equals(zlzt)){
				zlzt="2";
			}
			stmt+= "\nAND (zlzt IS NULL OR zlzt=?)";
			params.add(zlzt);
			String qysx = zckwzxx.get("qysx");
			// The area condition is added only when the source cell has a non-empty qysx.
			if(qysx.length()>0){
				stmt+= "\nAND (qysx IS NULL OR qysx=?)";
				params.add(qysx);
			}
		}else{
			// With no type to match, only empty cells (zsl=0) are offered.
			stmt+= "\nAND zsl=0";
		}
		// Request code 1 runs the statement with its bound parameters; on failure the returned
		// message becomes a RuntimeException.
		ObjectFromServlet ofs=SecureAccesser.commitRequest(SQL_SERVICE,1,new Object[]{stmt,params.toArray()});
		if(ofs.isSuccess()){
			return (Vector) ofs.getReturnedValue();
		}else{
			throw new RuntimeException((String) ofs.getReturnedValue());
		}
	}
	abstract Vector loadOutCells(Object zcck,String zlztBgfx,String filter);

	protected QueryPane getQueryPane() {
		QueryPane qp=new QueryPane ();

		QueryItem item;

		// The production-time range spans three grid columns.
		item=createQueryItem("scsj",ObjectFactory.createDateRange(),(byte)0);
		item.setGridWidth(3);
		qp.addQueryItem(item); 

		qp.addQueryItem(createQueryItem("zcck", ObjectFactory.createrkckComBox(),(byte)0));
		item=createQueryItem("zrck", ObjectFactory.createrkckComBox(),(byte)0);
		qp.addQueryItem(item,true);
		qp.addQueryItem(createQueryItem("zckw", new JTextField(new LimitedSizeDocument(6),null,6),(byte)0));
		item=createQueryItem("zrkw", new JTextField(new LimitedSizeDocument(6),null,6),(byte)0);
		qp.addQueryItem(item,true);
		qp.addQueryItem(createQueryItem("zt",new ZCComboBox(ObjectFactory.createZtRenderer()),(byte)0),0); //状态可不选
		return qp;
	}
	
	/**
	 * Strips a trailing "_v" view suffix, so "zkzl_v" becomes "zkzl", and this name goes with
	 * save, delete and finish requests.
	 */
	public String getTableName(){
		String tableView= tableList;
		if(tableView.endsWith("_v")){
			tableView=tableView.substring(0,tableView.length()-2);
		}
		return tableView;
	}
	/**
	 * Reads the selected table row; onlyPK gives just the instruction number, otherwise also
	 * source and target warehouse and cell.
	 */
	protected Zkzl createOnSelected(boolean onlyPK) {
		int row=mainTable.getSelectedRow();
		Zkzl zl=new Zkzl();
		zl.setZlbh(getValueAt(row,"zlbh").toString());
		if(!onlyPK){
			zl.setCkdm(getValueAt(row,"zcck"));
			zl.setKwbh((String)getValueAt(row,"zckw"));
			
			zl.setZrck(getValueAt(row,"zrck"));
			zl.setZrkw((String)getValueAt(row,"zrkw"));
		}
		return zl;
	}
	protected void doRefresh() {
		loadData(null);
	}
	/**
	 * Ignores arg and always queries only unfinished instructions.
	 */
	public void loadData(Object arg){
		query(new QueryEvent("zt!="+Instruction.FINISHED));
	}
	protected void doAdd(){
		ZCFixPanel.showWithDialog(this, getInsertTitle(), false,new InsertPane());
	}
	protected void doModify(){
		// A finished instruction silently opens no dialog.
		if(canUpdateSelected())
			ZCFixPanel.showWithDialog(this, getUpdateTitle(), true,new UpdatePane(createOnSelected(false)));
	}
	protected void doDelete() {
		if(ZCFixPanel.isSure(this, "确定要永久删除选中的指令吗？")){
			// The row is removed locally only when request 3 succeeds.
			if(request(3, new Object[]{createOnSelected(true),getTableName()})){
				deleteSelectedRow();
			}
		}
	}	
	/**
	 * Finishing needs an unfinished instruction, a target cell and confirmation; the row leaves
	 * the list only when request 5 succeeds.
	 */
	protected void doFinish() {
		if(canFinishSelected()){
			if(ClientUtil.isNull(getValueAtSelected("zrkw"))){
				ZCFixPanel.showMessageDialog(this, "尚未指定"+getString("zrkw")); //强制要求指定目标货位
			}else if(ZCFixPanel.isSure(this, "确定选中的指令已经执行完毕了吗？")){
				if(request(5, new Object[]{createOnSelected(true),getTableName()})){
					deleteSelectedRow();
				}
			}
		}
	}
	
	public boolean canUpdateSelected(){
		if(Instruction.FINISHED.equals(getStatusAtSelected()))
			return false;
		return true;
	}
	protected Object getStatusAtSelected() {
		return getValueAtSelected("zt");
	}
	/**
	 * Unlike canUpdateSelected, this also tells the user why it refuses.
	 */
	public boolean canFinishSelected(){
		boolean yes=!Instruction.FINISHED.equals(getStatusAtSelected());
		if(!yes){
			ZCFixPanel.showMessageDialog(this, "指令已经完成");
		}
		return yes;
	}
	/**
	 * Entry form for a new instruction; it answers both cell selectors, loading candidate cells
	 * and reacting to the chosen one.
	 */
	class InsertPane extends EditPaneRoot implements ItemListener,CellSelector{
		private final JComboBox cbZcck=ObjectFactory.createrkckComBox();
		private final CellSelectorComp cbZckw=new CellSelectorComp(new Object[]{"kwbh","tpbh","cpbh","lpxx","sl","cpmc","cpgg1","gydw","scrq"},this,false);
		private final JComboBox cbZrck=ObjectFactory.createrkckComBox();
		private final KwmxPane kcmx=createCellDetailPane();
		private final CellSelectorComp cbZrkw=new CellSelectorComp(ZkzlPane.castToString(new String[]{getString("zrkw"),getString("zrtp"),getString("kcsl")}),this,true);
		public JTextField txtZctp= ObjectFactory.createPalletNoInput();
		private final JTextField txtZsl =new JTextField(15);
		public JTextField txtZrtp= ObjectFactory.createPalletNoInput();
		/**
		 * Read-only; ColumnCalculator keeps it at the sum of the detail table's sl column.
		 */
		private final JTextField txtZcsl=new ZCDoubleTextField(Float.MIN_VALUE,Float.MAX_VALUE,10,15);
		private final JComboBox cbZlztBgfx=ObjectFactory.createDmMcComboBox("cpZkzl.zlztBgfx");		
		private final JTextComponent txtBz=ObjectFactory.createBzField();
		private final JButton cmdSetAll=new ZCButton(new SetQuantityAction("全转移(Q)",true));
		private final JButton cmdClearAll=new ZCButton(new SetQuantityAction("全清零(L)",false));
		InsertPane(){
			putClientProperty("boundsRecordID",getClass().getName());
		}
		/**
		 * Pallet numbers are trimmed and upper-cased, the operator comes from the logged-in user,
		 * and the details come from the editable cell table.
		 */
		protected Object getNewData() {
			Zkzl one=new Zkzl();
			one.setCkdm(cbZcck.getSelectedItem());
			one.setKwbh(cbZckw.getCellNo() );
			one.setZrck(cbZrck.getSelectedItem());
			one.setZrkw(cbZrkw.getCellNo());
			one.setZrtp(txtZrtp.getText().trim().toUpperCase());
			one.setTpbh(txtZctp.getText().trim().toUpperCase());
			one.zckwkc=txtZsl.getText();
			one.czr= PurviewManager.single.getUser().getYhm();
			one.bz=txtBz.getText().trim();
			one.zlztBgfx=(String)cbZlztBgfx.getSelectedItem();
			
			one.setMx(this.kcmx.constructedFromTable());
			return one;
		}
		protected JPanel jbInit( AbstractButton cmdSave){
			ZCFixPanel c=new ZCFixPanel();
			// Selectors with one item or none are left off the form, so the fixed selection is
			// used.
			if(cbZlztBgfx.getItemCount()>1){
				c.addComToModel(new JLabel(getString("zlztBgfx")),2);
				c.addComToModel(cbZlztBgfx,2);
				cbZlztBgfx.addItemListener(this);
				c.newLine();
			}
			if(cbZcck.getItemCount()>1){
				c.addComToModel(new JLabel(getString("zcck")));
				c.addComToModel(cbZcck);
				cbZcck.addItemListener(this);
			}
			c.addComToModel(cbZckw,2);
			cbZckw.getTxtCell().setEditable(false); //让人执行转货指令的时候只能通过选货位按钮选择货位

			QueryItem qi;
			cbZckw.qp=new QueryPane();
			// Products are searched by specification when that column is visible in the detail
			// pane, otherwise by name.
			if(!getMx().isHideColumn("cpgg1")){
				QueryItem qi1= createQueryItem("cpgg1",new JTextField(20),(byte)3);
				cbZckw.qp.addQueryItem(qi1);
			}else{
				qi= createQueryItem("cpmc",new JTextField(20),(byte)3);
				cbZckw.qp.addQueryItem(qi);
				}
			qi= createQueryItem("cpbh",new JTextField(20),(byte)3);
			qi.setHasNullValue(false);
			qi.setSelected(true);
			cbZckw.qp.addQueryItem(qi,true);

			qi=createQueryItem("tpbh",new JTextField(20),(byte)2);
			qi.setHasNullValue(false);
			cbZckw.qp.addQueryItem(qi);

			qi= createQueryItem("kwbh",new JTextField(20),(byte)0);
			qi.setHasNullValue(false);
			cbZckw.qp.addQueryItem(qi,true);

			c.addComToModel(new JLabel(getString("zctp")));
			c.addComToModel(txtZctp);
			c.addComToModel(new JLabel("可转出数量"));
			c.addComToModel(txtZsl);
			c.newLine();
			if(cbZrck.getItemCount()>1){
				c.addComToModel(new JLabel(getString("zrck")));
				c.addComToModel(cbZrck);
				cbZrck.addItemListener(this);
				// Target warehouse is disabled and follows the source warehouse through
				// itemStateChanged.
				cbZrck.setEnabled(false);
			}
			c.addComToModel(cbZrkw,2);
			c.addComToModel(new JLabel(getString("zrtp")));
			c.addComToModel(txtZrtp);
			c.addComToModel(new JLabel("转移总数量"));
			c.addComToModel(txtZcsl);
			c.newLine();
			c.addComToModel(new JLabel(getString("bz")));
			c.addComToModel(txtBz,7);
			c.newLine();
			
			c.addComToModel(kcmx,8,1,1);
			
			kcmx.getMainTable().setVisibleRowCount(20);
			kcmx.setEditable(true);
			txtZcsl.setEnabled(false);
			txtZsl.setEnabled(false);
			
			// Remembers the pallet number on focus gain and, if it changed on focus loss, finds
			// the cell holding that pallet and loads its stock.
			txtZctp.addFocusListener(new FocusListener(){
				String value=null;

				public void focusLost(FocusEvent e) {
					String newValue=txtZctp.getText();
					if(!newValue.equals(value)){
						String sql="SELECT kwbh FROM kwjbxx WHERE tpbh=?";
						String cellNo=ClientUtil.getSingleField(sql,newValue);
						cbZckw.getTxtCell().setText(cellNo);
						loadInventory(cbZcck.getSelectedItem(), cellNo,null);
						// Focus moves to the target cell only when the source cell has stock rows.
						if(kcmx.getMainTableModel().getRowCount()>0)cbZrkw.requestFocus();
					}
				}

				public void focusGained(FocusEvent e) {
					value=txtZctp.getText();
				}
				
			});
			// Binds the sum of the sl column to the total transfer field.
			ColumnCalculator.bind(kcmx.getMainTableModel(),new int[]{kcmx.findColumn("sl")},txtZcsl);
			new TextFieldGroup(new JComponent[]{txtZsl,txtZcsl},cmdSave);
			new TextFieldGroup(new JComponent[]{txtZsl,cbZckw.getTxtCell()},cbZrkw.getCmdSelect());
			return c.getSubPane();
		} 
		/**
		 * Each insert goes to index 0, so the bar reads clear-all, set-all, a 20-pixel gap, then
		 * the standard commands.
		 */
		protected Container createButtonsBar( List commands) {
			commands.add(0,Box.createHorizontalStrut(20));
			commands.add(0,cmdSetAll);//全转移
			commands.add(0,cmdClearAll);//全清零
			return super.createButtonsBar(commands);
		}
		/**
		 * Target cells are chosen to match the source cell's attributes; source cells come from
		 * the subclass query.
		 */
		public Vector loadCells(boolean in,String filter,String match) {
			if(in)
				return ZkzlPane.this.loadInCells(cbZcck.getSelectedItem(), cbZckw.getCellNo(),cbZrck.getSelectedItem(),match,
					(String)cbZlztBgfx.getSelectedItem(),filter);
			else
				return ZkzlPane.this.loadOutCells(cbZcck.getSelectedItem(),
					(String)cbZlztBgfx.getSelectedItem(),filter);
		}
		public void notifySelectedCell(boolean in,List cellInfo,String filter) {
			String cellNo=(String)cellInfo.get(0);
			if(in){
				String tpbh=(String)cellInfo.get(1);
				// A non-empty target pallet with quantity above zero is reused; otherwise the
				// source pallet is proposed.
				if(tpbh.length()>0&&ClientUtil.doubleValue(cellInfo.get(2))>0){
					txtZrtp.setText(tpbh);
				}else{
					txtZrtp.setText(txtZctp.getText()); //转库的时候，转入托盘默认为转出托盘
				}
			}else{				
				loadInventory(cbZcck.getSelectedItem(), cellNo, filter);
				// Once stock is loaded the source pallet is locked so the chosen cell and pallet
				// stay consistent.
				if(kcmx.getMainTableModel().getRowCount()>0){
					cbZrkw.requestFocus();
					txtZctp.setEnabled(false);
				}
			}
		}
		
		public void itemStateChanged(ItemEvent e) {
			if(e.getStateChange()==ItemEvent.SELECTED){
				// A new source warehouse clears the source side and copies itself into the target
				// warehouse; a new attribute clears both cells; any other source, the target
				// warehouse, clears only the target cell.
				if(e.getSource()==cbZcck){
					cbZckw.setCellNo(null);
					kcmx.clearTable();
					txtZsl.setText("");
					txtZctp.setText("");
					cbZrck.setSelectedItem(e.getItem());
				}else if(e.getSource()==cbZlztBgfx){
					cbZckw.setCellNo(null);
					cbZrkw.setCellNo(null);
					kcmx.clearTable();
					txtZsl.setText("");
					txtZctp.setText("");
				}else{
					cbZrkw.setCellNo(null);
				}
			}
		}

		
		/**
		 * Without a cell number the table stays empty and both quantity buttons are disabled.
		 */
		private void loadInventory(Object ckdm,String kwbh,String filter){
			//查转出货位的库存信息及货位托盘号
			kcmx.clearTable();
			txtZsl.setText("");
			txtZctp.setText("");
			StringBuffer buff=new StringBuffer();
			buff.append("SELECT ");
			buff.append(kcmx.getFieldList());
			// zsl and tpbh follow the detail fields, which is why the last two columns of the
			// first row give quantity and pallet.
			buff.append(",zsl,tpbh FROM ");
			buff.append(kcmx.getTableList());
			buff.append(" WHERE ckmc=? AND kwbh=?");
			if(!ClientUtil.isNull(filter))buff.append(" AND "+filter);
			boolean hasValue=false;
			kcmx.getMainTableModel().setDataVector((Vector)null);
			if(!ClientUtil.isNull(kwbh)){
				ObjectFromServlet ofs= SecureAccesser.commitRequest(SQL_SERVICE,1,new Object[]{buff.toString(),new Object[]{ckdm,kwbh}});
				if(SecureAccesser.isSuccess(ofs, this)){
					Vector ret=(Vector) ofs.getReturnedValue();
					if(ret.size()>0){
						//首行的最后两列为库存数量和托盘号
						Vector row=(Vector)ret.get(0);
						txtZsl.setText(row.get( row.size()-2).toString());
						txtZctp.setText(row.get( row.size()-1).toString());
						// Target pallet defaults to the source pallet.
						txtZrtp.setText(txtZctp.getText());
					}
					kcmx.getMainTableModel().setDataVector(ret);
					hasValue=ret.size()>0;
				}
			}
			cmdSetAll.setEnabled(hasValue);
			cmdClearAll.setEnabled(hasValue);
		}
		
		/**
		 * Fills every detail row's sl: set copies the value from the column just left of sl (all
		 * of it), otherwise "0"; disabled until loadInventory finds stock.
		 */
		class SetQuantityAction extends AbstractAction{
			private final boolean set;
			SetQuantityAction(String name,boolean set){
				super(name);
				this.set=set;
				setEnabled(false);
			}
			public void actionPerformed(ActionEvent e) {
				RWTableModel tm=kcmx.getMainTableModel();
				int column=kcmx.findColumn("sl");
				for(int row=tm.getRowCount()-1;row>=0;row--){
					tm.setValueAt(set?tm.getValueAt(row, column-1):"0", row, column);
				}
			}
			
		}

		public boolean save(AbstractButton cmdSave) {
			Zkzl d=(Zkzl)getNewData();
			// Without a target cell the target pallet must be a valid pallet number.
			if(ClientUtil.isNull(d.getZrkw())&&!ClientUtil.isValidSalverNo(d.getZrtp())){  //转入是空库位，转入托盘不合法
				ZCFixPanel.showMessageDialog(this, "选择自动分配转入库位时，必须正确输入"+getString("zrtp"));
				return false;
			}
			if(d.getMx().size()<1){
				ZCFixPanel.showMessageDialog(this, "没有指令明细");
			}else{
				// The detail field list is inserted as the first element, ahead of the rows,
				// before request 1.
				d.getMx().add(0,kcmx.getFieldList());
				if(request(1, new Object[]{d,getTableName()})){
					doRefresh();
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Edits only the target cell of the selected instruction.
	 */
	class UpdatePane extends EditPaneRoot implements CellSelector {
		private final CellSelectorComp txtKwbh=new CellSelectorComp(ZkzlPane.castToString(new Object[]{"zrkw"}),this,true);
			
		UpdatePane(Zkzl zl){
			super(zl,false);
			if(zl!=null){
				init(zl);
			}
		}
	
		/**
		 * Candidate cells are computed from the selected row's source cell, target warehouse and
		 * attribute, whatever in is.
		 */
		public Vector loadCells(boolean in,String filter,String match) {
			return ZkzlPane.this.loadInCells(getValueAtSelected("zcck"), (String)getValueAtSelected("zckw"),getValueAtSelected("zrck"),match,
					(String)getValueAtSelected("zlztBgfx"),filter);
		}
		public void notifySelectedCell(boolean in,List cellInfo,String filter) {
		}

		protected void init(Object newData) {
			super.init(newData);
			Zkzl zl=(Zkzl)newData;
			txtKwbh.setCellNo(zl.getZrkw());
		}
		
		/**
		 * Only target warehouse, new target cell and the number of the instruction being edited
		 * are sent.
		 */
		protected Object getNewData() {
			Zkzl one=new Zkzl();
			one.setZrck(getValueAtSelected("zrck"));
			one.setZrkw(txtKwbh.getCellNo());
			one.setZlbh(((Zkzl)param).getZlbh());
			return one;
		}
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel c=new ZCFixPanel();
			c.addComToModel(txtKwbh,2);
			new TextFieldGroup(txtKwbh.getTxtCell(), cmdSave);//上一个文本框回车将触发回车
			return c; 
		}
		
		public boolean save(AbstractButton cmdSave) {
			Zkzl d=(Zkzl)getNewData();
			Zkzl old=(Zkzl)param;
			// An unchanged target cell and warehouse sends nothing and returns false, like a
			// failed request 2; on success only the zrkw column of the row is updated.
			if(d.getZrkw().equals(old.getZrkw()) && d.getZrck().equals(old.getZrck())
					||!request(2, new Object[]{d,getTableName()})){
				return false;
			}else{
				setValueAtSelected("zrkw",d.getZrkw());
				return true;
			}
		}
	}
}
