/*
 * Serializable detail record with public fields, some of which have getter and setter pairs. It
 * keeps a nested Vector in zlmx and marks two fields transient, so those are lost when an object
 * is serialized.
 */
package com.ralvolor.wms.cpgl.data;

import java.io.Serializable;
import java.util.Vector;

public class Cprkdmx implements Serializable{
	public String ysdh;
	public Object mxbh;
	public String cpbh;
	/**
	 * Being transient, cpsm comes back null after standard Java deserialization, even though
	 * getCpsm and setCpsm expose it like any other property.
	 */
	public transient String cpsm;
	public String rksl;
	public String cpmc;
	public String cpgg1;
	public String cpgg2;
	public String cpgg3;
	public Object wzlb;
	public String lpxx;
	public Object jldw;
	public String yszf;
	public String ybh;
	public String yphsl;
	/**
	 * pcsl is likewise transient and has no accessor, so it exists only on the in-memory object.
	 */
	public transient String pcsl;
	public String yph;
	public String jhj;
	public String dj;
	public String je;
	public String pmh;
	public Object pcyy;
	/**
	 * The field is named with a capital B, but getBz and setBz map it to a bean property named bz.
	 */
	public String Bz;
	/**
	 * 条形码
	 */
	public String txm;
	public String scrq;  //生产日期
	public String gzsj;
	public String sbbh;
	public String sypc;
	public String sycs;
	public Object getWzlb() {
		return wzlb;
	}
	public void setWzlb(Object wzlb) {
		this.wzlb = wzlb;
	}
	public String getCpsm() {
		return cpsm;
	}
	public void setCpsm(String cpsm) {
		this.cpsm = cpsm;
	}
	public String getCpbh() {
		return cpbh;
	}
	public void setCpbh(String cpbh) {
		this.cpbh = cpbh;
	}
	public Object getJldw() {
		return jldw;
	}
	public void setJldw(Object jldw) {
		this.jldw = jldw;
	}
	public String getLpxx() {
		return lpxx;
	}
	public void setLpxx(String lpxx) {
		this.lpxx = lpxx;
	}
	public Object getMxbh() {
		return mxbh;
	}
	public void setMxbh(Object mxbh) {
		this.mxbh = mxbh;
	}
	public String getRksl() {
		return rksl;
	}
	public void setRksl(String rksl) {
		this.rksl = rksl;
	}
	public String getYsdh() {
		return ysdh;
	}
	public void setYsdh(String ysdh) {
		this.ysdh = ysdh;
	}
	/**
	 * zlmx is public and also has accessors; both paths share the same Vector reference, which
	 * stays null until assigned.
	 */
	public Vector zlmx;
	
	public Vector getZlmx() {
		return zlmx;
	}
	public void setZlmx(Vector zlmx) {
		this.zlmx = zlmx;
	}
	public String getBz() {
		return Bz;
	}
	public void setBz(String bz) {
		Bz = bz;
	}
	public String getTxm() {
		return txm;
	}
	public void setTxm(String txm) {
		this.txm = txm;
	}
	public String getScrq() {
		return scrq;
	}
	public void setScrq(String scrq) {
		this.scrq = scrq;
	}
}
