/*
 * Adds a zrck value to InstructionFacade, null until set.
 */
package com.ralvolor.wms.stock.data;

public class TranInstFacade extends InstructionFacade {
	private Object zrck = null;

	public Object getZrck() {
		return zrck;
	}

	public void setZrck(Object zrck) {
		this.zrck = zrck;
	}
}
