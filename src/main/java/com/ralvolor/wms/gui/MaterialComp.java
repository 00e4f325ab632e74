/*
 * Lets the user pick one material record by code from the table named by tableStoreCode and shows
 * that record's other columns in fields and combo boxes beside the code box. init fills
 * fieldsToFetch and lays out an optional query pane, the code combo and read-only fields.
 * getListItems and setSelectedItem build SQL through createSelectStmt or appendFieldsList and turn
 * each server row into a CodeWrapper through fetchOptionsByStmt. Column positions in each row
 * follow fieldsToFetch, so getFieldValue, indexOfField and the listeners from showFieldValueOn and
 * showOtherFieldValueOn read values by that same index. The static materialContentFormat, shared
 * by every instance, chooses the combo text and part of the layout.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.SearchableTextField;
import com.solrinix.swing.TextFocusGainedListener;
import com.solrinix.swing.ZCComboModel;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * 选择物资
 */
public class MaterialComp extends ZCFixPanel implements
		SearchableTextField.ListItemSelector, CodeFetchInterface {

	private final String tableStoreCode;
	/**
	 * Column list for every SELECT this class builds; the order fixes the column index that each
	 * CodeWrapper value is read by.
	 */
	protected String[] fieldsToFetch = new String[10];
	//输入字段
	protected int cntFields = 0;
	//格式化输出字段
	public static int materialContentFormat = 0;


	/**
	 * Editable code box whose items are CodeWrapper rows; its selection is the source of every
	 * field value this class returns.
	 */
	protected final CodeComboBox cbOptions;
	private JTextField txtCpmc;
	private JTextField txtCpgg1, txtCpgg2, txtCpgg3;
	private JTextField txtJhj;

	private JTextField txtPmh;
	private final JTextField txtTxm = new JTextField(10);
	private JTextField cbJldw;
	private JComboBox cbWzlb;
	private boolean forQuery;
	/**
	 * Does not call init and leaves rb unset, so the column list and layout are the subclass's
	 * work; queryPane stays null, which createSelectStmt allows for.
	 */
	protected MaterialComp(String tableStoreCode) {
		this.tableStoreCode = tableStoreCode;
		cbOptions = new CodeComboBox(this);
	}

	/**
	 *
	 * @param mpr
	 * @param tableStoreCode 物资数据表
	 */
	public MaterialComp(MainPaneRoot mpr, String tableStoreCode) {
		this.tableStoreCode = tableStoreCode;
		cbOptions = new CodeComboBox(this);
		// rb has to be set before init, which reads labels, column checks and query items from it.
		rb = mpr;

		init();
	}

	private void init() {
		// Positions matter: fetchOptionsByStmt reads the code at 0, cpmc at 3 and cpgg1 to cpgg3
		// at 4 to 6, and the ORDER BY 2,3 in createSelectStmt sorts by wzlb and pmh.
		fieldsToFetch[cntFields++] = "cpbh";
		fieldsToFetch[cntFields++] = "wzlb";
		fieldsToFetch[cntFields++] = "pmh";
		fieldsToFetch[cntFields++] = "cpmc";
		fieldsToFetch[cntFields++] = "cpgg1";
		fieldsToFetch[cntFields++] = "cpgg2";
		fieldsToFetch[cntFields++] = "cpgg3";
		fieldsToFetch[cntFields++] = "txm";
		fieldsToFetch[cntFields++] = "jldw";
		fieldsToFetch[cntFields++] = "jhj";

		SearchableTextField editorField = new SearchableTextField();
		editorField.addFocusListener(TextFocusGainedListener.SINGLETON);
		editorField.setListItemsSelector(this);
		editorField.setToolTipText("双击鼠标左键或按右向光标键进行筛选");
		cbOptions.setEditor(editorField);

		// The config value is a plain text list of column names; each check below is a substring
		// test on it, and a missing value becomes an empty string, which adds no query items.
		String searchFields = ClientUtil.getConfig("cpxx_input_srchFlds");
		if (searchFields == null)
			searchFields = "";
		QueryPane qp = queryPane = new QueryPane();
		cbWzlb = ObjectFactory.createWzlbComboBox();
		// The material type filter is offered only when the combo has more than one item to choose
		// from.
		if (searchFields.indexOf("wzlb") >= 0 && cbWzlb.getItemCount() > 1) {
			qp.addQueryItem(new QueryItem(rb.getString("wzlb"), cbWzlb, "wzlb",
					(byte) 0), 0);
		}
		if (searchFields.indexOf("txm") >= 0) {
			QueryItem qi = rb.createQueryItem("txm", null,
					(byte) 0);
			qi.setHasNullValue(false);
			qi.setSelected(true);
			qp.addQueryItem(qi);
		}

		txtPmh = new JTextField(10);
		// pmh is offered only when the configuration names it and rb also has a pmh column.
		if (searchFields.indexOf("pmh") >= 0 && rb.findColumn("pmh") >= 0) {
			QueryItem qi = rb.createQueryItem("pmh", txtPmh,
					(byte) 0);
			qi.setHasNullValue(false);
			qi.setSelected(true);
			qp.addQueryItem(qi);
		}
		if (searchFields.indexOf("cpmc") >= 0) {
			QueryItem qi = rb.createQueryItem("cpmc", null,
					(byte) 3);
			qi.setHasNullValue(false);
			qi.setSelected(true);
			qp.addQueryItem(qi);
		}
		// The query pane is laid out only when at least one filter item was added to it.
		if (qp.getComponentCount() > 0) {
			qp.setBorder(BorderFactory.createTitledBorder(rb.getString("cpbh")
					+ " 筛选条件输入区"));
			this.addComToModel(qp, 6, true);
		}
		newLine();

		this.addComToModel(new JLabel(rb.getString("cpbh")));
		// Format 9 shows the bare code, so the box keeps its preferred width and shares its row;
		// all other formats widen it to 300 pixels over five cells.
		if (materialContentFormat != 9) {
			cbOptions.setPreferredSize(new Dimension(300, cbOptions.getPreferredSize().height));
			this.addComToModel(cbOptions, 5, true);
			this.newLine();
		}
		else
			this.addComToModel(cbOptions, true);
		// A query-only instance stops here, with just the filter area and the code box.
		if(forQuery)return ;

		if (!rb.isHideColumn("cpmc")) {
			txtCpmc = ObjectFactory.createReadableField(20);
			if (rb.findColumn("cpmc") >= 0) {
				this.addComToModel(new JLabel(rb.getString("cpmc")));
				if (materialContentFormat != 9)
					this.addComToModel(txtCpmc, 5, true);
				else
					this.addComToModel(txtCpmc, 3, true);
				newLine();
			}
		}
		if (!rb.isHideColumn("jhj") && rb.findColumn("jhj") >= 0) {
			txtJhj = ObjectFactory.createReadableField(8);
			this.addComToModel(new JLabel(rb.getString("jhj")));
			this.addComToModel(txtJhj,  true);
		}
		// The leading null takes index 0, the code column, which is already shown in the box
		// itself, so cbWzlb gets column 1, txtPmh column 2 and so on in fieldsToFetch order; null
		// components are skipped by the listener.
		showFieldValueOn(null, cbWzlb, txtPmh, txtCpmc, txtCpgg1, txtCpgg2,
				txtCpgg3, txtTxm, cbJldw, txtJhj);
	}

	private QueryPane queryPane;
	private MainPaneRoot rb;

	/**
	 * 显示前进行检查
	 */
	@Override
	public JPanel getSubPane() {
		// Counts the active (sfyx=1) records that the same recordFilter allows. With seven or
		// fewer, the whole list is loaded up front; with exactly one match the box is locked on
		// that one choice.
		String sql = "SELECT COUNT(*) FROM " + tableStoreCode + " WHERE sfyx=1";
		if (!ClientUtil.isNull(recordFilter)) {
			sql += " AND " + recordFilter;
		}
		int cnt = ClientUtil.intValue(ClientUtil.getSingleField(sql, null));
		if (cnt <= 7) {
			getListItems("");
			if (cnt == 1 && cbOptions.getItemCount() == 1) {
				cbOptions.setEnabled(false);
			}
		}
		return super.getSubPane();
	}

	public void clear() {
		// Takes the selected entry out of the list, not just the selection, then blanks every
		// linked field that exists.
		if (cbOptions.getSelectedIndex() > -1) {
			cbOptions.removeItemAt(cbOptions.getSelectedIndex());
			cbOptions.setSelectedIndex(-1);

			if (txtPmh != null)
				txtPmh.setText(null);
			if (txtCpmc != null)
				txtCpmc.setText(null);
			if (txtCpgg1 != null)
				txtCpgg1.setText(null);
			if (txtCpgg2 != null)
				txtCpgg2.setText(null);
			if (txtCpgg3 != null)
				txtCpgg3.setText(null);
			if (txtJhj != null)
				txtJhj.setText(null);
			if (cbJldw != null)
				cbJldw.setText(null);
			if (txtTxm != null)
				txtTxm.setText(null);
			cbOptions.requestFocus();
		}
	}

	/**
	 * Appends extra columns after the first cntFields entries, growing the array when needed.
	 * Example: ten base fields plus two extras give n = 12 and a new array of 12. cntFields stays
	 * unchanged, so showOtherFieldValueOn finds the extras at i + cntFields.
	 */
	public void setOtherFieldsToFetch(String... fields) {
		int i = cntFields;
		int n;
		if (fields instanceof String[])
			n = i + fields.length;
		else
			n = i + 1;
		if (n > fieldsToFetch.length) {
			String[] nw = new String[n];
			System.arraycopy(fieldsToFetch, 0, nw, 0, i);
			fieldsToFetch = nw;
		}
		Object appended = fields;
		for (; i < n; i++) {
			fieldsToFetch[i] = ((String[]) appended)[i - cntFields];
		}
	}

	@Override
	public Vector getListItems(String input) {
		// Called by the searchable editor with the typed text; a LIKE query replaces the combo
		// items, and a failed request returns an empty vector, leaving the current items in place.
		CodeWrapper[] codes = fetchOptionsByStmt(createSelectStmt(input, true)
				.toString());
		if (codes != null) {
			Vector items = new Vector(codes.length);
			for (int i = 0; i < codes.length; i++) {
				items.add(codes[i]);
			}
			cbOptions.setItems(items);
			return items;
		} else
			return new Vector(0);
	}

	/**
	 * Every condition is added as " AND ..."; at the end the first " AND " (5 characters) after
	 * the FROM clause becomes "\nWHERE ". Because sfyx=1 is always added, the WHERE is always
	 * there. Example: input A1 with the default pattern gives "... FROM t\nWHERE cpbh LIKE 'A1%'
	 * AND sfyx=1 ORDER BY 2,3".
	 */
	private StringBuffer createSelectStmt(String userInput, boolean like) {
		StringBuffer sql = new StringBuffer("SELECT ");
		appendFieldsList(sql);
		sql.append(" FROM ").append(tableStoreCode);

		int lenghBeforeWhere = sql.length();

		if (userInput.length() > 0) {
			// 转义单引号, 防止输入内容破坏SQL语句
			String escapedInput = userInput.replace("'", "''");
			sql.append(" AND ");
			if (like) {
				String matchPattern = ClientUtil.getConfig("cpxx_input_match");
				if (matchPattern == null || matchPattern.length() == 0)
					matchPattern = "cpbh LIKE ''{0}%''";

				// In the MessageFormat pattern, two single quotes produce one literal quote, so
				// the default pattern yields cpbh LIKE 'input%'. The value is written straight
				// into sql.
				MessageFormat inputMatch = new MessageFormat(matchPattern);
				inputMatch.format(new Object[] { escapedInput }, sql,
						new FieldPosition(0));
			} else {
				String field = ClientUtil.getConfig("cpxx_input_field");
				if (field == null || field.length() == 0)
					field = "cpbh";

				sql.append(field);
				sql.append("='").append(escapedInput).append('\'');
			}
		}

		if (like) {
			String wzlbFilter = ClientUtil.getMaterialTypeFilterOfMe();
			if (wzlbFilter.length() > 0) {
				sql.append(" AND ").append(wzlbFilter);
			}
			String otherFilter = queryPane == null ? "" : queryPane.getFilter(); // none in a code-only subclass
			if (otherFilter.length() > 0) {
				sql.append(" AND ").append(otherFilter);
			}
		}
		if (!ClientUtil.isNull(recordFilter)) {
			sql.append(" AND ").append(recordFilter);
		}
		sql.append(" AND sfyx=1");

		if (sql.length() > lenghBeforeWhere)
			sql.replace(lenghBeforeWhere, lenghBeforeWhere + 5, "\nWHERE ");
		// Sorts by the second and third selected columns when there are more than two, and
		// otherwise by the code column alone.
		sql.append(cntFields > 2 ? " ORDER BY 2,3" : " ORDER BY 1");
		return sql;
	}

	private void appendFieldsList(StringBuffer sql) {
		// Walks the whole array, not just cntFields, so every slot ends up in the select list.
		int n = fieldsToFetch.length;
		for (int i = 0; i < n; i++) {
			if (i > 0)
				sql.append(',');
			sql.append(fieldsToFetch[i]);
		}
	}

	public String getSelectedItem() {
		// Prefers column 0 of the selected CodeWrapper; if nothing is selected, the raw editor
		// value is returned, or an empty string when there is none.
		String code = getFieldValue(0);
		if ("".equals(code)) {
			code = (String) cbOptions.getSelectedItem();
			if (code == null)
				code = "";
		}
		return code;
	}

	public void setSelectedItem(String code) {
		if (code == null || code.length() == 0)
			cbOptions.setSelectedIndex(-1);
		else {
			int index;
			if (cbOptions.getItemCount() < 1) {
				index = -1;
			} else
				index = ((ZCComboModel) cbOptions.getModel())
						.getIndexOf(new CodeWrapper(code));
			if (index >= 0)
				cbOptions.setSelectedIndex(index);
			else {
				// If the code is not listed, it is looked up by exact cpbh with no other filters.
				// A match is put at the top and selected; otherwise the bare string is selected,
				// so later field reads return an empty string.
				StringBuffer sql = new StringBuffer("SELECT ");
				appendFieldsList(sql);
				sql.append(" FROM ").append(tableStoreCode);
				sql.append("\nWHERE ").append("cpbh");
				sql.append("='").append(code.replace("'", "''")).append('\'');
				CodeWrapper[] op = fetchOptionsByStmt(sql.toString());
				if (op != null && op.length > 0) {
					cbOptions.insertItemAt(op[0], 0);
					cbOptions.setSelectedIndex(0);
				} else
					cbOptions.setSelectedItem(code);
			}
		}
	}

	@Override
	public CodeWrapper[] fetchOptionsByCode(String code) {
		return fetchOptionsByStmt(createSelectStmt(code, false).toString());
	}

	/**
	 * 获取选择选项
	 */
	private CodeWrapper[] fetchOptionsByStmt(String stmt) {
		// Returns null when the request fails; on success, each returned row is a list of strings
		// in fieldsToFetch order.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(
				MainPaneRoot.SQL_SERVICE, 1, stmt);
		CodeWrapper[] codes = null;
		if (SecureAccesser.isSuccess(ofs, this)) {
			Vector<List> items = (Vector) ofs.getReturnedValue();
			int size = items.size();
			codes = new CodeWrapper[size];
			for (int i = 0; i < size; i++) {
				List<String> one = items.get(i);
				String stringOnScreen;
				// a subclass that fetches the code alone (Xjgw) shows the code
				switch (one.size() > 1 ? materialContentFormat : 9) {
				case 0:
					String cpmc = one.get(3);
					stringOnScreen=one.get(0) + '＝' + cpmc;
					break;
				case 3:
					cpmc = one.get(3);
					stringOnScreen=cpmc;
					break;
				case 4:
					cpmc = one.get(3);
					String cpgg1 = one.get(4);
					stringOnScreen=one.get(0)+ '＝' + cpmc + ' ' + cpgg1;
					break;
				case 5:
					cpmc = one.get(3);
					cpgg1 = one.get(4);
					stringOnScreen=cpmc + ' ' + cpgg1;
					break;
				case 6:
					cpgg1 = one.get(4);
					stringOnScreen=cpgg1;
					break;
				case 7:
					String cpgg2 = one.get(5);
					stringOnScreen=cpgg2;
					break;
				case 8:
					cpgg1 = one.get(4);
					String cpgg3 = one.get(6);
					stringOnScreen=cpgg3 + ' ' + cpgg1;
					break;
				case 9:
					stringOnScreen=one.get(0);
					break;
				case 10:
					cpgg1 = one.get(4);
					cpgg2 = one.get(5);
					stringOnScreen=cpgg2 + ' ' + cpgg1;
					break;
				default:
					cpmc = one.get(3);
					cpgg1 = one.get(4);
					cpgg2 = one.get(5);
					cpgg3 = one.get(6);

					// Absent parts are joined with spaces or pipes. Example: cpmc Bolt, cpgg1 and
					// cpgg2 empty, cpgg3 M8 gives "Bolt| | M8"; with format 1 and code 100 this
					// becomes "Bolt| | M8 = 100".
					stringOnScreen = cpmc + '|'
							+ (cpgg1.length() > 0 ? cpgg1 : " ");
					if (cpgg3.length() > 0) {
						stringOnScreen = stringOnScreen
								+ '|'
								+ (cpgg2.length() > 0 ? cpgg2 : " ")
								+ cpgg3;
					} else if (cpgg2.length() > 0) {
						stringOnScreen = stringOnScreen + '|' + cpgg2;
					}
					if (materialContentFormat == 1)
						stringOnScreen = stringOnScreen + " = "
								+ one.get(0);
				}
				codes[i] = (new CodeWrapper(one, stringOnScreen));
			}
			return codes;
		} else
			return codes;
	}

	public Object getWzlb() {
		// Falls back to the material type combo when nothing is selected in the code box.
		Object lb = getFieldValue(1);
		if ("".equals(lb)) {
			if (cbWzlb != null) {
				lb = cbWzlb.getSelectedItem();
			}
		}
		return lb;
	}

	public void setWzlb(Object wzlb) {
		if (cbWzlb != null) {
			cbWzlb.setSelectedItem(wzlb);
		}
	}
	public String getPmh() {
		return txtPmh != null ? txtPmh.getText().trim() : null;
	}
	public void setPmh(String pmh) {
		if (txtPmh != null) {
			txtPmh.setText(pmh);
		}
	}
	public String getPm() {
		return txtCpmc != null ? txtCpmc.getText().trim() : null;
	}

	public void setPm(String pm) {
		if (txtCpmc != null) {
			txtCpmc.setText(pm);
		}
	}
	public String getCpgg1() {
		return txtCpgg1 != null ? txtCpgg1.getText().trim() : null;
	}

	public void setCpgg1(String value) {
		if (txtCpgg1 != null) {
			txtCpgg1.setText(value);
		}
	}

	public String getCpgg2() {
		return txtCpgg2 != null ? txtCpgg2.getText().trim() : null;
	}

	public void setCpgg2(String value) {
		if (txtCpgg2 != null) {
			txtCpgg2.setText(value);
		}
	}

	public String getCpgg3() {
		return txtCpgg3 != null ? txtCpgg3.getText().trim() : null;
	}

	public void setCpgg3(String value) {
		if (txtCpgg3 != null) {
			txtCpgg3.setText(value);
		}
	}

	public String getJldw() {
		return cbJldw != null ? cbJldw.getText() : null;
	}

	public void setJldw(String value) {
		if (cbJldw != null) {
			cbJldw.setText(value);
		}
	}
	public String getJhj() {
		return txtJhj != null ? txtJhj.getText() : null;
	}
	public void setJhj(String value) {
		if (txtJhj != null) {
			txtJhj.setText(value);
		}
	}

	public JComboBox getCodeBox() {
		return cbOptions;
	}
	public JTextField getTextCpmc() {
		return txtCpmc;
	}
	/**
	 * Matches the name as a suffix that either is the whole entry or follows a space, so an entry
	 * with an alias before the name still matches. The search runs from the end, so later entries
	 * win, and an unknown name throws IllegalArgumentException.
	 */
	public String getFieldValue(String field) {
		String code = field;
		String[] allFields = fieldsToFetch;
		int indexField = -1;
		for (int i = allFields.length - 1; i >= 0; i--) {
			String oneField = allFields[i];
			if (oneField.endsWith(field)) {
				if ((oneField.length() == field.length())
						|| (oneField.charAt(oneField.length() - field.length()
								- 1) == ' ')) {
					indexField = i;
					break;
				}
			}
		}
		if (indexField == -1)
			throw new IllegalArgumentException("未定义: " + code);
		else
			return getFieldValue(indexField);
	}

	/**
	 * Uses the same suffix rule as getFieldValue but returns -1 instead of throwing.
	 */
	public int indexOfField(String field) {
		String[] allFields = fieldsToFetch;
		int indexField = -1;
		for (int i = allFields.length - 1; i >= 0; i--) {
			String oneField = allFields[i];
			if (oneField.endsWith(field)) {
				if ((oneField.length() == field.length())
						|| (oneField.charAt(oneField.length() - field.length()
								- 1) == ' ')) {
					indexField = i;
					break;
				}
			}
		}
		return indexField;
	}
	private String getFieldValue(int indexField) {
		Object selected = cbOptions.getSelectedItem();
		if (selected instanceof CodeWrapper) {
			return ((CodeWrapper) selected).getValueAt(indexField);
		} else
			return "";
	}
	public void addItemListener(ItemListener l) {
		cbOptions.addItemListener(l);
	}
	public void removeItemListener(ItemListener l) {
		cbOptions.removeItemListener(l);
	}

	/**
	 * 除了标号标签外,其余控件同时可用或不可用
	 */
	@Override
	public void setEnabled(boolean enabled) {
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			Component c = getComponent(i);
			if (!(c instanceof JLabel))
				c.setEnabled(enabled);
		}
	}

	@Override
	public String toString() {
		return getFieldValue(0);
	}

	/**
	 * Extra SQL condition written as is into both the count in getSubPane and every query built by
	 * createSelectStmt.
	 */
	private String recordFilter;

	public String getRecordFilter() {
		return recordFilter;
	}

	public void setRecordFilter(String recordFilter) {
		this.recordFilter = recordFilter;
	}

	@Override
	public void requestFocus() {
		cbOptions.requestFocus();
	}

	/**
	 * Each call adds one more listener. On selection, component i gets column i of the new row.
	 * Text components are blanked when the item is not a CodeWrapper, while combo boxes keep their
	 * value.
	 */
	public void showFieldValueOn(Component... comps) {
		addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;
				CodeWrapper selected = null;
				if (e.getItem() instanceof CodeWrapper)
					selected = (CodeWrapper) e.getItem();

				for (int i = 0; i < comps.length; i++) {
					String fieldValue = selected != null ? selected
							.getValueAt(i) : "";
					if (comps[i] instanceof JTextComponent) {
						((JTextComponent) comps[i])
								.setText(selected == null ? "" : fieldValue);
					} else if (comps[i] instanceof JComboBox) {
						if (selected != null) {
							((JComboBox) comps[i]).setSelectedItem(fieldValue);
						}
					}
				}
			}
		});
	}

	/**
	 * Same mapping as showFieldValueOn, offset by cntFields so the components line up with the
	 * columns added by setOtherFieldsToFetch.
	 */
	public void showOtherFieldValueOn(Component... comps) {
		addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;
				CodeWrapper selected = null;
				if (e.getItem() instanceof CodeWrapper)
					selected = (CodeWrapper) e.getItem();

				for (int i = 0; i < comps.length; i++) {
					String fieldValue = selected != null ? selected.getValueAt(i + cntFields)
							: null;
					if (comps[i] instanceof JTextComponent) {
						((JTextComponent) comps[i])
								.setText(selected == null ? "" : fieldValue);
					} else if (comps[i] instanceof JComboBox) {
						if (selected != null) {
							((JComboBox) comps[i]).setSelectedItem(fieldValue);
						}
					}
				}
			}
		});
	}
	public JTextField getTxtTxm() {
		return txtTxm;
	}
	public String getTxm() {
		return txtTxm != null ? txtTxm.getText() : null;
	}
	public void setTxm(String txm) {
		if (txtTxm != null) {
			txtTxm.setText(txm);
		}
	}

}
