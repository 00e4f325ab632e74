/*
 * A horizontal separator line, optionally preceded by a title label, that stretches across the
 * panel.
 */
package com.ralvolor.wms.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SystemColor;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public final class TitledSeparator extends JPanel
{
	public TitledSeparator(String title)
	{
		super(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		if (title != null)
		{
			JLabel lblTitle = new JLabel(title);
			lblTitle.setForeground(SystemColor.desktop);
			add(lblTitle, gbc);
			// With a title, the line goes in the next column; with a null title it takes column 0
			// alone.
			++gbc.gridx;
		}
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// weightx 1 with horizontal fill lets the line take all remaining width.
		gbc.weightx = 1;
		add(new JPopupMenu.Separator(), gbc);
	}
}
