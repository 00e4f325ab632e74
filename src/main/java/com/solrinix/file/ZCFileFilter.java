/*
 * Filters a Swing file chooser's list to folders and to files whose lower-cased names end in a dot
 * plus one of the extensions; the shown description is built once, at construction.
 */
package com.solrinix.file;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Accepts folders and files with one of the given extensions (case ignored). */
public class ZCFileFilter extends FileFilter {
    private final String[] extensions;
    private final String description;

    /** @param extensions extensions without the dot, e.g. {"xls","xlsx"} */
    public ZCFileFilter(String[] extensions, String description) {
        this.extensions = extensions;
        StringBuilder sb = new StringBuilder(description == null ? "" : description).append(" (");
        for (int i = 0; i < extensions.length; i++)
            sb.append(i == 0 ? "*." : ", *.").append(extensions[i]);
        // For example, "Excel" with {"xls","xlsx"} gives "Excel (*.xls, *.xlsx)".
        this.description = sb.append(')').toString();
    }

    public boolean accept(File f) {
        // Folders always pass so the user can browse into them.
        if (f.isDirectory())
            return true;
        String name = f.getName().toLowerCase();
        for (String ext : extensions) {
            if (name.endsWith("." + ext.toLowerCase()))
                return true;
        }
        return false;
    }

    public String getDescription() {
        return description;
    }
}
