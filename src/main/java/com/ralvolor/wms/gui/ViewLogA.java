/*
 * An action that builds a LogPane for its stored opr value and shows it in a dialog titled with
 * the action's name, only when loading the current month's log returns true.
 */
package com.ralvolor.wms.gui;

import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;

import java.awt.event.ActionEvent;

class ViewLogA extends ZCAction {
	private final int opr;

	ViewLogA(String name, int opr) {
        super(name);
        this.opr = opr;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        LogPane lp = new LogPane(opr);
        if (lp.showLogOfCurrentMonth()) {
            ZCFixPanel.showWithDialog(null,getName(),false,lp);
        }
    }
}
