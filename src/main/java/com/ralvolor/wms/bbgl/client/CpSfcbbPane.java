/*
 * Shows a product balance report from rpt_cpsfc in one of two modes, chosen by the radio buttons
 * built in getQueryPane. With the by-day button, query lists the stored rows under the user's
 * filter. With the summary button, query builds one SQL statement. It sums each product's
 * movements over the date range, takes the opening balance from the start date and the closing
 * balance from the end date for the chosen warehouse, and adds product details from cpxx. query
 * depends on getQueryPane having put buttons into datePartGroup first.
 */
package com.ralvolor.wms.bbgl.client;

import com.usun.swing.table.TableSumSupport;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class CpSfcbbPane extends ReportPane {

	/**
	 * Holds the two display-mode buttons; until getQueryPane adds them, getSelection returns null
	 * and query would fail.
	 */
	private final ButtonGroup datePartGroup = new ButtonGroup();
	private final RangeIndxPane dateRange = ObjectFactory.getDefaultRangeDate();
	private final JComboBox cbJsck = ObjectFactory.createrkckComBox();
	/**
	 * Its SQL condition alone limits the opening and closing balance subqueries, which ignore the
	 * rest of the user's filter.
	 */
	private final QueryItem qiJsck = new QueryItem("结算仓库", cbJsck, "ckmc", (byte) 0);

	public CpSfcbbPane() {
		super(new Object[] { "jsrq rq", "cpbh", "cpmc", "cpgg1", "cpgg2", "cpgg3",
				"jzl", "jldw",
				new ComboItem("sqjc", "上期结存"),
				new ComboItem("brsc", "本期 入库"),
				new ComboItem("brxs", "本期 出库"),
				new ComboItem("yk", "本期 盈亏"),
				new ComboItem("brjc", "本期结存数"),
				"jhj",
				new ComboItem("CAST(brjc*jhj AS NUMERIC(18,2)) bqjcje", "本期结存金额"),
			}, "", false);
		orderFilter = "ORDER BY cpmc,cpbh,1";
		defaultFilter = ClientUtil.getMaterialTypeFilterOfMe();
		// Every column from sqjc through the last one is numeric, so the loop runs down from the
		// last model index to sqjc's index.
		int numericColumnIndexBegin = getModelIndexColumn("sqjc");
		for (int i = mainTable.getColumnCount() - 1; i >= numericColumnIndexBegin; i--) {
			mainTableModel.setColumnClass(i, Number.class);
		}
		TableSumSupport.enableAutoSum(mainTableModel, new int[] {
				getModelIndexColumn("brsc"),
				getModelIndexColumn("brxs"),
				getModelIndexColumn("yk"),
				getModelIndexColumn("bqjcje"),
		});
	}

	@Override
	public void query(QueryEvent e) {
		if (defaultFilter != null) {
			e.appendFilter(defaultFilter);
		}
		String table = "rpt_cpsfc";
		// The by-day button's empty command selects the detail branch; the summary button's
		// "month" selects the aggregated one.
		String groupPart = datePartGroup.getSelection().getActionCommand();
		final String sql;
		if (groupPart.length() > 0) {
			String[] range = dateRange.getRange();
			String start = range[0], end = range[1];
			// A range with one end left blank collapses to that single value on both ends.
			if (ClientUtil.isNull(start)) {
				start = end;
			}
			if (ClientUtil.isNull(end)) {
				end = start;
			}
			String rangeStr = start;
			// Finds the length of the shared prefix; for start ABC12 and end ABC34 the loop stops
			// at i=3, so the label is ABC12～34, while equal ends leave just the start.
			int i;	// 简化范围显示，去掉结束日期与开始日期相同的前缀
			for (i = 0; i < start.length(); ++i) {
				if (start.charAt(i) != end.charAt(i)) {
					break;
				}
			}
			if (i < start.length()) {
				rangeStr += "～" + end.substring(i);
			}
			// 汇总本期数据，带“期间”列 'yymmdd~31' jsrq
			final String sumFieldList = toSqlLiteral(rangeStr) + " jsrq, cpbh,SUM(brsc)brsc,SUM(brxs)brxs,SUM(yk)yk";
			final String groupFilter = "GROUP BY cpbh";
			StringBuffer sb = new StringBuffer("SELECT ");
			// Movements are summed per cpbh under the user's filter; the join to cpxx exposes wzlb
			// so material-type conditions can resolve.
			final String subQuery_a = createSQLBy(sb.append(sumFieldList), table + " a LEFT JOIN (SELECT cpbh cp,wzlb FROM cpxx)b ON cpbh=cp", e.getFilter(), groupFilter, null);
			// Cutting back to 7 characters keeps the leading "SELECT " for the next subquery.
			sb.setLength(7);
			// 上期结存、本期结存
			final String ckFilter = "ckmc" + QueryPane.getSQLString(qiJsck);
			final String subQuery_b = createSQLBy(sb.append("cpbh cp,sqjc"), table, "jsrq=" + toSqlLiteral(start) + " AND " + ckFilter, null, null);
			sb.setLength(7);
			final String subQuery_c = createSQLBy(sb.append("cpbh cp,brjc"), table, "jsrq=" + toSqlLiteral(end) + " AND " + ckFilter, null, null);
			sb.setLength(7);
			final String subQuery_d = "SELECT cpbh cp, cpmc,cpgg1,cpgg2,cpgg3,jldw,jzl,jhj,wzlb FROM cpxx";
			sb.setLength(0); // 整理[再利用]StringBuffer
			// The FULL JOIN keeps products that have movements but no opening row, and the
			// reverse; later joins add closing balance and product details by cpbh.
			StringBuffer subQuery = sb.append("\n(\nSELECT * FROM (").append(subQuery_a).append(")a");
			subQuery.append("\nFULL JOIN(").append(subQuery_b).append(")b ON a.cpbh=b.cp\n)a");
			subQuery.append("\nLEFT JOIN(").append(subQuery_c).append(")c ON a.cpbh=c.cp");
			subQuery.append("\nLEFT JOIN(").append(subQuery_d).append(")d ON a.cpbh=d.cp");
			// The filter is empty here because it was already applied inside the movement
			// subquery.
			sql = createSQLBy(new StringBuffer("SELECT ").append(fieldList), subQuery.toString(), "", null, orderFilter);
		} else {
			// In by-day mode, rows come straight from the report table, joined to cpxx only for
			// wzlb.
			String subQuery = table + " a LEFT JOIN (SELECT cpbh cp,wzlb FROM cpxx)b ON cpbh=cp";
			sql = createSQLBy(new StringBuffer("SELECT ").append(fieldList), subQuery, e.getFilter(), null, orderFilter);
		}
		getQueryResult(sql);
	}

	/**
	 * Quotes a value for SQL by doubling embedded single quotes; a null value becomes the text
	 * null.
	 */
	private static String toSqlLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	@Override
	protected QueryPane getQueryPane() {
		QueryItem item = qiJsck;
		item.setSelected(true);
		qp.addQueryItem(item);
		item = new QueryItem("结算期间", dateRange, "jsrq", (byte) 0);
		item.setGridWidth(3);
		item.setSelected(true);
		qp.addQueryItem(item, true, 0);
		JPanel dateRangePane = new JPanel(new FlowLayout(FlowLayout.LEADING, 1, 0));
		AbstractButton cmdByDay, cmdByMonth;
		// The by-day button starts selected, so the detail branch runs until the user switches.
		dateRangePane.add(cmdByDay = new JRadioButton("逐日显示", true));
		dateRangePane.add(cmdByMonth = new JRadioButton("汇总显示"));
		cmdByDay.setActionCommand("");
		cmdByMonth.setActionCommand("month");
		datePartGroup.add(cmdByDay);
		datePartGroup.add(cmdByMonth);
		item = new QueryItem("", dateRangePane, "", 3);
		item.setSelected(true);
		item.setAutoAppend(false);
		qp.addQueryItem(item, true);
		boolean inline = false;
		// The material-type filter is offered when its column is visible or the user may see more
		// than one material type.
		if (!isHideColumn("wzlb") || ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
			item = createQueryItem("wzlb",
					ObjectFactory.createWzlbMultiComboBox(getString("wzlb"), true), (byte) 4);
			qp.addQueryItem(item);
			inline = true;
		}
		if (!isHideColumn("cpmc")) {
			// 产品名称：模糊，右，左
			item = createQueryItem("cpmc",
					new FilterComp(new ComboItem[] {
							FilterComp.BOTH_LIKE,
							FilterComp.RIGHT_LIKE,
							FilterComp.LEFT_LIKE
					}, new JTextField(20)), (byte) 0, 3);
			qp.addQueryItem(item, inline);
			inline = false;
		}
		// 编号
		item = createQueryItem("cpbh", new JTextField(60), (byte) 4, 9);
		qp.addQueryItem(item);
		// 须统计一次，如果本期没数据，需要到仓库模块结算后才有数据
		final JLabel lblTip = new JLabel();
		qp.addComponent(lblTip, 8, 1, false, 2);
		Object selectedItem = cbJsck.getSelectedItem();
		// Reads zjjsr for the warehouse selected at build time; with no row or an empty value a
		// red tip is shown, otherwise both range ends are preset to that value.
		Map<String, String> jsxx = ClientUtil.getSingleRow("SELECT zjjsr FROM ckxx WHERE dm=?", selectedItem);
		if (jsxx == null || "".equals(jsxx.get("zjjsr"))) {
			lblTip.setText("只有做过 库存结算 操作后，该报表才有数据");
			lblTip.setForeground(Color.red);
		} else {
			dateRange.setValue(new String[] { jsxx.get("zjjsr"), jsxx.get("zjjsr") });
		}
		return qp;
	}

}
