/*
 * Keeps a server-backed table in step with the database while it is on screen. User-driven loads
 * (addRows, insertRow, loadDataToTable) set the refreshedByUser flag. When the pane is an
 * InstructionExecutable, addNotify starts a thread that runs every five seconds. Each pass
 * re-queries the rows currently shown by their key column, then updates or removes them on the
 * event thread. Any pass abandons its result once a user load has set the flag; removeNotify stops
 * the thread.
 */
package com.ralvolor.wms.gui;

import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.stock.client.InstructionExecutable;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.RWTableModel;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
*@description:自定义的TablePane
*/
public class TablePane extends MainPaneRoot{

	public TablePane(Object[] columns, String tableList,  boolean[] cmdShowList,  String moduleID) {
		super(columns, tableList, cmdShowList, moduleID);
		mainTable.setBl_width(0.9);
	}
	public TablePane(Object[] columns, String tableList, boolean[] cmdShowList) {
		this(columns, tableList, cmdShowList,  "");
	}
	
	/**
	 * A null rows array means every model row, in model order. A negative columnToCheck matches
	 * every row, and a negative columnIdentifyRow adds null for each match. Example: three rows
	 * whose column 2 holds A, B, A, with target A and identify column 0, return column 0 of rows 0
	 * and 2. targetValue must be non-null whenever columnToCheck is 0 or more.
	 */
	public List getRowsWithValue(int[] rows, int columnToCheck, int columnIdentifyRow, Object targetValue){
		if (rows == null) {
			rows = new int[mainTableModel.getRowCount()];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = i;
			}
		}
		ArrayList founded = new ArrayList(rows.length);
			for (int i = 0; i < rows.length; i ++) {
				if(columnToCheck<0 || targetValue.equals(mainTableModel.getValueAt(rows[i], columnToCheck)))
					founded.add(columnIdentifyRow >= 0 ? mainTableModel.getValueAt(rows[i], columnIdentifyRow) : null);				
		}
		founded.trimToSize();
		return founded;
	}

	public void addRows(List rows) {
		// Flagging the load first makes any background refresh already in progress discard its
		// result instead of overwriting these rows.
		refreshedByUser = true;
		super.addRows(rows);
	}

	public void insertRow(Vector newRow, int rowIndex, boolean selectIt) {
		refreshedByUser = true;
		super.insertRow(newRow, rowIndex, selectIt);
	}

	/**
	 * While true, the refresh thread skips its query and throws away any reply that arrives.
	 */
	protected transient boolean busy = false;
	public void loadDataToTable(Vector rawDataFromServer) {
		refreshedByUser = true;
		super.loadDataToTable(rawDataFromServer);
	}
	protected void 自动审核单据() {
	}
	/**
	 * Volatile because the event thread writes it and the refresh thread reads it between steps.
	 */
	private transient volatile boolean refreshedByUser;

	private void refreshTableData() {
		final RWTableModel tm = mainTableModel;
		// The key is jlh when the table has that column, otherwise zlbh.
		final String key = findColumn("jlh")>=0 ? "jlh" : "zlbh";
		final int keyColumn = getModelIndexColumn(key);
		final StringBuffer filter = new StringBuffer(key).append(" IN (");
		try {
			// The model is read on the event thread. Tables with no rows or more than 100 rows are
			// left alone, and clearing the flag here marks when this cycle began.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					if (tm.getRowCount() == 0 || tm.getRowCount() > 100)
						return;
					refreshedByUser = false;
					for (int i = 0; i < tm.getRowCount(); i++) {
						filter.append(tm.getValueAt(i, keyColumn)).append(',');
					}
				}
			});
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		} catch (InvocationTargetException e) {
			return;
		}
		// If no key was appended, the filter still ends in "(", so the pass stops. Keys 5 and 7
		// give "zlbh IN (5,7," which becomes "zlbh IN (5,7)".
		if (filter.charAt(filter.length() - 1) != ',') // TableModel中没有数据
			return;
		filter.setCharAt(filter.length() - 1, ')');

		if (refreshedByUser)
			return;

		StringBuffer selectStmtBuffer = new StringBuffer("SELECT ");
		selectStmtBuffer.append(getAutoRefreshFields());
		String selectStmt = createSQLBy(selectStmtBuffer, getTableList(), filter.toString(), groupFilter, null);

		ObjectFromServlet ofs = SecureAccesser.commitRequest(
			16777214, 7, new Object[]{selectStmt, null});
		// Checked again after the server round trip, because a user load may have happened while
		// the request was pending.
		if (refreshedByUser || busy) {
			return;
		}
		if (ofs.isSuccess()) {
			final List<Map> newData = (List) ofs.getReturnedValue();
			// Each shown row is matched by key against the reply and updated from it. Rows missing
			// from the reply are removed, and the index steps back so the shifted row is still
			// visited.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (int i = 0; i < tm.getRowCount(); i++) {
						Object keyValue = tm.getValueAt(i, keyColumn);
						boolean notFound = true;
						for (int j = 0; j < newData.size(); j++) {
							Map rowData = (Map) newData.get(j);
							Object keyValue2 = rowData.get(key);
							if (keyValue2.equals(keyValue)) {
								notFound = false;
								if (refreshedByUser) {
									return;
								} else {
									MainPaneHelper.updateRow(TablePane.this, rowData, i);
								}
								break;
							}
						}
						if (notFound) {
							if (refreshedByUser)
								return;
							else {
								tm.removeRow(i);
								// 删除后下一行前移到当前位置
								i--;
							}
						}
					}
				}
			});
		} else {
			// A failed query is only printed, with the thread name, so the next pass simply tries
			// again.
			System.out.println(new StringBuilder().append(Thread.currentThread().getName()).append(": ")
				.append(ofs.getReturnedValue()).toString());
		}
	}
	/**
	 * Subclasses can narrow the refreshed columns; by default the pane's whole field list is
	 * queried.
	 */
	protected String getAutoRefreshFields() {
		return fieldList;
	}

	/**
	 * Also serves as the loop's stop signal: setting it to null ends the thread after its current
	 * pass.
	 */
	private Thread autoRefresh;
	public void addNotify() {
		super.addNotify();
		if (autoRefresh == null && this instanceof InstructionExecutable) {
			autoRefresh = new Thread(new Runnable() {
				public void run() {
					while (autoRefresh != null) {
						try {
							Thread.sleep(5*1000);
						} catch (InterruptedException e) {
							break;
						}						
						try {
							// Exceptions are swallowed so one failing pass does not kill the
							// refresh thread.
							if (!busy) refreshTableData();
						} catch (Exception ex) {
						}
						try {
							// Runs every cycle, even when busy skipped the refresh.
							自动审核单据();
						} catch (Exception ex) {
						}
					}
				}
			}, "autoRefreshTableData");		
			autoRefresh.start();
		}
	}

	public void removeNotify() {
		super.removeNotify();
		if (autoRefresh != null) {
			// Interrupting wakes the thread from its sleep, and nulling the field keeps it from
			// looping again.
			autoRefresh.interrupt();
			autoRefresh = null;
		}
	}

}
