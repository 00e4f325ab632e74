/*
 * Fields of an interface are implicitly static and final, so these are compile-time int codes.
 * They run from 0 to 14 without gaps or duplicates, plus OPR_PRINT_RKD at 101, so each can serve
 * as a distinct switch label.
 */
package com.ralvolor.wms.cpgl.data;

public interface Constant {
	public int CPYSRKD = 0;
	public int CPYSRKD_MX = 1;
	public int CPYSRKD_MX_ZL = 2;
	public int CKD = 3;
	public int CKDMX = 4;
	public int CKZL = 5;
	
	public int CPCK_MX = 6;
	public int CPCK_MX_ZL = 7;
	public int CPRK_CKAP = 8;
	public int OPR_ALLOCATE_RETRIEVE_CELLES = 9;
	public int OPR_GEN_RKZL = 10;
	public int OPR_SET_CPRKDMX_CPBH_PH = 11;
	public int OPR_PRINT_RKD = 101;
	public int OPR_GEN_CKZL = 12;
	public int CPRK_RKAP = 13;
	public int MT_TYD = 14;
}
