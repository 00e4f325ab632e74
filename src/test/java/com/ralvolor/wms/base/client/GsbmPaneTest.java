package com.ralvolor.wms.base.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.purview.util.PurviewManager;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

/** Departments: a plain table-maintenance screen without a finish of its own shows no 完成(F). */
public class GsbmPaneTest {

    @After
    public void closeWindows() {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    @Test
    public void departmentsOfferTheirOwnCommandsButNoFinish() throws Exception {
        TestServer.get();
        UserInfoData uid = (UserInfoData) ((List) SecureAccesser.commitRequest(16777214, 0,
                new String[]{"sysadmin", "admin"}).getReturnedValue()).get(0);
        UserInfoData.single = uid;
        PurviewManager.setSingleInstance(uid);
        final GsbmPane p = new GsbmPane();
        p.setLoadDataByAnotherThread(false);
        JFrame f = new JFrame();
        f.getContentPane().add(p);
        f.pack();
        f.setVisible(true);
        p.loadData(null);
        List<String> texts = new ArrayList<String>();
        for (JButton b : TestServer.find(p, JButton.class)) {
            texts.add(b.getText());
        }
        assertTrue(texts.toString(), texts.contains("与ERP同步(E)") && texts.contains("删除(D)"));
        assertTrue(texts.toString(), !texts.contains("完成(F)"));
        p.getMainTable().setRowSelectionInterval(0, 0);
        assertEquals("[]", TestServer.answering(new Runnable() {
            public void run() {
                p.clickButton(MainPaneRoot.CMD_FINISH); // nothing is sent, nothing refused
            }
        }, JOptionPane.YES_OPTION).toString());
    }
}
