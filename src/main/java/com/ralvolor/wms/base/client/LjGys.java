/*
 * Lists, adds, edits and removes rows of the 物料供应商关系 table, joined to cpxx and gysxx, either as a
 * standalone pane or embedded under a CpxxPane or GysPane parent. The field that holds the parent
 * decides how loadData filters and how doAdd behaves. Changes go to the server as numbered
 * requests: 1 adds links, 2 updates detail fields, 3 deletes, 10 updates location fields, and 6
 * runs the spreadsheet bulk update behind the PartialImportTask callbacks. The inner dialogs
 * AddVendorPane, UPane and XgkwPane use LjGys.this to send requests, re-query and patch table
 * rows.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.tools.sjdr.client.DataImportPane;
import com.usun.tools.sjdr.client.PartialImportTask;
import com.usun.tools.sjdr.data.ErrLineInfo;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.KwxzPane;
import com.ralvolor.wms.gui.VendorChooseComponent;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.frame.client.TableClickListener;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class LjGys extends MainPaneRoot implements PartialImportTask
{
	/**
	 * Set only by the CpxxPane constructor. When non-null, loadData filters by 物料ID and doAdd
	 * links a chosen vendor to the part selected in that parent.
	 */
	private CpxxPane	cpxxPane;
	/**
	 * Set only by the GysPane constructor. When non-null, loadData filters by 供应商ID.
	 */
	private GysPane	gysPane;
	/**
	 * Composite key of a link row, vendor first and part second. Index 0 and 1 are used for every
	 * request map, the delete keys and the import keys.
	 */
	private final static String[] KEY = {"供应商ID", "物料ID"};
	/**
	 * Built on the first 批量更新 call and reused afterwards, so its column mapping reflects the table
	 * columns at that moment.
	 */
	private DataImportPane importPane;

public LjGys()
{
	// Standalone view. createZs(6, 1,3,5) yields {false, true, false, true, false, true}, one flag
	// per entry in the column list.
	super(createCatalogOs(),
				"物料供应商关系 a JOIN cpxx b ON a.物料ID=b.cpbh JOIN gysxx g on a.供应商ID=g.dm",
				createZs(6, 1,3,5), null);
	setCatalog(Catalog.YEWU_BASE);
	setOpr(Constant.OPR_MT_WGJGYSGX);
	mainTable.setVisibleRowCount(35);
	cmdText[1] = "添加(Z)";
	cmdText[2] = "存量设定(Z)";
	cmdText[3] = "剔除(S)";
	defaultFilter = ClientUtil.appendBglbFilter("", "b.wzlb");
	orderFilter = "ORDER BY 2,4,3";
}
LjGys(CpxxPane parent)
{
	// Embedded under a CpxxPane. The first ComboItem carries the parent's cpbh string, and
	// createZs(4, 1,2,3) yields {false, true, true, true}.
	super(createLinkOs(parent.getString("cpbh")),
				"物料供应商关系 a JOIN gysxx g on a.供应商ID=g.dm JOIN cpxx c ON a.物料ID=c.cpbh",
				createZs(4, 1,2,3), null);
	setCatalog(Catalog.YEWU_BASE);
	setOpr(Constant.OPR_MT_WGJGYSGX);
	mainTable.setVisibleRowCount(5);
	cmdText[1] = "添加供应商(Z)";
	cmdText[2] = "修改明细(L)";
	cmdText[3] = "取消供应商(X)";
	orderFilter = "ORDER BY 1,3";
	cpxxPane = parent;
}
LjGys(GysPane parent)
{
	// Embedded under a GysPane, with the same column list. createZs(4, 2,3) yields {false, false,
	// true, true}, and command 1 keeps its default label.
	super(createLinkOs(parent.getString("cpbh")),
				"物料供应商关系 a JOIN gysxx g on a.供应商ID=g.dm JOIN cpxx c ON a.物料ID=c.cpbh",
				createZs(4, 2,3), null);
	setCatalog(Catalog.YEWU_BASE);
	setOpr(Constant.OPR_MT_WGJGYSGX);
	mainTable.setVisibleRowCount(5);
	cmdText[2] = "修改明细(L)";
	cmdText[3] = "取消零件(X)";
	orderFilter = "ORDER BY 1,3";
	gysPane = parent;
}
private static Object[] createCatalogOs()
{
	return new Object[]{
						new ComboItem(KEY[0], "供应商代码"), "g.jianc",
						new ComboItem(KEY[1], "零件号"), "b.cpmc", "b.jzl", "b.jldw"};
}
/**
 * The first string of each ComboItem is a column or expression of the joined query; bare strings
 * name columns directly.
 */
private static Object[] createLinkOs(String cpbh)
{
	return new Object[]{
						new ComboItem("a."+KEY[1], cpbh), "cpmc",
						new ComboItem("a."+KEY[0], "供应商代码"), "g.jianc",
																		new ComboItem("包装量", "原包装量"), "每托盘箱数",
						"紧急报警库存", "最高库存", "ybzCfkw", "dfkw",
						new ComboItem("补货点库存", "待发区补货点库存箱数"),
						new ComboItem("剩余未翻包装数量/bzqkn", "待发区当前应有箱数"),
						new ComboItem("安全库存", "待发区最大库存箱数")};
}
//将值中的单引号成对写出，使其在 SQL 字符串常量中保持原样
private static String escapeLiteral(Object value)
{
	return String.valueOf(value).replace("'", "''");
}
//只有列在 trueIndexes 中的位置为 true
private static boolean[] createZs(int length, int ...trueIndexes)
{
	final boolean[] zs = new boolean[length];

	for (int i : trueIndexes)
	{
		// An index outside 0..length-1 throws ArrayIndexOutOfBoundsException.
		zs[i] = true;
	}
	return zs;
}
public void loadData(Object x)
{
	// x is one code, or several joined with "','" by the parent pane; each code's own quotes are
	// doubled and the joins kept, e.g. a'b and c give IN('a''b','c').
	String ids = x != null ? escapeLiteral(x).replace("'',''", "','") : null;
	// Embedded views replace the query with the parent's codes instead of calling the superclass.
	// A null x queries with an empty condition.
	if (cpxxPane != null)
	{
		query(new QueryEvent(x != null ? "物料ID IN('"+ids+"')" : ""));
	}
	else if(gysPane != null)
	{
		query(new QueryEvent(x != null ? "供应商ID IN('"+ids+"')" : ""));
	}
	else
	{
		super.loadData(x);
	}
}
protected void doAdd()
{

	// Outside a CpxxPane, a dialog lets the user pick a vendor and tick parts, and the vendor code
	// is prefilled from the selected row if there is one.
	if (cpxxPane == null)
	{
		final AddVendorPane p = new AddVendorPane();

		p.setMainPane(this);
		p.showDialog(getInsertTitle(), false);
		if (getSelectedRow() >= 0)
		{
			p.cbGys.getCodeField().setText((String)getValueAtSelected("供应商ID"));
		}
	}
	else if (cpxxPane.getSelectedRow() >= 0)
	{
		// Under a CpxxPane, the chooser hides vendors already linked to the selected part. With no
		// part selected, nothing happens.
		String cpbh = (String)cpxxPane.getValueAtSelected("cpbh");
		final VendorChooseComponent vcc = new VendorChooseComponent();
		vcc.setMandatoryFilter("dm NOT IN(SELECT 供应商ID FROM 物料供应商关系 WHERE 物料ID='"+escapeLiteral(cpbh)+"')");

		String gysdm = null;
		int option = JOptionPane.showOptionDialog(this, vcc.getCodeAndNameFields(),
							"选择供应商", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);

		// OK_OPTION has the same value as YES_OPTION (0), so only OK continues; cancelling or
		// closing the dialog sends nothing.
		if (option != JOptionPane.YES_OPTION)
		{
			return;
		}
		gysdm = vcc.getCodeField().getText().trim();
		if (!ClientUtil.isNull(gysdm))
		{
			// Request 1 takes the vendor code under KEY[0] and a list of part numbers under
			// KEY[1], the same shape AddVendorPane sends with many parts.
			Map d = new HashMap();
			List 物料IDs = new ArrayList(1);

			物料IDs.add(cpbh);
			d.put(KEY[0], gysdm);
			d.put(KEY[1], 物料IDs);
			final boolean ok = request(1, new Object[]{d});
			if (ok)
			{
				// Shows only the new part's links; for example, part A'1 gives 物料ID='A''1'.
				query(new QueryEvent(KEY[1]+"='"+escapeLiteral(cpbh)+"'"));
			}
		}

	}
}
protected void doModify()
{
	final UPane p = new UPane();
	// UPane starts from the selected row, but its save applies the change to every selected row.
	Map selectedRow = MainPaneHelper.constructSelectedRow(this);

   	p.setMainPane(this);
	p.init(selectedRow);
   	p.showDialog(getUpdateTitle(), false);
}
protected void doDelete()
{
	// Only the selected row is deleted. Both key values go to request 3, and the row is removed
	// from the table only when the server reports success.
	if (ZCFixPanel.isSure(this, getDeleteTitle()))
	{
		Map d = new HashMap();

		for (String k : KEY)
		{
			d.put(k, getValueAtSelected(k));
		}
		if (request(3, new Object[]{d}))
		{
			deleteSelectedRow();
		}
	}
}
protected QueryPane getQueryPane()
{
	final QueryPane qp = new QueryPane();
	QueryItem qi;

	qi = new QueryItem(getString(KEY[0]), new JTextField(10),
											"a.供应商ID", (byte) 0);
	qi.setHasNullValue(false);
	qp.addQueryItem(qi);

	qi = new QueryItem(getString("cpmc"), new JTextField(10),
											"b.cpmc", 3, 3);
	qi.setHasNullValue(false);
	qp.addQueryItem(qi, true);

	// The same comparison pattern is applied to both g.jianc and g.zjm through the {0}
	// placeholder, so a match on either column passes.
	qi = new QueryItem(getString("jianc"),
											new FilterComp(FilterComp.BOTH_LIKE, FilterComp.EQUAL, FilterComp.RIGHT_LIKE),
											"(g.jianc{0} OR g.zjm{0})", (byte) 1);
	qi.setGridWidth(3);
	qp.addQueryItem(qi);

	qi = new QueryItem(getString("cpbh"), new FilterComp(FilterComp.RIGHT_LIKE, FilterComp.EQUAL, FilterComp.BOTH_LIKE),
											"b.cpbh", (byte) 1);
	qi.setGridWidth(3);
	qp.addQueryItem(qi);

	qi = new QueryItem(getString("wzlb"), ObjectFactory.createWzlbComboBox(),
											"b.wzlb", (byte) 1);
	qp.addQueryItem(qi, 0);
	return qp;
}
/**
 * Links one vendor to many parts: a vendor chooser sits above an embedded list of parts with tick
 * boxes, and clicking a part saves it at once.
 */
class AddVendorPane extends EditPaneRoot
{
	/**
	 * Also read by the outer doAdd to prefill the vendor code.
	 */
	private final VendorChooseComponent cbGys = new VendorChooseComponent();

	private CpxxPane partsPane;
	/**
	 * Returns null; saving is done by autoSave.
	 */
	protected Object getNewData(){	return null;	}
	protected JPanel jbInit(AbstractButton cmdSave)
	{
		final ZCFixPanel c = new ZCFixPanel();
		c.addComToModel(new JLabel("供应商"));

		c.addComToModel(cbGys.getCodeAndNameFields());
		c.newLine();
		c.addComToModel(new JLabel(LjGys.this.getString(KEY[1])));

		String filter = "sfyx=1";
		filter = ClientUtil.appendBglbFilter(filter, "wzlb");
		partsPane = new CpxxPane(filter, true);
		c.addComToModel(partsPane, 2, 1, 1);
		partsPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.blue), "所供零件"));
		new TextFieldGroup(cbGys.getNameField(), cmdSave);
		// Clicks on the parts table reach actionPerformed with the command "xwl".
		partsPane.getMainTable().addMouseListener(new TableClickListener(this, "xwl"));
		return c.getSubPane();
	}
	public void actionPerformed(ActionEvent e)
	{
		if ("xwl".equals(e.getActionCommand()))
		{
			//勾选被点击的零件并立即保存，保存失败则取消勾选
			final int row = partsPane.getSelectedRow();

			// Column "0" holds the tick as "0" or "1". A row that is already ticked stays ticked
			// and is saved along with the clicked one.
			if (partsPane.getValueAt(row, "0").equals("0"))
			{
				partsPane.setValueAt("1", row, "0");
			}

			if (autoSave())
			{
				// On success the clicked row leaves the list, so it is not offered again. On
				// failure only that row is unticked.
				partsPane.deleteSelectedRow();
			}
			else
			{
				partsPane.setValueAt("0", row, "0");
			}
		}
		else
		{
			super.actionPerformed(e);
		}
	}
	private boolean autoSave()
	{
		//将勾选的零件添加到物料供应商关系中
		List ids = partsPane.getCheckIDs();
		// The code is sent as typed; it is not trimmed here.
		String gysdm = cbGys.getCodeField().getText();

		if (ids.size() > 0)
		{
			// Every ticked part is checked before anything is sent, so one existing link aborts
			// the whole batch and its part number is shown.
			for (Object wzbh : ids)
			{
				if (ClientUtil.checkHasAnyRecord("SELECT 2 FROM 物料供应商关系"
								+" WHERE 供应商ID=? AND 物料ID=?", new Object[]{gysdm, (String)wzbh}))
				{
					ZCFixPanel.showMessageDialog(this,
									"对应关系已经存在，请检查！\n重复零件号为: "+wzbh, JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			Map d = new HashMap();

			d.put(KEY[0], gysdm);
			d.put(KEY[1], ids);
			final boolean ok = LjGys.this.request(1, new Object[]{d});
			if (ok)
			{
				// Re-queries the outer pane for this vendor; for example, vendor X'9 gives
				// 供应商ID='X''9'.
				LjGys.this.query(new QueryEvent(KEY[0]+"='"+escapeLiteral(d.get(KEY[0]))+"'"));
			}
			return ok;
		}
		ZCFixPanel.showMessageDialog(this, "未勾选任何记录行");
		return false;
	}
	public boolean save(AbstractButton cmdSave)
	{
		if (autoSave())
		{
			cbGys.getCodeField().selectAll();
			cbGys.getCodeField().requestFocus();
		}
		// Always returns false, which keeps the dialog open for the next vendor. After a
		// successful save, the code field is selected and focused for fast re-entry.
		return false;
	}
}
/**
 * Edits the detail fields of the selected links and sends only what the form yields after the
 * comparison in getNewData.
 */
class UPane extends EditPaneRoot
{
	private final EditPaneHelper eph = new EditPaneHelper(LjGys.this);

	protected void init(Object d)
	{
		super.init(d);
		final Map<String, String> old = (Map)d;

		eph.showFieldsValue(old);
	}
	protected Object getNewData()
	{
		final Map nw = new HashMap();
		final Map old = (Map)param;

		eph.fetchFieldsValue(nw);
		// The original row from param is passed to removeEqualItems. An empty result makes save
		// return true without a request.
		ClientUtil.removeEqualItems(nw, old);
		return nw;
	}
 	protected JPanel jbInit(AbstractButton cmdSave)
	{
		final ZCFixPanel c = new ZCFixPanel();
		JTextField txt包装量 = new ZCIntTextField(1L, 9999999L, 8);

		eph.addFieldInput(c, "包装量", txt包装量, 1, false);
		c.newLine();
		JTextField txt每托盘箱数 = new ZCIntTextField(1L, 9999L, 5);

		eph.addFieldInput(c, "每托盘箱数", txt每托盘箱数, 1, false);
		c.newLine();
		// txt库存量 is reused for four inputs. Each addFieldInput call already received its own
		// reference, so reassigning the local does not touch earlier fields.
		JTextField txt库存量 = new ZCIntTextField(1L, 9999999L, 10);

		eph.addFieldInput(c, "紧急报警库存", txt库存量);
		c.newLine();
		txt库存量 = new ZCIntTextField(1L, 99999999L, 10);

		eph.addFieldInput(c, "最高库存", txt库存量);
		c.newLine();
		txt库存量 = new ZCIntTextField(0L, 99999L, 10);

		eph.addFieldInput(c, "安全库存", txt库存量);
		c.newLine();
		txt库存量 = new ZCIntTextField(0L, 9999L, 10);

		eph.addFieldInput(c, "补货点库存", txt库存量);
		c.newLine();
		c.getSubPane().setBorder(BorderFactory.createEmptyBorder(10,20,10,20));
		new TextFieldGroup(txt包装量, cmdSave);
		return c.getSubPane();
	}
	/**
	 * Requires the upper field to be strictly above the lower one, taking whichever side was not
	 * edited from the old row. For example, old 最高库存 100 and new 紧急报警库存 100 gives 100 <= 100, so
	 * an error is shown and false is returned. If either side is null or empty, the check passes.
	 */
	private boolean checkLimitRange(Map<String, String> d, Map<String, String> old,
												String 上限字段, String 下限字段)
	{
		String 上限 = d.get(上限字段);
		String 下限 = d.get(下限字段);

		if (上限 != null && 下限 == null)
		{
			下限 = old.get(下限字段);
		}
		else if (下限 != null && 上限 == null)
		{
			上限 = old.get(上限字段);
		}
		if (上限 != null && 上限.length() > 0 && 下限 != null && 下限.length() > 0)
		{
			if (ClientUtil.intValue(上限) <= ClientUtil.intValue(下限))
			{
				ZCFixPanel.showMessageDialog(this, LjGys.this.getString(上限字段)+" 必须大于 "+LjGys.this.getString(下限字段), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}
	public boolean save(AbstractButton cmdSave)
	{
		Map<String, String> d = (Map)getNewData();
		Map<String, String> old = (Map)param;

		if (d.size() == 0)
		{
			return true;
		}

		if (!checkLimitRange(d, old, "最高库存", "紧急报警库存"))
		{
			return false;
		}
		if (!checkLimitRange(d, old, "安全库存", "补货点库存"))
		{
			return false;
		}
		// The same map is sent for each selected row, last to first, with the row's key values
		// overwritten each time. The loop stops at the first failure, and rows already processed
		// stay updated.
		final int[] updatedRows = LjGys.this.getSelectedRows();
		ObjectFromServlet ofs = null;

		for (int i=updatedRows.length-1; i >= 0; i--)
		{
			int row = updatedRows[i];

			d.put(KEY[0], (String)LjGys.this.getValueAt(row, KEY[0]));
			d.put(KEY[1], (String)LjGys.this.getValueAt(row, KEY[1]));
			ofs = LjGys.this.commitRequest(2, new Object[]{d});
	    if (!SecureAccesser.isSuccess(ofs, this))
			{
				break;
			}
			MainPaneHelper.updateRow(LjGys.this, d, row);
		}
		// Reports the outcome of the last request sent.
		return ofs.isSuccess();
	}
}
protected Action[] getOtherCommands()
{
	// Each action is bound to a method of this pane by its name string, so renaming updateKwbh or
	// 批量更新 means changing these strings too.
	final Action xgkw = new MethodCallAction("设定定点存放库位(K)", this, "updateKwbh");

	final Action 批量更新 = new MethodCallAction("批量更新", this, "批量更新");
	xgkw.setEnabled(false);

	return new Action[]{xgkw, 批量更新};
}
/**
 * Edits the two location fields ybzCfkw and dfkw, showing the old values read-only beside editable
 * new ones.
 */
class XgkwPane extends EditPaneRoot
{
	private final JTextField txtNybzCfkw = new JTextField(10);
	private final JTextField txtNdfkw = new JTextField(10);
	private final JTextField txtOybzCfkw = ObjectFactory.createReadableField(10);
	private final JTextField txtOdfkw = ObjectFactory.createReadableField(10);

	protected Object getNewData(){	return null;	}
	protected void init(Object param)
	{
		super.init(param);
		Map old = (Map)param;

		txtOybzCfkw.setText((String)old.get("ybzCfkw"));
		txtNybzCfkw.setText(txtOybzCfkw.getText());

		txtOdfkw.setText((String)old.get("dfkw"));
		txtNdfkw.setText(txtOdfkw.getText());
	}
	protected JPanel jbInit(AbstractButton cmdSave)
	{
		final ZCFixPanel fp = new ZCFixPanel();
		fp.addComToModel(new JLabel("原"+LjGys.this.getString("ybzCfkw")));
		fp.addComToModel(txtOybzCfkw);
		fp.addComToModel(new JLabel("新"+LjGys.this.getString("ybzCfkw")));
		txtNybzCfkw.setName("ybzCfkw");
		fp.addComToModel(txtNybzCfkw);
		fp.newLine();
		fp.addComToModel(new JLabel("原"+LjGys.this.getString("dfkw")));
		fp.addComToModel(txtOdfkw);
		fp.addComToModel(new JLabel("新"+LjGys.this.getString("dfkw")));
		txtNdfkw.setName("dfkw");
		fp.addComToModel(txtNdfkw);
		// The KwxzPane choosers use xnkw=1 and xnkw=2, the same values save checks in kwjbxx.
		txtNybzCfkw.addMouseListener(new KwxzPane(txtNybzCfkw, "2", "xnkw=1"));
		txtNdfkw.addMouseListener(new KwxzPane(txtNdfkw, "2", "xnkw=2"));
		txtNybzCfkw.setToolTipText("双击弹出库位选择界面");
		txtNdfkw.setToolTipText(txtNybzCfkw.getToolTipText());
		new TextFieldGroup(new JComponent[]{txtNdfkw}, cmdSave);
		return fp.getSubPane();
	}
	public boolean save(AbstractButton cmdSave)
	{
		ObjectFromServlet ofs = null;
		String nybzCfkw = txtNybzCfkw.getText().trim();
		String ndfkw = txtNdfkw.getText().trim();

		// A non-empty location must exist in kwjbxx with sfyx=1, the matching xnkw, and zlzt '2'
		// or null. An empty value skips this check and is sent as the new value if it differs.
		if (nybzCfkw.length() > 0
						&&	!ClientUtil.checkHasAnyRecord("SELECT 2 FROM kwjbxx WHERE kwbh=?"
													+" AND sfyx=1 AND xnkw=1"
													+" AND (zlzt='2' OR zlzt IS NULL)",
													nybzCfkw))
		{
			ZCFixPanel.showMessageDialog(this,
							LjGys.this.getString("ybzCfkw")+"输入有误", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (ndfkw.length() > 0
						&&	!ClientUtil.checkHasAnyRecord("SELECT 2 FROM kwjbxx WHERE kwbh=?"
													+" AND sfyx=1 AND xnkw=2"
													+" AND (zlzt='2' OR zlzt IS NULL)",
													ndfkw))
		{
			ZCFixPanel.showMessageDialog(this,
							LjGys.this.getString("dfkw")+" 输入有误", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		final String odfkw = txtOdfkw.getText();
		final String oybzCfkw = txtOybzCfkw.getText();
		Map d = new HashMap();

		// Trimmed new text is compared with untrimmed old text; for example, old "A1" and new " A1
		// " count as unchanged.
		if (!nybzCfkw.equals(oybzCfkw))
		{
			d.put("ybzCfkw", nybzCfkw);
		}

		if (!ndfkw.equals(odfkw))
		{
			d.put("dfkw", ndfkw);
		}
		if (d.size() == 0)
		{
			return true;
		}
		int[] updatedRows = LjGys.this.getSelectedRows();
		// With several rows selected, the user chooses between updating all of them or only the
		// first selected one. A single row goes through without asking.
		if (updatedRows.length > 1
						&&	!ZCFixPanel.isSure(this,
											"你选中了多行记录，是否批量修改这些记录？\n"
											+"修改的内容仅为您变更过的部分，修改的字段个数为 "+d.size()
											+"\n如果选择 否 ，则只修改首个选中的记录"))
		{
			updatedRows = new int[]{LjGys.this.getSelectedRow()};
		}

		for (int i=updatedRows.length-1; i >= 0; i--)
		{
			int row = updatedRows[i];

			d.put(KEY[0], LjGys.this.getValueAt(row, KEY[0]));
			d.put(KEY[1], LjGys.this.getValueAt(row, KEY[1]));
			// Request 10 is sent once per row, with the same last-to-first order and
			// stop-on-failure as UPane.save.
			ofs = LjGys.this.commitRequest(10, new Object[]{d});
	    if (!SecureAccesser.isSuccess(ofs, this))
			{
				break;
			}
			MainPaneHelper.updateRow(LjGys.this, d, row);
		}
		return ofs.isSuccess();
	}
}
public void updateKwbh(ZCAction a)
{
	XgkwPane pane = new XgkwPane();
	Map kw = MainPaneHelper.constructSelectedRow(this);

	pane.init(kw);
	EditPaneRoot.showDefaultDialog(this, "更改限定存放库位", true, pane);
}
public void 批量更新(ZCAction a)
{
	if (importPane == null)
	{
		Map keys = DataImportPane.createEmptyMap();
		// Maps the displayed header text to the two key columns, so imported rows can be matched
		// to existing links.
		keys.put(getString(KEY[0]), KEY[0]);
		keys.put(getString(KEY[1]), KEY[1]);

		Map columnFieldMap = DataImportPane.createEmptyMap();

		final TableColumnModel tcm = mainTable.getColumnModel();
		for (int i=0; i < tcm.getColumnCount(); i++)
		{
			TableColumn tc = tcm.getColumn(i);
			String field = (String)tc.getIdentifier();

			// Every other column except cpmc and jianc becomes an update target, keyed by its
			// header text.
			if (!KEY[0].equals(field) && !KEY[1].equals(field) && !"cpmc".equals(field) && !"jianc".equals(field))
			{
				columnFieldMap.put(getString(field), field);
			}
		}

		importPane = new DataImportPane(this, keys, columnFieldMap, null);
		importPane.不允许选择行范围();
	}
	ZCFixPanel.showWithDialog(this, a.getName(), false, importPane);
}
public void notifyImportBegin(int cntRowsToImport){}
/**
 * Reloads on the Swing event thread whatever ok is. loadData(null) queries with an empty condition
 * in embedded views and calls the superclass when standalone.
 */
public void notifyImportEnd(boolean ok, int realRowsCountImported)
{
	SwingUtilities.invokeLater(new Runnable()
	{
		public void run()
		{
			loadData(null);
		}
	});
}
//PartialImportTask
public ErrLineInfo[] startImportData(String[] tableFields, List data, boolean ignoreError)
{
	// Sends the field names, rows and ignore-error flag as request 6 and returns the server's
	// per-line errors. A failed call becomes an IllegalStateException whose message is the
	// returned value as text.
	ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(),
																							6,
											new Object[]{tableFields, data, ignoreError ? Boolean.TRUE : Boolean.FALSE});
	if (ofs.isSuccess())
	{
		return (ErrLineInfo[])ofs.getReturnedValue();

	}
	throw new IllegalStateException(String.valueOf(ofs.getReturnedValue()));
}
}
