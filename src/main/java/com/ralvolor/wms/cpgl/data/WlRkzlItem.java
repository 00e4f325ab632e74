/*
 * Serializable record with only public fields and no accessors, so callers read and write every
 * value directly; toString dumps most of them.
 */
package com.ralvolor.wms.cpgl.data;

import java.io.Serializable;

public class WlRkzlItem implements Serializable{
    
    /**
     * ckdm is typed Object and is printed in toString through its own toString.
     */
    public Object ckdm;
	public String kwbh;
	public String cpbh;
	public String ykcs;
	public String tpbh;
	public String mxbh; //明细编号
	public String pzbh;
	public String sl;
	public String js;
	public String zlzt;
	public String jcbh;
	public String yhm;
	public String lpxx;
	public String jzl;
	public String piz;
	public String maoz;
	public String zlbh;
	public String entrance;
	public String kcbz;
	public String scrq;
	public String gyslpxx;
	public String color;
	public String txm;
	public String cfwzxx;
	public String gydw;
	public String orderno;
	public String buildno;
	public String floorno;
	/**
	 * housetype, packetnum, packetindex and shippingdate are not included in toString output.
	 */
	public String housetype;
	public String packetnum;
	public String packetindex;
	public String shippingdate;
	
	/**
	 * After the fields, the output appends the runtime class, hashCode and Object.toString;
	 * hashCode is not overridden, so two items with equal fields still print differently.
	 */
	@Override
	public String toString() {
		return "WlRkzlItem [ckdm=" + ckdm + ", kwbh=" + kwbh + ", tpbh=" + tpbh + ", ykcs=" + ykcs + ", jcbh=" + jcbh
				+ ", mxbh=" + mxbh + ", jzl=" + jzl + ", js=" + js + ", sl=" + sl + ", pzbh=" + pzbh + ", cpbh="
				+ cpbh + ", yhm=" + yhm + ", lpxx=" + lpxx + ", cfwzxx=" + cfwzxx
				+ ", txm=" + txm + ", gydw=" + gydw + ", piz=" + piz + ", maoz=" + maoz + ", zlzt=" + zlzt + ", zlbh="
				+ zlbh + ", entrance=" + entrance + ", kcbz=" + kcbz + ", scrq=" + scrq + ", gyslpxx=" + gyslpxx
				+ ", color=" + color + ", orderno=" + orderno + ", buildno=" + buildno + ", floorno=" + floorno
				+ ", getClass()=" + getClass() + ", hashCode()=" + hashCode() + ", toString()=" + super.toString()
				+ "]";
	}
}
