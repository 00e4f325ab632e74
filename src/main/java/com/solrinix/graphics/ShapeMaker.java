package com.solrinix.graphics;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Something drawn in a ShapePane inside its range rectangle; it can be selected, clicked and
 * (when movable) dragged.
 */
public abstract class ShapeMaker {
    /** Where the shape is drawn, in owner coordinates. */
    protected Rectangle range;
    private JComponent owner;
    private boolean selected;
    private boolean movable = true;

    protected ShapeMaker() {
    }

    /** The outline through the given points (null when the range is the shape). */
    public abstract Shape makeShape(DoublePoint[] points);

    public abstract void paint(Graphics2D g2);

    public Rectangle getRange() {
        return range;
    }

    /** Takes a copy: callers lay out several shapes with one moving rectangle. */
    public void setRange(Rectangle range) {
        this.range = range == null ? null : new Rectangle(range);
    }

    public JComponent getOwner() {
        return owner;
    }

    public void setOwner(JComponent owner) {
        this.owner = owner;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        if (this.selected == selected)
            return;
        this.selected = selected;
        repaintOwner();
    }

    public boolean isMovable() {
        return movable;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    /** Whether p (owner coordinates) is on the shape. */
    public boolean contains(Point p) {
        return range != null && range.contains(p);
    }

    /** A click on the shape: selects it. */
    public void click(Point p) {
        setSelected(true);
    }

    /** A double click on the shape: selects it. */
    public void doubleClick(Point p) {
        setSelected(true);
    }

    /** Moves the range by dx, dy (when movable). */
    public void moveBy(int dx, int dy) {
        if (!movable || range == null)
            return;
        range.translate(dx, dy);
        repaintOwner();
    }

    /** The menu for a right click at p; null for none. */
    public JPopupMenu getContextMenu(Point p) {
        return null;
    }

    /** The tool tip at p; null for none. */
    public String getToolTipText(Point p) {
        return null;
    }

    protected void repaintOwner() {
        if (owner != null)
            owner.repaint();
    }
}
