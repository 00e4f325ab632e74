/*
 * Lists devices by sbid and sbmc and, for each selected row, prints a label by running an external
 * barcode program on the default printer. Add, delete and modify do nothing, and refresh queries
 * again with no condition. printProcess is shared between prints: each call first checks the
 * previous process, then starts a new one and waits for it to finish.
 */
package com.ralvolor.wms.stock.client;

import com.ralvolor.wms.gui.TablePane;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryPane;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * 条码打印设备.
 */
public class TmdysbPane extends MainPaneRoot {

	private static final long serialVersionUID = 1L;
	protected final static String KEY = "id";
	protected final QueryPane qp = new QueryPane();
	private Process printProcess;

	public TmdysbPane() {
		super(columns(), "wxzd_sbztxx C  ", flags());
		orderFilter = " ORDER BY sbid";// 根据id排序
		// Relabels command slot 6 as the print command; multi-selection lets one click print
		// several labels.
		cmdText[6] = "打印(P)";
		setColumnWidthAutoResize(true);
		setMultiSelectionEnabled(true);
	}

	private static Object[] columns() {
		return new Object[] { "C.sbid", new ComboItem("C.sbmc", "设备名称") };
	}

	private static boolean[] flags() {
		boolean[] zs = new boolean[7];
		zs[0] = true;
		zs[6] = true;
		return zs;
	}

	@Override
	protected QueryPane getQueryPane() {
		return qp;
	}

	@Override
	public void doAdd() {

	}

	@Override
	public void doDelete() {

	}

	@Override
	public void doModify() {

	}

	@Override
	public void doRefresh() {
		query(new QueryEvent(""));
	}

	@Override
	protected void doPrint() {
		// Stops with a message when the system has no default print service.
		PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
		if (ps == null) {
			ZCFixPanel.showMessageDialog(this, "未找到默认打印机");
			return;
		}
		String printName = ps.getName();
		int[] selectedRows = getSelectedRows();
		// Walks the selection from last to first and passes each row's sbid as the barcode.
		for (int i = selectedRows.length - 1; i >= 0; i--) {
			String sbmc = (String) getValueAt(selectedRows[i], "sbid");
			printOnce(printName, sbmc);
		}
	}

	private void printOnce(String printName, String barcode) {
		// The earlier process has already been waited for, so a nonzero exit code is reported
		// before it is destroyed.
		if (printProcess != null) {// 判断程序是否异常退出
			destroyNotExitProcess(printProcess);
		}
		// 打印程序所在的路径固定
		try {
			printProcess = Runtime.getRuntime().exec(
					new String[] { TablePane.barcodePrint(),
							"PrinterName=" + printName,
							"LabelName=SB.ct",
							"BarCode1=" + barcode });
			// waitFor blocks the caller until the external program exits, so labels print one at a
			// time.
			printProcess.waitFor();
		} catch (Exception e) {
			System.out.println("打印时报错");
			ZCFixPanel.showMessageDialog(this, "打印时报错:" + e.getMessage());
		}
	}

	private void destroyNotExitProcess(Process p) {
		try {
			// exitValue throws if the process has not exited yet; the catch then only destroys it.
			if (p.exitValue() != 0) {
				ZCFixPanel.showMessageDialog(this, "打印外部程序调用出现错误"
						+ p.exitValue());
			}
			p.destroy();
		} catch (Exception ex) {
			p.destroy();
		}
	}
}
