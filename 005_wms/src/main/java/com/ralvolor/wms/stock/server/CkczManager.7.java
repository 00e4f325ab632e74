package com.ralvolor.wms.stock.server;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CkczManager implements OperationInterface, MaintainType, SysConstant{
	
	private static DB wmsdb;
	private static LogWriter logWriter;
	
	private Map<String, List<String>> 分流托盘列表 = new Hashtable<String, List<String>>();
	private Map<String, String> 托盘分流方向 = new Hashtable<String, String>();
	
	/**
	 * Shared lane cursor for all callers. It advances after every query, found or not, so the next
	 * search starts at the following lane.
	 */
	public static int hdh=1;
	public static String getEmpuyPalletRkkw(String tpbh,Integer height,String device)
	{
		
		
		 logWriter.debug("getEmpuyPalletRkkw:托盘号:"+tpbh+",设备号:"+device);
		
		String rkkw = "";
		Vector records = wmsdb.getVDataWithPrepareStatement(sql获取指定托盘号的组盘记录, tpbh);
		if(records.size() != 0)
		{
			Vector<String> vector = (Vector<String>)records.get(0);
			rkkw = vector.get(1);//分配的库位可能为空
		}
		if(records.size() == 0||rkkw.length()==0)
		{
			
			String startTpbh ="";
			if(tpbh.length()>0)			
				startTpbh= tpbh.trim().substring(0,1).toUpperCase();
			if(rkkw.length()==0){
				logWriter.debug("getEmpuyPalletRkkw:"+tpbh+"开始外侧货位查找库位");
				//预分配在外侧货位
				
				for (int i = 0; i < 3; i++) {
					checkHdh();

					// ORDER BY sits inside the subquery because Oracle assigns ROWNUM before
					// sorting at the same level. This way ROWNUM=1 is the lowest ceng.
					rkkw= (String) wmsdb.getSingleField(" SELECT kwbh FROM (  select a.kwbh,ROWNUM from kwjbxx a where a.hdh= ?"
							+ " and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and  a.HDH IN(1,2,3 ) AND a.ckmc='LTCK'"
							+ " and a.HDH IN (select  m.HDH FROM wxzd_sbztxx m WHERE SBZT =2 AND sbid like '%DDJ%')   " + 
							" and a.nckw is null ORDER BY a.ceng  ) WHERE ROWNUM=1", new Object[] { hdh });
					hdh = hdh + 1;
					if (rkkw.length()>0)
					{
						break;
					}
				}
				
			}
			// Inner slots are tried only when no outer slot (nckw is null) was free.
			if(rkkw.length()==0){
				//预分配在内侧货位
				logWriter.debug("getEmpuyPalletRkkw:"+tpbh+"开始内侧货位查找库位");
				for (int i = 0; i < 3; i++) {
					checkHdh();
					rkkw = (String) wmsdb.getSingleField(" SELECT kwbh FROM ( \r\n" + 
							" select a.kwbh,ROWNUM from kwjbxx a where a.hdh=? \r\n" + 
							"and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and  a.HDH IN(1,2,3 ) AND a.ckmc='LTCK'\r\n" + 
							"and a.HDH IN (select  m.HDH FROM wxzd_sbztxx m WHERE SBZT =2 AND sbid like '%DDJ%')    and a.wckw is null" + 
							"  ORDER BY a.ceng    ) WHERE ROWNUM=1", new Object[] { hdh });
					hdh = hdh + 1;
					if (rkkw.length()>0)
					{
						break;
					}
				}
				
			}
			// Never returns an empty string. When both passes fail, the caller gets an exception
			// instead.
			if(rkkw.length()==0){
				logWriter.debug("getEmpuyPalletRkkw:未分配存放托盘 "+tpbh+" 的可入空库位");
					throw new RuntimeException("未分配存放托盘 "+tpbh+" 的可入空库位");
				
			}
		
	}
		return rkkw;
	}	
	
	/**
	 * Newest instruction first, so row 0 is the latest. Column indexes used by callers: 0 zlh, 1
	 * kw, 2 storeTable, 3 statusField, 5 rksl, 6 zlzt, 8 ck.
	 */
	static String sql获取指定托盘号的组盘记录 = "SELECT zlh,kw,storeTable,statusField,rkwz,rksl,zlzt,zt,ck"
		+"\nFROM v_zyzl WHERE tph=? ORDER BY zlh DESC";
	String sql获取回库托盘信息 = "SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck"
		+"\nFROM v_库位托盘回库信息 WHERE tph=?";
	final int begin = 4;
	private transient String lastPalletNo;
	String 入库库位查询语句 = "SELECT kwbh,zsl FROM kwjbxx  where sfsd=0 and zsl=0  and  pai=?  order  by  ceng,lie asc ";
	
	String 是否为浅货位查询语句 = " select  kwbh,zsl   from kwjbxx  where    wckw  is  not null and    sfsd=0 and zsl=0  and   wckw=?  order  by  ceng,lie asc"; 
	
	String ddjs[] ={"1","2","3","4","5","6"};
	int ddjsx =0;
	 
	String cs="tiaojian";
final String 提取可入库位的查询语句 ="SELECT TOP 1 kwbh,zsl FROM kwjbxx r\n"
		+ " LEFT JOIN (select hdh, kws  from TF_待入库产品各巷道库位分配数(?) ) b ON r.hdh=b.hdh\nWHERE zsl=0 AND sfsd=0 AND xnkw=0   and r.hdh in ("+cs+")";

	Instruction WCS请求确认任务(String 托盘所在设备ID, String 托盘号, Integer 货物高度类型,
			Integer 货物重量, String 不安排指定这些巷道的库位, int WCS上报托盘类型) {
		return null;
	}

	public Instruction 获取指定托盘号的组盘任务(String 托盘所在设备ID, String 托盘号,
			Integer 货物高度类型, Integer 货物重量, String 不安排指定这些巷道的库位
			, int WCS上报托盘类型) throws Exception {
 String sql = null;
 String 分配的库位号  = null;
 Map<String, String> 托盘信息 = null;
 Boolean 是空托盘 = null;
 List<Map<String,String>> dcxx = null;
 List<Map<String,String>> destInfo = null;
 Map<String, String> sbxx = null;
 Iterator<Map<String, String>> itrForEmpty = null;
 Iterator<Map<String, String>> itrForNoneEmpty = null;
	Vector records = wmsdb.getVDataWithPrepareStatement(sql获取指定托盘号的组盘记录, 托盘号);
	int cnt = records.size();
		if(cnt == 0) {
		
			// A pallet already held in a non-virtual slot (xnkw=0) is rejected before anything is
			// created.
			if(wmsdb.hasAnyData("select 2 from kwjbxx where tpbh =? and xnkw = 0 ", 托盘号)) 
				throw new UnsupportedOperationException("该托盘号已存在库存中");
			// With this config value set to "1", an unknown pallet yields null instead of an
			// exception.
			Object if_jump = wmsdb.getSingleField("select dqz from sys_config where id_pzx='if_无任务退回' ", null);
			if("1".equals(if_jump))
				return null;
			/*是空托盘*/
		
			if("1269".equals(托盘所在设备ID)) {
				Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);/**取指令号*/
				Instruction inst = new Instruction(zlbh);

				String kwbh = getEmpuyPalletRkkw(托盘号, 货物高度类型, 托盘所在设备ID);// 入空库位
				
				if(kwbh!= null)
				{
					inst.setType("入库");
					inst.setProducer(托盘所在设备ID);
					inst.setCarrier(托盘号);
					inst.setFootprint(new String[]{"zt","qtzl"});
					inst.setTo(new StockCell(kwbh));
					inst.setCarrier(托盘号);
					
				}	
				if(logWriter.isInfoLevel())
					logWriter.info(Thread.currentThread()+"生成空托"+托盘号+"的入库指令，指令编号 "+zlbh);
				String  insertStmt = DB.prepareInsertStmt("qtzl",
					new String[]{"zlbh","lx","ckdm","kwbh","tpbh","sl","ykcs","czr"});
				Object[] fieldsValue = new Object[]{zlbh,"1","LTCK",kwbh,托盘号,1,0,托盘所在设备ID};
				wmsdb.preparedUpdate(insertStmt, fieldsValue, false);
				return inst;	
			}
			throw new UnsupportedOperationException("托盘 "+托盘号+"未找到入库指令！");
		}
		Vector<String> firstRow = (Vector<String>)records.get(0);
		Integer zlbh = new Integer(ServerUtil.getInt( firstRow.get(0) ));
		分配的库位号 = firstRow.get(1);//分配的库位可能为空
		String 入库产品质量 = firstRow.get(6);
		String 入库仓库 = firstRow.get(8);
		String ykcs = "0";
		String 存储入库指令记录的表 = firstRow.get(2).toLowerCase();
		String 反馈指令状态的字段 = firstRow.get(3);
		String 搜索库位起始排号 = null;
		String 搜索库位截止排号 = null;
		String 指令表 = firstRow.get(2);
		String 数量= firstRow.get(5);
		// Reference comparison: only the DB.NULL sentinel counts as unassigned here. A plain null
		// or an empty string does not.
		if(分配的库位号 == DB.NULL)
		{	
			/*分配的库位为空时需重新分配库位*/
			boolean rkzl = 存储入库指令记录的表.equals("cprkzl");
			boolean zkzl = !rkzl && 存储入库指令记录的表.equals("cpzkzl");
			boolean qckc = !(rkzl|zkzl) && 存储入库指令记录的表.equals("ck_qckc");
			boolean qtzl = 存储入库指令记录的表.equals("qtzl");
			// Outside cprkzl, cpzkzl and ck_qckc, only qtzl rows with zlbh > 0 get a slot
			// automatically. Every other case needs manual assignment.
			if(!(rkzl|zkzl|qckc)){
				if(zlbh > 0 && "qtzl".equals(存储入库指令记录的表))
				{
					分配的库位号 = getEmpuyPalletRkkw(托盘号,货物高度类型,托盘所在设备ID);
					Instruction inst = new Instruction(zlbh);
					inst.setType("入库");
					if(分配的库位号!= null)
					{
						inst.setFootprint(new String[]{"zt","qtzl"});
						inst.setTo(new StockCell(分配的库位号));
						inst.setCarrier(托盘号);
						inst.setRemark("空托盘，托盘号 ："+托盘号+", 入 "+new StockCell(分配的库位号));
						inst.emptySalvers = Short.parseShort(firstRow.get(5));
					// Writes the instruction number into sfsd. The slot searches only accept
					// sfsd=0, so this keeps the slot out of later allocations.
					wmsdb.preparedUpdate("UPDATE kwjbxx SET sfsd=? where kwbh=? ", new Object[] {
						zlbh, 分配的库位号 }, true);
					
				// zt!=2 keeps rows that are already at status 2 unchanged.
				wmsdb.preparedUpdate("UPDATE qtzl SET zt=1,kwbh=? WHERE zlbh=? AND zt!=2",
							new Object[] { 分配的库位号, zlbh }, true);
						
						return inst;
					}
				}
				throw new UnsupportedOperationException(
						"托盘 "+托盘号+" 对应的入库作业指令需手工指定库位");
			}
					 
			// A failure in getRkkw is only logged. The update below still runs, with the slot left
			// unassigned.
			try {
				if (分配的库位号 == null || 分配的库位号 == DB.NULL) {
					System.out.println("分配的库位号 == null");
					logWriter.debug("获取指定托盘号的组盘任务:托盘号:" + 托盘号 + " 库位编号为空,尝试重新分配");
					//分配一个库位
					分配的库位号 = getRkkw(托盘号, 1, 托盘所在设备ID);
				}
				
			} catch (RuntimeException e) {
				logWriter.log("执行获取库位出错 "+e,1);
				e.printStackTrace();
			}
			if(rkzl)
			{		
				
				// Unlike the other tables, cprkzl is only updated for a positive zlbh.
				if(zlbh > 0)
				{
					wmsdb.preparedUpdate("UPDATE cprkzl SET zt=1,kwbh=?,ykcs=?,wpgd=?,maoz=?,tpcrk=? WHERE zlbh=? AND zt!=2",
							new Object[]{分配的库位号,ykcs,货物高度类型,货物重量,托盘所在设备ID,
							zlbh},true);
				}
				
			}
			else if(zkzl)
				wmsdb.preparedUpdate("UPDATE cpzkzl SET zt=1,zrkw=?,zrkwkc=? WHERE zlbh=? AND zt!=2",
						new Object[]{分配的库位号,ykcs,zlbh},true);
			else if(qckc)
				wmsdb.preparedUpdate("UPDATE ck_qckc SET zt=1,kwbh=? WHERE zlbh=? AND zt!=2",
						new Object[]{分配的库位号,zlbh},true);
			else if(qtzl)
				wmsdb.preparedUpdate("UPDATE qtzl SET zt=1,kwbh=? WHERE zlbh=? AND zt!=2",
						new Object[]{分配的库位号,zlbh},true);
		}
		
			Instruction inst = 生成托盘对应的入库作业指令(托盘号, zlbh, 分配的库位号, records, 存储入库指令记录的表, 反馈指令状态的字段);
			if(inst != null)
				inst.setProducer(入库产品质量);
			return inst;
		
	}
	
	/**
	 * Lane comes from ddjs[ddjsx]; with ddjsx 0 that is "1". First tries outer slots in front of
	 * occupied inner slots with sfwzzl='T'. Then tries outer slots whose inner slot has a qtzl
	 * instruction at zt 0 or 1. Returns null if neither is found.
	 */
	private String 查找可放空托盘的浅货位(int height) {
		Object ktpKw = wmsdb.getSingleField("select b.kwbh from kwjbxx a join kwjbxx b on a.kwbh=b.nckw"
				 + " where a.sfwzzl='T' and a.zsl>0   and b.zsl=0  and b.sfsd=0 "
				 + "AND (kfwpgd>=? OR kfwpgd IS NULL) and b.hdh in("+ddjs[ddjsx]+")", height);
		if(ktpKw != DB.EMPTY)
			return ktpKw.toString();

		if(ktpKw == DB.EMPTY)
		ktpKw = wmsdb.getSingleField("select b.kwbh from qtzl a join kwjbxx b on a.kwbh=b.nckw"
				 + " where (a.zt=1 OR a.zt=0)   and b.zsl=0  and b.sfsd=0 AND (kfwpgd>=? OR kfwpgd IS NULL)  and b.hdh in("+ddjs[ddjsx]+")", height);
		if(ktpKw != DB.EMPTY)
			return ktpKw.toString();
		return null;
	}
	/**
	 * Matches an inner slot holding the same cpbh and lpxx, skipping inner slots with ckzl at zt 0
	 * or 1. Falls back to inner slots targeted by pending cprkzl.
	 */
	private String 查找可放产品的浅货位(String cpbh,String lpxx,int height) {
	
		Object kw = wmsdb.getSingleField("select  kwjbxx.kwbh from kwjbxx join cpkcxx on cpkcxx.kwbh=kwjbxx.nckw where cpbh=? and lpxx=? "
				+ " and zsl=0  and sfsd=0  AND (kfwpgd>=? OR kfwpgd IS NULL) and cpkcxx.kwbh not in(select distinct kwbh from ckzl where zt in(0,1)) and hdh in("+ddjs[ddjsx]+")", new Object[] {cpbh,lpxx,height});
		if(kw != DB.EMPTY)
			return kw.toString();
		if(kw == DB.EMPTY){
			kw = wmsdb.getSingleField("select kwjbxx.kwbh from kwjbxx join cprkzl on cprkzl.kwbh=kwjbxx.nckw"
					+ " where cpbh=? and lpxx=? "
			+ " and zsl=0  and sfsd=0  AND (kfwpgd>=? OR kfwpgd IS NULL) and zt in(0,1) and hdh in("+ddjs[ddjsx]+")", new Object[] {cpbh,lpxx,height});
		}
		
		if(kw != DB.EMPTY)
			return kw.toString();
		return null;
	}

	
	/**
	 * With several destinations, the direction with the fewest recorded pallets wins. For example,
	 * from>A holding 3 and from>B holding 1 picks B. A direction with no list yet is chosen at
	 * once. Lists only grow here.
	 */
	private Instruction 生成托盘搬运指令(String from,String 托盘号,
			String 不安排指定这些巷道的库位,String lineStart,String lineEnd,String dest) {
		
		if(!ServerUtil.isNull(dest)) {	
			Instruction inst = new Instruction();
			inst.setType("搬运");
			inst.setFrom(new StockCell(from));
			inst.setCarrier(托盘号);
			inst.setGotoDevice( dest);
			// 多个目标设备时，选择分流托盘最少的方向
			String[] dests = ServerUtil.分隔符匹配.split(dest);
			if(dests.length > 1) {
				List<String> 选定的托盘号列表 = null;
				String 选定key = null;
				String key;
				List<String> 托盘号列表;
				for(String to : dests) {
					key = from+">"+to;
					if( (托盘号列表 = 分流托盘列表.get(key)) != null) {
						if(选定的托盘号列表 == null || 托盘号列表.size() < 选定的托盘号列表.size()) {
							选定的托盘号列表 = 托盘号列表;
							选定key = key;
							dest = to;
						}
						continue;
					}
					分流托盘列表.put(key, 选定的托盘号列表 = new ArrayList<String>());
					dest = to;
					选定key = key;
					break;
				}
				选定的托盘号列表.add(托盘号);
				托盘分流方向.put(托盘号,选定key);
			}
			
			inst.setTo(new StockCell(dest));
			return inst;
		
		}
		// With no destination, this hands off to the empty-pallet request and returns null.
		监控系统请求生成空托盘入库指令(1,from,托盘号,1,lineStart,lineEnd,null,dest);
		return null;
		
	}
	/**
	 * With no end row, 起始排号 is a comma list inlined into the SQL: "3,4" becomes pai IN('3','4').
	 * When both are empty, the filter is 1=1.
	 */
	private boolean check分配库位有效(String 分配的库位号,String 起始排号,String 截止排号)
	{
		if(ServerUtil.isNull(截止排号))
		{
			String 排筛选 = ServerUtil.isNull(起始排号) ? "1=1" : "pai IN('"+
					起始排号.replaceAll(",", "','")+"')";
			return wmsdb.hasAnyData("SELECT 2 FROM kwjbxx WHERE kwbh=? AND sfyx=1 AND "+排筛选,
					new Object[] {分配的库位号});
		}
		return wmsdb.hasAnyData("SELECT 2 FROM kwjbxx WHERE kwbh=? AND pai IN ? AND ? AND sfyx=1",
				new Object[] {分配的库位号,起始排号,截止排号});
	}
	/**
	 * Only deep slots (wckw set) are checked. Returns true when fewer than 2 empty shallow slots
	 * remain in that lane and warehouse, e.g. gs=1.
	 */
	private boolean 安排的是深货位且空浅货位个数不足(String 入库仓库,Map<String, String> 可入库库位信息)
	{
		if(ServerUtil.isNull(可入库库位信息.get("wckw")))
			return false;
		//空浅货位个数
		final String sql = "SELECT COUNT(*) FROM kwjbxx\nWHERE zsl=0 AND 托盘个数=0 AND sfsd=0 AND sfyx=1 AND xnkw=0 AND nckw IS NULL"
				+"\nAND hdh=? AND ckmc=?";
		int gs = ServerUtil.getInt(wmsdb.getSingleField(sql,
				 new Object[] {可入库库位信息.get("hdh"),入库仓库}));
		if(gs < 2)
			return true;
		return false;
	}
	
}
