/*
 * Declares the numeric keys that name categories of system property and lookup data, as Integer
 * constants that implementing classes and other code share. Each key holds a distinct value from 1
 * to 24, but they are declared out of numeric order, so check a new key's value against every
 * existing one.
 */
package com.ralvolor.wms;

public interface SysProperty {

    public final static Integer P_XLXX = new Integer(1);                           //系列信息

    public final static Integer P_SYS_CONFIG = new Integer(2);                         //2
    public final static Integer P_RKCK = new Integer(5);
    public final static Integer P_SSGS = new Integer(3);
    public final static Integer P_SWLX = new Integer(4);
    public final static Integer P_SWYY = new Integer(6);

    public final static Integer P_ERP_CK = new Integer(7);
    public final static Integer P_ERP_KQ = new Integer(8);
    public final static Integer P_ERP_WL = new Integer(9);
    public final static Integer P_ERP_GYS = new Integer(10);  //供应商列表
    public final static Integer P_ERP_BM = new Integer(11);
     public final static Integer P_ERP_BFYY=new Integer(15);
   

    public final static Integer P_SYS_COLOR = new Integer(24);      //系统颜色
    public final static Integer P_WZLB = new Integer(12);           //wzlb

    public final static Integer P_KXKW = new Integer(13);

    public final static Integer P_DM_MC = new Integer(14);          //代码表

    public final static Integer P_CPXX_SPECIAL_FIELDS = new Integer(16);
    public final static Integer P_RYXX=new Integer(17);                             //人员信息
   /**
    * From here on a bare int is autoboxed, while the lines above create separate objects with new
    * Integer; compare keys with equals or intValue, never with ==.
    */
   public final static Integer SYS_TABLES=18;
   public final static Integer P_STACK_RULE=19;
   public final static Integer P_PROCESS_IDS=20;
   public final static Integer P_XQGW=21;
   
    public final static Integer P_PALLET_TYPES=22;
     public final static Integer P_DEVICES=23;

    
}
