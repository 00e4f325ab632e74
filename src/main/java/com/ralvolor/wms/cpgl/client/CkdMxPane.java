/*
 * Shows the lines of an outbound order from ckdmx_v under a parent CkdPane, in one of two modes
 * fixed at construction. In input mode, lines are edited only in the local table: IPane adds a
 * line, UPane changes one, a clipboard paste adds several, and CpmxPane picks rows of available
 * stock. In browse mode a second table, MxKwapPane, lists the location instructions from ckzl and
 * reloads whenever the line selection changes. From there instructions can be changed, deleted,
 * dispatched, finished or un-finished through server requests. Those results are written back into
 * the yapsl and wapsl cells of the matching line.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.LocalSetting;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.swing.table.BooleanCellEditor;
import com.usun.swing.table.BooleanCellRenderer;
import com.usun.swing.table.ColorRenderer;
import com.usun.swing.table.Comparender;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.cpgl.data.Ckzl;
import com.ralvolor.wms.gui.DoubleClickAction;
import com.ralvolor.wms.gui.MaterialComp;
import com.ralvolor.wms.gui.OrderFilterSetSupport;
import com.ralvolor.wms.gui.OrderItem;
import com.ralvolor.wms.gui.OrderPane;
import com.solrinix.frame.client.TableClickListener;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.gui.VendorChooseComponent;
import com.ralvolor.wms.stock.client.ExecuteAction;
import com.ralvolor.wms.stock.client.InstructionExecutable;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.CloseAction;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.CellEditorListener;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.GenericEditor;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.TableTransferable;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.TextFocusGainedListener;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.util.ResourceLoader;
import com.solrinix.util.ZCToolKits;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * Registered as a table-model listener in input mode, or as a selection listener of its own table
 * in browse mode, never both.
 */
class CkdMxPane extends DetailPane implements ListSelectionListener, TableModelListener {
	/**
	 * Chooses between input mode and browse mode; it cannot change after construction.
	 */
	private final boolean onInputPane;

	/**
	 * Stays null in input mode, so every method that uses it checks for null first.
	 */
	MxKwapPane zlPane;
	/**
	 * The parent order pane; it supplies the catalog, the selected order number and the order's
	 * ckck, sflz and cklx values.
	 */
	protected final CkdPane ckdPane;
	/** 显示于输入面板/编辑面板中的状态选项 */
	JComboBox cbZlzt, cbCkck;
	/**
	 * When set and its selection is not "1", doAdd opens the free-entry IPane; otherwise it opens
	 * the stock picker CpmxPane.
	 */
	JComboBox cbSflz;
	/**
	 * Read by passCheck; when false, add, modify and delete all stop with an error message.
	 */
	boolean tableDataChangable = true;

	/**
	 * The lpxx column is listed only when the config value ckdmx.lpxx.input is at least 1;
	 * otherwise a null sits in that position. yapsl and wapsl are given display labels through
	 * ComboItem.
	 */
	CkdMxPane(boolean onInputPane, CkdPane cpckdPane, boolean canUpdate) {
		this(
				onInputPane,
				new Object[] { "ckdh", "mxbh", "cpbh", "cpmc", "jldw",
						ClientUtil.intValue(ClientUtil.getConfig("ckdmx.lpxx.input")) < 1? null : "lpxx", 
								"shsl", new ComboItem("yapsl", "已安排数"),
						new ComboItem("wapsl", "未安排数"), "wzlb", "jzl", "tpxl",
						"scdw" }, inputButtonStates(onInputPane, canUpdate),
				cpckdPane);
	}

	/**
	 * Index 0 is always false, indexes 1 and 3 follow onInputPane, and index 2 also needs
	 * canUpdate. Example: onInputPane true and canUpdate false gives {false, true, false, true}.
	 */
	private static boolean[] inputButtonStates(boolean onInputPane,
			boolean canUpdate) {
		boolean[] zs = new boolean[4];
		zs[1] = onInputPane;
		zs[2] = onInputPane && canUpdate;
		zs[3] = onInputPane;// 删除
		return zs;
	}

	/**
	 * Catalog and operation are set before any data loads, and the catalog is taken from the
	 * parent so both panes send requests under it.
	 */
	CkdMxPane(boolean onInputPane, Object[] columns, boolean[] buttons,
			CkdPane cpckdPane) {
		super(columns, "ckdmx_v", buttons, "");
		// tpxl is always loaded but never shown in this table.
		hideColumn("tpxl");
		this.setCatalog(cpckdPane.getCatalog());
		super.setOpr(Constant.CKDMX);
		this.onInputPane = onInputPane;
		this.ckdPane = cpckdPane;
		// In input mode every line belongs to the order being entered, so ckdh is hidden and model
		// changes drive the combo locking in tableChanged.
		if (onInputPane) {
			this.hideColumn("ckdh");
			mainTableModel.addTableModelListener(this);
		} else {
			// Only browse mode gets the instruction table and reloads it on selection changes.
			this.zlPane = new MxKwapPane();
			mainTable.getSelectionModel().addListSelectionListener(this);
			setColumnRenderer("yapsl", new Comparender(-1));
		}

		setMultiSelectionEnabled(true);
		this.mainTable.setVisibleRowCount(10);
		// Keeps lines in line-number order on every query.
		orderFilter = "ORDER BY mxbh";
	}

	/**
	 * UPDATE events (cell edits) are ignored; only inserts, deletes and structure changes
	 * re-evaluate the combos. Example: adding the first line disables both combos, and deleting
	 * the last line enables them again, so status and warehouse can change only while the order
	 * has no lines.
	 */
	public void tableChanged(TableModelEvent e) {
		if (e.getType() != TableModelEvent.UPDATE) {
			boolean enabled = (this.getMainTable().getRowCount() == 0);
			if (this.cbZlzt != null)
				this.cbZlzt.setEnabled(enabled);
			if (this.cbCkck != null)
				this.cbCkck.setEnabled(enabled);
		}
	}

	/**
	 * param is a comma-separated list of quoted order numbers and must be non-empty, because
	 * charAt(0) on an empty string throws. Only a whole value without a leading quote is wrapped,
	 * so "0001" becomes "'0001'", while an unquoted "a,b" becomes the single literal "'a,b'".
	 */
	public void loadData(Object param) {
		String ckdhs = (String) param; // 格式：'0001','0002',...'0005'
		if (ckdhs.charAt(0) != '\'')// 未加引号时补上单引号
			ckdhs = '\'' + ckdhs + '\'';
		query(new QueryEvent("ckdh IN(" + ckdhs + ")"));
		// The instruction table is filtered by the same quoted list, as pzbh IN(...).
		if (this.zlPane != null)
			zlPane.loadAllZl(ckdhs);
	}

	public void clear() {
		clearTable();
		if (zlPane != null)
			zlPane.clearTable();
	}

	/**
	 * 找出出库单明细行号
	 * 
	 * @return 找不到返回-1
	 */
	public int findDetailRow(Object mxbh) {
		// Compares mxbh with each row's value from the top and returns the first match; mxbh must
		// be non-null.
		int rowFound = -1;
		int n = mainTableModel.getRowCount();
		for (int row = 0; row < n; row++) {
			if (mxbh.equals(getValueAt(row, "mxbh"))) {
				rowFound = row;
				break;
			}
		}
		return rowFound;
	}

	/******************************************************************************************************************
	 * 仓库指令 分区包括设定出库指令数量,改变单据状态
	 **********************************/
	public void valueChanged(ListSelectionEvent e) {
		// Waits for the final event of a selection gesture, so a drag triggers one reload rather
		// than many.
		if (!e.getValueIsAdjusting()) {
			// With a single line, selection changes leave the instruction table as loadData filled
			// it.
			if (mainTableModel.getRowCount() > 1) {
				// With no line selected, all instructions of the order selected in the parent are
				// shown again; otherwise only those of the selected lines.
				if (getSelectedRow() == -1) {
					zlPane.loadAllZl((String) ckdPane
							.getDetailArgument(ckdPane.getSelectedRow()));
				} else
					zlPane.loadData(getDetailArgument());
			}
		}
	}

	// 获取选中明细行的明细编号列表
	String getDetailArgument() {
		// Joins the mxbh values of the selected rows with commas and no quotes, for example
		// "12,15", which MxKwapPane.loadData puts into "mxbh IN(12,15)". With no selection the
		// result is "".
		StringBuffer selectedList = new StringBuffer();
		int[] selectedRows = getSelectedRows();
		String pzbh = null;
		for (int i = 0; i < selectedRows.length; i++) {
			pzbh = (String) this.getValueAt(selectedRows[i], "mxbh");
			if (i > 0)
				selectedList.append(',');
			selectedList.append(pzbh);
		}
		return selectedList.toString();
	}

	/**
	 * Input mode shows the table alone; browse mode combines it with the instruction table and
	 * lets a left double-click on this pane switch between the two layouts.
	 */
	@Override
	protected Container getCenterContainer(JScrollPane tableScrollPane) {
		if (this.onInputPane) {
			return tableScrollPane;
		}
		this.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					if (e.getClickCount() == 2) {
						changeDetailLayout(true);
					}
				}
			}
		});
		// Builds the first layout without storing a mode.
		return changeDetailLayout(false);
	}

	/**
	 * Switches between a vertical split, stored as mode 1, and tabs, stored as mode 2, and keeps
	 * the mode in local settings under the class name plus ".layout.mode".
	 */
	private Container changeDetailLayout(boolean convert) {
		String storeKey = this.getClass().getName() + ".layout.mode";
		Integer layoutMode = LocalSetting.getInteger(false, storeKey);
		JSplitPane container = (JSplitPane) SwingUtilities
				.getAncestorOfClass(JSplitPane.class, this);
		// When the table's nearest JSplitPane ancestor differs from this pane's, the table sits in
		// a split built here, so tabs are built. Otherwise (the table is in tabs, or neither
		// component has such an ancestor yet) the split is built. Without convert, tabs are built
		// only when that condition holds and the stored mode is set and not 1.
		JSplitPane tableContainer = (JSplitPane) SwingUtilities
				.getAncestorOfClass(JSplitPane.class, this.mainTable);
		// 赋新值，组合模式
		if (container != tableContainer
				&& (convert || (layoutMode != null && layoutMode.intValue() != 1))) {
			JTabbedPane mainPanel = new JTabbedPane();
			// table → viewport → scroll pane; adding the scroll pane and zlPane to the new
			// container takes them out of the old one.
			mainPanel.addTab("出库物资汇总", this.mainTable.getParent().getParent());
			mainPanel.addTab("库位操作指令", zlPane);
			if (convert)
				layoutMode = new Integer(2);
		} else {// 原初主从关系
			JSplitPane mainPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
					this.mainTable.getParent().getParent(), zlPane);
			mainPanel.setOneTouchExpandable(true);
			// Puts the divider at the table's preferred viewport height, which follows the ten
			// visible rows set in the constructor.
			mainPanel.setDividerLocation(this.mainTable
					.getPreferredScrollableViewportSize().height);
			if (convert)
				layoutMode = new Integer(1);
		}
		if (convert) {
			LocalSetting.put(false, storeKey, layoutMode);
			// Drops the previous layout container, expected at index 0, before the new one is
			// added.
			remove(0);// 去掉原先的
		}
		// zlPane's parent is now the tabbed pane or split pane just built, so that container is
		// added and returned.
		return (Container) this.add(zlPane.getParent());
	}

	@Override
	protected void doAdd() {
		if (!passCheck()) {
			return;
		}
		// A table copied inside this JVM is offered as a paste first; only a first row that holds
		// cpbh and a user confirmation lead to pasting.
		final Clipboard cb = ZCToolKits.getJVMClipboard();
		final DataFlavor flavor = TableTransferable.mapFlavor;
		if(cb.isDataFlavorAvailable(flavor)) {
			try {
				List<Map> rowsData = (List<Map>) cb.getData(flavor);
				if(rowsData != null) {
					int n = rowsData.size();
					if(n > 0 && rowsData.get(0).containsKey("cpbh") && 
							ZCFixPanel.isSure(this, "系统剪贴板中有表格数据（共计 "
								+ n + " 行）。\n是否尝试粘贴？")) {
						for(int row=0; row<n; row++) {
							// Each row is copied so that the clipboard's maps stay unchanged.
							Map rowData = new HashMap(rowsData.get(row));
							String cpbh = (String) rowData.get("cpbh");
							if(cpbh != null && checkInsertable(this, rowData)) {
								// The quantity is taken from shsl, then rksl, then sl, else "".
								// Example: {cpbh: "A", rksl: "5"} becomes shsl 5, yapsl 0 and
								// wapsl 5.
								Object sl = rowData.get("shsl");
								if(sl == null) {
									sl = rowData.get("rksl");
									if(sl == null)
										sl = rowData.get("sl");
									if(sl == null)
										sl = "";
								}
								rowData.put("shsl", sl);
								rowData.put("yapsl", "0");
								rowData.put("wapsl", sl);
								// Source line and document keys are removed, so the pasted rows
								// carry no mxbh or ysdh.
								rowData.remove("mxbh");
								rowData.remove("ysdh");
								addRow(MainPaneHelper.toTableRow(this, rowData));
							}
						}
						// Once the paste has been confirmed, the add dialog is skipped even if
						// every row was refused as a duplicate.
						return;
					}
				}
			} catch (Exception e) {
				// A failed clipboard read is only printed, and the normal add dialog follows.
				e.printStackTrace();
			}
		}
		if (cbSflz != null && !"1".equals(cbSflz.getSelectedItem())) {
			IPane pane = new IPane();
			pane.setMainPane(this);
			pane.showDialog(getInsertTitle(), false);
		} else {
			// The stock view comes from the parent's location filter setting.
			String viewName = ckdPane.出库库位筛选条件 == "xnkw!=2" ? 
					"v_可出库原包装零件信息" : "cp_kyKcmx_v";
			// Without a status combo, stock is filtered on status "2", the same default CpmxPane
			// uses.
			String zlzt = cbZlzt != null ? (String) cbZlzt.getSelectedItem() : "2";
			ZCFixPanel.showWithDialog(this, 
					"选择添加(输入查询条件，点击【查找】按钮带出可选物资记录)", 
					false, new CpmxPane(zlzt, viewName));
		}
	}

	/**
	 * Builds one map per table row in row order, using constructedFromRow.
	 */
	@Override
	public Vector constructedFromTable() {
		Vector all = new Vector();
		for (int i = 0; i < mainTable.getRowCount(); i++) {
			all.add(constructedFromRow(i));
		}
		return all;
	}
	
	/**
	 * 
	 * @param parent 用于显示相关错误消息框的容器
	 */
	protected boolean checkInsertable(Component parent, Map<String, String> newRowData) {
		// Refuses any product already present. Scanning from the bottom, the first row with the
		// same cpbh is added to the selection and the message appears over parent. Example: if row
		// 3 holds P1, adding P1 again selects row 3 and returns false.
		String newCpbh = newRowData.get("cpbh");
		int cpbhColumnIndex = getModelIndexColumn("cpbh");
		RWTableModel tm = mainTableModel;
		for(int row=tm.getRowCount()-1; row>=0; row--) {
			if((tm.getValueAt(row, cpbhColumnIndex)).equals(newCpbh)) {
				mainTable.addRowSelectionInterval(row, row);
				ZCFixPanel.showMessageDialog(parent, "明细中已经存在该物资");
				return false;								
			}
		}		
		return true;
	}

	Map<String, String> constructedFromRow(int row) {
		return MainPaneHelper.constructRow(this, row);
	}

	/**
	 * Opens the modal UPane filled from the selected line.
	 */
	@Override
	protected void doModify() {
		if (!passCheck()) {
			return;
		}
		EditPaneRoot uPane = getUpdatePane();
		uPane.showDialog(getUpdateTitle(), true);
	}

	protected EditPaneRoot getUpdatePane() {
		UPane pane = new UPane();
		pane.setMainPane(this);
		pane.init(constructedFromRow(getSelectedRow()));
		return pane;
	}

	/**
	 * Rows are handled from the last selected to the first, so a deletion does not shift rows
	 * still to be handled.
	 */
	@Override
	protected void doDelete() {
		if (!passCheck()) {
			return;
		}
		if (ZCFixPanel.isSure(this, "是否删除选中的出库单明细？")) {
			int selectedRows[] = getSelectedRows();
			for (int i = selectedRows.length - 1; i >= 0; i--) {
				int row = selectedRows[i];
				String mxbh = (String) getValueAt(row, "mxbh");
				// A line without mxbh has not been saved yet, so it is only removed locally.
				if (mxbh == null || mxbh.length() == 0) {
					deleteSelectedRow();
					continue;
				}
				// A line with arranged quantity stops the whole loop; rows handled before it are
				// already deleted.
				if (ClientUtil.doubleValue(getValueAt(row, "yapsl")) != 0) {
					ZCFixPanel.showMessageDialog(this, "请删除该明细所安排的库位后，再对其进行操作");
					return;
				}
				Map arg = new HashMap();
				Object ckdh = getValueAt(row, "ckdh");
				arg.put("ckdh", ckdh);
				arg.put("mxbh", mxbh);
				// Request code 3 with a null record and the key map; a failure stops the remaining
				// rows.
				ObjectFromServlet ofs = commitRequest(3, new Object[] { null, arg });
				if (!SecureAccesser.isSuccess(ofs, this))
					return;
				deleteSelectedRow();
				// After each server delete, the pane returned by ckdPane.getMx() is reloaded for
				// that order.
				this.ckdPane.getMx().loadData(ckdh);
			}
		}
	}

	/**
	 * Shows the error only when changes are blocked, and returns the flag either way.
	 */
	private boolean passCheck() {
		if (!tableDataChangable)
			ZCFixPanel.showMessageDialog(this, "不能调整来自ERP的单据明细", JOptionPane.ERROR_MESSAGE);
		return tableDataChangable;
	}

	/**
	 * The free-entry dialog for one line; its field values are mapped by name through eph, and
	 * save adds the line to the local table only.
	 */
	class IPane extends EditPaneRoot {
		private final MaterialComp cbCpbh = ObjectFactory.createPmhComp(CkdMxPane.this);
		private final JTextField txtSl = ObjectFactory.createSlTextField();
		/**
		 * Created in jbInit only when the table has an lpxx column; it stays null otherwise.
		 */
		private Object txtLpxx = null;
		private final JTextField txtJzl = ObjectFactory.createReadableField();
		private final JTextField txtTpxl = ObjectFactory.createReadableField();
		private final EditPaneHelper eph = new EditPaneHelper(CkdMxPane.this);

		public IPane() {
			super(true);
			// 使主窗底下对话框都适应同样的大小
			putClientProperty("boundsRecordID", getClass().getName());
		}

		/**
		 * Fields are filled by name first, then the material code is set on the chooser.
		 */
		protected void init(Object newData) {
			super.init(newData);
			Map old = (Map) newData;
			eph.showFieldsValue(old);
			cbCpbh.setSelectedItem((String)old.get("cpbh"));
		}

		/**
		 * When the parent is not in insert mode, edits take mxbh and ckdh from the selected line
		 * and adds take ckdh from the parent's selected order. Material attributes always come
		 * from the chooser, overriding any same-named field values.
		 */
		protected Object getNewData() {
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			if (!CkdMxPane.this.isToInsert()) {
				if (!toAdd) {
					nw.put("mxbh", CkdMxPane.this.getValueAtSelected("mxbh"));
					nw.put("ckdh", CkdMxPane.this.getValueAtSelected("ckdh"));
				} else
					nw.put("ckdh", ckdPane.getValueAtSelected("ckdh"));
			}
			nw.put("cpbh", this.cbCpbh.getSelectedItem());
			nw.put("wzlb", this.cbCpbh.getWzlb());
			nw.put("cpmc", this.cbCpbh.getPm());
			nw.put("jldw", this.cbCpbh.getJldw());
			nw.put("cpgg1", this.cbCpbh.getCpgg1());
			nw.put("cpgg2", this.cbCpbh.getCpgg2());
			nw.put("cpgg3", this.cbCpbh.getCpgg3());
			// A new line starts with nothing arranged.
			if (toAdd)
				nw.put("yapsl", "0");
			return nw;
		}

		/**
		 * Lays out the material chooser, then batch and supplier input, optional barcode, quantity
		 * and optional remark. How jzl and tpxl are filled depends on which batch input is
		 * created.
		 */
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp = cbCpbh;
			eph.putFieldInput("jzl", this.txtJzl);
			eph.putFieldInput("tpxl", this.txtTpxl);
			TextFieldGroup tfg = new TextFieldGroup(new JComponent[] { txtSl,
					txtJzl, cbCpbh.getCodeBox() }, cmdSave);

			// With no lpxx column, the chooser fetches flagLpxx, jzl and tpxl itself and shows the
			// last two in the read-only fields.
			if (CkdMxPane.this.findColumn("lpxx") < 0) {
				cbCpbh.setOtherFieldsToFetch("flagLpxx", "jzl", "tpxl");
				cbCpbh.showOtherFieldValueOn(null, txtJzl, txtTpxl);
				addInputOn(fp, "jzl", txtJzl, false);
			} else {
				// The factory decides the kind of batch input; a VendorChooseComponent means jzl
				// and tpxl are looked up per material and supplier.
				txtLpxx = ObjectFactory.createLpxxInputField();
				// 可输入厂商和批号
				if (txtLpxx instanceof VendorChooseComponent) {
					cbCpbh.setOtherFieldsToFetch("flagLpxx");
					// 监听物料编码填写事件，设定过滤条件
					final VendorChooseComponent vcc = (VendorChooseComponent)txtLpxx;
					ActionListener al = new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Fired both by the material code box and by the supplier code field.
							String cpbh = cbCpbh.getSelectedItem();
							// 物料编码变化时清空供应商并限定可选供应商
							if(e.getSource() == cbCpbh.getCodeBox()) {
								// A new material clears the supplier and limits the choices to
								// suppliers linked to that material.
								vcc.getCodeField().setText(null);
								vcc.getNameField().setText(null);
								// Doubling quotes keeps the literal intact: material O'X is
								// written as 'O''X'.
								vcc.setMandatoryFilter("dm IN(SELECT 供应商ID FROM 物料供应商关系 " +
										"WHERE 物料ID='" + String.valueOf(cpbh).replace("'", "''") + "')");
							}
							String gysdm = vcc.getCodeField().getText();
							// The fields are cleared first, so they stay empty whenever the lookup
							// cannot run or finds no row.
							txtJzl.setText(null);
							txtTpxl.setText(null);
							if(ClientUtil.isNull(cpbh) || ClientUtil.isNull(gysdm)) {
								return;
							}
							// Package size and pallet count come from the material–supplier
							// relation, bound as parameters.
							String sql = "SELECT 包装量 jzl,每托盘箱数 tpxl FROM 物料供应商关系 a WHERE 物料ID=? AND 供应商ID=?";
							Map<String, String> info = ClientUtil.getSingleRow(sql, new Object[]{cpbh, gysdm});
							if(info != null) {
								txtJzl.setText(info.get("jzl"));
								txtTpxl.setText(info.get("tpxl"));
							}
						}
					};
					vcc.getCodeField().addActionListener(al);
					cbCpbh.getCodeBox().addActionListener(al);
					// The supplier name field joins the same TextFieldGroup as the quantity field.
					tfg.addInput(vcc.getNameField());
				} else {
					// Any other batch input behaves like the no-lpxx case.
					cbCpbh.setOtherFieldsToFetch("flagLpxx", "jzl", "tpxl");
					cbCpbh.showOtherFieldValueOn(null, txtJzl, txtTpxl);
					addInputOn(fp, "jzl", txtJzl, false);
				}
			}
			fp.newLine();
			// rkdmx.txm.input: 1 or more shows a barcode input; above 1 it also joins the
			// TextFieldGroup.
			int config = ClientUtil.intValue(ClientUtil
					.getConfig("rkdmx.txm.input"));
			if (config >= 1) {
				final JComponent txtTxm = ObjectFactory.createSelection(
						CkdMxPane.this.getString("txm"), true);
				addInputOn(fp, "txm", txtTxm, false);
				eph.putFieldInput("txm", txtTxm);
				// The barcode can be set only on a new line.
				if (!toAdd)
					txtTxm.setEnabled(false); // 不允许修改
				if (config > 1)
					tfg.addInput(txtTxm);
			}
			// The Component test comes first, so the supplier layout applies only to a
			// VendorChooseComponent that is not a Component. There the supplier name is stored as
			// scdw and the code as lpxx.
			if (txtLpxx != null) {
				if (txtLpxx instanceof Component)
					eph.addFieldInput(fp, "lpxx", (Component) txtLpxx, 1, true);
				else if (txtLpxx instanceof VendorChooseComponent) {
					final VendorChooseComponent vcc = (VendorChooseComponent) txtLpxx;
					fp.addComToModel(new JLabel(CkdMxPane.this.getString("lpxx")));
					fp.addComToModel(vcc.getCodeAndNameFields(), 5, true);
					eph.putFieldInput("scdw", vcc.getNameField());
					eph.putFieldInput("lpxx", vcc.getCodeField());
					fp.newLine();
					addInputOn(fp, "jzl", txtJzl, false);
					
				}
			}
			fp.newLine();
			addInputOn(fp, "shsl", txtSl, false);
			eph.putFieldInput("shsl", txtSl);
			fp.addComToModel(
					new JLabel("数量输入 0 表示不确定"), 
					3);
			// 数量默认取配置值
			txtSl.setText(ClientUtil.getConfig("rkdmx_input_cpsl"));
			fp.newLine();
			// A remark input is added only when the bz column is shown.
			if (!CkdMxPane.this.isHideColumn(CkdMxPane.this.findColumn("bz"))) {
				fp.newLine();
				JTextComponent txtBz = ObjectFactory.createBzField();
				eph.addFieldInput(fp, "bz", txtBz, 5, true);
			}
			return fp;
		}

		/**
		 * Only the material chooser is cleared, so the other inputs keep their values for the next
		 * entry.
		 */
		protected void clear() {
			cbCpbh.clear();
		}

		/**
		 * Adds the line locally without a server call; the returned value tells whether the entry
		 * limit has been reached.
		 */
		public boolean save(AbstractButton cmdSave) {
			Map<String,String> nw = (Map<String,String>) getNewData();
			String ph = nw.get("lpxx");
			// The batch rule applies only when a batch input exists and the chosen material's
			// flagLpxx is "1".
			if (txtLpxx != null && "1".equals(cbCpbh.getFieldValue("flagLpxx"))) {
				Component input = eph.getFieldTextInput("lpxx");
				if(ClientUtil.isNull(ph)) {
					// An empty batch is replaced by this fixed value; a non-empty one must pass
					// isValidBatchNo, and on failure focus returns to the input.
					nw.put("lpxx", "00000004");
				}else if (!ClientUtil.isValidBatchNo(this, ph)) {
					if (input != null)
						input.requestFocus();
					return false;
				}
			}
			CkdMxPane.this.addRow(MainPaneHelper.toTableRow(CkdMxPane.this, nw));
			// rkdmx_input_jls limits the entries per dialog. With 0, or while the table has fewer
			// rows than the limit, the chooser is cleared and false is returned. Example: with a
			// limit of 3, saving the second line returns false and the third returns true.
			int detailRows = ClientUtil.intValue(ClientUtil
					.getConfig("rkdmx_input_jls"));
			if(detailRows == 0 || CkdMxPane.this.getMainTable().getRowCount() < detailRows) {
				clear();
				return false;
			}
			return true;
		}

	}

	/**
	 * Edits the quantity, and zlqk when shown, of the selected line.
	 */
	class UPane extends EditPaneRoot {
		private final JTextField txtSl = ObjectFactory.createSlTextField();
		/**
		 * Created only when the table has a visible zlqk column; it stays null otherwise.
		 */
		private JTextField txtZlqk;

		public UPane() {
			super(false);
		}

		protected void init(Object newData) {
			super.init(newData);
			Map<String, String> old = (Map<String, String>) newData;
			txtSl.setText(old.get("shsl"));
			if (txtZlqk != null)
				txtZlqk.setText(old.get("zlqk"));
		}

		/**
		 * Builds the same ckdh and mxbh keys as IPane, followed by the edited values.
		 */
		protected Object getNewData() {
			Map nw = new HashMap();
			if (!CkdMxPane.this.isToInsert()) {
				if (!toAdd) {
					nw.put("mxbh", CkdMxPane.this.getValueAtSelected("mxbh"));
					nw.put("ckdh", CkdMxPane.this.getValueAtSelected("ckdh"));
				} else
					nw.put("ckdh", ckdPane.getValueAtSelected("ckdh"));
			}
			nw.put("shsl", txtSl.getText());
			if (txtZlqk != null)
				nw.put("zlqk", txtZlqk.getText());
			return nw;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel detailPane = new ZCFixPanel();
			detailPane.addComToModel(new JLabel(CkdMxPane.this.getString("shsl")));
			detailPane.addComToModel(this.txtSl, true);
			// zlqk is editable only when the column exists and is not hidden.
			if(CkdMxPane.this.findColumn("zlqk") >= 0 && !CkdMxPane.this.isHideColumn("zlqk")) {
				detailPane.newLine();
				detailPane.addComToModel(new JLabel(CkdMxPane.this.getString("zlqk")));
				detailPane.addComToModel(txtZlqk = new LimitedField(20, 50),
					3, true);
			}
			new TextFieldGroup(new JComponent[] { txtSl }, cmdSave);
			return detailPane;
		}

		/**
		 * Sends the change to the server only when the line already exists there.
		 */
		public boolean save(AbstractButton cmdSave) {
			Map nw = (Map) getNewData();
			String mxbh = (String) nw.get("mxbh");
			ObjectFromServlet ofs;
			// Without a server request, ofs stays null and only the local row changes.
			if (CkdMxPane.this.isToInsert() || mxbh == null || mxbh.equals(""))
				ofs = null;
			else
				ofs = CkdMxPane.this.commitRequest(2, new Object[] { param, nw });
			// The local row is updated when no request was sent or the request succeeded.
			if (ofs == null || SecureAccesser.isSuccess(ofs, this)) {
				MainPaneHelper.updateRow(CkdMxPane.this, nw, CkdMxPane.this.getSelectedRow());
				// Only a server save reloads the parent's detail pane for the order.
				if (ofs != null)
					ckdPane.getMx().loadData(nw.get("ckdh"));
			}
			// Returns false only when a server request was sent and failed.
			if (ofs != null && !ofs.isSuccess())
				return false;
			return true;
		}
	}
	
	/**
	 * The stock picker. Checked rows of a checkbox column holding "1" or "0" are copied into the
	 * order, each with its own quantity, by doAdd.
	 */
	class CpmxPane extends TablePane implements CellEditorListener,
			DoubleClickAction {
		/**
		 * Model index of the checkbox column "0", used by every check and uncheck.
		 */
		final int indexChk;

		public CpmxPane(String zlzt, String viewName) {
			// The barcode column is listed only when ckdmx.txm.input is at least 1.
			super(new Object[] {
					"cpbh",
					"cpmc",
					"cpgg1",
					"cpgg2",
					"jldw",
					"kwbh",
					ClientUtil.intValue(ClientUtil
							.getConfig("ckdmx.txm.input")) < 1 ? null : "txm",
					new ComboItem("0", "选取"),
					new ComboItem("kyl", "可出总量"),
					new ComboItem("shsl", "实际出库量"),
					"wzlb",
					"rksj",
					"js",
					"jzl", "scdw"}, viewName,cpmxButtonStates());
			// Lists only stock with an available quantity above zero.
			defaultFilter = "kyl > 0";
			// Button 1, the only one enabled by cpmxButtonStates, is relabelled.
			this.cmdText[1] = "确定勾选行(S)";
			TableColumn tc = mainTable.getColumn("0");
			indexChk = tc.getModelIndex();
			// Only the quantity and checkbox columns are editable. Quantity edits call back into
			// setValueAt below, which checks or unchecks the row.
			int editableColumn = getModelIndexColumn("shsl");
			mainTableModel.setCellEditable(editableColumn, true);
			GenericEditor editor = new GenericEditor(ObjectFactory
					.createSlTextField());
			editor.setShouldSelectCellForEditing(false);
			editor.setEditorListener(this);
			mainTable.getColumn("shsl").setCellEditor(editor);
			mainTableModel.setCellEditable(indexChk, true);
			tc.setCellRenderer(new BooleanCellRenderer());
			tc.setCellEditor(new BooleanCellEditor());
			// Input methods are switched off for the table.
			mainTable.enableInputMethods(false);
			mainTable.setVisibleRowCount(15);
			this.putClientProperty("boundsRecordID", getClass().getName());
			// Rows of one product stay adjacent and ordered by rksj; fireAction relies on that
			// grouping. setOrderable(false) keeps users from re-sorting.
			this.orderFilter = "ORDER BY cpbh,rksj";
			if (ClientUtil.intValue(ClientUtil
					.getConfig("ckdmx.txm.input")) > 0) {
				this.orderFilter += ",txm";
			}
			mainTable.setOrderable(false);
			mainTable.addMouseListener(new TableClickListener(this));
			setLoadDataByAnotherThread(false);
			hideColumn("kwbh");
			hideColumn("rksj");
		}

		@Override
		protected void initColumnRender() {
			setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
		}

		/**
		 * 把勾选行添加到出库单明细
		 */
		@Override
		protected void doAdd() {
			// A pending cell edit is committed first, so its quantity is counted.
			mainTable.endCellEditing();
			RWTableModel tm = mainTableModel;
			int n = tm.getRowCount();
			int indexSl = getModelIndexColumn("shsl");
			int indeJzl = getModelIndexColumn("jzl");
			getModelIndexColumn("wzlb");
			int selectedCount = 0;
			boolean skipZero = false;
			// The first pass only counts rows to add, so nothing is added when the user aborts or
			// nothing qualifies.
			for (int row = 0; row < n; row++) {
				if ("0".equals(tm.getValueAt(row, indexChk)))
					continue;
				Object sl = tm.getValueAt(row, indexSl);
				// A checked row with blank or 0 quantity is not counted. The first such row asks
				// once: confirming skips all of them, and cancelling aborts.
				if ("0".equals(sl) || ClientUtil.isNull(sl)) {
					if (skipZero)
						continue;
					// Selects the quantity cell of the first zero row so the user can see which
					// row is meant.
					mainTable.changeSelection(row, findColumn("shsl"), false,
							false);
					if (!ZCFixPanel.isSure(this, "选定行的实际出库量为0，\n是否自动跳过？"))
						return;
					skipZero = true;
					continue;
				}
				selectedCount++;
			}
			if (selectedCount == 0) {
				ZCFixPanel.showMessageDialog(this, "您未选取任何记录行");
				return;
			}
			// Repeats the filters of the first pass. Duplicates are refused one row at a time, so
			// a second checked row of the same product is skipped once the first has been added.
			for (int row = 0; row < n; row++) {
				if ("0".equals(tm.getValueAt(row, indexChk)))
					continue;

				Object sl = tm.getValueAt(row, indexSl);
				if ("0".equals(sl) || ClientUtil.isNull(sl))
					continue;
				Map raw = MainPaneHelper.constructRow(this, row);
				if (!CkdMxPane.this.checkInsertable(mainTable, raw))
					continue;
				Object jzl = tm.getValueAt(row, indeJzl);
				// The chosen quantity goes into both yqfhsl and wapsl, since nothing is arranged
				// yet.
				raw.put("yqfhsl", sl);
				raw.put("wapsl", sl);
				raw.put("yapsl", "0");
				// js is a whole-package count, for example 25 / 10 = 2. A jzl of 0 gives 0.
				double jzlValue = ClientUtil.doubleValue(jzl);
				raw.put("js", jzlValue == 0 ? 0 : (int) (ClientUtil.doubleValue(sl) / jzlValue));
				CkdMxPane.this.addRow(MainPaneHelper.toTableRow(CkdMxPane.this, raw));
			}
			// Checked rows are removed before the dialog closes.
			removeRows("1");
			SwingUtilities.getWindowAncestor(this).dispose();
		}

		/**
		 * 加载数据到表格
		 * 
		 * @param raw 查询结果行
		 */
		@Override
		public void loadDataToTable(Vector raw) {
			// Unchecked rows are dropped first, so picks checked under an earlier query survive a
			// new query.
			removeRows("0");
			JTable table = mainTable;
			RWTableModel tm = mainTableModel;
			int rowCountBefore = table.getRowCount();
			int groupByFieldColumn = getModelIndexColumn("cpbh");
			if (rowCountBefore > 0) {
				// Walks the result backwards so raw.remove(i) does not shift rows still to be
				// checked. Rows of a product (cpbh, the field the rows are grouped by) that a kept
				// checked row holds are dropped, which prevents duplicates.
				for (int i = raw.size() - 1; i >= 0; i--) {
					List oneRow = (List) raw.get(i);
					Object groupByField = oneRow.get(groupByFieldColumn);
					for (int row = 0; row < rowCountBefore; row++) {
						if (groupByField.equals(tm.getValueAt(row,
								groupByFieldColumn))) {
							raw.remove(i);
							break;
						}
					}
				}
			}
			// Renderers are installed on the first non-empty load only.
			if (raw.size() > 0) {
				if (!columnRendererHasSet) {
					initColumnRender();
					columnRendererHasSet = true;
				}
				tm.addRows(raw);
				// Moves to the checkbox cell of the first newly added row.
				table.changeSelection(rowCountBefore, table
						.convertColumnIndexToView(indexChk), false, false);
			}
			// The three buttons are enabled only while the table has rows.
			if (cmdSelectAll != null) {
				boolean hasAnyRow = (tm.getRowCount() > 0);
				cmdSelectAll.setEnabled(hasAnyRow);
				cmdDeselectAll.setEnabled(hasAnyRow);
				cmdDeleteNotChecked.setEnabled(hasAnyRow);
			}
		}

		/**
		 * 移除复选框值为chkStatusValue的行
		 */
		private void removeRows(String chkStatusValue) {
			// Removes every row whose check value equals chkStatusValue; check values must be
			// non-null. Example: with 5 rows where rows 1 and 3 match, the model removes {1, 3},
			// and when all rows match, the model is emptied.
			mainTable.endCellEditing();
			RWTableModel tm = mainTableModel;
			int rowCount = tm.getRowCount();
			int[] notCheckedRows = new int[rowCount];
			int i = 0;
			for (int row = 0; row < rowCount; row++) {
				Object chk = tm.getValueAt(row, indexChk);
				if (chk.equals(chkStatusValue))
					notCheckedRows[i++] = row;
			}
			if (i == rowCount)
				tm.setNumRows(0);
			else {
				int[] tmp = new int[i];
				System.arraycopy(notCheckedRows, 0, tmp, 0, i);
				tm.removeRows(tmp);
			}
		}

		/**
		 * Adds a close command to the standard commands.
		 */
		protected Action[] getOtherCommands() {
			return new Action[] { new CloseAction() };
		}

		/**
		 * Query pane and buttons; getCenterContainer adds them to the layout.
		 */
		QueryPane qp = new QueryPane();
		private final JButton cmdFetchDetail = new ZCButton("查找(F)");
		private final JButton cmdSelectAll = new ZCButton("全部勾选(G)");
		private final JButton cmdDeselectAll = new ZCButton("全部弃选(X)");
		private final JButton cmdDeleteNotChecked = new ZCButton("移除未勾选行(R)");

		/**
		 * A material-type query item appears only when the combo offers more than one entry. The
		 * other query fields come from config ckdmx_input_srchFlds.
		 */
		@Override
		protected Container getCenterContainer(JScrollPane tableScrollPane) {
			JComboBox cbWzlb = ObjectFactory.createWzlbComboBox();
			if (cbWzlb.getItemCount() > 1) {
				QueryItem item = createQueryItem("wzlb", cbWzlb,
						(byte) 0, 3);
				qp.addQueryItem(item, 0);
			}
			boolean lastAppendHorizonal = addQueryItems(qp, ClientUtil
					.getConfig("ckdmx_input_srchFlds"));
			this.cmdFetchDetail
					.setIcon(ResourceLoader.createImageIcon("query"));
			cmdFetchDetail.addActionListener(this);

			cmdSelectAll.addActionListener(this);
			cmdDeselectAll.addActionListener(this);
			cmdDeleteNotChecked.addActionListener(this);
			boolean hasAnyRow = (mainTable.getRowCount() > 0);
			cmdSelectAll.setEnabled(hasAnyRow);
			cmdDeselectAll.setEnabled(hasAnyRow);
			cmdDeleteNotChecked.setEnabled(hasAnyRow);
			JPanel buttonsPane = ZCFixPanel.getButtonPane(new Component[] {
					cmdFetchDetail, cmdSelectAll, cmdDeselectAll,
					cmdDeleteNotChecked });
			// The button row is placed beside or below the last query item, depending on
			// lastAppendHorizonal.
			qp.addComponent(buttonsPane, 10, 1, !lastAppendHorizonal, 2);

			JPanel mainPane = new JPanel(new BorderLayout());
			mainPane.add(qp, BorderLayout.PAGE_START);
			mainPane.add(tableScrollPane, BorderLayout.CENTER);
			// An unfiltered fetch made last time is repeated when the dialog opens;
			// actionPerformed stores that flag.
			if (Boolean.TRUE.equals(LocalSetting.get(false,
					"wxzd.wms.ckdmx.cpmx.queryAll")))
				this.cmdFetchDetail.doClick();
			return mainPane;
		}

		/**
		 * Lays out one query item per listed field, in pairs per row, and returns whether the last
		 * item went on the same row as the previous one.
		 */
		private boolean addQueryItems(QueryPane qp, String fieldList) {
			int k = 0;
			boolean lastAppendHorizonal = false;
			// StringTokenizer never returns empty tokens, so only blank entries such as " " reach
			// the spacer branch; a null list throws NullPointerException.
			StringTokenizer fields = new StringTokenizer(fieldList, ",");
			while (fields.hasMoreTokens()) {
				String field = fields.nextToken().trim();
				// A blank entry takes up a position without adding an input, which moves later
				// items between columns.
				if (field.length() == 0) {
					k++;
					continue;
				}
				// Hidden columns are skipped without taking up a position.
				if (isHideColumn(field))
					continue;
				JTextField txtInput = new JTextField(20);
				txtInput.addFocusListener(TextFocusGainedListener.SINGLETON);
				QueryItem qi;
				int fill = 0;
				// fgg gets its own query-item form with fill 2; every other field gets a
				// FilterComp with an operator list.
				if ("fgg".equals(field)) {
					txtInput.enableInputMethods(false);
					qi = new QueryItem(this.getString(field), txtInput, field,
							(byte) 4);
					fill = 2;
				} else {
					ComboItem[] oprs = FilterComp.TEXT_OPERATIONS_LIKE_FIRST;
					// cpbh allows equality and the two one-sided LIKE operators; cpmc and cpgg3
					// allow only LIKE on both sides.
					if ("cpbh".equals(field)) {
						txtInput.enableInputMethods(false);
						oprs = new ComboItem[] { FilterComp.EQUAL,
								FilterComp.RIGHT_LIKE, FilterComp.LEFT_LIKE };
					} else if("cpmc".equals(field) || "cpgg3".equals(field)) {
						oprs = new ComboItem[] { FilterComp.BOTH_LIKE };
					}
					qi = new QueryItem(new ComboItem[] { new ComboItem(field,
							getString(field)) }, new FilterComp(oprs,
							txtInput));
				}
				qi.setGridWidth(3);
				// Odd positions go on the same row as the previous item. Example: "cpbh,cpmc, ,bz"
				// puts cpbh on a new row at 0, cpmc beside it at 1, the blank at 2, and bz beside
				// the blank's slot at 3.
				qp.addQueryItem(qi, lastAppendHorizonal
						= (k % 2) != 0, fill);
				k++;
			}
			return lastAppendHorizonal;
		}

		/**
		 * Editor callback after a quantity edit: a blank or zero quantity unchecks the row, and
		 * any other value checks it.
		 */
		public void setValueAt(TableModel tm, Object nw, int row, int column,
				Object old) throws Exception {
			// 数量清空或为0时取消勾选
			if (("0".equals(nw) || nw == null || nw.equals(""))
					&& "1".equals(tm.getValueAt(row, indexChk)))
				tm.setValueAt("0", row, indexChk);
			// 输入数量时自动勾选
			else if (!"0".equals(nw) && !ClientUtil.isNull(nw)
					&& "0".equals(tm.getValueAt(row, indexChk)))
				tm.setValueAt("1", row, indexChk);
		}

		public void actionPerformed(ActionEvent e) {
			final Object trigger = e.getSource();
			if (trigger == cmdFetchDetail) {
				// Whether this fetch has a user filter is stored, so an empty filter is fetched
				// again automatically next time.
				String userInputFilter = qp.getFilter();
				LocalSetting
						.put(
								false,
								"wxzd.wms.ckdmx.cpmx.queryAll",
								userInputFilter.length() == 0 ? Boolean.TRUE
										: Boolean.FALSE);
				QueryEvent qe = new QueryEvent(userInputFilter);
				// The status defaults to "2" without a combo. Status and ckck are quoted through
				// sqlLiteral; for example, zlzt 2 and ckck A1 add zlzt='2' and ckck='A1' to the
				// user's filter.
				Object zlzt = cbZlzt != null ? cbZlzt.getSelectedItem() : "2";
				if (zlzt != null && !zlzt.equals("")) {
					qe.appendFilter("zlzt=" + sqlLiteral(zlzt));
				}
				Object ckck = cbCkck.getSelectedItem();
				if (ckck != null && !ckck.equals("")) {
					qe.appendFilter("ckck=" + sqlLiteral(ckck));
				}
				this.query(qe);
			}// 全部勾选
			else if (trigger == cmdSelectAll) {
				checkAllOrNot("1");
			}// 全部弃选
			else if (trigger == cmdDeselectAll) {
				checkAllOrNot("0");
			}// 移除未勾选行
			else if (trigger == cmdDeleteNotChecked) {
				removeInvalidRows();
			}
			else
				super.actionPerformed(e);
		}

		/**
		 * Writes only the cells that differ from the target value.
		 */
		private void checkAllOrNot(Object targetValue) {
			int checkColumn = indexChk;
			TableModel tm = mainTableModel;
			for (int row = tm.getRowCount() - 1; row >= 0; row--)
				if (!targetValue.equals(tm.getValueAt(row, checkColumn)))
					tm.setValueAt(targetValue, row, checkColumn);
		}
		
		/**
		 * Removes the rows not counted as checked; when none are left, the model is emptied and
		 * the three buttons are disabled.
		 */
		private void removeInvalidRows() {
			mainTable.endCellEditing();
			RWTableModel tm = mainTableModel;
			int rowCount = tm.getRowCount();
			int[] notCheckedRows = new int[rowCount];
			int i = 0;
			for (int row = 0; row < rowCount; row++) {
				Object chk = tm.getValueAt(row, indexChk);
				if (chk != "1")
					notCheckedRows[i++] = row;
			}
			if (i == rowCount) {
				tm.setNumRows(0);
				if (cmdSelectAll != null) {
					cmdSelectAll.setEnabled(false);
					cmdDeselectAll.setEnabled(false);
					cmdDeleteNotChecked.setEnabled(false);
				}
			} else {
				int[] tmp = new int[i];
				System.arraycopy(notCheckedRows, 0, tmp, 0, i);
				tm.removeRows(tmp);
			}
		}

		/**
		 * Double-click on a non-editable cell: the entered total is spread over the rows of the
		 * clicked product in table order. Rows are checked and their quantity set until the total
		 * is reached, and later rows are unchecked. Example: total 25 over rows of 10, 10, 10 and
		 * 10 gives 10, 10, 5 and an unchecked fourth row.
		 */
		public void fireAction(JTable target, int row, int column) {
			if (target.isCellEditable(row, column))
				return;
			// Cancelling the input dialog returns null, and nothing changes.
			String input = JOptionPane.showInputDialog(this, "请输入选定物料待出库总数");
			if (input == null)
				return;
			try {
				// Parsing follows the default locale's number format; a ParseException shows a
				// message.
				Number num = NumberFormat.getNumberInstance().parse(input);
				final double d = num.doubleValue();
				final int checkColumn = indexChk;
				final int indexOfCpbh = getModelIndexColumn("cpbh");
				final int indexSl = getModelIndexColumn("shsl");
				TableModel tm = target.getModel();
				Object cpbh = tm.getValueAt(row, indexOfCpbh);
				double sum = 0;
				boolean full = false;
				// Rows of other products before the clicked row are skipped; the first other
				// product after it ends the loop, since products are adjacent.
				for (int i = 0, n = tm.getRowCount(); i < n; i++) {
					if (!cpbh.equals(tm.getValueAt(i, indexOfCpbh))) {
						if (i > row)
							break;
					} else if (full) {
						if ("1".equals(tm.getValueAt(i, checkColumn)))
							tm.setValueAt("0", i, checkColumn);
						continue;
					} else {
						double v = ClientUtil.doubleValue(tm.getValueAt(i,
								indexSl));
						if (v > 0) {
							if (!"1".equals(tm.getValueAt(i, checkColumn)))
								tm.setValueAt("1", i, checkColumn);
							sum += v;
							// full is set once the running sum reaches the total, so every later
							// row of the product is unchecked.
							full = (sum >= d);
						} else if ("1".equals(tm.getValueAt(i, checkColumn)))
							tm.setValueAt("0", i, checkColumn);
						// Each row keeps at most the remainder d − (sum − v), truncated to an int;
						// rows with zero or less are unchecked and not counted.
						if (v > 0)
							tm.setValueAt((int) Math.min(v, d - (sum - v)), i, indexSl);
					}
				}
			} catch (ParseException e) {
				ZCFixPanel.showMessageDialog(this, "数值转换失败");
			}
		}

	}

	// 选择添加面板的按钮状态
	private static boolean[] cpmxButtonStates() {
		// Two flags, with only index 1 enabled.
		boolean[] zs = new boolean[2];
		zs[1] = true;
		return zs;
	}

	// 库位安排面板的按钮状态
	private static boolean[] mxKwapButtonStates() {
		// Five flags, with every index but 1 enabled.
		boolean[] zs = new boolean[5];
		zs[0] = true;
		zs[2] = true;
		zs[3] = true;
		zs[4] = true;
		return zs;
	}

	// 生成带单引号的SQL字符串常量
	private static String sqlLiteral(Object value) {
		// Doubles single quotes and wraps the value: O'Brien becomes 'O''Brien'; null becomes
		// 'null' through String.valueOf.
		return '\'' + String.valueOf(value).replace("'", "''") + '\'';
	}

	/************************************************************* 仓库指令 **********************************************************************/
	public class MxKwapPane extends TablePane implements
			InstructionExecutable, OrderFilterSetSupport {
		/**
		 * Filter of the last instruction query, rerun when the finished-filter menu item is
		 * toggled; null means nothing is loaded.
		 */
		private String lastFilter;

		/**
		 * Instructions come from ckzl, joined with ckdmx by line number to show product name and
		 * cpgg2.
		 */
		MxKwapPane() {
			super(new Object[] { "jlh", new ComboItem("pzbh", "出库单号"),
					"mxbh", "cpbh", "cpmc", "cpgg2", "ckmc", "kwbh", "tpbh", "zlbh",
					new ComboItem("zt", "取出状态"), "hkzt",
					new ComboItem("pkcsl", "可出总数"),
					"sl schsl", "kcbz", "ykcs", "tpcrk", "ysbj" },
					"ckzl Z LEFT JOIN (SELECT mxbh mxid, cpmc,cpgg2 FROM ckdmx) M ON mxbh=mxid", mxKwapButtonStates(),
					"10400005");
			super.setCatalog(Catalog.YEWU_CPCKGL);
			super.setOpr(Constant.CKZL);
			this.mainTable.setVisibleRowCount(10);
			this.hideColumn("jlh");
			this.hideColumn("ykcs");
			this.hideColumn("ysbj");
			this.hideColumn("ckmc");// 暂不显示
			// Buttons 2, 3 and 4 are relabelled; mxKwapButtonStates leaves button 1 disabled.
			this.cmdText[2] = "修改数量(U)";
			this.cmdText[3] = "删除指令(S)";
			this.cmdText[4] = "标示完成(N)";
			// Orders by status, then location, then line.
			this.orderFilter = "ORDER BY zt,kwbh,mxbh";
			this.setMultiSelectionEnabled(true);
			setLoadDataByAnotherThread(false);
			// The kwbh cells are coloured through the value "1" of the ysbj column, which is
			// hidden but still loaded.
			Map colorsMapForYsbj = new HashMap(1);
			colorsMapForYsbj.put("1", Color.cyan);
			setColumnRenderer("kwbh", new ColorRenderer(colorsMapForYsbj,
					this.findColumn("ysbj")));
		}

		@Override
		public void initColumnRender() {
			setColumnRenderer("zt", ObjectFactory.createZtRenderer());
			setColumnRenderer("hkzt", ObjectFactory.createZtRenderer());
		}

		public void loadAllZl(String dhList) {
			// An empty list clears the table and forgets the filter, so toggling the menu item
			// does not query again.
			if (dhList == null || dhList.length() == 0) {
				lastFilter = null;
				clearTable();
				return;
			}
			lastFilter = "pzbh IN(" + dhList + ")";
			query(new QueryEvent(lastFilter));
		}

		/**
		 * mxbhList is inserted unquoted, as getDetailArgument builds it.
		 */
		public void loadData(Object mxbhList) {
			lastFilter = "mxbh IN(" + mxbhList + ")";
			query(new QueryEvent(lastFilter));
		}

		@Override
		public void query(QueryEvent e) {
			super.query(e);
			// A single result row is selected automatically, so actions that need a selection can
			// be used at once.
			if (this.mainTable.getRowCount() == 1)
				this.mainTable.selectAll();
		}

		Ckzl constructedFromSelectedRow() {
			return constructedFromRow(getSelectedRow());
		}

		public Vector constructedFromTable() {
			Vector all = new Vector();
			for (int i = 0; i < mainTable.getRowCount(); i++) {
				all.add(constructedFromRow(i));
			}
			return all;
		}

		/**
		 * Reads the row into a Ckzl; the schsl column becomes cksl.
		 */
		Ckzl constructedFromRow(int row) {
			Ckzl old = new Ckzl();
			old.setZlbh((String) this.getValueAt(row, "zlbh"));
			old.setCkmc((String) this.getValueAt(row, "ckmc"));
			old.setKwbh((String) this.getValueAt(row, "kwbh"));
			old.jlh = this.getValueAt(row, "jlh");
			old.cksl = (String) this.getValueAt(row, "schsl");
			old.ykcs = (String) this.getValueAt(row, "ykcs");
			old.setMxbh((String) this.getValueAt(row, "mxbh"));
			old.setPzbh((String) this.getValueAt(row, "pzbh"));
			return old;
		}

		@Override
		protected void doModify() {
			Ckzl ckzl = constructedFromSelectedRow();
			// The parent order is found by the instruction's pzbh, and changes are allowed only
			// while its zt is "0".
			int ckdRow = ckdPane.findCkdRow(ckzl.pzbh);
			if (!"0".equals(ckdPane.getValueAt(ckdRow, "zt"))) {
				ZCFixPanel.showMessageDialog(this, "单据一旦审核就不允许再修改");
				return;
			}
			UPane pane = new UPane();
			pane.init(ckzl);
			EditPaneRoot.showDefaultDialog(this, "修改实出数量", true, pane);
		}

		@Override
		protected void doDelete() {
			// Rows are handled from the last selected to the first, so removing rows does not
			// shift the others.
			int[] selectedRows = getSelectedRows();
			boolean first = true;
			for (int i = selectedRows.length - 1; i >= 0; i--) {
				// Asks for confirmation once, at the first row not yet finished; answering no
				// deletes none of them.
				if (first && !Instruction.FINISHED.equals(getValueAt(selectedRows[i], "zt"))) {
					if (!ZCFixPanel.isSure(this, "是否删除选中的记录？"))
						return;
					first = false;
				}
				// Finished rows pass through deleteOneRow, which shows a message for each and
				// skips it.
				deleteOneRow(selectedRows[i], false);
			}
		}

		/**
		 * shouldConfirm is false when called from doDelete, because doDelete has already asked
		 * once.
		 */
		private void deleteOneRow(int rowIndex, boolean shouldConfirm) {
			if (Instruction.FINISHED.equals(getValueAt(rowIndex, "zt"))) {
				ZCFixPanel.showMessageDialog(this, "已经执行完成，不可删除");
				return;
			}
			Ckzl old = new Ckzl();
			old.jlh = getValueAt(rowIndex, "jlh");
			old.setPzbh((String) getValueAt(rowIndex, "pzbh"));
			old.setMxbh((String) getValueAt(rowIndex, "mxbh"));
			old.setZlbh((String) getValueAt(rowIndex, "zlbh"));
			old.setKwbh((String) getValueAt(rowIndex, "kwbh"));
			old.setCpbh((String)getValueAt(rowIndex, "cpbh"));

			if (shouldConfirm) {
				if (!ZCFixPanel.isSure(this, "是否删除选中的记录？"))
					return;
			}
			// Request code 3 with the instruction key and a null new record.
			ObjectFromServlet ofs = commitRequest(3, new Object[] { old, null });
			if (SecureAccesser.isSuccess(ofs, this)) {
				mainTableModel.removeRow(rowIndex);
				// The map returned by the server is written into the matching line of the parent
				// table.
				Map newDetailMessage = (Map) ofs.getReturnedValue();
				int detailRow = CkdMxPane.this.findDetailRow(old.mxbh);
				MainPaneHelper.updateRow(CkdMxPane.this, newDetailMessage,
						detailRow);
			}
		}
		
		//完成否 
		@Override
		protected void doFinish() {
			// Works on the selected instruction only, after a confirmation.
			if (Instruction.FINISHED.equals(getValueAtSelected("zt"))) {
				ZCFixPanel.showMessageDialog(this, "已经执行完成");
				return;
			}
			Object[] zlbhs = new Object[] { getValueAtSelected("zlbh") };
			// Two requests with codes 5 and 8 follow; the second result is not checked before the
			// refresh.
			if (ZCFixPanel.isSure(this, "确定选中首条指令已经出库完成了吗？")) {
				ObjectFromServlet 
						ofs = SecureAccesser.commitRequest(
								Catalog.YEWU_CKCZ,
								6,
								new Object[] { new Integer(5), zlbhs, "ckzl" });
				if (SecureAccesser.isSuccess(ofs, this)) {
					SecureAccesser.commitRequest(
									Catalog.YEWU_CKCZ,
									6,
									new Object[] {
											Integer.valueOf(8),
											zlbhs,
											AppContext.getSelectedEntrance(),
											getValueAtSelected("tpbh") });
					doRefresh();
				}
			}
		}

		public void cancelFinish(ZCAction a) {
			int[] selectedRows = getSelectedRows();
			// Every selected instruction must already be finished.
			if (!ClientUtil.isCellsValueIn(this, selectedRows,
					getModelIndexColumn("zt"), Instruction.FINISHED)) {
				ZCFixPanel.showMessageDialog(this, "不能取消尚未完成的指令");
				return;
			}
			if (!ZCFixPanel.isSure(this, "确定取消完成选中的" + selectedRows.length
					+ "条指令吗？"))
				return;
			// Request code 7 with the jlh values of all selected rows.
			ObjectFromServlet ofs = SecureAccesser
					.commitRequest(
							Catalog.YEWU_CKCZ,
							6,
							new Object[] {
									new Integer(7),
									ClientUtil.getFieldValueOfRows(this,
											selectedRows, "jlh"), "ckzl" });
			if (SecureAccesser.isSuccess(ofs, this))
				doRefresh();
		}

		/**
		 * The three extra actions start disabled; the "type" value set on each is read by
		 * executeSelectedInst.
		 */
		protected Action[] getOtherCommands() {
			ExecuteAction ea = new ExecuteAction(this, "取出托盘(E)");
			ea.putValue("type", "整盘出库");
			ea.setEnabled(false);
			ExecuteAction back = new ExecuteAction(this, "拣选送回");
			// The return action also requires right ID 256.
			back.setRightID(256);
			back.putValue("type", "拣选回库");
			back.setEnabled(false);
			ZCAction cancelFinish = new MethodCallAction("取消完成", this, "cancelFinish");
			cancelFinish.setEnabled(false);
			return new Action[] { ea, back, cancelFinish };
		}

		public void executeSelectedInst(Action a) {
			String type = (String) a.getValue("type");
			// The status column that marks an instruction done: zt for taking out, hkzt for
			// returning.
			String statusField = "zt";
			String sflz = (String) ckdPane.getValueAtSelected("sflz");
			// A return on an order with sflz "0" whose location has nothing left (ykcs 0) is
			// tracked in zt instead.
			if ("拣选回库".equals(type)) {
				statusField = "hkzt";
				// 计算是否应该调整为整盘入库：库位上剩余数为0
				if (sflz.equals("0")
						&& ClientUtil.doubleValue(getValueAtSelected("ykcs")) == 0)
					statusField = "zt";
			} else {
				// On orders with sflz "0", whole-pallet take-out becomes picking.
				if (sflz.equals("0"))
					type = "拣选出库";
			}
			int selectedRows[] = getSelectedRows();
			// Only the first selected row is checked for a finished status here.
			if (selectedRows.length > 0
					&& Instruction.FINISHED
							.equals(getValueAt(selectedRows[0], statusField))) {
				ZCFixPanel.showMessageDialog(this, "已经执行完成");
				return;
			}
			// 执行单条指令
			if (selectedRows.length == 1) {
				executeOne(type, (String) getValueAt(selectedRows[0], "zlbh"),
						statusField, selectedRows[0]);
				return;
			}
			// 逐条下达选中且未完成的指令，同一指令号只下达一次
			ArrayList sendNos = new ArrayList();

			// With several selected rows, each instruction number is sent once, skipping finished
			// rows, and the loop stops at the first failed send.
			for (int row = 0, n = mainTableModel.getRowCount(); row < n; row++) {
				if (!mainTable.isRowSelected(row))
					continue;
				String zlbh = (String) getValueAt(row, "zlbh");
				if (sendNos.indexOf(zlbh) < 0
						&& !Instruction.FINISHED
								.equals(getValueAt(row, statusField))) {
					String lastInstNo = executeOne(type, zlbh, statusField, row);
					if (lastInstNo == null)
						break;
					sendNos.add(lastInstNo);
				}
			}
		}

		/**
		 * Builds an Instruction for one zlbh, sends it and marks every row of that zlbh as busy;
		 * returns zlbh on success, or null.
		 */
		private String executeOne(String type, String zlbh, String statusField,
				int row) {
			// zlbh must be an integer string, or parseInt throws NumberFormatException.
			Instruction inst = new Instruction(Integer.parseInt(zlbh));
			boolean fetchOut = "整盘出库".equals(type) || "拣选出库".equals(type);
			if (fetchOut) {
				String sql = "SELECT SUM(Z.sl)cksl,MAX(ykcs)ykcs FROM ckzl Z WHERE Z.zlbh=?";
				Map result = ClientUtil.getSingleRow(sql, zlbh);
				double cksl = ClientUtil.doubleValue(result.get("cksl"));
				double kcsl = ClientUtil.doubleValue(result.get("ykcs"));
				// When the total quantity to take out is below the stock in the location, it is
				// picking. Example: cksl 30 and ykcs 50 gives picking, while 50 and 50 keeps the
				// type.
				if(cksl < kcsl)
					type = "拣选出库";
			} else {
				// Returns carry a remark and use the location as the destination; take-outs use it
				// as the source.
				inst.setRemark("送回托盘");
			}
			inst.setType(type);
			inst.setCarrier((String) getValueAt(row, "tpbh"));
			StockCell cell = new StockCell((String) getValueAt(row, "kwbh"));
			if (fetchOut)
				inst.setFrom(cell);
			else
				inst.setTo(cell);

			String entrance = AppContext.getSelectedEntrance();
			if (fetchOut) {
				// For take-outs, the database function supplies the pallet text for the remark and
				// a default exit.
				Map<String,String> info = ClientUtil.getSingleRow("SELECT 托盘信息 a,默认出库口 b FROM TF_出入库托盘信息(?,'ckzl')", zlbh);
				inst.setRemark(info.get("a"));
				String ckk = info.get("b");
				// A default exit from the database wins. Otherwise an exit list appears when an
				// entrance is selected and either a modifier bit of the last action event is set
				// or the local setting 缺省出库口 is true.
				if(!ClientUtil.isNull(ckk)) {
					entrance = ckk;
				}else if (entrance != null && ((lastActionEvent.getModifiers() & 0x10) != 0 
						|| Boolean.TRUE.equals(LocalSetting.getBoolean("缺省出库口")))) {
					JComboBox cbEntrances = AppContext.getWMCSEtranceComponent();
					ZCFixPanel entrancesInput = new ZCFixPanel();
					JList list = new JList(new DefaultListModel());
					for (int i = 0; i < cbEntrances.getItemCount(); i++)
						((DefaultListModel) list.getModel()).addElement(cbEntrances.getItemAt(i));
					// The current entrance is preselected; closing the dialog without a selection
					// keeps it.
					list.setSelectedValue(entrance, true);
					list.addMouseListener(new com.solrinix.frame.client.TableClickListener(new CloseAction()));
					entrancesInput.addComToModel(list, true);
					entrancesInput.newLine();
					JCheckBox chkShowConfirmDialog = new JCheckBox(
						"仅在按下Shift键时才弹出该确认框");
					entrancesInput.addComToModel(chkShowConfirmDialog);
					ZCFixPanel.showWithDialog(this, "双击确认托盘出库口", true, 
							entrancesInput);
					String x = (String) list.getSelectedValue();
					if (x != null)
						entrance = x;
				}
			}
			inst.setProducer(entrance);

			// A configured priority overrides the instruction's own.
			String yxj = ClientUtil.getConfig("mrkz.ckzl.yxj");
			if (!ClientUtil.isNull(yxj))
				inst.priority = ClientUtil.intValue(yxj);
			// The facade tells the server which table and status column to update and which
			// warehouse (ckck of the parent's order) to use.
			InstructionFacade instFasade = new InstructionFacade();
			instFasade.setInst(inst);
			instFasade.setTable("ckzl");
			instFasade.setStatusColumn(statusField);
			instFasade.setCkdm(ckdPane.getValueAtSelected("ckck"));

			ObjectFromServlet 
					ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 2, instFasade);
			if (SecureAccesser.isSuccess(ofs, this)) {
				// Every row with the same instruction number gets BUSY, not only the one sent.
				for (int i = 0, n = mainTableModel.getRowCount(); i < n; i++) {
					if (zlbh.equals(getValueAt(i, "zlbh"))) {
						setValueAt(Instruction.BUSY, i,
								instFasade.getStatusColumn());
					}
				}
				return zlbh;
			}
			return null;
		}

		/**
		 * Edits the quantity of the selected instruction and keeps the parent line's arranged and
		 * open quantities in step.
		 */
		class UPane extends EditPaneRoot {
			private final JTextField ckslText = ObjectFactory
					.createSlTextField();

			public UPane() {
				super(false);
			}

			protected void init(Object newData) {
				super.init(newData);
				Ckzl old = (Ckzl) newData;
				this.ckslText.setText(old.cksl);
			}

			protected Object getNewData() {
				Ckzl newdata = new Ckzl();
				newdata.cksl = this.ckslText.getText();
				return newdata;
			}

			protected JPanel jbInit(AbstractButton cmdSave) {
				ZCFixPanel detailPane = new ZCFixPanel();
				detailPane.addComToModel(new JLabel(MxKwapPane.this.getString(
						"schsl")));
				detailPane.addComToModel(this.ckslText, true);
				new TextFieldGroup(new JComponent[] { ckslText }, cmdSave);
				return detailPane;
			}

			/**
			 * The old quantity is read from the selected row before it is overwritten at the end.
			 */
			public boolean save(AbstractButton cmdSave) {
				Ckzl nw = (Ckzl) getNewData();
				// Request code 1 when adding and 2 when changing, with the pane's param and the
				// new quantity.
				ObjectFromServlet ofs = MxKwapPane.this.commitRequest(
						toAdd ? 1 : 2, new Object[] {
								param, nw });
				if (ofs == null || SecureAccesser.isSuccess(ofs, this)) {
					// All four values must be numeric strings, or BigDecimal throws
					// NumberFormatException.
					int row = CkdMxPane.this.findDetailRow(MxKwapPane.this.getValueAtSelected("mxbh"));
					BigDecimal yapsl = new BigDecimal((String) CkdMxPane.this.getValueAt(row,
							"yapsl"));
					BigDecimal wapsl = new BigDecimal((String) CkdMxPane.this.getValueAt(row,
							"wapsl"));
					BigDecimal oldSl = new BigDecimal(
							(String) MxKwapPane.this.getValueAtSelected("schsl"));
					BigDecimal sl = new BigDecimal(nw.cksl);
					// The difference moves between arranged and open quantity. Example: yapsl 40,
					// wapsl 10, old 20, new 25 gives yapsl 45 and wapsl 5.
					yapsl = yapsl.subtract(oldSl).add(sl);
					wapsl = wapsl.add(oldSl).subtract(sl);
					CkdMxPane.this.setValueAt(yapsl.toString(), row, "yapsl");
					CkdMxPane.this.setValueAt(wapsl.toString(), row, "wapsl");
					MxKwapPane.this.setValueAtSelected("schsl", sl.toString());
					return true;
				}
				return false;
			}
		}

		/**
		 * Button 1 gets a context menu: a checkbox that sets or clears the zt!=2 default filter,
		 * and an entry that opens the sort-order dialog.
		 */
		@Override
		protected JButton createDefaultButton(String text, int oprID) {
			JButton ret = super.createDefaultButton(text, oprID);
			if(oprID == 1 && ret != null) {
				JPopupMenu popup = new JPopupMenu();
				// The checkbox starts checked when a default filter is already set.
				JCheckBoxMenuItem item = new JCheckBoxMenuItem("不显示已取出完成的作业指令", !ClientUtil.isNull(defaultFilter));
				JMenuItem item2 = new JMenuItem("设定排序字段");
				ActionListener al = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if(e.getSource() instanceof JCheckBoxMenuItem) {
							JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();
							defaultFilter = item.isSelected() ? "zt!=2" : "";
							// The current instructions are loaded again at once under the new
							// filter.
							if(lastFilter != null)
								MxKwapPane.this.query(new QueryEvent(lastFilter));
						}else {
							EditPaneRoot.showDefaultDialog(MxKwapPane.this, 
									e.getActionCommand(), true, 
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
		 * The new clause is stored; with rows shown, it replaces every occurrence of the old
		 * clause in the last SQL, which then runs again.
		 */
		@Override
		public void setOrderFilter(String clause) {
			String last = orderFilter;
			orderFilter = clause;
			String oldStmt = pageData.getSqlQuery();
			if(mainTable.getRowCount() > 0 && oldStmt != null) {
				String newStmt = oldStmt.replace(last, clause);
				pageData.setSqlQuery(newStmt);
				this.getQueryResult(newStmt);
			}
		}
		
		@Override
		public String getOrderFilter() {
			return orderFilter;
		}
		
		@Override
		public int getColumnSequence(String field) {
			return super.getModelIndexColumn(field);
		}

		/**
		 * Only columns with a width above zero are offered, each with its 1-based model index.
		 */
		@Override
		public void fillOrderableColumns(List<OrderItem> container) {
			TableColumnModel tcm = mainTable.getColumnModel();
			for(int i=0; i<tcm.getColumnCount(); i++) {
				TableColumn tc = tcm.getColumn(i);
				if(tc.getWidth() > 0)
					container.add(new OrderItem(tc.getHeaderValue().toString(),
						1 + tc.getModelIndex()));
			}
		}

		/**
		 * 自动审核指令已全部完成的出库单
		 */
		protected void 自动审核单据() {
			// First pass: collects pzbh of orders with an unfinished instruction, meaning zt not
			// "2", or zt "2" with a non-empty hkzt other than "2".
			RWTableModel tm = mainTableModel;
			int n = tm.getRowCount();
			List<String> 未完成出库单据s = new ArrayList<String>();
			int columnPzbh = getModelIndexColumn("pzbh");
			int columnZt = getModelIndexColumn("zt");
			int columnHkzt = getModelIndexColumn("hkzt");
			for (int row = n - 1; row >= 0; row--) {
				String pzbh = (String) tm.getValueAt(row, columnPzbh);
				if ("2".equals(tm.getValueAt(row, columnZt))) {
					String hkzt = (String) tm.getValueAt(row, columnHkzt);
					if (!"".equals(hkzt) && !"2".equals(hkzt)
							&& !未完成出库单据s.contains(pzbh))
						未完成出库单据s.add(pzbh);
				}
				// 指令尚未取出完成
				else if (!未完成出库单据s.contains(pzbh))
					未完成出库单据s.add(pzbh);
			}

			// Second pass over the parent's orders, from the last row up.
			tm = ckdPane.getMainTableModel();
			n = tm.getRowCount();
			columnPzbh = ckdPane.getModelIndexColumn("ckdh");
			columnZt = ckdPane.getModelIndexColumn("zt");
			int columnShr = ckdPane.getModelIndexColumn("shr");
			int columnShsj = ckdPane.getModelIndexColumn("shsj");
			// One map is reused: cklx and shr are set once, and ckdh, sflz and zl are overwritten
			// for each order.
			Map d = new HashMap();
			d.put("cklx", ckdPane.cklx);
			d.put("shr", PurviewManager.single.getUser().getXm() + "(自动)");
			String shsj = new SimpleDateFormat(
					ZCDateTextField.DEFAULT_LONG_DATE_FORMAT)
					.format(new Date());
			// The server is checked again for unfinished instructions, and order lines whose
			// arranged quantity differs from shsl also block approval.
			String sql = "SELECT zt FROM ckzl WHERE pzbh=? AND (zt!=2 OR (hkzt IS NOT NULL AND hkzt!=2))";
			String sql2 = "SELECT mxbh FROM ckdMx WHERE ckdh=? AND yapsl!=shsl";
			for (int row = n - 1; row >= 0; row--) {
				String ckdh = (String) tm.getValueAt(row, columnPzbh);
				String zt = (String) tm.getValueAt(row, columnZt);
				// Orders already approved, with unfinished instructions, or with an approver set
				// are skipped.
				if ("1".equals(zt) || 未完成出库单据s.contains(ckdh))// 已审核 或 未完成出库是 不允许自动审核
					continue;
				if (!ClientUtil.isNull(tm.getValueAt(row, columnShr))) {
					continue;// 该单被人审核
				}
				if (ClientUtil.getSingleRow(sql, ckdh) != null)
					continue;
				if (ClientUtil.checkHasAnyRecord(sql2, ckdh))
					continue;
				d.put("ckdh", ckdh);
				d.put("sflz", ckdPane.getValueAt(row, "sflz"));
				d.put("zl", ckdPane.getValueAt(row, "zl"));
				// Only a successful approval updates the parent row's status, approver and time.
				if(ckdPane.确定审核出库单(d, row)) {
					tm.setValueAt("1", row, columnZt);
					tm.setValueAt(d.get("shr"), row, columnShr);
					tm.setValueAt(shsj, row, columnShsj);
				}
			}
		}

		@Override
		protected void 自动刷新单据() {
			// Runs only for the two cklx values shown.
			if ("2002".equals(ckdPane.cklx) || "2001".equals(ckdPane.cklx)) {
				Vector vs = ClientUtil
						.getSqlResult(
								"select ckdh,zt,shrq,scsj,zlx,djbh,djlsh,shdw,ckbh ckck,yhm,sflz,zl,bz,shr,shsj from ckd where zt=0 and cklx=?",
								ckdPane.cklx);
				RWTableModel tm = ckdPane.getMainTableModel();
				// n is read before any row is appended, so each fetched order is compared only
				// with rows present beforehand, using model column 0.
				for (int n = tm.getRowCount(), i = 0; i < vs.size(); i++) {
					Vector v = (Vector) vs.get(i);
					boolean flag = true;
					for (int j = 0; j < n; ++j) {
						if (v.get(0).equals(tm.getValueAt(j, 0))) {
							flag = false;
							break;
						}
					}

					if (flag) {
						ckdPane.addRow(v);
					}
				}
				// Builds a quoted list of every order number now in the parent table.
				StringBuffer ckdhs = new StringBuffer();
				for (int i = 0; i < tm.getRowCount(); i++) {
					if (i > 0)
						ckdhs.append(',');
					ckdhs.append(sqlLiteral(ckdPane.getValueAt(i, "ckdh")));
				}
				if(ckdhs.length() > 0 ) {
					String pzbhs = ckdhs.toString();
					// Selects barcode records not yet printed, for this printer address, whose
					// instructions on these orders have zt 2.
					Vector vs_tm = ClientUtil
							.getSqlResult("select A.bjtxm,A.cpbh,A.mxbh,B.PrintIP from crkdjwltm A join PrintProducer B on A.Producer=B.Producer join ckzl c on A.tpbh = c.tpbh and A.cpbh = c.cpbh and A.djh=c.pzbh where c.pzbh in("
									+ pzbhs + ") and B.PrintIP=? and c.zt=2 and A.isPrinted=0 and B.IsAcitve=1",new Object[] {ip});
						
					for (int i = 0; i < vs_tm.size(); i++) {
						Vector v = (Vector) vs_tm.get(i);
						// For each record, a request with code 1 and its mxbh is sent, then the
						// barcode is printed with its product code.
						commitRequest(1, new Object[]{v.get(2)});
						printOnce("条码打印", (String)v.get(0), (String)v.get(1));
					}
				}
			}
		}
	}
}
