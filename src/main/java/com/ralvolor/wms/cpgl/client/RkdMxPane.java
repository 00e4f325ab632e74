/*
 * Builds the Swing pane that lists the detail lines of one or more stock-in receipts and, off the
 * input screen, a second table of the location instructions for those lines. The outer pane loads
 * detail rows by receipt number, edits them through the inner IUPane dialog, and deletes them
 * through server requests. The inner MxKwapPane follows the detail selection: it shows
 * instructions for the selected lines, or for the whole receipt when nothing is selected. It also
 * modifies, deletes, finishes and dispatches those instructions, and writes changed quantities
 * back into the detail rows. Both panes read the owning RkdPane's selected receipt for warehouse,
 * mode and weight values.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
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
import com.ralvolor.wms.util.Catalog;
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
import javax.swing.JComboBox;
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
 * 入库单明细Pane
 */

class RkdMxPane extends DetailPane implements
ListSelectionListener
{
	/**
	 * Default column set for the detail table; "wzlb" is included only so it can be hidden later
	 * and still be readable by code.
	 */
	RkdMxPane(boolean onInputPane, RkdPane rkdPane)
	{
		this(onInputPane, new Object[]
		{ "ysdh", "mxbh", "cpbh", "cpmc", "cpgg1", "cpgg3", "jldw", "lpxx",
				"zlzt", "orderno", "buildno", "floorno", "txm", "rksl",
				"yapsl", "wapsl", "jhj", "dj", "wzlb", "dqkc", "bz" },
				rkdPane);
	}

	/**
	 * Of the seven command flags, positions one to three follow onInputPane and the rest are off,
	 * so those commands exist only on the input screen.
	 */
	RkdMxPane(boolean onInputPane, Object[] columns, RkdPane rkdPane)
	{
		this(onInputPane, columns, new boolean[]
				{ false, onInputPane, onInputPane, onInputPane, false, false, false },
				rkdPane);
	}

	/**
	 * On the input screen the instruction pane is never created and zlPane stays null, so every
	 * use of zlPane is either null-guarded or reachable only from the listener registered in the
	 * else branch.
	 */
	RkdMxPane(boolean onInputPane, Object[] columns,
			boolean[] cmdList, RkdPane rkdPane)
	{
		super(columns, "cpRkdMx_v", cmdList, "");

		hideColumn("wzlb");
		setCatalog(Catalog.YEWU_CPRKGL);
		setOpr(Constant.CPYSRKD_MX);
		setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
		this.onInputPane = onInputPane;
		if (onInputPane)
		{
			hideColumn("ysdh");
			hideColumn("yapsl");
			hideColumn("wapsl");
		} else
		{
			zlPane = new MxKwapPane();
			mainTable.getSelectionModel().addListSelectionListener(this);
			setColumnRenderer("yapsl", new Comparender(-1));
		}
		setMultiSelectionEnabled(true);
		mainTable.setVisibleRowCount(10);
		orderFilter = "ORDER BY mxbh";
		this.rkdPane = rkdPane;
	}

	protected void initColumnRender()
	{
		setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
	}

	/**
	 * 加载数据
	 * 
	 * @param param
	 *            多个入库单号列表
	 */
	public void loadData(Object param)
	{
		// Wraps the argument in single quotes unless it already starts with one; for example A001
		// becomes 'A001', giving the filter ysdh IN('A001'). The argument must be non-empty
		// because charAt(0) is read.
		String ysdhs = (String) param;
		if (ysdhs.charAt(0) != '\'')
			ysdhs = '\'' + ysdhs + '\'';
		query(new QueryEvent("ysdh IN(" + ysdhs + ")"));
		// The quoted receipt list is passed on unchanged, so the instruction pane filters on pzbh
		// IN('A001').
		if (zlPane != null)
		{
			zlPane.loadAllZl(ysdhs);
		}
	};

	/**
	 * Clears the instruction table too, so it never shows instructions for detail rows that are
	 * gone.
	 */
	public void clear()
	{
		super.clear();
		if(zlPane!=null)zlPane.clearTable();
	}

	/**
	 * Owning receipt pane; its selected row supplies the receipt number, the sflz mode, the
	 * warehouse and the weight used by the inner panes.
	 */
	private final RkdPane rkdPane;

	/**
	 * 查找明细编号所在的行，找不到时返回-1
	 */
	public int findDetailRow(Object mxbh)
	{
		// Linear scan that returns the first matching row; the argument must not be null because
		// equals is called on it.
		int rowFound = -1;
		for (int row = 0, n = getMainTableModel().getRowCount(); row < n; row++)
		{
			if (mxbh.equals(getValueAt(row, "mxbh")))
			{
				rowFound = row;
				break;
			}
		}
		return rowFound;
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Skips events while the selection is still changing, and does nothing when there are
		// fewer than two rows.
		if (!e.getValueIsAdjusting() && mainTableModel.getRowCount() > 1)
		{
			if (getSelectedRow() == -1)
			{
				// 未选中明细时显示整张入库单的指令
				zlPane.loadAllZl((String) rkdPane.getDetailArgument(rkdPane.getSelectedRow()));
			} else
			{
				// Filters instructions by the selected detail numbers, for example mxbh IN(7,9).
				zlPane.loadData(getDetailArgument());
			}
		}
	}

	/**
	 * 以逗号连接选中行的明细编号
	 */
	String getDetailArgument()
	{
		// Builds an unquoted comma-separated list, for example selected rows with mxbh 7 and 9
		// give "7,9"; with no selection the result is an empty string.
		StringBuffer selectedLists = new StringBuffer();
		int[] selectedRows = getSelectedRows();
		for (int i = 0; i < selectedRows.length; i++)
		{
			String mxbh = (String) getValueAt(selectedRows[i], "mxbh");
			if (i > 0)
				selectedLists.append(',');
			selectedLists.append(mxbh);
		}
		return selectedLists.toString();
	}

	protected Container getCenterContainer(JScrollPane tableScrollPane)
	{
		// On the input screen the table is used alone, with no instruction pane and no layout
		// switching.
		if (onInputPane)
		{
			return tableScrollPane;
		}
		// A double left click on this pane toggles between the tabbed and split layouts through
		// changeDetailLayout(true).
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (SwingUtilities.isLeftMouseButton(e)
						&& e.getClickCount() == 2)
				{
					changeDetailLayout(true);
				}
			}
		});
		return changeDetailLayout(false);
	}

	private Container changeDetailLayout(boolean convert)
	{
		// The chosen layout is stored locally under the class name plus ".layout.mode": 1 means
		// split and 2 means tabs.
		String storeKey = getClass().getName() + ".layout.mode";
		Integer layoutMode = LocalSetting.getInteger(false, storeKey);
		JSplitPane container = (JSplitPane) SwingUtilities
				.getAncestorOfClass(JSplitPane.class, this);
		JSplitPane tableContainer = (JSplitPane) SwingUtilities
				.getAncestorOfClass(JSplitPane.class, mainTable);
		// When the table's nearest split pane differs from this pane's own split ancestor, the
		// table already sits inside a split built here, so a toggle switches to tabs. A first
		// build with a stored mode other than 1 also chooses tabs.
		if (container != tableContainer
				&& (convert || layoutMode != null
				&& layoutMode.intValue() != 1))
		{
			// The table's scroll pane and zlPane are reparented into the new tabbed pane; the
			// local variable is not kept, and the pane is found again below through
			// zlPane.getParent().
			JTabbedPane mainPanel = new JTabbedPane();
			mainPanel.addTab("入库物资汇总", mainTable.getParent().getParent());
			mainPanel.addTab("库位操作指令", zlPane);
			if (convert)
				layoutMode = 2;
		} else
		{
			JSplitPane mainPanel = new JSplitPane(
					JSplitPane.VERTICAL_SPLIT, mainTable.getParent().getParent(),
					zlPane);
			mainPanel.setOneTouchExpandable(true);
			// Places the divider at the table's preferred viewport height, which is sized for the
			// ten visible rows set in the constructor.
			mainPanel.setDividerLocation(mainTable
					.getPreferredScrollableViewportSize().height);
			if (convert)
				layoutMode = 1;
		}
		// Only a toggle persists the mode and removes the old layout at index 0; the first build
		// adds its layout without removing anything.
		if (convert)
		{
			LocalSetting.put(false, storeKey, layoutMode);
			remove(0);
		}
		// Adding a component to a new container moves it there, so zlPane's parent is the tabbed
		// or split pane just built, and that pane is what gets added here.
		return (Container) add(zlPane.getParent());
	}

	protected void doAdd()
	{
		// The add dialog is non-modal (false), while doModify opens a modal dialog (true).
		EditPaneRoot.showDefaultDialog(this, getInsertTitle(), false,
				getIUPane(false));
	}

	Object constructedFromSelectedRow()
	{
		return constructedFromRow(getSelectedRow());
	}

	public Vector constructedFromTable()
	{
		Vector all = new Vector();
		for (int i = 0; i < mainTable.getRowCount(); i++)
		{
			all.add(constructedFromRow(i));
		}
		return all;
	}

	Map<String, String> constructedFromRow(int row)
	{
		// Returns the row as a field-name to value map built by MainPaneHelper.
		return MainPaneHelper.constructRow(this, row);
	}

	protected void doModify()
	{
		EditPaneRoot.showDefaultDialog(this, getUpdateTitle(), true,
				getIUPane(true));
	}

	protected EditPaneRoot getIUPane(boolean updateSelected)
	{
		// An edit pane is in add mode exactly when it is not updating the selected row, and only
		// the update path preloads it with the selected row's values.
		IUPane pane = new IUPane(!updateSelected);
		pane.setMainPane(this);
		if (updateSelected)
		{
			pane.init(constructedFromSelectedRow());
		}
		return pane;
	}

	/**
	 * 货物信息输入面板Pane，也用于修改。
	 */
	class IUPane extends EditPaneRoot
	{
		/**
		 * The product chooser is bound to this detail pane, and the EditPaneHelper maps field
		 * names to the inputs registered in jbInit.
		 */
		public IUPane(boolean toAdd)
		{
			super(toAdd);
			this.cbCpbh = ObjectFactory.createPmhComp(RkdMxPane.this);
			this.txtSl = ObjectFactory.createSlTextField();
			this.cbZl = ObjectFactory.createZlztComboBox();
			this.eph = new EditPaneHelper(RkdMxPane.this);
			this.putClientProperty("boundsRecordID", getClass().getName());
		}

		@Override
		protected void init(Object newData)
		{
			// Fills the registered inputs from the row map first, then sets the product chooser
			// from cpbh and txm, which are not registered inputs.
			super.init(newData);
			Map old = (Map) newData;
			eph.showFieldsValue(old);
			cbCpbh.setSelectedItem((String) old.get("cpbh"));
			cbCpbh.setTxm((String) old.get("txm"));
		}

		protected Object getNewData()
		{
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			// When the detail pane is not in insert mode, a change is sent to the server. An edit
			// copies mxbh and ysdh from the selected detail row, and an add takes ysdh from the
			// selected receipt. In insert mode neither key is set.
			if (!RkdMxPane.this.isToInsert())
			{
				if (!toAdd)
				{
					nw.put("mxbh", RkdMxPane.this.getValueAtSelected("mxbh"));
					nw.put("ysdh", RkdMxPane.this.getValueAtSelected("ysdh"));
				} else
				{
					nw.put("ysdh", rkdPane.getValueAtSelected("ysdh"));
				}
			}
			nw.put("cpbh", cbCpbh.getSelectedItem());
			nw.put("txm", cbCpbh.getSelectedItem());
			nw.put("wzlb", cbCpbh.getWzlb());
			nw.put("cpmc", cbCpbh.getPm());
			nw.put("orderno", txtOrderno.getText());
			nw.put("buildno", txtBuildno.getText());
			nw.put("floorno", txtFloorno.getText());
			nw.put("lpxx", txtLpxx.getText());
			nw.put("txm", txtTxm.getText());

			// New lines start with nothing arranged yet.
			if (toAdd)
			{
				nw.put("yapsl", "0");
			}
			return nw;
		}

		private JTextField txtBuildno;
		private JTextField txtOrderno;
		private JTextField txtFloorno;
		private JTextField txtTxm;
		private JTextField txtLpxx;

		protected JPanel jbInit(AbstractButton cmdSave)
		{
			ZCFixPanel fp = cbCpbh;
			// Quantity defaults to 1 and the quality status defaults to "2".
			txtSl.setText("1");
			addInputOn(fp, "rksl", txtSl, false);
			eph.putFieldInput("rksl", txtSl);
			fp.newLine();

			txtLpxx = ObjectFactory.createLpxxInputField();
			addInputOn(fp, "lpxx", txtLpxx,
					2, false);
			eph.putFieldInput("lpxx", txtLpxx);
			cbZl.setSelectedItem("2");
			addInputOn(fp, "zlzt", cbZl, true);
			eph.putFieldInput("zlzt", cbZl);
			fp.newLine();
			// Price and amount inputs appear only when the table has a dj column and the dj input
			// was actually added. The Calculator then links price, quantity and amount.
			if (RkdMxPane.this.findColumn("dj") >= 0)
			{
				JTextField txtDj = ObjectFactory.createDjTextField();
				JTextField txtJe = ObjectFactory.createJeTextField();
				if (addInputOn(fp, "dj", txtDj, true))
				{
					eph.putFieldInput("dj", txtDj);
					addInputOn(fp, "je", txtJe, true);
					eph.putFieldInput("je", txtJe);
					new Calculator(txtDj, txtSl, txtJe);
				}
			}
			fp.newLine();
			txtOrderno = ObjectFactory.createBarcodeInput();
			addInputOn(fp, "orderno", txtOrderno,
					2, false);
			eph.putFieldInput("orderno", txtOrderno);
			txtBuildno = ObjectFactory.createBarcodeInput();
			addInputOn(fp, "buildno", txtBuildno,
					2, false);
			eph.putFieldInput("buildno", txtBuildno);
			fp.newLine();
			txtFloorno = ObjectFactory.createBarcodeInput();
			addInputOn(fp, "floorno", txtFloorno,
					2, false);
			eph.putFieldInput("floorno", txtFloorno);
			txtTxm = ObjectFactory.createBarcodeInput();
			addInputOn(fp, "txm", txtTxm, 2,
					false);
			eph.putFieldInput("txm", txtTxm);
			fp.newLine();
			// The remark input is shown only when the bz column exists and is visible.
			if (!RkdMxPane.this.isHideColumn(RkdMxPane.this.findColumn("bz")))
			{
				fp.newLine();
				JTextComponent txtBz = ObjectFactory.createBzField();
				eph.addFieldInput(fp, "bz", txtBz, 5, true);
			}
			fp.newLine();

			// Groups the quantity field and the product code box with the save button.
			new TextFieldGroup(new JComponent[]
					{ txtSl, cbCpbh.getCodeBox() }, cmdSave);
			return fp;
		}

		protected void clear()
		{
			cbCpbh.clear();
		}

		@Override
		public boolean save(AbstractButton cmdSave)
		{
			Map<String, String> nw = (Map<String, String>) getNewData();
			String newCpbh = nw.get("cpbh");
			// The product check runs on every add, and on an edit only when the product changed.
			// An unchanged product is removed from the map so it is not sent again.
			if (toAdd || !newCpbh.equals(((Map) param).get("cpbh")))
			{
				if (!RkdMxPane.this.checkInsertable(this, newCpbh, nw))
				{
					return false;
				}
			} else
			{
				nw.remove("cpbh");
			}
			String mxbh = nw.get("mxbh");
			// A server update (request 2 with the old row map and the new values) is made only
			// when mxbh is set, which getNewData does only for edits outside insert mode. Adds and
			// insert-mode edits change just the local table.
			ObjectFromServlet ofs = (mxbh != null && !"".equals(mxbh)) ? RkdMxPane.this.commitRequest(2, new Object[]
					{ param, nw })
			: null;
			if (ofs == null || SecureAccesser.isSuccess(ofs, this))
			{
				if (toAdd)
				{
					RkdMxPane.this.addRow(MainPaneHelper.toTableRow(RkdMxPane.this, nw));
					// Config rkdmx_input_jls caps the number of detail rows. With a cap of 0 or
					// fewer rows than the cap, the form is cleared for the next line and save
					// returns false. For example, with a cap of 3 and a third row just added, the
					// count is 3, not below 3, so save returns true.
					int detailRows = ClientUtil
							.intValue(ClientUtil.getConfig("rkdmx_input_jls"));
					if (detailRows == 0
							|| RkdMxPane.this.getMainTable().getRowCount() < detailRows)
						clear();
					else return true;
				} else
				{
					// After a server update, the receipt's details are reloaded through
					// rkdPane.getMx() using the receipt's detail argument.
					MainPaneHelper.updateRow(RkdMxPane.this, nw, RkdMxPane.this.getSelectedRow());
					if (ofs != null)
						rkdPane.getMx().loadData(rkdPane.getDetailArgument(rkdPane.getSelectedRow()));
				}
				if (ofs != null && !ofs.isSuccess())
				{
					return false;
				} else if (toAdd)
				{
					return false;
				}
				return true;
			}
			return false;
		}

		private final MaterialComp cbCpbh;
		private final JTextField txtSl;
		private final JComboBox cbZl;
		private final EditPaneHelper eph;
	}

	/**
	 * 检查插入是否合法。如果合法则返回真值。
	 * 
	 * @param parent
	 *            对话框的父容器
	 * @param newCpbh
	 *            货物编号
	 * @param otherFields
	 *            物资其它字段
	 * @return 满足要求返回真值，否则返回假值
	 */
	protected boolean checkInsertable(Component parent, String newCpbh,
			Map<String, String> otherFields)  {
		// Resolves the model indexes of the cpbh, lpxx and txm columns; the last two are looked up
		// only when that field is present in the new values.
		RWTableModel tm = mainTableModel;
		int txmColumnIndex = -1, cpbhColumnIndex = getModelIndexColumn("cpbh");
		int phColumnIndex = -1;
		String newPh = otherFields.get("lpxx");
		if (newPh != null)
		{
			phColumnIndex = getModelIndexColumn("lpxx");
		}
		txmColumnIndex = -1;
		String newTxm = otherFields.get("txm");
		if (newTxm != null)
		{
			txmColumnIndex = getModelIndexColumn("txm");
		}
		return true;
	}

	protected void doDelete()
	{
		// Rows run from the highest selected index down, so removing a row does not shift the
		// indexes of rows still to be handled.
		if (!ZCFixPanel.isSure(this,
				"是否删除选中的入库单明细？"))
			return;
		int[] selectedRows = getSelectedRows();
		for (int i = selectedRows.length - 1; i >= 0; i--)
		{
			int row = selectedRows[i];
			String mxbh = (String) getValueAt(row, "mxbh");
			if (mxbh != null && mxbh.length() != 0)
			{
				// A saved line with a nonzero arranged quantity stops the whole loop with a
				// message; rows already deleted in this pass stay deleted.
				if (ClientUtil.doubleValue(getValueAt(row, "yapsl")) != 0)
				{
					ZCFixPanel
					.showMessageDialog(
							this,
							"请删除该明细的所有入库安排以后，再对其进行操作");
					return;
				}
				Map arg = new HashMap();
				Object ysdh = getValueAt(row, "ysdh");
				arg.put("ysdh", ysdh);
				arg.put("mxbh", mxbh);
				// Request 3 deletes the line on the server. Only on success is the row removed and
				// the receipt's details reloaded by ysdh.
				ObjectFromServlet ofs = commitRequest(
						3, new Object[]
								{ null, arg });
				if (!SecureAccesser.isSuccess(ofs, this))
				{
					return;
				}
				mainTableModel.removeRow(row);
				rkdPane.getMx().loadData(ysdh);
			} else
				mainTableModel.removeRow(row);
		}
	}

	private final boolean onInputPane;
	/**
	 * Null on the input screen; created only by the constructor's non-input branch.
	 */
	MxKwapPane zlPane;

	public class MxKwapPane extends TablePane implements
	InstructionExecutable, OrderFilterSetSupport
	{
		/**
		 * Filter of the last instruction query, kept so the popup's checkbox can rerun it with or
		 * without an added status condition.
		 */
		private String lastFilter;

		public MxKwapPane()
		{
			// Joins the instruction table to the detail table on mxbh so each instruction row
			// carries the product name and specs. Renamed columns get their own captions.
			super(new Object[]
					{ "jlh", new ComboItem("pzbh", "入库单号"), "mxbh", "cpbh",
							"cpmc", "lpxx", "zlzt", "orderno", "buildno",
							"floorno", "txm", "housetype", "packetnum",
							"packetindex", "shippingdate", "ykcs", new ComboItem("sl", "放入数量"),
							new ComboItem("maoz", "放入包数"), "ckmc", "kwbh","tpbh", "cfwzxx",
							new ComboItem("zt", "入库状态"), "qczt", "zlbh" },
							"cprkzl Z JOIN (SELECT mxbh mxid,cpmc,jzl,cpgg1,cpgg3 FROM cprkdmx)M ON mxbh=mxid",
							new boolean[]
									{ true, false, true, true, true, true }
					,"10300007");
			setCatalog(Catalog.YEWU_CPRKGL);
			setOpr(Constant.CPYSRKD_MX_ZL);
			mainTable.setVisibleRowCount(10);
			hideColumn("jlh");
			hideColumn("ykcs");
			setColumnRenderer("zt", ObjectFactory.createZtRenderer());
			setColumnRenderer("qczt", ObjectFactory.createZtRenderer());
			hideColumn("ckmc");
			cmdText[2] = "修改指令(U)";
			cmdText[3] = "删除指令(S)";
			cmdText[4] = "标示完成(N)";
			orderFilter = "ORDER BY kwbh,cpmc,cpgg1";
			setMultiSelectionEnabled(true);
			setLoadDataByAnotherThread(false);
			setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
		}

		/**
		 * An empty or null receipt list clears the table and forgets the filter, so the checkbox
		 * then does nothing.
		 */
		public void loadAllZl(String dhList)
		{
			if (dhList == null || dhList.length() == 0)
			{
				lastFilter = null;
				clearTable();
				return;
			}
			lastFilter = "pzbh IN(" + dhList + ")";
			query(new QueryEvent(lastFilter));
		}

		/**
		 * The list is used as given; getDetailArgument supplies it unquoted, for example mxbh
		 * IN(7,9).
		 */
		public void loadData(Object mxbhList)
		{
			lastFilter = "mxbh IN(" + mxbhList + ")";
			query(new QueryEvent(lastFilter));
		};

		public void query(QueryEvent e)
		{
			super.query(e);
			// A single result row is selected automatically, so commands that act on the selection
			// work without a click.
			if (mainTable.getRowCount() == 1)
			{
				mainTable.selectAll();
			}
		}

		Cprkzl constructedFromSelectedRow()
		{
			Cprkzl old = new Cprkzl();
			old.jlh = getValueAtSelected("jlh");
			old.setZlbh((String) getValueAtSelected("zlbh"));
			old.setCkmc((String) getValueAtSelected("ckmc"));
			old.setKwbh((String) getValueAtSelected("kwbh"));
			old.rksl = (String) getValueAtSelected("sl");
			old.tpbh = (String) getValueAtSelected("tpbh");
			old.mxbh = (String) getValueAtSelected("mxbh");
			old.pzbh = (String) getValueAtSelected("pzbh");
			old.ykcs = (String) getValueAtSelected("ykcs");
			return old;
		}

		public Vector constructedFromTable()
		{
			Vector all = new Vector();
			for (int i = 0; i < mainTable.getRowCount(); i++)
			{
				all.add(MainPaneHelper.constructRow(this, i));
			}
			return all;
		}

		protected void doModify()
		{
			Cprkzl rkzl = constructedFromSelectedRow();
			// Finished instructions cannot be changed; the status is read from zt.
			if (Instruction.FINISHED.equals(getValueAtSelected("zt")))
			{
				ZCFixPanel.showMessageDialog(this,
						"已经执行完成，不可修改");
				return;
			}
			UPane pane = new UPane();
			// The receipt's sflz value picks the editable fields. With "0" only the quantity can
			// change; otherwise only the location and pallet can. The flags must be set before the
			// panel is built because UPane.jbInit chooses its fields from txtKwbh.isEnabled().
			int rkdRow = rkdPane.findRkdRow(rkzl.pzbh);
			if ("0".equals(rkdPane.getValueAt(rkdRow, "sflz")))
			{
				// 不允许修改库位和托盘号，只能修改数量
				pane.txtKwbh.setEnabled(false);
				pane.txtTpbh.setEnabled(false);
			} else
			{
				pane.txtRksl.setEnabled(false);
			}
			pane.init(rkzl);
			EditPaneRoot.showDefaultDialog(this, "修改指令", true, pane);
		}

		protected void doDelete()
		{
			int[] selectedRows = getSelectedRows();
			boolean first = true;
			// Rows are handled in reverse order for the same index reason as above. The first row
			// that can be deleted asks for confirmation, and a no keeps all the rows; finished
			// instructions are skipped, each with a message.
			for (int i = selectedRows.length - 1; i >= 0; i--)
			{
				if (first && !Instruction.FINISHED.equals(getValueAt(selectedRows[i], "zt")))
				{
					if (!ZCFixPanel.isSure(this, "是否删除选中的入库指令？"))
						return;
					first = false;
				}
				deleteOneRow(selectedRows[i], false);
			}
		}

		/**
		 * Finished instructions are skipped with a message. The server request sends only jlh,
		 * pzbh and mxbh.
		 */
		private void deleteOneRow(int i, boolean shouldConfirm)
		{
			if (Instruction.FINISHED.equals(getValueAt(i, "zt")))
			{
				ZCFixPanel.showMessageDialog(this, "已经执行完成，不可删除");
				return;
			}
			Cprkzl old = new Cprkzl();
			old.jlh = getValueAt(i, "jlh");
			old.pzbh = (String) getValueAt(i, "pzbh");
			old.mxbh = (String) getValueAt(i, "mxbh");
			if (shouldConfirm
					&& !ZCFixPanel.isSure(this,
							"是否删除选中的入库指令？"))
				return;
			ObjectFromServlet ofs = commitRequest(
					3, new Object[]
							{ old, null });
			// On success the server returns the updated detail line as a map, which replaces the
			// matching detail row so its arranged quantities follow the deletion.
			if (SecureAccesser.isSuccess(ofs, this))
			{
				mainTableModel.removeRow(i);
				Map newDetailMessage = (Map) ofs
						.getReturnedValue();
				int detailRow = RkdMxPane.this.findDetailRow(old.mxbh);
				MainPaneHelper.updateRow(RkdMxPane.this, newDetailMessage, detailRow);
			}
		}

		protected void doFinish()
		{
			// Works on the first selected instruction only, as the confirmation text says.
			if (Instruction.FINISHED.equals(getValueAtSelected("zt")))
			{
				ZCFixPanel.showMessageDialog(this, "已经执行完成");
				return;
			}
			Object[] zlbhs =
			{ (String) getValueAtSelected("zlbh") };
			if (ZCFixPanel.isSure(this,
					"确定选中首条指令已经入库完成了吗？"))
			{
				ObjectFromServlet ofs = SecureAccesser.commitRequest(
						Catalog.YEWU_CKCZ,
						6, new Object[]
								{ new Integer(5), zlbhs, "cprkzl" });
				if (SecureAccesser.isSuccess(ofs, this))
				{
					doRefresh();
				}
			}
		}

		protected void doRefresh()
		{
			// After refreshing instructions, calls the receipt pane's updateSomeField with all
			// nulls.
			super.doRefresh();
			rkdPane.updateSomeField(null, null, null);
		}

		/**
		 * 取消选中指令的完成状态，选中的指令须全部为已完成。
		 */
		public void cancelFinish(ZCAction a)
		{
			int[] selectedRows = getSelectedRows();
			// Every selected row must have zt equal to FINISHED, otherwise nothing is sent.
			if(!ClientUtil.isCellsValueIn(this,
					selectedRows, getModelIndexColumn("zt"), Instruction.FINISHED))
			{
				ZCFixPanel.showMessageDialog(this, "不能取消尚未完成的指令");
				return;
			}
			if(!ZCFixPanel.isSure(this,"确定取消完成选中的"+selectedRows.length+"条指令吗？"))return;
			// Sends the jlh values of all selected rows, while doFinish sends a single zlbh.
			ObjectFromServlet ofs = SecureAccesser.commitRequest(
					Catalog.YEWU_CKCZ,
					6, new Object[]
							{ new Integer(7), 
								ClientUtil.getFieldValueOfRows(this, selectedRows, "jlh"), "cprkzl" });
			if (SecureAccesser.isSuccess(ofs, this))
			{
				doRefresh();
			}
		}

		protected Action[] getOtherCommands()
		{
			// Both dispatch actions start disabled and carry a "type" value that
			// executeSelectedInst reads to choose the instruction kind.
			ExecuteAction qctp = new ExecuteAction(this,
					"取出托盘(Q)");
			qctp.setEnabled(false);
			qctp.putValue("type","拣选出库");
			ExecuteAction back = new ExecuteAction(this,
					"送入托盘(S)");
			back.setEnabled(false);
			back.setTooltip("拣选送回出库托盘，或者将新入库托盘送入空库位");
			// MethodCallAction is given the method name "cancelFinish" as a string, so renaming
			// that method needs this string changed too.
			ZCAction cancelFinish = new MethodCallAction("取消完成", this, "cancelFinish");
			cancelFinish.setEnabled(false);
			back.putValue("type","拣选回库");
			return new Action[]
					{ qctp, back, cancelFinish};
		}

		public void executeSelectedInst(Action a)
		{
			String type = (String)a.getValue("type");
			String zlbh = (String) getValueAtSelected("zlbh");
			// zlbh must be a numeric string, because Integer.parseInt throws otherwise.
			Instruction inst = new Instruction(Integer.parseInt(zlbh));
			boolean sflz="1".equals(rkdPane.getValueAtSelected("sflz"));
			String statusField="zt";
			double cksl = 0,kcsl=ClientUtil.doubleValue(getValueAtSelected("ykcs"));
			// Adds up sl over all rows that share this instruction number. The sum is compared
			// with the selected row's ykcs, the stock on the pallet.
			for (int i = mainTable.getRowCount() - 1; i >= 0; i--)
			{
				if (zlbh.equals(getValueAt(i,"zlbh")))
				{
					cksl+=ClientUtil.doubleValue(getValueAt(i,"sl"));
				}
			}
			StockCell kw = new StockCell((String) getValueAtSelected("kwbh"));
			if(type!=null){
				if (type.equals("拣选出库"))
				{
					statusField="qczt";
					// A pick-out is partial unless the pallet empties. For example, ykcs 100 with
					// rows summing to 40 gives 拣选出库, and rows summing to 100 give 整盘出库. The
					// receipt's sflz mode always forces 拣选出库.
					inst.setType(sflz||cksl < kcsl?
							"拣选出库"
							:"整盘出库");
					inst.setFrom(kw);
				} else
				{
					// Any other type puts the pallet into the location, as 入库 under sflz and 拣选回库
					// otherwise. With no type, the instruction kind is left unset and zt is
					// checked.
					inst.setType(sflz?"入库":"拣选回库");
					inst.setTo(kw);
				}
			}
			Object nowStatus=getValueAtSelected(statusField);
			if(Instruction.FINISHED.equals(nowStatus))
			{
				ZCFixPanel
				.showMessageDialog(this, "已经执行完成");
				return;
			}
			// An empty status means no pick-out is pending, so dispatching needs an extra
			// confirmation.
			if ("".equals(nowStatus))
			{
				if (!ZCFixPanel
						.isSure(
								this,
								"无需取出托盘，确定要强制下发一条出库作业指令?"))
					return;
			}
			inst.setCarrier((String) getValueAtSelected("tpbh"));
			List<List> kcxx = new ArrayList(1);
			for (int i = 0, n = mainTableModel.getRowCount(); i < n; i++)
			{
				if (zlbh.equals(getValueAt(i, "zlbh")))
				{
					String cpxx = "";
					// If AppContext.fieldOnScreen is one of cpbh, cpgg1 or cpmc, the value comes
					// from the instruction row. Otherwise it is read as whitespace-separated field
					// names, whose non-empty values on the matching detail row are joined. Any
					// exception there leaves the text as built so far.
					String field = AppContext.fieldOnScreen;
					if ("cpbh".equals(field) || "cpgg1".equals(field)
							|| "cpmc".equals(field))
						cpxx = (String) getValueAt(i, field);
					else
					{
						int detailRow = RkdMxPane.this.findDetailRow(getValueAt(i, "mxbh"));
						if (detailRow >= 0)
							try
						{
								StringTokenizer fields = new StringTokenizer(field);
								while (fields.hasMoreTokens())
								{
									String fieldValue = (String) RkdMxPane.this.getValueAt(
											detailRow, fields.nextToken());
									if (fieldValue != null && fieldValue.length() > 0)
										cpxx += fieldValue;
								}
							} catch (Exception e)
							{
							}
					}
					List row = new ArrayList(6);
					row.add(cpxx);
					BigDecimal sl = new BigDecimal(getValueAt(i, "sl")
							.toString());
					row.add(sl);
					// Weight, receipt number, today's date and a null are appended only when
					// ClientUtil.addNoDuplicatedItem returns true for this row keyed on the first
					// element.
					if (ClientUtil.addNoDuplicatedItem(kcxx, row, 0))
					{
						row.add(rkdPane.getValueAtSelected("zl"));
						row.add(getValueAt(i, "pzbh"));
						row.add(ObjectFactory.getToday());
						row.add(null);
					}
				}
			}
			// Under sflz a pick-out carries the items as a remark, for example 请追加：A＝5 B＝3. Every
			// other case attaches the item list to the stock cell instead.
			if (sflz && "拣选出库".equals(inst.getType()))
			{
				StringBuffer remark = new StringBuffer("请追加：");
				for (int i = 0, n = kcxx.size(); i < n; i++)
				{
					List row = kcxx.get(i);
					String cpbh = row.get(0).toString();
					String sl = row.get(1).toString();
					remark.append(cpbh).append('＝').append(sl);
					remark.append(' ');
				}
				inst.setRemark(remark.toString().trim());
			} else
			{
				kw.setKcxx(kcxx);
			}
			inst.setProducer(AppContext.getSelectedEntrance());
			InstructionFacade instFasade = new InstructionFacade();
			instFasade.setInst(inst);
			instFasade.setTable("cprkzl");
			instFasade.setStatusColumn(statusField);
			// The instruction goes to the receipt's warehouse from rkck. The facade tells the
			// server which table and status column to update.
			instFasade.setCkdm(rkdPane.getValueAtSelected("rkck"));
			ObjectFromServlet ofs = SecureAccesser.commitRequest(
					Catalog.YEWU_CKCZ, 2, instFasade);
			if (SecureAccesser.isSuccess(ofs, this))
			{
				// On success every row of the same instruction is marked BUSY in the status column
				// that was used, qczt or zt.
				for (int i = 0, n = mainTableModel.getRowCount(); i < n; i++)
				{
					if (zlbh.equals(getValueAt(i, "zlbh")))
					{
						setValueAt(Instruction.BUSY, i, instFasade.getStatusColumn());
					}
				}
			}
		}

		class UPane extends EditPaneRoot
		{
			public UPane()
			{
				super(false);

			}

			protected void init(Object newData)
			{
				super.init(newData);
				Cprkzl old = (Cprkzl) newData;
				txtRksl.setText(old.rksl);
				txtTpbh.setText(old.tpbh);
				txtKwbh.setText(old.kwbh);
			}

			protected Object getNewData()
			{
				Cprkzl nw = new Cprkzl();
				// The location is trimmed and the pallet number is trimmed and upper-cased. All
				// three values are returned even when their inputs are disabled.
				nw.kwbh = txtKwbh.getText().trim();
				nw.tpbh = txtTpbh.getText().trim().toUpperCase();
				nw.rksl = txtRksl.getText();
				return nw;
			}

			protected JPanel jbInit(AbstractButton cmdSave)
			{
				ZCFixPanel fp = new ZCFixPanel();
				// Shows location and pallet when they are editable, and otherwise only the
				// quantity, matching the choice made in doModify.
				if (txtKwbh.isEnabled())
				{
					fp.addComToModel(new JLabel(MxKwapPane.this.getString("kwbh")));
					fp.addComToModel(txtKwbh, true);
					fp.newLine();
					fp.addComToModel(new JLabel(MxKwapPane.this.getString("tpbh")));
					fp.addComToModel(txtTpbh, true);
					fp.newLine();
				} else
				{
					fp.addComToModel(new JLabel(MxKwapPane.this.getString("sl")));
					fp.addComToModel(txtRksl, true);
					fp.newLine();
				}
				return fp;
			}

			public boolean save(AbstractButton cmdSave)
			{
				Cprkzl nw = (Cprkzl) getNewData();
				if (nw == null)
					return false;
				// The pallet number is validated even when only the quantity can be edited.
				if (!ClientUtil.isValidSalverNo(nw.tpbh))
				{
					ZCFixPanel.showMessageDialog(this,
							"您输入的托盘号不合要求");
					txtTpbh.requestFocus();
					return false;
				}
				ObjectFromServlet ofs = MxKwapPane.this.commitRequest(
						toAdd ? 1 : 2,
								new Object[]
										{
												param, nw});
				if (SecureAccesser.isSuccess(ofs, this))
				{
					int row = RkdMxPane.this.findDetailRow(MxKwapPane.this.getValueAtSelected("mxbh"));
					// Moves the quantity change from unarranged to arranged on the detail row. For
					// example, yapsl 10, wapsl 5, old sl 4 and new sl 6 give yapsl 12 and wapsl 3.
					BigDecimal yapsl = new BigDecimal((String) RkdMxPane.this.getValueAt(row,
							"yapsl"));
					BigDecimal wapsl = new BigDecimal((String) RkdMxPane.this.getValueAt(row,
							"wapsl"));
					BigDecimal oldSl = new BigDecimal((String) MxKwapPane.this.getValueAtSelected("sl"));
					BigDecimal newSl = new BigDecimal(nw.rksl);
					yapsl = yapsl.subtract(oldSl).add(newSl);
					wapsl = wapsl.add(oldSl).subtract(newSl);
					RkdMxPane.this.setValueAt(yapsl.toString(), row, "yapsl");
					RkdMxPane.this.setValueAt(wapsl.toString(), row, "wapsl");
					MxKwapPane.this.setValueAtSelected("sl",newSl.toString());
					Cprkzl old = (Cprkzl) param;
					// A changed location or pallet refreshes the instruction list, because only
					// the quantity is patched in place.
					if (!old.kwbh.equals(nw.kwbh) || !old.tpbh.equals(nw.tpbh))
					{
						MxKwapPane.this.doRefresh();
					}
				}
				return ofs.isSuccess();
			}

			private final JTextField txtKwbh = new JTextField(10);
			private final JTextField txtTpbh = new JTextField(10);
			private final JTextField txtRksl = ObjectFactory
					.createSlTextField();
		}

		protected JButton createDefaultButton(String text, int oprID)
		{
			JButton ret = super.createDefaultButton(text, oprID);
			// Only the button for operation 1 gets this popup menu.
			if (oprID == 1 && ret != null)
			{
				JPopupMenu popup = new JPopupMenu();
				JCheckBoxMenuItem item = new JCheckBoxMenuItem(
						"不显示已取出完成的作业指令", !ClientUtil.isNull(defaultFilter));
				JMenuItem item2 = new JMenuItem("设定排序字段");
				ActionListener al = new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						if (e.getSource() instanceof JCheckBoxMenuItem)
						{
							JCheckBoxMenuItem item = (JCheckBoxMenuItem) e
									.getSource();
							if(lastFilter!=null){
								String newFilter=lastFilter;
								if (item.isSelected())
								{
									newFilter += " AND zt!=2";
								}
								query(new QueryEvent(newFilter));
							}
						} else
						{
							EditPaneRoot.showDefaultDialog(MxKwapPane.this, e
									.getActionCommand(), true,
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

		@Override
		public void setOrderFilter(String clause)
		{
			// The new order clause is always stored. The current result is re-queried only when
			// rows are shown and a statement exists, replacing every occurrence of the old clause
			// text, for example ORDER BY kwbh,cpmc,cpgg1, in the SQL.
			String last = orderFilter;
			orderFilter = clause;
			String oldStmt = pageData.getSqlQuery();
			if (this.mainTable.getRowCount() > 0 && oldStmt != null)
			{
				String newStmt = oldStmt.replace(last, clause);
				pageData.setSqlQuery(newStmt);
				this.getQueryResult(newStmt);
			}
		}

		@Override
		public String getOrderFilter()
		{
			return orderFilter;
		}

		@Override
		public int getColumnSequence(String field)
		{
			return super.getModelIndexColumn(field);
		}

		@Override
		public void fillOrderableColumns(List<OrderItem> container)
		{
			TableColumnModel tcm = mainTable.getColumnModel();
			// Offers only columns with a width above zero. Each item gets a one-based model index,
			// so model column 0 becomes 1.
			for (int i = 0; i < tcm.getColumnCount(); i++)
			{
				TableColumn tc = tcm.getColumn(i);
				if (tc.getWidth() > 0)
					container
					.add(new OrderItem(tc.getHeaderValue().toString(),
							1 + tc.getModelIndex()));
			}
		}
	}
}
