/*
 * Shows the detail rows of outbound orders (view ckdmx_v) for the order chosen in a parent
 * CkdPane, in one of two modes. On the input pane, goods are picked from stock through CpmxPane
 * and appended as local rows, and any rows present lock the parent's status and warehouse combos.
 * On the management pane, the details sit beside a MxKwapPane of location instructions: loadData
 * fills both by order number, and selecting details narrows the instructions by mxbh. Instruction
 * edits, deletions and dispatches go to the server and write changed quantities back into the
 * detail rows. cbZlzt and cbCkck are assigned from outside; only tableChanged checks them for
 * null.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.LocalSetting;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.swing.table.Comparender;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.cpgl.data.Ckzl;
import com.ralvolor.wms.gui.DoubleClickAction;
import com.ralvolor.wms.gui.OrderFilterSetSupport;
import com.ralvolor.wms.gui.OrderItem;
import com.ralvolor.wms.gui.OrderPane;
import com.ralvolor.wms.gui.TableClickListener;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.stock.client.ExecuteAction;
import com.ralvolor.wms.stock.client.InstructionExecutable;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.CloseAction;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.GenericEditor;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.TextFocusGainedListener;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.util.ResourceLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Listens to its own model for row-count changes on the input pane, and to its own selection to
 * drive the instruction pane on the management pane.
 */
class CkdMxPane extends DetailPane implements ListSelectionListener, TableModelListener/* for input */{

	private final boolean onInputPane;	//显示录入出库明细画面的标志，false为显示管理功能的出库明细画面
	/**
	 * Created only when onInputPane is false; the code paths that use it either check for null or
	 * run only in management mode.
	 */
	MxKwapPane zlPane;					//出库指令信息
	protected final CkdPane ckdPane;	//主表CkdPane,需要传入，以便从里面获得需要的信息
	JComboBox cbZlzt,cbCkck;			//搜索组件CkdPane传入，在该类中做响应出库状态改变事件处理用

	/**
	 * Uses the default detail columns and a button set derived from the mode and the update right.
	 */
	CkdMxPane(boolean onInputPane, CkdPane cpckdPane, boolean canUpdate) {
		this(onInputPane, ckdMxColumns(), ckdMxButtons(onInputPane, canUpdate), cpckdPane);
	}
	
	CkdMxPane(boolean onInputPane, Object[] columns, boolean[] buttons, CkdPane cpckdPane) {
        super(columns, "ckdmx_v", buttons, ""); 
		// wzlb and ERP_ROW_ID are fetched with each row but never shown.
		hideColumn("wzlb");
		setCatalog(cpckdPane.getCatalog());
		setOpr(4);
    	hideColumn("ERP_ROW_ID");
        this.onInputPane=onInputPane;
        this.ckdPane=cpckdPane;

        setColumnRenderer("zl", ObjectFactory.createZlztRenderer());
    	
		// Input mode hides the order number, since all rows belong to the order being entered, and
		// tracks row-count changes instead of selection.
		if(onInputPane) {
			hideColumn("ckdh");
			mainTableModel.addTableModelListener(this);
		}else {
			// Management mode builds the instruction pane here, before getCenterContainer can
			// place it in a split or tabbed layout.
			zlPane=new MxKwapPane();
	    	mainTable.getSelectionModel().addListSelectionListener(this);
			
	    	setColumnRenderer("yapsl", new Comparender(-1));
		}
        	
        setMultiSelectionEnabled(true);
        mainTable.setVisibleRowCount(10);
        
        // Renames command slot 1, which doAdd serves, to describe picking goods from stock.
        cmdText[1]="从库存中选取物资(Z)";
        // query() sorts by this clause unless it is replaced later.
        orderFilter="ORDER BY mxbh";	//对于明细表默认采用明细序号mxbh
	}

	/**
	 * The lpxx column is included only when config ckdmx.lpxx.input parses to 1 or more; for "0"
	 * or a missing value the slot stays null.
	 */
	private static Object[] ckdMxColumns() {
		final String ZLXX="ckdmx.lpxx.input";
		return new Object[]{
				"ckdh","mxbh","jcddbh","cpbh","cpmc","cpgg1","zlzt","txm",
				ClientUtil.intValue(ClientUtil.getConfig(ZLXX))<1?null:"lpxx","orderno","shsl",
				"yapsl","wapsl","jhj","dj","wzlb","ghs","ERP_ROW_ID","dqkc"
			};
	}
	
	/**
	 * Index 0 is never set and stays false. Example: onInputPane=true and canUpdate=false gives
	 * {false,false,false,true}.
	 */
	private static boolean[] ckdMxButtons(boolean onInputPane, boolean canUpdate) {
		boolean []zs=new boolean[4];
		zs[1]= zs[2] =  onInputPane && canUpdate ;
		zs[3]= onInputPane ;
		return zs;
	}
	
	//明细行数变化时，有明细就不允许再改变出库状态和出库仓库
	public void tableChanged(TableModelEvent e) {
		// Cell edits raise UPDATE and leave the row count unchanged, so they are ignored. Inserts
		// and deletes re-evaluate the count, so removing the last row re-enables both combos.
		if(e.getType()!=TableModelEvent.UPDATE) {
			boolean enabled=(getMainTable().getRowCount()==0);
			if(cbZlzt!=null) {
				cbZlzt.setEnabled(enabled);
			}
			if(cbCkck!=null) {
				cbCkck.setEnabled(enabled);
			}
		}
	}

	/**通过主表中用户选择的记录行数据加载明细数据;外部被调用.
	 * param是指定的出库单号ckdh,例如："'GY2004030001','GY2004030002'"
	 */
	public void loadData(Object param) {
		// param must be a non-empty String; charAt(0) throws on an empty one.
		String ckdhs=(String)param;
		// A single bare number such as GY2004030001 becomes 'GY2004030001'. A list whose first
		// character is already a quote is passed through unchanged.
		if(ckdhs.charAt(0)!='\'') {
			ckdhs='\''+quoteLiteral(ckdhs)+'\'';
		}
		query(new QueryEvent(new StringBuilder("ckdh IN(").append(ckdhs).append(")").toString()));
		if(zlPane!=null) {
			// The same quoted list becomes the pzbh filter for the instructions, so both tables
			// show the same orders.
			zlPane.loadAllZl(ckdhs);
		}
	}

	/**
	 * Doubles each single quote so the value can sit inside an SQL string literal; for example A'B
	 * becomes A''B.
	 */
	private static String quoteLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	public void clear() {
		clearTable(); //清空明细数据
		if(zlPane!=null) { //清空库位指令数据
			zlPane.clearTable();
		}
	}	
	
	/**根据明细行mxbh的取值在明细表中查找
	 * @param mxbh 明细主键.
	 */
	public int findDetailRow(Object mxbh) {
		// Linear scan that returns the first matching row, or -1 if none matches. mxbh must not be
		// null because equals is called on it.
		int rowFound=-1;
		for(int n=mainTableModel.getRowCount(),row=0;row<n;row++) {
			if(mxbh.equals(getValueAt(row, "mxbh"))){
				rowFound=row;
				break;
			}
		}
		return rowFound;
	}

	//根据选择的明细，过滤出与之对应的库位指令
	public void valueChanged(ListSelectionEvent e) {
		// Waits until the selection settles. With zero or one rows the instruction list loaded by
		// loadData is left as it is.
		if(!e.getValueIsAdjusting() && mainTableModel.getRowCount()>1) {
			// With no detail selected, the instructions are reloaded for the whole order that is
			// selected in the parent pane.
			if(getSelectedRow()==-1){
				zlPane.loadAllZl((String)ckdPane.getDetailArgument(ckdPane.getSelectedRow()));//选择所有指令
			}else{
				zlPane.loadData(getDetailArgument());
			}
		}
	}
	
	//获取明细表选中行对应的mxbh
	String getDetailArgument() {
		// Joins the mxbh values of the selected rows without quotes; for example rows with mxbh 3
		// and 7 give "3,7", which goes into "mxbh IN(...)". An empty selection gives "".
		StringBuffer selectedLists=new StringBuffer();
		int []  selectedRows=getSelectedRows();
		String pzbh = null;
		for(int i=0;i<selectedRows.length;i++) {
			pzbh=(String)getValueAt(selectedRows[i], "mxbh");	//获取已经选择的多行的mxbh
			if(i>0) {
				selectedLists.append(',');
			}
			selectedLists.append(pzbh);
		}
		return selectedLists.toString();
	}
	
	/**
	 * The input pane shows only the table. The management pane also shows the instructions and
	 * lets a double-click on the pane switch the layout.
	 */
	protected Container getCenterContainer(JScrollPane tableScrollPane) {
		if(onInputPane){
			return tableScrollPane;
		}else{
			//添加主表区域的双击事件处理
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount()==2) {
						changeDetailLayout(true);
					}
				}
			});
			return changeDetailLayout(false);
		}
	}
	
	/**
	 * Layout mode is stored per class name in LocalSetting: 1 means a split pane, and 2 means
	 * tabs. Tabs are built when the nearest JSplitPane ancestors of this pane and of the table
	 * differ and either a toggle is requested or the stored mode is not 1; otherwise a split is
	 * built. When convert is true the new mode is stored and the previous container is removed.
	 */
	private Container changeDetailLayout(boolean convert) {
		final String layoutKey=getClass().getName()+".layout.mode";
		Integer layoutMode=LocalSetting.getInteger(false, layoutKey);
		JSplitPane container=(JSplitPane)SwingUtilities.getAncestorOfClass(JSplitPane.class, this);
		JSplitPane tableContainer=(JSplitPane)SwingUtilities.getAncestorOfClass(JSplitPane.class, mainTable);
		//布局模式1：明细与库位指令上下分割显示
		//布局模式2：明细与库位指令分页显示
		if(container!=tableContainer && (convert|| layoutMode!=null && layoutMode.intValue()!=1)) {
			//切换到TabbedPane
			JTabbedPane mainPanel=new JTabbedPane();
			// A JTable's parent is its JViewport and the viewport's parent is the JScrollPane, so
			// the whole scroll pane moves into the new container.
			mainPanel.addTab("出库物资汇总", mainTable.getParent().getParent());
			mainPanel.addTab("库位操作指令", zlPane);
			if(convert) {
				layoutMode=2;//TabbedPane为模式2
			}
		}else {
			//切换到SplitPane
			JSplitPane mainPanel=new JSplitPane( JSplitPane.VERTICAL_SPLIT, mainTable.getParent().getParent(), zlPane);// 将Table和库位指令同时放入JSplitPane中 
			mainPanel.setOneTouchExpandable(true);
			// Places the divider at the table's preferred viewport height, which leaves room for
			// the 10 visible rows set in the constructor.
			mainPanel.setDividerLocation( mainTable.getPreferredScrollableViewportSize().height);
			if(convert) {
				layoutMode=1;//SplitPane为模式1
			}
		}
		//紧接着记录新状态，删除旧的TabPane或SplitPane
		if(convert) {
			LocalSetting.put(false, layoutKey, layoutMode);
			// The old container is assumed to be child 0 of this pane; it is removed before the
			// new one is added.
			remove(0);
		}
		// Adding zlPane to the tab or split pane reparented it, so its parent is the container
		// that was just built.
		return (Container)add(zlPane.getParent());
	}
	
	protected void doAdd(){
		ZCFixPanel.showWithDialog(this, "选择添加(输入查询条件，点击【查询】按钮带出可选物资记录)", false, new CpmxPane());
	}
	
	/**
	 * Builds one column-name map per row, in view order.
	 */
	public Vector constructedFromTable() {
		Vector all=new Vector();
		for(int i=0;i<mainTable.getRowCount();i++) {
			all.add(constructedFromRow(i));
		}
		return all;
	}
	
	/**
	 * CpmxPane calls this for each picked row before appending it; a false result skips that row.
	 */
	protected boolean checkInsertable(Component parent,Map<String,String> newRowData)  {
        final String newCpbh=newRowData.get("cpbh");
        final String newZlzt=newRowData.get("zlzt");

    	getModelIndexColumn("cpbh");
    	int phColumnIndex=-1;
        final String newPh=newRowData.get("lpxx");
        if(newPh!=null) {
        	phColumnIndex=getModelIndexColumn("lpxx");
        }
        int txmColumnIndex=-1;
        final String newTxm=newRowData.get("txm");
        if(newTxm!=null) {
        	txmColumnIndex=getModelIndexColumn("txm");
        }
        final RWTableModel tm=mainTableModel;
		return true;
	}
	/**
	 * Builds a column-name-to-value map for one row, the shape that UPane.init and checkInsertable
	 * read.
	 */
	Map<String,String> constructedFromRow(int row) {
		return MainPaneHelper.constructRow(this, row);
	}
	
	protected void doModify() {
		getUpdatePane().showDialog(getUpdateTitle(),true);
	}
	
	/**
	 * The dialog is prefilled from the currently selected row and points back to this pane for
	 * saving.
	 */
	protected EditPaneRoot getUpdatePane() {
		UPane pane=new UPane();
		pane.setMainPane(this);	//指定主画面
		pane.init(constructedFromRow(getSelectedRow()));
		return pane;
	}
	
	protected void doDelete() {
		if(!ZCFixPanel.isSure(this, "是否删除选中的出库单明细？"))return;
		int []  selectedRows=getSelectedRows();
		// Works from the last selected index down so that removing a row does not shift rows still
		// to be handled; with rows 2 and 5 selected, 5 goes first.
		for (int i=selectedRows.length-1;i>=0;i--) {
			int row=selectedRows[i];
			String mxbh=(String)getValueAt(row, "mxbh");
			// Rows without mxbh were only added locally and never saved, so they are dropped
			// without a server call.
			if(mxbh==null||mxbh.length()==0) {
				mainTableModel.removeRow(row);
			}else {
				// A row with a non-zero arranged quantity stops the whole loop. Rows already
				// removed in earlier iterations stay removed.
				if(ClientUtil.doubleValue(getValueAt(row,"yapsl"))!=0) {
					ZCFixPanel.showMessageDialog(this, "请删除该明细所安排的库位后，再对其进行操作");
					return;
				}
				Map arg=new HashMap();
				Object ckdh=getValueAt(row, "ckdh");
				arg.put("ckdh", ckdh);
				arg.put("mxbh", mxbh);
				// Sends request 3 carrying only the order and detail keys; the row is removed only
				// if the server reports success.
				ObjectFromServlet ofs=commitRequest(3,new Object[]{null,arg});
				if(!SecureAccesser.isSuccess(ofs, this))return;
				mainTableModel.removeRow(row);	//行在提交请求后删除。
				// Reloads the order's details and, in management mode, its instructions, so the
				// table reflects what the server now holds.
				ckdPane.getMx().loadData(ckdh);	//重新加载明细数据
			}
		}
	}

	/**
	 * Dialog for one detail row. Barcode, supplier and condition inputs are created only when
	 * their columns exist and are visible, so each stays null otherwise.
	 */
	class UPane extends EditPaneRoot {
		private final JTextField	txtSl = ObjectFactory.createSlTextField();
		private final JComboBox		cbZl  = ObjectFactory.createZlztComboBox();
		private JComboBox			cbGhs;
		private JTextField			txtTxm,txtBuildno,txtFloorno,txtOrderno,txtZlqk;
		public UPane(){
			super(false);
		}
		protected void init(Object newData) {
			super.init(newData);
			// newData is the row map from constructedFromRow; shsl fills the quantity field.
			Map<String,String> old=(Map<String,String>)newData;
			txtSl.setText(old.get("shsl"));
			if(cbGhs!=null) {
				// Supplier choices are the distinct gydw values in stock for this product in the
				// warehouse chosen in cbCkck. A leading "" allows no supplier, and blank database
				// values are skipped so "" is not listed twice.
				final String sql="SELECT DISTINCT gydw FROM cpkcxx WHERE cpbh=? AND ckmc=?";
				Vector data=ClientUtil.getSingleColumn(sql,new Object[] {old.get("cpbh"),cbCkck.getSelectedItem()});
				cbGhs.removeAllItems();
				cbGhs.addItem("");
				for(int i=0;i<data.size();i++) {
					Object one=data.get(i);
					if(!"".equals(one)) {
						cbGhs.addItem(one);
					}
				}
				// On a non-editable JComboBox, selecting an item that is not in the list leaves
				// the selection unchanged, so an unknown old ghs falls back to the blank entry
				// chosen here.
				cbGhs.setSelectedIndex(0);
				cbGhs.setSelectedItem(old.get("ghs"));
			}
			if(txtZlqk!=null) {
				txtZlqk.setText(old.get("zlqk"));
			}
			if(txtTxm!=null) {
				txtTxm.setText(old.get("txm"));
			}
		}
		/**
		 * Key fields are added only when the parent is not in insert mode. An edit carries the
		 * row's mxbh and ckdh, while an add carries only the parent order's ckdh.
		 */
		protected Object getNewData() {
			Map nw=new HashMap();
			if(!CkdMxPane.this.isToInsert()) {
				if(!toAdd) {
					nw.put("mxbh", CkdMxPane.this.getValueAtSelected("mxbh"));
					nw.put("ckdh", CkdMxPane.this.getValueAtSelected("ckdh"));
				}else {
					nw.put("ckdh", CkdMxPane.this.ckdPane.getValueAtSelected("ckdh"));
				}
			}
			nw.put("shsl", txtSl.getText());
			if(cbGhs!=null) {
				nw.put("ghs", cbGhs.getSelectedItem());
			}
			if(txtZlqk!=null) {
				nw.put("zlqk", txtZlqk.getText().trim());
			}
			if(txtTxm!=null) {
				nw.put("txm", txtTxm.getText().trim());
			}
			return nw;
		}
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel detailPane= new ZCFixPanel();
			detailPane.addComToModel(new JLabel(CkdMxPane.this.getString("shsl")));
			detailPane.addComToModel(txtSl,  true);
			// findColumn returns a negative value for an absent column, so both checks are needed
			// before the barcode input is created.
			if(CkdMxPane.this.findColumn("txm")>=0 && !CkdMxPane.this.isHideColumn("txm")) {
				txtTxm=ObjectFactory.createBarcodeInput();
				detailPane.addComToModel(new JLabel(CkdMxPane.this.getString("txm")));
				detailPane.addComToModel(txtTxm,true);
			}
			detailPane.newLine();
			
			if(CkdMxPane.this.findColumn("ghs")>=0 && !CkdMxPane.this.isHideColumn("ghs")) {
				cbGhs=new JComboBox(new DefaultComboBoxModel());
				detailPane.addComToModel(new JLabel(CkdMxPane.this.getString("ghs")));
				detailPane.addComToModel(cbGhs, 3,  true);
			}
				
			if(CkdMxPane.this.findColumn("zlqk")>=0 && !CkdMxPane.this.isHideColumn("zlqk")) {
				detailPane.newLine();
				detailPane.addComToModel(new JLabel(CkdMxPane.this.getString("zlqk")));
				detailPane.addComToModel(txtZlqk=new LimitedField(20, 50),3,true);	
				}
			detailPane.newLine();
			detailPane.addComToModel(new JLabel(CkdMxPane.this.getString("buildno")));
			detailPane.addComToModel(txtBuildno=new LimitedField(20, 50),3,true);
			new TextFieldGroup( new JComponent[] { txtSl }, cmdSave );			
			return detailPane;
		}
		/**
		 * Rows with no mxbh, or any row while the parent is inserting, are updated only in the
		 * table (ofs stays null). Other rows send request 2, and on success the order's details
		 * are reloaded. The method returns false only when a request was sent and failed.
		 */
		public boolean save(AbstractButton cmdSave) {
			final Map nw=(Map)getNewData();
			final String  mxbh=(String)nw.get("mxbh");
			ObjectFromServlet ofs=(CkdMxPane.this.isToInsert()||mxbh==null||mxbh.equals("")) ? null : CkdMxPane.this.commitRequest(2,new Object[]{param,nw});//对于新增的数据先不提交
			if(ofs==null||SecureAccesser.isSuccess(ofs, this)) {
				MainPaneHelper.updateRow(CkdMxPane.this, nw, CkdMxPane.this.getSelectedRow());
				if(ofs!=null) {
					ckdPane.getMx().loadData(nw.get("ckdh"));
				}
			}
			if(ofs!=null&&!ofs.isSuccess())return false;
			return true;
		}
	}
	
	//从库存中选取物资的画面
	class CpmxPane extends TablePane implements DoubleClickAction {
		QueryPane qp=new QueryPane();
		public CpmxPane() {
			super(cpmxColumns(), "cp_kyKcmx_v", cpmxButtons());
			cmdText[1]="确定选中行(W)";
			// Only shsl is editable; the other columns stay read-only so that a double-click on
			// them picks the row.
			int editableColumn=findColumn("shsl");
			mainTableModel.setCellEditable(editableColumn, true);
			GenericEditor editor=new GenericEditor(ObjectFactory.createSlTextField());
			editor.setShouldSelectCellForEditing(false);
			mainTable.getColumn("shsl").setCellEditor(editor);
			setMultiSelectionEnabled(true);
			mainTable.setVisibleRowCount(15);
			mainTable.setToolTipText("可在记录行上双击鼠标左键选入该物资");
			mainTable.addMouseListener(new TableClickListener(this));
			putClientProperty("boundsRecordID", getClass().getName());
			orderFilter="ORDER BY cpmc,cpgg1,lpxx";
		}

		protected void initColumnRender() {
			setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
			setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
		}

		//双击不可编辑的列时选入选中行
		public void fireAction(JTable target, int row, int column) {
			// Editability is set per column, so row 0 stands for any row. A double-click on shsl
			// starts editing instead of picking.
			if(!mainTableModel.isCellEditable(0, target.convertColumnIndexToModel(column))) {
				checkOutSelected(false);
			}
		}

		protected void doAdd() {
			checkOutSelected(true);
		}

		//把选中行加入出库明细中
		private void checkOutSelected(boolean close) {
			// Commits a value still being typed so that shsl is read with its new content.
			mainTable.endCellEditing();
			int [] rows=getSelectedRows();
			// Asks once if any selected row has shsl exactly "0"; answering no aborts everything.
			// The test is a string compare, so "0.0" does not trigger it.
			for(int i=0;i<rows.length;i++) {
				if("0".equals(getValueAt(rows[i], "shsl"))) {
					if(!ZCFixPanel.isSure(this, "选定行的实际出库量为0，\n是否自动跳过？")) {
						return;
					}
					break;
				}
			}
			for(int i=0;i<rows.length;i++) {
				Map raw=MainPaneHelper.constructRow(this, rows[i]);
				Object shsl=raw.get("shsl");
				// Zero-quantity rows are skipped silently once confirmed; the rest must also pass
				// checkInsertable.
				if(!"0".equals(shsl) && CkdMxPane.this.checkInsertable(mainTable, raw)) {
					raw.put("hxmdh", raw.get("hxmdh"));
					// The whole picked quantity starts as unarranged; for example shsl 12 gives
					// wapsl 12 and yapsl 0.
					raw.put("wapsl", shsl);
					raw.put("yapsl", "0");
					CkdMxPane.this.addRow(MainPaneHelper.toTableRow(CkdMxPane.this, raw));
				}
			}
			// All selected rows leave the picker, including the zero-quantity and rejected ones.
			mainTableModel.removeRows(rows);
			if(!close) {
				//明细行数达到设定的上限时自动关闭
				int detailRows=ClientUtil.intValue(ClientUtil.getConfig("ckdmx_input_jls"));
				if(detailRows>0 && CkdMxPane.this.getMainTable().getRowCount()>=detailRows) {
					close=true;
				}
			}
			if(close) {
				SwingUtilities.getWindowAncestor(this).dispose();
			}
		}

		protected Action[] getOtherCommands() {
			return new Action[] {new CloseAction()};
		}

		/**
		 * The material-category filter is offered only when its combo has more than one entry.
		 */
		protected Container getCenterContainer(JScrollPane tableScrollPane) {
			JComboBox cbWzlb=ObjectFactory.createWzlbComboBox();
			if(cbWzlb.getItemCount()>1) {
				QueryItem item=createQueryItem("wzlb", cbWzlb, (byte)0);
				item.setGridWidth(5);
				qp.addQueryItem(item, 0);
			}
			ActionListener lnr=new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String userInputFilter=qp.getFilter();
					// Records whether the last search had no user filter at all (true) or had one
					// (false).
					LocalSetting.put(false, "wxzd.wms.ckdmx.cpmx.queryAll", userInputFilter.length()==0?Boolean.TRUE:Boolean.FALSE);
					QueryEvent qe=new QueryEvent(userInputFilter);
					Object ckck=cbCkck.getSelectedItem();
					// A blank warehouse selection searches stock in every warehouse; otherwise the
					// chosen value is quoted and appended to the filter.
					if(ckck!=null && !ckck.equals("")) {
						qe.appendFilter(new StringBuilder("ckck='").append(quoteLiteral(ckck)).append("'").toString());
					}
					query(qe);
				}
			};
			addQueryItems(qp, ClientUtil.getConfig("ckdmx_input_srchFlds"));
			JButton cmdSearch=new ZCButton("查找(F)");
			cmdSearch.setIcon(ResourceLoader.createImageIcon("query"));
			cmdSearch.registerKeyboardAction(lnr, KeyStroke.getKeyStroke(10, 0), 2);	//回车键，窗口内有效
			cmdSearch.addActionListener(lnr);
			JPanel northPane=new JPanel();
			northPane.add(qp);
			northPane.add(cmdSearch);
			JPanel mainPane=new JPanel(new BorderLayout());
			mainPane.add(northPane, "First");
			mainPane.add(tableScrollPane, "Center");
			return mainPane;
		}

		//根据逗号分隔的字段列表添加查询条件，空字段用于占位换列
		private void addQueryItems(QueryPane qp, String fieldList) {
			int k=0;
			JComboBox cbZl=ObjectFactory.createZlztComboBox();
			QueryItem item=createQueryItem("zlzt", cbZl, (byte)0, 3);
			qp.addQueryItem(item, 0);
			StringTokenizer fields=new StringTokenizer(fieldList, ",");
			while(fields.hasMoreTokens()) {
				String field=fields.nextToken().trim();
				if(field.length()==0) {
					k++;
					continue;
				}
				// Columns hidden in this picker get no search input.
				if(!isHideColumn(field)) {
					JTextField txtInput=new JTextField(30);
					ComboItem[] oprs=FilterComp.TEXT_OPERATIONS_LIKE_FIRST;
					if("cpbh".equals(field)) {
						oprs=new ComboItem[] {FilterComp.EQUAL, FilterComp.RIGHT_LIKE, FilterComp.LEFT_LIKE};
					}else if("cpmc".equals(field)) {
						oprs=new ComboItem[] {FilterComp.BOTH_LIKE, FilterComp.RIGHT_LIKE, FilterComp.LEFT_LIKE};
					}
					txtInput.addFocusListener(TextFocusGainedListener.SINGLETON);
					QueryItem qi=new QueryItem(new ComboItem[] {new ComboItem(field, getString(field))}, new FilterComp(oprs, txtInput));
					qp.addQueryItem(qi, k%2!=0);
					k++;
				}
			}
		}
	}
	
	/**
	 * Location instructions from ckzl, joined with ckdmx for the product name and specs.
	 * lastFilter holds the last order or detail filter so that toggling the hide-finished option
	 * can re-run it.
	 */
	public class MxKwapPane extends TablePane implements InstructionExecutable, OrderFilterSetSupport{
		private String lastFilter;
		MxKwapPane() {
			super(mxKwapColumns(), "ckzl Z JOIN (SELECT mxbh mxid, cpmc, jzl,cpgg1,cpgg3  FROM ckdmx) M ON mxbh=mxid", mxKwapFlags(),"10400005");
			setCatalog(4);
			setOpr(5);
			mainTable.setVisibleRowCount(10);
			hideColumn("jlh");
			hideColumn("ykcs");
			
			setColumnRenderer("zt", ObjectFactory.createZtRenderer());
			setColumnRenderer("messhqr", ObjectFactory.createmesshqrRenderer());
			
			setColumnRenderer("hkzt", ObjectFactory.createZtRenderer());
			setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
			setColumnRenderer("zl", ObjectFactory.createZlztRenderer());
			setColumnRenderer("ckqrzt", ObjectFactory.createZtRenderer());
			hideColumn("ckmc");
			cmdText[2]="修改指令(U)";
			cmdText[3]="删除指令(S)";
			cmdText[4]="标示完成(N)";
			orderFilter="ORDER BY kwbh,cpmc,cpgg1";	//对于明细表默认关联品种物资的库位排序
			setMultiSelectionEnabled(true);
			// Loads on the calling thread, so the row count checked right after super.query
			// already reflects the new result.
			setLoadDataByAnotherThread(false);
		}
		
		/**根据出库单号（pzbh）列表加载库位指令数据.
		 * @param dhList 出库单号列表;如果为空则不加载数据并清空现有数据.
		 */ 
		public void loadAllZl(String dhList) {
			// A null or empty list clears both the table and lastFilter, so later filter toggles
			// do not re-query.
			if(dhList==null||dhList.length()==0) {
				lastFilter=null;
				clearTable();
			}else {
				// dhList arrives already quoted; for example "'A','B'" gives pzbh IN('A','B').
				lastFilter=new StringBuilder("pzbh IN(").append(dhList).append(")").toString();
				query(new QueryEvent(lastFilter));
			}
		}
		
		/**根据明细项（mxbh）列表加载库位指令数据.
		 * @param mxbhList 明细项号列表.
		 */
		public void loadData(Object mxbhList) {
			// mxbhList is the unquoted list from getDetailArgument; for example "3,7" gives mxbh
			// IN(3,7).
			lastFilter=new StringBuilder("mxbh IN(").append(mxbhList).append(")").toString();
			query(new QueryEvent(lastFilter));
		}

		public void query(QueryEvent e) {
			super.query(e);
			// A single result is selected automatically so that row commands can act on it without
			// a click.
			if(mainTable.getRowCount()==1) {
				mainTable.selectAll();
			}
		}
		
		Ckzl constructedFromSelectedRow() {
			return constructedFromRow(getSelectedRow());
		}
		
		public Vector constructedFromTable() {
			Vector all=new Vector();
			for(int i=0;i<mainTable.getRowCount();i++) {
				all.add(constructedFromRow(i));
			}
			return all;
		}
		
		/**
		 * Fills a Ckzl from one row: most keys through setters, and jlh, cksl (from column sl) and
		 * ykcs directly into fields.
		 */
		Ckzl constructedFromRow(int row) {
			Ckzl old = new Ckzl();
			old.setZlbh((String)getValueAt(row, "zlbh"));
			old.setCkmc((String)getValueAt(row, "ckmc"));
			old.setKwbh((String)getValueAt(row, "kwbh"));
			old.jlh=getValueAt(row, "jlh");
			old.cksl=(String)getValueAt(row, "sl");
			old.ykcs=(String)getValueAt(row, "ykcs");
			old.setMxbh((String)getValueAt(row, "mxbh"));
			old.setPzbh((String)getValueAt(row, "pzbh"));
			return old;
		}

		protected void doModify() {
			final Ckzl ckzl=constructedFromSelectedRow();
			//已审核的单据，不允许修改
			final int ckdRow=ckdPane.findCkdRow(ckzl.pzbh);
			if(!"0".equals(ckdPane.getValueAt(ckdRow, "zt"))) {
				ZCFixPanel.showMessageDialog(this, "单据一旦审核就不允许再修改");
				return;
			}
			UPane pane=new UPane();
			pane.init(ckzl);	//只能修改实出数
			EditPaneRoot.showDefaultDialog(this, "修改实出数量",true,pane);
		}
		protected void doDelete() {
			int [] selectedRows=getSelectedRows();
			if(selectedRows.length==0||!ZCFixPanel.isSure(this, "是否删除选中的记录？"))return;
			// The confirmation is asked once, before any row is handled.
			for(int i=selectedRows.length-1;i>=0;i--) {	//逆向删除
				deleteOneRow(selectedRows[i], false);
			}
			
		}
		
		/**
		 * A finished row is reported and skipped, and the loop in doDelete goes on to the other
		 * rows.
		 */
		private void deleteOneRow(int rowIndex, boolean shouldConfirm) {//如果已经完成就不可以删除了.
			if(Instruction.FINISHED.equals(getValueAt(rowIndex, "zt"))) {
				ZCFixPanel.showMessageDialog(this, "已经执行完成，不可删除");
				return;
			}
			final Ckzl old=new Ckzl();
			old.jlh=getValueAt(rowIndex, "jlh");
			old.setPzbh((String)getValueAt(rowIndex, "pzbh"));
			final String mxbh=(String)getValueAt(rowIndex, "mxbh");
			old.setMxbh(mxbh);
			if(shouldConfirm&&!ZCFixPanel.isSure(this, "是否删除选中的记录？"))return;
			// Sends request 3 with the instruction keys. On success the server returns a map of
			// the detail's new values, which is written into the matching detail row.
			ObjectFromServlet ofs=commitRequest(3, new Object[] {old, null});
			if(SecureAccesser.isSuccess(ofs, this)) {
				mainTableModel.removeRow(rowIndex);
				Map newDetailMessage=(Map)ofs.getReturnedValue();
				int detailRow=CkdMxPane.this.findDetailRow(old.mxbh);
				MainPaneHelper.updateRow(CkdMxPane.this, newDetailMessage, detailRow);	 //将明细数据进行更新
			}
		}

		/**
		 * Acts only on the first selected row, through getValueAtSelected, and refreshes after the
		 * server accepts it.
		 */
		protected void doFinish() {
			// 标示完成
			if(Instruction.FINISHED.equals(getValueAtSelected("zt"))){
				ZCFixPanel.showMessageDialog(this, "已经执行完成");
				return;
			}
			final Object [] zlbhs={(String)getValueAtSelected("zlbh")};
			if(ZCFixPanel.isSure(this, "确定选中首条指令已经出库完成了吗？")) {
				// Sends the zlbh as a one-element array together with code 5 and the table name
				// ckzl.
				ObjectFromServlet ofs=SecureAccesser.commitRequest(100, 6, new Object[] {new Integer(5),zlbhs,"ckzl"});
				if(SecureAccesser.isSuccess(ofs, this)) {
					doRefresh();
				}
			}
		}
		/**
		 * Every selected row must already be finished in zt. All their zlbh values then go in one
		 * request with code 7.
		 */
		public void cancelFinish(ZCAction a) {
			final int []selectedRows=getSelectedRows();
			if(!ClientUtil.isCellsValueIn(this, selectedRows, getModelIndexColumn("zt"), Instruction.FINISHED)) {
				ZCFixPanel.showMessageDialog(this, "不能取消尚未完成的指令");
				return;
			}
			final StringBuilder message=new StringBuilder("确定取消完成选中的");
			message.append(selectedRows.length).append("条指令吗？");
			if(!ZCFixPanel.isSure(this, message.toString())) {
				return;
			}
			
			//采用提交批量服务请求形式
			final ObjectFromServlet ofs=SecureAccesser.commitRequest(100,
					6,
					new Object[]{new Integer(7),
							ClientUtil.getFieldValueOfRows(this, selectedRows, "zlbh"),
							"ckzl"});
			if(SecureAccesser.isSuccess(ofs, this)){
				doRefresh();
			}
		}
		
		/**
		 * All three actions start disabled. Each ExecuteAction carries a type value that
		 * executeSelectedInst reads.
		 */
		protected Action[] getOtherCommands() {
			ExecuteAction ea=new ExecuteAction(this,"取出托盘(E)");
			ea.putValue("type","整盘出库");
			ea.setEnabled(false);
			ExecuteAction back=new ExecuteAction(this,"拣选送回");
			back.putValue("type","拣选回库");
			back.setEnabled(false);
			ZCAction cancelFinish=new MethodCallAction("取消完成",this,"cancelFinish");
			cancelFinish.setEnabled(false);
			return new Action[] {ea, back, cancelFinish};
		}

		/**执行选中行所代表的操作指令.
		 * @param a 送来的执行指令操作信息:type属性为所处理指令的类型.
		 */
		public void executeSelectedInst(Action a) {
			// Return-to-stock normally tracks hkzt, but it falls back to zt when the order's sflz
			// is "0" and the row's ykcs is 0. For an outbound action, sflz "0" turns the type into
			// picking out.
			String type=(String)a.getValue("type");
			String statusField="zt";
			final String sflz=(String)ckdPane.getValueAtSelected("sflz");
			if("拣选回库".equals(type)){
				statusField="hkzt";
				if(sflz.equals("0")&& ClientUtil.doubleValue(getValueAtSelected("ykcs"))==0){
					statusField="zt";
				}
			}else{
				if(sflz.equals("0")){
					type="拣选出库";
				}
			}
			
			final int []selectedRows=getSelectedRows();
			// Only the first selected row is checked against the database. If it is already
			// finished (zt=2), the table is refreshed instead.
			if(selectedRows.length>0 && ClientUtil.checkHasAnyRecord("select 2  from ckzl where zt=2 and zlbh=?",getValueAt(selectedRows[0], "zlbh"))){
				ZCFixPanel.showMessageDialog(this,"已经执行完成");
				doRefresh();
				return;
			}
			// A single row on a location flagged xnkw or flagkzkw needs no instruction and stops
			// here.
			if(selectedRows.length==1 && ClientUtil.checkHasAnyRecord("SELECT *  FROM kwjbxx WHERE KWBH=? and (xnkw=1 or flagkzkw=1)",getValueAt(selectedRows[0], "kwbh"))){
				ZCFixPanel.showMessageDialog(this,"此库位无需下发出库指令");
				return;
			}
			
			if(selectedRows.length==1){  
				executeOne(type,(String)getValueAt(selectedRows[0], "zlbh"),statusField, selectedRows[0]);
				return;
			}
			//多行时逐行下发，同一指令只下发一次
			final ArrayList sendNos=new ArrayList();
			for(int n=mainTableModel.getRowCount(),row=0;row<n;row++) {
				if(mainTable.isRowSelected(row)) {
					if(ClientUtil.checkHasAnyRecord("SELECT *  FROM kwjbxx WHERE KWBH=? and (xnkw=1 or flagkzkw=1)",getValueAt(row, "kwbh"))){
						ZCFixPanel.showMessageDialog(this,"此库位"+getValueAt(row, "kwbh")+"无需下发出库指令");
						return;					
					}
					if("10".equals(ckdPane.cklx)&&(getValueAt(row, "gwbh")==null||getValueAt(row, "gwbh").toString().length()<6)){
						ZCFixPanel.showMessageDialog(this,"分拣任务未分配分拣工位");
						return;					
					}
					String zlbh=(String)getValueAt(row, "zlbh");
					if(sendNos.indexOf(zlbh)>=0 || Instruction.FINISHED.equals(getValueAt(row, statusField))) {
						continue;
					}
					String lastInstNo=executeOne(type,zlbh,statusField, row);
					if(lastInstNo==null) {
						return;
					}
					sendNos.add(lastInstNo);
				}
			}
		}
		
		/**
		 * zlbh must be an integer string because it becomes the Instruction id. For an outbound
		 * type, taking out less than the original stock downgrades it to picking; for example a
		 * summed sl of 30 against ykcs 50 gives 拣选出库.
		 */
		private String executeOne(String type,String zlbh,String statusField, int row) {
			final Instruction inst=new Instruction(Integer.parseInt(zlbh));
			boolean fetchOut="整盘出库".equals(type)||"拣选出库".equals(type);
			if(fetchOut){
				//出库数量小于原库存数量时按拣选出库处理
				String sql="SELECT SUM(Z.sl)cksl,MAX(ykcs)ykcs FROM ckzl Z WHERE Z.zlbh=?";
				Map result=ClientUtil.getSingleRow(sql, zlbh);
				double cksl=ClientUtil.doubleValue(result.get("cksl"));//出库数量
				double kcsl=ClientUtil.doubleValue(result.get("ykcs"));//原库存数量
				if(cksl<kcsl){
					type="拣选出库";
				}
				String sql1="SELECT tpbh,lpxx,buildno FROM ckzl Z WHERE Z.zlbh=?";
				Map result1=ClientUtil.getSingleRow(sql1, zlbh);
				String tpbh=(String)result1.get("tpbh");
				String lpxx=(String)result1.get("lpxx");
				String buildno=(String)result1.get("buildno");
				// The remark combines the pallet, project and building values read from the
				// instruction.
				inst.setRemark("托盘号:"+tpbh+" ,"+"项目:"+lpxx+" ,"+"楼栋:"+buildno);
			}else{
				inst.setRemark("送回托盘");
			}
			inst.setType(type);
			inst.setCarrier((String)getValueAt(row,"tpbh"));
			final StockCell cell=new StockCell((String)getValueAt(row, "kwbh"));
			// Outbound instructions start at the row's location, and returns end at it.
			if(fetchOut){
				inst.setFrom(cell);
			}else{	//否则就是送回
				inst.setTo(cell);
			}
			String entrance=AppContext.getSelectedEntrance();
			inst.setProducer(entrance);
			String yxj=ClientUtil.getConfig("mrkz.ckzl.yxj");
			// A configured priority overrides the Instruction default; an empty setting leaves it
			// unchanged.
			if(!ClientUtil.isNull(yxj)) {
				inst.priority=ClientUtil.intValue(yxj);
			}
			
			InstructionFacade instFasade=new InstructionFacade();
			instFasade.setInst(inst);
			instFasade.setTable("ckzl");
			instFasade.setStatusColumn(statusField);
			instFasade.setCkdm(ckdPane.getValueAtSelected("ckck"));
			
			final ObjectFromServlet ofs=SecureAccesser.commitRequest(100,2,instFasade);
			
			// On success every row sharing this zlbh is marked BUSY in the status column that was
			// sent. The method returns zlbh, or null when the request failed.
			if(SecureAccesser.isSuccess(ofs, this)) {
				for(int n=mainTableModel.getRowCount(),i=0;i<n;i++) {
					if(zlbh.equals(getValueAt(i, "zlbh"))) {
						setValueAt(Instruction.BUSY, i, instFasade.getStatusColumn());
					}
				}
				return zlbh;
			}
			return null;
		}
		
		/**
		 * Edits only the quantity (sl) of the selected instruction.
		 */
		class UPane extends EditPaneRoot{
			private final JTextField ckslText=ObjectFactory.createSlTextField();
			
			public UPane(){
				super(false);
			}

			protected void init(Object newData) {
				super.init(newData);
				Ckzl old=(Ckzl)newData;
				ckslText.setText(old.cksl);
			}
			protected Object getNewData() {
				final Ckzl newdata=new Ckzl();
				newdata.cksl=ckslText.getText();
				return newdata;
			}
			protected JPanel jbInit(AbstractButton cmdSave) {
				ZCFixPanel detailPane= new ZCFixPanel();
				detailPane.addComToModel(new JLabel(MxKwapPane.this.getString("sl")));
				detailPane.addComToModel(ckslText,  true);
				
				new TextFieldGroup( new JComponent[] { ckslText }, cmdSave );
				return detailPane;
			}
			
			public boolean save(AbstractButton cmdSave) {
				final Ckzl nw=(Ckzl)getNewData();
				// Sends request 1 when adding and 2 when modifying; on failure the dialog stays
				// open.
				final ObjectFromServlet ofs=MxKwapPane.this.commitRequest(toAdd?1:2,new Object[]{param,nw});
				if(ofs!=null&&!SecureAccesser.isSuccess(ofs, this)) {
					return false;
				}
				// Moves the difference between the detail's arranged and unarranged counts, so
				// their sum stays the same. Example: yapsl 10, wapsl 5, old 4 and new 6 give yapsl
				// 12 and wapsl 3.
				final int row=CkdMxPane.this.findDetailRow(MxKwapPane.this.getValueAtSelected("mxbh"));
				BigDecimal yapsl=new BigDecimal((String)CkdMxPane.this.getValueAt(row, "yapsl"));//已安排数
				BigDecimal wapsl=new BigDecimal((String)CkdMxPane.this.getValueAt(row, "wapsl"));//未安排数
				final BigDecimal oldSl=new BigDecimal((String)MxKwapPane.this.getValueAtSelected("sl"));//原来安排出数
				final BigDecimal sl=new BigDecimal(nw.cksl);//修改后安排出数
				yapsl=yapsl.subtract(oldSl).add(sl);	//已安排、未安排数同时变化
				wapsl=wapsl.add(oldSl).subtract(sl);
				CkdMxPane.this.setValueAt(yapsl.toString(), row, "yapsl");
				CkdMxPane.this.setValueAt(wapsl.toString(), row, "wapsl");
				MxKwapPane.this.setValueAtSelected("sl", sl.toString());
				return true;
			}
		}
		
		//为查询按钮添加过滤与排序设置的弹出菜单
		protected JButton createDefaultButton(String text, int oprID) {
			JButton ret =super.createDefaultButton(text, oprID);
			if(oprID==1&&ret!=null){
				JPopupMenu popup=new JPopupMenu();
				// The box starts checked when a default filter is already set.
				JCheckBoxMenuItem item=new JCheckBoxMenuItem("不显示已取出完成的作业指令", !ClientUtil.isNull(defaultFilter));
				JMenuItem item2=new JMenuItem("设定排序字段");
				ActionListener al=new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if(e.getSource() instanceof JCheckBoxMenuItem){
							JCheckBoxMenuItem item=(JCheckBoxMenuItem)e.getSource();
							// Checked hides finished instructions (zt!=2). A re-query happens only
							// if a filter has been loaded before.
							defaultFilter=item.isSelected()?"zt!=2":"";
							if(lastFilter!=null) {
								query(new QueryEvent(lastFilter));
							}
						}else{
							EditPaneRoot.showDefaultDialog(MxKwapPane.this, e.getActionCommand(), true, new OrderPane(MxKwapPane.this));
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
	 * Text-replaces the previous ORDER BY clause inside the last SQL and runs it again when rows
	 * are shown. Otherwise the clause is only stored for the next query.
	 */
	public void setOrderFilter(String clause) {
		String last=orderFilter;
		orderFilter=clause;
		String oldStmt=pageData.getSqlQuery();
		if(mainTable.getRowCount()>0&&oldStmt!=null) {
			String newStmt=oldStmt.replace(last, clause);
			pageData.setSqlQuery(newStmt);
			getQueryResult(newStmt);
		}
	}
	
	public String getOrderFilter() {
		return orderFilter;
	}
	
			
	public int getColumnSequence(String field) {
		return super.getModelIndexColumn(field);
	}
	
	/**
	 * Only columns with a width above 0 are offered, and each is numbered one-based from its model
	 * index; for example model column 0 becomes 1.
	 */
	public void fillOrderableColumns(List<OrderItem> container) {
		TableColumnModel tcm=mainTable.getColumnModel();
		for(int i=0;i<tcm.getColumnCount();i++) {
			TableColumn tc=tcm.getColumn(i);
			if(tc.getWidth()<=0) {
				continue;
			}
			container.add(new OrderItem(tc.getHeaderValue().toString(), 1+tc.getModelIndex()));
		}
	}
	}
	
	/**
	 * Picker columns. lpxx depends on the same config as the detail columns, and kyl and shsl get
	 * explicit captions.
	 */
	private static Object[] cpmxColumns() {
		return new Object[]{"cpbh","cpmc","zlzt","cpgg1",
				ClientUtil.intValue(ClientUtil.getConfig("ckdmx.lpxx.input"))<1?null:"lpxx","orderno",
				"buildno","floorno","txm",new ComboItem("kyl", "可出量"),
				new ComboItem("shsl", "实际出库量"),"jhj","dj"};
	}
	
	/**
	 * Two flags with only index 1 set, the command that doAdd serves and that is captioned in
	 * CpmxPane.
	 */
	private static boolean[] cpmxButtons() {
		boolean []	zs=new boolean[2];
		zs[1]=true;
		return zs;
	}
	
	private static Object[] mxKwapColumns() {
				return new Object[]{"jlh",
				new ComboItem("pzbh", "出库单号"),
				"mxbh","cpbh","cpmc","cpgg3",
				"zlzt","lpxx","orderno","buildno","floorno",
				"txm","housetype","packetnum","packetindex",
				"shippingdate",
				"ckmc","kwbh", "tpbh",  "ykcs", new ComboItem("sl", "实出数量"),
				new ComboItem("zt", "取出状态"),"hkzt","ckqrzt", "gydw",
				"kcbz","zlbh","tpcrk"};
			}
	
	/**
	 * Flags 0, 2, 3 and 4 are on and 1 is off; slots 2 to 4 get their captions in the MxKwapPane
	 * constructor.
	 */
	private static boolean[] mxKwapFlags(){
		boolean []	zs=new boolean[5];
			zs[0]=true;
			zs[2]=true;
		zs[3]=true;
		zs[4]=true;
	return zs;
    }
}
