/*
 * Turns a pallet reported at a conveyor device into an inbound or transfer instruction. It first
 * reads the pallet's task rows from view v_zyzl. When there are none, it branches on the device
 * code: some branches build and return an instruction at once, others insert a row into qtzl, or
 * bind the pallet in cprkzl, and then read the view again. From the newest row it takes the table
 * that holds the task, and if the row has no location it allocates one and writes it back to that
 * table. It then hands the rows to 生成托盘对应的入库作业指令. The static wmsdb and logWriter are not assigned
 * here, so they must be set before the method runs.
 */
package com.ralvolor.wms.stock.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wms.jkgl.data.HttpUtils;
import com.ralvolor.wms.jkgl.server.WebServiceLogger;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CkczManager2 implements OperationInterface,MaintainType,SysConstant {
	/**
	 * Shared by every instance; every query and update in the method goes through it.
	 */
	private static DB wmsdb;
	/**
	 * meslw records the MES request and reply for a full stack; jxslw records the stacking and
	 * transfer steps of the 2227–2261 branch.
	 */
	LogWriter meslw=WebServiceLogger.getInstance1(getClass().getName());
	LogWriter jxslw=WebServiceLogger.getInstance2(getClass().getName());
	private static LogWriter logWriter;
	/**
	 * Columns are read by position later: 0 instruction number, 1 location, 2 table holding the
	 * task, 3 status field, 5 quantity, 7 zlzt, 8 ERP_ROW_ID, 10 warehouse. Descending zlh puts
	 * the highest instruction number in row 0.
	 */
	String sql获取指定托盘号的组盘记录="SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck\n"
		+"FROM v_zyzl WHERE tph=? ORDER BY zlh DESC";

	/*
	 * 获取指定托盘号的组盘任务.
	 * 先获取指定托盘的组盘记录,如没有组盘记录,则按托盘所在设备生成对应任务后重新获取.
	 * @return Instruction的Destination值为指定入库库位
	 */
	public Instruction 获取指定托盘号的组盘任务(String 托盘所在设备ID,String 托盘号, Integer 货物高度类型, Integer 货物重量
		, String 不安排指定这些巷道的库位, int WCS上报托盘类型)
		throws Exception{
		//工作变量
		String sql=null;
		String 分配的库位号=null;
		Map<String, String> 托盘信息=null;
		Boolean 是空托盘=null;
		List<Map<String, String>> dcxx=null;
		List<Map<String, String>> destInfo=null;
		Map<String, String> sbxx=null;
		Iterator<Map<String, String>> itrForEmpty=null, itrForNoneEmpty=null;

		Vector  records = wmsdb.getVDataWithPrepareStatement(sql获取指定托盘号的组盘记录, 托盘号);
					//获取指定托盘号的组盘记录
		int cnt=records.size();
		if(cnt == 0){//找不到任何指令,则按托盘所在设备生成任务
			// A pallet already recorded in kwjbxx at a location with xnkw = 0 is rejected rather
			// than given a new task.
			if(wmsdb.hasAnyData("select 2 from kwjbxx where tpbh =? and xnkw = 0 ",托盘号)){//判断该托盘是否已有库存
				throw new UnsupportedOperationException("该托盘号已存在库存中");
			}
			// With config value "1", an unknown pallet gets no task and the caller receives null.
			if("1".equals(wmsdb.getSingleField("select dqz from sys_config where id_pzx='if_无任务退回' ",null))){
				//无任务退回
				return null;
			}
			if("2002".equals(托盘所在设备ID)){
				// Takes the oldest open request (status 1, earliest createTime).
				String deviceCode= (String) wmsdb.getSingleField("select Top 1 deviceCode from applyEmptyPallet where status = 1 order by createTime",null);
				// This is a reference comparison with the DB.EMPTY constant, so it only matches
				// when getSingleField returns that object.
				if(deviceCode == DB.EMPTY){
					throw new UnsupportedOperationException("暂无需要补盘的设备");
				}
				Instruction inst = new Instruction();
				inst.setType("入库");
				inst.setFootprint(new String[]{"zt","qtzl"});
				inst.setProducer("2002");
				inst.setCarrier(托盘号);
				inst.setGotoDevice(deviceCode);
				// Closes every open request of that device, so the next pallet from 2002 serves
				// the next oldest request.
				wmsdb.preparedUpdate("update applyEmptyPallet set status=0 where deviceCode=? ",deviceCode,true);
				return inst;
			}
			if("1203".equals(托盘所在设备ID)){
					// The pallet must be the boxno of an open cprkzl row whose cprkd receipt is
					// type '1003', with both rows at zt 0.
					Vector list=wmsdb.getVDataWithPrepareStatement("select 2 from cprkzl a left join cprkd b  "
					+ "on a.pzbh = b.ysdh where  b.zt=0 and  a.zt=0 and b.lx='1003' and a.boxno=?",托盘号);
					if(list.size()>0){
						Instruction inst = new Instruction();
						inst.setType("入库");
						inst.setFootprint(new String[]{"zt","qtzl"});
						inst.setProducer(托盘所在设备ID);
						inst.setCarrier(托盘号);
						inst.setGotoDevice("1202");
						return inst;
					}
					throw new UnsupportedOperationException("1203申请合盘任务失败");
			}
			if("1019".equals(托盘所在设备ID)){
				//判断母托是否存在
				boolean flag=wmsdb.hasAnyData("select 2 from cprkzl a left join cprkd b   " + 
						"on a.pzbh = b.ysdh where  b.zt=0 and  a.zt=0 and b.lx='1003'",null);
				if(flag){
					// Picks the oldest open '1003' receipt (by ysrq, then boxno, then pzbh) whose
					// child pallet has no parent yet, then writes this pallet into tpbh. The
					// branch returns nothing, so control goes on to the re-query.
					Map map=wmsdb.getSingleRow("select DISTINCT top 1 a.boxno,b.ysrq,a.pzbh from cprkzl a left join cprkd b \r\n"
						+ " on a.pzbh = b.ysdh where  b.zt=0 and  a.zt=0 and b.lx='1003' and tpbh is null\r\n"
						+ " order by b.ysrq,a.boxno,a.pzbh",null);
					String boxno=(String) map.get("boxno");
					String pzbh=(String) map.get("pzbh");
					wmsdb.preparedUpdate("update cprkzl set tpbh=? where boxno=? and pzbh=? and zt =0",new Object[]{托盘号,boxno,pzbh},true);
					logWriter.debug("1019申请合盘成功,"+"子托盘编号:"+boxno+",入库单据编号:"+pzbh+",母托盘号:"+托盘号);
				}else{
					logWriter.debug("1019申请合盘失败,"+"母托盘号:"+托盘号);
				}
				
			}
			else if("1202".equals(托盘所在设备ID)){
				Instruction inst = new Instruction();
				inst.setType("入库");
				Integer zlbh = ServerUtil.nextInstNo(wmsdb,1);
				// The second number overwrites the first, and the instruction is stored negated.
				zlbh =  ServerUtil.nextInstNo(wmsdb,1);
 			inst.setNo(-zlbh);
				inst.setFootprint(new String[]{"zt","qtzl"});
				inst.setProducer(托盘所在设备ID);
				inst.setCarrier(托盘号);
				// From 1202 the pallet is sent to 1019, and from 1204 to 1032.
				inst.setGotoDevice("1019");
				return inst;
			}
			else if("1204".equals(托盘所在设备ID)){
				Instruction inst = new Instruction();
				inst.setType("入库");
				Integer zlbh = ServerUtil.nextInstNo(wmsdb,1);
				zlbh =  ServerUtil.nextInstNo(wmsdb,1);
 			inst.setNo(-zlbh);
				inst.setFootprint(new String[]{"zt","qtzl"});
				inst.setProducer(托盘所在设备ID);
				inst.setCarrier(托盘号);
				inst.setGotoDevice("1032");
				return inst;
			}
			//纸箱码垛生成空托盘任务
			else if("1032".equals(托盘所在设备ID) || "1013".equals(托盘所在设备ID)){
						// The three qtzl-insert branches differ only in tplx: "1" for 1032/1013,
						// "0" for 1033/1016, "2" for 1023/1025/1018. Each uses location kwbh from
						// getEmpuyPalletRkkw, warehouse LTCK, quantity 1 and the device as czr,
						// then falls through to the re-query.
						String kwbh=getEmpuyPalletRkkw(托盘号,货物高度类型,托盘所在设备ID);
						String insertStmt = DB.prepareInsertStmt("qtzl",
								new String[]{"zlbh", "zt", "lx", "tplx", "ckdm", "kwbh", "tpbh", "sl", "ykcs", "czr"});
						List sqls=new ArrayList();
						List values=new ArrayList();
						Integer zlbh = ServerUtil.nextInstNo(wmsdb,1);
						Object[] fieldsValue={zlbh, "1", "1", "1", "LTCK",kwbh,托盘号, 1, 0,托盘所在设备ID};
						values.add(fieldsValue);
						sqls.add(insertStmt);
						wmsdb.preparedUpdate(sqls,values,false);
			}else if("1033".equals(托盘所在设备ID) || "1016".equals(托盘所在设备ID)){
				String kwbh=getEmpuyPalletRkkw(托盘号,货物高度类型,托盘所在设备ID);
				String insertStmt = DB.prepareInsertStmt("qtzl",
						new String[]{"zlbh", "zt", "lx", "tplx", "ckdm", "kwbh", "tpbh", "sl", "ykcs", "czr"});
				List sqls=new ArrayList();
				List values=new ArrayList();
				Integer zlbh = ServerUtil.nextInstNo(wmsdb,1);
				Object[] fieldsValue={zlbh, "1", "1", "0", "LTCK",kwbh,托盘号, 1, 0,托盘所在设备ID};
				values.add(fieldsValue);
				sqls.add(insertStmt);
				wmsdb.preparedUpdate(sqls,values,false);
			}
			else if("1023".equals(托盘所在设备ID) || "1025".equals(托盘所在设备ID) 
					|| "1018".equals(托盘所在设备ID)){
				//产线空托盘码垛生成空托盘任务
				String kwbh=getEmpuyPalletRkkw(托盘号,货物高度类型,托盘所在设备ID);
				
				String insertStmt = DB.prepareInsertStmt("qtzl",
						new String[]{"zlbh", "zt", "lx", "tplx", "ckdm", "kwbh", "tpbh", "sl", "ykcs", "czr"});
				List sqls=new ArrayList();
				List values=new ArrayList();
				Integer zlbh = ServerUtil.nextInstNo(wmsdb,1);
				Object[] fieldsValue={zlbh, "1", "1", "2", "LTCK",kwbh,托盘号, 1, 0,托盘所在设备ID};
				values.add(fieldsValue);
				sqls.add(insertStmt);
				wmsdb.preparedUpdate(sqls,values,false);
			}
			else if("2222".equals(托盘所在设备ID)){
				//混料区生成整托空托盘入库指令,直接入码垛线1203前的跳线区域1203
				Integer zlbh = null;
				Instruction inst = new Instruction();
				inst.setType("入库");
				zlbh =ServerUtil.nextInstNo(wmsdb,1);
				// Unlike the 1202/1204 branches, this number is positive.
				inst.setNo(zlbh);
				inst.setCarrier(托盘号);
				inst.setFootprint(new String[]{"zt","sczl"});
				inst.setProducer(托盘所在设备ID);
				// This replaces the carrier set above, so the instruction carries the task number
				// as text, not the pallet number.
				inst.setCarrier(zlbh.toString());
				inst.setGotoDevice("1203");
				String insertStmt = DB.prepareInsertStmt("sczl",
						new String[]{"zlbh", "zt", "lx", "tplx", "ckdm", "kwbh", "tpbh", "sl", "ykcs", "czr"});
				List sqls=new ArrayList();
				List values=new ArrayList();
				// The sczl row records "1203" as its location, the same as the instruction's
				// target device.
				Object[] fieldsValue={zlbh, "1", "1", "2", "LTCK","1203",托盘号, 1, 0,托盘所在设备ID};
				values.add(fieldsValue);
				sqls.add(insertStmt);
				wmsdb.preparedUpdate(sqls,values,false);
				return inst;
			}
			else if("2227".equals(托盘所在设备ID) || "2228".equals(托盘所在设备ID) || "2229".equals(托盘所在设备ID)
					|| "2259".equals(托盘所在设备ID) || "2260".equals(托盘所在设备ID)|| "2261".equals(托盘所在设备ID)){//WCS上报回库
				//判断空托盘线辊道线是否存在未出库的空托盘指令,如没有才进行码垛
			if(wmsdb.hasAnyData("select 2 from qtzl where zt = 1 and tpcrk in (2218,2263,2232)",null)){
				throw new UnsupportedOperationException("存在未完成空托盘出库指令");
			}
			String zsl = (String) wmsdb.getSingleField("select sum(sl) sl  from cpkcxx where tpbh=? ", new Object[]{托盘号});
			// Exactly 25 counts as a full stack. Any other total takes the transfer-to-buffer path
			// below.
			if(Integer.parseInt(zsl)==25){
					String mesURL = (String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?", "MesUrl");
					String requestBody=getJxsMdxx(托盘号);
					meslw.log("机械手组盘完成接口请求：%s"+requestBody,3);
					String back= HttpUtils.sendPost(mesURL,requestBody, "UTF-8");
					JSONObject back2obj=JSON.parseObject(back);
					meslw.log("机械手组盘完成接口反馈：%s"+back,3);
					// An Error key in the MES reply aborts before any instruction number is taken
					// or any row changes.
					if(back2obj.containsKey("Error")){
						JSONObject error=JSON.parseObject(back2obj.get("Error").toString());
						throw new IllegalStateException("MES返回异常: "+error.getString("message"));
					}
					
					Instruction inst = new Instruction();
					inst.setType("入库");
					Integer zlbh = ServerUtil.nextInstNo(wmsdb,1);
					// Full-stack instructions carry a negative number, for example 57 becomes -57.
					zlbh =  zlbh*-1;
					jxslw.log("满垛申请任务，当前指令编号:"+zlbh, 2);
					inst.setNo(zlbh);
					inst.setCarrier(zlbh.toString());
					inst.setFootprint(new String[]{"zt","qtzl"});
					inst.setProducer(托盘所在设备ID);
					inst.setCarrier(zlbh.toString());
					inst.setGotoDevice("1203");
					List sqls=new ArrayList();
					List values=new ArrayList();
					List<Map<String, String>> list=wmsdb.getMappedRowsData(
							"select kwbh,tpbh,cpbh,lpxx,txm from cpkcxx  where tpbh=? ",托盘号);
					for(int i=0;i<list.size();i++){
						Map data=list.get(i);
						jxslw.log("托盘号:"+data.get("tpbh")+",库位编号:"+data.get("kwbh")+",产品编号:"+data.get("cpbh")+",批次:"+data.get("lpxx")+",rfid:"+data.get("txm"),2);
					}
					// After the report, the location bound to this device through EmptyPalletDist
					// is reset and its cpkcxx rows are deleted. Both statements go in one
					// preparedUpdate call.
					sqls.add("UPDATE kwjbxx SET zsl = 0, sjwzlx=NULL,sfwzzl=NULL,sfsd=0,suolx=null,tpbh=null,托盘个数=0,"
							+ "zlzt=null where kwbh=(select kwbh from  kwjbxx where EmptyPalletDist=? )");
					values.add(托盘所在设备ID);
					sqls.add("delete cpkcxx where kwbh=(select kwbh from  kwjbxx where EmptyPalletDist=?)");
					values.add(托盘所在设备ID);
					wmsdb.preparedUpdate(sqls, values,true);
					return inst;
				}else{
					Map hckw=new HashMap();
					// Both queries search pai L20/L21 for empty, unlocked locations with storeDist
					// 1. Devices 2227–2229 take the lowest lie below 17, and the others take the
					// highest lie.
					if("2227".equals(托盘所在设备ID) || "2228".equals(托盘所在设备ID) || "2229".equals(托盘所在设备ID)){
						hckw=wmsdb.getSingleRow(
								"select top 1 kwbh,EmptyPalletDist from kwjbxx where pai in ('L20','L21') and zsl= 0 and sfsd = 0 and lie<17 and storeDist=1"
								+ "order by lie  asc",new Object[]{});
					}else{
						hckw=wmsdb.getSingleRow(
								"select top 1 kwbh,EmptyPalletDist from kwjbxx where pai in ('L20','L21') and zsl= 0 and sfsd = 0 and storeDist=1"
										+ " order by lie  desc",new Object[]{});
					}
					String kwbh=hckw.get("kwbh").toString();
					// EmptyPalletDist of the chosen buffer location becomes the instruction's
					// target device.
					String deviceCode=hckw.get("EmptyPalletDist").toString();
					
				//可能上报连续重复移除请求,此处判断该堆垛轨道是否已有待处理的空托盘转库指令
					String zckwbh= (String) wmsdb.getSingleField("select kwbh from kwjbxx where EmptyPalletDist=?", 托盘所在设备ID);
				// Any cpzkzl row not yet at zt 2 for this source location makes the method return
				// null, so the caller gets no instruction.
				if(wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zckw = ?", new Object[]{zckwbh})){
				jxslw.log("已存在该库位的转库指令，暂不生成转出指令",2);
					return null;
				}
				Integer zlbh = ServerUtil.nextInstNo(wmsdb,1);
					// Arguments are number, source location, buffer location, operator label, an
					// empty string and a remark. The instruction number is read back from
					// params[0] after the call.
					Object[] params={zlbh, zckwbh,kwbh,"JXS码垛",
							"","强制码垛完成转出到缓存位"};
						wmsdb.callProcedure("p_生成整托盘转库指令", params,0,4);
				jxslw.log("强制推盘申请转库任务，当前指令编号:"+zlbh, 2);
					Instruction inst = null;
					inst = new Instruction(((Integer)params[0]).intValue());
					inst.setType("转库");
					inst.setCarrier(托盘号);
					inst.setProducer(托盘所在设备ID);
					inst.setGotoDevice(deviceCode);
					System.out.println("判断托盘未满垛后转库");
					return inst;
				}
			}else
				throw new UnsupportedOperationException("托盘 "+托盘号+"未找到入库指令！");
			records = wmsdb.getVDataWithPrepareStatement(sql获取指定托盘号的组盘记录, 托盘号);
					//重新获取指定托盘号的组盘记录
		}
		// Row 0 is the task with the highest instruction number, because of the descending sort.
		Vector<String> firstRow=(Vector<String>) records.get(0);
		Integer zlbh = new Integer(ServerUtil.getInt(firstRow.get(0)));
		分配的库位号 = firstRow.get(1);
		boolean 下发到目的地=!"1".equals(firstRow.get(6));
		String 入库产品质量 = firstRow.get(7);
		String ERP_ROW_ID = firstRow.get(8);
		String 入库仓库 = firstRow.get(10);
		String ykcs ="0";
		// The lowercased name is what the table checks below compare against.
		String 存储入库指令记录的表=firstRow.get(2).toLowerCase();
System.out.println(存储入库指令记录的表);
		String 反馈指令状态的字段=firstRow.get(3);
		String 搜索库位起始排号=null,搜索库位截止排号=null;
		String 指令表=firstRow.get(2),数量=firstRow.get(5);


		// Reference comparison: only the DB.NULL object itself counts as "no location set".
		if(分配的库位号==DB.NULL){//入库任务未指定入库的库位,需动态分配库位
			 //判断指令所在的表
			boolean rkzl=存储入库指令记录的表.equals("cprkzl"),zkzl=false,qckc=false,qtzl=存储入库指令记录的表.equals("qtzl");

			// The non-short-circuit | evaluates both assignments, so at most one of rkzl, zkzl and
			// qckc ends up true. For example, "CPZKZL" lowercases to cpzkzl, giving rkzl false,
			// zkzl true and qckc false.
			if(!(rkzl|( zkzl = !rkzl&&存储入库指令记录的表.equals("cpzkzl"))|( qckc = !(rkzl|zkzl)&&存储入库指令记录的表.equals("ck_qckc")) )){
				//不是成品入库指令，不能指定库位,需手工指定
				if(zlbh>0&&"qtzl".equals(存储入库指令记录的表)){
					String kwbh=getEmpuyPalletRkkw(托盘号, 货物高度类型, 托盘所在设备ID);
					Instruction inst = new Instruction(zlbh.intValue());
					inst.setType("入库");
					if(kwbh != null){
						inst.setFootprint(new String[]{"zt","qtzl"});
						inst.setTo(new StockCell(kwbh));
						inst.setCarrier(托盘号);
						inst.setRemark("空托盘，托盘号 ："+托盘号+", 入 "+new StockCell(kwbh));
						// The quantity column is parsed as a short, so a non-numeric value throws
						// NumberFormatException.
						inst.emptySalvers = Short.parseShort(firstRow.get(5));
					}
					return inst;
				}
				throw new UnsupportedOperationException("托盘 "+托盘号+" 对应的入库作业指令需手工指定库位");
			}

			// An allocation failure is logged and rethrown, so the updates below never run
			// without an allocated location.
			try{
				if(分配的库位号 == null || 分配的库位号 == DB.NULL){
					System.out.println("分配的库位号 == null");
		logWriter.debug("获取指定托盘号的组盘任务:托盘号:"+ 托盘号 +" 库位编号为空,尝试重新分配");
					 分配的库位号 = getRkkw(托盘号, 1,托盘所在设备ID);
				}
			}catch(RuntimeException e){
				logWriter.log("执行获取库位出错 "+e,1);
				e.printStackTrace();
				throw e;
			}

			if(rkzl){
				// Only positive instruction numbers are written back to cprkzl.
				if(zlbh >0){//入库任务
					// The zt!=2 condition leaves finished tasks untouched. The row records the
					// location, height type and reporting device.
					wmsdb.preparedUpdate("UPDATE cprkzl SET zt=1,kwbh=?,ykcs=?,wpgd=?,tpcrk=? WHERE zlbh=? AND zt!=2",
						new Object[]{分配的库位号, ykcs,货物高度类型,托盘所在设备ID, zlbh},true);
				}
			}else if(zkzl){
				wmsdb.preparedUpdate("UPDATE cpzkzl SET zt=1,zrkw=?,zrkwkc=? WHERE zlbh=? AND zt!=2",
					new Object[]{分配的库位号, ykcs, zlbh},true);
			}else if(qckc){
				wmsdb.preparedUpdate("UPDATE ck_qckc SET zt=1,kwbh=? WHERE zlbh=? AND zt!=2",
					new Object[]{分配的库位号, zlbh},true);
			}else if(qtzl){
				wmsdb.preparedUpdate("UPDATE qtzl SET zt=1,kwbh=? WHERE zlbh=? AND zt!=2",
					new Object[]{分配的库位号,zlbh},true);
			}
		}

		// All task rows are passed on, together with the table name and status field read from row
		// 0.
		Instruction inst = 生成托盘对应的入库作业指令(托盘号, zlbh, 分配的库位号, records
			,存储入库指令记录的表, 反馈指令状态的字段);
		// The producer is set to the zlzt column value, not the device.
		if(inst!=null)inst.setProducer(入库产品质量);
System.out.println("运行到最后返回："+inst);
		return inst;
	}

}
