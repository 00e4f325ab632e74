/*
 * Exercises the production screens through the test server: each test opens a pane, drives it by
 * selection, buttons, scanned codes or direct requests, and checks the database rows. A WcsStandIn
 * started in login is made the WcsHttpClient server, so the instructions the screens send can be
 * read back from wcs.tasks() and completed with wcs.finish. The helpers run every action inside
 * TestServer.answering, which answers each dialog with YES and returns the messages shown. request
 * and save hand their result out through a one-element array. Windows are disposed after each
 * test, and the tests rely on rows already in the database such as pallets T0101 to T0109 and
 * cells CELL0001 to CELL0012.
 */
package com.ralvolor.wms.scgl.client;

import static com.ralvolor.wms.TestServer.db;
import static com.ralvolor.wms.TestServer.field;
import static com.ralvolor.wms.TestServer.get;
import static com.ralvolor.wms.TestServer.open;
import static com.ralvolor.wms.TestServer.row;
import static com.ralvolor.wms.TestServer.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wcs.sdk.http.WcsHttpClient;
import com.ralvolor.wcs.standin.WcsStandIn;
import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.base.client.BoxTypes;
import com.ralvolor.wms.gui.MaterialComp;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.query.QueryEvent;
import com.usun.tools.sjdr.data.ErrLineInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Production screens: cells and pallets, test cabinets, retrieval tasks, demands, stations, stacking lines, box tags. */
public class ScglScreensTest {

    @BeforeClass
    public static void login() throws Exception {
        TestServer.signIn("sysadmin", "admin");
        wcs = new WcsStandIn(TestServer.get().getServletRoot());
        WcsHttpClient.setServerUrl(wcs.start(0));
    }

    /**
     * Shared by all tests; its task list grows, so a test takes the newest task from the end.
     */
    private static WcsStandIn wcs;

    @After
    public void closeWindows() {
        TestServer.disposeWindows();
    }

    // ------------------------------------------------------------------ helpers

    private static List<String> answering(Runnable r) throws Exception {
        // Answering YES lets confirmations such as a delete go ahead.
        return TestServer.answering(r, JOptionPane.YES_OPTION);
    }

    /**
     * cmd is a MainPaneRoot command constant such as CMD_DELETE or CMD_FINISH; the messages shown
     * are returned.
     */
    private static List<String> click(final MainPaneRoot p, final int cmd) throws Exception {
        return answering(new Runnable() {
            public void run() {
                p.clickButton(cmd);
            }
        });
    }

    /**
     * The anonymous Runnable cannot return a value or assign a local, so the result is written
     * into a one-element array.
     */
    private static boolean request(final MainPaneRoot p, final int type, final Object[] args) throws Exception {
        final boolean[] ok = new boolean[1];
        answering(new Runnable() {
            public void run() {
                ok[0] = p.request(type, args);
            }
        });
        return ok[0];
    }

    /**
     * The save is given a new JButton as its source.
     */
    private static boolean save(final EditPaneRoot e) throws Exception {
        final boolean[] ok = new boolean[1];
        answering(new Runnable() {
            public void run() {
                ok[0] = e.save(new JButton());
            }
        });
        return ok[0];
    }

    /**
     * Each code is set and posted as an action event, as a scanner ending with Enter would, in
     * order and inside one answering call, so the messages of the whole sequence are collected.
     */
    private static List<String> scan(final JTextField f, final String... codes) throws Exception {
        return answering(new Runnable() {
            public void run() {
                for (String c : codes) {
                    f.setText(c);
                    f.postActionEvent();
                }
            }
        });
    }

    // ------------------------------------------------------------------ Cell

    @Test
    public void cellsAreBoundToAPalletEditedAndTakenOffAndACellOnAnotherPalletIsRefused() throws Exception {
        final Cell cell = open(new Cell());
        EditPaneRoot add = TestServer.pane(cell, "IPane", true);
        TestServer.init(add, null);
        ((MaterialComp) get(add, "cbCpbh")).setSelectedItem("C1001"); // 4 cells a pallet
        JTextField code = (JTextField) get(add, "txtBarcode");
        // a pallet that already has its binding (with a stacking position) is refused
        assertEquals(Arrays.asList("此托盘已经有组盘记录"), scan(code, "T0101"));
        // CELL0005 stands on pallet T0102: the server refuses to bind it elsewhere
        List<String> shown = scan(code, "CELL0009", "CELL0010", "CELL0011", "CELL0005", "T0105");
        // The refusal names the cell and the pallet it is on.
        assertTrue(shown.toString(), shown.toString().contains("CELL0005 已绑定在托盘 T0102"));
        // The cells scanned before the refusal are not bound either, so the refused batch saves
        // nothing.
        assertEquals(null, field("SELECT tpbh FROM sc_cells WHERE cellNo='CELL0009'"));
        // the wrong barcode scanned again is cleared, the right one put in, the pallet scanned: saved
        scan(code, "CELL0005", "CELL0012", "T0105");
        assertEquals("T0105", field("SELECT tpbh FROM sc_cells WHERE cellNo='CELL0009'"));
        // CELL0012 was the fourth cell scanned in the saved sequence, so its position cfwz is 4.
        assertEquals("4", field("SELECT cfwz FROM sc_cells WHERE cellNo='CELL0012'"));
        // The refused cell stays on its own pallet.
        assertEquals("T0102", field("SELECT tpbh FROM sc_cells WHERE cellNo='CELL0005'"));
        // Four rows are the four cells of the saved pallet.
        assertEquals(4, cell.getMainTable().getRowCount()); // the list shows the saved pallet
        // batch edit of the selected rows (dczt, NG)
        select(cell, row(cell, "cellNo", "CELL0009"), row(cell, "cellNo", "CELL0010"));
        EditPaneRoot up = TestServer.pane(cell, "UPane");
        // The selected rows become the edit pane's starting data, so the save applies to both
        // cells.
        TestServer.init(up, com.usun.frame.client.MainPaneHelper.constructSelectedRow(cell));
        List<JComboBox> boxes = TestServer.find(up, JComboBox.class);
        boxes.get(1).setSelectedIndex(1); // NG
        assertTrue(save(up));
        assertEquals("1", field("SELECT NG FROM sc_cells WHERE cellNo='CELL0010'"));
        // take a cell off its pallet
        select(cell, row(cell, "cellNo", "CELL0010"));
        click(cell, MainPaneRoot.CMD_DELETE);
        // Taking a cell off sets isBinding to N and keeps the former pallet in zjtpbh.
        assertEquals("N", field("SELECT isBinding FROM sc_cells WHERE cellNo='CELL0010'"));
        assertEquals("T0105", field("SELECT zjtpbh FROM sc_cells WHERE cellNo='CELL0010'"));
        assertEquals(-1, row(cell, "cellNo", "CELL0010"));
    }

    @Test
    public void testDataAndGradesAreImportedAndShownAndACellNotOnThePalletIsRefused() throws Exception {
        Cell cell = open(new Cell());
        // The query limits the list to the cells of T0101.
        cell.query(new QueryEvent("tpbh='T0101'"));
        select(cell, row(cell, "cellNo", "CELL0002"));
        Map d = new HashMap();
        d.put("tpbh", "T0101");
        d.put("jrwz", "ST01");
        // CSV bytes with a header line; cfwz picks the cell by its position on pallet tpbh. The
        // second data row has NG 1.
        d.put("data", "RD,cfwz,stepName,V,C,NG\n1,1,分容,3.61,20.3,0\n2,2,分容,3.20,15.1,1".getBytes("UTF-8"));
        // Request type 5 carries the map as its only argument; true means accepted.
        assertTrue(request(cell, 5, new Object[]{d}));
        assertEquals("2", field("SELECT jccs FROM sc_cells WHERE cellNo='CELL0002'"));
        assertEquals("1", field("SELECT NG FROM sc_cells WHERE cellNo='CELL0002'"));
        assertEquals(2, Integer.parseInt((String) field("SELECT COUNT(*) FROM sc_cells_jcjg WHERE cellNo='CELL0001'")));
        d.put("data", "RD,cfwz,V\n7,7,3.6".getBytes("UTF-8")); // T0101 has no cell at position 7
        assertFalse(request(cell, 5, new Object[]{d}));
        // jccs is unchanged, so the refused file stored none of its rows.
        assertEquals("2", field("SELECT jccs FROM sc_cells WHERE cellNo='CELL0002'"));
        // grades by barcode; an unknown barcode is an error line and, not ignored, nothing is kept
        List rows = new ArrayList();
        rows.add(new ArrayList(Arrays.asList("CELL0003", "B")));
        rows.add(new ArrayList(Arrays.asList("NOCELL", "B")));
        // With false, error lines are not ignored. NOCELL gives one ErrLineInfo, and CELL0003
        // keeps grade A because nothing is saved.
        ErrLineInfo[] errs = cell.startImportData(new String[]{"cellNo", "classType"}, rows, false);
        assertEquals(1, errs.length);
        assertEquals("A", field("SELECT classType FROM sc_cells WHERE cellNo='CELL0003'"));
        // With true the error is still reported, but the good line is saved.
        assertEquals(1, cell.startImportData(new String[]{"cellNo", "classType"}, rows, true).length);
        assertEquals("B", field("SELECT classType FROM sc_cells WHERE cellNo='CELL0003'"));
        // the test data of the selected cell (看检测数据)
        select(cell, row(cell, "cellNo", "CELL0002"));
        // ViewTestDataA is an inner class, so its constructor takes the enclosing Cell, and it is
        // made accessible before it is called.
        Class<?> view = Class.forName(Cell.class.getName() + "$ViewTestDataA");
        java.lang.reflect.Constructor<?> c = view.getDeclaredConstructor(Cell.class);
        c.setAccessible(true);
        final ZCAction a = (ZCAction) c.newInstance(cell);
        // Run on another thread because the modal dialog blocks its caller until it is closed.
        new Thread(() -> a.actionPerformed(null)).start(); // a modal list of the cell's test data
        MainPaneRoot shown = null;
        // Polls up to 100 times, 100 ms apart (about 10 s), for a JDialog that holds a
        // MainPaneRoot. A dialog without one leaves shown as it was, and if none appears shown
        // stays null and the next line throws.
        for (int i = 0; i < 100 && shown == null; i++, Thread.sleep(100)) {
            for (javax.swing.JDialog w : TestServer.windows(javax.swing.JDialog.class)) {
                List<MainPaneRoot> in = TestServer.find(w, MainPaneRoot.class);
                shown = in.isEmpty() ? shown : in.get(0);
            }
        }
        assertEquals(1, shown.getMainTable().getRowCount());
        assertEquals("分容", shown.getValueAt(0, "stepName"));
    }

    @Test
    public void cell2fBatchEditMovesTheSelectedCellsAndAnEmptyEditIsRefused() throws Exception {
        Cell2F cell = open(new Cell2F());
        // Lists the cells of T0102, whose first two rows are selected next.
        cell.query("tpbh", "T0102");
        select(cell, 0, 1);
        EditPaneRoot up = TestServer.pane(cell, "UPane");
        TestServer.init(up, com.usun.frame.client.MainPaneHelper.constructSelectedRow(cell));
        // A save with nothing changed is refused with a message, and nothing else is shown.
        assertEquals(Arrays.asList("未修改任何记录"), answering(() -> up.save(new JButton())));
        TestServer.find(up, JComboBox.class).get(0).setSelectedItem("已分选");
        assertTrue(save(up));
        assertEquals("已分选", field("SELECT runStatus FROM sc_cells WHERE cellNo='CELL0006'"));
        // The list row is refreshed along with the database.
        assertEquals("已分选", cell.getValueAt(0, "runStatus"));
    }

    // ------------------------------------------------------------------ CellTestMachine, Xjgz

    @Test
    public void testCabinetFinishGivesAnOutboundInstructionAndALockedCabinetGivesNone() throws Exception {
        final CellTestMachine tm = open(new CellTestMachine());
        select(tm, row(tm, "kwbh", "JC01"));
        // a second stock record on the pallet; each gets its own instruction row after the last one
        db().preparedUpdate("INSERT INTO cpkcxx(jlh,ckmc,kwbh,tpbh,cpbh,sl,zlzt) VALUES(9100,'01','JC01','T0102','C1001',1,'1')");
        // ISNULL gives 0 for an empty table, so the two new rows should be last+1 and last+2; with
        // last 40 the group reads "41,42".
        int last = Integer.parseInt((String) field("SELECT ISNULL(MAX(jlh),0) FROM ckzl"));
        List<String> shown = click(tm, MainPaneRoot.CMD_FINISH);
        // Only one message is expected: the instruction made.
        assertEquals("已生成 整盘出库", shown.get(0));
        // sent on to the WCS (catalog 100 opr 2) as a task taking the pallet out of the cabinet,
        // recorded as an outbound instruction that holds the cabinet
        assertEquals(1, shown.size());
        // The newest task on the WCS is the one this finish sent.
        WcsStandIn.Task task = wcs.tasks().get(wcs.tasks().size() - 1);
        assertEquals("T0102", task.container);
        assertEquals("JC01", task.from);
        assertTrue(task.type, task.type.startsWith("ckzl.zt."));
        // The cabinet's sfsd holds the instruction number, which is what locks it for the second
        // finish.
        assertEquals(String.valueOf(task.no), field("SELECT sfsd FROM kwjbxx WHERE kwbh='JC01'"));
        assertEquals("1", field("SELECT zt FROM ckzl WHERE zlbh=?", task.no));
        assertEquals((last + 1) + "," + (last + 2), field("SELECT GROUP_CONCAT(jlh ORDER BY jlh) FROM ckzl WHERE zlbh=?", task.no));
        // again: the cabinet is locked now, so no instruction
        assertEquals(Arrays.asList("未能生成指令，请确认库位 JC01 是否被锁定"), click(tm, MainPaneRoot.CMD_FINISH));
        // resend the cell data of the pallet on the cabinet: into the MES log
        assertEquals(Arrays.asList("成功发送"), answering(() -> tm.sendCellInfo(null)));
        // The log lists the pallet's cells by their position on it.
        assertEquals("库位 JC01 托盘 T0102: 1=CELL0005 2=CELL0006",
                field("SELECT log_message FROM mes_log WHERE log_type='补发电池数据'"));
        // the WCS reports it done: the pallet and its stock leave the cabinet, which is free again
        assertTrue(wcs.finish(task.no, null, null).startsWith("OK"));
        assertEquals("2", field("SELECT zt FROM ckzl WHERE zlbh=?", task.no));
        // SELECT 2 returns a row only when one exists, so null means that no stock of T0102 is
        // left.
        assertEquals(null, field("SELECT 2 FROM cpkcxx WHERE tpbh='T0102'"));
        // The cabinet must be unlocked, empty and without a pallet, all at once.
        assertEquals("0", field("SELECT sfsd FROM kwjbxx WHERE kwbh='JC01' AND zsl=0 AND tpbh IS NULL"));
    }

    @Test
    public void retrievalTaskArrivesMovesItsPalletAndAnArrivedTaskIsNotDeleted() throws Exception {
        final Xjgz x = open(new Xjgz());
        x.query(new QueryEvent("zlbh=9001"));
        select(x, 0);
        click(x, MainPaneRoot.CMD_FINISH);
        // After the finish, zt 2 marks the task arrived. T0103's stock and location move to JC02,
        // and the source cell 020202 is unlocked and emptied.
        assertEquals("2", field("SELECT zt FROM sc_gcgzb WHERE zlbh=9001"));
        assertEquals("JC02", field("SELECT kwbh FROM cpkcxx WHERE tpbh='T0103'"));
        assertEquals("T0103", field("SELECT tpbh FROM kwjbxx WHERE kwbh='JC02'"));
        assertEquals("0", field("SELECT sfsd FROM kwjbxx WHERE kwbh='020202'"));
        assertEquals(null, field("SELECT tpbh FROM kwjbxx WHERE kwbh='020202'"));
        x.query(new QueryEvent("zlbh=9001"));
        select(x, 0);
        // Once arrived, the task cannot be deleted.
        assertEquals(Arrays.asList("不能删除“已抵达”或“已交接”的记录"), click(x, MainPaneRoot.CMD_DELETE));
        // the test in the cabinet is done (模拟检测完成): an outbound instruction for the pallet
        List<String> shown = answering(() -> x.模拟检测完成(null));
        // The last message describes the outbound instruction for T0103.
        assertTrue(shown.toString(), shown.get(shown.size() - 1).contains(",type=整盘出库,carrier=T0103"));
        // The cabinet is locked with the number of the newest ckzl instruction for T0103.
        assertEquals(field("SELECT MAX(zlbh) FROM ckzl WHERE tpbh='T0103'"), field("SELECT sfsd FROM kwjbxx WHERE kwbh='JC02'"));
    }

    // ------------------------------------------------------------------ ScRwb

    @Test
    public void demandsAreAddedArrangedMovedOnAndNotTurnedBack() throws Exception {
        final ScRwb rwb = open(new ScRwb());
        EditPaneRoot add = TestServer.pane(rwb, "IUPane", true);
        TestServer.init(add, null);
        TestServer.find(add, MaterialComp.class).get(0).setSelectedItem("C1001");
        // Planned quantity 4 for product C1001.
        TestServer.find(add, com.solrinix.swing.ZCIntTextField.class).get(0).setText("4");
        assertTrue(save(add));
        // MAX with the seeded number excluded finds the demand just added.
        String rwbh = (String) field("SELECT MAX(rwbh) FROM sc_rwb WHERE sccp='C1001' AND jhscsl=4 AND bzr='sysadmin' AND rwbh<>'XQ20240101-001'");
        assertNotNull(rwbh);
        // arrange stock for the seeded demand (4 grade-A cells of C1001): pallet T0101 from 020201
        rwb.query(new QueryEvent("rwbh='XQ20240101-001'"));
        select(rwb, 0);
        // apkc is private and is called by reflection with a demand number. It returns 4 for the
        // cells arranged, 0 when nothing is left to arrange and -2 for a demand with no stock of
        // its product.
        Method apkc = ScRwb.class.getDeclaredMethod("apkc", Object.class);
        apkc.setAccessible(true);
        assertEquals(4, apkc.invoke(rwb, "XQ20240101-001"));
        assertEquals("020201", field("SELECT ly FROM sc_gcgzb WHERE tpbh='T0101' AND zt='0'"));
        // The source cell is marked -1 in sfsd while the retrieval task is open.
        assertEquals("-1", field("SELECT sfsd FROM kwjbxx WHERE kwbh='020201'"));
        assertEquals("1", field("SELECT zt FROM sc_rwb WHERE rwbh='XQ20240101-001'"));
        // its task deleted (下架跟踪): the demand has its 4 back and is not started; arranged again, the task's arrival counts
        final Xjgz x = open(new Xjgz());
        x.query(new QueryEvent("tpbh='T0101'"));
        select(x, 0);
        click(x, MainPaneRoot.CMD_DELETE);
        // sjscsl and zt are joined with a space: "0 0" means 0 produced and state 0.
        assertEquals("0 0", field("SELECT sjscsl||' '||zt FROM sc_rwb WHERE rwbh='XQ20240101-001'"));
        assertEquals(4, apkc.invoke(rwb, "XQ20240101-001"));
        x.query(new QueryEvent("tpbh='T0101'"));
        select(x, 0);
        click(x, MainPaneRoot.CMD_FINISH);
        // "4 1 4" reads sjscsl 4, zt 1 and ydds 4.
        assertEquals("4 1 4", field("SELECT sjscsl||' '||zt||' '||ydds FROM sc_rwb WHERE rwbh='XQ20240101-001'"));
        // nothing left to arrange: 0; a demand with no stock of its product: -2
        assertEquals(0, apkc.invoke(rwb, "XQ20240101-001"));
        assertEquals(-2, apkc.invoke(rwb, "XQ20240101-002"));
        // delivered: not deleted
        rwb.query(new QueryEvent("rwbh='XQ20240101-001'"));
        select(rwb, 0);
        assertEquals(Arrays.asList("已经安排电池，不允许删除"), click(rwb, MainPaneRoot.CMD_DELETE));
        // state moves on (1 → 2), not back
        Map d = new HashMap();
        d.put("rwbh", "XQ20240101-001");
        d.put("zt", Integer.valueOf(2));
        // Type 5 takes the map and a null second argument. Moving zt from 1 to 2 is accepted, and
        // setting it back to 1 is refused.
        assertTrue(request(rwb, 5, new Object[]{d, null}));
        d.put("zt", Integer.valueOf(1));
        assertFalse(request(rwb, 5, new Object[]{d, null}));
        assertEquals("2", field("SELECT zt FROM sc_rwb WHERE rwbh='XQ20240101-001'"));
        // the new one is deleted
        rwb.query(new QueryEvent("rwbh='" + rwbh + "'"));
        select(rwb, 0);
        click(rwb, MainPaneRoot.CMD_DELETE);
        // SELECT 2 finds no row, so the new demand is gone.
        assertEquals(null, field("SELECT 2 FROM sc_rwb WHERE rwbh=?", rwbh));
    }

    // ------------------------------------------------------------------ Xjsd, StackLines, lists

    @Test
    public void stationSettingsAreSavedAndAnIntervalWithoutACodeIsRefused() throws Exception {
        // Built without open, because the station settings are driven through their own Xjgw part
        // and button.
        final Xjsd sd = new Xjsd();
        Xjgw gw = TestServer.find(sd, Xjgw.class).get(0);
        gw.txtInterval.setText("90");
        final JButton save = TestServer.find(sd, com.solrinix.swing.ZCButton.class).get(0);
        // An interval without a material code is refused.
        assertEquals(Arrays.asList("请输入物料编码"), answering(() -> save.doClick()));
        // Typing "C10" offers two codes, and exactly one option matches C1002.
        assertEquals(2, gw.getListItems("C10").size()); // typed into the code box: the codes it offers
        assertEquals(1, gw.fetchOptionsByCode("C1002").length);
        gw.setSelectedItem("C1002");
        assertEquals(Arrays.asList("成功保存"), answering(() -> save.doClick()));
        // Station 1 keeps the code in gwcs1 and the interval in gwcs2.
        assertEquals("C1002", field("SELECT gwcs1 FROM sc_gwxx WHERE gwid=1"));
        assertEquals("90", field("SELECT gwcs2 FROM sc_gwxx WHERE gwid=1"));
    }

    @Test
    public void listsShowTheirRowsAndTheStackingLineItsCells() throws Exception {
        final CellsTemp temp = TestServer.openInFrame(new CellsTemp());
        assertEquals(3, temp.getMainTable().getRowCount());
        List<String> offered = new ArrayList<String>(); // what its code serves: delete (5/36 type 3)
        for (JButton b : TestServer.find(temp, JButton.class)) {
            // Only buttons with text are listed, so buttons without a label do not count.
            if (b.getText().length() > 0) {
                offered.add(b.getText());
            }
        }
        assertEquals("[刷新(R), 删除(D), 查询(Q)]", offered.toString());
        select(temp, row(temp, "pallet_no", "T0109"));
        click(temp, MainPaneRoot.CMD_DELETE);
        assertEquals(null, field("SELECT 2 FROM sc_cells_temp WHERE pallet_no='T0109'"));
        Map d = new HashMap();
        d.put("pallet_no", "T0109");
        // Type 3 takes the map, the key field and the table; it is refused because the row is
        // already gone.
        assertFalse(request(temp, 3, new Object[]{d, "pallet_no", "sc_cells_temp"}));
        // From 3 rows to 1: the delete removed every row of T0109, which had two.
        assertEquals(1, temp.getMainTable().getRowCount());
        assertTrue(open(new LogPane()).getMainTable().getRowCount() >= 2);
        Xjhz hz = new Xjhz();
        // Loading on the calling thread means the rows are there when the count is read.
        hz.setLoadDataByAnotherThread(false);
        hz.query(new QueryEvent(""));
        assertTrue(hz.getMainTable().getRowCount() >= 1);
        // the stacking line, switched on: its first station shows the pallet and cells standing on it
        db().preparedUpdate("UPDATE sc_gwxx SET gwzt='1' WHERE gwid=2");
        StackLines sl = new StackLines();
        sl.tabs.setSelectedIndex(1);
        // doLogic is private, so it is called by reflection to fill the second tab at once.
        Method m = StackLines.class.getDeclaredMethod("doLogic");
        m.setAccessible(true);
        m.invoke(sl);
        List<String> texts = new ArrayList<String>();
        // Collects the texts of the tab's fields, where the pallet and its cells are shown.
        for (JTextField t : TestServer.find((StackLinePane) sl.tabs.getComponentAt(1), JTextField.class)) {
            texts.add(t.getText());
        }
        assertTrue(texts.toString(), texts.contains("T0104") && texts.contains("CELL0007") && texts.contains("CELL0008"));
        db().preparedUpdate("UPDATE sc_gwxx SET gwzt='0' WHERE gwid=2");
    }

    // ------------------------------------------------------------------ BoxTypes

    @Test
    public void aBoxTagIsInitialisedAtAReaderAndNoReaderIsRefused() throws Exception {
        BoxTypes bt = open(new BoxTypes());
        select(bt, row(bt, "dm", "2"));
        final EditPaneRoot tag = TestServer.pane(bt, "TagInitPane");
        TestServer.init(tag, null);
        assertTrue(save(tag));
        // The newest log line for the tag initialisation names the box type and the channel.
        assertEquals("箱型 2 通道 3", field("SELECT MAX(zy) FROM sys_log WHERE czms='初始化RFID标签' AND djbh='1L1'"));
        // With no reader chosen (index -1), the save is refused.
        TestServer.find(tag, JComboBox.class).get(0).setSelectedIndex(-1);
        assertFalse(save(tag));
    }
}
