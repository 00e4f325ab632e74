/*
 * Text field whose value is a comma-separated list of chosen options. While it has focus, a popup
 * grid of option checkboxes sits on the window's popup layer; toggling a box edits the field's
 * document directly, and losing focus removes the grid. Without options it behaves as a plain
 * LimitedField.
 */
package com.ralvolor.wms.gui;

import com.solrinix.swing.LimitedField;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

public class ChoiceInputField extends LimitedField implements ItemListener {

    private transient JPanel inputGrid;
    private final String[] options;
    final char separator = ',';

    public ChoiceInputField(String[] options, int columns, int limitedLength) {
        super(columns, limitedLength);
        this.options = options;
    }

    protected void processFocusEvent(FocusEvent e) {
        if (this.options == null || this.options.length == 0) {
            super.processFocusEvent(e);
            return;
        }
        if (e.getID() == FocusEvent.FOCUS_GAINED) {
            String txt = getText();
            inputGrid = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            inputGrid.setBorder(BorderFactory.createLineBorder(Color.blue));
            for (String option : options) {
                // A box starts checked if its option occurs anywhere in the text as a substring,
                // so option "A" also counts as present in "AB".
                JCheckBox input = new JCheckBox(option, txt.indexOf(option) >= 0);
                // Clicking a box then doesn't request focus, so the field keeps it and the popup
                // stays open.
                input.setRequestFocusEnabled(false);
                input.addItemListener(this);
                inputGrid.add(input, gbc);
                // Four boxes per row: after the fourth add the count is 4, so the fifth box goes
                // to column 0 of the next row.
                if (inputGrid.getComponentCount() % 4 == 0) {
                    gbc.gridy++;
                    gbc.gridx = 0;
                } else {
                    gbc.gridx++;
                }
            }

            JLayeredPane lp = (JLayeredPane) SwingUtilities.getAncestorOfClass(JLayeredPane.class,this);
            inputGrid.setSize(inputGrid.getPreferredSize());
            Point loc = SwingUtilities.convertPoint(this.getParent(), this.getLocation(), lp);
            // The grid is placed above the field when it fits, otherwise just below it; if it
            // would run past the layered pane's right edge, it moves to x 0.
            if (loc.y - inputGrid.getHeight() > 0) {
                loc.y -= inputGrid.getHeight();
            } else {
                loc.y += this.getHeight();
            }
            if (loc.x + inputGrid.getWidth() > lp.getWidth()) {
                loc.x = 0;
            }
            inputGrid.setLocation(loc);
            lp.add(inputGrid, JLayeredPane.POPUP_LAYER);
        } else {
            // Any focus loss removes the grid and repaints the area where it was.
            if (inputGrid != null && inputGrid.getParent() != null) {
                Container parent = inputGrid.getParent();
                parent.remove(inputGrid);
                parent.repaint();
                inputGrid = null;
            }
        }
        super.processFocusEvent(e);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        JCheckBox chk = (JCheckBox) e.getSource();
        String option = chk.getText();
        String all = getText();
        int indexOption = all.indexOf(option);
        try {
            if (chk.isSelected() && indexOption < 0) {
                // Appends at the end, adding a separator first unless the text is empty or already
                // ends with one; e.g. "A" plus B gives "A,B".
                int offset = all.length() - 1;
                if (offset >= 0 && all.charAt(offset) != separator) {
                    getDocument().insertString(++offset, Character.toString(separator), null);
                }
                getDocument().insertString(++offset, option, null);
            } else if (!chk.isSelected() && indexOption >= 0) {
                int offset = indexOption;
                int len = option.length();
                // Removes the option together with the following comma, or the preceding one if
                // the option is last; e.g. in "A,B,C" unchecking B leaves "A,C" and unchecking C
                // leaves "A,B".
                if (offset + len < all.length()&& all.charAt(offset+len)==separator) {
                    len++;
                } else if (offset > 0 && all.charAt(offset-1) == separator) {
                    offset--;
                    len++;
                }
                getDocument().remove(offset, len);
            }
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }
}
