/*
 * Lists cprkzl rows joined to cpxx on cpbh, with query fields, editing of kwbh, deletion, and
 * marking or unmarking instructions as finished. Row values are read back by column alias into
 * Cprkzl objects, which commitRequest sends with an operation code: 2 to modify, 3 to delete.
 * Finish requests go through SecureAccesser.commitRequest, and the table is refreshed when they
 * succeed. lastFilter, defaultFilter and orderFilter are shared with the popup menu on the button
 * for operation 1. Through OrderFilterSetSupport, an OrderPane opened from that menu can reach
 * setOrderFilter, getOrderFilter, getColumnSequence and fillOrderableColumns.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.cpgl.data.Cprkzl;
import com.ralvolor.wms.gui.OrderFilterSetSupport;
import com.ralvolor.wms.gui.OrderItem;
import com.ralvolor.wms.gui.OrderPane;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.stock.client.InstructionExecutable;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.stock.Instruction;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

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

/**
 * 成品入库指令
 */
public class RkzpPane extends TablePane implements InstructionExecutable,
		OrderFilterSetSupport {
	public RkzpPane() {
		// Aliases in the column list ("ckmc rkck", "sl frsl", "z.kcbz AS bz") are the names that
		// hideColumn and the getValueAt calls below must use.
		super(new Object[] { "jlh", "wzlb", "ckmc rkck", "cpbh",
				new ComboItem("cpmc", "物料名称"), new ComboItem("z.gyslpxx", "供应商批次"),
				new ComboItem("z.color", "颜色"), "lpxx", "sl frsl", "kwbh", "tpbh",
				"scrq", "zlbh", "scsj", "wcsj", new ComboItem("zt", "状态"), "z.kcbz AS bz" },
				"cprkzl z LEFT JOIN (SELECT wzlb,jzl,cpgg1,cpgg2,cpbh cpid,cpmc FROM cpxx) c ON z.cpbh=c.cpid ", createZs());
		setCatalog(2);
		setOpr(2);
		setColumnRenderer("zt", ObjectFactory.createZtRenderer());
		hideColumn("rkck");
		cmdText[2] = "修改指令(U)";
		cmdText[3] = "删除指令(S)";
		cmdText[4] = "标示完成(N)";
		// The initial ordering is newest jlh first. initFilter leaves out rows whose zt is 2.
		orderFilter = "ORDER BY jlh DESC";
		initFilter = "zt!=2";
		mainTable.setVisibleRowCount(30);
		setMultiSelectionEnabled(true);
	}

	/**
	 * Returns a six-slot flag array in which every slot is true except index 1.
	 */
	private static boolean[] createZs() {
		boolean[] zs = new boolean[6];
		zs[0] = true;
		zs[2] = true;
		zs[3] = true;
		zs[4] = true;
		zs[5] = true;
		return zs;
	}

	public QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();
		qp.addQueryItem(createQueryItem("scsj", ObjectFactory
				.getDefaultRangeTime(), (byte) 0,
				3));
		qp.addQueryItem(createQueryItem("tpbh", new FilterComp(
				new ComboItem[] { FilterComp.EQUAL, FilterComp.RIGHT_LIKE }),
				(byte) 0, 3));
		qp.addQueryItem(createQueryItem("kwbh", new FilterComp(
				new ComboItem[] { FilterComp.EQUAL, FilterComp.RIGHT_LIKE }),
				(byte) 0, 3));
		qp.addQueryItem(createQueryItem("cpbh", new FilterComp(
				new ComboItem[] { FilterComp.EQUAL, FilterComp.BOTH_LIKE }),
				(byte) 0, 3));
		qp.addQueryItem(createQueryItem("lpxx", new FilterComp(
				new ComboItem[] { FilterComp.EQUAL, FilterComp.LEFT_LIKE }),
				(byte) 0, 3));
		qp.addQueryItem(createQueryItem("zlbh", new FilterComp(1,
				Integer.MAX_VALUE), (byte) 0,
				3));
		qp.addQueryItem(createQueryItem("pzbh", new FilterComp(
				new ComboItem[] { FilterComp.NULL, FilterComp.BOTH_LIKE }),
				(byte) 0, 3));
		return qp;
	}

	/**
	 * Only user queries update lastFilter, so the popup checkbox re-runs the user's last search
	 * rather than an internal one. A result of exactly one row is selected automatically, so
	 * modify and finish can act on it without a click.
	 */
	public void query(QueryEvent e) {
		if (e.isUserQuery()) {
			lastFilter = e.getFilter();
		}
		super.query(e);
		if (mainTable.getRowCount() == 1) {
			mainTable.selectAll();
		}
	}

	/**
	 * Copies the first selected row's key and editable fields into a Cprkzl. "rkck", "frsl" and
	 * "bz" are the aliases from the constructor's column list.
	 */
	Cprkzl constructedFromSelectedRow() {
		Cprkzl old = new Cprkzl();
		int rowIndex = getSelectedRow();
		old.jlh = getValueAt(rowIndex, "jlh");
		old.pzbh = (String) getValueAt(rowIndex, "pzbh");
		old.setZlbh((String) getValueAt(rowIndex, "zlbh"));
		old.setCkmc((String) getValueAt(rowIndex, "rkck"));
		old.setKwbh((String) getValueAt(rowIndex, "kwbh"));
		old.rksl = (String) getValueAt(rowIndex, "frsl");
		old.tpbh = (String) getValueAt(rowIndex, "tpbh");
		old.color = (String) getValueAt(rowIndex, "color");
		old.gyslpxx = (String) getValueAt(rowIndex, "gyslpxx");
		old.kcbz = (String) getValueAt(rowIndex, "bz");
		return old;
	}

	protected void doModify() {
		Cprkzl rkzl = constructedFromSelectedRow();
		// Rows whose zt equals Instruction.FINISHED cannot be edited. The check reads the selected
		// row's status.
		if (Instruction.FINISHED.equals(getValueAtSelected("zt"))) {
			ZCFixPanel.showMessageDialog(this, "已经执行完成，不可修改");
			return;
		}
		UPane pane = new UPane();
		// The dialog edits only kwbh. The unchanged Cprkzl becomes the dialog's param, which save
		// sends as the old value.
		pane.init(rkzl);
		EditPaneRoot.showDefaultDialog(this, "修改指令", true, pane);
	}

	protected void doDelete() {
		if (!ZCFixPanel.isSure(this, "是否删除选中的出库指令？")) {
			return;
		}
		int[] selectedRows = mainTable.getSelectedRows();
		boolean first = true;
		// Rows are removed from the highest index down, so each removal leaves the indices of rows
		// still to be processed unchanged.
		for (int i = selectedRows.length - 1; i >= 0; i--) {
			deleteOneRow(selectedRows[i], first);
			first = false;
		}
	}

	/**
	 * A finished row is skipped with a message, and the loop in doDelete carries on with the next
	 * row. On server success, only this row is removed from the model, with no full refresh.
	 */
	private void deleteOneRow(int rowIndex, boolean shouldConfirm) {
		if (Instruction.FINISHED.equals(getValueAt(rowIndex, "zt"))) {
			ZCFixPanel.showMessageDialog(this, "已经执行完成，不可删除");
			return;
		}
		Cprkzl old = new Cprkzl();
		old.jlh = getValueAt(rowIndex, "jlh");
		old.pzbh = (String) getValueAt(rowIndex, "pzbh");
		old.setZlbh((String) getValueAt(rowIndex, "zlbh"));
		old.kwbh = (String) getValueAt(rowIndex, "kwbh");
		// Operation 3 takes an old/new pair in which new is null.
		ObjectFromServlet ofs = commitRequest(3, new Object[] { old, null });
		if (SecureAccesser.isSuccess(ofs, this)) {
			mainTableModel.removeRow(rowIndex);
		}
	}

	protected void doFinish() {
		if (Instruction.FINISHED.equals(getValueAtSelected("zt"))) {
			ZCFixPanel.showMessageDialog(this, "已经执行完成");
			return;
		}
		// Only the first selected row's zlbh is sent, even when several rows are selected. The
		// confirmation text refers to the first selected instruction.
		Object[] zlbhs = new Object[] { (String) getValueAtSelected("zlbh") };
		if (!ZCFixPanel.isSure(this, "确定选中首条指令已经入库完成了吗？")) {
			return;
		}
		// The payload is an operation number, the zlbh array and the table name. cancelFinish uses
		// the same request with 7 instead of 5 and sends jlh values.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(100, 6, new Object[] { new Integer(5), zlbhs, "cprkzl" });
		if (SecureAccesser.isSuccess(ofs, this)) {
			doRefresh();
		}
	}

	public void cancelFinish(ZCAction action) {
		int[] selectedRows = getSelectedRows();
		// The undo is refused unless ClientUtil.isCellsValueIn accepts the zt cells of every
		// selected row against Instruction.FINISHED.
		if (!ClientUtil.isCellsValueIn(this, selectedRows, getModelIndexColumn("zt"), Instruction.FINISHED)) {
			ZCFixPanel.showMessageDialog(this, "不能取消尚未完成的指令");
			return;
		}
		if (!ZCFixPanel.isSure(this, "确定取消完成选中的" + selectedRows.length + "条指令吗？")) {
			return;
		}
		// The request sends the jlh values of all selected rows, unlike doFinish, which sends one
		// zlbh.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(100, 6, new Object[] { new Integer(7), 
				ClientUtil.getFieldValueOfRows(this, selectedRows, "jlh"), "cprkzl" });
		if (SecureAccesser.isSuccess(ofs, this)) {
			doRefresh();
		}
	}

	/**
	 * The third argument of each MethodCallAction matches a public method name below, so renaming
	 * a method means changing that string too.
	 */
	protected Action[] getOtherCommands() {
		Action exec_action_Action = new MethodCallAction("下发动作", this, "exec_action");
		Action exec_mes_order_Action = new MethodCallAction("下发工单", this, "exec_mes_order");
		Action exec_mes_intruction_Action = new MethodCallAction("下发指令", this, "exec_mes_intruction");
		return new Action[] { exec_action_Action, exec_mes_order_Action, exec_mes_intruction_Action };
	}

	public void exec_action(ZCAction action) {
		String zlbh = "321";
		// Builds an instruction with fixed values: id 321, parsed from the string, plus the type,
		// producer, weight, quantity and remark set below.
		Instruction inst = new Instruction(Integer.parseInt(zlbh));
		inst.setType("设备开关");
		inst.setProducer("XK002");
		inst.setWeight(1.0);
		inst.setQty(1);
		inst.setCarrier("");
		inst.setRemark("开机指令");
		// The facade ties the instruction to table cprkzl, status column zt and warehouse code
		// LTCK before the request with codes 100 and 1000 sends it.
		InstructionFacade instFasade = new InstructionFacade();
		instFasade.setInst(inst);
		instFasade.setTable("cprkzl");
		instFasade.setStatusColumn("zt");
		instFasade.setCkdm("LTCK");
		ObjectFromServlet ofs = SecureAccesser.commitRequest(
				100, 1000, instFasade);
		if (SecureAccesser.isSuccess(ofs, this)) {
			ZCFixPanel.showMessageDialog(this, "ok");
		}
	}

	public void exec_mes_order(ZCAction action) {

	}

	public void exec_mes_intruction(ZCAction action) {
	}

	public void executeSelectedInst(Action action) {
	}

	/**
	 * A one-field editor for kwbh. jbInit adds the label and field only while the field is
	 * enabled.
	 */
	class UPane extends EditPaneRoot {

		private final JTextField txtKwbh = new JTextField(10);

		public UPane() {
			super(false);
		}

		protected void init(Object newData) {
			super.init(newData);
			Cprkzl old = (Cprkzl) newData;
			txtKwbh.setText(old.kwbh);
		}

		/**
		 * Only kwbh is filled in the new record. The text is trimmed, so it is never null.
		 */
		protected Object getNewData() {
			Cprkzl nw = new Cprkzl();
			nw.kwbh = txtKwbh.getText().trim();
			return nw;
		}

		protected JPanel jbInit(final AbstractButton cmdSave) {
			ZCFixPanel fp = new ZCFixPanel();
			if (txtKwbh.isEnabled()) {
				fp.addComToModel(new JLabel(RkzpPane.this.getString("kwbh")));
				fp.addComToModel(txtKwbh, true);
				fp.newLine();
			}
			return fp;
		}

		/**
		 * The table refreshes only when the server accepts the change and kwbh differs from the
		 * old value. A null old kwbh counts as different. The return value is ofs.isSuccess(),
		 * whether or not a refresh happened.
		 */
		public boolean save(AbstractButton cmdSave) {
			Cprkzl nw = (Cprkzl) getNewData();
			Cprkzl old = (Cprkzl) param;
			ObjectFromServlet ofs = RkzpPane.this.commitRequest(2, new Object[] {
					old, nw });
			if (SecureAccesser.isSuccess(
					ofs, this) && !nw.kwbh.equals(old.kwbh)) {
				RkzpPane.this.doRefresh();
			}
			return ofs.isSuccess();
		}
	}

	protected JButton createDefaultButton(String text, int oprID) {
		JButton ret = super.createDefaultButton(text, oprID);
		// Only the button for operation 1 gets the popup. The checkbox starts ticked when
		// defaultFilter is not empty according to ClientUtil.isNull.
		if (oprID == 1 && ret != null) {
			JPopupMenu popup = new JPopupMenu();
			JCheckBoxMenuItem item = new JCheckBoxMenuItem("不显示已取出完成的作业指令",
					!ClientUtil.isNull(defaultFilter));
			JMenuItem item2 = new JMenuItem("设定排序字段");
			ActionListener al = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// One listener serves both items and tells them apart by source type. The
					// checkbox switches defaultFilter between "zt!=2" and empty. The other item
					// opens an OrderPane titled with the item's text.
					if (e.getSource() instanceof JCheckBoxMenuItem) {
						JCheckBoxMenuItem item = (JCheckBoxMenuItem) e
								.getSource();
						defaultFilter = item.isSelected() ? "zt!=2" : "";
						// Until a user query has run, lastFilter is null and the new filter waits
						// for the next query.
						if (lastFilter != null) {
							query(new QueryEvent(lastFilter));
						}
					} else {
						EditPaneRoot.showDefaultDialog(RkzpPane.this, e
								.getActionCommand(), true, new OrderPane(
								RkzpPane.this));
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
	 * Swaps the previous order clause for the new one inside the stored SQL by plain text
	 * replacement, then re-runs it. For example, "ORDER BY jlh DESC" becomes the new clause
	 * wherever that text occurs. With no rows or no stored statement, the clause only takes effect
	 * on the next query.
	 */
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
	 * Offers only columns with width above zero, so hidden columns are left out. Each column is
	 * paired with its model index plus one; model index 0 becomes 1.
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
	 * The filter of the most recent user query. It stays null until the first user search.
	 */
	private String lastFilter;
}
