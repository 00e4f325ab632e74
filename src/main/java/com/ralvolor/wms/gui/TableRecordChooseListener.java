package com.ralvolor.wms.gui;

import java.util.Map;

import javax.swing.JTable;

/**
 * Implemented by views that react when the chosen record in a JTable changes.
 */
public interface TableRecordChooseListener
{
	/**
	 * 记录选取内容改变时会调用此方法
	 * @param sender 表
	 * @param index 当前选取的行序号
	 * @param rowData 当前行的内容
	 */
	public void notifyRecordHasChoosed(JTable sender, int index, Map rowData);
}
