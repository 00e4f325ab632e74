/*
 * Lists rows of v_report_palletUsage grouped by tpbh, zlzt, lx, zt, kwbh, pzbh, czr and zlbh in a
 * table where several rows can be selected, and offers four commands on that selection. dw asks
 * the server about one tpbh and shows the answer in a small window beside the selected cell. ck
 * opens the nested OutboundPane dialog over the chosen tpbh values, which submits typed quantities
 * and then refreshes this table. ss and js lock or unlock the kwbh holding each chosen tpbh. The
 * messageWindow field is shared by dw, valueChanged and removeNotify, so at most one such window
 * is open and it closes when the selection changes or the pane is removed.
 */
package com.ralvolor.wms.stock.client;

import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.stock.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.GenericEditor;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * 托盘管理窗口
 */
public class Tpgl extends MainPaneRoot implements ListSelectionListener {
    public Tpgl() {
        // The MIN(scsj)scsj and MAX(wcsj)wcsj columns work together with groupFilter below, so
        // each grouped row shows the earliest scsj and latest wcsj of its group under the plain
        // names scsj and wcsj.
        super(new Object[]{"tpbh", "zlzt", "lx", "zt", "kwbh", "pzbh", "czr", "zlbh",
            "MIN(scsj)scsj", "MAX(wcsj)wcsj"},
              "v_report_palletUsage", new boolean[]{true, false, false, false, false, true}, null);
        // Rows without a tpbh are excluded, and appendBgckFilter adds a further condition on ckdm.
        defaultFilter = ClientUtil.appendBgckFilter("tpbh IS NOT NULL", "ckdm");
        groupFilter = "GROUP BY tpbh,zlzt,lx,zt,kwbh,pzbh,czr,zlbh";
        // Within one tpbh, groups are sorted newest first by the aggregated scsj alias.
        orderFilter = "ORDER BY tpbh,scsj DESC";
        setCatalog(Catalog.YEWU_CKCZ);
        // Registering this pane as the selection listener is what lets valueChanged close the dw
        // message window.
        mainTable.getSelectionModel().addListSelectionListener(this);
        setMultiSelectionEnabled(true);
    }

    /**
     * 首次载入时执行查询
     * @param arg 载入参数
     */
    @Override
    public void loadData(Object arg) {
        // The query runs only on the first load, so later loads keep the rows and filter already
        // shown.
        if (firstLoad) {
            doQuery();
        }
    }

    /**
     * 取出子类提供的操作命令
     * @return 子类提供的操作命令
     */
    @Override
    protected Action[] getOtherCommands() {
        // The method names given as strings must stay equal to dw, ck, ss and js below, since
        // renaming one of those methods alone would break the link; all four actions start
        // disabled.
        Action a定位 = new MethodCallAction("定位(D)", this, "dw");
        Action a出库 = new MethodCallAction("出库(C)", this, "ck");
        Action a锁定 = new MethodCallAction("在库上锁(S)", this, "ss");
        Action a解锁 = new MethodCallAction("在库解锁(J)", this, "js");
        a定位.setEnabled(false);
        a出库.setEnabled(false);
        a锁定.setEnabled(false);
        a解锁.setEnabled(false);
        return new Action[]{ a定位, a出库, a锁定, a解锁 };
    }

    public void dw(ZCAction a) {
        // Only the selected row's tpbh is used, even when several rows are selected.
        String tpbh = getStringValueAtSelected("tpbh");
        ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(), Constant.OPR_托盘寻位, tpbh);
        JLabel contentArea = new JLabel();
        contentArea.setOpaque(true);
        // A failed lookup is shown on red and a successful one on the tooltip colour, with the
        // server's returned text in both cases.
        if (ofs.isSuccess()) {
            contentArea.setBackground(SystemColor.info);
        } else {
            contentArea.setBackground(Color.RED);
        }
        String msg = (String)ofs.getReturnedValue();
        if (msg == null) {
            msg = "未知";
        }
        // The <pre> block keeps any line breaks in the returned text.
        contentArea.setText("<HTML>托盘号：" + tpbh + "<br><pre>" + msg);
        // Any earlier window is disposed first, so repeated dw calls never leave several windows
        // open.
        if (messageWindow != null) {
            messageWindow.dispose();
        }
        JTable table = mainTable;
        messageWindow = ClientUtil.showMessageWindow(table, contentArea);
        //将窗口定位于紧靠选中单元格的右边缘
        Point x = table.getLocationOnScreen();
        Rectangle r = table.getCellRect(getSelectedRow(), table.getSelectedColumn(), false);
        x.translate((int)r.getMaxX(), r.y);
        messageWindow.setLocation(x);
    }

    public void ck(ZCAction a) {
        // Quotes and joins the tpbh of every selected row, so selected values A and B become tpbh
        // IN('A','B').
        StringBuffer filter = new StringBuffer();
        for (int row : getSelectedRows()) {
            if (filter.length() > 0) {
                filter.append(',');
            }
            filter.append('\'');
            filter.append(getValueAt(row, "tpbh"));
            filter.append('\'');
        }
        filter.insert(0, "tpbh IN(");
        filter.append(')');

        UserInfoData user = UserInfoData.single;
        String 报告类别 = user.getString("qxdh");
        // When the user has qxdh values, rows must either have no wzlb or match those values as
        // built by appendMultiValueFilter.
        if (!ClientUtil.isNull(报告类别)) {
            filter.append(" AND (wzlb IS NULL OR ");
            ClientUtil.appendMultiValueFilter(filter, 报告类别, null, "wzlb");
            filter.append(')');
        }

        String bgck = user.getString("bgck");
        // A non-empty bgck limits the rows to the user's ckdm values.
        if (!ClientUtil.isNull(bgck)) {
            ClientUtil.appendMultiValueFilter(filter.append(" AND "), bgck, null, "ckdm");
        }

        OutboundPane pane = new OutboundPane();
        pane.init(filter.toString());
        pane.showDialog("选定托盘出库", false);
    }

    public void ss(ZCAction a) {
        int[] selRows = getSelectedRows();
        // Declared outside the loop so the note typed for one tpbh is offered as the default text
        // for the next one.
        String 备注 = null;

        for (int row : selRows) {
            String tpbh = getStringValueAt(row, "tpbh");
            // Only a kwbh with zsl>0 counts as holding the tpbh; if none is found the loop stops,
            // and cells already locked for earlier rows stay locked.
            Map<String, String> 所在库位信息 = ClientUtil.getSingleRow("SELECT ckmc,kwbh,sfsd,锁定人,托盘个数 FROM kwjbxx WHERE tpbh=? AND zsl>0", tpbh);
            if (所在库位信息 == null) {
                String msg = "未发现托盘 " + tpbh + " 在库位上";
                ZCFixPanel.showMessageDialog(this, msg);
                return;
            }
            String kwbh = 所在库位信息.get("kwbh");
            // sfsd 0 means unlocked; -1 adds the 锁定人 to the message, and any other non-zero value
            // is only reported as locked; every non-zero case ends the loop.
            int 锁编号 = ClientUtil.intValue(所在库位信息.get("sfsd").toString());
            if (锁编号 != 0) {
                String msg = "托盘 " + tpbh + " 所在库位 " + kwbh + " 已被锁定。";
                if (锁编号 == -1) {
                    msg += "锁定人 " + 所在库位信息.get("锁定人");
                }
                ZCFixPanel.showMessageDialog(this, msg);
                return;
            }

            String msg = "请输入 托盘 " + tpbh + " 所在库位 " + kwbh + " 上锁备注";
            备注 = JOptionPane.showInputDialog(this, msg, 备注);
            // Cancelling the input dialog returns null and stops processing of the remaining rows.
            if (备注 == null) {
                return;
            }

            // kwxl receives the current yhm and the typed note joined by a comma, e.g.
            // "zhang,repair".
            String 锁定人及备注 = UserInfoData.single.getYhm() + "," + 备注;
            StockCell sc = new StockCell(kwbh);
            sc.setKwxl(锁定人及备注);
            sc.setSbh(StockCell.MANDATORY);
            sc.setCntPallets(ClientUtil.intValue(所在库位信息.get("托盘个数")));

            // The filter repeats the sfsd=0 state checked above along with kwbh and tpbh, and is
            // sent with the cell to OPR_SAVE_CELL.
            String filter = "kwbh='" + kwbh + "' AND tpbh='" + tpbh + "' AND sfsd=0";
            ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_BASE,
                com.ralvolor.wms.base.data.Constant.OPR_SAVE_CELL,
                new Object[]{所在库位信息.get("ckmc"), filter, sc});
            // A failed save ends the loop, leaving the rest of the selection unprocessed.
            if (!SecureAccesser.isSuccess(ofs, this)) {
                return;
            }
        }
    }

    public void js(ZCAction a) {
        int[] selRows = getSelectedRows();
        String 备注 = null;

        for (int row : selRows) {
            String tpbh = getStringValueAt(row, "tpbh");
            Map<String, String> 所在库位信息 = ClientUtil.getSingleRow("SELECT ckmc,kwbh,sfsd,锁定人,锁定备注,托盘个数 FROM kwjbxx WHERE tpbh=? AND zsl>0", tpbh);
            if (所在库位信息 == null) {
                String msg = "未发现托盘 " + tpbh + " 在库位上";
                ZCFixPanel.showMessageDialog(this, msg);
                return;
            }
            String kwbh = 所在库位信息.get("kwbh");
            int 锁编号 = ClientUtil.intValue(所在库位信息.get("sfsd").toString());
            // Only sfsd -1 can be unlocked here; a positive value is reported as locked
            // automatically and 0 as not locked, and both stop the loop.
            if (锁编号 >= 0) {
                String msg = "托盘 " + tpbh + " 所在库位 " + kwbh;
                msg += 锁编号>0 ? " 已被自动锁定。" : "　并未被锁定";
                ZCFixPanel.showMessageDialog(this, msg);
                return;
            }

            // The existing 锁定备注 is reused, so kwxl becomes the current yhm followed by the old
            // note.
            备注 = 所在库位信息.get("锁定备注");
            String 锁定人及备注 = UserInfoData.single.getYhm() + "," + 备注;
            StockCell sc = new StockCell(kwbh);
            sc.setKwxl(锁定人及备注);
            sc.setSbh(StockCell.UNLOCKED);
            sc.setCntPallets(ClientUtil.intValue(所在库位信息.get("托盘个数")));

            // sfsd=-1 in the filter matches the state just checked.
            String filter = "kwbh='" + kwbh + "' AND tpbh='" + tpbh + "' AND sfsd=-1";
            ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_BASE,
                com.ralvolor.wms.base.data.Constant.OPR_SAVE_CELL,
                new Object[]{所在库位信息.get("ckmc"), filter, sc});
            if (!SecureAccesser.isSuccess(ofs, this)) {
                return;
            }
        }
    }

    /**
     * 取得查询面板
     * @return 新建的查询面板
     */ 
	@Override
    protected QueryPane getQueryPane() {
        QueryPane qp = new QueryPane();
        QueryItem item;
        
        // The rq range starts from THIS_DAY_OF_LAST_WEEK and, like scsj, is selected by default.
        item = createQueryItem("rq", ObjectFactory.createDateRange(ObjectFactory.TYPE_BEGIN_DATE.THIS_DAY_OF_LAST_WEEK), (byte)0);
        item.setDefaultSelected(true);
        qp.addQueryItem(item);

        item = createQueryItem("scsj", ObjectFactory.getDefaultRangeTime(24), (byte)0);
        item.setDefaultSelected(true);
        qp.addQueryItem(item);

        item = createQueryItem("tpbh", new JTextField(), (byte)4);
        item.setHasNullValue(false);
        qp.addQueryItem(item);
        
        item = createQueryItem("kwbh", new JTextField(), (byte)4);
        qp.addQueryItem(item);

        item = createQueryItem("zlbh", new ZCIntTextField(), (byte)4);
        item.setHasNullValue(false);
        qp.addQueryItem(item);

        item = createQueryItem("pzbh", new JTextField(), (byte)3);
        qp.addQueryItem(item);

        // czr starts filled with the logged-in user's yhm.
        item = createQueryItem("czr", new JTextField(UserInfoData.single.getYhm()), (byte)0);
        qp.addQueryItem(item);

        return qp;
    }

    @Override
    public void initColumnRender() {
        // lx codes are shown by their names from the CRKZLLX code table.
        setColumnRenderer("lx", ObjectFactory.createDmMcRenderer("CRKZLLX"));
        setColumnRenderer("zt", ObjectFactory.createZtRenderer());
        setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
    }

    /**
     * Transient, so the open window is never serialized with the pane; set by dw and cleared by
     * valueChanged and removeNotify.
     */
    transient private Window messageWindow;

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Any selection change closes the window, since its position belongs to the previously
        // selected cell.
        if (messageWindow != null) {
            messageWindow.dispose();
            messageWindow = null;
        }
    }

    @Override
    public void removeNotify() {
        // Closing the window here keeps it from staying on screen after the pane leaves its
        // container.
        super.removeNotify();
        if (messageWindow != null) {
            messageWindow.dispose();
            messageWindow = null;
        }
    }

    /**
     * Inner class, so it reaches the outer pane's title, strings, catalog and doRefresh through
     * Tpgl.this.
     */
    class OutboundPane extends EditPaneRoot {
        OutboundPane() {
            cbZlx = ObjectFactory.createZlxComp(Tpgl.this.getReportTitle());
            bgCklx = new ButtonGroup();
            cbShdw = ObjectFactory.createSelection(ClientUtil.getString("shdw"));
            // cbTpcrk may be null, and jbInit and save both check for that before using it.
            cbTpcrk = AppContext.getWMCSEtranceComponent();
            txtBz = ObjectFactory.createBzField();
        }

        /**
         * ykcs and sl are shown with their own captions; sl is the only column jbInit makes
         * editable and is where quantities are typed.
         */
        private final DetailPane detailPane = new DetailPane(
            new Object[]{
                "jlh", "ckmc", "kwbh", "tpbh",
                "cpbh", "lpxx",
                new ComboItem("ykcs", "可出量"),
                new ComboItem("sl", "实出量"),
                "jldw", "jzl",
                "zlzt", "cpmc", "cpgg1", "gydw"}, "v_cpkcxx_2_ckzl", null)
        {
            @Override
            protected boolean processDoubleClick(MouseEvent e) {
                // Double-clicking a ykcs cell copies that value into sl of the same row, filling
                // in the whole amount in one step.
                if (mainTable.getSelectedColumn() == findColumn("ykcs")) {
                    int row = mainTable.getSelectedRow();
                    setValueAt(getValueAt(row, "ykcs"), row, "sl");
                    return true;
                }
                return false;
            }
        };
        private final JComboBox cbZlx; // 出库物资批次管理方式
        private final ButtonGroup bgCklx; //出库类型选择框组
        private final JComboBox       cbShdw; //收货单位
        private final JComboBox       cbTpcrk; //托盘出入库
        private final JTextComponent  txtBz; // “备注”输入框

        void init(String filter) {
            super.init(filter);
            detailPane.query(new QueryEvent(filter));
            // Shows one row more than the data, capped at 30: 5 rows give 6 visible, 50 rows give
            // 30.
            detailPane.getMainTable().setVisibleRowCount(Math.min(30, detailPane.getMainTable().getRowCount()+1));
        }

        @Override
        protected Object getNewData() {
            Map ret = new HashMap();
            ret.put("shdw", cbShdw.getSelectedItem());
            ret.put("zlx", cbZlx.getSelectedItem());
            // The note is trimmed, so a note of only spaces is sent as an empty string.
            ret.put("bz", txtBz.getText().trim());
            return ret;
        }

    	@Override
        protected JPanel jbInit(AbstractButton cmdSave) {
            ZCFixPanel fp = new ZCFixPanel();

            final String sql = "SELECT dm,mc,blsx2,qx FROM usun_dm_mc_dzb, zc_yhmkqx\n" +
                "WHERE mkbm=blsx1 AND sbm=? AND yhm=?\n" +
                "ORDER BY sx";
            // Joins the CKDLX codes with the current user's module rights; each row holds dm, mc,
            // blsx2 and qx.
            Vector<List> cklxs = ClientUtil.getSqlResult(sql, new Object[]{"CKDLX",UserInfoData.single.getYhm()});
            JPanel cklxPane = new JPanel();
            cklxPane.setBackground(Color.yellow.brighter());
            for (int i=0; i<cklxs.size(); i++) {
                List<String> cklx = cklxs.get(i);
                // 只列出有写权限的出库类型
                if ((ClientUtil.intValue(cklx.get(3))&2) == 2) {
                    // The first listed button starts selected because the group is still empty at
                    // that moment.
                    final JRadioButton oneCklx = new JRadioButton(cklx.get(1), bgCklx.getButtonCount()==0);
                    // The command is dm and blsx2 joined by '.', e.g. X and Y give X.Y; save
                    // splits at the first '.', so dm must not contain one.
                    oneCklx.setActionCommand(cklx.get(0) + '.'+ cklx.get(2));
                    bgCklx.add(oneCklx);
                    oneCklx.setOpaque(false);
                    cklxPane.add(oneCklx);
                }
            }
            fp.addComToModel(new JLabel(Tpgl.this.getString("cklx")));
            fp.addComToModel(cklxPane, 4, false);
            if (cbTpcrk != null) {
                fp.addComToModel(new JLabel(Tpgl.this.getString("tpcrk")));
                fp.addComToModel(cbTpcrk, false);
            }
            fp.newLine();
            fp.addComToModel(new JLabel(Tpgl.this.getString("zlx")));
            fp.addComToModel(cbZlx, false);
            fp.addComToModel(new JLabel(Tpgl.this.getString("shdw")));
            fp.addComToModel(cbShdw, false);
            fp.newLine();
            fp.addComToModel(new JLabel(Tpgl.this.getString("bz")));
            fp.addComToModel(txtBz, 6, true);

            // jlh and ckmc are hidden but still read by save for each row sent.
            detailPane.hideColumn("jlh");
            detailPane.hideColumn("ckmc");
            detailPane.orderFilter = "ORDER BY tpbh,kwbh";
            detailPane.setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
            detailPane.getMainTableModel().setCellEditable(detailPane.getModelIndexColumn("sl"), true);
            // 为SL列行选择创建编辑器
            JTextField txtInput = ObjectFactory.createSlTextField();
            txtInput.setHorizontalAlignment(JTextField.TRAILING);
            GenericEditor ge = new GenericEditor(txtInput);
            // Editing sl starts on a single click.
            ge.setClickCountToStart(1);
            detailPane.getMainTable().getColumn("sl").setCellEditor(ge);
            fp.newLine();
            fp.addComToModel(detailPane, 7, 1, 1);

            return fp.getSubPane();
        }

        @Override
        public boolean save(AbstractButton cmdSave) {
            // Ending the edit first commits a value still being typed, which would otherwise be
            // missed by the loop.
            detailPane.getMainTable().endCellEditing();
            List<Map> 出库物资明细 = new ArrayList<Map>();
            String zlzt = null;
            for (int i = detailPane.getMainTable().getRowCount()-1; i >= 0; i--) {
                Object slStr = detailPane.getValueAt(i, "sl");
                // Rows whose sl is blank are skipped; only filled rows are sent.
                if (!ClientUtil.isNull(slStr)) {
                    String rowZlzt = (String)detailPane.getValueAt(i, "zlzt");
                    // All filled rows must share one zlzt; the first row fixes it and any
                    // different value aborts the save.
                    if (!rowZlzt.equals(zlzt)) {
                        if (zlzt != null) {
                            ZCFixPanel.showMessageDialog(detailPane, "一次出库只能选择不同质量状态的记录");
                            return false;
                        }
                        zlzt = rowZlzt.toString();
                    }
                    Map fieldsValue = new HashMap();
                    fieldsValue.put("jlh", ClientUtil.intValue(detailPane.getStringValueAt(i, "jlh")));
                    fieldsValue.put("ckmc", detailPane.getValueAt(i, "ckmc"));
                    fieldsValue.put("kwbh", detailPane.getValueAt(i, "kwbh"));
                    fieldsValue.put("tpbh", detailPane.getValueAt(i, "tpbh"));
                    fieldsValue.put("sl", new BigDecimal(slStr.toString()));
                    出库物资明细.add(fieldsValue);
                }
            }
            // With no filled sl at all, nothing is sent and the dialog stays open.
            if (出库物资明细.size() == 0) {
                ZCFixPanel.showMessageDialog(this, "没有确定任何需要出库的明细。\n要出库的物资记录行的实出量必须输入数字");
                return false;
            }
            // The part before '.' is sent as cklx; the part after lists the zlzt values that cklx
            // allows.
            String 类型信息 = bgCklx.getSelection().getActionCommand();
            int indexSep = 类型信息.indexOf('.');
            String 限定质量状态 = 类型信息.substring(indexSep+1);
            // The check uses substring containment: an allowed part of AB accepts zlzt B and
            // rejects C, an empty allowed part accepts any zlzt, and an empty zlzt passes only
            // when the allowed part is also empty.
            if ((限定质量状态.length() > 0 && zlzt.length() > 0 && 限定质量状态.indexOf(zlzt) < 0)
                || (zlzt.length() == 0 && 限定质量状态.length() != 0)) {
                ZCFixPanel.showMessageDialog(this, "选定的出库类型不允许出您要出库的物资");
                return false;
            }
            
            // The request carries shdw, zlx and bz from getNewData plus mx, cklx, zl and, when
            // present, tpcrk.
            Map newData = (Map)getNewData();
            newData.put("mx", 出库物资明细);
            newData.put("cklx", 类型信息.substring(0, indexSep));
            //出库明细的质量状态前面已经检查过全部一样
            newData.put("zl", zlzt);
            if (cbTpcrk != null) {
                newData.put("tpcrk", cbTpcrk.getSelectedItem());
            }
            ObjectFromServlet ofs = SecureAccesser.commitRequest(Tpgl.this.getCatalog(),
                Constant.OPR_库存托盘直接出库, newData);
            // The outer table is refreshed only on success, and the result of the request is also
            // what save returns.
            if (SecureAccesser.isSuccess(ofs, detailPane)) {
                Tpgl.this.doRefresh();
            }
            return ofs.isSuccess();
        }
    }
}
