package com.solrinix.stock;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Input of a cell number as line, column and layer. Each part is padded with zeros to the
 * digit count of its maximum (99 by default), e.g. 3, 12, 4 gives "031204". In the combo form
 * a part may be ALL, written as underscores (a LIKE wildcard per digit).
 */
public class CellNoPane extends JPanel {
    public static final String[] DEFAULT_LABEL = {"排号", "列号", "层号"};
    public static final String ALL = "全部";

    private final JComponent line, column, layer;
    private short maxLineNo = 99, maxColumnNo = 99, maxLayerNo = 99;

    /**
     * @param useCombo true: combo boxes offering the current part and ALL; false: text fields
     * @param labels the captions of line, column and layer
     */
    public CellNoPane(boolean useCombo, String[] labels) {
        super(new FlowLayout(FlowLayout.LEFT, 5, 0));
        if (useCombo) {
            line = new JComboBox(new Object[]{ALL});
            column = new JComboBox(new Object[]{ALL});
            layer = new JComboBox(new Object[]{ALL});
        } else {
            line = new JTextField(5);
            column = new JTextField(5);
            layer = new JTextField(5);
        }
        String[] l = labels == null ? DEFAULT_LABEL : labels;
        add(new JLabel(l[0]));
        add(line);
        add(new JLabel(l[1]));
        add(column);
        add(new JLabel(l[2]));
        add(layer);
    }

    public void setMaxLineNo(short max) {
        maxLineNo = max;
    }

    public void setMaxColumnNo(short max) {
        maxColumnNo = max;
    }

    public void setMaxLayerNo(short max) {
        maxLayerNo = max;
    }

    /** The cell number (with "_" for each digit of a part chosen as ALL). */
    public String getValue() {
        return fit(textOf(line), maxLineNo) + fit(textOf(column), maxColumnNo) + fit(textOf(layer), maxLayerNo);
    }

    /** Shows the parts of a cell number. */
    public void setValue(String kwbh) {
        String[] nos = new String[3];
        StockCell.fetchLineColumnLayer(kwbh, nos, digits(maxColumnNo), digits(maxLayerNo));
        setPart(line, nos[0]);
        setPart(column, nos[1]);
        setPart(layer, nos[2]);
    }

    public JComponent getLine() {
        return line;
    }

    public JComponent getColumn() {
        return column;
    }

    public JComponent getLayer() {
        return layer;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (Component c : getComponents())
            c.setEnabled(enabled);
    }

    public String toString() {
        return getValue();
    }

    private static void setPart(JComponent c, String no) {
        if (c instanceof JComboBox)
            ((JComboBox) c).setModel(new DefaultComboBoxModel(new Object[]{no, ALL}));
        else
            ((JTextField) c).setText(no);
    }

    private static String textOf(JComponent c) {
        Object v = c instanceof JComboBox ? ((JComboBox) c).getSelectedItem() : ((JTextField) c).getText();
        return v == null ? "" : v.toString().trim();
    }

    private static int digits(int max) {
        return Integer.toString(max).length();
    }

    /** Pads no with zeros to the width of max; ALL becomes underscores of that width. */
    private static String fit(String no, int max) {
        int len = digits(max);
        if (ALL.equals(no)) {
            StringBuilder sb = new StringBuilder(len);
            for (int i = 0; i < len; i++)
                sb.append('_');
            return sb.toString();
        }
        if (no.length() > len) {
            int i = 0;
            while (i < no.length() - len && no.charAt(i) == '0')
                i++;
            return no.substring(i);
        }
        StringBuilder sb = new StringBuilder(len);
        for (int i = no.length(); i < len; i++)
            sb.append('0');
        return sb.append(no).toString();
    }
}
