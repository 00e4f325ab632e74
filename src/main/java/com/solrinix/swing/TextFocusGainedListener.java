/*
 * Shared focus listener that selects all the text of a JTextComponent when it gains focus and
 * ignores other components.
 */
package com.solrinix.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Selects the whole text of a text field when it gains focus. */
public class TextFocusGainedListener extends FocusAdapter {
    public static final TextFocusGainedListener SINGLETON = new TextFocusGainedListener();

    public void focusGained(FocusEvent e) {
        if (e.getComponent() instanceof JTextComponent) {
            final JTextComponent t = (JTextComponent) e.getComponent();
            // Selection is deferred to the event queue so it runs after the rest of the focus
            // handling, including any caret placed by a mouse click.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    t.selectAll();
                }
            });
        }
    }
}
