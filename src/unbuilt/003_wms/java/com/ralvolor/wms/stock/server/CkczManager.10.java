/*
 * Chooses storage slots for empty pallets and turns warehouse-control errors into re-routed tasks,
 * all through the shared static wmsdb handle. 分配空盘入库库位 takes a stored SQL text, inserts row and
 * aisle filters before its ORDER BY and binds the parameters in placeholder order. 监控系统请求生成空托盘出库指令
 * reuses a device's open qtzl task or picks a slot from v_kctp, then returns an 整盘出库 instruction
 * whose footprint names the qtzl table. The two error handlers read the task table from
 * footprint[1], mark the task zt=3, find a new slot in the same aisle through getNewKwbh and write
 * it back. getEmptyPalletCkkw cycles the static hdh across aisles under the class lock.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CkczManager implements OperationInterface, MaintainType, SysConstant{

	/**
	 * Every method reads this handle, so it must be set before any call or they fail with a
	 * NullPointerException.
	 */
	private static DB wmsdb;

	private static LogWriter logWriter;

	/**
	 * Aisle counter shared by all getEmptyPalletCkkw calls; it is incremented before each probe,
	 * so the next call starts one aisle past the last one tried.
	 */
	public static int hdh = 1;

	//分配空盘入库库位
		private static Map 分配空盘入库库位(String deviceID, Object ckdm, String 起始排号, String 截止排号, String 巷道号筛选) {
			// The base query is stored text keyed by ID; if no row exists, stmt is null and
			// lastIndexOf throws.
			String stmt = (String) wmsdb.getSingleField(
					"SELECT SQL_string FROM sys_SQL_statements WHERE ID=?",
					"可入空托盘库位的提取语句");
			List<Object> 筛选参数 = new ArrayList<Object>();
			// With no end row, a start row is read as a comma list bound through 筛选参数, for example
			// "3, 5" gives "wmspai IN(?,?)" with "3" and "5". With an end row, BETWEEN is used and
			// both bounds go into args. With neither, "1=1" keeps the AND valid.
			String 排筛选 = ServerUtil.isNull(截止排号)?
					ServerUtil.isNull(起始排号)? "1=1" :
					"wmspai IN("+占位符(起始排号, 筛选参数)+")"
					 :"wmspai BETWEEN ?  AND ?";
			if(!ServerUtil.isNull(巷道号筛选))
				排筛选 += " AND hdh IN("+占位符(巷道号筛选, 筛选参数)+")";
			int sep=stmt.lastIndexOf("ORDER BY");	//排筛选条件插在ORDER BY之前
			String stmt2;
			// substring(0,sep-1) drops the character before ORDER BY and the second part restores
			// it, so "...x=? ORDER BY ceng" becomes "...x=? AND 1=1 ORDER BY ceng". An ORDER BY at
			// index 0 counts as absent.
			if(sep>0)
				stmt2=stmt.substring(0,sep-1)+" AND "+排筛选+stmt.substring(sep-1);
			else
				stmt2=stmt+" AND "+排筛选;
			Object[] args;
			// ckdm is bound only when the stored text itself has a '?' after position 0; the
			// filter '?'s added above are not counted because stmt, not stmt2, is tested.
			if(ServerUtil.isNull(截止排号)){
				if(stmt.indexOf('?')>0)
					args=new Object[]{ckdm};
				else
					args=null;
			}else if(stmt.indexOf('?')>0)
				args=new Object[]{ckdm, 起始排号, 截止排号};
			else
				args=new Object[]{起始排号, 截止排号};
			// Filter values go after ckdm and the BETWEEN bounds, matching the order in which
			// their placeholders appear in stmt2.
			if(!筛选参数.isEmpty()){
				List<Object> 全部参数 = new ArrayList<Object>();
				if(args!=null)
					全部参数.addAll(Arrays.asList(args));
				全部参数.addAll(筛选参数);
				args=全部参数.toArray();
			}
			// The default order is added only when the stored text had no ORDER BY, so it follows
			// the added filters.
			if(sep<=0)
				stmt2+=" order by  ceng,nckw  asc";
			System.out.println("stmt2:" + stmt2);
			System.out.println("args:" + args);
			return wmsdb.getSingleRow(stmt2, args);
		}

		/**
		 * Adds one '?' per comma-separated item and appends the trimmed item to 参数, so text and
		 * values stay aligned: "1, 2" gives "?,?" plus "1","2". An empty string still yields one
		 * '?' bound to "".
		 */
		private static String 占位符(String 列表, List<Object> 参数) {
			String[] 项 = 列表.split(",");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 项.length; i++) {
				if (i > 0)
					sb.append(',');
				sb.append('?');
				参数.add(项[i].trim());
			}
			return sb.toString();
		}
		/**
		 * 监控系统请求生成空托盘出库指令
		 */
		private Instruction 监控系统请求生成空托盘出库指令(String kwsx, int 空盘数, String deviceID, boolean 强制生成新任务) {
			// The distance ordering comes from a stored statement; when none is configured, slots
			// are ordered by total count descending, then column, level and aisle.
			String orderByClauseForDistance = ServerUtil.getSpecifiedStatement(wmsdb, "空盘出库库位排序", null);
			if(ServerUtil.isNull(orderByClauseForDistance))
				orderByClauseForDistance = "zsl DESC,lie,ceng,hdh";//排序
			Integer zlbh = null;
			Map<String, String> kwxx=null;
			String czr = "设备"+deviceID;
			// Open tasks are matched by operator "设备"+deviceID, type 0 and zt 0 or 1, on a slot
			// that still holds pallets and is unlocked or locked by that same task.
			if(!强制生成新任务){
				//此设备有未确认的已分配任务时，继续执行原任务
				String sql = "SELECT a.ckdm,a.zlbh,a.kwbh,a.sl,a.tpbh FROM qtzl a, kwjbxx b\n"
					+ "WHERE a.kwbh=b.kwbh AND b.sfsd IN(a.zlbh,0) AND b.sfwzzl='T'\n"
					+ " AND a.lx=0 AND a.czr=? AND a.zt IN(0,1) AND b.托盘个数>0";
				List<Object> 参数 = new ArrayList<Object>();
				参数.add(czr);
				if(!ServerUtil.isNull(kwsx))
					sql += " AND b.hdh IN("+占位符(kwsx, 参数)+")";
				kwxx = wmsdb.getSingleRow(sql, 参数.toArray());
			}
			if(kwxx==null){
				//查找可出的空托盘库位,再排序
				String sql = "SELECT ckdm,kwbh,sl,tpbh FROM v_kctp WHERE zsl<="+空盘数;
				List<Object> 参数 = new ArrayList<Object>();
				if(!ServerUtil.isNull(kwsx))
					sql += " AND hdh IN(" + 占位符(kwsx, 参数) + ")";
				sql += "\nORDER BY "+ orderByClauseForDistance;
				kwxx = wmsdb.getSingleRow(sql, 参数.isEmpty() ? null : 参数.toArray());
			}else
				zlbh = new Integer(kwxx.get("zlbh"));
			if(kwxx==null)
				return null;

			//生成取托盘指令
			Qtzl qtzl = new Qtzl();
			qtzl.lx = "0";
			qtzl.ckdm = kwxx.get("ckdm");
			qtzl.kwbh = kwxx.get("kwbh");
			qtzl.sl = kwxx.get("sl");
			qtzl.ykcs = qtzl.sl;
			qtzl.tpbh = kwxx.get("tpbh");
			// Only a fresh task gets an operator and a qtzl row; maintainQtzl's result becomes the
			// instruction number.
			if(zlbh==null){
				qtzl.czr = czr;
				List qtzls = new ArrayList(1);
				qtzls.add(qtzl);
				zlbh = maintainQtzl(1, qtzls);
			}
			//生成WCS指令
			Instruction inst = new Instruction(zlbh.intValue());
			// Index 1 of the footprint is the table name that the error handlers below switch on.
			inst.setFootprint(new String[]{"zt", "qtzl"});
			inst.setFrom(new StockCell(qtzl.kwbh));
			inst.setCarrier(qtzl.tpbh);
			inst.setType("整盘出库");
			// sl must be numeric text that fits in a short, or parseShort throws after the task
			// row may already exist.
			inst.emptySalvers = Short.parseShort(qtzl.sl);

			return inst;
		}

	/**
	 * （发送给WCS的）满入任务处理
	 * @param errorInst
	 */
	
	private String 满入任务处理(Instruction errorInst) {
		System.out.println("WCS请求处理满入指令:" + errorInst);
		// The footprint must be a String[] with at least two entries, because index 1 is read
		// next.
		for (int i = 0; i < ((String[])errorInst.getFootprint()).length; i++) {
			String[] footPrint=(String[])errorInst.getFootprint();
			System.out.println("处理满入获取getFootprint()方法值"+footPrint[i]);
		}
		String table=((String[])errorInst.getFootprint())[1];
		String 满入库位号 = errorInst.getTo().getKwbh();
		// Setting the reported slot to one pallet makes the 托盘个数<>0 subquery in getNewKwbh exclude
		// it from the new search.
		wmsdb.preparedUpdate("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh=? AND 托盘个数=0", 满入库位号, false);
		int zlbh=errorInst.getNo();
		// Each branch marks the task zt=3, picks a slot and then stores it with zt=1. Rows already
		// at zt=2 are never changed. Any other table returns null after the slot update.
		if(table.equals("cprkzl"))
		{
			wmsdb.preparedUpdate("UPDATE cprkzl SET zt=3 WHERE zlbh=? AND zt<>2", zlbh, true);
			String kwbh=getNewKwbh(errorInst.getNo(), 满入库位号,errorInst.getProducer());
			wmsdb.preparedUpdate("UPDATE cprkzl SET kwbh=?,zt=1 WHERE zlbh=? AND zt<>2", new Object[]{kwbh ,zlbh}, true);
			return kwbh;
		}else if(table.equals("qtzl"))
		{
		wmsdb.preparedUpdate("UPDATE qtzl SET zt=3 WHERE zlbh=? AND zt<>2", zlbh, true);
		String kwbh=getNewKwbh(errorInst.getNo(), 满入库位号,errorInst.getProducer());
		wmsdb.preparedUpdate("UPDATE qtzl SET kwbh=?,zt=1 WHERE zlbh=? AND zt<>2", new Object[]{kwbh ,zlbh}, true);
		return kwbh;
		}else if(table.equals("cpzkzl"))
		{
			wmsdb.preparedUpdate("UPDATE cpzkzl SET zt=3 WHERE zlbh=? AND zt<>2", zlbh, true);
			String kwbh=getNewKwbh(errorInst.getNo(), 满入库位号,errorInst.getProducer());
			wmsdb.preparedUpdate("UPDATE cpzkzl SET zrkw=?,zt=1 WHERE zlbh=? AND zt<>2", new Object[]{kwbh, zlbh}, true);
			return kwbh;
		}
			return null;
	}
	
	
	/**
	 * Always returns a slot or throws, so it never returns null. The first query tries candidates
	 * with a.nckw null, the second those with a.wckw null. Both stay in the reference slot's aisle
	 * and bind hdh first and then the reference slot, which the not in (?) clause excludes.
	 */
	private String getNewKwbh(Integer zlbh, String 参考库位, String 托盘所在设备ID) {
		String sql="SELECT ckmc,hdh,kfwpgd FROM kwjbxx WHERE kwbh=?";
		Map<String,String> kwxx=wmsdb.getSingleRow(sql, 参考库位);
		if(kwxx==null)
			throw new RuntimeException(String.format("不存在的库位 %s", 参考库位));
		String hdh=kwxx.get("hdh");
		sql="SELECT MIN(pai)a,MAX(pai)b FROM kwjbxx WHERE hdh=?";
		wmsdb.getSingleRow(sql, new Object[]{hdh});
		//托盘入库分配库位

		String fetchBinSql1 = "select TOP 1 a.kwbh from kwjbxx a left join kwjbxx b  on a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 AND a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%')  and a.lie >1 and a.nckw is null  and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0 or suolx <> 0 or 托盘个数<>0)  and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH   from kwjbxx where  sfsd <> 0 and pai not in ('L20','L21') and kwbh is not Null) and a.kwbh not in (?)where a.kwbh = b.kwbh  ";
		String fetchBinSql2 = "select TOP 1 a.kwbh from kwjbxx a left join kwjbxx b  on a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0  AND a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%')  and a.lie >1 and a.wckw is null  and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0 or suolx <> 0 or 托盘个数<>0)  and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH   from kwjbxx where  sfsd <> 0 and pai not in ('L20','L21') and kwbh is not Null) and a.kwbh not in (?)where a.kwbh = b.kwbh  ";

			Map<String, String> 可入库库位信息 = wmsdb.getSingleRow(fetchBinSql1.toString(), new Object[]{hdh, 参考库位});
			if (可入库库位信息 == null) 
				可入库库位信息 = wmsdb.getSingleRow(fetchBinSql2.toString(), new Object[]{hdh, 参考库位});
			if(可入库库位信息==null)
				throw new RuntimeException(String.format("未能重新分配满入库位"));
			logWriter.debug("指令编号"+zlbh+",库位编号"+参考库位+"满入，重新分配库位:"+可入库库位信息.get("kwbh"));
			return 可入库库位信息.get("kwbh");
	}
	
	
	
	
	/**
	 * Same search as the three-argument form, then writes the chosen slot into the task row of the
	 * named table without any zt filter. For cpzkzl it writes zrkw instead of kwbh; an unknown
	 * table writes nothing.
	 */
	private String getNewKwbh(Integer zlbh, String 参考库位, String 托盘所在设备ID, String table) {
		String sql="SELECT ckmc,hdh,kfwpgd FROM kwjbxx WHERE kwbh=?";
		Map<String,String> kwxx=wmsdb.getSingleRow(sql, 参考库位);
		if(kwxx==null)
			throw new RuntimeException(String.format("不存在的库位 %s", 参考库位));
		String hdh=kwxx.get("hdh");		
		sql = "SELECT MIN(pai)a,MAX(pai)b FROM kwjbxx WHERE hdh=?";
		wmsdb.getSingleRow(sql, new Object[]{hdh});
		//托盘入库分配库位

		String fetchBinSql1 = "select TOP 1 a.kwbh from kwjbxx a left join kwjbxx b  on a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 AND a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%')  and a.lie >1 and a.nckw is null  and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0 or suolx <> 0 or 托盘个数<>0)  and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH   from kwjbxx where  sfsd <> 0 and pai not in ('L20','L21') and kwbh is not Null) and a.kwbh not in (?)where a.kwbh = b.kwbh  ";
		String fetchBinSql2 = "select TOP 1 a.kwbh from kwjbxx a left join kwjbxx b  on a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0  AND a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%')  and a.lie >1 and a.wckw is null  and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0 or suolx <> 0 or 托盘个数<>0)  and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH   from kwjbxx where  sfsd <> 0 and pai not in ('L20','L21') and kwbh is not Null) and a.kwbh not in (?)where a.kwbh = b.kwbh  ";

			Map<String, String> 可入库库位信息 = wmsdb.getSingleRow(fetchBinSql1.toString(), new Object[]{hdh, 参考库位});
			if (可入库库位信息 == null) 
				可入库库位信息 = wmsdb.getSingleRow(fetchBinSql2.toString(), new Object[]{hdh, 参考库位});
			if(可入库库位信息==null)
				throw new RuntimeException(String.format("未能重新分配满入库位"));
			logWriter.debug("指令编号"+zlbh+",库位编号"+参考库位+"满入，重新分配库位:"+可入库库位信息.get("kwbh"));
			if ("cprkzl".equals(table)){
				wmsdb.preparedUpdate("UPDATE cprkzl SET kwbh=? WHERE zlbh=?", new Object[]{可入库库位信息.get("kwbh"), zlbh}, false);
			}
			if ("qtzl".equals(table))
			wmsdb.preparedUpdate("UPDATE qtzl SET kwbh=? WHERE zlbh=?", new Object[]{可入库库位信息.get("kwbh"), zlbh}, false);
			if ("cpzkzl".equals(table)){
			wmsdb.preparedUpdate("UPDATE cpzkzl SET zrkw=? WHERE zlbh=?", new Object[]{可入库库位信息.get("kwbh"), zlbh}, false);
		}
			return 可入库库位信息.get("kwbh");
	}
	
	private String 放货时浅货位有货任务处理(Instruction errorInst) {
		System.out.println("放货时浅货位有货任务处理");

		String[] footPrint=(String[])errorInst.getFootprint();
		String table=footPrint[1];
		String 托盘所在设备ID= null;
		String 满入库位号 = errorInst.getTo().getKwbh();
		int zlbh=errorInst.getNo();
		// The table name from the footprint is concatenated into the SQL, and zlbh values of 0 or
		// less skip the zt=3 mark.
		if(zlbh > 0) wmsdb.preparedUpdate("UPDATE " + table + " SET zt=3 WHERE zlbh=? AND zt<>2", zlbh, false);
		if(table.equals("cprkzl"))
		{
			System.out.println("放货时浅货位有货任务处理:cprkzl");
			return getNewKwbh(errorInst.getNo(), 满入库位号,托盘所在设备ID,table);
		}else if(table.equals("qtzl"))
		{
			String kwbh=getNewKwbh(errorInst.getNo(), 满入库位号,托盘所在设备ID,table);
			System.out.println("放货时浅货位有货任务处理:qtzl" + kwbh);
			wmsdb.preparedUpdate("UPDATE qtzl SET kwbh=?,zt=1 WHERE zlbh=? AND zt!=2", new Object[]{kwbh ,zlbh}, true);
			return kwbh;
		}else if(table.equalsIgnoreCase("cpzkzl"))
		{
			String kwbh=getNewKwbh(zlbh, 满入库位号, 托盘所在设备ID, table);
			if(kwbh==DB.EMPTY) {
				return null;
			}else {
				wmsdb.preparedUpdate("UPDATE " + table + " SET zrkw=?,zt=1 WHERE zlbh=? AND zt!=2", new Object[]{kwbh, zlbh}, true);
				return kwbh;
			}
		} else if(table.equalsIgnoreCase("cpPddMx") || table.equalsIgnoreCase("ckzl")) {
			//盘点及出库浅位有货时，出库任务换库位
			String 转入库位 = getNewKwbh(zlbh, 满入库位号,托盘所在设备ID);
			System.out.println("放货时浅货位有货任务处理:" + table + 转入库位);
			if(转入库位==DB.EMPTY) {
				throw new IllegalStateException("未找到可转入新库位");
			}
			List sqls = new ArrayList(3);
			List values = new ArrayList(3);
			String pzbh = table+"."+zlbh;
			sqls.add("{call p_生成整托盘转库指令(?,?,?,?,?,?)}");
		    Object[] params = new Object[] {zlbh,满入库位号,转入库位,"盘点",pzbh,"回库时，浅货位有货，直接换库位"};
			values.add(params);
			//把原任务相关数据更新到新库位
			sqls.add("UPDATE " + table + " SET kwbh=? WHERE zlbh=?");
			values.add(new Object[] {转入库位,zlbh});
			sqls.add("{call p_finishInstruction(?,?)}");
			values.add(new Object[] {"cpZkzl",zlbh});
			wmsdb.preparedUpdate(sqls, values, true);
			return 转入库位;
		}
			return null;
	}

	/**
	 * synchronized keeps the read, increment and check of the shared hdh from interleaving between
	 * callers. Only slots with zsl=1, sfsd=0, a matching tplx and an aisle other than 1 qualify.
	 * The oldest 最近托盘放入时间 comes first, then the highest column.
	 */
	public static synchronized String getEmptyPalletCkkw(String deviceNo, String tplx) {
		String ckkw="";
		Map<String,String> ckkwxx=null;

		String sql1 = "select top 1 a.kwbh  from v_kctp a left join kwjbxx b on b.hdh=? and a.tplx=? and b.hdh NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') and b.ZSL =1  and b.sfsd=0 and b.hdh <> 1 where  a.kwbh=b.kwbh AND b.nckw  is  null  order by b.最近托盘放入时间,b.lie DESC";
		String sql2 = "select top 1 a.kwbh  from v_kctp a left join kwjbxx b on b.hdh=? and a.tplx=? and b.hdh NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') and b.ZSL =1 and b.hdh <> 1 and b.sfsd=0 where  a.kwbh=b.kwbh AND b.wckw  is  null  order by b.最近托盘放入时间,b.lie DESC";

		// Probes at most six aisles, moving hdh once per probe. In each aisle it tries the
		// nckw-null query first, then the wckw-null one, and stops at the first hit; if none is
		// found, it throws.
		for(int i=0; i<6; ++i){
			hdh++;	//轮流试探各巷道
			checkHdh();
			ckkwxx = wmsdb.getSingleRow(sql1, new Object[]{hdh, tplx});
			if(ckkwxx==null)	
				ckkwxx = wmsdb.getSingleRow(sql2, new Object[]{hdh, tplx});
			if(ckkwxx!=null)
				break;
		}
		if(ckkwxx==null)
			throw new RuntimeException("未找到可出托盘");

		ckkw=ckkwxx.get("kwbh");
		return ckkw;
	}

}
