/*
 * Feeds codes to the client's scanner support through a file that the javax.comm.port and
 * javax.comm.port.file properties name as port COM7. handScanner writes a scanner settings file
 * naming the port and points FixedCodeScannerConfig's static fields at it by reflection. scan
 * appends a code plus "\r" to the device file, then polls a done condition for up to 10 s while
 * every dialog is answered yes, and returns the messages shown. The tests cover the pallet arrange
 * form, the empty-pallet store form, a port the machine lacks, and the applet installing the
 * serial library from its server.
 */
package com.ralvolor.wms.cpgl.client;

import static com.ralvolor.wms.TestServer.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.cpgl.server.InboundStockTest;
import com.ralvolor.wms.gui.FixedCodeScannerConfig;
import com.ralvolor.wms.stock.client.KtpCrkPane;
import com.ralvolor.wms.stock.client.Rkkw;
import com.solrinix.frame.client.EditPaneRoot;
import com.usun.frame.client.LoginAppletRoot;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JWindow;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The handheld scanner (wmsCodeScanner.fig names its serial port): a code scanned at the port
 * reaches the screen that listens for it and does what typing it does.
 */
public class HandScannerTest {
    /**
     * This is the file the port properties point at; scan appends codes to it.
     */
    private static File device;

    @BeforeClass
    public static void login() throws Exception {
        TestServer.signIn("sysadmin", "admin");
        UIManager.put("globalHidedColumnsHeaderValue", new ArrayList<char[]>());
        // The cell T931 passed here is the one the arrange test picks later.
        InboundStockTest.cells("T931");
        // The file is created before the properties name it, so it exists whenever a screen opens
        // the port.
        device = File.createTempFile("scanner", ".port");
        device.deleteOnExit();
        System.setProperty("javax.comm.port", "COM7"); // this machine's port and its device
        System.setProperty("javax.comm.port.file", device.getPath());
    }

    @AfterClass
    public static void noHandScanner() throws Exception {
        // An empty Properties object, unlike null, is not read again from the file.
        setting("config", new Properties()); // the other tests' client has none
    }

    static void setting(String field, Object value) throws Exception {
        // The target is null because the fields are static. A wrong field name throws
        // NoSuchFieldException.
        Field f = FixedCodeScannerConfig.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @After
    public void closeWindows() {
        TestServer.disposeWindows();
    }

    /** The scanner settings file of the client, naming the hand scanner's port. */
    static void handScanner(String port) throws Exception {
        File fig = File.createTempFile("wmsCodeScanner", ".fig");
        fig.deleteOnExit();
        Properties p = new Properties();
        // The port is stored under the key 手持扫描枪, which the settings reader is given through
        // configFile.
        p.setProperty("手持扫描枪", port);
        FileOutputStream out = new FileOutputStream(fig);
        p.store(out, null);
        out.close();
        // The file is set before config is cleared, so the next read loads this new file.
        setting("configFile", fig);
        setting("config", null); // read again from the file
    }

    /** Scans code (the device sends it with its end byte) and waits up to 10 s for done; returns the messages shown. */
    static List<String> scan(final String code, final Callable<Boolean> done) throws Exception {
        return TestServer.answering(() -> {
            try {
                // Append mode keeps earlier codes in the file, and each code ends with a carriage
                // return.
                FileOutputStream out = new FileOutputStream(device, true);
                out.write((code + "\r").getBytes("UTF-8"));
                out.close();
                // The condition is checked every 100 ms. When 10 s pass without it holding, the
                // loop just ends and the caller's assertions decide the outcome.
                for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !done.call(); ) {
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // Checked exceptions are wrapped because the answering action cannot throw them.
                throw new IllegalStateException(e);
            }
        }, javax.swing.JOptionPane.YES_OPTION);
    }

    static Callable<Boolean> row(final String sql, final Object... params) {
        // The condition holds once the query returns a non-null first field.
        return () -> TestServer.field(sql, params) != null;
    }

    /** Waits 1.5 s. */
    static final Callable<Boolean> A_WHILE = () -> {
        // Because the sleep is inside the condition, scan checks it once and stops after 1.5 s.
        // This is used where a scan should write nothing.
        Thread.sleep(1500);
        return true;
    };

    static JFrame show(EditPaneRoot pane) {
        JFrame f = new JFrame();
        f.getContentPane().add(pane);
        f.pack();
        // The frame is returned so tests can check isDisplayable once the form closes itself.
        f.setVisible(true);
        return f;
    }

    /** The arrange form: a pallet scanned before the goods are loaded is refused; scanned after, it saves as typing it and saving does. */
    @Test
    public void aScannedPalletArrangesTheLoadedGoods() throws Exception {
        // COM7 matches the port the login step set.
        handScanner("COM7");
        RkdPane p = InboundScreensTest.open(new RkdPane());
        String ysdh = InboundScreensTest.addOrder(p, "7");
        TestServer.select(p, InboundScreensTest.row(p, "ysdh", ysdh));
        final RkzlScPane sc = new RkzlScPane(p, p.getMx());
        // The scanner pane lists only this order, with zt=0 and sflz=1.
        sc.init("zt=0 AND sflz=1 AND ysdh IN('" + ysdh + "')");
        JFrame f = show(sc);
        assertFalse("linked: no instant sending", ((JCheckBox) get(sc, "chkExecuteImmediately")).isSelected());

        // The query joins cell, pallet and quantity into one string for the order's pzbh, for
        // example "T931 TP931 7.000".
        String inst = "SELECT kwbh+' '+tpbh+' '+CAST(sl AS VARCHAR) FROM cprkzl WHERE pzbh=?";
        // Scanned before any goods are loaded, the pallet yields this single message and no
        // arrange row.
        assertEquals("[请先装入放入托盘的所有物资后再扫描确认托盘号]", scan("TP931", A_WHILE).toString());
        assertNull(TestServer.field(inst, ysdh));

        ((JTable) get(sc, "tblDrkx")).changeSelection(0, 0, false, false);
        final Rkkw rkkw = get(sc, "rkkw");
        // With the first row selected, the material is added and cell T931 is chosen, and any
        // dialog is answered yes.
        InboundScreensTest.yes(() -> {
            sc.addMaterialItem(null);
            rkkw.getSelectedItem("T931");
        });
        scan("TP931", () -> !f.isDisplayable()); // closed once the server's answer came, after the row was written
        assertEquals("T931 TP931 7.000", TestServer.field(inst, ysdh));
        assertFalse("the form closes", f.isDisplayable());
    }

    /** The empty-pallet store form takes pallet codes (T…) only, and none after it is closed; a port the machine lacks is told. */
    @Test
    public void aScannedEmptyPalletIsStoredUntilTheFormCloses() throws Exception {
        handScanner("COM7");
        KtpCrkPane p = TestServer.openInFrame(new KtpCrkPane());
        final EditPaneRoot store = TestServer.pane(p, "InsertPane", "1");
        InboundScreensTest.build(store);
        show(store);
        scan("X0931", A_WHILE);
        assertNull(TestServer.field("SELECT zlbh FROM qtzl WHERE tpbh='X0931'"));
        // The wait lasts until the qtzl row with lx '1' exists, then its pallet and quantity are
        // checked.
        scan("T0931", row("SELECT zlbh FROM qtzl WHERE tpbh='T0931' AND lx='1'"));
        assertEquals("T0931 1", TestServer.field("SELECT tpbh+' '+CAST(sl AS VARCHAR) FROM qtzl WHERE tpbh='T0931'"));

        TestServer.onEdt(() -> {
            ((JButton) get(store, "cmdClose")).doClick(0);
            return null;
        });
        // After the close button, the same kind of code writes no row.
        scan("T0932", A_WHILE);
        assertNull(TestServer.field("SELECT zlbh FROM qtzl WHERE tpbh='T0932'"));

        // Settings now name COM9, and reopening the form shows a message in a JWindow. Every
        // JLabel text there is collected.
        handScanner("COM9");
        TestServer.pane(p, "InsertPane", "1");
        List<String> told = new ArrayList<String>();
        for (JWindow w : TestServer.windows(JWindow.class)) {
            for (JLabel l : TestServer.find(w.getContentPane(), JLabel.class)) {
                told.add(l.getText());
            }
        }
        assertTrue(told.toString(), told.contains("找不到COM9"));
    }

    /** The applet started with DownloadSerialCommLib=true installs the serial port library that its server offers, then shows its login. */
    @Test
    public void theAppletInstallsTheSerialPortLibraryOfItsServer() throws Exception {
        final String root = TestServer.get().getServletRoot();
        // The temporary directory gets lib and bin folders.
        File home = Files.createTempDirectory("jre").toFile();
        new File(home, "lib").mkdir();
        new File(home, "bin").mkdir();
        final LoginAppletRoot applet = (LoginAppletRoot) Class.forName("LoginApplet").getDeclaredConstructor().newInstance();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return getCodeBase(); }
            public URL getCodeBase() {
                try { return new URL(root); } catch (Exception e) { throw new IllegalStateException(e); }
            }
            public String getParameter(String name) {
                // Only servletRoot and DownloadSerialCommLib get values; every other parameter is
                // null.
                return "servletRoot".equals(name) ? root : "DownloadSerialCommLib".equals(name) ? "true" : null;
            }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        String javaHome = System.getProperty("java.home");
        // java.home is swapped only while init runs and is restored in the finally block even if
        // init throws, so later tests see the real JRE.
        System.setProperty("java.home", home.getPath()); // the client's JRE
        try {
            TestServer.onEdt(() -> {
                applet.init();
                return null;
            });
        } finally {
            System.setProperty("java.home", javaHome);
        }
        Properties installed = new Properties();
        FileInputStream in = new FileInputStream(new File(home, "lib/javax.comm.properties"));
        installed.load(in);
        in.close();
        // The installed properties file must name javax.comm.FileDriver, and the DLL must be
        // non-empty.
        assertEquals("javax.comm.FileDriver", installed.getProperty("Driver"));
        assertTrue(new File(home, "bin/win32com.dll").length() > 0);
        // A password field in the applet shows that the login was displayed after the install.
        assertFalse(TestServer.find(applet, javax.swing.JPasswordField.class).isEmpty());
    }
}
