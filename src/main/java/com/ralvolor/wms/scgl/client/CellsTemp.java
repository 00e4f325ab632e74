/*
 * Shows the rows of table sc_cells_temp in three columns (pallet_no, cell_position, cell_no) under
 * the production catalog and replaces the default delete with one keyed only on the selected row's
 * pallet_no.
 */
package com.ralvolor.wms.scgl.client;

import com.ralvolor.wms.scgl.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCFixPanel;

import java.util.HashMap;
import java.util.Map;

public class CellsTemp extends MainPaneRoot {
	final private static String KEY = "pallet_no";

	public CellsTemp() {
		super(new Object[] { new ComboItem(KEY,"托盘号") , new ComboItem("cell_position","位置") , new ComboItem("cell_no","电池条码")},
				"sc_cells_temp", new boolean[] { true,false, false,true,false,true }, null);
		// Sorts on the first and then the second column of the result.
		orderFilter = "ORDER BY 1,2";
		mainTable.setColWidth(new int[] { 120,30,300});
		setCatalog(Catalog.YEWU_SCGL);

		setOpr(Constant.OPR_MT_SC_CELLS_TEMP);
	}

	@Override
	protected void doDelete() {
		// The key map carries only pallet_no from the selected row; nothing is sent unless the
		// user confirms, and the table refreshes only when request code 3 succeeds.
		Map d = new HashMap();
		int row = this.getSelectedRow();
		d.put(KEY, this.getValueAt(row,KEY));
		if (ZCFixPanel.isSure(this, getDeleteTitle()))
			if (request(3, new Object[] { d, KEY, getTableList() }))
				doRefresh();
	}


}
