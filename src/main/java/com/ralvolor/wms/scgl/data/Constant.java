/*
 * Integer operation codes that a client passes to SecureAccesser.commitRequest to choose the
 * server-side action. Xjsd, for example, sends OPR_XJGL with its station settings. The codes 0 and
 * 4 through 46 run without gaps, 1 to 3 are not used, and 801 and 808 stand apart from the main
 * range.
 */
package com.ralvolor.wms.scgl.data;

/**
 * Each value is distinct, so a request maps to a single action. A new code needs an unused number,
 * because a clash would route two requests to the same handler.
 */
public interface Constant {
	public static final int OPR_STACK_LAST   =  0; //取标签
	public static final int OPR_SCXQ_APKC   	=  4;//AP扫描库存时，下层向上层要数据...
	public static final int OPR_MT_XQB       =  5;//要半极片
	/**
	 * This is the code that Xjsd's Save button sends with its list of station rows (gwid, gwcs1,
	 * gwcs2, gwcs8).
	 */
	public static final int OPR_XJGL         =  6;//曲线出库
	public static final int OPR_LOG_LEVEL    =  7;//上传日志级别
	public static final int OPR_手工拣料确认   =  8;//手工拣工
	public static final int OPR_初始化_RFID标签 =  9;//下线时初始化RFID标签
	public static final int OPR_SJRK        =  10;//涂布机向AP主动上传非涂布机下线的物料到AP的数据
	public static final int OPR_REFRESH_STACK_INFO = 11;
	
	public static final int OPR_CLEAR_ERROR = 12; //这是单点那里的清除报警位动作
	public static final int OPR_PAUSE_STACK_LINE = 13;
	public static final int OPR_DELETE_BOX_INFO_RECORD = 14;
	public static final int OPR_RESET_STACK_LINE = 15;
	public static final int OPR_STORE = 16;
	public static final int OPR_STORE_FINISHED = 17;
	
	public static final int OPR_CHANGE_STATUS_OF_BOX    = 18; // 改变盒子的状态
	public static final int OPR_SET_PALLET_NO = 19;  // 设置上传盒子信息的托盘码
	public static final int OPR_CLEAR_ERROR2 = 20;
	public static final int OPR_REMOVE_BOX_INFO_H_RECORD = 21;
	public static final int OPR_CHANGE_LOG_LEVEL = 22;
	public static final int OPR_CHANGE_PALLET_NO = 23;  // 设置上传盒子信息的托盘码
	public static final int OPR_CLEAR_ERROR3 = 24;
	public static final int OPR_MT_RKTZD     = 25;
	public static final int OPR_MT_RKJZD     = 26;
	public static final int OPR_REALLOCATE_BIN = 27;
	public static final int OPR_MT_SCGZJL    = 28;
	public static final int OPR_MT_SC_CELLS  = 29;//上传分盒电池数据  涂布机上传
	public static final int GET_PALLET_DATA = 30;
	
	public static final int PALLET_TEST_END = 31;
	public static final int SAVE_PALLET_DATA = 32;
	public static final int RECORD_TEST_MACHINE_STATUS = 33; //待测柜记录测试机状态
	public static final int OPR_记录电池封口状态数据 = 34; 
	public static final int OPR_REQUEST_BIN_STATUS = 35; //待测柜请求空料盒
	public static final int OPR_MT_SC_CELLS_TEMP = 36;//上传分盒电池数据  涂布机上传  包含证书编号
	public static final int OPR_GET_CELLS_CLASS =37;//获取电池类型
	public static final int OPR_MOVE_CELLS_TO_NEW_PALLET = 38; //更换托盘码 将所有托盘码对应的电池储盒转入新的托盘码
	public static final int OPR_NOTIFY_CELL_SNATCHED = 39;
	public static final int OPR_IMPORT_CELL_DATA = 40;
	public static final int OPR_RECORD_PALLET = 41;

	public static final int OPR_GET_NG_STATION_STATUS=42;
	public static final int OPR_PUT_NG_STATION_STATUS=43;
	public static final int OPR_DELETE_NG_TEMP_DATA = 44;
	public static final int OPR_DELETE_NG_CPKCXX_DATA = 45;
	public static final int OPR_获取电池封口请求状态 = 46;

	/**
	 * 801 and 808 lie outside the 0–46 block, so a code added to that block should not run up into
	 * these values.
	 */
	public static final int OPR_BATCH_UPDATE_MACHINE_STATUS = 801;
	
	public static final int OPR_JOB_OK =  808;
}
