package com.solrinix.frame.client;

import com.solrinix.swing.ZCAction;
import com.solrinix.tools.sreport.data.ReportTableModel;
import com.solrinix.tools.sreport.print.PrintPreview;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A master table over a DetailPane (setMx): selecting a master row loads its details with
 * getMx().loadData(getDetailArgument(row)); no selection calls notifyUnselectAnyRow.
 */
public class MainDetailPane extends MainPaneRoot {
    private static final long serialVersionUID = 1L;

    /** Holds the master table (top) and the detail pane (bottom). */
    protected final JSplitPane centerPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    private DetailPane mx;

    public MainDetailPane(Object[] columns, String tableList, boolean[] cmdShowList, String moduleID) {
        super(columns, tableList, cmdShowList, moduleID);
        centerPane.setResizeWeight(0.5);
        centerPane.setOneTouchExpandable(true);
        mainTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting())
                masterSelectionChanged();
        });
    }

    private void masterSelectionChanged() {
        int row = getSelectedRow();
        if (row < 0)
            notifyUnselectAnyRow();
        else if (mx != null)
            mx.loadData(getDetailArgument(row));
    }

    /** Called when no master row is selected: clears the details. */
    protected void notifyUnselectAnyRow() {
        if (mx != null)
            mx.clear();
    }

    /** The detail argument of a master row: the value of its first column, quoted (e.g. '0001'). */
    protected Object getDetailArgument(int row) {
        TableColumnModel tcm = mainTable.getColumnModel();
        if (row < 0 || tcm.getColumnCount() == 0)
            return null;
        String field = String.valueOf(tcm.getColumn(0).getIdentifier());
        Object v = getValueAt(row, field);
        return "'" + String.valueOf(v).replace("'", "''") + "'";
    }

    /** The detail pane, typed as the caller needs (e.g. CkdMxPane mx = getMx()). */
    @SuppressWarnings("unchecked")
    public <T extends DetailPane> T getMx() {
        return (T) mx;
    }

    public void setMx(DetailPane mx) {
        this.mx = mx;
        centerPane.setBottomComponent(mx);
    }

    protected Container getCenterContainer(JScrollPane tableScrollPane) {
        centerPane.setTopComponent(tableScrollPane);
        if (mx == null)
            centerPane.setDividerSize(0);
        return centerPane;
    }

    /** Replaces the values of the selected row. */
    public void updateSelectedRow(Vector row) {
        int r = getSelectedRow();
        if (r >= 0)
            mainTableModel.replaceRow(r, row);
    }

    /** Prints the selected master row as header lines over the detail table. */
    protected void doMainDetailPrint() {
        ReportTableModel rm = new ReportTableModel();
        setPageConfig(rm);
        addReportTitle(rm);
        setReportPageNos(rm);
        pageHeader = new Vector<String>();
        TableColumnModel tcm = mainTable.getColumnModel();
        for (int i = 0; i < tcm.getColumnCount(); i++) {
            TableColumn tc = tcm.getColumn(i);
            if (tc.getMaxWidth() > 0)
                pageHeader.add(tc.getHeaderValue() + "：" + getShowValueAtSelected(String.valueOf(tc.getIdentifier())));
        }
        setReportHead(rm);
        if (mx != null)
            rm.addReport(mx.getMainTable(), false);
        rm.autoAdjust();
        rm.setPrintJobName(getReportTitle());
        new PrintPreview(this, rm).show();
    }

    /**
     * Runs the pane's "安排库位" command (the first of getOtherCommands() whose name starts so);
     * false when the pane has none.
     */
    public boolean generateIntruction(ZCAction action) {
        Action[] commands = getOtherCommands();
        if (commands != null)
            for (Action a : commands) {
                Object name = a == null ? null : a.getValue(Action.NAME);
                if (name != null && name.toString().startsWith("安排库位")) {
                    a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, name.toString()));
                    return true;
                }
            }
        return false;
    }

    /** Each element's String value. */
    public static String[] castToString(Object[] values) {
        String[] ret = new String[values.length];
        for (int i = 0; i < values.length; i++)
            ret[i] = values[i] == null ? null : values[i].toString();
        return ret;
    }
}
