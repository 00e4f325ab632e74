/*
 * A table pane that adds an optional background refresh and a label printing helper. When a
 * subclass implementing InstructionExecutable is shown, a thread wakes every 5 seconds and
 * re-queries the displayed rows by key. It then merges the result into the model on the event
 * thread, updating matched rows and removing unmatched ones. refreshedByUser is set by every
 * user-driven load, add or insert and checked at several points, so a refresh that began before
 * such a change is dropped rather than overwriting it.
 */
package com.ralvolor.wms.gui;

import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.stock.client.InstructionExecutable;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.ZCFixPanel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class TablePane extends MainPaneRoot
{
	private Process printProcess;
	protected static final String ip;
	private Thread autoRefresh;
	/**
	 * Volatile because it is written by Swing calls and read by the refresh thread.
	 */
	private transient volatile boolean refreshedByUser;
	
	/**
	 * @param columns 表列定义
	 * @param tableList 表的列表
	 */
	public TablePane(Object[] columns, String tableList, boolean[] cmdShowList, String moduleID)
	{
		super(columns,tableList,cmdShowList,moduleID);
		mainTable.setBl_width(0.9);
	}
	
	public TablePane(Object[] columns, String tableList, boolean[] cmdShowList)
	{
		this(columns, tableList, cmdShowList, "");
	}
	
	/**
	 * 找显示指定的值的所有行.
	 * @param rows 需要process的行
	 * @param columnToCheck 准备校验的列
	 * @param columnIdentifyRow 用来识别行的列
	 * @param targetValue 目标值
	 */
	public List getRowsWithValue(int[] rows, int columnToCheck, int columnIdentifyRow, Object targetValue)
	{
		// A null rows array means every model row, e.g. 3 rows gives {0,1,2}.
		if (rows == null)
		{
			rows = new int[mainTableModel.getRowCount()];
			for (int i=0; i<rows.length; i++)
				rows[i] = i;
		}
		ArrayList founded = new ArrayList(rows.length);
		for (int i=0; i<rows.length; ++i)
		{
			// A negative columnToCheck matches every row; a negative columnIdentifyRow adds null
			// for each match, so the list size still counts matches.
			if (columnToCheck<0 || targetValue.equals(mainTableModel.getValueAt(rows[i], columnToCheck)))
				founded.add((columnIdentifyRow>=0)? mainTableModel.getValueAt(rows[i], columnIdentifyRow): null);
		}
		founded.trimToSize();
		return founded;
	}

	static
	{
		InetAddress addr = null;
		try
		{
			addr = InetAddress.getLocalHost();
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
			// If the local host cannot be resolved, the loopback address is used so ip is always
			// set.
			addr = InetAddress.getLoopbackAddress();
		}
		ip = addr.getHostAddress().toString();// 获得本机IP
	}
	
	public void addRows(List rows)
	{
		refreshedByUser = true;
		super.addRows(rows);
	}
	
	public void insertRow(Vector newRow, int rowIndex, boolean selectIt)
	{
		refreshedByUser = true;
		super.insertRow(newRow, rowIndex,selectIt);
	}
	
	public void loadDataToTable(Vector rawDataFromServer)
	{
		refreshedByUser = true;
		super.loadDataToTable(rawDataFromServer);
	}
	
	/**
	 * While true, the refresh thread skips its query and a refresh already fetched is discarded.
	 */
	protected transient boolean busy = false;
	
	protected void 自动审核单据()
	{
		
	}
	
	protected void 自动刷新单据()
	{
		
	}
	
	private void refreshTableData()
	{
		RWTableModel tm = mainTableModel;
		// Empty tables and tables over 100 rows are not refreshed, which keeps the IN list
		// bounded.
		if (tm.getRowCount() == 0 || tm.getRowCount() > 100)
			return;
		// jlh is the key when that column exists, otherwise zlbh.
		String key = (findColumn("jlh")>=0)? "jlh": "zlbh";
		int keyColumn = getModelIndexColumn(key);
		StringBuffer filter = new StringBuffer(key).append(" IN (");
		// Cleared before reading the keys; any user load from here on sets it again and cancels
		// this refresh.
		refreshedByUser = false;
		for (int row=0; row<tm.getRowCount(); ++row)
		{
			// Keys are joined unquoted, e.g. keys 5 and 7 give "jlh IN (5,7)" after the last comma
			// becomes ')'.
			filter.append(tm.getValueAt(row, keyColumn));
			filter.append(',');
		}
		// Only goes on if at least one key was appended.
		if (filter.charAt(filter.length()-1) != ',')
			return;
		filter.setCharAt(filter.length()-1, ')');
		if (refreshedByUser)
			return;
		
		StringBuffer selectStmtBuffer = new StringBuffer("SELECT ");
		selectStmtBuffer.append(getAutoRefreshFields());
		final String selectStmt = createSQLBy(selectStmtBuffer, getTableList(), filter.toString(),
				groupFilter, null);
		
		Object[] os = new Object[2];
		os[0] = selectStmt;
		ObjectFromServlet ofs = SecureAccesser.commitRequest(SQL_SERVICE, 7, 
				os);
		// Checked again after the server round trip, since the user or another task may have
		// changed the table meanwhile.
		if (refreshedByUser || busy)
			return;
		else if (ofs.isSuccess())
		{
			final List<Map> newData = (List<Map>)ofs.getReturnedValue();
			
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					Map rowData;
					// Each row is matched to the new data by key value: a match updates the row in
					// place, and no match removes it.
					for (int row=0; row<tm.getRowCount(); ++row)
					{
						Object keyValue = tm.getValueAt(row, keyColumn);
						boolean notFound = true;
						for (int j=0; j<newData.size(); ++j)
						{
							rowData = newData.get(j);
							Object keyValue2 = rowData.get(key);
							if (!keyValue2.equals(keyValue))
								continue;
							notFound = false;
							if (refreshedByUser)
								return;
							MainPaneHelper.updateRow(TablePane.this, rowData, row);
							break;
						}
						if (notFound)
						{
							if (refreshedByUser)
								return;
							// row-- makes the loop revisit this index, which now holds the
							// following row.
							tm.removeRow(row--);
						}
					}
				}
			});
		}
		else
			System.out.println(Thread.currentThread().getName() + ": " + ofs.getReturnedValue());
	}

	protected String getAutoRefreshFields()
	{
		return fieldList;
	}
	
	public void addNotify()
	{
		super.addNotify();
		// Only one thread per instance, and only for panes that implement InstructionExecutable.
		if (autoRefresh == null && this instanceof InstructionExecutable)
		{
			autoRefresh = new Thread(new Runnable()
			{
				public void run()
				{
					// Ends when removeNotify nulls the field or interrupts the sleep.
					while (autoRefresh != null)
					{
						try
						{
							Thread.sleep(5000);
						}
						catch (InterruptedException e)
						{
							return;
						}
						try
						{
							// Exceptions are swallowed so one failed cycle does not end the
							// polling thread.
							if (!busy)
								refreshTableData();
						}
						catch (Exception e)
						{
						}

						try
						{
							自动刷新单据();
						}
						catch (Exception e)
						{
						}
					}
				}
			}, "autoRefreshTableData");
			autoRefresh.start();
		}
	}
	
	public void removeNotify()
	{
		super.removeNotify();
		if (autoRefresh != null)
		{
			autoRefresh.interrupt();
			autoRefresh = null;
		}
	}
	
	/**
	 * The label print program that printOnce and the label screens start: the setting (system
	 * property) wms.barcodePrint, by default where the program stands on the Windows clients.
	 */
	public static String barcodePrint()
	{
		return System.getProperty("wms.barcodePrint", "D:\\WXZD-PRINT\\BarcodePrint.exe");
	}

	protected void printOnce(String printName, String barCode, String cpbh)
	{
		if(printProcess!=null){
			// A print started earlier is ended or forcibly destroyed before the next one starts.
			destroyNotExitProcess(printProcess);
		}
		try {
			// waitFor blocks the calling thread until the print program exits.
			printProcess = Runtime.getRuntime().exec(new String[] { barcodePrint(),
					"LabelName=Label.ct", "Text3=物料名称:", "Text4=标签打印测试", "Barcode1="+barCode, "Text1=物料代码:",
					"Text2="+cpbh });
			// 等待打印结束
			printProcess.waitFor();
		} catch (Exception e) {
			System.out.println("打印时报错");
			ZCFixPanel.showMessageDialog(this, "打印时报错:"+e.getMessage());
		}
	}
	/**
	 * 销毁尚未结束的子进程
	 */
	private void destroyNotExitProcess(Process p) {
		try {
			// exitValue throws while the process still runs, and the catch below then destroys it;
			// a finished process with a nonzero code is reported first.
			int i = p.exitValue();
			if (i != 0) {
				ZCFixPanel.showMessageDialog(this, "打印外部程序调用出现错误" + p.exitValue());
			}
			p.destroy();
		} catch (Exception ex) {
			// 进程尚在执行中,是强制销毁。
			p.destroy();
		}
	}
}
