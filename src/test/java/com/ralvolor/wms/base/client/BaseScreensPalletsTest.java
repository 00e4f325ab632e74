/*
 * Exercises the part–supplier, NG code, pallet type and model, batch, routing, personnel and
 * equipment-state screens against the test server. It relies on the shared TestServer helpers to
 * open screens, build forms, select rows and send requests. Inputs are filled by position through
 * the text fields, combos, spinners and check boxes found in a form. Saves and deletes run through
 * TestServer.answering with YES_OPTION as the answer. Results are checked with SQL and against the
 * screens' tables. Sign-in happens once for the class, so tests share one session, and windows are
 * disposed after each test.
 */
package com.ralvolor.wms.base.client;

import static com.ralvolor.wms.TestServer.db;
import static com.ralvolor.wms.TestServer.field;
import static com.ralvolor.wms.TestServer.init;
import static com.ralvolor.wms.TestServer.open;
import static com.ralvolor.wms.TestServer.pane;
import static com.ralvolor.wms.TestServer.request;
import static com.ralvolor.wms.TestServer.row;
import static com.ralvolor.wms.TestServer.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.query.QueryEvent;
import com.usun.tools.sjdr.data.ErrLineInfo;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Base data screens: part–supplier links, NG codes, pallet types and models, batches, routing, personnel, equipment state. */
public class BaseScreensPalletsTest {

    @BeforeClass
    public static void login() throws Exception {
        TestServer.signIn("sysadmin", "admin");
    }

    @After
    public void closeWindows() {
        TestServer.disposeWindows();
    }

    // ------------------------------------------------------------------ helpers

    private static <T extends Component> List<T> inputs(Container c, Class<T> type) {
        // Text fields that serve as a combo box's editor are left out, so the list indexes count
        // only the form's own inputs.
        List<T> ret = new ArrayList<T>();
        for (T one : TestServer.find(c, type)) {
            if (!(one.getParent() instanceof JComboBox)) { // not a combo's editor
                ret.add(one);
            }
        }
        return ret;
    }

    private static int num(Object v) {
        // Parses through double so decimal forms of numeric columns compare as whole numbers; for
        // example, "300.0" becomes 300.
        return (int) Double.parseDouble(String.valueOf(v));
    }

    private static List<String> answering(Runnable r, int option) throws Exception {
        return TestServer.answering(r, option);
    }

    private static boolean save(final EditPaneRoot e) throws Exception {
        // The anonymous Runnable cannot assign a local variable, so save's result comes out
        // through a one-element array. Save receives a fresh button instead of null.
        final boolean[] ok = new boolean[1];
        answering(new Runnable() {
            public void run() {
                ok[0] = e.save(new javax.swing.JButton());
            }
        }, JOptionPane.YES_OPTION);
        return ok[0];
    }

    /** The screen's own request, its refusal message answered. */
    // ------------------------------------------------------------------ LjGys

    @Test
    public void partSupplierLinksAreAddedLimitedBatchUpdatedImportedAndRemoved() throws Exception {
        LjGys lj = open(new LjGys());
        assertTrue(row(lj, "物料ID", "P0001") >= 0);
        // add: one supplier, many parts (the request AddVendorPane/doAdd send)
        Map d = new HashMap();
        // Command 1 with one supplier ID and a list of part IDs adds one link per part.
        d.put("供应商ID", "G002");
        d.put("物料ID", new ArrayList(Arrays.asList("P0001", "C1001")));
        assertTrue(request(lj, 1, new Object[]{d}));
        // The list is filtered to supplier G002 so the new C1001 link can be found.
        lj.query(new QueryEvent("a.供应商ID='G002'"));
        int r = row(lj, "物料ID", "C1001");
        assertTrue(r >= 0);
        // stock limits through the 存量设定 form: upper limit not above the lower one is refused
        select(lj, r);
        EditPaneRoot up = pane(lj, "UPane");
        init(up, com.usun.frame.client.MainPaneHelper.constructSelectedRow(lj));
        List<JTextField> f = inputs(up, JTextField.class); // 包装量 每托盘箱数 紧急报警库存 最高库存 安全库存 补货点库存
        f.get(0).setText("24");
        f.get(2).setText("30");
        f.get(3).setText("20");
        // Sets 包装量 to 24, 紧急报警库存 to 30 and 最高库存 to 20. The save must fail, and the SQL check shows
        // nothing was stored.
        assertFalse(save(up));
        assertEquals(null, field("SELECT 紧急报警库存 FROM 物料供应商关系 WHERE 供应商ID='G002' AND 物料ID='C1001'"));
        // Raising 最高库存 to 300 lets the same form save, and the 24 is stored with it.
        f.get(3).setText("300");
        assertTrue(save(up));
        assertEquals(300, num(field("SELECT 最高库存 FROM 物料供应商关系 WHERE 供应商ID='G002' AND 物料ID='C1001'")));
        assertEquals(24, num(field("SELECT 包装量 FROM 物料供应商关系 WHERE 供应商ID='G002' AND 物料ID='C1001'")));
        // batch update (import 0/6): an existing pair is updated, an unknown part is rejected
        List rows = new ArrayList();
        rows.add(new ArrayList(Arrays.asList("G002", "P0001", "12")));
        rows.add(new ArrayList(Arrays.asList("G002", "NOPART", "12")));
        // With true as the last argument, the batch keeps going past bad rows. Of the two rows,
        // the unknown part is the one error, and P0001 gets 12.
        ErrLineInfo[] errs = lj.startImportData(new String[]{"供应商ID", "物料ID", "每托盘箱数"}, rows, true);
        assertEquals(1, errs.length);
        assertEquals(12, num(field("SELECT 每托盘箱数 FROM 物料供应商关系 WHERE 供应商ID='G002' AND 物料ID='P0001'")));
        // a pair that already exists is refused
        d.put("物料ID", new ArrayList(Collections.singletonList("C1001")));
        assertFalse(request(lj, 1, new Object[]{d}));
        // remove (剔除)
        select(lj, row(lj, "物料ID", "C1001"));
        answering(new Runnable() {
            public void run() {
                lj.clickButton(MainPaneRoot.CMD_DELETE);
            }
        }, JOptionPane.YES_OPTION);
        // SELECT 2 only probes whether the row exists. Null means it is gone.
        assertEquals(null, field("SELECT 2 FROM 物料供应商关系 WHERE 供应商ID='G002' AND 物料ID='C1001'"));
        assertEquals(-1, row(lj, "物料ID", "C1001"));
    }

    // ------------------------------------------------------------------ NG_Code

    @Test
    public void ngCodesAreAddedModifiedDeletedAndAnEmptyCodeIsRefused() throws Exception {
        final NG_Code ng = open(new NG_Code());
        assertTrue(row(ng, "dm", "101") >= 0);
        // init with null starts the add form empty.
        EditPaneRoot add = pane(ng, "IUPane", true);
        init(add, null);
        List<JTextField> f = inputs(add, JTextField.class); // dm sx mc
        f.get(2).setText("无代码");
        // Only the name is filled, and the save is refused without a code.
        assertFalse(save(add));
        assertEquals(null, field("SELECT 2 FROM usun_dm_mc_dzb WHERE sbm='sc_cells.NG_Code' AND mc='无代码'"));
        f.get(0).setText("77");
        f.get(1).setText("9");
        f.get(2).setText("极耳破损");
        // The first combo set to index 1 is stored as blsx1 "1", as the check below shows.
        inputs(add, JComboBox.class).get(0).setSelectedIndex(1);
        save(add);
        assertEquals("极耳破损", field("SELECT mc FROM usun_dm_mc_dzb WHERE sbm='sc_cells.NG_Code' AND dm='77'"));
        assertEquals("1", field("SELECT blsx1 FROM usun_dm_mc_dzb WHERE sbm='sc_cells.NG_Code' AND dm='77'"));
        int r = row(ng, "dm", "77");
        select(ng, r);
        EditPaneRoot mod = pane(ng, "IUPane", false);
        init(mod, com.usun.frame.client.MainPaneHelper.constructSelectedRow(ng));
        inputs(mod, JTextField.class).get(2).setText("极耳断裂");
        assertTrue(save(mod));
        assertEquals("极耳断裂", field("SELECT mc FROM usun_dm_mc_dzb WHERE sbm='sc_cells.NG_Code' AND dm='77'"));
        answering(new Runnable() {
            public void run() {
                ng.clickButton(MainPaneRoot.CMD_DELETE);
            }
        }, JOptionPane.YES_OPTION);
        assertEquals(null, field("SELECT 2 FROM usun_dm_mc_dzb WHERE sbm='sc_cells.NG_Code' AND dm='77'"));
    }

    // ------------------------------------------------------------------ PalletType, PalletTypeModels

    @Test
    public void palletTypesAndTheirModelsAreMaintained() throws Exception {
        final PalletType pt = open(new PalletType());
        // addNotify is called directly because open does not make the pane displayable here.
        pt.addNotify(); // builds the models list beside the types (right BSPltMdl)
        assertTrue(row(pt, "TypeID", "1") >= 0);
        EditPaneRoot add = pane(pt, "IUPane", true);
        init(add, new HashMap());
        List<JTextField> f = inputs(add, JTextField.class); // TypeID TypeName BarcodeRegex
        // The type ID is left empty and the name and barcode pattern are given. The stored TypeID
        // is then looked up by name.
        f.get(1).setText("铁托盘");
        f.get(2).setText("F\\d{5}");
        save(add);
        Object id = field("SELECT TypeID FROM PalletType WHERE TypeName='铁托盘'");
        assertNotNull(id);
        // models: the list follows the selected type
        PalletTypeModels models = TestServer.find(pt, PalletTypeModels.class).get(0);
        // Loading is synchronous so that the models list follows each type selection before it is
        // read.
        models.setLoadDataByAnotherThread(false);
        select(pt, row(pt, "TypeID", "1"));
        assertTrue(row(models, "Model", "48V20Ah") >= 0);
        Map m = new HashMap();
        m.put("PalletType", String.valueOf(id));
        m.put("Model", "48V50Ah");
        m.put("StackCount", "2");
        // The model request names its key fields and its table.
        assertTrue(request(models, 1, new Object[]{m, new String[]{"PalletType", "Model"}, "PalletTypeModels"}));
        // Selecting the new type makes the new model appear in the list so it can be selected and
        // deleted through the button.
        select(pt, row(pt, "TypeID", id));
        select(models, row(models, "Model", "48V50Ah"));
        answering(new Runnable() {
            public void run() {
                models.clickButton(MainPaneRoot.CMD_DELETE);
            }
        }, JOptionPane.YES_OPTION);
        assertEquals(null, field("SELECT 2 FROM PalletTypeModels WHERE Model='48V50Ah'"));
        // the type itself: modify, then delete
        select(pt, row(pt, "TypeID", id));
        EditPaneRoot mod = pane(pt, "IUPane", false);
        init(mod, com.usun.frame.client.MainPaneHelper.constructSelectedRow(pt));
        inputs(mod, JTextField.class).get(1).setText("钢托盘");
        assertTrue(save(mod));
        assertEquals("钢托盘", field("SELECT TypeName FROM PalletType WHERE TypeID=?", id));
        answering(new Runnable() {
            public void run() {
                pt.clickButton(MainPaneRoot.CMD_DELETE);
            }
        }, JOptionPane.YES_OPTION);
        assertEquals(null, field("SELECT 2 FROM PalletType WHERE TypeID=?", id));
    }

    @Test
    public void standaloneModelsListFiltersAndRefusesAModelWithoutType() throws Exception {
        PalletTypeModels models = open(new PalletTypeModels());
        assertTrue(row(models, "Model", "48V30Ah") >= 0);
        // The condition text goes straight to query, and exactly one row must match.
        models.query(new QueryEvent("Model='48V30Ah'"));
        assertEquals(1, models.getMainTable().getRowCount());
        Map m = new HashMap();
        m.put("Model", "48V60Ah");
        m.put("StackCount", "2");
        m.put("PalletType", "");
        // An empty pallet type must make the add fail.
        assertFalse(request(models, 1, new Object[]{m, new String[]{"PalletType", "Model"}, "PalletTypeModels"}));
    }

    // ------------------------------------------------------------------ PhxxPane

    @Test
    public void batchShippingIsLockedAndUnlocked() throws Exception {
        final PhxxPane p = open(new PhxxPane());
        int r = row(p, "lpxx", "20240301");
        assertTrue(r >= 0);
        assertEquals(-1, row(p, "lpxx", "20240101")); // no stock: not listed by default
        select(p, r);
        answering(new Runnable() {
            public void run() {
                // Each call flips the shipping lock of the selected batch: the first sets fhsd to
                // 1 and the second back to 0.
                p.fhsd(null);
            }
        }, JOptionPane.YES_OPTION);
        assertEquals("1", field("SELECT fhsd FROM phxx WHERE cpbh='C1002' AND lpxx='20240301'"));
        answering(new Runnable() {
            public void run() {
                p.fhsd(null);
            }
        }, JOptionPane.YES_OPTION);
        assertEquals("0", field("SELECT fhsd FROM phxx WHERE cpbh='C1002' AND lpxx='20240301'"));
        // An explicit query lists the batch that the default view leaves out.
        p.query(new QueryEvent("lpxx='20240101'"));
        assertEquals(1, p.getMainTable().getRowCount());
    }

    // ------------------------------------------------------------------ ProcessDestination

    @Test
    public void routesAreAddedWithTheNextRowIdAndDuplicatesOrMissingLineAreRefused() throws Exception {
        final ProcessDestination p = open(new ProcessDestination());
        assertTrue(row(p, "Remark", "化成后入库") >= 0);
        EditPaneRoot add = pane(p, "IUPane", true);
        Map d = new HashMap();
        // The next RowId, MAX + 1, is put into the form's data before init.
        d.put("RowId", String.valueOf(field("SELECT MAX(RowId)+1 FROM sc_ProcessDestination")));
        init(add, d);
        List<JComboBox> cb = inputs(add, JComboBox.class); // ProcessID NG LineStart PalletType LineEnd Destination
        cb.get(0).setSelectedIndex(2); // FR
        cb.get(1).setSelectedIndex(0); // OK
        List<JTextField> t = inputs(add, JTextField.class);
        JTextField remark = t.get(t.size() - 1);
        remark.setText("分容OK");
        assertFalse(save(add)); // neither line nor equipment given
        assertEquals(null, field("SELECT 2 FROM sc_ProcessDestination WHERE Remark='分容OK'"));
        JTextField hdh = null;
        // The last ZCIntTextField among the inputs is taken as the line input.
        for (JTextField one : t) {
            if (one instanceof com.solrinix.swing.ZCIntTextField) {
                hdh = one;
            }
        }
        hdh.setText("2");
        save(add);
        Object id = field("SELECT RowId FROM sc_ProcessDestination WHERE Remark='分容OK'");
        assertNotNull(id);
        assertTrue(row(p, "RowId", id) >= 0);
        remark.setText("again");
        // After a successful add, the form's spinner moves on to the next RowId, id + 1.
        assertEquals(Integer.valueOf(num(id) + 1), ((JSpinner) inputs(add, JSpinner.class).get(0)).getValue());
        save(add); // same process, NG and line: 重复设置
        assertEquals(null, field("SELECT 2 FROM sc_ProcessDestination WHERE Remark='again'"));
        hdh.setText("3");
        cb.get(1).setSelectedIndex(4); // * (全部)
        remark.setText("全部");
        save(add);
        assertNotNull(field("SELECT 2 FROM sc_ProcessDestination WHERE Remark='全部'"));
        remark.setText("全部again");
        save(add); // a second * for the same process and line: 重复设置
        assertEquals(null, field("SELECT 2 FROM sc_ProcessDestination WHERE Remark='全部again'"));
        // The * row is removed directly so it does not remain in the routing table.
        db().preparedUpdate("DELETE FROM sc_ProcessDestination WHERE Remark='全部'", null, true);
        // modify: disable the route
        select(p, row(p, "RowId", id));
        EditPaneRoot mod = pane(p, "IUPane", false);
        init(mod, com.usun.frame.client.MainPaneHelper.constructSelectedRow(p));
        // Clearing the first check box stores FlagEnabled as 0.
        inputs(mod, JCheckBox.class).get(0).setSelected(false);
        assertTrue(save(mod));
        assertEquals("0", field("SELECT FlagEnabled FROM sc_ProcessDestination WHERE RowId=?", id));
        answering(new Runnable() {
            public void run() {
                p.clickButton(MainPaneRoot.CMD_DELETE);
            }
        }, JOptionPane.YES_OPTION);
        assertEquals(null, field("SELECT 2 FROM sc_ProcessDestination WHERE RowId=?", id));
    }

    // ------------------------------------------------------------------ RyxxPane

    @Test
    public void personnelIsAddedModifiedAndAnEmptyNumberOrDuplicateIsRefused() throws Exception {
        final RyxxPane p = open(new RyxxPane());
        assertTrue(row(p, "ryxm", "张三") >= 0);
        EditPaneRoot add = pane(p, "IUPane", true);
        init(add, new HashMap());
        List<JTextField> t = inputs(add, JTextField.class); // rygh ryxm lxdh dzyj txdz bz (+ combo editors)
        t.get(1).setText("王五");
        // Only the name is filled, so an empty number is refused and nothing is stored.
        assertFalse(save(add));
        assertEquals(null, field("SELECT 2 FROM ryxx WHERE ryxm='王五'"));
        t.get(0).setText("1001");
        // Number 1001 is already taken, so this save stores nothing.
        save(add); // duplicate number
        assertEquals(null, field("SELECT 2 FROM ryxx WHERE ryxm='王五'"));
        t.get(0).setText("3101");
        save(add);
        assertEquals("王五", field("SELECT ryxm FROM ryxx WHERE rygh='3101'"));
        assertTrue(row(p, "rygh", "3101") >= 0);
        select(p, row(p, "rygh", "3101"));
        EditPaneRoot mod = pane(p, "IUPane", false);
        init(mod, com.usun.frame.client.MainPaneHelper.constructSelectedRow(p));
        // The third text field takes the phone number lxdh.
        inputs(mod, JTextField.class).get(2).setText("13900000009");
        assertTrue(save(mod));
        assertEquals("13900000009", field("SELECT lxdh FROM ryxx WHERE rygh='3101'"));
        // The LIKE condition must match only the new person.
        p.query(new QueryEvent("ryxm LIKE '%五%'"));
        assertEquals(1, p.getMainTable().getRowCount());
    }

    // ------------------------------------------------------------------ Sbzt

    @Test
    public void equipmentStateIsChangedForTheSelectedRows() throws Exception {
        Sbzt s = open(new Sbzt());
        int r = row(s, "sbid", "C01");
        assertTrue(r >= 0);
        select(s, r);
        EditPaneRoot mod = pane(s, "IUPane", false);
        init(mod, com.usun.frame.client.MainPaneHelper.constructSelectedRow(s));
        // The first combo is the state, set to "3" through the same helper the forms use to show
        // values.
        JComboBox state = inputs(mod, JComboBox.class).get(0);
        com.usun.frame.client.EditPaneHelper.showValueOnComponent("3", state);
        assertTrue(save(mod));
        assertEquals("3", field("SELECT SBZT FROM WXZD_SBZTXX WHERE sbid='C01'"));
        // The selected table row must show the new state without a reload.
        assertEquals("3", s.getValueAt(r, "sbzt"));
        // A fresh form is built from the row as it now stands to set the state back to "1".
        mod = pane(s, "IUPane", false);
        init(mod, com.usun.frame.client.MainPaneHelper.constructSelectedRow(s));
        com.usun.frame.client.EditPaneHelper.showValueOnComponent("1", inputs(mod, JComboBox.class).get(0));
        assertTrue(save(mod));
        assertEquals("1", field("SELECT SBZT FROM WXZD_SBZTXX WHERE sbid='C01'"));
    }
}
