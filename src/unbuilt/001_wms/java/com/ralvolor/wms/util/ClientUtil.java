/*
 * Static client-side helpers shared by the screens. They convert cell and text values to numbers
 * and strings and check the current user's permission bits. They build SQL filter text from the
 * logged-in user's UserInfoData fields and send queries and updates to the server through
 * SecureAccesser. They also wire Swing inputs together, print rows through ticket templates and
 * cut codes out of barcodes. Most server helpers follow one path: commitRequest with a catalog and
 * operation code, a check with isSuccess, then the reply cast to the expected type. On failure
 * they return null, except a few that throw RuntimeException with the server's message.
 * Configuration comes from getConfig, and the only shared state is the resource bundle loaded once
 * into res.
 */
package com.ralvolor.wms.util;

import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.TreeSelectionLnr;
import com.usun.frame.client.WindowManager;
import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.gui.MainPlatform;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.gui.VoucherPane;
import com.ralvolor.wms.stock.client.CellStore;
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
import com.solrinix.util.ZCToolKits;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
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
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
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
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * Every member is static, so the class is used only as a namespace and keeps no per-instance
 * state.
 */
public class ClientUtil {

	// 项目资源包
	private static final ResourceBundle res = ResourceLoader.getBundle(
			"resource.Project");

	/**
	 * null and an empty string both give 0, and a Number is truncated by intValue, so 3.9 gives 3.
	 * Any other text goes to Integer.parseInt, which throws NumberFormatException for text such as
	 * "3.5" or " 7".
	 */
	public static int intValue(Object strValue) {
		if (strValue == null) {
			return 0;
		}
		if (strValue instanceof Number) {
			return ((Number) strValue).intValue();
		}
		if (strValue.toString().length() == 0) {
			return 0;
		}
		return Integer.parseInt(strValue.toString());

	}

	/**
	 * null and "" give 0 through isNull, and a Number is converted directly. Other text is parsed,
	 * and a parse failure is swallowed so the result stays 0: "2.5" gives 2.5, "abc" gives 0.
	 */
	public static double doubleValue(Object strValue) {
		if (isNull(strValue)) {
			return 0;
		}
		if (strValue instanceof Number) {
			return ((Number) strValue).doubleValue();
		}
		double value = 0;
		try {
			value = ((strValue instanceof Number) ? ((Number) strValue)
					.doubleValue() : Double.parseDouble(strValue.toString()));
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * 比较两个字符串所表示的数字大小。<br>
	 * 
	 * @return 返回负数表示a代表的数字小于b，返回0表示相等，返回正数表示a代表的数字大于b。
	 */
	public static int compareNumber(String a, String b) {
		return StringKit.compareStringNumber(a, b);
	}

	/**
	 * A null key returns a fixed caption instead of a lookup. A key missing from the bundle
	 * returns "", which getHTMLTableOfCellInvetory treats as "no caption" and replaces with the
	 * field name.
	 */
	public static String getString(String key) {
		if (key == null) {
			return "选出";
		}
		try {
			return res.getString(key);
		} catch (java.util.MissingResourceException ex) {
			return "";
		}
	}

	/**
	 * 返回用户是否具有用户界面指定的模块的某个权限的判断。
	 */
	public static boolean hasCommandRight(String moduleID, int commandID) {
		// 对于空模块，假定拥有全部权限
		if (moduleID.equals("")) {
			// An empty module ID grants every command. moduleID must not be null, because equals
			// is called on it.
			return true;
		}
		Purview pur = PurviewManager.getSingleInstance().getPurview(moduleID);
		if (pur != null) {
			// commandID is treated as a bit mask against the purview's qx value, and any shared
			// bit grants the right. For example, commandID 512 against qx 767 gives 512 & 767 =
			// 512, so the result is true. A module with no purview falls through to false.
			if ((commandID & pur.getQx()) != 0) {
				return true;
			}
		}
		return false;
	}

	// 关联无线扫描枪的数据接收者，目前不做处理
	public static boolean linkWirelessScannerTo(BarCodeReceiver receiver) {
		// The scanner receiver is not stored, so linking always reports success.
		return true;
	}

	public static void removeWirelessScannerLinkTo(BarCodeReceiver receiver) {
		try {
			// Unlinking goes through the same call with a null receiver, and any exception is
			// discarded.
			linkWirelessScannerTo(null);
		} catch (Exception e) {
		}
	}

	/**
	 * 在某个组件下方显示一个消息窗口，按ESC或双击关闭，可拖动
	 * 
	 * @param owner
	 *            定位消息窗体
	 * @param message
	 *            要显示的提示消息，最好为文本
	 */
	public static Window showMessageWindow(Component owner, Object message) {
		// A Window owner is used as is, and other components use their window ancestor. A message
		// that is not a Component is wrapped in a JLabel through String.valueOf, so null shows as
		// the text "null".
		Window ownerWindow = owner instanceof Window ? (Window) owner
				: SwingUtilities.getWindowAncestor(owner);
		Component messageComp = message instanceof Component ? (Component) message
				: new JLabel(String.valueOf(message));
		return showMessageWindow(ownerWindow, owner, messageComp);
	}

	public static Window showMessageWindow(Window ownerWindow,
			Component trigger, Component message) {

		// Scans the owned windows from the last one backwards and re-parents onto the first
		// visible one that is not a plain JWindow. The message then stacks over an open dialog,
		// and earlier message windows are never chosen as the owner.
		Window[] windows = ownerWindow.getOwnedWindows();
		for (int i = windows.length - 1; i >= 0; i--) {
			if (windows[i].isVisible()
					&& windows[i].getClass() != JWindow.class) {
				ownerWindow = windows[i];
				break;
			}
		}
		Point loc;
		final JWindow messageWindow = new JWindow(ownerWindow);

		messageWindow.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// VK_ESCAPE is 27, the same value as the ESC key character, so comparing it with
				// getKeyChar detects the Escape key.
				if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
					messageWindow.dispose();
				}
			}
		});
		MouseInputAdapter mia = new MouseInputAdapter() {
			private Point locationOnPressed;

			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					messageWindow.dispose();
				}
			}

			public void mouseDragged(MouseEvent e) {
				Point loc = messageWindow.getLocation();
				// Moves the window by the cursor's offset from the point recorded in mousePressed.
				// A press always comes before a drag, so locationOnPressed is set by then.
				loc.translate(e.getX() - locationOnPressed.x, e.getY()
						- locationOnPressed.y);
				messageWindow.setLocation(loc);
			}

			public void mousePressed(MouseEvent e) {
				this.locationOnPressed = e.getPoint();
			}
		};
		messageWindow.addMouseListener(mia);
		messageWindow.addMouseMotionListener(mia);
		messageWindow.getContentPane().add(message);
		// pack runs before positioning, so the window's width is known for centering.
		messageWindow.pack();

		// Position this window.
		try {
			// Centers the message horizontally under the trigger. For example, a trigger 200 px
			// wide and a message 120 px wide shift x by 40, and y moves down by the trigger's
			// height.
			loc = trigger.getLocationOnScreen();
			loc.x += (trigger.getWidth() - messageWindow.getWidth()) / 2;
			loc.y += (trigger).getHeight();
		} catch (IllegalComponentStateException e) {
			// getLocationOnScreen throws when the trigger is not showing. The window is then
			// centered near the top of the owner window, 4 px down from its edge.
			loc = ownerWindow.getLocation();
			loc.x += (ownerWindow.getWidth() - messageWindow.getWidth()) / 2;
			loc.y += 4;
		}

		messageWindow.setLocation(loc);
		messageWindow.setVisible(true);
		return messageWindow;
	}

	/**
	 * Returns true only when the cell in indexColumn of every listed row equals one of
	 * valueCollection, and an empty indexRows gives true. The labeled continue moves to the next
	 * row on the first match, and a row with no match stops the scan at once.
	 */
	public static boolean isCellsValueIn(MainPaneRoot mpr, int[] indexRows,
			int indexColumn, Object... valueCollection) {
		boolean in = true;
		RWTableModel tm = mpr.getMainTableModel();
		int row;
		outer: for (int i = 0; i < indexRows.length; i++) {
			row = indexRows[i];
			Object value = tm.getValueAt(row, indexColumn);
			for (int j = valueCollection.length - 1; j >= 0; j--) {
				if (value.equals(valueCollection[j])) {
					continue outer;
				}
			}
			// 能运行到这里证明有不满足要求的数据
			in = false;
			break;
		}
		return in;
	}

	public static Object[] getFieldValueOfRows(MainPaneRoot mpr,
			int[] indexRows, String field) {
		// Values are stored at the same positions as their rows in indexRows, so result[i] belongs
		// to indexRows[i].
		Object[] zlbhes = new Object[indexRows.length];
		for (int i = indexRows.length - 1; i >= 0; i--) {
			zlbhes[i] = mpr.getValueAt(indexRows[i], field);
		}
		return zlbhes;
	}

	/**
	 * 获取某列第一个不是null的值
	 */
	public static Object findFirstNotNullValue(TableModel tmZlmx, int column) {
		// Scans rows from the top and returns the first non-null cell in the column, or null when
		// every cell is null or there are no rows.
		int n = tmZlmx.getRowCount();
		for (int row = 0; row < n; row++) {
			Object fieldValue = tmZlmx.getValueAt(row, column);
			if (fieldValue != null) {
				return fieldValue;
			}
		}
		return null;
	}

	public static void enableSameEnabledStateForYesOrNoButton(
			final AbstractButton yesOrNoButton, final Component[] inputs) {

		// Each change of the button's selection enables or disables every input together. When
		// selected, focus moves to inputs[0], so inputs must hold at least one component.
		yesOrNoButton.addItemListener(e -> {
			boolean selected = ((AbstractButton) e.getSource()).isSelected();
			for (int i = 0; i < inputs.length; i++) {
				setInputComponentEnabled(inputs[i], selected);
			}
			if (selected) {
				inputs[0].requestFocus();
			}
		});

		// Applies the button's current state once right away. Because setInputComponentEnabled
		// also clears the inputs, any existing text or selection is wiped at setup as well.
		boolean enabled = yesOrNoButton.isSelected();
		for (int i = 0; i < inputs.length; i++) {
			setInputComponentEnabled(inputs[i], enabled);
		}
	}

	public static final void setInputComponentEnabled(Component c, boolean b) {
		Container parent = c.getParent();
		// Enabling or disabling also clears the value: combo boxes lose their selection and text
		// components are emptied, whatever b is.
		c.setEnabled(b);
		if (c instanceof JComboBox) {
			((JComboBox) c).setSelectedIndex(-1);
		} else if (c instanceof JTextComponent) {
			((JTextComponent) c).setText(null);
		}
		// 同时设置紧挨在输入组件前面的标签的enabled状态
		if (parent != null) {
			// Finds c's position among its parent's children. Only a JLabel placed right before it
			// is toggled, and the loop stops at index 1, so a component at index 0 has no label to
			// update.
			for (int i = parent.getComponentCount() - 1; i >= 1; i--) {
				if (parent.getComponent(i) == c) {
					Component label = parent.getComponent(i - 1);
					if (label instanceof JLabel) {
						label.setEnabled(b);
					}
					break;
				}
			}
		}
	}

	/**
	 * 更新入库库位上的可追加入库数
	 * 
	 * @param ckdm
	 *            库位所在仓库的代码
	 * @param kwbh
	 *            库位号
	 * @param kzjrks
	 *            可追加入库数的值
	 */
	public static void updateKzjrksOfKwjbxx(Component parentComponent,
			Object ckdm, String kwbh, String kzjrks) {
		// The warehouse code is sent under the key ckmc, together with the location number and the
		// new addable quantity, as one map.
		Map d = new HashMap();
		d.put("ckmc", ckdm);
		d.put("kwbh", kwbh);
		d.put("kzjrks", kzjrks);
		ObjectFromServlet ofs = SecureAccesser.commitRequest(0, 9, d);
		// The outcome is always reported to the user in a dialog. On failure the dialog shows the
		// server's returned value as an error message.
		if (ofs.isSuccess()) {
			ZCFixPanel
					.showMessageDialog(parentComponent, "成功更新入库库位"
							+ kwbh + "上的下次可追加入库数");
		} else {
			ZCFixPanel.showMessageDialog(parentComponent, "更新入库库位" + kwbh
					+ "上的可追加入库数时\n" + ofs.getReturnedValue(),
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * 从服务端基本设置获取具体参数的字符串值，对于数字型的参数，需要自行转换为数字。
	 * 
	 * @param id_config
	 *            参数代码
	 */
	public static String getConfig(String id_config) {
		// Reads a system configuration value by ID. Callers in this class treat null or an empty
		// string as "not configured".
		String value = (String) SysPropertyImpl.getProperty(
				SysProperty.P_SYS_CONFIG, id_config);
		return value;
	}

	/**
	 * 从服务端获取表中某一字段的值
	 * 
	 * @param field
	 *            字段名
	 * @param table
	 *            表名
	 * @param filter
	 *            条件
	 * @return 无数据时返回空字符串，查询失败时返回null
	 */
	public static String getFieldValue(Component parent, String field,
			String table, String filter) {
		// field, table and filter are placed into the SQL text exactly as given, so callers must
		// pass valid SQL fragments.
		String sql = new StringBuilder("SELECT ").append(field)
				.append(" FROM ").append(table).append(" WHERE ").append(filter)
				.toString();
		ObjectFromServlet ofs = SecureAccesser.commitRequest(16777214, 1, sql);
		// Returns the first column of the first row. It returns "" when the query succeeds with no
		// rows and null when the request fails, which lets callers tell "no data" from "error".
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
	 * 提取 “代码|名称”组合的代码部分
	 */
	public static String getCode(String codeAndName) {
		// The separator must sit after at least one character. "01|Steel" gives "01", while "|x"
		// or text without '|' is returned unchanged.
		int indexSeparatorOfCodeAndName = codeAndName.indexOf('|');
		if (indexSeparatorOfCodeAndName > 0) {
			return codeAndName.substring(0, indexSeparatorOfCodeAndName);
		} else {
			return codeAndName;
		}
	}

	/**
	 * 从服务端执行SQL查询，返回Vector的多维数据。
	 */
	public static Vector getSqlResult(String sql) {
		return getSqlResult(sql, null);
	}

	/**
	 * parametersValue may be null for a query without parameters. The reply is cast to a Vector of
	 * rows, or null is returned on failure.
	 */
	public static Vector getSqlResult(String sql, Object parametersValue) {
		ObjectFromServlet ofs = SecureAccesser.commitRequest(16777214, 1,
				new Object[] { sql, parametersValue });
		if (SecureAccesser.isSuccess(ofs, null)) {
			return (Vector) ofs.getReturnedValue();
		} else {
			return null;
		}
	}

	/**
	 * 查询服务器数据库，返回每行为一个Map的数据列表<br>
	 * 
	 * @param sql
	 *            标准的查询SQL
	 * @param parametersValue
	 *            SQL参数，如果为null，表示无参数
	 * @return 查询结果，失败时返回null
	 */
	@SuppressWarnings("rawtypes")
	public static List<Map> getMappedResultSet(String sql,
			Object parametersValue) {
		// The reply is cast to a List with one Map per row, and null is returned on failure.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(16777214, 7,
				new Object[] { sql, parametersValue });
		if (SecureAccesser.isSuccess(ofs, null)) {
			return (List) ofs.getReturnedValue();
		} else {
			return null;
		}
	}

	/**
	 * 查询ERP数据库，返回每行为一个Map的数据列表<br>
	 * 
	 * @param sql
	 *            标准的查询SQL
	 * @param parametersValue
	 *            SQL参数，如果为null，表示无参数
	 * @return 查询结果，失败时返回null
	 */
	@SuppressWarnings("rawtypes")
	public static List<Map> getMappedResultSetFromERP(String sql,
			Object parametersValue) {
		// Same pattern as getMappedResultSet but with a different catalog and operation code. The
		// reply is a List of Maps, or null on failure.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(88, 9,
				new Object[] { sql, parametersValue });
		if (SecureAccesser.isSuccess(ofs, null)) {
			return (List) ofs.getReturnedValue();
		} else {
			return null;
		}
	}

	@SuppressWarnings("rawtypes")
	public static Vector getResultSetFromERP(String sql, Object parametersValue) {
		// The reply is cast to a Vector, or null is returned on failure.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(88, 10,
				new Object[] { sql, parametersValue });
		if (SecureAccesser.isSuccess(ofs, null)) {
			return (Vector) ofs.getReturnedValue();
		} else {
			return null;
		}
	}

	/**
	 * 从服务端执行SQL查询，返回单行数据，失败时抛出异常。
	 */
	@SuppressWarnings("rawtypes")
	public static Map getSingleRow(String sql, Object parametersValue) {
		// Unlike the list queries, a failure throws a RuntimeException whose message is the
		// server's returned value, so callers need not check for null.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(16777214, 3,
				new Object[] { sql, parametersValue });
		if (SecureAccesser.isSuccess(ofs, null)) {
			return (Map) ofs.getReturnedValue();
		} else {
			throw new RuntimeException((String) ofs.getReturnedValue());
		}
	}

	/**
	 * 从服务端执行SQL查询，返回单字段数据的Vector
	 */
	@SuppressWarnings("rawtypes")
	public static Vector getSingleColumn(String sql, Object parametersValue) {
		// The reply is cast to a Vector holding one column's values, or null is returned on
		// failure.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(16777214, 4,
				new Object[] { sql, parametersValue });
		if (SecureAccesser.isSuccess(ofs, null)) {
			return (Vector) ofs.getReturnedValue();
		} else {
			return null;
		}
	}

	/**
	 * 从服务端执行SQL查询，返回单字查询结果。
	 */
	@SuppressWarnings("rawtypes")
	public static String getSingleField(String sql, Object parametersValue) {
		// The reply is cast to a single String value, or null is returned on failure.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(16777214, 5,
				new Object[] { sql, parametersValue });
		if (SecureAccesser.isSuccess(ofs, null)) {
			return (String) ofs.getReturnedValue();
		} else {
			return null;
		}
	}

	/**
	 * 从服务端执行SQL查询，返回是否存在记录，失败时抛出异常。
	 */
	@SuppressWarnings("rawtypes")
	public static boolean checkHasAnyRecord(String sql, Object parametersValue) {
		// The Boolean reply is unboxed. A failure throws a RuntimeException carrying the returned
		// value's text.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(16777214, 6,
				new Object[] { sql, parametersValue });
		if (SecureAccesser.isSuccess(ofs, null)) {
			return (Boolean) ofs.getReturnedValue();
		} else {
			throw new RuntimeException(ofs.getReturnedValue().toString());
		}
	}

	/**
	 * 设置仓库编号列的渲染器，仓库不多于一个时隐藏该列
	 * 
	 * @param mpr
	 *            主面板
	 * @param columnIdentifer
	 *            列的标识符
	 */
	public static void setCkbhColumnCellRenderer(MainPaneRoot mpr,
			String columnIdentifer) {
		// cks must not be null, since its length is read. The renderer is set in both branches.
		// With zero or one warehouse the column is also hidden, because there is no choice to
		// show.
		ComboItem[] cks = (ComboItem[]) SysPropertyImpl
				.getProperty(SysProperty.P_RKCK);
		if (cks.length <= 1) {
			mpr.setColumnRenderer(columnIdentifer, new ZCRenderer(cks));
			mpr.hideColumn(columnIdentifer);
		} else {
			mpr.setColumnRenderer(columnIdentifer, new ZCRenderer(cks));
		}
	}

	public static String getMaterialTypeFilterOfMe() {
		// Defaults the material type column to wzlb.
		return getMaterialTypeFilterOfMe("wzlb");
	}

	public static String getMaterialTypeFilterOfMe(String typeColumn) {
		// Starts from an empty filter, so the result is only the user's qxdh restriction, or ""
		// when the user has none.
		return appendBglbFilter("", typeColumn);
	}

	public static String appendYhmFilter(CharSequence initialFilter,
			String field) {
		UserInfoData user = PurviewManager.single.getUser();
		String js = user.getString("jbjs");
		// A user whose jbjs is empty or "1" gets no user-name restriction, and the initial filter
		// is returned as a String, with null turned into "".
		if (js == null || js.length() == 0 || "1".equals(js)) {
			return initialFilter != null ? initialFilter.toString() : "";
		}

		if (initialFilter == null) {
			initialFilter = "";
		}
		String currentUser = user.getYhm();
		// A StringBuffer argument is changed in place and also returned as a String. Any other
		// CharSequence is left untouched and a new String is built.
		if (initialFilter instanceof StringBuffer) {
			StringBuffer sb = (StringBuffer) initialFilter;
			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			sb.append(field).append("='").append(currentUser).append("'");
			return sb.toString();
		} else {
			String userFilter = new StringBuilder(String.valueOf(field)).append("='")
					.append(currentUser).append("'").toString();
			// Joins the conditions with AND only when the initial filter is not empty. For field
			// yhm and user u1: "" gives "yhm='u1'", and "sftz=0" gives "sftz=0 AND yhm='u1'".
			return initialFilter.length() > 0 ? initialFilter + " AND "
					+ userFilter : userFilter;
		}
	}

	public static String appendBglbFilter(CharSequence raw, String field) {
		UserInfoData user = PurviewManager.single.getUser();
		String strBglb = user.getString("qxdh");

		// The user's qxdh list limits the field to those values. An empty list leaves raw
		// unchanged.
		return appendMultiValueFilter(null, strBglb, raw, field).toString();
	}

	public static String appendBgckFilter(CharSequence raw, String field) {
		UserInfoData user = PurviewManager.single.getUser();
		String strBgck = user.getString("bgck");

		// Limits the field to the warehouses in the user's bgck list, in the same way.
		return appendMultiValueFilter(null, strBgck, raw, field).toString();
	}

	public static String appendZlztFilter(CharSequence raw, String field) {
		String 限定状态 = UserInfoData.single.getString("zlzt");

		// Limits the field to the quality states in the current user's zlzt list.
		return appendMultiValueFilter(null, 限定状态, raw, field).toString();
	}

	public static CharSequence appendMultiValueFilter(StringBuffer buffer,
			String valueList, CharSequence raw, String field) {
		// A null or empty valueList means no restriction, and raw comes back unchanged, or "" when
		// raw is null.
		int length = valueList != null ? valueList.length() : 0;
		if (length == 0) {
			return raw != null ? raw : "";
		}

		if (buffer == null) {
			buffer = new StringBuffer();
		}
		// An existing condition is copied first and joined with AND. When a buffer is passed in,
		// everything is appended to it, after whatever it already holds.
		if (raw != null && raw.length() > 0) {
			buffer.append(raw);
			buffer.append(" AND ");
		}
		buffer.append(field);
		buffer.append(" IN(");
		// Each comma-separated value is quoted and followed by a comma. For valueList "01,03", raw
		// "" and field ckmc, this builds "ckmc IN('01','03',".
		StringTokenizer bglbTokens = new StringTokenizer(valueList, ",");
		while (bglbTokens.hasMoreTokens()) {
			buffer.append("'");
			buffer.append(bglbTokens.nextToken());
			buffer.append("'");
			buffer.append(",");
		}
		// Replaces the trailing comma with the closing parenthesis, so the example above becomes
		// "ckmc IN('01','03')".
		buffer.setCharAt(buffer.length() - 1, ')');
		return buffer;
	}

	/**
	 * Comparison that accepts null: two nulls, or the same reference, are equal, and a null
	 * against a non-null is not.
	 */
	public static boolean isObjectEqual(Object a, Object b) {
		if (a == b) {
			return true;
		} else if (a == null) {
			return false;
		} else {
			return a.equals(b);
		}
	}

	public static Object[] concatObjectArray(Object[] a, Object[] b) {
		// A null b returns a itself without copying. a must not be null.
		if (b == null) {
			return a;
		}
		// The result holds a's items first and then b's, in their original order.
		Object[] ret = new Object[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/**
	 * 渲染并返回库位库存信息的HTML表格
	 * 
	 * @param cell
	 *            库位对象
	 * @param fieldList
	 *            库存数据的字段名，以逗号分隔
	 */
	public static String getHTMLTableOfCellInvetory(StockCell cell,
			String fieldList) {
		List fieldsValue = cell.getKcxx();
		// Returns null instead of an empty table when the location has no stock rows.
		if (fieldsValue == null || fieldsValue.size() < 1) {
			return null;
		}

		StringBuffer kcxx = new StringBuffer("<TABLE border=1>");
		kcxx.append("<TR>");

		// fieldList sets both the header order and the column positions read from each stock row,
		// so its order must match the row lists.
		StringTokenizer st = new StringTokenizer(fieldList, ",");
		int n = st.countTokens();
		String fieldName;
		String fieldCaption;
		int qualityColumn = -1;
		for (int j = 0; j < n; j++) {
			fieldName = st.nextToken();
			fieldCaption = ClientUtil.getString(fieldName);
			// Falls back to the raw field name when the bundle has no caption for it.
			if ("".equals(fieldCaption)) {
				fieldCaption = fieldName;
			}
			kcxx.append("<TH>").append(fieldCaption).append("</TH>");
			// Remembers which column holds zlzt, so rows can be colored and that cell shown
			// through the quality renderer.
			if (fieldName.equals("zlzt")) {
				qualityColumn = j;
			}
		}
		kcxx.append("</TR>");
		ZCRenderer rdrZlzt = null;
		// The renderer is created only when a zlzt column exists, and it is used only for that
		// column.
		if (qualityColumn >= 0) {
			rdrZlzt = ObjectFactory.createZlztRenderer();
		}

		String fg;
		List row;
		Object fieldValue;
		for (int i = 0; i < fieldsValue.size(); i++) {
			row = (List) fieldsValue.get(i);
			if (qualityColumn >= 0) {
				// 如果本行有可显示的质量状态，设定颜色。
				fg = "black";
				fieldValue = row.get(qualityColumn);
				// Picks the row color from the quality value: "2" gives green, "3" gives red, and
				// anything else stays black.
				if ("0".equals(fieldValue)) {
					fg = "black";
				}
				if ("1".equals(fieldValue)) {
					fg = "black";
				} else if ("2".equals(fieldValue)) {
					fg = "green";
				} else if ("3".equals(fieldValue)) {
					fg = "red";
				}
				// 输出行前缀
				kcxx.append("<TR color=").append(fg);
				// 输出颜色属性
				if (fg == "yellow") {
					kcxx.append(" bgcolor=black>");
				} else {
					kcxx.append('>');
				}
			} else {
				kcxx.append("<TR>");
			}

			// 输出一行的单元格
			for (int j = 0; j < n; j++) {
				fieldValue = row.get(j);

				kcxx.append("<TD>");
				// The quality column shows the renderer's text for the code. Other cells are
				// appended with their raw value, so null prints as "null".
				if (qualityColumn == j) {
					// 对质量状态列显示中文描述。
					kcxx.append(rdrZlzt.getShow(fieldValue));
				} else {
					kcxx.append(fieldValue);
				}
				kcxx.append("</TD>");
			}

			// 输出行结束符
			kcxx.append("</TR>");
		}
		kcxx.append("</TABLE>");
		return kcxx.toString();
	}

	/**
	 * Each row is a List whose idIndex item is the key and whose next item is a BigDecimal
	 * quantity. The method returns true when the item was appended as a new row.
	 */
	public static boolean addNoDuplicatedItem(List kcxx, List item, int idIndex) {
		boolean found = false;
		List row;
		// Searches from the end and merges into the first match found. For example, an existing
		// [A, 5] and a new item [A, 3] leave [A, 8] and return false.
		for (int i = kcxx.size() - 1; i >= 0; i--) {
			row = (List) kcxx.get(i);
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

	/**
	 * 验证托盘号合法性
	 * 
	 * @param no
	 *            托盘号
	 * @return true表示该托盘号格式正确，或者尚未设定验证规则
	 */
	public static boolean isValidSalverNo(String no) {
		// An empty or missing srkz.tpbh.regex setting accepts any pallet number.
		String noRegex = ClientUtil.getConfig("srkz.tpbh.regex");
		if (noRegex == null || noRegex.length() == 0) {
			return true;
		}
		// The number is upper-cased before matching, and matches needs the whole string to fit the
		// pattern.
		return no.toUpperCase().matches(noRegex);
	}

	public static void printOneRowDataWithModel(MainPaneRoot mpr, int row) {
		// The print template is looked up by the pane's report title, and the same title becomes
		// the print job name.
		String modelName = mpr.getReportTitle();
		TicketModel tm = ClientUtil.getTicketModel(modelName);
		if (tm == null) {
			ZCFixPanel.showMessageDialog(mpr, "未定义打印模板 " + modelName);
			return;
		}
		tm.setPrintJobName(mpr.getReportTitle());
		printOneRowDataWithModel(mpr, row, tm);
	}

	public static void printOneRowDataWithModel(MainPaneRoot mpr, int row,
			TicketModel tm) {
		String columnName, fieldName;
		TableColumnModel model = mpr.getMainTable().getColumnModel();
		TableColumn tc;
		// For each visible main column, the header text is the template field name and the
		// rendered display value of the row is the data.
		for (int columnIndex = model.getColumnCount() - 1; columnIndex >= 0; columnIndex--) {
			tc = model.getColumn(columnIndex);
			columnName = tc.getHeaderValue().toString();
			fieldName = tc.getIdentifier().toString();
			tm.setTextData(columnName, mpr.getShowValueAt(row, fieldName));
		}
		if (mpr instanceof MainDetailPane) {
			boolean pass = false;
			// 首先给VoucherPane 一个机会执行指定行的打印前数据转换
			if (mpr instanceof VoucherPane) {
				if (((VoucherPane) mpr).fillModelData(tm, row)) {
					pass = true;
				}
			}
			// 填入明细的多行数据
			if (!pass) {
				// 检测不支持多单据同时打印
				if (mpr.getMainTable().getSelectedRowCount() > 1) {
					ZCFixPanel.showMessageDialog(mpr, "不支持多单据同时打印");
					return;
				}

				MainPaneRoot mx = ((MainDetailPane) mpr).getMx();
				if (mx != null) {
					int detailRow, rowCount;
					model = mx.getMainTable().getColumnModel();
					rowCount = mx.getMainTable().getRowCount();
					for (int columnIndex = model.getColumnCount() - 1; columnIndex >= 0; columnIndex--) {
						tc = model.getColumn(columnIndex);
						columnName = tc.getHeaderValue().toString();
						// 只填入tm中定义的列
						if (tm.existColumnObject(columnName)) {
							fieldName = tc.getIdentifier().toString();
							for (detailRow = 0; detailRow < rowCount; detailRow++) {
								tm.addColumnValue(columnName,
										mx.getShowValueAt(detailRow, fieldName));
							}
						}
					}
				}
			}
		}
		// The pane is passed as the print callback only when it implements
		// PrintJobExecutedOkCallback.
		PrintJobExecutedOkCallback callbackListener = mpr instanceof PrintJobExecutedOkCallback ? (PrintJobExecutedOkCallback) mpr
				: null;
		PrintPreview pp = new PrintPreview(mpr, tm, callbackListener);
		pp.show();
	}

	public static TicketModel getTicketModel(String modelName) {
		TicketModel tm = null;
		// Returns null when the server has no such template or the request fails.
		// printOneRowDataWithModel reports that case to the user.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(1, 3, modelName);
		if (SecureAccesser.isSuccess(ofs, null)) {
			tm = (TicketModel) ofs.getReturnedValue();
		}
		return tm;
	}

	public static ReportModel getReportModel(DB db, String modelName) {
		ReportModel rm = null;
		ObjectFromServlet ofs = SecureAccesser.commitRequest(1, 4, modelName);
		if (SecureAccesser.isSuccess(ofs, null)) {
			rm = (ReportModel) ofs.getReturnedValue();
		}
		return rm;
	}

	/**
	 * 设定一组数据框 bzl & sl -> js & remainder
	 * 
	 * @param bzl
	 *            包装量数据框
	 * @param remainder
	 *            余数数据框
	 * @param sl
	 *            数量数据框
	 * @param js
	 *            件数数据框
	 */
	public static void autoSetPackages(JTextField bzl, JTextField remainder,
			JTextField sl, JTextField js) {
		// The same listener watches the accessible property changes of both bzl and sl, so a
		// change in either recomputes the outputs.
		PackagesAutoSetLnr lnr = new PackagesAutoSetLnr();
		lnr.txtJzl = bzl;
		lnr.txtJs = js;
		lnr.txtSl = sl;
		lnr.txtRemainder = remainder;
		bzl.getAccessibleContext().addPropertyChangeListener(lnr);
		sl.getAccessibleContext().addPropertyChangeListener(lnr);
		// Runs the listener's calculate once right away, before any change event arrives.
		lnr.calculate();
	}

	/**
	 * 设定一组数据框 toString(js*bzl + remainder) -> sl
	 * <p>
	 * 监听remainder和js的变化
	 */
	public static void autoSetQuanlity(JTextField bzl, JTextField remainder,
			JTextField js, JTextField sl) {
		// Listens to remainder and js instead, and runs no calculation at setup, so sl is not
		// updated until one of them changes.
		QuantityAutoSetLnr lnr = new QuantityAutoSetLnr();
		lnr.txtJzl = bzl;
		lnr.txtJs = js;
		lnr.txtSl = sl;
		lnr.txtRemainder = remainder;
		remainder.getAccessibleContext().addPropertyChangeListener(lnr);
		js.getAccessibleContext().addPropertyChangeListener(lnr);
	}

	public static boolean isNull(Object one) {
		// Only null and the exact empty string count as null. Whitespace such as " " does not.
		if (one == null || one.equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * 返回双精度浮点数的字符串形式，最长最多scale位小数，**整数不以“.0”结尾*<br>
	 * 
	 * @return 返回数据格式化为字符串形式
	 */
	public static String stringOfDouble(double d, int scale) {
		// 0 returns "0" before scale is checked. A negative scale returns "".
		if (d == 0) {
			return "0";
		} else if (scale < 0) {
			return "";
		}
		// new BigDecimal(d) keeps the exact binary value, so 0.1 has a long scale. It is rounded
		// half-up to scale places only when it has more than that.
		BigDecimal value = new BigDecimal(d);
		if (value.scale() > scale) {
			value = value.setScale(scale, BigDecimal.ROUND_HALF_UP);
		}

		String ret = value.toString();
		int intIndexDot = ret.indexOf('.'), index;
		if (intIndexDot < 0) {
			return ret;
		} else {
			// Walks back from the end, skipping zeros, and also drops the dot when only zeros
			// follow it. For 0.1 with scale 3, "0.100" becomes "0.1".
			for (index = ret.length() - 1; index >= intIndexDot; index--) {
				char c = ret.charAt(index);
				if (c == '0')
					continue;
				if (c == '.') {
					index--;
				}
				break;
			}
			// Cuts the text only when trailing characters were skipped. Otherwise the string is
			// returned unchanged.
			return index < ret.length() - 1 ? ret.substring(0, index + 1) : ret;
		}
	}

	/**
	 * 返回数量sl按包装量bzl可以组成的完整包装数<br>
	 * 
	 * @return 当bzl小于或等于零时，返回空字符串""<br>
	 */
	public static String getPackages(double sl, double bzl) {
		String ret = "";
		// A zero or negative pack size gives "".
		if (bzl <= 0) {
			ret = "";
		} else if (bzl != 1.0) {
			// Integer division truncates toward zero: sl 23 with bzl 5 gives "4".
			ret = Integer.toString((int) (sl / bzl));
		} else {
			ret = Integer.toString((int) sl);
		}
		return ret;
	}

	public static String getRemainder(double sl, double bzl) {
		double v;
		// A pack size of 1 or less leaves no remainder, so the result is "0".
		if (bzl <= 0 || bzl == 1.0) {
			v = 0;
		} else {
			// Rounding to 3 places absorbs floating-point error. sl 23 with bzl 5 gives 23-20 = 3.
			// sl 1.3 with bzl 0.4 gives 3 packs of 1.2, and 1.3-1.2 becomes 0.1 instead of
			// 0.10000000000000009.
			v = round(sl - round(((int) Math.floor(sl / bzl)) * bzl, 3), 3);
		}
		return stringOfDouble(v, 3);
	}

	/**
	 * 四舍五入一个浮点数的小数位
	 * 
	 * @param value
	 *            原始值
	 * @param precision
	 *            保留的小数位
	 */
	public static double round(double value, int precision) {
		double multiple = Math.pow(10.0, precision);
		// Math.round rounds halves upward. round(1.26, 1) computes 12.6, which rounds to 13,
		// giving 1.3.
		return Math.round(value * multiple) / multiple;
	}

	/**
	 * 从nw中去除值与old相同的项
	 * 
	 * @param ignore
	 *            此数组的项值所对应键的entry忽略比较
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void removeEqualItems(Map nw, Map old, Object... ignore) {
		// Walks old's keys, skips those listed in ignore, and removes a key from nw when both maps
		// hold equal values. Keys only in nw are kept.
		outer: for (Iterator iter = old.keySet().iterator(); iter.hasNext();) {
			Object key = iter.next();
			for (int i = 0; i < ignore.length; i++) {
				Object one = ignore[i];
				if (isObjectEqual(one, key)) {
					continue outer;
				}
			}
			// A key missing from nw with a null value in old also counts as equal, and the remove
			// call then does nothing.
			if (isObjectEqual(old.get(key), nw.get(key))) {
				nw.remove(key);
			}
		}
	}

	/**
	 * 在未税单价与含税单价之间自动换算
	 * 
	 * @param hsToWs
	 *            true表示由含税单价计算未税单价，false表示由未税单价计算含税单价
	 * @param txtWsdj
	 *            未税单价
	 * @param txtHsdj
	 *            含税单价
	 * @param txtShlv
	 *            税率
	 */
	public static Calculator autoConvertPrice(boolean hsToWs,
			javax.swing.JTextField txtWsdj, javax.swing.JTextField txtHsdj,
			javax.swing.JTextField txtShlv) {
		// With the tax-inclusive price and the rate percent as inputs, the expression divides by
		// one plus the rate. A price of 113 at rate 13 gives 113/1.13 = 100. The other branch
		// multiplies instead.
		if (hsToWs) {
			// 输入含税单价，计算并输出未税单价
			return new Calculator(new JTextField[] { txtHsdj, txtShlv }, txtWsdj,
					"%0/(%1*0.01+1)");
		} else {
			// 输入未税单价，计算并输出含税单价
			return new Calculator(new JTextField[] { txtWsdj, txtShlv }, txtHsdj,
					"%0*(%1*0.01+1)");
		}
	}

	public static java.awt.Container openModulePane(String moduleID) {
		// The root frame must be a MainPlatform, or the cast throws ClassCastException.
		MainPlatform mainFrame = (MainPlatform) JOptionPane.getRootFrame();
		return mainFrame.openModulePane(moduleID);
	}

	public static java.awt.Container getModulePane(String moduleID) {
		MainPlatform mainFrame = (MainPlatform) JOptionPane.getRootFrame();
		java.awt.Container x = mainFrame.getModulePane(moduleID);
		if (x instanceof MainPaneRoot) {
			MainPaneRoot mpr = (MainPaneRoot) x;
			// A pane without a module ID takes the requested ID, so permission checks that rely on
			// it keep working.
			if (mpr.getModuleID() == null) {
				mpr.setModuleID(moduleID);
			}
		}
		return x;
	}

	/**
	 * A chooser client supplies the pane and the query pane used for the choice, and receives the
	 * chosen row as a Map.
	 */
	public interface RecordChooseListener {
		public MainPaneRoot getDataStorePane();

		public QueryPane createQueryPane();

		public void notifyRecordHasChoosed(Map chosenRecord);
	}

	public static void showRecordChooseDialog(JComponent trigger,
			RecordChooseListener mcl) {
		// A button opens the chooser on its action. A text field opens it on Enter and on mouse
		// clicks. Any other component throws IllegalArgumentException.
		if (trigger instanceof AbstractButton) {
			((AbstractButton) trigger).addActionListener(new RecordChooseSupport(
					mcl));
		} else if (trigger instanceof JTextField) {
			JTextField txt = (JTextField) trigger;
			ActionListener lnr = new RecordChooseSupport(mcl);
			txt.addActionListener(lnr);
			txt.addMouseListener(new TableClickListener(lnr));
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * 文本框失去焦点时，如果文本框中的值与上次值不同或助记码框为空，则从数据库中提取汉字对应的拼音首字母并填充到助记码框<br>
	 * 最多处理前10个字符，非汉字字符原样保留
	 * 
	 * @param txtHanziInput
	 *            汉字输入框
	 * @param txtZjm
	 *            对应的助记码输入框
	 */
	public static void autoSetZjmAfterFocusLost(JTextField txtHanziInput,
			final JTextField txtZjm) {
		FocusAdapter fa = new FocusAdapter() {
			// Holds the field's trimmed text from the last focus gain, used to spot whether the
			// user changed it.
			String lastValue = "";
			@Override
			public void focusGained(FocusEvent fe) {
				lastValue = ((JTextField) fe.getComponent()).getText().trim();
			}

			@Override
			public void focusLost(FocusEvent fe) {
				// Temporary focus loss, such as to a popup, does nothing.
				if (fe.isTemporary()) {
					return;
				}
				String newValue = ((JTextField) fe.getComponent()).getText()
						.trim();
				// The code is rebuilt only when the text changed or the code field is empty.
				if (newValue.equals(lastValue) && txtZjm.getDocument().getLength()>0) {
					return;
				}
				// At most the first 10 characters are used. zjms starts as spaces, so a character
				// with no lookup result stays a space.
				char[] chars = new char[Math.min(10, newValue.length())];
				char[] zjms = new char[chars.length];
				Arrays.fill(zjms, ' ');
				newValue.getChars(0, chars.length, chars, 0);
				StringBuffer fetchPinyinSql = new StringBuffer(
						"SELECT hanzi,zjm FROM sys_hanzi_pinyin WHERE hanzi IN(");
				int i;
				char c;
				for (i = 0; i < chars.length; i++) {
					c = chars[i];
					// Characters above 175 are collected for the table lookup, and all others are
					// copied as they are into the code.
					if (c > 175) {
						fetchPinyinSql.append('\'').append(c).append('\'');
						fetchPinyinSql.append(',');
					} else {
						zjms[i] = c;
					}
				}
				// When nothing was collected, the SQL still ends with '(', so the query is
				// skipped.
				if (fetchPinyinSql.charAt(fetchPinyinSql.length() - 1) == ',') {
					fetchPinyinSql.setCharAt(fetchPinyinSql.length() - 1, ')');
					// A failed query returns null, and the loop then leaves the looked-up
					// positions as spaces.
					List<List> map = getSqlResult(fetchPinyinSql.toString());
					Iterator<List> it = map == null ? null : map.iterator();
					char raw;
					while (it != null && it.hasNext()) {
						List<String> one = it.next();
						raw = one.get(0).charAt(0);
						// Each result row fills every position holding that character, so repeated
						// characters all get the same letter.
						for (i = 0; i < chars.length; i++) {
							c = chars[i];
							if (c == raw) {
								zjms[i] = one.get(1).charAt(0);
							}
						}
					}
				}
				// 设置拼音
				String result = new String(zjms);
				txtZjm.setText(result);
			}
		};

		txtHanziInput.addFocusListener(fa);
	}

	@SuppressWarnings("unchecked")
	public static void removeEqualEntries(Map nw, Map old) {
		// Like removeEqualItems but without ignored keys. Each entry of old removes the key from
		// nw when the values match.
		for (Iterator<Map.Entry> iter = old.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = iter.next();
			Object key = entry.getKey();
			if (isObjectEqual(entry.getValue(), nw.get(key))) {
				nw.remove(key);
			}
		}
	}

	/**
	 * @return 尝试获取SQL查询，如果失败返回null
	 */
	public static String getErpDataFetchSql(String sqlType, String id) {
		// Returns the SQL text the server holds for this type and ID, or null on failure.
		ObjectFromServlet ofs = SecureAccesser
				.commitRequest(88, 7, new String[] { sqlType, id });
		if (SecureAccesser.isSuccess(ofs, null)) {
			return (String) ofs.getReturnedValue();
		} else {
			return null;
		}
	}

	public static boolean beSureToCheckVoucher(MainPaneRoot voucherPane,
			int targetRow, Object... requestParameters) {
		int optionId = 4;
		// The request uses the pane's own catalog and operation codes.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(voucherPane
				.getCatalog(), voucherPane.getOpr(), requestParameters);
		if (SecureAccesser.isSuccess(ofs, (voucherPane.getMainTable()))) {
			// On success, a Map in requestParameters[1] is written back into the target row, so
			// the table shows the new state without a reload.
			if (requestParameters != null && requestParameters.length > 1
					&& requestParameters[1] instanceof Map) {
				Map d = (Map) requestParameters[1];
				MainPaneHelper.updateRow(voucherPane, d, targetRow);
			}
			List<JButton> options = new ArrayList<JButton>(3);
			JButton optionCommand;
			// The "next record" option appears only when the user holds command right 4 and more
			// than one row is selected. Otherwise no dialog is shown.
			if (voucherPane.hasCommandRight(4)
					&& voucherPane.getMainTable().getSelectedRowCount() > 1) {
				optionCommand = new ZCButton("继续审核下一单据(F)");
				optionCommand
						.setActionCommand(Integer.toString(optionId));
				options.add(optionCommand);
			}
			if (options.size() > 0) {
				// Cancel carries action command -1, which the listener below treats as "no
				// follow-up".
				optionCommand = new ZCButton("取消(X)");
				optionCommand
						.setActionCommand(Integer
								.toString(-1));
				options.add(optionCommand);
				ActionListener lnr = e -> {
					JButton cmd = (JButton) e.getSource();
					// The dialog is closed before acting, and the option is read from the button's
					// action command.
					SwingUtilities.getWindowAncestor(cmd).dispose();
					int option = Integer.parseInt(cmd.getActionCommand());
					if (option == 4) {
						// 选中当前行，定位到首个可见列
						int currentSelectedRow = voucherPane
								.getSelectedRow();
						int column = 0;
						JTable table = voucherPane.getMainTable();
						TableColumnModel tcm = table.getColumnModel();
						for (int i = 0; i < tcm.getColumnCount(); i++) {
							// Uses the first column wider than 10 px as the selection target,
							// skipping columns hidden by narrow width.
							if (tcm.getColumn(i).getWidth() > 10) {
								column = i;
								break;
							}
						}
						// toggle is true, so JTable removes an already selected current row from
						// the selection before command 4 runs again.
						table.changeSelection(currentSelectedRow, column,
								true, false);
					}
					if (option >= 0) {
						// Queued with invokeLater, so the command runs after this listener returns
						// and the dialog is gone.
						SwingUtilities.invokeLater(
								()->{voucherPane.clickButton(option);});
					}
				};
				// One grid row per option button, stacked vertically with 20 px gaps.
				JPanel optionsPane = new JPanel(new GridLayout(options.size(),
						0, 20, 20));
				for (int i = 0; i < options.size(); i++) {
					optionCommand = options.get(i);
					optionsPane.add(optionCommand);
					optionCommand.addActionListener(lnr);
				}
				optionsPane.setBorder(BorderFactory.createEmptyBorder(20, 10,
						10, 10));
				ZCFixPanel.showWithDialog(voucherPane.getMainTable(),
						"审核后续操作选择", true, optionsPane);
			}
		}
		// Returns the server result whatever the user picks in the follow-up dialog.
		return ofs.isSuccess();
	}

	public static boolean beSureToUncheckVoucher(MainPaneRoot voucherPane,
			int targetRow, Object... requestParameters) {
		ObjectFromServlet ofs = SecureAccesser.commitRequest(voucherPane
				.getCatalog(), voucherPane.getOpr(), requestParameters);
		// The row is refreshed only on success with a Map in requestParameters[1], the same as in
		// beSureToCheckVoucher.
		if (SecureAccesser.isSuccess(ofs, voucherPane)
				&& requestParameters != null && requestParameters.length > 1
				&& requestParameters[1] instanceof Map) {
			Map d = (Map) requestParameters[1];
			MainPaneHelper.updateRow(voucherPane, d, targetRow);
		}
		return ofs.isSuccess();
	}

	/**
	 * 返回是否是已经审核的单据，用于检测打印状态
	 * 
	 * @param statusField
	 *            状态字段名
	 * @param voucherPane
	 *            发生检测的界面
	 */
	public static boolean passPrintCheck(MainPaneRoot voucherPane, int row,
			String statusField) {
		Object status = voucherPane.getValueAt(row, statusField);
		// Only the status "0" blocks printing with an error dialog. Any other value, including
		// null, passes.
		if ("0".equals(status)) {
			ZCFixPanel.showMessageDialog(voucherPane, "要求先审核再打印",
					JOptionPane.ERROR_MESSAGE);
			return false;
		} else {
			return true;
		}
	}

	public static int getViewableCustomerType() {
		// Without a KHLXVIEW purview the user sees customer type mask 1.
		int v = 1;
		UserInfoData c = UserInfoData.single;
		Purview p = c.getUserPurview("KHLXVIEW");
		if (p != null) {
			v = p.getQx();
		}
		return v;
	}
	/**
	 * 返回此用户可查看的客户类型(khlx)过滤器
	 */
	public static String getViewableCustomerTypeFilter() {
		return getViewableCustomerTypeFilter("khlx");
	}
	/**
	 * 返回此用户可查看的客户类型过滤器
	 * @param fieldName 客户类型字段名
	 */
	public static String getViewableCustomerTypeFilter(String fieldName) {
		UserInfoData c = UserInfoData.single;
		Purview p = c.getUserPurview("KHLXVIEW");
		if (p != null) {
			int v = p.getQx();
			// Type 0 is always included, and bits 0 to 2 of qx add types 1 to 3.
			StringBuffer ret = new StringBuffer(fieldName).append(" IN('");
			ret.append(0).append("','");
			// For qx 5 (binary 101), types 1 and 3 are added, building "khlx IN('0','1','3','".
			for (int i = 1; i <= 3;i++) {
				if ((v & 1) == 1) {
					ret.append(i).append("','");
				}
				v >>= 1;
			}
			// Changes the comma before the final quote into ')' and drops that quote, so the text
			// above ends as "khlx IN('0','1','3')".
			ret.setCharAt(ret.length() - 2, ')');
			ret.deleteCharAt(ret.length() - 1);
			return ret.toString();
		} else {
			// No purview means no restriction, written as a condition that always holds.
			return "1=1";
		}
	}
	/**
	 * 在filter后追加此用户可查看的客户类型过滤条件
	 *
	 * @param field
	 *            客户类型的字段名
	 * @return 用户无此权限设置时返回原filter
	 */
	public static String appendViewableCustomerTypeFilter(String field,
			String filter) {
		UserInfoData c = UserInfoData.single;
		Purview p = c.getUserPurview("KHLXVIEW");
		if (p != null) {
			// This version checks bits 0 to 4 for types 1 to 5 and writes unquoted numbers. For qx
			// 3, with no filter, it builds "khlx IN(0,1,2)".
			int v = p.getQx();
			StringBuffer ret = new StringBuffer();
			if(!isNull(filter)){
				ret.append(filter).append(" AND ");
			}
			ret.append(field);
			ret.append(" IN(");
			ret.append(0).append(',');
			for (int i = 1; i <= 5;i++) {
				if ((v & 1) == 1) {
					ret.append(i).append(',');
				}
				v >>= 1;
			}
			ret.setCharAt(ret.length() - 1, ')');
			return ret.toString();
		} else {
			// Without a purview the filter comes back as given, which may be null or empty.
			return filter;
		}
	}

	public static String inputCancelReason(MainPaneRoot inputPane, String tip) {
		String reason = JOptionPane.showInputDialog(inputPane, "请输入取消原因：",
				inputPane.getReportTitle() + " 取消审核",
				JOptionPane.QUESTION_MESSAGE);
		// A blank answer asks again, so the result is either non-blank trimmed text or null when
		// the user cancels.
		if (reason != null) {
			reason = reason.trim();
			if(reason.length() == 0){
				reason = inputCancelReason(inputPane, tip);
			}
		}
		return reason;
	}

	public static void showFrame(JDesktopPane desktop,
			Container modulePane) {
		// A frame already open under the pane's name is reused with the new content. Otherwise a
		// new frame is created, sized and registered with the desktop.
		JInternalFrame frame = TreeSelectionLnr.findFrame(desktop, modulePane
				.getName());
		if (frame == null) {
			frame = TreeSelectionLnr.createFrame(modulePane.getName());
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

	public static ComboItem[] getInputableMaterialTypes() {
		// Limits types to the user's qxdh list, applied to the dm column.
		String filter = ClientUtil.getMaterialTypeFilterOfMe("dm");
		// Keeps only types that no wzlb row names as its gsdl, that is, types with no sub-types.
		String mandantoryFilter = "NOT EXISTS(SELECT 2 FROM wzlb a WHERE a.gsdl=b.dm)";
		if (!isNull(filter)) {
			mandantoryFilter = new StringBuilder(mandantoryFilter)
					.append(" AND ").append(filter).toString();
		}
		ComboItem[] values = (ComboItem[]) SysPropertyImpl.getProperty(
				SysProperty.P_WZLB, mandantoryFilter);
		return values;
	}

	public static String[] getInputableMaterialTypesName() {
		ComboItem[] all = getInputableMaterialTypes();
		String[] ret = new String[all.length];
		for (int i = 0; i < all.length; i++) {
			String x = all[i].getName().toString();
			int indexSepratorBetweenCodeName = x.indexOf('|');
			// Keeps the text after the '|' separator as the name, and leaves text without a
			// separator, or with it at index 0, unchanged.
			if (indexSepratorBetweenCodeName > 0) {
				x = x.substring(indexSepratorBetweenCodeName + 1);
			}
			ret[i] = x;
		}
		return ret;
	}

	public static boolean isValidBatchNo(Component trigger, String cpbh,
			String ph) {
		String noRegex = ClientUtil.getConfig("srkz.lpxx.regex");
		// An empty or missing srkz.lpxx.regex setting accepts any batch number. A mismatch is
		// reported only when a trigger component is given.
		if (noRegex != null && noRegex.length() > 0 && !ph.matches(noRegex)) {
			if(trigger!=null){
				ZCFixPanel.showMessageDialog(trigger, ph + " 格式不正确",
					JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
		return true;
	}

	/**
	 * 取消入库、出库过磅动作时的库存量检查
	 *
	 * @return 总是返回true
	 */
	public static boolean ignoreScopeCheck() {
		return true;
        }
	/**
	 * 取消入库、出库过磅动作时的有效期检查
	 *
	 * @return 总是返回true
	 */
	public static boolean ignoreExpiryCheck() {
		return true;
    }

	public static byte[] getImageFieldData(String field, String table,
			String[] keys, Object[] keysValue) {
		return null;
	}

	public static byte[] getImageFieldData(String field, String table,
			Object keys, Object keysValue) {
		// The key names and values are sent as they are. A failure throws with the server's
		// message instead of returning null.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(1, 5,
				new Object[] { field, table, keys, keysValue });
		if (SecureAccesser.isSuccess(ofs, null)) {
			return (byte[]) ofs.getReturnedValue();
		} else {
			throw new RuntimeException((String) ofs.getReturnedValue());
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, byte[]> getImageFieldDataRows(
			String imageIdField, String imageStoreField, String table,
			Object keys, Object keysValue) {
		// Returns image bytes keyed by the image ID field's value. A failure throws with the
		// server's message.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(1, 6,
				new Object[] { imageIdField, imageStoreField, table, keys,
						keysValue });
		if (SecureAccesser.isSuccess(ofs, null)) {
			return (Map<String, byte[]>) ofs.getReturnedValue();
		} else {
			throw new RuntimeException((String) ofs.getReturnedValue());
		}
	}

	/**
	 * 数量和件数之间自动能相互转换
	 */
	public static void autoConvertJsAndSl(TableModel tableModel,
			final int indexColumnSl, final int indexColumnJs,
			final int indexColumnJzl) {
		tableModel.addTableModelListener(new javax.swing.event.TableModelListener() {

			// Set while this listener writes a cell, so the change event it fires is ignored and
			// the two columns do not update each other in a loop.
			boolean trigger = false;

			public void tableChanged(TableModelEvent e) {
				// Reacts only to UPDATE events on the sl or js column, and only for the event's
				// first row.
				if (trigger || e.getType() != TableModelEvent.UPDATE) {
					return;
				}
				int column = e.getColumn();
				if (column != indexColumnSl && column != indexColumnJs) {
					return;
				}
				int row = e.getFirstRow();
				TableModel tm = (TableModel) e.getSource();
				double jzl;
				String jzlStr = (String) tm.getValueAt(row, indexColumnJzl);
				// An empty pack size counts as 1, so pieces and quantity are then equal.
				if (ClientUtil.isNull(jzlStr)) {
					jzl = 1;
				} else {
					jzl = ClientUtil.doubleValue(jzlStr);
				}
				String input = (String) tm.getValueAt(row, column);
				// A changed sl sets js to whole packs, and a changed js sets sl to js times the
				// pack size. With pack size 12, js "3" gives sl "36" and sl "40" gives js "3".
				if (column == indexColumnSl) {
					String result = ClientUtil.isNull(input) ? ""
							: ClientUtil.getPackages(ClientUtil
									.doubleValue(input), jzl);
					// The cell is written only when the value differs, which avoids needless
					// change events.
					if (!ClientUtil.isObjectEqual(tm
							.getValueAt(row, indexColumnJs), result)) {
						trigger = true;
						tm.setValueAt(result, row, indexColumnJs);
						trigger = false;
					}
				} else {
					String result = ClientUtil.isNull(input) ? ""
							: ClientUtil
									.stringOfDouble(
											ClientUtil.doubleValue(input) * jzl,
											3);
					if (!ClientUtil.isObjectEqual(tm
							.getValueAt(row, indexColumnSl), result)) {
						trigger = true;
						tm.setValueAt(result, row, indexColumnSl);
						trigger = false;
					}
				}
			}
		});
	}

	/**
	 * A、B两列变化时自动计算差值A-B到差值列，结果为BigDecimal的plain String
	 */
	public static void autoSetDifference(TableModel tableModel,
			final int indexColumnA, final int indexColumnB,
			final int indexColumnDiff) {
		tableModel.addTableModelListener(new javax.swing.event.TableModelListener() {

			boolean trigger = false;

			public void tableChanged(TableModelEvent e) {
				if (trigger || e.getType() != TableModelEvent.UPDATE) {
					return;
				}
				int column = e.getColumn();
				if (column != indexColumnA && column != indexColumnB) {
					return;
				}
				BigDecimal a, b;
				int row = e.getFirstRow();
				TableModel tm = (TableModel) e.getSource();
				a = StringKit.bigDecimalValue(tm.getValueAt(row, indexColumnA));
				Object columnBCellValue = tm.getValueAt(row, indexColumnB);
				// An empty B is set to A's value. This write is not guarded by trigger, so its
				// event runs this listener again with B filled.
				if ("".equals(columnBCellValue)) {
					tm.setValueAt(a.toPlainString(), row, indexColumnB);
					return;
				}
				b = StringKit.bigDecimalValue(columnBCellValue);
				// When A is less than B, the edited cell and the difference are both cleared.
				if (a.compareTo(b)<0) {
					trigger = true;
					tm.setValueAt("", row, column);
					tm.setValueAt("", row, indexColumnDiff);
					trigger = false;
				} else {
					// The comparison with StringKit.ZERO is by reference, so the difference is
					// blanked only when that exact instance comes back. Otherwise A "10" and B "4"
					// give "6".
					String result = a == StringKit.ZERO || b == StringKit.ZERO? ""
							: a.subtract(b).toPlainString();
					// 输出表中的数据是BigDecimal.toPlainString结果字符串
					if (!tm.getValueAt(row, indexColumnDiff).equals(result)) {
						tm.setValueAt(result, row, indexColumnDiff);
					}
				}
			}
		});
	}

	/**
	 * 解析用户输入的件数与数量，如 20*5 表示20件加5，计算总量。
	 *
	 * @param txtFrsl
	 *            失败时负责显示消息
	 * @param frslString
	 *            用户输入
	 * @param bzl
	 *            包装量
	 * @return 返回总量和件数，失败时返回null
	 */
	public static BigDecimal[] calculate(JTextField txtFrsl, String frslString,
			BigDecimal bzl) {
		BigDecimal frsl = null, frjs = null, amount = null;
		// searchNumberStr takes index as an in-out holder, and it returns the found number's start
		// with its end in index[0].
		int index[] = new int[1];
		int numberStart = StringKit.searchNumberStr(frslString, index, true);
		frsl = null;
		// A start before the end means a number was found.
		if (numberStart < index[0]) {
			try {
				// Text made only of digits, parentheses and the characters from '+' to '/' (plus
				// '*') is evaluated as arithmetic first. A BigDecimal result returns with a null
				// piece count.
				if (frslString.matches("[+-/*()0-9]+")) {
					Number nb = Calculator.calculate(frslString);
					if (nb instanceof BigDecimal) {
						return new BigDecimal[] { (BigDecimal) nb, null };
					}
				}
			} catch (ParseException ex) {

			}
			// Otherwise the text must start with a number, or the user gets an error and null is
			// returned.
			if (numberStart == 0) {
				// When more text follows the first number, that number is the piece count and the
				// next number found is the loose quantity, or ZERO when there is none.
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
				// 计算总量
				if (bzl != null && frjs != null) {
					amount = frjs.multiply(bzl);
					// The reference check against StringKit.ZERO skips adding the default zero.
					if (frsl != StringKit.ZERO) {
						amount = amount.add(frsl);
					}
				} else {
					// Without a pack size or a piece count, the total is the number itself and the
					// piece count stays null.
					amount = frsl;
				}
			} else {
				ZCFixPanel.showMessageDialog(txtFrsl, "输入的字符串前面必须是数字");
				return null;
			}
		} else {
			// 输入的字符串内没有数字，返回报错
			ZCFixPanel.showMessageDialog(txtFrsl, "不是有效数字");
			return null;
		}
		// Returns the total first and the piece count second.
		return new BigDecimal[] { amount, frjs };
	}

	/**
	 * 根据 get_cells_pch 参数返回电池条码中批次号字串的起始索引和结束索引
	 *
	 * @return 如果没有定义，返回{0,4}
	 */
	public static int[] getPchStartAndEnd() {
		int start = 0;
		int length = 4;
		String 获取批次号字串参数 = ClientUtil.getConfig("get_cells_pch");
		if (!ClientUtil.isNull(获取批次号字串参数)) {
			// The setting has the form "start,length" with a 1-based start. "5,6" gives {4, 10}.
			// It must contain a comma, or substring throws.
			int indexSep = 获取批次号字串参数.indexOf(',');
			start = Integer.parseInt(
					获取批次号字串参数.substring(0, indexSep).trim()) - 1;
			length = Integer.parseInt(获取批次号字串参数.substring(1 + indexSep)
					.trim());
		}
		return new int[] { start, start + length };
	}

	/**
	 * 根据 get_cells_pch 参数返回电池条码中的批次号
	 */
	public static String get电池生产批次号(String 电池条码) {
		return substring(电池条码, getPchStartAndEnd());
	}

	private static String substring(String 电池条码, int[] startAndEndIndex) {
		int endIndex = startAndEndIndex[1];
		// A barcode shorter than the end index gives "" instead of throwing.
		if (电池条码.length() >= endIndex) {
			return 电池条码.substring(startAndEndIndex[0], endIndex);
		}
		return "";
	}

	/**
	 * 根据批次号判断是否是假电池
	 */
	public static boolean is假电池(String 批次号) {
		// The check is a case-sensitive prefix test on the batch number.
		return 批次号.startsWith("BYD");
	}

	/**
	 * 根据 get_cells_cldm 参数返回电池条码中材料代码字串的起始索引和结束索引
	 *
	 * @return 如果没有定义，返回{8,12}
	 */
	public static int[] getCldmStartAndEnd() {
		// The default is the 4 characters starting at index 8, used when get_cells_cldm is not
		// set. The setting is parsed in the same way as get_cells_pch.
		int start = 8;
		int length = 4;
		String 获取材料代码字串参数 = ClientUtil.getConfig("get_cells_cldm");
		if (!ClientUtil.isNull(获取材料代码字串参数)) {
			int indexSep = 获取材料代码字串参数.indexOf(',');
			start = Integer.parseInt(
					获取材料代码字串参数.substring(0, indexSep).trim()) - 1;
			length = Integer.parseInt(获取材料代码字串参数.substring(1 + indexSep)
					.trim());
		}
		return new int[] { start, start + length };
	}

	/**
	 * 根据 get_cells_cldm 参数返回电池条码中的材料代码
	 */
	public static String get材料代码(String 电池条码) {
		return substring(电池条码, getCldmStartAndEnd());
	}

	/**
	 * @return 托盘未组盘且不在库时返回true
	 */
	public static boolean checkPalletUsable(String tpbh, Component c) {
		boolean ok = true;
		// Looks the pallet up both in the job view and in stock. getSingleRow throws when the
		// query fails.
		String sql = "SELECT kw AS jrwz,zlh AS sywz FROM v_zyzl WHERE tph=?\n UNION ALL SELECT kwbh jrwz, NULL AS sywz FROM cpkcxx WHERE tpbh=? ORDER BY 2";
		Map 托盘信息 = getSingleRow(sql, new Object[] { tpbh, tpbh });
		if (托盘信息 != null) {
			Object sywz = 托盘信息.get("sywz");
			// A pallet already in a job is reported first, with its job number. Only when it is
			// not in a job is an in-stock location checked.
			if (!isNull(sywz)) {
				ZCFixPanel.showMessageDialog(c, "此托盘已组盘，指令号 " + sywz);
				ok = false;
			} else {
				Object jrwz = 托盘信息.get("jrwz");
				if (!isNull(jrwz)) {
					ZCFixPanel.showMessageDialog(c, "此托盘已经在库，库位号 " + jrwz);
					ok = false;
				}
			}
		}
		if (!ok) {
			// On failure the input's text is selected and focus returns to it, so the user can
			// type another pallet.
			if (c instanceof JTextComponent) {
				((JTextComponent) c).selectAll();
			}
			c.requestFocus();
		}
		return ok;
	}

	/**
	 * 返回生产工序流程两个工序目标之间的间隔步数
	 * @return null 表示异常结果
	 */
	public static Integer get工序差(String cpbh, String lpxx, String tpbh,
			String 目标工序, String 当前工序) {
		int stepFrom = 0, stepTo = 0;
		// Equal processes return 0.
		if (!目标工序.equals(当前工序)) {
			// A one-character target is read as a hex digit, with an empty current step counting
			// as 0. Current "3" and target "A" give 10-3 = 7.
			if (目标工序.length() == 1) {
				if (!ClientUtil.isNull(当前工序)) {
					stepFrom = Character.digit(当前工序.charAt(0), 16);
				}
				stepTo = Character.digit(目标工序.charAt(0), 16);
			} else {
				// Rows matching this pallet sort first, then rows for this lot, then general ones.
				// Within each group the current process sorts before the target.
				String sql = "SELECT a.FlowID,a.ProcessID,a.StepNo FROM sc_FlowInfo a JOIN sc_FlowModels b\n on b.Model=? AND a.FlowID=b.FlowID AND (b.LotNo IS NULL OR b.LotNo=?)\n AND (b.Pallet_No IS NULL OR b.Pallet_No=?)\nORDER BY CASE WHEN b.Pallet_No=? THEN 0 WHEN b.LotNo=? THEN 1 ELSE 2 END\n,CASE WHEN a.ProcessID=? THEN 0 WHEN a.ProcessID=? THEN 1 ELSE 2 END";
				List<List> flow = ClientUtil.getSqlResult(sql, new Object[] {
						cpbh, lpxx, tpbh, tpbh, lpxx, 当前工序, 目标工序 });
				System.out.println("flow=" + flow);
				int n = flow.size();
				// No flow row returns null.
				if (n == 0) {
					return null;
				}
				List<String> first = flow.get(0);
				// With a single row and a current process set, the result is always null. Without
				// a current process, the step is that row's StepNo, or 1 when the row is the
				// target itself.
				if (n == 1) {
					if (!isNull(当前工序)) {
						if (first.get(1).equals(当前工序)) {
							return null;
						}
						return null;
					} else {
						if (!first.get(1).equals(目标工序)) {
							stepTo = Integer.parseInt(first.get(2));
						} else {
							stepTo = 1;
						}
					}

				} else {
					List<String> second = flow.get(1);
					// The two leading rows must belong to the same flow, or null is returned.
					if (!first.get(0).equals(second.get(0))) {
						return null;
					}
					// With no current process, the first row must be the target, and the count
					// then starts as 1.
					if (isNull(当前工序)) {
						// 当前工序无，先匹配目标工序
						if (!first.get(1).equals(目标工序)) {
							return null;
						} else {
							// 假设可以从头顺序执行工序直至目标工序
							stepTo = 1;
						}

					} else {
						// The first row sets the start step when it matches the current process,
						// and the second sets the end step when it matches the target. Steps 2 and
						// 6 give 4.
						if (first.get(1).equals(当前工序)) {
							stepFrom = Integer.parseInt(first.get(2));
						}

					}

					if (second.get(1).equals(目标工序)) {
						stepTo = Integer.parseInt(second.get(2));
					}
				}
			}
		}
		return stepTo - stepFrom;
	}

	/**
	 * 设定一组检查框总是只能选择一个
	 */
	public static void enableOnlyCheckOne(AbstractButton... chks) {
		// Selecting one button clears every other selected one. Deselection events are ignored, so
		// the clearing does not cascade.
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

	/**
	 * 处理常用的双击动作，显示详细信息相关数据表
	 * @param trigger 触发组件，一般是触发的MainPaneRoot
	 * @param e 附带的双击鼠标事件
	 * @return 是否显示了详细信息窗口
	 */
	public static boolean processCommonDoubleClick(MainPaneRoot trigger, MouseEvent e) {
		JTable mainTable = trigger.getMainTable();
		int clickColumn = mainTable.getSelectedColumn();
		String key = "doubleClick.ShowWindow";
		// A window shown by an earlier double-click, found through this client property, is closed
		// first.
		MainPaneRoot mpr = (MainPaneRoot)trigger.getClientProperty(key);
		if(mpr != null){
			Window w = SwingUtilities.getWindowAncestor(mpr);
			if(w != null && w.isShowing()){
				w.dispose();
			}
		}
		String tpbh = null;
		// Only a double-click on the StoreJobNo column is handled. The stored pane is then used as
		// a CellStore and loaded with the job number.
		if (clickColumn == trigger.findColumn("StoreJobNo")) {
			tpbh = (String) trigger.getMainTable().getValueAt(trigger.getSelectedRow(), clickColumn);
			((CellStore)mpr).queryJob(intValue(tpbh));
			int cnt = mpr.getMainTableModel().getRowCount();
			// An empty result shows nothing and returns false.
			if(cnt == 0){
				return false;
			}
			// The table shows one row more than the data, capped at 30.
			mpr.getMainTable().setVisibleRowCount(Math.min(cnt + 1, 30));
			JDialog d = ZCFixPanel.showWithDialog(trigger, String.format("%s %s 绑定电池信息",
					mainTable.getColumnModel().getColumn(clickColumn).getHeaderValue(),tpbh),false,mpr);
			// The non-modal dialog opens one pixel off the cursor and is shifted back to stay on
			// screen. On a screen 1920 px wide, x 1800 with a dialog 300 px wide moves left by 180
			// to x 1620.
			Point p = e.getLocationOnScreen();
			p.translate(1, 1);
			Dimension ss = ZCToolKits.getScreenSize();
			int diff = p.x + d.getWidth() - ss.width;
			if(diff>0){
				p.translate(-diff, 0);
			}
			diff = p.y + d.getHeight() - ss.height;
			if(diff>0){
				p.translate(0, -diff);
			}
			d.setLocation(p.getLocation());
			return true;
		}
		return false;
	}

	/**
	 * 计算百分比字符串，最多两位小数
	 */
	public static String getPercent(int x,int total){
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(2);
		// Divides in float and keeps at most two decimals in the default locale's format, so 1 of
		// 3 gives "33.33%".
		String result = numberFormat.format((float) x / (float) total * 100);
		return result + "%";
   }

	/**
	 * 返回选择行数组中某字段字符串值到一个数组
	 * @param mpr 数据面板
	 * @param indexRows 选择的行索引
	 * @return 返回选定列的值
	 */
	 public static String[] getStringFieldValueOfRows(MainPaneRoot mpr,int[] indexRows, String field) {
		 String[] fieldsValue = new String[indexRows.length];
		 for (int i = indexRows.length - 1; i >= 0; i--) {
		 // Values are stored at the same positions as their rows in indexRows, and each is read as
		 // a String by the pane.
		 fieldsValue[i] = mpr.getStringValueAt(indexRows[i], field);
		 }
		 return fieldsValue;
	}

	 /**
	  * 返回两个字符串在共同长度内第一个不同字符的索引
	  * <p>
	  * 遇到相同的左括号时，返回括号后一位的索引（超出共同长度时返回-1）；没有差异时返回-1
	  * 
	  * @param a 将参与比较的源字符串
	  * @param b 与源字符串比较的字符串
	  * @return 返回两个字符串中不同字符的索引
	  */
	 public static int findDiffCharIndex(final String a, final String b) {
		 // Compares only up to the shorter length, so when one string is a prefix of the other the
		 // result is -1.
		 int lenA = a.length(), lenB = b.length(), n = Math.min(lenA, lenB);
		 int ret = -1, i = 0;
		 char c;
		 for (; i < n; i++) {
			 c = a.charAt(i);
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

}
