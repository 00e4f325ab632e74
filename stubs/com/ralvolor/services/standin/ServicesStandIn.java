// Stand-in for the outside services the WMS server calls, which cannot be had on these machines: the
// MES, EAS and SAP HTTP endpoints and the interface service (sys_config MesUrl, EasUrl, SapUrl, JKUrl),
// JSON posts through jkgl.data.HttpUtils, and the ESB SOAP service behind JKUrl (the
// com.jtg.webservice.server client). It records what it receives and passes nothing on.
package com.ralvolor.services.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The outside services on 127.0.0.1:port, any path (the seeded settings use /mes, /eas, /sap and
 * /ERPService):
 * <ul>
 * <li>POST JSON (a JSON object or array): recorded, answered {@code {"code":0,"message":"已接收","no":n}};
 * a body that is no JSON object or array is answered {@code {"Error":{"message":…}}}, as the MES
 * answers an error;</li>
 * <li>POST a SOAP envelope (the ESB's replyPostingReverse): its requestInfo is recorded and the reply's
 * esbInfo has returnStatus "S" and a message; requestInfo that is no JSON array gets "E";</li>
 * <li>GET /records lists what was received, oldest first.</li>
 * </ul>
 * Start: {@code mvn -B -q exec:java -Dexec.mainClass=com.ralvolor.services.standin.ServicesStandIn
 * -Dexec.args="8081"} (the port).
 */
public class ServicesStandIn {
    /** One request received. */
    public static class Record {
        public final int no;
        public final String time;
        public final String path;
        /** the JSON received (for the ESB, its requestInfo) */
        public final String body;
        public final String answer;

        Record(int no, String path, String body, String answer) {
            this.no = no;
            this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            this.path = path;
            this.body = body;
            this.answer = answer;
        }

        public String toString() {
            return no + "\t" + time + "\t" + path + "\t" + body + "\t" + answer;
        }
    }

    private final List<Record> records = Collections.synchronizedList(new ArrayList<Record>());
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        System.out.println("Services stand-in running at " + new ServicesStandIn().start(port));
    }

    /** Serves on 127.0.0.1:port (0 = a free port); returns its root URL, e.g. http://127.0.0.1:8081. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What was received, oldest first. */
    public List<Record> records() {
        synchronized (records) {
            return new ArrayList<Record>(records);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String type = "application/json;charset=UTF-8";
        String text;
        int code = 200;
        if ("POST".equals(x.getRequestMethod())) {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("<")) {
                type = "text/xml;charset=UTF-8";
                text = soap(path, body);
            } else {
                text = json(path, body);
            }
        } else if (path.endsWith("/records")) {
            type = "text/plain;charset=UTF-8";
            StringBuilder b = new StringBuilder("no\ttime\tpath\tbody\tanswer\n");
            for (Record r : records()) {
                b.append(r).append('\n');
            }
            text = b.toString();
        } else {
            code = 404;
            text = "{\"Error\":{\"message\":\"只接受 POST；GET /records 列出收到的请求\"}}";
        }
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length);
        OutputStream os = x.getResponseBody();
        os.write(out);
        os.close();
    }

    /** A JSON post: recorded when it is a JSON object or array. */
    String json(String path, String body) {
        JSONObject reply = new JSONObject(true);
        try {
            Object o = JSON.parse(body);
            if (!(o instanceof JSONObject) && !(o instanceof JSONArray)) {
                throw new IllegalArgumentException("请求不是 JSON 对象或数组");
            }
        } catch (RuntimeException e) {
            JSONObject error = new JSONObject();
            error.put("message", "请求无效: " + e.getMessage());
            reply.put("Error", error);
            return reply.toJSONString();
        }
        synchronized (records) {
            reply.put("code", 0);
            reply.put("message", "已接收");
            reply.put("no", records.size() + 1);
            record(path, body, reply.toJSONString());
        }
        return reply.toJSONString();
    }

    /** A SOAP request of the ESB: its requestInfo is recorded when it is a JSON array. */
    String soap(String path, String body) {
        String status;
        String msg;
        String time = "";
        String op = "replyPostingReverse";
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            Element call = firstChild(d.getElementsByTagNameNS("*", "Body").item(0));
            op = call == null ? op : call.getLocalName();
            time = text(d, "requestTime");
            String info = text(d, "requestInfo");
            if (!(JSON.parse(info) instanceof JSONArray)) {
                throw new IllegalArgumentException("requestInfo 不是 JSON 数组");
            }
            status = "S";
            synchronized (records) {
                msg = "已接收，记录 " + (records.size() + 1);
                record(path + " " + op, info, status + " " + msg);
            }
        } catch (Exception e) {
            status = "E";
            msg = "请求无效: " + e.getMessage();
        }
        String ns = com.jtg.webservice.server.WmsToWmsWebServiceSoapBindingStub.NS;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
                + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<" + op + "Response xmlns=\"" + ns + "\"><" + op + "Return><esbInfo><requestTime>" + escape(time)
                + "</requestTime><returnStatus>" + status + "</returnStatus><returnMsg>" + escape(msg)
                + "</returnMsg></esbInfo></" + op + "Return></" + op + "Response></soapenv:Body></soapenv:Envelope>";
    }

    private void record(String path, String body, String answer) {
        synchronized (records) {
            records.add(new Record(records.size() + 1, path, body, answer));
        }
    }

    private static Element firstChild(Node n) {
        for (Node c = n == null ? null : n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                return (Element) c;
            }
        }
        return null;
    }

    private static String text(Document d, String name) {
        Node n = d.getElementsByTagNameNS("*", name).item(0);
        if (n == null) {
            throw new IllegalArgumentException("没有 " + name);
        }
        return n.getTextContent();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
