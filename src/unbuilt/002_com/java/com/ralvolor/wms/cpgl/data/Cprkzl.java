/*
 * Serializable record with a getter and setter for each of its 18 fields and a toString that
 * prints all of them. Every field except zt is a String or an Object and starts as null.
 */
package com.ralvolor.wms.cpgl.data;

import java.io.Serializable;

public class Cprkzl implements Serializable{

	public String mxbh;
	public String kwbh;
	private String zlbh;
	public String cpbh;
	public String tpbh;
	public String rksl;
	/**
	 * zt is a primitive int, so it defaults to 0, unlike the string "0" used by Ckd and Cprkd; it
	 * can never be null.
	 */
	private int zt;
	private String lpxx;
	public String ykcs;
	public String pzbh;
	/**
	 * jlh is typed Object, so callers must cast it when reading it through getJlh.
	 */
	public Object jlh;
	public String sl;   //数量
	public String kcbz;
	public String scrq;  //生产日期
	public String color;
	public String gyslpxx;
	public String dysl;
	private String ckmc;
	public String getDysl() {
		return dysl;
	}
	public void setDysl(String dysl) {
		this.dysl = dysl;
	}
	public String getGyslpxx() {
		return gyslpxx;
	}
	public void setGyslpxx(String gyslpxx) {
		this.gyslpxx = gyslpxx;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getScrq() {
		return scrq;
	}
	public void setScrq(String scrq) {
		this.scrq = scrq;
	}
	
	public String getMxbh() {
		return mxbh;
	}
	public void setMxbh(String mxbh) {
		this.mxbh = mxbh;
	}
	public String getTpbh() {
		return tpbh;
	}
	public void setTpbh(String tpbh) {
		this.tpbh = tpbh;
	}
	public String getRksl() {
		return rksl;
	}
	public void setRksl(String rksl) {
		this.rksl = rksl;
	}
	public String getYkcs() {
		return ykcs;
	}
	public void setYkcs(String ykcs) {
		this.ykcs = ykcs;
	}
	public Object getJlh() {
		return jlh;
	}
	public void setJlh(Object jlh) {
		this.jlh = jlh;
	}
	public String getPzbh() {
		return pzbh;
	}
	public void setPzbh(String pzbh) {
		this.pzbh = pzbh;
	}
	public String getCpbh() {
		return cpbh;
	}
	public void setCpbh(String cpbh) {
		this.cpbh = cpbh;
	}
	public String getSl() {
		return sl;
	}
	public void setSl(String sl) {
		this.sl = sl;
	}
	public String getKcbz() {
		return kcbz;
	}
	public void setKcbz(String kcbz) {
		this.kcbz = kcbz;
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
	public String getZlbh() {
		return zlbh;
	}
	public void setZlbh(String zlbh) {
		this.zlbh = zlbh;
	}
	public int getZt() {
		return zt;
	}
	public void setZt(int zt) {
		this.zt = zt;
	}
	public String getLpxx() {
		return lpxx;
	}
	public void setLpxx(String lpxx) {
		this.lpxx = lpxx;
	}
	@Override
	public String toString() {
		// The output order differs from the declaration order, and string concatenation prints
		// unset fields as "null"; a new Cprkzl() gives "Cprkzl [zlbh=null, mxbh=null, ckmc=null,
		// …, zt=0, …, dysl=null]". Because it uses only concatenation, it cannot throw on null
		// fields.
		return "Cprkzl [zlbh=" + zlbh + ", mxbh=" + mxbh + ", ckmc=" + ckmc
				+ ", kwbh=" + kwbh + ", tpbh=" + tpbh + ", rksl=" + rksl
				+ ", zt=" + zt + ", lpxx=" + lpxx + ", ykcs=" + ykcs
				+ ", jlh=" + jlh + ", pzbh=" + pzbh + ", cpbh=" + cpbh
				+ ", sl=" + sl + ", kcbz=" + kcbz + ", scrq=" + scrq
				+ ", gyslpxx=" + gyslpxx + ", color=" + color + ", dysl="
				+ dysl + "]";
	}
}
