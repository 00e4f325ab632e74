package com.solrinix.swing;

import javax.swing.JTextField;

/** A text field that takes at most maxLength characters. */
public class LimitedField extends JTextField {
    public LimitedField(int columns, int maxLength) {
        super(new LimitedSizeDocument(maxLength), null, columns);
    }

    public LimitedField(int maxLength) {
        this(maxLength, maxLength);
    }
}
