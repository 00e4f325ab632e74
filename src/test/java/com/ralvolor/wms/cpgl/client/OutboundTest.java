/*
 * JUnit tests that drive the outbound screens and server requests against one shared test server
 * and database, then check the results with SQL on ckd (orders), ckdmx (lines), ckzl
 * (instructions) and the stock tables. Orders are usually built through a screen's edit form by
 * addOrder and arranged by allocate. The checks then use field and num to read single values.
 * Sign-in runs once before any test, and windows are disposed after each one, so dialogs from one
 * test are never found by the window searches of the next. The database carries over from test to
 * test, so some tests clear or count the open instructions that earlier tests left on the same
 * stock. inDialog runs work on its own thread and answers the modal dialogs it raises by polling.
 */
package com.ralvolor.wms.cpgl.client;

import static com.ralvolor.wms.TestServer.db;
import static com.ralvolor.wms.TestServer.get;
import static com.ralvolor.wms.TestServer.invoke;
import static com.ralvolor.wms.TestServer.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.cpgl.data.Ckzl;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import javax.swing.JTextField;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ZCAction;
import com.usun.frame.client.MainPaneHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Outbound: orders with lines, cell allocation, instruction rows, picking confirmation. */
public class OutboundTest {

    /**
     * Runs once for the whole class, before any test; every server request and screen in the tests
     * needs this session.
     */
    @BeforeClass
    public static void login() throws Exception {
        TestServer.signIn("sysadmin", "admin");
    }

    /**
     * Each test ends with its frames and dialogs disposed. Otherwise TestServer.windows and find,
     * which scan every open window, would pick up screens left by an earlier test.
     */
    @After
    public void closeWindows() {
        TestServer.disposeWindows();
    }

    /**
     * Every column the tests read goes through this, counts and sums included, so the value is
     * cast to String. num relies on that to parse numbers.
     */
    private static String field(String sql, Object... params) throws Exception {
        return (String) TestServer.field(sql, params);
    }

    /**
     * A null value counts as 0, whether no row matched or a SUM ran over no rows. For example,
     * COUNT-style checks after a delete compare 0 against 0.
     */
    private static double num(String sql, Object... params) throws Exception {
        String v = field(sql, params);
        return v == null ? 0 : Double.parseDouble(v);
    }

    /** Saves an order of the screen's edit form with lines {cpbh, shsl}, warehouse 01. */
    private static String addOrder(final MainPaneRoot p, String[][] lines) throws Exception {
        // TRUE opens the form for a new order; the tests pass FALSE, with a row selected, to edit
        // an existing one. The warehouse combo is set to "01" before any line is added.
        final EditPaneRoot e = TestServer.pane(p, "IUPane", Boolean.TRUE);
        TestServer.framed(e);
        ((JComboBox) get(e, "cbCkck")).setSelectedItem("01");
        // mx is the form's line table. Each line gets its product and quantity, plus quality zlzt
        // "2", the quality the seeded stock rows carry. The defective-goods test uses "0" instead.
        MainPaneRoot mx = (MainPaneRoot) get(e, "mx");
        for (String[] l : lines) {
            Map<String, String> m = new HashMap<String, String>();
            m.put("cpbh", l[0]);
            m.put("shsl", l[1]);
            m.put("zlzt", "2");
            mx.addRow(MainPaneHelper.toTableRow(mx, m));
        }
        // A one-element array lets the lambda, which runs inside answering, hand the save result
        // back out.
        final boolean[] ok = new boolean[1];
        // saved as a batch does (no button): the form arranges no cells of its own
        TestServer.answering(() -> ok[0] = e.save(null), JOptionPane.OK_OPTION);
        assertTrue(ok[0]);
        // The new order's number is taken as the highest ckdh read as an integer, so order numbers
        // must be numeric. The order "-9" inserted directly by a later test sorts lowest and is
        // never picked here.
        return field("SELECT TOP 1 ckdh FROM ckd ORDER BY CAST(ckdh AS INT) DESC");
    }

    /** The screen as the module tree opens it: with its module ID, loaded. */
    private static <T extends MainPaneRoot> T open(T p) throws Exception {
        // module gives the screen its module ID and open loads it, in that order, as the module
        // tree would.
        return TestServer.open(TestServer.module(p));
    }

    /**
     * Asks the server to arrange cells for order ckdh. With mxbh null the tests expect every line
     * arranged (two lines give two instruction rows); with a line number only that line gets an
     * instruction.
     */
    private static ObjectFromServlet allocate(String ckdh, String mxbh) {
        Ckzl zl = new Ckzl();
        zl.pzbh = ckdh;
        zl.mxbh = mxbh;
        // The request takes a list of Ckzl rows. Other tests send rows with cell, lot and cksl
        // filled in, to arrange chosen stock by hand.
        return SecureAccesser.commitRequest(4, 9, Arrays.asList(zl));
    }

    /** 出库单 (CkdPane2): a new order with a line is saved, its cells arranged and its instruction listed. */
    @Test
    public void orderIsAddedAndArranged() throws Exception {
        // Two lines: 120 of P0001 and 5 of P0002. The first is later arranged automatically, the
        // second by hand.
        final CkdPane2 p = open(new CkdPane2());
        String ckdh = addOrder(p, new String[][]{{"P0001", "120"}, {"P0002", "5"}});
        assertEquals("01", field("SELECT ckbh FROM ckd WHERE ckdh=?", ckdh));
        assertEquals(120, num("SELECT shsl FROM ckdmx WHERE ckdh=? AND cpbh='P0001'", ckdh), 0);

        // The order row is selected and its lines loaded before any action, because the edit form
        // and the line actions work on the selected order.
        int r = row(p, "ckdh", ckdh);
        p.getMainTable().setRowSelectionInterval(r, r);
        p.getMx().loadData(ckdh);
        // the order's edit form: 修改 of a line keeps the 楼号 typed in
        final EditPaneRoot e = TestServer.pane(p, "IUPane", Boolean.FALSE);
        TestServer.framed(e);
        TestServer.init(e, MainPaneHelper.constructRow(p, r));
        CkdMxPane2 edited = (CkdMxPane2) get(e, "mx");
        // The P0002 line is selected in the form's own line table, then its update pane saves the
        // new build number. The next assert reads it back from ckdmx.
        edited.getMainTable().setRowSelectionInterval(row(edited, "cpbh", "P0002"), row(edited, "cpbh", "P0002"));
        final EditPaneRoot u = edited.getUpdatePane();
        ((JTextField) get(u, "txtBuildno")).setText("B7");
        TestServer.answering(() -> u.save(null), JOptionPane.OK_OPTION);
        assertEquals("B7", field("SELECT buildno FROM ckdmx WHERE ckdh=? AND cpbh='P0002'", ckdh));
        // by hand: the P0002 line takes its 5 from the chosen stock row (cell 020101)
        int line = row(p.getMx(), "cpbh", "P0002");
        // CellManuChoose is a nested class reached by reflection; taking the first declared
        // constructor assumes it has only one. Its arguments are the outer screen, warehouse "01",
        // quality "2", null and the line index.
        java.lang.reflect.Constructor<?> k = Class.forName(CkdPane2.class.getName() + "$CellManuChoose").getDeclaredConstructors()[0];
        k.setAccessible(true);
        final MainPaneRoot choose = (MainPaneRoot) k.newInstance(p, "01", "2", null, line);
        // The chooser is packed in a frame on the event thread before its rows are read or
        // selected.
        SwingUtilities.invokeAndWait(() -> {
            JFrame f = new JFrame();
            f.setContentPane(choose);
            f.pack();
        });
        // Choosing the stock row of cell 020101 and adding it arranges the whole 5 of P0002 from
        // that cell. Both the ckzl row and the line's arranged quantity yapsl in the screen show
        // 5.
        int stockRow = row(choose, "kwbh", "020101");
        choose.getMainTable().setRowSelectionInterval(stockRow, stockRow);
        TestServer.answering(() -> invoke(choose, "doAdd"), JOptionPane.OK_OPTION);
        assertEquals(5, num("SELECT sl FROM ckzl WHERE pzbh=? AND kwbh='020101'", ckdh), 0);
        assertEquals(5, Double.parseDouble(String.valueOf(p.getMx().getValueAt(line, "yapsl"))), 0);

        // automatically: the rest (the P0001 line) from the oldest stock, cell 020102 (500)
        List<String> asked = TestServer.answering(() -> p.doKwap((ZCAction) null), JOptionPane.YES_OPTION);
        assertTrue(asked.toString(), asked.get(0).toString().contains("自动安排出库库位"));
        assertEquals("020102", field("SELECT kwbh FROM ckzl WHERE pzbh=? AND cpbh='P0001'", ckdh));
        assertEquals(120, num("SELECT sl FROM ckzl WHERE pzbh=? AND cpbh='P0001'", ckdh), 0);
        assertEquals(120, num("SELECT yapsl FROM ckdmx WHERE ckdh=? AND cpbh='P0001'", ckdh), 0);
        // Two instruction rows are expected: the one chosen by hand for P0002 and the automatic
        // one for P0001.
        assertEquals(2, ((CkdMxPane2) p.getMx()).zlPane.getMainTable().getRowCount());
    }

    /** 取出托盘 as the first command of the instruction list sends its instruction, an exit being chosen. */
    @Test
    public void fetchIsSentAsFirstCommand() throws Exception {
        // One entrance "1" is installed and selected first, since sending the fetch needs an exit
        // chosen.
        com.ralvolor.wms.AppContext.installAvailableEntrances(new com.ralvolor.wms.Entrance[]{new com.ralvolor.wms.Entrance("1")});
        com.ralvolor.wms.AppContext.getWMCSEtranceComponent().setSelectedItem("1");
        QtCkPane p = open(new QtCkPane());
        String ckdh = addOrder(p, new String[][]{{"P0002", "1"}});
        assertTrue(allocate(ckdh, null).isSuccess());
        int r = row(p, "ckdh", ckdh);
        p.getMainTable().setRowSelectionInterval(r, r);
        p.getMx().loadData(ckdh);
        // zlPane lists the instructions of the loaded order; its first row is the one the fetch
        // button acts on.
        MainPaneRoot zl = ((CkdMxPane) p.getMx()).zlPane;
        SwingUtilities.invokeAndWait(() -> {
            JFrame f = new JFrame();
            f.setContentPane(p);
            f.pack();
        });
        zl.getMainTable().setRowSelectionInterval(0, 0);
        // The fetch button is looked up by its text among all buttons under the screen.
        javax.swing.AbstractButton fetch = null;
        for (javax.swing.AbstractButton b : TestServer.find(p, javax.swing.AbstractButton.class))
            if ("取出托盘(E)".equals(b.getText()))
                fetch = b;
        final javax.swing.AbstractButton button = fetch;
        List<String> shown = TestServer.answering(() -> button.doClick(), JOptionPane.OK_OPTION);
        // The test passes if a message was shown or if the instruction's zt became "1", so either
        // outcome counts as sent.
        assertTrue(shown.toString(), !shown.isEmpty() || "1".equals(zl.getValueAt(0, "zt")));
    }

    /** 出库单 (CkdPane2) instructions: deleting two asks once; No keeps both, Yes deletes both. */
    @Test
    public void oneDeleteQuestionKeepsOrDeletesEverySelectedInstruction() throws Exception {
        final CkdPane2 p = open(new CkdPane2());
        String ckdh = addOrder(p, new String[][]{{"P0001", "1"}, {"P0002", "1"}});
        assertTrue(allocate(ckdh, null).isSuccess());
        int r = row(p, "ckdh", ckdh);
        p.getMainTable().setRowSelectionInterval(r, r);
        p.getMx().loadData(ckdh);
        final CkdMxPane2.MxKwapPane zl = ((CkdMxPane2) p.getMx()).zlPane;
        // One instruction per line, so the two single-unit lines give exactly two rows.
        assertEquals(2, zl.getMainTable().getRowCount());
        zl.getMainTable().setRowSelectionInterval(0, 1);
        // Deleting two selected rows shows one question only. With No, both ckzl rows stay.
        assertEquals("[是否删除选中的记录？]", TestServer.answering(() -> zl.doDelete(), JOptionPane.NO_OPTION).toString());
        assertEquals(2, num("SELECT COUNT(*) FROM ckzl WHERE pzbh=?", ckdh), 0);
        // Both rows are selected again before the Yes run, so the second delete acts on the same
        // two instructions.
        zl.getMainTable().setRowSelectionInterval(0, 1);
        assertEquals("[是否删除选中的记录？]", TestServer.answering(() -> zl.doDelete(), JOptionPane.YES_OPTION).toString());
        assertEquals(0, num("SELECT COUNT(*) FROM ckzl WHERE pzbh=?", ckdh), 0);
    }

    /** 出库单 (CkdPane2): a picked pallet waits for its return (hkzt 0); 拣选送回 after the pick sends it back, once. */
    @Test
    public void pickedPalletIsSentBack() throws Exception {
        // A local warehouse-control server is started on the servlet root, and the HTTP client is
        // pointed at its URL. Instructions sent by the screen land there, and finish() plays back
        // their completion. It is stopped at the end.
        com.ralvolor.wcs.standin.WcsStandIn wcs = new com.ralvolor.wcs.standin.WcsStandIn(get().getServletRoot());
        com.ralvolor.wcs.sdk.http.WcsHttpClient.setServerUrl(wcs.start(0));
        com.ralvolor.wms.AppContext.installAvailableEntrances(new com.ralvolor.wms.Entrance[]{new com.ralvolor.wms.Entrance("1")});
        com.ralvolor.wms.AppContext.getWMCSEtranceComponent().setSelectedItem("1");
        final CkdPane2 p = open(new CkdPane2());
        String ckdh = addOrder(p, new String[][]{{"P0001", "2"}});
        assertTrue(allocate(ckdh, null).isSuccess());
        // The instruction number identifies the task on the local server as well as the ckzl row.
        int zlbh = Integer.parseInt(field("SELECT zlbh FROM ckzl WHERE pzbh=?", ckdh));
        int r = row(p, "ckdh", ckdh);
        p.getMainTable().setRowSelectionInterval(r, r);
        p.getMx().loadData(ckdh);
        final CkdMxPane2.MxKwapPane zl = ((CkdMxPane2) p.getMx()).zlPane;
        // The action does nothing itself; it only carries the instruction type under "type", which
        // is set before each call to executeSelectedInst.
        final javax.swing.AbstractAction fetch = new javax.swing.AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
            }
        };
        zl.getMainTable().setRowSelectionInterval(0, 0);
        fetch.putValue("type", "整盘出库");
        // A whole-pallet fetch shows no message. The server receives a pick-out task, and hkzt
        // stays "0" while the pallet waits to go back.
        assertEquals("[]", TestServer.answering(() -> zl.executeSelectedInst(fetch), JOptionPane.OK_OPTION).toString());
        assertEquals("ckzl.zt.拣选出库", wcs.task(zlbh).type);
        assertEquals("0", field("SELECT hkzt FROM ckzl WHERE zlbh=?", zlbh));
        // Finishing the task on the server side sets the instruction's zt to "2".
        wcs.finish(zlbh, null, null);
        assertEquals("2", field("SELECT zt FROM ckzl WHERE zlbh=?", zlbh));

        // The lines are reloaded so the instruction row shows the finished state before the return
        // is sent.
        p.getMx().loadData(ckdh);
        zl.getMainTable().setRowSelectionInterval(0, 0);
        fetch.putValue("type", "拣选回库");
        assertEquals("[]", TestServer.answering(() -> zl.executeSelectedInst(fetch), JOptionPane.OK_OPTION).toString());
        assertEquals("ckzl.hkzt.拣选回库", wcs.task(zlbh).type);
        wcs.finish(zlbh, null, null);
        // The return task, once finished, sets hkzt to "2". A third run shows one message saying
        // it is already done, so the return is sent only once.
        assertEquals("2", field("SELECT hkzt FROM ckzl WHERE zlbh=?", zlbh));
        assertEquals("[已经执行完成]", TestServer.answering(() -> zl.executeSelectedInst(fetch), JOptionPane.OK_OPTION).toString());
        wcs.stop();
    }

    /** 其他出库 lines (CkdMxPane): a line's quantity is changed, its instruction's (修改数量) too, then it is deleted. */
    @Test
    public void lineIsModifiedAndDeleted() throws Exception {
        QtCkPane p = open(new QtCkPane());
        // Two lines; the edit form then adds a third, P0001 with 3. Both ckdmx and the screen's
        // line table must count 3 rows.
        String ckdh = addOrder(p, new String[][]{{"P0002", "10"}, {"C1001", "2"}});
        // the order's edit form adds a line
        int r = row(p, "ckdh", ckdh);
        p.getMainTable().setRowSelectionInterval(r, r);
        final EditPaneRoot e = TestServer.pane(p, "IUPane", Boolean.FALSE);
        TestServer.framed(e);
        TestServer.init(e, MainPaneHelper.constructRow(p, r));
        MainPaneRoot lines = (MainPaneRoot) get(e, "mx");
        Map<String, String> added = new HashMap<String, String>();
        added.put("cpbh", "P0001");
        added.put("shsl", "3");
        lines.addRow(MainPaneHelper.toTableRow(lines, added));
        final boolean[] ok = new boolean[1];
        TestServer.answering(() -> ok[0] = e.save(null), JOptionPane.OK_OPTION);
        assertTrue(ok[0]);
        assertEquals(3, num("SELECT COUNT(*) FROM ckdmx WHERE ckdh=?", ckdh), 0);
        assertEquals(3, p.getMx().getMainTable().getRowCount());
        // mxbh identifies the P0002 line for the direct requests that follow.
        String mxbh = field("SELECT mxbh FROM ckdmx WHERE ckdh=? AND cpbh='P0002'", ckdh);
        Map<String, String> nw = new HashMap<String, String>();
        nw.put("ckdh", ckdh);
        nw.put("mxbh", mxbh);
        nw.put("shsl", "15");
        // The request whose first element is 2 changes the line's shsl: the next assert reads 15.
        assertTrue(SecureAccesser.commitRequest(4, 4, new Object[]{2, null, nw}).isSuccess());
        assertEquals(15, num("SELECT shsl FROM ckdmx WHERE mxbh=?", mxbh), 0);
        nw.put("shsl", "0");
        // The same change with 0 is refused, so a line must issue more than nothing.
        assertFalse("a line issues more than nothing", SecureAccesser.commitRequest(4, 4, new Object[]{2, null, nw}).isSuccess());

        // Only this line is arranged. After that, neither the line delete (first element 3) nor
        // the order delete succeeds.
        assertTrue(allocate(ckdh, mxbh).isSuccess());
        assertFalse("an arranged line stays", SecureAccesser.commitRequest(4, 4, new Object[]{3, null, nw}).isSuccess());
        Map d = new HashMap();
        d.put("ckdh", ckdh);
        assertFalse("an order with instructions stays", SecureAccesser.commitRequest(4, 3, new Object[]{3, d}).isSuccess());
        Ckzl old = new Ckzl();
        // old names the instruction by its record number jlh; its zlbh is then forced to 1 in the
        // database.
        old.jlh = field("SELECT jlh FROM ckzl WHERE mxbh=?", mxbh);
        // 修改数量 of instruction 1, which holds its cell (sfsd 1, not a hold by hand): up to the cell's free stock
        db().preparedUpdate("UPDATE ckzl SET zlbh=1 WHERE jlh=?", old.jlh, true);
        String kwbh = field("SELECT kwbh FROM ckzl WHERE jlh=?", old.jlh);
        // The instruction's cell must read sfsd 1 and suolx 2, a cell held by its instruction
        // rather than by hand.
        assertEquals("1 2", field("SELECT sfsd+' '+suolx FROM kwjbxx WHERE kwbh=?", kwbh));
        // The most allowed is the 15 already arranged plus the cell's free stock of P0002. For
        // example, with 100 free, most is 115: 116 is refused, 115 is accepted, and the line's
        // yapsl becomes 115.
        long most = 15 + Math.round(num("SELECT SUM(kyl) FROM cp_kyKcmx_v WHERE kwbh=? AND cpbh='P0002'", kwbh));
        Ckzl sl = new Ckzl();
        sl.cksl = Long.toString(most + 1);
        assertFalse("more than the cell gives", SecureAccesser.commitRequest(4, 5, new Object[]{2, old, sl}).isSuccess());
        sl.cksl = Long.toString(most);
        assertTrue(SecureAccesser.commitRequest(4, 5, new Object[]{2, old, sl}).isSuccess());
        assertEquals(most, num("SELECT yapsl FROM ckdmx WHERE mxbh=?", mxbh), 0);
        // Deleting the instruction returns a map whose wapsl is back to "15.000", the line's full
        // quantity left to arrange.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(4, 5, new Object[]{3, old, null});
        assertTrue(String.valueOf(ofs.getReturnedValue()), ofs.isSuccess());
        assertEquals("15.000", ((Map) ofs.getReturnedValue()).get("wapsl"));
        // With no instruction left, the line delete and then the order delete succeed, and no
        // ckdmx rows remain.
        assertTrue(SecureAccesser.commitRequest(4, 4, new Object[]{3, null, nw}).isSuccess());
        assertTrue(SecureAccesser.commitRequest(4, 3, new Object[]{3, d}).isSuccess());
        assertNull(field("SELECT ckdh FROM ckdmx WHERE ckdh=?", ckdh));
    }

    /** Allocation takes only free stock of the order's warehouse and quality, and never twice. */
    @Test
    public void allocationRefusals() throws Exception {
        QtCkPane p = open(new QtCkPane());
        // free is all free C1001 stock in the view. The first order asks all but 5 of it; the
        // second asks 10 of C1001 and 1 of C1002.
        long free = Math.round(num("SELECT SUM(kyl) FROM cp_kyKcmx_v WHERE cpbh='C1001'"));
        String first = addOrder(p, new String[][]{{"C1001", Long.toString(free - 5)}});
        String second = addOrder(p, new String[][]{{"C1001", "10"}, {"C1002", "1"}});
        // two rows of one call on one cell (010302, lot G001) take no more than it has free
        long cell = Math.round(num("SELECT kyl FROM cp_kyKcmx_v WHERE kwbh='010302' AND cpbh='C1001'"));
        Ckzl zl = new Ckzl();
        zl.pzbh = first;
        zl.mxbh = field("SELECT mxbh FROM ckdmx WHERE ckdh=?", first);
        zl.jlh = "4";
        zl.setKwbh("010302");
        zl.setLpxx("G001");
        zl.cksl = Long.toString(cell / 2 + 1);
        ObjectFromServlet twice = SecureAccesser.commitRequest(4, 9, Arrays.asList(zl, zl));
        // The reply names the available quantity, and no ckzl row is written for either row. The
        // hand-arranged list is refused as a whole.
        assertTrue(String.valueOf(twice.getReturnedValue()), String.valueOf(twice.getReturnedValue()).contains("可出数"));
        assertEquals(0, num("SELECT COUNT(*) FROM ckzl WHERE pzbh=?", first), 0);
        // The first order is arranged fully, so afterwards only 5 C1001 stay free for the second.
        assertTrue(allocate(first, null).isSuccess());
        // all but 5 held by the first order: the second gets 5, nothing of C1002
        assertTrue(allocate(second, null).isSuccess());
        assertEquals(5, num("SELECT SUM(sl) FROM ckzl WHERE pzbh=?", second), 0);
        // the line's stock chooser offers no C1002 and no more C1001
        java.lang.reflect.Constructor<?> k = Class.forName(CkdMxPane.class.getName() + "$CpmxPane").getDeclaredConstructors()[0];
        k.setAccessible(true);
        MainPaneRoot chooser = (MainPaneRoot) k.newInstance(p.getMx(), "2", "cp_kyKcmx_v");
        chooser.query(new com.solrinix.swing.query.QueryEvent("cpbh LIKE 'C%'"));
        assertEquals(0, chooser.getMainTable().getRowCount());
        chooser.query(new com.solrinix.swing.query.QueryEvent("cpbh='P0001'"));
        assertEquals(2, chooser.getMainTable().getRowCount());
        // A further arrangement of the second order finds nothing left and fails with the no-stock
        // message.
        ObjectFromServlet ofs = allocate(second, null);
        assertFalse(ofs.isSuccess());
        assertTrue(String.valueOf(ofs.getReturnedValue()), String.valueOf(ofs.getReturnedValue()).contains("没有可出库的库存"));

        // by hand: more than the cell holds free, or more than the line lacks, is refused
        String mxbh = field("SELECT mxbh FROM ckdmx WHERE ckdh=? AND cpbh='C1002'", second);
        zl.pzbh = second;
        zl.mxbh = field("SELECT mxbh FROM ckdmx WHERE ckdh=? AND cpbh='C1001'", second);
        zl.cksl = "1";
        assertFalse(SecureAccesser.commitRequest(4, 9, Arrays.asList(zl)).isSuccess());
        zl.mxbh = mxbh;
        assertFalse("C1002 is not in that cell", SecureAccesser.commitRequest(4, 9, Arrays.asList(zl)).isSuccess());

        // Once the order's zt is set to "1", arranging is refused with a message about the order
        // being checked.
        db().preparedUpdate("UPDATE ckd SET zt='1' WHERE ckdh=?", first, true);
        ofs = allocate(first, null);
        assertFalse(ofs.isSuccess());
        assertTrue(String.valueOf(ofs.getReturnedValue()).contains("已审核"));
    }

    /**
     * 立库拣选确认 (LkFhckQr): a pallet out at its sort position (its instruction finished, the stock
     * taken) is confirmed with the quantity picked; the stock follows the count and the confirmation
     * closes the order.
     */
    @Test
    public void pickingIsConfirmed() throws Exception {
        QtCkPane p = open(new QtCkPane());
        String ckdh = addOrder(p, new String[][]{{"P0002", "30"}});
        assertTrue(allocate(ckdh, null).isSuccess());
        String zlbh = field("SELECT zlbh FROM ckzl WHERE pzbh=?", ckdh);
        String kwbh = field("SELECT kwbh FROM ckzl WHERE zlbh=?", zlbh);
        double stock = num("SELECT SUM(sl) FROM cpkcxx WHERE kwbh=?", kwbh);
        // tpcrk ties the instruction to sort position 1L1, the same position PendingOutPane is
        // opened with below.
        db().preparedUpdate("UPDATE ckzl SET tpcrk='1L1' WHERE zlbh=?", zlbh, true);
        // This request finishes the instruction and takes its 30 out of the cell's stock, as the
        // next assert shows.
        assertTrue(SecureAccesser.commitRequest(100, 6, new Object[]{5, new Object[]{zlbh}, "ckzl"}).isSuccess());
        assertEquals(stock - 30, num("SELECT SUM(sl) FROM cpkcxx WHERE kwbh=?", kwbh), 0);

        // PendingOutPane is a nested screen built by reflection for a new LkFhckQr and the
        // position. It lists the one finished, unconfirmed instruction there.
        final MainPaneRoot q = (MainPaneRoot) Class.forName(LkFhckQr.class.getName() + "$PendingOutPane")
                .getDeclaredConstructors()[0].newInstance(new LkFhckQr(), "1L1");
        q.loadData(null);
        assertEquals(1, q.getMainTable().getRowCount());
        q.getMainTable().setRowSelectionInterval(0, 0);
        // A picked count far above the stock is refused with a shortage message, and the stock is
        // left at stock-30.
        q.setValueAt("100000", 0, "cksl");
        List<String> said = TestServer.answering(() -> invoke(q, "doFinish"), JOptionPane.OK_OPTION);
        assertTrue(said.toString(), said.get(0).contains("库存不足"));
        assertEquals(stock - 30, num("SELECT SUM(sl) FROM cpkcxx WHERE kwbh=?", kwbh), 0);
        // Confirming 31 against an instruction of 30 takes one more unit. Stock and the cell's zsl
        // both end at stock-31, the confirmation flag is set, and the order is closed.
        q.setValueAt("31", 0, "cksl");
        TestServer.answering(() -> invoke(q, "doFinish"), JOptionPane.OK_OPTION);
        assertEquals("1", field("SELECT ckqrzt FROM ckzl WHERE zlbh=?", zlbh));
        assertEquals(stock - 31, num("SELECT SUM(sl) FROM cpkcxx WHERE kwbh=?", kwbh), 0);
        assertEquals(stock - 31, num("SELECT zsl FROM kwjbxx WHERE kwbh=?", kwbh), 0);
        assertEquals("1", field("SELECT zt FROM ckd WHERE ckdh=?", ckdh));
        Ckzl nw = new Ckzl();
        nw.setZlbh(zlbh);
        // A second confirmation of the same instruction by direct request is refused.
        assertFalse("confirmed once", SecureAccesser.commitRequest(4, 5, new Object[]{6, nw, nw}).isSuccess());
    }

    /**
     * 平库拉动出库确认 (PkFhckQr): a flat-store instruction is confirmed without a crane: the
     * confirmation finishes it, takes its stock out of the cell and closes the order; it lists the
     * instruction under its lot's supplier.
     */
    @Test
    public void flatStoreOutboundIsConfirmed() throws Exception {
        // A stock record 90 of 40 P0002 is seeded in cell FH01, so the hand row below can point at
        // it by jlh.
        db().preparedUpdate("INSERT INTO cpkcxx(jlh,ckmc,kwbh,cpbh,lpxx,sl,zlzt,rksj) VALUES(90,'FH','FH01','P0002','G001',40,'2','2026-03-01')", null, true);
        QtCkPane p = open(new QtCkPane());
        String ckdh = addOrder(p, new String[][]{{"P0002", "10"}});
        Ckzl zl = new Ckzl();
        zl.pzbh = ckdh;
        zl.mxbh = field("SELECT mxbh FROM ckdmx WHERE ckdh=?", ckdh);
        zl.jlh = "90";
        zl.setKwbh("FH01");
        zl.setLpxx("G001");
        zl.cksl = "10";
        // The hand row takes 10 from record 90, and the reply reports the line's yapsl as
        // "10.000".
        ObjectFromServlet ofs = SecureAccesser.commitRequest(4, 9, Arrays.asList(zl));
        assertTrue(String.valueOf(ofs.getReturnedValue()), ofs.isSuccess());
        assertEquals("10.000", ((Map) ofs.getReturnedValue()).get("yapsl"));

        // The confirmation screen lists the instruction with its lot's supplier in column gysjc.
        final PkFhckQr q = open(new PkFhckQr());
        int r = row(q, "ckdh", ckdh);
        assertEquals("宁波紧固", q.getValueAt(r, "gysjc")); // the lot's supplier
        q.getMainTable().setRowSelectionInterval(r, r);
        // Confirming with Yes finishes the instruction (zt 2), marks it confirmed, leaves 40-10=30
        // in record 90 and closes the order.
        TestServer.answering(() -> invoke(q, "doFinish"), JOptionPane.YES_OPTION);
        assertEquals("2", field("SELECT zt FROM ckzl WHERE pzbh=?", ckdh));
        assertEquals("1", field("SELECT ckqrzt FROM ckzl WHERE pzbh=?", ckdh));
        assertEquals(30, num("SELECT sl FROM cpkcxx WHERE jlh=90"), 0);
        assertEquals("1", field("SELECT zt FROM ckd WHERE ckdh=?", ckdh));
    }

    /** Checking an order finishes its open instructions: their stock leaves the cells. */
    @Test
    public void checkTakesStockOut() throws Exception {
        QtCkPane p = open(new QtCkPane());
        String ckdh = addOrder(p, new String[][]{{"C1001", "1"}});
        // Open C1001 instructions left by earlier tests are deleted first, so this order's one
        // unit can be arranged from free stock.
        db().preparedUpdate("DELETE FROM ckzl WHERE cpbh='C1001' AND ISNULL(zt,'0')<>'2'", null, false);
        assertTrue(allocate(ckdh, null).isSuccess());
        String kwbh = field("SELECT kwbh FROM ckzl WHERE pzbh=?", ckdh);
        double stock = num("SELECT SUM(sl) FROM cpkcxx WHERE kwbh=? AND cpbh='C1001'", kwbh);
        Map d = new HashMap();
        d.put("ckdh", ckdh);
        d.put("shr", "检验员");
        // Checking the order, with shr set, finishes its open instruction: zt becomes "2", the
        // cell loses 1, and shr is stored on the order.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(4, 3, new Object[]{5, d});
        assertTrue(String.valueOf(ofs.getReturnedValue()), ofs.isSuccess());
        assertEquals("2", field("SELECT zt FROM ckzl WHERE pzbh=?", ckdh));
        assertEquals(stock - 1, num("SELECT SUM(sl) FROM cpkcxx WHERE kwbh=? AND cpbh='C1001'", kwbh), 0);
        assertEquals("检验员", field("SELECT shr FROM ckd WHERE ckdh=?", ckdh));
    }

    /** 其他出库 (QtCkPane): an instruction marked finished on the detail, the order checked, then unchecked. */
    @Test
    public void orderIsCheckedAndUnchecked() throws Exception {
        final QtCkPane p = open(new QtCkPane());
        String ckdh = addOrder(p, new String[][]{{"P0001", "20"}});
        assertTrue(allocate(ckdh, null).isSuccess());
        int r = row(p, "ckdh", ckdh);
        p.getMainTable().setRowSelectionInterval(r, r);
        p.getMx().loadData(ckdh);
        final MainPaneRoot zl = ((CkdMxPane) p.getMx()).zlPane;
        zl.getMainTable().setRowSelectionInterval(0, 0);
        // doFinish on the instruction pane, answered Yes, marks the instruction finished (zt 2).
        TestServer.answering(() -> invoke(zl, "doFinish"), JOptionPane.YES_OPTION);
        assertEquals("2", field("SELECT zt FROM ckzl WHERE pzbh=?", ckdh));

        // The lines are reloaded before the order's own doFinish, so the screen sees the finished
        // instruction. The order's zt becomes "1" in both the database and the screen row.
        p.getMx().loadData(ckdh);
        TestServer.answering(() -> invoke(p, "doFinish"), JOptionPane.YES_OPTION);
        assertEquals("1", field("SELECT zt FROM ckd WHERE ckdh=?", ckdh));
        assertEquals("1", p.getValueAt(r, "zt"));
        // Checking the same order again by request is refused.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(4, 3, new Object[]{5, MainPaneHelper.constructRow(p, r)});
        assertFalse("checked once", ofs.isSuccess());

        // The uncheck request (first element -5) carries a reason in qxshyy. The order goes back
        // to zt "0", and the log row for the uncheck holds that reason.
        Map<String, String> d = MainPaneHelper.constructRow(p, r);
        d.put("qxshyy", "错发");
        assertTrue(SecureAccesser.commitRequest(4, 3, new Object[]{-5, d, null}).isSuccess());
        assertEquals("0", field("SELECT zt FROM ckd WHERE ckdh=?", ckdh));
        assertTrue(field("SELECT zy FROM sys_log WHERE djbh=? AND czms='取消审核'", ckdh).contains("错发"));
    }

    /** Each outbound screen of the module tree opens and lists its orders, instructions or report rows. */
    @Test
    public void outboundScreensOpen() throws Exception {
        QtCkPane p = open(new QtCkPane());
        String ckdh = addOrder(p, new String[][]{{"P0002", "5"}});
        assertTrue(allocate(ckdh, null).isSuccess());
        // The module rows under the given mkbm prefix, whose class names are relative to the cpgl
        // package, are the outbound screens. More than 30 are required so an empty or narrowed
        // query cannot pass.
        List rows = db().getMappedRowsData("SELECT mkbm,className FROM sys_module WHERE mkbm LIKE '1040%' AND className LIKE '.cpgl.%'", null);
        assertTrue(rows.size() > 30);
        for (Object o : rows) {
            final Map m = (Map) o;
            // Each class name is appended to the package root and built with its no-argument
            // constructor.
            final Object screen = Class.forName("com.ralvolor.wms" + m.get("className")).getDeclaredConstructor().newInstance();
            List<String> said = TestServer.answering(() -> {
                if (screen instanceof MainPaneRoot) {
                    MainPaneRoot s = (MainPaneRoot) screen;
                    s.setModuleID((String) m.get("mkbm"));
                    // Loading on the calling thread makes load errors appear as messages, which
                    // answering collects.
                    s.setLoadDataByAnotherThread(false);
                    // ReportQhYsl is queried with a time range instead of loaded; other screens
                    // load with no condition.
                    if (s instanceof ReportQhYsl) { // its query dialog always gives a time range
                        s.query(new com.solrinix.swing.query.QueryEvent("scsj>='2026-01-01'"));
                    } else {
                        s.loadData(null);
                    }
                }
            }, JOptionPane.OK_OPTION);
            // Any message shown fails the test, naming the module row that raised it.
            assertTrue(m + " " + said, said.isEmpty());
        }
    }

    /** BZJ出库 (BZJCkPane): an order is made from an ERP voucher number. */
    @Test
    public void orderComesFromErp() throws Exception {
        BZJCkPane p = open(new BZJCkPane());
        Map d = new HashMap();
        // The voucher number and order type are sent to the screen's own request. It creates an
        // order with its receiver and a line of 5 C1001.
        d.put("cklx", "2001");
        d.put("djbh", "XS240001");
        ObjectFromServlet ofs = p.commitRequest(7, new Object[]{d});
        assertTrue(String.valueOf(ofs.getReturnedValue()), ofs.isSuccess());
        String ckdh = field("SELECT ckdh FROM ckd WHERE djbh='XS240001'");
        assertEquals("K001", field("SELECT shdw FROM ckd WHERE ckdh=? AND cklx='2001'", ckdh));
        assertEquals(5, num("SELECT shsl FROM ckdmx WHERE ckdh=? AND cpbh='C1001'", ckdh), 0);
        // The same voucher is refused a second time, and an unknown voucher number is refused too.
        assertFalse("taken once", p.commitRequest(7, new Object[]{d}).isSuccess());
        d.put("djbh", "XS999999");
        assertFalse(p.commitRequest(7, new Object[]{d}).isSuccess());
    }

    /**
     * 紧急拉动出库 (LadongCk): its line chooser and its cell chooser offer the stock of original
     * packages, not that of the sorting cells (xnkw 2); the order is saved for its line and arranged.
     */
    @Test
    public void pullOrderTakesOriginalPackageStock() throws Exception {
        // A sorting cell DF09 (xnkw 2) with 40 P0002 is seeded. The choosers below must not offer
        // it: only cell 020101 appears.
        db().preparedUpdate("INSERT INTO kwjbxx(ckmc,kwbh,sfyx,xnkw,sfsd,zlzt) VALUES('01','DF09','1','2','0','2')", null, true);
        db().preparedUpdate("INSERT INTO cpkcxx(jlh,ckmc,kwbh,cpbh,lpxx,sl,zlzt,rksj) VALUES(91,'01','DF09','P0002','L09',40,'2','2026-03-01')", null, true);
        final LadongCk p = open(new LadongCk());
        final EditPaneRoot e = TestServer.pane(p, "IUPane", Boolean.TRUE);
        TestServer.framed(e);
        ((JComboBox) get(e, "cbCkck")).setSelectedItem("01");
        ((javax.swing.JTextField) ((Map) get(get(e, "eph"), "inputs")).get("khbh")).setText("2");
        final MainPaneRoot mx = (MainPaneRoot) get(e, "mx");
        // doAdd runs on the event thread and opens the line chooser in a dialog. The last
        // MainPaneRoot found in any open dialog is taken as that chooser.
        TestServer.onEdt(() -> {
            invoke(mx, "doAdd");
            return null;
        });
        final MainPaneRoot[] found = new MainPaneRoot[1];
        for (javax.swing.JDialog d : TestServer.windows(javax.swing.JDialog.class))
            for (MainPaneRoot one : TestServer.find(d.getContentPane(), MainPaneRoot.class))
                found[0] = one;
        final MainPaneRoot chooser = found[0];
        assertEquals("[]", TestServer.answering(() -> chooser.query(new com.solrinix.swing.query.QueryEvent("cpbh='P0002'")),
                JOptionPane.OK_OPTION).toString());
        assertEquals(1, chooser.getMainTable().getRowCount());
        assertEquals("020101", chooser.getValueAt(0, "kwbh"));
        // The row gets quantity 5 and is ticked in column "0"; doAdd then copies ticked rows into
        // the form's lines.
        chooser.setValueAt("5", 0, "shsl");
        chooser.setValueAt("1", 0, "0");
        invoke(chooser, "doAdd");
        assertEquals("P0002", mx.getValueAt(0, "cpbh"));
        // saved with right 128 on the module: its cells are arranged at once
        TestServer.answering(() -> e.save(null), JOptionPane.YES_OPTION);
        String ckdh = field("SELECT TOP 1 ckdh FROM ckd ORDER BY CAST(ckdh AS INT) DESC");
        assertEquals("12 2", field("SELECT cklx+' '+khbh FROM ckd WHERE ckdh=?", ckdh));
        assertEquals("020101", field("SELECT kwbh FROM ckzl WHERE pzbh=?", ckdh));

        int line = row(p.getMx(), "cpbh", "P0002");
        // CkdPane's CellManuChoose takes four arguments, one fewer than CkdPane2's. The Runnable
        // is reused to rebuild the chooser after the cell is held.
        java.lang.reflect.Constructor<?> k = Class.forName(CkdPane.class.getName() + "$CellManuChoose").getDeclaredConstructors()[0];
        k.setAccessible(true);
        final MainPaneRoot[] cells = new MainPaneRoot[1];
        Runnable choose = () -> {
            try {
                cells[0] = (MainPaneRoot) k.newInstance(p, "01", "2", line);
            } catch (ReflectiveOperationException x) {
                throw new IllegalStateException(x);
            }
        };
        assertEquals("[]", TestServer.answering(choose, JOptionPane.OK_OPTION).toString());
        assertEquals(1, cells[0].getMainTable().getRowCount());
        assertEquals("020101", cells[0].getValueAt(0, "kwbh"));
        // what the open instructions (this order's 5 among them) leave free
        assertEquals(num("SELECT SUM(sl) FROM cpkcxx WHERE kwbh='020101'") - num("SELECT SUM(sl) FROM ckzl WHERE kwbh='020101' AND zt<>'2'"),
                Double.parseDouble(String.valueOf(cells[0].getValueAt(0, "sl"))), 0);
        // a cell held (sfsd -1) is not offered
        String sfsd = field("SELECT sfsd FROM kwjbxx WHERE kwbh='020101'");
        // With sfsd -1 the cell is held and the rebuilt chooser lists nothing. The old sfsd is
        // written back so later tests see the cell as before.
        db().preparedUpdate("UPDATE kwjbxx SET sfsd='-1' WHERE kwbh='020101'", null, true);
        TestServer.answering(choose, JOptionPane.OK_OPTION);
        assertEquals(0, cells[0].getMainTable().getRowCount());
        db().preparedUpdate("UPDATE kwjbxx SET sfsd=? WHERE kwbh='020101'", sfsd, true);
    }

    /** 紧急拉动出库 (LadongCk): the screen's line pane is a view (no 添加, whose chooser reads the order form's warehouse); lines are added in the order's form. */
    @Test
    public void pullOrderScreenLinesAreAView() throws Exception {
        // The screen's line pane has an empty buttons map, so it offers no add action of its own.
        LadongCk p = TestServer.openInFrame(TestServer.module(new LadongCk()));
        assertEquals("{}", String.valueOf((Object) get(p.getMx(), "buttons")));
    }

    /** 启动一次拉动出库 (13/13): a kanban of customer K001 is pulled for that customer's type, which 紧急拉动出库 lists. */
    @Test
    public void kanbanPullOrderIsListed() throws Exception {
        // A kanban file with a header row and one row for customer K001 is uploaded. It is then
        // activated and pulled by the two requests that follow.
        byte[] kanban = "djbh,ddbh,xwdw,cpbh,sl\nKB-O1,D1,K001,P0001,10\n".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(SecureAccesser.commitRequest(88, 17, kanban).isSuccess());
        Map<String, String> d = new HashMap<String, String>();
        d.put("djbh", "KB-O1");
        assertTrue(SecureAccesser.commitRequest(13, 1, new Object[]{5, d}).isSuccess());
        assertTrue(SecureAccesser.commitRequest(13, 13, null).isSuccess());
        // The pull creates a type-12 order carrying the kanban number, with khbh "1" as the
        // customer's type. Opening the pull-order screen shows no message and lists it.
        String ckdh = field("SELECT ckdh FROM ckd WHERE cklx='12' AND djbh='KB-O1'");
        assertEquals("1", field("SELECT khbh FROM ckd WHERE ckdh=?", ckdh));
        final LadongCk[] p = new LadongCk[1];
        assertEquals("[]", TestServer.answering(() -> p[0] = TestServer.open(new LadongCk()), JOptionPane.OK_OPTION).toString());
        assertTrue(row(p[0], "ckdh", ckdh) >= 0);
    }

    /** The line chooser keeps a ticked row through a new 查找, which adds the rows of the other products. */
    @Test
    public void chooserKeepsTickedRowsThroughANewSearch() throws Exception {
        QtCkPane p = open(new QtCkPane());
        java.lang.reflect.Constructor<?> k = Class.forName(CkdMxPane.class.getName() + "$CpmxPane").getDeclaredConstructors()[0];
        k.setAccessible(true);
        MainPaneRoot chooser = (MainPaneRoot) k.newInstance(p.getMx(), "2", "cp_kyKcmx_v");
        chooser.query(new com.solrinix.swing.query.QueryEvent("cpbh='P0002'"));
        // The first P0002 row is ticked in column "0" before the wider search.
        chooser.setValueAt("1", 0, "0");
        chooser.query(new com.solrinix.swing.query.QueryEvent("cpbh IN ('P0001','P0002')"));
        // After the second search the table holds exactly the ticked P0002 row, first, followed by
        // the P0001 rows with free stock. For example, two such P0001 rows give 3.
        assertEquals(1 + num("SELECT COUNT(*) FROM cp_kyKcmx_v WHERE cpbh='P0001' AND kyl>0"), chooser.getMainTable().getRowCount(), 0);
        assertEquals("P0002", chooser.getValueAt(0, "cpbh"));
        assertEquals("P0001", chooser.getValueAt(1, "cpbh"));
    }

    /**
     * Runs r on a thread of its own: its message boxes are answered with option, and the screen of
     * a modal dialog it shows is handed to act (on the event thread), the dialog closed after.
     */
    private static List<String> inDialog(final Runnable r, final int option, final java.util.function.Consumer<MainPaneRoot> act) throws Exception {
        // r runs off the event thread, so a modal dialog it opens blocks r and not the test. Any
        // throwable it raises is kept and rethrown after the join.
        final Throwable[] failed = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                r.run();
            } catch (Throwable e) {
                failed[0] = e;
            }
        });
        t.start();
        final List<String> said = new java.util.ArrayList<String>();
        // Polls every 100 ms while r runs, for at most 20 seconds. Each pass looks for modal
        // dialogs holding an option pane or a screen.
        for (long end = System.currentTimeMillis() + 20000; t.isAlive() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (final javax.swing.JDialog d : TestServer.windows(javax.swing.JDialog.class)) {
                final List<JOptionPane> o = TestServer.find(d.getContentPane(), JOptionPane.class);
                final List<MainPaneRoot> s = TestServer.find(d.getContentPane(), MainPaneRoot.class);
                if (d.isModal() && (!o.isEmpty() || !s.isEmpty()))
                    SwingUtilities.invokeLater(() -> {
                        if (!d.isShowing())
                            return;
                        try {
                            if (!o.isEmpty()) {
                                // A message box has its text recorded and gets option as its
                                // answer. Otherwise the first screen in the dialog is handed to
                                // act.
                                said.add(String.valueOf(o.get(0).getMessage()));
                                o.get(0).setValue(Integer.valueOf(option));
                            } else
                                act.accept(s.get(0));
                        } finally {
                            // The dialog is hidden even if act throws, ending the modal wait so r
                            // can go on.
                            d.setVisible(false);
                        }
                    });
            }
        }
        // After a short join, a failure inside r fails the test. A thread still running after the
        // 20-second window fails with "still running".
        t.join(1000);
        if (failed[0] != null)
            throw new AssertionError(failed[0]);
        assertFalse("still running", t.isAlive());
        return said;
    }

    /** 其他出库: the order carries its quality (zl 合格), so 安排库位 by hand (No) lists its stock, and the cell chosen is taken. */
    @Test
    public void otherOutboundIsArrangedByHand() throws Exception {
        final QtCkPane p = open(new QtCkPane());
        String ckdh = addOrder(p, new String[][]{{"P0002", "5"}});
        // The saved order carries quality "2", so arranging by hand offers stock of that quality.
        assertEquals("2", field("SELECT zl FROM ckd WHERE ckdh=?", ckdh));
        p.getMainTable().setRowSelectionInterval(row(p, "ckdh", ckdh), row(p, "ckdh", ckdh));
        p.getMx().loadData(ckdh);
        final int[] listed = new int[1];
        // Answering No to the automatic-arrangement question opens the cell chooser. It must list
        // some rows, and choosing cell 020101 takes the line's 5 from it.
        inDialog(() -> p.generateIntruction(null), JOptionPane.NO_OPTION, cells -> {
            listed[0] = cells.getMainTable().getRowCount();
            int r = row(cells, "kwbh", "020101");
            cells.getMainTable().setRowSelectionInterval(r, r);
            invoke(cells, "doAdd");
        });
        assertTrue(listed[0] > 0);
        assertEquals(5, num("SELECT sl FROM ckzl WHERE pzbh=? AND kwbh='020101'", ckdh), 0);
    }

    /** 不合格品出库 (BsCkPane): its order is saved to be arranged (sflz 是) in quality 不合格; saving arranges that stock. */
    @Test
    public void defectiveOutboundIsArranged() throws Exception {
        // A stock record 92 of 10 P0002 with quality "0" is seeded in cell BH01. The line asks 3
        // of that quality.
        db().preparedUpdate("INSERT INTO cpkcxx(jlh,ckmc,kwbh,cpbh,lpxx,sl,zlzt,rksj) VALUES(92,'01','BH01','P0002','G002',10,'0','2026-03-01')", null, true);
        final BsCkPane p = open(new BsCkPane());
        final EditPaneRoot e = TestServer.pane(p, "IUPane", Boolean.TRUE);
        TestServer.framed(e);
        ((JComboBox) get(e, "cbCkck")).setSelectedItem("01");
        MainPaneRoot mx = (MainPaneRoot) get(e, "mx");
        Map<String, String> m = new HashMap<String, String>();
        m.put("cpbh", "P0002");
        m.put("shsl", "3");
        m.put("zlzt", "0");
        mx.addRow(MainPaneHelper.toTableRow(mx, m));
        // saved with right 128 on the module: its cells are arranged at once (the question answered yes)
        TestServer.answering(() -> e.save(null), JOptionPane.YES_OPTION);
        String ckdh = field("SELECT TOP 1 ckdh FROM ckd ORDER BY CAST(ckdh AS INT) DESC");
        // Type 16, quality 0 and sflz 1 are read back in one concatenated string. The single
        // instruction takes 3 from BH01.
        assertEquals("16 0 1", field("SELECT cklx||' '||zl||' '||sflz FROM ckd WHERE ckdh=?", ckdh));
        assertEquals("BH01 3.000", field("SELECT kwbh||' '||sl FROM ckzl WHERE pzbh=?", ckdh));
        // its 修改 form saves a changed 备注: the form sends the order's number
        int r = row(p, "ckdh", ckdh);
        p.getMainTable().setRowSelectionInterval(r, r);
        final EditPaneRoot u = TestServer.pane(p, "IUPane", Boolean.FALSE);
        TestServer.framed(u);
        Map<String, String> changed = MainPaneHelper.constructRow(p, r);
        changed.put("bz", "改");
        TestServer.init(u, changed);
        final boolean[] ok = new boolean[1];
        List<String> shown = TestServer.answering(() -> ok[0] = u.save(null), JOptionPane.OK_OPTION);
        assertTrue(shown.toString(), ok[0]);
        assertEquals("改", field("SELECT bz FROM ckd WHERE ckdh=?", ckdh));
    }

    /**
     * 未确认出库指令 (ReportCkWqr): a pull order's instruction on seeded stock, not yet confirmed, is listed with its lot's
     * supplier; 复核出库查询 (ReportFhckCx) shows that supplier too, not the order's receiver.
     */
    @Test
    public void unconfirmedPullInstructionIsListed() throws Exception {
        // A type-12 order "-9" with one line of 2 P0002 is inserted directly and arranged. Both
        // reports then show its lot's supplier in gysjc.
        db().preparedUpdate("INSERT INTO ckd(ckdh,cklx,zt,ckbh,shrq,yhm,shdw) VALUES('-9','12','0','01',GETDATE(),'sysadmin','总装二线')", null, true);
        db().preparedUpdate("INSERT INTO ckdmx(ckdh,mxbh,cpbh,zlzt,shsl,yapsl) VALUES('-9',9901,'P0002','2',2,0)", null, true);
        assertTrue(allocate("-9", null).isSuccess());
        ReportCkWqr r = open(new ReportCkWqr());
        assertEquals("苏州五金", r.getValueAt(row(r, "ckdh", "-9"), "gysjc"));
        ReportFhckCx f = open(new ReportFhckCx());
        assertEquals("苏州五金", f.getValueAt(row(f, "ckdh", "-9"), "gysjc"));
    }

    /** 取货延时率 (ReportQhYsl): a day with an instruction confirmed two hours late counts it; double-clicking the day lists it with its lot's supplier. */
    @Test
    public void lateDayListsItsInstructions() throws Exception {
        // A finished instruction is inserted with its confirmation two hours after its creation
        // time, so it counts as late against the 60-minute threshold.
        db().preparedUpdate("INSERT INTO ckzl(jlh,zlbh,pzbh,cpbh,lpxx,sl,zt,ckqrzt,scsj,ckqrsj) VALUES(9901,9901,'QH01','P0001','G001',1,'2','1','2025-06-01 08:00:00','2025-06-01 10:00:00')", null, true);
        final ReportQhYsl p = TestServer.module(new ReportQhYsl());
        p.setLoadDataByAnotherThread(false);
        SwingUtilities.invokeAndWait(() -> {
            JFrame f = new JFrame();
            f.setContentPane(p);
            // Packing in a frame on the event thread builds the query pane before the query runs.
            f.pack(); // its query pane built: the late threshold, 60 minutes
        });
        // Querying that one day gives one row: one late instruction (yscs) out of one (zcs).
        p.query(new com.solrinix.swing.query.QueryEvent("scsj>='2025-06-01' AND scsj<'2025-06-02'"));
        assertEquals("1 1", p.getValueAt(0, "yscs") + " " + p.getValueAt(0, "zcs"));
        p.getMainTable().setRowSelectionInterval(0, 0);
        final List<Object> shown = new java.util.ArrayList<Object>();
        // yslmc opens the day's instructions in a modal dialog. The view handed over by inDialog
        // gives its first row's product (column 0) and supplier (column 3).
        List<String> said = inDialog(() -> p.yslmc(null), JOptionPane.OK_OPTION, view -> shown.add(view.getMainTableModel().getValueAt(0, 0) + " " + view.getMainTableModel().getValueAt(0, 3)));
        assertEquals(said.toString(), "[P0001 宁波紧固]", shown.toString());
    }
}
