/*
 * Swing table pane listing pallet types keyed by TypeID, with add, modify and delete actions that
 * open the inner edit dialog or send keyed requests, then remove the cached P_PALLET_TYPES system
 * property after changing rows. When PurviewManager reports purview BSPltMdl with argument 1, the
 * centre becomes a split pane whose second half is a PalletTypeModels list. Selecting rows in the
 * main table then fires valueChanged, which quotes the selected TypeIDs and has that list load
 * their models.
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
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 托盘类型
 */

public class PalletType
	extends TablePane implements ListSelectionListener
{
	/**
	 * Primary key column, used for row lookups, as the key entry of each request map, and by
	 * PalletTypeModels to read the selected type.
	 */
	static final String KEY = "TypeID";

	public PalletType()
	{
		super(new Object[]
					 {KEY, "TypeName", "BarcodeRegex","PalletCode","Line"},
			  "PalletType", new boolean[]{false, true, true, true}, null);
		mainTable.setVisibleRowCount(10);
		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.SIMPLE_TABLE);
		setMultiSelectionEnabled(true);
		// Sorts by the first column, TypeID.
		orderFilter = "ORDER BY 1";
		buttonsPaneLocation = BorderLayout.WEST;
	}

	protected void doAdd()
	{
		IUPane pane = new IUPane(true);
		pane.setMainPane(this);
		// With a row selected, the new record starts from that row's values; with none the dialog
		// opens empty.
		if (getSelectedRow() != -1)
			pane.init(MainPaneHelper.constructSelectedRow(this));
		pane.showDialog(getInsertTitle(), false);
	}

	protected void doModify()
	{
		IUPane pane = new IUPane(false);
		pane.setMainPane(this);
		Map<String, String> rowData = MainPaneHelper.constructSelectedRow(this);
		pane.init(rowData);
		pane.showDialog(getUpdateTitle(), true);
	}

	protected void doDelete()
	{
		int[] rows = this.getSelectedRows();
		// Walks the selection from last to first so removing a row does not shift rows still to be
		// handled; selecting rows 2 and 5 removes 5 first, leaving 2 at its index.
		for (int i = rows.length - 1; i >= 0; i--)
		{
			int row = rows[i];
			Map d = new HashMap();
			d.put(KEY, getValueAt(row, KEY));
			// A refusal at that single prompt stops before any request is sent.
			if(i == rows.length - 1 //只询问最后一次
					&& !ZCFixPanel.isSure(this, getDeleteTitle()))
				break;
			// A failed request ends the loop; rows already removed stay removed and the rest
			// remain.
			if (!request(3, new Object[]
						 {d, KEY, getTableList()}))
				break;
			mainTableModel.removeRow(row);
			SysPropertyImpl.remove(SysProperty.P_PALLET_TYPES);
		}
	}

	/**
	 * Edit dialog shared by add and modify; toAdd picks the mode, and the TypeID field is disabled
	 * when modifying.
	 */
	class IUPane
		extends EditPaneRoot
	{
		private final EditPaneHelper eph;

		public IUPane(boolean toAdd)
		{
			super(toAdd);
			eph = new EditPaneHelper(PalletType.this);
		}

		protected void init(Object newData)
		{
			super.init(newData);
			Map old = (Map) newData;
			eph.showFieldsValue(old);
		}

		protected Object getNewData()
		{
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			// Entries are compared against the original row held in param; save treats an empty
			// result as nothing to change.
			if (!toAdd)
				ClientUtil.removeEqualEntries(nw, (Map) param);
			return nw;
		}

		public boolean save(AbstractButton cmdSave)
		{
			Map<String, String> d = (Map) getNewData();
			ObjectFromServlet ofs = null;
			if (!toAdd)
			{
				if (d.isEmpty())
				{
					return true;
				}
				else
				{
					int[] updatedRows = getSelectedRows();
					// With several rows selected the user may apply the changed fields to all;
					// answering no narrows the update to getSelectedRow() alone.
					if (updatedRows.length > 1)
					{
						if (ZCFixPanel.isSure(this, "你选中了多行记录，是否批量修改这些记录？\n"
												  + "修改的内容仅为您变更过的部分，修改的字段个数为 " + d.size()
												  + "\n如果选择 否 ，则只修改首个选中的记录"))
							;
						else
							updatedRows = new int[]
											{getSelectedRow()};
					}
					for (int i = updatedRows.length - 1; i >= 0; i--)
					{
						int row = updatedRows[i];
						// The same map is reused for every row with only KEY replaced, so each row
						// receives the same changed fields.
						d.put(KEY, (String) getValueAt(row, KEY));
						ofs = commitRequest(2, new Object[]
											{d, KEY, getTableList()});
						// A failed commit stops the loop; rows handled before it keep their
						// updates.
						if (!SecureAccesser.isSuccess(ofs, this))
							break;
						MainPaneHelper.updateRow(PalletType.this, d, row);
					}
					// Runs after the loop even when it stopped early.
					SysPropertyImpl.remove(SysProperty.P_PALLET_TYPES);
				}
			}
			else
			{
				ofs = commitRequest(1, new Object[]
									{d, KEY, getTableList()});
				if (SecureAccesser.isSuccess(ofs, this))
				{
					// The value returned by the server becomes the TypeID of the new table row.
					d.put(KEY, (String) ofs.getReturnedValue());
					addRow(MainPaneHelper.toTableRow(PalletType.this, d));
					SysPropertyImpl.remove(SysProperty.P_PALLET_TYPES);
				}
			}
			if (!toAdd && ofs.isSuccess())
				return true;
			else
				return false;
		}

		protected JPanel jbInit(AbstractButton cmdSave)
		{
			ZCFixPanel bp = new ZCFixPanel();
			JTextField txtKey;
			// TextFieldGroup below links this TypeID field and TypeName with the save button.
			eph.addFieldInput(bp, KEY
							  , txtKey = new LimitedField(5, 6)
							  , 1
							  , false);
			if (!toAdd)
				txtKey.setEnabled(false);
			bp.newLine();
			JTextField txtName;
			eph.addFieldInput(bp, "TypeName"
							  , txtName = new LimitedField(20, 20)
							  , 3);
			bp.newLine();
			eph.addFieldInput(bp, "BarcodeRegex"
							  , new LimitedField(20, 50)
							  , 3);
			new TextFieldGroup(new JComponent[]
							   {txtKey, txtName}, cmdSave);
			return bp.getSubPane();
		}
	}

	  /**
	   * Models list shown beside the table; it is set only in the purview branch of
	   * getCenterContainer, which is also where this pane is registered as selection listener.
	   */
	  private PalletTypeModels 选定托盘适配型号清单;

    /**
      * @return 要默认显示在中央的容器
      */
     protected Container getCenterContainer(JScrollPane tableScrollPane)
     {
         // Without the purview the base container is returned and the listener is not registered
         // here.
         if (PurviewManager.single.existsPurview("BSPltMdl", 1))
         {
             mainTable.setVisibleRowCount(20);
             JSplitPane ret = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
             ret.setTopComponent(tableScrollPane);
             选定托盘适配型号清单 = new PalletTypeModels(this);
             选定托盘适配型号清单.setMultiSelectionEnabled(true);             
             选定托盘适配型号清单.setBorder(BorderFactory.createTitledBorder("选定托盘适配型号清单"));
             mainTable.getSelectionModel().addListSelectionListener(this);
             
             ret.setBottomComponent(选定托盘适配型号清单);
             ret.setOneTouchExpandable(true);
             return ret;
         }
         else
             return super.getCenterContainer(tableScrollPane);
     }

	/**
	 * Doubles single quotes so a value can sit inside a quoted SQL literal; null stays null. For
	 * example a'b becomes a''b.
	 */
	private static String sqlText(String s)
	{
		return s == null ? null : s.replace("'", "''");
	}

	 @Override
    public void valueChanged(ListSelectionEvent e) {
		 // Skips events fired while the selection is still changing, so the list reloads once it
		 // settles.
		 if (!e.getValueIsAdjusting())
         {
             int[] selectedRows = this.getSelectedRows();
             if (selectedRows.length > 0)
             {
            	 if (selectedRows.length == 1)
                 {
                     String dm = sqlText((String) getValueAtSelected(KEY));
                     选定托盘适配型号清单.loadData(dm);
                 }else
                 {
                     // Several keys are joined with ',' because loadData wraps its argument in
                     // IN(' and '); A1 and B2 give A1','B2, which becomes PalletType
                     // IN('A1','B2').
                     StringBuffer ids = new StringBuffer();
                     for (int row : selectedRows)
                     {
                         String dm = sqlText((String) getValueAt(row, KEY));
                         if (ids.length() > 0)
                             ids.append("','");
                         ids.append(dm);
                     }
                     选定托盘适配型号清单.loadData(ids.toString());
                 }
             }
             else
             	选定托盘适配型号清单.clearTable();
         }
	
    }
}
