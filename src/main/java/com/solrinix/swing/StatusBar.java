/*
 * Lays out a one-line status strip with BoxLayout along the x axis: three bevelled text cells,
 * then any components added later. The constructor places its fixed cells through super.addImpl,
 * so they skip the overridden addImpl, which puts a 4-pixel gap before each later component and
 * pins it to its preferred size.
 */
package com.solrinix.swing;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** The status line at the foot of the main window: left, middle and right texts, then extra components. */
public class StatusBar extends JPanel {
    private final JLabel leftInfo = createCell();
    private final JLabel midInfo = createCell();
    private final JLabel rightInfo = createCell();

    public StatusBar() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
        // Calls super.addImpl directly, because going through add would reach the override below
        // and insert an extra strut before the first cell.
        super.addImpl(leftInfo, null, -1);
        super.addImpl(Box.createHorizontalStrut(4), null, -1);
        super.addImpl(midInfo, null, -1);
        super.addImpl(Box.createHorizontalStrut(4), null, -1);
        super.addImpl(rightInfo, null, -1);
        // Only the left cell gets an unbounded maximum size, so BoxLayout hands it all spare width
        // while the other labels keep their default maximum.
        leftInfo.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
    }

    private static JLabel createCell() {
        JLabel l = new JLabel(" ");
        l.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
                BorderFactory.createEmptyBorder(0, 3, 0, 3)));
        return l;
    }

    public void setLeftInfo(String text) {
        // Null or empty text becomes a single space, so the cell keeps the height of one line
        // instead of collapsing.
        leftInfo.setText(text == null || text.length() == 0 ? " " : text);
    }

    public void setMidInfo(String text) {
        midInfo.setText(text == null || text.length() == 0 ? " " : text);
    }

    public void setRightInfo(String text) {
        rightInfo.setText(text == null || text.length() == 0 ? " " : text);
    }

    /** Extra components go to the right end, after a gap. */
    protected void addImpl(Component comp, Object constraints, int index) {
        // Constraints and index are ignored: every added component goes to the end, preceded by a
        // 4-pixel strut.
        super.addImpl(Box.createHorizontalStrut(4), null, -1);
        super.addImpl(comp, null, -1);
        if (comp instanceof javax.swing.JComponent)
            ((javax.swing.JComponent) comp).setMaximumSize(comp.getPreferredSize());
    }
}
