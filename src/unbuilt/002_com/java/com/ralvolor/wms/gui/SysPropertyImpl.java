/*
 * Client-side lookup of system properties by name and argument, backed by a cache. A hit returns
 * at once; a miss sends a server request, caches a non-null result, and returns it. reset and
 * remove drop cached entries so later calls fetch again.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.SysProperty;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.swing.ZCFixPanel;

import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SysPropertyImpl implements SysProperty
{
	/**
	 * Keyed by property name; each value is an ArrayMap from argument to fetched value, and every
	 * access locks this map.
	 */
	static HashMap cache = new HashMap(2);
	
	public static Object getProperty(Integer name)
	{
		return getProperty(name, null);
	}
	
	public static Object getProperty(Integer name, Object arg)
	{
		Object returned;
		ArrayMap valuePerArgument;
		synchronized (cache)
		{
			valuePerArgument = (ArrayMap)cache.get(name);
			if (valuePerArgument != null)
			{
				returned = valuePerArgument.get( arg);
				// A null cached value counts as a miss, so null results are requested again each
				// time.
				if (returned != null)
					return returned;
			}
		}
		
		// The request runs outside the lock, so two threads missing together may both fetch; the
		// later put wins.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(
				1, 1,
				new Object[]{name, arg});
		if (ofs.isSuccess())
		{
			returned = ofs.getReturnedValue();
			if (returned != null && shouldCache(name))
			{
				synchronized (cache)
				{
					// Re-read under the lock, since another thread may have added this name's map
					// meanwhile.
					valuePerArgument = (ArrayMap)cache.get(name);
					if (valuePerArgument == null)
						valuePerArgument = new ArrayMap();
					valuePerArgument.put(arg, returned);
					cache.put(name, valuePerArgument);
				}
			}
		}
		else
		{
			// The error dialog is shown only on the event thread; other callers just get null.
			if (SwingUtilities.isEventDispatchThread())
				ZCFixPanel.showMessageDialog(JOptionPane.getRootFrame(), ofs.getReturnedValue(), JOptionPane.ERROR_MESSAGE);
			returned = null;
		}
		return returned;
	}
	
	static boolean shouldCache(Integer name)
	{
		return true;
	}
	
	public static void reset()
	{
		synchronized (cache)
		{
			cache.clear();
		}
	}
	
	public static void remove(Object id)
	{
		synchronized (cache)
		{
			// Removes the cached values for every argument of that property name.
			cache.remove(id);
		}
	}
}
