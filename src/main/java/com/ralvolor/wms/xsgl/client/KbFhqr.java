/*
 * Restricts KbDr to rows with zt=1 and opens on those with fhqrzt=0, using fhqrzt as its status
 * column and its own operation. Its detail pane lets fhqrsl be edited on the input pane.
 * Double-clicking a supplier column there lets the user switch the row's supplier among those
 * linked to the part. Saving sends every detail row, not just the changed ones.
 */
package com.ralvolor.wms.xsgl.client;

import com.ralvolor.wms.gui.VoucherPane;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.ralvolor.wms.xsgl.data.Constant;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.GenericEditor;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;

public class KbFhqr extends KbDr
{
	public KbFhqr()
	{
		// Passes forChoose false and prefixes zt=1 to the customer-type filter.
		super(new Object[] { "djbh", "ddbh", "xwdw","yhm drczr", "fhqrzt", "fhqrsj", "fhqrr", "shqrzt",
		        "shqrr" }, false, "zt=1 AND " + ClientUtil.getViewableCustomerTypeFilter());
		initFilter = "fhqrzt=0";
		cmdText[4] = "确认(K)";
		uncheckButtonCaption = "取消确认(X)";
		// Because of this status column, KbDr's zt-only stock warning does not run here.
		statusFieldName = "fhqrzt"; // 状态列
		setOpr(Constant.OPR_LDRWD_FHQR);
	}

	@Override
	protected void initColumnRender()
	{
		setColumnRenderer(statusFieldName, ObjectFactory.createDmMcRenderer("mar_fh_mast." + statusFieldName));
		setColumnRenderer("shqrzt", ObjectFactory.createDmMcRenderer("mar_fh_mast." + statusFieldName));
	}

	@Override
	public QueryPane getQueryPane()
	{
		QueryPane qp = super.getQueryPane();
		// Adds a query item on fhqrsj, with a default range from
		// ObjectFactory.getDefaultRangeTime(-1).
		QueryItem qi = createQueryItem("fhqrsj", ObjectFactory.getDefaultRangeTime(-1), (byte) 0, 3);
		qp.addQueryItem(qi);
		return qp;
	}

	@Override
	protected DetailPane createDetailPane(boolean onInputPane)
	{
		return new Mx(onInputPane);
	}

	class Mx extends VoucherPane.VoucherDetailPane
	{
	    /**
	     * The constructor stores this after the super call. processDoubleClick reads it to ignore
	     * clicks on the browsing pane.
	     */
	    private final boolean onInputPane;

        Mx(boolean onInputPane)
		{
			super(new Object[] { "dj_sn", "cpbh", "cpmc", "jldw", "lpxx",
			        "csljw", "fhqrsl", "sl xqsl", "fbzl" }, "mar_fh_detl", null);
			mainTable.setVisibleRowCount(20);
			hideColumn("dj_sn");
			if (onInputPane)
			{
				// Only the input pane makes fhqrsl editable, using a quantity text-field editor.
				mainTableModel.setCellEditable(getModelIndexColumn("fhqrsl"), true);
				mainTable.getColumn("fhqrsl").setCellEditor(new GenericEditor(ObjectFactory.createSlTextField()));
			}
			this.onInputPane = onInputPane;
		}

		@Override
		protected boolean processDoubleClick(MouseEvent e)
		{
			if (!onInputPane) {
				return false;
			}
			int clickedColumn = mainTable.getSelectedColumn();
			// The supplier chooser opens only for clicks in the gysjc or lpxx columns.
			if (clickedColumn==findColumn("gysjc") || clickedColumn==findColumn("lpxx")) {
				int row = mainTable.getSelectedRow();
				Object cpbh = getValueAt(row, "cpbh");
				Object gys = getValueAt(row, "lpxx");
				// Each linked supplier yields its dm and a label of the form jianc(dfkw), sorted
				// by label.
				String sql = "SELECT dm,jianc + '(' + dfkw + ')' FROM 物料供应商关系 gx JOIN gysxx g ON 供应商ID=g.dm WHERE 物料ID=? ORDER BY 2"; 
				Vector<List> 所有供应商 = ClientUtil.getSqlResult(sql, cpbh);
				int n = 所有供应商.size();
				// With zero or one supplier there is nothing to choose, and false is returned.
				boolean showSelectPane = n >1;
				if (showSelectPane) {
					ComboItem[] selectionValues = new ComboItem[n];
					ComboItem current = null;
					for (int i=0; i<n; i++) {
						List 供应商记录 = 所有供应商.get(i);
						selectionValues[i] = new ComboItem(供应商记录);
						if (current==null) {
							// Preselects the first entry whose dm equals the row's current lpxx.
							String gys2 = (String)供应商记录.get(0);
							if (gys != null && gys.equals(gys2))
								current = selectionValues[i];
						}
					}
					current = (ComboItem) JOptionPane.showInputDialog(this,"选择其他供应商",getUpdateTitle(),JOptionPane.QUESTION_MESSAGE, null,selectionValues,current);
					if (current != null) {
						setValueAt(current.getId(), row, "lpxx");
						String 简称和库位 = (String)current.getName();
						// Splits the label at its last '(', so ABC(K01) gives gysjc ABC and csljw
						// K01.
						int sep = 简称和库位.lastIndexOf('(');
						setValueAt(简称和库位.substring(0, sep), row, "gysjc");
						setValueAt(简称和库位.substring(sep + 1, 简称和库位.length() - 1), row, "csljw");
					}
				} // 否则只有给出的供应商
				return showSelectPane;
			}
			return false;
		}
		@Override
		public Vector<Map> constructedFromTable() {
	        // Ends any cell edit in progress so that a typed quantity is included. Every row is
	        // then returned.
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
