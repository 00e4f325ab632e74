/*
 * Operation code constants for sales and receiving documents, pull task confirmations and voucher
 * printing. The values are distinct small integers 1, 2 and 5 to 14, and implementing classes see
 * them directly.
 */
package com.ralvolor.wms.xsgl.data;

public interface Constant {
    /** 销售发货通知单_操作码*/
     int OPR_MT_XSFHTZD = 1;
    /** 销售订单_操作码 */
     int OPR_MT_XSDD = 2;
    /** 销售退货申请单_操作码 */
     int OPR_MT_XSTHSQD = 5;
    /** 到货通知单_操作码*/
     int OPR_MT_DHTZD = 6;
    /** 到货异常通知单_操作码 */
     int OPR_MT_DHYSTZD = 7;
    /** 药品验收入库单_操作码 */
     int OPR_MT_YSRKD = 8;
    /** 入库计账单_操作码 */
     int OPR_MT_RKJZD = 9;
    /** 发货出库凭证_物流公司绩量码 */
     int OPR_FHCK_WLGS_JL = 10;
    /** 拉动任务单_发货确认码 */
     int OPR_LDRWD_FHQR = 11;
    /** 拉动任务单_送货确认码 */
     int OPR_LDRWD_SHQR = 12;
    /** 拉动任务单_生成拉动出库单码 */
     int OPR_生成拉动出库单 = 13;
    /** 凭证打印完成码 */
     int OPR_VOUCHER_PRINT_OK = 14;
}
