package com.solrinix.servlet;

import com.solrinix.client.HTTPRequest;
import com.solrinix.client.ObjectFromServlet;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The application servlet. Reads the serialized Object[]{catalog, opr, arg, user} of
 * SecureAccesser, calls the manager registered for the catalog and writes back an
 * {@link ObjectFromServlet}. When the argument is an {@link HTTPRequest} and the manager returns
 * a byte[] (a download), the bytes go first as Integer size and byte[] chunks, and the final
 * answer carries the size.
 */
public class ASService extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final int CHUNK = 64 * 1024;

    private static final ThreadLocal<HttpServletRequest> cachedRequest = new ThreadLocal<HttpServletRequest>();
    /** The classes that a request may hold: the platform's values and collections, and the program's own. */
    private static final ObjectInputFilter REQUEST_CLASSES = ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;"
            + "java.math.*;java.sql.*;sun.util.calendar.*;com.ralvolor.**;com.solrinix.**;com.usun.**;!*");
    private static final String SESSION_USER = "wms.user.";
    private static final ThreadLocal<String> currentUser = new ThreadLocal<String>();

    /** Users forced off (online users, catalog 90): refused until they log in again. */
    private static final Set<String> forcedOff = ConcurrentHashMap.newKeySet();

    private final Map<Integer, OperationInterface> managers;

    /** @param managers catalog → manager; read at every request, so later registrations count */
    public ASService(Map<Integer, OperationInterface> managers) {
        this.managers = managers;
    }

    /** The HTTP request being served on this thread. */
    public static HttpServletRequest getCachedRequest() {
        return cachedRequest.get();
    }

    /** The user name sent with the request being served on this thread. */
    public static String getUser() {
        return currentUser.get();
    }

    /** Refuses the user's requests other than a login from now on. */
    public static void forceOff(String user) {
        forcedOff.add(user);
    }

    /** The user has logged in (again): the session of the request being served is now the user's. */
    public static void loggedIn(String user) {
        forcedOff.remove(user);
        HttpServletRequest req = cachedRequest.get();
        if (req != null) {
            req.getSession(true).setAttribute(SESSION_USER + user, Boolean.TRUE);
        }
    }

    /** Refuses the request being served unless its session has logged in as user; a call made in the server passes. */
    public static void checkLoggedIn(Object user) throws IllegalAccessException {
        HttpServletRequest req = cachedRequest.get();
        HttpSession session = req == null ? null : req.getSession(false);
        if (req != null && (session == null || session.getAttribute(SESSION_USER + user) == null)) {
            throw new IllegalAccessException("用户 " + user + " 未登录，请先登录");
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Object[] payload;
        try {
            ObjectInputStream in = new ObjectInputStream(req.getInputStream());
            in.setObjectInputFilter(REQUEST_CLASSES);
            payload = (Object[]) in.readObject();
        } catch (Exception e) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "invalid request: " + e);
            return;
        }
        int catalog = (Integer) payload[0];
        int opr = (Integer) payload[1];
        Object arg = payload[2];
        String user = (String) payload[3];

        resp.setContentType("application/x-java-serialized-object");
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(resp.getOutputStream()));
        ObjectFromServlet ofs;
        cachedRequest.set(req);
        currentUser.set(user);
        try {
            OperationInterface manager = managers.get(catalog);
            if (user != null && forcedOff.contains(user) && !(catalog == 16777214 && opr == 0)) {
                ofs = new ObjectFromServlet(false, "用户 " + user + " 已被强制下线，请重新登录");
            } else if (manager == null) {
                ofs = new ObjectFromServlet(false, "服务器上没有操作类别 " + catalog + " 的处理程序");
            } else {
                Object ret = manager.manageOperation(opr, arg, user);
                if (arg instanceof HTTPRequest && ret instanceof byte[]) {
                    byte[] bytes = (byte[]) ret;
                    out.writeObject(Integer.valueOf(bytes.length));
                    for (int off = 0; off < bytes.length; off += CHUNK) {
                        byte[] part = new byte[Math.min(CHUNK, bytes.length - off)];
                        System.arraycopy(bytes, off, part, 0, part.length);
                        out.writeObject(part);
                        out.reset();
                    }
                    ret = Integer.valueOf(bytes.length);
                }
                ofs = new ObjectFromServlet(true, ret);
            }
        } catch (Throwable e) {
            Throwable cause = e;
            while (cause instanceof InvocationTargetException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            String where = "catalog " + catalog + " opr " + opr + " user " + user;
            if (cause.getMessage() != null && (cause instanceof IllegalAccessException || cause instanceof IllegalStateException
                    || cause instanceof IllegalArgumentException || cause.getCause() instanceof java.sql.SQLException)) {
                log(where + ": " + cause); // a refused or failed operation: its message says enough
            } else {
                log(where, cause);
            }
            ofs = new ObjectFromServlet(false, cause.getMessage() != null ? cause.getMessage() : cause.toString());
        } finally {
            cachedRequest.remove();
            currentUser.remove();
        }
        try {
            new ObjectOutputStream(OutputStream.nullOutputStream()).writeObject(ofs);
        } catch (IOException e) {
            // the value cannot be serialized: answer with the reason instead
            log("catalog " + catalog + " opr " + opr, e);
            ofs = new ObjectFromServlet(false, "返回值不能传送: " + e);
        }
        out.writeObject(ofs);
        out.close();
    }
}
