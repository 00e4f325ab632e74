/*
 * Maintains a code table keyed by dm (mc, jianc, zjm, khlx, ssbsc, 限定出库口, bz, sfyx), limited to
 * viewable customer types. IUPane serves both add and modify. Its field map is filled through
 * EditPaneHelper, and save either inserts with request code 1 after a duplicate-dm check or
 * updates each chosen row with request code 2, sending only changed fields. When the user holds
 * purview 107KEHCP, a Khcpxx list sits below the table. valueChanged reloads that list from the dm
 * values of the selected rows.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Container;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Scgw extends KhPane
		implements ListSelectionListener {

	private Khcpxx 选定工位的供货物料;

	public Scgw() {
		super(new Object[]{"dm", "mc", "jianc", "zjm", "khlx", "ssbsc", "限定出库口", "bz", "sfyx"});
		// Selection changes reach valueChanged from here; valueChanged returns early while the
		// detail list does not exist.
		mainTable.getSelectionModel().addListSelectionListener(this);
		defaultFilter = ClientUtil.getViewableCustomerTypeFilter();

	}

	protected void doAdd() {
		IUPane pane = new IUPane(true);
		pane.setMainPane(this);
		// On add, a selected row serves as a template, and dm stays editable because toAdd is
		// true.
		if (getSelectedRow() != -1) {
			pane.init(MainPaneHelper.constructSelectedRow(this));
		}
		pane.showDialog(getInsertTitle(), false);
	}

	protected void doModify()
	{
		@SuppressWarnings("unchecked")
		Map<String, String> rowData = MainPaneHelper.constructSelectedRow(this);
		// In modify mode the dialog starts from the selected row's values; the changed fields are
		// later measured against these values.
		IUPane pane = new IUPane(false);
		pane.setMainPane(this);
		pane.init(rowData);
		pane.showDialog(getUpdateTitle(), true);

	}

	protected Action[] getOtherCommands() {
		return null;
	}

	protected QueryPane getQueryPane()
	{
		QueryPane qp = new QueryPane();

		QueryItem qi = createQueryItem("sfyx", ObjectFactory.createSfkyComBox(), (byte) 0);
		// The sfyx filter is placed first and preselected.
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi, true, 0);

		// dm can be matched exactly or as a prefix or suffix pattern.
		qi = createQueryItem("dm", new FilterComp(new ComboItem[]{FilterComp.EQUAL, FilterComp.RIGHT_LIKE, FilterComp.LEFT_LIKE}), (byte) 0, 3);
		qp.addQueryItem(qi);

		qi = createQueryItem("mc", new FilterComp(new ComboItem[]{FilterComp.BOTH_LIKE, FilterComp.EQUAL, FilterComp.LEFT_LIKE, FilterComp.RIGHT_LIKE}, new JTextField(30)), (byte) 0, 3);
		qp.addQueryItem(qi);

		qi = createQueryItem("bz", null, (byte) 3, 3);
		qp.addQueryItem(qi);
		return qp;
	}

	class IUPane extends EditPaneRoot {
		/**
		 * dm accepts integers from 1 to 999 only.
		 */
		private final JTextField txtDm = new ZCIntTextField(1L, 999L, 4);
		private final EditPaneHelper eph;

		public IUPane(boolean toAdd) {
			super(toAdd);
			eph = new EditPaneHelper(Scgw.this);
			// dm is the update key, so it is locked when modifying.
			if (!toAdd) {
				txtDm.setEnabled(false);
			}
		}

		protected void init(Object newData) {
			super.init(newData);
			@SuppressWarnings("unchecked")
			Map<String, String> old = (Map<String, String>)newData;
			eph.showFieldsValue(old);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		protected Object getNewData()
		{
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);

			if (toAdd) {
				// A new record is stamped with the current time and is always created with sfyx
				// set to 1.
				String now = new SimpleDateFormat(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT).format(new Date());
				nw.put("creation_date", now);
				nw.put("sfyx", 1);
			} else {
				// On modify, values equal to the original data are dropped, so an empty map tells
				// save that nothing changed.
				ClientUtil.removeEqualItems(nw, (Map) param, "dm");
			}

			return nw;
		}

		protected JPanel jbInit(AbstractButton cmdSave)
		{
			ZCFixPanel fp = new ZCFixPanel();
			ZCFixPanel bp = fp;

			eph.addFieldInput(bp, "dm", this.txtDm, 1, false);
			bp.newLine();

			JTextField txtCpmc = new JTextField(30);
			eph.addFieldInput(bp, "mc", txtCpmc, 3, true);
			bp.newLine();

			JTextField txtJianc = new JTextField(10);
			eph.addFieldInput(bp, "jianc", txtJianc, 3, false);
			bp.newLine();

			JTextField txtZjm = new LimitedField(10, 10);
			eph.addFieldInput(bp, "zjm", txtZjm);
			// zjm is filled from jianc when jianc loses focus.
			ClientUtil.autoSetZjmAfterFocusLost(txtJianc, txtZjm);
			bp.newLine();

			// khlx and ssbsc can be set only at creation.
			if (toAdd) {
				eph.addFieldInput(bp, "khlx", ObjectFactory.createDmMcComboBox("khxx.khlx"), 1, false);
				eph.addFieldInput(bp, "ssbsc", ObjectFactory.createDmMcComboBox("khxx.ssbsc"), 1, false);
				bp.newLine();
			}


			String field = "限定出库口";
			// The outlet field appears only when that column exists and is visible. Its choices
			// come from config srkz.kxckk split on commas, with an empty first entry so that none
			// can be chosen; for example "A,B" gives "", "A" and "B".
			if((Scgw.this.findColumn(field) >= 0) && (!Scgw.this.isHideColumn(field))) {
				fp.newLine();
				String kxckk = ClientUtil.getConfig("srkz.kxckk");
				JComponent txtInput = new JComboBox(kxckk.split(","));
				((JComboBox) txtInput).insertItemAt("", 0);
				eph.addFieldInput(fp, field, txtInput, 3, false);
			}

			bp.newLine();
			eph.addFieldInput(bp, "bz", ObjectFactory.createBzField(), 3, true);
			bp.newLine();


			// sfyx is editable only on modify, because add forces it to 1.
			if (!toAdd) {
				JComboBox comSfyx = ObjectFactory.createSfkyComBox();
				eph.addFieldInput(bp, "sfyx", comSfyx, 1, false);
				comSfyx.setSelectedItem("1");
				bp.newLine();
			}

			new TextFieldGroup(new JComponent[]{this.txtDm, txtCpmc}, cmdSave);
			return fp.getSubPane();
		}

		protected void clear()
		{
			// After a successful add, dm is selected and focused, ready for the next entry.
			this.txtDm.selectAll();
			this.txtDm.requestFocus();
		}

		public boolean save(AbstractButton cmdSave)
		{
			@SuppressWarnings("unchecked")
			Map<String, String> d = (Map<String, String>) getNewData();
			ObjectFromServlet ofs = null;
			int[] updatedRows;
			if (!toAdd) {
				// Nothing changed, so the dialog counts as saved without a server call.
				if (d.isEmpty())
				{
					return true;
				}
				updatedRows = Scgw.this.getSelectedRows();
				// With several rows selected, the user confirms a batch update. Declining limits
				// the update to the first selected row.
				if (updatedRows.length > 1) {
					if (!ZCFixPanel.isSure(this, "你选中了多行记录，是否批量修改这些记录？\n修改的内容仅为您变更过的部分，修改的字段个数为 " + d.size() + "\n如果选择 否 ，则只修改首个选中的记录")) {
						updatedRows = new int[]{Scgw.this.getSelectedRow()};
					}
				}

				// The same map is reused for every row, with dm overwritten by that row's key
				// before each update request. The loop stops at the first failure, and only rows
				// the server accepted are patched locally with the changed fields.
				for (int i = updatedRows.length - 1; i >= 0; i--) {
					int row = updatedRows[i];
					d.put("dm", (String) Scgw.this.getValueAt(row, "dm"));
					ofs = Scgw.this.commitRequest(2, new Object[]{d, "dm", Scgw.this.getTableList()});
					if (!SecureAccesser.isSuccess(ofs, this)) {
						break;
					}
					MainPaneHelper.updateRow(Scgw.this, d, row);
				}
			} else {
				// The query returns a row only if a record with the same dm already exists.
				String chkSql = "SELECT 2 FROM " + Scgw.this.tableList + " WHERE " + "dm" + "=?";
				boolean exists = ClientUtil.checkHasAnyRecord(chkSql, new Object[]{d.get("dm")});
				if (exists) {
					ZCFixPanel.showMessageDialog(this, "表中已存在相同 " + Scgw.this.getString("dm") + " 的记录");
					this.txtDm.requestFocusInWindow();
					return false;
				}

				ofs = Scgw.this.commitRequest(1, new Object[]{d, "dm", Scgw.this.getTableList()});
				if (SecureAccesser.isSuccess(ofs, this)) {
					// The dm that the server returns replaces the typed one before the row is
					// added to the table.
					d.put("dm", (String)ofs.getReturnedValue());
					Scgw.this.addRow(MainPaneHelper.toTableRow(Scgw.this, d));
					clear();
				}
			}
			// Add always returns false, even on success. Modify returns the last request's success
			// flag.
			if (toAdd || !ofs.isSuccess())
			{
				return false;
			}
			return true;
		}
	}

	protected Container getCenterContainer(JScrollPane tableScrollPane) {

		// With purview 107KEHCP at level 1, the center becomes a vertical split: the table on top,
		// showing 20 rows, and the detail list below.
		if (PurviewManager.single.existsPurview("107KEHCP", 1)) {
			mainTable.setVisibleRowCount(20);
			JSplitPane ret = new JSplitPane(0);
			ret.setTopComponent(tableScrollPane);

			this.选定工位的供货物料 = new Khcpxx(this);
			this.选定工位的供货物料.setMultiSelectionEnabled(true);
			this.选定工位的供货物料.setBorder(BorderFactory.createTitledBorder("选定工位的可送物料清单"));

			mainTable.getSelectionModel().addListSelectionListener(this);
			ret.setBottomComponent(this.选定工位的供货物料);
			ret.setOneTouchExpandable(true);
			return ret;
		}

		return super.getCenterContainer(tableScrollPane);
	}

	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) return;
		// the detail pane only exists when the user holds the purview
		if (this.选定工位的供货物料 == null) return;
		int[] selectedRows = getSelectedRows();
		if (selectedRows.length > 0) {
			// One selected row loads the list by its dm. Several rows are joined with "','", so
			// rows 01 and 02 give 01','02.
			if (selectedRows.length == 1) {
				String gwdm = (String) getValueAtSelected("dm");
				this.选定工位的供货物料.loadData(gwdm);
			} else {
				StringBuffer ids = new StringBuffer();
				for (int row : selectedRows) {
					String gysdm = (String) getValueAt(row, "dm");
					if (ids.length() > 0) {
						ids.append("','");
					}

					ids.append(gysdm);
				}
				this.选定工位的供货物料.loadData(ids.toString());
			}

		} else {

			// An empty selection clears the detail list.
			this.选定工位的供货物料.clearTable();
		}
	}
}
