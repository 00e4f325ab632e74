/*
 * Adds a type-to-search popup to an editable combo: each key release in the editor runs
 * getListItems on the text and the held modifiers, and the hits fill a list shown below the combo.
 * While that popup is open, key presses in the editor move through the list, take a hit or close
 * the list instead of reaching the combo. Taking a hit goes through setSelectedItem, which turns
 * typed text back into an item by id or name and creates a new ComboItem only when acceptNew is
 * set.
 */
package com.solrinix.swing;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * An editable combo of ComboItems (the model holds the items themselves) with a search: while
 * typing, a list under the field shows getListItems(..) for the text; Up/Down move in it and
 * Enter or a click selects. Typed text that names no item is kept only with setAcceptNew(true).
 * Modifiers while typing: Shift matches case, Ctrl matches the start, Alt the end, none anywhere.
 */
public class SearchCombox extends ZCComboBox {
    public static final int MATCH_ANYWHERE = 0, MATCH_START = 1, MATCH_END = 2;

    private final JList matches = new JList();
    private final JPopupMenu matchPopup = new JPopupMenu();

    public SearchCombox(Vector items) {
        // A null item list gives an empty combo.
        super(new DefaultComboBoxModel(items == null ? new Vector() : items));
        init();
    }

    public SearchCombox(ComboItem[] items) {
        this(new Vector(Arrays.asList(items == null ? new ComboItem[0] : items)));
    }

    private void init() {
        setEditable(true);
        setSelectedIndex(-1);
        matches.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Neither the list nor its popup takes focus, so keystrokes keep going to the editor field
        // while the hits are shown.
        matches.setFocusable(false);
        matchPopup.setFocusable(false);
        matchPopup.add(new JScrollPane(matches));
        final JTextField tf = (JTextField) getEditor().getEditorComponent();
        tf.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (!matchPopup.isVisible())
                    return;
                int i = matches.getSelectedIndex(), n = matches.getModel().getSize();
                // Down stops at the last hit and Up at the first; from no selection (-1) Up lands
                // on 0.
                if (e.getKeyCode() == KeyEvent.VK_DOWN)
                    matches.setSelectedIndex(Math.min(n - 1, i + 1));
                else if (e.getKeyCode() == KeyEvent.VK_UP)
                    matches.setSelectedIndex(Math.max(0, i - 1));
                else if (e.getKeyCode() == KeyEvent.VK_ENTER && i >= 0)
                    take(matches.getSelectedValue());
                else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                    matchPopup.setVisible(false);
                else
                    return;
                // Only the handled keys reach this point; consuming them keeps the combo from also
                // acting on the arrows, Enter or Escape.
                matches.ensureIndexIsVisible(Math.max(0, matches.getSelectedIndex()));
                e.consume();
            }

            public void keyReleased(KeyEvent e) {
                // Releasing a navigation, modifier, Tab, Enter or Escape key does not search
                // again, which would move the highlight back to the first hit. Because the
                // modifiers are read on release, Shift, Ctrl or Alt must still be held when the
                // letter key comes up.
                if (e.isActionKey() || e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_ESCAPE
                        || e.getKeyCode() == KeyEvent.VK_SHIFT || e.getKeyCode() == KeyEvent.VK_CONTROL
                        || e.getKeyCode() == KeyEvent.VK_ALT || e.getKeyCode() == KeyEvent.VK_TAB)
                    return;
                showMatches(tf.getText(), e.getModifiers());
            }
        });
        matches.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int i = matches.locationToIndex(e.getPoint());
                if (i >= 0)
                    take(matches.getModel().getElementAt(i));
            }
        });
    }

    private void take(Object item) {
        matchPopup.setVisible(false);
        setSelectedItem(item);
    }

    private void showMatches(String text, int modifiers) {
        // Ids are searched as well as names only when every character is printable ASCII: "ab1"
        // tries ids and names, while text with any character outside that range tries names only.
        // Empty text passes, and getListItems then returns all items.
        Vector found = getListItems(text.length() == text.codePointCount(0, text.length())
                && text.matches("[\\x20-\\x7e]*"), text, modifiers);
        // The popup is shown only for a combo on screen, and an empty result closes any popup
        // already open.
        if (found == null || found.isEmpty() || !isShowing()) {
            matchPopup.setVisible(false);
            return;
        }
        matches.setListData(found);
        matches.setVisibleRowCount(Math.min(10, found.size()));
        matches.setSelectedIndex(0);
        // Clearing the preferred size lets pack measure the new hits; the popup is then widened to
        // at least the combo's width.
        matchPopup.setPreferredSize(null);
        matchPopup.pack();
        if (matchPopup.getPreferredSize().width < getWidth())
            matchPopup.setPreferredSize(new java.awt.Dimension(getWidth(), matchPopup.getPreferredSize().height));
        matchPopup.show(this, 0, getHeight());
        // Focus is asked back for the editor so typing can go on after the popup opens.
        getEditor().getEditorComponent().requestFocusInWindow();
    }

    /** Replaces the items. */
    public void setItems(Vector items) {
        setModel(new DefaultComboBoxModel(items));
    }

    public void setItems(ComboItem[] items) {
        setModel(new DefaultComboBoxModel(items));
    }

    /**
     * The items matching the text: by id (searchByKey) or by name, all items for an empty text.
     * Without Shift the case is ignored.
     */
    public Vector getListItems(boolean searchByKey, String text, int modifiers) {
        Vector ret = new Vector();
        boolean ignoreCase = (modifiers & InputEvent.SHIFT_MASK) == 0;
        int type = convertToMatchType(modifiers);
        String t = ignoreCase ? text.toUpperCase() : text;
        for (int i = 0; i < getItemCount(); i++) {
            Object item = getItemAt(i);
            // Example: an item with id "A01", text "a0" and no modifiers: both sides are
            // upper-cased and "A01" contains "A0", so the item is kept; with searchByKey the
            // item's text is also tried when the id does not match.
            Object key = item instanceof ComboItem && searchByKey ? ((ComboItem) item).getId() : item;
            String target = String.valueOf(key);
            if (ignoreCase)
                target = target.toUpperCase();
            if (t.length() == 0 || match(target, type, t)
                    || searchByKey && match(ignoreCase ? item.toString().toUpperCase() : item.toString(), type, t))
                ret.add(item);
        }
        return ret;
    }

    /** Ctrl: match at the start; Alt: at the end; otherwise anywhere. */
    protected int convertToMatchType(int modifiers) {
        // Ctrl is checked first, so Ctrl together with Alt means a match at the start.
        if ((modifiers & InputEvent.CTRL_MASK) != 0)
            return MATCH_START;
        if ((modifiers & InputEvent.ALT_MASK) != 0)
            return MATCH_END;
        return MATCH_ANYWHERE;
    }

    protected boolean match(String target, int type, String text) {
        switch (type) {
        case MATCH_START:
            return target.startsWith(text);
        case MATCH_END:
            return target.endsWith(text);
        default:
            return target.contains(text);
        }
    }

    /** Only the flag: the combo stays editable for searching. */
    public void setAcceptNew(boolean acceptNew) {
        this.acceptNew = acceptNew;
    }

    /**
     * Selects an item, or the item whose id or name is the given text; other text becomes a new
     * item with setAcceptNew(true) and is dropped otherwise.
     */
    public void setSelectedItem(Object anObject) {
        Object toSelect = anObject;
        // A ComboItem, null or empty text is passed on unchanged; anything else is looked up among
        // the items.
        if (anObject != null && !(anObject instanceof ComboItem) && !"".equals(anObject)) {
            toSelect = null;
            for (int i = 0; i < getItemCount(); i++) {
                Object item = getItemAt(i);
                // The first item wins whose id equals the object, whose text equals the object's
                // text, or which equals the object itself.
                if (item instanceof ComboItem && (anObject.equals(((ComboItem) item).getId())
                        || anObject.toString().equals(item.toString())) || anObject.equals(item)) {
                    toSelect = item;
                    break;
                }
            }
            if (toSelect == null) {
                if (!acceptNew) {
                    // Unknown text without acceptNew: the editor shows the current selection again
                    // and the selection does not change.
                    getEditor().setItem(getSelectedItem());
                    return;
                }
                // The new item uses the text as both id and name and is not added to the item list
                // here.
                toSelect = new ComboItem(anObject, anObject);
            }
        }
        super.setSelectedItem(toSelect);
    }
}
