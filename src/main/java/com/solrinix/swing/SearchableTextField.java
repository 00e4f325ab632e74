package com.solrinix.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * A text field that asks its ListItemSelector for the items fitting its text on a double click or
 * on the Right key at the end of the text. Inside a combo (as its editor) the selector fills the
 * combo and the combo's list opens; otherwise a list opens under the field, where Up/Down move,
 * Enter or a click takes the item (its toString, or the id of a ComboItem) and Escape closes.
 */
public class SearchableTextField extends JTextField {
    /** Finds the items that fit a text. */
    public interface ListItemSelector {
        Vector getListItems(String initialText);
    }

    private ListItemSelector selector;
    private final JList list = new JList();
    private final JPopupMenu popup = new JPopupMenu();

    public SearchableTextField() {
        this(20);
    }

    public SearchableTextField(int columns) {
        super(columns);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFocusable(false);
        popup.setFocusable(false);
        popup.add(new JScrollPane(list));
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && isEnabled())
                    search();
            }
        });
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_RIGHT && e.getModifiersEx() == 0 && isEditable()
                        && getCaretPosition() == getDocument().getLength()) {
                    search();
                    e.consume();
                    return;
                }
                if (!popup.isVisible())
                    return;
                int i = list.getSelectedIndex(), n = list.getModel().getSize();
                switch (e.getKeyCode()) {
                case KeyEvent.VK_DOWN:
                    list.setSelectedIndex(Math.min(n - 1, i + 1));
                    list.ensureIndexIsVisible(list.getSelectedIndex());
                    e.consume();
                    break;
                case KeyEvent.VK_UP:
                    list.setSelectedIndex(Math.max(0, i - 1));
                    list.ensureIndexIsVisible(list.getSelectedIndex());
                    e.consume();
                    break;
                case KeyEvent.VK_ENTER:
                    if (i >= 0) {
                        take(list.getSelectedValue());
                        e.consume();
                    }
                    break;
                case KeyEvent.VK_ESCAPE:
                    popup.setVisible(false);
                    e.consume();
                    break;
                default:
                }
            }
        });
        list.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent e) {
                int i = list.locationToIndex(e.getPoint());
                if (i >= 0)
                    take(list.getModel().getElementAt(i));
            }
        });
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                popup.setVisible(false);
            }
        });
    }

    public void setListItemsSelector(ListItemSelector selector) {
        this.selector = selector;
    }

    private void take(Object item) {
        setText(item instanceof ComboItem ? String.valueOf(((ComboItem) item).getId()) : String.valueOf(item));
        popup.setVisible(false);
        postActionEvent();
    }

    /** Asks the selector for the items fitting the text and shows them. */
    public void search() {
        if (selector == null)
            return;
        Vector items = selector.getListItems(getText().trim());
        JComboBox combo = (JComboBox) SwingUtilities.getAncestorOfClass(JComboBox.class, this);
        if (combo != null) {
            if (items != null && !items.isEmpty() && combo.isShowing())
                combo.showPopup();
            return;
        }
        if (items == null || items.isEmpty()) {
            popup.setVisible(false);
            return;
        }
        list.setListData(items);
        list.setVisibleRowCount(Math.min(10, items.size()));
        list.setSelectedIndex(0);
        popup.pack();
        if (isShowing())
            popup.show(this, 0, getHeight());
    }
}
