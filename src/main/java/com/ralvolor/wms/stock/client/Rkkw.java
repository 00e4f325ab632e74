/*
 * Builds a Swing panel for choosing the storage cell that goods will be put into. The user sets
 * query conditions, fetches matching cells from the server into a table, and the selected row
 * drives the cell number, stock count, pallet number and virtual-cell flag that callers read back.
 * createSelectStmt combines the query pane, the material category and status, the product and lot,
 * and optional weight and size limits into one SQL text. fetchCells sends that text to the SQL
 * service and selects the first row, which fires valueChanged. The table model is the shared
 * state: its fixed column order (cell, stock, appendable quantity, taken-out flag, empty pallet,
 * pallet, instruction number, virtual) is read by position in valueChanged, takeOut, getZllx,
 * getZlbh and hasPickOutSalver. takeOut issues a pallet-retrieval instruction for the selected
 * cell and writes the result back into its row, and setCkdm shows or hides conditions according to
 * the chosen warehouse's flags.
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
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.LimitedSizeDocument;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.RowIndexTable;
import com.solrinix.swing.TextFocusGainedListener;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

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
 * 用于入库操作的库位输入组件
 */
public class Rkkw implements ItemListener, ListSelectionListener, DoubleClickAction {

	/** 实际使用的容器 */
	private ZCFixPanel pane;

	/**
	 * 取出选中库位上托盘的按钮。<br/>
	 * 仅在选中非虚拟库位且该库位库存数大于0时可用。
	 */
	private final JButton cmdQtp = new ZCButton();

	/**
	 * Button whose action calls fetchCells(ZCAction) on this object, filling the table from the
	 * current query conditions.
	 */
	private final JButton cmdFetchAvailbleCells = new ZCButton();

	/** 当前选中的库位编号 */
	private final JTextField txtKwbh = new JTextField(8);

	/** 指定入库仓库的代码ComboBox */
	private final JComboBox cbCkdm;

	/** 当前选中库位的库存数 */
	private final JTextField txtKcs = new JTextField();

	/** 托盘编号 */
	private final JTextField txtTpbh = new JTextField(new LimitedSizeDocument(7), null, 10);

	/** 要加入到入库时库位提取过滤条件中的附加过滤条件 */
	private String appendedFilter;

	/** 来源物资类别 */
	private Object rkWzlb;

	/** 来源资料状态 */
	private Object rkZlzt;

	/** 当前库位是否是虚拟库位，未选中库位时为<code>null</code> */
	private Boolean sfXnkw;

	/** 查询面板 */
	private final QueryPane qp = new QueryPane();

	/** 用于排筛选的组件 */
	private QueryItem qiLine;

	/** 用于列筛选的组件 */
	private QueryItem qiColumn;

	/** 用于层筛选的组件 */
	private QueryItem qiLayer;

	/** 提取的库位库存数据表模型 */
	private final RWTableModel tmCells = new RWTableModel();

	/** 提取出的库位数据表 */
	private final RowIndexTable tblCells = new RowIndexTable(tmCells);

	/** 可入库位筛选条件:空库位? */
	private JComboBox choiceKkw;

	/** 可入库位筛选条件:虚拟库位? */
	private JComboBox choiceXnkw;

	/** 可入库位筛选条件:有空托盘? */
	private JComboBox choiceKtpkw;

	/** 扩展库位筛选条件:扩展库位? */
	private JComboBox choiceKzkw;

	/** 用于筛选存放同一物资的库位的选择框 */
	private JCheckBox chkHasSameMaterial;

	/**
	 * Product number and lot of the goods to store. setDcfwz sets them, and createSelectStmt uses
	 * them only while the same-material checkbox is selected; both start empty.
	 */
	private String dcfcp = "", dcfph = "";

	/** 不为<code>null</code>时，按其物资重量与尺寸增加库位筛选条件 */
	public Drkxx qctpRkxx;

	/** 托盘号输入框按回车时用于保存的按钮 */
	public AbstractButton cmdForTpbhOnActionListener;

	/** 库位状态筛选 */
	private final ZCComboBox cbKwzt=ObjectFactory.createDmMcComboBox("库位状态筛选");

	JPopupMenu pop;

	public Rkkw() {
		this(ObjectFactory.createWzlbComboBox(), ObjectFactory.createZlztComboBox());
	}

	/**
	 * 建立一个新的入库库位输入组件
	 * @param cbWzlb 物资类别组件
	 * @param cbWzlx 资料状态组件
	 */
	public Rkkw(JComboBox cbWzlb,JComboBox cbWzlx) {
		cbCkdm = ObjectFactory.createrkckComBox();
		// This column order is fixed. The SELECT in createSelectStmt returns values in the same
		// order, and several methods read columns by index.
		tmCells.setColumnIdentifiers(new Object[] { "库位号", "库存数", "可追加入库数", "已取出?", "空托盘?", "托盘号", "指令号", "虚拟库位?" });

		// Column 4 holds the empty-pallet flag; the renderer is given a check mark and an empty
		// string for its two states.
		tblCells.getColumnModel().getColumn(4).setCellRenderer(new ZCRenderer("√", ""));
		tblCells.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// Widths are adapted first; the config check below and jbInit then set some columns to
		// width zero to hide them.
		tblCells.adaptAllColWidth();

		jbInit();
		// Column 2, the appendable quantity, stays visible only when config rkzlsc_show_zjrks is
		// "1"; any other value or a missing key hides it.
		if (!"1".equals(ClientUtil.getConfig("rkzlsc_show_zjrks"))) {
			tblCells.setColWidth(2, 0);
		}
	}

	/**
	 * 表示查询的库位是否是入库前分配库位
	 * @return 库位状态筛选条件为“NULL”，返回<code>true</code>；否则返回<code>false</code>
	 */
	public boolean isAllocateCellAfterBind(){
		return "NULL".equals(cbKwzt.getSelectedItem());
	}

	/**
	 * 初始化组建的内部实现
	 */
	private void jbInit() {
		// 选中虚拟库位或有空托盘时，空库位条件设为否
		ItemListener checkLnr = new ItemListener() {
			// Only SELECTED events whose item equals "1" act; deselecting, or choosing another
			// value, leaves the empty-cell choice alone.
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED && e.getItem().equals("1")) {
					choiceKkw.setSelectedItem("0");
				}
			}
		};

		QueryItem qi;
		// 入库仓库筛选条件
		qi = new QueryItem("入库仓库", cbCkdm, "ckmc");
		// The warehouse condition is checked from the start, so queries are limited by the chosen
		// warehouse's ckmc unless the user unchecks it.
		qi.setSelected(true);
		qp.addQueryItem(qi);

		// 虚拟库位筛选条件
		choiceXnkw = ObjectFactory.createSfkyComBox();
		choiceXnkw.setSelectedItem("0");
		choiceXnkw.addItemListener(checkLnr);
		// Kept in qiXnkw so setCkdm can uncheck and hide this item when the warehouse has no
		// virtual cells.
		qiXnkw = qi = new QueryItem("虚拟库位?", choiceXnkw, "xnkw");
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi, true);

		// 排筛选条件
		JTextField txtLineFrom;
		RangeIndxPane rip = new RangeIndxPane(new JTextField[] { txtLineFrom = new LineNoField(), new LineNoField() });
		// Row, column and layer ranges are not nullable; createSelectStmt checks whether each of
		// their SQL strings starts with "=" to detect a single exact cell position.
		rip.setNullable(false);
		qi = qiLine = new QueryItem("排筛选", rip, "pai");
		qi.setGridWidth(3);
		qi.setSelected(true);
		qp.addQueryItem(qi);

		// 列筛选条件
		JTextField txtColumnFrom;
		rip = new RangeIndxPane(new JTextField[] { txtColumnFrom = new ZCIntTextField(2), new ZCIntTextField(2) });
		rip.setNullable(false);
		qi = qiColumn = new QueryItem("列筛选", rip, "lie");
		qi.setGridWidth(3);
		qi.setSelected(true);
		qp.addQueryItem(qi);

		// 层筛选条件
		JTextField txtLayerFrom;
		rip = new RangeIndxPane(new JTextField[] { txtLayerFrom = new ZCIntTextField(2), new ZCIntTextField(2) });
		rip.setNullable(false);
		qi = qiLayer = new QueryItem("层筛选", rip, "ceng");
		qi.setGridWidth(3);
		qi.setSelected(true);
		qp.addQueryItem(qi);

		// Focus moves from the row start field to the column start, then to the layer start, so
		// the three positions can be typed in sequence.
		txtLineFrom.setNextFocusableComponent(txtColumnFrom);
		txtColumnFrom.setNextFocusableComponent(txtLayerFrom);

		// 扩展库位筛选条件
		choiceKzkw = ObjectFactory.createSfkyComBox();
		qiKzkw = qi = new QueryItem("扩展库位?", choiceKzkw, "flagKzkw");
		choiceKzkw.setSelectedItem("0");
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi);

		// 空库位筛选条件
		choiceKkw = ObjectFactory.createSfkyComBox();
		choiceKkw.setSelectedItem("1");
		// Maps to the zsl stock column; the ChooseFilter carries one template for zsl equal to
		// zero and one for zsl above zero.
		qiKkw = qi = new QueryItem("空库位?", choiceKkw, "zsl", (byte) 8);
		qi.setExtra(new ChooseFilter("{0}=0", "{0}>0"));
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi);

		// 有空托盘筛选条件
		choiceKtpkw = ObjectFactory.createSfkyComBox();
		choiceKtpkw.addItemListener(checkLnr);
		// Built on sfwzzl. Its templates test for 'T', or for any other value including NULL,
		// matching the SELECT, which shows 1 only when sfwzzl='T'.
		qiKtp = qi = new QueryItem("有空托盘?", choiceKtpkw, "sfwzzl", 1, 1, (byte) 8);
		qi.setExtra(new ChooseFilter("{0}=''T''", "({0}<>''T'' OR {0} IS NULL)"));
		qp.addQueryItem(qi, true);
		// 存放同一物资的库位筛选条件
		if (!"0".equals(ClientUtil.getConfig("rkzlsc_show_sameMaterialCheck"))) {
			chkHasSameMaterial = new JCheckBox("存放同一物资的库位(M)");
			chkHasSameMaterial.setMnemonic(ZCAction.getMnemonic(chkHasSameMaterial.getText()));
			qp.addComponent(chkHasSameMaterial, 3, 1, false, 0);
		}

		qp.setBorder(BorderFactory.createTitledBorder("可入库库位筛选条件"));

		pane = new ZCFixPanel();
		// 加入筛选条件面板
		pane.addComToModel(qp, 4, true);

		pane.newLine();
		// 加入提取库位按钮与提取托盘按钮
		pane.addComToModel(cmdFetchAvailbleCells);
		pane.addComToModel(cmdQtp);

		// 加入托盘编号输入框
		if (!"2".equals(ClientUtil.getConfig("rkzl_input_tpbh"))) {
			// 托盘号标签
			JLabel lbl;
			pane.addComToModel(lbl = new JLabel("托盘号(T)"));
			lbl.setToolTipText("用于控制系统自动下发入库指令用的托盘编号条码");

			pane.addComToModel(txtTpbh, true);

			// 禁用输入法，以便扫描输入条码
			txtTpbh.enableInputMethods(false);

			lbl.setDisplayedMnemonic('T');
			lbl.setLabelFor(txtTpbh);

			// Fixing the minimum size to the preferred size keeps the layout from shrinking the
			// field below its ten-column width.
			txtTpbh.setMinimumSize(txtTpbh.getPreferredSize());
		} else {
			tblCells.setColWidth(tblCells.getColumnModel().getColumnIndex("托盘号"), 0);
		}
		if (!"1".equals(ClientUtil.getConfig("rkzl_input_tpbh"))) {
			txtTpbh.setEnabled(false);
		} else {
			txtTpbh.setToolTipText("输入后按回车确认保存");
			txtTpbh.putClientProperty("solrinixEnterDefault", Boolean.FALSE);
			txtTpbh.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// 保存按钮存在且可用时，才考虑保存
					if (cmdForTpbhOnActionListener != null && cmdForTpbhOnActionListener.isEnabled()) {
						// An invalid pallet number makes Enter do nothing, and the text is left
						// unselected for correction.
						if (!ClientUtil.isValidSalverNo(getTpbh())) {
							return;
						}

						// 全选已输入的托盘号，便于下次扫入新的托盘号
						txtTpbh.selectAll();

						// The save goes through the EditPaneRoot that contains the save button;
						// when there is none, Enter only selects the text.
						EditPaneRoot ep = (EditPaneRoot) SwingUtilities.getAncestorOfClass(EditPaneRoot.class, cmdForTpbhOnActionListener);
						if (ep != null) {
							if (ep.save(cmdForTpbhOnActionListener)) {
								// 保存成功时，销毁保存按钮所在的窗口
								SwingUtilities.getWindowAncestor(ep).dispose();
							}
						}
					}
				}
			});
			// 托盘号输入框获得焦点时的处理
			txtTpbh.addFocusListener(TextFocusGainedListener.SINGLETON);
		}

		pane.newLine();
		// 加入可用库位显示
		final JScrollPane scrollCells = new JScrollPane(tblCells);
		pane.addComToModel(scrollCells, 4, 1, 1);

		pane.newLine();

		// 建立库位提取按钮，按查询组件的条件提取库位
		cmdFetchAvailbleCells.setAction(new MethodCallAction("提取可入库位(F)", this, "fetchCells"));

		// 建立托盘提取按钮
		cmdQtp.setAction(new MethodCallAction("取出托盘(O)", this, "takeOut"));

		// 按钮不作为默认的按钮，以免影响easyframe的默认按钮使用
		cmdFetchAvailbleCells.setDefaultCapable(false);
		cmdFetchAvailbleCells.setMargin(new Insets(0, 1, -2, 1));

		cmdQtp.setDefaultCapable(false);
		cmdQtp.setMargin(cmdFetchAvailbleCells.getMargin());
		// Starts disabled; valueChanged enables it only for a selected non-virtual cell with
		// positive stock.
		cmdQtp.setEnabled(false);

		// 增加对于选中了哪一个库位的监听器
		tblCells.getSelectionModel().addListSelectionListener(this);

		// Title to 可用库位
		scrollCells.setBorder(BorderFactory.createTitledBorder("可入库位(实际入库库位为下表中选中库位)"));

		// 如果限定仓库代码为特定仓库的话！则不加入改变仓库事件监听器
		if (cbCkdm.isEnabled()) {
			cbCkdm.addItemListener(this);
		}

		// Hides the virtual flag (last column) and the instruction number (column 6). The values
		// stay in the model for valueChanged, getZlbh and takeOut.
		tblCells.setColWidth(tblCells.getColumnCount() - 1, 0);
		tblCells.setColWidth(6, 0);
		// Double-clicks on the table reach fireAction through TableClickListener.
		tblCells.addMouseListener(new TableClickListener(this));
	}

	/**
	 * Shows a popup of the selected cell's current inventory. It returns at once when the stock
	 * field is empty or not above zero. Otherwise it asks the base service (request 19) for the
	 * StockCell, using the field list under UIManager key CellInventoryFields, and shows the HTML
	 * table built by ClientUtil.
	 */
	@Override
	public void fireAction(JTable target, int row, int column) {
		String kcs = txtKcs.getText();
		if (kcs.length() == 0 || Double.parseDouble(kcs) <= 0) {
			return;
		}

		Object stockID = cbCkdm.getSelectedItem();
		String kwbh = getSelectedItem();

		String fieldList = (String) UIManager.get("CellInventoryFields");

		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_BASE, 19, new Object[] { stockID, kwbh, fieldList, ClientUtil.getMaterialTypeFilterOfMe() });
		if (SecureAccesser.isSuccess(ofs, tblCells)) {
			StockCell nw = (StockCell) ofs.getReturnedValue();

			String inventoryInfo = ClientUtil.getHTMLTableOfCellInvetory(nw, fieldList);
			if (inventoryInfo == null || inventoryInfo.length() == 0) {
				return;
			}

			JPopupMenu pop = new JPopupMenu();
			JLabel lblDetail = new JLabel();

			lblDetail.setBackground(SystemColor.info);
			lblDetail.setText("<html>当前库存" + inventoryInfo);

			// Caps the label at 700 by 400 pixels. A preferred size of 900x300 becomes 700x300,
			// which differs, so the label goes into a scroll pane whose viewport gets 700x300; a
			// 500x200 label is added directly.
			Dimension ps = lblDetail.getPreferredSize();
			Dimension nwSize = ps.getSize();
			nwSize.setSize(Math.min(700, ps.width), Math.min(400, ps.height));

			if (!ps.equals(nwSize)) {
				JScrollPane c = new JScrollPane(lblDetail);
				pop.add(c);
				c.getViewport().setPreferredSize(nwSize);
			} else {
				pop.add(lblDetail);
			}

			pop.pack();

			// The popup opens at the right edge of the clicked column in the selected row, level
			// with the top of that cell.
			Rectangle cellRect = target.getCellRect(target.getSelectedRow(), column, true);
			pop.show(target, (int) cellRect.getMaxX(), (int) cellRect.getY());
		}
	}

	/**
	 * 返回指定入库的物理仓库代码的JComboBox组件，以便实现默认值设置功能等
	 * @return
	 */
	public JComboBox getCbCkdm() {
		return cbCkdm;
	}

	/**
	 * 指定入库的物理仓库代码
	 */
	public void setCkdm(Object ckdm) {
		// A non-empty code locks the combo on that warehouse. Null or "" re-enables it and skips
		// the flag lookup, leaving the condition items as they were.
		cbCkdm.setSelectedItem(ckdm);
		cbCkdm.setEnabled(ckdm == null || "".equals(ckdm));

		if(ckdm == null || "".equals(ckdm)){
			return;
		}

		// Reads three warehouse flags; each counts as set only when its value is "1".
		Map<String, String> ckxx = ClientUtil.getSingleRow("SELECT flagTpzx,flagHasXnkw,flagHasKzkw FROM ckxx WHERE dm=?", ckdm);

		// A hidden condition is also unchecked, so it is not left checked while invisible; e.g.
		// flagHasXnkw "0" hides and unchecks the virtual-cell item.
		boolean hasXnkw = "1".equals(ckxx.get("flagHasXnkw"));
		JCheckBox chk = (JCheckBox) qiXnkw.getCheckComponent();
		if (!hasXnkw) {
			chk.setSelected(false);
		}
		chk.setVisible(hasXnkw);
		qiXnkw.getComponent().setVisible(hasXnkw);

		chk = (JCheckBox) qiKkw.getCheckComponent();
		// With flagTpzx "1", both the empty-cell and empty-pallet conditions are unchecked and
		// hidden; with any other value they are shown and keep their check state.
		boolean tpzx = "1".equals(ckxx.get("flagTpzx"));
		if (tpzx) {
			chk.setSelected(false);
		}
		chk.setVisible(!tpzx);
		qiKkw.getComponent().setVisible(!tpzx);

		chk = (JCheckBox) qiKtp.getCheckComponent();
		if (tpzx) {
			chk.setSelected(false);
		}
		chk.setVisible(!tpzx);
		qiKtp.getComponent().setVisible(!tpzx);

		boolean hasKzkw = "1".equals(ckxx.get("flagHasKzkw"));
		chk = (JCheckBox) qiKzkw.getCheckComponent();
		if (!hasKzkw) {
			chk.setSelected(false);
		}
		chk.setVisible(hasKzkw);
		qiKzkw.getComponent().setVisible(hasKzkw);
	}

	/**
	 * 获取提取的库位编号JTextField组件以便设置默认值
	 * @return
	 */
	public JTextField getCbKwbh() {
		return txtKwbh;
	}

	public JButton getCmdQtp() {
		return cmdQtp;
	}

	public ZCFixPanel getPane() {
		return pane;
	}

	public QueryPane getQueryPane() {
		return qp;
	}

	public JTextField getTxtKcs() {
		return txtKcs;
	}

	public JTextField getTxtTpbh() {
		return txtTpbh;
	}

	/**
	 * 当前输入的托盘编号（去空格并转为大写）
	 */
	public String getTpbh() {
		// For example, " ab12 " becomes "AB12"; the Enter handler validates this form.
		return txtTpbh.getText().trim().toUpperCase();
	}

	/**
	 * 获取当前选中的库位编号
	 * @return 长度至少为3的库位编号，无效时为空字符串
	 */
	public String getSelectedItem() {
		return getSelectedItem(true);
	}

	/**
	 * 获取当前选中的库位编号，尚无有效库位编号时自动选中第一个提取出来的库位
	 * @param fetchOneIfNone 当前实现中未使用
	 * @return 长度至少为3的库位编号，无效时为空字符串
	 */
	public String getSelectedItem(boolean fetchOneIfNone) {
		// 首先从界面上获取库位编号信息
		String kwbh = txtKwbh.getText().trim();

		// Fewer than 3 characters counts as no cell. Selecting the first row fires valueChanged,
		// which fills txtKwbh, and the text is read again. E.g. empty text with rows present
		// returns row 0's cell number; with no rows it returns "".
		if (kwbh.length() < 3) {
			if (tmCells.getRowCount() > 0) {
				tblCells.changeSelection(0, 0, false, false);
			}

			kwbh = txtKwbh.getText().trim();
		}

		// 非法的库位编号时，返回空字符串以便于解析时免去null的检查
		if (kwbh.length() < 3) {
			kwbh = "";
		}

		return kwbh;
	}

	/**
	 * 通过提取指定编号的库位来选中该库位，再返回当前选中的库位编号
	 * @param kwbh 需要确定的库位编号
	 * @return
	 */
	public String getSelectedItem(String kwbh) {
		// Runs a query restricted to kwbh, selects the first returned row, and then reads the cell
		// number that selection produced.
		fetchCells(true, kwbh);

		return txtKwbh.getText().trim();
	}

	/**
	 * 选中的入库仓库发生变化时，清空选中库位组件
	 */
	public void itemStateChanged(ItemEvent e) {
		// 只需处于选中状态时的情况
		if (e.getStateChange() != ItemEvent.SELECTED) {
			return;
		}

		// Only the warehouse combo clears the table, since cells fetched for one warehouse do not
		// belong to another.
		if (e.getSource() == cbCkdm) {
			clear();
		}
	}

	/**
	 * 处理选择行改变事件
	 */
	public void valueChanged(ListSelectionEvent e) {
		// 选择仍在调整中时
		if (e.getValueIsAdjusting()) {
			// While the selection is adjusting, the cell number is blanked; the final event
			// refills it.
			txtKwbh.setText(null);
			return;
		}

		int selectedRow = tblCells.getSelectedRow();

		// With no row selected, the virtual flag becomes null and the take-out button is disabled;
		// txtKcs keeps its last text.
		if (selectedRow == -1) {
			sfXnkw = null;
			cmdQtp.setEnabled(false);
			txtKwbh.setText(null);
		} else {
			int index = 0;

			// 设置跟踪的库位编号
			txtKwbh.setText((String) tmCells.getValueAt(selectedRow, index++));

			// 库存数
			txtKcs.setText((String) tmCells.getValueAt(selectedRow, index++));

			// With 8 columns, getColumnCount()-3 is 5, the pallet column, and getColumnCount()-1
			// is 7, the virtual flag. An empty pallet number leaves txtTpbh unchanged, so a typed
			// number is not wiped.
			String tph = (String) tmCells.getValueAt(selectedRow, tmCells.getColumnCount() - 3);
			if (tph.length() > 0) {
				txtTpbh.setText(tph);
			}

			sfXnkw = "1".equals(tmCells.getValueAt(selectedRow, tmCells.getColumnCount() - 1)) ? Boolean.TRUE : Boolean.FALSE;

			String kcs = txtKcs.getText();

			// E.g. stock "1.5" in a row whose virtual flag is "0" enables the button; stock "0" or
			// flag "1" disables it.
			cmdQtp.setEnabled(Boolean.FALSE.equals(sfXnkw) && kcs.length() > 0 && Float.parseFloat(kcs) > 0);
		}
	}

	/**
	 * 建立从库位表中，根据此组件所处的模式及用户输入的条件过滤库位的SQL语句
	 * @param code 非空时只查询该编号的库位，否则就是正常的提取库位过程
	 * @param onlyOne 当前实现中未使用
	 * @return SQL文本
	 */
	private StringBuffer createSelectStmt(String code, boolean onlyOne, boolean like) {
		// By default only cells with sfsd=0 are eligible. Column 3 is '否' when zsl>0 and '不用取'
		// otherwise, and NULL fills the instruction-number slot.
		StringBuffer sql = new StringBuffer("SELECT ").append("kwbh,zsl,kzjrks,CASE WHEN zsl>0 THEN '否' ELSE '不用取' END,CASE WHEN sfwzzl='T' THEN 1 ELSE 0 END,tpbh,NULL,xnkw").append("\nFROM kwjbxx A\nWHERE (sfsd=0");

		// When row, column and layer each name a single value (their SQL strings start with "="),
		// cells with sfsd>0 and suolx=1 are also allowed.
		if (((RangeIndxPane) qiLine.getComponent()).getSQLString().startsWith("=") && ((RangeIndxPane) qiColumn.getComponent()).getSQLString().startsWith("=") && ((RangeIndxPane) qiLayer.getComponent()).getSQLString().startsWith("=")) {
			sql.append(" OR (sfsd > 0 AND suolx=1)");
		}
		sql.append(')');

		// A given code bypasses the query-pane, appended, material and size conditions; only the
		// sfsd check above and the ordering apply.
		if (code != null && code.length() != 0) {
			sql.append("\nAND ").append("kwbh='").append(escapeSql(code)).append('\'');
		} else {
			// 未指定库位编号时，按筛选条件提取
			String filter = qp.getFilter(chkHasSameMaterial != null && chkHasSameMaterial.isSelected() ? new String[] { "sfwzzl", "zsl" } : null);
			if (filter.length() > 0) {
				sql.append(" AND ").append(filter);
			}

			if (appendedFilter != null) {
				sql.append("\nAND ").append(appendedFilter);
			}

			// 如果要选取存放同一物资的库位
			if (chkHasSameMaterial != null && chkHasSameMaterial.isSelected()) {
				sql.append("\nAND EXISTS(SELECT 2 FROM cpkcxx K\nWHERE K.ckmc=A.ckmc");
				sql.append("\nAND K.kwbh=A.kwbh");
				sql.append("\nAND cpbh='").append(escapeSql(dcfcp)).append('\'');
				if (!ClientUtil.isNull(dcfph)) {
					if(!"0".equals(ClientUtil.getConfig("xtkz_rk_kwap_twzbxtph"))){
						sql.append("\nAND lpxx='").append(escapeSql(dcfph)).append('\'');
					}
				}
				sql.append("\nAND zlzt='").append(escapeSql(rkZlzt)).append('\'');
				sql.append(')');
			} else {
				// Cells with no category (qysx NULL) stay eligible alongside cells whose qysx
				// equals rkWzlb.
				if (rkWzlb != null && !"".equals(rkWzlb)) {
					sql.append("\nAND ").append("(qysx IS NULL OR qysx='").append(escapeSql(rkWzlb)).append("')");
				}
				if (rkZlzt != null && !"".equals(rkZlzt)) {
					sql.append("\nAND ");
					sql.append("(zlzt IS NULL OR zlzt='");
					// Status "1" is matched as "2": rkZlzt "1" yields (zlzt IS NULL OR zlzt='2'),
					// while "3" yields zlzt='3'.
					sql.append(escapeSql("1".equals(rkZlzt) ? "2" : rkZlzt));
					sql.append("')");
				}
			}

			// Each weight or size adds a condition only when above zero, and a cell whose limit is
			// NULL passes that condition. The weight test adds the new weight to the cell's
			// current zzl; e.g. weight 500 gives kfwpzl>=zzl+500.
			if (qctpRkxx != null) {
				int weight = qctpRkxx.getWeightOfMaterial();
				int height = qctpRkxx.getHeightOfMaterial();
				int length = qctpRkxx.getLengthOfMaterial();
				int width = qctpRkxx.getWidthOfMaterial();

				if (weight > 0) {
					sql.append("\nAND ").append("(kfwpzl IS NULL OR kfwpzl>=zzl+").append(weight).append(')');
				}
				if (height > 0) {
					sql.append("\nAND ").append("(kfwpgd IS NULL OR kfwpgd>=").append(height).append(')');
				}
				if (length > 0) {
					sql.append("\nAND ").append("(kfwpcd IS NULL OR kfwpcd>=").append(length).append(')');
				}
				if (width > 0) {
					sql.append("\nAND ").append("(kfwpkd IS NULL OR kfwpkd>=").append(width).append(')');
				}
			}
		}

		sql.append("\nORDER BY ");

		// With a category set, qysx DESC goes ahead of the configured or default ordering.
		if (rkWzlb != null && !"".equals(rkWzlb)) {
			sql.append("qysx DESC,");
		}
		Object entrance = AppContext.getSelectedEntrance();
		if (entrance == null) {
			entrance = "";
		}
		// The key is "<entrance>.rkkw.fetchStmt.order", so a null entrance gives
		// ".rkkw.fetchStmt.order". If that key is unset, cells sort by stock, then layer, column
		// and row.
		String orderClause = ClientUtil.getConfig(entrance + ".rkkw.fetchStmt.order");
		if (orderClause != null && orderClause.length() > 0) {
			sql.append(orderClause);
		} else {
			sql.append("zsl,ceng,lie,pai");
		}
		return sql;
	}

	/**
	 * 转义SQL字符串字面量中的单引号
	 */
	private static String escapeSql(Object value) {
		// Doubles each single quote, e.g. O'K becomes O''K; a null value becomes the text "null"
		// through String.valueOf.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 设置需要自动加入到查询过滤条件中的过滤条件
	 * @param filter
	 */
	public void setAppendedFilter(String filter) {
		appendedFilter = filter;
	}

	/**
	 * 获取自动添加到提取库位SQL语句中的附加过滤条件
	 * @return
	 */
	public String getAppendedFilter() {
		return appendedFilter;
	}

	/**
	 * 获取入库物资类别
	 */
	public Object getRkWzlb() {
		return rkWzlb;
	}

	/**
	 * 获取入库资料状态
	 */
	public Object getRkZlzt() {
		return rkZlzt;
	}

	/**
	 * 设置入库物资类别
	 * @param rkWzlb
	 */
	public void setRkWzlb(Object rkWzlb) {
		this.rkWzlb = rkWzlb;
	}

	/**
	 * 设置入库资料状态
	 * @param rkZlzt
	 */
	public void setRkZlzt(Object rkZlzt) {
		this.rkZlzt = rkZlzt;
	}

	/**
	 * 获取当前选定的库位是否是虚拟库位
	 * @return 未选中库位时返回<code>null</code>
	 */
	public Boolean getSfXnkw() {
		return sfXnkw;
	}

	/**
	 * 取出选中库位上的托盘
	 * @param e 指示这个动作的<code>ZCAction</code>
	 */
	public void takeOut(ZCAction e) {
		// A column 4 value of "1" (empty pallet) makes a whole-pallet retrieval, otherwise a
		// picking retrieval. The carrier is the trimmed pallet text without the upper-casing that
		// getTpbh applies.
		Instruction inst = new Instruction();

		boolean ktp = "1" .equals(tmCells.getValueAt(tblCells.getSelectedRow(), 4));
		inst.setType(ktp ? "整盘出库" : "拣选出库");
		inst.setCarrier(txtTpbh.getText().trim());

		StockCell targetCell = new StockCell(getSelectedItem());
		inst.setFrom(targetCell);
		inst.setProducer(AppContext.getSelectedEntrance());

		if(inst.getRemark()==null||"".equals(inst.getRemark())){
			inst.setRemark("入库前取出托盘");
		}

		InstructionFacade instFasade = new InstructionFacade();
		instFasade.setInst(inst);
		instFasade.setCkdm(cbCkdm.getSelectedItem());
		// 空托盘时，先生成一条qtzl记录
		if (ktp) {
			// For an empty pallet, a qtzl record is sent first (count 1, one item), carrying the
			// row's stock as both sl and ykcs. Its returned number becomes the instruction number,
			// with table qtzl and status column zt. If this request fails, no instruction is run.
			Qtzl one = new Qtzl();

			one.ckdm = cbCkdm.getSelectedItem();
			one.kwbh = inst.getFrom().getKwbh();
			one.tpbh = inst.getCarrier();
			one.czr = PurviewManager.single.getUser().getYhm();

			int columnSlIndex = 1;
			one.sl = (String) tmCells.getValueAt(tblCells.getSelectedRow(), columnSlIndex);
			one.ykcs = one.sl;
			one.lx = "0";

			List arg = new ArrayList(1);
			arg.add(one);

			ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, Constant.OPR_MT_QT_ZL, new Object[] { new Integer(1), arg });
			if (!SecureAccesser.isSuccess(ofs, cmdQtp)) {
				return;
			}
			inst.setNo((Integer) ofs.getReturnedValue());
			instFasade.setTable("qtzl");
			instFasade.setStatusColumn("zt");
			// 成功生成记录时同时清空库存值
			tmCells.setValueAt("0", tblCells.getSelectedRow(), columnSlIndex);
			getTxtKcs().setText(Integer.toString(0));
		}

		// On success, column 3 becomes "是", so getZllx then yields 拣选回库 and hasPickOutSalver
		// yields true. The returned instruction number goes into column 6, where getZlbh reads it.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, Constant.OPR_EXEC_INSTRUCTION, instFasade);
		if (!SecureAccesser.isSuccess(ofs, cmdQtp)) {
			return;
		}

		tmCells.setValueAt("是", tblCells.getSelectedRow(), 3);
		Integer zlbh = (Integer) ofs.getReturnedValue();
		tmCells.setValueAt(zlbh == null ? "" : zlbh.toString(), tblCells.getSelectedRow(), 6);
	}

	/**
	 * 获取入库指令的类型
	 * @return 托盘已取出时为“拣选回库”，需取出时为“拣选出库”，否则为“入库”
	 */
	public String getZllx() {
		// Column 3 holds '否' or '不用取' from the query and "是" after takeOut. E.g. a cell with stock
		// 2 not yet taken out gives 拣选出库, and an empty cell gives 入库.
		String qczt = (String) tmCells.getValueAt(tblCells.getSelectedRow(), 3);

		if (qczt.equals("是")) {
			return "拣选回库";
		}
		if (qczt.equals("否")) {
			return "拣选出库";
		}
		return "入库";
	}

	/**
	 * 获取选中库位取出托盘操作的指令序号
	 * @return 为<code>null</code>表示未执行取出托盘操作
	 */
	public Integer getZlbh() {
		// An empty string in column 6 means no retrieval was run; any other text is parsed as an
		// integer.
		String zlbh = (String) tmCells.getValueAt(tblCells.getSelectedRow(), 6);
		return "".equals(zlbh) ? null : new Integer(zlbh);
	}

	/**
	 * 提取可入库库位
	 */
	public void fetchCells(ZCAction e) {
		fetchCells(false, null);
	}

	/**
	 * 提取库位并选中第一个
	 * @param onlyOne 为<code>true</code>时只提取一个库位
	 * @param specifiedCellNo 指定的库位编号，为空时按筛选条件提取
	 */
	private void fetchCells(boolean onlyOne, String specifiedCellNo) {
		// When onlyOne is true, the SQL is wrapped with the pair {0, 1} before calling SQL service
		// operation 1. The returned rows replace the model, and the first is selected, which fires
		// valueChanged.
		String sql = createSelectStmt(specifiedCellNo, onlyOne, true).toString();

		Object o;
		if (onlyOne) {
			o = new Object[] { sql, new int[] { 0, 1 } };
		} else {
			o = sql;
		}

		ObjectFromServlet ofs = SecureAccesser.commitRequest(MainPaneRoot.SQL_SERVICE, 1, o);
		if (!SecureAccesser.isSuccess(ofs, pane)) {
			return;
		}

		Vector items = (Vector) ofs.getReturnedValue();

		tmCells.setDataVector(items);
		if (items.size() > 0) {
			tblCells.changeSelection(0, 0, false, false);
		}
	}

	/**
	 * 清空所有
	 */
	public void clear() {
		// Emptying the model and the cell number returns the component to its no-selection state;
		// the stock and pallet fields keep their text.
		tmCells.setNumRows(0);
		txtKwbh.setText(null);
		sfXnkw = null;
	}

	/**
	 * 删除当前选中的可入库库位
	 */
	public void removeSelectedCell() {
		txtKwbh.setText(null);

		int selectedRow = tblCells.getSelectedRow();
		if (selectedRow < 0) {
			return;
		}

		// After the row is removed, the first remaining row is selected, which refills the cell
		// number blanked above.
		tmCells.removeRow(selectedRow);
		if (tmCells.getRowCount() > 0) {
			tblCells.changeSelection(0, 0, false, false);
		}
	}

	/**
	 * @param kwbh
	 *            要移除的库位号
	 */
	public void removeSelectedCell(String kwbh) {
		int selectedRow = tblCells.getSelectedRow();
		int row = tmCells.getRowCount() - 1;
		// Searches from the last row upward, so with duplicate cell numbers the bottom-most match
		// is removed. The selection is reset only when the removed row's index equals the
		// previously selected index.
		while (row >= 0 && !tmCells.getValueAt(row, 0).equals(kwbh))
			row--;
		if (row >= 0)
			tmCells.removeRow(row);
		if (row == selectedRow) {
			txtKwbh.setText(null);
			if (tmCells.getRowCount() > 0) // 默认选中第一行
				tblCells.changeSelection(0, 0, false, false);
		}
	}

	/**
	 * 默认状态下按钮“提取可入库位”获得焦点
	 */
	public void requestDefaultFocus() {
		cmdFetchAvailbleCells.requestFocus();
	}

	/**
	 * 获取<code>qiLine</code>
	 * @return the qiLine
	 * @see Rkkw#qiLine
	 */
	public QueryItem getQiLine() {
		return qiLine;
	}


	/**
	 * 获取<code>qiLayer</code>
	 * @return the qiLayer
	 * @see Rkkw#qiLayer
	 */
	public QueryItem getQiLayer() {
		return qiLayer;
	}


	/**
	 * 获取<code>qiColumn</code>
	 * @return the qiColumn
	 * @see Rkkw#qiColumn
	 */
	public QueryItem getQiColumn() {
		return qiColumn;
	}

	/**
	 * 表示当前选中库位的托盘是否已取出或无需取出
	 * @return
	 */
	public boolean hasPickOutSalver() {
		// True for "是" (already taken out) and for "不用取" (nothing to take out); false only for
		// "否".
		return !"否".equals(tmCells.getValueAt(tblCells.getSelectedRow(), 3));
	}

	public boolean hasFetchedAnyCells(){
		if(tmCells.getRowCount() > 0){
			return true;
		}
		return false;
	}

	/**
	 * Kept so setCkdm can reach each item's check box and component to hide conditions per
	 * warehouse.
	 */
	private QueryItem qiXnkw, qiKkw, qiKtp, qiKzkw;

	/**
	 * 设置待存放物资的产品编号与批号
	 */
	public void setDcfwz(String cpbh, String lpxx) {
		String oldDcfcp = dcfcp;
		String oldDcfph = dcfph;

		dcfcp = cpbh;
		dcfph = lpxx;

		// Clears only a list filtered by the same-material box, and only when the product or the
		// lot actually changed.
		if (chkHasSameMaterial != null && chkHasSameMaterial.isSelected()) {
			if (!ClientUtil.isObjectEqual(oldDcfcp, cpbh) || !ClientUtil.isObjectEqual(oldDcfph, lpxx)) {
				clear();
			}
		}
	}

	/**
	 * 入库信息接口，用于按物资重量与尺寸筛选库位
	 * @see Rkkw#qctpRkxx
	 */
	static public interface Drkxx {
		/** 在屏幕上显示的提示信息 */
		public String getMessageOnScreen(StockCell targetCell);

		/**
		 * createSelectStmt reads these four values; zero or below adds no condition for that
		 * measure.
		 */
		public int getWeightOfMaterial();

		public int getHeightOfMaterial();

		public int getLengthOfMaterial();

		public int getWidthOfMaterial();
	}
}
