/*
 * Reads system properties and colours from the server by integer name and optional argument.
 * getProperty keeps successful non-null results in a static cache keyed by name, then by argument,
 * and reset or remove clear that cache. Colours are fetched fresh on every call.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.sys.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.swing.ZCFixPanel;

import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 系统属性管理接口
 */

public class SysPropertyImpl implements SysProperty {
	public static Object getPropertyColor(Integer name) {
		return getPropertyColor(name, null);
	}

	/**
	 * Not cached; a failed request returns null.
	 */
	public static Object getPropertyColor(Integer name, Object arg) {
		ObjectFromServlet ofs = SecureAccesser.commitRequest(
				Catalog.YEWU_SYS, Constant.SYS_GET_COLOR, new Object[] { name, arg });
		Object value;
		if (SecureAccesser.isSuccess(ofs, JOptionPane.getRootFrame())) {
			value = ofs.getReturnedValue();
		} else {
			value = null;
		}
		return value;
	}

	/**
	 * Maps each name to an ArrayMap of argument to value; every access locks on this map.
	 */
	static HashMap cache = new HashMap(2);

	public static Object getProperty(Integer name) {
		return getProperty(name, null);
	}

	/** 获取系统属性 */
	public static Object getProperty(Integer name, Object arg) {
		Object value;
		ArrayMap valuePerArgument;
		synchronized (cache) {
			valuePerArgument = (ArrayMap) cache.get(name);
			// A cached null can't be told apart from a miss, so null results are always fetched
			// again.
			if (valuePerArgument != null && (value = valuePerArgument.get(arg)) != null) {
				return value;
			}
		}
		// The lock is released during the request, so two threads can fetch the same property and
		// the later put wins.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(
				Catalog.YEWU_SYS, Constant.SYS_GET_PROPERTIES, new Object[] { name, arg });
		if (ofs.isSuccess()) {
			value = ofs.getReturnedValue();
			if (value != null && shouldCache(name)) {
				synchronized (cache) {
					valuePerArgument = (ArrayMap) cache.get(name);
					if (valuePerArgument == null) {
						valuePerArgument = new ArrayMap();
					}
					valuePerArgument.put(arg, value);
					cache.put(name, valuePerArgument);
				}
			}
		} else {
			// The error dialog is shown only on the Swing event thread; other threads just get
			// null.
			if(SwingUtilities.isEventDispatchThread()){
				ZCFixPanel.showMessageDialog(JOptionPane.getRootFrame(), ofs.getReturnedValue(),JOptionPane.ERROR_MESSAGE);
			}
			value = null;
		}
		return value;
	}

	static boolean shouldCache(Integer name) {
		return true;
	}

	public static void reset() {
		synchronized (cache) {
			cache.clear();
		}
	}

	/**
	 * Drops the cached values of one name for every argument.
	 */
	public static void remove(Object id) {
		synchronized (cache) {
			cache.remove(id);
		}
	}

}
