/*
 * Shows barcode records in a table and lets the user add, change, delete, finish and import them.
 * Each change goes to the server through SecureAccesser.commitRequest under this pane's catalog,
 * with an operation code: 38 to delete, 39 to save, 40 to finish and 37 to import. On success the
 * local table model is patched in place instead of being reloaded. IUPane is the dialog for one
 * record; it reads and writes its inputs through an EditPaneHelper keyed by column name. A status
 * of "0" marks a record that can still be changed or deleted.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.tools.sjdr.client.DataImportPane;
import com.usun.tools.sjdr.client.PartialImportTask;
import com.usun.tools.sjdr.data.ErrLineInfo;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.LimitedSizeDocument;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCDoubleTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.ExtraCondition2;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class barCodePane extends TablePane implements PartialImportTask,ListSelectionListener{

	/**
	 * Serves as the key column identifier, the field name in save and delete requests, and the
	 * import key. Renaming it changes all three at once.
	 */
	static final String KEY="barCode";

	public barCodePane(){
		
		// Column identifiers here must match the field names used by getValueAt lookups, the edit
		// dialog and the import column map.
		super(ClientUtil.concatObjectArray(new Object[] { 
				
				KEY,
				"cpbh",
				"projectno",
				"orderno",
				"buildno",
				"housetype",
				"floorno",
				"palletnum",				
				"packetindex",
				"packetnum",
				"maxnumber",
				"status"
				
				
		}, null), "barCodeInfo", new boolean[] { true,true, true, true,true,true,true }, null);
		setCatalog(Catalog.YEWU_BASE);
		setMultiSelectionEnabled(false);
		mainTable.setVisibleRowCount(30);
		
	    setColumnRenderer("status", ObjectFactory.createagviscallmes());
	    
		// The table is sorted by barcode and at first lists only rows whose status is '0'.
		orderFilter = "order by barcode";
        initFilter = " status = '0' ";

	}

	
	/**
	 * Returns null for every category.
	 */
	static ComboItem[] getSpcecialFields(String wzlb) {
		return null;
	}

	protected void initColumnRender() {
	}
    
	@Override
	public void loadData(Object param) {
		
		super.loadData(param);
	}
	
	/**
	 * If a row is selected, its values prefill the new-record dialog, so an existing record can
	 * serve as a template.
	 */
	protected void doAdd(){
		IUPane pane = new IUPane(true);
		pane.setMainPane(this);
		if (getSelectedRow() != -1) {
			pane.init(MainPaneHelper.constructSelectedRow(this));
		}
		pane.showDialog(getInsertTitle(), false);
	}
	
	
	protected void doModify(){
		
		// Any status other than "0" means the record is audited, and editing is refused before a
		// dialog opens.
		if(!"0".equals( getValueAtSelected("status"))){
			ZCFixPanel.showMessageDialog(this, "件条码已审核，不可修改！");
			return;
		}
		
		IUPane pane = new IUPane(false);
		pane.setMainPane(this);
		Map<String, String> rowData = MainPaneHelper.constructSelectedRow(this);
		pane.init(rowData);
		pane.showDialog(getUpdateTitle(), true);
	}
    
	protected void doDelete(){
		int[] rows = getSelectedRows();
		// Rows are walked from the last selected index down, so removing a higher row never shifts
		// a lower index still to be processed; with rows {2,5}, row 5 goes first and row 2 stays
		// valid.
		for (int i = rows.length - 1; i >= 0; i--) {
			int row = rows[i];
			Map d = new HashMap();
			d.put(KEY, getValueAt(row, KEY));
			if(!"0".equals( getValueAtSelected("status"))){
				ZCFixPanel.showMessageDialog(this,"件条码已审核，不可删除！");
				return;
			}
			// The confirmation is asked once, on the first pass; declining ends the loop before
			// any request is sent.
			if (i == rows.length - 1 && !ZCFixPanel.isSure(this, getDeleteTitle())) {
				break;
			}
			ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(), 38,
					new Object[] { Integer.valueOf(3), d.get(KEY) });
			// A failed request stops the loop, and rows already removed stay out of the table.
			if (!ofs.isSuccess()) {
				break;
			}
			mainTableModel.removeRow(row);
		}
	}
	
	/**
	 * Sends the keys of the selected rows in positions [start, start+length) in one request with
	 * oprCode and newValue, then writes newValue into the given column of those rows if the
	 * request succeeds. With selectedRows {1,4,7,9}, start 1 and length 2, rows 4 and 7 are sent.
	 * A length of zero or less returns true and sends nothing.
	 */
	private boolean doOneBatchSet(int[] selectedRows, int indexColumnToUpdate, int start, int length, Object newValue,
			int oprCode) {
		if (length <= 0) {
			return true;
		}
		int indexColumnKEY = getModelIndexColumn(KEY);
		int[] realRowsToProcess = new int[length];
		System.arraycopy(selectedRows, start, realRowsToProcess, 0, length);
		Object[] barCodes = new Object[realRowsToProcess.length];
		for (int i = 0; i < realRowsToProcess.length; i++) {
			barCodes[i] = mainTableModel.getValueAt(realRowsToProcess[i], indexColumnKEY);
		}
		ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(), oprCode,new Object[] { 
				barCodes ,
				newValue
				});
		if (SecureAccesser.isSuccess(ofs, this)) {
			for (int i = 0; i < realRowsToProcess.length; i++) {
				mainTableModel.setValueAt(newValue, realRowsToProcess[i], indexColumnToUpdate);
			}
		}
		return ofs.isSuccess();
	}
	
	/**
	 * Barcode, project, order and building numbers each get a text field with a choice of like or
	 * equal matching; status gets a combo box.
	 */
	protected QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();
		QueryItem qi = createQueryItem("barcode", new FilterComp(new ComboItem[] { FilterComp.BOTH_LIKE, FilterComp.EQUAL, FilterComp.LEFT_LIKE,
				FilterComp.RIGHT_LIKE }, new JTextField(30)), (byte) 0, 3);
		qp.addQueryItem(qi);
		
		qi = createQueryItem("projectno", new FilterComp(new ComboItem[] { FilterComp.BOTH_LIKE, FilterComp.EQUAL, FilterComp.LEFT_LIKE,
				FilterComp.RIGHT_LIKE }, new JTextField(30)), (byte) 0, 3);
		qp.addQueryItem(qi);
		qi = createQueryItem("orderno", new FilterComp(new ComboItem[] { FilterComp.BOTH_LIKE, FilterComp.EQUAL, FilterComp.LEFT_LIKE,
				FilterComp.RIGHT_LIKE }, new JTextField(30)), (byte) 0, 3);
		qp.addQueryItem(qi);
		qi = createQueryItem("buildno", new FilterComp(new ComboItem[] { FilterComp.BOTH_LIKE, FilterComp.EQUAL, FilterComp.LEFT_LIKE,
				FilterComp.RIGHT_LIKE }, new JTextField(30)), (byte) 0, 3);
		qp.addQueryItem(qi);
		
		qi = createQueryItem("status", ObjectFactory.createSfkyComBox(), (byte) 0, 3);
		
		qp.addQueryItem(qi, true, 0);
		return qp;
	}
	
	/**
	 * Builds a query item whose condition text is "fieldA-fieldB<fieldC". The yellow label shows
	 * the same comparison using the fields' captions.
	 */
	QueryItem createCompareQueryItem(String description, String fieldA, String fieldB, String fieldC) {
		JLabel tip = new JLabel("即 “" + getString(fieldA) + "”－“" + getString(fieldB) + "”＜“" + getString(fieldC) + "”");
		tip.setBackground(Color.yellow);
		tip.setOpaque(true);
		QueryItem qi = new QueryItem(description, tip, new StringBuilder(String.valueOf(fieldA)).append("-")
				.append(fieldB).append("<").append(fieldC).toString(), 3, 1,
				(byte) 8);
		qi.setExtra(new ExtraCondition2() {

			public boolean containsField() {
				return true;
			}

			// Returns the field string unchanged, so the stored expression itself is used as the
			// condition; the value is ignored.
			public String getExtra(String field, String value) {
				return field;
			}

			public String getExtra(String value) {
				return null;
			}

			public String getFilterDiscription(String field, String value) {
				return "";
			}

		});
		return qi;
	}
	
	/**
	 * Edit dialog for one record; toAdd chooses between insert and update. specialFields records
	 * the inputs added for a category so they can be unbound when the category changes.
	 */
	class IUPane extends EditPaneRoot implements ItemListener
	{
		
		private final JTextField txtBarcode = new LimitedField(31, 30);
		private JTabbedPane inputPanes=null;	
		private final EditPaneHelper eph;
		private List<String>specialFields;
		
		IUPane(boolean toAdd) {
			super(toAdd);
			eph=new EditPaneHelper(barCodePane.this);
			specialFields = null;
			// The barcode is the key, so it cannot be edited in update mode.
			if(!toAdd)
				txtBarcode.setEnabled(false);
		}
			
		/**
		 * super.init runs first; the helper then copies map values into the inputs registered
		 * under the matching field names.
		 */
		protected void init(Object newData) {
			super.init(newData);
			Map old=(Map)newData;
			eph.showFieldsValue(old);
	}

	/**
	 * A fresh map is filled from every input registered with the helper, keyed by field name.
	 */
	protected Object getNewData() {
		Map nw = new HashMap();
		eph.fetchFieldsValue(nw);			
		return nw;
	}
	/**
	 * Each field is registered with the helper under its column name and placed on its own line;
	 * ignoreHiddedField is set before any registration.
	 */
	protected JPanel jbInit(AbstractButton cmdSave) {		
		
		ZCFixPanel fp = new ZCFixPanel();
		ZCFixPanel bp = fp;
		eph.ignoreHiddedField = false;
		eph.addFieldInput(bp, KEY, txtBarcode, 1, true);
		bp.newLine();
		JTextField txtCpbh = new JTextField(1);
		eph.addFieldInput(bp, "cpbh", txtCpbh, 1, true);
		bp.newLine();
		
		JTextField txtProjectNo = new JTextField(5);
		eph.addFieldInput(bp, "projectno", txtProjectNo, 5, true);
		bp.newLine();
		
		JTextField txtOrderNo = new JTextField(5);
		eph.addFieldInput(bp, "orderno", txtOrderNo, 5, true);
		bp.newLine();
		JTextField txtBuildNo = new JTextField(5);
		eph.addFieldInput(bp, "buildno", txtBuildNo, 5, true);
		bp.newLine();
		
		JTextField txtHouseType = new JTextField(5);
		eph.addFieldInput(bp, "housetype", txtHouseType, 5, true);
		bp.newLine();
		
		JTextField txtFloorNo = new JTextField(5);
		eph.addFieldInput(bp, "floorno", txtFloorNo, 5, true);
		bp.newLine();
		
		JTextField txtPacketNum = new JTextField(5);
		eph.addFieldInput(bp, "packetnum", txtPacketNum, 5, true);
		bp.newLine();
		JTextField txtPacketIndex = new JTextField(5);
		eph.addFieldInput(bp, "packetindex", txtPacketIndex, 5, true);
		bp.newLine();
		JTextField txtShippingDate = new JTextField(5);
		eph.addFieldInput(bp, "shippingdate", txtShippingDate, 5, true);
		bp.newLine();
		
		
		new TextFieldGroup(new JComponent[] { txtBarcode }, cmdSave);

		return fp.getSubPane();
	}
		
		/**
		 * After a successful insert, the barcode text is selected and focused so the next code can
		 * be typed over it.
		 */
		protected void clear() {			
			txtBarcode.selectAll();
			txtBarcode.requestFocus();
		
		}
		public boolean save(AbstractButton cmdSave) {
			Map d = (Map)getNewData();			
			ObjectFromServlet ofs = null;
				// Only one row is updated even when several are selected. The key is taken from
				// that row, so the request targets its existing barcode.
				if (!toAdd) {//修改
					int[] updatedRows = barCodePane.this.getSelectedRows();
					if (updatedRows.length > 1) {
						updatedRows = new int[] { barCodePane.this.getSelectedRow() };
					}
					for (int i = updatedRows.length - 1; i >= 0; i--) {
						int row = updatedRows[i];
						d.put(barCodePane.KEY,(String) barCodePane.this.getValueAt(row, KEY));
						 
						String barcode = (String) barCodePane.this.getValueAt(row, barCodePane.KEY);
						ofs = SecureAccesser.commitRequest(barCodePane.this.getCatalog(), 39,
								new Object[] { Integer.valueOf(2), d,barcode });
						if (!SecureAccesser.isSuccess(ofs, this)) {
							break;
						}
						// On success the row is patched from the submitted map without reloading
						// the table.
						MainPaneHelper.updateRow(barCodePane.this, d, row);
					}

				} else {//新增
					// "SELECT 2" only tests whether a row exists; a duplicate barcode is rejected
					// before anything is sent.
					String chkSql = new StringBuilder("SELECT 2 FROM ").append(barCodePane.this.tableList).append(" WHERE ").append(KEY).append("=?").toString();
					boolean exists = ClientUtil.checkHasAnyRecord(chkSql, new Object[]{d.get(KEY)});
				      if (exists) {  
				        ZCFixPanel.showMessageDialog(this, new StringBuilder("表中已存在相同 ").append(
				            barCodePane.this.getString(KEY)).append(" 的记录").toString());  
				        this.txtBarcode.requestFocusInWindow();  
				        return false;  
				      }
				  

						ofs = SecureAccesser.commitRequest(barCodePane.this.getCatalog(), 39,new Object[] {
								Integer.valueOf(1), d, d.get(barCodePane.KEY)});
						// On success the new row is appended to the table and the form is cleared
						// for the next entry.
						if (SecureAccesser.isSuccess(ofs, this)) {
							d.put(barCodePane.KEY, d.get(barCodePane.KEY));
							barCodePane.this.addRow(MainPaneHelper.toTableRow(barCodePane.this, d));
							clear();
						}
					
				}
			// True is returned only after a successful update; every insert path ends in false.
			if (!toAdd && ofs.isSuccess()) {
				return true;
			}
			return false;
		
		
		}

		/**
		 * Deselect events are ignored, so each category change is handled once, on its select
		 * event.
		 */
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
				
			// Inputs from the earlier category are unbound first, so their values are no longer
			// collected by getNewData.
			if (specialFields.size() > 0) {// 先清理旧的输入控件
				for (String field : specialFields) {
					eph.putFieldInput(field, null);
				}
				specialFields.clear();
			}
			String wzlb = (String) e.getItem();

			// Each row gives a caption, a data type, a valid-value rule and a field name, in
			// orderIndex order.
			String sql = "SELECT fieldCaption,dataType,validValue,fieldName FROM specialPropertyFields WHERE wzlb=? ORDER BY orderIndex";
			Vector<List> fields = ClientUtil.getSqlResult(sql, new Object[] { wzlb });
			ZCFixPanel sp = new ZCFixPanel();
			for (List<String> row : fields) {
				sp.addComToModel(new JLabel(row.get(0)));
				Component input = createInput(row.get(1).toUpperCase(), row.get(2));
				sp.addComToModel(input, true);
				String field = row.get(3);
				specialFields.add(field);
				eph.putFieldInput(field, input);
				// Each field adds a label and an input, so a new line starts after every four
				// components, which is two fields per line.
				if (sp.getSubPane().getComponentCount() % 4 == 0) {
					sp.newLine();
				}
			}
				// The built panel replaces the content of tab index 1.
				inputPanes.setComponentAt(1, sp.getSubPane());

			return;
		}
		
		/**
		 * dataType arrives in upper case, for example "NUMBER(10,2)". indexLength is the position
		 * after the last '(', or 0 when there is none.
		 */
		private Component createInput(String dataType, String validValue) {

			Component input = null;
			int indexLength = dataType.lastIndexOf('(') + 1;
			// A comma in validValue makes a combo box of the trimmed items, whatever the data
			// type.
			if (validValue.indexOf(',') >= 0) {// 下拉框
				JComboBox cbInput = new JComboBox();
				StringTokenizer st = new StringTokenizer(validValue, ",");
				while (st.hasMoreTokens()) {
					String item = st.nextToken().trim();
					cbInput.addItem(item);
				}
				return cbInput;
			}
			// "NUMBER" also contains "INT", so this test must come before the integer test.
			if (dataType.indexOf("NUM") >= 0) {// 检测数字输入框
				ZCDoubleTextField txtInput = new ZCDoubleTextField();
				// -Float.MAX_VALUE is the most negative float, so by default any value is
				// accepted. A range in validValue replaces it.
				txtInput.setMin(-Float.MAX_VALUE);

				// For "NUMBER(10,2)", indexLength is 7 and the comma is at 9, so the scale is "2",
				// cut before the closing ')'. With no comma, indexOf returns -1, which gives 0 and
				// a scale of 0.
				int indexScaleStart = dataType.indexOf(',', indexLength) + 1;
				if (indexScaleStart > 0) {
					String scale = dataType.substring(indexScaleStart, dataType.length() - 1);
					txtInput.setScale(Integer.parseInt(scale));
				} else {
					txtInput.setScale(0);
				}

				// Either bound may be left out: "~100" sets only the maximum, "5~" only the
				// minimum. Bounds that cannot be parsed are skipped.
				int indexSepOfMinAndMax = validValue.indexOf('~');// 最小值与最大值以 ~ 分隔
				if (indexSepOfMinAndMax >= 0) {
					if (indexSepOfMinAndMax > 0) {
						try {
							txtInput.setMin(ClientUtil.doubleValue(validValue.substring(0, indexSepOfMinAndMax)));// 如果是负数，前面应该是负号。
						} catch (Exception e) {
							// do nothing
						}
					}
					if (indexSepOfMinAndMax < validValue.length() - 1) {
						try {
							txtInput.setMax(ClientUtil.doubleValue(validValue.substring(1 + indexSepOfMinAndMax)));
						} catch (Exception e) {
							// do nothing
						}
					}
				}

				input = txtInput;
			} else if (dataType.indexOf("INT") >= 0) {// 检测整数输入框
				ZCIntTextField txtInput = new ZCIntTextField();
				// Bounds are read as "min~max" in the same way, parsed as long.
				int indexSepOfMinAndMax = validValue.indexOf('~');
				if (indexSepOfMinAndMax >= 0) {
					if (indexSepOfMinAndMax > 0) {
						try {
							txtInput.setMin(Long.parseLong(validValue.substring(0, indexSepOfMinAndMax)));
						} catch (Exception e) {
							// do nothing
						}
					}
					if (indexSepOfMinAndMax < validValue.length() - 1) {
						try {
							txtInput.setMax(Long.parseLong(validValue.substring(1 + indexSepOfMinAndMax)));
						} catch (Exception e) {
							// do nothing
						}
					}
				}

				input = txtInput;
			} else if (dataType.indexOf("DATE") >= 0) {// 日期输入框
				ZCDateTextField txtInput = new ZCDateTextField();
				// A non-empty validValue is used as the date pattern.
				if (validValue.length() > 0) {
					txtInput.setDatePattern(validValue);
				}
				input = txtInput;
			} else {// 文本输入框
				JTextField txtInput = new JTextField(12);
				// For "VARCHAR(20)", indexLength is 8 and the text between it and the last
				// character is "20", so input is capped at 20 characters.
				if (indexLength > 0) {
					String len = dataType.substring(indexLength, dataType.length() - 1);
					txtInput.setDocument(new LimitedSizeDocument(Integer.parseInt(len)));
				}

				input = txtInput;
			}
			return input;
		}
	}
	
	protected Action[]getOtherCommands(){
		
		// The action names importFromExcel by its name, so renaming that method breaks the
		// command.
		Action drwl = new MethodCallAction("导入(I)", this, "importFromExcel");
		return new Action[] { drwl };
		
	}
	/**
	 * Created on the first import and reused afterwards.
	 */
	private DataImportPane importPane;
	
	/**
	 * Sends one finish request per selected row without checking the results, then reloads using
	 * the status 0 condition.
	 */
	protected void doFinish(){
		
		int[]rows = getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			String barcode = (String)getValueAt(rows[i], KEY);
		    SecureAccesser.commitRequest(getCatalog(), 40,
 				       new Object[] { Integer.valueOf(5), barcode });				
		}
	    
		loadData("where status = 0 ");
	}


	/**
	 * Spreadsheet headers are matched by displayed column caption: the key caption maps to KEY,
	 * and every other column caption maps to its field. The maps are built once, so later column
	 * changes are not picked up.
	 */
	public void importFromExcel(ZCAction action) {
		if (importPane == null) {
			Map keys = DataImportPane.createEmptyMap();
			keys.put(getString(KEY), KEY);
			Map columnFieldMap = DataImportPane.createEmptyMap();
			TableColumnModel tcm = mainTable.getColumnModel();
			for (int i = 0; i < tcm.getColumnCount(); i++) {
				TableColumn tc = tcm.getColumn(i);
				String field = (String) tc.getIdentifier();
				if (KEY.equals(field)) {
					continue;
				}
				columnFieldMap.put(getString(field), field);
			}
			importPane = new DataImportPane(this, keys, columnFieldMap, null);
		}
		ZCFixPanel.showWithDialog(this, action.getName(), false, importPane);
	}
	
	public void notifyImportBegin(int cntRowsToImport) {
	}

	/**
	 * The reload goes through invokeLater so it runs on the Swing event thread, whichever thread
	 * reports the end of the import.
	 */
	public void notifyImportEnd(boolean ok, int realRowsCountImported) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				loadData(null);
			}
		});
	}
	/**
	 * A failed request becomes an IllegalStateException carrying the server's returned value; on
	 * success the server's per-line error info is returned.
	 */
	public ErrLineInfo[] startImportData(String[] tableFields, List data, boolean ignoreError) {
		ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(), 37,
				new Object[] { tableFields, data, ignoreError ? Boolean.TRUE : Boolean.FALSE });
		if (!ofs.isSuccess()) {
			throw new IllegalStateException(String.valueOf(ofs.getReturnedValue()));
		}
		return (ErrLineInfo[]) ofs.getReturnedValue();
	}
	

	/**
	 * Collects the barcode of every row whose column "0" holds "1". Rows are scanned from the last
	 * one, so the list is in reverse table order.
	 */
	public List<String> getCheckIDs() {
		List ret = new ArrayList();
		for (int row = mainTableModel.getRowCount() - 1; row >= 0; --row) {
			  
				if ("1".equals(getValueAt(row, "0"))) {
							ret.add(getValueAt(row, KEY));
						}
			}
		return ret;
	}


	public void valueChanged(ListSelectionEvent e) {
	}
	
}
