/*
 * JUnit tests that drive the system-maintenance Swing screens as a signed-in sysadmin and then
 * check, through direct database queries, what each save or button click left behind. Every test
 * follows one path: show puts a screen in a frame and loads it on the calling thread, row and
 * TestServer.pane/init open an edit pane on a table row, and save or click run the action inside
 * TestServer.answering, which answers confirmations with Yes and returns the messages shown. The
 * DB handle set before each test is used to seed rows and to read results outside the screens.
 * Windows are disposed after each test.
 */
package com.ralvolor.wms.sys.client;

import static com.ralvolor.wms.TestServer.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wms.TestServer;
import com.ralvolor.wms.util.ServerUtil;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.usun.frame.client.MainPaneHelper;

import java.awt.Container;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The system screens: configuration, log, table fields, code table, SQL statements, string resources. */
public class SysScreensTest {
    /**
     * Database handle of the signed-in session, taken again before each test; tests use it for
     * seeding, cleanup and reading results.
     */
    private DB db;

    @Before
    public void loginAsSysadmin() throws Exception {
        // Signing in comes first because TestServer.db and the screens' server calls act within
        // the session it opens.
        TestServer.signIn("sysadmin", "admin");
        db = TestServer.db();
    }

    @After
    public void closeWindows() {
        // Runs after each test, failed ones included, so the frames opened by show are handed to
        // TestServer.disposeWindows.
        TestServer.disposeWindows();
    }

    /**
     * Puts a screen in a new packed, visible frame; for a MainPaneRoot, loading on another thread
     * is switched off before display and loadData(null) is called afterwards, so its table is
     * meant to be filled when show returns.
     */
    private static <T extends Container> T show(T c) {
        if (c instanceof MainPaneRoot) {
            ((MainPaneRoot) c).setLoadDataByAnotherThread(false);
        }
        JFrame f = new JFrame();
        f.getContentPane().add(c);
        f.pack();
        f.setVisible(true);
        if (c instanceof MainPaneRoot) {
            ((MainPaneRoot) c).loadData(null);
        }
        return c;
    }

    /**
     * Scans rows top to bottom, comparing String.valueOf of both sides, so an Integer cell matches
     * its text form and a null cell matches "null". The first match is selected and its index
     * returned; -1 means no row matched and nothing was selected.
     */
    private static int row(MainPaneRoot p, String field, Object value) {
        for (int r = 0; r < p.getMainTable().getRowCount(); r++) {
            if (String.valueOf(value).equals(String.valueOf(p.getValueAt(r, field)))) {
                p.getMainTable().setRowSelectionInterval(r, r);
                return r;
            }
        }
        return -1;
    }

    /**
     * Builds a field map from alternating key and value arguments; map("sbm","i8","dm","01") gives
     * {sbm=i8, dm=01}. Keys must be Strings, an odd count throws ArrayIndexOutOfBoundsException on
     * the last key, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Saves the edit pane as its save button does; returns the messages shown. */
    private static List<String> save(final EditPaneRoot e) throws Exception {
        // save receives a fresh, unattached JButton as its source; an empty returned list means
        // the save finished without any dialog.
        return TestServer.answering(new Runnable() {
            public void run() {
                e.save(new JButton());
            }
        }, JOptionPane.YES_OPTION);
    }

    /**
     * Returns the first JButton, in the order TestServer.find gives, whose text equals the label
     * exactly; a missing label throws IllegalArgumentException naming it, so a renamed button
     * fails at lookup.
     */
    private static JButton button(Container c, String text) {
        for (JButton b : TestServer.find(c, JButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new IllegalArgumentException(text);
    }

    /**
     * doClick runs inside answering, so any confirmation the click raises is answered Yes and its
     * messages come back as the result.
     */
    private static List<String> click(final JButton b) throws Exception {
        return TestServer.answering(new Runnable() {
            public void run() {
                b.doClick();
            }
        }, JOptionPane.YES_OPTION);
    }

    @Test
    public void aSavedConfigValueIsWhatTheServerReadsNext() throws Exception {
        // Removes config rows left by an earlier run, so the insert below does not collide on its
        // ID.
        db.preparedUpdate("DELETE FROM sys_config WHERE ID_pzx LIKE 'i8.%'", null, false);
        db.preparedUpdate("INSERT INTO sys_config(ID_pzx,pzsm,mrz,dqz,sjlx,qzfw) VALUES(?,?,?,?,?,?)",
                new Object[]{"i8.cfg", "i8配置", "a", "a", "string", null}, true);
        // Confirms the server reader sees the seeded value before the screen changes it.
        assertEquals("a", ServerUtil.getConfig(db, "i8.cfg"));
        ConfigPane p = show(new ConfigPane());
        int r = row(p, "pzsm", "i8配置");
        // Opens the update pane on the row found by its description, filled with that row's values
        // as constructRow builds them.
        EditPaneRoot u = TestServer.init(TestServer.pane(p, "UPane"), MainPaneHelper.constructRow(p, r));
        TestServer.find(u, JTextField.class).get(0).setText("b");
        assertEquals("[]", save(u).toString());
        // Both the screen's row and ServerUtil.getConfig must show "b", so the save both refreshed
        // the table and reached sys_config.
        assertEquals("b", p.getValueAt(r, "dqz"));
        assertEquals("b", ServerUtil.getConfig(db, "i8.cfg"));
        // the seed's whole-number items have an editor too
        EditPaneRoot n = TestServer.init(TestServer.pane(p, "UPane"), MainPaneHelper.constructRow(p, row(p, "pzsm", "ERP接口方式")));
        // Exactly one ZCDoubleTextField is expected in this item's pane; it is used as the value
        // editor.
        assertEquals(1, TestServer.find(n, com.solrinix.swing.ZCDoubleTextField.class).size());
        javax.swing.JTextField mode = TestServer.find(n, com.solrinix.swing.ZCDoubleTextField.class).get(0);
        mode.setText("");
        // The field is cleared first and the digit then inserted into its document at offset 0.
        mode.getDocument().insertString(0, "1", null); // typed: within its range 0~2
        assertEquals("[]", save(n).toString());
        assertEquals("1", ServerUtil.getConfig(db, "ERP_inteface_mode"));
        // Puts the seed item back to '0' so the changed value does not carry over to other tests.
        db.preparedUpdate("UPDATE sys_config SET dqz='0' WHERE ID_pzx='ERP_inteface_mode'", null, true);
        // an item deleted meanwhile is refused
        db.preparedUpdate("DELETE FROM sys_config WHERE ID_pzx=?", new Object[]{"i8.cfg"}, true);
        TestServer.find(u, JTextField.class).get(0).setText("c");
        assertEquals("[配置项 i8.cfg 不存在]", save(u).toString());
    }

    @Test
    public void theLogListsTheNewestOperationFirst() throws Exception {
        // GETDATE() stamps the row with the current time, so it is the newest entry and must
        // appear at row 0 once show loads the log.
        db.preparedUpdate("INSERT INTO sys_log(czsj,yhm,czsjb,czms,djbh) VALUES(GETDATE(),?,?,?,?)",
                new Object[]{"i8", "ZC_YHXX", "修改密码", "I8LOG"}, true);
        Log p = show(new Log());
        assertEquals("I8LOG", p.getValueAt(0, "djbh"));
        assertEquals("i8", p.getValueAt(0, "yhm"));
    }

    @Test
    public void aTableFieldIsAddedAndDroppedAndABadTypeRefused() throws Exception {
        TableFieldMaintainPane p = show(new TableFieldMaintainPane());
        List<JTextField> f = TestServer.find(p, JTextField.class);
        f.get(0).setText("cpxx");
        // A field code holding ';' and a second statement must be refused; only the prefix of the
        // first message is checked.
        f.get(1).setText("i8zd;DROP TABLE cpxx");
        f.get(2).setText("i8字段");
        TestServer.find(p, JComboBox.class).get(0).setSelectedItem("int");
        assertTrue(click(button(p, "增加字段")).get(0).startsWith("字段代码无效"));
        f.get(1).setText("i8zd");
        assertEquals("[]", click(button(p, "增加字段")).toString());
        // The caption is recorded in sys_table_fields under table cpxx and code i8zd.
        assertEquals("i8字段", field("SELECT fieldCaption FROM sys_table_fields WHERE tableName='cpxx' AND fieldCode='i8zd'"));
        // This update succeeds only if the column really exists in cpxx, and it leaves data in the
        // column before it is dropped.
        db.preparedUpdate("UPDATE cpxx SET i8zd=1", null, true);
        assertEquals("[]", click(button(p, "删除字段")).toString());
        // After the drop no row for the code remains, so the query yields null.
        assertEquals(null, field("SELECT fieldCode FROM sys_table_fields WHERE fieldCode='i8zd'"));
    }

    @Test
    public void codesAreAddedAndModifiedAndADuplicateRefused() throws Exception {
        // Removes rows with sbm 'i8' left by an earlier run, so the first save below is not a
        // duplicate.
        db.preparedUpdate("DELETE FROM usun_dm_mc_dzb WHERE sbm='i8'", null, false);
        DM_MC_DZB p = show(new DM_MC_DZB());
        StringBuilder headers = new StringBuilder(); // the captions of the field codes (sys_string_resource)
        // Each header is followed by a space, which is why the expected text ends with one.
        for (int i = 0; i < 4; i++) {
            headers.append(p.getMainTable().getColumnModel().getColumn(i).getHeaderValue()).append(' ');
        }
        assertEquals("识别码 代码 名称 顺序 ", headers.toString());
        // The add pane is filled from the map; the first save inserts, and saving the same map
        // again must yield exactly one message, the refusal.
        EditPaneRoot add = TestServer.init(TestServer.pane(p, "AddPane"), map("sbm", "i8", "dm", "01", "mc", "一号"));
        assertEquals("[]", save(add).toString());
        assertEquals("一号", field("SELECT mc FROM usun_dm_mc_dzb WHERE sbm='i8' AND dm='01'"));
        assertEquals(1, save(add).size()); // the same code again
        // Relies on the refreshed table listing the new row last; the sbm assertion guards that.
        int r = p.getMainTable().getRowCount() - 1; // the added row
        assertEquals("i8", p.getValueAt(r, "sbm"));
        p.getMainTable().setRowSelectionInterval(r, r);
        EditPaneRoot u = TestServer.init(TestServer.pane(p, "UPane"), MainPaneHelper.constructRow(p, r));
        // The name field is found by its current text rather than by position, then renamed.
        for (JTextField t : TestServer.find(u, JTextField.class)) {
            if (t.getText().equals("一号")) {
                t.setText("壹号");
            }
        }
        assertEquals("[]", save(u).toString());
        assertEquals("壹号", field("SELECT mc FROM usun_dm_mc_dzb WHERE sbm='i8' AND dm='01'"));
    }

    @Test
    public void aStoredStatementIsSavedOnlyWhenChanged() throws Exception {
        // The DELETE clears any row left by an earlier run; the INSERT then seeds the statement
        // with known text.
        db.preparedUpdate("DELETE FROM sys_SQL_statements WHERE ID='i8语句'", null, false);
        db.preparedUpdate("INSERT INTO sys_SQL_statements(ID,SQL_string) VALUES('i8语句','SELECT 1')", null, true);
        SQLStatements p = show(new SQLStatements());
        JList ids = TestServer.find(p, JList.class).get(0);
        // Selecting the id loads its text; saving unchanged text gives the no-change message,
        // while changed text gives the success message and is written back.
        ids.setSelectedValue("i8语句", false);
        JButton save = button(p, "保存(W)");
        assertEquals("[未做任何改变，无需保存]", click(save).toString());
        TestServer.find(p, JTextArea.class).get(0).setText("SELECT 2");
        assertEquals("[保存成功]", click(save).toString());
        assertEquals("SELECT 2", field("SELECT SQL_string FROM sys_SQL_statements WHERE ID='i8语句'"));
    }

    @Test
    public void aCaptionIsAddedAndChanged() throws Exception {
        db.preparedUpdate("DELETE FROM sys_string_resource WHERE id='i8zd'", null, false);
        StringResource p = show(new StringResource());
        EditPaneRoot add = TestServer.init(TestServer.pane(p, "InsertPane"), map("locale", "zh_CN", "id", "i8zd",
                "caption", "i8字段"));
        StringBuilder shown = new StringBuilder(); // the headers, then the add form's labels
        for (int i = 0; i < 3; i++) {
            shown.append(p.getMainTable().getColumnModel().getColumn(i).getHeaderValue()).append(' ');
        }
        // The add form's labels are appended after the three headers, so the expected text repeats
        // the same three captions.
        for (JLabel l : TestServer.find(add, JLabel.class)) {
            shown.append(l.getText()).append(' ');
        }
        assertEquals("语言环境 标识 显示名 语言环境 标识 显示名 ", shown.toString());
        assertEquals("[]", save(add).toString());
        assertEquals("i8字段", field("SELECT caption FROM sys_string_resource WHERE locale='zh_CN' AND id='i8zd'"));
        // A second save of the same locale and id yields exactly one message, the refusal.
        assertEquals(1, save(add).size()); // the same id again
    }
}
