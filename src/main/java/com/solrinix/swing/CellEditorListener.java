package com.solrinix.swing;

import javax.swing.table.TableModel;

/** Told by GenericEditor after an edited value reached the model. */
public interface CellEditorListener {
    void setValueAt(TableModel tm, Object newValue, int row, int column, Object oldValue) throws Exception;
}
