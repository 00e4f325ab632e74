/*
 * Restricts KbDr to rows with fhqrzt=1 and opens on those with shqrzt=0, using shqrzt as its
 * status column and its own operation. Its detail pane makes shqrsl editable on the input pane,
 * and saving sends every detail row.
 */
package com.ralvolor.wms.xsgl.client;

import com.ralvolor.wms.gui.VoucherPane;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.ralvolor.wms.xsgl.data.Constant;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.swing.GenericEditor;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.util.Map;
import java.util.Vector;

public class KbShqr extends KbDr
{
	public KbShqr()
	{
		super(new Object[] { "djbh", "yhm drczr", "fhqrr", "fhqrsj", "shqrzt", "shqrsj",
				"shqrr" }, false, "fhqrzt=1 AND " + ClientUtil.getViewableCustomerTypeFilter());
		initFilter = "shqrzt=0";
		cmdText[4] = "确认(K)";
		statusFieldName = "shqrzt"; // 状态列
		setOpr(Constant.OPR_LDRWD_SHQR);
	}

	@Override
	protected void initColumnRender()
	{
		setColumnRenderer(statusFieldName, ObjectFactory.createDmMcRenderer("mar_fh_mast." + statusFieldName));
	}

	@Override
	protected DetailPane createDetailPane(boolean onInputPane)
	{
		return new Mx(onInputPane);
	}

	@Override
	public QueryPane getQueryPane()
	{
		QueryPane qp = super.getQueryPane();
		// Adds a query item on shqrsj, with a default range from getDefaultRangeTime(-1).
		QueryItem qi = createQueryItem("shqrsj", ObjectFactory.getDefaultRangeTime(-1), (byte) 0, 3);
		qp.addQueryItem(qi);
		return qp;
	}

	class Mx extends VoucherPane.VoucherDetailPane
	{
		Mx(boolean onInputPane)
		{
			super(new Object[] { "dj_sn", "cpbh", "cpmc", "cpgg1","cpgg3","cpgg2","jldw",  "lpxx","gysjc","xiangx", "shqrsl",
					"fhqrsl", "sl xqsl" }, "mar_fh_detl", null);
			mainTable.setVisibleRowCount(20);
			hideColumn("dj_sn");
			if (onInputPane)
			{
				// Only the input pane makes shqrsl editable.
				mainTableModel.setCellEditable(getModelIndexColumn("shqrsl"), true);
				mainTable.getColumn("shqrsl").setCellEditor(new GenericEditor(ObjectFactory.createSlTextField()));
			}
		}
		@Override
		public Vector<Map> constructedFromTable() {
            // Ends any cell edit in progress, then returns every row rather than only the changed
            // ones.
            if (mainTable.isEditing())
                mainTable.endCellEditing();
			Vector all = new Vector();
			for (int i = 0; i < mainTable.getRowCount(); i++)
			{
				Map one = constructedFromRow(i);
				all.add(one);
			}
			return all;
		};
	}
}
