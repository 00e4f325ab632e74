package com.usun.frame.client;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/** Internal frames on the main desktop: size, show, limit and the window menu. */
public class WindowManager {
    /** Most internal frames kept open; opening one more closes the one used least recently. */
    public static final int MAX_WINDOWS = 12;

    private WindowManager() {
    }

    /** Sizes the frame to its preferred size, at most the desktop's size, placed at the top left. */
    public static void normalizeSize(JInternalFrame frame) {
        frame.pack();
        Dimension d = frame.getSize();
        if (frame.getParent() != null) {
            Dimension max = frame.getParent().getSize();
            if (max.width > 0 && max.height > 0) {
                d.width = Math.max(Math.min(d.width, max.width), Math.min(400, max.width));
                d.height = Math.max(Math.min(d.height, max.height), Math.min(300, max.height));
                frame.setSize(d);
                try {
                    frame.setMaximum(true);
                } catch (PropertyVetoException e) {
                    frame.setLocation(0, 0);
                }
                return;
            }
        }
        frame.setLocation(0, 0);
    }

    /** Makes the frame visible, restored, in front and selected. */
    public static void showWindow(JInternalFrame frame) {
        frame.setVisible(true);
        try {
            if (frame.isIcon()) {
                frame.setIcon(false);
            }
            frame.setSelected(true);
        } catch (PropertyVetoException e) {
            e.printStackTrace();
        }
        frame.toFront();
    }

    /** Makes room for one more frame: with MAX_WINDOWS open, the bottom-most one is closed. */
    public static void tryAddNewWindow(JDesktopPane desktop) {
        JInternalFrame[] frames = desktop.getAllFrames();
        if (frames.length >= MAX_WINDOWS) {
            // getAllFrames lists frames front to back within a layer
            frames[frames.length - 1].doDefaultCloseAction();
        }
    }

    /** Fills the menu, each time it opens, with cascade/tile commands and one item per open frame. */
    public static void installWindowMenuItems(final JMenu menu, final JDesktopPane desktop) {
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                menu.removeAll();
                JMenuItem mi = menu.add("层叠(C)");
                mi.setMnemonic('C');
                mi.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        cascade(desktop);
                    }
                });
                mi = menu.add("全部关闭(L)");
                mi.setMnemonic('L');
                mi.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        for (JInternalFrame f : desktop.getAllFrames()) {
                            f.doDefaultCloseAction();
                        }
                    }
                });
                JInternalFrame[] frames = desktop.getAllFrames();
                if (frames.length > 0) {
                    menu.addSeparator();
                }
                for (int i = 0; i < frames.length; i++) {
                    final JInternalFrame f = frames[i];
                    JRadioButtonMenuItem item = new JRadioButtonMenuItem(f.getTitle(), f.isSelected());
                    item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent ae) {
                            showWindow(f);
                        }
                    });
                    menu.add(item);
                }
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
    }

    private static void cascade(JDesktopPane desktop) {
        JInternalFrame[] frames = desktop.getAllFrames();
        int w = desktop.getWidth() * 3 / 4, h = desktop.getHeight() * 3 / 4, x = 0;
        for (int i = frames.length - 1; i >= 0; i--, x += 24) {
            try {
                frames[i].setMaximum(false);
                frames[i].setIcon(false);
            } catch (PropertyVetoException e) {
                e.printStackTrace();
            }
            frames[i].setBounds(x, x, w, h);
            frames[i].toFront();
        }
    }
}
