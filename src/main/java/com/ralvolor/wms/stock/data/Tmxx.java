/*
 * Holds one record in public fields: an Integer id and six strings. Setters exist for six fields,
 * while lpxx has only a getter, so it can be written only through its public field.
 */
package com.ralvolor.wms.stock.data;

import java.io.Serializable;

/**
 * One barcode template row (TmdyPane / TmdytkPane): product, box quantity, supplier batch,
 * print count and packing date.
 */
public class Tmxx implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The only non-String field; as an Integer it stays null until set.
     */
    public Integer id;
    public String cpbh;
    /**
     * Kept as text like dysl, so no numeric check happens here.
     */
    public String sl;
    public String gyslpxx;
    public String dysl;
    public String yxrq;
    public String lpxx;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCpbh(String cpbh) {
        this.cpbh = cpbh;
    }

    public void setSl(String sl) {
        this.sl = sl;
    }

    public void setGyslpxx(String gyslpxx) {
        this.gyslpxx = gyslpxx;
    }

    public void setDysl(String dysl) {
        this.dysl = dysl;
    }

    public void setYxrq(String yxrq) {
        this.yxrq = yxrq;
    }

    public String getLpxx() {
        return lpxx;
    }
}
