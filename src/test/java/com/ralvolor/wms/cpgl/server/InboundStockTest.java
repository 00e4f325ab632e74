/*
 * Checks inbound stock rules by calling server operations through SecureAccesser.commitRequest and
 * then reading the tables back with SQL. start registers five cells once before the tests. order
 * and instruction create an order with one line and a put-away instruction for it. The tests then
 * finish (100/6 action 5), cancel (100/6 action 7), modify, delete or check these records. After
 * each step they assert stock rows in cpkcxx, cell totals and holds in kwjbxx, and the states of
 * cprkd and cprkzl. All tests share one database and the T9xx cells, and several tests use T903.
 */
package com.ralvolor.wms.cpgl.server;

import static com.ralvolor.wms.TestServer.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.cpgl.data.Cprkzl;
import com.ralvolor.wms.cpgl.data.WlRkzlItem;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the inbound jobs rest on: stock after finishing and cancelling instructions of each table, and the refusals. */
public class InboundStockTest {

    /**
     * Runs once per class: it starts or joins the test server and sets sysadmin as the user for
     * every later commitRequest before any cell is inserted.
     */
    @BeforeClass
    public static void start() throws Exception {
        TestServer.get();
        SecureAccesser.setUser("sysadmin");
        cells("T901", "T902", "T903", "T904", "T905");
    }

    /** Cells of this test's own (ordinary rack cells of warehouse 01), apart from the stock other tests seed. */
    public static void cells(String... kwbh) throws Exception {
        for (String k : kwbh) {
            // Each cell starts with sfsd '0' and zsl 0, so later checks of '0' and of zsl totals
            // see only what these tests move.
            db().preparedUpdate("INSERT INTO kwjbxx(ckmc,kwbh,pai,lie,ceng,hdh,wmspai,sfyx,xnkw,sfsd,zsl,qysx,zlzt,"
                    + "托盘个数,sfwzzl,flagkzkw) VALUES('01',?,9,9,1,1,9,'1','0','0',0,'A','2',0,'F','0')", k, true);
        }
    }

    private static String field(String sql, Object... params) throws Exception {
        // Objects.toString with a null default keeps a missing row or a NULL SUM as null, which
        // the assertNull checks rely on.
        return java.util.Objects.toString(TestServer.field(sql, params), null);
    }

    private static double num(String sql, Object... params) throws Exception {
        String v = field(sql, params);
        // A null field counts as 0. For example, a stock SUM read back as "30.000" parses to 30.0
        // for the delta-0 assertEquals.
        return v == null ? 0 : Double.parseDouble(v);
    }

    /**
     * catalog/opr pick the server operation. These tests use 2/0, 2/2, 2/8, 2/10 and 100/6, and
     * the first element of arg picks the action within it.
     */
    private static ObjectFromServlet call(int catalog, int opr, Object arg) {
        return SecureAccesser.commitRequest(catalog, opr, arg);
    }

    private static void ok(ObjectFromServlet ofs) {
        // The server's returned value is used as the failure message, so a failed call shows its
        // own reason.
        assertTrue(String.valueOf(ofs.getReturnedValue()), ofs.isSuccess());
    }

    private static void refused(ObjectFromServlet ofs, String why) {
        assertFalse(ofs.isSuccess());
        // A refusal passes only if the call failed and its returned text contains why as a
        // substring.
        assertTrue(String.valueOf(ofs.getReturnedValue()), String.valueOf(ofs.getReturnedValue()).contains(why));
    }

    /** An order of type lx (2/0 add) with one line of qty of the product; returns its number. */
    public static String order(String lx, String cpbh, String qty) throws Exception {
        Map<String, Object> d = new HashMap<String, Object>();
        // nanoTime keeps djbh distinct across the many orders created in one run.
        d.put("djbh", "T" + System.nanoTime());
        d.put("ysrq", "2026-01-05");
        d.put("zt", "0");
        d.put("lx", lx);
        d.put("zl", "2");
        d.put("sflz", "1");
        d.put("rkck", "01");
        Vector<Map<String, String>> mx = new Vector<Map<String, String>>();
        Map<String, String> line = new HashMap<String, String>();
        line.put("cpbh", cpbh);
        line.put("rksl", qty);
        line.put("zlzt", "2");
        mx.add(line);
        d.put("mx", mx);
        // Action 1 of 2/0 adds the order. The tests call the same operation with 3 to delete, 5 to
        // check and -5 to uncheck.
        ObjectFromServlet ofs = call(2, 0, new Object[]{1, null, d});
        ok(ofs);
        // The order number the tests use is the ysdh that the server sends back in its result map,
        // not the djbh sent in.
        return (String) ((Map<?, ?>) ofs.getReturnedValue()).get("ysdh");
    }

    /** An instruction (2/10) putting qty of the order's line on pallet tpbh into cell kwbh; returns its zlbh. */
    public static String instruction(String ysdh, String kwbh, String tpbh, String qty) throws Exception {
        WlRkzlItem it = new WlRkzlItem();
        it.ckdm = "01";
        it.kwbh = kwbh;
        it.tpbh = tpbh;
        it.pzbh = ysdh;
        // Each order has one line, so these single-field lookups read that line's mxbh and cpbh.
        it.mxbh = field("SELECT mxbh FROM cprkdmx WHERE ysdh=?", ysdh);
        it.cpbh = field("SELECT cpbh FROM cprkdmx WHERE ysdh=?", ysdh);
        it.sl = qty;
        it.zlzt = "2";
        it.txm = "";
        // 2/10 takes an array of items, the table name and the user. Its returned value, as a
        // string, is the zlbh of the new instruction.
        ObjectFromServlet ofs = call(2, 10, new Object[]{new WlRkzlItem[]{it}, "cprkzl", "sysadmin"});
        ok(ofs);
        return ofs.getReturnedValue().toString();
    }

    @Test
    public void finishingPutsTheStockInAndClosesTheOrderCancellingTakesItOut() throws Exception {
        String ysdh = order("1001", "P0001", "30");
        String zlbh = instruction(ysdh, "T901", "TP901", "30");
        // wapsl 0 shows that the whole 30 is now covered by the instruction.
        assertEquals(0, num("SELECT wapsl FROM cpRkdMx_v WHERE ysdh=?", ysdh), 0);
        assertEquals(zlbh + " 1", field("SELECT sfsd+' '+suolx FROM kwjbxx WHERE kwbh='T901'")); // held for the pending instruction

        // Action 5 of 100/6 finishes each zlbh listed for table cprkzl.
        ok(call(100, 6, new Object[]{5, new Object[]{zlbh}, "cprkzl"}));
        assertEquals(30, num("SELECT SUM(sl) FROM cpkcxx WHERE kwbh='T901' AND tpbh='TP901' AND cpbh='P0001'"), 0);
        assertEquals(30, num("SELECT zsl FROM kwjbxx WHERE kwbh='T901'"), 0);
        assertEquals("TP901", field("SELECT tpbh FROM kwjbxx WHERE kwbh='T901'"));
        assertEquals("1", field("SELECT zt FROM cprkd WHERE ysdh=?", ysdh));
        assertEquals("0", field("SELECT sfsd FROM kwjbxx WHERE kwbh='T901'"));

        // a finished instruction of a closed order can be neither changed nor finished twice
        Cprkzl old = new Cprkzl();
        old.setZlbh(zlbh);
        old.pzbh = ysdh;
        old.kwbh = "T901";
        Cprkzl nw = new Cprkzl();
        nw.kwbh = "010102";
        refused(call(2, 2, new Object[]{2, old, nw}), "未审核");
        // A second finish succeeds yet adds nothing: the pallet still holds 30.
        ok(call(100, 6, new Object[]{5, new Object[]{zlbh}, "cprkzl"}));
        assertEquals(30, num("SELECT SUM(sl) FROM cpkcxx WHERE tpbh='TP901'"), 0);

        // Cancelling (action 7) is keyed by the instruction's jlh, not its zlbh.
        String jlh = field("SELECT jlh FROM cprkzl WHERE zlbh=?", zlbh);
        ok(call(100, 6, new Object[]{7, new Object[]{jlh}, "cprkzl"}));
        // Once the stock rows are gone, SUM over no rows gives NULL, so this uses assertNull
        // rather than comparing with 0.
        assertNull(field("SELECT SUM(sl) FROM cpkcxx WHERE tpbh='TP901'"));
        assertEquals(0, num("SELECT zsl FROM kwjbxx WHERE kwbh='T901'"), 0);
        assertNull(field("SELECT tpbh FROM kwjbxx WHERE kwbh='T901'"));
        assertEquals("0", field("SELECT zt FROM cprkd WHERE ysdh=?", ysdh));
        assertEquals("0", field("SELECT zt FROM cprkzl WHERE zlbh=?", zlbh));
        // After a cancel the instruction is pending again, so its zlbh holds T901 once more.
        assertEquals(zlbh, field("SELECT sfsd FROM kwjbxx WHERE kwbh='T901'"));
        refused(call(100, 6, new Object[]{7, new Object[]{jlh}, "cprkzl"}), "尚未完成");
        // the pending instruction moved to another cell (2/2 modify) takes that cell's stock count
        db().preparedUpdate("UPDATE kwjbxx SET zsl=7 WHERE kwbh='T903'", null, true);
        nw.kwbh = "T903";
        nw.tpbh = "TP901";
        // nw carries only the changed kwbh and tpbh. old identifies the instruction by zlbh, pzbh
        // and kwbh.
        ok(call(2, 2, new Object[]{2, old, nw}));
        assertEquals("T903", field("SELECT kwbh FROM cprkzl WHERE zlbh=?", zlbh));
        assertEquals(7, num("SELECT ykcs FROM cprkzl WHERE zlbh=?", zlbh), 0);

        // the order with an instruction is not deleted; without it, it is
        Map<String, Object> d = new HashMap<String, Object>();
        d.put("ysdh", ysdh);
        d.put("lx", "1001");
        refused(call(2, 0, new Object[]{3, d}), "请先删除指令");
        // Action 3 of 2/2 with a null new record deletes the instruction described by old.
        ok(call(2, 2, new Object[]{3, old, null}));
        assertEquals("0", field("SELECT sfsd FROM kwjbxx WHERE kwbh='T901'")); // a deleted instruction frees its cell
        ok(call(2, 0, new Object[]{3, d}));
        assertNull(field("SELECT ysdh FROM cprkd WHERE ysdh=?", ysdh));
        assertNull(field("SELECT mxbh FROM cprkdmx WHERE ysdh=?", ysdh));
    }

    @Test
    public void checkAndUncheckRefuseTheWrongState() throws Exception {
        String ysdh = order("1001", "P0002", "10");
        Map<String, Object> d = new HashMap<String, Object>();
        d.put("ysdh", ysdh);
        d.put("lx", "1001");
        // Unchecking before any check is refused. Action -5 passes a third, null element.
        refused(call(2, 0, new Object[]{-5, d, null}), "尚未审核");
        ok(call(2, 0, new Object[]{5, d}));
        assertEquals("1", field("SELECT zt FROM cprkd WHERE ysdh=?", ysdh));
        // Once the order is checked, both a second check and a delete are refused.
        refused(call(2, 0, new Object[]{5, d}), "已审核");
        refused(call(2, 0, new Object[]{3, d}), "已审核");
        ok(call(2, 0, new Object[]{-5, d, null}));
        assertEquals("0", field("SELECT zt FROM cprkd WHERE ysdh=?", ysdh));
    }

    @Test
    public void cancelIsRefusedOnceTheGoodsLeftAndOutboundRefusesAShortage() throws Exception {
        // Four units of C1001 are finished onto TP902 in T902, which becomes the stock for the
        // outbound and transfer steps.
        String ysdh = order("1001", "C1001", "4");
        String zlbh = instruction(ysdh, "T902", "TP902", "4");
        ok(call(100, 6, new Object[]{5, new Object[]{zlbh}, "cprkzl"}));

        // outbound (ckzl) takes stock out, refusing more than the cell holds
        db().preparedUpdate("INSERT INTO ckzl(jlh,zlbh,ckmc,kwbh,tpbh,cpbh,sl,zt) VALUES(1,?,?,?,?,?,?,'0')",
                new Object[]{9101, "01", "T902", "TP902", "C1001", 9}, true);
        // suolx is 2 for an outbound hold, while a pending inbound instruction shows 1.
        assertEquals("9101 2", field("SELECT sfsd+' '+suolx FROM kwjbxx WHERE kwbh='T902'")); // held for taking out
        refused(call(100, 6, new Object[]{5, new Object[]{"9101"}, "ckzl"}), "库存不足");
        // With sl lowered to 3 the outbound succeeds, leaving 4 - 3 = 1 unit in the cell.
        db().preparedUpdate("UPDATE ckzl SET sl=3 WHERE zlbh=9101", null, true);
        ok(call(100, 6, new Object[]{5, new Object[]{"9101"}, "ckzl"}));
        assertEquals(1, num("SELECT SUM(sl) FROM cpkcxx WHERE tpbh='TP902'"), 0);
        assertEquals(1, num("SELECT zsl FROM kwjbxx WHERE kwbh='T902'"), 0);

        String jlh = field("SELECT jlh FROM cprkzl WHERE zlbh=?", zlbh);
        // With goods already taken out, cancelling is refused and the instruction keeps zt '2'.
        refused(call(100, 6, new Object[]{7, new Object[]{jlh}, "cprkzl"}), "已出库或移走");
        assertEquals("2", field("SELECT zt FROM cprkzl WHERE zlbh=?", zlbh));

        // a transfer (cpzkzl) moves the pallet with its goods (its line) from cell to cell
        db().preparedUpdate("INSERT INTO cpzkzl(zlbh,zcck,zckw,zctp,zrck,zrkw,zt) VALUES(9102,'01','T902','TP902','01','T903','0')",
                null, true);
        db().preparedUpdate("INSERT INTO cpZkzlMX(zlbh,CPBH,SL) VALUES(9102,'C1001','1')", null, true);
        // The transfer header and its one line of 1 unit are finished together under the table
        // name cpZkzl.
        ok(call(100, 6, new Object[]{5, new Object[]{"9102"}, "cpZkzl"}));
        assertEquals("T903", field("SELECT kwbh FROM cpkcxx WHERE tpbh='TP902'"));
        assertNull(field("SELECT tpbh FROM kwjbxx WHERE kwbh='T902'"));
        assertEquals("TP902", field("SELECT tpbh FROM kwjbxx WHERE kwbh='T903'"));
        assertEquals(1, num("SELECT zsl FROM kwjbxx WHERE kwbh='T903'"), 0);

        // an empty pallet (qtzl lx 1) is stored into a cell, and cancelling takes it out again
        db().preparedUpdate("INSERT INTO qtzl(zlbh,lx,ckdm,kwbh,tpbh,sl,zt) VALUES(9103,1,'01','T904','TP903',3,'0')", null, true);
        ok(call(100, 6, new Object[]{5, new Object[]{"9103"}, "qtzl"}));
        assertEquals("TP903", field("SELECT tpbh FROM kwjbxx WHERE kwbh='T904'"));
        assertEquals(3, num("SELECT 托盘个数 FROM kwjbxx WHERE kwbh='T904'"), 0);
        ok(call(100, 6, new Object[]{7, new Object[]{"9103"}, "qtzl"}));
        assertNull(field("SELECT tpbh FROM kwjbxx WHERE kwbh='T904'"));
    }

    @Test
    public void manualArrangementPutsTheLineOntoAStockPalletOnce() throws Exception {
        String ysdh = order("1001", "P0001", "10");
        Cprkzl one = new Cprkzl();
        one.pzbh = ysdh;
        one.mxbh = field("SELECT mxbh FROM cprkdmx WHERE ysdh=?", ysdh);
        // A stock pallet of 300 P0001 is seeded in T905. Its jlh 9901 is what the arranged row
        // points at.
        db().preparedUpdate("INSERT INTO cpkcxx(jlh,ckmc,kwbh,tpbh,cpbh,sl,zlzt) VALUES(9901,'01','T905','TPS05','P0001',300,'2')", null, true);
        one.jlh = "9901";
        java.util.List<Cprkzl> rows = new java.util.ArrayList<Cprkzl>();
        rows.add(one);
        // 2/8 takes a list of Cprkzl rows. Each row names the order line by pzbh/mxbh and the
        // stock row by jlh.
        ok(call(2, 8, rows));
        // The new instruction goes to the stock row's cell and pallet for the whole 10. CAST shows
        // the stored sl with three decimals.
        assertEquals("T905 TPS05 10.000", field("SELECT kwbh+' '+tpbh+' '+CAST(sl AS VARCHAR) FROM cprkzl WHERE pzbh=?", ysdh));
        assertEquals(0, num("SELECT wapsl FROM cpRkdMx_v WHERE ysdh=?", ysdh), 0);
        // Arranging again is refused because the line has nothing left unarranged.
        refused(call(2, 8, rows), "没有未安排的数量");
    }
}
