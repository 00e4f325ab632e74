/*
 * Provides entry and review of outbound orders as a main/detail pane: the main table lists orders
 * from "ckd A" under a share filter, and a CkdMxPane below shows their detail rows. Add and modify
 * open the inner IUPane dialog, which commits header fields plus detail rows and then updates the
 * main table. Delete, the review actions (doFinish, doNOEAScheck, doCheck) and printing act on the
 * selected order. doKwap arranges stock locations for details in one of three ways: a server
 * request, the inner CellManuChoose picker, or an RkzlScPane when sflz is not "1". The cklx field,
 * set once at construction, shapes the share filter, the detail pane's options, the deletion
 * follow-up and the picker.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.swing.ValidPrimaryKeyDocument;
import com.ralvolor.wms.cpgl.data.Ckzl;
import com.ralvolor.wms.gui.DoubleClickAction;
import com.ralvolor.wms.gui.FieldValueExistFilter;
import com.ralvolor.wms.gui.TableClickListener;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.CloseAction;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainDetailPane;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.tools.sreport.data.ReportTableModel;
import com.solrinix.tools.sreport.print.PrintPreview;
import com.solrinix.tools.tm.data.TicketModel;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

/**
 * <p>出库单录入，审核</p>
 *
 */
public class CkdPane extends MainDetailPane implements ZlArgument
{
  /**
   * 键列名称
   */
  protected final static String KEY = "ckdh";

  /**
   * 出库类型
   */
  protected String cklx;

  /**
   * 构造函数
   */
  public CkdPane()
  {
    // Delegates with a null cklx. The share filter therefore starts from an empty raw condition,
    // and getDetailPane's third argument depends only on onInputPane.
    this(null, new Object[] { "ckdh", "shrq", "zt", "djzt", "cklx", "ddbh",
        "djlsh", "shdw", "ckbh ckck", "llr", "bgy", "yhm", "sflz", "bz", "shr",
        "shsj" }, null);
    // djbh is hidden only when the config value is exactly "0". A missing value leaves the column
    // shown.
    if ("0".equals(ClientUtil.getConfig("ERP_inteface_mode")))
    {
      hideColumn("djbh");
    }
    hideColumn("djlsh");
  }

  /**
   * 构造函数
   * @param cklx String
   * @param columns Object[]
   * @param moduleID String
   */
  protected CkdPane(final String cklx, final Object[] columns,
                    final String moduleID)
  {
    // cklx is assigned only after the two-argument constructor returns. That constructor has
    // already called getDetailPane(false) with cklx still null, which is harmless because
    // onInputPane=false makes the editable flag false anyway.
    this(columns, moduleID);
    this.cklx = cklx;
    if ("2003".equals(cklx))
    {
      hideColumn("ydid");
      hideColumn("yddh");
    }
    if (cklx != null)
    {
      // For example, cklx "2003" yields the raw condition cklx='2003', which appendShareFilter
      // then extends with the user and warehouse conditions.
      appendShareFilter(new StringBuilder("cklx='").append(cklx).append(
          "'").toString());
    }
    else
    {
      appendShareFilter("");
    }
  }

  /**
   * 构造函数
   * @param columns Object[]
   * @param moduleID String
   */
  protected CkdPane(final Object[] columns, final String moduleID)
  {
    // The table alias A is what the EXISTS subquery built in appendShareFilter refers to
    // (mx.ckdh=A.ckdh), so the alias and that subquery must change together.
    super(columns, "ckd A",
          new boolean[] { false, true, true, true, true, true, true },
          moduleID);
    setCatalog(4);
    setOpr(3);
    setMx(getDetailPane(false));
    // 0--待复核
    initFilter = "zt=0";
    cmdText[0] = "";
    orderFilter = "ORDER BY shrq DESC";
    mainTable.setVisibleRowCount(5);
    // Multi-selection lets getDetailArgument join several order numbers, so the detail pane can
    // show the rows of more than one order at once.
    setMultiSelectionEnabled(true);
    ClientUtil.setCkbhColumnCellRenderer(this, "ckck");
  }

  protected void initColumnRender()
  {
    setColumnRenderer("zt", ObjectFactory.createRkztRenderer());
    setColumnRenderer("zl", ObjectFactory.createZlztRenderer());
    setColumnRenderer("sflz", ObjectFactory.createDmMcRenderer("SFLZ"));
    // The cklx renderer is installed only when the column exists, because a different column list
    // may leave cklx out.
    if (findColumn("cklx") >= 0)
    {
      setColumnRenderer("cklx", ObjectFactory.createDmMcRenderer("CRKDLX"));
    }
  }

  /**
   * <p>每个进出库单都需要仓位的限制，</p>
   *
   * 如果有些没有，可重载此来处理数据
   * @param raw String
   */
  protected void appendShareFilter(final String raw)
  {
    //通过用户名限制
    defaultFilter = ClientUtil.appendBgckFilter(ClientUtil.appendYhmFilter(raw, "yhm"), "ckbh");
    // An empty type filter adds nothing. Otherwise the orders are limited to those with at least
    // one detail row, in the detail pane's table list, that matches the material-type condition.
    String typeFilter = ClientUtil.getMaterialTypeFilterOfMe();
    if (typeFilter.length() > 0)
    {
      defaultFilter = new StringBuilder(String.valueOf(defaultFilter)).append("AND EXISTS(SELECT 2 FROM ").
          append(getMx().getTableList()).
          append(" mx WHERE mx.ckdh=A.ckdh AND ").
          append(typeFilter).append(')').toString();
    }
    // For cklx "10", initFilter (already "zt=0" from the constructor) gets a further subquery on
    // ckdmx/ckd and ckzl/ckd. Because this uses +=, every extra call of appendShareFilter would
    // append the clause again.
    if ("10".equals(cklx))
    {
      initFilter += " AND ckdh in(select m.ckdh "
          + " from ckdmx m join ckd c on c.ckdh=m.ckdh where c.zt=0 and m.shsl-m.yapsl>0 and fz>0"
          + "union "
          + " all select pzbh FROM  CKZL  JOIN CKD  ON CKD.CKDH=CKZL.PZBH "
          + "  WHERE GWBH  IS NULL AND ckd.zt=0 and fz>0 "
          + " )";
    }
  }

  /**
   * 获得出库单明细的CkdMxPane
   * @param onInputPane boolean 是否用于录入
   * @return CkdMxPane
   */
  protected CkdMxPane getDetailPane(boolean onInputPane)
  {
    // The third argument is true only for an input pane whose cklx is neither "12" nor "13". For
    // instance, (true, "12") gives false and (true, null) gives true.
    return new CkdMxPane(onInputPane, this, onInputPane &&
                         "12".equals(cklx) == false &&
                         "13".equals(cklx) == false);
  }

  /**
   * Builds a comma-separated list of quoted order numbers for the detail query. For selected rows
   * whose ckdh values are A1 and A2, it returns "'A1','A2'". Only the sign of selectedRow matters:
   * a negative value takes every row of the main table, and any other value takes the current
   * selection. An empty selection yields "".
   */
  protected Object getDetailArgument(int selectedRow)
  {
    StringBuffer selectedLists = new StringBuffer();
    int[] selectedRows;
    if (selectedRow < 0)
    {
      selectedRows = new int[mainTable.getRowCount()];
      for (int i = 0; i < selectedRows.length; i++)
      {
        selectedRows[i] = i;
      }
    }
    else
    {
      selectedRows = getSelectedRows();
    }
    //遍历选中的多张单据
    String pzbh = null;
    for (int i = 0; i < selectedRows.length; i++)
    {
      pzbh = (String) getValueAt(selectedRows[i], "ckdh");
      if (i > 0)
      {
        selectedLists.append(',');
      }
      selectedLists.append('\'').append(pzbh).append('\'');
    }
    return selectedLists.toString();
  }

  //根据出库单号在已选中的行中找到该出库单所在的行
  public int findCkdRow(Object ckdh)
  {
    // Searches only the selected rows and returns -1 when the order is not among them. ckdh must
    // not be null, because equals is called on it.
    int rowFound = -1;
    int[] selectedRows = getSelectedRows();
    for (int i = 0; i < selectedRows.length; i++)
    {
      int row = selectedRows[i];
      if (ckdh.equals(getValueAt(row, "ckdh")))
      {
        rowFound = row;
        break;
      }
    }
    return rowFound;
  }

  protected void doAdd()
  {
    // getIUPane(false) builds an IUPane with toAdd=true and leaves it uninitialised, so the dialog
    // opens empty.
    EditPaneRoot.showDefaultDialog(this, getInsertTitle(), false, getIUPane(false));
  }

  protected EditPaneRoot getIUPane(boolean updateSelected)
  {
    // The IUPane flag is the inverse of updateSelected. Only modification with a selected row
    // preloads the dialog with that row's values.
    IUPane pane = new IUPane(!updateSelected);
    pane.setMainPane(this);
    if (updateSelected && getSelectedRow() >= 0)
    {
      pane.init(MainPaneHelper.constructSelectedRow(this));
    }
    return pane;
  }

  protected void doModify()
  {
    // The review check comes before the single-row check, so a multi-selection that starts with a
    // reviewed order reports it as reviewed.
    if (!"0".equals(getValueAtSelected("zt")))
    {
      ZCFixPanel.showMessageDialog(this, "此单已审核，不可修改！");
      return;
    }
    if (mainTable.getSelectedRowCount() > 1)
    {
      ZCFixPanel.showMessageDialog(this, "一次只能修改一张出库单");
      return;
    }
    EditPaneRoot.showDefaultDialog(this, getUpdateTitle(), true, getIUPane(true));
  }

  protected void doDelete()
  {
    if (mainTable.getSelectedRowCount() > 1)
    {
      ZCFixPanel.showMessageDialog(this, "一次只能删除一张出库单");
      return;
    }
    if (!"0".equals(getValueAtSelected("zt")))
    {
      ZCFixPanel.showMessageDialog(this, "此单已审核，不可删除！");
      return;
    }
    // Scans the detail rows currently loaded in the detail pane. Any row with a positive yapsl
    // blocks deletion.
    for (int i = 0; i < getMx().getMainTableModel().getRowCount(); i++)
    {
      if (ClientUtil.doubleValue(getMx().getValueAt(i, "yapsl")) > 0)
      {
        ZCFixPanel.showMessageDialog(this, "请删除此单明细中的已安排指令，再删除该出库单！");
        return;
      }
    }

    Map d = MainPaneHelper.constructSelectedRow(this);
    // Rows from a column list without cklx get the pane's own type, so the server always receives
    // one.
    if (d.get("cklx") == null)
    {
      d.put("cklx", cklx);
    }
    if (isSureToDeleteSelectedRow())
    {
      // The row leaves the table only after the server reports success. A failed request leaves
      // both the table and ERP untouched.
      ObjectFromServlet ofs = commitRequest(3, new Object[] { d });
      if (SecureAccesser.isSuccess(ofs, this))
      {
        deleteSelectedRow();
        //恢复ERP状态
        if (!ClientUtil.isNull(d.get("djlsh")))
        {
          // The voucher ID is "CRKD_" plus the type; for example, cklx "2003" gives "CRKD_2003".
          // If this second request fails, only a warning is shown, because the order is already
          // deleted.
          String voucherID = new StringBuilder("CRKD_").append(cklx).toString();
          ObjectFromServlet ofs2 = SecureAccesser.commitRequest(88,-6, new String[]{voucherID, (String)d.get("djlsh"), (String)d.get(KEY)});
          if (!ofs2.isSuccess()) {
            ZCFixPanel.showMessageDialog(this, new StringBuilder("出库单已经成功删除，但复位ERP单据的已接收标记失败。\n").append(ofs2.getReturnedValue()).toString(), JOptionPane.WARNING_MESSAGE);
          }
        }
      }
    }
  }

  protected void doFinish()
  {
    int row = getSelectedRow();
    // zt must hold an integer string. Any value above 0 counts as already reviewed, so only "0"
    // passes.
    if (Integer.parseInt( (String) getValueAt(row, "zt")) > 0)
    {
      ZCFixPanel.showMessageDialog(this, "此单已审核！");
      return;
    }

    // Only the first detail row with a positive wapsl triggers a prompt. Declining aborts the
    // review, and accepting breaks out so the remaining rows are not asked about.
    for (int i = 0;
         i < getMx().getMainTableModel().getRowCount();
         i++)
    {
      if (ClientUtil.doubleValue(getMx().getValueAt(i, "wapsl")) > 0)
      {
        if (!ZCFixPanel.isSure(this,
                                new StringBuilder("出库明细").append((String) getMx().getValueAt(i, "mxbh")).append(
                                    "等还有未安排的产品，确定不再安排了吗？").toString()))
        {
          return;
        }
        else
        {
          break;
        }
      }
    }
    final Map d = MainPaneHelper.constructRow(this, row);
    // When this config value is "1", any ckzl instruction for the order with zt other than 2
    // blocks review outright. Unfinished returns (hkzt set and not 2) only prompt: answering yes
    // means wait and returns, and answering no carries on.
    if("1".equals(ClientUtil.getConfig("lckz_crkdsh_zlwc")))
    {
      if (ClientUtil.checkHasAnyRecord("SELECT 2 FROM ckzl WHERE zt!=2 AND pzbh=?",
                                    d.get(KEY)))
      {
        ZCFixPanel.showMessageDialog(this, "出库任务未执行完成");
        return;
      }
      String sql = "SELECT 2 FROM ckzl WHERE hkzt!=2 AND hkzt IS NOT NULL AND pzbh=?";
      if (ClientUtil.checkHasAnyRecord(sql, d.get(KEY)))
      {
        if (ZCFixPanel.isSure(this, "还有指令未完成回库，是否等待执行完成后再审核？"))
        {
          return;
        }
      }
    }

    // Hook placed after all built-in checks and before the row map is completed.
    if (!passToCheck(row))
    {
      return;
    }
    if (d.get("cklx") == null)
    {
      d.put("cklx", cklx);
    }
    // The reviewer is the logged-in user's name. doFinish sets both zt and djzt to "1", whereas
    // doNOEAScheck and doCheck set only zt.
    d.put("shr", PurviewManager.single.getUser().getXm());
    d.put("zt", "1");
    d.put("djzt", "1");

    if (ZCFixPanel.isSure(this, "是否审核选中的出库单？"))
    {
      ClientUtil.beSureToCheckVoucher(this, row, 5, d);
    }
  }

  /**
   * 此出库也是否可以审核
   * @param row int
   * @return boolean
   */
  protected boolean passToCheck(int row)
  {
    // Returns true so every row passes; a subclass can override this to veto review of a row.
    return true;
  }

  protected void doPrint()
  {
    // With no row selected, printing falls back to the superclass behaviour.
    int row = getSelectedRow();
    if (row == -1)
    {
      super.doPrint();
      return;
    }
    if (!ClientUtil.passPrintCheck(this, row, "zt"))
    {
      return;
    }
    // The ticket model is looked up by report title plus "单". When none exists, the user chooses a
    // detail source instead.
    String modelName = new StringBuilder(String.valueOf(getReportTitle())).append("单").toString();
    TicketModel tm = ClientUtil.getTicketModel(modelName);
    if (tm == null)
    {
      final String[] options = new String[] {"物资明细", "指令明细", "取消"};
      int option = JOptionPane.showOptionDialog(this,
          "请选择明细数据类型", "打印操作选择", JOptionPane.YES_NO_CANCEL_OPTION,
          JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
      // Option 0 prints goods details via doMainDetailPrint. Option 1 prints the instruction table
      // zlPane with main-row header lines. Cancel or closing the dialog (-1) prints nothing.
      if (option == 0)
      {
        doMainDetailPrint();
      }
      else if (option == 1)
      {
        ReportTableModel rm = new ReportTableModel();
        setPageConfig(rm);
        addReportTitle(rm);
        // 显示页码串
        setReportPageNos(rm);
        rm.setReportBodyFont(rm.getReportBodyFont().deriveFont(10f));
        pageHeader = new Vector();
        JTable table = mainTable;
        int columnCnt = table.getColumnCount();
        TableColumnModel tcm = table.getColumnModel();
        // Builds one "name：value" header line for each main-table column of positive width, using
        // the selected row's shown values.
        for (int col = 0; col < columnCnt; col++)
        {
          TableColumn tc = tcm.getColumn(col);
          String field = (String)tc.getIdentifier();
          tc = table.getColumn(field);
          if (tc.getWidth() > 0)
          {
            pageHeader.add(new StringBuilder(String.valueOf(table.getColumnName(col))).append("：").append(getShowValueAtSelected(field)).toString());
          }
        }
        setReportHead(rm);

        CkdMxPane mx = (CkdMxPane)getMx();
        rm.addReport(mx.zlPane.getMainTable(),false);
        rm.autoAdjust();
        rm.setPrintJobName(getReportTitle());
        new PrintPreview(this, rm).show();
      }
      return;
    }
    tm.setPrintJobName(modelName);
    TableColumnModel model = getMainTable().getColumnModel();
    // Sets a text field in the ticket model for every main-table column, keyed by header text and
    // holding the selected row's shown value.
    for (int columnIndex = model.getColumnCount() - 1; columnIndex >= 0;
         columnIndex--)
    {
      TableColumn tc = model.getColumn(columnIndex);
      String columnName = tc.getHeaderValue().toString();
      String fieldName = tc.getIdentifier().toString();
      tm.setTextData(columnName, getShowValueAt(row, fieldName));
    }
    boolean columnDataFilled = fillModelData(tm, row);
    // When fillModelData reports nothing filled, each detail column whose header text names a
    // ticket-model column receives one value per detail row, in table order.
    if (!columnDataFilled)
    {
      MainPaneRoot mx = getMx();
      model = mx.getMainTable().getColumnModel();
      int rowCount = mx.getMainTable().getRowCount();
      for (int columnIndex = model.getColumnCount() - 1; columnIndex >= 0;
           columnIndex--)
      {
        TableColumn tc = model.getColumn(columnIndex);
        String columnName = tc.getHeaderValue().toString();
        if (tm.existColumnObject(columnName))
        {
          String fieldName = tc.getIdentifier().toString();
          for (int detailRow = 0; detailRow < rowCount; detailRow++)
          {
            tm.addColumnValue(columnName,
                              mx.getShowValueAt(detailRow, fieldName));
          }
        }
      }
    }
    com.solrinix.tools.tm.print.PrintPreview pp = new
        com.solrinix.tools.tm.print.PrintPreview(this, tm);
    pp.show();
  }

  /**
   * 用表主表数据中没有包含的数据填入TicketModel
   * @param tm TicketModel
   * @param row int
   * @return boolean true:已有列数据false:没有列数据
   */
  protected boolean fillModelData(TicketModel tm, int row)
  {
    // Returns false, so doPrint fills the ticket's columns from the detail table.
    return false;
  }

  /**
   * Optional query items are added only when their columns exist. The detail-field items (cpbh,
   * lpxx, cpmc, buildno, orderno) each carry a FieldValueExistFilter on KEY, so matching is done
   * on detail content but results in whole orders.
   */
  protected QueryPane getQueryPane()
  {
    QueryPane qp = new QueryPane();
    QueryItem qi = createQueryItem("zt", ObjectFactory.createRkztComboBox(), (byte) 0);
    qp.addQueryItem(qi, 0);
    qp.addQueryItem(createQueryItem(KEY, null, (byte) 2), true);
    if (findColumn("zlx") >= 0)
    {
      qi = createQueryItem("zlx", ObjectFactory.createSelection(getReportTitle()), (byte) 0);
      qp.addQueryItem(qi);
    }
    if (findColumn("ddbh") >= 0)
    {
      qp.addQueryItem(createQueryItem("ddbh", null, (byte) 0), true);
    }
    if (findColumn("djbh") >= 0)
    {
      qi = createQueryItem("djbh",
                           new FilterComp(new ComboItem[]
                                          {FilterComp.LEFT_LIKE, FilterComp.EQUAL, FilterComp.BOTH_LIKE}),
                           (byte) 0, 3);
      qp.addQueryItem(qi);
    }
    qp.addQueryItem(createQueryItem("yhm", ObjectFactory.createYhmField(), (byte) 3), true);
    qi = createQueryItem("bz", null, (byte) 3);
    qi.setGridWidth(3);
    qp.addQueryItem(qi);
    qi = createQueryItem("shrq", ObjectFactory.createDateRange(), (byte) 0);
    qi.setGridWidth(3);
    qp.addQueryItem(qi);
    qi = createQueryItem("shsj", ObjectFactory.getDefaultRangeTime(), (byte) 0);
    qi.setGridWidth(3);
    qp.addQueryItem(qi);

    DetailPane mx = getMx();
    qi = mx.createQueryItem("cpbh", null, (byte) 8);
    qi.setExtra(new FieldValueExistFilter(this, KEY));
    qp.addQueryItem(qi);
    qi = mx.createQueryItem("lpxx", null, (byte) 8);
    qi.setExtra(new FieldValueExistFilter(this, KEY));
    qp.addQueryItem(qi);
    qi = mx.createQueryItem("cpmc", null, (byte) 8);
    qi.setExtra(new FieldValueExistFilter(this, KEY));
    qp.addQueryItem(qi, true);
    qi = mx.createQueryItem("buildno", null, (byte) 8);
    qi.setExtra(new FieldValueExistFilter(this, KEY));
    qp.addQueryItem(qi, 0);
    qi = mx.createQueryItem("orderno", null, (byte) 8);
    qi.setExtra(new FieldValueExistFilter(this, KEY));
    qp.addQueryItem(qi, 0);
    return qp;
  }

  public String getViewNameToGetData()
  {
    return "v_ckd_2_ckzl";
  }

  public Object getQuality()
  {
    return getValueAtSelected("zl");
  }

  public String getInstructionTable()
  {
    return "ckzl";
  }

  /**
   * Ignores its arguments and reloads every detail of the current selection.
   */
  public void updateSomeField(Object mxbh, Object js, Object sl)
  {
    getMx().loadData(getDetailArgument(getSelectedRow()));
  }

  /**
   * Each action names a public method of this pane that takes a ZCAction (doKwap, doNOEAScheck),
   * and both actions start disabled.
   */
  protected Action[] getOtherCommands()
  {
    Action generateIntructionAction = new MethodCallAction("安排库位(G)", this, "doKwap");
    generateIntructionAction.setEnabled(false);

    Action NOEASCheckAction = new MethodCallAction("单方审核(T)", this, "doNOEAScheck");
    NOEASCheckAction.putValue("rightID",new Integer(256));

    NOEASCheckAction.setEnabled(false);

    return new Action[]
        {
        generateIntructionAction, NOEASCheckAction};
  }

  /**
   * 作废选中的明细
   * @param a ZCAction
   */
  public void updateFjhw(ZCAction a)
  {
    // Voids one detail row: it sends the order number and mxbh of the selected detail row, then
    // refreshes the pane on success.
    CkdMxPane mx = (CkdMxPane) getMx();
    int row = mx.getSelectedRow();
    int[] selectedRows = mx.getSelectedRows();
    if (selectedRows.length > 1)
    {
      ZCFixPanel.showMessageDialog(this, "不允许多行操作");
      return;
    }
    String ckdh = (String) getMx().getValueAt(row, KEY);
    ObjectFromServlet ofs = SecureAccesser.commitRequest(4, 25,
                                                         new Object[] {ckdh, mx.getStringValueAt(row, "mxbh")});
    if (SecureAccesser.isSuccess(ofs, this))
    {
      ZCFixPanel.showMessageDialog(this, "作废成功！");
      doRefresh();
    }
  }

  /**
   * Follows the same steps as doFinish, except that it skips the outright block on instructions
   * with zt other than 2 and leaves djzt unchanged.
   */
  public void doNOEAScheck(ZCAction a)
  {

    int row = getSelectedRow();
    if (Integer.parseInt( (String) getValueAt(row, "zt")) > 0)
    {
      ZCFixPanel.showMessageDialog(this, "此单已审核！");
      return;
    }

    for (int i = 0;
         i < getMx().getMainTableModel().getRowCount();
         i++)
    {
      if (ClientUtil.doubleValue(getMx().getValueAt(i, "wapsl")) > 0)
      {
        if (!ZCFixPanel.isSure(this,
                                new StringBuilder("出库明细").append((String) getMx().getValueAt(i, "mxbh")).append(
                                    "等还有未安排的产品，确定不再安排了吗？").toString()))
        {
          return;
        }
        else
        {
          break;
        }
      }
    }
    final Map d = MainPaneHelper.constructRow(this, row);
    if("1".equals(ClientUtil.getConfig("lckz_crkdsh_zlwc")))
    {
      String sql = "SELECT 2 FROM ckzl WHERE hkzt!=2 AND hkzt IS NOT NULL AND pzbh=?";
      if (ClientUtil.checkHasAnyRecord(sql, d.get(KEY)))
      {
        if (ZCFixPanel.isSure(this, "还有指令未完成回库，是否等待执行完成后再审核？"))
        {
          return;
        }
      }
    }
    if (!passToCheck(row))
    {
      return;
    }
    if (d.get("cklx") == null)
    {
      d.put("cklx", cklx);
    }
    d.put("shr", PurviewManager.single.getUser().getXm());
    d.put("zt", "1");
    if (ZCFixPanel.isSure(this, "是否审核选中的出库单？"))
    {
      ClientUtil.beSureToCheckVoucher(this, row, 5, d);
    }

  }

  /**
   * Follows the same steps as doNOEAScheck: it checks unarranged quantity and, under the config,
   * unfinished returns, then sets the reviewer and zt="1" before confirming.
   */
  public void doCheck(ZCAction a)
  {

    final int row = getSelectedRow();
    if (Integer.parseInt( (String) getValueAt(row, "zt")) > 0)
    {
      ZCFixPanel.showMessageDialog(this, "此单已审核！");
      return;
    }

    for (int i = 0;i < getMx().getMainTableModel().getRowCount();i++)
    {
      if (ClientUtil.doubleValue(getMx().getValueAt(i, "wapsl")) > 0)
      {
        if (!ZCFixPanel.isSure(this,new StringBuilder("出库明细").append((String) getMx().getValueAt(i, "mxbh")).append("等还有未安排的产品，确定不再安排了吗？").toString()))
        {
          return;
        }
        else
        {
          break;
        }
      }
    }
    final Map d = MainPaneHelper.constructRow(this, row);
    if("1".equals(ClientUtil.getConfig("lckz_crkdsh_zlwc")))
    {
      String sql = "SELECT 2 FROM ckzl WHERE hkzt!=2 AND hkzt IS NOT NULL AND pzbh=?";
      if (ClientUtil.checkHasAnyRecord(sql, d.get(KEY)))
      {
        if (ZCFixPanel.isSure(this, "还有指令未完成回库，是否等待执行完成后再审核？"))
        {
          return;
        }
      }
    }
    if (!passToCheck(row))
    {
      return;
    }
    if (d.get("cklx") == null)
    {
      d.put("cklx", cklx);
    }
    d.put("shr", PurviewManager.single.getUser().getXm());
    d.put("zt", "1");
    if (ZCFixPanel.isSure(this, "是否审核选中的出库单？"))
    {
      ClientUtil.beSureToCheckVoucher(this, row, 5, d);
    }

  }

  public void doUncheck(ZCAction a)
  {

  }

  /**
   * Returns true only when automatic arrangement succeeds on the server. The manual and RkzlScPane
   * paths return false after their dialogs close.
   */
  public boolean doKwap(ZCAction a)
  {
    int row = getSelectedRow();
    int[] selectedRows = getSelectedRows();
    if (getValueAt(row, "sflz").equals("1"))
    {
      if (!getValueAt(row, "zt").equals("0"))
      {
        ZCFixPanel.showMessageDialog(this, "此单已审核或已记账不可再安排！");
        return false;
      }

      // Mode 1 arranges automatically without asking, mode 2 goes straight to manual choice, and
      // any other value asks the user. The prompt says "all" when no detail row is selected and
      // "selected" otherwise.
      final int mode = ClientUtil.intValue(ClientUtil.getConfig("ckkw.apfs"));
      int selectedDetailRow = getMx().getSelectedRow();
      final boolean auto = mode == 1 ||
          mode != 2 &&
          ZCFixPanel.isSure(this,
                            new StringBuilder("是否在").append( (selectedDetailRow == -1 ?
          "选定出库单的所有" : "选中")).append("明细上自动安排出库库位").toString());
      if (auto)
      {
        // With detail rows selected, each Ckzl carries that row's mxbh and ckdh. Otherwise one
        // Ckzl per selected order carries only ckdh, with mxbh left null to mean the whole order.
        if (selectedDetailRow >= 0)
        {
          selectedRows = getMx().getSelectedRows();
        }
        final List<Ckzl> arg = new ArrayList<Ckzl> (selectedRows.length);
        String mxbh = null;
        String ckdh = null;
        for (int i = 0; i < selectedRows.length; i++)
        {
          row = selectedRows[i];
          if (selectedDetailRow != -1)
          {
            mxbh = (String) getMx().getValueAt(row, "mxbh");
            ckdh = (String) getMx().getValueAt(row, "ckdh");
          }
          else
          {
            ckdh = (String) getValueAt(row, "ckdh");
          }
          Ckzl ckzl = new Ckzl();
          ckzl.pzbh = ckdh;
          ckzl.mxbh = mxbh;
          arg.add(ckzl);
        }
        ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(),9, arg);
        if (SecureAccesser.isSuccess(ofs, this))
        {
          // After the loop, row holds the last processed index. It is never negative here, so the
          // detail reloads for the current order selection.
          getMx().loadData(getDetailArgument(row));
          if (selectedDetailRow >= 0)
          {
            CkdMxPane mx = (CkdMxPane) getMx();
            // Reselects each arranged detail row by its mxbh after the reload, skipping any that
            // no longer appear.
            for (int i = 0; i < arg.size(); i++)
            {
              Ckzl zl = arg.get(i);
              row = mx.findDetailRow(zl.mxbh);
              if (row >= 0)
              {
                mx.getMainTable().addRowSelectionInterval(row, row);
              }
            }
          }
          return true;
        }
        return false;
      }

      // 检查是否选中了明细
      if (selectedDetailRow == -1)
      {
        // With no detail selected, the first detail row is selected and used; an empty detail
        // table stops with a message.
        if (getMx().getMainTable().getRowCount() == 0)
        {
          ZCFixPanel.showMessageDialog(this, "请先选中明细再手工安排出库库位！");
          return false;
        }
        selectedDetailRow = 0;
        getMx().getMainTable().changeSelection(selectedDetailRow, selectedDetailRow, false, false);
      }

      int ckdRow = row;
      // With several orders selected, the order owning the chosen detail row is located among the
      // selection, so that its zt and sflz are checked rather than those of the lead row.
      if (selectedRows.length > 1)
      {
        ckdRow = findCkdRow(getMx().getValueAt(selectedDetailRow, "ckdh"));
      }
      if (!getValueAt(ckdRow, "zt").equals("0"))
      {
        ZCFixPanel.showMessageDialog(this, "此单已审核不可再安排！");
        return false;
      }
      if (!getValueAt(ckdRow, "sflz").equals("1"))
      {
        return false;
      }
      Object ckck = getValueAt(ckdRow, "ckck");
      Object zlzt = getValueAt(ckdRow, "zl");
      // This local copy shadows the field and is passed to the picker.
      Object cklx = this.cklx;

      CellManuChoose pane = new CellManuChoose(ckck, zlzt, cklx,
                                               selectedDetailRow);
      ZCFixPanel.showWithDialog(this, new StringBuilder(String.valueOf(getReportTitle())).append(" - 选择出库库位").toString(), true, pane);
    }
    else
    {
      if (selectedRows.length > 1)
      {
        // When several orders are arranged together, ckck, zl and sflz must equal the lead row's
        // values on every selected order.
        for (String field : new String[] {"ckck", "zl", "sflz"})
        {
          if (!ClientUtil.isCellsValueIn(this, selectedRows, getModelIndexColumn(field), getValueAt(row, field)))
          {
            ZCFixPanel.showMessageDialog(this, new StringBuilder("选定多张单据一并安排库位时，它们的 ").append(getString(field)).append(" 的值必须相同").toString());
            return false;
          }
        }
      }
      // For selected orders A1 and A2, the filter becomes zt=0 AND sflz=0 AND ckdh IN('A1','A2').
      StringBuffer filter = new StringBuffer("zt=0 AND sflz=0 AND ckdh IN(");
      filter.append(getDetailArgument(row));
      filter.append(')');
      RkzlScPane zlsc = new RkzlScPane(this, getMx());
      zlsc.init(filter.toString());
      ZCFixPanel.showWithDialog(this, new StringBuilder(String.valueOf(getReportTitle())).append(" - 安排入库库位").toString(), true, zlsc);
    }
    return false;
  }

  //出库库位选择
  class CellManuChoose
      extends TablePane
      implements DoubleClickAction
  {
    /**
     * shsl stays fixed for the picker's life. wapsl is used up as stock rows are picked, and yapsl
     * is recomputed as shsl minus wapsl after each successful commit.
     */
    private final BigDecimal shsl;
    private BigDecimal yapsl;
    private BigDecimal wapsl;
    int detailRowIndex;
    String filter;

    public CellManuChoose(Object ckdm, Object zlzt, Object cklx,
                          int detailRowIndex)
    {
      // Lists stock rows from CPKCXX_V. Column sl is labelled as the quantity that can be shipped,
      // and getSelectedRowsInfo draws on it.
      super(new Object[]
            {"jlh", "ckmc", "kwbh", "tpbh", "cpbh", "cpmc", "lpxx",
            "orderno", "buildno", "floorno",
                 "txm", "housetype", "packetnum", "packetindex", "shippingdate",
                 new ComboItem("sl", "可出数"), "cfwzxx", "gydw", "bz", "rksj",
                 "color"},
            "CPKCXX_V", new boolean[]
            {
            false, true}
            , "");
      cmdText[1] = "确认选中行(W)";
      mainTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

      setCatalog(4);
      setOpr(5);

      hideColumn("jlh");
      hideColumn("ckmc");
      mainTable.addMouseListener(new TableClickListener(this));
      mainTable.setToolTipText("在意向库位记录行上双击鼠标左键即可选取");

      setColumnRenderer("zl", ObjectFactory.createZlztRenderer());

      this.detailRowIndex = detailRowIndex;

      // For warehouse W1, product P9 and quality 0, the filter becomes ckmc='W1' AND cpbh='P9' AND
      // zlzt='0', and lpxx is added when the detail row has one.
      StringBuffer filter = new StringBuffer("ckmc");
      appendFilterOnField(ckdm, filter);
      Object cpbh = CkdPane.this.getMx().getValueAt(detailRowIndex, "cpbh");
      CkdPane.this.getMx().getValueAt(detailRowIndex, "color");
      filter.append(" AND ").append("cpbh");
      appendFilterOnField(cpbh, filter);

      // 匹配质量状态
      Object newzlzt = CkdPane.this.getMx().getValueAt(detailRowIndex, "zlzt");
      filter.append(" AND ").append("zlzt");
      appendFilterOnField(newzlzt, filter);

      System.out.println(cklx);
      Object lpxx = CkdPane.this.getMx().getValueAt(detailRowIndex, "lpxx");
      // With lpxx set, rows are ordered by position only. Without it, rows are ordered by rksj
      // first, so the earliest stored stock comes first.
      if(lpxx!=null && !lpxx.equals(""))
      {
        filter.append(" AND ").append("lpxx");
        appendFilterOnField(lpxx, filter);
        orderFilter = "ORDER BY lie,pai,ceng";
      }
      else
      {
        orderFilter = "ORDER BY rksj,lie,pai,ceng";
      }
      query(new QueryEvent(filter.toString()));
      this.filter = filter.toString();
      System.out.println(this.filter);

      // shsl, yapsl and wapsl must be numeric strings in the detail row, because the BigDecimal
      // constructor throws otherwise.
      shsl = new BigDecimal((String) CkdPane.this.getMx().getValueAt(detailRowIndex, "shsl"));
      yapsl = new BigDecimal( (String) CkdPane.this.getMx().getValueAt(detailRowIndex,
          "yapsl"));
      wapsl = new BigDecimal( (String) CkdPane.this.getMx().getValueAt(detailRowIndex,
          "wapsl"));
    }

    private void appendFilterOnField(Object fieldValue, final StringBuffer filter)
    {
      // 单引号转义，防止值中的引号破坏查询条件
      filter.append("='").append(String.valueOf(fieldValue).replace("'", "''")).append("'");
    }

    public void fireAction(JTable target, int row, int column)
    {
      // Editability is tested on model row 0 only. A double click on any non-editable column
      // commits the current selection.
      if (!mainTableModel.isCellEditable(0, target.convertColumnIndexToModel(column)))
      {
        doAdd();
      }
    }

    /**
     * getSelectedRowsInfo consumes wapsl before the request is sent. For example, shsl 10 and
     * wapsl 6 with picked rows of sl 4 and 5 give items of 4 and 2, leaving wapsl at 0 and yapsl
     * at 10.
     */
    protected void doAdd()
    {
      String mxbh = (String) CkdPane.this.getMx().getValueAt(detailRowIndex, "mxbh");
      String pzbh = (String) CkdPane.this.getMx().getValueAt(detailRowIndex, "ckdh");
      List<Ckzl> arg = getSelectedRowsInfo(mxbh, pzbh);
      if (arg.size() == 0)
      {
        return;
      }
      ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(),9, arg);
      if (SecureAccesser.isSuccess(ofs, this))
      {
        yapsl = shsl.subtract(wapsl);
        CkdPane.this.getMx().setValueAt(yapsl.toString(), detailRowIndex, "yapsl");
        CkdPane.this.getMx().setValueAt(wapsl.toString(), detailRowIndex, "wapsl");
        //重新加载明细指令list
        ((CkdMxPane) CkdPane.this.getMx()).zlPane.loadData(mxbh);

        // Removes every selected row from the list, including any left unused once wapsl reached
        // zero.
        mainTableModel.removeRows(getSelectedRows());

        // The dialog closes when config ckkw.zdap.kwgs is "1", when the detail is fully arranged,
        // or when no stock rows remain.
        if ("1".equals(ClientUtil.getConfig("ckkw.zdap.kwgs")) ||
            yapsl.doubleValue() >= shsl.doubleValue()
            || mainTableModel.getRowCount() == 0)
        {
          SwingUtilities.getWindowAncestor(CellManuChoose.this).dispose();
        }
      }
      else
      {
        // On failure, wapsl is restored from the detail pane, undoing the consumption done by
        // getSelectedRowsInfo.
        wapsl = new BigDecimal( (String) CkdPane.this.getMx().getValueAt(detailRowIndex, "wapsl"));
      }
    }

    protected Action[] getOtherCommands()
    {
      return new Action[]
          {new CloseAction()};
    }

    /**
     * Walks the selected stock rows until wapsl reaches zero. Each item takes the smaller of its
     * row's sl and the remaining wapsl, and this method mutates the wapsl field.
     */
    private List<Ckzl> getSelectedRowsInfo(String mxbh, String pzbh)
    {
      int[] selectedRows = getSelectedRows();
      List<Ckzl> selectedRowsInfo = new ArrayList<Ckzl> (selectedRows.length);
      for (int i = 0; i < selectedRows.length && wapsl.signum() > 0 ; i++)
      {
        int row = selectedRows[i];
        final Ckzl item = new Ckzl();
        item.jlh = getValueAt(row, "jlh");
        item.mxbh = mxbh;
        item.pzbh = pzbh;
        item.setCkmc( (String) getValueAt(row, "ckmc"));
        item.setKwbh( (String) getValueAt(row, "kwbh"));
        item.setLpxx((String)getValueAt(row, "lpxx"));
        BigDecimal sl = new BigDecimal( (String) getValueAt(row, "sl"));
        if (wapsl.doubleValue() >= sl.doubleValue())
        {
          wapsl = wapsl.subtract(sl);
          item.cksl = sl.toString();
        }
        else
        {
          item.cksl = wapsl.toString();
          wapsl = new BigDecimal(BigInteger.ZERO);
        }
        selectedRowsInfo.add(item);
      }
      return selectedRowsInfo;
    }
  }

//产品出库单编辑对话框
  class IUPane
      extends EditPaneRoot
  {
    private final JTextField txtCkdh;
    private final ZCDateTextField txtShrq; //DateTextField
    private final JComboBox cbCkck;
    private final JComboBox cbSflz;
    private final CkdMxPane mx;
    private final EditPaneHelper eph;

    /**
     * toAdd=false disables the order-number field. The detail pane shares cbCkck, so it sees the
     * same warehouse choice as the header.
     */
    public IUPane(boolean toAdd)
    {
      super(null, toAdd);
      txtCkdh = ObjectFactory.createDjbhInputField(CkdPane.this.tableList);
      txtShrq = ObjectFactory.createKprqField(CkdPane.this.tableList);
      cbCkck = ObjectFactory.createrkckComBox();
      cbSflz = ObjectFactory.createSfkyComBox();
      mx = CkdPane.this.getDetailPane(true);
      eph = new EditPaneHelper(CkdPane.this);
      mx.setToInsert(toAdd);
      mx.cbCkck = cbCkck;
      if (!toAdd)
      {
        txtCkdh.setEnabled(false);
      }
      putClientProperty("boundsRecordID",getClass().getName());
    }

    /**
     * <p>必须加上此，以方便子类修改！</p>
     *
     * @param newData Object
     */
    protected void init(Object newData)
    {
      super.init(newData);
      Map old = (Map)newData;
      eph.showFieldsValue(old);
      // When adding, the order number is cleared so a new one is assigned, and the date defaults
      // to today.
      if (toAdd)
      {
        txtCkdh.setText( (String) null);
        txtShrq.setDate(new Date());
      }
      mx.loadData(old.get(KEY));
      //判断是否已经有安排出库库位了
      for (int i = mx.getMainTableModel().getRowCount() - 1; i >= 0; i--)
      {
        if (ClientUtil.doubleValue(mx.getValueAt(i, "yapsl")) !=
            0)
        {
          cbCkck.setEnabled(false);
          cbSflz.setEnabled(false);
          break;
        }
        if (toAdd)
        {
          mx.setValueAt("", i, "ysdh");
          mx.setValueAt("", i, "mxbh");
        }
      }
    }

    protected Object getNewData()
    {
      Map nw = new HashMap();
      eph.fetchFieldsValue(nw);
      nw.put("zt", "0");
      nw.put("cklx", CkdPane.this.cklx);
      Vector<Map<String, String>> detailRecord = mx.constructedFromTable();
      // When modifying, detail rows that already have an mxbh are dropped, so only new rows are
      // sent. remove(i--) keeps the index aligned: rows [m1, "", m2] reduce to [""].
      if (!toAdd)
      {
        for (int i = 0; i < detailRecord.size(); i++)
        {
          Map<String, String> one = detailRecord.get(i);
          final String mxbh = one.get("mxbh");
          if ("".equals(mxbh) || mxbh == null)
          {
            continue;
          }
          detailRecord.remove(i--);
        }
      }
      nw.put("mx", detailRecord);
      return nw;
    }

    protected JPanel jbInit(AbstractButton cmdSave)
    {
      final JPanel mainPane = new JPanel();
      ZCFixPanel fp = new ZCFixPanel();
      mainPane.setLayout(new BorderLayout());
      mainPane.add(fp, BorderLayout.NORTH);
      mainPane.add(mx, BorderLayout.CENTER);

      // Fields are registered with eph only when addInputOn places them, so only those values are
      // shown and fetched.
      addInputOn(fp, KEY, txtCkdh, true);
      eph.putFieldInput(KEY, txtCkdh);

      JComboBox cbShdw = ObjectFactory.createLyOrQxComp(new StringBuilder(String.valueOf(CkdPane.this.getReportTitle())).append(".").append(CkdPane.this.getString("shdw")).toString());
      if (addInputOn(fp, "shdw", cbShdw, 3, true)) {
        eph.putFieldInput("shdw", cbShdw);
      }
      fp.newLine();
      eph.addFieldInput(fp, "shrq", txtShrq);

      JComboBox cbZlx = ObjectFactory.createZlxComp(CkdPane.this.getReportTitle());
      if (addInputOn(fp, "zlx", cbZlx, true))
      {
        eph.putFieldInput("zlx", cbZlx);
      }

      JComponent cbLlr = ObjectFactory.createJsrComboBox(new StringBuilder(String.valueOf(CkdPane.this.getReportTitle())).append(".").append(CkdPane.this.getString("llr")).toString());
      if (addInputOn(fp, "llr", cbLlr, true))
      {
        eph.putFieldInput("llr", cbLlr);
      }
      fp.newLine();

      JTextField txtDdbh = new JTextField(
          new ValidPrimaryKeyDocument(), null, 20);

      if (addInputOn(fp, "ddbh", txtDdbh, true))
      {
        eph.putFieldInput("ddbh", txtDdbh);
      }
      addInputOn(fp, "sflz", cbSflz, true);
      // New orders default sflz to "1", which sends doKwap down the picker path.
      cbSflz.setSelectedItem("1");
      eph.putFieldInput("sflz", cbSflz);
      JTextField txtYhm = ObjectFactory.createYhmField();
      addInputOn(fp, "yhm", txtYhm, true);
      eph.putFieldInput("yhm", txtYhm);
      fp.newLine();

      if (!CkdPane.this.isHideColumn("ckck"))
      {
        eph.addFieldInput(fp, "ckck", cbCkck);
      }
      else
      {
        // A hidden ckck is still registered, so its value is fetched and saved even though it is
        // not shown.
        eph.putFieldInput("ckck", cbCkck);
      }

      JTextComponent txtBz = ObjectFactory.createBzField();
      if (addInputOn(fp, "bz", txtBz, 5, true))
      {
        eph.putFieldInput("bz", txtBz);
      }
      fp.newLine();

      new TextFieldGroup(new JComponent[]
                         {
                         txtShrq, cbCkck
      }
      , cmdSave);
      return mainPane;
    }

    public boolean save(AbstractButton cmdSave)
    {
      Map d = (Map) getNewData();
      // The request code depends on toAdd, and the arguments are the pane's param plus the new
      // data map.
      ObjectFromServlet ofs = CkdPane.this.commitRequest(toAdd ? 1 : 2, new Object[]
                                            {
                                            param, d});
      if (SecureAccesser.isSuccess(ofs, this))
      {
        // Values returned by the server are merged into d before the row is added or updated, so
        // the table shows them too. After an update, the selected order's details are reloaded.
        d.putAll( (Map) ofs.getReturnedValue());
        if (toAdd)
        {
          CkdPane.this.addRow(MainPaneHelper.toTableRow(CkdPane.this, d));
        }
        else
        {
          MainPaneHelper.updateRow(CkdPane.this, d, CkdPane.this.getSelectedRow());
          CkdPane.this.getMx().loadData(CkdPane.this.getDetailArgument(CkdPane.this.getSelectedRow()));
        }
      }
      return ofs.isSuccess();
    }
  }
}
