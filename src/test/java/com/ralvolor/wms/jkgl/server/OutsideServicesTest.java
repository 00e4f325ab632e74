/*
 * Checks that the server's calls to MES, SAP and the ESB reach a local ServicesStandIn, whose root
 * replaces the configured base address in sys_config for MesUrl, SapUrl and JKUrl. Each test
 * drives a client pane, or sends a SecureAccesser request, and then checks the database rows. It
 * also reads the newest request the services server recorded, through last(). Several tests first
 * point a URL at port 1 to show that an unreachable service leaves the data unchanged, and then
 * set the URL back to root. The count-plan tests build their .xls input with jxl through xls().
 */
package com.ralvolor.wms.jkgl.server;

import static com.ralvolor.wms.TestServer.answering;
import static com.ralvolor.wms.TestServer.get;
import static com.ralvolor.wms.TestServer.open;
import static com.ralvolor.wms.TestServer.row;
import static com.ralvolor.wms.TestServer.select;
import static com.ralvolor.wms.TestServer.typing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvolor.services.standin.ServicesStandIn;
import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.cpgl.client.MoveInstPane;
import com.ralvolor.wms.stock.client.CpPddPane;
import com.solrinix.client.HTTPRequest;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server's calls to the outside services (MES, SAP, the interface service and its ESB), through the stand-in. */
public class OutsideServicesTest {
    /**
     * Started once for the whole class, so its records pile up across tests and only the newest
     * one is meaningful to a test.
     */
    private static ServicesStandIn services;
    /**
     * Base address returned by start; used to rewrite the configuration and to restore a URL after
     * an unreachable case.
     */
    private static String root;

    @BeforeClass
    public static void start() throws Exception {
        // Sign-in comes first, so the count sheet made below is recorded under yhm 'sysadmin'.
        TestServer.signIn("sysadmin", "admin");
        services = new ServicesStandIn();
        root = services.start(0);
        sql("UPDATE sys_config SET dqz=REPLACE(dqz,'http://127.0.0.1:8081',?) WHERE ID_pzx IN('MesUrl','SapUrl','JKUrl')", root);
    }

    @After
    public void closeWindows() {
        TestServer.disposeWindows();
    }

    /**
     * Objects.toString with a null default turns any column type into a String and keeps a missing
     * value as null, so assertions can compare with "0" or with null.
     */
    private static String field(String sql, Object... params) throws Exception {
        return java.util.Objects.toString(TestServer.field(sql, params), null);
    }

    private static void sql(String sql, Object... params) throws Exception {
        TestServer.db().preparedUpdate(sql, params, true);
    }

    /**
     * Gives "path body" of the newest recorded request, or "" when none was recorded, so a call
     * that never happened fails the assertion with a readable text instead of an exception.
     */
    private static String last() {
        List<ServicesStandIn.Record> r = services.records();
        return r.isEmpty() ? "" : r.get(r.size() - 1).path + " " + r.get(r.size() - 1).body;
    }

    @Test
    public void serviceCallPostsTheParametersAndShowsTheAnswer() throws Exception {
        // Loaded by name and made accessible with setAccessible, so its no-argument constructor
        // can be called from this package.
        Constructor<?> c = Class.forName("com.ralvolor.wms.gui.TestService").getDeclaredConstructor();
        c.setAccessible(true);
        final EditPaneRoot p = TestServer.init((EditPaneRoot) c.newInstance(), null);
        JTextField url = get(p, "txtUrl");
        // The pane fills the URL from the rewritten MesUrl row, so it must read root + "/mes".
        assertEquals(root + "/mes", url.getText());
        ((JTextField) get(p, "txtParmetersCnt")).setText("{\"djbh\":\"K1\"}");
        // Runs save, presses OK on each dialog and collects the messages shown; a successful call
        // shows exactly one.
        List<String> shown = answering(() -> p.save(null), JOptionPane.OK_OPTION);
        assertEquals("[接口请求成功]", shown.toString());
        // The parameter text is posted verbatim as the body.
        assertEquals("/mes {\"djbh\":\"K1\"}", last());
        assertTrue(((JTextField) get(p, "txtBack")).getText(), ((JTextField) get(p, "txtBack")).getText().contains("已接收"));

        // "no protocol" is the text of the java.net.MalformedURLException that a URL without a
        // scheme gives.
        url.setText("abc"); // no URL: refused, the reason shown as the answer
        // The refused call opens no dialog, so the list of messages is empty.
        assertEquals("[]", answering(() -> p.save(null), JOptionPane.OK_OPTION).toString());
        assertTrue(((JTextField) get(p, "txtBack")).getText().contains("no protocol"));
    }

    @Test
    public void movingTaskFinishedAndDeletedAreReportedToTheEsb() throws Exception {
        final MoveInstPane p = open(new MoveInstPane());
        select(p, row(p, "zlbh", "7001"));
        // Port 1 serves as an address where nothing answers, so the report fails.
        sql("UPDATE sys_config SET dqz='http://127.0.0.1:1/ERPService' WHERE ID_pzx='JKUrl'");
        p.doFinish(); // the ESB cannot be reached: refused, the task stays
        assertEquals("0", field("SELECT status FROM moveInst WHERE zlbh=7001"));
        sql("UPDATE sys_config SET dqz=? WHERE ID_pzx='JKUrl'", root + "/ERPService");

        p.doFinish();
        // A finish sets status 2 and a delete sets status 3 (see below). Both are reported as
        // replyPostingReverse, but only the finish sends pallet data.
        assertEquals("2", field("SELECT status FROM moveInst WHERE zlbh=7001"));
        assertTrue(field("SELECT finish_time FROM moveInst WHERE zlbh=7001") != null);
        assertTrue(last(), last().startsWith("/ERPService replyPostingReverse [{\"WmsNum\":\"MV0001\",\"data\":[{\"PalletNo\":\"T0201\""));
        // row gives -1 when no row matches, so the finished task has left the list.
        assertEquals(-1, row(p, "zlbh", "7001"));

        select(p, row(p, "zlbh", "7002"));
        p.doDelete();
        assertEquals("3", field("SELECT status FROM moveInst WHERE zlbh=7002"));
        assertEquals("/ERPService replyPostingReverse [{\"WmsNum\":\"MV0002\",\"Type\":\"1\"}]", last());
    }

    /**
     * Writes each comma-separated row to sheet "pd", row 0 being the header. The limit of -1 keeps
     * trailing empty fields, so "P0001," gives two cells and the second one is empty.
     */
    private static File xls(String... rows) throws Exception {
        File f = File.createTempFile("pdjh", ".xls");
        f.deleteOnExit();
        WritableWorkbook wb = Workbook.createWorkbook(f);
        WritableSheet s = wb.createSheet("pd", 0);
        for (int r = 0; r < rows.length; r++) {
            String[] v = rows[r].split(",", -1);
            for (int c = 0; c < v.length; c++) {
                s.addCell(new Label(c, r, v[c]));
            }
        }
        // The workbook must be written before it is closed, or the file holds no sheet.
        wb.write();
        wb.close();
        return f;
    }

    @Test
    public void countPlanFileMakesACountSheetOfTheListedStock() throws Exception {
        final CpPddPane p = open(new CpPddPane());
        final String file = xls("cpbh,lpxx", "P0001,", "C1001,G001").getPath();
        // typing answers the file chooser with the path.
        List<String> shown = typing(() -> p.importFromExcel(null), file);
        // The new sheet is found by its bz remark, which starts with the temp file prefix "pdjh";
        // MAX picks the newest of these.
        String dh = field("SELECT MAX(dh) FROM cpPdd WHERE bz LIKE '导入 pdjh%'");
        // Two listed rows gave 3 stock lines, so one row can match more than one stock record; the
        // second message is the summary.
        assertTrue(shown.toString(), shown.get(1).equals("已生成盘点单 " + dh + "，共 3 条库存明细"));
        assertEquals("020102,020302,010302", field("SELECT GROUP_CONCAT(kwbh ORDER BY jlh) FROM cpPddMx WHERE dh=?", dh));
        assertEquals("01", field("SELECT ckmc FROM cpPdd WHERE dh=? AND sftz='0' AND yhm='sysadmin'", dh));
        assertTrue(row(p, "dh", dh) >= 0);
    }

    /**
     * Posts the file and kwlx as request 88, 20; the result carries the success flag and, on
     * refusal, the message as its returned value.
     */
    private static ObjectFromServlet importing(String kwlx, String... rows) throws Exception {
        HTTPRequest req = new HTTPRequest();
        req.addItem("file", xls(rows));
        req.addItem("kwlx", kwlx);
        return SecureAccesser.commitRequest(88, 20, req);
    }

    private static void refused(ObjectFromServlet ofs, String why) {
        assertFalse(ofs.isSuccess());
        assertTrue(String.valueOf(ofs.getReturnedValue()), String.valueOf(ofs.getReturnedValue()).contains(why));
    }

    @Test
    public void countPlanFileIsRefusedWholeWhenALineIsWrong() throws Exception {
        // The counts before and after show that a refused file keeps no line at all.
        String n = field("SELECT COUNT(*) FROM cpPddMx");
        refused(importing("0", "wlbm", "P0001"), "须有栏位 cpbh");
        refused(importing("0", "cpbh", "P0001", "NOPE"), "第 3 行：零件 NOPE 不存在");
        refused(importing("1", "cpbh", "P0001"), "没有库存"); // no stock in virtual cells
        assertEquals(n, field("SELECT COUNT(*) FROM cpPddMx"));
        // No count sheet is left without detail lines, so a refusal does not keep a header row
        // either.
        assertEquals("0", field("SELECT COUNT(*) FROM cpPdd WHERE dh NOT IN(SELECT dh FROM cpPddMx)"));
    }

    @Test
    public void checkingAnInboundOrderReportsTheFinishedOrderLineToSap() throws Exception {
        sql("UPDATE sys_config SET dqz='1' WHERE ID_pzx='if.SapResponse'");
        sql("UPDATE barcodeInfo SET MAXNUMBER=2 WHERE barcode='BC0003'");
        Map<String, Object> d = new HashMap<String, Object>();
        d.put("djbh", "SAPT1");
        d.put("ysrq", "2026-03-02");
        d.put("lx", "1001");
        d.put("zt", "0");
        d.put("zl", "2");
        d.put("sflz", "1");
        d.put("rkck", "01");
        Map<String, String> line = new HashMap<String, String>();
        line.put("cpbh", "C1002");
        line.put("lpxx", "PJ02");
        line.put("orderno", "OD02");
        line.put("rksl", "2");
        line.put("zlzt", "2");
        d.put("mx", new Vector<Map<String, String>>(java.util.Arrays.asList(line)));
        // Action 1 creates the order from d and returns a map holding its new ysdh.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(2, 0, new Object[]{1, null, d});
        String ysdh = (String) ((Map<?, ?>) ofs.getReturnedValue()).get("ysdh");
        // Two instruction rows, 98001 and 98002, each with quantity 1 and barcodes BC0003-1 and
        // BC0003-2. They add up to the rksl of 2 and to the MAXNUMBER set above.
        for (int i = 1; i <= 2; i++) {
            sql("INSERT INTO cprkzl(zlbh,jlh,pzbh,ckmc,kwbh,tpbh,cpbh,lpxx,orderno,txm,sl,zlzt,zt)"
                    + " VALUES(?,?,?,'01','020101','TS9','C1002','PJ02','OD02',?,1,'2','2')", 98000 + i, 98000 + i, ysdh, "BC0003-" + i);
        }
        // The same map is sent to the check (action 5), which needs the order number.
        d.put("ysdh", ysdh);

        sql("UPDATE sys_config SET dqz='http://127.0.0.1:1/sap' WHERE ID_pzx='SapUrl'");
        assertFalse(SecureAccesser.commitRequest(2, 0, new Object[]{5, d}).isSuccess()); // SAP not reached: not checked
        // zt stays 0 when SAP cannot be reached.
        assertEquals("0", field("SELECT zt FROM cprkd WHERE ysdh=?", ysdh));

        sql("UPDATE sys_config SET dqz=? WHERE ID_pzx='SapUrl'", root + "/sap");
        ofs = SecureAccesser.commitRequest(2, 0, new Object[]{5, d});
        assertTrue(String.valueOf(ofs.getReturnedValue()), ofs.isSuccess());
        assertEquals("1", field("SELECT zt FROM cprkd WHERE ysdh=?", ysdh));
        // The posted JSON must carry the order line's orderno as BSTKD and its quantity as qty
        // "2".
        assertTrue(last(), last().matches("/sap \\{.*\"BSTKD\":\"OD02\".*\"qty\":\"2\".*"));
    }
}
