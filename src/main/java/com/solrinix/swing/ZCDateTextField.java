/*
 * Decimal-free date field that rewrites typed text into one pattern when it loses focus. The focus
 * listener, getDate and setDatePattern all go through parse, which tries the current pattern and
 * then a fixed list of looser patterns. A pattern is accepted only when it consumes the whole
 * text. The only state is the SimpleDateFormat in format, which setDate uses for output.
 */
package com.solrinix.swing;

import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextField;

/**
 * A date field in a pattern (yyyy-MM-dd unless told). When it loses focus, text in a looser form
 * ("2024-1-5", "20240105", "2024/1/5") is rewritten in the pattern; text that is no date is
 * selected again with a beep.
 */
public class ZCDateTextField extends JTextField {
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    public static final String DEFAULT_LONG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private SimpleDateFormat format;

    public ZCDateTextField() {
        // Default width is the pattern length plus one, 11 columns for yyyy-MM-dd.
        this(DEFAULT_DATE_FORMAT.length() + 1);
    }

    public ZCDateTextField(int columns) {
        super(columns);
        format = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
        // Non-lenient parsing refuses out-of-range parts such as month 13 or 2024-2-30 instead of
        // rolling them into the next month.
        format.setLenient(false);
        addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                // A temporary focus loss, for example to another window, leaves the text alone so
                // a half-typed date is not judged.
                if (e.isTemporary())
                    return;
                String s = getText().trim();
                if (s.length() == 0)
                    return;
                Date d = parse(s);
                // Text that is no date stays as typed; selecting it lets the user overtype it at
                // once.
                if (d == null) {
                    Toolkit.getDefaultToolkit().beep();
                    selectAll();
                } else {
                    // A parsed date is written back in the pattern, so "2024-1-5" becomes
                    // "2024-01-05".
                    setDate(d);
                }
            }
        });
    }

    public ZCDateTextField(SimpleDateFormat format) {
        // The sizing constructor installs the default pattern; the given format replaces it
        // afterwards and is used as passed, so "yyyy-MM-dd HH:mm" gives 17 columns.
        this(format.toPattern().length() + 1);
        this.format = format;
    }

    public void setDatePattern(String pattern) {
        // The text is read with the old pattern before format is replaced; a date is then
        // rewritten in the new pattern, while text that is no date is kept unchanged.
        Date d = getText().trim().length() == 0 ? null : parse(getText().trim());
        format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        if (d != null)
            setDate(d);
    }

    public String getDatePattern() {
        return format.toPattern();
    }

    /** Shows the date in the pattern; null clears the field. */
    public void setDate(Date date) {
        setText(date == null ? "" : format.format(date));
    }

    /** The date typed, null when empty or no date. */
    public Date getDate() {
        String s = getText().trim();
        return s.length() == 0 ? null : parse(s);
    }

    private Date parse(String s) {
        try {
            java.text.ParsePosition pos0 = new java.text.ParsePosition(0);
            Date d0 = format.parse(s, pos0);
            // The parse position must reach the end, so trailing characters such as "2024-01-05x"
            // fail instead of being ignored.
            if (d0 != null && pos0.getIndex() == s.length())
                return d0;
        } catch (RuntimeException e) {
            // try the looser forms below
        }
        // Slashes and dots become dashes, so "2024/1/5" and "2024.1.5" both read as "2024-1-5".
        String norm = s.replace('/', '-').replace('.', '-');
        // Longer patterns come first: "2024-1-5" fails the two time patterns and matches
        // "yyyy-M-d", and "20240105" is taken by "yyyyMMdd".
        String[] patterns = { "yyyy-M-d H:m:s", "yyyy-M-d H:m", "yyyy-M-d", "yyyyMMddHHmmss", "yyyyMMdd" };
        for (String p : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            try {
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date d = f.parse(norm, pos);
                if (d != null && pos.getIndex() == norm.length())
                    return d;
            } catch (RuntimeException e) {
                // next pattern
            }
        }
        // No pattern in the list matched the whole text.
        return null;
    }
}
