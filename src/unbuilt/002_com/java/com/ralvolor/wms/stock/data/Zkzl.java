/*
 * Serializable bean whose private fields have getters and setters, while five more fields are
 * public with no accessors. mx is a raw List whose element type is not fixed here. ckdm and zrck
 * are typed Object, and the other location and pallet fields are Strings.
 */
package com.ralvolor.wms.stock.data;

import java.io.Serializable;
import java.util.List;

public class Zkzl implements Serializable {
	private String zlbh;
	private Object ckdm;
	private String kwbh;
	private String tpbh;
	private Object zrck;
	private String zrkw;
	private String zrtp;
	/**
	 * Returned and stored as given by getMx and setMx, with no copy made in this class.
	 */
	private List mx;

	/**
	 * Public fields without accessors, read and written directly.
	 */
	public String zckwkc;
	public String zrkwkc;
	public String czr;
	public String zlztBgfx;
	public String bz;

	public Object getCkdm() {
		return ckdm;
	}

	public void setCkdm(Object ckdm) {
		this.ckdm = ckdm;
	}

	public String getKwbh() {
		return kwbh;
	}

	public void setKwbh(String kwbh) {
		this.kwbh = kwbh;
	}

	public String getTpbh() {
		return tpbh;
	}

	public void setTpbh(String tpbh) {
		this.tpbh = tpbh;
	}

	public String getZlbh() {
		return zlbh;
	}

	public void setZlbh(String zlbh) {
		this.zlbh = zlbh;
	}

	public Object getZrck() {
		return this.zrck;
	}

	public void setZrck(Object zrck) {
		this.zrck = zrck;
	}

	public String getZrkw() {
		return zrkw;
	}

	public void setZrkw(String zrkw) {
		this.zrkw = zrkw;
	}

	public String getZrtp() {
		return zrtp;
	}

	public void setZrtp(String zrtp) {
		this.zrtp = zrtp;
	}

	public List getMx() {
		return mx;
	}

	public void setMx(List mx) {
		this.mx = mx;
	}
}
