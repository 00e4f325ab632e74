/*
 * Maintains box types as rows of the usun_dm_mc_dzb table, filtered to sbm "cpxx.bzqkz" and keyed
 * by sbm plus dm. Add and modify open an IUPane dialog that commits request 1 or 2. Delete commits
 * request 3. A successful change also removes P_DM_MC through SysPropertyImpl. The
 * tag-initialisation command opens TagInitPane, which sends the selected box type's dm and blsx1,
 * with a chosen reader, to catalog YEWU_SCGL as operation 9.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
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
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;

import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BoxTypes extends MainPaneRoot {
	/**
	 * Composite key columns. They fill the delete map and are passed with every commit request.
	 */
	private static String[] KEY = {"sbm", "dm"};
	private static String SBM = "cpxx.bzqkz";
	public BoxTypes() {
		super(new Object[] {KEY[1], "mc", new ComboItem("blsx1", "空箱积放通道"), "sx", "sbm"}
		, "usun_dm_mc_dzb", new boolean[] {false, true, true, true}
		, null);
		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.SIMPLE_TABLE);
		// The list only shows rows of this sbm. The sbm column is hidden because it always holds
		// the same value.
		defaultFilter = "sbm='" + SBM + "'";
		orderFilter = "ORDER BY sx,mc";
		hideColumn("sbm");
	}
	protected void doAdd() {
		IUPane pane = new IUPane(true);
		ZCFixPanel.showWithDialog(this, getInsertTitle(), true, pane);
	}
	protected void doModify() {
		IUPane pane = new IUPane(false);
		pane.init(MainPaneHelper.constructSelectedRow(this));
		ZCFixPanel.showWithDialog(this, getUpdateTitle(), true, pane);
	}
	protected void doDelete() {
		int row = getSelectedRow();
		// Builds the key map from the selected row, e.g. {sbm: "cpxx.bzqkz", dm: "3"}.
		Map d = new HashMap();
		for (String key : KEY) {
			d.put(key, getValueAt(row, key));
		}
		if (ZCFixPanel.isSure(this, getDeleteTitle())) {
			ObjectFromServlet ofs = commitRequest(3
					, new Object[] {d, KEY, getTableList()});
			// The local row is dropped only after the server reports success.
			if (SecureAccesser.isSuccess(ofs, this)) {
				deleteSelectedRow();
				SysPropertyImpl.remove(SysPropertyImpl.P_DM_MC);
			}
		}
	}
	protected Action[] getOtherCommands() {
		MethodCallAction init = new MethodCallAction("初始化标签", this, "initializeTag");
		// The command is created disabled.
		init.setEnabled(false);
		return new Action[]{init};
	} 
	public void initializeTag(ZCAction x) {
		Container pane = new TagInitPane();
		ZCFixPanel.showWithDialog(this, x.getName(), true, pane);
	}
	
	private class IUPane extends EditPaneRoot {
		private final JTextField txtDm = new ZCIntTextField(1L, 255L, 4);
		private final JTextField txtMc = new LimitedField(20, 50);
		private final EditPaneHelper eph;
		
		protected void init(Object newData) {
			super.init(newData);
			// A null argument means add mode, so no field values are shown.
			if (newData == null) {
				return ;
			}
			eph.showFieldsValue((Map)newData);
		}

		protected Object getNewData() {
			Map nw = new HashMap();
			// Forces sbm so that rows saved here fall inside this pane's filter.
			nw.put("sbm", SBM);
			eph.fetchFieldsValue(nw);
			// A blank name falls back to the code, e.g. dm "7" with an empty mc is stored with mc
			// "7".
			if (ClientUtil.isNull(nw.get("mc"))) {
				nw.put("mc", nw.get(KEY[1]));
			}
		    return nw;
		}
		
		public boolean save(AbstractButton cmdSave) {
			Map d = (Map)getNewData();
			// Operation 1 inserts and 2 updates, chosen by the pane's add/modify mode.
			ObjectFromServlet ofs = BoxTypes.this.commitRequest(toAdd ? 1
					: 2, new Object[] {d, KEY, BoxTypes.this.getTableList()});
			if (SecureAccesser.isSuccess(ofs, this)) {
				d.put(KEY, ofs.getReturnedValue());
				// In add mode the code field is cleared and refocused for the next entry, and the
				// new row is appended locally.
				if (toAdd) {
					txtDm.setText(null);
					txtDm.requestFocus();
					BoxTypes.this.addRow(MainPaneHelper.toTableRow(BoxTypes.this, d));
				} else {
					MainPaneHelper.updateRow(BoxTypes.this, d, BoxTypes.this.getSelectedRow());
				}
				SysPropertyImpl.remove(SysPropertyImpl.P_DM_MC);
			}
			// Returns true only for a successful modify. Add always returns false, leaving the
			// pane ready for more input.
			if (ofs.isSuccess() && !toAdd) {
				return true;
			}
			return false;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp = new ZCFixPanel();
			eph.addFieldInput(fp, KEY[1], txtDm, 1, false);
			fp.newLine();
			eph.addFieldInput(fp, "mc", txtMc, 3, true);
			fp.newLine();
			// The blsx1 channel is picked from the fixed values 1 to 6.
			eph.addFieldInput(fp, "blsx1", new JComboBox(new String[]{"1", "2", "3", "4", "5", "6"}), 1, false);
			eph.addFieldInput(fp, "sx", new ZCIntTextField(4), 1, false);
			fp.newLine();
			// init-lnr:
			new TextFieldGroup(new JComponent[] {txtDm, txtMc}, cmdSave);
			return fp.getSubPane();
		}
		
		IUPane(boolean insert) {
			super(insert);
			eph = new EditPaneHelper(BoxTypes.this);
			// In modify mode dm is part of the key, so it cannot be edited.
			if (!insert) {
				txtDm.setEnabled(false);
			}
		}
	}
	class TagInitPane extends EditPaneRoot {
		/**
		 * Reader choices come from the dm/mc entries for "拣料工位".
		 */
		private final JComboBox cb读写器编码 = ObjectFactory.createDmMcComboBox("拣料工位");

		@Override
		protected Object getNewData() {
			return null;
		}

		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel f = new ZCFixPanel();
			f.addComToModel(new JLabel("标签所在位置"));
			f.addComToModel(cb读写器编码);
			f.getSubPane().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			return f.getSubPane();
		}

		@Override
		public boolean save(AbstractButton cmdSave) {
			// Both values are read from the selected row and parsed as Integer. A missing or
			// non-numeric value throws NumberFormatException.
			Integer 箱型代码 = new Integer(BoxTypes.this.getStringValueAtSelected(KEY[1]));
			Integer 空箱积放通道 = new Integer(BoxTypes.this.getStringValueAtSelected("blsx1"));
			ObjectFromServlet ofs 
				= SecureAccesser.commitRequest(Catalog.YEWU_SCGL, 9
					, new Object[] {cb读写器编码.getSelectedItem(), 箱型代码, 空箱积放通道});
			// Any returned value is treated as a message and displayed. Success requires that no
			// value comes back.
			if (ofs.getReturnedValue() != null) {
				ZCFixPanel.showMessageDialog(this, ofs.getReturnedValue());
			}
			if (ofs.isSuccess() && ofs.getReturnedValue() == null) {
				return true;
			}
			return false;
		}
	}
}
