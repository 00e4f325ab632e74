/*
 * Edits a storage cell number as three inputs (line, column, layer) in one left-aligned row, with
 * a label before each input. The inputs are combo boxes, text fields, or components the caller
 * supplies. setValue splits a cell number through StockCell into the three inputs. getValue reads
 * them back, pads or trims each part to the digit count of its maximum, and joins the parts. The
 * max setters change that width and also the upper bound of any ZCIntTextField input.
 */
package com.ralvolor.wms.base.client;

import com.solrinix.stock.StockCell;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCIntTextField;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class newCellNoPane extends JPanel
{
	private JComponent line, column, layer;
	/**
	 * Each maximum sets the width of its part through its decimal digit count, so 99 gives two
	 * characters per part and a six-character value.
	 */
	private short maxLineNo = (short) 99, maxColumnNo = (short) 99, maxLayerNo = (short) 99;
	/**
	 * A part equal to ALL is written as underscores of the part's width instead of digits.
	 */
	public static final String ALL = "全部";
	public static final String[] DEFAULT_LABEL = {"排号", "列号", "层号"};
	/**
	 * Must hold at least three entries, because layoutComponents reads indexes 0 to 2.
	 */
	private final String[] label;
	private JLabel lblName;

	public newCellNoPane(boolean useCombo, String[] label)
	{
		super(new FlowLayout(FlowLayout.LEFT, 5, 0));
		if (useCombo)
		{
			line = new JComboBox<String>();
			column = new JComboBox<String>();
			layer = new JComboBox<String>();
		} else
		{
			line = new JTextField(5);
			column = new JTextField(5);
			layer = new JTextField(5);
		}
		this.label = label;
		layoutComponents();
	}

	public newCellNoPane(String[] label, JComponent[] component)
	{
		this(null, label, component);
	}

	/**
	 * component must hold at least three entries, taken in order as line, column and layer. The
	 * name label is added only for a non-empty name, otherwise getNameLabel returns null. It comes
	 * first in the row because layoutComponents runs after it.
	 */
	public newCellNoPane(String name, String[] label, JComponent[] component)
	{
		super(new FlowLayout(FlowLayout.LEFT, 5, 0));
		if (name != null && name.length() > 0)
			add(lblName = new JLabel(name));
		this.label = label;
		line = component[0];
		column = component[1];
		layer = component[2];
		layoutComponents();
	}

	private void layoutComponents()
	{
		add(new JLabel(label[0]));
		add(line);
		add(new JLabel(label[1]));
		add(column);
		add(new JLabel(label[2]));
		add(layer);
	}

	public String toString()
	{
		return getValue();
	}

	public String getValue()
	{
		String strLine, strColumn, strLayer;
		// Only the type of line decides how all three inputs are read, so column and layer are
		// expected to be of the same kind.
		if (line instanceof JComboBox)
		{
			strLine = String.valueOf(((JComboBox<?>) line).getSelectedItem());
			strColumn = String.valueOf(((JComboBox<?>) column).getSelectedItem());
			strLayer = String.valueOf(((JComboBox<?>) layer).getSelectedItem());
		} else
		{
			strLine = ((JTextField) line).getText();
			strColumn = ((JTextField) column).getText();
			strLayer = ((JTextField) layer).getText();
		}
		// Column and layer other than ALL must parse as integers here. Single-digit values get a
		// leading zero, so "7" becomes "07".
		if (!ALL.equals(strLayer) && Integer.parseInt(strLayer) < 10)
			strLayer = "0" + strLayer;
		if (!ALL.equals(strColumn) && Integer.parseInt(strColumn) < 10)
			strColumn = "0" + strColumn;
		// With every maximum at 99, line "3", column "7" and layer "12" give column "07", then
		// transformNo pads line to "03", so the result is "030712".
		return transformNo(strLine, maxLineNo) + transformNo(strColumn, maxColumnNo) + transformNo(strLayer, maxLayerNo);
	}

	/**
	 * The width is the digit count of maxNo. A shorter value is padded with leading zeros unless
	 * its first character is not a digit, in which case it is returned as is; an empty value
	 * becomes all zeros. A longer value loses leading zeros, but at most as many as it exceeds the
	 * width: with max 99, "007" becomes "07" and "123" stays "123".
	 */
	String transformNo(String no, int maxNo)
	{
		int len = Integer.toString(maxNo).length();
		int nolength = no.length();
		if (ALL.equals(no))
		{
			char[] underscores = new char[len];
			Arrays.fill(underscores, '_');
			no = new String(underscores);
		} else if (nolength < len)
		{
			if (nolength != 0 && !Character.isDigit(no.charAt(0)))
				return no;
			char[] zeros = new char[len - nolength];
			Arrays.fill(zeros, '0');
			no = new String(zeros).concat(no);
		} else if (nolength > len)
		{
			// Stops at the first non-zero character, or once the excess count of zeros has been
			// removed.
			int zeroLength = 0;
			for (; zeroLength < nolength - len; zeroLength++)
				if (no.charAt(zeroLength) != '0')
					break;
			if (zeroLength > 0)
				no = no.substring(zeroLength);
		}
		return no;
	}

	/**
	 * 将库位号解析成排号、列号、层号的组件形式并显示.
	 * 
	 * @param kwh 库位号；
	 */
	public void setValue(String kwh)
	{
		String[] nos = new String[3];
		// In combo mode each model is replaced by two items, the parsed part and then ALL; the new
		// model selects the parsed part because it comes first.
		StockCell.fetchLineColumnLayer(kwh, nos);
		String lineNo = nos[0], columnNo = nos[1], layerNo = nos[2];
		if (line instanceof JComboBox)
		{
			((JComboBox) line).setModel(new DefaultComboBoxModel<Object>(new Object[] { lineNo, ALL }));
			((JComboBox) column).setModel(new DefaultComboBoxModel<Object>(new Object[] { columnNo, ALL }));
			((JComboBox) layer).setModel(new DefaultComboBoxModel<Object>(new Object[] { layerNo, ALL }));
		} else
		{
			((JTextField) line).setText(lineNo);
			((JTextField) column).setText(columnNo);
			((JTextField) layer).setText(layerNo);
		}
	}

	/**
	 * 获得列录入框.
	 * 
	 * @return 返回列录入框；
	 */
	public JComponent getColumn()
	{
		return column;
	}

	/**
	 * 获得层录入框.
	 * 
	 * @return 返回层录入框；
	 */
	public JComponent getLayer()
	{
		return layer;
	}

	/**
	 * 获得排录入框.
	 * 
	 * @return 返回排录入框；
	 */
	public JComponent getLine()
	{
		return line;
	}

	/**
	 * 将排、列、层录入框加入录入框组.
	 * 
	 * @param tfg
	 *            录入框组；
	 */
	public void bindOn(TextFieldGroup tfg)
	{
		tfg.addInput(line);
		tfg.addInput(column);
		tfg.addInput(layer);
	}

	/**
	 * 将排、列、层录入框从录入框组中移除.
	 * 
	 * @see #bindOn(TextFieldGroup)
	 */
	public void unbindFrom(TextFieldGroup tfg)
	{
		tfg.removeInput(line);
		tfg.removeInput(column);
		tfg.removeInput(layer);
	}

	public void setEnabled(boolean enabled)
	{
		// Reaches every child, including the part labels and the name label, and does not call
		// super, so the panel's own enabled flag is left unchanged.
		Component[] components = getComponents();
		for (int i = 0; i < components.length; i++)
			components[i].setEnabled(enabled);
	}

	public void setEditable(boolean editable)
	{
		setEditable(line, editable);
		setEditable(column, editable);
		setEditable(layer, editable);
	}

	/**
	 * A component that is neither a text field nor a combo box is left unchanged.
	 */
	public void setEditable(JComponent component, boolean editable)
	{
		if (component instanceof JTextField)
			((JTextField) component).setEditable(editable);
		else if (component instanceof JComboBox)
			((JComboBox<?>) component).setEditable(editable);
	}

	/**
	 * 得到库位名称组件.
	 * 
	 * @return 库位名称组件；
	 */
	public JLabel getNameLabel()
	{
		return lblName;
	}

	public void setMaxLineNo(short maxLineNo)
	{
		// A zero or negative maximum is rejected; a valid one also changes the width that getValue
		// uses for lines.
		if (maxLineNo <= 0)
			throw new IllegalArgumentException();
		this.maxLineNo = maxLineNo;
		if (line instanceof ZCIntTextField)
			((ZCIntTextField) line).setMax(maxLineNo);
	}

	public void setMaxColumnNo(short maxColumnNo)
	{
		if (maxColumnNo <= 0)
			throw new IllegalArgumentException();
		this.maxColumnNo = maxColumnNo;
		if (column instanceof ZCIntTextField)
			((ZCIntTextField) column).setMax(maxColumnNo);
	}

	public void setMaxLayerNo(short maxLayerNo)
	{
		if (maxLayerNo <= 0)
			throw new IllegalArgumentException();
		this.maxLayerNo = maxLayerNo;
		if (layer instanceof ZCIntTextField)
			((ZCIntTextField) layer).setMax(maxLayerNo);
	}
}
