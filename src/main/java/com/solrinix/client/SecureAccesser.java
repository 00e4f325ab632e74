package com.solrinix.client;

import com.solrinix.purview.data.UserInfoData;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;

/**
 * Client access to the servlets. A request is the Java-serialized Object[]{Integer catalog,
 * Integer opr, Object arg, String user} sent by HTTP POST; the answer is a stream of serialized
 * objects that ends with an {@link ObjectFromServlet} (objects before it are progress data of a
 * download). Service URL 0 is {@code <servletRoot>ASService}; more URLs (e.g. the WCS servlet)
 * can be added and addressed by index.
 */
public class SecureAccesser {
    public static final String SERVICE_NAME = "ASService";
    /** Catalog of the framework service; opr 0 is the login. */
    static final int FRAMEWORK_CATALOG = 16777214;

    private static final List<String> serviceURLs = new CopyOnWriteArrayList<String>();
    private static volatile String servletRoot;
    private static volatile String user;

    static { // the server keeps the login in a session; a browser's applet brings its own cookie store
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }

    /** Sets the servlet root (ending with '/'); service URL 0 becomes root + "ASService". */
    public static synchronized void setServletRoot(String root) {
        if (!root.endsWith("/")) {
            root = root + '/';
        }
        servletRoot = root;
        if (serviceURLs.isEmpty()) {
            serviceURLs.add(root + SERVICE_NAME);
        } else {
            serviceURLs.set(0, root + SERVICE_NAME);
        }
    }

    public static String getServletRoot() {
        return servletRoot;
    }

    /** The URL of the WMS service (service URL 0), or null before the root is set. */
    public static String getServerURL() {
        return serviceURLs.isEmpty() ? null : serviceURLs.get(0);
    }

    /** Adds a further servlet URL (a full URL); it gets the next index. */
    public static synchronized void addServiceURL(String url) {
        serviceURLs.add(url);
    }

    public static int countServletURLs() {
        return serviceURLs.size();
    }

    /** Name of the logged-in user (null before login). */
    public static String getUser() {
        return user;
    }

    public static void setUser(String yhm) {
        user = yhm;
    }

    public static ObjectFromServlet commitRequest(int catalog, int opr, Object arg) {
        return commitRequest(0, catalog, opr, arg);
    }

    /**
     * Sends to the servlet URL of the given index (0 = the WMS server).
     */
    public static ObjectFromServlet commitRequest(int urlIndex, int catalog, int opr, Object arg) {
        if (urlIndex < 0 || urlIndex >= serviceURLs.size()) {
            return new ObjectFromServlet(false, "未设置第 " + urlIndex + " 个服务地址");
        }
        ObjectFromServlet ofs = post(serviceURLs.get(urlIndex), catalog, opr, arg, user);
        if (urlIndex == 0 && catalog == FRAMEWORK_CATALOG && opr == 0 && ofs.isSuccess()
                && ofs.getReturnedValue() instanceof List) {
            Object uid = ((List<?>) ofs.getReturnedValue()).get(0);
            if (uid instanceof UserInfoData) {
                user = ((UserInfoData) uid).getYhm();
            }
        }
        return ofs;
    }

    /**
     * With wait false the request is sent on a background thread and null is returned at once
     * (for requests whose answer nobody reads).
     */
    public static ObjectFromServlet commitRequest(final int catalog, final int opr, final Object[] arg, boolean wait) {
        if (wait) {
            return commitRequest(catalog, opr, arg);
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                ObjectFromServlet ofs = commitRequest(catalog, opr, arg);
                if (!ofs.isSuccess()) {
                    System.err.println("request " + catalog + "/" + opr + ": " + ofs.getReturnedValue());
                }
            }
        }, "request-" + catalog + "-" + opr);
        t.setDaemon(true);
        t.start();
        return null;
    }

    /**
     * Returns ofs.isSuccess(); on failure shows the message to parent (not when headless).
     */
    public static boolean isSuccess(ObjectFromServlet ofs, Component parent) {
        if (ofs == null) {
            return false;
        }
        if (ofs.isSuccess()) {
            return true;
        }
        String msg = String.valueOf(ofs.getReturnedValue());
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(msg);
        } else {
            JOptionPane.showMessageDialog(parent, msg, "错误", JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /** One POST to url; every failure becomes an unsuccessful ObjectFromServlet. */
    static ObjectFromServlet post(String url, int catalog, int opr, Object arg, String user) {
        HTTPRequestMonitor monitor = arg instanceof HTTPRequest ? ((HTTPRequest) arg).getProgressMonitor() : null;
        ObjectFromServlet ofs;
        try {
            if (arg instanceof InputStream) { // a stream (a file to import) travels as its bytes
                try (InputStream in = (InputStream) arg) {
                    arg = in.readAllBytes();
                }
            }
            ofs = exchange(url, new Object[]{catalog, opr, arg, user}, monitor);
        } catch (IOException e) {
            ofs = new ObjectFromServlet(false, "与服务器 " + url + " 通讯失败: " + e.getMessage());
        } catch (ClassNotFoundException e) {
            ofs = new ObjectFromServlet(false, "服务器返回了未知的数据类型: " + e.getMessage());
        }
        if (monitor != null) {
            monitor.notifyEndRequest(ofs);
        }
        return ofs;
    }

    private static ObjectFromServlet exchange(String url, Object[] payload, HTTPRequestMonitor monitor)
            throws IOException, ClassNotFoundException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(buf);
        oos.writeObject(payload);
        oos.close();
        byte[] body = buf.toByteArray();

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/x-java-serialized-object");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            for (int off = 0; off < body.length; off += 8192) {
                out.write(body, off, Math.min(8192, body.length - off));
                if (monitor != null) {
                    monitor.notifyOutputBytes(Math.min(off + 8192, body.length));
                    if (Thread.currentThread().isInterrupted()) {
                        return new ObjectFromServlet(false, "已取消");
                    }
                }
            }
            out.close();
            if (monitor != null) {
                monitor.notifyOutputEnd();
            }

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                InputStream err = conn.getErrorStream();
                String text = err == null ? "" : new String(err.readAllBytes(), StandardCharsets.UTF_8);
                return new ObjectFromServlet(false, "服务器错误 HTTP " + code + " " + conn.getResponseMessage() + " " + text);
            }
            ObjectInputStream in = new ObjectInputStream(conn.getInputStream());
            try {
                ByteArrayOutputStream streamed = null;
                while (true) {
                    Object o = in.readObject();
                    if (o instanceof ObjectFromServlet) {
                        ObjectFromServlet ofs = (ObjectFromServlet) o;
                        if (streamed != null) {
                            ofs.setReturnedValue(streamed.toByteArray());
                        }
                        return ofs;
                    }
                    if (monitor != null) {
                        monitor.notifyInputOneObject(o);
                        if (Thread.currentThread().isInterrupted()) {
                            return new ObjectFromServlet(false, "已取消");
                        }
                    } else if (o instanceof byte[]) {
                        // no monitor: the streamed bytes become the returned value
                        if (streamed == null) {
                            streamed = new ByteArrayOutputStream();
                        }
                        streamed.write((byte[]) o);
                    }
                }
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
