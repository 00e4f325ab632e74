/*
 * Editor for rows of sys_SQL_Statements, with an id list, a text area showing the selected row's
 * SQL_string and a save button. Selecting an id loads its text and keeps a snapshot in
 * lastestSavedFieldsData. Saving and switching rows compare the text against that snapshot and
 * send only the changed fields through saveChangedFields. Leaving edited text prompts for a save,
 * and if the difference remains afterwards, the old id is selected again.
 */
package com.ralvolor.wms.sys.client;

import com.ralvolor.wms.gui.UndoableTextArea;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.dbvisit.CaseInsensitiveMap;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 读写SQL语句。
 *
 */
public class SQLStatements extends JPanel implements ActionListener,
        ListSelectionListener {

    /**
     * id <-> Sql-string
     *
     */
    private final JList cbRowID = new JList(new DefaultListModel());

    private final JTextArea txtInputFetchAllSql = new UndoableTextArea(18, 80);
    private JButton cmdSave;

    /**
     * Snapshot of the current row as loaded or last saved, and null until an id has been shown. It
     * must be mutable, because saveChangedFields merges into it.
     */
    private Map<String, String> lastestSavedFieldsData;
    private final String TABLE = "sys_SQL_Statements";

    public SQLStatements() {
        super(new BorderLayout());

        final String FETCH_ALL_ROW_ID = "SELECT id FROM sys_SQL_Statements";
        // Each returned id must be a String, since it is cast before being listed.
        List result = ClientUtil.getSingleColumn(FETCH_ALL_ROW_ID, null);
        for (final Iterator it = result.iterator(); it.hasNext();) {
            String id = (String) it.next();
            ((DefaultListModel) cbRowID.getModel()).addElement(id);
        }
        cbRowID.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Nothing is selected at start, so no text loads until the user picks an id. Listeners are
        // attached only at the end of the constructor, so building the list triggers no loads.
        cbRowID.setSelectedIndex(-1);
        add(cbRowID, BorderLayout.LINE_START);

        JTabbedPane tabSqls = new JTabbedPane();
        tabSqls.addTab("SQL", new JScrollPane(txtInputFetchAllSql));
        add(tabSqls, BorderLayout.CENTER);

        JPanel buttonPane = ZCFixPanel
                .getButtonPane(new Component[] { cmdSave = new ZCButton(
                        "保存(W)") });
        add(buttonPane, BorderLayout.PAGE_END);

        cbRowID.addListSelectionListener(this);
        cmdSave.addActionListener(this);
    }

    private Map getNewFieldsData() {
        Map nw = new CaseInsensitiveMap(4);
        nw.put("SQL_string", txtInputFetchAllSql.getText());
        return nw;
    }

    public void actionPerformed(ActionEvent e) {
        Object rowId = cbRowID.getSelectedValue();
        if (rowId == null) {
            cbRowID.requestFocus();
            return;
        }

        // 1. 获取新的SQL语句
        Map nw = getNewFieldsData();
        // 2. 保存
        ClientUtil.removeEqualEntries(nw, lastestSavedFieldsData);
        if (nw.isEmpty())
            ZCFixPanel.showMessageDialog(cmdSave, "未做任何改变，无需保存");
        else
            saveChangedFields(rowId, nw);
    }

    public void saveChangedFields(Object tableID, Map nw) {
        // Sends code 11 to the SQL service with the change map, the table name, the key column id
        // and the row id. On success the changes are merged into the snapshot so later comparisons
        // treat them as saved. On failure the snapshot is unchanged and the text still counts as
        // edited.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(
                MainPaneRoot.SQL_SERVICE, 11, new Object[] { new Integer(2), nw,
                    TABLE, "id", tableID });

        if (SecureAccesser.isSuccess(ofs, this)) {
            ZCFixPanel.showMessageDialog(cmdSave, "保存成功");
            lastestSavedFieldsData.putAll(nw);
        }
    }

    Object lastItem;

    public void valueChanged(ListSelectionEvent e) {
        // Only the final event of a selection gesture is handled, so one change of id prompts and
        // loads once.
        if (e.getValueIsAdjusting())
            return;

        Object item = cbRowID.getSelectedValue();

        // record changes for lastItem
        if (lastItem != null) {
            Map nw = getNewFieldsData();
            ClientUtil.removeEqualEntries(nw, lastestSavedFieldsData);
            if (!nw.isEmpty()) {
                if (ZCFixPanel.isSure(cbRowID, "您修改了 " + nw.size() + " 项内容，是否保存修改过的内容？")) {
                    saveChangedFields(lastItem, nw);
                    nw = getNewFieldsData();
                    ClientUtil.removeEqualEntries(nw, lastestSavedFieldsData);
                    // A difference still present after saving means the save did not succeed. The
                    // listener is removed while the old id is reselected so this method does not
                    // run again, and the unsaved text stays in place.
                    if (!nw.isEmpty()) {
                        cbRowID.removeListSelectionListener(this);
                        cbRowID.setSelectedValue(lastItem, true);
                        cbRowID.addListSelectionListener(this);
                        return;
                    }
                }
            }
        }
        // show current item
        if (item != null) {
            final String FETCH_ONE_ROW = "SELECT SQL_string FROM sys_SQL_Statements\nWHERE id=?";

            Map<String, String> fieldsData = ClientUtil.getSingleRow(
                    FETCH_ONE_ROW, item);

            lastestSavedFieldsData = fieldsData;

            txtInputFetchAllSql.setText(fieldsData.get("SQL_string"));
            lastItem = item;
        }
    }
}
