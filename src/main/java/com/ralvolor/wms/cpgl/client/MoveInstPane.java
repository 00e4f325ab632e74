/*
 * Lists movement tasks in a main pane registered under the key moveInst, and lets the operator
 * finish, delete or view the selected task. Finish and delete both send the selected row's zlbh
 * with a status code through RemoteAccesser.commitRequest, and reload the list only when the
 * request succeeds. The inner IUPane lays out labels and fields for a modal view dialog. Both the
 * initial filter and doRefresh limit the list to tasks whose status is below 2, so a finished or
 * deleted task drops out on the next reload.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.stock.Instruction;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class MoveInstPane extends MainPaneRoot {
	private static final long serialVersionUID = 1L;
	protected static final String KEY="jlh";
	protected final QueryPane qp=new QueryPane();
	public MoveInstPane(){
		// Columns are named by field key; a ComboItem pairs the key with an explicit display
		// label. The boolean array is handed to the superclass unchanged.
		super(new Object[]{"zlbh","djbh","cpbh","lpxx","sl","maoz","piz","cpgg1","cpgg2","tpbh","tpweight"
				,"start_device_code","next_device_code",new ComboItem("status","任务状态"),"bz",new ComboItem("carno","车号")
				,new ComboItem("create_time","创建时间"),new ComboItem("finish_time","完成时间")},"moveInst",new boolean[]{true,false,false,true,true,true,false});
		// The default view lists only tasks with STATUS below 2, ordered by zlbh; doRefresh
		// applies the same condition.
		orderFilter = "ORDER BY zlbh";
		initFilter=" STATUS < 2 ";
		// Relabels command slots 4 and 3 as manual finish and delete.
		cmdText[4]="手动完成(S)";
		cmdText[3]="删除(D)";
		setColumnWidthAutoResize(true);
	}
	/**
	 * Each call adds the three items to the shared qp field, so a second call would give the same
	 * pane a second set of items.
	 */
	protected QueryPane getQueryPane(){
		// Each item binds a 20-column text field to the column of the same name.
		qp.addQueryItem(new QueryItem(getString("zlbh"),new JTextField(20),"zlbh",(byte)2));
		qp.addQueryItem(new QueryItem(getString("djbh"),new JTextField(20),"djbh",(byte)2));
		qp.addQueryItem(new QueryItem(getString("tpbh"),new JTextField(20),"tpbh",(byte)2));
		return qp;
	}
	public void doFinish(){
		int row = getSelectedRow();
		//----------必须存在托盘号码----------
		if(getValueAt(row,"tpbh").toString().isEmpty()){
			ZCFixPanel.showMessageDialog(this,"托盘号不可为空！");
			return;
		}
		//----------完成----------
		String jobno = getValueAtSelected("zlbh").toString();
		// Request 100/99 with status "2" finishes the task; the table refreshes only on success.
		ObjectFromServlet ofs1 = RemoteAccesser.commitRequest(Catalog.YEWU_CKCZ, 99, new Object[]{jobno,"2"});
		// On failure nothing is shown to the operator, and the list keeps its current rows.
		if(ofs1.isSuccess())
			doRefresh();	
	}
	public void doDelete(){
		//----------删除----------
		System.out.println("del");
		// Deleting does not check the pallet number as doFinish does, so a task with an empty tpbh
		// can still be deleted.
		String jobno = getValueAtSelected("zlbh").toString();
		// Same request as doFinish, but with status "3".
		ObjectFromServlet ofs1 = RemoteAccesser.commitRequest(Catalog.YEWU_CKCZ, 99, new Object[]{jobno,"3"});
		if(ofs1.isSuccess())
		doRefresh();	
	}
	/**
	 * Tasks cannot be created from this pane.
	 */
	@Override
	public void doAdd() {
	}
	@Override
	public void doModify() {
		//----------查看详细----------
		System.out.println("修改");
		// View-only dialog: save always returns false and getNewData returns null, so nothing is
		// submitted.
		IUPane pane = new IUPane(false);
		// The dialog's title comes from getUpdateTitle, and the pane's init, getNewData and save
		// are the hooks the dialog drives.
		ZCFixPanel.showWithDialog(this,getUpdateTitle(),true,pane);
	}
	@Override
	public void doRefresh() {
		//----------查询未完成的任务----------
		query(new QueryEvent("status < 2 "));
	}
	/**
	 * Edit pane for one task. The opening pane reaches it through the enclosing instance for
	 * tableList and query.
	 */
	class IUPane extends EditPaneRoot {
		private static final long serialVersionUID = 1L;
		//----------待入库明细组件----------
		private final OrderableTable tblDrkx=null;
		private final JTextField TXTJOBLSH;
		private final JTextField TXTTPBH;
		private final JTextField TXTJOBNO;
		private final JTextField TXTSCSJ;
		private final JTextField TXTWCSJ;
		
		public void comboBoxStateChange() {
		
		}
		/**
		 * Both constructors create the same five fields. Only the second passes toAdd to the
		 * superclass, and doModify uses it with false.
		 */
		public IUPane(){
			//----------初始化待入库组件----------
			TXTJOBLSH = ObjectFactory.createDjbhInputField(MoveInstPane.this.tableList);
			TXTTPBH = new JTextField(18);
			TXTJOBNO = new JTextField(8);
			TXTSCSJ = new JTextField(8);
			TXTWCSJ = new JTextField(8);
		}
		public IUPane(boolean toAdd){
			super(toAdd);
			//----------初始化待入库组件----------
			TXTJOBLSH = ObjectFactory.createDjbhInputField(MoveInstPane.this.tableList);
			TXTTPBH = new JTextField(18);
			TXTJOBNO = new JTextField(8);
			TXTSCSJ = new JTextField(8);
			TXTWCSJ = new JTextField(8);
		}
		protected void init(Object newData){
			super.init(newData);
		}
		protected Object getNewData(){
			return null;
		}
		protected JPanel jbInit(AbstractButton cmdSave){
			//----------布局待入库组件----------
			JScrollPane pDrkx = new JScrollPane(tblDrkx);
			pDrkx.setBorder(new TitledBorder("待入库项"));
			// Components are added to the model in reading order. The first three labels have no
			// field after them, and newLine ends the row after the pallet field.
			ZCFixPanel rightPane = new ZCFixPanel();
			JLabel lbl = null;
			lbl = new JLabel("线号");
			rightPane.addComToModel(lbl);
			lbl = new JLabel("起始位置");
			rightPane.addComToModel(lbl);
			lbl = new JLabel("目标位置");
			rightPane.addComToModel(lbl);
			lbl = new JLabel("任务流水号");
			rightPane.addComToModel(lbl);
			rightPane.addComToModel(TXTJOBLSH);//添加Obj in rightpane
			lbl = new JLabel("托盘号");
			rightPane.addComToModel(lbl);
			rightPane.addComToModel(TXTTPBH);//添加Obj in rightpane
			rightPane.newLine();//换行
			//----------新建面板布局----------
			ZCFixPanel mainPane = new ZCFixPanel();
			// The right pane's sub-panel is wrapped in an outer ZCFixPanel, and that outer
			// sub-panel becomes the dialog body.
			mainPane.addComToModel(rightPane.getSubPane(),1,1,1);
			return mainPane.getSubPane();
		}
		public boolean save(AbstractButton cmdSave){
			boolean bolRtn = false;
			if(bolRtn)
				MoveInstPane.this.query(new QueryEvent("zt < 2"));	
			return bolRtn;
		}
		public boolean modify(){
			return true;
		}
		
		/**
		 * Sends the instruction for table cprkzl with warehouse code ckdm via request 100/2; on
		 * failure the server's message is shown.
		 */
		public void store(Instruction instr,Object ckdm){
			//----------入库指令----------
			Instruction inst = instr;
			InstructionFacade instFasade = new InstructionFacade();
			instFasade.setInst(inst);
			instFasade.setTable("cprkzl");
			instFasade.setCkdm(ckdm);
			// This request goes through SecureAccesser with code 2, unlike the finish and delete
			// requests.
			ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ,2,instFasade);
			if(!ofs.isSuccess()){
				// The returned value is cast to String, so a failed reply must carry its message
				// as text, or the cast throws.
				String msg = (String)ofs.getReturnedValue();
				ZCFixPanel.showMessageDialog(this,"执行入库指令时，\n"+msg);
			}
		}
		 	
	} 
}
