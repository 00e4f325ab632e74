package com.solrinix.swing.query;

import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCDoubleTextField;
import com.solrinix.swing.ZCIntTextField;

/**
 * An operator choice (equal, like, greater ...) plus a value input. {@link #getFilter()} gives
 * the operator and the quoted value, ready to follow a field name, e.g. {@code ='A01'} or
 * {@code  LIKE 'A%'}.
 */
public class FilterComp extends JPanel {
    public static final ComboItem EQUAL = new ComboItem("=", "等于");
    /** value% : starts with */
    public static final ComboItem RIGHT_LIKE = new ComboItem("RIGHT_LIKE", "开头是");
    /** %value : ends with */
    public static final ComboItem LEFT_LIKE = new ComboItem("LEFT_LIKE", "结尾是");
    /** %value% : contains */
    public static final ComboItem BOTH_LIKE = new ComboItem("BOTH_LIKE", "包含");
    public static final ComboItem GREATER = new ComboItem(">", "大于");
    public static final ComboItem LESS = new ComboItem("<", "小于");
    public static final ComboItem GE = new ComboItem(">=", "大于等于");
    public static final ComboItem LE = new ComboItem("<=", "小于等于");
    public static final ComboItem NULL = new ComboItem("NULL", "为空");

    public static final ComboItem[] TEXT_OPERATIONS_LIKE_FIRST = {BOTH_LIKE, EQUAL, RIGHT_LIKE, LEFT_LIKE};
    public static final ComboItem[] ALL_OPERATIONS = {EQUAL, BOTH_LIKE, RIGHT_LIKE, LEFT_LIKE, GREATER, LESS, GE, LE, NULL};

    private final JComboBox cbOperation;
    private final JTextField txtValue;

    public FilterComp() {
        this(TEXT_OPERATIONS_LIKE_FIRST, new JTextField(20));
    }

    public FilterComp(ComboItem... operations) {
        this(operations, new JTextField(20));
    }

    public FilterComp(ComboItem[] operations, JTextField input) {
        super(new FlowLayout(FlowLayout.LEADING, 1, 0));
        cbOperation = new JComboBox(operations);
        txtValue = input;
        if (operations.length > 1)
            add(cbOperation);
        add(txtValue);
        setOpaque(false);
    }

    /** A whole-number filter between min and max. */
    public FilterComp(int min, int max) {
        this(new ComboItem[]{EQUAL, GREATER, LESS, GE, LE}, new ZCIntTextField(min, max));
    }

    JTextField getInput() {
        return txtValue;
    }

    JComboBox getOperationCombo() {
        return cbOperation;
    }

    ComboItem getOperation() {
        return (ComboItem) cbOperation.getSelectedItem();
    }

    /** @return the value as typed (trimmed) */
    String getValue() {
        return txtValue.getText().trim();
    }

    /**
     * @return operator and value, e.g. "='x'", " LIKE '%x%'", ">5", " IS NULL"; "" when no value
     *         is entered (except for the NULL operator).
     */
    public String getFilter() {
        ComboItem op = getOperation();
        if (op == null)
            return "";
        return buildSQL(op.getId().toString(), getValue(), isNumericInput(txtValue));
    }

    /** Readable form, e.g. "包含 abc". */
    String getDescription() {
        ComboItem op = getOperation();
        if (op == null)
            return getValue();
        return NULL.getId().equals(op.getId()) ? String.valueOf(op.getName())
                : op.getName() + " " + getValue();
    }

    static boolean isNumericInput(Object input) {
        return input instanceof ZCIntTextField || input instanceof ZCDoubleTextField;
    }

    /** Builds "operator value" for an operation id of the constants above. */
    static String buildSQL(String op, String value, boolean numeric) {
        if (NULL.getId().equals(op))
            return " IS NULL";
        if (value == null || value.length() == 0)
            return "";
        if (RIGHT_LIKE.getId().equals(op))
            return " LIKE '" + regulateInput(value) + "%'";
        if (LEFT_LIKE.getId().equals(op))
            return " LIKE '%" + regulateInput(value) + "'";
        if (BOTH_LIKE.getId().equals(op))
            return " LIKE '%" + regulateInput(value) + "%'";
        return op + quote(value, numeric);
    }

    /** A numeric value stays bare when the input is numeric and it parses; else it is quoted. */
    static String quote(String value, boolean numeric) {
        if (numeric) {
            try {
                Double.parseDouble(value);
                return value;
            } catch (NumberFormatException ex) {
                // quoted below
            }
        }
        return "'" + regulateInput(value) + "'";
    }

    /** Makes text safe inside a SQL string literal: single quotes are doubled. */
    public static String regulateInput(String input) {
        return input == null ? "" : input.replace("'", "''");
    }
}
