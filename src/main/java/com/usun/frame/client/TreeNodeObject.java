package com.usun.frame.client;

import com.solrinix.frame.client.MainPaneRoot;

import java.awt.Container;
import java.lang.reflect.Method;

import javax.swing.JOptionPane;

/**
 * User object of a module tree leaf: the shown name, the screen class to open and the module ID.
 * Each getComponent() builds a screen of its own (the tree's frame keeps the one it shows).
 */
public class TreeNodeObject {
    private final String name;
    private final String panelClass;
    private final String moduleID;

    public TreeNodeObject(String name, String panelClass, String moduleID) {
        this.name = name;
        this.panelClass = panelClass;
        this.moduleID = moduleID;
    }

    public String getModuleID() {
        return moduleID;
    }

    public String getPanelClass() {
        return panelClass;
    }

    /**
     * The module's screen: an instance of the class, named after the node and given the module
     * ID through its setModuleID(String) if it has one. Null (after a message) if it cannot be
     * built.
     */
    public Container getComponent() {
        try {
            Object o = Class.forName(panelClass).getDeclaredConstructor().newInstance();
            Container c = (Container) o;
            c.setName(name);
            if (c instanceof MainPaneRoot && ((MainPaneRoot) c).getReportTitle().length() == 0) {
                ((MainPaneRoot) c).setReportTitle(name); // print templates are named after the module
            }
            try {
                Method m = o.getClass().getMethod("setModuleID", String.class);
                m.invoke(o, moduleID);
            } catch (NoSuchMethodException e) {
                // a screen without module ID
            }
            return c;
        } catch (Exception e) {
            e.printStackTrace();
            Throwable t = e.getCause() != null ? e.getCause() : e;
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
                    "无法打开模块 " + name + " (" + panelClass + "):\n" + t, "错误", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    public String toString() {
        return name;
    }
}
