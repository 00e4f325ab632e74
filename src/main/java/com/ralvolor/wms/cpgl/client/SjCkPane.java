/*
 * Subclass of QtCkPane, created with type "12", whose edit dialog (IUPane) pairs a header form
 * with a CkdMxPane detail table. getIUPane builds the dialog; in update mode init fills the header
 * and loads detail rows by "ckdh". In add mode the choose button calls notifyRecordHasChoosed,
 * which fetches item rows through YEWU_JKGL requests 110 and 131 and loads them into the table.
 * save merges the header fields with the detail rows from getNewData, sends them as request 1
 * (add) or 2 (update), and then adds or refreshes the main table row.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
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
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryPane;

import java.awt.BorderLayout;
import java.awt.Insets;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Hiding "zlx" in the constructor is what the zlx branch in jbInit tests through isHideColumn.
 */
public class SjCkPane extends QtCkPane {
    public SjCkPane() {
        super("12");
        hideColumn("zlx");
    }

    /**
     * updateSelected true opens an update dialog (toAdd false) filled from the selected row; false
     * opens an empty add dialog. setMainPane runs before init so the dialog is bound to this pane
     * before any data is shown.
     */
    @Override
    protected EditPaneRoot getIUPane(boolean updateSelected) {
        IUPane pane = new IUPane(! updateSelected);
        pane.setMainPane(this);
        if (updateSelected) {
            pane.init(MainPaneHelper.constructSelectedRow(this));
        }
        return pane;
    }

    /**
     * <p>
     * 对主记录进行编辑的面板
     */
    class IUPane extends EditPaneRoot implements ClientUtil.RecordChooseListener {
        /**
         * Detail table; jbInit shares cbZl and cbCkck with it through its cbZlzt and cbCkck
         * fields.
         */
        private final CkdMxPane mx;
        /**
         * Key field of the record; disabled in update mode so an existing key cannot be edited.
         */
        private final JTextField txtCkdh;
        private final JComboBox cbZl;
        private final JComboBox cbCkck;
        private final JComboBox cbSflz;
        private JComboBox cbShdw;
        private final EditPaneHelper eph;
        private final JTextField txtDjbh;
        private JTextField txtErpDjlsh;
        ErpVoucherChoosePane ERP_voucher_choosePane;
        String lastERPVoucherID;
        String lastERPVoucherDetailFetchSql;
        Djmx djmx;

        /**
         * toAdd selects add or update mode for every later step. Removing item "1" from cbZl
         * leaves only the other values, and jbInit shows cbZl only if more than one item remains.
         */
        public IUPane(boolean toAdd) {
            super(toAdd);
            mx = getDetailPane(true);
            txtCkdh = ObjectFactory.createDjbhInputField(tableList);
            cbZl = ObjectFactory.createZlztComboBox();
            cbCkck = ObjectFactory.createrkckComBox();
            cbSflz = ObjectFactory.createSfkyComBox();
            eph = new EditPaneHelper(SjCkPane.this);
            txtDjbh = new JTextField(30);
            mx.setToInsert(toAdd);
            if (! toAdd) {
                txtCkdh.setEnabled(false);
            }
            putClientProperty("boundsRecordID", getClass().getName());
            cbZl.removeItem("1");
        }

        /**
         * The reverse loop stops at the first row whose yapsl is not zero. For example, yapsl
         * values 0, 0, 3 lock cbZl, cbCkck and cbSflz, and all zeros leave them editable.
         */
        @Override
        protected void init(Object newData) {
            super.init(newData);
            Map old = (Map) newData;
            eph.showFieldsValue(old);

            Object keyValue = old.get("ckdh");
            if (keyValue != null) {
                mx.loadData(keyValue);
                // 是否有已拣货的数量
                for (int i = mx.getMainTableModel().getRowCount() - 1; i >= 0; i--) {
                    if (ClientUtil.doubleValue(mx.getValueAt(i, "yapsl")) != 0) {
                        cbZl.setEnabled(false);
                        cbCkck.setEnabled(false);
                        cbSflz.setEnabled(false);
                        break;
                    }
                }
            }
        }

        /**
         * zt is always sent as "0" and cklx comes from the outer pane. In update mode, rows that
         * already carry a non-empty mxbh are dropped. i-- makes the loop test the element that
         * shifted into the removed slot: with mxbh "5", "", "7" only the middle row is sent.
         */
        @Override
        protected Object getNewData() {
            Map nw = new HashMap();
            eph.fetchFieldsValue(nw);
            nw.put("zt", "0");
            nw.put("cklx", cklx);
            Vector<Map<String, String>> detailRecord = mx
                    .constructedFromTable();
            if (! toAdd) {
                // 仅插入新记录
                for (int i = 0; i < detailRecord.size(); i++) {
                    Map<String, String> one = detailRecord.get(i);
                    String mxbh = one.get("mxbh");
                    if (! "".equals(mxbh) && mxbh != null) {
                        detailRecord.remove(i--);
                    }
                }
            }
            nw.put("mx", detailRecord);
            return nw;
        }

        /**
         * The form goes NORTH and the detail table CENTER. Fields registered with addFieldInput
         * are placed on fp, while those registered only with putFieldInput are still shown and
         * fetched through eph without being placed on the form.
         */
        @Override
        protected JPanel jbInit(AbstractButton cmdSave) {
            JPanel mainPane = new JPanel();
            ZCFixPanel fp = new ZCFixPanel();
            mainPane.setLayout(new BorderLayout());
            mainPane.add(fp, BorderLayout.NORTH);
            mainPane.add(mx, BorderLayout.CENTER);

            // 单号
            if (! isHideColumn("djbh")) {
                // Only add mode gets the choose button, and it registers this dialog as the
                // listener that receives notifyRecordHasChoosed. Update mode shows a plain label
                // instead.
                if (toAdd) {
                    JButton cmdDjbhSelect = new ZCButton("领用单号 提取(T)");
                    cmdDjbhSelect.setMargin(new Insets(0, 0, 0, 0));
                    fp.addComToModel(cmdDjbhSelect, 2);
                    ClientUtil.showRecordChooseDialog(cmdDjbhSelect, this);
                } else {
                    fp.addComToModel(new JLabel(getString("djbh")), 2);
                }
                // This local read-only field is the one registered for "djbh", so
                // notifyRecordHasChoosed and init display their values here.
                JTextField txtDjbh = ObjectFactory.createReadableField(20);
                fp.addComToModel(txtDjbh, 2, false);
                eph.putFieldInput("djbh", txtDjbh);
                // djlsh gets no place on the form; it only carries the value that save checks for
                // duplicates.
                txtErpDjlsh = ObjectFactory.createReadableField(20);
                eph.putFieldInput("djlsh", txtErpDjlsh);
            }

            // 收货单位 联营或拳县
            if (findColumn("shdw") >= 0 && ! isHideColumn("shdw")) {
                cbShdw = ObjectFactory.createLyOrQxComp(getReportTitle()
                        + "." + getString("shdw"));
                eph.addFieldInput(fp, "shdw", cbShdw, 3, false);
            }
            // 领料人
            if (findColumn("llr") >= 0 && ! isHideColumn("llr")) {
                JComponent cbLlr = ObjectFactory
                        .createJsrComboBox(getReportTitle() + "."
                                + getString("llr"));
                eph.addFieldInput(fp, "llr", cbLlr);
            }
            fp.newLine();

            // 出库单信息
            ZCDateTextField txtShrq = ObjectFactory.createKprqField(tableList);
            eph.addFieldInput(fp, "shrq", txtShrq);
            eph.addFieldInput(fp, "ckdh", txtCkdh);
            // cbZl defaults to "2" and is placed on the form only when there is more than one
            // choice. It is registered either way, so "zl" is always fetched.
            if (cbZl.getItemCount() > 1) {
                cbZl.setSelectedItem("2");
                eph.addFieldInput(fp, "zl", cbZl, 1, true);
            }
            eph.putFieldInput("zl", cbZl);
            mx.cbZlzt = cbZl;

            // 是否拣货
            cbSflz.setSelectedItem("1");
            addInputOn(fp, "sflz", cbSflz, 1, true);
            eph.putFieldInput("sflz", cbSflz);

            // 整理型
            if (findColumn("zlx") >= 0 && ! isHideColumn("zlx")) {
                JComboBox cbZlx = ObjectFactory.createZlxComp(getReportTitle());
                addInputOn(fp, "zlx", cbZlx, 1, true);
                eph.putFieldInput("zlx", cbZlx);
            } else {
                // When zlx is hidden, an empty text field still gets the "zlx" key, so the fetched
                // map has the same keys either way.
                eph.putFieldInput("zlx", new JTextField());
            }
            // 保管员
            if (findColumn("bgy") >= 0 && ! isHideColumn("bgy")) {
                JComponent txtBgy = ObjectFactory.createJsrComboBox(getString("bgy"));
                eph.addFieldInput(fp, "bgy", txtBgy);
            }
            // 操作人
            JTextField txtYhm = ObjectFactory.createYhmField();
            eph.addFieldInput(fp, "yhm", txtYhm);
            fp.newLine();
            // 订单编号
            if (findColumn("ddbh") >= 0 && ! isHideColumn("ddbh")) {
                JTextField txtDdbh = new JTextField(new ValidPrimaryKeyDocument(), null, 20);
                eph.addFieldInput(fp, "ddbh", txtDdbh);
            } else {
                eph.putFieldInput("ddbh", new JTextField());
            }
            // 出库仓库
            if (! isHideColumn("ckck")) {
                eph.addFieldInput(fp, "ckck", cbCkck);
            } else {
                eph.putFieldInput("ckck", cbCkck);
            }
            mx.cbCkck = cbCkck;
            fp.newLine();
            // 备注
            JTextComponent txtBz = ObjectFactory.createBzField();
            // addInputOn reports whether bz was placed, and only then is it registered and the
            // line closed.
            if (addInputOn(fp, "bz", txtBz, 10,
                    true)) {
                eph.putFieldInput("bz", txtBz);
                fp.newLine();
            }
            // 单据类型
            if (toAdd) {
                eph.putFieldInput("djlx", new JTextField());
            }
            new TextFieldGroup(new JComponent[] { txtShrq,
                    cbCkck }, cmdSave);

            return mainPane;
        }

        /**
         * The duplicate check runs only when adding with a non-empty djlsh: any row in the table
         * with that djlsh stops the save with an error. The request's returned map is merged into
         * d before the row is added or updated. In add mode, a user with command right 128 also
         * has the dialog window closed and doKwap(null) called. The result is ofs.isSuccess()
         * whether or not any branch ran.
         */
        @Override
        public boolean save(AbstractButton cmdSave) {
            Map d = (Map) getNewData();
            String djlsh = (String) d.get("djlsh");

            // 查重
            if (toAdd && ! ClientUtil.isNull(djlsh)) {
                String sql = "SELECT 2 FROM " + getTableList()
                        + "\nWHERE djlsh=?";
                if (ClientUtil.checkHasAnyRecord(sql, djlsh)) {
                    ZCFixPanel.showMessageDialog(this, "单据已经下载过，请检查是否操作错误。",
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            ObjectFromServlet ofs = commitRequest(toAdd ? 1
                    : 2, new Object[] { param, d });
            if (SecureAccesser.isSuccess(ofs, this)) {
                d.putAll((Map) ofs.getReturnedValue());
                if (toAdd) {
                    addRow(MainPaneHelper.toTableRow(SjCkPane.this, d));
                    if (ClientUtil.hasCommandRight(moduleID, 128)) {
                        SwingUtilities.getWindowAncestor(this).dispose();
                        doKwap(null);
                    }
                } else {
                    MainPaneHelper.updateRow(SjCkPane.this, d,
                            getSelectedRow());
                    getMx().loadData(
                            getDetailArgument(getSelectedRow()));
                }
            }
            return ofs.isSuccess();
        }

        /**
         * Built on first call and cached in djmx. It offers a single "djbh" column with one false
         * flag and "1" as the last argument.
         */
        @Override
        public MainPaneRoot getDataStorePane() {
            if (djmx == null) {
                djmx = new Djmx(
                        new Object[] { new ComboItem("djbh", " 领用单号 ") },
                        null, new boolean[] { false }, "1");
            }
            return djmx;
        }

        /**
         * Returns the query pane of the Djmx cached by getDataStorePane.
         */
        @Override
        public QueryPane createQueryPane() {
            return djmx.getQueryPane();
        }

        // 提取时候不下载ERP的商品档案
        @Override
        public void notifyRecordHasChoosed(Map recordData) {
            Map copied = new HashMap();
            copied.put("djbh", recordData.get("djbh"));
            eph.showFieldsValue(copied);
            //判断是否存在未审核的出库单，让操作员主动处理未审核的单据
            if (ClientUtil.getSqlResult(
                    "SELECT djbh FROM ckd WHERE djbh=? AND zt=0 ", recordData.get("djbh")).size() > 0) {
                ZCFixPanel.showMessageDialog(this,
                        "此单号存在未审核的出库单，请先处理，再做出库单。");
                return;
            }
            // 首先下载领用单得到仓库和整理不同类型
            ObjectFromServlet ofs2 = SecureAccesser.commitRequest(
                    Catalog.YEWU_JKGL, 110, new String[]{recordData.get("djbh").toString(), "2"});
            if (ofs2.isSuccess()) {
                ObjectFromServlet lyzk=SecureAccesser.commitRequest(Catalog.YEWU_JKGL, 131, new Object[]{"1",recordData.get("djbh")} );
                if (lyzk.isSuccess() ) {
                    Object zk = lyzk.getReturnedValue();
                    //通过领用单得到仓库号
                    if ("091020".equals(zk)) {
                        loadErpDetailRecords((List) ofs2.getReturnedValue());
                    } else {
                        Object zl = ClientUtil
                                .getSingleField(
                                        "select  DM  from usun_dm_mc_dzb where sbm='ZL' AND BLSX2=?", zk);
                        if (zl != null && zl.toString().length() > 0) {
                            cbZl.setSelectedItem(zl);
                            loadErpDetailRecords((List) ofs2.getReturnedValue());
                        } 
                    }
                } 
            } 
        }

        /**
         * The table is cleared first, so an earlier choice's rows vanish even for a null or empty
         * list. Each incoming map is changed in place: yapsl becomes "0" and wapsl copies shsl, so
         * shsl "10" gives wapsl "10".
         */
        private void loadErpDetailRecords(List<Map> detailRecord) {
            mx.clear();
            if (detailRecord != null && detailRecord.size() != 0) {
                int row = - 1;

                for (Iterator<Map> iterator = detailRecord.iterator(); iterator
                        .hasNext();) {
                    Map<String, String> rowData = iterator.next();
                    rowData.put("yapsl", "0");
                    rowData.put("wapsl", rowData.get("shsl"));
                    mx.addRow(MainPaneHelper.toTableRow(mx, rowData));
                }

                return;
            }
        }

    }

}
