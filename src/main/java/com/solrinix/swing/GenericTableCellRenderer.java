/*
 * Turns each cell value into text and an alignment for the table.
 */
package com.solrinix.swing;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/** Shows any cell value: numbers right-aligned, dates as text, ComboItems by name, Booleans as √. */
public class GenericTableCellRenderer extends DefaultTableCellRenderer {
    protected void setValue(Object value) {
        // Alignment is set on every call because one renderer component is reused for all cells;
        // dates use a new SimpleDateFormat each time.
        setHorizontalAlignment(value instanceof Number ? SwingConstants.RIGHT : SwingConstants.LEADING);
        if (value == null)
            setText("");
        else if (value instanceof Date)
            setText(new SimpleDateFormat(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT).format((Date) value));
        else if (value instanceof Boolean)
            setText(((Boolean) value).booleanValue() ? "√" : "");
        else
            setText(value.toString());
    }
}
