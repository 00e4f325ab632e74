/*
 * Drives the base-data screens through TestServer as a signed-in sysadmin. Each test opens a
 * screen in a frame, fills its add or modify panes from field maps, and saves while every box is
 * answered yes. It then checks both the rows the screen lists and the rows written to the
 * database. Box messages raised during a save are gathered into lists, so refusals are asserted
 * through their text. Each test that adds rows removes them at its end, and a test that fails
 * before that point leaves them in place.
 */
package com.ralvolor.wms.base.client;

import static com.ralvolor.wms.TestServer.field;
import static com.ralvolor.wms.TestServer.init;
import static com.ralvolor.wms.TestServer.openInFrame;
import static com.ralvolor.wms.TestServer.pane;
import static com.ralvolor.wms.TestServer.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.query.QueryEvent;
import com.usun.tools.sjdr.client.DataImportPane;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Workstations, empty-cell counts, users, weights, stock limits, categories and barcodes. */
public class BaseScreensUsersTest {

    /**
     * Signs in again before every test, so each test starts with a sysadmin session whatever the
     * previous test did.
     */
    @Before
    public void loginAsSysadmin() throws Exception {
        TestServer.signIn("sysadmin", "admin");
    }

    @After
    public void closeWindows() {
        // Closes the windows the test opened, so dialog lookups in the next test do not find ones
        // left from this test.
        TestServer.disposeWindows();
    }

    // ------------------------------------------------------------------ helpers

    private static ObjectFromServlet login(String yhm, String mm) {
        // Sends yhm and mm as a direct request to the server, bypassing the sign-in screen; the
        // tests read only isSuccess from the result.
        return SecureAccesser.commitRequest(16777214, 0, new String[]{yhm, mm});
    }

    /**
     * Writes straight to the test database, for seeding and cleanup that the screens under test do
     * not do themselves.
     */
    private static void exec(String sql, Object... params) throws Exception {
        TestServer.db().preparedUpdate(sql, params, true);
    }

    /**
     * Fails with the value in the message when no row matches, instead of passing -1 to
     * setRowSelectionInterval; the selection is what the modify panes and delete commands act on.
     */
    private static void select(MainPaneRoot p, String field, Object value) {
        int r = row(p, field, value);
        assertTrue(value + " listed", r >= 0);
        p.getMainTable().setRowSelectionInterval(r, r);
    }

    /**
     * Pairs alternating key and value arguments, e.g. map("dm","901","mc","x") gives {dm=901,
     * mc=x}. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a non-String
     * key throws ClassCastException.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static List<String> answering(Runnable r) throws Exception {
        // The tests treat the returned list as the messages of the boxes shown while r ran, each
        // answered YES_OPTION.
        return TestServer.answering(r, JOptionPane.YES_OPTION);
    }

    /**
     * Returns the pane's own save result and appends the box messages, so a caller can assert both
     * a refusal and its text. The result leaves the Runnable through a one-element array because
     * the anonymous class cannot assign a local.
     */
    private static boolean save(final EditPaneRoot e, List<String> messages) throws Exception {
        final boolean[] ok = new boolean[1];
        messages.addAll(answering(new Runnable() {
            public void run() {
                ok[0] = e.save(new JButton());
            }
        }));
        return ok[0];
    }

    /**
     * Reaches non-public command handlers such as doDelete or doFinish. It walks from the runtime
     * class up through its superclasses and invokes the first declared no-argument method with
     * that name. Any box the handler raises is answered yes.
     */
    private static void call(final Object target, final String method) throws Exception {
        answering(new Runnable() {
            public void run() {
                try {
                    for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
                        for (Method m : k.getDeclaredMethods()) {
                            if (m.getName().equals(method) && m.getParameterTypes().length == 0) {
                                m.setAccessible(true);
                                m.invoke(target);
                                return;
                            }
                        }
                    }
                    // No class in the chain declares such a method.
                    throw new IllegalArgumentException(method);
                } catch (ReflectiveOperationException e) {
                    // Covers an exception thrown by the handler itself too, since it arrives
                    // wrapped in InvocationTargetException.
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    // ------------------------------------------------------------------ Scgw

    @Test
    public void workstationsAreListedAddedAndModifiedAndShowTheirDeliverableMaterials() throws Exception {
        Scgw p = openInFrame(new Scgw());
        // Only khlx '2' rows are listed after this query, which is why GW01 is found and K001 is
        // not.
        p.query(new QueryEvent("khlx='2'"));
        assertEquals("装配一号工位", p.getValueAt(row(p, "dm", "GW01"), "mc"));
        assertEquals(-1, row(p, "dm", "K001"));
        select(p, "dm", "GW01");   // the sub-list of deliverable materials follows the selection
        // The sub-list is the first Khcpxx inside the workstation screen, reloaded by the
        // selection above.
        Khcpxx sub = TestServer.find(p, Khcpxx.class).get(0);
        assertEquals("P0001", sub.getValueAt(row(sub, "cpdm", "P0001"), "cpdm"));

        List<String> msgs = new ArrayList<String>();
        // The save result is not checked here; the stored row is checked instead, including sfyx
        // stored as 1 although the map does not set it.
        EditPaneRoot add = init(pane(p, "IUPane", true), map("dm", "901", "mc", "b4测试工位", "jianc", "b4", "khlx", "2"));
        save(add, msgs);
        assertEquals("b4测试工位", field("SELECT mc FROM khxx WHERE dm='901'"));
        assertEquals("1", String.valueOf(field("SELECT sfyx FROM khxx WHERE dm='901'")));
        assertTrue(row(p, "dm", "901") >= 0);

        select(p, "dm", "901");
        // The modify pane is filled from the selected row; the null check on the table model
        // guards constructSelectedRow.
        EditPaneRoot mod = init(pane(p, "IUPane", false), p.getMainTableModel() == null ? null
                : com.usun.frame.client.MainPaneHelper.constructSelectedRow(p));
        ((JTextField) TestServer.find(mod, JTextField.class).get(1)).setText("b4改名工位");
        // The test relies on the second text field being the name (mc), so the changed name must
        // reach khxx.
        assertTrue(save(mod, msgs));
        assertEquals("b4改名工位", field("SELECT mc FROM khxx WHERE dm='901'"));

        // the same code again, and an empty code, are refused
        msgs.clear();
        // Adding code 901 a second time must be refused, with the first box message starting with
        // the text asserted below.
        assertFalse(save(init(pane(p, "IUPane", true), map("dm", "901", "mc", "again")), msgs));
        assertTrue(msgs.toString(), msgs.get(0).startsWith("表中已存在相同"));
        msgs.clear();
        // With no dm nothing is written and exactly one message is raised; msgs was cleared, so
        // the count covers this save alone.
        save(init(pane(p, "IUPane", true), map("mc", "no code")), msgs);
        assertNull(field("SELECT dm FROM khxx WHERE mc='no code'"));
        assertEquals(1, msgs.size());
        // Removes workstation 901 so a later run can add it again.
        exec("DELETE FROM khxx WHERE dm='901'");
    }

    // ------------------------------------------------------------------ StorageType

    @Test
    public void storageTypeCountsTheEmptyCellsOfEachHeight() throws Exception {
        StorageType p = openInFrame(new StorageType());
        // Accepts 1500, 1500. or 1500.00 because the height may come back as a decimal; if several
        // rows match, the last one wins.
        int r = -1;
        for (int i = 0; i < p.getMainTable().getRowCount(); i++) {
            if (String.valueOf(p.getValueAt(i, "kfwpgd")).matches("1500(\\.0*)?")) {
                r = i;
            }
        }
        assertTrue(r >= 0);
        // The expected count applies the filter the screen's sl must match: empty cells (zsl 0)
        // with suolx null or 0, at height 1500.
        Object expected = field("SELECT COUNT(kwbh) FROM kwjbxx WHERE zsl=0 AND (suolx IS NULL OR suolx=0) AND kfwpgd=1500");
        // Both sides are compared as parsed ints, so counts of differing numeric classes still
        // match; a decimal string such as 3.0 would make parseInt throw.
        assertEquals(Integer.parseInt(String.valueOf(expected)), Integer.parseInt(String.valueOf(p.getValueAt(r, "sl"))));
    }

    // ------------------------------------------------------------------ User, UserPane

    @Test
    public void aUserAddedOnTheUsersScreenLogsInAndIsModifiedAndDeleted() throws Exception {
        User p = openInFrame(new User());
        assertTrue(row(p, "yhm", "sysadmin") >= 0);
        List<String> msgs = new ArrayList<String>();

        // The password is typed into the first password field directly rather than passed through
        // the map.
        EditPaneRoot add = init(pane(p, "UPane", true), map("yhm", "b4user", "xm", "测试员", "jbjs", "2", "gzbm", "B4"));
        TestServer.find(add, JPasswordField.class).get(0).setText("pw4");
        save(add, msgs);
        // A valid add must raise no box at all.
        assertTrue(msgs.toString(), msgs.isEmpty());
        assertEquals("测试员", field("SELECT xm FROM ZC_YHXX WHERE yhm='b4user'"));
        assertEquals("2", field("SELECT jbjs FROM ZC_YHXX WHERE yhm='b4user'"));
        // The stored password must let the new account sign in, and a wrong one must be rejected.
        assertTrue(login("b4user", "pw4").isSuccess());
        assertFalse(login("b4user", "wrong").isSuccess());

        select(p, "yhm", "b4user");
        EditPaneRoot mod = init(pane(p, "UPane", false), com.usun.frame.client.MainPaneHelper.constructSelectedRow(p));
        // Changing the password on the modify pane must make the new password the one that signs
        // in.
        TestServer.find(mod, JPasswordField.class).get(0).setText("new4");
        assertTrue(save(mod, msgs));
        assertTrue(login("b4user", "new4").isSuccess());

        // The yes answer lets any confirmation of the delete go through; the row must then leave
        // both ZC_YHXX and the list.
        call(p, "doDelete");
        assertNull(field("SELECT yhm FROM ZC_YHXX WHERE yhm='b4user'"));
        assertEquals(-1, row(p, "yhm", "b4user"));

        // a user name and, for a new user, a password are required
        msgs.clear();
        // An empty yhm and a new user without a password are each refused with one message, in the
        // order asserted below.
        assertFalse(save(init(pane(p, "UPane", true), map("yhm", "", "xm", "x")), msgs));
        assertFalse(save(init(pane(p, "UPane", true), map("yhm", "b4nopw", "xm", "x")), msgs));
        assertEquals("[用户名不能为空, 请输入密码]", msgs.toString());
        // The refused passwordless user must not have been written.
        assertNull(field("SELECT yhm FROM ZC_YHXX WHERE yhm='b4nopw'"));
    }

    @Test
    public void administratorStateIsToggledOnTheAdministratorScreen() throws Exception {
        // Seeds a plain user with state 0 directly, so the administrator screen has a known row to
        // toggle.
        exec("INSERT INTO ZC_YHXX(yhm,mm,xm,sfky,state) VALUES('b4adm','x','b4',1,0)");
        UserPane p = openInFrame(new UserPane());
        // Sets state to 1 and then back to 0. After each save it checks the stored value and the
        // text in the list's third column, so the seeded row ends as it started.
        for (String state : new String[]{"1", "0"}) {
            select(p, "yhm", "b4adm");
            // The pane's yhm is filled from the selected row before constructedFromSelectedRow is
            // called.
            p.yhm = (String) p.getValueAt(p.getSelectedRow(), "yhm");
            EditPaneRoot e = init(pane(p, "UPane"), p.constructedFromSelectedRow());
            TestServer.find(e, JTextField.class).get(0).setText(state);
            assertTrue(save(e, new ArrayList<String>()));
            assertEquals(state, String.valueOf(field("SELECT state FROM ZC_YHXX WHERE yhm='b4adm'")));
            assertEquals(state.equals("1") ? "管理员" : "普通用户",
                    String.valueOf(p.getMainTableModel().getValueAt(row(p, "yhm", "b4adm"), 2)).trim());
        }
        // Removes the seeded user.
        exec("DELETE FROM ZC_YHXX WHERE yhm='b4adm'");
    }

    // ------------------------------------------------------------------ WeightPane

    @Test
    public void weightRangesAreAddedModifiedAndDeleted() throws Exception {
        WeightPane p = openInFrame(new WeightPane());
        // Type 1 must already be listed from the existing data.
        assertTrue(row(p, "typeNo", "1") >= 0);
        List<String> msgs = new ArrayList<String>();
        // Adds type B4 with weights 5 to 50. The stored maxWeight is compared as a double with
        // delta 0, so 50, 50.0 and 50.00 all pass.
        save(init(pane(p, "IUPane", true), map("typeNo", "B4", "minWeight", "5", "maxWeight", "50", "maxScope", "3", "minScope", "1")), msgs);
        assertEquals(50.0, Double.parseDouble(String.valueOf(field("SELECT maxWeight FROM weightscope WHERE typeNo='B4'"))), 0);
        select(p, "typeNo", "B4");
        EditPaneRoot mod = init(pane(p, "IUPane", false), com.usun.frame.client.MainPaneHelper.constructSelectedRow(p));
        // The test relies on the third text field being maxWeight, raising it from 50 to 60.
        TestServer.find(mod, JTextField.class).get(2).setText("60");
        assertTrue(save(mod, msgs));
        assertEquals(60.0, Double.parseDouble(String.valueOf(field("SELECT maxWeight FROM weightscope WHERE typeNo='B4'"))), 0);
        call(p, "doDelete");
        assertNull(field("SELECT typeNo FROM weightscope WHERE typeNo='B4'"));
        // an empty type number is refused by the server
        msgs.clear();
        // A save carrying only minWeight must give exactly one message.
        save(init(pane(p, "IUPane", true), map("minWeight", "1")), msgs);
        assertEquals(1, msgs.size());
    }

    // ------------------------------------------------------------------ WlKcSXX

    @Test
    public void stockLimitsAreSetAndAnUpperLimitNotAboveTheLowerIsRefused() throws Exception {
        // Seeds product B4P1 with kcsx 100 and kcxx 10, so the screen has a known row to edit.
        exec("INSERT INTO cpxx(cpbh,cpmc,wzlb,sfyx,kcsx,kcxx) VALUES('B4P1','b4料','01','1',100,10)");
        WlKcSXX p = openInFrame(new WlKcSXX());
        p.query(new QueryEvent("cpbh='B4P1'"));
        select(p, "cpbh", "B4P1");
        EditPaneRoot e = init(pane(p, "UPane"), com.usun.frame.client.MainPaneHelper.constructSelectedRow(p));
        List<JTextField> in = TestServer.find(e, JTextField.class);
        // The first field is kcsx and the second kcxx. CAST AS INT turns the stored values into
        // plain strings such as 500 for comparison.
        in.get(0).setText("500");
        in.get(1).setText("20");
        assertTrue(save(e, new ArrayList<String>()));
        assertEquals("500", String.valueOf(field("SELECT CAST(kcsx AS INT) FROM cpxx WHERE cpbh='B4P1'")));
        assertEquals("20", String.valueOf(field("SELECT CAST(kcxx AS INT) FROM cpxx WHERE cpbh='B4P1'")));
        // An upper limit of 20, equal to the lower limit of 20, must be refused, so the upper
        // limit has to be strictly above the lower.
        in.get(0).setText("20");
        List<String> msgs = new ArrayList<String>();
        assertFalse(save(e, msgs));
        assertTrue(msgs.toString(), msgs.get(0).contains("必须大于"));
        exec("DELETE FROM cpxx WHERE cpbh='B4P1'");
    }

    // ------------------------------------------------------------------ WzlbPane, FieldsMaintain

    @Test
    public void categoriesAndTheirSpecialFieldsAreMaintainedAndOpenTheProductList() throws Exception {
        final WzlbPane p = openInFrame(new WzlbPane());
        // Seeded category 02 must carry the name asserted before any change is made.
        assertEquals("成品", p.getValueAt(row(p, "dm", "02"), "mc"));
        List<String> msgs = new ArrayList<String>();
        save(init(pane(p, "IUPane", true), map("dm", "B4", "mc", "b4类", "orderIndex", "9")), msgs);
        assertEquals("b4类", field("SELECT mc FROM wzlb WHERE dm='B4'"));

        select(p, "dm", "B4");   // the special fields pane follows the selection
        FieldsMaintain fm = TestServer.find(p, FieldsMaintain.class).get(0);
        // Loading on the calling thread makes the special-fields list complete when loadData
        // returns, before the add pane is opened.
        fm.setLoadDataByAnotherThread(false);
        fm.loadData("B4");
        EditPaneRoot f = init(pane(fm, "IUPane", true), map("fieldCaption", "b4尺寸", "dataType", "varchar(20)", "orderIndex", "1"));
        save(f, msgs);
        assertTrue(msgs.toString(), msgs.isEmpty());
        // The added field gets a generated fieldName. Selecting that column from cpxx must return
        // rows, which needs the column to exist in cpxx.
        String col = (String) field("SELECT fieldName FROM specialPropertyFields WHERE wzlb='B4' AND fieldCaption='b4尺寸'");
        assertTrue(col, TestServer.db().hasAnyData("SELECT " + col + " FROM cpxx", null));
        fm.loadData("B4");
        select(fm, "fieldCaption", "b4尺寸");
        call(fm, "doDelete");
        // After the delete, no special field may remain for B4.
        assertNull(field("SELECT fieldName FROM specialPropertyFields WHERE wzlb='B4'"));
        // a field without caption and type is refused
        msgs.clear();
        // A field with only orderIndex must give exactly one message.
        save(init(pane(fm, "IUPane", true), map("orderIndex", "2")), msgs);
        assertEquals(1, msgs.size());

        select(p, "dm", "02");
        fm.loadData("02");
        // Seeded category 02 must keep field spf1 with the caption asserted.
        assertEquals("颜色", fm.getValueAt(row(fm, "fieldName", "spf1"), "fieldCaption"));
        // 维护存货档案 opens the products of the category
        final List<CpxxPane> opened = new ArrayList<CpxxPane>();
        // viewCpxx runs on its own thread so the test thread stays free to find and close the
        // dialog it opens.
        Thread t = new Thread(new Runnable() {
            public void run() {
                p.viewCpxx(null);
            }
        });
        t.start();
        // Polls every 50 ms for at most 200 rounds (about 10 s) for a dialog holding a CpxxPane.
        // Once one is found, it waits a further second for the list to fill. It then checks that
        // C1001 is listed and P0001 is not, and disposes the dialog.
        for (int i = 0; i < 200 && opened.isEmpty(); i++) {
            Thread.sleep(50);
            for (JDialog d : TestServer.windows(JDialog.class)) {
                opened.addAll(TestServer.find(d.getContentPane(), CpxxPane.class));
                if (!opened.isEmpty()) {
                    Thread.sleep(1000);
                    assertTrue(row(opened.get(0), "cpbh", "C1001") >= 0);
                    assertEquals(-1, row(opened.get(0), "cpbh", "P0001"));
                    d.dispose();
                }
            }
        }
        // Waits up to 5 s for viewCpxx to return, then requires exactly one CpxxPane found across
        // all dialogs.
        t.join(5000);
        assertEquals(1, opened.size());

        // Removes the category added above through the screen's own delete.
        select(p, "dm", "B4");
        call(p, "doDelete");
        assertNull(field("SELECT dm FROM wzlb WHERE dm='B4'"));
    }

    // ------------------------------------------------------------------ barCodePane

    @Test
    public void barcodesAreImportedFromExcelEditedFinishedAndDeleted() throws Exception {
        final barCodePane p = openInFrame(new barCodePane());
        assertTrue(row(p, "barCode", "BC0001") >= 0);
        assertEquals(-1, row(p, "barCode", "BC0003"));   // audited rows are not listed

        // Writes a temporary .xls with a header row of the pane's captions for each field and two
        // data rows, B4X01 and B4X02, in the column order of fields.
        File xls = File.createTempFile("b4barcodes", ".xls");
        WritableWorkbook wb = Workbook.createWorkbook(xls);
        WritableSheet s = wb.createSheet("barcodes", 0);
        String[] fields = {"barCode", "cpbh", "projectno", "orderno"};
        for (int c = 0; c < fields.length; c++) {
            s.addCell(new Label(c, 0, p.getString(fields[c])));
            s.addCell(new Label(c, 1, new String[]{"B4X01", "C1001", "PB4", "OB4"}[c]));
            s.addCell(new Label(c, 2, new String[]{"B4X02", "C1001", "PB4", "OB4"}[c]));
        }
        wb.write();
        wb.close();
        // The action passed in does nothing when performed; the import dialog that opens is then
        // taken as the first JDialog.
        p.importFromExcel(new com.solrinix.swing.ZCAction("导入(I)") {
            public void actionPerformed(java.awt.event.ActionEvent e) {
            }
        });
        DataImportPane dip = TestServer.find(TestServer.windows(JDialog.class).get(0).getContentPane(), DataImportPane.class).get(0);
        // Loads the spreadsheet by invoking the private open(File) directly.
        Method open = DataImportPane.class.getDeclaredMethod("open", File.class);   // behind the file chooser
        open.setAccessible(true);
        open.invoke(dip, xls);
        // Presses every button whose caption starts with 导入.
        for (JButton b : TestServer.find(dip, JButton.class)) {
            if (b.getText().startsWith("导入")) {
                b.doClick();
            }
        }
        // Polls every 100 ms, up to 100 times (about 10 s), until a PB4 row appears, since the
        // test cannot tell when the import finishes.
        for (int i = 0; i < 100 && field("SELECT COUNT(*) FROM barcodeInfo WHERE projectno='PB4'").toString().equals("0"); i++) {
            Thread.sleep(100);
        }
        // Both imported rows must be stored with status 0.
        assertEquals("2", field("SELECT COUNT(*) FROM barcodeInfo WHERE projectno='PB4' AND status='0'").toString());
        xls.delete();
        // Reloads the list so the imported rows can be selected.
        p.loadData(null);

        select(p, "barCode", "B4X01");
        EditPaneRoot mod = init(pane(p, "IUPane", false), com.usun.frame.client.MainPaneHelper.constructSelectedRow(p));
        // The test relies on the fourth text field being orderno.
        TestServer.find(mod, JTextField.class).get(3).setText("OB4-new");
        assertTrue(save(mod, new ArrayList<String>()));
        assertEquals("OB4-new", field("SELECT orderno FROM barcodeInfo WHERE barcode='B4X01'"));

        call(p, "doFinish");   // 完成: marks the selected barcode audited
        assertEquals("1", field("SELECT status FROM barcodeInfo WHERE barcode='B4X01'"));
        // Once finished, B4X01 drops out of the list.
        assertEquals(-1, row(p, "barCode", "B4X01"));

        select(p, "barCode", "B4X02");
        call(p, "doDelete");
        assertNull(field("SELECT barcode FROM barcodeInfo WHERE barcode='B4X02'"));

        // an existing barcode cannot be added again
        List<String> msgs = new ArrayList<String>();
        // Adding BC0001 again must be refused, and the first message must start with the text
        // asserted below.
        assertFalse(save(init(pane(p, "IUPane", true), map("barCode", "BC0001", "cpbh", "C1001")), msgs));
        assertTrue(msgs.toString(), msgs.get(0).startsWith("表中已存在相同"));
        // B4X01 stays in barcodeInfo after finishing, so it is removed here; B4X02 was already
        // deleted by the screen.
        exec("DELETE FROM barcodeInfo WHERE barcode='B4X01'");
    }
}
