/*
 * Lets a user pick a record from a pane supplied by a ClientUtil.RecordChooseListener observer and
 * hands the chosen row's column values back to it. actionPerformed serves two sources. For the
 * trigger component it builds a dialog around the pane once, with an optional query bar, and shows
 * it again on later calls. For the dialog's query button it reruns the pane's query with the
 * current filter. A row is chosen either through ChoosePane's own chooseListener or through a
 * table click listener that calls fireAction.
 */
package com.ralvolor.wms.util;

import com.ralvolor.wms.gui.ChoosePane;
import com.ralvolor.wms.gui.DoubleClickAction;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.frame.client.TableClickListener;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

class RecordChooseSupport implements ActionListener,DoubleClickAction{
    /**
     * Pane last returned by the observer; whether it already has a window ancestor tells if its
     * dialog was built earlier.
     */
    private MainPaneRoot choosePane;
    /**
     * Set only when a new dialog is built, and null when the observer supplies no query pane.
     */
    private QueryPane qp;
    private final ClientUtil.RecordChooseListener observer;
    /**
     * Created together with the query bar; while it is null, no event source matches it.
     */
    private JButton cmdQuery;
    
    /**
     * 使用指定的观察者来初始化一个记录选择支持对象。
     * @param observer
     */
    RecordChooseSupport(ClientUtil.RecordChooseListener observer){
        this.observer=observer;
    }
    
    public void actionPerformed(ActionEvent e) {
        Component trigger = (Component) e.getSource();
        // The query button is checked first because its events reuse the stored choosePane and qp
        // instead of asking the observer again.
        if (trigger == cmdQuery) {
            choosePane.query(new QueryEvent(qp.getFilter()));
            return;
        }
        // The observer is asked for the pane on every trigger, so it may return a new pane or the
        // same one each time.
        choosePane = observer.getDataStorePane();
        // 没有选取窗口时由观察者按自己的输入（如输入的单据号）处理
        if (choosePane == null) {
            observer.notifyRecordHasChoosed(null);
            return;
        }
        // A non-null ancestor means the dialog was built on an earlier call, so it is only packed
        // and shown again below.
        JDialog d = (JDialog) SwingUtilities.getWindowAncestor(choosePane);
        if (d == null) {
            d = ZCFixPanel.createDialog(trigger, "双击表格记录行完成选取", false);
            qp = observer.createQueryPane();
            if (qp != null) {
                JPanel queryBar = new JPanel();
                queryBar.add(qp);
                queryBar.add(cmdQuery = new ZCButton("查找(F)"));
                cmdQuery.addActionListener(this);
                d.getContentPane().add(queryBar, BorderLayout.PAGE_START);
            }
            // The pane is added without constraints, so it takes the centre of the content pane,
            // below any query bar.
            d.getContentPane().add(choosePane);
            // The first query runs at once, so the table opens already filled under the query
            // pane's initial filter.
            if (qp != null)
                choosePane.query(new QueryEvent(qp.getFilter()));
            if (choosePane instanceof ChoosePane) // 选取窗口自己处理双击与确定
                ((ChoosePane) choosePane).chooseListener = observer;
            else
                choosePane.getMainTable().addMouseListener(new TableClickListener(this));
        }
        // Packing and placing run on every showing, so the dialog fits its current content and
        // appears next to the component that triggered it.
        d.pack();
        d.setLocationRelativeTo(trigger);
        d.setVisible(true);
    }
    
    /**
     * 将双击行的各列值通知观察者，并关闭表格所在的窗口。
     */
    public void fireAction(JTable target, int row, int column){
        // Keys are the column identifiers and values are read by view index, so only columns
        // present in the column model are passed on.
        TableColumnModel tcm=target.getColumnModel();
        Map fieldsValue=new HashMap();
        for(int i=0;i<tcm.getColumnCount();i++){
            fieldsValue.put(tcm.getColumn(i).getIdentifier(),target.getValueAt(row, i));
        }
        observer.notifyRecordHasChoosed(fieldsValue);
        // The observer is notified before the window is disposed.
        SwingUtilities.getWindowAncestor(target).dispose();
    }
}
