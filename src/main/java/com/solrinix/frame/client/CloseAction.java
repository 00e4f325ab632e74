package com.solrinix.frame.client;

import com.solrinix.swing.ZCAction;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Closes (disposes) the window that holds the component the event came from.
 */
public class CloseAction extends ZCAction {

    public CloseAction() {
        super("关闭(C)");
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e == null ? null : e.getSource();
        if (!(src instanceof Component))
            return;
        Component c = (Component) src;
        // a menu item: the window of the menu bar its popup belongs to (the popup is closed by now)
        while (c != null && c.getParent() instanceof JPopupMenu)
            c = ((JPopupMenu) c.getParent()).getInvoker();
        if (c == null)
            return;
        Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
        if (w != null)
            w.dispose();
    }
}
