/*
 * A Swing panel that loads an .xls workbook, matches the captions in row 1 of a sheet to field
 * names, builds one String[] per non-blank data row with default values appended, and hands the
 * rows to a PartialImportTask on a background thread. open loads the workbook and enables the
 * import button. startImport reads the sheet and all settings on the event thread, then a worker
 * thread calls notifyImportBegin, startImportData and notifyImportEnd in that order. showResult
 * lists the rejected rows back on the event thread and re-enables the button. startImport honours
 * the sheet choice and row range only while their panels are visible, which the two hide methods
 * switch off.
 */
package com.usun.tools.sjdr.client;

import com.usun.tools.sjdr.data.ErrLineInfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import jxl.Sheet;
import jxl.Workbook;

/**
 * Imports rows of an Excel (.xls) worksheet: the first row of the sheet holds the column captions,
 * which are matched with the captions of keys (required columns) and columnFieldMap (optional
 * columns) to find each column's field. The rows of the chosen range go to the task's
 * startImportData as String[] aligned with the fields; rejected rows are listed.
 */
public class DataImportPane extends JPanel implements ActionListener {
    private static final long serialVersionUID = 1L;
    private final PartialImportTask task;
    private final Map keys, columnFieldMap, defaultValues;
    private final JTextField txtFile = new JTextField(30);
    private final JButton cmdChoose = new JButton("选择文件..."), cmdImport = new JButton("导入(I)");
    private final JComboBox<String> cbSheet = new JComboBox<String>();
    /**
     * Spinner values are 1-based Excel row numbers; the minimum is 2 because row 1 holds captions,
     * and 65536 is the row limit of the .xls format.
     */
    private final JSpinner spFrom = new JSpinner(new SpinnerNumberModel(2, 2, 65536, 1)),
            spTo = new JSpinner(new SpinnerNumberModel(65536, 2, 65536, 1));
    private final JCheckBox chkIgnoreError = new JCheckBox("忽略错误行，导入其余行");
    private final JLabel lblState = new JLabel(" ");
    /**
     * Each error row pairs the 1-based Excel row number with the task's message.
     */
    private final DefaultTableModel errModel = new DefaultTableModel(new Object[]{"Excel行号", "错误"}, 0);
    private final JPanel rangePane = new JPanel(new FlowLayout(FlowLayout.LEFT)),
            sheetPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
    /**
     * Null until open succeeds and again after it fails; startImport reads it without a null
     * check.
     */
    private Workbook workbook;

    /**
     * @param keys caption → field of the columns that must be present
     * @param columnFieldMap caption → field of the other importable columns
     * @param defaultValues field → value put in every row when the sheet lacks that field, or null
     */
    public DataImportPane(PartialImportTask task, Map keys, Map columnFieldMap, Map defaultValues) {
        super(new BorderLayout());
        this.task = task;
        this.keys = keys;
        this.columnFieldMap = columnFieldMap;
        this.defaultValues = defaultValues;
        JPanel top = new JPanel(new BorderLayout());
        JPanel filePane = new JPanel(new FlowLayout(FlowLayout.LEFT));
        filePane.add(new JLabel("Excel文件"));
        txtFile.setEditable(false);
        filePane.add(txtFile);
        filePane.add(cmdChoose);
        sheetPane.add(new JLabel("工作表"));
        sheetPane.add(cbSheet);
        rangePane.add(new JLabel("从第"));
        rangePane.add(spFrom);
        rangePane.add(new JLabel("行到第"));
        rangePane.add(spTo);
        rangePane.add(new JLabel("行 (第1行为列标题)"));
        JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
        options.add(sheetPane);
        options.add(rangePane);
        options.add(chkIgnoreError);
        options.add(cmdImport);
        top.add(filePane, BorderLayout.NORTH);
        top.add(options, BorderLayout.CENTER);
        top.add(lblState, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        JTable errTable = new JTable(errModel);
        errTable.setPreferredScrollableViewportSize(new java.awt.Dimension(600, 160));
        add(new JScrollPane(errTable), BorderLayout.CENTER);
        cmdChoose.addActionListener(this);
        cmdImport.addActionListener(this);
        cmdImport.setMnemonic('I');
        // Stays disabled until open reads a workbook, so the button never reaches startImport with
        // a null workbook.
        cmdImport.setEnabled(false);
    }

    /** An empty map keeping insertion order, for keys and columnFieldMap. */
    public static Map createEmptyMap() {
        return new LinkedHashMap();
    }

    /** Always imports the whole sheet; hides the row range. */
    public void 不允许选择行范围() {
        rangePane.setVisible(false);
    }

    /** Always imports the first worksheet; hides the sheet choice. */
    public void 不允许选取工作表() {
        sheetPane.setVisible(false);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cmdChoose) {
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new FileNameExtensionFilter("Excel 97-2003 (*.xls)", "xls"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                open(fc.getSelectedFile());
            }
        } else if (e.getSource() == cmdImport) {
            startImport();
        }
    }

    /** Reads the workbook f (the part after the file chooser) and enables the import. */
    public void open(File f) {
        try {
            if (workbook != null) {
                // The previous workbook is closed before it is replaced, so only one is held open
                // at a time.
                workbook.close();
            }
            workbook = Workbook.getWorkbook(f);
            txtFile.setText(f.getAbsolutePath());
            cbSheet.removeAllItems();
            for (String name : workbook.getSheetNames()) {
                cbSheet.addItem(name);
            }
            cmdImport.setEnabled(true);
            lblState.setText(" ");
        } catch (Exception ex) {
            // The old workbook is already closed at this point, so it is dropped and import is
            // disabled rather than reused.
            workbook = null;
            cmdImport.setEnabled(false);
            lblState.setText("无法读取文件: " + ex.getMessage());
        }
    }

    private void startImport() {
        // getSelectedIndex returns -1 when nothing is selected, so it is clamped to the first
        // sheet.
        Sheet sheet = workbook.getSheet(sheetPane.isVisible() ? Math.max(0, cbSheet.getSelectedIndex()) : 0);
        List<String> fields = new ArrayList<String>();
        List<Integer> columns = new ArrayList<Integer>();
        for (int c = 0; c < sheet.getColumns(); c++) {
            String caption = sheet.getCell(c, 0).getContents().trim();
            // Captions are trimmed before lookup, and a caption present in keys takes its field
            // from keys even if columnFieldMap also has it.
            Object field = keys.containsKey(caption) ? keys.get(caption) : columnFieldMap.get(caption);
            // A field already taken is skipped, so the first column mapping to it wins; fields and
            // columns grow together, so fields[i] is read from sheet column columns[i].
            if (field != null && !fields.contains(field.toString())) {
                fields.add(field.toString());
                columns.add(c);
            }
        }
        // Every field in keys must come from some column; otherwise the caption that is missing is
        // reported and nothing is imported.
        for (Object k : keys.keySet()) {
            if (!fields.contains(String.valueOf(keys.get(k)))) {
                lblState.setText("工作表第1行缺少列: " + k);
                return;
            }
        }
        List<Object> defaults = new ArrayList<Object>();
        // Defaults apply only to fields the sheet lacks and are appended after the sheet's fields,
        // so their values sit at positions columns.size() onward in each row.
        if (defaultValues != null) {
            for (Object f : defaultValues.keySet()) {
                if (!fields.contains(f.toString())) {
                    fields.add(f.toString());
                    defaults.add(defaultValues.get(f));
                }
            }
        }
        // Sheet rows are 0-based and row 0 holds captions; spinner values are converted, so "from
        // 2 to 10" reads r = 1..9, with the end capped at the last row. If from is greater than
        // to, no rows are read.
        int from = 1, to = sheet.getRows() - 1;
        if (rangePane.isVisible()) {
            from = ((Integer) spFrom.getValue()).intValue() - 1;
            to = Math.min(to, ((Integer) spTo.getValue()).intValue() - 1);
        }
        final List<String[]> rows = new ArrayList<String[]>();
        final List<Integer> excelRows = new ArrayList<Integer>();
        for (int r = from; r <= to; r++) {
            String[] row = new String[fields.size()];
            boolean empty = true;
            for (int i = 0; i < columns.size(); i++) {
                int c = columns.get(i);
                row[i] = c < sheet.getColumns() ? sheet.getCell(c, r).getContents().trim() : "";
                // A row counts as empty only when all its sheet cells are blank; defaults are not
                // considered.
                empty &= row[i].length() == 0;
            }
            if (empty) {
                // Blank rows are neither sent nor numbered, which is why excelRows is kept to map
                // list positions back to sheet rows.
                continue;
            }
            for (int i = 0; i < defaults.size(); i++) {
                Object v = defaults.get(i);
                // A null default stays null in the row; any other value is sent as its toString().
                row[columns.size() + i] = v == null ? null : v.toString();
            }
            rows.add(row);
            // Stored at the same index as the row in rows, as a 1-based Excel row number, so an
            // ErrLineInfo index can be translated back to the sheet.
            excelRows.add(r + 1);
        }
        final String[] tableFields = fields.toArray(new String[0]);
        final boolean ignoreError = chkIgnoreError.isSelected();
        errModel.setRowCount(0);
        // Disabled while the worker runs so a second import cannot start; showResult enables it
        // again.
        cmdImport.setEnabled(false);
        lblState.setText("正在导入 " + rows.size() + " 行...");
        new Thread("import") {
            public void run() {
                ErrLineInfo[] errs = null;
                String failure = null;
                task.notifyImportBegin(rows.size());
                try {
                    errs = task.startImportData(tableFields, rows, ignoreError);
                } catch (RuntimeException ex) {
                    failure = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                }
                // A null result is treated as having no rejected rows.
                if (errs == null) {
                    errs = new ErrLineInfo[0];
                }
                // Worked example: with 100 rows and 3 rejected, ignoreError gives ok with 97
                // imported; without it, the result is not ok and 0 rows are imported.
                boolean ok = failure == null && (errs.length == 0 || ignoreError);
                int imported = failure != null ? 0 : ok ? rows.size() - errs.length : 0;
                task.notifyImportEnd(ok, imported);
                showResult(errs, excelRows, failure, imported);
            }
        }.start();
    }

    private void showResult(final ErrLineInfo[] errs, final List<Integer> excelRows, final String failure, final int imported) {
        // The worker thread must not touch Swing models, so the table and label updates are posted
        // to the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (ErrLineInfo err : errs) {
                    int i = err.getLineIndex();
                    // A line index outside the sent rows shows an empty row number instead of
                    // throwing.
                    errModel.addRow(new Object[]{i >= 0 && i < excelRows.size() ? excelRows.get(i) : "", err.getMessage()});
                }
                lblState.setText(failure != null ? "导入失败: " + failure
                        : "导入完成: " + imported + " 行" + (errs.length > 0 ? "，错误 " + errs.length + " 行" : ""));
                cmdImport.setEnabled(true);
            }
        });
    }

}
