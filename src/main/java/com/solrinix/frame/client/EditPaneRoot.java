package com.solrinix.frame.client;

import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * An add/modify form shown in a dialog: the subclass builds its inputs in jbInit(cmdSave), takes
 * the old values in init(Object) (kept in param) and sends them in save(cmdSave); a true result
 * closes the dialog. The layout is built when the pane is first added to a container.
 */
public class EditPaneRoot extends JPanel implements ActionListener {
    private static final long serialVersionUID = 1L;

    /** The pane whose jbInit is running; lets the static addInputOn check hidden columns. */
    private static EditPaneRoot building;

    /** True for an add form, false for a modify form. */
    protected boolean toAdd;
    /** The old data given to init. */
    protected Object param;
    protected final JButton cmdSave = new ZCButton("保存(S)");
    protected final JButton cmdClose = new ZCButton("关闭(C)");
    private MainPaneRoot mainPane;
    private boolean built;

    public EditPaneRoot() {
        this(null, true);
    }

    public EditPaneRoot(boolean toAdd) {
        this(null, toAdd);
    }

    public EditPaneRoot(Object param, boolean toAdd) {
        super(new BorderLayout());
        this.param = param;
        this.toAdd = toAdd;
        cmdSave.setMnemonic('S');
        cmdClose.setMnemonic('C');
        cmdSave.addActionListener(this);
        cmdClose.addActionListener(this);
    }

    /** The pane whose rows this form edits; its captions and hidden columns apply. */
    public void setMainPane(MainPaneRoot mainPane) {
        this.mainPane = mainPane;
    }

    public MainPaneRoot getMainPane() {
        return mainPane;
    }

    public void addNotify() {
        super.addNotify();
        buildUI();
    }

    /** Builds the form (jbInit) and its buttons once. */
    protected void buildUI() {
        if (built)
            return;
        built = true;
        EditPaneRoot outer = building;
        building = this;
        try {
            JPanel inputs = jbInit(cmdSave);
            if (inputs != null)
                add(inputs, BorderLayout.CENTER);
        } finally {
            building = outer;
        }
        List commands = new ArrayList();
        commands.add(cmdSave);
        commands.add(cmdClose);
        Container bar = createButtonsBar(commands);
        if (bar != null)
            add(bar, BorderLayout.SOUTH);
    }

    /** Builds the inputs; cmdSave is the save button. */
    protected JPanel jbInit(AbstractButton cmdSave) {
        return new JPanel();
    }

    /** The bar holding the command buttons (cmdSave and cmdClose first given). */
    protected Container createButtonsBar(List commands) {
        return ZCFixPanel.getButtonPane(true, (Component[]) commands.toArray(new Component[commands.size()]));
    }

    /**
     * Takes the data to edit (a Map, a bean, a key...); builds the form first, so that the
     * subclass's init, which calls this first, finds its inputs to show the values in.
     */
    protected void init(Object newData) {
        param = newData;
        buildUI();
    }

    /** The data of the form; by default the data given to init. */
    protected Object getNewData() {
        return param;
    }

    /**
     * Saves the form; true closes the dialog. By default sends getNewData() to the main pane as
     * request type 1 (add) or 2 (modify).
     */
    public boolean save(AbstractButton cmdSave) {
        if (mainPane == null)
            return false;
        Object nw = getNewData();
        boolean ok = mainPane.request(toAdd ? 1 : 2, new Object[] { nw });
        if (ok && nw instanceof Map) {
            if (toAdd)
                mainPane.addRow((Map) nw);
            else
                com.usun.frame.client.MainPaneHelper.updateRow(mainPane, (Map) nw, mainPane.getSelectedRow());
        }
        return ok;
    }

    /** Called when the user closes the form; false keeps it open. Closing is always allowed here. */
    protected boolean closeAction() {
        return true;
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == cmdSave) {
            if (cmdSave.isEnabled() && save(cmdSave))
                closeWindow();
        } else if (src == cmdClose) {
            if (closeAction())
                closeWindow();
        }
    }

    /** Disposes the window holding this form. */
    protected void closeWindow() {
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null)
            w.dispose();
    }

    /** True when the main pane hides the column field. */
    public boolean isHideColumn(String field) {
        return mainPane != null && mainPane.isHideColumn(field);
    }

    private String caption(String field) {
        return mainPane != null ? mainPane.getString(field) : MainPaneRoot.getStringResource(field);
    }

    /** A field that is a caption rather than a column name (e.g. 板件条码) is never hidden. */
    private static boolean hides(EditPaneRoot pane, String field) {
        return pane != null && pane.isHideColumn(field)
                && (pane.mainPane.findColumn(field) >= 0 || field.matches("[\\w ]+"));
    }

    /** Adds the caption of field and input to fp unless the main pane hides field. */
    protected boolean addInputOn(ZCFixPanel fp, String field, JComponent input, boolean fill) {
        if (hides(this, field))
            return false;
        fp.addComToModel(new JLabel(caption(field)));
        fp.addComToModel(input, fill);
        return true;
    }

    /**
     * Adds the caption of field and input (gridWidth cells wide) to fp unless the main pane of the
     * form being built hides field.
     */
    public static boolean addInputOn(ZCFixPanel fp, String field, JComponent input, int gridWidth, boolean fill) {
        EditPaneRoot pane = building;
        if (hides(pane, field))
            return false;
        fp.addComToModel(new JLabel(pane != null ? pane.caption(field) : MainPaneRoot.getStringResource(field)));
        fp.addComToModel(input, gridWidth, fill);
        return true;
    }

    /** Shows this form in a dialog over the main pane. */
    public void showDialog(String title, boolean modal) {
        showDialog(mainPane, title, modal);
    }

    /** Shows this form in a dialog over owner. */
    public void showDialog(Component owner, String title, boolean modal) {
        ZCFixPanel.showWithDialog(owner, title, modal, this);
    }

    /** Shows pane in a dialog over owner; owner becomes its main pane when it has none. */
    public static void showDefaultDialog(Component owner, String title, boolean modal, EditPaneRoot pane) {
        if (pane.mainPane == null && owner instanceof MainPaneRoot)
            pane.setMainPane((MainPaneRoot) owner);
        ZCFixPanel.showWithDialog(owner, title, modal, pane);
    }
}
