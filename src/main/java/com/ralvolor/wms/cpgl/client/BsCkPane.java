/*
 * Lists and edits outbound documents of kind "16", building on CkdPane. fillModelData loads a
 * selected document's detail lines, each joined with its location allocations, into a TicketModel.
 * getIUPane creates the nested IUPane editor. In that editor, the constructor creates the inputs,
 * jbInit lays them out through the shared EditPaneHelper, and init fills them from an existing
 * row. save then gathers them with getNewData, sends them to the server and updates the table.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.tools.tm.data.TicketModel;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class BsCkPane extends CkdPane {

    public BsCkPane() {
        // The column "sflz" is declared here so that it is carried with each row, but the next
        // line hides it from the list.
        super("16", new Object[] { "ckdh", "zt", "shrq", "scsj",
                new ComboItem("djlx", "类型"), "shdw", "ckbh ckck", "llr", "yhm", "sflz", "zl", "bz", "shr", "shsj" }, null);
        hideColumn("sflz");
    }

    protected void initColumnRender() {
        super.initColumnRender();
        setColumnRenderer("djlx", ObjectFactory.createDmMcRenderer("bhgpckd.djlx"));
    }

    /**
     * Each result row's columns are added in the map's iteration order. The column "kwbh" is
     * labelled 货位, and every other column takes its label from getMx().getString(field). The
     * method returns true even when the query finds no rows.
     */
    protected boolean fillModelData(TicketModel tm, int row) {
        String sql =
                "SELECT m.cpmc,m.cpgg1,m.cpgg2,m.cpgg3,m.jldw,m.lpxx,z.kwbh,z.sl AS yapsl,m.scdw,m.ghs\n" + "FROM ckdMx m, ckzl z\n" + "WHERE m.ckdh=?\n" + "AND m.mxbh=z.mxbh\n"
                        + "ORDER BY m.mxbh,z.kwbh";
        Object ckdh = getValueAt(row, "ckdh");
        // The query returns one row per allocation of each detail line, so a line stored in two
        // locations gives two rows, sorted by mxbh and then kwbh. Because of the join, detail
        // lines with no allocation do not appear.
        List ckmx = ClientUtil.getMappedResultSet(sql, ckdh);

        for (int i = 0; i < ckmx.size(); i++) {
            Map one = (Map) ckmx.get(i);
            for (Iterator it = one.entrySet().iterator(); it.hasNext();) {
                Map.Entry one1 = (Map.Entry) it.next();
                String field = (String) one1.getKey();
                if (field.equals("kwbh")) {
                    tm.addColumnValue("货位", one1.getValue());
                } else {
                    tm.addColumnValue(getMx().getString(field), one1.getValue());
                }
            }
        }

        return true;
    }

    /**
     * When updateSelected is true, the pane opens in edit mode (toAdd false) and is filled from
     * the selected row. Otherwise it opens as an empty add form.
     */
    protected EditPaneRoot getIUPane(boolean updateSelected) {
        IUPane pane = new IUPane(!updateSelected);
        pane.setMainPane(this);
        if (updateSelected) {
            pane.init(MainPaneHelper.constructSelectedRow(this));
        }
        return pane;
    }

    class IUPane extends EditPaneRoot {

        private final CkdMxPane mx;
        private final JTextField txtCkdh;
        private final JComboBox cbZl, cbCkck;
        private final JComboBox cbSflz;
        private final JComboBox cbDjlx;
        private final EditPaneHelper eph;

        public IUPane(boolean toAdd) {
            super(toAdd);

            mx = getDetailPane(true);
            txtCkdh = ObjectFactory.createDjbhInputField(tableList);
            cbZl = ObjectFactory.createZlztComboBox();
            cbCkck = ObjectFactory.createrkckComBox();
            cbSflz = ObjectFactory.createSflzComBox();
            cbDjlx = ObjectFactory.createDmMcComboBox("bhgpckd.djlx");
            eph = new EditPaneHelper(BsCkPane.this);
            mx.setToInsert(toAdd);
            // In edit mode the document number cannot be changed, because init uses it to load the
            // existing detail lines.
            if (!toAdd) {
                txtCkdh.setEnabled(false);
            }
        }

        protected void init(Object newData) {
            super.init(newData);
            Map old = (Map) newData;
            eph.showFieldsValue(old);

            Object keyValue = old.get("ckdh");

            // With no ckdh, no details are loaded and both combos stay enabled. The loop stops at
            // the first detail row whose arranged quantity is not zero.
            if (keyValue != null) {
                mx.loadData(keyValue);
                // 已有明细安排了数量时，不允许再改仓库和是否流转
                for (int i = mx.getMainTableModel().getRowCount() - 1; i >= 0; i--) {
                    if (ClientUtil.doubleValue(mx.getValueAt(i, "yapsl")) != 0) {
                        cbCkck.setEnabled(false);
                        cbSflz.setEnabled(false);
                        break;
                    }
                }
            }
        }

        protected Object getNewData() {
            Map nw = new HashMap();
            eph.fetchFieldsValue(nw);
            // Status is always reset to "0", and cklx comes from the enclosing pane.
            nw.put("zt", "0");
            nw.put("cklx", cklx);

            Vector detailRecord = mx.constructedFromTable();
            if (!toAdd) {
                // 修改时只提交新增的明细
                for (int i = 0; i < detailRecord.size(); i++) {
                    Map one = (Map) detailRecord.get(i);
                    String mxbh = (String) one.get("mxbh");
                    if (!"".equals(mxbh) && mxbh != null) {
                        detailRecord.remove(i--);
                    }
                }

            }
            nw.put("mx", detailRecord);
            return nw;
        }

        protected JPanel jbInit(AbstractButton cmdSave) {
            JPanel mainPane = new JPanel();
            ZCFixPanel fp = new ZCFixPanel();
            mainPane.setLayout(new BorderLayout());
            mainPane.add(fp, BorderLayout.NORTH);
            mainPane.add(mx, BorderLayout.CENTER);

            eph.addFieldInput(fp, "ckdh", txtCkdh);
            eph.addFieldInput(fp, "djlx", cbDjlx);

            // When the ckck column is hidden, the combo is still registered with putFieldInput, so
            // its value is fetched but not laid out. In that case bz gets the argument 5 instead
            // of 3.
            if (!isHideColumn("ckck")) {
                eph.addFieldInput(fp, "ckck", cbCkck);
            } else {
                eph.putFieldInput("ckck", cbCkck);
            }
            // The detail pane keeps references to the warehouse and quality combos.
            mx.cbCkck = cbCkck;
            // New forms start with zl set to "0" and sflz set to "1". In edit mode, init later
            // overwrites these with the row's values.
            cbZl.setSelectedItem("0");
            eph.addFieldInput(fp, "zl", cbZl);
            mx.cbZlzt = cbZl;
            cbSflz.setSelectedItem("1");
            eph.putFieldInput("sflz", cbSflz);

            JTextComponent txtBz = ObjectFactory.createBzField();
            if (addInputOn(fp, "bz", txtBz, isHideColumn("ckck") ? 5 : 3, true)) {
                eph.putFieldInput("bz", txtBz);
            }

            JTextField txtYhm = ObjectFactory.createYhmField();
            addInputOn(fp, "yhm", txtYhm, true);
            eph.putFieldInput("yhm", txtYhm);

            new TextFieldGroup(new JComponent[] { null, null, cbCkck }, cmdSave);
            return mainPane;
        }

        public boolean save(AbstractButton cmdSave) {
            Map d = (Map) getNewData();
            // The operation code is 1 for an add and 2 for an update. The server's returned map is
            // merged into d, so server-generated values reach the table row.
            ObjectFromServlet ofs = commitRequest(toAdd ? 1 : 2, new Object[] { param, d });
            if (SecureAccesser.isSuccess(ofs, this)) {
                d.putAll((Map) ofs.getReturnedValue());
                if (toAdd) {
                    addRow(MainPaneHelper.toTableRow(BsCkPane.this, d));
                    // After an add, and only with command right 128, the pane checks whether any
                    // detail line has an unarranged quantity, or has neither a received nor an
                    // arranged quantity. If so, it closes this dialog and calls
                    // generateIntruction(null).
                    if (ClientUtil.hasCommandRight(moduleID, 128)) {
                        String sql = "SELECT 2 FROM ckdmx_v WHERE ckdh=? AND (wapsl>0 OR (shsl=0 AND yapsl=0))";
                        if (ClientUtil.checkHasAnyRecord(sql, d.get("ckdh"))) {
                            // 关闭当前面板
                            SwingUtilities.getWindowAncestor(this).dispose();
                            // 生成指令
                            generateIntruction(null);
                        }
                    }
                } else {
                    // After an edit, the selected row is refreshed from d and the detail pane is
                    // reloaded for that row.
                    MainPaneHelper.updateRow(BsCkPane.this, d, getSelectedRow());
                    getMx().loadData(getDetailArgument(getSelectedRow()));
                }
            }

            return ofs.isSuccess();
        }
    }
}
