package com.usun.frame.client;

import java.awt.Container;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Opens the screen of a selected module tree leaf in an internal frame of the desktop (one frame
 * per screen name), and, as the frames' listener, brings the next frame forward when one closes.
 */
public class TreeSelectionLnr extends InternalFrameAdapter implements TreeSelectionListener {
    private final JDesktopPane desktop;

    public TreeSelectionLnr(JDesktopPane desktop) {
        this.desktop = desktop;
    }

    /** A closable, resizable, maximizable and iconifiable frame titled and named by the given name. */
    public static JInternalFrame createFrame(String name) {
        JInternalFrame frame = new JInternalFrame(name, true, true, true, true);
        frame.setName(name);
        frame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
        return frame;
    }

    /** The desktop's frame of that name, or null. */
    public static JInternalFrame findFrame(JDesktopPane desktop, String name) {
        for (JInternalFrame f : desktop.getAllFrames()) {
            if (name != null && name.equals(f.getName())) {
                return f;
            }
        }
        return null;
    }

    public void valueChanged(TreeSelectionEvent e) {
        if (e.getNewLeadSelectionPath() != null) {
            Object node = e.getNewLeadSelectionPath().getLastPathComponent();
            if (node instanceof DefaultMutableTreeNode
                    && ((DefaultMutableTreeNode) node).getUserObject() instanceof TreeNodeObject) {
                open((TreeNodeObject) ((DefaultMutableTreeNode) node).getUserObject());
            }
        }
    }

    /** Shows the node's screen in its frame, creating the frame when needed. */
    public JInternalFrame open(TreeNodeObject tno) {
        JInternalFrame frame = findFrame(desktop, tno.toString());
        if (frame == null) {
            Container pane = tno.getComponent();
            if (pane == null) {
                return null;
            }
            frame = createFrame(pane.getName());
            frame.setContentPane(pane);
            WindowManager.tryAddNewWindow(desktop);
            desktop.add(frame, JDesktopPane.DEFAULT_LAYER);
            WindowManager.normalizeSize(frame);
            frame.addInternalFrameListener(this);
            WindowManager.showWindow(frame);
            if (pane instanceof com.solrinix.frame.client.DataLoader) {
                // a screen loads its rows (or opens its query) when first opened
                try {
                    ((com.solrinix.frame.client.DataLoader) pane).loadData(null);
                } catch (RuntimeException ex) {
                    // a screen that loads only with an argument (CpFjxxPane: a product) opens empty
                    ex.printStackTrace();
                }
            }
            return frame;
        }
        WindowManager.showWindow(frame);
        return frame;
    }

    public void internalFrameClosed(InternalFrameEvent e) {
        JInternalFrame[] frames = desktop.getAllFrames();
        if (frames.length > 0) {
            WindowManager.showWindow(frames[0]);
        }
        desktop.repaint();
    }
}
