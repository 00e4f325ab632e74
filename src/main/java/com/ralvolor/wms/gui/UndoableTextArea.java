/*
 * A text area that records document edits in an UndoManager. While it has focus, Ctrl+Z undoes and
 * Ctrl+Shift+Z redoes, both routed through actionPerformed by command string. setText wipes the
 * history.
 */
package com.ralvolor.wms.gui;

import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.undo.UndoManager;

/**
*@description:自定义的支持撤销的TextArea
*                                                                    
*/
public class UndoableTextArea extends JTextArea implements ActionListener {
	private transient UndoManager undo = new UndoManager();
	
	public UndoableTextArea(int rows, int columns) {
		super(rows, columns);		
		getDocument().addUndoableEditListener(undo);
		registerKeyboardAction(this, "undo", 
			KeyStroke.getKeyStroke(KeyEvent.VK_Z, Event.CTRL_MASK),
			WHEN_FOCUSED);
		registerKeyboardAction(this, "redo", 
			KeyStroke.getKeyStroke(KeyEvent.VK_Z, Event.CTRL_MASK | Event.SHIFT_MASK),
			WHEN_FOCUSED);		
	}
	public void actionPerformed(ActionEvent e) {
		// Any command other than "undo" is treated as redo. The canUndo and canRedo checks keep an
		// empty history from throwing.
		if (e.getActionCommand().equals("undo")) {
			if (undo.canUndo()) undo.undo();
		} else {
			if (undo.canRedo()) undo.redo();
		}
	}
	public void setText(String newText) {
		// Detaching the listener keeps the remove and insert edits made by setText out of the
		// history. die discards the older edits, and re-adding the listener lets later typing be
		// recorded again.
		getDocument().removeUndoableEditListener(undo);
		undo.die();
		super.setText(newText);
		getDocument().addUndoableEditListener(undo);
	}	
}
