/*
 * Drives the main window's menus, status bar and the server requests behind them through real
 * logins against the shared test server and its "wms" database. Each test seeds rows straight into
 * the database through db. It then logs in with login, which picks out the new MainPlatform by
 * comparing the open windows before and after. Menu items are found by title prefix and clicked,
 * mostly on the event thread through invokeAndWait. Boxes and dialogs opened by background work
 * are found by polling TestServer.windows, as closeMessage and viewLog do, and every window is
 * disposed after each test.
 */
package com.ralvolor.wms.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.util.WmsServer;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.StatusBar;
import com.usun.frame.client.ChangePwdAction;
import com.usun.frame.client.LocalSetting;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The commands of the main window's menus and status bar (gui.MainPlatform) against the real server. */
public class MainPlatformMenusTest {
    /**
     * Connection to the test server's "wms" database, set once in server() and shared by all
     * tests, so the seeding code deletes a key before inserting it to stay rerunnable.
     */
    private static DB db;

    @BeforeClass
    public static void server() throws Exception {
        WmsServer.teeConsole(); // as WmsServer.main does: the console log the help menu shows
        db = TestServer.get().getDB("wms");
    }

    @After
    public void closeWindows() {
        // Window.getWindows includes every frame and dialog an earlier step opened, so disposing
        // them all keeps one test's boxes out of the next test's window searches.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /** Logs in through LoginApplet's form as AppletHost hosts it; returns the main window it opens. */
    private static MainPlatform login(final String user, final String pwd) throws Exception {
        // Snapshot of the main windows already open, so the one this login adds can be told apart
        // even while earlier logins of the same test are still showing.
        final List<MainPlatform> before = TestServer.windows(MainPlatform.class);
        TestServer.login(user, pwd);
        List<MainPlatform> now = TestServer.windows(MainPlatform.class);
        // Whatever remains is the window this login opened; a refused login opens none, so null
        // comes back, which the password test relies on.
        now.removeAll(before);
        return now.isEmpty() ? null : now.get(0);
    }

    private static JMenu menu(MainPlatform p, String title) {
        // Menus are matched on their full text, mnemonic marker included, e.g. "帮助(H)"; null when
        // no menu has that text.
        for (int i = 0; i < p.getJMenuBar().getMenuCount(); i++) {
            if (p.getJMenuBar().getMenu(i).getText().equals(title)) {
                return p.getJMenuBar().getMenu(i);
            }
        }
        return null;
    }

    private static JMenuItem item(JMenu m, String text) {
        for (Component c : m.getMenuComponents()) {
            // Prefix match, so callers can leave off a trailing "..." or other suffix; the first
            // match in menu order wins, and separators and other non-item components are skipped.
            if (c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith(text)) {
                return (JMenuItem) c;
            }
        }
        return null;
    }

    private static List<String> texts(JMenu m) {
        List<String> ret = new ArrayList<String>();
        for (Component c : m.getMenuComponents()) {
            // Separators and any other non-item component show as "-", so the list reads like the
            // menu, e.g. "[关于(A)..., -, 程序执行日志(M)...]".
            ret.add(c instanceof JMenuItem ? ((JMenuItem) c).getText() : "-");
        }
        return ret;
    }

    /** Waits for the message box with this text (shown by a background thread), reads and closes it. */
    private static boolean closeMessage(String text) throws Exception {
        // Polls 100 times at 100 ms, about ten seconds, because the box appears asynchronously;
        // false if it never shows.
        for (int i = 0; i < 100; i++) {
            for (JDialog d : TestServer.windows(JDialog.class)) {
                for (JOptionPane op : TestServer.find(d.getContentPane(), JOptionPane.class)) {
                    // Only an exactly equal message counts, and the dialog is disposed rather than
                    // answered.
                    if (text.equals(op.getMessage())) {
                        d.dispose();
                        return true;
                    }
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Opens a log of the help menu; returns the text its window shows. */
    private static String viewLog(MainPlatform p, String title) throws Exception {
        final JMenuItem mi = item(menu(p, "帮助(H)"), title);
        // Clicked on the event thread and waited for; the search below expects the log dialog to
        // exist once the click has returned.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                mi.doClick();
            }
        });
        for (JDialog d : TestServer.windows(JDialog.class)) {
            // The first dialog holding a LogPane is taken and its first JTextArea holds the log
            // text; null when no dialog has a LogPane.
            List<LogPane> panes = TestServer.find(d, LogPane.class);
            if (!panes.isEmpty()) {
                d.dispose();
                return TestServer.find(panes.get(0), JTextArea.class).get(0).getText();
            }
        }
        return null;
    }

    private static int num(Object o) {
        // Going through the string form lets Integer, BigDecimal or numeric text all reduce to an
        // int; e.g. "30.000" gives 30, with any fraction truncated.
        return new java.math.BigDecimal(String.valueOf(o)).intValue();
    }

    private static void addUser(String yhm, String mm) {
        // The delete makes a rerun safe; the user is written with sfky 1 and state 0, and the
        // login name is also stored as xm.
        db.preparedUpdate("DELETE FROM ZC_YHXX WHERE yhm=?", new Object[]{yhm}, false);
        db.preparedUpdate("INSERT INTO ZC_YHXX(yhm,mm,xm,sfky,state) VALUES(?,?,?,1,0)", new Object[]{yhm, mm, yhm}, true);
    }

    @Test
    public void changePasswordRefusesAWrongOldPasswordAndTheNewOneLogsIn() throws Exception {
        addUser("i4user", "p1");
        MainPlatform p = login("i4user", "p1");
        JMenuItem mi = item(menu(p, "文件(F)"), "修改密码");
        // The accelerator is checked through its key text, so only the key code matters, not the
        // modifiers.
        assertEquals("F2", java.awt.event.KeyEvent.getKeyText(mi.getAccelerator().getKeyCode()));
        ChangePwdAction a = (ChangePwdAction) mi.getAction();
        // save returns an error message, or null on success; both refused attempts must leave mm
        // at "p1", as the next assert shows.
        assertEquals("登录密码不正确", a.save("bad".toCharArray(), "p2".toCharArray(), "p2".toCharArray()));
        assertEquals("两次输入的新密码不一致", a.save("p1".toCharArray(), "p2".toCharArray(), "p3".toCharArray()));
        assertEquals("p1", db.getSingleField("SELECT mm FROM ZC_YHXX WHERE yhm=?", "i4user"));
        assertNull(a.save("p1".toCharArray(), "p2".toCharArray(), "p2".toCharArray()));
        assertEquals("p2", db.getSingleField("SELECT mm FROM ZC_YHXX WHERE yhm=?", "i4user"));
        // After the change the old password is refused, so no new window appears and login returns
        // null.
        assertNull(login("i4user", "p1"));
        assertNotNull(login("i4user", "p2"));
    }

    @Test
    public void clearCacheRereadsThePropertiesAndCloseClosesTheMainWindow() throws Exception {
        // The key is recreated with "old" so the first read sees a known value whatever earlier
        // runs left behind.
        db.preparedUpdate("DELETE FROM sys_config WHERE ID_pzx=?", new Object[]{"i4.cache"}, false);
        db.preparedUpdate("INSERT INTO sys_config(ID_pzx,dqz) VALUES(?,?)", new Object[]{"i4.cache", "old"}, true);
        final MainPlatform p = login("user1", "123");
        assertEquals("old", SysPropertyImpl.getProperty(SysProperty.P_SYS_CONFIG, "i4.cache"));
        db.preparedUpdate("UPDATE sys_config SET dqz=? WHERE ID_pzx=?", new Object[]{"new", "i4.cache"}, true);
        // Still "old" although the row changed: the value is served from a cache until the
        // clear-cache item drops it.
        assertEquals("old", SysPropertyImpl.getProperty(SysProperty.P_SYS_CONFIG, "i4.cache"));
        item(menu(p, "文件(F)"), "清除缓存").doClick();
        assertEquals("new", SysPropertyImpl.getProperty(SysProperty.P_SYS_CONFIG, "i4.cache"));

        // Close runs on the event thread and is waited for, so isDisplayable is checked only after
        // the item's action has finished.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                item(menu(p, "文件(F)"), "关闭").doClick();
            }
        });
        assertFalse(p.isDisplayable());
    }

    @Test
    public void menusFollowTheUsersRights() throws Exception {
        // sysadmin's help menu lists all three logs and its file menu both the exception and
        // module-rights items; user1 below gets only the program log and neither of those items.
        MainPlatform admin = login("sysadmin", "admin");
        assertEquals("[关于(A)..., -, 程序执行日志(M)..., 数据库操作日志..., 控制台输出日志(M)...]",
                texts(menu(admin, "帮助(H)")).toString());
        assertNotNull(item(menu(admin, "文件(F)"), "系统运行异常信息"));
        assertNotNull(item(menu(admin, "文件(F)"), "模块及其权限定义"));
        MainPlatform user1 = login("user1", "123");
        assertEquals("[关于(A)..., -, 程序执行日志(M)...]", texts(menu(user1, "帮助(H)")).toString());
        assertNull(item(menu(user1, "文件(F)"), "系统运行异常信息"));
        assertNull(item(menu(user1, "文件(F)"), "模块及其权限定义"));
        assertNotNull(item(menu(user1, "文件(F)"), "关闭"));
    }

    @Test
    public void externalToolRowsRunTheirCommandWithTheServerBase() throws Exception {
        // A path unique to this run: the tool's command creates the file, so its appearance proves
        // the command was run.
        File made = new File(System.getProperty("java.io.tmpdir"), "i4-tool-" + System.nanoTime());
        db.preparedUpdate("DELETE FROM sys_external_tools WHERE title=?", new Object[]{"i4工具"}, false);
        // Order index 99 and the keystroke text are stored in the row; the menu builds the item's
        // accelerator from that text, as checked below.
        db.preparedUpdate("INSERT INTO sys_external_tools(title,command,keystroke,orderIndex) VALUES(?,?,?,?)",
                new Object[]{"i4工具", "touch " + made.getPath(), "ctrl shift F12", 99}, true);
        MainPlatform p = login("user1", "123");
        JMenu tools = menu(p, "工具(T)");
        List<String> texts = texts(tools);
        // Position of the echo item, used to check the entry that follows it.
        int echo = texts.indexOf("回显服务器地址");
        assertEquals("-", texts.get(echo + 1)); // the row with an empty title
        String root = TestServer.get().getServletRoot();
        // The echo command carries the server base, the servlet root cut just before "/wms/"; a
        // root of "A/wms/B" gives "echo A".
        assertEquals("echo " + root.substring(0, root.indexOf("/wms/")), item(tools, "回显服务器地址").getActionCommand());
        JMenuItem mine = item(tools, "i4工具");
        assertEquals(javax.swing.KeyStroke.getKeyStroke("ctrl shift F12"), mine.getAccelerator());
        mine.doClick();
        // Polls up to 50 times at 100 ms, since the command runs on its own; delete() both proves
        // the file exists and removes it.
        for (int i = 0; i < 50 && !made.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(made.delete());
    }

    @Test
    public void uploadedSettingsComeBackByDownload() throws Exception {
        final MainPlatform p = login("sysadmin", "admin");
        // A marker unique to this run goes into the local settings first, and the store file's
        // bytes are kept as what the download must restore.
        LocalSetting.put(false, "i4.marker", "up-" + System.nanoTime());
        File store = LocalSetting.getInstanceForCurrentSystemAndUser().getStoreFile();
        byte[] uploaded = Files.readAllBytes(store.toPath());
        new File(new File("files", "sysadmin"), store.getName()).delete(); // no overwrite question
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                item(menu(p, "工具(T)"), "上传我的个人配置").doClick();
            }
        });
        // The upload reports through a message box shown asynchronously, so the box is polled for.
        assertTrue(closeMessage("上传成功完成"));
        // Changed after the upload so that only a real download can bring back the "up-" value.
        LocalSetting.put(false, "i4.marker", "changed");
        // the part of downloadLocalSettings after its overwrite question
        FileDownloader.download(p, store, false, p);
        assertTrue(closeMessage("下载成功"));
        // The restored file must match the uploaded bytes byte for byte, and the marker read
        // afterwards must carry the uploaded value again.
        assertArrayEquals(uploaded, Files.readAllBytes(store.toPath()));
        assertTrue(((String) LocalSetting.get(false, "i4.marker")).startsWith("up-"));
    }

    @Test
    public void aboutAndTheThreeLogsShowWhatTheServerWrote() throws Exception {
        addUser("i4log", "a");
        MainPlatform p = login("i4log", "a");
        ChangePwdAction a = (ChangePwdAction) item(menu(p, "文件(F)"), "修改密码").getAction();
        assertNull(a.save("a".toCharArray(), "b".toCharArray(), "b".toCharArray())); // the server logs it in sys_log
        assertFalse(SecureAccesser.commitRequest(1, 9999, null).isSuccess()); // the server prints the failure
        // Logged in again as sysadmin, since only its help menu offers the database and console
        // logs.
        p = login("sysadmin", "admin");
        assertEquals("立库管理系统<BR>示例企业<BR> 版权所有<BR>", javax.swing.UIManager.get("system.about"));
        assertTrue(viewLog(p, "程序执行日志").contains("WMS 服务已启动 " + TestServer.get().getServletRoot()));
        // Database log columns are tab separated; (?s) lets the pattern span lines, and it needs
        // user, table, action and user in that order.
        assertTrue(viewLog(p, "数据库操作日志").matches("(?s).*\ti4log\tZC_YHXX\t修改密码\ti4log.*"));
        // The console log is the output teed in server(); it holds the failed 1/9999 request made
        // above as i4log.
        assertTrue(viewLog(p, "控制台输出日志").contains("catalog 1 opr 9999 user i4log"));
    }

    @Test
    public void windowMenuListsTheOpenFramesAndTheStatusBarTheEntrances() throws Exception {
        final MainPlatform p = login("sysadmin", "admin");
        final JMenu windows = menu(p, "窗口(W)");
        // Desktop holding the module frames; each openModulePane selects the frame it opens, so
        // after two calls the first is no longer selected.
        final JDesktopPane desktop = TestServer.find(p.getContentPane(), JDesktopPane.class).get(0);
        // One-element array so the runnable on the event thread can hand the first frame back.
        final JInternalFrame[] first = new JInternalFrame[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                p.openModulePane("10700005");
                first[0] = desktop.getSelectedFrame();
                p.openModulePane("1070003");
                windows.setSelected(true); // the menu opens: its items are made
                windows.setSelected(false);
            }
        });
        assertTrue(desktop.getSelectedFrame() != first[0]);
        List<String> titles = new ArrayList<String>();
        // Items are read from the popup the menu built; clicking the first frame's item must
        // select that frame again.
        for (JRadioButtonMenuItem mi : TestServer.find(windows.getPopupMenu(), JRadioButtonMenuItem.class)) {
            titles.add(mi.getText());
            if (mi.getText().equals(first[0].getTitle())) {
                mi.doClick();
            }
        }
        // Exactly two items, one per opened frame; the titles go into the message if the assert
        // fails.
        assertTrue(titles.toString(), titles.size() == 2 && titles.contains(first[0].getTitle()));
        assertEquals(first[0], desktop.getSelectedFrame());

        // The entrance chooser is the first combo box in the status bar.
        JComboBox entrances = TestServer.find(TestServer.find(p.getContentPane(), StatusBar.class).get(0), JComboBox.class).get(0);
        assertEquals(5, entrances.getItemCount()); // sys_config wmcsEntrances: exits 1,2 and the picking stations 1L1,1L2,2L1 of LkFhckQr
        // Choosing "2" sets the application-wide selected entrance at once, and a later login
        // shows it preselected.
        entrances.setSelectedItem("2");
        assertEquals("2", AppContext.getSelectedEntrance());
        MainPlatform again = login("sysadmin", "admin"); // the choice is kept for the next login
        assertEquals("2", TestServer.find(TestServer.find(again.getContentPane(), StatusBar.class).get(0),
                JComboBox.class).get(0).getSelectedItem());
        // Set back to "1" so later logins start from a fixed choice.
        entrances.setSelectedItem("1");
    }

    /** 工具 → 显示当前库存情况: the frame's tick shows the LTCK cells' counts, working on the event thread. */
    @Test
    public void currentStockFrameTicksOnTheEventThread() throws Exception {
        final MainPlatform p = login("sysadmin", "admin");
        SwingUtilities.invokeAndWait(() -> item(menu(p, "工具(T)"), "显示当前库存情况").doClick());
        javax.swing.JFrame f = null;
        // The frame is found by its title among all open frames; the last match wins.
        for (javax.swing.JFrame w : TestServer.windows(javax.swing.JFrame.class))
            if ("显示当前库存情况".equals(w.getTitle()))
                f = w;
        // Vector because the listener may add from whichever thread the tick runs on while the
        // test thread reads.
        final List<Boolean> onEdt = new Vector<Boolean>();
        // Each titled panel gets a listener that records, for every component the tick adds,
        // whether it ran on the event thread.
        for (javax.swing.JPanel c : TestServer.find(f.getContentPane(), javax.swing.JPanel.class))
            if (c.getBorder() instanceof javax.swing.border.TitledBorder)
                c.addContainerListener(new java.awt.event.ContainerAdapter() {
                    public void componentAdded(java.awt.event.ContainerEvent e) {
                        onEdt.add(SwingUtilities.isEventDispatchThread());
                    }
                });
        // Waits up to about five seconds for the first tick.
        for (int i = 0; i < 50 && onEdt.isEmpty(); i++)
            Thread.sleep(100);
        // Only the first recorded addition is checked.
        assertEquals("[true]", onEdt.subList(0, 1).toString());
        String shown = TestServer.find(f.getContentPane(), javax.swing.JLabel.class).get(0).getText();
        // The label must open with the total number of kwjbxx cells whose ckmc contains LTCK,
        // counted straight from the database.
        assertTrue(shown, shown.startsWith("总库位数: " + db.getSingleField("SELECT COUNT(*) FROM kwjbxx WHERE ckmc LIKE '%LTCK%'", null) + "个"));
        f.dispose();
    }

    @Test
    public void runtimeExceptionInfoListsStockOffItsLimits() throws Exception {
        // Seeds kcsx 10, kcxx 5 and aqkc 50 against 30 in stock, so two rows come back: aqkc 50,
        // held 30, short 20, and kcsx 10, held 30, over 20.
        db.preparedUpdate("DELETE FROM cpxx WHERE cpbh=?", new Object[]{"I4P1"}, false);
        db.preparedUpdate("DELETE FROM cpkcxx WHERE cpbh=?", new Object[]{"I4P1"}, false);
        db.preparedUpdate("INSERT INTO cpxx(cpbh,cpmc,wzlb,kcsx,kcxx,aqkc,sfyx) VALUES(?,?,?,?,?,?,?)",
                new Object[]{"I4P1", "i4物料", "01", 10, 5, 50, "1"}, true);
        db.preparedUpdate("INSERT INTO cpkcxx(cpbh,cpmc,sl,zlzt,ckmc,kwbh) VALUES(?,?,?,?,?,?)",
                new Object[]{"I4P1", "i4物料", 30, "1", "01", "I4-01"}, true);
        final MainPlatform p = login("sysadmin", "admin");
        // The server's list is read directly; of I4P1's rows, column 0 is kept as text and columns
        // 4, 5 and 6 as whole numbers.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(15, 15, null);
        assertTrue(String.valueOf(ofs.getReturnedValue()), ofs.isSuccess());
        List<String> mine = new ArrayList<String>();
        for (Object row : (Vector) ofs.getReturnedValue()) {
            List r = (List) row;
            if ("I4P1".equals(r.get(1))) {
                // Each row becomes "message limit held difference", e.g. "高于最高库存 10 30 20".
                mine.add(r.get(0) + " " + num(r.get(4)) + " " + num(r.get(5)) + " " + num(r.get(6)));
            }
        }
        assertEquals("[低于安全库存 50 30 20, 高于最高库存 10 30 20]", mine.toString());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                item(menu(p, "文件(F)"), "系统运行异常信息").doClick();
            }
        });
        boolean shown = false;
        // The item opens a dialog with a report pane; the check passes if any pane in any dialog
        // has the expected report title.
        for (JDialog d : TestServer.windows(JDialog.class)) {
            List<MainPaneRoot> tables = TestServer.find(d, MainPaneRoot.class);
            for (MainPaneRoot table : tables) {
                shown |= "系统运行异常提醒表".equals(table.getReportTitle());
            }
        }
        assertTrue(shown);
        // another warehouse holds none of it: only the shortfalls remain
        assertEquals(2, num(db.getSingleField("SELECT COUNT(*) FROM TF_report_yjtxb('99') WHERE cpbh=?", "I4P1")));
    }
}
