/*
 * Shows outbound orders in a fixed column layout, limited to the customer types the user may view,
 * and supplies a detail pane and an add/update dialog. The dialog's header fields are bound to
 * field codes through EditPaneHelper, and its detail rows come from an input-mode Mx. save() packs
 * header and rows into one map and commits it with request code 1 or 2. It then puts the returned
 * values into the main table, or refreshes the selected row and its details.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.gui.CustomerChooseComponent;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class LadongCk extends CkdPane {

	public LadongCk() {
		// Entries given as ComboItem pair a field code with its own label; sflz and zl are loaded
		// but hidden right after.
		super("12", new Object[] { "ckdh", "zt", "shrq", "scsj", "zlx", new ComboItem("khbh", "需求产线号"), new ComboItem("shdw", "需求产线名称"), "ckbh ckck", "yhm", "sflz", "zl", "bz", "限定出库口", "shr", "shsj" }, null);
		hideColumn("sflz");
		hideColumn("zl");
		// Inherited location filter: only locations where xnkw is not 2 qualify for this pane.
		出库库位筛选条件 = "xnkw!=2";
		defaultFilter = ClientUtil.appendViewableCustomerTypeFilter("khbh", defaultFilter);
	}

	@Override
	protected CkdMxPane getDetailPane(boolean onInputPane) {
		return new Mx(onInputPane, this);
	}

	@Override
	protected EditPaneRoot getIUPane(boolean updateSelected) {
		// toAdd is the inverse of updateSelected; an update dialog is then filled from the
		// currently selected main row.
		IUPane pane = new IUPane(!updateSelected);
		pane.setMainPane(this);
		if (updateSelected) {
			pane.init(MainPaneHelper.constructSelectedRow(this));
		}
		return pane;
	}

	class Mx extends CkdMxPane {

		Mx(boolean onInputPane, CkdPane ckdPane) {
			super(onInputPane, new Object[] { "ckdh", "mxbh", "cpbh", "cpmc", "cpgg1", "jldw", "lpxx", "yqfhsl", "js", "shsl", new ComboItem("yapsl", "已安排数"), new ComboItem("wapsl", "未安排数"), "jzl", "wzlb", "scdw" },
					onInputPane ? new boolean[] { false, true, true, true } : null, ckdPane);
			if (onInputPane) {
				mainTable.setOrderable(false);
				// On the input pane the table keeps row order fixed, and the model is given the
				// model indexes of cpbh and lpxx as its check columns.
				mainTableModel.setCheckIndxs(new int[] { getModelIndexColumn("cpbh"), getModelIndexColumn("lpxx") });
			}
			this.onInputPane = onInputPane;
		}

		boolean onInputPane;
	}

	class IUPane extends EditPaneRoot {

		public IUPane(boolean toAdd) {
			super(toAdd);
			this.mx = new Mx(true, LadongCk.this);
			this.txtCkdh = ObjectFactory.createDjbhInputField(LadongCk.this.tableList);
			this.cbCkck = ObjectFactory.createrkckComBox();
			this.eph = new EditPaneHelper(LadongCk.this);
			this.mx.setToInsert(toAdd);
			// In update mode the order number is locked so the record key cannot be edited.
			if (!toAdd) {
				this.txtCkdh.setEnabled(false);
			}
		}

		@Override
		protected void init(Object newData) {
			super.init(newData);
			Map old = (Map) newData;
			eph.showFieldsValue(old);
			Object keyValue = old.get("ckdh");
			// With no ckdh the details are not loaded. Otherwise rows are scanned from the last.
			// The first row whose yapsl is nonzero disables the warehouse combo and ends init, so
			// the warehouse cannot change once quantities are arranged.
			if (keyValue != null) {
				mx.loadData(keyValue);
				for (int i = mx.getMainTableModel().getRowCount() - 1; i >= 0; i--) {
					if (ClientUtil.doubleValue(mx.getValueAt(i, "yapsl")) != 0.0D) {
						this.cbCkck.setEnabled(false);
						return;
					}
				}

			}
		}

		@Override
		protected Object getNewData() {
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			nw.put("cklx", LadongCk.this.cklx);
			Vector<Map<String, String>> detailRecord = mx.constructedFromTable();
			// On update, only rows without an mxbh are sent. i-- keeps the index on the row that
			// slid into the removed slot. Example: mxbh values "7", "", "9" leave just the "" row.
			if (!toAdd) {
				for (int i = 0; i < detailRecord.size(); i++) {
					Map<String, String> one = detailRecord.get(i);
					String mxbh = one.get("mxbh");
					if (!"".equals(mxbh) && mxbh != null) {
						detailRecord.remove(i--);
					}
				}
			} else {
				nw.put("clfs", "1");
				nw.put("zl", "2");
				nw.put("sflz", "1");
			}
			// Both add and update send zt as "0".
			nw.put("zt", "0");
			nw.put("mx", detailRecord);
			return nw;
		}

		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {
			JPanel mainPane = new JPanel();
			ZCFixPanel fp = new ZCFixPanel();
			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp, "North");
			mainPane.add(mx, "Center");
			JTextField txtZlx = ObjectFactory.createReadableField(12);
			txtZlx.setText("紧急拉动");
			txtZlx.setEnabled(false);
			this.eph.addFieldInput(fp, "zlx", txtZlx);
			String fieldCode = "shdw";
			// One chooser fills two fields: its code field is bound to khbh and its name field to
			// shdw.
			CustomerChooseComponent cb需求工位 = new CustomerChooseComponent(true, "sfyx=1 AND khlx=dm");
			JTextField cbShdw = cb需求工位.getNameField();
			cb需求工位.getCodeField().setColumns(4);
			this.eph.addFieldInput(fp, "khbh", "需求产线代码", cb需求工位.getCodeField(), 1, false);
			cb需求工位.getNameField().setColumns(30);
			this.eph.addFieldInput(fp, fieldCode, "需求产线名称", cb需求工位.getNameField(), 5, true);

			fp.newLine();

			JTextField txtShrq = ObjectFactory.createKprqField(LadongCk.this.tableList);
			this.eph.addFieldInput(fp, "shrq", txtShrq);
			this.eph.addFieldInput(fp, "ckdh", this.txtCkdh);
			JTextField txtYhm = ObjectFactory.createYhmField();
			// Registered with the helper but never placed on fp, so it has no visible input.
			this.eph.putFieldInput("yhm", txtYhm);
			fieldCode = "ckck";
			// The combo is registered under ckck either way; only its placement on the panel
			// depends on whether the column is hidden.
			if (!LadongCk.this.isHideColumn(fieldCode)) {
				this.eph.addFieldInput(fp, fieldCode, this.cbCkck);
			} else {
				this.eph.putFieldInput(fieldCode, this.cbCkck);
			}
			// The detail pane gets the same combo instance that init may disable.
			mx.cbCkck = cbCkck;
			JTextComponent txtBz = ObjectFactory.createBzField();
			fieldCode = "bz";
			if (addInputOn(fp, fieldCode, txtBz, 10, true)) {
				this.eph.putFieldInput(fieldCode, txtBz);
			}
			// Groups the date, line name and warehouse inputs with the save button; the group
			// object is not kept.
			TextFieldGroup tfg = new TextFieldGroup(new JComponent[] { txtShrq, cbShdw, this.cbCkck }, cmdSave);
			return mainPane;
		}

		@Override
		public boolean save(AbstractButton cmdSave) {
			int n = mx.getMainTable().getRowCount();
			// An empty detail table stops the save before any request is built.
			if (n == 0) {
				ZCFixPanel.showMessageDialog(this, "没有任何需要保存的明细记录行");
				return false;
			}
			Map d = (Map) getNewData();
			ObjectFromServlet ofs = LadongCk.this.commitRequest(toAdd ? 1 : 2, new Object[] { param, d });
			if (SecureAccesser.isSuccess(ofs, this)) {
				// Values the server returns, such as generated keys, overwrite the local map
				// before it becomes a table row.
				d.putAll((Map) ofs.getReturnedValue());
				if (toAdd) {
					LadongCk.this.addRow(MainPaneHelper.toTableRow(LadongCk.this, d));
					// Users holding command right 128 on this module get the dialog closed and
					// generateIntruction(null) called right after an add.
					if (ClientUtil.hasCommandRight(LadongCk.this.moduleID, 128)) {
						SwingUtilities.getWindowAncestor(this).dispose();
						LadongCk.this.generateIntruction(null);
					}
				} else {
					MainPaneHelper.updateRow(LadongCk.this, d, LadongCk.this.getSelectedRow());
					LadongCk.this.getMx().loadData(LadongCk.this.getDetailArgument(LadongCk.this.getSelectedRow()));
				}
			}
			// The result comes from ofs.isSuccess(), whichever branch ran.
			return ofs.isSuccess();
		}

		private final Mx mx;

		private final JTextField txtCkdh;

		private final JComboBox cbCkck;

		private final EditPaneHelper eph;
	}

	@Override
	protected boolean passToCheck(int row) {
		return true;
	}
}
