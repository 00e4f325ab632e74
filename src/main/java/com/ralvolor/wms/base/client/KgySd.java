/*
 * Shows the rows of sc_kgysd in a multi-select table and lets the user add, modify and delete them
 * through server requests. Add and modify both open the inner IUPane dialog, which binds its input
 * fields through an EditPaneHelper, collects their values, commits them with commitRequest and
 * then mirrors the outcome into the table model. Delete sends one request per selected row and
 * removes each row locally as it succeeds. Every save attempt and every successful delete clears
 * SysProperty.P_RYXX through SysPropertyImpl.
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

public class KgySd extends TablePane {

	private static final String KEY = "id";

	public KgySd() {
		super(new Object[] { KEY, "gycs1", "gycs2", "gycs3", "gxbh", "rkkwLx" }, "sc_kgysd", new boolean[] { false, true, true, true }, null);
		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.SIMPLE_TABLE);
		setMultiSelectionEnabled(true);

		// The id column stays in the model, which lets delete and multi-row update read the key
		// with getValueAt, but it is not shown.
		hideColumn(KEY);
		// The ordering is positional, so with the column order above the rows sort by gycs1, then
		// gycs2, then gycs3.
		orderFilter = "ORDER BY 2,3,4";
	}

	@Override
	protected void initColumnRender() {
		// Both code columns use renderers built from the same "sc_kgysd.<column>" keys that the
		// edit dialog's combo boxes use.
		setColumnRenderer("gxbh", ObjectFactory.createDmMcRenderer("sc_kgysd.gxbh"));
		setColumnRenderer("rkkwLx", ObjectFactory.createDmMcRenderer("sc_kgysd.rkkwLx"));
	}

	@Override
	protected void doAdd() {
		IUPane pane = new IUPane(true);
		pane.setMainPane(this);
		// With a row selected, the add dialog starts from that row's values, so a new record can
		// be copied from an existing one; otherwise it starts empty.
		if (getSelectedRow() != -1) {
			pane.init(MainPaneHelper.constructSelectedRow(this));
		}
		pane.showDialog(getInsertTitle(), false);
	}

	@Override
	protected void doModify() {
		IUPane pane = new IUPane(false);
		pane.setMainPane(this);
		// This map becomes the dialog's param, which getNewData later compares against to find the
		// changed fields.
		Map<String, String> rowData = MainPaneHelper.constructSelectedRow(this);
		pane.init(rowData);
		pane.showDialog(getUpdateTitle(), true);
	}

	@Override
	protected void doDelete() {
		int[] selectedRows = getSelectedRows();
		Map<String, Object> where;
		final String key = KEY;
		// delete from the last selected row backwards; confirm only once
		for (int i = selectedRows.length - 1; i >= 0; i--) {
			int row = selectedRows[i];
			where = new HashMap<String, Object>();
			where.put(key, getValueAt(row, key));
			// The confirmation is shown only on the first pass; declining breaks out before any
			// request, so nothing is deleted.
			if (i != selectedRows.length - 1 || ZCFixPanel.isSure(this, getDeleteTitle())) {
				// A failed request stops the loop, so rows already removed stay removed and the
				// rest stay in the table.
				if (request(3, new Object[] { where, key, getTableList() })) {
					// Rows are removed from the highest selected index down, so removing one does
					// not shift the indices still waiting in selectedRows.
					mainTableModel.removeRow(row);
					SysPropertyImpl.remove(SysProperty.P_RYXX);
				} else {
					break;
				}
			} else {
				break;
			}
		}
	}

	/**
	 * One dialog serves both inserts and updates; toAdd picks which path getNewData and save
	 * follow.
	 */
	class IUPane extends EditPaneRoot {
		private final EditPaneHelper eph;

		public IUPane(boolean toAdd) {
			super(toAdd);
			eph = new EditPaneHelper(KgySd.this);
		}

		@Override
		protected void init(Object newData) {
			super.init(newData);
			Map oldData = (Map) newData;
			eph.showFieldsValue(oldData);
		}

		@Override
		protected Object getNewData() {
			Map d = new HashMap();
			eph.fetchFieldsValue(d);
			// On modify, only the changed fields are kept: if only gycs2 went from 3 to 5, d ends
			// up as {gycs2=5}.
			if (!toAdd) {
				ClientUtil.removeEqualEntries(d, (Map) param);
			}
			return d;
		}

		@Override
		public boolean save(AbstractButton cmdSave) {
			final Map<String, String> d = (Map<String, String>) getNewData();
			ObjectFromServlet response = null;
			int op;
			if (toAdd) {
				op = 1;
				response = KgySd.this.commitRequest(op, new Object[] { d, KEY, KgySd.this.getTableList() });
				if (SecureAccesser.isSuccess(response, this)) {
					// The value the server returns becomes the new row's id before the row is
					// added to the table.
					d.put(KEY, (String) response.getReturnedValue());
					KgySd.this.addRow(MainPaneHelper.toTableRow(KgySd.this, d));
				}
			} else {
				// When nothing changed, the dialog reports success without sending any request.
				if (d.isEmpty()) {
					return true;
				}
				op = 2;
				int[] updatedRows = KgySd.this.getSelectedRows();
				// With several rows selected, the same changed fields are applied to each;
				// declining narrows the update to getSelectedRow alone.
				if (updatedRows.length > 1) {
					if (!ZCFixPanel.isSure(this, "你选中了多行记录，是否批量修改这些记录？\n修改的内容仅为您变更过的部分，修改的字段个数为 " + d.size() + "\n如果选择 否 ，则只修改首个选中的记录")) {
						updatedRows = new int[] { KgySd.this.getSelectedRow() };
					}
				}
				for (int i = updatedRows.length - 1; i >= 0; i--) {
					int row = updatedRows[i];
					// The id is overwritten on each pass, so every request targets its own row
					// while carrying the same changed fields.
					d.put(KEY, (String) KgySd.this.getValueAt(row, KEY));
					response = KgySd.this.commitRequest(op, new Object[] { d, KEY, KgySd.this.getTableList() });
					if (SecureAccesser.isSuccess(response, this)) {
						MainPaneHelper.updateRow(KgySd.this, d, row);
					} else {
						break;
					}
				}
			}
			SysPropertyImpl.remove(SysProperty.P_RYXX);
			// Only a successful modify returns true; every add returns false.
			if (toAdd || !response.isSuccess()) {
				return false;
			}
			return true;
		}

		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel bp = new ZCFixPanel();
			JTextField txtKgySd1 = new ZCIntTextField(1L, 19L, 3);
			eph.addFieldInput(bp, "gycs1", txtKgySd1);
			JTextField txtKgySd2 = new ZCIntTextField(1L, 20L, 3);
			eph.addFieldInput(bp, "gycs2", txtKgySd2);
			bp.newLine();
			JTextField txtKgySd3 = new LimitedField(20, 20);
			eph.addFieldInput(bp, "gycs3", txtKgySd3, 3);
			bp.newLine();
			eph.addFieldInput(bp, "gxbh", ObjectFactory.createDmMcComboBox("sc_kgysd.gxbh"));
			eph.addFieldInput(bp, "rkkwLx", ObjectFactory.createDmMcComboBox("sc_kgysd.rkkwLx"));
			new TextFieldGroup(new JComponent[] { txtKgySd1, txtKgySd2, txtKgySd3, }, cmdSave);
			return bp.getSubPane();
		}
	}
}
