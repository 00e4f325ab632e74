/*
 * Builds a panel for choosing the storage cell for inbound goods. It has a query pane with
 * warehouse, optional cell-type, status and cell-number filters, a button row, and a table of
 * candidate cells. Selecting a row fills the current cell number, stock count and pallet number,
 * and loads that cell's inventory into the second table. fetchCells turns the filters, plus state
 * set by callers (pending product and lot, category, quality status, size and weight through
 * Drkxx, an appended condition), into SQL through createSelectStmt and reloads the table while
 * keeping rows already taken out. Status "NULL" defers allocation until a pallet is bound:
 * fetching is disabled and only a scanned pallet number fetches cells.
 */
package com.ralvolor.wms.stock.client;

import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.gui.DoubleClickAction;
import com.solrinix.frame.client.TableClickListener;
import com.ralvolor.wms.stock.data.Constant;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.stock.data.Qtzl;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedSizeDocument;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.RowIndexTable;
import com.solrinix.swing.TextFocusGainedListener;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 入库库位筛选面板<br>
 * 此面板包含：入库仓库、库位类型、状态与库位号筛选；提取可入库位、取出托盘按钮；托盘号输入框；可入库位列表以及所选库位的库存列表
 */
public class RkkwSx implements ItemListener, ListSelectionListener, DoubleClickAction
{
	/**
	 * Root panel built in jbInit; getPane returns it and fetchCells passes it to isSuccess when
	 * the fetch request fails.
	 */
	private ZCFixPanel layoutPane; // 主面板

	private final JButton cmdQtp = new ZCButton(); // 取出托盘按钮
	public final JButton cmdFetchAvailbleCells = new ZCButton(); // 提取入库位按钮
	/**
	 * Holds the cell number of the selected row; valueChanged sets it, clear and
	 * removeSelectedCell empty it, and getSelectedItem reads it.
	 */
	private final JTextField txtKwbh = new JTextField(8); // 用于保存当前所选库位的文本框
	private final JComboBox cbCkdm; // 仓库代码下拉列表
	/**
	 * Stock count of the selected row as text, copied from column indexKcs; fireAction and the
	 * take-out enable check parse it.
	 */
	private final JTextField txtKcs = new JTextField();

	JPanel palletNoInputPane; // 托盘号输入面板
	private JTextField txtTpbh; // 托盘号条码输入框
	/**
	 * Extra SQL condition appended as given by createSelectStmt, only on the path with neither
	 * cell nor pallet number; null adds nothing.
	 */
	private String appendedFilter;
	/**
	 * Non-empty values restrict cells to qysx IS NULL or equal to it, and put qysx DESC first in
	 * the ordering.
	 */
	private Object rkWzlb; // 入库物资类别
	/**
	 * In status "M" it must equal the inventory zlzt; in other statuses "1" is compared as "2".
	 */
	private Object rkZlzt;
	/**
	 * Null when no row is selected; FALSE only when the row's virtual-cell column is "0", and any
	 * other value gives TRUE.
	 */
	private Boolean sfXnkw; // 当前所选的库位是否是虚拟库位

	private final QueryPane qp = new QueryPane();
	/**
	 * Its FilterComp filter starting with "=" lets createSelectStmt also include cells with sfsd >
	 * 0 and suolx=1.
	 */
	private QueryItem qiLine; // 用于筛选库位
	private final RWTableModel tmCells = new RWTableModel();
	private final RowIndexTable tblCells = new RowIndexTable(tmCells);

	/**
	 * Only created when config xtkz.qyxnkw is "1"; otherwise it and qiXnkw stay null.
	 */
	private JComboBox choiceXnkw;

	// 待存放物资
	private String dcfcp = ""; // 待存放的产品
	/**
	 * Matched against lpxx in status "M" when non-empty and config xtkz_rk_kwap_twzbxtph is not
	 * "0".
	 */
	private String dcfph = ""; // 待存放产品的批号
	private String dcfcpgg3 = "";

	/**
	 * Optional; when set, its positive weight and dimensions constrain cells and its message
	 * becomes the take-out remark.
	 */
	public Drkxx qctpRkxx; // 待入库物资信息

	private QueryItem qiXnkw;

	/**
	 * Codes pair with the labels by position; createSelectStmt turns each code into its own SQL
	 * condition, and "" adds no status condition.
	 */
	public final ZCComboBox cbKwzt = new ZCComboBox(
			new String[] { "NULL", "M", "T", "0", "" },
			new String[] { "扫托盘条码后自动确定", "存放同一物资库位","存放空盘库位", "空库位", "无限制" });
	/**
	 * When set and enabled, Enter in the pallet field saves the enclosing EditPaneRoot through
	 * this button.
	 */
	public AbstractButton cmdForTpbhOnActionListener; // 托盘号输入框回车时用于保存的按钮

	/**
	 * Assigned in the constructor as 1 to 7 in header order (kcs 1, sfktp 2, sfqc 3, entrance 4,
	 * tpbh 5, zlbh 6, xnkw 7), which matches the column order of createSelectStmt's SELECT.
	 */
	private final int indexSfktp, indexZlbh, indexSfqc, indexEntrance, indexKcs,
			indexXnkw, indexTpbh;

	private JComboBox cbEntrances;

	public final RWTableModel tmCells2 = new RWTableModel();
	public final RowIndexTable tblCells2 = new RowIndexTable(tmCells2);
	/**
	 * Column list for the per-cell inventory query in valueChanged.
	 */
	private final String kcxxFields;
	/**
	 * Assigned in fetchCells before the request is sent, so it holds the SQL even when that
	 * request fails.
	 */
	public String latestFetchSql; // 最近一次提取可入库位所用的SQL

	/**
	 * Describes the pending goods: positive weight, height, length and width become capacity
	 * conditions, and getMessageOnScreen supplies the take-out remark.
	 */
	public interface Drkxx
	{
		String getMessageOnScreen(StockCell target);

		int getWeightOfMaterial();

		int getHeightOfMaterial();

		int getLengthOfMaterial();

		int getWidthOfMaterial();
	};

	public RkkwSx()
	{
		this(false);
	}

	public RkkwSx(boolean horizonalLayout)
	{
		// The warehouse combo is final and must exist before jbInit, which builds a query item
		// around it.
		cbCkdm = ObjectFactory.createrkckComBox();
		tmCells.setColumnIdentifiers(new Object[] { "库位号", "库存数", "空盘?", "已取出?", "取出口", "托盘号", "指令号", "虚拟库位?" });
		// Column indexes chain from indexKcs, so inserting a header means shifting this chain and
		// the SELECT in createSelectStmt together.
		indexKcs = 1;
		indexSfktp = indexKcs + 1;
		indexSfqc = indexSfktp + 1;
		indexEntrance = indexSfqc + 1;
		indexTpbh = indexEntrance + 1;
		indexZlbh = indexTpbh + 1;
		indexXnkw = indexZlbh + 1;
		tblCells.getColumnModel().getColumn(indexSfktp).setCellRenderer(
				new ZCRenderer("√", ""));
		tblCells.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tblCells.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		tmCells.setColumnClass(indexKcs, Number.class);
		tmCells.setCheckIndxs(new int[1]);

		// 表2
		tmCells2.setColumnIdentifiers(new Object[] {
				ClientUtil.getString("cpbh"), ClientUtil.getString("txm"),
				ClientUtil.getString("lpxx"), ClientUtil.getString("gydw"),
				"库存数量", ClientUtil.getString("rksj"), "库存备注" });
		kcxxFields = "cpbh,lpxx,gydw,sl,rksj,bz";
		tblCells2.setBackground(Color.cyan);

		// Runs last because the listeners and layout use the models, indexes and combo set up
		// above.
		jbInit(horizonalLayout);
	}

	private void jbInit(final boolean horizonalLayout)
	{
		// Shared by the cell-type and status combos; it ignores deselection events so each change
		// acts once.
		ItemListener checkLnr = new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;
				// A non-"0" cell type cannot combine with status T or 0, which fall back to no
				// limit; the listener is detached so the forced change does not re-enter this
				// handler.
				if (e.getSource() == choiceXnkw
						&& !e.getItem().equals("0"))
				{
					String kwzt = (String) cbKwzt.getSelectedItem();
					if (kwzt.equals("T") || kwzt.equals("0"))
					{
						cbKwzt.removeItemListener(this);
						cbKwzt.setSelectedItem("");
						cbKwzt.addItemListener(this);

					} else if (kwzt == "NULL")
					{
						cbKwzt.removeItemListener(this);
						cbKwzt.setSelectedItem("M");
						cbKwzt.addItemListener(this);
					}
				}
				// Status "NULL" empties the cell list and disables fetching; any other status
				// refetches at once.
				if (isAllocateCellAfterBind()) {
					tmCells.setNumRows(0);
					cmdFetchAvailbleCells.setEnabled(false);
				} else
				{
					cmdFetchAvailbleCells.setEnabled(true);
					// Captured before fetchCells, because its clear() empties txtKwbh and the
					// first-row auto-select overwrites it; the loop then restores the earlier
					// choice if still listed.
					String rkkw = txtKwbh.getText().trim();
					fetchCells(false, null, null);
					if (ClientUtil.isNull(rkkw))
						return;
					for (int row = tmCells.getRowCount() - 1; row >= 0; row--)
					{
						if (tmCells.getValueAt(row, 0).equals(rkkw))
						{
							tblCells.changeSelection(row, 0, false, false);
							break;
						}
					}
				}
			}
		};

		// The warehouse filter is always checked and maps to column ckmc.
		QueryItem qi = new QueryItem("入库仓库", cbCkdm, "ckmc");
		qi.setSelected(true);
		qp.addQueryItem(qi, false, 0);

		// 加入库位类型筛选
		if ("1".equals(ClientUtil.getConfig("xtkz.qyxnkw")))
		{
			// Starts at "0" so the cell-type handler's correction only runs once the user picks
			// another type.
			choiceXnkw = ObjectFactory.createDmMcComboBox("kwjbxx.xnkw");
			choiceXnkw.setSelectedItem("0");
			choiceXnkw.addItemListener(checkLnr);
			qi = qiXnkw = new QueryItem("库位类型筛选", choiceXnkw, "xnkw");
			qi.setSelected(true);
			qp.addQueryItem(qi, true, 0);
		}

		// Has no column name; createSelectStmt writes the status condition itself from the
		// selected code.
		qi = new QueryItem("状态筛选", cbKwzt, "");
		qi.setAutoAppend(false);
		qi.setSelected(true);
		cbKwzt.addItemListener(checkLnr);
		qp.addQueryItem(qi, false, 0);
		if ("0".equals(ClientUtil.getConfig("rkzlsc_show_sameMaterialCheck"))) {
			// With config "0" the same-material option is removed.
			cbKwzt.removeItem("M");
		}

		// 加入库位筛选
		JTextField txtKwbh = new JTextField(20);
		// This local txtKwbh shadows the field; it only feeds the cell-number filter, with equal
		// and greater-or-equal operators on kwbh.
		FilterComp rip = new FilterComp(new ComboItem[] { FilterComp.EQUAL,
				FilterComp.GE }, txtKwbh);
		qi = qiLine = new QueryItem("库位号筛选", rip, "kwbh");
		qi.setGridWidth(6);
		qi.setSelected(true);
		qp.addQueryItem(qi, false, 0);

		// Button row order is fetch, optional entrance selector, take out, optional pallet field.
		List<Component> buttons = new ArrayList<Component>(3);
		buttons.add(cmdFetchAvailbleCells);
		// 托盘出入库口选择
		cbEntrances = AppContext.getWMCSEtranceComponent();
		// The entrance selector is only shown when the component exists and has at least one item.
		if (cbEntrances != null && cbEntrances.getItemCount() > 0) {
			JPanel p = new JPanel();
			JLabel lbl;
			p.add(lbl = new JLabel("托盘出入库口(K)")); //$NON-NLS-1$
			p.add(cbEntrances);
			lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
			lbl.setLabelFor(cbEntrances);
			buttons.add(p);
		}

		buttons.add(cmdQtp);

		// With config "2" txtTpbh stays null, which getTpbh, valueChanged and takeOut check for,
		// and the pallet column is given width 0.
		if (!"2".equals(ClientUtil.getConfig("rkzl_tpbh_input"))) // 配置为2时没有托盘号输入框
		{
			palletNoInputPane = new JPanel();
			JLabel lbl;
			palletNoInputPane.add(lbl = new JLabel("托盘号(T)"));
			lbl.setToolTipText("用于控制系统自动下发入库指令用的托盘编号条码");
			palletNoInputPane.add(txtTpbh = new JTextField(new LimitedSizeDocument(20), null, 10));
			txtTpbh.enableInputMethods(false);
			lbl.setDisplayedMnemonic('T');
			lbl.setLabelFor(txtTpbh);
			txtTpbh.setMinimumSize(txtTpbh.getPreferredSize());

			buttons.add(palletNoInputPane);
		} else
			tblCells.setColWidth(tblCells.convertColumnIndexToView(indexTpbh),
					0);

		if (txtTpbh != null)
		{
			// The pallet field is editable only when rkzl_input_tpbh is "1"; Enter handling is
			// only installed then.
			if (!"1".equals(ClientUtil.getConfig("rkzl_input_tpbh")))
				txtTpbh.setEnabled(false);
			else
			{
				// 按回车确认保存
				txtTpbh.setToolTipText("输入后按回车确认保存");
				txtTpbh.putClientProperty("solrinixEnterDefault", Boolean.FALSE);

				txtTpbh.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// Save mode: a valid pallet number is selected for the next scan, then the
						// EditPaneRoot holding the button saves and its window closes on success.
						if (cmdForTpbhOnActionListener != null
								&& cmdForTpbhOnActionListener.isEnabled())
						{
							if (!ClientUtil.isValidSalverNo(getTpbh()))
								return;

							txtTpbh.selectAll();

							EditPaneRoot ep = (EditPaneRoot) SwingUtilities
									.getAncestorOfClass(EditPaneRoot.class,
											cmdForTpbhOnActionListener);
							if (ep != null)
							{
								if (ep.save(cmdForTpbhOnActionListener))
									SwingUtilities
											.getWindowAncestor(ep).dispose();
							}
						} else
						{
							// Lookup mode runs only while the fetch button is disabled, as under
							// status "NULL", and loads cells holding the typed pallet.
							if (cmdFetchAvailbleCells.isEnabled())
								return;
							String tph = txtTpbh.getText();
							if (!ClientUtil.isNull(tph)) {
								fetchCells(false, null, tph);
							}
						}
					}
				});

				txtTpbh.addFocusListener(TextFocusGainedListener.SINGLETON);
			}
		}

		// 可入库位区域
		ZCFixPanel cellsArea = new ZCFixPanel();
		final JScrollPane scrollCells = new JScrollPane(tblCells);
		scrollCells.setBorder(BorderFactory
				.createTitledBorder("可入库位(实入库位为下表中选中库位)"));
		cellsArea.addComToModel(ZCFixPanel.getButtonPane(true,
				buttons.toArray(new Component[0])));
		// The actions name methods by string, so renaming fetchCells or takeOut must be matched
		// here.
		cmdFetchAvailbleCells.setAction(new MethodCallAction("提取可入库位(F)",
				this, "fetchCells"));
		cmdFetchAvailbleCells.setDefaultCapable(false);
		cmdFetchAvailbleCells.setMargin(new Insets(0, 1, -2, 1));
		cmdFetchAvailbleCells.setEnabled(!isAllocateCellAfterBind());
		cmdQtp.setAction(new MethodCallAction("取出托盘(O)", this, "takeOut"));
		cmdQtp.setDefaultCapable(false);
		cmdQtp.setMargin(cmdFetchAvailbleCells.getMargin());
		// Stays disabled until valueChanged sees a non-virtual cell with positive stock.
		cmdQtp.setEnabled(false);
		tblCells.getSelectionModel().addListSelectionListener(this);
		// Warehouse changes clear the list only if the combo was enabled at construction.
		if (cbCkdm.isEnabled())
			cbCkdm.addItemListener(this);

		// Width 0 hides these columns from view while the model still holds the values read by
		// getZlbh and getSfXnkw.
		tblCells.setColWidth(indexXnkw, 0); // 隐藏列
		tblCells.setColWidth(indexZlbh, 0); // 隐藏列

		// 双击显示库位当前库存
		tblCells.addMouseListener(new TableClickListener(this));

		layoutPane = new ZCFixPanel();
		layoutPane.addComToModel(qp, true);

		layoutPane.newLine();
		layoutPane.addComToModel(cellsArea.getSubPane(), true);

		layoutPane.newLine();
		layoutPane.addComToModel(scrollCells, 1, 4, 1);
		layoutPane.getSubPane().setBorder(
				BorderFactory.createTitledBorder("入库库位筛选"));
	}

	@Override
	public void fireAction(JTable table, int row, int col)
	{
		// Empty or non-positive stock shows nothing, so only cells with inventory produce a popup.
		String kcs = txtKcs.getText();
		if (kcs.length() == 0)
			return;

		if (Double.parseDouble(kcs) <= 0)
			return;

		Object stockID = cbCkdm.getSelectedItem();
		String kwbh = getSelectedItem();
		String fieldList = (String) UIManager.get("CellInventoryFields");
		// Requests the cell's inventory for the selected warehouse and cell, limited to the
		// configured field list and the user's material-type filter.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_BASE, 19,
				new Object[] { stockID, kwbh, fieldList,
						ClientUtil.getMaterialTypeFilterOfMe() });
		if (SecureAccesser.isSuccess(ofs, tblCells)) {
			StockCell nw = (StockCell) ofs.getReturnedValue();
			String inventoryInfo = ClientUtil.getHTMLTableOfCellInvetory(nw,
					fieldList);
			if (inventoryInfo == null || inventoryInfo.length() == 0) {
				return;
			}

			JPopupMenu pop = new JPopupMenu();
			JLabel lblDetail = new JLabel();
			lblDetail.setBackground(SystemColor.info);
			lblDetail.setText(new StringBuilder("<html>当前库存").append(inventoryInfo)
					.toString());
			Dimension ps = lblDetail.getPreferredSize();
			Dimension nwSize = ps.getSize();
			// Caps the label at 700 by 400; for example a 900 by 300 label becomes 700 by 300,
			// differs from its preferred size, and is wrapped in a scroll pane.
			nwSize.setSize(Math.min(700, ps.width), Math.min(400, ps.height));
			if (!ps.equals(nwSize))
			{
				JScrollPane c = new JScrollPane(lblDetail);
				pop.add(c);
				c.getViewport().setPreferredSize(nwSize);
			} else
				pop.add(lblDetail);
			pop.pack();
			// Anchored to the right edge of the selected row's cell in the clicked column.
			Rectangle cellRect = table.getCellRect(table.getSelectedRow(), col, true);
			pop.show(table, (int) cellRect.getMaxX(), (int) cellRect.getY());
		}
	}

	public JComboBox getCbCkdm()
	{
		return cbCkdm;
	}

	/**
	 * （在库位筛选面板中）设定当前仓库编码
	 * 
	 * @param ckdm
	 *            仓库代码
	 */
	public void setCkdm(Object ckdm)
	{
		// A null or empty code leaves the combo for the user to choose; any other code locks it.
		cbCkdm.setSelectedItem(ckdm);
		cbCkdm.setEnabled(ckdm == null || "".equals(ckdm));

		// 库位类型筛选逻辑处理
		if (ckdm != null && !"".equals(ckdm))
		{
			Map<String, String> ckxx = ClientUtil
					.getSingleRow(
							"SELECT flagTpzx,flagHasXnkw,flagHasKzkw FROM ckxx WHERE dm=?",
							ckdm);
			if (qiXnkw != null)
			{
				// Warehouses without virtual cells uncheck the cell-type filter before hiding it,
				// so its condition no longer reaches the query.
				boolean hasXnkw = "1".equals(ckxx.get("flagHasXnkw"));
				JCheckBox chk = (JCheckBox) qiXnkw.getCheckComponent();
				if (!hasXnkw)
					chk.setSelected(false);
				chk.setVisible(hasXnkw);
				qiXnkw.getComponent().setVisible(hasXnkw);
			}

			// 托盘中心仓库不提供空库位选项
			boolean tpzx = "1".equals(ckxx.get("flagTpzx"));
			// Pallet-centre warehouses lose the empty-cell option "0".
			if (tpzx)
			{
				cbKwzt.removeItem("0");
			}
		}
	}

	public JTextField getCbKwbh()
	{
		return txtKwbh;
	}

	public JButton getCmdQtp()
	{
		return cmdQtp;
	}

	public ZCFixPanel getPane()
	{
		return layoutPane;
	}

	/**
	 * @return 库位筛选查询面板
	 */
	public QueryPane getQueryPane()
	{
		return qp;
	}

	public JTextField getTxtKcs() {
		return txtKcs;
	}

	public JTextField getTxtTpbh()
	{
		return txtTpbh;
	}

	public String getTpbh()
	{
		// Trimmed and upper-cased, so " ab12 " becomes "AB12"; null when no pallet field was
		// built.
		return txtTpbh != null ? txtTpbh.getText().trim().toUpperCase() : null;
	}

	public String getSelectedItem()
	{
		// Under status "NULL" it never fetches a cell by itself.
		return getSelectedItem(!isAllocateCellAfterBind());
	}

	/**
	 * Cell numbers shorter than 3 characters count as none: if rows exist, row 0 is selected so
	 * valueChanged fills txtKwbh, otherwise one cell is fetched when allowed; a result still under
	 * 3 characters returns "".
	 */
	public String getSelectedItem(boolean fetchOneIfNone)
	{
		String kwbh = txtKwbh.getText().trim();
		if (kwbh.length() < 3)
		{
			if (tmCells.getRowCount() > 0)
			{
				tblCells.changeSelection(0, 0, false, false);
			} else
			{
				if (!fetchOneIfNone)
					return "";
				fetchCells(true, null, null);
			}
			kwbh = txtKwbh.getText().trim();
		}
		if (kwbh.length() < 3)
			kwbh = "";
		return kwbh;
	}

	/**
	 * Fetches only the given cell; the result is "" when that cell is not returned, since the
	 * selection then leaves txtKwbh empty.
	 */
	public String getSelectedItem(String kwbh)
	{
		fetchCells(true, kwbh, null);
		return txtKwbh.getText().trim();
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() != ItemEvent.SELECTED)
			return;

		if (e.getSource() == cbCkdm)
		{
			// A new warehouse drops every row not already taken out, with the selection.
			clear();
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// While the selection is still changing, only the cell number is cleared.
		if (e.getValueIsAdjusting())
		{
			txtKwbh.setText(null);
			return;
		}

		int selectedRow = tblCells.getSelectedRow();
		if (selectedRow == -1)
		{
			// No selection resets the virtual flag, disables take-out and empties the inventory
			// table.
			sfXnkw = null;
			cmdQtp.setEnabled(false);
			txtKwbh.setText(null);
			tmCells2.setNumRows(0);
		} else
		{
			String kw = (String) tmCells.getValueAt(selectedRow, 0);
			txtKwbh.setText(kw);
			txtKcs.setText((String) tmCells.getValueAt(selectedRow, indexKcs));

			String tph = (String) tmCells.getValueAt(selectedRow, indexTpbh);
			// An empty pallet number in the row leaves what was typed in the pallet field.
			if (tph.length() > 0)
			{
				if (txtTpbh != null)
					txtTpbh.setText(tph);
			}

			sfXnkw = "0".equals(tmCells.getValueAt(selectedRow, indexXnkw)) ? Boolean.FALSE
					: Boolean.TRUE;
			String kcs = txtKcs.getText();
			// Take-out is enabled only for non-virtual cells whose stock parses above 0.
			cmdQtp.setEnabled(Boolean.FALSE.equals(sfXnkw) && kcs.length() > 0 && Float
					.parseFloat(kcs) > 0);

			// 加载库存信息
			Object ck = cbCkdm.getSelectedItem();
			StringBuffer sql = new StringBuffer("SELECT ");
			sql.append(kcxxFields);
			sql.append(" FROM cpkcxx WHERE ckmc=? AND kwbh=?");
			// Loads inventory for the selected warehouse and cell into the second table.
			Vector kcxx = ClientUtil.getSqlResult(sql.toString(), new Object[] { ck,
					kw });
			tmCells2.setDataVector(kcxx);
		}
	}

	/**
	 * 将值作为SQL字符串常量的内容，单引号加倍
	 */
	private static String quoteSql(Object value)
	{
		// Doubles single quotes for use inside a quoted SQL literal, so a'b becomes a''b;
		// String.valueOf turns null into the text null.
		return String.valueOf(value).replace("'", "''");
	}

	public String createSelectStmt(String cellNo, String palletNo)
	{
		// Base rule: valid cells that are unlocked, plus locked cells with suolx=1 under an exact
		// cell filter, or when a pallet is given, also cells locked with -1 by the current user.
		StringBuffer sql = new StringBuffer("SELECT ");
		sql.append("kwbh,zsl");
		sql.append(",CASE WHEN sfwzzl='T' THEN 1 ELSE 0 END kp");
		sql.append(",CASE WHEN zsl>0 THEN '否' ELSE '不用取' END qc");
		sql.append(",NULL,tpbh,NULL,xnkw");
		sql.append("\nFROM kwjbxx A\nWHERE sfyx=1 AND (sfsd=0");
		String kwsx = ((FilterComp) qiLine.getComponent()).getFilter();
		if (kwsx.startsWith("=")) // 精确筛选库位号时
			sql.append(" OR (sfsd > 0 AND suolx=1)");
		else if (!ClientUtil.isNull(palletNo))
		{
			sql.append(" OR (sfsd=-1 AND 锁定人='").append(
					quoteSql(UserInfoData.single.getYhm())).append("')");
			sql.append(" OR (sfsd > 0 AND suolx=1)");
		}
		sql.append(')');
		// Three paths: an exact cell number; otherwise a pallet number; otherwise the filters,
		// status and size checks.
		if (ClientUtil.isNull(cellNo))
		{
			if (ClientUtil.isNull(palletNo))
			{
				String filter = qp.getFilter();
				if (filter.length() > 0)
					sql.append(" AND ").append(filter);

				if (appendedFilter != null)
					sql.append("\nAND ").append(appendedFilter);

				// 物资类别与状态的入库库存的筛选
				String kwzt = (String) cbKwzt.getSelectedItem();
				// Status "NULL" adds 1=2, so this path returns no cells and only the pallet path
				// can find any.
				if (kwzt.equals("NULL"))
				{
					sql.append("\nAND 1=2");
				} else if (kwzt.equals("M"))
				{
					// Status "M" requires an inventory row in the same warehouse and cell with the
					// pending product, its lot when matched, and quality status rkZlzt.
					sql.append("\nAND EXISTS(SELECT 2 FROM cpkcxx K\nWHERE K.ckmc=A.ckmc");
					sql.append("\nAND K.kwbh=A.kwbh");
					sql.append("\nAND (cpbh='").append(quoteSql(dcfcp));
					sql.append("')");
					// 按系统配置决定是否匹配批号
					if (!ClientUtil.isNull(dcfph)
							&& !"0".equals(ClientUtil
									.getConfig("xtkz_rk_kwap_twzbxtph")))
						sql.append("\nAND lpxx='").append(quoteSql(dcfph)).append('\'');

					sql
							.append("\nAND zlzt='")
							.append(
									quoteSql(rkZlzt)).append('\'');
					sql.append(')');
				} else
				{
					if (rkWzlb != null && !"".equals(rkWzlb))
					{
						sql.append("\nAND ").append(
								"(qysx IS NULL OR qysx='").append(quoteSql(rkWzlb))
								.append("')");
					}

					if (rkZlzt != null && !"".equals(rkZlzt))
					{
						// For example rkZlzt "1" gives zlzt IS NULL OR zlzt='2'; other values are
						// compared as given.
						sql.append("\nAND ").append(
								"(zlzt IS NULL OR zlzt='").append(quoteSql("1".equals(
										rkZlzt) ? "2" : rkZlzt)).append("')");
					}

					if (kwzt.equals("0"))
					{
						sql.append("\nAND ").append("zsl=0");// 只查空库位
					} else if (kwzt.equals("T"))
						sql.append("\nAND ").append("zsl>0 AND sfwzzl='T'");// 只查存放空盘的库位
				}

				if (qctpRkxx != null)
				{
					int weight = qctpRkxx.getWeightOfMaterial();
					int height = qctpRkxx.getHeightOfMaterial();
					int length = qctpRkxx.getLengthOfMaterial();
					int width = qctpRkxx.getWidthOfMaterial();
					// Weight must fit on top of the current load: with weight 500 a cell needs
					// kfwpzl >= zzl+500. Zero or negative sizes add no condition.
					if (weight > 0)
						sql.append("\nAND ").append(
								"(kfwpzl IS NULL OR kfwpzl>=zzl+").append(
										weight).append(')');
					if (height > 0)
						sql.append("\nAND ").append(
								"(kfwpgd IS NULL OR kfwpgd>=").append(height)
								.append(')');
					if (length > 0)
						sql.append("\nAND ").append(
								"(kfwpcd IS NULL OR kfwpcd>=").append(length)
								.append(')');
					if (width > 0)
						sql.append("\nAND ").append(
								"(kfwpkd IS NULL OR kfwpkd>=").append(width)
								.append(')');
				}
			} else
			{
				// Matches cells holding stock whose pallet number ends with the input, so "123"
				// matches "P00123".
				sql.append("\nAND zsl>0 AND tpbh LIKE '%").append(
						FilterComp.regulateInput(palletNo)).append("'");
			}
		} else
			sql.append("\nAND ").append("kwbh='").append(quoteSql(cellNo)).append('\'');
		sql.append("\nORDER BY ");
		// Cells dedicated to the inbound category sort before unrestricted ones.
		if (rkWzlb != null && !"".equals(rkWzlb))
			sql.append("qysx DESC,");
		// 排序方式可按出入库口配置
		Object entrance = AppContext.getSelectedEntrance();
		if (entrance == null) {
			entrance = "";
		}
		// The order key uses the selected entrance, so entrance E1 reads E1.rkkw.fetchStmt.order
		// and no entrance reads .rkkw.fetchStmt.order; without a value the default is
		// zsl,storeDist,pai.
		String orderClause = ClientUtil.getConfig(entrance + ".rkkw.fetchStmt.order");
		if (orderClause != null && orderClause.length() > 0) {
			sql.append(orderClause);
		} else
			sql.append("zsl,storeDist,pai");
		return sql.toString();
	}

	public void setAppendedFilter(String filter)
	{
		appendedFilter = filter;
	}

	public String getAppendedFilter()
	{
		return appendedFilter;
	}

	public Object getRkWzlb()
	{
		return rkWzlb;
	}

	public Object getRkZlzt()
	{
		return rkZlzt;
	}

	public void setRkWzlb(Object rkWzlb)
	{
		this.rkWzlb = rkWzlb;
	}

	public void setRkZlzt(Object rkZlzt)
	{
		this.rkZlzt = rkZlzt;
	}

	/**
	 * 当前所选库位是否是虚拟库位
	 */
	public Boolean getSfXnkw()
	{
		return sfXnkw;
	}

	public void takeOut(ZCAction e)
	{
		// Expects a selected row, which the enabled take-out button implies.
		Instruction inst = new Instruction();

		// A row flagged "1" in the empty-pallet column becomes a whole-pallet outbound, any other
		// a picking outbound.
		boolean ktp = "1".equals(tmCells.getValueAt(tblCells.getSelectedRow(),
				indexSfktp));
		inst.setType(ktp ? "整盘出库" : "拣选出库");

		// 托盘号
		if (txtTpbh != null)
			inst.setCarrier(txtTpbh.getText().trim());

		StockCell targetCell = new StockCell(getSelectedItem());

		inst.setFrom(targetCell);
		inst.setProducer(AppContext.getSelectedEntrance());

		if (qctpRkxx != null)
		{
			inst.setRemark(qctpRkxx.getMessageOnScreen(targetCell));
		}
		// Falls back to a fixed remark when Drkxx gives none.
		if (inst.getRemark() == null || "".equals(inst.getRemark()))
			inst.setRemark("追加入库前，取出托盘");

		InstructionFacade instFasade = new InstructionFacade();
		instFasade.setInst(inst);
		instFasade.setCkdm(cbCkdm.getSelectedItem());
		// An empty pallet is first saved as a separate instruction record; its returned number
		// becomes the instruction number and the facade then tracks status column zt of qtzl.
		if (ktp)
		{
			// 空盘先保存为其它指令
			Qtzl one = new Qtzl();
			one.ckdm = cbCkdm.getSelectedItem();
			one.kwbh = inst.getFrom().getKwbh();
			one.tpbh = inst.getCarrier();
			one.czr = PurviewManager.single.getUser().getYhm();
			one.sl = (String) tmCells.getValueAt(tblCells.getSelectedRow(),
					indexKcs);
			one.ykcs = one.sl;
			one.lx = "0";
			List arg = new ArrayList(1);
			arg.add(one);
			ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ,
					Constant.OPR_MT_QT_ZL, new Object[] {
							new Integer(1), arg });
			// A failed save returns before any instruction is executed, leaving the row unchanged.
			if (!SecureAccesser.isSuccess(ofs, cmdQtp))
				return;
			inst.setNo((Integer) ofs.getReturnedValue());

			instFasade.setTable("qtzl");
			instFasade.setStatusColumn("zt");

			// 更新当前界面上的库存变化
			tmCells.setValueAt("0", tblCells.getSelectedRow(), indexKcs);
			getTxtKcs().setText("0");
		}

		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ,
				Constant.OPR_EXEC_INSTRUCTION, instFasade);
		// On success the row is marked taken out, so clear() keeps it and getZllx returns the
		// return-to-stock type.
		if (SecureAccesser.isSuccess(ofs, cmdQtp))
		{
			tmCells.setValueAt("是", tblCells.getSelectedRow(), indexSfqc);
			Integer zlbh = (Integer) ofs.getReturnedValue();
			tmCells.setValueAt(zlbh == null ? "" : zlbh.toString(), tblCells
					.getSelectedRow(), indexZlbh);
		}
	}

	public String getZllx()
	{
		// Maps the taken-out column: "是" gives return-to-stock, "否" picking outbound, and "不用取" or
		// anything else plain inbound.
		String qczt = (String) tmCells.getValueAt(tblCells.getSelectedRow(),
				indexSfqc);
		if (qczt.equals("是"))
		{
			return "拣选回库";
		} else if (qczt.equals("否"))
			return "拣选出库";
		return "入库";
	}

	public Integer getZlbh()
	{
		int selectedRow = tblCells.getSelectedRow();
		String zlbh = selectedRow >= 0 ? (String) tmCells.getValueAt(
				selectedRow, indexZlbh) : null;
		// Null when nothing is selected or the row has no instruction number yet.
		return zlbh == null || "".equals(zlbh) ? null : new Integer(zlbh);
	}

	public void fetchCells(ZCAction e)
	{
		fetchCells(false, null, null);
	}

	private void fetchCells(boolean onlyOne, String specifiedCellNo,
			String palletNo)
	{
		final String sql = latestFetchSql = createSelectStmt(specifiedCellNo, palletNo)
				.toString();
		// With onlyOne the SQL is sent together with an int pair instead of alone.
		Object request = onlyOne ? new Object[] { sql, new int[] { 0, 1 } }
				: sql;
		ObjectFromServlet ofs = SecureAccesser.commitRequest(MainPaneRoot.SQL_SERVICE,
				1, request);
		if (SecureAccesser.isSuccess(ofs, layoutPane))
		{
			Vector items = (Vector) ofs.getReturnedValue();

			// 清除未取出的库位后重新加载
			clear();
			if (tmCells.getRowCount() == 0)
			{
				tmCells.setDataVector(items);
				if (items.size() > 0)
				{ // 默认选中第一行
					tblCells.changeSelection(0, 0, false, false);
				}
			} else
			{
				tmCells.addRows(items);
			}
		}
	}

	public void clear()
	{
		// Clearing the selection first lets valueChanged reset the cell fields before rows are
		// removed.
		tblCells.clearSelection();

		RWTableModel tm = tmCells;
		int rowCount = tm.getRowCount();
		int[] notCheckedRows = new int[rowCount];
		int i = 0;
		for (int row = 0; row < rowCount; row++)
		{
			// Rows already taken out ("是") are kept; for example rows marked 否, 是, 不用取 lose rows 0
			// and 2.
			if (!("是".equals(tmCells.getValueAt(row, indexSfqc))))
			{
				notCheckedRows[i++] = row;
			}
		}
		if (i == rowCount)
		{
			tm.setNumRows(0);
		} else
		{
			int[] tmp = new int[i];
			System.arraycopy(notCheckedRows, 0, tmp, 0, i);
			tm.removeRows(tmp);
		}
		txtKwbh.setText(null);
		sfXnkw = null;
	}

	/**
	 * @param kwbh
	 *            要移除的库位号
	 */
	public void removeSelectedCell(String kwbh)
	{
		int selectedRow = tblCells.getSelectedRow();
		int row = tmCells.getRowCount() - 1;
		// Searches from the last row for the given cell number and removes the first match.
		while (row >= 0 && !tmCells.getValueAt(row, 0).equals(kwbh))
			row--;
		if (row >= 0)
			tmCells.removeRow(row);
		// If the removed row was the selected one, or nothing matched while nothing was selected
		// (both -1), the first remaining row is selected.
		if (row == selectedRow)
		{
			txtKwbh.setText(null);
			if (tmCells.getRowCount() > 0) // 默认选中第一行
				tblCells.changeSelection(0, 0, false, false);
		}
	}

	public void requestDefaultFocus()
	{
		cmdFetchAvailbleCells.requestFocus();
	}

	public QueryItem getQiLine()
	{
		return qiLine;
	}

	public boolean hasPickOutSalver()
	{
		// True for "是" and "不用取", false only for "否"; a row must be selected.
		return !"否".equals(tmCells.getValueAt(tblCells.getSelectedRow(), indexSfqc));
	}

	public boolean hasFetchedAnyCells()
	{
		if (tmCells.getRowCount() > 0)
		{
			return true;
		}
		return false;
	}

	public void setDcfwz(String cpbh, String lpxx, String cpgg3, String dzkh)
	{
		String oldDcfcp = dcfcp;
		String oldDcfph = dcfph;
		dcfcp = cpbh;
		dcfph = lpxx;
		dcfcpgg3 = cpgg3;

		// Refetches only when product or lot changes; the other arguments alone trigger nothing.
		if (ClientUtil.isObjectEqual(oldDcfcp, cpbh) && ClientUtil
				.isObjectEqual(oldDcfph, lpxx))
			return;

		// The current cell is captured before the refetch clears it, then reselected if still
		// listed.
		String rkkw = txtKwbh.getText().trim();
		fetchCells(false, null, null);
		if (ClientUtil.isNull(rkkw))
			return;
		for (int row = tmCells.getRowCount() - 1; row >= 0; row--)
		{
			if (tmCells.getValueAt(row, 0).equals(rkkw))
			{
				tblCells.changeSelection(row, 0, false, false);
				break;
			}
		}
	}

	public String getSelectedEntrance()
	{
		String entrance = null;
		int row = tblCells.getSelectedRow();
		if (row >= 0)
			entrance = (String) tmCells.getValueAt(row, indexEntrance);
		if (ClientUtil.isNull(entrance) && cbEntrances != null)
			entrance = (String) cbEntrances.getSelectedItem();
		return entrance;
	}

	public boolean isAllocateCellAfterBind()
	{
		// Status "NULL" means the cell is chosen only after a pallet is bound.
		return "NULL".equals(cbKwzt.getSelectedItem());
	}
}
