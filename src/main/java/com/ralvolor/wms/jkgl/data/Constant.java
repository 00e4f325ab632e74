/*
 * Declares a single int operation code, set to 1.
 */
package com.ralvolor.wms.jkgl.data;

public interface Constant {
    int
    		OPR_日东出库请求单 =1;
}
