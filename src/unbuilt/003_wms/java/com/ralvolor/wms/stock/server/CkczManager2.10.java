/*
 * Builds warehouse work for pallets: JSON box lists, free cell lookups, transport instructions,
 * grouped-pallet inbound records and empty-pallet inbound instructions. All database access goes
 * through the static wmsdb. The transport builder balances pallets across several destinations
 * using the two Hashtables kept on the instance, so that state lasts across calls. It falls back
 * to the empty-pallet method when no destination is given. Inbound instructions for already stored
 * records are rebuilt from cprkzl rows, with a remark summarised from the same rows.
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

public class CkczManager2 implements OperationInterface,MaintainType, SysConstant {
	private static DB wmsdb;
	private static LogWriter logWriter;
	private final String 缺省仓库代码;
	/**
	 * Keyed "from>to"; each list holds the pallets sent that way, and its size is what the
	 * transport builder compares when choosing a direction.
	 */
	private Map<String,List<String>> 分流托盘列表=new Hashtable<String, List<String>>();
	/**
	 * Maps a pallet number to the "from>to" key it was assigned, filled at the same time as the
	 * list above.
	 */
	private Map<String,String> 托盘分流方向=new Hashtable<String, String>();

	/**
	 * Returns the string form of {ApiCode, Data:{Data:[{BoxEpc}], MesType, PalletEpc, MesNum}} and
	 * also prints it to standard output.
	 */
	public static String getJxsMdxx(String palletNo){
		String requestParam="";
		JSONObject requestBody = new JSONObject();

		requestBody.put("ApiCode", "003-1000-01");

		JSONObject rb = new JSONObject();

		// One BoxEpc entry per cpkcxx row with this tpbh; a pallet with no rows yields an empty
		// Data array rather than an error.
		List<Map<String, String>> bills = wmsdb.getMappedRowsData("select txm  FROM cpkcxx where tpbh=? ", new Object[]{palletNo});
		JSONArray data = new JSONArray();
		for (int i = 0; i<bills.size(); i++) {
			JSONObject bill = new JSONObject();
			String txm = bills.get(i).get("txm");
			bill.put("BoxEpc", txm);
			data.add(bill);
		}
		rb.put("Data", data);
		rb.put("MesType", "1001");
		rb.put("PalletEpc", palletNo);
		// MesNum is the millisecond clock, so two requests built in the same millisecond carry the
		// same number.
		rb.put("MesNum", System.currentTimeMillis());
		requestBody.put("Data", rb);

		System.out.println(requestBody.toString());
		return requestBody.toString();
	}

	/**
	 * ddjsx picks one entry of ddjs, which is pasted unquoted into each lookup as "hdh in(...)";
	 * with ddjsx at 0 the filter reads hdh in(1).
	 */
	String[] ddjs={"1","2","3","4","5","6"};
	int ddjsx=0;
	/**
	 * Finds an empty, unlocked cell b whose nckw names a cell a that has sfwzzl='T' and stock.
	 * Failing that, it takes the first cell whose nckw is the cell of a qtzl row in state 0 or 1.
	 * Returns null when neither query finds a row.
	 */
	private String 查找可放空托盘的浅货位(int height){
		Object ktpKw= wmsdb.getSingleField(new StringBuilder("select b.kwbh from kwjbxx a join kwjbxx b on a.kwbh=b.nckw where a.sfwzzl='T' and a.zsl>0   and b.zsl=0  and b.sfsd=0 AND (b.kfwpgd>=? OR b.kfwpgd IS NULL) and b.hdh in(").append(ddjs[ddjsx]).append(")").toString(), height);
		// DB.EMPTY marks "no row" and is compared by reference, so only that exact object counts
		// as a miss.
		if (ktpKw!= DB.EMPTY) return ktpKw.toString();
		if(ktpKw == DB.EMPTY) ktpKw= wmsdb.getSingleField(new StringBuilder("select b.kwbh from qtzl a join kwjbxx b on a.kwbh=b.nckw where (a.zt=1 OR a.zt=0)   and b.zsl=0  and b.sfsd=0 AND (kfwpgd>=? OR kfwpgd IS NULL)  and b.hdh in(").append(ddjs[ddjsx]).append(")").toString(), height);
		if(ktpKw != DB.EMPTY) return ktpKw.toString();
		return null;
	}
	/**
	 * Prefers a free cell whose nckw holds stock of the same cpbh and lpxx and has no ckzl row in
	 * state 0 or 1. Otherwise it looks for a cell whose nckw is the target of an open cprkzl row
	 * for that product and lot.
	 */
	private String 查找可放产品的浅货位(String cpbh,String lpxx,int height){
		Object kw=wmsdb.getSingleField(new StringBuilder("select  kwjbxx.kwbh from kwjbxx join cpkcxx on cpkcxx.kwbh=kwjbxx.nckw where cpbh=? and lpxx=?  and zsl=0  and sfsd=0  AND (kfwpgd>=? OR kfwpgd IS NULL) and cpkcxx.kwbh not in(select distinct kwbh from ckzl where zt in(0,1)) and hdh in(").append(ddjs[ddjsx]).append(")").toString(), new Object[]{cpbh,lpxx,height});
		if (kw!= DB.EMPTY) return kw.toString();
		if (kw== DB.EMPTY) kw=wmsdb.getSingleField(new StringBuilder("select kwjbxx.kwbh from kwjbxx join cprkzl on cprkzl.kwbh=kwjbxx.nckw where cpbh=? and lpxx=?  and zsl=0  and sfsd=0  AND (kfwpgd>=? OR kfwpgd IS NULL) and zt in(0,1) and hdh in(").append(ddjs[ddjsx]).append(")").toString(), new Object[]{cpbh,lpxx,height});
		if (kw!= DB.EMPTY) return kw.toString();
		return null;
	}
	private Instruction 生成托盘搬运指令(String from,String 托盘号,String 不安排指定这些巷道的库位,String lineStart,String lineEnd,String dest) {
		// With no destination the empty-pallet method is called with count 1 and height 1; its
		// instruction is not passed on, so this returns null even though a qtzl row may have been
		// written.
		if(ServerUtil.isNull(dest)){
			监控系统请求生成空托盘入库指令(Integer.valueOf(1), from, 托盘号, Integer.valueOf(1), lineStart, lineEnd, null, dest);
			return null;
		}
		Instruction inst = new Instruction();
		inst.setType("搬运");
		inst.setFrom(new StockCell(from));
		inst.setCarrier(托盘号);
		inst.setGotoDevice(dest);
		// setGotoDevice keeps the whole destination string, while setTo receives only the one
		// destination chosen below.
		String[]dests=ServerUtil.分隔符匹配.split(dest);
		if(dests.length>1){
			// 多个去向时，选排队托盘最少的方向，尚无记录的方向优先
			List<String> 选定的托盘号列表=null;
			String 选定key=null;
			// Example: from F, destinations A and B. If "F>A" has no list yet, a list is created
			// and A is taken at once. If lists hold 3 and 1 pallets, B wins. On a tie the earlier
			// destination stays chosen.
			for (String to:dests){
				String key=from+">"+to;
				List<String> 托盘号列表=分流托盘列表.get(key);
				if(托盘号列表!=null){
					if(选定的托盘号列表==null||托盘号列表.size()<选定的托盘号列表.size()){
						选定的托盘号列表=托盘号列表;
						选定key=key;
						dest=to;
					}
				}else{
					托盘号列表 = new ArrayList<String>();
					选定的托盘号列表=托盘号列表;
					分流托盘列表.put(选定key=key,托盘号列表);
					dest=to;
					break;
				}
			}
			// Lists only grow here, and a pallet routed twice is appended twice.
			选定的托盘号列表.add(托盘号);
			托盘分流方向.put(托盘号,选定key);
		}
		inst.setTo(new StockCell(dest));
		return inst;
	}
	private boolean check分配库位有效(String 分配的库位号,String 起始排号,String 截止排号){
		// With no end row, 起始排号 is read as a comma list: "3,5" gives pai IN(?,?) with parameters
		// [cell,"3","5"]. If both are empty, only kwbh and sfyx=1 are checked.
		if(ServerUtil.isNull(截止排号)){
			String 排筛选="1=1";
			List<Object> 参数=new ArrayList<Object>();
			参数.add(分配的库位号);
			if(!ServerUtil.isNull(起始排号)){
				StringBuilder 占位符=new StringBuilder();
				// The -1 limit keeps empty items, so "3," adds an empty-string parameter.
				for(String 排号:起始排号.split(",",-1)){
					if(占位符.length()>0)占位符.append(',');
					占位符.append('?');
					参数.add(排号);
				}
				排筛选="pai IN("+占位符+")";
			}
			return wmsdb.hasAnyData("SELECT 2 FROM kwjbxx WHERE kwbh=? AND sfyx=1 AND "+排筛选,参数.toArray());
		}
		// With an end row, the start and end rows are bound as an inclusive BETWEEN range.
		return wmsdb.hasAnyData("SELECT 2 FROM kwjbxx WHERE kwbh=? AND pai BETWEEN ? AND ? AND sfyx=1", new Object[]{分配的库位号,起始排号,截止排号});
	}
	/**
	 * True only when wckw is set and fewer than two free, valid, non-virtual cells with nckw
	 * remain in that lane.
	 */
	private boolean 安排的是深货位且空浅货位个数不足(String 入库仓库,Map<String,String> 可入库库位信息){
		if(ServerUtil.isNull(可入库库位信息.get("wckw")))return false;
		String sql="SELECT COUNT(*) FROM kwjbxx\n"
				+ "WHERE zsl=0 AND 托盘个数=0 AND sfsd=0 AND sfyx=1 AND xnkw=0 AND nckw IS NOT NULL\n"
				+ "AND hdh=? AND ckmc=?";
		// Example: if the lane and warehouse have one qualifying cell left, gs is 1 and the method
		// returns true.
		int gs=ServerUtil.getInt(wmsdb.getSingleField(sql,new Object[]{可入库库位信息.get("hdh"),入库仓库}));
		if(gs<2)return true;
		return false;
	}

	/**
	 * Writes one cprkzl row per record, all under one new instruction number. It also queues an
	 * sc_cells quality update and, when a lot number is present, a pallets flow update. Everything
	 * runs as one batch after all rows are prepared, and the instruction number is returned.
	 */
	private Integer 生成组盘入库指令记录(List records, String 入库仓库, String 托盘号, String 托盘所在设备ID, String 入库产品质量, String ERP_ROW_ID, String 分配的库位号, String ykcs) {
		String 物料ID = null;
		BigDecimal 入库总数 =null;
		int cnt = records.size();
		List sqlsStore = new ArrayList(cnt);
		List valuesStore = new ArrayList(cnt);
		// jlh is computed inside the insert as MAX(jlh)+1, giving 1 on an empty table.
		String insertSql = new StringBuilder("INSERT INTO cprkzl(jlh,ckmc,tpbh,tpcrk,kwbh,ykcs,zlbh,cpbh,lpxx,sl,bzl,zlzt,ERP_ROW_ID,gydw,zt,txm,cfwzxx,kcbz,cldm,pch)\n")
				.append("SELECT ISNULL(MAX(jlh) + 1, 1),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? FROM cprkzl").toString();
		Integer zlbh = ServerUtil.nextInstNo(wmsdb, Integer.valueOf(1));
		String pch = null;
		if (logWriter.isInfoLevel()) logWriter.info(String.format("生成托盘 %s 的组盘记录，指令编号 %d", new Object[] { 托盘号, zlbh }));
		Map 各产品原包装量 = new HashMap<String, Object>();
		// Rows are walked from last to first, so after the loop 物料ID and pch hold the values of
		// records.get(0), and those feed the flow lookup.
		for (int i = cnt - 1; i >= 0; i--) {
			List<String> rowData = (List) records.get(i);
			String 入库物资=rowData.get(4);
			BigDecimal 入库数量=StringKit.bigDecimalValue(rowData.get(5));
			Integer 指令状态 = new Integer(rowData.get(9));
			入库总数=入库总数==null?入库数量:入库总数.add(入库数量);
			// 入库物资格式：物料编码[.批号[.供应商代码]]
			String 批号 = null;
			// Example: "M1.L7.S2" gives material M1, lot L7, supplier S2; "M1.L7" gives lot L7 and
			// no supplier; "M1" gives neither. A dot at index 0 is not taken as a separator.
			int 编码和批号分隔符位置 = 入库物资.indexOf('.');
			String 供应商ID = null;
			if (编码和批号分隔符位置 > 0) {
				int 批号和供应商代码分隔符位置 = 入库物资.indexOf('.',
						编码和批号分隔符位置 + 1);
				if (批号和供应商代码分隔符位置 > 0) {
					供应商ID=入库物资.substring(1 + 批号和供应商代码分隔符位置);
					批号 = 入库物资.substring(1+编码和批号分隔符位置,
							批号和供应商代码分隔符位置);
				} else {
					批号 = 入库物资.substring(1
							+ 编码和批号分隔符位置);
				}
				物料ID = 入库物资.substring(0, 编码和批号分隔符位置);
			} else {
				物料ID = 入库物资;
				批号 = null;
			}
			// jzl is fetched once per material within this call and reused for later rows of the
			// same material.
			Object 原包装量 = 各产品原包装量.get(物料ID);
			if (原包装量 == null) {
				原包装量 = wmsdb.getSingleField("SELECT jzl FROM cpxx WHERE cpbh=?",物料ID);
				各产品原包装量.put(物料ID, 原包装量);
			}
			pch = rowData.get(15);
			sqlsStore.add(insertSql);
			valuesStore.add(new Object[] { 入库仓库, 托盘号, 托盘所在设备ID, 分配的库位号,ykcs,
					zlbh, 物料ID, 批号, 入库数量, 原包装量, 入库产品质量,
					ERP_ROW_ID,供应商ID, 指令状态, rowData.get(11),rowData.get(12),rowData.get(13),rowData.get(14), pch});
		}
		// Only cells bound to this pallet whose dczt differs are updated, and the old dczt is
		// saved into zjdczt first.
		sqlsStore.add(" UPDATE sc_cells SET dczt=?,zjdczt=dczt WHERE tpbh=? AND isBinding='Y' AND (dczt IS NULL OR dczt!=?)");
		valuesStore.add(new Object[]{入库产品质量,托盘号,入库产品质量});
		if(!ServerUtil.isNull(pch)) {
			// The ORDER BY prefers a flow row for this pallet, then one for this lot, then any
			// other row for the model and process.
			String sql1 = "SELECT * FROM v_ModelFlowInfo WHERE Model=? AND ProcessID=?\n"
					+ "ORDER BY CASE WHEN Pallet_No=? THEN 1 WHEN LotNo=? THEN 2 ELSE 3 END";
			Map flowInfo = wmsdb.getSingleRow(sql1, new Object[]{物料ID, 入库产品质量, 托盘号, pch});
			// Thrown before the batch runs, so a missing flow leaves no cprkzl rows behind.
			if (flowInfo == null)
				throw new RuntimeException(String.format("请先定义型号 %s 的工艺流程", 物料ID));
			Integer stepNo = ServerUtil.getInt(flowInfo.get("StepNo"));
			// SET expressions see the row's values before the update, so RecipeNo2 is chosen only
			// when the stored StepNo already equals the new step and RedoTimes is at least 1.
			sqlsStore.add("UPDATE pallets SET zlbh=?,Model=?,LotNo=?,CellsCount=?,PassTime=FinishTime,tpzt='B',FlowID=?,StepNo=?,ProcessID=?,NextProcessID=?,RecipeNo=CASE WHEN StepNo=? AND RedoTimes>=1 THEN ? ELSE ? END\nWHERE tpbh=?");
			valuesStore.add(new Object[]{zlbh, 物料ID, pch, cnt, flowInfo.get("FlowID"), stepNo, 入库产品质量
					, flowInfo.get("NextProcessID"), stepNo, flowInfo.get("RecipeNo2"), flowInfo.get("RecipeNo1"), 托盘号});
		}
		wmsdb.preparedUpdate(sqlsStore, valuesStore, false);
		ServerUtil.log(wmsdb,"cprkzl","组盘入库",托盘号,new StringBuilder("指令号 ").append(zlbh).append("，库位 ").append(分配的库位号).append("，设备 ").append(托盘所在设备ID).toString());
		return zlbh;
	}

	/**
	 * Looks for an unfinished (zt!=2) cprkzl row for this pallet and product, and for the lot too
	 * when one is given. It rebuilds the instruction only if that row has a cell, otherwise
	 * returning null. The passed zlbh is replaced by the stored one.
	 */
	private Instruction 直接生成既有指令(String 托盘号,Vector records,Integer zlbh,int begin,String 存储入库指令记录的表,String 反馈指令状态的字段,String 入库产品编码,String 入库产品批号) {
		Map<String,String> 已存在指令信息;
		if(入库产品批号!=null)
			已存在指令信息=wmsdb.getSingleRow("SELECT kwbh,zlbh FROM cprkzl WHERE tpbh=? AND cpbh=? AND lpxx=? AND zt!=2", new Object[]{托盘号,入库产品编码,入库产品批号});
		else
			已存在指令信息=wmsdb.getSingleRow("SELECT kwbh,zlbh FROM cprkzl WHERE tpbh=? AND cpbh=? AND zt!=2", new Object[]{托盘号,入库产品编码});
		if (已存在指令信息 != null) {
			String kwh = 已存在指令信息.get("kwbh");
			String zlh = 已存在指令信息.get("zlbh");
			zlbh = new Integer(zlh);
			if (ServerUtil.isNull(kwh)) return null;
			String 分配的库位号=kwh;
			Instruction inst=生成托盘对应的入库作业指令(托盘号,zlbh,分配的库位号,records, 存储入库指令记录的表, 反馈指令状态的字段);
			return inst;
		}
		return null;
	}

	/**
	 * Builds a priority-2 inbound instruction. Target and footprint are set only when the cell is
	 * not the DB.NULL object, and the footprint also needs the table not to be DB.NULL. The remark
	 * comes from columns 4 and 5 of the records.
	 */
	private Instruction 生成托盘对应的入库作业指令(String 托盘号,Integer zlbh,String 分配的库位号,List records,String 存储入库指令记录的表,String 反馈指令状态的字段) {
		logWriter.debug("生成托盘对应的入库作业指令:托盘号:"+托盘号);
		System.out.println("生成托盘对应的入库作业指令:托盘号:"+托盘号);
		Instruction inst = new Instruction(zlbh.intValue());
		inst.setCarrier(托盘号);
		inst.setType("入库");
		inst.priority = 2;
		set入库指令备注信息(records,分配的库位号,4,inst);
		if (分配的库位号 != DB.NULL) {
			StockCell targetCell = new StockCell(分配的库位号);
			inst.setTo(targetCell);
			if (存储入库指令记录的表 != DB.NULL) {
				inst.setFootprint(new String[] { 反馈指令状态的字段,存储入库指令记录的表 });
			}
		}
		return inst;
	}
	/**
	 * Example: rows (7,P1,5),(7,P2,1),(8,P3,2) give "P1 数量 5 P2"; the third row stops the loop.
	 * The pallet and cell suffix is added only when the list holds exactly one row.
	 */
	private void set入库指令备注信息(List<List> records,String 分配的库位号,int begin,Instruction inst) {
		StringBuffer info = new StringBuffer();
		int cnt=records.size();
		Object lastZlh = null;
		// 只汇总与第一行同一指令号的记录
		for (int i = 0; i < cnt; i++) {
			List<String> rowData=records.get(i);
			Object zlh = rowData.get(0);
			if (lastZlh == null)
				lastZlh = zlh;
			else if (!zlh.equals(lastZlh))
				break;
			String materialID = rowData.get(begin);
			String quantity = rowData.get(begin+1);
			// Rows whose material or quantity is the DB.NULL object are skipped but do not end the
			// summary.
			if(materialID==DB.NULL||quantity==DB.NULL)continue;
			if (info.length() > 0)
				info.append(' ');
			info.append(materialID);
			if (!"1".equals(quantity))
				info.append(" 数量 ").append(quantity);
		}
		if(cnt==1){
			info.append(",托盘 ").append(inst.getCarrier());
			if (分配的库位号 != DB.NULL&&分配的库位号.length()>0)
				info.append("入").append(分配的库位号);
		}
		inst.setRemark(info.toString());
	}

	/**
	 * Rejects a pallet already recorded in stock or with an unfinished instruction, except an open
	 * qtzl type-1 instruction, which is reused. It then takes 目标设备 or an allocated cell as target.
	 * Finally it inserts or updates the qtzl row and returns a priority-203 inbound instruction.
	 */
	private Instruction 监控系统请求生成空托盘入库指令(Number 空盘数量,String deviceID,String 托盘条码,Integer height,String 起始排号,String 截止排号,String 巷道号筛选,final String 目标设备) {
		System.out.println("000000000000000");
		Map<String,String> zlxx;
		Integer zlbh=null;
		if(!ServerUtil.isNull(托盘条码)){
			String sql="SELECT kwbh,sl zsl FROM cpkcxx WHERE tpbh=?";
			Map 在库托盘信息= wmsdb.getSingleRow(sql, 托盘条码);
			if(在库托盘信息==null){
				System.out.println("AAAAAAAAAAAAAAA");
				sql="SELECT kwbh,sfsd,zsl FROM kwjbxx WHERE tpbh=? AND zsl>0";
				在库托盘信息= wmsdb.getSingleRow(sql, 托盘条码);
			}
			System.out.println("111111111");
			if (在库托盘信息!= null) {
				Object kwbh= 在库托盘信息.get("kwbh");
				Object sfsd= 在库托盘信息.get("sfsd");
				BigDecimal zsl=StringKit.bigDecimalValue(在库托盘信息.get("zsl"));
				String tip = new StringBuilder("库位 ").append(kwbh).append(" 上记录有此托盘").toString();
				// The cpkcxx query has no sfsd column, so lock wording can only come from the
				// kwjbxx fallback; "-1" means manual lock and any other value automatic.
				if(zsl.signum()>0) tip=tip+"，且库位上记录有库存";
				else if(sfsd!=null){
					if("-1".equals(sfsd)) tip=tip+"，且库位被人工锁定";
					else tip=tip+"，且库位被自动锁定";
				}
				throw new IllegalStateException(tip);
			}
			zlxx = wmsdb.getSingleRow("SELECT zlh,storeTable FROM v_zyzl WHERE tph=?", 托盘条码);
			if(zlxx!=null){
				// 仅允许沿用未完成的空托盘入库指令
				sql="SELECT czr FROM qtzl WHERE tpbh=? AND lx=1 AND zt!=2";
				// Reuse needs both that the open instruction lives in qtzl and that the pallet has
				// a type-1 qtzl row not in state 2; anything else throws.
				if(!"qtzl".equals(zlxx.get("storeTable"))||!wmsdb.hasAnyData(sql,托盘条码)) throw new IllegalStateException(new StringBuilder("存在同托盘的未完成指令").append(zlxx.get("zlh")).toString());
				zlbh=new Integer(zlxx.get("zlh"));
			}
			// Any sc_gcgzb row for the pallet in states 0, 1, 3 or 4 blocks the request, even when
			// an instruction number was reused above.
			zlxx = wmsdb.getSingleRow("SELECT zlbh FROM sc_gcgzb WHERE tpbh=? AND zt IN(0,1,3,4)", 托盘条码);
			if(zlxx!=null){
				throw new IllegalStateException(new StringBuilder("出入库跟踪表中存在同托盘的未完成指令").append(zlxx.get("zlbh")).toString());
			}
		}
		Qtzl qtzl = new Qtzl();
		qtzl.ckdm = 缺省仓库代码;
		qtzl.lx = "1";
		qtzl.tpbh = 托盘条码;
		qtzl.sl = 空盘数量.toString();
		qtzl.ykcs = "0";
		qtzl.czr = new StringBuilder("设备").append(deviceID).toString();
		if(ServerUtil.isNull(目标设备)){
			Map<String,String> 入库库位信息 = 分配空盘入库库位(deviceID, qtzl.ckdm, 起始排号, 截止排号, 巷道号筛选);
			System.out.println(new StringBuilder("请求入空盘的库位生成：").append(入库库位信息 == null ? null : 入库库位信息.get("kwbh")).toString());
			// No cell found means nothing is written and null is returned.
			if (入库库位信息 == null) return null;
			qtzl.kwbh = 入库库位信息.get("kwbh");
		}else qtzl.kwbh = 目标设备;
		System.out.println("33333333333333333333333");
		// A new number and row are created only when no reusable instruction was found; otherwise
		// just the reused row's cell is updated.
		if(zlbh==null){
			zlbh = ServerUtil.nextInstNo(wmsdb, Integer.valueOf(1));
			if (logWriter.isInfoLevel()) logWriter.info(Thread.currentThread() + "生成空托" + qtzl.tpbh + "的入库指令，指令编号 " + zlbh);

			String insertStmt = DB.prepareInsertStmt("qtzl", new String[] {"zlbh", "lx", "ckdm", "kwbh", "tpbh", "sl", "ykcs", "czr" });
			Object[] fieldsValue = { zlbh, qtzl.lx, qtzl.ckdm, qtzl.kwbh, qtzl.tpbh,qtzl.sl, Integer.valueOf(0), qtzl.czr };
			wmsdb.preparedUpdate(insertStmt, fieldsValue, false);
		}else{
			wmsdb.preparedUpdate("UPDATE qtzl SET kwbh=? WHERE zlbh=?", new Object[]{qtzl.kwbh, zlbh}, false);
		}
		System.out.println("44444444444444");
		Instruction inst = new Instruction(zlbh.intValue());
		inst.setFootprint(new String[]{"zt", "qtzl" });
		inst.setTo(new StockCell(qtzl.kwbh));
		inst.setType("入库");
		// The remark names the pallet when a barcode was given, otherwise the pallet count.
		inst.setRemark("空托盘入库," + (托盘条码 != null?"托盘号 " + 托盘条码 : "托盘数量 " + 空盘数量));
		inst.emptySalvers = 空盘数量.shortValue();
		inst.setPriority(203);
		return inst;
	}

}
