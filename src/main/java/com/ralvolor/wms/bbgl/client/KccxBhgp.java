/*
 * Stock query fixed to quality state "0" that shows a single summary with one total-quantity sum
 * in place of the tabs.
 */
package com.ralvolor.wms.bbgl.client;

import com.solrinix.swing.ComboItem;

public class KccxBhgp extends Kccx
{
	public KccxBhgp()
	{
		super("0");
	}

	@Override
	protected void addTabs()
	{
		// Checking the component count adds the summary once, even though both setModuleID and
		// addNotify call this.
		if (getComponentCount() == 0)
		{
			add(new KcTj(zlzt, new ComboItem[] { new ComboItem("SUM(kczs)", "总数量") }, moduleID));
		}
	}
}
