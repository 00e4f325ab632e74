/*
 * Drives the settlement menu's screens and server requests against the test server and checks the
 * results in the database. A one-time setup signs in and seeds a product, two stocked locations, a
 * received inbound order and an unaudited outbound order. Nothing here removes those rows, so both
 * tests share them. One test shows the unaudited order blocking settlement on screen and on the
 * server, then audits it and checks the report table and report screen. The other seals the books,
 * checks that outbound and settlement are refused, unseals them, and checks that the outbound
 * order then goes through.
 */
package com.ralvolor.wms.bbgl.client;

import static com.ralvolor.wms.TestServer.get;
import static com.ralvolor.wms.TestServer.onEdt;
import static com.ralvolor.wms.bbgl.client.ReportScreensTest.TODAY;
import static com.ralvolor.wms.bbgl.client.ReportScreensTest.field;
import static com.ralvolor.wms.bbgl.client.ReportScreensTest.rows;
import static com.ralvolor.wms.bbgl.client.ReportScreensTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.swing.ZCAction;

import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settlement menu: stock settlement (stopped by an unaudited order) and sealing the books,
 * which the single-sided outbound order of the stock query and the settlement then honour.
 */
public class SettlementTest {

    /**
     * Runs once for the class. The figures are meant to tie together: R801 receives 10 of X1203,
     * C801 ships 4, and the 6 left sit on pallet T801.
     */
    @BeforeClass
    public static void loginAndData() throws Exception {
        TestServer.signIn("sysadmin", "admin");
        sql("INSERT INTO cpxx(cpbh,cpmc,jldw,wzlb,sfyx,jzl) VALUES('X1203','测试螺母','个','01','1',1)");
        sql("INSERT INTO kwjbxx(ckmc,kwbh,pai,lie,ceng,hdh,sfyx,xnkw,sfsd,zlzt) VALUES('01','019903',99,1,1,1,'1','0','0','2')");
        sql("INSERT INTO cprkd(djbh,ysdh,lx,zt,ckbh,ysrq,ghs,yhm) VALUES('R801','R801','12','1','01',?,'G001','sysadmin')", TODAY);
        sql("INSERT INTO cprkdmx(ysdh,mxbh,cpbh,lpxx,zlzt,rksl) VALUES('R801',1,'X1203','G002','2',10)");
        // Status '0' leaves C801 unaudited, which is what stops the first settlement attempt.
        sql("INSERT INTO ckd(ckdh,cklx,zt,ckbh,shrq,shdw,yhm) VALUES('C801','18','0','01',?,'K001','user1')", TODAY);
        sql("INSERT INTO ckdmx(ckdh,mxbh,cpbh,lpxx,zlzt,shsl) VALUES('C801',1,'X1203','G002','2',4)");
        sql("INSERT INTO cpkcxx(jlh,ckmc,kwbh,tpbh,cpbh,lpxx,zlzt,sl,rksj) VALUES(801,'01','019903','T801','X1203','G002','2',6,GETDATE())");
        // Puts pallet T801 and its 6 units on location 019903. This is the row the single-sided
        // outbound order later empties.
        sql("UPDATE kwjbxx SET tpbh='T801',zsl=6 WHERE kwbh='019903'");
        // another whole pallet after it: the screen takes its last row for the total row
        sql("INSERT INTO kwjbxx(ckmc,kwbh,pai,lie,ceng,hdh,sfyx,xnkw,sfsd,zlzt,tpbh,zsl) VALUES('01','019904',99,1,2,1,'1','0','0','2','T802',1)");
        sql("INSERT INTO cpkcxx(jlh,ckmc,kwbh,tpbh,cpbh,zlzt,sl,rksj) VALUES(802,'01','019904','T802','X1203','2',1,GETDATE())");
    }

    @After
    public void closeWindows() {
        TestServer.disposeWindows();
    }

    /** The settlement form of the menu's DayStatisticsAction, on warehouse 01 up to jsrq. */
    private static DayStatisticsAction.IUPane settlementForm(String jsrq) throws Exception {
        // IUPane is an inner class, so it needs an enclosing DayStatisticsAction. It is framed and
        // packed on the event thread before its date field is reached by name.
        DayStatisticsAction.IUPane p = new DayStatisticsAction().new IUPane();
        onEdt(() -> {
            JFrame f = new JFrame();
            f.setContentPane(p);
            f.pack();
            ((JTextField) get(p, "txtJsrq")).setText(jsrq);
            return null;
        });
        return p;
    }

    @Test(timeout = 60000)
    public void unauditedOrderStopsTheSettlementThenItSettles() throws Exception {
        DayStatisticsAction.IUPane form = settlementForm(TODAY);
        // A one-element array lets the lambda hand back the result of save.
        final boolean[] saved = new boolean[1];
        // Runs the save, answers each dialog with OK, and collects the texts shown.
        List<String> shown = TestServer.answering(() -> saved[0] = form.save(null), JOptionPane.OK_OPTION);
        assertFalse(saved[0]);
        assertEquals(1, shown.size());   // the list of unaudited orders
        // A refused settlement must leave no settlement date on the warehouse.
        assertNull(field("SELECT zjjsr FROM ckxx WHERE dm='01'"));
        // It must also leave no report rows.
        assertEquals("0", field("SELECT COUNT(*) FROM rpt_cpsfc"));
        // the server refuses it too
        assertFalse(SecureAccesser.commitRequest(6, 3, new Object[] {new String[] {"01"}, TODAY}).isSuccess());

        sql("UPDATE ckd SET zt='1' WHERE ckdh='C801'");   // audited
        // The same form is saved again, now that no unaudited order is left.
        shown = TestServer.answering(() -> saved[0] = form.save(null), JOptionPane.OK_OPTION);
        assertTrue(saved[0]);
        assertEquals("[结算成功]", shown.toString());
        assertEquals(TODAY, field("SELECT CAST(zjjsr AS DATE) FROM ckxx WHERE dm='01'"));
        // The columns are opening, received, shipped, difference and closing, so 0 + 10 − 4 − 0 =
        // 6.
        assertEquals("0.000,10.000,4.000,0.000,6.000",
                field("SELECT sqjc||','||brsc||','||brxs||','||yk||','||brjc FROM rpt_cpsfc WHERE cpbh='X1203'"));
        assertEquals("400.000", field("SELECT brjc FROM rpt_cpsfc WHERE cpbh='P0002'"));   // the seeded stock, received by the seed's order

        // The first check uses the screen's default period.
        CpSfcbbPane sfc = ReportScreensTest.open(new CpSfcbbPane());   // the period of the last settlement
        assertTrue(rows(sfc, "cpbh", "sqjc", "brsc", "brxs", "brjc").contains("cpbh=X1203,sqjc=0,brsc=10,brxs=4,brjc=6"));
        // Selects only the totals button and clears every other radio button.
        for (javax.swing.JRadioButton b : TestServer.find(sfc, javax.swing.JRadioButton.class)) {
            b.setSelected("汇总显示".equals(b.getText()));   // totals of the period
        }
        ReportScreensTest.load(sfc);
        assertTrue(rows(sfc, "cpbh", "sqjc", "brsc", "brxs", "brjc").contains("cpbh=X1203,sqjc=0,brsc=10,brxs=4,brjc=6"));
        com.solrinix.swing.RangeIndxPane period = get(sfc, "dateRange");
        period.setValue(new String[] {period.getRange()[0], ""});   // the end left empty: the start day alone
        ReportScreensTest.load(sfc);
        assertTrue(rows(sfc, "cpbh", "sqjc", "brsc", "brxs", "brjc").contains("cpbh=X1203,sqjc=0,brsc=10,brxs=4,brjc=6"));

        // Settling the same day again is refused with the already-settled message. A null entry in
        // the warehouse array is passed along.
        ObjectFromServlet again = SecureAccesser.commitRequest(6, 3, new Object[] {new String[] {"01", null}, TODAY});
        assertFalse(again.isSuccess());
        assertTrue(String.valueOf(again.getReturnedValue()), String.valueOf(again.getReturnedValue()).contains("已结算到"));
    }

    /** Presses the menu's seal (true) or unseal button, as of fzrq, and confirms. */
    private static void seal(boolean yes, String fzrq) throws Exception {
        // The action class and its no-argument constructor are reached by reflection and made
        // accessible before use.
        Class<?> k = Class.forName("com.ralvolor.wms.gui.SealOrUnsealAction");
        Constructor<?> c = k.getDeclaredConstructor();
        c.setAccessible(true);
        Object action = c.newInstance();
        ((JTextField) get(action, "txtFzrq")).setText(fzrq);
        // For the nested Fz button, the constructor's first parameter is the enclosing action and
        // the second is the seal flag.
        Constructor<?> fz = Class.forName(k.getName() + "$Fz").getDeclaredConstructor(k, boolean.class);
        fz.setAccessible(true);
        ZCAction button = (ZCAction) fz.newInstance(action, yes);
        List<String> shown = TestServer.answering(
                () -> button.actionPerformed(new ActionEvent(new JButton(), ActionEvent.ACTION_PERFORMED, "")),
                JOptionPane.YES_OPTION);
        // Exactly one dialog, the confirmation answered with YES, may appear. Any further message
        // fails here.
        assertEquals(1, shown.size());   // the confirmation only
    }

    /** The single-sided outbound order of the stock query's whole-pallet tab, for its first row. */
    private static List<String> singleSidedOutbound() throws Exception {
        CPStockQueryPane q = new CPStockQueryPane();
        // Takes the first whole-pallet pane found inside the stock query.
        CPStockQueryPane.CpkwbhStockQueryPane1 p = TestServer.find(q, CPStockQueryPane.CpkwbhStockQueryPane1.class).get(0);
        onEdt(() -> {
            JFrame f = new JFrame();
            f.setContentPane(q);
            f.pack();
            // Loads synchronously, so the rows exist before the loop below searches them.
            p.setLoadDataByAnotherThread(false);
            p.loadData(null);
            for (int r = 0; r < p.getMainTableModel().getRowCount(); r++) {
                if ("019903".equals(p.getStringValueAt(r, "kwbh"))) {
                    // Converts the model index to a view index, because the table's view order can
                    // differ from the model's.
                    int v = p.getMainTable().convertRowIndexToView(r);
                    p.getMainTable().setRowSelectionInterval(v, v);
                }
            }
            // Location 019903 must match exactly one row, or the order would be built for the
            // wrong selection.
            assertEquals(1, p.getMainTable().getSelectedRowCount());
            return null;
        });
        return TestServer.answering(() -> p.doAdd(), JOptionPane.OK_OPTION);
    }

    @Test(timeout = 60000)
    public void sealedBooksRefuseStockChangesAndSettlement() throws Exception {
        seal(true, TODAY);
        // The seal flag is read back through a query on dual.
        assertEquals("1", field("SELECT 封账标记 FROM dual"));
        // Sealing writes one log entry keyed by the sealing date.
        assertEquals("1", field("SELECT COUNT(*) FROM sys_log WHERE czms='封账' AND djbh=?", TODAY));
        try {
            List<String> shown = singleSidedOutbound();
            assertTrue(shown.toString(), shown.toString().contains("已做封账处理"));
            // Refused while sealed, the outbound order leaves the 6 units in stock.
            assertEquals("6.000", field("SELECT sl FROM cpkcxx WHERE jlh=801"));
            ObjectFromServlet ofs = SecureAccesser.commitRequest(6, 3, new Object[] {new String[] {"01"}, TODAY});
            assertTrue(String.valueOf(ofs.getReturnedValue()), String.valueOf(ofs.getReturnedValue()).contains("已封账"));
        } finally {
            // Unsealing sits in finally so a failed check cannot leave the books sealed for the
            // other test.
            seal(false, null);
        }
        assertEquals("0", field("SELECT 封账标记 FROM dual"));

        assertEquals("[WMS单方出库单已生成]", singleSidedOutbound().toString());
        // Once unsealed, the outbound order removes stock row 801 altogether.
        assertEquals(null, field("SELECT sl FROM cpkcxx WHERE jlh=801"));
        // It also leaves the location with a zero total and no pallet.
        assertEquals("0.000,null", field("SELECT zsl||','||ISNULL(tpbh,'null') FROM kwjbxx WHERE kwbh='019903'"));
        // The generated order has type 17 and status 0 and ships all 6 units under warehouse LTCK.
        // Its detail number equals the current ckmxbh serial, i.e. the number last drawn.
        assertEquals("17,0,X1203,6.000,ckmxbh", field("SELECT d.cklx||','||d.zt||','||m.cpbh||','||m.shsl||','||s.id "
                + "FROM sys_serial_number s, ckd d JOIN ckdmx m ON d.ckdh=m.ckdh WHERE d.ckbh='LTCK' AND m.cpbh='X1203' AND s.id='ckmxbh' AND s.currentNo=m.mxbh"));
    }
}
