/*
 * Serializable data holder for one record in which most fields have a getter and setter even when
 * they are public; toString renders 18 of them as name=value pairs in one bracketed line.
 */
package com.ralvolor.wms.cpgl.data;

import java.io.Serializable;

public class Cprkzl implements Serializable{
    
	private String zlbh; //主key
	public String mxbh; //明细编号
	private String ckmc;
	public String kwbh;
	public String tpbh;
	/**
	 * lyzk has no accessor and is left out of toString, so it is reachable only as a public field.
	 */
	public String lyzk;
	public String rksl;
	/**
	 * zt is a primitive, so it reads as 0 when never set and prints as 0 in toString, whereas
	 * unset String fields print as null.
	 */
	private int zt;
	private String lpxx;
	public String ykcs; //原可存升
	/**
	 * jlh is typed Object, so getJlh returns whatever setJlh or a direct write stored, and
	 * toString prints it through its own toString.
	 */
	public Object jlh; //记录号
	public String pzbh; //单据号
	public String cpbh;
	public String sl;
	public String kcbz;
	public String scrq;
	public String gyslpxx;
	public String color;
	public String dysl;
	
	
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
	/**
	 * Output begins with zlbh and ends with dysl; string concatenation turns each null field into
	 * the text null, so unset fields never make this method throw.
	 */
	@Override
	public String toString() {
		return "Cprkzl [zlbh=" + zlbh + ", mxbh=" + mxbh + ", ckmc=" + ckmc + ", kwbh=" + kwbh + ", tpbh=" + tpbh
				+ ", rksl=" + rksl + ", zt=" + zt + ", lpxx=" + lpxx + ", ykcs=" + ykcs + ", jlh=" + jlh + ", pzbh="
				+ pzbh + ", cpbh=" + cpbh + ", sl=" + sl + ", kcbz=" + kcbz + ", scrq=" + scrq + ", gyslpxx="
				+ gyslpxx + ", color=" + color + ", dysl=" + dysl + "]";
	}
}
