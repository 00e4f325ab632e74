/*
 * Lets the user pick a storage cell number for a target text field. A double left click, handled
 * in mouseClicked, builds the query pane once, loads matching cells and shows them in a modal
 * dialog. Double-clicking a table row, routed through TableClickListener to fireAction, writes
 * that cell's kwbh into the field and disposes the dialog. Every query keeps only cells with
 * sfyx=1 whose zlzt is empty or equals the given one, adds any extra filter, and orders by pai,
 * lie and ceng.
 */
package com.ralvolor.wms.gui;

import com.solrinix.frame.client.TableClickListener;
import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.RowIndexTable;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * 库位或库位号的值选取，提供可选值查询、选取，并赋值使用的工具类。
 * @see TableClickListener
 * @see DoubleClickAction
 * 
 *
 */
public class KwxzPane extends MouseAdapter implements DoubleClickAction {
	/**
	 * Built lazily by jbInit on the first double click and reused afterwards; null means it has
	 * not been built yet.
	 */
	private ZCFixPanel pane;
	private final JButton cmdFetchAvailbleCells = new ZCButton();
	private final QueryPane qp = new QueryPane();
	private final RWTableModel tmCells = new RWTableModel();
	private final RowIndexTable tblCells = new RowIndexTable(tmCells);
	private final JComboBox cbCkdm;
	private final JTextField targetField;
	private final String zlzt;
	private final String otherFilter;
	/**
	 * 构造可选择库位并填入目标文本框的工具类。
	 * @param tf 目标文本框，选取时双击鼠标触发
	 * @param zlzt 质量状态编号
	 * @param otherFilter 附加的筛选条件
	 */
	public KwxzPane(JTextField tf,String zlzt, String otherFilter) {
		this.targetField = tf;
		tf.setToolTipText("双击鼠标左键弹出库位号选取界面");
		cbCkdm = ObjectFactory.createrkckComBox();
		tmCells.setColumnIdentifiers(new Object[]{"库位号","库存数"});
		this.zlzt = zlzt;
		this.otherFilter = otherFilter;
	}
	private void jbInit(){
		// The warehouse condition is added only while the combo is enabled; per its comment, an
		// enabled combo means no warehouse has been fixed.
		if(cbCkdm.isEnabled()){//仓库未指定，需查询特定的仓库
			QueryItem qi = new QueryItem("入库仓库",cbCkdm,"ckmc");
			qi.setSelected(true);
			qp.addQueryItem(qi);
		}
		QueryItem qi = new QueryItem("排筛选",new FilterComp(new ComboItem[]{FilterComp.EQUAL,FilterComp.RIGHT_LIKE,FilterComp.LEFT_LIKE}),"pai",(byte)0);
		qi.setGridWidth(3);
		qi.setSelected(true);
		qp.addQueryItem(qi);
		// The lie and ceng ranges each take two two-digit integers and may not be left empty.
		RangeIndxPane rip  = new RangeIndxPane(new JTextField[]{new ZCIntTextField(2),new ZCIntTextField(2)});
		rip.setNullable(false);
		qi = new QueryItem("列筛选",rip,"lie");
		qi.setGridWidth(3);
		qi.setSelected(true);
		qp.addQueryItem(qi);
		rip = new RangeIndxPane(new JTextField[]{new ZCIntTextField(2),new ZCIntTextField(2)});
		rip.setNullable(false);
		qi = new QueryItem("层筛选",rip,"ceng");
		qi.setGridWidth(3);
		qi.setSelected(true);
		qp.addQueryItem(qi);
		qp.setBorder(BorderFactory.createTitledBorder("可入库位筛选条件"));
		ZCFixPanel pane = this.pane = new ZCFixPanel();
		pane.addComToModel(qp,4,true);
		pane.newLine();
		pane.addComToModel(cmdFetchAvailbleCells);
		cmdFetchAvailbleCells.setAction(new MethodCallAction("提取库位(F)",this,"fetchCells"));
		pane.newLine();
		JScrollPane scrollCells = new JScrollPane(tblCells);
		scrollCells.setBorder(BorderFactory.createTitledBorder("可选库位"));
		pane.addComToModel(scrollCells,4,1,1);
		tblCells.addMouseListener(new TableClickListener(this));
	}
	private StringBuffer createSelectStmt(String code,boolean onlyOne,boolean like){
		StringBuffer sql=new StringBuffer("SELECT kwbh,zsl FROM kwjbxx A WHERE sfyx=1");
		// An empty code uses the query pane's filter; a given code matches that one cell exactly
		// and ignores the pane, e.g. A01 gives ... AND kwbh='A01' AND (zlzt IS NULL OR
		// zlzt='...').
		if(code==null||code.length()==0) {
			String filter = qp.getFilter();
			if(filter.length()>0) 
				sql.append(" AND ").append(filter);
		}else sql.append(" AND ").append("kwbh='").append(quoteLiteral(code)).append('\'');
		sql.append(" AND ").append("(zlzt IS NULL OR zlzt='").append(quoteLiteral(zlzt)).append("')");
		if(!ClientUtil.isNull(otherFilter)) {
			// otherFilter is appended as raw SQL, so it must already be a complete, valid
			// condition.
			sql.append(" AND ").append(otherFilter);
		}
		sql.append("\nORDER BY pai,lie,ceng");
		return sql;
	}
	/**
	 * Doubles embedded single quotes so the value stays inside its SQL literal: O'K becomes O''K.
	 */
	private static String quoteLiteral(String value){
		return value==null?null:value.replace("'", "''");
	}
	/**
	 * 提取可选的库位列表。
	 */
	public void fetchCells(ZCAction e){
		// Named by string in the MethodCallAction set up in jbInit, so a rename must also change
		// that string; it lists all cells that match the pane's filter.
		fetchCells(false,null);
	}
	private void fetchCells(boolean onlyOne,String specifiedCellNo) {
		String sql = createSelectStmt(specifiedCellNo,onlyOne,true).toString();
		Object o;
		// For a single-cell lookup, the statement is sent together with the int pair {0,1} instead
		// of as a plain string.
		if(onlyOne) o = new Object[]{sql,new int[]{0,1}};
		else o = sql;
		ObjectFromServlet ofs = SecureAccesser.commitRequest(MainPaneRoot.SQL_SERVICE, 1, o);
		if(SecureAccesser.isSuccess(ofs, pane)){
			Vector items = (Vector)ofs.getReturnedValue();
			// The returned rows replace the table contents, and the first row is preselected when
			// there are any.
			tmCells.setDataVector(items);
			if(items.size()>0)
				tblCells.changeSelection(0, 0, false, false);
		}			
	}
	@Override
	public void fireAction(JTable trigger, int row, int column) {
		// Column 0 holds kwbh, per the column identifiers set in the constructor.
		String kwbh=(String)tmCells.getValueAt(row, 0);
		targetField.setText(kwbh);
		((Window)SwingUtilities.getAncestorOfClass(Window.class, pane)).dispose();
	}
	@Override
	public void mouseClicked(MouseEvent e) {
		//双击鼠标
		if(e.getClickCount()==2 && SwingUtilities.isLeftMouseButton(e)){
			// The first double click builds the pane and runs an initial fetch; later ones reopen
			// the same pane with its last filter and results.
			if(pane==null) {
				jbInit();
				tblCells.adaptAllColWidth();
				fetchCells(null);
			}
			ZCFixPanel.showWithDialog(targetField, "选取存放库位", true, pane);
		}
	}
}
