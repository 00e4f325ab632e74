/*
 * Handles outbound stock operations as a servlet-framework OperationInterface, with
 * manageOperation as the single entry point that receives an operation type, the invoking object
 * and a parameter. It holds several database handles: a static WMS handle shared by every
 * instance, plus ERP and two further connections. It also keeps two log writers and SQL text for
 * pallet and storage-location updates. Constants from MaintainType and SysConstant come in through
 * the implemented interfaces, so they can be used unqualified.
 */
package com.ralvolor.wms.stock.server;

import com.foeris.y.common.exception.ConnectionException;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.stock.data.Pdd;
import com.ralvolor.wms.stock.data.PddMx;
import com.ralvolor.wms.stock.data.Zkzl;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 出库操作管理。
 * <BR>各操作目前均不可用，调用时抛出Error。
 */
public class CkczManager2 implements OperationInterface, MaintainType, SysConstant 
{
	/**
	 * Static, so one value is shared by every instance and by the static helpers such as
	 * checkPalletUsable and getRkkw; it has the same name as the constructor's first parameter,
	 * which shadows it inside the constructor.
	 */
	private static DB wmsdb;
	LogWriter lw;
	private DB erpdb;
	private LogWriter logWriter;
	private String 缺省仓库代码;
	
	/**
	 * Two package-private handles declared on one line, matching the third and fourth constructor
	 * parameters.
	 */
	DB f5db, f6db;
	
	/**
	 * Maps a String key to a List of Strings, while the next map holds one String per key; both
	 * are generic-typed, unlike the raw Map parameters taken by several methods here.
	 */
	private Map<String, List<String>> 分流托盘列表;
	private Map<String, String> 托盘分流方向;
	
	
	/**
	 * Public, static and non-final, so any code can read or overwrite it and the value is common
	 * to all instances; it starts at 0, and the Integer hdh parameters of several methods shadow
	 * it inside those methods.
	 */
	public static int hdh = 0;
	
	/**
	 * Two placeholders, bound in order: the scan position written to zjsmwz, then the pallet
	 * number matched on tpbh. zjsmsj takes the database server's clock through getdate(). Only
	 * rows with isBinding='Y' and runStatus '待分选' change, so a pallet in any other state is left
	 * as it is and the update count is 0.
	 */
	private static final String sqlMarkPalletArrived = " UPDATE sc_cells SET zjsmsj=getdate(),zjsmwz=?\n"
			+ "WHERE tpbh=? AND isBinding='Y' AND runStatus='待分选'";
	
	/**
	 * Seven placeholders, bound in order: pallet count, instruction number, tpbh, a test value for
	 * sfwzzl, a test value for zsl, the new zsl, and kwbh. ISNULL keeps the stored tpbh when null
	 * is bound. Each CASE changes its field only when its test value is above 0: binding 0 and 0
	 * leaves sfwzzl and zsl unchanged, while binding 1, 5, 5 sets sfwzzl to 'T' and zsl to 5. Only
	 * locations whose xnkw is 0 or 3 are updated.
	 */
	static final String 更改入库库位托盘状态语句 = " UPDATE kwjbxx SET 托盘个数=?,最近托盘放入时间=getdate(),最近放托盘指令号=?"
			+ ",tpbh=ISNULL(?,tpbh),sfwzzl=CASE WHEN ?>0 THEN 'T' ELSE sfwzzl END,zsl=CASE WHEN ?>0 THEN ? ELSE zsl END\n"
			+ "WHERE kwbh=? AND xnkw IN(0,3)";
	
	public CkczManager2(DB wmsdb, DB erpdb, DB f5db, DB f6db, LogWriter lw) 
	{
		throw new Error("Unresolved compilation problem: \n\tThe method getInstance(String) is undefined for the type WebServiceLogger\n");
	}

	@Override
	public Object manageOperation(int operationType, Object invokeObject, Object parameter) 
			throws Exception 
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	private void 维护托盘信息表(int operationType, Map invokeMsg) 
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void insertRow(String table, Map invokeMsg) 
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public void updateRow(String table, Object conditionName,
			Object conditionValue, Map invokeMsg) 
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void 修改库存记录字段(String kcTpbh, String fieldName, Object fieldValue, String tpbh)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	private void unlockInventory(String tpbh, String kwbh) 
	{	
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void lockInventory(String tpbh, String kwbh) 
	{	
		throw new Error("Unresolved compilation problem: \n");
	}

	
	private void 监控系统通知托盘抵达指定设备(String tpbh, String sbbh) 
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void 库存托盘直接出库(String tpbh, Map map) 
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private String 获取托盘位置信息(String tpbh) 
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void 监控系统反馈堆垛机放货完成状态(Instruction inst)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private boolean 监控系统上报托盘确认回库(Integer hkInstNo)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private Instruction 生成整托盘转库指令(Instruction origin, String cpbh, String tpbh, String sbbh)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private String[] 获取转入浅货位(String cpbh, String minHuoWei, boolean dataSimple)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private Instruction 获取可执行的任务(String tpbh, Object[] keys, String cpbh, String xh) 
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Static and public, so the DB handle comes from the caller rather than from this instance's
	 * fields.
	 */
	public static void checkPalletUsable(DB db, String tpbh)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	void maintainZkzl(int operationType, Zkzl zkzl, String imei, String PDA_alias)
			throws InterruptedException
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private String 获取目标库位上当前库存总数(Object kwbh, Object cpbh)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	String maintainCpPdd(Object operationMode, int instNo, Object oldKcCpid, Pdd pdd)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	void recordPddJg(String cha_lx, PddMx pddMx)
	{	
		throw new Error("Unresolved compilation problem: \n");
	}
	
	void maintainInstruction(int operation, Object[] parameters, String code
			, String targetSystemCode, String message) 
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	Integer 下发指令给监控系统(InstructionFacade facade) throws
							ConnectionException
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public static Integer 手持下发指令(InstructionFacade facade) throws
									ConnectionException
	{	
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private String 检查目标库位是否可以下发给监控系统执行(Object kwbh)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private String 监控系统反馈指令执行状态(Instruction instNo)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private Integer maintainQtzl(int operationType, List keys)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	void debug(String debug)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void deleteKcxx(Object tpbh)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private static void checkPai()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public static String getRkkw(String cpbh, Integer pai, String xwhKey)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	Instruction WCS请求确认任务(String cpbh, String tpbh, Integer ddjPai, Integer kw_zw, String xwhKey, int ddjsx)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public Instruction 获取指定托盘号的组盘任务(String cpbh, String tpbh, Integer kw_dm, Integer kw_zw, String xwhKey,
			int ddjsx)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private String 查找可放空托盘的浅货位(int type)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private String 查找可放产品的浅货位(String cpbh, String xq, int type)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private Instruction 生成托盘搬运指令(String planAddress, String target, String cpbh
			, String sellerId, String targetId, String wsxh) 
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private boolean check分配库位有效(String kwbh, String planAddress, String kwdm)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private boolean 安排的是深货位且空浅货位个数不足(String sdKwbh, Map<String, String> kwxx)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private Integer 生成组盘入库指令记录(List keysAndValues, String planAddress, String tpbh, String kwbh
			,String cpbh, String targetAddress, String action, String standby) 
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private Instruction 直接生成既有指令(String tpbh, Vector kvs, Integer hdh, int prior, String kxs, String critiera,
			String from_adr, String goal_adr) 
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	private Instruction 生成托盘对应的入库作业指令(String tpbh, Integer hdh, String bz, List fdjbs,
			String critiera, String kxs) 
	{	
		throw new Error("Unresolved compilation problem: \n");
	}

	private void set入库指令备注信息(List<List> kwbhs, String tpbh, int zjs, Instruction inst) 
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private Instruction 监控系统请求生成空托盘入库指令(Number instNo, String ddjh, String kwbh, 
			Integer eagle, String kwztbz, String ztbz, String sx, String xwhKey)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private static Map 分配空盘入库库位(String wsxh, Object gpdm, String pai, String xwhKey, String skxId)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private Instruction 监控系统请求生成空托盘出库指令(String eagle, int machine_no, String kwztbz
			, boolean isDsCangOutOfCache)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private String 满入任务处理(Instruction no)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private String getNewKwbh(Integer hdh, String gs)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private StringBuffer 构建入库库位搜索语句(String ksl, String kwbh, String dyk
			, String csId, boolean hsOrDs, String tpgg, Integer sguige, Integer qBegin, String xwhKey
			, String cpbh, String skxId, String sksId, List khs)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public static String getTpRkkw(String kwbh, int bcdp_gl, String kw_lx)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void log(String target, String msg) 
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	String sql获取指定托盘号的组盘记录;
	
	String sql获取回库托盘信息;
	
	int begin;
	
	/**
	 * transient only matters for default Java serialization, which would skip this field; ordinary
	 * use is unaffected.
	 */
	private transient String lastPalletNo;
	
	String 入库库位查询语句;
	
	String 是否为浅货位查询语句;
	
	String[] ddjs;
	
	int ddjsx;
	
	String cs;
	
	String 提取可入库位的查询语句;

	/**
	 * Like the two fields after it, this field is transient and is skipped by default Java
	 * serialization, whereas the other query-text fields here are not.
	 */
	transient 
	String 可入库位搜索语句;
	
	transient
	int indexWhere;
		
	transient
	boolean 有各巷道库位平均分布要求;
}
