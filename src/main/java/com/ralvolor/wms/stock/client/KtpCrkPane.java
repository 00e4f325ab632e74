/*
 * Swing pane for empty-pallet store and retrieve instructions kept in the qtzl table: it lists
 * them, creates and edits them, and dispatches them. New instructions are built in InsertPane.
 * Store mode takes one pallet code, typed or scanned. Retrieve mode lists stocked cells from
 * v_kctp and builds one Qtzl for each ticked row. Both modes submit through request(1, ...) and
 * then refresh the list. executeSelectedInst turns the selected row into an Instruction plus an
 * InstructionFacade for executeInst, and finishBack marks return-to-store status done on the
 * server. The two ExecuteActions made in getOtherCommands are shared state: executeSelectedInst
 * tells the direction by comparing against actionStore.
 */
package com.ralvolor.wms.stock.client;

import com.usun.swing.table.BooleanCellEditor;
import com.usun.swing.table.BooleanCellRenderer;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.stock.data.Qtzl;
import com.ralvolor.wms.sys.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.scanner.BarCodeReceiver;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.RowIndexTable;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * 空托盘出入库作业
 */
public class KtpCrkPane extends InstMainPane implements InstructionExecutable {

    // 入库
    private static final String TYPE_STORE = "1";
    // 整盘出库
    private static final String TYPE_RETRIEVE = "0";

    /**
     * One renderer instance serves three places: the lx column, the option labels in doAdd and,
     * through copy(), the lx query combo. So the dialog text always matches the column display.
     */
    private final ZCRenderer rdrLx = new ZCRenderer("入库", "出库");

    /**
     * Assigned in getOtherCommands; executeSelectedInst compares the incoming action to this field
     * by identity, so any other action is treated as a retrieve.
     */
    private ExecuteAction actionStore;

    private ExecuteAction actionRetrieve;

    /**
     * The ComboItem entries pair a column key with its caption. "qtzl" and the flag array are
     * handed to InstMainPane.
     */
    public KtpCrkPane() {
        super(new Object[]{
                "zlbh", "zt", "lx", new ComboItem("ckdm", "仓库"), "kwbh", "tpbh", new ComboItem("hkzt", "回库状态"), "scsj", "wcsj", "ykcs", new ComboItem("sl", "托盘数量"), "czr"
        }, "qtzl", new boolean[]{true, true, true, true, true, true}, "");
        setColumnRenderer("zt", ObjectFactory.createZtRenderer());
        setColumnRenderer("lx", rdrLx);
        setColumnRenderer("hkzt", ObjectFactory.createZtRenderer());
        ClientUtil.setCkbhColumnCellRenderer(KtpCrkPane.this, "ckdm");
        setCatalog(Catalog.YEWU_CKCZ);
        setOpr(com.ralvolor.wms.stock.data.Constant.OPR_MT_QT_ZL);
        // The default filter is built in two steps: a user filter on czr is appended to an empty
        // string, then a warehouse filter on ckdm is appended to that result. orderFilter then
        // lists the newest instructions first.
        defaultFilter = ClientUtil.appendBgckFilter(ClientUtil.appendYhmFilter("", "czr"), "ckdm");
        orderFilter = "ORDER BY scsj DESC";
        // 去掉中间分隔条
        centerPane.setDividerSize(0);
    }

    @Override
    protected void doAdd() {
        // The first two labels come from rdrLx, and the third is the look-and-feel cancel text.
        // YES_OPTION (index 0) means store and NO_OPTION (index 1) means retrieve. Cancel or
        // closing the dialog (CLOSED_OPTION) returns before anything opens.
        final String actionStore = (String) rdrLx.getShow(TYPE_STORE);
        final String actionRetrieve = (String) rdrLx.getShow(TYPE_RETRIEVE);
        String[] options = {actionStore, actionRetrieve, UIManager.getString("OptionPane.cancelButtonText")};
        int option = JOptionPane.showOptionDialog(this, "请选择作业类型", getReportTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        if (option != JOptionPane.YES_OPTION && option != JOptionPane.NO_OPTION) {
            return;
        }
        final String type = option == JOptionPane.YES_OPTION ? TYPE_STORE : TYPE_RETRIEVE;
        ZCFixPanel.showWithDialog(this, getInsertTitle(), false, new InsertPane(type));
    }

    @Override
    protected void doModify() {
        // Only store instructions can be edited. zlbh, ckdm and kwbh are copied into a Qtzl, and
        // UpdatePane sends that Qtzl back keyed on zlbh.
        if (!checkSelectedUpdatable()) {
            return;
        }
        if (!TYPE_STORE.equals(getValueAtSelected("lx"))) {
            ZCFixPanel.showMessageDialog(this, "只能修改入库指令");
            return;
        }
        Qtzl old = new Qtzl();
        old.zlbh = getStringValueAtSelected("zlbh");
        old.ckdm = getValueAtSelected("ckdm");
        old.kwbh = getStringValueAtSelected("kwbh");
        ZCFixPanel.showWithDialog(this, getUpdateTitle(), true, new UpdatePane(old));
    }

    @Override
    protected Action[] getOtherCommands() {
        // Both actions start disabled, and this method stores them into the fields that
        // executeSelectedInst later compares against.
        Action[] ret = new Action[2];
        ret[0] = actionRetrieve = new ExecuteAction(this, "取出(Z)");
        ret[1] = actionStore = new ExecuteAction(this, "送入(H)");
        actionRetrieve.setEnabled(false);
        actionStore.setEnabled(false);
        return ret;
    }

    @Override
    protected QueryPane getQueryPane() {
        QueryPane qp = super.getQueryPane();
        int fill = GridBagConstraints.NONE;
        // The combo gets a copy of rdrLx so it does not share the column renderer instance. The
        // kwbh and tpbh filters offer only equality.
        qp.addQueryItem(createQueryItem("lx", new ZCComboBox(rdrLx.copy()), (byte) 0), true, fill);

        QueryItem qi = createQueryItem("kwbh", new FilterComp(new ComboItem[]{FilterComp.EQUAL}), (byte) 0, 3);
        qp.addQueryItem(qi);
        qi = createQueryItem("tpbh", new FilterComp(new ComboItem[]{FilterComp.EQUAL}), (byte) 0, 3);
        qp.addQueryItem(qi);
        return qp;
    }

    @Override
    public void executeSelectedInst(Action action) {
        // back is true only for actionStore. When sending in, the status column depends on lx: a
        // store row is checked on zt and a retrieve row on hkzt. An empty value means nothing is
        // pending. For example, a retrieve row whose hkzt is "" is rejected with 无需送入.
        boolean back = (action == actionStore);
        String field;
        Object fieldValue;
        if (back) {
            field = TYPE_STORE.equals(getValueAtSelected("lx")) ? "zt" : "hkzt";
            fieldValue = getValueAtSelected(field);
            if ("".equals(fieldValue)) {
                ZCFixPanel.showMessageDialog(this, "无需送入");
                return;
            }
            if (Instruction.FINISHED.equals(fieldValue)) {
                ZCFixPanel.showMessageDialog(this, "已经送入");
                return;
            }
        } else {
            // Retrieval is allowed only on retrieve rows whose zt is not FINISHED.
            if (TYPE_STORE.equals(getValueAtSelected("lx"))) {
                ZCFixPanel.showMessageDialog(this, "不能在入库指令上安排出库作业");
                return;
            }
            field = "zt";
            if (Instruction.FINISHED.equals(getValueAtSelected(field))) {
                ZCFixPanel.showMessageDialog(this, "不允许下发已完成的指令");
                return;
            }
        }
        Instruction inst = new Instruction();
        // zlbh must parse as an int, otherwise Integer.parseInt throws NumberFormatException.
        inst.setNo(Integer.parseInt(getStringValueAtSelected("zlbh")));
        inst.setType(back ? "入库" : "整盘出库");
        System.out.println("出入库类型：" + inst.getType());
        inst.setCarrier(getStringValueAtSelected("tpbh"));
        // The same cell is the destination when storing and the source when retrieving.
        StockCell targetCell = new StockCell((String) getValueAtSelected("kwbh"));
        // pai is the first two characters of kwbh read as an int, so "051203" gives 5. A kwbh
        // shorter than two characters or starting with non-digits throws.
        int pai = Integer.parseInt(getValueAtSelected("kwbh").toString().substring(0, 2));
        if (back) {
            inst.setTo(targetCell);
        } else {
            inst.setFrom(targetCell);
        }
        // 库位上的库存信息
        List kcxx = new ArrayList(1);
        List row = new ArrayList(6);
        row.add("空托盘");
        // sl must be a String that BigDecimal can parse, otherwise NumberFormatException.
        Number sl = new BigDecimal((String) getValueAtSelected("sl"));
        row.add(sl);
        row.add("2");
        row.add(getStringValueAtSelected("zlbh"));
        row.add(getStringValueAtSelected("scsj"));
        row.add(null);
        kcxx.add(row);
        targetCell.setKcxx(kcxx);

        InstructionFacade instFasade = new InstructionFacade();
        instFasade.setTable(tableList);
        // The facade receives the column the checks above used, zt or hkzt, together with the
        // table and the warehouse.
        instFasade.setStatusColumn(field);
        instFasade.setInst(inst);
        instFasade.setCkdm(getValueAtSelected("ckdm"));
        // When pai is 12 or less and the entrance is not "Z-2楼出库口", emptySalvers is the row
        // quantity narrowed to short, so sl 7 gives 7. Otherwise it is 0, except for the four
        // listed GD entrances, which give 1. For example, pai 15 at "GD14出库口" gives 1.
        if ((pai <= 12) && !"Z-2楼出库口".equals(AppContext.getSelectedEntrance())) {
            inst.emptySalvers = sl.shortValue();
        } else {
            inst.emptySalvers = 0;
            if ("GD11出库口".equals(AppContext
                    .getSelectedEntrance())
                    || "GD14出库口".equals(AppContext
                    .getSelectedEntrance())
                    || "GD16出库口".equals(AppContext
                    .getSelectedEntrance())
                    || "GD19出库口".equals(AppContext
                    .getSelectedEntrance())) {
                inst.emptySalvers = 1;
            }
        }
        executeInst(instFasade);
    }

    /**
     * The request is refused when isCellsValueIn reports the selected hkzt cells as FINISHED, or
     * as "" (nothing to return). After confirmation, request 6 with sub-operation 5 sends the row
     * instruction numbers, the table and the column "hkzt". On success the rows are removed
     * locally instead of the list being reloaded.
     */
    public void finishBack(ZCAction action) {
        int[] selectedRows = getSelectedRows();
        if (isCellsValueIn(selectedRows, findColumn("hkzt"), new Object[]{Instruction.FINISHED})) {
            ZCFixPanel.showMessageDialog(this, "不能标示完成已经执行完成的指令");
            return;
        }
        if (isCellsValueIn(selectedRows, findColumn("hkzt"), new Object[]{""})) {
            ZCFixPanel.showMessageDialog(this, "无需送回");
            return;
        }
        if (!ZCFixPanel.isSure(this, "确定选中的" + selectedRows.length + "条指令都执行完成了吗？")) {
            return;
        }
        ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 6, new Object[]{new Integer(5),
                getInstructionsNoOfRows(selectedRows), tableList, "hkzt"});
        if (SecureAccesser.isSuccess(ofs, KtpCrkPane.this)) {
            mainTableModel.removeRows(selectedRows);
        }
    }

    /**
     * 新增入库或出库指令的面板
     */
    class InsertPane extends EditPaneRoot implements BarCodeReceiver, ItemListener {

        /**
         * Supplies the warehouse combo, the cell combo, the pallet field and the line/column/layer
         * query items used below.
         */
        private final Rkkw rkkw = new Rkkw(null, null);

        /**
         * Accepts integers from 1 to 9999, six columns wide.
         */
        private final JTextField txtSl = new ZCIntTextField(1L, 9999L, 6);

        /**
         * Read-only field used in retrieve mode to show the summed stock of the selected table
         * rows.
         */
        private final JTextField lblZsl = new JTextField();

        /**
         * Columns: tick, kwbh, tpbh, sl (editable) and a last column that loadRetreivableCells
         * fills from sl a second time. That last column holds the stock count used as the cap on
         * sl.
         */
        private RWTableModel tmKckw;

        private RowIndexTable tblKckw;

        private QueryPane qp;

        private JButton cmdFetchOutCells;

        private final String type;

        /**
         * Store mode links the wireless scanner so scans fill the pallet field. Retrieve mode
         * disables the pallet and quantity fields because those values come from the table.
         */
        InsertPane(String type) {
            this.type = type;
            final boolean store = TYPE_STORE.equals(type);
            if (store) {
                openScanner();
            } else {
                rkkw.getTxtTpbh().setEnabled(false);
                txtSl.setEnabled(false);
            }
            rkkw.clear();
        }

        @Override
        protected boolean closeAction() {
            // The scanner link is removed first. Then, if config row ktpcrk.lx has dqz "1", a
            // config request with operation 2 resets it to 0. The method returns true in every
            // case.
            super.closeAction();
            closeScanner(); // codes scanned after the form is closed no longer store pallets
            if (ClientUtil.getSingleField
                    ("select dqz from sys_config where id_pzx='ktpcrk.lx'", null).equals("1")) {
                Map data = new HashMap();
                data.put("ID_pzx", "ktpcrk.lx");
                data.put("dqz", 0);
                final Object[] os = new Object[3];
                os[0] = 2;
                os[1] = data;
                SecureAccesser.commitRequest(Catalog.YEWU_SYS, Constant.OPR_MT_CONFIG, os);
            }
            return true;
        }

        @Override
        public boolean save(AbstractButton cmdSave) {
            // In store mode, a non-empty pallet number must pass isValidSalverNo. An empty one is
            // refused only when config rkzl.tpbh.input equals "1". An empty data list returns
            // false without any request.
            final String tpbh = rkkw.getTpbh();
            if (TYPE_STORE.equals(type)) {
                if (tpbh.length() != 0 && !ClientUtil.isValidSalverNo(tpbh)) {
                    ZCFixPanel.showMessageDialog(this, "您输入的托盘号不合要求");
                    rkkw.getTxtTpbh().requestFocus();
                    return false;
                }
                if (tpbh.length() == 0 && TYPE_STORE.equals(ClientUtil.getConfig("rkzl.tpbh.input"))) {
                    ZCFixPanel.showMessageDialog(this, "请输入托盘条码");
                    rkkw.getTxtTpbh().requestFocus();
                    return false;
                }
            }
            List nw = (List) getNewData();
            if (nw.size() == 0) {
                return false;
            }
            // After a successful store, the pallet field is cleared, rkkw.removeSelectedCell is
            // called and focus returns to the pallet field. The method returns true only in
            // retrieve mode; store mode returns false even after success.
            if (KtpCrkPane.this.request(1, new Object[]{nw})) {
                if (TYPE_STORE.equals(type)) {
                    rkkw.getTxtTpbh().setText(null);
                    rkkw.removeSelectedCell();
                    rkkw.getTxtTpbh().requestFocus();
                }
                KtpCrkPane.this.doRefresh();
                return type.equals(TYPE_RETRIEVE);
            } else {
                return false;
            }
        }

        /**
         * Retrieve mode adds one Qtzl for each row whose tick cell equals "1" and whose quantity
         * is non-zero. Rows are walked from the bottom, so the list comes out in reverse table
         * order. Store mode builds a single Qtzl with ykcs "0". czr is always the logged-in user.
         */
        protected Object getNewData() {
            final Object ckdm = rkkw.getCbCkdm().getSelectedItem();
            final List qtzls = new ArrayList(1);
            if (!TYPE_STORE.equals(type)) {
                final int rowCount = tmKckw.getRowCount();
                if (rowCount == 0) {
                    loadRetreivableCells();
                }
                for (int row = rowCount - 1; row >= 0; row--) {
                    int j = 0;
                    // j walks the columns in table order: tick, kwbh, tpbh, sl, then the last
                    // column read into ykcs.
                    Object obj = tmKckw.getValueAt(row, j++);
                    if (!TYPE_STORE.equals(obj)) {
                        continue;
                    }
                    Qtzl one = new Qtzl();
                    one.ckdm = ckdm;
                    one.kwbh = (String) tmKckw.getValueAt(row, j++);
                    one.tpbh = (String) tmKckw.getValueAt(row, j++);
                    one.sl = (String) tmKckw.getValueAt(row, j++);
                    if (ClientUtil.intValue(one.sl) == 0) { // 数量为0则忽略
                        continue;
                    }
                    one.ykcs = (String) tmKckw.getValueAt(row, j++);
                    one.lx = TYPE_RETRIEVE;
                    one.czr = PurviewManager.single.getUser().getYhm();
                    qtzls.add(one);
                }
            } else {
                Qtzl one = new Qtzl();
                one.ckdm = ckdm;
                one.kwbh = rkkw.getSelectedItem(false);
                one.tpbh = rkkw.getTpbh();
                one.sl = txtSl.getText();
                one.ykcs = Integer.toString(0);
                one.lx = TYPE_STORE;
                one.czr = PurviewManager.single.getUser().getYhm();
                qtzls.add(one);
            }
            return qtzls;
        }

        @Override
        protected JPanel jbInit(final AbstractButton cmdSave) {
            // With five columns, getColumnCount() - 2 is index 3 (sl), the only editable column
            // besides the tick column enabled below.
            tmKckw = new RWTableModel(new Object[]{"选出", KtpCrkPane.this.getString("kwbh"), KtpCrkPane.this.getString("tpbh"), KtpCrkPane.this.getString("sl"), KtpCrkPane.this.getString("ykcs")}, 0);
            tblKckw = new RowIndexTable(tmKckw);
            tmKckw.setCellEditable(tmKckw.getColumnCount() - 2, true); // 数量列可修改
            ZCFixPanel fp = new ZCFixPanel();
            fp.addComToModel(new JLabel(KtpCrkPane.this.getString("ckdm")));
            fp.addComToModel(rkkw.getCbCkdm(), true);
            // Only retrieve mode builds qp, the filter button and the cell table; store mode shows
            // the pallet, quantity and cell fields instead.
            if (type.equals(TYPE_RETRIEVE)) {
                fp.newLine(1);
                fp.addComToModel(new JLabel("选中库位的库存总数"), 2, true);
                fp.addComToModel(lblZsl, true);
                fp.newLine();
                final JPanel southPane = new JPanel(new BorderLayout());
                southPane.add(qp = new QueryPane(), BorderLayout.NORTH);
                southPane.setBorder(BorderFactory.createTitledBorder("可出库位"));
                // 按排、列、层筛选
                qp.addQueryItem(rkkw.getQiLine());
                qp.addQueryItem(rkkw.getQiColumn());
                qp.addQueryItem(rkkw.getQiLayer());

                RangeIndxPane rangeTpsl = new RangeIndxPane(new ZCIntTextField(2), new ZCIntTextField(2));
                qp.addQueryItem(KtpCrkPane.this.createQueryItem("sl", rangeTpsl, (byte) 0));
                // The filter button sits in grid row 4 of qp, below the query items added above.
                qp.add(cmdFetchOutCells = new ZCButton("筛选可出库位(F)"), new GridBagConstraints(0, 4, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                cmdFetchOutCells.addActionListener(this);
                JScrollPane scrollTable = new JScrollPane(tblKckw);
                southPane.add(scrollTable);
                fp.addComToModel(southPane, 4, 1, 1);
                tmKckw.setCellEditable(0, true);
                // The listener copies a tick to all selected rows and caps edited quantities at
                // the stock count.
                tmKckw.addTableModelListener(new CellSelectionChangedLnr());
                tblKckw.setVisibleRowCount(12);
                tblKckw.getColumnModel().getColumn(0).setCellEditor(new BooleanCellEditor());
                tblKckw.getColumnModel().getColumn(0).setCellRenderer(new BooleanCellRenderer());
                tblKckw.getSelectionModel().addListSelectionListener(new TblKckwListSelectionListener());
                tblKckw.adaptAllColWidth();

                // In retrieve mode an action on the cell combo reloads the list; see
                // actionPerformed.
                rkkw.getCbKwbh().addActionListener(this);
                lblZsl.setEditable(false);
                lblZsl.setBorder(null);
            } else {
                fp.addComToModel(new JLabel(KtpCrkPane.this.getString("tpbh")));
                fp.addComToModel(rkkw.getTxtTpbh(), true);
                fp.newLine();
                fp.addComToModel(new JLabel(KtpCrkPane.this.getString("sl")));
                fp.addComToModel(txtSl, true);
                fp.addComToModel(new JLabel(KtpCrkPane.this.getString("kwbh")));
                fp.addComToModel(rkkw.getCbKwbh(), true);
                txtSl.setText(Integer.toString(1));
                fp.newLine();
            }
            rkkw.getCbCkdm().addItemListener(this);
            // TextFieldGroup chains txtSl to cmdSave. The pallet field joins the group only in
            // store mode when config rkzl.tpbh.input requires it.
            TextFieldGroup tfg = new TextFieldGroup(txtSl, cmdSave);
            if (type.equals(TYPE_STORE) && TYPE_STORE.equals(ClientUtil.getConfig("rkzl.tpbh.input"))) { // 托盘条形码必须输入？
                tfg.addInput(rkkw.getTxtTpbh());
            }
            return fp.getSubPane();
        }

        public void actionPerformed(final ActionEvent e) {
            // Both the filter button and, in retrieve mode, the cell combo reload the list; every
            // other event goes to EditPaneRoot.
            if (cmdFetchOutCells == e.getSource() || (rkkw.getCbKwbh() == e.getSource() && !TYPE_STORE.equals(type))) {
                loadRetreivableCells();
            } else {
                super.actionPerformed(e);
            }
        }

        public void itemStateChanged(ItemEvent e) {
            // Deselect events are ignored, so a combo change is handled once.
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            if (e.getSource() == rkkw.getCbCkdm()) {
                // In retrieve mode, a warehouse change clears the table because its rows belong to
                // the previous warehouse.
                if (!TYPE_STORE.equals(type)) {
                    tmKckw.setNumRows(0);
                } else if (qp != null) {
                    loadRetreivableCells();
                }
                return;
            }
        }

        private void loadRetreivableCells() {
            // Query by warehouse, with the qp filter appended as raw SQL. Cell text of exactly six
            // characters without '_' matches exactly. Anything else becomes a prefix LIKE, so
            // "0512" becomes "0512%". In "05_203%" the '_' is a one-character wildcard. qp must
            // exist, which holds only in retrieve mode.
            String selectStmt = "SELECT NULL,kwbh,tpbh,sl,sl FROM v_kctp WHERE ckdm=?";
            final List params = new ArrayList(2);
            params.add(rkkw.getCbCkdm().getSelectedItem());
            final String otherFilter = qp.getFilter();
            if (otherFilter.length() > 0) {
                selectStmt += " AND " + otherFilter;
            }
            final String ckkw = rkkw.getCbKwbh().getText().trim();
            if (ckkw != null && ckkw.length() > 0) {
                if (ckkw.length() == 6 && ckkw.indexOf('_') < 0) { // 完整库位编号时精确查询
                    selectStmt += " AND kwbh=?";
                    params.add(ckkw);
                } else {
                    selectStmt += " AND kwbh LIKE ?";
                    params.add(ckkw + "%");
                }
            }
            tmKckw.setDataVector(ClientUtil.getSqlResult(selectStmt,
                    params.toArray()));
            // A single result is selected and ticked with "1" automatically, and focus moves to
            // save.
            if (tmKckw.getRowCount() == 1) {
                // 如果只有一行，则不用还需要选择
                tblKckw.changeSelection(0, 0, false, false);
                tmKckw.setValueAt(TYPE_STORE, 0, 0);
                cmdSave.requestFocus();
            }
        }

        private class CellSelectionChangedLnr implements TableModelListener {

            /**
             * setValueAt inside tableChanged fires tableChanged again; this flag stops that
             * re-entry.
             */
            private boolean proceeding;

            public void tableChanged(TableModelEvent e) {
                if (proceeding) {
                    return;
                }
                // A negative column means a whole-row or structural change such as setDataVector,
                // with no single edited cell.
                if (e.getColumn() < 0) {
                    return;
                }
                proceeding = true;
                JTable target = tblKckw;
                if (e.getColumn() == 0) { // 选出列
                    final int[] selectedRows = target.getSelectedRows();
                    final Object value = target.getValueAt(e.getFirstRow(), e.getColumn());
                    // Ticking one of several selected rows copies that value to every selected
                    // row. For example, with three rows selected, ticking one ticks all three.
                    if (selectedRows.length > 1) {
                        for (int i = selectedRows.length - 1; i >= 0; i--) {
                            int row = selectedRows[i];
                            final Object current = target.getValueAt(row, e.getColumn());
                            if (current == null ? value != null : !current.equals(value)) {
                                target.setValueAt(value, row, e.getColumn());
                            }
                        }
                    }
                } else if (e.getColumn() == target.getColumnCount() - 2) { // 数量列
                    String sl = (String) target.getValueAt(e.getFirstRow(), +e.getColumn());
                    String kcs = (String) target.getValueAt(e.getFirstRow(), e.getColumn() + 1);
                    try {
                        if (ClientUtil.compareNumber(sl, kcs) > 0) {
                            sl = kcs;
                            target.setValueAt(kcs, e.getFirstRow(), e.getColumn());
                        }
                    } catch (Exception ex) {
                        sl = kcs;
                        target.setValueAt(kcs, e.getFirstRow(), e.getColumn());
                    }
                    txtSl.setText(sl);
                }
                proceeding = false;
            }
        }

        private class TblKckwListSelectionListener implements ListSelectionListener {

            public void valueChanged(ListSelectionEvent e) {
                // With no selection or an empty table, the pallet, quantity and total fields are
                // cleared.
                int[] selectedRows = tblKckw.getSelectedRows();
                if (selectedRows.length < 1 || tblKckw.getRowCount() <= 0) {
                    rkkw.getTxtTpbh().setText(null);
                    txtSl.setText(null);
                    lblZsl.setText(null);
                    return;
                }
                // txtSl takes the quantity of the first selected row. lblZsl shows the sum of the
                // stock column, so rows holding 5 and 3 show 8. Text that is not an integer makes
                // parseInt throw.
                txtSl.setText((String) tblKckw.getValueAt(selectedRows[0],
                        (tblKckw.getColumnCount() - 2)));
                //选中多行时，显示合计库存数量
                int sum = 0;
                int index = tblKckw.getColumnCount() - 1;
                for (int i = 0; i < selectedRows.length; i++) {
                    sum = sum + Integer.parseInt((String) tblKckw.getValueAt(selectedRows[i], index));
                }
                lblZsl.setText(Integer.toString(sum));
            }
        }

        /**
         * A failed link is only reported, and the form stays usable for typed input.
         */
        private void openScanner() {
        	try { 
        		ClientUtil.linkWirelessScannerTo(this);
        		
        	} catch (Exception ex) {
        		ClientUtil.showMessageWindow(KtpCrkPane.this, ex.getMessage()); // the form has no parent yet: the screen owns the message
        		
        	}
        }
        
        private void closeScanner() {
        	ClientUtil.removeWirelessScannerLinkTo(this);
        }
        
        /**
         * Only codes whose first buffer byte is 'T' are taken. The text is decoded from begin and
         * count with the platform charset. If cmdSave is enabled it is clicked, so each scan runs
         * a full save.
         */
        public void processCode(byte[] codeBuffer, int begin, int count) {
            // 只处理托盘条码信息
            if (codeBuffer[0] != 'T') {
                return;
            }
            rkkw.getTxtTpbh().setText(new String(codeBuffer,begin,count));
            //输入后，直接执行送入
            if (cmdSave.isEnabled()) {
                cmdSave.requestFocus();
                cmdSave.doClick();
            }
        }
    }

    /**
     * 修改入库指令库位的面板
     */
    class UpdatePane extends EditPaneRoot {

        private final JTextField txtKw = new JTextField(8);

        /**
         * init(old) keeps the Qtzl as param, and getNewData writes the edited kwbh back into that
         * same object.
         */
        UpdatePane(Qtzl old) {
            super(false);
            init(old);
            txtKw.setText(old.kwbh);
        }

        @Override
        protected Object getNewData() {
            Qtzl one = (Qtzl) param;
            one.kwbh = txtKw.getText();
            return one;
        }

        /**
         * Request 10 with sub-operation 2 sends the Qtzl and the key column "zlbh". On success
         * only the selected row's kwbh is updated locally. The return value is the request's own
         * success flag.
         */
        public boolean save(final AbstractButton cmdSave) {
            final ObjectFromServlet ofs = SecureAccesser.commitRequest(
                    SQL_SERVICE, 10,
                    new Object[]{new Integer(2),
                            getNewData(),
                            "zlbh"});
            if (SecureAccesser.isSuccess(ofs, UpdatePane.this)) {
                KtpCrkPane.this.setValueAtSelected("kwbh", txtKw.getText());
            }
            return ofs.isSuccess();
        }

        @Override
        protected JPanel jbInit(final AbstractButton cmdSave) {
            ZCFixPanel fp = new ZCFixPanel();
            fp.addComToModel(new JLabel(KtpCrkPane.this.getString("kwbh")));
            fp.addComToModel(txtKw, true);
            return fp.getSubPane();
        }
    }
    
}
