/*
 * Maintains the ryxx table, keyed by rygh, with a filterable, multi-select grid that by default
 * loads only rows where sfyx=1. doAdd and doModify open IUPane in a dialog, and doDelete removes
 * the selected rows one by one. IUPane.save checks for duplicate names and keys with
 * ClientUtil.checkHasAnyRecord, then inserts one row or sends only the changed fields to every
 * selected row. After each write it removes the P_RYXX entry from SysPropertyImpl.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 人员信息维护
 */
public class RyxxPane extends TablePane {

    private static final String KEY = "rygh";

    public RyxxPane() {
        super(new Object[]{KEY, "ryxm", "sfyx", "gzdw", "lxdh", "dzyj", "txdz", "bz"},
                "ryxx",
                new boolean[]{false, true, true, true, false, true},
                null);

        setCatalog(Catalog.YEWU_BASE);
        setOpr(Constant.SIMPLE_TABLE);
        setMultiSelectionEnabled(true);

        // Starting filter; the query pane marks its sfyx item as selected by default, so the same
        // condition can be changed from the UI.
        initFilter = "sfyx=1";
        orderFilter = "ORDER BY ryxm";
    }

    @Override
    protected void initColumnRender() {
        setColumnRenderer("sfyx", ObjectFactory.createSfkyRenderer());
    }

    @Override
    protected void doAdd() {
        IUPane pane = new IUPane(true);
        pane.setMainPane(this);
        //复制选中行
        if (getSelectedRow() != -1) {
            pane.init(MainPaneHelper.constructSelectedRow(this));
        }
        pane.showDialog(getInsertTitle(), false);
    }

    @Override
    protected void doModify() {
        IUPane pane = new IUPane(false);
        pane.setMainPane(this);
        Map rowData = MainPaneHelper.constructSelectedRow(this);
        pane.init(rowData);
        pane.showDialog(getUpdateTitle(), true);
    }

    @Override
    protected void doDelete() {
        // Walks the selection from the highest index down, so each removeRow leaves the lower
        // indices still valid. For selected rows [2, 5, 7] it deletes 7, then 5, then 2. Going
        // upward, removing row 2 would first shift 5 to 4.
        int[] rows = getSelectedRows();
        for (int i = rows.length - 1; i >= 0; i--) {
            int row = rows[i];
            Map d = new HashMap();
            d.put(KEY, getValueAt(row, KEY));
            // && binds tighter than ||, so confirmation is asked only on the first pass. Declining
            // stops before any request is sent. After that, any failed request ends the loop, and
            // rows already deleted stay deleted.
            if (i == rows.length - 1 && !ZCFixPanel.isSure(this, getDeleteTitle())
                    || !request(3, new Object[]{d, KEY, getTableList()})) {
                break;
            }
            mainTableModel.removeRow(row);
            SysPropertyImpl.remove(SysProperty.P_RYXX);
        }
    }

    @Override
    protected QueryPane getQueryPane() {
        QueryPane qp = new QueryPane();
        // The trailing byte and int arguments are passed to createQueryItem as given for each
        // item. bz is added with no input component.
        QueryItem qi = createQueryItem("sfyx", ObjectFactory.createSfkyComBox(), (byte) 0);
        qi.setDefaultSelected(true);
        qp.addQueryItem(qi, 0);
        qi = createQueryItem("gzdw", ObjectFactory.createSelection(getString("gzdw")), (byte) 0);
        qp.addQueryItem(qi, true, 0);
        qi = createQueryItem(KEY, new FilterComp(new ComboItem[]{FilterComp.EQUAL, FilterComp.RIGHT_LIKE, FilterComp.LEFT_LIKE}), (byte) 0, 3);
        qp.addQueryItem(qi);
        qi = createQueryItem("ryxm", new FilterComp(new ComboItem[]{FilterComp.BOTH_LIKE, FilterComp.EQUAL, FilterComp.LEFT_LIKE, FilterComp.RIGHT_LIKE},
                new JTextField(30)), (byte) 0, 3);
        qp.addQueryItem(qi);
        qi = createQueryItem("lxdh", new FilterComp(new ComboItem[]{FilterComp.BOTH_LIKE, FilterComp.EQUAL, FilterComp.LEFT_LIKE, FilterComp.RIGHT_LIKE},
                new JTextField(30)), (byte) 0, 3);
        qp.addQueryItem(qi);
        qi = createQueryItem("txdz", new FilterComp(new ComboItem[]{FilterComp.BOTH_LIKE, FilterComp.EQUAL, FilterComp.LEFT_LIKE, FilterComp.RIGHT_LIKE},
                new JTextField(30)), (byte) 0, 3);
        qp.addQueryItem(qi);
        qi = createQueryItem("bz", null, (byte) 3, 3);
        qp.addQueryItem(qi);
        return qp;
    }

    class IUPane extends EditPaneRoot {

        private final JTextField txtRygh = new ZCIntTextField(15);
        private final EditPaneHelper eph;

        public IUPane(boolean toAdd) {
            super(toAdd);
            eph = new EditPaneHelper(RyxxPane.this);
            if (!toAdd) {
                txtRygh.setEnabled(false);
            }
        }

        @Override
        protected void init(Object newData) {
            super.init(newData);
            Map old = (Map) newData;
            // Unlike the NG_Code pane, there is no null check, so an insert without a template row
            // also passes null to showFieldsValue.
            eph.showFieldsValue(old);
        }

        @Override
        protected Object getNewData() {
            Map nw = new HashMap();

            eph.fetchFieldsValue(nw);
            if (!toAdd) {
                // When modifying, entries whose values equal the original row in param are
                // dropped, so d holds only changed fields. An empty map later means nothing was
                // edited.
                ClientUtil.removeEqualEntries(nw, (Map) param);
            }
            return nw;
        }

        public boolean save(AbstractButton cmdSave) {
            Map<String, String> d = (Map) getNewData();
            boolean exists;
            ObjectFromServlet ofs;
            // Looks for another record with the same ryxm. On update the query adds rygh!=? to
            // leave out the edited record itself. A match is only a warning the user can accept.
            String chkSql = new StringBuilder("SELECT 2 FROM ").append(RyxxPane.this.tableList).append(" WHERE ryxm=?").toString();
            Object[] chkParams = new Object[]{d.get("ryxm")};
            if (!toAdd) {
                chkSql += " AND " + KEY + "!=?";
                chkParams = new Object[]{d.get("ryxm"), String.valueOf(d.get(KEY))};
            }
            exists = ClientUtil.checkHasAnyRecord(chkSql, chkParams);
            if (exists && !ZCFixPanel.isSure(this, "存在相同姓名的记录，是否继续？")) {
                return false;
            }

            ofs = null;
            if (!toAdd) {//更新

                // Nothing changed, so no request is sent; true is returned as for a successful
                // update.
                if (d.isEmpty()) {//无任何修改
                    return true;
                }
                int[] updatedRows = RyxxPane.this.getSelectedRows();
                // With several rows selected, the same changed fields are sent to each of them
                // after confirmation. Answering no narrows the update to getSelectedRow alone.
                if (updatedRows.length > 1 && !ZCFixPanel.isSure(this, new StringBuilder("你选中了多行记录，是否批量修改这些记录？\n修改的内容仅为您变更过的部分，修改的字段个数为 ").append(d.size()).append("\n如果选择 否 ，则只修改首个选中的记录").toString())) {
                    updatedRows = new int[]{RyxxPane.this.getSelectedRow()};
                }
                for (int i = updatedRows.length - 1; i >= 0; i--) {
                    int row = updatedRows[i];
                    // The key is overwritten with each row's own rygh before sending, so one
                    // change map serves every row. The loop stops at the first failed row; rows
                    // updated earlier keep their changes.
                    d.put(KEY, (String) RyxxPane.this.getValueAt(row, KEY));
                    ofs = RyxxPane.this.commitRequest(2, new Object[]{d, KEY, RyxxPane.this.getTableList()});
                    if (!SecureAccesser.isSuccess(ofs, this)) {
                        break;
                    }
                    MainPaneHelper.updateRow(RyxxPane.this, d, row);
                }
            } else {//新增

                // Insert path: a duplicate rygh is refused outright, unlike the name check.
                chkSql = new StringBuilder("SELECT 2 FROM ").append(RyxxPane.this.tableList).append(" WHERE ").append(KEY).append("=?").toString();
                exists = ClientUtil.checkHasAnyRecord(chkSql, new Object[]{d.get(KEY)});
                if (exists) {
                    ZCFixPanel.showMessageDialog(this, "表中已存在相同 " + RyxxPane.this.getString(KEY) + " 的记录");
                    return false;
                }
                ofs = RyxxPane.this.commitRequest(1, new Object[]{d, KEY, RyxxPane.this.getTableList()});
                if (SecureAccesser.isSuccess(ofs, this)) {
                    // The server's returned value is stored as the key before the map becomes the
                    // new grid row.
                    d.put(KEY, (String) ofs.getReturnedValue());
                    RyxxPane.this.addRow(MainPaneHelper.toTableRow(RyxxPane.this, d));
                    clear();
                }
            }
            // Runs after any path that sends a request, whether it succeeded or not.
            SysPropertyImpl.remove(SysProperty.P_RYXX);

            // An insert always yields false. An update yields the success of the last request
            // sent.
            return !toAdd && ofs.isSuccess();
        }

        @Override
        protected JPanel jbInit(AbstractButton cmdSave) {

            ZCFixPanel fp = new ZCFixPanel();
            ZCFixPanel bp = fp;

            // ignoreHiddedField is false while the rygh, ryxm and gzdw inputs are added and true
            // for the rest, so the helper handles the two groups differently.
            eph.ignoreHiddedField = false;
            eph.addFieldInput(bp, KEY, txtRygh, 1, true);
            JTextField txtRyxm = new JTextField(15);
            eph.addFieldInput(bp, "ryxm", txtRyxm, 1, true);
            bp.newLine();

            JComboBox cbGzdw = ObjectFactory.createSelection(RyxxPane.this.getString("gzdw"));
            eph.addFieldInput(bp, "gzdw", cbGzdw, 3, false);
            bp.newLine();
            eph.ignoreHiddedField = true;
            eph.addFieldInput(bp, "lxdh", new LimitedField(20, 50), 3, true);
            bp.newLine();
            eph.addFieldInput(bp, "dzyj", new LimitedField(20, 50), 3, true);
            bp.newLine();
            eph.addFieldInput(bp, "txdz", new LimitedField(20, 50), 3, true);
            bp.newLine();
            eph.addFieldInput(bp, "bz", new LimitedField(20, 50), 3, true);
            bp.newLine();

            JComboBox comSfyx = ObjectFactory.createSfkyComBox();
            eph.addFieldInput(bp, "sfyx", comSfyx, 1, false);
            // Preselects "1" for sfyx, the same value the grid's starting filter uses.
            comSfyx.setSelectedItem("1");

            new TextFieldGroup(new JComponent[]{txtRygh, txtRyxm, cbGzdw}, cmdSave);

            return fp.getSubPane();
        }

        protected void clear() {
            // Selecting the key text lets the next rygh be typed straight over the last one after
            // a successful insert.
            txtRygh.selectAll();
            txtRygh.requestFocus();
        }
    }
}
