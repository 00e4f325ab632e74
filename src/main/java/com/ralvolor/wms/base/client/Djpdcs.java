/*
 * Maintains a multi-select table of grading parameters stored in "sc_djpdcs", together with the
 * dialog that inserts or edits its rows. The add, modify and delete actions each send a numbered
 * request to the server: 1 from the insert path, 2 from the update path and 3 from delete. Each
 * request carries a data map, the key column name and the table's column list. The inner edit pane
 * moves values between a row map and its fields through an EditPaneHelper bound to this table, and
 * its field keys reuse the constructor's column names. After each successful request the shown
 * code patches the local table row itself.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.gui.TitledSeparator;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCDoubleTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;

import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class Djpdcs extends TablePane {
    /**
     * Record id column. Each update and delete puts its value into the request map to name the
     * target row, and an insert receives it back from the server.
     */
    private static final String KEY = "jlh";
    public Djpdcs() {
        super(new Object[]{
                KEY, "cpbh", "gycs1", "gycs3", "SD_Factor",
                "Capacity8Min", "Capacity8Max",
                new ComboItem("定容量最小值", "SOC容量最小值(安时)"),
                new ComboItem("定容量最大值", "SOC容量最大值(安时)"),
                "OCV3最小值", "OCV3最大值",
                "DCIR_V_MIN", "DCIR_V_MAX",
                new ComboItem("容量计算乘数", "计算(拟合）容量乘数"),
                new ComboItem("容量计算减数", "计算(拟合）容量减数"),
                "C1_Capacity4Min", "C1_Capacity4Max",
                "等级1OCV3减OCV4差最小值", "等级1OCV3减OCV4差最大值", "等级1计算容量最小值","等级1计算容量最大值",
                "C2_Capacity4Min", "C2_Capacity4Max",
                "等级2OCV3减OCV4差最小值", "等级2OCV3减OCV4差最大值", "等级2计算容量最小值","等级2计算容量最大值",
                "C3_Capacity4Min", "C3_Capacity4Max",
                "等级3OCV3减OCV4差最小值", "等级3OCV3减OCV4差最大值", "等级3计算容量最小值","等级3计算容量最大值",
                "C4_Capacity4Min", "C4_Capacity4Max",
                "等级4OCV3减OCV4差最小值", "等级4OCV3减OCV4差最大值", "等级4计算容量最小值","等级4计算容量最大值",
                "C5_Capacity4Min", "C5_Capacity4Max",
                "等级5OCV3减OCV4差最小值", "等级5OCV3减OCV4差最大值", "等级5计算容量最小值","等级5计算容量最大值",
                },
                "sc_djpdcs", new boolean[]{false, true, true, true}, null);
        setCatalog(Catalog.YEWU_BASE);
        setOpr(Constant.SIMPLE_TABLE);
        setMultiSelectionEnabled(true);
        // The key stays in the model, so it can still be read per row for requests while the
        // column is not shown.
        hideColumn(KEY);
        // Positional SQL ordering sorts by the query's second, third and fifth columns, so moving
        // entries in the column array can change the sort keys.
        orderFilter = "ORDER BY 2,3,5";
    }

    /**
     * Opens the insert dialog. When a row is selected, its values prefill the form so an existing
     * record serves as a template. With nothing selected (getSelectedRow is -1) the form starts
     * empty.
     */
    protected void doAdd() {
        IUPane pane = new IUPane(true);
        pane.setMainPane(this);
        if (getSelectedRow()!=-1) pane.init(MainPaneHelper.constructSelectedRow(this));
        pane.showDialog(getInsertTitle(), false);
    }

    /**
     * Opens the edit dialog filled from the selected row's values; the update path in save later
     * decides whether other selected rows are changed too.
     */
    protected void doModify() {
        IUPane pane = new IUPane(false);
        pane.setMainPane(this);
        Map<String, String> rowData = MainPaneHelper.constructSelectedRow(this);
        pane.init(rowData);
        pane.showDialog(getUpdateTitle(), true);
    }

    protected void doDelete() {
        int[] rows = getSelectedRows();
        // Walks the selection from last to first so that removing a row from the model does not
        // shift the indices of selected rows still to be handled. Confirmation is asked only on
        // the first pass, and declining stops before any request is sent. An empty selection does
        // nothing.
        for (int i = rows.length - 1; i >= 0; i--) { //倒序选择
            int row = rows[i];
            Map d = new HashMap();
            d.put(KEY, getValueAt(row, KEY));
            // A failed server delete breaks the loop, and rows already removed stay removed. With
            // rows 2, 5 and 9 selected and the delete of row 5 failing, only row 9 leaves the
            // table.
            if ((i == rows.length - 1 && !ZCFixPanel.isSure(this, getDeleteTitle())) || !request(
                    3, new Object[]{d, KEY, getTableList()})) break;
            mainTableModel.removeRow(row);
        }
    }

    class IUPane extends EditPaneRoot
    {
        /**
         * Bound to the outer table; it shows a row map in the fields and collects the fields back
         * into a map.
         */
        private final EditPaneHelper editHelper;
        public IUPane(boolean toAdd) {
            super(toAdd);
            editHelper=new EditPaneHelper(Djpdcs.this);
        }
        protected void init(Object newData) {
            super.init(newData);
            Map old=(Map)newData;
            editHelper.showFieldsValue(old);
        }
        /**
         * Collects every field value into a fresh map, then adds the derived gycs2 entry before
         * any comparison with the original data.
         */
        protected Object getNewData() {
            Map nw = new HashMap();
            editHelper.fetchFieldsValue(nw);
            // gycs2 is the character count of gycs3 as text, e.g. gycs3 "AB12" gives gycs2 "4"; it
            // has no input field of its own.
            nw.put("gycs2", String.valueOf(nw.get("gycs3").toString().length()));

            // For an edit, entries that match the dialog's original data are dropped, so only
            // changed fields are sent and an untouched form yields an empty map.
            if (!toAdd) ClientUtil.removeEqualEntries(nw, (Map) param);
            return nw;
        }
        /**
         * Sends the form to the server. An edit with nothing changed returns true without any
         * request. Otherwise an edit returns true only when its last request succeeded, and an
         * insert returns false whatever its outcome.
         */
        public boolean save(AbstractButton btn_ok) {
            Map<String, String> d = (Map) getNewData();
            ObjectFromServlet ofs = null;
            if (!toAdd) {
                if (d.isEmpty()) return true;
                // With several rows selected, the user chooses between applying the same changed
                // fields to all of them or only to the first selected row. The field count shown
                // in the prompt is taken before the key is added to d.
                int[] rows = Djpdcs.this.getSelectedRows();
                if (rows.length > 1 && !ZCFixPanel.isSure(this, "你选中了多行记录，是否批量修改这些记录？" +
                        "\n修改的内容仅为您变更过的部分，修改的字段个数为 "+d.size() +
                        "\n如果选择 否 ，则只修改首个选中的记录")) {
                    rows = new int[]{Djpdcs.this.getSelectedRow()};
                }
                // The same map is reused for every row, with only its KEY entry overwritten. Going
                // from last to first, a failed update stops the loop. Rows handled before the
                // failure keep the new values in both server and table, while the rest stay
                // unchanged.
                for (int i = rows.length - 1; i >= 0; i--) {
                    int row = rows[i];
                    d.put(KEY, (String) Djpdcs.this.getValueAt(row, KEY));
                    ofs = Djpdcs.this.commitRequest(2, new Object[]{d, KEY, Djpdcs.this.getTableList()});
                    if (!SecureAccesser.isSuccess(ofs, this)) break;
                    MainPaneHelper.updateRow(Djpdcs.this, d, row);
                }
            } else {
                // On success the server returns the new record's key, which is stored in d before
                // the row is appended, so later edits and deletes of that row can address it.
                ofs = Djpdcs.this.commitRequest(1, new Object[]{d, KEY, Djpdcs.this.getTableList()});
                if (SecureAccesser.isSuccess(ofs, this)) {
                    d.put(KEY, (String) ofs.getReturnedValue());
                    Djpdcs.this.addRow(MainPaneHelper.toTableRow(Djpdcs.this, d));
                }
            }
            if (!toAdd && ofs.isSuccess()) return true;
            return false;
        }

        /**
         * Lays out the fields two per line, separated by newLine calls. The general parameters
         * come first. Each of the five grades then gets a titled separator followed by three
         * min/max lines: Capacity4, the OCV3-minus-OCV4 difference and the computed capacity.
         */
        protected JPanel jbInit(AbstractButton btn_ok) {
            ZCFixPanel bp = new ZCFixPanel();

            JComponent field, f1, f2, f3, f4, f5, f6, f7;
            JComponent c1Min, c1Max, c2Min, c2Max, c3Min, c3Max;
            JComponent diff1Min, diff1Max, diff2Min, diff2Max, diff3Min, diff3Max;

            // The product code is entered through the code box of a component the factory builds
            // for this table.
            editHelper.addFieldInput(bp, "cpbh", field = ObjectFactory.createPmhComp(Djpdcs.this).getCodeBox());

            editHelper.addFieldInput(bp, "gycs1", f1 = new ZCIntTextField(1L, 19L, 3));
            bp.newLine();

            editHelper.addFieldInput(bp, "gycs3", f2 = new LimitedField(20, 20));
            editHelper.addFieldInput(bp, "SD_Factor", f3 = new ZCIntTextField(1L, 99L, 3));
            bp.newLine();

            editHelper.addFieldInput(bp, "Capacity8Min", new ZCDoubleTextField());
            editHelper.addFieldInput(bp, "Capacity8Max", new ZCDoubleTextField());
            bp.newLine();

            editHelper.addFieldInput(bp, "定容量最小值", new ZCDoubleTextField());
            editHelper.addFieldInput(bp, "定容量最大值", new ZCDoubleTextField());
            bp.newLine();

            // Only this field passes its own label text instead of using the column name alone.
            editHelper.addFieldInput(bp, "OCV3最小值", "OCV3最小值(毫伏)", f4 = new ZCDoubleTextField());
            editHelper.addFieldInput(bp, "OCV3最大值", f5 = new ZCDoubleTextField());
            bp.newLine();
            editHelper.addFieldInput(bp, "DCIR_V_MIN", f6 = new ZCDoubleTextField());
            editHelper.addFieldInput(bp, "DCIR_V_MAX", f7 = new ZCDoubleTextField());
            bp.newLine();

            editHelper.addFieldInput(bp, "容量计算乘数", new ZCDoubleTextField(0.0, 99.0, 6));
            editHelper.addFieldInput(bp, "容量计算减数", new ZCDoubleTextField(0.0, 9999.0, 4));
            bp.newLine();

            bp.addComToModel(new TitledSeparator("等级1"), 4, true);
            bp.newLine();

            editHelper.addFieldInput(bp, "C1_Capacity4Min", c1Min = new ZCDoubleTextField());
            editHelper.addFieldInput(bp, "C1_Capacity4Max", c1Max = new ZCDoubleTextField());
            bp.newLine();

            editHelper.addFieldInput(bp, "等级1OCV3减OCV4差最小值", diff1Min = new ZCDoubleTextField(-99.0, 99.0, 1));
            editHelper.addFieldInput(bp, "等级1OCV3减OCV4差最大值", diff1Max = new ZCDoubleTextField(-99.0, 99.0, 1));
            bp.newLine();

            editHelper.addFieldInput(bp, "等级1计算容量最小值", new ZCDoubleTextField());
            editHelper.addFieldInput(bp, "等级1计算容量最大值", new ZCDoubleTextField());
            bp.newLine();

            bp.addComToModel(new TitledSeparator("等级2"), 4, true);
            bp.newLine();

            editHelper.addFieldInput(bp, "C2_Capacity4Min", c2Min = new ZCDoubleTextField());
            editHelper.addFieldInput(bp, "C2_Capacity4Max", c2Max = new ZCDoubleTextField());
            bp.newLine();

            editHelper.addFieldInput(bp, "等级2OCV3减OCV4差最小值", diff2Min = new ZCDoubleTextField(-99.0, 99.0, 1));
            editHelper.addFieldInput(bp, "等级2OCV3减OCV4差最大值", diff2Max = new ZCDoubleTextField(-99.0, 99.0, 1));
            bp.newLine();

            editHelper.addFieldInput(bp, "等级2计算容量最小值", new ZCDoubleTextField());
            editHelper.addFieldInput(bp, "等级2计算容量最大值", new ZCDoubleTextField());
            bp.newLine();

            bp.addComToModel(new TitledSeparator("等级3"), 4, true);
            bp.newLine();

            editHelper.addFieldInput(bp, "C3_Capacity4Min", c3Min = new ZCDoubleTextField());
            editHelper.addFieldInput(bp, "C3_Capacity4Max", c3Max = new ZCDoubleTextField());
            bp.newLine();

            editHelper.addFieldInput(bp, "等级3OCV3减OCV4差最小值", diff3Min = new ZCDoubleTextField(-99.0, 99.0, 1));
            editHelper.addFieldInput(bp, "等级3OCV3减OCV4差最大值", diff3Max = new ZCDoubleTextField(-99.0, 99.0, 1));
            bp.newLine();

            editHelper.addFieldInput(bp, "等级3计算容量最小值", new ZCDoubleTextField());
            editHelper.addFieldInput(bp, "等级3计算容量最大值", new ZCDoubleTextField());
            bp.newLine();

            bp.addComToModel(new TitledSeparator("等级4"), 4, true);
            bp.newLine();

            editHelper.addFieldInput(bp, "C4_Capacity4Min", new ZCDoubleTextField());
            editHelper.addFieldInput(bp, "C4_Capacity4Max", new ZCDoubleTextField());
            bp.newLine();

            editHelper.addFieldInput(bp, "等级4OCV3减OCV4差最小值", new ZCDoubleTextField(-99.0, 99.0, 1));
            editHelper.addFieldInput(bp, "等级4OCV3减OCV4差最大值", new ZCDoubleTextField(-99.0, 99.0, 1));
            bp.newLine();

            editHelper.addFieldInput(bp, "等级4计算容量最小值", new ZCDoubleTextField());
            editHelper.addFieldInput(bp, "等级4计算容量最大值", new ZCDoubleTextField());
            bp.newLine();

            bp.addComToModel(new TitledSeparator("等级5"), 4, true);
            bp.newLine();

            editHelper.addFieldInput(bp, "C5_Capacity4Min", new ZCDoubleTextField());
            editHelper.addFieldInput(bp, "C5_Capacity4Max", new ZCDoubleTextField());
            bp.newLine();

            editHelper.addFieldInput(bp, "等级5OCV3减OCV4差最小值", new ZCDoubleTextField(-99.0, 99.0, 1));
            editHelper.addFieldInput(bp, "等级5OCV3减OCV4差最大值", new ZCDoubleTextField(-99.0, 99.0, 1));
            bp.newLine();

            editHelper.addFieldInput(bp, "等级5计算容量最小值", new ZCDoubleTextField());
            editHelper.addFieldInput(bp, "等级5计算容量最大值", new ZCDoubleTextField());
            bp.newLine();
            // Only these twenty components are grouped with the OK button. The grade-4 and grade-5
            // fields, the Capacity8 and fixed-capacity fields, the multiplier and subtrahend, and
            // the computed-capacity fields are left out of the group.
            new TextFieldGroup(new JComponent[]{field, f1, f2, f3, f4, f5, f6, f7,
                    c1Min, c1Max, c2Min, c2Max, c3Min, c3Max,
                    diff1Min, diff1Max, diff2Min, diff2Max, diff3Min, diff3Max}, btn_ok);
            return bp.getSubPane();
        }
    }
}
