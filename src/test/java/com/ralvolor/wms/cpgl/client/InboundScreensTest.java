package com.ralvolor.wms.cpgl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.purview.util.PurviewManager;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The inbound screens: orders of each type, instructions, confirmations, packing inbound and the receiving reports. */
public class InboundScreensTest {

    @BeforeClass
    public static void login() throws Exception {
        TestServer.get();
        ObjectFromServlet ofs = SecureAccesser.commitRequest(16777214, 0, new String[]{"sysadmin", "admin"});
        assertTrue(String.valueOf(ofs.getReturnedValue()), ofs.isSuccess());
        UserInfoData uid = (UserInfoData) ((List<?>) ofs.getReturnedValue()).get(0);
        UserInfoData.single = uid;
        PurviewManager.setSingleInstance(uid);
        SecureAccesser.setUser("sysadmin");
    }

    @After
    public void closeWindows() {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    static DB db() throws Exception {
        return TestServer.get().getDB("wms");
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
                        MainPaneRoot p = (MainPaneRoot) Class.forName("com.ralvolor.wms." + name).getDeclaredConstructor().newInstance();
                        p.setLoadDataByAnotherThread(false);
                        JFrame f = new JFrame(name); // shown in a frame as the tree opens it: its query pane is built
                        f.getContentPane().add(p);
                        f.pack();
                        p.loadData(null);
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
}
