/*
 * Builds a printable table report in three steps. addLabel adds fixed page labels and addReport
 * appends rows. autoAdjust should come after addReport: it refits the column widths and sets the
 * scale. print then draws each page. The first table added fixes the headers and widths, and
 * autoAdjust's scale is shared by rowsPerPage and print. Without autoAdjust, the widths stay the
 * table's on-screen column widths and the scale stays 1.
 */
package com.solrinix.tools.sreport.data;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A printable table report: labels on every page (band 0 at the top, band 1 at the bottom; their
 * text may hold {0} page number and {1} page count) and the rows of the tables added, with a
 * header row on every page. Coordinates are points inside the page's printable area.
 */
public class ReportTableModel implements Printable {
    private static class Label {
        int band, align;
        String text;
        Font font;
        Point at;
    }

    private final List<Label> labels = new ArrayList<Label>();
    private final List<String> headers = new ArrayList<String>();
    private final List<String[]> rows = new ArrayList<String[]>();
    private int[] widths = new int[0];
    private Font bodyFont;
    /**
     * Default set-up is portrait with 15 mm margins on each side.
     */
    private ReportPageConfig pageConfig = new ReportPageConfig(0, 15.0, 15.0);
    private String printJobName;
    /**
     * Stays 1.0 until autoAdjust shrinks the report to fit the page width.
     */
    private double scale = 1.0;

    public ReportTableModel() {
        Font f = UIManager.getFont("Table.font");
        // The body font is the look and feel's table font at 12 pt, or plain Dialog 12 when none
        // is defined.
        bodyFont = f == null ? new Font(Font.DIALOG, Font.PLAIN, 12) : f.deriveFont(12f);
    }

    /** A report of the table's rows (see addReport). */
    public ReportTableModel(JTable table, boolean selectedRowsOnly) {
        this();
        addReport(table, selectedRowsOnly);
    }

    public Font getReportBodyFont() {
        return bodyFont;
    }

    public void setReportBodyFont(Font bodyFont) {
        this.bodyFont = bodyFont;
    }

    public void setPageConfig(ReportPageConfig pageConfig) {
        this.pageConfig = pageConfig;
    }

    public ReportPageConfig getPageConfig() {
        return pageConfig;
    }

    public void setPrintJobName(String printJobName) {
        this.printJobName = printJobName;
    }

    public String getPrintJobName() {
        return printJobName;
    }

    /**
     * @param band 0 top of every page, 1 bottom of every page
     * @param at x and baseline y (for band 1 counted up from the bottom of the printable area)
     * @param align 0 left at x, 1 centred on the page, 2 right-aligned at the page's right edge
     */
    public void addLabel(int band, String text, Font font, Point at, int align) {
        Label l = new Label();
        l.band = band;
        l.text = text;
        l.font = font;
        l.at = at;
        l.align = align;
        labels.add(l);
    }

    /**
     * Appends the table's visible columns (width > 0) and rows (only the selected ones when
     * selectedRowsOnly) as shown by its renderers. The first table added gives the header.
     */
    public void addReport(JTable table, boolean selectedRowsOnly) {
        TableColumnModel tcm = table.getColumnModel();
        List<Integer> cols = new ArrayList<Integer>();
        for (int c = 0; c < tcm.getColumnCount(); c++) {
            TableColumn tc = tcm.getColumn(c);
            // Columns hidden by a zero width are left out of the report.
            if (tc.getWidth() > 0) {
                cols.add(c);
            }
        }
        // Only the first table sets the headers and starting widths; later tables just add rows.
        if (headers.isEmpty()) {
            widths = new int[cols.size()];
            for (int i = 0; i < cols.size(); i++) {
                headers.add(String.valueOf(tcm.getColumn(cols.get(i)).getHeaderValue()));
                widths[i] = tcm.getColumn(cols.get(i)).getWidth();
            }
        }
        for (int r = 0; r < table.getRowCount(); r++) {
            if (selectedRowsOnly && !table.isRowSelected(r)) {
                continue;
            }
            String[] row = new String[cols.size()];
            for (int i = 0; i < row.length; i++) {
                int c = cols.get(i);
                Object v = table.getValueAt(r, c);
                TableCellRenderer tcr = table.getCellRenderer(r, c);
                // The renderer is asked for the unselected, unfocused look, so the report gets the
                // text the table shows; non-label renderers fall back to the raw value's toString.
                Component comp = tcr.getTableCellRendererComponent(table, v, false, false, r, c);
                row[i] = comp instanceof JLabel ? ((JLabel) comp).getText() : v == null ? "" : v.toString();
            }
            rows.add(row);
        }
    }

    private int rowHeight() {
        // Row height is 1.5 times the font size, rounded up: 12 pt gives 18.
        return (int) Math.ceil(bodyFont.getSize2D() * 1.5);
    }

    private int headHeight() {
        int h = 0;
        for (Label l : labels) {
            if (l.band == 0) {
                // The top area ends 6 points below the lowest top-band baseline, e.g. a label at y
                // 40 gives 46.
                h = Math.max(h, l.at.y + 6);
            }
        }
        return h;
    }

    private int footHeight() {
        int h = 0;
        for (Label l : labels) {
            if (l.band == 1) {
                // The bottom area is 4 points more than the largest distance of a bottom-band
                // baseline from the page bottom.
                h = Math.max(h, l.at.y + 4);
            }
        }
        return h;
    }

    /** Column widths fitted to the text (within limits) and the scale fitted to the page width. */
    public void autoAdjust() {
        // The 1x1 image exists only to supply a Graphics for measuring text without a screen.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
        FontMetrics fm = img.getGraphics().getFontMetrics(bodyFont);
        for (int i = 0; i < widths.length; i++) {
            int w = fm.stringWidth(headers.get(i));
            for (String[] row : rows) {
                w = Math.max(w, fm.stringWidth(row[i] == null ? "" : row[i]));
            }
            // Each column gets 8 points of padding on its widest text and is capped at 300.
            widths[i] = Math.min(w + 8, 300);
        }
        double total = 0;
        for (int w : widths) {
            total += w;
        }
        double pageWidth = pageConfig.toPageFormat().getImageableWidth();
        // Scale only shrinks: columns totalling 1000 on a 510-point-wide page give 0.51.
        scale = total > pageWidth ? pageWidth / total : 1.0;
    }

    private int rowsPerPage(PageFormat pf) {
        // Height is measured in unscaled units, minus the top and bottom label areas and one row
        // for the header. A 756-point page with head 46, foot 24 and rows of 18 leaves 668, i.e.
        // 37 rows.
        double avail = pf.getImageableHeight() / scale - headHeight() - footHeight() - rowHeight();
        return Math.max(1, (int) (avail / rowHeight()));
    }

    public int getPageCount(PageFormat pf) {
        // Rounds up, and still gives one page when there are no rows, so labels and the header
        // always print.
        return Math.max(1, (rows.size() + rowsPerPage(pf) - 1) / rowsPerPage(pf));
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) {
        int pages = getPageCount(pf);
        if (pageIndex >= pages) {
            return NO_SUCH_PAGE;
        }
        // Works on a copy so the translation and scale do not reach the caller's Graphics; the
        // copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(pf.getImageableX(), pf.getImageableY());
        g2.scale(scale, scale);
        double pageW = pf.getImageableWidth() / scale, pageH = pf.getImageableHeight() / scale;
        for (Label l : labels) {
            g2.setFont(l.font);
            // Apostrophes are doubled so MessageFormat prints them literally; {0} gets the 1-based
            // page number and {1} the page count.
            String text = MessageFormat.format(l.text.replace("'", "''"), pageIndex + 1, pages);
            int w = g2.getFontMetrics().stringWidth(text);
            int x = l.align == 1 ? (int) (pageW - w) / 2 : l.align == 2 ? (int) pageW - w : l.at.x;
            // Bottom-band labels are placed up from the bottom edge of the printable area.
            int y = l.band == 1 ? (int) pageH - l.at.y : l.at.y;
            g2.drawString(text, x, y);
        }
        g2.setFont(bodyFont);
        int rh = rowHeight(), y = headHeight(), ascent = g2.getFontMetrics().getAscent();
        int first = pageIndex * rowsPerPage(pf), last = Math.min(rows.size(), first + rowsPerPage(pf));
        // Starting one row early makes the extra pass draw the header at the top of every page.
        for (int r = first - 1; r < last; r++) {
            String[] row = r < first ? headers.toArray(new String[0]) : rows.get(r);
            int x = 0;
            for (int i = 0; i < widths.length; i++) {
                g2.drawRect(x, y, widths[i], rh);
                // Each cell draws through its own clipped Graphics, so text longer than the column
                // is cut at the border.
                Graphics2D cell = (Graphics2D) g2.create(x, y, widths[i], rh);
                // The baseline centres the text vertically: row 18 and ascent 12 give (18 - 12) /
                // 2 + 12 - 1 = 14.
                cell.drawString(row[i] == null ? "" : row[i], 3, (rh - ascent) / 2 + ascent - 1);
                cell.dispose();
                x += widths[i];
            }
            y += rh;
        }
        g2.dispose();
        return PAGE_EXISTS;
    }
}
