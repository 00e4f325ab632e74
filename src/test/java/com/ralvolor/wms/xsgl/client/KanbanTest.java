/*
 * JUnit tests of the kanban screens and their server requests, signed in once as sysadmin for the
 * whole class. Kanbans are made either by importing a CSV through the screen or by the kanban
 * helper, which posts the same CSV bytes and, if asked, the check request. Screens are opened with
 * synchronous queries, rows are selected by djbh, and actions run through the local answering
 * wrapper, which also types text into input dialogs. Each test then checks mar_fh_mast,
 * mar_fh_detl, ckd and sys_log, the report panes, or the refusals returned when a later stage
 * blocks undoing an earlier one.
 */
package com.ralvolor.wms.xsgl.client;

import static com.ralvolor.wms.TestServer.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.gui.MainPlatform;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.file.ZCFileFilter;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.query.QueryEvent;
import com.usun.frame.client.MainPaneHelper;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Kanban (pull task) orders: import, edit, check, print, delivery and receipt confirmation, the pull reports and the pull-out run. */
public class KanbanTest {
    /**
     * CSV header shared by the file import and the byte import; data lines must give their values
     * in this column order.
     */
    private static final String HEADER = "djbh,ddbh,xwdw,kprq,jzsj,cpbh,sl,chex\n";

    @BeforeClass
    public static void login() throws Exception {
        // Runs once per class; pullOutRun calls it again at its end after logging in as user1.
        TestServer.signIn("sysadmin", "admin");
    }

    @After
    public void closeWindows() {
        TestServer.disposeWindows();
    }

    /**
     * Parses the string form of whatever field returns, so an Integer count and a decimal both
     * become a double; a null result gives NumberFormatException.
     */
    private static double num(String sql, Object... params) throws Exception {
        return Double.parseDouble(String.valueOf(field(sql, params)));
    }

    /**
     * Writes the text as UTF-8 to a temporary .csv that is deleted when the JVM exits.
     */
    private static File file(String text) throws Exception {
        File f = File.createTempFile("kanban", ".csv");
        f.deleteOnExit();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A kanban imported (88/17) and, when check, checked (13/1 type 5) as the screens send them. */
    private static void kanban(String djbh, boolean check) throws Exception {
        // Two lines for the same djbh: P0001 with quantity 100 carrying the times and chex 1, and
        // P0002 with 50 leaving them empty.
        byte[] bytes = (HEADER + djbh + ",D1,2,2026-01-05 08:00,2026-01-05 10:00,P0001,100,1\n"
                + djbh + ",D1,2,,,P0002,50,\n").getBytes(StandardCharsets.UTF_8);
        assertTrue(SecureAccesser.commitRequest(88, 17, bytes).isSuccess());
        if (check) {
            Map<String, String> d = new HashMap<String, String>();
            d.put("djbh", djbh);
            // The check request carries a map holding only the djbh, alongside type 5.
            assertTrue(SecureAccesser.commitRequest(13, 1, new Object[]{5, d}).isSuccess());
        }
    }

    /**
     * Loading on another thread is switched off before the query, so the table holds the filtered
     * rows when open returns.
     */
    private static <T extends MainPaneRoot> T open(T p, String filter) {
        p.setLoadDataByAnotherThread(false);
        p.query(new QueryEvent(filter));
        return p;
    }

    /**
     * Selects the first row with that djbh, or throws AssertionError so a missing kanban stops the
     * test at once.
     */
    private static void select(MainPaneRoot p, String djbh) {
        for (int r = 0; r < p.getMainTable().getRowCount(); r++) {
            if (djbh.equals(p.getValueAt(r, "djbh"))) {
                p.getMainTable().setRowSelectionInterval(r, r);
                return;
            }
        }
        throw new AssertionError(djbh + " not listed");
    }

    /** As TestServer.answering, typing input into each input box first. */
    private static List<String> answering(Runnable r, final String input, int option) throws Exception {
        // A daemon thread polls up to 400 times with 10 ms sleeps, setting the input value of
        // every option pane in an open dialog that wants input or shows a component as its
        // message; an interrupt ends it.
        Thread typer = new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < 400; i++) {
                    for (JDialog d : TestServer.windows(JDialog.class)) {
                        for (JOptionPane op : TestServer.find(d.getContentPane(), JOptionPane.class)) {
                            if (op.getWantsInput() || op.getMessage() instanceof Component) {
                                op.setInputValue(input);
                            }
                        }
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        typer.setDaemon(true);
        typer.start();
        // The finally interrupts the typer even when answering throws, and the catch around its
        // sleep then ends its loop.
        try {
            return TestServer.answering(r, option);
        } finally {
            typer.interrupt();
        }
    }

    /** 打印 on the screen, 打印 on its preview, then the print button of the (modal) print dialog. */
    private static void print(final MainPaneRoot p) throws Exception {
        // The print command is posted to the event thread because it opens modal windows that this
        // thread must then find and press.
        SwingUtilities.invokeLater(() -> p.clickButton(MainPaneRoot.CMD_PRINT));
        // Step 0 looks for a 打印(P) button in any dialog, the preview; step 1 takes the default
        // button of a modal dialog, the print dialog. Each step polls up to 100 times at 100 ms.
        for (int step = 0; step < 2; step++) {
            JButton next = null;
            for (int i = 0; i < 100 && next == null; i++, Thread.sleep(100)) {
                for (JDialog d : TestServer.windows(JDialog.class)) {
                    for (JButton b : TestServer.find(d.getContentPane(), JButton.class)) {
                        next = step == 0 && "打印(P)".equals(b.getText()) ? b : next;
                    }
                    next = step == 1 && d.isModal() ? d.getRootPane().getDefaultButton() : next;
                }
            }
            assertTrue("step " + step, next != null);
            SwingUtilities.invokeLater(next::doClick);
        }
        // Waits up to about ten seconds for every dialog to close, then asserts that none remains.
        for (int i = 0; i < 100 && !TestServer.windows(JDialog.class).isEmpty(); i++) {
            Thread.sleep(100); // the preview closes once printed
        }
        assertTrue(TestServer.windows(JDialog.class).isEmpty());
    }

    /** The edit pane of the selected kanban with its detail pane, as double-clicking the row opens it. */
    private static DetailPane editDetails(KbDr p, EditPaneRoot[] holder) throws Exception {
        // Opens the update pane on the selected row and reads its private dp field by reflection
        // to get the detail pane; the edit pane goes back through holder so the caller can save
        // it.
        EditPaneRoot e = TestServer.pane(p, "UPane");
        TestServer.init(e, MainPaneHelper.constructSelectedRow(p));
        holder[0] = e;
        Field f = e.getClass().getDeclaredField("dp");
        f.setAccessible(true);
        return (DetailPane) f.get(e);
    }

    private static List<String> save(final EditPaneRoot e) throws Exception {
        return TestServer.answering(new Runnable() {
            public void run() {
                // Saves with a null source; confirmations get OK and the messages shown are
                // returned.
                e.save(null);
            }
        }, JOptionPane.OK_OPTION);
    }

    @Test
    public void importEditCheckPrintAndUncheck() throws Exception {
        // Listed with filter zt=0; the assertions below show zt becoming 1 on checking and 0 again
        // on unchecking.
        final KbDr p = open(new KbDr(), "zt=0");
        final File f = file(HEADER + "KB-A1,D100,2,2026-01-05 08:00,2026-01-05 10:00,P0001,400,1\n"
                + "KB-A1,D100,2,,,P0002,20,\n");
        Runnable importIt = new Runnable() {
            public void run() {
                // Import type 17 is the same code the kanban helper posts with request 88.
                p.importFromFile(new ZCFileFilter(new String[]{"txt", "csv"}, "看板文件"), 17);
            }
        };
        // The file path is typed into the file prompt; the second message shown reports 2 imported
        // records.
        List<String> shown = answering(importIt, f.getPath(), JOptionPane.OK_OPTION);
        assertEquals("成功导入 2 条记录", shown.get(1));
        assertEquals("2", String.valueOf(field("SELECT khlx FROM mar_fh_mast WHERE djbh='KB-A1'")));
        assertEquals("螺钉M6 G001 010101", field("SELECT cpmc+' '+lpxx+' '+ybzQhdz FROM mar_fh_detl WHERE djbh='KB-A1' AND dj_sn=1"));
        // the same kanban once more is refused, and nothing of the file is kept
        shown = answering(importIt, f.getPath(), JOptionPane.OK_OPTION);
        assertTrue(shown.toString(), shown.get(1).contains("看板 KB-A1 已导入"));
        assertEquals(2.0, num("SELECT COUNT(*) FROM mar_fh_detl WHERE djbh='KB-A1'"), 0);

        select(p, "KB-A1");
        EditPaneRoot[] e = new EditPaneRoot[1];
        DetailPane mx = editDetails(p, e);
        mx.setValueAt("350", 0, "xqsl");
        assertEquals("[]", save(e[0]).toString());
        assertEquals(350.0, num("SELECT sl FROM mar_fh_detl WHERE djbh='KB-A1' AND dj_sn=1"), 0);

        // checking warns that the part's stock (500+100-350) falls below its breakpoint 300
        shown = answering(new Runnable() {
            public void run() {
                TestServer.invoke(p, "doFinish");
            }
        }, null, JOptionPane.YES_OPTION);
        // The warning gives the resulting balance 250 (500+100-350); answering Yes goes on,
        // setting zt to 1 and shr to sysadmin.
        assertTrue(shown.toString(), shown.get(0).startsWith("零件 P0001 的结存数 250"));
        assertEquals("1", field("SELECT zt FROM mar_fh_mast WHERE djbh='KB-A1'"));
        assertEquals("sysadmin", field("SELECT shr FROM mar_fh_mast WHERE djbh='KB-A1'"));

        // printed with the screen's template from its preview, on the printer of the print dialog
        Map<String, Object> text = new HashMap<String, Object>();
        text.put("type", "text");
        text.put("name", "单据编号");
        java.util.Vector<Object> objects = new java.util.Vector<Object>(java.util.Arrays.asList(text));
        // Saves a print template named 看板导入 holding one text object, so the screen has a template
        // to print with.
        assertTrue(SecureAccesser.commitRequest(1, 52, new Object[]{"看板导入", objects, null}).isSuccess());
        // The title must equal the name under which the template was saved above.
        p.setReportTitle("看板导入"); // the module's name, as the module tree gives it
        print(p);
        // One print sets dycs to 1 and fills dysj.
        assertEquals(1.0, num("SELECT dycs FROM mar_fh_mast WHERE djbh='KB-A1'"), 0);
        assertTrue(field("SELECT dysj FROM mar_fh_mast WHERE djbh='KB-A1'") != null);

        // Deleting a checked kanban is refused; unchecking with a reason typed into the prompt
        // returns zt to 0 and logs 取消审核 as its newest entry, after which the delete removes all
        // its detail lines.
        shown = answering(new Runnable() {
            public void run() {
                TestServer.invoke(p, "doDelete");
            }
        }, null, JOptionPane.YES_OPTION);
        assertEquals("[此单已审核，不可删除]", shown.toString());
        answering(new Runnable() {
            public void run() {
                TestServer.invoke(p, "uncheck");
            }
        }, "改需求", JOptionPane.OK_OPTION);
        assertEquals("0", field("SELECT zt FROM mar_fh_mast WHERE djbh='KB-A1'"));
        assertEquals("取消审核", field("SELECT TOP 1 czms FROM sys_log WHERE djbh='KB-A1' ORDER BY czsj DESC"));
        answering(new Runnable() {
            public void run() {
                TestServer.invoke(p, "doDelete");
            }
        }, null, JOptionPane.YES_OPTION);
        assertNull(field("SELECT djbh FROM mar_fh_detl WHERE djbh='KB-A1'"));
    }

    @Test
    public void deliveryAndReceiptConfirmation() throws Exception {
        // A checked kanban with lines of 100 and 50, made through requests.
        kanban("KB-B1", true);
        final KbFhqr fh = open(new KbFhqr(), "fhqrzt=0");
        select(fh, "KB-B1");
        EditPaneRoot[] e = new EditPaneRoot[1];
        DetailPane mx = editDetails(fh, e);
        mx.setValueAt("-1", 0, "fhqrsl");
        List<String> shown = save(e[0]);
        assertTrue(shown.toString(), shown.get(0).contains("第 1 行的数量 -1 无效"));
        mx.setValueAt("90", 0, "fhqrsl");
        save(e[0]);
        answering(new Runnable() {
            public void run() {
                TestServer.invoke(fh, "doFinish");
            }
        }, null, JOptionPane.YES_OPTION);
        assertEquals("1 sysadmin", field("SELECT fhqrzt+' '+fhqrr FROM mar_fh_mast WHERE djbh='KB-B1'"));
        assertEquals(90.0, num("SELECT fhqrsl FROM mar_fh_detl WHERE djbh='KB-B1' AND dj_sn=1"), 0);
        assertEquals(50.0, num("SELECT fhqrsl FROM mar_fh_detl WHERE djbh='KB-B1' AND dj_sn=2"), 0);
        Map<String, String> d = new HashMap<String, String>();
        d.put("djbh", "KB-B1");
        // The type -5 request through 13/1 is refused once delivery is confirmed, with the message
        // naming the kanban.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(13, 1, new Object[]{-5, d});
        assertEquals("看板 KB-B1 已发货确认，不能取消审核", ofs.getReturnedValue());

        final KbShqr sh = open(new KbShqr(), "shqrzt=0");
        select(sh, "KB-B1");
        mx = editDetails(sh, e);
        mx.setValueAt("80", 0, "shqrsl");
        save(e[0]);
        answering(new Runnable() {
            public void run() {
                TestServer.invoke(sh, "doFinish");
            }
        }, null, JOptionPane.YES_OPTION);
        assertEquals("1", field("SELECT shqrzt FROM mar_fh_mast WHERE djbh='KB-B1'"));
        assertEquals(80.0, num("SELECT shqrsl FROM mar_fh_detl WHERE djbh='KB-B1' AND dj_sn=1"), 0);
        assertEquals(50.0, num("SELECT shqrsl FROM mar_fh_detl WHERE djbh='KB-B1' AND dj_sn=2"), 0);
        ofs = SecureAccesser.commitRequest(13, 11, new Object[]{-5, d});
        assertEquals("看板 KB-B1 已收货确认，不能取消发货确认", ofs.getReturnedValue());

        // the pull reports
        ReportShFhCy cy = new ReportShFhCy();
        cy.setLoadDataByAnotherThread(false);
        cy.query(new QueryEvent("djbh='KB-B1'"));
        assertEquals(1, cy.getMainTable().getRowCount());
        assertEquals("-10.000", String.valueOf(cy.getValueAt(0, "cysl")));
        // The detail report lists both lines; the summary's first column is 100+50 = 150, the
        // kanban quantities.
        ReportLdmxb mxb = new ReportLdmxb();
        mxb.query("djbh", "KB-B1");
        assertEquals(2, mxb.getMainTable().getRowCount());
        ReportLdHz hz = new ReportLdHz();
        hz.setLoadDataByAnotherThread(false);
        hz.query(new QueryEvent("djbh='KB-B1'"));
        assertEquals(1, hz.getMainTable().getRowCount());
        assertEquals(150.0, Double.parseDouble(String.valueOf(hz.getMainTable().getValueAt(0, 0))), 0);
        ReportFhYsl ysl = new ReportFhYsl();
        ysl.setLoadDataByAnotherThread(false);
        ysl.query(new QueryEvent("kprq='2026-01-05'"));
        assertEquals("2026-01-05", String.valueOf(ysl.getValueAt(0, "kprq")));
        assertEquals(2.0, Double.parseDouble(String.valueOf(ysl.getValueAt(0, "zcs"))), 0);
        // With delivery confirmed, KB-B1 has no lines in this report.
        ReportWfhLdmx wfh = open(new ReportWfhLdmx(), "djbh='KB-B1'");
        assertEquals(0, wfh.getMainTable().getRowCount());
    }

    @Test
    public void pullOutRun() throws Exception {
        // KB-C1 is checked and KB-C2 left unchecked, so only the first should get a pull-out
        // order.
        kanban("KB-C1", true);
        kanban("KB-C2", false);
        // Logging in opens another MainPlatform; removing the windows seen before leaves just the
        // new one.
        List<MainPlatform> before = TestServer.windows(MainPlatform.class);
        TestServer.login("sysadmin", "admin");
        List<MainPlatform> now = TestServer.windows(MainPlatform.class);
        now.removeAll(before);
        // The item is found by text prefix in the first menu; running it shows the latest run
        // time, then the success message, and stores zjldcksj.
        final JMenuItem run = item(now.get(0), "启动一次拉动出库");
        List<String> shown = TestServer.answering(new Runnable() {
            public void run() {
                run.doClick();
            }
        }, JOptionPane.YES_OPTION);
        assertTrue(shown.toString(), shown.get(0).startsWith("最近启动时间为：") && shown.get(1).equals("操作成功"));
        assertTrue(field("SELECT zjldcksj FROM dual") != null);
        // KB-C1 is checked: its one line with a pick address (P0001 from cell 010101 of warehouse 01)
        String ckdh = (String) field("SELECT ckdh FROM ckd WHERE cklx='12' AND djbh='KB-C1'");
        // zt is checked as 0; customer 2, receiver, and warehouse 01 come from the kanban and its
        // pick address.
        assertEquals("0 2 总装二线 01", field("SELECT zt+' '+khbh+' '+shdw+' '+ckbh FROM ckd WHERE ckdh=?", ckdh));
        assertEquals("P0001", field("SELECT cpbh FROM ckdmx WHERE ckdh=?", ckdh));
        assertEquals(100.0, num("SELECT yqfhsl FROM ckdmx WHERE ckdh=?", ckdh), 0);
        assertNull(field("SELECT ckdh FROM ckd WHERE djbh='KB-C2'"));
        // a second run finds nothing new; a kanban with a pull order cannot be unchecked
        double orders = num("SELECT COUNT(*) FROM ckd WHERE cklx='12'");
        TestServer.answering(new Runnable() {
            public void run() {
                run.doClick();
            }
        }, JOptionPane.YES_OPTION);
        assertEquals(orders, num("SELECT COUNT(*) FROM ckd WHERE cklx='12'"), 0);
        Map<String, String> d = new HashMap<String, String>();
        d.put("djbh", "KB-C1");
        assertEquals("看板 KB-C1 已生成拉动出库单 " + ckdh + "，不能取消审核",
                SecureAccesser.commitRequest(13, 1, new Object[]{-5, d}).getReturnedValue());

        // without right 2 on 10030000 the File menu has no pull-out run
        before = TestServer.windows(MainPlatform.class);
        // user1 lacks the right, so item returns null; login() then signs sysadmin in again for
        // later tests.
        TestServer.login("user1", "123");
        now = TestServer.windows(MainPlatform.class);
        now.removeAll(before);
        assertNull(item(now.get(0), "启动一次拉动出库"));
        login();
    }

    /**
     * First item of the first menu whose text starts with the given text, or null when none does;
     * other components such as separators are skipped.
     */
    private static JMenuItem item(MainPlatform p, String text) {
        JMenu m = p.getJMenuBar().getMenu(0);
        for (Component c : m.getMenuComponents()) {
            if (c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith(text)) {
                return (JMenuItem) c;
            }
        }
        return null;
    }
}
