package com.usun.frame.client;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.swing.ZCFixPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Login form: user name and password, sent as LOGIN (16777214, 0, {yhm, mm}) to the server root
 * held in client property "servletRoot". On success the reply goes to getPlatform, whose window is
 * shown while the login window hides until that window is closed; on failure the server's message
 * is shown in the form.
 */
public abstract class LoginGUIRoot extends JComponent implements ActionListener {
    private static final long serialVersionUID = 1L;
    private final boolean closeable;
    private final JTextField txtUser = new JTextField(16);
    private final JPasswordField txtPwd = new JPasswordField(16);
    private final JButton cmdLogin = new JButton("登录(L)");
    private final JButton cmdClose = new JButton("关闭(C)");
    private final JLabel lblMessage = new JLabel(" ");
    private boolean built;

    /** @param closeable whether the form offers a button that closes its window */
    public LoginGUIRoot(boolean closeable) {
        this.closeable = closeable;
        setLayout(new BorderLayout());
    }

    /** Builds the form once; called when the callback and server root are in place. */
    void buildForm() {
        if (built) {
            return;
        }
        built = true;
        ZCFixPanel container = new ZCFixPanel();
        container.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
        insertComponentsBeforeUser(container);
        if (container.getComponentCount() > 0) {
            container.newLine();
        }
        JLabel lbl = new JLabel("用户名(U)");
        lbl.setDisplayedMnemonic('U');
        lbl.setLabelFor(txtUser);
        container.addComToModel(lbl);
        container.addComToModel(txtUser, 2, true);
        container.newLine();
        lbl = new JLabel("密    码(P)");
        lbl.setDisplayedMnemonic('P');
        lbl.setLabelFor(txtPwd);
        container.addComToModel(lbl);
        container.addComToModel(txtPwd, 2, true);

        txtUser.addActionListener(this);
        txtPwd.addActionListener(this);
        cmdLogin.setMnemonic('L');
        cmdLogin.addActionListener(this);
        JPanel buttons = new JPanel();
        buttons.add(cmdLogin);
        if (closeable) {
            cmdClose.setMnemonic('C');
            cmdClose.addActionListener(this);
            buttons.add(cmdClose);
        }
        lblMessage.setForeground(Color.red);
        lblMessage.setHorizontalAlignment(JLabel.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.add(lblMessage, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.CENTER);
        add(container, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    public void addNotify() {
        buildForm();
        super.addNotify();
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == cmdClose) {
            Window w = SwingUtilities.getWindowAncestor(this);
            if (w != null) {
                w.dispose();
            }
        } else if (src == txtUser) {
            txtPwd.requestFocus();
        } else {
            login();
        }
    }

    /** Sends the login request and opens the main window, or shows why it failed. */
    protected void login() {
        String yhm = txtUser.getText().trim();
        if (yhm.length() == 0) {
            lblMessage.setText("请输入用户名");
            txtUser.requestFocus();
            return;
        }
        String mm = new String(txtPwd.getPassword());
        SecureAccesser.setServletRoot(getServerRoot());
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            ObjectFromServlet ofs = SecureAccesser.commitRequest(16777214, 0, new String[]{yhm, mm});
            if (!ofs.isSuccess()) {
                lblMessage.setText(String.valueOf(ofs.getReturnedValue()));
                txtPwd.selectAll();
                txtPwd.requestFocus();
                return;
            }
            lblMessage.setText(" ");
            SecureAccesser.setUser(yhm);
            Window platform = getPlatform(ofs.getReturnedValue());
            if (platform == null) {
                return;
            }
            final Window loginWindow = SwingUtilities.getWindowAncestor(this);
            if (loginWindow != null && loginWindow != platform) {
                loginWindow.setVisible(false);
                platform.addWindowListener(new WindowAdapter() {
                    public void windowClosed(WindowEvent we) {
                        txtPwd.setText("");
                        loginWindow.setVisible(true);
                    }
                });
            }
            if (platform instanceof Frame) {
                ((Frame) platform).setExtendedState(Frame.MAXIMIZED_BOTH);
            }
            platform.setVisible(true);
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    /** The server root URL (ending with '/') the login is sent to. */
    protected String getServerRoot() {
        return (String) getClientProperty("servletRoot");
    }

    /** Applies the current look and feel to every open window. */
    protected void setUI() {
        for (Window w : Window.getWindows()) {
            SwingUtilities.updateComponentTreeUI(w);
        }
    }

    /** Adds inputs above the user name, e.g. the account book choice. */
    protected abstract void insertComponentsBeforeUser(ZCFixPanel container);

    /** Builds the main window from the login reply. */
    protected abstract Window getPlatform(Object objectReturnFromServlet);
}
