package com.solrinix.swing;

import javax.swing.Action;
import javax.swing.JButton;

/** A button whose mnemonic comes from a "(X)" in its caption. */
public class ZCButton extends JButton {
    public ZCButton() {
        super();
    }

    public ZCButton(String text) {
        super(text);
        int m = ZCAction.getMnemonic(text);
        if (m != 0)
            setMnemonic(m);
    }

    public ZCButton(Action a) {
        super(a);
    }
}
