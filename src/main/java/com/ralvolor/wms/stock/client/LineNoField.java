/*
 * Four-column text field whose getText trims the input and pads nonblank text with '0' to a length
 * of two.
 */
package com.ralvolor.wms.stock.client;

import com.solrinix.swing.TextFocusGainedListener;
import com.solrinix.util.StringKit;

import javax.swing.JTextField;

class LineNoField extends JTextField {
	private final int size = 2;
	LineNoField() {
		super(4);
		addFocusListener(TextFocusGainedListener.SINGLETON);
	}
	/* (non-Javadoc)
	 * @see javax.swing.JTextField#getText()
	 */
	public String getText() {
		String txt = super.getText().trim();
		// Blank input stays empty and is not padded.
		if(txt.length()>0){
			txt = StringKit.paddingChar(txt, size, '0', true);
		}
		return txt;
	}
}
