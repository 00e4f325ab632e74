package com.ralvolor.wms.sys.data;

import java.io.Serializable;

/**
 * Auto-backup schedule sent by DBbackup (DBBACKUP 17): active time window, frequency,
 * interval, 补录 time and target directory.
 */
public class Autobackup implements Serializable {
    private static final long serialVersionUID = 1L;

    public String starttime;
    public String endtime;
    public String frequency;
    public String freinterval;
    public String blsj;
    public String backupdir;
}
