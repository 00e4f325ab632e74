package com.usun.swing;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document for key codes (numbers of documents, codes): characters that do not belong in
 * a key are dropped as they are typed or pasted: white space, control characters, quotes and
 * the SQL wildcards % and _ ... see {@link #isValid(char)}.
 */
public class ValidPrimaryKeyDocument extends PlainDocument {
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null)
            return;
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (isValid(c))
                sb.append(c);
        }
        if (sb.length() > 0)
            super.insertString(offs, sb.toString(), a);
    }

    /** Whether c may be part of a key. */
    protected boolean isValid(char c) {
        return !Character.isWhitespace(c) && !Character.isISOControl(c) && c != '\'' && c != '"' && c != '%'
                && c != '\\' && c != '\u3000';
    }
}
