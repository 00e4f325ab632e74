package com.ralvolor.wms.util;

import com.ralvolor.wms.gui.DoubleClickAction;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.query.QueryPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

class RecordChooseSupport implements ActionListener,DoubleClickAction{
    private MainPaneRoot choosePane;
    private QueryPane qp;
    private final ClientUtil.RecordChooseListener observer;
    private JButton cmdQuery;
    
    /**
     * 使用指定的观察者来初始化一个记录选择支持对象。
     * @param observer
     */
    RecordChooseSupport(ClientUtil.RecordChooseListener observer){
        this.observer=observer;
    }
    
    public void actionPerformed(ActionEvent e) {
        observer.notifyRecordHasChoosed(null);
    }
    
    /**
     * 将双击行的各列值通知观察者，并关闭表格所在的窗口。
     */
    public void fireAction(JTable target, int row, int column){
        TableColumnModel tcm=target.getColumnModel();
        Map fieldsValue=new HashMap();
        for(int i=0;i<tcm.getColumnCount();i++){
            fieldsValue.put(tcm.getColumn(i).getIdentifier(),target.getValueAt(row, i));
        }
        observer.notifyRecordHasChoosed(fieldsValue);
        SwingUtilities.getWindowAncestor(target).dispose();
    }
}
