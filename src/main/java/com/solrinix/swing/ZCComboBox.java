package com.solrinix.swing;

import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * A combo of codes shown by name: the model holds the ids, the ZCRenderer their names. So
 * getSelectedItem, setSelectedItem and ItemEvent.getItem all deal in ids.
 */
public class ZCComboBox extends JComboBox {
    protected ZCRenderer renderer;
    protected boolean acceptNew;

    public ZCComboBox() {
        this(new ZCRenderer());
    }

    public ZCComboBox(ZCRenderer renderer) {
        super(new DefaultComboBoxModel(renderer.getIds()));
        this.renderer = renderer;
        setRenderer(renderer);
        setEditor(new ZCComboBoxEditor(new JTextField(), renderer));
    }

    /** A combo over the given model of shown objects (used by SearchCombox). */
    protected ZCComboBox(javax.swing.ComboBoxModel model) {
        super(model);
        this.renderer = new ZCRenderer();
        setRenderer(renderer);
    }

    public ZCComboBox(ComboItem[] items) {
        this(new ZCRenderer(items));
    }

    public ZCComboBox(Object[] ids, Object[] names) {
        this(new ZCRenderer(ids, names));
    }

    /** Items are ComboItems or List rows (id, name); anything else is its own id and name. */
    public ZCComboBox(Vector items) {
        this(toRenderer(items));
    }

    static ZCRenderer toRenderer(List items) {
        ZCRenderer r = new ZCRenderer();
        if (items != null)
            for (Object o : items) {
                if (o instanceof ComboItem)
                    r.addItem((ComboItem) o);
                else if (o instanceof List)
                    r.addItem(new ComboItem((List) o));
                else
                    r.addItem(o, o);
            }
        return r;
    }

    public ZCRenderer getZCRenderer() {
        return renderer;
    }

    public void addItem(Object id, Object name) {
        renderer.addItem(id, name);
        super.addItem(id);
    }

    public void insertItemAt(Object id, Object name, int index) {
        renderer.addItem(id, name);
        super.insertItemAt(id, index);
    }

    /** The name of the selected item (its text when typed in). */
    public String getSelectedItemName() {
        Object sel = getSelectedItem();
        if (sel == null)
            return null;
        Object show = renderer.getShow(sel);
        return show == null ? null : show.toString();
    }

    public void setItems(String[] ids, String[] names) {
        setItems(new ZCRenderer(ids, names));
    }

    public void setItems(String[] ids) {
        setItems(ids, ids);
    }

    /** Replaces all items, keeping the selection when its id is still there. */
    protected void setItems(ZCRenderer r) {
        Object sel = getSelectedItem();
        renderer = r;
        setRenderer(r);
        if (getEditor() instanceof ZCComboBoxEditor)
            ((ZCComboBoxEditor) getEditor()).renderer = r;
        DefaultComboBoxModel m = new DefaultComboBoxModel(r.getIds());
        m.setSelectedItem(null);
        setModel(m);
        if (sel != null && m.getIndexOf(sel) >= 0)
            setSelectedItem(sel);
    }

    /** Lets the user type a value; an unknown text is then taken as a new id. */
    public void setAcceptNew(boolean acceptNew) {
        this.acceptNew = acceptNew;
        setEditable(acceptNew);
    }

    public boolean isAcceptNew() {
        return acceptNew;
    }
}
