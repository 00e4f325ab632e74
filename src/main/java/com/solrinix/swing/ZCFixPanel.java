package com.solrinix.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A form panel laid out in rows: addComToModel puts a component in the next cell of the current
 * row, newLine starts the next row. The form keeps to the top left corner of the space it gets,
 * except where components were added with a fill (the four-argument form) that takes the extra
 * space. Also holds the program's message, confirm and dialog helpers.
 */
public class ZCFixPanel extends JPanel {
    private static final Insets INSETS = new Insets(2, 3, 2, 3);
    /** Last bounds of dialogs whose pane carries the client property "boundsRecordID". */
    private static final Map<Object, Rectangle> dialogBounds = new HashMap<Object, Rectangle>();

    private int gridx, gridy;

    public ZCFixPanel() {
        super(new TopLeftGridBagLayout());
    }

    /** A GridBagLayout that puts the spare space of a weightless grid right and below it. */
    static class TopLeftGridBagLayout extends GridBagLayout {
        public void layoutContainer(Container parent) {
            super.layoutContainer(parent);
            Point o = getLayoutOrigin();
            Insets in = parent.getInsets();
            int dx = Math.max(0, o.x - in.left), dy = Math.max(0, o.y - in.top);
            if (dx == 0 && dy == 0)
                return;
            for (Component c : parent.getComponents())
                c.setLocation(c.getX() - dx, c.getY() - dy);
        }
    }

    /** Adds c in the next cell of the current row. */
    public void addComToModel(Component c) {
        addComToModel(c, 1, false);
    }

    /** fill: stretch c across the width of its cell. */
    public void addComToModel(Component c, boolean fill) {
        addComToModel(c, 1, fill);
    }

    /** c spans gridWidth cells. */
    public void addComToModel(Component c, int gridWidth) {
        addComToModel(c, gridWidth, false);
    }

    public void addComToModel(Component c, int gridWidth, boolean fill) {
        add(c, gridWidth, 1, fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE, 0, 0);
    }

    /**
     * c spans gridWidth x gridHeight cells and fills them as GridBagConstraints.fill says (BOTH,
     * HORIZONTAL, VERTICAL); the filled directions also take the panel's extra space.
     */
    public void addComToModel(Component c, int gridWidth, int gridHeight, int fill) {
        boolean h = fill == GridBagConstraints.BOTH || fill == GridBagConstraints.HORIZONTAL;
        boolean v = fill == GridBagConstraints.BOTH || fill == GridBagConstraints.VERTICAL;
        add(c, gridWidth, gridHeight, fill, h ? 1 : 0, v ? 1 : 0);
    }

    private void add(Component c, int w, int h, int fill, double wx, double wy) {
        GridBagConstraints gbc = new GridBagConstraints(gridx, gridy, Math.max(1, w), Math.max(1, h),
                wx, wy, GridBagConstraints.WEST, fill, INSETS, 0, 0);
        add(c, gbc);
        gridx += Math.max(1, w);
        revalidate();
    }

    /** Starts a new row at the first column. */
    public void newLine() {
        newLine(0);
    }

    /** Starts a new row whose first component goes to column startColumn. */
    public void newLine(int startColumn) {
        gridy++;
        gridx = startColumn;
    }

    /** The panel that holds the form's components, to be placed in a window or another form. */
    public JPanel getSubPane() {
        return this;
    }

    // ---------------------------------------------------------------- buttons and dialogs

    /** The buttons in one row. */
    public static JPanel getButtonPane(Component[] buttons) {
        return getButtonPane(true, buttons);
    }

    /** The buttons in one row (horizontal) or one column, all of the same size. */
    public static JPanel getButtonPane(boolean horizontal, Component[] buttons) {
        JPanel grid = new JPanel(horizontal ? new GridLayout(1, 0, 5, 0) : new GridLayout(0, 1, 0, 5));
        for (Component b : buttons)
            if (b != null)
                grid.add(b);
        JPanel ret = new JPanel(horizontal ? new FlowLayout(FlowLayout.CENTER, 0, 3) : new BorderLayout());
        if (horizontal)
            ret.add(grid);
        else
            ret.add(grid, BorderLayout.NORTH);
        return ret;
    }

    private static Window windowOf(Component c) {
        if (c == null)
            return null;
        return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
    }

    /** An empty dialog (BorderLayout content) owned by the window of owner; disposed on close. */
    public static JDialog createDialog(Component owner, String title, boolean modal) {
        JDialog d = new JDialog(windowOf(owner), title,
                modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        d.getContentPane().setLayout(new BorderLayout());
        return d;
    }

    public static JDialog showWithDialog(Component owner, String title, boolean modal, Component pane) {
        return showWithDialog(null, owner, title, modal, pane);
    }

    /**
     * Shows pane in a new dialog, sized to size (or packed), centred on owner. A modal dialog
     * returns when it is closed. The pane closes it by disposing its window.
     */
    public static JDialog showWithDialog(Dimension size, Component owner, String title, boolean modal,
            Component pane) {
        final JDialog d = createDialog(owner, title, modal);
        d.getContentPane().add(pane, BorderLayout.CENTER);
        final Object boundsID = pane instanceof JComponent
                ? ((JComponent) pane).getClientProperty("boundsRecordID") : null;
        Rectangle last = boundsID == null ? null : dialogBounds.get(boundsID);
        if (last != null) {
            d.setBounds(last);
        } else {
            if (size != null)
                d.setSize(size);
            else
                d.pack();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            if (d.getWidth() > screen.width || d.getHeight() > screen.height)
                d.setSize(Math.min(d.getWidth(), screen.width), Math.min(d.getHeight(), screen.height - 30));
            d.setLocationRelativeTo(owner);
        }
        if (boundsID != null) {
            d.addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    dialogBounds.put(boundsID, d.getBounds());
                }
            });
        }
        d.setVisible(true);
        return d;
    }

    private static String titleOf(int messageType) {
        switch (messageType) {
        case JOptionPane.ERROR_MESSAGE:
            return "错误";
        case JOptionPane.WARNING_MESSAGE:
            return "警告";
        default:
            return "提示";
        }
    }

    public static void showMessageDialog(Component parent, Object message) {
        showMessageDialog(parent, message, JOptionPane.INFORMATION_MESSAGE);
    }

    /** A modal message box; messageType is a JOptionPane message type. */
    public static void showMessageDialog(Component parent, Object message, int messageType) {
        JOptionPane.showMessageDialog(parent, message, titleOf(messageType), messageType);
    }

    /** Asks a yes/no question (OK/cancel when the message holds components); true for yes/OK. */
    public static boolean isSure(Component parent, Object message) {
        return isSure(parent, message, "确认");
    }

    public static boolean isSure(Component parent, Object message, String title) {
        boolean hasInput = message instanceof Component;
        if (message instanceof Object[])
            for (Object o : (Object[]) message)
                hasInput |= o instanceof Component;
        int answer = JOptionPane.showConfirmDialog(parent, message, title,
                hasInput ? JOptionPane.OK_CANCEL_OPTION : JOptionPane.YES_NO_OPTION,
                hasInput ? JOptionPane.PLAIN_MESSAGE : JOptionPane.QUESTION_MESSAGE);
        return answer == JOptionPane.YES_OPTION; // same value as OK_OPTION
    }
}
