/*
 * Shows a table report one page at a time in a dialog and can send it to a printer. The page
 * format is computed once from the report's page config in the constructor. Preview painting, the
 * page count and the print job all share it, so the preview and the printout split pages the same
 * way. pageIndex is the only navigation state; turnTo clamps it and refreshes the label, the
 * buttons and the canvas. show must run before any button is used, because it builds the canvas
 * and the dialog that turnTo and actionPerformed rely on.
 */
package com.solrinix.tools.sreport.print;

import com.solrinix.tools.sreport.data.ReportTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** Page-by-page preview of a table report, with a print button. */
public class PrintPreview implements ActionListener {
    private final Component owner;
    private final ReportTableModel rtm;
    /**
     * This format is computed once from the report's page config and is then used for painting,
     * counting pages and printing.
     */
    private final PageFormat pf;
    private final JButton cmdPrev = new JButton("上一页"), cmdNext = new JButton("下一页"),
            cmdPrint = new JButton("打印(P)"), cmdClose = new JButton("关闭(C)");
    private final JLabel lblPage = new JLabel();
    private JDialog dialog;
    private JComponent page;
    /**
     * The zero-based page that is currently painted; it is set only through turnTo, so it stays
     * within the page range.
     */
    private int pageIndex;

    public PrintPreview(ReportTableModel rtm) {
        this(null, rtm);
    }

    public PrintPreview(Component owner, ReportTableModel rtm) {
        this.owner = owner;
        this.rtm = rtm;
        this.pf = rtm.getPageConfig().toPageFormat();
    }

    public void show() {
        page = new JComponent() {
            private static final long serialVersionUID = 1L;

            protected void paintComponent(Graphics g) {
                g.setColor(Color.white);
                // The white fill covers only the page rectangle, giving the page a clear edge when
                // the dialog is larger than the page.
                g.fillRect(0, 0, (int) pf.getWidth(), (int) pf.getHeight());
                g.setColor(Color.black);
                // The current page is drawn by the report's own print method, which is the same
                // Printable the printer job calls.
                rtm.print(g, pf, pageIndex);
            }
        };
        page.setPreferredSize(new Dimension((int) pf.getWidth(), (int) pf.getHeight()));
        JPanel buttons = new JPanel();
        for (JButton b : new JButton[]{cmdPrev, cmdNext, cmdPrint, cmdClose}) {
            buttons.add(b);
            b.addActionListener(this);
        }
        buttons.add(lblPage);
        String title = rtm.getPrintJobName() == null ? "打印预览" : rtm.getPrintJobName();
        // With no owner, JOptionPane's shared root frame serves as the dialog's parent.
        dialog = new JDialog(owner == null ? JOptionPane.getRootFrame() : SwingUtilities.getWindowAncestor(owner), title);
        dialog.getContentPane().add(new JScrollPane(page), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Turning to page 0 before the dialog is shown sets the page label and the enabled state
        // of the buttons for the first page.
        turnTo(0);
        // The width is the page width plus 60, capped at 900: a page 595 wide gives a dialog 655
        // wide, and a page 1000 wide gives 900.
        dialog.setSize(Math.min(900, (int) pf.getWidth() + 60), 700);
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
    }

    private void turnTo(int index) {
        int pages = rtm.getPageCount(pf);
        // The index is clamped into 0..pages-1: with 3 pages, index 5 becomes 2 and index -1
        // becomes 0. With zero pages, min gives -1 and max lifts it to 0, and both navigation
        // buttons are disabled.
        pageIndex = Math.max(0, Math.min(index, pages - 1));
        lblPage.setText("第" + (pageIndex + 1) + "页/共" + pages + "页");
        cmdPrev.setEnabled(pageIndex > 0);
        cmdNext.setEnabled(pageIndex < pages - 1);
        // A repaint is needed because paintComponent reads pageIndex only when it runs.
        page.repaint();
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == cmdPrev) {
            turnTo(pageIndex - 1);
        } else if (src == cmdNext) {
            turnTo(pageIndex + 1);
        } else if (src == cmdClose) {
            dialog.dispose();
        } else if (src == cmdPrint) {
            PrinterJob job = PrinterJob.getPrinterJob();
            if (rtm.getPrintJobName() != null) {
                job.setJobName(rtm.getPrintJobName());
            }
            // The job uses the same page format as the preview, so printed pages match the pages
            // shown.
            job.setPrintable(rtm, pf);
            // printDialog returns false when the user cancels; nothing is printed and the preview
            // stays open.
            if (job.printDialog()) {
                try {
                    job.print();
                    // The preview closes only after a successful print; on a PrinterException it
                    // stays open and shows the message.
                    dialog.dispose();
                } catch (PrinterException ex) {
                    JOptionPane.showMessageDialog(dialog, "打印失败: " + ex.getMessage(), "打印", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
}
