package com.ralvolor.wms.bbgl.client;

import static com.ralvolor.wms.TestServer.db;
import static com.ralvolor.wms.TestServer.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.gui.MaterialCodeChooseComponent;
import com.ralvolor.wms.cggl.client.ReportGysDhZdl;
import com.ralvolor.wms.cggl.client.ReportJhShCy;
import com.ralvolor.wms.cggl.client.ReportShRkCy;
import com.ralvolor.wms.cpgl.server.InboundStockTest;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.graphics.line.ShapePane;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;
import com.usun.frame.client.EditPaneHelper;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The report and stock screens over documents, instructions and stock that the other screens
 * write (inserted here directly): what each lists, sums and groups.
 */
public class ReportScreensTest {
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /** Messages of boxes that opened during a test: none is expected. */
    private static final List<String> boxes = new java.util.Vector<String>();

    @BeforeClass
    public static void watchBoxes() throws Exception {
        // loaded before any window shows: its loading takes the toolkit lock, which the X event
        // thread may hold while it waits for this class (a deadlock on the event thread)
        Class.forName(MouseEvent.class.getName());
        java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() == java.awt.event.WindowEvent.WINDOW_OPENED && e.getSource() instanceof javax.swing.JDialog) {
                javax.swing.JDialog d = (javax.swing.JDialog) e.getSource();
                for (javax.swing.JOptionPane o : TestServer.find(d, javax.swing.JOptionPane.class)) {
                    boxes.add(String.valueOf(o.getMessage()));
                    d.dispose();
                }
            }
        }, java.awt.AWTEvent.WINDOW_EVENT_MASK);
    }

    @BeforeClass
    public static void loginAndData() throws Exception {
        TestServer.signIn("sysadmin", "admin");
        sql("INSERT INTO cpxx(cpbh,cpmc,jldw,wzlb,sfyx,jzl,jxqTqYjts) VALUES('X1201','测试电池','件','02','1',1,300)");
        sql("INSERT INTO cpxx(cpbh,cpmc,jldw,wzlb,sfyx,jzl) VALUES('X1202','测试螺钉','个','01','1',1)");
        sql("INSERT INTO cpxx(cpbh,cpmc,jldw,wzlb,sfyx,jzl,aqkc) VALUES('X1203','测试螺母','个','01','1',1,20)");
        sql("INSERT INTO kwjbxx(ckmc,kwbh,pai,lie,ceng,hdh,sfyx,xnkw,sfsd,zlzt) VALUES('01','019901',99,1,1,1,'1','0','0','2')");
        sql("INSERT INTO kwjbxx(ckmc,kwbh,pai,lie,ceng,hdh,sfyx,xnkw,sfsd,zlzt) VALUES('01','019902',99,1,2,1,'1','0','0','2')");
        sql("INSERT INTO phxx(cpbh,lpxx,scrq,yxqz,kcsl,jzl,zt) VALUES('X1201','B1201','2025-01-01','2027-01-01',5,1,'0')");
        // an audited purchase receipt of X1201 (10 on pallet T901 into 019901, defective 3 of X1202), its type in lx as the screens save it
        sql("INSERT INTO cprkd(djbh,ysdh,lx,zt,ckbh,ysrq,ghs,yhm,shsj) VALUES('R901','R901','1001','1','01',?,'G001','sysadmin',?)", TODAY, TODAY);
        sql("INSERT INTO cprkdmx(ysdh,mxbh,cpbh,lpxx,zlzt,rksl) VALUES('R901',1,'X1201','G001','2',10)");
        sql("INSERT INTO cprkdmx(ysdh,mxbh,cpbh,lpxx,zlzt,rksl) VALUES('R901',2,'X1202','G001','0',3)");
        sql("INSERT INTO cprkzl(zlbh,pzbh,mxbh,tpbh,kwbh,ckmc,cpbh,lpxx,zlzt,sl,zt,scsj,wcsj) "
                + "VALUES(901,'R901',1,'T901','019901','01','X1201','G001','2',10,'2',?,?)", TODAY, TODAY);
        // an audited 计量出库 of 4 to K001 (its line without lot, the instruction's from the stock) and a loss (盘亏出库) of 1
        sql("INSERT INTO ckd(ckdh,cklx,zt,ckbh,shrq,shdw,yhm) VALUES('C901','18','1','01',?,'K001','sysadmin')", TODAY);
        sql("INSERT INTO ckdmx(ckdh,mxbh,cpbh,zlzt,shsl,js,yapsl) VALUES('C901',1,'X1201','2',4,2,4)");
        sql("INSERT INTO ckzl(zlbh,pzbh,mxbh,tpbh,kwbh,ckmc,cpbh,lpxx,zlzt,sl,zt,scsj,wcsj) "
                + "VALUES(902,'C901',1,'T901','019901','01','X1201','G001','2',4,'2',?,?)", TODAY, TODAY);
        sql("INSERT INTO ckd(ckdh,cklx,zt,ckbh,shrq,yhm) VALUES('C902','17','1','01',?,'sysadmin')", TODAY);
        sql("INSERT INTO ckdmx(ckdh,mxbh,cpbh,lpxx,zlzt,shsl) VALUES('C902',1,'X1201','G001','2',1)");
        // the stock left: 5 of X1201 in 019901 (stored 400 days), 3 defective X1202 in 019902
        sql("INSERT INTO cpkcxx(jlh,ckmc,kwbh,tpbh,cpbh,lpxx,zlzt,sl,rksj,gydw) "
                + "VALUES(901,'01','019901','T901','X1201','G001','2',5,DATEADD(DAY,-400,GETDATE()),'G001')");
        sql("INSERT INTO cpkcxx(jlh,ckmc,kwbh,tpbh,cpbh,lpxx,zlzt,sl,rksj) VALUES(902,'01','019902','T902','X1202','G001','0',3,GETDATE())");
        sql("UPDATE kwjbxx SET tpbh='T901',zsl=5 WHERE kwbh='019901'");
        sql("UPDATE kwjbxx SET tpbh='T902',zsl=3 WHERE kwbh='019902'");
    }

    @After
    public void closeWindows() {
        TestServer.disposeWindows();
        List<String> shown = new ArrayList<String>(boxes);
        boxes.clear();
        assertEquals("message boxes", "[]", shown.toString());
    }

    // ------------------------------------------------------------------ helpers

    static void sql(String sql, Object... p) throws Exception {
        db().preparedUpdate(sql, p, false);
    }

    static String field(String sql, Object... p) throws Exception {
        return java.util.Objects.toString(TestServer.field(sql, p), null);
    }

    /** The screen as the module tree opens it (its module ID, in a window), loaded synchronously. */
    static <T extends Container> T open(final T pane) throws Exception {
        Object id = db().getSingleField("SELECT mkbm FROM sys_module WHERE className=?",
                ".bbgl.client." + pane.getClass().getSimpleName());
        onEdt(() -> {
            if (pane instanceof MainPaneRoot) {
                MainPaneRoot m = (MainPaneRoot) pane;
                m.setModuleID(String.valueOf(id));
                m.setLoadDataByAnotherThread(false);
            } else if (pane instanceof Kccx) {
                ((Kccx) pane).setModuleID(String.valueOf(id));
            }
            JFrame f = new JFrame();
            f.setContentPane(pane);
            f.pack();
            for (MainPaneRoot m : TestServer.find(pane, MainPaneRoot.class)) {
                m.setLoadDataByAnotherThread(false);
            }
            if (pane instanceof MainPaneRoot) {
                ((MainPaneRoot) pane).loadData(null);
            }
            return null;
        });
        return pane;
    }

    /** The rows of a listing (not its total row, which has no first field), each as "field=value,..." of the given fields. */
    static List<String> rows(MainPaneRoot p, String... fields) {
        List<String> all = new ArrayList<String>();
        for (int r = 0; r < p.getMainTableModel().getRowCount(); r++) {
            StringBuilder sb = new StringBuilder();
            for (String f : fields) {
                String v = p.getStringValueAt(r, f);
                sb.append(sb.length() > 0 ? "," : "").append(f).append('=').append(number(v));
            }
            if (sb.indexOf("=合计") < 0 && sb.indexOf(fields[0] + "=,") != 0 && !sb.toString().equals(fields[0] + "=")) {
                all.add(sb.toString());
            }
        }
        return all;
    }

    /** 10.000 → 10 */
    static String number(String v) {
        return v != null && v.matches("-?\\d+\\.0*") ? v.substring(0, v.indexOf('.')) : v;
    }

    /** Fills the report's own query items (the first of each field) and runs its 统计, as the user does. */
    static void query(final ReportPane pane, Object... nameValue) throws Exception {
        java.lang.reflect.Field f = QueryPane.class.getDeclaredField("items");
        f.setAccessible(true);
        List<QueryItem> items = (List<QueryItem>) f.get(pane.qp);
        for (int i = 0; i < nameValue.length; i += 2) {
            for (QueryItem qi : items) {
                if (qi.getName().equals(nameValue[i]) || qi.getName().endsWith("." + nameValue[i])) {   // t.field
                    final String v = (String) nameValue[i + 1];
                    final Container c = qi.getComponent();
                    onEdt(() -> {
                        if (c instanceof MaterialCodeChooseComponent) {   // typed, then Enter
                            ((MaterialCodeChooseComponent) c).getCodeField().setText(v);
                            ((MaterialCodeChooseComponent) c).getCodeField().postActionEvent();
                        } else {
                            EditPaneHelper.showValueOnComponent(v, c instanceof FilterComp ? TestServer.find(c, javax.swing.JTextField.class).get(0) : c);
                        }
                        return null;
                    });
                    qi.setSelected(true);
                    break;
                }
            }
        }
        onEdt(() -> {
            pane.doQuery();
            return null;
        });
    }

    static void load(final MainPaneRoot p) throws Exception {
        onEdt(() -> TestServer.open(p));
    }

    // ------------------------------------------------------------------ movements, ledgers

    @Test
    public void movementDetailTotalsLedgerAndTaskRecords() throws Exception {
        CpcrmxzPane mx = open(new CpcrmxzPane());
        List<String> r = rows(mx, "dh", "cpbh", "srsl", "fcsl", "tpbh");
        assertTrue(r.toString(), r.contains("dh=R901,cpbh=X1201,srsl=10,fcsl=0,tpbh=T901"));
        assertTrue(r.toString(), r.contains("dh=C901,cpbh=X1201,srsl=0,fcsl=4,tpbh=T901"));
        assertTrue(r.toString(), r.contains("dh=C902,cpbh=X1201,srsl=0,fcsl=1,tpbh="));
        query(mx, "cpbh", "X1202");   // 物料编码 (the joined BARCODEINFO has a cpbh too)
        assertEquals("[dh=R901,cpbh=X1202]", rows(mx, "dh", "cpbh").toString());

        CpCrkZzPane zz = open(new CpCrkZzPane());   // by day: one row per product and type
        r = rows(zz, "cpbh", "lx", "srsl", "fcsl");
        assertTrue(r.toString(), r.contains("cpbh=X1201,lx=1001,srsl=10,fcsl=0"));
        assertTrue(r.toString(), r.contains("cpbh=X1201,lx=18,srsl=0,fcsl=4"));

        // no batch: received with an empty one, sent out with none; the supplier balance (pjcsl) runs on
        sql("INSERT INTO cprkd(djbh,ysdh,lx,zt,ckbh,ysrq,yhm,shsj) VALUES('R904','R904','1001','1','01',?,'sysadmin',?)", TODAY, TODAY);
        sql("INSERT INTO cprkdmx(ysdh,mxbh,cpbh,lpxx,zlzt,rksl) VALUES('R904',1,'X1203','','2',6)");
        sql("INSERT INTO ckd(ckdh,cklx,zt,ckbh,shrq,yhm) VALUES('C904','18','1','01',?,'sysadmin')", TODAY);
        sql("INSERT INTO ckdmx(ckdh,mxbh,cpbh,zlzt,shsl) VALUES('C904',1,'X1203','2',2)");
        CpCkBgzPane bgz = open(new CpCkBgzPane());   // the ledger's running balance of good goods
        query(bgz, "zlzt", "2");
        r = rows(bgz, "appendix1", "qcsl", "rksl", "cksl", "jcsl", "yy", "pjcsl");
        assertTrue(r.toString(), r.containsAll(java.util.Arrays.asList(
                "appendix1=R901,qcsl=0,rksl=10,cksl=0,jcsl=10,yy=进货入库,pjcsl=10",
                "appendix1=C901,qcsl=10,rksl=0,cksl=4,jcsl=6,yy=计量出库,pjcsl=6",
                "appendix1=C902,qcsl=6,rksl=0,cksl=1,jcsl=5,yy=盘亏出库,pjcsl=5",
                "appendix1=C904,qcsl=6,rksl=0,cksl=2,jcsl=4,yy=计量出库,pjcsl=4")));
        query(bgz, "cpbh", "X1203");   // the header's 物料编码: that product's rows alone
        r = rows(bgz, "appendix1", "rksl", "cksl");
        assertTrue(r.toString(), r.contains("appendix1=R904,rksl=6,cksl=0") && !r.toString().contains("R901"));
        // a sale of 20 of the seeded stock (P0002 400 of lot G002 in 020101): the balances run on from the seed's inbound order
        sql("INSERT INTO ckd(ckdh,cklx,zt,ckbh,shrq,shdw,yhm) VALUES('C907','2001','1','01',?,'K001','sysadmin')", TODAY);
        sql("INSERT INTO ckdmx(ckdh,mxbh,cpbh,lpxx,zlzt,shsl) VALUES('C907',1,'P0002','G002','2',20)");
        query(bgz, "cpbh", "P0002");
        r = rows(bgz, "appendix1", "qcsl", "cksl", "jcsl", "lpxx", "pjcsl");
        assertTrue(r.toString(), r.contains("appendix1=C907,qcsl=400,cksl=20,jcsl=380,lpxx=G002,pjcsl=380"));

        CrkZyzlQdPane zy = open(new CrkZyzlQdPane());
        r = rows(zy, "zlbh", "dh", "srsl", "fcsl", "instStatus", "djzt");
        assertTrue(r.toString(), r.contains("zlbh=901,dh=R901,srsl=10,fcsl=0,instStatus=2,djzt=1"));
        assertTrue(r.toString(), r.contains("zlbh=902,dh=C901,srsl=0,fcsl=4,instStatus=2,djzt=1"));

        CrkplPane pl = open(new CrkplPane());   // frequency: cell 019901 had 2 tasks
        ReportPane byCell = (ReportPane) TestServer.find(pl, JTabbedPane.class).get(0).getComponentAt(0);
        onEdt(() -> {
            byCell.doQuery();
            return null;
        });
        assertTrue(rows(byCell, "kwbh", "zcs").contains("kwbh=019901,zcs=2"));
    }

    /**
     * A pull outbound order (cklx 12) shows as 拉动出库; its number opens the pull outbound screen on
     * it in a screen of its own: the module tree's screen stays in its frame.
     */
    @Test
    public void pullOutboundOpensItsOwnScreen() throws Exception {
        sql("INSERT INTO ckd(ckdh,cklx,zt,ckbh,shrq,yhm,khbh) VALUES('C905','12','1','01',?,'sysadmin','1')", TODAY);
        sql("INSERT INTO ckdmx(ckdh,mxbh,cpbh,zlzt,shsl) VALUES('C905',1,'X1203','2',1)");
        TestServer.login("sysadmin", "admin");
        com.ralvolor.wms.gui.MainPlatform platform = TestServer.windows(com.ralvolor.wms.gui.MainPlatform.class).get(0);
        Container own = onEdt(() -> platform.openModulePane("10400002"));
        CpcrmxzPane mx = open(new CpcrmxzPane());
        int r = TestServer.row(mx, "dh", "C905");
        assertEquals("拉动出库", mx.getShowValueAt(r, "lx"));
        assertTrue(onEdt(() -> {
            mx.getMainTable().changeSelection(r, mx.findColumn("dh"), false, false);
            return mx.processDoubleClick(null);
        }));
        MainPaneRoot target = TestServer.find(mx.lastestOpenedDialog.getContentPane(), com.ralvolor.wms.cpgl.client.LadongCk.class).get(0);
        assertEquals("[ckdh=C905]", rows(target, "ckdh").toString());
        assertTrue(target != own && SwingUtilities.getAncestorOfClass(javax.swing.JInternalFrame.class, own) != null);
    }

    @Test
    public void salesAndDefectiveGoodsSummaries() throws Exception {
        sql("INSERT INTO ckd(ckdh,cklx,zt,ckbh,shrq,shdw,yhm) VALUES('C906','2001','1','01',?,'K002','sysadmin')", TODAY);
        sql("INSERT INTO ckdmx(ckdh,mxbh,cpbh,zlzt,shsl) VALUES('C906',1,'X1203','2',3)");
        XsckhzPane xs = open(new XsckhzPane());   // sales (销售出库) only: not C901's 计量出库 to K001
        List<String> r = rows(xs, "shdw", "cpmc", "SUM(shsl)");
        assertTrue(r.toString(), r.contains("shdw=K002,cpmc=测试螺母,SUM(shsl)=3") && !r.toString().contains("测试电池"));

        CpXsckFhtj fh = open(new CpXsckFhtj());   // the day's sales, audited ones included
        java.lang.reflect.Field shbj = CpXsckFhtj.class.getDeclaredField("chkShbj");
        shbj.setAccessible(true);
        ((javax.swing.JCheckBox) shbj.get(fh)).setSelected(true);
        load(fh);
        r = rows(fh, "cpbh", "sl");   // C906 only: C901 goes to K001 but is no sale
        assertTrue(r.toString(), r.contains("cpbh=X1203,sl=3") && !r.toString().contains("X1201"));

        BlpRkMx rk = open(new BlpRkMx());
        assertTrue(rows(rk, "ysdh", "cpbh", "sl").contains("ysdh=R901,cpbh=X1202,sl=3"));
        BlpRkHz rkhz = open(new BlpRkHz());
        assertTrue(rows(rkhz, "cpbh", "SUM(sl)").contains("cpbh=X1202,SUM(sl)=3"));
        BlpCkMx ck = open(new BlpCkMx());
        assertFalse(rows(ck, "cpbh").contains("cpbh=X1201"));

        BlpSfc blp = open(new BlpSfc());   // defective goods per supplier and month
        assertTrue(rows(blp, "cpbh", "lpxx", "qcsl", "rk06", "jcsl").contains("cpbh=X1202,lpxx=G001,qcsl=0,rk06=0,jcsl=3"));
        ZpSfc zp = open(new ZpSfc());
        assertTrue(rows(zp, "cpbh", "gysjc", "ck18", "yksl", "jcsl").contains("cpbh=X1201,gysjc=宁波紧固,ck18=4,yksl=-1,jcsl=5"));

        KcSydMx syd = open(new KcSydMx());   // the loss
        assertTrue(rows(syd, "ysdh", "cpbh", "sl").contains("ysdh=C902,cpbh=X1201,sl=-1"));
        KcSydHz sydhz = open(new KcSydHz());
        assertTrue(rows(sydhz, "cpbh", "SUM(sl)").contains("cpbh=X1201,SUM(sl)=-1"));
    }

    // ------------------------------------------------------------------ stock

    @Test
    public void stockQueriesOverdueAndAlerts() throws Exception {
        Kccx kc = open(new Kccx());
        KcTj tj = TestServer.find(kc, KcTj.class).get(0);
        load(tj);
        List<String> r = rows(tj, "cpbh", "SUM(kczs)");
        assertTrue(r.toString(), r.contains("cpbh=X1201,SUM(kczs)=5") && r.contains("cpbh=X1202,SUM(kczs)=3"));
        KwKc kw = TestServer.find(kc, KwKc.class).get(0);
        load(kw);
        assertTrue(rows(kw, "kwbh").containsAll(java.util.Arrays.asList("kwbh=019901", "kwbh=019902")));

        KccxBhgp bad = open(new KccxBhgp());   // non-conforming only
        KcTj bt = TestServer.find(bad, KcTj.class).get(0);
        load(bt);
        assertTrue(rows(bt, "cpbh").contains("cpbh=X1202") && !rows(bt, "cpbh").contains("cpbh=X1201"));

        CqccPane cq = open(new CqccPane());   // stored 400 days, 300 expected
        assertTrue(rows(cq, "cpbh", "kwbh", "kcsl").contains("cpbh=X1201,kwbh=019901,kcsl=5"));

        KclYjPane yj = open(new KclYjPane());
        assertTrue(yj.getMainTableModel().getRowCount() > 0);
    }

    /**
     * 当前库存 as the module tree opens it: its first tab loads, and so does each tab selected; 库存统计
     * gives P0001 one row, its seeded stock and the stock the program put in alike.
     */
    @Test
    public void stockQueryLoadsOnOpenAndOnEachTab() throws Exception {
        String ysdh = InboundStockTest.order("1001", "P0001", "40");
        InboundStockTest.cells("019905");
        String zlbh = InboundStockTest.instruction(ysdh, "019905", "T905", "40");
        assertTrue(com.solrinix.client.SecureAccesser.commitRequest(100, 6, new Object[]{5, new Object[]{zlbh}, "cprkzl"}).isSuccess());
        final java.awt.Container screen = new com.usun.frame.client.TreeNodeObject("当前库存",
                CPStockQueryPane.class.getName(), "10500003").getComponent();
        com.usun.frame.client.TreeNodeObject node = new com.usun.frame.client.TreeNodeObject("当前库存",
                CPStockQueryPane.class.getName(), "10500003") {
            public java.awt.Container getComponent() {   // the screen built here, its loads on this thread
                return screen;
            }
        };
        JTabbedPane tabs = TestServer.find(screen, JTabbedPane.class).get(0);
        for (MainPaneRoot m : TestServer.find(tabs, MainPaneRoot.class)) {
            m.setLoadDataByAnotherThread(false);
        }
        onEdt(() -> new com.usun.frame.client.TreeSelectionLnr(new javax.swing.JDesktopPane()).open(node));
        assertTrue(rows((MainPaneRoot) tabs.getComponentAt(0), "kwbh", "cpbh").contains("kwbh=019901,cpbh=X1201"));
        onEdt(() -> {
            tabs.setSelectedIndex(1);
            return null;
        });
        List<String> tj = rows((MainPaneRoot) tabs.getComponentAt(1), "cpbh", "SUM(sl)");
        assertTrue(tj.contains("cpbh=X1201,SUM(sl)=5"));
        assertEquals(tj.toString(), 1, tj.stream().filter(r -> r.startsWith("cpbh=P0001,")).count());
        onEdt(() -> {
            tabs.setSelectedIndex(2);
            return null;
        });
        assertTrue(rows((MainPaneRoot) tabs.getComponentAt(2), "kwbh", "cpbh").contains("kwbh=019901,cpbh=X1201"));
    }

    @Test
    public void warehouseViewShowsAndLocksCells() throws Exception {
        StockShowPane sp = open(new StockShowPane());
        final com.solrinix.stock.StockCell[] cell = new com.solrinix.stock.StockCell[1];
        onEdt(() -> {   // the side view of the lines; a click on line 01 shows its cells, a click selects one
            JFrame f = (JFrame) SwingUtilities.getWindowAncestor(sp);
            f.setSize(1000, 800);
            f.setVisible(true);
            f.validate();
            return null;
        });
        onEdt(() -> {
            List<ShapePane> views = TestServer.find(sp, ShapePane.class);
            ShapePane side = views.get(1), face = views.get(0);
            side.dispatchEvent(new MouseEvent(side, MouseEvent.MOUSE_CLICKED, 0, 0, 60, 100, 1, false, MouseEvent.BUTTON1));
            face.paintImmediately(0, 0, face.getWidth(), face.getHeight());   // lays out the cells
            StockShowPane.Line line = (StockShowPane.Line) face.getShapeMaker(0);
            for (int y = 20; y < 400 && cell[0] == null; y += 20) {
                StockShowPane.Cell c = line.getCell(new java.awt.Point(20, y));
                if (c != null && "010102".equals(c.getStockCell().getKwbh())) {
                    face.dispatchEvent(new MouseEvent(face, MouseEvent.MOUSE_CLICKED, 0, 0, 20, y, 1, false, MouseEvent.BUTTON1));
                    assertTrue(line.selectedCells.contains(c));
                    cell[0] = c.getStockCell();
                }
            }
            return null;
        });
        assertNotNull(cell[0]);
        StockShowPane.IUPane edit = (StockShowPane.IUPane) sp.getCellEditor("01", cell[0], "kwbh='010102'");
        onEdt(() -> {
            JFrame f = new JFrame();
            f.setContentPane(edit);
            f.pack();
            java.lang.reflect.Field lock = StockShowPane.IUPane.class.getDeclaredField("chkLocked");
            lock.setAccessible(true);
            ((javax.swing.JCheckBox) lock.get(edit)).setSelected(true);
            return edit.save(null);
        });
        assertEquals(com.solrinix.stock.StockCell.MANDATORY + ",sysadmin",
                field("SELECT sfsd||','||锁定人 FROM kwjbxx WHERE kwbh='010102'"));
    }

    /**
     * The receiving reports figure from the movements: 50 of P0001 from G001 (the line's lpxx)
     * arranged and put in stock show as received (收货入库差异, 计划收货差异), the month's on-time rate is 1
     * (供应商到货准点率, its month typed as the screen takes it) and the supplier's stock of the part is
     * 50 more (供应商库存).
     */
    @Test
    public void receivingReportsFigureFromTheMovements() throws Exception {
        String gyskc = "SELECT CAST(ybzKcs AS INT) FROM 物料供应商关系 WHERE 物料ID='P0001' AND 供应商ID='G001'";
        int before = Integer.parseInt(field(gyskc));
        String ysdh = InboundStockTest.order("1001", "P0001", "50");
        sql("UPDATE cprkd SET ghs='G009' WHERE ysdh=?", ysdh);
        sql("INSERT INTO gysxx(dm,mc,jianc) VALUES('G009','测试九号供应商','测九')");
        sql("UPDATE cprkdmx SET lpxx='G001',mxbh=9031 WHERE ysdh=?", ysdh); // apart from the lines inserted above
        InboundStockTest.cells("019903");
        String zlbh = InboundStockTest.instruction(ysdh, "019903", "T903", "50");
        sql("UPDATE cprkzl SET lpxx='G001' WHERE zlbh=?", zlbh); // as the arrange form takes it from the line
        assertTrue(com.solrinix.client.SecureAccesser.commitRequest(100, 6, new Object[]{5, new Object[]{zlbh}, "cprkzl"}).isSuccess());

        ReportShRkCy cy = cggl(new ReportShRkCy());
        cy.query(new com.solrinix.swing.query.QueryEvent("ysdh='" + ysdh + "'"));
        assertEquals("[jianc=测九,dhzl=50,shzl=50,sjcy=0]", rows(cy, "jianc", "dhzl", "shzl", "sjcy").toString());
        ReportJhShCy jh = cggl(new ReportJhShCy());
        jh.query(new com.solrinix.swing.query.QueryEvent("company_no='G009'"));
        assertEquals("[jhzsl=50,ISNULL(shyzsl,0)=50]", rows(jh, "jhzsl", "ISNULL(shyzsl,0)").toString());
        ReportGysDhZdl zdl = cggl(new ReportGysDhZdl());
        query(zdl, "rq", "202601");
        assertTrue(rows(zdl, "company_no", "zdl").toString(), rows(zdl, "company_no", "zdl").contains("company_no=G009,zdl=1"));
        assertEquals(before + 50, Integer.parseInt(field(gyskc)));
    }

    /** A report screen of the inbound reports (cggl) as the module tree opens it. */
    static <T extends MainPaneRoot> T cggl(final T p) throws Exception {
        return onEdt(() -> TestServer.openInFrame(TestServer.module(p)));
    }

    @Test
    public void longStoredAlertsAndSortingCounts() throws Exception {
        KcfxWxwSp wx = open(new KcfxWxwSp());   // batches in stock for more than 3 months
        assertTrue(rows(wx, "lpxx").toString(), rows(wx, "lpxx").contains("lpxx=B1201"));
        KclYj yj = open(new KclYj());   // below safety stock: X1203 has none, safety 20
        assertTrue(rows(yj, "cpbh", "sdsz", "sjsz").toString(), rows(yj, "cpbh", "sdsz", "sjsz").contains("cpbh=X1203,sdsz=20,sjsz=0"));
        sql("INSERT INTO sys_log(czsj,yhm,czsjb,czms,djbh,zy) VALUES(GETDATE(),'sysadmin','S1','分选盘入库','T901','X1201')");
        FxGcHzb fx = open(new FxGcHzb());
        assertTrue(rows(fx, "cpbh", "COUNT(*)").contains("cpbh=X1201,COUNT(*)=1"));
    }
}
