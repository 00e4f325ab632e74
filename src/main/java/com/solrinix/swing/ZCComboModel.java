/*
 * Holds combo items in a Vector that getItems hands out live, with the selected object tracked
 * apart from the list. Each mutator changes the Vector and then fires the matching list event.
 * Changes made directly on the Vector returned by getItems fire nothing, so views catch up only at
 * a later event. Selection is compared with equals. Removing or replacing items clears the
 * selection when the selected object is gone.
 */
package com.solrinix.swing;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

/** A combo model over a Vector that callers may read and change directly (getItems). */
public class ZCComboModel extends AbstractListModel implements MutableComboBoxModel {
    private Vector items = new Vector();
    private Object selected;

    public ZCComboModel() {
    }

    /** The live item list. */
    public Vector getItems() {
        return items;
    }

    public void setItems(Vector newItems) {
        int old = items.size();
        // The given Vector is kept by reference, so the caller shares it; null becomes an empty
        // list.
        items = newItems == null ? new Vector() : newItems;
        // Whole-range removal and then addition tell listeners every row changed; going from 3 to
        // 5 items fires removed 0..2, then added 0..4.
        if (old > 0)
            fireIntervalRemoved(this, 0, old - 1);
        if (items.size() > 0)
            fireIntervalAdded(this, 0, items.size() - 1);
        if (selected != null && !items.contains(selected))
            setSelectedItem(null);
    }

    public void setItems(Object[] newItems) {
        setItems(new Vector(Arrays.asList(newItems)));
    }

    public int getIndexOf(Object o) {
        return items.indexOf(o);
    }

    public int getSize() {
        return items.size();
    }

    public Object getElementAt(int index) {
        // Out-of-range indexes return null instead of throwing.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public void setSelectedItem(Object anItem) {
        // An equal selection fires nothing; the range -1, -1 is the Swing signal that the
        // selection, not the list, changed.
        if (anItem == null ? selected != null : !anItem.equals(selected)) {
            selected = anItem;
            fireContentsChanged(this, -1, -1);
        }
    }

    public Object getSelectedItem() {
        return selected;
    }

    public void addElement(Object obj) {
        items.add(obj);
        fireIntervalAdded(this, items.size() - 1, items.size() - 1);
    }

    public void removeElement(Object obj) {
        int i = items.indexOf(obj);
        if (i >= 0)
            removeElementAt(i);
    }

    public void insertElementAt(Object obj, int index) {
        items.add(index, obj);
        fireIntervalAdded(this, index, index);
    }

    public void removeElementAt(int index) {
        Object o = items.remove(index);
        // The selection is cleared here without its own event, before listeners hear of the
        // removal.
        if (o != null && o.equals(selected))
            selected = null;
        fireIntervalRemoved(this, index, index);
    }
}
