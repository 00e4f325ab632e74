/*
 * Shows product inbound instructions joined with each product's name and specs, and lets the user
 * modify, delete, finish, un-finish or dispatch them. Selected rows are rebuilt into Cprkzl
 * objects or field lists and sent to the server through commitRequest or SecureAccesser with
 * numeric operation codes; a successful change either refreshes the table or edits rows in place.
 * executeSelectedInst builds one Instruction from every row sharing the selected zlbh and marks
 * those rows BUSY once the server accepts it. The query button's popup can hide rows in status 2
 * or open an OrderPane, which calls back setOrderFilter and fillOrderableColumns.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.cpgl.data.Cprkzl;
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
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class LbjRkPane extends TablePane implements InstructionExecutable, OrderFilterSetSupport {

	private String lastFilter = "";	// no query form: each load runs the empty filter

	public LbjRkPane() {
		super(
				new Object[] { "jlh", new ComboItem("pzbh", "入库单号"), "czr",
						"Z.cpbh", "cpmc", "cpgg1", "lpxx", "txm",
						new ComboItem("sl", "放入数量"), "ckmc", "kwbh", "tpbh",
						"BoxNo", "gydw", "kcbz", new ComboItem("zt", "入库状态"),
						"zlbh" }, "cprkzl Z " + "JOIN "
						+ "(SELECT cpbh,cpmc,cpgg1,cpgg3,jzl FROM cpxx )C "
						+ "ON Z.cpbh=C.cpbh ", new boolean[] { true, false,
						true, true, true, true }, "10300007");
		// Relabels the command buttons in slots 2 to 4, which doModify, doDelete and doFinish
		// serve.
		cmdText[2] = "修改指令(U)";
		cmdText[3] = "删除指令(S)";
		cmdText[4] = "标示完成(N)";
		setCatalog(Catalog.YEWU_CPRKGL);
		
		setOpr(Constant.CPYSRKD_MX_ZL);
		// Keeps rows created in the last 30 days plus every row not in status 2, however old, so a
		// six-week-old unfinished instruction still shows.
		defaultFilter = "scsj >= (sysdate - interval '30' day) " + " or zt!=2";
		orderFilter = "ORDER BY jlh desc";
	}

	public void loadAllZl(String dhList) {
		
	}

	@Override
	protected void initColumnRender() {
		// The ywbq and ywbg renderers are set only when that column exists and is visible, while
		// the zt and qczt renderers are always set.
		if (findColumn("ywbq") >= 0 && !isHideColumn("ywbq")) {
			setColumnRenderer("ywbq", ObjectFactory.createSfkyRenderer());
		}
		if (findColumn("ywbg") >= 0 && !isHideColumn("ywbg")) {
			setColumnRenderer("ywbg", ObjectFactory.createSfkyRenderer());
		}
		setColumnRenderer("qczt", ObjectFactory.createZtRenderer());
		setColumnRenderer("zt", ObjectFactory.createZtRenderer());
	}

	/**
	 * Ignores its argument and reruns the query with lastFilter.
	 */
	public void loadData(Object mxbhList) {
		query(new QueryEvent(lastFilter));
	}

	public void query(QueryEvent e) {
		super.query(e);
		// A one-row result is selected at once, so the row commands act on it without a click.
		if (mainTable.getRowCount() == 1) {
			mainTable.selectAll();
		}
	}

	/**
	 * Builds the old record that doModify hands to UPane as its param, taking values from the
	 * selected row's columns.
	 */
	Cprkzl constructedFromSelectedRow() {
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

	public Vector constructedFromTable() {
		Vector all = new Vector();
		for (int i = 0; i < mainTable.getRowCount(); i++) {
			all.add(constructedFromRow(i));
		}
		return all;
	}

	/**
	 * Finished instructions are refused before any dialog opens.
	 */
	protected void doModify() {
		Cprkzl rkzl = constructedFromSelectedRow();
		if (Instruction.FINISHED.equals(getValueAtSelected("zt"))) {
			ZCFixPanel.showMessageDialog(this, "已经执行完成，不可修改");
			return;
		}
		UPane pane = new UPane();
		// With the quantity field disabled and the location field still enabled, UPane.jbInit lays
		// out the location and pallet fields instead of the quantity field.
		pane.txtRksl.setEnabled(false);
		pane.init(rkzl);
		EditPaneRoot.showDefaultDialog(this, "修改指令", true, pane);
	}

	protected void doDelete() {
		int[] selectedRows = this.getSelectedRows();
		boolean first = true;
		// Walks the selection from the highest index down, so removing a row never shifts the
		// indices still to be deleted; the first row that can be deleted asks for confirmation,
		// and a no keeps all the rows.
		for (int i = selectedRows.length - 1; i >= 0; i--) {
			if (first && !Instruction.FINISHED.equals(getValueAt(selectedRows[i], "zt"))) {
				if (!ZCFixPanel.isSure(this, "是否删除选中的入库指令？")) {
					return;
				}
				first = false;
			}
			// Confirmation was already asked in the loop, so each row is deleted without a second
			// prompt; finished rows still show their own message and stay.
			deleteOneRow(selectedRows[i], false);
		}
	}

	private void deleteOneRow(int rowIndex, boolean shouldConfirm) {
		if (Instruction.FINISHED.equals(getValueAt(rowIndex, "zt"))) {
			ZCFixPanel.showMessageDialog(this, "已经执行完成，不可删除");
			return;
		}
		Cprkzl old = new Cprkzl();
		old.jlh = getValueAt(rowIndex, "jlh");
		old.pzbh = (String) getValueAt(rowIndex, "pzbh");
		old.mxbh = (String) getValueAt(rowIndex, "mxbh");
		if (shouldConfirm) {
			if (!ZCFixPanel.isSure(this, "是否删除选中的入库指令？")) {
				return;
			}
		}
		// Operation 3 gets the old record with a null new value, and the row leaves the model only
		// when the server reports success.
		ObjectFromServlet ofs = commitRequest(3, new Object[] { old, null });
		if (SecureAccesser.isSuccess(ofs, this)) {
			mainTableModel.removeRow(rowIndex);
			Map returnedValue = (Map) ofs.getReturnedValue();
		}
	}

	/**
	 * Only the first selected row's zlbh is sent, with code 5 on table cprkzl, and the table is
	 * refreshed afterwards.
	 */
	protected void doFinish() {
		if (Instruction.FINISHED.equals(getValueAtSelected("zt"))) {
			ZCFixPanel.showMessageDialog(this, "已经执行完成");
			return;
		}
		Object[] zlbhs = new Object[] { (String) getValueAtSelected("zlbh") };
		if (ZCFixPanel.isSure(this, "确定选中首条指令已经入库完成了吗？")) {
			ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 6,
					new Object[] { new Integer(5), zlbhs, "cprkzl" });
			if (SecureAccesser.isSuccess(ofs, this)) {
				doRefresh();
			}

		}
	}

	/**
	 * Called by name through the MethodCallAction built in getOtherCommands, so renaming it breaks
	 * that button.
	 */
	public void cancelFinish(ZCAction a) {
		int[] selectedRows = getSelectedRows();
		// Every selected row must already be finished; then every one must have a non-empty pzbh,
		// and a single failing row cancels the whole request.
		if (!ClientUtil.isCellsValueIn(this, selectedRows,
				getModelIndexColumn("zt"), Instruction.FINISHED)) {
			ZCFixPanel.showMessageDialog(this, "不能取消尚未完成的指令");
			return;
		}
		for (int i = 0; i < selectedRows.length; i++) {
			Object pzbh = getValueAt(selectedRows[i], "pzbh");
			if (pzbh == null || pzbh.toString().length() == 0) {
				ZCFixPanel.showMessageDialog(this, "已完成的成品入库指令不能取消完成");
				return;
			}
		}
		if (!ZCFixPanel.isSure(this, new StringBuilder("确定取消完成选中的")
				.append(selectedRows.length).append("条指令吗？").toString())) {
			return;
		}
		// Sends code 7 with the jlh values of all selected rows.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 6,
				new Object[] {
						new Integer(7),
						ClientUtil.getFieldValueOfRows(this, selectedRows,
								"jlh"), "cprkzl" });
		if (SecureAccesser.isSuccess(ofs, this)) {
			doRefresh();
		}
	}

	/**
	 * All three extra actions start disabled; the type value stored on each decides which branch
	 * executeSelectedInst takes.
	 */
	protected Action[] getOtherCommands() {
		ExecuteAction qctp = new ExecuteAction(this, "取出托盘(Q)");
		qctp.setEnabled(false);
		qctp.putValue("type", "拣选出库");

		ExecuteAction back = new ExecuteAction(this, "送入托盘(S)");
		back.setEnabled(false);
		back.setTooltip("拣选送回出库托盘，或者将新入库托盘送入空库位");

		ZCAction cancelFinish = new MethodCallAction("取消完成", this,
				"cancelFinish");
		cancelFinish.setEnabled(false);

		back.putValue("type", "拣选回库");
		return new Action[] { qctp, back, cancelFinish };
	}

	/**
	 * A type of "拣选出库" writes to qczt and takes the pallet out of the location; any other non-null
	 * type is an inbound instruction to that location, using zt.
	 */
	public void executeSelectedInst(Action a) {
		String type = (String) a.getValue("type");
		String zlbh = (String) getValueAtSelected("zlbh");
		Instruction inst = new Instruction(Integer.parseInt(zlbh));
		String statusField = "zt";

		double cksl = 0.0F;
		double kcsl = ClientUtil.doubleValue(getValueAtSelected("ykcs"));

		// Adds up sl over every row with the selected zlbh; for example rows of 3 and 4 against
		// ykcs 10 give 7 < 10, a pick-out, while ykcs 7 gives a whole-pallet out.
		for (int row = mainTable.getRowCount() - 1; row >= 0; row--) {
			if (zlbh.equals(getValueAt(row, "zlbh"))) {
				cksl += ClientUtil.doubleValue(getValueAt(row, "sl"));
			}
		}

		StockCell kw = new StockCell((String) getValueAtSelected("kwbh"));
		if (type != null) {
			if (type.equals("拣选出库")) {
				statusField = "qczt";
				inst.setType(cksl < kcsl ? "拣选出库" : "整盘出库");
				inst.setFrom(kw);
			} else {
				inst.setType("入库");
				inst.setTo(kw);
			}
		}

		Object nowStatus = getValueAtSelected(statusField);
		if (Instruction.FINISHED.equals(nowStatus)) {
			ZCFixPanel.showMessageDialog(this, "已经执行完成");
			return;
		}
		// Status "1" means no pallet retrieval is needed, so the user must confirm a forced
		// dispatch.
		if ("1".equals(nowStatus)) {
			if (!ZCFixPanel.isSure(this, "无需取出托盘，确定要强制下发一条出库作业指令?"))
				return;
		}
		inst.setCarrier((String) getValueAtSelected("tpbh"));
		List kcxx = new ArrayList(1);

		/* 取出产品名称 */
		if ("入库".equals(inst.getType()) || "拣选回库".equals(inst.getType())
				|| "拣选出库".equals(inst.getType())) {
			int n = mainTableModel.getRowCount();
			for (int rowIndex = 0; rowIndex < n; rowIndex++) {
				if (zlbh.equals(getValueAt(rowIndex, "zlbh"))) {
					String cpxx = (String) getValueAt(rowIndex, "cpbh");
					String field = AppContext.fieldOnScreen;
					boolean cpbhOnScreen = "cpbh".equals(field);
					List row = new ArrayList(6);
					// Each stock line holds "入" plus the product name, the quantity as BigDecimal,
					// lpxx and the pallet number; a quantity that does not parse throws
					// NumberFormatException.
					row.add(new StringBuilder("入").append(
							getValueAt(rowIndex, "cpmc").toString())
							.toString());
					BigDecimal sl = new BigDecimal(getValueAt(rowIndex, "sl")
							.toString());
					row.add(sl);
					row.add(getValueAt(rowIndex, "lpxx"));
					row.add(getValueAt(rowIndex, "tpbh"));
					kcxx.add(row);
				}
			}
		}

		kw.setKcxx(kcxx);
		inst.setProducer(AppContext.getSelectedEntrance());
		InstructionFacade instFasade = new InstructionFacade();
		instFasade.setInst(inst);
		instFasade.setTable("cprkzl");
		instFasade.setStatusColumn(statusField);
		// Operation 2 takes the facade, which names the table and the status column that the rows
		// below update.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 2, instFasade);
		if (SecureAccesser.isSuccess(ofs, this)) {
			int n = mainTableModel.getRowCount();
			for (int row = 0; row < n; row++) {
				// Every row with the same zlbh is marked BUSY in the status column used for this
				// instruction, not only the selected row.
				if (zlbh.equals(getValueAt(row, "zlbh"))) {
					setValueAt(Instruction.BUSY, row,
							instFasade.getStatusColumn());
				}
			}
		}
	}

	/**
	 * 改变指令对应的库位和托盘
	 */
	class UPane extends EditPaneRoot {
		/**
		 * Edits one instruction's location, pallet or quantity; which fields appear depends on
		 * whether the location field is enabled.
		 */
		private final JTextField txtKwbh = new JTextField(10);
		private final JTextField txtTpbh = new JTextField(10);
		private final JTextField txtRksl = ObjectFactory.createSlTextField();

		public UPane() {
			super(false);
		}

		protected void init(Object newData) {
			super.init(newData);
			Cprkzl old = (Cprkzl) newData;
			txtRksl.setText(old.rksl);
			txtTpbh.setText(old.tpbh);
			txtKwbh.setText(old.kwbh);
		}

		protected Object getNewData() {
			Cprkzl nw = new Cprkzl();
			nw.kwbh = txtKwbh.getText().trim();
			// The pallet number is trimmed and upper-cased before it is validated in save.
			nw.tpbh = txtTpbh.getText().trim().toUpperCase();
			nw.rksl = txtRksl.getText();
			return nw;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp = new ZCFixPanel();
			if (txtKwbh.isEnabled()) {
				fp.addComToModel(new JLabel(LbjRkPane.this.getString("kwbh")));
				fp.addComToModel(txtKwbh, true);
				fp.newLine();
				fp.addComToModel(new JLabel(LbjRkPane.this.getString("tpbh")));
				fp.addComToModel(txtTpbh, true);
				fp.newLine();
			} else {
				fp.addComToModel(new JLabel(LbjRkPane.this.getString("sl")));
				fp.addComToModel(txtRksl, true);
				fp.newLine();
			}
			return fp;
		}

		/**
		 * Rejects an invalid pallet number before any request, then sends operation 1 when adding
		 * or 2 when editing, with the old record and the new one.
		 */
		public boolean save(AbstractButton cmdSave) {
			Cprkzl nw = (Cprkzl) getNewData();
			if (nw == null)
				return false;
			if (!ClientUtil.isValidSalverNo(nw.tpbh)) {
				ZCFixPanel.showMessageDialog(this, "您输入的托盘号不合要求");
				txtTpbh.requestFocus();
				return false;
			}
			ObjectFromServlet ofs = LbjRkPane.this.commitRequest(
					toAdd ? 1 : 2, new Object[] { param, nw });
			if (SecureAccesser.isSuccess(ofs, this)) {
				Cprkzl old = (Cprkzl) param;
				// Refreshes only when location or pallet changed; a quantity-only edit leaves the
				// table as it is.
				if (!nw.kwbh.equals(old.kwbh) || !nw.tpbh.equals(old.tpbh)) {
					LbjRkPane.this.doRefresh();
				}
			}
			return ofs.isSuccess();
		}
	}

	protected JButton createDefaultButton(String text, int oprID) {
		JButton ret = super.createDefaultButton(text, oprID);
		// Only the button for operation 1 gets the popup.
		if (oprID == 1 && ret != null) {
			JPopupMenu popup = new JPopupMenu();
			JCheckBoxMenuItem item = new JCheckBoxMenuItem("不显示已取出完成的作业指令",
					!ClientUtil.isNull(defaultFilter));
			JMenuItem item2 = new JMenuItem("设定排序字段");
			// One listener serves both items: the checkbox reruns lastFilter, adding "zt!=2" when
			// checked, and the other item opens an OrderPane dialog.
			ActionListener al = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (e.getSource() instanceof JCheckBoxMenuItem) {
						JCheckBoxMenuItem item = (JCheckBoxMenuItem) e
								.getSource();
						if (lastFilter != null) {
							QueryEvent qe = new QueryEvent(lastFilter);
							if (item.isSelected()) {
								qe.appendFilter("zt!=2");
							}
							query(qe);
						}
					} else {
						EditPaneRoot.showDefaultDialog(LbjRkPane.this,
								e.getActionCommand(), true, new OrderPane(
										LbjRkPane.this));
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

	// 设置排序字段
	public void setOrderFilter(String clause) {
		String last = orderFilter;
		orderFilter = clause;
		String oldStmt = pageData.getSqlQuery();
		if (mainTable.getRowCount() > 0 && oldStmt != null) {
			String newStmt = oldStmt.replace(last, clause);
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
	 * Offers only columns with a width above zero, numbered by model index plus one, so the first
	 * model column is 1.
	 */
	public void fillOrderableColumns(List<OrderItem> container) {
		TableColumnModel tcm = mainTable.getColumnModel();
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			TableColumn tc = tcm.getColumn(i);
			if (tc.getWidth() > 0) {
				container.add(new OrderItem(tc.getHeaderValue().toString(),
						1 + tc.getModelIndex()));
			}
		}
	}

	/**
	 * constructedFromTable calls this for each row.
	 */
	Map<String, String> constructedFromRow(int row) {
		return MainPaneHelper.constructRow(this, row);
	}
}
