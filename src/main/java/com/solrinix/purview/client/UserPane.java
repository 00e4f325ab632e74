/*
 * Maintains the user table in a list screen whose edit form has fixed inputs plus one text field
 * for each extra table column. The constructor picks the table, and doAdd and doModify open a
 * UPane form in a modal dialog. UPane.save validates the input, sends the row with commitRequest
 * (1 for add, 2 for modify) and updates the local table only after the server reports success.
 * doDelete sends opr 3 with the selected yhm. A subclass can override the protected
 * addOtherInputComponents to supply its own extra inputs.
 */
package com.solrinix.purview.client;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.ZCFixPanel;
import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.table.TableColumnModel;

/**
 * Users (ZC_YHXX, key yhm): list, add, modify and delete through the generic single-table
 * maintenance (0, 1). The edit form has yhm, xm, password (mm; left empty on modify it stays
 * unchanged), sfky (usable) and bz, plus what the subclass adds in addOtherInputComponents.
 */
public class UserPane extends MainPaneRoot {
    private static final long serialVersionUID = 1L;
    private static final String KEY = "yhm";
    /** Fields the form itself offers. */
    private static final String BASE_FIELDS = ",yhm,xm,mm,sfky,bz,";

    /** @param table the user table, ZC_YHXX when empty */
    public UserPane(Object[] columns, String table) {
        // A null or blank table name, such as "  ", falls back to ZC_YHXX.
        super(columns, table == null || table.trim().length() == 0 ? "ZC_YHXX" : table, null, null);
        setCatalog(0);
        setOpr(1);
        orderFilter = "ORDER BY yhm";
    }

    /**
     * Adds the subclass's inputs to the form; each input that holds a field's value is put in the
     * store under its field name.
     */
    protected void addOtherInputComponents(ZCFixPanel container, Map mpFieldsInputComponentStore) {
        TableColumnModel tcm = mainTable.getColumnModel();
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            String field = String.valueOf(tcm.getColumn(i).getIdentifier());
            // Wrapping the list in commas makes the check match whole names only. A column "yh" is
            // looked up as ",yh,", so it is not mistaken for part of yhm and gets its own field.
            if (BASE_FIELDS.indexOf("," + field + ",") < 0 && !isHideColumn(field)) {
                JTextField txt = new JTextField(20);
                container.addComToModel(new JLabel(getString(field)));
                container.addComToModel(txt, true);
                container.newLine();
                mpFieldsInputComponentStore.put(field, txt);
            }
        }
    }

    protected void doAdd() {
        UPane pane = new UPane(true);
        pane.setMainPane(this);
        ZCFixPanel.showWithDialog(this, getInsertTitle(), true, pane);
    }

    protected void doModify() {
        UPane pane = new UPane(false);
        pane.setMainPane(this);
        pane.init(MainPaneHelper.constructSelectedRow(this));
        ZCFixPanel.showWithDialog(this, getUpdateTitle(), true, pane);
    }

    protected void doDelete() {
        Object yhm = getValueAtSelected(KEY);
        // The sysadmin account is refused before the confirmation dialog is even shown.
        if ("sysadmin".equals(yhm)) {
            ZCFixPanel.showMessageDialog(this, "不能删除系统管理员");
            return;
        }
        if (ZCFixPanel.isSure(this, getDeleteTitle())) {
            ObjectFromServlet ofs = commitRequest(3, new Object[]{null, KEY, getTableList(), new Object[]{yhm}});
            if (SecureAccesser.isSuccess(ofs, this)) {
                deleteSelectedRow();
            }
        }
    }

    private class UPane extends EditPaneRoot {
        private static final long serialVersionUID = 1L;
        private final EditPaneHelper eph = new EditPaneHelper(UserPane.this);
        private final JTextField txtYhm = new LimitedField(20, 12), txtXm = new LimitedField(20, 12), txtBz = new JTextField(30);
        private final JPasswordField txtMm = new JPasswordField(12);
        private final JCheckBox chkSfky = new JCheckBox("可用", true);

        UPane(boolean toAdd) {
            super(toAdd);
            // The user name is the key of the row, so on modify it is displayed but cannot be
            // edited.
            txtYhm.setEnabled(toAdd);
        }

        protected JPanel jbInit(AbstractButton cmdSave) {
            ZCFixPanel fp = new ZCFixPanel();
            eph.addFieldInput(fp, KEY, txtYhm);
            eph.addFieldInput(fp, "xm", txtXm);
            fp.newLine();
            fp.addComToModel(new JLabel(toAdd ? "密码" : "新密码(空=不改)"));
            fp.addComToModel(txtMm, true);
            fp.addComToModel(chkSfky);
            fp.newLine();
            // A LinkedHashMap keeps the extra inputs in the order they were added when they are
            // registered with the helper.
            Map store = new LinkedHashMap();
            addOtherInputComponents(fp, store);
            for (Iterator it = store.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                eph.putFieldInput((String) e.getKey(), (JComponent) e.getValue());
            }
            fp.newLine();
            eph.addFieldInput(fp, "bz", txtBz, 3, true);
            fp.newLine();
            return fp.getSubPane();
        }

        protected void init(Object newData) {
            super.init(newData);
            if (newData != null) {
                Map old = (Map) newData;
                eph.showFieldsValue(old);
                // Any sfky value other than "0", including a missing one (which String.valueOf
                // turns into "null"), shows the user as usable.
                chkSfky.setSelected(!"0".equals(String.valueOf(old.get("sfky"))));
            }
        }

        protected Object getNewData() {
            Map nw = new HashMap();
            eph.fetchFieldsValue(nw);
            nw.put("sfky", chkSfky.isSelected() ? "1" : "0");
            // The password goes into the data only when something was typed. An empty field on
            // modify therefore sends no mm, and the stored password stays unchanged.
            String mm = new String(txtMm.getPassword());
            if (mm.length() > 0) {
                nw.put("mm", mm);
            }
            return nw;
        }

        public boolean save(AbstractButton cmdSave) {
            Map d = (Map) getNewData();
            if (String.valueOf(d.get(KEY)).trim().length() == 0) {
                ZCFixPanel.showMessageDialog(this, "用户名不能为空");
                return false;
            }
            // An add needs a password. Since getNewData leaves out empty passwords, a missing mm
            // key means nothing was typed.
            if (toAdd && !d.containsKey("mm")) {
                ZCFixPanel.showMessageDialog(this, "请输入密码");
                return false;
            }
            ObjectFromServlet ofs = UserPane.this.commitRequest(toAdd ? 1 : 2,
                    new Object[]{d, KEY, UserPane.this.getTableList(), null});
            if (SecureAccesser.isSuccess(ofs, this)) {
                // The password is removed before the data becomes a table row, so it never appears
                // in the list.
                d.remove("mm");
                if (toAdd) {
                    UserPane.this.addRow(MainPaneHelper.toTableRow(UserPane.this, d));
                    txtYhm.setText(null);
                    txtMm.setText(null);
                    txtYhm.requestFocus();
                } else {
                    MainPaneHelper.updateRow(UserPane.this, d, UserPane.this.getSelectedRow());
                }
            }
            // Returns false after every add, whether or not it succeeded, and true only for a
            // successful modify.
            return ofs.isSuccess() && !toAdd;
        }
    }
}
