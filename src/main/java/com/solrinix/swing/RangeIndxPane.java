package com.solrinix.swing;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A from/to input pair. getSQLString gives the condition to put after a column name:
 * " BETWEEN a AND b" when both are given, operation + a (default "=") when only the start is,
 * "<=b" when only the end is, and when neither: " IS NULL" if nullable (the default), else "".
 * Values of number fields go unquoted; a date-only end takes the whole day.
 */
public class RangeIndxPane extends JPanel {
    private final JTextField[] fields;
    private String operation = "=";
    private boolean nullable = true;

    public RangeIndxPane(JTextField[] fields) {
        super(new FlowLayout(FlowLayout.LEADING, 2, 0));
        this.fields = fields;
        add(fields[0]);
        add(new JLabel("至"));
        add(fields[1]);
    }

    public RangeIndxPane(JTextField from, JTextField to) {
        this(new JTextField[] { from, to });
    }

    /** The comparison used when only the start is given, e.g. ">=". */
    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public String[] getRange() {
        return new String[] { fields[0].getText().trim(), fields[1].getText().trim() };
    }

    public void setValue(String[] range) {
        fields[0].setText(range == null || range.length < 1 ? "" : range[0]);
        fields[1].setText(range == null || range.length < 2 ? "" : range[1]);
    }

    private static String literal(JTextField f, String v) {
        if (f instanceof ZCIntTextField || f instanceof ZCDoubleTextField)
            return v;
        return "'" + v.replace("'", "''") + "'";
    }

    public String getSQLString() {
        String[] r = getRange();
        boolean hasFrom = r[0].length() > 0, hasTo = r[1].length() > 0;
        if (hasTo && fields[1] instanceof ZCDateTextField && r[1].length() <= 10
                && ((ZCDateTextField) fields[1]).getDatePattern().length() <= 10)
            r[1] = r[1] + " 23:59:59";
        if (hasFrom && hasTo)
            return " BETWEEN " + literal(fields[0], r[0]) + " AND " + literal(fields[1], r[1]);
        if (hasFrom)
            return operation + literal(fields[0], r[0]);
        if (hasTo)
            return "<=" + literal(fields[1], r[1]);
        return nullable ? " IS NULL" : "";
    }

    public void setEnabled(boolean b) {
        super.setEnabled(b);
        fields[0].setEnabled(b);
        fields[1].setEnabled(b);
    }
}
