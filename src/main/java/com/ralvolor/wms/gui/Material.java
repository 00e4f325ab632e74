/*
 * Provides a Swing panel for entering a stock item by its serial code (txm). The user types or
 * filters in an editable combo, and the panel queries the server with SQL over the given table,
 * then shows the chosen record's other columns in read-only fields. init fixes the fetched column
 * order (txm, cpbh, wzlb, pmh, cpmc, cpgg1, cpgg2, cpgg3, jldw, jhj), and every index-based read
 * depends on it: the display text, getFieldValue, getWzlb and the item listeners. getListItems
 * runs a LIKE search, while fetchOptionsByCode and setSelectedItem run exact lookups; all three go
 * through fetchOptionsByStmt, which wraps each row in a CodeWrapper. Selection changes in the
 * combo drive the listeners that copy row values into the fields.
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
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * 一般用于输入存货信息，其中序出列号为输入项，用于关联物资编号，其它存货信息是关联后的输出项
 * 内部提供输入项改变事件：ItemListener，由序出列号字段变更而触发
 *
 */

public class Material extends ZCFixPanel implements SearchableTextField.ListItemSelector, CodeFetchInterface {

	/**
	 * 从服务器取的字段
	 */
	private String[] fieldsToFetch = new String[10];
	/**
	 * Number of leading fieldsToFetch slots filled by init. setOtherFieldsToFetch writes from this
	 * index and showOtherFieldValueOn offsets by it, so it marks where extra fields begin.
	 */
	private int cntFields = 0;

	/**
	 * Optional SQL condition appended with AND to every query built by createSelectStmt; skipped
	 * when ClientUtil.isNull reports it null.
	 */
	private String recordFilter;

	private final String tableStoreCode; // 存货所在的数据表名
	/**
	 * Its selected item is either a CodeWrapper loaded from the server or a raw String typed into
	 * the editor; the field getters return "" for the latter.
	 */
	private final CodeComboBox cbOptions; // 用于输入序列号并选取记录

	private JTextField txtCpmc; // 品名
	private JTextField txtCpgg1, txtCpgg2, txtCpgg3, txtJhj, txtPmh, txtCpbh;
	/**
	 * Created eagerly and never null, unlike the other fields; init does not place it on this
	 * panel.
	 */
	private final JTextField txtTxm = new JTextField(10);
	private JTextField cbJldw;
	private JComboBox cbWzlb;

	private boolean forQuery; // for query a record instead of insert
	private final MainPaneRoot mainPaneRoot;
	/**
	 * Built in init and read by createSelectStmt for extra filter conditions, so init must have
	 * run before any query.
	 */
	private QueryPane queryPane;

	/**
	 * 创建
	 */
	public Material(MainPaneRoot mainPaneRoot, String table) {
		// The table name and combo must exist before init configures cbOptions, and init reads
		// mainPaneRoot through the field, so all three assignments precede the call.
		tableStoreCode = table;
		cbOptions = new CodeComboBox(this);
		this.mainPaneRoot = mainPaneRoot;

		init();
	}


	/**
	 * 初始化界面
	 */
	private void init() {
		// 按字段的顺序
		fieldsToFetch[cntFields++] = "txm";
		// With txm at index 0, these slots give the column order of each returned row: 2 is wzlb,
		// 4 cpmc, 5 to 7 cpgg1 to cpgg3. fetchOptionsByStmt, getWzlb, getFieldValue(0) and the
		// showFieldValueOn call at the end of init rely on these positions.
		fieldsToFetch[cntFields++] = "cpbh";
		fieldsToFetch[cntFields++] = "wzlb";
		fieldsToFetch[cntFields++] = "pmh";
		fieldsToFetch[cntFields++] = "cpmc";
		fieldsToFetch[cntFields++] = "cpgg1";
		fieldsToFetch[cntFields++] = "cpgg2";
		fieldsToFetch[cntFields++] = "cpgg3";
		fieldsToFetch[cntFields++] = "jldw";
		fieldsToFetch[cntFields++] = "jhj";

		// 序出列号输入
		SearchableTextField editorField = new SearchableTextField();
		editorField.addFocusListener(TextFocusGainedListener.SINGLETON); // 获得焦点后选择
		// Registers this panel's getListItems as the source of the editor's drop-down entries.
		editorField.setListItemsSelector(this);
		editorField.setToolTipText("双击鼠标左键或按右向光标键进行筛选");
		cbOptions.setEditor(editorField);
		cbOptions.setPreferredSize(new Dimension(400, cbOptions.getPreferredSize().height));

		// The setting is tested by substring, so each query item below appears only when its
		// column name occurs anywhere in it; a missing setting becomes "" and adds none.
		String qrySrchFields = ClientUtil.getConfig("cpxx_input_srchFlds");
		if (qrySrchFields == null) {
			qrySrchFields = "";
		}
		final QueryPane qp = queryPane = new QueryPane();
		cbWzlb = ObjectFactory.createWzlbComboBox();
		// The category chooser is offered only when it has more than one entry, and it is inserted
		// at position 0 of the pane.
		if (qrySrchFields.indexOf("wzlb") >= 0 && cbWzlb.getItemCount() > 1) {
			// 允许选择物资类别
			qp.addQueryItem(new QueryItem(mainPaneRoot.getString("wzlb"), cbWzlb, "wzlb", (byte) 0), 0);
		}
		if (qrySrchFields.indexOf("txm") >= 0) {
			// 允许选择条形码
			QueryItem qi = mainPaneRoot.createQueryItem("txm", null, (byte) 0);
			qi.setHasNullValue(false);
			qi.setSelected(true);
			qp.addQueryItem(qi);
		}
		txtPmh = new JTextField(10);
		// The pmh item also requires the column to exist; txtPmh is created either way, so setPmh,
		// getPmh and clear always have it.
		if (qrySrchFields.indexOf("pmh") >= 0 && mainPaneRoot.findColumn("pmh") >= 0) {
			// 允许选择品名号
			QueryItem qi = mainPaneRoot.createQueryItem("pmh", txtPmh, (byte) 0);
			qi.setHasNullValue(false);
			qi.setSelected(true);
			qp.addQueryItem(qi);
		}
		if (qrySrchFields.indexOf("cpmc") >= 0) {
			QueryItem qi = mainPaneRoot.createQueryItem("cpmc", null, (byte) 3);
			qi.setHasNullValue(false);
			qi.setSelected(true);
			qp.addQueryItem(qi);
		}
		if (qrySrchFields.indexOf("cpgg1") >= 0) {
			// 允许选择规格1
			qp.addQueryItem(mainPaneRoot.createQueryItem("cpgg1", null, (byte) 3));
		}
		if (qrySrchFields.indexOf("cpgg2") >= 0) {
			// 允许选择规格2
			qp.addQueryItem(mainPaneRoot.createQueryItem("cpgg2", null, (byte) 3));
		}
		if (qrySrchFields.indexOf("cpgg3") >= 0) {
			// 允许选择规格3
			qp.addQueryItem(mainPaneRoot.createQueryItem("cpgg3", null, (byte) 3));
		}
		// The titled filter pane is placed only when at least one query item was added.
		if (qp.getComponentCount() > 0) {
			// 如果用户可以设定查询字段
			qp.setBorder(BorderFactory.createTitledBorder(mainPaneRoot.getString("cpbh") + " 筛选条件输入区"));
			addComToModel(qp, 6, true);
		}
		newLine();
		addComToModel(new JLabel("序列号"));
		addComToModel(cbOptions, 4, true);
		if (forQuery) {
			return;
		}

		newLine();
		// Each read-only field is created only when its column is not hidden, so any of them may
		// stay null; every getter and setter below checks for that.
		if (!mainPaneRoot.isHideColumn("cpbh")) {
			addComToModel(new JLabel(mainPaneRoot.getString("cpbh")));
			addComToModel(txtCpbh = ObjectFactory.createReadableField(20), 4, true);
			newLine();
		}
		if (!mainPaneRoot.isHideColumn("cpmc")) {
			// 产品名称
			addComToModel(new JLabel(mainPaneRoot.getString("cpmc")));
			addComToModel(txtCpmc = ObjectFactory.createReadableField(20), 4, true);
			newLine();
		}
		if (!mainPaneRoot.isHideColumn("cpgg1")) {
			// 规格1
			addComToModel(new JLabel(mainPaneRoot.getString("cpgg1")));
			addComToModel(txtCpgg1 = ObjectFactory.createReadableField(20), 4, true);
			newLine();
		}
		if (!mainPaneRoot.isHideColumn("cpgg2")) {
			// 规格2
			addComToModel(new JLabel(mainPaneRoot.getString("cpgg2")));
			addComToModel(txtCpgg2 = ObjectFactory.createReadableField(20), 4, true);
			newLine();
		}
		if (!mainPaneRoot.isHideColumn("cpgg3")) {
			// 规格3
			addComToModel(new JLabel(mainPaneRoot.getString("cpgg3")));
			addComToModel(txtCpgg3 = ObjectFactory.createReadableField(20), 4, true);
			newLine();
		}
		if (!mainPaneRoot.isHideColumn("jldw")) {
			// 计量单位
			addComToModel(new JLabel(mainPaneRoot.getString("jldw")));
			addComToModel(cbJldw = ObjectFactory.createReadableField(6), false);
		}
		// jhj additionally needs the column to exist in mainPaneRoot.
		if (!mainPaneRoot.isHideColumn("jhj") && mainPaneRoot.findColumn("jhj") >= 0) {
			// 进货价
			addComToModel(new JLabel(mainPaneRoot.getString("jhj")));
			addComToModel(txtJhj = ObjectFactory.createReadableField(8), true);
		}

		// 选择项引起其它项文本的变化
		showFieldValueOn(null, txtCpbh, cbWzlb, txtPmh, txtCpmc, txtCpgg1, txtCpgg2, txtCpgg3, cbJldw, txtJhj);
	}


	/**
	 * Acts only when an item is selected: removes that item from the list, deselects, blanks the
	 * read-only and pmh fields, then returns focus to the combo. txtTxm and cbWzlb are left as
	 * they are.
	 */
	public void clear() {
		if (cbOptions.getSelectedIndex() > -1) {
			cbOptions.removeItemAt(cbOptions.getSelectedIndex());
			// Field text is cleared explicitly here because the listeners added by
			// showFieldValueOn ignore deselection events.
			cbOptions.setSelectedIndex(-1);
			if (txtCpbh != null) {
				txtCpbh.setText(null);
			}
			if (txtPmh != null) {
				txtPmh.setText(null);
			}
			if (txtCpmc != null) {
				txtCpmc.setText(null);
			}
			if (txtCpgg1 != null) {
				txtCpgg1.setText(null);
			}
			if (txtCpgg2 != null) {
				txtCpgg2.setText(null);
			}
			if (txtCpgg3 != null) {
				txtCpgg3.setText(null);
			}
			if (txtJhj != null) {
				txtJhj.setText(null);
			}
			if (cbJldw != null) {
				cbJldw.setText(null);
			}
			cbOptions.requestFocus();
		}
	}


	/**
	 * 在基本字段之后追加要从服务器读取的其它字段
	 * @param fields 其它项字段
	 */
	public void setOtherFieldsToFetch(String... fields) {
		// Extra fields start at cntFields, and the array grows to cntFields plus fields.length
		// when needed. Example: with 10 base fields and two extras the array becomes 12 long, with
		// the extras at 10 and 11. cntFields is not advanced, so a later call writes over the same
		// slots.
		int i = cntFields, newSize = i + (fields instanceof String[] ? fields.length : 1);

		if (newSize > fieldsToFetch.length) {
			final String[] old = fieldsToFetch;
			// Old entries are copied into the larger array before the loop fills its tail.
			System.arraycopy(old, 0, fieldsToFetch = new String[newSize], 0, i);
		}

		for (final String[] apdField = fields; i < newSize; i++) {
			fieldsToFetch[i] = apdField[i - cntFields];
		}
	}


	/**
	 * Called by the searchable editor with the typed text: runs a LIKE query, replaces the combo's
	 * items with the results and returns them. On a failed request the combo keeps its old items
	 * and an empty vector is returned.
	 */
	@Override
	public Vector getListItems(String userInput) {
		CodeWrapper[] codes = fetchOptionsByStmt(
				createSelectStmt(userInput, true).toString());
		final Vector items;
		if (codes != null) {
			items = new Vector(codes.length);
			for (int i = 0; i < codes.length; i++) {
				items.add(codes[i]);
			}
			cbOptions.setItems(items);
		}
		else {
			items = new Vector(0);
		}

		return items;
	}

	/**
	 * With like true, it applies the configured match pattern plus category and query-pane
	 * filters; with like false, an exact match on the configured key field. recordFilter and
	 * sfyx=1 apply in both cases.
	 */
	private StringBuffer createSelectStmt(String userInput, boolean like) {
		final StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		appendFieldsList(sql);
		sql.append(" FROM ").append(tableStoreCode);

		// Each condition is appended with a leading " AND ", and the first one at this offset is
		// later turned into WHERE. Since " AND sfyx=1" is always added, the query always has a
		// WHERE clause.
		final int lenghBeforeWhere = sql.length();
		if (userInput.length() > 0) {
			// 单引号转义，防止输入值破坏SQL语句
			final String escapedInput = userInput.replace("'", "''");
			sql.append(" AND ");
			if (like) {
				// 是输入事件，是询号查找，不是键入的序号查找
				String matchPattern = ClientUtil.getConfig("cpxx_input_match1"); // 存货输入模式
				if (matchPattern == null || matchPattern.length() == 0) {
					matchPattern = "txm LIKE ''{0}%''";
				}

				// MessageFormat turns the pattern's doubled quotes into single quotes and inserts
				// the escaped input; with input A1 and the default pattern this appends txm LIKE
				// 'A1%'.
				MessageFormat inputMatch = new MessageFormat(matchPattern);
				inputMatch.format(new Object[] { escapedInput }, sql, new FieldPosition(0));
			}
			else {
				// 是键入序号查找
				String field = ClientUtil.getConfig("cpxx_input_field1"); // 存货输入键
				if (field == null || field.length() == 0) {
					field = "txm";
				}

				// Example: input O'K with no configured key field gives txm='O''K'.
				sql.append(field);
				sql.append('=').append('\'').append(escapedInput).append('\'');
			}
		}

		// Category and query-pane filters narrow only the LIKE search, not the exact lookup used
		// by fetchOptionsByCode.
		if (like) {
			// 是否有物资类别过滤
			String wzlbFilter = ClientUtil.getMaterialTypeFilterOfMe();
			if (wzlbFilter.length() > 0) {
				sql.append(" AND ").append(wzlbFilter);
			}

			String otherFilter = queryPane.getFilter();
			if (otherFilter.length() > 0) {
				sql.append(" AND ").append(otherFilter);
			}
		}

		if (!ClientUtil.isNull(recordFilter)) {
			sql.append(" AND ").append(recordFilter);
		}
		sql.append(" AND sfyx=1");

		// 把第一个 " AND " 换成 WHERE
		if (sql.length() > lenghBeforeWhere) {
			// Replaces the five characters " AND " at the recorded offset; for example "... FROM t
			// AND txm LIKE 'A1%' AND sfyx=1" becomes "... FROM t\nWHERE txm LIKE 'A1%' AND sfyx=1"
			// before ORDER BY 1 is added.
			sql.replace(lenghBeforeWhere, lenghBeforeWhere + 5, "\nWHERE ");
		}
		sql.append(" ORDER BY 1"); // 按第1个字段排序，即按序列号排序
        return sql;
    }

    /**
     * Joins every slot of fieldsToFetch with commas in array order, which is the order the row
     * values come back in.
     */
    private void appendFieldsList(StringBuffer appendTo) {
        for (int i = 0, n = fieldsToFetch.length; i < n; i++) {
            if (i > 0) {
                appendTo.append(',');
            }
            appendTo.append(fieldsToFetch[i]);
        }
    }

    /**
     * 取代码视为序列号码
     * @return 当选择输入项时，返回序列号字段值；当键入序列号时返回键入值！
     */
    public String getSelectedItem() {
        // Returns the txm of a server-loaded selection. Otherwise it falls back to the combo's raw
        // selected item, so typed text is returned as is and no selection gives "".
        String code = getFieldValue(0);
        if ("".equals(code)) {
            code = (String) cbOptions.getSelectedItem();
            if (code == null) {
                code = "";
            }
        }
        return code;
    }

    /**
     * 设置选择项方式为从服务器读取代码
     * 如果没有读到值，则直接键入该值
     * @param code 序列号
     */
    public void setSelectedItem(String code) {
        if (code == null || code.length() == 0) {
            cbOptions.setSelectedIndex(-1);
            return;
        }

        // Looks for an existing entry matching a CodeWrapper built from the code, through the
        // model's getIndexOf; an empty combo skips the search.
        int index = cbOptions.getItemCount() < 1 ? -1
                : ((ZCComboModel)cbOptions.getModel()).getIndexOf(new CodeWrapper(code));
        if (index >= 0) {
            cbOptions.setSelectedIndex(index); // 原来有值则选中之
            return;
        }

        // 按键入代码读取值
        StringBuffer sql = new StringBuffer();
        // Unlike createSelectStmt, this lookup matches only txm exactly, with no sfyx, category,
        // query-pane or recordFilter condition.
        sql.append("SELECT ");
        appendFieldsList(sql);
        sql.append(" FROM ").append(tableStoreCode);
        sql.append("\nWHERE ");

        sql.append("txm").append('=').append('\'').append(code.replace("'", "''")).append('\'');
        CodeWrapper[] op = fetchOptionsByStmt(sql.toString());
        if (op != null && op.length > 0) {
            // The first returned row is inserted at the top and then selected, so the item
            // listeners receive a CodeWrapper and fill the read-only fields.
            cbOptions.insertItemAt(op[0], 0);
            cbOptions.setSelectedIndex(0);
        }
        else {
            // 虽然不能取值，也让用户键入值
            cbOptions.setSelectedItem(code);
        }
    }

    @Override
    public CodeWrapper[] fetchOptionsByCode(String code) {
        // Exact-match lookup on the configured key field, applying recordFilter and sfyx=1 but not
        // the query-pane or category filters.
        return fetchOptionsByStmt(createSelectStmt(code, false).toString());
    }

    /**
     * Sends the SQL through the SQL service; on success each row is a List in fieldsToFetch order
     * and becomes a CodeWrapper whose display text follows materialContentFormat. On failure it
     * returns null, which callers treat as no options.
     */
    private CodeWrapper[] fetchOptionsByStmt(String stmt) {
        CodeWrapper[] codes = null;
        ObjectFromServlet ofs = SecureAccesser.commitRequest(MainPaneRoot.SQL_SERVICE, 1, stmt);
        if (SecureAccesser.isSuccess(ofs, this)) {
            Vector<List> items = (Vector<List>) ofs.getReturnedValue();
            int size = items.size();
            codes = new CodeWrapper[size];
            for (int i = 0; i < size; i++) {
                List one = items.get(i);

                String cpmc = (String) one.get(4);
                final int format = materialContentFormat;
                String stringOnScreen;
                // Formats 0 and 9 show only txm, and 4 shows cpmc and cpgg1 separated by a space.
                // Any other value builds cpmc|cpgg1, using a single space for an empty cpgg1.
                if (format == 0) {
                    // 只显示编号
                    stringOnScreen = (String) one.get(0);

                } else if (format == 4) {
                    stringOnScreen = cpmc + ' ' + one.get(5);
                } else if (format == 9) {
                    stringOnScreen = (String) one.get(0);
                } else {
                    // 品名规格1规格2规格3
                    String cpgg1 = (String)one.get(5);
                    String cpgg2 = (String)one.get(6);
                    String cpgg3 = (String) one.get(7);
                    stringOnScreen = cpmc + '|' + (cpgg1.length() > 0 ? cpgg1 : " ");
                    // Example: cpmc Bolt, cpgg1 M6, cpgg2 empty and cpgg3 zinc give "Bolt|M6|
                    // zinc", since cpgg3 follows cpgg2 with no separator; with cpgg3 empty and
                    // cpgg2 steel the result is "Bolt|M6|steel".
                    if(cpgg3.length()>0){
                        stringOnScreen += '|' + (cpgg2.length() > 0 ? cpgg2 :" ");
                        stringOnScreen +=cpgg3;
                    }else if(cpgg2.length()>0){
                        stringOnScreen +='|'+cpgg2;
                    }
                    // Format 1 appends the serial, e.g. "Bolt|M6 = 12345".
                    if (format == 1) {
                        // 品名规格1规格2 = 序出列号
                        stringOnScreen += " = " + ((String) one.get(0));
                    }
                }
                codes[i] = new CodeWrapper(one, stringOnScreen);
            }
        }
        return codes;
    }

    /**
     * Static, so one display format is shared by every instance; it is read at fetch time and
     * affects only later fetches.
     */
    public static int materialContentFormat = 0;

    public Object getWzlb() {
        // Index 2 is wzlb; when no server-loaded item is selected, or its wzlb is empty, the
        // category chooser's current item is returned instead.
        Object lb = getFieldValue(2);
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
        // Returns null when the field was not created because its column is hidden. This getter
        // and those for pm and cpgg1 to cpgg3 trim the text, while getJldw and getJhj do not.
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
     * 按字段名取当前选择项的字段值
     * @param field 要取得序列号之外的字段值的字段名
     * @return 取得的字段值，或异常
     */
    public String getFieldValue(String field) {
        // An unknown name raises IllegalArgumentException; a known name with no server-loaded
        // selection yields "".
        int indexField = indexOfField(field);
        if (indexField == -1) {
            throw new IllegalArgumentException("未定义: " + field);
        }
        else {
            // 取得字段值
            return getFieldValue(indexField);
        }
    }

    /**
     * Scans from the last slot backward, so a field appended by setOtherFieldsToFetch wins over a
     * base one of the same name. An entry matches when it equals the name or ends with a space
     * followed by it, e.g. "sum(qty) qty" matches qty but "t.qty" does not. Returns -1 when
     * nothing matches.
     */
    public int indexOfField(String field) {
        // 找出字段值的索引
        String[] allFields = fieldsToFetch;
        int indexField = -1;
        for (int i = allFields.length - 1; i >= 0; i--) {
            String oneField = allFields[i];
            if (oneField.endsWith(field)) {
                if (oneField.length() == field.length()
                        || oneField.charAt(oneField.length() - field.length() - 1) == ' ') {
                    indexField = i;
                    break;
                }
            }
        }
        return indexField;
    }

    private String getFieldValue(int indexField) {
        String strFieldValue = "";
        // The selection may be a raw String typed into the editor; only a CodeWrapper carries row
        // values, otherwise "" is returned.
        Object selected = cbOptions.getSelectedItem();
        if (selected instanceof CodeWrapper) { // 选择从服务器加载的项
            CodeWrapper cw = (CodeWrapper) selected;
            strFieldValue = cw.getValueAt(indexField);
        }

        return strFieldValue;
    }

    /**
     * Listeners go on the code combo, so they fire on its selection changes, including those made
     * by setSelectedItem and clear.
     */
    public void addItemListener(ItemListener l) {
        cbOptions.addItemListener(l);
    }

    public void removeItemListener(ItemListener l) {
        cbOptions.removeItemListener(l);
    }

    @Override
    public void setEnabled(boolean b) {
        // Toggles every direct child except labels, so captions stay readable; the panel's own
        // enabled flag is left alone.
        for (int i = getComponentCount() - 1; i >= 0; i--) {
            Component c = getComponent(i);
            if (!(c instanceof JLabel)) {
                c.setEnabled(b);
            }
        }
    }


    @Override
    public String toString() {
        // Empty string when no server-loaded item is selected.
        return getFieldValue(0); // 序列号
    }

    public String getRecordFilter() {
        return recordFilter;
    }

    /**
     * Takes effect on the next query built by createSelectStmt.
     */
    public void setRecordFilter(String recordFilter) {
        this.recordFilter = recordFilter;
    }

    @Override
    public void requestFocus() {
        cbOptions.requestFocus();
    }

    /**
     * 改变本对象输入项时，把选择项的各字段值依次显示在指定的组件中
     * @param comps 按字段顺序显示字段值的组件
     */
    public void showFieldValueOn(final Component... comps) {
        // Component i receives field i of fieldsToFetch; init passes null for slot 0 so positions
        // line up, and null components are skipped. Only SELECTED events are handled, and a
        // typed-string selection blanks text components while leaving combo boxes unchanged. Each
        // call adds another listener.
        addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }

                CodeWrapper selected = null;
                if (e.getItem() instanceof CodeWrapper) {
                    selected = (CodeWrapper) e.getItem();
                }

                for (int i = 0; i < comps.length; i++) {
                    String fieldValue = selected != null ? selected.getValueAt(i) : "";
                    // 1.将选择项选择的字段值显示在指定字段的显示组件上
                    if (comps[i] instanceof JTextComponent) {
                        ((JTextComponent) comps[i]).setText(selected == null ? "" : fieldValue);
                    }
                    else if (comps[i] instanceof JComboBox) {
                        if (selected != null) {
                            ((JComboBox) comps[i]).setSelectedItem(fieldValue);
                        }
                    }
                }
            }
        });
    }

    public void showOtherFieldValueOn(final Component... comps) {
        addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }

                CodeWrapper selected = null;
                if (e.getItem() instanceof CodeWrapper) {
                    selected = (CodeWrapper) e.getItem();
                }

                for (int i = 0; i < comps.length; i++) {
                    // Offsets by cntFields to reach the fields added by setOtherFieldsToFetch, so
                    // comps[0] shows the first extra field.
                    String fieldValue = selected != null ? (selected.getValueAt(i + cntFields)) : null;
                    // 1.将选择项选择的字段值显示在指定字段的显示组件上
                    if (comps[i] instanceof JTextComponent) {
                        ((JTextComponent) comps[i]).setText(selected == null ? "" : fieldValue);
                    }
                    else if (comps[i] instanceof JComboBox) {
                        if (selected != null) {
                            ((JComboBox) comps[i]).setSelectedItem(fieldValue);
                        }
                    }
                }
            }
        });
    }

    /**
     * @return the txtTxm
     */
    public JTextField getTxtTxm() {
        return txtTxm;
    }

    /**
     * Returns the text of the standalone txtTxm field, not the selected item's serial, which
     * getSelectedItem gives.
     */
    public String getTxm() {
        return txtTxm != null ? txtTxm.getText() : null;
    }

    public void setTxm(String txm) {
        if (txtTxm != null) {
            txtTxm.setText(txm);
        }
    }

    public JTextField getTxtCpbh() {
        return txtCpbh;
    }

    public String getCpbh() {
        return txtCpbh != null ? txtCpbh.getText() : null;
    }

    /**
     * Sets the text of the cpbh field; this has no effect when the cpbh column is hidden.
     */
    public void setTxtCpbh(String txtCpbh) {
        if (this.txtCpbh != null) {
            this.txtCpbh.setText(txtCpbh);
        }
    }
}
