/*
 * Lists the rows of ZC_YHXX and lets the permission state of a selected user be edited. The grid
 * shows the user name, xm, a label computed in SQL from state ('1' gives 管理员, anything else 普通用户)
 * and the raw state. doModify stores the selected row's yhm in the outer field and opens UPane
 * prefilled from that row. UPane.save sends that stored yhm together with the typed state to
 * Catalog.YEWU_BASE under request code 100, so doModify must run before save.
 */
package com.ralvolor.wms.base.client;

import com.ralvolor.wms.util.Catalog;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryPane;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class UserPane extends MainPaneRoot {


	private static final long serialVersionUID = 1L;
	protected final QueryPane qp = new QueryPane();

	String yhm;//选中的用户名

	public UserPane() {
		super(new Object[]{
				new ComboItem("yhm", "用户名"), "xm", new ComboItem("CASE  state WHEN '1' THEN '管理员'  ELSE '普通用户'end ", "用户权限"), new ComboItem("state", "0是普通用户/1是管理员用户")
		}, "ZC_YHXX ", new boolean[]{
				true, false, true, false, false, false, false
		});

		// Relabels the fourth command button, the one whose action is doModify here.
		cmdText[3] = "修改数量(M)";
		setColumnWidthAutoResize(true);
		setMultiSelectionEnabled(true);
	}

	/**
	 * Copies only yhm and state from the selected row, because the dialog edits nothing else.
	 */
	com.ralvolor.wms.base.data.User constructedFromSelectedRow() {
		com.ralvolor.wms.base.data.User old = new com.ralvolor.wms.base.data.User();
		old.yhm = ((String) getValueAtSelected("yhm"));
		old.state = ((String) getValueAtSelected("state"));
		return old;

	}


	protected void doModify() {
		int row = getSelectedRow();
		// The outer field keeps the key, because getNewData returns only state and save needs the
		// user name for the request.
		yhm = ((String) getValueAt(row, "yhm"));
		com.ralvolor.wms.base.data.User selected = constructedFromSelectedRow();

		UserPane.UPane pane = new UserPane.UPane();
		pane.init(selected);
		EditPaneRoot.showDefaultDialog(this, "修改权限", true, pane);
	}


	class UPane extends EditPaneRoot {
		private final JTextField qx = new JTextField(10);

		public UPane() {
			super(false);
		}

		protected void init(Object newData) {
			super.init(newData);
			com.ralvolor.wms.base.data.User user = (com.ralvolor.wms.base.data.User) newData;
			qx.setText(user.getState());

		}

		protected Object getNewData() {
			com.ralvolor.wms.base.data.User nw = new com.ralvolor.wms.base.data.User();
			// Trimming keeps typed padding out of the value sent to the server.
			nw.state = qx.getText().trim();

			return nw;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel fp = new ZCFixPanel();
			fp.addComToModel(new JLabel(UserPane.this.getString("权限")));
			fp.addComToModel(qx, true);
			fp.newLine();
			return fp;
		}

		public boolean save(AbstractButton cmdSave) {

			com.ralvolor.wms.base.data.User nw = (com.ralvolor.wms.base.data.User) getNewData();

			if (nw == null) {
				return false;
			}

			System.out.println("nw.yhm," + yhm);
			System.out.println("state," + nw.state);

			// The server receives a two-element array in a fixed order: user name first, then the
			// new state.
			ObjectFromServlet ofs = RemoteAccesser.commitRequest(Catalog.YEWU_BASE, 100, new Object[]{
					yhm, nw.state
			});

			System.out.println(ofs.getReturnedValue());
			// The table reloads whatever the outcome, before the success flag is returned.
			UserPane.this.doRefresh();
			return ofs.isSuccess();
		}


	}

}
