/*
 * Serializable detail row with public fields, some of which also have getters and setters.
 * Quantity-like fields such as sl, sjsl and yk are Strings, and nothing here converts or checks
 * them.
 */
package com.ralvolor.wms.stock.data;

import java.io.Serializable;

public class PddMx implements Serializable {
	public Object kwbh;
	public Object wzdm;
	public Object wzbh;
	/**
	 * Strings, so any number parsing happens wherever these values are read.
	 */
	public String sl;
	public String sjsl;
	public String yk;
	/**
	 * These public fields have no accessors and are read and written directly.
	 */
	public Object jlh;
	public Object cpmc;
	public Object cpgg1;
	public Object cpgg2;
	public Object cpgg3;
	public Object jldw;
	public Object gydw;
	public Object txm;
	public Object jzl;
	public Object cfwzxx;
	public String zlzt;
	public String tpbh;
	public String bz;
	public String maoz;
	public String piz;

	public Object getKwbh() {
		return kwbh;
	}

	public void setKwbh(Object kwbh) {
		this.kwbh = kwbh;
	}

	public String getSl() {
		return sl;
	}

	public Object getWzbh() {
		return wzbh;
	}

	public Object getWzdm() {
		return wzdm;
	}

	public String getSjsl() {
		return sjsl;
	}

	/**
	 * The parameter is named sl, but the method sets sjsl and leaves the sl field unchanged.
	 */
	public void setSjsl(String sl) {
		sjsl = sl;
	}

	public String getMaoz() {
		return maoz;
	}

	public void setMaoz(String maoz) {
		this.maoz = maoz;
	}

	public String getPiz() {
		return piz;
	}

	public void setPiz(String piz) {
		this.piz = piz;
	}

	public void setWzdm(Object wzdm) {
		this.wzdm = wzdm;
	}

	public void setWzbh(Object wzbh) {
		this.wzbh = wzbh;
	}

	/**
	 * Sets sl, unlike setSjsl above despite the shared parameter name.
	 */
	public void setSl(String sl) {
		this.sl = sl;
	}

	public String getZlzt() {
		return zlzt;
	}

	public void setZlzt(String zlzt) {
		this.zlzt = zlzt;
	}
}
