/*
 * Manages records of the "gysxx" table in a list pane, showing by default only rows with sfyx=1
 * and identifying each record by its dm field. Adding and editing go through the IUPane dialog,
 * and deleting goes straight from the list. Each of these sends a numbered server request (1 add,
 * 2 update, 3 delete) that carries the record map, the key name and the table list. Spreadsheet
 * import runs through a cached DataImportPane, which calls back into startImportData (request 35)
 * and then notifyImportEnd. Code changes go through KeyUpdatePane (request 25). Users holding a
 * given purview also get a split view whose lower list follows the main table's selection through
 * valueChanged.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.security.PwdEncryptor;
import com.usun.swing.table.BooleanCellEditor;
import com.usun.swing.table.BooleanCellRenderer;
import com.usun.tools.sjdr.client.DataImportPane;
import com.usun.tools.sjdr.client.PartialImportTask;
import com.usun.tools.sjdr.data.ErrLineInfo;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.GenericTableCellRenderer;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.RowIndexTable;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Container;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class GysPane extends MainPaneRoot implements PartialImportTask,ListSelectionListener
{
	/**
	 * Key column name; every request and row lookup in this pane uses it to tell records apart.
	 */
	private static final String KEY = "dm";

	/**
	 * Built on the first importFromExcel call and reused afterwards, so its column mapping
	 * reflects the table columns as they were at that first call.
	 */
	private DataImportPane importPane;

	public GysPane()
	{
		// Passes twenty column field names, the table name, a seven-entry flag array and null to
		// MainPaneRoot, which decides what the flags and the null mean.
		super(new Object[] 
		{
			"dm", "mc", "jianc", "zjm", "ywy",
			"lxr", "lxdh", "tax", "shuihao", "khyh",
			"yhzh", "txdz", "yb", "fhdz", "fhdlxdh",
			"ysfs", "bz", "sfyx", "erp_id", "creation_date"
		}, "gysxx", new boolean[]
		{
			false, true, true, true, true, true, false
		}, null);

		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.SIMPLE_TABLE);
		setMultiSelectionEnabled(true);
		mainTable.setVisibleRowCount(30);
		// Rows are sorted by the first selected column, and the initial filter keeps only sfyx=1
		// rows.
		this.orderFilter = "ORDER BY 1";
		this.initFilter = "sfyx=1";
	}

	protected void initColumnRender()
	{
		setColumnRenderer("sfyx", ObjectFactory.createSfkyRenderer());
	}

	@Override
	public void loadData(Object param)
	{
		// Ignores its argument and reruns the query with the same sfyx=1 condition used as the
		// initial filter.
		query(new QueryEvent("sfyx=1"));
	}

	protected void doAdd()
	{
		// When a row is selected, its values prefill the new-record dialog, so a similar record
		// can be copied; dm stays editable because toAdd is true.
		IUPane pane = new IUPane(true);
		pane.setMainPane(this);
		if (getSelectedRow() != -1)
			pane.init(MainPaneHelper.constructSelectedRow(GysPane.this));

		pane.showDialog(getInsertTitle(), false);
	}

	protected void doModify()
	{
		IUPane pane = new IUPane(false);
		pane.setMainPane(this);
		Map<String, String> rowData = MainPaneHelper.constructSelectedRow(GysPane.this);
		pane.init(rowData);

		pane.showDialog(getUpdateTitle(), true);
	}

	protected void doDelete()
	{
		// Walks the selection from its last entry to its first, so that with ascending indexes
		// removing a row never shifts a row still to be handled; for example, for rows {2,5,7} the
		// order is 7, 5, 2.
		int[] rows = getSelectedRows();

		for (int i = rows.length - 1; i >= 0; i--)
		{
			int row = rows[i];
			Map data = new HashMap();
			data.put(KEY, getValueAt(row, KEY));
			// Confirmation is asked only on the first pass; declining stops the loop before any
			// request is sent.
			if (i == rows.length - 1 && !ZCFixPanel.isSure(this, getDeleteTitle()))
				break;
			
			// A failed delete stops the loop; rows already removed stay removed, and
			// earlier-indexed rows are left untouched.
			if (!request(3, new Object[] { data, KEY, getTableList()}))
				break;

			mainTableModel.removeRow(row);
		}
	}

	protected QueryPane getQueryPane()
	{
		QueryPane qp = new QueryPane();
		// The sfyx chooser is selected by default and placed first; dm offers equal, right-like
		// and left-like matching.
		QueryItem qi = createQueryItem("sfyx", ObjectFactory.createSfkyComBox(), (byte) 0);
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi, true, 0);
		qi = createQueryItem("dm", 
				new FilterComp(new ComboItem[]
			{ FilterComp.EQUAL, FilterComp.RIGHT_LIKE, FilterComp.LEFT_LIKE}), (byte) 0, 3);
		qp.addQueryItem(qi);

		qi = createQueryItem("zjm", null, (byte) 3);
		qp.addQueryItem(qi);

		qi = createQueryItem("jianc", null, (byte) 3);
		qp.addQueryItem(qi, true);

		qi = createQueryItem("bz", null, (byte) 3, 3);
		qp.addQueryItem(qi);
		return qp;
	}

	class IUPane extends EditPaneRoot
	{
		/**
		 * Editable only when adding; an existing dm is changed through changeCode instead.
		 */
		private final JTextField txtDm = new LimitedField(21, 20); // 由录入方自定义
		/**
		 * Maps field names to inputs: jbInit registers them, init shows the old values, and
		 * getNewData reads them back.
		 */
		private final EditPaneHelper eph;

		public IUPane(boolean toAdd)
		{

			super(toAdd);
			eph = new EditPaneHelper(GysPane.this);
			if (!toAdd)
				txtDm.setEnabled(false);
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
			// On add, stamps creation_date with the current time; on modify, drops every entry
			// equal to the original values in param, so only changed fields remain and save treats
			// an empty map as "nothing changed".
			String now = new SimpleDateFormat(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT).format(new Date());
			if (toAdd)
			{
				nw.put("creation_date", now);
			} else
			{
				ClientUtil.removeEqualEntries(nw, (Map) param);
			}

			// 密码框中保留的占位值表示未修改密码
			String pass = (String) nw.get("mm");
			// An empty password is left in the map as is; this check does not look at toAdd, so
			// typing the placeholder while adding also leaves the password out.
			if (pass != null && pass.length() > 0)
			{
				if (pass.equals("admin"))
					nw.remove("mm");
				else
					nw.put("mm", new String(PwdEncryptor.encyptBySubClass(pass.toCharArray())));
			}

			return nw;
		}

		protected JPanel jbInit(AbstractButton cmdSave)
		{
			ZCFixPanel fp = new ZCFixPanel();
			ZCFixPanel bp = fp;

			eph.addFieldInput(bp, "dm", txtDm, 1, true);

			// The erp_id input appears only when the main table has that column and it is not
			// hidden.
			if (GysPane.this.findColumn("erp_id") >= 0 && !GysPane.this.isHideColumn("erp_id"))
			{
				eph.addFieldInput(bp, "erp_id", new LimitedField(12, 20), 1, true);
			}
			bp.newLine();

			JTextField txtMc = new JTextField(10);
			eph.addFieldInput(bp, "mc", txtMc, 3, true);

			bp.newLine();

			eph.ignoreHiddedField = true;
			JTextField txtJianc = new JTextField(10);
			eph.addFieldInput(bp, "jianc", txtJianc, 1, true);

			JTextField txtPass = new JPasswordField();
			// Prefills the placeholder when modifying, so an untouched password field is
			// recognised in getNewData.
			if (!toAdd)
				txtPass.setText("admin");
			eph.addFieldInput(bp, "mm", "WEB平台密码", txtPass, 1, true);
			bp.newLine();

			JTextField txtZjm = new LimitedField(10, 10);
			eph.addFieldInput(bp, "zjm", txtZjm);

			eph.addFieldInput(bp, "tax", new LimitedField(12, 30), 1, true);

			ClientUtil.autoSetZjmAfterFocusLost(txtJianc, txtZjm);
			bp.newLine();

			eph.ignoreHiddedField = true;
			eph.addFieldInput(bp, "ywy", new LimitedField(12, 20), 1, true);
			eph.addFieldInput(bp, "lxr", new LimitedField(12, 20), 1, true);
			bp.newLine();
			eph.addFieldInput(bp, "lxdh", new LimitedField(12, 30), 1, true);
			eph.addFieldInput(bp, "yb", new LimitedField(7, 6), 1, true);
			bp.newLine();
			eph.addFieldInput(bp, "txdz", new LimitedField(30, 100), 3, true);
			bp.newLine();
			eph.addFieldInput(bp, "shuihao", new LimitedField(30, 30), 2, true);
			bp.newLine();
			eph.addFieldInput(bp, "khyh", new LimitedField(30, 50), 3, true);
			bp.newLine();
			eph.addFieldInput(bp, "yhzh", new LimitedField(30, 30), 2, true);
			bp.newLine();
			eph.addFieldInput(bp, "bz", ObjectFactory.createBzField(), 3, true);
			bp.newLine();
			eph.addFieldInput(bp, "fhdz", new LimitedField(30, 60), 3, true);
			bp.newLine();
			eph.addFieldInput(bp, "fhdlxdh", new LimitedField(12, 30), 1, true);

			eph.addFieldInput(bp, "ysfs", new LimitedField(12, 30), 1, true);

			bp.newLine();
			JComboBox comSfyx = ObjectFactory.createSfkyComBox();
			eph.addFieldInput(bp, "sfyx", comSfyx, 1, false);
			// New input starts with sfyx set to "1".
			comSfyx.setSelectedItem("1");
			new TextFieldGroup(new JComponent[]
			{ txtDm, txtJianc, txtMc}, cmdSave);

			return fp.getSubPane();
		}

		protected void clear()
		{// 在保存后，清除
			txtDm.selectAll();
			txtDm.requestFocus();
		}

		/**
		 * On modify this returns the last request's success flag; on add it always returns false,
		 * even after a successful insert.
		 */
		public boolean save(AbstractButton cmdSave)
		{
			Map<String, String> data = (Map<String, String>) getNewData();
			ObjectFromServlet ofs = null;

			if (!toAdd)
			{
				// No changed fields means no request is sent, and the dialog reports success.
				if (data.isEmpty())
				{
					return true;
				}

				int[] updatedRows = GysPane.this.getSelectedRows();
				if (updatedRows.length > 1)
				{
					// Choosing no limits the update to the first selected row, as given by
					// getSelectedRow.
					if (!ZCFixPanel.isSure(this, "你选中了多行记录，是否批量修改这些记录？\n修改的内容仅为您变更过的部分，修改的字段个数为 "
							+ data.size() + "\n如果选择 否 ，则只修改首个选中的记录"))
						updatedRows = new int[] { GysPane.this.getSelectedRow()};
				}

				{// 通常记录只有一行被修改
					for (int i = updatedRows.length - 1; i >= 0; i--)
					{
						int row = updatedRows[i];
						// The same map is reused, and only dm is overwritten per row; for example,
						// editing bz for rows A and B sends {bz, dm=B} and then {bz, dm=A}.
						data.put(KEY, (String) GysPane.this.getValueAt(row, KEY));
						ofs = GysPane.this.commitRequest(2, new Object[] { data, KEY, GysPane.this.getTableList()});
						// The first failed update stops the loop; rows updated before it keep
						// their new values in the table.
						if (!SecureAccesser.isSuccess(ofs, this))
							break;
						MainPaneHelper.updateRow(GysPane.this, data, row);
					}
				}
			} else
			{
				// Checks for an existing record with the same dm before inserting; if one is
				// found, the dm field gets focus and the dialog stays open.
				String chkSql = "SELECT 2 FROM " + GysPane.this.tableList + " WHERE " + KEY + "=?";
				boolean exists = ClientUtil.checkHasAnyRecord(chkSql, new Object[]
				{ data.get(KEY)});
				if (exists)
				{
					ZCFixPanel.showMessageDialog(this, "表中已存在相同 " + GysPane.this.getString(KEY) + " 的记录");

					txtDm.requestFocusInWindow();
					return false;
				}

				ofs = GysPane.this.commitRequest(1, new Object[] { data, KEY, GysPane.this.getTableList()});
				if (SecureAccesser.isSuccess(ofs, this))
				{
					// The key written into the new table row is the value the server returns, not
					// necessarily the one typed.
					data.put(KEY, (String) ofs.getReturnedValue());
					GysPane.this.addRow(MainPaneHelper.toTableRow(GysPane.this, data));
					// After a successful insert, the dm text is selected for the next entry.
					clear();
				}
			}

			if (toAdd || !ofs.isSuccess())
				return false;
			else
				return true;
		}
	}

	protected Action[] getOtherCommands()
	{
		// The strings name the public methods importFromExcel and changeCode below; the
		// code-change action starts disabled here.
		Action drbm = new MethodCallAction("导入(E)", this, "importFromExcel");
		Action gdm = new MethodCallAction("改代码(G)", this, "changeCode");
		gdm.setEnabled(false);
		return new Action[] { drbm , gdm};
	}

	public void importFromExcel(ZCAction action)
	{
		if (importPane == null)
		{
			// Maps the display label of each column to its field name; sfyx and cpbh are skipped,
			// and wzlb is kept even when hidden while other hidden columns are left out.
			Map keys = DataImportPane.createEmptyMap();
			keys.put(getString(KEY), KEY);

			Map columnFieldMap = DataImportPane.createEmptyMap();
			TableColumnModel tcm = mainTable.getColumnModel();
			for (int i = 0, size = tcm.getColumnCount(); i < size; i++)
			{
				TableColumn tc = tcm.getColumn(i);
				String field = (String) tc.getIdentifier();
				if ("sfyx" == field || "cpbh" == field)
					continue;
				
				if (!isHideColumn(field) || field == "wzlb")
					columnFieldMap.put(getString(field), field);
			}
			importPane = new DataImportPane(this, keys, columnFieldMap, null);
		}
		ZCFixPanel.showWithDialog(this, action.getName(), false, importPane);
	}

	public void notifyImportBegin(int cntRowsToImport)
	{
	}

	public void notifyImportEnd(boolean ok, int realRowsCountImported)
	{
		// Queues a reload on the Swing event thread whether or not the import succeeded, ignoring
		// the row count.
		SwingUtilities.invokeLater(new Runnable()
		{

			public void run()
			{
				loadData(null);
			}
		});
	}

	public ErrLineInfo[] startImportData(String[] tableFields, List data, boolean ignoreError)
	{
		// Sends the field names, rows, ignore-error flag, table list and key as request 35. A
		// failure becomes an IllegalStateException carrying the returned value as text; on success
		// the per-line error array is returned.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(), 35, new Object[]{tableFields,
				data, ignoreError ? Boolean.TRUE : Boolean.FALSE, tableList, KEY});
		
		if (!ofs.isSuccess())
			throw new IllegalStateException(String.valueOf(ofs.getReturnedValue()));

		return (ErrLineInfo[]) ofs.getReturnedValue();
	}

	public void changeCode(ZCAction action)
	{
		KeyUpdatePane pane = new KeyUpdatePane();
		// The currently selected dm becomes the old code shown in the dialog and kept in param.
		pane.init(getValueAtSelected(KEY));

		EditPaneRoot.showDefaultDialog(this, action.getName(), true, pane);
	}

	class KeyUpdatePane extends EditPaneRoot
	{
		private final JTextField txtNew = new LimitedField(20, 20);
		private final JTextField txtOld = new JTextField(20);

		public KeyUpdatePane()
		{
			super(true);
		}

		protected void init(Object old)
		{
			super.init(old);
			this.txtOld.setText((String) old);
		}

		protected Object getNewData()
		{
			// Trimmed, so the same-code check in save ignores surrounding spaces.
			return txtNew.getText().trim();
		}

		protected JPanel jbInit(AbstractButton cmdSave)
		{
			ZCFixPanel fp = new ZCFixPanel();
			fp.addComToModel(new JLabel("新代码"));
			fp.addComToModel(txtNew, true);
			fp.newLine();

			fp.addComToModel(new JLabel("旧代码"));
			fp.addComToModel(txtOld, true);
			txtOld.setEditable(false);

			new TextFieldGroup(new JComponent[]
			{ txtOld, txtNew}, cmdSave);
			return fp.getSubPane();
		}

		public boolean save(AbstractButton cmdSave)
		{
			// Flow: reject an unchanged code, look up whether the new code already has a record,
			// and if it does, let the user pick which linked parts move to it. Then send request
			// 25 with old code, new code and the part list, which is null when the new code is
			// unused.
			Object oldCode = param;
			Object newCode = getNewData();
			if (oldCode.equals(newCode))
			{
				ZCFixPanel.showMessageDialog(this, "前后代码相同", 0);
				return false;
			}

			// 监测新供应这代码是否存在
			String mc = ClientUtil.getSingleField("SELECT mc FROM " + GysPane.this.tableList + " WHERE " + KEY + "=?", newCode);
			boolean exists = !ClientUtil.isNull(mc);
			String 限定更改的零件号 = null;

			if (exists)
			{
				// 供应这代码存在，将提示更改供应这代码
				Vector allCodes = ClientUtil.getSqlResult("SELECT 0,cpbh,cpmc,ybzkcs+dfqkcs FROM 物料供应商关系 JOIN cpxx ON 物料ID=cpbh " +
						"WHERE 供应商ID=? ORDER BY 2", oldCode);
				// A null result means the query failed, and nothing is changed.
				if (allCodes == null)// 出错
					return false;
				// The new code exists but the old code has no linked parts, so there is nothing to
				// move and the change is refused.
				if (allCodes.size() == 0)
				{
					ZCFixPanel.showMessageDialog(this, "新代码已经存在。名称为 " + mc);
					return false;
				}

				RWTableModel tm = new RWTableModel(allCodes, new Vector(Arrays.asList(new String[]
				{ "勾选", GysPane.this.getString("cpbh"), GysPane.this.getString("cpmc"), "库存总数"})));
				RowIndexTable codesTable = new RowIndexTable(tm);
				tm.setCellEditable(0, true);
				TableColumn checkColumn = codesTable.getColumnModel().getColumn(0);
				checkColumn.setCellEditor(new BooleanCellEditor());
				checkColumn.setCellRenderer(new BooleanCellRenderer());
				codesTable.setDefaultRenderer(Object.class, new GenericTableCellRenderer());
				codesTable.adaptAllColWidth();
				// Shows as many rows as there are parts, up to 30.
				codesTable.setVisibleRowCount(Math.min(allCodes.size(), 30));

				String[] options =
				{ "确认更改", "取消操作"};
				ZCFixPanel messagePane = new ZCFixPanel();
				messagePane.addComToModel(new JLabel("<html>新代码记录已经存在（名称为 " + mc + "），<br>请选择哪些零件的供货商旧代码改成新代码。"));
				messagePane.newLine();
				messagePane.addComToModel(new JScrollPane(codesTable), true);

				int option = JOptionPane.showOptionDialog(this, messagePane.getSubPane(), GysPane.this.getReportTitle(), JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

				// Any answer other than the first button, including closing the dialog, ends
				// without a request and returns true.
				if (option != JOptionPane.YES_OPTION)
					return true;

				// 生成限定更改的零件号
				StringBuffer sb = new StringBuffer();
				for (int i = allCodes.size() - 1; i >= 0; i--)
				{
					// A checked box is compared as "1".
					if ("1".equals(tm.getValueAt(i, 0)))
					{
						sb.append(',').append(tm.getValueAt(i, 1));
					}
				}

				if (sb.length() <= 0)
				{
					ZCFixPanel.showMessageDialog(this, "您未勾选要更改供货商代码的任何零件！");
					return false;
				}
				// Wraps the list in commas on both sides; for example, checking P1 and P3 gives
				// ",P3,P1," because the loop runs backwards.
				sb.append(',');
				限定更改的零件号 = sb.toString();
			}

			// 实施更改供应这代码
			ObjectFromServlet ofs = SecureAccesser.commitRequest(GysPane.this.getCatalog(), 25, new Object[]{oldCode, newCode,
					限定更改的零件号});

			if (SecureAccesser.isSuccess(ofs, this))
			{
				// If the new code was unused, only the selected row's key is rewritten in place.
				// Otherwise the lower list is reloaded by firing valueChanged for the selected
				// row, but only when that list was created.
				if (!exists)
				{
					// 供应这代码不存在，表示更改的是旧供应这代码旧记录，所以将本记录KEY改成新代码即可
					GysPane.this.setValueAtSelected(KEY, newCode);
				} else
				{
					// 供货零件表刷新
					if (GysPane.this.选定供应商的供货零件 != null)
					{
						int row = GysPane.this.getSelectedRow();
						GysPane.this.valueChanged(new ListSelectionEvent(GysPane.this.mainTable.getSelectionModel(), row, row, false));
					}
				}
			}
			return ofs.isSuccess();
		}
	}

	/**
	 * Created only in getCenterContainer when the purview check passes and null otherwise;
	 * valueChanged is registered only in that case, so it never runs with this field null.
	 */
	private LjGys 选定供应商的供货零件;

	protected Container getCenterContainer(JScrollPane tableScrollPane)
	{
		if(PurviewManager.single.existsPurview("107WLGYS", 1))
		{
			// Shortens the main table to leave room for the lower list.
			mainTable.setVisibleRowCount(20);
			
			JSplitPane ret = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			ret.setTopComponent(tableScrollPane);
	
			选定供应商的供货零件 = new LjGys(this);
			选定供应商的供货零件.setMultiSelectionEnabled(true);
			选定供应商的供货零件.setBorder(BorderFactory.createTitledBorder("选定供应商的供货零件清单"));
			
			// 下面监听主列表中选择的供应这是否有变动。并显示对应的供货信息
			mainTable.getSelectionModel().addListSelectionListener(this);
			ret.setBottomComponent(选定供应商的供货零件);
			ret.setOneTouchExpandable(true);
			return ret;
		}
		return super.getCenterContainer(tableScrollPane);
	}

	public void valueChanged(ListSelectionEvent event)
	{
		// Intermediate selection events are skipped, so the lower list loads once per settled
		// selection.
		if(event.getValueIsAdjusting())
			return;
		
		int[] selectedRows = getSelectedRows();
		if(selectedRows.length > 0)
		{
			if(selectedRows.length == 1)
			{
				String gysdm = (String) getValueAtSelected(KEY);
				选定供应商的供货零件.loadData(gysdm);
			}else{
				// Joins several dm values with "','" and no outer quotes, so A, B, C becomes
				// A','B','C.
				StringBuffer ids = new StringBuffer();
				for(int row : selectedRows)
				{
					String gysdm = (String) getValueAt(row, KEY);
					
					if(ids.length() > 0){
						ids.append("','");
					}
					ids.append(gysdm);
				}
				选定供应商的供货零件.loadData(ids.toString());
			}
		}else{
			// An empty selection clears the lower list.
			选定供应商的供货零件.clearTable();
		}
	}
}
