/*
 * Summarises quantities received and issued per product from cpcrmxz_v, bucketed by day, month,
 * quarter or year. The field list holds a {0} placeholder for the date expression. query fills it
 * from the selected period radio button and builds GROUP BY from the fields that appear as plain
 * columns. Hiding or showing a column rewrites its field as NULL or a MAX aggregate and requeries,
 * which keeps the grouping valid. doRefresh lets the user pick which column the running sums
 * subtotal on.
 */
package com.ralvolor.wms.bbgl.client;

import com.usun.swing.table.TableSumSupport;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.ExtraCondition2;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.FlowLayout;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * 报表：产品出入库汇总，按日、月、季或年汇总入库数量和发出数量。
 */
public class CpCrkZzPane extends ReportPane {
	public CpCrkZzPane() {
		// Descriptive columns are wrapped in MAX and quantities in SUM, so they need no GROUP BY
		// entry.
		super(new Object[]{"{0} rq","wzlb","cpbh","lx","MAX(cpmc)cpmc","MAX(jldw)jldw","SUM(srsl) srsl","SUM(fcsl) fcsl"},"cpcrmxz_v",true);
		ZCRenderer rdrLx=ObjectFactory.createDmMcRenderer("CRKDLX");
		// The type column only has a renderer when more than one code exists; otherwise it is
		// hidden.
		if(rdrLx.getIds().length>1)
			setColumnRenderer("lx", rdrLx);
		else
			hideColumn("lx");
	    defaultFilter=ClientUtil.appendBgckFilter(ClientUtil.getMaterialTypeFilterOfMe(),"ckmc");
		// tss is kept so doRefresh can later change the subtotal column.
		tss=TableSumSupport.enableAutoSum(mainTableModel, new int[]{findColumn("srsl"),findColumn("fcsl")});
	}
	/**
	 * The radio buttons' action commands, "" for day, month, quarter and year, are read by query
	 * to pick the date expression.
	 */
	final private ButtonGroup datePartGroup=new ButtonGroup();
	final private TableSumSupport tss;
	@Override
	protected void doRefresh() {
		List<String> selectable=new ArrayList<String>();
		selectable.add(getString("rq"));
		if(!isHideColumn("lx"))
		selectable.add(getString("lx"));
		if(!isHideColumn("cpbh"))
		selectable.add(getString("cpbh"));
		if(!isHideColumn("cpmc"))
		selectable.add(getString("cpmc"));
		if(!isHideColumn("cpgg1"))
		selectable.add(getString("cpgg1"));
		// The current choice is the first subtotal column's name, or "" when none is set.
		int selectedColumnIndex=tss.getSumForModelColumns().length>0?tss.getSumForModelColumns()[0]:-1;
		String selected=selectedColumnIndex<0?"":mainTableModel.getColumnName(selectedColumnIndex);
		String nowSelected=(String)JOptionPane.showInputDialog(this, "选择需要进行小计处理的列。\n请对相应列做好排序。",
				getReportTitle(), JOptionPane.QUESTION_MESSAGE, null
				, selectable.toArray(), selected);
		// Cancelling the dialog, or returning the current choice, leaves the subtotals unchanged.
		if(nowSelected==null||nowSelected==selected)//未选择
			return ;
		int modelIndex="".equals(nowSelected)?-1:mainTableModel.findColumn(nowSelected);
		// An index of -1 passes null, which clears the subtotal column.
		tss.setSumForModelColumns(mainTableModel,modelIndex!=-1?new int[]{modelIndex}:null);

	}
	@Override
	protected void initColumnRender() {
		if(findColumn("wzlb")>=0)
		setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
	}
	@Override
	protected QueryPane getQueryPane() {
		QueryItem item ;
		// The combo values are whole SQL conditions. The extra condition returns the chosen one,
		// e.g. zt>=0, as both the filter text and its description.
		JComboBox cb=new ZCComboBox(new Object[]{"zt>0","zt=0","zt>=0"},new Object[]{"仅已审核部分","仅未审核部分","全部"});
		item=new QueryItem("单据状态",cb," ",(byte) 8);
		item.setSelected(true);
		item.setExtra(new ExtraCondition2() {
			@Override
			public String getExtra(String valueSelected) {
				return null;
			}
			@Override
			public String getFilterDiscription(String field, String valueSelected) {
				return valueSelected;
			}
			@Override
			public String getExtra(String field, String valueSelected) {
				return valueSelected;
			}
			@Override
			public boolean containsField() {
				return true;
			}
		});
		qp.addQueryItem(item);
		JPanel dateRangePane = new JPanel(new FlowLayout(FlowLayout.LEADING, 1,0));
		JRadioButton cmdByDay,cmdByMonth,cmdByQuarter,cmdByYear;
		dateRangePane.add(cmdByDay=new JRadioButton("按日",true));
		dateRangePane.add(cmdByMonth=new JRadioButton("按月"));
		dateRangePane.add(cmdByQuarter=new JRadioButton("按季"));
		dateRangePane.add(cmdByYear=new JRadioButton("按年"));
		cmdByDay.setActionCommand("");
		cmdByMonth.setActionCommand("month");
		cmdByQuarter.setActionCommand("quarter");
		cmdByYear.setActionCommand("year");
		datePartGroup.add(cmdByDay);
		datePartGroup.add(cmdByMonth);
		datePartGroup.add(cmdByQuarter);
		datePartGroup.add(cmdByYear);
		item = new QueryItem("汇总周期", dateRangePane,"", 3);
		item.setSelected(true);
		// Not appended as a filter; query reads the period straight from datePartGroup.
		item.setAutoAppend(false);
		qp.addQueryItem(item,true);
		item = createQueryItem("rq",ObjectFactory.createDateRange(ObjectFactory.TYPE_BEGIN_DATE.CALL_TIME), (byte) 0);
		item.setGridWidth(3);
		item.setSelected(true);
		qp.addQueryItem(item);
		item=new QueryItem("仅", new ZCComboBox(new Object[]{"1","0"},new Object[]{"入库记录","出库记录"}), "sfrk");
		qp.addQueryItem(item);
		item = new QueryItem(createComboItems(new String[]{"lyqx"}), new FilterComp(
				FilterComp.TEXT_OPERATIONS_LIKE_FIRST, new JTextField(20)));
		item.setGridWidth(3);
		qp.addQueryItem(item, true);
		// inline flips after each added item, so each item gets the opposite flag to the one
		// before it, whichever optional items are present.
		boolean inline=false;
		if(!isHideColumn("wzlb")||ObjectFactory.hasMoreThenOneAuthorizedMaterialType()) {
			item = createQueryItem("wzlb", ObjectFactory
					.createWzlbMultiComboBox(getString("wzlb"),true), (byte) 0);
			qp.addQueryItem(item,inline);
			inline=!inline;
		}
		ComboItem[] lxs=ObjectFactory.getDmMc("CRKDLX");
		if(lxs!=null&&lxs.length>1) {
			item = createQueryItem("lx", new ZCComboBox(lxs), (byte) 0);
			qp.addQueryItem(item,inline);
			inline=!inline;
		}
		if(!isHideColumn("cpmc")) {
			qp.addQueryItem(item = new QueryItem(createComboItems(new String[]{"cpmc"}), 
					new FilterComp(new ComboItem[]{FilterComp.BOTH_LIKE,FilterComp.RIGHT_LIKE,FilterComp.LEFT_LIKE}, new JTextField(20))),inline);
			inline=!inline;
		}
		item = new QueryItem(createComboItems(new String[]{"cpbh"}), 
				new FilterComp(new ComboItem[]{FilterComp.EQUAL
						,FilterComp.RIGHT_LIKE
						,FilterComp.BOTH_LIKE,FilterComp.LEFT_LIKE}
				, new JTextField(20)));
		qp.addQueryItem(item,inline);
		inline=!inline;
		ArrayList<String> others=new ArrayList<String>(3);
		if(!isHideColumn("lpxx"))
			others.add("lpxx");
		if(others.size()>0){
			item = new QueryItem(createComboItems(others.toArray(new String[others.size()])), 
					new FilterComp(FilterComp.TEXT_OPERATIONS_LIKE_FIRST, new JTextField(20)));
			qp.addQueryItem(item,inline);
			inline=!inline;
		}
		item = new QueryItem(createComboItems(new String[]{"yhm"}), 
				new FilterComp(new ComboItem[]{FilterComp.EQUAL},ObjectFactory.createYhmField()));
		qp.addQueryItem(item,inline);
		return qp;
	}
	@Override
	protected void notifyColumnVisibilityChanged(String columnIdentifier,boolean toHide,boolean mandatory) {
		//合计字段无需改"NULL fcsl"等
		if("rq".equals(columnIdentifier)||columnIdentifier.endsWith("sl")) {
			return;
		}
		if(toHide) {
			replaceField(columnIdentifier, "NULL "+columnIdentifier);
		}else {
			String field=columnIdentifier;
			if(field.equals("cpmc")||field.equals("cpgg1")||field.equals("cpgg2")||field.equals("cpgg3")||field.equals("jldw"))
				field="MAX("+columnIdentifier+")"+columnIdentifier;
			replaceField(columnIdentifier, field);
		}
	}
	@Override
	protected void notifyColumnVisibilityChanged(int cntChanged) {
		// Requery so the rewritten field list takes effect.
		doQuery();
	}
	@Override
	public void query(QueryEvent e) {
		//拼接字段显示部分
		String dateFieldPart="rq";
		String groupPart=datePartGroup.getSelection().getActionCommand();
		if(groupPart.length()>0) {
			// The configured pattern gets the period as {0} and the column as {1}. Without a
			// pattern, month gives datepart(month,rq).
			String datePartFunction=ClientUtil.getConfig("DB.function.datepart");
			if(datePartFunction!=null&&datePartFunction.length()>0) {
				dateFieldPart=MessageFormat.format(datePartFunction, groupPart,"rq");
			}else {
				dateFieldPart="datepart("+groupPart+",rq)";
			}
		}
		// This local variable shadows the field, so the template keeps its {0} for the next query;
		// "{0} rq" becomes e.g. "datepart(month,rq) rq".
		String fieldList=MessageFormat.format(this.fieldList, dateFieldPart);
		String groupFilter = "GROUP BY "+dateFieldPart;
		String []availableGroupFields=new String[]{"wzlb","cpmc","cpbh","lpxx","txm","lx"};
		// 仅对以普通列形式出现在字段列表中的字段进行分组
		for(String field:availableGroupFields) {
			int index=fieldList.indexOf(field);
			// Only a field preceded by ',' or ')' counts as a plain column. In "MAX(cpmc)cpmc",
			// indexOf finds cpmc after '(' and skips it. In ",cpbh" it is grouped, and "NULL lpxx"
			// is skipped.
			if(index>0) {
				char charBefore=fieldList.charAt(index-1);
				if(charBefore==','||charBefore==')') {
					groupFilter+=","+field;
				}
			}
		}
		// Sorts by the first three select columns: the date expression, wzlb and cpbh.
		String orderFilter= "ORDER BY 1,2,3";
		if (defaultFilter != null) {
			e.appendFilter(defaultFilter);
	
		}
		//组装sql
		String sql = createSQLBy(new StringBuffer("SELECT ").append(fieldList), tableList,
				e.getFilter(), groupFilter, orderFilter);
		getQueryResult(sql);
	}
}
