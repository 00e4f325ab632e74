package com.ralvolor.wms.base.data;

/**
 * 显示方案的常量key定义，用于区分各种配置参数
 */

public interface Constant {
    //显示/隐藏单表
    int SIMPLE_TABLE = 1;
    //物料库存状态明细视图
    int MT_WL_KCSXX = 2;
    //物料维护页面部件显示与控制
    int OPR_MAINTAIN_CPXX_FIELDS = 3;
    //设置单据审核-打印顺序标识指令值常量
    int OPR_DDSZ = 4;
    //导入订单信息
    int OPR_IMPORT_DDXX = 5;
    //批量零件供应商维护
    int OPR_批量零件供应商信息 = 6;
    //物料/供应商关系页面(mt_wgjgysgx)
    int OPR_MT_WGJGYSGX = 7;
    //更新变更未知的客户物料信息
    int UPDATE_CPXX_BGWZ = 8;
    //更新可直接入库数
    int UPDATE_KZJRKS_OF_KWJBXX = 9;
    //一键安装或者卸载所有的仓库号（安装）
    int INSTALL_ALL = 10;
    //按排安装或者卸载所有的仓库号（安装）
    int INSTALL_LINE = 11;
    //按列安装或者卸载所有的仓库号（安装）
    int INSTALL_COLUMN = 12;
    //按层安装或者卸载所有的仓库号（安装）
    int INSTALL_LAYER = 13;
    //单个安装或者卸载所有的仓库号（安装或卸载）
    int INSTALL_SINGLE = 14;
    //仓库码存储过程调用
    int OPR_INSTALL_CELLS = 15;
    //仓库码页面部件显示与控制
    int OPR_MT_KW = 16;
    //存储单个仓库码
    int OPR_SAVE_CELL = 17;
    //合成仓库码
    int OPR_GET_CELLS = 18;
    //获取仓库码叠加库存内容
    int OPR_GET_CELL_CONTENT = 19;
    //设置发货时对应货位储位状态
    int OPR_GET_STOCK_CONTENT = 21;
    //库房区分
    int OPR_KWFQ = 22;
    //检验记录单页面取页面部件显示与控制
    int OPR_JYJLDY = 23;

    //取检验状态名称
    int OPR_QJXM = 24;

    //零件厂供应商代码变更后的修改到客户物料信息等
    int OPR_UPDATE_VENDOR_CODE = 25;
    //客户物料信息界面权限
    int OPR_MT_KHCPXX = 26;
    //同步物料类别
    int OPR_UPDATE_MATERIAL_CATALOG = 29;
    //导入物料信息
    int OPR_IMPORT_CPXX = 30;
    //更新物料代码
    int OPR_UPDATE_MATERIAL_CODE = 31;
    //级联更新物资基础信息
    int OPR_CASCADE_UPDATE_MATERIAL_INFO_BY_CODE = 32;
    //将数据导入普通表
    int OPR_IMPORT_DATA_INTO_SINGLE_TABLE = 35;

}
