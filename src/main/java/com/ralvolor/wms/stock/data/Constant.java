/*
 * Interface holding only int constants, which are implicitly public static final and name
 * operation codes. A class that implements it can use the names without qualification. The codes
 * are plain numbers, so two names given the same value could not be told apart by value.
 */
package com.ralvolor.wms.stock.data;

public interface Constant {
	//堆垛机
	int OPR_反馈指令状态 = 1;
	//执行指令
	int OPR_EXEC_INSTRUCTION = 2;
	//获取库位状态
	int OPR_获取库位状态 = 3;
	//手动执行转库指令
	int OPR_MT_ZKZL = 4;
	//根据出库位获取目标转库位
	int OPR_GET_TRANSFER_TO_CELLS = 5;
	//执行指令
	int OPR_MT_ZL = 6;
	//盘点待
	int OPR_MT_PDD = 7;
	//获取盘点库位
	int OPR_GET_PDKW = 8;
	//记录盘点结果
	int OPR_RECORD_PDJG = 9;
	//产品入库指令
	int OPR_CP_RKZL = 10;
	//物料入库指令
	int OPR_WL_RKZL = 11;
	//物料出库指令
	int OPR_WL_CKZL = 12;
	int OPR_UPDATE_WL_RKZL = 13;
	//从产品出入库指令单生成物料入库单
	int OPR_GEN_RKTZD_FROM_CPRKZL = 14;
	int OPR_MT_CKPDJG = 15;
	int OPR_处理扫描到的托盘条码 = 16;	
	int OPR_DELETE_KCXX = 17;
	int OPR_MT_PALLETS = 18;
	int OPR_MT_QT_ZL = 20;
	int OPR_获取可执行的任务 = 21;
	int OPR_通知托盘要出库 = 22;
	int OPR_EMPTY_SALVERS_AUTO_STORE_INSTRUCTION = 23;
	int OPR_EMPTY_SALVERS_AUTO_RETRIEVE_INSTRUCTION = 24;
	//检测期初库存
	int OPR_CHECK_QCKC = 25;
	int OPR_DELETE_QCKC = 26;
	//录入期初库存
	int OPR_INPUT_QCKC = 27;
	int OPR_NOTIFY_PALLET_BACK = 28;
	int OPR_获取临时转入浅货位 = 29;
	int OPR_生成整托盘转库指令 = 30;
	int OPR_获取最新的出库指令备注信息 = 31;
	int OPR_反馈放货完成状态 = 32;
	int OPR_托盘寻位 = 33;
	int OPR_库存托盘直接出库 = 34;
	int OPR_自动将出库托盘转入库 = 35;
	int OPR_托盘注册 = 36;
	int OPR_NOTIFY_PALLET_ARRIVED = 38;
	
	int OPR_LOCK_INVENTORY = 39;

	int OPR_UNLOCK_INVENTORY = 40;

	int OPR_UPDATE_CPKCXX_预约出库时间 = 41;
	int OPR_UPDATE_CPKCXX_FIELD = 42;
	/**
	 * Values do not follow declaration order: 309 and 412 sit among codes in the forties, and
	 * numbers such as 19 and 37 are skipped. Check every value here before adding a code.
	 */
	int OPR_获取指令作业信息 = 309;
	int OPR_记录设备有无货状态 = 43;
	int OPR_记录堆垛机联脱机状态 = 412;

	int OPR_SELECT_Finished_RKZL = 51;

	// 要料交互成功下发RGV入库指令
	int OPR_RGV_入库指令插入成功 = 52;

	// AGV要料交互
	int OPR_AGV_要料交互 = 53;

	// AGV送料交互
	int OPR_AGV_送料交互 = 70;

	// AGV异常入库交互
	int OPR_AGV_异常入库口 = 71;

	// RGV出库指令插入成功
	int OPR_RGV_出库指令插入成功 = 54;
	// agv出库指令
	int OPR_AGV_出库指令插入成功 = 55;

	int 切换批次管理 = 56;
	
	int OPR_MT_AGV_ZL = 57;

	int OPR_MT_RGV_ZL = 58;

	int OPR_AGV_MODIFY = 59;
	//PLC操作
	int OPR_PLC = 61;

	int OPR_Max_wrk_no = 62;

	/**
	 * INSERT, UPDATE, DELETE and INSERTS draw on the same numbering as the OPR_ codes, taking 63
	 * to 66.
	 */
	int INSERT = 63;

	int UPDATE = 64;

	int DELETE = 65;

	int INSERTS = 66;

	
	/*********** WCS ********/
	int OPR_TASK_APPLY_FOR_WCS2018 = 900;//任务申请
	int OPR_WCS2018_FULLIN = 2000;//满料入库申请
	
	int OPR_WCS2018_PUT_STOP = 2001;//停止放货
	int OPR_WCS2018_TAKE_STOP = 2002;//停止取货
}
