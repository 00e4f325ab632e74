package com.ralvolor.wms.stock.server;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CkczManager implements OperationInterface, MaintainType, SysConstant
{
	
	private static DB wmsdb;
	//写入wms日志库
	private static LogWriter logWriter;
	/**
	 * Round-robin aisle cursor for getEmptyPalletCkkw, static so it is shared by every caller. The
	 * local hdh in both getNewKwbh overloads shadows it and leaves it unchanged.
	 */
	public static int hdh = 1;
	//满入处理
	private String 满入任务处理(Instruction errorInst){
		//满入处理 先更新库位中间表接着将线边库和缓存区的满入换到新的库位上
		System.out.println(new StringBuilder("WCS请求处理满入指令:").append(errorInst).toString());
		String[] footPrint = (String[]) errorInst.getFootprint();
		
		for(int i=0;i<footPrint.length;i++)
			System.out.println(new StringBuilder("处理满入获取getFootprint()方法值").append(footPrint[i]).toString());
		// Index 1 of the footprint holds the source table; a footprint with fewer than two entries
		// throws here.
		String table = footPrint[1];//原始指令库表名称
		String 满入库位号=errorInst.getTo().getKwbh();//获取wcs传递的满入库位号
		// Marks the reported bin occupied only if it was still 0, so a repeated report changes
		// nothing. This must run before getNewKwbh, whose query skips bins with 托盘个数<>0.
		wmsdb.preparedUpdate("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh=? AND 托盘个数=0",满入库位号,false);//WCS满入更新数据
		int zlbh = errorInst.getNo();//获取指令编号
		//满入处理-缓存区
		if (table.equals("cprkzl"))  {
			// Rows already at zt 2 are never touched by any update in this method.
			wmsdb.preparedUpdate("UPDATE cprkzl SET zt=3 WHERE zlbh=? AND zt<>2",zlbh,true);//指令状态为未处理
			// The three-argument overload only returns the new bin and writes nothing back to
			// cprkzl.
			return getNewKwbh(errorInst.getNo(), 满入库位号, errorInst.getProducer());
		}else if(table.equals("qtzl")){
			//满入处理-搬运
			wmsdb.preparedUpdate("UPDATE qtzl SET zt=3 WHERE zlbh=? AND zt<>2",zlbh,true);
			String kwbh = getNewKwbh(errorInst.getNo(), 满入库位号, errorInst.getProducer());
			wmsdb.preparedUpdate("UPDATE qtzl SET kwbh=?,zt=1 WHERE zlbh=? AND zt<>2",new Object[] {kwbh, zlbh},true);
			return kwbh;
		}else if (table.equals("cpzkzl")) 
		{
			//满入处理-线边库
			wmsdb.preparedUpdate("UPDATE cpzkzl SET zt=3 WHERE zlbh=? AND zt<>2",zlbh,true);
			String kwbh = getNewKwbh(errorInst.getNo(), 满入库位号, errorInst.getProducer());
			//保存线边库指令的状态为未处理,修改指令的目标库位为新争取的库位
			wmsdb.preparedUpdate("UPDATE cpzkzl SET zrkw=?,zt=1 WHERE zlbh=? AND zt<>2",new Object[] {kwbh,zlbh},true);
			return kwbh;
			
		}
		// An unknown table returns null, but the bin update above has already been committed.
		return null;

	}
	
	
	
	
	/**
	 * 根据参考库位编号 ，返回新入库的库位编号
	 * @param zlbh
	 * @param 参考库位
	 * @param 托盘所在设备ID
	 * @return  新分配的库位编号
	 */
	private String getNewKwbh(Integer zlbh,String 参考库位,String 托盘所在设备ID)
	{
		String sql = "SELECT ckmc,hdh,kfwpgd FROM kwjbxx WHERE kwbh=?";
		// The reference bin must exist; its hdh limits the search to the same aisle.
		Map<String,String> kwxx = wmsdb.getSingleRow(sql,参考库位);
		if(kwxx == null)
			throw new RuntimeException(String.format("不存在的库位 %s",参考库位));
		
		String hdh = kwxx.get("hdh");
		
		//取得该货道的最大 最小 排
		sql = "SELECT MIN(pai)a,MAX(pai)b FROM kwjbxx WHERE hdh=?";
		wmsdb.getSingleRow(sql,new Object[] {hdh});
		
		
		//优先选择该货道最里面的库位
		String fetchBinSql1 = "select a.kwbh from kwjbxx a left join kwjbxx b  "
						+ "on a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 "
		 				+ "AND a.ckmc='" + "LTCK" + "' "
						+ "and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND " +
								"sbid like '%ddj%')  and a.lie >1 and a.nckw is null "
						+ " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0 or suolx <> 0 or 托盘个数<>0) "
						+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH  "
						+ " from kwjbxx where  sfsd <> 0 and pai not in ('L20','L21') and kwbh is not Null)"
						+ " and a.kwbh not in (?)"
						+ "where a.kwbh = b.kwbh and rownum=1 ";
		
		String fetchBinSql2 = "select a.kwbh from kwjbxx a left join kwjbxx b  "
				+ "on a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 "
 				+ " AND a.ckmc='" + "LTCK" + "' "
				+ "and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND " +
						"sbid like '%ddj%')  and a.lie >1 and a.wckw is null "
				+ " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0 or suolx <> 0 or 托盘个数<>0) "
				+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH  "
				+ " from kwjbxx where  sfsd <> 0 and pai not in ('L20','L21') and kwbh is not Null)"
				+ " and a.kwbh not in (?)"
				+ "where a.kwbh = b.kwbh and rownum=1 ";

 
		//先选择内排
		Map<String,String> 可入库库位信息 = wmsdb.getSingleRow(fetchBinSql1.toString(),new Object[] {hdh,参考库位});
		//再选择外排
		if(可入库库位信息==null)
			可入库库位信息 = wmsdb.getSingleRow(fetchBinSql2.toString(),new Object[] {hdh,参考库位});
		if(可入库库位信息 == null) 
		{
			// Raised when neither query finds a free bin in the aisle.
			throw new RuntimeException(String.format("未能重新分配满入库位"));
		}else
		{
			
			logWriter.debug(new StringBuilder("指令编号").append(zlbh).append(",库位编号").append(参考库位).append("满入，重新分配库位:").append(可入库库位信息.get("kwbh")).toString());
			return 可入库库位信息.get("kwbh");
		}
			
	}
	
	//放货时浅货位有货任务处理
	private String 放货时浅货位有货任务处理(Instruction errorInst)
	{
		System.out.println("放货时浅货位有货任务处理");
		String[] footPrint = (String[]) errorInst.getFootprint();
		String table = footPrint[1];//原始指令库表名称
		String sbid=null;
		
		//满入处理 先更新库位中间表接着将线边库和缓存区的满入换到新的库位上
		//语句说明，如果目标库位托盘个数值为0，更新为1,如果等于的1更新失败，说明有人已经在放货或者满入上报
		//容错：只要第一个执行的记录的数据都会先更新，第二个更新条件因为目的库位值改变 所以更新失败
		String 满入库位号=errorInst.getTo().getKwbh();//获取wcs传递的满入库位号
		wmsdb.preparedUpdate("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh=? AND 托盘个数=0",满入库位号,false);//WCS满入更新数据
		int zlbh = errorInst.getNo();//获取指令编号，如果编号有效 更新指令状态为不处理
		// The table name is concatenated into SQL, so it is used only when isInstructionTable
		// accepts it.
		if (zlbh > 0 && isInstructionTable(table))
		{
			wmsdb.preparedUpdate("UPDATE "+table+" SET zt=3 WHERE zlbh=? AND zt<>2",zlbh,false);//指令状态为未处理
		}
		
		//满入处理-缓存区
		if (table.equals("cprkzl")) 
		{
			System.out.println("放货时浅货位有货任务处理:cprkzl");
			// sbid is always null on this path.
			return getNewKwbh(errorInst.getNo(), 满入库位号, sbid,table);
		}
		else if(table.equals("qtzl"))
		{
			//浅货位有货，重新请求库位
			String kwbh = getNewKwbh(errorInst.getNo(), 满入库位号, sbid,table);
			
			System.out.println("放货时浅货位有货任务处理:qtzl"+kwbh);
			
			//保存卡板小车原始指令的状态为未处理,修改指令的目标库位为新争取的库位
			wmsdb.preparedUpdate("UPDATE qtzl SET kwbh=?,zt=1 WHERE zlbh=? AND zt!=2",new Object[] {kwbh, zlbh},true);
			
		
			return kwbh;
		//满入处理-线边库
		//如果是线边库处理
		}else if(table.equalsIgnoreCase("cpzkzl"))
		{
			String kwbh = getNewKwbh(zlbh, 满入库位号, sbid,table);
			
			if (kwbh != DB.EMPTY)
			{//保存线边库指令的状态为未处理,修改指令的目标库位为新争取的库位
				wmsdb.preparedUpdate(new StringBuilder("UPDATE ").append(table).append(" SET zrkw=?,zt=1 WHERE zlbh=? AND zt!=2").toString(),new Object[] {kwbh,zlbh},true);
				
				return kwbh;
			}
		}else if (table.equalsIgnoreCase("cpPddMx") || table.equalsIgnoreCase("ckzl"))
		{
			// This uses the three-argument overload, so the ckzl or cpPddMx row is updated only by
			// the statements below.
			String 转入库位 = getNewKwbh(zlbh, 满入库位号, sbid);
			System.out.println(new StringBuilder("放货时浅货位有货任务处理:").append(table).append(转入库位).toString());
			if(转入库位!=DB.EMPTY)
			{
				List<String> sqls = new ArrayList<>(3);
				List<Object[]> values = new ArrayList<>(3);
				//[5]生成转库指令
				String pzbh = new StringBuilder(table).append(".").append(zlbh).toString();
				createFullzkzl(new StringBuilder().append(zlbh).toString(), 满入库位号, 转入库位, "盘点", pzbh, "回库时，浅货位有货，直接换库位");
				//[6]更新指令目的地
				
				sqls.add(new StringBuilder("UPDATE ").append(table).append(" SET kwbh=? WHERE zlbh=?").toString());
				values.add(new Object[]{转入库位,zlbh});
				//[7]完成指令
				
				sqls.add("{call p_finishInstruction(?,?)}");
				values.add(new Object[]{"cpZkzl",zlbh});
				// The kwbh update and the finish call are passed together in one preparedUpdate
				// call.
				wmsdb.preparedUpdate(sqls, values,true);
				
				//直接返回转入库位
				return 转入库位;
				
			}else
			{
				throw new IllegalStateException("未找到可转入新库位");
			}
		}
		// Reached for an unmatched table; zt may already have been set to 3 above.
		return null;
		
	}
	
	
	/**
	 * cprkzl and qtzl must match exactly; the other three names ignore case, as the branches above
	 * do.
	 */
	private static boolean isInstructionTable(String table)
	{
		return "cprkzl".equals(table) || "qtzl".equals(table)
				|| "cpzkzl".equalsIgnoreCase(table) || "cpPddMx".equalsIgnoreCase(table) || "ckzl".equalsIgnoreCase(table);
	}
	
	private String getNewKwbh(Integer zlbh,String 参考库位,String 托盘所在设备ID,String table)
	{
		String sql = "SELECT ckmc,hdh,kfwpgd FROM kwjbxx WHERE kwbh=?";
		Map<String,String> kwxx = wmsdb.getSingleRow(sql,参考库位);
		if(kwxx == null)
			throw new RuntimeException(String.format("不存在的库位 %s",参考库位));
		
		String hdh = kwxx.get("hdh");
		
		//取得该货道的最大 最小 排
		sql = "SELECT MIN(pai)a,MAX(pai)b FROM kwjbxx WHERE hdh=?";
		wmsdb.getSingleRow(sql,new Object[] {hdh});

		
		//优先选择该货道最里面的库位
		String fetchBinSql1 = "select a.kwbh from kwjbxx a left join kwjbxx b  "
						+ "on a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 "
		 				+ "AND a.ckmc='" + "LTCK" + "' "
						+ "and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND " +
								"sbid like '%ddj%')  and a.lie >1 and a.nckw is null "
						+ " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0 or suolx <> 0 or 托盘个数<>0) "
						+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH  "
						+ " from kwjbxx where  sfsd <> 0 and kwbh is not Null)"
						+ " and a.kwbh not in (?)"
						+ "where a.kwbh = b.kwbh   and rownum=1";
		
		String fetchBinSql2 = "select a.kwbh from kwjbxx a left join kwjbxx b  "
				+ "on a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 "
 				+ " AND a.ckmc='" + "LTCK" + "' "
				+ "and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND " +
						"sbid like '%ddj%')  and a.lie >1 and a.wckw is null "
				+ " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0 or suolx <> 0 or 托盘个数<>0) "
				+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH  "
				+ " from kwjbxx where  sfsd <> 0 and kwbh is not Null)"
				+ " and a.kwbh not in (?)"
				+ "where a.kwbh = b.kwbh  and rownum=1";

 
		
		//先选择内排
		Map<String,String> 可入库库位信息 = wmsdb.getSingleRow(fetchBinSql1.toString(),new Object[] {hdh,参考库位});
		//再选择外排
		if(可入库库位信息==null)
			可入库库位信息 = wmsdb.getSingleRow(fetchBinSql2.toString(),new Object[] {hdh,参考库位});
		if(可入库库位信息 == null) 
		{
			throw new RuntimeException(String.format("未能重新分配满入库位"));
		}else
		{
			
			logWriter.debug(new StringBuilder("指令编号").append(zlbh).append(",库位编号").append(参考库位).append("满入，重新分配库位:").append(可入库库位信息.get("kwbh")).toString());
			// Writes the new bin back to the source row; kwbh for cprkzl and qtzl, zrkw for
			// cpzkzl. Any other table gets no write.
			if("cprkzl".equals(table))
			{
				wmsdb.preparedUpdate("UPDATE cprkzl SET kwbh=? WHERE zlbh=?",new Object[] {可入库库位信息.get("kwbh"), zlbh},false);
			}
			if("qtzl".equals(table))
			{
				wmsdb.preparedUpdate("UPDATE qtzl SET kwbh=? WHERE zlbh=?",new Object[] {可入库库位信息.get("kwbh"), zlbh},false);
			}
			if("cpzkzl".equals(table))
			{
				wmsdb.preparedUpdate("UPDATE cpzkzl SET zrkw=? WHERE zlbh=?",new Object[] {可入库库位信息.get("kwbh"), zlbh},false);
			}
			return 可入库库位信息.get("kwbh");
		}
			
	}
	//按货道轮询查找可出库的空托盘库位
	
	public static String getEmptyPalletCkkw(String deviceNo, String tplx)
	{
		String ckkw = "";
		Map<String,String> ckkwxx = null;
		// Picks the stocked (ZSL=1), unlocked bin with the oldest put time, then the highest lie.
		// Aisle 1 is always excluded. The second query is the same but requires wckw null instead
		// of nckw null.
		String sql1 = "select top 1 a.kwbh  from v_kctp a left join kwjbxx b on b.hdh=? and a.tplx=? and b.hdh NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND " +
				"sbid like '%ddj%') and b.ZSL =1  and b.sfsd=0 and b.hdh <> 1 where  a.kwbh=b.kwbh AND b.nckw  is  null  order by b.最近托盘放入时间,b.lie DESC";
		String sql2 = "select top 1 a.kwbh  from v_kctp a left join kwjbxx b on b.hdh=? and a.tplx=? and b.hdh NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0" +
				" AND sbid like '%ddj%') and b.ZSL =1 and b.hdh <> 1 and b.sfsd=0 where  a.kwbh=b.kwbh AND b.wckw  is  null  order by b.最近托盘放入时间,b.lie DESC";
		// Tries at most six aisles. hdh advances before each query, so a search starts at the
		// aisle after the previous one. After a hit, the next call starts one past the aisle that
		// hit.
		for(int i=0; i < 6; i++)
		{
			hdh = hdh + 1;
			checkHdh();
			
			ckkwxx = wmsdb.getSingleRow(sql1, new Object[] {hdh,tplx});
			if(ckkwxx==null)
				ckkwxx = wmsdb.getSingleRow(sql2, new Object[] {hdh,tplx});
			if(ckkwxx!=null) break;
		}
		
		// Raised after all six aisles return nothing.
		if(ckkwxx==null)
			throw new RuntimeException("未找到可出托盘");
		ckkw = ckkwxx.get("kwbh");
		return ckkw;

	}
	
	
}
