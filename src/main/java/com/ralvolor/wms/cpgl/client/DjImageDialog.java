/*
 * Opens a 320 by 320 dialog titled with the given document number and fills its single grid cell
 * with a centred label showing the image file named after that number.
 */
package com.ralvolor.wms.cpgl.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DjImageDialog extends JDialog {
	private final JPanel contentPanel = new JPanel();
	private JTextField textField;

	/**
	 * Create the dialog.
	 * @param djbh 图片名称为单据编号 
	 */
	public DjImageDialog(Object djbh) {
		setTitle("ERP单据编号："+djbh);
		setBounds(500, 180, 320, 320);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setLayout(new GridLayout(1, 1));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		JLabel bgLb = new JLabel();
		// The path is the drive root, then the number, then "new.jpg", so djbh 123 loads
		// D:/123new.jpg.
		bgLb.setIcon(new ImageIcon("D:/"+djbh+"new.jpg"));
		bgLb.setHorizontalAlignment(JLabel.CENTER);
		contentPanel.add(bgLb);
		bgLb.setLayout(new FlowLayout(FlowLayout.CENTER,0,50));
	}
}
