package com.solrinix.frame.client;

import jxl.write.WritableFont;
import jxl.write.WriteException;

/** An Excel cell font made from a Swing font at a given point size (for TableDataSaveToExcel). */
class MyCellFont extends WritableFont {

    MyCellFont(java.awt.Font font, int pointSize) {
        super(WritableFont.createFont(font.getName()), pointSize, font.isBold() ? BOLD : NO_BOLD, font.isItalic());
    }

    void setBoldStyle(boolean bold) throws WriteException {
        setBoldStyle(bold ? BOLD : NO_BOLD);
    }
}
