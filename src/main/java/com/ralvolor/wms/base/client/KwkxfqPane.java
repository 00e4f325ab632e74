/*
 * Lists the usun_dm_mc_dzb entries whose sbm is KWJBXX.WZLB, each joined with count columns from
 * the v_库位分区信息 view, and lets the user add, modify and delete them. Add and modify show the inner
 * IUPane in a dialog, and its save sends an insert or an update to usun_dm_mc_dzb alone. Delete
 * removes the single selected entry using the sbm and dm key pair. Each successful change clears
 * SysPropertyImpl.P_DM_MC.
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
import javax.swing.JTable;
import javax.swing.JTextField;

public class KwkxfqPane extends MainPaneRoot {

	/**
	 * The key is the pair sbm and dm, and delete puts both into its where map.
	 */
	private static String[] KEY = { "sbm", "dm" };
	private static String SBM = "KWJBXX.WZLB";

	public KwkxfqPane() {
		// The LEFT JOIN on dm keeps entries that have no row in the view; for those the count
		// columns come back empty.
		super(new Object[] { KEY[1], "mc", "sx", "sbm", "总库位数", "空位数", "存放空盘库位数", "存放物资库位数", "存放匹配物资库位数", "存放未匹配物资库位数" }, "usun_dm_mc_dzb LEFT JOIN v_库位分区信息 ON dm=分区代码",
				new boolean[] { false, true, true, true, false, true }, null);
		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.SIMPLE_TABLE);
		// Only the single sbm group is listed; getNewData stamps the same value on every save, so
		// saved rows match this filter.
		defaultFilter = "sbm='" + SBM + "'";
		orderFilter = "ORDER BY sx";

		hideColumn("sbm");
		hideColumn("dm");
		mainTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
	}

	@Override
	protected void doAdd() {
		IUPane pane = new IUPane(true);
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
		int row = getSelectedRow();
		Map d = new HashMap();
		for (String key : KEY) {
			d.put(key, getValueAt(row, key));
		}
		if (ZCFixPanel.isSure(this, getDeleteTitle())) {
			// The delete targets the base table only, not the joined view the list is read from.
			ObjectFromServlet response = commitRequest(3, new Object[] { d, KEY, "usun_dm_mc_dzb" });
			if (SecureAccesser.isSuccess(response, this)) {
				deleteSelectedRow();
				SysPropertyImpl.remove(SysPropertyImpl.P_DM_MC);
			}
		}
	}

	private class IUPane extends EditPaneRoot {
		private final EditPaneHelper eph;
		private final JTextField txtDm = new LimitedField(10, 20);
		private final JTextField txtMc = new LimitedField(20, 25);

		IUPane(boolean toAdd) {
			super(toAdd);
			eph = new EditPaneHelper(KwkxfqPane.this);
			// dm is part of the key, so it cannot be edited when modifying an existing entry.
			if (!toAdd) {
				txtDm.setEnabled(false);
			}
		}

		@Override
		protected void init(Object newData) {
			super.init(newData);
			// The add path never calls init, so newData may be null here and there is nothing to
			// show.
			if (newData == null) {
				return;
			}
			eph.showFieldsValue((Map) newData);
		}

		@Override
		protected Object getNewData() {
			Map d = new HashMap();
			// sbm is put in first, so the fixed group is always present in d; a value fetched from
			// a field with the same name would overwrite it.
			d.put("sbm", SBM);
			eph.fetchFieldsValue(d);
			// without an explicit code, the name doubles as the code
			if (toAdd && ClientUtil.isNull(d.get("dm"))) {
				// For example, a new entry with mc "A1" and an empty dm is saved with dm "A1".
				d.put("dm", d.get("mc"));
			}
			return d;
		}

		@Override
		public boolean save(AbstractButton cmdSave) {
			final Map d = (Map) getNewData();
			ObjectFromServlet response = KwkxfqPane.this.commitRequest(toAdd ? 1 : 2, new Object[] { d, KEY, "usun_dm_mc_dzb" });
			if (SecureAccesser.isSuccess(response, this)) {
				d.put(KEY, response.getReturnedValue());
				if (toAdd) {
					// After a successful add, the code field is cleared and focused so the next
					// entry can be typed straight away.
					txtDm.setText(null);
					txtDm.requestFocus();
					KwkxfqPane.this.addRow(MainPaneHelper.toTableRow(KwkxfqPane.this, d));
				} else {
					MainPaneHelper.updateRow(KwkxfqPane.this, d, KwkxfqPane.this.getSelectedRow());
				}
				SysPropertyImpl.remove(SysPropertyImpl.P_DM_MC);
			}
			// Only a successful modify returns true; every add returns false.
			if (!response.isSuccess() || toAdd) {
				return false;
			}
			return true;
		}

		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel panel = new ZCFixPanel();
			eph.addFieldInput(panel, "mc", txtMc, 3, true);
			panel.newLine();
			// The constructor hides dm, so this normally takes the else branch, which registers
			// txtDm with the helper without placing it on the panel; dm then stays empty and
			// getNewData copies mc into it.
			if (!KwkxfqPane.this.isHideColumn("dm")) {
				eph.addFieldInput(panel, KEY[1], txtDm);
			} else {
				eph.putFieldInput("dm", txtDm);
			}
			if (!KwkxfqPane.this.isHideColumn("sx")) {
				eph.addFieldInput(panel, "sx", new ZCIntTextField());
			}
			panel.newLine();

			new TextFieldGroup(new JComponent[] { txtMc }, cmdSave);
			return panel.getSubPane();
		}
	}
}
