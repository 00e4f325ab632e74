/*
 * Serializable record with public fields, some typed Object and some String. Only kwbh, sl, wzbh,
 * wzdm, sjsl, maoz, piz and zlzt have getters and setters. yk, tpbh, bz and the Object fields from
 * jlh to rksj are reached only by direct field access.
 */
package com.ralvolor.wms.stock.data;

import java.io.Serializable;

public class PddMx implements Serializable {
   public Object wzbh;
   public Object wzdm;
   public String sl;
   public String sjsl;
   public String yk;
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
 * The parameter is named sl, yet the method writes sjsl, and the sl field is left unchanged.
 */
public void setSjsl(String sl) {
	this.sjsl = sl;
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
public void setSl(String sl) {
	this.sl = sl;
}
public Object kwbh;
   public String tpbh;
   public String bz;
   public String zlzt;
   public String maoz;
   public String piz;
   public String getZlzt() {
	return zlzt;
}
public void setZlzt(String zlzt) {
	this.zlzt = zlzt;
}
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
   public Object rksj;

}
