/*
 * Table pane over rows with an editable quantity column, sl. It can turn its rows into vectors
 * that hold only the model columns listed in tableField, while getFieldList gives the identifiers
 * for the same indexes. constructedFromTable skips rows whose sl is null per ClientUtil or zero.
 * setEditable toggles editing of sl and installs a quantity editor, and deleting only removes rows
 * locally.
 */
package com.ralvolor.wms.stock.client;

import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.GenericEditor;

import java.util.Vector;

import javax.swing.table.TableColumnModel;

class KwmxPane extends TablePane {
	/**
	 * Column indexes, in output order, shared by constructedFromTable and getFieldList.
	 */
	private final int[]	tableField;

	public KwmxPane(final Object[] columns, final String view, final int[] tableField){
		super(columns, view, null);
		this.tableField = tableField;
		setMultiSelectionEnabled(true);
		mainTable.getTableHeader().setReorderingAllowed(false);
	}
	public Vector constructedFromTable(){
		final int zyslColumn = getModelIndexColumn("sl");
		final Vector raw = mainTableModel.getDataVector();
		final Vector rows = new Vector(raw.size());
		for(int i=0; i<raw.size(); i++){
			final Vector rawRow = (Vector) raw.get(i);
			// A row is kept only if sl is present and its double value is nonzero; an sl of 0
			// drops the row.
			if(!ClientUtil.isNull(rawRow.get(zyslColumn))){
				if(ClientUtil.doubleValue(rawRow.get(zyslColumn))!=0){
					final Vector row = new Vector();
					for (int j = 0; j < tableField.length; j++) {
						row.add(rawRow.get(tableField[j]));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}
	protected void doDelete() {
		mainTableModel.removeRows(getSelectedRows());
	}
	void setEditable(final boolean b) {
		mainTableModel.setCellEditable(getModelIndexColumn("sl"), b);
		mainTable.getColumn("sl").setCellEditor(new GenericEditor(ObjectFactory.createSlTextField()));
	}
	public String getFieldList() {
		final StringBuffer fieldList = new StringBuffer();
		final TableColumnModel tcm = mainTable.getColumnModel();
		for(int j=0; j<tableField.length; j++){
			// Column-model indexes are view positions, and reordering is turned off in the
			// constructor, so they match the tableField indexes.
			fieldList.append(',').append(tcm.getColumn(tableField[j]).getIdentifier());
		}
		// Drops the leading comma. tableField must not be empty, because substring(1) of an empty
		// buffer throws.
		return fieldList.substring(1);
	}
}
