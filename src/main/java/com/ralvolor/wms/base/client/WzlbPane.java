/*
 * Maintains the dm/mc/orderIndex category table, with add, modify and delete going through request
 * and the nested IUPane dialog. Every successful change also removes SysProperty.P_WZLB from
 * SysPropertyImpl. When the checked permission exists, the table sits beside a FieldsMaintain pane
 * that reloads for each newly selected row. An extra command opens CpxxPane for the selected row's
 * dm.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.swing.ValidPrimaryKeyDocument;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.gui.TablePane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryEvent;

import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class WzlbPane extends TablePane implements ListSelectionListener {

	
	public WzlbPane() {
		super(new Object[]{"dm", "mc", "orderIndex"}, "wzlb",
			new boolean[] {false, true, true, true}, null);
		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.SIMPLE_TABLE);
		// Rows sort by orderIndex, with mc breaking ties between equal indexes.
		orderFilter = "ORDER BY orderIndex,mc";
	}

	protected void doAdd() {
		IUPane iuPane = new IUPane(true);
        ZCFixPanel.showWithDialog(super.mainTable, getInsertTitle(), true, iuPane);
	}

	protected void doModify() {
		IUPane iuPane = new IUPane(false);
		iuPane.init(MainPaneHelper.constructSelectedRow(this));
		ZCFixPanel.showWithDialog(super.mainTable, getUpdateTitle(), true, iuPane);
	}

	protected void doDelete() {
		Map d = new HashMap();
		// Deletes a single row. Its dm is read before confirmation, and both the table and the
		// P_WZLB entry change only when the request succeeds.
		d.put("dm", getValueAtSelected("dm"));
		if(ZCFixPanel.isSure(super.mainTable, getDeleteTitle()))
			if(request(3, new Object[]{d, "dm", getTableList()})){
				deleteSelectedRow();
				SysPropertyImpl.remove(SysProperty.P_WZLB);
			}
	}
	
	private class IUPane extends EditPaneRoot{
		/**
		 * Uses ValidPrimaryKeyDocument for its content and is disabled in modify mode, since dm is
		 * the key sent with the request.
		 */
		private final JTextField txtDm = new JTextField(new ValidPrimaryKeyDocument(), "", 12);
		private final JTextField txtMc = new LimitedField(20, 50);
		private final EditPaneHelper eph;
		
		protected void init(Object d){
			super.init(d);
			eph.showFieldsValue((Map)d);			
		}
		
		protected Object getNewData(){
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			return nw;
		}
		
		public boolean save(AbstractButton cmdSave){
			Map d=(Map)getNewData();
			// The request code depends on toAdd. On modify success the selected row is updated and
			// save returns true. An add returns false even after adding the row and moving focus
			// back to the code field, and so does any failed request.
			if(WzlbPane.this.request(toAdd?1:2,
					new Object[]{d, "dm", WzlbPane.this.getTableList()}))
				{
					if(!toAdd){
						MainPaneHelper.updateRow(WzlbPane.this, d, WzlbPane.this.getSelectedRow());
						SysPropertyImpl.remove(SysProperty.P_WZLB);
						return true;
					}
					WzlbPane.this.addRow(MainPaneHelper.toTableRow(WzlbPane.this, d));
					txtDm.requestFocus();
					SysPropertyImpl.remove(SysProperty.P_WZLB);
				}
			return false;
		}
		
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp = new ZCFixPanel();
			eph.addFieldInput(fp, "dm", txtDm, 1, false);
			fp.newLine();
			eph.addFieldInput(fp, "mc", txtMc);
			fp.newLine();
			JTextField txtOrderIndex = new ZCIntTextField(1L, 1000L, 5);
			eph.addFieldInput(fp, "orderIndex", txtOrderIndex, 1, false);
			new TextFieldGroup(new JComponent[]{txtDm, txtMc, txtOrderIndex}, cmdSave);
			return fp.getSubPane();
		}
		
		IUPane(boolean insert){
			super(insert);
			eph = new EditPaneHelper(WzlbPane.this);
			if(!insert)
				txtDm.setEnabled(false);
		}
	}
	
	 protected Action[] getOtherCommands(){
	        // The method is named as the string viewCpxx, so that method must keep this name. The
	        // action starts disabled.
	        Action viewCpxx = new MethodCallAction("维护存货档案(C)", this, "viewCpxx");
	        viewCpxx.setEnabled(false);
	        return new Action[] {viewCpxx};
	 }
	 
	 /**
	  * Assigned only in the permitted branch of getCenterContainer.
	  */
	 private MainPaneRoot fm; //存储物品类别的栏目信息
	 
	 protected Container getCenterContainer(javax.swing.JScrollPane tableScrollPane) {
		 // The selection listener is registered only here, right after fm is created, so
		 // valueChanged never runs with fm still null.
		 if (PurviewManager.single.existsPurview("1070003" , 1)) {
			 JSplitPane ret = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			 ret.setLeftComponent(tableScrollPane);
			 fm = new FieldsMaintain(); 
			 fm.setBorder(BorderFactory.createTitledBorder("左侧选定分类的特有存货档案信息栏目"));
			 mainTable.getSelectionModel().addListSelectionListener(this);
		     ret.setRightComponent(fm);
		     return ret;
		 } else {
			 return super.getCenterContainer(tableScrollPane);
		 }
	 }

	 public void viewCpxx(ZCAction a){
		 String title = new StringBuilder("维护选定分类“").append(getValueAtSelected("mc")).append("”的存货档案信息").toString();
		 // The selected category's dm scopes the CpxxPane, whose first query is filtered with
		 // sfyx=1 before the dialog opens.
		 MainPaneRoot cpxx = new CpxxPane((String) getValueAtSelected("dm"));
		 cpxx.query(new QueryEvent("sfyx=1"));
		 ZCFixPanel.showWithDialog(this, title, true, cpxx);
	 }

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Ignores intermediate events while a selection is still changing. A cleared selection
		// (row -1) leaves the side pane as it was.
		if (!e.getValueIsAdjusting()) {
			int selectedRow = getSelectedRow();
			if (selectedRow >= 0) {
				String title = new StringBuilder("分类“").append(getValueAtSelected("mc")).append("”的特有存货档案信息栏目").toString();
				fm.setBorder(BorderFactory.createTitledBorder(title));
				// Retitles the side pane with the row's mc and loads its columns by that row's dm.
				fm.loadData(getValueAt(selectedRow, "dm"));
			}
		}
	}
}
