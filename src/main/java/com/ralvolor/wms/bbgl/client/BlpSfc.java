/*
 * Configures the LjGysSfc report with a fixed list of eleven columns, from rq to jcsl, and the
 * code "0".
 */
package com.ralvolor.wms.bbgl.client;

public final class BlpSfc extends LjGysSfc {
    public BlpSfc() {
        super(new Object[]{
                "rq",
                "cpbh",
                "cpmc",
                "lpxx",
                "gysjc",
                "qcsl",
                "rk06",
                "rk08",
                "yksl",
                "ck16",
                "jcsl"
        }, "0");
    }
}
