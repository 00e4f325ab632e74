/*
 * Drives the base-data screens end to end against the test server. Each test opens a screen pane
 * and builds its edit panes, either directly or by reflection. It fills form inputs found through
 * their label captions, saves, and checks the database with a single-value SQL query. The helpers
 * form one chain: editPane builds an inner pane, init builds its form, set finds an input through
 * input and writes to it, and rowOf plus select pick the table row that MainPaneHelper turns into
 * old data for modify panes. Login runs once before all tests, and the add-modify-delete tests end
 * by deleting their rows through request code 3.
 */
package com.ralvolor.wms.base.client;

import static com.ralvolor.wms.TestServer.db;
import static com.ralvolor.wms.TestServer.field;
import static com.ralvolor.wms.TestServer.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryPane;
import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Base-data screens of departments, process settings, code lists, suppliers and customers. */
public class BaseScreensPartnersTest {

    /**
     * Runs once before any test, so every test in the class shares one signed-in session.
     */
    @BeforeClass
    public static void login() throws Exception {
        TestServer.signIn("sysadmin", "admin");
    }

    /**
     * Scans model rows, not the sorted view, and compares String.valueOf of both sides, so a
     * numeric id from the database matches its text form. Returns the first matching model index,
     * or -1 when none matches, which makes select throw.
     */
    static int rowOf(MainPaneRoot pane, String field, Object value) {
        for (int r = 0; r < pane.getMainTableModel().getRowCount(); r++)
            if (String.valueOf(value).equals(String.valueOf(pane.getValueAt(r, field))))
                return r;
        return -1;
    }

    /**
     * Takes a model index as rowOf returns it and converts it to the view index, since the table
     * may be sorted. The one-row interval replaces any earlier selection, which the modify steps
     * depend on.
     */
    static void select(MainPaneRoot pane, int row) {
        int v = pane.getMainTable().convertRowIndexToView(row);
        pane.getMainTable().setRowSelectionInterval(v, v);
    }

    /** Builds an inner edit pane (also a private one) of a screen. */
    static EditPaneRoot editPane(MainPaneRoot outer, String inner, Object... args) throws Exception {
        // An inner class's binary name is Outer$Inner, so only member classes of the screen's
        // exact runtime class are found, not those of a superclass.
        Class<?> c = Class.forName(outer.getClass().getName() + "$" + inner);
        // A non-static inner constructor takes the enclosing instance as a hidden first parameter,
        // so a match needs one more parameter than args. The first constructor with that count
        // wins whatever its parameter types: editPane(pane, "IUPane", true) picks a two-parameter
        // constructor and passes (pane, true).
        for (Constructor<?> k : c.getDeclaredConstructors()) {
            if (k.getParameterCount() == args.length + 1) {
                // Lets a private inner class or constructor be used from this test.
                k.setAccessible(true);
                Object[] all = new Object[args.length + 1];
                all[0] = outer;
                System.arraycopy(args, 0, all, 1, args.length);
                EditPaneRoot p = (EditPaneRoot) k.newInstance(all);
                // Sets the main pane just as the tests do by hand after pane.new IUPane(...).
                p.setMainPane(outer);
                return p;
            }
        }
        throw new IllegalArgumentException(inner);
    }

    /** Calls a (possibly non-public) method declared on the object's class or a superclass. */
    static Object call(Object o, String name, Object... args) throws Exception {
        // Walks from the runtime class up through its superclasses and takes the first declared
        // method with that name and argument count. A subclass method therefore shadows an
        // inherited one, same-count overloads are chosen by declaration order rather than argument
        // type, and interface default methods are never reached.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // invoke wraps anything the target throws in InvocationTargetException, so a
                    // failing init or save surfaces under that wrapper.
                    return m.invoke(o, args);
                }
        throw new IllegalArgumentException(name);
    }

    /** init(old) of an edit pane: builds its form and shows the old values. */
    static EditPaneRoot init(EditPaneRoot p, Object old) throws Exception {
        // Must run before set or input on this pane, because input searches the labels that init
        // puts on the form.
        call(p, "init", old);
        return p;
    }

    /** The input the form labels with the field's caption. */
    static Component input(Container form, MainPaneRoot pane, String field) {
        // The caption comes from the screen's getString for the field key. The first label with
        // exactly that text and a labelFor target wins, and matching labels without labelFor are
        // skipped.
        String caption = pane.getString(field);
        for (JLabel l : TestServer.find(form, JLabel.class))
            if (caption.equals(l.getText()) && l.getLabelFor() != null)
                return l.getLabelFor();
        throw new IllegalArgumentException("no input " + field);
    }

    static void set(Container form, MainPaneRoot pane, String field, Object value) {
        // The tests pass every value as a string, including numbers and the customer dates, and
        // leave putting it onto the component to showValueOnComponent.
        EditPaneHelper.showValueOnComponent(value, input(form, pane, field));
    }

    /**
     * Pairs alternating arguments: map("khdm", "K002", "cpdm", "P0001") gives two entries. Keys
     * must be Strings, an odd count throws ArrayIndexOutOfBoundsException, and a repeated key
     * keeps its last value.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The text field inside a query pane's item input (FilterComp or text) for a caption. */
    static JTextField queryText(QueryPane qp, MainPaneRoot pane, String field) {
        String caption = pane.getString(field);
        // cs serves only the component count in the failure message.
        Component[] cs = qp.getComponents();
        List<JComponent> all = TestServer.find(qp, JComponent.class);
        boolean after = false;
        // Returns the first JTextField that follows the matching button in the order
        // TestServer.find lists them, so the input is tied to its item by position alone.
        for (JComponent c : all) {
            if (c instanceof javax.swing.AbstractButton && caption.equals(((javax.swing.AbstractButton) c).getText())) {
                ((javax.swing.AbstractButton) c).setSelected(true); // ticks the item as the user does
                after = true;
            }
            else if (after && c instanceof JTextField)
                return (JTextField) c;
        }
        // Reached when no button carries the caption, or when no text field follows it.
        throw new IllegalArgumentException("no query input " + field + " in " + cs.length);
    }

    // ------------------------------------------------------------------ GsbmPane

    @Test
    public void departmentsListFilterAddModifyDelete() throws Exception {
        // Both seeded departments must be listed first, so the single-row result below shows the
        // filter took effect.
        GsbmPane pane = open(new GsbmPane());
        assertTrue(rowOf(pane, "dm", "01") >= 0 && rowOf(pane, "dm", "02") >= 0);

        QueryPane qp = pane.getQueryPane();
        // The filter on the mc caption must leave only the seeded department 02.
        queryText(qp, pane, "mc").setText("生产");
        pane.query(new QueryEvent(qp.getFilter()));
        assertEquals(1, pane.getMainTableModel().getRowCount());
        assertEquals("02", pane.getValueAt(0, "dm"));

        // Across this class, true builds the add form and false the modify form.
        GsbmPane.IUPane add = pane.new IUPane(true);
        add.setMainPane(pane);
        // An empty map as old value gives a blank add form; the Jxb and KwkxfqPane tests pass null
        // instead.
        init(add, new HashMap<String, Object>());
        set(add, pane, "dm", "T9");
        set(add, pane, "mc", "测试部");
        set(add, pane, "zjm", "CSB");
        // The add save's return value is not asserted; the row in Department and in the pane's
        // table is the check.
        add.save(null);
        assertEquals("测试部", field("SELECT mc FROM Department WHERE dm=?", "T9"));
        int row = rowOf(pane, "dm", "T9");
        assertTrue(row >= 0);

        select(pane, row);
        GsbmPane.IUPane mod = pane.new IUPane(false);
        mod.setMainPane(pane);
        // Read right after select, so it holds T9's current values as the modify form's old data.
        init(mod, MainPaneHelper.constructSelectedRow(pane));
        set(mod, pane, "mc", "质检部");
        assertTrue(mod.save(null));
        assertEquals("质检部", field("SELECT mc FROM Department WHERE dm=?", "T9"));
        // The new name appears at the same model row, so the listed row was updated in place.
        assertEquals("质检部", pane.getValueAt(row, "mc"));

        // Request code 3 gets the key map, the key field name and the table list; the query after
        // it checks the row is gone.
        assertTrue(pane.request(3, new Object[] { map("dm", "T9"), "dm", pane.getTableList() }));
        assertEquals(null, field("SELECT mc FROM Department WHERE dm=?", "T9"));
    }

    @Test
    public void departmentWithoutCodeIsRefused() throws Exception {
        GsbmPane pane = open(new GsbmPane());
        GsbmPane.IUPane add = pane.new IUPane(true);
        add.setMainPane(pane);
        init(add, new HashMap<String, Object>());
        set(add, pane, "mc", "无代码部门");
        // Bypasses save and sends request code 1 with the form's data directly, so the refusal can
        // be inspected; only mc is set, leaving the code empty.
        ObjectFromServlet ofs = pane.commitRequest(1, new Object[] { add.getNewData(), "dm", pane.getTableList() });
        assertFalse(ofs.isSuccess());
        // The returned value doubles as the assertion message, so a different refusal shows what
        // the server sent.
        assertTrue(String.valueOf(ofs.getReturnedValue()), String.valueOf(ofs.getReturnedValue()).contains("不能为空"));
        assertEquals(null, field("SELECT dm FROM Department WHERE mc=?", "无代码部门"));
    }

    // ------------------------------------------------------------------ Gycs, KgySd

    @Test
    public void processParametersAddModifyDelete() throws Exception {
        Gycs pane = open(new Gycs());
        assertTrue(rowOf(pane, "gycs3", "化成工艺") >= 0);

        // Built reflectively because the inner class need not be visible to this test.
        EditPaneRoot add = init(editPane(pane, "IUPane", true), new HashMap<String, Object>());
        set(add, pane, "gycs1", "3");
        set(add, pane, "gycs2", "4");
        set(add, pane, "gycs3", "测试工艺B2");
        set(add, pane, "gycs6", "1");
        add.save(null);
        // The id is not set by the form, so it is read back by the unique name and reused for the
        // later lookups and the delete key.
        Object id = field("SELECT id FROM sc_gycs WHERE gycs3=?", "测试工艺B2");
        assertEquals("1", field("SELECT gycs6 FROM sc_gycs WHERE id=?", id));
        int row = rowOf(pane, "id", id);
        assertTrue(row >= 0);

        select(pane, row);
        EditPaneRoot mod = init(editPane(pane, "IUPane", false), MainPaneHelper.constructSelectedRow(pane));
        set(mod, pane, "gycs4", "XG01");
        assertTrue(mod.save(null));
        assertEquals("XG01", field("SELECT gycs4 FROM sc_gycs WHERE id=?", id));

        // The delete key carries the id as a String, whatever type the query returned.
        assertTrue(pane.request(3, new Object[] { map("id", String.valueOf(id)), "id", pane.getTableList() }));
        assertEquals(null, field("SELECT id FROM sc_gycs WHERE gycs3=?", "测试工艺B2"));
    }

    @Test
    public void startSettingsAddModifyDelete() throws Exception {
        KgySd pane = open(new KgySd());
        assertTrue(rowOf(pane, "gycs3", "化成常温") >= 0);

        EditPaneRoot add = init(editPane(pane, "IUPane", true), new HashMap<String, Object>());
        set(add, pane, "gycs1", "5");
        set(add, pane, "gycs2", "6");
        set(add, pane, "gycs3", "设定B2");
        set(add, pane, "gxbh", "2");
        set(add, pane, "rkkwLx", "1");
        add.save(null);
        Object id = field("SELECT id FROM sc_kgysd WHERE gycs3=?", "设定B2");
        assertEquals("2", field("SELECT gxbh FROM sc_kgysd WHERE id=?", id));

        // select runs straight on rowOf's result; if the new row were not listed, -1 would make it
        // throw.
        select(pane, rowOf(pane, "id", id));
        EditPaneRoot mod = init(editPane(pane, "IUPane", false), MainPaneHelper.constructSelectedRow(pane));
        set(mod, pane, "rkkwLx", "2");
        assertTrue(mod.save(null));
        assertEquals("2", field("SELECT rkkwLx FROM sc_kgysd WHERE id=?", id));

        assertTrue(pane.request(3, new Object[] { map("id", String.valueOf(id)), "id", pane.getTableList() }));
        assertEquals(null, field("SELECT id FROM sc_kgysd WHERE gycs3=?", "设定B2"));
    }

    // ------------------------------------------------------------------ Jxb, KwkxfqPane

    @Test
    public void machineTypeCodesAddModifyDeleteAndRefuseEmptyCode() throws Exception {
        Jxb pane = open(new Jxb());
        assertTrue(rowOf(pane, "dm", "J1") >= 0 && rowOf(pane, "dm", "J2") >= 0);

        // This screen's add form is initialised with null rather than an empty map.
        EditPaneRoot add = init(editPane(pane, "IUPane", true), null);
        set(add, pane, "dm", "77");
        set(add, pane, "mc", "机型七七");
        set(add, pane, "sx", "9");
        add.save(null);
        // The codes live in usun_dm_mc_dzb, told apart by sbm, here cpxx.jxh.
        assertEquals("机型七七", field("SELECT mc FROM usun_dm_mc_dzb WHERE sbm='cpxx.jxh' AND dm=?", "77"));

        select(pane, rowOf(pane, "dm", "77"));
        EditPaneRoot mod = init(editPane(pane, "IUPane", false), MainPaneHelper.constructSelectedRow(pane));
        set(mod, pane, "mc", "机型改");
        assertTrue(mod.save(null));
        assertEquals("机型改", field("SELECT mc FROM usun_dm_mc_dzb WHERE sbm='cpxx.jxh' AND dm=?", "77"));

        EditPaneRoot empty = init(editPane(pane, "IUPane", true), null);
        set(empty, pane, "mc", "无代码");
        // This table's key is the pair sbm and dm, so a String array replaces the single key name;
        // getNewData goes through call because the pane is typed as EditPaneRoot.
        ObjectFromServlet ofs = pane.commitRequest(1, new Object[] { call(empty, "getNewData"),
                new String[] { "sbm", "dm" }, pane.getTableList() });
        assertFalse(ofs.isSuccess());

        // The delete key map must carry both parts of the composite key.
        assertTrue(pane.request(3, new Object[] { map("sbm", "cpxx.jxh", "dm", "77"), new String[] { "sbm", "dm" },
                pane.getTableList() }));
        assertEquals(null, field("SELECT mc FROM usun_dm_mc_dzb WHERE sbm='cpxx.jxh' AND dm=?", "77"));
    }

    @Test
    public void cellZonesShowCellCountsAndAddRenameDelete() throws Exception {
        KwkxfqPane pane = open(new KwkxfqPane());
        int a = rowOf(pane, "mc", "原材料区");
        assertTrue(a >= 0);
        // The total column holds text, so the COUNT(*) of kwjbxx rows with qysx A is compared
        // through String.valueOf.
        assertEquals(String.valueOf(field("SELECT COUNT(*) FROM kwjbxx WHERE qysx='A'")), pane.getValueAt(a, "总库位数"));

        EditPaneRoot add = init(editPane(pane, "IUPane", true), null);
        set(add, pane, "mc", "暂存区B2");
        add.save(null);
        // The new zone's name is stored as its dm as well, so a lookup of dm by mc returns the
        // name itself.
        assertEquals("暂存区B2", field("SELECT dm FROM usun_dm_mc_dzb WHERE sbm='KWJBXX.WZLB' AND mc=?", "暂存区B2"));

        // Re-opened before the new zone is looked up in the table.
        open(pane);
        select(pane, rowOf(pane, "mc", "暂存区B2"));
        EditPaneRoot mod = init(editPane(pane, "IUPane", false), MainPaneHelper.constructSelectedRow(pane));
        set(mod, pane, "mc", "待检区B2");
        assertTrue(mod.save(null));
        // After renaming, dm keeps the old name, so the row is found by the original code while mc
        // holds the new one.
        assertEquals("待检区B2", field("SELECT mc FROM usun_dm_mc_dzb WHERE sbm='KWJBXX.WZLB' AND dm=?", "暂存区B2"));

        // Here the third argument is the table name itself rather than pane.getTableList().
        assertTrue(pane.request(3, new Object[] { map("sbm", "KWJBXX.WZLB", "dm", "暂存区B2"),
                new String[] { "sbm", "dm" }, "usun_dm_mc_dzb" }));
        assertEquals(null, field("SELECT mc FROM usun_dm_mc_dzb WHERE sbm='KWJBXX.WZLB' AND dm=?", "暂存区B2"));
    }
    // ------------------------------------------------------------------ Excel import helpers

    /** A one-sheet .xls: first row captions, then the rows. */
    static java.io.File xls(String[][] cells) throws Exception {
        // Each call makes a new temp file, removed when the JVM exits.
        java.io.File f = java.io.File.createTempFile("b2import", ".xls");
        f.deleteOnExit();
        jxl.write.WritableWorkbook wb = jxl.Workbook.createWorkbook(f);
        jxl.write.WritableSheet sh = wb.createSheet("data", 0);
        // jxl's Label takes column before row, so cells[0] becomes the caption row across the top.
        for (int r = 0; r < cells.length; r++)
            for (int c = 0; c < cells[r].length; c++)
                sh.addCell(new jxl.write.Label(c, r, cells[r][c]));
        // The file is handed to the importer only after write and close have both run.
        wb.write();
        wb.close();
        return f;
    }

    /** Opens the screen's import pane through its command, loads f and runs the import. */
    static void importXls(MainPaneRoot pane, String method, java.io.File f, String check, Object... params)
            throws Exception {
        // The screen's command method is called with a MethodCallAction built from the same name,
        // and is expected to create the importPane field read next.
        call(pane, method, new com.usun.frame.client.MethodCallAction("导入(E)", pane, method));
        // getDeclaredField looks only at the screen's own class, so importPane must be declared
        // there, not inherited.
        java.lang.reflect.Field fd = pane.getClass().getDeclaredField("importPane");
        fd.setAccessible(true);
        Object ip = fd.get(pane);
        call(ip, "open", f);
        call(ip, "startImport");
        // The import may still run after startImport returns, so the check query is polled every
        // 100 ms up to 100 times, about ten seconds. On timeout the method returns anyway and the
        // caller's assertions fail.
        for (int i = 0; i < 100 && field(check, params) == null; i++)
            Thread.sleep(100);
        // Disposes every top-level window in the JVM, including any the import opened, so none is
        // left for later tests.
        for (java.awt.Window w : java.awt.Window.getWindows())
            w.dispose();
    }

    static java.math.BigDecimal dec(Object v) {
        // Parsing the text lets 300 and 300.00 compare equal with compareTo, though not with
        // equals.
        return new java.math.BigDecimal(String.valueOf(v));
    }

    static Object priv(Object o, String name) throws Exception {
        // Only fields declared on the object's own class are found; an inherited one throws
        // NoSuchFieldException.
        java.lang.reflect.Field fd = o.getClass().getDeclaredField(name);
        fd.setAccessible(true);
        return fd.get(o);
    }

    // ------------------------------------------------------------------ GysPane

    @Test
    public void suppliersAddModifyChangeCodeAndPartsList() throws Exception {
        GysPane pane = new GysPane();
        // The frame only hosts the pane and is disposed at the end of the test.
        javax.swing.JFrame host = new javax.swing.JFrame();
        host.setContentPane(pane); // builds the split with the supplied-parts list
        host.pack();
        open(pane);
        assertTrue(rowOf(pane, "dm", "G001") >= 0);

        QueryPane qp = pane.getQueryPane();
        queryText(qp, pane, "jianc").setText("苏州");
        pane.query(new QueryEvent(qp.getFilter()));
        assertEquals(1, pane.getMainTableModel().getRowCount());
        assertEquals("G002", pane.getValueAt(0, "dm"));
        // Re-opened because the filter left only G002 in the table and G001 is sought next.
        open(pane);

        select(pane, rowOf(pane, "dm", "G001"));
        // Selecting G001 fills the supplied-parts list, which must show exactly P0001.
        LjGys parts = TestServer.find(pane, LjGys.class).get(0);
        assertEquals(1, parts.getMainTableModel().getRowCount());
        assertEquals("P0001", parts.getValueAt(0, "物料ID"));
        pane.getMainTable().clearSelection();

        GysPane.IUPane add = pane.new IUPane(true);
        add.setMainPane(pane);
        init(add, new HashMap<String, Object>());
        set(add, pane, "dm", "B2S1");
        set(add, pane, "mc", "测试供应商");
        set(add, pane, "jianc", "测试");
        add.save(null);
        assertEquals("测试供应商", field("SELECT mc FROM gysxx WHERE dm=?", "B2S1"));

        select(pane, rowOf(pane, "dm", "B2S1"));
        GysPane.IUPane mod = pane.new IUPane(false);
        mod.setMainPane(pane);
        init(mod, MainPaneHelper.constructSelectedRow(pane));
        set(mod, pane, "lxr", "赵工");
        assertTrue(mod.save(null));
        assertEquals("赵工", field("SELECT lxr FROM gysxx WHERE dm=?", "B2S1"));

        // The direct call with 0, 7 and a map of supplier B2S1 to part P0002 sets up the relation
        // row whose supplier code the key change must carry over.
        assertTrue(SecureAccesser.commitRequest(0, 7, new Object[] { 1,
                map("供应商ID", "B2S1", "物料ID", java.util.Arrays.asList("P0002")) }).isSuccess());
        // This pane takes the old code as its init value and reads the new one from its private
        // txtNew field.
        GysPane.KeyUpdatePane key = pane.new KeyUpdatePane();
        key.setMainPane(pane);
        init(key, "B2S1");
        ((JTextField) priv(key, "txtNew")).setText("B2S2");
        assertTrue(key.save(null));
        assertEquals("B2S2", pane.getValueAtSelected("dm"));
        assertEquals("测试供应商", field("SELECT mc FROM gysxx WHERE dm=?", "B2S2"));
        assertEquals(null, field("SELECT mc FROM gysxx WHERE dm=?", "B2S1"));
        // LIKE 'B2S%' matches the relation under either code, so the value returned must be the
        // new one.
        assertEquals("B2S2", field("SELECT 供应商ID FROM 物料供应商关系 WHERE 物料ID='P0002' AND 供应商ID LIKE 'B2S%'"));

        assertTrue(pane.request(3, new Object[] { map("dm", "B2S2"), "dm", pane.getTableList() }));
        assertEquals(null, field("SELECT mc FROM gysxx WHERE dm=?", "B2S2"));
        host.dispose();
    }

    @Test
    public void suppliersImportFromExcelAndRefuseEmptyCode() throws Exception {
        GysPane pane = open(new GysPane());
        // The header row uses the screen's own captions, and the poll waits for B2I2, the last
        // data row.
        importXls(pane, "importFromExcel", xls(new String[][] {
                { pane.getString("dm"), pane.getString("mc"), pane.getString("jianc") },
                { "B2I1", "导入供应商一", "导一" }, { "B2I2", "导入供应商二", "导二" } }),
                "SELECT mc FROM gysxx WHERE dm=?", "B2I2");
        assertEquals("导入供应商一", field("SELECT mc FROM gysxx WHERE dm=?", "B2I1"));
        assertEquals("导二", field("SELECT jianc FROM gysxx WHERE dm=?", "B2I2"));

        GysPane.IUPane add = pane.new IUPane(true);
        add.setMainPane(pane);
        init(add, new HashMap<String, Object>());
        set(add, pane, "mc", "无代码供应商");
        ObjectFromServlet ofs = pane.commitRequest(1, new Object[] { add.getNewData(), "dm", pane.getTableList() });
        assertFalse(ofs.isSuccess());
        assertEquals(null, field("SELECT dm FROM gysxx WHERE mc=?", "无代码供应商"));
    }

    // ------------------------------------------------------------------ KhPane

    @Test
    public void customersAddModifyImportDelete() throws Exception {
        KhPane pane = open(new KhPane());
        assertTrue(rowOf(pane, "dm", "K001") >= 0 && rowOf(pane, "dm", "K002") >= 0);
        QueryPane qp = pane.getQueryPane();
        queryText(qp, pane, "mc").setText("南方");
        pane.query(new QueryEvent(qp.getFilter()));
        assertEquals(1, pane.getMainTableModel().getRowCount());
        open(pane);

        KhPane.IUPane add = pane.new IUPane(true, false);
        add.setMainPane(pane);
        init(add, new HashMap<String, Object>());
        set(add, pane, "dm", "B2K1");
        set(add, pane, "mc", "测试客户");
        add.save(null);
        assertEquals("测试客户", field("SELECT mc FROM khxx WHERE dm=?", "B2K1"));
        // A plain add stores sfSykh as 0.
        assertEquals("0", field("SELECT sfSykh FROM khxx WHERE dm=?", "B2K1"));

        select(pane, rowOf(pane, "dm", "B2K1"));
        KhPane.IUPane mod = pane.new IUPane(false, false);
        mod.setMainPane(pane);
        init(mod, MainPaneHelper.constructSelectedRow(pane));
        set(mod, pane, "lxdh", "010-12345");
        assertTrue(mod.save(null));
        assertEquals("010-12345", field("SELECT lxdh FROM khxx WHERE dm=?", "B2K1"));

        // The sheet repeats B2K1 with a new name, so the import must rename an existing customer
        // as well as add B2K2; the poll waits for B2K2 only.
        importXls(pane, "importFromExcel", xls(new String[][] { { pane.getString("dm"), pane.getString("mc") },
                { "B2K1", "测试客户改名" }, { "B2K2", "导入客户" } }), "SELECT mc FROM khxx WHERE dm=?", "B2K2");
        assertEquals("导入客户", field("SELECT mc FROM khxx WHERE dm=?", "B2K2"));
        assertEquals("测试客户改名", field("SELECT mc FROM khxx WHERE dm=?", "B2K1"));

        KhPane.IUPane empty = pane.new IUPane(true, false);
        empty.setMainPane(pane);
        init(empty, new HashMap<String, Object>());
        set(empty, pane, "mc", "无代码客户");
        assertFalse(pane.commitRequest(1, new Object[] { empty.getNewData(), "dm", pane.getTableList() }).isSuccess());

        KhPane.IUPane biz = pane.new IUPane(true, true); // 商业客户: the licence expiry dates are on the form
        biz.setMainPane(pane);
        init(biz, new HashMap<String, Object>());
        set(biz, pane, "dm", "B2K3");
        set(biz, pane, "mc", "商业客户");
        set(biz, pane, "yyzzyxq", "2030-01-31");
        set(biz, pane, "GMP_GSP_expiry_date", "2030-02-28");
        biz.save(null);
        assertEquals("2030-01-31", field("SELECT yyzzyxq FROM khxx WHERE dm=?", "B2K3"));
        // Only the first ten characters of the GMP_GSP_expiry_date value are compared, so a value
        // read back with a time part still matches; yyzzyxq is compared whole.
        assertEquals("2030-02-28", String.valueOf(field("SELECT GMP_GSP_expiry_date FROM khxx WHERE dm=?", "B2K3")).substring(0, 10));

        // Deletes all three codes this test created, one request each.
        for (String dm : new String[] { "B2K1", "B2K2", "B2K3" })
            assertTrue(pane.request(3, new Object[] { map("dm", dm), "dm", pane.getTableList() }));
        assertEquals(null, field("SELECT mc FROM khxx WHERE dm=?", "B2K1"));
    }

    // ------------------------------------------------------------------ Khcpxx

    @Test
    public void customerProductsAddSetLimitsSetCellBatchUpdateRemove() throws Exception {
        Khcpxx pane = open(new Khcpxx());
        int seeded = rowOf(pane, "cpdm", "C1001");
        assertTrue(seeded >= 0);
        assertEquals("K001", pane.getValueAt(seeded, "khdm"));

        Khcpxx.InsertPane ins = pane.new InsertPane();
        ins.setMainPane(pane);
        init(ins, null);
        ((com.ralvolor.wms.gui.CustomerChooseComponent) priv(ins, "kh")).getCodeField().setText("K002");
        CpxxPane cp = open((CpxxPane) priv(ins, "cp"));
        // Writes 1 into column "0" of the P0001 row of the embedded product list, ticking that
        // product for K002.
        cp.setValueAt("1", rowOf(cp, "cpbh", "P0001"), "0");
        assertFalse(ins.save(null)); // the form stays open for the next customer
        assertEquals("P0001", field("SELECT cpbh FROM khcpxx WHERE khdm='K002' AND cpdm='P0001'"));
        int row = rowOf(pane, "cpdm", "P0001");
        assertTrue(row >= 0);

        select(pane, row);
        Khcpxx.UPane mod = pane.new UPane();
        mod.setMainPane(pane);
        init(mod, MainPaneHelper.constructSelectedRow(pane));
        set(mod, pane, "包装量", "50");
        set(mod, pane, "最高库存", "300");
        set(mod, pane, "紧急报警库存", "30");
        assertTrue(mod.save(null));
        // compareTo ignores scale, so a stored 300.00 still equals 300.
        assertEquals(0, new java.math.BigDecimal("300").compareTo(dec(field(
                "SELECT 最高库存 FROM khcpxx WHERE khdm='K002' AND cpdm='P0001'"))));

        // Initialised from the same selected row as the modify pane; the new value is read from
        // its private txtNdfkw field.
        Khcpxx.XgkwPane kw = pane.new XgkwPane();
        kw.setMainPane(pane);
        init(kw, MainPaneHelper.constructSelectedRow(pane));
        ((JTextField) priv(kw, "txtNdfkw")).setText("FH01");
        assertTrue(kw.save(null));
        assertEquals("FH01", field("SELECT dfkw FROM khcpxx WHERE khdm='K002' AND cpdm='P0001'"));

        // The batch update reuses the import helper with this screen's 批量更新 method; the poll waits
        // until fbzl for the pair is not null.
        importXls(pane, "批量更新", xls(new String[][] {
                { pane.getString("khdm"), pane.getString("cpdm"), pane.getString("a.fbzl") },
                { "K002", "P0001", "2.5" } }),
                "SELECT fbzl FROM khcpxx WHERE khdm='K002' AND cpdm='P0001' AND fbzl IS NOT NULL");
        assertEquals(0, new java.math.BigDecimal("2.5").compareTo(dec(field(
                "SELECT fbzl FROM khcpxx WHERE khdm='K002' AND cpdm='P0001'"))));

        // Re-opened and re-selected before the delete, which here takes only the key map, without
        // key names or table list.
        open(pane);
        select(pane, rowOf(pane, "cpdm", "P0001"));
        assertTrue(pane.request(3, new Object[] { map("khdm", "K002", "cpdm", "P0001") }));
        assertEquals(null, field("SELECT cpbh FROM khcpxx WHERE khdm='K002' AND cpdm='P0001'"));
    }

    @Test
    public void duplicateCustomerProductIsRefused() throws Exception {
        Khcpxx pane = open(new Khcpxx());
        // Request code 1 for K001 with a product list holding the seeded C1001 must be refused,
        // and the pair must still count exactly one row.
        ObjectFromServlet ofs = pane.commitRequest(1, new Object[] { map("khdm", "K001",
                "cpdm", java.util.Arrays.asList("C1001")) });
        assertFalse(ofs.isSuccess());
        assertEquals(1, dec(field("SELECT COUNT(*) FROM khcpxx WHERE khdm='K001' AND cpdm='C1001'")).intValue());
    }
}
