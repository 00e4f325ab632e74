/*
 * Callback invoked with a table and the row and column of the cell acted on.
 */
package com.ralvolor.wms.gui;

import javax.swing.JTable;

public interface DoubleClickAction
{
	public void fireAction(JTable tblSource,int row,int col);
}
