package com.ralvolor.wms.cpgl.client;

import static com.ralvolor.wms.TestServer.get;
import static com.ralvolor.wms.TestServer.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.query.QueryEvent;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Outbound orders and ERP documents: picking, orders from an ERP number, voucher numbers, document details. */
public class ErpOutboundTest {

    @BeforeClass
    public static void login() throws Exception {
        TestServer.signIn("sysadmin", "admin");
        mode("2"); // the ERP numbers the vouchers: the screens show their ERP buttons
    }

    @AfterClass
    public static void noInterface() throws Exception {
        mode("0");
    }

    @After
    public void closeWindows() {
        TestServer.disposeWindows();
    }

    private static void mode(String m) throws Exception {
        TestServer.db().preparedUpdate("UPDATE sys_config SET dqz=? WHERE ID_pzx='ERP_inteface_mode'", m, true);
        SysPropertyImpl.reset();
    }

    private static String field(String sql, Object... params) throws Exception {
        return (String) TestServer.field(sql, params);
    }

    private static Object erp(String sql, Object param) {
        Vector<?> rows = (Vector<?>) SecureAccesser.commitRequest(88, 10, new Object[]{sql, param}).getReturnedValue();
        return rows.isEmpty() ? null : ((Vector<?>) rows.get(0)).get(0);
    }

    /** The screen's add form, built in a frame, with the button whose caption has text clicked. */
    private static EditPaneRoot addForm(MainPaneRoot p, final String button) throws Exception {
        final EditPaneRoot e = TestServer.pane(TestServer.open(TestServer.module(p)), "IUPane", Boolean.TRUE);
        SwingUtilities.invokeAndWait(() -> {
            JFrame f = new JFrame();
            f.setContentPane(e);
            f.pack();
            for (AbstractButton b : TestServer.find(e, AbstractButton.class)) {
                if (b.getText() != null && b.getText().contains(button)) {
                    b.doClick();
                }
            }
        });
        return e;
    }

    /** A double click on a row of the chooser, as the user picks it (its message boxes answered). */
    private static List<String> pick(final MainPaneRoot chooser, Object field, Object value) throws Exception {
        final JTable t = chooser.getMainTable();
        final int r = row(chooser, String.valueOf(field), value);
        assertTrue(value + " listed", r >= 0);
        return TestServer.answering(() -> {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    t.setRowSelectionInterval(r, r); // the double click's first press selects the row
                    java.awt.Rectangle c = t.getCellRect(r, 0, true);
                    MouseEvent m = new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                            InputEvent.BUTTON1_DOWN_MASK, c.x + 2, c.y + 2, 2, false, MouseEvent.BUTTON1);
                    for (MouseListener l : t.getMouseListeners()) {
                        l.mouseClicked(m);
                    }
                });
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }, JOptionPane.OK_OPTION);
    }

    /** Saves the form as a user without the screen's arrange right (128) does: no cells are arranged after. */
    private static boolean save(MainPaneRoot p, final EditPaneRoot e) throws Exception {
        p.setModuleID("-");
        final boolean[] ok = new boolean[1];
        TestServer.answering(() -> ok[0] = e.save(null), JOptionPane.OK_OPTION);
        return ok[0];
    }

    /** BZJ手工出库: 提取 lists the ERP's documents; the one picked fills the form, the saved order keeps its number and serial. */
    @Test
    public void erpDocumentIsPicked() throws Exception {
        BZJSGCkPane p = new BZJSGCkPane();
        EditPaneRoot e = addForm(p, "提取");
        MainPaneRoot chooser = get(e, "ERP_voucher_choosePane");
        assertTrue(chooser.getMainTable().isShowing());
        pick(chooser, "ckdh", "QC0101");
        MainPaneRoot mx = get(e, "mx");
        assertEquals(2, mx.getMainTable().getRowCount());
        assertEquals("2.000", String.valueOf(mx.getValueAt(row(mx, "cpbh", "C1001"), "shsl")));
        ((JComboBox) get(e, "cbZl")).setSelectedItem("2");
        assertTrue(save(p, e));
        assertEquals("QC0101", field("SELECT djbh FROM ckd WHERE ckdh='QC0101' AND cklx='2003'"));
        assertEquals("101", field("SELECT djlsh FROM ckd WHERE ckdh='QC0101'"));
        assertEquals("1.000", field("SELECT shsl FROM ckdmx WHERE ckdh='QC0101' AND cpbh='C1002'"));
        assertEquals("QC0101", erp("SELECT wmsdh FROM erp_ckd WHERE djlsh=? AND zt=1", "101")); // 88/6: taken
    }

    /** 出库单: an order of BZJ手工出库 made from an ERP document, deleted, frees the document for its type (88/-6). */
    @Test
    public void deletedOrderFreesItsDocument() throws Exception {
        TestServer.db().preparedUpdate("INSERT INTO ckd(ckdh,cklx,djbh,djlsh,zt,yhm,ckbh) VALUES('QC0102','2003','QC0102',102,'0','sysadmin','01')", null, true);
        assertTrue(SecureAccesser.commitRequest(88, 6, new String[]{"qtckd", "102", "QC0102"}).isSuccess());
        final CkdPane2 p = TestServer.open(TestServer.module(new CkdPane2()));
        TestServer.select(p, row(p, "ckdh", "QC0102"));
        List<String> said = TestServer.answering(() -> TestServer.invoke(p, "doDelete"), JOptionPane.YES_OPTION);
        assertEquals(said.toString(), 1, said.size()); // the confirmation, no warning
        assertNull(field("SELECT ckdh FROM ckd WHERE ckdh='QC0102'"));
        assertEquals("0", erp("SELECT zt FROM erp_ckd WHERE djlsh=?", "102"));
    }

    /** 其他出库: 提取 wants a number typed first; then it lists the ERP's 其他出库单 and the one picked fills the form. */
    @Test
    public void otherOutboundPicksItsType() throws Exception {
        QtCkPane p = new QtCkPane();
        final EditPaneRoot e = TestServer.pane(TestServer.open(TestServer.module(p)), "IUPane", Boolean.TRUE);
        TestServer.framed(e);
        final AbstractButton fetch = TestServer.find(e, AbstractButton.class).stream()
                .filter(b -> String.valueOf(b.getText()).contains("提取")).findFirst().get();
        List<String> said = TestServer.answering(() -> fetch.doClick(), JOptionPane.OK_OPTION);
        assertTrue(said.toString(), said.get(0).contains("不能为空"));
        ((JTextField) get(e, "txtDjbh")).setText("QT");
        SwingUtilities.invokeAndWait(() -> fetch.doClick());
        pick((MainPaneRoot) get(e, "ERP_voucher_choosePane"), "djbh", "QT0201");
        assertEquals("QT0201", ((JTextField) get(e, "txtDjbh")).getText());
        assertTrue(save(p, e));
        assertEquals("30.000", field("SELECT m.shsl FROM ckdmx m JOIN ckd d ON d.ckdh=m.ckdh WHERE d.djbh='QT0201' AND d.cklx='2002'"));
        assertEquals("1", erp("SELECT zt FROM erp_ckd WHERE djbh=?", "QT0201")); // 88/6: taken
        // the order deleted, the document is free to be picked again (88/-6)
        said = TestServer.answering(() -> TestServer.invoke(p, "doDelete"), JOptionPane.YES_OPTION);
        assertEquals(said.toString(), 1, said.size()); // the confirmation, no warning
        assertEquals("0", erp("SELECT zt FROM erp_ckd WHERE djbh=?", "QT0201"));
    }

    /** 采购退货出库 (CgThCkPane): 提取 lists the checked purchase-return notices; the one picked gives the order its lines. */
    @Test
    public void purchaseReturnPicksItsNotice() throws Exception {
        CgThCkPane p = new CgThCkPane();
        EditPaneRoot e = addForm(p, "提取");
        MainPaneRoot chooser = get(e, "fhtzdChoosePane");
        assertTrue(chooser.getMainTable().isShowing());
        for (int i = 0; i < 100 && chooser.getCursor().getType() != java.awt.Cursor.DEFAULT_CURSOR; i++)
            Thread.sleep(100); // its first list (of this week) shown
        chooser.query(new QueryEvent("zt=1")); // of any date
        assertEquals("[]", pick(chooser, "djbh", "TH0001").toString());
        ((JComboBox) get(e, "cbCkck")).setSelectedItem("01");
        assertTrue(save(p, e));
        String ckdh = field("SELECT ckdh FROM ckd WHERE djbh='TH0001' AND cklx='11'");
        assertEquals("G001 G001 2", field("SELECT khbh||' '||shdw||' '||zl FROM ckd WHERE ckdh=?", ckdh));
        assertEquals("G001 20.000", field("SELECT lpxx||' '||shsl FROM ckdmx WHERE ckdh=? AND cpbh='P0001'", ckdh));
    }

    /** 销售出库: the ERP document picked and saved is taken (88/6 with its serial); picked again in a list opened before, it is refused. */
    @Test
    public void salesOutboundTakesItsDocument() throws Exception {
        XsckPane p = TestServer.open(TestServer.module(new XsckPane()));
        EditPaneRoot e = salesForm(p), stale = salesForm(p);
        pick((MainPaneRoot) get(e, "ERP_voucher_choosePane"), "djbh", "XS240002");
        assertTrue(save(p, e));
        String ckdh = field("SELECT ckdh FROM ckd WHERE djbh='XS240002' AND cklx='2001'");
        assertEquals(ckdh, erp("SELECT wmsdh FROM erp_crkd WHERE djbh=? AND zt=1", "XS240002"));
        pick((MainPaneRoot) get(stale, "ERP_voucher_choosePane"), "djbh", "XS240002");
        List<String> said = TestServer.answering(() -> assertFalse(stale.save(null)), JOptionPane.OK_OPTION);
        assertTrue(said.toString(), said.get(0).contains("已经下载过"));
    }

    /** 销售出库's add form, built in a frame, with a number typed and 提取 clicked. */
    private static EditPaneRoot salesForm(XsckPane p) throws Exception {
        final EditPaneRoot e = TestServer.pane(p, "IUPane", Boolean.TRUE);
        ((JTextField) get(e, "txtDjbh")).setText("XS");
        SwingUtilities.invokeAndWait(() -> {
            JFrame f = new JFrame();
            f.setContentPane(e);
            f.pack();
            TestServer.find(e, AbstractButton.class).stream().filter(b -> String.valueOf(b.getText()).contains("提取")).findFirst().get().doClick();
        });
        return e;
    }

    /** TSJ出库: the ERP document number typed, the order is made from it (4/3 type 7); a document of another type is refused. */
    @Test
    public void orderIsMadeFromErpNumber() throws Exception {
        TSJCkPane p = new TSJCkPane();
        EditPaneRoot e = addForm(p, "请求ERP生成单据");
        ((JTextField) get(e, "txtDjbh")).setText("QT0202");
        List<String> said = pick((MainPaneRoot) get(e, "ERP_voucher_choosePane"), "ckdh", "QC0102");
        assertTrue(said.toString(), said.get(0).contains("生成出库单"));
        String ckdh = field("SELECT ckdh FROM ckd WHERE djbh='QT0202' AND cklx='2002'");
        assertEquals("K002", field("SELECT shdw FROM ckd WHERE ckdh=?", ckdh));
        assertEquals("sysadmin 01", field("SELECT yhm+' '+ckbh FROM ckd WHERE ckdh=?", ckdh));
        assertEquals("15.000", field("SELECT shsl FROM ckdmx WHERE ckdh=? AND cpbh='P0001'", ckdh));

        Map<String, String> d = new HashMap<String, String>();
        d.put("cklx", "2002");
        d.put("djbh", "XS240001"); // a 销售出库 document
        ObjectFromServlet ofs = p.commitRequest(7, new Object[]{d});
        assertFalse(ofs.isSuccess());
        assertTrue(String.valueOf(ofs.getReturnedValue()).contains("不存在"));
    }

    /** Checked while the ERP numbers the vouchers, an order gets its ERP voucher (88/11); unchecked again, it is cancelled (88/4). */
    @Test
    public void voucherNumberIsFetchedAndCancelled() throws Exception {
        final BZJSGCkPane p = (BZJSGCkPane) TestServer.open(TestServer.module(new BZJSGCkPane()));
        Map<String, Object> nw = new HashMap<String, Object>();
        nw.put("cklx", "2003");
        nw.put("ckck", "01");
        nw.put("zl", "2");
        nw.put("yhm", "sysadmin");
        nw.put("zt", "0");
        nw.put("sflz", "1");
        Map<String, String> line = new HashMap<String, String>();
        line.put("cpbh", "P0002");
        line.put("shsl", "3");
        nw.put("mx", new Vector<Object>(java.util.Arrays.asList(line)));
        ObjectFromServlet ofs = p.commitRequest(1, new Object[]{null, nw});
        final String ckdh = (String) ((Map) ofs.getReturnedValue()).get("ckdh");
        p.loadData(null);
        TestServer.select(p, row(p, "ckdh", ckdh));
        TestServer.answering(() -> TestServer.invoke(p, "doFinish"), JOptionPane.YES_OPTION);
        String djbh = field("SELECT djbh FROM ckd WHERE ckdh=? AND zt='1'", ckdh);
        assertEquals(djbh, p.getValueAtSelected("djbh"));
        assertEquals(ckdh, erp("SELECT wmsdh FROM erp_ckd WHERE djbh=?", djbh));
        assertEquals("3.000", erp("SELECT d.shsl FROM erp_ckdmx d JOIN erp_ckd h ON h.djlsh=d.djlsh WHERE h.djbh=?", djbh));
        assertFalse("a checked order keeps it", SecureAccesser.commitRequest(88, 4, new Object[]{"ckd", ckdh}).isSuccess());

        assertTrue(SecureAccesser.commitRequest(4, 3, new Object[]{-5, new HashMap<String, Object>(Map.of("ckdh", ckdh, "cklx", "2003")), null}).isSuccess());
        p.loadData(null);
        TestServer.select(p, row(p, "ckdh", ckdh));
        TestServer.answering(() -> p.doUncheck(null), JOptionPane.OK_OPTION);
        assertNull(field("SELECT djbh FROM ckd WHERE ckdh=?", ckdh));
        assertNull(erp("SELECT djlsh FROM erp_ckd WHERE djbh=?", djbh));
        assertEquals("", p.getValueAtSelected("djbh"));
    }

    /** 88/4 and 88/11 refuse another voucher table, an unknown order, and a number the ERP did not make for the order. */
    @Test
    public void voucherNumberRefusals() throws Exception {
        assertFalse(SecureAccesser.commitRequest(88, 11, new Object[]{"cprkd", "1"}).isSuccess());
        assertFalse(SecureAccesser.commitRequest(88, 11, new Object[]{"Ckd", "NO-SUCH"}).isSuccess());
        TestServer.db().preparedUpdate("INSERT INTO ckd(ckdh,cklx,djbh,zt) VALUES('ERPSRC','2003','QC0102','0')", null, true);
        assertEquals("QC0102", SecureAccesser.commitRequest(88, 11, new Object[]{"Ckd", "ERPSRC"}).getReturnedValue());
        ObjectFromServlet ofs = SecureAccesser.commitRequest(88, 4, new Object[]{"ckd", "ERPSRC"});
        assertFalse(ofs.isSuccess());
        assertEquals("QC0102", field("SELECT djbh FROM ckd WHERE ckdh='ERPSRC'"));
    }

    /** 搬运出库: the 搬运单 found by its number and picked, its lines come from the ERP (88/110) and the ERP marks it taken (88/131). */
    @Test
    public void erpDocumentDetailIsDownloaded() throws Exception {
        ByCkPane p = new ByCkPane();
        EditPaneRoot e = addForm(p, "提取");
        Djmx djmx = get(e, "djmx");
        djmx.query(new QueryEvent("djbh LIKE '%BY03%'"));
        pick(djmx, "djbh", "BY0301");
        MainPaneRoot mx = get(e, "mx");
        assertEquals("P0001", mx.getValueAt(0, "cpbh"));
        assertEquals("20.000", String.valueOf(mx.getValueAt(0, "shsl")));
        assertEquals("2", erp("SELECT zt FROM erp_ckd WHERE djbh=?", "BY0301"));
        assertTrue(save(p, e));
        assertEquals("20.000", field("SELECT m.shsl FROM ckdmx m JOIN ckd d ON d.ckdh=m.ckdh WHERE d.djbh='BY0301' AND d.cklx='14'"));
    }

    /** 退料入库: the 退料单 picked, its lines come as inbound quantities (88/110 "10"), the ERP marks it (88/131 "11"), the order is saved. */
    @Test
    public void returnInboundDownloadsItsLines() throws Exception {
        SjRkPane p = new SjRkPane();
        EditPaneRoot e = addForm(p, "提取");
        Djmx djmx = get(e, "djmx");
        djmx.query(new QueryEvent("")); // no condition lists every open 领用单 and 退料单
        assertTrue(row(djmx, "djbh", "LY0401") >= 0 && row(djmx, "djbh", "TL0402") >= 0);
        djmx.query(new QueryEvent("djbh='TL0402'"));
        pick(djmx, "djbh", "TL0402");
        assertEquals("11", erp("SELECT zt FROM erp_ckd WHERE djbh=?", "TL0402"));
        assertTrue(save(p, e));
        assertEquals("5.000", field("SELECT m.rksl FROM cprkdmx m JOIN cprkd d ON d.ysdh=m.ysdh WHERE d.djbh='TL0402'"));
    }

    /** 88/110 lists by a number condition (both types of list 1) and gives a return's lines as inbound quantities; a bad condition, an unknown code or document is refused. */
    @Test
    public void documentListsAndDetails() throws Exception {
        Vector<?> list = (Vector<?>) SecureAccesser.commitRequest(88, 110, new String[]{" LIKE '%0401%'", "1"}).getReturnedValue();
        assertEquals("[[LY0401]]", list.toString());
        List<?> lines = (List<?>) SecureAccesser.commitRequest(88, 110, new String[]{"TL0402", "10"}).getReturnedValue();
        assertEquals("5.000", ((Map<?, ?>) lines.get(0)).get("rksl"));
        assertTrue(((List<?>) SecureAccesser.commitRequest(88, 110, new String[]{"TL0402", "2"}).getReturnedValue()).isEmpty());
        assertFalse(SecureAccesser.commitRequest(88, 110, new String[]{"='x' OR 1=1", "1"}).isSuccess());
        assertFalse(SecureAccesser.commitRequest(88, 110, new String[]{"TL0402", "99"}).isSuccess());
        assertFalse(SecureAccesser.commitRequest(88, 131, new Object[]{"1", "NO-SUCH"}).isSuccess());
    }
}
