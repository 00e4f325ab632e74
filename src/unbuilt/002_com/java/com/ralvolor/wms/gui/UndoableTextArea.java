/*
 * A text area with its own undo history: Ctrl+Z undoes and Ctrl+Shift+Z redoes through an
 * UndoManager fed by the document's edit events.
 */
package com.ralvolor.wms.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.undo.UndoManager;

/**
 * JTextArea.setText使Undo队列混乱，Undo/Redo命令将不能正常执行
*/

class UndoableTextArea extends JTextArea implements ActionListener
{
	private transient UndoManager undo = new UndoManager();
	UndoableTextArea(int rows, int columns)
	{
		super(rows, columns);
		getDocument().addUndoableEditListener(undo);
		registerKeyboardAction(this, "undo", 
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK), 
				WHEN_FOCUSED);
		registerKeyboardAction(this, "redo", 
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK|InputEvent.SHIFT_MASK),
				WHEN_FOCUSED);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// Any command other than "undo" is treated as redo, and each step runs only if the manager
		// allows it.
		if (e.getActionCommand().equals("undo"))
		{
			if (undo.canUndo())
				undo.undo();
		}
		else
		{
			if (undo.canRedo())
				undo.redo();
		}
	}
	
	public void setText(String s)
	{
		// The listener is detached so the replacement is not recorded, and die discards older
		// edits that no longer match the new text before the listener is reattached.
		getDocument().removeUndoableEditListener(undo);
		undo.die();
		super.setText(s);
		getDocument().addUndoableEditListener(undo);
	}
}
