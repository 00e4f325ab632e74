/*
 * Serializable header record much like Ckd, with its items held in a Vector reached through
 * getRkmx and setRkmx. Here zt is typed String, while ghs, clfs, lx, zl and ckbh are untyped
 * public Object fields without accessors.
 */
package com.ralvolor.wms.cpgl.data;

import java.io.Serializable;
import java.util.Vector;

public class Cprkd implements Serializable{
	public String ysdh;
	private String ysrq;
	/**
	 * zt defaults to "0", so an unset record reports "0" from getZt rather than null.
	 */
	private String zt = "0";
	private String bz;
	private String yhm;
	public Object ghs;
	private String rygh;
	private Vector rkmx;
	private String bzbh;
	public Object clfs;
	public Object lx;
	public Object zl;
	public Object ckbh;
	private String zlx;
	private String slr;
	private String sflz;
	/**
	 * shr and shsj have no accessors and are used only as public fields.
	 */
	public String shr;
	public String shsj;
	public String getBz() {
		return bz;
	}
	public void setBz(String bz) {
		this.bz = bz;
	}
	public String getBzbh() {
		return bzbh;
	}
	public void setBzbh(String bzbh) {
		this.bzbh = bzbh;
	}
	public Vector getRkmx(){
		return this.rkmx;
	}
	public void setRkmx(Vector rkmx){
		this.rkmx = rkmx;
	}
	public String getRygh() {
		return rygh;
	}
	/**
	 * Because these accessors are named setYHM and getYHM, JavaBeans introspection sees a property
	 * named YHM rather than yhm.
	 */
	public void setYHM(String YHM) {
		yhm = YHM;
	}
	public void setRygh(String rygh) {
		this.rygh = rygh;
	}
	public String getYHM() {
		return yhm;
	}
	public String getYsdh() {
		return ysdh;
	}
	public void setYsdh(String ysdh) {
		this.ysdh = ysdh;
	}
	public String getYsrq() {
		return ysrq;
	}
	public void setYsrq(String ysrq) {
		this.ysrq = ysrq;
	}
	public String getZt() {
		return zt;
	}
	public void setZt(String zt) {
		this.zt = zt;
	}
	public void setZlx(String zlx) {
		this.zlx = zlx;
	}
	public String getZlx() {
		return zlx;
	}
	public String getSlr() {
		return slr;
	}
	public void setSlr(String slr) {
		this.slr = slr;
	}
	public String getSflz() {
		return sflz;
	}
	public void setSflz(String sflz) {
		this.sflz = sflz;
	}
	
	
}
