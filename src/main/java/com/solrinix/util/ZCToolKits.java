package com.solrinix.util;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;

import com.solrinix.swing.ZCRenderer;

/** GUI helpers. */
public final class ZCToolKits {
    private static Clipboard localClipboard;

    private ZCToolKits() {
    }

    /** A renderer of the yes/no codes "1"/"0" as 是/否. */
    public static ZCRenderer createSfkyRenderer() {
        return new ZCRenderer(new String[]{"1", "0"}, new String[]{"是", "否"});
    }

    /** The font family names of this machine. */
    public static String[] getAllAvaliableFontNames() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    }

    /**
     * The system clipboard, or a clipboard of this JVM when the system one is not reachable
     * (no display, or not allowed in the applet sandbox).
     */
    public static synchronized Clipboard getJVMClipboard() {
        try {
            return Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch (HeadlessException | SecurityException ex) {
            if (localClipboard == null)
                localClipboard = new Clipboard("JVM");
            return localClipboard;
        }
    }

    /** The usable screen size (without task bars). */
    public static Dimension getScreenSize() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getSize();
    }
}
