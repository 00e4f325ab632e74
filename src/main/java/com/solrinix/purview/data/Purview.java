package com.solrinix.purview.data;

import java.io.Serializable;

/**
 * A user's right on one module: the module name and the right bit mask (bit 1 use, bit 2 write,
 * further bits as each screen defines).
 */
public class Purview implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String moduleID;
    private final String qxName;
    private final int qx;

    public Purview(String moduleID, String qxName, int qx) {
        this.moduleID = moduleID;
        this.qxName = qxName;
        this.qx = qx;
    }

    public String getModuleID() {
        return moduleID;
    }

    /** The module name. */
    public String getQxName() {
        return qxName;
    }

    /** The right bit mask. */
    public int getQx() {
        return qx;
    }

    public String toString() {
        return qxName;
    }
}
