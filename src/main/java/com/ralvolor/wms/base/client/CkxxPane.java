/*
 * Master-detail editor for ckxx rows (dm, mc, sfpk, pxx), with a KwxxPane as the detail. Rows are
 * turned into Ckxx objects by instanceOfRow and back into table vectors by rowVectorFromInstance.
 * Add and modify go through IUPane, and delete sends request 3. Each successful change calls
 * SysPropertyImpl.remove(P_RKCK). As an Observer, the pane copies the pxx of a Ckxx passed to
 * update into the selected row.
 */
package com.ralvolor.wms.base.client;

import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.base.data.Ckxx;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainDetailPane;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedSizeDocument;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;

import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CkxxPane extends MainDetailPane implements Observer {
	public CkxxPane() {
		super(new Object[] {"dm", "mc"
				, new ComboItem("sfpk", "是平库?"), new ComboItem("pxx", "排信息")}
			, "ckxx", new boolean[] {false, true, true, true}
			, null);
		// The sfpk column is shown with the renderer from ObjectFactory.
		setColumnRenderer("sfpk", ObjectFactory.createSfkyRenderer());
		setCatalog(SQL_SERVICE);
		setOpr(10);
		setMx(new KwxxPane(this));
		setLoadDataByAnotherThread(false);
	}
	public void loadData(Object arg) {
		super.loadData(arg);
		// With exactly one row, the master table is removed from the split pane and that row is
		// selected, so only its detail is visible.
		if (mainTableModel.getRowCount() == 1) {
			centerPane.setTopComponent(null);
			centerPane.setDividerSize(0);
			mainTable.changeSelection(0, 0, false, false);
		}
	}
	protected Object getDetailArgument(int row) {
		// The detail pane receives a fully filled Ckxx for the row.
		return instanceOfRow(row, true);
	}
	protected void notifyUnselectAnyRow() {
		// With no row selected, the detail is loaded with null.
		getMx().loadData(null);
	}
	public void update(Observable o, Object arg) {
		setValueAtSelected("pxx", ((Ckxx)arg).pxx);
	}
	protected void doAdd() {
		ZCFixPanel.showWithDialog(this, getInsertTitle(), true, new IUPane(true));
	}
	protected void doModify() {
		IUPane pane = new IUPane(false);
		pane.init(instanceOfRow(mainTable.getSelectedRow(), true));
		ZCFixPanel.showWithDialog(this, getUpdateTitle(), true, pane);
	}
	protected void doDelete() {
		if (ZCFixPanel.isSure(this, getDeleteTitle())) {
			if (request(3, new Object[] {instanceOfRow(mainTable.getSelectedRow(), false)})) {
				deleteSelectedRow();
				SysPropertyImpl.remove(SysProperty.P_RKCK);
			}
		}
	}
	/**
	 * Reads from the currently selected row. With all=false only dm is filled, which is enough for
	 * delete's key.
	 */
	private Ckxx instanceOfRow(int row, boolean all) {
		Ckxx d = new Ckxx();
		d.dm = (String)getValueAtSelected("dm");
		if (all) {
			d.mc = (String)getValueAtSelected("mc");
			d.sfpk = (String)getValueAtSelected("sfpk");
			d.pxx = (String)getValueAtSelected("pxx");
		}
		return d;
	}
	private Vector rowVectorFromInstance(Ckxx d) {
		// The value order dm, mc, sfpk, pxx must match the column order given to the constructor.
		Vector row = new Vector(mainTable.getColumnCount());
		row.add(d.dm);row.add(d.mc);row.add(d.sfpk);row.add(d.pxx);
		return row;
	}	
	class IUPane extends EditPaneRoot {
		private final JTextField txtCkdm = new JTextField(new LimitedSizeDocument(4), null, 5);
		private final JTextField txtCkmc = new JTextField(20);
		private final JCheckBox chkPk = new JCheckBox();
		public IUPane(boolean toAdd) {
			super(toAdd);
		}
		protected void init(Object newData) {
			// Expects a non-null Ckxx. Only doModify calls init, so disabling the code field here
			// applies to modify mode.
			super.init(newData);
			Ckxx old = (Ckxx)newData;
			txtCkdm.setText(old.dm);
			txtCkdm.setEnabled(false);
			txtCkmc.setText(old.mc);
			// Only "1" checks the box; any other value, including null, leaves it unchecked.
			chkPk.setSelected("1".equals(old.sfpk));
		}

		protected Object getNewData() {
			Ckxx s = new Ckxx();
			s.dm = txtCkdm.getText();
			s.mc = txtCkmc.getText();
			// The checkbox maps to "1" or "0". pxx is not edited in this form.
			s.sfpk = chkPk.isSelected() ? "1" : "0";
		    return s;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel f = new ZCFixPanel();
			f.addComToModel(new JLabel(CkxxPane.this.getString("dm")));
			f.addComToModel(txtCkdm);
			f.addComToModel(new JLabel(CkxxPane.this.getString("mc")));	
			f.addComToModel(txtCkmc, true);
			f.newLine();
			chkPk.setText(CkxxPane.this.getString("sfpk"));
			f.addComToModel(chkPk, 2);
			// init-lnr:
			new TextFieldGroup(new JComponent[] {txtCkdm, txtCkmc}, cmdSave);
			return f;
		}
		
		public boolean save(AbstractButton cmdSave) {
			Ckxx s = (Ckxx)getNewData();
			// Add sends a null key column and modify sends "dm" as the key.
			if (CkxxPane.this.request(toAdd ? 1 : 2, new Object[] {s, toAdd ? null : "dm"})) {
				if (!toAdd) {
					// On modify, pxx is copied from the original row so the refreshed row keeps
					// it.
					s.pxx = ((Ckxx)param).pxx;
				}
				if (!toAdd) {
					CkxxPane.this.updateSelectedRow(rowVectorFromInstance(s));
					SysPropertyImpl.remove(SysProperty.P_RKCK);
					return true;
				}
				// After a successful add the fields are cleared and the row is appended, and save
				// returns false so the form stays ready.
				txtCkmc.setText(null);
				txtCkdm.setText(null);
				txtCkdm.requestFocus();
				CkxxPane.this.addRow(rowVectorFromInstance(s));
				SysPropertyImpl.remove(SysProperty.P_RKCK);
			}
			return false;
		}
	}
}
