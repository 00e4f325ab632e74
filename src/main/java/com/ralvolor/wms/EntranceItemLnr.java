package com.ralvolor.wms;

import com.usun.frame.client.LocalSetting;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Listens to AppContext's entrance model and keeps the selected entrance as this user's
 * default ("wxzd.wmcs.defaultEntranceID"), which AppContext selects again next time.
 */
class EntranceItemLnr implements ListDataListener {
    static final EntranceItemLnr single = new EntranceItemLnr();

    private EntranceItemLnr() {
    }

    /** A selection change arrives as contentsChanged. */
    public void contentsChanged(ListDataEvent e) {
        Object selected = ((ComboBoxModel) e.getSource()).getSelectedItem();
        if (selected != null)
            LocalSetting.put(false, "wxzd.wmcs.defaultEntranceID", selected);
    }

    /** The selection may move with the list, so the current one is kept as well. */
    public void intervalAdded(ListDataEvent e) {
        contentsChanged(e);
    }

    public void intervalRemoved(ListDataEvent e) {
        contentsChanged(e);
    }
}
