/*
 * Holds detail rows in a table and exports them for saving. tableField lists the model columns to
 * keep, in output order. constructedFromTable and getFieldList both walk that array, so each
 * exported value vector lines up position by position with the comma-separated field names.
 */
package com.ralvolor.wms.stock.client;

import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.GenericEditor;

import java.util.Vector;

import javax.swing.table.TableColumnModel;

class KwmxPane extends TablePane {
	private final int[] tableField;

	public KwmxPane(Object[] ColumnNames, String tableName, int[] _tableField) {
		super(ColumnNames, tableName, null);
		this.tableField = _tableField;
		this.setMultiSelectionEnabled(true);
		// getFieldList reads identifiers through the column model by index, so blocking drag
		// reordering keeps those indices equal to the model indices constructedFromTable reads.
		this.mainTable.getTableHeader().setReorderingAllowed(false);
	}
	
	public Vector constructedFromTable() {
		int zyslColumn = getModelIndexColumn("sl"); 
		System.out.println("SL:"+zyslColumn);
		Vector raw = mainTableModel.getDataVector();
		Vector rows = new Vector(raw.size());
		for (int i = 0; i < raw.size(); i++) {
			Vector rawRow = (Vector) raw.get(i);
			// Rows whose sl is empty or zero are skipped, so only lines with a quantity are
			// exported.
			if (ClientUtil.isNull(rawRow.get(zyslColumn)) 
					|| ClientUtil.doubleValue(rawRow.get(zyslColumn)) == 0){
				continue;
			}
			Vector row = new Vector();
			for (int j = 0; j < tableField.length; j++) {
				System.out.println("M:"+rawRow.get(tableField[j]));
				row.add(rawRow.get(tableField[j]));
			}

			rows.add(row);
		}
		System.out.println("N:"+rows);
		return rows;
	}

	protected void doDelete() {
		mainTableModel.removeRows(getSelectedRows());
	}

	void setEditable(boolean b) {
		mainTableModel.setCellEditable(getModelIndexColumn("sl"), b);
		mainTable.getColumn("sl").setCellEditor(new GenericEditor(ObjectFactory.createSlTextField()));
	}
	/**
	 * 获取查询字段名串
	 */
	public String getFieldList() {
		StringBuffer fieldList = new StringBuffer();
		TableColumnModel tcm = mainTable.getColumnModel();
		for(int j=0;j<tableField.length;j++) {
			fieldList.append(',').append(tcm.getColumn(tableField[j]).getIdentifier());
		}
		System.out.println("a:"+fieldList);
		// Every name is prefixed with a comma and the first comma is cut off: identifiers a and c
		// give ",a,c", then "a,c".
		return fieldList.substring(1);
	}
}
