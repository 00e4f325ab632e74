/*
 * Serializable bean for a stocktake document, as its field comments describe. It holds header
 * fields, a raw list of detail rows and a status that starts at READY.
 */
package com.ralvolor.wms.stock.data;

import java.io.Serializable;
import java.util.List;

public class Pdd implements Serializable{
	/**
	 * READY and FINISHED are the only status values declared here, both typed Object like zt,
	 * setZt and getZt.
	 */
	public static final Object READY = "0";
	public static final Object FINISHED = "1";
	/**
	 * 通知人
	 */
	private String tzr;
	/**
	 * 单号
	 */
	private String dh;
	/**
	 * 日期
	 */
	private String rq;
	/**
	 * 盘点明细
	 */
	private List mx;
	/**
	 * 所在仓库的代码
	 */
	private String ckdm;
	/**
	 * 备注
	 */
	private String bz;
	/**
	 * 状态
	 */
	private Object zt = READY;

	/**
	 * Public field with no accessor, read and written directly, and false on a new instance.
	 */
	public boolean 托盘即时回库;

	public void setTzr(String tzr) {
		this.tzr = tzr;
	}

	public String getCkdm() {
		return ckdm;
	}

	public String getTzr() {
		return tzr;
	}

	public String getDh() {
		return dh;
	}

	public String getRq() {
		return rq;
	}

	public void setRq(String rq) {
		this.rq = rq;
	}

	public void setDh(String dh) {
		this.dh = dh;
	}

	/**
	 * Raw List, so this class does not fix the element type of the detail rows.
	 */
	public List getMx() {
		return mx;
	}

	public void setMx(List mx) {
		this.mx = mx;
	}

	public void setCkdm(String ckdm) {
		this.ckdm = ckdm;
	}

	public String getBz() {
		return bz;
	}

	public void setBz(String bz) {
		this.bz = bz;
	}
	
	public Object getZt() {
		return zt;
	}

	public void setZt(Object zt) {
		this.zt = zt;
	}
}
