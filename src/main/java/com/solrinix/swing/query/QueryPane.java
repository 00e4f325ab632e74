package com.solrinix.swing.query;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

/**
 * A query form made of QueryItems laid out on a grid. {@link #getFilter()} ANDs the conditions
 * of the selected items into a SQL WHERE condition (without "WHERE"). Pressing Enter in a text
 * input sends a QueryEvent to the QueryListeners.
 */
public class QueryPane extends JPanel {
    private final List<QueryItem> items = new ArrayList<QueryItem>();
    private final EventListenerList listeners = new EventListenerList();
    private int gridx;
    private int gridy = -1;

    private final ActionListener enterListener = e -> fireQuery();

    public QueryPane() {
        super(new GridBagLayout());
    }

    /** Adds the item on a new line, filling horizontally. */
    public void addQueryItem(QueryItem item) {
        addQueryItem(item, false, GridBagConstraints.HORIZONTAL);
    }

    /** @param horizontal true: on the current line after the previous item; false: new line */
    public void addQueryItem(QueryItem item, boolean horizontal) {
        addQueryItem(item, horizontal, GridBagConstraints.HORIZONTAL);
    }

    /** @param fill GridBagConstraints fill of the input (0 none, 2 horizontal) */
    public void addQueryItem(QueryItem item, int fill) {
        addQueryItem(item, false, fill);
    }

    public void addQueryItem(QueryItem item, boolean horizontal, int fill) {
        items.add(item);
        nextCell(horizontal);
        GridBagConstraints c = constraints(1, item.getGridHeight(), GridBagConstraints.NONE);
        add(item.getLabelComponent(), c);
        gridx++;
        JComponent input = item.getComponent();
        if (input != null) {
            c = constraints(item.getGridWidth(), item.getGridHeight(), fill);
            add(input, c);
            gridx += item.getGridWidth();
            JTextField txt = input instanceof JTextField ? (JTextField) input
                    : input instanceof FilterComp ? ((FilterComp) input).getInput() : null;
            if (txt != null)
                txt.addActionListener(enterListener);
        }
    }

    /** Adds another component (check box, label, button ...) to the grid. */
    public void addComponent(JComponent comp, int gridWidth, int gridHeight, boolean horizontal, int fill) {
        nextCell(horizontal);
        add(comp, constraints(gridWidth, gridHeight, fill));
        gridx += gridWidth;
    }

    private void nextCell(boolean horizontal) {
        if (!horizontal || gridy < 0) {
            gridy++;
            gridx = 0;
        }
    }

    private GridBagConstraints constraints(int gridWidth, int gridHeight, int fill) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = gridx;
        c.gridy = gridy;
        c.gridwidth = Math.max(1, gridWidth);
        c.gridheight = Math.max(1, gridHeight);
        c.fill = fill;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(1, 2, 1, 2);
        c.weightx = fill == GridBagConstraints.HORIZONTAL || fill == GridBagConstraints.BOTH ? 1 : 0;
        return c;
    }

    /** @return the ANDed conditions of the selected items, "" when none */
    public String getFilter() {
        return getFilter(null);
    }

    /**
     * @param excludedFields names (fields) of items to leave out, may be null
     * @return the ANDed conditions of the other selected items, "" when none
     */
    public String getFilter(String[] excludedFields) {
        List<String> excluded = excludedFields == null ? null : Arrays.asList(excludedFields);
        String filter = "";
        for (QueryItem item : items) {
            if (excluded != null && excluded.contains(item.getName()))
                continue;
            filter = and(filter, item.getCondition());
        }
        return filter;
    }

    /** Whether the item for the field (its name) is ticked. */
    public boolean isItemSelected(String name) {
        for (QueryItem item : items) {
            if (name.equals(item.getName()) && item.isSelected())
                return true;
        }
        return false;
    }

    /** "caption：value" lines of the conditions in use (for report headers). */
    public Collection<String> getFilterDescription() {
        List<String> l = new ArrayList<String>();
        for (QueryItem item : items) {
            String d = item.getDescription();
            if (d != null)
                l.add(d);
        }
        return l;
    }

    /** The operator and value of the item, e.g. "='x'" or "<5"; "" when it has no value. */
    public static String getSQLString(QueryItem item) {
        return item.getSQLString();
    }

    public void addQueryListener(QueryListener l) {
        listeners.add(QueryListener.class, l);
    }

    public void removeQueryListener(QueryListener l) {
        listeners.remove(QueryListener.class, l);
    }

    /** Sends a QueryEvent with the current filter to the listeners. */
    public void fireQuery() {
        QueryListener[] ls = listeners.getListeners(QueryListener.class);
        if (ls.length == 0)
            return;
        QueryEvent e = new QueryEvent(this, getFilter(), true);
        for (QueryListener l : ls)
            l.query(e);
    }

    /** a AND b, each part bracketed when it holds a top level OR; blank parts are skipped. */
    static String and(String a, String b) {
        if (b == null || b.trim().length() == 0)
            return a == null ? "" : a;
        if (a == null || a.trim().length() == 0)
            return b;
        return bracket(a) + " AND " + bracket(b);
    }

    private static String bracket(String s) {
        return hasTopLevelOr(s) ? "(" + s + ")" : s;
    }

    /** Whether s has an OR outside brackets and string literals. */
    private static boolean hasTopLevelOr(String s) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'')
                quoted = !quoted;
            else if (quoted)
                continue;
            else if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (depth == 0 && (c == 'O' || c == 'o') && i > 0 && Character.isWhitespace(s.charAt(i - 1))
                    && i + 2 < s.length() && (s.charAt(i + 1) == 'R' || s.charAt(i + 1) == 'r')
                    && Character.isWhitespace(s.charAt(i + 2)))
                return true;
        }
        return false;
    }
}
