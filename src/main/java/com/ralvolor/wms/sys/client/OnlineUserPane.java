/*
 * Lists users that the server reports as online, not rows from a table, which is why the table
 * name is empty. Refresh and loadData both reload the list by calling showInTable, which sends
 * request 0 under Catalog.ONLINEUSER. Delete sends request 3 with the selected yhm and removes the
 * row only when the server reports success.
 */
package com.ralvolor.wms.sys.client;

import com.ralvolor.wms.util.Catalog;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCFixPanel;

import java.util.Vector;

public class OnlineUserPane extends MainPaneRoot {

	public OnlineUserPane() {
		super(new Object[] { new ComboItem("yhm", "登录名"), new ComboItem("xm", "用户姓名"), new ComboItem("clientIP", "登录地址"),
				new ComboItem("loginTime", "登录时间") }, "", new boolean[] { true, false, false, true }, null);
	}

	protected void doRefresh() {
		showInTable();
	}

	protected void doDelete() {
		if (ZCFixPanel.isSure(this, getDeleteTitle())) {
			// The selected row's yhm identifies the user, and the table row is removed only after
			// isSuccess passes.
			ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.ONLINEUSER, 3, getValueAtSelected("yhm"));
			if (SecureAccesser.isSuccess(ofs, this))
				mainTableModel.removeRow(mainTable.getSelectedRow());
		}
	}

	private void showInTable() {
		loadDataToTable(getAllOnlineUser());
	}

	private Vector getAllOnlineUser() {
		// On failure this returns null, and that null is handed to loadDataToTable.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.ONLINEUSER, 0, null);
		if (SecureAccesser.isSuccess(ofs, null))
			return (Vector) ofs.getReturnedValue();
		return null;
	}

	public void loadData(Object arg) {
		showInTable();
	}
}
