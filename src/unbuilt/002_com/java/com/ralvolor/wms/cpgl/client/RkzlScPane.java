/*
 * A data-entry pane for loading pending receipt items onto one carrier before they are stored. On
 * init, it loads rows from a view through an SQL query into tmDrkx. The user, the scanner or zdzr
 * moves quantities from tmDrkx into tmZlmx with addMaterialItem, and each load adds to the yzsl
 * column of tmDrkx through updateDrkxRow; delZlxx reverses a load by the same path. save turns
 * every tmZlmx row into a WlRkzlItem, sends the batch with the carrier number and cell taken from
 * rkkw, and may then send an Instruction through store. rkkw calls back through the Rkkw.Drkxx
 * methods for screen text and load size.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.MethodCallAction;
import com.usun.swing.table.Comparender;
import com.usun.util.StringMatch;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.cpgl.data.WlRkzlItem;
import com.ralvolor.wms.stock.client.Rkkw;
import com.ralvolor.wms.stock.data.InstructionFacade;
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
import java.util.Iterator;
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
import javax.swing.table.TableCellRenderer;

public class RkzlScPane extends EditPaneRoot implements Rkkw.Drkxx,BarCodeReceiver
{
    /**
     * Supplies the source view name, the quality status, the instruction table and
     * updateSomeField, so it must be fully set up before init or save runs.
     */
    private final ZlArgument zlArgument;
    /**
     * Every use of this field is guarded by a null check; when it is null, focus moves to the
     * carrier field or the tables instead.
     */
    private JTextField txtBarcode;
    
    /**
     * Quantity input: either a plain number or a count followed by a remainder, both parsed in
     * addMaterialItem. Selection changes and updateDrkxRow refill it automatically.
     */
    private final JTextField txtFrsl = new JTextField(10);
    /**
     * Position text that is copied into each new tmZlmx row and cleared after every load.
     */
    private final JTextField txtCfwz = new LimitedField(10,20);
    private ZCButton cmdLoad;
    private ZCButton cmdDelete;
    /**
     * Holds the carrier number, the chosen cell, the warehouse code and the virtual-cell flag that
     * save reads. init registers this pane with it as qctpRkxx.
     */
    private final Rkkw rkkw=new Rkkw();
    
    /**
     * 待入库项表格模式
     */
    private final RWTableModel tmDrkx = new RWTableModel();

    /**
     * 已装入项表格模式
     */
    private final RWTableModel tmZlmx = new RWTableModel();
    
    private final OrderableTable tblDrkx;
    private final OrderableTable tblZlmx;
    /**
     * The constructor resolves every column index below by header text. modelIndexColumn returns
     * -1 when a header is absent, and several methods read columns next to these indices, so the
     * header arrays must keep their order.
     */
    private final int MATERIAL_ID_COLUMN_DRKX;
    private final int MATERIAL_ID_COLUMN_ZLXX;
    private final int fqdmCol;
    private final int jzlCol;
    private final int tpxlCol;
    private final int dwzlCol;
    private final int dwcdCol;
    private final int dwgdCol;
    private final int drslCol;
    private final int yzslCol;
    private final int txmCol;
    
    /**
     * Model indices of the frsl and cfwzxx columns of tmZlmx: the loaded quantity and the position
     * text.
     */
    private final int FRSL_COLUMN;
    private final int FRWZ_COLUMN;
    
    
    /**
     * 待入库项编号在表格模式中的列号
     */
    private final int ROW_ID_COLUMN_DRKX;
    
    /**
     * 装入项编号在表格模式中的列号
     */
    private final int ROW_ID_COLUMN_ZLXX;

    /**
     * Starts checked. jbInit clears it unless config bit 2 is set, and openScanner clears it when
     * a wireless scanner links.
     */
    private final JCheckBox chkExecuteImmediately=new JCheckBox("",true);

    /**
     * Carrier number of the last successful save. save refuses the same number twice in a row for
     * a real cell.
     */
    private String lastTpbh;
    
    /**
     * 自动装入按钮
     */
    private JButton cmdZdzr;
    
    /**
     * 用于决定自动装入是否继续递归
     */
    private transient boolean lastSaveIsSuccess=false;
    
    /**
     * 可追加入库数
     */
    private final JTextField txtKzjrks=ObjectFactory.createSlTextField();

    /**
     * Set in jbInit from AppContext. store copies its selected item into the instruction producer;
     * when it is null, no producer is set.
     */
    private JComboBox cbEntrances;

    /**
     * Creates a new instance of RkzlScPane
     */
    public RkzlScPane(ZlArgument parent,MainPaneRoot rb)
    {
        // The constructor only builds headers and resolves columns; data arrives later through
        // init.
        zlArgument=parent;

        // 创建"待入库项表"的表头数据
        String[] drkxHeader = new String[]
        {
            rb.getString("cpbh"),
            rb.getString("lpxx"),
            rb.getString("cpmc"),
            rb.getString("cpgg1"),
            rb.getString("cpgg2"),
            rb.getString("cpgg3"),
            rb.getString("jldw"),
            rb.getString("drsl"),
            rb.getString("yzsl"),
            "fqdm",   
            "cfck",
            rb.getString("ysdh"),
            rb.getString("mxbh"),
            rb.getString("zjcfkw"),
            rb.getString("tpxl"),
            rb.getString("jzl"),
            rb.getString("txm"),
            rb.getString("dz"),
            rb.getString("gd"),
            rb.getString("cd"),
            rb.getString("kd")
        };
        
        // 创建"装入项表"的表头数据   
        String[] zlxxHeader=new String[]
        {
            rb.getString("cpbh"),
            rb.getString("lpxx"),
            rb.getString("frsl"),
            rb.getString("cfwzxx"),
            rb.getString("ysdh"),
            rb.getString("mxbh"),
            rb.getString("txm")
        };

        // Column positions here must match the SELECT list in drkxGetData, because setDataVector
        // fills cells by position.
        tmDrkx.setColumnIdentifiers(drkxHeader);
        tmZlmx.setColumnIdentifiers(zlxxHeader);
        tblDrkx=new OrderableTable(tmDrkx);
        
        // A list of character patterns for columns hidden across the application. Each pattern is
        // matched against the drkx headers with StringMatch.
        @SuppressWarnings("unchecked")
        List<char[]> hiddenColumns=(List<char[]>) UIManager.get("globalHidedColumnsHeaderValue");

        // A column gets width 0 if the same-named column is hidden in the main table of rb. Only
        // otherwise is it checked against every global pattern, and any match also hides it.
        for(int i=0; i<drkxHeader.length; i++)
        {
        	int index = rb.getMainTableModel().findColumn(drkxHeader[i]);
			if(index >= 0 && rb.isHideColumn(rb.getMainTable().convertColumnIndexToView(index)))
				tblDrkx.setColWidth(i, 0);
			else
        	for(Iterator<char[]> iterator=hiddenColumns.iterator(); iterator.hasNext();)
        	{
        		char[] hiddenColumnsOne=iterator.next();
        		if(StringMatch.matchingString(drkxHeader[i].toCharArray(), hiddenColumnsOne, true))
        			tblDrkx.setColWidth(i, 0);
        	}
        }
        tblDrkx.setBl_width(0.99);
        // Configuration value "0" hides the zjcfkw column; any other value leaves it as set above.
        if("0".equals(ClientUtil.getConfig("rkzlsc_show_zjcfkw")))
        	tblDrkx.setColWidth(modelIndexColumn(tblDrkx, rb.getString("zjcfkw")), 0);

        tblZlmx=new OrderableTable(tmZlmx);
        // The loaded-items table uses only the main-table check, not the global pattern list.
        for(int i=0; i<zlxxHeader.length; i++)
		{
        	int index = rb.getMainTableModel().findColumn(zlxxHeader[i]);
			if(index >= 0 && rb.isHideColumn(rb.getMainTable().convertColumnIndexToView(index)))
				tblZlmx.setColWidth(i, 0);
		}
        // These lookups run after widths are set, and zero-width columns remain in the column
        // model, so hidden columns still resolve to real indices.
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
        
        MATERIAL_ID_COLUMN_ZLXX = modelIndexColumn(tblZlmx, rb.getString("cpbh"));
        ROW_ID_COLUMN_ZLXX = modelIndexColumn(tblZlmx, rb.getString("mxbh"));
        FRSL_COLUMN = modelIndexColumn(tblZlmx, rb.getString("frsl"));
        FRWZ_COLUMN = modelIndexColumn(tblZlmx, rb.getString("cfwzxx"));

        // Must run after every index above is assigned, because it sets renderers and classes by
        // index.
        configComponents();
    }
    
    /**
     * Returns the index in the table model of the column with the given identifier.
     * @param tbl
     * @param identifier
     * @return the index in the table model of identifier; -1 if it is not
     * found
     */
    private int modelIndexColumn(JTable tbl, String identifier) 
    {
    	// getColumn throws when the identifier is not in the column model; that case and any other
    	// exception yield -1.
    	try {
    		return tbl.getColumn(identifier).getModelIndex();
		} catch (Exception ex) {
			return -1;
		}
	}

	protected void init(String where)
    {
        // The where text becomes the WHERE clause of the query as is. A failed request returns
        // null from drkxGetData.
        tmDrkx.setDataVector(drkxGetData(where));
        
        System.out.println("1111122222222223333333333");
        // Shows between 5 and 10 rows: with 3 rows it is min(10, 8) = 8, and with 20 rows it is
        // 10.
        tblDrkx.setVisibleRowCount(Math.min(10, tblDrkx.getRowCount()+5));
        tblDrkx.setMinimumSize(tblDrkx.getPreferredScrollableViewportSize());
        // Passes the current quality status to rkkw before it is used.
        rkkw.setRkZlzt(zlArgument.getQuality());
        
        // Automatic loading is offered only when there is at least one pending row.
        if(cmdZdzr!=null)
        	cmdZdzr.setEnabled(tmDrkx.getRowCount()>0);

        rkkw.qctpRkxx=this;
    }
    
    protected Vector drkxGetData(String where)
    {
    	// The SELECT list has the same order as drkxHeader: sl fills drsl, yapsl fills yzsl,
    	// cfkwFqsx fills fqdm and rkpz fills ysdh.
    	StringBuffer buff = new StringBuffer("SELECT A.cpbh,A.lpxx,A.cpmc,A.cpgg1,A.cpgg2,A.cpgg3,A.jldw,A.sl,A.yapsl,C.cfkwFqsx ,A.cfck,A.rkpz,A.mxbh,C.zjcfkw,C.tpxl,A.jzl,A.txm,C.dz,C.gd,C.cd,C.kd");
    	buff.append(" FROM ");
    	buff.append(zlArgument.getViewNameToGetData());
    	// The LEFT JOIN keeps pending rows that have no matching cpxx record; their C columns come
    	// back null.
    	buff.append(" A LEFT JOIN (SELECT cpbh,cfkwFqsx,zjcfkw,tpxl,jzl,dz,gd,cd,kd FROM cpxx C) C ON A.cpbh=C.cpbh ");
		buff.append(" WHERE ");
		buff.append(where);
		// Sorts by cpmc, then cpbh, then lpxx, which are select positions 3, 1 and 2.
		buff.append(" ORDER BY 3,1,2");
		
		System.out.println(buff);
    	ObjectFromServlet ofs = SecureAccesser.commitRequest(
                16777214, 
                1, 
                buff.toString());
        // On success the returned Vector of row Vectors goes straight into tmDrkx; on failure this
        // returns null.
        if(SecureAccesser.isSuccess(ofs, this))
        {
        	System.out.println((Vector) ofs.getReturnedValue());
            return (Vector)ofs.getReturnedValue();
        }
        return null;
    }
    
    private void configComponents()
    {
        tblZlmx.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Each selection change refills the quantity field and updates rkkw, through
        // ListSelListener.
        tblDrkx.getSelectionModel().addListSelectionListener(new ListSelListener());

        // The action names addMaterialItem as a string. That public method with a ZCAction
        // parameter must keep this name.
        cmdLoad=new ZCButton(new MethodCallAction(
                "装 入(L)", 
                this, "addMaterialItem"));
    	cmdLoad.setBackground(Color.yellow);
    	cmdLoad.setToolTipText("<html>记录待入库项表格中当前选定物资已放入当前托盘中。<BR>如未输入放入数量，则装入数量为剩余数量。");
		// Bound WHEN_IN_FOCUSED_WINDOW, so Insert loads items from anywhere in the window, not
		// only from the quantity field.
		KeyStroke insertKey = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);
		txtFrsl.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(insertKey, "addMaterialItem");
    	txtFrsl.getActionMap().put("addMaterialItem", cmdLoad.getAction());

        cmdDelete=new ZCButton(new MethodCallAction(
                "删除(D)", 
                this, "delZlxx"));

        cmdDelete.setToolTipText("剔除下方表格中已装入到托盘上的选定物资记录");
		// Delete works only while tblZlmx has focus and runs the same action as the delete button.
		tblZlmx.getInputMap(JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delZlxx");
		tblZlmx.getActionMap().put("delZlxx", cmdDelete.getAction());
        TableChecker.bindTable(tblZlmx, new Component[]{cmdDelete});

        // Hides cfck by width only; ListSelListener still reads its value to set the warehouse
        // code in rkkw.
        tblDrkx.setColWidth(tmDrkx.findColumn("cfck"), 0);
        
        // Declares drsl as numeric so the table treats it as a number, even though the cells hold
        // strings.
        tmDrkx.setColumnClass(drslCol, Number.class);
        // The renderer is given the offset from yzsl to drsl, which is -1 with the current header
        // order.
        TableCellRenderer rdrYzsl = new Comparender(drslCol - yzslCol);
        tblDrkx.getColumnModel().getColumn(yzslCol).setCellRenderer(rdrYzsl);
        tmZlmx.setColumnClass(FRSL_COLUMN, Number.class);
        
        // fqdm stays hidden but is passed to rkkw as the material category on each selection.
        tblDrkx.setColWidth(fqdmCol, 0);
    }
    
    /**
     * Initialize the pane by adding components
     * @return 
     */
    @Override
    protected JPanel jbInit(AbstractButton cmdSave)
    {
        // Builds the layout: pending items on top, the quantity and load controls with tmZlmx on
        // the left below, and the rkkw pane beside them.
        JScrollPane pDrkx = new JScrollPane(tblDrkx);
        pDrkx.setMinimumSize(pDrkx.getPreferredSize());

        JScrollPane pZlxx = new JScrollPane(tblZlmx);
        pDrkx.setBorder(new TitledBorder("待入库项"));
        pZlxx.setBorder(new TitledBorder("托盘上所放物资信息"));
        
        ZCFixPanel rightPane=new ZCFixPanel();
        JLabel lbl=new JLabel(tmZlmx.getColumnName(FRSL_COLUMN)+"(N)");
        rightPane.addComToModel(lbl);
        lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
        lbl.setLabelFor(txtFrsl);
        rightPane.addComToModel(txtFrsl);
        
        // The position field and its label appear only when the cfwzxx column of tblZlmx was not
        // hidden to width 0.
        if(tblZlmx.getColumn(tmZlmx.getColumnName(FRWZ_COLUMN)).getWidth()>0)
        {
            lbl=new JLabel(tmZlmx.getColumnName(FRWZ_COLUMN)+"(Z)");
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
        
        // With configuration "1", adds the field whose text save sends as kzjrks after a
        // successful save.
        if("1".equals(ClientUtil.getConfig("rkzlsc_show_zjrks")))
        {
            rightPane.newLine();
            rightPane.addComToModel(lbl=new JLabel("可追加入库数"));
            rightPane.addComToModel(txtKzjrks, true);
            txtKzjrks.setToolTipText("在点击【确认】按钮后才更新");
        }
        
        // A bit mask. Bit 1 shows the immediate-dispatch box and bit 2 keeps it checked. For
        // example, 3 shows it checked, 1 shows it unchecked, 2 hides it but leaves it checked, and
        // 0 hides it unchecked.
        int config=ClientUtil.intValue(ClientUtil.getConfig("rkzlsc_zdzx_checkbox"));
        if((config&1)!=0)
        {
        	chkExecuteImmediately.setText("确认后，即刻将新入库作业指令下发给控制系统(E)");
        	chkExecuteImmediately.setMnemonic(ZCAction.getMnemonic(chkExecuteImmediately.getText()));
        	rightPane.newLine();
        	rightPane.addComToModel(chkExecuteImmediately, 5);
        }
        if((config&2)==0)
        	chkExecuteImmediately.setSelected(false);
        
        // Entrance selection is offered only when AppContext provides a non-empty combo.
        cbEntrances=AppContext.getWMCSEtranceComponent();
        if(cbEntrances!=null && cbEntrances.getItemCount()>0)
        {
        	JPanel entrancePane = new JPanel();	
        	entrancePane.add(lbl=new JLabel("托盘入库口:"));
        	// The list shows a filtered copy of the combo items; the combo itself stays the value
        	// store reads.
        	JList list=new JList<Object>(new DefaultListModel());
        	// 只列出含“入”且不含“出”的入口
        	for(int i=0; i<cbEntrances.getItemCount(); i++)
        	{
        		String oneEntrance=(String) cbEntrances.getItemAt(i);
        		if(oneEntrance.indexOf(20837/*'入'*/)>=0 && oneEntrance.indexOf(20986/*'出'*/)<0)
                	((DefaultListModel) list.getModel()).addElement(oneEntrance);
        	}
        	
        	entrancePane.add(list);
        	final JList entranceList=list;
        	// Mirrors a list pick into the combo. Clearing the list selection leaves the combo
        	// unchanged.
        	list.addListSelectionListener(new ListSelectionListener()
        	{
        		@Override
        		public void valueChanged(ListSelectionEvent e)
        		{
        			if(entranceList.getSelectedValue()!=null)
        				cbEntrances.setSelectedItem(entranceList.getSelectedValue());
        		}
        	});
        	lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
        	lbl.setLabelFor(cbEntrances);
        	// The entrance panel is placed inside the rkkw pane rather than this pane's own panel.
        	rkkw.getPane().addComToModel(entrancePane, 3);
        }

        ZCFixPanel mainPane=new ZCFixPanel();
        
        mainPane.addComToModel(pDrkx, 2, true);
        mainPane.newLine();
        mainPane.addComToModel(rightPane.getSubPane(), 1, 1, 1);
        mainPane.addComToModel(rkkw.getPane().getSubPane(), 
        		1, 1, 3);
        // Hands the save button to rkkw; processScannedBarcode and addMaterialItem also check
        // cmdSave.
        rkkw.cmdForTpbhOnActionListener=cmdSave;

        TextFieldGroup tfg=new TextFieldGroup(new JComponent[0], cmdLoad);
        TableChecker.bindTable(tfg, tblDrkx);
        
        // Selecting the first row fires ListSelListener, which prefills the quantity for it.
        tblDrkx.changeSelection(0, 0, false, false);
		txtFrsl.enableInputMethods(false);
		txtFrsl.addFocusListener(TextFocusGainedListener.SINGLETON);
		// Enter in the quantity field reaches actionPerformed and loads the selected rows.
		txtFrsl.addActionListener(this);
		txtFrsl.putClientProperty("solrinixEnterDefault", Boolean.FALSE);

        if(txtBarcode!=null)
        {
        	txtBarcode.addActionListener(this);
        	txtFrsl.putClientProperty("solrinixEnterDefault", Boolean.FALSE);
        	txtBarcode.putClientProperty("solrinixEnterDefault", Boolean.FALSE);
        }
        
        return mainPane.getSubPane();
    }

	/**
	 * Enter in the quantity field loads items, and Enter in the barcode field processes its text.
	 * Any other source goes to the superclass.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()==txtFrsl)	// 回车时插入已装入列表
			addMaterialItem((ZCAction)cmdLoad.getAction());
		else if(e.getSource()==txtBarcode) // 回车时处理条码
		{
			// Blank input is ignored. After processing, the text is selected so the next scan
			// replaces it.
			String code = txtBarcode.getText().trim();
	        if(code.length() > 0)
	        {
	        	processScannedBarcode(txtBarcode, code);
	            txtBarcode.selectAll();
	        }
		}
		else
			super.actionPerformed(e);
	}

    /**
     * 
     * @param cmdSave 主要用于寻找父窗口，为null时表示自动保存
     * 
     * @return
     */
    @Override
    public boolean save(AbstractButton cmdSave)
    {
    	// Cleared first so that zdzrInternal sees true only when this call's request succeeded.
    	lastSaveIsSuccess=false;
        if(tmZlmx.getRowCount()==0)
        {
            ZCFixPanel.showMessageDialog(cmdSave, "请先通过装入按钮，记录放入托盘上的物资及其数量", JOptionPane.ERROR_MESSAGE);
            txtFrsl.requestFocus();
            return false;
        }
        
        // 这几个变量，将用于装入指令对象等
        String kwbh = rkkw.getSelectedItem();
        // A null cmdSave marks an automatic save, from the scanner or zdzr. Messages then go to
        // showMessageWindow instead of a modal dialog.
        boolean auto = cmdSave==null;

        String msg=null;
        if(kwbh!=null)
        	kwbh.length();
        String tpbh = rkkw.getTpbh();
        
        // 当注重录入托盘号或输入了托盘号时（即使不注重）必须正确
        if(tpbh.length()>0 || "1".equals(ClientUtil.getConfig("rkzl.tpbh.input")))
        {
			// 校验入库托盘号
			if(!ClientUtil.isNull(kwbh) && !rkkw.getSfXnkw())
			{
		        if(tpbh.length() != 0)
		        	tpbh.equals(lastTpbh);

		        if(!ClientUtil.isValidSalverNo(tpbh))
		        	msg = "您输入的托盘号不合要求";
		        // Set after the format check, so a repeated number reports this message even when
		        // the format is also wrong.
		        if(tpbh.equals(lastTpbh))
		        	msg="最近一次已经确认入库了同一托盘号，请检查是否忘记输入实际托盘号";
			}
	        if(msg != null)
	        {
	        	if(auto)
	        		ClientUtil.showMessageWindow(this, msg);
	        	else
	        		ZCFixPanel.showMessageDialog(cmdSave, msg, JOptionPane.ERROR_MESSAGE);
	            rkkw.getTxtTpbh().requestFocus();
	            return false;
	        }
        }
        
		// For a manual save that dispatches at once to a real cell from which no carrier was
		// picked out, the user must confirm; declining aborts without sending.
		if(!auto && chkExecuteImmediately.isSelected() 
				&& !ClientUtil.isNull(kwbh) 
				&& Boolean.FALSE.equals(rkkw.getSfXnkw())
				&& !rkkw.hasPickOutSalver() 
				&& !ZCFixPanel.isSure(tblZlmx, "入库库位上的托盘没有取出过，是否确定不需要取出？"))
			return false;
		
        Object ckdm=rkkw.getCbCkdm().getSelectedItem();
        String ykcs=rkkw.getTxtKcs().getText();
        // Each tmZlmx row becomes one item sharing the warehouse code, cell and carrier. A blank
        // cell sends a null kwbh and ykcs "0".
        Vector dv = tmZlmx.getDataVector();
        WlRkzlItem[] zl = new WlRkzlItem[dv.size()];
        for(int i=0; i<dv.size(); i++)
        {
            zl[i] = rowToInstance((List)dv.get(i));
            zl[i].ckdm=ckdm;
        	zl[i].kwbh=ClientUtil.isNull(kwbh)?null:kwbh;
            zl[i].tpbh=tpbh;
           	zl[i].ykcs=ClientUtil.isNull(kwbh)?"0":ykcs;
        }
        ObjectFromServlet ofs = null;

        Object[] os;
        // Only the first two slots are filled; the third stays null.
        os = new Object[3];
        os[0] = zl;
        os[1] = zlArgument.getInstructionTable();
        ofs = SecureAccesser.commitRequest(
                2, 
                10, 
                os);

        // On failure the server's message is shown and the loaded rows stay, so the user can
        // retry.
        if(!ofs.isSuccess())
        {
        	lastSaveIsSuccess=false;
            msg = (String)ofs.getReturnedValue();
            if(auto)
        		ClientUtil.showMessageWindow(this, msg);
        	else
        		ZCFixPanel.showMessageDialog(this, msg);
        }
        else
        {
        	lastSaveIsSuccess=true;
            lastTpbh=tpbh;
            /*
             * 手动确认、勾选了“确认后即刻下发”且不是虚拟库位时，
             * 才尝试进行指令下发
             */
            if(!auto && chkExecuteImmediately.isSelected() && Boolean.FALSE.equals(rkkw.getSfXnkw()))
            {
            	// On success the returned value is the instruction number passed to store.
            	Integer zlbh=(Integer) ofs.getReturnedValue();
        		// 本次装入项的库存信息
    			List kcxx=new ArrayList(zl.length);
            	// Picks the pending-table column used as the item label, using fixed offsets from
            	// cpbh that match the header order. For example, fieldOnScreen "cpmc" gives cpbh
            	// index + 2. Any unlisted value keeps cpbh.
            	int cpxxColumn=MATERIAL_ID_COLUMN_DRKX;
            	String field=AppContext.fieldOnScreen;
            	if(field!=null && !field.equals("cpbh"))	// 按配置的屏显字段取对应列
            	{
            		if("cpgg3".equals(field))
            			cpxxColumn+=5;
            		else if("lpxx".equals(field))
            			cpxxColumn++;
            		else if("cpmc".equals(field))
            			cpxxColumn+=2;
            		else if("cpgg1".equals(field))
            			cpxxColumn+=3;
            	}
            	for(int i=0; i<zl.length; i++)
            	{
            		List row=new ArrayList(6);
            		String cpxx=zl[i].cpbh;
            		if(cpxxColumn!=MATERIAL_ID_COLUMN_DRKX)	// 从入库项取需要的材料信息
            		{
            			// The label comes from the pending row with the same mxbh. If that row is
            			// missing or its cell is blank, cpbh is used.
            			int rowDrkx=findDrkxRowById(zl[i].mxbh);
            			if(rowDrkx>=0)
            			{
	        				String cpxx2=(String) tmDrkx.getValueAt(rowDrkx, cpxxColumn);
	        				if(cpxx2!=null && cpxx2.length()>0)
	        					cpxx=cpxx2;
            			}
                	}
        			row.add(cpxx);	// 0:材料编号 或者用户指定的字段值
        			row.add(new BigDecimal(zl[i].sl));	// 1:数量
        			// Only rows for which addNoDuplicatedItem, keyed on entry 0, returns true get
        			// the remaining four entries.
        			if(ClientUtil.addNoDuplicatedItem(kcxx, row, 0))
        			{
        				row.add(zlArgument.getQuality());	// 2:质量状态
        				row.add(zl[i].pzbh);	// 3:凭证编号
        				row.add(ObjectFactory.getToday());	// 4:日期
        				row.add(null);	// 5:空
        			}
            	}
    			store(zlbh, "入库", ckdm, kwbh, tpbh, kcxx, auto);
            }
            // 清除装入明细和托盘号
            tmZlmx.setNumRows(0);
            rkkw.getTxtTpbh().setText(null);
            if(txtBarcode!=null)
            	txtBarcode.setText(null);
            rkkw.removeSelectedCell();
            
            zlArgument.updateSomeField(null, null, null);
            // Fully loaded pending rows are removed, so isAllFinished below checks only what is
            // left.
            deleteFinishedLine();
            txtFrsl.requestFocus();
            
            // 更新可追加入库数
            String kzjrks=txtKzjrks.getText();
            // The kzjrks value is sent once for this cell and then cleared.
            if(kzjrks.length()>0)
            {
            	txtKzjrks.setText(null);
            	ClientUtil.updateKzjrksOfKwjbxx(this, ckdm, kwbh, kzjrks);
            }
        }
        // Returns true only when the save succeeded and no pending row has a remainder. Callers
        // close the window on true.
        if(ofs.isSuccess())
        {
        	if(isAllFinished())	// 全部都入库完了才关闭
        	{
        		return true;
        	}
        }
        return false;
    }
    
	@Override
	public String getMessageOnScreen(StockCell cell) 
	{
		// Returns null when nothing is loaded. Otherwise it joins label=quantity pairs: labels A
		// and B with quantities 5 and 3 give the prefix followed by "A=5 B=3".
		int n = tmZlmx.getRowCount();
		if(n == 0)
			return null;
		// Uses the same fieldOnScreen offsets as save. A blank label cell falls back to the cpbh
		// of the loaded row.
		int screeInfoColumn=MATERIAL_ID_COLUMN_DRKX;
    	String field=AppContext.fieldOnScreen;
    	if(field!=null && !field.equals("cpbh"))	// 按配置的屏显字段取对应列
    	{
    		if("cpgg3".equals(field))
    			screeInfoColumn+=5;
    		else if("lpxx".equals(field))
    			screeInfoColumn++;
    		else if("cpmc".equals(field))
    			screeInfoColumn+=2;
    		else if("cpgg1".equals(field))
    			screeInfoColumn+=3;
    	}

		StringBuffer info = new StringBuffer("请追加：");
		for(int i=0; i<n; i++)
		{
			// Stays empty when the loaded row's mxbh is no longer in tmDrkx.
			Object cpms="";
        	int rowDrkx=findDrkxRowById(tmZlmx.getValueAt(i, ROW_ID_COLUMN_ZLXX));
			if(rowDrkx>=0)
			{
				String cpgg3=(String) tmDrkx.getValueAt(rowDrkx, screeInfoColumn);
				if(cpgg3!=null && cpgg3.length()>0)
					cpms=cpgg3;
				else
					cpms=tmZlmx.getValueAt(i, MATERIAL_ID_COLUMN_ZLXX);
			}
			if(i>0)
				info.append(' ');
			info.append(cpms);
			info.append('=');
			info.append(tmZlmx.getValueAt(i, FRSL_COLUMN));
		}
		return info.toString();
	}
	
	@Override
	public int getWeightOfMaterial()
	{
		// Sums the loaded quantity times the pending row's dz for each loaded row; for example, 4
		// units with dz "2.5" add 10. Rows with blank dz add nothing, and the total is truncated
		// to int.
		double weight=0;
		RWTableModel tm = tmZlmx;
		for(int i=tm.getRowCount()-1; i>=0; i--)
		{
        	int row=findDrkxRowById(tm.getValueAt(i, ROW_ID_COLUMN_ZLXX));
			String str=(String) tmDrkx.getValueAt(row, dwzlCol);
			if(str!=null && str.length()>0)
				weight+=Double.parseDouble(tmZlmx.getValueAt(i, FRSL_COLUMN).toString())*Double.parseDouble(str);
		}
		return (int) weight;
	}
    
	@Override
	public int getHeightOfMaterial()
	{
		// Largest gd value among loaded rows, not a sum, because the items are assumed to sit side
		// by side; blank values are skipped.
		int height=0;
		RWTableModel tm = tmZlmx;
		for(int i=tm.getRowCount()-1; i>=0; i--)
		{
        	int row=findDrkxRowById(tm.getValueAt(i, ROW_ID_COLUMN_ZLXX));
			String str=(String) tmDrkx.getValueAt(row, dwgdCol);
			if(str!=null && str.length()>0)
				height=Math.max(height,Integer.parseInt(str));
		}
		return height;
	}
	
	@Override
	public int getLengthOfMaterial()
	{
		// Largest cd value among loaded rows, computed the same way as the height.
		int length=0;
		RWTableModel tm = tmZlmx;
		for(int i=tm.getRowCount()-1; i>=0; i--)
		{
        	int row=findDrkxRowById(tm.getValueAt(i, ROW_ID_COLUMN_ZLXX));
			String str=(String) tmDrkx.getValueAt(row, dwcdCol);
			if(str!=null && str.length()>0)
				length=Math.max(length,Integer.parseInt(str));
		}
		return length;
	}
	
	@Override
	public int getWidthOfMaterial()
	{
		// Width is not computed from any column and is reported as 0.
		int width=0;
		return width;
	}
	
	/**
	 * Builds one instruction for the carrier. Types "入库" and "拣选回库" set the cell as the
	 * destination, and any other type sets it as the source. save passes only "入库".
	 */
	private void store(int zlbh, String zllx, Object ckdm, String kwbh, String tpbh, List kcxx, boolean auto)
	{
		Instruction inst=new Instruction(zlbh);		
		inst.setType(zllx);
		inst.setCarrier(tpbh);
		StockCell targetCell=new StockCell(kwbh);
       	if(zllx.equals("入库") || zllx.equals("拣选回库"))
       		inst.setTo(targetCell);
		else
			inst.setFrom(targetCell);
		// The stock lines built in save travel with the cell inside the instruction.
		targetCell.setKcxx(kcxx);
		
		if(cbEntrances!=null)
			inst.setProducer((String) cbEntrances.getSelectedItem());
		
		InstructionFacade instFasade = new InstructionFacade();
		instFasade.setInst(inst);
		instFasade.setTable(zlArgument.getInstructionTable());
		instFasade.setCkdm(ckdm);
		
        ObjectFromServlet ofs = SecureAccesser.commitRequest(
				100,
        		2,
                instFasade);

        // A failure is reported but not returned. save has already committed the load by then, and
        // its clearing steps still run.
        if(!ofs.isSuccess())
        {
        	String msg = (String)ofs.getReturnedValue();
            if(auto)
        		ClientUtil.showMessageWindow(this, msg);
        	else
        		ZCFixPanel.showMessageDialog(this, "执行入库指令时，\n"+msg);
        }
	}
    
    /**
     * @return 本面板没有新数据对象，返回null
     */
    @Override
    protected Object getNewData()
    {
        return null;
    }
    
    /**
     * 把装入项表格中的一行数据转换成一个<code>WlRkzlItem</code>对象。
     * @param rkzlItem 包含各个字段值的行数据
     * @return <code>rkzlItem</code>转换后的一个<code>WlRkzlItem</code>对象
     */
    private WlRkzlItem rowToInstance(List rkzlItem)
    {
        // Relies on tmZlmx column order: ysdh sits just before mxbh and txm just after it, and
        // lpxx follows cpbh. Each read cell must be non-null because toString is called on it.
        WlRkzlItem item = new WlRkzlItem();
        item.pzbh=rkzlItem.get(ROW_ID_COLUMN_ZLXX-1).toString();
        item.mxbh=rkzlItem.get(ROW_ID_COLUMN_ZLXX).toString();
        item.txm=rkzlItem.get(ROW_ID_COLUMN_ZLXX+1).toString();
        item.sl=rkzlItem.get(FRSL_COLUMN).toString();
        item.cpbh=rkzlItem.get(MATERIAL_ID_COLUMN_ZLXX).toString();
        item.jcbh=rkzlItem.get(MATERIAL_ID_COLUMN_ZLXX+1).toString();
        item.cfwzxx = rkzlItem.get(FRWZ_COLUMN).toString();
        return item;
    }

    /**
     * 把待入库项中完全装入的行删除
     */
    private void deleteFinishedLine()
    {
        // Runs backwards so that removing a row does not shift rows not yet visited. Rows whose
        // drsl is 0 or less are kept even when nothing is left to load.
        for(int i=tblDrkx.getRowCount()-1; i>=0; i--)
        {
            if(getRemainder(i).doubleValue()<=0 && ClientUtil.doubleValue(tblDrkx.getValueAt(i, drslCol))>0)
                tmDrkx.removeRow(i);
        }
        // Keeps a selection so the quantity field is refilled for the next row.
        if(tblDrkx.getRowCount()>0 && tblDrkx.getSelectedRow()<0)
        	tblDrkx.changeSelection(0, 0, false, false);
    }
    
    /**
     * 判断待入库项是否已全部完成
     * @return 如果没有需要像入库项中增加的项目，就返回true
     */
    private boolean isAllFinished()
    {
        // An empty table counts as finished.
        boolean ok=true;
        for(int i=0; i<tblDrkx.getRowCount(); i++)
        {
            if(getRemainder(i).doubleValue()>0)
            {
                ok=false;
                break;
            }
        }
        return ok;
    }

    /**
     * 计算某个待入库项未装入的剩余数量
     * @param i
     * @return
     */
    private BigDecimal getRemainder(int i)
    {
        // Both cells must hold numeric strings; for example, drsl "100" and yzsl "96" give 4. A
        // negative result means more was loaded than drsl.
        BigDecimal remainder = new BigDecimal((String)tblDrkx.getValueAt(i, drslCol));
        remainder=remainder.subtract(new BigDecimal((String)tblDrkx.getValueAt(i, yzslCol)));
        return remainder;
    }

    /**
     * 把选定的待入库项按指定的数量放入托盘中指定位置
     * @param action
     */
    public void addMaterialItem(ZCAction action)
    {
        // Nothing happens without a selected pending row.
        int[] selectedRows = tblDrkx.getSelectedRows();
        if(selectedRows.length==0)
            return;

        String frslString=txtFrsl.getText().trim();
        BigDecimal frsl=null, frjs=null;
        if(frslString.length() == 0)
		{
			// A blank quantity loads each selected row's whole remainder. Only a single-row
			// selection asks for confirmation first.
			if(selectedRows.length == 1 && !ZCFixPanel.isSure(txtFrsl,"是否确定装入数量就是剩余未装的数量？"))
				return;
		}
		else
		{
			if(StringKit.notNumber(frslString))
			{
				// 输入形如“件数+零头”时，先取件数，再取零头数量
				int[] index=new int[1];
				// Form with a count and a remainder: the first number must start the text. For
				// example, if the numbers found are 3 and 5 and jzl is 12, the amount is 3*12+5 =
				// 41. Without a second number the remainder is ZERO.
				int numberStart=StringKit.searchNumberStr(frslString, index, true);
				if(numberStart>=index[0])
				{
					ZCFixPanel.showMessageDialog(txtFrsl, "不是有效数字");
					return;
				}
				if(numberStart!=0)
				{
					ZCFixPanel.showMessageDialog(txtFrsl, "输入的字符串前面必须是数字");
					return;
				}
				frjs=new BigDecimal(frslString.substring(numberStart, index[0]));
				numberStart=StringKit.searchNumberStr(frslString, index, true);
				if(numberStart<index[0])
					frsl=new BigDecimal(frslString.substring(numberStart, index[0]));
				else
					frsl=StringKit.ZERO;
			}
			else
				frsl=new BigDecimal(frslString);
		}

        for (int i : selectedRows)
        {
            BigDecimal amountLeft = getRemainder(i);	// 指定了数量时，要保证不能输入数量到当前放入与已放入数量的和超过需要入库的数量
            BigDecimal amount;
            if(frsl!=null)
            {
            	if(frjs!=null)
            	{
            		try
            		{
	        			// If jzl is missing or not a number, the count alone is used as the
	        			// amount.
	        			BigDecimal jzl = new BigDecimal(tmDrkx.getValueAt(i, jzlCol).toString());
	        			amount = frjs.multiply(jzl);
            		}
            		catch (Exception ex)
            		{
            			// 无法取得件装量时，直接按件数计
            			amount = frjs;
            		}
        			// An identity comparison: only the ZERO constant, meaning no remainder was
        			// given, skips the addition.
        			if(frsl!=StringKit.ZERO)
        				amount=amount.add(frsl);
            	}
            	else
            		amount = frsl;
            }
            else
            	amount = amountLeft;
            
			// A zero amount is skipped silently.
			if(amount.doubleValue()==0)
				continue;
			// An amount above the remainder stops the whole loop. Rows already handled stay
			// loaded. Rows with drsl of 0 or less accept any amount.
			if(amount.compareTo(amountLeft)>0 && ClientUtil.doubleValue(tblDrkx.getValueAt(i, drslCol))>0)
            {
                ZCFixPanel.showMessageDialog(this, "放入数量过大，只剩 "+amountLeft+" 未放入");
                txtFrsl.requestFocus();
                return;
            }
            int zlRow=findZlxxRowById(tmDrkx.getValueAt(i,ROW_ID_COLUMN_DRKX));
            // A negative amount takes quantity back. It is skipped when the item is not loaded or
            // would drop below zero; for example, loaded 5 with -3 gives 2, but -6 is skipped.
            if(amount.signum()<0 && (zlRow<0 || new BigDecimal(tmZlmx.getValueAt(zlRow, FRSL_COLUMN).toString()).add(amount).signum()<0))
            	continue;

            // Passes ysdh (just before mxbh), mxbh, cpbh and lpxx (just after cpbh) from the
            // pending row.
            addZlxx(tmDrkx.getValueAt(i,ROW_ID_COLUMN_DRKX-1), 
            		tmDrkx.getValueAt(i,ROW_ID_COLUMN_DRKX), 
                    tmDrkx.getValueAt(i,MATERIAL_ID_COLUMN_DRKX), 
                    tmDrkx.getValueAt(i,MATERIAL_ID_COLUMN_DRKX+1), 
                    amount, txtCfwz.getText().trim(), 
                    tmDrkx.getValueAt(i,txmCol));
               
            // Keeps yzsl in step with tmZlmx and prepares the quantity field for the next load.
            updateDrkxRow(amount, i);
        }

        // 有条码枪时，焦点处于条码框中
		if(txtBarcode != null)
			txtBarcode.requestFocus();
		else if(rkkw.getTxtTpbh()!=null
        		&& rkkw.getTxtTpbh().getParent()!=null
                && rkkw.getTxtTpbh().isVisible() && rkkw.getTxtTpbh().isEnabled())
            rkkw.getTxtTpbh().requestFocus();
        else if(tblDrkx.getRowCount()>1 && !isAllFinished())
            tblDrkx.requestFocus();
        else if(cmdSave.isEnabled())
	        cmdSave.requestFocus();
        txtCfwz.setText(null);
    }

    /**
     * 添加已放入托盘中一条物资项
     * @param rkdh 物资项所在入库单的编号
     * @param detailID 入库单明细编号
     * @param wzdm 物资代码
     * @param lpxx 料品信息
     * @param quantity 放入（取出）数量
     * @param cfwzxx 存放位置信息（当在托盘上装入位置信息时）
     * @param txm
     */
    private void addZlxx(Object rkdh, Object detailID, Object wzdm, 
            Object lpxx, BigDecimal quantity, String cfwzxx, Object txm)
    {
        // One tmZlmx row per mxbh. A repeated load adds to that row's quantity instead of creating
        // a new row.
        int i = findZlxxRowById(detailID);
        // 尚未装入此明细时新增一行
        if(i < 0)
        {
            if(quantity.signum()<0)
            	return;
        	// Columns this method does not set stay null.
        	Vector rowData = new Vector(tmZlmx.getColumnCount());
            rowData.setSize(tmZlmx.getColumnCount());
            rowData.set(MATERIAL_ID_COLUMN_ZLXX, wzdm);
            rowData.set(MATERIAL_ID_COLUMN_ZLXX+1, lpxx);
            rowData.set(ROW_ID_COLUMN_ZLXX-1, rkdh);
            rowData.set(ROW_ID_COLUMN_ZLXX, detailID);
            rowData.set(ROW_ID_COLUMN_ZLXX+1, txm);
            rowData.set(FRSL_COLUMN, quantity.toString());
            rowData.set(FRWZ_COLUMN, cfwzxx);
            tmZlmx.addRow(rowData);
            tblZlmx.addRowSelectionInterval(tblZlmx.getRowCount()-1, 
                    tblZlmx.getRowCount()-1);
        }
        else	// 已经存在时，更新放入数量表格中对应行的信息
        {
            BigDecimal old = new BigDecimal((String)tmZlmx.getValueAt(i, FRSL_COLUMN));
            BigDecimal nw = old.add(quantity);
            // A change that would make the loaded quantity negative is ignored.
            if(nw.signum()<0)
                return;
            
            tmZlmx.setValueAt(nw.toString(), i, FRSL_COLUMN);
            if(!tblZlmx.isRowSelected(i))
                tblZlmx.addRowSelectionInterval(i, i);
        }
    }
    
    /**
     * 找到放入托盘的某项物资在已放入表中的行位置
     * @param id 物资明细项在输入表中的编号
     * @return 与给出编号一致的行位置，如果没找到就返回-1
     */
    private int findZlxxRowById(Object id)
    {
        // Scans from the last row back and returns -1 when there is no match. Every mxbh cell must
        // be non-null because equals is called on it.
        int i=tmZlmx.getRowCount()-1; 
        for(; i>=0; i--)
            if(tmZlmx.getValueAt(i, ROW_ID_COLUMN_ZLXX).equals(id))
                break;
        return i;
    }
    
    /**
     * 更新已选定待入库项在待入库表格中实入数量列的值，以及放入数量文本框的值
     * @param bhsl 更新量，可以是负数或0
     * @param row 待入库项在表中的位置，在排序后位置变化，故不能用选定的位置
     */
    private void updateDrkxRow(BigDecimal bhsl, int row)
    {
    	// Adds the change to yzsl, so a negative change from delZlxx lowers the loaded total.
    	BigDecimal sl = new BigDecimal(tblDrkx.getValueAt(row, yzslCol).toString());
        sl = sl.add(bhsl);
        tblDrkx.setValueAt(sl.toString(), row, yzslCol);
        txtFrsl.setText("");
        BigDecimal remainder=getRemainder(row);
        if(remainder.doubleValue()>0)
        {
        	// Prefills the smaller of the remainder and the last amount, or the remainder after a
        	// negative change. For example, drsl 100 loaded in steps of 24 prefills 24 until yzsl
        	// is 96, then 4.
        	fillCountAndAmount(remainder.compareTo(bhsl)<0?remainder:
        		(bhsl.doubleValue()<0?remainder:bhsl));
        	txtFrsl.selectAll();
        	txtFrsl.requestFocus();
        }
        else	// 当前项已经完成，则确保焦点在输入表格上
            tblDrkx.requestFocus();
        // 已提取过入库库位时，按配置清空
        if(rkkw.hasFetchedAnyCells())
        {
        	// "1" asks before clearing the fetched cells and "2" clears without asking; any other
        	// value keeps them.
        	String configForClear = ClientUtil.getConfig("rkzlsc_clrCellOnMaterialChange");
        	if("1".equals(configForClear) && ZCFixPanel.isSure(tblZlmx, "待放入托盘的物资发生改变，之前提取的入库库位可能不满足要求，\n是否清空带出的入库库位？"))
        		rkkw.clear();
        	else if("2".equals(configForClear))
        		rkkw.clear();
        }
    }
    
    /**
     * 找到待入库项
     * @param id
     * @return
     */
    private int findDrkxRowById(Object id)
    {
        // Same backward search as findZlxxRowById, applied to tmDrkx by mxbh.
        int i=tmDrkx.getRowCount()-1;
        for(; i>=0; i--)
            if(tmDrkx.getValueAt(i, ROW_ID_COLUMN_DRKX).equals(id))
                break;
        return i;
    }

    /**
     * 把剩余可装数量填入放入数量文本框
     */
    private void fillCountAndAmount(BigDecimal amountLeft)
    {
        // 如果存在多选状态就不改
    	if(tblDrkx.getSelectedRows().length>1 || amountLeft.doubleValue()<=0)
    		return;

    	// 剩余量为托盘可装的倍数
    	if(tpxlCol >= 0)
        {
        	// Reads the currently selected row, not the row whose remainder was passed in.
        	int row = tblDrkx.getSelectedRow();
        	int tpxl = ClientUtil.intValue((String) tblDrkx.getValueAt(row, tpxlCol));
        	if(tpxl>0)
        	{
        		String jzlString = (String) tblDrkx.getValueAt(row, jzlCol);
        		// A blank jzl counts as 1.
        		double jzl=jzlString.length()==0?1:ClientUtil.doubleValue(jzlString);
        		double left=amountLeft.doubleValue();
        		// When more than one full load remains, it offers one full load; for example, jzl
        		// 8, tpxl 12 and 500 left give 96.
        		if(jzl*tpxl<left)	// 量大于一托盘
            		amountLeft=new BigDecimal(BigDecimal.valueOf(jzl).multiply(BigDecimal.valueOf(tpxl)).stripTrailingZeros().toPlainString());
        		// 否则装入数量调整为不超过一托盘，如箱数100，箱配比为8，则自动填充为96
            	else if(jzl>1 && left>jzl)
            	{
            		amountLeft=new BigDecimal(BigDecimal.valueOf(jzl).multiply(BigDecimal.valueOf((int)(left/jzl))).stripTrailingZeros().toPlainString());
            	}
        	}
        }
        
    	// Without a positive tpxl, the remainder is shown unchanged.
    	txtFrsl.setText(amountLeft.toString());
    }
    
	/**
	 * Keeps the quantity field, the rkkw context and the tblZlmx selection in step with the
	 * pending-table selection.
	 */
	class ListSelListener implements ListSelectionListener
    {
		@Override
		public void valueChanged(ListSelectionEvent e)
        {
            // Waits for the final event of a drag or multi-step change.
            if(e.getValueIsAdjusting())
                return;
            
            ListSelectionModel lsm = (ListSelectionModel)e.getSource();
            
            int selectedRow = lsm.getMinSelectionIndex();

            // Cleared first; it is refilled only for a single-row selection.
            txtFrsl.setText(null);
            if (selectedRow != -1) 
            {
                int[] selectedRows = tblDrkx.getSelectedRows();
                if(selectedRows.length==1)
                	fillCountAndAmount(getRemainder(selectedRow));
                    
                // The warehouse code, category, cpbh and lpxx of the lowest selected row are
                // passed to rkkw.
                rkkw.setCkdm(tmDrkx.getValueAt(selectedRow, tmDrkx.findColumn("cfck")));
                rkkw.setRkWzlb(tblDrkx.getValueAt(selectedRow, fqdmCol));
                
                rkkw.setDcfwz((String) tblDrkx.getValueAt(selectedRow, MATERIAL_ID_COLUMN_DRKX), 
                		(String) tmDrkx.getValueAt(selectedRow, MATERIAL_ID_COLUMN_DRKX+1));
                
				// Selects in tblZlmx every loaded row that belongs to a selected pending row.
				tblZlmx.clearSelection();
                for(int i=0; i<selectedRows.length; i++)
                {
                	selectedRow=selectedRows[i];
                	int rowOfZlxx=findZlxxRowById(tmDrkx.getValueAt(selectedRow, ROW_ID_COLUMN_DRKX));
					if(rowOfZlxx>=0)
						tblZlmx.addRowSelectionInterval(rowOfZlxx, rowOfZlxx);
                }

            } 
            else {
                // With nothing selected, rkkw loses its cell and context.
                rkkw.clear();
                rkkw.setDcfwz("", "");
            }
        }
    }
    
    public void delZlxx(ZCAction action)
    {
        // JTable returns selected rows in ascending order, so each earlier removal shifts later
        // rows up by one. For example, with rows 1 and 3 selected, old row 3 is at 3-1 = 2.
        int[] selectedRows=tblZlmx.getSelectedRows();
        for(int i=0; i<selectedRows.length; i++)
        {
        	// 前面已删除i行，行号要相应前移
        	int row=selectedRows[i]-i;
            int rowDrkx=findDrkxRowById(tmZlmx.getValueAt(row, ROW_ID_COLUMN_ZLXX));
            BigDecimal bhsl=new BigDecimal(tmZlmx.getValueAt(row, FRSL_COLUMN).toString());
            // Negating the loaded quantity returns it to the pending row's remainder.
            updateDrkxRow(bhsl.negate(), rowDrkx);
            tmZlmx.removeRow(row);
        }
    }

    /**
     * 把所有未装完物资装入相对应的最近存放库位
     * 
     * @param action
     */
    public void zdzr(ZCAction action)
    {
    	// Declining disables the button for the rest of this pane's life, because nothing here
    	// enables it again.
    	if(!ZCFixPanel.isSure(cmdZdzr, "确定要将所有未装完物资全部装入相对应的最近存放库位吗？"))
    	{
    		cmdZdzr.setEnabled(false);
    		txtFrsl.requestFocus();
    		return;
    	}
    	zdzrInternal(true);
    }

	/**
	 * Loads every row that shares the first non-blank zjcfkw value, saves automatically, and
	 * repeats for the rows left. For example, with rows A, A and B, the first pass saves both A
	 * rows and the next pass handles B.
	 */
	private void zdzrInternal(boolean first)
	{
		String kwbh=null, rkkwbh=null;
        for(int j=0; j<tmDrkx.getRowCount(); j++)
		{
			// Selecting the row fires ListSelListener, which prefills the quantity that
			// addMaterialItem then loads.
			tblDrkx.changeSelection(j, drslCol, false, false);// 触发填充放入数量
			// The column after mxbh holds zjcfkw, the preset cell for this row.
			String thisKwbh=(String) tmDrkx.getValueAt(j, ROW_ID_COLUMN_DRKX+1);
        	if(thisKwbh.length()==0 || (kwbh!=null && !kwbh.equals(thisKwbh)) || !cmdLoad.isEnabled())
        		continue;
			addMaterialItem(null);
			if(kwbh==null)
			{
				kwbh=thisKwbh;
				// rkkw resolves the preset cell; a blank result stops the loop because no save can
				// follow.
				rkkwbh=rkkw.getSelectedItem(thisKwbh);
				if(rkkwbh.length()==0)	// 未找到就没必要再找了
					break;
			}
		}
		if(rkkwbh!=null && rkkwbh.length()>0)
		{
			// true means everything is stored, so the window closes. A save that succeeded with
			// rows left recurses; a failed save ends the run.
			if(save(null))
				SwingUtilities.getWindowAncestor(this).dispose();
			else if(lastSaveIsSuccess)
			{
				zdzrInternal(false);
			}
		}
		else if(first)
			ZCFixPanel.showMessageDialog(this, "没有装入到任何库位，请检查对应库位是否被锁定。");
	}
	

    /**
     * 窗口打开
     * 
     */
    @Override
    public void addNotify()
    {
    	super.addNotify();
    	// Linking the scanner on display, and unlinking it in removeNotify, keeps the link tied to
    	// this pane's time on screen.
    	openScanner();
    }

    /**
     * 打开扫描枪
     */
    private void openScanner()
    {
    	try {
    		// When a wireless scanner links, immediate dispatch is turned off.
    		if(ClientUtil.linkWirelessScannerTo(this))
    			chkExecuteImmediately.setSelected(false);
		} catch (Exception ex) {
			ZCFixPanel.showMessageDialog(getParent(), ex.getMessage());
		}
	}

    /**
     * 窗口关闭
     * 
     */
	@Override
	public void removeNotify()
	{
		super.removeNotify();
		ClientUtil.removeWirelessScannerLinkTo(this);
	}

	/**
	 * 扫描后
	 */
	@Override
	public void processCode(final byte[] codeBuffer, int begin, int count) 
	{
		// The bytes are decoded with the platform default charset and trimmed before use.
		final String code = new String(codeBuffer, begin, count).trim();
		processScannedBarcode(this, code);
	}
	
	/**
	 * 处理已扫描到的条码
	 * @param trigger 发生扫码事件的组件，主要用于编写提示消息基于的对象
	 * @param code 扫描（输入）到的字符串
	 */
	private void processScannedBarcode(Component trigger, String code)
	{
        // 为托盘号时，扫描托盘号即确认
        if(ClientUtil.isValidSalverNo(code))
        {
        	// A valid carrier number is placed in rkkw and then triggers an automatic save.
        	rkkw.getTxtTpbh().setText(code);
        	// When the quantity field still holds a positive amount, saving requires at least one
        	// loaded row while loading is enabled. Otherwise focus goes to the quantity field or
        	// the table.
        	if(ClientUtil.intValue(txtFrsl.getText())>0)
        	{
        		if(cmdLoad.isEnabled())
        		{
	            	if(tmZlmx.getRowCount()==0)	// 先装入明细才能确认
	            	{
	            		ZCFixPanel.showMessageDialog(trigger, "请先装入放入托盘的所有物资后再扫描确认托盘号");
	            		txtFrsl.requestFocus();
	            		return;
	            	}
        		}
	            else
	            	txtFrsl.requestFocus();
        	}
        	else
        		tblDrkx.requestFocus();
            // Saves only while the save button is enabled, and closes the window once everything
            // is stored.
            if(cmdSave.isEnabled())
            	if(save(null))
            		SwingUtilities.getWindowAncestor(this).dispose();
        }
        else	// 查找对应的物资
        {
        	// Without a txm column, a non-carrier code cannot be matched and is ignored.
        	if(txmCol < 0)
        		return;

        	int row;
        	// The last row with a matching txm wins. Selecting it prefills the quantity through
        	// ListSelListener.
        	for(row=tmDrkx.getRowCount()-1; row>=0; row--)
        	{
        		Object txm=tmDrkx.getValueAt(row, txmCol);
        		if(code.equals(txm))
        			break;
        	}
            if(row >= 0)
            {
            	if(!tblDrkx.isRowSelected(row))
            		tblDrkx.changeSelection(row, txmCol, false, false);
            	txtFrsl.requestFocus();
            }
            else
            {
				// An unknown code clears the selection, so a stray Enter cannot load the wrong
				// item.
				if(tblDrkx.getSelectedRowCount()>0)
					tblDrkx.clearSelection();
            }
        }
	}
}
