package com.solrinix.file;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/** File helpers for the client. */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Lets the user choose where to save (starting at defaultFile) and writes content there
     * (UTF-8). Nothing is written when the user cancels.
     *
     * @param filter the file filter of the chooser, or null for all files
     */
    public static void saveFile(Component parent, FileFilter filter, File defaultFile, String content) throws IOException {
        JFileChooser fc = new JFileChooser();
        if (filter != null)
            fc.setFileFilter(filter);
        if (defaultFile != null)
            fc.setSelectedFile(defaultFile);
        if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
            return;
        File file = fc.getSelectedFile();
        if (file.exists() && JOptionPane.showConfirmDialog(parent, file.getName() + " 已存在，要覆盖吗？", "保存",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;
        Files.write(file.toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
    }
}
