package com.solrinix.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;
import java.util.Map;

/**
 * Copied table rows: as text (tab between cells, a line per row) and, for pasting inside the
 * program, as a List of Maps from column identifier to value (mapFlavor).
 */
public class TableTransferable implements Transferable {
    public static final DataFlavor mapFlavor = new DataFlavor(List.class, "table rows");

    private final List<Map> rows;
    private final String text;

    public TableTransferable(List<Map> rows, String text) {
        this.rows = rows;
        this.text = text;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { mapFlavor, DataFlavor.stringFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return mapFlavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (mapFlavor.equals(flavor))
            return rows;
        if (DataFlavor.stringFlavor.equals(flavor))
            return text;
        throw new UnsupportedFlavorException(flavor);
    }
}
