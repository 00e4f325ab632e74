package com.usun.frame.client;

import java.awt.BorderLayout;

import javax.swing.JApplet;

/**
 * Applet that shows a login form. The form gets the applet as client property "callback" and the
 * server root (applet parameter "servletRoot", else the code base) as client property "servletRoot".
 */
public class LoginAppletRoot extends JApplet {
    private static final long serialVersionUID = 1L;
    protected final LoginGUIRoot loginGUI;

    public LoginAppletRoot(LoginGUIRoot loginGUI) {
        this.loginGUI = loginGUI;
    }

    public void init() {
        String root = getParameter("servletRoot");
        if (root == null || root.length() == 0) {
            root = getCodeBase().toString();
        }
        if (!root.endsWith("/")) {
            root = root + "/";
        }
        loginGUI.putClientProperty("callback", this);
        loginGUI.putClientProperty("servletRoot", root);
        loginGUI.buildForm();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(loginGUI, BorderLayout.CENTER);
    }
}
