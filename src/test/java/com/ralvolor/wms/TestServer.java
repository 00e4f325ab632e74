package com.ralvolor.wms;

import com.ralvolor.wms.util.WmsServer;
import com.solrinix.client.SecureAccesser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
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
}
