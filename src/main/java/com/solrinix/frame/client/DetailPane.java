package com.solrinix.frame.client;

import com.usun.frame.client.MainPaneHelper;
import com.solrinix.swing.query.QueryEvent;

import com.solrinix.swing.ZCFixPanel;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JComboBox;

import javax.swing.border.TitledBorder;

/**
 * The detail rows of a master row (the lower part of a MainDetailPane, or the rows of an input
 * form). loadData(arg) shows the rows of the filter arg (the master's getDetailArgument); on an
 * input form (setToInsert(true)) rows are only kept locally until the form is saved.
 */
public class DetailPane extends MainPaneRoot {
    private static final long serialVersionUID = 1L;

    /** The border subclasses give the pane (setBorder(DEFAULT_BORDER)). */
    protected TitledBorder DEFAULT_BORDER = new TitledBorder("明细");
    private boolean toInsert;
    /** The status and "arrange automatically" choices of the voucher form holding this pane. */
    public JComboBox cbZlzt, cbSflz;
    /** False refuses the add, modify and delete commands (the voucher can no longer change). */
    public boolean tableDataChangable = true;

    public DetailPane(Object[] columns, String tableList, boolean[] cmdShowList) {
        this(columns, tableList, cmdShowList, null);
    }

    /** A null cmdShowList is the view mode of a master's detail rows: no commands. */
    public DetailPane(Object[] columns, String tableList, boolean[] cmdShowList, String moduleID) {
        super(columns, tableList, cmdShowList != null ? cmdShowList : new boolean[0], moduleID);
        buttonsPaneLocation = java.awt.BorderLayout.NORTH;
    }

    /** Shows the rows of the filter arg; null clears the table. */
    public void loadData(Object arg) {
        firstLoad = false;
        if (arg == null)
            clear();
        else
            query(new QueryEvent(arg.toString()));
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (!tableDataChangable && ("1".equals(cmd) || "2".equals(cmd) || "3".equals(cmd))) {
            ZCFixPanel.showMessageDialog(this, "明细不可再修改");
            return;
        }
        super.actionPerformed(e);
    }

    /** Empties the pane. */
    public void clear() {
        clearTable();
    }

    /** Whether the pane is part of an add form (rows not yet saved). */
    public boolean isToInsert() {
        return toInsert;
    }

    public void setToInsert(boolean toInsert) {
        this.toInsert = toInsert;
    }

    /** All rows as field → value Maps, in table order. */
    public Vector constructedFromTable() {
        Vector rows = new Vector();
        for (int row = 0; row < mainTableModel.getRowCount(); row++)
            rows.add(MainPaneHelper.constructRow(this, row));
        return rows;
    }
}
