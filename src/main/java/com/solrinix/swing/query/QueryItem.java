package com.solrinix.swing.query;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.ralvolor.wms.gui.MaterialCodeChooseComponent;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.MultiComboBox;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.ZCComboBox;

/**
 * One field of a QueryPane: a check box (is the condition used?), the field name and an input
 * component. It yields "field operator value" as SQL.
 * <p>
 * Match patterns (the byte argument): 0 equal, 1 starts with (value%), 2 ends with (%value),
 * 3 contains (%value%), 4 in a list (comma separated text or a MultiComboBox), 8 the condition
 * comes from the ExtraCondition2 set by {@link #setExtra}. A FilterComp or RangeIndxPane input
 * supplies its own operator. A field holding "{0}" is a pattern: "{0}" is replaced by the
 * operator and value, e.g. "(g.jianc{0} OR g.zjm{0})".
 */
public class QueryItem {
    public static final byte EQUAL = 0;
    public static final byte RIGHT_LIKE = 1;
    public static final byte LEFT_LIKE = 2;
    public static final byte BOTH_LIKE = 3;
    public static final byte IN = 4;
    public static final byte EXTRA = 8;

    private final String label;
    private final JComponent input;
    private final String field;
    private final ComboItem[] fields;
    private JComboBox cbFields;
    private final JCheckBox chkSelected;
    private JComponent labelComponent;
    private byte matchPattern;
    private int gridWidth = 1;
    private int gridHeight = 1;
    private boolean hasNullValue = true;
    private boolean autoAppend = true;
    private boolean defaultSelected;
    private ExtraCondition2 extra;

    public QueryItem(String label, JComponent input, String field, byte matchPattern) {
        this(label, input, field, null, matchPattern);
    }

    public QueryItem(String label, JComponent input, String field) {
        this(label, input, field, EQUAL);
    }

    /** @param gridWidth columns the input spans */
    public QueryItem(String label, JComponent input, String field, int gridWidth) {
        this(label, input, field, EQUAL);
        this.gridWidth = gridWidth;
    }

    /** @param gridWidth columns the input spans; matchPattern as for the byte argument */
    public QueryItem(String label, JTextField input, String field, int gridWidth, int matchPattern) {
        this(label, input, field, (byte) matchPattern);
        this.gridWidth = gridWidth;
    }

    public QueryItem(String label, JComponent input, String field, int gridWidth, int gridHeight, byte matchPattern) {
        this(label, input, field, matchPattern);
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
    }

    /** The field is chosen by the user among fields (id = field name, name = caption). */
    public QueryItem(ComboItem[] fields, FilterComp input) {
        this(null, input, null, fields, EQUAL);
    }

    public QueryItem(ComboItem[] fields, RangeIndxPane input) {
        this(null, input, null, fields, EQUAL);
    }

    public QueryItem(ComboItem[] fields, JTextField input) {
        this(null, input, null, fields, EQUAL);
    }

    private QueryItem(String label, JComponent input, String field, ComboItem[] fields, byte matchPattern) {
        this.input = input;
        this.field = field;
        this.fields = fields;
        this.matchPattern = matchPattern;
        if (fields != null && fields.length > 0) {
            if (fields.length == 1) {
                this.label = String.valueOf(fields[0].getName());
                chkSelected = new JCheckBox(this.label);
                labelComponent = chkSelected;
            } else {
                this.label = "";
                chkSelected = new JCheckBox();
                cbFields = new JComboBox(fields);
                JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
                p.setOpaque(false);
                p.add(chkSelected);
                p.add(cbFields);
                labelComponent = p;
            }
        } else {
            this.label = label == null ? "" : label;
            chkSelected = new JCheckBox(this.label);
            labelComponent = chkSelected;
        }
        chkSelected.setOpaque(false);
        installAutoSelect();
    }

    /** Ticks the check box when the user edits the input. */
    private void installAutoSelect() {
        final JTextField txt = input instanceof JTextField ? (JTextField) input
                : input instanceof FilterComp ? ((FilterComp) input).getInput() : null;
        if (txt != null) {
            txt.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    if (txt.isFocusOwner())
                        chkSelected.setSelected(true);
                }

                public void removeUpdate(DocumentEvent e) {
                }

                public void changedUpdate(DocumentEvent e) {
                }
            });
        }
        if (input instanceof JComboBox) {
            final JComboBox cb = (JComboBox) input;
            cb.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED && (cb.isPopupVisible() || cb.isFocusOwner()))
                    chkSelected.setSelected(true);
            });
        }
    }

    public void setGridWidth(int gridWidth) {
        this.gridWidth = gridWidth;
    }

    int getGridWidth() {
        return gridWidth;
    }

    int getGridHeight() {
        return gridHeight;
    }

    public void setSelected(boolean selected) {
        chkSelected.setSelected(selected);
    }

    boolean isSelected() {
        return chkSelected.isSelected();
    }

    /** Selected state given at start (and kept as the default). */
    public void setDefaultSelected(boolean selected) {
        defaultSelected = selected;
        chkSelected.setSelected(selected);
    }

    boolean isDefaultSelected() {
        return defaultSelected;
    }

    /** Whether an empty value, when selected, means "IS NULL" (true) or no condition (false). */
    public void setHasNullValue(boolean hasNullValue) {
        this.hasNullValue = hasNullValue;
    }

    public void setExtra(ExtraCondition2 extra) {
        this.extra = extra;
    }

    /** false: the item is shown but adds nothing to the pane's filter (the caller reads it). */
    public void setAutoAppend(boolean autoAppend) {
        this.autoAppend = autoAppend;
    }

    boolean isAutoAppend() {
        return autoAppend;
    }

    public void setMatchPattern(byte matchPattern) {
        this.matchPattern = matchPattern;
    }

    /** The input component. */
    public JComponent getComponent() {
        return input;
    }

    /** The JCheckBox that tells whether the item is used. */
    public JComponent getCheckComponent() {
        return chkSelected;
    }

    /** The component shown before the input (check box, with the field chooser if any). */
    Component getLabelComponent() {
        return labelComponent;
    }

    /** The field (or field pattern); with a field chooser, the id of the chosen field. */
    public String getName() {
        if (fields != null && fields.length > 0) {
            Object sel = cbFields == null ? fields[0] : cbFields.getSelectedItem();
            return sel instanceof ComboItem ? String.valueOf(((ComboItem) sel).getId()) : String.valueOf(sel);
        }
        return field;
    }

    String getLabel() {
        if (cbFields != null) {
            Object sel = cbFields.getSelectedItem();
            return sel instanceof ComboItem ? String.valueOf(((ComboItem) sel).getName()) : String.valueOf(sel);
        }
        return label;
    }

    /** The raw value of the input (ids for combos, "1"/"0" for a check box). */
    String getValue() {
        Object v = valueOf(input);
        return v == null ? "" : v.toString().trim();
    }

    private static Object valueOf(JComponent c) {
        if (c instanceof FilterComp)
            return ((FilterComp) c).getValue();
        if (c instanceof JTextField)
            return ((JTextField) c).getText();
        if (c instanceof JComboBox) {
            Object sel = ((JComboBox) c).getSelectedItem();
            return sel instanceof ComboItem ? ((ComboItem) sel).getId() : sel;
        }
        if (c instanceof AbstractButton)
            return ((AbstractButton) c).isSelected() ? "1" : "0";
        if (c instanceof MultiComboBox)
            return ((MultiComboBox) c).getSelectedIDsList();
        if (c instanceof RangeIndxPane)
            return join(((RangeIndxPane) c).getRange(), " ~ ");
        if (c instanceof JLabel)
            return ((JLabel) c).getText();
        if (c instanceof MaterialCodeChooseComponent)   // the product code typed or chosen
            return ((MaterialCodeChooseComponent) c).getCodeField().getText();
        return null;
    }

    /** The value as shown to the user. */
    String getDisplayValue() {
        if (input instanceof FilterComp)
            return ((FilterComp) input).getDescription();
        if (input instanceof ZCComboBox) {
            Object name = ((ZCComboBox) input).getSelectedItemName();
            return name == null ? "" : name.toString();
        }
        if (input instanceof JComboBox) {
            Object sel = ((JComboBox) input).getSelectedItem();
            return sel == null ? "" : sel.toString();
        }
        if (input instanceof AbstractButton)
            return ((AbstractButton) input).isSelected() ? "是" : "否";
        return getValue();
    }

    /**
     * The operator and value, e.g. "='x'" or " LIKE 'x%'"; "" when nothing is to be filtered.
     */
    String getSQLString() {
        if (input instanceof FilterComp)
            return ((FilterComp) input).getFilter();
        if (input instanceof RangeIndxPane) {
            String s = ((RangeIndxPane) input).getSQLString();
            return s == null ? "" : s;
        }
        String value = getValue();
        boolean numeric = FilterComp.isNumericInput(input);
        if (value.length() == 0) {
            if (!hasNullValue || input == null)
                return "";
            return " IS NULL";
        }
        if (input instanceof MultiComboBox)
            return inList(value, numeric);
        switch (matchPattern) {
        case RIGHT_LIKE:
            return FilterComp.buildSQL(FilterComp.RIGHT_LIKE.getId().toString(), value, numeric);
        case LEFT_LIKE:
            return FilterComp.buildSQL(FilterComp.LEFT_LIKE.getId().toString(), value, numeric);
        case BOTH_LIKE:
            return FilterComp.buildSQL(FilterComp.BOTH_LIKE.getId().toString(), value, numeric);
        case IN:
            return inList(value, numeric);
        default:
            return "=" + FilterComp.quote(value, numeric);
        }
    }

    private static String inList(String value, boolean numeric) {
        StringBuilder sb = new StringBuilder(" IN (");
        int n = 0;
        for (String v : value.split("[,，;；\\s]+")) {
            if (v.length() == 0)
                continue;
            if (n++ > 0)
                sb.append(',');
            sb.append(FilterComp.quote(v, numeric));
        }
        return n == 0 ? "" : sb.append(')').toString();
    }

    /**
     * The full condition of this item, or "" when it adds none (not selected, not auto appended,
     * no field, or no value).
     */
    String getCondition() {
        if (!isSelected() || !autoAppend)
            return "";
        String name = getName();
        if (extra != null) {
            String value = getValue();
            if (value.length() == 0)
                return "";
            String s = extra.containsField() ? extra.getExtra(name, value) : extra.getExtra(value);
            return s == null ? "" : s.trim();
        }
        if (name == null || name.trim().length() == 0)
            return "";
        String sql = getSQLString();
        if (sql.length() == 0)
            return "";
        if (name.indexOf("{0}") >= 0)
            return name.replace("{0}", sql);
        if (sql.trim().toUpperCase().startsWith("IS NULL") && !FilterComp.isNumericInput(input)
                && (input instanceof JTextField || input instanceof JComboBox))
            return "(" + name + " IS NULL OR " + name + "='')";
        return name + sql;
    }

    /** "caption: value" for report headers; null when the item adds no condition. */
    String getDescription() {
        if (getCondition().length() == 0)
            return null;
        String d = null;
        if (extra != null) {
            try {
                d = extra.getFilterDiscription(getName(), getValue());
            } catch (UnsupportedOperationException ex) {
                d = null;
            }
        }
        if (d == null || d.length() == 0)
            d = getDisplayValue();
        if (d.length() == 0)
            d = "为空";
        return getLabel().length() == 0 ? d : getLabel() + "：" + d;
    }

    private static String join(String[] values, String sep) {
        if (values == null)
            return "";
        List<String> l = new ArrayList<String>();
        for (String v : values)
            if (v != null && v.trim().length() > 0)
                l.add(v.trim());
        return String.join(sep, l);
    }

    public String toString() {
        return getLabel();
    }
}
