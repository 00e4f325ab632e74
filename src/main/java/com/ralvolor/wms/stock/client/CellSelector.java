/*
 * Callback that CellSelectorComp uses to load candidate cells and to report the row the user
 * picked.
 */
package com.ralvolor.wms.stock.client;

import java.util.List;
import java.util.Vector;

interface CellSelector{
	/**
	 * @param cellNameStart 表示库存中以这个字符串开头的库位
	 */
	Vector loadCells(boolean in, String filter, String cellNameStart);
	void notifySelectedCell(boolean in, List row, String filter);
}
