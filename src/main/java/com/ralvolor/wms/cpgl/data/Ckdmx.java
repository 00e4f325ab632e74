/*
 * Serializable record of detail fields, every one public, with getter and setter pairs for only
 * some of them. It shares a ckdh field with Ckd, but nothing in either class links the two.
 */
package com.ralvolor.wms.cpgl.data;

import java.io.Serializable;

public class Ckdmx implements Serializable{
	public String ckdh;
	public String mxbh;
	public String cpbh;
	public String shsl;
	public String lpxx;
	/**
	 * jldw, wzlb and ghs are typed Object, so a reader must cast them; the quantity shsl and the
	 * money fields are strings that callers must parse before doing arithmetic.
	 */
	public Object  jldw;
	public String cpmc;
	public String cpgg1;
	public String cpgg2;
	public String cpgg3;
	public Object wzlb;
	public String jhj;
	public String je;
	public String dj;
	public String pmh;
	public String bz;
	public String txm;   //条形码
	public String scrq;  //生产日期
	public Object ghs;
	
	public Object getJldw() {
		return jldw;
	}
	public void setJldw(Object jldw) {
		this.jldw = jldw;
	}
	public String getCpbh() {
		return cpbh;
	}
	public void setCpbh(String cpbh) {
		this.cpbh = cpbh;
	}
	public String getCkdh() {
		return ckdh;
	}
	public void setCkdh(String ckdh) {
		this.ckdh = ckdh;
	}
	public String getMxbh() {
		return mxbh;
	}
	public void setMxbh(String mxbh) {
		this.mxbh = mxbh;
	}
	public String getShsl() {
		return shsl;
	}
	public void setShsl(String shsl) {
		this.shsl = shsl;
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
