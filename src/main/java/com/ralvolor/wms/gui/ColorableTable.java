/*
 * Row-colouring table: callers set a check column identifier and a map from that column's cell
 * values to Colors. getCellRenderer then tints each unselected row's renderer with the colour
 * mapped to its check-column value, or with the table background when nothing is mapped. Nothing
 * is coloured until both are set and the map is non-empty.
 */
package com.ralvolor.wms.gui;

import com.solrinix.swing.RowIndexTable;

import java.awt.Color;
import java.awt.Component;
import java.util.Map;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class ColorableTable extends RowIndexTable
{
	/**
	 * 建立一个表格。
	 * 
	 * @param tm
	 *            表格数据模型。
	 */
	public ColorableTable(TableModel tm)
	{
		super(tm);
	}

	private Map mpColors;
	private Object checkColumn;

	public void setCheckColumn(Object columnIdentifier)
	{
		checkColumn = columnIdentifier;
	}

	public Object getCheckColumn()
	{
		return checkColumn;
	}

	public void setColorsMap(Map mpColorsForCheckColumnCellValue)
	{
		mpColors = mpColorsForCheckColumnCellValue;
	}

	public Map getColorsMap()
	{
		return mpColors;
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column)
	{
		TableCellRenderer c = super.getCellRenderer(row, column);
		if (checkColumn == null || mpColors == null)
			return c;
		if (mpColors.size() == 0)
			return c;
		if (c instanceof Component)
		{
			// Selected rows keep the renderer's own selection colours.
			if (getSelectionModel().isSelectedIndex(row))
				return c;
			int groupColumn = -1;
			// getColumnIndex throws IllegalArgumentException when the identifier is absent, and
			// the catch then leaves the renderer unchanged.
			try
			{
				// 如果check列不存在,不用处理
				groupColumn = getColumnModel().getColumnIndex(checkColumn);
				if (groupColumn < 0)
					return c;
				Object v = getValueAt(row, groupColumn);
				Component comp = (Component) c;
				Color background = null;
				if (v != null)
				{
					Color back = (Color) mpColors.get(v);
					if (back != null)
						background = back;
				}
				// The fallback clears colour left on a reused renderer by an earlier row.
				comp.setBackground(background != null ? background : getBackground());
			}
			catch (Exception e)
			{
				// do nothing
			}
		}
		return c;
	}
}
