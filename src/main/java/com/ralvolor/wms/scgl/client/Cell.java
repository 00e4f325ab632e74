/*
 * Lists rows of the sc_cells table in a filterable, multi-select table and offers the dialogs and
 * commands that change them. IPane builds a new tray by scanning a tray code and cell barcodes
 * into a two-column grid, then saves them all in one request. UPane writes changed dczt and NG
 * values to every selected row, one request per row. doFinish sends pasted test data with the
 * first selected row's tray fields, and doDelete removes selected rows from their tray. The
 * setClassType import and ViewTestDataA, which shows stored test rows for one cellNo, round out
 * the commands.
 */
package com.ralvolor.wms.scgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.tools.sjdr.client.DataImportPane;
import com.usun.tools.sjdr.client.PartialImportTask;
import com.usun.tools.sjdr.data.ErrLineInfo;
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
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Implementing PartialImportTask lets the DataImportPane built in setClassType hand its parsed
 * rows to startImportData and report the end of the run here.
 */
public class Cell extends MainPaneRoot implements PartialImportTask {
	/**
	 * KEY[0] is the tray column and KEY[1] the position column; doDelete identifies a row by
	 * KEY[0] together with KEY2.
	 */
	private static final String[] KEY={"tpbh","cfwz"};
	private static final String	KEY2="cellNo";
	
	public Cell() {
		super(
				new Object[] {
						"cellNo",KEY[1],
						"dczt","runStatus",
						"cpbh",KEY[0],
						"jrwz","jrsj","lksj","zjjrwz",
						"NG_Code","NG",
						"classType","sealed",
						new ComboItem("jccs","检测次数"),
						"frcs",
						"scsj"
				},//列清单
				"sc_cells",
				new boolean[] {true,true,true,true,true,true},
				null
				);
		orderFilter="ORDER BY tpbh,cfwz";
		setCatalog(Catalog.YEWU_SCGL);
		setOpr(Constant.OPR_MT_SC_CELLS);
		cmdText[4]="导入检测数据";
		setMultiSelectionEnabled(true);
		// The first query shows only rows whose dczt is still empty.
		initFilter="dczt IS NULL";
	}
	/**
	 * Queries only while no result is held in qd, so later calls keep the rows already shown.
	 */
	public void loadData(Object param) {
		if(qd==null) doQuery();
	}
	protected Action[] getOtherCommands() {
		return new Action[]{
				new ViewTestDataA(),
				new MethodCallAction("导入等级",this,"setClassType")
				};
	}
	protected QueryPane getQueryPane() {
		QueryPane qp=new QueryPane();
		
		QueryItem qi=createQueryItem(KEY2,ObjectFactory.createLpxxInputField(),(byte)0,3);
		qi.setHasNullValue(false);
		qi.setSelected(true);
		qp.addQueryItem(qi);

		qi=new QueryItem(new ComboItem[]{
				new ComboItem("lksj",getString("lksj")),
				new ComboItem("jrsj",getString("jrsj")),
				new ComboItem("scsj",getString("scsj")),
				new ComboItem("zjsmsj",getString("zjsmsj"))
		},ObjectFactory.getDefaultRangeTime());
		qp.addQueryItem(qi);//查询日期
		qi=createQueryItem(KEY[0],new FilterComp(new ComboItem[]{
				FilterComp.BOTH_LIKE,FilterComp.EQUAL}),(byte)0,3);
		qp.addQueryItem(qi);//托盘号

		qi=createQueryItem("NG_Code",null,(byte)0);
		qp.addQueryItem(qi,0);//NG号
		qi=createQueryItem("NG",ObjectFactory.createDmMcComboBox("sc_cells.NG"),(byte)0);
		qp.addQueryItem(qi,true,0);//不良原因

		// A blank entry is put first and selected only when the code list has more than one item,
		// so the dczt filter starts with no value.
		ZCComboBox cbDczt=ObjectFactory.createDmMcComboBox("sc_cells.dczt");
		if(cbDczt.getItemCount()>1) {
			cbDczt.insertItemAt("","",0);
			cbDczt.setSelectedIndex(0);
		}
		qi=createQueryItem("dczt",cbDczt,(byte)0);
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi,0);
		
		qi=createQueryItem("jrwz",new FilterComp(new ComboItem[]{
				FilterComp.NULL,FilterComp.EQUAL,FilterComp.BOTH_LIKE}),(byte)0);
		qp.addQueryItem(qi);//入托位置
		
		qi=new QueryItem("绑定",new ZCComboBox(
				new String[]{"Y","N"},
				new String[]{"是","否"}
				),"isBinding");
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi,true,0);//是否绑定
		
		return qp;
	}	
	protected void initColumnRender() {
		setColumnRenderer("dczt",ObjectFactory.createDmMcRenderer("sc_cells.dczt"));
	}
	protected void doAdd() {
		IPane pane=new IPane(true);
		pane.showDialog(getInsertTitle(), false);
	}
	protected void doModify() {
		UPane pane=new UPane();
		// The selected row's values become the pane's param, which UPane.getNewData compares
		// against to find the fields the user changed.
		Map old=MainPaneHelper.constructSelectedRow(this); 
		pane.init(old);
		pane.showDialog("批量修改选定行", true);
	}
	/** 粘贴RD开头的检测数据，随选定行的托盘信息一起提交保存 */
	protected void doFinish() {
		JTextArea txtInput=new JTextArea(20,100);
		txtInput.setWrapStyleWord(false);
		txtInput.setLineWrap(true);
		if(!ZCFixPanel.isSure(this,
				new JScrollPane(txtInput),"粘贴检测数据后确认")) return;
		String data=txtInput.getText().trim();
		if(!data.startsWith("RD")) {
			ZCFixPanel.showMessageDialog(this, "检测数据应该是RD字符开头");
			return;
		}
		// Only the lead selected row supplies the tray fields, even when several rows are
		// selected.
		int row=getSelectedRow();
		Map d=new HashMap();
		d.put(KEY[0],getValueAt(row,KEY[0]));
		d.put("cpbh",getValueAt(row,"cpbh"));
		d.put("jrwz",getValueAt(row,"jrwz"));
		d.put("zjjrwz",getValueAt(row,"zjjrwz"));
		d.put("tpbh",getValueAt(row,"tpbh"));
		// The pasted text is sent as bytes in the platform default charset.
		d.put("data",data.getBytes());
		if(request(5,new Object[]{d})) {
			ZCFixPanel.showMessageDialog(this, "保存成功");
		}
	}
	/** 从托盘中删去选定的电池 */
	protected void doDelete() {
		// Walks the selection from the last row back, so removing a model row never shifts the
		// index of a row still to be handled.
		int[] rows=getSelectedRows();
		Map d=new HashMap();
		for(int i=rows.length-1;i>=0;i--) {
			int row=rows[i];
			d.put(KEY[0], getValueAt(row,KEY[0]));
			d.put(KEY2, getValueAt(row,KEY2));
			// The confirmation is asked only on the first pass; declining stops before any
			// request, but a later failed request returns and leaves rows removed earlier in the
			// loop removed.
			if(i==rows.length-1&&!ZCFixPanel.isSure(this, getDeleteTitle())) break;
			if (!request(3,new Object[] {d,new String[] {KEY[0],KEY2},getTableList()}))
				return;	
			mainTableModel.removeRow(row);
		}
	}
	
	/**
	 * Built on the first setClassType call and reused afterwards.
	 */
	private DataImportPane importPane;
	/** 按电池条码导入电池等级 */
	public void setClassType(ZCAction action) {
		if(importPane==null) {
			// Matches the file column titled like KEY2 to the key field and the column titled like
			// classType to the field to update.
			Map keys=DataImportPane.createEmptyMap();
			keys.put(getString(KEY2),KEY2);
			
			Map columnFieldMap=DataImportPane.createEmptyMap();
			columnFieldMap.put(getString("classType"),"classType");

			importPane=new DataImportPane(this,keys,columnFieldMap,null);
			importPane.不允许选择行范围();
		}
		ZCFixPanel.showWithDialog(this, action.getName(),false, importPane);
	}
	
	public void notifyImportBegin(int cntRowsToImport) {
		
	}
	public void notifyImportEnd(boolean ok, int realRowsCountImported) {
		// invokeLater makes the table refresh run on the Swing event dispatch thread.
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				doRefresh();
			}
		});
	}
	public ErrLineInfo[] startImportData(String[] tableFields,List data,boolean ignoreError) {
		// Sends the field names, the row list and the ignoreError flag; a failed reply becomes an
		// IllegalStateException carrying the returned value as text, and a successful one is cast
		// to the error lines.
		ObjectFromServlet ofs=SecureAccesser.commitRequest(
				getCatalog(),
				Constant.OPR_IMPORT_CELL_DATA,new Object[]{
					tableFields,data,ignoreError?Boolean.TRUE:Boolean.FALSE
					}
				);
		if(!ofs.isSuccess()) {
			throw new IllegalStateException(String.valueOf(ofs.getReturnedValue()));
		}
		return (ErrLineInfo[])ofs.getReturnedValue();
	}
	
	/**
	 * Scanning dialog: columns 1 and 3 hold barcodes, columns 0 and 2 their running numbers, and
	 * lblCnt counts placed barcodes against the capacity shown in txtTpxzjs.
	 */
	class IPane extends EditPaneRoot {
		private final MaterialComp cbCpbh=ObjectFactory.createPmhComp(Cell.this);
		private final JTextField txtTpbh=ObjectFactory.createReadableField(12),
							lblCnt=ObjectFactory.createReadableField(3),
							txtBarcode=new JTextField(
									new CaseConvertDocument("[A-Z0-9\\-]+",20,Boolean.TRUE),"",24
									);
		
		private final RowIndexTable lstCells=new RowIndexTable(
				new RWTableModel(
						new String[]{"序号","电池条码","序号","电池条码"}, 0
						)
				);
		private final EditPaneHelper eph=new EditPaneHelper(Cell.this);
		/**
		 * Shows the tpxl value fetched with the chosen product, used as the number of cells one
		 * tray must hold.
		 */
		private final JTextField txtTpxzjs;
		public IPane(boolean toAdd) {
			super(toAdd);
			this.txtTpxzjs=ObjectFactory.createReadableField(6);
			if(!toAdd) {
				txtTpbh.setEnabled(false);//修改时不允许改托盘编号
			}
		}
		
		protected Object getNewData() {
			Map nw=new HashMap();
			nw.put("cpbh", cbCpbh.getSelectedItem());
			eph.fetchFieldsValue(nw);
			return nw;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp=new ZCFixPanel();
			
			cbCpbh.setOtherFieldsToFetch("tpxl");
			
			cbCpbh.showOtherFieldValueOn(txtTpxzjs);
			cbCpbh.addComToModel(new JLabel(ClientUtil.getString("tpxl")));
			cbCpbh.addComToModel(txtTpxzjs);
			fp.addComToModel(cbCpbh.getSubPane(),5,true);//产品型号
			fp.newLine();
			txtBarcode.enableInputMethods(false);
			JLabel lbl=new JLabel("条码(A)");
			lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
			lbl.setLabelFor(txtBarcode);
			fp.addComToModel(lbl);
			fp.addComToModel(txtBarcode,1,true);
			txtTpbh.setForeground(Color.BLUE);
			eph.addFieldInput(fp, KEY[0], txtTpbh, 1,false);//托盘标号
			Font x=lblCnt.getFont();
			x=x.deriveFont(x.getSize()*2.0f);
			lblCnt.setFont(x);
			lblCnt.setForeground(Color.BLUE);
			lblCnt.setDisabledTextColor(Color.BLUE);
			lblCnt.setText(Integer.toString(0));
			lblCnt.setHorizontalAlignment(JTextField.CENTER);
			fp.addComToModel(new JLabel("已扫描电池个数"));
			fp.addComToModel(lblCnt,false);
			fp.newLine();
			try {
				// Each row shows two cells, so a capacity of 20 asks for 10 visible rows; a
				// non-numeric capacity leaves the default and only prints the selection.
				lstCells.setVisibleRowCount(Integer.parseInt(txtTpxzjs.getText())/2);
			} catch(NumberFormatException e) {
				System.out.println(cbCpbh.getSelectedItem());
			}
			lstCells.setOrderable(false);
			fp.addComToModel(new JScrollPane(lstCells),6,1,1);
			
			txtBarcode.addActionListener(this);
			txtBarcode.putClientProperty("solrinixEnterDefault",Boolean.FALSE);
			txtBarcode.addFocusListener(TextFocusGainedListener.SINGLETON);
			
			return fp.getSubPane();
		}
		public void actionPerformed(ActionEvent e) {
			if(e.getSource()==txtBarcode) {
				String code=txtBarcode.getText().trim();
				if(code.length()<=0) return;
				// Selecting the text lets the next scan replace it.
				txtBarcode.selectAll();
				if(ClientUtil.isValidSalverNo(code)) {//扫描的是托盘号
					//已绑定且有位置的托盘不允许再组盘
					if(ClientUtil.checkHasAnyRecord("SELECT 2 FROM sc_cells WHERE tpbh=? AND isBinding='Y' "
							+ "AND (sywz IS NOT NULL OR jrwz IS NOT NULL)",
							code)) {
						ZCFixPanel.showMessageDialog(this, "此托盘已经有组盘记录", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// Switching to another tray code is refused while cells are scanned under a
					// tray code already entered.
					if(!code.equals(txtTpbh.getText())&&lstCells.getRowCount()>0
							&& txtTpbh.getText().length()>1) {
						ZCFixPanel.showMessageDialog(this, "请确认保存前一托盘！"
								+"如果前一次托盘确实扫入错误，则关闭重来。");
						return;
					}
					txtTpbh.setText(code);
					// Scanning the tray after all cells are placed saves at once.
					if(txtTpxzjs.getText().equals(lblCnt.getText())) {
						save(null);
					}
				} else {
					if(ClientUtil.isValidBatchNo(null,code)) {
						RWTableModel lm=(RWTableModel)lstCells.getModel();
						final String x=code;int n=lm.getRowCount();
						int i;
						for(i=0;i<n;i++) {
							// Looks at both barcode columns; a repeat scan first selects the
							// existing cell, and a second repeat while it is selected offers to
							// clear that slot and lowers the count.
							for(int j=1;j<4;j+=2) {//JM号
								Object no=lm.getValueAt(i,j);
								if(no!=null&&x.equals(no)) {
									if(!lstCells.isRowSelected(i)) {
										lstCells.changeSelection(i, j,false,false);
									} else if(ZCFixPanel.isSure(txtBarcode, "是否删除已扫条码")){
										lm.setValueAt(null, i, j);
										lblCnt.setText(Integer.toString(Integer.parseInt(lblCnt.getText())-1));
									}
									return;//toggle selection
								}
							}
						}
						int maxCnt,cnt=0;
						try {
							// Without a chosen product there is no capacity, so the scan is
							// refused.
							maxCnt=Integer.parseInt(txtTpxzjs.getText());
						} catch(NumberFormatException ex) {
							ZCFixPanel.showMessageDialog(this, "请先选择产品型号");
							return;
						}
						// The left column holds up to half the capacity, and later barcodes go
						// into the first empty right-hand slot. With a capacity of 20 and 10 rows,
						// slot i gets the number n+i+1, so row 0 gets 11 and row 9 gets 20. If no
						// slot is empty, cnt stays 0 and the scan is rejected.
						if(n>=maxCnt/2){
							//左列已满，依次填入右列空位
							for(i=0;i<n;i++) {
								Object no=lm.getValueAt(i,3);
								// A left slot emptied by a removal is refilled under its own number.
								if(lm.getValueAt(i,1)==null) {
									cnt=i+1;
									lm.setValueAt(x,i,1);
									lstCells.changeSelection(i,1,false,false);
									break;
								}
								if(no==null) {
									cnt=n+i+1;
									lm.setValueAt(cnt,i,2);
									lm.setValueAt(x,i,3);
									lstCells.changeSelection(i,3,false,false);
									break;
								}
							}
							if(cnt==0) {
								ZCFixPanel.showMessageDialog(this, "超过最大数量");
								return;
							}
						} else {
							// Here i equals n after the search loop, so with 3 rows the new row is
							// numbered 4 and row index 3 is selected.
							Object[] row={cnt=i+1,x,null,null};
							lm.addRow(row);
							lstCells.changeSelection(cnt-1, 0,false,false);
						}
						// The product is locked once a barcode has been placed, so the capacity
						// cannot change mid-tray.
						cbCpbh.setEnabled(false);
						// The label counts the barcodes placed, one more for each. save() compares
						// it with the capacity.
						lblCnt.setText(Integer.toString(Integer.parseInt(lblCnt.getText())+1));
						return;
					}
					ZCFixPanel.showMessageDialog(this, 
							new StringBuilder("输入的").append(Cell.this.getString("lpxx")).append(code).append("不合要求").toString());
				}
			} else
				super.actionPerformed(e);
		}
		/**
		 * Resets the scan field, the grid and the count, ready for the next tray.
		 */
		protected void clear() {
			txtBarcode.setText(null);
			txtBarcode.requestFocus();
			((DefaultTableModel)lstCells.getModel()).setNumRows(0);
			lblCnt.setText(Integer.toString(0));
		}
		public boolean save(AbstractButton cmdSave) {
			final TableModel lm=lstCells.getModel();
			int n=lm.getRowCount();
			// Three checks must all pass: the count label equals the capacity, a tray code is set,
			// and the grid really holds that many barcodes.
			if(!txtTpxzjs.getText().equals(lblCnt.getText())) {
				txtBarcode.requestFocus();
				return false;
			}
			Map d=(Map)getNewData();
			String tph=(String)d.get(KEY[0]);//触发query的，用于缩小查询范围
			if(ClientUtil.isNull(tph)) {
				txtBarcode.requestFocus();
				return false;
			}
			// Each entry pairs a barcode with the number from the column to its left, so a
			// capacity of 20 needs 20 non-empty barcode slots.
			List cells=new ArrayList(n*2);//序号，JM号…
			for(int i=0;i<n;i++) for(int j=1;j<4;j+=2) {//JM号
				Object id=lm.getValueAt(i, j);
				if(id!=null) cells.add(new Object[]{lm.getValueAt(i, j-1),id});
			}
			if(!txtTpxzjs.getText().equals(Integer.toString(cells.size()))){
				txtBarcode.requestFocus();
				return false;
			}
			d.put("cells",cells);
			ObjectFromServlet ofs=null;
			ofs=Cell.this.commitRequest(toAdd?1:2,
				new Object[] {d});
			if(SecureAccesser.isSuccess(ofs, this)) {
				// After a successful save the main table is re-queried for just the saved tray
				// before the grid is cleared.
				Cell.this.query(new QueryEvent("tpbh='" + tph + "'"));
				clear();
			}
			// An add pane always returns false; an edit pane returns the request's success.
			return !toAdd && ofs.isSuccess();
		}
	}
	/**
	 * Batch editor for the dczt and NG columns of the selected rows.
	 */
	class UPane extends EditPaneRoot {
		private final EditPaneHelper eph=new EditPaneHelper(Cell.this);
		protected void init(Object newData) {
			super.init(newData);
			Map old=(Map)newData;
			eph.showFieldsValue(old);
		}
		protected Object getNewData() {
			Map d=new HashMap();
			eph.fetchFieldsValue(d);
			Map old=(Map)param;
			// Fields equal to the selected row's values are dropped, so only real changes are sent
			// and an empty map means nothing changed.
			ClientUtil.removeEqualEntries(d,old);
			return d;
		}
		@SuppressWarnings("unchecked")
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp=new ZCFixPanel();
			
			eph.addFieldInput(fp, "dczt", ObjectFactory.createDmMcComboBox("sc_cells.dczt"), 1,false);
			fp.newLine();
			eph.addFieldInput(fp, "NG", ObjectFactory.createDmMcComboBox("sc_cells.NG"), 1,false);
			fp.newLine();
			
			return fp.getSubPane();
		}

		@Override
		public boolean save(AbstractButton cmdSave) {
			Map nw=(Map)getNewData();
			if(nw.size()<=0) {
				ZCFixPanel.showMessageDialog(this, "未修改任何记录");
				return false;
			}
			ObjectFromServlet ofs=null;
			int[] rows=Cell.this.getSelectedRows();
			// The same map is reused for each selected row with its cellNo and tpbh overwritten; a
			// row is updated in the table only when its own request succeeds, and the return value
			// reflects only the last request.
			for(int row:rows) {
				nw.put("cellNo",Cell.this.getValueAt(row, "cellNo"));
				nw.put("tpbh",Cell.this.getValueAt(row, "tpbh"));
				ofs=Cell.this.commitRequest(2,new Object[] {nw});
				if(SecureAccesser.isSuccess(ofs, this)) {
					MainPaneHelper.updateRow(Cell.this,nw,row);
				}
			}
			return ofs.isSuccess();
		}
	}
	/** 查看选定电池的检测数据 */
	class ViewTestDataA extends ZCAction {
		ViewTestDataA() {
			super("看检测数据(V)");
			// Starts disabled.
			setEnabled(false);
		}
		public void actionPerformed(ActionEvent e) {
			String cellNo=getStringValueAtSelected("cellNo");
			MainPaneRoot msgPane=new MainPaneRoot(new Object[]{
					"jlsj","tpbh","cfwz","recipeNo","PC","kwbh",
					"T1V","T2V","T3V","T2_T3V","stepIndex","stepName","V","I","C","R","CVTime","CVCapicity","TimeConsuming",
					"NG_Code","NG"
			},"",null);
			// The SELECT list comes from the pane's own columns, and rows for the selected cellNo
			// are read from sc_cells_jcjg in jlh order.
			String sql=new StringBuilder("SELECT ").append(msgPane.getFieldList())
			.append(" FROM sc_cells_jcjg WHERE cellNo=? ORDER BY jlh").toString();
			Vector data=ClientUtil.getSqlResult(sql,cellNo);
			// The dialog, titled with the cellNo, opens only when the query returned a result.
			if(data!=null) {
				msgPane.loadDataToTable(data);
				String title=cellNo;
				ZCFixPanel.showWithDialog(Cell.this,title, true,msgPane);
			}
		}
	}
}
