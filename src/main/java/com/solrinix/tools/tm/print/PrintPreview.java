/*
 * Shows a filled TicketModel in a dialog and prints it as a single page through its own Printable.
 * Both paths draw with tm.paint. The preview shifts the drawing by 20 on a white canvas sized from
 * the default page plus 40, while printing shifts it to the page's imageable origin. A successful
 * print notifies the optional callback, and the print button closes the dialog only when print()
 * returns true.
 */
package com.solrinix.tools.tm.print;

import com.solrinix.tools.tm.data.TicketModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** Preview dialog of a filled ticket, with a print button; prints one page. */
public class PrintPreview implements Printable {
    private final Component owner;
    private final TicketModel tm;
    /**
     * This callback may be null; the two-argument constructor leaves it unset.
     */
    private final PrintJobExecutedOkCallback callback;
    private JDialog dialog;

    public PrintPreview(Component owner, TicketModel tm) {
        this(owner, tm, null);
    }

    public PrintPreview(Component owner, TicketModel tm, PrintJobExecutedOkCallback callback) {
        this.owner = owner;
        this.tm = tm;
        this.callback = callback;
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) {
        // Only page 0 exists, so the job always prints one page, whatever the ticket's size.
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2 = (Graphics2D) g;
        // The origin moves to the imageable area so that the ticket's (0, 0) lands at the
        // printable corner rather than at the paper edge.
        g2.translate(pf.getImageableX(), pf.getImageableY());
        tm.paint(g2);
        return PAGE_EXISTS;
    }

    /** Sends the ticket to a printer chosen in the print dialog; true when printed. */
    public boolean print() {
        PrinterJob job = PrinterJob.getPrinterJob();
        if (tm.getPrintJobName() != null) {
            job.setJobName(tm.getPrintJobName());
        }
        // Because no PageFormat is given, the job uses its default page.
        job.setPrintable(this);
        // A cancelled print dialog returns false, and the callback is not told.
        if (!job.printDialog()) {
            return false;
        }
        try {
            job.print();
        } catch (PrinterException e) {
            // On failure the message is shown and false is returned, so the preview stays open and
            // the callback is skipped.
            JOptionPane.showMessageDialog(dialog, "打印失败: " + e.getMessage(), "打印", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (callback != null) {
            callback.printOk(tm);
        }
        return true;
    }

    public void show() {
        JComponent page = new JComponent() {
            private static final long serialVersionUID = 1L;

            protected void paintComponent(Graphics g) {
                g.setColor(Color.white);
                // The whole component is filled, which includes any area beyond the page size when
                // the viewport is larger.
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(Color.black);
                // Drawing on a copy keeps the translate and the font changes out of the Swing
                // graphics; dispose then releases the copy.
                Graphics2D g2 = (Graphics2D) g.create();
                // The 20-unit inset on each side accounts for the +40 added to the preferred size.
                g2.translate(20, 20);
                tm.paint(g2);
                g2.dispose();
            }
        };
        // The canvas size comes from the printer's default page: a 612 x 792 page gives a 652 x
        // 832 canvas.
        PageFormat pf = PrinterJob.getPrinterJob().defaultPage();
        page.setPreferredSize(new Dimension((int) pf.getWidth() + 40, (int) pf.getHeight() + 40));
        JButton cmdPrint = new JButton("打印(P)"), cmdClose = new JButton("关闭(C)");
        cmdPrint.setMnemonic('P');
        cmdClose.setMnemonic('C');
        JPanel buttons = new JPanel();
        buttons.add(cmdPrint);
        buttons.add(cmdClose);
        dialog = new JDialog(owner == null ? JOptionPane.getRootFrame() : SwingUtilities.getWindowAncestor(owner),
                tm.getPrintJobName() == null ? "打印预览" : tm.getPrintJobName());
        cmdPrint.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog closes only when print() reports success, so after a cancel or a
                // failure the preview remains open.
                if (print()) {
                    dialog.dispose();
                }
            }
        });
        cmdClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        dialog.getContentPane().add(new JScrollPane(page), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.setSize(700, 600);
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);
    }
}
