/*
 * Swing pane for loading goods onto one pallet and turning them into an inbound instruction on the
 * server. The product form on the left, filled by a material chooser, adds rows to a pallet table
 * through addMaterialItem, and delZlxx removes selected rows. The cell and pallet panel on the
 * right supplies the warehouse, the cell, the pallet number and the cell state. save() checks the
 * pallet and cell, turns each table row into a WlRkzlItem, and commits them all in one request.
 * The rows, the locked goods-state combo and lastTpbh are state shared between adding, deleting
 * and saving.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.cpgl.data.WlRkzlItem;
import com.ralvolor.wms.gui.MaterialCodeChooseComponent;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.stock.client.Rkkw;
import com.ralvolor.wms.stock.client.RkkwSx;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.TableChecker;
import com.solrinix.swing.TextFocusGainedListener;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

/**
 * 入库单明细录入面板
 */
public class RkdMxXzPane extends EditPaneRoot implements Rkkw.Drkxx {
    /**
     * Caller argument; store() reads its instruction table from it.
     */
    private final ZlArgument za;

    /**
     * Product fields are taken from the material chooser in jbInit, so they stay null until jbInit
     * has run.
     */
    private JTextField txtBarcode, txtCpbh, txtCpmc, txtCpgg1, txtJzl;
    private final JTextField txtFrsl = ObjectFactory.createSlTextField();
    private final JTextField txtLpxx = ObjectFactory.createLpxxInputField();
    private final JComboBox cbZlzt = ObjectFactory.createZlztComboBox();
    private final JTextField txtYxqz = new JTextField(20);
    private final JTextField txtScrq = new JTextField(20);
    private final JTextField txtKcbz = new JTextField(20);
    private final JTextField txtCfwz = new LimitedField(20, 40);  //存放位置
    private final JTextField txtxlh = new LimitedField(30, 50);  //序列号

    private ZCButton cmdSearch, cmdLoad, cmdDelete;

    private final RkkwSx rkkw = new RkkwSx();

    private final RWTableModel tmZlmx = new RWTableModel();
    private final OrderableTable tblZlmx;

    /**
     * Model indexes of header columns, found by display name; each is -1 when the table has no
     * column of that name.
     */
    private final int MATERIAL_ID_COLUMN_ZLXX, LPXX_COLUMN_ZLXX, FRSL_COLUMN, ZLZT_COLUMN;

    private final JCheckBox chkExecuteImmediately = new JCheckBox("", true);
    /**
     * Pallet number of the last successful save; save() rejects the same number again to catch a
     * pallet number that was not changed.
     */
    private String lastTpbh;

    //最后的保存是不是成功；
    private transient boolean lastSaveIsSuccess = false;

    /**
     * Built here but not placed in the layout or read anywhere in this class.
     */
    private final JTextField txtKzjrks = ObjectFactory.createSlTextField();

    private JComboBox cbEntrances;

    /**
     * Source of the column labels and of the main table's hidden columns, which this pane copies.
     */
    private final MainPaneRoot rb;


    public RkdMxXzPane() {
		// Runs with no ZlArgument, so any path that reaches store() needs the other constructor.
		this(null, new TablePane(new Object[]{"cpbh", "cpmc", "cpgg1", "jzl"}, "cpxx", null));
	}

	public RkdMxXzPane(ZlArgument parent, MainPaneRoot rb) {
        this.za = parent;
        this.rb = rb;
        String[] zlxxHeader = { rb.getString("cpbh"), rb.getString("cpmc"),
                rb.getString("cpgg1"), rb.getString("lpxx"),  rb.getString("zlzt"),
                rb.getString("frsl"), rb.getString("txm"), rb.getString("jzl"),
                rb.getString("kcbz")};

        tmZlmx.setColumnIdentifiers(zlxxHeader);
        tblZlmx = new OrderableTable(tmZlmx);
        // Hides a column here (width 0) when the main table has a column with the same label and
        // that column is hidden, so both tables show the same fields.
        for(int i=0; i<zlxxHeader.length; i++) {
            int index = rb.getMainTableModel().findColumn(zlxxHeader[i]);
            if(index >=0 && rb.isHideColumn(rb.getMainTable().convertColumnIndexToView(index))) {
                tblZlmx.setColWidth(i, 0);
            }
        }
        MATERIAL_ID_COLUMN_ZLXX = modelIndexColumn(tblZlmx, rb.getString("cpbh"));
        LPXX_COLUMN_ZLXX = modelIndexColumn(tblZlmx, rb.getString("lpxx"));
        FRSL_COLUMN = modelIndexColumn(tblZlmx, rb.getString("frsl"));
        ZLZT_COLUMN = modelIndexColumn(tblZlmx, rb.getString("zlzt"));

        configComponents();
    }

    /**
     * getColumn throws when no column has the name; the exception is swallowed and -1 is returned,
     * which callers test as "column absent".
     */
    private int modelIndexColumn(JTable table, String name) {
        try {
            return table.getColumn(name).getModelIndex();
        } catch (Exception ex) {
        }
        return -1;
    }

    private void configComponents() {
        tblZlmx.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // The load button runs addMaterialItem by name through MethodCallAction; the Insert key is
        // mapped to the same action while the window has focus.
        cmdLoad = new ZCButton(new MethodCallAction("装 入(L)", this, "addMaterialItem"));
        cmdLoad.setBackground(Color.yellow);
        KeyStroke insertKey = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_INSERT, 0);
        txtFrsl.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(insertKey, "addMaterialItem");
        txtFrsl.getActionMap().put("addMaterialItem", cmdLoad.getAction());

        cmdDelete = new ZCButton(new MethodCallAction("删除(D)", this, "delZlxx"));
        cmdDelete.setToolTipText("剔除下方表格中已装入到托盘上的选定物资记录");
        // Delete acts only while the table has focus, so the key cannot remove rows while the user
        // is typing in a field.
        tblZlmx.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DELETE, 0), "delZlxx");
        tblZlmx.getActionMap().put("delZlxx", cmdDelete.getAction());
        TableChecker.bindTable(tblZlmx, new Component[]{cmdDelete});

        // The quantity column is typed as Number so the table treats it as numeric, even though
        // addMaterialItem stores the trimmed text.
        tmZlmx.setColumnClass(FRSL_COLUMN, Number.class);
        if (ZLZT_COLUMN >= 0) {
            tblZlmx.getColumn(rb.getString("zlzt")).setCellRenderer(ObjectFactory.createZlztRenderer());
        }
        cmdClose.setEnabled(false);
        cmdClose.setVisible(false);
    }

    @Override
    protected JPanel jbInit(AbstractButton cmdSave) {
        JScrollPane pZlxx = new JScrollPane(tblZlmx);
        pZlxx.setBorder(new TitledBorder("托盘上所放物资信息"));

        ZCFixPanel leftPane = new ZCFixPanel();

        final int UL = 5;

        MaterialCodeChooseComponent txtCpxx = new MaterialCodeChooseComponent();
        txtCpbh = txtCpxx.getCodeField();
        txtCpmc = txtCpxx.getCpmcField();
        txtCpgg1 = txtCpxx.getCpgg1Field();

        leftPane.addComToModel(new JLabel(ClientUtil.getString("cpbh")));
        leftPane.addComToModel(txtCpbh, true);
        leftPane.newLine();
        leftPane.addComToModel(new JLabel(ClientUtil.getString("cpmc")));
        leftPane.addComToModel(txtCpmc, 3, true);
        leftPane.newLine();

        // The spec field is shown only when the chooser provides one and the main pane does not
        // hide that column.
        if (txtCpgg1 != null && !rb.isHideColumn("cpgg1")) {
            leftPane.addComToModel(new JLabel(ClientUtil.getString("cpgg1")));
            leftPane.addComToModel(txtCpgg1, 3, true);
            leftPane.newLine();
        }

        JTextField txtDz = txtCpxx.getDzField();

        leftPane.addComToModel(new JLabel(ClientUtil.getString("dz")));
        leftPane.addComToModel(txtDz, true);
        leftPane.newLine();
        leftPane.addComToModel(new JLabel(ClientUtil.getString("jzl")));

        leftPane.addComToModel(txtJzl = txtCpxx.getJzlField(), true);

        leftPane.addComToModel(new JLabel(ClientUtil.getString("tpxl")));

        leftPane.newLine();

        // Lot and goods-state inputs appear only when their table columns exist; the state combo
        // also needs more than one entry to be worth showing.
        if (LPXX_COLUMN_ZLXX >= 0) {
            leftPane.addComToModel(new JLabel(ClientUtil.getString("lpxx")));
            leftPane.addComToModel(txtLpxx, true);
        }

        if (ZLZT_COLUMN >= 0 && cbZlzt.getItemCount() > 1) {
            leftPane.addComToModel(new JLabel(ClientUtil.getString("zlzt")));
            leftPane.addComToModel(cbZlzt);
        }

        leftPane.newLine();
        // The label is the quantity column's header plus "(N)"; its mnemonic is taken from the
        // label text, so Alt+N moves focus to the quantity field.
        JLabel lbl = new JLabel(tmZlmx.getColumnName(FRSL_COLUMN) + "(N)");
        leftPane.addComToModel(lbl);
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
        lbl.setLabelFor(txtFrsl);
        leftPane.addComToModel(txtFrsl);

        leftPane.newLine();
        lbl = new JLabel("备注");
        leftPane.addComToModel(lbl);
        leftPane.addComToModel(txtKcbz, 3, true);

        leftPane.newLine();
        leftPane.getSubPane().setBorder(BorderFactory.createTitledBorder("选择物资"));
        leftPane.addComToModel(cmdDelete);
        leftPane.addComToModel(cmdLoad);
        leftPane.newLine();
        leftPane.addComToModel(pZlxx, UL - 1, 1, 1);

        ZCFixPanel mainPane = new ZCFixPanel();
        mainPane.addComToModel(leftPane.getSubPane(), 1, 1, 1);

        mainPane.addComToModel(rkkw.getPane().getSubPane(), 1, 1, 3);
        // Hands the save button to the cell panel so an action on its pallet-number field can
        // trigger a save.
        rkkw.cmdForTpbhOnActionListener = cmdSave;

        // 禁止输入法
        txtFrsl.enableInputMethods(false);
        txtFrsl.addFocusListener(TextFocusGainedListener.SINGLETON);
        // Enter in the quantity field reaches actionPerformed, which adds the current row.
        txtFrsl.addActionListener(this);
        txtFrsl.putClientProperty("solrinixEnterDefault", Boolean.FALSE);

        if (txtBarcode != null) {
            txtBarcode.addActionListener(this);
            txtBarcode.putClientProperty("solrinixEnterDefault", Boolean.FALSE);
        }

        return mainPane.getSubPane();
    }

    public void actionPerformed(ActionEvent e) {
        // Enter in the quantity field does the same as the load button; the event still goes to
        // the superclass afterwards.
        if (e.getSource() == txtFrsl) {
            addMaterialItem((ZCAction) cmdLoad.getAction());
        }
        super.actionPerformed(e);
    }

    @Override
    public boolean save(AbstractButton cmdSave) {
        // Reset first so every early return leaves the flag false; only a committed request sets
        // it true.
        lastSaveIsSuccess = false;

        //判断录入明细数据表格是否为空，若空则弹出提示框，退出执行；
        if (tmZlmx.getRowCount() == 0 && tmZlmx.getRowCount() == 0) {
            // Message shown when the pallet table has no rows: load goods first.
            ZCFixPanel.showMessageDialog(cmdSave, "请先通过装入按钮，记录放入托盘上的物资及其数量", JOptionPane.ERROR_MESSAGE);
            txtFrsl.requestFocus();
            return false;
        }

        // Cell state picked in the cell panel. For the states tested below, a target cell must
        // already be selected.
        final String kwzt = (String) rkkw.cbKwzt.getSelectedItem();

        //最后的过程是否是自动的，
        final boolean auto = cmdSave == null;
        String msg = null;
        String kwbh = null;
        if (kwzt == "M" || kwzt == "T" || kwzt == "0") {
            kwbh = rkkw.getSelectedItem();
            if (kwbh == null || kwbh.length() < 1) {
                msg = "未分配满足筛选条件的库位。请检查输入的筛选条件以及库位分区设定";
                if (auto) {
                    ClientUtil.showMessageWindow(this, msg);
                } else {
                    ZCFixPanel.showMessageDialog(tblZlmx, msg);
                }
                rkkw.requestDefaultFocus();
                return false;
            }
        }

        //判断保存托盘合不合要求
        String tpbh = rkkw.getTpbh();

        // Pallet checks run when a pallet number was typed or when config key rkzl.tpbh.input is
        // "1". They are skipped for a virtual cell. A repeat of lastTpbh replaces the
        // invalid-format message, because it is assigned last.
        if (tpbh.length() > 0 || "1".equals(ClientUtil.getConfig("rkzl.tpbh.input"))) {
            if (!Boolean.TRUE.equals(rkkw.getSfXnkw())) {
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
                    ZCFixPanel.showMessageDialog(cmdSave, msg, JOptionPane.ERROR_MESSAGE);
                }
                rkkw.getTxtTpbh().requestFocus();
                return false;
            }
        }

        // Rejects a pallet that still has an inbound instruction whose status is not 2.
        if (ClientUtil.getSqlResult("SELECT zlbh FROM cprkzl WHERE tpbh=? AND zt!=2", tpbh).size() > 0) {
            ZCFixPanel.showMessageDialog(cmdSave, "此托盘号有未完成的任务!", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Rejects a pallet number that already holds stock (zsl > 0) in some cell.
        if (ClientUtil.getSqlResult("SELECT 1 FROM kwjbxx WHERE tpbh=? and zsl>0", new Object[]{tpbh}).size() > 0) {
            ZCFixPanel.showMessageDialog(RkdMxXzPane.this, "此托盘号重复，库存中已经存在相同的托盘号!", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        //如果是操作者户主动点击保存按钮，则判断如果用户没有取出托盘，就警告点击用户点击明确；
        if (!auto) {
            if (chkExecuteImmediately.isSelected()) {
                // Only a confirmed non-virtual cell (FALSE, not null) triggers the question of
                // whether the pallet already in that cell was taken out first.
                if (Boolean.FALSE.equals(rkkw.getSfXnkw()) && !rkkw.hasPickOutSalver()) {
                    if (!ZCFixPanel.isSure(tblZlmx, "入库库位上的托盘没有取出过，是否确定不需要取出？")) {
                        return false;
                    }
                }
            }
        }

        Object ckdm = rkkw.getCbCkdm().getSelectedItem();
        String ykcs = rkkw.getTxtKcs().getText();

        Vector dv = tmZlmx.getDataVector();
        WlRkzlItem[] zl = new WlRkzlItem[dv.size()];
        // Each table row becomes one item. Warehouse, cell, pallet, original stock count and user
        // are the same for every item in this save.
        for (int i = 0; i < dv.size(); i++) {
            WlRkzlItem item = rowToInstance((Vector) dv.get(i));
            item.ckdm = ckdm;
            item.kwbh = kwbh;
            item.tpbh = tpbh;
            item.ykcs = ykcs;
            item.yhm = PurviewManager.single.getUser().getYhm();
            zl[i] = item;
        }

        ObjectFromServlet ofs = null;

        // The whole pallet is sent in one request, together with the target table name "cprkzl"
        // and the instruction number from the cell panel.
        ofs = SecureAccesser.commitRequest(Catalog.YEWU_CPRKGL, Constant.OPR_GEN_RKZL, new Object[]{zl, "cprkzl", rkkw.getZlbh()});
        if (ofs.isSuccess()) {
            lastSaveIsSuccess = true;
            // On success the table is cleared, the state combo is unlocked and the cell panel is
            // reset, ready for the next pallet.
            lastTpbh = tpbh;

            ZCFixPanel.showMessageDialog(RkdMxXzPane.this, "生成指令成功！");
            tmZlmx.setRowCount(0);
            cbZlzt.setEnabled(true);
            rkkw.clear();
            rkkw.getTxtTpbh().setText("");
        } else {
            lastSaveIsSuccess = false;
            msg = (String) ofs.getReturnedValue();

            if (auto) {
                ClientUtil.showMessageWindow(this, msg);
            } else {
                ZCFixPanel.showMessageDialog(RkdMxXzPane.this, msg);
            }
        }

        // Returns false on every path, including success, so callers must read lastSaveIsSuccess
        // to learn the outcome.
        return false;
    }

    /**
     * Builds "name=quantity" pairs separated by spaces, for example rows (A, 3) and (B, 5) give
     * "A=3 B=5". Returns null when the table is empty.
     */
    public String getMessageOnScreen(StockCell cell) {
        int n;
        if ((n = tmZlmx.getRowCount()) > 0) {
            //如果页面显示有需要入库的物资，则生成显示信息；
            StringBuffer info = new StringBuffer();

            for (int rowOfZlmx = 0; rowOfZlmx < n; rowOfZlmx++) {

                //产品描述
                Object cpms = tmZlmx.getValueAt(rowOfZlmx, 1 + MATERIAL_ID_COLUMN_ZLXX);

                if (rowOfZlmx > 0) {
                    info.append(' ');
                }
                info.append(cpms);

                //数量
                info.append('=');
                info.append(tmZlmx.getValueAt(rowOfZlmx, FRSL_COLUMN));
            }
            return info.toString();
        }

        return null;
    }

    /**
     * This and the three size getters below always report 0.
     */
    public int getWeightOfMaterial() {
        return 0;
    }

    public int getHeightOfMaterial() {
        return 0;
    }

    public int getLengthOfMaterial() {
        return 0;
    }

    public int getWidthOfMaterial() {
        return 0;
    }

    /**
     * Sends one stock instruction for a single cell. For the inbound and pick-return types the
     * cell is the destination, for any other type it is the source. Failures are shown but not
     * returned to the caller.
     */
    private void store(int zlbh, String zllx, Object ckdm, String kwbh, String tpbh, List kcxx, boolean auto) {
        Instruction inst = new Instruction(zlbh);
        inst.setType(zllx);
        inst.setCarrier(tpbh);
        final StockCell targetCell = new StockCell(kwbh);

        if (zllx.equals("入库") || zllx.equals("拣选回库")) {
            inst.setTo(targetCell);
        } else {
            inst.setFrom(targetCell);
        }
        targetCell.setKcxx(kcxx);

        // The entrance combo's selected item becomes the instruction's producer only when the
        // combo exists.
        if (cbEntrances != null) {
            inst.setProducer(String.valueOf(cbEntrances.getSelectedItem()));
        }

        InstructionFacade instFasade = new InstructionFacade();
        instFasade.setInst(inst);
        instFasade.setTable(za.getInstructionTable());
        instFasade.setCkdm(ckdm);

        // Operation code 2 on the warehouse-operation catalogue carries the instruction facade
        // built above.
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
     * Reads the row by model column index. It relies on the cells appended in addMaterialItem:
     * quantity at FRSL_COLUMN, then txm, jzl and kcbz in the next three cells.
     */
    private WlRkzlItem rowToInstance(List rkzlItem) {
        // Lot and state are read only when their columns exist; the quantity cell is turned into a
        // string whatever its type.
        WlRkzlItem item = new WlRkzlItem();
        item.cpbh = (String) rkzlItem.get(MATERIAL_ID_COLUMN_ZLXX);
        if (LPXX_COLUMN_ZLXX >= 0) {
            item.lpxx = (String) rkzlItem.get(LPXX_COLUMN_ZLXX);
        }
        if (ZLZT_COLUMN >= 0) {
            item.zlzt = (String) rkzlItem.get(ZLZT_COLUMN);
        }
        item.sl = rkzlItem.get(FRSL_COLUMN).toString();
        item.txm = (String) rkzlItem.get(FRSL_COLUMN + 1);
        item.jzl = (String) rkzlItem.get(FRSL_COLUMN + 2);
        item.kcbz =(String) rkzlItem.get(FRSL_COLUMN + 3);
        return item;
    }

    /**
     * 添加表格信息
     */
    public void addMaterialItem(ZCAction action) {
        // Both a product code and a non-blank quantity are required; otherwise a message is shown
        // and nothing is added.
        if (txtCpbh.getText() == null || txtCpbh.getText().length() == 0) {
            ZCFixPanel.showMessageDialog(this, "请先选择存货编码！");
            return;
        }
        if(txtFrsl.getText() == null || txtFrsl.getText().trim().length() == 0) {
            ZCFixPanel.showMessageDialog(this, "数量不能为空！");
            return;
        }
        txtFrsl.getText().trim();

        BigDecimal frsl = null;
        BigDecimal frjs = null;

        // Cells are appended in header order because rowToInstance reads them by model index. With
        // every optional cell present, quantity lands at 5, barcode at 6, gross weight at 7 and
        // remark at 8.
        Vector rowData = new Vector();
        //产品编号
        rowData.add(txtCpbh.getText());

        //产品名称
        rowData.add(txtCpmc.getText());

        if (txtCpgg1 != null) {
            rowData.add(txtCpgg1.getText());
        }

        if (LPXX_COLUMN_ZLXX >= 0) {
            rowData.add(txtLpxx.getText().trim());
        }

        if (ZLZT_COLUMN >= 0) {
            rowData.add(cbZlzt.getSelectedItem());
        }

        //数量
        rowData.add(txtFrsl.getText().trim());

        //条形码（此面板不扫件条码）
        rowData.add("");

        rowData.add(txtJzl.getText());

        //备注
        rowData.add(txtKcbz.getText());
        tmZlmx.addRow(rowData);
        // Locking the state combo after the first row keeps every row on the pallet in one goods
        // state. It is unlocked only when the table is emptied again.
        cbZlzt.setEnabled(false);


        rkkw.setRkZlzt(cbZlzt.getSelectedItem()); // cells holding the same goods are those of its state
        // Passes the product code and lot to the cell panel so it can look for cells suited to
        // these goods.
        rkkw.setDcfwz(txtCpbh.getText(), txtLpxx.getText(), null, null);
    }

    /**
    * 剔除下方表格中已装入到托盘上的选定物资记录
    */
   public void delZlxx(ZCAction action) {
       // Selected indexes come back in ascending order, and each removal shifts later rows up by
       // one, so the i-th index is reduced by i. For example, a selection of {2, 5} removes row 2
       // and then row 4.
       int[] selectedRows = tblZlmx.getSelectedRows();
       for(int i = 0; i < selectedRows.length; i++) {
           int row = selectedRows[i] - i;
           tmZlmx.removeRow(row);
       }
       cbZlzt.setEnabled(tmZlmx.getRowCount() == 0);
   }
    public void addNotify() {
        super.addNotify();
    }

    public void removeNotify() {
        super.removeNotify();
    }
}
