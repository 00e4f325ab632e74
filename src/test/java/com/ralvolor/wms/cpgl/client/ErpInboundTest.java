/*
 * Each test drives an inbound screen against an ERP database and then checks both sides: the WMS
 * rows in cprkd and cprkdmx, and the erp_crkd row's zt and wmsdh. The whole class runs with
 * ERP_inteface_mode set to "1", and the mode is put back to "0" afterwards. Most tests open an add
 * form, fetch an ERP document through the chooser dialog or an ERP request button, and then save
 * or delete. The last test sends the feedback requests to the servlet directly. Windows are
 * disposed after every test.
 */
package com.ralvolor.wms.cpgl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.jkgl.client.ErpVoucherChoosePane;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ZCDateTextField;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ERP documents of the inbound orders: the document chooser, the feedback after save (88/6) and delete (88/-6), type 7. */
public class ErpInboundTest {

    @BeforeClass
    public static void login() throws Exception {
        TestServer.signIn("user1", "123"); // no right to arrange cells: saving leaves the form open
        // An empty list is put under this UIManager key before any screen is built.
        UIManager.put("globalHidedColumnsHeaderValue", new ArrayList<char[]>());
        // The mode is written after sign-in and before any test, so every screen the tests open is
        // built under ERP mode "1".
        erpMode("1");
    }

    @AfterClass
    public static void noErp() throws Exception {
        // This restores mode "0", so test classes that run later see no ERP interface.
        erpMode("0");
    }

    static void erpMode(String v) throws Exception {
        // The reset runs only after the row is written, so any settings it reads again come from
        // the updated table.
        TestServer.db().preparedUpdate("UPDATE sys_config SET dqz=? WHERE ID_pzx='ERP_inteface_mode'", v, true);
        SysPropertyImpl.reset();
    }

    @After
    public void closeWindows() {
        // choose takes the first JDialog that TestServer.windows finds, so a dialog left open by
        // an earlier test would be picked instead of the new chooser.
        TestServer.disposeWindows();
    }

    static String erp(String field, String djbh) throws Exception {
        // The column name is spliced into the SQL and djbh is bound as a parameter. Both a Java
        // null and DB.NULL come back as null, and any other value as its toString, for example "1"
        // for zt.
        Object v = TestServer.get().getDB("erp").getSingleField("SELECT " + field + " FROM erp_crkd WHERE djbh=?", djbh);
        return v == null || v == DB.NULL ? null : v.toString();
    }

    static AbstractButton button(EditPaneRoot form, String text) {
        // This returns the first JButton whose caption contains the text. When none matches it
        // throws an AssertionError carrying that text, which fails the test.
        for (JButton b : TestServer.find(form, JButton.class)) {
            if (b.getText().contains(text)) {
                return b;
            }
        }
        throw new AssertionError(text);
    }

    /** Opens the form's ERP chooser by its button and lists the documents of 2024. */
    static ErpVoucherChoosePane choose(EditPaneRoot form, String button) throws Exception {
        // The form must be built first, or the button lookup below finds nothing.
        InboundScreensTest.build(form);
        final AbstractButton b = button(form, button);
        TestServer.onEdt(() -> { b.doClick(); return null; });
        // The only dialog open at this point is the chooser the click opened, because closeWindows
        // disposed the earlier ones.
        JDialog d = TestServer.windows(JDialog.class).get(0);
        ErpVoucherChoosePane c = TestServer.find(d, ErpVoucherChoosePane.class).get(0);
        List<ZCDateTextField> dates = TestServer.find(d, ZCDateTextField.class);
        // Each date is formatted with that field's own pattern, so the text matches the format the
        // field uses. The range covers 2024-01-01 to 2024-12-31.
        dates.get(0).setText(new SimpleDateFormat(dates.get(0).getDatePattern()).format(Timestamp.valueOf("2024-01-01 00:00:00")));
        dates.get(1).setText(new SimpleDateFormat(dates.get(1).getDatePattern()).format(Timestamp.valueOf("2024-12-31 00:00:00")));
        // The dialog's first JButton is taken as the search button, so this depends on the order
        // of the dialog's buttons.
        final JButton find = TestServer.find(d, JButton.class).get(0);
        TestServer.onEdt(() -> { find.doClick(); return null; });
        return c;
    }

    /** Double click on the chooser's row of the document. */
    static void pick(final ErpVoucherChoosePane c, String field, String value) throws Exception {
        // The row is found by the value in the field column, then closeOnSelect runs on the event
        // thread, as a double click on the row would.
        TestServer.select(c, InboundScreensTest.row(c, field, value));
        TestServer.onEdt(() -> { c.closeOnSelect(); return null; });
    }

    @Test
    public void anErpDocumentPickedAndSavedIsTakenInTheErp() throws Exception {
        QtRkPane p = InboundScreensTest.open(TestServer.module(new QtRkPane()));
        EditPaneRoot form = p.getIUPane(false);
        ErpVoucherChoosePane c = choose(form, "提取");
        assertEquals(2, c.getMainTable().getRowCount()); // the free 1002 documents
        pick(c, "djbh", "QT240001");
        assertEquals(2, ((MainPaneRoot) TestServer.get(form, "mx")).getMainTable().getRowCount());
        assertTrue(InboundScreensTest.save(form));
        // The saved order is found by the ERP number and serial 3; its ysdh links the line check
        // and the ERP's wmsdh.
        String ysdh = InboundScreensTest.field("SELECT ysdh FROM cprkd WHERE djbh='QT240001' AND djlsh=3");
        assertEquals("300.000", InboundScreensTest.field("SELECT rksl FROM cprkdmx WHERE ysdh=? AND cpbh='P0002'", ysdh));
        assertEquals("1", erp("zt", "QT240001"));
        assertEquals(ysdh, erp("wmsdh", "QT240001"));
    }

    @Test
    public void deletingAnOrderFromTheErpFreesItsDocument() throws Exception {
        final PkRkPane p = InboundScreensTest.open(TestServer.module(new PkRkPane()));
        EditPaneRoot form = p.getIUPane(false);
        pick(choose(form, "提取"), "ysdh", "PK240001");
        ((javax.swing.JComboBox) TestServer.get(form, "cbZl")).setSelectedItem("2");
        assertTrue(InboundScreensTest.save(form));
        assertEquals("1", erp("zt", "PK240001"));
        TestServer.select(p, InboundScreensTest.row(p, "ysdh", "PK240001"));
        // The delete confirmation is answered yes; afterwards the order row is gone, and the ERP
        // row is back to zt "0" with no wmsdh.
        InboundScreensTest.yes(() -> p.doDelete());
        assertEquals(null, InboundScreensTest.field("SELECT ysdh FROM cprkd WHERE ysdh='PK240001'"));
        assertEquals("0", erp("zt", "PK240001"));
        assertEquals(null, erp("wmsdh", "PK240001"));
    }

    @Test
    public void anOrderIsCreatedFromAnErpDocumentNumber() throws Exception {
        final BZJRkPane p = InboundScreensTest.open(new BZJRkPane());
        EditPaneRoot form = p.getIUPane(false);
        // The form is added to a frame before it is built.
        new JFrame().getContentPane().add(form); // the form closes its window when done
        InboundScreensTest.build(form);
        final AbstractButton b = button(form, "请求ERP生成单据");
        // With the number field still empty, the click shows exactly one message and creates
        // nothing.
        assertEquals("[单据号为空]", InboundScreensTest.yes(() -> b.doClick()).toString());
        ((JTextField) TestServer.get(form, "txtDjbh")).setText("CG240002");
        List<String> shown = InboundScreensTest.yes(() -> b.doClick());
        // The new order is looked up by the ERP number with lx 1001 and warehouse '01'.
        String ysdh = InboundScreensTest.field("SELECT ysdh FROM cprkd WHERE djbh='CG240002' AND lx=1001 AND ckbh='01'");
        assertEquals("[已由 ERP 单据 CG240002 生成入库单 " + ysdh + "]", shown.toString());
        assertTrue(TestServer.row(p, "ysdh", ysdh) >= 0);
        assertEquals("500.000", InboundScreensTest.field("SELECT rksl FROM cprkdmx WHERE ysdh=? AND cpbh='P0002'", ysdh));
        assertEquals(ysdh, erp("wmsdh", "CG240002"));
        // the document is taken now
        assertFalse(SecureAccesser.commitRequest(2, 0, new Object[]{7, map("rklx", "1001", "djbh", "CG240002")}).isSuccess());
    }

    @Test
    public void aBoardBarcodeIsFetchedFromTheErp() throws Exception {
        BZJSGRkPane p = InboundScreensTest.open(new BZJSGRkPane());
        EditPaneRoot form = p.getIUPane(false);
        InboundScreensTest.build(form);
        final AbstractButton b = button(form, "请求ERP生成条码明细");
        JTextField bjtxm = TestServer.get(form, "txtBjTxm");
        bjtxm.setText("BJ2401003"); // a board of type 1004
        // This board code yields only a refusal message.
        assertEquals("[ERP 中没有可用的板件条码 BJ2401003]", InboundScreensTest.yes(() -> b.doClick()).toString());
        bjtxm.setText("BJ2401001");
        // The valid code shows no message, and the first line of the barcode details takes the
        // product and board code.
        assertEquals("[]", InboundScreensTest.yes(() -> b.doClick()).toString());
        MainPaneRoot tmmx = TestServer.get(form, "tmmx");
        assertEquals("P0001", tmmx.getValueAt(0, "cpbh"));
        assertEquals("BJ2401001", tmmx.getValueAt(0, "bjtxm"));
    }

    @Test
    public void theFeedbackRefusesUnknownTypesAndDocuments() throws Exception {
        // An unknown document type fails, and the returned text names it.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(88, 6, new String[]{"CRKD_9999", "1", "X1"});
        assertFalse(ofs.isSuccess());
        assertTrue(String.valueOf(ofs.getReturnedValue()).contains("CRKD_9999"));
        // The -6 request fails for a serial the ERP lacks, and QT240002 keeps zt "0".
        ofs = SecureAccesser.commitRequest(88, -6, new String[]{"CRKD_1002", "999", "X1"});
        assertFalse(ofs.isSuccess());
        assertTrue(String.valueOf(ofs.getReturnedValue()).contains("ERP 中没有单据 999"));
        assertEquals("0", erp("zt", "QT240002"));
    }

    static java.util.Map<String, String> map(String... kv) {
        // Arguments are read as key/value pairs, so map("rklx","1001","djbh","CG240002") gives two
        // entries. A repeated key keeps its last value, and an odd count throws at kv[i + 1].
        java.util.Map<String, String> m = new java.util.HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }
}
