/*
 * Maintains weight-range and tolerance rows keyed by typeNo in a table pane, editing them through
 * the nested IUPane dialog. doAdd and doModify open that dialog, prefilled from the selected row
 * when there is one. Its save sends the fields through commitRequest and then patches the local
 * table. Because multi-row selection is enabled, a modify can apply the same changed fields to
 * every selected row, and a delete removes every selected row. Both loops stop at the first failed
 * request, so rows already processed stay changed.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class WeightPane extends TablePane implements ListSelectionListener {

	/** 按物品类型的重量范围和误差范围设置 **/
	static final String KEY = "typeNo";
	public WeightPane() {
		super(new Object[]{KEY,
				new ComboItem("minWeight", "最小数值(KG)"),
				new ComboItem("maxWeight", "最大数值(KG)"),
				new ComboItem("maxScope", "误差上限(%)"),
				new ComboItem("minScope", "误差下限(%)")},
				"weightscope", new boolean[]{false, true, true, true}, null);
		mainTable.setVisibleRowCount(10);
		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.SIMPLE_TABLE);
		setMultiSelectionEnabled(true);
		buttonsPaneLocation = BorderLayout.WEST;
	}

	class IUPane extends EditPaneRoot{
		/**
		 * Registers each input in jbInit, then moves values between those inputs and a map in init
		 * and getNewData.
		 */
		private final EditPaneHelper eph;
		
		public IUPane(boolean toAdd){
			super(toAdd);
			eph = new EditPaneHelper(WeightPane.this);
		}

		protected void init(Object newData) {
			super.init(newData);
			Map old = (Map) newData;
			eph.showFieldsValue(old);	
		}

		protected Object getNewData() {
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			// When modifying, entries equal to the original row are dropped, leaving only changed
			// fields. For example, if only maxWeight was edited, the map holds just maxWeight.
			if(!toAdd)
				ClientUtil.removeEqualEntries(nw, (Map)param);
			return nw;
		}

		public boolean save(AbstractButton cmdSave) {
			Map<String, String>  d = (Map<String, String>)getNewData();
			ObjectFromServlet ofs = null;
			if(!toAdd){
				// Nothing changed, so save returns true without sending any request.
				if (d.isEmpty())
					return true;
				int[] updatedRows = WeightPane.this.getSelectedRows();
				if (updatedRows.length > 1) {
					// Declining the batch prompt narrows the update to the single row from
					// getSelectedRow.
					if (!ZCFixPanel.isSure(this, "你选中了多行记录，是否批量修改这些记录？\n修改的内容仅为您变更过的部分，修改的字段个数为 " + d.size() + "\n如果选择 否 ，则只修改首个选中的记录"))
						updatedRows = new int[] { WeightPane.this.getSelectedRow() };
				}
				// The same map is reused for each row with only its KEY entry replaced, so every
				// selected row receives identical changed fields. Rows are handled from the end of
				// the selection array back to the start, and the loop stops at the first failed
				// request.
				for (int i = updatedRows.length - 1; i >= 0; --i) {
					int row = updatedRows[i];
					d.put(KEY, (String) WeightPane.this.getValueAt(row, KEY));
					ofs = WeightPane.this.commitRequest(2, new Object[]{d, KEY, WeightPane.this.getTableList()});
					if (!SecureAccesser.isSuccess(ofs, this))
						break;
					
					MainPaneHelper.updateRow(WeightPane.this, d, row);
				}				
			}else{
				ofs = WeightPane.this.commitRequest(1, new Object[]{d, KEY, WeightPane.this.getTableList()});
				if(SecureAccesser.isSuccess(ofs, this)){
					// The new row's key comes from the server's returned value, not from the typed
					// field.
					d.put(KEY, (String)ofs.getReturnedValue());
					WeightPane.this.addRow(MainPaneHelper.toTableRow(WeightPane.this, d));
				}
			}
			
			// Only a successful modify returns true. An add returns false even when it succeeded,
			// and in a batch only the last request's outcome counts.
			if(!toAdd && ofs.isSuccess())
				return true;
			return false;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel bp = new ZCFixPanel();
			JTextField txtKey;
			eph.addFieldInput(bp, KEY, txtKey = new LimitedField(5, 6), 1, false);
			// The key identifies the row being modified, so it cannot be edited.
			if(!toAdd)
				txtKey.setEnabled(false);
			bp.newLine();
			
			JTextField txtminWeight;
			eph.addFieldInput(bp, "minWeight", txtminWeight = new LimitedField(20, 50), 3);
			bp.newLine();			
			JTextField txtmaxWeight;
			eph.addFieldInput(bp, "maxWeight", txtmaxWeight = new LimitedField(20, 50), 3);
			bp.newLine();			
			JTextField txtmaxScope;
			eph.addFieldInput(bp, "maxScope", txtmaxScope = new LimitedField(20, 50), 3);
			bp.newLine();	
			JTextField txtminScope;
			eph.addFieldInput(bp, "minScope", txtminScope = new LimitedField(20, 50), 3);
			
			new TextFieldGroup(new JComponent[]{txtKey, txtmaxWeight, txtminWeight, txtmaxScope, txtminScope}, cmdSave);
			return bp.getSubPane();
		}	
	}
	
	protected void doAdd() {
		IUPane pane = new IUPane(true);
		pane.setMainPane(this);
		// With a row selected, the new-record dialog starts with that row's values as a template.
		if(getSelectedRow() != -1)
			pane.init(MainPaneHelper.constructSelectedRow(this));
		pane.showDialog(getInsertTitle(), false);
	}

	protected void doModify() {
		IUPane pane = new IUPane(false);
		pane.setMainPane(this);
		Map<String, String> rowData = MainPaneHelper.constructSelectedRow(this);
		pane.init(rowData);
		pane.showDialog(getUpdateTitle(), true);
	}

	protected void doDelete() {
		int[] rows = getSelectedRows();
		Map d;
		// Rows are removed from the end of the selection array backwards. For an ascending
		// selection, removing one row does not shift the indexes still to be removed; selecting
		// rows 2 and 5 deletes 5, then 2.
		for(int i = rows.length - 1; i >= 0; --i){
			int row = rows[i];
			d = new HashMap();
			d.put(KEY, getValueAt(row, KEY));
			// Confirmation is asked once, before the first delete. Cancelling deletes nothing, and
			// an empty selection neither asks nor deletes.
			if(i == rows.length - 1 && !ZCFixPanel.isSure(this, getDeleteTitle()))
				break;
			if(!request(3, new Object[]{d, KEY, getTableList()}))
				break;
			
			mainTableModel.removeRow(row);
		}
	}
	@Override
	public void valueChanged(ListSelectionEvent e) {
	}
}
