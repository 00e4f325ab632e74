/*
 * Integer keys for system properties, values 1 to 19 with each used once. P_DM_MC and P_RKCK are
 * the ones removed by the editors in this document after changes. Two of the keys come from
 * autoboxed int literals. The interface also holds a scanner label string.
 */
package com.ralvolor.wms;

public interface SysProperty {
	public static Integer P_XLXX = new Integer(1);
	public static Integer P_SYS_CONFIG = new Integer(2);
	public static Integer P_RKCK = new Integer(5);
	public static Integer P_SSGS = new Integer(3);
	public static Integer P_SWLX = new Integer(4);
	public static Integer P_SWYY = new Integer(6);
	public static Integer P_ERP_CK = new Integer(7);
	public static Integer P_ERP_KQ = new Integer(8);
	public static Integer P_ERP_WL = new Integer(9);
	public static Integer P_ERP_GYS = new Integer(10);
	public static Integer P_ERP_BM = new Integer(11);
	public static Integer P_ERP_BFYY = new Integer(15);
	public static Integer P_WZLB = new Integer(12);
	public static Integer P_KXKW = new Integer(13);
	public static Integer P_DM_MC = new Integer(14);
	public static Integer P_CPXX_SPECIAL_FIELDS = new Integer(16);
	public static Integer P_RYXX = new Integer(17);
	public static Integer SYS_TABLES = 18;
	public static Integer P_STACK_RULE = 19;	
	/**
	 * Label text for a hand-held scanner.
	 */
	public static String KEY_HAND_SCANNER = "手持扫描枪";
}
