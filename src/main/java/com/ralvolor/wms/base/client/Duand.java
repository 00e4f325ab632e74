/*
 * Shows material–supplier relation rows with their product and supplier details, and lets users
 * bulk-edit the breakpoint settings of selected rows or import them from a spreadsheet. Adding a
 * record is routed into the spreadsheet import; modifying opens the nested edit pane, which sends
 * one update request per selected row. The import pane calls back into startImportData to send the
 * parsed rows to the server, and then into notifyImportEnd, which reloads the table. The lazily
 * created import pane is kept in a field and reused on later imports.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.tools.sjdr.client.DataImportPane;
import com.usun.tools.sjdr.client.PartialImportTask;
import com.usun.tools.sjdr.data.ErrLineInfo;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class Duand extends TablePane implements PartialImportTask{
	
	/**
	 * Material ID and supplier ID together identify one relation row; they serve as table columns,
	 * query fields, import match keys and the per-row key written into each update.
	 */
	private static final String KEY[] = { "物料ID", "供应商ID" };
	private DataImportPane importPane;

	public Duand() {
		// The source joins the relation table to cpxx on material and to gysxx on supplier, so
		// that product and supplier columns can be shown beside the relation.
		super(columns(), 
			"物料供应商关系 a JOIN cpxx c ON a.物料ID=c.cpbh JOIN gysxx g ON a.供应商ID=g.dm",
			flags(),null);
		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.OPR_DDSZ);
		setMultiSelectionEnabled(true);
		mainTable.setVisibleRowCount(30);
		defaultFilter = ClientUtil.appendBglbFilter("", "wzlb");
		orderFilter = "ORDER BY wzlb,cpmc,cpbh,供应商ID";
		// Command slot 1 is relabelled as import, matching doAdd, which opens the import pane
		// instead of an entry form.
		cmdText[1] = "导入";
	}

	private static Object[] columns() {
		return new Object[] { "wzlb", KEY[0], "cpmc", KEY[1], "jianc",
				new ComboItem("是否断点","断点类型"), "断点库存", "断点日期", "jxh" };
	}
	
	private static boolean[] flags() {
		boolean[] flags = new boolean[6];
		flags[1] = true;
		flags[2] = true;
		flags[5] = true;
		return flags;
	}

	@Override
	protected void initColumnRender() {
		setColumnRenderer("是否断点", ObjectFactory.createDmMcRenderer("cpxx.ddbj"));
		setColumnRenderer("jxh", ObjectFactory.createDmMcRenderer("cpxx.jxh"));
		setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
	}
	

	@Override
	protected void doAdd() {
		// A null action makes the import dialog fall back to the title 导入.
		importFromExcel(null);
	}
	
	@Override
	protected void doModify() {
		UPane pane = new UPane();
		pane.setMainPane(this);
		pane.showDialog(this.getUpdateTitle(), true);
	}
	

	class UPane extends EditPaneRoot {
		private final EditPaneHelper eph;
		UPane() {
			eph = new EditPaneHelper(Duand.this);
		}
		@Override
		protected Object getNewData() {
			Map newData = new HashMap();
			eph.fetchFieldsValue(newData);
			return newData;
		}
		
		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp = new ZCFixPanel();
			ZCComboBox cbDdbj = ObjectFactory.createDmMcComboBox("cpxx.ddbj");
			eph.addFieldInput(fp, "是否断点", cbDdbj);
			fp.newLine();
			eph.addFieldInput(fp, "断点库存", ObjectFactory.createSlTextField());
			fp.newLine();
			eph.addFieldInput(fp, "断点日期", new ZCDateTextField());
			fp.newLine();
			return fp.getSubPane();
		}
		@Override
		public boolean save(AbstractButton cmdSave) {
			Map data = (Map) getNewData();
			// Choosing value "2" for 是否断点 requires a breakpoint date; otherwise the save is
			// refused and the dialog stays open.
			if ("2".equals(data.get("是否断点"))
			&& ClientUtil.isNull(data.get("断点日期"))) {
				ZCFixPanel.showMessageDialog(this, 
					"当选择强制断点时，必须设定 "+Duand.this.getString("断点日期"));
				return false;
			}
			// With several rows selected the user is asked whether to apply the edit to all of
			// them; answering no narrows the update to getSelectedRow only.
			int[] updatedRows = Duand.this.getSelectedRows();
			if (updatedRows.length > 1) {
				String msg = "你选中了多行记录，是否批量修改这些记录？";
				msg += "\n如果选择 否 ，则只修改首个选中的记录";
				if (updatedRows.length > 1 && !ZCFixPanel.isSure(this, msg))
					updatedRows = new int[] { Duand.this.getSelectedRow() };
			}
			ObjectFromServlet ofs = null;
			// The same map is reused for every row, with the two key fields overwritten each time,
			// so each request carries the edited values plus that row's keys. The loop stops at
			// the first failed request, a table row is refreshed only after its own request
			// succeeds, and the return value reflects the last request sent.
			for (int i = updatedRows.length - 1; i >= 0; --i) {
				int row = updatedRows[i];
				data.put(KEY[0], (String) Duand.this.getValueAt(row, KEY[0]));
				data.put(KEY[1], (String) Duand.this.getValueAt(row, KEY[1]));
				ofs = Duand.this.commitRequest(2, new Object[] { data });
				if (!SecureAccesser.isSuccess(ofs, this)) {
					break;
				}
				MainPaneHelper.updateRow(Duand.this, data, row);
			}
			return ofs.isSuccess();
		}
	}


	@Override
	protected QueryPane getQueryPane() {
		QueryPane queryPane = new QueryPane();
		QueryItem queryItem;
		queryItem = createQueryItem("是否断点", ObjectFactory.createDmMcComboBox("cpxx.ddbj"), (byte) 0);
		queryPane.addQueryItem(queryItem, 0);
		queryItem = createQueryItem("wzlb", ObjectFactory.createWzlbComboBox(), (byte) 1, 3);
		queryPane.addQueryItem(queryItem, 0);
		queryItem = createQueryItem(KEY[0], new FilterComp(new ComboItem[] {
				FilterComp.EQUAL, FilterComp.RIGHT_LIKE, FilterComp.LEFT_LIKE
			}), (byte) 0, 3);
		queryPane.addQueryItem(queryItem);
		queryItem = createQueryItem(KEY[1], new FilterComp(new ComboItem[] {
				FilterComp.LEFT_LIKE
			}), (byte) 0, 3);
		queryPane.addQueryItem(queryItem);
		queryItem = createQueryItem("cpmc", new FilterComp(new ComboItem[] {
				FilterComp.BOTH_LIKE
			}, new JTextField(30)), (byte) 0, 3);
		queryPane.addQueryItem(queryItem);
		queryItem = createQueryItem("jianc", new FilterComp(new ComboItem[] {
				FilterComp.BOTH_LIKE
			}, new JTextField(30)), (byte) 0, 3);
		queryPane.addQueryItem(queryItem);
		return queryPane;
	}
	
	public void importFromExcel(ZCAction action) {
		// The pane is built once and reused, so its key and column mappings are set up only on the
		// first import.
		if (importPane == null) {
			Map keys = DataImportPane.createEmptyMap();
			// Spreadsheet headings for the old part number and old supplier code are matched to
			// the two key fields, while the editable columns are matched by their displayed
			// captions, as returned by getString, to the field names.
			keys.put("旧零件号", KEY[0]);
			keys.put("旧供应商代码", KEY[1]);
			Map columnFieldMap = DataImportPane.createEmptyMap();
			columnFieldMap.put(getString("是否断点"), "是否断点");
			columnFieldMap.put(getString("断点日期"), "断点日期");
			columnFieldMap.put(getString("断点库存"), "断点库存");
			importPane = new DataImportPane(this, keys, columnFieldMap, null);
			importPane.不允许选取工作表();//本数据导入不应该允许指定特定工作表
			importPane.不允许选择行范围();
		}
		ZCFixPanel.showWithDialog(this, 
			(action != null ? action.getName() : "导入"), false, importPane);
	}

	public void notifyImportBegin(int cntRowsToImport) {
		
	}

	public void notifyImportEnd(boolean ok, int realRowsCountImported) {
		// The table is reloaded whether or not the import succeeded, and the reload is queued on
		// the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				loadData(null);
			}
		});		
	}
	
	public ErrLineInfo[] startImportData(String[] tableFields, List data, 
			boolean ignoreError) {
		// Request 5 carries the field names, the rows and the ignore-error flag; a failed request
		// becomes an IllegalStateException holding the server's returned value as text, and a
		// successful one returns the per-line error info.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(), 5, 
			new Object[] { tableFields, data, ignoreError ? Boolean.TRUE : Boolean.FALSE });
		if (!ofs.isSuccess()) {
			throw new IllegalStateException(String.valueOf(ofs.getReturnedValue()));
		}
		return (ErrLineInfo[]) ofs.getReturnedValue();
	}

}
