package com.solrinix.frame.client;

import com.solrinix.swing.ZCAction;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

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
        Window w = src instanceof Window ? (Window) src : SwingUtilities.getWindowAncestor((Component) src);
        if (w != null)
            w.dispose();
    }
}
