/*
 * Maintains the rows of the sc_ProcessDestination table, each of which sends a process, NG value
 * and pallet type, for either an hdh number or an equipment number, to a destination and a line
 * range. The main pane lists the rows and sends delete requests keyed by RowId. Add and modify
 * open the inner IUPane dialog: jbInit builds the form, init fills it through the shared
 * EditPaneHelper, getNewData reads it back, and save checks and commits the values. On insert,
 * save requires exactly one of hdh and EquipNo and rejects duplicate settings; on update it sends
 * only the changed fields, optionally to every selected row.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.CompareTableColumnHeaderRenderer;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.ralvolor.wms.util.ServerUtil;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.ZCRenderer;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.JTableHeader;

/**
 * 不同工序给到不同方向
 *
 */
public class ProcessDestination extends MainPaneRoot {
	/**
	 * Primary key column, used to build every request map and to read keys from table rows.
	 */
	static final String KEY="RowId";
	static final String TABLE="sc_ProcessDestination";
	public ProcessDestination() {
		// The columns for hdh and NG are given as ComboItem entries; initColumnRender and the form
		// refer to them by those names.
		super(new Object[] {KEY,"FlagEnabled",
				"ProcessID",new ComboItem("hdh", ClientUtil.getString("sc_ProcessDestination.xdh")),
				"EquipNo",new ComboItem("NG",ClientUtil.getString("tpzt")),"PalletType","Destination","LineStart","LineEnd","Remark"},
				TABLE,new boolean[] { false,true, true,true},null);
		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.SIMPLE_TABLE);
		setMultiSelectionEnabled(true);
		// Sorts by hdh, then EquipNo, then ProcessID, so rows for the same hdh or equipment stay
		// together.
		orderFilter="ORDER BY hdh,EquipNo,ProcessID";
		mainTable.setRowHeight(mainTable.getRowHeight()+2);
		JTableHeader header = mainTable.getTableHeader();
		header.setReorderingAllowed(false); // 列不可移动
		header.setDefaultRenderer(new CompareTableColumnHeaderRenderer());
	}

	/**
	 * Prefills the insert dialog from the selected row, if there is one, so an existing setting
	 * can be copied, and then proposes a new RowId.
	 */
	protected void doAdd() {
		IUPane pane=new IUPane(true);
		pane.setMainPane(this);
		Map d;
		if (getSelectedRow()!=-1) {
			d=MainPaneHelper.constructSelectedRow(this);
		} else {
			d=new HashMap();
		}
		// For example, if the highest RowId is 41 the query returns 42; on an empty table MAX is
		// NULL, so the sum is NULL and no key is put into the map.
		String  sql="SELECT MAX(RowId)+1 FROM sc_ProcessDestination";
		Object nextKeyValue=ClientUtil.getSingleField(sql, null);
		if (!ClientUtil.isNull(nextKeyValue)) {
			d.put(KEY, nextKeyValue);
		}
		pane.init(d);
		pane.showDialog(getInsertTitle(),false);
	}

	protected void doModify() {
		IUPane pane=new IUPane(false);
		pane.setMainPane(this);
		Map<String, String> rowData = MainPaneHelper.constructSelectedRow(this);
		pane.init(rowData);
		pane.showDialog(getUpdateTitle(),true);
	}

	protected void doDelete() {
		int[] rows = getSelectedRows();
		// Deletion goes from the last selected row to the first, so the indexes of the rows not
		// yet deleted still point at the same records.
		for (int i = rows.length - 1; i >= 0; i--) { //必须倒序循环，否则删除时，表格的行数自动调整
			int row = rows[i];
			Map d =new HashMap();
			d.put(KEY, getValueAt(row, KEY));
			// Confirmation is asked only once, on the first pass; cancelling stops before anything
			// is deleted.
			if (i==rows.length - 1 && !ZCFixPanel.isSure(this, getDeleteTitle()))
				break;
			// Request code 3 deletes here; save uses 1 to insert and 2 to update, with the same
			// map, key and table arguments. If a request fails, the loop stops and any rows
			// already removed stay removed.
			if (request(3, new Object[] {d,KEY, TABLE})) {
				mainTableModel.removeRow(row);
			} else
				break;
		}
	}

	public void initColumnRender() {
		setColumnRenderer("ProcessID", ObjectFactory.createProcessIdsRenderer());
		setColumnRenderer("PalletType", ObjectFactory.createPalletTypeRenderer());
		setColumnRenderer("NG", ObjectFactory.createDmMcRenderer("ProcessDest.NG"));
		// FlagEnabled is drawn as a check mark or left blank.
		setColumnRenderer("FlagEnabled", new ZCRenderer("√", ""));

	}

	/**
	 * Edit dialog; toAdd chooses between the insert form and the update form.
	 */
	class IUPane extends EditPaneRoot {
		private final EditPaneHelper eph;
		public IUPane(boolean toAdd) {
			super(toAdd);
			eph=new EditPaneHelper(ProcessDestination.this);
		}

		protected void init(Object newData) {
			super.init(newData);
			Map old=(Map)newData;
			// Table rows deliver RowId as a String, and the key input is a numeric JSpinner, so
			// the value is converted to an Integer before the fields are shown.
			if (old.get(KEY) instanceof String) {
				old.put(KEY, new Integer((String) old.get(KEY)));
			}
			// An empty ProcessID copied from a row is dropped on insert, so the process combo is
			// not set to an empty value.
			if (toAdd && ClientUtil.isNull(old.get("ProcessID"))) {
				old.remove("ProcessID");
			}
			eph.showFieldsValue(old);
		}

		protected Object getNewData() {
			Map nw=new HashMap();
			eph.fetchFieldsValue(nw);
			if (!toAdd)
				ClientUtil.removeEqualItems(nw, (Map)param,"NG");
			return nw;
		}

		public boolean save(AbstractButton cmdSave) {
			Map<String, Object> d=(Map)getNewData();
			Object ng = d.get("NG");
			// NG values K and ? never carry a ProcessID, and every other NG value has its
			// PalletType removed, which matches the form enabling PalletType only for K.
			if ("K".equals(ng) || "?".equals(ng)) {//空盘，或接受所有空盘的配置
				d.remove("ProcessID");
			} else if (!"K".equals(ng)) {
				d.remove("PalletType");
			}
			Object hdh=d.get("hdh");
			Object equipNo = d.get("EquipNo");
			Object palletType = d.get("PalletType");
			Object processId = d.get("ProcessID");//当NG为K或?时，不会有ProcessID这项
			ObjectFromServlet ofs=null;
			if (!toAdd) {
				// When no field changed, the user is told so and true is returned so the dialog
				// closes.
				if (d.isEmpty()) {
					ZCFixPanel.showMessageDialog(this, "未做任何修改");
					return true;
				}
				int[] updatedRows = ProcessDestination.this.getSelectedRows();
				if (updatedRows.length > 1) {
					if (!ZCFixPanel.isSure(this, "你选中了多行记录，是否批量修改这些记录？\n"
							+"修改的内容仅为您变更过的部分，修改的字段个数为 "+d.size()+"\n"
							+"如果选择 否 ，则只修改首个选中的记录")) {
						updatedRows = new int[] { ProcessDestination.this.getSelectedRow() };
					}
				}
				// The same map d is reused for each row, with only its key replaced, so each
				// selected row gets the same changed fields; the first failure stops the loop.
				for (int i = updatedRows.length - 1; i >= 0; i--) {
					int row = updatedRows[i];
					d.put(KEY, ProcessDestination.this.getValueAt(row,KEY));
					ofs = ProcessDestination.this.commitRequest(2, new Object[] { d, KEY, TABLE });
					if (SecureAccesser.isSuccess(ofs, this)) {
						MainPaneHelper.updateRow(ProcessDestination.this, d, row);
					}else
						break;
				}
			} else {
				// Exactly one of hdh and EquipNo must be filled: focus goes to hdh when both are
				// empty and to EquipNo when both are given.
				boolean hdhIsNull = ClientUtil.isNull(hdh);
				boolean equipNoIsNull = ClientUtil.isNull(equipNo);
				if (hdhIsNull) {
					if (equipNoIsNull) {
						((Component) eph.getFieldInput("hdh")).requestFocus();
						return false;
					}
				} else if (!equipNoIsNull) {
					((Component) eph.getFieldInput("EquipNo")).requestFocus();
					return false;
				}
				//验证重复设置
				List<Object> params = new ArrayList<>();
				// ProcessID is bound twice because the clause has two placeholders. For example,
				// ProcessID 5, NG A, hdh 3 and no pallet type give WHERE (ProcessID=5 OR (5 IS
				// NULL AND ProcessID IS NULL)) AND NG IN('*','A') AND hdh=3 AND PalletType IS
				// NULL.
				params.add(processId);
				params.add(processId);
				String sql="SELECT 2 FROM "+TABLE;
				sql+=" WHERE (ProcessID=? OR (? IS NULL AND ProcessID IS NULL))";//processId可空
				if (!ng.equals("*")) {
					sql+=" AND NG IN('*',?)";//ng不为*时，同时验证 *
					params.add(ng);
				}else {
					sql+=" AND NG IS NOT NULL";//ng为*时，验证所有 NG（含 *）
				}
				if (hdhIsNull) {//实际上是验证 equipNo
					sql+=" AND EquipNo=?";
					params.add(equipNo);
				} else {
					sql+=" AND hdh="+hdh;
				}
				if (ServerUtil.isNull(palletType)) {
					sql+=" AND PalletType IS NULL";
				}else {
					sql+=" AND PalletType=?";
					params.add(palletType);
				}
				if (ClientUtil.checkHasAnyRecord(sql,params.toArray())) {
					ZCFixPanel.showMessageDialog(this, "重复设置");
					((Component) eph.getFieldInput("NG")).requestFocus();
					return false;
				}
				// On success the key returned by the server goes into the new table row, the key
				// spinner moves to its next value, and focus returns to hdh for the next entry.
				ofs = ProcessDestination.this.commitRequest(1, new Object[] { d, KEY, TABLE });
				if (SecureAccesser.isSuccess(ofs, this)) {
					d.put(KEY, ofs.getReturnedValue());
					ProcessDestination.this.addRow(MainPaneHelper.toTableRow(ProcessDestination.this, d));
					JSpinner txtKey=(JSpinner)eph.getFieldInput(KEY);
					txtKey.setValue(txtKey.getNextValue());//该控件能自动计算下一个值
					eph.getFieldTextInput("hdh").requestFocus();
				}
			}
			// An insert always returns false, so the dialog stays open for further entries; an
			// update returns true only when the last request succeeded.
			return (toAdd || !ofs.isSuccess())?false:true;
		}

		protected JPanel jbInit(final AbstractButton cmdSave) {
			ZCFixPanel bp = new ZCFixPanel();
			// Keys range from 1 to 32767, in steps of 1.
			JSpinner txtKey=new JSpinner(new SpinnerNumberModel(1, 1, 32767, 1));
			eph.addFieldInput(bp, KEY, txtKey, 1, false);

			// Changing an existing row's key, ProcessID or NG is not allowed; only the other
			// fields can be edited.
			if(!toAdd)// 不允许修改主键
				txtKey.setEnabled(false);
			eph.addFieldInput(bp, "FlagEnabled", new JCheckBox(), 1, false);

			bp.newLine();
			ZCComboBox cbProcessID=ObjectFactory.createProcessIdsInputComponent();
			JComboBox cbNg=ObjectFactory.createDmMcComboBox("ProcessDest.NG");
			eph.addFieldInput(bp,"ProcessID",cbProcessID, 1, false);
			if(!toAdd) {// 不允许修改
				cbProcessID.setEnabled(false);
				cbNg.setEnabled(false);
			}
			// PalletType is enabled only while the NG value K (empty pallet) is selected.
			cbNg.addItemListener(e -> {
				if (e.getStateChange()==ItemEvent.SELECTED) {
					boolean 空盘 = "K".equals(e.getItem());
					ClientUtil.setInputComponentEnabled(eph.getFieldComboBoxInput("PalletType"), 空盘);
				}
			});

			bp.newLine();
			// The hdh and EquipNo inputs exist only in the insert form, so an update never carries
			// them.
			if (toAdd) {
				eph.addFieldInput(bp, "hdh", new ZCIntTextField(1L,255L,4), 1);
				eph.addFieldInput(bp, "EquipNo",new LimitedField(20), 1);

				bp.newLine();
			}
			eph.addFieldInput(bp,"NG",cbNg, 1, false);
			// LineStart and LineEnd offer the distinct pai values of kwjbxx rows with sfyx=1 from
			// one shared array; both are editable, so other values can be typed.
			String sqlPai = "SELECT DISTINCT pai FROM kwjbxx WHERE sfyx=1 ORDER BY 1";
			Object[] paiArray = ClientUtil.getSingleColumn(sqlPai, null).toArray();
			JComboBox cbLineStart = new JComboBox<>(paiArray);
			JComboBox cbLineEnd = new JComboBox<>(paiArray);
			cbLineStart.setEditable(true);
			cbLineEnd.setEditable(true);
			eph.addFieldInput(bp, "LineStart", cbLineStart, 1, true);

			bp.newLine();
			JComboBox cbInput=ObjectFactory.createPalletTypeInput();
			// A blank first entry lets no pallet type be chosen, which the duplicate check matches
			// with PalletType IS NULL.
			cbInput.insertItemAt("", 0);
			cbInput.setSelectedIndex(0);
			eph.addFieldInput(bp,"PalletType",cbInput, 1, false);

			eph.addFieldInput(bp, "LineEnd", cbLineEnd, 1, false);

			bp.newLine();
			// Destination choices come from the device list in the system properties, after a
			// blank entry; the combo is editable and accepts new values.
			ComboItem[] devices = (ComboItem[]) SysPropertyImpl.getProperty(SysProperty.P_DEVICES);
			ZCComboBox cbDestination = new ZCComboBox(devices);
			cbDestination.insertItemAt("", "", 0);
			cbDestination.setSelectedIndex(0);
			cbDestination.setEditable(true);
			cbDestination.setAcceptNew(true);
			eph.addFieldInput(bp, "Destination", cbDestination, 3, true);

			bp.newLine();
			eph.addFieldInput(bp, "Remark", new LimitedField(100), 3, true);
			bp.newLine();

			new TextFieldGroup(new JComponent[] { txtKey }, cmdSave);
			return bp.getSubPane();
		}
	}
}
