/*
 * Shows battery cells from sc_cells in a multi-select table and lets users query, delete, bind
 * cells to a pallet by scanning, and batch-edit selected cells. The constructor fixes the columns,
 * sort order and numeric column classes. getQueryPane builds the filter form, and query adds a
 * bound-only condition. doAdd opens IPane, which gathers scanned barcodes into a two-column grid
 * sized from the chosen product and commits them with operation 1. doModify opens UPane, which
 * sends only changed fields for every selected row with operation 2 and then patches those rows in
 * place.
 */
package com.ralvolor.wms.scgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.gui.CaseConvertDocument;
import com.ralvolor.wms.gui.MaterialComp;
import com.ralvolor.wms.scgl.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.RowIndexTable;
import com.solrinix.swing.TextFocusGainedListener;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class Cell2F extends MainPaneRoot {

	/**
	 * Deletion keys a row by KEY[0] plus KEY2; KEY[1] is only a displayed and sorted column.
	 */
	private static final String [] KEY = {"tpbh","cfwz"};
	private static final String KEY2 = "cellNo";
	/**
	 * Shared by the query pane and UPane, so both offer the same six status choices.
	 */
	private static final String [] runStatus = {"待分选","正分选","已分选","等待","进行中","完成"};
	public Cell2F() {
		// A ComboItem pairs a column or expression with its header; the OCV3_V1-OCV4_V1 expression
		// is the column later addressed as Y.
		super(new Object[] {  "cpbh",KEY2, "dczt", "classType","runStatus", 
				new ComboItem(KEY[0],"当前存放托盘"),
			    KEY[1], "jrwz","jrsj","zjtpbh","zjcfwz",
			    "zjjrwz", "lksj", "sealed", "capacity4", 
					"capacity6", "capacity8", "capacity10", "capacity", 
					"OCV3_V0", "OCV3_V1", "OCV4_V1", new ComboItem("OCV3_V1-OCV4_V1 Y","OCV3-OCV4"),
					 "OCV3_Write_Time", "OCV4_Write_Time", "SD_Time", "OCV4_V2", 
					 "DCIR_Judgement_0", "DCIR_Judgement", "scsj", "zjsmsj", "zjsmwz", "cldm", "frcs" },
				"sc_cells", new boolean[] { true, false, true, false,false, true }, null);

		orderFilter = "ORDER BY tpbh,cfwz";
		setCatalog(Catalog.YEWU_SCGL);
		setOpr(Constant.OPR_MT_SC_CELLS);
		setMultiSelectionEnabled(true);
		// The first load shows only rows whose dczt is empty.
		initFilter = "dczt IS NULL";
		// 使排序按值大小排序而非字符大小排序
		mainTableModel.setColumnClass(getModelIndexColumn("OCV3_V1"), Number.class);
		mainTableModel.setColumnClass(getModelIndexColumn("OCV4_V1"), Number.class);
		mainTableModel.setColumnClass(getModelIndexColumn("Y"), Number.class);
		mainTableModel.setColumnClass(getModelIndexColumn("DCIR_R"), Number.class);
		mainTableModel.setColumnClass(getModelIndexColumn("OCV4_V2"), Number.class);
		mainTableModel.setColumnClass(getModelIndexColumn("SD_Time"), Number.class);
	}
	@Override
	public void loadData(Object arg) {
		if(qd==null) doQuery();
	}
	@Override
	public void query(String keyValue, String dept) {
		// keyValue is placed as written while dept is quoted, so keyValue must be a column name;
		// for example keyValue cellNo with dept AB1 gives cellNo='AB1' AND isBinding='Y'.
		String filter = keyValue+"="+quoteLiteral(dept)+" AND isBinding='Y'";
		query(new QueryEvent(filter));
	}
	private static String quoteLiteral(String value) {
		// Doubles embedded quotes and turns null into an empty literal, so O'Neil becomes
		// 'O''Neil' and null becomes ''.
		return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
	}
	/**
	 * 取得查询面板
	 * @return QueryPane
	 */
	@Override
	protected QueryPane getQueryPane(){		
		QueryPane qp = new QueryPane();
		QueryItem qi = null;
		qi = createQueryItem(KEY2,ObjectFactory.createLpxxInputField(),(byte) 0, 3);qi.setHasNullValue(false);
		qp.addQueryItem(qi);
		// 托盘号和库位
		qi = createQueryItem(KEY[0],new FilterComp(new ComboItem[] { FilterComp.BOTH_LIKE, FilterComp.EQUAL }), (byte) 0,3);
		qp.addQueryItem(qi);
		qi = createQueryItem("jrwz",new FilterComp(new ComboItem[] { FilterComp.LEFT_LIKE, FilterComp.EQUAL,FilterComp.NULL }), (byte) 0,3);
		qp.addQueryItem(qi);
		qi = createQueryItem("zjtpbh", new FilterComp(new ComboItem[] { FilterComp.BOTH_LIKE, FilterComp.EQUAL }), (byte) 0,3);
		qp.addQueryItem(qi);qi = createQueryItem("zjjrwz", new FilterComp(new ComboItem[] { FilterComp.LEFT_LIKE, FilterComp.EQUAL }), (byte) 0,3);
		qp.addQueryItem(qi);qi = new QueryItem(new ComboItem[]{new ComboItem("OCV3_Write_Time",getString("OCV3_Write_Time")),new ComboItem("OCV4_Write_Time",getString("OCV4_Write_Time")),new ComboItem("lksj",getString("lksj")),
				new ComboItem("jrsj",getString("jrsj")),new ComboItem("scsj",getString("scsj")),new ComboItem("zjsmsj",getString("zjsmsj"))},ObjectFactory.getDefaultRangeTime());
		qp.addQueryItem(qi);qi = new QueryItem(new ComboItem[]{new ComboItem("cldm",getString("cldm")),new ComboItem(KEY2,getString(KEY2)),new ComboItem("cpbh",getString("cpbh"))},
				new FilterComp(new ComboItem[] { FilterComp.EQUAL, FilterComp.BOTH_LIKE, FilterComp.NULL }));
		qp.addQueryItem(qi);
		ZCComboBox cbClassType = ObjectFactory.createDmMcComboBox("sc_cells.classType");
		// The blank entry is added only when there is more than one code, and it is selected so
		// the form opens with no classType value picked.
		if (cbClassType.getItemCount() > 1) {
			cbClassType.insertItemAt("", "", 0);
			cbClassType.setSelectedIndex(0);
		}qi = createQueryItem("classType", cbClassType, (byte) 0);
		qp.addQueryItem(qi, 0);
		qi = new QueryItem("绑定",  new ZCComboBox(new String[]{"Y","N"},new String[]{"是","否"}),"isBinding");
		qi.setDefaultSelected(true);
		// Binding and runStatus are added as preselected items at position 0, ahead of the others.
		qp.addQueryItem(qi, true,0);
		JComboBox cbDczt = ObjectFactory.createZlztComboBox();
		qi = createQueryItem("dczt", cbDczt, (byte) 0);
		qp.addQueryItem(qi, 0);
		JComboBox cbRunStatus = new JComboBox(runStatus);
		qi = createQueryItem("runStatus", cbRunStatus, (byte) 0);
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi, true,0);
		qi = createQueryItem("zjsmwz", new FilterComp(new ComboItem[] { FilterComp.RIGHT_LIKE,FilterComp.LEFT_LIKE, FilterComp.EQUAL,FilterComp.NULL }), (byte) 0,3);
		qp.addQueryItem(qi);
		return qp;
	}
	protected void initColumnRender() {
		setColumnRenderer("dczt", ObjectFactory.createDmMcRenderer("sc_cells.dczt"));
		setColumnRenderer("classType", ObjectFactory.createDmMcRenderer("sc_cells.classType"));
		setColumnRenderer("sealed", ObjectFactory.createSfkyRenderer());
	}
	protected void doAdd() {
		IPane pane = new IPane(true);
		pane.showDialog(getInsertTitle(), false);
	}    
	protected void doModify() {
		UPane pane = new UPane();
		Map old = MainPaneHelper.constructSelectedRow(this);
		
		pane.init(old);
		pane.showDialog("批量修改选定行", true);
	}
	protected void doDelete() {
		int[] rows = getSelectedRows();
		Map d = new HashMap();
		// Walks the selection from the end, so removing a row never shifts the indices of rows
		// still to be deleted.
		for (int i = rows.length - 1; i >= 0; i--) 	{
			int row = rows[i];
			d.put(KEY[0], getValueAt(row, KEY[0]));
			d.put(KEY2, getValueAt(row,  KEY2));
			
			// Confirmation is asked once, on the first pass; declining deletes nothing.
			if (i == rows.length - 1) if (!ZCFixPanel.isSure(this, getDeleteTitle())) break;
			
			// The same map is overwritten for each row; a failed request stops the loop, and rows
			// already deleted stay removed.
			if (!request(3, new Object[] { 
					d, new String[] { KEY[0], KEY2 }, getTableList() })) return;
			mainTableModel.removeRow(row);
		}
	}
	
	/**
	 * Scanning dialog that binds a product's cells to one pallet. txtTpxzjs holds the product's
	 * cells-per-pallet, which is the capacity; lblCnt counts scanned cells; lstCells holds them
	 * two per row as index and barcode pairs.
	 */
	class IPane extends EditPaneRoot {
		private final MaterialComp cbCpbh;
		private final JTextField txtTpbh;
		private final JTextField lblCnt;
		private final JTextField txtBarcode;
		private final RowIndexTable lstCells;
		private final EditPaneHelper eph;
		private final JTextField txtTpxzjs;
		public IPane(boolean toAdd) {
			super(toAdd);
			cbCpbh = ObjectFactory.createPmhComp(Cell2F.this);
			txtTpbh = ObjectFactory.createReadableField(12);
			lblCnt = ObjectFactory.createReadableField(3);
			txtBarcode = new JTextField(new CaseConvertDocument("[A-Z0-9\\-]+", 20, Boolean.TRUE), "", 24);
			// The left pair is filled first, one row per cell, up to half the capacity; after that
			// the right pair of each row is filled.
			lstCells = new RowIndexTable(new RWTableModel(new String[] { "序号", "电池条码","序号","电池条码" }, 0));
			eph = new EditPaneHelper(Cell2F.this);
			txtTpxzjs = ObjectFactory.createReadableField(6);
			if (!toAdd) txtTpbh.setEnabled(false);
		}
		
		protected Object getNewData() {
			Map nw = new HashMap();
			nw.put("cpbh", cbCpbh.getSelectedItem());
			eph.fetchFieldsValue(nw);
			return nw;
		}
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp = new ZCFixPanel();
			// Picking a product fills txtTpxzjs with its tpxl value, which every capacity check
			// below parses or compares as text.
			cbCpbh.setOtherFieldsToFetch("tpxl");cbCpbh.showOtherFieldValueOn(txtTpxzjs);
			cbCpbh.addComToModel(new JLabel(ClientUtil.getString("tpxl")));
			cbCpbh.addComToModel(txtTpxzjs);
			fp.addComToModel(cbCpbh.getSubPane(), 5, true); fp.newLine();
			txtBarcode.enableInputMethods(false);
			JLabel lbl= new JLabel("条码(A)");
			lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
			lbl.setLabelFor(txtBarcode);
			fp.addComToModel(lbl); fp.addComToModel(txtBarcode, 1, true); 
			txtTpbh.setForeground(Color.BLUE);
			eph.addFieldInput(fp, KEY[0], txtTpbh, 1, false);
			Font x = lblCnt.getFont();
			x = x.deriveFont(x.getSize()*2.0f);
			lblCnt.setFont(x);
			lblCnt.setForeground(Color.BLUE);
			lblCnt.setDisabledTextColor(Color.BLUE);
			lblCnt.setText(Integer.toString(0));
			lblCnt.setHorizontalAlignment(SwingConstants.CENTER);
			fp.addComToModel(new JLabel("已扫描电池个数")); fp.addComToModel(lblCnt, false);
			fp.newLine();
			try {
				// Shows half the capacity as visible rows; when no product is chosen yet, the
				// parse fails and only the selected item is printed.
				lstCells.setVisibleRowCount(Integer.parseInt(txtTpxzjs.getText())/2);
			} catch (NumberFormatException e) {
				System.out.println(cbCpbh.getSelectedItem());
			}lstCells.setOrderable(false);
			fp.addComToModel(new JScrollPane(lstCells), 6, 1, 1);
			txtBarcode.addActionListener(this);
			txtBarcode.putClientProperty("solrinixEnterDefault", Boolean.FALSE);
			txtBarcode.addFocusListener(TextFocusGainedListener.SINGLETON);
			return fp.getSubPane();
		}
		
		public void actionPerformed(ActionEvent e) {
			if(e.getSource()==txtBarcode) {
				String code = txtBarcode.getText().trim();
				if(code.length()<=0) return;
				// Selecting the text lets the next scan overwrite it.
				txtBarcode.selectAll();
				if(ClientUtil.isValidSalverNo(code)){
					// A pallet that already has a bound record with sywz or jrwz set is rejected.
					if(ClientUtil.checkHasAnyRecord("SELECT 2 FROM sc_cells WHERE tpbh=? AND isBinding='Y' AND (sywz IS NOT NULL OR jrwz IS NOT NULL)",code)){
						ZCFixPanel.showMessageDialog(this, "此托盘已经有组盘记录", 0);return;
					} else if (!code.equals(txtTpbh.getText()) && lstCells.getRowCount()>0 && txtTpbh.getText().length()>1){
						ZCFixPanel.showMessageDialog(this,"请确认保存前一托盘！如果前一次托盘确实扫入错误，则关闭重来。");return;
					} else txtTpbh.setText(code);
					// Scanning the pallet after all cells are in saves at once, because the
					// counter text equals the capacity text.
					if(txtTpxzjs.getText().equals(lblCnt.getText())){
						save(null);
					}return;
				}else if (ClientUtil.isValidBatchNo(null,code)){
					RWTableModel lm = (RWTableModel)lstCells.getModel();
					String x = code; int n = lm.getRowCount(); int i;
					// An existing barcode is looked for in both pairs of every row.
					for (i = 0; i < n; i++) {
						for(int j=1;j<4;j+=2) {
							Object no = lm.getValueAt(i, j);
							if (no == null) continue;if (!x.equals(no)) continue;
							// The first rescan only selects the cell; rescanning a selected cell
							// offers removal, which empties the barcode slot but keeps its row and
							// index so the slot can be refilled.
							if(!lstCells.isRowSelected(i)){
								lstCells.changeSelection(i, j, false, false);
							} else {
								if(ZCFixPanel.isSure(txtBarcode, "是否删除已扫条码")){
									lm.setValueAt(null, i, j);
									lblCnt.setText(Integer.toString(Integer.parseInt(lblCnt.getText())-1));
								}
							}return;
						}
					} int cnt;
					int maxCnt;cnt=0;
					try {
						maxCnt = Integer.parseInt(txtTpxzjs.getText());
					} catch (NumberFormatException ex) {
						ZCFixPanel.showMessageDialog(this, "请先选择产品型号");return;
					}
					// With n rows already at half the capacity, no new row is added and an empty
					// slot must be reused; with capacity 8 this happens once there are 4 rows.
					if(n>=maxCnt/2){ 
						for (i = 0; i < n; i++) {
							Object no = lm.getValueAt(i, 3);
							// A left slot emptied by a removal is refilled under its own number.
							if (lm.getValueAt(i, 1) == null) {
								cnt=i+1;
								lm.setValueAt(x, i, 1);
								lstCells.changeSelection(i, 1, false, false);
								break;
							}
							if (no == null) {
								// A right slot is numbered after all left slots: with capacity 8
								// and 4 rows, row 0 becomes 5 and row 2 becomes 7.
								cnt=n+(i+1);
								lm.setValueAt(cnt,i,2);
								lm.setValueAt(x, i, 3);
								lstCells.changeSelection(i, 3, false, false);
								break;
							}
						}if(cnt==0){
							ZCFixPanel.showMessageDialog(this,"超过最大数量");return;
						}
					} else {
						Object [] os = new Object[4];
						// Here i equals n because the search loop ran to the end, so with 2 rows
						// the new cell is numbered 3.
						os[0] = new Integer(cnt = i + 1); os[1] = x;
						lm.addRow(os);
						lstCells.changeSelection(cnt - 1, 0, false, false);
					}
					// Locks the product, and with it the capacity, once a cell is listed.
					cbCpbh.setEnabled(false); 
					// The count shown goes up by one for each new cell.
					lblCnt.setText(Integer.toString(Integer.parseInt(lblCnt.getText())+1));
					return;
				}
				ZCFixPanel.showMessageDialog(this, "输入的"+Cell2F.this.getString("lpxx")+code+"不合要求");
				return;
			}
			super.actionPerformed(e);
		}
		protected void clear() {
			txtBarcode.setText(null);
			txtBarcode.requestFocus();
			((DefaultTableModel) lstCells.getModel()).setNumRows(0);
			lblCnt.setText(Integer.toString(0));
		}
		public boolean save(AbstractButton cmdSave) {
			TableModel lm = lstCells.getModel();
			int n = lm.getRowCount();
			// The counter text must equal the capacity text before anything is checked further.
			if(txtTpxzjs.getText().equals(lblCnt.getText()) ){ 
			} else {
				txtBarcode.requestFocus(); return false;
			}
			Map d = (Map)getNewData();
			String tph = (String)d.get("tpbh");
			if (ClientUtil.isNull(tph)) {
				txtBarcode.requestFocus(); return false;
			}List cells = new ArrayList(n*2);
			for (int i = 0; i < n; i++) {
				for(int j=1;j<4;j+=2) {
					Object id = lm.getValueAt(i, j);
					if (id != null) cells.add(new Object[] { lm.getValueAt(i, j-1), id });
				}
			}if (!txtTpxzjs.getText().equals(Integer.toString(cells.size()))) {
				txtBarcode.requestFocus(); return false;
			}
			d.put("cells", cells);
			ObjectFromServlet ofs = null;
			// Operation 1 inserts and operation 2 modifies.
			ofs = Cell2F.this.commitRequest(toAdd ? 1
					: 2, new Object[] { d });
			if (SecureAccesser.isSuccess(ofs, this)) {
				// On success the table is reloaded for just this pallet and the grid is cleared
				// for the next one.
				Cell2F.this.query(new QueryEvent("tpbh=" + quoteLiteral(tph)));  // 以刷新数据 
				clear();
			}if(!toAdd && ofs.isSuccess()) return true;
			return false;
		}
	}
	/**
	 * Batch editor for the selected rows: the form starts from the values of the row built in
	 * doModify, and only fields the user changed are sent.
	 */
	class UPane extends EditPaneRoot {
		private final EditPaneHelper eph;
		UPane() {
			eph = new EditPaneHelper(Cell2F.this);
		}
		protected void init(Object newData) {
			super.init(newData);
			Map old = (Map)newData;eph.showFieldsValue(old);
		}
		protected Object getNewData() {
			Map d = new HashMap();
			eph.fetchFieldsValue(d);
			// param holds the map passed to init; removing equal entries leaves only the changed
			// fields.
			Map old = (Map) param;
			ClientUtil.removeEqualEntries(d, old);
			return d;
		}
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp = new ZCFixPanel();
			eph.addFieldInput(fp,"runStatus",new JComboBox(runStatus),1,true); fp.newLine();
			eph.addFieldInput(fp,"zjsmwz",new JTextField(12),1,true); fp.newLine();
			eph.addFieldInput(fp,"tpbh",ObjectFactory.createPalletNoInput(),1,true); fp.newLine();
			return fp.getSubPane();
		}
		public boolean save(AbstractButton cmdSave) {
			HashMap nw = (HashMap) getNewData();
			// An empty map means no field differs from the starting values.
			if (nw.size() <= 0) {
				ZCFixPanel.showMessageDialog(this, "未修改任何记录");
				return false;
			} int[] rows = Cell2F.this.getSelectedRows();
			// The cellNo of every selected row goes with the request, so one change applies to all
			// of them.
			String[] cells = new String[rows.length];for(int i=0;i<rows.length;i++){
				int row = rows[i];
				cells[i] = Cell2F.this.getStringValueAt(row, KEY2);
			}
			nw.put("cells", cells);
			ObjectFromServlet ofs = Cell2F.this.commitRequest(2, new Object[] { nw });
			if (SecureAccesser.isSuccess(ofs, this)) {
				// Patches each selected row in the table instead of querying again.
				for (int row : rows) {
					MainPaneHelper.updateRow(Cell2F.this, nw, row);
				}
			}
			return ofs.isSuccess();
		}
	}
	
}
