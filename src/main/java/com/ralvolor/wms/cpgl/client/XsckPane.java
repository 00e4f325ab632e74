/*
 * Lists one kind of outbound stock order and provides its add/edit dialog. The constructor chooses
 * the columns and hides some of them based on the order-type code cklx and the ERP interface-mode
 * setting. The inner editor builds its form only from the columns that are visible. It can fill
 * the form from one or more picked ERP vouchers, copying their header fields and detail lines, and
 * it saves through the outer pane's commit request. After a voucher-based order is added, it
 * reports receipt back to the ERP side, and it may close the dialog and call doKwap. The editor
 * reads the outer pane's cklx, table list, selected row and detail pane.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.swing.ValidPrimaryKeyDocument;
import com.ralvolor.wms.jkgl.client.ErpVoucherChoosePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.TextFocusGainedListener;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryPane;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * 销售出库
 */
public class XsckPane extends CkdPane2 {
    /**
     * Uses "2001" as the default order-type code.
     */
    public XsckPane() {
        this("2001");
    }

    /**
     * Apart from the fixed hides at the end, hiding depends on cklx: "10" hides messhzt, and
     * "2003" hides ydid and yddh.
     */
    public XsckPane(String cklx) {
        super(cklx, new Object[]{"ckdh", new ComboItem("djbh", "SAP单据编号"),
                "zt",
                "djzt", "shrq",
                "ddbh", "djlsh", "shdw", "ckbh ckck", "llr", "bgy", "yhm",
                "sflz",
                "xqgw", "xzrq", "shr", "shsj", "bz"}, null);
        // When the setting is "0", djbh is hidden. Since jbInit checks isHideColumn("djbh"), this
        // also removes the voucher picker, the number field and the djlsh input from the editor.
        if ("0".equals(ClientUtil.getConfig("ERP_inteface_mode"))) {
            hideColumn("djbh");
        }
        setColumnRenderer("messhzt", ObjectFactory.createMesshztRenderer());
        if ("10".equals(cklx)) {
            hideColumn("messhzt");
        }
        if ("2003".equals(cklx)) {
            hideColumn("ydid");
            hideColumn("yddh");
        }
        setColumnRenderer("sfqzcg", ObjectFactory.createQZRenderer());
        setColumnRenderer("djzt", ObjectFactory.createDjztRenderer());

        // These columns are hidden for every type, but djlsh and ddbh still get editor inputs, so
        // they are still collected on save.
        hideColumn("djlsh");
        hideColumn("ddbh");
        hideColumn("sflz");
        hideColumn("slr");
    }

    /**
     * Returns an add dialog when updateSelected is false. Otherwise it returns an edit dialog
     * preloaded through init with the selected row's data.
     */
    protected EditPaneRoot getIUPane(boolean updateSelected) {
        XsckPane.IUPane pane = this.new IUPane(!updateSelected);
        pane.setMainPane(this);
        if (updateSelected) {
            pane.init(MainPaneHelper.constructSelectedRow(this));
        }
        return pane;
    }

    /**
     * Add/edit dialog for one order. It also listens for records chosen in the ERP voucher picker
     * and supplies that picker through getDataStorePane.
     */
    class IUPane extends EditPaneRoot implements ClientUtil.RecordChooseListener {
        private final CkdMxPane2 mx;
        private final JTextField txtCkdh;
        private final JComboBox cbCkck;
        private final JComboBox cbSflz;
        private final EditPaneHelper eph;
        private JTextField txtErpDjlsh;
        private JButton cmdDjbhSelect;
        private final JTextField txtDjbh;
        /**
         * Created lazily by getDataStorePane and reused for every later pick in the same dialog.
         */
        ErpVoucherChoosePane ERP_voucher_choosePane;
        /**
         * Voucher type key "CRKD_" plus cklx. It is used to look up the detail SQL and is sent in
         * the receipt feedback after save.
         */
        String lastERPVoucherID;
        /**
         * Detail-fetch SQL for lastERPVoucherID, looked up on the first copy and reused after
         * that.
         */
        String lastERPVoucherDetailFetchSql;

        /**
         * toAdd is true for a new order. In edit mode the order-number field is disabled, so the
         * record key cannot change.
         */
        public IUPane(boolean toAdd) {
            super(toAdd);
            this.mx = XsckPane.this.getDetailPane(true);
            this.txtCkdh = ObjectFactory.createDjbhInputField(XsckPane.this.tableList);
            this.cbCkck = ObjectFactory.createrkckComBox();
            this.cbSflz = ObjectFactory.createSfkyComBox();
            this.eph = new EditPaneHelper(XsckPane.this);
            this.txtDjbh = ObjectFactory.createBarcodeInput();

            this.mx.setToInsert(toAdd);
            if (!toAdd) {
                this.txtCkdh.setEnabled(false);
            }
            this.putClientProperty("boundsRecordID", this.getClass().getName());
        }

        /**
         * Shows the header fields, then loads the detail lines for ckdh. Rows are scanned from
         * last to first, and the first row with a nonzero yapsl locks the warehouse and sflz
         * combos and returns. For example, yapsl values 0, 3, 0 lock both combos when the scan
         * reaches the middle row.
         */
        protected void init(Object newData) {
            super.init(newData);
            Map old = (Map) newData;
            this.eph.showFieldsValue(old);
            Object keyValue = old.get("ckdh");
            if (keyValue != null) {
                this.mx.loadData(keyValue);
                for (int i = this.mx.getMainTableModel().getRowCount() - 1; i >= 0; i--) {
                    if (ClientUtil.doubleValue(this.mx.getValueAt(i, "yapsl")) != 0.0D) {
                        this.cbCkck.setEnabled(false);
                        this.cbSflz.setEnabled(false);
                        return;
                    }
                }
            }

        }

        /**
         * Gathers the header into a new map with zt forced to "0" and cklx taken from the outer
         * pane, then attaches the detail rows under "mx".
         */
        protected Object getNewData() {
            Map nw = new HashMap();
            this.eph.fetchFieldsValue(nw);
            nw.put("zt", "0");
            nw.put("cklx", XsckPane.this.cklx);
            Vector<Map<String, String>> detailRecord = this.mx.constructedFromTable();
            // When editing, rows that carry a non-empty mxbh are dropped, so only rows without one
            // are sent. The i-- after a removal re-checks the row that shifted into that index.
            // For example, with [A(mxbh "5"), B(no mxbh)], A is removed at i=0 and B is then
            // checked at i=0 and kept.
            if (!this.toAdd) {
                for (int i = 0; i < detailRecord.size(); i++) {
                    Map<String, String> one = detailRecord.get(i);
                    String mxbh = one.get("mxbh");
                    if (!"".equals(mxbh) && mxbh != null) {
                        detailRecord.remove(i--);
                    }
                }
            }

            nw.put("mx", detailRecord);
            return nw;
        }

        private void configComponents() {
            this.cmdDjbhSelect = new ZCButton(new MethodCallAction("导  入(L)", this, "addMaterialItem"));
            KeyStroke insertKey = KeyStroke.getKeyStroke(155, 0);
            this.txtDjbh.getInputMap(1).put(insertKey, "addMaterialItem");
            this.txtDjbh.getActionMap().put("addMaterialItem", this.cmdDjbhSelect.getAction());
        }

        /**
         * Optional fields are added only when their column exists and is not hidden. For zlx, ddbh
         * and ckck, a plain field or the combo is still registered under the key, so
         * fetchFieldsValue always finds an input for them.
         */
        protected JPanel jbInit(AbstractButton cmdSave) {
            JPanel mainPane = new JPanel();
            ZCFixPanel fp = new ZCFixPanel();
            mainPane.setLayout(new BorderLayout());
            mainPane.add(fp, "North");
            mainPane.add(this.mx, "Center");

            if (!XsckPane.this.isHideColumn("djbh")) {
                // In add mode, the button opens the record-choose dialog with this pane as its
                // listener. In edit mode only a label is shown, so vouchers cannot be picked.
                if (IUPane.this.toAdd) {
                    this.cmdDjbhSelect = new ZCButton(XsckPane.this.getString("djbh") + " 提取(T)");
                    this.cmdDjbhSelect.setMargin(new Insets(0, 0, 0, 0));
                    fp.addComToModel(this.cmdDjbhSelect, 2);
                    ClientUtil.showRecordChooseDialog(this.cmdDjbhSelect, this);
                } else {
                    fp.addComToModel(new JLabel(XsckPane.this.getString("djbh")), 2);
                }

                fp.addComToModel(this.txtDjbh, 2, false);
                this.eph.putFieldInput("djbh", this.txtDjbh);
                // the picked document's serial goes with the order (save and 88/6 read djlsh)
                this.txtErpDjlsh = new JTextField();
                this.eph.putFieldInput("djlsh", this.txtErpDjlsh);
            }

            JComboBox cbShdw;
            if (XsckPane.this.findColumn("shdw") >= 0 && !XsckPane.this.isHideColumn("shdw")) {
                cbShdw = ObjectFactory.createLyOrQxComp(XsckPane.this.getReportTitle() + "." + XsckPane.this.getString("shdw"));
                this.eph.addFieldInput(fp, "shdw", cbShdw, 3, false);
            }

            JComponent cbLlr;
            if (XsckPane.this.findColumn("llr") >= 0 && !XsckPane.this.isHideColumn("llr")) {
                cbLlr = ObjectFactory.createJsrComboBox(XsckPane.this.getReportTitle() + "." + XsckPane.this.getString("llr"));
                this.eph.addFieldInput(fp, "llr", cbLlr);
            }

            fp.newLine();
            ZCDateTextField txtShrq = ObjectFactory.createKprqField(XsckPane.this.tableList);
            this.eph.addFieldInput(fp, "shrq", txtShrq);

            this.eph.addFieldInput(fp, "ckdh", this.txtCkdh);
            // Defaults sflz to "1". A picked voucher overwrites this value and locks the combo in
            // copyERPData.
            cbSflz.setSelectedItem("1");
            addInputOn(fp, "sflz", this.cbSflz, 1, true);
            this.eph.putFieldInput("sflz", this.cbSflz);
            JComponent txtBgy;
            if (XsckPane.this.findColumn("zlx") >= 0 && !XsckPane.this.isHideColumn("zlx")) {
                JComboBox cbZlx = ObjectFactory.createZlxComp(XsckPane.this.getReportTitle());
                addInputOn(fp, "zlx", cbZlx, 1, true);
                this.eph.putFieldInput("zlx", cbZlx);
            } else {
                this.eph.putFieldInput("zlx", new JTextField());
            }

            if (XsckPane.this.findColumn("bgy") >= 0 && !XsckPane.this.isHideColumn("bgy")) {
                txtBgy = ObjectFactory.createJsrComboBox(XsckPane.this.getString("bgy"));
                this.eph.addFieldInput(fp, "bgy", txtBgy);
            }

            JTextField txtYhm = ObjectFactory.createYhmField();
            this.eph.addFieldInput(fp, "yhm", txtYhm);
            fp.newLine();
            JTextField txtDdbh;

            if (XsckPane.this.findColumn("ddbh") >= 0 && !XsckPane.this.isHideColumn("ddbh")) {
                txtDdbh = new JTextField(new ValidPrimaryKeyDocument(), null, 20);
                this.eph.addFieldInput(fp, "ddbh", txtDdbh);
            } else {
                this.eph.putFieldInput("ddbh", new JTextField());
            }

            if (!XsckPane.this.isHideColumn("ckck")) {
                this.eph.addFieldInput(fp, "ckck", this.cbCkck);
            } else {
                this.eph.putFieldInput("ckck", this.cbCkck);
            }
            // The detail pane is given the same warehouse combo, so both panes refer to one
            // component.
            this.mx.cbCkck = this.cbCkck;

            fp.newLine();
            JTextComponent txtBz = ObjectFactory.createBzField();

            // bz is registered only when addInputOn reports that it placed the field.
            if (addInputOn(fp, "bz", txtBz, 10, true)) {
                this.eph.putFieldInput("bz", txtBz);
                fp.newLine();
            }

            // djlx gets an input only in add mode, so edits never send it.
            if (toAdd) {
                this.eph.putFieldInput("djlx", new JTextField());
            }

            this.txtDjbh.enableInputMethods(false);
            this.txtDjbh.addFocusListener(TextFocusGainedListener.SINGLETON);
            // Makes actions on the number field reach actionPerformed below, which sends them to
            // addMaterialItem.
            this.txtDjbh.addActionListener(this);
            this.txtDjbh.putClientProperty("solrinixEnterDefault", Boolean.FALSE);
            new TextFieldGroup(new JComponent[]{txtShrq, this.cbCkck}, cmdSave);
            return mainPane;
        }

        /**
         * Actions from txtDjbh go to addMaterialItem, passing the button's action when the button
         * exists. All other sources go to the base handler.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == this.txtDjbh) {
                addMaterialItem(this.cmdDjbhSelect == null ? null : (ZCAction) this.cmdDjbhSelect.getAction());
            } else {
                super.actionPerformed(e);
            }
        }

        /**
         * Only shows a warning when the order-number field is empty.
         */
        private void addMaterialItem(ZCAction a) {
            if (this.txtDjbh.getText() == null || this.txtDjbh.getText().length() == 0) {
                ZCFixPanel.showMessageDialog(this.txtDjbh, "必须输入订单号！");
            }
        }

        /**
         * In add mode with a djlsh present, it first checks whether any order in the table list
         * already has that djlsh, which stops the same voucher from being downloaded twice. The
         * commit uses op 1 to add and op 2 to update.
         */
        public boolean save(AbstractButton cmdSave) {
            Map d = (Map) this.getNewData();
            String djlsh = (String) d.get("djlsh");
            if (this.toAdd && !ClientUtil.isNull(djlsh)) {
                String sql = "SELECT 2 FROM " + XsckPane.this.getTableList() + "\nWHERE djlsh=?";
                if (ClientUtil.checkHasAnyRecord(sql, djlsh)) {
                    ZCFixPanel.showMessageDialog(this, "单据已经下载过，请检查是否操作错误。", 0);
                    return false;
                }
            }

            ObjectFromServlet ofs = XsckPane.this.commitRequest(this.toAdd ? 1 : 2, new Object[]{this.param, d});
            if (SecureAccesser.isSuccess(ofs, this)) {
                d.put("djzt", "0");

                // Values returned by the server are merged last, so they override djzt "0" and any
                // form values with the same key.
                d.putAll((Map) ofs.getReturnedValue());
                if (this.toAdd) {
                    XsckPane.this.addRow(MainPaneHelper.toTableRow(XsckPane.this, d));
                    // Runs only for orders filled from a picked voucher. It clears the serial
                    // field so a later save does not reuse it. On an interactive save (cmdSave
                    // non-null) it also removes the voucher from the picker. It then sends the
                    // type, serial and new ckdh as YEWU_JKGL op 6. A failure here only warns,
                    // because the order is already stored.
                    if (this.ERP_voucher_choosePane != null && !ClientUtil.isNull(djlsh)) {
                        this.txtErpDjlsh.setText((String) null);
                        if (cmdSave != null) {
                            this.ERP_voucher_choosePane.deleteSelectedRow();
                        }

                        ObjectFromServlet ofs2 = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, 6, new String[]{this.lastERPVoucherID, djlsh, (String) d.get("ckdh")});
                        if (!ofs2.isSuccess()) {
                            ZCFixPanel.showMessageDialog(this, "出库单已经成功保存，但往ERP反馈单据已接收操作失败。\n" + ofs2.getReturnedValue(), 2);
                        }
                    }

                    // On an interactive save, a user holding right 128 gets the dialog closed and
                    // doKwap run. Batch saves pass null, so notifyRecordHasChoosed handles closing
                    // instead.
                    if (cmdSave != null && ClientUtil.hasCommandRight(XsckPane.this.moduleID, 128)) {
                        SwingUtilities.getWindowAncestor(this).dispose();
                        XsckPane.this.doKwap((ActionEvent) null);
                    }
                } else {
                    // In edit mode it updates the selected row in place and reloads that row's
                    // detail lines.
                    MainPaneHelper.updateRow(XsckPane.this, d, XsckPane.this.getSelectedRow());
                    XsckPane.this.getMx().loadData(XsckPane.this.getDetailArgument(XsckPane.this.getSelectedRow()));
                }
            }

            // A rejected duplicate returns false before the commit, so this value reflects only
            // the server result.
            return ofs.isSuccess();
        }

        /**
         * A voucher number must be typed first. The picker is built once for type "CRKD_" plus
         * cklx, for example "CRKD_2001" for the default type. Its djlsh column is hidden but kept,
         * so copyERPData can still read it.
         */
        public MainPaneRoot getDataStorePane() {
            if (this.txtDjbh.getText() != null && !"".equals(this.txtDjbh.getText())) {
                String ERPVoucherType = "CRKD_" + XsckPane.this.cklx;
                if (this.ERP_voucher_choosePane == null) {
                    this.ERP_voucher_choosePane = new ErpVoucherChoosePane(new Object[]{"djbh", "kprq", "sflz", "zl", "djlsh"}, ERPVoucherType);
                    this.ERP_voucher_choosePane.hideColumn("djlsh");
                    this.lastERPVoucherID = ERPVoucherType;
                }
                return this.ERP_voucher_choosePane;
            } else {
                ZCFixPanel.showMessageDialog(this, "出库单据不能为空，请输入单据编号！");
                return null;
            }
        }

        public QueryPane createQueryPane() {
            return this.ERP_voucher_choosePane.getQueryPane();
        }

        /**
         * With one row selected, the voucher is copied into the form and focus moves to the
         * details, leaving the save to the user. With several rows selected, each is copied and
         * saved as a separate order, processed from the last selected row to the first. The loop
         * stops at the first failed copy or save, or when the save button is disabled. The clicked
         * row reuses recordData instead of being rebuilt from the picker.
         */
        public void notifyRecordHasChoosed(JTable sourceTable, int row, Map recordData) {
            boolean ok = true;
            if (sourceTable.getSelectedRowCount() <= 1) {
                ok = this.copyERPData(recordData);
                if (ok) {
                    this.mx.getMainTable().requestFocus();
                }
            } else {
                int[] selectedRows = sourceTable.getSelectedRows();
                JTable mainTable = XsckPane.this.getMainTable();
                int lastRowCount = mainTable.getRowCount();

                for (int i = selectedRows.length - 1; i >= 0 && ok; --i) {
                    int rowIndex = selectedRows[i];
                    Map recordData2;
                    if (rowIndex != row) {
                        recordData2 = MainPaneHelper.constructRow(this.ERP_voucher_choosePane, rowIndex);
                        ok = this.copyERPData(recordData2);
                    } else {
                        ok = this.copyERPData(recordData);
                    }

                    if (ok) {
                        ok = this.cmdSave.isEnabled() && this.save((AbstractButton) null);
                    }
                }

                // Adds every row the batch created to the main table's selection. For example,
                // with 5 rows before and 8 after, rows 7, 6 and 5 are selected.
                int newRowCount = mainTable.getRowCount();
                if (newRowCount > lastRowCount) {
                    for (int rowIndex = newRowCount - 1; rowIndex >= lastRowCount; --rowIndex) {
                        if (!mainTable.isRowSelected(rowIndex)) {
                            mainTable.addRowSelectionInterval(rowIndex, rowIndex);
                        }
                    }
                }

                // The dialog closes only when every copy and save succeeded, and doKwap runs only
                // if some main row is selected.
                if (ok) {
                    SwingUtilities.getWindowAncestor(this).dispose();
                    if (mainTable.getSelectedRow() >= 0) {
                        XsckPane.this.doKwap((ActionEvent) null);
                    }
                }
            }

        }

        /**
         * Copies the voucher's kprq into shrq and its sflz, zl, djbh and djlsh as they are, shows
         * them, locks sflz, then fetches the detail lines by the voucher's djbh. It returns false
         * when the fetch yields null, and in that case the detail table has already been cleared.
         */
        private boolean copyERPData(Map recordData) {
            Map copied = new HashMap();
            String ERP_djbh = (String) recordData.get("djbh");
            copied.put("shrq", recordData.get("kprq"));
            copied.put("sflz", recordData.get("sflz"));
            copied.put("zl", recordData.get("zl"));
            copied.put("djbh", recordData.get("djbh"));
            copied.put("djlsh", recordData.get("djlsh"));
            this.eph.showFieldsValue(copied);
            this.cbSflz.setEnabled(false);
            if (this.lastERPVoucherDetailFetchSql == null) {
                this.lastERPVoucherDetailFetchSql = ClientUtil.getErpDataFetchSql("fetchDetailSql", this.lastERPVoucherID);
            }

            List<Map> detailRecord = ClientUtil.getMappedResultSetFromERP(this.lastERPVoucherDetailFetchSql, ERP_djbh);
            this.loadErpDetailRecords(detailRecord);
            if (detailRecord != null) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Clears the detail table, then adds each fetched row with yapsl set to "0" and wapsl
         * copied from shsl. For example, a row with shsl "12" gets wapsl "12". The fetched maps
         * are changed in place.
         */
        private void loadErpDetailRecords(List<Map> detailRecord) {
            this.mx.clear();
            if (detailRecord != null) {
                int row = -1;
                Iterator<Map> iterator = detailRecord.iterator();
                while (iterator.hasNext()) {
                    Map<String, String> rowData = iterator.next();
                    rowData.put("yapsl", "0");
                    rowData.put("hxmdh", rowData.get("hxmdh"));
                    rowData.put("wapsl", rowData.get("shsl"));
                    this.mx.addRow(MainPaneHelper.toTableRow(this.mx, rowData));
                }

            }
        }

        /**
         * Left empty. Picks arrive through the overload that takes the source table and row.
         */
        public void notifyRecordHasChoosed(Map recordData) {

        }
    }
}
