/*
 * Edits a ticket model as a table whose eight columns follow TicketModel.KEYS in order. Column c
 * of each row becomes the map entry KEYS[c] when saving, and that entry fills column c when
 * opening. modelName and pageData describe the open model: newModel resets both, a successful open
 * or save sets them, and a failed call leaves them unchanged. Every stored operation goes through
 * the subclass's getAccesser, whose getErrorMessage supplies the text of each failure dialog.
 * Preview builds a TicketModel from the current rows and fills every object with its own name as
 * sample data.
 */
package com.solrinix.tools.tm.gui;

import com.solrinix.design.data.PageData;
import com.solrinix.tools.tm.ModelAccess;
import com.solrinix.tools.tm.data.TicketModel;
import com.solrinix.tools.tm.print.PrintPreview;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.DefaultCellEditor;
import javax.swing.table.DefaultTableModel;

/**
 * Ticket model designer: one row per model object (type, name, x, y, w, h, font size, bold; see
 * TicketModel), opened from and saved to the subclass's ModelAccess.
 */
public abstract class CTMDesigner extends JFrame implements ActionListener {
    private static final long serialVersionUID = 1L;
    private static final String[] HEADERS = {"类型", "名称/文字", "X", "Y", "宽", "行高", "字号", "粗体"};
    private final DefaultTableModel model = new DefaultTableModel(HEADERS, 0) {
        private static final long serialVersionUID = 1L;

        public Class<?> getColumnClass(int c) {
            // Column 7 (bold) is Boolean so it shows a check box, columns 2 to 6 are Integer so
            // they accept only numbers, and columns 0 and 1 are String. For example, c = 4 (width)
            // gives Integer.
            return c == 7 ? Boolean.class : c >= 2 ? Integer.class : String.class;
        }
    };
    private final JTable table = new JTable(model);
    private final JButton cmdNew = new JButton("新建"), cmdOpen = new JButton("打开..."), cmdSave = new JButton("保存"),
            cmdSaveAs = new JButton("另存为..."), cmdDelete = new JButton("删除模板"), cmdAdd = new JButton("增加对象"),
            cmdRemove = new JButton("删除对象"), cmdPreview = new JButton("预览");
    /**
     * A null name means the rows have not been saved under a name yet; plain Save then asks for
     * one.
     */
    private String modelName;
    private PageData pageData;

    public CTMDesigner() {
        super("票据模板设计");
        JToolBar tb = new JToolBar();
        // The null entries in this array mark where toolbar separators go.
        for (JButton b : new JButton[]{cmdNew, cmdOpen, cmdSave, cmdSaveAs, cmdDelete, null, cmdAdd, cmdRemove, null, cmdPreview}) {
            if (b == null) {
                tb.addSeparator();
            } else {
                tb.add(b);
                b.addActionListener(this);
            }
        }
        // The type column is edited through a combo box of the three type constants, so the stored
        // values match what TicketModel.paint compares against.
        table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(
                new JComboBox<String>(new String[]{TicketModel.LABEL, TicketModel.TEXT, TicketModel.COLUMN})));
        getContentPane().add(tb, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        // The frame starts with an empty, unnamed model.
        newModel();
    }

    /** Where models are listed, read, saved and deleted. */
    protected abstract ModelAccess getAccesser();

    private void newModel() {
        modelName = null;
        pageData = new PageData();
        model.setRowCount(0);
        updateTitle();
    }

    private void updateTitle() {
        setTitle("票据模板设计" + (modelName == null ? "" : " - " + modelName));
    }

    private Vector<Map<String, Object>> toObjects() {
        // A cell that is still being edited is committed first so that its value is in the table
        // model before it is read; without this, the last typed value would be missing from a save
        // or preview.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        Vector<Map<String, Object>> v = new Vector<Map<String, Object>>();
        for (int r = 0; r < model.getRowCount(); r++) {
            Map<String, Object> o = new HashMap<String, Object>();
            for (int c = 0; c < TicketModel.KEYS.length; c++) {
                // The value in column c is stored under KEYS[c]; for example, column 6 becomes
                // "fontSize". HEADERS and KEYS must therefore stay in the same order.
                o.put(TicketModel.KEYS[c], model.getValueAt(r, c));
            }
            v.add(o);
        }
        return v;
    }

    private void error(String what) {
        JOptionPane.showMessageDialog(this, what + "失败: " + getAccesser().getErrorMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
    }

    private void open() {
        Vector names = getAccesser().openTicketModelNames();
        // Per ModelAccess, null signals failure, while an empty vector only means that no models
        // exist yet.
        if (names == null) {
            error("读取模板名称");
            return;
        }
        if (names.isEmpty()) {
            JOptionPane.showMessageDialog(this, "尚未定义模板");
            return;
        }
        // The names are offered as a choice list with the first one preselected; Cancel returns
        // null.
        Object name = JOptionPane.showInputDialog(this, "模板名称", "打开模板", JOptionPane.QUESTION_MESSAGE, null,
                names.toArray(), names.get(0));
        if (name == null) {
            return;
        }
        Vector data = getAccesser().openTicketModel(name.toString());
        if (data == null) {
            error("打开模板");
            return;
        }
        modelName = name.toString();
        // A first element that is not PageData, such as null for a model stored without one, is
        // replaced by a fresh PageData, so pageData is never null when saving.
        pageData = data.get(0) instanceof PageData ? (PageData) data.get(0) : new PageData();
        model.setRowCount(0);
        // Element 1 must be a Vector of maps; a key missing from a map leaves its cell null.
        for (Object one : (Vector) data.get(1)) {
            Map o = (Map) one;
            Object[] row = new Object[TicketModel.KEYS.length];
            for (int c = 0; c < row.length; c++) {
                row[c] = o.get(TicketModel.KEYS[c]);
            }
            model.addRow(row);
        }
        updateTitle();
    }

    private void save(boolean askName) {
        String name = modelName;
        // Save As always prompts for a name, prefilled with the current one; plain Save prompts
        // only when the model has no name yet.
        if (askName || name == null) {
            name = JOptionPane.showInputDialog(this, "模板名称", modelName);
            if (name == null || name.trim().length() == 0) {
                return;
            }
            name = name.trim();
        }
        if (getAccesser().saveTicketModel(name, toObjects(), pageData)) {
            // The new name is adopted only after a successful save, so a failed Save As keeps the
            // old name and title.
            modelName = name;
            updateTitle();
            JOptionPane.showMessageDialog(this, "已保存");
        } else {
            error("保存模板");
        }
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == cmdNew) {
            newModel();
        } else if (src == cmdOpen) {
            open();
        } else if (src == cmdSave || src == cmdSaveAs) {
            save(src == cmdSaveAs);
        } else if (src == cmdDelete) {
            // Delete does nothing while the model is unnamed, and it asks for confirmation first.
            if (modelName != null && JOptionPane.showConfirmDialog(this, "删除模板 " + modelName + "?", getTitle(),
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                if (getAccesser().deleteTicketModel(modelName)) {
                    // After a successful delete the editor resets to a new empty model, because
                    // the rows no longer belong to a stored model.
                    newModel();
                } else {
                    error("删除模板");
                }
            }
        } else if (src == cmdAdd) {
            // New rows are placed 20 apart starting at 10: adding a third row after two existing
            // rows gives y = 2 * 20 + 10 = 50.
            int y = model.getRowCount() * 20 + 10;
            model.addRow(new Object[]{TicketModel.TEXT, "", 10, y, 120, 16, 10, Boolean.FALSE});
        } else if (src == cmdRemove) {
            int[] rows = table.getSelectedRows();
            // Rows are removed from the highest index downward so that each removal does not shift
            // the rows still to be removed; selected rows {1, 3} remove 3 first, then 1.
            for (int i = rows.length - 1; i >= 0; i--) {
                model.removeRow(rows[i]);
            }
        } else if (src == cmdPreview) {
            // The preview data uses the same {page data, object list} layout that the TicketModel
            // constructor reads.
            Vector<Object> data = new Vector<Object>();
            data.add(pageData);
            Vector<Map<String, Object>> objects = toObjects();
            data.add(objects);
            TicketModel tm = new TicketModel(data);
            for (Map<String, Object> o : objects) {
                String name = String.valueOf(o.get("name"));
                // Each object's name doubles as its sample value, so text objects show their
                // caption and each column object shows one row containing its name.
                tm.setTextData(name, name);
                tm.addColumnValue(name, name);
            }
            // modelName may be null; the preview then uses its default title and leaves the job
            // name unset.
            tm.setPrintJobName(modelName);
            new PrintPreview(this, tm).show();
        }
    }
}
