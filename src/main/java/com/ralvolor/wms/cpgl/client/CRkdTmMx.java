/*
 * Lists and edits the barcode detail rows of the crkdjwltm table that belong to one or more
 * document numbers, beneath a master pane passed in at construction. The onInputPane flag fixes
 * the mode once: input mode enables add, modify and delete through the inner IUPane dialog, while
 * query mode enables command slot 6 and label printing of selected rows. Rows that already have a
 * detail number (mxbh) are changed on the server through commitRequest, after which the master
 * pane's own detail list is reloaded. Rows added without one live only in the local table.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.ralvolor.wms.gui.TablePane;
import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.swing.table.Comparender;
import com.ralvolor.wms.gui.MaterialComp;
import com.ralvolor.wms.gui.OrderItem;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainDetailPane;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryEvent;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

class CRkdTmMx extends DetailPane implements ListSelectionListener{
	private JTextComponent sl;
	private final boolean onInputPane;// true=入库登记用的编辑明细实体，false=查询明细实体
	private final MainDetailPane crkdPane;
	private Process printProcess;

	CRkdTmMx(boolean onInputPane, MainDetailPane crkdPane, JTextComponent sl) {
		// The last column is an SQL CASE expression, so the print status arrives as display text
		// rather than as the raw isPrinted flag.
		this(onInputPane, new Object[]{
			new ComboItem("djh", "单据号"),
			new ComboItem("mxbh", "板件码明细编号"),
			"cpbh",
			new ComboItem("bjtxm", "板件码"),
			"tpbh",
			new ComboItem("CASE isPrinted WHEN '1' THEN '<html><body bgcolor=green>已经打印'  ELSE '未打印' END isPrinted", "打印状态"),
			},
			crkdPane
			);
		DEFAULT_BORDER = BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(Color.blue,Color.gray), "条码明细");
		setBorder(DEFAULT_BORDER);
		cmdText[1] = "添加条码明细(A)";
		cmdText[2] = "修改条码明细(M)";
		cmdText[3] = "删除条码明细(D)";
		this.sl = sl;
		// When the master pane is an RkdPane, the print status column is hidden.
		if (crkdPane instanceof RkdPane){
			hideColumn("isPrinted");
		}
		
	}
	
	CRkdTmMx(boolean onInputPane,Object[] columns, MainDetailPane crkdPane){
		this(onInputPane, columns, buildCmdList(onInputPane), crkdPane);
	}
	
	
	
	//根据传入的标志位来创建命令栏按钮列表
	private static boolean[] buildCmdList(boolean onInputPane){
		// Slots 1 to 3 match the add, modify and delete captions set in cmdText; slot 6 is enabled
		// only outside input mode.
		final boolean[] cmdFlags = new boolean[7];
		cmdFlags[1] = onInputPane;
		cmdFlags[2] = onInputPane;
		cmdFlags[3] = onInputPane;
		cmdFlags[6] = !onInputPane;
		return cmdFlags;
	}
	
	CRkdTmMx(boolean onInputPane,Object[] columns,boolean[] cmdList, MainDetailPane crkdPane){
		super(columns, "crkdjwltm", cmdList, "");
		hideColumn("wzlb");
		//设置支持的筛选方式
		setCatalog(Catalog.YEWU_CPRKGL);
		setOpr(Constant.CPYSRKD_MX);
		
		this.onInputPane = onInputPane;
		// The input pane hides the document number and both quantity columns. The query pane
		// listens to selection changes and gives yapsl its own renderer.
		if (onInputPane){
			hideColumn("djh");
			hideColumn("yapsl");
			hideColumn("wapsl");
		}else{
			mainTable.getSelectionModel().addListSelectionListener(this);
			setColumnRenderer("yapsl", new Comparender(-1));
		}
		
		
		setMultiSelectionEnabled(true);
		mainTable.setVisibleRowCount(10);
		// setOrderFilter later finds this exact text inside the stored query and replaces it.
		orderFilter="ORDER BY mxbh";
		this.crkdPane = crkdPane;
	}
	
	@Override
	protected void initColumnRender(){
		setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
	}

	//根据单据号获得条码明细
	@Override
	public void loadData(Object param){
		String ysdhs = (String) param;
		// A value that does not start with a quote is treated as one document number: its single
		// quotes are doubled and it is wrapped, so A1 becomes 'A1' and the filter reads djh
		// IN('A1'). A value that already starts with a quote is used as is, for example a prepared
		// list such as 'A','B'. An empty string fails at charAt(0).
		if (ysdhs.charAt(0) != '\''){
			ysdhs = new StringBuilder().append('\'').append(ysdhs.replace("'", "''")).append('\'').toString();
		}
		query(new QueryEvent(new StringBuilder()
			.append("djh IN(").append(ysdhs).append(")")
			.toString())); 
		
	}
	
	public void loadData1(){
		query(new QueryEvent("djh like 'C%'"));
	}
	
	@Override
	public void clear(){
		super.clear();
	}
	
	//找出指定明细编号在本地列表中的行号，-1表示本地列表中未找到
	public int findDetailRow(Object mxbh){
		// Uses equals on the argument, so mxbh must not be null. The first match from the top
		// wins.
		int rowfound = -1;
		final int n = getMainTableModel().getRowCount();
		for(int i = 0; i < n; i++){
			if (mxbh.equals(getValueAt(i, "mxbh")))
			{
				rowfound = i;
				break;
			}
		}
		return rowfound;
	}

	
	/**
	 * 获取选中行的明细编号，多个编号之间以逗号分隔
	 * @return
	 */
	 String getDetailArgument(){
		StringBuffer selectedLists = new StringBuffer();
		final int[] selectedRows = getSelectedRows();
		String mxbh = null;
		// One selected row with mxbh 12 gives "12"; rows 12 and 15 give "12,15". With no selection
		// the result is an empty string.
		for (int i = 0; i < selectedRows.length; i++) {
			mxbh = (String) getValueAt(selectedRows[i], "mxbh");
			if (i > 0){
				selectedLists.append(',');
			}
			selectedLists.append(mxbh);
		}
		return selectedLists.toString();
	}
	 
	 
	@Override
	protected void doAdd(){
		EditPaneRoot.showDefaultDialog(this, "添加条码", false, getIUPane(false));
	}
	
	 
	 Object constructedFromSelectedRow(){
		 return constructedFromRow(getSelectedRow());
	 }
	 
	@Override
	public Vector constructedFromTable(){
		Vector all = new Vector();
		for (int i = 0; i < mainTable.getRowCount(); ++i)
			all.add(constructedFromRow(i));
		return all;
	}
	
	Map<String,String> constructedFromRow(int i){
		return MainPaneHelper.constructRow(this, i);
	}

	
	@Override
	protected void doModify() {
		EditPaneRoot.showDefaultDialog(this, getUpdateTitle(), true, getIUPane(true));
	}
	
	/**
	 * The dialog runs in add mode when updateSelected is false. Only in update mode is it filled
	 * from the selected row.
	 */
	protected EditPaneRoot getIUPane(boolean updateSelected){		
		IUPane pane = new IUPane(!updateSelected);
		pane.setMainPane(this);		
		if (updateSelected){
			pane.init(constructedFromSelectedRow());
		}
		return pane;
	}
	
	/**
	 * 检查板件码是否可以加入本地列表
	 * @param parent 父组件
	 * @param newCpbh 待检查的板件码
	 * @param otherFields 其它需要一并比较的字段和值
	 * @return true：可以添加
	 * false：本地列表中已存在相同的记录（该行会被选中）
	 */
	protected boolean checkInsertable(Component parent,String newCpbh,Map<String,String>otherFields) {
		// The barcode column is always compared. lpxx and txm are compared only when otherFields
		// supplies a value for them, so a map holding only bjtxm checks just the barcode.
		RWTableModel tm = mainTableModel;
		int iCol = getModelIndexColumn("bjtxm");
		//对其它字段的检查
		int iLpxx = -1;
		String newLpxx = null;
		String s = otherFields.get("lpxx");
		if(!(s==null)){
			iLpxx = getModelIndexColumn("lpxx");
			newLpxx = s;
		}
		int iTxm = -1;
		String newTxm = null;
		s = otherFields.get("txm");
		if(!(s==null)){
			iTxm = getModelIndexColumn("txm");
			newTxm = s;
		}
		// Scans upward from the last row. The first matching row is added to the selection so the
		// user can see the duplicate.
		for(int iRow = tm.getRowCount()-1; iRow >= 0; iRow--) {
			if(tm.getValueAt(iRow, iCol).equals(
					newCpbh)&&(iLpxx<0 ||tm.getValueAt(iRow, iLpxx).equals(newLpxx))&&(iTxm<0||tm.getValueAt(iRow, iTxm).equals(
							newTxm))) {
				mainTable.addRowSelectionInterval(iRow, iRow);
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected void doDelete() {
		if (!ZCFixPanel.isSure(this, "是否删除选中的条码明细？")){
			return;
		}

		int[] selectedRows = getSelectedRows();
		Map arg;
		Object djh;
		String mxbh;
		// Works from the last selected index down, so that with an ascending selection, removing a
		// row does not shift the rows still to be handled.
		for(int i=selectedRows.length-1; i>=0; i--) {
			int iRow = selectedRows[i];
			djh = getValueAt(iRow, "djh");
			//新添加的板件码没有mxbh，直接删除明细表格中的这几行
			mxbh = (String) getValueAt(iRow, "mxbh");
			// Rows with no detail number were never saved, so they are only dropped from the
			// table.
			if (mxbh == null || mxbh.length() == 0){
				mainTableModel.removeRow(iRow);
				continue;
			}
			
			final Object yapsl = getValueAt(iRow, "yapsl");
			// A nonzero arranged quantity stops the whole loop. Rows already deleted earlier in
			// this loop stay deleted.
			if (ClientUtil.doubleValue(yapsl) != 0){
				ZCFixPanel.showMessageDialog(this, "请删除该明细的所有入库安排以后，再对其进行操作");
				return;
			}

			arg = new HashMap();
			arg.put("djh", djh);
			arg.put("mxbh", mxbh);
			arg.put("cpbh", getValueAt(iRow,"cpbh"));
			ObjectFromServlet ofs
				= commitRequest(3, new Object[]{null, arg});
			if(!SecureAccesser.isSuccess(ofs, this)) {
				return;
			}
			mainTableModel.removeRow(iRow);
			
			// The master pane's detail list is reloaded for this document so its figures follow
			// the deletion.
			crkdPane.getMx().loadData(djh);
		}
	}
	
	//添加或者更改条码
	class IUPane extends EditPaneRoot{
		private final MaterialComp cbCpbh;
		private final JTextField txtSl;
		private final EditPaneHelper eph;
		private JTextField txtTxm;
		
		public IUPane(boolean toAdd) {
			super(toAdd);
			this.cbCpbh = ObjectFactory.createPmhComp(CRkdTmMx.this);
			this.txtSl = ObjectFactory.createSlTextField();
			this.eph = new EditPaneHelper(CRkdTmMx.this);
			this.putClientProperty("boundsRecordID", getClass().getName());
		}

		@Override
		protected void init(Object _data) {
			super.init(_data);
			Map old = (Map)_data;
			
			eph.showFieldsValue(old);
			cbCpbh.setSelectedItem((String)old.get("cpbh"));
			cbCpbh.setTxm((String)old.get("txm"));
		}
		
		@Override
		protected Object getNewData(){
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			
			// Outside insert mode, an edit keeps the selected row's mxbh and djh. An add takes djh
			// from the master row: ysdh for an RkdPane, ckdh otherwise.
			if (!CRkdTmMx.this.isToInsert()){
				if (!toAdd){
					nw.put("mxbh", CRkdTmMx.this.getValueAtSelected("mxbh"));
					nw.put("djh", CRkdTmMx.this.getValueAtSelected("djh"));					
				}else{
					if (crkdPane instanceof RkdPane){
						nw.put("djh", crkdPane.getValueAtSelected("ysdh"));
					}else{
						nw.put("djh", crkdPane.getValueAtSelected("ckdh"));
					}
				}
			}
			nw.put("cpbh", cbCpbh.getSelectedItem());
			return nw;
		}

		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp = this.cbCpbh;
			cbCpbh.setOtherFieldsToFetch("flagLpxx", "jzl", "txm");
			//如果没有“LPXX”这个字段，自然也不需要输入“零配信息”
			if(CRkdTmMx.this.findColumn("lpxx")>=0) {
				JTextField txtLpxx = ObjectFactory.createLpxxInputField();
				if (addInputOn(fp, "lpxx", txtLpxx, true)){					
					eph.putFieldInput("lpxx", txtLpxx);
				}
				fp.newLine();
			}
			fp.newLine();
			//添加输入板件码的界面
			txtTxm = ObjectFactory.createBarcodeInput();
			addInputOn(fp, "bjtxm", txtTxm, 2, false);
			eph.putFieldInput("bjtxm", txtTxm);
			fp.newLine();
			// The quantity field starts at 1 for each new entry.
			txtSl.setText("1");
			
			new TextFieldGroup(new JComponent[]{txtSl,cbCpbh.getCodeBox()},cmdSave);
			
			return fp;
		}
		
		protected void clear() {
			cbCpbh.clear();
		} 

		/**
		 * 点击保存按钮
		 */
		@Override
		public boolean save(AbstractButton cmdSave){
			Map<String,String> nw = (Map)getNewData();
			
			//如果是新增，则肯定需要检查。如果是更新，如果条码改变了需要检查；否则不需要检查
			String bjtxm = nw.get("bjtxm");
			if (ClientUtil.isNull(bjtxm)){
				ZCFixPanel.showMessageDialog(this, "板件条码为空", JOptionPane.ERROR_MESSAGE);
				txtTxm.requestFocus();
				return false;				
			}
			// A check runs for every add, and for an edit only when the barcode differs from the
			// one the dialog was opened with. The short-circuit means param is not read when
			// adding.
			boolean needCheck = toAdd||!bjtxm.equals(((Map)param).get("bjtxm"));
			if(needCheck ){
				Map param = new HashMap();
				param.put("bjtxm", bjtxm);
				// The duplicate check runs twice: first against the local rows, then against the
				// database. The local one also selects the matching row.
				if (!CRkdTmMx.this.checkInsertable(this, bjtxm,param)) {
					ZCFixPanel.showMessageDialog(this, "板件码在本地列表中已存在", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				String sql = 
						"SELECT 2 FROM crkdjwltm\n"+
							"WHERE bjtxm=?";
				if (ClientUtil.checkHasAnyRecord(sql, bjtxm)){
					ZCFixPanel.showMessageDialog(this, "板件码在数据库表中已存在", JOptionPane.ERROR_MESSAGE);
					txtTxm.requestFocus();
					return false;
				}
			} else {
				// An unchanged barcode is left out of the data so the update does not rewrite it.
				nw.remove("bjtxm");
			}
			
			//只有已有明细编号的记录才提交到服务器
			String mxbh = nw.get("mxbh");
			// Here param is the pane's own data again, since the local map above is out of scope.
			// A null ofs means nothing was sent to the server.
			ObjectFromServlet ofs = (mxbh!=null && !"".equals(mxbh) ?
					CRkdTmMx.this.commitRequest(2,
					new Object[]{param,nw}) : null );
			if (ofs != null && !SecureAccesser.isSuccess(ofs,this)){
				return false;
			}
			
			if (toAdd){
				CRkdTmMx.this.addRow(MainPaneHelper.toTableRow(CRkdTmMx.this, nw));
				
				//达到配置的明细记录数后关闭对话框，否则清空后继续输入
				final int jls = ClientUtil.intValue(ClientUtil.getConfig("rkdmx_input_jls"));
				boolean keepInputing = false;
				if (jls != 0){
					keepInputing = CRkdTmMx.this.getMainTable().getRowCount() >= jls;
				}
				if (keepInputing){
					return true;
				}
				clear();
			} else {
				MainPaneHelper.updateRow(CRkdTmMx.this, nw, CRkdTmMx.this.getSelectedRow());
				//同时通知界面刷新，不然单据明细表中的 yapsl，wapsl 不会变化
				if(ofs!=null) {
					if(crkdPane instanceof RkdPane){
						// Reloading happens only after a server commit. The argument comes from
						// the master pane's own getDetailArgument for the selected row.
						crkdPane.getMx().loadData(((RkdPane)crkdPane).getDetailArgument(CRkdTmMx.this.getSelectedRow()));
					}else{
						crkdPane.getMx().loadData(((CkdPane)crkdPane).getDetailArgument(CRkdTmMx.this.getSelectedRow()));
					}
				}
			}
			
			// An update returns true when nothing was sent or the server reported success. An add
			// that reaches this point returns false.
			if((ofs == null || ofs.isSuccess()) && !toAdd){
				return true;
			}
			return false;
		}
	}
	
	
	public void setOrderFilter(String orderFilter) {
		final String oldOrderBy = this.orderFilter;
		this.orderFilter = orderFilter;

		final String oldSQL = pageData.getSqlQuery();
		//已有数据时，用新的排序子句替换原查询语句中的排序子句并重新查询
		if(mainTable.getRowCount()>0 && oldSQL != null){
			final String newSQL = oldSQL.replace(oldOrderBy, orderFilter);

			pageData.setSqlQuery(newSQL);
			getQueryResult(newSQL);
		}
	}	
	
	public String getOrderFilter() {
		return orderFilter;
	}
	
	//获取指定字段的顺序号
	public int getColumnSequence(String columnName){
		return super.getModelIndexColumn(columnName);
	}
	
	public void fillOrderableColumns(List<OrderItem> list){
		TableColumnModel tcm = mainTable.getColumnModel();
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			TableColumn tc = tcm.getColumn(i);
			// Columns of zero width are skipped. The item number is the model index plus one, so
			// model column 0 is listed as 1.
			if (tc.getWidth() > 0){
				list.add(new OrderItem(tc.getHeaderValue().toString(), 1 + tc.getModelIndex()));	
			}
		}		
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
	}
	
	//打印选中的明细条码
	@Override
	public void doPrint(){
		int[] rows = getSelectedRows();
		
		for (int row : rows) {
			// Reads view columns 2 and 3. Column 3 becomes the barcode and column 2 the code text
			// on the label.
			String code = (String) mainTable.getValueAt(row, 2);
			String txt  = (String) mainTable.getValueAt(row, 3);
			printOnce("条码打印", txt,code);
		}
		
	}
	private void printOnce(String name,String barCode,String cpbh) {

		// Any earlier print process is ended before a new one starts.
		if (printProcess != null) {
				destroyNotExitProcess(printProcess);
		}
		try {
			// Runs the external print program with fixed label arguments. waitFor then blocks the
			// caller until that program exits.
			printProcess = Runtime.getRuntime().exec(new String[] {
							TablePane.barcodePrint(),
							"LabelName=Label.ct",
							"Text3=物料名称:",
							"Text4=标签打印测试",
							"Barcode1="+barCode,
							"Text1=物料代码:",
							"Text2="+cpbh
							});
			//等待程序结束
			printProcess.waitFor();
		} catch (Exception e) {
			System.out.println("打印时报错");
			ZCFixPanel.showMessageDialog(this, "打印时报错:"+e.getMessage());
		}
	

	}
	//结束上一次的打印进程，退出码非零时提示错误
	private void destroyNotExitProcess(Process process) {
			try {
				// exitValue throws if the process is still running. The catch then just destroys
				// it, so a nonzero-exit message appears only for a finished process.
				final int printExitValue = process.exitValue();
				if (printExitValue != 0 ) {
					ZCFixPanel.showMessageDialog(this,
									"打印外部程序调用出现错误" + process.exitValue());
				}
				process.destroy();
			} catch (Exception e1) {
				process.destroy();
			}
	}
}
