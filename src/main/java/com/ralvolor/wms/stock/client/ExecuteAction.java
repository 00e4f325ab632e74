/*
 * Wraps an InstructionExecutable as a Swing action and passes itself on, so the target can tell
 * which action fired.
 */
package com.ralvolor.wms.stock.client;

import com.solrinix.swing.ZCAction;

import java.awt.event.ActionEvent;

public class ExecuteAction extends ZCAction {
	private InstructionExecutable executable;

	public ExecuteAction(InstructionExecutable executable, String name) {
		super(name);
		this.executable = executable;
		setRightID(128);
	}

	public void actionPerformed(ActionEvent e) {
		executable.executeSelectedInst(this);
	}
}
