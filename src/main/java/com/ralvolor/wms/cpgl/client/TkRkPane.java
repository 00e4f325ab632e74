/*
 * Lists inbound product instructions from cprkzl, joined to product data from cpxx, and lets the
 * user edit, delete, finish, cancel the finish of, and dispatch them. Values are read by column
 * name from the selected row or from a row index. They are packed into Cprkzl records, object
 * arrays or an InstructionFacade and sent to the server with numeric operation codes. On success
 * the table model is either updated locally or reloaded. Several actions key on zlbh, so all rows
 * sharing one zlbh are handled as one pallet job, and the filter fields defaultFilter, lastFilter
 * and orderFilter shape each query.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.cpgl.data.Cprkzl;
import com.ralvolor.wms.gui.OrderFilterSetSupport;
import com.ralvolor.wms.gui.OrderItem;
import com.ralvolor.wms.gui.OrderPane;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.stock.client.ExecuteAction;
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
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryEvent;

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
 * Serves as a TablePane, as the target of the dispatch actions through executeSelectedInst, and as
 * the ordering source for OrderPane through the order-filter methods below.
 */
public class TkRkPane extends TablePane implements InstructionExecutable, OrderFilterSetSupport{

	public TkRkPane() {
		// A ComboItem supplies a display label for its column. The FROM clause joins cprkzl (alias
		// Z) to cpxx on cpbh, so the product code column is qualified as Z.cpbh because both
		// tables have a cpbh.
		super(
				new Object[] { 
				    	"jlh",
				    	new ComboItem("pzbh", "入库单号"),
				    	"czr",
				    	"Z.cpbh",
				    	"cpmc",
				    	"cpgg1",
				    	"lpxx",
				    	"txm",
				    	new ComboItem("sl", "放入数量"),
				    	"ckmc",
				    	"kwbh",
				    	"tpbh",
				    	"BoxNo",
				    	"gydw",
				    	"kcbz",  
				    	new ComboItem("zt", "入库状态"),
				    	"zlbh" },
				"cprkzl Z  JOIN (SELECT cpbh,cpmc,cpgg1,cpgg3,jzl FROM cpxx )C ON Z.cpbh=C.cpbh ",
				new boolean[] { true, false, true,true,true,true},
				"10300007");
		// Relabels command buttons 2 to 4 as modify instruction, delete instruction and mark
		// finished.
		cmdText[2] = "修改指令(U)";
		cmdText[3] = "删除指令(S)";
		cmdText[4] = "标示完成(N)";
		
		setCatalog(Catalog.YEWU_CPRKGL);
		setOpr(Constant.CPYSRKD_MX_ZL);
		
		// Keeps rows created in the last 30 days plus any row whose zt is not 2, so older rows
		// stay visible until zt becomes 2.
		defaultFilter = "scsj >= (sysdate - interval \'30\' day)  or zt!=2"; 
		// setOrderFilter finds this exact text inside the stored SQL and swaps it out, so the text
		// must match what the query contains.
		orderFilter = "ORDER BY jlh desc";
	}
	
	@Override
	protected void initColumnRender() {
        // ywbq and ywbg get a renderer only when the column exists and is not hidden; qczt and zt
        // always get the status renderer.
        if(findColumn("ywbq")>=0 && !isHideColumn("ywbq"))
            setColumnRenderer("ywbq", ObjectFactory.createSfkyRenderer());
        if(findColumn("ywbg")>=0 && !isHideColumn("ywbg"))
            setColumnRenderer("ywbg", ObjectFactory.createSfkyRenderer());
        setColumnRenderer("qczt", ObjectFactory.createZtRenderer());
        setColumnRenderer("zt", ObjectFactory.createZtRenderer());
	}
	
	/**
	 * 按上次的过滤条件重新查询，参数不使用
	 */
	@Override
	public void loadData(Object mxbhList) {
		// Goes through query so the single-row auto-select below also applies after a reload.
		query(new QueryEvent(lastFilter));
	}
	
	@Override
	public void query(QueryEvent e) {
		super.query(e);
		// Selecting the only row lets commands that read getValueAtSelected work without a click.
		if(mainTable.getRowCount()==1)
			mainTable.selectAll();
	}
	
    public void loadAllZl(String dhList){
    }
	
	/**
	 * Builds the "old" record passed to UPane; the update and delete requests send it alongside
	 * the new values.
	 */
	Cprkzl constructedFromSelectedRow(){
		Cprkzl old = new Cprkzl();
		old.jlh=  getValueAtSelected("jlh");
		old.setZlbh((String)getValueAtSelected("zlbh"));
		old.setCkmc((String)getValueAtSelected("ckmc"));
		old.setKwbh((String)getValueAtSelected("kwbh"));
		old.rksl=(String)getValueAtSelected( "sl");
		old.tpbh = (String)getValueAtSelected("tpbh");
		old.mxbh=(String)getValueAtSelected("mxbh");
		old.pzbh=(String)getValueAtSelected("pzbh");
		old.ykcs=(String)getValueAtSelected("ykcs");
		return old;
	}

	/**
	 * Converts every table row to a column-to-value map through constructedFromRow; an empty table
	 * yields an empty Vector.
	 */
	public Vector constructedFromTable() {
		Vector<Map<String, String>> all = new Vector<Map<String, String>>();
		for (int i = 0; i < mainTable.getRowCount(); i++) {
			all.add(constructedFromRow(i));
		}
		return all;
	}
	
	@Override
	protected void doModify() {
		// Finished rows are refused. The quantity field is disabled before the dialog opens, and
		// txtKwbh stays enabled, so UPane.jbInit shows the location and pallet fields rather than
		// the quantity.
		Cprkzl rkzl = constructedFromSelectedRow();
		if (Instruction.FINISHED.equals(getValueAtSelected("zt"))) {
			ZCFixPanel.showMessageDialog(this, "已经执行完成，不可修改");
			return;
		}
		UPane pane = new UPane();
		pane.txtRksl.setEnabled(false);
		pane.init(rkzl);
		EditPaneRoot.showDefaultDialog(this, "修改指令", true, pane);
	}
	
	@Override
	protected void doDelete() {
		int[] selectedRows = getSelectedRows();
		// Only the first row processed that can be deleted asks for confirmation, and a no keeps
		// all the rows.
		boolean first = true;
		// Walks the selection from the highest index down, so removing a row never shifts a lower
		// index still to be processed. For example, with rows 2 and 5 selected, row 5 goes first
		// and row 2 keeps its index. Finished rows leave first unchanged and only raise a message
		// in deleteOneRow.
		for ( int i=selectedRows.length - 1; i>=0; --i) {
			if ( first && ! Instruction.FINISHED.equals( getValueAt( selectedRows[ i], "zt" ) ) ) {
				if ( ! ZCFixPanel.isSure( this, "是否删除选中的入库指令？" ) )
					return;
				first = false;
			}
			deleteOneRow( selectedRows[ i], false );
		}
	}
	
	/**
	 * Refuses finished rows. Otherwise it sends operation 3 with a record holding only jlh, pzbh
	 * and mxbh, and removes the row from the model on success, with no reload.
	 */
	private void	deleteOneRow( final int rowIndex, final boolean shouldConfirm ) {
		if ( Instruction.FINISHED.equals( getValueAt( rowIndex, "zt" ) ) ) { // 已经执行完成
			ZCFixPanel.showMessageDialog( this, "已经执行完成，不可删除" );
			return;
		}
		Cprkzl old = new Cprkzl();
		old.jlh = getValueAt( rowIndex, "jlh" );
		old.pzbh = (String)getValueAt( rowIndex, "pzbh" );
		old.mxbh = (String)getValueAt( rowIndex, "mxbh" );
		// 只在删除第一条时询问确认
		if ( ! shouldConfirm || ZCFixPanel.isSure( this, "是否删除选中的入库指令？" ) ) {
			ObjectFromServlet ofs = commitRequest( 3, new Object[] { old, null } );
			if ( SecureAccesser.isSuccess( ofs, this ) ) {
				mainTableModel.removeRow( rowIndex );
				Map returnedValue = (Map)ofs.getReturnedValue();
			}
		}
	}
	/**
	 * 处理指令完成的过程
	 */
	@Override
	protected void doFinish() {
		// Works on the selected row's zlbh only. It sends operation 6 with sub-code 5 under
		// YEWU_CKCZ and reloads the table on success.
		if (Instruction.FINISHED.equals(getValueAtSelected("zt"))) { // 已经执行完成
			ZCFixPanel.showMessageDialog(this, "已经执行完成");
			return;
		}
		Object[] zlbhs = { (String)getValueAtSelected("zlbh") };
		if (ZCFixPanel.isSure(this, "确定选中首条指令已经入库完成了吗？")) {
			ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 6, 
					new Object[] { new Integer(5), zlbhs, "cprkzl" });
			if (SecureAccesser.isSuccess(ofs, this)) {
				doRefresh();
			}
		} 
	}
	
	/**
	 * 取消完成逻辑
	 */
	public void cancelFinish(ZCAction action) {
		int[] selectedRows = getSelectedRows();
		// Every selected row must already have zt equal to FINISHED.
		if (!ClientUtil.isCellsValueIn(this, selectedRows, getModelIndexColumn("zt"), Instruction.FINISHED)) {
			ZCFixPanel.showMessageDialog(this, "不能取消尚未完成的指令");
			return;
		}
		// This check reads only the selected row: a finished row with a null or empty pzbh is
		// refused.
		if ( Instruction.FINISHED.equals( getValueAtSelected("zt") ) &&  // 已经完成，但没有入库单号
				( getValueAtSelected("pzbh")==null || getValueAtSelected("pzbh").toString().length()==0 ) ){
			ZCFixPanel.showMessageDialog( this, "已完成的成品入库指令不能取消完成" );
			return;
		}
		// The action in getOtherCommands refers to this method by the string "cancelFinish", so
		// renaming it means updating that string.
		if (!ZCFixPanel.isSure(this, "确定取消完成选中的" + selectedRows.length + "条指令吗？"))
			return;
		// Sends sub-code 7 with the jlh of every selected row, whereas doFinish sends zlbh.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 6, 
				new Object[] { new Integer(7), 
				ClientUtil.getFieldValueOfRows(this, selectedRows, "jlh"), "cprkzl" });
		if (SecureAccesser.isSuccess(ofs, this)) {
			doRefresh();
		}
	}
	
	/**
	 * 其他命令
	 */
	@Override
	protected Action[] getOtherCommands() {
		// All three actions start disabled. The "type" value is what executeSelectedInst reads:
		// "拣选出库" leads to a take-out, and any other non-null type, such as "拣选回库" here, becomes an
		// "入库" put-away.
		ExecuteAction qctp = new ExecuteAction(this, "取出托盘(Q)");
		qctp.setEnabled(false);
		qctp.putValue("type", "拣选出库");
		ExecuteAction back = new ExecuteAction(this, "送入托盘(S)");
		back.setEnabled(false);
		back.setTooltip("拣选送回出库托盘，或者将新入库托盘送入空库位");
		ZCAction cancelFinish = new MethodCallAction("取消完成",this,"cancelFinish");
		cancelFinish.setEnabled(false);
		back.putValue("type","拣选回库");
		return new Action[] {qctp,back,cancelFinish};
	}
	
	/**
	 * 根据动作的类型下发选中行的作业指令
	 * @param action 带有type值的动作
	 */
	@Override
	public void executeSelectedInst(Action action) {				
		// zlbh must be a numeric string, because Integer.parseInt throws otherwise.
		String type = (String)action.getValue("type");
		String zlbh = (String)getValueAtSelected("zlbh");
		Instruction inst = new Instruction(Integer.parseInt(zlbh));
		String statusField = "zt";
		double cksl = 0;
		double kcsl = ClientUtil.doubleValue(getValueAtSelected("ykcs"));
		// cksl sums sl over all rows sharing the selected zlbh and is compared with the selected
		// row's ykcs. For example, rows with sl 3 and 4 give 7: against ykcs 10 the type is
		// "拣选出库", and against ykcs 7 it is "整盘出库".
		for ( int row = mainTable.getRowCount()-1; row>=0; row-- ) {
			if ( zlbh.equals(getValueAt( row, "zlbh")) ) {
				cksl += ClientUtil.doubleValue(getValueAt(row, "sl"));
			}
		}
		StockCell kw = new StockCell( (String)getValueAtSelected("kwbh") );
		if (type != null) {
			if (type.equals("拣选出库")) {
				// A take-out checks and updates qczt; a put-away keeps zt.
				statusField = "qczt";
				inst.setType( cksl<kcsl? "拣选出库":"整盘出库" ); 
				inst.setFrom(kw);
			} else {
				inst.setType("入库");
				inst.setTo(kw);
			}
		}		
		// A finished status stops here, while a status of "1" asks for confirmation before forcing
		// the instruction.
		Object nowStatus = getValueAtSelected(statusField);
		if( Instruction.FINISHED.equals(nowStatus) ) {
			ZCFixPanel.showMessageDialog(this,"已经执行完成");
			return;
		} else if( "1".equals(nowStatus) ) {
			if ( !ZCFixPanel.isSure(this, "无需取出托盘，确定要强制下发一条出库作业指令?") )
				return;
		}
		
		inst.setCarrier((String)getValueAtSelected("tpbh"));
		List kcxx = new ArrayList(1);
		// A "整盘出库" instruction, or one left without a type, gets an empty kcxx list.
		if("入库".equals(inst.getType()) || ("拣选回库".equals(inst.getType())) ||
				"拣选出库".equals(inst.getType())  ) {

			int n = mainTableModel.getRowCount();
			for( int rowIndex=0; rowIndex<n; ++rowIndex ) {
				if( zlbh.equals( getValueAt(rowIndex,"zlbh")) ) {
					String cpxx = (String)getValueAt(rowIndex,"cpbh");
					String field = AppContext.fieldOnScreen;
					if ("cpbh".equals(field))
						;
					
					List row = new ArrayList(6);
					row.add("入" + getValueAt(rowIndex,"cpmc").toString() );
					
					// Each entry holds "入" plus cpmc, sl as a BigDecimal, lpxx and tpbh. A
					// non-numeric sl throws NumberFormatException.
					BigDecimal sl = new BigDecimal(getValueAt(rowIndex,"sl").toString());
					row.add( sl );
					row.add( getValueAt(rowIndex,"lpxx"));
					row.add( getValueAt(rowIndex,"tpbh"));
					kcxx.add(row);
				}
			}
		}
		// kw is the from cell for a take-out or the to cell for a put-away, so the list travels
		// with whichever side was set.
		kw.setKcxx(kcxx);
		inst.setProducer(AppContext.getSelectedEntrance());
		InstructionFacade instFasade = new InstructionFacade();
		instFasade.setInst(inst);
		instFasade.setTable("cprkzl");
		instFasade.setStatusColumn( statusField );
		// Sends operation 2 with the facade naming table cprkzl and the status column. On success
		// every row with this zlbh is marked BUSY in that column locally, with no reload.
		ObjectFromServlet ofs = SecureAccesser.commitRequest( Catalog.YEWU_CKCZ, 2, instFasade );
		if ( SecureAccesser.isSuccess(ofs, this) ) {
			int n = mainTableModel.getRowCount();
			for( int row=0; row<n; ++row ) {
				if( zlbh.equals( getValueAt(row,"zlbh")) ) {
					setValueAt( Instruction.BUSY, row, instFasade.getStatusColumn() );
				}
			}
		}
	}
	
	/**
	 * Edit dialog for one instruction. It shows either location and pallet, or quantity, depending
	 * on which fields are enabled when jbInit runs.
	 */
	class UPane extends EditPaneRoot {
		private final JTextField txtKwbh=new JTextField(10);
		private final JTextField txtTpbh=new JTextField(10);
		private final JTextField txtRksl = ObjectFactory.createSlTextField();

		public UPane() {
			super(false);
		}

		@Override
		protected void init(Object o) {
			super.init(o);
			Cprkzl old=(Cprkzl)o;
			txtRksl.setText(old.rksl);
			txtTpbh.setText(old.tpbh);
			txtKwbh.setText(old.kwbh);
		}
		
		@Override
		protected Object getNewData() {
			Cprkzl nw = new Cprkzl();
			nw.kwbh = txtKwbh.getText().trim();
			// Trimmed and upper-cased, so " ab12 " becomes "AB12" before validation and before
			// comparison with the old pallet.
			nw.tpbh = txtTpbh.getText().trim().toUpperCase();
			nw.rksl = txtRksl.getText();
			return nw;
		}

		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp = new ZCFixPanel();
			if ( txtKwbh.isEnabled() ) {
				fp.addComToModel(new JLabel(TkRkPane.this.getString("kwbh")));
				fp.addComToModel(txtKwbh, true);
				fp.newLine();
				fp.addComToModel(new JLabel(TkRkPane.this.getString("tpbh")));
				fp.addComToModel(txtTpbh, true);
				fp.newLine();
			} else {
				fp.addComToModel(new JLabel(TkRkPane.this.getString("sl")));
				fp.addComToModel(txtRksl, true);
				fp.newLine();
			}
			return fp;
		}

		@Override
		public boolean save(AbstractButton cmdSave) {
			Cprkzl nw=(Cprkzl)getNewData();
			if(nw==null) return false;
			// Rejects the pallet number before any request is sent, and returns focus to that
			// field.
			if(!ClientUtil.isValidSalverNo(nw.tpbh)) {
				ZCFixPanel.showMessageDialog(this, "您输入的托盘号不合要求");
				txtTpbh.requestFocus();
				return false;
			} 
			// Sends operation 1 when adding and 2 when updating, with the old record and the new
			// one together.
			ObjectFromServlet ofs = TkRkPane.this.commitRequest(toAdd?1:2,new Object[]{param,nw});
			if(SecureAccesser.isSuccess(ofs,this)){
				Cprkzl old=(Cprkzl)param;
				// Reloads only when the location or pallet changed; a change in quantity alone
				// leaves the table as shown.
				if(!old.kwbh.equals(nw.kwbh) || !old.tpbh.equals(nw.tpbh)){
					TkRkPane.this.doRefresh();
				}
					
			}
			return ofs.isSuccess();
		}

	}
	private String lastFilter = "";	// no query form: each load runs the empty filter
	@Override
	protected JButton createDefaultButton(String text,int oprID) {
		// The button for oprID 1 gets a popup whose checkbox starts checked when defaultFilter is
		// non-empty, and a second item that opens OrderPane on this pane. One listener tells the
		// two items apart by the source's type.
		JButton ret = super.createDefaultButton(text,oprID);
		if(oprID==1 && ret!=null){
			JPopupMenu popup = new JPopupMenu();
			JCheckBoxMenuItem item = new JCheckBoxMenuItem("不显示已取出完成的作业指令", !ClientUtil.isNull(defaultFilter));
			JMenuItem item2 = new JMenuItem("设定排序字段");
			ActionListener al = new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					if(e.getSource() instanceof JCheckBoxMenuItem){
						JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
						// Unchecking re-runs lastFilter without the zt clause.
						if(lastFilter!=null){
							QueryEvent qe = new QueryEvent(lastFilter);
							if(item.isSelected())
								qe.appendFilter("zt!=2");
							query(qe);
						}
					} else {
						EditPaneRoot.showDefaultDialog(TkRkPane.this, e.getActionCommand() , true, new OrderPane(TkRkPane.this));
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

	@Override
	public void setOrderFilter(String clause) {
		// When rows are shown and SQL is stored, the old order clause text is replaced in that SQL
		// and the query rerun; otherwise only the field changes. If the old text is absent, the
		// SQL is unchanged but still rerun.
		String last = orderFilter;
		orderFilter = clause;
		final String oldStmt = pageData.getSqlQuery();
		if(mainTable.getRowCount()>0 && oldStmt!=null){
			final String newStmt = oldStmt.replace(last, clause);
			pageData.setSqlQuery(newStmt);
			getQueryResult(newStmt);
		}
	}

	@Override
	public String getOrderFilter() {
		return orderFilter;
	}

	@Override
	public int getColumnSequence(String field) {
		// Returns the 0-based model index, while fillOrderableColumns adds 1.
		return super.getModelIndexColumn(field);
	}

	@Override
	public void fillOrderableColumns(List<OrderItem> container) {
		TableColumnModel tcm = mainTable.getColumnModel();
		for(int i=0; i<tcm.getColumnCount(); ++i){
			TableColumn tc = tcm.getColumn(i);
			// Only columns wider than zero are offered, each numbered by model index plus 1, so
			// jlh at index 0 becomes 1.
			if(tc.getWidth()>0) container.add(new OrderItem(tc.getHeaderValue().toString(), 1+tc.getModelIndex()));
		}
	}
	
	Map<String, String> constructedFromRow(final int row) {
        return MainPaneHelper.constructRow(this, row);
	}
	
}
