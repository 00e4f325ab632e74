package com.ralvolor.wms;

import com.ralvolor.wms.util.WmsServer;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.purview.util.PurviewManager;
import com.usun.frame.client.LoginAppletRoot;

import java.applet.AppletContext;
import java.applet.AppletStub;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** The server in-process on a free loopback port over in-memory H2, started once per test JVM. */
public final class TestServer {
    private static WmsServer.Handle handle;

    private TestServer() {
    }

    public static synchronized WmsServer.Handle get() throws Exception {
        if (handle == null) {
            handle = WmsServer.start(0, "jdbc:h2:mem:wmstest" + WmsServer.H2_OPTIONS);
            SecureAccesser.setServletRoot(handle.getServletRoot());
        }
        return handle;
    }

    /** The server's WMS database. */
    public static DB db() throws Exception {
        return get().getDB("wms");
    }

    /** The first field of the query's first row; null when there is no row or the field is NULL. */
    public static Object field(String sql, Object... params) throws Exception {
        Object v = db().getSingleField(sql, params);
        return v == DB.EMPTY || v == DB.NULL ? null : v;
    }

    /** Logs user in by the login request alone (no applet) and makes this client run as that user. */
    public static void signIn(String user, String pwd) throws Exception {
        get(); // before any screen: their constructors read captions and codes
        ObjectFromServlet ofs = SecureAccesser.commitRequest(16777214, 0, new String[]{user, pwd});
        if (!ofs.isSuccess()) {
            throw new AssertionError(String.valueOf(ofs.getReturnedValue()));
        }
        UserInfoData uid = (UserInfoData) ((List<?>) ofs.getReturnedValue()).get(0);
        UserInfoData.single = uid;
        PurviewManager.setSingleInstance(uid);
        SecureAccesser.setUser(user);
    }

    /** Disposes every window (after each test). */
    public static void disposeWindows() {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    /** Loads the screen as opening it from the module tree does (in this thread). */
    public static <T extends MainPaneRoot> T open(T p) {
        p.setLoadDataByAnotherThread(false);
        p.loadData(null);
        return p;
    }

    /** Puts a form into a packed frame, as its dialog does, so its actions exist. */
    public static void framed(Container form) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JFrame f = new JFrame();
            f.setContentPane(form);
            f.pack();
        });
    }

    /** As open, the screen shown in a frame first. */
    public static <T extends MainPaneRoot> T openInFrame(T p) {
        p.setLoadDataByAnotherThread(false);
        JFrame f = new JFrame();
        f.getContentPane().add(p);
        f.pack();
        f.setVisible(true);
        p.loadData(null);
        return p;
    }

    /** Gives the screen the module ID that sys_module holds for its class, as the module tree does. */
    public static <T extends MainPaneRoot> T module(T p) throws Exception {
        Object id = field("SELECT mkbm FROM sys_module WHERE className=?",
                "." + p.getClass().getName().substring("com.ralvolor.wms.".length()));
        if (id != null) {
            p.setModuleID(String.valueOf(id));
        }
        return p;
    }

    /** The first row of the screen's table whose field shows value, or -1. */
    public static int row(MainPaneRoot p, String field, Object value) {
        for (int r = 0; r < p.getMainTable().getRowCount(); r++) {
            if (String.valueOf(value).equals(String.valueOf(p.getValueAt(r, field)))) {
                return r;
            }
        }
        return -1;
    }

    /** Selects the rows of the screen's table. */
    public static void select(MainPaneRoot p, int... rows) {
        p.getMainTable().clearSelection();
        for (int r : rows) {
            p.getMainTable().addRowSelectionInterval(r, r);
        }
    }

    /** A private field of o (declared by its class or a superclass). */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) throws Exception {
        for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // in a superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Runs c on the event thread and returns its result, throwing what it throws. */
    @SuppressWarnings("unchecked")
    public static <T> T onEdt(final Callable<T> c) throws Exception {
        final Object[] r = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            try {
                r[0] = c.call();
            } catch (Throwable t) {
                r[1] = t;
            }
        });
        if (r[1] instanceof Exception) {
            throw (Exception) r[1];
        }
        if (r[1] instanceof Error) {
            throw (Error) r[1];
        }
        return (T) r[0];
    }

    /** The components of a type under a container, in tree order. */
    public static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component one : c.getComponents()) {
            if (type.isInstance(one)) {
                found.add(type.cast(one));
            }
            if (one instanceof Container) {
                found.addAll(find((Container) one, type));
            }
        }
        return found;
    }

    /** The showing windows of a type. */
    public static <T extends Window> List<T> windows(Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                found.add(type.cast(w));
            }
        }
        return found;
    }

    /** Sends the pane's request (type, args) as its own commands do, answering its message boxes with OK. */
    public static boolean request(final MainPaneRoot p, final int type, final Object[] args) throws Exception {
        final boolean[] ok = new boolean[1];
        answering(new Runnable() {
            public void run() {
                ok[0] = p.request(type, args);
            }
        }, JOptionPane.OK_OPTION);
        return ok[0];
    }

    /** Runs r typing text into each input box it opens, answering every box with OK; returns the messages shown. */
    public static List<String> typing(Runnable r, final String text) throws Exception {
        final List<String> shown = new ArrayList<String>();
        Thread t = new Thread(r);
        t.start();
        List<JDialog> seen = new ArrayList<JDialog>(); // as in answering: a box hidden before its modal loop runs would hang
        while (t.isAlive()) {
            for (final JDialog d : windows(JDialog.class)) {
                final List<JOptionPane> o = find(d.getContentPane(), JOptionPane.class);
                if (!o.isEmpty() && !seen.contains(d)) {
                    seen.add(d);
                } else if (!o.isEmpty()) {
                    seen.remove(d);
                    SwingUtilities.invokeAndWait(() -> {
                        if (d.isShowing()) {
                            shown.add(String.valueOf(o.get(0).getMessage()));
                            o.get(0).setInputValue(text);
                            o.get(0).setValue(JOptionPane.OK_OPTION);
                            d.setVisible(false);
                        }
                    });
                }
            }
            Thread.sleep(50);
        }
        return shown;
    }

    /**
     * Runs r on a thread of its own and answers each modal message or confirm box it opens with
     * option (on the event thread, once the box has shown for a while); returns the messages shown.
     */
    public static List<String> answering(final Runnable r, final int option) throws Exception {
        final Throwable[] failed = new Throwable[1];
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable e) {
                    failed[0] = e;
                }
            }
        });
        t.start();
        final List<String> shown = new ArrayList<String>();
        List<JDialog> seen = new ArrayList<JDialog>(); // a box is answered once it has stood a round
        long end = System.currentTimeMillis() + 20000;
        while (t.isAlive() && System.currentTimeMillis() < end) {
            for (final JDialog d : windows(JDialog.class)) {
                final List<JOptionPane> ops = find(d.getContentPane(), JOptionPane.class);
                if (!ops.isEmpty() && d.isModal() && !seen.contains(d)) {
                    seen.add(d);
                } else if (!ops.isEmpty() && d.isModal()) {
                    seen.remove(d);
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            if (d.isShowing()) {
                                shown.add(String.valueOf(ops.get(0).getMessage()));
                                ops.get(0).setValue(Integer.valueOf(option));
                                d.setVisible(false);
                            }
                        }
                    });
                }
            }
            Thread.sleep(50);
        }
        t.join(1000);
        if (t.isAlive()) {
            throw new AssertionError("still running");
        }
        if (failed[0] != null) {
            throw new AssertionError(failed[0]);
        }
        return shown;
    }

    /**
     * Hosts LoginApplet as AppletHost does (on the event thread), types user and password into its
     * form and presses its login button; returns the host frame.
     */
    public static JFrame login(final String user, final String pwd) throws Exception {
        final String root = get().getServletRoot();
        final JFrame[] host = new JFrame[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                LoginAppletRoot applet;
                try {   // LoginApplet stands in the default package
                    applet = (LoginAppletRoot) Class.forName("LoginApplet").getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                applet.setStub(new AppletStub() {
                    public boolean isActive() { return true; }
                    public URL getDocumentBase() { return getCodeBase(); }
                    public URL getCodeBase() {
                        try { return new URL(root); } catch (Exception e) { throw new IllegalStateException(e); }
                    }
                    public String getParameter(String name) { return "servletRoot".equals(name) ? root : null; }
                    public AppletContext getAppletContext() { return null; }
                    public void appletResize(int w, int h) { }
                });
                host[0] = new JFrame("login");
                host[0].getContentPane().add(applet);
                applet.init();
                host[0].pack();
                host[0].setVisible(true);
                for (JTextField f : find(applet, JTextField.class)) {
                    f.setText(f instanceof JPasswordField ? pwd : user);
                }
                for (JButton b : find(applet, JButton.class)) {
                    if (b.getText().startsWith("登录")) {
                        b.doClick();
                    }
                }
            }
        });
        return host[0];
    }

    /** An inner edit pane (of the screen's class or a superclass) built by its own constructor. */
    public static EditPaneRoot pane(MainPaneRoot outer, String name, Object... args) throws Exception {
        for (Class<?> k = outer.getClass(); k != null; k = k.getSuperclass()) {
            for (Class<?> c : k.getDeclaredClasses()) {
                if (c.getSimpleName().equals(name)) {
                    Constructor<?> ctor = c.getDeclaredConstructors()[0];
                    ctor.setAccessible(true);
                    Object[] all = new Object[args.length + 1];
                    all[0] = outer;
                    System.arraycopy(args, 0, all, 1, args.length);
                    EditPaneRoot e = (EditPaneRoot) ctor.newInstance(all);
                    e.setMainPane(outer);
                    return e;
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The pane's init(data): builds its form and shows data on it. */
    public static EditPaneRoot init(EditPaneRoot e, Object data) throws Exception {
        Method m = EditPaneRoot.class.getDeclaredMethod("init", Object.class);
        m.setAccessible(true);
        m.invoke(e, data);
        return e;
    }

    /** Calls o's method of that name without parameters, declared in its class or a superclass. */
    public static void invoke(Object o, String method) {
        try {
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(method) && m.getParameterCount() == 0) {
                        m.setAccessible(true);
                        m.invoke(o);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(method);
    }
}
