/*
 * Shows, adds, edits, deletes and prints the barcode rows that belong to one or more djh values.
 * The master pane loads rows through loadData, which builds a djh IN(...) filter. The nested
 * IUPane dialog collects a bjtxm value and checks it against rows already in the table through
 * checkInsertable. It then sends numbered requests through commitRequest and updates the local
 * table model. The constructor keeps tpbh, cpsl and djh so that adds can fill in djh and tpbh and
 * can stop once the row count reaches cpsl.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.gui.TablePane;
import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.swing.table.Comparender;
import com.ralvolor.wms.gui.MaterialComp;
import com.ralvolor.wms.gui.OrderItem;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainDetailPane;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryEvent;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

class CRkdTmMx1 extends DetailPane implements ListSelectionListener {

	private JTextComponent sl;

	// 托盘编号
	private String tpbh;

	// 产品数量
	private int cpsl;

	// 单据号
	private String djh;
	/**
	 * When true, the djh, yapsl and wapsl columns are hidden. When false, a selection listener is
	 * registered and yapsl gets a Comparender(-1) renderer.
	 */
	final private boolean onInputPane;
	final private MainDetailPane crkdPane;

	/**
	 * Supplies five headers, the fourth keyed by Integer 1 and the last a bare string, and
	 * delegates. It then replaces the border and the three command captions, and hides isPrinted
	 * when the master is an RkdPane.
	 */
	CRkdTmMx1(boolean onInputPane, MainDetailPane master,
			JTextComponent sl,String tpbh,int cpsl,String djh) {
		this(onInputPane, new Object[] {
				new ComboItem("djh", "单据号"),
				new ComboItem("mxbh", "板件码明细编号"),
				new ComboItem("bjtxm", "板件码"),
				new ComboItem(Integer.valueOf(1), "数量"),
				"tpbh"
		}, master);
		// DEFAULT_BORDER is reassigned here, after the superclass constructor has run, so only
		// this pane's border uses the blue/gray etched title.
		DEFAULT_BORDER = BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(Color.blue, Color.gray), "条码明细");
		setBorder(DEFAULT_BORDER);
		cmdText[1] = "添加条码明细(A)";
		cmdText[2] = "修改条码明细(M)";
		cmdText[3] = "删除条码明细(D)";
		this.sl = sl;
		this.tpbh = tpbh;
		this.cpsl = cpsl;
		this.djh = djh;
		if (master instanceof RkdPane) {
			hideColumn("isPrinted");
		}

	}

	CRkdTmMx1(boolean onInputPane, Object[] headers, MainDetailPane master) {
		// Derives seven privilege flags from onInputPane: entries two to four follow it, the
		// seventh is its inverse and the rest are false.
		this(onInputPane, headers, new boolean[] { false, onInputPane,
				onInputPane, onInputPane, false, false, !onInputPane },
				master);
	}

	CRkdTmMx1(boolean onInputPane, Object[] headers, boolean[] priviledges,
			MainDetailPane master) {
		super(headers, "crkdjwltm", priviledges, "");
		hideColumn("wzlb");
		setCatalog(Catalog.YEWU_CPCKGL);
		setOpr(20);
		this.onInputPane = onInputPane;
		if (onInputPane) {
			hideColumn("djh");
			hideColumn("yapsl");
			hideColumn("wapsl");
		} else {
			mainTable.getSelectionModel().addListSelectionListener(this);
			setColumnRenderer("yapsl", new Comparender(-1));
		}
		setMultiSelectionEnabled(true);
		mainTable.setVisibleRowCount(10);
		// setOrderFilter later finds this exact text in the stored SQL and replaces it, so the
		// query must contain it verbatim.
		orderFilter = "ORDER BY mxbh";
		this.crkdPane = master;
	}

	protected void initColumnRender() {
		setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
	}

	/**
	 * If the first character is not a single quote, the value is quoted with inner quotes doubled.
	 * For example AB'1 becomes 'AB''1' and the filter becomes djh IN('AB''1'). A value that
	 * already starts with a quote, such as 'a','b', is used as is. An empty string fails at
	 * charAt(0).
	 */
	public void loadData(Object field) {
		String djh = (String) field;
		if (djh.charAt(0) != '\'') {
			djh = '\'' + djh.replace("'", "''") + '\'';
		}
		StringBuffer buf = new StringBuffer("djh IN(");
		buf.append(djh).append(")");
		query(new QueryEvent(buf.toString()));
	}

	public void loadData1(String djh) {
		// Unlike loadData, the string is used directly as the whole query condition.
		query(new QueryEvent(djh));
	}

	public void clear() {
		super.clear();
	}

	public int findDetailRow(Object mxbh) {
		int result = -1;
		// Linear scan that returns the first row whose mxbh equals the argument, or -1. The
		// argument must not be null.
		for (int row = 0, count = getMainTableModel().getRowCount(); row < count; row++) {
			if (mxbh.equals(getValueAt(row, "mxbh"))) {
				result = row;
				break;
			}
		}
		return result;
	}

	/**
	 * 获取选择的明细记录号用,分开
	 * 
	 */
	String getDetailArgument() {
		// Joins the mxbh of the selected rows with commas in selection order. For example, rows
		// holding M1 and M2 give "M1,M2", and an empty selection gives "".
		StringBuffer buf = new StringBuffer();
		int[] selected = getSelectedRows();
		Object mxbh = null;
		for (int i = 0, len = selected.length; i < len; i++) {
			mxbh = (String) getValueAt(selected[i], "mxbh"); // The detail number
			if (i > 0) {
				buf.append(',');
			}
			buf.append(mxbh);
		}
		return buf.toString();
	}

	protected void doAdd() {
		EditPaneRoot.showDefaultDialog(this, "添加条码", false, getIUPane(false));
	}

	Object constructedFromSelectedRow() {
		return constructedFromRow(getSelectedRow());
	}

	public Vector constructedFromTable() {
		Vector params = new Vector();
		for (int i = 0, len = mainTable.getRowCount(); i < len; i++) {
			params.add(constructedFromRow(i));
		}
		return params;
	}

	Map<String, String> constructedFromRow(int row) {
		return MainPaneHelper.constructRow(this, row);
	}

	protected void doModify() {
		EditPaneRoot.showDefaultDialog(this, getUpdateTitle(), true,
				getIUPane(true));
	}

	protected EditPaneRoot getIUPane(boolean edit) {
		// The dialog's toAdd flag is the inverse of edit. Only edit mode pre-fills it from the
		// single selected row.
		IUPane pane = new IUPane(!edit);
		pane.setMainPane(this);
		if (edit) {
			pane.init(constructedFromSelectedRow());
		}
		return pane;
	}

	/**
	 * 检查本次插入是否有重复的板件条码
	 */
	protected boolean checkInsertable(Component panel, String name,
			Map<String, String> map) {
		// Scans from the last row upward for a row whose bjtxm equals name. lpxx and txm are
		// compared only when the map contains them. On a match it asks the user whether to add the
		// code as another row and returns that answer. With no match it returns true.
		RWTableModel tmodel = mainTableModel;
		int bjtxmIndex = getModelIndexColumn("bjtxm");
		int lpxxIndex = -1;
		String lpxx = map.get("lpxx");
		if (lpxx != null) {
			lpxxIndex = getModelIndexColumn("lpxx");
		}

		int txmIndex = -1;
		String txm = map.get("txm");
		if (txm != null) {
			txmIndex = getModelIndexColumn("txm");
		}

		for (int i = tmodel.getRowCount() - 1; i >= 0; i--) {
			if (tmodel.getValueAt(i, bjtxmIndex).equals(name)) {
				if (lpxxIndex < 0
						|| tmodel.getValueAt(i, lpxxIndex).equals(lpxx)) {
					if (txmIndex < 0
							|| tmodel.getValueAt(i, txmIndex).equals(txm)) {
						return ZCFixPanel.isSure(panel, "条码明细中已经存在该条码，是否有必要分多行加入?");
					}
				}
			}
		}
		return true;

	}

	protected void doDelete() {
		// 删除选择的记录
		String msg = "是否删除选中的条码明细？";

		if (!ZCFixPanel.isSure(this, msg)) {
			return;
		}

		int[] selected = getSelectedRows();
		Map row = null;
		ObjectFromServlet data = null;
		// Walks the selection from its end so that, for an ascending selection, each removeRow
		// leaves the indices still to be visited unchanged.
		for (int i = selected.length - 1; i >= 0; i--) {
			row = new HashMap();
			int selectedRow = selected[i];
			String mxbh = (String) getValueAt(selectedRow, "mxbh");
			// Rows with no mxbh are removed only locally. Others send request 3 with djh and mxbh
			// first. A failure stops the loop, so that row and every row visited after it stay in
			// the table.
			if (mxbh != null && mxbh.length() != 0) {
				row.put("djh", getValueAt(selectedRow, "djh"));
				row.put("mxbh", mxbh);
				data = commitRequest(3, new Object[] { row });
				if (!SecureAccesser.isSuccess(data, this)) {
					return;
				}
			}
			// 删除MainTableModel的某行
			mainTableModel.removeRow(selectedRow);
		}
	}

	class IUPane extends EditPaneRoot {
		private final MaterialComp cbCpbh;
		private final JTextField txtSl;
		private final EditPaneHelper eph;
		private JTextField txtTxm;

		public IUPane(boolean toAdd) {
			super(toAdd);
			cbCpbh = ObjectFactory.createPmhComp(CRkdTmMx1.this);
			txtSl = ObjectFactory.createSlTextField();
			eph = new EditPaneHelper(CRkdTmMx1.this);
			// Stores this dialog class's name under boundsRecordID.
			putClientProperty("boundsRecordID", this.getClass().getName());
		}

		protected void init(Object obj) {
			// Copies the row map into the helper's fields, then sets cpbh and txm on the material
			// component.
			super.init(obj);

			Map row = (Map) obj;
			eph.showFieldsValue(row);
			cbCpbh.setSelectedItem((String) row.get("cpbh"));
			cbCpbh.setTxm((String) row.get("txm"));
		}

		protected Object getNewData() {
			Map data = new HashMap();
			eph.fetchFieldsValue(data);
			// Runs only when the outer pane is not in insert mode. Editing copies mxbh and djh
			// from the selected row, and adding uses the djh and tpbh given to the constructor.
			if (!CRkdTmMx1.this.isToInsert()) {
				if (!toAdd) {
					data.put("mxbh", CRkdTmMx1.this.getValueAtSelected("mxbh"));
					data.put("djh", CRkdTmMx1.this.getValueAtSelected("djh"));
				} else {
					data.put("djh", CRkdTmMx1.this.djh);
					data.put("tpbh", CRkdTmMx1.this.tpbh);
				}
			}
			data.put("cpbh", cbCpbh.getSelectedItem());
			return data;
		}

		protected JPanel jbInit(AbstractButton chooser) {
			ZCFixPanel panel = new ZCFixPanel();
			// The lpxx input is shown only when that column exists, and is registered only if
			// addInputOn accepts it.
			if (CRkdTmMx1.this.findColumn("lpxx") >= 0) {
				JTextField textLpxx = ObjectFactory.createLpxxInputField();

				if (addInputOn(panel, "lpxx", textLpxx, true)) {
					eph.putFieldInput("lpxx", textLpxx);
				}
				panel.newLine();
			}

			panel.newLine();
			// 板件条形码
			txtTxm = ObjectFactory.createBarcodeInput();
			addInputOn(panel, "bjtxm", txtTxm, 2, false);
			eph.putFieldInput("bjtxm", txtTxm);
			panel.newLine();
			txtSl.setText("1");
			return panel;
		}

		protected void clear() {
			cbCpbh.clear();
		}

		public boolean save(AbstractButton button) {
			Map row = (Map) getNewData();
			row.put("1","1");
			String tmh = (String) row.get("bjtxm");
			// An empty barcode is rejected and focus goes back to the barcode field.
			if (ClientUtil.isNull(tmh)) {
				ZCFixPanel.showMessageDialog(this, "板件条码为空",
						JOptionPane.ERROR_MESSAGE);
				txtTxm.requestFocus();
				return false;
			} else if (!toAdd && tmh.equals(((Map) param).get("bjtxm"))) { // 如果是修改过程，板件条码没有修改则不修改
				// When editing without changing the barcode, bjtxm is dropped from the map and the
				// duplicate check is skipped.
				row.remove("bjtxm");
			} else {
				Map rowTmh = new HashMap();
				rowTmh.put("bjtxm", tmh);
				if (!CRkdTmMx1.this.checkInsertable(this, tmh, rowTmh)) {
					txtTxm.requestFocus();
					return false;
				}
			}

			ObjectFromServlet result = null;
			// 添加或者修改操作
			String mxbh = (String) row.get("mxbh");
			// Request 2 is sent only when getNewData put in a non-empty mxbh, which happens when
			// editing outside insert mode.
			if (mxbh != null && !"".equals(mxbh)) {
				result = CRkdTmMx1.this.commitRequest(2,
						new Object[] { row });
			}
			if (result != null && !SecureAccesser.isSuccess(result, this)) {
				return false;
			}
			if (toAdd) {
				txtTxm.requestFocus();
				// Adding is limited by cpsl. With cpsl = 3 and three rows present, a fourth add
				// shows the limit message and sends nothing. Otherwise request 1 is sent and the
				// returned map is appended as a table row.
				if(CRkdTmMx1.this.getMainTableModel().getRowCount() < cpsl){

				result = CRkdTmMx1.this.commitRequest(1,
						new Object[] { row });
				if (SecureAccesser.isSuccess(result, this)) {

					CRkdTmMx1.this.addRow(MainPaneHelper.toTableRow(CRkdTmMx1.this,
							(Map) result.getReturnedValue()));
				}
				}else{
					ZCFixPanel.showMessageDialog(this, "板件码数目已到达上限");
				}

			} else {
				// An edit updates the selected table row locally from the same map.
				MainPaneHelper.updateRow(CRkdTmMx1.this, row,
						CRkdTmMx1.this.getSelectedRow());
			}
			// Adding always returns false, and so does a failed request. Only an edit that
			// succeeds or needs no request returns true.
			if ((result != null && !result.isSuccess()) || toAdd) { // 如果是添加，则返回false
				return false;
			}
			return true;
		}
	}

	 /**
	 * 	设置用于排序的sql串
	 */
	public void setOrderFilter(String orderFilter) {
		// Replaces the old order text inside the stored SQL with String.replace and reruns the
		// query only when rows are shown and SQL exists. If the old text is absent, the SQL is
		// unchanged but is still rerun.
		String old = this.orderFilter;
		this.orderFilter = orderFilter; 
		String sql = pageData.getSqlQuery();
		if (mainTable.getRowCount() > 0 && sql != null) { // 已经存在查询SQL并且不为空
			sql = sql.replace(old, orderFilter);
			pageData.setSqlQuery(sql);
			getQueryResult(sql);
		}
	}
 
 	/**
 	 * 	获取用于排序的sql串
 	 */
	public String getOrderFilter() {
		return orderFilter;
	}

	public int getColumnSequence(String field) {
		return super.getModelIndexColumn(field);
	}

	/**
	 * 	获取数据列集合
	 */
	public void fillOrderableColumns(List<OrderItem> dataColumns) {
		// Only columns with width greater than zero are offered. Each item carries the header text
		// and the one-based model index, so model index 0 becomes 1.
		TableColumnModel colModel = mainTable.getColumnModel();

		TableColumn column = null;
		OrderItem item = null;
		for (int i = 0, len = colModel.getColumnCount(); i < len; i++) {
			column = colModel.getColumn(i);
			if (column.getWidth() > 0) {
				item = new OrderItem(column.getHeaderValue().toString(), 1 + column
						.getModelIndex());
				dataColumns.add(item);
			}
		}
	}

	public void valueChanged(ListSelectionEvent e) {
	}

	/**
	 * 打印选中条码
	 */
	public void doPrint() {
		// Reads view columns 2 and 3 of each selected row and passes column 3 as the barcode and
		// column 2 as the cpbh text. One label is printed per row, one after another.
		int selectRows[] = this.getSelectedRows();
		String tam = null;
		String pmh = null;
		for (int aRow : selectRows) {
			pmh = (String) mainTable.getValueAt(aRow, 2);
			tam = (String) mainTable.getValueAt(aRow, 3);
			printOnce("条码打印", tam, pmh);
		}

	}

	/**
	 * The most recently started print process, cleaned up before the next one is launched.
	 */
	private Process printProcess;

	/**
	 * 调用外部打印程序打印标签，并等待其结束
	 */
	private void printOnce(String title, String barCode, String cpbh) {
		if (printProcess != null) {
			destroyNotExitProcess(printProcess);
		}
		try {
			// 调用外部程序打印
			printProcess = Runtime.getRuntime().exec(
					new String[] { TablePane.barcodePrint(),
							"LabelName=Label.ct", "Text3=物料名称:",
							"Text4=标签打印测试", "Barcode1=" + barCode, "Text1=物料代码:",
							"Text2=" + cpbh }

			);

			// 等待程序返回。
			printProcess.waitFor();
		} catch (Exception ex) {
			// A launch or wait failure is logged to the console and shown to the user, and the
			// loop in doPrint continues.
			System.out.println("打印时报错");
			ZCFixPanel.showMessageDialog(this, "打印时报错:" + ex.getMessage());
		}

	}

	private void destroyNotExitProcess(Process p) {
		try {
			// exitValue throws while the process is still running, so the catch destroys it
			// anyway. A finished process with a nonzero exit code is reported before it is
			// destroyed.
			if (p.exitValue() != 0) {
				ZCFixPanel.showMessageDialog(this, "打印外部程序调用出现错误"
						+ p.exitValue());
			}
			p.destroy();
		} catch (Exception ex) {
			p.destroy();
		}
	}

}
