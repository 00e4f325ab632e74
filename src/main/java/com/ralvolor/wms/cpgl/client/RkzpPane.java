/*
 * Shows inbound instruction rows from cprkzl, joined with product data, in a multi-select table,
 * and lets the user modify, delete, finish, un-finish and dispatch them. query() records the
 * latest user filter so that the popup toggle on button 1 can rerun it, and setOrderFilter swaps
 * the ORDER BY text inside the stored SQL and queries again. Edits go through the inner UPane,
 * which sends the old and new records through commitRequest. Dispatch builds an Instruction
 * wrapped in an InstructionFacade and, on success, marks every row sharing the same zlbh as busy,
 * since rows with one zlbh form a single instruction.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.cpgl.data.Cprkzl;
import com.ralvolor.wms.gui.OrderFilterSetSupport;
import com.ralvolor.wms.gui.OrderItem;
import com.ralvolor.wms.gui.OrderPane;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.stock.client.ExecuteAction;
import com.ralvolor.wms.stock.client.InstructionExecutable;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.ralvolor.wms.util.ServerUtil;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RkzpPane extends TablePane implements InstructionExecutable, OrderFilterSetSupport {
    /**
     * Filter text of the latest user-initiated query; it stays null until the user queries, and
     * while null the popup checkbox does not requery.
     */
    private String lastFilter;

    public RkzpPane() {
        // Entries of two words are later read by their second name (rkck, frsl), and kcbz is read
        // as bz.
        super(new Object[]{"jlh",
                        new ComboItem("zt", "状态"),
                        "ckmc rkck",
                        "cpbh",
                        new ComboItem("cpmc", "物料名称"),
                        "lpxx",
                        "sl frsl",
                        "kwbh",
                        "tpbh",
                        "zlbh",
                        "scsj",
                        "wcsj",
                        "z.kcbz AS bz",
                },
                "cprkzl z LEFT JOIN (SELECT wzlb,jzl,cpgg1,cpgg2,cpbh cpid,cpmc FROM cpxx) c ON z.cpbh=c.cpid ",
                columnFlags());
        setCatalog(Catalog.YEWU_CPRKGL);
        setOpr(Constant.CPYSRKD_MX_ZL);
        setColumnRenderer("zt", ObjectFactory.createZtRenderer());
        hideColumn("rkck");
        // Buttons 2 to 4 are relabelled for editing, deleting and marking instructions finished.
        cmdText[2] = "修改指令(U)";
        cmdText[3] = "删除指令(S)";
        cmdText[4] = "标示完成(N)";
        // 设置默认排序字段
        orderFilter = "ORDER BY jlh DESC";
        initFilter = "zt!=2";//去掉已完成指令
        mainTable.setVisibleRowCount(30);
        setMultiSelectionEnabled(true);
    }

    /**
     * Returns six flags for the TablePane constructor, with every entry set except index 1.
     */
    private static boolean[] columnFlags() {
        boolean[] flags = new boolean[6];
        flags[0] = flags[2] = flags[3] = flags[4] = flags[5] = true;
        return flags;
    }

    @Override
    public QueryPane getQueryPane() {
        QueryPane qp = new QueryPane();
        qp.addQueryItem(createQueryItem("scsj", ObjectFactory.getDefaultRangeTime(), (byte) 0, 3));
        qp.addQueryItem(createQueryItem("tpbh", new FilterComp(new ComboItem[]{FilterComp.EQUAL, FilterComp.RIGHT_LIKE}), (byte) 0, 3));
        qp.addQueryItem(createQueryItem("kwbh", new FilterComp(new ComboItem[]{FilterComp.EQUAL, FilterComp.RIGHT_LIKE}), (byte) 0, 3));
        qp.addQueryItem(createQueryItem("cpbh", new FilterComp(new ComboItem[]{FilterComp.EQUAL, FilterComp.BOTH_LIKE}), (byte) 0, 3));
        qp.addQueryItem(createQueryItem("lpxx", new FilterComp(new ComboItem[]{FilterComp.EQUAL, FilterComp.LEFT_LIKE}), (byte) 0, 3));
        // zlbh is filtered as a numeric range from 1 to Integer.MAX_VALUE, and pzbh can be tested
        // for NULL or matched on both sides.
        qp.addQueryItem(createQueryItem("zlbh", new FilterComp(1, Integer.MAX_VALUE), (byte) 0, 3));
        qp.addQueryItem(createQueryItem("pzbh", new FilterComp(new ComboItem[]{FilterComp.NULL, FilterComp.BOTH_LIKE}), (byte) 0, 3));
        return qp;
    }

    @Override
    public void query(QueryEvent e) {
        // Only user queries replace lastFilter, so other queries routed through here leave the
        // remembered filter as it was.
        if (e.isUserQuery()) {
            lastFilter = e.getFilter();
        }
        super.query(e);
        // 只有一行结果时设置全选
        if (mainTable.getRowCount() == 1) {
            mainTable.selectAll();
        }
    }

    /**
     * Builds a Cprkzl from the first selected row, mapping the aliased columns back to fields:
     * rkck goes to ckmc, frsl to rksl and bz to kcbz.
     */
    Cprkzl constructedFromSelectedRow() {
        Cprkzl old = new Cprkzl();
        int rowIndex = getSelectedRow();
        old.jlh = getValueAt(rowIndex, "jlh");
        old.pzbh = (String) getValueAt(rowIndex, "pzbh");
        old.setZlbh((String) getValueAt(rowIndex, "zlbh"));
        old.setCkmc((String) getValueAt(rowIndex, "rkck"));
        old.setKwbh((String) getValueAt(rowIndex, "kwbh"));
        old.rksl = (String) getValueAt(rowIndex, "frsl");
        old.tpbh = (String) getValueAt(rowIndex, "tpbh");
        old.color = (String) getValueAt(rowIndex, "color");
        old.gyslpxx = (String) getValueAt(rowIndex, "gyslpxx");
        old.kcbz = (String) getValueAt(rowIndex, "bz");
        return old;
    }

    @Override
    protected void doModify() {
        //取出所选指令
        Cprkzl rkzl = constructedFromSelectedRow();
        // A finished row cannot be edited, so the dialog is never opened for it.
        if (Instruction.FINISHED.equals(getValueAtSelected("zt"))) {
            ZCFixPanel.showMessageDialog(this, "已经执行完成，不可修改");
            return;
        }
        // The dialog is modal and receives the old record as its param, which UPane.save later
        // sends alongside the edited copy.
        UPane pane = new UPane();
        pane.init(rkzl);
        EditPaneRoot.showDefaultDialog(this, "修改指令", true, pane);
    }

    @Override
    protected void doDelete() {
        if (!ZCFixPanel.isSure(this, "是否删除选中的出库指令？")) {
            return;
        }
        int[] selectedRows = mainTable.getSelectedRows();
        boolean first = true;
        // Rows are walked from the highest index down so that removing one from the model does not
        // shift the indices still to be processed.
        for (int i = selectedRows.length - 1; i >= 0; i--) {
            deleteOneRow(selectedRows[i], first);
            first = false;
        }
    }

    private void deleteOneRow(final int rowIndex, final boolean shouldConfirm) {
        // A finished row only shows a message; the loop in doDelete carries on with the other
        // selected rows.
        if (Instruction.FINISHED.equals(getValueAt(rowIndex, "zt"))) {
            ZCFixPanel.showMessageDialog(this, "已经执行完成，不可删除");
            return;
        }
        Cprkzl old = new Cprkzl();
        old.jlh = getValueAt(rowIndex, "jlh");
        old.pzbh = (String) getValueAt(rowIndex, "pzbh");
        old.setZlbh((String) getValueAt(rowIndex, "zlbh"));
        old.kwbh = (String) getValueAt(rowIndex, "kwbh");
        // Operation 3 receives a two-slot array holding only the old record, and its second slot
        // stays null.
        Object[] os = new Object[2];
        os[0] = old;
        ObjectFromServlet ofs = commitRequest(3, os);
        if (SecureAccesser.isSuccess(ofs, this)) {
            // The row leaves the model only after the server reports success, so a failed delete
            // keeps it visible.
            mainTableModel.removeRow(rowIndex);
        }
    }

    @Override
    protected void doFinish() {
        if (Instruction.FINISHED.equals(getValueAtSelected("zt"))) {
            ZCFixPanel.showMessageDialog(this, "已经执行完成");
            return;
        }
        // Only the zlbh of the selected row is sent, which is why the prompt mentions the first
        // selected instruction.
        Object[] zlbhs = new Object[]{(String) getValueAtSelected("zlbh")};
        if (ZCFixPanel.isSure(this, "确定选中首条指令已经入库完成了吗？")) {
            // Operation 6 on YEWU_CKCZ with sub-code 5 and table cprkzl marks the given
            // instruction numbers finished, and the table is then reloaded.
            ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 6, new Object[]{new Integer(5), zlbhs, "cprkzl"});
            if (SecureAccesser.isSuccess(ofs, this)) {
                doRefresh();
            }
        }
    }

    /**
     * 把完成的状态取消
     */
    public void cancelFinish(ZCAction action) {
        int[] selectedRows = getSelectedRows();
        // Every selected row must already be FINISHED; a single unfinished row aborts the whole
        // request.
        if (!ClientUtil.isCellsValueIn(this, selectedRows, getModelIndexColumn("zt"), Instruction.FINISHED)) {
            ZCFixPanel.showMessageDialog(this, "不能取消尚未完成的指令");
            return;
        }
        if (!ZCFixPanel.isSure(this, new StringBuilder("确定取消完成选中的").append(selectedRows.length).append("条指令吗？").toString())) {
            return;
        }
        // Same operation 6 as doFinish but with sub-code 7, and it sends the jlh of every selected
        // row instead of a zlbh.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 6,
                new Object[]{new Integer(7),
                        ClientUtil.getFieldValueOfRows(this, selectedRows, "jlh"), "cprkzl"});
        if (SecureAccesser.isSuccess(ofs, this)) {
            doRefresh();
        }
    }

    @Override
    protected Action[] getOtherCommands() {
        // The action's type value steers executeSelectedInst: "拣选回库" is not the pick-out type, so
        // the else branch there makes it an inbound ("入库") instruction targeting the row's cell.
        ExecuteAction back = new ExecuteAction(this, "送入托盘");
        back.setEnabled(false);
        back.setTooltip("将新入库托盘送入空库位");
        back.putValue("type", "拣选回库");
        return new Action[]{back};
    }

    @Override
    public void executeSelectedInst(Action action) {
        String kwbh=(String) getValueAtSelected("kwbh");
        // Dispatch needs a storage cell; rows without a kwbh are refused before any instruction is
        // built.
        if(ServerUtil.isNull(kwbh)){
            ZCFixPanel.showMessageDialog(this, "尚未分配库位号");
            return;
        }
        // 取出执行指令按钮携带的默认参数
        String type = (String) action.getValue("type");
        String zlbh = (String) getValueAtSelected("zlbh");
        // zlbh must parse as an int, otherwise Integer.parseInt throws NumberFormatException.
        Instruction inst = new Instruction(Integer.parseInt(zlbh));
        boolean sflz=true;
        String statusField="zt";
        double cksl=0,kcsl=ClientUtil.doubleValue(getValueAtSelected("ykcs"));
        // Adds up frsl over every row sharing this zlbh; for example rows of 3 and 5 give cksl 8,
        // which the pick-out branch compares with ykcs.
        for(int row=mainTable.getRowCount()-1;row>=0;row--){
            if(zlbh.equals(getValueAt(row, "zlbh"))){
                cksl+=ClientUtil.doubleValue(getValueAt(row, "frsl"));
            }
        }
        StockCell kw=new StockCell(kwbh);
        // With a null type the instruction gets no type and no from or to cell, and the status is
        // read from zt.
        if (type != null) {
            if (type.equals("拣选出库")) {
                statusField = "qczt";
                inst.setType(sflz || cksl<kcsl?"拣选出库":"整盘出库");
                inst.setFrom(kw);
            } else {
                inst.setType("入库");
                inst.setTo(kw);
            }
        }
        // The status column depends on the branch: qczt for pick-out and zt otherwise, so the
        // finished check matches the step being dispatched.
        Object nowStatus = getValueAtSelected(statusField);
        if(Instruction.FINISHED.equals(nowStatus)){
            ZCFixPanel.showMessageDialog(this, "已经执行完成");
            return;
        }
        // An empty status means no tray needs to be taken out, so the user must confirm before a
        // forced dispatch.
        if("".equals(nowStatus)) {  //无需取出托盘的指令
            if (!ZCFixPanel.isSure(this, "无需取出托盘，确定要强制下发一条出库作业指令?")) {
                return;
            }
        }
        inst.setCarrier((String) getValueAtSelected("tpbh"));
        // For inbound work the target cell gets a stock list with one entry per distinct material
        // string among the rows of this zlbh.
        if ("入库".equals(inst.getType()) || (sflz && "拣选回库".equals(inst.getType()))) {
            List kcxx = new ArrayList(1);
            for (int rowIndex = 0, n = mainTableModel.getRowCount(); rowIndex < n; rowIndex++) {
                if (!zlbh.equals(getValueAt(rowIndex, "zlbh"))) {
                    continue;
                }
                // 拼接当前托盘上的物料信息
                String cpxx = "";
                String field = AppContext.fieldOnScreen;
                int selectedRow = getSelectedRow();
                try {
                    // Concatenates the non-empty values of the whitespace-separated field names in
                    // AppContext.fieldOnScreen; any exception is swallowed, keeping whatever was
                    // joined so far.
                    for (StringTokenizer fields = new StringTokenizer(field); fields.hasMoreTokens(); ) {
                        String fieldValue = (String) getValueAt(rowIndex, fields.nextToken());
                        if (fieldValue != null && fieldValue.length() > 0) {
                            cpxx += fieldValue;
                        }
                    }
                } catch (Exception e) {
                }
                List row = new ArrayList(6);
                row.add(cpxx);
                //数量不能使用强制转换
                BigDecimal sl = new BigDecimal(getValueAt(rowIndex, "frsl").toString());
                row.add(sl);
                // Only a row that was actually added (no earlier entry with the same material
                // string at index 0) gets its last four values, giving the six-slot layout
                // material, quantity, zl, pzbh, today, null.
                if (ClientUtil.addNoDuplicatedItem(kcxx, row, 0)) {
                    row.add(getValueAt(rowIndex, "zl"));//注意字段顺序不能乱
                    row.add(getValueAt(rowIndex, "pzbh"));
                    row.add(ObjectFactory.getToday());
                    row.add(null);
                }
            }
            // The list is attached to kw, which the inbound branch set as the instruction's
            // target.
            kw.setKcxx(kcxx);
        }else if (sflz && "拣选出库".equals(inst.getType())) {
            inst.setRemark(new StringBuilder("入库前，取出托盘").toString());
        }
        // The facade tells the server which table and status column to update; ckdm comes from the
        // row's rkck value.
        inst.setProducer(AppContext.getSelectedEntrance());
        InstructionFacade instFasade = new InstructionFacade();
        instFasade.setInst(inst);
        instFasade.setTable("cprkzl");
        instFasade.setStatusColumn(statusField);
        instFasade.setCkdm(getValueAtSelected("rkck"));
        ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 2, instFasade);
        if (SecureAccesser.isSuccess(ofs, this)) {
            // 将同一指令的各行标记为执行中
            for (int row = 0, n = mainTableModel.getRowCount(); row < n; row++) {
                if (zlbh.equals(getValueAt(row, "zlbh"))) {
                    setValueAt(Instruction.BUSY, row, instFasade.getStatusColumn());
                }
            }
        }
    }

    /**
     * Modal editor limited to the tray number and cell number of one instruction.
     */
    class UPane extends EditPaneRoot {
        private final JTextField txtKwbh = new JTextField(10);
        private final JTextField txtTpbh = new JTextField(10);

        public UPane() {
            super(false);
        }

        @Override
        protected void init(Object newData) {
            // Both text fields are filled from the old record passed in by doModify.
            super.init(newData);
            Cprkzl old = (Cprkzl) newData;
            txtTpbh.setText(old.tpbh);
            txtKwbh.setText(old.kwbh);
        }

        @Override
        protected Object getNewData() {
            // Only kwbh and tpbh are carried into the new record.
            Cprkzl nw = new Cprkzl();
            // The trimmed text is never null, which lets save call equals on nw.kwbh.
            nw.kwbh = txtKwbh.getText().trim();
            nw.tpbh = txtTpbh.getText().trim();
            return nw;
        }

        @Override
        protected JPanel jbInit(AbstractButton cmdSave) {
            ZCFixPanel fp = new ZCFixPanel();
            if (txtKwbh.isEnabled()) {
                fp.addComToModel(new JLabel(RkzpPane.this.getString("kwbh")));
                fp.addComToModel(txtKwbh, true);
                fp.newLine();
                fp.addComToModel(new JLabel(RkzpPane.this.getString("tpbh")));
                fp.addComToModel(txtTpbh, true);
                fp.newLine();
            }
            return fp;
        }

        @Override
        public boolean save(AbstractButton cmdSave) {
            Cprkzl nw = (Cprkzl) getNewData();
            Cprkzl old = (Cprkzl) this.param;
            // The tray number is validated only while the tpbh column exists and is visible.
            if (RkzpPane.this.findColumn("tpbh") >= 0 && !RkzpPane.this.isHideColumn("tpbh") && !ClientUtil.isValidSalverNo(nw.tpbh)) {
                ZCFixPanel.showMessageDialog(this, "您输入的托盘号不合要求");
                txtTpbh.requestFocus();
                return false;
            }
            // Operation 2 receives the old and new records; the table is refreshed only when the
            // cell changed, including when the old kwbh was null.
            ObjectFromServlet ofs = RkzpPane.this.commitRequest(2, new Object[]{old, nw});
            if (SecureAccesser.isSuccess(ofs, this) && !nw.kwbh.equals(old.kwbh)) {
                RkzpPane.this.doRefresh();//分配了库位就刷新
            }
            // Returns the raw server result, so a failed save reports false to the dialog.
            return ofs.isSuccess();
        }
    }

    @Override
    protected JButton createDefaultButton(String text, int oprID) {
        JButton ret = super.createDefaultButton(text, oprID);
        //添加允许不显示已完成的指令的菜单项
        if (oprID == 1 && ret != null) {
            final JPopupMenu popup = new JPopupMenu();
            // The checkbox starts ticked when defaultFilter already holds a condition.
            JCheckBoxMenuItem item = new JCheckBoxMenuItem("不显示已取出完成的作业指令", !ClientUtil.isNull(defaultFilter));
            JMenuItem item2 = new JMenuItem("设定排序字段");
            ActionListener al = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (e.getSource() instanceof JCheckBoxMenuItem) {
                        JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();
                        // Unticking clears defaultFilter, so finished instructions show again.
                        // Before a query from the query form the change waits for the next query.
                        defaultFilter = item.isSelected() ? "zt!=2" : "";
                        if (lastFilter != null) {
                            query(new QueryEvent(lastFilter));
                        }
                    } else {
                        // The sort dialog works on this pane through its OrderFilterSetSupport
                        // methods.
                        EditPaneRoot.showDefaultDialog(RkzpPane.this, e.getActionCommand(), true, new OrderPane(RkzpPane.this));
                    }
                }
            };
            item.addActionListener(al);
            item2.addActionListener(al);
            popup.add(item);
            popup.add(item2);
            ret.setComponentPopupMenu(popup);
        }
        return ret;
    }

    /**
     * 将新的排序子句替换到当前查询语句中，并重新查询
     *
     * @param clause
     * @see com.ralvolor.wms.gui.OrderPane#update()
     */
    @Override
    public void setOrderFilter(String clause) {
        // Swaps the previous ORDER BY text for the new one inside the stored SQL, e.g. "ORDER BY
        // jlh DESC" becomes "ORDER BY cpbh", then reruns it; with no rows or no stored SQL, the
        // clause is only saved for the next query.
        String last = orderFilter;
        this.orderFilter = clause;
        String oldStmt = pageData.getSqlQuery();
        if (mainTable.getRowCount() > 0 && oldStmt != null) {
            String newStmt = oldStmt.replace(last, clause);
            pageData.setSqlQuery(newStmt);
            getQueryResult(newStmt);
        }
    }

    @Override
    public String getOrderFilter() {
        return orderFilter;
    }

    @Override
    public int getColumnSequence(String field) {
        // Returns the model index of the named column.
        return super.getModelIndexColumn(field);
    }

    @Override
    public void fillOrderableColumns(List<OrderItem> container) {
        TableColumnModel tcm = mainTable.getColumnModel();
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            TableColumn tc = tcm.getColumn(i);
            //将隐藏字段排除在外
            if (tc.getWidth() > 0) {
                // Positions are 1-based model indices, so jlh at model index 0 is listed as 1.
                container.add(new OrderItem(tc.getHeaderValue().toString(), 1 + tc.getModelIndex()));
            }
        }
    }
}
