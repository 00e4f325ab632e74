/*
 * Maps code values to display names for table cells and for list or combo cells. addItem fills an
 * ordered id list and a name map keyed by the id's string form. getShow turns a value into its
 * text, trying in order: the two-state texts, a ComboItem's own name, an exact key, then
 * delimiter-separated keys. setValue serves the table path and getListCellRendererComponent the
 * list path through a separate DefaultListCellRenderer, and both read getShow.
 */
package com.solrinix.swing;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows names for code values, in tables and in lists/combos. With a delimiter set, a value that
 * lists several codes ("1,3") shows their names joined by the same delimiter.
 */
public class ZCRenderer extends DefaultTableCellRenderer implements ListCellRenderer {
    /**
     * Keeps the order in which ids were first added, for getIds and getIdAndNames.
     */
    private final List<Object> ids = new ArrayList<Object>();
    /**
     * Keys are String.valueOf(id), so Integer 1 and "1" name the same entry.
     */
    private final Map<String, Object> names = new HashMap<String, Object>();
    private String delimiter;
    /** Two-state form: texts for a true ("1") and a false value. */
    private String trueShow, falseShow;
    /**
     * List cells are drawn by this separate renderer, because this object is itself the table
     * cell's label.
     */
    private final DefaultListCellRenderer listRenderer = new DefaultListCellRenderer();

    public ZCRenderer() {
    }

    public ZCRenderer(ComboItem[] items) {
        if (items != null)
            for (ComboItem one : items)
                addItem(one.getId(), one.getName());
    }

    public ZCRenderer(Object[] ids, Object[] names) {
        // When names is null or shorter than ids, an id is its own name.
        for (int i = 0; i < ids.length; i++)
            addItem(ids[i], names == null || i >= names.length ? ids[i] : names[i]);
    }

    /** Two-state renderer, e.g. ("√", ""): true, "1", "true" or non-zero show the first text. */
    public ZCRenderer(String trueShow, String falseShow) {
        this.trueShow = trueShow;
        this.falseShow = falseShow;
        // The "1" and "0" entries let getIdAndNames supply the two choices to a combo.
        addItem("1", trueShow);
        addItem("0", falseShow);
    }

    public void addItem(ComboItem item) {
        addItem(item.getId(), item.getName());
    }

    public void addItem(Object id, Object name) {
        String key = String.valueOf(id);
        // A repeated id keeps its first place in the order but takes the new name.
        if (!names.containsKey(key))
            ids.add(id);
        names.put(key, name);
    }

    public Object[] getIds() {
        return ids.toArray();
    }

    public ComboItem[] getIdAndNames() {
        ComboItem[] ret = new ComboItem[ids.size()];
        // Each name is looked up by the same string key used in addItem.
        for (int i = 0; i < ret.length; i++)
            ret[i] = new ComboItem(ids.get(i), names.get(String.valueOf(ids.get(i))));
        return ret;
    }

    public void setDelimeterForIdsList(String delimiter) {
        this.delimiter = delimiter;
    }

    public ZCRenderer copy() {
        // The copy has its own list and map, so items added later to either renderer do not reach
        // the other.
        ZCRenderer r = new ZCRenderer();
        r.ids.addAll(ids);
        r.names.putAll(names);
        r.delimiter = delimiter;
        r.trueShow = trueShow;
        r.falseShow = falseShow;
        r.setHorizontalAlignment(getHorizontalAlignment());
        return r;
    }

    /** The text shown for a value: its name, or the value itself when it has none. */
    public Object getShow(Object value) {
        // In two-state form every value maps to one of the two texts, and null shows falseShow.
        if (trueShow != null)
            return isTrue(value) ? trueShow : falseShow;
        if (value == null)
            return "";
        if (value instanceof ComboItem)
            return ((ComboItem) value).getName();
        String key = value.toString();
        if (names.containsKey(key))
            return names.get(key);
        // Example: with names 1→"A", 3→"C" and delimiter ",", "1, 3" has no exact entry. It splits
        // into "1" and " 3", each trimmed for lookup, and shows "A,C"; an unknown part as in "1,9"
        // stays as written, giving "A,9".
        if (delimiter != null && key.indexOf(delimiter) >= 0) {
            StringBuilder sb = new StringBuilder();
            // The quoted delimiter matches literally, and the limit -1 keeps empty parts, so
            // "1,,3" shows "A,,C".
            for (String one : key.split(java.util.regex.Pattern.quote(delimiter), -1)) {
                if (sb.length() > 0)
                    sb.append(delimiter);
                Object n = names.get(one.trim());
                sb.append(n == null ? one : n);
            }
            return sb.toString();
        }
        return value;
    }

    private static boolean isTrue(Object v) {
        if (v instanceof Boolean)
            return ((Boolean) v).booleanValue();
        // Numbers count as true when non-zero, so 2 and -1.5 are true.
        if (v instanceof Number)
            return ((Number) v).doubleValue() != 0;
        if (v == null)
            return false;
        String s = v.toString().trim();
        // Only "1", "true" and "y" in any case are true; "0", "no" and other text are false.
        return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("y");
    }

    protected void setValue(Object value) {
        Object show = getShow(value);
        // Table path: a null name shows as empty text.
        setText(show == null ? "" : show.toString());
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        Object show = getShow(value);
        // Empty text is replaced by a space so the list row keeps the height of one line of text.
        String text = show == null || show.toString().length() == 0 ? " " : show.toString();
        JLabel c = (JLabel) listRenderer.getListCellRendererComponent(list, text, index, isSelected,
                cellHasFocus);
        // The list cell takes the alignment set on this renderer, so tables and lists align alike.
        c.setHorizontalAlignment(getHorizontalAlignment());
        return c;
    }
}
