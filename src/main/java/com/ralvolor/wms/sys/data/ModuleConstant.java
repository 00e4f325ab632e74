/*
 * Holds the module names as fixed eight-character code strings, shared as constants by any class
 * that implements or imports the interface.
 */
package com.ralvolor.wms.sys.data;

public interface ModuleConstant {
	String 入库作业管理 = "10300001";
	String 出库作业管理 = "10400001";
	String 入库指令 = "10300007";
	String 出库指令 = "10400005";
	String 转库指令 = "10510005";
	String 仓库状态 = "10500002";
	String 当前库存 = "10500003";
	String 仓库盘点 = "10500004";
	String 选择输入项 = "ABCDEFGH";
	String 收发存结算 = "BB100001";
	String 库位信息 = "10700006";
	
	String 采购进货入库 = "10300002";
	
}
