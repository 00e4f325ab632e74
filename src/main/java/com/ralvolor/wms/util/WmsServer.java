package com.ralvolor.wms.util;

import com.ralvolor.wms.base.server.BaseManager;
import com.ralvolor.wms.bbgl.server.CpbbManager;
import com.ralvolor.wcs.sdk.http.WcsHttpClient;
import com.ralvolor.wms.cpgl.server.CprkglManager;
import com.ralvolor.wms.stock.server.CkczManager;
import com.ralvolor.wms.sys.server.DbBackupManager;
import com.ralvolor.wms.sys.server.OnlineUserManager;
import com.ralvolor.wms.sys.server.ScriptManager;
import com.ralvolor.wms.sys.server.SysManager;
import com.ralvolor.wms.scgl.server.ScglManager;
import com.ralvolor.wms.zlgl.server.ZlglManager;
import com.ralvolor.wms.xsgl.server.XsglManager;
import com.ralvolor.wms.jkgl.server.JkglManager;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.dbvisit.DB;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.ASService;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.util.SerialNumber;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;

/**
 * Starts the WMS server: opens (and on first start creates) the databases wms, erp, f5 and f6,
 * registers the manager of each catalog and serves ASService with Jetty at
 * http://host:port&lt;context&gt;ASService. Settings: classpath resource server.properties.
 */
public class WmsServer {
    /** The databases the managers get. */
    public static final String[] DATABASES = {"wms", "erp", "f5", "f6"};
    /** H2 options that make it read SQL Server SQL. */
    public static final String H2_OPTIONS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    /** catalog → manager: the one place where managers are registered (see registerManagers). */
    public static final Map<Integer, OperationInterface> MANAGERS = new ConcurrentHashMap<Integer, OperationInterface>();

    /** A running server. */
    public static class Handle {
        private final Server jetty;
        private final Map<String, DB> dbs;
        private final String servletRoot;

        Handle(Server jetty, Map<String, DB> dbs, String servletRoot) {
            this.jetty = jetty;
            this.dbs = dbs;
            this.servletRoot = servletRoot;
        }

        /** e.g. http://127.0.0.1:8085/wms/ (the client's servlet root) */
        public String getServletRoot() {
            return servletRoot;
        }

        public int getPort() {
            return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
        }

        public DB getDB(String name) {
            return dbs.get(name);
        }

        public void join() throws InterruptedException {
            jetty.join();
        }

        /** Stops Jetty and closes the databases (an in-memory database is dropped). */
        public void stop() throws Exception {
            jetty.stop();
            for (DB db : dbs.values()) {
                db.close();
                if (db.getPool().getUrl().startsWith("jdbc:h2:mem:")) {
                    Connection c = db.getConnection(true);
                    try {
                        c.createStatement().execute("SHUTDOWN");
                    } catch (SQLException ignore) {
                    }
                }
            }
        }
    }

    /** Copies the console output (System.out and System.err) to logs/console-yyyy-MM-dd.log as well. */
    public static void teeConsole() throws IOException {
        System.setOut(new PrintStream(LogWriter.tee(System.out, "console"), true, "UTF-8"));
        System.setErr(new PrintStream(LogWriter.tee(System.err, "console"), true, "UTF-8"));
    }

    public static void main(String[] args) throws Exception {
        teeConsole(); // the help menu's console log
        Properties p = new Properties();
        InputStream in = WmsServer.class.getResourceAsStream("/server.properties");
        if (in != null) {
            try {
                p.load(in);
            } finally {
                in.close();
            }
        }
        Handle h = start(p);
        System.out.println("WMS server running at " + h.getServletRoot());
        h.join();
    }

    /**
     * Starts on 127.0.0.1:port (0 = a free port), context /wms/, with wmsJdbcUrl as the WMS
     * database; erp, f5 and f6 are the same URL with "_erp" etc. added to the database name
     * (e.g. jdbc:h2:mem:t → jdbc:h2:mem:t_erp).
     */
    public static Handle start(int port, String wmsJdbcUrl) throws Exception {
        Properties p = new Properties();
        p.setProperty("port", Integer.toString(port));
        p.setProperty("jdbc.wms", wmsJdbcUrl);
        for (int i = 1; i < DATABASES.length; i++) {
            int end = wmsJdbcUrl.indexOf(';');
            String url = end < 0 ? wmsJdbcUrl + "_" + DATABASES[i]
                    : wmsJdbcUrl.substring(0, end) + "_" + DATABASES[i] + wmsJdbcUrl.substring(end);
            p.setProperty("jdbc." + DATABASES[i], url);
        }
        return start(p);
    }

    /** Starts with the settings of server.properties (missing ones take the defaults). */
    public static Handle start(Properties p) throws Exception {
        String host = p.getProperty("host", "127.0.0.1");
        int port = Integer.parseInt(p.getProperty("port", "8085").trim());
        String context = p.getProperty("context", "/wms/");
        if (!context.endsWith("/")) {
            context = context + "/";
        }
        Map<String, DB> dbs = new LinkedHashMap<String, DB>();
        for (String name : DATABASES) {
            String url = p.getProperty("jdbc." + name, "jdbc:h2:./data/" + name + H2_OPTIONS);
            if (url.startsWith("jdbc:h2:mem:") && !url.toUpperCase().contains("DB_CLOSE_DELAY")) {
                url = url + ";DB_CLOSE_DELAY=-1";
            }
            DB db = new DB(name, url, p.getProperty("jdbc.user", "sa"), p.getProperty("jdbc.password", ""));
            createIfNew(db, name);
            dbs.put(name, db);
        }
        DB wmsdb = dbs.get("wms");
        SerialNumber.setDatabase(wmsdb);
        String wcsUrl = p.getProperty("wcs.url", "").trim();
        String wcs = wcsUrl.length() > 0 ? wcsUrl : wcsUrlFromConfig(wmsdb);
        RemoteAccesser.setServiceURL(99, wcs);
        WcsHttpClient.setServerUrl(wcs); // the WCS SDK posts its JSON tasks below the same URL

        LogWriter log = new LogWriter("wms"); // the program log, logs/wms-yyyy-MM-dd.log
        registerManagers(wmsdb, dbs.get("erp"), dbs.get("f5"), dbs.get("f6"), log);

        Server jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost(host);
        connector.setPort(port);
        jetty.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath(context.length() > 1 ? context.substring(0, context.length() - 1) : "/");
        handler.addServlet(new ServletHolder(new ASService(MANAGERS)), "/ASService");
        // the files that the client fetches from its servlet root (CommUtil: the serial port library)
        handler.setBaseResource(Resource.newClassPathResource("/webroot"));
        handler.addServlet(DefaultServlet.class, "/");
        jetty.setHandler(handler);
        jetty.start();
        Handle h = new Handle(jetty, dbs, "http://" + host + ":" + connector.getLocalPort() + context);
        log.info("WMS 服务已启动 " + h.getServletRoot());
        return h;
    }

    /**
     * The managers of the catalogs (com.ralvolor.wms.util.Catalog). A manager is built at the
     * first request of its catalog, so a database without some tables still starts.
     */
    static void registerManagers(final DB wmsdb, final DB erpdb, final DB f5db, final DB f6db, final LogWriter log) {
        MANAGERS.clear();
        MANAGERS.put(Catalog.YEWU_CPRKGL, new Lazy() {
            OperationInterface create() {
                return new CprkglManager(wmsdb, erpdb);
            }
        });
        MANAGERS.put(Catalog.YEWU_CKCZ, new Lazy() {
            OperationInterface create() {
                return new CkczManager(wmsdb, erpdb, f5db, f6db, log);
            }
        });
        MANAGERS.put(Catalog.YEWU_CPCKGL, new com.ralvolor.wms.cpgl.server.CpckglManager(wmsdb, erpdb));
        MANAGERS.put(Catalog.YEWU_SCGL, new ScglManager(wmsdb));
        MANAGERS.put(Catalog.YEWU_BASE, new BaseManager(wmsdb, erpdb));
        MANAGERS.put(Catalog.YEWU_SYS, new SysManager(wmsdb));
        MANAGERS.put(Catalog.YEWU_XSGL, new XsglManager(wmsdb));
        MANAGERS.put(Catalog.YEWU_JKGL, new JkglManager(wmsdb, erpdb));
        MANAGERS.put(Catalog.YEWU_JCSJ, new com.ralvolor.wms.jkgl.server.JcsjManager(wmsdb, erpdb)); // not lazy: its timer downloads
        MANAGERS.put(Catalog.YEWU_CPBBGL, new CpbbManager(wmsdb));
        MANAGERS.put(Catalog.YEWU_ZLGL, new ZlglManager(wmsdb));
        MANAGERS.put(Catalog.DBBACKUP, new DbBackupManager(wmsdb)); // not lazy: its timer runs the schedule
        MANAGERS.put(Catalog.ONLINEUSER, new OnlineUserManager());
        MANAGERS.put(-3, new ScriptManager(wmsdb)); // the script executor of the file menu
        MANAGERS.put(SqlService.CATALOG, new SqlService(wmsdb, SqlService.CATALOG));
        MANAGERS.put(SqlService.CATALOG_QUERY, new SqlService(wmsdb, SqlService.CATALOG_QUERY));
        MANAGERS.put(99, new OperationInterface() { // the WCS's catalog (WeighterComponent reads its scale, 99/38): handed on to the WCS
            public Object manageOperation(int opr, Object arg, Object user) {
                ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, opr, arg);
                if (!ofs.isSuccess()) {
                    throw new IllegalStateException(String.valueOf(ofs.getReturnedValue()));
                }
                return ofs.getReturnedValue();
            }
        });
    }

    /** Builds its manager at the first request. */
    abstract static class Lazy implements OperationInterface {
        private OperationInterface manager;

        abstract OperationInterface create();

        public Object manageOperation(int opr, Object arg, Object user) throws Exception {
            OperationInterface m;
            synchronized (this) {
                if (manager == null) {
                    manager = create();
                }
                m = manager;
            }
            return m.manageOperation(opr, arg, user);
        }
    }

    /** Runs schema-NAME.sql and seed-NAME.sql (those on the classpath) when the database has no table. */
    private static void createIfNew(DB db, String name) throws SQLException {
        Connection c = db.getConnection(true);
        try {
            Statement st = c.createStatement();
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA<>'INFORMATION_SCHEMA'");
            rs.next();
            boolean isNew = rs.getInt(1) == 0;
            rs.close();
            if (isNew) {
                for (String script : new String[]{"schema-" + name + ".sql", "seed-" + name + ".sql"}) {
                    if (WmsServer.class.getResource("/" + script) != null) {
                        st.execute("RUNSCRIPT FROM 'classpath:/" + script + "' CHARSET 'UTF-8'");
                    }
                }
            }
            st.close();
        } finally {
            db.freeConnection(c);
        }
    }

    /** The WCS servlet URL from sys_config wcs-server / wcs-server-port, built as LkFhckQr does. */
    private static String wcsUrlFromConfig(DB wmsdb) {
        try {
            String server = ServerUtil.getConfig(wmsdb, "wcs-server");
            if (server == null || server.length() == 0) {
                return null;
            }
            String port = ServerUtil.getConfig(wmsdb, "wcs-server-port");
            StringBuilder url = new StringBuilder();
            if (server.indexOf("://") <= 0) {
                url.append("http://");
            }
            url.append(server);
            if (port == null) {
                port = "8080";
            }
            if (port.length() > 0) {
                url.append(':').append(port);
            }
            return url.append("/wcs/servlet/wcs").toString();
        } catch (RuntimeException e) {
            return null; // no sys_config table
        }
    }
}
