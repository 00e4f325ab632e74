/*
 * Marks panes that can run the selected instruction; InstMainPane polls these.
 */
package com.ralvolor.wms.stock.client;

import javax.swing.Action;

public interface InstructionExecutable {
	void executeSelectedInst(final Action invoker);
}
