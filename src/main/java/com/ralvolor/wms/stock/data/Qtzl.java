/*
 * Serializable record of nine public fields without accessors, which callers read and write
 * directly.
 */
package com.ralvolor.wms.stock.data;

import java.io.Serializable;

public class Qtzl implements Serializable{
	 public String zlbh;
	 public Object lx;
	 public Object ckdm;
	 public String kwbh;
	 public String tpbh;
	 public String sl;
	 public String ykcs;
	 public String czr;
	 public Object tplx;
}
