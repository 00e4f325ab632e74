/*
 * Shows inbound voucher master rows from the table "cprkd A", read through the view v_rkd_2_rkzl,
 * above a detail pane that the constructor builds, and feeds the detail pane the keys of every
 * selected master row through getDetailArgument. Each command (add, modify, delete, finish,
 * uncheck, location allocation) first checks the selected row's zt and its detail quantities on
 * the client. It then sends a Map of the row to the server with commitRequest and an operation
 * code, and updates the table only when the request succeeds. IUPane is the add/edit dialog: it
 * gathers header fields through an EditPaneHelper and adds the detail rows. CellManuChoose lists
 * stock rows that match one detail row and spreads that row's wapsl over the rows the user picks.
 * The rklx field narrows the shared filter and is written into any record map that has no lx.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.cpgl.data.Cprkzl;
import com.ralvolor.wms.gui.DoubleClickAction;
import com.ralvolor.wms.gui.FieldValueExistFilter;
import com.solrinix.frame.client.TableClickListener;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.CloseAction;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainDetailPane;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.tools.sreport.data.ReportTableModel;
import com.solrinix.tools.sreport.print.PrintPreview;
import com.solrinix.tools.tm.data.TicketModel;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

public class RkdPane extends MainDetailPane implements ZlArgument {
	/**
	 * Key column name, used for row lookups, for the detail argument, in query filters and in SQL
	 * built here.
	 */
	protected static final String KEY = "ysdh";
	/** 一般入库单的类型，根据具体需要初始化 */
	protected String rklx;

	/**
	 * 构造一个入库单Pane
	 */
	public RkdPane() {
		// Passes a null rklx and a null moduleID, so no lx condition is added; the ComboItem gives
		// djbh its own header.
		this(null, new Object[] { KEY, new ComboItem("djbh", "MES操作流水号"), "ysrq","zt", "lx", "djlsh", "ghs", "ckbh rkck", "slr", "yhm", "sflz", "zl", "djzt", "bz","shr","shsj" }, null);
		// djbh is hidden only when the ERP_inteface_mode setting is "0"; djlsh is always hidden
		// but stays in the row data, because doDelete reads it.
		if("0".equals(ClientUtil.getConfig("ERP_inteface_mode")))
			hideColumn("djbh");
		hideColumn("djlsh");
	}

	/**
	 * 进行入库单pane的初始化
	 * 
	 * @param rklx
	 *            入库单的类型
	 * @param columns
	 *            主表的栏位
	 * @param moduleID
	 *            权限
	 */
	protected RkdPane(String rklx, Object[] columns, String moduleID) {
		// The alias A in "cprkd A" is what the EXISTS subquery built in appendShareFilter refers
		// to as A.ysdh.
		super(columns, "cprkd A", new boolean[] { false, true, true, true, true, true, true }, moduleID);
		this.rklx = rklx;
		setCatalog(Catalog.YEWU_CPRKGL);
		setOpr(Constant.CPYSRKD);
		// The detail pane must be set before appendShareFilter runs, since that method calls
		// getMx().getTableList(); quotes in rklx are doubled, so a type of A'B becomes lx='A''B'.
		setMx(getDetailPane(false));
		// The first load shows only rows with zt=0; the shared default filter built next is
		// applied on top of it.
		initFilter = "zt=0";
		// 按入库类型过滤
		if (rklx != null)
			appendShareFilter(new StringBuilder("lx='").append(escapeQuotes(rklx)).append("'").toString());
		else
			appendShareFilter("");

		orderFilter = "ORDER BY ysrq DESC";

		// 显示5条数据行
		mainTable.setVisibleRowCount(5);
		// 设置多选模式
		setMultiSelectionEnabled(true);
		// Renders the rkck column through the shared warehouse-code renderer.
		ClientUtil.setCkbhColumnCellRenderer(this, "rkck");
	}

	/**
	 * 特殊栏位的显示处理
	 */
	@Override
	protected void initColumnRender() {
		setColumnRenderer("zt", ObjectFactory.createRkztRenderer());
		setColumnRenderer("zl", ObjectFactory.createZlztRenderer());
		setColumnRenderer("sflz", ObjectFactory.createDmMcRenderer("SFLZ"));
		// lx gets a renderer only when the column list contains it, because subclasses may pass
		// columns without lx.
		if (findColumn("lx") >= 0)
			setColumnRenderer("lx", ObjectFactory.createDmMcRenderer("CRKDLX"));
	}

	/**
	 * 制定针对入库单的共享过滤条件
	 */
	protected void appendShareFilter(String raw) {
		// Replaces defaultFilter rather than adding to it: the raw condition is first extended by
		// the yhm filter and then by the ckbh filter.
		defaultFilter = ClientUtil.appendBgckFilter(ClientUtil.appendYhmFilter(raw, "yhm"), "ckbh");
		String typeFilter = ClientUtil.getMaterialTypeFilterOfMe();

		// When the current user has a material-type filter, only vouchers with at least one detail
		// row matching it (joined on ysdh) stay visible; an empty filter adds nothing.
		if (typeFilter.length() > 0) {
			defaultFilter += new StringBuilder("AND EXISTS(SELECT 2 FROM ").append(getMx().getTableList()).append(" mx WHERE mx.ysdh=A.ysdh AND ")
				.append(typeFilter).append(')').toString();
		}
	}

	/** 得到所有选中入库单号组成的字符串 */
	@Override
	protected Object getDetailArgument(int selectedRow) {
		// The selectedRow argument is ignored: the result covers every selected row, for example
		// 'R1','O''K' for keys R1 and O'K, or an empty string when nothing is selected.
		String pzbh = null;
		StringBuffer selectedLists = new StringBuffer();
		int[] selectedRows = getSelectedRows();
		for (int i = 0; i < selectedRows.length; i++) {
			pzbh = (String) getValueAt(selectedRows[i], KEY);
			if (i > 0)
				selectedLists.append(',');
			selectedLists.append('\'').append(escapeQuotes(pzbh)).append('\'');
		}
		return selectedLists.toString();
	}

	/** 将值中的单引号按SQL字符串常量的规则转义 */
	private static String escapeQuotes(Object value) {
		// Doubles each single quote so the value can sit inside a quoted SQL literal; a null value
		// becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}

	/** 根据入库单号找到对应行 */
	public int findRkdRow(Object rkdh) {
		// Only selected rows are searched, and the first one whose key equals rkdh wins; the
		// result is -1 when none matches, and a null rkdh throws.
		int row = -1;
		int[] selectedRows = getSelectedRows();
		for (int i = 0; i < selectedRows.length; i++) {
			int selectedRow = selectedRows[i];
			if (rkdh.equals(getValueAt(selectedRow, KEY))) {
				row = selectedRow;
				break;
			}
		}
		return row;
	}

	/**
	 * 新增命令的执行方法
	 */
	@Override
	protected void doAdd() {
		// Opens a new IUPane in add mode; getIUPane(false) loads no row into it.
		EditPaneRoot.showDefaultDialog(this, getInsertTitle(), false, getIUPane(false));
	}

	/**
	 * 取得编辑窗口
	 */
	protected EditPaneRoot getIUPane(boolean updateSelected) {
		// The pane is in add mode exactly when updateSelected is false; only in update mode is it
		// filled from the selected row's map.
		IUPane pane = new IUPane(!updateSelected);
		pane.setMainPane(this);
		// 初始化显示
		if (updateSelected && getSelectedRow() >= 0) // 检查updateSelected仅仅是出于保护性的做法
			pane.init(MainPaneHelper.constructSelectedRow(this));

		return pane;
	}

	/**
	 * 修改命令的执行方法
	 */
	@Override
	protected void doModify() {
		// Checks run in this order: zt must be "0", exactly one row may be selected, and for the
		// two listed rklx values no cprkzl row may refer to the voucher.
		if (!"0".equals(getValueAtSelected("zt"))) {
			ZCFixPanel.showMessageDialog(this, "此单已审核，不可修改！");
			return;
		}

		if (mainTable.getSelectedRowCount() > 1) {
			ZCFixPanel.showMessageDialog(this, "一次只能修改一张入库单");
			return;
		}
		
			if ("1003".equals(rklx) || "1004".equals(rklx)) {
				String sql = "SELECT 2 FROM cprkzl\n" + "WHERE pzbh=?";
				if (ClientUtil.checkHasAnyRecord(sql, getValueAtSelected(KEY))) {
					ZCFixPanel.showMessageDialog(this, "单据有指令绑定，不能修改", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
			}

			// Reached only after all checks pass; opens the dialog in update mode for the selected
			// row.
			EditPaneRoot.showDefaultDialog(this, getUpdateTitle(), true, getIUPane(true));
	}

	/**
	 * 删除命令的执行方法
	 */
	@Override
	protected void doDelete() {
		// Deletion is refused while any detail row has a yapsl above zero, or while zt is not "0".
		if (mainTable.getSelectedRowCount() > 1) {
			ZCFixPanel.showMessageDialog(this, "一次只能删除一张入库单");
			return;
		}
		DetailPane mxPane = getMx();
		for (int i = 0; i < mxPane.getMainTableModel().getRowCount(); i++) {
			double yapsl = ClientUtil.doubleValue(mxPane.getValueAt(i, "yapsl"));
			if (yapsl > 0) {
				ZCFixPanel.showMessageDialog(this, "请删除此单明细中的已安排指令，再删除该入库单！");
				return;
			}
		}

		if (!"0".equals(getValueAtSelected("zt"))) {
			ZCFixPanel.showMessageDialog(this, "此单已审核，不可删除！");
			return;
		}

		// A missing lx is filled from rklx; when rklx is null and the row has lx, rklx is taken
		// from the row, so that voucherID below gets a type.
		Map d = MainPaneHelper.constructSelectedRow(this);
		if(d.get("lx")==null)
			d.put("lx", rklx);
		else if(rklx==null){
			//查看时不会初始化rklx,则在此处初始化之
			rklx=(String)d.get("lx");
		}
		if (isSureToDeleteSelectedRow()) {
			// Operation code 3 carries the row map; the row leaves the table only when the request
			// succeeds.
			ObjectFromServlet ofs = commitRequest(3, new Object[] { d });
			if (SecureAccesser.isSuccess(ofs, this)) {
				deleteSelectedRow();
				// With a non-empty djlsh, a second request goes to YEWU_JKGL with code -6 and
				// voucherID "CRKD_" plus rklx, for example CRKD_1003. If it fails the user is only
				// warned, because the row has already been deleted.
				if (!ClientUtil.isNull(d.get("djlsh"))) { //如果单据流水号不为空，就调用接口为已经删除的单据设置标记
					String voucherID = new StringBuilder("CRKD_").append(rklx).toString();
					ObjectFromServlet ofs2 = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, -6, new String[] { voucherID, (String) d.get("djlsh"), (String) d.get(KEY) });
					if (!ofs2.isSuccess()) {
						ZCFixPanel.showMessageDialog(this, new StringBuilder("入库单已经成功删除，但复位ERP单据的已接收标记失败。\n").append(ofs2.getReturnedValue()).toString(), JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		}
	}

	/** 审核按钮的执行方法 */
	@Override
	protected void doFinish() {
		// Uses the lead selected row only; parseInt throws if zt is null or not numeric.
		int row = getSelectedRow();
		if (Integer.parseInt((String) getValueAt(row, "zt")) != 0) {
			ZCFixPanel.showMessageDialog(this, "此单已审核！");
			return;
		} else {
			DetailPane mxPane = getMx();
			// Only the first detail row with wapsl above zero triggers a confirmation: cancelling
			// aborts, and confirming stops the scan.
			for (int i = 0; i < mxPane.getMainTableModel().getRowCount(); i++) {
				double wapsl = ClientUtil.doubleValue(mxPane.getValueAt(i, "wapsl"));
				if (wapsl > 0) {
					if (!ZCFixPanel.isSure(this, new StringBuilder("入库明细").append((String)mxPane.getValueAt(i, "mxbh")).append("等还有未安排的产品，确定不再安排入库吗？").toString()))
						return;
					break;
				}
			}
		}
		Map d = MainPaneHelper.constructRow(this, row);
		// 如果开启了审核时检查指令完成情况，就需要判断一下是否还有未完成的指令
		if ("1".equals(ClientUtil.getConfig("lckz_crkdsh_zlwc"))) {
			String sql = "SELECT 2 FROM cpRkzl WHERE zt!=2 AND zt IS NOT NULL AND pzbh=?";
			if (ClientUtil.checkHasAnyRecord(sql, d.get(KEY))
					&& ZCFixPanel.isSure(this, "还有指令未完成入库，是否等待执行完成后再审核？"))
				return;
		}

		// Hook for subclasses; after it passes, shr is set to the current user's name and zt and
		// djzt to "1" in the map only, not in the table.
		boolean passCheck = passToCheck(row);
		if (!passCheck)
			return;
		else {
			d.put("shr", PurviewManager.single.getUser().getXm());
			d.put("zt", "1");
			d.put("djzt", "1");
		}

		if (d.get("lx") == null)
			d.put("lx", rklx);

		// Blocks review while any instruction for the voucher lacks kwbh or tpbh; the map changes
		// made above are then discarded.
		String sql = "SELECT 2 FROM cpRkzl WHERE (kwbh is null or tpbh is null) AND pzbh=?";
		if (ClientUtil.checkHasAnyRecord(sql, d.get(KEY))) {
			ZCFixPanel.showMessageDialog(this, "此单据还有明细没有安排库位或者托盘！请校验后重新审核！！");
			return;
		}

		// After a last confirmation, ClientUtil.beSureToCheckVoucher receives the row, the code 5
		// and the prepared map.
		if (ZCFixPanel.isSure(this, "是否审核选中的入库单？"))
			ClientUtil.beSureToCheckVoucher(this, row, 5, d);
	}

	/**
	 * 判断是否审核通过
	 */
	protected boolean passToCheck(int row) {
		// Always true here, so only subclasses can veto a review.
		return true;
	}

	/**
	 * 有打印模版时按模版打印，否则选择明细数据类型后打印单据
	 */
	@Override
	protected void doPrint() {
		// With no selection the inherited print runs; otherwise passPrintCheck on zt must pass
		// first.
		int row = getSelectedRow();
		if (row == -1) {
			super.doPrint();
			return;
		} else if (!ClientUtil.passPrintCheck(this, row, "zt"))
			return;
		// The template name is the report title with '单' appended; without a template the user
		// chooses between the master-detail print and a report of the instruction table.
		String modelName = new StringBuilder(String.valueOf(getReportTitle())).append('单').toString();
		TicketModel tm = ClientUtil.getTicketModel(modelName);
		if (tm == null) {
			String[] options = { "物资明细", "指令明细", "取消" };
			int option = JOptionPane.showOptionDialog(this, "请选择明细数据类型", "打印操作选择", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			if (option == 0)
				doMainDetailPrint();
			else if (option == 1) {
				ReportTableModel rm = new ReportTableModel();
				setPageConfig(rm);
				addReportTitle(rm);
				setReportPageNos(rm);
				rm.setReportBodyFont(rm.getReportBodyFont().deriveFont(10F));
				pageHeader = new Vector<String>();
				JTable table = mainTable;
				int columnCnt = table.getColumnCount();
				TableColumnModel tcm = table.getColumnModel();
				// Builds one header line "column name：value" for each column of the selected row
				// whose width is above zero, so hidden columns are left out.
				for (int col = 0; col < columnCnt; col++) {
					TableColumn tc = tcm.getColumn(col);
					String field = (String) tc.getIdentifier();
					tc = table.getColumn(field);
					if (tc.getWidth() > 0) {
						pageHeader.add(new StringBuilder(String.valueOf(table.getColumnName(col))).append("：").append(getShowValueAtSelected(field)).toString());
					}
				}
				setReportHead(rm);
				CkdMxPane mx=(CkdMxPane)getMx();
				rm.addReport(mx.zlPane.getMainTable(), false);
				rm.autoAdjust();
				rm.setPrintJobName(getReportTitle());
				new PrintPreview(this, rm).show();
				return;
			} else
				return;
		}
		// Fills template text data from each view column's header text and the row's display
		// value, so names match what the user sees rather than model order.
		tm.setPrintJobName(modelName);
		// 使用view替换为需要打印数据
		TableColumnModel model = getMainTable().getColumnModel();
		for (int columnIndex = model.getColumnCount() - 1; columnIndex >= 0; columnIndex--) {
			TableColumn tc = model.getColumn(columnIndex); // 在Jtable中的计数不一定和view中的栏位一致
			String columnName = tc.getHeaderValue().toString();
			String fieldName = tc.getIdentifier().toString();
			tm.setTextData(columnName, getShowValueAt(row, fieldName));
		}
		// 主表数据填入后用模版解析一下，若是table的栏位找到则跳过，否则加入视图扫描
		boolean columnDataFilled = fillModelData(tm, row);
		if (!columnDataFilled) {
			MainPaneRoot mx = getMx();
			model = mx.getMainTable().getColumnModel();
			int rowCount = mx.getMainTable().getRowCount();
			for (int columnIndex = model.getColumnCount() - 1; columnIndex >= 0; columnIndex--) {
				TableColumn tc = model.getColumn(columnIndex); // 在Jtable中的计数不一定和view中的栏位一致
				String columnName = tc.getHeaderValue().toString();
				if (tm.existColumnObject(columnName)) {
					String fieldName = tc.getIdentifier().toString();
					for (int detailRow = 0; detailRow < rowCount; detailRow++)
						tm.addColumnValue(columnName, mx.getShowValueAt(detailRow, fieldName));
				}
			}
		}
		com.solrinix.tools.tm.print.PrintPreview pp = new com.solrinix.tools.tm.print.PrintPreview(this, tm);
		pp.show();
	}

	/** 填充模版数据 */
	protected boolean fillModelData(TicketModel tm, int row) {
		// Always false here, so the detail columns are always filled by doPrint.
		return false;

	}

	@Override
	protected QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();
		// Items for zlx and djbh are added only when those columns exist, since subclass column
		// lists differ.
		QueryItem qi = createQueryItem("zt", ObjectFactory.createRkztComboBox(), (byte) 0);
		qp.addQueryItem(qi, 0);
		qp.addQueryItem(createQueryItem(KEY, null, (byte) 2), true);
		if (findColumn("zlx") >= 0) {
			qi = createQueryItem("zlx", ObjectFactory.createZlxComp(getReportTitle()), (byte) 0);
			qp.addQueryItem(qi);
		}
		if (findColumn("djbh") >= 0) {
			qi = createQueryItem("djbh", new FilterComp(new ComboItem[] { FilterComp.LEFT_LIKE, FilterComp.EQUAL,
					FilterComp.BOTH_LIKE }), (byte) 0, 3);
			qp.addQueryItem(qi);
		}
		qp.addQueryItem(createQueryItem("slr", ObjectFactory.createSelection(getString("slr")), (byte) 0));
		qp.addQueryItem(createQueryItem("yhm", ObjectFactory.createYhmField(), (byte) 0), true);
		qi = createQueryItem("ckmc", ObjectFactory.createEASckdmComboBox(), (byte) 0);
		qp.addQueryItem(qi, false);
		qi = createQueryItem("ghs", ObjectFactory.createLyOrQxComp(new StringBuilder(String.valueOf(getReportTitle())).append('.').append(getString("ghs")).toString()), (byte) 0);
		qi.setGridWidth(3);
		qp.addQueryItem(qi);
		qi = createQueryItem("bz", null, (byte) 3);
		qi.setGridWidth(3);
		qp.addQueryItem(qi);
		qi = createQueryItem("ysrq", ObjectFactory.createDateRange(), (byte) 1);
		qi.setDefaultSelected(true);// 默认选中
		qi.setGridWidth(3);
		qp.addQueryItem(qi);
		qi=createQueryItem("shsj", ObjectFactory.getDefaultRangeTime(), (byte) 0);
		qi.setGridWidth(3);
		qp.addQueryItem(qi);
		// The last four items are built from detail columns and each carries a
		// FieldValueExistFilter bound to this pane and KEY.
		DetailPane mx = getMx();
		qi = mx.createQueryItem("cpbh", null, (byte) 8);
		qi.setExtra(new FieldValueExistFilter(this, KEY));
		qp.addQueryItem(qi);
		qi = mx.createQueryItem("cpgg1", null, (byte) 8);
		qi.setExtra(new FieldValueExistFilter(this, KEY));
		qp.addQueryItem(qi, true);
		qi = mx.createQueryItem("lpxx", null, (byte) 8);
		qi.setExtra(new FieldValueExistFilter(this, KEY));
		qp.addQueryItem(qi);
		qi = mx.createQueryItem("cpmc", null, (byte) 8);
		qi.setExtra(new FieldValueExistFilter(this, KEY));
		qp.addQueryItem(qi, true);
		return qp;
	}

	/**
	 * 取得浏览的视图名
	 */
	@Override
	public String getViewNameToGetData() {
		// Name of the view from which the master rows are read.
		return "v_rkd_2_rkzl";
	}

	/** 获得当前主记录的质量状态 */
	@Override
	public Object getQuality() {
		// Returns zl of the selected row.
		return getValueAtSelected("zl");
	}

	/**
	 * 获得指令所用的表
	 */
	@Override
	public String getInstructionTable() {
		// Table that holds the instructions for these vouchers; doModify and doFinish query it
		// directly.
		return "cprkzl";
	}

	/**
	 * 修改明细表中的值，此处重新加载明细数据
	 */
	@Override
	public void updateSomeField(Object mxbh, Object js, Object sl) {
		// All three arguments are ignored; the detail rows of every selected voucher are simply
		// reloaded.
		getMx().loadData(getDetailArgument(getSelectedRow()));
	}

	/**
	 * 增加取消审核
	 */
	@Override
	protected Action[] getOtherCommands() {
		// Both actions start disabled; the strings name the methods doUncheck and doKwap below.
		Action uncheckAction = new MethodCallAction("取消审核(X)", this, "doUncheck");
		uncheckAction.setEnabled(false);
		Action generateIntructionAction = new MethodCallAction("安排库位(G)", this, "doKwap");
		generateIntructionAction.setEnabled(false);
		return new Action[] { generateIntructionAction,uncheckAction };
	}

	/** 取消审核按钮的执行方法 */
	public void doUncheck(ZCAction a) {
		if (mainTable.getSelectedRowCount() > 1) {
			ZCFixPanel.showMessageDialog(this, "一次只能取消审核一张入库单");
			return;
		}
		// Only one row with zt exactly "1" can be unchecked; a null zt throws here.
		if (!getValueAtSelected("zt").equals("1")) {
			ZCFixPanel.showMessageDialog(this, "此单尚未审核，无法取消审核");
			return;
		}
		Map d = MainPaneHelper.constructSelectedRow(this);
		if (d.get("lx") == null)
			d.put("lx", rklx);
		if (ZCFixPanel.isSure(this, "是否取消审核选中的出库单？")) {
			// Operation -5 carries the map and a null; on success zt is reset to "0" in the table
			// and the detail is reloaded.
			ObjectFromServlet ofs = commitRequest(-5, new Object[] { d, null });
			if (SecureAccesser.isSuccess(ofs, this)) {
				setValueAtSelected("zt", "0");
				getMx().loadData(getDetailArgument(getSelectedRow()));
			}
		}
	}

	/** 安排入库库位 */
	public boolean doKwap(ZCAction a) {
		boolean success = true;
		int row = getSelectedRow();
		int[] selectedRows = getSelectedRows();
		// sflz of the lead row decides the mode: "1" allocates automatically, anything else
		// allocates by hand; a null sflz throws.
		Object sflz = getValueAt(row, "sflz");
		if (sflz.equals("1")) { // 自动安排库位
			// For a multi-row automatic allocation, every selected row must have the same rkck, zl
			// and sflz as the lead row.
			if (selectedRows.length > 1) { // 防止选择同时安排多张不同的入库单
				for (String field : new String[] { "rkck", "zl", "sflz" })
					if (!ClientUtil.isCellsValueIn(this, selectedRows, getModelIndexColumn(field), getValueAt(row, field))) {
						ZCFixPanel.showMessageDialog(this, new StringBuilder("选定多张单据一并安排库位时，它们的 ").append(getString(field)).append(" 的值必须相同").toString());
						return false;
					}
			}
			// The filter looks like zt=0 AND sflz=1 AND ysdh IN('A','B'), so rows already reviewed
			// or in manual mode are left out.
			StringBuffer filter = new StringBuffer("zt=0 AND sflz=1 AND " + KEY + " IN(");
			filter.append(getDetailArgument(row)); // 入库单号可多选
			filter.append(')');
			RkzlScPane zlsc = new RkzlScPane(this, getMx());
			zlsc.init(filter.toString());
			ZCFixPanel.showWithDialog(this, new StringBuilder(String.valueOf(getReportTitle())).append(" - 安排入库库位").toString(), true, zlsc);
		} else { // 手工安排库位
				// 手工安排库位时，必须选中一条待安排的明细：
			int selectedDetailRow = getMx().getSelectedRow();
			// With no detail row selected, the first detail row is used and selected; an empty
			// detail table stops here.
			if (selectedDetailRow == -1) {
				if (getMx().getMainTable().getRowCount() == 0) {
					ZCFixPanel.showMessageDialog(this, "请先选中明细再手工安排出库库位！");
					return false;
				}
				selectedDetailRow = 0;
				getMx().getMainTable().changeSelection(selectedDetailRow, selectedDetailRow, false, false);
			}
			// 获取选中明细所属的入库单所在的行
			int rkdRow = row;
			// With several vouchers selected, the voucher that owns the chosen detail row is found
			// among the selected rows by its ysdh.
			if (selectedRows.length > 1) // 选择了同时安排多张入库单
				rkdRow = findRkdRow(getMx().getValueAt(selectedDetailRow, "ysdh"));
			// Manual allocation needs zt "0"; any sflz other than "0" returns false without a
			// message.
			if (!getValueAt(rkdRow, "zt").equals("0")) {
				ZCFixPanel.showMessageDialog(this, "此单已审核不可再安排！");
				return false;
			} else if (!getValueAt(rkdRow, "sflz").equals("0"))
				return false;
			Object rkck = getValueAt(rkdRow, "rkck");
			Object zlzt = getValueAt(rkdRow, "zl");
			CellManuChoose pane = new CellManuChoose(rkck, zlzt, selectedDetailRow);
			ZCFixPanel.showWithDialog(this, new StringBuilder(String.valueOf(getReportTitle())).append(" - 选择出库库位").toString(), true, pane);
		}
		// Stays true on every path that reaches this line, including a dialog the user closes
		// without choosing.
		return success;
	}

	/** 明细数据面板的取得函数 */
	protected RkdMxPane getDetailPane(boolean onInputPane) {
		// onInputPane is true only for the detail pane placed inside IUPane.
		return new RkdMxPane(onInputPane, this);
	}

	/** 继承于TablePane较为方便，然后另外实现接口 DoubleClickAction */
	@SuppressWarnings("serial")
	class CellManuChoose extends TablePane implements DoubleClickAction {
		/**
		 * shsl, yapsl and wapsl are taken from the detail row's rksl, yapsl and wapsl;
		 * getSelectedRowsInfo lowers wapsl, and doAdd restores it if the server check fails.
		 */
		private final BigDecimal shsl;
		private BigDecimal yapsl;
		private BigDecimal wapsl;
		int detailRowIndex;

		/** 在此完成框架的搭建 */
		public CellManuChoose(Object ckdm, Object zlzt, int detailRowIndex) {
			// Reads stock rows from cpkcxx_v; jlh and ckmc are hidden, but getSelectedRowsInfo
			// still reads them.
			super(new Object[] { "jlh", "ckmc", "kwbh", "lpxx", "txm", new ComboItem("sl", "可出数"),
					"cfwzxx", "gydw", "bz", "rksj"},
					"cpkcxx_v", new boolean[] { false, true }, "");
			// Relabels the command at index 1.
			cmdText[1] = "确认选中行(W)";

			mainTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			setCatalog(Catalog.YEWU_CPCKGL);
			setOpr(Constant.CKZL);
			hideColumn("jlh");
			hideColumn("ckmc");
			mainTable.addMouseListener(new TableClickListener(this));
			mainTable.setToolTipText("在意向库位记录行上双击鼠标左键即可选取");
			this.detailRowIndex = detailRowIndex;
			// Builds a condition such as ckmc='W1' AND cpbh='P9' AND zlzt='2', with each value
			// quote-escaped.
			StringBuffer filter = new StringBuffer("ckmc");
			appendFilterOnField(ckdm, filter);
			
			Object cpbh = RkdPane.this.getMx().getValueAt(detailRowIndex, "cpbh");
			filter.append(" AND ").append("cpbh");
			appendFilterOnField(cpbh, filter);

			filter.append(" AND ").append("zlzt");
			appendFilterOnField(zlzt, filter);
			
			Object lpxx = RkdPane.this.getMx().getValueAt(detailRowIndex, "lpxx");
			// lpxx is matched only when it is non-empty and setting xtkz_ck_sdkwap_phkz is not
			// "0"; without it, rows are ordered by rksj cast to an integer before lie, pai, ceng.
			if (lpxx != null && !lpxx.equals("")&&!"0".equals(ClientUtil.getConfig("xtkz_ck_sdkwap_phkz"))) {
				filter.append(" AND ").append("lpxx");
				appendFilterOnField(lpxx, filter);
				orderFilter = "ORDER BY lie,pai,ceng";
			} else
				orderFilter = "ORDER BY CAST(rksj AS INT),lie,pai,ceng";
			
			Object txm = RkdPane.this.getMx().getValueAt(detailRowIndex, "txm");
			// txm is matched only when the detail row has a non-empty value.
			if (txm != null && !txm.equals("")) {
				filter.append(" AND ").append("txm");
				appendFilterOnField(txm, filter);
			}

			// The query runs before the quantities are read; each new BigDecimal throws if its
			// cell is null or not numeric.
			query(new QueryEvent(filter.toString()));
			shsl = new BigDecimal((String) RkdPane.this.getMx().getValueAt(detailRowIndex, "rksl"));// 入库数
			yapsl = new BigDecimal((String) RkdPane.this.getMx().getValueAt(detailRowIndex, "yapsl"));// 已安排数
			wapsl = new BigDecimal((String) RkdPane.this.getMx().getValueAt(detailRowIndex, "wapsl"));// 未安排数
		}

		private void appendFilterOnField(Object fieldValue, StringBuffer filter) {
			// Appends ='value', using the same quote escaping as the outer pane.
			filter.append("='").append(escapeQuotes(fieldValue)).append("'");
		}

		/** 接口 DoubleClickAction 的执行方法 */
		@Override
		public void fireAction(JTable target, int row, int column) {
			// 仅在不可编辑的栏位上双击时确认选中行
			if (!mainTableModel.isCellEditable(0, target.convertColumnIndexToModel(column)))
				doAdd();
		}

		/**
		 * 将列表中被选中的库位确认为当前明细的安排 <br>
		 * 然后检查一次库存的情况，最后保存确认后的明细信息
		 */
		@Override
		protected void doAdd() {
			// pzbh is the detail row's KEY value; nothing is sent when no rows are selected or
			// wapsl is already zero.
			String mxbh = (String)RkdPane.this.getMx().getValueAt(detailRowIndex, "mxbh");
			String pzbh = (String)RkdPane.this.getMx().getValueAt(detailRowIndex, KEY);
			List rkzls=getSelectedRowsInfo(mxbh, pzbh);
			if(rkzls.size()==0)
				return;
			//检查库存情况
			ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CPRKGL, Constant.CPRK_CKAP, rkzls);
			if(SecureAccesser.isSuccess(ofs, this)){//检查通过了
				// 同时更新入库明细中的已安排数和未安排数
				yapsl = shsl.subtract(wapsl);
				RkdPane.this.getMx().setValueAt(yapsl.toString(), detailRowIndex, "yapsl");
				RkdPane.this.getMx().setValueAt(wapsl.toString(), detailRowIndex, "wapsl");
				((RkdMxPane) RkdPane.this.getMx()).zlPane.loadData(mxbh);
				mainTableModel.removeRows(getSelectedRows());
				// Closes the dialog when setting ckkw.zdap.kwgs is "1", when the row is fully
				// allocated, or when no stock rows remain.
				if ("1".equals(ClientUtil.getConfig("ckkw.zdap.kwgs")) || yapsl.doubleValue() >= shsl.doubleValue() || mainTableModel.getRowCount() == 0) {
					SwingUtilities.getWindowAncestor(this).dispose();
				}
			}else{//只要有一个不满足则认为选中行都不合适
				// Resets wapsl from the detail table, undoing the subtraction made while the list
				// was built.
				wapsl = new BigDecimal((String) RkdPane.this.getMx().getValueAt(detailRowIndex, "wapsl"));// 未安排数
			}
		}

		@Override
		protected Action[] getOtherCommands() {
			return new Action[] { new CloseAction() };
		}
		
		private List<Cprkzl> getSelectedRowsInfo(String mxbh, String pzbh){
			int[] selectedRows = getSelectedRows();
			List<Cprkzl> selectedRowsInfo=new ArrayList<Cprkzl>(selectedRows.length);
			// Gives each selected row min(sl, wapsl) and stops once wapsl reaches zero; for
			// example, wapsl 5 with sl values 3, 4 and 2 yields 3 and then 2, and the third row is
			// skipped.
			for (int i=0;i<selectedRows.length &&wapsl.signum()>0;i++) {
				int row=selectedRows[i];
				Cprkzl item = new Cprkzl();
				item.jlh = getValueAt(row, "jlh");
				item.mxbh = mxbh;
				item.pzbh = pzbh;
				item.setCkmc((String) getValueAt(row, "ckmc"));
				item.setKwbh((String) getValueAt(row, "kwbh"));
				item.setLpxx((String) getValueAt(row, "lpxx"));
				BigDecimal sl = new BigDecimal((String) getValueAt(row, "sl"));
				if (wapsl.doubleValue() >= sl.doubleValue()) {
					wapsl = wapsl.subtract(sl);
					item.rksl = sl.toString();
				} else {
					item.rksl = wapsl.toString();
					wapsl = new BigDecimal(BigInteger.ZERO);
				}
				selectedRowsInfo.add(item);
			}
			return selectedRowsInfo;
		}
	}

	/**
	 * 入库单编辑面板
	 */
	@SuppressWarnings("serial")
	class IUPane extends EditPaneRoot {
		/** 明细信息面板 */
		private final DetailPane mx;
		/** 入库单号 */
		private final JTextField txtYsdh;
		/** 开单日期 */
		private final ZCDateTextField txtYsrq;
		/** 质量状态 */
		private final JComboBox cbZl;
		private final JComboBox cbRkck;
		private final JComboBox cbSflz;
		private final EditPaneHelper eph;

		/**
		 * The detail pane is built in input mode, and the key field is disabled when editing so an
		 * existing voucher cannot be renumbered.
		 */
		public IUPane(boolean toAdd) {
			super(toAdd);
			mx = RkdPane.this.getDetailPane(true);
			txtYsdh = ObjectFactory.createDjbhInputField(RkdPane.this.tableList);
			txtYsrq = ObjectFactory.createKprqField(RkdPane.this.tableList);
			cbZl = ObjectFactory.createZlztComboBox();
			cbRkck = ObjectFactory.createrkckComBox();
			cbSflz = ObjectFactory.createSfkyComBox();
			eph = new EditPaneHelper(RkdPane.this);
			mx.setToInsert(toAdd);
			if (!toAdd)
				txtYsdh.setEnabled(false);
		}

		/** 编辑前初始化 */
		@Override
		protected void init(Object newData) {
			// In add mode the key is cleared and the date set to today, so copied field values get
			// a new number.
			super.init(newData);
			Map old = (Map) newData;
			eph.showFieldsValue(old);
			if (toAdd) {
				txtYsdh.setText(null);
				txtYsrq.setDate(new Date());
			}
			// Loads the detail rows for the voucher key, scanning from the last row.
			mx.loadData(old.get(KEY));
			// A row with a non-zero yapsl locks zl, rkck and sflz and stops the scan; until then,
			// in add mode, KEY and mxbh are blanked so the rows are saved as new.
			for (int i = mx.getMainTableModel().getRowCount() - 1; i >= 0; i--) {
				double yapsl = ClientUtil.doubleValue(mx.getValueAt(i, "yapsl"));
				if (yapsl != 0) {
					cbZl.setEnabled(false);
					cbRkck.setEnabled(false);
					cbSflz.setEnabled(false);
					break;
				} else if (toAdd) {
					mx.setValueAt("", i, KEY);
					mx.setValueAt("", i, "mxbh");
				}
			}
		}

		@Override
		protected Object getNewData() {
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			// zt is always submitted as "0", and lx only when adding.
			nw.put("zt", "0");
			if (toAdd)
				nw.put("lx", RkdPane.this.rklx);
			Vector<Map<String, String>> detailRecord = mx.constructedFromTable();
			// 如果是修改入库单，只提交新增的明细行（没有mxbh的行）
			if (!toAdd) {
				for (int i = 0; i < detailRecord.size(); i++) {
					Map<String, String> one = detailRecord.get(i);
					String mxbh = one.get("mxbh");
					if (!"".equals(mxbh) && mxbh != null) {
						detailRecord.remove(i--);
					}
				}
			}
			nw.put("mx", detailRecord);
			return nw;
		}

		/**
		 * 搭建编辑界面
		 */
		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {
			// Header inputs sit north of the detail pane; each input registered with eph is filled
			// by showFieldsValue and read by fetchFieldsValue.
			JPanel mainPane = new JPanel();
			ZCFixPanel fp = new ZCFixPanel();
			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp, BorderLayout.NORTH);
			mainPane.add(mx, BorderLayout.CENTER);

			addInputOn(fp, KEY, txtYsdh, true);
			eph.putFieldInput(KEY, txtYsdh);

			JComboBox cbGhs = ObjectFactory.createLyOrQxComp(new StringBuilder(String.valueOf(RkdPane.this.getReportTitle())).append('.').append(RkdPane.this.getString("ghs")).toString());
			// The optional inputs ghs, zlx, slr and bz are registered only when addInputOn returns
			// true.
			if (addInputOn(fp, "ghs", cbGhs, 5, false))
				eph.putFieldInput("ghs", cbGhs);
			fp.newLine();
			eph.addFieldInput(fp, "ysrq", txtYsrq);

			JComboBox cbZlx = ObjectFactory.createZlxComp(RkdPane.this.getReportTitle());
			if (addInputOn(fp, "zlx", cbZlx, true)) {
				eph.putFieldInput("zlx", cbZlx);
			}

			JComponent cbSlr = ObjectFactory.createJsrComboBox(new StringBuilder(String.valueOf(RkdPane.this.getReportTitle())).append('.').append(RkdPane.this.getString("slr")).toString());
			if (addInputOn(fp, "slr", cbSlr, true))
				eph.putFieldInput("slr", cbSlr);
			fp.newLine();

			// Default selections of "2" for zl and "1" for sflz; init replaces them when editing.
			cbZl.setSelectedItem("2");
			addInputOn(fp, "zl", cbZl, true);
			eph.putFieldInput("zl", cbZl);

			addInputOn(fp, "sflz", cbSflz, true);
			cbSflz.setSelectedItem("1");
			eph.putFieldInput("sflz", cbSflz);

			JTextField txtYhm = ObjectFactory.createYhmField();
			addInputOn(fp, "yhm", txtYhm, true);
			eph.putFieldInput("yhm", txtYhm);

			fp.newLine();

			// A hidden rkck column still has its combo registered, so its value goes into the
			// submitted map.
			if (!RkdPane.this.isHideColumn("rkck"))
				eph.addFieldInput(fp, "rkck", cbRkck);
			else
				eph.putFieldInput("rkck", cbRkck);
			JTextComponent txtBz = ObjectFactory.createBzField();
			if (addInputOn(fp, "bz", txtBz, 5, true))
				eph.putFieldInput("bz", txtBz);
			// Groups the date field and the rkck combo with the save button.
			new TextFieldGroup(new JComponent[] { txtYsrq, cbRkck }, cmdSave);
			return mainPane;
		}

		@Override
		public boolean save(AbstractButton cmdSave) {
			Map d = (Map) getNewData();
			// Operation 1 when adding and 2 when modifying, sent with param and the new data; the
			// returned map is merged into d before the table is updated.
			ObjectFromServlet ofs = RkdPane.this.commitRequest(toAdd ? 1 : 2, new Object[] { param, d });// 修改、新增
			if (SecureAccesser.isSuccess(ofs, this)) {
				d.putAll((Map) ofs.getReturnedValue());
				if (toAdd)
					RkdPane.this.addRow(MainPaneHelper.toTableRow(RkdPane.this, d));
				else {
					// When modifying, the selected row is updated and its detail reloaded; the
					// return value reports whether the request succeeded.
					MainPaneHelper.updateRow(RkdPane.this, d, RkdPane.this.getSelectedRow());
					RkdPane.this.getMx().loadData(RkdPane.this.getDetailArgument(RkdPane.this.getSelectedRow()));
				}
			}
			return ofs.isSuccess();
		}
	}
}
