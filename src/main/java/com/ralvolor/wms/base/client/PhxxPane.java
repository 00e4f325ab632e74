/*
 * Maintains batch records in phxx, each joined to its product's name, specs and unit from cpxx,
 * with one row per product code cpbh and batch lpxx. Deletion and the shipping-lock toggle call
 * the server directly from this pane. Edits go through the inner IUPane dialog, which sends only
 * the fields that changed. Every write passes a value map, the key columns cpbh and lpxx and the
 * table name phxx. Table cells are changed locally only after the server reports success.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
*  批号信息的维护
*/
@SuppressWarnings("unchecked")
public class PhxxPane extends MainPaneRoot
{
    public PhxxPane()
    {
        // The FROM clause renames the product's cpbh to cp inside the subquery, so the join
        // condition cpbh=cp can tell the batch column from the product column.
        super(new Object[]{"cpbh", "cpmc", "cpgg3", "cpgg1", "cpgg2", "lpxx", "zt", new ComboItem("fhsd", "发货锁定?"),"kcsl", "jldw", "scrq", "yxqz", "ghdw", "scdw", "rkdh", "erp_fxsj", new ComboItem("jlsj", "记录时间")},
                "phxx JOIN  " +
                        "(SELECT cpbh cp,cpmc,cpgg1,cpgg2,cpgg3,jldw FROM cpxx)p ON cpbh=cp",
                new boolean[]{false, false, true, true ,false,true}, null);
        mainTable.setVisibleRowCount(30);
        initFilter = "kcsl>0";
        orderFilter = "ORDER BY cpbh,lpxx";
        setMultiSelectionEnabled(true);
        setCatalog(Catalog.YEWU_BASE);       
        setOpr(Constant.SIMPLE_TABLE);
    }

    @Override
    protected void initColumnRender()
    {
        // zt uses the phxx.zt key, the same key as the zt combo in the query pane, so the shown
        // and the filterable values come from one list.
        setColumnRenderer("zt", ObjectFactory.createDmMcRenderer("phxx.zt"));
        setColumnRenderer("fhsd", ObjectFactory.createSfkyRenderer());//发货锁定
    }
    

    @Override
    protected void doModify()
    {
        // The selected row's map is handed to the dialog, and its getNewData later drops every
        // field still equal to that map.
        IUPane pane = new IUPane(false);
        pane.setMainPane(this);
        Map<String, String> rowData = MainPaneHelper.constructSelectedRow(this);
        pane.init(rowData);
        pane.showDialog(getUpdateTitle(), true);
    }

    @Override
    protected void doDelete()
    {
        // Rows are walked from last to first so that removing one from the model does not shift
        // the indexes still to be handled, given ascending selection indexes.
        int[] rows = getSelectedRows();
        for (int i = rows.length - 1; i >= 0; i--)
        {
            int row = rows[i];
            Map d = new HashMap();
            d.put("cpbh", getValueAt(row, "cpbh"));
            d.put("lpxx", getValueAt(row, "lpxx"));

            // The confirmation is asked only on the first pass; cancelling it ends the loop before
            // anything is removed.
            if (i == rows.length - 1 && !ZCFixPanel.isSure(this, getDeleteTitle()))
                break;

            // A nonzero balance stops the whole loop, so rows later in the walk are kept even if
            // they qualify, while rows already deleted stay deleted.
            if (ClientUtil.doubleValue(getValueAt(row, "kcsl")) != 0.0)
            {
                ZCFixPanel.showMessageDialog(this, "只能删除结存数量为0的批号记录", 0);
                break;
            }
            //检查是否还有库存记录
            String sql = "SELECT 2 FROM cpkcxx WHERE cpbh=? AND lpxx=? AND zlzt!='1'";
            // Stock rows in cpkcxx for the same product and batch whose zlzt is not '1' also block
            // the delete and end the loop.
            if (ClientUtil.checkHasAnyRecord(sql, new Object[] {d.get("cpbh"), d.get("lpxx")}))
            {
                ZCFixPanel.showMessageDialog(this, "只能删除库存数量为0的批号记录", 0);
                break;
            }

            // A failed request ends the loop and leaves that row in the table.
            if (!request(3, new Object[] { d, new String[] { "cpbh", "lpxx" }, "phxx" }))
                break;

            mainTableModel.removeRow(row);
        }

    }
    
    @Override
    protected QueryPane getQueryPane()
    {        
        QueryPane qp = new QueryPane();

        QueryItem qi = createQueryItem("cpbh", null, (byte) 0);
        qi.setHasNullValue(false);
        qp.addQueryItem(qi);

        qi = createQueryItem("zt", ObjectFactory.createDmMcComboBox("phxx.zt"), (byte) 0);
        qp.addQueryItem(qi, true);

        qi = createQueryItem("lpxx", null, (byte) 4, 3);
        qi.setHasNullValue(false);
        qp.addQueryItem(qi);

        qi = createQueryItem("scdw", null, (byte) 3, 3);
        qi.setHasNullValue(false);
        qp.addQueryItem(qi);

        qi = createQueryItem("ghdw", null, (byte) 3, 3);
        qi.setHasNullValue(false);
        qp.addQueryItem(qi);

        qi = createQueryItem("yxqz", new FilterComp(new ComboItem[]{FilterComp.LESS, FilterComp.GREATER}), (byte) 0);
        qi.setHasNullValue(false);
        qp.addQueryItem(qi);
        //查询是否发货锁定状态
        qi = createQueryItem("fhsd", ObjectFactory.createSfkyComBox(), (byte) 0);
        qp.addQueryItem(qi, true);

        // The balance filter starts with the value 0 and is preselected, and greater-than is its
        // first comparator.
        JTextField txtKcslInput = ObjectFactory.createSlTextField();
        txtKcslInput.setText("0");
        qi = createQueryItem("kcsl", new FilterComp(new ComboItem[]{FilterComp.GREATER, FilterComp.LESS}, txtKcslInput), (byte) 0, 3);
        qi.setHasNullValue(false);
        qi.setDefaultSelected(true);

        qp.addQueryItem(qi);
        return qp;
    }
    
    
    @Override
    protected Action[] getOtherCommands()
    {
        Action fhsdOrNo = new MethodCallAction("发货锁定/解除(S)", this, "fhsd");
        fhsdOrNo.setEnabled(false);
        Action[] actions =
        {
            fhsdOrNo
        };
        
        return actions;
    }
    public void fhsd(ZCAction action)
    {
        // Only the lead selected row is toggled even when several are selected, as the prompts
        // say.
        int row = getSelectedRow();
        Object sdzt = getValueAt(row, "fhsd");
        String msg = null;
        // "1" counts as locked, so the prompt offers unlocking; any other value, null included,
        // counts as unlocked.
        if ( "1".equals(sdzt) )
        {
            msg = "确定要 解除 选定的首个批次的 发货锁定 吗?";
            if (!ZCFixPanel.isSure(this, msg))
                return;
        }
        else
        {
            msg = "确定要对选定的首个批次做 锁定发货 处理吗?";
            if (!ZCFixPanel.isSure(this, msg))
                return;
        }

        Map d = new HashMap();
        d.put("cpbh", getValueAt(row, "cpbh"));
        d.put("lpxx", getValueAt(row, "lpxx"));
        // The new value is the opposite: "1" becomes "0", and anything else becomes "1".
        d.put("fhsd", "1".equals(sdzt) ? "0" : "1");
        ObjectFromServlet ofs = commitRequest(2, new Object[] { d, new String[] { "cpbh", "lpxx" }, "phxx" });
        if (SecureAccesser.isSuccess(ofs, this))
        {
            setValueAt(d.get("fhsd"), row, "fhsd");
        }
    }
    
    
    //更新批号信息对话框
    class IUPane extends EditPaneRoot
    {

        private final JTextField txtRygh = new ZCIntTextField(15);
        /**
         * Built on the outer pane; it lays out inputs by column name and copies values between
         * those inputs and a map.
         */
        private final EditPaneHelper eph;

        public IUPane(boolean toAdd)
        {
            super(toAdd);
            eph = new EditPaneHelper(PhxxPane.this);
            if (!toAdd)
                txtRygh.setEnabled(false);
        }

        @Override
        protected void init(Object newData)
        {
            super.init(newData);
            Map old = (Map) newData;
            eph.showFieldsValue(old);
        }

        @Override
        protected Object getNewData()
        {
            // Every input is read into a fresh map, and in edit mode the entries equal to the
            // original row in param are removed. For example, if only ghdw was edited, the map
            // holds just ghdw.
            Map nw = new HashMap();
            eph.fetchFieldsValue(nw);

            if (!toAdd)
            {
                ClientUtil.removeEqualEntries(nw, (Map) param);
            }
            return nw;
        }

        @Override
        public boolean save(AbstractButton cmdSave)
        {
            Map<String, String> d = (Map) getNewData();
            // Nothing changed, so success is reported without contacting the server.
            if (d.isEmpty())
            {
                return true;
            }

            int[] updatedRows = PhxxPane.this.getSelectedRows();
            // Answering no narrows the update to the lead selected row only.
            if (updatedRows.length > 1)
            {
                //选择了多行时，询问是否批量修改
                if (!ZCFixPanel.isSure(this, "你选中了多行记录，是否批量修改这些记录？\n修改的内容仅为您变更过的部分，修改的字段个数为 " + d.size()
                        + "\n如果选择 否 ，则只修改首个选中的记录"))
                {
                    updatedRows = new int[]{PhxxPane.this.getSelectedRow()};
                }
            }

            ObjectFromServlet ofs = null;
            // The same map d is reused for every row, and only its cpbh and lpxx entries are
            // overwritten each time. So every selected row receives the same changed values under
            // its own key.
            for (int i = updatedRows.length - 1; i >= 0; i--)
            {
                int row = updatedRows[i];
                d.put("cpbh", (String) PhxxPane.this.getValueAt(row, "cpbh"));
                d.put("lpxx", (String) PhxxPane.this.getValueAt(row, "lpxx"));

                ofs = PhxxPane.this.commitRequest(2, new Object[]
                                    {
                                        d,
                                        new String[]
                                        {
                                            "cpbh", "lpxx"
                                        },
                                        "phxx"
                                    });
                // The first failure stops the loop, and rows processed before it keep their
                // update.
                if (!SecureAccesser.isSuccess(ofs, this))
                {
                    break;
                }
                MainPaneHelper.updateRow(PhxxPane.this, d, row);
            }

            // Returns true only in edit mode when the last request succeeded.
            if (!toAdd && ofs.isSuccess())
            {
                return true;
            }

            return false;
        }

        @Override
        protected JPanel jbInit(AbstractButton cmdSave)
        {
            ZCFixPanel fp = new ZCFixPanel();
            ZCFixPanel bp = fp;
            TextFieldGroup txtFdGrp;

            JTextField txtScrq = ObjectFactory.createScrqField();
            JTextField txtYxqz = ObjectFactory.createYxqzField();

            eph.addFieldInput(bp, "scrq", txtScrq);
            eph.addFieldInput(bp, "yxqz", txtYxqz);
            bp.newLine();

            JTextField txtScdw = new JTextField(30);
            // scdw is shown but cannot be edited here, so normally it still equals the original
            // and is left out of the update.
            txtScdw.setEditable(false);
            eph.addFieldInput(bp, "scdw", txtScdw, 3, true);
            bp.newLine();
            JTextField txtGhdw = new LimitedField(30, 60);
            eph.addFieldInput(bp, "ghdw", txtGhdw, 3, true);
            bp.newLine();

            txtFdGrp = new TextFieldGroup(new JComponent[]
                    {
                        txtScrq, txtYxqz, txtGhdw
                    }, cmdSave);
                return fp.getSubPane();
        }
        
    }
    
}
