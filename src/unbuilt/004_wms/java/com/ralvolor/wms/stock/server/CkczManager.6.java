/*
 * Finds or creates warehouse instructions for pallets. It reserves instruction numbers and
 * batch-inserts qtzl rows. It also answers a device's request for a pallet's task, using the
 * pallet's pending records or else creating an empty-pallet storage or whole-pallet move task. For
 * a palletised batch it writes cprkzl rows, pallet status and flow data in one batch. Every query
 * goes through the wmsdb field, and routing spreads pallets across several offered destinations
 * using two shared per-route tables.
 */
package com.ralvolor.wms.stock.server;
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

public class CkczManager implements OperationInterface, MaintainType,SysConstant{
	  
	/**
	 * Database handle used by every query and update in the class; many calls pass a trailing
	 * boolean flag to preparedUpdate.
	 */
	private DB wmsdb;
	private final LogWriter logWriter ;
	
	public static int 排号 =10;//-2 表示01，-1表示10，,0表示00，,9表示09
	/**
	 * Starts as "10" to match 排号; checkPai re-derives it from 排号, so any change to 排号 should be
	 * followed by that call.
	 */
	public static String 排号查询条件 = String.valueOf(排号);
	
	/**
	 * Only type 1 writes anything; any other type returns null without touching the database. The
	 * n inserts go to the database in a single preparedUpdate batch, and the returned number is
	 * the one given to the first list element.
	 */
	private Integer maintainQtzl(int type, final List qtzls){
		Integer zlbh = null;
		if(type == 1){
			String insertStmt = DB.prepareInsertStmt("qtzl",
					new String[] { "zlbh", "lx", "ckdm", "kwbh", "tpbh", "sl","ykcs","czr" });
			int n = qtzls.size();
			List sqls = new ArrayList(n);
			List values = new ArrayList(n);
			try{
				// Records are handled last to first. All n numbers are reserved at once. Example:
				// with the counter at 100 and three records the reservation returns 103, the records
				// get 101, 102, 103, the last record gets 101, and 103 is returned.
				for(int i = n -1; i >= 0; i--) {
					Qtzl qtzlRec = (Qtzl) qtzls.get(i);
					String tpbh = qtzlRec.tpbh;
					// A pallet with no number skips the open-task check; otherwise any open task
					// on it aborts the whole call before anything is inserted.
					if(!ServerUtil.isNull(tpbh)) {
						Object existingZlbh = wmsdb.getSingleField("SELECT zlbh FROM v_未完成指令 WHERE tpbh=?", tpbh);
						if(existingZlbh != DB.EMPTY) {
							throw new RuntimeException(String.format("托盘 %s 已有任务 %s", tpbh, existingZlbh));
						}
					}
					qtzlRec.lx.equals("1");
					if(zlbh == null) {
						zlbh = ServerUtil.nextInstNo(wmsdb,n) - n;//指令单号
					}
					zlbh = new Integer(zlbh.intValue()+1);
					Object fieldsValue[] = new Object[] { zlbh, qtzlRec.lx, qtzlRec.ckdm, qtzlRec.kwbh, qtzlRec.tpbh, qtzlRec.sl,qtzlRec.ykcs,qtzlRec.czr };
					values.add(fieldsValue);
					sqls.add(insertStmt);
				}
				wmsdb.preparedUpdate(sqls, values,false);
				return zlbh;
			}catch(RuntimeException e){
				// Numbers are returned only if they were reserved: a duplicate found on the first
				// handled record leaves zlbh null and nothing to roll back.
				if(zlbh!=null) ServerUtil.rollbackInstNo(wmsdb,n,zlbh);
				throw e;
			}
		}
		return zlbh;
	} //maintainQtzl


	void debug(String msg) {
		System.out.println(msg);
	}
	private void deleteKcxx(Object jlh){
		// The appended sl=0 condition means a stock row that still holds a quantity is left in
		// place.
		wmsdb.preparedUpdate(DB.prepareDeleteStmt("cpkcxx","jlh")+" AND sl=0",jlh,true);
	}

	transient String 可入库位搜索语句 = null;
	transient int indexWhere;
	transient boolean 有各巷道库位平均分布要求;

	/**
	 * Ordered by zlh descending so the caller's records.get(0) is the newest instruction; the
	 * caller reads columns by position (0 zlh, 1 kw, 2 storeTable, 3 statusField, 5 rksl, 7 zlzt),
	 * so the column order must stay.
	 */
	String sql获取指定托盘号的组盘记录 = "SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck\n"+
			"FROM v_zyzl WHERE tph=? ORDER BY zlh DESC";
	String sql获取回库托盘信息 = "SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck,txm,cfwzxx,kcbz,cldm,pch\n"+
			"FROM v_库位托盘回库信息 WHERE tph=?";
	/**
	 * Column offset where item data starts in a record: begin is the item text, begin+1 the
	 * quantity, begin+5 the status, begin+7 to begin+11 the extra fields ending with the batch.
	 */
	final int begin = 4;

	String sqlWCS托盘类型 = "select TypeID,BarcodeRegex,PalletCode,Wcsgd  from PalletType  where TypeID=?";

	Instruction WCS请求确认任务(String 托盘所在设备ID,final String 托盘号, Integer 货物高度类型, Double 货物重量, final String 不安排指定这些巷道的库位, int WCS上报托盘类型)
  {
		return null;
	}

	/**
	 * With no records, one of two empty-pallet and move cases applies, or it throws. Otherwise the
	 * newest record is used. If it has no location yet, one is chosen according to its storeTable
	 * and written back, and the final instruction comes from 生成托盘对应的入库作业指令, with the record's zlzt
	 * set as producer.
	 */
	Instruction 获取指定托盘号的组盘任务(String 托盘所在设备ID,final String 托盘号, Integer 货物高度类型, Double 货物重量, final String 不安排指定这些巷道的库位, int WCS上报托盘类型)
  {
	  Vector records = wmsdb.getVDataWithPrepareStatement(sql获取指定托盘号的组盘记录,托盘号);
	  int cnt = records.size();
		if(cnt==0){//无组盘记录
			if(is叠盘机入库口(托盘所在设备ID)){//叠盘机入库口，空托入库
				String kwbh = getTpRkkw(托盘号,货物高度类型,托盘所在设备ID).toString();
				if(ServerUtil.isNull(kwbh)) throw new RuntimeException("未找到空托可入库位");
				String insertStmt = DB.prepareInsertStmt("qtzl",
						new String[] { "zlbh", "lx", "ckdm", "kwbh", "tpbh", "sl","ykcs","czr" });
				List sqls = new ArrayList();
				List values = new ArrayList();
				int zlbh = ServerUtil.nextInstNo(wmsdb,1);
				// Values follow the insert column order (zlbh, lx, ckdm, kwbh, tpbh, sl, ykcs,
				// czr), so the device ID is stored as czr and the quantity as 1.
				Object fieldsValue[] = new Object[] { zlbh, "1", "LTCK", kwbh, 托盘号, 1, 0, 托盘所在设备ID};
				values.add(fieldsValue);
				sqls.add(insertStmt);
				wmsdb.preparedUpdate(sqls, values,false);

				Instruction inst = new Instruction();
				inst.setType("入库");
                inst.setNo(zlbh);
                inst.setFootprint(new String[]{"zt", "qtzl"});
                inst.setTo(new StockCell(kwbh));
                inst.setCarrier(托盘号);
                inst.emptySalvers = Short.parseShort("1");

			  return inst;
			}
			if(wmsdb.hasAnyData("SELECT 2 FROM moveInst WHERE tpbh=? AND status= '0'", 托盘号)) {//整盘出库
			    Map map =
                wmsdb.getSingleRow(
                    "select * from moveInst where tpbh=? AND status= '0'  ",
                    new Object[]{托盘号});
          Instruction inst = new Instruction();
			    // A device not in this list leaves gotoDevice empty, and that empty value is still
			    // written to moveInst and the instruction.
			    String gotoDevice = "";
			    if("L1035".equals(托盘所在设备ID)){
            gotoDevice = "L2008";
          } else if("L1004".equals(托盘所在设备ID)) {
            gotoDevice = "L2008";
          }else if("L1006".equals(托盘所在设备ID)) {
            gotoDevice = "L2014";
          }else if("L1009".equals(托盘所在设备ID)) {
            gotoDevice = "L2020";
          }else if("L1011".equals(托盘所在设备ID)) {
            gotoDevice = "L2032";
          }
          inst.setType("整盘出库");
          int zlbh=Integer.parseInt(map.get("zlbh").toString());
          inst.setNo(zlbh);
          inst.setFootprint(new String[]{"zt", "moveInst"});

          inst.setProducer(托盘所在设备ID);
          inst.setCarrier(托盘号);
          inst.setGotoDevice(gotoDevice);
          inst.setRemark("move");
			    // The instruction number comes from the existing moveInst row; only weight and the
			    // start and next devices are updated on it.
			    wmsdb.preparedUpdate(
                "UPDATE moveInst  SET weight=?,start_device_code=?,next_device_code=?  WHERE zlbh=? ",
                new Object[]{货物重量, 托盘所在设备ID, gotoDevice, zlbh}
          ,false);
          return inst;
			}
			throw new RuntimeException("托盘 "+托盘号+" 无组盘记录");
		}
		Vector rec = (Vector) records.get(0);
		Integer zlbh = new Integer(ServerUtil.getInt(rec.get(0)));
		String 分配的库位号 = (String) rec.get(1);
		String 入库产品质量 = (String) rec.get(7);
		String ykcs="0";

		String 存储入库指令记录的表 = ((String) rec.get(2)).toLowerCase();
		String 反馈指令状态的字段 = (String) rec.get(3);

		// An identity check against DB.NULL decides whether a location still has to be chosen.
		if(分配的库位号==DB.NULL) {//需新找库位的
			boolean rkzl = 存储入库指令记录的表.equals("cprkzl");
			boolean zkzl = !rkzl && 存储入库指令记录的表.equals("cpzkzl");
			// At most one of the three flags can be true; the table name was lowercased first, so
			// case differences in storeTable don't matter.
			boolean qckc = !(rkzl |zkzl) && 存储入库指令记录的表.equals("ck_qckc");
			if(!(rkzl |zkzl|qckc)) {
				// Only a qtzl record with a positive number is handled here, with the empty-pallet
				// count taken from column 5; every other table throws.
				if(zlbh.intValue()>0&&"qtzl".equals(存储入库指令记录的表)) {//空托入库
					String kwbh = getTpRkkw(托盘号,货物高度类型,托盘所在设备ID);
			        if(ServerUtil.isNull(kwbh)) throw new RuntimeException("未能分配空托可入库位");
					Instruction inst = new Instruction(zlbh.intValue());
				      inst.setType("入库");
				      inst.setFootprint(new String[]{"zt", "qtzl"});
				      inst.setTo(new StockCell(kwbh));
				      inst.setCarrier(托盘号);
				      inst.emptySalvers = Short.parseShort((String) rec.get(5));
				      return inst;
				}
				throw new UnsupportedOperationException("托盘 "+托盘号+" 对应的入库作业指令需手工指定库位");
			}
			if(rkzl) {
			  // A non-positive number skips assignment, so DB.NULL is passed on as the location.
			  if(zlbh.intValue()>0) {

        分配的库位号 = getRkkw(托盘号, 货物高度类型,托盘所在设备ID);

			      // The zt!=2 guard leaves rows in state 2 untouched; ykcs is always written as
			      // "0" from this method.
			      String sql = "UPDATE cprkzl SET kwbh=?,ykcs=?,wpgd=?,maoz=?,tpcrk=? WHERE zlbh=? AND zt!=2";
			      wmsdb.preparedUpdate(sql,new Object[] {分配的库位号,ykcs,货物高度类型,货物重量,托盘所在设备ID,zlbh},true);
			    }
			}else if(zkzl) {
				分配的库位号 = getRkkw(托盘号, 货物高度类型,托盘所在设备ID);
				wmsdb.preparedUpdate(
						"UPDATE cpzkzl SET zrkw=?,zrkwkc=? WHERE zlbh=? AND zt!=2",
						new Object[] { 分配的库位号,ykcs,zlbh},true);
			}
			else if(qckc) {
				分配的库位号 = getRkkw(托盘号, 货物高度类型,托盘所在设备ID);
				wmsdb.preparedUpdate("UPDATE ck_qckc SET kwbh=? WHERE zlbh=? AND zt!=2",
											new Object[]{分配的库位号,zlbh},true);
			}
		}//需新找库位的
		Instruction inst = 生成托盘对应的入库作业指令(托盘号,zlbh,分配的库位号,records,存储入库指令记录的表,反馈指令状态的字段);
	  if(inst != null) {
		  inst.setProducer(入库产品质量);
		}

		return inst;
  }//获取指定托盘号的组盘任务


  private boolean is叠盘机入库口(String 托盘所在设备ID) {
    // True only for these two device IDs; every other device, including null, gives false.
    if("GS2417".equals(托盘所在设备ID)||"GS2432".equals(托盘所在设备ID))
      return true;
    return false;
  }

	/**
	 * Both maps are filled together by 生成托盘搬运指令, keyed by "from>to"; Hashtable synchronises each
	 * single call but not the read-then-put sequence.
	 */
	private Map<String, List<String>> 分流托盘列表 = new Hashtable();//分流方向 -> 分到该方向的托盘号
    private Map<String, String> 托盘分流方向=new Hashtable();//托盘号 -> 分流方向

	private Instruction 生成托盘搬运指令(String from, String 托盘号, String 不安排指定这些巷道的库位,String lineStart,String lineEnd,
			String dest) {//处理WCS提供的多路dest
		if(!ServerUtil.isNull(dest)) {
			Instruction inst = new Instruction();
			inst.setType("搬运");
			inst.setFrom(new StockCell(from));
			inst.setCarrier(托盘号);
			// Set before dest is narrowed, so the goto device keeps the full multi-way string
			// while the target cell gets the chosen one.
			inst.setGotoDevice(dest);//提示目地巷道
			String[] dests = ServerUtil.分隔符匹配.split(dest);
			if(dests.length>1) {
				List<String> 选定的托盘号列表 = null;
				String 选定key = null;
				// Picks the route with the fewest pallets seen so far, and a route never used is
				// picked at once. Example: from A with dests B and C, if A>B holds 3 pallets and
				// A>C holds 1, C is chosen. If A>C was never used, it gets a new list and the loop
				// stops.
				for(String to:dests) {
					String key = from+">"+to;
					List<String> 托盘号列表 = 分流托盘列表.get(key);
					if(托盘号列表!=null) {
						if(选定的托盘号列表==null||托盘号列表.size()<选定的托盘号列表.size()) {
							选定的托盘号列表=托盘号列表;
							选定key=key;
							dest=to;
						}
					}else {
						托盘号列表=new ArrayList<>();
				        选定的托盘号列表=托盘号列表;
				        选定key=key;
				        dest=to;
				        分流托盘列表.put(选定key, 托盘号列表);
				        break;
					}
				}//目地
				选定的托盘号列表.add(托盘号);
				托盘分流方向.put(托盘号,选定key);//dest带逗号，而选定的dest已经单独分隔
	        }//multiway
			inst.setTo(new StockCell(dest));
			return inst;
		}//WCS提供目地
		// With no destination, the request is handed to 监控系统请求生成空托盘入库指令 and the caller gets null.
		监控系统请求生成空托盘入库指令(1,from,托盘号,1,lineStart,lineEnd,null,dest);//无目地时生成空托盘入库指令
		return null;
	}//生成托盘搬运指令


	private boolean check分配库位有效(String 分配的库位号, String 起始排号,String 截止排号) {
			// With no end row, 起始排号 is read as a comma list for an IN filter. Example: "3,5" gives
			// "pai IN(?,?)" with params [kwbh, "3", "5"]. An empty start gives "1=1", so only
			// location and sfyx are checked.
			if(ServerUtil.isNull(截止排号)) {
				String[] 排列表 = ServerUtil.isNull(起始排号) ? new String[0] : 起始排号.split(",", -1);
				StringBuilder 排筛选 = new StringBuilder(排列表.length == 0 ? "1=1" : "pai IN(");
				Object[] params = new Object[1 + 排列表.length];
				params[0] = 分配的库位号;
				for(int i = 0; i < 排列表.length; i++) {
					if(i > 0) 排筛选.append(',');
					排筛选.append('?');
					params[i + 1] = 排列表[i];
				}
				if(排列表.length > 0) 排筛选.append(')');
				return wmsdb.hasAnyData("SELECT 2 FROM kwjbxx WHERE kwbh=? AND sfyx=1 AND "+排筛选, params);
			}
			return wmsdb.hasAnyData( "SELECT 2 FROM kwjbxx WHERE kwbh=? AND pai BETWEEN ? AND ? AND sfyx=1", new Object[] { 分配的库位号, 起始排号, 截止排号 });
	}//check分配库位有效


	private boolean 安排的是深货位且空浅货位个数不足(String 入库仓库,Map<String,String> 可入库库位信息) {
		// No wckw value means it is not a deep slot, so the answer is false without a query.
		if(ServerUtil.isNull(可入库库位信息.get("wckw"))) return false;
    String sql = "SELECT COUNT(*) FROM kwjbxx\n" +
        "WHERE zsl=0 AND 托盘个数=0 AND sfsd=0 AND sfyx=1 AND xnkw=0 AND nckw IS NOT NULL\n" +
        "AND hdh=? AND ckmc=?";
			  int gs = ServerUtil.getInt(wmsdb.getSingleField(sql,new Object[] { 可入库库位信息.get("hdh"),入库仓库 }));
			  // Fewer than two free, unlocked, valid, non-virtual slots with an nckw in the same
			  // hdh and warehouse, for example a count of 1, gives true.
			  if(gs<2)  return true;
			  return false;
	}//安排的是深货位且空浅货位个数不足

	private Integer 生成组盘入库指令记录(List records,String 入库仓库,String 托盘号, String 托盘所在设备ID,String 入库产品质量, String ERP_ROW_ID,String 分配的库位号, String ykcs) {
		String 物料ID = null;
		BigDecimal 入库总数 = null;
		int cnt = records.size();
		List sqlsStore = new ArrayList(cnt);
		List valuesStore = new ArrayList(cnt);
		// jlh is computed in SQL as the current maximum plus one, or 1 on an empty table.
		String insertSql = "INSERT INTO cprkzl(jlh,ckmc,tpbh,tpcrk,kwbh,ykcs,zlbh,cpbh,lpxx,sl,bzl,zlzt,ERP_ROW_ID,gydw,zt,txm,cfwzxx,kcbz,cldm,pch)\n"
			+"SELECT ISNULL(MAX(jlh) + 1, 1),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? FROM cprkzl";
		// One instruction number is shared by every row inserted for this pallet.
		Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
		String pch = null;
		if(logWriter.isInfoLevel()) logWriter.info(String.format("生成托盘 %s 的组盘记录，指令编号 %d", 托盘号, zlbh));

		Map 各产品原包装量 = new HashMap();//减少查询数据库

		for(int i = cnt -1; i >= 0; i--) {
			List<String> rec = (List)records.get(i);
			String 入库物资 = rec.get(begin);
			BigDecimal 入库数量 = StringKit.bigDecimalValue(rec.get(begin+1));
			Integer 指令状态 = new Integer(rec.get(begin+5));
			入库总数 = 入库总数 == null ? 入库数量 : 入库总数.add(入库数量);

			// Example: "M.B.S" gives material M, batch B and supplier S; "M.B" gives M and B. No
			// dot, or a dot at position 0, keeps the whole text as material.
			int 编码和批号分隔符位置 = 入库物资.indexOf('.');
			String 供应商ID = null, 批号 = null;
			if(编码和批号分隔符位置 >0){
				int 批号和供应商代码分隔符位置 = 入库物资.indexOf('.', 编码和批号分隔符位置+1);
				if(批号和供应商代码分隔符位置>0) {
					供应商ID = 入库物资.substring(1+批号和供应商代码分隔符位置);
					批号 = 入库物资.substring(1+编码和批号分隔符位置, 批号和供应商代码分隔符位置);
				} else {
					批号 = 入库物资.substring(1+编码和批号分隔符位置);
				}
				物料ID = 入库物资.substring(0, 编码和批号分隔符位置);
			} else {
				物料ID = 入库物资;
			}
			// Caches jzl per material, so repeated materials cost one query; a material whose
			// lookup returns null is queried again.
			Object 原包装量 = 各产品原包装量.get(物料ID);
			if(原包装量 == null){
				原包装量 = wmsdb.getSingleField("SELECT jzl FROM cpxx WHERE cpbh=?", 物料ID);
				各产品原包装量.put(物料ID, 原包装量);
			}
			// Overwritten on each pass, so after the loop pch holds the value from record 0, the
			// last one handled.
			pch = rec.get(begin+11);
			sqlsStore.add(insertSql);
			valuesStore.add(new Object[]{入库仓库, 托盘号, 托盘所在设备ID, 分配的库位号, ykcs,zlbh,
					物料ID, 批号, 入库数量, 原包装量, 入库产品质量, ERP_ROW_ID, 供应商ID,指令状态,rec.get(begin+7),rec.get(begin+8),rec.get(begin+9),rec.get(begin+10),pch});
		}
		// Only rows whose dczt differs are touched; in an SQL UPDATE the right side reads
		// pre-update values, so zjdczt keeps the previous dczt.
		sqlsStore.add(" UPDATE sc_cells SET dczt=?,zjdczt=dczt WHERE tpbh=? AND isBinding='Y' AND (dczt IS NULL OR dczt!=?)");
		valuesStore.add(new Object[]{入库产品质量,托盘号,入库产品质量});
		if(!ServerUtil.isNull(pch)){
			// Orders candidates so a row for this exact pallet sorts first, then one for the lot,
			// then any other.
			String sql1 = "SELECT * FROM v_ModelFlowInfo WHERE Model=? AND ProcessID=?\n" +
					"ORDER BY CASE WHEN Pallet_No=? THEN 1 WHEN LotNo=? THEN 2 ELSE 3 END";
			Map flowInfo = wmsdb.getSingleRow(sql1,new Object[] {物料ID,入库产品质量,托盘号,pch});
			// Throwing here happens before the batch runs, so no cprkzl, sc_cells or pallets rows
			// are written.
			if(flowInfo == null) throw new RuntimeException(String.format("请先定义型号 %s 的工艺流程", 物料ID));
			Integer stepNo = ServerUtil.getInt(flowInfo.get("StepNo"));
			// RecipeNo2 applies when the pallet's current StepNo equals the flow step and
			// RedoTimes is at least 1, otherwise RecipeNo1; CellsCount is the record count.
			sqlsStore.add("UPDATE pallets SET zlbh=?,Model=?,LotNo=?,CellsCount=?,PassTime=FinishTime,tpzt='B',FlowID=?,StepNo=?,ProcessID=?,NextProcessID=?,RecipeNo=CASE WHEN StepNo=? AND RedoTimes>=1 THEN ? ELSE ? END\nWHERE tpbh=?");
			valuesStore.add(new Object[]{zlbh,物料ID,pch,cnt,flowInfo.get("FlowID"), stepNo, 入库产品质量,flowInfo.get("NextProcessID"), stepNo,flowInfo.get("RecipeNo2"), flowInfo.get("RecipeNo1"), 托盘号});
		}
		wmsdb.preparedUpdate(sqlsStore, valuesStore,false);
		ServerUtil.log(wmsdb, "cprkzl", "组盘入库", 托盘号, "指令号 " + zlbh + "，库位 " + 分配的库位号 + "，设备 " + 托盘所在设备ID);

	  return zlbh;

	}//生成组盘入库指令记录

	transient private String lastPalletNo;


	/**
	 * Finds an unfinished cprkzl row for this pallet and product, also matching batch when one is
	 * given. An instruction is built only when that row already has a location, using the row's
	 * number; otherwise it returns null.
	 */
	private Instruction 直接生成既有指令(String 托盘号, Vector records, Integer zlbh, int begin, String 存储入库指令记录的表,String 反馈指令状态的字段, String 入库产品编码, String 入库产品批号){
		Map<String,String> 已存在指令信息;
		if(入库产品批号!=null) 已存在指令信息= wmsdb.getSingleRow("SELECT kwbh,zlbh FROM cprkzl WHERE tpbh=? AND cpbh=? AND lpxx=? AND zt!=2", new Object[]{托盘号,入库产品编码,入库产品批号});
		else 已存在指令信息= wmsdb.getSingleRow("SELECT kwbh,zlbh FROM cprkzl WHERE tpbh=? AND cpbh=? AND zt!=2", new Object[]{托盘号,入库产品编码});
		if(已存在指令信息!=null) {
			String kwh = 已存在指令信息.get("kwbh");
			String zlh = 已存在指令信息.get("zlbh");
			zlbh =new Integer(zlh);
			if(!ServerUtil.isNull(kwh)){//已分配库位
				String 分配的库位号 = kwh;
				Instruction inst = 生成托盘对应的入库作业指令(托盘号,zlbh,分配的库位号,records,存储入库指令记录的表,反馈指令状态的字段);
				return inst;
			}
		}
		return null;
	}//直接生成既有指令

	//规范排号，并同步排号查询条件
	private static void checkPai() {
		// Special values are rewritten so 排号 stays a usable row: 0 becomes 9 with "00", -1 becomes
		// 10 and -2 becomes 1 with "01". Values outside -2 to 10 leave both fields unchanged.
		if(排号==0) {
			排号查询条件="00";
			排号=9;
		}
		else if(排号==1) {
			排号查询条件="01";
		}
		else if(排号==3) {
			排号查询条件="03";
		}
		else if(排号==5) {
			排号查询条件="05";
		}
		else if(排号==7) {
			排号查询条件="07";
		}
		else if(排号==9) {
			排号查询条件="09";
		}
		else if(排号==-1) {
			排号查询条件="10";
			排号=10;
		}
		else if(排号==2) {
			排号查询条件="02";
		}
		else if(排号==4) {
			排号查询条件="04";
		}
		else if(排号==6) {
			排号查询条件="06";
		}
		else if(排号==8) {
			排号查询条件="08";
		}
		else if(排号==10) {
			排号查询条件="10";
		}
		else if(排号==-2) {
			排号查询条件="01";
			排号=1;
		}
	}

}
