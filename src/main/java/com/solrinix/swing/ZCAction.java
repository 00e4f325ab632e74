package com.solrinix.swing;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Base of the program's actions. The caption may carry its mnemonic as "(X)", e.g. "保存(S)";
 * the value "rightID" holds the command right bit the action needs.
 */
public abstract class ZCAction extends AbstractAction {
    public static final String RIGHT_ID = "rightID";

    public ZCAction() {
        super();
    }

    public ZCAction(String name) {
        super(name);
        int m = getMnemonic(name);
        if (m != 0)
            setMnemonic(m);
    }

    /** The key code of the "(X)" (or full-width "（X）") mnemonic in the text, 0 when none. */
    public static int getMnemonic(String text) {
        if (text == null)
            return 0;
        for (int i = text.length() - 3; i >= 0; i--) {
            char open = text.charAt(i), close = text.charAt(i + 2);
            if ((open == '(' || open == '（') && (close == ')' || close == '）')) {
                char c = text.charAt(i + 1);
                if (Character.isLetterOrDigit(c) && c < 128)
                    return Character.toUpperCase(c);
            }
        }
        return 0;
    }

    /**
     * Returns the caption to show and writes its mnemonic into mnemonic[0]. A '&' before a
     * character marks that character and is removed; otherwise the "(X)" form is read.
     */
    public static String getNameFrom(String caption, int[] mnemonic) {
        if (caption == null)
            return null;
        int amp = caption.indexOf('&');
        if (amp >= 0 && amp < caption.length() - 1) {
            mnemonic[0] = Character.toUpperCase(caption.charAt(amp + 1));
            return caption.substring(0, amp) + caption.substring(amp + 1);
        }
        mnemonic[0] = getMnemonic(caption);
        return caption;
    }

    public String getName() {
        return (String) getValue(Action.NAME);
    }

    public void setName(String name) {
        putValue(Action.NAME, name);
        int m = getMnemonic(name);
        if (m != 0)
            setMnemonic(m);
    }

    public void setMnemonic(int keyCode) {
        putValue(Action.MNEMONIC_KEY, Integer.valueOf(keyCode));
    }

    public void setRightID(int rightID) {
        putValue(RIGHT_ID, Integer.valueOf(rightID));
    }

    /** The right bit set by setRightID or putValue("rightID", ..), 0 when none. */
    public int getRightID() {
        Object v = getValue(RIGHT_ID);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public void setTooltip(String tip) {
        putValue(Action.SHORT_DESCRIPTION, tip);
    }
}
