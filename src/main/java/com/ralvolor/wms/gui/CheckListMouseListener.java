package com.ralvolor.wms.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * On a left double click over an OrderItem of OrderPane's list, switches its sort direction:
 * 升序 -> 降序 -> 不排序 -> 升序.
 */
class CheckListMouseListener extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 2)
            return;
        JList list = (JList) e.getSource();
        int index = list.locationToIndex(e.getPoint());
        if (index < 0 || !list.getCellBounds(index, index).contains(e.getPoint()))
            return;
        DefaultListModel model = (DefaultListModel) list.getModel();
        OrderItem item = (OrderItem) model.getElementAt(index);
        String seq = item.getOrderSequence();
        if (seq == null)
            item.setOrderSequence(OrderItem.ORDER_TYPE_ASC);
        else if (OrderItem.ORDER_TYPE_ASC.equals(seq))
            item.setOrderSequence(OrderItem.ORDER_TYPE_DESC);
        else
            item.setOrderSequence(null);
        // Setting the same element fires contentsChanged so the row is repainted.
        model.setElementAt(item, index);
    }
}
