/*
 * Serializable record of four public fields, with status codes "0", "1" and "2" named READY, BUSY
 * and FINISHED.
 */
package com.ralvolor.wms;

import java.io.Serializable;

public class Voucher implements Serializable {
	public static Object READY = "0";
	public static Object BUSY = "1";
	public static Object FINISHED = "2";
	public Object zt;
	public String dh;
	public String rq;
	public String bz;
}
