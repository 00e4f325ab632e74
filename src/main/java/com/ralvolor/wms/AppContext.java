/*
 * Static, never-instantiated holder for client session state: a wzzl string, the list of entrance
 * ids that have scanners, and one shared combo-box model of available entrances.
 * installAvailableEntrances must run first; until then getWMCSEtranceComponent and
 * getSelectedEntrance return null. Every combo box handed out shares the same model, so they all
 * show one selection.
 */
package com.ralvolor.wms;

import com.usun.frame.client.LocalSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class AppContext {
	private static String wzzl;
	private static List scannerInstalledEntrances;
	private static DefaultComboBoxModel cbAvailableEntrances;
	public static String fieldOnScreen = "cpgg3 cpmc";
	private AppContext() { }
	public static void setWzzl(String wzzl) {
		AppContext.wzzl = wzzl;
	}
	public static String getWzzl() {
		return wzzl;
	}
	/**
	 * Null array slots are skipped. The listener is removed from the old model so
	 * EntranceItemLnr.single listens only to the current one. The saved default entrance is
	 * selected before the listener is attached, so restoring it does not reach that listener.
	 */
	public static void installAvailableEntrances(Entrance[] allEntrances) {
		Vector entrances = new Vector(allEntrances.length);
		for (int i = 0; i < allEntrances.length; i++) {
			Entrance an = allEntrances[i];
			if (an != null) {
				entrances.add(an.id);
			}
		}
		if (cbAvailableEntrances != null) {
			cbAvailableEntrances.removeListDataListener(EntranceItemLnr.single);
		}
		cbAvailableEntrances = new DefaultComboBoxModel(entrances);
		
		Object lastEntrance;
		if ((lastEntrance = LocalSetting.get("wxzd.wmcs.defaultEntranceID")) != null) {
			cbAvailableEntrances.setSelectedItem(lastEntrance);
		}
		cbAvailableEntrances.addListDataListener(EntranceItemLnr.single);
	}
	public static void installAvailableScanners(String deviceIDLinkedList) {
		// Splits on commas; StringTokenizer drops empty tokens, so "A1,,B2" gives [A1, B2]. Null
		// or empty input leaves the previous list, which is null if the list was never set.
		if (deviceIDLinkedList != null && deviceIDLinkedList.length() > 0) {
			scannerInstalledEntrances = new ArrayList();
			StringTokenizer st = new StringTokenizer(deviceIDLinkedList, ",");
			while (st.hasMoreTokens()) {
				scannerInstalledEntrances.add(st.nextToken());
			}
		}
	}
	public static List<String> getScannerInstalled() {
		return scannerInstalledEntrances;
	}
	public static JComboBox getWMCSEtranceComponent() {
		// Each call builds a new JComboBox on the same shared model.
		return cbAvailableEntrances != null ? new JComboBox(cbAvailableEntrances) : null;
	} 
	public static String getSelectedEntrance() {
		return cbAvailableEntrances != null ? (String) cbAvailableEntrances.getSelectedItem() : null; 
	}
}
