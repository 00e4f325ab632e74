package com.ralvolor.wms.base.data;

import java.io.Serializable;

/**
 * One ZC_YHXX user as edited by UserPane: the user name and its state ('1' administrator).
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    public String yhm;
    public String state;

    public String getState() {
        return state;
    }
}
