/*
 * Holds a fixed list of id/name items and a parallel array of ticks. The dialog, the id-list
 * setters and setSelectedItem each build a new tick array and pass it to apply. apply copies it
 * in, rewrites the shown names and fires one item event when the ticks changed. Only listeners
 * registered with addItemListener are told.
 */
package com.solrinix.swing;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

/**
 * Picks several items: a read-only field shows the chosen names; the button or a double click
 * opens a check list. Item events carry the (first) selected id, or null when none is left.
 */
public class MultiComboBox extends JComponent implements ItemSelectable {
    private final String title;
    /**
     * items and selected share indexes: selected[i] is the tick of items[i].
     */
    private final ComboItem[] items;
    private final boolean[] selected;
    private final JTextField txtShow = new JTextField(15);
    private final JButton cmdChoose = new JButton("...");
    private final EventListenerList itemListeners = new EventListenerList();

    /** The items are ComboItems; any other object is its own id and name. */
    public MultiComboBox(String title, Object[] items) {
        this.title = title;
        // A null array gives a component with no items.
        this.items = new ComboItem[items == null ? 0 : items.length];
        for (int i = 0; i < this.items.length; i++)
            this.items[i] = items[i] instanceof ComboItem ? (ComboItem) items[i]
                    : new ComboItem(items[i], items[i]);
        this.selected = new boolean[this.items.length];
        setLayout(new BorderLayout());
        txtShow.setEditable(false);
        cmdChoose.setMargin(new java.awt.Insets(0, 2, 0, 2));
        cmdChoose.setFocusable(false);
        add(txtShow, BorderLayout.CENTER);
        add(cmdChoose, BorderLayout.EAST);
        cmdChoose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                choose();
            }
        });
        txtShow.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Double clicks do nothing while disabled; setEnabled disables the button along
                // with the component.
                if (e.getClickCount() == 2 && isEnabled())
                    choose();
            }
        });
    }

    /** Opens the check list; OK applies the ticks. */
    private void choose() {
        JPanel p = new JPanel(new GridLayout(0, 1));
        JCheckBox[] boxes = new JCheckBox[items.length];
        for (int i = 0; i < items.length; i++)
            p.add(boxes[i] = new JCheckBox(items[i].toString(), selected[i]));
        JScrollPane sp = new JScrollPane(p);
        sp.setBorder(BorderFactory.createEmptyBorder());
        // With over 15 items the list scrolls in a 400 pixel high view, widened by 30 pixels.
        if (items.length > 15)
            sp.setPreferredSize(new java.awt.Dimension(p.getPreferredSize().width + 30, 400));
        // Ticks are applied only when ZCFixPanel.isSure returns true; otherwise the selection
        // stays as it was.
        if (ZCFixPanel.isSure(this, sp, title)) {
            boolean[] now = new boolean[items.length];
            for (int i = 0; i < items.length; i++)
                now[i] = boxes[i].isSelected();
            apply(now, true);
        }
    }

    private void apply(boolean[] now, boolean notify) {
        // Compared before copying, since afterwards the two arrays would always match.
        boolean changed = !Arrays.equals(now, selected);
        System.arraycopy(now, 0, selected, 0, now.length);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++)
            if (selected[i]) {
                if (sb.length() > 0)
                    sb.append(',');
                // Names come from ComboItem.toString, so a null name adds an empty entry.
                sb.append(items[i]);
            }
        txtShow.setText(sb.toString());
        // Caret at 0 keeps the start of a long list in view; the tooltip shows all of it.
        txtShow.setCaretPosition(0);
        txtShow.setToolTipText(sb.length() == 0 ? null : sb.toString());
        if (changed && notify) {
            // The event carries the first ticked id, so ticking c beside b reports b's id as
            // SELECTED; when none is left it is DESELECTED with a null item.
            Object item = getSelectedItem();
            ItemEvent e = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, item,
                    item == null ? ItemEvent.DESELECTED : ItemEvent.SELECTED);
            for (ItemListener l : itemListeners.getListeners(ItemListener.class))
                l.itemStateChanged(e);
        }
    }

    /** The selected ids, comma separated. */
    public String getSelectedIDsList() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++)
            if (selected[i]) {
                if (sb.length() > 0)
                    sb.append(',');
                // The ids in item order, the form that setSelectedItemsFromList reads back.
                sb.append(items[i].getId());
            }
        return sb.toString();
    }

    public void setSelectedItemsFromList(String idsList) {
        setSelectedItemsFromList(idsList, true);
    }

    /** Selects exactly the ids of a comma separated list; notify tells item listeners. */
    public void setSelectedItemsFromList(String idsList, boolean notify) {
        List<String> ids = new ArrayList<String>();
        // A null list unticks every item.
        if (idsList != null)
            for (String one : idsList.split(","))
                ids.add(one.trim());
        boolean[] now = new boolean[items.length];
        for (int i = 0; i < items.length; i++)
            now[i] = ids.contains(String.valueOf(items[i].getId()));
        apply(now, notify);
    }

    /** The selected items (ComboItems). */
    public Object[] getSelectedObjects() {
        List<ComboItem> ret = new ArrayList<ComboItem>();
        for (int i = 0; i < items.length; i++)
            if (selected[i])
                ret.add(items[i]);
        return ret.toArray();
    }

    /** The id of the first selected item, null when none. */
    public Object getSelectedItem() {
        for (int i = 0; i < items.length; i++)
            if (selected[i])
                return items[i].getId();
        return null;
    }

    /** Selects only the item with this id (none for null). */
    public void setSelectedItem(Object id) {
        boolean[] now = new boolean[items.length];
        for (int i = 0; i < items.length; i++)
            now[i] = id != null && String.valueOf(items[i].getId()).equals(String.valueOf(id));
        apply(now, true);
    }

    public ComboItem[] getAllItems() {
        // A copy of the array, so callers cannot reorder the items; the ComboItems themselves are
        // shared.
        return items.clone();
    }

    public int getItemCount() {
        return items.length;
    }

    public void addItemListener(ItemListener l) {
        itemListeners.add(ItemListener.class, l);
    }

    public void removeItemListener(ItemListener l) {
        itemListeners.remove(ItemListener.class, l);
    }

    public void setEnabled(boolean b) {
        // The children are enabled with the component, so the field and the button follow it.
        super.setEnabled(b);
        txtShow.setEnabled(b);
        cmdChoose.setEnabled(b);
    }
}
