package com.solrinix.graphics.line;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import com.solrinix.graphics.ShapeMaker;

/**
 * A canvas of ShapeMakers. A click selects the shape under the mouse (see
 * {@link #setSelectedShape}) and passes the click on; a right click shows the shape's context
 * menu; a drag moves a movable selected shape.
 */
public class ShapePane extends JPanel implements MouseListener, MouseMotionListener {
    private final List<ShapeMaker> shapeMakers = new ArrayList<ShapeMaker>();
    private int selectedIndex = -1;
    private int selectedPoint = -1;
    private Point lastDrag;

    public ShapePane() {
        setOpaque(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        setToolTipText("");
    }

    public void addShapeMaker(ShapeMaker sm) {
        sm.setOwner(this);
        shapeMakers.add(sm);
    }

    public ShapeMaker getShapeMaker(int index) {
        return shapeMakers.get(index);
    }

    public int getShapeMakerCnt() {
        return shapeMakers.size();
    }

    public void removeAllShapeMakers() {
        shapeMakers.clear();
        selectedIndex = -1;
        selectedPoint = -1;
    }

    /** Index of the topmost shape containing p, -1 for none. */
    protected int indexOfShapeAt(Point p) {
        for (int i = shapeMakers.size() - 1; i >= 0; i--) {
            if (shapeMakers.get(i).contains(p))
                return i;
        }
        return -1;
    }

    /**
     * Selects the shape at index (-1: none) and unselects the one selected before.
     *
     * @param point the index of the control point picked on the shape, -1 for none
     * @return whether the selection changed
     */
    protected boolean setSelectedShape(int index, int point) {
        if (index == selectedIndex && point == selectedPoint)
            return false;
        if (selectedIndex >= 0 && selectedIndex < shapeMakers.size())
            shapeMakers.get(selectedIndex).setSelected(false);
        selectedIndex = index;
        selectedPoint = point;
        if (index >= 0)
            shapeMakers.get(index).setSelected(true);
        repaint();
        return true;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(getForeground());
            for (ShapeMaker sm : new ArrayList<ShapeMaker>(shapeMakers))
                sm.paint(g2);
        } finally {
            g2.dispose();
        }
    }

    public String getToolTipText(MouseEvent e) {
        int i = indexOfShapeAt(e.getPoint());
        return i < 0 ? null : shapeMakers.get(i).getToolTipText(e.getPoint());
    }

    public void mouseClicked(MouseEvent e) {
        Point p = e.getPoint();
        int i = indexOfShapeAt(p);
        setSelectedShape(i, -1);
        if (i < 0)
            return;
        ShapeMaker sm = shapeMakers.get(i);
        if (SwingUtilities.isLeftMouseButton(e)) {
            sm.click(p);
            if (e.getClickCount() == 2)
                sm.doubleClick(p);
        }
    }

    public void mousePressed(MouseEvent e) {
        lastDrag = e.getPoint();
        showPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
        lastDrag = null;
        showPopup(e);
    }

    private void showPopup(MouseEvent e) {
        if (!e.isPopupTrigger())
            return;
        int i = indexOfShapeAt(e.getPoint());
        if (i < 0)
            return;
        JPopupMenu menu = shapeMakers.get(i).getContextMenu(e.getPoint());
        if (menu != null)
            menu.show(this, e.getX(), e.getY());
    }

    public void mouseEntered(MouseEvent e) {
        lastDrag = null;
    }

    public void mouseExited(MouseEvent e) {
        lastDrag = null;
    }

    public void mouseDragged(MouseEvent e) {
        if (lastDrag == null || selectedIndex < 0 || selectedIndex >= shapeMakers.size())
            return;
        Point p = e.getPoint();
        shapeMakers.get(selectedIndex).moveBy(p.x - lastDrag.x, p.y - lastDrag.y);
        lastDrag = p;
    }

    public void mouseMoved(MouseEvent e) {
        lastDrag = null;
    }

    /**
     * Where to put dialog d so that it appears at p of trigger and stays on the screen.
     *
     * @return the top-left corner in screen coordinates
     */
    public static Point getLocationRelativeTo(JDialog d, Component trigger, Point p) {
        Point at = new Point(p);
        if (trigger != null && trigger.isShowing())
            SwingUtilities.convertPointToScreen(at, trigger);
        Dimension size = d.getSize();
        Rectangle screen = GraphicsEnvironment.isHeadless() ? new Rectangle(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE)
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        if (at.x + size.width > screen.x + screen.width)
            at.x = Math.max(screen.x, at.x - size.width);
        if (at.y + size.height > screen.y + screen.height)
            at.y = Math.max(screen.y, at.y - size.height);
        return at;
    }
}
