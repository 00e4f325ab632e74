/*
 * Bridges a combo's value and a plain text field. setItem remembers the object and shows its
 * renderer name. getItem returns that object while the text still shows its name; otherwise it
 * looks the text up among the renderer's ids, by name or by id text, and falls back to the raw
 * string. ZCComboBox replaces the renderer when its items change.
 */
package com.solrinix.swing;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JTextField;

/**
 * A combo editor on a given text field. With a renderer (ZCComboBox), the field shows an item's
 * name and a typed name is turned back into its id.
 */
public class ZCComboBoxEditor implements ComboBoxEditor {
    private final JTextField field;
    private Object item;
    ZCRenderer renderer;

    public ZCComboBoxEditor(JTextField field) {
        this.field = field;
    }

    ZCComboBoxEditor(JTextField field, ZCRenderer renderer) {
        this(field);
        this.renderer = renderer;
    }

    public Component getEditorComponent() {
        return field;
    }

    private String show(Object o) {
        if (o == null)
            return "";
        Object s = renderer != null ? renderer.getShow(o) : o;
        return s == null ? "" : s.toString();
    }

    public void setItem(Object anObject) {
        item = anObject;
        String text = show(anObject);
        // Text is set only when it differs, so repeated setItem calls leave the caret and any
        // typing undisturbed.
        if (!text.equals(field.getText()))
            field.setText(text);
    }

    public Object getItem() {
        String text = field.getText();
        if (item != null && text.equals(show(item)))
            return item;
        if (renderer != null) {
            for (Object id : renderer.getIds()) {
                // The first id whose name or id string equals the text wins, so duplicate names
                // resolve to the earliest id.
                if (text.equals(show(id)) || text.equals(String.valueOf(id)))
                    return id;
            }
        }
        // Unknown text comes back as a String, which an editable combo takes as a new value.
        return text;
    }

    public void selectAll() {
        field.selectAll();
        field.requestFocusInWindow();
    }

    public void addActionListener(ActionListener l) {
        field.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        field.removeActionListener(l);
    }
}
