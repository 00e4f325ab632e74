package com.ralvolor.wms.bbgl.client;

import java.text.MessageFormat;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table renderer that shows each value through {@link #format} ("{0}" is the value); with no
 * format the value is shown as is.
 */
public class FormattedRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;

    public MessageFormat format;

    protected void setValue(Object value) {
        if (value == null)
            setText("");
        else if (format == null)
            setText(value.toString());
        else
            setText(format.format(new Object[]{value}));
    }
}
