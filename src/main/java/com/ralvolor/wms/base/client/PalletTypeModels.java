/*
 * Table pane of pallet type and model pairs with a StackCount, keyed by PalletType and Model
 * together. Built with no argument it works alone; built with a PalletType it sits in that pane,
 * relabels its buttons, and loadData turns its argument into a PalletType IN(...) filter.
 * InsertPane adds a pair and requeries rows of the entered type; UpdatePane extends it, locks both
 * key fields and sends only changed fields for each selected row.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.MaterialComp;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryEvent;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 各托盘的适合型号
 */
public final class PalletTypeModels
	extends MainPaneRoot
{
	/**
	 * Parent pane, or null when built alone; null sends doAdd and loadData down their standalone
	 * paths.
	 */
	private PalletType palletType;
	private static final String[] KEY =
		{"PalletType", "Model"};

	public PalletTypeModels()
	{
		super(new Object[]
			{
			KEY[0], KEY[1], "StackCount"}, "PalletTypeModels", new boolean[]
			{false, true, false, true, false, true}, null);
		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.SIMPLE_TABLE);
		orderFilter = "ORDER BY 1,2";
	}

	PalletTypeModels(PalletType parent)
	{
		super(new Object[]
			{
			KEY[0], KEY[1], "StackCount"}, "PalletTypeModels", new boolean[]
			{false, true, true, true}, null);
		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.SIMPLE_TABLE);
		mainTable.setVisibleRowCount(10);
		cmdText[1] = "添加明细(Z)";
		cmdText[2] = "修改明细(G)";
		cmdText[3] = "删除明细(X)";
		orderFilter = "ORDER BY 1,2";
		buttonsPaneLocation = BorderLayout.EAST;
		palletType = parent;
	}

	/**
	 * String.valueOf turns null into the text null before quotes are doubled.
	 */
	private static String sqlText(Object v)
	{
		return String.valueOf(v).replace("'", "''");
	}

	public void loadData(Object x)
	{
		if (palletType != null)
		{
			// x must already be quoted, as PalletType.valueChanged does; a null x queries with an
			// empty filter.
			query(new QueryEvent(
				x != null ? (KEY[0] + " IN('" + x + "')") : ""));
		}
		else
		{
			super.loadData(x);
		}
	}

	protected void doAdd()
	{
		InsertPane p = new InsertPane();
		p.setMainPane(this);
		int row = -1;
		// Prefills TypeID from the type selected in the parent; standalone, it takes the type of
		// the row selected here, and with no selection the field stays empty.
		if (palletType != null && (row = palletType.getSelectedRow()) >= 0)
		{
			EditPaneHelper.showValueOnComponent(
				palletType.getValueAt(row, PalletType.KEY), p.txtTypeID);
		}
		else
		{
			row = this.getSelectedRow();
			if (row >= 0)
				EditPaneHelper.showValueOnComponent(
					this.getValueAt(row, KEY[0]), p.txtTypeID);
		}
		p.showDialog(getInsertTitle(), false);
	}

	protected void doModify()
	{
		UpdatePane p = new UpdatePane();
		p.setMainPane(this);
		p.init(MainPaneHelper.constructSelectedRow(this));
		p.showDialog(getUpdateTitle(), false);
	}

	protected void doDelete()
	{
		if (ZCFixPanel.isSure(this, getDeleteTitle()))
		{
			// Both key columns identify the selected row, so both go into the request map.
			Map d = new HashMap();
			d.put(KEY[0], getValueAtSelected(KEY[0]));
			d.put(KEY[1], getValueAtSelected(KEY[1]));
			if (request(3, new Object[]
					{d, getTableList()}))
			{
				deleteSelectedRow();
			}
		}
	}

	class InsertPane
		extends EditPaneRoot
	{
		final EditPaneHelper eph;
		JComponent txtTypeID;

		InsertPane()
		{
			eph = new EditPaneHelper(PalletTypeModels.this);
			txtTypeID = new LimitedField(6, 5);
		}

		protected Object getNewData()
		{
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			return nw;
		}

		protected JPanel jbInit(AbstractButton cmdSave)
		{
			// The component's code box is registered as the Model input.
			MaterialComp c = ObjectFactory.createPmhComp(PalletTypeModels.this);
			eph.putFieldInput(KEY[1], c.getCodeBox());
			c.newLine();
			eph.addFieldInput(c, KEY[0], txtTypeID);
			c.newLine();
			// StackCount takes whole numbers from 1 to Short.MAX_VALUE, 32767.
			JTextField txtCnt = new ZCIntTextField(1L,
				Short.MAX_VALUE, 3);
			eph.addFieldInput(c, "StackCount", txtCnt);
			new TextFieldGroup(new JComponent[]
				{txtTypeID, c.getCodeBox()}, cmdSave);
			return c.getSubPane();
		}

		private boolean autoSave()
		{
			Map d = (Map) getNewData();
			boolean ok = request(1, new Object[]
				{d, KEY, getTableList()});
			if (ok)
			{
				// On success the table is requeried for the entered type, quoted with sqlText, so
				// the new row appears among its type's rows.
				query(new QueryEvent(KEY[0] + "='" + sqlText(d.get(KEY[0])) + "'"));
			}
			return ok;
		}

		public boolean save(AbstractButton cmdSave)
		{
			if (autoSave())
			{
			}
			// The result is false whether or not autoSave succeeds.
			return false;
		}
	}

	class UpdatePane
		extends InsertPane
	{
		UpdatePane()
		{
			super();
		}

		protected void init(Object d)
		{
			super.init(d);
			Map<String, String> old = (Map) d;
			eph.showFieldsValue(old);
			// Both key fields are locked because save identifies rows by them.
			eph.getFieldTextInput(KEY[0]).setEnabled(false);
			eph.getFieldComboBoxInput(KEY[1]).setEnabled(false);
		}

		protected Object getNewData()
		{
			Map nw = new HashMap();
			Map old = (Map) param;
			eph.fetchFieldsValue(nw);
			// Drops fields equal to the original row in param, leaving only edits.
			ClientUtil.removeEqualItems(nw, old);
			return nw;
		}

		public boolean save(AbstractButton cmdSave)
		{
			Map<String, String> d = (Map) getNewData();
			if (d.size() == 0)
				return true; //不必修改 1个字段都无须修改的情况下
			int[] updatedRows = getSelectedRows();
			ObjectFromServlet ofs = null;
			// The changed fields go to each selected row, last to first, with that row's own keys
			// put into the map before each commit; a failed commit stops the loop and earlier rows
			// keep their updates.
			for (int i = updatedRows.length - 1; i >= 0; i--)
			{
				int row = updatedRows[i];
				d.put(KEY[0], (String) getValueAt(row, KEY[0]));
				d.put(KEY[1], (String) getValueAt(row, KEY[1]));
				ofs = commitRequest(2, new Object[]
					{d, KEY, getTableList()});
				if (!SecureAccesser.isSuccess(ofs, this))
					break;
				MainPaneHelper.updateRow(PalletTypeModels.this, d, row);
			}
			return ofs.isSuccess();
		}
	}
}
