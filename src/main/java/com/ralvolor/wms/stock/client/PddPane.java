/*
 * Lists count sheets whose sftz is 0 and lets users create, import, delete, finish and print them.
 * Subclasses supply the detail pane and the loading of detail rows, so the same list and editing
 * flow serves their tables. The column order set in columns() is repeated value by value when
 * IUPane.save appends a new row, and createOnSelected reads those columns back into a Pdd for the
 * detail pane. Import, delete, finish and save each send an operation code with arguments to the
 * server, and they change the local table only when the server reports success.
 */
package com.ralvolor.wms.stock.client;

import com.usun.frame.client.LocalSetting;
import com.usun.frame.client.MethodCallAction;
import com.usun.swing.ValidPrimaryKeyDocument;
import com.ralvolor.wms.stock.data.Pdd;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.HTTPRequest;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.file.ZCFileFilter;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainDetailPane;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.tools.sreport.data.ReportPageConfig;
import com.solrinix.tools.sreport.data.ReportTableModel;
import com.solrinix.tools.sreport.print.PrintPreview;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableModel;

/**
 * 盘点单的构造&标记工作.
 */
public abstract class PddPane extends MainDetailPane {

    /**
     * Builds the list with a detail pane in non-adding mode and renderers for the flag columns.
     * The default filter starts from an empty string, gets a yhm condition from ClientUtil and
     * then has a ckmc condition appended, and rows are sorted newest rq first.
     */
    public PddPane(String tableName) {
        super(columns(), tableName, flags(), null);

        setMx(createDetailPane(false));

        this.setColumnRenderer("sftz", new ZCRenderer("√", "X"));
        this.setColumnRenderer("托盘即时回库", new ZCRenderer("需要", "不需要"));

        ClientUtil.setCkbhColumnCellRenderer(this, "ckmc");

        defaultFilter = ClientUtil.appendYhmFilter("", "yhm");
        defaultFilter = ClientUtil.appendBgckFilter(defaultFilter, "ckmc");
        orderFilter = "ORDER BY rq DESC";
    }

    /**
     * Column keys in display order; IUPane.save builds its nine-value row in exactly this order,
     * so adding, removing or moving a key here needs the same change there.
     */
    private static Object[] columns() {
        Object[] os = {
                "dh", "rq", "ckmc", "yhm", "sftz",
                "tzr", "tzsj", "托盘即时回库", "bz"
        };
        return os;
    }

    /**
     * Seven flags handed to the base constructor; only indices 0 and 2 stay false.
     */
    private static boolean[] flags() {
        boolean[] zs = new boolean[7];
        zs[1] = true;
        zs[3] = true;
        zs[4] = true;
        zs[5] = true;
        zs[6] = true;
        return zs;
    }

    @Override
    public void loadData(Object arg) {
        super.query(new QueryEvent("sftz=0"));
    }

    @Override
    protected Action[] getOtherCommands() {
        MethodCallAction a = new MethodCallAction("导入盘点数据(M)", this, "importFromExcel");
        a.setRightID(512);
        return new Action[]{ a };
    }

    public void importFromExcel(ZCAction a) {
        // Accepts xls and xlsx files and sends the chosen file with operation code 20.
        importFromFile(new ZCFileFilter(new String[] { "xls", "xlsx" }, "Excel文件"),
                20);
    }

    protected abstract DetailPane createDetailPane(boolean adding);

    protected abstract void loadPdmx(Object wh, DetailPane detail);

    @Override
    protected QueryPane getQueryPane() {
        QueryPane qp = new QueryPane();

        qp.addQueryItem(createQueryItem("dh", null, (byte) 3), 0);
        QueryItem item = createQueryItem("rq", ObjectFactory.createDateRange(), (byte) 0);
        qp.addQueryItem(item);
        qp.addQueryItem(createQueryItem("ckmc", ObjectFactory.createrkckComBox(),
                (byte) 0), 0);

        return qp;
    }

    @Override
    protected void doAdd() {
        ZCFixPanel.showWithDialog(this, getInsertTitle(), true, new IUPane());
    }

    /**
     * Shows an input dialog with a location-type combo, a file-chooser button and a free-text
     * path. Cancelling returns true; every other path returns false, including a missing file, a
     * failed request and success.
     */
    boolean importFromFile(FileFilter ff, int opr) {
        ZCFixPanel fileChoosePane = new ZCFixPanel();
        fileChoosePane.addComToModel(new JLabel("待盘点物料所在库位的类型"));
        fileChoosePane.newLine();
        JComboBox cbKwlx = ObjectFactory.createDmMcComboBox("kwjbxx.xnkw");
        fileChoosePane.addComToModel(cbKwlx);
        fileChoosePane.newLine();
        JButton cmdChoose = new ZCButton("选择盘点文件...");
        // The button walks two parents up and writes the chosen path into every JTextField among
        // that container's children, which is how it reaches the text field of the input dialog;
        // if the nesting of the dialog changes, the path will not appear there.
        cmdChoose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JButton cmdChoose = (JButton) e.getSource();
                JFileChooser chooser = new JFileChooser();
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                chooser.addChoosableFileFilter(ff);

                // The import directory comes from a per-user local setting; when it is absent, the
                // chooser keeps its own default directory.
                String defaultDir = (String) LocalSetting.getInstanceForCurrentSystemAndUser()
                        .getValue("options.import.dir");
                if (defaultDir != null) {
                    chooser.setCurrentDirectory(new File(defaultDir));
                }
                int state = chooser.showOpenDialog(cmdChoose);
                // Only an explicit cancel returns here; other states fall through to the null
                // check on the selected file.
                if (state == JFileChooser.CANCEL_OPTION) {
                    return;
                }
                File xlsFile = chooser.getSelectedFile();
                if (xlsFile != null) {
                    String path = xlsFile.getAbsolutePath();
                    Component[] components = cmdChoose.getParent().getParent().getComponents();
                    for (Component x : components) {
                        if (x instanceof JTextField) {
                            JTextField input = (JTextField) x;
                            input.setText(path);
                            input.selectAll();
                            input.requestFocus();
                        }
                    }
                }
            }
        });
        fileChoosePane.addComToModel(cmdChoose, 2);
        fileChoosePane.newLine();
        fileChoosePane.addComToModel(
                new JLabel("或直接输入文件（需要是完整路径）"), 2);
        String file = JOptionPane.showInputDialog(this, fileChoosePane.getSubPane(),
                "导入", JOptionPane.QUESTION_MESSAGE);
        // null means the input dialog was cancelled; any typed or chosen path goes on to the
        // existence check.
        if (file == null) {
            return true;
        }
        File fileObject = new File(file);
        // Directories and missing paths are rejected before any request is built.
        if (!fileObject.exists() || !fileObject.isFile()) {
            ZCFixPanel.showMessageDialog(this, "文件不存在");
            return false;
        }
        try {
            HTTPRequest req = new HTTPRequest();
            req.addItem("file", fileObject);
            // The combo's selected item is sent as kwlx alongside the file.
            req.addItem("kwlx", (String) cbKwlx.getSelectedItem());
            ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, opr, req);
            // On success the list is queried again with sftz=0, and the server's returned value is
            // shown as the message.
            if (SecureAccesser.isSuccess(ofs, this)) {
                query(new QueryEvent("sftz=0"));
                ZCFixPanel.showMessageDialog(this, ofs.getReturnedValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void doDelete() {
        if (ZCFixPanel.isSure(this, getDeleteTitle())) {
            // The selected dh and a null second slot are sent under operation code 3; the row
            // leaves the table only after the server reports success.
            Object[] os = {
                    getValueAtSelected("dh"), null
            };
            ObjectFromServlet ofs = commitRequest(3, os);
            if (SecureAccesser.isSuccess(ofs, this)) {
                deleteSelectedRow();
            }
        }
    }

    @Override
    protected void doFinish() {
        // Only rows whose sftz equals Pdd.READY can be finished; others return without a message.
        if (!getValueAtSelected("sftz").equals(Pdd.READY)) {
            return;
        }
        if (ZCFixPanel.isSure(this, "确定正确记录全部库位的盘点结果了吗？")) {
            Object[] os = {
                    getValueAtSelected("dh"), null
            };

            // After operation 5 succeeds, the row is removed locally instead of the list being
            // queried again.
            if (request(5, os)) {
                deleteSelectedRow();
            }
        }
    }

    @Override
    protected void doPrint() {
        // With no row selected, the base print of the whole list runs.
        if (this.getSelectedRow() < 0) {
            super.doPrint();
            return;
        }

        // The report body comes from the detail table held by getMx, not from the list; the
        // selected list row only supplies the heading.
        ReportTableModel rm = new ReportTableModel(getMx().getMainTable(), false);
        rm.setPageConfig(new ReportPageConfig(0, 16.0, 16.0));
        int selRow = mainTable.getSelectedRow();
        int ckmcCol = findColumn("ckmc");
        // The title uses the text of the rendered ckmc cell, so it shows what the ckmc renderer
        // set in the constructor displays rather than the raw value; the cast needs that renderer
        // to yield a JLabel.
        rm.addLabel(0, ((JLabel) mainTable.prepareRenderer(mainTable.getCellRenderer(selRow,
                ckmcCol), selRow, ckmcCol)).getText() + " 盘点单",
                rm.getReportBodyFont().deriveFont(Font.BOLD, 16f),
                new Point(0, 20), 1);
        // The date line sits below the title, at y 36 against the title's y 20.
        rm.addLabel(0, "盘点日期：" + getValueAtSelected("rq"),
                rm.getReportBodyFont(), new Point(0, 36),
                2);
        rm.autoAdjust();
        new PrintPreview(rm).show();
    }

    /**
     * The ckmc value goes into Ckdm, and 托盘即时回库 is true only for the string "1", which matches the
     * "1" or "0" that save writes into that column.
     */
    protected Pdd createOnSelected() {
        Pdd pdd = new Pdd();
        pdd.setDh((String) getValueAtSelected("dh"));
        pdd.setRq((String) getValueAtSelected("rq"));
        pdd.setCkdm((String) getValueAtSelected("ckmc"));
        pdd.setZt(getValueAtSelected("sftz"));
        pdd.托盘即时回库 = "1".equals(getValueAtSelected("托盘即时回库"));
        return pdd;
    }

    @Override
    protected Object getDetailArgument(int row) {
        return createOnSelected();
    }

    /**
     * Dialog content for a new sheet: header fields, a detail pane in adding mode, and buttons
     * that load, check, uncheck and remove detail rows.
     */
    class IUPane extends EditPaneRoot {
        private final JTextField txtDh = new JTextField(new ValidPrimaryKeyDocument(),
                null, 20);
        private final JTextField txtRq = ObjectFactory.createKprqField(PddPane.this.getTableList());
        private final JComboBox cbCkdm = ObjectFactory.createrkckComBox();
        private final JButton cmdLoad = new ZCButton(new LoadA());
        DetailPane detail = PddPane.this.createDetailPane(true);
        private final JTextField txtBz = new JTextField(50);
        private final JButton cmdSelectAll = new ZCButton("全部勾选(G)");
        private final JButton cmdDeselectAll = new ZCButton("全部弃选(X)");
        private final JButton cmdDeleteNotChecked = new ZCButton("移除未勾选行(R)");
        private final JCheckBox chk托盘即时回库 = new JCheckBox("托盘即时回库", true);

        IUPane() {
            super(true);
        }

        @Override
        protected Object getNewData() {
            Pdd nw = new Pdd();
            nw.setDh(txtDh.getText().trim());
            nw.setRq(txtRq.getText());
            nw.setCkdm((String) cbCkdm.getSelectedItem());
            nw.setBz(txtBz.getText());
            nw.托盘即时回库 = chk托盘即时回库.isSelected();
            nw.setMx(detail.constructedFromTable());
            return nw;
        }

        @Override
        protected JPanel jbInit(AbstractButton cmdSave) {
            ZCFixPanel c = new ZCFixPanel();
            c.addComToModel(new JLabel(PddPane.this.getString("dh")));
            txtDh.setColumns(10);
            c.addComToModel(txtDh, true);
            if ("0".equals(ClientUtil.getConfig("ckdj.dh.userInput"))) {
                txtDh.setEnabled(false);
            }

            c.addComToModel(new JLabel(PddPane.this.getString("rq")));
            c.addComToModel(txtRq, true);
            if ("0".equals(ClientUtil.getConfig("ckdj.rq.userInput"))) {
                txtRq.setEnabled(false);
            }

            if (!PddPane.this.isHideColumn("ckmc")) {
                c.addComToModel(new JLabel(PddPane.this.getString("ckmc")));
                c.addComToModel(cbCkdm);
            }
            c.addComToModel(chk托盘即时回库);

            c.addComToModel(new JLabel(PddPane.this.getString("bz")));
            c.addComToModel(txtBz, 6, true);

            c.newLine();
            cmdSelectAll.addActionListener(this);
            cmdDeselectAll.addActionListener(this);
            cmdDeleteNotChecked.addActionListener(this);
            boolean hasAnyRow = PddPane.this.mainTable.getRowCount() > 0;
            cmdSelectAll.setEnabled(hasAnyRow);
            cmdDeselectAll.setEnabled(hasAnyRow);
            cmdDeleteNotChecked.setEnabled(hasAnyRow);

            JPanel buttonsPane = ZCFixPanel.getButtonPane(
                    new Component[] { cmdLoad, cmdSelectAll, cmdDeselectAll, cmdDeleteNotChecked });
            c.addComToModel(buttonsPane, 10, 1, 2);
            c.newLine();
            c.addComToModel(detail, 14, 1, 1);
            new TextFieldGroup(new JComponent[]{txtRq}, cmdSave);
            return c.getSubPane();
        }

        /**
         * Keeps the dh text selected for typing the next sheet number, clears rq and empties the
         * detail rows.
         */
        protected void clear() {
            txtDh.selectAll();
            txtDh.grabFocus();
            txtRq.setText(null);
            detail.clear();
        }

        @Override
        public boolean save(AbstractButton cmdSave) {
            Pdd d = (Pdd) getNewData();
            ObjectFromServlet ofs = PddPane.this.commitRequest(1,
                    new Object[]{param, d});
            if (SecureAccesser.isSuccess(ofs, this)) {
                Vector row = new Vector();
                row.add(ofs.getReturnedValue());
                row.add(d.getRq());
                row.add(d.getCkdm());
                row.add(UserInfoData.getInstance().getYhm());
                row.add(Pdd.READY);
                row.add("");
                row.add("");
                row.add(d.托盘即时回库 ? "1" : "0");
                row.add(d.getBz());

                // The row is added and the form cleared only in add mode; the return value reports
                // the server's success either way.
                if (toAdd) {
                    clear();
                    PddPane.this.addRow(row);
                }
            }
            return ofs.isSuccess();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object trigger = e.getSource();
            if (trigger == cmdSelectAll) {
                checkAllOrNot("1");
            } else if (trigger == cmdDeselectAll) {
                checkAllOrNot("0");
            } else if (trigger == cmdDeleteNotChecked) {
                removeInvalidRows();
            } else {
                super.actionPerformed(e);
            }
        }

        /**
         * Writes "1" or "0" into the detail column that getModelIndexColumn returns for "1", and
         * sets only cells that differ, so unchanged cells are not rewritten.
         */
        private void checkAllOrNot(Object targetValue) {
            int checkColumn = detail.getModelIndexColumn("1");
            TableModel tm = detail.getMainTableModel();
            detail.getMainTable();
            for (int row = tm.getRowCount() - 1; row >= 0; row--) {
                if (!targetValue.equals(tm.getValueAt(row, checkColumn))) {
                    tm.setValueAt(targetValue, row, checkColumn);
                }
            }
        }

        private void removeInvalidRows() {
            // Ends any open cell edit first so that a checkbox just clicked is counted with its
            // new value.
            detail.getMainTable().endCellEditing();
            RWTableModel tm = detail.getMainTableModel();
            int rowCount = tm.getRowCount();
            int[] notCheckedRows = new int[rowCount];
            int i = 0;
            int checkColumn = detail.getModelIndexColumn("1");
            // Anything other than the string "1", including null, counts as unchecked. For
            // example, five rows with rows 1 and 3 checked give notCheckedRows starting 0, 2, 4
            // and i equal to 3.
            for (int row = 0; row < rowCount; row++) {
                Object chk = tm.getValueAt(row, checkColumn);
                if ("1".equals(chk)) {
                    continue;
                }

                notCheckedRows[i++] = row;
            }

            // When every row is unchecked, or the table is empty (0 equals 0), the model is
            // emptied and the row buttons are disabled.
            if (i == rowCount) {
                tm.setNumRows(0);
                if (cmdSelectAll != null) {
                    cmdSelectAll.setEnabled(false);
                    cmdDeselectAll.setEnabled(false);
                    cmdDeleteNotChecked.setEnabled(false);
                }
            } else {
                // Otherwise only the filled prefix of the index array, such as 0, 2, 4 from the
                // example above, is passed to removeRows.
                int[] tmp = new int[i];
                System.arraycopy(notCheckedRows, 0, tmp, 0, i);
                tm.removeRows(tmp);
            }
        }

        class LoadA extends ZCAction {
            LoadA() {
                super("显示库位(S)");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                PddPane.this.loadPdmx(cbCkdm.getSelectedItem(), detail);
                boolean hasAnyRow = detail.getMainTableModel().getRowCount() > 0;
                cmdSelectAll.setEnabled(hasAnyRow);
                cmdDeselectAll.setEnabled(hasAnyRow);
                cmdDeleteNotChecked.setEnabled(hasAnyRow);
            }
        }
    }
}
