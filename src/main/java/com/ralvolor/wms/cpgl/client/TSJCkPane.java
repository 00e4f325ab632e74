/*
 * Manages outbound warehouse vouchers under module code "2002". Its inner add/edit dialog either
 * asks the server to generate a voucher from a typed voucher number, or saves header fields and
 * barcode detail rows directly. IUPane moves header values between a Map and the inputs through an
 * EditPaneHelper, takes detail rows from a CRkdTmMx table, and commits them with request code 1
 * (add) or 2 (update). The outer pane adds commands for arranging locations and querying barcodes.
 * Its print override runs an external label program for each unprinted barcode of the selected
 * instruction rows, waiting for each to finish.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.ralvolor.wms.gui.TablePane;
import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.jkgl.client.ErpVoucherChoosePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class TSJCkPane extends CkdPane {
    public TSJCkPane() {
        // The column list passes "djbh" as a ComboItem so its header reads as the ERP voucher
        // number, while "djlsh" is always hidden right after construction.
        super("2002", new Object[]{"ckdh", "zt", "shrq", "scsj", "zlx", new ComboItem("djbh", "ERP单据号"), "djlsh", "shdw", "ckbh ckck", "yhm", "sflz", "zl", "bz", "shr", "shsj"}, null);
        // "0".equals is null-safe, so only an explicit "0" for ERP_inteface_mode hides the ERP
        // voucher column; any other value leaves it visible.
        if("0".equals(ClientUtil.getConfig("ERP_inteface_mode"))) {
            hideColumn("djbh");
        }
        hideColumn("djlsh");

    }

    @Override
    protected EditPaneRoot getIUPane(boolean updateSelected) {
        // The dialog gets !updateSelected as its toAdd flag, so only the edit variant is preloaded
        // with the selected row as a Map keyed by column code.
        TSJCkPane.IUPane pane = new TSJCkPane.IUPane(!updateSelected);
        pane.setMainPane(this);
        if (updateSelected) {
            pane.init(MainPaneHelper.constructSelectedRow(this));
        }
        return pane;
    }

    /**
     * Add/edit dialog; it also acts as the listener that the record-choose button calls back when
     * a record is picked.
     */
    class IUPane extends EditPaneRoot
            implements ClientUtil.RecordChooseListener {
        private final JTextComponent sl = new JTextField(10);
        /**
         * Fields initialise in textual order, so sl must stay above this line; otherwise getTmMx
         * would receive null as the barcode input.
         */
        private final CRkdTmMx tmmx = getTmMx(true, sl);
        private final JTextField txtCkdh = ObjectFactory.createDjbhInputField(tableList);

        private final JComboBox cbZl = ObjectFactory.createZlztComboBox();
        private final JComboBox cbCkck = ObjectFactory.createrkckComBox();
        private final JComboBox cbSflz = ObjectFactory.createSflzComBox();
        private JComboBox cbShdw;
        private JComboBox cbZlx = null;
        private JTextField txtErpDjlsh;
        /**
         * Binds field codes to input components; addFieldInput and putFieldInput register them,
         * showFieldsValue fills them from a Map and fetchFieldsValue copies them back.
         */
        private final EditPaneHelper eph = new EditPaneHelper(TSJCkPane.this);
        private JTextField txtDjbh = new JTextField(10);


        public IUPane(boolean toAdd) {
            super(toAdd);
            tmmx.setToInsert(toAdd);

            if (!toAdd) {
                // When editing, the outbound voucher number (ckdh) is read-only.
                txtCkdh.setEnabled(false);
            }
            this.putClientProperty("boundsRecordID", this.getClass().getName());

            /*
            质量状态,禁用部分选项.
             */
            if (!"1".equals(ClientUtil.getConfig("lckz.qtck_dycp"))) {
                // Quality item "1" stays only if lckz.qtck_dycp is "1", and item "0" only if
                // lckz.qtck_bhgcp is "1"; with both off only "2" remains, which jbInit also
                // selects.
                cbZl.removeItem("1");
            }
            if (!"1".equals(ClientUtil.getConfig("lckz.qtck_bhgcp"))) {
                cbZl.removeItem("0");
            }

            // With a single choice left, the combo is disabled because the user has nothing to
            // pick.
            if (cbZl.getItemCount() == 1) {
                cbZl.setEnabled(false);
            }

        }


        /**
         * 重载EditPaneRoot的方法，根据被编辑的数据加载窗口上的数据。
         *
         * @param newData Object
         */
        protected void init(Object newData) {
            super.init(newData);
            Map old = (Map) newData;
            // Header inputs are filled before the detail table loads, so they show even when the
            // early return below is taken.
            eph.showFieldsValue(old);
            //显示明细记录。
            Object keyValue = old.get("ckdh");
            // Without a ckdh there are no stored details, so the table stays as it is and no
            // controls are locked.
            if (keyValue == null) {
                return;
            }
            tmmx.loadData(keyValue);

            //判断单据是否正在出库扫码
            int ss;
            // Scans the rows from last to first; the first row with a nonzero yapsl locks the
            // quality, warehouse and red/blue combos, and the break stops the scan since one such
            // row is enough.
            for (ss = tmmx.getMainTableModel().getRowCount() - 1; ss >= 0; ss--) {
                if (ClientUtil.doubleValue(tmmx.getValueAt(ss, "yapsl")) != 0D) {
                    cbZl.setEnabled(false);
                    cbCkck.setEnabled(false);
                    cbSflz.setEnabled(false);


                    break;
                }
            }
        }


        protected Object getNewData() {
            Map nw = new HashMap();
            eph.fetchFieldsValue(nw);

            System.out.println(nw+"mmmmmm");
            // Every saved header is given status "0", and cklx from the outer pane supplies the
            // outbound type.
            nw.put("zt", "0");

            nw.put("cklx",cklx);

            Vector detailRecord = tmmx.constructedFromTable();
            if(!toAdd){
                // In edit mode, rows that already carry a non-empty mxbh are removed, so the
                // update sends only rows without one. The i-- re-checks the shifted slot: removing
                // index 2 of 5 moves the old index 3 into index 2.
                for (int i = 0; i < detailRecord.size(); i++) {
                    Map one = (Map) detailRecord.get(i);
                    String mxbh = (String) one.get("mxbh");
                    if (!"".equals(mxbh) && mxbh != null) {
                        detailRecord.remove(i--);
                    }
                }
            }
            // Detail rows travel in the same Map under the key "mx".
            nw.put("mx", detailRecord);
            return nw;
        }

        /**
         * Builds three rows of header inputs in a fixed panel above the barcode detail table.
         */
        protected JPanel jbInit(AbstractButton cmdSave) {

            JPanel mainPane = new JPanel();
            ZCFixPanel fp = new ZCFixPanel();

            mainPane.setLayout(new BorderLayout());
            mainPane.add(fp, BorderLayout.NORTH);
            mainPane.add(tmmx, BorderLayout.CENTER);

            //第一行
            String fieldCode = "djbh";
            // Registered under "djbh", so fetchFieldsValue puts its text where save and the
            // duplicate checks read it.
            eph.addFieldInput(fp, "djbh", txtDjbh);

            // Only the add dialog gets the generate button; clicking it opens a record chooser
            // that calls notifyRecordHasChoosed on this pane.
            if (toAdd) {
                JButton cmdDjbhSelect = new ZCButton("请求ERP生成单据");
                cmdDjbhSelect.setMargin(new java.awt.Insets(0, 0, 0, 0));

                fp.addComToModel(cmdDjbhSelect, 2);
                ClientUtil.showRecordChooseDialog(cmdDjbhSelect, this);
            } else {
                txtDjbh.setEnabled(false);
            }

            fieldCode = "shdw";
            //第二行
            fp.newLine();
            ZCDateTextField txtShrq = ObjectFactory.createKprqField(TSJCkPane.this.tableList);

            eph.addFieldInput(fp, "shrq", txtShrq);
            eph.addFieldInput(fp, "ckdh", txtCkdh);
            // Defaults are set before registration, so a new voucher starts with quality "2" and
            // sflz "1".
            cbZl.setSelectedItem("2");
            eph.addFieldInput(fp, "zl", cbZl, 1, true);
            cbSflz.setToolTipText("红字递增库存，蓝字扣减库存");
            cbSflz.setSelectedItem("1");
            eph.addFieldInput(fp, "sflz", cbSflz, 1, true);

            /*
            第三行
             */
            fp.newLine();
            fieldCode = "ckck";
            // A hidden ckck column still registers the combo through putFieldInput, so its value
            // is shown and fetched without taking space on the panel.
            if (!isHideColumn(fieldCode)) {
                eph.addFieldInput(fp, fieldCode, cbCkck);
            } else {
                eph.putFieldInput(fieldCode, cbCkck);
            }
            JTextField txtYhm = ObjectFactory.createYhmField();
            addInputOn(fp, "yhm", txtYhm, true);
            eph.putFieldInput("yhm", txtYhm);


            return mainPane;
        }

        /**
         * 处理监听保存按钮，调用getNewData()获取要保存的数据。
         *
         * @param cmdSave AbstractButton
         * @return boolean
         */
        public boolean save(AbstractButton cmdSave) {
            // Collects the header and details, validates the voucher number, commits, then updates
            // the main table and handles ERP feedback and location arrangement.
            Map d = (Map) getNewData();
            System.out.println(d);


            String djbh = (String) d.get("djbh");
            // An empty voucher number stops the save before any server call.
            if(ClientUtil.isNull(djbh)){
                ZCFixPanel.showMessageDialog(this,"单据号为空", 0);
                txtDjbh.requestFocus();
                return false;
            }

            // The duplicate check runs only on add; any row returned for this djbh blocks the
            // save, and in edit mode the field is disabled.
            if (toAdd) {
                String sql = "SELECT 2 FROM "+getTableList()+"\nWHERE djbh=?";
                if(ClientUtil.checkHasAnyRecord(sql,djbh)){
                    ZCFixPanel.showMessageDialog(this,"单据号在出库单表中已存在", 0);
                    txtDjbh.requestFocus();
                    return false;
                }
            }

            // Request code 1 inserts and 2 updates; the payload is the outer pane's param followed
            // by the collected map.
            ObjectFromServlet ofs = commitRequest(toAdd ? 1 : 2,
                    new Object[]{param, d});
            if (SecureAccesser.isSuccess(ofs, this)) {
                // Server-returned values are merged into d before the table row is built, so keys
                // such as ckdh used below come from the server reply.
                d.putAll((Map) ofs.getReturnedValue());
                if (toAdd) {
                    addRow(MainPaneHelper.toTableRow(TSJCkPane.this, d));
                    // ERP feedback is sent only if the chooser pane was created and the reply
                    // holds a djlsh. A failed request 6 only warns, because the voucher is already
                    // saved.
                    if (ERP_voucher_choosePane != null && !ClientUtil.isNull(d.get("djlsh"))) {
                        ERP_voucher_choosePane.deleteSelectedRow();

                        //	把Erp的单据号清空
                        if (txtErpDjlsh != null) {
                            txtErpDjlsh.setText(null);
                        }

                        ObjectFromServlet ofs2 = SecureAccesser.commitRequest(Catalog.YEWU_JKGL,
                                6,
                                new String[]{lastERPVoucherID, (String) d.get("djlsh"), (String) d.get("ckdh")});

                        if (!ofs2.isSuccess()) {
                            ZCFixPanel.showMessageDialog(this,
                                    "出库单已经成功保存，但往ERP反馈单据已接收操作失败。\n" + ofs2.getReturnedValue(),
                                    2);
                        }

                    }
                    // With command right 128, if the saved voucher has any detail with wapsl>0, or
                    // with both shsl and yapsl at 0, the dialog closes and the inherited
                    // location-arrangement step starts.
                    if (ClientUtil.hasCommandRight(moduleID, 128)) {
                        String sql = "SELECT 2 FROM ckdmx_v WHERE ckdh=? AND (wapsl>0 OR (shsl=0 AND yapsl=0))";
                        if (ClientUtil.checkHasAnyRecord(sql, d.get("ckdh"))) {
                            SwingUtilities.getWindowAncestor(this).dispose();
                            generateIntruction(null);
                        }
                    }
                } else {
                    // After an update, the row is replaced in place and the detail pane reloads
                    // for it.
                    MainPaneHelper.updateRow(TSJCkPane.this, d, getSelectedRow());
                    getMx().loadData(getDetailArgument(getSelectedRow()));
                }
            }
            // Reports only the main commit; the ERP feedback outcome does not change the result.
            return ofs.isSuccess();
        }

        ErpVoucherChoosePane ERP_voucher_choosePane;
        String lastERPVoucherID, lastERPVoucherDetailFetchSql;

        /**
         * Builds the ERP voucher chooser once, with id "qtckd", and returns the same instance
         * afterwards; lastERPVoucherID records that id for the feedback request.
         */
        public MainPaneRoot getDataStorePane() {
            String id = "qtckd";
            if (ERP_voucher_choosePane == null) {
                ERP_voucher_choosePane = new ErpVoucherChoosePane(new Object[]{"djlsh", "ckdh", "zlx", "kprq", "yhm",
                        new ComboItem("shdw", getString("shdw")), "ddbh", "bz", "sflz", "zl"
                }, id);
                ERP_voucher_choosePane.hideColumn("sflz");
                ERP_voucher_choosePane.hideColumn("djlsh");
                ERP_voucher_choosePane.hideColumn("zl");

                lastERPVoucherID = id;
            }
            return ERP_voucher_choosePane;
        }

        /**
         * 创建查询条件面板。
         *
         * @return QueryPane
         */
        public QueryPane createQueryPane() {
            // Offers a preselected date range starting from yesterday under "dDate", plus an
            // order-number text filter under "cBusCode".
            QueryPane qp = new QueryPane();

            QueryItem qi = new QueryItem(getString("kprq"),
                    ObjectFactory.createDateRange(
                            ObjectFactory.TYPE_BEGIN_DATE.YEASTERDAY),
                    "dDate", (byte) 0);

            qi.setSelected(true);
            qp.addQueryItem(qi);

            qi = new QueryItem(getString("ddbh"), new JTextField(20),
                    "cBusCode", (byte) 2);
            qp.addQueryItem(qi, true);

            return qp;
        }

        /**
         * 选中记录后，按单据号请求服务端生成单据。
         */
        @Override
        public void notifyRecordHasChoosed(Map recordData) {
            // Ignores recordData; the request is built from the typed voucher number alone.
            String djbh = txtDjbh.getText();
            if(!ClientUtil.isNull(djbh)){
                //	判断是否有重复的来源单号
                System.out.println(txtDjbh.getText());
                // Same duplicate check as save: any row with this djbh blocks the request.
                String sql = "SELECT 2 FROM "+getTableList()+"\nWHERE djbh=?";
                if(ClientUtil.checkHasAnyRecord(sql,djbh)){
                    ZCFixPanel.showMessageDialog(this,"单据号在出库单表中已存在", 0);
                    txtDjbh.requestFocus();
                    return;
                }

                Map map = new HashMap();
                map.put("cklx",cklx);
                map.put("djbh",djbh);

                // Request code 7 carries cklx and djbh. On success, the server's message is shown,
                // the dialog window is disposed and the main list refreshes.
                ObjectFromServlet ofs = commitRequest(7, new Object[]{map});
                if (SecureAccesser.isSuccess(ofs, this)) {

                    ZCFixPanel.showMessageDialog(this, ofs.getReturnedValue(), 1);
                    ((Window) SwingUtilities.getAncestorOfClass(Window.class, this)).dispose();
                    doRefresh();
                }
            }else{
                ZCFixPanel.showMessageDialog(this,"单据号为空", 0);
                txtDjbh.requestFocus();
                return;
            }
        }

        /**
         * Replaces the detail table with the given rows; null leaves it empty. Each row gets yapsl
         * "0" and wapsl copied from shsl, so shsl "5" yields wapsl "5". The quality combo is then
         * re-enabled.
         */
        private void loadErpDetailRecords(List<Map<String, String>> detailRecord) {
            tmmx.clear();
            if (detailRecord == null) {
                return;
            }

            for (Map<String, String> rowData : detailRecord) {
                rowData.put("yapsl", "0");
                rowData.put("wapsl", rowData.get("shsl"));
                tmmx.addRow(MainPaneHelper.toTableRow(tmmx, rowData));
            }

            cbZl.setEnabled(true);
        }
    }


    /**
     * 根据条件创建CRkdTmMx
     *
     * @param onInputPane 是否用于编辑界面
     * @param sl          条码的输入框
     * @return CRkdTmMx 自定义的单据条码。
     */
    protected CRkdTmMx getTmMx(boolean onInputPane, JTextComponent sl) {
        // onInputPane tells the table whether it serves the edit dialog; sl is the barcode input
        // it is bound to.
        return new CRkdTmMx(onInputPane, this, sl);
    }

    protected Action[] getOtherCommands() {
        // Both commands start disabled and call the named method on this pane.
        Action generateIntructionAction = new MethodCallAction("安排库位(G)", this, "generateIntruction");
        generateIntructionAction.setEnabled(false);
        Action querycrkdjwltmAction = new MethodCallAction("查询条码", this, "querycrkdjwltm");
        querycrkdjwltmAction.setEnabled(false);
        return new Action[]{generateIntructionAction, querycrkdjwltmAction};
    }

    public void querycrkdjwltm(ZCAction action) {


        // Joins the selected ckdh values as a quoted, comma-separated list, e.g. 'A1','A2'; with
        // no selection the string is empty.
        StringBuffer selectedLists = new StringBuffer();
        int[] selectedRows = this.getSelectedRows();
        String pzbh = null;
        for (int i = 0; i < selectedRows.length; i++) {
            pzbh = (String) this.getValueAt(selectedRows[i], "ckdh");
            if (i > 0) {
                selectedLists.append(',');
            }
            selectedLists.append('\'').append(pzbh).append('\'');
        }


        JTextComponent sl = new JTextField(10);
        CRkdTmMx tmmx = getTmMx(false, sl);


        tmmx.loadData(selectedLists.toString());


        ZCFixPanel.showWithDialog(this, "条码显示", true, tmmx);
    }

    @Override
    protected void doPrint() {
        // Printing works on the instruction sub-pane (zlPane) of the detail pane, not on the main
        // table.
        CkdMxPane mx = (CkdMxPane) getMx();
        MainPaneRoot zl_pane = mx.zlPane;
        System.out.println(zl_pane.getSelectedRow());
        int selected_index = zl_pane.getSelectedRow();
        // With no instruction row selected, a message is shown and nothing prints.
        if (-1 != selected_index) {
            int rows[] = zl_pane.getSelectedRows();
            for (int i = 0; i < rows.length; i++) {
                // For each selected instruction row, fetches the barcodes with isPrinted=0
                // matching its pzbh, cpbh and tpbh, returning bjtxm, cpbh and mxbh in that column
                // order.
                Vector vs = ClientUtil.getSqlResult("select bjtxm,cpbh,mxbh from crkdjwltm where djh=? and cpbh=? and tpbh=? and isPrinted=0", new Object[]{
                        zl_pane.getValueAt(rows[i], "pzbh"), zl_pane.getValueAt(rows[i], "cpbh"), zl_pane.getValueAt(rows[i], "tpbh")
                });
                for (int j = 0; j < vs.size(); j++) {
                    Vector v = (Vector) vs.get(j);
                    System.out.println(v.get(0));
                    // The mxbh is committed under Constant.CKZL before the label prints.
                    commitRequest(Constant.CKZL, 1, new Object[]{v.get(2)});

                    printOnce("条码打印", (String) v.get(0), (String) v.get(1));
                }
            }
        } else {
            ZCFixPanel.showMessageDialog(this, "请先选中指令明细", 0);
            return;
        }


    }

    /**
     * Holds the last label-printing process so the next print can clean it up.
     */
    private Process printProcess;

    private void printOnce(String printName, String barCode, String cpbh) {


        // Any previous process is checked and destroyed before a new one starts.
        if (printProcess != null) {
            destroyNotExitProcess(printProcess);
        }
        try {
            // The program path comes from TablePane.barcodePrint(); the label name and text fields
            // are fixed, and only the barcode and product code vary.
            printProcess = Runtime.getRuntime().exec(new String[]{
                    TablePane.barcodePrint(),
                    "LabelName=Label.ct",
                    "Text3=物料名称:",
                    "Text4=标签打印测试",
                    "Barcode1=" + barCode,
                    "Text1=物料代码:",
                    "Text2=" + cpbh
            });
            // waitFor blocks the caller until the program exits, so labels print strictly one
            // after another.
            printProcess.waitFor();
        } catch (Exception e) {
            System.out.println("打印时报错");
            // Any launch or wait exception is reported in a message dialog, and printing moves on
            // to the next barcode.
            ZCFixPanel.showMessageDialog(this, "打印时报错:" + e.getMessage());
        }
    }

    /**
     * 摧毁没有退出的进程。
     *
     * @param p Process
     */
    private void destroyNotExitProcess(Process p) {
        try {
            // exitValue throws if the process is still running, and the catch then destroys it; a
            // finished process with a nonzero code is reported before being destroyed.
            if (p.exitValue() != 0) {
                ZCFixPanel.showMessageDialog(this, "打印外部程序调用出现错误" + p.exitValue());
            }
            p.destroy();
        } catch (Exception ex) {
            p.destroy();
        }
    }


}
