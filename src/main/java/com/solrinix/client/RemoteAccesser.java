package com.solrinix.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to a remote service by catalog: a catalog given its own servlet URL by
 * {@link #setServiceURL(int, String)} (the server sets the WCS servlet for catalog 99) goes
 * there, every other catalog to the WMS service of {@link SecureAccesser}. Same wire format as
 * SecureAccesser.
 */
public class RemoteAccesser {
    private static final Map<Integer, String> serviceURLs = new ConcurrentHashMap<Integer, String>();

    public static void setServiceURL(int catalog, String url) {
        if (url == null) {
            serviceURLs.remove(catalog);
        } else {
            serviceURLs.put(catalog, url);
        }
    }

    public static String getServiceURL(int catalog) {
        String url = serviceURLs.get(catalog);
        return url != null ? url : SecureAccesser.getServerURL();
    }

    public static ObjectFromServlet commitRequest(int catalog, int opr, Object arg) {
        String url = getServiceURL(catalog);
        if (url == null) {
            return new ObjectFromServlet(false, "未设置操作类别 " + catalog + " 的服务地址");
        }
        return SecureAccesser.post(url, catalog, opr, arg, SecureAccesser.getUser());
    }
}
