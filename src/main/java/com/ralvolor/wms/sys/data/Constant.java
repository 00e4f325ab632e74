/*
 * Integer codes that name system operations such as property lookup, file transfer, backup
 * control, and ticket and report template handling. Interface fields are implicitly public, static
 * and final, so implementing classes can use them unqualified.
 */
package com.ralvolor.wms.sys.data;

public interface Constant
{
	public int SYS_GET_PROPERTIES = 1;
	public int SYS_MT_TABLE_FIELDS = 2;
	public int OPR_GET_TICKET_MODEL = 3;
	public int OPR_GET_REPORT_MODEL = 4;
	public int OPR_DOWLOAD_FILE = 11;
	public int OPR_UPLOAD_FILE = 12;
	public int SHOW_BACKUP = 13;// 获取备份信息
	public int DBNAME = 15;// 获取返回数据库名
	public int INITDB = 16;// 初始化数据库
	public int START = 17;// 开始备份与否
	public int AUTOBACKUP = 18;// 自动备份与否
	public int BACKUP = 19;// 手动备份
	public int STOP = 20;
	
	public int OPR_MT_CONFIG = 40;
	public int GET_TICKET_MODEL_NAMES = 50;
	public int GET_TICKET_MODEL_DATA = 51;
	public int SAVE_TICKET_MODEL_DATA = 52;
	public int DELETE_TICKET_MODEL = 53;
	public int GET_REPORT_MODEL_NAMES = 54;
	public int GET_REPORT_MODEL_DATA = 55;
	public int SAVE_REPORT_MODEL_DATA = 56;
	public int DELETE_REPORT_MODEL = 57;
	
	/**
	 * Declared after larger values, but no two constants in the interface share a number.
	 */
	public int OPR_IMAGE_FIELD_DATA = 5;
	public int OPR_IMAGE_FIELD_DATA_ROWS = 6;
	public int SYS_GET_COLOR = 64;
}
