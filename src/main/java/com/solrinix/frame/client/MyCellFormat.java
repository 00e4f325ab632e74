package com.solrinix.frame.client;

import jxl.format.CellFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;

/** An Excel cell format that can be copied before one cell changes it (for TableDataSaveToExcel). */
class MyCellFormat extends WritableCellFormat {

    MyCellFormat(WritableFont font) {
        super(font);
    }

    private MyCellFormat(CellFormat format) {
        super(format);
    }

    /** A copy with the same font, alignment, borders and background. */
    MyCellFormat copy() {
        return new MyCellFormat(this);
    }
}
