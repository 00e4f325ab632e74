/*
 * Builds the application's main frame. The constructor asks the subclass for the module tree and
 * shows it in a scroll pane to the left of a desktop pane, then adds a status bar and a menu bar
 * from overridable factory methods. Selecting a tree node is handed to a TreeSelectionLnr bound to
 * the desktop, and a mouse listener reopens the selected node when no frame for it is on the
 * desktop. The desktop paints an optional stretched background image that
 * setDesktopBackgroundImage sets. createChildTree, createStatusBar and createMenu run inside this
 * constructor, so subclass fields are not yet initialized when they are called.
 */
package com.solrinix.frame.client;

import com.solrinix.swing.StatusBar;
import com.solrinix.swing.ZCAction;
import com.solrinix.tools.sreport.gui.ReportDesigner;
import com.usun.frame.client.ChangePwdAction;
import com.usun.frame.client.TreeNodeObject;
import com.usun.frame.client.TreeSelectionLnr;
import com.usun.frame.client.WindowManager;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Main window: menus, a module tree on the left (built by createChildTree) whose leaves open
 * their screens as internal frames on the desktop, and a status bar. It becomes the JOptionPane
 * root frame.
 */
public abstract class MainPlatform extends JFrame {
    private static final long serialVersionUID = 1L;
    /**
     * Null until setDesktopBackgroundImage is called; until then the desktop paints only its
     * default background.
     */
    private Image backgroundImage;
    protected final JDesktopPane desktop = new JDesktopPane() {
        private static final long serialVersionUID = 1L;

        // Draws the image scaled to the desktop's current size after the normal painting, so it
        // covers the default background while the internal frames are still painted over it.
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
            }
        }
    };
    protected final JTree tree;
    protected final StatusBar status;

    public MainPlatform() {
        String title = UIManager.getString("systemName");
        setTitle(title == null ? "" : title);
        // Makes this frame the parent that JOptionPane.getRootFrame returns, which ShowAboutAction
        // uses for its dialog.
        JOptionPane.setRootFrame(this);

        DefaultMutableTreeNode root = new DefaultMutableTreeNode(getTitle());
        createChildTree(root);
        tree = new JTree(new DefaultTreeModel(root));
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // Expands each top-level module, whose path count is 2: the hidden root plus one node.
        // getRowCount is read again on each pass because expanding inserts rows. With modules A
        // and B, expanding row 0 pushes B below A's children, where the loop still reaches it,
        // while those children stay collapsed.
        for (int i = 0; i < tree.getRowCount(); i++) {
            if (tree.getPathForRow(i).getPathCount() == 2) {
                tree.expandRow(i);
            }
        }
        final TreeSelectionLnr lnr = new TreeSelectionLnr(desktop);
        tree.addTreeSelectionListener(lnr);
        // clicking the already selected leaf opens it again (e.g. after its frame was closed)
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                TreePath p = tree.getPathForLocation(e.getX(), e.getY());
                // Acts only on a click on the path that is already selected, because a selection
                // listener is not notified when the selection does not change.
                if (p != null && p.equals(tree.getSelectionPath())) {
                    Object uo = ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
                    // Frames are looked up by the node's string form, and the node is opened again
                    // only when no such frame is found.
                    if (uo instanceof TreeNodeObject && TreeSelectionLnr.findFrame(desktop,
                            String.valueOf(uo)) == null) {
                        lnr.open((TreeNodeObject) uo);
                    }
                }
            }
        });
        desktop.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), desktop);
        // Gives the tree a 200-pixel column, and the one-touch arrows let the user collapse it
        // completely.
        split.setDividerLocation(200);
        split.setOneTouchExpandable(true);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(split, BorderLayout.CENTER);
        status = createStatusBar();
        getContentPane().add(status, BorderLayout.SOUTH);
        createMenu();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(1024, 740);
        setLocationRelativeTo(null);
    }

    /** Adds the user's module nodes under the (hidden) root. */
    protected abstract void createChildTree(DefaultMutableTreeNode root);

    protected StatusBar createStatusBar() {
        return new StatusBar();
    }

    /** Installs the menu bar: file, window and help menus. */
    protected void createMenu() {
        JMenuBar mb = new JMenuBar();
        mb.add(createFileMenu());
        JMenu mn = new JMenu("窗口(W)");
        mn.setMnemonic('W');
        WindowManager.installWindowMenuItems(mn, desktop);
        mb.add(mn);
        mb.add(createHelpMenu());
        setJMenuBar(mb);
    }

    protected JMenu createFileMenu() {
        JMenu mn = new JMenu("文件(F)");
        mn.setMnemonic('F');
        mn.add(new ChangePwdAction("修改密码"));
        mn.addSeparator();
        mn.add(new JMenuItem(new CloseAction()));
        return mn;
    }

    protected JMenu createHelpMenu() {
        JMenu mn = new JMenu("帮助(H)");
        mn.setMnemonic('H');
        mn.add(new JMenuItem(new ShowAboutAction()));
        return mn;
    }

    /** Image drawn stretched over the desktop behind the frames. */
    public void setDesktopBackgroundImage(Image image) {
        backgroundImage = image;
        // Repaints so that the new image, or its removal when null is passed, shows at once.
        desktop.repaint();
    }

    /** File menu "report designer": edits the report models (page set-up and titles). */
    public void showReportDesigner(ZCAction action) {
        ReportDesigner.showDialog(this, action.getName());
    }
}
