package com.ralvolor.wms.zlgl.data;

/**
 * 质量管理
 *
 */
public interface Constant {
    /** 冲样单_操作码*/
     int OPR_MT_CYD = 1;
    /** 复检单_操作码 */
     int OPR_MT_FJD = 2;
    /** 不合格评审单_操作码 */
     int OPR_MT_BSSPB = 3;
    /** 不合格药品隔离处置记录单_操作码*/
     int OPR_MT_BSYPXHJL = 5;
    /** 保存虚拟箱吸收标签对话框_操作码 */
     int OPR_SAVE_JXQPCXX = 6;
    /** 药品养护单_操作码 */
     int OPR_MT_YPYHD = 7;
    /** 药品养护_附件 */
     int OPR_YPYH_FJ = 8;
    /** 药品停售通知单_操作码 */
     int OPR_MT_YPTSTZD = 9;
    /** 监测停售通知单_操作码 */
     int OPR_MT_JCTSTZD = 10;
    /** 质量管理员维护界面_保存码 */
     int OPR_MT_ZDYHPZ = 11;
    /** 批次监测设置加格 */
     int OPR_SET_YHJG = 12;
    /** 养护计划单_执行码 */
     int OPR_MT_NJYHJH = 13;
    /** 清洁单*/
     int OPR_QJD = 14;
    /** 重点监控药品取货效期*/
     int OPR_FETCH_EXPIRY_DATA = 15;
}
