package com.solrinix.stock;

import java.io.Serializable;
import java.util.List;

/**
 * A storage location (cell) of the rack, identified by its number kwbh: line (排), column (列)
 * and layer (层) digits, e.g. "031204" = line 03, column 12, layer 04.
 */
public class StockCell implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Lock state (sbh): locked by hand (kwjbxx.sfsd -1; above 0 an instruction's lock). */
    public static final String MANDATORY = "-1";
    /** Lock state (sbh): not locked. */
    public static final String UNLOCKED = "0";

    private String kwbh;
    private List kcxx;
    private float zyl;
    private int cntPallets;
    private String sbh = UNLOCKED;
    private String wzlb;
    private String kwxl;
    private String tpbh;
    private Object kwlx;
    private Object zlzt;

    public StockCell() {
    }

    public StockCell(String kwbh) {
        this.kwbh = kwbh;
    }

    /**
     * Splits a cell number into line, column and layer: the last two digits are the layer, the
     * two before them the column, the rest the line.
     *
     * @param nos receives {line, column, layer}; parts missing in a short number are ""
     */
    public static void fetchLineColumnLayer(String kwbh, String[] nos) {
        fetchLineColumnLayer(kwbh, nos, 2, 2);
    }

    static void fetchLineColumnLayer(String kwbh, String[] nos, int columnDigits, int layerDigits) {
        String s = kwbh == null ? "" : kwbh.trim();
        int layerStart = Math.max(0, s.length() - layerDigits);
        int columnStart = Math.max(0, layerStart - columnDigits);
        nos[0] = s.substring(0, columnStart);
        nos[1] = s.substring(columnStart, layerStart);
        nos[2] = s.substring(layerStart);
    }

    public String getKwbh() {
        return kwbh;
    }

    public void setKwbh(String kwbh) {
        this.kwbh = kwbh;
    }

    /** The stock held in the cell, one entry (row) per item. */
    public List getKcxx() {
        return kcxx;
    }

    public void setKcxx(List kcxx) {
        this.kcxx = kcxx;
    }

    /** How full the cell is, 0 (empty) to 1 (full). */
    public float getZyl() {
        return zyl;
    }

    public void setZyl(float zyl) {
        this.zyl = zyl;
    }

    /** Number of pallets in the cell. */
    public int getCntPallets() {
        return cntPallets;
    }

    public void setCntPallets(int cntPallets) {
        this.cntPallets = cntPallets;
    }

    /** Lock state: UNLOCKED, MANDATORY, or another code of an automatic lock (e.g. "-2"). */
    public String getSbh() {
        return sbh;
    }

    public void setSbh(String sbh) {
        this.sbh = sbh;
    }

    /** Material kind the cell is meant for. */
    public String getWzlb() {
        return wzlb;
    }

    public void setWzlb(String wzlb) {
        this.wzlb = wzlb;
    }

    /** Lock note ("who,why"). */
    public String getKwxl() {
        return kwxl;
    }

    public void setKwxl(String kwxl) {
        this.kwxl = kwxl;
    }

    /** Pallet number in the cell. */
    public String getTpbh() {
        return tpbh;
    }

    public void setTpbh(String tpbh) {
        this.tpbh = tpbh;
    }

    /** Cell kind (colour of the filled part in the rack view). */
    public Object getKwlx() {
        return kwlx;
    }

    public void setKwlx(Object kwlx) {
        this.kwlx = kwlx;
    }

    /** Quality state of the stock in the cell. */
    public Object getZlzt() {
        return zlzt;
    }

    public void setZlzt(Object zlzt) {
        this.zlzt = zlzt;
    }

    /** The column part of the number. */
    public String getColumn() {
        String[] nos = new String[3];
        fetchLineColumnLayer(kwbh, nos);
        return nos[1];
    }

    /** The layer part of the number. */
    public String getLayer() {
        String[] nos = new String[3];
        fetchLineColumnLayer(kwbh, nos);
        return nos[2];
    }

    public String toString() {
        return String.valueOf(kwbh);
    }
}
