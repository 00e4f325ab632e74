package com.ralvolor.wms;

import com.ralvolor.wms.util.WmsServer;
import com.solrinix.client.SecureAccesser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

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
}
