// Stand-in for the WCS (the warehouse control system that drives cranes and conveyors), which
// cannot be had on these machines. It keeps its tasks in memory and moves nothing.
package com.ralvolor.wcs.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.sdk.protocol.TaskCancelRequest;
import com.ralvolor.wcs.sdk.protocol.TaskPublishRequest;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.servlet.ASService;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The WCS as the WMS sees it, on 127.0.0.1 at http://127.0.0.1:port/wcs/servlet/wcs (the URL the
 * WMS builds from sys_config wcs-server / wcs-server-port):
 * <ul>
 * <li>POST, Java-serialized like ASService, catalog 99: opr 5 takes an Instruction, opr 32 answers
 * the device a pallet is on (null when it is in the rack or unknown), opr 38 reads a device: a
 * scale's reading Object[]{Boolean standing by, Double kg (Double.MAX_VALUE: nothing read)}, else the
 * latest instruction of the device;</li>
 * <li>POST JSON to /task/publish and /task/cancel (the WCS SDK): takes and drops tasks;</li>
 * <li>GET /tasks lists the tasks; GET /finish?task=N[&amp;status=2][&amp;to=cell] reports task N
 * back to the WMS the way the WCS does: catalog 100 opr 32 (crane put-down), then opr 1 (status);</li>
 * <li>GET /scale?device=weighter1[&amp;weight=kg][&amp;ready=0|1] puts a weight on a scale of the line (the
 * one the client offers, weighter1, stands by empty at the start) and answers its reading.</li>
 * </ul>
 * Start: {@code mvn -B -q exec:java -Dexec.mainClass=com.ralvolor.wcs.standin.WcsStandIn
 * -Dexec.args="8082 http://127.0.0.1:8085/wms/"} (port, WMS servlet root).
 */
public class WcsStandIn {
    /** One task held by the WCS. */
    public static class Task {
        public final int no;
        /** table.statusColumn.type as the WMS sends it (type alone for a catalog 99 instruction) */
        public final String type;
        public final String container;
        public final String from;
        public final String to;
        /** the statuses of Instruction: 0 READY … 2 FINISHED */
        public volatile String status = Instruction.READY;
        final Instruction inst;

        Task(int no, String type, String container, String from, String to, Instruction inst) {
            this.no = no;
            this.type = type;
            this.container = container;
            this.from = from;
            this.to = to;
            this.inst = inst;
        }

        /** the type without its table.column prefix, e.g. 入库 */
        String kind() {
            return type == null ? "" : type.substring(type.lastIndexOf('.') + 1);
        }

        public String toString() {
            return no + "\t" + type + "\t" + container + "\t" + from + "\t" + to + "\t" + status;
        }
    }

    private final Map<Integer, Task> tasks = Collections.synchronizedMap(new LinkedHashMap<Integer, Task>());
    /** pallet → device it stands on (as far as the WCS knows) */
    private final Map<String, String> palletDevice = Collections.synchronizedMap(new HashMap<String, String>());
    /** scale → its reading {Boolean standing by, Double kg} */
    private final Map<String, Object[]> scales = Collections.synchronizedMap(new HashMap<String, Object[]>());
    private final String wmsService;
    private Server jetty;

    /** @param wmsRoot the WMS servlet root, e.g. http://127.0.0.1:8085/wms/ */
    public WcsStandIn(String wmsRoot) {
        this.wmsService = (wmsRoot.endsWith("/") ? wmsRoot : wmsRoot + "/") + ASService.class.getSimpleName();
        weigh("weighter1", true, null);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        WcsStandIn wcs = new WcsStandIn(args.length > 1 ? args[1] : "http://127.0.0.1:8085/wms/");
        System.out.println("WCS stand-in running at " + wcs.start(port));
        wcs.jetty.join();
    }

    /** Serves on 127.0.0.1:port (0 = a free port); returns the URL of the WCS servlet. */
    public String start(int port) throws Exception {
        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        jetty.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        handler.setContextPath("/wcs");
        Map<Integer, OperationInterface> catalogs = new HashMap<Integer, OperationInterface>();
        catalogs.put(99, new OperationInterface() {
            public Object manageOperation(int opr, Object arg, Object user) {
                return catalog99(opr, arg);
            }
        });
        handler.addServlet(new ServletHolder(new ASService(catalogs)), "/servlet/wcs");
        handler.addServlet(new ServletHolder(new HttpServlet() {
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                answer(resp, sdk(req.getPathInfo(), new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
            }

            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                String text;
                if ("/finish".equals(req.getPathInfo())) {
                    text = finish(Integer.parseInt(req.getParameter("task")), req.getParameter("status"), req.getParameter("to"));
                } else if ("/scale".equals(req.getPathInfo())) {
                    String device = req.getParameter("device") != null ? req.getParameter("device") : "weighter1";
                    String kg = req.getParameter("weight");
                    Object[] r = weigh(device, !"0".equals(req.getParameter("ready")), kg != null ? Double.valueOf(kg) : null);
                    text = device + "\t" + (Boolean.TRUE.equals(r[0]) ? "待机" : "忙") + "\t"
                            + (r[1].equals(Double.MAX_VALUE) ? "无读数" : r[1] + " kg") + "\n";
                } else {
                    StringBuilder b = new StringBuilder("no\ttype\tcontainer\tfrom\tto\tstatus\n");
                    for (Task t : tasks()) {
                        b.append(t).append('\n');
                    }
                    text = b.toString();
                }
                resp.setContentType("text/plain;charset=UTF-8");
                resp.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
            }
        }), "/servlet/wcs/*");
        jetty.setHandler(handler);
        jetty.start();
        return "http://127.0.0.1:" + connector.getLocalPort() + "/wcs/servlet/wcs";
    }

    public void stop() throws Exception {
        jetty.stop();
    }

    /** The tasks held, oldest first. */
    public List<Task> tasks() {
        synchronized (tasks) {
            return new ArrayList<Task>(tasks.values());
        }
    }

    public Task task(int no) {
        return tasks.get(no);
    }

    /**
     * Sets what scale device reads: standing by or busy, and the weight on it (null: the weight
     * it had, none at first). Returns its reading.
     */
    public Object[] weigh(String device, boolean ready, Double kg) {
        synchronized (scales) {
            Object[] old = scales.get(device);
            Double w = kg != null ? kg : old != null ? (Double) old[1] : Double.valueOf(Double.MAX_VALUE);
            Object[] r = new Object[]{Boolean.valueOf(ready), w};
            scales.put(device, r);
            return r.clone();
        }
    }

    Object catalog99(int opr, Object arg) {
        switch (opr) {
            case 5: {
                Instruction i = (Instruction) arg;
                String to = i.getTo() != null ? i.getTo().getKwbh() : i.getGotoDevice() != null ? i.getGotoDevice() : i.getProducer();
                String from = i.getFrom() != null ? i.getFrom().getKwbh() : i.getProducer();
                String[] fp = i.getFootprint();
                String type = fp != null && fp.length > 1 ? fp[1] + "." + fp[0] + "." + i.getType() : i.getType();
                take(new Task(i.getNo(), type, i.getCarrier(), from, to, i));
                return Integer.valueOf(i.getNo());
            }
            case 32:
                return palletDevice.get((String) arg);
            case 38: {
                Object[] reading = scales.get(arg);
                if (reading != null) {
                    return reading.clone();
                }
                Instruction latest = null;
                for (Task t : tasks()) {
                    if (arg.equals(t.to) || arg.equals(t.from)) {
                        latest = instruction(t, t.status, t.to);
                    }
                }
                return latest;
            }
            default:
                throw new IllegalArgumentException("WCS: 未定义操作 99/" + opr);
        }
    }

    /** A task publish or cancel of the WCS SDK; answers {code, message}. */
    String sdk(String path, String json) {
        JSONObject reply = new JSONObject();
        try {
            if ("/task/publish".equals(path)) {
                TaskPublishRequest r = JSON.parseObject(json, TaskPublishRequest.class);
                if (r.getTask_code() == null || r.getContainer_code() == null || r.getContainer_code().length() == 0) {
                    throw new IllegalArgumentException("任务号和托盘号不能为空");
                }
                take(new Task(Integer.parseInt(r.getTask_code()), r.getTask_type(), r.getContainer_code(),
                        r.getFrom_location_no(), r.getTo_location_no(), null));
            } else if ("/task/cancel".equals(path)) {
                TaskCancelRequest r = JSON.parseObject(json, TaskCancelRequest.class);
                Task t = tasks.get(Integer.valueOf(r.getTask_code()));
                if (t == null || Instruction.FINISHED.equals(t.status)) {
                    throw new IllegalArgumentException("任务 " + r.getTask_code() + " 不存在或已完成");
                }
                tasks.remove(t.no);
            } else {
                throw new IllegalArgumentException("未知的请求 " + path);
            }
            reply.put("code", 0);
        } catch (RuntimeException e) {
            reply.put("code", 1);
            reply.put("message", e.getClass().getName() + ": " + e.getMessage());
        }
        return reply.toJSONString();
    }

    /** Takes a task; a pallet carries one unfinished task at a time (a resent task replaces itself). */
    private void take(Task t) {
        synchronized (tasks) {
            for (Task o : tasks.values()) {
                if (o.no != t.no && o.container != null && o.container.equals(t.container)
                        && !Instruction.FINISHED.equals(o.status)) {
                    throw new IllegalStateException("托盘 " + t.container + " 已有任务 " + o.no);
                }
            }
            tasks.put(t.no, t);
        }
        if (t.kind().endsWith("入库") && t.from != null) {
            palletDevice.put(t.container, t.from); // waiting at the entrance
        }
    }

    /**
     * Reports task no to the WMS as the WCS does once the crane has put the pallet down: catalog
     * 100 opr 32, then opr 1 with the status (default FINISHED) and the cell it went to (default the
     * task's target). Returns the WMS's answer, e.g. "OK: null".
     */
    public String finish(int no, String status, String to) {
        Task t = tasks.get(no);
        if (t == null) {
            return "FAILED: 任务 " + no + " 不存在";
        }
        String st = status != null ? status : Instruction.FINISHED;
        String target = to != null ? to : t.to;
        Instruction inst = instruction(t, st, target);
        String url = t.inst != null && t.inst.feedbackURL != null ? t.inst.feedbackURL : wmsService;
        ObjectFromServlet ofs = post(url, 100, 32, inst);
        if (ofs.isSuccess() && inst.getFootprint() != null) {
            ofs = post(url, 100, 1, inst);
        }
        if (ofs.isSuccess()) {
            t.status = st;
            if (Instruction.FINISHED.equals(st)) {
                if (t.kind().endsWith("出库")) {
                    palletDevice.put(t.container, target); // at the outlet
                } else {
                    palletDevice.remove(t.container); // in the rack
                }
            }
        }
        return ofs.toString();
    }

    /** The task as the Instruction the WMS reads back: footprint {column, table} from its type. */
    private Instruction instruction(Task t, Object status, String to) {
        Instruction i = new Instruction(t.no);
        i.setType(t.type);
        i.setCarrier(t.container);
        if (t.inst != null) {
            i.emptySalvers = t.inst.emptySalvers;
            i.setProducer(t.inst.getProducer());
            i.setFootprint(t.inst.getFootprint());
        }
        String[] parts = t.type == null ? new String[0] : t.type.split("\\.");
        if (parts.length == 3) {
            i.setFootprint(new String[]{parts[1], parts[0]});
        }
        String kind = t.kind();
        boolean fromCell = t.inst != null ? t.inst.getFrom() != null : !kind.equals("入库");
        boolean toCell = t.inst != null ? t.inst.getTo() != null : !kind.endsWith("出库");
        if (fromCell && t.from != null) {
            i.setFrom(new StockCell(t.from));
        }
        if (toCell && to != null) {
            i.setTo(new StockCell(to));
        } else {
            i.setGotoDevice(to);
        }
        i.setStatus(status);
        return i;
    }

    private static void answer(HttpServletResponse resp, String json) throws IOException {
        resp.setContentType("application/json;charset=UTF-8");
        resp.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
    }

    /** One request to a servlet in the wire format of ASService. */
    static ObjectFromServlet post(String url, int catalog, int opr, Object arg) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-java-serialized-object");
            OutputStream out = c.getOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(new Object[]{catalog, opr, arg, "WCS"});
            oos.close();
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new ObjectFromServlet(false, "HTTP " + c.getResponseCode() + " " + url);
            }
            ObjectInputStream in = new ObjectInputStream(c.getInputStream());
            try {
                Object o;
                do {
                    o = in.readObject();
                } while (!(o instanceof ObjectFromServlet));
                return (ObjectFromServlet) o;
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            return new ObjectFromServlet(false, "与WMS " + url + " 通讯失败: " + e);
        }
    }
}
