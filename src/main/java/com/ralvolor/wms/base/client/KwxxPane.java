/*
 * Shows and edits the storage cells (kwbh, split into pai/lie/ceng) of one selected warehouse
 * (Ckxx owner) in a table pane. loadData sets the owner, builds defaultFilter and sets which
 * actions are enabled. Install actions open IUPane in add mode. Modify uses IUPane in edit mode,
 * and delete uses a CellNoPane prompt. FqPane updates qysx/zlzt over a range of cells. After a
 * successful server call, the table is reloaded with the last remembered filter or a row is
 * patched locally, and the owner, with pxx taken from the server's returned value, is passed to
 * ownerComp.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.base.data.Ckxx;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.TitledSeparator;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.stock.CellNoPane;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 库位信息标签页
 */
public class KwxxPane extends DetailPane {
  //当前选定的仓库
  private Ckxx owner;
  //最近一次的查询条件
  private String filter;
  //安装操作Action
  private Action installAllAction, installSingle, installLine, installColumn,installLayer,
      fqAction;
  /**
   * Receives notifyUpdate calls, always with the current owner after its pxx was replaced by a
   * server result.
   */
  private final Observer ownerComp;

  /**
   * 构造函数
   * @param ownerComp Observer 接收变化通知的对象
   */
  KwxxPane(Observer ownerComp) {
    // Column keys in display order; zlzt is passed as a ComboItem so it carries its own caption.
    super(new Object[] {"pai", "lie", "ceng", "kwbh", "xnkw", "qysx",
                  new ComboItem("zlzt","限定存放状态"),
                  "kfwpcd", "kfwpgd", "kfwpzl"},
                  "kwjbxx",
                  new boolean[] {false, false, true, true, false, true},
                  "10700006");
    this.setCatalog(Catalog.YEWU_BASE);
    this.setOpr(Constant.OPR_MT_KW);
    ZCRenderer rdr = new ZCRenderer("√", "");
    setColumnRenderer("xnkw", rdr);
    setColumnRenderer("zlzt", ObjectFactory.createDmMcRenderer("kwjbxx.zlzt"));
    mainTable.setVisibleRowCount(20);
    mainTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    setTitle("库位信息");
    this.ownerComp = ownerComp;
    cmdText[2] = "修改库位(X)";
    cmdText[3] = "删除库位(S)";
    // Rows are listed by pai, then lie, then ceng.
    orderFilter = "ORDER BY pai,lie,ceng";
    // Multi-selection is what lets IUPane.save modify several rows in one pass.
    setMultiSelectionEnabled(true);
  }

  protected void initColumnRender() {
    DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer();
    dtcr.setHorizontalAlignment(JLabel.CENTER);
    mainTable.getColumn("pai").setCellRenderer(dtcr);
    mainTable.getColumn("lie").setCellRenderer(dtcr);
    mainTable.getColumn("ceng").setCellRenderer(dtcr);
    // A second renderer instance, so switching to trailing alignment does not change the centered
    // one already set on pai/lie/ceng.
    dtcr = new DefaultTableCellRenderer();
    dtcr.setHorizontalAlignment(JLabel.TRAILING);
    mainTable.getColumn("kfwpcd").setCellRenderer(dtcr);
    mainTable.getColumn("kfwpgd").setCellRenderer(dtcr);
    mainTable.getColumn("kfwpzl").setCellRenderer(dtcr);
    // This later call takes effect for kfwpzl, so that column uses the Sfky renderer rather than
    // the trailing-aligned one.
    mainTable.getColumn("kfwpzl").setCellRenderer(ObjectFactory.createSfkyRenderer());
    setColumnRenderer("qysx", ObjectFactory.createDmMcRenderer("KWJBXX.WZLB"));
  }

  /**
   * 发送数据相关条目变化的通知
   * @param data Object 变化项目的数据
   */
  void notifyUpdate(Object data) {
    // The Observable argument is null; observers get only the changed data.
    ownerComp.update(null, data);
  }

  /**
   * 挂在面板上后，复位安装功能按钮
   */
  public void addNotify() {
    // Tests whether the install actions were still unset before the superclass attach; only in
    // that case are they disabled here, so a later re-attach keeps the state loadData chose.
    boolean create = (installAllAction == null);
    super.addNotify();
    if (create == true) {
      setInstallState(false);
      if (fqAction != null) {
        fqAction.setEnabled(false);
      }
    }
  }

  protected void doModify() {
    // Edit mode (no insert type) filled with the selected row's values as a Map.
    IUPane pane = new IUPane();
    pane.init(MainPaneHelper.constructSelectedRow(this));
    ZCFixPanel.showWithDialog(this, "修改库位信息", true, pane);

  }

  protected void doDelete() {
    CellNoPane cnp = new CellNoPane(true, CellNoPane.DEFAULT_LABEL);
    // Expected as three comma-separated shorts; for example "3,4,2" calls setMaxLineNo(3),
    // setMaxColumnNo(4), setMaxLayerNo(2).
    String cellNoDigitMax = ClientUtil.getConfig("srkz.cellNoDigitMax");
    if (cellNoDigitMax != null && cellNoDigitMax.length() > 0) {
      String[] digits = cellNoDigitMax.split(",");
      try {
        cnp.setMaxLineNo(Short.parseShort(digits[0]));
        cnp.setMaxColumnNo(Short.parseShort(digits[1]));
        cnp.setMaxLayerNo(Short.parseShort(digits[2]));
      }
      catch (Exception ex) {
        // Fewer than three parts or a non-number lands here; setters already called before the
        // failure stay applied.
        ex.printStackTrace();
      }
    }
    //将当前所选定的库位填入
    cnp.setValue((String)this.getValueAtSelected("kwbh"));
    if (ZCFixPanel.isSure(this, cnp, "确定待删除的库位") == true) {
      // Request body holds the warehouse code and the confirmed cell number.
      Map deleted = new HashMap(2);
      deleted.put("ckmc", owner.dm);
      deleted.put("kwbh", cnp.getValue());

      ObjectFromServlet response = commitRequest(3,
          new Object[] {deleted});
      if (SecureAccesser.isSuccess(response, this) == true) {
        // The server's returned value replaces owner.pxx, and the changed owner is pushed to
        // ownerComp.
        owner.pxx = (String) response.getReturnedValue();
        notifyUpdate(owner);
        // A value without '_' removes only the selected row locally; otherwise the table is
        // reloaded with the last filter.
        if (cnp.getValue().indexOf('_') == -1) {
          deleteSelectedRow();
        }
        else {
          query(new QueryEvent(filter));
        }
        // exist is true only when pxx is non-null and non-empty; it enables fq and disables
        // install-all, and the opposite when it is false.
        boolean exist = (owner.pxx != null && "".equals(owner.pxx) == false) ? true : false;
        installAllAction.setEnabled(!exist);
        if (fqAction != null) {
          fqAction.setEnabled(exist);
        }
      }
    }
  }

  /**
   * 重载查询方法，记录最近一次的查询条件
   * @param qe QueryEvent 给出的查询事件
   */
  public void query(QueryEvent qe) {
    // Remembered so that later saves and deletes can reload the same view.
    filter = qe.getFilter();
    super.query(qe);
  }

  protected Action[] getOtherCommands() {
    // Codes 10 to 14 select both the action name in InsertAction and the label set in IUPane(int).
    installAllAction = new InsertAction(10);
    installSingle = new InsertAction(14);
    installLine = new InsertAction(11);
    installColumn = new InsertAction(12);
    installLayer = new InsertAction(13);
    fqAction = new MethodCallAction("设定分区", this, "fq");
    fqAction.putValue("rightID", new Integer(128));
    return new Action[]{
        installSingle, installLine, installColumn, installLayer, installAllAction, fqAction};
  }

  /**
   * 库位分区设置功能
   * @param sender ZCAction
   */
  public void fq(ZCAction sender) {
    // Opens FqPane; its save always returns false, and the table is refreshed from inside save.
    ZCFixPanel.showWithDialog(this, sender.getName(), false, new FqPane());
  }

  protected QueryPane getQueryPane() {
    QueryPane qp = new QueryPane();
    JComboBox cbQysx = ObjectFactory.createDmMcComboBox("KWJBXX.WZLB");
    // Blank first entry, selected by default, so no category is preset.
    cbQysx.insertItemAt("", 0);
    cbQysx.setSelectedIndex(0);
    QueryItem qi = this.createQueryItem("qysx", cbQysx, (byte) 0);
    qp.addQueryItem(qi);
    qi = this.createQueryItem("xnkw", new JCheckBox(), (byte) 0);
    qp.addQueryItem(qi, true);
    // kwbh and pai use no custom component, and empty input is not turned into a null condition.
    qi = this.createQueryItem("kwbh", null, (byte) 4);
    qi.setGridWidth(3);
    qi.setHasNullValue(false);
    qp.addQueryItem(qi);
    qi = this.createQueryItem("pai", null, (byte) 4);
    qi.setGridWidth(3);
    qi.setHasNullValue(false);
    qp.addQueryItem(qi);
    // lie and ceng offer only the >=, = and <= comparisons.
    qi = this.createQueryItem("lie", new FilterComp(new ComboItem[] {FilterComp.GE, FilterComp.EQUAL, FilterComp.LE}),
                              (byte) 0);
    qi.setGridWidth(3);
    qp.addQueryItem(qi);
    qi = this.createQueryItem("ceng", new FilterComp(new ComboItem[] {FilterComp.GE, FilterComp.EQUAL, FilterComp.LE}),
                              (byte) 0);
    qi.setGridWidth(3);
    qp.addQueryItem(qi);
    return qp;
  }

  class InsertAction extends ZCAction {
    int insertType;

    /**
     * A type outside 10 to 14 leaves the name unset but still stores the type.
     */
    InsertAction(int type) {
      switch (type) {
        case 10:
          setName("安装库位");
          break;
        case 11:
          setName("加一排");
          break;
        case 12:
          setName("加一列");
          break;
        case 13:
          setName("加一层");
          break;
        case 14:
          setName("加单库位");
          break;
      }
      this.insertType = type;
      putValue("rightID", new Integer(2));
    }

    public void actionPerformed(ActionEvent e) {
      // Install needs a warehouse, because IUPane.getNewData reads owner.dm.
      if (KwxxPane.this.owner == null) {
        ZCFixPanel.showMessageDialog( (JComponent) e.getSource(), "未选择仓库");
        return;
      }
      ZCFixPanel.showWithDialog(KwxxPane.this, getName(), true,
                                new IUPane(insertType));
    }
  }

  /**
   * 库位新增及修改面板
   */
  class IUPane
      extends EditPaneRoot {
    private final CellNoPane kwbh;
    private int insertType;
    private final EditPaneHelper eph;

    /**
     * Used by doModify; insertType stays 0 and the cell number editor uses the default labels.
     */
    public IUPane() {
      super(false);
      this.eph = new EditPaneHelper(KwxxPane.this);
      kwbh = new CellNoPane(true, CellNoPane.DEFAULT_LABEL);
      String cellNoDigitMax = ClientUtil.getConfig("srkz.cellNoDigitMax");
      if (cellNoDigitMax != null && cellNoDigitMax.length() > 0) {
        String[] digits = cellNoDigitMax.split(",");
        try {
          kwbh.setMaxLineNo(Short.parseShort(digits[0]));
          kwbh.setMaxColumnNo(Short.parseShort(digits[1]));
          kwbh.setMaxLayerNo(Short.parseShort(digits[2]));
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    /**
     * 创建单元
     */
    public IUPane(int type) {
      // Add mode; the labels show which parts are counts and which are fixed numbers, e.g. type 11
      // takes a pai number plus column and layer counts.
      super(true);
      this.eph = new EditPaneHelper(KwxxPane.this);
      insertType = type;
      String[] labels = null;
      switch (type) {
        case 10:
          labels = new String[] {"排数", "列数", "层数"};
          break;
        case 11:
          labels = new String[] {"排号", "列数", "层数"};
          break;
        case 12:
          labels = new String[] {"排号", "列号", "层数"};
          break;
        case 13:
          labels = new String[] {"排号", "列数", "层号"};
          break;
        case 14:
          labels = CellNoPane.DEFAULT_LABEL;
          break;
      }
      // Built with false here, while the edit constructor and doDelete pass true.
      kwbh = new CellNoPane(false, labels);
      String cellNoDigitMax = ClientUtil.getConfig("srkz.cellNoDigitMax");
      if (cellNoDigitMax != null && cellNoDigitMax.length() > 0) {
        String[] digits = cellNoDigitMax.split(",");
        try {
          kwbh.setMaxLineNo(Short.parseShort(digits[0]));
          kwbh.setMaxColumnNo(Short.parseShort(digits[1]));
          kwbh.setMaxLayerNo(Short.parseShort(digits[2]));
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    /**
     * newData must be a Map holding kwbh; the other fields are shown through the helper.
     */
    protected void init(Object newData) {
      super.init(newData);
      Map old = (Map) newData;
      kwbh.setValue((String) old.get("kwbh"));
      eph.showFieldsValue(old);
    }

    /**
     * Helper fields come first, then kwbh and ckmc are written over them, so the cell number
     * editor and the owner always win.
     */
    protected Object getNewData() {
      Map nw = new HashMap();
      eph.fetchFieldsValue(nw);
      nw.put("kwbh", kwbh.getValue());
      nw.put("ckmc", KwxxPane.this.owner.dm);
      return nw;
    }

    protected JPanel jbInit(AbstractButton cmdSave) {
      ZCFixPanel panel = new ZCFixPanel();
      // In edit mode with any selection size other than one, a red notice replaces the cell
      // editor, since save then takes each row's own kwbh.
      if (toAdd == false &&
          KwxxPane.this.getSelectedRows().length != 1) {
        JLabel lblTip = new JLabel("选定的所有库位");
        lblTip.setForeground(Color.red);
        panel.addComToModel(lblTip, 4, true);
      }
      else {
        panel.addComToModel(kwbh, 4, true);
      }
      panel.newLine();
      if (toAdd == true) {
        JCheckBox chkXnkw = new JCheckBox(KwxxPane.this.getString("xnkw"));
        // The virtual-cell box is added only when the xnkw column is not hidden.
        if (KwxxPane.this.isHideColumn("xnkw") == false) {
          panel.addComToModel(chkXnkw, 2);
          panel.newLine();
        }
      }

      if (KwxxPane.this.isHideColumn("kfwpcd") == false) {
        // Each size field is an integer input created with the bounds 10 and 999999, shown only if
        // its column is visible.
        eph.addFieldInput(panel, "kfwpcd", new ZCIntTextField(10L, 999999L));
        panel.newLine();
      }
      if (KwxxPane.this.isHideColumn("kfwpgd") == false) {
        eph.addFieldInput(panel, "kfwpgd", new ZCIntTextField(10L, 999999L));
        panel.newLine();
      }
      if (KwxxPane.this.isHideColumn("kfwpzl") == false) {
        eph.addFieldInput(panel, "kfwpzl", new ZCIntTextField(10L, 999999L));
      }

      // Groups the line, column and layer fields of the cell number editor together with the save
      // button.
      new TextFieldGroup(new JComponent[] {kwbh.getLine(), kwbh.getColumn(),
                         kwbh.getLayer()}, cmdSave);
      return panel;
    }

    public boolean save(AbstractButton cmdSave) {
      // One map is reused for every row; only kwbh is rewritten per row when several rows are
      // selected.
      Map<String, String> values = (Map) getNewData();
      ObjectFromServlet response = null;
      if (toAdd == false) {
        int[] rows = KwxxPane.this.getSelectedRows();
        //批量修改时，一次一行地执行
        for (int row : rows) {
          //多行时取各行自己的库位号
          if (rows.length > 1) {
            values.put("kwbh", (String) KwxxPane.this.getValueAt(row, "kwbh"));
          }
          // Operation 2 is sent once per row; the loop stops at the first failure, and rows
          // already saved stay saved.
          response = KwxxPane.this.commitRequest(2, new Object[] {values});
          if (SecureAccesser.isSuccess(response, this) == false) {
            break;
          }
          String kwbh = values.get("kwbh");
          // A cell number containing '_' reloads the whole table with the last filter; otherwise
          // only this row is patched from values.
          if (kwbh.indexOf('_') != -1) {
            KwxxPane.this.query(new QueryEvent(KwxxPane.this.filter));
          }
          else {
            MainPaneHelper.updateRow(KwxxPane.this, values, row);
          }
        }
      }
      else {
        // Add request: operation 15 with the insert type and the entered values.
        response = SecureAccesser.commitRequest(KwxxPane.this.getCatalog(),
                                                15,
                                                new Object[] {new Integer(insertType),
                                                values});
        if (SecureAccesser.isSuccess(response, this) == true) {
          KwxxPane.this.owner.pxx = (String) response.getReturnedValue();
          KwxxPane.this.notifyUpdate(KwxxPane.this.owner);
          KwxxPane.this.query(new QueryEvent(KwxxPane.this.filter));
          // After install-all (type 10), install-all is disabled and fq enabled, matching the
          // non-empty-pxx case in loadData.
          if (insertType == 10) {
            KwxxPane.this.installAllAction.setEnabled(false);
            if (KwxxPane.this.fqAction != null) {
              KwxxPane.this.fqAction.setEnabled(true);
            }
          }
          else {
            // Other types keep the dialog's input and focus the line field, then return false.
            kwbh.getLine().requestFocus();
          }
          return (insertType == 10) ? true : false;
        }
      }
      // Reached in edit mode, or in add mode after a failed request.
      return response.isSuccess();
    }
  }

  /**
   * 库位分区面板
   */
  class FqPane
      extends EditPaneRoot {
    RangeIndxPane rangeLine, rangeColumn, rangeLayer;
    JComboBox cbQysx = ObjectFactory.createDmMcComboBox("KWJBXX.WZLB");
    /**
     * zlzt choices, used only when the zlzt column is visible.
     */
    ZCComboBox cbZlzt = ObjectFactory.createDmMcComboBox("kwjbxx.zlzt");
    private JCheckBox chkQysx;
    /**
     * Stays null when zlzt is hidden, so save checks it before use.
     */
    private JCheckBox chkZlzt;

    protected Object getNewData() {
      // Data is gathered in save instead.
      return null;
    }

    protected JPanel jbInit(AbstractButton cmdSave) {
      rangeLine = new RangeIndxPane(new JTextField[] {new ZCIntTextField(), new ZCIntTextField()});
      rangeColumn = new RangeIndxPane(new JTextField[] {new ZCIntTextField(), new ZCIntTextField()});
      rangeLayer = new RangeIndxPane(new JTextField[] {new ZCIntTextField(), new ZCIntTextField()});

      cbQysx.insertItemAt("", 0);
      cbQysx.setSelectedIndex(0);
      cbZlzt.insertItemAt("", 0);
      cbZlzt.setSelectedIndex(0);
      ZCFixPanel fp = new ZCFixPanel();
      fp.addComToModel(new TitledSeparator("待设定库位范围的筛选条件"), 2, true);
      fp.newLine();
      fp.addComToModel(new JLabel("排  号"));
      fp.addComToModel(rangeLine);
      fp.newLine();
      fp.addComToModel(new JLabel("列  号"));
      fp.addComToModel(rangeColumn);
      fp.newLine();
      fp.addComToModel(new JLabel("层  号"));
      fp.addComToModel(rangeLayer);
      fp.newLine();

      fp.addComToModel(new TitledSeparator(null), 2, true);
      fp.newLine();
      // The qysx box starts checked, so by default only the category is updated.
      fp.addComToModel(this.chkQysx = new JCheckBox(KwxxPane.this.getString("qysx"), true));
      fp.addComToModel(cbQysx);
      fp.newLine();
      if (KwxxPane.this.isHideColumn("zlzt") == false) {
        fp.addComToModel(this.chkZlzt=new JCheckBox(KwxxPane.this.getString("zlzt")));
        fp.addComToModel(cbZlzt);
      }
      return fp.getSubPane();
    }

    public boolean save(AbstractButton cmdSave) {
      // Only checked options are sent; unchecked ones leave those fields alone.
      Map nw = new HashMap();
      //取勾选项的值放入
      if (chkQysx.isSelected()) {
        nw.put("qysx", cbQysx.getSelectedItem());
      }
      if (chkZlzt!=null&&chkZlzt.isSelected()) {
        nw.put("zlzt",cbZlzt.getSelectedItem());
      }
      if (nw.size() == 0) {
        ZCFixPanel.showMessageDialog(this, "至少勾选一项要修改的内容");
        chkQysx.requestFocus();
        return false;
      }

      // Starts from the warehouse filter, so updates never leave the current warehouse.
      StringBuffer updateFilter = new StringBuffer();
      updateFilter.append(KwxxPane.this.defaultFilter);
      int lengthBefore = updateFilter.length();
      appendCellPartFilter(updateFilter,"pai",rangeLine.getSQLString(),true);
      appendCellPartFilter(updateFilter,"lie",rangeColumn.getSQLString(),true);
      appendCellPartFilter(updateFilter,"ceng",rangeLayer.getSQLString(),true);

      //库位筛选条件不变，说明用户留空，避免整个仓库被修改
      if (lengthBefore == updateFilter.length()) {
        ZCFixPanel.showMessageDialog(this, "为安全操作起见，您必须输入库位筛选条件。",
                                     0);
        return false;
      }
      // Operation 22 gets the new values and the SQL condition text.
      ObjectFromServlet response = SecureAccesser.commitRequest(KwxxPane.this.getCatalog(),
          22, new Object[] {nw, updateFilter.toString()});
      if (SecureAccesser.isSuccess(response, this) == true) {
        // Reloads with the update filter, which the query override also stores as the remembered
        // filter.
        KwxxPane.this.query(new QueryEvent(updateFilter.toString()));
      }
      // Always false, whether or not the request succeeded.
      return false;
    }

    private void appendCellPartFilter(StringBuffer sb, String field,
                                         String rawFilter,
                                         boolean appendAnd) {
      // Empty range text and the text " IS NULL" add nothing. Otherwise, if rawFilter were "
      // BETWEEN 1 AND 3" for "pai", " AND pai BETWEEN 1 AND 3" would be appended.
      if (rawFilter.length() == 0 || rawFilter.equals(" IS NULL")) {
        return;
      }
      if (appendAnd) {
        sb.append(" AND ");
      }
      sb.append(field).append(rawFilter);
    }

  }

  public Vector constructedFromTable() { return null; }

  public void clear() {
    // The owner is dropped before the superclass clears its state.
    owner = null;
    super.clear();
  }

  public void loadData(Object owner) {
    Ckxx lastOwner = this.owner;
    this.owner = (Ckxx) owner;
    // The table is cleared when the warehouse changes or either side is null, but kept when the
    // same warehouse is loaded again.
    if (lastOwner == null || owner == null || lastOwner.dm.equals(this.owner.dm) == false) {
      super.clearTable();
    }
    // A null owner yields ckmc='NULL', a literal string condition.
    defaultFilter = "sfyx=1 AND ckmc='" + (owner != null ? this.owner.dm : "NULL") + "'";
    boolean exist = (owner != null && "".equals(this.owner.pxx) == false &&
                     this.owner.pxx != null) ?
        true : false;
    // All actions are first set from whether there is an owner; then install-all and fq are
    // overridden by exist.
    setInstallState(owner != null); //不是null，则设其初态
    installAllAction.setEnabled(!exist);
    if (fqAction != null) {
      fqAction.setEnabled(exist);
    }
    if (owner != null) {
      // An empty filter loads the owner's cells under defaultFilter and also becomes the
      // remembered filter.
      query(new QueryEvent(""));
    }
  }

  private void setInstallState(boolean enabled) {
    installAllAction.setEnabled(enabled);
    installSingle.setEnabled(enabled);
    installLine.setEnabled(enabled);
    installColumn.setEnabled(enabled);
    installLayer.setEnabled(enabled);
    // fqAction is null-checked because the other methods treat it as optional.
    if (fqAction != null) {
      fqAction.setEnabled(enabled);
    }
  }
}
