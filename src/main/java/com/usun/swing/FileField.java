/*
 * A panel with a text field filling its width and a browse button at its east side. The button
 * opens a chooser for files or folders that starts at the typed path and writes the chosen path
 * back into the field.
 */
package com.usun.swing;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** A file (or folder) name input with a button that opens a file chooser. */
public class FileField extends JPanel {
    private final JTextField txtFileName = new JTextField(20);
    private final JButton cmdBrowse;

    /** @param mnemonic the mnemonic of the browse button */
    public FileField(char mnemonic) {
        super(new BorderLayout(2, 0));
        // The label letter is upper-cased the same way as the mnemonic key, so it always matches
        // the underlined key.
        cmdBrowse = new JButton("浏览(" + Character.toUpperCase(mnemonic) + ")...");
        cmdBrowse.setMnemonic(Character.toUpperCase(mnemonic));
        cmdBrowse.addActionListener(e -> browse());
        add(txtFileName);
        add(cmdBrowse, BorderLayout.EAST);
    }

    private void browse() {
        String name = getText();
        // Empty text passes null, so the chooser opens at its default directory.
        JFileChooser fc = new JFileChooser(name.length() == 0 ? null : new File(name));
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        // On cancel the field keeps its text.
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            txtFileName.setText(fc.getSelectedFile().getPath());
    }

    public JTextField getFileNameInputField() {
        return txtFileName;
    }

    /** The file name entered (trimmed). */
    public String getText() {
        return txtFileName.getText().trim();
    }

    /**
     * Both children are switched too, because disabling only the panel would leave them usable.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        txtFileName.setEnabled(enabled);
        cmdBrowse.setEnabled(enabled);
    }
}
