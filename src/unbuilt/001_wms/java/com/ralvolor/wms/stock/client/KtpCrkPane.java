/*
 * Manages empty-pallet instructions stored in table qtzl, each either a store (lx "1") or a
 * retrieve (lx "0"). doAdd asks which type to create and opens InsertPane. For a store, InsertPane
 * takes a pallet number from the keyboard or a scanner, plus a quantity and a cell. For a
 * retrieve, it lists candidate cells from v_kctp, lets the user tick them and caps each quantity
 * at the stock. doModify lets only store instructions change their cell, through UpdatePane. The
 * two execute actions check the selected row's type and status before building an Instruction
 * wrapped in an InstructionFacade for executeInst.
 */
package com.ralvolor.wms.stock.client;

import com.usun.swing.table.BooleanCellEditor;
import com.usun.swing.table.BooleanCellRenderer;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.stock.data.Qtzl;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.scanner.BarCodeReceiver;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.RowIndexTable;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * 空托盘管理。
 */
@SuppressWarnings("unchecked")
public class KtpCrkPane extends InstMainPane implements InstructionExecutable {
	private static final String TYPE_STORE="1";
	private static final String TYPE_RETRIEVE="0";
	private ExecuteAction actionStore, actionRetrieve;
	/**
	 * Its getShow labels supply the button texts in doAdd, and a copy of it feeds the lx query
	 * combo.
	 */
	private final ZCRenderer rdrLx=new ZCRenderer("入库", "出库");

	public KtpCrkPane() {
		// Column sl is shown under its own caption, and the instructions are read from table qtzl.
		super(new Object[] {"zlbh", "zt", "lx", new ComboItem("ckdm", "仓库"),
			"kwbh", "tpbh", "scsj", "wcsj", "ykcs", new ComboItem("sl",	"托盘数量"), "czr", "tpcrk"}, "qtzl", new boolean[] {true, true, true, true, true, true}, "");
		setColumnRenderer("zt", ObjectFactory.createZtRenderer());
		setColumnRenderer("lx", rdrLx);
		ClientUtil.setCkbhColumnCellRenderer(this, "ckdm");
		setCatalog(100);
		setOpr(20);
		// Rows are restricted by ClientUtil.appendYhmFilter on czr and ClientUtil.appendBgckFilter
		// on ckdm, and the newest scsj comes first.
		defaultFilter = ClientUtil.appendBgckFilter(ClientUtil.appendYhmFilter("", "czr"), "ckdm");		//$NON-NLS-1$
		orderFilter = "ORDER BY scsj DESC"; //$NON-NLS-1$
	}

	protected void doAdd() {
		String []options={(String)rdrLx.getShow(TYPE_STORE), (String)rdrLx.getShow(TYPE_RETRIEVE), UIManager.getString("OptionPane.cancelButtonText")}; //$NON-NLS-1$
		int option=	JOptionPane.showOptionDialog(this, "请选择作业类型",
                 getReportTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
                 JOptionPane.QUESTION_MESSAGE, null, options,	options[0]);
		// Button 0 (YES) means store and button 1 (NO) means retrieve; cancel or closing the
		// dialog returns without opening a pane.
		if (option!=JOptionPane.YES_OPTION && option!=JOptionPane.NO_OPTION) { return; }
		String type=(option==JOptionPane.YES_OPTION)? TYPE_STORE: TYPE_RETRIEVE;
		ZCFixPanel.showWithDialog(this, getInsertTitle(), false, new InsertPane(type));
	}

	protected void doModify() {
		if (!checkSelectedUpdatable()) { return; }
		if (!TYPE_STORE.equals(getValueAtSelected("lx"))) { //$NON-NLS-1$
  			ZCFixPanel.showMessageDialog(this, "只能修改入库指令"); //$NON-NLS-1$
			return;
		}
		// Only zlbh, ckdm and kwbh are copied, since UpdatePane edits just the cell and saves by
		// zlbh.
		Qtzl old=new Qtzl();
		old.zlbh=getStringValueAtSelected("zlbh"); //$NON-NLS-1$
		old.ckdm=getValueAtSelected("ckdm"); //$NON-NLS-1$
		old.kwbh=getStringValueAtSelected("kwbh"); //$NON-NLS-1$
		ZCFixPanel.showWithDialog(this, getUpdateTitle(), true, new UpdatePane(old));
	}

	@Override
	protected Action [] getOtherCommands() {
		Action [] ret=new Action[] {
			actionRetrieve=new ExecuteAction(this, "取出(Z)"), //$NON-NLS-1$
			actionStore=new ExecuteAction(this, "送入(H)") //$NON-NLS-1$
		};
		// Both actions are created disabled.
		actionRetrieve.setEnabled(false);
		actionStore.setEnabled(false);
		return ret;
	}

	protected QueryPane getQueryPane() {
		QueryPane qp=super.getQueryPane();
		QueryItem qi;
		int fill=GridBagConstraints.NONE;
		qp.addQueryItem(createQueryItem("lx", new ZCComboBox(rdrLx.copy()), (byte)0), true, fill);
		qi=createQueryItem("kwbh", new FilterComp(new ComboItem [] {FilterComp.EQUAL}), (byte)0, 3); //$NON-NLS-1$
		qp.addQueryItem(qi);
		qi=createQueryItem("tpbh", ObjectFactory.createPalletQueryComp(), (byte)0, 3); //$NON-NLS-1$
		qp.addQueryItem(qi);
		qi=createQueryItem("zlbh", new FilterComp(new ComboItem [] {FilterComp.EQUAL}), (byte)0, 3); //$NON-NLS-1$
		qp.addQueryItem(qi);
		return qp;
	}

	/**
	 * Choosing actionStore requires a store row; any other action requires a row that is not a
	 * store. Both refuse rows whose zt equals Instruction.FINISHED. The cell in kwbh becomes the
	 * instruction's destination for a store and its source for a retrieve.
	 */
	public void executeSelectedInst(Action a) {
		boolean back=(a==actionStore);
		String field;
		if (back) {
			if (!TYPE_STORE.equals(getValueAtSelected("lx"))) {	//$NON-NLS-1$
	  			ZCFixPanel.showMessageDialog(this, "不能在出库指令上操作入库作业");	//$NON-NLS-1$
				return;
			}
			field="zt"; //$NON-NLS-1$
			Object fieldValue=getValueAtSelected(field);
			if (Instruction.FINISHED.equals(fieldValue)) {
	  			ZCFixPanel.showMessageDialog(this, "不允许下发已完成的指令");	//$NON-NLS-1$
				return;
			}
		} else {
			if (TYPE_STORE.equals(getValueAtSelected("lx"))) {	//$NON-NLS-1$
	  			ZCFixPanel.showMessageDialog(this, "不能在入库指令上安排出库作业");	//$NON-NLS-1$
				return;
			}
			field="zt"; //$NON-NLS-1$
			if (Instruction.FINISHED.equals(getValueAtSelected(field))) {
	  			ZCFixPanel.showMessageDialog(this, "不允许下发已完成的指令");	//$NON-NLS-1$
				return;
			}
		}
		Instruction inst=new Instruction();
		// zlbh must parse as an int; otherwise Integer.parseInt throws and nothing is executed.
		inst.setNo(Integer.parseInt(getStringValueAtSelected("zlbh"))); //$NON-NLS-1$
		inst.setType(back? "入库": "整盘出库"); //$NON-NLS-1$ //$NON-NLS-2$
		inst.setCarrier(getStringValueAtSelected("tpbh"));
		StockCell targetCell=new StockCell((String)getValueAtSelected("kwbh")); //$NON-NLS-1$
		if(targetCell==null){
			System.out.println("aaa");
		}
		
		if(back){
			inst.setTo(targetCell);	
		}else{
			inst.setFrom(targetCell);
		}
		// sl is parsed as a decimal and narrowed with shortValue, so "12" gives 12 and any
		// fraction is dropped.
		Number sl=new BigDecimal((String)getValueAtSelected("sl")); //$NON-NLS-1$
		inst.emptySalvers=sl.shortValue();
		// The cell carries one six-value stock row: a label, the pallet count, "2", the
		// instruction number, its creation time and null.
		List kcxx=new ArrayList(1);
		List row=new ArrayList(6);
		row.add("空托盘");
		row.add(sl);	//托盘数量
		row.add("2");
		row.add(getStringValueAtSelected("zlbh"));	//$NON-NLS-1$
		row.add(getStringValueAtSelected("scsj"));	//$NON-NLS-1$
		row.add(null);
		kcxx.add(row);
		targetCell.setKcxx(kcxx);
		InstructionFacade instFasade=new InstructionFacade();
		// The facade writes the status back into column zt of the pane's table for the selected
		// warehouse.
		instFasade.setTable(tableList);
		instFasade.setStatusColumn(field);
		instFasade.setInst(inst);
		instFasade.setCkdm(getValueAtSelected("ckdm")); //$NON-NLS-1$
		System.out.println("tableList:" + tableList);
		System.out.println("field:" + field);
		executeInst(instFasade);
	}

/**********************************************************************************************************************/
	class InsertPane extends EditPaneRoot implements BarCodeReceiver, ItemListener {
		private final Rkkw rkkw=new Rkkw();
		private final JTextField txtSl=new ZCIntTextField(1L, 9999L, 6);
		/**
		 * A read-only field showing the summed stock of the selected retrieve cells.
		 */
		private final JTextField lblZsl = new JTextField(); 
		
		private RWTableModel tmKckw;
		private RowIndexTable tblKckw;
		private QueryPane qp;
		private JButton cmdFetchOutCells;
		private final String type /*1-入库  0-出库*/; 

		InsertPane(String type /*1-入库  0-出库*/ ) {
			this.type = type;
			boolean store=TYPE_STORE.equals(type);
			// For a retrieve, the pallet and quantity fields are disabled because their values
			// come from the cell table.
			if (store) { openScanner(); } else { rkkw.getTxtTpbh().setEnabled(false); txtSl.setEnabled(false); }
			rkkw.clear();
		}

		public boolean save(AbstractButton cmdSave) {
			// The pallet number is only validated when its field is actually placed on the panel;
			// jbInit leaves it out when the tpbh column is hidden.
			if (TYPE_STORE.equals(type) && rkkw.getTxtTpbh().getParent()!=null && !ClientUtil.isValidSalverNo(rkkw.getTpbh())) {
				ZCFixPanel.showMessageDialog(this, "您输入的托盘号不合要求");
				rkkw.getTxtTpbh().requestFocus();
				return false;
			}
			List nw=(List)getNewData();
			if(nw.size()==0) return false;
			ObjectFromServlet ofs=KtpCrkPane.this.commitRequest(1, new Object [] { nw });
			// A null reply is reported as no cell being arranged.
			if (ofs.getReturnedValue()!=null) {
				if (ofs.isSuccess()) {
					// After a successful store, the pallet field is cleared and the used cell is
					// dropped from the combo, ready for the next pallet.
					if(TYPE_STORE.equals(type)){
						rkkw.getTxtTpbh().setText(null);
						rkkw.removeSelectedCell(rkkw.getSelectedItem(false));
						rkkw.getTxtTpbh().requestFocus();						
					}
					KtpCrkPane.this.doRefresh();
				} else {
					ZCFixPanel.showMessageDialog(this, ofs.getReturnedValue());
				}
			} else {
				ZCFixPanel.showMessageDialog(this, "未安排库位");
			}
			// True only for a successful retrieve; a store always answers false.
			return (ofs.isSuccess() && type.equals(TYPE_RETRIEVE));
		}

		/**
		 * 获得新的数据行。
		 */
		protected Object getNewData() {
			Object ckdm=rkkw.getCbCkdm().getSelectedItem();
			List qtzls=new ArrayList(1);
			if (!TYPE_STORE.equals(type)) {
				int rowCount=tmKckw.getRowCount();
				if (rowCount==0) { 
					loadRetreivableCells(); 
				}
				// Rows are read bottom to top. A row counts only when column 0 holds "1", and rows
				// whose quantity is 0 are skipped. The remaining columns are read in order: kwbh,
				// tpbh, sl, ykcs.
				for (int row=rowCount-1; row>=0; row--) {
					int j=0;
					if ("1".equals(tmKckw.getValueAt(row, j++))) {
						Qtzl one=new Qtzl();
						one.ckdm=ckdm;
						one.kwbh=(String)tmKckw.getValueAt(row, j++);
						one.tpbh=(String)tmKckw.getValueAt(row, j++);
						one.sl=(String)tmKckw.getValueAt(row, j++);
						if(ClientUtil.intValue(one.sl)==0) continue;
						one.ykcs=(String)tmKckw.getValueAt(row, j++);
						one.lx=TYPE_RETRIEVE;
						one.czr=PurviewManager.single.getUser().getYhm();
						qtzls.add(one);
					}
				}
				return qtzls;
			} else {
				// A store always yields exactly one Qtzl with ykcs "0".
				Qtzl one=new Qtzl();
				one.ckdm=ckdm;
				one.kwbh=rkkw.getSelectedItem(false);
				one.tpbh=rkkw.getTpbh();
				one.sl=txtSl.getText();
				one.ykcs=Integer.toString(0);
				one.lx=TYPE_STORE;
				one.czr=PurviewManager.single.getUser().getYhm();
				qtzls.add(one);
				return qtzls;
			}
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			// Five columns; count-2 is sl (index 3), the editable quantity, and the last column is
			// the stock count.
			tmKckw=new RWTableModel(new Object [] {"选出", KtpCrkPane.this.getString("kwbh"), KtpCrkPane.this.getString("tpbh"), KtpCrkPane.this.getString("sl"), KtpCrkPane.this.getString("ykcs")}, 0);
			tblKckw=new RowIndexTable(tmKckw);
			// A width of 0 hides the pallet column when the main table hides tpbh.
			if (KtpCrkPane.this.isHideColumn("tpbh")) { tblKckw.setColWidth(2, 0); }
			tmKckw.setCellEditable(tmKckw.getColumnCount()-2, true);
			ZCFixPanel fp=new ZCFixPanel();
			fp.addComToModel(new JLabel(KtpCrkPane.this.getString("ckdm"))); //$NON-NLS-1$
			fp.addComToModel(rkkw.getCbCkdm(), true);
			if (type.equals(TYPE_RETRIEVE)) {
				fp.newLine(1);
				fp.addComToModel(new JLabel("选中库位的库存总数"), 2, true); //$NON-NLS-1$
				fp.addComToModel(lblZsl, true); 
				fp.newLine();
				JPanel southPane=new JPanel(new BorderLayout());
				southPane.add(qp=new QueryPane(), BorderLayout.NORTH);
				southPane.setBorder(BorderFactory.createTitledBorder("可出库位"));	//可出库位
				qp.addQueryItem(rkkw.getQiLine());
				// Adds a range filter on the pallet count to the candidate-cell query.
				RangeIndxPane rangeTpsl = new RangeIndxPane(new ZCIntTextField(2), new ZCIntTextField(2)); 
				qp.addQueryItem(KtpCrkPane.this.createQueryItem("sl", rangeTpsl, (byte) 0));
				qp.add(cmdFetchOutCells=new ZCButton("筛选可出库位(F)"), new GridBagConstraints(0, 4, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				cmdFetchOutCells.addActionListener(this);
				JScrollPane scrollTable=new JScrollPane(tblKckw);
				southPane.add(scrollTable);
				fp.addComToModel(southPane, 4, 1, 1); 
				// Makes the tick column editable.
				tmKckw.setCellEditable(0,  true); 
				tmKckw.addTableModelListener(new CellSelectionChangedLnr());
				tblKckw.setVisibleRowCount(12);
				tblKckw.getColumnModel().getColumn(0).setCellEditor(new BooleanCellEditor());
				tblKckw.getColumnModel().getColumn(0).setCellRenderer(new BooleanCellRenderer());
				tblKckw.getSelectionModel().addListSelectionListener(new TblKckwListSelectionListener());
				tblKckw.adaptAllColWidth();
				rkkw.getCbKwbh().addActionListener(this);
				lblZsl.setEditable(false);
				lblZsl.setBorder(null);				
			} else {
				if (!KtpCrkPane.this.isHideColumn("tpbh")) {
					fp.addComToModel(new JLabel(KtpCrkPane.this.getString("tpbh"))); // $NON-NLS-1$
					fp.addComToModel(rkkw.getTxtTpbh(), true);
				}
				fp.newLine();
				fp.addComToModel(new JLabel(KtpCrkPane.this.getString("sl"))); // $NON-NLS-1$
				fp.addComToModel(txtSl, true);
				fp.addComToModel(new JLabel(KtpCrkPane.this.getString("kwbh"))); // $NON-NLS-1$
				fp.addComToModel(rkkw.getCbKwbh(), true);
				txtSl.setText(Integer.toString(1));
				fp.newLine();
			}
			rkkw.getCbCkdm().addItemListener(this); 
			TextFieldGroup tfg=new TextFieldGroup(txtSl, cmdSave);
			// With config key rkzl.kwbh.input set to "1", the cell combo joins the text-field
			// group used for a store.
			if (type.equals(TYPE_STORE) && "1".equals(ClientUtil.getConfig("rkzl.kwbh.input"))) { 
				tfg.addInput(rkkw.getCbKwbh());
			}
			return fp.getSubPane();
		}
		public void actionPerformed(ActionEvent e) {
			// && binds tighter than ||, so the fetch button always reloads, but the cell combo
			// reloads only for a retrieve.
			if (cmdFetchOutCells==e.getSource() || rkkw.getCbKwbh()==e.getSource() && !TYPE_STORE.equals(type)) {
				loadRetreivableCells();
			} else {
				super.actionPerformed(e);
			}
		}

		
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange()!=ItemEvent.SELECTED) { return; }
				
			if (e.getSource()==rkkw.getCbCkdm()) {
				// A warehouse change clears the candidate table for a store, and reloads it for a
				// retrieve.
				if (TYPE_STORE.equals(type)) {
					tmKckw.setNumRows(0);
				} else {
					loadRetreivableCells();
				}
			} 
		}

		private void loadRetreivableCells() {
			// sl is selected twice: column 3 is the editable quantity and column 4 keeps the stock
			// for capping. NULL leaves every tick cleared.
			String selectStmt="SELECT NULL,kwbh,tpbh,sl,sl FROM v_kctp WHERE ckdm=? ";	//$NON-NLS-1$
			List args=new ArrayList(2);
			args.add(rkkw.getCbCkdm().getSelectedItem());
			String otherFilter=qp.getFilter();
			if (otherFilter.length()>0) {
				selectStmt+=" AND "+otherFilter;
			}
			String ckkw=rkkw.getCbKwbh().getText().trim();
			if (ckkw!=null && ckkw.length()>0) {
				// A six-character entry without '_' is matched exactly; anything else is a prefix,
				// so "A01" becomes LIKE "A01%".
				if (ckkw.length()==6 && ckkw.indexOf('_')<0) {
					selectStmt+=" AND kwbh=?";
					args.add(ckkw);
				} else {
					selectStmt+=" AND kwbh LIKE ?";
					args.add(ckkw+"%");
				}
			}
			// The sort order is read from the sys_SQL_statements row with that ID and added only
			// when it is not null.
			String orderBy=ClientUtil.getSingleField("SELECT SQL_string FROM sys_SQL_statements WHERE ID=?", "空盘出库库位排序");
			if (!ClientUtil.isNull(orderBy)) { 
				selectStmt+="\nORDER BY "+orderBy;
			}
			tmKckw.setDataVector(fetchData(selectStmt, args.toArray()));
			// A single candidate is ticked and selected, and focus moves to save so one keypress
			// confirms it.
			if (tmKckw.getRowCount()==1) {
				tblKckw.changeSelection(0, 0, false, false);
				tmKckw.setValueAt("1", 0, 0);
				cmdSave.requestFocus();
			}
		}

		private Vector fetchData(String selectStmt, Object [] args) {
			// The result is null when SecureAccesser.isSuccess rejects the reply.
			ObjectFromServlet ofs=SecureAccesser.commitRequest(16777214, 1, new Object [] { selectStmt, args });
			if (SecureAccesser.isSuccess(ofs, this)) {
				return (Vector)ofs.getReturnedValue();
			} else {
				return null;
			}
		}

		private class CellSelectionChangedLnr implements TableModelListener {
			/**
			 * Set while this listener writes cells, so its own setValueAt calls are ignored
			 * instead of recursing.
			 */
			private boolean proceeding;
			public void tableChanged(TableModelEvent e) {
				if (proceeding || e.getColumn()<0) { return; }
				proceeding=true;
				JTable target=tblKckw;
				if (e.getColumn()==0) {
					int [] selectedRows=target.getSelectedRows();
					Object value=target.getValueAt(e.getFirstRow(), e.getColumn());
					// Ticking or clearing one row copies that value to every other selected row,
					// but only when several rows are selected.
					if (selectedRows.length>1) {
						for (int i=selectedRows.length-1; i>=0; i--) {
							int row=selectedRows[i];
							if (value==null ? target.getValueAt(row, e.getColumn())!=null : !value.equals(target.getValueAt(row, e.getColumn()))) {
								target.setValueAt(value, row, e.getColumn());
							}
						}
					}
				} else if (e.getColumn()==target.getColumnCount()-2) {
					String sl = (String)target.getValueAt(e.getFirstRow(), e.getColumn());
					String kcs=(String)target.getValueAt(e.getFirstRow(), e.getColumn()+1);	//库存数
					try { 
						// A quantity above the stock, or one that cannot be compared, is replaced
						// by the stock. For example sl "8" with stock "5" becomes "5", and txtSl
						// shows "5".
						if (ClientUtil.compareNumber(sl, kcs)>0) { 
							sl=kcs;	target.setValueAt(kcs, e.getFirstRow(), e.getColumn());
						}
					} catch (Exception ex) { 
						sl=kcs;	target.setValueAt(kcs, e.getFirstRow(), e.getColumn());
					}
					txtSl.setText(sl); 
				}
				proceeding=false;
			}
		}

		private class TblKckwListSelectionListener implements ListSelectionListener {

			public void valueChanged(ListSelectionEvent e) {
				int [] selectedRows=tblKckw.getSelectedRows();
				if (selectedRows.length<1 || tblKckw.getRowCount()<=0) {
					rkkw.getTxtTpbh().setText(null); 
					txtSl.setText(null);
					lblZsl.setText(null);
				} else {
					// txtSl takes the first selected row's quantity, while lblZsl sums the stock
					// column across all selected rows; stocks 5 and 3 show 8.
					txtSl.setText((String)tblKckw.getValueAt(selectedRows[0], tblKckw.getColumnCount()-2));
					int sum=0, index=tblKckw.getColumnCount()-1;
					for (int i=0; i< selectedRows.length; i++ ){
						sum += Integer.parseInt((String)tblKckw.getValueAt(selectedRows[i], index));
					}
					lblZsl.setText(Integer.toString(sum));
				}
			}
		}

		private void openScanner() {
			try {
				ClientUtil.linkWirelessScannerTo(this);
			} catch (Exception ex) {
				// Scanner link failures are shown in a message window, and the pane stays usable
				// by keyboard.
				ClientUtil.showMessageWindow(getParent(), ex.getMessage());
			}
			
		}
		/**
		 * 通过无线扫描枪来填充内容。
		 */
		public void processCode(byte [] codeBuffer, int begin, int count) {
			// Only codes whose byte 0 is 'T' are taken. The pallet field gets the bytes from begin
			// for count, and save is clicked when it is enabled.
			if(codeBuffer[0]!='T') { return; }
			rkkw.getTxtTpbh().setText(new String(codeBuffer, begin,	count));
			if (cmdSave.isEnabled()) {
				cmdSave.requestFocus();
				cmdSave.doClick();
			}
		}
	}

	/**
	 * Edits only the cell number of an existing store instruction.
	 */
	class UpdatePane extends EditPaneRoot {
		private final JTextField txtKw=new JTextField(8);

		UpdatePane(Qtzl old) {
			super(false);
			init(old);
			txtKw.setText(old.kwbh);
		}

		protected Object getNewData() {
			// Reuses the Qtzl handed to init, so zlbh and ckdm keep the selected row's values.
			Qtzl one=(Qtzl)param;
			one.kwbh=txtKw.getText();
			return one;
		}

		public boolean save(AbstractButton cmdSave) {
			ObjectFromServlet ofs=SecureAccesser.commitRequest(16777214, 10,
				new Object [] {new Integer(2), getNewData(), "zlbh"}); //$NON-NLS-1$
			if (SecureAccesser.isSuccess(ofs, this)) {
				// On success, the new cell is written straight into the selected row instead of
				// reloading the table.
				KtpCrkPane.this.setValueAtSelected("kwbh", txtKw.getText()); //$NON-NLS-1$
			}
			return ofs.isSuccess();
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp=new ZCFixPanel();
			fp.addComToModel(new JLabel(KtpCrkPane.this.getString("kwbh"))); //$NON-NLS-1$
			fp.addComToModel(txtKw, true);
			return fp.getSubPane();
		}
	}
}
