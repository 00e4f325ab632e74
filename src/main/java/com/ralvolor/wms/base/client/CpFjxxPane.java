/*
 * Swing pane that lists the cpfjxx rows (cpbh, fjmc, fjsl, bz) for one cpbh and lets the user add,
 * modify, delete and close. loadData fixes the cpbh and a quoted filter, then re-queries. doAdd
 * and doModify open the inner IUPane dialog seeded from the selected row. IUPane.save checks for a
 * duplicate key, commits through commitRequest and mirrors each success into the table. Rows are
 * identified by the two KEY columns in every delete, update and duplicate check.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.CloseAction;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CpFjxxPane extends MainPaneRoot
{
    /**
     * Row identity is the pair cpbh and fjmc, in this order; delete, update and the
     * duplicate-check SQL all build their key maps or WHERE clauses by walking this array.
     */
    private final static String KEY[] =
    { "cpbh", "fjmc" };

    private String cpbh;

    public CpFjxxPane()
    {
        super(new Object[]
        { KEY[0], KEY[1], "fjsl", "bz" },
                "cpfjxx", new boolean[]
                { false, true, true, true }, "");
        setCatalog(Catalog.YEWU_BASE);
        setOpr(Constant.SIMPLE_TABLE);
        setMultiSelectionEnabled(true);
        mainTable.setVisibleRowCount(10);
        // Sorts by the first and second selected columns.
        orderFilter = "ORDER BY 1,2";
    }

    public void loadData(Object param)
    {
        // param must be non-null; its string form becomes the cpbh shared with the dialog's
        // read-only cpbh field.
        this.cpbh = param.toString();
        // Single quotes are doubled, so O'Neil becomes cpbh='O''Neil' and the literal stays
        // closed.
        defaultFilter = "cpbh='" + this.cpbh.replaceAll("'", "''") + '\'';
        query(new QueryEvent(""));
    }

    protected void doAdd()
    {
        IUPane pane = new IUPane(true);
        pane.setMainPane(this);
        // With a row selected the new record starts as a copy of that row; with no selection (-1)
        // the fields start empty.
        if (getSelectedRow() != -1)
        {
            pane.init(MainPaneHelper.constructSelectedRow(this));
        }
        pane.showDialog(getInsertTitle(), false);
    }

    protected void doModify()
    {
        IUPane pane = new IUPane(false);
        pane.setMainPane(this);
        Map rowData = MainPaneHelper.constructSelectedRow(this);
        pane.init(rowData);
        pane.showDialog(getUpdateTitle(), true);
    }

    protected void doDelete()
    {
        int[] rows = getSelectedRows();
        // Walks the selection backwards so that, with indices in ascending order, removing a row
        // never shifts the rows still to be removed.
        for (int i = rows.length - 1; i >= 0; i--)
        {
            int row = rows[i];
            Map d = new HashMap();
            for (int j = 0; j < KEY.length; j++)
                d.put(KEY[j], getValueAt(row, KEY[j]));
            // confirm only once, before the first deletion
            if (i == rows.length - 1 && !ZCFixPanel.isSure(this, getDeleteTitle()))
                return;
            // Request 3 gets this row's key map; on failure the loop stops, so rows already
            // removed stay removed and the rest stay untouched.
            if (!request(3, new Object[]
            { d, KEY, getTableList() }))
                return;
            // The model row is removed only after the server request succeeded.
            mainTableModel.removeRow(row);
        }
    }

    class IUPane extends EditPaneRoot
    {
        /**
         * Kept as a field so the constructor can lock it and clear and save can move focus to it.
         */
        private final JTextField txtFjmc = new LimitedField(20, 20);

        private final EditPaneHelper eph;

        public IUPane(boolean toAdd)
        {
            super(toAdd);
            eph = new EditPaneHelper(CpFjxxPane.this);
            // When modifying, fjmc is part of the key, so it is disabled to keep the row's
            // identity fixed.
            if (!toAdd)
                txtFjmc.setEnabled(false);
        }

        protected void init(Object newData)
        {
            super.init(newData);
            Map old = (Map) newData;
            eph.showFieldsValue(old);
        }

        /**
         * For modify, returns only changed fields: if old fjsl is 5 and new fjsl is 5 it is
         * dropped, while a changed bz stays. Entries whose old value is null are never dropped.
         */
        protected Object getNewData()
        {
            Map nw = new HashMap();
            eph.fetchFieldsValue(nw);
            if (!toAdd)
            {
                // when modifying, keep only the fields that were changed
                Map old = (Map) param;
                for (Iterator iter = old.keySet().iterator(); iter.hasNext();)
                {
                    Object item = iter.next();
                    Object oldValue = old.get(item);
                    Object newValue = nw.get(item);
                    if (oldValue != null && oldValue.equals(newValue))
                    {
                        nw.remove(item);
                    }
                }
                return nw;
            }
            return nw;
        }

        protected JPanel jbInit(final AbstractButton cmdSave)
        {
            final ZCFixPanel fp = new ZCFixPanel();
            eph.ignoreHiddedField = false;

            // cpbh comes from loadData and is disabled, but it is still registered so
            // fetchFieldsValue puts it into the data map.
            JTextField txtCpbh = new JTextField(20);
            txtCpbh.setText(cpbh);
            eph.addFieldInput(fp, "cpbh", txtCpbh, 2, true);
            txtCpbh.setEnabled(false);

            fp.newLine();
            eph.addFieldInput(fp, "fjmc", txtFjmc, 1, true);
            eph.addFieldInput(fp, "fjsl", new ZCIntTextField(1l, 9999l, 5), 1, true);
            fp.newLine();
            eph.ignoreHiddedField = true;
            eph.addFieldInput(fp, "bz", ObjectFactory.createBzField(), 3, true);
            fp.newLine();
            new TextFieldGroup(new JComponent[]
            { txtCpbh, txtFjmc, }, cmdSave);

            return fp.getSubPane();
        }

        /**
         * After a successful add, fjmc is selected and focused so the next record can be typed at
         * once.
         */
        protected void clear()
        {
            txtFjmc.selectAll();
            txtFjmc.requestFocus();
        }

        /**
         * Returns false after every add, even a successful one, so the dialog stays open for more
         * records. For modify, it returns true when nothing changed or every commit succeeded.
         */
        public boolean save(AbstractButton cmdSave)
        {
            Map d = (Map) getNewData();

            ObjectFromServlet ofs = null;
            if (toAdd)
            {
                // check whether a record with the same primary key already exists
                String chkSql = "SELECT 2 FROM " + CpFjxxPane.this.tableList;

                // With the two keys this builds SELECT 2 FROM table WHERE cpbh=? AND fjmc=?, and
                // the parameter array is filled in the same order.
                Object[] primaryKeysValue = new Object[KEY.length];
                for (int j = 0; j < KEY.length; j++)
                {
                    primaryKeysValue[j] = d.get(KEY[j]);

                    if (j == 0)
                        chkSql += " WHERE ";
                    else
                        chkSql += " AND ";
                    chkSql += KEY[j] + "=?";
                }

                boolean exists = ClientUtil.checkHasAnyRecord(chkSql, primaryKeysValue);
                if (exists)
                {
                    ZCFixPanel.showMessageDialog(this, "表中已存在相同的附件名");
                    txtFjmc.requestFocusInWindow();
                    return false;
                }

                // Request 1 commits the new row; it is added to the table only if the server
                // reports success.
                ofs = CpFjxxPane.this.commitRequest(1, new Object[]
                { d, KEY, CpFjxxPane.this.getTableList() });
                if (SecureAccesser.isSuccess(ofs, this))
                {
                    CpFjxxPane.this.addRow(MainPaneHelper.toTableRow(CpFjxxPane.this, d));
                    clear();
                }
            }
            else
            {
                // Nothing changed, so nothing is sent and the dialog may close.
                if (d.isEmpty())
                    return true;
                int[] updatedRows = CpFjxxPane.this.getSelectedRows();
                // With several rows selected, the user must confirm a batch change; declining
                // limits the change to the first selected row.
                if (updatedRows.length > 1
                        && !ZCFixPanel.isSure(this, "你选中了多行记录，是否批量修改这些记录？\n"
                                + "修改的内容仅为您变更过的部分，修改的字段个数为 " + d.size() + "\n"
                                + "如果选择 否 ，则只修改首个选中的记录"))
                    updatedRows = new int[]
                    { CpFjxxPane.this.getSelectedRow() };
                // The same changed fields are applied to each row, with the key columns
                // overwritten by that row's keys. The loop stops at the first failure, and rows
                // already updated keep their changes.
                for (int i = updatedRows.length - 1; i >= 0; i--)
                {
                    int row = updatedRows[i];
                    for (int j = 0; j < KEY.length; j++)
                        d.put(KEY[j], (String) CpFjxxPane.this.getValueAt(row, KEY[j]));
                    ofs = CpFjxxPane.this.commitRequest(2, new Object[]
                    { d, KEY, CpFjxxPane.this.getTableList() });
                    if (!SecureAccesser.isSuccess(ofs, this))
                        break;
                    MainPaneHelper.updateRow(CpFjxxPane.this, d, row);
                }
            }

            if (toAdd || !ofs.isSuccess())
            {
                return false;
            }

            return true;
        }

    }

    protected Action[] getOtherCommands()
    {
        // The only extra command is Close, given right ID 0.
        ZCAction c = new CloseAction();
        c.setRightID(0);
        return new Action[]
        { c };
    }

}
