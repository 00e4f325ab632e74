/*
 * Chains inputs in the order they were added. One shared key listener and one shared focus
 * listener go on each input, or on the editor of an editable combo, since that component receives
 * keys and focus. On Enter without modifiers, enterPressed finds the input and moves focus to the
 * next input that is showing, enabled and focusable. When none is left, it clicks the default
 * button if that button is enabled and showing. TableChecker reads getDefaultButton to tie the
 * same button to a table's selection.
 */
package com.solrinix.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Inputs filled in one after another: Enter in an input moves to the next enabled one, and in the
 * last one presses the default button. An input whose client property "solrinixEnterDefault" is
 * Boolean.FALSE handles Enter itself. When bgColor is set, the focused input shows it.
 */
public class TextFieldGroup {
    /**
     * Static, so one color applies to the inputs of every group; null turns the highlight off.
     */
    public static Color bgColor;

    private final List<JComponent> inputs = new ArrayList<JComponent>();
    private final AbstractButton defaultButton;
    private final KeyAdapter enterKey = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiersEx() == 0)
                enterPressed((JComponent) e.getComponent(), e);
        }
    };
    private final FocusAdapter highlight = new FocusAdapter() {
        // Shared by all inputs: holds the background saved by the latest focusGained, which
        // focusLost puts back on the component losing focus.
        private Color old;

        public void focusGained(FocusEvent e) {
            if (bgColor != null) {
                old = e.getComponent().getBackground();
                e.getComponent().setBackground(bgColor);
            }
        }

        public void focusLost(FocusEvent e) {
            if (bgColor != null && old != null)
                e.getComponent().setBackground(old);
        }
    };

    public TextFieldGroup(JComponent[] inputs, AbstractButton defaultButton) {
        this.defaultButton = defaultButton;
        for (JComponent c : inputs)
            addInput(c);
    }

    public TextFieldGroup(JTextField input, AbstractButton defaultButton) {
        this(new JComponent[] { input }, defaultButton);
    }

    /** The first button among buttons is the default one. */
    public TextFieldGroup(JComponent[] inputs, Component[] buttons) {
        // With no AbstractButton among buttons the group has no default button, so Enter in the
        // last input does nothing.
        this(inputs, firstButton(buttons));
    }

    private static AbstractButton firstButton(Component[] buttons) {
        for (Component c : buttons)
            if (c instanceof AbstractButton)
                return (AbstractButton) c;
        return null;
    }

    AbstractButton getDefaultButton() {
        return defaultButton;
    }

    /** The component that receives the keys: the editor of an editable combo. */
    private static JComponent keyTarget(JComponent c) {
        if (c instanceof JComboBox && ((JComboBox) c).isEditable())
            return (JComponent) ((JComboBox) c).getEditor().getEditorComponent();
        return c;
    }

    public void addInput(JComponent c) {
        // Null and duplicate inputs are ignored, so the listeners are never attached twice to the
        // same input.
        if (c == null || inputs.contains(c))
            return;
        inputs.add(c);
        keyTarget(c).addKeyListener(enterKey);
        keyTarget(c).addFocusListener(highlight);
    }

    public void removeInput(JComponent c) {
        if (inputs.remove(c)) {
            keyTarget(c).removeKeyListener(enterKey);
            keyTarget(c).removeFocusListener(highlight);
        }
    }

    private void enterPressed(JComponent source, KeyEvent e) {
        int index = -1;
        // The input and its key target are both compared, because for an editable combo the event
        // comes from the editor field.
        for (int i = 0; i < inputs.size(); i++)
            if (inputs.get(i) == source || keyTarget(inputs.get(i)) == source)
                index = i;
        if (index < 0)
            return;
        JComponent input = inputs.get(index);
        // The opt-out property is read from both the registered input and the event source, so it
        // works set on a combo or on its editor field.
        if (Boolean.FALSE.equals(input.getClientProperty("solrinixEnterDefault"))
                || Boolean.FALSE.equals(source.getClientProperty("solrinixEnterDefault")))
            return;
        // While a combo's popup is open, Enter is left to the combo so it can commit the
        // highlighted item.
        if (input instanceof JComboBox && ((JComboBox) input).isPopupVisible())
            return;
        // Only inputs after this one are tried; focus never wraps back to the first input.
        for (int i = index + 1; i < inputs.size(); i++) {
            JComponent next = inputs.get(i);
            if (next.isShowing() && next.isEnabled() && keyTarget(next).isFocusable()) {
                keyTarget(next).requestFocusInWindow();
                // Consuming the event keeps the component from also handling this Enter.
                e.consume();
                return;
            }
        }
        // The key is consumed only when the button is clicked; otherwise Enter reaches the
        // component as usual.
        if (defaultButton != null && defaultButton.isEnabled() && defaultButton.isShowing()) {
            e.consume();
            defaultButton.doClick();
        }
    }
}
