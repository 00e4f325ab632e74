/*
 * Edits the four SQL statements stored per row of the interface_erp table: fetch all selectable
 * documents, fetch one, fetch its detail rows, and mark it as fetched. Selecting an id in the left
 * list loads that row into four tabbed text areas and makes the loaded values the saved baseline.
 * The save button, or moving to another id, compares the editors against that baseline and sends
 * only the columns left after equal entries are removed. A separate text field edits one
 * sys_config entry and commits it whenever it loses focus with changed text.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.sys.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.dbvisit.CaseInsensitiveMap;
import com.solrinix.frame.client.CloseAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class InterfaceSQLMaintainPane extends JPanel implements ActionListener, ListSelectionListener {
	/**
	 * Holds the raw id values of interface_erp; the renderer built in the constructor shows each
	 * id's remark in their place.
	 */
	private final JList cbRowID = new JList(new DefaultListModel());
	
	private final JTextArea txtInputFetchAllSql = new UndoableTextArea(18,140);
	private final JTextArea txtInputFetchOneSql = new UndoableTextArea(18,140);
	private final JTextArea txtInputFetchDetailSql = new UndoableTextArea(18,140);
	private final JTextArea txtInputStateUpdateSql = new UndoableTextArea(5,140);
	private final JButton cmdSave = new ZCButton("保存(W)");
	private final JButton cmdClose = new ZCButton(new CloseAction());
	/**
	 * Maps column name to text for the row last loaded, and is updated after every successful
	 * save; it is the baseline for change detection and stays null until the first selection.
	 */
	private Map<String,String> lastestSavedFieldsData;
	private final String TABLE="interface_erp";
	InterfaceSQLMaintainPane() {
		super(new BorderLayout());
		String sql = "SELECT id,remark FROM interface_erp";
		List result = ClientUtil.getSqlResult(sql);
		ZCRenderer rdr = new ZCRenderer();
		// Each result row is a list of [id, remark].
		for(Iterator<List> it=result.iterator();it.hasNext();){
			List list = it.next();
			((DefaultListModel)cbRowID.getModel()).addElement(list.get(0));
			rdr.addItem(list.get(0), list.get(1));
		}
		cbRowID.setCellRenderer(rdr);
		cbRowID.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Starts with nothing selected, and the selection listener is attached only later, so
		// building the pane loads no row.
		cbRowID.setSelectedIndex(-1);
		cbRowID.setBorder(BorderFactory.createTitledBorder("接口类型"));
		add(cbRowID,BorderLayout.LINE_START);
		JTabbedPane tabSqls = new JTabbedPane();
		tabSqls.addTab("提取可选单据",new JScrollPane(txtInputFetchAllSql));
		tabSqls.addTab("提取选定单据",new JScrollPane(txtInputFetchOneSql));
		tabSqls.addTab("提取选定单据明细数据",new JScrollPane(txtInputFetchDetailSql));
		tabSqls.addTab("标记选定单据已提取",new JScrollPane(txtInputStateUpdateSql));
		tabSqls.setBorder(BorderFactory.createTitledBorder("对应的数据库操作语句"));
		add(tabSqls,BorderLayout.CENTER);
		JPanel macroInput = new JPanel(new FlowLayout(FlowLayout.LEADING,5,0));
		macroInput.add(new JLabel("语句中的字符串替代列表"));
		JTextField txtMacro = new JTextField(100);
		macroInput.add(txtMacro);
		JPanel buttonPane = ZCFixPanel.getButtonPane(new Component[]{macroInput,cmdSave,cmdClose});
		add(buttonPane,BorderLayout.PAGE_END);
		cbRowID.addListSelectionListener(this);
		cmdSave.addActionListener(this);
		txtMacro.setName("ERP_interface_sql_macro");
		// The field name is also the sys_config key: that row's bz column becomes the tooltip and
		// its current value the initial text.
		String tip = ClientUtil.getSingleField("SELECT bz FROM sys_config WHERE ID_pzx=?", txtMacro.getName());
		txtMacro.setToolTipText(tip);
		txtMacro.setText(ClientUtil.getConfig(txtMacro.getName()));
		txtMacro.addFocusListener(new FocusListener(){
			// Captured on focus gain so that focus loss can tell whether the user changed the
			// text.
			String oldText = "";
			@Override
			public void focusGained(FocusEvent e) {
				oldText = ((JTextField)e.getComponent()).getText();
			}
			@Override
			public void focusLost(FocusEvent e) {
				JTextField input = ((JTextField)e.getComponent());
				String newText = input.getText();
				// Unchanged text sends nothing; otherwise the new value (dqz), keyed by ID_pzx,
				// goes to the config operation, and on success the cached system-config property
				// is removed.
				if(!newText.equals(oldText)){
					Map d = new HashMap();
					d.put("dqz", newText);
					d.put("ID_pzx", input.getName());
					ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_SYS, Constant.OPR_MT_CONFIG, new Object[]{new Integer(2),d,null});
					if(SecureAccesser.isSuccess(ofs,input)) SysPropertyImpl.remove(SysProperty.P_SYS_CONFIG);
				}
			}
		});
		
	}
	/**
	 * Keys are the interface_erp column names, so one map serves both as comparison input and as
	 * update payload.
	 */
	private Map getNewFieldsData(){
		Map nw=new CaseInsensitiveMap(4);
		nw.put("fetchAllSql", txtInputFetchAllSql.getText());
		nw.put("fetchOneSql", txtInputFetchOneSql.getText());
		nw.put("fetchDetailSql", txtInputFetchDetailSql.getText());
		nw.put("stateUpdateSql", txtInputStateUpdateSql.getText());
		return nw;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// With no id selected there is no row to update, so focus goes back to the list instead.
		Object rowId = cbRowID.getSelectedValue();
		if(rowId==null){
			cbRowID.requestFocus();
			return;
		}
		Map nw = getNewFieldsData();
		// What remains after dropping entries equal to the baseline counts as changed; for
		// example, editing only the detail tab leaves just fetchDetailSql.
		ClientUtil.removeEqualEntries(nw,lastestSavedFieldsData);
		if(nw.isEmpty()){
			ZCFixPanel.showMessageDialog(cmdSave, "未做任何改变，无需保存");
			return;
		}
		saveChangedFields(rowId, nw);
	}
	public void saveChangedFields(Object rowId,Map nw){
		// Asks the SQL service to update interface_erp where id equals rowId, sending only the
		// changed columns; on success they are merged into the baseline, so a second save reports
		// no change.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(MainPaneRoot.SQL_SERVICE, 11, new Object[]{new Integer(2),nw,TABLE,"id",rowId});
		if(SecureAccesser.isSuccess(ofs, this)){
			ZCFixPanel.showMessageDialog(cmdSave,"保存成功");
			lastestSavedFieldsData.putAll(nw);
		}
	}
	Object lastItem;
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// A selection change fires several adjusting events; only the final one is handled.
		if (e.getValueIsAdjusting()) return;//取消事件的重复触发
		Object item = cbRowID.getSelectedValue();
		// The editors still hold the previous row's text here, so the pending-change check must
		// run before the new row overwrites them; the save targets lastItem, not the newly
		// selected item.
		if (lastItem!=null) {
			Map nw = getNewFieldsData();
			
			ClientUtil.removeEqualEntries(nw, lastestSavedFieldsData);
			if (!nw.isEmpty()) {

				if (ZCFixPanel.isSure(cbRowID,
						new StringBuilder("您修改了 ").append(nw.size())
								.append(" 项内容，是否保存修改过的内容？").toString())) {
					saveChangedFields(lastItem,nw);
				}
			}
		}
		// Clearing the selection leaves the editors, the baseline and lastItem as they were.
		if (item != null) {
			String sql="SELECT fetchAllSql,fetchOneSql,fetchDetailSql,stateUpdateSql FROM interface_erp\n" +
					"WHERE id=?";
			
			Map<String,String> fieldsData = (Map<String,String>)ClientUtil.getSingleRow(sql,item);
			
			// The freshly read row becomes the baseline, so loading a row never counts as a change
			// by itself.
			lastestSavedFieldsData = fieldsData;
			txtInputFetchAllSql.setText(fieldsData.get("fetchAllSql"));
			txtInputFetchOneSql.setText(fieldsData.get("fetchOneSql"));
			txtInputFetchDetailSql.setText(fieldsData.get("fetchDetailSql"));
			txtInputStateUpdateSql.setText(fieldsData.get("stateUpdateSql"));
			lastItem = item;
		}
	}
}
