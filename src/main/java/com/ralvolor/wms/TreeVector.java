/*
 * Vector of row values that can also carry a separate Vector of detail items.
 */
package com.ralvolor.wms;

import java.util.Collection;
import java.util.Vector;

public class TreeVector extends Vector {
	private Vector detailItems = null;
	public TreeVector() {
		super();		
	}
	public TreeVector(Collection c) {
		super(c);
	}
	public Vector getDetailItems() {
		return detailItems;
	}
	public void setDetailItems(Vector newDetailItems) {
		detailItems = newDetailItems;
	}
}
