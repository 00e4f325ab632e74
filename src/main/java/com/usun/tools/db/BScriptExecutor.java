/*
 * A Swing panel that sends the editor's text, or only its selected part, as one request for the
 * given catalog and shows each statement's outcome in its own numbered tab below the editor: a
 * table for returned rows, a read-only text for anything else. The button's listener calls
 * commitRequest directly, and the tabs are rebuilt from scratch only after a successful reply.
 */
package com.usun.tools.db;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

/**
 * Runs a SQL script on the server: sends (catalog, 0, script text); the reply is a List with one
 * entry per statement, either a Vector of row Vectors whose first row holds the column names
 * (a query) or an Integer update count.
 */
public class BScriptExecutor extends JPanel implements ActionListener {
    private static final long serialVersionUID = 1L;
    private final int catalog;
    private final JTextArea txtScript = new JTextArea(10, 60);
    private final JButton cmdExecute = new JButton("执行(E)");
    private final JTabbedPane results = new JTabbedPane();

    public BScriptExecutor(int catalog) {
        super(new BorderLayout());
        this.catalog = catalog;
        txtScript.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        JPanel top = new JPanel(new BorderLayout());
        top.add(new JScrollPane(txtScript), BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        cmdExecute.setMnemonic('E');
        cmdExecute.addActionListener(this);
        buttons.add(cmdExecute);
        top.add(buttons, BorderLayout.SOUTH);
        results.setPreferredSize(new Dimension(700, 300));
        add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, results), BorderLayout.CENTER);
    }

    public void actionPerformed(ActionEvent e) {
        String script = txtScript.getSelectedText();
        // A selection that is null or only whitespace falls back to the whole text, so selecting
        // blank space runs the entire script.
        if (script == null || script.trim().length() == 0) {
            script = txtScript.getText();
        }
        // Blank text sends nothing and leaves the previous tabs in place.
        if (script.trim().length() == 0) {
            return;
        }
        ObjectFromServlet ofs = SecureAccesser.commitRequest(catalog, 0, script);
        // Returning before removeAll keeps the previous results on screen when the request fails.
        if (!SecureAccesser.isSuccess(ofs, this)) {
            return;
        }
        results.removeAll();
        List list = (List) ofs.getReturnedValue();
        for (int i = 0; i < list.size(); i++) {
            Object one = list.get(i);
            if (one instanceof Vector && !((Vector) one).isEmpty()) {
                // The outer Vector is copied so that removing the caption row does not change the
                // reply's own list; e.g. [[ID, NAME], [1, a]] gives names [ID, NAME] and rows [[1,
                // a]].
                Vector rows = new Vector((Vector) one);
                Vector names = (Vector) rows.remove(0);
                // Tabs are numbered from 1 by statement position, so tab N belongs to the Nth
                // statement even when tabs of both kinds are mixed.
                results.addTab("结果" + (i + 1), new JScrollPane(new JTable(new DefaultTableModel(rows, names))));
            } else {
                // Any other entry, an empty Vector included, is shown by its string form; an
                // Integer 3 gives "影响行数: 3".
                JTextArea msg = new JTextArea("影响行数: " + one);
                msg.setEditable(false);
                results.addTab("结果" + (i + 1), new JScrollPane(msg));
            }
        }
    }
}
