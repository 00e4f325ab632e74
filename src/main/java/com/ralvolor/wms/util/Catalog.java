/*
 * Integer codes for business areas, each described by the comment above it; StringResource passes
 * YEWU_BASE to setCatalog.
 */
package com.ralvolor.wms.util;

/**
 * Interface fields are implicitly public, static and final; the values skip some numbers and are
 * not in ascending order, so code should use the names rather than assume a range.
 */
public interface Catalog {
    /**
     * 基本信息
     */
    int YEWU_BASE = 0;
    /**
     * 系统配置
     */
    int YEWU_SYS = 1;
    /**
     * 进货验收
     */
    int YEWU_CPRKGL = 2;
    /**
     * 领料管理
     */
    int YEWU_CPCKGL = 4;
    /**
     * 生产管理
     */
    int YEWU_SCGL = 5;
    /**
     * 成品报表
     */
    int YEWU_CPBBGL = 6;
    /**
     * 数据库备份
     */
    int DBBACKUP = 7;
    /**
     * 批次管理
     */
    int YEWU_ZZGL = 11;
    /**
     * 采购管理
     */
    int YEWU_CGGL = 12;
    /**
     * 销售管理
     */
    int YEWU_XSGL = 13;
    /**
     * 条码管理
     */
    int YEWU_TMGL = 14;
    /**
     * 质量管理
     */
    int YEWU_ZLGL = 15;
    /**
     * 用户管理
     */
    int YEWU_YHGL = 16;
    /**
     * 仓库操作
     */
    int YEWU_CKCZ = 100;
    /**
     * JobTask执行监控
     */
    int YEWU_JKGL = 88;
    /**
     * 基础数据
     */
    int YEWU_JCSJ = 89;
    /**
     * 在线用户
     */
    int ONLINEUSER = 90;
    /**
     * 适用于2018改造软件
     */
    int YEWU_WCS2018 = 900;
}
