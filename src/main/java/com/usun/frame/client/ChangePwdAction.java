/*
 * Asks for the old password and the new one twice in a modal dialog, then sends the change to the
 * server through SecureAccesser. actionPerformed keeps showing the dialog until the change is
 * accepted or the user cancels; save does the check and the request.
 */
package com.usun.frame.client;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.purview.data.UserInfoData;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/** Changes the logged-in user's password: CHANGE PASSWORD = (16777214, 12, {yhm, oldPwd, newPwd}). */
public class ChangePwdAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    /**
     * The dialog title is this name with "..." appended, read back through getValue(NAME).
     */
    public ChangePwdAction(String name) {
        super(name.concat("..."));
    }

    public void actionPerformed(ActionEvent e) {
        // The source is the parent only when it is a Component on screen; otherwise the shared
        // root frame of JOptionPane is used.
        Component parent = e.getSource() instanceof Component ? (Component) e.getSource() : null;
        if (parent == null || !parent.isShowing()) {
            parent = JOptionPane.getRootFrame();
        }
        JPasswordField oldPwd = new JPasswordField(16), newPwd = new JPasswordField(16), newPwd2 = new JPasswordField(16);
        JPanel p = new JPanel(new GridLayout(3, 2, 4, 4));
        p.add(new JLabel("原密码"));
        p.add(oldPwd);
        p.add(new JLabel("新密码"));
        p.add(newPwd);
        p.add(new JLabel("确认新密码"));
        p.add(newPwd2);
        String title = (String) getValue(NAME);
        // The same fields are shown again after a refusal, so the typed text stays for correction;
        // Cancel or closing the dialog ends the loop.
        while (JOptionPane.showConfirmDialog(parent, p, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            String refused = save(oldPwd.getPassword(), newPwd.getPassword(), newPwd2.getPassword());
            if (refused == null) {
                JOptionPane.showMessageDialog(parent, "密码已修改", title, JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            JOptionPane.showMessageDialog(parent, refused, title, JOptionPane.WARNING_MESSAGE);
        }
    }

    /** Changes the logged-in user's password: null when done, else why it was refused (the server's message). */
    public String save(char[] oldPwd, char[] newPwd, char[] newPwd2) {
        // A mismatch is caught here and never reaches the server; two empty entries count as
        // equal.
        if (!Arrays.equals(newPwd, newPwd2)) {
            return "两次输入的新密码不一致";
        }
        ObjectFromServlet ofs = SecureAccesser.commitRequest(16777214, 12, new String[]{
                UserInfoData.single.getYhm(), new String(oldPwd), new String(newPwd)});
        // String.valueOf turns a missing server message into "null", so a failure never returns
        // null.
        return ofs.isSuccess() ? null : String.valueOf(ofs.getReturnedValue());
    }
}
