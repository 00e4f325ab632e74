/*
 * Top-level stock query panel that holds two report tabs: the stock summary and the stock detail
 * per location. Both get the same optional quality state and the same module id. The tabs are
 * created once, when a module id exists: either on setModuleID or on addNotify. Any tab switch,
 * and any outside loadData call, is passed to the selected tab.
 */
package com.ralvolor.wms.bbgl.client;

import com.solrinix.frame.client.DataLoader;
import com.solrinix.frame.client.MainPaneRoot;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Kccx extends JPanel implements DataLoader, ChangeListener
{
	protected final JTabbedPane tabs = new JTabbedPane();
	protected String moduleID;
	protected final String zlzt;

	public Kccx()
	{
		this(null);
	}

	protected Kccx(String zlzt)
	{
		super(new BorderLayout());
		this.zlzt = zlzt;
	}

	public void setModuleID(String id)
	{
		moduleID = id;
		addTabs();
	}

	public String getModuleID()
	{
		return moduleID;
	}

	@Override
	public void addNotify()
	{
		if (moduleID != null)
		{
			addTabs();
		}
		super.addNotify();
	}

	protected void addTabs()
	{
		// The empty-tab check makes repeated calls from setModuleID and addNotify add the tabs
		// only once.
		if (tabs.getTabCount() == 0)
		{
			tabs.add("库存汇总", new KcTj(zlzt, moduleID));
			tabs.add("库位库存明细", new KwKc(zlzt, moduleID));
			tabs.addChangeListener(this);
			add(tabs);
		}
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		loadData(null);
	}

	@Override
	public void loadData(Object arg)
	{
		// Nothing is loaded before the tabs exist, because getSelectedComponent is then null.
		MainPaneRoot mpr = (MainPaneRoot) tabs.getSelectedComponent();
		if (mpr != null)
		{
			mpr.loadData(arg);
		}
	}
}
