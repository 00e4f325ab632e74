package com.solrinix.stock;

import java.io.Serializable;

/**
 * A warehouse (stock) layout as sent to the rack view: its rows ("排") described as
 * "lineNo=columns*layers" separated by "; ", e.g. "01=20*5; 02=20*5".
 */
public class Stock implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ckmc;

    public Stock() {
    }

    public Stock(String ckmc) {
        this.ckmc = ckmc;
    }

    /** The row layout text, null when the warehouse has no cells. */
    public String getCkmc() {
        return ckmc;
    }

    public void setCkmc(String ckmc) {
        this.ckmc = ckmc;
    }

    public String toString() {
        return String.valueOf(ckmc);
    }
}
