/*
 * Ten distinct integer codes, 1 through 10, declared as implicitly public static final constants.
 */
package com.ralvolor.wms.cggl.data;

public interface Constant {
  int OPR_MT_DHTZD	=1;//到货通知单
  int OPR_MT_DHYSTZD	=2;
  int OPR_MT_YSRKD	=3;
  int OPR_MT_RKJZD	=4;
  int OPR_MT_JSTZD	=5;
  int OPR_MT_TCTZD	=6;
  int OPR_MT_TCFHTZD	=7;
  int OPR_MT_CGJH	=8;
  int OPR_MT_CGHT	=9;
  int OPR_MT_DHYS	=10;
}
