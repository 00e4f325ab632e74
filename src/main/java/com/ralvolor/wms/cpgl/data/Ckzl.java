/*
 * Serializable data holder for one record, mixing private fields reached through getters and
 * setters with public fields that callers read and write directly.
 */
package com.ralvolor.wms.cpgl.data;

import java.io.Serializable;

public class Ckzl implements Serializable{
    
	private String cpbh;
	 private String lpxx;
	 private String ckmc;
	 private String kwbh;
	 private String zlbh; //主key
	 /**
	  * mxbh and pzbh are public and also have accessors, so a direct write and a setter change the
	  * same value.
	  */
	 public String mxbh; //明细编号
	 public String pzbh; //单据号
	 /**
	  * jlh, cksl and ykcs have no accessors and are reachable only as public fields.
	  */
	 public Object jlh; //记录号
	 public String cksl; //出库数量
	 public String ykcs; //原可存升
	 /**
	  * zt is a primitive and reads as 0 when never set, while the String fields read as null.
	  */
	 private int zt;
	 private String pkcsl;
	public int getZt() {
		return zt;
	}
	public void setZt(int zt) {
		this.zt = zt;
	}
	public String getCpbh() {
		return cpbh;
	}
	public void setCpbh(String cpbh) {
		this.cpbh = cpbh;
	}
	public String getLpxx() {
		return lpxx;
	}
	public void setLpxx(String lpxx) {
		this.lpxx = lpxx;
	}
	public String getCkmc() {
		return ckmc;
	}
	public void setCkmc(String ckmc) {
		this.ckmc = ckmc;
	}
	public String getKwbh() {
		return kwbh;
	}
	public void setKwbh(String kwbh) {
		this.kwbh = kwbh;
	}
	public String getMxbh() {
		return mxbh;
	}
	public void setMxbh(String mxbh) {
		this.mxbh = mxbh;
	}
	public String getZlbh() {
		return zlbh;
	}
	public void setZlbh(String zlbh) {
		this.zlbh = zlbh;
	}
	public String getPzbh() {
		return pzbh;
	}
	public void setPzbh(String pzbh) {
		this.pzbh = pzbh;
	}
	public String getPkcsl() {
		return pkcsl;
	}
	public void setPkcsl(String pkcsl) {
		this.pkcsl = pkcsl;
	}
}
