/*
 * Shared int operation codes. As interface fields they are implicitly public, static and final,
 * and as compile-time constants their values are copied into any class that uses them, so a
 * changed value only takes effect once those users are recompiled.
 */
package com.ralvolor.wms.stock.data;

/**
 * Integer operation codes. The four-digit 1000s and 2000s form their own groups, apart from the
 * small sequential codes.
 */
public interface Constant {
	/**
	 * No two codes in this interface share a value, so each can serve as a distinct case label in
	 * one switch.
	 */
	int OPR_EXEC_ACTION = 1000;
	int OPR_EXEC_MES_ORDER = 1001;
	int OPR_EXEC_MES_INSTRUCTION = 1002;
	int OPR_BACK_DEVICE_STATUS = 2001;
	int OPR_BACK_DEVICE_INVENTORY = 2002;
	int OPR_BACK_INSTRUCTION = 2003;

	/**
	 * 反馈指令状态
	 */
	int OPR_反馈指令状态 = 1;
	int OPR_EXEC_INSTRUCTION = 2;
	int OPR_获取库位状态 = 3;
	int OPR_MT_ZKZL = 4;
	int OPR_GET_TRANSFER_TO_CELLS = 5;
	int OPR_MT_ZL = 6;
	int OPR_MT_PDD = 7;
	int OPR_GET_PDKW = 8;
	int OPR_RECORD_PDJG = 9;
	int OPR_CP_RKZL = 10;
	int OPR_WL_RKZL = 11;
	int OPR_WL_CKZL = 12;
	int OPR_UPDATE_WL_RKZL = 13;
	int OPR_GEN_RKTZD_FROM_CPRKZL = 14;
	int OPR_MT_CKPDJG = 15;
	int OPR_处理扫描到的托盘条码 = 16;
	int OPR_DELETE_KCXX = 17;
	int OPR_MT_QT_ZL = 20;
	int OPR_获取可执行的任务 = 21;
	int OPR_通知托盘要出库 = 22;
	int OPR_EMPTY_SALVERS_AUTO_STORE_INSTRUCTION = 23;
	int OPR_EMPTY_SALVERS_AUTO_RETRIEVE_INSTRUCTION = 24;
	int OPR_CHECK_QCKC = 25;
	int OPR_DELETE_QCKC = 26;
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
	int OPR_NOTIFY_PALLET_STACK_END = 37;
	int OPR_NOTIFY_PALLET_ARRIVED = 38;
	int OPR_LOCK_INVENTORY = 39;
	int OPR_UNLOCK_INVENTORY = 40;
	int OPR_UPDATE_CPKCXX_预约出库时间 = 41;
	int OPR_UPDATE_CPKCXX_FIELD = 42;

	int OPR_条码是否入库 = 44;

	/**
	 * The values do not follow declaration order, since 43 and 412 come after 309. A new code
	 * needs a value not used anywhere in the list, not just the value after the line above.
	 */
	int OPR_获取指令作业信息 = 309;

	/**
	 * 记录某一物理有无货状况
	 */
	int OPR_记录设备有无货状态 = 43;
	/**
	 * Evaluated at compile time as 9*45+7 = 412.
	 */
	int OPR_记录堆垛机联脱机状态 = 9*45+7;
}
