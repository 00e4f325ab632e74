/*
 * Swing screen for barcode records kept in cpptm_bak, joined to CPXX for the product name, and
 * shown by default only when packed after today's date. A dialog sends new barcode requests to the
 * server. Printing sends each selected row's batch to an external label program and tells the
 * server what was printed. Delete removes the selected rows on the server and then from the table.
 * Every server call goes to Catalog.YEWU_CKCZ with a numeric request code, and printProcess holds
 * the last launched print program so the next print can end it first.
 */
package com.ralvolor.wms.stock.client;

import com.ralvolor.wms.gui.TablePane;
import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.gui.MaterialComp;
import com.ralvolor.wms.stock.data.Tmxx;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.TextFocusGainedListener;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * 条码打印管理
 */

public class TmdytkPane extends MainPaneRoot {

	private static final long serialVersionUID = 1L;
	protected final static String KEY = "id";
	protected final QueryPane qp = new QueryPane();
	/**
	 * The most recently started label program; printOnce reuses and replaces it.
	 */
	private Process printProcess;

	public TmdytkPane() {
		super(
				new Object[] { new ComboItem("id", "序列号"), "C.txm",
						"C.cpbh", "X.cpmc", new ComboItem("C.gyslpxx", "供应商批次"),
						"lpxx", new ComboItem("sl", "装箱数量"), "C.color",
						"zxrq", "scsj" },
				"cpptm_bak C LEFT JOIN CPXX X ON C.cpbh=X.cpbh ",
				new boolean[] { true, false, false, false, false, true, true });
		// The seventh command button is relabelled as print, and the date filter is built as text,
		// so only rows whose zxrq compares greater than today's date string appear at first.
		orderFilter = "ORDER BY id";
		cmdText[6] = "打印(P)";
		setColumnWidthAutoResize(true);
		// The column "C.zt" that gets a status renderer is not among the listed columns above.
		initFilter = "zxrq>'" + ObjectFactory.getToday() + "'";
		hideColumn("id");
		setColumnRenderer("C.zt", ObjectFactory.createZtRenderer());
		setMultiSelectionEnabled(true);

	}

	protected QueryPane getQueryPane() {
		qp.addQueryItem(new QueryItem("产品编码", new JTextField(20), "C.cpbh",
				(byte) 2));
		qp.addQueryItem(new QueryItem("产品名称", new JTextField(20), "C.cpmc",
				(byte) 2));
		qp.addQueryItem(new QueryItem("供应商批次", new JTextField(20), "C.gyslpxx",
				(byte) 2));
		// The packing-date range item is preselected, so the query pane opens already filtered on
		// zxrq with the default range.
		QueryItem qi = createQueryItem("zxrq", ObjectFactory
				.getDefaultRangeDate(), (byte) 0);
		qi.setSelected(true);
		qp.addQueryItem(qi);
		return qp;
	};

	public void doAdd() {

		IUPane pane = new IUPane(true);
		EditPaneRoot.showDefaultDialog(this, "生成条码", true, pane);
	}

	public void doRefresh() {
		// The condition matches every row that has an id, and it reloads the table after a save, a
		// print or a delete.
		query(new QueryEvent("id is not null"));
	}

	class IUPane extends EditPaneRoot {

		private static final long serialVersionUID = 1L;
		private final OrderableTable tblDrkx = null;
		private MaterialComp cbCpbh = null;
		private final JTextField color = new JTextField(10);
		JTextField txtShrq = ObjectFactory.createKprqField(TmdytkPane.this.tableList);
		private final JTextField txtFrsl = new ZCIntTextField(10),
				dysl = new ZCIntTextField(10), gyslpxx = new JTextField(20);
		private Tmxx saveOldItem = null;
		private final EditPaneHelper eph = new EditPaneHelper(TmdytkPane.this);

		public IUPane() {
		}

		public IUPane(boolean toAdd) {
			super(toAdd);
		}

		/**
		 * Fills the form from a Tmxx record: the product picker is reset to its "选择" entry, and
		 * that selection is copied back into saveOldItem.cpbh before quantity, batch and date are
		 * shown.
		 */
		protected void init(Object newData) {
			super.init(newData);

			saveOldItem = new Tmxx();
			saveOldItem = (Tmxx) newData;
			@SuppressWarnings({ "unchecked", "unused", "rawtypes" })

			Map<?, ?> old = (Map) newData;
			eph.showFieldsValue(old);
			cbCpbh.setSelectedItem("选择");
			saveOldItem.cpbh = cbCpbh.getSelectedItem();
			txtFrsl.setText(saveOldItem.sl);
			gyslpxx.setText(saveOldItem.gyslpxx);
			txtShrq.setText(saveOldItem.yxrq);

		};

		protected Object getNewData() {
			return null;
		}

		/**
		 * The product picker is also the layout panel, so the colour, box quantity, copy count,
		 * batch and packing date rows are appended beneath it. Its record filter limits the
		 * choices to products with flagsfmj=0.
		 */
		protected JPanel jbInit(AbstractButton cmdSave) {
			JScrollPane pDrkx = new JScrollPane(tblDrkx);
			pDrkx.setBorder(new TitledBorder("待入库项"));
			cbCpbh = ObjectFactory.createPmhComp(TmdytkPane.this);
			cbCpbh.setRecordFilter("flagsfmj=0");
			ZCFixPanel rightPane = (ZCFixPanel) cbCpbh;
			JLabel lbl = null;
			rightPane.newLine();
			lbl = new JLabel("颜色");
			rightPane.addComToModel(lbl);
			rightPane.addComToModel(color);
			rightPane.newLine();
			lbl = new JLabel("装箱数量");
			rightPane.addComToModel(lbl);
			rightPane.addComToModel(txtFrsl);
			rightPane.newLine();
			lbl = new JLabel("打印数量");
			rightPane.addComToModel(lbl);
			rightPane.addComToModel(dysl);
			rightPane.newLine();
			lbl = new JLabel("供应商批次");
			rightPane.addComToModel(lbl);
			rightPane.addComToModel(gyslpxx);
			rightPane.newLine();
			lbl = new JLabel("装箱日期");
			rightPane.addComToModel(lbl);
			rightPane.addComToModel(txtShrq);
			rightPane.newLine();
			ZCFixPanel mainPane = new ZCFixPanel();
			mainPane.addComToModel(rightPane.getSubPane(), 1, 1, 1);
			txtFrsl.enableInputMethods(false);
			// Defaults for a new entry: 15 per box, 1 copy to print, and an empty supplier batch.
			txtFrsl.setText("15");
			dysl.setText("1");
			gyslpxx.setText("");
			txtFrsl.addFocusListener(TextFocusGainedListener.SINGLETON);
			txtFrsl.addActionListener(this);
			txtFrsl.putClientProperty("solrinixEnterDefault", Boolean.FALSE);
			return mainPane.getSubPane();
		}

		/**
		 * Checks run in this order and stop at the first failure with a message: product chosen,
		 * supplier batch not blank, box quantity filled, product code at most 10 characters,
		 * quantity at most 3 characters. For example, "1000" is refused and "999" passes. All six
		 * values then go as one map in request 300.
		 */
		public boolean save(AbstractButton cmdSave) {
			Map<String, String> tms = new HashMap<String, String>();

			if (cbCpbh.getSelectedItem() == null
					|| cbCpbh.getSelectedItem().equals("")) {
				ZCFixPanel.showMessageDialog(this, "产品编号为空，请选择产品！");
				return false;
			}

			if (gyslpxx.getText().trim().length() < 0
					|| gyslpxx.getText().trim().equals("")) {
				ZCFixPanel.showMessageDialog(this, "供应商批次不能为空!");
				return false;
			}

			if (txtFrsl.getText() == null || txtFrsl.getText().equals("")) {
				ZCFixPanel.showMessageDialog(this, "数量为空空，请填写数量！");
				return false;
			}
			// The code is counted in characters, so an 11-character product code is refused here
			// even though it was picked from the list.
			if (cbCpbh.getSelectedItem().length() > 10) {
				ZCFixPanel
						.showMessageDialog(this, "产品编号最大长度支持10位！请重新输入！");
				return false;
			}
			if (txtFrsl.getText().length() > 3) {
				ZCFixPanel.showMessageDialog(this, "数量最大支持3位！请重新输入！");
				return false;
			}
			tms.put("cpbh", cbCpbh.getSelectedItem());
			tms.put("color", color.getText());
			tms.put("sl", txtFrsl.getText());
			tms.put("zxrq", txtShrq.getText());
			tms.put("gyslpxx", gyslpxx.getText());
			tms.put("dysl", dysl.getText());
			System.out.println(">>" + cbCpbh.getSelectedItem());
			System.out.println(color.getText());
			System.out.println(txtFrsl.getText());
			System.out.println(txtShrq.getText());
			System.out.println(gyslpxx.getText());
			ObjectFromServlet ofs = RemoteAccesser.commitRequest(
					Catalog.YEWU_CKCZ, 300,
					new Object[] { tms });
			// The table is refreshed only when the server returns true; otherwise an error is
			// shown and the dialog stays open.
			if (ofs.isSuccess() && ofs.getReturnedValue().equals(true)) {
				// 刷新
				TmdytkPane.this.doRefresh();
			} else {
				ZCFixPanel.showMessageDialog(this, "保存失败！");
				return false;
			}

			return true;
		}
	}

	/**
	 * Needs a default printer, and returns before contacting the server if none is found. With no
	 * rows selected, nothing is sent or printed.
	 */
	protected void doPrint() {
		PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
		if (ps == null) {
			ZCFixPanel.showMessageDialog(this, "未找到默认打印机！");
			return;
		}
		String printName = ps.getName();

		StringBuffer lpxxs;
		int[] selectedRows = getSelectedRows();
		lpxxs = new StringBuffer();
		// All batch numbers are read before any label is printed. printOnce refreshes the table
		// after each label, which would change the rows that selectedRows points to.
		for (int i = 0; i < selectedRows.length; i++) {

			// Request 301 is sent for each selected row's id before printing starts, and its
			// result is not checked.
			RemoteAccesser.commitRequest(
					Catalog.YEWU_CKCZ, 301,
					new Object[] { (String) getValueAt(selectedRows[i], "id") });

			String lpxx = (String) getValueAt(selectedRows[i], "lpxx");
			if (i == 0) {
				lpxxs = lpxxs.append(lpxx);
			} else {
				// Batches are joined with ';' and split again below. For example, rows with lpxx
				// "A" and "B" give "A;B" and two label runs. Two selected rows with the same batch
				// print it twice.
				lpxxs = lpxxs.append(";").append(lpxx);
			}

		}
		if (lpxxs != null && lpxxs.length() > 0) {
			String lpxxAll = lpxxs.toString();
			String[] lp = lpxxAll.split(";");
			for (int j = 0; j < lp.length; j++) {
				// Reloads each batch's rows from the database by lpxx rather than using the table
				// values, so the label uses current data.
				Vector<Vector<String>> tm = ClientUtil.getSqlResult(
						"select X.cpmc, C.cpbh,C.color,C.sl,C.zxrq,C.lpxx,C.txm   from cpptm_bak C LEFT JOIN CPXX X ON C.cpbh=X.cpbh  where lpxx=?",
						lp[j]);
				String cpmc = null;
				String cpbh = null;
				String color = null;
				String sl = null;
				String zxrq = null;
				String lpxx = null;
				String txm = null;
				// Only txm reaches the label program and request 305. A batch is one box, whose
				// label carries its first row's barcode, as a mixed box's label does in TmdyPane;
				// a batch with no rows prints nothing.
				for (int k = 0; k < tm.size(); k++) {
					Vector<String> one = tm.get(0);
					cpmc = one.get(0);
					cpbh = one.get(1);
					color = one.get(2);
					sl = one.get(3);
					zxrq = one.get(4);
					lpxx = one.get(5);
					txm = one.get(6);
				}
				if (tm.size() > 0)
					printOnce(printName, cpmc, cpbh, color, sl, zxrq, lpxx, txm);
			}
		}

	}

	/**
	 * Runs one label job and blocks until the external program exits, so the calling thread waits
	 * on the printer program. After that, request 305 is sent with the barcode and the table is
	 * refreshed, even when starting the program threw an exception.
	 */
	private void printOnce(String printName, String cpmc, String cpbh,
			String color, String sl, String zxrq, String lpxx, String txm) {
		// Ends any earlier print process first, so at most one label program started here is
		// tracked at a time.
		if (printProcess != null) {
			destroyNotExitProcess(printProcess);
		}
		try {
			// 下面这句话将调用D盘目录下的exe文件
			printProcess = Runtime.getRuntime().exec(
					new String[] { TablePane.barcodePrint(),
							"PrinterName=" + printName,
							"LabelName=cppjy.ct",
							"BarCode1=" + txm });

			printProcess.waitFor();

		} catch (Exception e) { // 如果没有该文件则会抛出异常
			ZCFixPanel.showMessageDialog(this, "打印时报错:" + e.getMessage());
		}

		RemoteAccesser.commitRequest(
				Catalog.YEWU_CKCZ, 305,
				new Object[] { txm });

		doRefresh();

	}

	/**
	 * exitValue throws if the process is still running. In that case the catch destroys it without
	 * a message. A finished process with a nonzero exit code is reported before being destroyed.
	 */
	private void destroyNotExitProcess(Process p) {
		try {
			if (p.exitValue() != 0) {
				ZCFixPanel.showMessageDialog(this, "打印外部程序调用出现错误"
						+ p.exitValue());
			}
			p.destroy();
		} catch (Exception ex) {
			p.destroy();
		}
	}

	/**
	 * The delete button calls createqrcode by name through MethodCallAction, so renaming that
	 * method breaks the button. The button starts disabled.
	 */
	protected Action[] getOtherCommands() {
		Action createqrcodeAction = new MethodCallAction("删除(D)", this,
				"createqrcode");
		createqrcodeAction.setEnabled(false);
		return new Action[] { createqrcodeAction };
	}

	public void createqrcode(ZCAction action) {
		if (!ZCFixPanel.isSure(this, "是否要删除当前选中模板？")) {
			return;
		}
		int[] selectedRows = getSelectedRows();
		boolean first = true;
		// Rows are deleted from the highest index down. With rows 2 and 5 selected, row 5 goes
		// first, so removing it does not move row 2. Going upward would shift the later row to
		// index 4.
		for (int i = selectedRows.length - 1; i >= 0; i--) {
			deleteOneRow(selectedRows[i], first);
			first = false;
		}
	}

	/**
	 * The row leaves the table model only after request 306 reports success for its id, so a
	 * failed delete leaves the row visible.
	 */
	private void deleteOneRow(int rowIndex, boolean shouldConfirm) {
		ObjectFromServlet ofs = SecureAccesser.commitRequest(
				Catalog.YEWU_CKCZ, 306,
				new Object[] { getValueAt(rowIndex, "id") });
		if (SecureAccesser.isSuccess(ofs, this)) {
			mainTableModel.removeRow(rowIndex);
		}
	}

	class IUPane1 extends EditPaneRoot {

		private static final long serialVersionUID = 1L;
		private final OrderableTable tblDrkx = null;
		JTextField txtShrq = ObjectFactory.createKprqField(TmdytkPane.this.tableList);
		private final JTextField txtFrsl = new ZCIntTextField(20);
		private final JTextField txtLpxx = new JTextField(20);
		private Tmxx saveOldItem = null;

		public IUPane1() {
		}

		public IUPane1(boolean toAdd) {
			super(toAdd);
		}

		/**
		 * Shows the record's box quantity, batch (through getLpxx) and date for editing.
		 */
		protected void init(Object newData) {
			super.init(newData);

			saveOldItem = new Tmxx();
			saveOldItem = (Tmxx) newData;
			txtFrsl.setText(saveOldItem.sl);
			txtLpxx.setText(saveOldItem.getLpxx());
			txtShrq.setText(saveOldItem.yxrq);

		};

		protected Object getNewData() {
			return null;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			JScrollPane pDrkx = new JScrollPane(tblDrkx);
			pDrkx.setBorder(new TitledBorder("待入库项"));
			ZCFixPanel rightPane = new ZCFixPanel();
			JLabel lbl = null;
			rightPane.newLine();
			lbl = new JLabel("装箱数量");
			rightPane.addComToModel(lbl);
			rightPane.addComToModel(txtFrsl);
			rightPane.newLine();
			lbl = new JLabel("批次");
			rightPane.addComToModel(lbl);
			rightPane.addComToModel(txtLpxx);
			rightPane.newLine();
			lbl = new JLabel("装箱日期");
			rightPane.addComToModel(lbl);
			rightPane.addComToModel(txtShrq);
			rightPane.newLine();

			ZCFixPanel mainPane = new ZCFixPanel();
			mainPane.addComToModel(rightPane.getSubPane(), 1, 1, 1);
			txtFrsl.enableInputMethods(false);
			txtFrsl.addFocusListener(TextFocusGainedListener.SINGLETON);
			txtFrsl.addActionListener(this);
			txtFrsl.putClientProperty("solrinixEnterDefault", Boolean.FALSE);

			return mainPane.getSubPane();
		}

		/**
		 * Only the quantity is checked. The edited values, plus the id of the row currently
		 * selected in the main table, go in request 303, and the table refreshes only when the
		 * request succeeds.
		 */
		public boolean save(AbstractButton cmdSave) {
			Map<String, Object> tms = new HashMap<String, Object>();

			if (txtFrsl.getText() == null || txtFrsl.getText().equals("")) {
				ZCFixPanel.showMessageDialog(this, "数量为空空，请填写数量！");
				return false;
			}
			tms.put("sl", txtFrsl.getText());
			tms.put("zxrq", txtShrq.getText());
			tms.put("lpxx", txtLpxx.getText());
			tms.put("id", TmdytkPane.this.getValueAtSelected("id"));
			ObjectFromServlet ofs = RemoteAccesser.commitRequest(
					Catalog.YEWU_CKCZ, 303,
					new Object[] { tms });
			if (ofs.isSuccess()) {
				// 刷新
				TmdytkPane.this.doRefresh();
			}

			return true;
		}
	}
}
