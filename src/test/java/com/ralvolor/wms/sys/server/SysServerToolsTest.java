/*
 * JUnit tests of the server-side system tools, driven through their Swing screens and through raw
 * requests as a signed-in sysadmin: database backup and its scheduled job, forcing an online user
 * off, the guard on requests without a session or with unexpected classes, and the script
 * executor. Screens are shown in plain frames, buttons are found by label and clicked inside
 * TestServer.answering, which answers with Yes and returns the messages shown; results are then
 * checked in the database, on disk or through a separate H2 connection. The backup test also takes
 * the manager registered in WmsServer.MANAGERS under 7 and runs its schedule for a chosen time.
 */
package com.ralvolor.wms.sys.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.gui.DBbackup;
import com.ralvolor.wms.sys.client.OnlineUserPane;
import com.ralvolor.wms.util.WmsServer;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCIntTextField;
import com.usun.tools.db.BScriptExecutor;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Database backup (catalog 7), online users (catalog 90) and the script executor (catalog -3). */
public class SysServerToolsTest {
    /**
     * Session database handle, taken again before each test.
     */
    private DB db;

    @Before
    public void loginAsSysadmin() throws Exception {
        TestServer.signIn("sysadmin", "admin");
        db = TestServer.db();
    }

    @After
    public void closeWindows() {
        TestServer.disposeWindows();
    }

    /**
     * Only frames and shows the screen, without loading data; a list pane must call loadData
     * itself, as the online-user test does.
     */
    private static <T extends java.awt.Container> T show(T c) {
        JFrame f = new JFrame();
        f.getContentPane().add(c);
        f.pack();
        f.setVisible(true);
        return c;
    }

    /**
     * Linear search for a button whose text equals the label; throws IllegalArgumentException
     * naming the label when none does.
     */
    private static JButton button(java.awt.Container c, String text) {
        for (JButton b : TestServer.find(c, JButton.class)) {
            if (b.getText().equals(text)) {
                return b;
            }
        }
        throw new IllegalArgumentException(text);
    }

    private static List<String> click(final JButton b) throws Exception {
        return TestServer.answering(new Runnable() {
            public void run() {
                b.doClick();
            }
        }, JOptionPane.YES_OPTION);
    }

    /**
     * Calls next once and reads column 1, so the query must return at least one row, as a COUNT(*)
     * does.
     */
    private static int count(Connection c, String sql) throws Exception {
        ResultSet rs = c.createStatement().executeQuery(sql);
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void backupNowAndTheScheduledJobWriteRestorableBackupsIntoTheChosenFolder() throws Exception {
        // A fresh temporary directory starts empty, which is what makes the count of exactly one
        // file after the first backup hold.
        File dir = Files.createTempDirectory("i8backup").toFile();
        DBbackup b = show(new DBbackup());
        JComboBox dirBox = TestServer.find(b, JComboBox.class).get(0);
        // A path that does not exist on the server must be refused with the no-directory message.
        dirBox.setSelectedItem(new File(dir, "none").getPath());
        assertTrue(click(button(b, "立即备份(B)")).get(0).startsWith("服务器上没有目录"));
        dirBox.setSelectedItem(dir.getPath());
        assertEquals("[备份成功完成]", click(button(b, "立即备份(B)")).toString());
        File[] made = dir.listFiles();
        assertEquals(1, made.length);
        // The backup file is restored into a separate in-memory H2 database opened with the
        // server's options via RUNSCRIPT ... COMPRESSION ZIP, and its cpxx row count must equal
        // the live one.
        Connection restored = DriverManager.getConnection("jdbc:h2:mem:i8restore" + WmsServer.H2_OPTIONS);
        restored.createStatement().execute("RUNSCRIPT FROM '" + made[0].getPath() + "' COMPRESSION ZIP");
        assertEquals(Integer.parseInt(String.valueOf(db.getSingleField("SELECT COUNT(*) FROM cpxx", null))),
                count(restored, "SELECT COUNT(*) FROM cpxx"));
        restored.close();

        // the schedule: every minute all day long, every weekday; files older than one week go
        TestServer.find(b, JComboBox.class).get(1).setSelectedItem(Integer.valueOf(4));
        List<ZCDateTextField> times = TestServer.find(b, ZCDateTextField.class);
        times.get(0).setText("000000");
        times.get(1).setText("235959");
        for (JCheckBox day : TestServer.find(b, JCheckBox.class)) {
            day.setSelected(true);
        }
        TestServer.find(b, ZCIntTextField.class).get(1).setText("1");
        // Two files backdated eight days (8 * 86400000 ms); after the run only wms_old.zip is gone
        // and keep.zip must remain.
        File old = new File(dir, "wms_old.zip");
        File other = new File(dir, "keep.zip");
        assertTrue(old.createNewFile() && other.createNewFile());
        old.setLastModified(System.currentTimeMillis() - 8 * 86400000L);
        other.setLastModified(old.lastModified());
        // Enabling must be silent and swap the buttons: 停用(T) enabled, 启用(Q) disabled.
        assertEquals("[]", click(button(b, "启用(Q)")).toString());
        assertTrue(button(b, "停用(T)").isEnabled() && !button(b, "启用(Q)").isEnabled());
        // The backup manager is taken from WmsServer.MANAGERS under key 7 so its schedule can be
        // run for a chosen time.
        DbBackupManager m = (DbBackupManager) WmsServer.MANAGERS.get(7);
        Calendar later = Calendar.getInstance();
        // Two minutes ahead gives a due minute after enabling; runDue returns true when it ran,
        // and the same Calendar again returns false.
        later.add(Calendar.MINUTE, 2);
        assertTrue(m.runDue(later));
        assertFalse(m.runDue(later)); // this minute is done
        assertFalse(old.exists());
        assertTrue(other.exists());
        // >= rather than == allows for a backup made by the real timer while the test ran.
        assertTrue(dir.listFiles().length >= 3); // the two backups and keep.zip (and one of the timer, if a minute turned)
        // A new screen must show the job, with the chosen folder appearing in its text area.
        DBbackup again = show(new DBbackup()); // shows the job and its latest file
        assertTrue(TestServer.find(again, JTextArea.class).get(0).getText().contains(dir.getPath()));
        assertEquals("[]", click(button(again, "停用(T)")).toString());
        // After stopping, a time five minutes further on runs nothing, and sfqy in sys_autobackup
        // reads '0'.
        later.add(Calendar.MINUTE, 5);
        assertFalse(m.runDue(later));
        assertEquals("0", db.getSingleField("SELECT sfqy FROM sys_autobackup", null));
    }

    /**
     * Index of the row whose yhm equals the name, or -1; unlike the selecting helpers it leaves
     * the selection alone.
     */
    private static int rowOf(MainPaneRoot p, String yhm) {
        for (int r = 0; r < p.getMainTable().getRowCount(); r++) {
            if (yhm.equals(p.getValueAt(r, "yhm"))) {
                return r;
            }
        }
        return -1;
    }

    @Test
    public void aUserForcedOffIsRefusedUntilItLogsInAgain() throws Exception {
        // user1 must log in successfully first, so it appears in the online list with the loopback
        // address.
        assertTrue(SecureAccesser.commitRequest(16777214, 0, new String[]{"user1", "123"}).isSuccess());
        // Requests after this act as sysadmin again.
        SecureAccesser.setUser("sysadmin");
        OnlineUserPane p = show(new OnlineUserPane());
        p.loadData(null);
        int row = rowOf(p, "user1");
        assertEquals("127.0.0.1", p.getValueAt(row, "clientIP"));
        p.getMainTable().setRowSelectionInterval(row, row);
        final OnlineUserPane pane = p;
        // The delete command on the selected row, confirmed with Yes, forces user1 off; its row
        // then leaves the list.
        TestServer.answering(new Runnable() {
            public void run() {
                pane.clickButton(MainPaneRoot.CMD_DELETE);
            }
        }, JOptionPane.YES_OPTION);
        assertEquals(-1, rowOf(p, "user1"));
        SecureAccesser.setUser("user1");
        // As user1, the next request is refused with the forced-off message; a second force-off by
        // sysadmin reports the user as not online.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(1, 1, new Object[]{2, "wmcsEntrances"});
        assertEquals("用户 user1 已被强制下线，请重新登录", ofs.getReturnedValue());
        SecureAccesser.setUser("sysadmin");
        assertEquals("用户 user1 不在线", SecureAccesser.commitRequest(90, 3, "user1").getReturnedValue());
        SecureAccesser.setUser("user1");
        // Logging in again lifts the refusal, so the same request then succeeds.
        assertTrue(SecureAccesser.commitRequest(16777214, 0, new String[]{"user1", "123"}).isSuccess());
        assertTrue(SecureAccesser.commitRequest(1, 1, new Object[]{2, "wmcsEntrances"}).isSuccess());
        // Restores sysadmin as the accessor's user so later tests do not run as user1.
        SecureAccesser.setUser("sysadmin");
    }

    /** Posts the request as a client of its own, without the cookies of this one; the answer or the HTTP status. */
    private static Object postAlone(Object... request) throws Exception {
        // The request array is Java-serialized into the body and POSTed by a new HttpClient, which
        // has no cookie handler by default, so the server sees no session.
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(body)) {
            out.writeObject(request);
        }
        java.net.http.HttpResponse<byte[]> r = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest
                .newBuilder(java.net.URI.create(SecureAccesser.getServerURL())).POST(java.net.http.HttpRequest.BodyPublishers
                .ofByteArray(body.toByteArray())).build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200 is returned as an Integer so a test can assert on it;
        // otherwise the body is read back as an ObjectFromServlet and its returned value given.
        if (r.statusCode() != 200) {
            return r.statusCode();
        }
        return ((ObjectFromServlet) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(r.body())).readObject())
                .getReturnedValue();
    }

    @Test
    public void sqlAndScriptsAreRunOnlyForALoggedInSessionAndRequestsHoldOnlyKnownClasses() throws Exception {
        // Without a session both the query and the DELETE get the not-logged-in message; the
        // sysadmin row still existing shows the DELETE did not run.
        assertEquals("用户 sysadmin 未登录，请先登录", postAlone(16777214, 1, "SELECT mm FROM ZC_YHXX", "sysadmin"));
        assertEquals("用户 sysadmin 未登录，请先登录", postAlone(-3, 0, "DELETE FROM ZC_YHXX", "sysadmin"));
        assertEquals("sysadmin", TestServer.field("SELECT yhm FROM ZC_YHXX WHERE yhm=?", "sysadmin"));
        // The same query through the logged-in accessor succeeds.
        assertTrue(SecureAccesser.commitRequest(16777214, 1, "SELECT mm FROM ZC_YHXX").isSuccess());
        // A request holding a java.io.File must be answered with HTTP 400 rather than processed.
        assertEquals(400, postAlone(90, 0, new File("x"), "sysadmin"));
    }

    @Test
    public void theScriptExecutorRunsEachStatementAndStopsAtAFaultyOne() throws Exception {
        BScriptExecutor x = show(new BScriptExecutor(-3));
        JTextArea script = TestServer.find(x, JTextArea.class).get(0);
        // The value 'y;z' has a semicolon inside quotes that must not split the statement; three
        // statements give three result tabs.
        script.setText("CREATE TABLE i8_t(a int, b varchar(10));\nINSERT INTO i8_t VALUES(1,'x'),(2,'y;z');\n"
                + "SELECT b FROM i8_t ORDER BY a");
        assertEquals("[]", click(button(x, "执行(E)")).toString());
        JTabbedPane results = TestServer.find(x, JTabbedPane.class).get(0);
        // Tab 2 holds the SELECT ordered by a, so row 1 is 'y;z'; tab 1 shows the INSERT's count
        // of 2 affected rows.
        assertEquals(3, results.getTabCount());
        javax.swing.JTable t = TestServer.find((java.awt.Container) results.getComponentAt(2), javax.swing.JTable.class).get(0);
        assertEquals("y;z", t.getValueAt(1, 0));
        assertEquals("影响行数: 2", TestServer.find((java.awt.Container) results.getComponentAt(1), JTextArea.class).get(0).getText());
        // The second statement names a missing column: the error names statement 2, the UPDATE
        // before it stays applied (both rows now have a above 10), and the DELETE after it never
        // runs, so the count is still 2.
        script.setText("UPDATE i8_t SET a=a+10; SELECT nosuch FROM i8_t; DELETE FROM i8_t");
        assertTrue(click(button(x, "执行(E)")).get(0).startsWith("第 2 条语句出错"));
        assertEquals("2", String.valueOf(db.getSingleField("SELECT COUNT(*) FROM i8_t WHERE a>10", null)));
        // Drops the table so a later run can create it again.
        db.preparedUpdate("DROP TABLE i8_t");
    }
}
