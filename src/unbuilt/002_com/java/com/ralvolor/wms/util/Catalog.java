/*
 * Integer business codes that select a business area for client requests, such as YEWU_SYS, which
 * is passed to SecureAccesser.commitRequest for table field maintenance.
 */
package com.ralvolor.wms.util;

public interface Catalog {
    /**
     * The values only identify areas and are not ordered; 3 and 8 to 10 have no constant here.
     */
    public final static int YEWU_BASE=0;
    
    public final static int YEWU_SYS=1;    //业务码1
    public final static int YEWU_CPRKGL=2;
    public final static int YEWU_CPCKGL=4;
    public final static int YEWU_SCGL=5;
    public final static int YEWU_CPBBGL=6;
    public final static int DBBACKUP=7;
    public final static int YEWU_ZZGL=11;
    public final static int YEWU_CGGL=12;
    public final static int YEWU_XSGL=13;
    public final static int YEWU_TMGL=14;
    public final static int YEWU_ZLGL=15;
    public final static int YEWU_YHGL=16;
    public final static int YEWU_CKCZ=100;
    
    public final static int YEWU_JKGL=88;
    
    public final static int YEWU_JCSJ=89;
    
    public final static int ONLINEUSER=90; //在线客户端用户标识
    
}
