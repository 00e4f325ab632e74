/*
 * Base pane for reports built on TablePane, owning one QueryPane qp that subclasses fill in
 * getQueryPane and read in query(QueryEvent). getCenterContainer calls getQueryPane once and, if
 * qp then has components, places it above the table in a vertical split. loadData and doQuery both
 * start a query from qp's current filter, and setReportHead copies qp's filter descriptions into
 * the page header. Printing uses a ticket template looked up by report title, falling back to the
 * inherited print, and double-clicking a cpbh cell opens module 106CKBGZ in a dialog filtered by
 * that code.
 */
package com.ralvolor.wms.bbgl.client;

import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.tools.sreport.data.ReportTableModel;
import com.solrinix.tools.tm.data.TicketModel;
import com.solrinix.tools.tm.print.PrintPreview;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ReportPane extends TablePane {

	/**
	 * @param cols
	 *            显示的字段列表
	 * @param fields
	 *            查询使用的表（视图）
	 * @param hasSetGroupCommand
	 *            是否提供设定小计列命令
	 */
	public ReportPane(Object[] cols, String fields, boolean hasSetGroupCommand) {
		super(cols, fields, new boolean[] { hasSetGroupCommand,
				false, false, false,
				false, true, true}, null);
		// Row selection, together with the two flags below, is what brings up the bottom summary
		// panel.
		setMultiSelectionEnabled(true); // 允许选择明细行，行选作为底部合计栏显示的触发条件
		isShowSelectedPane = true; // 允许带出底部
		isSelectedColumn = true;
		if (hasSetGroupCommand)
			cmdText[0] = "设定小计列(J)";
		cmdText[5] = "统计(Q)";
	}

	@Override
	protected void notifyColumnVisibilityChanged(String columnName,
			boolean toHide, boolean mandatory) {
		// Only a change from shown to hidden is handled, and only for mandatory columns, whose
		// field is replaced by the SQL literal NULL; showing a column again changes nothing here.
		if (toHide) { // 由显示转为隐藏时隐藏查询使用的列
			if (mandatory) {
				replaceField(columnName, "NULL");
			}
		}
	}

	/**
	 * The most recently opened link dialog, closed before a new one opens, so each pane has at
	 * most one at a time.
	 */
	protected JDialog lastestOpenedDialog;

	/** 显示关联数据对话窗 */
	public final void showLinkDataDialog(String queryName, String queryValue,
			String title, MainPaneRoot pane) {
		// 每个界面同时只保留一个关联数据对话框
		if (lastestOpenedDialog != null) {
			lastestOpenedDialog.dispose();
		}
		// The dialog is sized to this pane's parent, so the pane must already be added to a
		// container.
		lastestOpenedDialog = ZCFixPanel.showWithDialog(getParent().getSize(), this, title, false, pane);	
		lastestOpenedDialog.addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosed(WindowEvent e) {
				// dispose() on an older dialog fires windowClosed after the new dialog has been
				// stored, so the identity check keeps that late event from clearing the newer
				// reference.
				if (lastestOpenedDialog == e.getWindow())
					lastestOpenedDialog = null;
			}
		});

		// The linked pane is queried only after its dialog exists and the listener is attached.
		pane.query(queryName, queryValue);
	}

	@Override
	protected Container getCenterContainer(JScrollPane tsp) {
		setColumnsWidth(null);
		// Called for its effect of adding items to qp; the returned pane is not used.
		getQueryPane();
		if (qp.getComponentCount() > 0) {
			JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
			panel.add(qp);
			// A zero minimum size lets the split divider collapse the query panel completely.
			panel.setMinimumSize(new Dimension(0, 0));
			JSplitPane ret = new JSplitPane(JSplitPane.VERTICAL_SPLIT, panel,
					tsp);
			ret.setOneTouchExpandable(true);
			return ret;
		} else
			return tsp;
	}

	@Override
	protected void setReportHead(ReportTableModel rtm) {
		if (pageHeader == null)
			pageHeader = new Vector<String>();
		// Cleared first so the header lists only the current conditions instead of growing on each
		// print.
		pageHeader.clear();
		pageHeader.addAll(qp.getFilterDescription());
		super.setReportHead(rtm);
	}

	@Override
	public void loadData(Object arg) {
		doQuery();
	}

	@Override
	protected void doQuery() {
		// The event starts with qp's filter; subclasses append their own conditions inside query.
		QueryEvent e = new QueryEvent(qp.getFilter());
		query(e);
	}

	protected final QueryPane qp = new QueryPane();

	@Override
	protected void doPrint() {
		// With no ticket template for this report title, the inherited print is used instead.
		TicketModel tm = ClientUtil.getTicketModel(getReportTitle());
		if (tm == null) {
			super.doPrint();
			return;
		}

		tm.setPrintJobName(getReportTitle());
		int cct = mainTable.getRowCount();
		// With no rows the loop is skipped, but the department text is still set and the preview
		// still opens.
		if (cct > 0) {
			TableColumnModel tcm = mainTable.getColumnModel();
			String columnName, fieldName, fieldValue;
			// 要判断这个字段是列还是文字
			for (int columnIndex = tcm.getColumnCount() - 1; columnIndex >= 0; columnIndex--) {
				TableColumn tc = tcm.getColumn(columnIndex);
				columnName = tc.getHeaderValue().toString();
				if (tm.existColumnObject(columnName)) { // 表格
					fieldName = tc.getIdentifier().toString();
					for (int row = 0; row < cct; row++) {
						fieldValue = getShowValueAt(row, fieldName);
						tm.addColumnValue(columnName, fieldValue);
						// 将field的值给到ticketmodel
					}
				} else if (tm.existTextObject(columnName)) {
					fieldName = tc.getIdentifier().toString();
					fieldValue = getShowValueAt(0, fieldName);// 文字取第0行的值
					tm.setTextData(columnName, fieldValue);
				}
			}
		}
		tm.setTextData("工作部门", UserInfoData.single.getString("gzbm"));
		PrintPreview pp = new PrintPreview(this, tm);
		pp.show();
	}
	
	@Override
	protected boolean processDoubleClick(MouseEvent e) {
		// The selected cell, not the mouse position, decides the target, so the click must already
		// have updated the selection.
		int clickedColumn = mainTable.getSelectedColumn();
		final String field = "cpbh";
		if (clickedColumn == findColumn(field)) {
			MainPaneRoot x = (MainPaneRoot) ClientUtil
					.getModulePane("106CKBGZ");
			if (x != null) {
				int clickedRow = mainTable.getSelectedRow();
				// The cpbh cell value is cast to String and becomes both the query value and part
				// of the dialog title.
				final String value = (String) mainTable.getValueAt(
						 clickedRow, clickedColumn);
				String title = "选定代码 " + value + " 的库存台帐";
				showLinkDataDialog(field, value, title, x);
			}
		}
		// Returned on every path, so the default double-click action never runs, even outside the
		// cpbh column or when the module is absent.
		return true; // 意思为不执行window上默认双击行为
	}

}
