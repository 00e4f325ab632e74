/*
 * Lists the customer records held under "khxx" in a table and lets the user query, add, edit and
 * delete them, import rows in bulk, and start a sync with an ERP system. Add and edit go through
 * the inner IUPane dialog, which builds its form through an EditPaneHelper bound to this pane.
 * When a record is saved, the dialog writes the changes back into this pane's table rows. For
 * business customers (sfSykh "1") the dialog shows extra licence fields and puts them in the same
 * input group as the key and name. Bulk import goes through a lazily built DataImportPane, which
 * calls back into the PartialImportTask methods here.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.tools.sjdr.client.DataImportPane;
import com.usun.tools.sjdr.client.PartialImportTask;
import com.usun.tools.sjdr.data.ErrLineInfo;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.JyfwInputField;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class KhPane extends MainPaneRoot implements PartialImportTask{
    /**
     * Key column used for lookups, the duplicate check, deletion and the per-row edit requests.
     */
    protected static final String KEY="dm";
    /**
     * Built on first use by importFromExcel and reused afterwards, so its column map reflects the
     * table only as it was at that first call.
     */
    private DataImportPane importPane;
    public KhPane(){
        // The column list passes ComboItem entries where a column needs its own label ("khlx",
        // "qswlgs", "jyfw") and plain field names elsewhere.
        this(new Object []{KEY, "mc", "zjm", "sfSykh",new ComboItem("khlx","客户类型"),
            "ywy", "lxr", "lxdh", "shuihao",
            "khyh", "yhzh", "txdz", "wldz", new ComboItem("qswlgs", "托运物流公司"), "yb", new ComboItem("jyfw","许可证经营范围"), "yyzzh",
            "yyzzyxq", "xkzh", "xkzyxq","GMP_GSP_zs","GMP_GSP_expiry_date",
            "frdb", "ssbsc", "bz", "sfyx", "erp_id","shkhmc", "shdz", "shkhlxr", "shkhdh","shkhcz", "shkhyb", "spkhmc","spdz", "spkhlxr", "spkhdh", "spkhyb","creation_date"});
        // Any viewable customer type other than 3 narrows the rows with a type filter and hides
        // the khlx column, because the list is then limited by customer type.
        int customerType = ClientUtil.getViewableCustomerType();
        if(customerType != 3){
            defaultFilter = ClientUtil.getViewableCustomerTypeFilter();
            hideColumn("khlx");
        }
    }
    public KhPane(Object[] columns) {
        super(columns, "khxx", new boolean[]{false,true,true,true,true,true,false}, null);
        setCatalog(Catalog.YEWU_BASE);
        setOpr(Constant.SIMPLE_TABLE);
        setMultiSelectionEnabled(true);
        mainTable.setVisibleRowCount(30);
        // The list is ordered by the first column, and only rows with sfyx=1 are loaded at first.
        orderFilter = "ORDER BY 1";
        initFilter = "sfyx=1";
    }
    @Override
    protected void initColumnRender(){
        setColumnRenderer("sfyx", ObjectFactory.createSfkyRenderer());
        setColumnRenderer("sfSykh", ObjectFactory.createSfkyRenderer());
        setColumnRenderer("khlx", ObjectFactory.createDmMcRenderer("khxx.khlx"));
        setColumnRenderer("ssbsc", ObjectFactory.createDmMcRenderer("khxx.ssbsc"));
    }
    @Override
    protected void doAdd() {
        // Option 0 creates a business customer form and option 1 the other kind. Option 2 or
        // closing the dialog cancels.
        int option = JOptionPane.showOptionDialog(this,"请确定是否将要新增商业客户资料",getUpdateTitle(),
                                   JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,
                                   new String[]{"商业客户", "其他", "取消"},"商业客户");
        if(option == 2 || option == JOptionPane.CLOSED_OPTION) return;
        IUPane pane = new IUPane(true, option == 0);
        pane.setMainPane(this);
        // If a row is selected, its values prefill the new record, so an existing customer can
        // serve as a template.
        if(getSelectedRow() != -1){
            pane.init(MainPaneHelper.constructSelectedRow(this));
        }
        pane.showDialog(getInsertTitle(), false);
    }
    @Override
    protected void doModify() {
        Map<String,String> rowData = MainPaneHelper.constructSelectedRow(this);
        // The form type follows the stored flag: only the exact string "1" opens the
        // business-customer layout, and null or any other value opens the plain one.
        IUPane pane = new IUPane(false, "1".equals(rowData.get("sfSykh")));
        pane.setMainPane(this);
        pane.init(rowData);
        pane.showDialog(getUpdateTitle(), true);
    }
    @Override
    protected void doDelete() {
        int []rows = getSelectedRows();
        // Rows are walked from the highest selected index down so that removing one does not shift
        // the rows still to be handled. For example, with rows {2,5}, row 5 goes first and row 2
        // is still at index 2. The user confirms once, on the first pass. Declining, or any
        // request that fails, stops the loop, and rows already removed stay removed.
        for(int i = rows.length - 1; i >= 0; i--){
            int row = rows[i];
            Map keyMap = new HashMap();
            keyMap.put(KEY, getValueAt(row, KEY));
            if((i == rows.length - 1 && !ZCFixPanel.isSure(this, getDeleteTitle())) || !request(3, new Object[]{keyMap, KEY, getTableList()}))
                break;
            mainTableModel.removeRow(row);
        }
    }
    @Override
    protected QueryPane getQueryPane(){
        QueryPane qp = new QueryPane();
        QueryItem qi = createQueryItem("sfyx", ObjectFactory.createSfkyComBox(), (byte) 0);
        qi.setDefaultSelected(true);
        qp.addQueryItem(qi, true, 0);
        // The key can be matched exactly or with a one-sided LIKE. The name also allows a LIKE on
        // both sides and gets a wider text field.
        qi = createQueryItem(KEY, new FilterComp(new ComboItem[] {FilterComp.EQUAL, FilterComp.RIGHT_LIKE, FilterComp.LEFT_LIKE}), (byte) 0, 3);
        qp.addQueryItem(qi);
        qi = createQueryItem("mc", new FilterComp(
                new ComboItem[] {FilterComp.BOTH_LIKE, FilterComp.EQUAL, FilterComp.LEFT_LIKE, FilterComp.RIGHT_LIKE}, new JTextField(30)),
                (byte) 0, 3);
        qp.addQueryItem(qi);
        qi = createQueryItem("bz", null, (byte) 3, 3);
        qp.addQueryItem(qi);
        return qp;
    }
    class IUPane extends EditPaneRoot{
        /**
         * The key field is editable only when adding, because the key picks the row that an edit
         * updates.
         */
        private final JTextField txtDm = new LimitedField(21, 20);
        private final EditPaneHelper eph;
        private final boolean sykh;
        public IUPane(boolean toAdd, boolean sykh) {
            super(toAdd);
            eph = new EditPaneHelper(KhPane.this);
            if(!toAdd)
                txtDm.setEnabled(false);
            this.sykh = sykh;
        }
        @Override
        protected void init(Object newData) {
            super.init(newData);
            // The map passed in is the row data from doModify, or the selected row in doAdd. The
            // base class keeps it as param, which getNewData compares against.
            Map old = (Map)newData;
            eph.showFieldsValue(old);
        }
        @Override
        protected Object getNewData() {
            Map newData = new HashMap();
            eph.fetchFieldsValue(newData);
            // A new record is stamped with the current time, given the chosen business flag and
            // marked as valid. An edit keeps only the entries that differ from the loaded row, so
            // save sends just the changed fields.
            String now = new SimpleDateFormat(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT).format(new Date());
            if(toAdd){
                newData.put("creation_date", now);
                newData.put("sfSykh", sykh ? "1" : "0");
                newData.put("sfyx", 1);
            } else{
                ClientUtil.removeEqualEntries(newData, (Map)param);
            }
            return newData;
        }

        @Override
        protected JPanel jbInit(AbstractButton cmdSave) {
            final ZCFixPanel fp = new ZCFixPanel();
            ZCFixPanel bp = fp;
            eph.addFieldInput(bp, KEY, txtDm, 1, true);
            // erp_id is offered only when the table has that column and it is visible.
            if(KhPane.this.findColumn("erp_id") >= 0 && !KhPane.this.isHideColumn("erp_id"))
                eph.addFieldInput(bp, "erp_id", new LimitedField(12, 20), 1, true);
            bp.newLine();
            final JTextField txtMc = new JTextField(10);
            eph.addFieldInput(bp, "mc", txtMc, 3, true);
            bp.newLine();
            // Set after the key, erp_id and name inputs, so only the fields added from here on
            // fall under the hidden-field rule.
            eph.ignoreHiddedField = true;
            JTextField txtZjm = new LimitedField(10, 10);
            eph.addFieldInput(bp, "zjm", txtZjm);
            // Fills the zjm field from the name when the name field loses focus.
            ClientUtil.autoSetZjmAfterFocusLost(txtMc, txtZjm);
            if(toAdd){
                JComboBox cbKhlx = ObjectFactory.createDmMcComboBox("khxx.khlx");
                // restrict the selectable customer types to the viewable ones
                int p = ClientUtil.getViewableCustomerType();
                // Example: a viewable type of 2 removes item "1" and a type of 1 removes "2", so a
                // user cannot create a customer type they cannot view. Other values leave every
                // item in place.
                if(p == 2){
                    cbKhlx.removeItem("1");
                }else if(p == 1){
                    cbKhlx.removeItem("2");
                }
                // When addFieldInput returns null and places nothing, the combo is still
                // registered with the helper, so its value is included in the saved data.
                if(eph.addFieldInput(bp, "khlx", cbKhlx) == null)
                    eph.putFieldInput("khlx", cbKhlx);
            }
            bp.newLine();
            eph.addFieldInput(bp, "ywy", new LimitedField(12, 20), 1, true);
            eph.addFieldInput(bp, "lxr", new LimitedField(12, 20), 1, true);
            bp.newLine();
            eph.addFieldInput(bp, "lxdh", new LimitedField(12, 30), 1, true);
            eph.addFieldInput(bp, "yb", new LimitedField(7, 6), 1, true);
            bp.newLine();
            eph.addFieldInput(bp, "txdz", new LimitedField(30, 100), 3, true);
            bp.newLine();
            eph.addFieldInput(bp, "wldz",  new LimitedField(10, 10));
            eph.addFieldInput(bp, "qswlgs", ObjectFactory.createSelection(KhPane.this.getString("qswlgs")));
            bp.newLine();
            if(sykh){
                eph.addFieldInput(bp, "shuihao", new LimitedField(30, 30), 2, true);
                bp.newLine();
                eph.addFieldInput(bp, "khyh", new LimitedField(30, 50), 3, true);
                bp.newLine();
                eph.addFieldInput(bp, "yhzh", new LimitedField(30, 30), 2, true);
                bp.newLine();
                eph.addFieldInput(bp, "jyfw", new JyfwInputField(), 3, true);
                bp.newLine();
                eph.addFieldInput(bp, "yyzzh", new LimitedField(12, 30), 1, true);
                eph.addFieldInput(bp, "yyzzyxq", ObjectFactory.createExpiryDate(), 1, true);
                bp.newLine();
                eph.addFieldInput(bp, "xkzh", new LimitedField(20, 30), 1, true);
                eph.addFieldInput(bp, "xkzyxq", ObjectFactory.createExpiryDate(), 1, true);
                bp.newLine();
                eph.addFieldInput(bp, "GMP_GSP_zs", new LimitedField(20, 30), 1, true);
                eph.addFieldInput(bp, "GMP_GSP_expiry_date", ObjectFactory.createExpiryDate(), 1, true);
                bp.newLine();
                eph.addFieldInput(bp, "frdb", new LimitedField(12, 30), 1, true);
                bp.newLine();
            }
            eph.addFieldInput(bp, "bz", ObjectFactory.createBzField(), 3, true);
            bp.newLine();
            eph.addFieldInput(bp, "ssbsc", ObjectFactory.createSelection(KhPane.this.getString("ssbsc")), 1, false);
            JComboBox comSfyx = ObjectFactory.createSfkyComBox();
            eph.addFieldInput(bp, "sfyx", comSfyx, 1, false);
            // The valid flag defaults to "1". It is set after the combo is registered, so this
            // selection is what the form shows.
            comSfyx.setSelectedItem("1");
            bp.newLine();
            eph.addFieldInput(bp, "shkhmc", new LimitedField(30,60),3, true);
            bp.newLine();
            eph.addFieldInput(bp, "shdz", new LimitedField(30,100),3, true);
            bp.newLine();
            eph.addFieldInput(bp, "shkhlxr", new LimitedField(30,100),1, true);
            eph.addFieldInput(bp, "shkhyb", new LimitedField(8,6),1, false);
            bp.newLine();
            eph.addFieldInput(bp, "shkhdh", new LimitedField(30,100), 3, true);
            bp.newLine();
            eph.addFieldInput(bp, "shkhcz", new LimitedField(30,50), 3, true);
            bp.newLine();
            eph.addFieldInput(bp, "spkhmc", new LimitedField(30,60),3, true);
            bp.newLine();
            eph.addFieldInput(bp, "spdz", new LimitedField(30,100),3, true);
            bp.newLine();
            eph.addFieldInput(bp, "spkhlxr", new LimitedField(30,100),1, true);
            eph.addFieldInput(bp, "spkhyb", new LimitedField(8,6),1, true);
            bp.newLine();
            eph.addFieldInput(bp, "spkhdh",new LimitedField(30,100), 3, true);
            bp.newLine();
            // Key and name always belong to the group that goes with the save button. Business
            // customers also add their licence numbers, expiry dates and jyfw.
            TextFieldGroup tfg = new TextFieldGroup(new JComponent[] {txtDm, txtMc}, cmdSave);
            if(sykh){
                //商业客户资质验证
                tfg.addInput((JComponent)eph.getFieldInput("yyzzh"));
                tfg.addInput((JComponent)eph.getFieldInput("xkzh"));
                tfg.addInput((JComponent)eph.getFieldInput("GMP_GSP_zs"));
                tfg.addInput((JComponent)eph.getFieldInput("GMP_GSP_expiry_date"));
                tfg.addInput((JComponent)eph.getFieldInput("yyzzyxq"));
                tfg.addInput((JComponent)eph.getFieldInput("xkzyxq"));
                tfg.addInput((JComponent)eph.getFieldInput("jyfw"));
            }
            return fp.getSubPane();
        }

        /**
         * Called after each successful add so the user can type the next key straight away.
         */
        protected void clear() {
            txtDm.selectAll();
            txtDm.requestFocus();
        }

        @Override
        public boolean save(AbstractButton cmdSave) {
            Map<String,String> data = (Map<String,String>)getNewData();
            ObjectFromServlet ofs = null;
            if(!toAdd){
                // An edit that changed nothing counts as saved, and no request is sent.
                if(data.isEmpty()) return true;
                int[] updatedRows = KhPane.this.getSelectedRows();
                // With several rows selected, the user chooses between applying the changed fields
                // to all of them and only to the first selected row.
                if(updatedRows.length > 1
                    && !ZCFixPanel.isSure(this, "你选中了多行记录，是否批量修改这些记录？\n修改的内容仅为您变更过的部分，修改的字段个数为 "
                        + data.size() + "\n如果选择 否 ，则只修改首个选中的记录")){
                    updatedRows = new int[]{KhPane.this.getSelectedRow()};
                }
                // The same change map is reused for each row, with only KEY replaced before each
                // request. The first failure stops the loop, and rows updated before it keep their
                // new values.
                for(int i = updatedRows.length - 1; i >= 0; i--){
                    int row = updatedRows[i];
                    data.put(KEY, (String) KhPane.this.getValueAt(row, KEY));
                    ofs = KhPane.this.commitRequest(2, new Object[]{data, KEY, KhPane.this.getTableList()});
                    if(!com.solrinix.client.SecureAccesser.isSuccess(ofs, this)) break;
                    MainPaneHelper.updateRow(KhPane.this, data, row);
                }
            }
            else{
                // Before inserting, any existing row with the same key is rejected and focus goes
                // back to the key field.
                String chkSql = "SELECT 2 FROM " + KhPane.this.tableList + " WHERE " + KEY + "=?";
                boolean exists = ClientUtil.checkHasAnyRecord(chkSql, new Object[]{data.get(KEY)});
                if(exists){
                    ZCFixPanel.showMessageDialog(this, "表中已存在相同 " + KhPane.this.getString(KEY) + " 的记录");
                    txtDm.requestFocusInWindow();
                    return false;
                }
                ofs = KhPane.this.commitRequest(1, new Object[]{data, KEY, KhPane.this.getTableList()});
                if(com.solrinix.client.SecureAccesser.isSuccess(ofs, this)){
                    // The key stored in the table row is the value the request returned, not the
                    // one typed in the form.
                    data.put(KEY, (String)ofs.getReturnedValue());
                    KhPane.this.addRow(MainPaneHelper.toTableRow(KhPane.this, data));
                    clear();
                }
            }
            // An add always returns false, even when it succeeds. An edit returns the result of
            // the last request sent.
            return !toAdd && ofs.isSuccess();
        }
    }
    @Override
    protected Action []getOtherCommands(){
        // A missing config value also shows the sync action, because only the exact string "0"
        // hides it.
        if(!"0".equals(ClientUtil.getConfig("ERP_inteface_mode"))){
            // The action calls importFromERP by name, so that method's name and its ZCAction
            // parameter must stay as they are.
            MethodCallAction sync = new MethodCallAction("与ERP同步(E)", this, "importFromERP");
            sync.setRightID(4);
            return new Action[]{sync};
        }
        return null;
    }
    public void importFromExcel(ZCAction action) {
        if(importPane == null){
            Map keys = DataImportPane.createEmptyMap();
            keys.put(getString(KEY), KEY);
            Map columnFieldMap = DataImportPane.createEmptyMap();
            TableColumnModel columnModel = mainTable.getColumnModel();
            // Import fields are keyed by each column's display label. sfyx, cpbh and hidden
            // columns are normally skipped, so imported rows cannot set the valid flag directly.
            for(int i = 0; i < columnModel.getColumnCount(); i++){
                TableColumn column = columnModel.getColumn(i);
                String field = (String) column.getIdentifier();
                if("sfyx" == field || "cpbh" == field
                    || (isHideColumn(field) && "wzlb" != field)) continue;
                columnFieldMap.put(getString(field), field);
            }
            importPane = new DataImportPane(this, keys, columnFieldMap, null);
        }
        ZCFixPanel.showWithDialog(this, action.getName(), false, importPane);
    }
    @Override
    public void notifyImportBegin(int cntRowsToImport) {}
    /**
     * The table reloads on the event thread whether or not the import succeeded, so rows imported
     * before a failure still appear.
     */
    @Override
    public void notifyImportEnd(boolean ok, int realRowsCountImported) {
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run(){
                KhPane.this.loadData(null);
            }
        });
    }
    @Override
    public ErrLineInfo[] startImportData(String []tableFields, List data, boolean ignoreError) {
        // ignoreError is passed boxed along with the target table and key. A failed request
        // throws, with the server's returned value as the message, instead of returning error
        // lines.
        ObjectFromServlet ofs = com.solrinix.client.SecureAccesser.commitRequest(KhPane.this.getCatalog(), 35,
            new Object[]{tableFields, data, ignoreError ? Boolean.TRUE : Boolean.FALSE, KhPane.this.tableList, KEY});
        if(!ofs.isSuccess()) throw new IllegalStateException(String.valueOf(ofs.getReturnedValue()));
        return (ErrLineInfo[])ofs.getReturnedValue();
    }
    public void importFromERP(ZCAction action){
        // The progress range is 0–20 and it is set to 8 straight away with no popup delay, so the
        // monitor appears at once while the request runs.
        final ProgressMonitor progress = new ProgressMonitor(KhPane.this, "正在同步中", "请稍等....", 0, 20);
        progress.setMillisToDecideToPopup(0);
        progress.setMillisToPopup(progress.getMillisToDecideToPopup());
        progress.setProgress(8);
        Thread load = new Thread(new Runnable(){
            @Override
            public void run(){
                // The server call runs on a background thread so the UI stays responsive. Its
                // result is applied on the event thread.
                final ObjectFromServlet ofs = com.solrinix.client.SecureAccesser.commitRequest(Catalog.YEWU_JCSJ, 7, null);
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run(){
                        progress.setProgress(progress.getMaximum());
                        if(com.solrinix.client.SecureAccesser.isSuccess(ofs, KhPane.this)){
                            // The result array is read as total, inserted and updated counts.
                            // Renderers are rebuilt before the reload so that code-to-name lookups
                            // see the synced data.
                            Object []result = (Object[]) ofs.getReturnedValue();
                            ZCFixPanel.showMessageDialog(mainTable, "共计" + result[0] + "条记录，插入" + result[1] + "条，更新" + result[2] + "条");
                            initColumnRender();
                            loadData(null);
                        }
                    }
                });
            }
        });
        load.start();
    }
}
