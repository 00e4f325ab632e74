package com.ralvolor.wms.cpgl.client;

import static com.ralvolor.wms.TestServer.db;
import static com.ralvolor.wms.TestServer.get;
import static com.ralvolor.wms.TestServer.select;
import static com.ralvolor.wms.TestServer.typing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.solrinix.frame.client.MainPaneRoot;

import com.ralvolor.wcs.sdk.http.WcsHttpClient;
import com.ralvolor.wcs.standin.WcsStandIn;
import com.ralvolor.wms.cggl.client.LkRkQr;
import com.ralvolor.wms.cggl.client.ZxRk;
import com.ralvolor.wms.cggl.client.ZxRkPane;
import com.ralvolor.wms.cpgl.data.WlRkzlItem;
import com.ralvolor.wms.cpgl.server.InboundStockTest;
import com.ralvolor.wms.gui.MaterialComp;
import com.ralvolor.wms.jkgl.client.JkglPane;
import com.ralvolor.wms.stock.client.Rkkw;
import com.ralvolor.wms.stock.client.RkkwSx;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.solrinix.swing.query.QueryEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The inbound screens: orders of each type, instructions, confirmations, packing inbound and the receiving reports. */
public class InboundScreensTest {

    @BeforeClass
    public static void login() throws Exception {
        TestServer.signIn("sysadmin", "admin");
        UIManager.put("globalHidedColumnsHeaderValue", new ArrayList<char[]>()); // as the login puts it
        InboundStockTest.cells("T911", "T912", "T913", "T914", "T915", "T916", "T917");
    }

    @After
    public void closeWindows() {
        TestServer.disposeWindows();
    }

    /** Builds the screen and loads it as opening it from the tree does: shown in a frame (its query pane built), then loaded. */
    static <T extends MainPaneRoot> T open(T p) {
        return TestServer.openInFrame(p);
    }

    static int row(MainPaneRoot p, String field, Object value) {
        int r = TestServer.row(p, field, value);
        assertTrue(field + "=" + value + " not listed", r >= 0);
        return r;
    }

    static String field(String sql, Object... params) throws Exception {
        return java.util.Objects.toString(TestServer.field(sql, params), null);
    }

    /** Builds a form as showing it does. */
    static void build(EditPaneRoot e) throws Exception {
        Method m = EditPaneRoot.class.getDeclaredMethod("buildUI");
        m.setAccessible(true);
        m.invoke(e);
    }

    /** Runs r answering each box with Yes; returns the messages shown. */
    static List<String> yes(Runnable r) throws Exception {
        return TestServer.answering(r, JOptionPane.YES_OPTION);
    }

    static boolean save(final EditPaneRoot e) throws Exception {
        final boolean[] ok = new boolean[1];
        yes(new Runnable() {
            public void run() {
                ok[0] = e.save(new JButton());
            }
        });
        return ok[0];
    }

    /** A line of P0002 with the values v added to the form's line list (field list) by its line form; returns the list. */
    static MainPaneRoot addLine(EditPaneRoot form, String list, Map<String, String> v) throws Exception {
        build(form);
        MainPaneRoot mx = get(form, list);
        EditPaneRoot line = TestServer.pane(mx, "IUPane", true);
        TestServer.init(line, v);
        ((MaterialComp) get(line, "cbCpbh")).setSelectedItem("P0002"); // chosen from the product list
        save(line); // the line form stays open for the next line
        return mx;
    }

    /** An order of one line (qty of P0002) added on the order screen's form; returns its number. */
    static String addOrder(RkdPane p, String qty) throws Exception {
        EditPaneRoot form = p.getIUPane(false);
        Map<String, String> v = new HashMap<String, String>();
        v.put("cpbh", "P0002");
        v.put("rksl", qty);
        v.put("zlzt", "2");
        MainPaneRoot mx = addLine(form, "mx", v);
        assertEquals(1, mx.getMainTable().getRowCount());
        assertTrue(save(form));
        return (String) p.getValueAt(p.getMainTable().getRowCount() - 1, "ysdh");
    }

    /** The order's line loaded onto pallet tpbh into cell kwbh on the arrange form (RkzlScPane), 即刻下发 ticked when send. */
    static void arrange(RkdPane p, String ysdh, final String kwbh, String tpbh, boolean send) throws Exception {
        final RkzlScPane sc = loaded(p, ysdh);
        final Rkkw rkkw = get(sc, "rkkw");
        assertEquals(kwbh, cell(rkkw, kwbh));
        assertTrue(rkkw.getTxtTpbh().isEnabled()); // the user types the pallet
        rkkw.getTxtTpbh().setText(tpbh);
        ((JCheckBox) get(sc, "chkExecuteImmediately")).setSelected(send);
        final boolean[] ok = new boolean[1];
        List<String> shown = yes(new Runnable() {
            public void run() {
                ok[0] = sc.save(new JButton());
            }
        });
        assertTrue(shown.toString(), ok[0]);
    }

    /** The arrange form (RkzlScPane) of the order with its line loaded onto the pallet (the whole quantity). */
    static RkzlScPane loaded(RkdPane p, String ysdh) throws Exception {
        select(p, row(p, "ysdh", ysdh));
        final RkzlScPane sc = new RkzlScPane(p, p.getMx());
        sc.init("zt=0 AND sflz=1 AND ysdh IN('" + ysdh + "')");
        build(sc);
        JTable drkx = get(sc, "tblDrkx");
        assertEquals(1, drkx.getRowCount());
        drkx.changeSelection(0, 0, false, false);
        yes(new Runnable() {
            public void run() {
                sc.addMaterialItem(null); // the whole quantity left
            }
        });
        return sc;
    }

    /** The cell the chooser selects when kwbh is typed ("" when it does not offer it). */
    static String cell(final Rkkw rkkw, final String kwbh) throws Exception {
        final String[] cell = new String[1];
        assertEquals("[]", yes(new Runnable() {
            public void run() {
                cell[0] = rkkw.getSelectedItem(kwbh);
            }
        }).toString());
        return cell[0];
    }

    /** Each screen of the module tree opens and lists its rows without an error shown. */
    @Test
    public void everyInboundScreenOpensAndLists() throws Exception {
        String[] screens = {"cpgl.client.RkdPane", "cpgl.client.QtRkPane", "cpgl.client.CgRkPane", "cpgl.client.ScrkPane",
            "cpgl.client.BhgpRkPane", "cpgl.client.PyRkPane", "cpgl.client.BZJRkPane", "cpgl.client.BZJSGRkPane",
            "cpgl.client.TSJRkPane", "cpgl.client.TSJSGRkPane", "cpgl.client.PkRkPane", "cpgl.client.SjRkPane",
            "cpgl.client.ThRkPane", "cpgl.client.DbRkPane", "cpgl.client.FhrkPane", "cpgl.client.FkrkPane",
            "cpgl.client.LLTLPane", "cpgl.client.WMSRkPane", "cpgl.client.WgoRkPane", "cpgl.client.WwRkPane",
            "cpgl.client.YkrkPane", "cpgl.client.RkzpPane", "cpgl.client.RkZlPane", "cpgl.client.TkRkPane",
            "cpgl.client.LbjRkPane", "cggl.client.LkRkQr", "cggl.client.PkRkQr", "cggl.client.ZxRk", "cggl.client.ZxRkPane",
            "cggl.client.ReportShjl", "cggl.client.ReportShRkCy", "cggl.client.ReportJhShCy", "cggl.client.ReportGysDhZdl",
            "cggl.client.ReportRkYsl", "cggl.client.ReportGyskc"};
        final List<String> failed = new ArrayList<String>();
        for (final String name : screens) {
            List<String> shown = TestServer.answering(new Runnable() {
                public void run() {
                    try {
                        open((MainPaneRoot) Class.forName("com.ralvolor.wms." + name).getDeclaredConstructor().newInstance());
                    } catch (Exception e) {
                        failed.add(name + ": " + e);
                    }
                }
            }, JOptionPane.OK_OPTION);
            if (!shown.isEmpty()) {
                failed.add(name + ": " + shown);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }

    /** The order screen: add with a line, arrange it onto a pallet, check, a refused change, uncheck, delete. */
    @Test
    public void orderIsAddedArrangedCheckedUncheckedAndDeleted() throws Exception {
        final RkdPane p = open(new RkdPane());
        String ysdh = addOrder(p, "40");
        assertEquals("P0002 40.000", field("SELECT cpbh+' '+CAST(rksl AS VARCHAR) FROM cprkdmx WHERE ysdh=?", ysdh));

        arrange(p, ysdh, "T911", "TP911", false);
        assertEquals("P0002 T911 TP911 40.000", field("SELECT cpbh+' '+kwbh+' '+tpbh+' '+CAST(sl AS VARCHAR) FROM cprkzl WHERE pzbh=?", ysdh));

        select(p, row(p, "ysdh", ysdh));
        yes(new Runnable() {
            public void run() {
                p.doFinish();
            }
        });
        assertEquals("1", field("SELECT zt FROM cprkd WHERE ysdh=?", ysdh));
        p.setValueAtSelected("zt", "1");
        assertEquals("[此单已审核，不可修改！]", yes(new Runnable() {
            public void run() {
                p.doModify();
            }
        }).toString());
        yes(new Runnable() {
            public void run() {
                p.doUncheck(null);
            }
        });
        assertEquals("0", field("SELECT zt FROM cprkd WHERE ysdh=?", ysdh));

        // an order with an instruction is kept; its instruction deleted, the order goes
        db().preparedUpdate("DELETE FROM cprkzl WHERE pzbh=?", ysdh, true);
        p.getMx().loadData(p.getDetailArgument(p.getSelectedRow()));
        yes(new Runnable() {
            public void run() {
                p.doDelete();
            }
        });
        assertEquals(null, field("SELECT ysdh FROM cprkd WHERE ysdh=?", ysdh));
    }

    /** 手工安排库位 (选择出库库位): a cell's 可出数 is what open outbound instructions leave free, and the instruction books that figure. */
    @Test
    public void aManuallyArrangedLineBooksTheFreeQuantityTheChooserShows() throws Exception {
        final RkdPane p = open(new RkdPane());
        String ysdh = addOrder(p, "280");
        db().preparedUpdate("UPDATE cprkd SET sflz='0' WHERE ysdh=?", ysdh, true);
        int r = row(p, "ysdh", ysdh);
        Object rkck = p.getValueAt(r, "rkck"), zl = p.getValueAt(r, "zl");
        db().preparedUpdate("INSERT INTO kwjbxx(ckmc,kwbh,sfyx,xnkw,sfsd,zlzt) VALUES(?,'RF19','1','2','0',?)", new Object[]{rkck, zl}, true);
        db().preparedUpdate("INSERT INTO cpkcxx(jlh,ckmc,kwbh,tpbh,cpbh,sl,zlzt,rksj) VALUES(919,?,'RF19','TP919','P0002',300,?,'2026-03-01')", new Object[]{rkck, zl}, true);
        db().preparedUpdate("INSERT INTO ckzl(jlh,zlbh,kwbh,tpbh,cpbh,sl,zt) VALUES(9919,9919,'RF19','TP919','P0002',80,'0')", null, true);
        select(p, r);
        p.getMx().loadData(p.getDetailArgument(r));
        java.lang.reflect.Constructor<?> k = Class.forName(RkdPane.class.getName() + "$CellManuChoose").getDeclaredConstructors()[0];
        k.setAccessible(true);
        final MainPaneRoot cells = (MainPaneRoot) k.newInstance(p, rkck, zl, 0);
        TestServer.framed(cells);
        int c = row(cells, "kwbh", "RF19");
        assertEquals(220, Double.parseDouble(String.valueOf(cells.getValueAt(c, "sl"))), 0);
        select(cells, c);
        yes(() -> TestServer.invoke(cells, "doAdd"));
        assertEquals("RF19 TP919 220.000", field("SELECT kwbh+' '+tpbh+' '+CAST(sl AS VARCHAR) FROM cprkzl WHERE pzbh=?", ysdh));
        assertEquals("220.000 60.000", p.getMx().getValueAt(0, "yapsl") + " " + p.getMx().getValueAt(0, "wapsl"));
        p.getMx().loadData(p.getDetailArgument(r)); // 刷新: the same
        assertEquals("220.000 60.000", p.getMx().getValueAt(0, "yapsl") + " " + p.getMx().getValueAt(0, "wapsl"));
        // all of the record on open outbound instructions: refused as nothing free, the line's 60 still unarranged
        db().preparedUpdate("UPDATE ckzl SET sl=300 WHERE zlbh=9919", null, true);
        final MainPaneRoot again = (MainPaneRoot) k.newInstance(p, rkck, zl, 0);
        TestServer.framed(again);
        select(again, row(again, "kwbh", "RF19"));
        assertTrue(yes(() -> TestServer.invoke(again, "doAdd")).toString().contains("库位 RF19 的库存记录 919 已没有可出数量"));
        assertEquals("1", field("SELECT COUNT(*) FROM cprkzl WHERE pzbh=?", ysdh));
    }

    /** The instruction screen: send to the WCS, finish by hand, cancel the finish, the WCS reports it done, a refused delete. */
    @Test
    public void instructionIsSentFinishedCancelledAndReportedByTheWcs() throws Exception {
        WcsStandIn wcs = new WcsStandIn(TestServer.get().getServletRoot());
        WcsHttpClient.setServerUrl(wcs.start(0)); // the server's setting pointed at the stand-in
        RkdPane p = open(new RkdPane());
        String ysdh = addOrder(p, "12");
        arrange(p, ysdh, "T912", "TP912", false);
        int zlbh = Integer.parseInt(field("SELECT zlbh FROM cprkzl WHERE pzbh=?", ysdh));

        final RkZlPane z = open(new RkZlPane());
        select(z, row(z, "tpbh", "TP912"));
        final AbstractAction store = new AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
            }
        };
        store.putValue("type", "入库");
        assertEquals("[]", yes(new Runnable() {
            public void run() {
                z.executeSelectedInst(store);
            }
        }).toString());
        assertEquals("cprkzl.zt.入库", wcs.task(zlbh).type);
        assertEquals("T912", wcs.task(zlbh).to);
        assertEquals("1", field("SELECT zt FROM cprkzl WHERE pzbh=?", ysdh));

        yes(new Runnable() {
            public void run() {
                z.doFinish();
            }
        });
        assertEquals("12.000", field("SELECT SUM(sl) FROM cpkcxx WHERE kwbh='T912' AND tpbh='TP912'"));
        assertEquals("1", field("SELECT zt FROM cprkd WHERE ysdh=?", ysdh));

        z.query(new QueryEvent("Z.tpbh='TP912'")); // the finished ones are listed on a query
        select(z, row(z, "tpbh", "TP912"));
        assertEquals("[已经执行完成，不可修改]", yes(new Runnable() {
            public void run() {
                z.doModify();
            }
        }).toString());
        yes(new Runnable() {
            public void run() {
                z.cancelFinish(null);
            }
        });
        assertEquals(null, field("SELECT SUM(sl) FROM cpkcxx WHERE tpbh='TP912'"));
        assertEquals("0.000", field("SELECT zsl FROM kwjbxx WHERE kwbh='T912'"));
        assertEquals("0", field("SELECT zt FROM cprkzl WHERE pzbh=?", ysdh));
        assertEquals("0", field("SELECT zt FROM cprkd WHERE ysdh=?", ysdh));

        // the crane puts the pallet down: the WCS reports the task finished
        assertTrue(wcs.finish(zlbh, null, null).startsWith("OK"));
        assertEquals("12.000", field("SELECT zsl FROM kwjbxx WHERE kwbh='T912'"));
        assertEquals("TP912", field("SELECT tpbh FROM kwjbxx WHERE kwbh='T912'"));
        z.query(new QueryEvent("Z.tpbh='TP912'"));
        select(z, row(z, "tpbh", "TP912"));
        assertEquals("[已经执行完成，不可删除]", yes(new Runnable() {
            public void run() {
                z.doDelete();
            }
        }).toString());
    }

    /** The arrange form with 即刻下发 ticked sends the saved instruction to the WCS (100/2). */
    @Test
    public void arrangeWithSendNowSendsTheInstruction() throws Exception {
        WcsStandIn wcs = new WcsStandIn(TestServer.get().getServletRoot());
        WcsHttpClient.setServerUrl(wcs.start(0));
        RkdPane p = open(new RkdPane());
        String ysdh = addOrder(p, "6");
        arrange(p, ysdh, "T915", "TP915", true);
        int zlbh = Integer.parseInt(field("SELECT zlbh FROM cprkzl WHERE pzbh=?", ysdh));
        assertEquals("TP915 T915", wcs.task(zlbh).container + " " + wcs.task(zlbh).to);
        assertEquals("1", field("SELECT zt FROM cprkzl WHERE pzbh=?", ysdh));
    }

    /** A pallet's pending instruction holds its cell: the arrange form offers it to no other pallet until it is finished. */
    @Test
    public void aCellIsHeldUntilItsInstructionIsFinished() throws Exception {
        RkdPane p = open(new RkdPane());
        String ysdh = addOrder(p, "5");
        arrange(p, ysdh, "T916", "TP916", false);
        String zlbh = field("SELECT zlbh FROM cprkzl WHERE pzbh=?", ysdh);
        assertEquals(zlbh + " 1", field("SELECT sfsd+' '+suolx FROM kwjbxx WHERE kwbh='T916'"));
        Rkkw rkkw = get(loaded(p, addOrder(p, "5")), "rkkw");
        assertEquals("", cell(rkkw, "T916"));
        assertTrue(SecureAccesser.commitRequest(100, 6, new Object[]{5, new Object[]{zlbh}, "cprkzl"}).isSuccess());
        assertEquals("T916", cell(rkkw, "T916"));
    }

    /**
     * 单据接口 downloads the ERP document of type 01 (自动入库) as an order of that type; 立库入库确认 lists its
     * instruction, and 修改 puts the quantity typed into it (the shown 12.000 is taken, a text refused).
     */
    @Test
    public void autoInboundOrderIsDownloadedAndItsQuantityChangedOnConfirmation() throws Exception {
        JkglPane j = open(new JkglPane());
        select(j, row(j, "zbjlh", 6));
        assertEquals(1, j.getMx().getMainTable().getRowCount());
        assertEquals("[]", yes(() -> j.download(null)).toString());
        String ysdh = field("SELECT ysdh FROM cprkd WHERE djlsh=6");
        assertEquals("01 12.000", field("SELECT lx+' '+CAST(rksl AS VARCHAR) FROM cprkd d JOIN cprkdmx m ON m.ysdh=d.ysdh WHERE d.ysdh=?", ysdh));
        String zlbh = InboundStockTest.instruction(ysdh, "T917", "TP917", "12");

        final LkRkQr q = open(new LkRkQr());
        final Runnable modify = () -> {
            select(q, row(q, "zlbh", zlbh));
            q.actionPerformed(new ActionEvent(q, 0, String.valueOf(MainPaneRoot.CMD_MODIFY)));
        };
        assertEquals("[请确认实际入库数量]", typing(modify, "12.000").toString());
        assertEquals("[请确认实际入库数量, 非法数值 abc]", typing(modify, "abc").toString());
        assertEquals("[请确认实际入库数量]", typing(modify, "10").toString());
        assertEquals("10.000", field("SELECT sl FROM cprkzl WHERE zlbh=?", zlbh));
    }

    /** The add form of 装箱入库 / 装箱入库(批次), as 添加 builds it. */
    static EditPaneRoot packingForm(MainPaneRoot p) throws Exception {
        java.lang.reflect.Constructor<?> add = Class.forName(p.getClass().getName() + "$IUPane")
            .getDeclaredConstructor(p.getClass(), boolean.class);
        add.setAccessible(true);
        EditPaneRoot form = (EditPaneRoot) add.newInstance(p, true);
        form.setMainPane(p);
        build(form);
        return form;
    }

    /** 装箱入库: the instruction saved carries the box number the form took from 100/29 for its box. */
    @Test
    public void packedBoxIsSavedUnderItsBoxNumber() throws Exception {
        EditPaneRoot form = packingForm(open(new ZxRk()));
        ((MaterialComp) get(form, "cbCpbh")).setSelectedItem("P0002");
        Method box = form.getClass().getDeclaredMethod("getAddCprkzlInfo"); // the box its save builds
        box.setAccessible(true);
        WlRkzlItem item = (WlRkzlItem) box.invoke(form);
        Method send = form.getClass().getMethod("generateIntruction", WlRkzlItem[].class); // and sends
        send.setAccessible(true);
        assertEquals(true, send.invoke(form, (Object) new WlRkzlItem[] {item}));
        assertEquals("P0002", field("SELECT cpbh FROM cprkzl WHERE zlbh=?", item.zlbh));
    }

    /** 装箱入库(批次): the 供应商批次 typed is kept with the box and listed. */
    @Test
    public void packedBoxKeepsItsSupplierBatch() throws Exception {
        ZxRkPane p = open(new ZxRkPane());
        EditPaneRoot form = packingForm(p);
        ((MaterialComp) get(form, "cbCpbh")).setSelectedItem("P0002");
        ((JTextField) get(form, "gyslpxx")).setText("GP-0917");
        assertTrue(save(form));
        row(p, "gyslpxx", "GP-0917");
    }

    /** 入库单's form captions sflz (是否自动安排库位: 1 arranges the cells automatically, 0 by hand). */
    @Test
    public void orderFormCaptionsSflz() throws Exception {
        EditPaneRoot form = open(new RkdPane()).getIUPane(false);
        build(form);
        List<String> captions = new ArrayList<String>();
        for (javax.swing.JLabel l : TestServer.find(form, javax.swing.JLabel.class)) {
            captions.add(l.getText());
        }
        assertTrue(captions.toString(), captions.contains("是否自动安排库位"));
    }

    /** 装箱入库 (ZxRk) and its batch form (ZxRkPane): a box of the chosen product goes into cprkzl with a mother-box number (100/30). */
    @Test
    public void packingInboundSavesABox() throws Exception {
        for (MainPaneRoot p : new MainPaneRoot[] {open(new ZxRk()), open(new ZxRkPane())}) {
            final EditPaneRoot form = packingForm(p);
            ((MaterialComp) get(form, "cbCpbh")).setSelectedItem("P0001"); // its box quantity (jzl) 100.000
            String sl = p instanceof ZxRk ? "1.000" : "100.000";
            assertEquals(p instanceof ZxRk ? "1" : "100", ((JTextField) get(form, "txtFrsl")).getText());
            assertTrue(save(form));
            assertTrue(TestServer.row(p, "sl", sl) >= 0);
            assertEquals("LTCK 0", field("SELECT ckmc+' '+zt FROM cprkzl WHERE cpbh='P0001' AND sl=? AND mxbh IS NOT NULL"
                + " AND zlbh=(SELECT MAX(zlbh) FROM cprkzl)", sl));
        }
    }

    /** The AS/RS inbound confirmation (lx 01 orders, real cells): an instruction marked done puts its stock in, another is deleted. */
    @Test
    public void confirmationFinishesAndDeletesInstructions() throws Exception {
        String ysdh = InboundStockTest.order("01", "P0001", "10");
        String[] zlbh = new String[2];
        for (int i = 0; i < 2; i++) {
            zlbh[i] = InboundStockTest.instruction(ysdh, "T913", "TP92" + i, "4");
        }

        final LkRkQr q = open(new LkRkQr());
        select(q, row(q, "zlbh", zlbh[0]));
        yes(new Runnable() {
            public void run() {
                q.actionPerformed(new ActionEvent(q, 0, String.valueOf(MainPaneRoot.CMD_FINISH))); // its button
            }
        });
        assertEquals("4.000", field("SELECT SUM(sl) FROM cpkcxx WHERE kwbh='T913' AND tpbh='TP920'"));
        assertEquals("0", field("SELECT zt FROM cprkd WHERE ysdh=?", ysdh)); // 2 of 10 still to arrange
        q.loadData(null);
        select(q, row(q, "zlbh", zlbh[1]));
        yes(new Runnable() {
            public void run() {
                q.actionPerformed(new ActionEvent(q, 0, String.valueOf(MainPaneRoot.CMD_DELETE)));
            }
        });
        assertEquals(null, field("SELECT zlbh FROM cprkzl WHERE zlbh=?", zlbh[1]));
        assertEquals("2", field("SELECT zt FROM cprkzl WHERE zlbh=?", zlbh[0]));
    }

    /**
     * A type screen (purchase inbound, 1001, opened from the tree with its module): saving an
     * order of its type goes on to the arrange form (the right to put away); checking it with a
     * line left unarranged asks first.
     */
    @Test
    public void typeScreenAddsArrangesAndChecksItsOrders() throws Exception {
        final CgRkPane p = new CgRkPane();
        p.setModuleID("10300002");
        open(p);
        final EditPaneRoot form = p.getIUPane(false);
        new JDialog().getContentPane().add(form); // the form's dialog
        Map<String, String> v = new HashMap<String, String>();
        v.put("rksl", "5");
        addLine(form, "mx", v);
        Thread t = new Thread(new Runnable() {
            public void run() {
                form.save(new JButton());
            }
        });
        t.start();
        boolean arrangeShown = false;
        for (long end = System.currentTimeMillis() + 20000; t.isAlive() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (final JDialog d : TestServer.windows(JDialog.class)) {
                if (!TestServer.find(d.getContentPane(), RkzlScPane.class).isEmpty()) {
                    arrangeShown = true;
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            d.setVisible(false);
                        }
                    });
                }
            }
        }
        t.join(1000);
        assertTrue(arrangeShown);
        String ysdh = (String) p.getValueAt(p.getMainTable().getRowCount() - 1, "ysdh");
        assertEquals("1001", field("SELECT lx FROM cprkd WHERE ysdh=?", ysdh));

        select(p, row(p, "ysdh", ysdh));
        p.getMx().loadData(p.getDetailArgument(p.getSelectedRow()));
        List<String> shown = yes(new Runnable() {
            public void run() {
                p.doFinish();
            }
        });
        assertTrue(shown.toString(), shown.toString().contains("还有未安排的产品"));
        assertEquals("1", field("SELECT zt FROM cprkd WHERE ysdh=?", ysdh));
    }

    /** Pallet loading (入库组盘, as the module tree builds it): goods onto a pallet, an empty cell searched, the instruction generated and finished; the pallet refused once it holds stock. */
    @Test
    public void palletIsLoadedIntoAnEmptyCellAndFinished() throws Exception {
        final RkdMxXzPane p = new RkdMxXzPane();
        JFrame f = new JFrame();
        f.getContentPane().add(p);
        f.pack();
        final RkkwSx rkkw = get(p, "rkkw");
        assertTrue(!rkkw.cmdFetchAvailbleCells.isEnabled()); // the cell is to follow the pallet scan
        rkkw.cbKwzt.setSelectedItem("0"); // empty cells
        assertTrue(rkkw.cmdFetchAvailbleCells.isEnabled());

        ((JTextField) get(p, "txtCpbh")).setText("P0002");
        ((JTextField) get(p, "txtFrsl")).setText("7");
        List<String> shown = yes(new Runnable() {
            public void run() {
                p.addMaterialItem(null);
                rkkw.getSelectedItem("T914");
            }
        });
        assertEquals("[]", shown.toString());
        rkkw.getTxtTpbh().setText("TP914");
        shown = yes(new Runnable() {
            public void run() {
                p.save(new JButton());
            }
        });
        assertEquals("[生成指令成功！]", shown.toString());
        assertEquals("P0002 T914 TP914 7.000 0", field(
            "SELECT cpbh+' '+kwbh+' '+tpbh+' '+CAST(sl AS VARCHAR)+' '+zt FROM cprkzl WHERE tpbh='TP914'"));

        final RkZlPane z = open(new RkZlPane());
        select(z, row(z, "tpbh", "TP914"));
        yes(new Runnable() {
            public void run() {
                z.doFinish();
            }
        });
        assertEquals("7.000 TP914", field("SELECT CAST(zsl AS VARCHAR)+' '+tpbh FROM kwjbxx WHERE kwbh='T914'"));
        assertEquals("7.000", field("SELECT SUM(sl) FROM cpkcxx WHERE kwbh='T914' AND cpbh='P0002'"));

        // the same goods again: the cell holding them in the same state is found; the pallet just confirmed is refused
        rkkw.cbKwzt.setSelectedItem("M");
        javax.swing.table.TableModel cells = get(rkkw, "tmCells");
        boolean listed = false;
        for (int r = 0; r < cells.getRowCount(); r++) {
            listed |= "T914".equals(cells.getValueAt(r, 0));
        }
        assertTrue(listed);
        p.addMaterialItem(null);
        rkkw.getTxtTpbh().setText("TP914");
        shown = yes(new Runnable() {
            public void run() {
                p.save(new JButton());
            }
        });
        assertEquals("[最近一次已经确认入库了同一托盘号，请检查是否忘记输入实际托盘号]", shown.toString());
    }

    /** A board-barcode order (BZJ manual inbound): its barcodes saved as lines of one piece; a barcode already stored is refused and nothing of that order kept; a barcode deleted takes its line. */
    @Test
    public void boardBarcodeOrderIsSavedAndADuplicateRefused() throws Exception {
        BZJSGRkPane p = open(new BZJSGRkPane());
        EditPaneRoot form = p.getIUPane(false);
        Map<String, String> v = new HashMap<String, String>();
        v.put("bjtxm", "BJ9001");
        MainPaneRoot tmmx = addLine(form, "tmmx", v);
        final EditPaneRoot f1 = form;
        assertEquals("[]", yes(new Runnable() {
            public void run() {
                f1.save(null); // as a batch of barcodes is saved; the button goes on to the arrange form
            }
        }).toString());
        String ysdh = (String) p.getValueAt(p.getMainTable().getRowCount() - 1, "ysdh");
        assertEquals("P0002 1.000 BJ9001", field("SELECT A.cpbh+' '+CAST(rksl AS VARCHAR)+' '+bjtxm FROM cprkdmx A"
            + " JOIN crkdjwltm B ON B.djh=A.ysdh AND B.mxbh=A.mxbh WHERE A.ysdh=?", ysdh));

        form = p.getIUPane(false);
        build(form);
        tmmx = get(form, "tmmx");
        for (String bjtxm : new String[] {"BJ9002", "BJ9001"}) { // as the barcode request adds them
            v.put("bjtxm", bjtxm);
            v.put("cpbh", "P0002");
            tmmx.addRow(com.usun.frame.client.MainPaneHelper.toTableRow(tmmx, v));
        }
        final EditPaneRoot f2 = form;
        assertEquals("[板件条码 BJ9001 已经存在]", yes(new Runnable() {
            public void run() {
                f2.save(null);
            }
        }).toString());
        assertEquals(null, field("SELECT djh FROM crkdjwltm WHERE bjtxm='BJ9002'"));
        assertEquals("1", field("SELECT COUNT(*) FROM cprkd WHERE ysdh>=?", ysdh));

        // the barcode deleted on the order's form takes its line along
        select(p, row(p, "ysdh", ysdh));
        final CRkdTmMx tm = get(p.getIUPane(true), "tmmx");
        select(tm, 0);
        yes(new Runnable() {
            public void run() {
                tm.doDelete();
            }
        });
        assertEquals(null, field("SELECT mxbh FROM cprkdmx WHERE ysdh=?", ysdh));
        assertEquals(null, field("SELECT mxbh FROM crkdjwltm WHERE djh=?", ysdh));
    }
}
