package com.ralvolor.wms.stock.client;

import static com.ralvolor.wms.TestServer.answering;
import static com.ralvolor.wms.TestServer.db;
import static com.ralvolor.wms.TestServer.get;
import static com.ralvolor.wms.TestServer.open;
import static com.ralvolor.wms.TestServer.request;
import static com.ralvolor.wms.TestServer.row;
import static com.ralvolor.wms.TestServer.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wcs.sdk.http.WcsHttpClient;
import com.ralvolor.wcs.standin.WcsStandIn;
import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.stock.data.PddMx;
import com.ralvolor.wms.stock.data.Qtzl;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.util.SerialNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Warehouse operations: empty pallets through the WCS, stock counts, quality-status slips, pallets, labels. */
public class StockOpsTest {
    /**
     * Shared by every test. It is started once in login and then queried with task and finish for
     * the instructions of any test.
     */
    private static WcsStandIn wcs;

    @BeforeClass
    public static void login() throws Exception {
        TestServer.signIn("sysadmin", "admin");
        wcs = new WcsStandIn(TestServer.get().getServletRoot());
        String url = wcs.start(0); // the server's setting pointed at the stand-in
        // RemoteAccesser requests of service 99 and the HTTP client both go to this URL, so every
        // instruction sent to the WCS lands in wcs.
        RemoteAccesser.setServiceURL(99, url);
        WcsHttpClient.setServerUrl(url);
    }

    @After
    public void closeWindows() {
        TestServer.disposeWindows();
    }

    private static String field(String sql, Object... params) throws Exception {
        // Objects.toString with a null default keeps a missing row or a NULL column as null, so
        // assertNull works. String.valueOf would give the text "null" instead.
        return java.util.Objects.toString(TestServer.field(sql, params), null);
    }

    private static void sql(String sql, Object... params) throws Exception {
        db().preparedUpdate(sql, params, true);
    }

    /** Runs r, answering each box it shows with OK and text typed into an input box. */
    private static void typing(Runnable r, final String text) throws Exception {
        // r runs on its own thread so that its modal dialogs block only that thread while this one
        // answers them. The loop polls every 50 ms until r ends, so a dialog that is never
        // answered, such as one without a JOptionPane, keeps it waiting for good.
        Thread t = new Thread(r);
        t.start();
        while (t.isAlive()) {
            for (final javax.swing.JDialog d : TestServer.windows(javax.swing.JDialog.class)) {
                final List<JOptionPane> o = TestServer.find(d.getContentPane(), JOptionPane.class);
                // Only showing dialogs are answered. Hiding each one after setting its value lets
                // the blocked call in r return and keeps the dialog from being answered twice.
                if (!o.isEmpty() && d.isShowing()) {
                    // The input value, the value and the visibility are changed on the event
                    // thread, where Swing components must be changed.
                    javax.swing.SwingUtilities.invokeAndWait(() -> {
                        o.get(0).setInputValue(text);
                        o.get(0).setValue(JOptionPane.OK_OPTION);
                        d.setVisible(false);
                    });
                }
            }
            Thread.sleep(50);
        }
    }

    /** An empty cell of warehouse 01 of the test's own (line 09, crane 1). */
    private static void cell(String kwbh) throws Exception {
        // kwbh is read as six digits: characters 2 to 3 give lie and the rest give ceng, so 090312
        // becomes lie 3 and ceng 12. pai and wmspai are always 9. The cell starts with zsl 0, no
        // pallets and sfsd '0', the value a freed cell returns to in the pallet test.
        sql("INSERT INTO kwjbxx(ckmc,kwbh,pai,lie,ceng,hdh,wmspai,sfyx,xnkw,sfsd,zsl,qysx,zlzt,kfwpcd,kfwpgd,kfwpzl,托盘个数,sfwzzl)"
                + " VALUES('01',?,9,?,?,1,9,'1','0','0',0,'A','2',1000,1500,1000,0,'F')",
                kwbh, Integer.parseInt(kwbh.substring(2, 4)), Integer.parseInt(kwbh.substring(4)));
    }

    /** A stock record: jlh, cell, pallet, product, lot, quality status, quantity. */
    private static void stock(int jlh, String kwbh, String tpbh, String cpbh, String lpxx, String zlzt, int sl) throws Exception {
        // The cell is created only when missing, so several records can share one cell. Each call
        // then adds its sl to the cell's zsl and makes its pallet the cell's pallet, so 10 and 5
        // in 090102 give a zsl of 15.
        if (field("SELECT kwbh FROM kwjbxx WHERE kwbh=?", kwbh) == null) {
            cell(kwbh);
        }
        sql("INSERT INTO cpkcxx(jlh,ckmc,kwbh,tpbh,cpbh,lpxx,zlzt,sl,rksj) VALUES(?,'01',?,?,?,?,?,?,GETDATE())",
                jlh, kwbh, tpbh, cpbh, lpxx, zlzt, sl);
        sql("UPDATE kwjbxx SET zsl=zsl+?,tpbh=?,托盘个数=1,sfwzzl='F' WHERE kwbh=?", sl, tpbh, kwbh);
    }

    // ------------------------------------------------------------------ empty pallets and the WCS

    @Test
    public void anEmptyPalletGoesInThroughTheWcsAndABusyPalletIsRefused() throws Exception {
        cell("090101");
        final KtpCrkPane p = TestServer.openInFrame(new KtpCrkPane()); // in a frame: its 取出/送入 actions made
        Qtzl q = new Qtzl();
        q.ckdm = "01";
        q.kwbh = "090101";
        q.tpbh = "KT0001";
        q.sl = "3";
        q.ykcs = "0";
        q.lx = "1";
        q.czr = "sysadmin";
        List<Qtzl> l = new ArrayList<Qtzl>();
        l.add(q);
        // Request 1 makes an instruction for the pallet. Sending the same list again is refused
        // because KT0001 already has one.
        assertTrue(request(p, 1, new Object[]{l}));
        assertFalse("one task a pallet", request(p, 1, new Object[]{l}));
        p.loadData(null);
        int r = row(p, "tpbh", "KT0001");
        assertEquals("0", p.getValueAt(r, "zt"));
        // zlbh ties the screen row to its qtzl row and to the task wcs records.
        final int zlbh = Integer.parseInt(String.valueOf(p.getValueAt(r, "zlbh")));
        select(p, r);
        final Action store = (Action) get(p, "actionStore");
        answering(new Runnable() {
            public void run() {
                p.executeSelectedInst(store);
            }
        }, JOptionPane.OK_OPTION);
        assertEquals("1", field("SELECT zt FROM qtzl WHERE zlbh=?", zlbh));
        WcsStandIn.Task t = wcs.task(zlbh);
        assertEquals("qtzl.zt.入库", t.type);
        assertEquals("090101", t.to);
        // the cell's latest instruction, as the WCS answers a device (99/38)
        assertEquals(zlbh, ((com.solrinix.stock.Instruction) RemoteAccesser.commitRequest(99, 38, "090101").getReturnedValue()).getNo());
        // finish reports the task done as the WCS would. "OK: null" is the answer the test expects
        // for a report with no extra data.
        assertEquals("OK: null", wcs.finish(zlbh, null, null));
        assertEquals("2", field("SELECT zt FROM qtzl WHERE zlbh=?", zlbh));
        assertEquals("KT0001", field("SELECT tpbh FROM kwjbxx WHERE kwbh='090101'"));
        // The cell's pallet count becomes 3, taken from q.sl.
        assertEquals("3", field("SELECT 托盘个数 FROM kwjbxx WHERE kwbh='090101'"));
        p.query(new com.solrinix.swing.query.QueryEvent("zlbh=" + zlbh));
        select(p, 0);
        assertEquals("[只能删除未完成的指令]", answering(() -> p.doDelete(), JOptionPane.OK_OPTION).toString());
        assertEquals("2", field("SELECT zt FROM qtzl WHERE zlbh=?", zlbh)); // a finished instruction stays
        // 1 of the 3 retrieved (lx 0, ykcs the cell's count): the cell keeps the other 2
        q.lx = "0";
        q.sl = "1";
        q.ykcs = "3";
        assertTrue(request(p, 1, new Object[]{l}));
        p.loadData(null);
        select(p, row(p, "lx", "0"));
        final Action retrieve = (Action) get(p, "actionRetrieve");
        // The retrieve action needs an installed entrance, entrance 1 here, as login would set it.
        com.ralvolor.wms.AppContext.installAvailableEntrances(new com.ralvolor.wms.Entrance[]{new com.ralvolor.wms.Entrance("1")}); // as at login
        answering(new Runnable() {
            public void run() {
                p.executeSelectedInst(retrieve);
            }
        }, JOptionPane.OK_OPTION);
        // The retrieval is a new qtzl row, so its zlbh is looked up by lx 0 and cell.
        assertEquals("OK: null", wcs.finish(Integer.parseInt(field("SELECT zlbh FROM qtzl WHERE lx=0 AND kwbh='090101'")), null, null));
        // The 3 pallets minus the 1 retrieved leave 2.
        assertEquals("2", field("SELECT 托盘个数 FROM kwjbxx WHERE kwbh='090101'"));
        // With pallets left in it, the cell still appears in the KtpQurey list.
        assertTrue("an empty-pallet cell", row(open(new KtpQurey()), "kwbh", "090101") >= 0);
    }

    // ------------------------------------------------------------------ stock counts

    @Test
    public void aStockCountIsMadeRecordedAndFinishedOnce() throws Exception {
        // quality status 0: the first choice of the cell filter the count asks for
        stock(101, "090102", "TP0101", "P0001", "L1", "0", 10);
        stock(102, "090102", "TP0101", "P0002", "L1", "0", 5);
        stock(103, "090103", "TP0103", "P0001", "L1", "0", 4);
        final CpPddPane p = open(new CpPddPane());
        final EditPaneRoot add = TestServer.pane(p, "IUPane");
        TestServer.init(add, null);
        ((JComboBox) get(add, "cbCkdm")).setSelectedItem("01");
        final JButton load = (JButton) get(add, "cmdLoad");
        // Load fills the count's lines from the stock of warehouse 01, and its question is
        // answered with OK.
        answering(new Runnable() {
            public void run() {
                load.doClick();
            }
        }, JOptionPane.OK_OPTION);
        final boolean[] ok = new boolean[1];
        answering(new Runnable() {
            public void run() {
                ok[0] = add.save(new JButton());
            }
        }, JOptionPane.OK_OPTION);
        assertTrue(ok[0]);
        // The new count is taken as the highest dh, so no other count may be made while this test
        // runs.
        String dh = field("SELECT MAX(dh) FROM cpPdd");
        // Both stock records of 090102 became lines of the count.
        assertEquals("2", field("SELECT COUNT(*) FROM cpPddMx WHERE dh=? AND kwbh='090102'", dh));
        // open orders' lines numbered 1 (the serials past it): the count's lines take numbers of the serials, not 1, 2, ...
        SerialNumber.getSerialNumber("cprkmxbh");
        SerialNumber.getSerialNumber("ckmxbh");
        sql("INSERT INTO cprkdmx(ysdh,mxbh,cpbh,rksl) VALUES('R101',1,'P0001',1)");
        sql("INSERT INTO ckdmx(ckdh,mxbh,cpbh,shsl) VALUES('C101',1,'P0001',1)");
        // counted: P0001 8 (2 short), P0002 0, P0001 in 090103 6 (2 over)
        for (Object[] c : new Object[][]{{101, "8", "090102"}, {102, "0", "090102"}, {103, "6", "090103"}}) {
            PddMx m = new PddMx();
            m.jlh = c[0];
            m.kwbh = (String) c[2];
            m.wzdm = "P";
            m.setSjsl((String) c[1]);
            assertTrue(SecureAccesser.commitRequest(100, 15, new Object[]{dh, m}).isSuccess());
        }
        p.loadData(null);
        select(p, row(p, "dh", dh));
        // the counted pallets are taken out through the WCS (100/2 on cpPddMx), one task a cell with its own pallet
        final CpPddMxPane mx = p.getMx();
        // Rows 1 and 2 span both cells. The assertions below find the task of jlh 103 carrying
        // TP0103 and the task with the lowest zlbh carrying TP0101.
        mx.getMainTable().setRowSelectionInterval(1, 2); // the second row of 090102 and the one of 090103
        final Action out = (Action) get(mx, "actionRetrieve");
        answering(new Runnable() {
            public void run() {
                mx.executeSelectedInst(out);
            }
        }, JOptionPane.OK_OPTION);
        assertEquals("TP0103", wcs.task(Integer.parseInt(field("SELECT zlbh FROM cpPddMx WHERE dh=? AND jlh=103", dh))).container);
        // The lowest zlbh of the count is the task of 090102, as its container TP0101 confirms.
        int zlbh = Integer.parseInt(field("SELECT MIN(zlbh) FROM cpPddMx WHERE dh=?", dh));
        assertEquals("cpPddMx.qczt.拣选出库", wcs.task(zlbh).type);
        assertEquals("TP0101", wcs.task(zlbh).container);
        assertEquals("OK: null", wcs.finish(zlbh, null, null));
        // After finish, the lines of that task have qczt 2.
        assertEquals("2", field("SELECT MIN(qczt) FROM cpPddMx WHERE dh=? AND zlbh=?", dh, zlbh));
        // Finishing is confirmed with YES and adjusts stock by the counts. jlh 101 goes from 10 to
        // 8, jlh 102, counted at 0, disappears, and the zsl of 090102 drops from 15 to 8.
        answering(new Runnable() {
            public void run() {
                p.clickButton(MainPaneRoot.CMD_FINISH);
            }
        }, JOptionPane.YES_OPTION);
        assertEquals("1", field("SELECT sftz FROM cpPdd WHERE dh=?", dh));
        assertEquals(8, (int) Double.parseDouble(field("SELECT sl FROM cpkcxx WHERE jlh=101")));
        assertNull(field("SELECT sl FROM cpkcxx WHERE jlh=102"));
        assertEquals(8, (int) Double.parseDouble(field("SELECT zsl FROM kwjbxx WHERE kwbh='090102'")));
        // The rows are ordered by cpbh and filed under appendix1 PD plus dh. The 2 over of P0001
        // in 090103 shows cksl 0, and the shortfalls show 2.000 of P0001 and 5.000 of P0002.
        assertEquals("盘盈入库 P0001 0,盘亏出库 P0001 2.000,盘亏出库 P0002 5.000", field("SELECT LISTAGG(yy||' '||cpbh||' '||cksl,',') WITHIN GROUP (ORDER BY cpbh) FROM rpt_ckbgz WHERE appendix1=?", "PD" + dh));
        // the count's lines (1 over, 2 short) share no number with another order's line
        assertEquals("1 0", field("SELECT COUNT(m.mxbh)||' '||COUNT(o.mxbh) FROM cprkdmx m LEFT JOIN cprkdmx o ON o.mxbh=m.mxbh AND o.ysdh<>m.ysdh WHERE m.ysdh=?", "PD" + dh));
        // The self-join counts the count's lines and any line of another order with the same mxbh.
        // That gives one inbound line and two outbound lines, none sharing mxbh 1 with the R101
        // and C101 lines above.
        assertEquals("2 0", field("SELECT COUNT(m.mxbh)||' '||COUNT(o.mxbh) FROM ckdmx m LEFT JOIN ckdmx o ON o.mxbh=m.mxbh AND o.ckdh<>m.ckdh WHERE m.ckdh=?", "PD" + dh));
        // Request 5 finishes the count. A second call on the finished count returns false.
        assertFalse("finished once", request(p, 5, new Object[]{dh, null}));
    }

    /** 取出 of a cell sent before and a new one: the new cell's pallet goes out under a number of its own. */
    @Test
    public void aCountSendsEachSelectedCellUnderItsOwnNumber() throws Exception {
        stock(111, "090111", "TP0111", "P0001", "L1", "0", 3);
        stock(112, "090112", "TP0112", "P0001", "L1", "0", 3);
        sql("INSERT INTO cpPdd(dh,rq,ckmc,yhm) VALUES('PD9',GETDATE(),'01','sysadmin')");
        // The count is made straight in the tables, with one line per stock record and ykcs set to
        // its recorded quantity.
        sql("INSERT INTO cpPddMx(dh,jlh,kwbh,tpbh,cpbh,ykcs) SELECT 'PD9',jlh,kwbh,tpbh,cpbh,sl FROM cpkcxx WHERE jlh IN (111,112)");
        final CpPddPane p = open(new CpPddPane());
        select(p, row(p, "dh", "PD9"));
        final CpPddMxPane mx = p.getMx();
        final Action out = (Action) get(mx, "actionRetrieve");
        select(mx, 0);
        answering(() -> mx.executeSelectedInst(out), JOptionPane.OK_OPTION);
        // Sending row 0 a second time together with row 1 must still give jlh 112 a zlbh of its
        // own, distinct from the one jlh 111 got.
        select(mx, 0, 1); // the first cell once more, with the second
        answering(() -> mx.executeSelectedInst(out), JOptionPane.OK_OPTION);
        int first = Integer.parseInt(field("SELECT zlbh FROM cpPddMx WHERE jlh=111"));
        int second = Integer.parseInt(field("SELECT zlbh FROM cpPddMx WHERE jlh=112"));
        assertTrue(first != second);
        assertEquals("TP0111", wcs.task(first).container);
        assertEquals("TP0112", wcs.task(second).container);
    }

    // ------------------------------------------------------------------ quality-status slips

    @Test
    public void aQualitySlipConvertsStockSplittingARecordAndShortStockIsRefused() throws Exception {
        stock(201, "090201", "TP0201", "C1001", "B7", "0", 6);
        ZlztZhdPane p = open(new ZlztZhdPane());
        Map d = new HashMap();
        d.put("cpbh", "C1001");
        d.put("lpxx", "B7");
        d.put("yzlzt", "0");
        d.put("xzlzt", "2");
        d.put("zhsl", "4");
        d.put("yhm", "sysadmin");
        d.put("shzt", "0");
        // Request 1 saves a slip converting 4 of C1001, lot B7, from status 0 to 2, with shzt 0.
        assertTrue(request(p, 1, new Object[]{d}));
        String zhdh = field("SELECT MAX(zhdh) FROM zlztzhd");
        Map big = new HashMap(d);
        big.put("zhsl", "9");
        // A second slip for 9, more than the 6 in stock, is still accepted when saved.
        assertTrue(request(p, 1, new Object[]{big}));
        String zhdh2 = field("SELECT MAX(zhdh) FROM zlztzhd WHERE zhdh<>?", zhdh);
        Map check = new HashMap();
        check.put("zhdh", zhdh);
        check.put("yhm", "sysadmin");
        // Request 5 checks the first slip, setting shzt to 1 and moving the quantity.
        assertTrue(request(p, 5, new Object[]{check}));
        assertEquals("1", field("SELECT shzt FROM zlztzhd WHERE zhdh=?", zhdh));
        // The original record keeps 6 minus 4, which is 2. The 4 sit in a status-2 record in the
        // same cell, hence the SUM.
        assertEquals(2, (int) Double.parseDouble(field("SELECT sl FROM cpkcxx WHERE jlh=201")));
        assertEquals(4, (int) Double.parseDouble(field("SELECT SUM(sl) FROM cpkcxx WHERE cpbh='C1001' AND zlzt='2' AND kwbh='090201'")));
        check.put("zhdh", zhdh2);
        // Only 2 of status 0 remain, fewer than 9, so checking the second slip fails and leaves
        // its shzt at 0.
        assertFalse("short stock", request(p, 5, new Object[]{check}));
        assertEquals("0", field("SELECT shzt FROM zlztzhd WHERE zhdh=?", zhdh2));
        // The double-brace map copies check and puts the first slip's zhdh back, so request 3
        // targets the checked slip and is refused.
        assertFalse("checked slips stay", request(p, 3, new Object[]{new HashMap(check) {{ put("zhdh", zhdh); }}}));
    }

    // ------------------------------------------------------------------ transfer instructions

    @Test
    public void aWholePalletTransferIsMadeOnceAndMovesTheStockWhenFinished() throws Exception {
        stock(301, "090202", "TP0301", "P0001", "L3", "2", 7);
        cell("090301");
        cell("090302");
        // the WCS asks for it (100/30: source instruction, from, to, user)
        ObjectFromServlet ofs = SecureAccesser.commitRequest(100, 30, new Object[]{null, "090202", "090301", "sysadmin"});
        assertTrue(String.valueOf(ofs.getReturnedValue()), ofs.isSuccess());
        com.solrinix.stock.Instruction inst = (com.solrinix.stock.Instruction) ofs.getReturnedValue();
        assertEquals("TP0301", inst.getCarrier());
        // The instruction gets exactly one cpZkzlMX line, for the single stock record of 090202.
        assertEquals("1", field("SELECT COUNT(*) FROM cpZkzlMX WHERE zlbh=?", inst.getNo()));
        // A second request for the same source cell returns no instruction while the first is
        // pending.
        ofs = SecureAccesser.commitRequest(100, 30, new Object[]{null, "090202", "090302", "sysadmin"});
        assertNull("the pallet already moves", ofs.getReturnedValue());
        final CpZkzlPane p = open(new CpZkzlPane());
        // loadOutCells with the filter xnkw=0 offers 090202 as a source cell.
        assertTrue("the stocked cell is offered", p.loadOutCells("01", null, "xnkw=0").toString().contains("090202"));
        select(p, row(p, "zlbh", inst.getNo()));
        final Action in = (Action) get(p, "actionStoreZrtp");
        com.ralvolor.wms.AppContext.installAvailableEntrances(new com.ralvolor.wms.Entrance[]{new com.ralvolor.wms.Entrance("1")});
        answering(new Runnable() {
            public void run() {
                p.executeSelectedInst(in);
            }
        }, JOptionPane.OK_OPTION);
        // After the store action the task carries the pallet. Finishing it sets zt 2 and wcsj and
        // moves record 301 to 090301.
        assertEquals("TP0301", wcs.task(inst.getNo()).container);
        assertEquals("OK: null", wcs.finish(inst.getNo(), null, null));
        assertEquals("2", field("SELECT zt FROM cpzkzl WHERE zlbh=?", inst.getNo()));
        assertNotNull(field("SELECT wcsj FROM cpzkzl WHERE zlbh=?", inst.getNo()));
        assertEquals("090301", field("SELECT kwbh FROM cpkcxx WHERE jlh=301"));
    }

    /** 150 of 400 go from cell to cell as the transfer's line says, and come back when it is undone; neither cell holds empty pallets. */
    @Test
    public void aTransferMovesWhatItsLinesSay() throws Exception {
        stock(311, "090311", "TP0311", "P0002", "L31", "2", 400);
        cell("090312");
        final CpZkzlPane p = open(new CpZkzlPane());
        final EditPaneRoot add = TestServer.init(TestServer.pane(p, "InsertPane"), null);
        ((CellSelectorComp) get(add, "cbZckw")).setCellNo("090311");
        ((CellSelector) add).notifySelectedCell(false, java.util.Arrays.asList("090311"), null);
        ((CellSelectorComp) get(add, "cbZrkw")).setCellNo("090312");
        // The source cell is set through both the combo and notifySelectedCell before kcmx is
        // edited. Row 0 of kcmx then gets the quantity 150 to move.
        KwmxPane kcmx = get(add, "kcmx");
        kcmx.getMainTableModel().setValueAt("150", 0, kcmx.findColumn("sl"));
        final boolean[] ok = new boolean[1];
        answering(() -> ok[0] = add.save(new JButton()), JOptionPane.OK_OPTION);
        assertTrue(ok[0]);
        int zlbh = Integer.parseInt(field("SELECT zlbh FROM cpzkzl WHERE zckw='090311'"));
        p.loadData(null);
        select(p, row(p, "zlbh", String.valueOf(zlbh)));
        final Action in = (Action) get(p, "actionStoreZrtp");
        com.ralvolor.wms.AppContext.installAvailableEntrances(new com.ralvolor.wms.Entrance[]{new com.ralvolor.wms.Entrance("1")});
        answering(() -> p.executeSelectedInst(in), JOptionPane.OK_OPTION);
        assertEquals("OK: null", wcs.finish(zlbh, null, null));
        // Both cells now carry TP0311, with 400 minus 150, that is 250, left behind and 150 moved.
        assertEquals("250.000,TP0311", field("SELECT zsl||','||tpbh FROM kwjbxx WHERE kwbh='090311'"));
        assertEquals("150.000,TP0311", field("SELECT zsl||','||tpbh FROM kwjbxx WHERE kwbh='090312'"));
        // Record 311 shrinks to 250 in place rather than moving whole. The transfer's line keeps
        // the 150.
        assertEquals("250.000", field("SELECT sl FROM cpkcxx WHERE jlh=311"));
        assertEquals("150", field("SELECT sl FROM cpZkzlMX WHERE zlbh=?", zlbh));
        KtpQurey q = open(new KtpQurey());
        for (String kwbh : new String[]{"090311", "090312", "010302"}) {
            assertTrue("goods are no empty pallets: " + kwbh, row(q, "kwbh", kwbh) < 0);
        }
        // Only this SQL update runs here. So 090311 returning to 400 and 090312 to 0 follows from
        // the database acting on zt changing to '0'.
        sql("UPDATE cpzkzl SET zt='0' WHERE zlbh=?", zlbh);
        assertEquals("400.000", field("SELECT SUM(sl) FROM cpkcxx WHERE kwbh='090311'"));
        assertEquals("0.000", field("SELECT zsl FROM kwjbxx WHERE kwbh='090312'"));
    }

    // ------------------------------------------------------------------ pallet management

    @Test
    public void aPalletIsLocatedAndSentOutDirectlyButNotMoreThanItHolds() throws Exception {
        stock(401, "090401", "TP0401", "P0002", "L4", "2", 9);
        // Request 100/33 returns the pallet's text, which starts with its cell.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(100, 33, "TP0401");
        assertTrue(String.valueOf(ofs.getReturnedValue()).startsWith("存放库位：090401"));
        Tpgl p = open(new Tpgl());
        final EditPaneRoot out = TestServer.pane(p, "OutboundPane");
        // init(String) is private, so it is called by reflection with a tpbh filter to load the
        // pallet's stock.
        java.lang.reflect.Method init = out.getClass().getDeclaredMethod("init", String.class);
        init.setAccessible(true);
        // 4 of its 9 are on another order's pending instruction: 可出量 and the prefilled 实出量 are the 5 free, 6 is more
        sql("INSERT INTO ckzl(jlh,zlbh,pzbh,mxbh,kwbh,tpbh,cpbh,lpxx,sl,zt) VALUES(402,9402,'C402',2,'090401','TP0401','P0002','L4',4,'0')");
        init.invoke(out, "tpbh IN('TP0401')");
        com.solrinix.frame.client.DetailPane d = (com.solrinix.frame.client.DetailPane) get(out, "detailPane");
        assertEquals(1, d.getMainTable().getRowCount());
        // ykcs and sl are both 9 minus the 4 pending, which is 5.
        assertEquals("5.0 5.0", Double.parseDouble(d.getStringValueAt(0, "ykcs")) + " " + Double.parseDouble(d.getStringValueAt(0, "sl")));
        final boolean[] ok = new boolean[1];
        Runnable save = new Runnable() {
            public void run() {
                ok[0] = out.save(new JButton());
            }
        };
        // 6 is more than the 5 free, so the save below must fail.
        d.getMainTableModel().setValueAt("6", 0, d.getModelIndexColumn("sl"));
        answering(save, JOptionPane.OK_OPTION);
        assertFalse("more than the pallet has free", ok[0]);
        sql("DELETE FROM ckzl WHERE zlbh=9402");
        // another order's line 1 (the serial past it) and its instruction 401 (the stock record's number)
        SerialNumber.getSerialNumber("ckmxbh");
        sql("INSERT INTO ckzl(jlh,zlbh,pzbh,mxbh,cpbh,sl,zt) VALUES(401,9401,'C401',1,'P0002',1,'2')");
        d.getMainTableModel().setValueAt("5", 0, d.getModelIndexColumn("sl"));
        answering(save, JOptionPane.OK_OPTION);
        assertTrue(ok[0]);
        // No other order's ckzl row shares mxbh or jlh with the pallet's new row, so the numbering
        // skipped both the serial's 1 and the stock record's 401.
        assertEquals("0", field("SELECT COUNT(*) FROM ckzl z JOIN ckzl o ON o.pzbh<>z.pzbh AND (o.mxbh=z.mxbh OR o.jlh=z.jlh) WHERE z.tpbh='TP0401'"));
        String ckdh = field("SELECT pzbh FROM ckzl WHERE tpbh='TP0401'");
        // A direct outbound from pallet management makes an order of cklx 2001, with shsl equal to
        // the 5 sent.
        assertEquals("2001", field("SELECT cklx FROM ckd WHERE ckdh=?", ckdh));
        assertEquals(5, (int) Double.parseDouble(field("SELECT shsl FROM ckdmx WHERE ckdh=?", ckdh)));
        int zlbh = Integer.parseInt(field("SELECT zlbh FROM ckzl WHERE tpbh='TP0401'"));
        WcsStandIn.Task t = wcs.task(zlbh); // sent to the WCS (99/5): part of the pallet, so picked
        assertEquals("ckzl.zt.拣选出库", t.type);
        assertEquals("090401", t.from);
        // the pending instruction holds the cell (sfsd its number, as the pallet's text shows it): no lock by hand
        assertTrue(String.valueOf(SecureAccesser.commitRequest(100, 33, "TP0401").getReturnedValue()).contains("出库指令：" + zlbh));
        final Tpgl tp = open(new Tpgl());
        tp.query(new com.solrinix.swing.query.QueryEvent("rq IS NOT NULL AND tpbh='TP0401'"));
        select(tp, 0);
        // The queried row is the outbound one, lx 2, made by the signed-in user.
        assertEquals("2 sysadmin", tp.getValueAt(0, "lx") + " " + tp.getValueAt(0, "czr")); // the outbound row's operator
        // ss is run while the instruction is pending. sfsd stays the instruction's zlbh and suolx
        // becomes 2, so the manual lock does not replace the instruction's hold.
        typing(() -> tp.ss(null), "盘点");
        assertEquals(zlbh + " 2", field("SELECT sfsd+' '+suolx FROM kwjbxx WHERE kwbh='090401'"));
        // The finish report must find the ckzl row to set its zt to 2.
        assertEquals("OK: null", wcs.finish(zlbh, null, null)); // its report finds the ckzl row
        assertEquals("2", field("SELECT zt FROM ckzl WHERE zlbh=?", zlbh));
        // finished, it frees the cell: locked by hand (sfsd -1) and unlocked again
        assertEquals("0", field("SELECT sfsd FROM kwjbxx WHERE kwbh='090401'"));
        // With the cell free, ss sets sfsd to -1 and records the user and the typed remark. js,
        // answered with no text, sets sfsd back to 0.
        typing(() -> tp.ss(null), "盘点");
        assertEquals("-1,sysadmin,盘点", field("SELECT sfsd||','||锁定人||','||锁定备注 FROM kwjbxx WHERE kwbh='090401'"));
        typing(() -> tp.js(null), null);
        assertEquals("0", field("SELECT sfsd FROM kwjbxx WHERE kwbh='090401'"));
    }

    // ------------------------------------------------------------------ labels

    @Test
    public void aLabelTemplatePrintsBoxesWithBarcodesAndIsModified() throws Exception {
        Map tms = new HashMap();
        tms.put("cpbh", "P0001");
        tms.put("color", "黑");
        tms.put("sl", "20");
        tms.put("zxrq", "");
        tms.put("gyslpxx", "G7");
        tms.put("dysl", "2");
        assertEquals(Boolean.TRUE, RemoteAccesser.commitRequest(100, 300, new Object[]{tms}).getReturnedValue());
        TmdyPane p = open(new TmdyPane());
        p.query(new com.solrinix.swing.query.QueryEvent("C.gyslpxx='G7'"));
        Object id = p.getValueAt(0, "id");
        // Request 100/301 prints the template by id. The returned text lists the made boxes' lpxx
        // separated by ';', one per dysl, so 2 here.
        ObjectFromServlet ofs = RemoteAccesser.commitRequest(100, 301, new Object[]{null, new Object[]{id}, new Object[]{null}});
        String[] boxes = String.valueOf(ofs.getReturnedValue()).split(";");
        assertEquals("two boxes (dysl)", 2, boxes.length);
        String txm = field("SELECT txm FROM cpptm_bak WHERE lpxx=?", boxes[1]);
        // The barcode is fixed leading text, then the product code and the box's lpxx, then 0020
        // for this template's sl of 20.
        assertEquals("00000P0001" + boxes[1] + "0020", txm);
        // The printed template's zt becomes 2.
        assertEquals("2", field("SELECT zt FROM cpptm WHERE id=?", id));
        Map m = new HashMap();
        m.put("id", field("SELECT id FROM cpptm_bak WHERE lpxx=?", boxes[0]));
        m.put("sl", "18");
        m.put("zxrq", "");
        m.put("lpxx", boxes[0]);
        // Request 100/303 edits a box by id, changing its sl in cpptm_bak from 20 to 18.
        assertTrue(RemoteAccesser.commitRequest(100, 303, new Object[]{m}).isSuccess());
        assertEquals(18, (int) Double.parseDouble(field("SELECT sl FROM cpptm_bak WHERE lpxx=?", boxes[0])));
    }

    // ------------------------------------------------------------------ handlers the WCS calls

    @Test
    public void wcsHandlersLockCellsCheckPalletsAndRecordArrivals() throws Exception {
        stock(501, "090402", "TP0501", "P0001", "L5", "2", 1);
        // Request 100/39 sets zdcksd to 1 and request 100/40 clears it. A second 100/40 on a cell
        // already at 0 is refused.
        assertTrue(SecureAccesser.commitRequest(100, 39, new Object[]{"TP0501", "090402"}).isSuccess());
        assertEquals("1", field("SELECT zdcksd FROM kwjbxx WHERE kwbh='090402'"));
        assertTrue(SecureAccesser.commitRequest(100, 40, new Object[]{"TP0501", "090402"}).isSuccess());
        assertEquals("0", field("SELECT zdcksd FROM kwjbxx WHERE kwbh='090402'"));
        assertFalse("unlocking an unlocked cell", SecureAccesser.commitRequest(100, 40, new Object[]{"TP0501", "090402"}).isSuccess());
        // a pallet in stock is not usable for a new task (the refusal is returned)
        Object refused = SecureAccesser.commitRequest(100, 0, "TP0501").getReturnedValue();
        assertTrue(String.valueOf(refused), refused instanceof IllegalArgumentException);
        assertNull(SecureAccesser.commitRequest(100, 0, "NEW001").getReturnedValue());
        // a device reports a pallet arriving (100/38)
        String sbid = field("SELECT MIN(sbid) FROM wxzd_sbztxx");
        assertTrue(SecureAccesser.commitRequest(100, 38, new Object[]{sbid, "TP0501"}).isSuccess());
        assertEquals("TP0501", field("SELECT sbcs3 FROM wxzd_sbztxx WHERE sbid=?", sbid));
    }

    @Test
    public void theWcsGetsEmptyPalletsOutAndTheNextTaskOfACrane() throws Exception {
        cell("090501");
        cell("090502");
        // 090501 is made to hold 9 pallets under KT0102 with sfwzzl 'T', the only cell here with
        // pallets to hand out.
        sql("UPDATE kwjbxx SET tpbh='KT0102',托盘个数=9,zsl=9,sfwzzl='T' WHERE kwbh='090501'");
        // Request 100/24 asks for 9 pallets for device DEV9. The instruction takes them from
        // 090501, and emptySalvers carries the 9.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(100, 24, new Object[]{"1", Integer.valueOf(9), "DEV9", Boolean.FALSE});
        assertTrue(String.valueOf(ofs.getReturnedValue()), ofs.isSuccess());
        com.solrinix.stock.Instruction inst = (com.solrinix.stock.Instruction) ofs.getReturnedValue();
        assertEquals("090501", inst.getFrom().getKwbh());
        assertEquals(9, inst.emptySalvers);
        // The qtzl row is a retrieval, lx 0, with czr naming the device.
        assertEquals("0", field("SELECT lx FROM qtzl WHERE zlbh=? AND czr='设备DEV9'", inst.getNo()));
        // asked again, the device's unfinished task is reused
        ofs = SecureAccesser.commitRequest(100, 24, new Object[]{"1", Integer.valueOf(9), "DEV9", Boolean.FALSE});
        assertEquals(inst.getNo(), ((com.solrinix.stock.Instruction) ofs.getReturnedValue()).getNo());
        // a crane asks for its next outbound task (100/21)
        sql("INSERT INTO ckzl(zlbh,jlh,kwbh,tpbh,cpbh,sl,ykcs,ckmc,zt,scsj) VALUES(9601,1,'090502','T0002','P0001',3,300,'01','0',GETDATE())");
        // others starts with 0 so the list is never empty, then collects every other pending ckzl
        // zlbh, which leaves 9601 as the only task request 100/21 can pick.
        StringBuilder others = new StringBuilder("0"); // tasks of other cranes' cells than the test's
        for (Object o : db().getSingleVDataException("SELECT zlbh FROM ckzl WHERE zt='0' AND zlbh<>9601", null)) {
            others.append(',').append(o);
        }
        ofs = SecureAccesser.commitRequest(100, 21, new Object[]{"1", null, others.toString(), null});
        inst = (com.solrinix.stock.Instruction) ofs.getReturnedValue();
        assertEquals(9601, inst.getNo());
        assertEquals("ckzl", inst.getFootprint()[1]);
        // Adding 9601 to the exclusions leaves no task, so the answer is null.
        ofs = SecureAccesser.commitRequest(100, 21, new Object[]{"1", null, others + ",9601", null});
        assertNull("excluded", ofs.getReturnedValue());
    }

    @Test
    public void aFullOrBlockedCellReportedByTheWcsGetsTheTaskAnotherCellOfItsAisle() throws Exception {
        // an empty pallet bound for L1-02-1 of LTCK finds the cell full (100/2000): the deep free cell of the aisle instead
        sql("INSERT INTO qtzl(zlbh,lx,ckdm,kwbh,tpbh,sl,zt) VALUES(9701,1,'LTCK','L1-02-1','KT0701',1,'1')");
        // The footprint's second entry names the instruction's table, here qtzl, just as
        // getFootprint()[1] gave ckzl in the crane test.
        com.solrinix.stock.Instruction i = new com.solrinix.stock.Instruction(9701);
        i.setFootprint(new String[]{"zt", "qtzl"});
        i.setTo(new com.solrinix.stock.StockCell("L1-02-1"));
        ObjectFromServlet ofs = SecureAccesser.commitRequest(100, 2000, i);
        // The request returns the new cell and writes it into the instruction's row with zt 1.
        assertEquals("L1-03-1", ofs.getReturnedValue());
        assertEquals("L1-03-1,1", field("SELECT kwbh||','||zt FROM qtzl WHERE zlbh=9701"));
        // The cell reported full is recorded as holding one pallet.
        assertEquals("1", field("SELECT 托盘个数 FROM kwjbxx WHERE kwbh='L1-02-1'"));
        // a pallet put into L1-03-1 finds its shallow cell holding goods (100/2001): no deep cell left, so a shallow one
        sql("INSERT INTO cprkzl(jlh,zlbh,ckmc,kwbh,tpbh,cpbh,sl,zt) VALUES(9702,9702,'LTCK','L1-03-1','TP0702','P0001',5,'1')");
        i = new com.solrinix.stock.Instruction(9702);
        i.setFootprint(new String[]{"zt", "cprkzl"});
        i.setTo(new com.solrinix.stock.StockCell("L1-03-1"));
        // Request 100/2001 gives L2-02-1 and sets the instruction's zt to 3.
        ofs = SecureAccesser.commitRequest(100, 2001, i);
        assertEquals("L2-02-1", ofs.getReturnedValue());
        assertEquals("L2-02-1,3", field("SELECT kwbh||','||zt FROM cprkzl WHERE zlbh=9702"));
        // a pallet of goods bound for L1-02-1 finds it full too (100/2000): its instruction takes the cell given, pending again
        sql("DELETE FROM qtzl WHERE zlbh=9701");
        sql("INSERT INTO cprkzl(jlh,zlbh,ckmc,kwbh,tpbh,cpbh,sl,zt) VALUES(9703,9703,'LTCK','L1-02-1','TP0703','P0001',5,'1')");
        i = new com.solrinix.stock.Instruction(9703);
        i.setFootprint(new String[]{"zt", "cprkzl"});
        i.setTo(new com.solrinix.stock.StockCell("L1-02-1"));
        ofs = SecureAccesser.commitRequest(100, 2000, i);
        // Whatever cell is returned is written into the cprkzl row, and zt goes back to 1.
        assertTrue(String.valueOf(ofs.getReturnedValue()), ofs.isSuccess());
        assertEquals(ofs.getReturnedValue() + ",1", field("SELECT kwbh||','||zt FROM cprkzl WHERE zlbh=9703"));
    }

    @Test
    public void theWcsMatchesStackRulesToProductsByTheEndOfTheirName() throws Exception {
        sql("INSERT INTO cpxx(cpbh,cpmc,jzl) VALUES('S3121','纸箱XZ9',10),('S3122','托盘XZ9',1)");
        sql("INSERT INTO StackRules(RuleID,RuleName) VALUES(31,'XZ9'),(32,'箱XZ9')");
        // Request 100/312 with a null argument assigns stack rules to products by the end of their
        // names.
        assertTrue(SecureAccesser.commitRequest(100, 312, new Object[]{null}).isSuccess());
        // 纸箱XZ9 ends with both XZ9 and 箱XZ9, so either rule 31 or rule 32 is accepted.
        assertTrue(field("SELECT StackRule FROM cpxx WHERE cpbh='S3121'").matches("3[12]")); // either rule that fits
        // 托盘XZ9 also ends with XZ9, yet gets no rule; its jzl is 1.
        assertNull("one a pallet holds alone", field("SELECT StackRule FROM cpxx WHERE cpbh='S3122'"));
    }
}
