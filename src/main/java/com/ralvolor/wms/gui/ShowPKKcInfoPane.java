/*
 * Runs the same timer-driven full-screen display as the SJK pane, but for warehouse LTCK: a red
 * summary of cell usage on top and a 12-row table below, refreshed every 10 seconds. Each tick
 * shows the next page of either per-product stock (getTableModel) or daily and cumulative
 * movements from v_crkkcqk1 (getDrlj). When a loader runs past its last page it returns false, and
 * the tick flips the static mode flag and resets the static page counter to 0.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.swing.ZCAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * 分库实时数据显示<br><br>
 */
public class ShowPKKcInfoPane {
	final JTable jTable = new JTable();
	final DefaultTableModel tableModel = new DefaultTableModel();
	/**
	 * Static, so every instance of this class shares one mode flag and one page counter.
	 */
	private static boolean bolShow = true;		// true:显示库存,false:显示日累积
	private final int pageSize = 12;	// 每页12条记录
    private static int currentPageNum = 0;	// 当前页码
    
	/**
	 * 显示实时界面<br><br>
	 */	
	public void init(String title) {
		JFrame jf = new JFrame(title);
		final JPanel oprSet = new JPanel();
		oprSet.setBorder(BorderFactory.createTitledBorder("产品情况"));	
		jf.add(oprSet, BorderLayout.NORTH);
		
		JScrollPane scrollPane = new JScrollPane();
		// 获取表格结构
		getTableModel();
    	// getTableModel above already loaded page 0 and moved currentPageNum to 1, so the first
    	// tick, 100 ms later, shows the second page.
    	jTable.repaint();
    	scrollPane.getViewport().add(jTable);
    	jf.add(scrollPane,BorderLayout.CENTER);
    	jf.setExtendedState(JFrame.MAXIMIZED_BOTH);
    	jf.setLocation(100,100);
		jf.setVisible(true);
		
        scrollPane.getViewport().add(jTable);
        jf.add(scrollPane, BorderLayout.CENTER);
		
		Timer timer = new Timer(10000, new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	// 仓位情况
		    	String strMessage = getCwqk();
				oprSet.removeAll();
				
				JLabel lbl = new JLabel(strMessage);
				oprSet.add(lbl);
				lbl.setDisplayedMnemonic(ZCAction.getMnemonic(strMessage));
				lbl.setFont(new Font("Dialog",4,32));
				lbl.setForeground(Color.red);
				oprSet.repaint();
				
		        boolean bolRtn = true;
		        // 显示库存或日累积
		        synchronized (this) {
			        // On the tick where a loader returns false, the view flips and nothing new is
			        // drawn; the other view's page 0 appears 10 seconds later.
			        if (bolShow) {
						// 显示表格
						bolRtn = getTableModel(); 
						if (bolRtn == false) {
							bolShow = false;
							currentPageNum = 0;
						}
			        } else {
			        	bolRtn = getDrlj();
	                    if (bolRtn == false) {
	                        bolShow = true;
	                        currentPageNum = 0;
	                    }
			        }
		        }
		        if (bolRtn)
		        	jTable.updateUI();
		        
		    }  

		});
		timer.setInitialDelay(100);	// 100ms后开始执行，每隔10S执行一次
		timer.start();
	}
	
	// 获取仓位情况
	private String getCwqk() {
		// Total cells are those whose warehouse name contains LTCK, while occupied cells are the
		// distinct kwbh with stock rows in warehouse exactly LTCK; e.g. 40 cells and 28 occupied
		// give 12 empty and getPercent(28, 40).
		String count="select count(*) from kwjbxx WHERE [ckmc] like '%LTCK%'";
		List<List> sqlResult=ClientUtil.getSqlResult(count);
		// COUNT(*) returns a single row, so get(0).get(0) holds the total.
		int strZs=Integer.parseInt(sqlResult.get(0).get(0).toString());
		System.out.print("strZs"+strZs);
		String size="select kwbh from cpkcxx  where ckmc='LTCK'  group by kwbh";
		List list=ClientUtil.getSqlResult(size);
		int strHws=list.size();
		System.out.print("strHws"+strHws);
		
		String strMessage = "";
		strMessage = "总库位数: " + strZs + "个 货位数:" + strHws + "个 空库位数:" + (strZs - strHws) + "个 货位利用率:" + ClientUtil.getPercent(strHws, strZs);
		return strMessage;
	}
	
	// 获取结果
	public boolean getTableModel() {
		// 获取记录总数
		String totalRecord = ClientUtil.getSingleField(
                "SELECT COUNT(*) FROM (SELECT A.cpbh,A.cpmc,SUM(A.sl) zsl FROM cpkcxx A  where A.ckmc ='LTCK' GROUP BY A.cpbh,A.cpmc) A " +
                    "INNER JOIN cpxx B ON A.cpbh = B.cpbh ", null);
        // 计算总页次
        int totalPageNum = (Integer.parseInt(totalRecord) + pageSize -1) / pageSize;
		// Ceiling division: 13 records give (13 + 11) / 12 = 2 pages; at or past the last page, or
		// with 0 records, it returns false and leaves the table as it was.
		if (currentPageNum >= totalPageNum) {
			return false;	
		}
		
		// 执行查询并显示
		String string = "SELECT TOP "+ String.valueOf(pageSize) +" cpmc,zsl,sl,jldw "
                + "FROM "
                + "( "
                + "\t SELECT row_number() OVER(ORDER BY A.cpbh) AS rownumber,"
                + "\t        A.cpbh,A.cpmc,B.jldw,A.zsl,A.sl "
                + "\t FROM"
                + "\t ("
                + "\t\tSELECT A.cpbh,A.cpmc,COUNT(A.cpbh) zsl,SUM(sl) sl FROM cpkcxx A  where A.ckmc ='LTCK' GROUP BY A.cpbh,A.cpmc"
                + "\t ) A "
                + "\t INNER JOIN cpxx B ON A.cpbh = B.cpbh "
                + ") A "
                + "WHERE rownumber > " + String.valueOf(currentPageNum++) + " * " + String.valueOf(pageSize)
                + " ORDER BY cpbh";
		System.out.println(string);
		// Per LTCK product, zsl is the number of stock rows (shown as boxes) and sl their summed
		// quantity, selected in the order of the four headers; the query skipped currentPageNum *
		// 12 rows before the counter was incremented.
		List<List> list = ClientUtil.getSqlResult(string);
		
		int size = list.size();
		Object[][] data;
		String[] column_names = { "存货名称", "箱数", "总数量","计量单位" };
		data = new Object[size][4];
		
		for (int i = 0; i < size; i++) {
			List record = list.get(i);
			for (int j=0; j<4; j++)
				data[i][j] = record.get(j);
		}
		
		// With auto-resize off, the widths below are kept as set; the setting stays on the shared
		// table for the daily view.
		jTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		DefaultTableCellRenderer r = new DefaultTableCellRenderer();
		r.setHorizontalAlignment(JLabel.CENTER);

		jTable.getTableHeader().setFont(new Font(null,Font.BOLD,45));
		jTable.setFont(new Font(null,Font.PLAIN,40));
		jTable.setRowHeight(50);
		jTable.setRowMargin(8);
		
		jTable.setDefaultRenderer(Object.class, r);
		
		// setDataVector makes the table rebuild its columns, dropping earlier widths, so the
		// widths are set again after it on every page.
		tableModel.setDataVector( data,column_names);
		jTable.setModel(tableModel);

		// 调整列宽
		jTable.getColumnModel().getColumn(0).setPreferredWidth(570);
		jTable.getColumnModel().getColumn(1).setPreferredWidth(150);
		jTable.getColumnModel().getColumn(2).setPreferredWidth(150);
        jTable.getColumnModel().getColumn(3).setPreferredWidth(150);
		
		return true;
	}
	
	// 获取日累积结果
	private boolean getDrlj() {
		// 获取记录总数
		String str1 = "SELECT COUNT(*) FROM v_crkkcqk1 " 
		                + "WHERE (qcsl IS NOT NULL OR drrksl IS NOT NULL OR ljrksl IS NOT NULL OR drcksl IS NOT NULL OR ljcksl IS NOT NULL) ";
		// Unlike the stock query, no wzlb filter applies; only rows with at least one non-null
		// quantity are counted and shown.
		System.out.println("str1"+str1);
		String totalRecord = ClientUtil.getSingleField(str1, null);
		// 计算总页次
		int totalPageNum=0;
		// When ClientUtil.isNull reports the count as empty, totalPageNum stays 0 and the method
		// returns false.
		if (ClientUtil.isNull(totalRecord)) {} 
		else {
			totalPageNum = (Integer.parseInt(totalRecord) + pageSize -1) / pageSize;
		}
		
		if (currentPageNum >= totalPageNum) {
			return false;
		}
		
		// 执行查询并显示
		String str2 = "SELECT TOP "+ String.valueOf(pageSize) +" cpmc,qcsl,drrksl,ljrksl,drcksl,ljcksl " 
            + "FROM "
            + "( "
			+ "SELECT row_number() OVER(ORDER BY cpbh) AS rownumber, cpbh,cpmc, " 
			    + "CASE WHEN qcsl IS NULL THEN 0 ELSE qcsl END qcsl, " 
			    + "CASE WHEN drrksl IS NULL THEN 0 ELSE drrksl END drrksl, " 
			    + "CASE WHEN ljrksl IS NULL THEN 0 ELSE ljrksl END ljrksl, " 
			    + "CASE WHEN drcksl IS NULL THEN 0 ELSE drcksl END drcksl, " 
			    + "CASE WHEN ljcksl IS NULL THEN 0 ELSE ljcksl END ljcksl " 
			+ "FROM v_crkkcqk1 " 
			+ "WHERE (qcsl IS NOT NULL OR drrksl IS NOT NULL OR ljrksl IS NOT NULL OR drcksl IS NOT NULL OR ljcksl IS NOT NULL)"
			+ ") A "
			+ "WHERE rownumber > " + String.valueOf(currentPageNum++) + " * " + String.valueOf(pageSize)
			+ " ORDER BY cpbh";
		System.out.println("str2"+str2);
		List<List> list = ClientUtil.getSqlResult(str2);
				
		int size = list.size();
		Object[][] data = null;
		String[] column_names = { "存货名称", "期初", "日收", "累收","日发","累发" };
		// If the page comes back empty, data stays null, which DefaultTableModel takes as no rows,
		// so the six headers still replace the old ones.
		if(size>0){
			 data = new Object[size][6];
		
		for (int i = 0; i < size; i++) {
			List record = list.get(i);
			for (int j=0; j<6; j++)
				data[i][j] = record.get(j);
		}
		}
		jTable.getTableHeader().setFont(new Font(null,Font.BOLD,45));
		jTable.setFont(new Font(null,Font.PLAIN,40));
		jTable.setRowHeight(50);
		jTable.setRowMargin(8);
		
		tableModel.setDataVector( data,column_names);
		jTable.setModel(tableModel);
		
		// 调整列宽
		jTable.getColumnModel().getColumn(0).setPreferredWidth(520);
		jTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		jTable.getColumnModel().getColumn(2).setPreferredWidth(100);
		jTable.getColumnModel().getColumn(3).setPreferredWidth(100);
		jTable.getColumnModel().getColumn(4).setPreferredWidth(100);
		jTable.getColumnModel().getColumn(5).setPreferredWidth(100);
        
        // 内容居中显示
		DefaultTableCellRenderer r = new DefaultTableCellRenderer();
		r.setHorizontalAlignment(JLabel.CENTER);
		
		jTable.setDefaultRenderer(Object.class, r);
		
		return true;
	}
}
