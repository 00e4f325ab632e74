/*
 * A Swing master-detail pane for outbound orders (ckd). It lists order headers from "ckd A" under
 * user, warehouse and material-type filters, and shows their lines in a CkdMxPane2 detail pane,
 * which loads by the quoted ckdh list from getDetailArgument. Orders are added and edited through
 * the IUPane dialog, and deleted, checked and printed from here; each server change goes through
 * commitRequest or SecureAccesser with an operation code. doKwap arranges retrieval locations in
 * one of three ways: automatically in a single server call, manually by picking stock rows in
 * CellManuChoose, or through RkzlScPane for orders whose sflz is not "1". State that must be set
 * before later steps (cklx, the detail pane) is set in the constructors.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.swing.ValidPrimaryKeyDocument;
import com.ralvolor.wms.cpgl.data.Ckzl;
import com.ralvolor.wms.gui.DoubleClickAction;
import com.ralvolor.wms.gui.FieldValueExistFilter;
import com.solrinix.frame.client.TableClickListener;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.CloseAction;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainDetailPane;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.tools.sreport.data.ReportTableModel;
import com.solrinix.tools.sreport.print.PrintPreview;
import com.solrinix.tools.tm.data.TicketModel;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

// 出库单录入界面 - 2
public class CkdPane2 extends MainDetailPane implements ZlArgument{
	
	/**
	 * Order-number column, used as the key in row maps, in the ckzl lookups during checking and in
	 * the FieldValueExistFilter that maps detail searches back to headers.
	 */
	protected static final String KEY = "ckdh";
	//出库类型
	protected String cklx;
	
	/**
	 * With no order type, appendShareFilter gets an empty raw filter, so only the user, warehouse
	 * and material-type limits apply. The entry "ckbh ckck" exposes the warehouse under the name
	 * ckck, which the renderer, doKwap and IUPane read.
	 */
	public CkdPane2()
	{
		this(null, new Object[]{KEY,"shrq","zt","djzt","cklx","ddbh","djlsh","shdw","ckbh ckck",
			"llr","bgy","yhm","sflz","bz","shr","shsj"}, null);
		// The column is hidden only when the config value is exactly "0". Any other value, or
		// none, leaves it visible.
		if("0".equals(ClientUtil.getConfig("ERP_inteface_mode")))
			hideColumn("djbh");
		// djlsh stays in the column list because doDelete reads it from the row map, but it is
		// never shown.
		hideColumn("djlsh");
	}
	
	/**
	 * The other constructor runs first, so the detail pane exists before appendShareFilter builds
	 * its EXISTS clause. cklx must also be assigned before that call, because appendShareFilter
	 * tests it.
	 */
	protected CkdPane2(String cklx, Object[] columns, String moduleID)
	{
		this(columns, moduleID);
		
		this.cklx = cklx;
		if(cklx!=null)
		{
			// Type "2003" hides the ydid and yddh columns.
			if("2003".equals(cklx)){
				hideColumn("ydid");
				hideColumn("yddh");
			}
			// The type goes into the filter between quotes: for example, "2003" gives cklx='2003',
			// which is then wrapped with the user and warehouse clauses.
			appendShareFilter("cklx='"+cklx+"'");
		}
		else
		{
			// The empty raw filter still gets the user and warehouse restrictions.
			appendShareFilter("");
		}
	}
	
	protected CkdPane2(Object[] columns, String moduleID)
	{
		// The table alias A is what the EXISTS subquery in appendShareFilter refers to as A.ckdh.
		// The detail pane must be set here, before any subclass constructor or appendShareFilter
		// calls getMx.
		super(columns, "ckd A", new boolean[]{false, true, true, true, true, true, true}, moduleID);
		
		setCatalog(Catalog.YEWU_CPCKGL);
		setOpr(Constant.CKD);
		setMx(getDetailPane(false));
		// The first load shows only unchecked orders (zt=0), newest shrq first.
		initFilter = "zt=0";
		cmdText[0] = "";
		orderFilter = "ORDER BY shrq DESC";
		mainTable.setVisibleRowCount(5);
		// Multi-selection is needed because getDetailArgument and doKwap work on every selected
		// order at once.
		setMultiSelectionEnabled(true);
		ClientUtil.setCkbhColumnCellRenderer(this,"ckck");
	}
	
	@Override
	protected void initColumnRender()
	{
        // Status, quality and sflz cells show names through code-to-name renderers rather than raw
        // codes.
        setColumnRenderer("zt", ObjectFactory.createRkztRenderer());
        setColumnRenderer("zl", ObjectFactory.createZlztRenderer());
        setColumnRenderer("sflz", ObjectFactory.createDmMcRenderer("SFLZ"));
        // cklx is rendered only when the column list contains it, because subclasses may pass
        // lists without that column.
        if(findColumn("cklx") >= 0)
        	setColumnRenderer("cklx", ObjectFactory.createDmMcRenderer("CRKDLX"));
	}
	
	//按用户、仓库及物料类型权限追加共享过滤条件
	protected void appendShareFilter(String raw)
	{
        // Builds the user filter on yhm first, then the warehouse filter on ckbh, and stores the
        // result as defaultFilter for every query.
        defaultFilter = ClientUtil.appendBgckFilter(ClientUtil.appendYhmFilter(raw, "yhm"), "ckbh");
		String typeFilter = ClientUtil.getMaterialTypeFilterOfMe();
		// When the user has material-type limits, an order is listed only if at least one of its
		// detail rows (mx, joined on ckdh) passes the type filter.
		if(typeFilter.length() > 0)
			defaultFilter = defaultFilter + "AND EXISTS(SELECT 2 FROM " + getMx().getTableList() + " mx WHERE mx.ckdh=A.ckdh AND " + typeFilter + ')';
		// For type "10", the initial list is narrowed further to unchecked orders that have a
		// detail row with shsl-yapsl>0 and fz>0, or a ckzl instruction with no GWBH.
		if("10".equals(cklx))//只显示还有未安排数量的单据
			initFilter += " AND ckdh in(select m.ckdh  from ckdmx m join ckd c on c.ckdh=m.ckdh where c.zt=0 and m.shsl-m.yapsl>0 and fz>0" + 
					" union  all select pzbh FROM  CKZL  JOIN CKD  ON CKD.CKDH=CKZL.PZBH   WHERE GWBH  IS NULL AND ckd.zt=0 and fz>0 " + 
					" )";
	}

	/**
	 * The third flag is true only on the input pane and only when the order type is neither "12"
	 * nor "13".
	 */
	protected CkdMxPane2 getDetailPane(boolean onInputPane)
	{
		return new CkdMxPane2(onInputPane, this, onInputPane && !"12".equals(cklx) && !"13".equals(cklx));
	}
		
	@Override
	protected Object getDetailArgument(int selectedRow)
	{
		// The row argument matters only by its sign. A negative value takes every row in the
		// table, and any other value takes all selected rows. For example, orders CK1 and O'B give
		// 'CK1','O''B'; an empty selection gives "".
		StringBuffer selectedLists = new StringBuffer();
		int[] selectedRows = null;
		if(selectedRow < 0)
		{
			selectedRows = new int[mainTable.getRowCount()];
			for(int i=0; i<selectedRows.length; i++)
				selectedRows[i] = i;
		}
		else{
			selectedRows = getSelectedRows();
		}
		String pzbh = null;
		for(int i=0; i<selectedRows.length; i++)
		{
			pzbh = (String) getValueAt(selectedRows[i], "ckdh");
			if(i > 0)
		        selectedLists.append(',');
			selectedLists.append('\'').append(escapeLiteral(pzbh)).append('\'');
		}
		return selectedLists.toString();
	}
	
	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal. String.valueOf
	 * turns null into the text null.
	 */
	private static String escapeLiteral(Object value)
	{
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Searches only the selected header rows and returns -1 when none matches. ckdh must not be
	 * null, since equals is called on it.
	 */
	public int findCkdRow(Object ckdh)
	{
		int rowFound = -1;
		int[] selectedRows = getSelectedRows();
		for(int i=0; i<selectedRows.length; i++)
		{
			int row = selectedRows[i];
			if(ckdh.equals(getValueAt(row, "ckdh")))
			{
				rowFound = row;
				break;
			}
		}
		return rowFound;
	}
	
	@Override
	protected void doAdd()
	{
		// Opens the dialog in insert mode. init is not called, so the form starts empty.
		EditPaneRoot.showDefaultDialog(this, getInsertTitle(), false, getIUPane(false));
	}

	protected EditPaneRoot getIUPane(boolean updateSelected)
	{
		// IUPane takes toAdd, so update mode passes false. The form is filled from the selected
		// row only when a row is actually selected.
		IUPane pane = new IUPane(!updateSelected);
		pane.setMainPane(this);
		if(updateSelected)
		{
			if(getSelectedRow() >= 0)
				pane.init(MainPaneHelper.constructSelectedRow(this));
		}
		return pane;
	}

	@Override
	protected void doModify()
	{
		// zt is compared as a string, so any value other than "0", null included, counts as
		// checked.
		if(!"0".equals(getValueAtSelected("zt")))
		{
			ZCFixPanel.showMessageDialog(this, "此单已审核，不可修改！");
			return;
		}
        if(mainTable.getSelectedRowCount() > 1)
        {
            ZCFixPanel.showMessageDialog(this, "一次只能修改一张出库单");
            return;
        }
		EditPaneRoot.showDefaultDialog(this, getUpdateTitle(), true, getIUPane(true));
	}
	
	@Override
	protected void doDelete()
	{
        // The single-row check runs first, so the status test below always reads the one selected
        // row.
        if(mainTable.getSelectedRowCount() > 1)
        {
            ZCFixPanel.showMessageDialog(this, "一次只能删除一张出库单");
            return;
        }
		if(!"0".equals(getValueAtSelected("zt")))
		{
			ZCFixPanel.showMessageDialog(this, "此单已审核，不可删除！");
			return;
		}
		// Any detail line with arranged quantity (yapsl>0) blocks deletion until its instructions
		// are removed.
		for (int i = 0; i < getMx().getMainTableModel().getRowCount(); i++) {
			if(ClientUtil.doubleValue(getMx().getValueAt(i, "yapsl"))>0){
				ZCFixPanel.showMessageDialog(this, "请删除此单明细中的已安排指令，再删除该出库单！");
				return;
			}
		}
			Map d = MainPaneHelper.constructSelectedRow(this);
			// The row map may lack cklx when the column is not in the list, so the pane's own type
			// is supplied for the server.
			if(d.get("cklx")==null)
				d.put("cklx", cklx);
			if(isSureToDeleteSelectedRow())
			{
				// Operation 3 deletes on the server. The local row is removed only after the
				// server reports success.
				ObjectFromServlet ofs = commitRequest(3, new Object[]{d});
				if(SecureAccesser.isSuccess(ofs, this))
				{
					deleteSelectedRow();
					if(!ClientUtil.isNull(d.get("djlsh")))
					{
	                    // The voucher id combines a prefix with the order type: for example, cklx
	                    // "10" gives CRKD_10. This request tells the ERP side to clear its
	                    // received flag for djlsh; a failure only warns, because the order is
	                    // already deleted.
	                    String voucherID = "CRKD_" + d.get("cklx");
						ObjectFromServlet ofs2 = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, -6, new String[]{voucherID, (String)d.get("djlsh"), (String)d.get(KEY)});
		                if(!ofs2.isSuccess())
		                    ZCFixPanel.showMessageDialog(this, "出库单已经成功删除，但复位ERP单据的已接收标记失败。\n" + ofs2.getReturnedValue(), JOptionPane.WARNING_MESSAGE);
					}
				}
			}
	}
	
	@Override
	protected void doFinish()
	{
		int row = getSelectedRow();
		// Any zt above 0 means the order is already checked. The value must be numeric text.
		if (Integer.parseInt((String) getValueAt(row, "zt")) > 0)
        {
            ZCFixPanel.showMessageDialog(this, "此单已审核！");
            return;
        }
		// The user is asked once, at the first line that still has unarranged quantity (wapsl>0).
		// The break after confirming stops the question from repeating for later lines.
		for (int i = 0; i < getMx().getMainTableModel().getRowCount(); i++) {
			if(ClientUtil.doubleValue(getMx().getValueAt(i, "wapsl"))>0){
				if(!ZCFixPanel.isSure(this, "出库明细"+(String)getMx().getValueAt(i, "mxbh")+"等还有未安排的产品，确定不再安排了吗？"))
					return;
				break;
			}
		}
		
		Map d = MainPaneHelper.constructRow(this, row);
			// Under config lckz_crkdsh_zlwc = "1", checking stops if any ckzl instruction for this
			// order has zt other than 2. It then asks about instructions with a pending return
			// (hkzt set and not 2); answering yes aborts so the user can wait.
			if("1".equals(ClientUtil.getConfig("lckz_crkdsh_zlwc"))){
				if(ClientUtil.checkHasAnyRecord("SELECT 2 FROM ckzl WHERE zt!=2 AND pzbh=?", d.get(KEY))){
					ZCFixPanel.showMessageDialog(this, "出库任务未执行完成");
					return;
				}
				
				String sql = "SELECT 2 FROM ckzl WHERE hkzt!=2 AND hkzt IS NOT NULL AND pzbh=?";
				if(ClientUtil.checkHasAnyRecord(sql, d.get(KEY))){
					if(ZCFixPanel.isSure(this, "还有指令未完成回库，是否等待执行完成后再审核？"))
						return;
				}
			}
			if(!passToCheck(row))
				return;
			if(d.get("cklx")==null)
				d.put("cklx", cklx);
			// Sets the checker's name and moves zt and djzt to "1". Operation 5 is then committed
			// through beSureToCheckVoucher for this row.
			d.put("shr", PurviewManager.single.getUser().getXm());
			d.put("zt", "1");
			d.put("djzt", "1");
			if(ZCFixPanel.isSure(this, "是否审核选中的出库单？"))
				ClientUtil.beSureToCheckVoucher(this,row,5,d);
	}
	
    /**
     * Hook run just before the check map is completed. Returning false cancels doFinish,
     * doNOEAScheck and doCheck; the default always allows.
     */
    protected boolean passToCheck(int row){
        return true;
    }
	
	/**
	 * 对打印功能进行重载
	 */
	@Override
	protected void doPrint()
	{
		int row = getSelectedRow();
		// With no selection, the inherited print runs instead.
		if(row == -1)
		{
			super.doPrint();
			return;
		}
		
		if(!ClientUtil.passPrintCheck(this, row, "zt"))
			return;
		
		// Looks up a ticket model named after the report title plus "单". When none exists, the
		// user chooses between printing material details and instruction details.
		String modelName = getReportTitle() + "单";
		TicketModel tm = ClientUtil.getTicketModel(modelName);
		if(tm == null)
		{
			String[] options = new String[]{"物资明细", "指令明细", "取消"};
            int option = JOptionPane.showOptionDialog(this,
            		"请选择明细数据类型","打印操作选择",JOptionPane.YES_NO_CANCEL_OPTION,
            		JOptionPane.QUESTION_MESSAGE,null,options,options[0]);
            // YES prints material details. NO prints the instruction table with a header built
            // from the order. Cancel or closing the dialog prints nothing.
            if(option == JOptionPane.YES_OPTION) {
            	doMainDetailPrint();
            } else if(option == JOptionPane.NO_OPTION) {
            	
                ReportTableModel rm = new ReportTableModel();
                setPageConfig(rm);
                addReportTitle(rm);
                setReportPageNos(rm);

                rm.setReportBodyFont(rm.getReportBodyFont().deriveFont(10f));
                
                pageHeader = new Vector<String>();
                JTable table = mainTable;
                int columnCnt = table.getColumnCount();
                TableColumn tc = null;
                TableColumnModel tcm = table.getColumnModel();
                for(int col=0; col<columnCnt; col++)
                {
                    tc = tcm.getColumn(col);
                    String field = (String) tc.getIdentifier();
                    tc = table.getColumn(field);
                    // Hidden columns have width 0, so only visible fields become "label：value"
                    // header lines.
                    if(tc.getWidth()>0){//只取出可见的字段
                    	pageHeader.add(table.getColumnName(col) + "：" + getShowValueAtSelected(field));
                    }
                }
                
                setReportHead(rm);
                CkdMxPane2 mx=(CkdMxPane2) getMx();
                // The report body is the instruction table from the detail pane's zlPane, not the
                // detail lines themselves.
                rm.addReport(mx.zlPane.getMainTable(), false);
                rm.autoAdjust();
                rm.setPrintJobName(getReportTitle());
                new PrintPreview(this,rm).show();
            }
		} else {
			tm.setPrintJobName(modelName);
			
			TableColumnModel model = getMainTable().getColumnModel();
			TableColumn tc = null;
			String columnName = null, fieldName = null;
			// Each header column fills a text slot in the ticket model, keyed by its header
			// caption, with the displayed value of the selected row.
			for(int columnIndex = model.getColumnCount() - 1; columnIndex >= 0; columnIndex--) {
	        	tc = model.getColumn(columnIndex);
	        	columnName = tc.getHeaderValue().toString();
	        	fieldName = tc.getIdentifier().toString();
	        	tm.setTextData(columnName, getShowValueAt(row, fieldName));
			}
			
			// When the fillModelData hook returns false, each detail column whose caption exists
			// in the ticket model receives one value per detail row, in row order.
			boolean columnDataFilled = fillModelData(tm, row);
			if(!columnDataFilled) {
				MainPaneRoot mx = getMx();
				model = mx.getMainTable().getColumnModel();
	
				int rowCount = mx.getMainTable().getRowCount();
				for(int columnIndex = model.getColumnCount() - 1; columnIndex >= 0; columnIndex--) {
		        	tc = model.getColumn(columnIndex);
		        	columnName = tc.getHeaderValue().toString();
		        	if(tm.existColumnObject(columnName)) {
		        		fieldName = tc.getIdentifier().toString();
		        		for(int detailRow = 0; detailRow < rowCount; detailRow++) {
		        			tm.addColumnValue(columnName, mx.getShowValueAt(detailRow, fieldName));
		        		}
		        	}
				}
			}
			
			com.solrinix.tools.tm.print.PrintPreview pp = new com.solrinix.tools.tm.print.PrintPreview(this, tm);
			pp.show();
		}
	}
	
	/**
	 * Hook for subclasses to fill detail data themselves. Returning true skips the generic column
	 * fill.
	 */
	protected boolean fillModelData(TicketModel tm, int row) {
		return false;
	}
	
	//对于找不到对应的字段情况，直接忽略之
	@Override
	protected QueryPane getQueryPane()
	{
		QueryPane qp = new QueryPane();
		QueryItem qi = createQueryItem("zt", ObjectFactory.createRkztComboBox(), (byte) 0);
		qp.addQueryItem(qi, 0);
		qp.addQueryItem(createQueryItem(KEY, null, (byte) 2), true);
		if(findColumn("zlx") >= 0)
		{
			qi = createQueryItem("zlx", ObjectFactory.createSelection(getReportTitle()), (byte) 0);
			qp.addQueryItem(qi);
		}
		if(findColumn("ddbh") >= 0)
			qp.addQueryItem(createQueryItem("ddbh", null, (byte) 0), true);
		if(findColumn("djbh") >= 0) {
			// The document number can be matched by left-like, equal or both-side-like comparison.
			qi =createQueryItem("djbh", new FilterComp(new ComboItem[]{FilterComp.LEFT_LIKE, FilterComp.EQUAL, FilterComp.BOTH_LIKE}), (byte) 0,3);
			qp.addQueryItem(qi);
		}
		qp.addQueryItem(createQueryItem("yhm", ObjectFactory.createYhmField(), (byte) 3), true);
		qi = createQueryItem("bz", null, (byte) 3);
		qi.setGridWidth(3);
		qp.addQueryItem(qi);
		qi = createQueryItem("shrq", ObjectFactory.createDateRange(), (byte) 0);
		qi.setGridWidth(3);
		qp.addQueryItem(qi);
		qi = createQueryItem("shsj", ObjectFactory.getDefaultRangeTime(), (byte) 0);
		qi.setGridWidth(3);
		qp.addQueryItem(qi);//审核时间
		//提供物料查询，主次实体互查
		DetailPane mx = getMx();
		qi = mx.createQueryItem("cpbh", null, (byte) 8);
		qi.setExtra(new FieldValueExistFilter(this, KEY));
		qp.addQueryItem(qi);
		qi = mx.createQueryItem("lpxx", null, (byte) 8);
		qi.setExtra(new FieldValueExistFilter(this, KEY));
		qp.addQueryItem(qi);
		qi = mx.createQueryItem("cpmc", null, (byte) 8);
		qi.setExtra(new FieldValueExistFilter(this, KEY));
		qp.addQueryItem(qi, true);
		qi = mx.createQueryItem("buildno", null, (byte) 8);
		qi.setExtra(new FieldValueExistFilter(this, KEY));
		qp.addQueryItem(qi, 0);
		qi = mx.createQueryItem("orderno", null, (byte) 8);
		qi.setExtra(new FieldValueExistFilter(this, KEY));
		qp.addQueryItem(qi, 0);
		return qp;
	}

	@Override
	public String getViewNameToGetData() {
		// View and instruction table that ZlArgument users read for this pane's orders and
		// instructions.
		return "v_ckd_2_ckzl";
	}

	@Override
	public Object getQuality() {
		// Quality comes from the zl column of the selected order.
		return getValueAtSelected("zl");
	}
	
	@Override
	public String getInstructionTable() {
		return "ckzl";
	}
	
	@Override
	public void updateSomeField(Object mxbh, Object js, Object sl) {
		// The arguments are not used; the method just reloads the detail lines of the selected
		// orders.
		getMx().loadData(getDetailArgument(getSelectedRow()));
	}
	
    @Override
    protected Action[] getOtherCommands()
    {
        // MethodCallAction calls a method by name, so renaming doKwap or doNOEAScheck breaks these
        // commands. Both start disabled.
        Action generateIntructionAction = new MethodCallAction("安排库位(G)", this, "doKwap");
        // 只有进入状态以后，才能进行此操作。
        generateIntructionAction.setEnabled(false);
        return new Action[]
        { generateIntructionAction,getCheckNOEAS() };
    }
    
    private Action getCheckNOEAS()
    {
        Action finishCmd = new MethodCallAction("单方审核(T)", this, "doNOEAScheck");
        // Right 256 is attached to the one-sided check command under the key rightID.
        finishCmd.putValue("rightID", new Integer(256));
        finishCmd.setEnabled(false);
        return finishCmd;
    }
	
	public void updateFjhw(ZCAction action){
		// Works on exactly one selected detail line. Operation 25 receives its ckdh and mxbh, and
		// the pane refreshes after success.
		CkdMxPane2 mx=  (CkdMxPane2) getMx();
		int row = mx.getSelectedRow();
		int[] selectedRows = mx.getSelectedRows();
		if (selectedRows.length > 1) {
			ZCFixPanel.showMessageDialog(this, "不允许多行操作");
			return;
		}
		String ckdh=(String)getMx().getValueAt(row, "ckdh");
		ObjectFromServlet ofs2 = SecureAccesser.commitRequest(Catalog.YEWU_CPCKGL, 25, new Object[]{ckdh,mx.getStringValueAt(row, "mxbh")});
		if(SecureAccesser.isSuccess(ofs2, this)){
			ZCFixPanel.showMessageDialog(this, "作废成功！");
			doRefresh();
		}
	}
    
   //单方审核
    public void doNOEAScheck(ZCAction action)
    {
  		int row = getSelectedRow();
  		if (Integer.parseInt((String) getValueAt(row, "zt")) > 0)
          {
              ZCFixPanel.showMessageDialog(this, "此单已审核！");
              return;
          }
  		for (int i = 0; i < getMx().getMainTableModel().getRowCount(); i++) {
  			if(ClientUtil.doubleValue(getMx().getValueAt(i, "wapsl"))>0){
  				if(!ZCFixPanel.isSure(this, "出库明细"+(String)getMx().getValueAt(i, "mxbh")+"等还有未安排的产品，确定不再安排了吗？"))
  					return;
  				break;
  			}
  		}
  		Map d = MainPaneHelper.constructRow(this, row);
  			if("1".equals(ClientUtil.getConfig("lckz_crkdsh_zlwc"))){
  				String sql = "SELECT 2 FROM ckzl WHERE hkzt!=2 AND hkzt IS NOT NULL AND pzbh=?";
  				if(ClientUtil.checkHasAnyRecord(sql, d.get(KEY))){
  					if(ZCFixPanel.isSure(this, "还有指令未完成回库，是否等待执行完成后再审核？"))
  						return;
  				}
  			}
  			if(!passToCheck(row))
  				return;
  			if(d.get("cklx")==null)
  				d.put("cklx", cklx);
  			d.put("shr", PurviewManager.single.getUser().getXm());
  			d.put("zt", "1");
  			if(ZCFixPanel.isSure(this, "是否审核选中的出库单？"))
  				ClientUtil.beSureToCheckVoucher(this,row,5,d);
    	
    }
    
    //审核
    public void doCheck(ZCAction action)
    {
		int row = getSelectedRow();
		if (Integer.parseInt((String) getValueAt(row, "zt")) > 0)
        {
            ZCFixPanel.showMessageDialog(this, "此单已审核！");
            return;
        }
		for (int i = 0; i < getMx().getMainTableModel().getRowCount(); i++) {
			if(ClientUtil.doubleValue(getMx().getValueAt(i, "wapsl"))>0){
				if(!ZCFixPanel.isSure(this, "出库明细"+(String)getMx().getValueAt(i, "mxbh")+"等还有未安排的产品，确定不再安排了吗？"))
					return;
				break;
			}
		}
		Map d = MainPaneHelper.constructRow(this, row);
			if("1".equals(ClientUtil.getConfig("lckz_crkdsh_zlwc"))){
				String sql = "SELECT 2 FROM ckzl WHERE hkzt!=2 AND hkzt IS NOT NULL AND pzbh=?";
				if(ClientUtil.checkHasAnyRecord(sql, d.get(KEY))){
					if(ZCFixPanel.isSure(this, "还有指令未完成回库，是否等待执行完成后再审核？"))
						return;
				}
			}
			if(!passToCheck(row))
				return;
			if(d.get("cklx")==null)
				d.put("cklx", cklx);
			d.put("shr", PurviewManager.single.getUser().getXm());
			d.put("zt", "1");
			if(ZCFixPanel.isSure(this, "是否审核选中的出库单？"))
				ClientUtil.beSureToCheckVoucher(this,row,5,d);
    }
    
    //反审核
    public void doUncheck(ZCAction action)
    {
    	
    }
    
	
	/** Form used by XsckPane after saving; arranges locations as the 安排库位 command does. */
	public boolean doKwap(java.awt.event.ActionEvent e) {
		// The cast to ZCAction selects the main overload instead of calling this method again.
		return doKwap((ZCAction) null);
	}

	/**
	 * Returns true only when automatic arrangement succeeds on the server. The manual paths open
	 * dialogs and return false.
	 */
	public boolean doKwap(ZCAction action) {
		int row = getSelectedRow();
		int[] selectedRows = getSelectedRows();

		// Orders with sflz "1" are arranged here. Any other sflz value goes to the RkzlScPane
		// branch.
		if (getValueAt(row, "sflz").equals("1")) {
			if (!(getValueAt(row, "zt").equals("0"))) {
					ZCFixPanel.showMessageDialog(this, "此单已审核或已记账不可再安排！");
					return false;
			}
			int mode = ClientUtil.intValue(ClientUtil.getConfig("ckkw.apfs"));
			int selectedDetailRow = getMx().getSelectedRow();
			// Config ckkw.apfs 1 means automatic without asking, 2 means manual, and any other
			// value asks the user. Because && binds tighter than ||, mode 2 goes straight to
			// manual without a dialog.
			boolean auto = mode == 1 || mode != 2 && ZCFixPanel.isSure(this, "是否在"+ (selectedDetailRow == -1 ? "选定出库单的所有" : "选中") + "明细上自动安排出库库位");
			if(auto)
			{
				// With detail lines selected, each selected line is one request item. Otherwise
				// each selected order is an item with mxbh null, meaning the whole order.
				if (selectedDetailRow >= 0)
					selectedRows = getMx().getSelectedRows();
				String mxbh=null,ckdh;
				List<Ckzl> arg = new ArrayList<Ckzl>(selectedRows.length);
				
				for (int i = 0; i < selectedRows.length; i++) {
					row = selectedRows[i];
					if (selectedDetailRow != -1) {
						mxbh = (String) getMx().getValueAt(row, "mxbh");
						ckdh =  (String) getMx().getValueAt(row, "ckdh");
					} else {
						ckdh = (String) getValueAt(row, "ckdh");
					}
					Ckzl ckzl = new Ckzl();
					ckzl.pzbh = ckdh;
					ckzl.mxbh = mxbh;
					arg.add(ckzl);
				}
				
				ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(), Constant.OPR_ALLOCATE_RETRIEVE_CELLES, arg);
				if(SecureAccesser.isSuccess(ofs, this)){
					// row now holds a non-negative index, so the reload covers all selected
					// orders. Lines that were selected are then found again by mxbh and
					// reselected.
					getMx().loadData(getDetailArgument(row));
					if (selectedDetailRow >= 0) {
						CkdMxPane2 mx = (CkdMxPane2)getMx();
						for (int i = 0; i < arg.size(); i++) {
							Ckzl zl = arg.get(i);
							row = mx.findDetailRow(zl.mxbh);
							if(row>= 0)
								mx.getMainTable().addRowSelectionInterval(row, row); 
						}
					}
					return true;
				}
				return false;
			}
			// With no detail line selected, the first line is chosen and selected so the manual
			// dialog has a line to work on.
			if (selectedDetailRow == -1) {
				if(getMx().getMainTable().getRowCount()==0){
					ZCFixPanel.showMessageDialog(this, "请先选中明细再手工安排出库库位！");
					return false;
				}
				selectedDetailRow = 0;
				getMx().getMainTable().changeSelection(selectedDetailRow, selectedDetailRow , false, false);
			}
			int ckdRow = row;
			// When several orders are selected, the order checked below is the one owning the
			// chosen detail line, not the lead selected row.
			if (selectedRows.length > 1)// 选定多张单据时，取所选明细所属的出库单行
				ckdRow = findCkdRow(getMx().getValueAt(selectedDetailRow, "ckdh"));
			if (!getValueAt(ckdRow, "zt").equals("0")) {
				ZCFixPanel.showMessageDialog(this, "此单已审核不可再安排！");
				return  false;
			}
			if (!getValueAt(ckdRow, "sflz").equals("1")){//先做个保险
				return false;
			}
			Object ckck = getValueAt(ckdRow, "ckck");
			Object zlzt = getValueAt(ckdRow, "zl");
			Object cklx = this.cklx;
			// The manual dialog filters stock by this order's warehouse and by the chosen detail
			// line.
			CellManuChoose pane = new CellManuChoose(ckck, zlzt, cklx,selectedDetailRow);
			ZCFixPanel.showWithDialog(this, this.getReportTitle() + " - 选择出库库位", true, pane);
		}
		else {
			// Orders arranged together must share ckck, zl and sflz with the lead row.
			if (selectedRows.length > 1) {// 不止一条
				String[] fields = { "ckck", "zl", "sflz" };
				for (String field : fields) {
					if (!ClientUtil.isCellsValueIn(this, selectedRows, getModelIndexColumn(field), getValueAt(row, field)))
						{
							ZCFixPanel.showMessageDialog(this, "选定多张单据一并安排库位时，它们的 " + getString(field) + " 的值必须相同");
							return false;
						}
				}
			}
			// For example, selected CK1 and CK2 give zt=0 AND sflz=0 AND ckdh IN('CK1','CK2').
			StringBuffer filter = new StringBuffer("zt=0 AND sflz=0 AND " + KEY + " IN(");
			filter.append(getDetailArgument(row));
			filter.append(')');
			RkzlScPane zlsc = new RkzlScPane(this, getMx());
			zlsc.init(filter.toString());
			ZCFixPanel.showWithDialog(this, this.getReportTitle() + " - 安排入库库位", true, zlsc);
		}
		return false;
	}

	/**
	 * Lists stock rows from CPKCXX_V that match one detail line, and allocates the user's selected
	 * rows to that line until its unarranged quantity is used up.
	 */
	class CellManuChoose extends TablePane implements DoubleClickAction {
		/**
		 * Required quantity of the detail line, read once and never changed.
		 */
		private final BigDecimal shsl;
		/**
		 * Arranged quantity, recomputed as shsl minus wapsl after each successful allocation.
		 */
		private BigDecimal yapsl;
		/**
		 * Remaining quantity. getSelectedRowsInfo reduces it before the server call, and it is
		 * re-read from the detail line if the call fails.
		 */
		private BigDecimal wapsl;
		int detailRowIndex;
		String filter;
		
		public CellManuChoose(Object ckdm,Object zlzt,Object cklx ,int detailRowIndex ) {
			super(new Object[] { "jlh", "ckmc", "kwbh", "tpbh", "cpbh",
					"cpmc", "lpxx","orderno","buildno","floorno","txm","housetype","packetnum","packetindex","shippingdate",new ComboItem("sl", "可出数"), "cfwzxx", "gydw",
					"bz", "rksj","color"}, "CPKCXX_V", new boolean[] { false,
					true }, "");
			cmdText[1] = "确认选中行(W)";
			mainTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			setCatalog(Catalog.YEWU_CPCKGL);
			setOpr(Constant.CKZL);
			hideColumn("jlh");
			hideColumn("ckmc");
			mainTable.addMouseListener(new TableClickListener(this));
			mainTable.setToolTipText("在意向库位记录行上双击鼠标左键即可选取");
			setColumnRenderer("zl", ObjectFactory.createZlztRenderer());
			this.detailRowIndex = detailRowIndex;
			// The filter is built as column, then ='value'. For example, warehouse W1, product P9,
			// zlzt 0 and empty lpxx give ckmc='W1' AND cpbh='P9' AND zlzt='0'.
			StringBuffer filter = new StringBuffer("ckmc");
			
			appendFilterOnField(ckdm, filter);
			Object cpbh = CkdPane2.this.getMx().getValueAt(detailRowIndex, "cpbh");
			CkdPane2.this.getMx().getValueAt(detailRowIndex, "color");
			
			filter.append(" AND ").append("cpbh");
			appendFilterOnField(cpbh, filter);
			
			Object newzlzt = CkdPane2.this.getMx().getValueAt(detailRowIndex, "zlzt");
			filter.append(" AND ").append("zlzt");
			appendFilterOnField(newzlzt, filter);
			
			System.out.println(cklx);
			
			Object lpxx=CkdPane2.this.getMx().getValueAt(detailRowIndex, "lpxx");
			// Without lpxx, rows are ordered by storage time first, then by lie, pai and ceng.
			// With lpxx, that value is added to the filter and only the position order is used.
			if (lpxx==null||lpxx.equals("")) {
				orderFilter = "ORDER BY rksj,lie,pai,ceng";
			} else {
				filter.append(" AND ").append("lpxx");
				appendFilterOnField(lpxx, filter);
				orderFilter = "ORDER BY lie,pai,ceng";
			}
			
			query(new QueryEvent(filter.toString()));
			this.filter =filter.toString();
			System.out.println(this.filter);
			// The three quantities are read from the detail line as numeric strings.
			shsl = new BigDecimal((String) CkdPane2.this.getMx().getValueAt(detailRowIndex, "shsl"));
			yapsl = new BigDecimal((String) CkdPane2.this.getMx().getValueAt(detailRowIndex, "yapsl"));
			wapsl= new BigDecimal((String) CkdPane2.this.getMx().getValueAt(detailRowIndex, "wapsl"));
		}

		/**
		 * Appends ='value' with quotes doubled. The caller must already have appended the column
		 * name.
		 */
		private void appendFilterOnField(Object fieldValue, StringBuffer filter) {
			filter.append("='").append(escapeLiteral(fieldValue)).append("'");
		}

		@Override
		public void fireAction(JTable target, int row, int column) {
			// A double-click allocates only when it lands on a column that is not editable,
			// checked against row 0 of the model.
			if(!this . mainTableModel. isCellEditable(0 , target.convertColumnIndexToModel(column)))
				doAdd();
		}

		@Override
		protected void doAdd() {
			String mxbh = (String) CkdPane2.this.getMx().getValueAt(detailRowIndex, "mxbh");
			String pzbh = (String) CkdPane2.this.getMx().getValueAt(detailRowIndex, "ckdh");
			// An empty list means no rows were selected or nothing was left to arrange, so nothing
			// is sent.
			List<Ckzl> arg = getSelectedRowsInfo(mxbh,pzbh);
			if(arg.size()==0) return;
			ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(), Constant.OPR_ALLOCATE_RETRIEVE_CELLES, arg);
			if(SecureAccesser.isSuccess(ofs, this))
			{
				// For example, with shsl 10 and wapsl 10, selecting stock of 4 and 8 gives items
				// of 4 and 6. wapsl drops to 0 and yapsl becomes 10.
				yapsl = shsl.subtract(wapsl);
				CkdPane2.this.getMx().setValueAt(yapsl.toString(), detailRowIndex, "yapsl");
				CkdPane2.this.getMx().setValueAt(wapsl.toString(), detailRowIndex, "wapsl");
				((CkdMxPane2)CkdPane2.this.getMx()).zlPane.loadData(mxbh);
				// Allocated stock rows are removed from the list. The dialog closes when config
				// ckkw.zdap.kwgs is "1", when the line is fully arranged, or when no rows remain.
				mainTableModel.removeRows(getSelectedRows());
				if("1".equals(ClientUtil.getConfig("ckkw.zdap.kwgs")) || yapsl.doubleValue()>=shsl.doubleValue() || mainTableModel.getRowCount()==0)
					SwingUtilities.getWindowAncestor(this).dispose();
			}
			else
				wapsl = new BigDecimal((String) CkdPane2.this.getMx().getValueAt(detailRowIndex, "wapsl"));
		}
		
		@Override
		protected Action[] getOtherCommands()
		{
			return new Action[]{new CloseAction()};
		}
		/**
		 * Walks the selected rows in order, giving each its whole sl until the remainder is
		 * smaller. The last row gets only the remainder, and the loop stops once nothing is left,
		 * so extra selected rows are ignored.
		 */
		private List<Ckzl> getSelectedRowsInfo(String mxbh, String pzbh) {
			int[] selectedRows = getSelectedRows();
			List<Ckzl> selectedRowsInfo = new ArrayList<Ckzl>(selectedRows.length);
			for (int i = 0; i < selectedRows.length; i++) {
				if(wapsl.signum()<=0)
					break;
				int row = selectedRows[i];
				Ckzl item = new Ckzl();
				item.jlh = getValueAt(row, "jlh");
				item.mxbh = mxbh;
				item.pzbh = pzbh;
				item.setCkmc((String)getValueAt(row, "ckmc"));
				item.setKwbh((String)getValueAt(row, "kwbh"));
				item.setLpxx((String)getValueAt(row, "lpxx"));
				BigDecimal sl = new BigDecimal((String) getValueAt(row, "sl"));
				// Quantities are compared as doubles. When the remaining quantity equals sl, the
				// row is taken whole and the remainder becomes 0.
				if(wapsl.doubleValue()>= sl.doubleValue()){
					wapsl = wapsl.subtract(sl);
					item.cksl = sl.toString(); 
				}else{
					item.cksl = wapsl.toString();
					wapsl = new BigDecimal(BigInteger.ZERO);
				}
				selectedRowsInfo.add(item);
			}
			return selectedRowsInfo;
		}
	}
	
	/**
	 * Add and edit dialog for an order header, with an embedded input-mode detail pane. The detail
	 * pane shares the warehouse combo so that both use the same warehouse.
	 */
	class IUPane extends EditPaneRoot{
		private final JTextField txtCkdh;
		private final ZCDateTextField txtShrq;
		private final JComboBox cbCkck, cbSflz;
		private final CkdMxPane2 mx;
		private final EditPaneHelper eph;

		public IUPane(boolean toAdd)
		{
			super(null, toAdd);
			// The number and date fields are built from the pane's table list.
			txtCkdh = ObjectFactory.createDjbhInputField(CkdPane2.this.tableList);
			txtShrq = ObjectFactory.createKprqField(CkdPane2.this.tableList);
			cbCkck = ObjectFactory.createrkckComBox();
			cbSflz = ObjectFactory.createSfkyComBox();
			mx = CkdPane2.this.getDetailPane(true);
			eph = new EditPaneHelper(CkdPane2.this);
			mx.setToInsert(toAdd);
			mx.cbCkck = cbCkck;
			// In edit mode the order number is the primary key and cannot be changed.
			if(!toAdd)
			{
				//主键不可改
				txtCkdh.setEnabled(false);
			}
			putClientProperty("boundsRecordID", getClass().getName());
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void init(Object newData)
		{
			super.init(newData);
			
			Map old = (Map) newData;
			eph.showFieldsValue(old);
			// When adding from existing data, the number is cleared and the date reset to today so
			// a new order is created.
			if(toAdd)
			{
				txtCkdh.setText(null);
				txtShrq.setDate(new Date());
			}
			mx.loadData(old.get("ckdh"));//载入明细
			// Scans the detail lines from the last one upward. At the first line with a nonzero
			// yapsl it locks warehouse and sflz, because arranged lines depend on them, and stops.
			// Lines passed before that lose ysdh and mxbh in add mode.
			for(int i = mx.getMainTableModel().getRowCount()-1;i>=0;i--){
				if(ClientUtil.doubleValue(mx.getValueAt(i, "yapsl"))!= 0 ){
					cbCkck.setEnabled(false);
					cbSflz.setEnabled(false);
					break;
				}else{
					if(toAdd){
						mx.setValueAt("", i, "ysdh");
						mx.setValueAt("", i, "mxbh");
					}
				}
			}
		}

		@Override
		protected Object getNewData()
		{
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			nw.put("zt", "0");
			// The order type comes from the pane, not from the form.
			nw.put("cklx", CkdPane2.this.cklx);
			Vector<Map<String,String>> detailRecord = mx.constructedFromTable();
			if(!toAdd)
			{
				//修改时只提交新增的明细
				for(int i=0; i<detailRecord.size(); i++)
				{
					Map<String,String> one = detailRecord.get(i);
					String mxbh = one.get("mxbh");
					if("".equals(mxbh) || mxbh==null)
					 continue;
					detailRecord.remove(i--);
				}
			}
			nw.put("mx", detailRecord);
			return nw;
		}
		
		/**
		 * Optional fields are registered with eph only when addInputOn reports they were added, so
		 * fetchFieldsValue collects only those.
		 */
		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {
			JPanel mainPane = new JPanel();
			ZCFixPanel fp = new ZCFixPanel();
			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp, BorderLayout.NORTH);
			mainPane.add(mx, BorderLayout.CENTER);
			addInputOn(fp, "ckdh", txtCkdh, true);
			eph.putFieldInput("ckdh", txtCkdh);
			JComboBox cbShdw = ObjectFactory.createLyOrQxComp(CkdPane2.this.getReportTitle() + '.' + CkdPane2.this.getString("shdw"));
			if(addInputOn(fp, "shdw", cbShdw, 3, true))
				eph.putFieldInput("shdw", cbShdw);
			fp.newLine();
			eph.addFieldInput(fp, "shrq", txtShrq);
			
			JComboBox cbZlx = ObjectFactory.createZlxComp(CkdPane2.this.getReportTitle());
			if(addInputOn(fp, "zlx", cbZlx, true))
				eph.putFieldInput("zlx", cbZlx);
			JComponent cbLlr = ObjectFactory.createJsrComboBox(CkdPane2.this.getReportTitle() + '.' + CkdPane2.this.getString("llr"));
			if(addInputOn(fp, "llr", cbLlr, true))
				eph.putFieldInput("llr", cbLlr);
			
			fp.newLine();
			JTextField txtDdbh = new JTextField(new ValidPrimaryKeyDocument(), null, 20);
			if(addInputOn(fp, "ddbh", txtDdbh, true))
				eph.putFieldInput("ddbh", txtDdbh);
			
			// sflz is always shown and defaults to "1".
			addInputOn(fp, "sflz", cbSflz, true);
			cbSflz.setSelectedItem("1");
			eph.putFieldInput("sflz", cbSflz);
			JTextField txtYhm = ObjectFactory.createYhmField();
			addInputOn(fp, "yhm", txtYhm, true);
			eph.putFieldInput("yhm", txtYhm);
			fp.newLine();

			// A hidden warehouse column still registers its combo, so its value is still
			// submitted.
			if( !CkdPane2.this.isHideColumn("ckck"))
				eph.addFieldInput(fp, "ckck", cbCkck);
			else
				eph.putFieldInput("ckck", cbCkck);
			//备注设为可选项
			JTextComponent txtBz = ObjectFactory.createBzField();
			if(addInputOn(fp, "bz", txtBz, 5, true))
				eph.putFieldInput("bz", txtBz);
			fp.newLine();
			
			// Groups the date and warehouse inputs with the save button.
			new TextFieldGroup(new JComponent[]{txtShrq, cbCkck}, cmdSave);
			
			return mainPane;
		}
		
		@Override
		public boolean save(AbstractButton cmdSave) {
			Map d = (Map) getNewData();
			// Operation 1 inserts and operation 2 updates. The returned map is merged into d to
			// add server-assigned keys before the table row is added or updated.
			ObjectFromServlet ofs = CkdPane2.this.commitRequest(toAdd? 1: 2, new Object[] { param, d });
			if(SecureAccesser.isSuccess(ofs, this))
			{
				d.putAll((Map)ofs.getReturnedValue());//补入主键等关键信息
				if(toAdd)
					CkdPane2.this.addRow(MainPaneHelper.toTableRow(CkdPane2.this, d));
				else
				{
					//更新当前行
					MainPaneHelper.updateRow(CkdPane2.this, d, CkdPane2.this.getSelectedRow());
					CkdPane2.this.getMx().loadData(CkdPane2.this.getDetailArgument(CkdPane2.this.getSelectedRow()));
				}
			}
			return ofs.isSuccess();
		}
	}
}
