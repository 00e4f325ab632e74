/*
 * Holds one backup job schedule as seven string fields. Only the active start and end times can be
 * read back through getters; the other five fields can only be set. It implements Serializable
 * with a fixed serialVersionUID of 1.
 */
package com.ralvolor.wms.sys.data;

import java.io.Serializable;

/**
 * Backup job schedule read off the AutoBackup panel; every value is a decimal string.
 */
public class Backupinf implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Has a setter but no getter, as do the four fields after it. The start and end times are the
     * only values readable through this class.
     */
    private String freqtype;
    private String freqinterval;
    private String freqrecurrencefactor;
    private String activestarttime;
    private String subdaytype;
    private String subdayinterval;
    private String activeendtime;

    public void setFreqtype(String freqtype) {
        this.freqtype = freqtype;
    }

    public void setFreqinterval(String freqinterval) {
        this.freqinterval = freqinterval;
    }

    public void setFreqrecurrencefactor(String freqrecurrencefactor) {
        this.freqrecurrencefactor = freqrecurrencefactor;
    }

    public String getActivestarttime() {
        return activestarttime;
    }

    public void setActivestarttime(String activestarttime) {
        this.activestarttime = activestarttime;
    }

    public void setSubdaytype(String subdaytype) {
        this.subdaytype = subdaytype;
    }

    public void setSubdayinterval(String subdayinterval) {
        this.subdayinterval = subdayinterval;
    }

    public String getActiveendtime() {
        return activeendtime;
    }

    public void setActiveendtime(String activeendtime) {
        this.activeendtime = activeendtime;
    }
}
