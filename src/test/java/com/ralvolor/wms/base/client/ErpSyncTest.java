/*
 * Checks the ERP sync command of three base screens. sync reads every key from the ERP table and
 * counts those missing from the WMS table to predict inserts. It then runs the screen's
 * importFromERP command and compares the one message shown with the predicted totals. Last, it
 * requires each ERP record's name on an active WMS row. Two tests first change a WMS value so the
 * sync has something to overwrite.
 */
package com.ralvolor.wms.base.client;

import static com.ralvolor.wms.TestServer.db;
import static com.ralvolor.wms.TestServer.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.jkgl.client.JcsjPaneTest;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.client.MainPaneRoot;
import com.usun.frame.client.MethodCallAction;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The base screens' 与ERP同步 (catalog 89 oprs 6, 7, 9): every ERP record is inserted or updated. */
public class ErpSyncTest {

    /**
     * Signs in once for the whole class rather than before each test.
     */
    @BeforeClass
    public static void login() throws Exception {
        TestServer.signIn("sysadmin", "admin");
    }

    @After
    public void closeWindows() {
        TestServer.disposeWindows();
    }

    /** Syncs through the screen's command; checks the counts it shows and each ERP record's name in the WMS. */
    static void sync(MainPaneRoot p, String erpTable, String table, String key, String name) throws Exception {
        DB erp = TestServer.get().getDB("erp");
        List<?> codes = erp.getSingleVDataException("SELECT " + key + " FROM " + erpTable, null);
        // Worked before syncing: an ERP key with no WMS row counts as an insert, and every other
        // key as an update. For example, 5 codes with 2 absent give 共计5条记录，插入2条，更新3条.
        int inserted = 0;
        for (Object code : codes)
            if (field("SELECT 1 FROM " + table + " WHERE " + key + "=?", code) == null)
                inserted++;
        TestServer.openInFrame(TestServer.module(p));
        final MainPaneRoot pane = p;
        List<String> shown = JcsjPaneTest.answer(
                () -> new MethodCallAction("与ERP同步", pane, "importFromERP").actionPerformed(null), null, true);
        assertEquals("[共计" + codes.size() + "条记录，插入" + inserted + "条，更新" + (codes.size() - inserted) + "条]",
                shown.toString());
        // A missing WMS row, or one whose sfyx is not '1', yields null and fails the comparison.
        for (Object code : codes)
            assertEquals(erp.getSingleField("SELECT " + name + " FROM " + erpTable + " WHERE " + key + "=?", code),
                    field("SELECT " + name + " FROM " + table + " WHERE " + key + "=? AND sfyx='1'", code));
    }

    @Test
    public void materialsComeWithTheirCategories() throws Exception {
        // Gives P0001 an old name so the sync must overwrite it.
        db().preparedUpdate("UPDATE cpxx SET cpmc='旧名' WHERE cpbh='P0001'", null, true);
        sync(new CpxxPane(), "erp_cpxx", "cpxx", "cpbh", "cpmc");
        assertEquals("辅料", field("SELECT mc FROM wzlb WHERE dm='03'"));
        assertEquals("01", field("SELECT wzlb FROM cpxx WHERE cpbh='P0003'"));
    }

    @Test
    public void newCustomersAreCustomersTheScreenLists() throws Exception {
        db().preparedUpdate("UPDATE khxx SET lxr='旧联系人' WHERE dm='K001'", null, true);
        KhPane p = new KhPane();
        sync(p, "erp_khxx", "khxx", "dm", "mc");
        assertEquals("王经理", field("SELECT lxr FROM khxx WHERE dm='K001'"));
        // Polls up to 50 times at 100 ms for K003 to appear.
        for (int i = 0; i < 50 && TestServer.row(p, "dm", "K003") < 0; i++)
            Thread.sleep(100); // the screen reloads on the sync's thread
        assertTrue(TestServer.row(p, "dm", "K003") >= 0);
    }

    @Test
    public void departmentsAreInsertedOrUpdated() throws Exception {
        sync(new GsbmPane(), "erp_department", "Department", "dm", "mc");
    }
}
