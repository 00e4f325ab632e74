/*
 * Serializable record of seventeen fields, each with a getter and setter pair. Eight are private
 * and reachable only through those accessors, while the other nine are also public. The accessors
 * store and return values as given, with no checks or copies, and every field starts as null.
 */
package com.ralvolor.wms.stock.data;

import java.io.Serializable;
import java.util.List;

public class Zkzl implements Serializable{
	 
	 private String zlbh;
	 /**
	  * ckdm and zrck are typed Object, so a caller must cast what it reads back to the type it
	  * stored.
	  */
	 private Object ckdm;
	 private String kwbh;
	 private String tpbh;
	 private Object zrck;
	 private String zrkw;
	 private String zrtp;
	 /**
	  * mx is a raw List. getMx returns the stored reference itself, so changes made through it
	  * alter this object's list, and the element type is not checked at compile time.
	  */
	 private List mx;
	 public String zckwkc;
	 public String zrkwkc;
	 public String getZckwkc() {
		return zckwkc;
	}
	public void setZckwkc(String zckwkc) {
		this.zckwkc = zckwkc;
	}
	public String getZrkwkc() {
		return zrkwkc;
	}
	public void setZrkwkc(String zrkwkc) {
		this.zrkwkc = zrkwkc;
	}

	 public String czr;
	 public String zlzt;
	 public String getCzr() {
		 return czr;
	 }
	 public void setCzr(String czr) {
		 this.czr = czr;
	 }
	 public String getZlzt() {
		 return zlzt;
	 }
	 public void setZlzt(String zlzt) {
		 this.zlzt = zlzt;
	 }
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
		return zrck;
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
	public String orderno;
	 public String buildno;
	 public String txm;
	 public String getOrderno() {
		return orderno;
	}
	public void setOrderno(String orderno) {
		this.orderno = orderno;
	}
	public String getBuildno() {
		return buildno;
	}
	public void setBuildno(String buildno) {
		this.buildno = buildno;
	}
	public String getTxm() {
		return txm;
	}
	public void setTxm(String txm) {
		this.txm = txm;
	}
	 public String zlztBgfx;
	 public String bz;
	public String getZlztBgfx() {
		return zlztBgfx;
	}
	public void setZlztBgfx(String zlztBgfx) {
		this.zlztBgfx = zlztBgfx;
	}
	public String getBz() {
		return bz;
	}
	public void setBz(String bz) {
		this.bz = bz;
	}
	
}
