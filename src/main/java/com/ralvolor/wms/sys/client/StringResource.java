/*
 * A Swing maintenance screen for the sys_string_resource table, whose rows are keyed by locale
 * plus id and carry a caption. Add, modify and delete open dialogs or confirmations that send the
 * server a numbered operation (1 insert, 2 update, 3 delete) with the row data, the KEY array and
 * getTableList(). Only after the server reports success is the change copied into the main table
 * model, so the table shows the new data without a requery. The query pane filters on the same
 * three columns.
 */
package com.ralvolor.wms.sys.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class StringResource extends MainPaneRoot {

    /**
     * Composite key of a row; the array itself is sent with every request so the server knows
     * which columns identify the row.
     */
    private static final String[] KEY = {"locale", "id"};

    public StringResource() {
        super(new Object[]{KEY[0], KEY[1], "caption"},
                "sys_string_resource",
                new boolean[]{false, true, true, true, false, true},
                null);
        setCatalog(Catalog.YEWU_BASE);
        setOpr(Constant.SIMPLE_TABLE);
        // Positional ORDER BY; with locale and id first in the column list above, rows come sorted
        // by locale, then id.
        orderFilter = "ORDER BY 1,2";
        getMainTable().setVisibleRowCount(30);
        // Widths follow the column order given to the constructor: locale, id, caption.
        getMainTable().setColWidth(new int[]{70, 150, 400});
    }

    /**
     * When a row is selected, its values prefill the dialog as a template, so a new key can be
     * added under the same locale; with no selection the dialog opens empty.
     */
    protected void doAdd() {
        InsertPane p = new InsertPane();
        p.setMainPane(this);
        int row = getSelectedRow();
        if (row >= 0) {
            Map map = MainPaneHelper.constructRow(this, row);
            // Dropping id forces the user to type a new key instead of resubmitting the selected
            // row's key.
            map.remove(KEY[1]);
            p.init(map);
        }
        p.showDialog(getInsertTitle(), false);
    }

    protected void doModify() {
        UPane p = new UPane();
        p.setMainPane(this);
        p.init(MainPaneHelper.constructSelectedRow(this));
        p.showDialog(getUpdateTitle(), false);
    }

    protected void doDelete() {
        if (ZCFixPanel.isSure(this, getDeleteTitle())) {
            int[] rows = getSelectedRows();
            //倒着删除，使未删除行的行号不变
            for (int i = rows.length - 1; i >= 0; i--) {
                // Example: with rows {2, 5} selected, 5 is removed first and row 2 keeps its
                // index; in ascending order row 5 would have shifted to 4 after removing 2.
                int row = rows[i];
                Map d = new HashMap();
                d.put(KEY[0], getValueAt(row, KEY[0]));
                d.put(KEY[1], getValueAt(row, KEY[1]));
                // Rows deleted before a failure stay removed from the table; the failed row and
                // all earlier indexes are left untouched.
                if (request(3, new Object[]{d, KEY, getTableList()})) {
                    mainTableModel.removeRow(row);
                } else {//出错终止
                    return;
                }
            }
        }
    }

    protected QueryPane getQueryPane() {
        QueryPane qp = new QueryPane();
        QueryItem qi = createQueryItem(KEY[0], null, (byte) 0);
        qi.setHasNullValue(false);
        qp.addQueryItem(qi);
        qi = createQueryItem(KEY[1], null, (byte) 3);
        qi.setHasNullValue(false);
        qp.addQueryItem(qi);
        qi = createQueryItem("caption", null, (byte) 3);
        qi.setHasNullValue(false);
        qp.addQueryItem(qi);
        return qp;
    }

    /**
     * eph binds each input to its column name, so filling and reading the form go through column
     * names only; UPane reuses this layout.
     */
    class InsertPane extends EditPaneRoot {

        final EditPaneHelper eph;

        InsertPane() {
            eph = new EditPaneHelper(StringResource.this);
        }

        protected void init(Object d) {
            super.init(d);
            Map<String, String> copy = (Map) d;
            //显示详细资料
            eph.showFieldsValue(copy);
        }

        protected Object getNewData() {
            Map nw = new HashMap();
            eph.fetchFieldsValue(nw);
            return nw;
        }

        protected JPanel jbInit(AbstractButton cmdSave) {
            ZCFixPanel c = new ZCFixPanel();
            // Locale and id inputs take at most 20 characters.
            LimitedField txtSbm = new LimitedField(20);
            LimitedField txtDm = new LimitedField(20);
            eph.addFieldInput(c, KEY[0], txtSbm, 3, false);
            c.newLine();
            eph.addFieldInput(c, KEY[1], txtDm, 1, false);
            c.newLine();
            JTextField txtMc = new JTextField(40);
            eph.addFieldInput(c, "caption", txtMc, 3, true);
            new TextFieldGroup(new JComponent[]{txtSbm, txtDm, txtMc}, cmdSave);
            return c.getSubPane();
        }

        /**
         * Sends the full form as an insert; on success appends a table row built from the same map
         * instead of requerying.
         */
        private boolean autoSave() {
            Map d = (Map) getNewData();
            boolean ok = request(1, new Object[]{d, KEY, getTableList()});
            if (ok) {
                addRow(MainPaneHelper.toTableRow(StringResource.this, d));
            }
            return ok;
        }

        /**
         * Returns false in every case, so the caller skips its later steps; after a successful
         * insert focus moves to the id field, ready for the next key.
         */
        public boolean save(AbstractButton cmdSave) {
            if (autoSave()) {
                eph.getFieldTextInput(KEY[1]).requestFocus();
            }
            return false;//后面不再执行
        }
    }

    class UPane extends InsertPane {
        /**
         * Captured when doModify constructs the pane, so selection changes while the dialog is
         * open do not change which rows get updated.
         */
        private final int[] rowsAtOpen = getSelectedRows();

        UPane() {
        }

        protected void init(Object d) {
            super.init(d);
            Map<String, String> old = (Map) d;
            eph.showFieldsValue(old);
            //不允许修改locale
            ((JComponent) eph.getFieldInput(KEY[0])).setEnabled(false);
        }

        /**
         * Keeps only the changed fields, e.g. old {locale:en, id:a, caption:X} with caption edited
         * to Y gives {caption:Y}.
         */
        protected Object getNewData() {
            Map nw = new HashMap();
            Map old = (Map) param;
            eph.fetchFieldsValue(nw);
            ClientUtil.removeEqualItems(nw, old);//以上取得修改过的字段
            return nw;
        }

        /**
         * An empty change map returns true with no server call; otherwise each snapshotted row is
         * updated in reverse order, using its current locale and id as the key, and the loop stops
         * at the first failure.
         */
        public boolean save(AbstractButton cmdSave) {
            Map<String, String> d = (Map) getNewData();
            if (d.size() == 0) {
                return true;
            } //未修改任何信息
            int[] updatedRows = rowsAtOpen;
            ObjectFromServlet ofs = null;
            for (int i = updatedRows.length - 1; i >= 0; i--) {
                int row = updatedRows[i];
                ofs = commitRequest(2, new Object[]{d, KEY, getTableList(),
                        new Object[]{getValueAt(row, KEY[0]), getValueAt(row, KEY[1])}});
                if (!SecureAccesser.isSuccess(ofs, this)) {
                    break;
                }
                //成功
                MainPaneHelper.updateRow(StringResource.this, d, row);
            }
            // Reflects only the last request sent, so a failure partway through returns false
            // while rows updated earlier stay changed.
            return ofs.isSuccess();
        }
    }
}
