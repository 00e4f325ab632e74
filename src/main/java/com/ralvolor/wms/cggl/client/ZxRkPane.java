/*
 * Maintains product boxing-and-warehousing records through one list pane: it lists cprkzl rows
 * joined with product (cpxx) and category (wzlb) data, leaving out rows whose zt is 2. Adding and
 * editing go through the inner IUPane dialog, which builds the record from its form fields and
 * submits it to the server through SecureAccesser. Deleting sends one server request per selected
 * row and removes that row from the table model only when the request succeeds. Printing re-reads
 * each selected record by jlh and starts an external barcode program once per row. The pane keeps
 * the last started print process in printProcess so that the next print can clean it up.
 */
package com.ralvolor.wms.cggl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.cpgl.data.Cprkzl;
import com.ralvolor.wms.cpgl.data.WlRkzlItem;
import com.ralvolor.wms.gui.MaterialComp;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.stock.Instruction;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.TextFocusGainedListener;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Random;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 *
 * 装箱入库页面
 *
 */
public class ZxRkPane extends MainPaneRoot {
    /**
     * Last external print process started by printOnce; the next call checks it and destroys it
     * before starting a new one.
     */
    private Process printProcess;

    /**
     * Column key of the record number; the same "jlh" key is used with getValueAt in doFinish and
     * instanceOfRow.
     */
    protected static final String KEY = "jlh";// 入库记录号
    // 查询窗口
    protected final QueryPane qp = new QueryPane();

    // 查询主列表
    public ZxRkPane() {
        // Each ComboItem pairs an SQL expression with a column header; the CASE turns remark '2'
        // into a green "已经打印" HTML cell and any other remark into a yellow "尚未打印" cell.
        super(new Object[]{ "A.jlh", "C.mc AS wzlb", "A.zlbh", "A.jlh", "A.cpbh",
                "B.cpmc", "A.tpbh", new ComboItem("A.gyslpxx", "供应商批次"),
                new ComboItem("A.color", "颜色"), "A.sl", "B.jldw", "A.scrq",
                "A.scsj", "A.kcbz AS bz",
                new ComboItem(
                        "CASE A.remark " + "WHEN '2' THEN '<html><body bgcolor=green>已经打印' "
                                + " ELSE '<html><body bgcolor=yellow>尚未打印' END", "打印状态") },
                "cprkzl A INNER JOIN cpxx B ON A.cpbh = B.cpbh INNER JOIN wzlb C ON B.wzlb = C.dm",
                new boolean[]{true, true, true, false, true, true, true});
        // Rows are sorted by product number, then product name.
        orderFilter = "ORDER BY A.cpbh,B.cpmc";
        // The first load leaves out rows whose zt is 2; doRefresh and a successful save query with
        // the same condition.
        initFilter = " A.zt <> 2";
        // 隐藏列
        hideColumn("zlbh");
        hideColumn("jlh");
        hideColumn("mxbh");
        cmdText[4] = "打印条形码(T)";
        cmdText[6] = "打印(P)";

        this.setColumnWidthAutoResize(true);
        // Multi-selection is needed because doFinish and doDelete both loop over every selected
        // row.
        this.setMultiSelectionEnabled(true);
    }

    // 获得查询面板
    @Override
    protected QueryPane getQueryPane() {
        // Each QueryItem binds a localized label, an input component and the SQL column it
        // filters; the byte argument is passed to QueryItem unchanged, 2 for cpbh and 0 for the
        // other fields.
        qp.addQueryItem(new QueryItem(getString("cpbh"), new JTextField(20),
                "A.cpbh", (byte) 2));
        qp.addQueryItem(new QueryItem(getString("cpmc"), new JTextField(20),
                "B.cpmc", (byte) 0));
        qp.addQueryItem(new QueryItem(getString("cpgg1"), new JTextField(20),
                "B.cpgg1", (byte) 0));
        qp.addQueryItem(new QueryItem(getString("cpgg2"), new JTextField(10),
                "B.cpgg2", (byte) 0));
        // The production-time filter uses a date-range component from ObjectFactory.
        qp.addQueryItem(new QueryItem(getString("scsj"),
                ObjectFactory.getDefaultRangeDate(), "A.scsj",
                (byte) 0));
        return qp;
    }

    @Override
    public void doFinish() {
        // Without a default printer the method stops before touching any row, so nothing is
        // printed.
        PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
        if (ps == null) {
            ZCFixPanel.showMessageDialog(this, "未找到默认打印机");
            return;
        }
        String printName = ps.getName();

        // The selected view indexes are captured once before the loop starts; each row's jlh must
        // parse as an integer, otherwise Integer.valueOf throws NumberFormatException and the loop
        // ends.
        int[] selectedRows = mainTable.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            String jlh = (String) getValueAt(selectedRows[i], "jlh");
            System.out.println("jlh" + jlh);
            int intJlh = Integer.valueOf(jlh);

            Vector<Vector<String>> tm;
            // The SELECT column order matches the argument order of printOnce: cpmc, cpbh, color,
            // sl, scrq, gyslpxx as lpxx, and tpbh as the barcode txm. The LEFT JOIN keeps the
            // record even when no cpxx row matches.
            tm = ClientUtil.getSqlResult(
                    "select X.cpmc, C.cpbh,C.color,C.sl,C.scrq,C.gyslpxx,C.tpbh   from cprkzl C LEFT JOIN CPXX X ON C.cpbh=X.cpbh  where jlh=?",
                    Integer.valueOf(intJlh));

            // Only the first result row is used; a jlh with no record is skipped silently.
            if (tm.size() > 0) {
                Vector<String> one = tm.get(0);
                System.out.print("i" + (i + 1) + ">>>" + one.get(0) + one.get(1)
                        + one.get(2) + one.get(3) + one.get(4) + one.get(5)
                        + one.get(6));
                if (one.size() > 0) {
                    printOnce(printName, one.get(0), one.get(1), one.get(2),
                            one.get(3), one.get(4), one.get(5), one.get(6));
                }
            }
        }
    }

    // 打印
    private void printOnce(String printName, String cpmc, String cpbh,
            String color,
            String sl,

            String scrq,
            String lpxx,
            String txm
            ) {
        // Cleans up any previous process before a new one is started, so at most one print process
        // is referenced at a time.
        if (printProcess != null) {
            destroyNotExitProcess(printProcess);
        }
        try {
            // The array form of exec passes each key=value pair as one argument, so values that
            // contain spaces stay whole. The arguments name the printer, the label template
            // cppjy3.ct, the text fields and BarCode1, which receives tpbh.
            printProcess = Runtime
                    .getRuntime()
                    .exec(new String[]{TablePane.barcodePrint(),
                            "PrinterName=" + printName, "LabelName=cppjy3.ct",
                            "Text16=" + cpmc, "Text17=" + cpbh,
                            "Text24=" + color, "Text27=" + sl,
                            "Text19=" + scrq, "Text20=" + lpxx,
                            "BarCode1=" + txm });
            System.out.println("txm" + txm);
            // Blocks the caller until the print program exits, so the labels for several selected
            // rows are printed strictly one after another.
            printProcess.waitFor();

        } catch (Exception ex) {
            // Any failure, for example a missing program or an interrupted wait, only shows a
            // message; doFinish then goes on with the next row.
            ZCFixPanel.showMessageDialog(this, "打印外部程序调用出现错误" + ex.getMessage());
        }
        // Reruns the list query after every label, whether or not printing succeeded.
        doRefresh();

    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running; the catch
     * destroys it in that case as well. A finished process with a non-zero exit code first shows
     * that code in a message.
     */
    private void destroyNotExitProcess(Process p) {
        try {
            if (p.exitValue() != 0) {
                ZCFixPanel.showMessageDialog(this, "打印外部程序调用出现错误" + p.exitValue());
            }
            p.destroy();
        } catch (Exception ex) {
            p.destroy();
        }
    }

    /**
     * Builds a string of the given length from 36 symbols (A–Z, 0–9), each chosen independently;
     * for example, length 4 might give "K3ZA", and length 0 gives an empty string.
     */
    private String getRandomString(int length) {
        String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "0123456789";

        Random random = new Random();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }

        return sb.toString();
    }

    // /////////////////////////////////////////////////////////////////////////
    // 增加
    @Override
    public void doAdd() {
        // Opens a modal dialog in add mode; init is not called, so the form starts with the
        // defaults set in jbInit.
        IUPane pane = new IUPane(true);
        EditPaneRoot.showDefaultDialog(this, "装箱入库", true, pane);
    }

    // 获取行内容
    private Cprkzl instanceOfRow() {
        // Reads the selected row by column key; each value goes through toString, so an empty
        // (null) cell throws NullPointerException, and jlh must be numeric text.
        Cprkzl item = new Cprkzl();

        item.setJlh(Integer.valueOf(this.getValueAtSelected("jlh").toString()));
        item.setZlbh(this.getValueAtSelected("zlbh").toString());
        item.setCpbh(this.getValueAtSelected("cpbh").toString());
        item.setSl(this.getValueAtSelected("sl").toString());
        item.setKcbz(this.getValueAtSelected("bz").toString());
        item.setScrq(this.getValueAtSelected("scrq").toString());
        item.setGyslpxx(this.getValueAtSelected("gyslpxx").toString());
        item.setColor(this.getValueAtSelected("color").toString());
        return item;
    }

    @Override
    public void doModify() {

        // Modify mode loads the selected row into the form through init before the dialog is
        // shown.
        IUPane pane = new IUPane(false);
        pane.init(instanceOfRow());
        ZCFixPanel.showWithDialog(this, getUpdateTitle(), true, pane);
    }

    @Override
    public void doRefresh() {
        // 页面刷新时条件
        query(new QueryEvent("zt <> 2"));
    }

    @Override
    public void doDelete() {
        // The confirmation is asked once for the whole selection, not once per row.
        if (!ZCFixPanel.isSure(this, "是否删除选中的出库指令？")) {
            return;
        }
        int[] selectedRows = mainTable.getSelectedRows();
        // 从后往前删除，避免删除后行号变化
        boolean first = true;
        // Walks from the highest index down because removeRow shifts the rows after it. With rows
        // 2 and 5 selected, deleting 5 first leaves 2 valid, whereas deleting 2 first would move
        // the old row 5 to index 4.
        for (int i = selectedRows.length - 1; i >= 0; i--) {
            deleteOneRow(selectedRows[i], first);
            first = false;
        }
    }

    private void deleteOneRow(int rowIndex, boolean shouldConfirm) {

        // A finished row is refused with a message, and the loop in doDelete goes on with the
        // remaining rows.
        if (Instruction.FINISHED.equals(getValueAt(rowIndex, "zt"))) {
            ZCFixPanel.showMessageDialog(this, "已经执行完成，不可删除");
            return;
        }
        // Only an empty-string tpbh allows deletion; any other value, including null, refuses the
        // row.
        if (!"".equals(getValueAt(rowIndex, "tpbh"))) {
            ZCFixPanel.showMessageDialog(this, "已绑定托盘号的不可删除！");
            return;
        }
        // Only zlbh is set on the object sent with action 3; the table row is removed only when
        // the server reports success.
        Cprkzl old = new Cprkzl();

        old.setZlbh((String) getValueAt(rowIndex, "zlbh"));

        ObjectFromServlet ofs = SecureAccesser.commitRequest(
                Catalog.YEWU_CPRKGL, Constant.CPYSRKD_MX_ZL,
                new Object[]{3, old, null});
        if (SecureAccesser.isSuccess(ofs, this)) {
            mainTableModel.removeRow(rowIndex);
        }
    }


    /**
     * Add/edit dialog; the toAdd flag inherited from EditPaneRoot decides whether save creates a
     * new record or runs modify.
     */
    class IUPane extends EditPaneRoot {
        /**
         * Starts checked, but jbInit unchecks it when configuration bit 0x2 is clear.
         */
        private final JCheckBox chkExecuteImmediately = new JCheckBox("", true);
        private JComboBox cbEntrances;
        private final JTextField txtXs = new ZCIntTextField(10);
        /**
         * Row loaded by init; modify takes jlh and zlbh from it, so modify mode depends on init
         * having run.
         */
        private Cprkzl saveOldItem = null;

        private static final long serialVersionUID = 1L;

        private final OrderableTable tblDrkx = null;
        // 产品编号下拉框
        private MaterialComp cbCpbh = null;
        private final JTextField color = new JTextField(10);
        /** 装箱日期 **/
        JTextField txtShrq;
        /** 装箱数量 **/
        private final JTextField txtFrsl;
        // 供应商批次
        private final JTextField gyslpxx;
        // 库存备注
        private final JTextField txtkcbz;

        /**
         * Both constructors create the same field components; this one leaves the EditPaneRoot
         * mode at its default.
         */
        public IUPane() {
            txtShrq = ObjectFactory.createKprqField(ZxRkPane.this.tableList);
            txtFrsl = new JTextField(10);
            gyslpxx = new JTextField(20);
            txtkcbz = new JTextField(50);
        }

        public IUPane(boolean toAdd) {
            super(toAdd);
            txtShrq = ObjectFactory.createKprqField(ZxRkPane.this.tableList);
            txtFrsl = new JTextField(10);
            gyslpxx = new JTextField(20);
            txtkcbz = new JTextField(50);

        }

        /**
         * 初始化
         */
        @Override
        protected void init(Object newData) {
            // cbCpbh is assigned only in jbInit, so this method relies on jbInit having run before
            // it; the passed object is cast to Cprkzl and its fields are copied into the form.
            super.init(newData);
            saveOldItem = new Cprkzl();
            saveOldItem = (Cprkzl) newData;
            cbCpbh.setSelectedItem(saveOldItem.cpbh);
            txtFrsl.setText(saveOldItem.sl);
            txtkcbz.setText(saveOldItem.kcbz);
            color.setText(saveOldItem.color);
            gyslpxx.setText(saveOldItem.gyslpxx);
            txtShrq.setText(saveOldItem.scrq);
        }

        /**
         * 获得新的数据，返回 null，数据由 save 自行组装
         */
        @Override
        protected Object getNewData() {
            // save assembles its data directly from the form fields, so no generic data object is
            // returned.
            return null;
        }

        // 产品编号变更时带出默认值
        private class ComCpbhChange implements ItemListener,
                PropertyChangeListener {

            /**
             * Runs three single-field lookups on cpxx for the selected product. Each result
             * overwrites its form field only when it is non-null and non-empty; otherwise the
             * current text stays. Selection and deselection events both trigger it.
             */
            @Override
            public void itemStateChanged(ItemEvent e) {
                // //////////// 增加默认颜色
                String colors = ClientUtil.getSingleField("SELECT color"
                        + " FROM cpxx" + " WHERE cpbh = ?",
                        cbCpbh.getSelectedItem());

                if (colors != null && !colors.equals("")) {
                    color.setText(colors);
                }
                // /////////增加默认批次信息
                String strlpxx = ClientUtil.getSingleField(
                        "select bz FROM cpxx where cpbh=?",
                        cbCpbh.getSelectedItem());
                if (strlpxx != null && !strlpxx.equals("")) {
                    gyslpxx.setText(strlpxx);
                }
                // /////////增加默认箱数
                String strJzl = ClientUtil.getSingleField(
                        "select jzl FROM cpxx where cpbh=?",
                        cbCpbh.getSelectedItem());
                // The product's jzl value becomes the default packing quantity, as the whole
                // number the save takes.
                if (strJzl != null && !strJzl.equals("")) {
                    // Cast truncation drops any fraction: jzl "12.0" gives "12" and "12.7" also
                    // gives "12".
                    txtFrsl.setText(String.valueOf((int) ClientUtil.doubleValue(strJzl)));
                }
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
            }
        }

        /**
         * 用户界面主体
         */
        @Override
        protected JPanel jbInit(AbstractButton cmdSave) {
            JScrollPane pDrkx = new JScrollPane(tblDrkx);
            pDrkx.setBorder(new TitledBorder("待入库项"));

            // 选择：产品编号下拉框
            cbCpbh = ObjectFactory.createPmhComp(ZxRkPane.this);
            cbCpbh.setRecordFilter("flagsfmj=0");
            ZCFixPanel rightPane = cbCpbh;
            // 产品编号联动事件
            ComCpbhChange lnr = new ComCpbhChange();
            cbCpbh.addItemListener(lnr);
            cbCpbh.addPropertyChangeListener("name", lnr);
            // 组装panel
            JLabel lbl = null;
            rightPane.newLine();
            lbl = new JLabel("颜色");
            rightPane.addComToModel(lbl);
            rightPane.addComToModel(color);
            rightPane.newLine();
            lbl = new JLabel("装箱数量");
            rightPane.addComToModel(lbl);
            rightPane.addComToModel(txtFrsl);
            rightPane.newLine();
            lbl = new JLabel("供应商批次");
            rightPane.addComToModel(lbl);
            rightPane.addComToModel(gyslpxx);
            rightPane.newLine();

            lbl = new JLabel("装箱日期");// 生产日期
            rightPane.addComToModel(lbl);
            rightPane.addComToModel(txtShrq);

            rightPane.newLine();
            lbl = new JLabel("备注");
            rightPane.addComToModel(lbl);
            rightPane.addComToModel(txtkcbz);
            // Only the exact config value "1" adds this extra label.
            if ("1".equals(ClientUtil.getConfig("rkzlsc_show_zjrks"))) {
                rightPane.newLine();
                rightPane.addComToModel(lbl = new JLabel("可追加入库数"));
            }

            // The config value is used as a bit mask. Bit 0x1 shows the checkbox with its text and
            // mnemonic; a clear bit 0x2 forces it unchecked. For example, 3 shows it checked, 1
            // shows it unchecked, 2 hides it but leaves it checked, and 0 hides it unchecked.
            int config = ClientUtil.intValue(ClientUtil
                    .getConfig("rkzlsc_zdzx_checkbox"));
            if ((config & 0x00001) != 0) {
                chkExecuteImmediately.setText("确认后，即刻将新入库作业指令下发给控制系统(E)");
                chkExecuteImmediately
                        .setMnemonic(ZCAction.getMnemonic(chkExecuteImmediately
                                .getText()));
                rightPane.newLine();
                rightPane.addComToModel(chkExecuteImmediately, 5);
            }
            // 如果禁用 即刻将作业指令下发给执行设备，默认设置为未勾选
            if ((config & 0x00002) == 0) {
                chkExecuteImmediately.setSelected(false);
            }

            cbEntrances = AppContext.getWMCSEtranceComponent();
            // The entrance selector panel is built only when the combo exists and has at least one
            // item; the label's mnemonic then focuses the combo.
            if (cbEntrances != null && cbEntrances.getItemCount() > 0) {
                JPanel entrancePane = new JPanel();
                entrancePane.add(lbl = new JLabel("托盘出入库口(K)"));
                entrancePane.add(cbEntrances);
                lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
                lbl.setLabelFor(cbEntrances);

            }

            ZCFixPanel mainPane = new ZCFixPanel();
            // 在ZCFixPanel自身中无法完全对齐所有字段，于是我又把它置入自身，
            // 以便让第一个和第三个字段垂直对齐
            mainPane.addComToModel(rightPane.getSubPane(), 1, 1, 1);

            // 装箱数量初始值
            txtFrsl.enableInputMethods(false);
            // Quantity, batch and remark all start as "1"; choosing a product may later replace
            // quantity and batch through ComCpbhChange.
            txtFrsl.setText("1");
            // 供应商批次初始值
            gyslpxx.setText("1");
            // 库存备注初始值
            txtkcbz.setText("1");

            // The shared focus listener is added to the quantity field, and the pane itself
            // handles Enter there as an action.
            txtFrsl.addFocusListener(TextFocusGainedListener.SINGLETON);
            txtFrsl.addActionListener(this);
            txtFrsl.putClientProperty("solrinixEnterDefault", Boolean.FALSE);
            return mainPane.getSubPane();
        }

        // /////组装入库指令数据
        private WlRkzlItem getAddCprkzlInfo() {
            // 实体类
            WlRkzlItem item = new WlRkzlItem();

            // Two server calls to YEWU_CKCZ with codes 29 and 30 supply zlbh and mxbh. When a call
            // fails, that field keeps the default value of WlRkzlItem.
            ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 29,
                    new Object[]{""});
            if (ofs.isSuccess()) {
                item.zlbh = String.valueOf(ofs.getReturnedValue());
            }

            ObjectFromServlet ofsMxbh = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 30,
                    new Object[]{""});
            if (ofsMxbh.isSuccess()) {
                item.mxbh = String.valueOf(ofsMxbh.getReturnedValue());
            }

            // The remaining values are fixed: no kwbh, an empty txm, ckdm "LTCK" and zlzt "2".
            item.kwbh = null;
            item.txm = "";
            item.cpbh = cbCpbh.getSelectedItem();
            item.ckdm = "LTCK";
            item.sl = txtFrsl.getText();
            item.scrq = txtShrq.getText();
            item.gyslpxx = gyslpxx.getText();
            item.color = color.getText();
            item.kcbz = txtkcbz.getText();
            item.zlzt = "2";
            return item;
        }

        @Override
        public boolean save(AbstractButton cmdSave) {

            boolean bolRtn = false;
            WlRkzlItem[] zl;
            if (toAdd) {
                zl = null;
                // The trimmed quantity must parse as an integer, otherwise NumberFormatException
                // leaves save. Only a positive value builds the single-item array; zero or a
                // negative value shows a message instead.
                int intXs = Integer.valueOf(txtFrsl.getText().trim());
                if (intXs > 0) {
                    zl = new WlRkzlItem[1];
                    zl[0] = getAddCprkzlInfo();
                    if (zl[0].cpbh.isEmpty()) {
                        ZCFixPanel.showMessageDialog(this, "请选择产品信息！", 0);
                        return false;
                    } else {
                        bolRtn = generateIntruction(zl);
                    }

                } else {
                    ZCFixPanel.showMessageDialog(this, "箱数必须大于零！", 0);
                    return false;
                }

            } else {
                // 修改
                System.out.println("modify>>.");
                bolRtn = modify();
            }

            // After a successful add or modify, the owning pane reruns its list query with the zt
            // <> 2 condition.
            if (bolRtn) {
                ZxRkPane.this.query(new QueryEvent("zt <> 2"));
            }

            return bolRtn;
        }

        public boolean modify() {
            // The new record takes jlh and zlbh from the loaded row and every other field from the
            // form; both the old and the new record go to the server with action 2, while deletion
            // uses action 3.
            Cprkzl itemOld = saveOldItem;
            Cprkzl itemNew = new Cprkzl();

            // 修改入库指令信息
            itemNew.setJlh(saveOldItem.getJlh());
            itemNew.setZlbh(saveOldItem.getZlbh());
            itemNew.setCpbh(cbCpbh.getSelectedItem());
            itemNew.setSl(txtFrsl.getText());
            itemNew.setScrq(txtShrq.getText());
            itemNew.setKcbz(txtkcbz.getText());
            itemNew.setColor(color.getText());
            itemNew.setGyslpxx(gyslpxx.getText());
            System.out.println("供应商批次" + gyslpxx.getText());
            System.out.println("new" + itemNew.getJlh());
            System.out.println("new()" + itemNew.getZlbh());
            System.out.println("new()" + itemNew.getCpbh());
            System.out.println("new" + itemNew.getSl());
            System.out.println("new" + itemNew.getKcbz());

            System.out.println("new" + itemNew.getJlh());
            System.out.println("new()" + itemNew.getScrq());
            System.out.println("new()" + itemNew.getGyslpxx());

            System.out.println("old" + saveOldItem.getJlh());
            System.out.println("old()" + saveOldItem.getZlbh());
            System.out.println("old()" + saveOldItem.getCpbh());
            System.out.println("old" + saveOldItem.getSl());
            System.out.println("old" + saveOldItem.getKcbz());

            // 产品编号为空时不保存
            if (itemNew.getCpbh().equals("")) {
                ZCFixPanel.showMessageDialog(this, "请选择产品信息！", 0);
                return false;
            }
            // 送服务器
            ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CPRKGL,
                    Constant.CPYSRKD_MX_ZL, new Object[]{Integer.valueOf(2),
                            itemOld, itemNew});
            return SecureAccesser.isSuccess(ofs, ZxRkPane.this);
        }

        /**
         * 产生入库指令
         *
         * @param zl
         *            入库指令数据
         * @return 是否成功
         */
        public boolean generateIntruction(
                WlRkzlItem[] zl
                ) {
            String msg = null;
            ObjectFromServlet ofs = null;

            // Sends the item array, the table name "cprkzl" and the current user's name. On
            // failure the returned value is cast to String and shown; the result is the request's
            // success flag.
            ofs = SecureAccesser.commitRequest(Catalog.YEWU_CPRKGL,
                    Constant.OPR_GEN_RKZL, new Object[]{zl, "cprkzl",
                            UserInfoData.single.getYhm()});

            if (!ofs.isSuccess()) {
                msg = (String) ofs.getReturnedValue();
                ClientUtil.showMessageWindow(this, msg);
            }

            return ofs.isSuccess();
        }
    }

}
