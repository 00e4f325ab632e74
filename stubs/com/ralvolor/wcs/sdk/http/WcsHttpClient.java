// Stand-in for the WCS client SDK (com.ralvolor.wcs.sdk), which no registry serves.
package com.ralvolor.wcs.sdk.http;

import com.alibaba.fastjson.JSON;
import com.foeris.y.common.exception.ConnectionException;
import com.ralvolor.wcs.sdk.protocol.BaseRequest;
import com.ralvolor.wcs.sdk.protocol.BaseResponse;
import com.ralvolor.wcs.sdk.protocol.TaskCancelRequest;
import com.ralvolor.wcs.sdk.protocol.TaskCancelResponse;
import com.ralvolor.wcs.sdk.protocol.TaskPublishRequest;
import com.ralvolor.wcs.sdk.protocol.TaskPublishResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Calls the WCS: each request is POSTed as JSON (UTF-8) to serverUrl + its path and the JSON reply
 * is read into the response class. The server URL is set once at server start (setServerUrl).
 */
public class WcsHttpClient {
    /** Path of a task publish, below the server URL. */
    public static final String PATH_TASK_PUBLISH = "/task/publish";
    /** Path of a task cancel, below the server URL. */
    public static final String PATH_TASK_CANCEL = "/task/cancel";

    private static volatile String serverUrl;

    /** The WCS root URL, e.g. http://127.0.0.1:8090/wcs/servlet/wcs (a trailing / is dropped). */
    public static void setServerUrl(String url) {
        serverUrl = url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Hands a task to the WCS. */
    public static TaskPublishResponse publichTask(TaskPublishRequest request) throws ConnectionException {
        return post(PATH_TASK_PUBLISH, request, TaskPublishResponse.class);
    }

    /** Asks the WCS to drop a task. */
    public static TaskCancelResponse cancelTask(TaskCancelRequest request) throws ConnectionException {
        return post(PATH_TASK_CANCEL, request, TaskCancelResponse.class);
    }

    private static <T extends BaseResponse> T post(String path, BaseRequest request, Class<T> type)
            throws ConnectionException {
        String root = serverUrl;
        if (root == null || root.length() == 0) {
            throw new ConnectionException("WCS服务地址未配置");
        }
        String url = root + path;
        String reply;
        int status;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(60000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            c.setRequestProperty("Accept", "application/json");
            OutputStream out = c.getOutputStream();
            try {
                out.write(request.toJson().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            reply = in == null ? "" : read(in);
            c.disconnect();
        } catch (IOException e) {
            throw new ConnectionException("连接WCS失败(" + url + "): " + e, e);
        }
        if (status != HttpURLConnection.HTTP_OK) {
            throw new ConnectionException("WCS返回HTTP " + status + "(" + url + "): " + reply);
        }
        try {
            T response = JSON.parseObject(reply, type);
            if (response == null) {
                throw new ConnectionException("WCS未返回内容(" + url + ")");
            }
            return response;
        } catch (RuntimeException e) {
            throw new ConnectionException("WCS返回的不是有效的JSON(" + url + "): " + reply, e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
