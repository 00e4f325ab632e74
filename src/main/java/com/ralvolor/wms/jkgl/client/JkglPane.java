/*
 * A Swing pane that lists document headers from the view W_I_CRK1_V, aliased A, and shows the
 * selected header's line items in an inner detail pane backed by W_I_CRK2_V. Selecting a header
 * loads its detail rows and stores them in the table row as a TreeVector, so later selections skip
 * the server. The download, cancel, uncancel, clear-history and auto-cancel commands each send
 * numbered requests under Catalog.YEWU_JKGL and update the table only when SecureAccesser reports
 * success. Code 1 serves as the already-downloaded check, 2 and 3 write status changes, 4 clears
 * history and 5 reads or sets the auto-cancel interval.
 */
package com.ralvolor.wms.jkgl.client;

import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.TreeVector;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.MainDetailPane;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCDoubleTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.ExtraCondition2;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

/**
 * 接口管理Pane
 */
public class JkglPane extends MainDetailPane
{
    /**
     * These renderers act as templates: table columns get copies, while the query combo boxes and
     * the messages in download use the originals.
     */
    private final ZCRenderer rdrZt = ObjectFactory.createDmMcRenderer("JKZT");
    private final ZCRenderer rdrLx = ObjectFactory.createDmMcRenderer("CRKDLX");
    private final ZCRenderer rdrCkmc = ObjectFactory.createrkckRenderer();
    private final ZCRenderer rdrSflz = ObjectFactory.createDmMcRenderer("SFLZ");
    private final ZCRenderer rdrZl = ObjectFactory.createZlztRenderer();

    public JkglPane()
    {
        // The column list mixes plain column names with ComboItems that pair a column with its
        // caption; the A alias lets the EXISTS subqueries built later refer to A.zbjlh.
        super(new Object[]
                { "zbjlh", new ComboItem("lx", "单据类型")
                        , new ComboItem("zlx", "子类型"), new ComboItem("pzbh", "单据编号") , "zt"
                        , "sflz", new ComboItem("djrq", "单据日期")
                        , new ComboItem("ckbh", "出入仓库")
                        , "ddbh", new ComboItem("lyqx", "来源去向")
                        , new ComboItem("czy", "操作员")
                        , "zl", new ComboItem("xfsj", "下发时间")
                        , new ComboItem("fksj", "反馈时间")
                        , "bz" }, "W_I_CRK1_V A", new boolean[]
                { true, false, false, true, false, true }, null);
        // The detail pane must be installed before the type filter below, because that filter
        // calls getMx().getTableList().
        setMx(new MxPane());
        setColumnRenderer("zt", rdrZt.copy());
        setColumnRenderer("lx", rdrLx.copy());
        setColumnRenderer("ckbh", rdrCkmc.copy());
        setColumnRenderer("zl", rdrZl.copy());
        setColumnRenderer("sflz", rdrSflz.copy());
        // zbjlh stays in the model although hidden, because it is the key that links a header to
        // its details and to every EXISTS subquery.
        hideColumn("zbjlh"); // .................隐藏列
        // initFilter is what doRefresh queries with, so refreshing lists only records whose zt is
        // 0.
        initFilter = "zt=0";
        // An empty type filter means no restriction; otherwise only headers with at least one
        // detail row matching the filter remain visible.
        String typeFilter = ClientUtil.getMaterialTypeFilterOfMe();
        if(typeFilter.length() > 0)
            defaultFilter += " AND EXISTS(SELECT 2 FROM "
                    + getMx().getTableList()
                    + " mx WHERE mx.zbjlh=A.zbjlh AND " + typeFilter + ')';

        mainTable.setVisibleRowCount(15); // 设置可见行数
        // Relabels the fourth standard command; doDelete below marks a record cancelled (zt 3)
        // rather than removing it from the database.
        cmdText[3] = "不接收/作废";
        setMultiSelectionEnabled(true);
    }

    protected void doRefresh()
    {
        // Uses initFilter alone, so conditions entered in the query pane are not reapplied on
        // refresh.
        query(new QueryEvent(initFilter));
    }

    /**
     * 更新明细内容
     * 
     * @param e ListSelectionEvent
     */
    public void valueChanged(ListSelectionEvent e)
    {
        // Skipping adjusting events loads details once per settled selection instead of on every
        // drag step.
        if(e.getValueIsAdjusting()) return;

        // With multi-selection enabled, only the lowest selected row drives the detail pane.
        int selected = ((ListSelectionModel) e.getSource())
                .getMinSelectionIndex();
        if(selected == -1)
            getMx().getMainTableModel().setDataVector(new Vector(0));
        else
        {
            // Cached rows already carry their details, so no server query is needed for them.
            Vector row = mainTableModel.getRow(selected);
            // 如果明细已经被封装为TreeVector，直接使用其中的明细
            if(row instanceof TreeVector)
                getMx().getMainTableModel()
                        .setDataVector(
                                ((TreeVector) row).getDetailItems());
            else
            {
                // loadData runs the detail query, which leaves the result in the detail pane's own
                // model.
                getMx().loadData(getDetailArgument(selected));
                Vector detail = getMx().getMainTableModel()
                        .getDataVector();
                // Only non-empty results are cached, so a header without details is queried again
                // each time it is selected.
                if(detail.size() > 0)
                {
                    TreeVector tv = new TreeVector(row);
                    tv.setDetailItems(detail);
                    // The TreeVector keeps the header values and adds the details, so the row's
                    // display stays the same.
                    mainTableModel.replaceRow(selected, tv);
                }
            }
        }
    }

    /**
     * @return QueryPane
     */
    protected QueryPane getQueryPane()
    {
        QueryPane qp = new QueryPane();
        qp.addQueryItem(createQueryItem("lx", new ZCComboBox(rdrLx),
                (byte) 0));
        qp.addQueryItem(createQueryItem("zl", new ZCComboBox(rdrZl),
                (byte) 0), true);
        QueryItem qi = createQueryItem("zt", new ZCComboBox(rdrZt),
                (byte) 0);
        // The status item is selected by default, so a new query normally includes a zt condition.
        qi.setDefaultSelected(true);
        qp.addQueryItem(qi);
        qp.addQueryItem(createQueryItem("czy", ObjectFactory
                .createSelection(getString("czy")), (byte) 0),
                true);
        qi = createQueryItem("ddbh", null,
                (byte) 3);
        qp.addQueryItem(qi);
        qi = createQueryItem("pzbh", null, (byte) 2);
        qp.addQueryItem(qi, true);
        // These items are created by the detail pane because wzbh, wlmc and wlgg are detail
        // columns; FieldValueExistFilter turns each one into a condition on the header.
        qi = getMx().createQueryItem("wzbh", null,
                (byte) 8);
        qi.setExtra(new FieldValueExistFilter());
        qp.addQueryItem(qi);
        qi = getMx().createQueryItem("wlmc", null,
                (byte) 8);
        qi.setExtra(new FieldValueExistFilter());
        qp.addQueryItem(qi, true);
        qi = getMx().createQueryItem("wlgg", null,
                (byte) 8);
        qi.setExtra(new FieldValueExistFilter());
        qp.addQueryItem(qi);
        qi = createQueryItem("djrq", ObjectFactory.createDateRange(),
                (byte) 3);
        qi.setGridWidth(3);
        qp.addQueryItem(qi);
        qi = createQueryItem("lyqx", new JTextField(20),
                (byte) 3);
        qi.setGridWidth(3);
        qp.addQueryItem(qi);
        return qp;
    }

    /**
     * Builds a correlated EXISTS subquery that keeps a header if any of its detail rows contains
     * the value. For example, field wlmc with value ab'c gives EXISTS(SELECT 2 FROM <detail
     * tables> M WHERE wlmc LIKE '%ab''c%' AND M.zbjlh=A.zbjlh).
     */
    class FieldValueExistFilter implements ExtraCondition2
    {
        public String getExtra(String value)
        {
            // Only the two-argument form is implemented; this form always throws.
            throw new UnsupportedOperationException();
        }

        /**
         * @param field
         *            表中字段名
         * @param value
         *            检索值
         * @return 约束SQL
         */
        public String getExtra(String field, String value)
        {
            // 单引号转义，避免检索值破坏SQL
            String escaped = value == null ? null : value.replace("'", "''");
            return "EXISTS(SELECT 2 FROM " + getMx().getTableList()
                    + " M WHERE " + field + " LIKE '%" + escaped
                    + "%' AND M.zbjlh=A.zbjlh)";
        }

        public boolean containsField()
        {
            return true;
        }

        /**
         * 显示作为用户过滤条件的描述 此实现总是返回空字串
         * 
         * @return ""
         */
        public String getFilterDiscription(String field, String value)
        {
            return "";
        }
    }

    /**
     * @return Action[]
     */
    protected Action[] getOtherCommands()
    {
        // Each action names the public method below that it calls; download starts disabled.
        Action download = new MethodCallAction("下载数据(C)", this,
                "download");
        download.setEnabled(false);
        Action delete = new MethodCallAction("清除历史记录(G)", this, "del");
        Action autoCancel = new MethodCallAction("自动作废(F)", this,
                "autoCancel");
        Action unCancel = new MethodCallAction("取消作废(X)", this,
                "unCancel");
        return new Action[]
        { download, delete, autoCancel, unCancel };
    }

    /**
     * @param action
     *            ZCAction
     */
    public void download(ZCAction action)
    {
        Map arg = MainPaneHelper.constructSelectedRow(this);
        // zt is compared as text, so only the states "0" and "1" may be downloaded.
        if(!"0".equals(arg.get("zt")) && !"1".equals(arg.get("zt")))
        {
            ZCFixPanel.showMessageDialog(this, "只能下载状态为“"
                    + rdrZt.getShow("0") + "”和“" + rdrZt.getShow("1")
                    + "”的记录");
            return;
        }
        // The detail count comes from the detail pane, so it reflects the rows loaded for the
        // current selection by valueChanged.
        int detailRecordCount = getMx().getMainTable().getRowCount();
        if(detailRecordCount == 0)
        {
            ZCFixPanel.showMessageDialog(this, "没有明细，不能下载数据");
            return;
        }
        arg.put("yhm", PurviewManager.single.getUser().getYhm());
        // 先检查是否已经下载
        ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, 1, arg);
        if(!SecureAccesser.isSuccess(ofs, this)) return; // 请求失败
        boolean exist = Boolean.TRUE.equals(ofs.getReturnedValue());
        // For an already-downloaded document the user must confirm marking it as downloaded;
        // declining aborts without any change.
        if(exist
                && !ZCFixPanel
                        .isSure(
                                this,
                                "检查到选中单据已经下载，\n是否标记选中单据为“已经下载”"))
            return;
        arg.put("zt", new Integer(1));
        Map[] detail = new HashMap[detailRecordCount];
        // Each loaded detail row is converted to a map and sent along with the header.
        for(int i = 0; i < detail.length; i++)
            detail[i] = MainPaneHelper.constructRow(getMx(), i);
        arg.put("", detail);
        // New downloads use code 2 and already-downloaded ones use code 3, the same update code
        // used by cancel and uncancel.
        ofs = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, exist ? 3 : 2, arg);
        if(SecureAccesser.isSuccess(ofs, this))
            mainTableModel.removeRow(mainTable.getSelectedRow());
    }

    /**
     * 清除历史记录
     * 
     * @param action
     *            ZCAction
     */
    public void del(ZCAction action)
    {
        Map arg = new HashMap();
        JTextField txtMaxDate = new ZCDateTextField();
        boolean ok = ZCFixPanel
                .isSure(
                        this,
                        new Object[]
                        { "请输入要清除的最大单据日期\n此日期以前非就绪或下载状态的记录将被清除", txtMaxDate });
        if(ok)
        {
            // Only a blank entry is rejected here; the trimmed text is sent as MaxDate with
            // request 4.
            String MaxDate = txtMaxDate.getText().trim();
            if(MaxDate.equals(""))
            {
                ZCFixPanel.showMessageDialog(this, "请输入正确的日期格式, 不能为空!");
                return;
            }
            arg.put("MaxDate", MaxDate);
            ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, 4, arg);
            if(SecureAccesser.isSuccess(ofs, this))
                ZCFixPanel.showMessageDialog(this, "成功清除");
        }
    }

    /**
     * 设定自动作废的间隔时限
     * 
     * @param action
     *            ZCAction
     */
    public void autoCancel(ZCAction action)
    {
        Double oldValue = null;
        // Request 5 with a null argument reads the current interval; if the read fails or returns
        // null, no dialog is shown.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, 5, null);
        if(SecureAccesser.isSuccess(ofs, this))
            oldValue = (Double) ofs.getReturnedValue();
        if(oldValue == null) return;

        // The field accepts values from 0.0 to 60.0; the prompt states the value is in minutes and
        // 0 turns auto-cancel off.
        ZCDoubleTextField txtInterval = new ZCDoubleTextField(0.0, 60.0, 1, 5);
        txtInterval.setValue(oldValue);
        if(!ZCFixPanel
                .isSure(
                        this,
                        new Object[]
                        {
                                "自动将不是本系统管理仓库的单据标记为作废状态。\n间隔如下分钟，自动处理一次\n0表示关闭自动作废功能",
                                txtInterval }, action.getName()))
            return;

        Double newValue = txtInterval.getValue();
        // 只有当不为null且与上次不同时，才真正更新
        if(newValue == null || newValue.equals(oldValue))
        {
            return;
        }
        else
        {
            ofs = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, 5, newValue);
            if(SecureAccesser.isSuccess(ofs, this))
                ZCFixPanel.showMessageDialog(this, "成功设定");
        }
    }

    /**
     * 作废记录
     */
    protected void doDelete()
    {
        Map arg = MainPaneHelper.constructSelectedRow(this);
        // Unlike download, the zt value is not checked here; only the already-downloaded result of
        // request 1 blocks cancelling.
        ObjectFromServlet ofs = SecureAccesser
                .commitRequest(Catalog.YEWU_JKGL, 1, arg);
        if(!SecureAccesser.isSuccess(ofs, this)) return; // 请求失败
        boolean exist = Boolean.TRUE.equals(ofs.getReturnedValue());
        if(exist)
        {
            ZCFixPanel.showMessageDialog(this, "单据已经下载，不允许作废");
            return;
        }
        if(!ZCFixPanel.isSure(this, "确定要作废选中单据吗？")) return;
        // Status 3 marks the record cancelled, and request 3 writes it; on success the row leaves
        // the list.
        arg.put("zt", new Integer(3));
        ofs = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, 3, arg);
        if(SecureAccesser.isSuccess(ofs, this))
            mainTableModel.removeRow(mainTable.getSelectedRow());
    }

    /**
     * 取消作废记录
     */
    public void unCancel(ZCAction action)
    {
        Map arg = MainPaneHelper.constructSelectedRow(this);
        if(!ZCFixPanel.isSure(this, "确定要重新使用选中单据吗？")) return;
        // There is no downloaded check here; status 0 is written back and the row stays in the
        // list with its zt cell set to "0".
        arg.put("zt", new Integer(0));
        ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, 3, arg);
        if(SecureAccesser.isSuccess(ofs, this))
            setValueAtSelected("zt", Integer.toString(0));
    }

    /**
     * 内部类：接口明细Pane
     */
    class MxPane extends DetailPane
    {
        MxPane()
        {
            // Lists the detail columns shown for the selected header from W_I_CRK2_V.
            super(new Object[]
            { "mxbh", "wzbh", "wlmc", "wlgg", "ph", "sl", "txm", "scrq",
                    "bz" }, "W_I_CRK2_V", null, "");
            mainTable.setVisibleRowCount(10);
        }

        /**
         * 读取选中记录的明细
         * 
         * @param param
         *            Object
         */
        public void loadData(Object param)
        {
            // param must be a String, or the cast throws; it is inserted unquoted, so "42" gives
            // the filter zbjlh=42.
            query(new QueryEvent("zbjlh=" + (String) param));
        }
    }
}
