/*
 * Shows packing barcode records from cpptm joined with cpxx in a multi-select Swing table, and
 * lets the user create, edit and delete them or print labels for them. Create and edit open modal
 * dialogs whose save sends a map of fields to the YEWU_CKCZ service (code 300 or 303) and
 * refreshes the table on success. Printing sends the selected ids and quantities (code 301), reads
 * back one batch key per box, loads each box from cpptm_bak and starts an external label program
 * for it. The three label writers share printProcess: each kills the previous process if needed,
 * then waits for its own to exit, so labels print one after another.
 */
package com.ralvolor.wms.stock.client;

import com.ralvolor.wms.gui.TablePane;
import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.gui.MaterialComp;
import com.ralvolor.wms.gui.TitledSeparator;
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

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

public class TmdyPane extends MainPaneRoot {
	private static final long serialVersionUID = 1L;
	/**
	 * The hidden id column is the row key: instanceOfRow, deleteOneRow and IUPane1.save all read
	 * it from the table.
	 */
	protected static final String KEY = "id";
	/**
	 * Built once with the pane; getQueryPane adds its three items to this same instance and
	 * returns it.
	 */
	protected final QueryPane qp = new QueryPane();

	public TmdyPane() {
		// Each ComboItem pairs a SQL column expression with its header, and the FROM text joins
		// product data by cpbh. The last column is a CASE expression: rows with zt '2' show an
		// HTML cell with a green background and the printed text, and all other rows show an empty
		// cell.
		super(new Object[] { new ComboItem(KEY, "序列号"), new ComboItem("C.cpbh", "产品编号"),
				new ComboItem("X.cpmc", "产品名称"), new ComboItem("C.gyslpxx", "供应商批次"),
				new ComboItem("sl", "装箱数量"), new ComboItem("C.color", "颜色"),
				new ComboItem("zxrq", "装箱日期"), new ComboItem("dysl", "打印数量"),
				new ComboItem(
						"CASE zt WHEN '2' THEN '<html><body bgcolor=green>已经打印'  ELSE '' END",
						"打印状态") },
				"cpptm C LEFT JOIN CPXX X ON C.cpbh=X.cpbh ", new boolean[] {
						true, true, true, false, false, true, true });
		orderFilter = "ORDER BY id";
		// Relabels the seventh inherited command as print.
		cmdText[6] = "打印(P)";
		setColumnWidthAutoResize(true);
		hideColumn(KEY);
		setColumnRenderer("C.zt", ObjectFactory.createZtRenderer());
		// Multi-select is needed: doPrint packs up to four selected rows into one box, and
		// createqrcode deletes every selected row.
		setMultiSelectionEnabled(true);
	}

	@Override
	protected QueryPane getQueryPane() {
		// Each text field filters on the column named next to it, and all three use the same byte
		// mode 2.
		qp.addQueryItem(new QueryItem("产品编码", new JTextField(20), "C.cpbh",
				(byte) 2));
		qp.addQueryItem(new QueryItem("产品名称", new JTextField(20), "C.cpmc",
				(byte) 2));
		qp.addQueryItem(new QueryItem("供应商批次", new JTextField(20),
				"C.gyslpxx", (byte) 2));
		return qp;
	}

	@Override
	public void doAdd() {
		// Opens the add-mode editor in a modal dialog; saving and refreshing happen inside
		// IUPane.save.
		IUPane pane = new IUPane(true);
		EditPaneRoot.showDefaultDialog(this, "生成条码", true, pane);

	}

	/**
	 * Dialog for generating new barcodes. Choosing a product fills batch, box quantity and colour
	 * from cpxx, and save checks the inputs before sending them with code 300.
	 */
	class IUPane extends EditPaneRoot {
		private static final long serialVersionUID = 1L;
		private final OrderableTable tblDrkx = null;
		private MaterialComp cbCpbh = null;
		private final JTextField color = new JTextField(10);
		JTextField txtShrq = ObjectFactory.createKprqField(TmdyPane.this.tableList);
		private final JTextField txtFrsl = new ZCIntTextField(10);// 装箱数量
		private final JTextField dysl = new ZCIntTextField(10);// 打印数量
		private final JTextField gyslpxx = new JTextField(20);
		private Tmxx saveOldItem = null;
		/**
		 * Bound to the outer pane; init uses it to copy a record's map values into the fields.
		 */
		private final EditPaneHelper eph = new EditPaneHelper(
				TmdyPane.this);
		List<?> list = new ArrayList<Object>();

		public IUPane() {
			super();
		}

		public IUPane(boolean toAdd) {
			super(toAdd);
		}

		@Override
		protected void init(Object newData) {
			// newData is cast to both Tmxx and Map, so it must be a Tmxx that is also a Map, or a
			// ClassCastException follows. The product combo is reset to its placeholder, and the
			// record's cpbh is overwritten with whatever the combo then shows.
			super.init(newData);
			saveOldItem = new Tmxx();
			saveOldItem = (Tmxx) newData;
			Map<?, ?> old = (Map<?, ?>) newData;
			eph.showFieldsValue(old);
			cbCpbh.setSelectedItem("选择");
			saveOldItem.cpbh = cbCpbh.getSelectedItem();
			txtFrsl.setText(saveOldItem.sl);
			gyslpxx.setText(saveOldItem.gyslpxx);
			dysl.setText(saveOldItem.dysl);
			txtShrq.setText(saveOldItem.yxrq);
		}

		@Override
		protected Object getNewData() {
			// Data leaves through save, so this returns nothing.
			return null;
		}

		/**
		 * Listens to the product picker. Each change runs three single-field queries against cpxx
		 * for the selected cpbh. A field is overwritten only when its query returns a non-empty
		 * value, so values for a product lacking them stay as before.
		 */
		private class ComCpbhChange implements ItemListener,
				PropertyChangeListener {

			@Override
			public void itemStateChanged(ItemEvent e) {
				String strlpxx = ClientUtil.getSingleField(
						"select bz FROM cpxx where cpbh=?",
						cbCpbh.getSelectedItem());
				if (!ClientUtil.isNull(strlpxx))
					gyslpxx.setText(strlpxx);
				String strJzl = ClientUtil.getSingleField(
						"select jzl FROM cpxx where cpbh=?",
						cbCpbh.getSelectedItem());
				// jzl may hold a decimal: "12.0" becomes 12.0, then int 12, shown as "12".
				if (!ClientUtil.isNull(strJzl))
					txtFrsl.setText(String.valueOf((int) ClientUtil.doubleValue(strJzl)));
				String strcolor = ClientUtil.getSingleField(
						"select color FROM cpxx where cpbh=?",
						cbCpbh.getSelectedItem());
				if (!ClientUtil.isNull(strcolor))
					color.setText(strcolor);
			}

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
			}
		}

		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {
			JScrollPane pDrkx = new JScrollPane(tblDrkx);
			pDrkx.setBorder(new TitledBorder("待入库项"));

			// The product picker is also the ZCFixPanel that receives the rows below it. It is
			// created here, so cbCpbh stays null until jbInit has run, and init and save depend on
			// that.
			cbCpbh = ObjectFactory.createPmhComp(TmdyPane.this);
			cbCpbh.setRecordFilter("flagsfmj=0");
			ZCFixPanel rightPane = cbCpbh;
			ComCpbhChange listener = new ComCpbhChange();
			cbCpbh.addItemListener(listener);
			cbCpbh.addPropertyChangeListener("name", listener);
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
			// The defaults of 15 per box and 1 copy are set after layout; picking a product with a
			// jzl value replaces the 15.
			txtFrsl.enableInputMethods(false);
			txtFrsl.setText("15");
			dysl.setText("1");
			txtFrsl.addFocusListener(TextFocusGainedListener.SINGLETON);
			txtFrsl.addActionListener(this);
			txtFrsl.putClientProperty("solrinixEnterDefault",
					Boolean.FALSE);

			return mainPane.getSubPane();
		}

		@Override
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
			} else if (cbCpbh.getSelectedItem().length() > 10) {
				ZCFixPanel.showMessageDialog(this, "产品编号最大长度支持10位！请重新输入！");
				return false;
			} else if (txtFrsl.getText().length() > 4) {
				ZCFixPanel.showMessageDialog(this, "数量最大支持4位！请重新输入！");
				return false;
			} else {
				tms.put("cpbh", cbCpbh.getSelectedItem());
				tms.put("color", color.getText());
				tms.put("sl", txtFrsl.getText());
				tms.put("zxrq", txtShrq.getText());
				tms.put("gyslpxx", gyslpxx.getText());
				tms.put("dysl", dysl.getText());
				ObjectFromServlet ofs = RemoteAccesser.commitRequest(Catalog.YEWU_CKCZ, 300,
						new Object[] { tms });
				// A refused request is shown and keeps the dialog open. The list refreshes only
				// when the server also returns TRUE.
				if (!SecureAccesser.isSuccess(ofs, this)) {
					return false;
				}
				if (Boolean.TRUE.equals(ofs.getReturnedValue())) {
					TmdyPane.this.doRefresh();
				}
			}
			return true;
		}
	}

	@Override
	protected void doPrint() {
		// Labels go to the system default print service. Without one, the method stops before any
		// request is sent.
		PrintService printService = PrintServiceLookup
				.lookupDefaultPrintService();
		if (printService == null) {
			ZCFixPanel.showMessageDialog(this, "未找到默认打印机");
			return;
		}
		String printName = printService.getName();// 获取底层默认打印机名字
		int[] selectedRows = getSelectedRows();
		int cnt = selectedRows.length;
		// Between one and four rows must be selected; more than four is refused because a mixed
		// box holds at most four products.
		if (cnt == 0) {
			ZCFixPanel.showMessageDialog(this, "请选择要打印的行");
			return;
		}
		if (cnt > 4) {
			ZCFixPanel.showMessageDialog(this, "拼箱时，不能超过四个品种");
			return;
		}

		int row = selectedRows[0];
		// 获取所选行的序号
		String[] ids = ClientUtil.getStringFieldValueOfRows(
				this, selectedRows, "id");
		String[] cpmcs = ClientUtil.getStringFieldValueOfRows(
				this, selectedRows, "cpmc");
		// Holds one chosen quantity per selected row. For a single row it stays all null and is
		// sent that way.
		Object[] quantity = new Object[cnt];
			if (cnt > 1) // 多个品种拼箱
			{
				String mc = cpmcs[0];
				for (int i = 1; i < cnt; i++) {
					String mc2 = cpmcs[i];
					// 产品名只允许在括号内的颜色处不同
					int index = ClientUtil.findDiffCharIndex(mc2, mc);
					if (index >= 0) {
						char c = mc2.charAt(index > 0 ? index - 1 : index);
						if (c != '(' && c != '（') {
							ZCFixPanel.showMessageDialog(this,
									"拼箱各产品名称只能颜色不同");
							return;
						}
					}
				}
				ZCFixPanel inputPane = new ZCFixPanel();
				JSpinner[] spQuantity = new JSpinner[cnt];
				// The full-box quantity is taken from the first selected row only and caps every
				// spinner.
				int max = ClientUtil.intValue(getStringValueAt(row,"sl"));
				inputPane.addComToModel(new JLabel("请确认各产品的数量"), 2, true);
				inputPane.newLine();
				inputPane
						.addComToModel(new TitledSeparator(getString("cpmc")),
								true);
				inputPane
						.addComToModel(new TitledSeparator(getString("sl")));
				inputPane.newLine();

				for (int i = 0; i < cnt; i++) {
					mc = cpmcs[i];
					inputPane.addComToModel(new JLabel(mc), true);
					// Each spinner starts at 1 and ranges over 1 to max. If max is below 1,
					// SpinnerNumberModel throws IllegalArgumentException because the start value
					// exceeds the maximum.
					inputPane
							.addComToModel(spQuantity[i] = new JSpinner(
									new SpinnerNumberModel(1, 1, max, 1)));
					inputPane.newLine();
				}
				boolean ok = ZCFixPanel.isSure(this, inputPane.getSubPane());
				if (!ok)
					return;
				int slSum = 0;
				for (int i = 0; i < cnt; i++) {
					quantity[i] = spQuantity[i].getValue();
					slSum += ClientUtil.intValue(quantity[i]);
				}
				// With max 15 and spinners at 5, 5 and 4, the sum 14 triggers a confirmation;
				// declining stops printing before anything is sent.
				if (slSum != max) {
					if (!ZCFixPanel.isSure(this, new StringBuilder("合计数量")
							.append(slSum).append("不同于满箱数量").append(max)
							.append("，确认是否正确？").toString()))
						return;
				}
		}
		String zxrqDefault = null;
		// Declining leaves the date null in the request instead of today's date.
		if (ZCFixPanel.isSure(this, "装箱日期是否选择当前时间")) {
			zxrqDefault = ObjectFactory.getToday();
		}
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(Catalog.YEWU_CKCZ, 301,
				new Object[] { zxrqDefault, ids, quantity });
		if (!SecureAccesser.isSuccess(ofs, this)) // 失败
			return;
		// 返回值为以分号分隔的各箱批次信息(lpxx)
		String[] lp = ofs.getReturnedValue().toString().split(";");
		// Columns are read by position below: 0 name, 1 code, 2 colour, 3 quantity, 4 date, 5
		// supplier batch, 6 barcode.
		String sql = "select X.cpmc, C.cpbh,C.color,C.sl,C.zxrq,C.gyslpxx,C.txm\nFROM cpptm_bak C LEFT JOIN cpxx X ON C.cpbh=X.cpbh\nWHERE lpxx=?";
		for (int j = 0; j < lp.length; j++) {
			// Reset for every batch key, since the empty-box and mixed-box branches replace it.
			String labelName = "cppjy3.ct";
			Vector<Vector<String>> tm = ClientUtil.getSqlResult(sql, lp[j]);
			// One row means a single-product box. Unless its colour marks an empty box, its label
			// is printed twice.
			if (tm.size() == 1) {
				Vector<String> one = tm.get(0);
				String color = one.get(2);
				if (!"空箱".equals(color)) {
					for (int i = 0; i < 2; i++) {
						printOnce(printName, labelName, one.get(0), one.get(1),
								color, one.get(3), one.get(4), one.get(5),
								one.get(6));
					}
					continue;
				}
				String txm = one.get(6);
				// 空箱条码末四位统一为0000
				if (txm.length() >= 24 && !txm.endsWith("0000")) {
					txm = txm.substring(0, txm.length() - 4) + "0000";
				}
				System.out.println("txm" + txm);
				labelName = "cppjy3_kx.ct";
				print_kx(printName, labelName, one.get(0), one.get(1), txm);
			} else if (tm.size() > 1) {
				Vector<String> one = tm.get(0);
				labelName = "cppjy3_px.ct";
				new StringBuffer();
				BigDecimal slSum = BigDecimal.ZERO;
				List<String> aList = new ArrayList<String>();
				for (Vector<String> item : tm) {
					String cpbh = item.get(1);
					String color = item.get(2);
					String sl = item.get(3);
					String gyslpxx = item.get(5);
					aList.add(cpbh);
					aList.add(color);
					aList.add(sl);
					aList.add(gyslpxx);
				}
				String cpmc = one.get(0);
				String zxrq = one.get(4);
				String txm = one.get(6);
				// 去掉产品名称中括号及其后的颜色部分
				int indexOf1 = cpmc.indexOf("（");
				int indexOf2 = cpmc.indexOf("(");
				// When both bracket kinds appear after position 0, the cut is made at whichever
				// comes later: for "A(x)B（y）" the ASCII bracket is at 1 and the full-width one at
				// 5, giving "A(x)B". A bracket at position 0 does not cause a cut.
				if (indexOf1 > 0 && indexOf2 > 0) {
					if (indexOf1 > indexOf2) {
						cpmc = cpmc.substring(0, indexOf1);
					} else if (indexOf1 < indexOf2) {
						cpmc = cpmc.substring(0, indexOf2);
					} else {
						cpmc = cpmc.substring(0, indexOf1);
					}
				} else if (indexOf1 > 0 && indexOf2 <= 0) {
					cpmc = cpmc.substring(0, indexOf1);
				} else if (indexOf2 > 0 && indexOf1 <= 0) {
					cpmc = cpmc.substring(0, indexOf2);
				}
				System.out.println("cpmc" + cpmc + ",zxrq" + zxrq + ",txm"
						+ txm + ",aList" + aList);
				printOnce(printName, labelName, cpmc, zxrq, txm, aList);
			}
		}
	}

	/**
	 * Writes a single-product label. Text3 is characters length-8 to length-4 of the barcode, so
	 * for a 24-character code those are characters 16 to 19. A code shorter than 8 characters
	 * throws StringIndexOutOfBoundsException, which the catch below shows as a print error.
	 */
	private void printOnce(String printName, String labelName, String cpmc,
			String cpbh, String color, String sl, String scrq, String lpxx,
			String txm) {

		if (printProcess != null) {
			destroyNotExitProcess(printProcess);
		}
		try {
			printProcess = Runtime.getRuntime().exec(
					new String[] {
							TablePane.barcodePrint(),
							"PrinterName=" + printName,
							"LabelName=" + labelName,
							"Text16=" + cpmc, // 产品名称
							"Text17=" + cpbh, // 产品编号
							"Text24=" + color,// 颜色
							"Text27=" + sl, // 装箱数量
							"Text19=" + scrq, // 装箱日期
							"Text20=" + lpxx, // 供应商批次
							"Text3=" + txm.substring(txm.length() - 8, txm.length() - 4),
							"BarCode1=" + txm
					});
			// Blocks the calling thread until the label program exits, so the next label starts
			// only after this one.
			printProcess.waitFor();

		} catch (Exception e) {
			ZCFixPanel.showMessageDialog(this,
					new StringBuilder("打印时报错:").append(e.getMessage())
							.toString());
		}
	}

	/**
	 * The most recently started label program, shared by all three print methods.
	 */
	private Process printProcess;
	@Override
	protected Action[] getOtherCommands() {
		// The action calls createqrcode by name and is created disabled.
		Action createqrcodeAction = new MethodCallAction("删除模板(D)", this,
				"createqrcode");
		createqrcodeAction.setEnabled(false);
		return new Action[] { createqrcodeAction };
	}

	/**
	 * After one confirmation, each selected row is deleted from the highest index down, so
	 * removing a row does not shift the indexes still to be deleted.
	 */
	public void createqrcode(ZCAction action) {
		if (ZCFixPanel.isSure(this, "是否要删除当前选中模板？")) {
			int[] selectedRows = getSelectedRows();
			// 从下往上删除（避免影响行号）
			boolean first = true;
			for (int i = selectedRows.length - 1; i >= 0; i--) {
				deleteOneRow(selectedRows[i], first);
				first = false;
			}

			return;
		}
	}

	private void deleteOneRow(int rowIndex, boolean shouldConfirm) {
		// Sends the row's id as request 304 and removes the row from the model only when the
		// server reports success.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 304,
				new Object[] { getValueAt(rowIndex, "id") });
		if (SecureAccesser.isSuccess(ofs, this))
			mainTableModel.removeRow(rowIndex);
	}

	@Override
	public void doModify() {
		// Loads the editor from the selected row before showing it. With no row selected, or an
		// empty cell, instanceOfRow fails before the dialog opens.
		IUPane1 pane = new IUPane1(true);
		pane.init(instanceOfRow());
		ZCFixPanel.showWithDialog(this, getUpdateTitle(), true, pane);
	}

	/**
	 * Edit dialog for an existing record: box quantity, supplier batch, date and print count, with
	 * no product picker.
	 */
	class IUPane1 extends EditPaneRoot {
		private static final long serialVersionUID = 1L;
		private final OrderableTable tblDrkx = null;
		JTextField txtShrq = ObjectFactory.createKprqField(TmdyPane.this.tableList);
		private final JTextField txtFrsl = new ZCIntTextField(20);// 装箱数量
		private final JTextField dysl = new ZCIntTextField(20);// 打印数量
		private final JTextField gysLpxx = new JTextField(20);
		private Tmxx saveOldItem = null;

		public IUPane1() {
			super();
		}

		public IUPane1(boolean toAdd) {
			super(toAdd);
		}

		@Override
		protected void init(Object newData) {
			super.init(newData);
			saveOldItem = new Tmxx();
			saveOldItem = (Tmxx) newData;

			txtFrsl.setText(saveOldItem.sl);
			dysl.setText(saveOldItem.dysl);
			gysLpxx.setText(saveOldItem.gyslpxx);
			txtShrq.setText(saveOldItem.yxrq);
		}

		@Override
		protected Object getNewData() {
			return null;
		}

		@Override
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
			lbl = new JLabel("供应商批次");
			rightPane.addComToModel(lbl);
			rightPane.addComToModel(gysLpxx);
			rightPane.newLine();
			lbl = new JLabel("装箱日期");
			rightPane.addComToModel(lbl);
			rightPane.addComToModel(txtShrq);
			rightPane.newLine();
			lbl = new JLabel("打印数量");
			rightPane.addComToModel(lbl);
			rightPane.addComToModel(dysl);
			rightPane.newLine();
			ZCFixPanel mainPane = new ZCFixPanel();
			mainPane.addComToModel(rightPane.getSubPane(), 1, 1, 1);
			txtFrsl.enableInputMethods(false);
			txtFrsl.addFocusListener(TextFocusGainedListener.SINGLETON);
			txtFrsl.addActionListener(this);
			txtFrsl.putClientProperty("solrinixEnterDefault",
					Boolean.FALSE);

			return mainPane.getSubPane();
		}

		@Override
		public boolean save(AbstractButton cmdSave) {
			Map<String, Object> tms = new HashMap<String, Object>();

			if (txtFrsl.getText() == null || txtFrsl.getText().equals("")) {
				ZCFixPanel.showMessageDialog(this, "数量为空空，请填写数量！");
				return false;
			} else {
				tms.put("sl", txtFrsl.getText());
				tms.put("zxrq", txtShrq.getText());
				tms.put("gyslpxx", gysLpxx.getText());
				tms.put("dysl", dysl.getText());
				// The id is read from the outer table's selection at save time, so the selection
				// must still be on the edited row.
				tms.put("id", TmdyPane.this.getValueAtSelected(KEY));
				ObjectFromServlet ofs = RemoteAccesser.commitRequest(Catalog.YEWU_CKCZ, 303,
						new Object[] { tms });
				if (!SecureAccesser.isSuccess(ofs, this))
					return false;
				TmdyPane.this.doRefresh();
			}
			return true;
		}
	}

	@Override
	public void doDelete() {
		return;
	}

	@Override
	public void doRefresh() {
		// Reloads every row with a non-null id; both save paths call this after success.
		query(new QueryEvent("id is not null"));
	}

	/**
	 * Each selected cell is turned into text with toString, so an empty cell throws
	 * NullPointerException, and a non-integer id throws NumberFormatException.
	 */
	private Tmxx instanceOfRow() {
		Tmxx item = new Tmxx();
		item.setId(Integer.valueOf(getValueAtSelected(KEY).toString()));
		item.setCpbh(getValueAtSelected("cpbh").toString());
		item.setSl(getValueAtSelected("sl").toString());
		item.setGyslpxx(getValueAtSelected("gyslpxx").toString());
		item.setDysl(getValueAtSelected("dysl").toString());
		item.setYxrq(getValueAtSelected("zxrq").toString());
		return item;
	}

	/**
	 * Writes a mixed-box label. List entry i is placed in slot i+1, and entries beyond the
	 * sixteenth are ignored. Slots go to label fields in groups of four: Text16/24/27/7,
	 * Text3/15/8/4, Text18/23/28/20, then Text29/30/31/32.
	 */
	private void printOnce(String printName, String labelName, String cpmc,
			String zxrq, String txm, List list) {
		String str1 = null;
		String str2 = null;
		String str3 = null;
		String str4 = null;
		String str5 = null;
		String str6 = null;
		String str7 = null;
		String str8 = null;
		String str9 = null;
		String str10 = null;
		String str11 = null;
		String str12 = null;
		String str13 = null;
		String str14 = null;
		String str15 = null;
		String str16 = null;
		
		for (int i = 0; i < list.size(); i++) {
			String temp1 = "str" + (i + 1);
			String temp2 = (String) list.get(i);
			if(temp1.equals("str1")) str1 = temp2;
			else if(temp1.equals("str2")) str2 = temp2;
			else if(temp1.equals("str3")) str3 = temp2;
			else if(temp1.equals("str4")) str4 = temp2;
			else if(temp1.equals("str5")) str5 = temp2;
			else if(temp1.equals("str6")) str6 = temp2;
			else if(temp1.equals("str7")) str7 = temp2;
			else if(temp1.equals("str8")) str8 = temp2;
			else if(temp1.equals("str9")) str9 = temp2;
			else if(temp1.equals("str10")) str10 = temp2;
			else if(temp1.equals("str11")) str11 = temp2;
			else if(temp1.equals("str12")) str12 = temp2;
			else if(temp1.equals("str13")) str13 = temp2;
			else if(temp1.equals("str14")) str14 = temp2;
			else if(temp1.equals("str15")) str15 = temp2;
			else if(temp1.equals("str16")) str16 = temp2;
		}
		
		// With two or three products, the unused slots are set to empty strings, so those label
		// fields print blank instead of the text null. For example, 8 entries blank slots 9 to 16.
		if(list.size()==8){
			str9="";
			str10="";
			str11="";
			str12="";
			str13="";
			str14="";
			str15="";
			str16="";
		}else if(list.size()==12){
			str13="";
			str14="";
			str15="";
			str16="";

		}
		
		if (printProcess != null) {
			destroyNotExitProcess(printProcess);
		}
		try {
			printProcess = Runtime.getRuntime().exec(
					new String[] {
							TablePane.barcodePrint(),
							"PrinterName=" + printName,
							"LabelName=" + labelName,
							"Text16=" + str1,
							"Text24=" + str2,
							"Text27=" + str3,
							"Text7=" + str4,
							"Text3=" + str5,
							"Text15=" + str6,
							"Text8=" + str7,
							"Text4=" + str8,
							"Text18=" + str9,
							"Text23=" + str10,
							"Text28=" + str11,
							"Text20=" + str12,
							"Text29=" + str13,
							"Text30=" + str14,
							"Text31=" + str15,
							"Text32=" + str16,
							"Text17=" + cpmc,
							"Text19=" + zxrq,
							"BarCode1=" + txm
					});
			printProcess.waitFor();

		} catch (Exception e) {
			ZCFixPanel.showMessageDialog(this,
					new StringBuilder("打印时报错:").append(e.getMessage())
							.toString());
		}
	}

	/**
	 * Writes an empty-box label; the product code fills both Text17 and Text3.
	 */
	private void print_kx(String printName, String labelName, String cpmc,String cpbh,
			String txm) {
		if (printProcess != null) {
			destroyNotExitProcess(printProcess);
		}
		try {
			printProcess = Runtime.getRuntime().exec(
					new String[] {
							TablePane.barcodePrint(),
							"PrinterName=" + printName,
							"LabelName=" + labelName,
							"Text16=" + cpmc,
							"Text17=" + cpbh,
							"Text3=" + cpbh,
							"BarCode1=" + txm
					});
			printProcess.waitFor();

		} catch (Exception e) {
			ZCFixPanel.showMessageDialog(this,
					new StringBuilder("打印时报错:").append(e.getMessage())
							.toString());
		}
	}

	/**
	 * exitValue throws IllegalThreadStateException while the process is still running; the catch
	 * then destroys it. A process that has exited with a non-zero code is reported with that code
	 * before being destroyed.
	 */
	private void destroyNotExitProcess(final Process process) {
		try {
			// 进程未结束时 exitValue() 抛出异常，此时直接销毁
			if (process.exitValue() != 0) {
				ZCFixPanel.showMessageDialog(this, "打印外部程序调用出现错误"
						+ process.exitValue());
			}
			process.destroy();
		} catch (Exception ex) {
			process.destroy();
		}
	}

}
