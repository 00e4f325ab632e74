/*
 * Serializable record whose private fields are reached only through getter and setter pairs. The
 * public fields mxbh and pzbh also have accessors, while jlh, ykcs and cksl are used only as
 * fields.
 */
package com.ralvolor.wms.cpgl.data;

import java.io.Serializable;

public class Ckzl implements Serializable{

	public Object jlh;
	public String ykcs;
	public String pzbh;
	public String mxbh;
	public String cksl;
	/**
	 * ckmc, zlbh, kwbh, cpbh, lpxx and pkcsl are private, so code outside the class reads them
	 * through the getters below.
	 */
	private String ckmc;
	private String zlbh;
	private String kwbh;
	
	private String cpbh;
	private String lpxx;
	/**
	 * pkcsl is held as a String, so any comparison with cksl needs parsing by the caller.
	 */
	private String pkcsl;
	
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
