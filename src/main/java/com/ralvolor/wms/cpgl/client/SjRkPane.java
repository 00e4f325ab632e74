/*
 * Subclass of RkdPane, typed "05" by default, whose edit dialog (IUPane) pairs a header form with
 * an RkdMxPane detail table keyed by "ysdh". getIUPane creates the dialog, and init loads the
 * stored header and details in update mode. In add mode, notifyRecordHasChoosed checks cprkd for
 * rows with zt=0, then loads rows from YEWU_JKGL requests 110 (with "10") and 131 (with "11").
 * save sends request 1 or 2 without a djlsh duplicate check and then adds or refreshes the main
 * table row.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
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
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class SjRkPane extends RkdPane {

    /**
     * Uses "05" as rklx when no type is given.
     */
    public SjRkPane() {
        this("05");
    }

    /**
     * Passes the column list to RkdPane, with a ComboItem giving "djbh" its caption. djlsh is then
     * hidden from the table while still being a column.
     */
    public SjRkPane(String rklx) {
        super(rklx,
                new Object[] { "ysdh", "zt", "ysrq",
                        new ComboItem("djbh", "ERP单据号"), "djlsh", "ghs",
                        "ckbh rkck", "slr", "bgy", "yhm", "sflz",
                        "zl", "bz", "shr", "shsj"}, null);

        hideColumn("djlsh");
    }

    /**
     * updateSelected true builds an update dialog (toAdd false) and fills it from the selected
     * row; otherwise an empty add dialog is returned.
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
         * Detail table whose rows getNewData sends and whose yapsl values init inspects.
         */
        private final RkdMxPane mx;
        /**
         * Record key field; disabled in update mode so the key stays fixed.
         */
        private final JTextField txtYsdh;
        private final JComboBox cbZl;
        private final JComboBox cbRkck;
        private final JComboBox cbSflz;
        private final EditPaneHelper eph;
        private JTextField txtErpDjlsh;
        ErpVoucherChoosePane ERP_voucher_choosePane;
        String lastERPVoucherID;
        String lastERPVoucherDetailFetchSql;
        Djmx djmx;

        /**
         * Removing "1" from cbZl shrinks its choices; jbInit places it only when more than one
         * remains.
         */
        public IUPane(boolean toAdd) {
            super(toAdd);
            mx = getDetailPane(true);
            txtYsdh = ObjectFactory.createDjbhInputField(tableList);
            cbZl = ObjectFactory.createZlztComboBox();
            cbRkck = ObjectFactory.createrkckComBox();
            cbSflz = ObjectFactory.createSfkyComBox();
            eph = new EditPaneHelper(SjRkPane.this);
            mx.setToInsert(toAdd);
            if (! toAdd) {
                txtYsdh.setEnabled(false);
            }
            putClientProperty("boundsRecordID", getClass().getName());
            cbZl.removeItem("1");
        }

        /**
         * Details load by "ysdh". The reverse scan locks cbZl, cbRkck and cbSflz at the first row
         * with a non-zero yapsl, so values 0, 2 lock them and all zeros do not.
         */
        @Override
        protected void init(Object newData) {
            super.init(newData);
            Map old = (Map) newData;
            eph.showFieldsValue(old);

            Object keyValue = old.get("ysdh");
            if (keyValue != null) {
                mx.loadData(keyValue);
                // 是否有已拣货的数量
                for (int i = mx.getMainTableModel().getRowCount() - 1; i >= 0; i--) {
                    if (ClientUtil.doubleValue(mx.getValueAt(i, "yapsl")) != 0) {
                        cbZl.setEnabled(false);
                        cbRkck.setEnabled(false);
                        cbSflz.setEnabled(false);
                        break;
                    }
                }
            }
        }

        /**
         * zt is forced to "0" and lx to rklx. In update mode, rows with a non-empty mxbh are
         * removed and i-- keeps the index on the shifted element, so only rows added in this
         * session are sent.
         */
        @Override
        protected Object getNewData() {
            Map nw = new HashMap();
            eph.fetchFieldsValue(nw);
            nw.put("zt", "0");
            nw.put("lx", rklx);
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
         * The header form sits NORTH and the detail table CENTER. In add mode the djbh caption
         * button opens the record chooser with this dialog as its listener.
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
                if (toAdd) {
                    JButton cmdDjbhSelect = new ZCButton(getString("djbh")
                            + " 提取(T)");
                    cmdDjbhSelect.setMargin(new Insets(0, 0, 0, 0));
                    fp.addComToModel(cmdDjbhSelect, 2);
                    ClientUtil.showRecordChooseDialog(cmdDjbhSelect, this);
                } else {
                    fp.addComToModel(new JLabel(getString("djbh")), 2);
                }
                JTextField txtDjbh = ObjectFactory.createReadableField(20);
                fp.addComToModel(txtDjbh, 2, false);
                eph.putFieldInput("djbh", txtDjbh);
                // djlsh is registered without being placed, so it only carries a value through
                // show and fetch.
                txtErpDjlsh = ObjectFactory.createReadableField(20);
                eph.putFieldInput("djlsh", txtErpDjlsh);
            }

            // 入库单信息
            fp.newLine();
            JTextField txtYsrq = ObjectFactory.createKprqField(tableList);
            eph.addFieldInput(fp, "ysrq", txtYsrq);
            eph.addFieldInput(fp, "ysdh", txtYsdh);
            // cbZl defaults to "2" and is placed only when it has more than one choice; it is
            // registered for "zl" in both cases.
            if (cbZl.getItemCount() > 1) {
                cbZl.setSelectedItem("2");
                eph.addFieldInput(fp, "zl", cbZl, 1, true);
            }
            eph.putFieldInput("zl", cbZl);

            // 是否拣货
            cbSflz.setSelectedItem("1");
            addInputOn(fp, "sflz", cbSflz, 1, true);
            eph.putFieldInput("sflz", cbSflz);

            // 整理型
            if (SjRkPane.this.findColumn("zlx") >= 0
                    && ! SjRkPane.this.isHideColumn("zlx")) {
                JComboBox cbZlx = ObjectFactory
                        .createZlxComp(getReportTitle());
                eph.addFieldInput(fp, "zlx", cbZlx);
            } else {
                eph.putFieldInput("zlx", new JTextField());
            }
            // 操作人
            JTextField txtYhm = ObjectFactory.createYhmField();
            eph.addFieldInput(fp, "yhm", txtYhm);

            fp.newLine();

            // 入库仓库
            if (! isHideColumn("rkck")) {
                eph.addFieldInput(fp, "rkck", cbRkck);
            } else {
                eph.putFieldInput("rkck", cbRkck);
            }
            fp.newLine();

            // 备注
            JTextComponent txtBz = ObjectFactory.createBzField();
            // bz is registered and the line closed only when addInputOn placed it.
            if (addInputOn(fp, "bz", txtBz, 10,
                    true)) {
                eph.putFieldInput("bz", txtBz);
                fp.newLine();
            }
            // 单据类型
            if (toAdd) {
                eph.putFieldInput("djlx", new JTextField());
            }
            new TextFieldGroup(new JComponent[] { txtYsrq, cbRkck},
                    cmdSave);
            return mainPane;
        }

        /**
         * d holds header fields plus "mx" rows. Request 1 adds and request 2 updates. On success
         * the returned map is merged into d, then a row is added or the selected row is updated
         * and its details reloaded. The result is ofs.isSuccess().
         */
        @Override
        public boolean save(AbstractButton cmdSave) {
            Map d = (Map) getNewData();
            String djlsh = (String) d.get("djlsh");

            ObjectFromServlet ofs = commitRequest(toAdd ? 1
                    : 2, new Object[] { param, d });
            if (SecureAccesser.isSuccess(ofs, this)) {
                d.putAll((Map) ofs.getReturnedValue());
                if (toAdd) {
                    addRow(MainPaneHelper.toTableRow(SjRkPane.this, d));
                } else {
                    MainPaneHelper.updateRow(SjRkPane.this, d,
                            getSelectedRow());
                    getMx().loadData(
                            getDetailArgument(getSelectedRow()));
                }
            }
            return ofs.isSuccess();
        }

        /**
         * Lazily builds and caches a Djmx with one "djbh" column; createQueryPane returns that
         * cached instance's query pane.
         */
        @Override
        public MainPaneRoot getDataStorePane() {
            if (djmx == null) {
                djmx = new Djmx(
                        new Object[] { new ComboItem("djbh", " 退货单号 ") },
                        null, new boolean[] { false }, "1");
            }
            return djmx;
        }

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
            // 判断是否存在未审核的入库单，让操作员主动处理未审核的单据
            if (ClientUtil.getSqlResult(
                    "SELECT djbh FROM cprkd WHERE djbh=? AND zt=0 ",
                    recordData.get("djbh")).size() > 0) {
                ZCFixPanel.showMessageDialog(this,
                        "此单号存在未审核的入库单，请先处理，再做单。");
                return;
            }
            ObjectFromServlet ofs2 = SecureAccesser.commitRequest(
                    Catalog.YEWU_JKGL, 110, new String[]{recordData.get("djbh")
                            .toString(), "10"});
            if (ofs2.isSuccess()) {
                ObjectFromServlet lyzk = SecureAccesser.commitRequest(
                        Catalog.YEWU_JKGL, 131, new Object[]{"11",
                                recordData.get("djbh")});
                if (lyzk.isSuccess()) {
                    Object zk = lyzk.getReturnedValue();
                    if ("091020".equals(zk)) {
                        loadErpDetailRecords((List) ofs2.getReturnedValue());
                    } else {
                        Object zl = ClientUtil
                                .getSingleField(
                                        "select  DM  from usun_dm_mc_dzb where sbm='ZL' AND BLSX2=?",
                                        zk);
                        if (zl != null && zl.toString().length() > 0) {
                            cbZl.setSelectedItem(zl);
                            loadErpDetailRecords((List) ofs2.getReturnedValue());
                        }
                    }
                }
            }
        }

        /**
         * Clears the table even when the list is null. Each map is changed in place with yapsl "0"
         * and wapsl copied from rksl, so rksl "8" gives wapsl "8".
         */
        private void loadErpDetailRecords(List<Map> detailRecord) {
            mx.clear();
            if (detailRecord == null) {
                return;
            }
            int row = - 1;
            Iterator<Map> iterator = detailRecord.iterator();
            while (iterator.hasNext()) {
                Map<String, String> rowData = iterator.next();
                rowData.put("yapsl", "0");
                rowData.put("wapsl", rowData.get("rksl"));
                mx.addRow(MainPaneHelper.toTableRow(mx, rowData));
            }
        }
    }
}
