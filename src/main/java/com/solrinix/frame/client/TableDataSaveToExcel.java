/*
 * Exports a Swing JTable's selected rows and columns to a one-sheet Excel file with the jxl
 * writer. writeTableData fills in default selections, opens the file and hands off to writeSheet.
 * writeSheet builds header and cell formats from the table's fonts, grid lines and background,
 * writes the optional header row through writeHeader, then writes one sheet row per shown table
 * row. Where a cell renderer is a JLabel, its text, alignment and background drive the output, so
 * the sheet follows what the table displays. The chosen point size is stored on a static library
 * font, and writeHeader reads it back to size the columns.
 */
package com.solrinix.frame.client;

import com.solrinix.swing.TableTransferHandler;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.Pattern;
import jxl.format.VerticalAlignment;
import jxl.write.Blank;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.CellXFRecord;

public class TableDataSaveToExcel {
    private TableDataSaveToExcel() {
    }

    /**
     * 将Table数据全部写出到Excel
     * 
     * @param f
     * @param sheetName
     * @param table
     * @param selectedRows 若为null，则使用全部行
     * @param selectedCols 若为null，则使用全部列
     * @param includeHeader 是否需要导出标题行
     * @throws IOException
     */
    public static void writeTableData(File f, String sheetName, JTable table, int[] selectedRows, int[] selectedCols, boolean includeHeader)
            throws IOException {
        // A null selection becomes every view row 0..getRowCount()-1, so three rows give {0, 1,
        // 2}.
        if (selectedRows == null) {
            selectedRows = new int[table.getRowCount()];
            for (int i = 0; i < selectedRows.length; i++) {
                selectedRows[i] = i;
            }
        }
        // Likewise every view column; the same indices go to getColumnClass, getValueAt and the
        // column model.
        if (selectedCols == null) {
            selectedCols = new int[table.getColumnCount()];
            for (int i = 0; i < selectedCols.length; i++) {
                selectedCols[i] = i;
            }
        }
        // && binds tighter than ||, so nothing is written and the file is not created when there
        // are no columns, or when there are no rows and no header is wanted. Zero rows with a
        // header still give a header-only sheet.
        if (selectedRows.length == 0 && !includeHeader || selectedCols.length == 0)
            return;
        if (sheetName == null || sheetName.length() == 0)
            sheetName = "Sheet1";

        OutputStream os = null;
        try {
            // false means an existing file is overwritten, not appended to.
            os = new FileOutputStream(f.getAbsolutePath(), false);
            writeSheet(os, sheetName, table, selectedRows, selectedCols, includeHeader);
        } catch (WriteException ex) {

            // jxl failures are printed and rethrown as IOException with the same message, so
            // callers handle a single exception type.
            ex.printStackTrace();
            throw new IOException(ex.getMessage());
        } finally {
            // Errors while closing are swallowed, so they cannot replace an exception thrown by
            // the write.
            try {
                if (os != null)
                    os.close();
            } catch (Exception ex2) {
            }
        }
    }

    private static void writeSheet(OutputStream os, String sheetName, JTable table, int[] selectedRows, int[] selectedCols, boolean includeHeader)
            throws WriteException, IOException {
        // The Excel point size is the table font size, less 3 for sizes of 10 and above: a 12 pt
        // table font gives 9, while 9 stays 9.
        int fontSize = table.getFont().getSize();
        if (fontSize >= 10)
            fontSize -= 3;
        // The library's shared default font is resized, after uninitialize(), only when its size
        // differs. writeHeader reads this size back for its width formula, so this step must come
        // first.
        if (WritableWorkbook.ARIAL_10_PT.getPointSize() != fontSize) {
            WritableWorkbook.ARIAL_10_PT.uninitialize();
            WritableWorkbook.ARIAL_10_PT.setPointSize(fontSize);
        }
        WorkbookSettings settings = new WorkbookSettings();
        CellXFRecord headCellFormat = null;
        MyCellFormat rowDataFormat = null;
        JTableHeader th = table.getTableHeader();
        Colour titleRowColour = Colour.GRAY_25;
        // Header format: bold header font, centred both ways, thin black border on every side and
        // a solid titleRowColour fill. That same grey is also the target for cells painted in the
        // header's colour.
        if (includeHeader) {
            MyCellFont cf = new MyCellFont(th.getFont(), fontSize);
            cf.setBoldStyle(true);
            headCellFormat = new MyCellFormat(cf);
            headCellFormat.setAlignment(Alignment.CENTRE);
            headCellFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
            headCellFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
            headCellFormat.setBackground(titleRowColour, Pattern.SOLID);
        }
        rowDataFormat = new MyCellFormat(new MyCellFont(table.getFont(), fontSize));
        // Grid lines become thin bottom and right borders only when the table paints them.
        if (table.getShowHorizontalLines())
            rowDataFormat.setBorder(Border.BOTTOM, BorderLineStyle.THIN);
        if (table.getShowVerticalLines())
            rowDataFormat.setBorder(Border.RIGHT, BorderLineStyle.THIN);
        // The table background becomes the row fill only if convertColor maps it to a named
        // colour; an unmapped colour leaves the default.
        Colour bg = convertColor(table.getBackground(), null, null);
        if (Colour.DEFAULT_BACKGROUND != bg)
            rowDataFormat.setBackground(bg, Pattern.SOLID);
        int rowNo = 0;
        // The flags are computed once per selected column and indexed like selectedCols, not like
        // sheet columns.
        boolean[] isHideColumn = new boolean[selectedCols.length];
        boolean[] isNumberColumn = new boolean[selectedCols.length];
        int col;
        for (int i = 0; i < selectedCols.length; i++) {
            col = selectedCols[i];
            isHideColumn[i] = TableTransferHandler.isHideColumn(table, col);
            isNumberColumn[i] = Number.class.isAssignableFrom(table.getColumnClass(col));
        }
        int sheetIndex = 0;
        WritableWorkbook book = Workbook.createWorkbook(os, settings);
        WritableSheet ws = book.createSheet(sheetName, sheetIndex);
        // 添加表头
        if (includeHeader) {
            // The header takes sheet row 0, so data starts at row 1 when it is included.
            writeHeader(table, selectedCols, isHideColumn, ws, headCellFormat);
            rowNo++;
        }
        // 添加数据
        int row;
        for (int i = 0; i < selectedRows.length; i++) {
            row = selectedRows[i];
            // Rows with zero or negative height are skipped and use no sheet row.
            if (table.getRowHeight(row) <= 0)
                continue;
            // colNo advances only for shown columns, so hidden columns leave no gap in the sheet.
            int colNo = 0;
            for (int j = 0; j < selectedCols.length; j++) {
                if (isHideColumn[j])
                    continue;
                col = selectedCols[j];
                Object cellValue = table.getValueAt(row, col);
                MyCellFormat cellFormat = rowDataFormat;
                // A numeric column class or value marks the cell as numeric. Otherwise a JLabel
                // renderer aligned right or trailing marks it numeric too, and a centred one gets
                // centre alignment instead.
                boolean mayBeNumber = isNumberColumn[j] || cellValue instanceof Number;
                TableCellRenderer cellRenderer = table.getCellRenderer(row, col);
                if (cellRenderer != null) {
                    // The renderer is asked for an unselected, unfocused cell, so selection
                    // highlighting does not reach the sheet.
                    Component cellRendererComponent = cellRenderer.getTableCellRendererComponent(table, cellValue, false, false, row, col);
                    if (cellRendererComponent instanceof JLabel) {
                        if (!mayBeNumber) {
                            int align = ((JLabel) cellRendererComponent).getHorizontalAlignment();
                            if (align == JLabel.CENTER) { // 居中
                                // Changes are made on the result of copy() rather than on
                                // rowDataFormat, which every cell starts from.
                                cellFormat = cellFormat.copy();
                                cellFormat.setAlignment(Alignment.CENTRE);
                            } else {
                                mayBeNumber = align == SwingConstants.RIGHT || align == SwingConstants.TRAILING;
                            }
                        }
                        // The label's displayed text replaces the model value, so renderers that
                        // format values export the formatted text.
                        cellValue = ((JLabel) cellRendererComponent).getText();
                    }
                    Color bgColor = cellRendererComponent.getBackground();
                    // A renderer background unlike the table's is mapped through convertColor,
                    // with the header colour going to the grey title colour. An unmapped colour
                    // keeps the copied row fill.
                    if (!bgColor.equals(table.getBackground())) {
                        cellFormat = cellFormat.copy();
                        bg = convertColor(bgColor, th.getBackground(), titleRowColour);
                        if (Colour.DEFAULT_BACKGROUND != bg)
                            cellFormat.setBackground(bg, Pattern.SOLID);
                    }
                }

                String text = cellValue != null ? cellValue.toString() : "";
                WritableCell cell;
                // Empty text still produces a Blank cell, so borders and fill appear.
                if (text.length() == 0) {
                    cell = new Blank(colNo, rowNo, cellFormat);
                } else if (mayBeNumber) {
                    // Text that does not parse as a double, such as '1,234' from a grouping
                    // renderer, falls back to a text label.
                    try {
                        cell = new jxl.write.Number(colNo, rowNo, Double.parseDouble(text), cellFormat);
                    } catch (Exception ex) {
                        cell = new Label(colNo, rowNo, text, cellFormat);
                    }
                } else {
                    cell = new Label(colNo, rowNo, text, cellFormat);
                }
                ws.addCell(cell);
                colNo++;
            }
            rowNo++;
        }
        // write() sends the workbook to the stream and close() finishes it; the stream itself is
        // closed by writeTableData.
        book.write();
        book.close();
    }

    /**
     * Writes the header labels into sheet row 0 and sets each shown column's sheet width from its
     * pixel width. The header text comes from the column's header renderer, or else from the table
     * header's default renderer.
     */
    private static void writeHeader(JTable table, int[] selectedCols, boolean[] isHideColumn, WritableSheet ws, CellXFRecord cellFormat)
            throws WriteException {
        TableColumnModel tcm = table.getColumnModel();
        JTableHeader th = table.getTableHeader();
        th.getFont().deriveFont((float) cellFormat.getFont().getPointSize());
        float fontSize = WritableWorkbook.ARIAL_10_PT.getPointSize();
        // Width inputs come from the point size set in writeSheet. For 9 pt: sub = 1*2+3 = 5, mod
        // = 0, so factor = 2 + 2*2 = 6. For 10 pt: sub = 5, mod = 1, so factor = 1 + 3*2 = 7.
        int sub = (int) ((fontSize - 1) / 6) * 2 + 3;
        int mod = (int) (fontSize - Math.floor(fontSize / 3) * 3);
        double factor = (mod > 0 ? mod : 2) + Math.floor((fontSize - 1) / 3) * 2;
        int colNo = 0;
        for (int j = 0; j < selectedCols.length; j++) {
            if (isHideColumn[j])
                continue;
            int col = selectedCols[j];
            Object cellValue = tcm.getColumn(col).getHeaderValue();
            TableCellRenderer cellRenderer = tcm.getColumn(col).getHeaderRenderer();
            if (cellRenderer == null)
                cellRenderer = th.getDefaultRenderer();
            // A plain DefaultTableCellRenderer is skipped and the raw header value is used. A
            // custom renderer's non-empty label text replaces the value unless it is that very
            // same object.
            if (cellRenderer != null && cellRenderer.getClass() != DefaultTableCellRenderer.class) {
                Component cellRendererComponent = cellRenderer.getTableCellRendererComponent(table, cellValue, false, false, 0, col);
                if (cellRendererComponent instanceof JLabel) {
                    String text = ((JLabel) cellRendererComponent).getText();
                    if (text != null && text.length() > 0 && text != cellValue) {
                        cellValue = text;
                    }
                }
            }
            // A null header value leaves the cell empty, but the column still gets a sheet column
            // and a width.
            if (cellValue != null) {
                ws.addCell(new Label(colNo, 0, cellValue.toString(), cellFormat));
            }
            // Width in character units: a 100 px column at 9 pt gives 2 + ceil((100 - 5) / 6) = 2
            // + 16 = 18.
            int width = 2 + (int) Math.ceil((tcm.getColumn(col).getWidth() - sub) / factor);
            ws.setColumnView(colNo, width);
            colNo++;
        }
    }

    /**
     * Maps only red, the given header colour, yellow and green (plain or one step darker) to named
     * jxl colours. Every other colour returns DEFAULT_BACKGROUND, which callers treat as no fill.
     * Red is tested before the header colour.
     */
    private static Colour convertColor(Color javaColor, Color titleRowColor, Colour titleRowColour) {
        Colour ret = Colour.DEFAULT_BACKGROUND;
        if (Color.red.equals(javaColor))
            ret = Colour.RED;
        else if (titleRowColor != null && titleRowColor.equals(javaColor))
            ret = titleRowColour;
        else if (Color.yellow.equals(javaColor))
            ret = Colour.YELLOW;
        else if (Color.green.darker().equals(javaColor))
            ret = Colour.GREEN;
        else if (Color.green.equals(javaColor))
            ret = Colour.GREEN;
        return ret;
    }
}
