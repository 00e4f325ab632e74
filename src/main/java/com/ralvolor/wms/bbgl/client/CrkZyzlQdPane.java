/*
 * Defines a grouped report over v_report_crkzyzl, left-joined to gysxx on lpxx, with plain columns
 * listed in GROUP BY and the rest collapsed by MAX, MIN or SUM. The constructor configures
 * sorting, grouping, cell renderers, the user-scoped default filter and automatic sums of srsl and
 * fcsl. getQueryPane then adds filter items to the inherited qp. Items depend on which columns are
 * present or visible, so the query form changes with the column setup. The lx column and its
 * filter appear only when the CRKZLLX code list has more than one entry.
 */
package com.ralvolor.wms.bbgl.client;

import com.usun.swing.table.TableSumSupport;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.MultiComboBox;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.util.ArrayList;

import javax.swing.JTextField;

public class CrkZyzlQdPane extends ReportPane {
	private final ZCRenderer rdrLx;

	public CrkZyzlQdPane() {
		// Aggregated entries carry an alias after the expression, such as SUM(srsl)srsl, so later
		// lookups like findColumn("srsl") can find them by that alias.
		super(new Object[] { "cpbh", "MAX(wcsj)wcsj", "zlbh", "kwbh", "tpbh",
				"zlzt instStatus", "SUM(srsl)srsl", "SUM(fcsl)fcsl", "dh",
				"djzt", "lx", "MIN(rq)rq", "MAX(kcbz)kcbz", "MIN(kc_rksj)rksj" },
				"v_report_crkzyzl LEFT JOIN "
						+ "(SELECT dm,jianc gysjc FROM gysxx)t ON lpxx=dm", false);
		orderFilter = "ORDER BY zlbh";
		// Every non-aggregated select column must appear here. zlzt is grouped by its source name
		// even though it is selected under the alias instStatus.
		groupFilter = "GROUP BY cpbh,zlbh,kwbh,tpbh,zlzt,dh,djzt,lx";

		rdrLx = ObjectFactory.createDmMcRenderer("CRKZLLX");
		// A code list with zero or one id makes lx carry no distinction, so the column is hidden.
		// getQueryPane checks the same condition before adding an lx filter.
		if (rdrLx.getIds().length > 1) {
			setColumnRenderer("lx", rdrLx);
		} else {
			hideColumn("lx");
		}
		setColumnRenderer("djzt", ObjectFactory.createRkztRenderer());
		setColumnRenderer("instStatus", ObjectFactory.createZtRenderer());
		// The material-type filter is extended first with the yhm condition and then with the ckmc
		// condition, each call wrapping the previous result.
		defaultFilter = ClientUtil.appendBgckFilter(
				ClientUtil.appendYhmFilter(
						ClientUtil.getMaterialTypeFilterOfMe(), "yhm"),
				"ckmc");
		// Sums are maintained for the two quantity columns, located by their aliases after the
		// column model is built.
		TableSumSupport.enableAutoSum(mainTableModel, new int[] {
				findColumn("srsl"), findColumn("fcsl") });
		setColumnRenderer("zt", ObjectFactory.createRkztRenderer());
	}

	@Override
	protected com.solrinix.swing.query.QueryPane getQueryPane() {
		qp.addQueryItem(new QueryItem(createComboItems(new String[] { "dh" }), new FilterComp(
				new ComboItem[] { FilterComp.BOTH_LIKE, FilterComp.EQUAL,
						FilterComp.LEFT_LIKE, FilterComp.RIGHT_LIKE },
				new JTextField(20))));
		// Same test as in the constructor, so no lx filter is offered when the column is hidden.
		if (rdrLx.getIds().length > 1) {
			qp.addQueryItem(createQueryItem("lx",
					new MultiComboBox(getString("lx"), rdrLx.getIdAndNames()),
					(byte) 4), true);
		}

		// rq gets a date range selected by default. The trailing 3 is passed to createQueryItem
		// alongside the byte argument.
		QueryItem item = createQueryItem(
				"rq",
				ObjectFactory
						.createDateRange(ObjectFactory.TYPE_BEGIN_DATE.CALL_TIME),
				(byte) 0, 3);
		item.setDefaultSelected(true);
		qp.addQueryItem(item);

		qp.addQueryItem(new QueryItem(createComboItems(new String[] { "kwbh" }), new FilterComp(
				new ComboItem[] { FilterComp.EQUAL, FilterComp.RIGHT_LIKE,
						FilterComp.LEFT_LIKE, FilterComp.GE }, new JTextField(
						20))), true);
		RangeIndxPane datePane = ObjectFactory.getDefaultRangeTime();
		item = createQueryItem("wcsj", datePane, (byte) 0, 3);
		qp.addQueryItem(item);
		// The flag flips after each optional item is added, so the following items keep
		// alternating the second argument to addQueryItem whichever optional items were skipped.
		boolean inline = true;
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

		qp.addQueryItem(
				item = new QueryItem(createComboItems(new String[] { "cpbh" }), new FilterComp(
						new ComboItem[] { FilterComp.EQUAL,
								FilterComp.RIGHT_LIKE, FilterComp.BOTH_LIKE,
								FilterComp.LEFT_LIKE }, new JTextField(20))),
				inline);
		inline = !inline;
		if (findColumn("cpgg2") >= 0 && !isHideColumn("cpgg1")) {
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
		// Up to three optional text columns share one query item whose field combo lists only
		// those that exist and are visible. When none qualify, the item is skipped entirely.
		ArrayList<String> others = new ArrayList<String>(3);
		if (findColumn("cpgg3") >= 0 && !isHideColumn("cpgg3")) {
			others.add("cpgg3");
		}
		if (findColumn("cpgg2") >= 0 && !isHideColumn("cpgg2")) {
			others.add("cpgg2");
		}
		if (findColumn("lpxx") >= 0 && !isHideColumn("lpxx")) {
			others.add("lpxx");
		}
		if (others.size() > 0) {
			qp.addQueryItem(
					item = new QueryItem(createComboItems(others
							.toArray(new String[others.size()])),
							new FilterComp(
									FilterComp.TEXT_OPERATIONS_LIKE_FIRST,
									new JTextField(20))), inline);
			inline = !inline;
		}
		// tpbh is added last and receives whatever inline value the preceding toggles left.
		item = createQueryItem("tpbh", new FilterComp(new ComboItem[] {
				FilterComp.EQUAL, FilterComp.LEFT_LIKE }),
				(byte) 0);
		qp.addQueryItem(item, inline);
		return qp;
	}

}
