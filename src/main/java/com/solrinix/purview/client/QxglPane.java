/*
 * Maintains the module table sys_module in a list screen with add, modify and delete dialogs.
 * doAdd and doModify open an IUPane edit form in a modal dialog, and doModify first fills it from
 * the selected row. The form's save sends the row with commitRequest (1 for add, 2 for modify) and
 * then mirrors the change in the local table. doDelete sends opr 3 with the selected key and drops
 * the row only after the server reports success.
 */
package com.solrinix.purview.client;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.ZCFixPanel;
import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;

import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Modules and their rights definition: rows of sys_module (mkbm module ID, mkmc name shown in the
 * tree and as the purview name, className class string of the module tree, sx order), kept through the
 * generic single-table maintenance (0, 1).
 */
public class QxglPane extends MainPaneRoot {
    private static final long serialVersionUID = 1L;
    private static final String KEY = "mkbm";

    public QxglPane() {
        super(new Object[]{new ComboItem(KEY, "模块编码"), new ComboItem("mkmc", "模块名称"),
                new ComboItem("className", "模块类"), new ComboItem("sx", "顺序")}, "sys_module",
                new boolean[]{false, true, true, true}, null);
        setCatalog(0);
        setOpr(1);
        // Rows are listed in sx order, so the spinner value decides where a module appears in the
        // list.
        orderFilter = "ORDER BY sx";
    }

    protected void doAdd() {
        IUPane pane = new IUPane(true);
        pane.setMainPane(this);
        ZCFixPanel.showWithDialog(this, getInsertTitle(), true, pane);
    }

    protected void doModify() {
        IUPane pane = new IUPane(false);
        pane.setMainPane(this);
        pane.init(MainPaneHelper.constructSelectedRow(this));
        ZCFixPanel.showWithDialog(this, getUpdateTitle(), true, pane);
    }

    protected void doDelete() {
        // The key is read before the confirmation dialog and then sent as a one-element key array
        // in the delete request.
        Object mkbm = getValueAtSelected(KEY);
        if (ZCFixPanel.isSure(this, getDeleteTitle())) {
            ObjectFromServlet ofs = commitRequest(3, new Object[]{null, KEY, getTableList(), new Object[]{mkbm}});
            if (SecureAccesser.isSuccess(ofs, this)) {
                deleteSelectedRow();
            }
        }
    }

    private class IUPane extends EditPaneRoot {
        private static final long serialVersionUID = 1L;
        private final EditPaneHelper eph = new EditPaneHelper(QxglPane.this);
        private final JTextField txtMkbm = new LimitedField(20, 12), txtMkmc = new JTextField(20),
                txtMklb = new JTextField(40);
        private final JSpinner spSx = new JSpinner(new SpinnerNumberModel(1, 0, 99999, 1));

        IUPane(boolean toAdd) {
            super(toAdd);
            // On modify the module code is shown but locked, because it is the key that identifies
            // the row to update.
            txtMkbm.setEnabled(toAdd);
        }

        protected JPanel jbInit(AbstractButton cmdSave) {
            ZCFixPanel fp = new ZCFixPanel();
            eph.addFieldInput(fp, KEY, txtMkbm);
            eph.addFieldInput(fp, "sx", spSx);
            fp.newLine();
            eph.addFieldInput(fp, "mkmc", txtMkmc, 3, true);
            fp.newLine();
            eph.addFieldInput(fp, "className", txtMklb, 3, true);
            fp.newLine();
            return fp.getSubPane();
        }

        protected void init(Object newData) {
            super.init(newData);
            if (newData != null) {
                eph.showFieldsValue((Map) newData);
            }
        }

        protected Object getNewData() {
            Map nw = new HashMap();
            eph.fetchFieldsValue(nw);
            return nw;
        }

        public boolean save(AbstractButton cmdSave) {
            Map d = (Map) getNewData();
            // Because the value passes through String.valueOf and then trim, a code or name made
            // only of spaces is refused just like an empty one.
            if (String.valueOf(d.get(KEY)).trim().length() == 0 || String.valueOf(d.get("mkmc")).trim().length() == 0) {
                ZCFixPanel.showMessageDialog(this, "模块编码和模块名称不能为空");
                return false;
            }
            ObjectFromServlet ofs = QxglPane.this.commitRequest(toAdd ? 1 : 2,
                    new Object[]{d, KEY, QxglPane.this.getTableList(), null});
            if (SecureAccesser.isSuccess(ofs, this)) {
                // After a successful add, the code field is cleared and sx advances by one (5
                // becomes 6), so the form is ready for the next module.
                if (toAdd) {
                    QxglPane.this.addRow(MainPaneHelper.toTableRow(QxglPane.this, d));
                    txtMkbm.setText(null);
                    txtMkbm.requestFocus();
                    spSx.setValue(spSx.getNextValue());
                } else {
                    MainPaneHelper.updateRow(QxglPane.this, d, QxglPane.this.getSelectedRow());
                }
            }
            // Returns false after every add, whether or not it succeeded, and true only for a
            // successful modify.
            return ofs.isSuccess() && !toAdd;
        }
    }
}
