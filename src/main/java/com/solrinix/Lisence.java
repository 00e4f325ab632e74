package com.solrinix;

import java.io.Serializable;

/**
 * Licence data that may travel in the login reply (index 1). This build has no licence server,
 * so the reply always holds null there; the class only describes what a reply could carry.
 */
public class Lisence implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String sysname;
    private final String name;
    private final String lisence;

    public Lisence(String sysname, String name, String lisence) {
        this.sysname = sysname;
        this.name = name;
        this.lisence = lisence;
    }

    /** System name, optionally "name-account book". */
    public String getSysname() {
        return sysname;
    }

    /** Name of the licensed user (company). */
    public String getName() {
        return name;
    }

    public String getLisence() {
        return lisence;
    }
}
