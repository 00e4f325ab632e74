/*
 * Opens the departments screen as sysadmin and checks, from its buttons' captions, that it offers
 * sync and delete but no finish. It then fires the finish command on a selected row and requires
 * that no box appears.
 */
package com.ralvolor.wms.base.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.solrinix.frame.client.MainPaneRoot;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

/** Departments: a plain table-maintenance screen without a finish of its own shows no 完成(F). */
public class GsbmPaneTest {

    @After
    public void closeWindows() {
        TestServer.disposeWindows();
    }

    @Test
    public void departmentsOfferTheirOwnCommandsButNoFinish() throws Exception {
        TestServer.signIn("sysadmin", "admin");
        final GsbmPane p = TestServer.openInFrame(new GsbmPane());
        List<String> texts = new ArrayList<String>();
        for (JButton b : TestServer.find(p, JButton.class)) {
            texts.add(b.getText());
        }
        assertTrue(texts.toString(), texts.contains("与ERP同步(E)") && texts.contains("删除(D)"));
        assertTrue(texts.toString(), !texts.contains("完成(F)"));
        // Selecting a row gives finish something to act on, so the empty list shows the command
        // did nothing rather than refusing for lack of a selection.
        p.getMainTable().setRowSelectionInterval(0, 0);
        assertEquals("[]", TestServer.answering(new Runnable() {
            public void run() {
                p.clickButton(MainPaneRoot.CMD_FINISH); // nothing is sent, nothing refused
            }
        }, JOptionPane.YES_OPTION).toString());
    }
}
