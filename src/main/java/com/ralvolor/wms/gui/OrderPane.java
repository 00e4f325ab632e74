/*
 * Lets the user order and pick sort columns in a list and turns the result into an ORDER BY clause
 * for the owner. jbInit calls initOrderPane, which loads the owner's orderable columns into the
 * shared list model, marks those named in the current filter and moves them to the top in filter
 * order. The Move actions swap the selected item with a neighbour, and SelectionLnr turns them on
 * or off. save passes the clause built by getNewData to the owner's setOrderFilter.
 */
package com.ralvolor.wms.gui;

import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 排序条件设置面板。
 */
public class OrderPane extends EditPaneRoot {
    private OrderFilterSetSupport owner = null;
    /**
     * Holds OrderItem objects in display order, and that order is the sort priority used by
     * getNewData.
     */
    private final DefaultListModel kxListModel = new DefaultListModel();
    private JButton cmdUp;
    private JButton cmdDown;

    public OrderPane(OrderFilterSetSupport parent) {
        owner = parent;
    }

    /**
     * Only items with a non-null sequence are included, by field index. For example, with B (index
     * 3, " DESC") before C (index 2, "") and an unsorted A, the result is "ORDER BY 3 DESC,2". The
     * first column gets a space and later ones a comma. If nothing is sorted, the result is "".
     */
    protected Object getNewData() {
        StringBuffer orderSqlSb = new StringBuffer("ORDER BY");
        for (int index = 0; index < kxListModel.getSize(); index++) {
            OrderItem item = (OrderItem) kxListModel.getElementAt(index);
            if (item.getOrderSequence() != null) {
                if (orderSqlSb.length() > "ORDER BY".length()) {
                    orderSqlSb.append(",");
                } else {
                    orderSqlSb.append(" ");
                }
                orderSqlSb.append(item.getFieldIndex());
                orderSqlSb.append(item.getOrderSequence());
            }
        }
        return (orderSqlSb.length() > "ORDER BY".length()) ?
                orderSqlSb.toString() : "";
    }

    protected JPanel jbInit(AbstractButton cmdSave) {
        // Must fill the model before the visible row count is taken from it. The count is capped
        // at 9 and is 0 when there are no columns.
        initOrderPane(owner);
        JList list = new JList(kxListModel);
        list.setVisibleRowCount(Math.min(9, kxListModel.size()));
        list.setCellRenderer(new YxlistCellRenderer());
        list.addMouseListener(new CheckListMouseListener());
        list.addListSelectionListener(new SelectionLnr());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scrollList = new JScrollPane(list);
        scrollList.setBorder(null);

        JPanel detailPane = new JPanel(new BorderLayout(5, 5));
        detailPane.add(new JLabel("<html><div align=\"center\">" +
                "在栏目上双击鼠标左键，完成<br>" +
                "升序->降序->不排序 切换。"), BorderLayout.PAGE_START);

        // Both Move actions start disabled and are enabled only through SelectionLnr once a row is
        // selected.
        cmdUp = new JButton(new Move("∧", list, -1));
        cmdUp.setMnemonic(KeyEvent.VK_UP);
        cmdDown = new JButton(new Move("∨", list, +1));
        cmdDown.setMnemonic(KeyEvent.VK_DOWN);

        JPanel changeSequencePane = ZCFixPanel.getButtonPane(false,
                                                  new JButton[] {cmdUp, cmdDown});
        detailPane.add(changeSequencePane, BorderLayout.LINE_START);
        detailPane.add(scrollList, BorderLayout.CENTER);
        detailPane.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));
        return detailPane;
    }
    public boolean save(AbstractButton cmdSave) {
        owner.setOrderFilter((String) getNewData());
        return true;
    }

    /**
     * Matches "ORDER BY" without regard to case and splits everything after it on commas. A filter
     * that is null or has no "ORDER BY" leaves every item unsorted, in the owner's order.
     */
    void initOrderPane(OrderFilterSetSupport owner) {
        List<OrderItem> orderableItems = new ArrayList<OrderItem>();
        owner.fillOrderableColumns(orderableItems);
        for (OrderItem one : orderableItems) {
            kxListModel.addElement(one);
        }
        String orderFilter = owner.getOrderFilter();
        int orderByIndex = -1;
        if (orderFilter != null) {
            orderByIndex = orderFilter.toUpperCase().indexOf("ORDER BY");
        }
        if (orderByIndex <= -1) {
            return;
        }

        StringTokenizer st = new StringTokenizer(
                orderFilter.substring(orderByIndex + "ORDER BY".length()), ",");
        List<OrderItem> fieldsInOrderBy = new ArrayList<OrderItem>(st.countTokens());
        int i = 0;
        OrderItem item = null;
        while (st.hasMoreTokens()) {
            String onetoken = st.nextToken().trim();
            int descIndex = -1; //默认升序；
            int len = onetoken.length();
            // ORDER_TYPE_ASC is empty, so every non-empty token is checked. Trace for "3 desc":
            // its length is 6, which is more than 5, so the last five characters " DESC" match,
            // descIndex becomes 1 and the field is "3". A plain "3" has length 1, the empty suffix
            // does not match, and the column stays ascending.
            if (len > OrderItem.ORDER_TYPE_ASC.length()) {
                int lenghOfOrderType = (len > OrderItem.ORDER_TYPE_DESC.length()) ?
                        OrderItem.ORDER_TYPE_DESC.length() : OrderItem.ORDER_TYPE_ASC.length();
                String mayBeOrderType = onetoken.substring(len - lenghOfOrderType).toUpperCase();
                if (mayBeOrderType.equals(OrderItem.ORDER_TYPE_DESC)) {
                    descIndex = len - OrderItem.ORDER_TYPE_DESC.length();
                }
            }

            String oneField = descIndex > 0 ?
                    onetoken.substring(0, descIndex).trim() : onetoken;
            int fieldIndex = 0;
            try {
                // A numeric token is taken as the field index directly. Otherwise the column title
                // is looked up, and its zero-based sequence plus one gives the one-based index, so
                // a lookup below zero makes the index 0 or less and the token is skipped.
                fieldIndex = Integer.parseInt(oneField);
            } catch (NumberFormatException ex) {
                fieldIndex = owner.getColumnSequence(oneField) + 1; //ColumnSequence从零开始，FieldIndex从一开始
                if (fieldIndex <= 0) continue;
            }
            if (fieldIndex < 0) continue;

            //根据FieldIndex查出相应的可排序的字段；
            for (i = orderableItems.size() - 1; i >= 0; i --) {
                item = orderableItems.get(i);
                if (item.getFieldIndex() == fieldIndex) {
                    item.setOrderSequence((descIndex > 0) ? OrderItem.ORDER_TYPE_DESC : OrderItem.ORDER_TYPE_ASC);
                    fieldsInOrderBy.add(item);
                }
            }
        }
        // Moves each recorded item to position i, using equals by column name. For model [A,B,C]
        // and "ORDER BY 3,1" where C is 3 and A is 1: C moves from 2 to 0, giving [C,A,B], and A
        // is already at 1.
        for (i = 0; i < fieldsInOrderBy.size(); i ++) {
            item = fieldsInOrderBy.get(i);
            int index = kxListModel.indexOf(item);
            if (index != i) {
                kxListModel.removeElementAt(index);
                kxListModel.add(i, item);
            }
        }
    }
    /**
     * Swaps the selected item with the neighbour at offset direction (-1 up, +1 down) when that
     * neighbour exists. An unsorted moved item becomes ascending, so moving a column also puts it
     * in the clause.
     */
    class Move extends ZCAction {
        private final int direction;
        private final JList list;
        public Move(String name, JList list, int direction) {
            super(name);
            setEnabled(false);
            this.direction = direction;
            this.list = list;
        }
        public void actionPerformed(ActionEvent e) {
            int indices = list.getSelectedIndex();
            if (indices + direction >= 0 && indices + direction < kxListModel.getSize()) {
                OrderItem item = (OrderItem) kxListModel.getElementAt(indices);
                if (item.getOrderSequence() == null) {
                   item.setOrderSequence(OrderItem.ORDER_TYPE_ASC);
                }
                kxListModel.setElementAt(
                        kxListModel.getElementAt(indices + direction), indices);
                kxListModel.setElementAt(item, indices + direction);
                // Moving the selection with the item fires SelectionLnr, which refreshes the
                // enabled state of both buttons.
                list.setSelectedIndex(indices + direction);
                list.ensureIndexIsVisible(indices + direction);
            }
        }
    }
    class SelectionLnr implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            JList list = (JList) e.getSource();
            // Up needs a selection below the first row. Down needs a selection above the last row,
            // so with 3 rows it is enabled only for index 0 or 1.
            cmdUp.getAction().setEnabled(list.getSelectedIndex() > 0);//至少大于零；
            cmdDown.getAction().
                    setEnabled(list.getSelectedIndex() >= 0 &&
                            list.getSelectedIndex() < list.getModel().getSize() - 1);
        }
    }
}
