/*
 * Lists the detail rows of one stock-count sheet (pdd) and lets the user record counted quantities
 * or send warehouse instructions for them. loadData stores the sheet and queries its rows by dh;
 * the sheet stays in the pdd field, which record, IUPane.save and executeSelectedInst all read.
 * With editable true the table is a multi-select picker. Otherwise it is ordered by kwbh and
 * offers the retrieve and record actions. Recording opens an IUPane dialog for the selected row
 * and writes the saved values back into that row. executeSelectedInst sends one instruction per
 * storage cell and marks every row of that cell busy.
 */
package com.ralvolor.wms.stock.client;

import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.stock.data.Constant;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.stock.data.Pdd;
import com.ralvolor.wms.stock.data.PddMx;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.TableClickListener;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.Calculator;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCDoubleTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;

import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class CpPddMxPane extends DetailPane implements InstructionExecutable {
	protected Pdd pdd;
	private Action actionRecord;
	private ExecuteAction actionStore;
	private ExecuteAction actionRetrieve;

	public CpPddMxPane(boolean editable) {
		// The last column, a selectable ComboItem, exists only in editable mode; otherwise that
		// entry is null.
		super(new Object[] { "jlh", "kwbh", "tpbh", "zlbh", "qczt", "hkzt", "cpbh", "cpmc", "cpgg1", "cpgg2", "cpgg3", "lpxx", "txm", "zlzt", "jldw", "jzl", "ykcs", "sjsl", "yk",
				"gydw", "bz", editable ? new ComboItem("1", "选取") : null }, "cpPddMx", new boolean[] { !editable });
		hideColumn("jlh");
		super.setCatalog(Catalog.YEWU_CKCZ);
		if (editable) {
			mainTable.setVisibleRowCount(20);
			hideColumn("yk");
			mainTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			mainTable.setVisibleRowCount(30);
			setMultiSelectionEnabled(true);
			// executeSelectedInst finds a cell's rows by scanning neighbours with the same kwbh,
			// so the rows must come back grouped by kwbh.
			orderFilter = " ORDER BY kwbh";
			actionRecord = new MethodCallAction("记录盘点结果(J)", this, "record");
			actionRecord.setEnabled(false);
			actionRetrieve = new ExecuteAction(this, "取出(Z)");
			actionRetrieve.setEnabled(false);
			// A click on the table goes through TableClickListener to actionRecord.
			mainTable.addMouseListener(new TableClickListener(actionRecord));
		}
		// Turned off so the kwbh grouping set by the query is kept.
		mainTable.setOrderable(false);
	}

	@Override
	protected void initColumnRender() {
		ZCRenderer ztRenderer = ObjectFactory.createZtRenderer();
		setColumnRenderer("qczt", ztRenderer);
		setColumnRenderer("hkzt", ztRenderer);
		setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
	}

	protected int getSaveOpr() {
		return Constant.OPR_MT_CKPDJG;
	}

	public void loadData(Object param) {
		pdd = (Pdd) param;
		doRefresh();
	}

	public void doRefresh() {
		// The sheet number is passed through FilterComp.regulateInput before it is quoted into the
		// filter.
		query(new QueryEvent("dh='" + FilterComp.regulateInput(String.valueOf(pdd.getDh())) + "'"));
	}

	/**
	 * Book quantity comes from ykcs into sl and counted quantity from sjsl; lpxx fills wzbh and
	 * cpbh fills wzdm.
	 */
	public PddMx constructedFromRow(int row) {
		PddMx mx = new PddMx();
		mx.jlh = getValueAt(row, "jlh");
		mx.setWzbh(getValueAt(row, "lpxx"));
		mx.txm = getValueAt(row, "txm");
		mx.setKwbh(getValueAt(row, "kwbh"));
		mx.setWzdm(getValueAt(row, "cpbh"));
		mx.cpmc = getValueAt(row, "cpmc");
		mx.cpgg1 = getValueAt(row, "cpgg1");
		mx.cpgg2 = getValueAt(row, "cpgg2");
		mx.cpgg3 = getValueAt(row, "cpgg3");
		mx.jldw = getValueAt(row, "jldw");
		mx.setSl((String) getValueAt(row, "ykcs"));
		mx.setSjsl((String) getValueAt(row, "sjsl"));
		mx.gydw = getValueAt(row, "gydw");
		mx.setZlzt((String) getValueAt(row, "zlzt"));
		mx.tpbh = (String) getValueAt(row, "tpbh");
		mx.bz = (String) getValueAt(row, "bz");
		return mx;
	}

	/**
	 * Uses only the selected rows when any are selected; with none selected it converts every row,
	 * so 12 rows give 12 objects.
	 */
	public Vector constructedFromTable() {
		int[] selectedRows = getSelectedRows();
		int i = 0;
		int n = selectedRows.length;
		Vector all;
		if (n > 0) {
			all = new Vector(n);
			for (; i < selectedRows.length; i++)
				all.add(constructedFromRow(selectedRows[i]));
			return all;
		}

		n = mainTable.getRowCount();
		all = new Vector(n);
		for (i = 0; i < n; i++)
			all.add(constructedFromRow(i));

		return all;
	}

	/**
	 * actionRecord is created only in non-editable mode, so an editable pane offers no extra
	 * commands.
	 */
	public Action[] getOtherCommands() {
		if (actionRecord == null)
			return null;
		return new Action[] { actionRetrieve, actionRecord };
	}

	/**
	 * A sheet whose status equals Pdd.FINISHED can no longer be edited; otherwise the selected row
	 * is edited in a modal dialog.
	 */
	public void record(ZCAction a) {
		if (Pdd.FINISHED.equals(pdd.getZt())) {
			ZCFixPanel.showMessageDialog(this, "已经调整库存，不可以再修改！");
			return;
		}
		PddMx row = constructedFromRow(mainTable.getSelectedRow());
		ZCFixPanel.showWithDialog(this, a.getName(), true, new IUPane(row));
	}

	/**
	 * Edits the counted quantity and note of one row; the difference field is derived, not typed.
	 */
	class IUPane extends EditPaneRoot {
		private final JTextField txtSjsl = new ZCDoubleTextField(0, Float.MAX_VALUE, 10, 10);
		private final JTextField txtZmsl = new ZCDoubleTextField(0, Float.MAX_VALUE, 10, 10);
		private final JTextField txtYksl = new JTextField(10);
		private final JTextField txtBz = new JTextField(50);

		public IUPane(PddMx row) {
			init(row);
		}

		/**
		 * Sends the sheet number and the edited row with getSaveOpr; only on success are sjsl, yk
		 * and bz copied into the selected table row, so the table matches the server without a
		 * refresh.
		 */
		public boolean save(AbstractButton cmdSave) {
			PddMx nw = (PddMx) getNewData();
			ObjectFromServlet ofs = SecureAccesser.commitRequest(CpPddMxPane.this.getCatalog(), CpPddMxPane.this.getSaveOpr(), new Object[] { CpPddMxPane.this.pdd.getDh(), nw });
			if (SecureAccesser.isSuccess(ofs, this)) {
				CpPddMxPane.this.setValueAtSelected("sjsl", nw.getSjsl());
				CpPddMxPane.this.setValueAtSelected("yk", nw.yk);
				CpPddMxPane.this.setValueAtSelected("bz", nw.bz);
				return true;
			}
			return false;
		}

		protected void init(Object newData) {
			super.init(newData);
			PddMx old = (PddMx) newData;
			// An empty counted quantity defaults to the book quantity, so an unchanged count gives
			// zero difference.
			txtSjsl.setText("".equals(old.getSjsl()) ? old.getSl() : old.getSjsl());
			txtZmsl.setText(old.getSl());
			txtBz.setText(old.bz);
		}

		/**
		 * Carries only jlh to identify the row, plus the edited sjsl, yk and bz.
		 */
		protected Object getNewData() {
			PddMx nw = new PddMx();
			nw.jlh = ((PddMx) param).jlh;
			nw.setSjsl(txtSjsl.getText());
			nw.yk = txtYksl.getText();
			nw.bz = txtBz.getText().trim();
			return nw;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp = new ZCFixPanel();
			fp.addComToModel(new JLabel("温馨提示：如果账面和实际没有差异，可以不做记录"), 6);
			fp.newLine();
			fp.addComToModel(new JLabel(CpPddMxPane.this.getString("ykcs")));
			fp.addComToModel(txtZmsl);
			txtZmsl.setEnabled(false);

			fp.addComToModel(new JLabel(CpPddMxPane.this.getString("sjsl")));
			fp.addComToModel(txtSjsl);

			fp.addComToModel(new JLabel(CpPddMxPane.this.getString("yk")));
			fp.addComToModel(txtYksl);
			txtYksl.setEnabled(false);

			fp.newLine();

			fp.addComToModel(new JLabel(CpPddMxPane.this.getString("bz")));
			fp.addComToModel(txtBz, 5, true);

			// yk is computed as field 0 minus field 1, i.e. counted minus book: counted 8 and book
			// 10 give -2.
			new Calculator(new JTextField[] { txtSjsl, txtZmsl }, txtYksl, "%0-%1");
			new TextFieldGroup(txtSjsl, cmdSave);
			return fp.getSubPane();
		}
	}

	/**
	 * Walks the selected rows, expands each into the full block of rows sharing its kwbh, and
	 * sends one instruction per block. Example: rows 3 to 5 share kwbh A and row 4 is selected;
	 * firstRow walks back to 2, which differs, and ends at 3; lastRow walks on to 6 and ends at 5.
	 * Rows 3 to 5 form the block, and a later selected row 5 is skipped.
	 */
	public void executeSelectedInst(Action a) {
		if (pdd.getZt().equals("1")) {
			ZCFixPanel.showMessageDialog(this, "盘点单已经审核，不能再做出入库操作");
			return;
		}
		// The action's identity picks the direction: actionStore means a return to the cell, any
		// other action a pick from it.
		boolean back = a == actionStore;
		int[] rows = getSelectedRows();
		int lastRow = -1;
		for (int j = 0; j < rows.length; j++) {
			int row = rows[j];
			if (row <= lastRow)
				continue; // went out with the rows of its cell
			Instruction inst = new Instruction();
			String kwbh = (String) getValueAt(row, "kwbh");
			int firstRow = row - 1;
			lastRow = row + 1;
			while (firstRow >= 0 && kwbh.equals(getValueAt(firstRow, "kwbh")))
				firstRow--;
			firstRow++;
			while (lastRow < this.getMainTable().getRowCount() && kwbh.equals(getValueAt(lastRow, "kwbh")))
				lastRow++;
			lastRow--;
			StringBuffer remark = new StringBuffer();
			// For a pick the remark lists the carrier, then each row of the block with the field
			// named by AppContext.fieldOnScreen and its ykcs.
			if (!back) {
				remark.append("盘点").append(" ").append(getValueAt(row, "tpbh")).append(",");
				for (int i = firstRow; i <= lastRow; i++) {
					String field = AppContext.fieldOnScreen;
					String cpxx = (String) getValueAt(i, field);
					if (i > firstRow)
						remark.append(' ');
					remark.append(cpxx).append("数量:").append(getValueAt(i, "ykcs")).append(" ");
				}
			} else
				remark.append("盘点送回");
			StockCell cell = new StockCell(kwbh);
			String statusColumn;
			String cksl = (String) getValueAt(row, "ykcs");
			if (back) {
				statusColumn = "hkzt";
				Object sfsh = getValueAt(row, statusColumn);
				// A block that is already finished stops the whole loop, so later selected rows
				// are not sent either.
				if (Instruction.FINISHED.equals(sfsh)) {
					ZCFixPanel.showMessageDialog(this, "已经送回");
					return;
				}
				inst.setType("拣选回库");
				inst.setTo(cell);
			} else {
				statusColumn = "qczt";
				if (Instruction.FINISHED.equals(getValueAt(row, statusColumn))) {
					ZCFixPanel.showMessageDialog(this, "不允许下发已完成的指令");
					return;
				}
				inst.setType("拣选出库");
				inst.setFrom(cell);
			}

			inst.setCarrier((String) getValueAt(row, "tpbh"));

			String zlbh = (String) getValueAt(row, "zlbh");
			// zlbh is set only when non-empty; a non-numeric value makes Integer.parseInt throw
			// NumberFormatException.
			if (zlbh != null && zlbh.length() > 0)
				inst.setNo(Integer.parseInt(zlbh));

			inst.setProducer(AppContext.getSelectedEntrance());
			inst.setRemark(remark.toString());

			InstructionFacade instFasade = new InstructionFacade();
			instFasade.setCkdm(pdd.getCkdm());
			instFasade.setTable(tableList);
			instFasade.setStatusColumn(statusColumn);
			instFasade.setInst(inst);
			instFasade.setID(pdd.getDh());
			ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(), Constant.OPR_EXEC_INSTRUCTION, instFasade);
			// On failure the method returns at once, leaving this block and all later ones
			// unmarked.
			if (!SecureAccesser.isSuccess(ofs, this))
				return;

			// Every row of the block gets BUSY in the status column chosen above, plus the
			// returned instruction id.
			for (int i = firstRow; i <= lastRow; i++) {
				setValueAt(Instruction.BUSY, i, instFasade.getStatusColumn());
				setValueAt(ofs.getReturnedValue().toString(), i, instFasade.getInstructionIDColumn());
			}
		}
	}
}
