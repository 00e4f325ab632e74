/*
 * Shows the detail lines of outbound orders picked in CkdPane2, in one of two modes fixed at
 * construction. In input mode (onInputPane) the grid can be edited: CpmxPane queries available
 * stock and copies the chosen rows, with the shsl typed for each, into this grid, and UPane edits
 * one row, sending an update only for rows that already have an mxbh. In list mode, MxKwapPane
 * lists the location instructions, and selection changes here decide which instructions it loads.
 * Its edits and deletes write yapsl/wapsl or server-returned values back into the matching detail
 * row, found through findDetailRow. MxKwapPane also builds Instruction objects and submits them,
 * marking rows busy on success, and a double-click switches the two tables between a split and a
 * tabbed layout that is remembered in local settings.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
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
import com.solrinix.frame.client.TableClickListener;
import com.ralvolor.wms.gui.TablePane;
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
 * 出库单出库明细管理窗口
 * 
 */
@SuppressWarnings("unchecked")
class CkdMxPane2 extends DetailPane implements ListSelectionListener,
		TableModelListener {
	/**
	 * Set once in the constructor. In input mode ckdh is hidden and a model listener is added. In
	 * list mode zlPane is created, row selection drives it, and the center becomes the combined
	 * layout.
	 */
	private final boolean onInputPane;
	/**
	 * Null in input mode, so clear and loadData check it first; valueChanged is only registered in
	 * list mode, where it is never null.
	 */
	MxKwapPane zlPane;
	/**
	 * Owning header pane. It supplies the catalog, the selected order used for reloads, and the
	 * header fields sflz, ckck, cklx and zt that the instruction code reads.
	 */
	protected final CkdPane2 ckdPane;
	/**
	 * Enabled by tableChanged only while this grid has no rows.
	 */
	JComboBox cbZlzt;
	/**
	 * Same enable rule as cbZlzt. Its selected item also narrows the CpmxPane stock query and the
	 * ghs lookup in UPane.init.
	 */
	JComboBox cbCkck;

	/**
	 * 构造函数
	 * 
	 * @param onInputPane
	 *            是否用作录入主界面？
	 * @param cpckdPane
	 *            {@link CkdPane2}
	 * @param canUpdate
	 *            是否可修改
	 */
	CkdMxPane2(boolean onInputPane, CkdPane2 cpckdPane, boolean canUpdate) {
		// "lpxx" is listed only when the config value ckdmx.lpxx.input is 1 or more; otherwise a
		// null sits in its place. Add and modify need both the input pane and canUpdate (false for
		// types 12 and 13); delete needs only the input pane.
		this(onInputPane, new Object[] { "ckdh", "mxbh", "jcddbh", "cpbh",
				"cpmc", "cpgg1", "zlzt", "txm",
				ClientUtil.intValue(ClientUtil.getConfig("ckdmx.lpxx.input")) < 1 ? null
						: "lpxx", "orderno", "buildno", "shsl", "yapsl", "wapsl", "jhj", "dj",
				"wzlb", "ghs", "ERP_ROW_ID", "dqkc"},
				new boolean[] { false, onInputPane && canUpdate,
						onInputPane && canUpdate, onInputPane }, cpckdPane);
	}

	CkdMxPane2(boolean onInputPane, Object[] columns, boolean[] buttons,
			CkdPane2 cpckdPane) {
		// The grid reads from the view ckdmx_v. The button flags passed in decide which default
		// commands exist.
		super(columns, "ckdmx_v", buttons, "");
		hideColumn("wzlb");
		setCatalog(cpckdPane.getCatalog());
		setOpr(Constant.CKDMX);
		hideColumn("ERP_ROW_ID");
		this.onInputPane = onInputPane;
		this.ckdPane = cpckdPane;
		setColumnRenderer("zl", ObjectFactory.createZlztRenderer());
		// Input mode listens to model changes so that tableChanged can lock the two combos once
		// any detail row exists.
		if (onInputPane) {
			hideColumn("ckdh");
			mainTableModel.addTableModelListener(this);
		} else {
			// List mode needs the instruction pane before getCenterContainer places it beside the
			// table, and selection changes reload it through valueChanged.
			zlPane = new MxKwapPane();
			mainTable.getSelectionModel().addListSelectionListener(this);
			setColumnRenderer("yapsl", new Comparender(-1));
		}
		setMultiSelectionEnabled(true);
		mainTable.setVisibleRowCount(10);
		// Relabels command slot 1, the add command, whose doAdd opens CpmxPane to pick goods from
		// stock.
		cmdText[1] = "从库存中选取物资(Z)";

		// Appended to queries so that details come back in mxbh order.
		orderFilter = "ORDER BY mxbh";
	}

	/**
	 * 启用或禁用相关修改组件
	 */
	public void tableChanged(TableModelEvent e) {
		// UPDATE events come from cell edits and are ignored. Only inserts and deletes change the
		// row count that decides the lock.
		if (e.getType() != TableModelEvent.UPDATE) {
			// For example, adding the first detail disables both combos, and deleting the last one
			// enables them again.
			boolean enabled = getMainTable().getRowCount() == 0;
			if (cbZlzt != null) {
				cbZlzt.setEnabled(enabled);
			}
			if (cbCkck != null) {
				cbCkck.setEnabled(enabled);
			}
		}
	}

	/**
	 * 加载数据
	 * 
	 * @param param
	 *            出库单号列表
	 */
	public void loadData(Object param) {
		// param must be a non-empty String, because charAt(0) is read before any other check.
		String ckdhs = (String) param;
		// A value that does not start with a quote is taken as a single order number, so CK01
		// becomes 'CK01'. An already quoted list such as 'A','B' is passed through unchanged.
		if (ckdhs.charAt(0) != '\'')
			ckdhs = quote(ckdhs);
		query(new QueryEvent("ckdh IN(" + ckdhs + ")"));
		if (zlPane != null) {
			// The instruction pane gets the same quoted list, so it shows every instruction of
			// these orders.
			zlPane.loadAllZl(ckdhs);
		}
	}

	/**
	 * 清空界面上相关显示
	 */
	public void clear() {
		clearTable();
		if (zlPane != null) {
			zlPane.clearTable();
		}
	}

	/**
	 * Linear scan in model order that returns the first row whose mxbh equals the argument, or -1
	 * when none does. The argument must be non-null because equals is called on it.
	 */
	public int findDetailRow(Object mxbh) {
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

	/**
	 * 当选择行改变时，加载选中出库明细的库位指令
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Skips the events fired while a selection drag is still in progress, so the instruction
		// query runs once per final selection.
		if (!e.getValueIsAdjusting()) {
			// With zero or one detail row, the instruction pane keeps whatever loadData last
			// loaded for the whole order.
			if (mainTableModel.getRowCount() > 1) {
				// With nothing selected, every instruction of the header's selected order is
				// shown, using the header's own argument string.
				if (getSelectedRow() == -1) {
					zlPane.loadAllZl((String) ckdPane
							.getDetailArgument(ckdPane.getSelectedRow()));
				} else {
					zlPane.loadData(getDetailArgument());
				}
			}
		}
	}

	/**
	 * Builds a comma-separated SQL literal list of the selected mxbh values. For example, rows
	 * holding A1 and B'2 give 'A1','B''2', a null mxbh adds NULL, and an empty selection gives an
	 * empty string.
	 */
	String getDetailArgument() {
		StringBuffer selectedLists = new StringBuffer();
		int[] selectedRows = getSelectedRows();
		String mxbh = null;
		for (int i = 0; i < selectedRows.length; i++) {
			mxbh = (String) getValueAt(selectedRows[i], "mxbh");
			if (i > 0)
				selectedLists.append(',');
			selectedLists.append(mxbh == null ? "NULL" : quote(mxbh));
		}
		return selectedLists.toString();
	}

	/**
	 * 将值写成SQL字符串常量（单引号加倍）
	 */
	private static String quote(String value) {
		// Doubling the single quotes keeps the value inside one literal, so O'Neil becomes
		// 'O''Neil'.
		return '\'' + value.replace("'", "''") + '\'';
	}

	/**
	 * 返回主表格和从表格合并后的面板
	 */
	protected Container getCenterContainer(JScrollPane tableScrollPane) {
		// Only list mode has a second table, so only there does a left double-click on this pane
		// toggle the layout and persist the choice.
		if (!onInputPane) {
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (SwingUtilities.isLeftMouseButton(e)
							&& e.getClickCount() == 2) {
						changeDetailLayout(true);
					}
				}
			});
			return changeDetailLayout(false);
		} else {
			return tableScrollPane;
		}
	}

	/**
	 * The key is per class, so every instance of this pane shares one stored layout mode.
	 */
	private Container changeDetailLayout(boolean convert) {
		final String storeKey = getClass().getName() + ".layout.mode";

		// Null until the user first toggles. The mode is stored as 1 for split and 2 for tabs.
		Integer layoutMode = LocalSetting.getInteger(false, storeKey);
		// Compares the nearest split-pane ancestor of this pane with that of the table. When they
		// differ, the table sits inside a split pane of its own below this pane.
		JSplitPane container = (JSplitPane) SwingUtilities
				.getAncestorOfClass(JSplitPane.class, this);
		JSplitPane tableContainer = (JSplitPane) SwingUtilities
				.getAncestorOfClass(JSplitPane.class, mainTable);
		// 需要更改为分页面板时
		if (container != tableContainer
				&& !(!convert && (layoutMode == null || layoutMode.intValue() == 1))) {
			// Reached when the split-pane ancestors differ and either this is a toggle or the
			// stored mode is something other than 1. A first double-click therefore turns a split
			// into tabs and stores 2, and the next one finds no split of the table's own and goes
			// back to a split, storing 1.
			JTabbedPane split = new JTabbedPane();
			// The table's grandparent is its scroll pane. Adding it to the new container moves it
			// there, because a Swing component has only one parent.
			split.addTab("出库物资汇总", mainTable.getParent().getParent());
			split.addTab("库位操作指令", zlPane);
			if (convert) {
				layoutMode = 2;
			}
		} else {
			// need change to split layout
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
					mainTable.getParent().getParent(), zlPane);
			split.setOneTouchExpandable(true);
			// Places the divider at the table's preferred viewport height, which follows the ten
			// visible rows set in the constructor.
			split.setDividerLocation(mainTable.getPreferredScrollableViewportSize().height);
			if (convert) {
				layoutMode = 1;
			}
		}
		if (convert) {
			LocalSetting.put(false, storeKey, layoutMode);
			// When toggling, this pane's first child is removed before the new container is added.
			remove(0);
		}
		// zlPane was just added to the new tab or split pane, so its parent is that container,
		// which becomes the center.
		return (Container) add(zlPane.getParent());
	}

	/**
	 * 处理添加动作
	 */
	protected void doAdd() {
		// Rows confirmed in the picker are copied into this grid by CpmxPane.checkOutSelected.
		ZCFixPanel.showWithDialog(this,
						"选择添加(输入查询条件，点击【查询】按钮带出可选物资记录)", false,new CpmxPane());
	}

	/**
	 * 列出表体的所有值；每行数据放在一个HashMap中
	 */
	public Vector constructedFromTable() {
		// One map per row, in view order, using the same row builder as editing.
		Vector all = new Vector();
		for (int i = 0; i < mainTable.getRowCount(); i++) {
			all.add(constructedFromRow(i));
		}
		return all;
	}

	/**
	 * 检测新增明细是否合法
	 * 
	 * @param parent
	 *            父组件
	 * @param newRowData
	 *            新增明细数据
	 * @return 始终返回<code>true</code>。
	 */
	protected boolean checkInsertable(Component parent,
			Map<String, String> newRowData) {
		String newCpbh = newRowData.get("cpbh");
		String newZlzt = newRowData.get("zlzt");
		getModelIndexColumn("cpbh");
		int phColumnIndex = -1;
		String newPh = newRowData.get("lpxx");
		if (newPh != null)
			phColumnIndex = getModelIndexColumn("lpxx");
		int txmColumnIndex = -1;
		String newTxm = newRowData.get("txm");
		if (newTxm != null)
			txmColumnIndex = getModelIndexColumn("txm");
		RWTableModel tm = mainTableModel;
		// Returns true for any input, so checkOutSelected skips a picked row only when its shsl is
		// "0".
		return true;
	}

	Map<String, String> constructedFromRow(int row) {
		// Field-to-value map of one row, used to fill UPane and as the basis for row updates.
		return MainPaneHelper.constructRow(this, row);
	}

	/**
	 * 处理修改动作
	 */
	protected void doModify() {
		// The pane comes from getUpdatePane and is already filled from the selected row.
		getUpdatePane().showDialog(getUpdateTitle(), true);
	}

	protected EditPaneRoot getUpdatePane() {
		// setMainPane ties the edit pane to this grid before init reads the selected row's values.
		UPane pane = new UPane();
		pane.setMainPane(this);
		pane.init(constructedFromRow(getSelectedRow()));
		return pane;
	}

	/**
	 * 处理删除动作；已安排库位的明细不可删除
	 */
	protected void doDelete() {
		// One confirmation covers every selected row.
		if (ZCFixPanel.isSure(this, "是否删除选中的出库单明细？")) {
			int[] selectedRows = getSelectedRows();
			// Works from the last selected row back to the first, so removing a row does not shift
			// the ones still to be processed. For example, with rows 2 and 5 selected, row 5 is
			// removed first and row 2 is still valid.
			for (int i = selectedRows.length - 1; i >= 0; i--) {
				int row = selectedRows[i];
				String mxbh = (String) getValueAt(row, "mxbh");
				// Rows with an mxbh are stored on the server and need a request. Rows added but
				// not saved are only removed from the model.
				if (mxbh != null && mxbh.length() != 0) {
					// A row with a non-zero yapsl stops the whole loop. Rows already processed,
					// later in the selection, stay deleted.
					if (ClientUtil.doubleValue(getValueAt(row, "yapsl")) != 0.0) {
						ZCFixPanel.showMessageDialog(this,
								"请删除该明细所安排的库位后，再对其进行操作");
						return;
					}
					Map arg = new HashMap();
					Object ckdh = getValueAt(row, "ckdh");
					arg.put("ckdh", ckdh);
					arg.put("mxbh", mxbh);
					// Request code 3 carries a null first element and the ckdh/mxbh keys. A
					// failure stops the loop with this row left in place.
					ObjectFromServlet ofs = commitRequest(3, new Object[] {
							null, arg });
					if (!SecureAccesser.isSuccess(ofs, this)) {
						return;
					}
					mainTableModel.removeRow(row);
					// After each server delete, the header's detail view is reloaded for the same
					// order through ckdPane.getMx().
					ckdPane.getMx().loadData(ckdh);
				} else {
					mainTableModel.removeRow(row);
				}
			}
		}
	}

	/**
	 * Edits one detail row. The txm, ghs and zlqk inputs are created in jbInit only when that
	 * column exists and is visible, so they stay null otherwise, and init and getNewData check
	 * them.
	 */
	class UPane extends EditPaneRoot {
		private final JTextField txtSl = ObjectFactory
				.createSlTextField();
		private final JComboBox cbZl = ObjectFactory.createZlztComboBox();
		private JComboBox cbGhs;
		private JTextField txtTxm;
		private JTextField txtBuildno;
		private JTextField txtFloorno;
		private JTextField txtOrderno;
		private JTextField txtZlqk;

		public UPane() {
			super(false);
		}

		protected void init(Object newData) {
			super.init(newData);
			Map<String, String> old = (Map<String, String>) newData;
			txtSl.setText(old.get("shsl"));
			// The supplier options are the distinct gydw values in cpkcxx for this cpbh in the
			// warehouse chosen in cbCkck. Blank results are skipped so the leading "" entry is the
			// only empty choice.
			if (cbGhs != null) {
				Vector data = ClientUtil
						.getSingleColumn(
								"SELECT DISTINCT gydw FROM cpkcxx WHERE cpbh=? AND ckmc=?",
								new Object[] { old.get("cpbh"),
										cbCkck.getSelectedItem() });
				cbGhs.removeAllItems();
				cbGhs.addItem("");
				for (int i = 0; i < data.size(); i++) {
					Object one = data.get(i);
					if (!"".equals(one)) {
						cbGhs.addItem(one);
					}
				}
				// The blank entry is selected first. Because a non-editable JComboBox ignores
				// setSelectedItem for a value not in its list, an old ghs that no longer appears
				// leaves the blank selected.
				cbGhs.setSelectedIndex(0);
				cbGhs.setSelectedItem(old.get("ghs"));
			}
			if (txtZlqk != null) {
				txtZlqk.setText(old.get("zlqk"));
			}
			if (txtTxm != null) {
				txtTxm.setText(old.get("txm"));
			}
			// txtBuildno is always created in jbInit, so it needs no null check.
			txtBuildno.setText(old.get("buildno"));
		}

		protected Object getNewData() {
			Map nw = new HashMap();
			// In insert mode only the edited fields are returned. Otherwise a modify takes mxbh
			// and ckdh from the selected detail, and an add takes ckdh from the selected header
			// row.
			if (!CkdMxPane2.this.isToInsert()) {
				if (!toAdd) {
					nw.put("mxbh", CkdMxPane2.this.getValueAtSelected("mxbh"));
					nw.put("ckdh", CkdMxPane2.this.getValueAtSelected("ckdh"));
				} else {
					nw.put("ckdh", ckdPane.getValueAtSelected("ckdh"));
				}
			}
			// shsl is taken as typed, while the other text inputs are trimmed.
			nw.put("shsl", txtSl.getText());
			if (cbGhs != null) {
				nw.put("ghs", cbGhs.getSelectedItem());
			}
			if (txtZlqk != null) {
				nw.put("zlqk", txtZlqk.getText().trim());
			}
			if (txtTxm != null) {
				nw.put("txm", txtTxm.getText().trim());
			}
			nw.put("buildno", txtBuildno.getText().trim());
			return nw;
		}

		protected JPanel jbInit(final AbstractButton cmdSave) {
			ZCFixPanel detailPane = new ZCFixPanel();

			detailPane
					.addComToModel(new JLabel(CkdMxPane2.this.getString("shsl")));
			detailPane.addComToModel(txtSl, true);

			// The optional inputs follow the grid's column set, so hiding a column here also
			// removes it from the form and from the saved map.
			if ((CkdMxPane2.this.findColumn("txm") >= 0)
					&& !CkdMxPane2.this.isHideColumn("txm")) {
				txtTxm = ObjectFactory
						.createBarcodeInput();
				detailPane.addComToModel(new JLabel(
						CkdMxPane2.this.getString("txm")));
				detailPane.addComToModel(txtTxm, true);
			}
			detailPane.newLine();
			// 供货商
			if ((CkdMxPane2.this.findColumn("ghs") >= 0)
					&& !CkdMxPane2.this.isHideColumn("ghs")) {
				cbGhs = new JComboBox(new DefaultComboBoxModel());
				detailPane.addComToModel(new JLabel(CkdMxPane2.this
						.getString("ghs")));
				detailPane.addComToModel(cbGhs, 3, true);
			}
			if ((CkdMxPane2.this.findColumn("zlqk") >= 0)
					&& !CkdMxPane2.this.isHideColumn("zlqk")) {
				detailPane.newLine();
				detailPane.addComToModel(new JLabel(CkdMxPane2.this
						.getString("zlqk")));
				detailPane.addComToModel(
						txtZlqk = new LimitedField(20, 50), 3, true);
			}
			detailPane.newLine();
			detailPane.addComToModel(new JLabel(CkdMxPane2.this
					.getString("buildno")));
			detailPane.addComToModel(txtBuildno = new LimitedField(20, 50),
					3, true);

			// Only the quantity field is grouped with the save button.
			new TextFieldGroup(new JComponent[] { txtSl }, cmdSave);
			return detailPane;
		}

		public boolean save(AbstractButton cmdSave) {
			Map<String, String> nw = (Map<String, String>) getNewData();
			ObjectFromServlet ofs = null;
			String mxbh;
			// In insert mode, or for a row without an mxbh yet, nothing is sent, and the edited
			// values go straight into the selected grid row.
			if ((CkdMxPane2.this.isToInsert() || (mxbh = nw.get("mxbh")) == null || (mxbh
					.equals("")))) {
			} else {
				// Saved rows send request code 2 with the pane's param and the new map. Grid and
				// header reload happen only after isSuccess.
				ofs = CkdMxPane2.this.commitRequest(2, new Object[] {
						param, nw });
			}
			if (ofs == null || SecureAccesser.isSuccess(ofs, this)) {
				MainPaneHelper.updateRow(CkdMxPane2.this, nw,
						CkdMxPane2.this.getSelectedRow());
				if (ofs != null) {
					ckdPane.getMx().loadData(nw.get("ckdh"));
				}
			}
			// true when no request was needed or the server accepted it. On false the edit dialog
			// can stay open.
			if (ofs == null || ofs.isSuccess()) {
				return true;
			} else {
				return false;
			}
		}
	}

	// 新增界面
	class CpmxPane extends TablePane implements DoubleClickAction {
		QueryPane qp = new QueryPane();

		public CpmxPane() {
			// The lpxx column follows the same config rule as the detail grid's columns.
			super(new Object[] { "cpbh", "cpmc", "zlzt", "cpgg1",
					ClientUtil.intValue(ClientUtil.getConfig("ckdmx.lpxx.input")) < 1 ? null
							: "lpxx", "orderno", "buildno", "floorno", "txm",new ComboItem("kyl","可出量"),
							new ComboItem("shsl","实际出库量"),"jhj","dj" },
					"cp_kyKcmx_v2", new boolean[] { false, true });
			cmdText[1] = "确定选中行(W)";
			// 设置可编辑
			int editableColumn = findColumn("shsl");
			// Editability is set per column, which lets fireAction test row 0 for any clicked
			// cell.
			mainTableModel.setCellEditable(editableColumn, true);
			GenericEditor editor = new GenericEditor(
					ObjectFactory.createSlTextField());
			// The cell editor uses the same quantity field type as UPane.
			editor.setShouldSelectCellForEditing(false);
			mainTable.getColumn("shsl").setCellEditor(editor);
			setMultiSelectionEnabled(true);
			mainTable.setVisibleRowCount(15);
			mainTable
					.setToolTipText("可在记录行上双击鼠标左键选入该物资");
			// Double-clicks reach fireAction through DoubleClickAction.
			mainTable.addMouseListener(new TableClickListener(this));

			putClientProperty("boundsRecordID", getClass().getName());
			orderFilter = "ORDER BY cpmc,cpgg1,lpxx";
		}

		protected void initColumnRender() {
			setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
			setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
		}

		public void fireAction(JTable target, int row, int column) {
			// A double-click on the editable shsl column keeps the editor open. A double-click
			// anywhere else copies the selected rows and leaves the picker open.
			if (mainTableModel.isCellEditable(0, target
					.convertColumnIndexToModel(column))) {
				return; // remain editing
			} else {
				checkOutSelected(false);
			}
		}

		protected void doAdd() {
			checkOutSelected(true);
		}

		private void checkOutSelected(boolean close) {
			// Commits a quantity still being typed, so that getValueAt sees it before the zero
			// check.
			mainTable.endCellEditing();
			int[] rows = getSelectedRows();
			int i = 0;
			for (; i < rows.length; i++) {
				// The zero test is an exact string compare, so "0" matches and values such as
				// "0.0" or "" do not.
				if ("0".equals(getValueAt(rows[i], "shsl"))) {
					break;
				}
			}
			if (i < rows.length) {
				// One question covers every zero row. Answering no cancels the whole transfer.
				if (!ZCFixPanel
						.isSure(
								CpmxPane.this,
								"选定行的实际出库量为0，\n是否自动跳过？")) {
					return;
				}
			}
			for (i = 0; i < rows.length; i++) {
				Map<String, String> raw = MainPaneHelper
						.constructRow(CpmxPane.this,
								rows[i]);
				Object shsl = raw.get("shsl");
				if ("0".equals(shsl)
						|| !CkdMxPane2.this.checkInsertable(mainTable, raw)) {
					continue;
				}
				raw.put("hxmdh", raw.get("hxmdh"));
				// A new detail starts with its whole shsl in wapsl and nothing in yapsl.
				raw.put("wapsl", (String)shsl);
				raw.put("yapsl","0");
				CkdMxPane2.this.addRow(MainPaneHelper.toTableRow(
						CkdMxPane2.this, raw));
			}
			// Every selected row leaves the pick list, including the zero rows that were skipped.
			mainTableModel.removeRows(rows);
			if (!close) {
				// 控制明细记录数量
				int detailRows = ClientUtil.intValue(ClientUtil
						.getConfig("ckdmx_input_jls"));
				// Without an explicit close, the dialog still closes once the grid reaches the
				// ckdmx_input_jls row count. For example, a limit of 5 closes it when the fifth
				// detail is added, and a value of 0 or less sets no limit.
				close = detailRows > 0
						&& CkdMxPane2.this.getMainTable().getRowCount() >= detailRows;
			}
			if (close) {
				SwingUtilities.getWindowAncestor(this).dispose();
			}
		}

		protected Action[] getOtherCommands() {
			return new Action[] { new CloseAction() };
		}

		protected Container getCenterContainer(JScrollPane tableScrollPane) {
			JComboBox cbWzlb = ObjectFactory.createWzlbComboBox();
			// The wzlb filter is only offered when the combo has more than one item to choose
			// from.
			if (cbWzlb.getItemCount() > 1) {
				QueryItem item = createQueryItem("wzlb", cbWzlb, (byte) 0);
				item.setGridWidth(5);
				qp.addQueryItem(item, 0);
			}
			ActionListener lnr = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String userInputFilter = qp.getFilter();
					// Remembers whether the last search had no user filter at all.
					LocalSetting.put(
							false,
							"wxzd.wms.ckdmx.cpmx.queryAll",
							userInputFilter.length() == 0 ? Boolean.TRUE
									: Boolean.FALSE);
					QueryEvent qe = new QueryEvent(userInputFilter);
					Object ckck = cbCkck.getSelectedItem();
					// A selected warehouse is added as a quoted ckck condition, so only stock in
					// that warehouse is listed.
					if (ckck != null && !ckck.equals("")) {
						qe.appendFilter("ckck=" + quote(ckck.toString()));
					}
					query(qe);
				}
			};
			addQueryItems(qp, ClientUtil
					.getConfig("ckdmx_input_srchFlds"));
			JButton cmdSearch = new ZCButton("查找(F)");
			cmdSearch.setIcon(ResourceLoader
					.createImageIcon("query"));
			// 回车键触发查找
			cmdSearch
					.registerKeyboardAction(lnr, KeyStroke.getKeyStroke(
							10, 0),
							JComponent.WHEN_IN_FOCUSED_WINDOW);
			cmdSearch.addActionListener(lnr);

			JPanel northPane = new JPanel();
			northPane.add(qp);
			northPane.add(cmdSearch);
			JPanel mainPane = new JPanel(new BorderLayout());
			mainPane.add(northPane,BorderLayout.PAGE_START);
			mainPane.add(tableScrollPane, BorderLayout.CENTER);
			return mainPane;
		}

		private void addQueryItems(QueryPane qp, String fieldList) {
			// k counts config positions, including blank tokens, and its parity is what
			// addQueryItem receives. For example, "cpbh,,cpmc" gives cpbh false and cpmc false,
			// while "cpbh,cpmc" gives cpmc true. Hidden fields do not advance k.
			int k = 0;
			JComboBox cbZl = ObjectFactory.createZlztComboBox();
			QueryItem item = createQueryItem("zlzt", cbZl, (byte) 0, 3);
			qp.addQueryItem(item, 0);
			StringTokenizer fields = new StringTokenizer(fieldList, ",");
			while (fields.hasMoreTokens()) {
				String field = fields.nextToken().trim();
				if (field.length() == 0) {
					k++;
					continue;
				}
				if (isHideColumn(field)) {
					continue;
				}
				JTextField txtInput = new JTextField(30);
				ComboItem[] oprs = FilterComp.TEXT_OPERATIONS_LIKE_FIRST;
				// cpbh offers exact and prefix/suffix matching. cpmc offers contains first. Every
				// other field gets the library's default LIKE-first operator list.
				if ("cpbh".equals(field)) {
					oprs = new ComboItem[] { FilterComp.EQUAL,
							FilterComp.RIGHT_LIKE, FilterComp.LEFT_LIKE };
				} else if ("cpmc".equals(field)) {
					oprs = new ComboItem[] { FilterComp.BOTH_LIKE,
							FilterComp.RIGHT_LIKE,FilterComp.LEFT_LIKE };
				}
				txtInput.addFocusListener(TextFocusGainedListener.SINGLETON);
				QueryItem qi = new QueryItem(new ComboItem[] { new ComboItem(
						field, getString(field)) }, new FilterComp(oprs,
						txtInput));
				qp.addQueryItem(qi, k % 2 != 0);
				k++;
			}
		}

	}

	/**
	 * 库位操作指令列表窗口
	 * 
	 */
	public class MxKwapPane extends TablePane implements
			InstructionExecutable, OrderFilterSetSupport {
		/**
		 * The last IN filter used to load instructions. It is re-run when the hide-finished option
		 * changes, and is null after an empty load so that toggling does not query.
		 */
		private String lastFilter;

		/**
		 * 构造函数
		 */
		MxKwapPane() {
			// Rows come from ckzl joined to a ckdmx subquery that adds cpmc, jzl and the cpgg
			// columns by mxbh.
			super(new Object[] { "jlh", new ComboItem("pzbh", "出库单号"),
					"mxbh", "cpbh", "cpmc", 
					"cpgg3","zlzt","lpxx","orderno", "buildno", "floorno", "txm",
					"housetype", "packetnum", "packetindex", "shippingdate",
					"ckmc",
					"kwbh",  "tpbh",
					"ykcs", new ComboItem("sl", "实出数量"),
					new ComboItem("zt", "取出状态"), "hkzt", "ckqrzt","gydw",
					"kcbz", "zlbh", "tpcrk", "gwbh" },

					"ckzl Z JOIN (SELECT mxbh mxid, cpmc, jzl,cpgg1,cpgg3  FROM ckdmx) M ON mxbh=mxid", 
					new boolean[] { true, false, true, true, true }, "10400005");
			setCatalog(Catalog.YEWU_CPCKGL);
			setOpr(Constant.CKZL);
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
			hideColumn("gwbh");
			// Relabels command slots 2 to 4 as modify, delete and finish for instructions.
			cmdText[2] = "修改指令(U)";
			cmdText[3] = "删除指令(S)";
			cmdText[4] = "标示完成(N)";

			orderFilter = "ORDER BY kwbh,cpmc,cpgg1";
			setMultiSelectionEnabled(true);
			setLoadDataByAnotherThread(false);
		}

		/**
		 * 加载主表数据
		 * 
		 * @param dhList
		 *            出库单号列表
		 */
		public void loadAllZl(String dhList) {
			if (dhList == null || dhList.length() == 0) {
				lastFilter = null;
				clearTable();
			} else {
				// dhList must already be SQL literals, as built by CkdMxPane2.loadData.
				lastFilter = "pzbh IN(" + dhList + ")";
				query(new QueryEvent(lastFilter));
			}
		}

		/**
		 * 加载主表数据
		 * 
		 * @param mxbhList
		 *            明细编号列表
		 */
		public void loadData(Object mxbhList) {
			// The list comes from getDetailArgument, which valueChanged only calls when a row is
			// selected, so it is not empty.
			lastFilter = "mxbh IN(" + mxbhList + ")";
			query(new QueryEvent(lastFilter));
		}

		public void query(QueryEvent e) {
			super.query(e);
			// A single-row result is selected at once, so commands act on it without a click.
			if(mainTable.getRowCount() == 1)
				mainTable.selectAll();
		}
		
		Ckzl constructedFromSelectedRow() {
			return constructedFromRow(getSelectedRow());
		}

		/**
		 * 列出表体的所有值；每行数据用一个Ckzl对象表示
		 * 
		 */
		public Vector constructedFromTable() {
			Vector all = new Vector();
			for (int i = 0; i < mainTable.getRowCount(); i++) {
				all.add(constructedFromRow(i));
			}
			return all;
		}

		Ckzl constructedFromRow(int row) {
			// Carries the keys (zlbh, jlh, mxbh, pzbh), the location and the quantities that the
			// modify and delete requests need. sl is mapped to cksl.
			Ckzl old = new Ckzl();
			old.setZlbh((String) getValueAt(row, "zlbh"));
			old.setCkmc((String) getValueAt(row, "ckmc"));
			old.setKwbh((String) this.getValueAt(row, "kwbh"));
			old.jlh = getValueAt(row, "jlh");
			old.cksl = (String) getValueAt(row, "sl");
			old.ykcs = (String) getValueAt(row, "ykcs");
			old.setMxbh((String) this.getValueAt(row, "mxbh"));
			old.setPzbh((String) this.getValueAt(row, "pzbh"));
			return old;
		}

		/**
		 * 修改
		 */
		protected void doModify() {
			Ckzl ckzl = constructedFromSelectedRow();
			// Looks up the header row of this instruction's order. Editing is refused unless that
			// header's zt is "0".
			int ckdRow = ckdPane.findCkdRow(ckzl.pzbh);
			if (!"0".equals(ckdPane.getValueAt(ckdRow, "zt"))) {
				ZCFixPanel.showMessageDialog(this,
						"单据一旦审核就不允许再修改");
				return;
			}
			UPane pane = new UPane();
			pane.init(ckzl);
			EditPaneRoot.showDefaultDialog(this, "修改实出数量", true,pane);
		}

		class UPane extends EditPaneRoot {
			private final JTextField ckslText = ObjectFactory
					.createSlTextField();

			public UPane() {
				super(false);
			}

			protected void init(Object newData) {
				super.init(newData);
				// The only editable value is the instruction's current sl.
				Ckzl old = (Ckzl) newData;
				ckslText.setText(old.cksl);
			}

			protected Object getNewData() {
				Ckzl newdata = new Ckzl();
				newdata.cksl = ckslText.getText();
				return newdata;
			}

			protected JPanel jbInit(final AbstractButton cmdSave) {
				ZCFixPanel detailPane = new ZCFixPanel();

				detailPane.addComToModel(new JLabel(MxKwapPane.this.getString("sl")));
				detailPane.addComToModel(ckslText, true);
				new TextFieldGroup(new JComponent[] { ckslText }, cmdSave);

				return detailPane;
			}

			public boolean save(AbstractButton cmdSave) {
				Ckzl nw = (Ckzl) getNewData();
				// Request code 1 is sent when adding and code 2 otherwise, with param and the new
				// Ckzl.
				ObjectFromServlet ofs = MxKwapPane.this.commitRequest(toAdd ? 1
						: 2, new Object[] { param, nw });
				if (ofs == null || SecureAccesser.isSuccess(ofs, this)) {
					// 按新旧实出数量差调整明细的已安排/未安排数量
					int row = findDetailRow(MxKwapPane.this.getValueAtSelected("mxbh"));
					// All four values are parsed as BigDecimal from strings, so a null or
					// non-numeric cell throws NumberFormatException. For example, yapsl 10, wapsl
					// 5, old sl 4 and new sl 6 give yapsl 12 and wapsl 3.
					BigDecimal yapsl = new BigDecimal((String)CkdMxPane2.this.getValueAt(row, "yapsl"));
					BigDecimal wapsl = new BigDecimal((String)CkdMxPane2.this.getValueAt(row, "wapsl"));
					BigDecimal oldSl = new BigDecimal((String)MxKwapPane.this.getValueAtSelected("sl"));
					BigDecimal sl = new BigDecimal(nw.cksl);
					yapsl = yapsl.subtract(oldSl).add(sl);
					wapsl = wapsl.add(oldSl).subtract(sl);
					CkdMxPane2.this.setValueAt(yapsl.toString(), row, "yapsl");
					CkdMxPane2.this.setValueAt(wapsl.toString(), row, "wapsl");
					
					MxKwapPane.this.setValueAtSelected("sl", sl.toString());
					return true;
				}
				return false;

			}

		}

		/**
		 * 删除
		 */
		protected void doDelete() {
			// Rows go from the last selected backwards so indexes stay valid, and the first row
			// that can be deleted asks for confirmation; a no keeps all the rows.
			boolean first = true;
			int[] selectedRows = getSelectedRows();
			for (int i = selectedRows.length - 1; i >= 0; i--) {
				if (first && !Instruction.FINISHED.equals(getValueAt(selectedRows[i], "zt"))) {
					if (!ZCFixPanel.isSure(this, "是否删除选中的记录？")) {
						return;
					}
					first = false;
				}
				deleteOneRow(selectedRows[i], false);
			}
		}

		private void deleteOneRow(int rowIndex, boolean shouldConfirm) {
			// A finished row is reported and skipped, and the loop in doDelete continues with the
			// next row.
			if (Instruction.FINISHED.equals(getValueAt(rowIndex, "zt"))) {
				ZCFixPanel.showMessageDialog(this, "已经执行完成，不可删除");
				return;
			}
			Ckzl old = new Ckzl();
			 old.jlh = getValueAt(rowIndex, "jlh");
			 old.setPzbh((String)getValueAt(rowIndex,"pzbh"));
			 String mxbh =(String) getValueAt(rowIndex, "mxbh");
			 old.setMxbh(mxbh);
			// doDelete passes false because it has already asked once.
			if (!shouldConfirm
					|| ZCFixPanel
							.isSure(this, "是否删除选中的记录？")) {
				ObjectFromServlet ofs = commitRequest(3,
						new Object[] { old, null });
				if (SecureAccesser.isSuccess(ofs, this)) {
					mainTableModel.removeRow(rowIndex);
					// The server's returned map holds fresh detail values, which are written into
					// the matching detail row without reloading the grid.
					Map newDetailMessage = (Map)ofs.getReturnedValue();
					int detailRow = findDetailRow(old.mxbh);
					MainPaneHelper.updateRow(CkdMxPane2.this,
							newDetailMessage, detailRow);
				}
			}
		}

		/**
		 * 标示出库完成
		 */
		protected void doFinish() {
			// Acts only on the first selected instruction.
			if (Instruction.FINISHED.equals(getValueAtSelected("zt"))) {
				ZCFixPanel.showMessageDialog(this, "已经执行完成");
				return;
			}
			Object[] zlbhs = { (String) this.getValueAtSelected("zlbh") };

			if (ZCFixPanel.isSure(this,
							"确定选中首条指令已经出库完成了吗？")) {
				// Op 6 of YEWU_CKCZ is sent with the code 5, the one zlbh and the table name. The
				// list is refreshed on success.
				ObjectFromServlet ofs = SecureAccesser.commitRequest(
						Catalog.YEWU_CKCZ, 6,
						new Object[] { new Integer(5),zlbhs, "ckzl" });
				if (SecureAccesser.isSuccess(ofs, this)) {
					doRefresh();
				}
			}
		}

		/**
		 * 标示恢复出库指令完成前的状态
		 * 
		 * @param action
		 */
		public void cancelFinish(ZCAction action) {
			int[] selectedRows = getSelectedRows();
			// Every selected row must have zt FINISHED. A single unfinished row blocks the whole
			// request.
			if (!ClientUtil.isCellsValueIn(this, selectedRows,
					getModelIndexColumn("zt"),
					Instruction.FINISHED)) {
				ZCFixPanel.showMessageDialog(this,
						"不能取消尚未完成的指令");
				return;
			}
			if (!ZCFixPanel.isSure(this,
							new StringBuilder("确定取消完成选中的").append(
									selectedRows.length).append("条指令吗？")
									.toString())) {
				return;
			}
			// Same op as doFinish, with code 7 and the zlbh of every selected row.
			ObjectFromServlet ofs = SecureAccesser.commitRequest(
					Catalog.YEWU_CKCZ, 6,
					new Object[] { new Integer(7),
							ClientUtil.getFieldValueOfRows(this, selectedRows,
									"zlbh"), "ckzl" });
			if (SecureAccesser.isSuccess(ofs, this)) {
				doRefresh();
			}
		}

		protected Action[] getOtherCommands() {
			// Each action carries its instruction type under "type", which executeSelectedInst
			// reads.
			ExecuteAction ea = new ExecuteAction(this, "取出托盘(E)");
			ea.putValue("type", "整盘出库");
			ea.setEnabled(false);
			ExecuteAction back = new ExecuteAction(this, "拣选送回");
			back.putValue("type", "拣选回库");
			back.setEnabled(false);
			// The method is named by string here, so renaming cancelFinish means updating this
			// string.
			ZCAction cancelFinish = new MethodCallAction("取消完成",
					this, "cancelFinish");
			cancelFinish.setEnabled(false);
			return new Action[] { ea, back, cancelFinish };
		}

		public void executeSelectedInst(Action action) {
			String type = (String) action.getValue("type");
			String statusField = "zt";
			// Needs a selected header row whose sflz is not null, because equals is called on it.
			String sflz = (String) ckdPane.getValueAtSelected("sflz");
			// A return normally tracks hkzt. When sflz is "0" and the row's ykcs is zero, it
			// tracks zt instead.
			if ("拣选回库".equals(type)) {
				statusField = "hkzt";
				if (sflz.equals("0")
						&& ClientUtil.doubleValue(getValueAtSelected("ykcs")) == 0) {
					statusField = "zt";
				}
			} else {
				// When sflz is "0", a whole-pallet fetch is sent as a pick-out.
				if (sflz.equals("0")) {
					type = "拣选出库";
				}
			}
			int[] selectedRows = getSelectedRows();
			if (selectedRows.length > 0) {
				// Only the first selected row is re-checked against the database, its status
				// field (hkzt for a return) 2 meaning done. If it is done, the list is refreshed
				// instead of sending.
				if (ClientUtil.checkHasAnyRecord(
						"select 2  from ckzl where " + statusField + "=2 and zlbh=?",
						getValueAt(selectedRows[0], "zlbh"))) {

					ZCFixPanel.showMessageDialog(this, "已经执行完成");
					doRefresh();
					return;
				}
			}
			// A single selection sends only after checking that the location is not flagged xnkw
			// or flagkzkw.
			if (selectedRows.length == 1) {
				if (ClientUtil
						.checkHasAnyRecord(
								"SELECT *  FROM kwjbxx WHERE KWBH=? and (xnkw=1 or flagkzkw=1)",
								getValueAt(selectedRows[0], "kwbh"))) {
					// 当出库库位为空库或者快转口，不需执行出库指令
					ZCFixPanel.showMessageDialog(this, "此库位无需下发出库指令");
					return;
				}
				executeOne(type, (String) getValueAt(selectedRows[0],
						"zlbh"), statusField, selectedRows[0]);
			} else {
				ArrayList sendNos = new ArrayList();
				int n = mainTableModel.getRowCount();
				// Walks the rows in table order, not selection order. Any flagged location, or a
				// missing gwbh when the header's cklx is "10", stops the batch; rows sent before
				// that point stay sent.
				for (int row = 0; row < n; row++) {
					if (mainTable.isRowSelected(row)) {
						if (ClientUtil
								.checkHasAnyRecord(
										"SELECT *  FROM kwjbxx WHERE KWBH=? and (xnkw=1 or flagkzkw=1)",
										getValueAt(row, "kwbh"))) {
							// 当出库库位为空库或者快转口，不需执行出库指令
							ZCFixPanel.showMessageDialog(this, "此库位"
									+ getValueAt(row, "kwbh") + "无需下发出库指令");
							return;
						}
						if ("10".equals(ckdPane.cklx)) {
							// 分拣工位校验
							if (getValueAt(row, "gwbh") == null
									|| getValueAt(row, "gwbh").toString()
											.length() < 6) {
								ZCFixPanel.showMessageDialog(this,
										"分拣任务未分配分拣工位");
								return;
							}
						}
						String zlbh = (String) getValueAt(row, "zlbh");
						// Rows sharing an already-sent zlbh, or already finished in the status
						// field, are skipped, so each instruction goes out once.
						if (sendNos.indexOf(zlbh) >= 0	|| Instruction.FINISHED.equals(getValueAt(row, statusField)))
							continue;
						String lastInstNo = executeOne(type, zlbh,
								statusField, row);
						// A failed send stops the batch at that row.
						if (lastInstNo == null)
							return;
						else
							sendNos.add(lastInstNo);
					}
				}
			}
		}

		private String executeOne(String type, String zlbh, String statusField,
				int row) {
			// zlbh must be numeric, because Integer.parseInt throws on anything else.
			Instruction inst = new Instruction(Integer.parseInt(zlbh));
			boolean fetchOut = "整盘出库".equals(type) || "拣选出库".equals(type);
			if (fetchOut) {
				// Several ckzl rows can share one zlbh. Their summed sl is compared with the
				// largest ykcs, so cksl 30 against ykcs 50 changes the type to a pick-out.
				String sql = "SELECT SUM(Z.sl)cksl,MAX(ykcs)ykcs FROM ckzl Z WHERE Z.zlbh=?";
				Map result = ClientUtil.getSingleRow(sql,
						zlbh);
				double cksl = ClientUtil.doubleValue(result.get("cksl"));
				double kcsl = ClientUtil.doubleValue(result.get("ykcs"));
				if (cksl < kcsl) {// 出库数量小于库存数量，转为拣选出库
					type = "拣选出库";
				}
				// The remark shows the pallet, lpxx and buildno of this zlbh for the operator.
				String sql1 = "SELECT tpbh,lpxx,buildno FROM ckzl Z WHERE Z.zlbh=?";
				Map result1 = ClientUtil.getSingleRow(sql1, zlbh);
				String tpbh = (String) result1.get("tpbh");
				String lpxx = (String) result1.get("lpxx");
				String buildno = (String) result1.get("buildno");
				inst.setRemark(new StringBuilder("托盘号:").append(tpbh)
						.append(" ,项目:").append(lpxx).append(" ,楼栋:").append(buildno).toString());
				
			} else {
				inst.setRemark("送回托盘");
			}
			inst.setType(type);
			inst.setCarrier((String) getValueAt(row, "tpbh"));
			StockCell cell = new StockCell(
					(String) getValueAt(row, "kwbh"));
			// A fetch takes the pallet from the cell, and a return brings it back to the cell.
			if (fetchOut) {
				inst.setFrom(cell);
			} else {
				inst.setTo(cell);
			}

			String entrance = AppContext.getSelectedEntrance();
			inst.setProducer(entrance);
			// 出库指令优先级
			String yxj = ClientUtil.getConfig("mrkz.ckzl.yxj");
			// The priority is only set when the config value is present. Otherwise the Instruction
			// default stays.
			if (!ClientUtil.isNull(yxj)) {
				inst.priority = ClientUtil.intValue(yxj);
			}
			// The facade tells the server which table and status column to update, and the
			// warehouse from the header's ckck.
			InstructionFacade instFasade = new InstructionFacade();
			instFasade.setInst(inst);
			instFasade.setTable("ckzl");
			instFasade.setStatusColumn(statusField);
			instFasade.setCkdm(ckdPane.getValueAtSelected("ckck"));
			ObjectFromServlet ofs = SecureAccesser.commitRequest(
					Catalog.YEWU_CKCZ, 2,
					instFasade);

			if (SecureAccesser.isSuccess(ofs, this)) {
				int n = mainTableModel.getRowCount();
				// Marks every row with this zlbh as BUSY in the status column used, matching the
				// grouping in the SUM query.
				for (int i = 0; i < n; i++) {
					if (zlbh.equals(getValueAt(i, "zlbh"))) {
						setValueAt(Instruction.BUSY,
								i,instFasade.getStatusColumn());
					}
				}
				// The zlbh is returned so the batch loop can skip later rows of the same
				// instruction.
				return zlbh;
			}
			return null;

		}

		// 过滤条件设置
		protected JButton createDefaultButton(String text, int oprID) {
			JButton ret = super.createDefaultButton(text, oprID);
			// Only command 1 gets the popup for the hide-finished filter and the sort order.
			if (oprID == 1 && ret != null) {
				JPopupMenu popup = new JPopupMenu();
				JCheckBoxMenuItem item = new JCheckBoxMenuItem(
						"不显示已取出完成的作业指令",
						!ClientUtil.isNull(defaultFilter));
				JMenuItem item2 = new JMenuItem("设定排序字段");
				ActionListener al = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (e.getSource() instanceof JCheckBoxMenuItem) {
							JCheckBoxMenuItem item = (JCheckBoxMenuItem) e
									.getSource();
							// Checked sets "zt!=2" as the default filter and unchecked clears it.
							// The last IN filter is then re-run so the change shows at once.
							defaultFilter = item.isSelected() ? "zt!=2" : "";
							if (lastFilter != null)
								query(new QueryEvent(lastFilter));
						} else {
							// OrderPane reads and sets the sort clause through this pane's
							// OrderFilterSetSupport methods.
							EditPaneRoot.showDefaultDialog(MxKwapPane.this,
									e.getActionCommand(), true, new OrderPane(
											MxKwapPane.this));
						}
					}
				};
				item.addActionListener(al);
				item2.addActionListener(al);
				popup.add(item);
				popup.add(item2);
				ret.setComponentPopupMenu(popup);
			}
			return (ret);
		}

		// 自定义排序条件
		@Override
		public void setOrderFilter(String clause) {
			// The old clause text is swapped for the new one in the stored SQL by plain string
			// replace, then the query is re-run. When the table is empty, only orderFilter
			// changes, and it takes effect on the next query.
			String last = orderFilter;
			orderFilter = clause;
			String oldStmt = pageData.getSqlQuery();
			if (mainTable.getRowCount() > 0 && oldStmt != null) {
				String newStmt = oldStmt.replace(last, clause);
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
			return super.getModelIndexColumn(field);
		}

		@Override
		public void fillOrderableColumns(final List<OrderItem> container) {
			TableColumnModel tcm = mainTable.getColumnModel();
			for (int i = 0; i < tcm.getColumnCount(); i++) {
				TableColumn tc = tcm.getColumn(i);
				// Only columns with a width above zero, the visible ones, are offered. Each is
				// given 1 plus its model index, so model index 3 is listed as 4.
				if (tc.getWidth() > 0) {
					container.add(new OrderItem(tc.getHeaderValue().toString(),
							1 + tc.getModelIndex()));
				}
			}
		}
	}// end of MxKwapPane
}
