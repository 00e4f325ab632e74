/*
 * Decimal text field that filters every edit through its own document and corrects values under
 * min on focus loss. The document's insertString builds the text as it would read after the insert
 * and lets acceptable decide. setText raises the settingText flag so that text set by the program
 * skips that check. getValue parses the text, setValue rounds to scale decimals before writing,
 * and the focus listener combines the two to raise a value under min to min.
 */
package com.solrinix.swing;

import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;

import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A field for decimal numbers between min and max with at most scale decimals: other input is
 * refused while typing; a value under min becomes min when the field loses focus.
 */
public class ZCDoubleTextField extends JTextField {
    private double min, max;
    private int scale;

    public ZCDoubleTextField() {
        // Defaults: any finite double, six decimals, 10 columns.
        this(-Double.MAX_VALUE, Double.MAX_VALUE, 6, 10);
    }

    public ZCDoubleTextField(double min, double max, int scale) {
        this(min, max, scale, 10);
    }

    public ZCDoubleTextField(double min, double max, int scale, int columns) {
        super(columns);
        this.min = min;
        this.max = max;
        this.scale = scale;
        setHorizontalAlignment(SwingConstants.RIGHT);
        setDocument(new PlainDocument() {
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                if (str == null)
                    return;
                String now = getText(0, getLength());
                // The check runs on the whole resulting text, not on the inserted piece, so
                // pasting "12" after "3." is judged as "3.12".
                String next = now.substring(0, offs) + str + now.substring(offs);
                if (!settingText && !acceptable(next.trim())) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
                // Typed or pasted text is inserted trimmed; text set by the program keeps its
                // spaces.
                super.insertString(offs, settingText ? str : str.trim(), a);
            }
        });
        addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                Double v = getValue();
                // Only the lower bound is corrected here; a value under min is allowed while
                // typing so that, with min 10, "1" can grow into "15".
                if (v != null && v.doubleValue() < ZCDoubleTextField.this.min)
                    setValue(ZCDoubleTextField.this.min);
            }
        });
    }

    private boolean acceptable(String s) {
        // Empty text and a lone minus, when negatives are allowed, are prefixes of valid numbers
        // and must pass.
        if (s.length() == 0 || s.equals("-") && min < 0)
            return true;
        String pattern = scale > 0 ? "-?\\d*(\\.\\d{0," + scale + "})?" : "-?\\d*";
        // With scale 2, "1.234" fails the pattern and is refused; "." and "-." pass only when
        // decimals are allowed, as starts of "0.5" or "-0.5".
        if (!s.matches(pattern) || s.startsWith("-") && min >= 0 || s.equals(".") || s.equals("-."))
            return (s.equals(".") || s.equals("-.") && min < 0) && scale > 0;
        try {
            double v = Double.parseDouble(s);
            // Positive values below min pass (see focus loss); negative values must not be below
            // min.
            return v <= max && (v >= 0 || v >= min);
        } catch (NumberFormatException e) {
            return true; // a partial number such as "-." or "1."
        }
    }

    /**
     * True only while setText runs.
     */
    private boolean settingText;

    /** Text set by the program is taken as given. */
    public void setText(String t) {
        settingText = true;
        try {
            super.setText(t);
        } finally {
            // finally clears the flag even if super.setText throws, so later typing is still
            // checked.
            settingText = false;
        }
    }

    /** The value typed, null when empty. */
    public Double getValue() {
        String s = getText().trim();
        try {
            // Text from setText can hold anything; text that is no number gives null rather than
            // an exception.
            return s.length() == 0 ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setValue(double value) {
        // Double.toString avoids the binary expansion of new BigDecimal(double): with scale 2,
        // 1.005 reads as "1.005" and rounds half up to 1.01, and 100.0 prints as "100" once
        // trailing zeros are stripped.
        BigDecimal d = new BigDecimal(Double.toString(value));
        if (d.scale() > scale)
            d = d.setScale(scale, BigDecimal.ROUND_HALF_UP);
        setText(d.stripTrailingZeros().toPlainString());
    }

    public void setValue(Double value) {
        if (value == null)
            setText("");
        else
            setValue(value.doubleValue());
    }

    /**
     * New bounds and scale apply to later input only; the text already shown is not checked again.
     */
    public void setMin(double min) {
        this.min = min;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
