/*
 * Lists records of the Department table and lets the user add, modify, delete, search and sync
 * them with an ERP system. Only rows with sfyx=1 are loaded at first, sorted by the first column.
 * Adds and edits go through the inner IUPane dialog, which sends request code 1 for inserts and 2
 * for updates, while deletes use code 3. After a successful write or ERP sync the cached P_ERP_BM
 * property is removed. Deletes run from the last selected row to the first.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

public class GsbmPane extends MainPaneRoot {// 公司部门
	private static final String KEY = "dm";

	public GsbmPane() {
		super(new Object[] { KEY, "mc", "zjm", "sfyx", new ComboItem("mjbm", "是否末级"), "bz", "creation_date" },
				"Department", new boolean[] { false, true, true, true, true, true, false }, null);
		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.SIMPLE_TABLE);
		setMultiSelectionEnabled(true);
		mainTable.setVisibleRowCount(30);
		orderFilter = "ORDER BY 1";
		initFilter = "sfyx=1";
	}

	@Override
	protected void initColumnRender() {
		setColumnRenderer("sfyx", ObjectFactory.createSfkyRenderer());
		setColumnRenderer("mjbm", new ZCRenderer("√", ""));
	}

	/**
	 * The parameter is ignored; each reload reapplies the sfyx=1 filter instead of any filter the
	 * user last chose.
	 */
	@Override
	public void loadData(Object param) {
		query(new QueryEvent("sfyx=1"));
	}

	@Override
	protected void doAdd() {
		// If a row is selected, its values prefill the add dialog as a template; the key field
		// stays editable because toAdd is true.
		IUPane pane = new IUPane(true);
		pane.setMainPane(this);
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
		// Rows are removed from the model from the highest selected index down, so removing one
		// row never shifts the indices still to be processed. Confirmation is asked only once, on
		// the first pass. A failed request stops the loop, and rows deleted before it stay
		// deleted.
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
		}
	}

	@Override
	protected QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();
		QueryItem qi = createQueryItem("sfyx", ObjectFactory.createSfkyComBox(), (byte) 0);
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi, true, 0);
		qi = createQueryItem(KEY,
				new FilterComp(new ComboItem[] { FilterComp.EQUAL, FilterComp.RIGHT_LIKE, FilterComp.LEFT_LIKE }),
				(byte) 0, 3);
		qp.addQueryItem(qi);
		qi = createQueryItem("mc",
				new FilterComp(new ComboItem[] { FilterComp.BOTH_LIKE, FilterComp.EQUAL, FilterComp.LEFT_LIKE,
						FilterComp.RIGHT_LIKE }, new JTextField(30)),
				(byte) 0, 3);
		qp.addQueryItem(qi);
		qi = createQueryItem("bz", null, (byte) 3, 3);
		qp.addQueryItem(qi);
		return qp;
	}

	@SuppressWarnings("serial")
	class IUPane extends EditPaneRoot {
		private final JTextField txtDm = new LimitedField(21, 20);
		private final EditPaneHelper eph;

		public IUPane(boolean toAdd) {
			super(toAdd);
			eph = new EditPaneHelper(GsbmPane.this);
			// In modify mode the key cannot be edited, because it is what update requests use to
			// find the row.
			if (!toAdd)
				txtDm.setEnabled(false);
		}

		protected void init(Object newData) {
			super.init(newData);
			@SuppressWarnings("rawtypes")
			Map old = (Map) newData;
			eph.showFieldsValue(old);
		}

		/**
		 * In modify mode, removeEqualEntries compares the fields with param and keeps only the
		 * changed ones. For example, if only mc was changed, the map is {mc=...}. The creation
		 * date is stamped only on inserts.
		 */
		protected Object getNewData() {
			@SuppressWarnings("rawtypes")
			Map nw = new HashMap<String, Object>();
			eph.fetchFieldsValue(nw);
			String now = new SimpleDateFormat(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT).format(new Date());
			if (toAdd) {
				nw.put("creation_date", now);
			} else
				ClientUtil.removeEqualEntries(nw, (Map<?, ?>) param);
			return nw;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp = new ZCFixPanel();
			ZCFixPanel bp = fp;
			eph.addFieldInput(bp, KEY, txtDm, 1, true);
			// erp_id is offered only when the main table has that column and does not hide it.
			if (GsbmPane.this.findColumn("erp_id") >= 0 && !GsbmPane.this.isHideColumn("erp_id"))
				eph.addFieldInput(bp, "erp_id", new LimitedField(12, 20), 1, true);
			bp.newLine();
			final JTextField txtMc = new JTextField(10);
			eph.addFieldInput(bp, "mc", txtMc, 3, true);
			bp.newLine();

			eph.ignoreHiddedField = true;
			final JTextField txtZjm = new LimitedField(10, 10);
			eph.addFieldInput(bp, "zjm", txtZjm);
			bp.newLine();

			eph.addFieldInput(bp, "bz", ObjectFactory.createBzField(), 3, true);
			bp.newLine();

			final JComboBox comSfyx = ObjectFactory.createSfkyComBox();
			eph.addFieldInput(bp, "sfyx", comSfyx, 1, false);
			comSfyx.setSelectedItem("1");
			bp.newLine();

			// Groups the key and name fields with the save button.
			new TextFieldGroup(new JComponent[] { txtDm, txtMc }, cmdSave);
			return fp.getSubPane();
		}

		@SuppressWarnings("unchecked")
		public boolean save(AbstractButton cmdSave) {
			Map<String, String> d = (Map<String, String>) getNewData();
			ObjectFromServlet ofs = null;
			if (!toAdd) {
				// Nothing changed, so there is nothing to send.
				if (d.isEmpty())
					return true;
				int[] updatedRows = GsbmPane.this.getSelectedRows();
				if (updatedRows.length > 1) {
					// With several rows selected, the user may apply the same changed fields to
					// all of them, or answer no and update only the first selected row.
					if (!ZCFixPanel.isSure(this, "你选中了多行记录，是否批量修改这些记录？\n修改的内容仅为您变更过的部分，修改的字段个数为 "
							+ d.size() + "\n如果选择 否 ，则只修改首个选中的记录"))
						updatedRows = new int[] { GsbmPane.this.getSelectedRow() };
				}
				// The same map d is reused for every row; only its key entry is overwritten on
				// each pass. For example, with rows 2 and 5 selected, row 5 is updated first and
				// then row 2, and a failure stops the remaining rows.
				for (int i = updatedRows.length - 1; i >= 0; --i) {
					int row = updatedRows[i];
					d.put(KEY, (String) GsbmPane.this.getValueAt(row, KEY));
					ofs = GsbmPane.this.commitRequest(2, new Object[] { d, KEY, GsbmPane.this.getTableList() });
					if (!SecureAccesser.isSuccess(ofs, this))
						break;
					MainPaneHelper.updateRow(GsbmPane.this, d, row);
				}
				SysPropertyImpl.remove(SysProperty.P_ERP_BM);
			} else {
				// Checks for an existing row with the same key before inserting, so the user gets
				// a message and focus returns to the key field instead of a server error.
				String chkSql = new StringBuilder("SELECT 2 FROM ").append(GsbmPane.this.tableList).append(" WHERE ")
						.append(KEY).append("=?").toString();
				boolean exists = ClientUtil.checkHasAnyRecord(chkSql, new Object[] { d.get(KEY) });
				if (exists) {
					ZCFixPanel.showMessageDialog(this, "表中已存在相同 " + GsbmPane.this.getString(KEY) + " 的记录");
					txtDm.requestFocusInWindow();
					return false;
				}
				ofs = GsbmPane.this.commitRequest(1, new Object[] { d, KEY, GsbmPane.this.getTableList() });
				if (SecureAccesser.isSuccess(ofs, this)) {
					d.put(KEY, (String) ofs.getReturnedValue());// key as returned by the server
					GsbmPane.this.addRow(MainPaneHelper.toTableRow(GsbmPane.this, d));
					SysPropertyImpl.remove(SysProperty.P_ERP_BM);
					clear();
				}
			}
			// Returns true only after a successful modify. Adds always return false, and on
			// success clear() selects the key text so the next record can be typed.
			if (toAdd || !ofs.isSuccess())
				return false;
			else
				return true;
		}

		protected void clear() {
			txtDm.selectAll();
			txtDm.requestFocus();
		}
	}

	@Override
	protected Action[] getOtherCommands() {
		final Action drbm = new MethodCallAction("与ERP同步(E)", this, "importFromERP");
		return new Action[] { drbm };
	}

	public void importFromERP(ZCAction action) {
		// The monitor runs from 0 to 20, is set to 8 before the request starts and is filled to
		// its maximum when the reply comes back. Both popup delays are 0, so it shows at once.
		final ProgressMonitor pb = new ProgressMonitor(GsbmPane.this, "正在同步中", "请稍等....", 0, 20);
		pb.setMillisToDecideToPopup(0);
		pb.setMillisToPopup(pb.getMillisToDecideToPopup());
		pb.setProgress(8);
		// The server request runs on a background thread so the UI stays responsive. The result is
		// handled on the Swing event thread through invokeLater, because Swing components must
		// only be touched there.
		Thread load = new Thread(new Runnable() {
			public void run() {
				final ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_JCSJ, 9, null);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						pb.setProgress(pb.getMaximum());
						if (SecureAccesser.isSuccess(ofs, GsbmPane.this)) {
							// The returned array is read as total, inserted and updated counts, in
							// that order, for the summary message.
							Object[] result = (Object[]) ofs.getReturnedValue();
							ZCFixPanel.showMessageDialog(mainTable, "共计" + result[0] + "条记录，插入" + result[1] + "条，更新" + result[2] + "条");
							// clear the cached ERP department data
							SysPropertyImpl.remove(SysProperty.P_ERP_BM);
							loadData(null);
						}
					}
				});
			}
		});
		load.start();
	}
}
