/*
 * Builds inbound instructions for product pallets and empty-pallet stacks, and a JSON request
 * message that lists the box codes on a pallet. The shallow-cell lookups query kwjbxx, qtzl,
 * cpkcxx and cprkzl, limited to the lane filter that ddjsx picks from ddjs. 生成组盘入库指令记录 writes
 * cprkzl rows and updates sc_cells and pallets in one batch. 直接生成既有指令 reuses an unfinished cprkzl
 * record through 生成托盘对应的入库作业指令, which calls set入库指令备注信息 for the remark. Moves with several
 * candidate devices are balanced through the two shared maps; a move without a target device falls
 * back to 监控系统请求生成空托盘入库指令.
 */
package com.ralvolor.wms.stock.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wms.stock.data.Qtzl;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.util.StringKit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CkczManager implements OperationInterface, MaintainType , SysConstant{
	private static DB wmsdb;
	private static LogWriter logWriter; 
	/**
	 * Default warehouse code, written as ckdm into every qtzl record created by 监控系统请求生成空托盘入库指令.
	 */
	private final String 缺省仓库代码;
	/**
	 * Keyed by "起点>设备"; holds the pallet numbers sent that way, and the list sizes drive load
	 * balancing in 生成托盘搬运指令.
	 */
	private Map<String, List<String>> 分流托盘列表=new Hashtable();
	/**
	 * Maps a pallet number to the 分流托盘列表 key of the direction chosen for it.
	 */
	private Map<String, String> 托盘分流方向=new Hashtable();
	/**
	 * Each entry is spliced as raw SQL text into "hdh in(...)"; ddjsx selects the entry, so with
	 * ddjsx at 0 every lookup uses "1".
	 */
	String[] ddjs={"1","2","3","4","5","6"};
	int ddjsx=0;
	/**
	 * 按托盘号取出托盘上的箱码，组成接口请求报文并返回其 JSON 文本
	 **/
	public static String getJxsMdxx(String palletNo) {
		String n="";
		JSONObject jsonParam = new JSONObject();
		jsonParam.put("ApiCode", "003-1000-01");
		JSONObject json=new JSONObject();
		// Adds one Data entry per cpkcxx row with this tpbh, so a pallet with no rows gives an
		// empty Data array.
		List<Map<String,String>> bills =wmsdb.getMappedRowsData("select txm  FROM cpkcxx where tpbh=? ", new Object[]{palletNo} );//从cpkcxx获取托盘上的箱码
		JSONObject bill;
		JSONArray data=new JSONArray();
		for (int i=0 ; i<bills.size();i++) {
			bill=new JSONObject();
			String txm=(String) bills.get(i).get("txm");
			bill.put("BoxEpc", txm);
			data.add(bill);
		}
		json.put("Data", data);
		json.put("MesType", "1001");
		json.put("PalletEpc", palletNo);
	   json.put("MesNum", System.currentTimeMillis());
	    jsonParam.put("Data", json);
	    System.out.println(jsonParam.toString());
       return (jsonParam.toString());
    }
	/**
	 * 在当前巷道内查找可放空托盘的浅货位
	 * 
	 * @return 浅货位号，找不到时为 null
	 */
	private String 查找可放空托盘的浅货位(int 托盘总数) {
		// Finds a shallow cell b whose deep cell a (a.kwbh = b.nckw) holds stock with sfwzzl 'T',
		// where b is empty, unlocked, and its height limit is at least 托盘总数 or unset.
		Object 浅货位号 = wmsdb.getSingleField("SELECT b.kwbh FROM kwjbxx a JOIN kwjbxx b ON a.kwbh=b.nckw "
		+ "WHERE a.sfwzzl='T' AND a.zsl>0 "
		+ "  AND b.zsl=0 AND b.sfsd=0 AND (b.kfwpgd>=? OR b.kfwpgd IS NULL) "
		+ "and b.hdh in("+ddjs[ddjsx]+")", 托盘总数);
		
		if(浅货位号!=DB.EMPTY)
	{	return 浅货位号.toString();}
		if(浅货位号==DB.EMPTY)		
	{		
		// Fallback when the first query returns DB.EMPTY: a shallow cell in front of a deep cell
		// that a qtzl record with zt 0 or 1 targets.
		浅货位号 = wmsdb.getSingleField("SELECT b.kwbh FROM qtzl a JOIN kwjbxx b ON a.kwbh=b.nckw "
			+ "WHERE (a.zt=1 OR a.zt=0) "
			+ "  AND b.zsl=0 AND b.sfsd=0 AND (kfwpgd>=? OR kfwpgd IS NULL) "
			+ "and b.hdh in("+ddjs[ddjsx]+")", 托盘总数);
	}
	if(浅货位号!=DB.EMPTY)
		{
		return 浅货位号.toString();
		}
		
		return null;
	}

	/**
	 * 在当前巷道内查找可放指定产品、指定批号托盘的浅货位
	 * 
	 * @return 浅货位号，找不到时为 null
	 */
	private String 查找可放产品的浅货位(String cpbh,String lpxx,int height) {
		// Shallow cells whose deep cell holds the same cpbh and lpxx, excluding deep cells with a
		// ckzl record in zt 0 or 1.
		Object 浅货位号 = wmsdb.getSingleField("SELECT kwjbxx.kwbh FROM kwjbxx JOIN cpkcxx ON cpkcxx.kwbh=kwjbxx.nckw "
			+ "WHERE cpbh=? AND lpxx=? AND zsl=0 AND sfsd=0 AND (kfwpgd>=? OR kfwpgd IS NULL) "
			+ "AND cpkcxx.kwbh NOT IN(SELECT DISTINCT kwbh FROM ckzl WHERE zt IN(0,1)) "
			+ "and hdh in("+ddjs[ddjsx]+")", new Object[]{cpbh, lpxx, height});
		if(浅货位号!=DB.EMPTY)
			return 浅货位号.toString();
		if(浅货位号==DB.EMPTY)
			浅货位号 = wmsdb.getSingleField("SELECT kwjbxx.kwbh FROM kwjbxx JOIN cprkzl ON cprkzl.kwbh=kwjbxx.nckw "
				+ "WHERE cpbh=? AND lpxx=? AND zsl=0 AND sfsd=0 AND (kfwpgd>=? OR kfwpgd IS NULL) "
				+ "AND zt IN(0,1) "
				+ "and hdh in("+ddjs[ddjsx]+")", new Object[]{cpbh, lpxx, height});
		if(浅货位号!=DB.EMPTY)
			return 浅货位号.toString();
		return null;
	}
	
	/**
	 * 生成一条将托盘从起点搬运到目标设备的指令
	 * 
	 * @param 起点 托盘所在的起点
	 * @param 托盘号 请求本次搬运的托盘号
	 * @param toDevice 目标设备，可含多个以分隔符隔开的候选，此时选分流托盘最少的一个；为空时改为生成空托盘入库指令
	 * @return 搬运指令，目标设备为空时为 null
	 */
	private Instruction 生成托盘搬运指令(String 起点, String 托盘号
	, String 不安排指定这些巷道的库位,String lineStart,String lineEnd,String toDevice) {
		if(!ServerUtil.isNull(toDevice))
		{
			Instruction inst = new Instruction();
			inst.setType("搬运");
			inst.setFrom(new StockCell(起点));
			inst.setCarrier(托盘号);
			inst.setGotoDevice(toDevice);
			// Candidates come from splitting on ServerUtil.分隔符匹配; with a single candidate no
			// balancing map is touched.
			String[] toDevices = ServerUtil.分隔符匹配.split(toDevice);
			if(toDevices.length>1)
			{	List<String> 选定的托盘号列表=null;
				String 选定key=null;
				// A candidate whose key has no list yet gets a new list and wins at once.
				// Otherwise the smallest list wins, and a tie keeps the earlier one. Example: from
				// A with A>X holding 3 pallets and A>Y holding 1, Y is chosen.
				for(String to:toDevices)
				{	String key=起点+">"+to;
					List<String> 托盘号列表 = 分流托盘列表.get(key);
					if(托盘号列表==null)
					{	托盘号列表=new ArrayList();
						选定的托盘号列表=托盘号列表;
						分流托盘列表.put(选定key=key,托盘号列表);
						toDevice = to;
						break;
					} else
					if(选定的托盘号列表==null||托盘号列表.size()<选定的托盘号列表.size())
					{	选定的托盘号列表 = 托盘号列表;
						选定key = key;
						toDevice = to;
					}
				}
				// Not null here: with at least two candidates, the first iteration always sets the
				// selected list.
				选定的托盘号列表.add(托盘号);
				托盘分流方向.put(托盘号, 选定key);
			}
			// toDevice now holds the single chosen candidate, while setGotoDevice above kept the
			// full original string.
			inst.setTo(new StockCell(toDevice));
			return inst;
		} else
		{
			// Creates an empty-pallet inbound record for one pallet, with lineStart and lineEnd as
			// the row range. The instruction it returns is not passed on.
			监控系统请求生成空托盘入库指令(1,起点, 托盘号, 1, lineStart,lineEnd,null,toDevice);
			return null;
		}
	}
	/**
	 * 判断分配的库位是否有效且位于能安排的排中
	 * @param 分配的库位号
	 */
	private boolean check分配库位有效(String 分配的库位号,String 起始排号,String 截止排号) {
		// Three modes: no end row checks only the valid flag; no end row but a start value treats
		// the start as a list; both present means an inclusive range.
		if(ServerUtil.isNull(截止排号))
		{
			if(ServerUtil.isNull(起始排号))
				return wmsdb.hasAnyData("SELECT 2 FROM kwjbxx WHERE kwbh=? AND sfyx=1 AND 1=1", new Object[]{分配的库位号});
			// "1,3" becomes "pai IN(?,?)" with parameters [cell, "1", "3"]. The -1 limit keeps
			// empty entries, so "1," yields "1" and "".
			String[] 排号列表=起始排号.split(",",-1);
			Object[] 参数=new Object[1+排号列表.length];
			参数[0]=分配的库位号;
			StringBuilder 排筛选=new StringBuilder("pai IN(");
			for(int i=0;i<排号列表.length;i++)
			{	排筛选.append(i>0?",?":"?");
				参数[1+i]=排号列表[i];
			}
			排筛选.append(')');
			return wmsdb.hasAnyData("SELECT 2 FROM kwjbxx WHERE kwbh=? AND sfyx=1 AND "+排筛选, 参数);
		} else
			return wmsdb.hasAnyData("SELECT 2 FROM kwjbxx WHERE kwbh=? AND pai BETWEEN ? AND ? AND sfyx=1", new Object[]{分配的库位号, 起始排号,截止排号});
	}
	//分配的库位有外侧库位时，检查同巷道、同仓库的空浅货位是否少于两个
	private boolean 安排的是深货位且空浅货位个数不足(String 入库仓库,Map<String, String> 可入库库位信息) {
		// Without an outer cell (wckw) the cell is not a deep one, so the shortage check does not
		// apply.
		if(ServerUtil.isNull(可入库库位信息.get("wckw")))
			return false;
		String sql="SELECT COUNT(*) FROM kwjbxx\n"
			+ "WHERE zsl=0 AND 托盘个数=0 AND sfsd=0 AND sfyx=1 AND xnkw=0 AND nckw IS NOT NULL\n"
			+ "AND hdh=? AND ckmc=?";
		// Counts empty, unlocked, valid, non-virtual cells that have an nckw in the same lane and
		// warehouse. A count of 0 or 1 returns true.
		int gs = ServerUtil.getInt(wmsdb.getSingleField(sql  
			, new Object[]{可入库库位信息.get("hdh")  , 入库仓库}));
		if(gs<2)
			return true; else
			return false;
	}
	/**
	 * 按指定的托盘、库位等信息生成组盘入库指令记录，并更新托盘上电芯和托盘的状态.
	 * @param 入库仓库 
	 * @param 托盘号
	 * @param 托盘所在设备ID
	 * @param 入库产品质量
	 * @param ERP_ROW_ID 
	 * @param 分配的库位号
	 * @param ykcs
	 * @return 新生成的指令编号
	 */
		private Integer 生成组盘入库指令记录(List records,String 入库仓库, String 托盘号, String 托盘所在设备ID, String 入库产品质量,String ERP_ROW_ID, String 分配的库位号,String ykcs) { 
		String 物料ID=null;BigDecimal 入库总数=null;
		// Row columns used: 4 material text, 5 quantity, 9 state, 11–14 copied fields, 15 pch.
		int cnt = records.size();
		List sqlsStore=new ArrayList(cnt);  List valuesStore=new ArrayList(cnt);
		// jlh is computed as MAX+1 inside each INSERT, so each row of the batch takes the next
		// number.
		String insertSql="INSERT INTO cprkzl(jlh,ckmc,tpbh,tpcrk,kwbh,ykcs,zlbh"
			+ ",cpbh,lpxx,sl,bzl,zlzt,ERP_ROW_ID,gydw"
			+ ",zt,txm,cfwzxx,kcbz,cldm,pch"
			+ ")\n"
			+ "SELECT ISNULL(MAX(jlh) + 1, 1),?,?,?,?,?,?"
			+ ",?,?,?,?,?,?,?"// SQL 中 ? 的个数要等于后边赋值的个数，否则值与字段对应不上
			+ ",?,?,?,?,?,? FROM cprkzl";
		// One instruction number is shared by every cprkzl row of this pallet.
		Integer zlbh=ServerUtil.nextInstNo(wmsdb,1);
		String pch=null;
		if(logWriter.isInfoLevel())
		logWriter.info(String.format("生成托盘 %s 的组盘记录，指令编号 %d",托盘号,zlbh));
		Map 各产品原包装量=new HashMap();
			for(int i=cnt-1;i>=0;i--)
			{	List<String> rowData = (List)records.get(i);
				String 入库物资 = rowData.get(4);
				BigDecimal 入库数量 = StringKit.bigDecimalValue(rowData.get(5));
				Integer 指令状态 = new Integer(rowData.get(9));
				入库总数 = 入库总数==null?入库数量:入库总数.add(入库数量);
				// "P01.L7.S3" gives material P01, batch L7, supplier S3; "P01.L7" gives batch L7
				// and no supplier; "P01" gives a null batch. A leading '.' (position 0) counts as
				// no separator.
				int 编码和批号分隔符位置=入库物资.indexOf('.');
				String 供应商ID=null;
				String 批号;
				if(编码和批号分隔符位置>0)
				{	int 批号和供应商代码分隔符位置=入库物资.indexOf('.', 编码和批号分隔符位置+1);
					if(批号和供应商代码分隔符位置>0)
					{	供应商ID=入库物资.substring(1+批号和供应商代码分隔符位置);
						批号 = 入库物资.substring(1+编码和批号分隔符位置, 批号和供应商代码分隔符位置);
					} else
						批号 = 入库物资.substring(1+编码和批号分隔符位置);
					物料ID=入库物资.substring(0,编码和批号分隔符位置);
				} else
				{	物料ID=入库物资;
					批号=null;
				}
				// Caches jzl per material so each material's package size is queried once per
				// call.
				Object 原包装量 = 各产品原包装量.get(物料ID);
				if(原包装量==null)
				{	原包装量=wmsdb.getSingleField("SELECT jzl FROM cpxx WHERE cpbh=?", 物料ID);
					各产品原包装量.put(物料ID, 原包装量);
				}
				// The loop runs backwards, so pch ends as row 0's value and is used for the
				// pallets update.
				pch=rowData.get(15);
				sqlsStore.add(insertSql);
				valuesStore.add(new Object[]{入库仓库, 托盘号, 托盘所在设备ID, 分配的库位号, ykcs, zlbh
				, 物料ID , 批号, 入库数量, 原包装量, 入库产品质量, ERP_ROW_ID, 供应商ID
				, 指令状态,rowData.get(11),rowData.get(12),rowData.get(13),rowData.get(14),pch
			});}
		// Saves the old dczt into zjdczt and sets the quality, only on bound cells whose dczt
		// differs.
		sqlsStore.add(" UPDATE sc_cells SET dczt=?,zjdczt=dczt WHERE tpbh=? AND isBinding='Y' AND (dczt IS NULL OR dczt!=?)");
		valuesStore.add(new Object[]{入库产品质量,托盘号,入库产品质量});
		if(!ServerUtil.isNull(pch))
		{	String sql1="SELECT * FROM v_ModelFlowInfo WHERE Model=? AND ProcessID=?\n"
			+ "ORDER BY CASE WHEN Pallet_No=? THEN 1 WHEN LotNo=? THEN 2 ELSE 3 END";
			Map flowInfo=wmsdb.getSingleRow(sql1 ,  new Object[]{物料ID,入库产品质量,托盘号,pch});
			// Thrown before preparedUpdate, so none of the collected statements run.
			if(flowInfo==null)
				throw new RuntimeException(String.format("请先定义型号 %s 的工艺流程",物料ID));
			Integer stepNo=ServerUtil.getInt(flowInfo.get("StepNo"));
			// RecipeNo takes RecipeNo2 when the pallet's current StepNo equals the new step and
			// RedoTimes ≥ 1, otherwise RecipeNo1; CellsCount is the record count.
			sqlsStore.add("UPDATE pallets SET zlbh=?,Model=?,LotNo=?,CellsCount=?,PassTime=FinishTime,tpzt='B',FlowID=?,StepNo=?,ProcessID=?,NextProcessID=?,RecipeNo=CASE WHEN StepNo=? AND RedoTimes>=1 THEN ? ELSE ? END\n"
			+ "WHERE tpbh=?");
			valuesStore.add(new Object[]{zlbh,物料ID,pch,cnt
			,flowInfo.get("FlowID"),stepNo,入库产品质量,flowInfo.get("NextProcessID")
			,stepNo,flowInfo.get("RecipeNo2"),flowInfo.get("RecipeNo1")
			,托盘号   });
		}
	wmsdb.preparedUpdate(sqlsStore,valuesStore, false);
	ServerUtil.log(wmsdb,"cprkzl","组盘入库", 托盘号, "指令号 "+zlbh+"，库位 "+分配的库位号+"，设备 "+托盘所在设备ID); 
	return zlbh; 
	}
	/**
	 * 按托盘和产品查出已存在的未完成入库指令记录，并据此直接生成入库作业指令.
	 * @param 托盘号
	 * @param records
	 * @param zlbh
	 * @param begin
	 * @param 存储入库指令记录的表
	 * @param 反馈指令状态的字段
	 * @return 入库作业指令，没有已存在的指令或其未分配库位时为 null
	 */
	private Instruction 直接生成既有指令(String 托盘号, Vector records, Integer zlbh,int begin, String 存储入库指令记录的表 
	, String 反馈指令状态的字段, String 入库产品编码, String 入库产品批号) {
		Map<String, String> 已存在指令信息;
		// The batch filter applies only when a batch is given; zt!=2 excludes finished records.
		if(入库产品批号!=null)
			已存在指令信息 = wmsdb.getSingleRow("SELECT kwbh,zlbh FROM cprkzl WHERE tpbh=? AND cpbh=? AND lpxx=? AND zt!=2", new Object[]{托盘号, 入库产品编码,入库产品批号});
		else
			已存在指令信息 = wmsdb.getSingleRow("SELECT kwbh,zlbh FROM cprkzl WHERE tpbh=? AND cpbh=? AND zt!=2", new Object[]{托盘号, 入库产品编码});
		if(已存在指令信息!=null)
		{
			String kwh = 已存在指令信息.get("kwbh");
			String zlh = 已存在指令信息.get("zlbh");
			zlbh = new Integer(zlh);
			// A record without an assigned cell yields null, and the caller gets no instruction.
			if(!ServerUtil.isNull(kwh))
			{	String 分配的库位号=kwh;
				Instruction inst = 生成托盘对应的入库作业指令(托盘号, zlbh, 分配的库位号
				, records, 存储入库指令记录的表, 反馈指令状态的字段);
				return inst;
			}
		}
		return null;
	} 
	/**
	 * 
	 * @param 托盘号
	 * @param zlbh
	 * @param 分配的库位号
	 * @param 存储入库指令记录的表	反馈指令状态时所写的表，可为 null
	 * @param 反馈指令状态的字段
	 * @return
	 */
	private Instruction 生成托盘对应的入库作业指令(String 托盘号, Integer zlbh, String 分配的库位号, List records, String 存储入库指令记录的表 
	, String 反馈指令状态的字段) {
		logWriter.debug("生成托盘对应的入库作业指令:托盘号:" + 托盘号);
		System.out.println("生成托盘对应的入库作业指令:托盘号:" + 托盘号);
		Instruction inst = new Instruction(zlbh.intValue());
		inst.setCarrier(托盘号);
		inst.setType("入库");
		inst.priority=2;
		// begin 4 reads the material from column 4 and the quantity from column 5.
		set入库指令备注信息(records, 分配的库位号, 4, inst);
		// Compared by reference to DB.NULL; the footprint pairs the status field with its table.
		if (分配的库位号 != DB.NULL) {
			StockCell targetCell;
			inst.setTo(targetCell = new StockCell(分配的库位号));
			if (存储入库指令记录的表 != DB.NULL) {
				inst.setFootprint(new String[] { 反馈指令状态的字段, 存储入库指令记录的表 });
			}
		}
		return inst;
	}
	private void set入库指令备注信息(List<List> records, String 分配的库位号, int begin, Instruction inst) {
		StringBuffer info=new StringBuffer();
		int cnt = records.size();
		Object lastZlh=null;
		// Stops at the first row whose column 0 differs from the first row's, so only the leading
		// group is described.
		for(int i=0;i<cnt;i++)
		{	List<String> rowData=records.get(i);
			Object zlh=rowData.get(0);
			if(lastZlh==null)
				lastZlh=zlh; else
			if(!zlh.equals(lastZlh))
				break;
			String materialID=rowData.get(begin);
			String quantity=rowData.get(begin+1);
			if(materialID!=DB.NULL&&quantity!=DB.NULL)
			{	if(info.length()>0)
					info.append(' ');
				info.append(materialID);
				// A quantity of "1" is omitted. Rows (P01, 2) and (P02, 1) give "P01 数量 2 P02".
				if(!"1".equals(quantity))
				{	info.append(" 数量 ");
					info.append(quantity);
				}
			}
		}
		// Only a single-row pallet gets the suffix, e.g. ",托盘 T1入K01".
		if(cnt==1)
		{	info.append(",托盘 ");
			info.append(inst.getCarrier());
			if(分配的库位号!=DB.NULL&&分配的库位号.length()>0)
			{
				info.append("入").append(分配的库位号);
			}
		}
		inst.setRemark(info.toString());
	}
	private Instruction 监控系统请求生成空托盘入库指令(Number 空盘数量, String deviceID, String 托盘条码, Integer 阻止本指令的字段, String 起始排号, String 截止排号, String 巷道号筛选, String 目标设备) {  
		System.out.println("000000000000000");
		Integer zlbh=null;
		// Pallet checks run only when a barcode is given; a count-only request skips them.
		if(!ServerUtil.isNull(托盘条码))
		{	String sql="SELECT kwbh,sl zsl FROM cpkcxx WHERE tpbh=?";
			Map 在库托盘信息= wmsdb.getSingleRow(sql, 托盘条码);
			// Falls back to kwjbxx when cpkcxx has no row, and any found row aborts the request
			// with a message naming the cell.
			if(在库托盘信息==null)	
			{	System.out.println("AAAAAAAAAAAAAAA");
				sql="SELECT kwbh,sfsd,zsl FROM kwjbxx WHERE tpbh=? AND zsl>0";  
				在库托盘信息= wmsdb.getSingleRow(sql, 托盘条码);
			}
			System.out.println("111111111");
			if(在库托盘信息!=null)
			{	Object kwbh=在库托盘信息.get("kwbh"); 
				Object sfsd=在库托盘信息.get("sfsd");
				BigDecimal zsl=StringKit.bigDecimalValue(在库托盘信息.get("zsl"));
				String tip="库位 "+kwbh+" 上记录有此托盘"; 
				// Stock takes priority over the lock message; sfsd "-1" reads as a manual lock. A
				// cpkcxx row has no sfsd, so only the base text is used there.
				if(zsl.signum()>0)
					tip+="，且库位上记录有库存"; else
				if(sfsd!=null)
				{	if("-1".equals(sfsd))
					tip+="，且库位被人工锁定"; else
					tip+="，且库位被自动锁定";
				}
				throw new IllegalStateException(tip);
			}
			// A pending instruction is tolerated only if it is stored in qtzl and an unfinished
			// lx=1 qtzl row exists for the pallet. Its zlh is then reused.
			Map<String,String> zlxx = wmsdb.getSingleRow("SELECT zlh,storeTable FROM v_zyzl WHERE tph=?", 托盘条码);
			if(zlxx!=null)
			{	sql="SELECT czr FROM qtzl WHERE tpbh=? AND lx=1 AND zt!=2";
				if(!"qtzl".equals(zlxx.get("storeTable")) ||!wmsdb.hasAnyData(sql, 托盘条码))
					throw new IllegalStateException("存在同托盘的未完成指令"+zlxx.get("zlh")); 
				zlbh = new Integer(zlxx.get("zlh"));
			}
			// Open tracking entries in zt 0, 1, 3 or 4 block the request.
			zlxx = wmsdb.getSingleRow("SELECT zlbh FROM sc_gcgzb WHERE tpbh=? AND zt IN(0,1,3,4)", 托盘条码);
			if(zlxx!=null)
				throw new IllegalStateException("出入库跟踪表中存在同托盘的未完成指令"+zlxx.get("zlbh"));
		}
		Qtzl qtzl=new Qtzl();
		qtzl.ckdm=缺省仓库代码;
		qtzl.lx="1";
		qtzl.tpbh=托盘条码;
		qtzl.sl= 空盘数量.toString();
		qtzl.ykcs="0";
		qtzl.czr="设备"+deviceID;
		if(ServerUtil.isNull(目标设备))
		{	Map<String, String> 入库库位信息 = 分配空盘入库库位(deviceID, qtzl.ckdm, 起始排号, 截止排号, 巷道号筛选);
			if(入库库位信息==null)
				return null;
			System.out.println("请求入空盘的库位生成："+入库库位信息.get("kwbh"));
			qtzl.kwbh=入库库位信息.get("kwbh");
		} else
			qtzl.kwbh = 目标设备;
	   System.out.println("33333333333333333333333");
		// A reused zlbh skips the insert; the existing qtzl row takes the newly found cell.
		if (zlbh == null) {  //没有可沿用的空托盘入库指令时新建一条
			zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			if(logWriter.isInfoLevel())
		    logWriter.info(Thread.currentThread() + "生成空托" + qtzl.tpbh + "的入库指令，指令编号 " + zlbh);
			String insertStmt = DB.prepareInsertStmt("qtzl", new String[] { "zlbh", "lx" , "ckdm", "kwbh", "tpbh", "sl", "ykcs", "czr" }); 
			Object[] fieldsValue = new Object[] { zlbh, qtzl.lx, qtzl.ckdm, qtzl.kwbh, qtzl.tpbh, qtzl.sl, 0, qtzl.czr };
			wmsdb.preparedUpdate(insertStmt, fieldsValue, false);
		}else{
			wmsdb.preparedUpdate("UPDATE qtzl SET kwbh=? WHERE zlbh=?", new Object[]{qtzl.kwbh, zlbh}, false);
		}
		System.out.println("44444444444444");
		Instruction inst = new Instruction(zlbh.intValue());
		// Status feedback goes to the zt field of qtzl.
		inst.setFootprint(new String[] { "zt", "qtzl" });
		inst.setTo(new StockCell(qtzl.kwbh));
		inst.setType("入库");
		inst.setRemark("空托盘入库," +(托盘条码!=null?"托盘号 "+托盘条码:"托盘数量 "+ 空盘数量));
		// The quantity is narrowed to short for emptySalvers.
		inst.emptySalvers = 空盘数量.shortValue();
		inst.setPriority(203);
		return inst;
	}
}
