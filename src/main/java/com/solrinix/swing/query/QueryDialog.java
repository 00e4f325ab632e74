/*
 * Puts a QueryPane above a query button and a close button in a dialog, and delivers query events
 * to one listener object. Events come from two paths: the query button through doQuery, and the
 * pane's own listeners. Both end in notifyListener, which calls a QueryListener directly or else
 * finds a public query(QueryEvent) method by reflection.
 */
package com.solrinix.swing.query;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A (non modal) dialog around a QueryPane. "查询" sends a QueryEvent (source = the pane) to the
 * listener: a QueryListener, or any object with a public query(QueryEvent) method such as a
 * MainPaneRoot.
 */
public class QueryDialog extends JDialog {
    private final QueryPane queryPane;
    private final Object listener;

    public QueryDialog(Component owner, String title, QueryPane queryPane, Object listener) {
        // A component owner is replaced by its window; the JDialog(Window, String) constructor
        // makes the dialog modeless.
        super(owner == null ? null : (owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner)), title);
        this.queryPane = queryPane;
        this.listener = listener;
        JButton cmdQuery = new JButton("查询(Q)");
        cmdQuery.setMnemonic('Q');
        JButton cmdClose = new JButton("关闭(C)");
        cmdClose.setMnemonic('C');
        cmdQuery.addActionListener(e -> doQuery());
        // Closing only hides the dialog, so the pane keeps its entries when it is shown again.
        cmdClose.addActionListener(e -> setVisible(false));
        // Events raised inside the pane reach the same listener as the button's.
        queryPane.addQueryListener(e -> notifyListener(e));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(cmdQuery);
        buttons.add(cmdClose);
        getContentPane().add(queryPane, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter in the dialog runs the query.
        getRootPane().setDefaultButton(cmdQuery);
        pack();
        setLocationRelativeTo(owner);
    }

    public QueryPane getQueryPane() {
        return queryPane;
    }

    /** Sends the current filter to the listener. */
    public void doQuery() {
        // The filter is read from the pane at the moment of the click.
        notifyListener(new QueryEvent(queryPane, queryPane.getFilter(), true));
    }

    private void notifyListener(QueryEvent e) {
        if (listener instanceof QueryListener) {
            ((QueryListener) listener).query(e);
            return;
        }
        // With no listener the event is dropped.
        if (listener == null)
            return;
        try {
            // getMethod finds only public methods, inherited ones included.
            Method m = listener.getClass().getMethod("query", QueryEvent.class);
            m.invoke(listener, e);
        } catch (InvocationTargetException ex) {
            // Exceptions thrown by query itself are unwrapped: unchecked ones propagate unchanged,
            // checked ones inside an IllegalStateException.
            Throwable t = ex.getCause();
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            throw new IllegalStateException(t);
        } catch (ReflectiveOperationException ex) {
            // A missing or inaccessible method is reported with the listener's class name.
            throw new IllegalArgumentException(listener.getClass().getName() + " has no public query(QueryEvent)", ex);
        }
    }
}
