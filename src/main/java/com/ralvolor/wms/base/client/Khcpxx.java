/*
 * Lists customer–product link rows (khcpxx joined to product and customer data) and lets the user
 * add, remove, edit and bulk-import them. It runs either as a standalone pane or embedded under a
 * KhPane customer pane. In the embedded case, loadData filters the rows by customer code. Adding
 * goes through InsertPane, where the user ticks products for one customer, or, when cpxxPane is
 * set, through a customer chooser. Edits go through UPane (stock limits) and XgkwPane (storage
 * location), and every server call is a request/commitRequest keyed by an operation code. Bulk
 * updates use DataImportPane, which calls back into the PartialImportTask methods at the end.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.tools.sjdr.client.DataImportPane;
import com.usun.tools.sjdr.client.PartialImportTask;
import com.usun.tools.sjdr.data.ErrLineInfo;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.CustomerChooseComponent;
import com.ralvolor.wms.gui.KwxzPane;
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
import java.util.Iterator;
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

/**
 * 客户产品关联性
 */
public final class Khcpxx extends MainPaneRoot implements PartialImportTask {

	private CpxxPane cpxxPane;
	private KhPane khxxPane;
	/**
	 * Composite key of a link row: index 0 is the customer code and index 1 the product code. The
	 * request maps and query filters below are built from these names.
	 */
	private static final String[] KEY = new String[] { "khdm", "cpdm" };

	/** 构造客户产品关联性 */
	public Khcpxx() {
		// Inner joins, so a link whose product or customer row is missing never appears. The
		// default filter narrows products by category through b.wzlb.
		super(new Object[] { KEY[0], "g.jianc", KEY[1], "b.cpmc", "a.fbzl", "b.jldw", "dfqKcs", "待发数" }, "khcpxx a JOIN (SELECT cpbh,cpmc,jldw,wzlb FROM cpxx) b ON a.cpdm=b.cpbh JOIN khxx g on a.khdm=g.dm", new boolean[] {
				false, true, false, true, false, true }, null);
		setCatalog(Catalog.YEWU_BASE);
		setOpr(7);
		mainTable.setVisibleRowCount(35);
		cmdText[1] = "添加(Z)";
		cmdText[3] = "剔除(S)";
		defaultFilter = ClientUtil.appendBglbFilter("", "b.wzlb");
		orderFilter = "ORDER BY 2,4,3"; //根据客户简称、产品名称、产品编号排序
	}

	/**
	 * Embedded form used under a customer pane: fewer columns, buttons on top, five visible rows.
	 * Setting khxxPane makes loadData filter by customer code.
	 */
	Khcpxx(final KhPane parent) {
		super(new Object[] { KEY[0], KEY[1], "c.cpmc", "a.dfkw", "dfqKcs", "待发数" }, "khcpxx a JOIN (SELECT cpbh,cpmc FROM cpxx) c ON a.cpdm=c.cpbh JOIN khxx g on a.khdm=g.dm", new boolean[] {
				true, true, false, true }, null);
		setCatalog(Catalog.YEWU_BASE);
		setOpr(Constant.OPR_MT_KHCPXX);
		buttonsPaneLocation = "North";
		mainTable.setVisibleRowCount(5);
		cmdText[1] = "添加产品(Z)";
		cmdText[3] = "剔除产品(X)";
		orderFilter = "ORDER BY 1,3"; //根据客户、产品排序
		khxxPane = parent;
	}

	/**
	 * A non-null x becomes an IN filter on the product code (cpxxPane set) or customer code
	 * (khxxPane set), e.g. x "K01" gives "khdm IN('K01')". A null x queries with an empty filter.
	 */
	public void loadData(final Object x) {
		if (cpxxPane != null)
			query(new QueryEvent(x != null ? "cpdm IN('" + x + "')" : ""));
		else if (khxxPane != null)
			query(new QueryEvent(x != null ? "khdm IN('" + x + "')" : ""));
		else
			super.loadData(x);
	}

	/** 如果显示指定的客户，则默认预设所选客户。 */
	protected void doAdd() {
		// The new-entry pane's customer is preset from this pane's selected row first, and
		// otherwise from the parent customer pane's selection.
		if (cpxxPane == null) {
			final InsertPane p = new InsertPane();
			p.setMainPane(this);
			p.showDialog(getInsertTitle(), false);
			if (getSelectedRow() >= 0)
				p.kh.setCode((String) getValueAtSelected(KEY[0]));
			else if (khxxPane != null && khxxPane.getSelectedRow() >= 0)
				p.kh.setCode((String) khxxPane.getValueAtSelected("dm"));
		} else if (cpxxPane.getSelectedRow() >= 0) {
			final String cpbh = (String) cpxxPane.getValueAtSelected("cpbh");
			final CustomerChooseComponent ccc = new CustomerChooseComponent();
			// Only customers not yet linked to this product are offered, so the chooser cannot
			// produce a duplicate pair. The product code is quoted with quoteLiteral.
			ccc.setMandatoryFilter("dm NOT IN(SELECT khdm FROM khcpxx WHERE cpdm='" + quoteLiteral(cpbh) + "')");
			String khdm = null;
			final int option = JOptionPane.showOptionDialog(this, ccc.getCodeAndNameFields(), "选择" + getString("khdm"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
			if (option != JOptionPane.OK_OPTION)
				return;

			khdm = ccc.getCodeField().getText().trim();
			if (!ClientUtil.isNull(khdm)) {
				final Map d = new HashMap();
				// Operation 1 takes a list of product codes under KEY[1], the same shape
				// InsertPane sends from its ticked rows, so a single product is wrapped in a
				// one-element list.
				List cpdms = new ArrayList(1);
				cpdms.add(cpbh);
				d.put(KEY[0], khdm);
				d.put(KEY[1], cpdms);
				boolean ok = request(1, new Object[] { d });
				if (ok) {
					query(new QueryEvent(KEY[1] + "='" + quoteLiteral(cpbh) + "'"));
				}
			}
		}
	}

	/** 将文本转为SQL字符串常量的内容（单引号加倍）。 */
	private static String quoteLiteral(final String s) {
		// Doubles single quotes, so "O'Neil" becomes "O''Neil". Null passes through unchanged.
		return s == null ? null : s.replace("'", "''");
	}

	protected void doModify() {
		final UPane p = new UPane();
		p.setMainPane(this);
		p.init(MainPaneHelper.constructSelectedRow(this)); // 只修改所选的第一行
		p.showDialog(getUpdateTitle(), false);
	}

	protected void doDelete() {
		if (!ZCFixPanel.isSure(this, getDeleteTitle()))
			return;
		final Map d = new HashMap();
		// Both key values of the selected row identify the link. The local row is removed only
		// after operation 3 succeeds.
		for (final String k : KEY)
			d.put(k, getValueAtSelected(k));
		if (request(3, new Object[] { d }))
			deleteSelectedRow();
	}

	protected QueryPane getQueryPane() {
		final QueryPane qp = new QueryPane();
		QueryItem qi = new QueryItem(getString("khdm"), new JTextField(10), "a.khdm", (byte) 0);
		qi.setHasNullValue(false);
		qp.addQueryItem(qi);
		qi = new QueryItem(getString("cpmc"), new JTextField(10), "b.cpmc", 3, 3);
		qi.setHasNullValue(false);
		qp.addQueryItem(qi, true);
		// 客户名称
		qi = new QueryItem(getString("jianc"), new FilterComp(new ComboItem[] { FilterComp.BOTH_LIKE, FilterComp.EQUAL, FilterComp.RIGHT_LIKE }), "(g.jianc{0} OR g.zjm{0})", (byte) 1);
		qi.setGridWidth(3);
		qp.addQueryItem(qi);
		// 产品编号
		qi = new QueryItem(getString("cpbh"), new FilterComp(new ComboItem[] { FilterComp.RIGHT_LIKE, FilterComp.EQUAL, FilterComp.BOTH_LIKE }), "b.cpbh", (byte) 1);
		qi.setGridWidth(3);
		qp.addQueryItem(qi);
		qi = new QueryItem(getString("wzlb"), ObjectFactory.createWzlbComboBox(), "b.wzlb", (byte) 1);
		qp.addQueryItem(qi, 0);
		return qp;
	}

	/**
	 * Adding pane. getNewData is unused here, because saving goes through autoSave with the ticked
	 * product list.
	 */
	class InsertPane extends EditPaneRoot {

		private final CustomerChooseComponent kh = new CustomerChooseComponent();
		private CpxxPane cp;

		protected Object getNewData() {
			return null;
		}

		/** 设置客户信息面板 */
		protected JPanel jbInit(final AbstractButton cmdSave) {
			final ZCFixPanel c = new ZCFixPanel();
			// 先处理客户
			c.addComToModel(new JLabel(Khcpxx.this.getString("khdm")));
			c.addComToModel(kh.getCodeAndNameFields());
			c.newLine();
			// 产品
			c.addComToModel(new JLabel(Khcpxx.this.getString(KEY[1])));
			// Offers only products with sfyx=1, further limited by category via appendBglbFilter.
			String filter = "sfyx=1";
			filter = ClientUtil.appendBglbFilter(filter, "wzlb");
			cp = new CpxxPane(filter, true);
			c.addComToModel(cp, 2, 1, 1);
			cp.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.blue), "所供产品"));
			// textfield组
			new TextFieldGroup(kh.getNameField(), cmdSave);
			// A click on a product row raises the "xwl" command handled in actionPerformed.
			cp.getMainTable().addMouseListener(new TableClickListener(this, "xwl"));
			return c.getSubPane();
		}

		public void actionPerformed(final ActionEvent e) {
			if ("xwl".equals(e.getActionCommand())) {
				final int row = cp.getSelectedRow();
				// A click ticks the row's column "0" if it is unticked, then saves every ticked
				// product. On success the clicked row leaves the list. On failure that row is set
				// back to "0".
				if (cp.getValueAt(row, "0").equals("0")) {
					cp.setValueAt("1", row, "0");
				}
				if (autoSave()) {
					cp.deleteSelectedRow();
				} else {
					cp.setValueAt("0", row, "0");
				}
			} else
				super.actionPerformed(e);
		}

		/**
		 * Refuses when nothing is ticked, or stops at the first ticked product already linked to
		 * this customer. Otherwise it sends operation 1 with the customer code and the whole
		 * ticked list.
		 */
		private boolean autoSave() {
			final List ids = cp.getCheckIDs();
			final String khdm = kh.getCodeField().getText();
			if (ids.size() > 0) {
				for (final Iterator cpdms = ids.iterator(); cpdms.hasNext();) {
					final String cpdm = (String) cpdms.next();

					// 检测记录是否存在
					if (ClientUtil.checkHasAnyRecord("SELECT 2 FROM khcpxx WHERE khdm=? AND cpdm=?", new Object[] { khdm, cpdm })) {
						ZCFixPanel.showMessageDialog(this, "对应关系已经存在，请检查！\n重复产品为: " + cpdm, JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
			} else {
				ZCFixPanel.showMessageDialog(this, "未勾选任何记录");
				return false;
			}
			final Map d = new HashMap();
			d.put(KEY[0], khdm);
			d.put(KEY[1], ids);
			boolean ok = Khcpxx.this.request(1, new Object[] { d });
			if (ok) {
				// On success the outer pane is requeried to show this customer's links.
				Khcpxx.this.query(new QueryEvent(KEY[0] + "='" + quoteLiteral(khdm) + "'"));
			}
			return ok;
		}

		/**
		 * Always returns false. After a successful save the customer code field is selected and
		 * focused, ready for the next customer.
		 */
		public boolean save(final AbstractButton cmdSave) {
			if (autoSave()) {
				kh.getCodeField().selectAll();
				kh.getCodeField().requestFocus();
			}
			return false;
		}
	}

	/** 修改面板。 */
	class UPane extends EditPaneRoot {

		/**
		 * Helper bound to the outer pane that shows and collects the labelled fields below against
		 * the row map.
		 */
		private final EditPaneHelper eph = new EditPaneHelper(Khcpxx.this);

		UPane() {
		}

		protected void init(final Object d) {
			super.init(d);
			final Map<String, String> old = (Map<String, String>) d;
			eph.showFieldsValue(old);
		}

		protected Object getNewData() {
			final Map nw = new HashMap();
			final Map old = (Map) param;
			eph.fetchFieldsValue(nw);
			// save treats an empty result map as no change and returns without any request.
			ClientUtil.removeEqualItems(nw, old);
			return nw;
		}

		protected JPanel jbInit(final AbstractButton cmdSave) {
			final ZCFixPanel c = new ZCFixPanel();

			// Integer fields enforce their own ranges, e.g. pack quantity 1–9999999 and boxes per
			// pallet 1–9999. txt库存量 is reused for the four stock fields.
			JTextField txt包装量 = new ZCIntTextField(1L, 9999999L, 8);
			eph.addFieldInput(c, "包装量", txt包装量, 1, false);
			c.newLine();

			JTextField txt每托盘箱数 = new ZCIntTextField(1L, 9999L, 5);
			eph.addFieldInput(c, "每托盘箱数", txt每托盘箱数, 1, false);
			c.newLine();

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

			c.getSubPane().setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

			new TextFieldGroup(txt包装量, cmdSave);
			return c.getSubPane();
		}

		/**
		 * The upper limit must be strictly greater than the lower. If only one of the pair was
		 * edited, the other is taken from the old row. For example, 最高库存 changed to 50 with 紧急报警库存
		 * still 80 fails, and so does 80 against 80. A missing or empty value skips the check.
		 */
		private boolean 检查上下限值(final Map<String, String> d, final Map<String, String> old, final String 上限字段, final String 下限字段) {
			// 如果上下限有一个未改，则取原值进行下列检测。
			String sx = d.get(上限字段);
			String xx = d.get(下限字段);
			if (sx != null && xx == null)
				xx = old.get(下限字段);
			else if (xx != null && sx == null)
				sx = old.get(上限字段);

			if (sx != null && sx.length() > 0 && xx != null && xx.length() > 0 && ClientUtil.intValue(sx) <= ClientUtil.intValue(xx)) {
				ZCFixPanel.showMessageDialog(this, Khcpxx.this.getString(上限字段) + " 必须大于 " + Khcpxx.this.getString(下限字段), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		}

		public boolean save(final AbstractButton cmdSave) {
			final Map<String, String> d = (Map) getNewData();
			final Map<String, String> old = (Map<String, String>) param;

			// 如果未修改
			if (d.size() == 0)
				return true;

			// 进行上下限检测
			if (!检查上下限值(d, old, "最高库存", "紧急报警库存"))
				return false;
			// Second pair: 安全库存 must exceed 补货点库存.
			if (!检查上下限值(d, old, "安全库存", "补货点库存"))
				return false;

			// 所选行
			int[] updatedRows = Khcpxx.this.getSelectedRows();
			ObjectFromServlet ofs = null;

			// 逐一更新；如果发生错误，不再进行下一次发送
			for (int i = updatedRows.length - 1; i >= 0; i--) {
				int row = updatedRows[i];
				d.put(KEY[0], (String) Khcpxx.this.getValueAt(row, KEY[0]));
				d.put(KEY[1], (String) Khcpxx.this.getValueAt(row, KEY[1]));
				ofs = Khcpxx.this.commitRequest(2, new Object[] { d });
				if (!SecureAccesser.isSuccess(ofs, this)) // 创建错误对话框，或尝试处理错误
					break;
				else
					// 远程调用成功
					MainPaneHelper.updateRow(Khcpxx.this, d, row);
			}
			return ofs.isSuccess();
		}

	}

	protected Action[] getOtherCommands() {
		// The string names the method on this pane to call, matching updateKwbh and 批量更新 below, so
		// a rename must keep them in step.
		final Action xgkw = new MethodCallAction("设定库位(K)", this, "updateKwbh");
		xgkw.setEnabled(false);
		final Action 批量更新 = new MethodCallAction("批量更新", this, "批量更新");
		return new Action[] { xgkw, 批量更新 };
	}

	public void updateKwbh(final ZCAction action) {
		final XgkwPane pane = new XgkwPane();
		// The dialog is seeded with the selected row, whose dfkw value becomes the old location.
		final Map kw = MainPaneHelper.constructSelectedRow(this);
		pane.init(kw);
		EditPaneRoot.showDefaultDialog(this, "更改限定存放库位", true, pane);
	}

	/** 更新客户产品关联性的库位 */
	class XgkwPane extends EditPaneRoot {

		private final JTextField txtNdfkw = new JTextField(10);
		private final JTextField txtOdfkw = ObjectFactory.createReadableField(10);

		protected Object getNewData() {
			return null;
		}

		protected void init(final Object param) {
			super.init(param);
			final Map old = (Map) param;
			txtOdfkw.setText((String) old.get("dfkw"));
			txtNdfkw.setText(txtOdfkw.getText());
		}

		protected JPanel jbInit(final AbstractButton cmdSave) {
			final ZCFixPanel fp = new ZCFixPanel();
			fp.addComToModel(new JLabel("原" + Khcpxx.this.getString("dfkw")));
			fp.addComToModel(txtOdfkw);

			fp.addComToModel(new JLabel("新" + Khcpxx.this.getString("dfkw")));
			txtNdfkw.setName("dfkw");
			fp.addComToModel(txtNdfkw);
			// The location picker on the new field is given "xnkw=2", the same class of location
			// save accepts.
			txtNdfkw.addMouseListener(new KwxzPane(txtNdfkw, "2", "xnkw=2"));

			new TextFieldGroup(new JComponent[] { txtNdfkw }, cmdSave);
			return fp.getSubPane();
		}

		public boolean save(final AbstractButton cmdSave) {
			ObjectFromServlet ofs = null;
			final String ndfkw = txtNdfkw.getText().trim();
			final String odfkw = txtOdfkw.getText();
			// A non-empty location must exist in kwjbxx as active (sfyx=1), have xnkw=2, and have
			// zlzt '2' or null. An empty entry passes and, if the old value was non-empty, is sent
			// as an empty location.
			if (ndfkw.length() > 0 && !ClientUtil.checkHasAnyRecord("SELECT 2 FROM kwjbxx WHERE kwbh=? AND sfyx=1 AND xnkw=2 AND (zlzt='2' OR zlzt IS NULL)", ndfkw)) {
				ZCFixPanel.showMessageDialog(this, Khcpxx.this.getString("dfkw") + " 输入有误", JOptionPane.ERROR_MESSAGE);
			} else {
				// 如果未进行修改
				final Map d = new HashMap();
				if (!ndfkw.equals(odfkw))
					d.put("dfkw", ndfkw);
				if (d.size() == 0)
					return true;

				int[] updatedRows = Khcpxx.this.getSelectedRows();
				// With several rows selected the user confirms a bulk change. Answering no limits
				// the update to the first selected row.
				if (updatedRows.length > 1) {
					if (!ZCFixPanel.isSure(this, "你选中了多行记录，是否批量修改这些记录？\n" + "修改的内容仅为您变更过的部分，修改的字段个数为 " + d.size() + "\n如果选择 否 ，则只修改首个选中的记录"))
						updatedRows = new int[] { Khcpxx.this.getSelectedRow() };
				}

				// 逐一更新；如果发生错误，不再进行下一次发送
				for (int i = updatedRows.length - 1; i >= 0; i--) {
					int row = updatedRows[i];
					d.put(KEY[0], Khcpxx.this.getValueAt(row, KEY[0]));
					d.put(KEY[1], Khcpxx.this.getValueAt(row, KEY[1]));
					// Operation 10 per row in reverse selection order, stopping at the first
					// failure. Rows that succeed are updated in the table.
					ofs = Khcpxx.this.commitRequest(10, new Object[] { d });
					if (!SecureAccesser.isSuccess(ofs, this)) // 创建错误对话框，或尝试处理错误
						break;
					else
						// 远程调用成功
						MainPaneHelper.updateRow(Khcpxx.this, d, row);
				}
				return ofs.isSuccess();
			}
			// Reached only after the invalid-location message, so the dialog's save reports
			// failure.
			return false;
		}
	}

	/**
	 * Created on first use by 批量更新 and reused afterwards.
	 */
	private DataImportPane importPane;

	public void 批量更新(final ZCAction action) {
		if (importPane == null) {
			final Map keys = DataImportPane.createEmptyMap();
			keys.put(getString(KEY[0]), KEY[0]);
			keys.put(getString(KEY[1]), KEY[1]);
			final Map columnFieldMap = DataImportPane.createEmptyMap();
			final TableColumnModel tcm = mainTable.getColumnModel();
			// Import columns map display names to field identifiers of the current table. Both key
			// columns, which go in the separate key map, and the name columns cpmc and jianc are
			// left out.
			for (int i = 0; i < tcm.getColumnCount(); i++) {
				final TableColumn tc = tcm.getColumn(i);
				final String field = (String) tc.getIdentifier();
				if (!KEY[0].equals(field) && !KEY[1].equals(field) && !"cpmc".equals(field) && !"jianc".equals(field))
					columnFieldMap.put(getString(field), field);
			}
			importPane = new DataImportPane(this, keys, columnFieldMap, null);
			importPane.不允许选择行范围();
		}
		ZCFixPanel.showWithDialog(this, action.getName(), false, importPane);
	}

	public void notifyImportBegin(final int cntRowsToImport) { /* 不用理睬 */
	}

	/**
	 * The reload is queued on the Swing event thread and uses a null argument, so it follows
	 * loadData's unfiltered path.
	 */
	public void notifyImportEnd(final boolean ok, final int realRowsCountImported) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				loadData(null);
			}
		});
	}

	public ErrLineInfo[] startImportData(final String[] tableFields, final List data, final boolean ignoreError) {
		// Operation 6 receives the field names, the row data and the ignore-error flag. A failed
		// call is turned into an IllegalStateException carrying the returned value's text. On
		// success the returned value is the array of error-line details.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(), 6, new Object[] { tableFields, data, ignoreError ? Boolean.TRUE : Boolean.FALSE });
		if (!ofs.isSuccess()) {
			// 记录传输已成功，但程序内部出现故障，无法执行数据更新操作操作
			throw new IllegalStateException(String.valueOf(ofs.getReturnedValue()));
		}
		return (ErrLineInfo[]) ofs.getReturnedValue();
	}
}
