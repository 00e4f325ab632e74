/*
 * Logs in through the login form of a real server and checks both outcomes. A refusal leaves the
 * server's message in a red label and opens no main window. A successful login opens one
 * MainPlatform, whose module tree has fewer leaves for a restricted user than for sysadmin.
 */
package com.ralvolor.wms.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;

import java.awt.Color;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.tree.TreeModel;

import org.junit.After;
import org.junit.Test;

/** Logging in through the applet's login form against the real server. */
public class LoginTest {
    private JFrame host;

    private void login(String user, String pwd) throws Exception {
        host = TestServer.login(user, pwd);
    }

    /**
     * The server's refusal is read from the first red-foreground label. It returns null when no
     * such label exists.
     */
    private String message() {
        for (JLabel l : TestServer.find(host.getContentPane(), JLabel.class)) {
            if (Color.red.equals(l.getForeground())) {
                return l.getText();
            }
        }
        return null;
    }

    /**
     * Counts leaves recursively, so only the modules themselves count, not the group nodes.
     */
    private static int leaves(TreeModel m, Object node) {
        int n = m.isLeaf(node) ? 1 : 0;
        for (int i = 0; i < m.getChildCount(node); i++) {
            n += leaves(m, m.getChild(node, i));
        }
        return n;
    }

    /**
     * The test requires exactly one platform and disposes it, so the next login's platform is
     * found alone.
     */
    private int treeLeavesOfPlatform() throws Exception {
        List<MainPlatform> platforms = TestServer.windows(MainPlatform.class);
        assertEquals(1, platforms.size());
        MainPlatform p = platforms.get(0);
        TreeModel m = TestServer.find(p.getContentPane(), javax.swing.JTree.class).get(0).getModel();
        int n = leaves(m, m.getRoot());
        p.dispose();
        return n;
    }

    @After
    public void closeWindows() {
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            w.dispose();
        }
    }

    @Test
    public void wrongPasswordAndUnknownUserAreRefusedWithTheServersMessage() throws Exception {
        login("sysadmin", "wrong");
        assertEquals("登录密码不正确", message());
        assertTrue(TestServer.windows(MainPlatform.class).isEmpty());
        host.dispose();
        login("nobody", "x");
        assertEquals("不存在的有效用户 nobody", message());
    }

    @Test
    public void rightPasswordOpensTheMainWindowWithTheModulesOfTheUsersRights() throws Exception {
        login("sysadmin", "admin");
        int all = treeLeavesOfPlatform();
        login("user1", "123");
        int some = treeLeavesOfPlatform();
        // Both bounds are checked: user1 must see some modules, but fewer than sysadmin.
        assertTrue("sysadmin sees " + all + ", user1 " + some, some > 0 && some < all);
    }
}
