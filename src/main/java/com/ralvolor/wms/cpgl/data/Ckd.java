/*
 * Serializable record of header fields, mostly strings or untyped Object values, held as a mix of
 * public fields and private fields behind getters and setters, plus a Vector of detail items
 * reached through setMx and getMx. No method checks or converts a value: each setter stores
 * exactly what it is given and each getter returns it unchanged.
 */
package com.ralvolor.wms.cpgl.data;

import java.io.Serializable;
import java.util.Vector;

public class Ckd implements Serializable{
	public String ckdh;
	public Object cklx;
	public Object shdw;
	public Object clfs;
	private String zlx;
	private String zl;
	private String shrq;
	private Object  spr;
	private Object  bzbh;
	private String  bz;
	private Object  rygh;//人员工号
	private Object  yhm;//用户名
	private Object  ysgj;
	private Object  khbh;
	/**
	 * zt starts as the string "0" rather than null, so getZt returns "0" until setZt is called;
	 * being typed Object, it can later hold a value of any type.
	 */
	private Object  zt = "0";
	private String ckbh;
	private String sflz;
	/**
	 * ddbh, ghrq, shr and shsj have no accessors and are read and written directly as public
	 * fields.
	 */
	public String ddbh;
	public String ghrq;
	public String shr;
	public String shsj;
	/**
	 * setMx stores the caller's Vector reference without copying, so later changes to that Vector
	 * show through getMx; it stays null until set.
	 */
	private Vector mxVec;
	public Vector getMx(){
		return this.mxVec;
	}
	public void setMx(Vector mx){
		this.mxVec = mx;
	}
	public Object getZt() {
		return zt;
	}
	public void setZt(Object zt) {
		this.zt = zt;
	}
	public String getBz() {
		return bz;
	}
	public void setBz(String bz) {
		this.bz = bz;
	}
	public String getShrq() {
		return shrq;
	}
	public void setShrq(String shrq) {
		this.shrq = shrq;
	}
	public Object getSpr() {
		return spr;
	}
	public void setSpr(Object spr) {
		this.spr = spr;
	}
	public Object getBzbh() {
		return bzbh;
	}
	public void setBzbh(Object bzbh) {
		this.bzbh = bzbh;
	}
	public Object getYhm() {
		return yhm;
	}
	public void setYhm(Object yhm) {
		this.yhm = yhm;
	}
	public Object getRygh() {
		return rygh;
	}
	public void setRygh(Object rygh) {
		this.rygh = rygh;
	}
	public Object getKhbh() {
		return khbh;
	}
	public void setKhbh(Object khbh) {
		this.khbh = khbh;
	}
	public Object getYsgj() {
		return ysgj;
	}
	public void setYsgj(Object ysgj) {
		this.ysgj = ysgj;
	}
	public String getCkdh() {
		return ckdh;
	}
	public void setCkdh(String ckdh) {
		this.ckdh = ckdh;
	}
	public Object getCklx() {
		return cklx;
	}
	public void setCklx(Object cklx) {
		this.cklx = cklx;
	}
	
	public Object getShdw() {
		return shdw;
	}
	public void setShdw(Object shdw) {
		this.shdw = shdw;
	}
	public String getCkbh() {
		return ckbh;
	}
	public void setCkbh(String ckbh) {
		this.ckbh = ckbh;
	}
	public void setZl(String zl) {
		this.zl = zl;
	}
	public void setZlx(String zlx) {
		this.zlx = zlx;
	}
	public String getZl() {
		return zl;
	}
	public String getZlx() {
		return zlx;
	}
	public String getSflz() {
		return sflz;
	}
	public void setSflz(String sflz) {
		this.sflz = sflz;
	}
	
	
}
