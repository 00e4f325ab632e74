/*
 * Builds a dialog for setting or lifting the close-of-books date. Each run reads the current flag
 * and date in a single-row query and fills the shared date field. It then adds a seal button, an
 * unseal button or both, according to the user's command rights. Both buttons use the inner Fz
 * action, which asks for confirmation and sends the flag and date to the server. On success it
 * updates the shared unseal button and date field.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.bbgl.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.client.ObjectFromServlet;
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

class CloseAccountAction extends ZCAction {
    public CloseAccountAction() {
        super("封账/解除(F)");
    }

    public void actionPerformed(final ActionEvent e) {
        final ZCFixPanel subPane = new ZCFixPanel();// 功能性Pane
        String moduleId = "BB100001";
        // The map keys are the selected column names, which the next two lines read.
        Map<String, String> fzxx = ClientUtil.getSingleRow("SELECT 封账标记,封账日期 FROM dual", null);
        String fzzt = fzxx.get("封账标记");
        String fzrq = fzxx.get("封账日期");
        txtFzrq.setText(fzrq);
        subPane.addComToModel(new JLabel("封账日期"));
        subPane.addComToModel(txtFzrq);
        // Right 2 grants sealing; without it the date field is disabled, so the shown date is
        // read-only.
        if (ClientUtil.hasCommandRight(moduleId, 2)) {
            JButton cmdFz = new ZCButton(new Fz(true));
            subPane.addComToModel(cmdFz);
            subPane.newLine(2);
            new TextFieldGroup(txtFzrq, cmdFz);
        } else
            txtFzrq.setEnabled(false);
        if (ClientUtil.hasCommandRight(moduleId, 4)) {
            cmdJf = new ZCButton(new Fz(false));
            subPane.addComToModel(cmdJf);
            subPane.newLine(2);
            // Unsealing is offered only when the stored flag is "1", meaning the books are
            // currently sealed.
            cmdJf.setEnabled("1".equals(fzzt));
        }
        // The log table is built only on demand; the button disables itself afterwards, so the
        // table is added at most once per dialog.
        subPane.addComToModel(new ZCButton(new ZCAction("查看日志(V)") {
            public void actionPerformed(ActionEvent e) {
                MainPaneRoot logPane = new MainPaneRoot(new String[]{"操作时间", "操作描述", "操作用户"}, "", null);
                String sql = "SELECT TOP 10 czsj,czms + ISNULL(djbh,'') czms,yhm FROM sys_log WHERE czms IN('封账','解除封账') ORDER BY czsj DESC";
                logPane.loadDataToTable(ClientUtil.getSqlResult(sql));
                logPane.setTitle("最近10次操作记录");
                // Shows one row more than the data, capped at 11: for example, 3 log rows give 4
                // visible rows and 10 give 11.
                logPane.getMainTable().setVisibleRowCount(Math.min(11, logPane.getMainTable().getRowCount() + 1));
                subPane.addComToModel(logPane, 3, true);
                // Repacking lets the dialog grow to fit the newly added table.
                SwingUtilities.getWindowAncestor(subPane).pack();
                ((JButton) e.getSource()).setEnabled(false);
            }
        }));
        subPane.newLine();
        ZCFixPanel.showWithDialog(null, getName(), true, subPane);
    }

    private final JTextField txtFzrq = new ZCDateTextField();
    /**
     * Stays null for users without right 4, which is why Fz checks it before use.
     */
    private JButton cmdJf;

    class Fz extends ZCAction {
        /**
         * True seals up to the entered date; false lifts the seal.
         */
        boolean yes;

        Fz(boolean yes) {
            super(yes ? "到期封账(F)" : "解除封账(J)");
            this.yes = yes;
        }

        public void actionPerformed(ActionEvent e) {
            Component source = (Component) e.getSource();
            String fzrq = null;
            // Only sealing sends a date; unsealing passes null.
            if (yes)
                fzrq = txtFzrq.getText();
            boolean sure = ZCFixPanel.isSure(source, "确定" + getName() + "吗？");
            if (sure) {
                ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CPBBGL, Constant.封账或解解除, new Object[]{yes, fzrq});
                if (SecureAccesser.isSuccess(ofs, null)) {
                    // the unseal button exists only for users with that right
                    if (cmdJf != null)
                        cmdJf.setEnabled(yes);
                    // A successful unseal leaves no date in effect, so the field is cleared.
                    if (!yes)
                        txtFzrq.setText(null);
                }
            }
        }
    }
}
