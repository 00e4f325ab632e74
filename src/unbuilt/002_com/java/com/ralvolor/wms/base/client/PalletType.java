/*
 * Maintains the PalletType table (TypeID, TypeName, BarcodeRegex, PalletCode) with an IUPane
 * dialog for insert and update and a reverse-order delete. Each successful insert, update or
 * delete removes the P_PALLET_TYPES system property. When the user holds the BSPltMdl purview,
 * getCenterContainer places the table in a split pane beside a PalletTypeModels list, and
 * valueChanged reloads that list with the selected TypeIDs.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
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
 * 托盘类型信息
 *
 */
public class PalletType extends TablePane implements ListSelectionListener {
	static final String KEY = "TypeID";
	/**
	 * Created only in getCenterContainer when the purview exists; valueChanged is registered only
	 * then, so it never runs while this field is null.
	 */
	private PalletTypeModels 选定托盘适配型号清单;
	public PalletType() {
		super(new Object[] { KEY, "TypeName", "BarcodeRegex",
				"PalletCode" }, "PalletType", new boolean[] { false, true,
				true ,true}, null);
		mainTable.setVisibleRowCount(10);// 设定可见行数为10
		setCatalog(0);
		setOpr(1);
		setMultiSelectionEnabled(true);
		orderFilter = "ORDER BY 1";
		buttonsPaneLocation = BorderLayout.WEST;
		setColumnRenderer("PalletCode", ObjectFactory.createTpTypeRenderer());
	}

	/**
	 * Prefills the insert dialog from the selected row, if there is one; unlike
	 * ProcessDestination, no key is proposed.
	 */
	protected void doAdd() {
		IUPane pane = new IUPane(true);
		pane.setMainPane(this);
		if (getSelectedRow() != -1)
			pane.init(MainPaneHelper.constructSelectedRow(this));
		pane.showDialog(getInsertTitle(), false);
	}

	protected void doModify() {
		IUPane pane = new IUPane(false);
		pane.setMainPane(this);
		Map<String, String> rowData = MainPaneHelper.constructSelectedRow(this);
		pane.init(rowData);
		pane.showDialog(getUpdateTitle(), true);
	}

	protected void doDelete() {
		int[] rows = getSelectedRows();
		for (int i = rows.length - 1; i >= 0; i--) { //必须倒序循环，否则删除时，表格的行数自动调整
			int row = rows[i];
			Map d = new HashMap();
			d.put(KEY, getValueAt(row, KEY));
			// Only the first pass asks for confirmation; cancelling it, or any failed request,
			// ends the loop.
			if (i != rows.length - 1 || ZCFixPanel.isSure(this, getDeleteTitle())) {
				if (request(3, new Object[] { d, KEY, getTableList() })) {
					mainTableModel.removeRow(row);
					// The cached pallet type property is removed after each deleted row.
					SysPropertyImpl.remove(SysProperty.P_PALLET_TYPES);
				} else
					break;
			} else
				break;
		}

	}

	class IUPane extends EditPaneRoot {
		private final EditPaneHelper eph;
		public IUPane(boolean toAdd) {
			super(toAdd);
			eph= new EditPaneHelper(PalletType.this);
		}

		protected void init(Object newData) {
			super.init(newData);
			Map old = (Map) newData;
			eph.showFieldsValue(old);
		}

		protected Object getNewData() {
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			if (!toAdd)
				ClientUtil.removeEqualEntries(nw, (Map) param);
			return nw;
		}

		public boolean save(AbstractButton cmdSave) {
			Map<String, String> d = (Map) getNewData();
			ObjectFromServlet ofs = null;
			if (!toAdd) {
				// An update with no changed fields returns true silently, which closes the dialog.
				if (d.isEmpty())
					return true;

				int[] updatedRows = PalletType.this.getSelectedRows();
				if (updatedRows.length > 1) {
					if (!ZCFixPanel.isSure(this, "你选中了多行记录，是否批量修改这些记录？\n"
							+"修改的内容仅为您变更过的部分，修改的字段个数为 "+d.size()+"\n"
							+"如果选择 否 ，则只修改首个选中的记录")) {
						updatedRows = new int[] { PalletType.this.getSelectedRow() };
					}
				}
				// Goes backwards through the rows, reusing map d with only its key replaced for
				// each row; the first failure stops the loop.
				for (int i = updatedRows.length - 1; i >= 0; i--) {
					int row = updatedRows[i];
					d.put(KEY, (String) PalletType.this.getValueAt(row, KEY));
					ofs = PalletType.this.commitRequest(2, new Object[] { d, KEY, PalletType.this.getTableList() });
					if (SecureAccesser.isSuccess(ofs, this)) {
						MainPaneHelper.updateRow(PalletType.this, d, row);
					} else
						break;
				}
				// The cache is removed after the loop, even when some rows failed.
				SysPropertyImpl.remove(SysProperty.P_PALLET_TYPES);
			} else {
				ofs = PalletType.this.commitRequest(1, new Object[] { d, KEY, PalletType.this.getTableList() });
				if (SecureAccesser.isSuccess(ofs, this)) {
					// The key returned by the server completes the row added to the table.
					d.put(KEY, (String) ofs.getReturnedValue());
					PalletType.this.addRow(MainPaneHelper.toTableRow(PalletType.this, d));
					SysPropertyImpl.remove(SysProperty.P_PALLET_TYPES);
				}
			}
			// An insert returns false so the dialog stays open; an update returns true only when
			// the last request succeeded.
			return (toAdd || !ofs.isSuccess()) ? false : true;
		}

		protected JPanel jbInit(final AbstractButton cmdSave) {
			ZCFixPanel bp = new ZCFixPanel();
			JTextField txtKey=new LimitedField(5, 6);
			eph.addFieldInput(bp, KEY, txtKey, 1, false);

			if (!toAdd)
				txtKey.setEnabled(false);
			bp.newLine();

			JTextField txtName=new LimitedField(20, 20);
			eph.addFieldInput(bp, "TypeName", txtName, 3);

			bp.newLine();
			eph.addFieldInput(bp, "BarcodeRegex", new LimitedField(20, 50), 3);

			new TextFieldGroup(new JComponent[] { txtKey, txtName }, cmdSave);
			return bp.getSubPane();
		}
	}
	protected Container getCenterContainer(JScrollPane tableScrollPane) {
		// Without the BSPltMdl purview the plain table layout is used and no model list is built.
		if (PurviewManager.single.existsPurview("BSPltMdl", 1)) {
			mainTable.setVisibleRowCount(20);// 设定可见行数为20
			JSplitPane ret = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			ret.setTopComponent(tableScrollPane);

			//创建关联表格---------------
			选定托盘适配型号清单 = new PalletTypeModels(this);
			选定托盘适配型号清单.setMultiSelectionEnabled(true);
			选定托盘适配型号清单.setBorder(BorderFactory.createTitledBorder("选定托盘适配型号清单"));

			mainTable.getSelectionModel().addListSelectionListener(this);
			ret.setBottomComponent(选定托盘适配型号清单);
			ret.setOneTouchExpandable(true);
			return ret;
		} else {//无权限查看关联表格--------------
			return super.getCenterContainer(tableScrollPane);
		}
	}

	/**
	 * Events flagged as still adjusting are skipped, so the list reloads once per settled
	 * selection.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			int[] selectedRows = getSelectedRows();
			if (selectedRows.length > 0) {
				if (selectedRows.length != 1) {
					// Several TypeIDs are joined with ',' between them; for example, A1 and B2
					// become A1','B2.
					StringBuffer ids = new StringBuffer();
					for (int row : selectedRows) {
						String dm = (String) getValueAt(row, "TypeID");
						if (ids.length() > 0)
							ids.append("','");
						ids.append(dm);
					}
					选定托盘适配型号清单.loadData(ids.toString());
				} else {
					String gysdm = (String) getValueAtSelected("TypeID");
					选定托盘适配型号清单.loadData(gysdm);
				}
			} else {
				// With no rows selected the model list is cleared.
				选定托盘适配型号清单.clearTable();
			}
		}
	}
}
