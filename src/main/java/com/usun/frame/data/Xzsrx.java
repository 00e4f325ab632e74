package com.usun.frame.data;

import java.io.Serializable;

/**
 * A remembered input item of a combo box (table xzsrx): the combo's code sbm and the item text.
 */
public class Xzsrx implements Serializable {
    private static final long serialVersionUID = 1L;

    public String sbm;
    public String xx;
}
