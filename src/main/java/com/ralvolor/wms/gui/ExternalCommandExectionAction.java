/*
 * Action that starts the triggering button's action command as an operating-system process through
 * Runtime.exec; the event source must be an AbstractButton, and a launch IOException is shown in a
 * message dialog.
 */
package com.ralvolor.wms.gui;

import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractButton;

/**
 * 执行外部命令的 Action.
 */

class ExternalCommandExectionAction extends ZCAction
{
	public ExternalCommandExectionAction(String name)
	{
		super(name);
	}

	public void actionPerformed(ActionEvent e)
	{
		String actionCommand = ((AbstractButton)e.getSource()).getActionCommand();
		try
		{
			Runtime.getRuntime().exec(actionCommand);
		}
		catch (IOException e1)
		{
			ZCFixPanel.showMessageDialog(null, e1.getMessage());
		}
	}
}
