/*
 * Drives the label screens against the test server and checks what reaches the print program.
 * login points the wms.barcodePrint property at a script, and each print leaves files under
 * labels/<default printer name>, which labels() reads back in name order. Each test first makes
 * templates through request 100/300 with template(), which also opens a TmdyPane listing that lot.
 * It then selects rows and prints through print(), answering every dialog with OK. noLabels
 * empties the output folder before each test and closeWindows disposes the screens after it, so a
 * test sees only its own labels and windows.
 */
package com.ralvolor.wms.stock.client;

import static com.ralvolor.wms.TestServer.answering;
import static com.ralvolor.wms.TestServer.db;
import static com.ralvolor.wms.TestServer.field;
import static com.ralvolor.wms.TestServer.open;
import static com.ralvolor.wms.TestServer.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.gui.MaterialComp;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.swing.query.QueryEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintServiceLookup;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** 条码打印 (TmdyPane): box labels through the print program (its stand-in, setting wms.barcodePrint). */
public class LabelPrintTest {
    /**
     * Resolved once when the class loads. lookupDefaultPrintService returns null when there is no
     * default printer, so without one the class fails to initialise with a NullPointerException
     * and no test runs.
     */
    private static final String PRINTER = PrintServiceLookup.lookupDefaultPrintService().getName();
    private static final File PRINTED = new File("labels", PRINTER); // what the print program printed on it

    @BeforeClass
    public static void login() throws Exception {
        TestServer.signIn("sysadmin", "admin");
        // Set after sign-in and before any test prints. Every doPrint in these tests runs the
        // script at this absolute path, which is resolved against the working directory.
        System.setProperty("wms.barcodePrint", new File("stubs/print/BarcodePrint.sh").getAbsolutePath());
    }

    @Before
    public void noLabels() {
        // listFiles gives null while the folder does not exist yet, and the loop guard treats that
        // as nothing to delete.
        File[] old = PRINTED.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    @After
    public void closeWindows() {
        // Without this, windows and their dialogs from one test would still be open when the next
        // test looks for dialogs to answer.
        TestServer.disposeWindows();
    }

    /** The labels printed, each as its lines, oldest first. */
    private static List<List<String>> labels() throws Exception {
        // A missing folder gives null here and so an empty list, which reads as no labels printed.
        File[] f = PRINTED.listFiles();
        List<List<String>> l = new ArrayList<List<String>>();
        if (f != null) {
            // Files sort by path name, so the oldest-first order holds only as far as the print
            // program names its files in print order.
            Arrays.sort(f);
            for (File one : f) {
                l.add(Files.readAllLines(one.toPath()));
            }
        }
        return l;
    }

    /** A template made as 生成条码 makes it, listed in the screen with the others of lot. */
    private static TmdyPane template(String cpbh, String color, String sl, String lot) throws Exception {
        Map<String, String> t = new HashMap<String, String>();
        t.put("cpbh", cpbh);
        t.put("color", color);
        t.put("sl", sl);
        t.put("zxrq", "");
        t.put("gyslpxx", lot);
        t.put("dysl", "1");
        // Request 100/300 stores the template from this map with dysl 1 and an empty zxrq. Any
        // answer other than Boolean.TRUE fails the test here.
        assertEquals(Boolean.TRUE, RemoteAccesser.commitRequest(100, 300, new Object[]{t}).getReturnedValue());
        TmdyPane p = open(new TmdyPane());
        // The lot is spliced into the filter text, so the pane lists every template of that lot,
        // including those made by earlier template() calls with the same lot.
        p.query(new QueryEvent("C.gyslpxx='" + lot + "'"));
        return p;
    }

    private static List<String> print(final TmdyPane p, int... rows) throws Exception {
        // Rows are selected before doPrint runs, because the print works on the selection. The
        // returned list holds the texts of the dialogs shown, and tests compare it against
        // expected refusals.
        select(p, rows);
        return answering(new Runnable() {
            public void run() {
                p.doPrint();
            }
        }, JOptionPane.OK_OPTION);
    }

    @Test
    public void aBoxGetsTwoLabelsOfItsProductAndBarcode() throws Exception {
        TmdyPane p = template("P0001", "黑", "20", "LP1");
        // One selected template with dysl 1 still yields two label files, and the next lines
        // require them to be identical.
        print(p, 0);
        // The barcode is read from the cpptm_bak row of the printed box.
        String txm = String.valueOf(field("SELECT txm FROM cpptm_bak WHERE gyslpxx='LP1'"));
        List<List<String>> l = labels();
        assertEquals(2, l.size());
        assertEquals(l.get(0), l.get(1));
        // The whole label is pinned line by line and in order. Text19 carries today's date at
        // midnight although zxrq was empty, Text3 is the four characters at indexes 16 to 19 of
        // the barcode, and BarCode1 is the whole barcode.
        assertEquals(Arrays.asList("PrinterName=" + PRINTER, "LabelName=cppjy3.ct", "Text16=" + field("SELECT cpmc FROM cpxx WHERE cpbh='P0001'"),
                "Text17=P0001", "Text24=黑", "Text27=20", "Text19=" + com.ralvolor.wms.util.ObjectFactory.getToday() + " 00:00:00",
                "Text20=LP1", "Text3=" + txm.substring(16, 20), "BarCode1=" + txm), l.get(0));
    }

    @Test
    public void aMixedBoxGetsOneLabelOfItsProductsAndHoldsFourAtMost() throws Exception {
        db().preparedUpdate("INSERT INTO cpxx(cpbh,cpmc,jzl,flagsfmj) VALUES('LB01','标签杯(红)',2,'0'),('LB02','标签杯(蓝)',2,'0')", null, true);
        template("LB01", "红", "2", "LP2");
        // p is the pane of the second call and lists both LP2 templates, so rows 0 and 1 hold one
        // template of each product.
        TmdyPane p = template("LB02", "蓝", "2", "LP2");
        print(p, 0, 1); // one of each: together the full box of 2
        String txm = String.valueOf(field("SELECT txm FROM cpptm_bak WHERE gyslpxx='LP2' AND cpbh='LB01'"));
        List<List<String>> l = labels();
        assertEquals(1, l.size());
        // containsAll leaves line order and any other lines unchecked. The first product fills
        // Text16 and Text24 and the second fills Text3 and Text15, while BarCode1 is the barcode
        // of the LB01 box. The label itself is the failure message.
        assertTrue(l.get(0).toString(), l.get(0).containsAll(Arrays.asList("LabelName=cppjy3_px.ct", "Text16=LB01", "Text24=红",
                "Text3=LB02", "Text15=蓝", "Text18=", "Text17=标签杯", "BarCode1=" + txm)));
        // Three more LB01 templates make five rows in the lot, and the last pane opened lists all
        // of them.
        for (int i = 0; i < 3; i++) {
            p = template("LB01", "红", "2", "LP2");
        }
        // Selecting all five rows makes the print answer with that single refusal, and the next
        // line checks that no second label file appeared.
        assertEquals(Arrays.asList("拼箱时，不能超过四个品种"), print(p, 0, 1, 2, 3, 4));
        assertEquals(1, labels().size());
    }

    /** 删除模板 (100/304 [id]) and 条码打印管理's 删除 (100/306 [id]) take their rows away; 装箱入库's print records its pallet printed (100/305 [tpbh]). */
    @Test
    public void aTemplateAndABoxLabelAreDeletedAndAPrintedPalletIsRecorded() throws Exception {
        template("P0001", "黑", "20", "LP4");
        final TmdyPane p = template("P0002", "白", "10", "LP4");
        // Printing row 0 first gives the lot a box in cpptm_bak, which the TmdytkPane steps below
        // delete.
        print(p, 0);
        // Row 1, the template not yet printed, is deleted with a YES answer, leaving one LP4 row
        // in both the pane and cpptm.
        select(p, 1);
        answering(() -> p.createqrcode(null), JOptionPane.YES_OPTION);
        assertEquals(1, p.getMainTable().getRowCount());
        assertEquals("1", String.valueOf(field("SELECT COUNT(*) FROM cpptm WHERE gyslpxx='LP4'")));
        final TmdytkPane t = open(new TmdytkPane());
        // TmdytkPane lists the printed boxes of the lot. Deleting the only one empties both its
        // table and cpptm_bak for LP4.
        t.query(new QueryEvent("C.gyslpxx='LP4'"));
        select(t, 0);
        answering(() -> t.createqrcode(null), JOptionPane.YES_OPTION);
        assertEquals(0, t.getMainTable().getRowCount());
        assertEquals("0", String.valueOf(field("SELECT COUNT(*) FROM cpptm_bak WHERE gyslpxx='LP4'")));
        // A pallet row with a fixed jlh and no remark. ZxRk finds it by tpbh, and its doFinish
        // must set the remark to 2.
        db().preparedUpdate("INSERT INTO cprkzl(jlh,zlbh,ckmc,kwbh,tpbh,cpbh,sl,zt,scsj) VALUES(9811,9811,'01','010101','TP0981','P0001',5,'0',GETDATE())", null, true);
        final com.ralvolor.wms.cggl.client.ZxRk z = open(new com.ralvolor.wms.cggl.client.ZxRk());
        z.query(new QueryEvent("A.tpbh='TP0981'"));
        select(z, 0);
        answering(() -> z.doFinish(), JOptionPane.OK_OPTION);
        assertEquals("2", String.valueOf(field("SELECT remark FROM cprkzl WHERE jlh=9811")));
    }

    /** 条码打印管理's 打印 reprints a box and records its barcode's pallet printed (100/305 [tpbh]). */
    @Test
    public void aReprintedBoxRecordsItsPalletPrinted() throws Exception {
        print(template("P0001", "黑", "20", "LP5"), 0);
        // The pallet row copies the box's barcode into tpbh, and that is how the reprint below
        // finds the pallet whose remark turns 2.
        db().preparedUpdate("INSERT INTO cprkzl(jlh,zlbh,ckmc,kwbh,tpbh,cpbh,sl,zt,scsj) SELECT 9812,9812,'01','',txm,cpbh,sl,'0',GETDATE() FROM cpptm_bak WHERE gyslpxx='LP5'", null, true);
        final TmdytkPane t = open(new TmdytkPane());
        t.query(new QueryEvent("C.gyslpxx='LP5'"));
        select(t, 0);
        answering(() -> t.doPrint(), JOptionPane.OK_OPTION);
        assertEquals("2", String.valueOf(field("SELECT remark FROM cprkzl WHERE jlh=9812")));
    }

    /** 生成条码: picking a product fills its box quantity (cpxx.jzl 100.000) as the whole number the save takes. */
    @Test
    public void aPickedProductGivesItsBoxQuantity() throws Exception {
        // TestServer.pane fetches the edit form named IUPane from a freshly opened TmdyPane.
        final EditPaneRoot e = TestServer.pane(open(new TmdyPane()), "IUPane");
        // Packing the form into a frame on the event thread makes its components displayable
        // before the test drives them.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JFrame f = new JFrame();
                f.setContentPane(e);
                f.pack();
            }
        });
        ((MaterialComp) TestServer.get(e, "cbCpbh")).setSelectedItem("P0001");
        ((JTextField) TestServer.get(e, "gyslpxx")).setText("LP3");
        // An empty message list means the save showed no dialog at all. The quantity was never
        // typed, so it comes only from the picked product.
        assertEquals("[]", answering(new Runnable() {
            public void run() {
                e.save(null);
            }
        }, JOptionPane.OK_OPTION).toString());
        // The product's jzl of 100.000 is stored as the whole number 100.
        assertEquals("100", field("SELECT sl FROM cpptm WHERE gyslpxx='LP3'"));
        // a colour longer than the template holds: the refusal is shown and the form stays open
        ((JTextField) TestServer.get(e, "color")).setText(new String(new char[101]).replace('\0', '黑'));
        ((JTextField) TestServer.get(e, "gyslpxx")).setText("LP8");
        // The array carries save's result out of the Runnable, because an anonymous class can only
        // read final or effectively final locals.
        final boolean[] ok = new boolean[1];
        // The 101-character colour gives exactly one dialog, a false result and no LP8 row, so
        // nothing was saved.
        assertEquals(1, answering(new Runnable() {
            public void run() {
                ok[0] = e.save(null);
            }
        }, JOptionPane.OK_OPTION).size());
        assertFalse(ok[0]);
        assertEquals(null, field("SELECT sl FROM cpptm WHERE gyslpxx='LP8'"));
    }
}
