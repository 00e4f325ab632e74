/*
 * Shows an information dialog over the JOptionPane root frame with the UIManager "system.about"
 * value wrapped in html tags, titled with the UIManager "systemName" value; either value, when
 * missing, becomes empty text.
 */
package com.solrinix.frame.client;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/** Help menu "about": shows the text the login put in UIManager "system.about" (HTML with &lt;BR&gt;). */
public class ShowAboutAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    public ShowAboutAction() {
        super("关于(A)...");
        putValue(MNEMONIC_KEY, Integer.valueOf('A'));
    }

    public void actionPerformed(ActionEvent e) {
        Object about = UIManager.get("system.about");
        String title = UIManager.getString("systemName");
        // Wrapping the text in html tags lets Swing render markup in the about text, such as line
        // breaks.
        JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "<html>" + (about == null ? "" : about) + "</html>",
                "关于 " + (title == null ? "" : title), JOptionPane.INFORMATION_MESSAGE);
    }
}
