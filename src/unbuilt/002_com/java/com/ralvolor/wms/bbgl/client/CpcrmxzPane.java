/*
 * Defines a detail report of inbound and outbound records from cpcrmxz_v, joined to gysxx for the
 * short name. Rows are sorted by cpbh, then rq descending, then lx, with automatic sums on srsl
 * and fcsl. The sum support is kept in a field because doRefresh lets the user choose one visible
 * column to subtotal by, or clear it. getQueryPane builds a status filter whose chosen value is a
 * ready SQL condition, together with filters that depend on column visibility. Double-clicking a
 * dh cell opens the linked document module chosen from the row's lx text.
 */
package com.ralvolor.wms.bbgl.client;

import com.usun.swing.table.TableSumSupport;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.MultiComboBox;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.ExtraCondition2;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class CpcrmxzPane extends ReportPane {
	private final ZCRenderer rdrLx;
	/**
	 * Retained after construction because doRefresh reads and replaces its sum-for columns.
	 */
	private final TableSumSupport tss;

	public CpcrmxzPane() {
		super(new Object[] { "rq", "lx", "cpbh", "lpxx", "jianc gysjc", "cpmc",
				"cpgg1", "cpgg2", "cpgg3", "jldw", "srsl", "fcsl", "lyqx",
				"dh", "zt", "shsj" }, "cpcrmxz_v LEFT JOIN gysxx g ON lpxx=g.dm", true);
		orderFilter = "ORDER BY cpbh,rq DESC,lx";

		// With at most one id in the CRKDLX list, lx is hidden. The lx query filter later in
		// getQueryPane is then omitted as well.
		rdrLx = ObjectFactory.createDmMcRenderer("CRKDLX");
		if (rdrLx.getIds().length > 1) {
			setColumnRenderer("lx", rdrLx);
		} else {
			hideColumn("lx");
		}
		setColumnRenderer("zt", ObjectFactory.createDmMcRenderer("CRKDZT"));
		defaultFilter = ClientUtil.appendBgckFilter(
				ClientUtil.appendYhmFilter(
						ClientUtil.getMaterialTypeFilterOfMe(), "yhm"),
				"ckmc");

		tss = TableSumSupport.enableAutoSum(mainTableModel, new int[] {
				findColumn("srsl"), findColumn("fcsl") });
	}

	/** Lets the user choose the column that subtotals are grouped by. */
	@Override
	protected void doRefresh() {
		// Choices are column captions, not field names. rq is always offered, and the other
		// columns are offered only when visible.
		List<String> selectable = new ArrayList<String>();
		selectable.add(getString("rq"));
		if (!isHideColumn("lx")) {
			selectable.add(getString("lx"));
		}
		if (!isHideColumn("cpbh")) {
			selectable.add(getString("cpbh"));
		}
		if (!isHideColumn("cpmc")) {
			selectable.add(getString("cpmc"));
		}
		if (!isHideColumn("cpgg1")) {
			selectable.add(getString("cpgg1"));
		}

		// The current grouping is the first sum-for model column. With none set, the index is -1
		// and the preselected caption is an empty string.
		int selectedColumnIndex = tss.getSumForModelColumns().length > 0 ? tss
				.getSumForModelColumns()[0] : -1;
		String selected = selectedColumnIndex < 0 ? "" : mainTableModel
				.getColumnName(selectedColumnIndex);

		String nowSelected = (String) JOptionPane.showInputDialog(this,
				"选择需要进行小计处理的列。\n请对相应列做好排序。", getReportTitle(),
				JOptionPane.QUESTION_MESSAGE, null, selectable.toArray(),
				selected);
		// A cancelled dialog returns null and leaves the subtotal setting untouched.
		if (nowSelected == null)
			return;
		if (nowSelected != selected) {
			// The chosen caption is mapped back to a model column index. An index of -1 passes
			// null, which clears the sum-for columns.
			int modelIndex = "".equals(nowSelected) ? -1
					: mainTableModel.findColumn(nowSelected);
			tss.setSumForModelColumns(mainTableModel,
					modelIndex != -1 ? new int[] { modelIndex } : null);
		}
	}

	@Override
	protected com.solrinix.swing.query.QueryPane getQueryPane() {
		// Each value is a SQL condition on zt, paired with the label shown to the user. For
		// example, choosing the third label yields zt>=0.
		JComboBox cb = new ZCComboBox(new Object[] { "zt>0", "zt=0", "zt>=0" },
				new Object[] { "仅已审核部分", "仅未审核部分", "全部" });
		QueryItem item = new QueryItem("单据状态", cb, " ", (byte) 8);
		item.setSelected(true);
		// containsField is true and the two-argument getExtra returns the combo value unchanged,
		// so the selected expression itself becomes the condition. The description shown is that
		// same value.
		item.setExtra(new ExtraCondition2() {

			@Override
			public String getExtra(String value) {
				return null;
			}

			@Override
			public String getFilterDiscription(String field, String value) {
				return value;
			}

			@Override
			public String getExtra(String field, String value) {
				return value;
			}

			@Override
			public boolean containsField() {
				return true;
			}
		});
		qp.addQueryItem(item);
		// Filters sfrk to 1 or 0, chosen through the two labelled entries.
		item = new QueryItem("仅", new ZCComboBox(new Object[] { "1", "0" },
				new Object[] { "入库记录", "出库记录" }), "sfrk");
		qp.addQueryItem(item, true);
		item = createQueryItem(
				"dh",
				new FilterComp(new ComboItem[] { FilterComp.EQUAL,
						FilterComp.BOTH_LIKE, FilterComp.RIGHT_LIKE,
						FilterComp.LEFT_LIKE }), (byte) 0);
		qp.addQueryItem(item, true);
		item = createQueryItem("rq",
				ObjectFactory.getDefaultRangeDate(), (byte) 0);
		item.setGridWidth(3);
		item.setSelected(true);
		qp.addQueryItem(item);

		item = new QueryItem(createComboItems(new String[] { "lyqx" }),
				new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST,
						new JTextField(20)));
		item.setGridWidth(3);
		qp.addQueryItem(item, true);

		RangeIndxPane datePane = ObjectFactory.getDefaultRangeTime();
		item = createQueryItem("shsj", datePane, (byte) 0);
		item.setGridWidth(3);
		qp.addQueryItem(item);
		// The lx filter, when present, is added with true. The flag then starts at false for the
		// next item and alternates after each further optional item.
		boolean inline = true;
		if (rdrLx.getIds().length > 1) {
			item = createQueryItem("lx",
					new MultiComboBox(getString("lx"), rdrLx.getIdAndNames()),
					(byte) 4);
			qp.addQueryItem(item, inline);
			inline = false;
		}

		if (!isHideColumn("cpmc")) {
			qp.addQueryItem(
					item = new QueryItem(
							createComboItems(new String[] { "cpmc" }),
							new FilterComp(
									new ComboItem[] { FilterComp.BOTH_LIKE,
											FilterComp.RIGHT_LIKE,
											FilterComp.LEFT_LIKE },
									new JTextField(20))), inline);
			inline = !inline;

		}
		// wzlb is offered when the column is visible, or when the user holds more than one
		// authorized material type even if the column is hidden.
		if (!isHideColumn("wzlb")
				|| ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
			item = createQueryItem("wzlb",
					ObjectFactory.createWzlbMultiComboBox(getString("wzlb"),
							true), (byte) 4);
			qp.addQueryItem(item, inline);
			inline = !inline;

		}
		qp.addQueryItem(
				item = new QueryItem(createComboItems(new String[] { "cpbh" }), new FilterComp(
						new ComboItem[] { FilterComp.EQUAL,
								FilterComp.RIGHT_LIKE, FilterComp.BOTH_LIKE,
								FilterComp.LEFT_LIKE }, new JTextField(20))),
				inline);
		inline = !inline;
		if (!isHideColumn("cpgg1")) {
			qp.addQueryItem(
					item = new QueryItem(
							createComboItems(new String[] { "cpgg1" }),
							new FilterComp(
									new ComboItem[] { FilterComp.BOTH_LIKE,
											FilterComp.RIGHT_LIKE,
											FilterComp.LEFT_LIKE },
									new JTextField(20))), inline);
			inline = !inline;
		}
		if (!isHideColumn("cpgg3")) {
			qp.addQueryItem(
					item = new QueryItem(
							createComboItems(new String[] { "cpgg3" }),
							new FilterComp(
									new ComboItem[] { FilterComp.BOTH_LIKE,
											FilterComp.RIGHT_LIKE,
											FilterComp.LEFT_LIKE },
									new JTextField(20))), inline);
			inline = !inline;
		}
		// Visible cpgg2 and lpxx share one item with a field selector. No toggle follows because
		// this is the last item.
		ArrayList<String> others = new ArrayList<String>(3);
		if (!isHideColumn("cpgg2")) {
			others.add("cpgg2");
		}
		if (!isHideColumn("lpxx")) {
			others.add("lpxx");
		}
		if (others.size() > 0) {
			qp.addQueryItem(
					item = new QueryItem(createComboItems(others
							.toArray(new String[others.size()])),
							new FilterComp(
									FilterComp.TEXT_OPERATIONS_LIKE_FIRST,
									new JTextField(20))), inline);
		}
		return qp;
	}

	@Override
	protected boolean processDoubleClick(MouseEvent e) {
		// Only a double-click on the dh column is handled here. Any other column falls through to
		// the superclass.
		int clickedColumn = mainTable.getSelectedColumn();
		String field = "dh";
		if (clickedColumn == findColumn(field)) {
			int clickedRow = mainTable.getSelectedRow();
			String fieldValue = (String) mainTable.getValueAt(clickedRow,
					clickedColumn);
			// The displayed lx text decides both the target module and the field that is matched
			// there. Outbound types link on ckdh, while inbound types and any unmatched text link
			// on ysdh.
			String yy = (String) getShowValueAt(clickedRow, "lx");
			String title = new StringBuilder(String.valueOf(yy)).append("单据 ").append(
					fieldValue).append(" 信息").toString();
			String module;
			if (yy.equals("拉动出库")) {
				field = "ckdh";
				module = "10400002";
			} else if (yy.equals("其他出库")) {
				field = "ckdh";
				module = "10400011";
			} else if (yy.equals("不良品出库")) {
				field = "ckdh";
				module = "10400008";
			} else if (yy.equals("不良品入库")) {
				field = "ysdh";
				module = "10300009";
			} else if (yy.equals("进货入库")) {
				field = "ysdh";
				module = "10300004";
			} else {
				field = "ysdh";
				module = "10300011";
			}
			// If the module pane cannot be obtained, false is returned and no dialog is shown.
			// Otherwise its table is limited to two visible rows before the linked dialog opens.
			MainPaneRoot x = (MainPaneRoot) ClientUtil.getModulePane(module);
			if (x != null) {
				x.getMainTable().setVisibleRowCount(2);
				showLinkDataDialog(field, fieldValue, title, x);
				return true;
			}
			return false;
		}
		return super.processDoubleClick(e);
	}

}
