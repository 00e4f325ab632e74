/*
 * Drives the file-menu tools through their real Swing components against the test server. Each
 * test signs in as sysadmin, clicks buttons or menu items, and lets run answer the modal
 * JOptionPane boxes this opens while it records their messages. The tests compare the list of
 * messages shown and then read the saved results back from the database or from the tool. Windows
 * left open are disposed after each test.
 */
package com.ralvolor.wms.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ServerUtil;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.client.QxglPane;
import com.solrinix.tools.sreport.gui.ReportDesigner;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The tools of the file menu: ticket and report designers, modules and rights, interface SQL. */
public class FileMenuToolsTest {
    /**
     * The connection is fetched after each sign-in and is used for cleanup before a test and for
     * checks after it.
     */
    private DB db;

    /** Answers a modal box: returns the value to give it (and may fill its inputs first). */
    interface Answer {
        /**
         * The returned value is set on the pane and then given back to the blocked code as the
         * user's choice.
         */
        Object answer(JOptionPane op);
    }

    @Before
    public void loginAsSysadmin() throws Exception {
        TestServer.signIn("sysadmin", "admin");
        db = TestServer.db();
    }

    @After
    public void closeWindows() {
        TestServer.disposeWindows();
    }

    /** Runs r on its own thread; answers each modal box it opens; returns the texts of the boxes. */
    private static List<String> run(final Runnable r, final Answer a) throws Exception {
        // The action runs off the test thread because a modal box blocks its caller until
        // dismissed, while this loop must stay free to answer it.
        Thread t = new Thread(r);
        t.start();
        final List<String> shown = new ArrayList<String>();
        List<JDialog> seen = new ArrayList<JDialog>(); // as in TestServer.answering: a box is answered once it has stood a round
        // The loop polls every 200 ms for up to 20 s and stops as soon as the action's thread
        // ends.
        long end = System.currentTimeMillis() + 20000;
        while (t.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            for (final JDialog d : TestServer.windows(JDialog.class)) {
                final List<JOptionPane> ops = TestServer.find(d.getContentPane(), JOptionPane.class);
                if (!ops.isEmpty() && d.isModal() && !seen.contains(d)) {
                    seen.add(d);
                } else if (!ops.isEmpty() && d.isModal()) {
                    // The dialog is removed from seen before it is answered, so if the same dialog
                    // shows again it waits a round again.
                    seen.remove(d);
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            // invokeAndWait runs later on the event thread, and the box may have
                            // closed by then, so a box no longer showing is skipped.
                            if (!d.isShowing()) {
                                return;
                            }
                            JOptionPane op = ops.get(0);
                            Object m = op.getMessage();
                            // Text messages are recorded as they are. A component message is
                            // recorded as "[form]", which the expected lists in the tests match.
                            shown.add(m instanceof String ? (String) m : "[form]");
                            op.setValue(a.answer(op));
                            // Hiding the dialog ends its modal show, so the code under test
                            // receives the value set just above.
                            d.setVisible(false);
                        }
                    });
                }
            }
        }
        // If the action is still blocked after the deadline plus one second, the "finished"
        // assertion fails.
        t.join(1000);
        assertTrue("finished", !t.isAlive());
        return shown;
    }

    private static Runnable click(final JButton b) {
        return new Runnable() {
            public void run() {
                b.doClick();
            }
        };
    }

    private static JButton button(Container c, String text) {
        for (JButton b : TestServer.find(c, JButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        // An unknown text fails with the missing button's text as the message.
        throw new IllegalArgumentException(text);
    }

    /** Types name into an input box; yes/OK to every other box. */
    private static Answer typing(final String name) {
        return new Answer() {
            public Object answer(JOptionPane op) {
                if (op.getWantsInput()) {
                    op.setInputValue(name);
                }
                // OK_OPTION and YES_OPTION are both 0 in JOptionPane, so this one answer confirms
                // both OK and yes/no boxes. typing(null) is used where no input box is expected.
                return Integer.valueOf(JOptionPane.OK_OPTION);
            }
        };
    }

    @Test
    public void aTicketTemplateIsSavedListedOpenedAndDeleted() throws Exception {
        // Any template left by an earlier run is deleted first, so the save creates a new one.
        db.preparedUpdate("DELETE FROM usun_ticket_model WHERE mc='i8标签'", null, false);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                TicketDesigner.showIt();
            }
        });
        TicketDesigner td = TestServer.windows(TicketDesigner.class).get(0);
        JTable objects = TestServer.find(td.getContentPane(), JTable.class).get(0);
        // One object is added so that after reopening, a row count of 1 proves the template was
        // loaded. New leaves 0 rows.
        button(td.getContentPane(), "增加对象").doClick();
        assertEquals("[模板名称, 已保存]", run(click(button(td.getContentPane(), "保存")), typing("i8标签")).toString());
        assertNotNull(ClientUtil.getTicketModel("i8标签")); // what printing reads (1, 3)
        button(td.getContentPane(), "新建").doClick();
        assertEquals(0, objects.getRowCount());
        assertEquals("[模板名称]", run(click(button(td.getContentPane(), "打开...")), typing("i8标签")).toString());
        assertEquals(1, objects.getRowCount());
        // Deleting answers exactly one box. After that, opening by name gives null and sets the
        // error text.
        assertEquals(1, run(click(button(td.getContentPane(), "删除模板")), typing(null)).size());
        assertNull(td.openTicketModel("i8标签"));
        assertEquals("票据模板 i8标签 不存在", td.getErrorMessage());
    }

    @Test
    public void theReportDesignerSavesThePageSetUpAndRefusesAMarginThatIsNoNumber() throws Exception {
        // margins holds the inputs for the two page-setup forms in order: "x" triggers the number
        // refusal, then "20" is accepted. forms[0] counts the forms filled.
        final String[] margins = {"x", "20"};
        final int[] forms = new int[1];
        List<String> shown = run(new Runnable() {
            public void run() {
                ReportDesigner.showDialog(null, "报表设计");
            }
        }, new Answer() {
            public Object answer(JOptionPane op) {
                if (op.getWantsInput()) {
                    op.setInputValue("i8报表");
                } else if (!(op.getMessage() instanceof String)) {
                    // The form is the option pane's message component, and its first text field
                    // takes the margin.
                    TestServer.find((Container) op.getMessage(), JTextField.class).get(0).setText(margins[forms[0]++]);
                }
                return Integer.valueOf(JOptionPane.OK_OPTION);
            }
        });
        assertEquals("[报表名称(即报表标题), [form], 边距须为数字, [form], 已保存]", shown.toString());
        assertEquals(20.0, ServerUtil.getReportModel(db, "i8报表").getPageConfig().getHorizontalMargin(), 0);
    }

    @Test
    public void modulesAreAddedAndDeletedAndANamelessOneRefused() throws Exception {
        db.preparedUpdate("DELETE FROM sys_module WHERE mkbm='i8mod'", null, false);
        final QxglPane p = TestServer.openInFrame(new QxglPane());
        // IUPane is the add pane of the rights tool, opened and initialised through TestServer
        // helpers.
        final EditPaneRoot add = TestServer.init(TestServer.pane(p, "IUPane", true), null);
        List<JTextField> fields = TestServer.find(add, JTextField.class); // mkbm, sx, mkmc, className
        assertEquals("模块编码", TestServer.find(add, javax.swing.JLabel.class).get(0).getText());
        fields.get(0).setText("i8mod");
        // The name field (index 2) is left empty, so the first save is refused.
        fields.get(3).setText(".sys.client.Log");
        Runnable save = new Runnable() {
            public void run() {
                add.save(new JButton());
            }
        };
        assertEquals("[模块编码和模块名称不能为空]", run(save, typing(null)).toString());
        fields.get(2).setText("i8模块");
        // No box at all means the save went through silently.
        assertEquals("[]", run(save, typing(null)).toString());
        assertEquals(".sys.client.Log", db.getSingleField("SELECT className FROM sys_module WHERE mkbm='i8mod'", null));
        // The new module is expected as the last row of the main table, which is selected for the
        // delete.
        int r = p.getMainTable().getRowCount() - 1;
        assertEquals("i8mod", p.getValueAt(r, "mkbm"));
        p.getMainTable().setRowSelectionInterval(r, r);
        run(new Runnable() {
            public void run() {
                p.clickButton(MainPaneRoot.CMD_DELETE);
            }
        }, typing(null));
        // The query returns DB.EMPTY once the row is gone.
        assertEquals(DB.EMPTY, db.getSingleField("SELECT className FROM sys_module WHERE mkbm='i8mod'", null));
    }

    /**
     * Searches only the first menu of the bar, matching by text prefix. It returns null when no
     * item matches, which the disabled-interface case asserts.
     */
    private static JMenuItem fileItem(MainPlatform p, String text) {
        JMenu file = p.getJMenuBar().getMenu(0);
        for (Component c : file.getMenuComponents()) {
            if (c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith(text)) {
                return (JMenuItem) c;
            }
        }
        return null;
    }

    private static MainPlatform loginAsUser() throws Exception {
        TestServer.login("sysadmin", "admin");
        return TestServer.windows(MainPlatform.class).get(0);
    }

    @Test
    public void interfaceSqlIsOfferedOnlyWithAnErpInterface() throws Exception {
        db.preparedUpdate("UPDATE sys_config SET dqz='0' WHERE ID_pzx='ERP_inteface_mode'", null, true);
        assertNull(fileItem(loginAsUser(), "单据接口数据交换SQL"));
        // Windows are closed between the two logins so that windows(MainPlatform.class).get(0)
        // finds the new platform.
        closeWindows();
        db.preparedUpdate("UPDATE sys_config SET dqz='1' WHERE ID_pzx='ERP_inteface_mode'", null, true);
        SysPropertyImpl.reset();
        final JMenuItem mi = fileItem(loginAsUser(), "单据接口数据交换SQL");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                mi.doClick();
            }
        });
        InterfaceSQLMaintainPane pane = null;
        // The pane is taken from whichever dialog holds it. If none does, pane stays null and the
        // lookups below fail.
        for (JDialog d : TestServer.windows(JDialog.class)) {
            for (InterfaceSQLMaintainPane one : TestServer.find(d, InterfaceSQLMaintainPane.class)) {
                pane = one;
            }
        }
        TestServer.find(pane, javax.swing.JList.class).get(0).setSelectedValue("CRKD_1001", false);
        JButton save = button(pane, "保存(W)");
        // Saving before any edit only shows the no-change message.
        assertEquals("[未做任何改变，无需保存]", run(click(save), typing(null)).toString());
        TestServer.find(pane, javax.swing.JTextArea.class).get(0).setText("SELECT djbh FROM erp_crkd");
        assertEquals("[保存成功]", run(click(save), typing(null)).toString());
        assertEquals("SELECT djbh FROM erp_crkd", db.getSingleField("SELECT fetchAllSql FROM interface_erp WHERE id='CRKD_1001'", null));
        // The interface mode is set back to 0 at the end, but only when every earlier assertion
        // has passed.
        db.preparedUpdate("UPDATE sys_config SET dqz='0' WHERE ID_pzx='ERP_inteface_mode'", null, true);
    }
}
