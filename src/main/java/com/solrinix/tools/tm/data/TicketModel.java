package com.solrinix.tools.tm.data;

import java.awt.Font;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ticket (label/voucher) print template filled with data. Model data is the list
 * {PageData (may be null), List of objects}; each object is a Map with
 * "type" (LABEL fixed text, TEXT a value bound by name, COLUMN a list of values printed downwards),
 * "name" (the caption the data is bound to; for LABEL the text shown), and the Integers
 * "x", "y", "w", "h" (points, 1/72 inch) and "fontSize", plus Boolean "bold".
 */
public class TicketModel implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String LABEL = "label", TEXT = "text", COLUMN = "column";
    public static final String[] KEYS = {"type", "name", "x", "y", "w", "h", "fontSize", "bold"};

    private final Object pageData;
    private final List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
    private final Map<String, String> textValues = new HashMap<String, String>();
    private final Map<String, List<String>> columnValues = new HashMap<String, List<String>>();
    private String printJobName;

    @SuppressWarnings("unchecked")
    public TicketModel(List modelData) {
        pageData = modelData.get(0);
        for (Object o : (List) modelData.get(1)) {
            objects.add(new HashMap<String, Object>((Map<String, Object>) o));
        }
    }

    public Object getPageData() {
        return pageData;
    }

    public List<Map<String, Object>> getObjects() {
        return objects;
    }

    private boolean exists(String type, String name) {
        for (Map<String, Object> o : objects) {
            if (type.equals(o.get("type")) && name.equals(o.get("name"))) {
                return true;
            }
        }
        return false;
    }

    public boolean existTextObject(String name) {
        return exists(TEXT, name);
    }

    public boolean existColumnObject(String name) {
        return exists(COLUMN, name);
    }

    /** Value of the text object(s) of that name. */
    public void setTextData(String name, String value) {
        textValues.put(name, value);
    }

    /** Appends one value (the next row) to the column object(s) of that name. */
    public void addColumnValue(String name, String value) {
        List<String> l = columnValues.get(name);
        if (l == null) {
            l = new ArrayList<String>();
            columnValues.put(name, l);
        }
        l.add(value);
    }

    /** Same as {@link #addColumnValue(String, String)} with the value's text (null stays null). */
    public void addColumnValue(String name, Object value) {
        addColumnValue(name, value == null ? null : value.toString());
    }

    public void setPrintJobName(String printJobName) {
        this.printJobName = printJobName;
    }

    public String getPrintJobName() {
        return printJobName;
    }

    private static int intOf(Map<String, Object> o, String key, int dflt) {
        Object v = o.get(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        try {
            return v == null ? dflt : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** Draws the filled ticket with its origin at (0, 0), in points. */
    public void paint(Graphics2D g) {
        Font base = g.getFont();
        for (Map<String, Object> o : objects) {
            int x = intOf(o, "x", 0), y = intOf(o, "y", 0), h = intOf(o, "h", 14);
            int size = intOf(o, "fontSize", 10);
            g.setFont(base.deriveFont(Boolean.TRUE.equals(o.get("bold")) ? Font.BOLD : Font.PLAIN, (float) size));
            int ascent = g.getFontMetrics().getAscent();
            String name = String.valueOf(o.get("name"));
            Object type = o.get("type");
            if (COLUMN.equals(type)) {
                List<String> values = columnValues.get(name);
                for (int i = 0; values != null && i < values.size(); i++) {
                    String v = values.get(i);
                    g.drawString(v == null ? "" : v, x, y + ascent + i * h);
                }
            } else {
                String v = TEXT.equals(type) ? textValues.get(name) : name;
                g.drawString(v == null ? "" : v, x, y + ascent);
            }
        }
        g.setFont(base);
    }
}
