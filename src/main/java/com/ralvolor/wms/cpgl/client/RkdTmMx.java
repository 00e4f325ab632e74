/*
 * Shows the barcode rows of inbound orders in a table and lets the user add, edit and delete them;
 * when not embedded in the input pane, it also shows the instruction table (MxKwapPane) for those
 * rows, in a split or tabbed layout. loadData queries rows by a ysdh list and passes the same list
 * to zlPane. Selecting rows later narrows the instructions to the selected mxbh values. Editing
 * and deleting instructions writes updated quantities back into the matching barcode rows through
 * findDetailRow. The shared RkdPane supplies the selected order's sflz, zl, rkck and detail
 * argument, and it is refreshed after deletes and instruction refreshes.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.LocalSetting;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.swing.table.Comparender;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.cpgl.data.Cprkzl;
import com.ralvolor.wms.gui.MaterialComp;
import com.ralvolor.wms.gui.OrderFilterSetSupport;
import com.ralvolor.wms.gui.OrderItem;
import com.ralvolor.wms.gui.OrderPane;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.stock.client.ExecuteAction;
import com.ralvolor.wms.stock.client.InstructionExecutable;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

/**
 * 入库单条码明细面板
 * 所属子系统：入库管理
 */

class RkdTmMx extends DetailPane implements ListSelectionListener
{
    /**
     * Set only by the three-argument constructor; built through the other constructors, it stays
     * null.
     */
    private JTextComponent sl;
    /**
     * Fixed at construction: when true, the ysdh and quantity columns are hidden, no instruction
     * pane exists, and getCenterContainer returns the bare scroll pane.
     */
    private final boolean onInputPane;

    /**
     * Created only when onInputPane is false; clear and loadData test it for null, while
     * valueChanged and changeDetailLayout can only run in that non-embedded mode.
     */
    MxKwapPane zlPane;
    // 引用主面板
    private final RkdPane rkdPane;

    /**
     * 创建入库条码明细面板
     * @param onInputPane 是否直接在入库明细录入界面中使用
     * @param rkdPane 入库单主面板
     */
    RkdTmMx(boolean onInputPane, RkdPane rkdPane,JTextComponent sl)
    {
        // Delegates with a single barCode column; the border and button labels are set afterwards
        // because DEFAULT_BORDER and cmdText only exist once the super constructor chain has run.
        this(onInputPane, new Object[]
            {
                new ComboItem("barCode", "条码")
            },
            rkdPane);
        DEFAULT_BORDER = BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(Color.blue, Color.gray),
            "条码明细");
        setBorder(DEFAULT_BORDER);

        // Relabels command slots 1 to 3, the same slots that the next constructor enables from
        // onInputPane.
        cmdText[1] = "添加条码明细(A)";
        cmdText[2] = "修改条码明细(M)";
        cmdText[3] = "删除条码明细(D)";
        this.sl=sl;
    }

    RkdTmMx(boolean onInputPane, Object[] columns,RkdPane rkdPane)
    {
        // Builds seven command flags: slots 1 to 3 follow onInputPane and every other slot is
        // false.
        this(onInputPane, columns,
             new boolean[]
             {
                 false, onInputPane, onInputPane, onInputPane, false, false, false
             },
             rkdPane);
    }

    RkdTmMx(boolean onInputPane, Object[] columns,
             boolean[] cmdList, RkdPane rkdPane)
    {
        // Binds the panel to the crkdjwltm table, with the given columns and command flags.
        super(
        		columns, "crkdjwltm",cmdList,"");
        

        // Hidden here, yet initColumnRender still installs a renderer for wzlb, so the column
        // stays ready if it is ever shown.
        hideColumn("wzlb");
        setCatalog(Catalog.YEWU_CPRKGL);

        setOpr(Constant.CPYSRKD_MX);

        this.onInputPane = onInputPane;
        // In embedded mode the order-level columns carry nothing useful, so they are hidden and no
        // selection listener is added.
        if (onInputPane)
        {
            // 在入库明细面板中集成使用
            hideColumn("ysdh");
            hideColumn("yapsl");
            hideColumn("wapsl");
        }
        else
        {
            // zlPane must exist before the listener is registered, because valueChanged uses it
            // without a null check.
            zlPane = new MxKwapPane();
            // 不在录入Pane中，则可以单独使用本面板
            mainTable.getSelectionModel().addListSelectionListener(this);

            setColumnRenderer("yapsl", new Comparender(-1));
        }
        setMultiSelectionEnabled(true);
        mainTable.setVisibleRowCount(10);
        // Rows come back sorted by mxbh; findDetailRow still scans every row and does not rely on
        // this order.
        orderFilter = "ORDER BY mxbh";

        // Kept for valueChanged, doDelete and the instruction pane, which all read the order row
        // selected in the main pane.
        this.rkdPane = rkdPane;
    }

    
    protected void initColumnRender()
    {
        setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
    }

    /**
     * 入库单选择变化时，刷新明细
     * 应当在查询入库单以后调用
     * @param param Object
     */

    public void loadData(Object param)
    {
        // The parameter must be a non-empty String, because charAt(0) is read first. A bare value
        // such as R01 becomes 'R01', while an already quoted list such as 'A','B' passes through
        // unchanged and goes into the IN clause.
        String ysdhs = (String) param;
        if (ysdhs.charAt(0) != '\'')
        	ysdhs = '\'' + ysdhs + '\'';
        query(new QueryEvent("ysdh IN(" + ysdhs+")"));

        // The same quoted list becomes the pzbh filter of the instruction pane, so both tables
        // show the same orders.
        if (zlPane != null)
            zlPane.loadAllZl(ysdhs);
    }

    public void clear()
    {
        // Clears the instruction table too, so it never shows instructions for barcode rows that
        // are no longer listed.
        super.clear();
        if (zlPane != null)
            zlPane.clearTable();
    }

    public int findDetailRow(Object mxbh)
    {
        // Linear scan that returns the first row whose mxbh equals the argument, or -1. The
        // argument must be non-null because equals is called on it. MxKwapPane uses this to find
        // the barcode row that belongs to an instruction.
        int rowFound = -1;

        final int n = getMainTableModel().getRowCount();
        for (int row = 0; row < n; row++)
        {
            if (mxbh.equals(getValueAt(row, "mxbh")))
            {
                rowFound = row;
                break;
            }
        }
        return rowFound;
    }

    /**
     * valueChanged
     * 
     * @param e ListSelectionEvent
     * @implements ListSelectionListener
     */
    public void valueChanged(ListSelectionEvent e)
    {
        // Runs only once the selection has settled and only when the table holds at least two
        // rows, so a single-row table never narrows the instructions. An empty selection reloads
        // every instruction of the order selected in rkdPane; otherwise only instructions of the
        // selected mxbh values are loaded.
        if (!e.getValueIsAdjusting() && mainTableModel.getRowCount() > 1)
        {
            if (getSelectedRow() == -1)
                zlPane.loadAllZl((String)rkdPane.getDetailArgument(rkdPane.getSelectedRow()));
            else
                zlPane.loadData(getDetailArgument());
        }
    }

    /**
     * 以逗号连接选中行的明细编号
     * @return String
     */

    String getDetailArgument()
    {
        // Example: selected rows with mxbh 12 and 15 give "12,15". The values are not quoted, and
        // they become "mxbh IN(12,15)" in MxKwapPane.loadData. With no selection the result is "".
        StringBuffer selectedLists = new StringBuffer();
        int [] selectedRows = getSelectedRows();
        String pzbh = null;

        for (int i = 0; i < selectedRows.length; i++)
        {
            pzbh = (String) getValueAt(selectedRows[i], "mxbh");

            if (i > 0)
                selectedLists.append(',');

            selectedLists.append(pzbh);
        }
        return selectedLists.toString();
    }

    /**
     * 用明细包围主表格
     * @param tableScrollPane JScrollPane
     * @return Container
     */

    protected Container getCenterContainer(JScrollPane tableScrollPane)
    {
    	 // The embedded pane keeps the plain scroll pane; otherwise a double-click listener is
    	 // installed and the saved split or tabbed layout is built.
    	 if (onInputPane){
    		return tableScrollPane;
    	 }

            // The listener sits on this panel itself, so double-clicking its free area switches
            // the layout.
            addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    // 双击切换布局样式
                    if (SwingUtilities.isLeftMouseButton(e) &&
                        e.getClickCount() == 2)
                        changeDetailLayout(true);
                }
            });
            return changeDetailLayout(false);
    }

    /**
     * 将主面板中的主表和zlPane都被悬挂到JTabbedPane或者JSplitPane下。
     * @param convert 为true时，表示需要切换另一种样式
     * @return Container
     */

    private Container changeDetailLayout(boolean convert)
    {
        // The mode is stored per class name: 1 means split, 2 means tabs.
        final String storeKey = getClass().getName() + ".layout.mode";
        Integer layoutMode = LocalSetting.getInteger(false, storeKey);

        // Compares the nearest JSplitPane above this panel with the nearest one above the table.
        // When the table sits in the inner split built here, the two differ, so a toggle builds
        // tabs. When the table sits in tabs, both find the same outer split, so the else branch
        // builds a split again.
        final JSplitPane container =
            (JSplitPane) SwingUtilities.getAncestorOfClass(JSplitPane.class, this);
        final JSplitPane tableContainer =
            (JSplitPane) SwingUtilities.getAncestorOfClass(JSplitPane.class, mainTable);

        if (container != tableContainer &&
            (convert || layoutMode != null &&
             layoutMode.intValue() != 1 /*JSplitPane*/))
        {
            JTabbedPane mainPanel = new JTabbedPane();
            // The table's grandparent is its scroll pane (table, viewport, scroll pane); adding it
            // to a new container detaches it from the old one.
            mainPanel.addTab("入库物资汇总", mainTable.getParent().getParent());
            mainPanel.addTab("库位操作指令", zlPane);
            if (convert)
                layoutMode = new Integer(2 /*JTabbedPane*/);
        }
        else
        {
            JSplitPane mainPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                                                  mainTable.getParent().getParent(),
                                                  zlPane);
            mainPanel.setOneTouchExpandable(true);
            // Places the divider at the table's preferred viewport height, which follows the ten
            // visible rows set in the constructor.
            mainPanel.setDividerLocation(mainTable.getPreferredScrollableViewportSize().height);
            if (convert)
                layoutMode = new Integer(1 /*JSplitPane*/);
        }

        // The choice is saved only on a toggle; removing child 0 first keeps the old container
        // from staying next to the new one.
        if (convert)
        {
            LocalSetting.put(false, storeKey, layoutMode);
            remove(0); // 先移除JScrollPane
        }

        // zlPane was just added to the new tabbed pane or split pane, so its parent is that new
        // container, which is added to the panel and returned.
        return (Container)add(zlPane.getParent());
    }

    /**
     * Passes false as the dialog flag, so a fresh IUPane in add mode opens with no row loaded.
     */
    protected void doAdd()
    {
        // 直接单独作为主面板进行维护
        EditPaneRoot.showDefaultDialog(this, "添加条码", false, getIUPane(false));
    }

    /**
     * 从选中行构造existing
     * @return Object
     */

    Object constructedFromSelectedRow()
    {
        // With no selection, getSelectedRow yields -1, which is handed on to constructRow
        // unchanged.
        return constructedFromRow(getSelectedRow());
    }

    public Vector constructedFromTable()
    {
        // Collects one map per table row, in view order, using MainPaneHelper.constructRow for
        // each.
        Vector all = new Vector<Map<String, String>>();
        final int N = mainTable.getRowCount();
        for (int i = 0; i < N; ++i)
        {
            all.add(constructedFromRow(i));
        }
        return all;
    }

    Map<String, String> constructedFromRow(int row)
    {
        return MainPaneHelper.constructRow(this, row);
    }

    protected void doModify()
    {
        EditPaneRoot.showDefaultDialog(this, getUpdateTitle(), true, getIUPane(true));
    }

    /**
     * 用主面板初始化编辑面板
     * @param updateSelected boolean 为true则是针对选中行更新
     * @return IUPane
     */

    protected EditPaneRoot getIUPane(boolean updateSelected)
    {
        // The pane is in add mode exactly when no selected row is being updated. In update mode it
        // is filled from the selected row's map, and save compares the new barCode with that map.
        IUPane pane=new IUPane( !updateSelected);
        pane.setMainPane(this);
        if (updateSelected)
            pane.init(constructedFromSelectedRow());

        return pane;
    }
 
    /**
     * 判断是佛可以插入数据
     * @param parent Component
     * @param newCpbh 本次正欲刷入的条码
     * @param otherFields 主要用于获得批号
     * @return boolean
     */

    protected boolean checkInsertable(Component parent, String newCpbh, Map<String, String> otherFields)
    {
       // Scans the model from the bottom up. A row matches when its barCode equals the new one,
       // and also its lpxx and txm when otherFields supplies them; missing keys leave those
       // columns out of the test. Matched cells must be non-null because equals is called on them.
       // The first match found is added to the selection and the user decides; with no match the
       // result is true.
       final  RWTableModel tm = mainTableModel;
        final int cpbhColumnIndex=getModelIndexColumn("barCode");
        int phColumnIndex = -1;
        final String newPh = otherFields.get("lpxx");
        if (newPh != null)
            phColumnIndex=getModelIndexColumn("lpxx");
        int txmColumnIndex = -1;
        final String newTxm = otherFields.get("txm");
        if (newTxm != null)
            txmColumnIndex=getModelIndexColumn("txm");

        for (int row = tm.getRowCount() - 1; row >= 0; --row)
        {
            if (tm.getValueAt(row, cpbhColumnIndex).equals(newCpbh) &&
                (phColumnIndex < 0 || tm.getValueAt(row, phColumnIndex).equals(newPh)) &&
                (txmColumnIndex < 0 || tm.getValueAt(row, txmColumnIndex).equals(newTxm) )

                )
            {
                // 发现同样条码
               mainTable.addRowSelectionInterval(row, row);
                // A yes lets the same barcode be added as a separate row; a no blocks the insert.
                return ZCFixPanel.isSure(parent,
                    "条码明细中已经存在该条码，是否有必要分多行加入?");
            }
        }

        return true;
    }

    protected void doDelete()
    {
        if (!ZCFixPanel.isSure(this, "是否删除选中的条码明细？"))
            return;

        // Rows are processed from the highest index down, so removing a row never shifts the
        // indices still to be handled.
        int [] selectedRows = getSelectedRows();

        // 注意，必须由后到前删除，因为返回的selectedRows是升序的
        for (int i = selectedRows.length - 1; i >= 0; --i)
        {
            int row = selectedRows[i];
            String mxbh = (String)getValueAt(row, "mxbh");

            // A row without mxbh has never been saved, so it is only dropped from the table and no
            // request is sent.
            if (mxbh == null || mxbh.length() == 0)
            {
                mainTableModel.removeRow(row);
                continue;
            }

            // A row with a nonzero yapsl ends the whole loop; rows with higher indices that were
            // already deleted stay deleted.
            if (ClientUtil.doubleValue(getValueAt(row, "yapsl")) != 0)
            {
                ZCFixPanel.showMessageDialog(this, "请删除该明细的所有入库安排以后，再对其进行操作");
                return;
            }

            Map arg = new HashMap();
            Object ysdh = getValueAt(row, "ysdh");
            arg.put("ysdh", ysdh);
            arg.put("mxbh",mxbh);

            // Sends the ysdh and mxbh key with request code 3; a failure stops the loop and leaves
            // the remaining rows.
            ObjectFromServlet response = commitRequest(3, new Object []
                {null, arg});

            if (!SecureAccesser.isSuccess(response, this))
                return;

            mainTableModel.removeRow(row);
            // After each server delete, the detail pane of the main panel is reloaded for that
            // ysdh.
            rkdPane.getMx().loadData(ysdh);
        }
    }

    /**
     * 添加条码
     *
     */
    class IUPane extends EditPaneRoot
    {
        // 名称
        private final MaterialComp cbCpbh;

        // 数量
        private final  JTextField txtSl;
        /**
         * Moves values between the registered input fields and the maps that init and save use.
         */
        private final EditPaneHelper eph;
        private JTextField txtTxm;

        public IUPane(boolean toAdd)
        {
            super(toAdd);

            // 建立具有补齐功能的物品名称输入组件
            cbCpbh = ObjectFactory.createPmhComp(RkdTmMx.this);
            txtSl = ObjectFactory.createSlTextField();
            eph = new EditPaneHelper(RkdTmMx.this);
            putClientProperty("boundsRecordID", this.getClass().getName());
        }

        /**
         * init
         * 加载传递过来的信息进行补齐
         * @param newData Object
         */

        protected void init(Object newData)
        {
            // The map comes from constructedFromRow, so its keys are this table's column names.
            super.init(newData);

            final Map old = (Map) newData;
            eph.showFieldsValue(old);

            cbCpbh.setSelectedItem((String)old.get("cpbh"));
            cbCpbh.setTxm((String)old.get("txm"));
        }

        /**
         * getNewData
         * 获取最新输入的信息
         * @return Object
         */

        protected Object getNewData()
        {
            // A new map on every call, filled by eph from the registered inputs, including the
            // barCode key that save reads.
            final Map nw = new HashMap<String, Object>();
            eph.fetchFieldsValue(nw);
            return nw;
        }

        /**
         * 获取编辑面板
         * @param cmdSave AbstractButton
         * @return JPanel
         */
        protected JPanel jbInit(AbstractButton cmdSave)
        {
            ZCFixPanel fp = new ZCFixPanel();

            final JTextComponent   txtBz= ObjectFactory.createBzField();
            // The barcode field is registered under barCode only when addInputOn returns true;
            // save reads that key.
            if( EditPaneRoot.addInputOn(fp, "条码", txtBz, 10,true)){
            	 eph.putFieldInput("barCode", txtBz);
                 fp.newLine();
            }
            return fp;
        }

        protected void clear()
        {
           cbCpbh.clear();
        }

        public boolean save(AbstractButton cmdSave)
        {
        	Map<String, String> nw=(Map<String, String>)getNewData();
            System.out.println(nw+"!!!!!");
            System.out.println(param+"!!!!!1111111");
            final String barCode=nw.get("barCode");
        	// In update mode barCode is dereferenced directly, so the field must yield a value; an
        	// unchanged barcode is refused and the dialog stays open.
        	if (! toAdd && barCode.equals(((Map<String, ?>)param).get("barCode")))
            {
                ZCFixPanel.showMessageDialog(this, "条码没有修改", 1);
                return false;
            }

            // First checks for duplicates among the rows in the table, which may include rows not
            // saved yet, then checks the database below.
            if (!RkdTmMx.this.checkInsertable(this, barCode, nw))
                return false;

            if (! ClientUtil.isNull(barCode))
            {
                // Selects the constant 2 only to test whether any row of the table list already
                // has this bjtxm; any hit blocks the save.
                final String sql = "SELECT 2 FROM " + RkdTmMx.this.getTableList() + "\nWHERE bjtxm=?";
                if (ClientUtil.checkHasAnyRecord(sql, barCode))
                {
                    ZCFixPanel.showMessageDialog(this, "条码已存在，请检查是否操作错误。", 0);
                    return false;
                }
            }

            if (toAdd)
            {
                // Each added barcode becomes a new table row at once; returning false keeps the
                // dialog open for the next scan.
                final Map<String, String> trow = MainPaneHelper.toTableRow(RkdTmMx.this, nw);
                // 批量添加，边添加边放
                RkdTmMx.this.addRow(trow);

                // 条码面板由于需要具有重复录入功能，
                // 因此在每次添加后不需要退出
                return false;
            }
            else
            {
                // Update mode writes the new values into the selected row, and returning true ends
                // the edit.
                MainPaneHelper.updateRow(RkdTmMx.this, nw, RkdTmMx.this.getSelectedRow());
            }

            return true;
        }
    }

    /**
     * 库位安排列表
     */
    public class MxKwapPane extends TablePane implements InstructionExecutable, OrderFilterSetSupport
    {
        /**
         * The last WHERE clause sent by loadAllZl or loadData. The popup checkbox narrows it, and
         * it is null after a clear, so the checkbox then does nothing.
         */
        private String lastFilter;

        public MxKwapPane()
        {
            // Aliases pzbh as rkdh and sl as frsl. The join adds cpmc and jzl from cprkdmx.
            // Example: sl 25 and jzl 10 give frjs 2 and a loose quantity of 25 - 2*10 = 5.
            super(new Object[]
                  {
                      "jlh", "pzbh rkdh", "mxbh","cpmc","cpbh", "lpxx","ykcs", "sl frsl",
                      "CAST(sl/jzl AS INT) frjs",
                      new ComboItem("sl-CAST(sl/jzl AS INT)*jzl", "零散数量"),
                      "ckmc", "kwbh", "tpbh", new ComboItem("zt","入库状态"),"qczt", "zlbh"
                  },
                  "cprkzl Z JOIN (SELECT mxbh mxid,cpmc,jzl FROM cprkdmx)M ON mxbh=mxid",
                  new boolean[]
                  {
                      true, false, true,true,true, true
                  },
                  "10300007");
            setCatalog(Catalog.YEWU_CPRKGL);
            setOpr(Constant.CPYSRKD_MX_ZL);
            mainTable.setVisibleRowCount(10);
            hideColumn("jlh");
            hideColumn("ykcs");
            setColumnRenderer("zt", ObjectFactory.createZtRenderer());
            setColumnRenderer("qczt", ObjectFactory.createZtRenderer());
            hideColumn("ckmc");
            cmdText[2] = "修改指令(U)";
            cmdText[3] = "删除指令(S)";
            cmdText[4] = "标示完成(N)";
            orderFilter = "ORDER BY kwbh,cpmc,cpgg1";
            orderFilter = "ORDER BY kwbh,cpmc";
            setMultiSelectionEnabled(true);
            // query reads the row count right after super.query returns, which relies on the load
            // finishing within that call.
            setLoadDataByAnotherThread(false);
        }

        public void loadAllZl(String dhList)
        {
            // A null or empty list clears both the filter and the table instead of querying with
            // an empty IN clause.
            if (dhList == null || dhList.length() == 0)
            {
                lastFilter = null;
                clearTable();
            }
            else
            {
                // dhList goes into the clause as given, so it must already be quoted, as
                // RkdTmMx.loadData does.
                lastFilter = "pzbh IN(" + dhList+")";
                query(new QueryEvent(lastFilter));
            }
        }

        /**
         * loadData
         * 按传入的mxbh列表查询对应的指令
         * @param mxbhList Object
         */

        public void loadData(Object mxbhList)
        {
            // Expects the unquoted comma list from getDetailArgument, such as "12,15".
            lastFilter = "mxbh IN(" + mxbhList+")";
            query(new QueryEvent(lastFilter));
        }

        /**
         * 查询数据
         * @param e QueryEvent
         */

        public void query(QueryEvent e)
        {
            super.query(e);
            // A single result is selected automatically, so modify, finish and execute, which read
            // the selected row, work without a click.
            if (mainTable.getRowCount() == 1)
                mainTable.selectAll();
        }


        /**
         * 用被选择行创建existing的Cprkzl
         * @return Object
         */

        Cprkzl constructedFromSelectedRow()
        {
            // Reads the selected row through the column aliases: rksl comes from frsl and pzbh
            // from rkdh.
            Cprkzl old = new Cprkzl();
            old.jlh = getValueAtSelected("jlh");
            old.setZlbh((String)getValueAtSelected("zlbh"));
            old.setCkmc((String)getValueAtSelected("ckmc"));
            old.setKwbh((String)getValueAtSelected("kwbh"));
            old.rksl =(String) getValueAtSelected("frsl");
            old.tpbh = (String)getValueAtSelected("tpbh");
            old.mxbh = (String)getValueAtSelected("mxbh");
            old.pzbh = (String)getValueAtSelected("rkdh");
            //添加已安排次数
            old.ykcs = (String)getValueAtSelected("ykcs");

            return old;
        }

        public Vector constructedFromTable()
        {
            Vector all = new Vector();
            final int N = mainTable.getRowCount();
            for (int i = 0; i < N; ++i)
            {
                all.add(MainPaneHelper.constructRow(this, i));
            }
            return all;
        }

        /**
         * 修改指令
         */
        protected void doModify()
        {
            // 获取当前的信息
            final Cprkzl rkzl = constructedFromSelectedRow();
            // A finished instruction cannot be changed; the check reads zt of the selected row.
            if (Instruction.FINISHED.equals(getValueAtSelected("zt")))
            {
                ZCFixPanel.showMessageDialog(this, "已经执行完成，不可修改");
                return;
            }
            UPane pane = new UPane();
            // The order row is found from the instruction's rkdh. When sflz is "0", location and
            // pallet are locked and only the quantity can change; otherwise only location and
            // pallet can change. UPane.jbInit chooses its fields from txtKwbh.isEnabled(), so
            // these flags must be set before the dialog builds the panel.
            final int rkdRow = rkdPane.findRkdRow(rkzl.pzbh);
            if ("0".equals(rkdPane.getValueAt(rkdRow, "sflz")))
            {
                pane.txtKwbh.setEnabled(false);
                pane.txtTpbh.setEnabled(false);
            }
            else
            {
                pane.txtRksl.setEnabled(false);
            }
            pane.init(rkzl);
            EditPaneRoot.showDefaultDialog(this, "修改指令", true, pane);
        }


        protected void doDelete()
        {
            int [] selectedRows = getSelectedRows();
            boolean first = true;

            // The first row that can be deleted asks for confirmation; a no keeps all the rows.
            for (int i = selectedRows.length - 1; i >= 0; --i)
            {
                if (first && !Instruction.FINISHED.equals(getValueAt(selectedRows[i], "zt")))
                {
                    if (!ZCFixPanel.isSure(this, "是否删除选中的入库指令？"))
                        return;
                    first = false;
                }
                deleteOneRow(selectedRows[i], false);
            }
        }

        /**
         * @param rowIndex int
         * @param shouldConfirm boolean
         */

        private void deleteOneRow(int rowIndex, boolean shouldConfirm)
        {
            if (Instruction.FINISHED.equals(getValueAt(rowIndex, "zt")))
            {
                ZCFixPanel.showMessageDialog(this, "已经执行完成，不可删除");
                return;
            }

            // Only the key fields are filled; the server receives them with request code 3 and a
            // null second element.
            final Cprkzl old = new Cprkzl();
            old.jlh = getValueAt(rowIndex, "jlh");
            old.pzbh = (String)getValueAt(rowIndex, "rkdh");
            old.mxbh = (String)getValueAt(rowIndex, "mxbh");
            old.setZlbh((String)getValueAt(rowIndex, "zlbh"));
            old.kwbh =(String)getValueAt(rowIndex, "kwbh");

            if (shouldConfirm &&
                !ZCFixPanel.isSure(this, "是否删除选中的入库指令？"))
                return;

            ObjectFromServlet response =
                commitRequest(3, new Object [] {old, null});
            if (SecureAccesser.isSuccess(response, this))
            {
                // The server's reply is a map of new values for the barcode row, such as the
                // changed quantities, and it is written into the row that findDetailRow returns
                // for this mxbh.
                mainTableModel.removeRow(rowIndex);

                // 删除当前行以后，需要更新参照面板
                final Map newDetailMessage = (Map) response.getReturnedValue();
                final int  detailRow = RkdTmMx.this.findDetailRow(old.mxbh);
                MainPaneHelper.updateRow(RkdTmMx.this, newDetailMessage, detailRow);

            }
        }

        protected void doFinish()
        {
            if (Instruction.FINISHED.equals(getValueAtSelected("zt")))
            {
                ZCFixPanel.showMessageDialog(this, "已经执行完成");
                return;
            }
            // Only the first selected instruction is sent, as the prompt says, even when several
            // rows are selected.
            final Object [] zlbhs =
            {
                (String) getValueAtSelected("zlbh")
            };

            if (ZCFixPanel.isSure(this, "确定选中首条指令已经入库完成了吗？"))
            {
                // Sends request code 6 to the YEWU_CKCZ catalog with a code, the instruction
                // number and the table name; on success the table reloads.
                ObjectFromServlet response  =
                    SecureAccesser.commitRequest(
                    Catalog.YEWU_CKCZ, 6,
                    new Object []
                    {new Integer(5), zlbhs, "cprkzl"});

                if (SecureAccesser.isSuccess(response, this))
                {
                    doRefresh();
                }
            }
        }

        protected void doRefresh()
        {
            super.doRefresh();
            // The refresh also updates fields of the main order pane, so its totals follow the
            // instruction changes.
            rkdPane.updateSomeField(null, null, null);
        }

        public void cancelFinish(ZCAction action)
        {
            int [] selectedRows = getSelectedRows();
            // Every selected row must already have zt equal to FINISHED; otherwise nothing is
            // sent.
            if (!ClientUtil.isCellsValueIn(this, selectedRows,
                                           getModelIndexColumn("zt"),
                                           Instruction.FINISHED ))
            {
                ZCFixPanel.showMessageDialog(this, "不能取消尚未完成的指令");
                return;
            }

            if (!ZCFixPanel.isSure(this, "确定取消完成" +
                                           selectedRows.length + "条指令吗？"))
                return;

            // Sends the jlh values of all selected rows with request code 6, then reloads on
            // success.
            final ObjectFromServlet response = SecureAccesser.commitRequest(
                Catalog.YEWU_CKCZ, 6,
                new Object []
                {new Integer(7),
                ClientUtil.getFieldValueOfRows(this, selectedRows, "jlh"),
                "cprkzl"});

            if (SecureAccesser.isSuccess(response, this))
                doRefresh();
        }

        /**
         * 获取附加的操作命令
         * @return Action[]
         */

        protected Action [] getOtherCommands()
        {
            // The type value set on each action tells executeSelectedInst which case it is
            // handling: taking a pallet out or sending one back.
            ExecuteAction qctp = new ExecuteAction(this, "取出托盘(Q)");
            qctp.setEnabled(false);
            qctp.putValue("type", "拣选出库");

            ExecuteAction back = new ExecuteAction(this, "送入托盘(S)");
            back.setEnabled(false);
            back.setTooltip("拣选送回出库托盘，或者将新入库托盘送入空库位");
            
            // MethodCallAction invokes cancelFinish by its name, so renaming that method breaks
            // this action.
            ZCAction cancelFinish = new MethodCallAction("取消完成", this, "cancelFinish");
            cancelFinish.setEnabled(false);
            
            back.putValue("type", "拣选回库");
            return new Action[]
                {qctp, back,cancelFinish};
        }

        /**
         * 执行指令
         * @param action Action
         */

        public void executeSelectedInst(Action action)
        {
            // zlbh must parse as an int, and sflz is read from the order row selected in rkdPane.
            String type = (String) action.getValue("type");
            final String zlbh = (String) getValueAtSelected("zlbh");
            // 指令
            final Instruction inst = new Instruction(Integer.parseInt(zlbh));
            final boolean sflz = "1".equals(rkdPane.getValueAtSelected("sflz"));
            String statusField = "zt";
            double cksl = 0;

            // ykcs is the stock already on the selected pallet; the loop below adds up frsl over
            // all rows of the same instruction. Example: rows with frsl 30 and 20 give cksl 50.
            // With ykcs 80 that is a pick-out; with ykcs 50 and sflz not "1" it is a whole-pallet
            // out.
            final double kcsl =
                ClientUtil.doubleValue(getValueAtSelected("ykcs"));

            // 计算本托盘指令中涉及的出库数量
            for (int row = mainTable.getRowCount() - 1; row >= 0; --row)
            {
                if (zlbh.equals(getValueAt(row, "zlbh")))
                {
                    cksl += ClientUtil.doubleValue(getValueAt(row, "frsl"));
                }
            }
            final StockCell kw = new StockCell((String) getValueAtSelected("kwbh"));
            // A null type leaves the status column as zt and sets neither type nor source nor
            // target. A pick-out tracks qczt and takes from the location; any other type tracks zt
            // and goes to the location, as "入库" when sflz is set.
            if (type != null)
            {
                if (type.equals("拣选出库"))
                {
                    statusField = "qczt";
                    inst.setType(sflz || cksl < kcsl ? "拣选出库" : "整盘出库");
                    inst.setFrom(kw);
                }
                else
                {
                    inst.setType(sflz ? "入库" : "拣选回库");
                    inst.setTo(kw);
                }
            }

            final Object nowStatus = getValueAtSelected(statusField);
            if (Instruction.FINISHED.equals(nowStatus))
            {
                ZCFixPanel.showMessageDialog(this, "已经执行完成");
                return;
            }

            // An empty status prompts before a forced instruction is sent; a finished one is
            // refused outright.
            if ( "".equals(nowStatus) &&
                 !ZCFixPanel.isSure(this, "无需取出托盘，确定要强制下发一条出库作业指令?"))
                return;

            inst.setCarrier((String) getValueAtSelected("tpbh"));

            final List<List> kcxx = new ArrayList<List>(1);
            List row;
            final int n = mainTableModel.getRowCount();
            for (int rowIndex = 0; rowIndex < n; rowIndex++)
            {
               // read data from displayed dbTable
                if (zlbh.equals(getValueAt(rowIndex, "zlbh")))
                {
                	String cpxx = "";
                	// 物品信息
                    final String s = AppContext.fieldOnScreen;
                    // When fieldOnScreen names cpbh, cpgg1 or cpmc, the value is read from this
                    // row. Otherwise it is treated as space-separated field names of the barcode
                    // row with the same mxbh, and the non-empty values are joined. An exception
                    // keeps whatever was gathered so far.
                    if("cpbh".equals(s) || "cpgg1".equals(s) || "cpmc".equals(s))
                    {
                    	cpxx = (String) getValueAt(rowIndex, s);
                    }
                    else
                    {
                    	final int detailRow = RkdTmMx.this.findDetailRow(getValueAt(rowIndex, "mxbh"));
                    	if (detailRow >= 0)
                        {
                            try
                            {
                                final StringTokenizer fields = new StringTokenizer(s);
                                while (fields.hasMoreTokens())
                                {
                                    final String fieldValue = (String)RkdTmMx.this.getValueAt(detailRow, fields.nextToken());
                                    if (fieldValue != null && fieldValue.length() > 0)
                                    {
                                        cpxx += fieldValue;
                                    }
                                }
                            }
                            catch(Exception e)
                            {}
                        }
                    }
                        
                    row = new ArrayList(6);
                    row.add(cpxx);
                    // 数量
                    final BigDecimal sl= 
                    	new BigDecimal( getValueAt(rowIndex, "frsl").toString());
                    System.out.println("BigDecimal:" +getValueAt(rowIndex, "frsl").toString());
                    
                    row.add(sl);
                    // The four extra entries (zl, rkdh, today, null) are appended only when
                    // addNoDuplicatedItem returns true.
                    if (ClientUtil.addNoDuplicatedItem(kcxx, row, 0))
                    {
                        row.add(rkdPane.getValueAtSelected("zl"));
                        row.add(getValueAt(rowIndex, "rkdh"));
                        row.add(ObjectFactory.getToday());
                        row.add(null);
                    }
                }
            }

            // 送回入库指令的确定物资在备注栏里
            if (sflz && "拣选出库".equals(inst.getType()))
            {
                StringBuffer remark = new StringBuffer("请追加：");
                final int n1 = kcxx.size();
                for (int rowIndex = 0; rowIndex < n1; rowIndex++)
                {
                    row = kcxx.get(rowIndex);
                    String cpbh = row.get(0).toString();
                    String sl = row.get(1).toString();
                    remark.append(cpbh).append('＝').append(sl);
                    remark.append(' ');
                }
                inst.setRemark(remark.toString().trim() );
            }
            else
            {
                kw.setKcxx(kcxx);
            }
            
            inst.setProducer(AppContext.getSelectedEntrance());
            InstructionFacade instFasade = new InstructionFacade();
            instFasade.setInst(inst);
            instFasade.setTable("cprkzl");
            // The status column matches the one checked above, so the server updates the same
            // column that the loop below marks as BUSY.
            instFasade.setStatusColumn(statusField);
            instFasade.setCkdm(rkdPane.getValueAtSelected("rkck"));

            final ObjectFromServlet response = SecureAccesser.commitRequest(
                Catalog.YEWU_CKCZ, 2, instFasade);

            if (SecureAccesser.isSuccess(response, this))
            {
                // On success, every row of this instruction is marked BUSY in the table without a
                // reload.
                final int n1 = mainTableModel.getRowCount();
                for (int row1 = 0; row1 < n1; row1++)
                {
                    if (zlbh.equals(getValueAt(row1, "zlbh")))
                    {
                        setValueAt(Instruction.BUSY, row1, instFasade.getStatusColumn());
                    }
                }
            }
        }

         class UPane extends EditPaneRoot
        {
            private final  JTextField txtKwbh = new JTextField(10);
            private final  JTextField txtTpbh = new JTextField(10);
            private final  JTextField txtRksl = ObjectFactory.createSlTextField();

            public UPane()
            {
                super(false);
            }


            protected void init(Object newData)
            {
                super.init(newData);
                final Cprkzl old = (Cprkzl) newData;
                txtRksl.setText(old.rksl);
                txtTpbh.setText(old.tpbh);
                txtKwbh.setText(old.kwbh);
            }

            protected Object getNewData()
            {
                final Cprkzl nw = new Cprkzl();
                // The pallet number is upper-cased before validation. rksl is not trimmed, and it
                // must parse as a BigDecimal in save.
                nw.kwbh = txtKwbh.getText().trim();
                nw.tpbh = txtTpbh.getText().trim().toUpperCase();
                nw.rksl = txtRksl.getText();
                return nw;
            }


            protected JPanel jbInit(AbstractButton cmdSave)
            {
                ZCFixPanel fp = new ZCFixPanel();

                // Shows location and pallet, or quantity alone, to match the fields doModify
                // enabled.
                if (txtKwbh.isEnabled())
                {
                    fp.addComToModel(new JLabel(MxKwapPane.this.getString("kwbh")));
                    fp.addComToModel(txtKwbh, true);
                    fp.newLine();
                    fp.addComToModel(new JLabel(MxKwapPane.this.getString("tpbh")));
                    fp.addComToModel(txtTpbh, true);
                    fp.newLine();
                }
                else//不带托盘直接入库情况
                {
                    fp.addComToModel(new JLabel(MxKwapPane.this.getString("sl")));
                    fp.addComToModel(txtRksl, true);
                    fp.newLine();
                }
                return fp;
            }

            /**
             * @param cmdSave AbstractButton
             * @return boolean
             */
            public boolean save(AbstractButton cmdSave)
            {
                Cprkzl nw = (Cprkzl) getNewData();
                if (nw == null)
                    return false;
                // The pallet number is validated even when its field is hidden, in which case it
                // holds the value from init.
                if (! ClientUtil.isValidSalverNo(nw.tpbh))
                {
                    ZCFixPanel.showMessageDialog(this, "您输入的托盘号不合要求");
                    txtTpbh.requestFocus();
                    return false;
                }

                // The request code is 1 in add mode and 2 otherwise; the old instruction and the
                // new one are sent together.
                ObjectFromServlet response =
                    MxKwapPane.this.commitRequest(toAdd ? 1 : 2,
                                  new Object [] {param, nw});

                if (SecureAccesser.isSuccess(response, this))
                {
                    // 更新库存数量（可入库或者已安排数量变化）
                    final int row = RkdTmMx.this.findDetailRow(MxKwapPane.this.getValueAtSelected("mxbh"));

                    // Moves the quantity change between the row's yapsl and wapsl. Example: yapsl
                    // 100, wapsl 40, old frsl 30, new 20 give yapsl 90 and wapsl 50. All four
                    // values must be numeric strings.
                    BigDecimal yapsl = new BigDecimal((String)RkdTmMx.this.getValueAt(row, "yapsl"));
                    BigDecimal wapsl = new BigDecimal((String)RkdTmMx.this.getValueAt(row, "wapsl"));
                    final BigDecimal oldSl = new BigDecimal((String) MxKwapPane.this.getValueAtSelected("frsl"));
                    final BigDecimal newSl = new BigDecimal(nw.rksl);

                    yapsl = yapsl.subtract(oldSl).add(newSl);
                    wapsl = wapsl.add(oldSl).subtract(newSl);

                    RkdTmMx.this.setValueAt(yapsl.toString(), row, "yapsl");
                    RkdTmMx.this.setValueAt(wapsl.toString(), row, "wapsl");
                    MxKwapPane.this.setValueAtSelected("frsl", newSl.toString());

                    // 判断是否需要刷新数据
                    final Cprkzl old = (Cprkzl)param;
                    // Only a change of location or pallet triggers a full reload; a quantity
                    // change was already applied to the table. The old kwbh and tpbh must be
                    // non-null.
                    if (!old.kwbh.equals(nw.kwbh) ||
                        !old.tpbh.equals(nw.tpbh))
                        MxKwapPane.this.doRefresh();
                }
                return response.isSuccess();
            }
        }


        protected JButton createDefaultButton(String text,
                                              int oprID)
        {
            final JButton ret = super.createDefaultButton(text, oprID);
            // Command 1 gets a right-click menu. The checkbox starts ticked when defaultFilter is
            // non-empty.
            if (oprID == 1 && ret != null)
            {
                final JPopupMenu popup = new JPopupMenu();
                final JCheckBoxMenuItem item = new JCheckBoxMenuItem(
                    "不显示已取出完成的作业指令", !ClientUtil.isNull(defaultFilter));
                final JMenuItem item2 = new JMenuItem("设定排序字段");
                final ActionListener al = new ActionListener()
                {

                    /**
                     * actionPerformed
                     *
                     * @param e ActionEvent
                     * @implements ActionListener
                     */
                    public void actionPerformed(ActionEvent e)
                    {
                        if(e.getSource() instanceof JCheckBoxMenuItem)
                        {
                            final JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();
                            // Re-queries with lastFilter, adding the zt condition when the box is
                            // ticked; defaultFilter and lastFilter themselves stay unchanged.
                            if(lastFilter != null)
                            {
                                String newFilter = lastFilter;
                                if(item.isSelected())
                                {
                                    newFilter += " AND zt!=2";
                                }
                                query(new QueryEvent(newFilter));
                            }
                        }
                        else
                        {
                            // The sort item opens an OrderPane on this pane, which works through
                            // the OrderFilterSetSupport methods below.
                            EditPaneRoot.showDefaultDialog(
                                MxKwapPane.this, e.getActionCommand(),
                                true, new OrderPane(MxKwapPane.this));
                        }
                    }
                };

                item.addActionListener(al);
                item2.addActionListener(al);

                popup.add(item);
                popup.add(item2);
                ret.setComponentPopupMenu(popup);
            }
            return ret;
        }

        public void setOrderFilter(String clause)
        {
            // Replaces the previous ORDER BY text inside the stored statement, so orderFilter must
            // match that text exactly. Example: "ORDER BY kwbh,cpmc" becomes "ORDER BY zlbh". With
            // no rows or no stored statement, the clause only applies to the next query.
            final String last = orderFilter;
            orderFilter = clause;
            // 直接更改PageStat
            final String oldStmt = pageData.getSqlQuery();
            if (mainTable.getRowCount() > 0 && oldStmt != null)
            {
                final String newStmt = oldStmt.replace(last, clause);
                pageData.setSqlQuery(newStmt);
                getQueryResult(newStmt);
            }
        }

        public String getOrderFilter()
        {
            return orderFilter;
        }

        public int getColumnSequence(String field)
        {
            // Returns the model index, the same index that fillOrderableColumns uses as its base.
            return super.getModelIndexColumn(field);
        }

        public void fillOrderableColumns(List<OrderItem> container)
        {
            final TableColumnModel tcm = mainTable.getColumnModel();

            TableColumn tc;
            for (int i = 0; i < tcm.getColumnCount(); i++)
            {
                tc = tcm.getColumn(i);

                // Columns of zero width are skipped. Positions are one-based, so model index 3 is
                // offered as 4.
                if (tc.getWidth() > 0)
                    container.add(new OrderItem(tc.getHeaderValue().toString(),
                        1 + tc.getModelIndex()));
            }
        }
    }
}
