/*
 * Serializable record of six public String fields that callers read and write directly, with no
 * accessors or logic.
 */
package com.ralvolor.wms.base.data;

import java.io.Serializable;

public class Ckxx implements Serializable {
    public String dm;
    public String mc; //仓库名称

    public String fblx;
    public String sfpk;
    public String sfejk;
    public String pxx;
}
