/*
 * A Swing panel for picking one material record from the table named by tableStoreCode and showing
 * its fields. Typing in the combo box's searchable editor calls getListItems, which builds a
 * SELECT from the fixed field list, the typed code and the filter pane, and sends it through
 * SecureAccesser. Each returned row is wrapped in a CodeWrapper with a display string chosen by
 * the static materialContentFormat. Selecting a wrapper fires item listeners that copy its values,
 * by position, into the read-only fields. The field list, the SQL column order and those listeners
 * all rely on the same index order.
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
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Serves as the list source for its own searchable editor and is the combo box's owner passed to
 * CodeComboBox.
 */
public class MaterialComp extends ZCFixPanel implements SearchableTextField.ListItemSelector, CodeFetchInterface {

  /**
   * Inserted unquoted after FROM in every query this panel builds.
   */
  private final String tableStoreCode;
  /**
   * Column order matters: index 0 is cpbh, 3 is cpmc and 4 is cpgg1, which fetchOptionsByStmt
   * reads by position, and showFieldValueOn maps component i to slot i.
   */
  private String[] fieldsToFetch = new String[10];
  /**
   * Becomes 7 once init has run, and marks where names added by setOtherFieldsToFetch begin.
   */
  private int cntFields = 0;
  /**
   * Added with AND by createSelectStmt when not blank; the direct cpbh lookup in setSelectedItem
   * does not use it.
   */
  private String recordFilter; //限制查询记录范围
  private final CodeComboBox cbOptions;
  private JTextField txtCpmc;
  private JTextField txtCpgg1;
  private JTextField txtCpgg2;
  private JTextField txtCpgg3;
  private JTextField txtJhj;
  private JTextField txtPmh;
  //支持条形码查询
  private final JTextField txtTxm = new JTextField(10);
  private JTextField cbJldw;
  private JComboBox cbWzlb;
  /**
   * When true, init lays out only the filter pane and the code box and leaves every read-only
   * field null.
   */
  private boolean forQuery;
  private final MainPaneRoot rb;
  /**
   * Its getFilter text is added to list queries, so items placed here narrow the combo box's
   * choices.
   */
  private QueryPane queryPane; //查询组件

  public MaterialComp(MainPaneRoot mpr, String tableStoreCode) {
    this.tableStoreCode = tableStoreCode;

    this.cbOptions = new CodeComboBox(this);
    rb=mpr;
    init();
  }

  private void init() {
    // These seven names fill slots 0 to 6 in the order the rest of the class indexes them.
    fieldsToFetch[cntFields++] = "cpbh";
    fieldsToFetch[cntFields++] = "wzlb";
    fieldsToFetch[cntFields++] = "pmh";
    fieldsToFetch[cntFields++] = "cpmc";
    fieldsToFetch[cntFields++] = "cpgg1";
    fieldsToFetch[cntFields++] = "txm";
    fieldsToFetch[cntFields++] = "jldw";

    SearchableTextField editorField = new SearchableTextField();
    editorField.addFocusListener(TextFocusGainedListener.SINGLETON);
    // Wires the editor back to getListItems, so the option list is loaded by query instead of
    // ahead of time.
    editorField.setListItemsSelector(this);
    editorField.setToolTipText("双击鼠标左键或按右向光标键进行筛选");
    cbOptions.setEditor(editorField);

    // Keeps the default height and only widens the box to 400 pixels.
    cbOptions.setPreferredSize(new Dimension(400, cbOptions.getPreferredSize().height));

    // The configured value is tested by substring, so any separator between field names works and
    // a missing value enables no filter items.
    String searchFields = ClientUtil.getConfig("cpxx_input_srchFlds");
    if (searchFields == null) {
      searchFields = "";
    }
   
    final QueryPane qp = (queryPane = new QueryPane());
    cbWzlb = ObjectFactory.createWzlbComboBox();
    // The type filter is offered only when there is more than one type to choose from.
    if (searchFields.indexOf("wzlb") >= 0 && cbWzlb.getItemCount() > 1) {
      qp.addQueryItem(new QueryItem(rb.getString("wzlb"),
                                    cbWzlb, "wzlb", (byte) 0), 0);
    }
    if (searchFields.indexOf("txm") >= 0) {
      QueryItem qi=rb.createQueryItem("txm", null, (byte) 0);
      qi.setHasNullValue(false);
      qi.setSelected(true);
      qp.addQueryItem(qi);
    }
     // Created even when it is not laid out, because the selection listener set up below writes
     // pmh into it.
     txtPmh = new JTextField(10);
    if (searchFields.indexOf("pmh") >= 0 && rb.findColumn("pmh")>=0) {
       QueryItem qi=rb.createQueryItem("pmh", txtPmh, (byte) 0);
       qi.setHasNullValue(false);
       qi.setSelected(true);
       qp.addQueryItem(qi);
    }
    if (searchFields.indexOf("cpmc") >= 0) {
      QueryItem qi=rb.createQueryItem("cpmc", null, (byte) 3);
      qi.setHasNullValue(false);
      qi.setSelected(true);
      qp.addQueryItem(qi);
    }
    if (searchFields.indexOf("cpgg1") >= 0) {
      qp.addQueryItem(rb.createQueryItem("cpgg1", null, (byte) 3));
    }
    if (searchFields.indexOf("cpgg2") >= 0) {
      qp.addQueryItem(rb.createQueryItem("cpgg2", null, (byte) 3));
    }
    if (searchFields.indexOf("cpgg3") >= 0) {
      qp.addQueryItem(rb.createQueryItem("cpgg3", null, (byte) 3));
    }

    // The titled filter box is added only when at least one filter item was configured.
    if (qp.getComponentCount() > 0) {
      qp.setBorder(BorderFactory.createTitledBorder(rb.getString("cpbh") +
          " 筛选条件输入区"));
      addComToModel(qp, 6, true);
    }
    newLine();

    addComToModel(new JLabel(rb.getString("cpbh")));
    addComToModel(cbOptions, 5, true);

    if (forQuery) {
      return;
    }
    newLine();

    // Each read-only field exists only when its column is not hidden; otherwise it stays null, and
    // its getter returns null and its setter does nothing.
    if (!rb.isHideColumn("cpmc")) {
      addComToModel(new JLabel(rb.getString("cpmc")));
      txtCpmc = ObjectFactory.createReadableField(20);
      addComToModel(txtCpmc, 5, true);
      newLine();
    }
    if (!rb.isHideColumn("cpgg1")) {
      addComToModel(new JLabel(rb.getString("cpgg1")));
      txtCpgg1 = ObjectFactory.createReadableField(20);
      addComToModel(txtCpgg1, 5, true);
      newLine();
    }
    if (!rb.isHideColumn("cpgg2")) {
      addComToModel(new JLabel(rb.getString("cpgg2")));
      txtCpgg2 = ObjectFactory.createReadableField(20);
      addComToModel(txtCpgg2, 5, true);
      newLine();
    }
    if (!rb.isHideColumn("cpgg3")) {
      addComToModel(new JLabel(rb.getString("cpgg3")));
      txtCpgg3 = ObjectFactory.createReadableField(20);
      addComToModel(txtCpgg3, 5, true);
      newLine();
    }

    if (!rb.isHideColumn("jldw")) {
      addComToModel(new JLabel(rb.getString("jldw")));
      this.cbJldw = ObjectFactory.createReadableField(6);
      addComToModel(cbJldw, false);
      newLine();
    }

    if (!rb.isHideColumn("jhj") && rb.findColumn("jhj")>=0) {
      addComToModel(new JLabel(rb.getString("jhj")));
      txtJhj = ObjectFactory.createReadableField(8);
      addComToModel(txtJhj, true);
    }
    
    // Entry i receives field i of the selected row: the null at slot 0 skips cpbh, then wzlb, pmh,
    // cpmc, cpgg1, txm and jldw follow. Null entries, including hidden fields, are skipped by the
    // listener's instanceof checks.
    showFieldValueOn(null
    		,cbWzlb
    		,txtPmh
    		,txtCpmc,txtCpgg1
    		,txtTxm
    		,cbJldw);

  }

  /**
   * Acts only when something is selected. It removes that entry from the list and blanks the
   * fields by hand, because the listeners ignore deselection events. The type combo box is left
   * unchanged.
   */
  public void clear() {
    if (cbOptions.getSelectedIndex() > -1) {
      cbOptions.removeItemAt(cbOptions.getSelectedIndex());
      cbOptions.setSelectedIndex( -1);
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
      if (txtTxm != null) {
        txtTxm.setText(null);
      }
      cbOptions.requestFocus();
    }
  }

  /**
   * 增加其它需要一起获取的字段,供showOtherFieldValueOn()方法调用.
   * @param fields 要查询的字段
   */
  public void setOtherFieldsToFetch(String...fields) {
    // New names are written from slot cntFields onward, and the array grows to the exact size
    // needed. For example, two extra names go into slots 7 and 8 with no growth, while four need
    // 11 slots, so the array is copied into an 11-slot array.
    int oldIndex = cntFields;
    int newIndex;
    if(fields instanceof String[]){
      newIndex = oldIndex + ((String[])fields).length;
    }else{
      newIndex = oldIndex + 1;
    }
    if (newIndex > fieldsToFetch.length) {
      String[] nw = new String[newIndex];
      System.arraycopy(fieldsToFetch, 0, nw, 0, oldIndex);
      fieldsToFetch = nw;
    }

    String[] fs=fields;
    for (; oldIndex < newIndex; oldIndex++) {
      fieldsToFetch[oldIndex] = fs[oldIndex - cntFields];
    }
  }

  /**
   * Called by the searchable editor with the typed text. A failed request returns an empty Vector
   * and keeps the current combo items; a successful one replaces them.
   */
  public Vector getListItems(String input) {
    CodeWrapper[] codes = fetchOptionsByStmt(createSelectStmt(input, true).
                                             toString());
    Vector items=null;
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
   * 查询输入时使用
   *
   * @return 返回生成的SELECT语句
   */
  private StringBuffer createSelectStmt(String userInput, boolean like) {
    // Every condition is first added with a leading " AND "; the first of these is later turned
    // into WHERE.
    StringBuffer sql = new StringBuffer("SELECT ");
    appendFieldsList(sql);
    sql.append(" FROM ").append(tableStoreCode);
    // This is the position where the first " AND " starts, which is what makes the positional
    // replace below possible.
    int lenghBeforeWhere=sql.length();
    // userInput must not be null; an empty string adds no code condition.
    if (userInput.length() > 0) {
      sql.append(" AND ");
      // The match column comes from configuration and defaults to cpbh.
      String field = ClientUtil.getConfig("cpxx_input_field");
      if (field == null || field.length() == 0) {
        field = "cpbh";
      }
       sql.append(field);
      // Doubling quotes keeps the value inside the literal, so O'Brien becomes 'O''Brien'.
      sql.append("='").append(userInput.replace("'", "''")).append('\'');
    }
    // List searches add the user's material-type filter and the filter-pane conditions;
    // fetchOptionsByCode passes false and gets only the code, record filter and sfyx conditions.
    if (like) {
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
    // The sfyx condition is always present, so this is always true. For input A01 the tail "FROM t
    // AND cpbh='A01' AND sfyx=1" becomes "FROM t\nWHERE cpbh='A01' AND sfyx=1".
    if(sql.length()>lenghBeforeWhere) {
    	//防止原始语句中存在'AND'关键字,如'android'
    	sql.replace(lenghBeforeWhere, lenghBeforeWhere+5, "\nWHERE ");
    }
    // Sorts by the second and third selected columns, wzlb then pmh.
    sql.append(" ORDER BY 2,3");
    
    return sql;
  }

  /**
   * 在StringBuffer的当前位置附上需要查询的字段列表
   */
  private void appendFieldsList(StringBuffer sql) {
    // Joins the names in array order, so the result columns line up with the fieldsToFetch
    // indexes.
    int n = this.fieldsToFetch.length;
    for (int i = 0; i < n; i++) {
      if (i > 0) {
        sql.append(',');
      }
      sql.append(fieldsToFetch[i]);
    }
  }
  /**
   * 返回选中项的品号
   */
  public String getSelectedItem() {
    // Gives the cpbh of a selected CodeWrapper. Otherwise it falls back to the raw combo value,
    // such as a code set by setSelectedItem that matched no row.
    String code=getFieldValue(0);
    if("".equals(code)){
      code = (String) cbOptions.getSelectedItem();
      if(code==null) {
        code = "";
      }
    }
    return code;
  }

  /**
   * A null or empty code clears the selection.
   */
  public void setSelectedItem(String code) {
    if(code==null || code.length()==0){
      cbOptions.setSelectedIndex( -1);
      return;
    }

    // Looks for the code among the loaded items first, using a CodeWrapper built from the code as
    // the search key.
    int index = cbOptions.getItemCount()<1?-1: ((ZCComboModel) cbOptions.getModel()).getIndexOf(new CodeWrapper(code));
    if (index >= 0) {
      cbOptions.setSelectedIndex(index);
    }
    else {
      // This fallback matches cpbh alone, with none of the filters used by list searches.
      StringBuffer sql = new StringBuffer("SELECT ");
      appendFieldsList(sql);
      sql.append(" FROM ").append(this.tableStoreCode);
      sql.append("\nWHERE ");
      sql.append("cpbh").append("='").append(code.replace("'", "''")).append('\'');
      CodeWrapper[] op = fetchOptionsByStmt(sql.toString());
      if (op != null && op.length > 0) {
        // The fetched row is put at the top of the list so that it can be selected by index 0.
        cbOptions.insertItemAt(op[0],0);
        cbOptions.setSelectedIndex(0);
      }
      else {
        // When no row matches, the bare string is selected, and field getters then return "".
        cbOptions.setSelectedItem(code);
      }
    }
  }

  /**
   * 由产品编号查询产品信息
   *
   * @param code String
   * @return CodeWrapper[]
   */
  public CodeWrapper[] fetchOptionsByCode(String code) {
    return fetchOptionsByStmt(createSelectStmt(code, false).
                              toString());
  }

  /**
   * Returns null when the request is not successful; otherwise it returns one CodeWrapper per row,
   * in row order.
   */
  private CodeWrapper[] fetchOptionsByStmt(String stmt) {
    CodeWrapper[] codes = null;
    ObjectFromServlet ofs = SecureAccesser.commitRequest(
        16777214, 1, stmt);

    if (SecureAccesser.isSuccess(ofs, this)) {
      // Each row is a list of strings in fieldsToFetch order.
      Vector<List> items = (Vector) ofs.getReturnedValue();
      int size = items.size();
      codes = new CodeWrapper[size];
      for (int i = 0; i < size; i++) {
        List<String> one = items.get(i);
        String cpmc = one.get(3);
        String stringOnScreen;

        { //将产品内容集中处理
          // The static format is read on every fetch, so a change affects all instances from their
          // next query onward.
          int format =materialContentFormat;
          if (format == 0) {
            stringOnScreen = one.get(0) + '＝' + cpmc;
          }
          else if (format == 4) {
            stringOnScreen = cpmc + ' ' + one.get(4);
            stringOnScreen = one.get(0) + '＝' + stringOnScreen;
          }
          else if(format == 9) {
            stringOnScreen = one.get(0);
          }
          else {
            // cpgg2 and cpgg3 are used only when setOtherFieldsToFetch has added them; otherwise
            // they count as empty.
            String cpgg1 = one.get(4);
            int idxGg2 = indexOfField("cpgg2");
            String cpgg2 = idxGg2 < 0 ? "" : one.get(idxGg2);
            int idxGg3 = indexOfField("cpgg3");
            String cpgg3 = idxGg3 < 0 ? "" : one.get(idxGg3);
            // An empty spec is replaced by a space so the bar separators stay aligned. With Bolt,
            // M8, no cpgg2 and cpgg3 zinc, the result is "Bolt|M8| zinc".
            stringOnScreen = cpmc + '|' +
                (cpgg1.length() > 0 ? cpgg1 : " ");
            if (cpgg3.length() > 0) { //第3级规格不为空
              stringOnScreen += '|' +
                  (cpgg2.length() > 0 ? cpgg2 : " ") + cpgg3;
            }
            else if (cpgg2.length() > 0) { //第2级规格不为空
              stringOnScreen += '|' + cpgg2;
            }
            // Format 1 adds the code after the spec text, for example "Bolt|M8 = A01".
            if (format == 1) {
              stringOnScreen += " = " + one.get(0); //后面加上品号
            }
          }
        }
        codes[i] = new CodeWrapper(one, stringOnScreen);
      }
    }
    return codes;
  }
  /**
   * 设定产品与编号内容显示格式<br>
   * 0:&lt;品号>＝&lt;品名><br>
   * 1:&lt;品名>|&lt;规格> = &lt;品号><br>
   * 4:&lt;品号>＝&lt;品名> &lt;规格><br>
   * 9:&lt;品号><br>
   * 其它:&lt;品名>|&lt;规格><br>
   */
  public static int materialContentFormat = 0;

  /**
   * Prefers wzlb from the selected row and falls back to the type combo box's selection when no
   * row is selected.
   */
  public Object getWzlb() {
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

  /**
   * Text getters trim their values, but getJldw, getJhj and getTxm return their text untrimmed.
   */
  public String getPmh() {
    return txtPmh != null ? txtPmh.getText().trim() : null;
  }

  public void setPmh(String pmh) {
    if (txtPmh != null) {
      txtPmh.setText(pmh);
    }
  }

  public String getPm() {
    return txtCpmc != null?txtCpmc.getText().trim() : null;
  }

  public void setPm(String pm) {
    if (txtCpmc != null) {
      txtCpmc.setText(pm);
    }
  }

  public String getCpgg1() {
    return txtCpgg1 != null?txtCpgg1.getText().trim() : null;
  }

  public void setCpgg1(String v) {
    if (this.txtCpgg1 != null) {
      txtCpgg1.setText(v);
    }
  }

  public String getCpgg2() {
    return txtCpgg2 != null?txtCpgg2.getText().trim() : null;
  }

  public void setCpgg2(String v) {
    if (this.txtCpgg2 != null) {
      txtCpgg2.setText(v);
    }
  }

  public String getCpgg3() {
    return txtCpgg3 != null?txtCpgg3.getText().trim() : null;
  }

  public void setCpgg3(String v) {
    if (this.txtCpgg3 != null) {
      txtCpgg3.setText(v);
    }
  }

  public String getJldw() {
    return cbJldw != null?cbJldw.getText() : null;
  }

  public void setJldw(String v) {
    if (this.cbJldw != null) {
      cbJldw.setText(v);
    }
  }

  public String getJhj() {
    return txtJhj != null?txtJhj.getText() : null;
  }

  public void setJhj(String v) {
    if (this.txtJhj != null) {
      txtJhj.setText(v);
    }
  }

  /**
   * 获取产品或编号下拉框组件
   */
  public JComboBox getCodeBox() {
    return cbOptions;
  }

  public JTextField getTextCpmc() {
    return txtCpmc;
  }

  /**
   * 根据字段名, 获取指定字段的值.
   * @param field fieldsToFetch或setOtherFieldsToFetch增加的字段名
   * @return 字段值
   */
  public String getFieldValue(String field) {
    // Throws IllegalArgumentException for a name that is not in the field list; otherwise it
    // returns "" when no row is selected.
    int indexField = indexOfField(field);
    if (indexField == -1) {
      throw new IllegalArgumentException("未定义: " + field);
    }
    return getFieldValue(indexField);
  }

  /**
   * Searches from the last slot backward, so a later name shadows an earlier one. An entry matches
   * when it equals the name or ends with a space followed by the name: "t.price jhj" matches jhj,
   * but "xjhj" does not.
   */
  public int indexOfField(String field) {
    String[] allFields = this.fieldsToFetch;
    int indexField = -1;
    for (int i = allFields.length - 1; i >= 0; i--) {
      String oneField = allFields[i];
      if (oneField != null && oneField.endsWith(field) &&
          (oneField.length() == field.length() ||
           oneField.charAt(oneField.length() - field.length() - 1) == ' ')) {
        indexField = i;
        break;
      }
    }
    return indexField;
  }

  /**
   * Returns "" unless the combo holds a CodeWrapper, which covers both an empty selection and a
   * raw string selection.
   */
  private String getFieldValue(int indexField) {
	Object selected = cbOptions.getSelectedItem();
    return !(selected instanceof CodeWrapper)?""
        : ( (CodeWrapper) selected).getValueAt(indexField);
  }

  public void addItemListener(ItemListener l) {
    cbOptions.addItemListener(l);
  }

  public void removeItemListener(ItemListener l) {
    cbOptions.removeItemListener(l);

  }

  /**
   * Toggles every child except labels, including the filter pane and the code box.
   */
  public void setEnabled(boolean b) {
    for (int i = this.getComponentCount() - 1; i >= 0; i--) {
      Component c = getComponent(i);
      if (!(c instanceof JLabel)) {
        (c).setEnabled(b);
      }
    }
  }

  /**
   * Gives the selected cpbh, or "" when there is none.
   */
  public String toString() {
    return getFieldValue(0);
  }

  public String getRecordFilter() {
    return recordFilter;
  }

  public void setRecordFilter(String recordFilter) {
    this.recordFilter = recordFilter;
  }

  public void requestFocus() {
    cbOptions.requestFocus();
  }

  /**
   * Each call adds another listener to the code box, so calling it twice updates the components
   * twice.
   */
  public void showFieldValueOn(final Component... comps) {
    addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // Deselection is ignored, which is why clear blanks the fields itself.
        if (e.getStateChange() != ItemEvent.SELECTED) {
          return;
        }
        CodeWrapper selected = null;
        if (e.getItem() instanceof CodeWrapper) {
          selected = (CodeWrapper) e.getItem();
        }
        for (int i = 0; i < comps.length; i++) {
          String fieldValue = selected != null ? selected.getValueAt(i) : "";

          // A selected raw string blanks text fields but leaves combo boxes unchanged.
          if (comps[i] instanceof JTextComponent) {
            ( (JTextComponent) comps[i]).setText(
                selected == null ? "" : fieldValue);
          }
          else if (comps[i] instanceof JComboBox) {
            if (selected != null) {
              ( (JComboBox) comps[i]).setSelectedItem(fieldValue);
            }
          }
        }
      }
    });
  }

  /**
   * Component i shows extra field i, read at slot i plus cntFields. This lines up with
   * setOtherFieldsToFetch, which writes its first name at slot cntFields.
   */
  public void showOtherFieldValueOn(final Component... comps) {
    addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() != ItemEvent.SELECTED) {
          return;
        }
        CodeWrapper selected = null;
        if (e.getItem() instanceof CodeWrapper) {
          selected = (CodeWrapper) e.getItem();
        }
        for (int i = 0; i < comps.length; i++) {
          String fieldValue = selected != null ? selected.getValueAt(i+cntFields) : null;

          if (comps[i] instanceof JTextComponent) {
            ( (JTextComponent) comps[i]).setText(
                selected == null ? "" : fieldValue);
          }
          else if (comps[i] instanceof JComboBox) {
            if (selected != null) { 
              ( (JComboBox) comps[i]).setSelectedItem(fieldValue);
            }
          }
        }
      }
    });
  }

	/**
	 * This barcode field is not placed on the panel by init; the selection listener fills it, and
	 * callers reach it through this getter.
	 */
	public JTextField getTxtTxm() {
		return txtTxm;
	}

	public String getTxm() {
		return txtTxm!=null?txtTxm.getText():null;
	}
	
	public void setTxm(String txm) {
		if(txtTxm!=null){
			txtTxm.setText(txm);		
		}
	}
}
