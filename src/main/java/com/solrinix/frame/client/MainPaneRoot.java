package com.solrinix.frame.client;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryDialog;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryListener;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.tools.sreport.data.ReportPageConfig;
import com.solrinix.tools.sreport.data.ReportTableModel;
import com.solrinix.tools.sreport.print.PrintPreview;
import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A screen listing the rows of one table, view or FROM text ("tableList") in a table, with a bar
 * of command buttons.
 * <p>
 * Columns: each element of the columns array is a String "field", "expression alias",
 * "expression AS alias" or "t.field", or a ComboItem(field or expression, caption); null elements
 * are skipped. The column identifier is the alias, the field after "t." or the whole text; the
 * caption is the ComboItem name or getString(identifier). The SELECT list (fieldList) is the
 * texts joined by ','.
 * <p>
 * Commands (index = oprID = action command; cmdShowList[i] shows button i, cmdText[i] is its
 * caption): 0 doRefresh, 1 doAdd, 2 doModify, 3 doDelete, 4 doFinish, 5 doQuery, 6 doPrint.
 * Button i needs right bit 1&lt;&lt;i of moduleID (0, 5 and 6 need the use bit 1).
 * <p>
 * Rows come from the framework SQL service (16777214, 1, [sql, null]) as a Vector of row Vectors
 * in SELECT order. Maintenance goes to (catalog, opr, [type, args...]) with type 1 add, 2 modify,
 * 3 delete, 5 finish.
 */
public class MainPaneRoot extends JPanel implements ActionListener, QueryListener, DataLoader {
    private static final long serialVersionUID = 1L;

    /** The catalog of the framework SQL service. */
    public static final int SQL_SERVICE = 16777214;
    public static final int CMD_REFRESH = 0, CMD_ADD = 1, CMD_MODIFY = 2, CMD_DELETE = 3, CMD_FINISH = 4,
            CMD_QUERY = 5, CMD_PRINT = 6;

    /** Whether the user may copy table cells. Set at login. */
    public static boolean HAS_COPY_RIGHT = true;
    /** Whether the user may export tables to Excel. Set at login. */
    public static boolean HAS_EXPORT_RIGHT = true;

    private static ResourceBundle strings;
    private static boolean stringsTried;

    protected final OrderableTable mainTable;
    protected final RWTableModel mainTableModel;
    /** The FROM text. */
    protected String tableList;
    /** The SELECT list, texts joined by ','. */
    protected String fieldList;
    /** Always and-ed to the query filter. */
    protected String defaultFilter;
    /** The filter of the first load. */
    protected String initFilter;
    /** "GROUP BY ..." or null. */
    protected String groupFilter;
    /** "ORDER BY ..." or null. */
    public String orderFilter;
    protected String reportTitle;
    protected String moduleID;
    /** Where the buttons go: a BorderLayout constraint. */
    protected String buttonsPaneLocation = BorderLayout.SOUTH;
    protected String[] cmdText = { "刷新(R)", "添加(A)", "修改(M)", "删除(D)", "完成(F)", "查询(Q)", "打印(P)" };
    /** The last SQL query run. */
    protected PageData pageData = new PageData();
    /** False makes the next load call initColumnRender first. */
    protected boolean columnRendererHasSet;
    /** Lets the user hide and show columns from the header menu. */
    protected boolean isSelectedColumn;
    /** Shows a bar with the count and numeric sums of the selected rows. */
    protected boolean isShowSelectedPane;
    /** True until loadData has run once. */
    protected boolean firstLoad = true;
    protected QueryDialog qd;
    /** Lines printed under the report title. */
    protected Vector<String> pageHeader;
    protected int catalog;
    protected int opr;
    /** The last command event. */
    protected ActionEvent lastActionEvent;

    private final boolean[] cmdShowList;
    private final Map<Integer, JButton> buttons = new HashMap<Integer, JButton>();
    private boolean loadDataByAnotherThread = true;
    private boolean uiBuilt;
    /** The number of the latest load; an older load's rows are not shown. */
    private volatile int loadSeq;
    private JLabel lblSelected;
    /** The extra commands given disabled: enabled while a row is selected. */
    private final List<Action> rowActions = new ArrayList<Action>();

    public MainPaneRoot(Object[] columns, String tableList, boolean[] cmdShowList) {
        this(columns, tableList, cmdShowList, null);
    }

    public MainPaneRoot(Object[] columns, String tableList, boolean[] cmdShowList, String moduleID) {
        super(new BorderLayout());
        this.tableList = tableList;
        this.moduleID = moduleID;
        this.cmdShowList = cmdShowList != null ? cmdShowList : new boolean[] { true, true, true, true };
        List<Object> ids = new ArrayList<Object>();
        List<String> captions = new ArrayList<String>();
        StringBuilder fields = new StringBuilder();
        for (Object spec : columns == null ? new Object[0] : columns) {
            if (spec == null)
                continue;
            String text;
            Object id;
            String caption;
            if (spec instanceof ComboItem) {
                ComboItem ci = (ComboItem) spec;
                text = String.valueOf(ci.getId());
                String alias = identifierOf(text);
                id = alias.equals(text) ? ci.getId() : alias;
                caption = String.valueOf(ci.getName());
            } else {
                text = spec.toString();
                id = identifierOf(text);
                caption = getString((String) id);
            }
            if (fields.length() > 0)
                fields.append(',');
            fields.append(text);
            ids.add(id);
            captions.add(caption);
        }
        fieldList = fields.toString();
        mainTableModel = new RWTableModel(ids.toArray(), 0);
        mainTable = new OrderableTable(mainTableModel);
        mainTable.setAutoCreateColumnsFromModel(false);
        TableColumnModel tcm = mainTable.getColumnModel();
        while (tcm.getColumnCount() > 0)
            tcm.removeColumn(tcm.getColumn(0));
        for (int i = 0; i < ids.size(); i++) {
            TableColumn tc = new TableColumn(i);
            tc.setIdentifier(ids.get(i));
            tc.setHeaderValue(captions.get(i));
            tcm.addColumn(tc);
        }
        mainTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mainTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        if (!HAS_COPY_RIGHT)
            mainTable.setTransferHandler(null);
        setColumnsWidth(null);
        mainTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && !processDoubleClick(e))
                    clickButton(CMD_MODIFY);
            }

            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }
        });
        mainTable.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                showHeaderPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                showHeaderPopup(e);
            }
        });
        mainTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                updateSelectedInfo();
                for (Action a : rowActions)
                    a.setEnabled(getSelectedRow() >= 0);
            }
        });
    }

    // ------------------------------------------------------------------ column specs

    /** The column identifier of a column text: its alias, the field after "t.", or the text. */
    static String identifierOf(String text) {
        String s = text.trim();
        int depth = 0, lastSpace = -1;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'')
                quoted = !quoted;
            else if (!quoted && c == '(')
                depth++;
            else if (!quoted && c == ')')
                depth--;
            else if (!quoted && depth == 0 && Character.isWhitespace(c))
                lastSpace = i;
        }
        if (lastSpace > 0) {
            String alias = s.substring(lastSpace + 1);
            if (isName(alias) && !"END".equalsIgnoreCase(alias))
                return alias;
            return s;
        }
        int close = s.lastIndexOf(')'); // SUM(sl)sl: the alias right after the parenthesis
        if (close > 0 && close < s.length() - 1 && isName(s.substring(close + 1)))
            return s.substring(close + 1);
        int dot = s.lastIndexOf('.');
        if (dot > 0 && isName(s.substring(0, dot)) && isName(s.substring(dot + 1)))
            return s.substring(dot + 1);
        return s;
    }

    private static boolean isName(String s) {
        if (s.length() == 0)
            return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_'))
                return false;
        }
        return true;
    }

    /** The text of key in the "resource.Project" bundle (strips a "t." prefix), else key itself. */
    public static String getStringResource(String key) {
        if (key == null)
            return null;
        ResourceBundle rb = bundle();
        if (rb != null) {
            try {
                return rb.getString(key);
            } catch (MissingResourceException ex) {
                int dot = key.lastIndexOf('.');
                if (dot >= 0 && dot < key.length() - 1)
                    return getStringResource(key.substring(dot + 1));
            } catch (RuntimeException ex) {
                // the bundle could not read its rows: the key is shown
            }
        }
        return key;
    }

    private static synchronized ResourceBundle bundle() {
        if (!stringsTried) {
            stringsTried = true;
            try {
                strings = ResourceBundle.getBundle("resource.Project");
            } catch (RuntimeException ex) {
                strings = null;
            }
        }
        return strings;
    }

    /** The caption of a field. */
    public String getString(String key) {
        return getStringResource(key);
    }

    /** The fields joined by ','. */
    public static String createFieldList(String[] fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            if (f == null)
                continue;
            if (sb.length() > 0)
                sb.append(',');
            sb.append(f);
        }
        return sb.toString();
    }

    /** ComboItem(columnText(field), caption) for each field. */
    public ComboItem[] createComboItems(String[] fields) {
        ComboItem[] ret = new ComboItem[fields.length];
        for (int i = 0; i < fields.length; i++)
            ret[i] = new ComboItem(columnText(fields[i]), getString(fields[i]));
        return ret;
    }

    /** The column text "t.field" of a field shown as such (a filter names the column shown), else the field. */
    protected String columnText(String field) {
        for (String s : splitTopLevel(fieldList))
            if (s.trim().endsWith("." + field) && identifierOf(s).equals(field))
                return s.trim();
        return field;
    }

    public String getFieldList() {
        return fieldList;
    }

    /** Replaces the SELECT text of the column columnIdentifier by newField. */
    protected void replaceField(String columnIdentifier, String newField) {
        List<String> items = splitTopLevel(fieldList);
        for (int i = 0; i < items.size(); i++) {
            if (identifierOf(items.get(i)).equals(columnIdentifier) || items.get(i).trim().equals(columnIdentifier)) {
                items.set(i, newField);
                fieldList = createFieldList(items.toArray(new String[items.size()]));
                return;
            }
        }
    }

    private static List<String> splitTopLevel(String list) {
        List<String> ret = new ArrayList<String>();
        if (list == null)
            return ret;
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'')
                quoted = !quoted;
            else if (!quoted && c == '(')
                depth++;
            else if (!quoted && c == ')')
                depth--;
            else if (!quoted && depth == 0 && c == ',') {
                ret.add(list.substring(start, i));
                start = i + 1;
            }
        }
        ret.add(list.substring(start));
        return ret;
    }

    // ------------------------------------------------------------------ layout and commands

    public void addNotify() {
        super.addNotify();
        buildUI();
    }

    /** Builds the pane's layout once: buttons, the center container and the selection bar. */
    protected void buildUI() {
        if (uiBuilt)
            return;
        uiBuilt = true;
        // a subclass that laid out its own center (StockShowPane's views) keeps it
        if (!(getLayout() instanceof BorderLayout) || ((BorderLayout) getLayout()).getLayoutComponent(BorderLayout.CENTER) == null)
            add(getCenterContainer(new JScrollPane(mainTable)), BorderLayout.CENTER);
        Container bar = createButtonBar();
        if (isShowSelectedPane)
            lblSelected = new JLabel(" ");
        if (BorderLayout.SOUTH.equals(buttonsPaneLocation) && lblSelected != null) {
            JPanel south = new JPanel(new BorderLayout());
            south.add(lblSelected, BorderLayout.NORTH);
            if (bar != null)
                south.add(bar, BorderLayout.CENTER);
            add(south, BorderLayout.SOUTH);
        } else {
            if (bar != null)
                add(bar, buttonsPaneLocation);
            if (lblSelected != null)
                add(lblSelected, BorderLayout.SOUTH);
        }
    }

    private Container createButtonBar() {
        List<Component> list = new ArrayList<Component>();
        for (int i = 0; i < cmdShowList.length && i < cmdText.length; i++) {
            if (!cmdShowList[i] || i == CMD_FINISH && !hasFinish())
                continue;
            JButton b = createDefaultButton(i == CMD_FINISH && importsOnFinish() ? "导入(I)" : cmdText[i], i);
            if (b != null)
                list.add(b);
        }
        Action[] others = getOtherCommands();
        if (others != null)
            for (Action a : others)
                if (a != null) {
                    if (!a.isEnabled())
                        rowActions.add(a); // given disabled: a command on the selected row
                    ZCButton b = new ZCButton(a);
                    b.addActionListener(e -> lastActionEvent = e); // runs before the action, which may read it
                    list.add(b);
                }
        if (list.isEmpty())
            return null;
        boolean vertical = BorderLayout.EAST.equals(buttonsPaneLocation) || BorderLayout.WEST.equals(buttonsPaneLocation);
        JPanel bar = new JPanel(vertical ? new GridLayout(0, 1, 2, 2) : new FlowLayout(FlowLayout.LEADING));
        for (Component c : list)
            bar.add(c);
        if (vertical) {
            JPanel holder = new JPanel(new BorderLayout());
            holder.add(bar, BorderLayout.NORTH);
            return holder;
        }
        return bar;
    }

    /** The button of command oprID, or null when the user lacks its right. */
    protected JButton createDefaultButton(String text, int oprID) {
        if (!hasCommandRight(oprID))
            return null;
        JButton b = new ZCButton(text);
        int m = ZCAction.getMnemonic(text);
        if (m != 0)
            b.setMnemonic(m);
        b.setActionCommand(Integer.toString(oprID));
        b.addActionListener(this);
        buttons.put(Integer.valueOf(oprID), b);
        return b;
    }

    /** Extra commands shown after the standard buttons. */
    protected Action[] getOtherCommands() {
        return null;
    }

    /** The component holding the table scroll pane in the center. */
    protected Container getCenterContainer(JScrollPane tableScrollPane) {
        return tableScrollPane;
    }

    /** Whether the user may run command oprID (see the class comment). */
    public boolean hasCommandRight(int oprID) {
        if (moduleID == null || moduleID.length() == 0)
            return true;
        PurviewManager pm = PurviewManager.single;
        if (pm == null)
            return true;
        int bit = (oprID == CMD_REFRESH || oprID == CMD_QUERY || oprID == CMD_PRINT) ? 1 : 1 << oprID;
        return pm.existsPurview(moduleID, bit);
    }

    /** Runs command oprID as its button would (the button's doClick when it exists). */
    public void clickButton(int oprID) {
        JButton b = buttons.get(Integer.valueOf(oprID));
        if (b != null) {
            if (b.isEnabled())
                b.doClick();
        } else if (oprID >= 0 && oprID < cmdShowList.length && cmdShowList[oprID] && hasCommandRight(oprID)
                && (oprID != CMD_FINISH || hasFinish())) {
            actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, Integer.toString(oprID)));
        }
    }

    public void actionPerformed(ActionEvent e) {
        lastActionEvent = e;
        int id;
        try {
            id = Integer.parseInt(e.getActionCommand());
        } catch (RuntimeException ex) {
            return;
        }
        if ((id == CMD_MODIFY || id == CMD_DELETE || id == CMD_FINISH && !importsOnFinish()) && getSelectedRow() < 0) {
            ZCFixPanel.showMessageDialog(this, "请先选中要处理的行");
            return;
        }
        switch (id) {
        case CMD_REFRESH:
            doRefresh();
            break;
        case CMD_ADD:
            doAdd();
            break;
        case CMD_MODIFY:
            doModify();
            break;
        case CMD_DELETE:
            doDelete();
            break;
        case CMD_FINISH:
            doFinish();
            break;
        case CMD_QUERY:
            doQuery();
            break;
        case CMD_PRINT:
            doPrint();
            break;
        default:
            break;
        }
    }

    /** Handles a double click on the table; false lets the modify command run. */
    protected boolean processDoubleClick(MouseEvent e) {
        return false;
    }

    // ------------------------------------------------------------------ default commands

    /** Runs the last query again, or the first load when none ran yet. */
    protected void doRefresh() {
        if (pageData.getSqlQuery() != null)
            getQueryResult(pageData.getSqlQuery());
        else
            loadData(null);
    }

    /** Adds a row through a form of the visible columns. */
    protected void doAdd() {
        showEditPane(getInsertTitle(), new GenericEditPane(true, null));
    }

    /** Modifies the selected row through a form of the visible columns. */
    protected void doModify() {
        showEditPane(getUpdateTitle(), new GenericEditPane(false, MainPaneHelper.constructSelectedRow(this)));
    }

    /** Deletes the selected row: (catalog, opr, [3, row map]). */
    protected void doDelete() {
        if (!isSureToDeleteSelectedRow())
            return;
        if (request(3, new Object[] { MainPaneHelper.constructSelectedRow(this) }))
            deleteSelectedRow();
    }

    /**
     * True for a screen that imports rows from Excel (a PartialImportTask with a public
     * importFromExcel(ZCAction)) that keeps the default caption of command 4 and has no finish of its
     * own: that command is its import.
     */
    private boolean importsOnFinish() {
        if (!(this instanceof com.usun.tools.sjdr.client.PartialImportTask) || !"完成(F)".equals(cmdText[CMD_FINISH]))
            return false;
        for (Class<?> c = getClass(); c != MainPaneRoot.class; c = c.getSuperclass())
            try {
                c.getDeclaredMethod("doFinish");
                return false; // the screen has a finish of its own
            } catch (NoSuchMethodException ex) {
            }
        try {
            getClass().getMethod("importFromExcel", ZCAction.class);
            return true;
        } catch (NoSuchMethodException ex) {
            return false;
        }
    }

    /**
     * False for a screen of the generic single-table maintenance (catalog 0, opr 1: add, modify and
     * delete only) that has no finish or import of its own: it shows no finish command.
     */
    private boolean hasFinish() {
        if (catalog != 0 || opr != 1 || importsOnFinish() || !"完成(F)".equals(cmdText[CMD_FINISH]))
            return true;
        for (Class<?> c = getClass(); c != MainPaneRoot.class; c = c.getSuperclass())
            try {
                c.getDeclaredMethod("doFinish");
                return true;
            } catch (NoSuchMethodException ex) {
            }
        return false;
    }

    /** Marks the selected row finished: (catalog, opr, [5, row map]); an importing screen's import. */
    protected void doFinish() {
        if (importsOnFinish()) {
            new com.usun.frame.client.MethodCallAction("导入(I)", this, "importFromExcel").actionPerformed(lastActionEvent);
            return;
        }
        int row = getSelectedRow();
        Map d = MainPaneHelper.constructRow(this, row);
        ObjectFromServlet ofs = commitRequest(5, new Object[] { d });
        if (SecureAccesser.isSuccess(ofs, this) && ofs.getReturnedValue() instanceof Map)
            MainPaneHelper.updateRow(this, (Map) ofs.getReturnedValue(), row);
    }

    /** Opens the query pane (getQueryPane) in a dialog; without one, loads the data. */
    protected void doQuery() {
        if (qd == null) {
            QueryPane qp = getQueryPane();
            if (qp == null) {
                loadData(null);
                return;
            }
            qd = new QueryDialog(this, cmdText.length > CMD_QUERY ? cmdText[CMD_QUERY] : "查询", qp, this);
        }
        showQueryDialog();
    }

    /** Shows the query dialog. */
    protected void showQueryDialog() {
        qd.setVisible(true);
    }

    /** The query conditions; null when the screen has none. */
    protected QueryPane getQueryPane() {
        return null;
    }

    /** Prints the table with the report title and page header. */
    protected void doPrint() {
        ReportTableModel rm = new ReportTableModel();
        setPageConfig(rm);
        addReportTitle(rm);
        setReportPageNos(rm);
        setReportHead(rm);
        rm.addReport(mainTable, false);
        rm.autoAdjust();
        rm.setPrintJobName(getReportTitle());
        showPrintPreview(rm);
    }

    /** Shows the print preview of rm. */
    protected void showPrintPreview(ReportTableModel rm) {
        new PrintPreview(rm).show();
    }

    protected void setPageConfig(ReportTableModel rm) {
        rm.setPageConfig(new ReportPageConfig(0, 16.0, 16.0));
    }

    protected void addReportTitle(ReportTableModel rm) {
        rm.addLabel(0, getReportTitle(), rm.getReportBodyFont().deriveFont(Font.BOLD, 16f), new Point(0, 20), 1);
    }

    protected void setReportPageNos(ReportTableModel rm) {
        rm.addLabel(1, "第{0}页/共{1}页", rm.getReportBodyFont(), new Point(0, 4), 2);
    }

    /** Adds the pageHeader lines under the title. */
    protected void setReportHead(ReportTableModel rm) {
        if (pageHeader == null)
            return;
        int y = 40;
        for (String line : pageHeader) {
            rm.addLabel(0, line, rm.getReportBodyFont(), new Point(0, y), 0);
            y += 16;
        }
    }

    private void showEditPane(String title, EditPaneRoot pane) {
        pane.setMainPane(this);
        EditPaneRoot.showDefaultDialog(this, title, true, pane);
    }

    /** The default add/modify form: one text input per visible column. */
    private class GenericEditPane extends EditPaneRoot {
        private static final long serialVersionUID = 1L;
        private final EditPaneHelper eph = new EditPaneHelper(MainPaneRoot.this);

        GenericEditPane(boolean toAdd, Map old) {
            super(toAdd);
            param = old;
        }

        protected JPanel jbInit(AbstractButton cmdSave) {
            ZCFixPanel fp = new ZCFixPanel();
            TableColumnModel tcm = mainTable.getColumnModel();
            for (int i = 0; i < tcm.getColumnCount(); i++) {
                String field = String.valueOf(tcm.getColumn(i).getIdentifier());
                if (eph.addFieldInput(fp, field, new JTextField(20)) != null)
                    fp.newLine();
            }
            if (param instanceof Map)
                eph.showFieldsValue((Map) param);
            return fp.getSubPane();
        }

        protected Object getNewData() {
            Map nw = new HashMap();
            eph.fetchFieldsValue(nw);
            return nw;
        }

        public boolean save(AbstractButton cmdSave) {
            Map nw = (Map) getNewData();
            ObjectFromServlet ofs = MainPaneRoot.this.commitRequest(toAdd ? 1 : 2, new Object[] { nw, null, tableList, param });
            if (!SecureAccesser.isSuccess(ofs, this))
                return false;
            if (toAdd)
                addRow(MainPaneHelper.toTableRow(MainPaneRoot.this, nw));
            else
                MainPaneHelper.updateRow(MainPaneRoot.this, nw, getSelectedRow());
            return true;
        }
    }

    // ------------------------------------------------------------------ loading

    /** Loads the rows: arg, when a non-empty String, is the filter; else initFilter. */
    public void loadData(Object arg) {
        firstLoad = false;
        String filter = arg instanceof String && ((String) arg).length() > 0 ? (String) arg : initFilter;
        if (filter != null && filter.trim().regionMatches(true, 0, "where ", 0, 6))   // "where x" = "x"
            filter = filter.trim().substring(6);
        query(new QueryEvent(filter == null ? "" : filter));
    }

    /** Runs the query of the event's filter and-ed with defaultFilter. */
    public void query(QueryEvent e) {
        String filter = andFilters(e == null ? null : e.getFilter(), defaultFilter);
        getQueryResult(createSQLBy(new StringBuffer("SELECT ").append(fieldList), tableList, filter, groupFilter,
                orderFilter));
    }

    /** Shows the rows whose field equals value. */
    public void query(String field, String value) {
        String v = value == null ? "" : value.replace("'", "''");
        query(new QueryEvent(field + "='" + v + "'"));
    }

    static String andFilters(String a, String b) {
        boolean hasA = a != null && a.trim().length() > 0, hasB = b != null && b.trim().length() > 0;
        if (hasA && hasB)
            return "(" + a + ") AND (" + b + ")";
        return hasA ? a : (hasB ? b : null);
    }

    /** Appends " FROM tableList WHERE filter groupFilter orderFilter" (empty parts left out). */
    protected String createSQLBy(StringBuffer select, String tableList, String filter, String groupFilter,
            String orderFilter) {
        if (tableList != null && tableList.trim().length() > 0)
            select.append(" FROM ").append(tableList);
        if (filter != null && filter.trim().length() > 0)
            select.append(" WHERE ").append(filter);
        if (groupFilter != null && groupFilter.trim().length() > 0)
            select.append(' ').append(groupFilter);
        if (orderFilter != null && orderFilter.trim().length() > 0)
            select.append(' ').append(orderFilter);
        return select.toString();
    }

    /**
     * Runs sql on the SQL service and shows its rows. On the event thread, when loading by
     * another thread is on (the default), the request runs in the background.
     */
    protected void getQueryResult(String sql) {
        pageData.setSqlQuery(sql);
        int seq = ++loadSeq;
        if (loadDataByAnotherThread && SwingUtilities.isEventDispatchThread()) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            Thread t = new Thread(() -> {
                ObjectFromServlet ofs = fetchRows(sql);
                SwingUtilities.invokeLater(() -> {
                    if (seq != loadSeq)
                        return;
                    setCursor(Cursor.getDefaultCursor());
                    showRows(ofs);
                });
            }, "loadData");
            t.setDaemon(true);
            t.start();
        } else {
            setCursor(Cursor.getDefaultCursor());
            showRows(fetchRows(sql));
        }
    }

    private ObjectFromServlet fetchRows(String sql) {
        return SecureAccesser.commitRequest(SQL_SERVICE, 1, new Object[] { sql, null });
    }

    private void showRows(ObjectFromServlet ofs) {
        if (SecureAccesser.isSuccess(ofs, this))
            loadDataToTable((Vector) ofs.getReturnedValue());
    }

    /** Replaces the table rows by rawDataFromServer (a Vector of row Vectors or Lists). */
    public void loadDataToTable(Vector rawDataFromServer) {
        if (!columnRendererHasSet) {
            columnRendererHasSet = true;
            initColumnRender();
        }
        mainTableModel.setDataVector(toRowVectors(rawDataFromServer), modelIdentifiers());
        updateSelectedInfo();
    }

    private Vector modelIdentifiers() {
        Vector ids = new Vector();
        for (int i = 0; i < mainTableModel.getColumnCount(); i++)
            ids.add(mainTableModel.getColumnName(i));
        return ids;
    }

    private static Vector toRowVectors(List rows) {
        Vector ret = new Vector();
        if (rows != null)
            for (Object r : rows)
                ret.add(r instanceof Vector ? r : new Vector((List) r));
        return ret;
    }

    /** Installs the column renderers; called before the first rows are shown. */
    protected void initColumnRender() {
        DefaultTableCellRenderer right = new DefaultTableCellRenderer();
        right.setHorizontalAlignment(SwingConstants.RIGHT);
        TableColumnModel tcm = mainTable.getColumnModel();
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            TableColumn tc = tcm.getColumn(i);
            if (tc.getCellRenderer() == null && tc.getModelIndex() < mainTableModel.getColumnCount()
                    && Number.class.isAssignableFrom(mainTableModel.getColumnClass(tc.getModelIndex())))
                tc.setCellRenderer(right);
        }
    }

    public void setLoadDataByAnotherThread(boolean b) {
        loadDataByAnotherThread = b;
    }

    // ------------------------------------------------------------------ rows

    public OrderableTable getMainTable() {
        return mainTable;
    }

    public RWTableModel getMainTableModel() {
        return mainTableModel;
    }

    public void clearTable() {
        mainTableModel.setRowCount(0);
    }

    /** Appends a row (model column order) and selects it. */
    public void addRow(Vector row) {
        mainTableModel.addRow(row);
        selectModelRow(mainTableModel.getRowCount() - 1);
    }

    /** Appends a row given as field → value and selects it. */
    public void addRow(Map row) {
        addRow(MainPaneHelper.toRowVector(this, row));
    }

    /** Appends rows: row Vectors, Lists or field → value Maps. */
    public void addRows(List rows) {
        for (Object r : rows) {
            if (r instanceof Map)
                mainTableModel.addRow(MainPaneHelper.toRowVector(this, (Map) r));
            else
                mainTableModel.addRow(r instanceof Vector ? (Vector) r : new Vector((List) r));
        }
    }

    public void insertRow(Vector newRow, int rowIndex, boolean selectIt) {
        mainTableModel.insertRow(rowIndex, newRow);
        if (selectIt)
            selectModelRow(rowIndex);
    }

    private void selectModelRow(int row) {
        int view = mainTable.convertRowIndexToView(row);
        if (view >= 0) {
            mainTable.changeSelection(view, 0, false, false);
        }
    }

    /** The selected row (model index), -1 when none. */
    public int getSelectedRow() {
        int v = mainTable.getSelectedRow();
        return v < 0 ? -1 : mainTable.convertRowIndexToModel(v);
    }

    /** The selected rows (model indexes). */
    public int[] getSelectedRows() {
        int[] v = mainTable.getSelectedRows();
        int[] ret = new int[v.length];
        for (int i = 0; i < v.length; i++)
            ret[i] = mainTable.convertRowIndexToModel(v[i]);
        return ret;
    }

    /** Removes the selected rows from the table. */
    public void deleteSelectedRow() {
        int[] rows = getSelectedRows();
        java.util.Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--)
            mainTableModel.removeRow(rows[i]);
    }

    public boolean isSureToDeleteSelectedRow() {
        return ZCFixPanel.isSure(this, getDeleteTitle());
    }

    public void setMultiSelectionEnabled(boolean b) {
        mainTable.setSelectionMode(b ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
    }

    // ------------------------------------------------------------------ columns and cells

    private TableColumn column(String field) {
        TableColumnModel tcm = mainTable.getColumnModel();
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            Object id = tcm.getColumn(i).getIdentifier();
            if (id != null && id.toString().equals(field))
                return tcm.getColumn(i);
        }
        return null;
    }

    /** The view index of the column, -1 when absent. */
    public int findColumn(String field) {
        TableColumnModel tcm = mainTable.getColumnModel();
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            Object id = tcm.getColumn(i).getIdentifier();
            if (id != null && id.toString().equals(field))
                return i;
        }
        return -1;
    }

    /** The model index of the column, -1 when absent. */
    public int getModelIndexColumn(String field) {
        TableColumn tc = column(field);
        return tc == null ? -1 : tc.getModelIndex();
    }

    public void setColumnRenderer(String field, TableCellRenderer renderer) {
        TableColumn tc = column(field);
        if (tc != null)
            tc.setCellRenderer(renderer);
    }

    /** Hides a column (width 0); its values stay in the model. */
    public void hideColumn(String field) {
        TableColumn tc = column(field);
        if (tc != null)
            setColumnHidden(tc, true);
    }

    private static void setColumnHidden(TableColumn tc, boolean hide) {
        if (hide) {
            tc.setMinWidth(0);
            tc.setMaxWidth(0);
            tc.setPreferredWidth(0);
            tc.setWidth(0);
        } else {
            tc.setMaxWidth(Integer.MAX_VALUE);
            tc.setMinWidth(15);
            tc.setPreferredWidth(defaultWidth(tc));
        }
    }

    private static int defaultWidth(TableColumn tc) {
        String h = String.valueOf(tc.getHeaderValue());
        return Math.max(60, Math.min(200, h.length() * 16 + 16));
    }

    /** True when the column is hidden or absent. */
    public boolean isHideColumn(String field) {
        TableColumn tc = column(field);
        return tc == null || tc.getMaxWidth() == 0;
    }

    /** True when the column at this view index is hidden or absent. */
    public boolean isHideColumn(int viewColumn) {
        TableColumnModel tcm = mainTable.getColumnModel();
        return viewColumn < 0 || viewColumn >= tcm.getColumnCount() || tcm.getColumn(viewColumn).getMaxWidth() == 0;
    }

    /** Sets the preferred widths of the visible columns; null sizes them by their captions. */
    public void setColumnsWidth(int[] widths) {
        TableColumnModel tcm = mainTable.getColumnModel();
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            TableColumn tc = tcm.getColumn(i);
            if (tc.getMaxWidth() == 0)
                continue;
            tc.setPreferredWidth(widths != null && i < widths.length ? widths[i] : defaultWidth(tc));
        }
    }

    public void setColumnWidthAutoResize(boolean b) {
        mainTable.setAutoResizeMode(b ? JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS : JTable.AUTO_RESIZE_OFF);
    }

    /** Called for each column the user hides or shows from the header menu. */
    protected void notifyColumnVisibilityChanged(String columnIdentifier, boolean toHide, boolean mandatory) {
        mainTable.getTableHeader().repaint();
    }

    /** Called once after the user changed the visibility of cntChanged columns. */
    protected void notifyColumnVisibilityChanged(int cntChanged) {
        mainTable.revalidate();
    }

    public Object getValueAt(int row, String field) {
        int col = getModelIndexColumn(field);
        if (row < 0 || col < 0 || col >= mainTableModel.getColumnCount() || row >= mainTableModel.getRowCount())
            return null;
        return mainTableModel.getValueAt(row, col);
    }

    public String getStringValueAt(int row, String field) {
        Object v = getValueAt(row, field);
        return v == null ? null : v.toString();
    }

    /** The text the column's renderer shows for the cell. */
    public String getShowValueAt(int row, String field) {
        Object v = getValueAt(row, field);
        int col = findColumn(field);
        int viewRow = row < 0 ? -1 : mainTable.convertRowIndexToView(row);
        if (col < 0 || viewRow < 0)
            return v == null ? null : v.toString();
        Component c = mainTable.getCellRenderer(viewRow, col).getTableCellRendererComponent(mainTable, v, false, false,
                viewRow, col);
        if (c instanceof JLabel)
            return ((JLabel) c).getText();
        return v == null ? null : v.toString();
    }

    public void setValueAt(Object value, int row, String field) {
        int col = getModelIndexColumn(field);
        if (col >= 0 && col < mainTableModel.getColumnCount())
            mainTableModel.setValueAt(value, row, col);
    }

    public Object getValueAtSelected(String field) {
        return getValueAt(getSelectedRow(), field);
    }

    public String getStringValueAtSelected(String field) {
        return getStringValueAt(getSelectedRow(), field);
    }

    public String getShowValueAtSelected(String field) {
        return getShowValueAt(getSelectedRow(), field);
    }

    public void setValueAtSelected(String field, Object value) {
        int row = getSelectedRow();
        if (row >= 0)
            setValueAt(value, row, field);
    }

    /** A query item on columnText(field) labelled with the field's caption; a null input becomes a text field. */
    public QueryItem createQueryItem(String field, Component input, byte mode) {
        JComponent c = input == null ? new JTextField(10) : (JComponent) input;
        return new QueryItem(getString(field), c, columnText(field), mode);
    }

    public QueryItem createQueryItem(String field, Component input, byte mode, int gridWidth) {
        QueryItem qi = createQueryItem(field, input, mode);
        qi.setGridWidth(gridWidth);
        return qi;
    }

    // ------------------------------------------------------------------ popups and selection bar

    private void showPopup(MouseEvent e) {
        if (!e.isPopupTrigger() || !HAS_EXPORT_RIGHT)
            return;
        JPopupMenu menu = new JPopupMenu();
        JMenuItem export = new JMenuItem("导出到Excel(E)...");
        export.addActionListener(ev -> exportToExcel());
        menu.add(export);
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /** Asks for a file and writes the table (visible columns) to it as an Excel sheet. */
    protected void exportToExcel() {
        JFileChooser fc = new JFileChooser();
        fc.setSelectedFile(new File((getReportTitle().length() > 0 ? getReportTitle() : "data") + ".xls"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        try {
            exportToExcel(fc.getSelectedFile());
        } catch (IOException ex) {
            ZCFixPanel.showMessageDialog(this, "导出失败：" + ex.getMessage());
        }
    }

    /** Writes the table (selected rows, or all when none is selected) to f. */
    public void exportToExcel(File f) throws IOException {
        int[] rows = mainTable.getSelectedRowCount() > 1 ? mainTable.getSelectedRows() : null;
        TableDataSaveToExcel.writeTableData(f, getReportTitle(), mainTable, rows, null, true);
    }

    private void showHeaderPopup(MouseEvent e) {
        if (!e.isPopupTrigger() || !isSelectedColumn)
            return;
        JPopupMenu menu = new JPopupMenu();
        TableColumnModel tcm = mainTable.getColumnModel();
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            final TableColumn tc = tcm.getColumn(i);
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(String.valueOf(tc.getHeaderValue()), tc.getMaxWidth() > 0);
            item.addActionListener(ev -> setColumnVisible(String.valueOf(tc.getIdentifier()), item.isSelected()));
            menu.add(item);
        }
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /** Shows or hides a column as the user asked, and tells the hooks. */
    public void setColumnVisible(String field, boolean visible) {
        TableColumn tc = column(field);
        if (tc == null || (tc.getMaxWidth() > 0) == visible)
            return;
        setColumnHidden(tc, !visible);
        notifyColumnVisibilityChanged(field, !visible, true);
        notifyColumnVisibilityChanged(1);
    }

    private void updateSelectedInfo() {
        if (lblSelected == null)
            return;
        int[] rows = getSelectedRows();
        StringBuilder sb = new StringBuilder("选中 ").append(rows.length).append(" 行");
        TableColumnModel tcm = mainTable.getColumnModel();
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            TableColumn tc = tcm.getColumn(i);
            int m = tc.getModelIndex();
            if (tc.getMaxWidth() == 0 || m >= mainTableModel.getColumnCount()
                    || !Number.class.isAssignableFrom(mainTableModel.getColumnClass(m)))
                continue;
            BigDecimal sum = BigDecimal.ZERO;
            for (int r : rows) {
                Object v = mainTableModel.getValueAt(r, m);
                try {
                    if (v != null && v.toString().length() > 0)
                        sum = sum.add(new BigDecimal(v.toString()));
                } catch (NumberFormatException ex) {
                    // not a number: left out
                }
            }
            sb.append("  ").append(tc.getHeaderValue()).append(": ").append(sum.stripTrailingZeros().toPlainString());
        }
        lblSelected.setText(sb.toString());
    }

    // ------------------------------------------------------------------ requests and properties

    /** Sends (catalog, opr, [type, args...]). */
    public ObjectFromServlet commitRequest(int type, Object[] args) {
        return commitRequest(opr, type, args);
    }

    /** Sends (catalog, opr, [type, args...]) with the given opr. */
    public ObjectFromServlet commitRequest(int opr, int type, Object[] args) {
        Object[] all = new Object[(args == null ? 0 : args.length) + 1];
        all[0] = Integer.valueOf(type);
        if (args != null)
            System.arraycopy(args, 0, all, 1, args.length);
        return SecureAccesser.commitRequest(catalog, opr, all);
    }

    /** commitRequest, true when it succeeded (a failure is shown to the user). */
    public boolean request(int type, Object[] args) {
        return SecureAccesser.isSuccess(commitRequest(type, args), this);
    }

    public int getCatalog() {
        return catalog;
    }

    public void setCatalog(int catalog) {
        this.catalog = catalog;
    }

    public int getOpr() {
        return opr;
    }

    public void setOpr(int opr) {
        this.opr = opr;
    }

    public String getModuleID() {
        return moduleID;
    }

    public void setModuleID(String moduleID) {
        this.moduleID = moduleID;
    }

    public String getTableList() {
        return tableList;
    }

    public String getReportTitle() {
        return reportTitle == null ? "" : reportTitle;
    }

    public void setReportTitle(String title) {
        reportTitle = title;
    }

    /** Sets the title shown in the pane's border (and the report title when none is set). */
    public void setTitle(String title) {
        if (getBorder() instanceof TitledBorder)
            ((TitledBorder) getBorder()).setTitle(title);
        else
            setBorder(new TitledBorder(title));
        if (reportTitle == null)
            reportTitle = title;
        repaint();
    }

    public String getInsertTitle() {
        return "添加" + getReportTitle();
    }

    public String getUpdateTitle() {
        return "修改" + getReportTitle();
    }

    public String getDeleteTitle() {
        return "确定删除选中的" + getReportTitle() + "记录吗？";
    }

    /** Holds the last SQL query of a pane. */
    public static class PageData implements Serializable {
        private static final long serialVersionUID = 1L;
        private String sqlQuery;

        public String getSqlQuery() {
            return sqlQuery;
        }

        public void setSqlQuery(String sqlQuery) {
            this.sqlQuery = sqlQuery;
        }
    }
}
