/*
 * Builds a stock alert report that lists active products whose current stock breaks a chosen
 * limit. The constructor fixes the SQL source, getQueryPane builds the controls, and doQuery reads
 * those controls to rewrite the deviation column, reorder columns and add a filter before
 * querying. The shared renderer switches between plain and percent display on each query.
 */
package com.ralvolor.wms.bbgl.client;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.FlowLayout;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * 库存告警
 */
public class KclYjPane extends ReportPane {

	private QueryItem qiStockID;

	private JComboBox cbCompareMethod;

	private JRadioButton chkQuantity, chkRatio;

	private JTextField txtValue;

	private final FormattedRenderer compareResultRenderer = new FormattedRenderer();

	private final static String compareLabel = "偏差量";

	public KclYjPane() {
		super(new Object[] { "cpbh", "cpmc", "cpgg1", "cpgg2", "cpgg3",
				"jldw", "kcxx", "kcsx", "aqkc",
				new ComboItem("dqkcl", "当前库存量"), compareLabel }, "", false);

		orderFilter = "ORDER BY cpbh";

		if (ObjectFactory.hasMoreThenOneAuthorizedMaterialType())
			setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
		else
			hideColumn("wzlb");
		
		defaultFilter = ClientUtil.appendBglbFilter("", "wzlb");
		String stockFilter = ClientUtil.appendBgckFilter("", "ckmc");
		// Sums quantity per product over records with zlzt>0, narrowed by the stock filter when it
		// is non-empty. The right join keeps active products with no stock, whose dqkcl is null,
		// which is why the compare expressions wrap it in ISNULL(...,0).
		tableList = "(SELECT cpbh cpid,SUM(sl) dqkcl FROM cpkcxx WHERE zlzt>0";
		if (stockFilter.length() > 0)
			tableList += " AND " + stockFilter;
		tableList += "\nGROUP BY cpbh) kc RIGHT JOIN (SELECT * FROM cpxx WHERE sfyx=1) C ON kc.cpid=C.cpbh";

		compareResultRenderer.setHorizontalAlignment(SwingConstants.TRAILING);
		setColumnRenderer(compareLabel, compareResultRenderer);
	}

	@Override
	public void doQuery() {
		String kcslField = (String) cbCompareMethod.getSelectedItem();
		String kcslFilter = kcslField;

		// 获得比较列名
		int index1 = kcslField.indexOf("dqkcl"), index2 = kcslField
				.indexOf('-');
		String compareField;
		if (index2 > index1)
			compareField = kcslField.substring(index2 + 1);
		else
			compareField = kcslField.substring(0, index2);

		// 计算过滤字串
		String value = txtValue.getText();
		// An empty box falls back to a minimum deviation of 1.
		if (value.length() == 0)
			value = "1";
		if (chkQuantity.isSelected()) {
			kcslFilter += ">=" + value;
			compareResultRenderer.format = null;
		} else {
			// In percent mode the deviation must reach value percent of the limit, e.g. 20 gives
			// aqkc-ISNULL(dqkcl,0)>=20*0.01*aqkc. NULLIF turns a zero limit into null instead of a
			// division by zero.
			kcslFilter += ">=" + value + "*0.01*" + compareField;
			kcslField = "CAST(100.0*(" + kcslField + ")/NULLIF(" + compareField
					+ ",0) AS NUMERIC(10,1))";
			if (percentFormat == null)
				percentFormat = new MessageFormat("{0}%");
			compareResultRenderer.format = percentFormat;
		}

		// 1，将compareField字段紧跟在库存量列之前 2，附加计算偏差量字段sql表达式
		int index4 = findColumn(compareField), index3 = findColumn("dqkcl");
		// Puts the limit column directly left of the current stock column, unless it is already
		// there.
		if (index3 - index4 != 1)
			mainTable.moveColumn(index4, index3 - 1);
		index3 = fieldList.indexOf("dqkcl");
		// Cuts fieldList one character past the first dqkcl and appends the deviation expression,
		// so the trailing column is rebuilt on each query rather than accumulating.
		fieldList = fieldList.substring(0, index3 + "dqkcl".length() + 1)
				+ kcslField;

		// 翻页查询
		QueryEvent qe = new QueryEvent(qp.getFilter());
		qe.appendFilter(kcslFilter);
		query(qe);
	}

	/**
	 * Created on the first percent query and reused after that.
	 */
	private MessageFormat percentFormat;

	@Override
	protected QueryPane getQueryPane() {
		if(!isHideColumn("wzlb") || ObjectFactory.hasMoreThenOneAuthorizedMaterialType())
		{
			QueryItem qi = createQueryItem("wzlb", ObjectFactory.createWzlbMultiComboBox(getString("wzlb"),true), (byte) 4);
			qi.setGridWidth(3);
			qp.addQueryItem(qi);
		}
		JPanel comboPane = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		cbCompareMethod = new ZCComboBox(new ComboItem[] {
				new ComboItem("aqkc-ISNULL(dqkcl,0)", "低于安全库存"),
				new ComboItem("ISNULL(dqkcl,0)-kcsx", "高于最高库存"),
				new ComboItem("kcxx-ISNULL(dqkcl,0)", "低于最低库存") });
		comboPane.add(new JLabel("仅显示 " + getString("dqkcl")));
		comboPane.add(cbCompareMethod);
		comboPane.add(new JLabel("的记录，其最小" + compareLabel));
		comboPane.add(txtValue = new ZCIntTextField(1L, Integer.MAX_VALUE));
		txtValue.setText("1");
		comboPane.add(new JLabel("为"));
		comboPane.add(chkQuantity = new JRadioButton("绝对量", true));
		comboPane.add(chkRatio = new JRadioButton("百分比"));
		comboPane.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));

		// Grouping makes the radio buttons exclusive, so doQuery's else branch means percent mode.
		ButtonGroup bg = new ButtonGroup();
		bg.add(chkQuantity);
		bg.add(chkRatio);
		qp.addComponent(comboPane, 1, 1, qiStockID == null, 0);
		return qp;
	}
}
