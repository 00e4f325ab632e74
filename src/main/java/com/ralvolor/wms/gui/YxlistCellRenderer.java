/*
 * Renders each list entry as a two-column row: the entry's column name on the left and its sort
 * direction right-aligned on the right. Colours, font, enabled state and orientation are copied
 * from the list, so the row matches the list's look. The one panel is reused for every cell. Each
 * call to getListCellRendererComponent overwrites all label state before returning the panel, and
 * every value passed in must be an OrderItem.
 */
package com.ralvolor.wms.gui;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * List选项单元渲染器
 *
 */
class YxlistCellRenderer extends JPanel implements ListCellRenderer {
    YxlistCellRenderer() {
        // GridLayout with zero rows and two columns places the two labels side by side in a single
        // row, each taking half the width.
        super(new GridLayout(0, 2));
        add(lblColumnName);
        add(lblOrderType);
        lblOrderType.setHorizontalAlignment(SwingConstants.TRAILING);
    }

    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index, boolean isSelected, boolean hasFocus) {
        this.setComponentOrientation(list.getComponentOrientation());
        lblColumnName.setComponentOrientation(list.getComponentOrientation());
        lblOrderType.setComponentOrientation(list.getComponentOrientation());
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }

        // The labels take the panel's foreground, which was just chosen from the selection state,
        // so the text of a selected row shows in the selection colour.
        lblColumnName.setForeground(getForeground());
        lblOrderType.setForeground(getForeground());
        lblColumnName.setFont(list.getFont());
        lblOrderType.setFont(list.getFont());
        lblColumnName.setEnabled(list.isEnabled());
        lblOrderType.setEnabled(list.isEnabled());
        // Set the border
        setBorder((hasFocus)
                ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
        // Any value that is not an OrderItem makes this cast throw ClassCastException.
        OrderItem data = (OrderItem) value;
        lblColumnName.setText(data.getColumnName());
        // A null sequence leaves the direction blank. An empty-string sequence shows 升序, and any
        // other value shows 降序.
        if (data.getOrderSequence() == null) {
            lblOrderType.setText("");
        } else {
            lblOrderType.setText("".equals(data.getOrderSequence()) ? "升序" : "降序");
        }
        return (this);
    }

    private final JLabel lblColumnName = new JLabel();// 列名
    private final JLabel lblOrderType = new JLabel();// 升降标志

    /**
     * Unfocused cells get a one-pixel empty margin instead of the look-and-feel focus border.
     */
    private final Border noFocusBorder =
            BorderFactory.createEmptyBorder(1, 1, 1, 1);
}
