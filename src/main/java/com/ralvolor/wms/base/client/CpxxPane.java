/*
 * Shows and edits cpxx rows in a Swing table pane. It offers insert, modify and delete, a batch
 * wzlb change, a cpbh change, a cascade update, an external sync and a spreadsheet import, each
 * sent to the server as a numbered operation through request or commitRequest. The constructors
 * choose between two modes: a management mode, whose columns are a fixed list plus the special
 * fields of a wzlb, and a selection mode, whose checkbox column "0" is read by getCheckIDs. IUPane
 * registers its inputs in an EditPaneHelper by field name, fills them from a row map and reads
 * them back for save. Batch updates send the selected rows in chunks on a worker thread and write
 * the table on the event thread, with busyBatchProceeding as the shared guard.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.usun.swing.table.BooleanCellEditor;
import com.usun.swing.table.BooleanCellRenderer;
import com.usun.tools.sjdr.client.DataImportPane;
import com.usun.tools.sjdr.client.PartialImportTask;
import com.usun.tools.sjdr.data.ErrLineInfo;
import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.KwxzPane;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.LimitedSizeDocument;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCDoubleTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.ExtraCondition2;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * <p>Title: 产品信息栏</p>
 */
@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class CpxxPane extends TablePane implements PartialImportTask, ListSelectionListener {
    // Row key column. It is used in delete, update, batch and code-change requests, in the
    // duplicate checks, and as the key list passed to the server.
    static final String KEY = "cpbh";

    // Fixed at construction. Null means every category is listed and nothing is preselected; it is
    // also null in selection mode. A non-null value narrows the default filter, hides the wzlb
    // column, appends that category's special fields as columns and query items, and preselects
    // and locks the category in the add form.
    private final String wzlb;

    /**
     * 构造函数。
     */
    public CpxxPane() {
        // Delegates with null, so no special fields are appended and the default filter comes from
        // ClientUtil.appendBglbFilter.
        this(null);
    }

    /**
     * 构造函数，显示指定物资类别的物料信息。
     * @param wzlb 物资类别
     */
    public CpxxPane(String wzlb) {
        // The column list is the fixed names followed by getSpcecialFields(wzlb). With a null wzlb
        // that array is empty, so only the fixed names remain.
        super(ClientUtil.concatObjectArray(new Object[] {"wzlb", KEY, "code", "cpmc",
                     "color", "cpgg1", "cpgg2", "jldw", "jzl", "jxqTqYjts", "bz", "sfyx", "cfkwFqsx", "creation_date",
                     "last_update_date", "zjm"}, getSpcecialFields(wzlb)), "cpxx",
              new boolean[] {false, true, true, true, true, true, false}, null);

        // The catalog decides where requests go. Multi-row selection is needed by the batch wzlb
        // change, the multi-row modify in IUPane.save and the cascade update.
        setCatalog(Catalog.YEWU_BASE);
        setOpr(Constant.SIMPLE_TABLE);
        this.setMultiSelectionEnabled(true);
        mainTable.setVisibleRowCount(30);

        this.wzlb = wzlb;

        if (wzlb != null) {
            // For a wzlb of A the filter text becomes wzlb='A'.
            defaultFilter = new StringBuilder("wzlb='").append(wzlb).append('\'').toString();
            hideColumn("wzlb"); //新增和修改时自动填入相应的 wzlb
        } else {
            defaultFilter = ClientUtil.appendBglbFilter("", "wzlb");
        }
        // Rows are sorted by wzlb, then cpmc, then cpbh; initFilter holds sfyx=1.
        orderFilter = "ORDER BY wzlb,cpmc,cpbh";
        initFilter = "sfyx=1";
    }

    /**
     * 构造函数，用于选取产品。
     * @param filterForChoose 初始过滤条件
     * @param hasQueryButton 是否添加查询按纽
     */
    public CpxxPane(String filterForChoose, boolean hasQueryButton) {
        // Selection mode. The first column has the identifier "0" and holds the check flag; the
        // last boolean of the array is hasQueryButton.
        super(new Object[] {new ComboItem("0", "\u9009\u53d6"), "wzlb", KEY,
              "cpmc", "cpgg1", "cpgg2", "jldw", "bzqkn"}, "cpxx",
              new boolean[] {false, false, false, false, false, hasQueryButton});
        mainTable.setVisibleRowCount(20);

        this.defaultFilter = filterForChoose;
        // The ORDER BY uses column positions, so it depends on the order of the columns listed
        // above.
        this.orderFilter = "ORDER BY 3,2";
        this.wzlb = null;

        // Only column 0 is made editable, and it is drawn and edited as a checkbox; getCheckIDs
        // treats a cell value of "1" as checked.
        getMainTableModel().setCellEditable(0, true);
        TableColumn tc = getMainTable().getColumn("0");
        tc.setCellEditor(new BooleanCellEditor());
        tc.setCellRenderer(new BooleanCellRenderer());
    }

    /**
     * 返回某一物资分类的特有属性
     * @param wzlb 物资类别
     * @return 特有属性数组
     */
    static ComboItem[] getSpcecialFields(String wzlb) {
        // A null wzlb returns an empty array, so callers can always test length. Otherwise the
        // P_CPXX_SPECIAL_FIELDS property is read with the filter wzlb='...'. Each item's id is
        // later used as a column name in the SQL built by doModify.
        if (wzlb == null) {
            return new ComboItem[0];
        }

        String filter = new StringBuilder("wzlb='").append(wzlb).append('\'').toString();
        return (ComboItem[]) SysPropertyImpl.getProperty(SysProperty.P_CPXX_SPECIAL_FIELDS, filter);
    }

    // The wzlb, sfyx, cfkwFqsx and jxh renderers are set without condition. StackRule gets one
    // only when the column exists, and the two flag columns only when they exist and are not
    // hidden.
    protected void initColumnRender() {
        setColumnRenderer("wzlb", ObjectFactory.createWzlbRenderer());
        setColumnRenderer("sfyx", ObjectFactory.createSfkyRenderer());
        if (findColumn("flagLpxx") >= 0 && !isHideColumn("flagLpxx")) {
           setColumnRenderer("flagLpxx", ObjectFactory.createSfkyRenderer());
        }
        if (findColumn("flagSfmj") >= 0 && !isHideColumn("flagSfmj")) {
           setColumnRenderer("flagSfmj", ObjectFactory.createSfkyRenderer());
        }
        if (findColumn("StackRule") >= 0) {
            setColumnRenderer("StackRule", ObjectFactory.createStackRuleRenderer());
        }
        setColumnRenderer("cfkwFqsx", ObjectFactory.createDmMcRenderer("kwjbxx.wzlb"));
        setColumnRenderer("jxh",ObjectFactory.createDmMcRenderer("cpxx.jxh"));
    }

    // If the config is "1", only rows with sfyx=1 are queried. Any other non-null value runs
    // doQuery. A null config loads nothing when the pane opens.
    public void loadData(Object param) {
        String config = ClientUtil.getConfig("OPR_ON_OPEN_CPXX");
        if ("1".equals(config)) {
            query(new QueryEvent("sfyx=1"));
        } else if (config != null) {
            doQuery();
        }
    }

    // If a row is selected, its values prefill the new form, so a similar record can be started
    // from it; with no selection the form starts empty.
    protected void doAdd() {
        IUPane pane = new IUPane(true);
        pane.setMainPane(this);
        if (getSelectedRow() != -1) {
            pane.init(MainPaneHelper.constructSelectedRow(this));
        }
        pane.showDialog(getInsertTitle(), false);
    }

    // In a pane not bound to a wzlb, the row's special-field values are not table columns, so they
    // are read with a separate query. For special field ids a and b, the SQL is "SELECT a,b FROM
    // <tableList> WHERE cpbh=?" with the row's cpbh, and the result is merged into rowData before
    // init.
    protected void doModify() {
        IUPane pane = new IUPane(false);
        pane.setMainPane(this);
        Map<String, String> rowData = MainPaneHelper.constructSelectedRow(this);
        if (wzlb == null) {
            //一个主面板内只有一个存货分类，不存在修改的是否为特有属性的问题。
            ComboItem[] specialFields = getSpcecialFields(rowData.get("wzlb"));
            if (specialFields.length > 0) {
                StringBuffer sql = new StringBuffer("SELECT ");
                for (ComboItem field : specialFields) {
                    sql.append(field.getId()).append(',');
                }
                // Removes the comma left after the last field.
                sql.deleteCharAt(sql.length() - 1);
                sql.append(" FROM ").append(tableList);
                sql.append(" WHERE cpbh=?");

                //不管是否存在联表，把所有的特有属性查询出来，不要紧
                rowData.putAll(ClientUtil.getSingleRow(sql.toString(), rowData.get("cpbh")));
            }
        }
        pane.init(rowData);
        pane.showDialog(getUpdateTitle(), true);
    }

    // Walks the selected rows from last to first, so removing a model row does not shift the
    // indices of rows still to process. The confirmation is asked once, on the first pass, which
    // handles the last selected row. A cancel or a failed request stops the loop, and rows already
    // deleted stay removed.
    protected void doDelete() {
        int[] rows = getSelectedRows();

        for (int i = rows.length - 1; i >= 0; i--) {
            int row = rows[i];
            Map d = new HashMap();
            d.put(KEY, getValueAt(row, KEY));

            if (i == rows.length - 1) {
                if (!ZCFixPanel.isSure(this, getDeleteTitle())) {
                    break;
                }
            }

            // Operation 3 gets the key map, the key name and the table list; the model row is
            // removed only when it returns true.
            if (!request(3, new Object[] {d, KEY, getTableList()} )) {
                break;
            }
            mainTableModel.removeRow(row);
        }
    }



    // Set while a wzlb batch update is running, so changeWzlb refuses to start another. It is
    // cleared right after a single-chunk run, or in the event-thread callback once the worker
    // thread finishes.
    private boolean busyBatchProceeding = false;

    /**
     * 批量修改选中物料的存货类别
     * @param action ZCAction
     */
    public void changeWzlb(ZCAction action) {
        // While a batch is still running, only a message is shown and nothing else happens.
        if (busyBatchProceeding) {
            ZCFixPanel.isSure(this, "\u6700\u8fd1\u6279\u5904\u7406\u8fd8\u672a\u5b8c\u6210\uff0c\u8bf7\u7a0d\u540e\u518d\u505a\u3002");
            return;
        }

        // At least one category is required because the input dialog uses values[0] as its default
        // choice.
        ComboItem[] values = ClientUtil.getInputableMaterialTypes();
        if (values == null || values.length < 1) {
            ZCFixPanel.showMessageDialog(this, "\u6ca1\u6709\u53ef\u9009\u7684\u5b58\u8d27\u5206\u7c7b", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Operation code 29 is the server operation for this field change.
        bactchUpdateOneField("wzlb", values, 29);
    }

    // Asks for the new value; a null result means the dialog was cancelled. Rows are sent in
    // chunks of 100: RUN_COUNT is ceil(rowCount/100), so 250 rows give 3 chunks of 100, 100 and
    // 50. A single chunk (1 to 100 rows) runs right here on the calling thread; otherwise a worker
    // thread runs with a ProgressMonitor.
    private void bactchUpdateOneField(final String fieldToUpdate, ComboItem[] values, final int oprCode) {
        final String title = new StringBuilder("\u6279\u91cf\u66f4\u65b0\u9009\u5b9a\u884c\u7684 ").append(getString(fieldToUpdate)).toString();
        final ComboItem newValue = (ComboItem)
            JOptionPane.showInputDialog(this, new StringBuilder("\u8bf7\u9009\u62e9\u65b0\u7684").append(getString(fieldToUpdate)).toString(),
                                        title, JOptionPane.QUESTION_MESSAGE,
                                        null, values, values[0]);
        if (newValue == null) {
            return;
        }

        busyBatchProceeding = true;

        // The selection is captured once, so selection changes during the run do not affect which
        // rows are sent.
        final int[] selectedRows = getSelectedRows();
        int rowCount = selectedRows.length;
        final int SIZE_PER_RUN = 100;

        // With no rows selected RUN_COUNT is 0, so the thread path runs one pass of length 0,
        // which doOneBatchSet returns as success.
        int RUN_COUNT = (int) Math.ceil((double) rowCount / SIZE_PER_RUN);
        // This is a model index, because values are written with mainTableModel.setValueAt.
        final int columnToUpdate = getModelIndexColumn(fieldToUpdate);
        if (RUN_COUNT == 1) {
            doOneBatchSet(selectedRows, columnToUpdate,
                          0, selectedRows.length, newValue.getId(), oprCode);
            busyBatchProceeding = false;
            return;
        }

        // The wait cursor is restored in the event-thread callback after the last chunk.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        final ProgressMonitor pb = new ProgressMonitor(this, title, "", 0, RUN_COUNT);

        Thread runThread = new Thread(new Runnable() {
            public void run() {
                // runs is the 1-based chunk number and start is the offset into selectedRows. The
                // last chunk takes the remainder: with 250 rows the third pass has start 200 and
                // length 50.
                int runs = 1, start = 0;
                do {
                    int length;
                    if (start + SIZE_PER_RUN > selectedRows.length) {
                        length = selectedRows.length - start;
                    } else {
                        length = SIZE_PER_RUN;
                    }
                    // The note is HTML showing the 1-based row range and the total, for example
                    // 101 to 200 of 250.
                    pb.setNote(new StringBuilder("<html>\u6b63\u5728\u5904\u7406\u7b2c")
                               .append(start + 1)
                               .append("\uff5e").append(start + length)
                               .append("\u884c").append("<br>\u5171\u8ba1\u884c\u6570\uff1a")
                               .append(selectedRows.length).toString());
                    boolean ok = doOneBatchSet(selectedRows, columnToUpdate,
                                start, length, newValue.getId(), oprCode);
                    if (ok) {
                        pb.setProgress(runs);
                    } else {
                        // On failure both the progress and runs are set to RUN_COUNT, so the loop
                        // test runs++ < RUN_COUNT fails and no further chunks are sent.
                        pb.setProgress(runs = RUN_COUNT); //退出循环
                    }
                    start += SIZE_PER_RUN;
                } while (runs++ < RUN_COUNT && !pb.isCanceled());
                // Closing the monitor, clearing the flag and resetting the cursor happen on the
                // event thread, where changeWzlb reads the flag.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        pb.close();
                        busyBatchProceeding = false;
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                });
            }
        });
        runThread.start();
    }

    // Copies the slice [start, start+length) of row indices and reads each row's cpbh from the
    // model. All the keys go with newValue in one request under oprCode. Cells change only if the
    // server reports success, and the success flag is returned so the caller can stop.
    private boolean doOneBatchSet(int[] selectedRows, int indexColumnToUpdate, int start, int length, Object newValue, int oprCode) {
        if (length <= 0) {
            return true;
        }

        int indexColumnKEY = getModelIndexColumn(KEY);
        int[] realRowsToProcess = new int[length];
        System.arraycopy(selectedRows, start, realRowsToProcess, 0, length);

        Object[] keys = new Object[realRowsToProcess.length];

        for (int i = 0; i < realRowsToProcess.length; i++) {
            keys[i] = mainTableModel.getValueAt(realRowsToProcess[i], indexColumnKEY);
        }

        ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(), oprCode,
                new Object[] {keys, newValue});
        Runnable apply = new Runnable() {
            public void run() {
                if (SecureAccesser.isSuccess(ofs, CpxxPane.this)) {
                    for (int i = 0; i < realRowsToProcess.length; i++) {
                        mainTableModel.setValueAt(newValue,
                                realRowsToProcess[i], indexColumnToUpdate);
                    }
                }
            }
        };
        // The model writes and the dialog from isSuccess must run on the event thread. When called
        // from the worker, invokeAndWait blocks until they are applied, so the next chunk starts
        // after the table shows the previous one. The returned value still comes from ofs.
        if (SwingUtilities.isEventDispatchThread()) {
            apply.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(apply);
            } catch (Exception ex) {
            }
        }

        return ofs.isSuccess();
    }

    // The wzlb item appears only when the pane is unbound, and sfyx is selected by default. Items
    // for optional columns appear only when the column exists and is visible. Special fields are
    // added only for a bound wzlb, and two date ranges close the list.
    protected QueryPane getQueryPane() {
        QueryPane qp = new QueryPane();
        QueryItem qi;

        if (wzlb == null) {
            qi = createQueryItem("wzlb", ObjectFactory.createWzlbComboBox(), (byte) 1);
            qp.addQueryItem(qi, 0);
        }

        qi = createQueryItem("sfyx", ObjectFactory.createSfkyComBox(), (byte) 0);
        qi.setDefaultSelected(true);
        qp.addQueryItem(qi, true, 0);

        qi = createQueryItem(KEY,
                new FilterComp(new ComboItem[] {FilterComp.EQUAL,
                                                FilterComp.RIGHT_LIKE,
                                                FilterComp.LEFT_LIKE}),
                (byte) 0, 3);
        qp.addQueryItem(qi);
        qi = createQueryItem("cpmc",
                new FilterComp(new ComboItem[] {FilterComp.BOTH_LIKE,
                                                FilterComp.EQUAL,
                                                FilterComp.LEFT_LIKE,
                                                FilterComp.RIGHT_LIKE},
                               new JTextField(30)), (byte) 0, 3);
        qp.addQueryItem(qi);

        ZCComboBox cbBgwz = new ZCComboBox(ObjectFactory.createDmMcRenderer("bgwz"));
        // The bgwz item is added only when its code list has entries; an empty entry is appended
        // after the codes.
        if (cbBgwz.getItemCount() > 0) {
            cbBgwz.addItem("");
            qi = createQueryItem("bgwz", cbBgwz, (byte) 0);
            qp.addQueryItem(qi);
        }

        //ycwxsycs-sycsAfterZjwx＜mcsycs？
        if (findColumn("ycwxsycs") >= 0 && !isHideColumn("ycwxsycs")) {
            qi = createCompareQueryItem("\u9700\u7ef4\u4fee\u7684\u6a21\u5177", "ycwxsycs",
                                        "sycsAfterZjwx", "mcsycs");
            qp.addQueryItem(qi);
        }
        //yxsycs-ljsycs＜mcsycs？
        if (findColumn("yxsycs") >= 0 && !isHideColumn("yxsycs")) {
            qi = createCompareQueryItem("\u9700\u62a5\u5e9f\u7684\u6a21\u5177", "yxsycs",
                                        "ljsycs", "mcsycs");
            qp.addQueryItem(qi);
        }

        // Storage-location items use type 4 and width 3 and need no component of their own.
        if (findColumn("dqcfkw") >= 0 && !isHideColumn("dqcfkw")) {
            qi = createQueryItem("dqcfkw", null, (byte) 4, 3);
            qp.addQueryItem(qi);
        }
        if (findColumn("zjcfkw") >= 0 && !isHideColumn("zjcfkw")) {
            qi = createQueryItem("zjcfkw", null, (byte) 4, 3);
            qp.addQueryItem(qi);
        }

        if (wzlb != null) {
            // All special fields share one item that allows every filter operation and spans three
            // grid columns.
            ComboItem[] otherFields = getSpcecialFields(wzlb);
            if (otherFields != null && otherFields.length > 0) {
                qi = new QueryItem(otherFields,
                                       new FilterComp(FilterComp.ALL_OPERATIONS));
                qi.setGridWidth(3);
                qp.addQueryItem(qi);
            }
        }

        qi = createQueryItem("creation_date", ObjectFactory.getDefaultRangeTime(), (byte) 3, 3);
        qp.addQueryItem(qi);

        qi = createQueryItem("last_update_date", ObjectFactory.getDefaultRangeTime(), (byte) 3, 3);
        qp.addQueryItem(qi);

        return qp;
    }

    // Builds a query item whose text is the raw expression fieldA-fieldB<fieldC; for example,
    // ycwxsycs, sycsAfterZjwx and mcsycs give "ycwxsycs-sycsAfterZjwx<mcsycs". A yellow, opaque
    // label shows the same formula using the column captions. The ExtraCondition2 reports
    // containsField as true, returns the field argument unchanged from getExtra(field, value) and
    // gives an empty filter description.
    QueryItem createCompareQueryItem(String description, String fieldA, String fieldB, String fieldC) {
        JLabel tip = new JLabel(new StringBuilder("\u5373 \u201c").append(getString(fieldA))
            .append("\u201d\uff0d\u201c").append(getString(fieldB))
            .append("\u201d\uff1c\u201c").append(getString(fieldC)).append("\u201d")
            .toString());
        tip.setBackground(Color.yellow);
        tip.setOpaque(true);
        QueryItem qi = new QueryItem(description, tip,
                                     new StringBuilder(fieldA).append("-").append(fieldB)
                                     .append("<").append(fieldC).toString(),
                                     3, 1, (byte) 8);
        qi.setExtra(new ExtraCondition2() {

            public boolean containsField() {
                return true;
            }
            public String getExtra(String value) {
                return null;
            }
            public String getFilterDiscription(String field, String value) {
                return "";
            }
            public String getExtra(String field, String value) {
                return field;
            }
        });
        return qi;
    }



    // Add and modify dialog. Inputs are registered in eph under field names: jbInit lays them out
    // and registers them, init fills them from a row map, getNewData reads them back, and save
    // validates and sends. In modify mode cpbh and wzlb are disabled, so the key and the category
    // cannot change.
    class IUPane extends EditPaneRoot implements ItemListener {
        /**
         * Its items come from getInputableMaterialTypes; the selection is put into the saved data
         * only in add mode.
         */
        private final JComboBox cbWzlb = new ZCComboBox(ClientUtil.getInputableMaterialTypes());
        private final JTextField txtCpbh = new LimitedField(21, 20);
        private final JTextField txtCode = new LimitedField(21, 20);
        /**
         * Kept as a field so getNewData can default it to "1" even when the jzl column is not laid
         * out.
         */
        private final ZCDoubleTextField txtJzl = ObjectFactory.createSlTextField();

        private JTabbedPane inputPanes = null;
        private final EditPaneHelper eph;
        /**
         * Names of the special-property inputs now registered in eph. The list is created only in
         * the tabbed layout, the same place the item listener that uses it is added.
         */
        private List<String> specialFields = null;

        IUPane(boolean toAdd) {
            super(toAdd);
            eph = new EditPaneHelper(CpxxPane.this);
            specialFields = null;
            if (!toAdd) {
                txtCpbh.setEnabled(false);
                cbWzlb.setEnabled(false);
            }
        }

        /**
         * The wzlb is selected before the other fields are shown. If the item listener is already
         * registered, that selection fires itemStateChanged, which registers the special inputs,
         * so showFieldsValue can fill them as well.
         */
        protected void init(Object newData) {
            super.init(newData);
            Map old = (Map) newData;
            cbWzlb.setSelectedItem(old.get("wzlb"));
            eph.showFieldsValue(old);
        }

        /**
         * In add mode an empty jzl becomes "1". Every registered input is read into nw. Add mode
         * adds the wzlb from the combo, while modify mode drops entries equal to the original row
         * (param), leaving only changed fields. last_update_date is always set to now, so save
         * removes it before testing whether anything changed.
         */
        protected Object getNewData() {
            Map nw = new HashMap();

            if (toAdd && "".equals(txtJzl.getText())) {
                txtJzl.setText("1");
            }

            eph.fetchFieldsValue(nw);
            if (toAdd) {
                nw.put("wzlb", cbWzlb.getSelectedItem());
            } else {
                ClientUtil.removeEqualEntries(nw, (Map) param);
            }

            String now = new SimpleDateFormat(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT).format(new Date());
            nw.put("last_update_date", now);
            return nw;
        }

        /**
         * When the config cpxx_input_tysx is "1", the common fields go into a separate panel shown
         * as the first tab, and the second tab holds the special fields. Otherwise everything goes
         * straight into fp and no tab is made. Most optional inputs are added only when findColumn
         * finds their column, so the form follows the configured columns.
         */
        protected JPanel jbInit(final AbstractButton cmdSave) {
            ZCFixPanel fp = new ZCFixPanel();

            if (toAdd) {
                fp.addComToModel(new JLabel(CpxxPane.this.getString("wzlb")));
                fp.addComToModel(cbWzlb, 3, false);
                fp.newLine();
            }

            ZCFixPanel bp;
            if ("1".equals(ClientUtil.getConfig("cpxx_input_tysx"))) {
                bp = new ZCFixPanel();
            } else {
                bp = fp;
            }

            // cpbh, code and cpmc are added while ignoreHiddedField is false; the flag is set back
            // to true before zjm and the inputs after it.
            eph.ignoreHiddedField = false;
            eph.addFieldInput(bp, KEY, txtCpbh, 1, true);
            if (CpxxPane.this.findColumn("erp_id") >= 0 && !CpxxPane.this.isHideColumn("erp_id")) {
                eph.addFieldInput(bp, "erp_id", new LimitedField(20, 50));
            }
            bp.newLine();

            eph.addFieldInput(bp, "code", txtCode, 1, true);
            bp.newLine();

            JTextField txtCpmc = new JTextField(10);
            eph.addFieldInput(bp, "cpmc", txtCpmc, 3, true);
            bp.newLine();

            eph.ignoreHiddedField = true;
            JTextField txtZjm = new LimitedField(10, 10);
            eph.addFieldInput(bp, "zjm", txtZjm);

            // Links cpmc to zjm, so zjm can be filled when cpmc loses focus.
            ClientUtil.autoSetZjmAfterFocusLost(txtCpmc, txtZjm);

            eph.addFieldInput(bp, "cpgg1", new LimitedField(20, 60), 1, true);
            bp.newLine();
            JTextField color = new LimitedField(10, 60);
            eph.addFieldInput(bp, "color", color);
            if (CpxxPane.this.findColumn("StackRule") >= 0) {
                JComboBox cb = new ZCComboBox(ObjectFactory.createStackRuleRenderer());
                eph.addFieldInput(bp, "StackRule", cb, 1, false);
                bp.newLine();
            }
            // A line break is added only when addFieldInput returned a component for cpgg2.
            if (eph.addFieldInput(bp, "cpgg2", new LimitedField(12, 60)) != null) {
               bp.newLine();
            }
            if (CpxxPane.this.findColumn("txm") > 0) {
                eph.addFieldInput(bp, "txm", ObjectFactory.createBarcodeInput());
            }

            bp.newLine();
            eph.addFieldInput(bp, "jldw", ObjectFactory.createSelection(CpxxPane.this.getString("jldw")), 1, false);
            if (CpxxPane.this.findColumn("dz") >= 0) {
                eph.addFieldInput(bp, "dz", new ZCDoubleTextField());
            }
            bp.newLine();
            // If jzl has no column, the add form still registers the input without showing it, so
            // the default value is sent. The minimum of 1 and the initial "1" apply in both cases.
            if (CpxxPane.this.findColumn("jzl") >= 0) {
                eph.addFieldInput(bp, "jzl", txtJzl);
            } else if (toAdd) {
                eph.putFieldInput("jzl", txtJzl);
            }
            txtJzl.setMin(1D);
            txtJzl.setText(Integer.toString(1));
            // tpxl works the same way, but the initial "1" is set only in the unshown add case.
            JTextField txtTpxl = ObjectFactory.createSlTextField();
            if (CpxxPane.this.findColumn("tpxl") >= 0) {
                eph.addFieldInput(bp, "tpxl", txtTpxl);
            } else if (toAdd) { //初始化托盘数量
                eph.putFieldInput("tpxl", txtTpxl);
                txtTpxl.setText(Integer.toString(1));
            }

            bp.newLine();
            if (CpxxPane.this.findColumn("yxq") >= 0) {
                eph.addFieldInput(bp, "yxq", new LimitedField(10, 10), 1, false);
            }
            if (CpxxPane.this.findColumn("yhzq") >= 0) {
                // Accepts 0 to 999 and starts at 30.
                JTextField txtYhzq = new ZCIntTextField(0L, 999L, 3);
                txtYhzq.setText(Integer.toString(30));
                eph.addFieldInput(bp, "yhzq", txtYhzq, 1, false);
            }

            bp.newLine();
            if (CpxxPane.this.findColumn("xilieh") >= 0) {
                eph.addFieldInput(bp, "xilieh", new LimitedField(50));
            }
            if (CpxxPane.this.findColumn("drug_qc_expiry") >= 0) {
                eph.addFieldInput(bp, "drug_qc_expiry", ObjectFactory.createExpiryDate());
            }

            bp.newLine();
            if (CpxxPane.this.findColumn("cd") >= 0) {
                eph.addFieldInput(bp, "cd", new ZCIntTextField(10L, 999999L));
            }
            if (CpxxPane.this.findColumn("gd") >= 0) {
                eph.addFieldInput(bp, "gd", new ZCIntTextField(10L, 999999L));
            }
            if (CpxxPane.this.findColumn("tiji") >= 0) {
                eph.addFieldInput(bp, "tiji", new ZCDoubleTextField(0.000001, 999999999999D, 6, 12));
            }

            bp.newLine();
            // Kept in scope so the hsshj block can link the price fields to it. The read-only
            // wsshj field is added only when shlv exists and is driven by autoConvertPrice from
            // hsshj and shlv.
            JTextField txtShlv = null;
            if (CpxxPane.this.findColumn("shlv") >= 0) {
               txtShlv = ObjectFactory.createTaxRateField();
               eph.addFieldInput(bp, "shlv", txtShlv, 1, false);
            }
            if (CpxxPane.this.findColumn("jhj") >= 0) {
               eph.addFieldInput(bp, "jhj", ObjectFactory.createDjTextField());
            }

            bp.newLine();
            if (CpxxPane.this.findColumn("hsshj") >= 0) {
                JTextField txtHsj = ObjectFactory.createDjTextField();
                eph.addFieldInput(bp, "hsshj", txtHsj);
                if (txtShlv != null) {
                    JTextField txtWsj = ObjectFactory.createDjTextField();
                    txtWsj.setEditable(false);
                    eph.addFieldInput(bp, "wsshj", txtWsj);

                    ClientUtil.autoConvertPrice(true, txtWsj, txtHsj, txtShlv);
                }
            }

            bp.newLine();
            if (CpxxPane.this.findColumn("mcsycs") >= 0) {
                eph.addFieldInput(bp, "mcsycs", new ZCIntTextField());
            }
            if (CpxxPane.this.findColumn("ycwxsycs") >= 0) {
                eph.addFieldInput(bp, "ycwxsycs", new ZCIntTextField());
            }
            bp.newLine();
            if (CpxxPane.this.findColumn("yxsycs") >= 0) {
                eph.addFieldInput(bp, "yxsycs", new ZCIntTextField());
            }
            bp.newLine();

            if (CpxxPane.this.findColumn("banci") >= 0) {
                eph.addFieldInput(bp, "banci", new LimitedField(20));
            }
            if (CpxxPane.this.findColumn("GMP_expiry_date") >= 0) {
                eph.addFieldInput(bp, "GMP_expiry_date", ObjectFactory.createExpiryDate());
            }

            bp.newLine();
            if (CpxxPane.this.findColumn("pro_login_no") >= 0) {
                // These two inputs go into fp rather than bp, so in the tabbed layout they sit in
                // the outer panel instead of the first tab.
                eph.addFieldInput(fp, "pro_login_no", new LimitedField(10, 20), 1, true);
            }
            if (CpxxPane.this.findColumn("pro_expiry") >= 0) {
                eph.addFieldInput(fp, "pro_expiry", ObjectFactory.createExpiryDate(), 1, true);
            }

            bp.newLine();
            if (CpxxPane.this.findColumn("cpth") >= 0) {
                eph.addFieldInput(bp, "cpth", new LimitedField(50, 100), 1, true);
            }
            bp.newLine();
            if (CpxxPane.this.findColumn("pinzhbh") >= 0) {
                eph.addFieldInput(bp, "pinzhbh", new LimitedField(50), 1, true);
            }
            bp.newLine();
            if (CpxxPane.this.findColumn("djzq") >= 0) {
                eph.addFieldInput(bp, "djzq", new ZCIntTextField(9L, 9999L));
            }
            bp.newLine();
            if (CpxxPane.this.findColumn("syyzrq") >= 0) {
                eph.addFieldInput(bp, "syyzrq", new ZCDateTextField());
            }
            if (CpxxPane.this.findColumn("sqdh") >= 0) {
                eph.addFieldInput(bp, "sqdh", new LimitedField(20));
            }
            bp.newLine();
            if (CpxxPane.this.findColumn("jxqTqYjts") >= 0) {
                eph.addFieldInput(bp, "jxqTqYjts", new ZCIntTextField(5));
            }
            bp.newLine();
            if (CpxxPane.this.findColumn("jxh") >= 0) {
                eph.addFieldInput(bp, "jxh",
                                  ObjectFactory.createDmMcComboBox("cpxx.jxh"),
                                  3, false);
                bp.newLine();

            }

            bp.newLine();
            if (CpxxPane.this.findColumn("scdw") >= 0) {
                eph.addFieldInput(bp, "scdw", new LimitedField(60),
                                  3, true);
                bp.newLine();
            }
            eph.addFieldInput(bp, "bz",ObjectFactory.createBzField(),
                              3, true);
            bp.newLine();
            if (CpxxPane.this.findColumn("cfkwFqsx") >= 0 && !CpxxPane.this.isHideColumn("cfkwFqsx")) {
               eph.addFieldInput(bp, "cfkwFqsx", ObjectFactory.createDmMcComboBox("KWJBXX.WZLB"), 1, false);
               bp.newLine();
            }
            if (CpxxPane.this.findColumn("b") >= 0) {
                CpxxPane.this.isHideColumn("zjcfkw");
            }
            if (CpxxPane.this.findColumn("dfkw") >= 0) {
                CpxxPane.this.isHideColumn("dfkw");
            }
            // A plain text field; a KwxzPane built with this field, "0" and "xnkw=1" is attached
            // to it as a mouse listener.
            if (CpxxPane.this.findColumn("blpCfkw") >= 0 && !CpxxPane.this.isHideColumn("blpCfkw")) {
               JTextField kwbh = new JTextField(12);
               kwbh.addMouseListener(new KwxzPane(kwbh, "0", "xnkw=1"));
               eph.addFieldInput(bp, "blpCfkw", kwbh, 1, false);
               bp.newLine();
           }
            bp.newLine();

            // A visible flag column gets a laid-out input, while a hidden one is only registered,
            // so its value is still loaded and sent.
            if (CpxxPane.this.findColumn("flagLpxx") >= 0) {
                bp.newLine();
                JComboBox cb = ObjectFactory.createDmMcComboBox("cpxx.flagLpxx");
                if (!CpxxPane.this.isHideColumn("flagLpxx")) {
                    eph.addFieldInput(bp, "flagLpxx", cb, 1, false);
                }else {
                    eph.putFieldInput("flagLpxx", cb);
                }
            }
            if (CpxxPane.this.findColumn("flagSfmj") >= 0) {
                JComboBox cb = ObjectFactory.createDmMcComboBox("cpxx.flagSfmj");
                if (!CpxxPane.this.isHideColumn("flagSfmj")) {
                    eph.addFieldInput(bp, "flagSfmj", cb, 1, false);
                }else {
                    eph.putFieldInput("flagSfmj", cb);
                }
            }

            bp.newLine();
            // The creation date starts at the current time in the long date format.
            ZCDateTextField txtJdrq = new ZCDateTextField(new SimpleDateFormat(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT));
            txtJdrq.setDate(new Date());
            eph.addFieldInput(bp, "creation_date", txtJdrq, 1, true);

            // The tabbed layout starts its second tab with empty glue until a category is chosen.
            // The combo is cleared to index -1 before the listener is added, so the first real
            // choice fires a SELECTED event. A bound pane then selects its own wzlb, which fills
            // the tab at once, and locks the combo.
            if (fp != bp) {
                inputPanes = new JTabbedPane();
                specialFields = new LinkedList<String>();

                inputPanes.addTab("\u57fa\u672c\u5c5e\u6027", bp.getSubPane());
                inputPanes.addTab("\u7279\u6709\u5c5e\u6027", Box.createGlue());
                fp.addComToModel(inputPanes, 4, 1, 1);

                cbWzlb.setSelectedIndex(-1);
                cbWzlb.addItemListener(this);

                if (CpxxPane.this.wzlb != null) {
                    cbWzlb.setSelectedItem(CpxxPane.this.wzlb);
                    cbWzlb.setEnabled(false); //设置默认的物资类别，防止用户修改物资类别
                }
            }

            // Groups cpbh and cpmc with the save button, and the category combo too in add mode.
            TextFieldGroup tfg = new TextFieldGroup(new JComponent[] {txtCpbh, txtCpmc}, cmdSave);
            if (toAdd) {
                tfg.addInput(cbWzlb);
            }

            return fp.getSubPane();
        }

        /**
         * Called after a successful insert: the cpbh text is selected and focused so the next
         * record can be typed, while the other inputs keep their values.
         */
        protected void clear() {
            txtCpbh.selectAll();
            txtCpbh.requestFocus();
        }

        /**
         * Rejects a jzl of zero or less, such as "0" or "-1", after parsing it as a double. Modify
         * sends only the changed fields, possibly for several rows; add checks for a duplicate
         * cpbh first.
         */
        public boolean save(AbstractButton cmdSave) {
            Map<String, String> d = (Map) getNewData();

            String jzl = d.get("jzl");
            if (jzl!= null && jzl.length() > 0) {
               if (Double.parseDouble(jzl) <= 0) {
                   ZCFixPanel.showMessageDialog(this, new StringBuilder(String.valueOf(CpxxPane.this.getString("jzl"))).append(" \u5fc5\u987b\u5927\u4e8e 0").toString(), JOptionPane.ERROR_MESSAGE);
                   return false;
               }
            }
            ObjectFromServlet ofs = null;
            if (!toAdd) {
                // The timestamp is set aside so an edit with no real changes leaves d empty and
                // returns at once; it is put back for each row below.
                String lastUpdateDate = d.remove("last_update_date");
                if (d.isEmpty()) {
                    return true;
                }
                int[] updatedRows = CpxxPane.this.getSelectedRows();

                String msg = "\u4f60\u9009\u4e2d\u4e86\u591a\u884c\u8bb0\u5f55\uff0c\u662f\u5426\u6279\u91cf\u4fee\u6539\u8fd9\u4e9b\u8bb0\u5f55\uff1f";
                // With several changed fields the message gives their count; with one, it names
                // that field's caption.
                if (d.size() > 1) {
                    System.out.println();
                    msg += "\n\u4fee\u6539\u7684\u5185\u5bb9\u4ec5\u4e3a\u60a8\u53d8\u66f4\u8fc7\u7684\u90e8\u5206\uff0c\u4fee\u6539\u7684\u5b57\u6bb5\u4e2a\u6570\u4e3a " + d.size();

                } else {
                    Iterator<String> it = d.keySet().iterator();
                    msg += "\n\u4fee\u6539\u7684\u680f\u76ee\u4e3a " + CpxxPane.this.getString(it.next());
                    if (it.hasNext()) {
                        msg += "\u548c" + CpxxPane.this.getString(it.next());
                    }
                }

                msg += "\n\u5982\u679c\u9009\u62e9 \u5426 \uff0c\u5219\u53ea\u4fee\u6539\u9996\u4e2a\u9009\u4e2d\u7684\u8bb0\u5f55";
                // The prompt appears only when more than one row is selected; answering no narrows
                // the update to getSelectedRow().
                if (updatedRows.length > 1 && !ZCFixPanel.isSure(this, msg)) {
                   updatedRows = new int[]{CpxxPane.this.getSelectedRow()};
                }

                // From the last row to the first, d gets each row's own cpbh, so the same changed
                // fields are sent under operation 2 for every row. Each success updates that table
                // row, and the first failure stops the loop.
                for (int i = updatedRows.length - 1; i >= 0; i--) {
                    int row = updatedRows[i];
                    d.put(KEY, (String) CpxxPane.this.getValueAt(row, KEY));
                    d.put("last_update_date", lastUpdateDate);

                    ofs = CpxxPane.this.commitRequest(2,
                                        new Object[] {d, KEY, CpxxPane.this.getTableList()});
                    if (SecureAccesser.isSuccess(ofs, this)) {
                         MainPaneHelper.updateRow(CpxxPane.this, d, row);
                    } else {
                        break;
                    }
                }
            } else {
                // The duplicate check runs "SELECT 2 FROM <tableList> WHERE cpbh=?"; any hit shows
                // a message, refocuses cpbh and keeps the dialog open.
                String chkSql = new StringBuilder("SELECT 2 FROM ").append(CpxxPane.this.tableList)
                    .append(" WHERE ").append(KEY).append("=?").toString();
                boolean exists = ClientUtil.checkHasAnyRecord(chkSql, new Object[] {d.
                    get(KEY)});
                if (exists) {
                    ZCFixPanel.showMessageDialog(this,
                                                 new StringBuilder("\u8868\u4e2d\u5df2\u5b58\u5728\u76f8\u540c ").append(
                                                     CpxxPane.this.getString(KEY)).append(
                                                     " \u7684\u8bb0\u5f55").toString());
                    txtCpbh.requestFocusInWindow();
                    return false;
                }

                ofs = CpxxPane.this.commitRequest(1, new Object[] {d, KEY, CpxxPane.this.getTableList()});
                if (SecureAccesser.isSuccess(ofs, this)) {
                    // The value returned by the server replaces cpbh in d before the row is added,
                    // so the table shows the key the server stored.
                    d.put(KEY, (String) ofs.getReturnedValue());
                    CpxxPane.this.addRow(MainPaneHelper.toTableRow(CpxxPane.this, d));
                    clear();
                }
            }
            // Modify returns the last request's success. Add always returns false, even after a
            // successful insert, where the form has already been cleared for the next entry.
            if (!toAdd) {
                if (ofs.isSuccess()) {
                    return true;
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }

        /**
         * Deselect events are ignored. The earlier category's special inputs are unregistered by
         * mapping their names to null, so they are no longer read. Then the new category's rows
         * from specialPropertyFields are read in orderIndex order, and each caption, dataType,
         * validValue and fieldName becomes a label plus an input registered under fieldName.
         */
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }

            if (specialFields.size() > 0) {
                for (String field : specialFields) {
                    eph.putFieldInput(field, null);
                }
                specialFields.clear();
            }

            String wzlb = (String) e.getItem();
            String sql = "SELECT fieldCaption,dataType,validValue,fieldName FROM specialPropertyFields WHERE wzlb=? ORDER BY orderIndex";
            Vector<List> fields = ClientUtil.getSqlResult(sql, new Object[] {wzlb});
            ZCFixPanel sp = new ZCFixPanel();

            for (List<String> row : fields) {
                sp.addComToModel(new JLabel(row.get(0)));
                Component input = createInput(row.get(1).toUpperCase(), row.get(2));
                sp.addComToModel(input, true);

                String field = row.get(3);
                specialFields.add(field);
                eph.putFieldInput(field, input);

                // The break depends on the panel's component count modulo 4; if each label and
                // each input adds one component, a new line starts after every second field,
                // giving two pairs per row.
                if (sp.getSubPane().getComponentCount() % 4 == 0) {
                    sp.newLine();
                }
            }

            // Tab 1 is the special-property tab created in jbInit; its content is replaced on
            // every category change.
            inputPanes.setComponentAt(1, sp.getSubPane());
        }

        /**
         * 创建文本框
         * @param dataType String
         * @param validValue String
         * @return JComponent 文本框组件
         */
        private Component createInput(String dataType, String validValue) {
            // A validValue containing a comma always gives a combo box, whatever the type; "A,
            // B,C" gives the items A, B and C, trimmed. Otherwise the upper-cased dataType is
            // searched for NUM, INT and DATE in that order, and anything else becomes a text
            // field. indexLength is the position after the last '(', or 0 when there is none.
            Component input = null;
            int indexLength = dataType.lastIndexOf('(') + 1;

            if (validValue.indexOf(',') >= 0) {
                JComboBox cbInput = new JComboBox();
                StringTokenizer st = new StringTokenizer(validValue, ",");
                while (st.hasMoreTokens()) {
                    String item = st.nextToken().trim();
                    cbInput.addItem(item);
                }
                return cbInput;
            }

            // For "NUMBER(10,2)", indexLength is 7 and the comma is at 9, so the scale is
            // substring(10, 11), which is "2". "NUMBER(10)" has no comma after '(' and gets scale
            // 0.
            if (dataType.indexOf("NUM") >= 0) {
                ZCDoubleTextField txtInput = new ZCDoubleTextField();
                // The default lower bound is -Float.MAX_VALUE, the most negative float, so
                // unless validValue sets a minimum, any value fits.
                txtInput.setMin(-Float.MAX_VALUE);

                int indexScaleStart = dataType.indexOf(',', indexLength) + 1;
                if (indexScaleStart > 0) {
                    String scale = dataType.substring(indexScaleStart,
                        dataType.length() - 1);
                    txtInput.setScale(Integer.parseInt(scale));
                } else {
                    txtInput.setScale(0);
                }

                //实现 "~" 分隔的最小值和最大值
                int indexSepOfMinAndMax = validValue.indexOf('~');
                // With "0~100" the minimum is 0 and the maximum 100; "~100" sets only the maximum
                // and "5~" only the minimum. A bound that fails to parse leaves the bound already
                // set.
                if (indexSepOfMinAndMax >= 0) {
                    if (indexSepOfMinAndMax > 0) {
                        try {
                            txtInput.setMin(ClientUtil.doubleValue(validValue.substring(0, indexSepOfMinAndMax)));
                        } catch (Exception ex) {
                        }
                    }
                    if (indexSepOfMinAndMax < validValue.length() - 1) {
                        try {
                            txtInput.setMax(ClientUtil.doubleValue(validValue.substring(indexSepOfMinAndMax +
                                1)));
                        } catch (Exception ex) {
                        }
                    }
                }
                input = txtInput;
            } else if (dataType.indexOf("INT") >= 0) {
                // Integers take the same min~max rule, parsed with Long.parseLong, and have no
                // scale.
                ZCIntTextField txtInput = new ZCIntTextField();

                //实现 "~" 分隔的最小值和最大值
                int indexSepOfMinAndMax = validValue.indexOf('~');
                if (indexSepOfMinAndMax >= 0) {
                    if (indexSepOfMinAndMax > 0) {
                        try {
                            txtInput.setMin(Long.parseLong(validValue.substring(0, indexSepOfMinAndMax)));
                        } catch (Exception ex) {
                        }
                    }
                    if (indexSepOfMinAndMax < validValue.length() - 1) {
                        try {
                            txtInput.setMax(Long.parseLong(validValue.substring(indexSepOfMinAndMax +
                                1)));
                        } catch (Exception ex) {
                        }
                    }
                }
                input = txtInput;
            } else if (dataType.indexOf("DATE") >= 0) {
                ZCDateTextField txtInput = new ZCDateTextField();
                // A non-empty validValue is used as the date pattern.
                if (validValue.length() > 0) {
                    txtInput.setDatePattern(validValue);
                }
                input = txtInput;
            } else {
                JTextField txtInput = new JTextField(12);
                // For "VARCHAR(20)", indexLength is 8 and substring(8, 10) is "20", so the
                // document takes at most 20 characters. Without a '(' no limit is set.
                if (indexLength > 0) {
                    String len = dataType.substring(indexLength,
                        dataType.length() -
                        1);
                    txtInput.setDocument(new LimitedSizeDocument(Integer.parseInt(len)));
                }
                input = txtInput;
            }
            return input;
        }
    }







    /**
     * 给其它方法添加用户自定义功能
     * @return Action[] 用户自定义功能
     */
    protected Action[] getOtherCommands() {
        // With no moduleID no extra commands are returned. Each action calls the pane method of
        // the given name, each of which takes a ZCAction. Every action except importFromERP starts
        // disabled.
        if (ClientUtil.isNull(moduleID)) {
            return null;
        }

        Action changeWzlb = new MethodCallAction("\u6539\u5206\u7c7b(E)", this, "changeWzlb");
        changeWzlb.setEnabled(false);

        Action gcpbh = new MethodCallAction("\u6539\u7f16\u7801(G)", this, "changeCode");
        gcpbh.setEnabled(false);

        Action update = new MethodCallAction("\u540c\u6b65\u66f4\u65b0(S)", this, "cascadeUpdate");
        update.setEnabled(false);

        Action drbm = new MethodCallAction("\u4e0eERP\u6570\u636e\u540c\u6b65(I)", this, "importFromERP");

        Action showAccessories = new MethodCallAction("\u9644\u4ef6\u4fe1\u606f(J)", this, "showAccessories");
        showAccessories.setEnabled(false);

        return new Action[] {changeWzlb, gcpbh, update, drbm, showAccessories};
    }

    // Opens the code-change dialog with the selected row's cpbh as the old value.
    public void changeCode(com.solrinix.swing.ZCAction action) {
        KeyUpdatePane pane = new KeyUpdatePane();
        pane.init(getValueAtSelected(KEY));
        EditPaneRoot.showDefaultDialog(this, action.getName(), true, pane);
    }

    // The old code comes from param, which init sets, and the new code from the trimmed text
    // field. Saving rejects an unchanged code and asks for confirmation when the new code already
    // exists. Operation 31 then gets the old and new code: on success, a new code updates the
    // selected row's cpbh in place, while an existing code removes the selected row.
    class KeyUpdatePane extends EditPaneRoot {
        private final JTextField txtNew = new LimitedField(20, 20);
        private final JTextField txtOld = new JTextField(20);

        public KeyUpdatePane() {
            super(true);
        }

        protected void init(Object old) {
            super.init(old);
            txtOld.setText((String) old);
        }

        protected Object getNewData() {
            return txtNew.getText().trim();
        }

        protected JPanel jbInit(AbstractButton cmdSave) {
            ZCFixPanel fp = new ZCFixPanel();
            fp.addComToModel(new JLabel("\u65b0\u7f16\u7801"));
            fp.addComToModel(txtNew, true);
            fp.newLine();
            fp.addComToModel(new JLabel("\u65e7\u7f16\u7801"));
            fp.addComToModel(txtOld, true);
            txtOld.setEditable(false);

            new TextFieldGroup(new JComponent[] {txtOld, txtNew}, cmdSave);
            return fp.getSubPane();
        }

        public boolean save(AbstractButton cmdSave) {
            // param holds the String passed to init, the old cpbh.
            Object oldCode = param;
            Object newCode = getNewData();
            if (oldCode.equals(newCode)) {
                ZCFixPanel.showMessageDialog(this, "\u524d\u540e\u7f16\u7801\u76f8\u540c", JOptionPane.
                                             ERROR_MESSAGE);
                return false;
            }

            boolean exists = ClientUtil.checkHasAnyRecord(new StringBuilder(
                "SELECT 2 FROM ").append(CpxxPane.this.tableList)
                .append(" WHERE ").append(KEY).append("=?").toString(),
                new Object[] {newCode});
            if (exists &&
                !ZCFixPanel.isSure(this, "\u8868\u4e2d\u5df2\u5b58\u5728\u65b0\u7f16\u7801\u7684\u8bb0\u5f55\uff0c\u662f\u5426\u505a\u66ff\u6362\u64cd\u4f5c\uff1f")) {
                return false;
            }

            PurviewManager.single.getUser().getXm();
            new Date();
            new Integer(2);
            ObjectFromServlet ofs = SecureAccesser.commitRequest(CpxxPane.this.getCatalog(),
                31,
                new Object[] {oldCode, newCode});
            if (SecureAccesser.isSuccess(ofs, this)) {
                if (!exists) {
                    CpxxPane.this.setValueAtSelected(KEY, newCode);
                } else {
                    CpxxPane.this.deleteSelectedRow();
                }
            }
            return ofs.isSuccess();
        }
    }

    // Created on first use and reused; loadData reloads it for the current selection each time.
    private CpFjxxPane cfp;

    public void showAccessories(ZCAction action) {
        if (cfp == null) {
            cfp = new CpFjxxPane();
        }
        cfp.loadData(getValueAtSelected(KEY));
        ZCFixPanel.showWithDialog(this, action.getName(), false, cfp);
    }

    // For selection mode: collects the cpbh of each row whose column "0" equals "1". The scan runs
    // bottom-up, so the list is in reverse table order.
    public List<String> getCheckIDs() {
        List ret = new ArrayList();
        String id;
        for (int row = mainTableModel.getRowCount() - 1; row >= 0; row --) {
             if ("1".equals(getValueAt(row, "0"))) {
                 id = (String) getValueAt(row, "cpbh");
                 ret.add(id);
             }
        }
        return ret;
    }



    // fieldsAvailable and fieldsId are parallel arrays sharing an index. The first loop builds
    // checkboxes for the plain fields, but adds and names only those whose column exists and is
    // visible. It stops at the first id ending in jhj, index 7, and i keeps that index for the
    // second loop.
    public void cascadeUpdate(ZCAction action) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        JPanel chkFieldsPane = new JPanel();
        JPanel chkFieldsPane2 = new JPanel();

        String[] fieldsAvailable = new String[] {getString("pmh"),
            getString("cpmc"),
            getString("cpgg1"),
            getString("cpgg2"),
            getString("cpgg3"),
            getString("jldw"), getString("wzlb"),

            "(\u7a7a)\u8ba1\u5212\u4ef7",
            "\u672a\u5ba1\u6838\u51fa\u5165\u5e93\u5355\u4e0a\u660e\u7ec6\u7684\u8ba1\u5212\u4ef7",
            "\u5f53\u524d\u5e93\u5b58\u7684\u8ba1\u5212\u4ef7"};

        String[] fieldsId = new String[] {"pmh", "cpmc", "cpgg1", "cpgg2", "cpgg3", "jldw", "wzlb",
            "jhj",

            "crkd_jhj",
            "dqkc_jhj"};

        JCheckBox[] chkFields = new JCheckBox[fieldsAvailable.length];
        int i;

        for (i = 0; i < fieldsAvailable.length; i++) {
            String field = fieldsId[i];
            if (field.endsWith("jhj")) {
                break;
            }

            chkFields[i] = new JCheckBox(fieldsAvailable[i]);
            if (!isHideColumn(field) && findColumn(field) >= 0) {
                chkFields[i].setName(field);
                chkFieldsPane.add(chkFields[i]);
            }
        }

        // The three price options are offered only when the jhj column is visible.
        if (!isHideColumn("jhj")) {
            for (; i < fieldsAvailable.length; i++) {
                chkFields[i] = new JCheckBox(fieldsAvailable[i]);
                chkFields[i].setName(fieldsId[i]);
                chkFieldsPane2.add(chkFields[i]);
            }
        }

        Object[] tips = new Object[] {"\u6839\u636e\u7f16\u7801\u8bb0\u5f55\u4e0a\u7684\u6570\u636e\u540c\u6b65\u66f4\u65b0\u5982\u4e0b\u8868\uff1a",
                                      "\u5165\u5e93\u5355\u660e\u7ec6\u3001\u51fa\u5e93\u5355\u660e\u7ec6\u3001\u76d8\u70b9\u5355\u660e\u7ec6\u3001\u5f53\u524d\u5e93\u5b58",
                                      "\u4e2d\u4ee5\u4e0b\u5b57\u6bb5", chkFieldsPane, chkFieldsPane2,
                                      "\u7684\u503c\u4e3a\u9009\u5b9a\u8bb0\u5f55\u7684\u503c", "<html><font color=red>\u8bf7\u52fe\u9009\u9700\u8981\u540c\u6b65\u66f4\u65b0\u7684\u5b57\u6bb5"};

        // On confirm, the names of checked boxes are joined with '&'; checking cpmc and jldw gives
        // "cpmc&jldw&". Operation 32 then gets the row list built from the selected rows and the
        // model index of cpbh, together with that string.
        if (ZCFixPanel.isSure(this, tips)) {
            StringBuffer fieldsToUpdate = new StringBuffer();
            for (i = 0; i < fieldsAvailable.length; i++) {
                if (chkFields[i] != null && chkFields[i].isSelected()) {
                    fieldsToUpdate.append(chkFields[i].getName()).append('&');
                }
            }
            if (fieldsToUpdate.length() == 0) {
                ZCFixPanel.showMessageDialog(this, "\u60a8\u6ca1\u6709\u9009\u53d6\u4efb\u4f55\u9700\u8981\u66f4\u65b0\u7684\u5b57\u6bb5");
            } else {
                List rowsId = getRowsWithValue(getSelectedRows(),
                                               -1,
                                               getModelIndexColumn(KEY),
                                               null);
                ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(),
                    32,
                    new Object[] {rowsId, fieldsToUpdate.toString()});
                if (SecureAccesser.isSuccess(ofs, this)) {
                    ZCFixPanel.showMessageDialog(this,
                        new StringBuilder("\u6210\u529f\u66f4\u65b0\u9009\u4e2d\u7684").append(rowsId.size()).
                        append("\u884c").toString());

                }
            }
        }

        // The cursor is reset whether the dialog was confirmed or not.
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    // The monitor (range 0 to 20) pops up at once at 8 to show activity while operation 6 runs on
    // a worker thread. The cached P_WZLB property is removed so it is read again. On the event
    // thread, setting progress to the maximum closes the monitor; on success the three returned
    // counts are shown, renderers are rebuilt and data reloads through loadData.
    public void importFromERP(ZCAction action) {
        final ProgressMonitor pb = new ProgressMonitor(CpxxPane.this, "\u6b63\u5728\u540c\u6b65\u4e2d", "\u8bf7\u7a0d\u7b49....", 0, 20);
        pb.setMillisToDecideToPopup(0);
        pb.setMillisToPopup(pb.getMillisToDecideToPopup());
        pb.setProgress(8);
        Thread load = new Thread(new Runnable() {
            public void run() {
                ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_JCSJ, 6, null);
                SysPropertyImpl.remove(SysProperty.P_WZLB);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        pb.setProgress(pb.getMaximum());
                        if (SecureAccesser.isSuccess(ofs, CpxxPane.this)) {
                            Object[] result = (Object[]) ofs.getReturnedValue();
                            ZCFixPanel.showMessageDialog(mainTable,
                                new StringBuilder("\u5171\u8ba1").append(result[0]).
                                append("\u6761\u8bb0\u5f55\uff0c\u63d2\u5165").append(result[1])
                                .append("\u6761\uff0c\u66f4\u65b0").append(result[2]).
                                append("\u6761")
                                .toString());
                            initColumnRender();
                            loadData(null);
                        }
                    }
                });
            }
        });
        load.start();
    }

    private DataImportPane importPane;

    // The import pane is built once and cached. keys maps the cpbh caption to cpbh. columnFieldMap
    // maps caption to field for each visible column and for wzlb even when hidden, and leaves out
    // sfyx and cpbh.
    public void importFromExcel(ZCAction action) {
        if (importPane == null) {
            Map keys = DataImportPane.createEmptyMap();
            keys.put(getString(KEY), KEY);

            Map columnFieldMap = DataImportPane.createEmptyMap();

            TableColumn tc;
            String field;
            TableColumnModel tcm = mainTable.getColumnModel();
            for (int i = 0; i < tcm.getColumnCount(); i++) {
                tc = tcm.getColumn(i);
                field = (String) tc.getIdentifier();
                if ("sfyx" == field) {
                    continue;
                }
                if ("cpbh" == field) {
                    continue;
                } else if (!isHideColumn(field) || field == "wzlb") {
                    columnFieldMap.put(getString(field), field);
                }
            }

            importPane = new DataImportPane(this, keys, columnFieldMap, null);
        }
        ZCFixPanel.showWithDialog(this, action.getName(), false, importPane);
    }

    // Nothing is needed when an import starts.
    @Override
    public void notifyImportBegin(int cntRowsToImport) {
    }

    // The reload goes through invokeLater so it runs on the event thread whatever thread calls
    // this, and it runs whether or not the import succeeded.
    public void notifyImportEnd(boolean ok, int realRowsCountImported) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                loadData(null);
            }
        });
    }

    /**
     * 用于Excel数据导入
     */
    @Override
    public ErrLineInfo[] startImportData(String[] tableFields, List data, boolean ignoreError) {
        // Operation 30 gets the field names, the rows, the ignoreError flag as a Boolean and the
        // pane's wzlb, which is null when unbound. A failure becomes an IllegalStateException
        // carrying the server's returned value as text.
        ObjectFromServlet ofs = SecureAccesser.commitRequest(this.getCatalog(), 30,
                new Object[] { tableFields, data, (ignoreError? Boolean.TRUE: Boolean.FALSE), wzlb });
        if (!ofs.isSuccess()) {
            throw new IllegalStateException(String.valueOf(ofs.getReturnedValue()));
        }
        return (ErrLineInfo[]) ofs.getReturnedValue();
    }

    // Events still adjusting are ignored. One row passes its cpbh to the supplier pane. Several
    // rows pass their codes joined by "','", so A, B and C give "A','B','C". No selection clears
    // the supplier pane.
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {

        } else {
            int[] selectedRows = this.getSelectedRows();
            if (selectedRows.length > 0) {
                if (selectedRows.length == 1) {
                    String cpbh  = (String) this.getValueAtSelected(KEY);
                    partVendorPane.loadData(cpbh);
                } else {
                    StringBuffer ids = new StringBuffer();
                    for (int row : selectedRows) {
                        String cpbh = (String) this.getValueAt(row, KEY);
                        if (ids.length() > 0) {
                            ids.append("','");
                        }
                        ids.append(cpbh);
                    }
                    partVendorPane.loadData(ids.toString());
                }
            } else {
                partVendorPane.clearTable();
            }
        }
    }
    // Created only in getCenterContainer when the permission exists, the same place this pane is
    // registered as the selection listener that uses it.
    private LjGys partVendorPane;

    // With permission "107WLGYS" at level 1, the table sits above a supplier list in a split pane,
    // shows 20 visible rows and feeds the list through valueChanged. Otherwise the superclass
    // layout is used.
    protected Container getCenterContainer(JScrollPane tableScrollPane) {
          if (PurviewManager.single.existsPurview("107WLGYS", 1)) {
              mainTable.setVisibleRowCount(20);
              JSplitPane ret = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
              ret.setTopComponent(tableScrollPane);

              partVendorPane = new LjGys(this);
              partVendorPane.setMultiSelectionEnabled(true);
              partVendorPane.setBorder(BorderFactory.createTitledBorder("\u9009\u5b9a\u7269\u6599\u7684\u4f9b\u5e94\u5546\u6e05\u5355"));
              this.mainTable.getSelectionModel().addListSelectionListener(this);
              ret.setBottomComponent(partVendorPane);
              ret.setOneTouchExpandable(true);
              return ret;
          } else {
              return super.getCenterContainer(tableScrollPane);
          }
    }
}
