/*
 * Renders a header caption split at its first newline into a top line and a bottom line. When a
 * neighbouring column's caption starts with the same top text, each column of the pair shows half
 * of it, with borders that open toward each other, so the shared top text reads as one merged
 * cell. Colours and font follow the table header, a focus look comes from UIManager, and the
 * bottom label carries a sort icon when the column is the primary sort key. The same panel is
 * reconfigured and returned on every call.
 */
package com.ralvolor.wms.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * 当表头的列名以换行符为分隔符，形如上下两行时，实现两个列名相同的表头合并，要求表头列名使用换行符相分隔且两列仅分割值不同；
 * 该类实现了TableCellRenderer。
 *
 */

@SuppressWarnings("serial")
public class CompareTableColumnHeaderRenderer extends JPanel implements TableCellRenderer
{
	private final JLabel bottomLabel;
	private final JLabel topLabel = new JLabel();
	/**
	 * Left-half border: a grey bottom line plus white top and left edges, with no right edge so it
	 * joins the column to its right. rightBorder mirrors it, with a grey right edge and no left
	 * edge.
	 */
	private final Border leftBorder = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, java.awt.Color.gray), BorderFactory.createMatteBorder(1, 1, 0, 0, java.awt.Color.white));
	private final Border rightBorder = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, java.awt.Color.gray), BorderFactory.createMatteBorder(1, 0, 0, 0, java.awt.Color.white));

	public CompareTableColumnHeaderRenderer()
	{
		super(new BorderLayout());
		bottomLabel = new JLabel();
		bottomLabel.setHorizontalAlignment(JLabel.CENTER);
		add(topLabel, BorderLayout.NORTH);
		add(bottomLabel);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		Color fgColor = null;
		Color bgColor = null;
		Icon sortIcon = null;
		boolean isPaintingForPrint = false;
		if (table != null)
		{
			JTableHeader header = table.getTableHeader();
			if (header != null)
			{
				if (hasFocus)
				{
					fgColor = UIManager.getColor("TableHeader.focusCellForeground");
					bgColor = UIManager.getColor("TableHeader.focusCellBackground");
				}
				if (fgColor == null)
				{
					fgColor = header.getForeground();
				}
				if (bgColor == null)
				{
					bgColor = header.getBackground();
				}
				topLabel.setForeground(fgColor);
				topLabel.setBackground(bgColor);
				bottomLabel.setForeground(fgColor);
				bottomLabel.setBackground(bgColor);
				topLabel.setFont(header.getFont());
				bottomLabel.setFont(header.getFont());
				isPaintingForPrint = header.isPaintingForPrint();
			}
			// Only the first sort key gets an icon. It is compared by model index because sort
			// keys refer to model columns, and printing skips icons.
			if (!isPaintingForPrint && table.getRowSorter() != null)
			{
				List<? extends RowSorter.SortKey> sortKeys = table.getRowSorter().getSortKeys();
				if (sortKeys.size() > 0 && sortKeys.get(0).getColumn() == table.convertColumnIndexToModel(column))
				{
					switch (sortKeys.get(0).getSortOrder())
					{
						case ASCENDING:
							sortIcon = UIManager.getIcon("Table.ascendingSortIcon");
							break;
						case DESCENDING:
							sortIcon = UIManager.getIcon("Table.descendingSortIcon");
							break;
						case UNSORTED:
							sortIcon = UIManager.getIcon("Table.naturalSortIcon");
							break;
					}
				}
			}
		}
		Border border = null;
		if (hasFocus)
		{
			border = UIManager.getBorder("TableHeader.focusCellBorder");
		}
		if (border == null)
		{
			border = UIManager.getBorder("TableHeader.cellBorder");
		}
		bottomLabel.setBorder(border);
		String txt = value == null ? "" : value.toString();
		// Searching from index 1 means a caption that starts with a newline is not split.
		int indexSep = txt.indexOf('\n', 1);
		if (indexSep > 0)
		{
			topLabel.setVisible(true);
			String prefix = txt.substring(0, indexSep);
			String nextColumnCaption = null;
			String previousColumnCaption = null;
			if (column > 0)
			{
				previousColumnCaption = table.getColumnModel().getColumn(column - 1).getHeaderValue().toString();
			}
			if (column < table.getColumnCount() - 1)
			{
				nextColumnCaption = table.getColumnModel().getColumn(column + 1).getHeaderValue().toString();
			}

			// The previous column is checked first. With prefix "ABCD" in columns 3 and 4, column
			// 3 shows "AB" aligned trailing and column 4 shows "CD" aligned leading; an odd length
			// such as "ABC" gives "A" and "BC".
			if (previousColumnCaption != null && previousColumnCaption.startsWith(prefix))
			{
				topLabel.setText(prefix.substring(prefix.length() / 2));
				topLabel.setHorizontalAlignment(SwingConstants.LEADING);
				topLabel.setBorder(rightBorder);
			}
			else if (nextColumnCaption != null && nextColumnCaption.startsWith(prefix))
			{
				topLabel.setText(prefix.substring(0, prefix.length() / 2));
				topLabel.setHorizontalAlignment(SwingConstants.TRAILING);
				topLabel.setBorder(leftBorder);
			}
			else
			{
				topLabel.setText(prefix);
				topLabel.setHorizontalAlignment(SwingConstants.CENTER);
				topLabel.setBorder(border);
			}
			bottomLabel.setText(txt.substring(indexSep + 1));
		}
		else
		{
			topLabel.setVisible(false);
			topLabel.setText("");
			topLabel.setBorder(null);
			bottomLabel.setText(txt);
		}
		bottomLabel.setIcon(sortIcon);
		Dimension preferredSize = bottomLabel.getPreferredSize();
		if (topLabel.isVisible())
		{
			Dimension topLabelPreferredSize = topLabel.getPreferredSize();
			if (preferredSize.width < topLabelPreferredSize.width)
			{
				preferredSize.width = topLabelPreferredSize.width;
			}
		}
		// Two label rows stack vertically, so the height is doubled plus 4 pixels, and the width
		// is the wider of the two labels.
		preferredSize.height = preferredSize.height * 2 + 4;
		setPreferredSize(preferredSize);
		return this;
	}

}
