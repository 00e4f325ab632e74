/*
 * Opens a dialog to seal or unseal the books up to a date. The dialog shows the current seal date
 * and adds a seal button and an unseal button according to the user's rights on command BB100001.
 * A log button can add a table of the last ten seal and unseal entries. Fz sends the chosen action
 * to the server and then updates the shared date field and unseal button.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.bbgl.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

class SealOrUnsealAction extends ZCAction {
	private final JTextField txtFzrq = new ZCDateTextField();
	private JButton cmdJf;

	public SealOrUnsealAction() {
		super("封账/解除(F)");
	}

	public void actionPerformed(ActionEvent e) {
		ZCFixPanel subPane = new ZCFixPanel();
		String commandCode = "BB100001";
		// Reads the current seal flag and date as one row; both come back as strings.
		Map rowMap = ClientUtil.getSingleRow("SELECT 封账标记,封账日期 FROM dual", null);
		String sflag = (String) rowMap.get("封账标记");
		String fzrq = (String) rowMap.get("封账日期");
		txtFzrq.setText(fzrq);
		subPane.addComToModel(new JLabel("封账日期"));
		subPane.addComToModel(txtFzrq);
		// Without the sealing right, the date is shown read-only.
		if (ClientUtil.hasCommandRight(commandCode, 2)) {
			ZCButton cmdFz = new ZCButton(new Fz(true));
			subPane.addComToModel(cmdFz);
			subPane.newLine(2);
			new TextFieldGroup(txtFzrq, cmdFz);
		} else
			txtFzrq.setEnabled(false);
		if (ClientUtil.hasCommandRight(commandCode, 4)) {
			cmdJf = new ZCButton(new Fz(false));
			subPane.addComToModel(cmdJf);
			subPane.newLine(2);
			// Unseal starts enabled only when the flag reads 1.
			cmdJf.setEnabled("1".equals(sflag));
		}
		subPane.addComToModel(new ZCButton(new ZCAction("查看日志(V)") {
			public void actionPerformed(ActionEvent e1) {
				MainPaneRoot pane = new MainPaneRoot(
						new String[] { "操作时间", "操作描述", "操作用户" }, "", null);
				pane.loadDataToTable(ClientUtil
						.getSqlResult("SELECT TOP 10 czsj,czms + ISNULL(djbh,'') czms,yhm "
								+ "FROM sys_log "
								+ "WHERE czms IN('封账','解除封账') "
								+ "ORDER BY czsj DESC"));
				pane.setTitle("最近10次操作记录");
				pane.getMainTable().setVisibleRowCount(
						Math.min(11, pane.getMainTable().getRowCount() + 1));
				subPane.addComToModel(pane, 3, true);
				SwingUtilities.getWindowAncestor(subPane).pack();
				((JButton) e1.getSource()).setEnabled(false);
			}
		}));
		subPane.newLine();
		ZCFixPanel.showWithDialog(null, getName(), true, subPane);
	}

	class Fz extends ZCAction {
		boolean yes;

		Fz(boolean yes1) {
			super(yes1 ? "到期封账(F)" : "解除封账(J)");
			yes = yes1;
		}

		public void actionPerformed(ActionEvent e) {
			Component cmd = (Component) e.getSource();
			// Unsealing sends a null date; only sealing sends the date typed in the field.
			String fzrq = null;
			if (yes) {
				fzrq = txtFzrq.getText();
			}
			if (ZCFixPanel.isSure(cmd, "确定" + getName() + "吗？")) {
				if (SecureAccesser.isSuccess(SecureAccesser.commitRequest(Catalog.YEWU_CPBBGL, Constant.封账或解解除,
						new Object[] { yes, fzrq }), null)) {
					// the unseal button only exists when the user has that right
					if (cmdJf != null) {
						// After a successful seal, unseal becomes available; after unsealing it is
						// disabled and the date is cleared.
						cmdJf.setEnabled(yes);
					}
					if (!yes) {
						txtFzrq.setText(null);
					}
				}
			}
		}
	}

}
