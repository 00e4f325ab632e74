/*
 * Maintains the entries of the shared code/name table usun_dm_mc_dzb whose sbm is cpxx.jxh. The
 * key is made of sbm and dm. defaultFilter limits the rows to that sbm, and the inner IUPane
 * always writes SBM into sbm, so records stay in that group. Add and modify share one dialog that
 * sends request code 1 or 2, while delete removes one selected row with code 3. After each
 * successful change the cached P_DM_MC property is removed.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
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

public class Jxb extends MainPaneRoot {

	/**
	 * Both parts of the composite key. Index 0 is the hidden group column, index 1 is the visible
	 * code.
	 */
	private static String[] KEY = { "sbm", "dm" };
	private static String SBM = "cpxx.jxh";

	public Jxb() {
		super(new Object[] { KEY[1], "mc", "sx", KEY[0] }, "usun_dm_mc_dzb", new boolean[] { false, true, true, true },
				null);
		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.SIMPLE_TABLE);
		defaultFilter = new StringBuilder(KEY[0]).append("='").append(SBM).append("'").toString();
		orderFilter = "ORDER BY sx,mc";
		hideColumn(KEY[0]);
	}

	@Override
	protected void doAdd() {
		IUPane pane = new IUPane(true);
		// Opened without init, so IUPane.init must also handle null data.
		ZCFixPanel.showWithDialog(this, getInsertTitle(), true, pane);
	}

	@Override
	protected void doModify() {
		IUPane pane = new IUPane(false);
		pane.init(MainPaneHelper.constructSelectedRow(this));
		ZCFixPanel.showWithDialog(this, getUpdateTitle(), true, pane);
	}

	@Override
	protected void doDelete() {
		// Only the single selected row is deleted. Both key columns are sent so that the same dm
		// in another sbm group is not touched.
		int row = getSelectedRow();
		@SuppressWarnings("rawtypes")
		Map d = new HashMap<String, Object>();
		for (String key : KEY)
			d.put(key, getValueAt(row, key));
		if (ZCFixPanel.isSure(this, getDeleteTitle())) {
			ObjectFromServlet ofs = commitRequest(3, new Object[] { d, KEY, getTableList() });
			if (SecureAccesser.isSuccess(ofs, this)) {
				deleteSelectedRow();
				SysPropertyImpl.remove(SysPropertyImpl.P_DM_MC);
			}
		}
	}

	private class IUPane extends EditPaneRoot {
		IUPane(boolean insert) {
			super(insert);
			eph = new EditPaneHelper(Jxb.this);
			// The field initializers have already run by the time super() returns, so txtDm exists
			// here even though it is declared below.
			if (!insert)
				txtDm.setEnabled(false); // can't modify the id
		}

		private final JTextField txtDm = new ZCIntTextField(1L, 255L, 4);
		private final JTextField txtMc = new LimitedField(40, 50);
		private final EditPaneHelper eph;

		protected void init(Object newData) {
			super.init(newData);
			if (newData == null)
				return;
			@SuppressWarnings("rawtypes")
			Map old = (Map) newData;
			eph.showFieldsValue(old);
		}

		protected Object getNewData() {
			@SuppressWarnings("rawtypes")
			Map nw = new HashMap<String, Object>();
			// sbm is set before the fields are read, so every insert or update stays in the
			// cpxx.jxh group.
			nw.put(KEY[0], SBM);
			eph.fetchFieldsValue(nw);
			// An empty name falls back to the code. For example, dm=12 with a blank mc is saved
			// with mc=12.
			if (ClientUtil.isNull(nw.get("mc")))
				nw.put("mc", nw.get("dm"));
			return nw;
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public boolean save(AbstractButton cmdSave) {
			Map d = (Map) getNewData();
			// Both modes send the full field map, not just the changed fields; the composite key
			// array tells the server which columns identify the row.
			ObjectFromServlet ofs = Jxb.this.commitRequest(toAdd ? 1 : 2,
					new Object[] { d, KEY, Jxb.this.getTableList() });
			if (SecureAccesser.isSuccess(ofs, this)) {
				d.put(KEY, ofs.getReturnedValue());
				// After an add, the code field is cleared and refocused for the next entry, and
				// the method returns false. After a modify, the selected table row is updated in
				// place.
				if (toAdd) {
					txtDm.setText(null);
					txtDm.requestFocus();
					Jxb.this.addRow(MainPaneHelper.toTableRow(Jxb.this, d));
				} else
					MainPaneHelper.updateRow(Jxb.this, d, Jxb.this.getSelectedRow());
				SysPropertyImpl.remove(SysPropertyImpl.P_DM_MC);
			}
			if (!ofs.isSuccess() || toAdd)
				return false;
			return true;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp = new ZCFixPanel();
			eph.addFieldInput(fp, KEY[1], txtDm);
			eph.addFieldInput(fp, "sx", new ZCIntTextField());
			fp.newLine();
			eph.addFieldInput(fp, "mc", txtMc, 3, true);
			fp.newLine();
			new TextFieldGroup(new JComponent[] { txtDm }, cmdSave);
			return fp.getSubPane();
		}
	}

}
