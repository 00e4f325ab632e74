/*
 * An abstract list panel for vouchers keyed by "djbh", whose status column (default "zt") holds
 * "0" for unchecked and "1" for checked. The constructor chooses between choose mode, which lists
 * only checked vouchers and enables no commands, and normal mode, which starts on unchecked
 * vouchers filtered by "yhm". Modify, delete, check, uncheck and print each validate the selection
 * and status, build a map of the selected row with MainPaneHelper, and send it to the server.
 * Input panes come from createInputPane, which subclasses override, and are prefilled through a
 * reflective call to EditPaneRoot's init. The inner VoucherDetailPane loads detail rows for the
 * voucher numbers that getDetailArgument builds from the selection.
 */
package com.ralvolor.wms.gui;

import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainDetailPane;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.tools.tm.data.TicketModel;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;

/** 单据操作面板，可带明细子面板。
 * 以状态字段区分单据是否已审核，提供录入、修改、删除、审核、取消审核和打印等操作，
 * 另外提供单据查询用的面板和单据明细部件。
 */
public abstract class VoucherPane extends MainDetailPane {
	/** 单据面板的键字段名称 */
	protected static final String KEY = "djbh";
	/** 单据状态的字段名 */
    protected String statusFieldName = "zt";
    /** 选择模式标记，即本面板不是显示和处理单据普通操作 */
    protected boolean underChooseMode = false;
    /** 反审核操作名字 */
    protected String uncheckButtonCaption = "取消审核(X)";
    /**
     * 构建单据操作面板。
     * @param columns 表格列定义。
     * @param tableList 表格数据来源。
     * @param forChoose 选择模式标记，为真则面板仅用于选择已审核的单据。
     * @param chooseFilter 基本的条件表达式，作为显示相关单据的查询条件。
     */
	protected VoucherPane(Object[] columns, String tableList, boolean forChoose,
			String chooseFilter) {
		// In normal mode the seven command flags are all true except the first; choose mode passes
		// null.
		super(
				columns, tableList, forChoose ? null : newEnabledFlags(7),
				null);
		// Shows the newest voucher date first, with voucher numbers descending within a date.
		orderFilter = "ORDER BY kprq DESC, djbh DESC";
        if (forChoose) {
            // statusFieldName still holds its initializer value "zt" here, because a subclass can
            // only reassign it after this constructor returns; the filters are built from that
            // value. With no caller filter, choose mode gives "zt=1".
            defaultFilter = chooseFilter == null ?
            		new StringBuilder(statusFieldName).append("=1").toString() :
            			chooseFilter;
        } else {
            // Normal mode first shows unchecked vouchers ("zt=0"), while ClientUtil appends a
            // "yhm" condition to the caller's filter for the default.
            initFilter = new StringBuilder(statusFieldName).append("=0").toString();
            defaultFilter = ClientUtil.appendYhmFilter(chooseFilter, "yhm");
        }
        // getQueryPane and getOtherCommands read this flag to lock the status item, skip the
        // detail items and withhold the uncheck action.
        underChooseMode = forChoose;
    }
	// 除第一个外全部为真的操作标志
	private static boolean[] newEnabledFlags(int size) {
		// For example, size 4 gives {false, true, true, true}; Java leaves element 0 at its
		// default false.
		boolean result[] = new boolean[size];
		for (int i = 1; i < size; i++)
			result[i] = true;
		return result;
	}
    @Override
    protected void initColumnRender() {
    	if (statusFieldName.equals(statusFieldName))
            setColumnRenderer(statusFieldName, ObjectFactory.createRkztRenderer());    	
    }
    /**
     * 构建单据的录入面板。该方法需要由子类实现。
     * @param toAdd 录入标记。
     */
    protected EditPaneRoot createInputPane(boolean toAdd){
    	return null;
    }
    @Override
    protected void doAdd() {
        EditPaneRoot pane = createInputPane(true);
        pane.setMainPane(this);
        
        // The pane is prefilled from the selected row only if initPaneFromSelected agrees, which
        // means a row is selected and the user confirms the copy.
        if (initPaneFromSelected(true))
        	initInputPane(pane, MainPaneHelper.constructSelectedRow(this));

        pane.showDialog(getInsertTitle(),false);
    }
    /**
     * 是否从列表的选定行获取数据对录入面板进行初始化，子类可重写。
     * @param toAdd 新增标志
     */
	public boolean initPaneFromSelected(boolean toAdd){
		// With no selection this returns false; when toAdd is false, any selected row is enough
		// and no question is asked.
		boolean ok = mainTable.getSelectedRow() != -1;
    	if (ok && toAdd)
			ok = ZCFixPanel.isSure(this, "当前表格中有选中行，是否复制选中行数据？");
    	return ok;
	
	}
    @Override
    protected void doModify() {
        // Only status "0" may be edited; "0".equals also yields false when the value is null, so
        // that case shows the same message and stops.
        if(!"0".equals(getValueAtSelected(statusFieldName))){
            ZCFixPanel.showMessageDialog(this,"此单已审核，不可修改！",JOptionPane.ERROR_MESSAGE);
            return;
        }
        EditPaneRoot pane = createInputPane(false);
        pane.setMainPane(this);
        
        Map selectRow = MainPaneHelper.constructSelectedRow(this);
        
        initInputPane(pane, selectRow);

        pane.showDialog(getUpdateTitle(),true);
    }
    protected void initInputPane(EditPaneRoot pane, Map fieldsValue) {
        try {
            // init(Object) is looked up as a declared method of EditPaneRoot and made accessible
            // so it can be called without public access; any failure is only printed and the
            // dialog still opens with empty fields.
            Method initMethod = EditPaneRoot.class.getDeclaredMethod("init", new Class[]{Object.class});
            initMethod.setAccessible(true);
            initMethod.invoke(pane, new Object[]{fieldsValue});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	protected void doDelete() {
		// Deletion is limited to one unchecked row and needs the user's confirmation; the row is
		// removed from the table only after the server reports success for request 3.
		if(mainTable.getSelectedRowCount()>1){
        	ZCFixPanel.showMessageDialog(this,"一次只能删除一张单据，不支持批量删除",JOptionPane.ERROR_MESSAGE);
            return;
        }
        if(!"0".equals(getValueAtSelected(statusFieldName))){
        	ZCFixPanel.showMessageDialog(this,"此单已审核，不可删除",JOptionPane.ERROR_MESSAGE);
            return;
        }
        if(isSureToDeleteSelectedRow()){
            Map d = MainPaneHelper.constructSelectedRow(this);
            ObjectFromServlet ofs = commitRequest(3,
                    new Object[]{d});
            if(SecureAccesser.isSuccess(ofs,this))
                deleteSelectedRow();
        }
	}
	@Override
	protected void doFinish() {
        int row = getSelectedRow();
        if (!passToDoFinishCheck(row))
        	return;
        if (ZCFixPanel.isSure(mainTable, "审核后将不能修改和删除\n确定需要审核该单据吗？")) {
            Map d = MainPaneHelper.constructSelectedRow(this);
            // "_zt" carries the expected old status "0" and "zt" the new status "1", with the
            // current user stored as "shr"; ClientUtil sends this map with request code 5.
            d.put("_" + statusFieldName, "0");
			d.put(statusFieldName, "1");
			d.put("shr", SecureAccesser.getUser());
            ClientUtil.beSureToCheckVoucher(this, row, 5, d);
        }
    }
    
    /**
     * Subclasses can override this to add their own checks before checking is allowed.
     */
    protected boolean passToDoFinishCheck(int row) {
        Object oldStatus = getValueAt(row, statusFieldName);
        if(!"0".equals(oldStatus)){
            ZCFixPanel.showMessageDialog(mainTable,"此单已审核",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
    /**
     * 重写父类的查询面板创建方法，加入单据状态、录入员、单据编号、日期及明细字段等查询项。
     * @return 经过定制的查询界面。
     */
    @Override
    public QueryPane getQueryPane() {
        QueryPane qp = new QueryPane();    	

        // The status column's renderer is reused for the query combo box; if none is installed
        // yet, initColumnRender installs it and the renderer is read again.
        TableColumn tc = mainTable.getColumn(statusFieldName);
        ZCRenderer rdrZt = (ZCRenderer)tc.getCellRenderer();
        if(rdrZt == null){
            initColumnRender();
            rdrZt = (ZCRenderer)tc.getCellRenderer();
        }
        JComboBox cbDjzt = new ZCComboBox(rdrZt);
        QueryItem qi = createQueryItem(statusFieldName, cbDjzt, (byte) 0);
        // In choose mode the status item is forced on, fixed to "1" and disabled, so only checked
        // vouchers can be searched.
        if(underChooseMode){
            qi.setSelected(true);
            cbDjzt.setSelectedItem("1");
            cbDjzt.setEnabled(false);
        }
        qp.addQueryItem(qi,0);

        // The "yhm" item starts with the current user's name.
        qp.addQueryItem(createQueryItem("yhm", new JTextField(SecureAccesser.getUser()), (byte) 0), true);//当前操作员为"录入员"，横排
        
        //查询面板共占 3格
        qi = createQueryItem("djbh",new FilterComp(new ComboItem[]{FilterComp.EQUAL,FilterComp.LEFT_LIKE,FilterComp.BOTH_LIKE}),(byte) 2);
        qi.setGridWidth(3);
        qp.addQueryItem(qi);//单据编号
        
        // The "kprq" range defaults to one week and is selected by default; "shsj" below is
        // offered but not preselected.
        qi = createQueryItem("kprq", ObjectFactory.getOneWeekRangeDate(), (byte) 0);
        qi.setGridWidth(3);
        qi.setDefaultSelected(true);
        qp.addQueryItem(qi);//开票日期

        qi = createQueryItem("shsj", ObjectFactory.getDefaultRangeTime(), (byte) 0);
        qi.setGridWidth(3);
        qp.addQueryItem(qi);//审核时间
        //输入单据备注
        if(findColumn("memo")>=0){
	    	qi = createQueryItem("memo", null, (byte) 3);
	    	qi.setGridWidth(3);
	        qp.addQueryItem(qi);   	
        }
        
        if(!underChooseMode){
            DetailPane mx = getMx();
            // cnt counts the detail items added, starting at 1; each later item gets (cnt&1)==0 as
            // its second argument. For example, with cpbh, cpgg1 and cpgg3 all present: cpbh uses
            // the plain call and sets cnt to 2, cpgg1 gets true and sets it to 3, and cpgg3 gets
            // false.
            int cnt = 1;
       	 //表体包含字段查询----FieldValueExistFilter 存在性过滤
            if(mx.findColumn("cpbh") >= 0 && !mx.isHideColumn("cpbh")){
                qi = mx.createQueryItem("cpbh",null,(byte) 8);
                // Each detail-column item uses a FieldValueExistFilter tied to "djbh", so the
                // search runs against detail rows and yields the matching voucher numbers.
                qi.setExtra(new FieldValueExistFilter(this, "djbh"));
                qp.addQueryItem(qi);
                cnt++;
            }
            if(mx.findColumn("cpgg1") >= 0 && !mx.isHideColumn("cpgg1")){
                qi = mx.createQueryItem("cpgg1",null,(byte) 8);
                qi.setExtra(new FieldValueExistFilter(this, "djbh"));
                qp.addQueryItem(qi, (cnt&1) == 0);
                cnt++;
            }
            if(mx.findColumn("cpgg3") >= 0 && !mx.isHideColumn("cpgg3")){
                qi = mx.createQueryItem("cpgg3",null,(byte) 8);
                qi.setExtra(new FieldValueExistFilter(this, "djbh"));
                qp.addQueryItem(qi, (cnt&1) == 0);
                cnt++;
            }
            if(mx.findColumn("cpmc") >= 0 && !mx.isHideColumn("cpmc")){
                qi = mx.createQueryItem("cpmc",null,(byte) 8);
                qi.setExtra(new FieldValueExistFilter(this, "djbh"));
                qp.addQueryItem(qi, (cnt&1) == 0);
                cnt++;
            }
            if(mx.findColumn("lpxx") >= 0 && !mx.isHideColumn("lpxx")){
                qi = mx.createQueryItem("lpxx",null,(byte) 8);
                qi.setExtra(new FieldValueExistFilter(this, "djbh"));
                qp.addQueryItem(qi, (cnt&1) == 0);
            }          
        }
        return qp;
    }
    @Override
    protected void doPrint(){
    	int row = getSelectedRow();
    	// With no selected row, printing falls back to the parent's behaviour; otherwise
    	// ClientUtil's print check must pass before the row is printed with its model.
    	if(row<0) {
    		super.doPrint();
    		return;
    	}
        if(ClientUtil.passPrintCheck(this, row, statusFieldName))
            ClientUtil.printOneRowDataWithModel(this,row);
    }
    /**
     * A hook that returns false here; subclasses can override it to fill a TicketModel.
     */
    public boolean fillModelData(TicketModel tm, int row){
    	return false;
    }

    @Override
    protected Object getDetailArgument(int selectedRow) {
		// The selectedRow argument is ignored: every selected row contributes its "djbh", quoted
		// and joined with commas, so "A1" and "A2" give "'A1','A2'" and an empty selection gives
		// "".
		StringBuffer selectedLists = new StringBuffer();
		int[] selectedRows = getSelectedRows();//多选
		String pzbh = null;
		for (int i=0;i<selectedRows.length;i++){
			pzbh = (String) getValueAt(selectedRows[i], "djbh");
			if (i>0) selectedLists.append(',');
			selectedLists.append('\''). append(pzbh).append('\'');
		}
		return selectedLists.toString();
    }
    @Override
    protected Action[] getOtherCommands() {
        // The uncheck action is offered only in normal mode and when the purview manager grants
        // right 128 on this module.
        if (!underChooseMode && PurviewManager.single.existsPurview(moduleID,128))
            return new Action[]{new UncheckAction()};
        else
            return null;
    }
    protected class UncheckAction extends ZCAction {
        public UncheckAction() {
            super(uncheckButtonCaption);
            // The action starts disabled.
            setEnabled(false);
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            uncheck();
        }
    }
    protected void uncheck(){
        int row = getSelectedRow();
        if (!passToDoUncheck(row))
        	return;
        // A null reason means the user cancelled, so nothing is sent.
        String qxshyy = ClientUtil.inputCancelReason(this,"确定需要取消审核选定单据吗？\n取消操作时，请先通知有关人员停止对该单据做后续操作！");
        if(qxshyy != null){
        	Map d = MainPaneHelper.constructSelectedRow(this);
        	// This mirrors doFinish: expected old status "1", new status "0", the current user,
        	// and the reason as "qxshyy", sent with code -5.
        	d.put("_" + statusFieldName, "1");
        	d.put(statusFieldName, "0");
        	d.put("shr", SecureAccesser.getUser());
        	d.put("qxshyy", qxshyy);
            ClientUtil.beSureToUncheckVoucher(this, row,-5, d);
        }
    }
    protected boolean passToDoUncheck(int row) {
        // Unchecking needs exactly one selected row whose status is "1".
        if(mainTable.getSelectedRowCount()>1){
        	ZCFixPanel.showMessageDialog(this,"一次只能取消审核一张单据",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        Object oldStatus = getValueAt(row, statusFieldName);
        if(!"1".equals(oldStatus)){
        	ZCFixPanel.showMessageDialog(this,"此单并不处于审核状态",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
    /**
     * 用于单据明细部件管理的明细部件基类。
     */
    public class VoucherDetailPane extends DetailPane{
        /**
         * 构建新的单据明细部件。
         * @param columns 同父类。
         * @param tableList 同父类。
         * @param onInputPane 是否在录入面板中的标志，若为假则以查看模式操作。
         */
        protected VoucherDetailPane(Object[] columns,String tableList,boolean onInputPane) {
            // On an input pane the detail gets four command flags with the first false; in view
            // mode it gets null, which enables multi-selection below.
            this(columns,tableList,onInputPane ? newEnabledFlags(4) : null);
        }       
        /**
         * 构建新的单据明细部件。
         * @param columns 表格列定义。
         * @param tableList 表格数据来源。
         * @param enabledCommands 表格面板所需的操作标志。
         */
        protected VoucherDetailPane(Object[] columns,String tableList,boolean[] enabledCommands) {
            super(columns,tableList,enabledCommands);
            if(enabledCommands != null){
                // Only editable details turn off sorting and set the width ratio to 0.9.
                mainTable.setOrderable(false);
                mainTable.setBl_width(0.9);
            }
            // Detail rows are ordered by voucher number, then by "dj_sn".
            orderFilter = "ORDER BY djbh,dj_sn";
            if(enabledCommands == null)
                setMultiSelectionEnabled(true);
        }
        //param 单据编号，多个时为带引号的逗号分隔列表
        @Override
        public void loadData(Object param){
        	String djbhs = (String)param;
            // A bare number such as A1 is wrapped as 'A1', while the quoted list from
            // getDetailArgument is used as is, giving djbh IN('A1') or djbh IN('A1','A2').
            if(!(djbhs.charAt(0)=='\''))
            	djbhs ="'"+ djbhs+ "'";
            query(new QueryEvent("djbh IN("+djbhs+")"));
        }       
        protected EditPaneRoot createInputPane(boolean toAdd){
        	return null;
        }
        @Override
        protected void doAdd() {
            // Detail edits make no status checks and send no request; they only change the table.
            EditPaneRoot pane = createInputPane(true);
            pane.setMainPane(this);
            pane.showDialog(getInsertTitle(),false);
        }
        @Override
        protected void doModify() {
            EditPaneRoot pane = createInputPane(false);
            pane.setMainPane(this);
            // The outer pane's initInputPane prefills the detail editor through the same
            // reflective call.
            VoucherPane.this.initInputPane(pane, MainPaneHelper.constructSelectedRow(this));
            pane.showDialog(getUpdateTitle(),true);
        }
        @Override
        protected void doDelete() {
            // Deletion only removes the row from the table, after the user confirms.
            if(isSureToDeleteSelectedRow())
                deleteSelectedRow();
        }
        //生成与表格数据内容对应的数据Vector
        @Override
        public Vector<Map> constructedFromTable(){
            if(mainTable.isEditing())//编辑过程中的单元不会被存储，故需要结束编辑过程才能获取正确结果
                mainTable.endCellEditing();
            
            Vector<Map> all = new Vector<Map>();
            // Each table row becomes one map, in table order; subclasses can override
            // constructedFromRow to change how a row is built.
            for(int i=0;i<mainTable.getRowCount();i++)
            	all.add(constructedFromRow(i));
            return all;
        } 
        //生成与表格行内容对应的数据记录项
        protected Map<String, String> constructedFromRow(int row){
        	 return MainPaneHelper.constructRow(this, row);
        }
    }
}
