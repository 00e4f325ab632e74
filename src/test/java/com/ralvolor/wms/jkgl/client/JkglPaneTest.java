/*
 * Covers the ERP document queue screen JkglPane and JcsjPane's not-needed mark against the test
 * server. It tests download into inbound or outbound vouchers, void and unvoid, clearing history,
 * the automatic void interval, and the refusals of catalog 88 requests sent directly. Tests seed
 * W_I_CRK1 headers and W_I_CRK2 lines with doc, open a pane in a visible frame with data loaded on
 * the calling thread, select a row and press a button. press answers every box with the option
 * given, while a helper thread keeps typing any input into open dialogs. Results are read back
 * with TestServer.field.
 */
package com.ralvolor.wms.jkgl.client;

import static com.ralvolor.wms.TestServer.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.query.QueryEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ERP document queue (单据接口, catalog 88/1-5) and the base-data log's "not needed" mark (88/3). */
public class JkglPaneTest {
    @BeforeClass
    public static void login() throws Exception {
        TestServer.signIn("sysadmin", "admin");
    }

    @After
    public void closeWindows() {
        TestServer.disposeWindows();
    }

    /** A queue document as ERP writes it, with one line of product cpbh. */
    private static void doc(int zbjlh, String lx, String ckbh, String zt, String djrq, String cpbh) throws Exception {
        // Every header gets sflz '1', lyqx 'G001', czy 'ERP' and zl '2'; pzbh is "T" plus zbjlh,
        // e.g. 101 gives T101, which the vouchers carry as djbh.
        TestServer.db().preparedUpdate("INSERT INTO W_I_CRK1(zbjlh,lx,pzbh,zt,sflz,djrq,ckbh,lyqx,czy,zl) VALUES(?,?,?,?,'1',?,?,'G001','ERP','2')",
                new Object[]{zbjlh, lx, "T" + zbjlh, zt, djrq, ckbh}, true);
        // One line numbered 1 with batch B1 and quantity 7, which the vouchers hold as 7.000.
        TestServer.db().preparedUpdate("INSERT INTO W_I_CRK2(zbjlh,mxbh,wzbh,wlmc,ph,sl) VALUES(?,1,?,'测试','B1',7)",
                new Object[]{zbjlh, cpbh}, true);
    }

    private static <T extends MainPaneRoot> T open(T p, String filter) throws Exception {
        // Loading on the calling thread makes the rows present as soon as query returns.
        TestServer.module(p).setLoadDataByAnotherThread(false);
        JFrame f = new JFrame(); // its buttons come with the frame
        f.getContentPane().add(p);
        f.pack();
        f.setVisible(true);
        // The filter is a condition on the queue, e.g. "zbjlh IN (101,102)", limiting the pane to
        // the seeded rows.
        p.query(new QueryEvent(filter));
        return p;
    }

    private static void select(MainPaneRoot p, int zbjlh) {
        // Finds the row by its zbjlh value and fails the test when it is not listed.
        int r = TestServer.row(p, "zbjlh", zbjlh);
        assertTrue(zbjlh + " listed", r >= 0);
        TestServer.select(p, r);
    }

    /** Presses the pane's button, typing input into the input boxes it opens and answering each box with option. */
    private static List<String> press(final MainPaneRoot p, final String button, final String input, int option) throws Exception {
        // Input boxes can appear at any point during the click, so every text field of every
        // dialog is set to input every 10 ms for up to 400 rounds, about four seconds; with null
        // input the thread ends at once.
        Thread typer = new Thread(() -> {
            for (int i = 0; i < 400 && input != null; i++) {
                for (JDialog d : TestServer.windows(JDialog.class)) {
                    for (JTextField f : TestServer.find(d.getContentPane(), JTextField.class)) {
                        if (!input.equals(f.getText())) {
                            f.setText(input);
                        }
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // Daemon so a typer still running cannot keep the JVM alive; the finally below interrupts
        // it once the press ends.
        typer.setDaemon(true);
        typer.start();
        try {
            // Unlike JcsjPaneTest.press, the button text must match exactly; no match fails with
            // that text.
            return TestServer.answering(() -> {
                for (JButton b : TestServer.find(p, JButton.class)) {
                    if (button.equals(b.getText())) {
                        b.doClick();
                        return;
                    }
                }
                throw new AssertionError(button);
            }, option);
        } finally {
            typer.interrupt();
        }
    }

    @Test
    public void downloadMakesTheInboundOrOutboundVoucher() throws Exception {
        doc(101, "1001", "01", "0", "2026-12-01", "P0001");
        doc(102, "2001", "01", "0", "2026-12-01", "C1001");
        JkglPane p = open(new JkglPane(), "zbjlh IN (101,102)");
        select(p, 101);
        // The selected header shows its single line in the detail table.
        assertEquals(1, p.getMx().getMainTable().getRowCount());
        // A normal download shows no message, and the document leaves the list.
        assertEquals("[]", press(p, "下载数据(C)", null, JOptionPane.OK_OPTION).toString());
        assertEquals(-1, TestServer.row(p, "zbjlh", 101));
        // Type 1001 becomes a cprkd voucher holding zbjlh as djlsh, pzbh as djbh and lyqx as ghs.
        Object ysdh = field("SELECT ysdh FROM cprkd WHERE djlsh=101 AND djbh='T101' AND lx=1001 AND ckbh='01' AND zt='0' AND ghs='G001'");
        assertNotNull(ysdh);
        assertEquals("7.000", field("SELECT rksl FROM cprkdmx WHERE ysdh=? AND cpbh='P0001' AND lpxx='B1' AND zlzt='2'", ysdh));
        // The queue record is marked 1 and gets a feedback time.
        assertEquals("1", field("SELECT zt FROM W_I_CRK1 WHERE zbjlh=101 AND fksj IS NOT NULL"));

        select(p, 102);
        press(p, "下载数据(C)", null, JOptionPane.OK_OPTION);
        // Type 2001 becomes a ckd voucher instead, its line keeping the queue line number 1 as
        // ERP_ROW_ID.
        Object ckdh = field("SELECT ckdh FROM ckd WHERE djlsh=102 AND djbh='T102' AND cklx='2001' AND shdw='G001'");
        assertEquals("7.000", field("SELECT shsl FROM ckdmx WHERE ckdh=? AND cpbh='C1001' AND ERP_ROW_ID='1'", ckdh));
        assertEquals("1", field("SELECT zt FROM W_I_CRK1 WHERE zbjlh=102"));
    }

    @Test
    public void aDocumentAlreadyDownloadedIsMarkedDownloaded() throws Exception {
        doc(103, "1001", "01", "0", "2026-12-01", "P0001");
        // A cprkd voucher with djbh T103 already exists, so the download asks first; YES_OPTION
        // lets it mark the document as downloaded.
        TestServer.db().preparedUpdate("INSERT INTO cprkd(ysdh,djbh,lx,zt) VALUES('R103','T103',1001,'0')", null, true);
        JkglPane p = open(new JkglPane(), "zbjlh=103");
        select(p, 103);
        List<String> shown = press(p, "下载数据(C)", null, JOptionPane.YES_OPTION);
        assertTrue(shown.toString(), shown.get(0).startsWith("检查到选中单据已经下载"));
        assertEquals("1", field("SELECT zt FROM W_I_CRK1 WHERE zbjlh=103"));
        // No second voucher is made for T103.
        assertEquals("1", field("SELECT COUNT(*) FROM cprkd WHERE djbh='T103'"));
    }

    @Test
    public void voidAndUnvoid() throws Exception {
        doc(104, "2002", "01", "0", "2026-12-01", "C1002");
        JkglPane p = open(new JkglPane(), "zbjlh=104");
        select(p, 104);
        // Voiding sets zt 3 with a feedback time.
        press(p, "不接收/作废", null, JOptionPane.YES_OPTION);
        assertEquals("3", field("SELECT zt FROM W_I_CRK1 WHERE zbjlh=104 AND fksj IS NOT NULL"));

        // A fresh pane lists 104 in its voided state.
        p = open(new JkglPane(), "zbjlh=104");
        select(p, 104);
        press(p, "取消作废(X)", null, JOptionPane.YES_OPTION);
        assertEquals("0", field("SELECT zt FROM W_I_CRK1 WHERE zbjlh=104 AND fksj IS NULL"));
        // The pane's own row shows 0 too, without a new query.
        assertEquals("0", p.getValueAt(TestServer.row(p, "zbjlh", 104), "zt"));

        // a ready document is not void: the server refuses to unvoid it
        List<String> shown = press(p, "取消作废(X)", null, JOptionPane.YES_OPTION);
        // The server's refusal is the second message shown.
        assertTrue(shown.toString(), shown.get(1).contains("只能取消作废状态的单据"));
    }

    @Test
    public void baseDataMarkedNotNeeded() throws Exception {
        // J101 starts ready (zt 0); the mark gives it zt 3 and a feedback time and drops it from
        // the list.
        TestServer.db().preparedUpdate("INSERT INTO ERP_WMS_JCSJ(zbjlh,xfsj,sjlb,czlx,cs,zt) VALUES('J101',GETDATE(),'1','1','P0009','0')", null, true);
        JcsjPane p = open(new JcsjPane(), "zbjlh='J101'");
        TestServer.select(p, TestServer.row(p, "zbjlh", "J101"));
        press(p, "不接收", null, JOptionPane.YES_OPTION);
        assertEquals("3", field("SELECT zt FROM ERP_WMS_JCSJ WHERE zbjlh='J101' AND fksj IS NOT NULL"));
        assertEquals(-1, TestServer.row(p, "zbjlh", "J101"));
    }

    @Test
    public void clearHistoryUpToTheDate() throws Exception {
        // Cut-off 2020-01-01: void 105 is on that day, even at 10:00, and goes with its lines; 106
        // on that day is downloaded (zt 1) and 107 is a day later, so both stay.
        doc(105, "2002", "01", "3", "2020-01-01 10:00", "C1002");
        doc(106, "1001", "01", "1", "2020-01-01", "P0001");
        doc(107, "2002", "01", "3", "2020-01-02", "C1002");
        JkglPane p = open(new JkglPane(), "zbjlh=105");
        // The typer enters the date into the input box; the second message reports the result.
        List<String> shown = press(p, "清除历史记录(G)", "2020-01-01", JOptionPane.OK_OPTION);
        assertEquals("成功清除", shown.get(1));
        assertNull(field("SELECT 1 FROM W_I_CRK1 WHERE zbjlh=105"));
        assertNull(field("SELECT 1 FROM W_I_CRK2 WHERE zbjlh=105"));
        assertEquals("2", field("SELECT COUNT(*) FROM W_I_CRK1 WHERE zbjlh IN (106,107)"));
    }

    @Test
    public void autoVoidEveryInterval() throws Exception {
        // 108 names warehouse ZZ and 109 warehouse 01; only 108 is voided by the automatic run.
        doc(108, "1002", "ZZ", "0", "2026-12-01", "P0002");
        doc(109, "1002", "01", "0", "2026-12-01", "P0002");
        JkglPane p = open(new JkglPane(), "zbjlh=108");
        try {
            // 0.1 minutes, six seconds, stored under jkgl.autoCancel in sys_config.
            press(p, "自动作废(F)", "0.1", JOptionPane.OK_OPTION);
            assertEquals("0.1", field("SELECT dqz FROM sys_config WHERE ID_pzx='jkgl.autoCancel'"));
            // Waits up to 15 seconds, checking every 200 ms.
            long end = System.currentTimeMillis() + 15000;
            while (!"3".equals(field("SELECT zt FROM W_I_CRK1 WHERE zbjlh=108")) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertEquals("3", field("SELECT zt FROM W_I_CRK1 WHERE zbjlh=108"));
            assertEquals("0", field("SELECT zt FROM W_I_CRK1 WHERE zbjlh=109"));
        } finally {
            // Interval 0 is restored even if the wait failed; the read with null below must then
            // give 0.
            assertTrue(SecureAccesser.commitRequest(88, 5, Double.valueOf(0)).isSuccess());
        }
        assertEquals(Double.valueOf(0), SecureAccesser.commitRequest(88, 5, null).getReturnedValue());
    }

    /**
     * Sends a catalog 88 request straight to the server, asserts that it failed and returns the
     * refusal text.
     */
    private static String refused(int opr, Object arg) {
        ObjectFromServlet ofs = SecureAccesser.commitRequest(88, opr, arg);
        assertFalse(ofs.isSuccess());
        return String.valueOf(ofs.getReturnedValue());
    }

    /**
     * Smallest request the server reads: zbjlh as text, zt, and under the empty key an array of
     * line maps, here one empty line.
     */
    private static Map<String, Object> row(int zbjlh, Object zt) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("zbjlh", String.valueOf(zbjlh));
        m.put("zt", zt);
        m.put("", new Map[]{new HashMap<String, Object>()});
        return m;
    }

    @Test
    public void refusals() throws Exception {
        doc(110, "1002", "ZZ", "0", "2026-12-01", "P0002");
        doc(111, "1002", "01", "3", "2026-12-01", "P0002");
        doc(112, "1001", "01", "0", "2026-12-01", "P0001");
        // Type 99 is not an inbound or outbound type, which operation 1 refuses.
        doc(113, "99", "01", "0", "2026-12-01", "P0001");
        assertTrue(refused(2, row(110, 1)).contains("不是本系统管理的仓库"));
        assertTrue(refused(2, row(111, 1)).contains("只能下载状态为未下载或已下载的单据"));
        Map<String, Object> noLines = row(112, 1);
        // An empty line array makes the server refuse the document for having no lines.
        noLines.put("", new Map[0]);
        assertTrue(refused(2, noLines).contains("没有明细"));
        assertTrue(refused(1, row(113, 1)).contains("不是出入库单据"));
        assertTrue(refused(3, row(112, 1)).contains("单据尚未下载"));
        // zbjlh 999 is not in the queue.
        assertTrue(refused(3, row(999, 3)).contains("不存在"));
        // A base-data record marked zt 3 is refused by operation 3, which handles only records not
        // yet downloaded.
        Map<String, Object> jcsj = new HashMap<String, Object>();
        jcsj.put("zbjlh", "J999");
        jcsj.put("sjlb", "1");
        jcsj.put("zt", 3);
        assertTrue(refused(3, jcsj).contains("只能处理状态为未下载的记录"));
        Map<String, Object> date = new HashMap<String, Object>();
        // A MaxDate that cannot be read as a date is refused as invalid.
        date.put("MaxDate", "01/02/2020x");
        assertTrue(refused(4, date).contains("无效"));
        assertTrue(refused(5, Double.valueOf(-1)).contains("不能为负数"));
        // None of the refused requests changed 112, which is still ready.
        assertEquals("0", field("SELECT zt FROM W_I_CRK1 WHERE zbjlh=112"));
    }
}
