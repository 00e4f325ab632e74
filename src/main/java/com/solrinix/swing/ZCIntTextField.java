/*
 * Whole-number text field built like the decimal one. A PlainDocument whose insertString tests the
 * text as it would read after each insert. A settingText flag that lets text set by the program
 * pass untested. A focus listener that raises a value under min to min. Bounds are held as long,
 * while getValue returns an Integer.
 */
package com.solrinix.swing;

import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A field for whole numbers between min and max: other characters and values over max are refused
 * while typing; a value under min becomes min when the field loses focus.
 */
public class ZCIntTextField extends JTextField {
    private long min, max;

    public ZCIntTextField() {
        // Default bounds are the int range, with 10 columns.
        this(Integer.MIN_VALUE, Integer.MAX_VALUE, 10);
    }

    public ZCIntTextField(int columns) {
        this(Integer.MIN_VALUE, Integer.MAX_VALUE, columns);
    }

    public ZCIntTextField(long min, long max) {
        // Width is the digit count of max plus one, at least 3: max 100 gives 4 columns.
        this(min, max, Math.max(3, Long.toString(max).length() + 1));
    }

    public ZCIntTextField(long min, long max, int columns) {
        super(columns);
        this.min = min;
        this.max = max;
        setHorizontalAlignment(SwingConstants.RIGHT);
        setDocument(new PlainDocument() {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                if (str == null)
                    return;
                String now = getText(0, getLength());
                String next = now.substring(0, offs) + str + now.substring(offs);
                // A refused insert beeps and leaves the document unchanged.
                if (!settingText && !acceptable(next.trim())) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
                super.insertString(offs, settingText ? str : str.trim(), a);
            }
        });
        addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                Integer v = getValue();
                // Only values under min are corrected, because while typing, a positive value
                // below min must pass on its way to a larger valid one.
                if (v != null && v.longValue() < ZCIntTextField.this.min)
                    setText(Long.toString(ZCIntTextField.this.min));
            }
        });
    }

    private boolean acceptable(String s) {
        // Empty text and a lone minus, when negatives are allowed, pass as prefixes.
        if (s.length() == 0 || s.equals("-") && min < 0)
            return true;
        // More than 19 characters cannot be a long in range, and a minus is refused when min is
        // not negative.
        if (!s.matches("-?\\d+") || s.startsWith("-") && min >= 0 || s.length() > 19)
            return false;
        long v;
        try {
            // Nineteen-digit text above Long.MAX_VALUE still fails here and is refused.
            v = Long.parseLong(s);
        } catch (NumberFormatException e) {
            return false;
        }
        // As in the decimal field, positive values under min pass and negative values must reach
        // min.
        return v <= max && (v >= 0 || v >= min);
    }

    private boolean settingText;

    /** Text set by the program is taken as given. */
    public void setText(String t) {
        settingText = true;
        try {
            super.setText(t);
        } finally {
            // finally resets the flag even when super.setText throws.
            settingText = false;
        }
    }

    /** The value typed, null when empty. */
    public Integer getValue() {
        String s = getText().trim();
        // A lone minus is a typing prefix, not a value.
        if (s.length() == 0 || s.equals("-"))
            return null;
        try {
            // intValueExact turns text outside the int range, such as "3000000000", or with a
            // nonzero fraction into null.
            return Integer.valueOf(new java.math.BigDecimal(s).intValueExact());
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }

    public void setValue(int value) {
        setText(Integer.toString(value));
    }

    public void setMax(long max) {
        this.max = max;
    }

    /**
     * Changed bounds apply from the next insert and focus loss on.
     */
    public void setMin(long min) {
        this.min = min;
    }
}
