/*
 * Runs a self-refreshing full-screen stock display: init opens a maximized window with a red
 * summary of storage-cell counts above a large-font table, then a Swing Timer refreshes both every
 * 10 seconds. Each tick rebuilds the summary from getCwqk and loads the next 12-row page of one of
 * two views, stock per product (getTableModel) or daily and cumulative movements (getDrlj). Both
 * loaders read and advance the static page counter and return false once it passes the last page.
 * The tick then flips the static mode flag and resets the counter, so the table cycles through
 * every page of one view, then the other.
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
 * 仓位实时情况显示<br><br>
 */
public class ShowKcInfoPane {
    final JTable jTable = new JTable();
    /**
     * One model serves both views; setDataVector swaps in each page's rows and headers, so the
     * column count changes between 4 and 6 when the view flips.
     */
    final DefaultTableModel tableModel = new DefaultTableModel();
    /**
     * Static, so every instance of this class shares one mode flag; only the timer tick flips it,
     * when a loader returns false.
     */
    private static boolean bolShow = true;		// true:显示库存,false:显示日累积
    private final int pageSize = 12;	// 每页12条记录
    /**
     * Zero-based page index, also static and shared; each loader writes it into its query and
     * post-increments it, and the tick resets it to 0 on every flip.
     */
    private static int currentPageNum = 0;	// 当前页码

    /**
     * 显示实时界面<br><br>
     */
    public void init(String title) {
        JFrame jf = new JFrame(title);
		final JPanel oprSet = new JPanel();
        oprSet.setBorder(BorderFactory.createTitledBorder("库位情况"));
        jf.add(oprSet, BorderLayout.NORTH);

        JScrollPane scrollPane = new JScrollPane();
        // Loads the first stock page before the window is shown and advances currentPageNum to 1,
        // so the first timer tick shows the second page. With no stock rows it returns false and
        // the table has no columns until a later tick loads the other view.
        getTableModel();
        jTable.repaint();
        scrollPane.getViewport().add(jTable);
        jf.add(scrollPane, BorderLayout.CENTER);
        jf.setExtendedState(JFrame.MAXIMIZED_BOTH);
        jf.setLocation(100,100);
        jf.setVisible(true);

        scrollPane.getViewport().add(jTable);
        jf.add(scrollPane, BorderLayout.CENTER);

        // javax.swing.Timer fires on the event dispatch thread, so the label and table changes
        // below, and the database queries, all run on that thread.
        Timer timer = new Timer(10000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String strMessage = getCwqk();
                oprSet.removeAll();

                JLabel lbl = new JLabel(strMessage);
                oprSet.add(lbl);
                lbl.setDisplayedMnemonic(ZCAction.getMnemonic(strMessage));
                lbl.setFont(new Font("Dialog", 4, 32));
                lbl.setForeground(Color.red);
                oprSet.repaint();

                boolean bolRtn = true;
                // The lock is the listener itself, not the pane, so it only orders runs of this
                // one task.
                synchronized (this) {
                    // A flip draws nothing new on that tick; e.g. with 25 stock rows (3 pages) the
                    // ticks show page 1, page 2, then flip, and the daily view's page 0 appears on
                    // the next tick.
                    if (bolShow) {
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
        // Each cell of a warehouse whose name contains SJK is classed by its joined stock row: 0
        // when zsl is nonzero and wzlb is set, 1 when there is no tpbh, 2 when a tpbh has no wzlb;
        // the outer query counts cells per class.
        String sql = "SELECT count_tl,COUNT(*) FROM (SELECT CASE WHEN zsl<>0 AND B.wzlb IS NOT NULL THEN 0 " +
                "            WHEN B.tpbh IS NULL THEN 1 " +
                "            WHEN B.tpbh IS NOT NULL AND B.wzlb IS NULL  THEN 2 " +
                "       END count_tl FROM kwjbxx A left join cpkcxx B ON A.kwbh = B.kwbh WHERE A.[ckmc] like '%SJK%')" +
                " A group by count_tl";
        System.out.println("sql" + sql);
        // Each group's count goes to its count_tl (0, 1, 2); a missing group counts 0 and the
        // NULL group (stock on a cell whose total is 0) is not counted.
        List<List> result = ClientUtil.getSqlResult(sql);
        String strMessage = "";
        String[] counts = {"0", "0", "0"};
        for (List row : result)
            if (row.get(0) != null)
                counts[Integer.parseInt(row.get(0).toString())] = row.get(1).toString();
        String strHws = counts[0];//货位数
        String strKkws = counts[1];//空库位数
        String strKtps = counts[2];//空托盘数

        // The total is the sum of the three classes; e.g. 30, 15 and 5 give 50, and the usage
        // figure is getPercent(30, 50).
        String strZs = String.valueOf(Integer.valueOf(strHws) + Integer.valueOf(strKkws) + Integer.valueOf(strKtps));
        strMessage = "总库位数: " + strZs + "个 货位数:" + strHws + "个 空库位数:" + strKkws + "个" + "空托盘个数"
                + strKtps + "货位利用率:" + ClientUtil.getPercent(Integer.valueOf(strHws), Integer.valueOf(strZs));
        return strMessage;
    }

    // 获取结果
    public boolean getTableModel() {
        // 获取记录总数
        String totalRecord = ClientUtil.getSingleField(
                "SELECT COUNT(*) FROM (SELECT A.cpbh,A.cpmc,SUM(A.sl) zsl FROM cpkcxx A GROUP BY A.cpbh,A.cpmc) A " +
                        "INNER JOIN cpxx B ON A.cpbh = B.cpbh AND B.wzlb='01'", null);
        // 计算总页次
        int totalPageNum = (Integer.parseInt(totalRecord) + pageSize - 1) / pageSize;
        // Ceiling division: 25 records give (25 + 11) / 12 = 3 pages. At or past the last page, or
        // with 0 records, it returns false without touching the table, so the previous page stays
        // shown.
        if (currentPageNum >= totalPageNum) {
            return false;
        }

        // 执行查询并显示
        List<List> list = ClientUtil.getSqlResult("SELECT TOP "+ String.valueOf(pageSize) +" cpmc,jzl,zsl,xs "
                + "FROM "
                + "( "
                + "\t SELECT row_number() OVER(ORDER BY A.cpbh) AS rownumber,"
                + "\t        A.cpbh,A.cpmc,B.jzl,A.zsl,A.zsl/B.jzl xs "
                + "\t FROM"
                + "\t ("
                + "\t\tSELECT A.cpbh,A.cpmc,SUM(A.sl) zsl FROM cpkcxx A GROUP BY A.cpbh,A.cpmc"
                + "\t ) A "
                + "\t INNER JOIN cpxx B ON A.cpbh = B.cpbh AND B.wzlb='01'"
                + ") A "
                + "WHERE rownumber > " + String.valueOf(currentPageNum++) + " * " +String.valueOf(pageSize)
                + " ORDER BY cpbh");

        // The query used currentPageNum before incrementing it: on page 2 it kept rownumber above
        // 24, so at most rows 25 to 36 in cpbh order, and the counter now names the next page.
        int size = list.size();
        Object[][] data;
        String[] column_names = {"存货名称", "件/箱", "总数量", "箱数"};
        data = new Object[size][4];

        for (int i = 0; i < size; i++) {
            List record = list.get(i);
            for (int j = 0; j < 4; j++)
                data[i][j] = record.get(j);
        }

        // With auto-resize off, the widths below are used as given rather than stretched to the
        // viewport; the setting stays on the shared table for the daily view too.
        jTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        DefaultTableCellRenderer r = new DefaultTableCellRenderer();
        r.setHorizontalAlignment(JLabel.CENTER);

        jTable.getTableHeader().setFont(new Font(null, Font.BOLD, 45));
        jTable.setFont(new Font(null, Font.PLAIN, 40));
        jTable.setRowHeight(50);
        jTable.setRowMargin(8);

        jTable.setDefaultRenderer(Object.class, r);

        // setDataVector makes the table rebuild its columns from the new headers, dropping earlier
        // widths, so the widths are set again after it on every page.
        tableModel.setDataVector(data, column_names);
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
        String totalRecord = ClientUtil.getSingleField("SELECT COUNT(*) FROM v_crkkcqk "
                + "WHERE (qcsl IS NOT NULL OR drrksl IS NOT NULL OR ljrksl IS NOT NULL OR drcksl IS NOT NULL OR ljcksl IS NOT NULL) AND wzlb='01'", null);
        // 计算总页次
        int totalPageNum = 0;
        // When ClientUtil.isNull reports the count as empty, totalPageNum stays 0 and the method
        // returns false.
        if (ClientUtil.isNull(totalRecord)) {
        } else {
            totalPageNum = (Integer.parseInt(totalRecord) + pageSize - 1) / pageSize;
        }

        if (currentPageNum >= totalPageNum) {
            return false;
        }

        // 执行查询并显示
        List<List> list = ClientUtil.getSqlResult(
                "SELECT TOP "+ String.valueOf(pageSize) +" cpmc,qcsl,drrksl,ljrksl,drcksl,ljcksl "
                + "FROM "
                + "( "
                + "SELECT row_number() OVER(ORDER BY cpbh) AS rownumber, cpbh,cpmc, "
                + "CASE WHEN qcsl IS NULL THEN 0 ELSE qcsl END qcsl, "
                + "CASE WHEN drrksl IS NULL THEN 0 ELSE drrksl END drrksl, "
                + "CASE WHEN ljrksl IS NULL THEN 0 ELSE ljrksl END ljrksl, "
                + "CASE WHEN drcksl IS NULL THEN 0 ELSE drcksl END drcksl, "
                + "CASE WHEN ljcksl IS NULL THEN 0 ELSE ljcksl END ljcksl "
                + "FROM v_crkkcqk "
                + "WHERE (qcsl IS NOT NULL OR drrksl IS NOT NULL OR ljrksl IS NOT NULL OR drcksl IS NOT NULL OR ljcksl IS NOT NULL) AND wzlb='01' "
                + ") A "
                + "WHERE rownumber > " + String.valueOf(currentPageNum++) + " * " + String.valueOf(pageSize)
                + " ORDER BY cpbh");


        // Paging matches getTableModel, and the CASE expressions turned NULL quantities into 0.
        int size = list.size();
        Object[][] data;
        String[] column_names = {"存货名称", "期初", "日收", "累收", "日发", "累发"};

        data = new Object[size][6];

        for (int i = 0; i < size; i++) {
            List record = list.get(i);

            for (int j = 0; j < 6; j++)
                data[i][j] = record.get(j);
        }

        jTable.getTableHeader().setFont(new Font(null, Font.BOLD, 45));
        jTable.setFont(new Font(null, Font.PLAIN, 40));
        jTable.setRowHeight(50);
        jTable.setRowMargin(8);

        tableModel.setDataVector(data, column_names);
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
