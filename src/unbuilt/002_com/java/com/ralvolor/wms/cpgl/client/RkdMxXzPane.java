/*
 * Builds a Swing pane that assembles one inbound pallet and submits it as inbound instruction
 * items. A product search fills the upper table. The load action copies the picked material,
 * quantity, storage position and remark into the lower on-pallet table, merging rows that match in
 * every other column. save turns each lower row into a WlRkzlItem, stamps it with the cell, pallet
 * number and warehouse taken from the Rkkw picker, and submits the batch in a single request.
 * Barcodes, from a wireless scanner or Enter in a text field, either select a product row or, for
 * a pallet number, fill the pallet field and try an automatic save. The Rkkw.Drkxx methods
 * summarise the lower rows (label text, weight, height, length) by joining each one to its upper
 * row through the shared row-id column.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.MethodCallAction;
import com.usun.util.StringMatch;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.cpgl.data.WlRkzlItem;
import com.ralvolor.wms.gui.Material;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.stock.client.Rkkw;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.scanner.BarCodeReceiver;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.TableChecker;
import com.solrinix.swing.TextFocusGainedListener;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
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
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Rkkw.Drkxx lets the cell picker ask for the pallet contents, and BarCodeReceiver lets a linked
 * wireless scanner push raw codes into processCode.
 */
public class RkdMxXzPane extends EditPaneRoot
    implements Rkkw.Drkxx, BarCodeReceiver
{
    /**
     * Supplies the view name read by drkxGetData and the instruction table used by store; the
     * no-argument constructor leaves it null.
     */
    private final ZlArgument za;

    private JTextField txtBarcode;
    private final QueryPane qp;
    /**
     * Quantity to place on the pallet; Enter and the Insert key both run the load action from
     * here.
     */
    private final JTextField txtFrsl = ObjectFactory.createReadableField(10);

	private final JTextField txtlpxx = new JTextField(20);
	private final JTextField txtkcbz = new JTextField(20);
    private final JTextField txtCfwz = new LimitedField(20,40);

    private ZCButton cmdSearch, cmdLoad, cmdDelete;
    private final Rkkw rkkw = new Rkkw();
    private final RWTableModel tmDrkx = new RWTableModel();
    private final RWTableModel tmZlmx = new RWTableModel();
    private final OrderableTable tblDrkx,tblZlmx;
    /**
     * Model column indexes, resolved once in the constructor by header text; each is -1 when its
     * table has no column with that header.
     */
    private final int MATERIAL_ID_COLUMN_DRKX, MATERIAL_ID_COLUMN_ZLXX,
        fqdmCol,
        jzlCol, tpxlCol, dwzlCol,dwcdCol,dwgdCol, drslCol, yzslCol, txmCol,FRSL_COLUMN,
        ROW_ID_COLUMN_DRKX, ROW_ID_COLUMN_ZLXX;

/**
 * While selected, a manual save of a real cell asks for confirmation if the cell's pallet was
 * never picked out; openScanner clears it when a wireless scanner links.
 */
private final JCheckBox chkExecuteImmediately = new JCheckBox("", true);

    /**
     * Material picker whose panel also hosts the right-hand form built in jbInit; addMaterialItem
     * reads the current pick from it and then clears it.
     */
    private final Material cbCpbh;
    /**
     * Pallet number of the last successful save; for a cell that is not virtual, save refuses the
     * same number again, so a forgotten pallet scan is caught.
     */
    private String lastTpbh;

    private JButton cmdZdzr;
    /**
     * save resets this to false on entry and sets it true only when the commit succeeds;
     * zdzrInternal reads it to decide whether to run another pass.
     */
    private transient boolean lastSaveIsSuccess=false;

    private final JTextField txtKzjrks = ObjectFactory.createSlTextField(); // 可追加入库数
    private JComboBox cbEntrances;

    public RkdMxXzPane() {
        // Uses no ZlArgument and a TablePane over v_qpcpxx as the source of localized headers and
        // hidden-column settings.
        this(null, new TablePane(new Object[]{"cpbh,cpmc,wzlb,cpgg1,flagsfmj,jzl,aqkc,bz"}, "v_qpcpxx", new boolean[1]));
    }
    public RkdMxXzPane(ZlArgument za, MainPaneRoot mainPaneRoot) {
        this.za = za;
        cbCpbh = ObjectFactory.createPmh(mainPaneRoot);

        qp = new QueryPane();
        // The query pane offers a multi-select material-category filter plus like/equal text
        // filters on product name and product number; searchCpxx reads its combined filter.
        QueryItem qi = mainPaneRoot.createQueryItem("wzlb", ObjectFactory.createWzlbMultiComboBox(mainPaneRoot.getString("wzlb"), true), (byte) 4);
        qp.addQueryItem(qi, 0);
        qi = mainPaneRoot.createQueryItem("cpmc",
                                          new FilterComp(new ComboItem[] {
                                              FilterComp.BOTH_LIKE, FilterComp.EQUAL, FilterComp.LEFT_LIKE,
                                              FilterComp.RIGHT_LIKE},
                                                         new JTextField(30)), (byte) 0, 3);
        qp.addQueryItem(qi, 0);
        qi = mainPaneRoot.createQueryItem("cpbh",
                                          new FilterComp(new ComboItem[] {
                                              FilterComp.BOTH_LIKE, FilterComp.EQUAL, FilterComp.LEFT_LIKE,
                                              FilterComp.RIGHT_LIKE},
                                                         new JTextField(30)), (byte) 0, 3);
        qp.addQueryItem(qi, 0);

         // Order matters: the searchCpxx select list returns these 15 columns in this order, and
         // getMessageOnScreen reaches neighbouring columns by fixed offsets from the
         // product-number column.
         String[] drkxHeader = new String[] {
            mainPaneRoot.getString("cpbh"),
			mainPaneRoot.getString("lpxx"),
            mainPaneRoot.getString("wzlb"),
            mainPaneRoot.getString("cpmc"),
            mainPaneRoot.getString("cpgg1"),
            mainPaneRoot.getString("cpgg2"),
            mainPaneRoot.getString("cpgg3"),
            mainPaneRoot.getString("jzl"),

            mainPaneRoot.getString("aqkc"),
            mainPaneRoot.getString("bz"),
            "fqdm","cfck",
            mainPaneRoot.getString("zjcfkw"),mainPaneRoot.getString("flagsfmj"), mainPaneRoot.getString("txm")
		};

        // Order matters: addMaterialItem builds rows in this order and rowToInstance reads them
        // back by position 0 to 6.
        String[] zlxxHeader = new String[] {
            mainPaneRoot.getString("cpbh"),
			mainPaneRoot.getString("lpxx"),
            mainPaneRoot.getString("frsl"),
			mainPaneRoot.getString("txm"), "订单号", mainPaneRoot.getString("cfwzxx"),  mainPaneRoot.getString("kcbz")
        };
        tmDrkx.setColumnIdentifiers(drkxHeader);
        tmZlmx.setColumnIdentifiers(zlxxHeader);

        tblDrkx = new OrderableTable(tmDrkx);

        // A list of header patterns that the UI defaults hide everywhere; each pattern is matched
        // against a header's characters with StringMatch.
        List<char[]> hiddenColumns = (List)UIManager.get("globalHidedColumnsHeaderValue");
        // A header is hidden when the main table hides the same column, or, when it is absent
        // there or visible there, when any global pattern matches it; index < 0 short-circuits
        // before the view conversion.
        for (int i = 0; i < drkxHeader.length; i++) {
            int index = mainPaneRoot.getMainTableModel().findColumn(drkxHeader[i]);
            if (index < 0 ||
                !mainPaneRoot.isHideColumn(mainPaneRoot.getMainTable().convertColumnIndexToView(index))) {
                for (Iterator<char[]> iterator =
                         hiddenColumns.iterator(); iterator.hasNext(); ) {
                    char[] hiddenColumnsOne = iterator.next();
                    if (StringMatch.matchingString(drkxHeader[i].toCharArray(), hiddenColumnsOne, true)) {
                        tblDrkx.setColWidth(i, 0);
                    }
                }
            }
            else {
                tblDrkx.setColWidth(i, 0);
            }
        }
        tblDrkx.setBl_width(.99);
        // Config value "0" hides the zjcfkw column; any other value leaves it as set above.
        if ("0".equals(ClientUtil.getConfig("rkzlsc_show_zjcfkw"))) {
            tblDrkx.setColWidth(modelIndexColumn(tblDrkx, mainPaneRoot.getString("zjcfkw")), 0);
        }

        tblZlmx = new OrderableTable(tmZlmx);
        // The lower table honours only the main table's hidden columns, not the global pattern
        // list.
        for (int i = 0; i < zlxxHeader.length; i++) {
            int index = mainPaneRoot.getMainTableModel().findColumn(zlxxHeader[i]);
            if (index >= 0 &&
                mainPaneRoot.isHideColumn(mainPaneRoot.getMainTable().convertColumnIndexToView(index))) {
                tblZlmx.setColWidth(i, 0);
            }
        }

        // Column lookups use the same localized names as the headers, so a name missing from a
        // header array yields -1; later code tests tpxlCol and txmCol for that.
        MATERIAL_ID_COLUMN_DRKX = modelIndexColumn(tblDrkx, mainPaneRoot.getString("cpbh"));
        ROW_ID_COLUMN_DRKX = modelIndexColumn(tblDrkx, mainPaneRoot.getString("mxbh"));
        fqdmCol = modelIndexColumn(tblDrkx, "fqdm");
        jzlCol = modelIndexColumn(tblDrkx, mainPaneRoot.getString("jzl"));
        tpxlCol = modelIndexColumn(tblDrkx, mainPaneRoot.getString("tpxl"));

        // drsl: 到货数量，  yzsl; 已装入数量
        dwzlCol = modelIndexColumn(tblDrkx, mainPaneRoot.getString("dz"));
        dwgdCol = modelIndexColumn(tblDrkx, mainPaneRoot.getString("gd"));
        dwcdCol = modelIndexColumn(tblDrkx, mainPaneRoot.getString("cd"));

        drslCol = modelIndexColumn(tblDrkx, mainPaneRoot.getString("drsl"));
        yzslCol = modelIndexColumn(tblDrkx, mainPaneRoot.getString("yzsl"));
        txmCol = modelIndexColumn(tblDrkx, mainPaneRoot.getString("txm"));


        MATERIAL_ID_COLUMN_ZLXX = modelIndexColumn(tblZlmx, mainPaneRoot.getString("cpbh"));
        ROW_ID_COLUMN_ZLXX = modelIndexColumn(tblZlmx, mainPaneRoot.getString("mxbh"));
        FRSL_COLUMN = modelIndexColumn(tblZlmx, mainPaneRoot.getString("frsl"));

        // Runs last because it needs FRSL_COLUMN and fqdmCol already resolved.
        configComponents();
    }

    /**
     * JTable.getColumn throws IllegalArgumentException when no column has the given identifier;
     * the catch turns that, and any other failure, into -1.
     */
    private int modelIndexColumn(JTable table, String name) {
        try {
            return table.getColumn(name).getModelIndex();
        }
        catch (Exception ex) {
            return -1;
        }
    }

    protected void init(String where) {
    }

   
    /**
     * where is appended verbatim, so the caller supplies a complete condition; cpxx supplies
     * storage cell, pallet layers and unit dimensions by product number through a left join, so
     * products missing from cpxx still appear with nulls.
     */
    protected Vector drkxGetData(String where) {
        StringBuffer buff = new StringBuffer("SELECT A.cpbh,A.lpxx,A.cpmc,A.cpgg1,A.cpgg2,A.cpgg3,A.jldw,A.sl,A.yapsl,A.cfck,A.rkpz,A.mxbh,C.zjcfkw,C.tpxl,A.jzl,A.txm,C.dz,C.gd,C.cd,C.kd");
        buff.append(" FROM ");
        buff.append(za.getViewNameToGetData());
        buff.append(
            " A LEFT JOIN (SELECT cpbh,zjcfkw,tpxl,jzl,dz,gd,cd,kd FROM cpxx C) C ON A.cpbh=C.cpbh");
        buff.append(" WHERE ");
        buff.append(where);
        // Positional ordering: product name first, then product number, then the lpxx column.
        buff.append(" ORDER BY 3,1,2");
        ObjectFromServlet ofs = SecureAccesser.commitRequest(
            16777214, 1, buff.toString());
        // Returns the row vector on success and null when the request fails.
        if (SecureAccesser.isSuccess(ofs, this)) {
            return (Vector) ofs.getReturnedValue();
        }
        return null;
    }



   
    private void configComponents() {
        // Multiple selection lets delZlxx remove several pallet rows at once.
        tblZlmx.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        tblDrkx.getSelectionModel().addListSelectionListener(new ListSelListener());

        cmdSearch = new ZCButton(new MethodCallAction("查 询(s)", this, "searchCpxx"));

        //功能性按钮
        cmdLoad = new ZCButton(new MethodCallAction("装 入(L)", this, "addMaterialItem"));
        cmdLoad.setBackground(Color.yellow);
        cmdLoad.setToolTipText(
        		"<html>" +
				"记录待入库项表格中当前选定物资已放入当前托盘中。<BR>" +
				"如未输入放入数量，则装入数量为剩余数量。");


        // The Insert binding applies while any component in the window has focus, not only the
        // quantity field.
        KeyStroke insertKey = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);
        txtFrsl.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(insertKey, "addMaterialItem");
        txtFrsl.getActionMap().put("addMaterialItem", cmdLoad.getAction());


        cmdDelete = new ZCButton(new MethodCallAction("删除(D)", this, "delZlxx"));
        cmdDelete.setToolTipText("剔除下方表格中已装入到托盘上的选定物资记录");

       
        KeyStroke delKey = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
        // Delete removes selected pallet rows only while the lower table itself has focus.
        tblZlmx.getInputMap(JComponent.WHEN_FOCUSED).put(delKey, "delZlxx");
        tblZlmx.getActionMap().put("delZlxx", cmdDelete.getAction());
        // TableChecker ties cmdDelete to the lower table.
        TableChecker.bindTable(tblZlmx, new Component[] {cmdDelete});

        // These columns stay in the model because ListSelListener reads cfck and fqdm from them,
        // but they are given zero width.
        tblDrkx.setColWidth(tmDrkx.findColumn("cfck"), 0);
        tblDrkx.setColWidth(tmDrkx.findColumn("flagsfmj"),0);
        // Declares the quantity column numeric to the table model.
        tmZlmx.setColumnClass(FRSL_COLUMN, java.lang.Number.class);
        tblDrkx.setColWidth(fqdmCol, 0);
    }

    @Override
    protected JPanel jbInit(AbstractButton cmdSave) {
        JScrollPane pDrkx = new JScrollPane(tblDrkx);
        pDrkx.setMinimumSize(pDrkx.getPreferredSize());
        JScrollPane pZlxx = new JScrollPane(tblZlmx);
        pDrkx.setBorder(new TitledBorder("待入库项"));
        pZlxx.setBorder(new TitledBorder("托盘上所放物资信息"));

        // Default warehouse code for the cell picker; selecting an upper row replaces it with that
        // row's cfck value.
        rkkw.setCkdm("LTCK");
        ZCFixPanel rightPane = cbCpbh;
        rightPane.newLine();
        JLabel lbl;

        // The label text comes from the lower table's quantity header; the "(N)" suffix is what
        // ZCAction.getMnemonic reads for the mnemonic.
        rightPane.addComToModel(lbl = new JLabel(tmZlmx.getColumnName(FRSL_COLUMN) + "(N)"));
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
        // Default quantity is 1 until a row selection clears it.
        txtFrsl.setText("1");
        lbl.setLabelFor(txtFrsl);
        rightPane.addComToModel(txtFrsl);

        // 存放位置
        rightPane.newLine();
        lbl = new JLabel("存放位置(Z)");
        rightPane.addComToModel(lbl);
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
        lbl.setLabelFor(txtCfwz);
        rightPane.addComToModel(txtCfwz);

        // 库存备注
        rightPane.newLine();
        lbl = new JLabel("备注");
        rightPane.addComToModel(lbl);
        rightPane.addComToModel(txtkcbz);
        
        rightPane.newLine();
        rightPane.getSubPane().setBorder(BorderFactory.createTitledBorder("选择物资"));
        rightPane.addComToModel(cmdDelete);
        rightPane.addComToModel(cmdLoad);
       
        rightPane.newLine();
        rightPane.addComToModel(pZlxx, 2, 1, 1);

        // Asks the picker to also fetch flagsfmj and jzl alongside the chosen material.
        cbCpbh.setOtherFieldsToFetch(new String[] {"flagsfmj","jzl"}); 
		
        // Config value "1" shows the extra-inbound-count field; its tooltip says it refreshes only
        // after confirming.
        if ("1".equals(ClientUtil.getConfig("rkzlsc_show_zjrks"))) {
            rightPane.newLine();
            rightPane.addComToModel(lbl = new JLabel("可追加入库数"));
            rightPane.addComToModel(txtKzjrks, true);
            txtKzjrks.setToolTipText("在点击【确认】按钮后才更新");
        }

        cbEntrances = AppContext.getWMCSEtranceComponent();
        // The entrance chooser appears only when AppContext supplies one with at least one item;
        // store then sends its selection as the instruction's producer.
        if (cbEntrances != null && cbEntrances.getItemCount() > 0) {
            JPanel entrancePane = new JPanel();
            entrancePane.add(lbl = new JLabel("托盘出入库口(K)"));
            entrancePane.add(cbEntrances);
            lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
            lbl.setLabelFor(cbEntrances);
            rkkw.getPane().addComToModel(entrancePane, 3);
        }

        ZCFixPanel mainPane = new ZCFixPanel();
        mainPane.addComToModel(rightPane.getSubPane(), 1, 1, 1);
        mainPane.addComToModel(rkkw.getPane().getSubPane(), 1, 1, 3);

        // The save button is handed to the pallet field of Rkkw as its action.
        rkkw.cmdForTpbhOnActionListener = cmdSave;
        // Selecting the first row fires ListSelListener, which primes the cell picker from that
        // row.
        tblDrkx.changeSelection(0, 0, false, false);
        txtFrsl.enableInputMethods(false);
        txtFrsl.addFocusListener(TextFocusGainedListener.SINGLETON);
        txtFrsl.addActionListener(this);
    	// The custom client property is set to FALSE on the Enter-handling fields, whose Enter
    	// events reach actionPerformed through the listener registered here.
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
        // Enter in the quantity field loads the current material, just like the Load button.
        if (e.getSource() == txtFrsl) {
            addMaterialItem((ZCAction)cmdLoad.getAction());
        }
        else if (e.getSource() == txtBarcode) {
            // Blank scans are ignored; a handled code is then selected so the next scan replaces
            // it.
            String code = txtBarcode.getText().trim();
            if (code.length() > 0) {
                processScannedBarcode(txtBarcode, code);
                txtBarcode.selectAll();
            }
        }
        else if (e.getSource() != cmdClose) {
            super.actionPerformed(e);
        }
    }

    @Override
    public boolean save(AbstractButton cmdSave) {
    	// Reset first so a caller that checks the flag after any early return sees failure.
    	lastSaveIsSuccess=false;
    	
        // An empty pallet table stops the save before any cell or pallet checks.
        if (tmZlmx.getRowCount() == 0 && tmZlmx.getRowCount()==0) {
            ZCFixPanel.showMessageDialog(cmdSave, "请先通过装入按钮，记录放入托盘上的物资及其数量", JOptionPane.ERROR_MESSAGE);
            txtFrsl.requestFocus();
            return false;
        }
        String kwbh = rkkw.getSelectedItem();
        // A null button marks an automatic save from scanning or bulk loading; such saves use the
        // message window instead of modal dialogs and skip the pick-out confirmation.
        boolean auto = cmdSave == null;
        String msg = null;
        // Without a selected cell the save falls through to the else branch and only reports that
        // no cell matched.
        if (kwbh != null && kwbh.length() >= 1) {
            String tpbh = rkkw.getTpbh();
            // Pallet checks run when a pallet number was typed, or always when rkzl.tpbh.input is
            // "1"; virtual cells skip them.
            if (tpbh.length() > 0 || "1".equals(ClientUtil.getConfig("rkzl.tpbh.input"))) {
                if (!rkkw.getSfXnkw()) {
                    if (tpbh.length()!=0 && tpbh.equals(lastTpbh)) {
                    }
                    if (!ClientUtil.isValidSalverNo(tpbh)) {
                        msg = "您输入的托盘号不合要求";
                    }                    
                    // This check runs after the format check, so its message replaces the
                    // invalid-number message when both apply.
                    if (tpbh.equals(lastTpbh)) {
                    	msg="最近一次已经确认入库了同一托盘号，请检查是否忘记输入实际托盘号";
                    }
                }
                if (msg != null) {
                    if (auto) {
                        ClientUtil.showMessageWindow(this, msg);
                    }
                    else {
                        ZCFixPanel.showMessageDialog(cmdSave, msg, JOptionPane.ERROR_MESSAGE);
                    }
                    rkkw.getTxtTpbh().requestFocus();
                    return false;
                }

            }

            // 检查此托盘是否有未完成的任务
            if (ClientUtil.getSqlResult("SELECT zlbh FROM cprkzl WHERE tpbh=? AND zt!=2", tpbh).size() > 0) {
                ZCFixPanel.showMessageDialog(cmdSave, "此托盘号有未完成的任务!", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (!auto) {
                // Only for manual saves with the checkbox ticked and a cell that is not virtual;
                // if a pallet was already picked out no question is asked.
                if (chkExecuteImmediately.isSelected() && Boolean.FALSE.equals(rkkw.getSfXnkw())) {
                    if (rkkw.hasPickOutSalver()) {
                    }
                    else if (!ZCFixPanel.isSure(tblZlmx, "入库库位上的托盘没有取出过，是否确定不需要取出？")) {
                        return false;
                    }

                }
            }

            Object ckdm = rkkw.getCbCkdm().getSelectedItem();
            
            String ykcs = rkkw.getTxtKcs().getText();
            // Each lower row becomes one item; the warehouse, cell, pallet, count text and current
            // user name are the same for all items.
            Vector dv = tmZlmx.getDataVector();
            WlRkzlItem[] zl = new WlRkzlItem[dv.size()];
            for (int i = 0; i < dv.size(); i++) {
                WlRkzlItem item = zl[i] = rowToInstance(((List) dv.get(i)));
                item.ckdm = ckdm;
                item.kwbh = kwbh;
                item.tpbh = tpbh;
                item.ykcs = ykcs;                
                item.yhm = PurviewManager.single.getUser().getYhm();
            }

            // 生成指令
            ObjectFromServlet ofs = null;
                // Sends the items, the instruction table name and the instruction number from Rkkw
                // in one request.
                ofs = SecureAccesser.commitRequest(2, 10, new Object[]{zl, "cprkzl", rkkw.getZlbh()});
            if (ofs.isSuccess()) { // 生成指令成功
            	lastSaveIsSuccess=true;
                ZCFixPanel.showMessageDialog(this, "生成指令成功！");
                // 生成指令成功后，清空表格
                cbCpbh.clear();
                tmZlmx.setRowCount(0);
                // 清空库位信息
                rkkw.clear();
                rkkw.getTxtTpbh().setText("");
                lastTpbh = tpbh;
            }
            else {
            	lastSaveIsSuccess=false;
                // On failure the returned value is the message text shown to the user.
                msg = (String) ofs.getReturnedValue();
                if (auto) {
                    ClientUtil.showMessageWindow(this, msg);
                }
                else {
                    ZCFixPanel.showMessageDialog(this, msg);
                }
            }
        }
        else {

            // Reached when no cell is selected; focus returns to the cell picker so the filters
            // can be adjusted.
            msg = "未分配满足筛选条件的库位。请检查输入的筛选条件以及库位分区设定";
            if (auto) {
                ClientUtil.showMessageWindow(this, msg);
            }
            else {
                ZCFixPanel.showMessageDialog(tblZlmx, msg);
            }
            rkkw.requestDefaultFocus();
        }
        // Callers learn whether the commit worked from lastSaveIsSuccess.
        return false;
    }



    @Override
    public String getMessageOnScreen(StockCell cell) {
        // With no pallet rows there is no text, signalled by null.
        int n = tmZlmx.getRowCount();
        if (n == 0) {
            return null;
        }
        // The label column is the product-number column, shifted by a fixed offset chosen by
        // AppContext.fieldOnScreen; any other value keeps the product number.
        int screeInfoColumn = MATERIAL_ID_COLUMN_DRKX;
        String field = AppContext.fieldOnScreen;
        if (field != null && !field.equals("cpbh")) {
            if ("cpgg3".equals(field)) {
                screeInfoColumn += 5;
            }
            else if ("lpxx".equals(field)) {
                screeInfoColumn += 1;
            }
            else if ("cpmc".equals(field)) {
                screeInfoColumn += 2;
            }
        }
        StringBuffer info = new StringBuffer();
        for (int rowOfZlmx = 0; rowOfZlmx < n; rowOfZlmx++) {
            Object cpms = "";
            // Each pallet row is joined to its upper row through the row id; if none matches, the
            // label stays empty.
            int rowDrkx = findDrkxRowById(tmZlmx.getValueAt(rowOfZlmx, ROW_ID_COLUMN_ZLXX));
            if (rowDrkx >= 0) {
                // An empty label cell falls back to the pallet row's product number, so rows "A"
                // with quantity 5 and "B" with 3 give "A=5 B=3".
                String cpgg3 = (String) tmDrkx.getValueAt(rowDrkx, screeInfoColumn);
                if (cpgg3 != null && cpgg3.length() > 0) {
                    cpms = (cpgg3);
                }
                else {
                    cpms = tmZlmx.getValueAt(rowOfZlmx, MATERIAL_ID_COLUMN_ZLXX);
                }
            }
            if (rowOfZlmx > 0) {
                info.append(' ');
            }
            info.append(cpms);
            info.append('=');
            info.append(tmZlmx.getValueAt(rowOfZlmx, FRSL_COLUMN));
        }

        return info.toString();
    }

    @Override
    public int getWeightOfMaterial() {
        // Sums quantity times unit weight over pallet rows; rows with an empty unit weight add
        // nothing.
        double weight = 0;
        RWTableModel tm = tmZlmx;
        for (int rowOfZlmx = tm.getRowCount() - 1; rowOfZlmx >= 0; rowOfZlmx--) {
            int rowDrkx = findDrkxRowById(tm.getValueAt(rowOfZlmx, ROW_ID_COLUMN_ZLXX));
            String dwzl = (String) tmDrkx.getValueAt(rowDrkx, dwzlCol);
            if (dwzl != null && dwzl.length() > 0) {
                // Example: quantity 4 with unit weight "2.5" adds 10.0.
                weight += Double.parseDouble(tmZlmx.getValueAt(rowOfZlmx, FRSL_COLUMN).toString()) * Double.parseDouble(dwzl);
            }
        }
        // The total is truncated toward zero, so 10.9 reports 10.
        return (int) weight;
    }

    @Override
    public int getHeightOfMaterial() {
        // Height is the largest unit height among pallet rows, not a sum, so stacking is not
        // accounted for; empty values are skipped and non-integer text throws.
        int maxHeight = 0;
        RWTableModel tm = tmZlmx;
        for (int rowOfZlmx = tm.getRowCount() - 1; rowOfZlmx >= 0; rowOfZlmx--) {
            int rowDrkx = findDrkxRowById(tm.getValueAt(rowOfZlmx, ROW_ID_COLUMN_ZLXX));
            String dwgd = (String) tmDrkx.getValueAt(rowDrkx, dwgdCol);
            if (dwgd != null && dwgd.length() > 0) {
                maxHeight = Math.max(maxHeight,Integer.parseInt(dwgd));
            }
        }
        return maxHeight;
    }

    @Override
    public int getLengthOfMaterial() {
        // Length is the largest unit length among pallet rows; empty values are skipped.
        int maxLength = 0;
        RWTableModel tm = tmZlmx;
        for (int rowOfZlmx = tm.getRowCount() - 1; rowOfZlmx >= 0; rowOfZlmx--) {
            int rowDrkx = findDrkxRowById(tm.getValueAt(rowOfZlmx, ROW_ID_COLUMN_ZLXX));
            String dwcd = (String) tmDrkx.getValueAt(rowDrkx, dwcdCol);
            if (dwcd != null && dwcd.length() > 0) {
                maxLength = Math.max(maxLength,Integer.parseInt(dwcd));
            }
        }
        return maxLength;
    }

    @Override
    public int getWidthOfMaterial() {
        // Width is reported as 0.
        int maxWidth = 0;

        return maxWidth;
    }

    private void store(int zlbh, String zllx, Object ckdm, String kwbh,
                       String tpbh, List kcxx, boolean auto
        ) {
        // Builds one instruction carrying the pallet as its carrier and sends it through
        // InstructionFacade with the configured instruction table and warehouse code.
        Instruction inst = new Instruction(zlbh);
        inst.setType(zllx);
        inst.setCarrier(tpbh);
        StockCell targetCell = new StockCell(kwbh);
        // 要入的库位
        if (zllx.equals("入库") || zllx.equals("拣选回库")) { // 入库
            inst.setTo(targetCell);
        }
        else {
            inst.setFrom(targetCell);
        }
        // The stock lines travel on the cell object attached to the instruction.
        targetCell.setKcxx(kcxx);
        if (cbEntrances != null) {
            inst.setProducer((String)cbEntrances.getSelectedItem());  // 入库口
        }
        InstructionFacade instFasade = new InstructionFacade();
        instFasade.setInst(inst);
        instFasade.setTable(za.getInstructionTable());
        instFasade.setCkdm(ckdm);
        // On failure the server message is shown, prefixed for manual use with a note that it came
        // from executing the inbound instruction.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(100, 2, instFasade);
        if (!ofs.isSuccess()) {
            String msg = (String) ofs.getReturnedValue();
            if (auto) {
                ClientUtil.showMessageWindow(this, msg);
            }
            else {
                ZCFixPanel.showMessageDialog(this, "执行入库指令时，\n" + msg);
            }
        }
    }

    @Override
    protected Object getNewData() {
        return null;
    }




    /**
     * Reads a pallet row by position, in zlxxHeader order; columns 0, 2, 3, 4 and 5 go through
     * toString, columns 1 and 6 are kept as objects.
     */
    private WlRkzlItem rowToInstance(List rkzlItem) {
        WlRkzlItem item = new WlRkzlItem();
        item.cpbh = rkzlItem.get(0).toString();
        item.lpxx = rkzlItem.get(1);
        item.sl = rkzlItem.get(2).toString();
        item.txm = rkzlItem.get(3).toString();
        item.djbh = rkzlItem.get(4).toString();  // 订单号
        item.cfwzxx = rkzlItem.get(5).toString();
        item.kcbz = rkzlItem.get(6);

        return item;
    }

    /**
     * Walks from the bottom so removing a row does not shift rows still to be visited.
     */
    private void deleteFinishedLine() {
        for (int row = tblDrkx.getRowCount() - 1; row >= 0; row--) {
            // A row is removed only when nothing remains to load and its expected quantity is
            // positive; rows with zero expected quantity stay.
            if (getRemainder(row).doubleValue() <= 0 && 
            	ClientUtil.doubleValue(tblDrkx.getValueAt(row, drslCol))>0) {
                tmDrkx.removeRow(row);
            }
        }
        // Reselects the first row if removal left nothing selected, which refreshes the cell
        // picker through ListSelListener.
        if (tblDrkx.getRowCount() > 0 && tblDrkx.getSelectedRow() < 0) {
            tblDrkx.changeSelection(0, 0, false, false);
        }
    }

    private boolean isAllFinished() {
        // True when no row has a positive remainder, including when the table is empty.
        boolean ok = true;
        for (int row = 0; row < tblDrkx.getRowCount(); row++) {
            if (getRemainder(row).doubleValue() > 0) {
                ok = false;
                break;
            }
        }
        return ok;
    }

    private BigDecimal getRemainder(int row) {
        // Remainder is expected minus already loaded, computed exactly: "10" and "7.5" give 2.5;
        // both cells must hold numeric strings.
        BigDecimal remainder = new BigDecimal((String) tblDrkx.getValueAt(row, drslCol))
            .subtract(new BigDecimal((String) tblDrkx.getValueAt(row, yzslCol)));
        return remainder;
    }

    /**
     * The action argument is not read, so zdzrInternal can pass null.
     */
    public void addMaterialItem(ZCAction action) {
        // A pick is required; otherwise the user is asked to enter the serial number and nothing
        // is added.
        if ((cbCpbh.getSelectedItem() == null) || (cbCpbh.getSelectedItem().length() == 0)) {
            ZCFixPanel.showMessageDialog(this, "请先输入序列号！");
            return;
        }
        // Tells the cell picker which material and lpxx are about to be stored.
        rkkw.setDcfwz(cbCpbh.getCpbh() , txtlpxx.getText());

        String srlsl = txtFrsl.getText().trim();
        BigDecimal  frsl = null, frjs = null;

        Vector rowData = new Vector();
        rowData.add(cbCpbh.getCpbh());
        rowData.add(txtlpxx.getText().trim());
        rowData.add(txtFrsl.getText().trim());
        rowData.add(cbCpbh.getSelectedItem());
        // The order number is looked up by barcode, the picker's current selection, and stored in
        // the column labelled as order number.
        Map data = ClientUtil.getSingleRow("SELECT erp_id FROM v_qpcpxx WHERE txm=?", new Object[] {cbCpbh.getSelectedItem()});    // 订单号
        rowData.add(data.get("erp_id"));

        rowData.add(txtCfwz.getText().trim());
        
        // 库存备注
        rowData.add(txtkcbz.getText());
        
        // The picker is cleared only after its values are copied into rowData.
        cbCpbh.clear();
        Vector dv = tmZlmx.getDataVector();
        int same = 0;
        int index=-1;
        // Looks for an existing row equal to the new one in every column except quantity; null and
        // empty text count as equal, and the last matching row wins.
        for (int i = 0; i < dv.size(); i++) {
        	Vector one = (Vector)dv.get(i);
        	same = 0;
            for (int j = 0; j < rowData.size(); j++) {               
            	if((one.get(j)==null?"":one.get(j)).equals(rowData.get(j)==null?"":rowData.get(j))&&j!=2){
            		same++;            		
            	}
            }
            // All 7 columns but the quantity must match, so same must reach 6.
            if(same==rowData.size()-1){
            	index = i;
            }
        }
        if(index<0){
        tmZlmx.addRow(rowData);
        }
        else{        
        // Merging adds integer quantities, so existing "3" plus new "2" becomes 5; non-integer
        // text in either throws NumberFormatException.
        tmZlmx.setValueAt(Integer.parseInt(tmZlmx.getValueAt(index, 2).toString())+Integer.parseInt(txtFrsl.getText()),index, 2);
        }
    }

    private void addZlxx(Object rkdh, Object detailID, Object wzdm, Object lpxx, BigDecimal quantity){
        // Adds or merges a quantity for one detail id; a negative quantity may reduce an existing
        // row but never creates one.
        int zlxxRow = findZlxxRowById(detailID);
            if (zlxxRow < 0) {
                if (quantity.signum() < 0) {
                    return;
                }
                Vector rowData = new Vector(tmZlmx.getColumnCount());
                rowData.setSize(tmZlmx.getColumnCount());
                rowData.set(MATERIAL_ID_COLUMN_ZLXX, wzdm);
                // The lpxx value sits right after the product number and rkdh right before the row
                // id, so these placements depend on those column positions.
                rowData.set(MATERIAL_ID_COLUMN_ZLXX + 1, lpxx);
                rowData.set(ROW_ID_COLUMN_ZLXX - 1, rkdh);
                rowData.set(ROW_ID_COLUMN_ZLXX, detailID);
                rowData.set(FRSL_COLUMN, quantity.toString());
                tmZlmx.addRow(rowData);
                // 自动选定刚刚添加的行
                tblZlmx.addRowSelectionInterval(tblZlmx.getRowCount()-1, tblZlmx.getRowCount()-1);
            }
            else {
                // Example: old "5" plus -2 stores "3"; plus -6 would go negative, so the row is
                // left unchanged.
                BigDecimal old = new BigDecimal((String) tmZlmx.getValueAt(zlxxRow, FRSL_COLUMN));
                BigDecimal nw = old.add(quantity);
                if (nw.signum() < 0) {
                    return;
                }
                tmZlmx.setValueAt(nw.toString(), zlxxRow, FRSL_COLUMN);
                // 自动选定刚刚添加的行
                if (!tblZlmx.isRowSelected(zlxxRow)) {
                    tblZlmx.addRowSelectionInterval(zlxxRow, zlxxRow);
                }
            }
    }

    private int findZlxxRowById(Object id) {
        // Scans from the bottom and returns the last row whose id equals the argument, or -1 when
        // none does.
        int index = tmZlmx.getRowCount() - 1;
        for (; index >= 0 ; index--) {
            if (tmZlmx.getValueAt(index, ROW_ID_COLUMN_ZLXX).equals(id)) {
                break;
            }
        }
        return index;
    }

    private void updateDrkxRow(BigDecimal bhsl,int row) {
            // Adds the change to the loaded quantity and then suggests the next quantity for the
            // same row.
            BigDecimal sl = new BigDecimal(tblDrkx.getValueAt(row, yzslCol).toString()).add(bhsl);
            tblDrkx.setValueAt(sl.toString(), row, yzslCol);
            txtFrsl.setText("");
            BigDecimal remainder = this.getRemainder(row);
            if (remainder.doubleValue() > 0) {
                //输入剩余数量
                this.fillCountAndAmount(remainder.compareTo(bhsl)<0?remainder:(bhsl.doubleValue()<0?remainder:bhsl));
                txtFrsl.selectAll();
                txtFrsl.requestFocus();
            }
            else{
                tblDrkx.requestFocus();
            }
            
            // Once cells were fetched, config "1" asks before clearing them and "2" clears them
            // without asking; other values keep them.
            if(rkkw.hasFetchedAnyCells()) {
            	String configForClear=ClientUtil.getConfig("rkzlsc_clrCellOnMaterialChange");
            	if("1".equals(configForClear)) {
            		if(ZCFixPanel.isSure(tblZlmx, "待放入托盘的物资发生改变，之前提取的入库库位可能不满足要求，\n是否清空带出的入库库位？")) {
            			rkkw.clear();
            		}
            	}
            	else if("2".equals(configForClear)) {
            		rkkw.clear();
            	}
            }
    }

    private int findDrkxRowById(Object id) {
        // Same backward search as findZlxxRowById, but over the upper table.
        int index = tmDrkx.getRowCount() - 1;
        for (; index >= 0 ; index--) {
            if (tmDrkx.getValueAt(index, ROW_ID_COLUMN_DRKX).equals(id)) {
                break;
            }
        }
        return index;
    }


    private void fillCountAndAmount(BigDecimal amountLeft) {
        // 批量填充模式不应填充
        if (tblDrkx.getSelectedRows().length > 1 || amountLeft.doubleValue() <= 0) {
            return;
        }
        if (tpxlCol >= 0) {
            // With a pallet-layer count, the suggestion is limited by the net weight per unit
            // times that count.
            int row = tblDrkx.getSelectedRow(), tpxl = ClientUtil.intValue((String) tblDrkx.getValueAt(row, tpxlCol));
            if (tpxl > 0) {
                String jzlString = (String) tblDrkx.getValueAt(row, jzlCol);
                // An empty net-weight cell counts as 1.
                double jzl = jzlString.length() == 0 ? 1.0 : ClientUtil.doubleValue(jzlString);
                double left = amountLeft.doubleValue();
                // Example with jzl 6 and tpxl 10: a remainder of 80 exceeds 60 and is capped to
                // 60; a remainder of 50 is rounded down to the multiple 48.
                if ((jzl * tpxl) < left) {
                    amountLeft = new BigDecimal(jzl * tpxl);
                }
                else if (jzl > 1 && left > jzl) {
                    amountLeft = new BigDecimal(jzl * (int)(left / jzl));
                }
            }
        }
        txtFrsl.setText(amountLeft.toString());
    }

    class ListSelListener implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Ignores intermediate events while the selection is still changing.
            if (e.getValueIsAdjusting()) {
                return;
            }

            int selectedRow = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
            // Any selection change clears the quantity field.
            txtFrsl.setText(null);
            // With nothing selected, the cell picker is cleared and given empty material and lpxx.
            if (selectedRow == -1) {
                rkkw.clear();
                rkkw.setDcfwz("", "");
            }
            else {
                int[] selectedRows = tblDrkx.getSelectedRows();
                int length = selectedRows.length;
                // The selected row's warehouse, zone code, product number and lpxx are pushed to
                // the cell picker so its cell search matches that product.
                rkkw.setCkdm(tmDrkx.getValueAt(selectedRow, tmDrkx.findColumn("cfck")));
                rkkw.setRkWzlb(tblDrkx.getValueAt(selectedRow,fqdmCol));
                rkkw.setDcfwz((String)tblDrkx.getValueAt(selectedRow, MATERIAL_ID_COLUMN_DRKX),
                              (String)tmDrkx.getValueAt(selectedRow, MATERIAL_ID_COLUMN_DRKX + 1));
                // Clearing the lower selection keeps Delete from acting on rows chosen before the
                // upper table changed.
                tblZlmx.clearSelection();

            }
        }
    }

    public void delZlxx(ZCAction action) {
        int[] selectedRows = tblZlmx.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            // getSelectedRows is ascending, and each removal moves later rows up by one: selecting
            // 1, 3 and 4 removes model rows 1, 2 and 2.
            int row = selectedRows[i] - i;
            tmZlmx.removeRow(row);
        }
    }


    /**
     * 自动最终入库
     *
     * @param action ZCAction
     */
    public void zdzr(ZCAction action) {
		// If the user declines, the bulk button is disabled and focus returns to the quantity
		// field.
		if (!ZCFixPanel.isSure(cmdZdzr, "确定要将所有未装完物资全部装入相对应的最近存放库位吗？")) {
			cmdZdzr.setEnabled(false);
			txtFrsl.requestFocus();
			return;
		}
		zdzrInternal(true);

	}

    private void zdzrInternal(boolean first) {
        String kwbh=null;
        String rkkwbh=null;
        // Selects each upper row in turn, which fires ListSelListener and updates the cell picker
        // for that row.
        for (int rowRkdh = 0; rowRkdh < tmDrkx.getRowCount(); rowRkdh++) {
            tblDrkx.changeSelection(rowRkdh, drslCol, false, false);
            // The column right after the row-id column groups the rows; only rows whose value
            // equals the first non-empty one are loaded in this pass.
            String thisKwbh = (String) tmDrkx.getValueAt(rowRkdh, ROW_ID_COLUMN_DRKX+1);
            // Loading stops once the Load button is disabled; addMaterialItem reads the material
            // picker, not the table row.
            if (thisKwbh.length()!=0 && (kwbh==null || kwbh.equals(thisKwbh)) && cmdLoad.isEnabled()) {
            	addMaterialItem(null);
            	if(kwbh==null) {
            		kwbh=thisKwbh;
            		// The cell for the first group comes from Rkkw; an empty answer means no cell
            		// was assigned, and the loop stops.
            		rkkwbh = rkkw.getSelectedItem(kwbh);
            		
            		// 未分配到入库库位时停止后续装入
            		if(rkkwbh.length()==0) {
            			break;
            		}
            	}                	
            }
    	}
        
        if(rkkwbh!=null && rkkwbh.length()>0) {
        	// Saves in automatic mode; the window is disposed if save returns true.
        	if (save(null)) {
        		SwingUtilities.getWindowAncestor(this).dispose();
			}
        	else if(lastSaveIsSuccess) {
        		// After a successful commit another pass runs with first false, so the "nothing
        		// loaded" message appears only on the first pass.
        		zdzrInternal(false);
        	}
        }
        else if(first) {
        // Shown when the first pass never obtained a cell, for example because the matching cells
        // are locked.
        ZCFixPanel.showMessageDialog(this, "没有装入到任何库位，请检查对应库位是否被锁定。");	
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Links the wireless scanner whenever the pane is added to a displayable hierarchy;
        // removeNotify unlinks it.
        openScanner();
    }
    
    private void openScanner() {
		try {
			// When a scanner links, the pick-out confirmation checkbox is cleared.
			if(ClientUtil.linkWirelessScannerTo(this)) {
				chkExecuteImmediately.setSelected(false);
			}
		}
		catch (Exception ex) {
			// A link failure is reported to the user and the pane stays usable without the
			// scanner.
			ZCFixPanel.showMessageDialog(this.getParent(), ex.getMessage());
		}
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        ClientUtil.removeWirelessScannerLinkTo(this);
    }
 
    @Override
    public void processCode(byte [] codeBuffer, int begin, int count) {
        // The bytes are decoded with the platform default charset and trimmed before dispatch.
        String code = new String(codeBuffer, begin, count).trim();
        processScannedBarcode(this, code);
    }
    
    private void processScannedBarcode(Component trigger,String code) {
        // A code accepted as a pallet number goes to the pallet field; any other code is matched
        // against the barcode column of the upper table.
        if (ClientUtil.isValidSalverNo(code)) {
            rkkw.getTxtTpbh().setText(code);
   			// With a positive quantity still typed and Load enabled, an empty pallet table means
   			// nothing was loaded yet, so the scan asks the user to load first and does not save.
   			if(ClientUtil.intValue(txtFrsl.getText())>0) {
   				if(cmdLoad.isEnabled()) {
   					if (tmZlmx.getRowCount() == 0) {
   						ZCFixPanel.showMessageDialog(trigger, "请先装入放入托盘的所有物资后再扫描确认托盘号");
   		   	            txtFrsl.requestFocus();
   		   	            return;
   					}
   				}
   				else {
   					txtFrsl.requestFocus();
   				}
   			}
   			else {
				tblDrkx.requestFocus();
			}
   	        // Saves automatically only while the save button is enabled; disposal waits on save
   	        // returning true.
   	        if (cmdSave.isEnabled() && save(null)) {
   				SwingUtilities.getWindowAncestor(this).dispose();
   			}
        }
        else if (txmCol>=0) {
        	int row;
        	// Searches from the bottom for the last upper row whose barcode cell equals the code.
        	for (row=tmDrkx.getRowCount()-1; row>=0; row--) {
				Object txm = tmDrkx.getValueAt(row, txmCol);
				if (code.equals(txm)) {
					break;
				}
			}
        	// A match selects that row only if it is not already selected, then moves focus to
        	// quantity entry.
        	if(row>=0) {
	        	if(!tblDrkx.isRowSelected(row)) {
	        		tblDrkx.changeSelection(row, txmCol, false, false);
	        	}
        		txtFrsl.requestFocus();
	        	return;
        	}
        	else if(tblDrkx.getSelectedRowCount()>0) {
        		// An unknown code clears the upper selection.
        		tblDrkx.clearSelection();
        	}
        	return;
        }
    }
    
	public void searchCpxx(ZCAction action) {
		// The select list matches drkxHeader column for column, with lpxx always NULL.
		StringBuffer buff = new StringBuffer(
		"SELECT cpbh, NULL lpxx, wzlb, cpmc, cpgg1,cpgg2,cpgg3, jzl,aqkc,bz, cfkwFqsx fqdm, ckxx.dm cfck,zjcfkw,flagsfmj,txm From cpxx ,ckxx");
    	// The WHERE clause is just the query pane's filter, added only when it is non-empty; the
    	// from-list has no join condition of its own.
    	if (qp.getFilter().length() > 0) {
          	buff.append(" WHERE ");
          	buff.append(qp.getFilter());
    	}
        ObjectFromServlet ofs = SecureAccesser.commitRequest(
              16777214, 1, buff.toString());

        if (SecureAccesser.isSuccess(ofs, this)) {
              // The result replaces every row of the upper table.
              tmDrkx.setDataVector((Vector)ofs.getReturnedValue());
        }
	}
}
