/*
 * Static helpers for the Swing client. They cover value conversion, localized strings, permission
 * checks, scanner linking, floating message windows, table-cell reads, and SQL filter text built
 * from the logged-in user's settings. Thin wrappers send requests to the server through
 * SecureAccesser.commitRequest with a catalog and operation number; most return null on failure,
 * and a few throw with the server's message. Further helpers print tickets, compute pieces and
 * remainders, and install listeners that keep related text fields or table columns in step. Those
 * listeners use a per-instance trigger flag so their own setValueAt calls do not re-enter them.
 */
package com.ralvolor.wms.util;

import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.TreeSelectionLnr;
import com.usun.frame.client.WindowManager;
import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.gui.FixedCodeScannerConfig;
import com.ralvolor.wms.gui.MainPlatform;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.gui.VoucherPane;
import com.ralvolor.wms.sys.data.Constant;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.client.MainDetailPane;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.frame.client.TableClickListener;
import com.solrinix.purview.data.Purview;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.scanner.BarCodeReceiver;
import com.solrinix.scanner.CodeScanner;
import com.solrinix.scanner.CodeScannerImpl;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.Calculator;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.tools.sreport.data.ReportModel;
import com.solrinix.tools.tm.data.TicketModel;
import com.solrinix.tools.tm.print.PrintJobExecutedOkCallback;
import com.solrinix.tools.tm.print.PrintPreview;
import com.solrinix.util.ResourceLoader;
import com.solrinix.util.StringKit;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * 本类提供一些实用方法，客户端某些固定操作
 */
public class ClientUtil {
    /** 本类用于提供本地化字符 */
    private static final ResourceBundle res = ResourceLoader.getBundle("resource.Project");

    /**
     * 将传来的对象的值转换 为一个int值
     */
    public static int intValue(Object value) {
        // null gives 0 and any Number is truncated, for example 2.9 gives 2. Other values are
        // parsed from toString, so "2.5" or "" throws NumberFormatException.
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(value.toString());
    }

    /**
     * 将传来的字符串值转换 为一个int值
     */
    public static int intValue(String strValue) {
        // null or "" gives 0; other text must be a plain integer, so " 3" throws.
        if (strValue == null || strValue.length() == 0) {
            return 0;
        }
        return Integer.parseInt(strValue);
    }

    /**
     * 将传来的对象值转换 为一个double值<br>
     * 其中如果参数是Number实例，则返回它的doubleValue，否则采用Double.parseDouble(strValue.toString())代替。<br>
     * 转换失败时返回 0.0(不抛出异常)
     * @param strValue
     *            要转换的字符串形式，字符串为null或""时视为0.0
     * @return 数字值，为null或""时为 0.0
     */
    public static double doubleValue(Object strValue) {
        // null and "" give 0.0, and Numbers convert directly. Text goes through
        // Double.parseDouble, which ignores surrounding whitespace, so " 3.5 " gives 3.5.
        // Unparsable text such as "abc" also yields 0.0 because the exception is swallowed.
        if (isNull(strValue)) {
            return 0;
        }
        if (strValue instanceof Number) {
            return ((Number) strValue).doubleValue();
        }
        double value = 0;
        try {
            value = (strValue instanceof Number) ? ((Number) strValue)
                    .doubleValue() : Double.parseDouble(strValue.toString());
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 比较传来的两个字符串值 StringKit.compareStringNumber(a,b)
     */
    public static int compareNumber(String a, String b) {
        return StringKit.compareStringNumber(a, b);
    }

    public static String getString(String key) {
        // A null key yields a fixed literal. A key absent from the bundle is returned as-is, so
        // unlocalized field names still display.
        if (key == null) {
            return "选出";
        }
        try {
            return res.getString(key);
        } catch (MissingResourceException ex) {

        }
        return key;
    }

    /**
     *
     * @param moduleID
     * @param commandID
     * @return true即是有权限,false即无
     */
    public static boolean hasCommandRight(String moduleID, int commandID) {
        // An empty module id means no restriction.
        if (moduleID.equals("")) {
            return true;
        }
        Purview pur = PurviewManager.getSingleInstance().getPurview(moduleID);
        // commandID is a bit mask tested against the module's permission bits. For example,
        // command 4 passes with qx 6 (binary 110) but fails with qx 3 (011); a missing module
        // permission also fails.
        if (pur != null && (commandID & pur.getQx()) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 将无线扫描枪连接到传来的接收器接收输入
     * 
     * @param receiver
     *            输入码接收器
     */
    public static boolean linkWirelessScannerTo(BarCodeReceiver receiver) {
        // The config entry is an empty string when the scanner is disabled, a String describing
        // the scanner before first use, or a CodeScanner after it.
        Object handScanner = FixedCodeScannerConfig.get("手持扫描枪");
        CodeScanner cs = null;
        if ("".equals(handScanner)) {
            return false;
        }
        if (receiver != null) {
            // 没有手持条码扫描枪的配置则不继续配置
            if (handScanner == null) {
                return false;
            }
            // The String form is replaced in the shared config by the scanner built from it, so
            // later calls reuse the same instance.
            if (handScanner instanceof String) {
                cs = new CodeScannerImpl((String) handScanner);
                FixedCodeScannerConfig.put("手持扫描枪", cs);
            }
        }
        // With a null receiver a String entry is never converted, so cs stays null and unlinking
        // does nothing until a scanner exists.
        if (handScanner instanceof CodeScanner) {
            cs = (CodeScanner) handScanner;
        }
        if (cs != null) {
            cs.setCodeReceiver(receiver);
        }
        return true;
    }

    /**
     * 将无线扫描枪连接从传来的接收器中移除
     * 
     * @param receiver
     *            输入码接收器
     */
    public static void removeWirelessScannerLinkTo(BarCodeReceiver receiver) {
        // Linking null detaches whichever receiver is current, not specifically the one passed in;
        // any exception is swallowed.
        try {
            linkWirelessScannerTo(null);
        } catch (Exception e) {
        }
    }

    /**
     * The owner window is owner itself when it is a window, otherwise its window ancestor;
     * non-component messages are shown in a JLabel via String.valueOf.
     */
    public static Window showMessageWindow(Component owner, Object message) {
        Window ownerWindow = (owner instanceof Window) ? (Window) owner
                : SwingUtilities.getWindowAncestor(owner);
        final Component messageComp = (message instanceof Component) ? (Component) message
                : new JLabel(String.valueOf(message));
        return showMessageWindow(ownerWindow, owner, messageComp);
    }

    public static Window showMessageWindow(Window ownerWindow, Component trigger, final Component message) {
        // Scans owned windows from the last one back and takes the first visible one that is not
        // exactly a JWindow, so the message floats above an open dialog rather than above an
        // earlier message window.
        Window[] childWindows = ownerWindow.getOwnedWindows();
        for (int i = childWindows.length - 1; i >= 0; i--) {
            if (childWindows[i].isVisible()) {
                if (childWindows[i].getClass() == JWindow.class) {
                    continue;
                }
                ownerWindow = childWindows[i];
                break;
            }
        }

        final JWindow messageWindow = new JWindow(ownerWindow);
        // Escape closes the window; getKeyChar is compared with VK_ESCAPE, whose value equals the
        // escape character.
        messageWindow.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
                    messageWindow.dispose();
                }
            }
        });

        // A double click closes the window. Dragging moves it by the pointer's offset from the
        // press point, which mousePressed records before any drag event arrives.
        MouseInputAdapter mia = new MouseInputAdapter() {

            private Point locationOnPressed;

            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() > 1) {
                    messageWindow.dispose();
                }
            }

            public void mouseDragged(MouseEvent e) {
                Point loc = messageWindow.getLocation();
                loc.translate(e.getX() - locationOnPressed.x, e.getY()
                        - locationOnPressed.y);
                messageWindow.setLocation(loc);
            }

            public void mousePressed(MouseEvent e) {
                locationOnPressed = e.getPoint();
            }

        };

        messageWindow.addMouseListener(mia);
        messageWindow.addMouseMotionListener(mia);

        messageWindow.getContentPane().add(message);
        // pack comes first because the placement below uses the window's packed width.
        messageWindow.pack();
        Point loc;
        try {
            // The window is centered under the trigger; for example, a trigger 200 wide and a
            // window 120 wide gives an x offset of 40.
            loc = trigger.getLocationOnScreen();
            loc.x += (trigger.getWidth() - messageWindow.getWidth()) / 2;
            loc.y += trigger.getHeight();
        } catch (IllegalComponentStateException e) {
            loc = ownerWindow.getLocation();
            loc.x += (ownerWindow.getWidth() - messageWindow.getWidth()) / 2;
            loc.y += 4;
        }
        messageWindow.setLocation(loc);
        messageWindow.setVisible(true);

        return messageWindow;
    }

    /**
     * 检测传来的列主容器mpr的限定索引列的值是否在值列表中
     * 
     * @param mpr
     *            列主容器
     * @param indexRows
     *            限定行的索引
     * @param indexColumn
     *            限定值的所在列的索引
     * @param valueCollection
     *            值列表
     * @return true在其中false即不在
     */
    public static boolean isCellsValueIn(MainPaneRoot mpr, int indexRows[],
            int indexColumn, Object... valueCollection) {
        // True only when every listed row's value equals one of the given values; checking stops
        // at the first miss. An empty row list gives true.
        boolean in = true;
        RWTableModel tm = mpr.getMainTableModel();
        for (int i = 0; i < indexRows.length; i++) {
            int row = indexRows[i];
            Object value = tm.getValueAt(row, indexColumn);
            int j;
            for (j = valueCollection.length - 1; j >= 0; j--) {
                if (value.equals(valueCollection[j])) {
                    break;
                }
            }
            if (j < 0) {
                in = false;
                break;
            }
        }
        return in;
    }

    /**
     * 将传来的列主容器中的指定所有行中列标识为field的列上的字段值返回列表
     * 
     * @param mpr
     *            列主容器
     * @param indexRows
     *            要读取字段值的行
     * @param field
     *            字段标识
     * @return 列字段的值
     */
    public static Object[] getFieldValueOfRows(MainPaneRoot mpr,
            int[] indexRows, String field) {
        // Result positions follow indexRows, so fieldsValue[i] belongs to row indexRows[i].
        Object[] fieldsValue = new Object[indexRows.length];
        for (int i = indexRows.length - 1; i >= 0; i--) {
            fieldsValue[i] = mpr.getValueAt(indexRows[i], field);
        }

        return fieldsValue;
    }

    /**
     * 返回传来的所有行的字段值
     * 
     * @param mpr
     *            数据容器面板
     * @param indexRows
     *            要获取字段的行
     * @param field
     *            字段标识
     * @return 字段值
     */
    public static String[] getStringFieldValueOfRows(MainPaneRoot mpr,
            int[] indexRows, String field) {
        // Same as getFieldValueOfRows, using the pane's string form of each value.
        String[] fieldsValue = new String[indexRows.length];
        for (int i = indexRows.length - 1; i >= 0; i--) {
            fieldsValue[i] = mpr.getStringValueAt(indexRows[i], field);
        }

        return fieldsValue;
    }

    /**
     * 该方法将传来的某个是否类按钮跟其它组件绑定，比如：A=['是','否']，当A选中'是'时另外一些组件启用否则相反<br>
     * 实现原理：A的ItemStateChanged事件发生时，这些传来的组件inputs的enabled属性均等于A是否选中<br>
     * 
     * @param yesOrNoButton
     *            是否按钮
     * @param inputs
     *            监听值是否按钮状态改变的组件
     */
    public static void enableSameEnabledStateForYesOrNoButton(
            AbstractButton yesOrNoButton, final Component[] inputs) {
        // Every state change copies the button's selected flag onto all inputs and their labels.
        // The immediate pass below makes the inputs match the current state before any event.
        yesOrNoButton.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                boolean enabled = ((AbstractButton) e.getSource()).isSelected();
                for (int i = 0; i < inputs.length; i++) {
                    setInputComponentEnabled(inputs[i], enabled);
                }
            }
        });

        // 初始化不能忘记配置！！！
        boolean enabled = yesOrNoButton.isSelected();
        for (int i = 0; i < inputs.length; i++) {
            setInputComponentEnabled(inputs[i], enabled);
        }
    }

    /**
     * 设置输入组件的可用状态为b，其前面的标签也一并设置
     * 
     * @param c
     *            要设置输入属性的组件
     * @param b
     *            true即为可用
     */
    public static final void setInputComponentEnabled(Component c, boolean b) {

        // The label is taken to be the component just before c in its parent and is changed only
        // if it is a JLabel. The loop stops at index 1, so a first child has no label.
        Container parent = c.getParent();
        c.setEnabled(b);

        if (parent != null) {
            for (int i = parent.getComponentCount() - 1; i >= 1; i--) {
                if (parent.getComponent(i) == c) {
                    Component label = parent.getComponent(i - 1);
                    if (label instanceof JLabel)
                        label.setEnabled(b);
                    break;
                }
            }
        }
    }

    /**
     * Sends warehouse code, location and appendable count to the base business catalog, operation
     * 9. The warehouse code goes under the key "ckmc". Success and failure are both reported in a
     * dialog.
     */
    public static void updateKzjrksOfKwjbxx(Component parentComponent,
            Object ckdm, String kwbh, String kzjrks) {
        Map d = new HashMap();
        d.put("ckmc", ckdm);
        d.put("kwbh", kwbh);
        d.put("kzjrks", kzjrks);
        ObjectFromServlet ofs = SecureAccesser.commitRequest(
                Catalog.YEWU_BASE, 9, d);
        if (ofs.isSuccess()) {
            ZCFixPanel.showMessageDialog(parentComponent, "成功更新入库库位"+kwbh+"上的下次可追加入库数");
        } else {
            ZCFixPanel.showMessageDialog(parentComponent, "更新入库库位" + kwbh
                    + "上的可追加入库数时\n" + ofs.getReturnedValue(),JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Reads one configuration value through the cached system properties; the server answers null
     * when the item is missing or its value is NULL.
     */
    public static String getConfig(String id_config) {
        return (String) SysPropertyImpl.getProperty(
                SysProperty.P_SYS_CONFIG, id_config);
    }

    /**
     * 从表table中获取满足filter条件的记录的字段field的值，没有记录时返回空串，请求失败时返回null
     * 
     * @param parent
     *            逻辑所在的组件
     * @param filter
     *            不一定是主键，但是filter应只查询出一条或没有记录
     * @param table
     * @param field
     * @return 检测出的单表字段值
     */
    public static String getFieldValue(Component parent, String field,
            String table, String filter) {
        // The three texts are joined verbatim into a select. Only the first row's first column is
        // returned as a String, "" when no row matches, or null when the request fails.
        String sql = "SELECT " + field + " FROM " + table + " WHERE " + filter;
        ObjectFromServlet ofs = SecureAccesser.commitRequest(
                MainPaneRoot.SQL_SERVICE, 1, sql);
        if (SecureAccesser.isSuccess(ofs, parent)) {
            Vector data = (Vector) ofs.getReturnedValue();
            if (data.size() > 0) {
                return (String) ((Vector) data.get(0)).get(0);
            } else {
                return "";
            }
        } else {
            return null;
        }
    }

    /**
     * 从编码和名称以'|'拼合而成的字符串中取出编码
     * 
     * @param codeAndName
     *            要从中提取编码名的编码和名称组合而成的字符串
     * @return 编码，没有分隔符时返回原字符串
     */
    public static String getCode(String codeAndName) {

        // The separator must come after at least one character: "01|Steel" gives "01", while
        // "|Steel" comes back unchanged.
        int indexSeparatorOfCodeAndName = codeAndName.indexOf('|');
        if (indexSeparatorOfCodeAndName > 0) {
            return codeAndName.substring(0, indexSeparatorOfCodeAndName);
        } else {
            return codeAndName;
        }

    }

    /**
     * 执行sql并返回sql的对应的结果dataVector对象<br>
     * 
     * @return sql对应的结果集
     */
    public static Vector getSqlResult(String sql) {
        return getSqlResult(sql, null);
    }

    public static Vector getSqlResult(String sql, Object parametersValue) {
        // SQL service operation 1 receives the statement with its parameters and returns rows as a
        // Vector of row Vectors, or null on failure.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(
                MainPaneRoot.SQL_SERVICE, 1,
                new Object[] { sql, parametersValue });
        if (SecureAccesser.isSuccess(ofs, null)) {
            return (Vector) ofs.getReturnedValue();
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static List<Map> getMappedResultSet(String sql, Object parametersValue) {
        // Operation 7 returns each row as a Map; null on failure.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(
                MainPaneRoot.SQL_SERVICE, 7,
                new Object[] { sql, parametersValue });
        if (SecureAccesser.isSuccess(ofs, null)) {
            return (List) ofs.getReturnedValue();
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static List<Map> getMappedResultSetFromERP(String sql, Object parametersValue) {
        // The same list-of-maps query, sent to the interface catalog (operation 9) rather than the
        // local SQL service.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, 9,
                new Object[] { sql, parametersValue });
        if (SecureAccesser.isSuccess(ofs, null)) {
            return (List) ofs.getReturnedValue();
        } else {
            return null;
        }
    }

    public static Vector getResultSetFromERP(String sql, Object parametersValue) {
        // Interface catalog, operation 10: rows as a Vector; null on failure.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, 10,
                new Object[] { sql, parametersValue });
        if (SecureAccesser.isSuccess(ofs, null)) {
            return (Vector) ofs.getReturnedValue();
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static Map getSingleRow(String sql, Object parametersValue) {
        // Operation 3 returns a single row as a Map. Unlike the neighbouring wrappers, failure
        // throws with the server's message rather than returning null.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(
                MainPaneRoot.SQL_SERVICE,
                3, new Object[] { sql,
                        parametersValue });
        if (SecureAccesser.isSuccess(ofs, null)) {
            return (Map) ofs.getReturnedValue();
        } else {
            throw new RuntimeException((String) ofs.getReturnedValue());
        }
    }

    @SuppressWarnings("unchecked")
    public static Vector getSingleColumn(String sql, Object parametersValue) {
        // Operation 4 returns one column's values as a Vector; null on failure.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(
                MainPaneRoot.SQL_SERVICE,
                4, new Object[] {
                        sql, parametersValue });
        if (SecureAccesser.isSuccess(ofs, null)) {
            return (Vector) ofs.getReturnedValue();
        } else {
            return null;
        }
    }

    public static String getSingleField(String sql, Object parametersValue) {
        // Operation 5 returns one value as a String; null on failure, so callers cannot tell a
        // failure from a NULL value.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(
                MainPaneRoot.SQL_SERVICE,
                5, new Object[] {
                        sql, parametersValue });
        if (SecureAccesser.isSuccess(ofs, null)) {
            return (String) ofs.getReturnedValue();
        } else {
            return null;
        }
    }

    public static boolean checkHasAnyRecord(String sql, Object parametersValue) {
        // Operation 6 answers whether the query finds any row.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(
                MainPaneRoot.SQL_SERVICE,
                6, new Object[] {
                        sql, parametersValue });
        if (SecureAccesser.isSuccess(ofs, null)) {
            return (Boolean) ofs.getReturnedValue();
        } else {
            // 检测失败不能当作没有记录，所以抛出异常
            throw new RuntimeException(ofs.getReturnedValue().toString());
        }
    }

    public static void setCkbhColumnCellRenderer(MainPaneRoot mpr,
            String columnIdentifer) {
        // The renderer shows warehouse names for stored codes; with zero or one warehouse
        // configured the column is also hidden.
        ComboItem[] cks = (ComboItem[]) SysPropertyImpl
                .getProperty(SysProperty.P_RKCK);
        // 只有一个仓库时无须显示仓库列
        if (cks.length <= 1) {
            mpr.setColumnRenderer(columnIdentifer, new ZCRenderer(cks));
            mpr.hideColumn(columnIdentifer);
        } else {
            mpr.setColumnRenderer(columnIdentifer, new ZCRenderer(cks));
        }
    }

    public static String getMaterialTypeFilterOfMe() {
        // Uses the default column name wzlb.
        return getMaterialTypeFilterOfMe("wzlb");
    }

    /**
     * 获取当前用户可管理的物资类别的过滤表达式，直接从用户信息中获取
     * 
     * @return
     */
    public static String getMaterialTypeFilterOfMe(String typeColumn) {
        // Starts from an empty filter, so the result is either "col IN(...)" from the user's qxdh
        // list or "" when that list is empty.
        return appendBglbFilter("", typeColumn);
    }
    
    /**
     * 如果不是管理员账户，则增加登记人过滤
     * @param initialFilter 要增加的过滤前缀
     * @param field 添加过滤时的字段名
     * @return 添加过滤的结果
     */
    public static String appendYhmFilter(CharSequence initialFilter,String field){
        // No filter is added when jbjs is null, empty or "1". Otherwise, with field "djr", user
        // "u1" and filter "zt='1'", the result is "zt='1' AND djr='u1'". A StringBuffer argument
        // is extended in place as well as returned; other CharSequence types stay unchanged.
        UserInfoData user = PurviewManager.single.getUser();
        String js = user.getString("jbjs");
        if (js == null || js.length() == 0 || "1".equals(js)) {
            return (initialFilter != null) ? initialFilter.toString() : "";
        }
        if(initialFilter==null){
            initialFilter = "";
        }
        String currentUser = user.getYhm();
        if(initialFilter instanceof StringBuffer){
            StringBuffer sb = (StringBuffer) initialFilter;
            if(sb.length()>0){
                sb.append(" AND ");
            }
            sb.append(field).append("='").append(currentUser).append("'");
            return sb.toString();
        }else{
            String userFilter = new StringBuilder(String.valueOf(field)).append("='").append(currentUser).append("'").toString();
            return initialFilter.length()>0?initialFilter+" AND "+userFilter:userFilter;
        }
    }

    public static String appendBglbFilter(CharSequence raw, String field) {
        UserInfoData user = PurviewManager.single.getUser();
        // Restricts by the comma-separated qxdh value of the current user.
        return appendMultiValueFilter(null, user.getString("qxdh"), raw, field).toString();
    }
    
    /**
     * 根据用户账户信息，追加对仓库限定条件
     */
    public static String appendBgckFilter(CharSequence raw, String field) {
        UserInfoData user = PurviewManager.single.getUser();
        // Same rule, using the user's bgck warehouse list.
        return appendMultiValueFilter(null, user.getString("bgck"), raw, field).toString();
    }

    public static String appendZlztFilter(CharSequence raw,String field){
        // Reads the quality-state list from UserInfoData.single rather than from PurviewManager.
        String 限定状态 = UserInfoData.single.getString("zlzt");
        return appendMultiValueFilter(null,限定状态,raw, field).toString();
    }
    
    /**
     * 根据逗号分隔的多值列表， 在raw的基础上增加in的过滤
     * 
     * @param buffer
     *            用于拼接结果的缓冲，为null时新建
     * @param valueList
     *            以","分隔的多值
     * @param raw
     *            原来的过滤表达式
     * @param field
     * @return
     */
    public static CharSequence appendMultiValueFilter(StringBuffer buffer,
            String valueList, CharSequence raw, String field){
        // With an empty list, raw is returned as-is (or "" for null) and buffer is not touched.
        int length = valueList != null ? valueList.length() : 0;
        if (length == 0) {
            return raw != null ? raw : "";
        }

        if (buffer == null) {
            buffer = new StringBuffer();
        }
        
        // Output goes after any content buffer already holds. For example, list "A,B", raw "x=1"
        // and field "wzlb" give "x=1 AND wzlb IN('A','B')".
        if (raw != null && raw.length() > 0) {
            buffer.append(raw).append(" AND ");
        }
        buffer.append(field).append(" IN(");

        // StringTokenizer skips empty tokens, so "A,,B" quotes only A and B. The trailing comma is
        // then overwritten with the closing parenthesis.
        StringTokenizer bglbTokens = new StringTokenizer(valueList, ",");
        while (bglbTokens.hasMoreTokens()) {
            buffer.append("'").append(bglbTokens.nextToken()).append("'").append(",");
        }
        buffer.setCharAt(buffer.length() - 1, ')');

        return buffer;
    }
    
    /**
     * 比较两个可能为null的值是否相等
     * @param a 值1
     * @param b 值2
     * @return 是否相等
     */
    public static boolean isObjectEqual(Object a,Object b){
        // Two nulls are equal; a null never equals a non-null.
        return (a==b)||(a!=null&&a.equals(b));
    }

    /**
     * When b is null the same array a is returned, not a copy.
     */
    public static Object[] concatObjectArray(Object[] a, Object[] b) {
        if (b == null) {    // as in the 001 copy, which barCodePane was written against
            return a;
        }
        Object[] ret = new Object[a.length + b.length];
        System.arraycopy(a, 0, ret, 0, a.length);
        System.arraycopy(b, 0, ret, a.length, b.length);

        return ret;
    }

    /**
     * 将传来的存量信息在HTML中表示出来
     * @param cell
     * @param fieldList
     * @return
     */
    @SuppressWarnings("unchecked")
    public static String getHTMLTableOfCellInvetory(StockCell cell, String fieldList) {
        // Returns null when the cell has no stock rows. Each row must be a list with at least as
        // many entries as fieldList has names, in that order.
        List fieldsValue = cell.getKcxx();
        if (fieldsValue == null || fieldsValue.size() < 1) {
            return null;
        }
        StringBuffer kcxx = new StringBuffer("<TABLE border=1>");
        // KCXX的Header
        kcxx.append("<TR>");
        StringTokenizer st = new StringTokenizer(fieldList, ",");

        // n is counted before any token is consumed, because countTokens counts only the tokens
        // still remaining.
        int n = st.countTokens();
        int qualityColumn = -1;
        for (int j = 0; j < n; j++) {
            String fieldName = st.nextToken();
            kcxx.append("<TH>").append(ClientUtil.getString(fieldName)).append("</TH>");
            if (fieldName.equals("zlzt")) {
                qualityColumn = j;
            }
        }
        kcxx.append("</TR>");
        ZCRenderer rdrZlzt = null;
        if (qualityColumn >= 0) {
            rdrZlzt = ObjectFactory.createZlztRenderer();
        }
        for (int i = 0; i < fieldsValue.size(); i++) {
            List row = (List) fieldsValue.get(i);
            // 如果有质量状态则其结果将会按不同的颜色显现
            if (qualityColumn >= 0) {
                // The row colour comes from the zlzt value: "0" red, "1" yellow on a black
                // background, "2" green, anything else black. The cell itself shows the renderer's
                // display text.
                String fg = "black";
                Object fieldValue = row.get(qualityColumn);
                if ("0".equals(fieldValue)) {
                    fg = "red";
                } else if ("1".equals(fieldValue)) {
                    fg = "yellow";
                } else if ("2".equals(fieldValue)) {
                    fg = "green";
                }
                kcxx.append("<TR color=").append(fg);
                if (fg == "yellow") {
                    kcxx.append(" bgcolor=black>");
                } else {
                    kcxx.append('>');
                }
            } else {
                kcxx.append("<TR>");
            }

            for (int j = 0; j < n; j++) {
                Object fieldValue = row.get(j);
                kcxx.append("<TD>");
                // 质量状态数字要转为名称
                if (qualityColumn == j) {
                    kcxx.append(rdrZlzt.getShow(fieldValue));
                } else {
                    kcxx.append(fieldValue);
                }
                kcxx.append("</TD>");
            }

            kcxx.append("</TR>");
        }
        kcxx.append("</TABLE>");
        return kcxx.toString();
    }

    /**
     * 添加行，已有相同标识的行时将其后一列的数量累加到已有行上
     * @param kcxx
     * @param item
     * @param idIndex
     * @return 是否作为新行添加
     */
    @SuppressWarnings("unchecked")
    public static boolean addNoDuplicatedItem(List kcxx, List item, int idIndex){
        // Searches from the end for a row with the same id. On a match the BigDecimal in column
        // idIndex+1 is added into that row and item is dropped; for example, existing [A, 5] plus
        // item [A, 3] becomes [A, 8] and the method returns false.
        boolean found = false;
        for (int i = kcxx.size() - 1; i >= 0; i--) {
            List row = (List) kcxx.get(i);
            if (row.get(idIndex).equals(item.get(idIndex))) {
                BigDecimal newSum = ((BigDecimal) item.get(idIndex + 1))
                        .add((BigDecimal) row.get(idIndex + 1));
                row.set(idIndex + 1, newSum);
                found = true;
                break;
            }
        }
        if (!found) {
            kcxx.add(item);
        }
        return !found;
    }

    public static boolean isValidSalverNo(String no) {
        // With no configured pattern every number is accepted. The number is upper-cased before a
        // whole-string match, so the pattern must describe the upper-case form.
        String noRegex = ClientUtil.getConfig("srkz.tpbh.regex");
        if (noRegex == null || noRegex.length() == 0) {
            return true;
        } else {
            return no.toUpperCase().matches(noRegex);
        }
    }

    /**
     * 打印列主面板某一行的数据，根据报表标题对应的模板来打印，如果没有模板则会报错<br>
     * 同时如果对于该行的明细可以按目前的约定来获取，也可以打印出来
     * @param mpr
     *            列主容器
     * @param row
     *            要打印的行索引
     */
    public static void printOneRowDataWithModel(MainPaneRoot mpr, int row) {

        // 加载模板
        String modelName = mpr.getReportTitle();
        // The template is looked up by the pane's report title, so the title and the template name
        // must agree.
        TicketModel tm = getTicketModel(modelName);
        if (tm == null) {
            ZCFixPanel.showMessageDialog(mpr, "未定义打印模板 "+modelName);
            return;
        }
        // 报表标题作为打印任务名称
        tm.setPrintJobName(mpr.getReportTitle());

        printOneRowDataWithModel(mpr, row, tm);
    }
    
    /**
     * 用传来的模板打印列主面板某一行的数据<br>
     * 同时如果对于该行的明细可以按目前的约定来获取，也可以打印出来
     * @param mpr
     *            列主容器
     * @param row
     *            要打印的行索引
     * @param tm
     *            打印模板
     */
    @SuppressWarnings("unchecked")
    public static void printOneRowDataWithModel(MainPaneRoot mpr, int row, TicketModel tm) {
        // 加载对应的表格的字段名和数据，首先要从表格的列上把数据传过来
        TableColumnModel model = mpr.getMainTable().getColumnModel();
        // Each visible main-table column is sent to the template under its header caption, with
        // the row's display value. Template text fields must therefore be named after the column
        // captions.
        for (int columnIndex = model.getColumnCount() - 1; columnIndex >= 0; columnIndex--) {
            TableColumn tc = model.getColumn(columnIndex);
            String columnName = tc.getHeaderValue().toString(); // 列标题
            String fieldName = tc.getIdentifier().toString(); // 字段名称
            tm.setTextData(columnName, mpr.getShowValueAt(row, fieldName));
        }

        // 如果是单据，要能把明细的数据也一并读入
        if (mpr instanceof MainDetailPane) {
            // A VoucherPane may fill the detail data itself; when fillModelData returns true the
            // generic detail loading is skipped.
            boolean pass = false;
            if(mpr instanceof VoucherPane){
                pass = ((VoucherPane) mpr).fillModelData(tm, row);
            }
            if (!pass) {
                // Detail rows come from the detail pane as it is currently shown, so printing
                // stops when more than one main row is selected.
                if (mpr.getMainTable().getSelectedRowCount() > 1) {
                    ZCFixPanel.showMessageDialog(mpr, "不支持多单据同时打印");
                    return;
                }
                MainPaneRoot mx = ((MainDetailPane) mpr).getMx();
                if (mx != null) {

                    model = mx.getMainTable().getColumnModel();
                    int rowCount = mx.getMainTable().getRowCount();
                    for (int columnIndex = model.getColumnCount() - 1; columnIndex >= 0; columnIndex--) {
                        TableColumn tc = model.getColumn(columnIndex);
                        String columnName = tc.getHeaderValue().toString(); // 列标题
                        // Only template columns matching a detail header caption are filled, each
                        // with one value per detail row in table order.
                        if (tm.existColumnObject(columnName)) {
                            String fieldName = tc.getIdentifier().toString(); // 字段名称
                            for (int detailRow = 0; detailRow < rowCount; detailRow++) {
                                tm.addColumnValue(columnName, mx.getShowValueAt(
                                        detailRow, fieldName));
                            }
                        }// 模板中没有的列不设置
                    }
                }
            }
        }

        // The pane receives the print-completed callback only when it implements that interface
        // itself.
        PrintJobExecutedOkCallback callbackListener = mpr instanceof PrintJobExecutedOkCallback ? (PrintJobExecutedOkCallback) mpr
                : null;
        // 打印数据已经加载好了
        PrintPreview pp = new PrintPreview(mpr, tm, callbackListener);
        pp.show();
    }

    /**
     * 取出定义的报表模板
     * @param modelName
     *            报表模板名称
     * @return 报表模板可能为null
     */
    public static TicketModel getTicketModel(String modelName) {
        // Returns null when the request fails, which is how the caller detects an undefined
        // template.
        TicketModel tm = null;
        ObjectFromServlet ofs = SecureAccesser.commitRequest(
                Catalog.YEWU_SYS, Constant.OPR_GET_TICKET_MODEL,
                modelName);
        if (SecureAccesser.isSuccess(ofs, null)) {
            tm = (TicketModel) ofs.getReturnedValue();
        }
        return tm;
    }

    /**
     * Same request pattern in the system catalog, returning a report model or null.
     */
    public static ReportModel getReportModel(DB db, String modelName) {
        ReportModel rm = null;
        ObjectFromServlet ofs = SecureAccesser.commitRequest(
                Catalog.YEWU_SYS, Constant.OPR_GET_REPORT_MODEL,
                modelName);
        if (SecureAccesser.isSuccess(ofs, null)) {
            rm = (ReportModel) ofs.getReturnedValue();
        }
        return rm;
    }

    /**
     * 根据传来的数量的JTextField和包装量的JTextField建立件和散数的自动计算<br>
     * 当Bzl改变时则自动计算散数和件数，当Sl改变时自动计算件数和散数
     * 
     * @param bzl
     *            包装量JTextField，包装量为空表示不需要包装
     * @param remainder
     *            散数JTextField
     * @param sl
     *            数量JTextField不可为null
     * @param js
     *            件数JTextField
     */
    public static void autoSetPackages(JTextField bzl, JTextField remainder,
            JTextField sl, JTextField js) {
        // One listener watches the accessible contexts of both the pack-size and quantity fields.
        // calculate runs once at the end so the piece and remainder fields reflect the current
        // values straight away.
        PackagesAutoSetLnr lnr = new PackagesAutoSetLnr();
        lnr.txtJzl = bzl;
        lnr.txtJs = js;
        lnr.txtSl = sl;
        lnr.txtRemainder = remainder;

        bzl.getAccessibleContext().addPropertyChangeListener(lnr);
        sl.getAccessibleContext().addPropertyChangeListener(lnr);

        lnr.calculate();
    }

    /**
     * 根据传来的JTextField实现件数和散数的自动计算<Br>
     * 当散数或件数改变时，自动设置数量<br>
     * 
     * @param bzl
     *            包装量
     * @param remainder
     *            散数
     * @param js
     *            件数
     * @param sl
     *            数量
     */
    public static void autoSetQuanlity(JTextField bzl, JTextField remainder,
            JTextField js, JTextField sl) {
        // Watches the remainder and piece fields so the quantity can be derived from them; unlike
        // autoSetPackages, nothing is computed until one of them changes.
        QuantityAutoSetLnr lnr = new QuantityAutoSetLnr();
        lnr.txtJzl = bzl;
        lnr.txtJs = js;
        lnr.txtSl = sl;
        lnr.txtRemainder = remainder;

        remainder.getAccessibleContext().addPropertyChangeListener(lnr);
        js.getAccessibleContext().addPropertyChangeListener(lnr);

    }

    public static boolean isNull(Object one) {
        // Only null and the empty string count; " " does not.
        return one == null || one.equals("");
    }

    /**
     * 将一个数变为字符串，小数位数超过scale时四舍五入到scale位，并去掉末尾的0<br>
     * 
     * @param d
     *            数字
     * @param scale
     *            结果要求保留的小数位数
     * @return
     */
    public static String stringOfDouble(double d, int scale) {
        // Zero returns "0" before the scale is checked. A negative scale returns "".
        if (d == 0) {
            return "0";
        }
        if (scale < 0) {
            return "";
        }

        // new BigDecimal(double) keeps the exact binary value, so for example 1.1 has a long
        // scale. It is rounded half-up to 3 places as "1.100", and the loop below trims that to
        // "1.1".
        BigDecimal value = new BigDecimal(d);
        if (value.scale() > scale) {
            value = value.setScale(scale, BigDecimal.ROUND_HALF_UP);
        }
        String ret = value.toString();
        int intIndexDot = ret.indexOf('.');
        if (intIndexDot < 0) {// d的字符串表达本来就是一个整数
            return ret;
        }

        // Strips trailing zeros and then a bare trailing dot, so "2.000" becomes "2" and "2.500"
        // becomes "2.5".
        int index = ret.length() - 1;
        while (index >= intIndexDot) {
            char c = ret.charAt(index);
            if (c == '0') {
                // 末尾是0要去掉
                index--;
                continue;
            } else {
                if (c == '.') {// 去掉所有的0后直至最后的是.也要去掉
                    index--;
                }
                break;
            }
        }

        return (index < ret.length() - 1) ? ret.substring(0, index + 1) : ret;
    }

    /**
     * 根据数量和包装量计算件数，如果包装量是0或者小于零则返回空串
     * 
     * @param sl
     *            数量 >=0
     * @param bzl
     *            包装量 >0
     * @return 根据sl和bzl获得的件数
     */
    public static String getPackages(double sl, double bzl) {
        // With bzl 1 the piece count is the quantity itself. Otherwise the quotient is truncated;
        // for example quantity 25 with pack size 12 gives "2".
        String ret = "";
        if (bzl <= 0) {
            ret = "";
        } else if (bzl != 1) {
            // 件数取整
            ret = Integer.toString((int) (sl / bzl));
        } else {
            // 包装量是一时件数等于数量
            ret = Integer.toString((int) sl);
        }
        return ret;
    }

    /**
     * 根据数量和包装量计算出散数
     * 
     * @param sl
     *            数量
     * @param bzl
     *            包装量
     * @return 根据sl和bzl计算出来的散数
     */
    public static String getRemainder(double sl, double bzl) {
        double v = 0;
        if (!(bzl > 0 && bzl != 1)) {
            // 包装量无效或为一时散数就是0
            v = 0;
        } else {
            // The quantity in whole packs is rounded to 3 decimals before subtracting, to cancel
            // floating-point noise. For example, 0.7 with pack size 0.2 gives 3 packs =
            // 0.6000000000000001, rounded to 0.6, so the remainder is "0.1". Likewise 25 with 12
            // gives "1".
            v = sl - round((int) Math.floor(sl / bzl) * bzl, 3);
            v = round(v, 3);
        }
        return stringOfDouble(v, 3);
    }

    /**
     * 以精度四舍五入
     * 
     * @param value
     * @param precision
     * @return
     */
    public static double round(double value, int precision) {
        // Math.round rounds halves upward, so ties on negative values move toward zero; for
        // example round(1.23456, 3) gives 1.235.
        double multiple = Math.pow(10, precision);
        return Math.round(value * multiple) / multiple;
    }

    /**
     * 移除传来的两个map中相同键并且值也一样的条目<br>
     * 
     * @param nw
     *            当前的修改过的值
     * @param old
     *            原来的值
     * @param ignore
     *            不作比较、不被移除的键
     */
    public static void removeEqualItems(Map nw, Map old, Object... ignore) {
        // Only nw is changed. Keys listed in ignore stay in nw even when equal, and keys present
        // only in nw are never removed.
        Iterator iter = old.keySet().iterator();
        label: while (iter.hasNext()) {
            Object key = iter.next();
            for (int i = 0; i < ignore.length; i++) {
                Object one = ignore[i];
                if (isObjectEqual(one, key)) {
                    continue label;
                }
            }
            if (isObjectEqual(old.get(key), nw.get(key))) {
                nw.remove(key);
            }
        }
    }

    /**
     * 实现含税和未含税单价的自动转化
     * 
     * @param hsToWs
     *            true即是含税转未含税，否则是未含税转含税
     * @param txtWsdj
     *            非含税单价
     * @param txtHsdj
     *            含税单价
     * @param txtShlv
     *            税率
     * @return 计算器
     */
    public static Calculator autoConvertPrice(final boolean hsToWs,
            JTextField txtWsdj, JTextField txtHsdj, JTextField txtShlv) {
        // Taxed to untaxed divides by (rate*0.01+1): a taxed price of 113 at rate 13 gives 100.
        // The other direction multiplies, so 100 at 13 gives 113.
        if (hsToWs) {
            return new Calculator(new JTextField[] { txtHsdj, txtShlv }, txtWsdj, "%0/(%1*0.01+1)");
        } else {
            return new Calculator(new JTextField[] { txtWsdj, txtShlv }, txtHsdj, "%0*(%1*0.01+1)");
        }

    }

    /**
     * 打开某个模块
     * 
     * @param moduleID
     *            模块标志
     * @return
     */
    public static Container openModulePane(String moduleID) {
        // The root frame set for JOptionPane must be the MainPlatform window, otherwise the cast
        // throws ClassCastException.
        MainPlatform mainFrame = (MainPlatform) JOptionPane.getRootFrame();
        return mainFrame.openModulePane(moduleID);
    }

    /**
     * 获取已打开过的模块面板
     * 
     * @param moduleID
     *            模块标志
     * @return
     */
    public static Container getModulePane(String moduleID) {
        // Same cast requirement as openModulePane; only panes already opened are returned.
        MainPlatform mainFrame = (MainPlatform) JOptionPane.getRootFrame();
        return mainFrame.getModulePane(moduleID);
    }

    /**
     * 该类主要封装开窗界面的所必须的实现的接口
     */
    public interface RecordChooseListener extends com.ralvolor.wms.gui.TableRecordChooseListener {
        /**
         * @return 数据存储界面，通常包括查询编辑和存储的面板
         */
        public MainPaneRoot getDataStorePane();

        /**
         * @return 返回查询面板
         */
        public QueryPane createQueryPane();

        /**
         * 当有值被选择了
         * 
         * @param record
         *            选择数据
         */

        public void notifyRecordHasChoosed(Map record);

        /** 在选取窗口的表中选中了记录（可多选）；未另行实现时按单条记录通知 */
        default void notifyRecordHasChoosed(JTable sourceTable, int row, Map record) {
            // The table and row are dropped, so implementers that override only the one-argument
            // form still get notified.
            notifyRecordHasChoosed(record);
        }
    }

    /**
     * 对某个按钮或文本框绑定弹出链接
     * 
     * @param trigger
     *            触发该对话框弹出的组件
     * @param mcl
     *            弹出对话框监听器
     */
    public static void showRecordChooseDialog(JComponent trigger,
            RecordChooseListener mcl) {
        // Buttons open the chooser on action. Text fields open it on Enter and also through a
        // TableClickListener on the mouse. Any other component type is rejected with
        // IllegalArgumentException.
        if (trigger instanceof AbstractButton) {
            ((AbstractButton) trigger)
                    .addActionListener(new RecordChooseSupport(mcl));
        } else if (trigger instanceof JTextField) {
            JTextField txt = (JTextField) trigger;
            final ActionListener lnr = new RecordChooseSupport(mcl);
            txt.addActionListener(lnr);

            txt.addMouseListener(new TableClickListener(lnr));
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * 当汉字输入控件失去焦点后，自动将输入的字符串中的汉字转为助记码
     * 
     * @param txtHanziInput
     *            汉字输入控件
     * @param txtZjm
     *            助记码控件
     */
    public static void autoSetZjmAfterFocusLost(
            final JTextField txtHanziInput, final JTextField txtZjm) {

        // The text is remembered on focus gain. On a permanent focus loss, nothing happens when
        // the text is unchanged and the mnemonic field already has content.
        FocusAdapter fa = new FocusAdapter() {

            String lastValue = "";

            public void focusGained(FocusEvent fe) {
                lastValue = ((JTextField) fe.getComponent()).getText().trim();
            }

            public void focusLost(FocusEvent fe) {
                // Temporary losses, such as switching to another window, are ignored, so the
                // lookup runs only once the user actually leaves the field.
                if (fe.isTemporary()) {
                    return;
                }

                String newValue = ((JTextField) fe.getComponent()).getText()
                        .trim();
                if (newValue.equals(lastValue) && txtZjm.getDocument().getLength() > 0) {
                    return;
                }
                char[] chars = new char[Math.min(10, newValue.length())];

                char[] zjms = new char[chars.length];
                Arrays.fill(zjms, ' ');

                newValue.getChars(0, chars.length, chars, 0);
                StringBuffer fetchPinyinSql = new StringBuffer(
                        "SELECT hanzi,zjm FROM sys_hanzi_pinyin WHERE hanzi IN(");
                int i;
                for (i = 0; i < chars.length; i++) {
                    char c = chars[i];
                    if (c > '\u00af') {
                        fetchPinyinSql.append('\'').append(c).append('\'');
                        fetchPinyinSql.append(',');
                    } else {
                        // 非汉字原样输出
                        zjms[i] = c;
                    }
                }

                // The query runs only when at least one character was added, and its trailing
                // comma becomes the closing parenthesis.
                if (fetchPinyinSql.charAt(fetchPinyinSql.length() - 1) == ',') {
                    fetchPinyinSql.setCharAt(fetchPinyinSql.length() - 1, ')');
                    List<List> rows = ClientUtil.getSqlResult(fetchPinyinSql
                            .toString());
                    if (rows != null)
                    for (Iterator<List> it = rows.iterator(); it.hasNext();) {
                        List<String> one = it.next();
                        char raw = one.get(0).charAt(0);
                        // Every position holding the looked-up character takes the first letter of
                        // its code, so repeated characters are all filled.
                        for (i = 0; i < chars.length; i++) {
                            char c = chars[i];
                            if (c == raw) {
                                zjms[i] = one.get(1).charAt(0);
                            }
                        }
                    }
                }
                txtZjm.setText(new String(zjms));
            }

        };
        txtHanziInput.addFocusListener(fa);

    }

    /**
     * 移除传来的两个map中相同键对应相同值的条目
     * 
     * @param nw
     * @param old
     */
    @SuppressWarnings("unchecked")
    public static void removeEqualEntries(Map nw, Map old) {
        // Like removeEqualItems without an ignore list. Only nw is changed, and an entry counts as
        // equal even when the key is absent from nw and old's value is null.
        Iterator<Map.Entry> iter = old.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = iter.next();
            Object key = entry.getKey();
            if (isObjectEqual(entry.getValue(),nw.get(key))) {
                nw.remove(key);
            }
        }
    }

    /**
     * 根据某种类型获取对应的ERP抓取数据的SQL，失败时返回null且不报警告窗口
     * 
     * @param sqlType
     *            数据类型
     * @param id
     *            要抓取的数据的单据号
     * @return 抓取数据的基本SQL
     */
    public static String getErpDataFetchSql(String sqlType, String id) {
        // Interface catalog, operation 7, sent as [type, id].
        ObjectFromServlet ofs = SecureAccesser.commitRequest(
                Catalog.YEWU_JKGL, 7, new String[] { sqlType,
                        id });
        if (SecureAccesser.isSuccess(ofs, null)) {
            return (String) ofs.getReturnedValue();
        } else {
            return null;
        }
    }

    /**
     * 审核单据，成功后如有多张选中单据则提供继续审核的选择
     * @param MainPaneRoot voucherPane,该单据对应主界面
     * @param int targetRow,该单据可能存在多个，那个是目标单据
     * @param Object[] requestParameters,请求的访问服务的参数
     * @return boolean,后续依赖访问服务后的结果
     */
    public static boolean beSureToCheckVoucher(MainPaneRoot voucherPane, int targetRow, Object... requestParameters) {
    	// Sends the check request to the pane's own catalog and operation. On success, if the
    	// second parameter is a Map, the pane's target row is refreshed from it.
    	ObjectFromServlet ofs =SecureAccesser.commitRequest(
                voucherPane.getCatalog(), voucherPane.getOpr(), requestParameters);
        if (SecureAccesser.isSuccess(ofs, voucherPane.getMainTable())) {
            
            if (requestParameters!=null&&requestParameters.length>1&&requestParameters[1] instanceof Map) {
                Map d = (Map) requestParameters[1];
                MainPaneHelper.updateRow(voucherPane, d, targetRow);    
            }
            
            List<JButton> options = new ArrayList<JButton>(3);
            
            JButton optionCommand;
            int optionId = 4;
            // A follow-up dialog appears only when the user holds command right 4 and more than
            // one row is selected; otherwise the method returns straight after the request.
            if(voucherPane.hasCommandRight(4) && voucherPane.getMainTable().getSelectedRowCount() > 1){
            	optionCommand = new ZCButton("继续审核下一单据(F)");
            	optionCommand.setActionCommand(Integer.toString(optionId));
            	options.add(optionCommand);
            }
            
            if(options.size()>0){
                optionCommand = new ZCButton("取消(X)");
                optionCommand.setActionCommand(Integer.toString(-1));
                options.add(optionCommand);
                
                ActionListener lnr = new ActionListener() {
                    
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JButton cmd = (JButton) e.getSource();
                        SwingUtilities.getWindowAncestor(cmd).dispose();
                        
                        final int option = Integer.parseInt(cmd.getActionCommand());
                        if(option==4){
                            // 选中下一行，列取第一个可见的列
                            int currentSelectedRow = voucherPane.getSelectedRow();
                            int column = 0;
                            JTable table = voucherPane.getMainTable();
                            TableColumnModel tcm = table.getColumnModel();
                            for(int i=0;i<tcm.getColumnCount();i++){
                                if(tcm.getColumn(i).getWidth()>10){
                                    column = i;
                                    break;
                                }
                            }
                            table.changeSelection(currentSelectedRow,column , true, false);
                        }
                        // Cancel (-1) only closes the dialog. For continue, clickButton runs
                        // through invokeLater, after the dialog is disposed and the selection
                        // change has been processed.
                        if(option>=0)
                        SwingUtilities.invokeLater(new Runnable() {
                            
                            @Override
                            public void run() {
                                voucherPane.clickButton(option);
                            }
                        });
                    }
                };
                JPanel optionsPane = new JPanel(new GridLayout(options.size(),0,20,20));
                for(int i=0;i<options.size();i++){
                    optionCommand = options.get(i);
                    optionsPane.add(optionCommand);
                    optionCommand.addActionListener(lnr);
                }
                optionsPane.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));
                ZCFixPanel.showWithDialog(voucherPane.getMainTable(), "审核后续操作选择", true, optionsPane);
            }
        }
    	// The result reflects only the server request, not the user's choice in the dialog.
    	return ofs.isSuccess();
    }
    
    /**
     * 取消审核单据，与上面相反
     * @param MainPaneRoot voucherPane,该单据对应主界面
     * @param int targetRow,该单据可能存在多个，那个是目标单据
     * @param Object[] requestParameters,请求的访问服务的参数
     * @return boolean,后续依赖访问服务后的结果
     */
    public static boolean beSureToUncheckVoucher(MainPaneRoot voucherPane, int targetRow, Object... requestParameters) {
    	// Same request and row refresh as beSureToCheckVoucher, but without a follow-up dialog;
    	// messages are shown relative to the pane.
    	ObjectFromServlet ofs =SecureAccesser.commitRequest(
                voucherPane.getCatalog(), voucherPane.getOpr(), requestParameters);
        if (SecureAccesser.isSuccess(ofs, voucherPane)) {
            if (requestParameters!=null&&requestParameters.length>1&&requestParameters[1] instanceof Map) {
                Map d = (Map) requestParameters[1];
                MainPaneHelper.updateRow(voucherPane, d, targetRow);
            }
        } 
        return ofs.isSuccess();
    }

    /**
     * 单据打印检测
     * @param voucherPane
     * @param row
     * @param statusField
     * @return 
     */
    public static boolean passPrintCheck(MainPaneRoot voucherPane,int row,String statusField)  {
        // Only a status of exactly "0" blocks printing; null and every other value pass.
        Object status = voucherPane.getValueAt(row, statusField);
        if ("0".equals(status)) {
            ZCFixPanel.showMessageDialog(voucherPane, "要求先审核再打印",JOptionPane.ERROR_MESSAGE);
            return false;
        }                   
        return true;
    }

    /**
     * 获取当前登录账户可查看的客户类型
     * @return 缺省可查看客户类型
     */
    public static int getViewableCustomerType(){
        // Defaults to 1 when the user has no KHLXVIEW permission; otherwise the permission bits
        // are returned unchanged.
        int v = 0x1;
        UserInfoData c = UserInfoData.single;
        Purview p = c.getUserPurview("KHLXVIEW");
        if (p != null) {
            v = p.getQx();
        }
        return v;
    }
    
    /**
     * 获取对客户可见的过滤SQL语句
     * @return SQL表达式
     */
    public static String getViewableCustomerTypeFilter(){
        return getViewableCustomerTypeFilter("khlx");
    }
    
    /**
     * 获取对客户可见的过滤SQL语句
     * @param fieldName 字段名称
     */
    public static String getViewableCustomerTypeFilter(String fieldName){
        // Always includes '0' and adds i for each of the three lowest bits set. For example, qx 5
        // (binary 101) gives khlx IN('0','1','3'), after the trailing "','" is trimmed to "')".
        // Without the permission the result is "1=1".
        UserInfoData c = UserInfoData.single;
        Purview p = c.getUserPurview("KHLXVIEW");
        if (p != null) {
            int v = p.getQx();
            StringBuffer ret = new StringBuffer(fieldName).append(" IN('");
            ret.append(0).append("','");
            for(int i=1;i<=3;i++){
                if((v & 1)==1){
                    ret.append(i).append("','");
                }
                v>>=1;
            }
            ret.setCharAt(ret.length()-2, ')');
            ret.deleteCharAt(ret.length()-1);
            return ret.toString();
        } else{
            return "1=1";
        }
    }

    /**
     * 在filter后追加对客户可见的过滤SQL语句
     * @param field 字段名称
     * @param filter 原来的过滤表达式
     */
    public static String appendViewableCustomerTypeFilter(String field,String filter){
        // Uses unquoted values and five bits. For example, qx 6 (binary 110) gives khlx IN(0,2,3),
        // prefixed by filter and " AND " when filter is not empty. Without the permission, filter
        // is returned as is, possibly null.
        UserInfoData c = UserInfoData.single;
        Purview p = c.getUserPurview("KHLXVIEW");
        if (p != null) {
            int v = p.getQx();
            StringBuffer ret = new StringBuffer();
            if (!isNull(filter)) {
                ret.append(filter).append(" AND ");
            }
            ret.append(field);
            ret.append(" IN(");
            ret.append(0).append(',');
            for(int i=1;i<=5;i++){
                if((v & 1)==1){
                    ret.append(i).append(',');
                }
                v>>=1;
            }
            ret.setCharAt(ret.length()-1, ')');
            return ret.toString();
        } else{
            return filter;
        }
    }

    /**
     * 审核取消时，询问用户反审核的理由
     * @param inputPane
     * @return 理由
     */
    public static String inputCancelReason(MainPaneRoot inputPane,String tip){
        // Blank input asks again; cancelling returns null, which callers can treat as an abandoned
        // cancel.
        String reason= JOptionPane.showInputDialog(inputPane, "请输入取消原因：", inputPane.getReportTitle()+" 取消审核", JOptionPane.QUESTION_MESSAGE );
        if(reason!=null){
            reason = reason.trim();
            if(reason.length()==0){
                reason = inputCancelReason(inputPane,tip);
            }
        }
        return reason;
    }
    
    /**
     * 显示某个组件
     * @param desktop 桌面面板
     * @param modulePane 要显示的组件
     */
    public static void showFrame(JDesktopPane desktop, Container modulePane) {
        // The frame is found by the pane's name. An existing frame just gets the pane as its
        // content; a new one is created, added to the desktop's default layer, size-normalized and
        // given a listener before being shown.
        JInternalFrame frame = TreeSelectionLnr.findFrame(desktop,
                modulePane.getName());
        if (frame == null) {
            frame = TreeSelectionLnr
                    .createFrame(modulePane.getName());
            frame.setContentPane(modulePane);
            WindowManager.tryAddNewWindow(desktop);
            desktop.add(frame, JDesktopPane.DEFAULT_LAYER);
            WindowManager.normalizeSize(frame);
            frame.addInternalFrameListener(new TreeSelectionLnr(desktop));
        } else {
            frame.setContentPane(modulePane);
        }
        WindowManager.showWindow(frame);
    }

    /**
     * 获取可输入物资类别选择集合
     * 
     * @return 物资类别
     */
    public static ComboItem[] getInputableMaterialTypes() {
        // The user's category filter is written on dm, because the server selects categories from
        // wzlb aliased as b with dm unqualified.
        String filter = getMaterialTypeFilterOfMe("dm");
        // 只取没有下级类别的物资类别
        String mandantoryFilter = "NOT EXISTS(SELECT 2 FROM wzlb a WHERE a.gsdl=b.dm)";

        if (!isNull(filter)) {
            mandantoryFilter += " AND " + filter;
        }
        return (ComboItem[]) SysPropertyImpl.getProperty(
                SysProperty.P_WZLB, mandantoryFilter);
    }
    
    /**
     * 获取有效的可输入物资类别
     * @return 物资类别数组
     */
    public static String[] getInputableMaterialTypesName(){
        ComboItem[] all = getInputableMaterialTypes();
        String[] ret = new String[all.length];
        for(int i=0;i<all.length;i++){
            String x = all[i].getName().toString();
            // Keeps the text after the first '|' only when the separator is not the first
            // character.
            int indexSepratorBetweenCodeName = x.indexOf('|');
            if (indexSepratorBetweenCodeName > 0) {
                x = x.substring(indexSepratorBetweenCodeName + 1);
            }
            ret[i] = x;
        }
        return ret;
    }

    public static boolean isValidBatchNo(Component trigger, String ph) {
        // Unlike pallet numbers, batch numbers are matched without upper-casing. A rejection
        // message appears only when a trigger component is given.
        String noRegex = ClientUtil.getConfig("srkz.lpxx.regex");
        if(noRegex==null||noRegex.length()<=0){
            return true;
        } else if(ph.matches(noRegex)){
            return true;
        } else{
            if(trigger!=null)
            ZCFixPanel.showMessageDialog(trigger,ph+" 格式不正确",JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * 获取是否忽略入库的范围校验
     */
    public static boolean ignoreScopeCheck() {
        // Returns true unconditionally.
        return true;
    }

    /**
     * 是否忽略生产日期与供应商的有效期设置一起计算，如果为true则忽略不考虑
     */
    public static boolean ignoreExpiryCheck() {
        // Returns true unconditionally.
        return true;
    }
    
    /**
     * 未实现，总是返回null
     * @param imageIdField 图片编号字段
     * @param imageStoreField 图片字段
     * @param keys 唯一标识那条行的字段数组
     * @param values 唯一标识那条行的字段值数组
     */
    public static byte[] getImageFieldData(String imageIdField,String imageStoreField,String[] keys,Object[] values){
        return null;
    }
    
    /**
     * 
     * @param field 字段标识
     * @param table 表标识
     * @param keys 唯一标识那条行的字段或字段序列
     * @param keysValue 唯一标识那条行的字段值，如果keys是字段序列keysValue是相应序列的字段值序列
     * @return
     */
    public static byte[] getImageFieldData(String field,String table,Object keys,Object keysValue){
        // The server validates the names and binds the key values. The result is null when no row
        // matches; a failed request throws with the server's message.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_SYS, Constant.OPR_IMAGE_FIELD_DATA, new Object[]{field,table,keys,keysValue});
        if(SecureAccesser.isSuccess(ofs,null)){
            return (byte[]) ofs.getReturnedValue();
        }else{
            throw new RuntimeException((String) ofs.getReturnedValue());
        }
    }
    
    /**
     * 从某个系统图片表的某个图片字段将所有数据取出来返回
     * @param imageIdField 所有行的图片数据对应的编号唯一的那个字段，内容不相同
     * @param imageStoreField 所有行的图片字段标识
     * @param table 图片所在的表
     * @param keys 唯一标识图片行的字段，可以是字段序列
     * @param keysValue 唯一标识图片行的字段值，可以是值序列
     * @return 从所有imageStoreField字段中抽取，map的key为imageIdField的值，值为imageStoreField字段值
     */
    @SuppressWarnings("unchecked")
    public static Map<String,byte[]> getImageFieldDataRows(String imageIdField,String imageStoreField,String table,Object keys,Object keysValue){
        // Returns a map from image id to bytes; failure throws with the server's message.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_SYS, Constant.OPR_IMAGE_FIELD_DATA_ROWS, new Object[]{imageIdField,imageStoreField,table,keys,keysValue});
        if(SecureAccesser.isSuccess(ofs,null)){
            return (Map<String, byte[]>) ofs.getReturnedValue();
        }else{
            throw new RuntimeException((String) ofs.getReturnedValue());
        }
    }
    
    /**
     * 自动件散转换
     * 
     * @param tableModel
     * @param indexColumnSl
     * @param indexColumnJs
     * @param indexColumnJzl
     */
    public static void autoConvertJsAndSl(TableModel tableModel,
            final int indexColumnSl, final int indexColumnJs,
            final int indexColumnJzl) {
        // Reacts only to UPDATE events on the quantity or piece column. The pack size defaults to
        // 1 when blank. The cells are read as Strings.
        tableModel.addTableModelListener(new TableModelListener() {

            boolean trigger = false;

            @Override
            public void tableChanged(TableModelEvent e) {
                if (!trigger && e.getType() == TableModelEvent.UPDATE) {
                    int column = e.getColumn();
                    if (column != indexColumnSl && column != indexColumnJs)
                        return;

                    int row = e.getFirstRow();
                    TableModel tm = (TableModel) e.getSource();
                    String jzlStr = (String) tm.getValueAt(row, indexColumnJzl);
                    double jzl;
                    if (ClientUtil.isNull(jzlStr)) {
                        jzl = 1d;
                    } else {
                        jzl = ClientUtil.doubleValue(jzlStr);
                    }

                    String input = (String) tm.getValueAt(row, column);
                    // A quantity edit sets pieces to the truncated quotient, so pack size "12" and
                    // quantity "30" give "2". A piece edit sets quantity to pieces times pack
                    // size, so "3" gives "36". Each write happens only when the value differs,
                    // with trigger set so the resulting event is ignored.
                    if (column == indexColumnSl) {
                        String result = ClientUtil.isNull(input) ? "" : ClientUtil
                                .getPackages(ClientUtil.doubleValue(input), jzl);
                        if (!ClientUtil.isObjectEqual(
                                tm.getValueAt(row, indexColumnJs), result)) {
                            trigger = true;
                            tm.setValueAt(result, row, indexColumnJs);
                            trigger = false;
                        }
                    } else {
                        String result = ClientUtil.isNull(input) ? "" : ClientUtil
                                .stringOfDouble(ClientUtil.doubleValue(input)
                                        * jzl, 3);
                        if (!ClientUtil.isObjectEqual(
                                tm.getValueAt(row, indexColumnSl), result)) {
                            trigger = true;
                            tm.setValueAt(result, row, indexColumnSl);
                            trigger = false;
                        }
                    }
                }
            }
        });
    }
    
    /**
     * 自动计算数量差
     * @param tableModel
     * @param indexColumnA
     * @param indexColumnB
     * @param indexColumnDiff
     */
    public static void autoSetDifference(TableModel tableModel,final int indexColumnA,final int indexColumnB,final int indexColumnDiff){
                // Reacts to UPDATE events on column A or B. When B is "", it is set to A's value
                // and the method returns. The event that this write raises then computes the
                // difference.
                tableModel.addTableModelListener(new TableModelListener() {
                    
                    boolean trigger = false;
                    @Override
                    public void tableChanged(TableModelEvent e) {
                        if(!trigger&&e.getType() == TableModelEvent.UPDATE){
                            int column = e.getColumn();
                            if (column!=indexColumnA&&column!=indexColumnB) return;
                            
                            int row = e.getFirstRow();
                            TableModel tm = (TableModel) e.getSource();
                            BigDecimal a = StringKit.bigDecimalValue(tm.getValueAt(row,indexColumnA)), b;
                            Object columnBCellValue = tm.getValueAt(row,indexColumnB );
                            if("".equals(columnBCellValue)){
                                tm.setValueAt(a.toPlainString(),row, indexColumnB);
                                return;
                            }else{
                                b = StringKit.bigDecimalValue(columnBCellValue);
                            }
                            
                            // When A is less than B, the edited cell and the difference are
                            // cleared. Otherwise the difference is A minus B, for example 10 and 4
                            // give "6". It is left empty when either value is the StringKit.ZERO
                            // instance itself, an identity and not a numeric comparison.
                            if(a.compareTo(b)<0){
                                trigger = true;
                                tm.setValueAt("", row,column);
                                tm.setValueAt("", row,indexColumnDiff);
                                trigger = false;
                            }else{
                                String result = (a==StringKit.ZERO||b==StringKit.ZERO)?"":a.subtract(b).toPlainString();
                                if(!tm.getValueAt(row, indexColumnDiff).equals(result)){
                                    tm.setValueAt(result, row, indexColumnDiff);
                                }
                            }
                        }
                    }
                });
    }

    public static BigDecimal[] calculate(final JTextField txtFrsl,
            final String frslString, BigDecimal bzl) {
        BigDecimal frsl = null, frjs = null, amount = null;
        int[] index = new int[1];
        // searchNumberStr returns the start of a number and stores its end in index[0]; an empty
        // run means the text holds no number.
        int numberStart = StringKit.searchNumberStr(frslString, index, true);
        if (numberStart >= index[0]) {
            ZCFixPanel.showMessageDialog(txtFrsl, "不是有效数字");
            return null;
        }

        // 如果纯粹是算式的话也可以识别，这里封装算法计算
        try {
            // Text made only of digits, parentheses and the characters + to / (which also admits
            // ',', '-' and '.') and '*' is evaluated as an expression. A BigDecimal result is
            // returned as the quantity with no piece count.
            if (frslString.matches("[+-/*()0-9]+")) {
                Number nb = Calculator.calculate(frslString);
                if (nb instanceof BigDecimal) {
                    return new BigDecimal[] { (BigDecimal) nb, null };
                }
            }
        } catch (ParseException ex) {
        }

        if (numberStart == 0) {
            // When text follows the first number, that number is the piece count and the next
            // number, if any, the loose quantity. For example "3x5" with pack size 12 gives 3*12+5
            // = 41, returned as [41, 3]. A lone number is the quantity itself.
            if (index[0] < frslString.length()) {
                frjs = new BigDecimal(frslString.substring(numberStart,
                        index[0]));
                numberStart = StringKit.searchNumberStr(frslString, index,
                        true);
                if (numberStart < index[0]) {
                    frsl = new BigDecimal(frslString.substring(numberStart,
                            index[0]));
                } else {
                    frsl = StringKit.ZERO;
                }
            } else {
                frsl = new BigDecimal(frslString.substring(numberStart,
                        index[0]));
            }
            // 合计转换
            if (bzl != null && frjs != null) {
                amount = frjs.multiply(bzl);
                if (frsl != StringKit.ZERO) {
                    amount = amount.add(frsl);
                }
            } else {
                // With no pack size the piece count is not converted, so the amount is only the
                // loose quantity.
                amount = frsl;
            }

            // 返回数量和件数
            return new BigDecimal[] { amount, frjs };
        } else {
            ZCFixPanel.showMessageDialog(txtFrsl, "输入的字符串前面必须是数字");
            return null;
        }
    }
    
    /**
     * 返回一个表达比例的百分数，最多保留2位小数
     * @param x 分子
     * @param total 分母值
     * @return 百分数字串
     */
    public static String getPercent(int x,int total){
        // Computed in float times 100 with at most two decimals, using the default locale's
        // format; for example 1 of 3 gives "33.33%".
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);
        String result = numberFormat.format((float) x / (float) total * 100);
        return result + "%";
    }

    /**
     * 查找字符串A和B从左数起从哪个位置开始不相同<br>
     * 
     * <pre>
     * 在共同长度内找到第一个不同字符时返回其索引；
     * 如果在此之前遇到相同的左括号（半角或全角），则返回括号后一位的索引（超出共同长度时返回-1）
     * </pre>
     * @param a 字符串a
     * @param b 字符串b
     * @return 第一个不相同的字符索引，-1表示共同长度内都是相同的
     */
    public static int findDiffCharIndex(String a, String b) {
        // "abcd" against "abxd" gives 2. An equal '(' or full-width '（' stops the scan and returns
        // the next index, so "abc(1)" against "abc(2)" gives 4, or -1 when the bracket is the last
        // common character. Equal prefixes such as "ab" and "abc" give -1.
        int lenA = a.length();
        int lenB = b.length();
        int n = Math.min(lenA, lenB);
        int ret = -1;
        int i;

        for (i = 0; i < n; i++) {
            char c = a.charAt(i);
            if (c != b.charAt(i)) {
                ret = i;
                break;
            } else if (c == '(' || c == '（') {
                if (++i < n) {
                    ret = i;
                }
                break;
            }
        }

        return ret;
    }

    /**
     * 设定一组检查框总是只能选择一个
     */
    public static void enableOnlyCheckOne(AbstractButton... chks) {
        // Only SELECTED events act, so the setSelected(false) calls made here raise deselect
        // events that are ignored and do not cascade.
        for (AbstractButton chk : chks) {
            chk.addItemListener(e -> {
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                Object me = e.getSource();
                for (AbstractButton x : chks) {
                    if (x.isSelected() && x != me) {
                        x.setSelected(false);
                    }
                }
            });
        }
    }
}
