/*
 * Drives the goods and storage base-data screens end to end against the test server. Each test
 * opens a screen, fills and saves its edit forms or sends the screen's requests directly, then
 * checks the result with SQL and with the screen's table model. The helpers reach private inner
 * forms and methods by reflection, type values into inputs found by their captions, and run
 * queries and Excel imports the way the screens' own dialogs would. A class-wide AWT listener
 * records and closes every dialog that holds an option pane. The after-test hook fails the test if
 * any message was recorded, so an unexpected box becomes a failure instead of a hang.
 */
package com.ralvolor.wms.base.client;

import static com.ralvolor.wms.TestServer.db;
import static com.ralvolor.wms.TestServer.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.base.data.Ckxx;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.stock.CellNoPane;
import com.solrinix.swing.query.QueryDialog;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;
import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.tools.sjdr.client.DataImportPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Base-data screens of goods and storage: box types, warehouses and cells, product attachments,
 * materials, grading parameters, breakpoints, equipment types and equipment.
 */
public class BaseScreensGoodsTest {

    /**
     * Runs before each test, so every test has a signed-in session for the server requests its
     * screens send.
     */
    @Before
    public void login() throws Exception {
        TestServer.signIn("sysadmin", "admin");
    }

    /** Messages of boxes that opened during a test: none is expected, each would wait for a click. */
    private static final List<String> boxes = new java.util.Vector<String>();

    static {
        // Registered once, when the class loads, for the whole JVM. The list is a Vector because
        // the listener adds to it on the event thread while the test thread copies and clears it.
        java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            // Only dialogs are watched, so the hidden JFrames the helpers build are ignored.
            // Disposing the dialog also lets a modal box return instead of blocking the step that
            // opened it.
            if (e.getID() == java.awt.event.WindowEvent.WINDOW_OPENED && e.getSource() instanceof javax.swing.JDialog) {
                javax.swing.JDialog d = (javax.swing.JDialog) e.getSource();
                for (javax.swing.JOptionPane o : TestServer.find(d, javax.swing.JOptionPane.class)) {
                    boxes.add(String.valueOf(o.getMessage()));
                    d.dispose();
                }
            }
        }, java.awt.AWTEvent.WINDOW_EVENT_MASK);
    }

    @After
    public void closeWindows() {
        // Windows are disposed first. The recorded messages are then copied and cleared before the
        // assert, so a failing test leaves nothing behind to fail the next one. Comparing with
        // "[]" puts every recorded message into the failure text.
        TestServer.disposeWindows();
        List<String> shown = new java.util.ArrayList<String>(boxes);
        boxes.clear();
        assertEquals("message boxes", "[]", shown.toString());
    }

    // ------------------------------------------------------------------ helpers

    private static void run(final Runnable r) throws Exception {
        // Wraps the Runnable as a Callable returning null, so UI steps go through the same onEdt
        // call as the steps that return a value.
        onEdt(() -> {
            r.run();
            return null;
        });
    }

    /** The screen as the module tree opens it: its module ID, in a window, loaded synchronously. */
    private static <T extends MainPaneRoot> T open(final T pane, boolean load) throws Exception {
        // Background loading is switched off so that loadData has filled the table before run
        // returns and the test can read rows straight away.
        TestServer.module(pane).setLoadDataByAnotherThread(false);
        run(() -> {
            // Packing the frame gives the pane a displayable parent. The frame is never made
            // visible.
            JFrame f = new JFrame();
            f.setContentPane(pane);
            f.pack();
            // Tests pass false when they only send requests, or when they load a specific key
            // themselves, as with loadData("C1001") for attachments.
            if (load) {
                pane.loadData(null);
            }
        });
        return pane;
    }

    /** Builds an edit form (its jbInit runs when it gets a window), as the dialog would. */
    private static <T extends EditPaneRoot> T form(final T pane, MainPaneRoot main) throws Exception {
        // The main screen is attached only when the form has none yet, so a form built by its
        // outer screen keeps the screen it was given.
        if (pane.getMainPane() == null && main != null) {
            pane.setMainPane(main);
        }
        run(() -> {
            JFrame f = new JFrame();
            f.setContentPane(pane);
            f.pack();
        });
        return pane;
    }

    /** An inner form the screen keeps private, built as its doAdd/doModify builds it. */
    private static <T extends EditPaneRoot> T inner(Object outer, String name, Object... args) throws Exception {
        // Inner classes are named Outer$Name. The constructor is chosen by parameter count alone,
        // with one extra slot for the enclosing instance. For example, inner(p, "IUPane", true)
        // needs a two-parameter constructor and calls it with (p, true).
        Class<?> c = Class.forName(outer.getClass().getName() + "$" + name);
        for (Constructor<?> k : c.getDeclaredConstructors()) {
            if (k.getParameterCount() == args.length + 1) {
                k.setAccessible(true);
                Object[] all = new Object[args.length + 1];
                all[0] = outer;
                System.arraycopy(args, 0, all, 1, args.length);
                return (T) k.newInstance(all);
            }
        }
        // Reached when no constructor has the expected count.
        throw new IllegalArgumentException(name);
    }

    private static Object call(Object target, String method, Object... args) throws Exception {
        // Walks from the runtime class up through its superclasses, so private and inherited
        // methods are found. The first method with the right name and argument count wins, and
        // parameter types are not checked.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new IllegalArgumentException(method);
    }

    /** Types value into the input the form labels with the field's caption. */
    private static void set(Container form, MainPaneRoot main, String field, Object value) throws Exception {
        // getString gives the caption the screen shows for the field. The input is the component
        // that this caption's label is set for, and labels without a labelFor target are skipped.
        // For example, set(add, p, "dm", "37") finds the label showing the caption of dm and shows
        // "37" in its input.
        String caption = main.getString(field);
        for (JLabel l : TestServer.find(form, JLabel.class)) {
            if (caption.equals(l.getText()) && l.getLabelFor() != null) {
                final Component c = l.getLabelFor();
                // The value goes through EditPaneHelper on the UI thread, so the input receives it
                // the way the form itself shows values.
                run(() -> EditPaneHelper.showValueOnComponent(value, c));
                return;
            }
        }
        throw new IllegalArgumentException("no input " + field);
    }

    private static boolean save(final EditPaneRoot form) throws Exception {
        // Returns save's own result. In these tests an add returns false because its form stays
        // open for the next entry, while a successful modify returns true.
        return onEdt(() -> form.save(null));
    }

    private static String field(String sql, Object... p) throws Exception {
        // Keeps a null from TestServer.field as null, so assertEquals(null, ...) can check that a
        // row is gone.
        return java.util.Objects.toString(TestServer.field(sql, p), null);
    }

    private static int rowOf(MainPaneRoot pane, String field, String value) {
        // Scans model rows, so the result is a model index. It returns -1 when no row holds the
        // value, and callers either assert a non-negative index or expect -1.
        for (int r = 0; r < pane.getMainTableModel().getRowCount(); r++) {
            if (value.equals(pane.getStringValueAt(r, field))) {
                return r;
            }
        }
        return -1;
    }

    private static void select(final MainPaneRoot pane, final int... rows) throws Exception {
        run(() -> {
            pane.getMainTable().clearSelection();
            for (int r : rows) {
                // rowOf gives model indexes, so each one is converted to the view index before it
                // is added to the selection. This matters whenever the table is sorted or
                // filtered.
                int v = pane.getMainTable().convertRowIndexToView(r);
                pane.getMainTable().addRowSelectionInterval(v, v);
            }
        });
    }

    /** Runs the screen's query pane with the given item values, as its query dialog does. */
    private static void query(final MainPaneRoot pane, Object... nameValue) throws Exception {
        // The query pane and its item list are reached reflectively, so the test fills the same
        // item components a user would.
        final QueryPane qp = (QueryPane) call(pane, "getQueryPane");
        Field f = QueryPane.class.getDeclaredField("items");
        f.setAccessible(true);
        List<QueryItem> items = (List<QueryItem>) f.get(qp);
        // nameValue holds pairs of item name and value, so the loop steps by two.
        for (int i = 0; i < nameValue.length; i += 2) {
            boolean found = false;
            for (QueryItem qi : items) {
                if (qi.getName().equals(nameValue[i])) {
                    Component c = qi.getComponent();
                    List<JTextField> t = TestServer.find((Container) c, JTextField.class);
                    // The value goes into the item's component itself when that component is a
                    // text field or contains none. Otherwise it goes into the first text field
                    // inside it.
                    Component input = c instanceof JTextField || t.isEmpty() ? c : t.get(0);
                    final Object v = nameValue[i + 1];
                    run(() -> EditPaneHelper.showValueOnComponent(v, input));
                    // Selecting the item makes it part of the query that doQuery builds.
                    qi.setSelected(true);
                    found = true;
                }
            }
            // An item name the pane does not have fails the test here instead of being skipped
            // silently.
            assertTrue("query item " + nameValue[i], found);
        }
        // The query dialog is built around the filled pane and doQuery is called on it directly,
        // without showing the dialog.
        run(() -> new QueryDialog(pane, "查询", qp, pane).doQuery());
    }

    private static void waitFor(Callable<Boolean> c) throws Exception {
        // Polls up to 100 times, 100 ms apart, which is about ten seconds. It then checks once
        // more and asserts, so a condition that never holds fails the test.
        for (int i = 0; i < 100 && !c.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(c.call());
    }

    private static File xls(String[]... rows) throws Exception {
        // Writes each string as a text cell at column c and row r, so the first array is the
        // sheet's first row. The callers use that row for the column headers.
        File f = File.createTempFile("import", ".xls");
        WritableWorkbook wb = Workbook.createWorkbook(f);
        WritableSheet s = wb.createSheet("s", 0);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                s.addCell(new Label(c, r, rows[r][c]));
            }
        }
        // The workbook has to be written before it is closed for the cells to reach the file.
        wb.write();
        wb.close();
        return f;
    }

    /** Runs the import of the non-modal import dialog the screen opened, on the file. */
    private static void importFile(File f) throws Exception {
        DataImportPane dip = null;
        // Scans every window. If several showing windows hold an import pane, the last one found
        // is used.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && !TestServer.find(w, DataImportPane.class).isEmpty()) {
                dip = TestServer.find(w, DataImportPane.class).get(0);
            }
        }
        assertNotNull(dip);
        final DataImportPane p = dip;
        run(() -> {
            // Opens the file in the pane and clicks each button whose text starts with the import
            // caption. The import may finish later, so callers wait on the database with waitFor.
            p.open(f);
            for (JButton b : TestServer.find(p, JButton.class)) {
                if (b.getText().startsWith("导入")) {
                    b.doClick();
                }
            }
        });
    }

    // ------------------------------------------------------------------ BoxTypes

    @Test
    public void boxTypesListAddModifyDelete() throws Exception {
        BoxTypes p = open(new BoxTypes(), true);
        // Codes 1 and 2 are expected to be in the seeded data.
        assertTrue(rowOf(p, "dm", "1") >= 0 && rowOf(p, "dm", "2") >= 0);
        EditPaneRoot add = form(inner(p, "IUPane", true), p);
        set(add, p, "dm", "37");
        set(add, p, "mc", "周转箱");
        set(add, p, "blsx1", "3");
        assertFalse(save(add));   // an add keeps the form open for the next entry
        // Box types are rows of the shared code table under sbm 'cpxx.bzqkz'.
        assertEquals("周转箱", field("SELECT mc FROM usun_dm_mc_dzb WHERE sbm='cpxx.bzqkz' AND dm='37'"));
        assertEquals("3", field("SELECT blsx1 FROM usun_dm_mc_dzb WHERE sbm='cpxx.bzqkz' AND dm='37'"));

        select(p, rowOf(p, "dm", "37"));
        // The modify form is created without a window first and receives the selected row through
        // init. Only after that does form give it a window, so the row's values are already in
        // place when jbInit runs.
        EditPaneRoot mod = inner(p, "IUPane", false);
        call(mod, "init", com.usun.frame.client.MainPaneHelper.constructSelectedRow(p));
        form(mod, p);
        set(mod, p, "mc", "大周转箱");
        assertTrue(save(mod));
        assertEquals("大周转箱", field("SELECT mc FROM usun_dm_mc_dzb WHERE sbm='cpxx.bzqkz' AND dm='37'"));

        // what doDelete sends after its confirmation
        Map d = new HashMap();
        d.put("sbm", "cpxx.bzqkz");
        d.put("dm", "37");
        // Command 3 with the data map, the key names sbm and dm, and the screen's table list is
        // the delete. Sending it directly skips the confirmation box, which the listener would
        // otherwise record, failing the test.
        assertTrue(p.commitRequest(3, new Object[] {d, new String[] {"sbm", "dm"}, p.getTableList()}).isSuccess());
        assertEquals(null, field("SELECT mc FROM usun_dm_mc_dzb WHERE sbm='cpxx.bzqkz' AND dm='37'"));
    }

    @Test
    public void boxTypeWithoutCodeIsRefused() throws Exception {
        // Nothing needs loading because only the add request is sent.
        BoxTypes p = open(new BoxTypes(), false);
        Map d = new HashMap();
        d.put("sbm", "cpxx.bzqkz");
        d.put("dm", "");
        d.put("mc", "");
        // Command 1 is the add. An empty code must come back unsuccessful, with the "不能为空"
        // message.
        ObjectFromServlet ofs = p.commitRequest(1, new Object[] {d, new String[] {"sbm", "dm"}, p.getTableList()});
        assertFalse(ofs.isSuccess());
        assertTrue(String.valueOf(ofs.getReturnedValue()).contains("不能为空"));
    }

    // ------------------------------------------------------------------ CkxxPane / KwxxPane

    @Test
    public void warehouseAndCellsInstallEditZoneDelete() throws Exception {
        CkxxPane ck = open(new CkxxPane(), true);
        assertTrue(rowOf(ck, "dm", "01") >= 0);
        EditPaneRoot add = form(ck.new IUPane(true), ck);
        // The first two text fields of the warehouse add form take the code and the name. The save
        // result is not asserted; the SQL check below covers it.
        List<JTextField> t = TestServer.find(add, JTextField.class);
        run(() -> {
            t.get(0).setText("T7");
            t.get(1).setText("测试平库");
        });
        save(add);
        assertEquals("测试平库", field("SELECT mc FROM ckxx WHERE dm='T7'"));

        // The cell list comes from the warehouse screen. Turning off its background loading keeps
        // its table filled by the time the following asserts read it.
        KwxxPane kw = ck.getMx();
        kw.setLoadDataByAnotherThread(false);
        select(ck, rowOf(ck, "dm", "T7"));
        KwxxPane.IUPane all = form(kw.new IUPane(10), kw);   // 2 lines, 2 columns, 3 layers
        // With 2 lines, 2 columns and 3 layers, the layout gives 2 × 2 × 3 = 12 cells. Each line's
        // entry in pxx reads columns*layers, here 2*3.
        cellNo(all, "2", "2", "3");
        assertTrue(save(all));
        assertEquals("12", field("SELECT COUNT(*) FROM kwjbxx WHERE ckmc='T7'"));
        assertEquals("01=2*3; 02=2*3", field("SELECT pxx FROM ckxx WHERE dm='T7'"));
        assertEquals("01=2*3; 02=2*3", ck.getValueAtSelected("pxx"));
        assertEquals(12, kw.getMainTableModel().getRowCount());

        KwxxPane.IUPane single = form(kw.new IUPane(14), kw);
        cellNo(single, "3", "1", "1");
        assertFalse(save(single));   // stays open for the next cell
        KwxxPane.IUPane layer = form(kw.new IUPane(13), kw);   // layer 4 of line 1, columns 1-2
        cellNo(layer, "1", "2", "4");
        save(layer);
        assertEquals("15", field("SELECT COUNT(*) FROM kwjbxx WHERE ckmc='T7'"));

        // Two cells are selected, and one modify changes both of them, as the count of 2 below
        // shows.
        select(kw, rowOf(kw, "kwbh", "010101"), rowOf(kw, "kwbh", "010102"));
        KwxxPane.IUPane mod = kw.new IUPane();
        call(mod, "init", com.usun.frame.client.MainPaneHelper.constructSelectedRow(kw));
        form(mod, kw);
        set(mod, kw, "kfwpgd", "1800");
        assertTrue(save(mod));
        assertEquals("2", field("SELECT COUNT(*) FROM kwjbxx WHERE ckmc='T7' AND kfwpgd=1800"));

        KwxxPane.FqPane fq = form(kw.new FqPane(), kw);   // zone C for line 2, layers 2-3
        run(() -> {
            fq.rangeLine.setValue(new String[] {"2", "2"});
            fq.rangeLayer.setValue(new String[] {"2", "3"});
            fq.cbQysx.setSelectedIndex(3);
        });
        save(fq);
        assertEquals("4", field("SELECT COUNT(*) FROM kwjbxx WHERE ckmc='T7' AND qysx='C'"));
        assertEquals("0", field("SELECT COUNT(*) FROM kwjbxx WHERE ckmc='T7' AND qysx='C' AND pai<>2"));

        // what doDelete sends after the cell number was confirmed: line 3 by "03____"
        Map d = new HashMap();
        d.put("ckmc", "T7");
        d.put("kwbh", "03____");
        ObjectFromServlet ofs = kw.commitRequest(3, new Object[] {d});
        assertTrue(String.valueOf(ofs.getReturnedValue()), ofs.isSuccess());
        assertEquals("01=2*4; 02=2*3", ofs.getReturnedValue());
        assertEquals("14", field("SELECT COUNT(*) FROM kwjbxx WHERE ckmc='T7'"));

        query(kw, "pai", "2");
        assertEquals(6, kw.getMainTableModel().getRowCount());
    }

    /**
     * Fills the form's first cell-number pane. Its line, column and layer inputs are used as text
     * fields.
     */
    private static void cellNo(Container form, String line, String column, String layer) throws Exception {
        CellNoPane c = TestServer.find(form, CellNoPane.class).get(0);
        run(() -> {
            ((JTextField) c.getLine()).setText(line);
            ((JTextField) c.getColumn()).setText(column);
            ((JTextField) c.getLayer()).setText(layer);
        });
    }

    @Test
    public void warehouseWithoutCodeAndCellsWithoutNumberAreRefused() throws Exception {
        CkxxPane ck = open(new CkxxPane(), true);
        Ckxx d = new Ckxx();
        d.dm = "";
        d.mc = "无代码";
        // Command 1 with an empty code is refused by the warehouse add.
        assertFalse(ck.commitRequest(1, new Object[] {d, null}).isSuccess());
        Map v = new HashMap();
        v.put("ckmc", "01");
        v.put("kwbh", "");
        // Command 15 is sent with the same mode numbers the cell forms above are built with: 10
        // for a whole layout and 14 for a single cell. Both an empty cell number and an existing
        // cell must be refused.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(0, 15, new Object[] {10, v});
        assertFalse(ofs.isSuccess());
        v.put("kwbh", "010101");   // existing cell
        assertFalse(SecureAccesser.commitRequest(0, 15, new Object[] {14, v}).isSuccess());
    }

    // ------------------------------------------------------------------ CpFjxxPane

    @Test
    public void productAttachmentsListAddModifyDelete() throws Exception {
        CpFjxxPane p = open(new CpFjxxPane(), false);
        // The attachment list is loaded for product C1001 explicitly, since open was asked not to
        // load.
        run(() -> p.loadData("C1001"));
        assertTrue(rowOf(p, "fjmc", "说明书") >= 0 && rowOf(p, "fjmc", "充电器") >= 0);
        // The selection is cleared so the add form does not start from a selected row.
        run(() -> p.getMainTable().clearSelection());
        CpFjxxPane.IUPane add = form(p.new IUPane(true), p);
        set(add, p, "fjmc", "保修卡");
        set(add, p, "fjsl", "2");
        save(add);
        // The count is cast to INT so that it compares as "2" whatever the column's numeric scale.
        assertEquals("2", field("SELECT CAST(fjsl AS INT) FROM cpfjxx WHERE cpbh='C1001' AND fjmc='保修卡'"));

        select(p, rowOf(p, "fjmc", "保修卡"));
        CpFjxxPane.IUPane mod = p.new IUPane(false);
        call(mod, "init", com.usun.frame.client.MainPaneHelper.constructSelectedRow(p));
        form(mod, p);
        set(mod, p, "fjsl", "3");
        assertTrue(save(mod));
        assertEquals("3", field("SELECT CAST(fjsl AS INT) FROM cpfjxx WHERE cpbh='C1001' AND fjmc='保修卡'"));

        Map d = new HashMap();
        d.put("cpbh", "C1001");
        d.put("fjmc", "保修卡");
        // request returns only success as a boolean. commitRequest, used below, returns the
        // servlet result with its message.
        assertTrue(p.request(3, new Object[] {d, new String[] {"cpbh", "fjmc"}, p.getTableList()}));
        assertEquals(null, field("SELECT fjmc FROM cpfjxx WHERE cpbh='C1001' AND fjmc='保修卡'"));

        d.put("fjmc", "");   // no attachment name
        // Command 1 with the same key names is the add. The two cases are an empty attachment name
        // and a name that C1001 already has.
        assertFalse(p.commitRequest(1, new Object[] {d, new String[] {"cpbh", "fjmc"}, p.getTableList()}).isSuccess());
        d.put("fjmc", "说明书");   // the same name twice
        assertFalse(p.commitRequest(1, new Object[] {d, new String[] {"cpbh", "fjmc"}, p.getTableList()}).isSuccess());
    }

    // ------------------------------------------------------------------ CpxxPane

    @Test
    public void materialsListQueryAddModify() throws Exception {
        CpxxPane p = open(new CpxxPane(), true);
        assertTrue(rowOf(p, "cpbh", "P0001") >= 0 && rowOf(p, "cpbh", "C1002") >= 0);
        query(p, "cpbh", "C100");   // first operation of the item: equal
        // No material code equals "C100", so nothing is listed, even though C1001 and C1002 exist.
        assertEquals(0, p.getMainTableModel().getRowCount());
        query(p, "cpmc", "电池包");
        assertTrue(rowOf(p, "cpbh", "C1001") >= 0 && rowOf(p, "cpbh", "P0001") < 0);

        run(() -> p.getMainTable().clearSelection());
        CpxxPane.IUPane add = form(p.new IUPane(true), p);
        set(add, p, "cpbh", "G9001");
        set(add, p, "cpmc", "测试物料");
        set(add, p, "cpgg1", "10x10");
        save(add);
        assertEquals("测试物料", field("SELECT cpmc FROM cpxx WHERE cpbh='G9001'"));
        assertEquals("1", field("SELECT CAST(jzl AS INT) FROM cpxx WHERE cpbh='G9001'"));   // empty jzl sent as 1
        assertTrue(rowOf(p, "cpbh", "G9001") >= 0);
        assertTrue(rowOf(open(new CpxxPane(), true), "cpbh", "G9001") >= 0);   // a valid part: listed when reopened

        select(p, rowOf(p, "cpbh", "G9001"));
        CpxxPane.IUPane mod = p.new IUPane(false);
        call(mod, "init", com.usun.frame.client.MainPaneHelper.constructSelectedRow(p));
        form(mod, p);
        set(mod, p, "cpgg1", "20x20");
        assertTrue(save(mod));
        assertEquals("20x20", field("SELECT cpgg1 FROM cpxx WHERE cpbh='G9001'"));

        Map d = new HashMap();   // what an add without a code sends
        d.put("cpbh", "");
        d.put("cpmc", "无编号");
        // This screen's add takes the single key name cpbh as a string, not an array of names.
        assertFalse(p.commitRequest(1, new Object[] {d, "cpbh", p.getTableList()}).isSuccess());
    }

    @Test
    public void materialCategoryCodeCascadeAttachmentsSuppliers() throws Exception {
        // Seeds a material, a stock row for it and a supplier link directly in the database, so
        // the code change at the end can be checked against every related table.
        db().preparedUpdate("INSERT INTO cpxx(cpbh,cpmc,wzlb,sfyx,jhj) VALUES('G9101','级联物料','01','1',5)", null, true);
        db().preparedUpdate("INSERT INTO cpkcxx(jlh,ckmc,kwbh,cpbh,cpmc,sl) VALUES(9101,'01','020301','G9101','旧名',1)", null, true);
        db().preparedUpdate("INSERT INTO 物料供应商关系(物料ID,供应商ID,包装量) VALUES('G9101','G001',10)", null, true);
        CpxxPane p = open(new CpxxPane(), true);
        select(p, rowOf(p, "cpbh", "G9101"));

        // the suppliers of the selected material
        LjGys vendors = TestServer.find(p, LjGys.class).get(0);
        // The supplier list of the selected row fills in on its own, so the test polls its row
        // count, reading it on the UI thread.
        waitFor(() -> onEdt(() -> vendors.getMainTableModel().getRowCount() == 1));

        // change category: what the chosen category sends for the selected rows
        call(p, "doOneBatchSet", p.getSelectedRows(), p.getModelIndexColumn("wzlb"), 0, 1, "02", 29);
        assertEquals("02", field("SELECT wzlb FROM cpxx WHERE cpbh='G9101'"));
        assertEquals("02", p.getStringValueAtSelected("wzlb"));

        // cascade update of the name and the current stock's price (after its confirmation)
        db().preparedUpdate("UPDATE cpxx SET cpmc='新名' WHERE cpbh='G9101'", null, true);
        // Command 32 gets the list of codes and the field spec "cpmc&dqkc_jhj&". It copies the
        // name changed just above, together with the price 5 from the seed, onto the stock row.
        assertTrue(SecureAccesser.commitRequest(0, 32, new Object[] {Arrays.asList("G9101"), "cpmc&dqkc_jhj&"}).isSuccess());
        assertEquals("新名", field("SELECT cpmc FROM cpkcxx WHERE jlh=9101"));
        assertEquals("5", field("SELECT CAST(jhj AS INT) FROM cpkcxx WHERE jlh=9101"));

        // attachments of the selected material in their own window
        run(() -> new MethodCallAction("附件信息(J)", p, "showAccessories").actionPerformed(null));
        CpFjxxPane fj = null;
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && !TestServer.find(w, CpFjxxPane.class).isEmpty()) {
                fj = TestServer.find(w, CpFjxxPane.class).get(0);
            }
        }
        assertNotNull(fj);

        // change code to a new one
        CpxxPane.KeyUpdatePane key = p.new KeyUpdatePane();
        // init receives the old code before the form gets its window, as in the modify forms.
        key.init("G9101");
        form(key, p);
        run(() -> TestServer.find(key, JTextField.class).get(0).setText("G9102"));
        assertTrue(save(key));
        // The new code must be in the materials table, on the stock row and on the supplier link.
        // The selected table row must also show it without a reload.
        assertEquals("G9102", field("SELECT cpbh FROM cpxx WHERE cpbh='G9102'"));
        assertEquals("G9102", field("SELECT cpbh FROM cpkcxx WHERE jlh=9101"));
        assertEquals("G9102", field("SELECT 物料ID FROM 物料供应商关系 WHERE 供应商ID='G001' AND 物料ID='G9102'"));
        assertEquals("G9102", p.getStringValueAtSelected("cpbh"));
        // the same code again is refused before anything is sent
        assertFalse(SecureAccesser.commitRequest(0, 31, new Object[] {"G9102", "G9102"}).isSuccess());
    }

    @Test
    public void materialsImportFromExcel() throws Exception {
        CpxxPane p = open(new CpxxPane(), true);
        run(() -> p.clickButton(MainPaneRoot.CMD_FINISH));   // command 4 of an importing screen
        // The header row uses the screen's captions, so each column is matched to its field by
        // caption. P0002 already exists, so its row updates the name.
        importFile(xls(new String[] {p.getString("cpbh"), p.getString("cpmc"), p.getString("wzlb"), p.getString("jldw")},
                new String[] {"G9201", "导入物料一", "01", "箱"},
                new String[] {"P0002", "螺母M6改", "01", "个"}));
        // The import may still be running, so the test waits for the new row before checking it.
        waitFor(() -> "导入物料一".equals(field("SELECT cpmc FROM cpxx WHERE cpbh='G9201'")));
        assertEquals("箱", field("SELECT jldw FROM cpxx WHERE cpbh='G9201'"));
        assertEquals("螺母M6改", field("SELECT cpmc FROM cpxx WHERE cpbh='P0002'"));
        waitFor(() -> onEdt(() -> rowOf(p, "cpbh", "G9201") >= 0));

        // a row without a code is listed as rejected and, without "ignore errors", nothing is kept
        Object errs = p.startImportData(new String[] {"cpbh", "cpmc"},
                Arrays.asList(new Object[] {new String[] {"G9202", "x"}, new String[] {"", "y"}}), false);
        assertEquals(1, ((Object[]) errs).length);
        assertEquals(null, field("SELECT cpbh FROM cpxx WHERE cpbh='G9202'"));
    }

    // ------------------------------------------------------------------ Djpdcs

    @Test
    public void gradingParametersListAddModifyDelete() throws Exception {
        Djpdcs p = open(new Djpdcs(), true);
        assertTrue(rowOf(p, "gycs3", "AB12") >= 0 && rowOf(p, "gycs3", "CD34") >= 0);
        run(() -> p.getMainTable().clearSelection());
        Djpdcs.IUPane add = form(p.new IUPane(true), p);
        set(add, p, "cpbh", "C1002");
        set(add, p, "gycs1", "7");
        set(add, p, "gycs3", "ZZ99");
        set(add, p, "DCIR_V_MIN", "3350");
        save(add);
        // The record number is assigned on save. It is read back by gycs3 and then used as the key
        // for every later check.
        String jlh = field("SELECT jlh FROM sc_djpdcs WHERE gycs3='ZZ99'");
        assertNotNull(jlh);
        assertEquals("3350", field("SELECT CAST(DCIR_V_MIN AS INT) FROM sc_djpdcs WHERE jlh=?", jlh));
        // The new table row must carry the same record number as the database.
        assertEquals(jlh, p.getStringValueAt(rowOf(p, "gycs3", "ZZ99"), "jlh"));

        select(p, rowOf(p, "gycs3", "ZZ99"));
        Djpdcs.IUPane mod = p.new IUPane(false);
        call(mod, "init", com.usun.frame.client.MainPaneHelper.constructSelectedRow(p));
        form(mod, p);
        set(mod, p, "SD_Factor", "9");
        assertTrue(save(mod));
        assertEquals("9", field("SELECT CAST(SD_Factor AS INT) FROM sc_djpdcs WHERE jlh=?", jlh));

        Map d = new HashMap();
        d.put("jlh", jlh);
        // The delete key here is the single name jlh.
        assertTrue(p.request(3, new Object[] {d, "jlh", p.getTableList()}));
        assertEquals(null, field("SELECT jlh FROM sc_djpdcs WHERE jlh=?", jlh));
    }

    // ------------------------------------------------------------------ Duand

    @Test
    public void breakpointsListQueryModifyImport() throws Exception {
        Duand p = open(new Duand(), true);
        assertTrue(rowOf(p, "物料ID", "P0001") >= 0);
        // The query is expected to leave exactly one row, which select(p, 0) then picks.
        query(p, "物料ID", "P0002");
        assertEquals(1, p.getMainTableModel().getRowCount());

        select(p, 0);
        // UPane edits the selected relation, P0002 with supplier G002, as the SQL below shows.
        Duand.UPane up = form(p.new UPane(), p);
        set(up, p, "是否断点", "1");
        set(up, p, "断点库存", "50");
        assertTrue(save(up));
        assertEquals("1", field("SELECT 是否断点 FROM 物料供应商关系 WHERE 物料ID='P0002' AND 供应商ID='G002'"));
        assertEquals("50", field("SELECT CAST(断点库存 AS INT) FROM 物料供应商关系 WHERE 物料ID='P0002' AND 供应商ID='G002'"));

        run(() -> p.doAdd());   // the add command opens the import
        // The first two headers are the literal column names the import expects; the last two are
        // the screen's captions.
        importFile(xls(new String[] {"旧零件号", "旧供应商代码", p.getString("断点库存"), p.getString("是否断点")},
                new String[] {"P0001", "G001", "30", "1"}));
        // Polls until the import has written stock 30 for P0001 with supplier G001.
        waitFor(() -> "30".equals(field("SELECT CAST(断点库存 AS INT) FROM 物料供应商关系 WHERE 物料ID='P0001' AND 供应商ID='G001'")));

        // a relation that does not exist is rejected
        Object errs = p.startImportData(new String[] {"物料ID", "供应商ID", "断点库存"},
                Arrays.asList(new Object[] {new String[] {"P0001", "G999", "1"}}), false);
        assertEquals(1, ((Object[]) errs).length);
    }

    // ------------------------------------------------------------------ EquipTypes, Equipment

    @Test
    public void equipmentTypesListAddModifyDelete() throws Exception {
        EquipTypes p = open(new EquipTypes(), true);
        assertTrue(rowOf(p, "dm", "1") >= 0 && rowOf(p, "dm", "4") >= 0);
        run(() -> p.getMainTable().clearSelection());
        EditPaneRoot add = form(inner(p, "IUPane", true), p);
        set(add, p, "dm", "E7");
        set(add, p, "mc", "穿梭车");
        set(add, p, "sx", "7");
        // As with box types, the add keeps its form open and returns false.
        assertFalse(save(add));
        assertEquals("穿梭车", field("SELECT mc FROM usun_dm_mc_dzb WHERE sbm='EquipTypes' AND dm='E7'"));

        select(p, rowOf(p, "dm", "E7"));
        EditPaneRoot mod = inner(p, "IUPane", false);
        call(mod, "init", com.usun.frame.client.MainPaneHelper.constructSelectedRow(p));
        form(mod, p);
        set(mod, p, "mc", "四向穿梭车");
        assertTrue(save(mod));
        assertEquals("四向穿梭车", field("SELECT mc FROM usun_dm_mc_dzb WHERE sbm='EquipTypes' AND dm='E7'"));

        // Unlike the box-type delete, the data map is null here. The key values come as a fourth
        // element, in the order of the key names.
        ObjectFromServlet ofs = p.commitRequest(3, new Object[] {null, new String[] {"sbm", "dm"}, p.getTableList(),
                new Object[] {"EquipTypes", "E7"}});
        assertTrue(ofs.isSuccess());
        assertEquals(null, field("SELECT mc FROM usun_dm_mc_dzb WHERE sbm='EquipTypes' AND dm='E7'"));

        Map d = new HashMap();   // an add without a code
        d.put("sbm", "EquipTypes");
        d.put("dm", "");
        // The add carries null as its fourth element, and an empty code is refused.
        assertFalse(p.commitRequest(1, new Object[] {d, new String[] {"sbm", "dm"}, p.getTableList(), null}).isSuccess());
    }

    @Test
    public void equipmentListAddModifyDelete() throws Exception {
        Equipment p = open(new Equipment(), true);
        assertTrue(rowOf(p, "sbid", "D01") >= 0 && rowOf(p, "sbid", "C01") >= 0);
        run(() -> p.getMainTable().clearSelection());
        Equipment.IUPane add = form(p.new IUPane(true), p);
        set(add, p, "EquipType", "3");
        set(add, p, "sbid", "T9");
        set(add, p, "sbmc", "测试拆盘机");
        set(add, p, "DisassemblyPoint", "1");
        // The add returns false because its form stays open. The three SQL checks confirm that the
        // type, name and disassembly flag were stored.
        assertFalse(save(add));
        assertEquals("测试拆盘机", field("SELECT sbmc FROM wxzd_sbztxx WHERE sbid='T9'"));
        assertEquals("1", field("SELECT DisassemblyPoint FROM wxzd_sbztxx WHERE sbid='T9'"));
        assertEquals("3", field("SELECT EquipType FROM wxzd_sbztxx WHERE sbid='T9'"));

        select(p, rowOf(p, "sbid", "T9"));
        Equipment.IUPane mod = p.new IUPane(false);
        call(mod, "init", com.usun.frame.client.MainPaneHelper.constructSelectedRow(p));
        form(mod, p);
        set(mod, p, "sbmc", "二号拆盘机");
        assertTrue(save(mod));
        assertEquals("二号拆盘机", field("SELECT sbmc FROM wxzd_sbztxx WHERE sbid='T9'"));

        Map d = new HashMap();
        d.put("sbid", "T9");
        // The delete uses the single key name sbid.
        assertTrue(p.request(3, new Object[] {d, "sbid", p.getTableList()}));
        assertEquals(null, field("SELECT sbid FROM wxzd_sbztxx WHERE sbid='T9'"));

        d.put("sbid", "");   // an add without an equipment number
        d.put("sbmc", "无编号");
        // An add without an equipment number is refused.
        assertFalse(p.commitRequest(1, new Object[] {d, "sbid", p.getTableList()}).isSuccess());
    }
}
