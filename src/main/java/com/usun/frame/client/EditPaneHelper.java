/*
 * Lays out caption-and-input pairs on a ZCFixPanel and remembers each input under its field name,
 * so a form can be filled from a field-to-value Map and read back into one. Every addFieldInput
 * overload goes through one private method, which asks the main pane for the caption and for
 * hidden columns. showFieldsValue and fetchFieldsValue walk the registered inputs in the order
 * they were added and convert values by component type. Components of other types fall back to a
 * public setText or getText found by reflection.
 */
package com.usun.frame.client;

import com.ralvolor.wms.gui.CodeWrapper;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.MultiComboBox;
import com.solrinix.swing.ZCFixPanel;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.JTextComponent;

/**
 * Lays out the inputs of an edit form, one per field, with the field's caption from the main
 * pane, and moves values between the inputs and field → value Maps.
 */
public class EditPaneHelper {
    /** True (the default) leaves out the inputs of columns the main pane hides (not of fields it has no column for). */
    public boolean ignoreHiddedField = true;
    /**
     * Supplies captions through getString and the column lookups that decide whether a field is
     * skipped.
     */
    private final MainPaneRoot pane;
    /**
     * Field to input; the LinkedHashMap keeps the layout order, and registering a field again
     * replaces its input but keeps its first position.
     */
    private final Map<String, Component> inputs = new LinkedHashMap<String, Component>();

    public EditPaneHelper(MainPaneRoot pane) {
        this.pane = pane;
    }

    /** Adds caption and input; returns the caption label, null when the field is hidden. */
    public JLabel addFieldInput(ZCFixPanel fp, String field, Component input) {
        return add(fp, field, null, input, 1, false, false);
    }

    public JLabel addFieldInput(ZCFixPanel fp, String field, Component input, int gridWidth) {
        return add(fp, field, null, input, gridWidth, false, true);
    }

    public JLabel addFieldInput(ZCFixPanel fp, String field, String caption, Component input) {
        return add(fp, field, caption, input, 1, false, false);
    }

    public JLabel addFieldInput(ZCFixPanel fp, String field, Component input, int gridWidth, boolean fill) {
        return add(fp, field, null, input, gridWidth, fill, true);
    }

    public JLabel addFieldInput(ZCFixPanel fp, String field, String caption, Component input, int gridWidth,
            boolean fill) {
        return add(fp, field, caption, input, gridWidth, fill, true);
    }

    private JLabel add(ZCFixPanel fp, String field, String caption, Component input, int gridWidth, boolean fill,
            boolean sized) {
        // A field with no column (findColumn below zero) is still laid out; only a column the pane
        // hides is skipped, and then nothing is added or registered.
        if (ignoreHiddedField && pane.findColumn(field) >= 0 && pane.isHideColumn(field))
            return null;
        JLabel lbl = new JLabel(caption != null ? caption : pane.getString(field));
        lbl.setLabelFor(input);
        fp.addComToModel(lbl);
        // Only the overloads that take a gridWidth set sized, so only they pass width and fill to
        // the panel.
        if (sized)
            fp.addComToModel(input, gridWidth, fill);
        else
            fp.addComToModel(input);
        inputs.put(field, input);
        return lbl;
    }

    /** Registers input as the input of field without laying it out; null removes it. */
    public void putFieldInput(String field, Component input) {
        if (input == null)
            inputs.remove(field);
        else
            inputs.put(field, input);
    }

    public Component getFieldInput(String field) {
        return inputs.get(field);
    }

    public JTextComponent getFieldTextInput(String field) {
        Component c = inputs.get(field);
        // Null when the field has no input or its input is not a text component.
        return c instanceof JTextComponent ? (JTextComponent) c : null;
    }

    public JComboBox getFieldComboBoxInput(String field) {
        Component c = inputs.get(field);
        return c instanceof JComboBox ? (JComboBox) c : null;
    }

    /** Shows the values of data on the inputs of the fields it holds. */
    public void showFieldsValue(Map data) {
        if (data == null)
            return;
        // Only fields present as keys are touched; a key mapped to null still clears its input,
        // since containsKey is tested and not the value.
        for (Map.Entry<String, Component> e : inputs.entrySet())
            if (data.containsKey(e.getKey()))
                showValueOnComponent(data.get(e.getKey()), e.getValue());
    }

    /** Puts the value of each input into data under its field. */
    @SuppressWarnings("unchecked")
    public void fetchFieldsValue(Map data) {
        // Every registered input is written, replacing any value data already holds under the same
        // field.
        for (Map.Entry<String, Component> e : inputs.entrySet())
            data.put(e.getKey(), valueOf(e.getValue()));
    }

    /** Shows value on an input (text, combo, check box, spinner, multi combo...). */
    public static void showValueOnComponent(Object value, Component c) {
        // A ComboItem is reduced to its id first, so the comparisons below work on ids.
        if (value instanceof ComboItem)
            value = ((ComboItem) value).getId();
        String text = value == null ? "" : value.toString();
        if (c instanceof JTextComponent) {
            ((JTextComponent) c).setText(text);
        } else if (c instanceof JComboBox) {
            JComboBox cb = (JComboBox) c;
            for (int i = 0; i < cb.getItemCount(); i++) {
                Object item = cb.getItemAt(i);
                Object id = item instanceof ComboItem ? ((ComboItem) item).getId() : item;
                // Items are matched by the string form of their id, or of the item itself; for
                // example, value 3 selects an item whose id is "3".
                if (id != null && id.toString().equals(text)) {
                    cb.setSelectedIndex(i);
                    return;
                }
            }
            // With no match, null clears the selection and any other value goes to setSelectedItem
            // unchanged.
            if (value == null)
                cb.setSelectedIndex(-1);
            else
                cb.setSelectedItem(value);
        } else if (c instanceof JToggleButton) {
            ((AbstractButton) c).setSelected("1".equals(text) || "true".equalsIgnoreCase(text) || "是".equals(text));
        } else if (c instanceof JSpinner) {
            JSpinner sp = (JSpinner) c;
            // A null or empty value leaves the spinner unchanged.
            if (text.length() == 0)
                return;
            if (sp.getModel() instanceof SpinnerNumberModel) {
                // The number takes the type of the spinner's current value: with a current
                // Integer, text "3.7" gives Integer 3. Text that is not a number throws
                // NumberFormatException.
                Number n = new java.math.BigDecimal(text.trim());
                Object cur = sp.getValue();
                sp.setValue(cur instanceof Integer ? (Object) Integer.valueOf(n.intValue())
                        : cur instanceof Long ? (Object) Long.valueOf(n.longValue()) : (Object) Double.valueOf(n.doubleValue()));
            } else {
                sp.setValue(value);
            }
        } else if (c instanceof MultiComboBox) {
            ((MultiComboBox) c).setSelectedItemsFromList(text);
        } else if (c instanceof JLabel) {
            ((JLabel) c).setText(text);
        } else if (c != null) {
            // Any other component needs a public setText(String), else invoke throws
            // IllegalArgumentException.
            invoke(c, "setText", text);
        }
    }

    /** The value an input holds (ids for combos, "1"/"0" for check boxes). */
    public static Object valueOf(Component c) {
        if (c instanceof JTextComponent)
            return ((JTextComponent) c).getText();
        if (c instanceof JComboBox) {
            Object item = ((JComboBox) c).getSelectedItem();
            if (item instanceof CodeWrapper) // the code box of a MaterialComp
                return ((CodeWrapper) item).getCode();
            // Other items are returned as they are; no selection gives null.
            return item instanceof ComboItem ? ((ComboItem) item).getId() : item;
        }
        if (c instanceof JToggleButton)
            return ((AbstractButton) c).isSelected() ? "1" : "0";
        if (c instanceof JSpinner)
            return ((JSpinner) c).getValue();
        if (c instanceof MultiComboBox)
            return ((MultiComboBox) c).getSelectedIDsList();
        if (c instanceof JLabel)
            return ((JLabel) c).getText();
        // Other components are read through a public no-argument getText; a null component gives
        // null.
        return c == null ? null : invoke(c, "getText", null);
    }

    private static Object invoke(Component c, String name, String arg) {
        try {
            // A null arg selects the no-argument method, so setter calls must pass a non-null
            // string.
            Method m = arg == null ? c.getClass().getMethod(name) : c.getClass().getMethod(name, String.class);
            return arg == null ? m.invoke(c) : m.invoke(c, arg);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException(c.getClass().getName() + " has no public " + name, ex);
        }
    }
}
