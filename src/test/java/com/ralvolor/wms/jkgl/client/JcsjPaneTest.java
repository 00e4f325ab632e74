/*
 * Exercises JcsjPane, the screen over ERP_WMS_JCSJ records, through its buttons: download,
 * clearing history and the auto-download interval. Each test signs in as sysadmin, opens a fresh
 * pane in a frame, seeds rows with add and presses buttons with press. press hands the click to
 * answer, which runs it on its own thread while the test thread answers each modal option box and
 * collects the messages shown. press and answer are public and static, so other screens' tests can
 * be driven the same way. Inserted rows are deleted in finally blocks, and windows are disposed
 * after each test.
 */
package com.ralvolor.wms.jkgl.client;

import static com.ralvolor.wms.TestServer.db;
import static com.ralvolor.wms.TestServer.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.solrinix.client.SecureAccesser;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ERP base-data log (catalog 89): download, clear history, auto-download. */
public class JcsjPaneTest {

    /**
     * A fresh pane for each test, opened by openScreen.
     */
    private JcsjPane p;

    @Before
    public void openScreen() throws Exception {
        TestServer.signIn("sysadmin", "admin");
        p = TestServer.openInFrame(TestServer.module(new JcsjPane()));
    }

    @After
    public void closeWindows() {
        TestServer.disposeWindows();
    }

    /**
     * Inserts one record with the values given; package access lets other tests here seed records,
     * and cleanup is left to the caller.
     */
    static void add(String zbjlh, String xfsj, String sjlb, String czlx, String cs, String zt) throws Exception {
        db().preparedUpdate("INSERT INTO ERP_WMS_JCSJ(zbjlh,xfsj,sjlb,czlx,cs,zt) VALUES(?,?,?,?,?,?)",
                new Object[]{zbjlh, xfsj, sjlb, czlx, cs, zt}, true);
    }

    /** Presses the screen's button whose text starts with text, answering its boxes (see answer). */
    public static List<String> press(final java.awt.Container pane, final String text, String input, boolean waitMessage)
            throws Exception {
        // The click runs on answer's thread, so a modal box it opens blocks that thread rather
        // than the test; an unknown text fails through the IllegalArgumentException.
        return answer(() -> {
            for (AbstractButton b : TestServer.find(pane, AbstractButton.class))
                if (b.getText() != null && b.getText().startsWith(text)) {
                    b.doClick();
                    return;
                }
            throw new IllegalArgumentException(text);
        }, input, waitMessage);
    }

    /**
     * Runs r on a thread of its own and answers each modal option box with OK, typing input (when
     * given) into the first box's text field; waits for a box when waitMessage (the request runs on
     * a thread of the screen's own). Returns the messages shown (of a form, its first element).
     */
    public static List<String> answer(final Runnable r, final String input, boolean waitMessage) throws Exception {
        // Carries any throwable from r's thread back, so it can be rethrown on the caller's thread
        // as an AssertionError.
        final Throwable[] failed = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                r.run();
            } catch (Throwable e) {
                failed[0] = e;
            }
        });
        t.start();
        final List<String> shown = new ArrayList<String>();
        List<JDialog> seen = new ArrayList<JDialog>();
        // Gives up after 20 seconds overall.
        long end = System.currentTimeMillis() + 20000;
        // Keeps going while r runs and, when waitMessage is set, until at least one box has been
        // answered, even after r has returned.
        while ((t.isAlive() || waitMessage && shown.isEmpty()) && System.currentTimeMillis() < end) {
            for (final JDialog d : TestServer.windows(JDialog.class)) {
                final List<JOptionPane> ops = TestServer.find(d.getContentPane(), JOptionPane.class);
                // Dialogs that are not modal or hold no option pane are left alone.
                if (ops.isEmpty() || !d.isModal())
                    continue;
                if (!seen.contains(d)) {
                    seen.add(d); // answered once it has stood a round
                    continue;
                }
                // Dropped from seen so a later box reusing this dialog object also waits a round.
                seen.remove(d);
                SwingUtilities.invokeAndWait(() -> {
                    // The box may have closed on its own since the last round.
                    if (!d.isShowing())
                        return;
                    Object m = ops.get(0).getMessage();
                    List<JTextField> fs = TestServer.find(ops.get(0), JTextField.class);
                    // Input goes only into the first box answered in this call, so later boxes
                    // keep their own text.
                    if (input != null && !fs.isEmpty() && shown.isEmpty())
                        fs.get(0).setText(input);
                    // For a form the message is an array and only its first element is recorded.
                    shown.add(String.valueOf(m instanceof Object[] ? ((Object[]) m)[0] : m));
                    // Setting OK as the value and hiding the dialog hands OK back to the code that
                    // showed the box.
                    ops.get(0).setValue(Integer.valueOf(JOptionPane.OK_OPTION));
                    d.setVisible(false);
                });
            }
            Thread.sleep(50);
        }
        // Waits at most one more second for r to end.
        t.join(1000);
        if (failed[0] != null)
            throw new AssertionError(failed[0]);
        return shown;
    }

    @Test
    public void downloadAppliesEachReadyRecordAndKeepsTheRefusedOnesReady() throws Exception {
        // Department T9 exists so that the delete record has something to remove.
        db().preparedUpdate("INSERT INTO Department(dm,mc,sfyx) VALUES('T9','待撤部门','1')", null, true);
        // Three ready records (zt 0): a category 4 delete of T9, a record naming material NOPE and
        // one of category 9.
        add("T-DEL", "2024-03-02 08:00:00", "4", "3", "T9", "0");
        add("T-BAD", "2024-03-02 08:01:00", "1", "2", "NOPE", "0");
        add("T-LB", "2024-03-02 08:02:00", "9", "1", "X", "0");
        // The ready filter must list T-BAD before the download.
        p.query(new com.solrinix.swing.query.QueryEvent("zt=0"));
        assertTrue(TestServer.row(p, "cs", "NOPE") >= 0);
        try {
            // The download ends with one summary box naming the records it could not apply, with
            // NOPE's reason.
            List<String> shown = press(p, "下载数据", null, false);
            assertTrue(shown.toString(), shown.size() == 1 && shown.get(0).contains("条未能下载")
                    && shown.get(0).contains("ERP 中没有物料 NOPE"));
            // the seeded records: a material (its new category taken from the ERP too), a customer
            assertEquals("垫圈M6", field("SELECT cpmc FROM cpxx WHERE cpbh='P0003' AND sfyx='1'"));
            assertEquals("辅料", field("SELECT mc FROM wzlb WHERE dm=(SELECT wzlb FROM cpxx WHERE cpbh='F0001')"));
            assertEquals("1", field("SELECT khlx FROM khxx WHERE dm='K003'"));
            assertEquals("1", field("SELECT zt FROM ERP_WMS_JCSJ WHERE zbjlh='J0001'"));
            assertNotNull(field("SELECT fksj FROM ERP_WMS_JCSJ WHERE zbjlh='J0001'"));
            assertEquals(null, field("SELECT dm FROM Department WHERE dm='T9'"));
            assertEquals("已删除", field("SELECT bz FROM ERP_WMS_JCSJ WHERE zbjlh='T-DEL' AND zt='1'"));
            // the refused stay ready, with the reason and the time of the try
            assertEquals("ERP 中没有物料 NOPE", field("SELECT bz FROM ERP_WMS_JCSJ WHERE zbjlh='T-BAD' AND zt='0'"));
            assertNotNull(field("SELECT fksj FROM ERP_WMS_JCSJ WHERE zbjlh='T-BAD'"));
            assertEquals("未知的数据类别 9", field("SELECT bz FROM ERP_WMS_JCSJ WHERE zbjlh='T-LB' AND zt='0'"));
        } finally {
            // Only the two refused records stay ready, so they are removed to keep later runs
            // clean.
            db().preparedUpdate("DELETE FROM ERP_WMS_JCSJ WHERE zbjlh IN ('T-BAD','T-LB')", null, false);
        }
    }

    @Test
    public void clearingHistoryDropsTheDoneRecordsUpToTheDayGiven() throws Exception {
        // Cut-off 2020-01-05: T-OLD is done (zt 1) on that day and goes; T-READY is on that day
        // but ready, and T-LATER is a day later, so both stay.
        add("T-OLD", "2020-01-05 23:00:00", "2", "2", "K001", "1");
        add("T-READY", "2020-01-05 10:00:00", "2", "2", "K001", "0");
        add("T-LATER", "2020-01-06 00:00:00", "2", "2", "K001", "1");
        try {
            // The first box asks for the date and takes the input, the second reports completion.
            assertEquals("[请输入要清除的最大下发日期\n此日期以前非就绪状态的记录将被清除, 完成清除]",
                    press(p, "清除历史记录", "2020-01-05", false).toString());
            assertEquals("0", field("SELECT COUNT(*) FROM ERP_WMS_JCSJ WHERE zbjlh='T-OLD'").toString());
            assertEquals("2", field("SELECT COUNT(*) FROM ERP_WMS_JCSJ WHERE zbjlh IN ('T-READY','T-LATER')").toString());
            // 2020-02-30 is not a real date, so the second box reports it as invalid.
            List<String> shown = press(p, "清除历史记录", "2020-02-30", false);
            assertTrue(shown.toString(), shown.get(1).contains("日期 2020-02-30 无效"));
        } finally {
            // Removes every T- record the test made, whatever was left.
            db().preparedUpdate("DELETE FROM ERP_WMS_JCSJ WHERE zbjlh LIKE 'T-%'", null, false);
        }
    }

    @Test
    public void autoDownloadRunsAtTheIntervalSet() throws Exception {
        try {
            // 0.1 minutes, six seconds between automatic downloads.
            assertEquals("[间隔如下分钟，自动处理一次下载操作\n0表示关闭自动作废功能, 成功设定]",
                    press(p, "自动下载", "0.1", false).toString());
            // Request 89/5 with a null argument reads the stored interval back.
            assertEquals(Double.valueOf(0.1), SecureAccesser.commitRequest(89, 5, null).getReturnedValue());
            add("T-AUTO", "2024-03-03 08:00:00", "4", "1", "03", "0");
            // Polls up to 200 times at 100 ms, about 20 seconds, for the automatic run to mark
            // T-AUTO as done.
            for (int i = 0; i < 200 && !"1".equals(field("SELECT zt FROM ERP_WMS_JCSJ WHERE zbjlh='T-AUTO'")); i++)
                Thread.sleep(100);
            // Applying T-AUTO, category 4 with cs 03, brings in department 03 with its name.
            assertEquals("质检部", field("SELECT mc FROM Department WHERE dm='03'"));
            // A negative interval is refused.
            assertFalse(SecureAccesser.commitRequest(89, 5, Double.valueOf(-1)).isSuccess());
        } finally {
            // Interval 0 is written back even when the test fails, and the read after the finally
            // checks it.
            SecureAccesser.commitRequest(89, 5, Double.valueOf(0));
            db().preparedUpdate("DELETE FROM ERP_WMS_JCSJ WHERE zbjlh='T-AUTO'", null, false);
        }
        assertEquals(Double.valueOf(0), SecureAccesser.commitRequest(89, 5, null).getReturnedValue());
    }
}
