/*
 * Declares a report column set with the fixed kind code "2".
 */
package com.ralvolor.wms.bbgl.client;

public final class ZpSfc extends LjGysSfc {
    public ZpSfc() {
        super(new Object[]{"rq", "cpbh", "cpmc", "lpxx", "gysjc", "qcsl", "rk01", "rk08", "ck12", "ck18", "yksl", "jcsl"}, "2");
    }
}
