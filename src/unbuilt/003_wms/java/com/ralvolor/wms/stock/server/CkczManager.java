/*
 * Routes warehouse stock operations to handlers by integer opcode through manageOperation, usually
 * passing arguments packed in an Object[] and the caller as user. The constructor stores the
 * database handles and reads a default warehouse code. The WMS handle and logger are static, so
 * every instance uses the most recently constructed one. Two forced pallet-completion routines
 * turn scanned-box rows in ACC_TO_WMS_CODE into cprkzl inbound records and mark those rows status
 * 8 in the same batch. maintainZlztZhd inserts, updates, deletes and checks zlztzhd documents.
 */
package com.ralvolor.wms.stock.server;
import com.foeris.y.common.exception.ConnectionException;
import com.usun.frame.server.PublicManager;
import com.ralvolor.wms.jkgl.server.WebServiceLogger;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.stock.data.Pdd;
import com.ralvolor.wms.stock.data.PddMx;
import com.ralvolor.wms.stock.data.Zkzl;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.util.SerialNumber;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CkczManager implements OperationInterface, MaintainType, SysConstant {

	LogWriter meslw = WebServiceLogger.getInstance1(getClass().getName());
	LogWriter jxslw = WebServiceLogger.getInstance2(getClass().getName());

	public static int 排号 = 10;// 默认为十排
	Date date = new Date();

	private final DB erpdb;
	private static LogWriter logWriter;
	private final String 缺省仓库代码;
	final DB f5db;
	final DB f6db;
	private Map<String, List<String>> 分流托盘列表 = new Hashtable<>();
	private Map<String, String> 托盘分流方向 = new Hashtable<>();
	public static int hdh = 1;
	public static int dhdh = 5;
	public static int ylhdh = 3;
	public static int cphdh = 1;
	/**
	 * Stamps the current time and a scan position on the bound pallet's sc_cells row, and only
	 * while runStatus is '待分选'.
	 */
	private static final String sqlMarkPalletArrived = " UPDATE sc_cells SET zjsmsj=getdate(),zjsmwz=?\nWHERE tpbh=? AND isBinding='Y' AND runStatus='待分选'";
	/**
	 * Takes seven parameters in order: pallet count, instruction number, tpbh, a value tested
	 * twice against 0 and the zsl to set, and kwbh. A null tpbh keeps the stored one through
	 * ISNULL. sfwzzl and zsl change only when that value is above 0. Only cells with xnkw 0 or 3
	 * are updated.
	 */
	static final String 更改入库库位托盘状态语句 = " UPDATE kwjbxx SET 托盘个数=?,最近托盘放入时间=getdate(),最近放托盘指令号=?,tpbh=ISNULL(?,tpbh),sfwzzl=CASE WHEN ?>0 THEN 'T' ELSE sfwzzl END,zsl=CASE WHEN ?>0 THEN ? ELSE zsl END\nWHERE kwbh=? AND xnkw IN(0,3)";

	public CkczManager(DB wmsdb, DB erpdb, DB f5db, DB f6db, LogWriter logWriter) {
		// The field is static, so constructing another instance rebinds wmsdb for every existing
		// instance as well.
		CkczManager.wmsdb = wmsdb;
		this.erpdb = erpdb;
		this.f5db = f5db;
		this.f6db = f6db;
		CkczManager.logWriter = logWriter;
		meslw.setLogLevel(3);
		jxslw.setLogLevel(3);
		// The query has no WHERE clause, so the code is whatever single dm value getSingleField
		// returns from ckxx.
		缺省仓库代码 = (String) wmsdb.getSingleField(
				"SELECT dm FROM ckxx", null);
	}

	/**
	 * 操作调度函数
	 */
	public Object manageOperation(int opr, Object ofa, Object user)
			throws Exception {
		// params is null unless ofa is an Object[], and type is -1 unless params[0] is an Integer.
		// Cases that index params therefore need an Object[] argument.
		Object[] params = ofa != null && ofa instanceof Object[] ? (Object[]) ofa
				: null;
		int type = params != null && params[0] instanceof Integer ? ((Integer) params[0])
				.intValue() : -1;
		Object ret = null;
		switch (opr) {
		case 0:// 检测托盘是否可用于当前任务
			try {
				// A failed check is returned as the result object rather than thrown, so a null
				// result means the pallet passed.
				checkPalletUsable(wmsdb, (String) ofa);
			} catch (Exception e) {
				ret = e;
			}
			break;
		case 1:// 监控系统反馈指令执行状态
			// String literals are interned, so every block that locks "TM" in this JVM is
			// serialized against this one, including cases 29 and 30.
			synchronized ("TM") {
				ret = 监控系统反馈指令执行状态((Instruction) ofa);
			}
			break;
		case 2:// 下发指令给监控系统
			ret = 下发指令给监控系统((InstructionFacade) ofa);
			break;
		case 4:// 维护转库指令
			maintainZkzl(((Integer) params[0]).intValue(),
					((Zkzl) params[1]), (String) params[2], user.toString());
			break;
		case 6:// 维护指令表
			// When only three parameters are passed, "zt" is used as the fourth argument.
			maintainInstruction(type, (Object[]) params[1],
					(String) params[2],
					params.length > 3 ? ((String) params[3]) : "zt", (String) user);
			break;
		case 7:// 维护产品盘点单
			// Cases 7 and 8 return directly and skip the shared ret at the end.
			return maintainCpPdd(user.toString(), ((Integer) params[0])
					.intValue(), params[1], ((Pdd) params[2]));
		case 8:// 以下是查询
			// The caller's text is appended verbatim as an extra WHERE condition after sl>0, so it
			// must be valid SQL over the joined cpkcxx and kwjbxx columns.
			String filter = ofa.toString();
			return wmsdb
					.getVDataWithException(new StringBuilder(
							"SELECT jlh,kwbh,A.tpbh,NULL,0,0,1,cpbh,cpmc,cpgg1,cpgg2,cpgg3,lpxx,zlzt,jldw,jzl,sl,NULL,NULL,gydw,NULL,rksj,modulecode,assetcode,producetime FROM cpkcxx A,")
							.append("(SELECT ckmc ck, kwbh kw,tpbh,pai,lie,ceng,xnkw FROM kwjbxx)T")
							.append(" WHERE ckmc=ck AND kwbh=kw AND sl>0 and ")
							.append(filter).append(" ORDER BY kwbh,cpbh")
							.toString());
		case 15:
			params = (Object[]) ofa;
			recordPddJg((String) params[0], (PddMx) params[1]);
			break;
		case 16:// 获取指定托盘号的组盘任务
			// Missing trailing parameters are passed as null. For example, a two-element array
			// gives nulls for the last four arguments.
			ret = 获取指定托盘号的组盘任务((String) params[0],
					(String) params[1],
					params.length > 2 ? ((Integer) params[2]) : null,
					params.length > 3 ? ((Integer) params[3]) : null,
					params.length > 4 ? ((String) params[4]) : null,
					params.length > 5 ? ((Integer) params[5]) : null);
			break;
		case 17: // 删除库存记录
			deleteKcxx(ofa);
			break;
		case 18:// 维护托盘信息表
			维护托盘信息表(((Integer) params[0]).intValue(),
					((Map) params[1]));
			break;
		case 20:// 维护其他指令表
			ret = maintainQtzl(type, ((List) params[1]));
			break;
		case 21:// 获取可执行任务
			ret = 获取可执行的任务((String) params[0], (Object[]) params[1],
					(String) params[2], (String) params[3]);
			break;
		case 24:// 监控系统请求生成空托盘出库指令
			ret = 监控系统请求生成空托盘出库指令(((String) params[0]),
					((Integer) params[1]), (String) params[2],
					params.length > 3 ? ((Boolean) params[3]).booleanValue()
							: false);
			break;
		case 28:// 监控系统上报托盘确认回库
			// "ckzl" is a separate lock from "TM", so this case does not wait on the cell
			// operations.
			synchronized ("ckzl") {
				ret = 监控系统上报托盘确认回库((Integer) ofa);
			}
			break;
		case 29:// 获取浅货位
			synchronized ("TM") {// 操作深浅货位时加锁
				// Accepts either an Object[] or a plain String, and the second argument is null
				// when it is absent.
				ret = 获取转入浅货位(params != null ? (String) params[0]
						: (String) ofa,
						params != null && params.length > 1 ? (String) params[1]
								: null, false);
			}
			break;
		case 30:// 生成整托盘转库指令
			synchronized ("TM") {// 操作深浅货位时加锁
				ret = 生成整托盘转库指令((Instruction) params[0],
						(String) params[1], (String) params[2],
						params.length > 3 ? params[3].toString() : user
								.toString());
			}
			break;
		case 32:// 监控系统反馈堆垛机放货完成状态
			监控系统反馈堆垛机放货完成状态((Instruction) ofa);
			break;
		case 33:// 获取托盘位置信息
			ret = 获取托盘位置信息((String) ofa);
			break;
		case 34:// 库存托盘直接出库
			库存托盘直接出库(user.toString(), (Map) ofa);
			break;
		case 38:// 监控系统通知托盘抵达指定设备
			监控系统通知托盘抵达指定设备((String) params[0],
					(String) params[1]);
			break;
		case 39:// 锁定库存
			lockInventory((String) params[0], (String) params[1]);
			break;
		case 40:// 解锁库存
			unlockInventory((String) params[0], (String) params[1]);
			break;
		case 42:// 修改库存记录字段
			修改库存记录字段((String) params[0], (String) params[1],
					params[2], (String) params[3]);
			break;
		case 210:// 申请空托盘
			ret = applyEmptyPattet((String) params[0], (String) params[1]);
			break;
		case 304:
			更新码垛规则((String) params[0], (String) params[1]);
			break;
		case 305:
			ret = maintainZlztZhd(type, (Map) params[1]);
			break;
		case 306:
			托盘号打印信息变更((Map) params[0]);
			break;
		case 307:
			ret = 托盘条码生成((String) params[0]);
			break;
		case 308:
			单据码垛设定((String) params[0]);
			break;
		case 309:
			单据码垛设定解除((String) params[0]);
			break;
		case 310:// 下发转移任务给WCS
			ret = 下发转移任务给WCS((String) params[0], (String) params[1],
					(String) params[2]);
			break;
		case 311:// 机械手强制码盘完成
			ret = 机械手强制码盘完成Test((String) params[0],
					(String) params[1], (String) params[2],
					(Integer) params[3]);
			break;
		case 312:// 匹配箱型
			匹配箱型((String) params[0]);
			break;
		case 313:// 箱子到位确认
			ret = 箱子到位确认Test((String) params[0], (String) params[1]);
			break;
		case 314:
			码盘强制组盘完成((String) params[0]);
			break;
		case 2000: // 满入任务处理
			ret = 满入任务处理((Instruction) ofa);
			break;
		case 2001: // 放货时浅货位有货任务处理
			ret = 放货时浅货位有货任务处理((Instruction) ofa);
			break;
		case 2002: // 生成浅货位转库任务
			ret = 生成浅货位转库任务((Instruction) ofa, user);
			break;
		default:
			// An unknown opcode throws instead of returning null.
			throw new IllegalArgumentException("未定义" + opr);
		}
		return ret;
	}

	public void 码盘强制组盘完成(String barcode) throws Exception {
		// Finds an open (zt=0) inbound order detail whose order djbh equals the production order
		// number and whose line matches the product.
		String select_rkd_sql = "select b.ysdh,b.mxbh,b.jzl,b.fjldw from   cprkd a  left join  cprkdmx b on   a.ysdh=b.ysdh  where  a.djbh=? and  b.cpbh=?  and zt=0";
		// Collects every status-7 row on the pallet that holds the scanned barcode, grouped by
		// order, product, batch, shift and cell. zsl is the box count of each group.
		String select_acc_gwh_sql = " select palno,cpbh,Batch,rkkw,生产订单号,max(Quant) sl,gwh,count(*) zsl,banz   from  ACC_TO_WMS_CODE where palno=(select palno  from  ACC_TO_WMS_CODE  where bar_code=?)  and  status='7'    group by  生产订单号,cpbh,Batch,banz,palno,rkkw,gwh ";
		String update_acc_8_sql = "update ACC_TO_WMS_CODE  set  status='8'  where  palno=?";
		String sqlInsertZl = "INSERT INTO cprkzl(jlh,mxbh,ckmc,ykcs,sl,zt,tpbh,zlbh,pzbh,czr,lpxx,zlzt,cpbh,bzl,fjldw,kwbh,banz)\n"
				+ "SELECT jlh,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?\n"
				+ "FROM (SELECT ISNULL(MAX(jlh), 0)+1 jlh FROM cprkzl)z";
		List sqls = new ArrayList();
		List values=new ArrayList();		
		List<Map<String, String>> MaterialXtdata = wmsdb.getMappedRowsData(
				select_acc_gwh_sql, new Object[] { barcode });
		if (MaterialXtdata.size() > 0) {
			// All groups share one instruction number, so they form a single pallet instruction.
			Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			// The first group supplies gwh and palno for the instruction that is sent after the
			// writes.
			Map<String, String> data = MaterialXtdata.get(0);
			for (int i = 0; i < MaterialXtdata.size(); i++) {
				Map<String, String> accdata = MaterialXtdata.get(i);
				Map sdata = wmsdb.getSingleRow(select_rkd_sql, new Object[] {
						accdata.get("生产订单号"), accdata.get("cpbh") });
				Object jzl = wmsdb.getSingleField(
						"select jzl from cpxx where  cpbh=?",
						accdata.get("cpbh"));
				// These checks run before preparedUpdate, so a missing jzl or order writes nothing
				// for any group.
				if (jzl == null) {
					throw new IllegalArgumentException("WMS手动强制组盘完成箱号为："
							+ barcode + "未设置件装量，请在物料档案中维护！物料号："
							+ accdata.get("cpbh"));
				}
				if (sdata == null) {
					throw new IllegalArgumentException("WMS手动强制组盘完成箱号为："
							+ barcode + "WMS未查询到与之匹配的单据。");
				}
				// Quantity is boxes times pieces per box. For example, 12 boxes with jzl 24 give
				// 288.
				double rksl = Double.parseDouble(accdata.get("zsl").toString())
						* Double.parseDouble(jzl.toString());
				sqls.add(sqlInsertZl);
				values.add(new Object[] { sdata.get("mxbh"), "LTCK", 0,
						rksl,0, accdata.get("palno"), zlbh, sdata.get("ysdh"),
						"机械手码垛", accdata.get("Batch"), "2",
						accdata.get("cpbh"), sdata.get("jzl"),
						sdata.get("fjldw"),null, accdata.get("banz") });
				// Marks every row of the pallet as status 8, which repeats the same update once
				// per group.
				sqls.add(update_acc_8_sql);
				values.add(new Object[] { accdata.get("palno") });
			}
			if (sqls.size() > 0) {
				// Only after the batch succeeds is the pallet's build task looked up and sent to
				// the monitoring system. The returned code is discarded.
				if (wmsdb.preparedUpdate(sqls, values, false)) {
					Instruction inst = 获取指定托盘号的组盘任务(data.get("gwh"),
							data.get("palno"), 0, 0, null, 0);
					if (inst != null) {
						inst.setProducer(data.get("gwh"));
						InstructionFacade instFasade = new InstructionFacade();
						instFasade.setTable("cprkzl");
						instFasade.setCkdm("LTCK");
						instFasade.setInst(inst);
						下发指令给监控系统(instFasade).intValue();
					}
				}
			}
		}

	}

	public String 机械手强制码盘完成Test(String palletNo, String deviceCode,
			String czlx, int sl) throws ConnectionException {
		String sqlInsertZl = "INSERT INTO cprkzl(jlh,mxbh,ckmc,ykcs,sl,zt,tpbh,zlbh,pzbh,czr,lpxx,zlzt,cpbh,bzl,fjldw,kwbh)\n"
				+ "SELECT jlh,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?\n"
				+ "FROM (SELECT ISNULL(MAX(jlh), 0)+1 jlh FROM cprkzl)z";
		String select_ckzl_kjkc_sql="select max(zlbh) zlbh,sum(sl)-floor(SUM(a.sl)/MAX(a.bzl))*MAX(a.bzl)  cxs  from ckzl a  left join ckd  b  on  a.pzbh=b.ckdh"
				+ "  where  b.zt='0'  and  a.zt='2' and tpbh=?";
		String select_palno_acc_sql = "select cpbh,生产订单号,Batch  from ACC_TO_WMS_CODE  where palno=?  and  Status='7'";
		String select_scdd_sql = "select b.ysdh,b.mxbh,b.jzl,b.fjldw from   cprkd a  left join  cprkdmx b on   a.ysdh=b.ysdh  where  a.djbh=? and  b.cpbh=?  and zt=0";
		String update_acc_sql = "update ACC_TO_WMS_CODE  set Status='8' where  palno=? and Status='7'";
		List sqls = new ArrayList();
		List values=new ArrayList();	
		Map cpdata=wmsdb.getSingleRow(select_palno_acc_sql, palletNo);
		// An instruction number is drawn even when sl is 0 and nothing is written.
		int zlbh=ServerUtil.nextInstNo(wmsdb, 1);
				// A zero count skips all writes, and the pallet number is returned either way.
				if (sl != 0) {
					try {
						Map sdata = wmsdb.getSingleRow(select_scdd_sql,new Object[] { cpdata.get("生产订单号"),cpdata.get("cpbh") });
						if(sdata!=null) {
							String jzl = wmsdb.getSingleField("select jzl from cpxx where  cpbh=?",
									cpdata.get("cpbh")).toString();
							if (jzl.equals("") || jzl == null) { 
								throw new IllegalArgumentException("机械手强制码盘完成托盘号为：" + palletNo + "未设置件装量，请在物料档案中维护！物料号：" + cpdata.get("cpbh"));
							} else {
								// Quantity is jzl times the count passed in. For example, jzl 24
								// and sl 5 give 120.
								double rksl = Double.parseDouble(jzl)
										* sl;
								sqls.add(sqlInsertZl);
								values.add(new Object[] { sdata.get("mxbh"), "LTCK", 0,
										rksl,0, palletNo, zlbh, sdata.get("ysdh"),
										"机械手码垛", cpdata.get("Batch"), "2",
										cpdata.get("cpbh"), sdata.get("jzl"),
										sdata.get("fjldw"),null});
								// Only rows still at status 7 move to 8, so calling this again
								// does not touch rows that are already completed.
								sqls.add(update_acc_sql);
								values.add(new Object[] { palletNo });
							}
							if (sqls.size() > 0) {		
								wmsdb.preparedUpdate(sqls, values, false);
							}
						}
					} catch (Exception e1) {
						// Any failure, including a checked one, is rethrown wrapped in a
						// RuntimeException.
						throw new RuntimeException(e1);
					}
				}
		return palletNo;
	}

	private transient String lastPalletNo;

	private static DB wmsdb;

	/**
	 * Type 1 inserts and generates zhdh when it is blank. Type 2 updates the row keyed by zhdh and
	 * shzt. Type 3 deletes. Type 5 calls p_checkZlztZhd with yhm and 1. Other types do nothing.
	 * The key, possibly newly generated, is returned.
	 */
	private String maintainZlztZhd(int type, Map fieldsData) {
		String table = "zlztzhd";
		String primaryKey = "zhdh";
		String keyValue = (String) fieldsData.get(primaryKey);
		switch (type) {
		case 1:
			if (keyValue == null || keyValue.length() == 0)
				keyValue = SerialNumber.getSerialNumber(table);
			fieldsData.put(primaryKey, keyValue);
			PublicManager.insertRow(wmsdb, table, fieldsData);
			break;
		case 2:
			PublicManager.updateRow(wmsdb, table, new String[] { primaryKey,
					"shzt" }, null, fieldsData);
			break;
		case 3:
			// Deletion is refused unless the document is unreviewed (shzt=0). The delete statement
			// repeats that filter, so a document reviewed between the check and the delete is left
			// alone.
			if (!wmsdb.hasAnyData("SELECT zhdh FROM zlztzhd WHERE zhdh=? AND shzt=0",
					keyValue))
				throw new IllegalArgumentException("只能删除未审核的单据");
			wmsdb.preparedUpdate(
					DB.prepareDeleteStmt(table, "shzt=0 AND zhdh"),
					new Object[] { keyValue }, true);
			break;
		case 5:
			wmsdb.preparedUpdate("{ CALL p_checkZlztZhd(?,?,?)}", new Object[] {
					keyValue, fieldsData.get("yhm"), new Integer(1) }, false);
			break;
		default:
		}
		return keyValue;
	}

}
