/*
 * Four-method contract: view and instruction table names, a quality value, three-value updates.
 */
package com.ralvolor.wms.cpgl.client;

public interface ZlArgument {
	String getViewNameToGetData();
	Object getQuality();
	void updateSomeField(Object value1, Object value2, Object value3);
	String getInstructionTable();
}
