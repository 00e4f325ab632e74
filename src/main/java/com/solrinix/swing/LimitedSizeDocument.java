/*
 * Cuts every insertion to the room left under maxLength and beeps when it cuts.
 */
package com.solrinix.swing;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** A plain document that holds at most maxLength characters. */
public class LimitedSizeDocument extends PlainDocument {
    private final int maxLength;

    public LimitedSizeDocument(int maxLength) {
        this.maxLength = maxLength;
    }

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        // A null insert is ignored.
        if (str == null)
            return;
        // E.g. maxLength 5 with 3 characters held: pasting "abcd" inserts "ab" and beeps; a full
        // document inserts nothing.
        int room = maxLength - getLength();
        if (room <= 0) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        if (str.length() > room) {
            str = str.substring(0, room);
            Toolkit.getDefaultToolkit().beep();
        }
        super.insertString(offs, str, a);
    }
}
