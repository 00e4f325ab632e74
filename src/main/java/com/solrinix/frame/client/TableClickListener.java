package com.solrinix.frame.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Turns a double click with the left button on a component (a table, list or text field) into a
 * command:
 * <ul>
 * <li>new TableClickListener(target): a target with a public fireAction(JTable,int,int) method
 * (DoubleClickAction) gets the clicked table cell; any other ActionListener gets actionPerformed;</li>
 * <li>new TableClickListener(listener, command): the listener gets actionPerformed with that
 * action command;</li>
 * <li>new TableClickListener((Object) target, methodName): the public no-argument method of that
 * name is called on target.</li>
 * </ul>
 */
public class TableClickListener extends MouseAdapter {
    private final Object target;
    private final String command;
    private final boolean callMethod;

    public TableClickListener(Object target) {
        this.target = target;
        this.command = null;
        this.callMethod = false;
    }

    public TableClickListener(ActionListener listener, String command) {
        this.target = listener;
        this.command = command;
        this.callMethod = false;
    }

    public TableClickListener(Object target, String methodName) {
        this.target = target;
        this.command = methodName;
        this.callMethod = true;
    }

    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e))
            return;
        try {
            fire(e);
        } catch (Exception ex) {
            Throwable t = ex.getCause() != null ? ex.getCause() : ex;
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            throw new IllegalStateException(t);
        }
    }

    private void fire(MouseEvent e) throws Exception {
        if (callMethod) {
            Method m = target.getClass().getMethod(command);
            m.setAccessible(true);
            m.invoke(target);
            return;
        }
        Object src = e.getSource();
        if (command == null && src instanceof JTable) {
            Method m = findFireAction(target.getClass());
            if (m != null) {
                JTable t = (JTable) src;
                int row = t.rowAtPoint(e.getPoint()), col = t.columnAtPoint(e.getPoint());
                if (row < 0)
                    return;
                m.invoke(target, t, row, col);
                return;
            }
        }
        if (target instanceof ActionListener)
            ((ActionListener) target).actionPerformed(new ActionEvent(src, ActionEvent.ACTION_PERFORMED, command,
                    e.getWhen(), e.getModifiers()));
    }

    private static Method findFireAction(Class<?> c) {
        try {
            Method m = c.getMethod("fireAction", JTable.class, int.class, int.class);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }
}
