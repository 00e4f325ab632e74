/*
 * Holds a report's page orientation and millimetre margins, and turns them into an A4 PageFormat
 * for printing; instances are immutable and serializable.
 */
package com.solrinix.tools.sreport.data;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.Serializable;

/** Page set-up of a printed report: orientation (0 portrait, 1 landscape) and margins in mm. */
public class ReportPageConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int orientation;
    private final double horizontalMargin, verticalMargin;

    public ReportPageConfig(int orientation, double horizontalMargin, double verticalMargin) {
        this.orientation = orientation;
        this.horizontalMargin = horizontalMargin;
        this.verticalMargin = verticalMargin;
    }

    public int getOrientation() {
        return orientation;
    }

    public double getHorizontalMargin() {
        return horizontalMargin;
    }

    public double getVerticalMargin() {
        return verticalMargin;
    }

    /** An A4 page format with this orientation and these margins. */
    public PageFormat toPageFormat() {
        PageFormat pf = new PageFormat();
        Paper paper = new Paper();
        // Margins are converted from millimetres to points (72 per inch, 25.4 mm per inch), so 15
        // mm gives 15 * 72 / 25.4 ≈ 42.5 pt.
        double w = 595.3, h = 841.9, mx = horizontalMargin * 72 / 25.4, my = verticalMargin * 72 / 25.4;
        paper.setSize(w, h);
        if (orientation == 1) {
            // Paper is always described upright; in landscape the page's horizontal axis runs
            // along the paper's height, so the two margins swap places here.
            paper.setImageableArea(my, mx, w - 2 * my, h - 2 * mx);
            pf.setOrientation(PageFormat.LANDSCAPE);
        } else {
            paper.setImageableArea(mx, my, w - 2 * mx, h - 2 * my);
            pf.setOrientation(PageFormat.PORTRAIT);
        }
        pf.setPaper(paper);
        return pf;
    }
}
