/*
 * Shows rows of the sys_config table and lets a user edit one row's current value. The constructor
 * picks the columns, a row filter and the sort order. doModify copies the selected row into UPane,
 * whose jbInit builds a dqz editor that matches the row's sjlx and reads its limits or choices
 * from qzfw. On a successful save, UPane updates the row in place, masks password values, and
 * drops the cached config property. getQueryPane supplies the search fields.
 */
package com.ralvolor.wms.sys.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.sys.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.MultiComboBox;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCDoubleTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryPane;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ConfigPane extends MainPaneRoot {
	public ConfigPane() {
		// Each ComboItem pairs a column expression with its caption. The dqz expression is a SQL
		// CASE that lists password-type values as '***'.
		super(new Object[] { "ID_pzx", new ComboItem("pzsm", "配置项名称"),
				new ComboItem("mrz", "默认值"),
				new ComboItem("CASE WHEN sjlx='password' AND dqz IS NOT NULL THEN '***' ELSE dqz END dqz", "当前值"), "sjlx",
				new ComboItem("qzfw", "取值范围"), "bz", new ComboItem("xgsj", "修改时间") }, "sys_config",
				new boolean[] { false, false, true }, null);
		catalog = Catalog.YEWU_SYS;
		opr = Constant.OPR_MT_CONFIG;

		// sjlx is selected but hidden, because UPane reads it from the selected row to choose the
		// editor.
		hideColumn("sjlx");
		mainTable.getColumn("qzfw").setPreferredWidth(400);

		// only the built-in administrator sees system-level items
		if (!UserInfoData.single.getYhm().equals("superadmin")) {
			// Other users see only rows with lx='U' and do not see the ID column.
			defaultFilter = "lx='U'";
			hideColumn("ID_pzx");
		}
		orderFilter = "ORDER BY groupID,pzsm";
	}

	public void doModify() {
		UPane pane = new UPane();
		// The selected row map becomes param in UPane, and its ID_pzx later keys the update.
		Map old = MainPaneHelper.constructSelectedRow(this);
		pane.init(old);

		EditPaneRoot.showDefaultDialog(this, getUpdateTitle(), true, pane);
	}

	class UPane extends EditPaneRoot {
		private final EditPaneHelper eph = new EditPaneHelper(ConfigPane.this);
		/**
		 * Set in jbInit from the row's sjlx; it stays null if sjlx matches no branch.
		 */
		private JComponent txtDqz = null;

		public UPane() {
			super(false);
		}

		protected void init(Object newData) {
			// jbInit reads sjlx and qzfw from param, so param is assigned first.
			this.param = newData;
			super.init(newData);
			eph.showFieldsValue((Map) newData);
			// After the fields are filled, the password box is cleared so the masked '***' from
			// the list is not shown as its content.
			if (txtDqz instanceof JPasswordField)
				((JPasswordField) txtDqz).setText(null);
		}

		protected Object getNewData() {
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			// ID_pzx comes from the original row because no input field holds it, and xgsj is
			// stamped with the current time.
			nw.put("ID_pzx", ((Map) param).get("ID_pzx"));
			nw.put("xgsj", new Date());
			return nw;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel detailPane = new ZCFixPanel();

			JTextArea txtPzsm = new JTextArea(3, 50);
			txtPzsm.setEditable(false);
			txtPzsm.setWrapStyleWord(true);
			txtPzsm.setLineWrap(true);
			JScrollPane sp = new JScrollPane(txtPzsm);
			eph.putFieldInput("pzsm", txtPzsm);
			sp.setBorder(BorderFactory.createTitledBorder(ConfigPane.this.getString("pzsm")));
			detailPane.addComToModel(sp, 3, 1, 1);
			detailPane.newLine();

			detailPane.addComToModel(new JLabel(ConfigPane.this.getString("dqz")));
			Map rowData = (Map) param;
			// Lowercased, so "LIST" and "list" select the same editor.
			String sjlx = ((String) rowData.get("sjlx")).toLowerCase();
			String qzfw = (String) rowData.get("qzfw");

			if (sjlx.equals("list")) {
				// entries are "value=label", separated by ';'
				StringTokenizer linesString = new StringTokenizer(qzfw, ";");
				Vector availableValues = new Vector(linesString.countTokens());
				while (linesString.hasMoreTokens()) {
					String lineInfo = linesString.nextToken();
					int indexDelimeter = lineInfo.indexOf('=');
					String oneValue = indexDelimeter >= 0 ? lineInfo.substring(0, indexDelimeter) : lineInfo;
					availableValues.add(new ComboItem(oneValue.trim(), lineInfo));
				}
				txtDqz = new ZCComboBox(availableValues);
				detailPane.addComToModel(txtDqz, true);
			} else if (sjlx.equals("datetime")) {
				// For datetime, qzfw is used directly as the date pattern.
				txtDqz = new ZCDateTextField(20);
				((ZCDateTextField) txtDqz).setDatePattern(qzfw);
				detailPane.addComToModel(txtDqz, true);
			} else if (sjlx.startsWith("number")) {
				// qzfw is read as "min~max" and sjlx as "number(scale)". For "number(2)" with
				// "0~100", the field allows 0 to 100 with scale 2. Any part that fails to parse
				// keeps its default, so "~50" keeps min -999999999.99 and sets max to 50. The
				// parse uses the default locale's NumberFormat.
				double min = -999999999.99;
				try {
					min = NumberFormat.getInstance().parse(qzfw.substring(0, qzfw.indexOf('~'))).doubleValue();
				} catch (Exception ex) {
				}
				double max = Double.MAX_VALUE;
				try {
					max = NumberFormat.getInstance().parse(qzfw.substring(qzfw.indexOf('~') + 1)).doubleValue();
				} catch (Exception ex) {
				}
				int scale = 0;
				try {
					scale = Integer.parseInt(sjlx.substring(sjlx.indexOf('(') + 1, sjlx.indexOf(')')));
				} catch (Exception ex) {
				}
				txtDqz = new ZCDoubleTextField(min, max, scale, 20);
				detailPane.addComToModel(txtDqz, true);
			} else if (sjlx.equals("text")) {
				txtDqz = new JTextArea(10, 50);
				detailPane.addComToModel(new JScrollPane(txtDqz), true);
			} else if (sjlx.equals("string")) {
				txtDqz = new JTextField(30);
				detailPane.addComToModel(txtDqz, true);
			} else if (sjlx.equals("password")) {
				txtDqz = new JPasswordField(20);
				detailPane.addComToModel(txtDqz, true);
			} else if (sjlx.equals("multi")) {
				// Example: "a=Alpha" gives value "a" and label "Alpha". Without '=',
				// indexDelimeter is -1, so substring(0) makes the whole entry both the value and
				// the label. Unlike list, values are not trimmed.
				StringTokenizer linesString = new StringTokenizer(qzfw, ";");
				List availableValues = new ArrayList(linesString.countTokens());
				while (linesString.hasMoreTokens()) {
					String lineInfo = linesString.nextToken();
					int indexDelimeter = lineInfo.indexOf('=');
					String oneValue = indexDelimeter >= 0 ? lineInfo.substring(0, indexDelimeter) : lineInfo.substring(indexDelimeter + 1);
					availableValues.add(new ComboItem(oneValue, lineInfo.substring(indexDelimeter + 1)));
				}
				txtDqz = new MultiComboBox(ConfigPane.this.getString("dqz"), availableValues.toArray());
				detailPane.addComToModel(txtDqz, true);
			}
			// Registers whichever editor was built so eph can fill and read "dqz".
			eph.putFieldInput("dqz", txtDqz);

			// Multi-line text and multi-select editors are left out of the TextFieldGroup with
			// cmdSave.
			if (!(sjlx.equals("text") || sjlx.equals("multi")))
				new TextFieldGroup(new JComponent[] { txtDqz }, cmdSave);

			detailPane.newLine();
			JTextArea txtBz = new JTextArea(3, 50);
			txtBz.setEditable(false);
			txtBz.setWrapStyleWord(true);
			txtBz.setLineWrap(true);
			sp = new JScrollPane(txtBz);
			eph.putFieldInput("bz", txtBz);
			sp.setBorder(BorderFactory.createTitledBorder(ConfigPane.this.getString("bz")));
			detailPane.addComToModel(sp, 3, 1, 1);
			return detailPane.getSubPane();
		}

		public boolean save(AbstractButton cmdSave) {
			Map d = (Map) getNewData();
			// Request code 2 carries the new row map and a null second argument.
			ObjectFromServlet ofs = ConfigPane.this.commitRequest(2, new Object[] { d, null });

			if (SecureAccesser.isSuccess(ofs, this)) {
				// Runs only on success: xgsj is turned into a display string, and a password is
				// masked the same way as the listing's CASE before the row is updated.
				d.put("xgsj", new SimpleDateFormat(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT).format(new Date()));
				if (txtDqz instanceof JPasswordField && d.get("dqz") != null)
					d.put("dqz", "***");
				MainPaneHelper.updateRow(ConfigPane.this, d, ConfigPane.this.getSelectedRow());
				// Removes the cached config property so later reads do not use the old value.
				SysPropertyImpl.remove(SysProperty.P_SYS_CONFIG);
			}
			return ofs.isSuccess();
		}
	}

	protected QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();
		qp.addQueryItem(createQueryItem("pzsm", null, (byte) 3));
		qp.addQueryItem(createQueryItem("bz", null, (byte) 0));
		qp.addQueryItem(createQueryItem("xgsj", ObjectFactory.getDefaultRangeTime(), (byte) 0));
		return qp;
	}
}
