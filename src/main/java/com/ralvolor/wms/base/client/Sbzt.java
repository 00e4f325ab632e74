/*
 * Lets the sbzt value of rows in wxzd_sbztxx be changed, listed by sbmc. Modify is the only action
 * it overrides, relabelled "变更状态". The inner IUPane shows sbid and sbmc read-only next to an sbzt
 * combo box. It sends only the changed fields to one or all selected rows through the outer pane's
 * commitRequest.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;

import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 设备状态维护
 */
public class Sbzt extends TablePane {

    private static final String KEY = "sbid";

    public Sbzt() {
        super(new Object[]{KEY, "sbmc", "sbzt"},
                "wxzd_sbztxx",
                new boolean[]{false, false, true},
                null);
        setCatalog(Catalog.YEWU_BASE);
        setOpr(Constant.SIMPLE_TABLE);

        orderFilter = "ORDER BY sbmc";
        // Relabels the third command button, the one that opens doModify here.
        cmdText[2] = "变更状态";
        // Rows are made 10 pixels taller than the table's default height.
        mainTable.setRowHeight(mainTable.getRowHeight() + 10);
    }

    @Override
    protected void initColumnRender() {
        setColumnRenderer("sbzt", ObjectFactory.createDmMcRenderer("sbzt"));
    }

    @Override
    protected void doModify() {
        IUPane pane = new IUPane(false);
        pane.setMainPane(this);

        Map rowData = MainPaneHelper.constructSelectedRow(this);
        pane.init(rowData);
        pane.showDialog(getUpdateTitle(), true);
    }

    class IUPane extends EditPaneRoot {

        private final JTextField txtSbid = new JTextField(15);
        private final EditPaneHelper eph;

        public IUPane(boolean toAdd) {
            super(toAdd);
            eph = new EditPaneHelper(Sbzt.this);
        }

        @Override
        protected void init(Object newData) {
            super.init(newData);
            Map old = (Map) newData;
            eph.showFieldsValue(old);
        }

        @Override
        protected Object getNewData() {
            Map nw = new HashMap();

            eph.fetchFieldsValue(nw);
            // Entries equal to the selected row's original values are removed, so an untouched
            // form gives an empty map and no request.
            if (!toAdd) {
                ClientUtil.removeEqualEntries(nw, (Map) param);
            }
            return nw;
        }

        public boolean save(AbstractButton cmdSave) {
            Map<String, String> d = (Map) getNewData();

            ObjectFromServlet ofs = null;
            if (d.isEmpty()) {
                return true;
            }
            int[] updatedRows = Sbzt.this.getSelectedRows();
            // With several rows selected, the changed fields, normally just sbzt, go to every row
            // after confirmation. Answering no limits the update to getSelectedRow.
            if (updatedRows.length > 1 && !ZCFixPanel.isSure(this, new StringBuilder("你选中了多行记录，是否批量修改这些记录？\n修改的内容仅为您变更过的部分，修改的字段个数为 ").append(d.size()).append("\n如果选择 否 ，则只修改首个选中的记录").toString())) {
                updatedRows = new int[]{Sbzt.this.getSelectedRow()};
            }
            for (int i = updatedRows.length - 1; i >= 0; i--) {
                int row = updatedRows[i];
                // Each row's own sbid replaces the key before sending. The first failure stops the
                // loop, and rows already updated keep their new state.
                d.put(KEY, (String) Sbzt.this.getValueAt(row, KEY));
                ofs = Sbzt.this.commitRequest(2, new Object[]{d, KEY, Sbzt.this.getTableList()});
                if (!SecureAccesser.isSuccess(ofs, this)) {
                    break;
                }
                MainPaneHelper.updateRow(Sbzt.this, d, row);
            }

            // True only when the last update request succeeded; toAdd is always false here.
            return !toAdd && ofs.isSuccess();
        }

        @Override
        protected JPanel jbInit(AbstractButton cmdSave) {

            ZCFixPanel fp = new ZCFixPanel();
            ZCFixPanel bp = fp;

            eph.ignoreHiddedField = false;
            eph.addFieldInput(bp, KEY, txtSbid, 1, true);
            JTextField txtSbmc = new JTextField(15);
            eph.addFieldInput(bp, "sbmc", txtSbmc, 1, true);
            bp.newLine();

            JComboBox cbSbzt = ObjectFactory.createDmMcComboBox("sbzt");
            eph.addFieldInput(bp, "sbzt", cbSbzt, 1, false);
            // Preselects code "1" in the status list.
            cbSbzt.setSelectedItem("1");

            new TextFieldGroup(new JComponent[]{txtSbid, txtSbmc, cbSbzt}, cmdSave);

            if (!toAdd) {
                // In modify mode only sbzt can be edited; sbid and sbmc are for display.
                txtSbid.setEnabled(false);
                txtSbmc.setEnabled(false);
            }
            return fp.getSubPane();
        }
    }
}
