/*
 * Table editor for sc_gycs rows keyed by a hidden id column, with sorting on columns 2, 3 and 4,
 * then gycs6 and gycs4. Add, modify and delete follow the same path as the other simple-table
 * panes: request code 1 inserts, 2 updates and 3 deletes, with the inner IUPane building the field
 * map. The gycs6 and gycs7 columns are shown and edited through code/name renderers and combo
 * boxes for their own keys. Each delete, and each save whatever its outcome, removes the cached
 * P_RYXX property.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;

import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Gycs extends TablePane {
	private static final String KEY = "id";

	public Gycs() {
		super(new Object[] { KEY, "gycs1", "gycs2", "gycs3", "gycs4", "gycs6", "gycs7", "gycs5" }, "sc_gycs",
				new boolean[] { false, true, true, true }, null);
		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.SIMPLE_TABLE);
		setMultiSelectionEnabled(true);
		hideColumn(KEY);
		orderFilter = "ORDER BY 2,3,4,gycs6,gycs4";
	}

	@Override
	protected void initColumnRender() {
		setColumnRenderer("gycs6", ObjectFactory.createDmMcRenderer("sc_gycs.gycs6"));
		setColumnRenderer("gycs7", ObjectFactory.createDmMcRenderer("sc_gycs.gycs7"));
	}

	@Override
	protected void doAdd() {
		IUPane pane = new IUPane(true);
		pane.setMainPane(this);
		// A selected row is copied into the new record as a starting point; the id is assigned by
		// the server on insert.
		if (getSelectedRow() != -1) {
			pane.init(MainPaneHelper.constructSelectedRow(this));
		}
		pane.showDialog(getInsertTitle(), false);
	}

	@Override
	protected void doModify() {
		IUPane pane = new IUPane(false);
		pane.setMainPane(this);
		Map<String, String> rowData = MainPaneHelper.constructSelectedRow(this);
		pane.init(rowData);
		pane.showDialog(getUpdateTitle(), true);
	}

	@Override
	protected void doDelete() {
		@SuppressWarnings("rawtypes")
		Map d;
		int[] rows = getSelectedRows();
		// The loop runs from the last selected index down so that removeRow does not shift rows
		// not yet handled. Only the first pass asks for confirmation, and a failed request stops
		// the loop after the rows already removed.
		for (int i = rows.length - 1; i >= 0; --i) {
			int row = rows[i];
			d = new HashMap<String, Object>();
			d.put(KEY, getValueAt(row, KEY));
			if (i == rows.length - 1)
				if (!ZCFixPanel.isSure(this, getDeleteTitle()))
					return;
			if (!request(3, new Object[] { d, KEY, getTableList() }))
				break;
			mainTableModel.removeRow(row);
			SysPropertyImpl.remove(SysProperty.P_RYXX);
		}
	}

	@SuppressWarnings("serial")
	class IUPane extends EditPaneRoot {
		private final EditPaneHelper eph;

		public IUPane(boolean toAdd) {
			super(toAdd);
			eph = new EditPaneHelper(Gycs.this);
		}

		protected void init(Object newData) {
			super.init(newData);
			@SuppressWarnings("rawtypes")
			Map old = (Map) newData;
			eph.showFieldsValue(old);
		}

		/**
		 * For edits, only fields that differ from the original row in param are kept, so an empty
		 * result means nothing was changed.
		 */
		protected Object getNewData() {
			@SuppressWarnings("rawtypes")
			Map nw = new HashMap<String, Object>();
			eph.fetchFieldsValue(nw);
			if (!toAdd)
				ClientUtil.removeEqualEntries(nw, (Map<?, ?>) param);
			return nw;
		}

		@SuppressWarnings("unchecked")
		public boolean save(AbstractButton cmdSave) {
			Map<String, String> d = (Map<String, String>) getNewData();
			ObjectFromServlet ofs = null;
			if (!toAdd) {
				if (d.isEmpty())
					return true;
				// If the user declines the batch update, only the first selected row is written.
				int[] updatedRows = Gycs.this.getSelectedRows();
				if (updatedRows.length > 1) {
					if (!ZCFixPanel.isSure(this, "你选中了多行记录，是否批量修改这些记录？\n修改的内容仅为您变更过的部分，修改的字段个数为 "
							+ d.size() + "\n如果选择 否 ，则只修改首个选中的记录"))
						updatedRows = new int[] { Gycs.this.getSelectedRow() };
				}
				// d carries only the changed fields; the id of each row is put into it before each
				// update request, so one map serves every selected row.
				for (int i = updatedRows.length - 1; i >= 0; --i) {
					int row = updatedRows[i];
					d.put(KEY, (String) Gycs.this.getValueAt(row, KEY));
					ofs = Gycs.this.commitRequest(2, new Object[] { d, KEY, Gycs.this.getTableList() });
					if (!SecureAccesser.isSuccess(ofs, this))
						break;
					MainPaneHelper.updateRow(Gycs.this, d, row);
				}
			} else {
				ofs = Gycs.this.commitRequest(1, new Object[] { d, KEY, Gycs.this.getTableList() });
				if (SecureAccesser.isSuccess(ofs, this)) {
					// The server returns the new id, which is stored so that later edits and
					// deletes of the added table row can address it.
					d.put(KEY, (String) ofs.getReturnedValue());// key as returned by the server
					Gycs.this.addRow(MainPaneHelper.toTableRow(Gycs.this, d));
				}
			}
			// Runs after both branches, even when the request failed.
			SysPropertyImpl.remove(SysProperty.P_RYXX);
			// Only a successful modify returns true; adds return false.
			if (toAdd || !ofs.isSuccess())
				return false;
			else
				return true;
		}

		/**
		 * gycs1 and gycs2 are integer fields, and gycs3, gycs4 and gycs5 are length-limited text.
		 * The first three fields are grouped with the save button.
		 */
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel bp = new ZCFixPanel();
			final JTextField txtGycs1;
			eph.addFieldInput(bp, "gycs1", txtGycs1 = new ZCIntTextField(1L, 19L, 3));
			final JTextField txtGycs2;
			eph.addFieldInput(bp, "gycs2", txtGycs2 = new ZCIntTextField(1L, 20L, 3));
			bp.newLine();
			final JTextField txtGycs3;
			eph.addFieldInput(bp, "gycs3", txtGycs3 = new LimitedField(20, 20), 3);
			bp.newLine();
			eph.addFieldInput(bp, "gycs4", new LimitedField(10, 10), 2);
			bp.newLine();
			eph.addFieldInput(bp, "gycs6", ObjectFactory.createDmMcComboBox("sc_gycs.gycs6"));
			eph.addFieldInput(bp, "gycs7", ObjectFactory.createDmMcComboBox("sc_gycs.gycs7"));
			bp.newLine();
			eph.addFieldInput(bp, "gycs5", new LimitedField(10, 10), 2);
			bp.newLine();
			new TextFieldGroup(new JComponent[] { txtGycs1, txtGycs2, txtGycs3 }, cmdSave);
			return bp.getSubPane();
		}
	}
}
