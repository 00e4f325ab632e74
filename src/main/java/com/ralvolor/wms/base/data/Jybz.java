/*
 * A serializable bean holding string properties, an int wllx and a raw Vector mx, each behind a
 * plain getter and setter pair. toString yields bzbh, so any display that uses the object's text
 * shows that value. The static ComboItem arrays PDLX and BJLX pair each int constant with a
 * display label. Each item's id is the constant as a decimal string, such as "2" for
 * PDLX_CHAR_NUM_SYMBOL, which is the same type as the String fields pdlx and bjlx.
 */
package com.ralvolor.wms.base.data;

import com.solrinix.swing.ComboItem;

import java.io.Serializable;
import java.util.Vector;

public class Jybz implements Serializable {

    public void setBzbh(String bzbh) {
        this.bzbh = bzbh;
    }

    public String getBzbh() {
        return bzbh;
    }

    public void setWlbh(String wlbh) {
        this.wlbh = wlbh;
    }

    public String getWlbh() {
        return wlbh;
    }

    public void setGxh(String gxh) {
        this.gxh = gxh;
    }

    public String getGxh() {
        return gxh;
    }

    public void setJyxm(String jyxm) {
        this.jyxm = jyxm;
    }

    public String getJyxm() {
        return jyxm;
    }

    public void setJybz(String jybz) {
        this.jybz = jybz;
    }

    public String getJybz() {
        return jybz;
    }

    public void setWzms(String wzms) {
        this.wzms = wzms;
    }

    public String getWzms() {
        return wzms;
    }

    public void setBz(String bz) {
        this.bz = bz;
    }

    public String getBz() {
        return bz;
    }

    public void setWllx(int wllx) {
        this.wllx = wllx;
    }

    public int getWllx() {
        return wllx;
    }

    /**
     * Stores the caller's Vector reference itself, so later changes made through either reference
     * are seen by both.
     */
    public void setMx(Vector mx) {
        this.mx = mx;
    }

    public Vector getMx() {
        return mx;
    }

    public void setPdlx(String pdlx) {
        this.pdlx = pdlx;
    }

    public String getPdlx() {
        return pdlx;
    }

    public void setBjlx(String bjlx) {
        this.bjlx = bjlx;
    }

    public String getBjlx() {
        return bjlx;
    }

    public void setSz1(String sz1) {
        this.sz1 = sz1;
    }

    public String getSz1() {
        return sz1;
    }

    public void setSz2(String sz2) {
        this.sz2 = sz2;
    }

    public String getSz2() {
        return sz2;
    }

    public void setFh(String fh) {
        this.fh = fh;
    }

    public String getFh() {
        return fh;
    }

    /**
     * Returns bzbh alone: no other field affects the text, and the result is null until setBzbh is
     * called.
     */
    public String toString() {
        return bzbh;
    }

    public String getBbh() {
        return bbh;
    }

    public void setBbh(String bbh) {
        this.bbh = bbh;
    }

    private String bzbh;
    private String wlbh;
    private String gxh;
    private String jyxm;
    private String jybz;
    private String wzms;
    private String bz;
    private int wllx; 	// 物资类别
    private Vector mx;
    private String pdlx;
    private String bjlx;
    private String sz1;
    private String sz2;
    private String fh;
    private String bbh;		// 版本号

    /**
     * The PDLX values are 0, 2 and 4, which are not consecutive, so they can't serve as indexes
     * into the PDLX array.
     */
    public static final int PDLX_CHAR = 0; // 整数型常量：纯文字描述
    public static final int PDLX_CHAR_NUM_SYMBOL = 2; // 整数型常量：文字描述,数字,符号
    public static final int PDLX_OTHER = 4;
    /**
     * Each item's id is its constant written as a decimal string, e.g. PDLX_OTHER gives "4",
     * paired with its label, in the order listed.
     */
    public static final ComboItem[] PDLX =  new ComboItem[] {
        new ComboItem(Integer.toString(PDLX_CHAR), "纯文字描述"),
        new ComboItem(Integer.toString(PDLX_CHAR_NUM_SYMBOL), "文字描述+数字+符号"),
        new ComboItem(Integer.toString(PDLX_OTHER), "特殊选择项"),
   };

    public static final int BJLX_EQUAL = 0;
    public static final int BJLX_LESS = 1;
    public static final int BJLX_EQULESS = 2;
    public static final int BJLX_GREAT = 3;
    public static final int BJLX_GREAT_EQUAL = 4;
    public static final int BJLX_BETWEEN = 5;
    /**
     * Ids run from "0" to "5" in constant order, so an entry's array index equals its constant,
     * e.g. BJLX[5] is BJLX_BETWEEN.
     */
    public static final ComboItem[] BJLX =  new ComboItem[] {
        new ComboItem(Integer.toString(BJLX_EQUAL), "等于"),
        new ComboItem(Integer.toString(BJLX_LESS), "小于"),
        new ComboItem(Integer.toString(BJLX_EQULESS), "小于等于"),
        new ComboItem(Integer.toString(BJLX_GREAT), "大于"),
        new ComboItem(Integer.toString(BJLX_GREAT_EQUAL), "大于等于"),
        new ComboItem(Integer.toString(BJLX_BETWEEN), "区间范围"),
   };
}
