/*
 * A Swing table of document lines filtered by ysdh, with two modes chosen at construction. In
 * input mode the lines are edited locally through the IUPane dialog and only lines that already
 * have an mxbh are sent to the server. In view mode a second table, MxKwapPane, lists cprkzl
 * instruction rows joined to cprkdmx. Selecting lines filters that table by mxbh. Editing or
 * deleting an instruction writes the new yapsl/wapsl values back into the matching line through
 * findDetailRow. executeSelectedInst builds an Instruction from the selected instruction rows and
 * the parent RkdPane's selected row, submits it and marks those rows busy.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.LocalSetting;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.swing.table.Comparender;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.cpgl.data.Cprkzl;
import com.ralvolor.wms.gui.MaterialComp;
import com.ralvolor.wms.gui.OrderFilterSetSupport;
import com.ralvolor.wms.gui.OrderItem;
import com.ralvolor.wms.gui.OrderPane;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.stock.client.ExecuteAction;
import com.ralvolor.wms.stock.client.InstructionExecutable;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.Calculator;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryEvent;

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
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

/**
 * Line table that listens to its own selection only in view mode, where selection changes drive
 * zlPane.
 */
class RkdMxPane extends DetailPane implements ListSelectionListener
{
	/**
	 * Created only when onInputPane is false; clear and loadData check for null, and the other
	 * uses are reachable only in view mode.
	 */
	MxKwapPane zlPane;	
	private final RkdPane rkdPane;
	/**
	 * Decides which columns are hidden, which commands are on, and whether zlPane and the
	 * split/tab layout exist.
	 */
	private final boolean onInputPane;
	RkdMxPane(boolean onInputPane,RkdPane rkdPane)
	{
		// Default column set; the command flags are then derived from onInputPane by the next
		// constructor.
		this(onInputPane,new Object[] {"ysdh","mxbh","cpbh","cpmc",
									"cpgg2","cpgg3","jldw","txm",
									"lpxx","rksl","yapsl","wapsl",
									"jhj","dj","wzlb","bz"},rkdPane);
	}
	RkdMxPane(boolean onInputPane,Object[] columns,RkdPane rkdPane)
	{
		this(onInputPane,columns,detailCmdList(onInputPane),rkdPane);
	}
	RkdMxPane(boolean onInputPane,Object[] columns,boolean[] cmdList,RkdPane rkdPane)
	{
		super(columns,(String)"cpRkdMx_v",cmdList,"");
		// wzlb stays in the model so IUPane's getNewData value and the wzlb renderer still have a
		// column, but it is never shown.
		hideColumn("wzlb");
		setCatalog(2);
		setOpr(1);
		this.onInputPane=onInputPane;
		if(onInputPane)
		{
			hideColumn("ysdh");	//只做隐藏处理,不删除该列
			hideColumn("yapsl");
			hideColumn("wapsl");						
		}
		else
		{
			// In view mode the instruction pane is built first, because the selection listener
			// registered next calls into it.
			zlPane=new MxKwapPane();
			mainTable.getSelectionModel().addListSelectionListener(this);
			setColumnRenderer("yapsl",new Comparender(-1));
		}		
		setMultiSelectionEnabled(true);
		mainTable.setVisibleRowCount(10);
		// Set after super so that later queries on this pane sort lines by mxbh.
		orderFilter="ORDER BY mxbh";
		this.rkdPane=rkdPane;
	}
	/**
	 * Seven command flags, with only indices 1 to 3 following onInputPane and the rest left false.
	 * In view mode every flag is therefore false.
	 */
	private static boolean[] detailCmdList(boolean onInputPane)
	{
		boolean zs[]=new boolean[7];
		zs[1]=onInputPane;
		zs[2]=onInputPane;
		zs[3]=onInputPane;
		return zs;
	}
	protected void initColumnRender()
	{
		setColumnRenderer("wzlb",ObjectFactory.createWzlbRenderer());
	}
	/**
	 * param must be a non-empty comma-separated ysdh list, because charAt(0) is read. If it does
	 * not start with a quote, the whole string is wrapped once: A1 becomes 'A1'. An already quoted
	 * list such as 'A1','A2' is used unchanged, so an unquoted multi-value list becomes a single
	 * quoted value.
	 */
	public void loadData(Object param)
	{
		String ysdhs=(String)param;
		if(ysdhs.charAt(0)!='\'')ysdhs=new StringBuilder("'").append(ysdhs).append('\'').toString();
		query(new QueryEvent(new StringBuilder("ysdh IN(").append(ysdhs).append(")").toString()));
		// The same quoted list filters the instructions on pzbh, so both tables show the same
		// documents.
		if(zlPane!=null)zlPane.loadAllZl(ysdhs);
	}
	public void clear()
	{		
		super.clear();
		if(zlPane!=null)zlPane.clearTable();
	}	
	/**
	 * Linear scan that returns the first row whose mxbh equals the argument, or -1. The argument
	 * must not be null, because equals is called on it.
	 */
	public int findDetailRow(Object mxbh)
	{
		int rowFound=-1;
		int n=getMainTableModel().getRowCount();
		for(int row=0;row<n;row++)
		{
			if(mxbh.equals(getValueAt(row,"mxbh")))
			{
				rowFound=row;
				break;
			}
		}
		return rowFound;
	}
	/**
	 * Acts only once the selection has settled, and only when the table holds more than one row.
	 * With no selection it reloads every instruction for the parent's selected document; otherwise
	 * it filters by the selected mxbh values.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		if(!e.getValueIsAdjusting()&&mainTableModel.getRowCount()>1)
		{
			if(getSelectedRow()==-1)
			{
				zlPane.loadAllZl((String)rkdPane.getDetailArgument(rkdPane.getSelectedRow()));
			}
			else
			{
				zlPane.loadData(getDetailArgument());
			}
		}
	}
	/**
	 * Joins the selected rows' mxbh values with commas and no quotes, so rows holding 12 and 15
	 * give "12,15", which MxKwapPane.loadData puts straight into an IN list. An empty selection
	 * gives "".
	 */
	String getDetailArgument()
	{
		StringBuffer selectedLists = new StringBuffer();
		int[] selectedRows = getSelectedRows();
		String pzbh=null;
		for (int i = 0; i < selectedRows.length; i++)
		{
			pzbh=(String)getValueAt(selectedRows[i],"mxbh");
			if(i>0)selectedLists.append(',');
			selectedLists.append(pzbh);
		}
		return selectedLists.toString();
	}		
	/**
	 * In view mode a double-click on this pane toggles between split and tab layout. Input mode
	 * shows the plain table.
	 */
	protected Container getCenterContainer(JScrollPane tableScrollPane)
	{
		if(!onInputPane)
		{		
			addMouseListener(new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					if(SwingUtilities.isLeftMouseButton(e)&&e.getClickCount()==2)changeDetailLayout(true);
				}
			});
			return changeDetailLayout(false);
		}
		return tableScrollPane;
	}
	/**
	 * The mode is stored per class under "<class name>.layout.mode". When the table already sits
	 * in its own split pane, its nearest JSplitPane ancestor differs from this pane's, so a toggle
	 * builds tabs and stores 2; otherwise it builds a vertical split and stores 1. Without a
	 * toggle, tabs are chosen only when the ancestors differ and a stored mode other than 1
	 * exists.
	 */
	private Container changeDetailLayout(boolean convert)
	{
		String storeKey=new StringBuilder(this.getClass().getName()).append(".layout.mode").toString();
		Integer layoutMode=LocalSetting.getInteger(false,storeKey);
		JSplitPane container=(JSplitPane)SwingUtilities.getAncestorOfClass(JSplitPane.class,this);
		JSplitPane tableContainer=(JSplitPane)SwingUtilities.getAncestorOfClass(JSplitPane.class,mainTable);
		if(container!=tableContainer&&(convert||layoutMode!=null&&layoutMode.intValue()!=1))
		{
			JTabbedPane mainPanel=new JTabbedPane();
			// The grandparent of the table is its scroll pane's container, so the whole scrolled
			// table moves into the new panel.
			mainPanel.addTab("入库物资汇总",mainTable.getParent().getParent());
			mainPanel.addTab("库位操作指令",zlPane);
			if(convert)layoutMode=2;
		}
		else
		{
			JSplitPane mainPanel=new JSplitPane(JSplitPane.VERTICAL_SPLIT,mainTable.getParent().getParent(),zlPane);
			mainPanel.setOneTouchExpandable(true);
			// The divider is placed at the table's preferred viewport height, so the upper half
			// shows the ten rows set in the constructor.
			mainPanel.setDividerLocation(mainTable.getPreferredScrollableViewportSize().height);
			if(convert)layoutMode=1;
		}
		if(convert)
		{
			// Only a toggle stores the mode and removes the first child, the previous layout,
			// before the new panel is added.
			LocalSetting.put(false,storeKey,layoutMode);
			remove(0);
		}
		// Both branches placed zlPane in the new panel, so its parent is that panel; adding it
		// puts the chosen layout into this pane.
		return (Container)add(zlPane.getParent());
	}
	protected void doAdd()
	{
		EditPaneRoot.showDefaultDialog(this,getInsertTitle(),false,
			getIUPane(false));
	}
	Object constructedFromSelectedRow()
	{
		return constructedFromRow(getSelectedRow());
	}
	/**
	 * One column-to-value map per table row, built in row order by MainPaneHelper.
	 */
	public Vector constructedFromTable()
	{
		Vector all=new Vector();
		for(int i=0;i<mainTable.getRowCount();i++)all.add(constructedFromRow(i));		
		return all;
	}
	Map<String,String> constructedFromRow(int row)
	{
		return MainPaneHelper.constructRow(this,row);
	}
	protected void doModify()
	{
		EditPaneRoot.showDefaultDialog(this,getUpdateTitle(),true,
			getIUPane(true));		
	}
	/**
	 * updateSelected true opens IUPane with toAdd false and fills it from the selected row's map.
	 * An add dialog starts empty.
	 */
	protected EditPaneRoot getIUPane(boolean updateSelected)
	{
		RkdMxPane.IUPane pane=new RkdMxPane.IUPane(!updateSelected);
		pane.setMainPane(this);
		if(updateSelected)pane.init(constructedFromSelectedRow());		
		return pane;
	}
	/**
	 * Scans rows from the last to the first for a row with the same cpbh. lpxx and txm are
	 * compared only when otherFields holds them. Example: cpbh P1 with lpxx L2 matches a row
	 * holding P1 and L2. That row is added to the selection and the user's answer to the duplicate
	 * prompt is returned. With no match the result is true.
	 */
	protected boolean checkInsertable(Component parent,String newCpbh,Map<String,String> otherFields)
	{
		RWTableModel tm=mainTableModel;		
		int cpbhColumnIndex=getModelIndexColumn("cpbh");
		int phColumnIndex=-1;
		String newPh=otherFields.get("lpxx");
		if(newPh!=null)phColumnIndex=getModelIndexColumn("lpxx");
		int txmColumnIndex=-1;
		String newTxm=otherFields.get("txm");
		if(newTxm!=null)txmColumnIndex=getModelIndexColumn("txm");
		for(int row=tm.getRowCount()-1;row>=0;row--)
		{
			if(tm.getValueAt(row,cpbhColumnIndex).equals(newCpbh)
				&&(phColumnIndex<0||tm.getValueAt(row,phColumnIndex).equals(newPh))
				&&(txmColumnIndex<0||tm.getValueAt(row,txmColumnIndex).equals(newTxm)))
			{
				mainTable.addRowSelectionInterval(row,row);
				return ZCFixPanel.isSure(parent,"明细中已经存在该物资，是否有必要分多行加入?");
			}
		}
		return true;
	}	
	/**
	 * One confirmation covers the whole selection. Rows are walked from the highest index down so
	 * that removing one row does not shift the indices still to be visited.
	 */
	protected void doDelete()
	{		
		if(!ZCFixPanel.isSure(this,"是否删除选中的入库单明细？"))return;
		int[] selectedRows=getSelectedRows();
		for(int i=selectedRows.length-1;i>=0;i--)
		{
			int row=selectedRows[i];
			String mxbh=(String)getValueAt(row,"mxbh");			
			if(mxbh==null||mxbh.length()==0)
			{
				//该入库单明细尚未保存到数据库
				mainTableModel.removeRow(row);
				continue;
			}
			else if(ClientUtil.doubleValue(getValueAt(row,"yapsl"))!=0)
			{
				// A stored line with a nonzero yapsl stops the loop with a message; lines handled
				// before it stay deleted.
				ZCFixPanel.showMessageDialog(this,"请删除该明细的所有入库安排以后，再对其进行操作");
				return;
			}
			Map arg=new HashMap();
			Object ysdh=getValueAt(row,"ysdh");
			arg.put("ysdh",ysdh);
			arg.put("mxbh",mxbh);
			// Request 3 carries no old object, only the ysdh and mxbh keys of the stored line.
			ObjectFromServlet response=commitRequest(3,new Object[]{null,arg});
			if(!SecureAccesser.isSuccess(response,this))return;
			mainTableModel.removeRow(row);
			// After each server delete the lines are reloaded through the parent for that ysdh.
			rkdPane.getMx().loadData(ysdh);
		}
	}
	/**
	 * Add or edit dialog for one line; toAdd selects which of the two it is.
	 */
	class IUPane extends EditPaneRoot
	{
		private final MaterialComp cbCpbh;
		private final JTextField txtSl;
		private final EditPaneHelper eph;
		public IUPane(boolean toAdd)
		{
			super(toAdd);
			cbCpbh=ObjectFactory.createPmhComp(RkdMxPane.this);
			txtSl=ObjectFactory.createSlTextField();
			eph=new EditPaneHelper(RkdMxPane.this);
			putClientProperty("boundsRecordID",this.getClass().getName());
		}
		/**
		 * Fills the generic fields through eph, then sets the material picker from cpbh and txm so
		 * its derived values match the stored line.
		 */
		protected void init(Object newData)
		{
			super.init(newData);
			Map old=(Map)newData;			
			eph.showFieldsValue(old);
			cbCpbh.setSelectedItem((String)old.get("cpbh"));
			cbCpbh.setTxm((String)old.get("txm"));
		}
		/**
		 * When the main pane is not in insert mode, an edit copies mxbh and ysdh from the selected
		 * line and an add takes ysdh from the parent's selected row. In insert mode neither key is
		 * set here, which leaves save without a server request unless eph supplies mxbh.
		 */
		protected Object getNewData()
		{
			Map nw=new HashMap();
			eph.fetchFieldsValue(nw);
			if(!RkdMxPane.this.isToInsert())
			{
				if(!toAdd)
				{
					nw.put("mxbh",RkdMxPane.this.getValueAtSelected("mxbh"));
					nw.put("ysdh",RkdMxPane.this.getValueAtSelected("ysdh"));
				}
				else//添加明细
				{
					nw.put("ysdh",rkdPane.getValueAtSelected("ysdh"));
				}
			}	
			// The material fields come from the picker rather than from the input fields, so they
			// always match the chosen cpbh.
			nw.put("cpbh",cbCpbh.getSelectedItem());
			nw.put("wzlb",cbCpbh.getWzlb());
			nw.put("cpmc",cbCpbh.getPm());
			nw.put("jldw",cbCpbh.getJldw());
			nw.put("cpgg2",cbCpbh.getCpgg2());
			nw.put("cpgg3",cbCpbh.getCpgg3());
			nw.put("jzl",cbCpbh.getFieldValue("jzl"));
			// New lines start with yapsl "0", which later BigDecimal updates and the delete check
			// can parse.
			if(toAdd)nw.put("yapsl","0");
			return nw;
		}
		/**
		 * The form is built on the picker panel itself. The lpxx input appears only if that column
		 * exists. dj and je appear only if the dj column exists and the dj input was added, and
		 * then Calculator links dj, rksl and je. bz appears only if that column is not hidden.
		 */
		protected JPanel jbInit(AbstractButton cmdSave)
		{
			ZCFixPanel fp=cbCpbh;			
			cbCpbh.setOtherFieldsToFetch(new String[]{"flagLpxx","jzl","txm"});
			if(RkdMxPane.this.findColumn("lpxx")>=0)
			{
				JTextField txtLpxx=ObjectFactory.createLpxxInputField();					
				if(addInputOn(fp,"lpxx",txtLpxx,true))eph.putFieldInput("lpxx",txtLpxx);
				fp.newLine();
			}
			fp.newLine();		
			fp.newLine();
			// The quantity defaults to 1 for every new form.
			txtSl.setText("1");
			addInputOn(fp,"rksl",txtSl,false);			
			eph.putFieldInput("rksl",txtSl);
			if(RkdMxPane.this.findColumn("dj")>=0)
			{
				JTextField txtDj=ObjectFactory.createDjTextField();
				JTextField txtJe=ObjectFactory.createJeTextField();								
				if(addInputOn(fp,"dj",txtDj,true))
				{
					eph.putFieldInput("dj",txtDj);
					addInputOn(fp,"je",txtJe,true);
					eph.putFieldInput("je",txtJe);
					new Calculator(txtDj,txtSl,txtJe);
				}
				
			}
			fp.newLine();
			if(!RkdMxPane.this.isHideColumn(RkdMxPane.this.findColumn("bz")))
			{
				fp.newLine();
				JTextComponent txtBz=ObjectFactory.createBzField();			
				eph.addFieldInput(fp,"bz",txtBz,5,true);
			}
			fp.newLine();
			new TextFieldGroup(new JComponent[]{txtSl,cbCpbh.getCodeBox()},cmdSave);
			return fp;
		}
		protected void clear()
		{
			cbCpbh.clear();
		}
		/**
		 * On an edit with an unchanged cpbh, cpbh is dropped from the map; otherwise the duplicate
		 * check runs, and declining it returns false. Request 2 is sent only when mxbh is
		 * non-empty, that is, for a line already stored; other changes stay local.
		 */
		public boolean save(AbstractButton cmdSave)
		{
			Map<String,String> nw=(Map<String,String>)getNewData();
			String newCpbh=nw.get("cpbh");
			if(!toAdd&&newCpbh.equals(((Map)param).get("cpbh")))nw.remove("cpbh");
			else if(!RkdMxPane.this.checkInsertable(this,newCpbh,nw))return false;			
			String mxbh=nw.get("mxbh");
			ObjectFromServlet response=
				(mxbh==null||"".equals(mxbh))?null:
					RkdMxPane.this.commitRequest(2,new Object[]{param,nw});
			if(response!=null&&!SecureAccesser.isSuccess(response,this))return false;
			if(toAdd)
			{
				RkdMxPane.this.addRow(MainPaneHelper.toTableRow(RkdMxPane.this,nw));
				// rkdmx_input_jls caps the number of rows that can be added in one go, and 0 means
				// no cap. With a cap of 5, adding the fifth row leaves a count of 5, which is not
				// below 5, so save returns true. Below the cap the form is cleared.
				int detailRows=ClientUtil.intValue(ClientUtil.getConfig("rkdmx_input_jls"));
				if(detailRows==0||RkdMxPane.this.getMainTable().getRowCount()<detailRows)clear();else return true;
			}
			else
			{
				MainPaneHelper.updateRow(RkdMxPane.this,nw,RkdMxPane.this.getSelectedRow());
				// Only a stored edit reloads the lines for the parent's selected row.
				if(response!=null)rkdPane.getMx().
					loadData(rkdPane.getDetailArgument(rkdPane.getSelectedRow()));
			}
			// Request failures have already returned, so this gives true for edits and false for
			// adds that cleared the form.
			return response!=null&&!response.isSuccess()||toAdd?false:true;
		}
	}
	/**
	 * Instruction table over cprkzl joined to cprkdmx on mxbh. frjs is sl divided by jzl cast to
	 * INT, and the next column is the remainder sl minus frjs times jzl: if frjs is 2 with sl 25
	 * and jzl 10, the remainder is 5.
	 */
	public class MxKwapPane extends TablePane  implements InstructionExecutable,OrderFilterSetSupport
	{
		/**
		 * WHERE clause of the last load, used as the base for the hide-finished toggle; null means
		 * nothing is loaded.
		 */
		private String lastFilter;
		public MxKwapPane()
		{			
			super(new Object[]{"jlh","pzbh rkdh","mxbh","cpmc","cpbh","lpxx",
								"ykcs","sl frsl","CAST(sl/jzl AS INT) frjs",					      
								new ComboItem("sl-CAST(sl/jzl AS INT)*jzl","零散数量"),
								"ckmc","kwbh",
								"tpbh",new ComboItem("zt","入库状态"),"qczt","zlbh"},
					"cprkzl Z JOIN (SELECT mxbh mxid,cpmc,jzl FROM cprkdmx)M ON mxbh=mxid",
					new boolean[]{true,false,true,true,true,true},"10300007");
			setCatalog(2);
			setOpr(2);
			mainTable.setVisibleRowCount(10);
			hideColumn("jlh");
			hideColumn("ykcs");
			setColumnRenderer("zt",ObjectFactory.createZtRenderer());
			setColumnRenderer("qczt",ObjectFactory.createZtRenderer());			
			hideColumn("ckmc");
			cmdText[2]="修改指令(U)";
			cmdText[3]="删除指令(S)";
			cmdText[4]="标示完成(N)";
			orderFilter="ORDER BY kwbh,cpmc,cpgg1";	//无效
			orderFilter="ORDER BY kwbh,cpmc";
			setMultiSelectionEnabled(true);
			// Loading on the calling thread means query's row-count check runs after the rows are
			// in.
			setLoadDataByAnotherThread(false);
		}
		/**
		 * dhList is a quoted pzbh list; null or empty clears the table and forgets the filter.
		 */
		public void loadAllZl(String dhList)
		{
			if(dhList==null||dhList.length()==0)
			{
				lastFilter=null;
				clearTable();
			}
			else
			{
				lastFilter=new StringBuilder("pzbh IN(").append(dhList).append(")").toString();
				query(new QueryEvent(lastFilter));
			}
		}
		/**
		 * The mxbh list goes into the IN clause as given: "12,15" becomes mxbh IN(12,15).
		 */
		public void loadData(Object mxbhList)
		{
			lastFilter=new StringBuilder("mxbh IN(").append(mxbhList).append(")").toString();
			query(new QueryEvent(lastFilter));
		}
		/**
		 * A result of exactly one row is selected at once, so the commands can act on it without a
		 * click.
		 */
		public void query(QueryEvent e)
		{
			super.query(e);
			if(mainTable.getRowCount()==1)mainTable.selectAll();
		}
		/**
		 * pzbh and rksl come from the aliases rkdh and frsl declared in the column list.
		 */
		Cprkzl constructedFromSelectedRow()
		{
			Cprkzl old=new Cprkzl();
			old.jlh=getValueAtSelected("jlh");
			old.setZlbh((String)getValueAtSelected("zlbh"));
			old.setCkmc((String)getValueAtSelected("ckmc"));
			old.setKwbh((String)getValueAtSelected("kwbh"));
			old.rksl=(String)getValueAtSelected("frsl");
			old.tpbh=(String)getValueAtSelected("tpbh");
			old.mxbh=(String)getValueAtSelected("mxbh");			
			old.pzbh=(String)getValueAtSelected("rkdh");
			old.ykcs=(String)getValueAtSelected("ykcs");
			return old;
		}
		public Vector constructedFromTable()
		{
			Vector all=new Vector();
			for(int i=0;i<mainTable.getRowCount();i++)
				all.add(RkdMxPane.this.constructedFromRow(i));
			return all;
		}
		/**
		 * Finished instructions are refused. The parent row found by pzbh decides the editable
		 * fields: when sflz is "0" only the quantity can be edited, otherwise only kwbh and tpbh.
		 * The enabling must happen before the dialog is shown, because UPane.jbInit reads it.
		 */
		protected void doModify()
		{
			Cprkzl rkzl=constructedFromSelectedRow();
			if(Instruction.FINISHED.equals(getValueAtSelected("zt")))
			{
				ZCFixPanel.showMessageDialog(this,"已经执行完成，不可修改");
				return;
			}
			UPane pane=new UPane();
			int rkdRow=rkdPane.findRkdRow(rkzl.pzbh);
			if("0".equals(rkdPane.getValueAt(rkdRow,"sflz")))
			{
				pane.txtKwbh.setEnabled(false);
				pane.txtTpbh.setEnabled(false);
			}
			else pane.txtRksl.setEnabled(false);
			pane.init(rkzl);
			EditPaneRoot.showDefaultDialog(this,"修改指令",true,pane);
		}
		/**
		 * A finished row only shows a message, so doDelete carries on with the next row. On
		 * success the server returns the line's new values, which are written into the matching
		 * line of the outer table.
		 */
		private void deleteOneRow(int rowIndex,boolean shouldConfirm)
		{
			if(Instruction.FINISHED.equals(getValueAt(rowIndex,"zt")))
			{
				ZCFixPanel.showMessageDialog(this,"已经执行完成，不可删除");
				return;
			}
			Cprkzl old=new Cprkzl();
			old.jlh=getValueAt(rowIndex,"jlh");
			old.pzbh=(String)getValueAt(rowIndex,"rkdh");
			old.mxbh=(String)getValueAt(rowIndex,"mxbh");
			old.setZlbh((String)getValueAt(rowIndex,"zlbh"));
			old.kwbh=(String)getValueAt(rowIndex,"kwbh");
			if(shouldConfirm&&!ZCFixPanel.isSure(this,"是否删除选中的入库指令？"))return;
			ObjectFromServlet response=commitRequest(3,new Object[]{old,null});
			if(!SecureAccesser.isSuccess(response,this))return;
			mainTableModel.removeRow(rowIndex);
			Map newDetailMessage=(Map)response.getReturnedValue();
			int detailRow=RkdMxPane.this.findDetailRow(old.mxbh);
			MainPaneHelper.updateRow(RkdMxPane.this,newDetailMessage,detailRow);			
		}
		protected void doDelete()
		{
			// Walking backward keeps indices valid while rows are removed. Confirmation is asked
			// once before any deletion, and finished rows are skipped with a message.
			int[] selectedRows=getSelectedRows();
			if(selectedRows.length>0&&!ZCFixPanel.isSure(this,"是否删除选中的入库指令？"))return;
			for(int i=selectedRows.length-1;i>=0;i--)
			{
				deleteOneRow(selectedRows[i],false);
			}
		}
		/**
		 * Acts on the selected row's zlbh only, sending request 100/6 with code 5 for the cprkzl
		 * table, then refreshes.
		 */
		protected void doFinish()
		{
			if(Instruction.FINISHED.equals(getValueAtSelected("zt")))
			{
				ZCFixPanel.showMessageDialog(this,"已经执行完成");
				return;
			}
			Object[] zlbhs={(String)getValueAtSelected("zlbh")};
			if(ZCFixPanel.isSure(this,"确定选中首条指令已经入库完成了吗？"))
			{
				ObjectFromServlet response=SecureAccesser.
					commitRequest(100,6,
						new Object[]{new Integer(5), zlbhs,"cprkzl"});
				if(SecureAccesser.isSuccess(response,this))doRefresh();
			}
		}
		/**
		 * A refresh also asks the parent to update its fields, with null arguments.
		 */
		protected void doRefresh()
		{
			super.doRefresh();
			rkdPane.updateSomeField(null,null,null);
		}
		/**
		 * The selected rows' zt cells are checked against FINISHED through ClientUtil before code
		 * 7 is sent with their jlh values.
		 */
		public void cancelFinish(ZCAction action)
		{
			int[] selectedRows=getSelectedRows();
			if(!ClientUtil.
				isCellsValueIn(this,selectedRows,getModelIndexColumn("zt"),Instruction.FINISHED))
			{
				ZCFixPanel.showMessageDialog(this,"不能取消尚未完成的指令");
				return;
			}
			if(!ZCFixPanel.isSure(this,"确定取消完成选中的"+selectedRows.length+"条指令吗？"))return;
			ObjectFromServlet response=SecureAccesser.
				commitRequest(100,6,
					new Object[]{new Integer(7),
						ClientUtil.getFieldValueOfRows(this,selectedRows,"jlh"),"cprkzl"});
			if(SecureAccesser.isSuccess(response,this))doRefresh();
		}
		/**
		 * Edit dialog for one instruction; it is built with toAdd false, so save sends request 2.
		 */
		class UPane extends EditPaneRoot
		{
			private final JTextField txtKwbh=new JTextField(10);
			private final JTextField txtTpbh=new JTextField(10);
			private final JTextField txtRksl=ObjectFactory.createSlTextField();
			public UPane()
			{
				super(false);
			}
			protected void init(Object newData)
			{
				super.init(newData);
				Cprkzl old=(Cprkzl)newData;
				txtRksl.setText(old.rksl);
				txtTpbh.setText(old.tpbh);
				txtKwbh.setText(old.kwbh);
			}
			/**
			 * tpbh is trimmed and upper-cased and kwbh trimmed; rksl is kept as typed and must
			 * parse as a BigDecimal in save.
			 */
			protected Object getNewData()
			{
				Cprkzl nw=new Cprkzl();
				nw.kwbh=txtKwbh.getText().trim();
				nw.tpbh=txtTpbh.getText().trim().toUpperCase();
				nw.rksl=txtRksl.getText();
				return nw;
			}
			/**
			 * Shows either the kwbh and tpbh inputs or the quantity input, following the choice
			 * made in doModify.
			 */
			protected JPanel jbInit(AbstractButton cmdSave)
			{
				ZCFixPanel fp=new ZCFixPanel();
				if(txtKwbh.isEnabled())
				{
					fp.addComToModel(new JLabel(MxKwapPane.this.getString("kwbh")));
					fp.addComToModel(txtKwbh,true);
					fp.newLine();
					fp.addComToModel(new JLabel(MxKwapPane.this.getString("tpbh")));
					fp.addComToModel(txtTpbh,true);
					fp.newLine();
				}
				else
				{
					fp.addComToModel(new JLabel(MxKwapPane.this.getString("sl")));
					fp.addComToModel(txtRksl,true);
					fp.newLine();
				}
				return fp;
			}
			/**
			 * On success the line's amounts move by the change in quantity. Example: yapsl 30,
			 * wapsl 20, old frsl 10, new 15 gives yapsl 35 and wapsl 15. The table is refreshed
			 * only when kwbh or tpbh changed.
			 */
			public boolean save(AbstractButton cmdSave)
			{
				Cprkzl nw=(Cprkzl)getNewData();
				if(nw==null)return false;
				if(!ClientUtil.isValidSalverNo(nw.tpbh))
				{
					ZCFixPanel.showMessageDialog(this,"您输入的托盘号不合要求");
					txtTpbh.requestFocus();
					return false;
				}
				System.out.println(nw.tpbh+"1111111");
				ObjectFromServlet response=MxKwapPane.this.commitRequest(toAdd?1:2,
					new Object[]{param,nw});
				if(SecureAccesser.isSuccess(response,this))
				{
					int row=RkdMxPane.this.findDetailRow(MxKwapPane.this.getValueAtSelected("mxbh"));
					BigDecimal yapsl=new BigDecimal((String)RkdMxPane.this.getValueAt(row,"yapsl"));
					BigDecimal wapsl=new BigDecimal((String)RkdMxPane.this.getValueAt(row,"wapsl"));
					BigDecimal oldSl=new BigDecimal((String)MxKwapPane.this.getValueAtSelected("frsl"));
					BigDecimal newSl=new BigDecimal(nw.rksl);
					yapsl=yapsl.subtract(oldSl).add(newSl);
					wapsl=wapsl.add(oldSl).subtract(newSl);
					RkdMxPane.this.setValueAt(yapsl.toString(),row,"yapsl");
					RkdMxPane.this.setValueAt(wapsl.toString(),row,"wapsl");
					MxKwapPane.this.setValueAtSelected("frsl",newSl.toString());
					Cprkzl old=(Cprkzl)param;
					if(!old.kwbh.equals(nw.kwbh)||!old.tpbh.equals(nw.tpbh))MxKwapPane.this.doRefresh();
				}
				return response.isSuccess();
			}
		}
		/**
		 * For the button with oprID 1, a popup is added with a hide-finished checkbox and an order
		 * item. The checkbox starts selected when defaultFilter is set.
		 */
		protected JButton createDefaultButton(String text,int oprID)
		{
			JButton ret=super.createDefaultButton(text,oprID);
			if(oprID==1&&ret!=null)
			{
				JPopupMenu popup=new JPopupMenu();
				JCheckBoxMenuItem item=
					new JCheckBoxMenuItem("不显示已取出完成的作业指令",!ClientUtil.isNull(defaultFilter));
				JMenuItem item2=new JMenuItem("设定排序字段");
				ActionListener al=new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						if(e.getSource() instanceof JCheckBoxMenuItem)
						{
							JCheckBoxMenuItem item=(JCheckBoxMenuItem)e.getSource();
							// With no loaded filter the checkbox does nothing. Checked, it appends
							// " AND zt!=2", for example pzbh IN('A1') AND zt!=2; unchecked, it
							// reruns lastFilter alone.
							if(lastFilter!=null)
							{
								String newFilter=lastFilter;
								if(item.isSelected())
									newFilter=
										new StringBuilder().append(newFilter).
										append(" AND zt!=2").toString();
								query(new QueryEvent(newFilter));
							}
						}
						else
						{
							// Opens OrderPane on this table, which calls back through the
							// OrderFilterSetSupport methods below.
							EditPaneRoot.showDefaultDialog(MxKwapPane.this,e.getActionCommand(),true,
								new OrderPane(MxKwapPane.this));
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
		 * Three actions, all disabled at first. Their "type" value is what executeSelectedInst
		 * reads to choose the direction of the instruction.
		 */
		protected Action[] getOtherCommands()
		{
			ExecuteAction qctp=new ExecuteAction(this,"取出托盘(Q)");
			qctp.setEnabled(false);
			qctp.putValue("type","拣选出库");
			ExecuteAction back=new ExecuteAction(this,"送入托盘(S)");
			back.setEnabled(false);
			back.setTooltip("拣选送回出库托盘，或者将新入库托盘送入空库位");
			ZCAction cancelFinish=new MethodCallAction("取消完成",this,"cancelFinish");
			cancelFinish.setEnabled(false);
			back.putValue("type","拣选回库");			
			return new Action[]{qctp,back,cancelFinish};
		}		
		/**
		 * cksl sums frsl over every row sharing the selected zlbh; kcsl is the selected row's
		 * ykcs.
		 */
		public void executeSelectedInst(Action action)
		{
			final String CPXX_FIELD=AppContext.fieldOnScreen;
			String type=(String)action.getValue("type");
			String zlbh=(String)getValueAtSelected("zlbh");
			Instruction inst=new Instruction(Integer.parseInt(zlbh));
			boolean sflz="1".equals(rkdPane.getValueAtSelected("sflz"));
			String statusField="zt";
			double cksl=0;
			double kcsl=ClientUtil.doubleValue(getValueAtSelected("ykcs"));
			for(int row=mainTable.getRowCount()-1;row>=0;row--)
			{
				if(zlbh.equals(getValueAt(row,"zlbh")))cksl+=ClientUtil.doubleValue(getValueAt(row,"frsl"));
			}
			if(ClientUtil.isNull(getValueAtSelected("kwbh"))){ZCFixPanel.showMessageDialog(this,"库位号为空");return;}
			StockCell kw=new StockCell((String)getValueAtSelected("kwbh"));
			// Taking out without sflz becomes a whole-pallet move once cksl reaches kcsl: with
			// ykcs 100 and rows of 60 and 40, cksl is 100, which is not below 100. Taking out uses
			// qczt and the cell as source. Otherwise the cell is the target and zt stays the
			// status column. A null type sets neither source nor target.
			if(type!=null)
			{
				if(type.equals("拣选出库"))
				{
					statusField="qczt";
					inst.setType(!sflz&&!(cksl<kcsl)?"整盘出库":"拣选出库");
					inst.setFrom(kw);
				}
				else
				{
					inst.setType(sflz?"入库":"拣选回库");					
					inst.setTo(kw);
				}
			}
			Object nowStatus=getValueAtSelected(statusField);
			if(Instruction.FINISHED.equals(nowStatus))
			{
				ZCFixPanel.showMessageDialog(this,"已经执行完成");
				return;//尚未完成的指令才可以执行
			}
			// An empty status needs confirmation before a forced instruction is sent.
			if("".equals(nowStatus)&&
				!ZCFixPanel.isSure(this,"无需取出托盘，确定要强制下发一条出库作业指令?"))return;
			inst.setCarrier((String)getValueAtSelected("tpbh"));
			List<List> kcxx=new ArrayList<List>(1);
			for(int rowIndex=0,n=mainTableModel.getRowCount();rowIndex<n;rowIndex++)
			{
				if(zlbh.equals(getValueAt(rowIndex,"zlbh")))
				{
					// When CPXX_FIELD is cpbh, cpgg1 or cpmc, the value comes from the instruction
					// row. Otherwise it is read as space-separated field names looked up in the
					// matching line and joined with no separator, so cpbh lpxx with P1 and L2
					// gives P1L2. Exceptions are swallowed, leaving what was built so far.
					String cpxx="";
					String field=CPXX_FIELD;
					if("cpbh".equals(field)||"cpgg1".equals(field)||"cpmc".equals(field))
					{
						cpxx=(String)getValueAt(rowIndex,field);
					}
					else
					{
						int detailRow=RkdMxPane.this.findDetailRow(getValueAt(rowIndex,"mxbh"));
						if(detailRow>=0)
						{
							try
							{
								StringTokenizer fields=new StringTokenizer(field);
								while (fields.hasMoreTokens())
								{
									String fieldValue=(String)RkdMxPane.this.getValueAt(detailRow,fields.nextToken());
									if (fieldValue != null && fieldValue.length() > 0)
										cpxx = new StringBuilder(cpxx).append(fieldValue).toString();
								}
							}
							catch (Exception e) {}
						}
					}
					List row=new ArrayList(6);
					row.add(cpxx);
					BigDecimal sl=new BigDecimal(getValueAt(rowIndex,"frsl").toString());
					System.out.println("BigDecimal:"+getValueAt(rowIndex,"frsl").toString());
					row.add(sl);
					// Index 0, cpxx, is passed as the key. When the call returns true, the row
					// gets four more entries: the parent's zl, rkdh, today's date and null.
					if(ClientUtil.addNoDuplicatedItem(kcxx,row,0))
					{
						row.add(rkdPane.getValueAtSelected("zl"));
						row.add(getValueAt(rowIndex,"rkdh"));
						row.add(ObjectFactory.getToday());
						row.add(null);
					}
				}
			}
			// With sflz, a take-out lists the items in the remark as cpxx＝sl separated by spaces.
			// Otherwise the list is attached to the cell.
			if(sflz&&"拣选出库".equals(inst.getType()))
			{
				StringBuffer remark=new StringBuffer("请追加：");
				for(int n=kcxx.size(),rowIndex=0;rowIndex<n;rowIndex++)
				{
					List row=kcxx.get(rowIndex);
					String cpbh=row.get(0).toString();
					String sl=row.get(1).toString();
					remark.append(cpbh).append('＝').append(sl);
					remark.append(' ');
				}
				inst.setRemark(remark.toString().trim());
			}
			else kw.setKcxx(kcxx);
			ObjectFromServlet response=null;
			inst.setProducer(AppContext.getSelectedEntrance());
			// The facade names the table, the status column and the parent's rkck. On success
			// every row with this zlbh is marked BUSY in that column.
			InstructionFacade instFasade=new InstructionFacade();
			instFasade.setInst(inst);
			instFasade.setTable("cprkzl");
			instFasade.setStatusColumn(statusField);
			instFasade.setCkdm(rkdPane.getValueAtSelected("rkck"));

			response=SecureAccesser.commitRequest(100,2,instFasade);
			if(SecureAccesser.isSuccess(response,this))
			{
				for(int row=0,n=mainTableModel.getRowCount();row<n;row++)
				{
					if(zlbh.equals(getValueAt(row,"zlbh")))
						setValueAt(Instruction.BUSY,row,instFasade.getStatusColumn());
				}
			}				
		}
		/**
		 * The old clause is swapped for the new one inside the last SQL text and the query is
		 * rerun when rows are showing; otherwise the clause is only stored for the next query.
		 */
		public void setOrderFilter(String clause)
		{
			String last=orderFilter;
			orderFilter=clause;
			String oldStmt=pageData.getSqlQuery();
			if(mainTable.getRowCount()>0&&oldStmt!=null)
			{
				String newStmt=oldStmt.replace(last,clause);
				pageData.setSqlQuery(newStmt);
				getQueryResult(newStmt);
			}
		}
		public String getOrderFilter()
		{
			return orderFilter;
		}
		public int getColumnSequence(String field)
		{
			return super.getModelIndexColumn(field);
		}
		/**
		 * Only columns with a width above zero are offered, each with a 1-based model index, so
		 * model index 3 is listed as 4.
		 */
		public void fillOrderableColumns(java.util.List<OrderItem> container)
		{
			TableColumnModel tcm=mainTable.getColumnModel();
			for(int i=0;i<tcm.getColumnCount();i++)
			{
				TableColumn tc=tcm.getColumn(i);
				if(tc.getWidth()>0)
					container.add(new OrderItem(tc.getHeaderValue().toString(),1+tc.getModelIndex()));
			}
		}
	}		
}
