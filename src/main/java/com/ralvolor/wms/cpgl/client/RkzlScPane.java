/*
 * Runs an inbound screen in which quantities from the rows of tblDrkx are loaded onto one pallet,
 * recorded in tblZlmx, and then committed to the server as inbound instructions. init fills
 * tblDrkx from a SQL query, and each row's remainder is drsl minus yzsl. Loading (the load button,
 * Insert, Enter in txtFrsl, or zdzr) adds the amount to a tblZlmx row linked by mxbh and to the
 * row's yzsl. Deleting reverses both through updateDrkxRow. The rkkw pane supplies warehouse,
 * location and pallet number; save turns each tblZlmx row into a WlRkzlItem, commits it, and may
 * send a store instruction. Scanner input either selects a tblDrkx row by txm or, for a valid
 * pallet number, triggers an automatic save.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.usun.frame.client.MethodCallAction;
import com.usun.swing.table.Comparender;
import com.usun.util.StringMatch;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.cpgl.data.WlRkzlItem;
import com.ralvolor.wms.stock.client.Rkkw;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.scanner.BarCodeReceiver;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.TableChecker;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.TextFocusGainedListener;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.util.StringKit;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

/**
 * Implements Rkkw.Drkxx and registers itself with rkkw as qctpRkxx in init, so rkkw can read
 * getMessageOnScreen and the size and weight methods; BarCodeReceiver delivers wireless scans to
 * processCode.
 */
public class RkzlScPane extends EditPaneRoot implements Rkkw.Drkxx, BarCodeReceiver {

    private final ZlArgument za;
    private JTextField txtBarcode;

    /**
     * Holds the amount to load. ListSelListener and updateDrkxRow fill it with a suggestion, and
     * addMaterialItem reads either a plain number or a piece count optionally followed by a second
     * number.
     */
    private final JTextField txtFrsl = new JTextField(10);
    private final JTextField txtCfwz = new LimitedField(10, 20);
    private ZCButton cmdLoad, cmdDelete;
    private final Rkkw rkkw = new Rkkw();
    private final RWTableModel tmDrkx = new RWTableModel();
    private final RWTableModel tmZlmx = new RWTableModel();
    /**
     * Every column index below is found by header text in the constructor and is -1 when the
     * header is absent. Several methods also reach neighbouring cells by fixed offsets from these
     * indices, so the order of the header arrays must not change.
     */
    private final OrderableTable tblDrkx, tblZlmx;
    private final int MATERIAL_ID_COLUMN_DRKX;
    private final int MATERIAL_ID_COLUMN_ZLXX;

    private final int fqdmCol;
    private final int jzlCol;
    private final int tpxlCol;
    private final int dwzlCol, dwcdCol, dwgdCol;
    private final int drslCol;
    private final int yzslCol;
    private final int txmCol;

    private final int FRSL_COLUMN;
    private final int FRWZ_COLUMN;
    private final int ROW_ID_COLUMN_DRKX;
    private final int ROW_ID_COLUMN_ZLXX;
    private final JCheckBox chkExecuteImmediately = new JCheckBox("", true);
    /**
     * Pallet number of the last successful commit. save refuses the same number again, so a pallet
     * number left in the field is not reused by mistake.
     */
    private String lastTpbh;
    private JButton cmdZdzr;
    /**
     * zdzrInternal reads this to decide whether to continue with the next group after a save that
     * returned false.
     */
    private transient boolean lastSaveIsSuccess = false;
    private final JTextField txtKzjrks = ObjectFactory.createSlTextField();

    private JComboBox cbEntrances;
    /**
     * Holds only the entrance names from cbEntrances that pass the filter in jbInit. store prefers
     * its selection over the combo's.
     */
    private JList lstEntrances;

    private final int ORDERNO_COLUMN_DRKX, ORDERNO_COLUMN_ZLXX;
    private final int BUILDNO_COLUMN_DRKX, BUILDNO_COLUMN_ZLXX;
    private final int FLOORNO_COLUMN_DRKX, FLOORNO_COLUMN_ZLXX;
    private final int LPXX_COLUMN_DRKX, LPXX_COLUMN_ZLXX;
    private final int ZLZT_COLUMN_DRKX, ZLZT_COLUMN_ZLXX;

    public RkzlScPane(ZlArgument parent, MainPaneRoot rb) {
        za = parent;
        // The order matches the SELECT in drkxGetData column for column, because setDataVector
        // fills cells by position. drsl is filled from A.sl, yzsl from A.yapsl, fqdm from
        // C.cfkwFqsx and ysdh from A.rkpz.
        String[] drkxHeader = new String[]{
            rb.getString("cpbh"), rb.getString("zlzt"), rb.getString("lpxx"), rb.getString("cpmc"),
            rb.getString("cpgg1"), rb.getString("cpgg2"), rb.getString("cpgg3"), rb.getString("jldw"),
            rb.getString("drsl"), rb.getString("yzsl"), "fqdm", "cfck", rb.getString("ysdh"), rb.getString("mxbh"),
            rb.getString("zjcfkw"),
            rb.getString("tpxl"), rb.getString("jzl"), rb.getString("orderno"),
            rb.getString("buildno"), rb.getString("floorno"), rb.getString("txm")
        };
        // rowToInstance and addZlxx rely on this order. ysdh sits just before mxbh, zlzt and lpxx
        // follow cpbh directly, and txm follows floorno.
        String[] zlxxHeader = new String[]{
            rb.getString("cpbh"), rb.getString("zlzt"), rb.getString("lpxx"), rb.getString("frsl"),
            rb.getString("cfwzxx"), rb.getString("ysdh"), rb.getString("mxbh"),
            rb.getString("orderno"), rb.getString("buildno"), rb.getString("floorno"), rb.getString("txm")
        };
        tmDrkx.setColumnIdentifiers(drkxHeader);
        tmZlmx.setColumnIdentifiers(zlxxHeader);
        tblDrkx = new OrderableTable(tmDrkx);
        // 隐藏设置的列
        List<char[]> hiddenColumns = (List<char[]>) UIManager.get("globalHidedColumnsHeaderValue");
        for (int i = 0; i < drkxHeader.length; ++i) {
            int index = rb.getMainTableModel().findColumn(drkxHeader[i]);
            if (index >= 0 && rb.isHideColumn(rb.getMainTable().convertColumnIndexToView(index))) {
                tblDrkx.setColWidth(i, 0);
            } else {
                for (char[] hiddenColumnsOne : hiddenColumns) {
                    if (StringMatch.matchingString(drkxHeader[i].toCharArray(), hiddenColumnsOne, true)) {
                        tblDrkx.setColWidth(i, 0);
                    }
                }
            }
        }
        tblDrkx.setBl_width(0.99);
        // A config value of "0" also hides zjcfkw, which zdzrInternal still reads as the target
        // location.
        if ("0".equals(ClientUtil.getConfig("rkzlsc_show_zjcfkw"))) {
            tblDrkx.setColWidth(modelIndexColumn(tblDrkx, rb.getString("zjcfkw")), 0);
        }
        tblZlmx = new OrderableTable(tmZlmx);
        // 隐藏设置的列
        for (int i = 0; i < zlxxHeader.length; ++i) {
            int index = rb.getMainTableModel().findColumn(zlxxHeader[i]);
            if (index >= 0 && rb.isHideColumn(rb.getMainTable().convertColumnIndexToView(index))) {
                tblZlmx.setColWidth(i, 0);
            }
        }
        // getModelIndex returns model indices, so these equal the positions in the header arrays.
        // For example, MATERIAL_ID_COLUMN_DRKX is 0 and ROW_ID_COLUMN_DRKX is 13.
        MATERIAL_ID_COLUMN_DRKX = modelIndexColumn(tblDrkx, rb.getString("cpbh"));
        ROW_ID_COLUMN_DRKX = modelIndexColumn(tblDrkx, rb.getString("mxbh"));
        fqdmCol = modelIndexColumn(tblDrkx, "fqdm");
        jzlCol = modelIndexColumn(tblDrkx, rb.getString("jzl"));
        tpxlCol = modelIndexColumn(tblDrkx, rb.getString("tpxl"));
        dwzlCol = modelIndexColumn(tblDrkx, rb.getString("dz"));
        dwgdCol = modelIndexColumn(tblDrkx, rb.getString("gd"));
        dwcdCol = modelIndexColumn(tblDrkx, rb.getString("cd"));
        drslCol = modelIndexColumn(tblDrkx, rb.getString("drsl"));
        yzslCol = modelIndexColumn(tblDrkx, rb.getString("yzsl"));
        txmCol = modelIndexColumn(tblDrkx, rb.getString("txm"));
        ORDERNO_COLUMN_DRKX = modelIndexColumn(tblDrkx, rb.getString("orderno"));
        BUILDNO_COLUMN_DRKX = modelIndexColumn(tblDrkx, rb.getString("buildno"));
        FLOORNO_COLUMN_DRKX = modelIndexColumn(tblDrkx, rb.getString("floorno"));
        LPXX_COLUMN_DRKX = modelIndexColumn(tblDrkx, rb.getString("lpxx"));
        ZLZT_COLUMN_DRKX = modelIndexColumn(tblDrkx, rb.getString("zlzt"));

        MATERIAL_ID_COLUMN_ZLXX = modelIndexColumn(tblZlmx, rb.getString("cpbh"));
        ROW_ID_COLUMN_ZLXX = modelIndexColumn(tblZlmx, rb.getString("mxbh"));
        FRSL_COLUMN = modelIndexColumn(tblZlmx, rb.getString("frsl"));
        FRWZ_COLUMN = modelIndexColumn(tblZlmx, rb.getString("cfwzxx"));
        ORDERNO_COLUMN_ZLXX = modelIndexColumn(tblZlmx, rb.getString("orderno"));
        BUILDNO_COLUMN_ZLXX = modelIndexColumn(tblZlmx, rb.getString("buildno"));
        FLOORNO_COLUMN_ZLXX = modelIndexColumn(tblZlmx, rb.getString("floorno"));
        LPXX_COLUMN_ZLXX = modelIndexColumn(tblZlmx, rb.getString("lpxx"));
        ZLZT_COLUMN_ZLXX = modelIndexColumn(tblZlmx, rb.getString("zlzt"));

        configComponents();
    }

    /**
     * Returns -1 when getColumn throws because no column carries this header.
     */
    private int modelIndexColumn(JTable table, String name) {
        try {
            return table.getColumn(name).getModelIndex();
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Replaces all rows of tblDrkx, passes the instruction's quality to rkkw, and enables cmdZdzr
     * only when the button exists and rows were loaded.
     */
    protected void init(String where) {
        tmDrkx.setDataVector(drkxGetData(where));
        // 最多显示十行
        tblDrkx.setVisibleRowCount(Math.min(10, tblDrkx.getRowCount() + 5));
        tblDrkx.setMinimumSize(tblDrkx.getPreferredScrollableViewportSize());

        rkkw.setRkZlzt(za.getQuality());
        if (cmdZdzr != null) {
            cmdZdzr.setEnabled(tmDrkx.getRowCount() > 0);
        }
        rkkw.qctpRkxx = this;
    }

    /**
     * Joins the view named by za with per-product settings from cpxx, and where must be a complete
     * SQL condition. ORDER BY 3,1,2 sorts by select positions A.lpxx, A.cpbh and A.zlzt. Returns
     * null when the request fails.
     */
    protected Vector drkxGetData(String where) {
        StringBuffer buff = new StringBuffer("SELECT A.cpbh,A.zlzt,A.lpxx,A.cpmc,A.cpgg1,A.cpgg2,A.cpgg3,A.jldw,A.sl,A.yapsl,C.cfkwFqsx ,A.cfck,A.rkpz,A.mxbh,C.zjcfkw,C.tpxl,A.jzl,A.orderno,A.buildno,A.floorno,A.txm");
        buff.append(" FROM ");
        buff.append(za.getViewNameToGetData());
        buff.append(" A LEFT JOIN (SELECT cpbh,cfkwFqsx,zjcfkw,tpxl,jzl,dz,gd,cd,kd FROM cpxx C) C ON A.cpbh=C.cpbh");
        buff.append(" WHERE ");
        buff.append(where);
        buff.append(" ORDER BY 3,1,2");
        ObjectFromServlet ofs = SecureAccesser.commitRequest(MainPaneRoot.SQL_SERVICE, 1, buff.toString());
        if (SecureAccesser.isSuccess(ofs, this)) {
            return (Vector) ofs.getReturnedValue();
        }
        return null;
    }

    private void configComponents() {
        tblZlmx.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Every selection change in tblDrkx goes through ListSelListener. It pre-fills the amount
        // and points rkkw at the selected row's warehouse and product.
        tblDrkx.getSelectionModel().addListSelectionListener(new ListSelListener());

        cmdLoad = new ZCButton(new MethodCallAction("装 入(L)", this, "addMaterialItem"));
        cmdLoad.setBackground(Color.yellow);
        cmdLoad.setToolTipText("<html>记录待入库项表格中当前选定物资已放入当前托盘中。<BR>如未输入放入数量，则装入数量为剩余数量。");

        // Insert anywhere in the window runs the same action as the load button.
        KeyStroke insertKey = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);
        txtFrsl.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(insertKey, "addMaterialItem");
        txtFrsl.getActionMap().put("addMaterialItem", cmdLoad.getAction());

        cmdDelete = new ZCButton(new MethodCallAction("删除(D)", this, "delZlxx"));
        cmdDelete.setToolTipText("剔除下方表格中已装入到托盘上的选定物资记录");
        // Delete removes pallet rows only while tblZlmx has focus, so typing in fields never
        // triggers it.
        tblZlmx.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delZlxx");
        tblZlmx.getActionMap().put("delZlxx", cmdDelete.getAction());
        TableChecker.bindTable(tblZlmx, new Component[]{cmdDelete});

        // cfck is hidden, but ListSelListener still reads it to set rkkw's warehouse.
        tblDrkx.setColWidth(tmDrkx.findColumn("cfck"), 0);

        // 以下就是为了能按数字方式排序
        tmDrkx.setColumnClass(drslCol, Number.class);

        // Comparender receives the signed distance from yzsl to drsl. With the header order (drsl
        // 8, yzsl 9) that distance is -1.
        TableCellRenderer rdrYzsl = new Comparender(drslCol - yzslCol);
        tblDrkx.getColumnModel().getColumn(yzslCol).setCellRenderer(rdrYzsl);

        tmZlmx.setColumnClass(FRSL_COLUMN, Number.class);

        // fqdm is hidden, but ListSelListener passes it to rkkw.setRkWzlb.
        tblDrkx.setColWidth(fqdmCol, 0);
    }

    @Override
    protected JPanel jbInit(AbstractButton cmdSave) {
        JScrollPane pDrkx = new JScrollPane(tblDrkx);
        pDrkx.setMinimumSize(pDrkx.getPreferredSize());
        JScrollPane pZlxx = new JScrollPane(tblZlmx);

        pDrkx.setBorder(new TitledBorder("待入库项"));
        pZlxx.setBorder(new TitledBorder("托盘上所放物资信息"));

        ZCFixPanel rightPane = new ZCFixPanel();
        JLabel lbl = new JLabel(tmZlmx.getColumnName(FRSL_COLUMN) + "(N)");
        rightPane.addComToModel(lbl);
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
        lbl.setLabelFor(txtFrsl);
        rightPane.addComToModel(txtFrsl);
        // The location field appears only when the constructor left the cfwzxx column visible with
        // non-zero width. Otherwise txtCfwz stays empty and loads store an empty location.
        if (tblZlmx.getColumn(tmZlmx.getColumnName(FRWZ_COLUMN)).getWidth() > 0) {
            lbl = new JLabel(tmZlmx.getColumnName(FRWZ_COLUMN) + "(Z)");
            rightPane.addComToModel(lbl);
            lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
            lbl.setLabelFor(txtCfwz);
            rightPane.addComToModel(txtCfwz);
        }
        rightPane.newLine();
        rightPane.addComToModel(cmdDelete);
        rightPane.addComToModel(cmdLoad);
        rightPane.newLine();

        rightPane.addComToModel(pZlxx, 5, 1, 1);
        if ("1".equals(ClientUtil.getConfig("rkzlsc_show_zjrks"))) {
            rightPane.newLine();
            rightPane.addComToModel(lbl = new JLabel("可追加入库数"));
            rightPane.addComToModel(txtKzjrks, true);
            txtKzjrks.setToolTipText("在点击【确认】按钮后才更新");
        }
        // Bit 1 shows the immediate-execution checkbox, and a clear bit 2 unchecks it. Example: 3
        // shows it checked, 1 shows it unchecked, 2 hides it but leaves it checked, and 0 hides
        // and unchecks it.
        int config = ClientUtil.intValue(ClientUtil.getConfig("rkzlsc_zdzx_checkbox"));
        if ((config & 1) != 0) {
            chkExecuteImmediately.setText("确认后，即刻将新入库作业指令下发给控制系统(E)");
            chkExecuteImmediately.setMnemonic(ZCAction.getMnemonic(chkExecuteImmediately.getText()));
            rightPane.newLine();
            rightPane.addComToModel(chkExecuteImmediately, 5);
        }
        if ((config & 2) == 0) {
            chkExecuteImmediately.setSelected(false);
        }

        ///以下处理的是WCS的入口，只列出含“入”不含“出”的入口
        cbEntrances = AppContext.getWMCSEtranceComponent();
        // The entrance list is added to the rkkw pane only when AppContext supplies a non-empty
        // entrance combo.
        if (cbEntrances != null && cbEntrances.getItemCount() > 0) {
            JPanel entrancePane = new JPanel();
            entrancePane.add(lbl = new JLabel("托盘入库口:"));
            JList eLplst = lstEntrances = new JList(new DefaultListModel());
            for (int i = 0; i < cbEntrances.getItemCount(); ++i) {
                String oneEntrance = (String) cbEntrances.getItemAt(i);
                if (oneEntrance.indexOf('入') >= 0 && oneEntrance.indexOf('出') < 0) {
                    ((DefaultListModel) eLplst.getModel()).addElement(oneEntrance);
                }
            }
            entrancePane.add(eLplst);
            lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
            lbl.setLabelFor(cbEntrances);
            rkkw.getPane().addComToModel(entrancePane, 3);
        }
        ///结束添加上述UI
        ZCFixPanel mainPane = new ZCFixPanel();
        mainPane.addComToModel(pDrkx, 2, true);
        mainPane.newLine();
        mainPane.addComToModel(rightPane.getSubPane(), 1, 1, 1);
        mainPane.addComToModel(rkkw.getPane().getSubPane(), 1, 1, 3);

        rkkw.cmdForTpbhOnActionListener = cmdSave;

        TextFieldGroup tfg = new TextFieldGroup(new JComponent[0], cmdLoad);
        TableChecker.bindTable(tfg, tblDrkx);
        // Selecting the first row fires ListSelListener, which fills the suggested amount and sets
        // rkkw from that row.
        tblDrkx.changeSelection(0, 0, false, false);
        txtFrsl.enableInputMethods(false);
        txtFrsl.addFocusListener(TextFocusGainedListener.SINGLETON);
        txtFrsl.addActionListener(this);
        txtFrsl.putClientProperty("solrinixEnterDefault", Boolean.FALSE);
        if (txtBarcode != null) {
            txtBarcode.addActionListener(this);
            txtFrsl.putClientProperty("solrinixEnterDefault", Boolean.FALSE);
            txtBarcode.putClientProperty("solrinixEnterDefault", Boolean.FALSE);
        }

        return mainPane.getSubPane();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Enter in txtFrsl and Enter in txtBarcode are handled here and not passed on to the base
        // handler; every other source is.
        if (e.getSource() == txtFrsl) {
            addMaterialItem((ZCAction) cmdLoad.getAction());
        } else if (e.getSource() == txtBarcode) {
            String code = txtBarcode.getText().trim();
            if (code.length() > 0) {
                processScannedBarcode(txtBarcode, code);
                // The scanned text is selected, so the next scan replaces it instead of appending.
                txtBarcode.selectAll();
            }
        } else {
            super.actionPerformed(e);
        }
    }

    /**
     * A null cmdSave marks an automatic save from zdzrInternal or a scan. Such a save reports
     * problems in a message window rather than a dialog and skips the pick-out question. Returns
     * true only when the commit succeeded and no tblDrkx row has quantity left; callers then close
     * the window.
     */
    @Override
    public boolean save(final AbstractButton cmdSave) {
        if (tmZlmx.getRowCount() == 0) {
            ZCFixPanel.showMessageDialog(cmdSave, "请先通过装入按钮，记录放入托盘上的物资及其数量", 0);
            txtFrsl.requestFocus();
            return false;
        }
        String msg = null;
        boolean auto = cmdSave == null;
        // On a manual save with immediate execution checked, a location that is known to be
        // non-virtual and whose pallet was never picked out needs confirmation. A null virtual
        // flag skips the question.
        if (!auto && chkExecuteImmediately.isSelected() && Boolean.FALSE.equals(rkkw.getSfXnkw()) && !rkkw.hasPickOutSalver() && !ZCFixPanel.isSure(tblZlmx, "入库库位上的托盘没有取出过，是否确定不需要取出？")) {
            return false;
        }
        Object ckdm = rkkw.getCbCkdm().getSelectedItem();
        Vector dv = tmZlmx.getDataVector();
        WlRkzlItem[] zl = new WlRkzlItem[dv.size()];
        String tpbh = null, kwbh = null;
        for (int i = 0; i < dv.size(); ++i) {
            WlRkzlItem item = zl[i] = rowToInstance((Vector) dv.get(i));
            item.ckdm = ckdm;
            kwbh = item.kwbh;
            // The location and pallet come from rkkw when the item carries none. After the loop,
            // kwbh and tpbh hold the last item's values, which store, removeSelectedCell and the
            // kzjrks update use.
            if (ClientUtil.isNull(kwbh)) {
                kwbh = rkkw.getSelectedItem(auto);
                item.kwbh = kwbh;
                item.ykcs = rkkw.getTxtKcs().getText();
            }
            if (ClientUtil.isNull(tpbh = item.tpbh)) {
                tpbh = rkkw.getTpbh();
                // The pallet number is checked when one was typed or configuration makes it
                // mandatory. The checks are skipped for a virtual location.
                if (tpbh.length() > 0 || "1".equals(ClientUtil.getConfig("rkzl.tpbh.input"))) {
                    if (!Boolean.TRUE.equals(rkkw.getSfXnkw())) {
                        // Each check below overwrites msg, so the last failing one is reported. A
                        // repeat of the last pallet wins over an invalid number, which wins over a
                        // pallet already in stock; this stock check runs only with a barcode
                        // field.
                        if ((tpbh.length() == 0 || tpbh.equals(lastTpbh)) && txtBarcode != null && ClientUtil.checkHasAnyRecord("select 2 from kwjbxx where tpbh=? and zsl >0", tpbh)) {
                            msg = "库位上已有此托盘";
                        }
                        if (!ClientUtil.isValidSalverNo(tpbh)) {
                            msg = "您输入的托盘号不合要求";
                        }
                        if (tpbh.equals(lastTpbh)) {
                            msg = "最近一次已经确认入库了同一托盘号，请检查是否忘记输入实际托盘号";
                        }
                    }
                    if (msg != null) {
                        if (auto) {
                            ClientUtil.showMessageWindow(this, msg);
                        } else {
                            ZCFixPanel.showMessageDialog(cmdSave, msg, 0);
                        }
                        rkkw.getTxtTpbh().requestFocus();
                        return false;
                    }
                }
                item.tpbh = tpbh;
            }
        }
        ObjectFromServlet ofs = null;
        // Sends every item with the instruction table name from za in one request. The pallet
        // table is cleared only when the request succeeds.
        ofs = SecureAccesser.commitRequest(Catalog.YEWU_CPRKGL, Constant.OPR_GEN_RKZL, new Object[]{zl, za.getInstructionTable()});
        if (!ofs.isSuccess()) {
            msg = (String) ofs.getReturnedValue();
            if (auto) {
                ClientUtil.showMessageWindow(this, msg);
            } else {
                ZCFixPanel.showMessageDialog(this, msg);
            }
        } else { // 只有保存成功，才清除已装入的记录
            lastTpbh = tpbh;
            if (!auto && chkExecuteImmediately.isSelected() && Boolean.FALSE.equals(rkkw.getSfXnkw())) {
                // On success the returned value is the new instruction number, which is used as
                // the store instruction's id.
                Integer zlbh = (Integer) ofs.getReturnedValue();
                List kcxx = new ArrayList(zl.length);
                // kcxx 第一位是产品信息，按显示字段确定使用何字段
                int cpxxColumn = MATERIAL_ID_COLUMN_DRKX;
                String field = AppContext.fieldOnScreen;
                if (field != null && !field.equals("cpbh")) {
                    if ("cpgg3".equals(field)) {
                        cpxxColumn += 6;
                    } else if ("lpxx".equals(field)) {
                        cpxxColumn += 2;
                    } else if ("cpmc".equals(field)) {
                        cpxxColumn += 3;
                    } else if ("cpgg1".equals(field)) {
                        cpxxColumn += 4;
                    }
                }
                for (int i = 0; i < zl.length; ++i) {
                    List row = new ArrayList(6);
                    String cpxx = zl[i].cpbh;
                    // The product text comes from the matching tblDrkx row only when another field
                    // was chosen and that cell is non-empty. Otherwise the item's cpbh is kept.
                    if (cpxxColumn != MATERIAL_ID_COLUMN_DRKX) {
                        int rowDrkx = findDrkxRowById(zl[i].mxbh);
                        if (rowDrkx >= 0) {
                            String cpxx2 = (String) tmDrkx.getValueAt(rowDrkx, cpxxColumn);
                            if (cpxx2 != null && cpxx2.length() > 0) {
                                cpxx = cpxx2;
                            }
                        }
                    }
                    row.add(cpxx);
                    row.add(new BigDecimal(zl[i].sl));
                    // Quality, pzbh, today's date and a null are appended only when
                    // addNoDuplicatedItem returns true. Each row then holds the six entries the
                    // list was sized for.
                    if (ClientUtil.addNoDuplicatedItem(kcxx, row, 0)) {
                        row.add(za.getQuality());
                        row.add(zl[i].pzbh);
                        row.add(ObjectFactory.getToday());
                        row.add(null);
                    }
                }
                String entrance = zl[0].entrance;
                store(zlbh, "入库", ckdm, kwbh, tpbh, kcxx, auto);
            }
            // The pallet table, pallet number and barcode field are reset for the next pallet.
            // deleteFinishedLine then drops fully loaded tblDrkx rows.
            tmZlmx.setNumRows(0);
            rkkw.getTxtTpbh().setText(null);
            if (txtBarcode != null) {
                txtBarcode.setText(null);
            }
            rkkw.removeSelectedCell(kwbh);
            za.updateSomeField(null, null, null);
            deleteFinishedLine();
            txtFrsl.requestFocus();
            String kzjrks = txtKzjrks.getText();
            // A typed stock-count value is sent for the last item's warehouse and location, then
            // cleared.
            if (kzjrks.length() > 0) {
                txtKzjrks.setText(null);
                ClientUtil.updateKzjrksOfKwjbxx(this, ckdm, kwbh, kzjrks);
            }
        }
        if (ofs.isSuccess() && isAllFinished()) {
            return true;
        }
        return false;
    }

    /**
     * Builds "请追加：" followed by name=amount pairs separated by spaces, or returns null with no
     * rows loaded. For example, one row with cpmc "A" and amount 5, shown by cpmc, gives
     * "请追加：A=5".
     */
    @Override
    public String getMessageOnScreen(StockCell cell) {
        int n = tmZlmx.getRowCount();
        if (n == 0) {
            return null;
        }
        String field = AppContext.fieldOnScreen;
        int screeInfoColumn = this.MATERIAL_ID_COLUMN_DRKX;
        // 按显示字段确定使用何字段作为产品信息
        if (field != null && !field.equals("cpbh")) {
            if ("cpgg3".equals(field)) {
                screeInfoColumn += 6;
            } else if ("lpxx".equals(field)) {
                screeInfoColumn += 2;
            } else if ("cpmc".equals(field)) {
                screeInfoColumn += 3;
            } else if ("cpgg1".equals(field)) {
                screeInfoColumn += 4;
            }
        }
        StringBuffer info = new StringBuffer("请追加：");
        for (int r = 0; r < n; ++r) {
            Object cpms = "";
            // Uses the linked tblDrkx row's display field, falls back to cpbh when that cell is
            // empty, and leaves an empty name when no tblDrkx row has this mxbh.
            int rowDrkx = findDrkxRowById(tmZlmx.getValueAt(r, ROW_ID_COLUMN_ZLXX));
            if (rowDrkx >= 0) {
                String cpgg3 = (String) tmDrkx.getValueAt(rowDrkx, screeInfoColumn);
                if (cpgg3 != null && cpgg3.length() > 0) {
                    cpms = cpgg3;
                } else {
                    cpms = tmZlmx.getValueAt(r, MATERIAL_ID_COLUMN_ZLXX);
                }
            }
            if (r > 0) {
                info.append(' ');
            }
            info.append(cpms);
            info.append('=');
            info.append(tmZlmx.getValueAt(r, FRSL_COLUMN));
        }
        return info.toString();
    }

    /**
     * Walks the pallet rows from last to first, skipping rows whose dwzlCol cell is empty. The
     * double result is truncated to int.
     */
    @Override
    public int getWeightOfMaterial() {
        double weight = 0;
        RWTableModel tm = tmZlmx;
        for (int r = tm.getRowCount() - 1; r >= 0; --r) {
            int rowDrkx = findDrkxRowById(tm.getValueAt(r, ROW_ID_COLUMN_ZLXX));
            String dwzl = (String) tmDrkx.getValueAt(rowDrkx, dwzlCol);
            if (dwzl == null || dwzl.length() <= 0) {
                continue;
            }
            weight = Double.parseDouble(tmZlmx.getValueAt(r, FRSL_COLUMN).toString()) * Double.parseDouble(dwzl);
        }
        return (int) weight;
    }

    /**
     * Returns the largest dwgdCol value among the rows on the pallet, or 0 when every such cell is
     * empty. Values must parse as whole numbers.
     */
    @Override
    public int getHeightOfMaterial() {
        int maxHeight = 0;
        RWTableModel tm = tmZlmx;
        for (int r = tm.getRowCount() - 1; r >= 0; --r) {
            int rowDrkx = findDrkxRowById(tm.getValueAt(r, ROW_ID_COLUMN_ZLXX));
            String dwgd = (String) tmDrkx.getValueAt(rowDrkx, dwgdCol);
            if (dwgd == null || dwgd.length() <= 0) {
                continue;
            }
            maxHeight = Math.max(maxHeight, Integer.parseInt(dwgd));
        }
        return maxHeight;
    }

    /**
     * Returns the largest dwcdCol value among the rows on the pallet, or 0 when every such cell is
     * empty.
     */
    @Override
    public int getLengthOfMaterial() {
        int maxLength = 0;
        RWTableModel tm = tmZlmx;
        for (int r = tm.getRowCount() - 1; r >= 0; --r) {
            int rowDrkx = findDrkxRowById(tm.getValueAt(r, ROW_ID_COLUMN_ZLXX));
            String dwcd = (String) tmDrkx.getValueAt(rowDrkx, dwcdCol);
            if (dwcd == null || dwcd.length() <= 0) {
                continue;
            }
            maxLength = Math.max(maxLength, Integer.parseInt(dwcd));
        }
        return maxLength;
    }

    @Override
    public int getWidthOfMaterial() {
        return 0;
    }

    /**
     * Sends one instruction for the pallet with kcxx attached to the cell. 入库 and 拣选回库 use the
     * cell as the destination; every other type uses it as the source.
     */
    private void store(int zlbh, String zllx, Object ckdm, String kwbh, String tpbh, List kcxx, boolean auto) {
        Instruction inst = new Instruction(zlbh);
        inst.setType(zllx);
        inst.setCarrier(tpbh);
        StockCell targetCell = new StockCell(kwbh);
        if (zllx.equals("入库") || zllx.equals("拣选回库")) {
            inst.setTo(targetCell);
        } else {
            inst.setFrom(targetCell);
        }
        targetCell.setKcxx(kcxx);
        if (cbEntrances != null) {
            // The conveyor gets the entrance selected in lstEntrances, or the combo's selection
            // when the list is absent or has no selection.
            inst.setProducer((String) (lstEntrances != null && lstEntrances.getSelectedValue() != null
                    ? lstEntrances.getSelectedValue() : cbEntrances.getSelectedItem()));// 输送系统用入口名称
        }
        InstructionFacade instFasade = new InstructionFacade();
        instFasade.setInst(inst);
        instFasade.setTable(za.getInstructionTable());
        instFasade.setCkdm(ckdm);
        ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 2, instFasade);
        if (!ofs.isSuccess()) {
            String msg = (String) ofs.getReturnedValue();
            if (auto) {
                ClientUtil.showMessageWindow(this, msg);
            } else {
                ZCFixPanel.showMessageDialog(this, "执行入库指令时，\n" + msg);
            }
        }
    }

    @Override
    protected Object getNewData() {
        return null;
    }

    /**
     * Reads a pallet row by the zlxxHeader layout. pzbh comes from the ysdh cell before mxbh, zlzt
     * and jcbh come from the two cells after cpbh, and txm comes from the cell after floorno.
     */
    private WlRkzlItem rowToInstance(List rkzlItem) {
        WlRkzlItem an = new WlRkzlItem();
        an.pzbh = rkzlItem.get(ROW_ID_COLUMN_ZLXX - 1).toString(); // 明细编号前一列是运单号
        an.mxbh = rkzlItem.get(ROW_ID_COLUMN_ZLXX).toString();
        an.sl = rkzlItem.get(FRSL_COLUMN).toString();
        an.cpbh = rkzlItem.get(MATERIAL_ID_COLUMN_ZLXX).toString();
        an.zlzt = rkzlItem.get(MATERIAL_ID_COLUMN_ZLXX + 1).toString();
        an.jcbh = rkzlItem.get(MATERIAL_ID_COLUMN_ZLXX + 2).toString();
        an.cfwzxx = rkzlItem.get(FRWZ_COLUMN).toString();
        an.orderno = rkzlItem.get(ORDERNO_COLUMN_ZLXX).toString();
        an.buildno = rkzlItem.get(BUILDNO_COLUMN_ZLXX).toString();
        an.floorno = rkzlItem.get(FLOORNO_COLUMN_ZLXX).toString();
        an.lpxx = rkzlItem.get(LPXX_COLUMN_ZLXX).toString();
        an.txm = rkzlItem.get(FLOORNO_COLUMN_ZLXX + 1).toString();
        return an;
    }

    /**
     * Walks backward so that removing a row does not shift rows not yet visited. Afterwards the
     * first remaining row is selected again if nothing is selected.
     */
    private void deleteFinishedLine() {
        for (int row = tblDrkx.getRowCount() - 1; row >= 0; --row) {
            // A row is dropped only when it has nothing left and its drsl is positive. Rows with
            // zero or negative drsl stay.
            if (getRemainder(row).doubleValue() <= 0 && ClientUtil.doubleValue(tblDrkx.getValueAt(row, drslCol)) > 0) {
                tmDrkx.removeRow(row); // 有待入数量才删除
            }
        }
        if (tblDrkx.getRowCount() > 0 && tblDrkx.getSelectedRow() < 0) {
            tblDrkx.changeSelection(0, 0, false, false);
        }
    }

    /**
     * True when no row has a positive remainder, which includes an empty table.
     */
    private boolean isAllFinished() {
        boolean ok = true;
        for (int row = 0; row < tblDrkx.getRowCount(); ++row) {
            if (getRemainder(row).doubleValue() > 0) {
                ok = false;
                break;
            }
        }
        return ok;
    }

    /**
     * drsl minus yzsl, both read as decimal text. For example, drsl "10" and yzsl "4" give 6.
     */
    private BigDecimal getRemainder(int row) {
        return new BigDecimal((String) tblDrkx.getValueAt(row, drslCol)).subtract(new BigDecimal((String) tblDrkx.getValueAt(row, yzslCol)));
    }

    /**
     * Loads the computed amount for each selected tblDrkx row, then moves focus to the next likely
     * input: barcode, pallet field, tblDrkx or save.
     */
    public void addMaterialItem(ZCAction action) {
        int[] selectedRows = tblDrkx.getSelectedRows();
        if (selectedRows.length == 0) {
            return;
        }
        String frslString = txtFrsl.getText().trim();
        BigDecimal frsl = null;
        BigDecimal frjs = null;
        // An empty field loads each row's full remainder. A single selection asks for confirmation
        // first.
        if (frslString.length() == 0) {
            if (selectedRows.length == 1 && !ZCFixPanel.isSure(txtFrsl, "是否确定装入数量就是剩余未装的数量？")) {
                return;
            }
        } else if (StringKit.notNumber(frslString)) {
            int index[] = new int[1];
            int numberStart = StringKit.searchNumberStr(frslString, index, true);
            if (numberStart >= index[0]) {
                ZCFixPanel.showMessageDialog(txtFrsl, "不是有效数字");
                return;
            }
            if (numberStart != 0) { // 前面肯定是非数字文字
                ZCFixPanel.showMessageDialog(txtFrsl, "输入的字符串前面必须是数字");
                return;
            }
            frjs = new BigDecimal(frslString.substring(numberStart, index[0]));//提出这个数字
            numberStart = StringKit.searchNumberStr(frslString, index, true);//搜索下一个数字
            if (numberStart < index[0]) {
                frsl = new BigDecimal(frslString.substring(numberStart, index[0]));//第二个数字
            } else {
                frsl = StringKit.ZERO;
            }
        } else {
            frsl = new BigDecimal(frslString);
        }
        for (int drkxRowIndex : selectedRows) {
            BigDecimal amountLeft = getRemainder(drkxRowIndex);
            BigDecimal amount;
            if (frsl != null) {// 有设置数量
                if (frjs != null) {// 有设置件数
                    try {
                        // Pieces are multiplied by the row's jzl, or used as the amount when jzl
                        // does not parse. For example, numbers 3 and 2 with jzl 10 give 3*10+2=32;
                        // a single 3 gives 30.
                        BigDecimal jzl = new BigDecimal(tmDrkx.getValueAt(drkxRowIndex, jzlCol).toString());
                        amount = frjs.multiply(jzl);
                    } catch (Exception e) {
                        amount = frjs;
                    }
                    if (frsl != StringKit.ZERO) {// 只有一个数时不加零头
                        amount = amount.add(frsl);
                    }
                } else {
                    amount = frsl;
                }
            } else {
                amount = amountLeft;
            }
            // A zero amount is skipped, and the cap by remainder applies only to rows with
            // positive drsl.
            if (amount.doubleValue() == 0) {
                continue;
            }
            if (amount.compareTo(amountLeft) > 0 && ClientUtil.doubleValue(tblDrkx.getValueAt(drkxRowIndex, drslCol)) > 0) {
                ZCFixPanel.showMessageDialog(this, "放入数量过大，只剩 " + amountLeft + " 未放入");
                txtFrsl.requestFocus();
                return;
            }
            int zlxxRow = findZlxxRowById(tmDrkx.getValueAt(drkxRowIndex, ROW_ID_COLUMN_DRKX));
            // A negative amount only reduces an existing pallet row and is skipped if the row
            // would drop below zero.
            if (amount.signum() < 0 && (zlxxRow < 0 || new BigDecimal(tmZlmx.getValueAt(zlxxRow, FRSL_COLUMN).toString()).add(amount).signum() < 0)) {
                continue;
            }
            // The cell before mxbh in tblDrkx is ysdh, which addZlxx stores in the pallet row's
            // ysdh cell and rowToInstance reads as pzbh.
            addZlxx(
                    tmDrkx.getValueAt(drkxRowIndex, ROW_ID_COLUMN_DRKX - 1),
                    tmDrkx.getValueAt(drkxRowIndex, ROW_ID_COLUMN_DRKX),
                    tmDrkx.getValueAt(drkxRowIndex, MATERIAL_ID_COLUMN_DRKX),
                    amount, txtCfwz.getText().trim(),
                    tmDrkx.getValueAt(drkxRowIndex, ZLZT_COLUMN_DRKX),
                    tmDrkx.getValueAt(drkxRowIndex, LPXX_COLUMN_DRKX),
                    tmDrkx.getValueAt(drkxRowIndex, ORDERNO_COLUMN_DRKX),
                    tmDrkx.getValueAt(drkxRowIndex, BUILDNO_COLUMN_DRKX),
                    tmDrkx.getValueAt(drkxRowIndex, FLOORNO_COLUMN_DRKX),
                    tmDrkx.getValueAt(drkxRowIndex, txmCol));
            updateDrkxRow(amount, drkxRowIndex);
        }
        if (txtBarcode != null) {
            txtBarcode.requestFocus();
        } else if (rkkw.getTxtTpbh() != null && rkkw.getTxtTpbh().getParent() != null
                && rkkw.getTxtTpbh().isVisible() && rkkw.getTxtTpbh().isEnabled()) {
            rkkw.getTxtTpbh().requestFocus();
        } else if (tblDrkx.getRowCount() > 1 && !isAllFinished()) {
            tblDrkx.requestFocus();
        } else if (cmdSave.isEnabled()) {
            cmdSave.requestFocus();
        }
        txtCfwz.setText(null);
    }

    /**
     * Keeps one pallet row per detail id. A first load creates the row, placing each value at its
     * column index, and later loads add to its amount. The touched row is added to the pallet
     * table's selection.
     */
    private void addZlxx(Object rkdh, Object detailID, Object wzdm, BigDecimal quantity, String cfwzxx, Object zlzt, Object lpxx, Object orderno, Object buildno, Object floorno, Object txm) {
        int zlxxRow = findZlxxRowById(detailID);
        if (zlxxRow < 0) {
            if (quantity.signum() < 0) {
                return;
            }
            Vector rowData = new Vector(tmZlmx.getColumnCount());
            rowData.setSize(tmZlmx.getColumnCount());
            rowData.set(MATERIAL_ID_COLUMN_ZLXX, wzdm);
            rowData.set(ROW_ID_COLUMN_ZLXX - 1, rkdh);
            rowData.set(ROW_ID_COLUMN_ZLXX, detailID);
            rowData.set(FRSL_COLUMN, quantity.toString());
            rowData.set(FRWZ_COLUMN, cfwzxx);
            rowData.set(ZLZT_COLUMN_ZLXX, zlzt);
            rowData.set(LPXX_COLUMN_ZLXX, lpxx);
            rowData.set(ORDERNO_COLUMN_ZLXX, orderno);
            rowData.set(BUILDNO_COLUMN_ZLXX, buildno);
            rowData.set(FLOORNO_COLUMN_ZLXX, floorno);
            rowData.set(FLOORNO_COLUMN_ZLXX + 1, txm);
            tmZlmx.addRow(rowData);
            tblZlmx.addRowSelectionInterval(tblZlmx.getRowCount() - 1, tblZlmx.getRowCount() - 1);
        } else {
            BigDecimal old = new BigDecimal((String) tmZlmx.getValueAt(zlxxRow, FRSL_COLUMN));
            BigDecimal nw = old.add(quantity);
            // A change that would make the total negative is dropped without any message.
            if (nw.signum() < 0) {
                return;
            }
            tmZlmx.setValueAt(nw.toString(), zlxxRow, FRSL_COLUMN);
            if (!tblZlmx.isRowSelected(zlxxRow)) {
                tblZlmx.addRowSelectionInterval(zlxxRow, zlxxRow);
            }
        }
    }

    /**
     * Searches from the last row up and returns -1 when no row has this id. Values are compared
     * with equals.
     */
    private int findZlxxRowById(Object id) {
        int index = tmZlmx.getRowCount() - 1;
        while (index >= 0 && !tmZlmx.getValueAt(index, ROW_ID_COLUMN_ZLXX).equals(id)) {
            index--;
        }
        return index;
    }

    /**
     * Adds bhsl, which is negative for deletions, to yzsl and clears txtFrsl. If the row still has
     * quantity left, a new suggestion is filled in.
     */
    private void updateDrkxRow(BigDecimal bhsl, int row) {
        BigDecimal sl = new BigDecimal(tblDrkx.getValueAt(row, yzslCol).toString()).add(bhsl);
        tblDrkx.setValueAt(sl.toString(), row, yzslCol);
        txtFrsl.setText("");
        BigDecimal remainder = getRemainder(row);
        if (remainder.doubleValue() > 0) {
            // Suggests the smaller of remainder and last amount, or the remainder after a
            // deletion. For example, drsl 10 with 4 just loaded leaves 6, so 4 is suggested again.
            fillCountAndAmount(remainder.compareTo(bhsl) < 0 ? remainder : bhsl.doubleValue() < 0 ? remainder : bhsl);
            txtFrsl.selectAll();
            txtFrsl.requestFocus();
        } else {
            tblDrkx.requestFocus();
        }
        // Once rkkw has fetched locations, a config value of "1" asks whether to clear them and
        // "2" clears them without asking. Any other value keeps them.
        if (rkkw.hasFetchedAnyCells()) {
            String configForClear = ClientUtil.getConfig("rkzlsc_clrCellOnMaterialChange");
            if ("1".equals(configForClear) && ZCFixPanel.isSure(tblZlmx, "待放入托盘的物资发生改变，之前提取的入库库位可能不满足要求，\n是否清空带出的入库库位？")) {
                rkkw.clear();
            } else if ("2".equals(configForClear)) {
                rkkw.clear();
            }
        }
    }

    private int findDrkxRowById(Object id) {
        int index = tmDrkx.getRowCount() - 1;
        while (index >= 0 && !tmDrkx.getValueAt(index, ROW_ID_COLUMN_DRKX).equals(id)) {
            index--;
        }
        return index;
    }

    /**
     * Does nothing with several rows selected or nothing left. When tpxl is positive, the
     * suggestion is capped at a full pallet, jzl*tpxl, or else rounded down to whole pieces.
     * Example: jzl 12, tpxl 5 and 100 left give 60; 50 left gives 4*12=48. An empty jzl counts as
     * 1.
     */
    private void fillCountAndAmount(BigDecimal amountLeft) {
        if (tblDrkx.getSelectedRows().length > 1 || amountLeft.doubleValue() <= 0) {
            return; //多选时不要这个数量
        }
        if (tpxlCol >= 0) {
            int row = tblDrkx.getSelectedRow();
            int tpxl = ClientUtil.intValue((String) tblDrkx.getValueAt(row, tpxlCol));
            if (tpxl > 0) {
                String jzlString = (String) tblDrkx.getValueAt(row, jzlCol);
                double jzl = (jzlString.length() == 0) ? 1 : ClientUtil.doubleValue(jzlString);
                double left = amountLeft.doubleValue();
                if (jzl * tpxl < left) {
                    amountLeft = new BigDecimal(BigDecimal.valueOf(jzl).multiply(BigDecimal.valueOf(tpxl)).stripTrailingZeros().toPlainString());
                } else if (jzl > 1 && left > jzl) { // 取整件数
                    amountLeft = new BigDecimal(BigDecimal.valueOf(jzl).multiply(BigDecimal.valueOf((int) (left / jzl))).stripTrailingZeros().toPlainString());
                }
            }
        }
        txtFrsl.setText(amountLeft.toString());
    }

    // 待入库项选择改变后在这里集中处理
    class ListSelListener implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Ignores intermediate events, so each finished selection change is handled once.
            if (e.getValueIsAdjusting()) {
                return;
            }
            int selectedRow = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
            RkzlScPane.this.txtFrsl.setText(null);
            if (selectedRow != -1) {
                int[] selectedRows = RkzlScPane.this.tblDrkx.getSelectedRows();
                if (selectedRows.length == 1) {
                    RkzlScPane.this.fillCountAndAmount(RkzlScPane.this.getRemainder(selectedRow));
                }
                // rkkw takes its warehouse from the hidden cfck cell, its category from fqdm, and
                // its product from cpbh and the zlzt cell after it.
                RkzlScPane.this.rkkw.setCkdm(RkzlScPane.this.tmDrkx.getValueAt(selectedRow, RkzlScPane.this.tmDrkx.findColumn("cfck")));
                RkzlScPane.this.rkkw.setRkWzlb(RkzlScPane.this.tblDrkx.getValueAt(selectedRow, fqdmCol));
                RkzlScPane.this.rkkw.setDcfwz((String) RkzlScPane.this.tblDrkx.getValueAt(selectedRow, MATERIAL_ID_COLUMN_DRKX),
                        (String) RkzlScPane.this.tmDrkx.getValueAt(selectedRow, MATERIAL_ID_COLUMN_DRKX + 1));
                RkzlScPane.this.tblZlmx.clearSelection();

                // The pallet rows of every selected tblDrkx row are selected, so pressing Delete
                // next removes what belongs to those rows.
                for (int i = 0; i < selectedRows.length; ++i) {
                    selectedRow = selectedRows[i];
                    int rowOfZlxx = findZlxxRowById(RkzlScPane.this.tmDrkx.getValueAt(selectedRow, RkzlScPane.this.ROW_ID_COLUMN_DRKX));
                    if (rowOfZlxx >= 0) {
                        RkzlScPane.this.tblZlmx.addRowSelectionInterval(rowOfZlxx, rowOfZlxx);
                    }
                }
            } else {
                // With no selection, rkkw's locations and product are cleared.
                RkzlScPane.this.rkkw.clear();
                RkzlScPane.this.rkkw.setDcfwz("", "");
            }
        }
    }

    public void delZlxx(ZCAction action) {
        int[] selectedRows = tblZlmx.getSelectedRows();
        for (int i = 0; i < selectedRows.length; ++i) {
            // Selected rows come in ascending order, and each removal shifts later rows up, so the
            // i-th removal is offset by i. For example, selection {1, 3, 4} removes rows 1, 2, 2.
            int row = selectedRows[i] - i;
            int drkxRowIndex = findDrkxRowById(tmZlmx.getValueAt(row, ROW_ID_COLUMN_ZLXX));
            // The amount is returned to its tblDrkx row before the pallet row is removed.
            BigDecimal bhsl = (new BigDecimal(tmZlmx.getValueAt(row, FRSL_COLUMN).toString())).negate();
            updateDrkxRow(bhsl, drkxRowIndex);
            tmZlmx.removeRow(row);
        }
    }

    /**
     * Declining the confirmation disables cmdZdzr instead of leaving it available.
     */
    public void zdzr(ZCAction action) {
        if (!ZCFixPanel.isSure(cmdZdzr, "确定要将所有未装完物资全部装入相对应的最近存放库位吗？")) {
            cmdZdzr.setEnabled(false);
            txtFrsl.requestFocus();
            return;
        }
        zdzrInternal(true);
    }

    /**
     * Loads every tblDrkx row whose zjcfkw cell (the one after mxbh) is non-empty and equal to the
     * first such row's value, then saves automatically. If the save commits but rows remain, it
     * repeats for the next location group.
     */
    private void zdzrInternal(boolean first) {
        String kwbh = null;
        String rkkwbh = null;
        for (int row = 0; row < tmDrkx.getRowCount(); ++row) {
            // Changing the selection fires ListSelListener, which fills txtFrsl with the
            // suggestion that addMaterialItem then loads.
            tblDrkx.changeSelection(row, drslCol, false, false);
            String thisKwbh = (String) tmDrkx.getValueAt(row, ROW_ID_COLUMN_DRKX + 1);
            if (thisKwbh.length() != 0 && (kwbh == null || kwbh.equals(thisKwbh))
                    && cmdLoad.isEnabled()) {
                addMaterialItem(null);
                if (kwbh == null) {
                    kwbh = thisKwbh;
                    // rkkw is asked once, for the first group's location. An empty answer stops
                    // loading, and nothing is saved.
                    rkkwbh = rkkw.getSelectedItem(thisKwbh);
                    if (rkkwbh.length() == 0) {
                        break;
                    }
                }
            }
        }
        if (rkkwbh != null && rkkwbh.length() > 0) {
            if (save(null)) {
                SwingUtilities.getWindowAncestor(this).dispose();
            } else if (lastSaveIsSuccess) {
                zdzrInternal(false);
            }
        } else if (first) {
            ZCFixPanel.showMessageDialog(this, "没有装入到任何库位，请检查对应库位是否被锁定。");
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        openScanner();
    }

    private void openScanner() {
        try {
            // A connected wireless scanner unchecks immediate execution; a failure to link only
            // shows its message.
            if (ClientUtil.linkWirelessScannerTo(this)) // 扫描枪连接成功，就不再即刻下发
            {
                chkExecuteImmediately.setSelected(false);
            }
        } catch (Exception ex) {
            ZCFixPanel.showMessageDialog(getParent(), ex.getMessage());
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        ClientUtil.removeWirelessScannerLinkTo(this);
    }

    /**
     * Decodes the scanned bytes with the platform charset and trims them before handling.
     */
    @Override
    public void processCode(byte[] codeBuffer, final int begin, int count) {
        String code = new String(codeBuffer, begin, count).trim();
        processScannedBarcode(this, code);
    }

    private void processScannedBarcode(Component trigger, String code) {
        // A valid pallet number goes into the pallet field and leads to an automatic save. If an
        // amount is pending while nothing is loaded yet, the user is asked to load first.
        if (ClientUtil.isValidSalverNo(code)) {
            rkkw.getTxtTpbh().setText(code);
            if (ClientUtil.doubleValue(txtFrsl.getText()) > 0) {
                if (cmdLoad.isEnabled()) {
                    if (tmZlmx.getRowCount() == 0) {
                        ZCFixPanel.showMessageDialog(trigger, "请先装入放入托盘的所有物资后再扫描确认托盘号");
                        txtFrsl.requestFocus();
                        return;
                    }
                } else {
                    txtFrsl.requestFocus();
                }
            } else {
                tblDrkx.requestFocus();
            }
            if (cmdSave.isEnabled()) {
                // A true result means every tblDrkx row is fully loaded, so the window is closed.
                if (save(null)) {
                    SwingUtilities.getWindowAncestor(this).dispose();
                }
            }
        } else if (txmCol >= 0) {
            // Any other code selects the last tblDrkx row whose txm equals it and moves focus to
            // the amount. When no row matches, the selection is cleared.
            int row = tmDrkx.getRowCount() - 1;
            for (; row >= 0; --row) {
                Object txm = tmDrkx.getValueAt(row, txmCol);
                if (code.equals(txm)) {
                    break;
                }
            }
            if (row >= 0) {
                if (!tblDrkx.isRowSelected(row)) {
                    tblDrkx.changeSelection(row, txmCol, false, false);
                }
                txtFrsl.requestFocus();
                return;
            }
            if (tblDrkx.getSelectedRowCount() > 0) {
                tblDrkx.clearSelection();
            }
        }
    }
}
