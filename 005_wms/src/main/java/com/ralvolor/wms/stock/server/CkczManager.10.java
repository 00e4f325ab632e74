package com.ralvolor.wms.stock.server;

import com.ralvolor.wms.jkgl.server.WebServiceLogger;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CkczManager implements OperationInterface, MaintainType, SysConstant {
	 LogWriter jxslw = WebServiceLogger.getInstance2(getClass().getName());
	 private static DB wmsdb;
	 private static LogWriter logWriter;
	 /**
	  * Serialised per instance so concurrent requests from the same device group cannot both pass
	  * the pending-instruction checks before either one is inserted. The device number picks the
	  * branch. Transfer branches return null when nothing can be generated, outbound branches
	  * throw when no cell is found, and unknown devices throw.
	  */
	 private  synchronized Object applyEmptyPattet(String deviceNo, String palletNo) throws Exception {
		logWriter.info("拆盘机申请任务:" + deviceNo);
		Instruction inst = null;
		if ("2259".equals(deviceNo) || "2260".equals(deviceNo) || "2261".equals(deviceNo)) {
			// Marks the device's type 0 request as being handled. It is reset to 0 only after an
			// instruction is built, so any early return below leaves status at 1.
			wmsdb.preparedUpdate("update applyEmptyPallet set status=1 where deviceCode=? and type=0 ", deviceNo, true);
			String zrkwbh =(String)wmsdb.getSingleField(
					"select  kwbh from kwjbxx where emptyPalletDist=?", deviceNo); 
			String cpbh = (String) wmsdb.getSingleField(
					"select cpbh from jxsmpjl where jxscode='JXS2' and status=2 ",
					null);
			String lpxx = (String) wmsdb.getSingleField(
					"select lpxx from jxsmpjl where jxscode='JXS2' and status=2 ",
					null);
			Map deviceMap = wmsdb.getSingleRow(
					"select top 1 a.emptyPalletDist,a.kwbh,a.tpbh from kwjbxx a left join cpkcxx b on a.kwbh=b.kwbh" 
					+ " and  a.pai in ('L20','L21') and a.kwbh not in ('L21-09-1','L21-10-1', 'L21-11-1','L21-20-1','L21-21-1','L21-22-1') and storeDist=1  where b.cpbh=? and b.lpxx = ? GROUP BY a.emptyPalletDist,a.kwbh,a.tpbh,a.zsl",new Object[]{cpbh,lpxx});
			if (deviceMap == DB.EMPTY) {
				return null;
			}
			String zckwbh = deviceMap.get("kwbh").toString();
			String zktpbh = deviceMap.get("tpbh").toString();
			// Any cpzkzl row whose zt is not 2 still occupies the source cell, so no second
			// transfer out of it is generated.
			if (wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zckw = ?", new Object[]{zckwbh})) {
				jxslw.log("已存在该库位的转出指令，暂不生成转出指令", 2);
				return null;
			}
			// The same guard applies on the target side: one open transfer per destination cell.
			if (wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zrkw = ?", new Object[]{zrkwbh})) {
				jxslw.log("已存在该转入库位的转入指令，暂不生成转入指令", 2);
				return null;
			}
			int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			inst = new Instruction(zlbh);
			Object[] params = { zlbh, zckwbh, zrkwbh, "", "", "申请空盘补盘" };
			
			 
			if (wmsdb.hasAnyData("select 2 from cpzkzl  where zctp=? and zt in (0,1) ", zckwbh)) {
				return null;
			}
			// Parameter order is instruction number, source cell, target cell, two empty strings,
			// remark.
			wmsdb.callProcedure("p_生成整托盘转库指令", params, 0, 4);
			jxslw.log("首次生成申请补盘转库指令:指令编号:" + zlbh + ",库位编号:" + zckwbh + ",托盘编号:"
					+ zktpbh, 2);
			String devicezr = (String) wmsdb.getSingleField(
					"select emptyPalletDist from kwjbxx where kwbh=?", zrkwbh);
			String devicezc = (String) wmsdb.getSingleField(
					"select emptyPalletDist from kwjbxx where kwbh=?", zckwbh);
			inst.setType("转库");
			inst.setProducer(deviceMap.get("emptyPalletDist").toString());
			inst.setGotoDevice(deviceNo);
			inst.setCarrier(deviceMap.get("tpbh").toString());
			// Ties the instruction's state to the zt column of its cpzkzl row.
			inst.setFootprint(new String[]{"zt", "cpzkzl"});
			InstructionFacade instFasade = new InstructionFacade();
			instFasade.setTable("cpzkzl");
			instFasade.setCkdm("LTCK");
			instFasade.setInst(inst);

			wmsdb.preparedUpdate("update applyEmptyPallet set status=0 where deviceCode=? ", deviceNo, true);
		}
		else if ("2227".equals(deviceNo)  ||"2228".equals(deviceNo) ||"2229".equals(deviceNo)) {
			wmsdb.preparedUpdate("update applyEmptyPallet set status=1 where deviceCode=? and type=0", deviceNo, true);
			  String zrkwbh =(String)wmsdb.getSingleField(
					"select  kwbh from kwjbxx where emptyPalletDist=?", deviceNo); 
			// This line takes the newest status 1 record of JXS1 by mpjlh. The JXS2 branch takes
			// status 2 without ordering.
			String cpbh = (String) wmsdb.getSingleField(
					"select top 1 cpbh from jxsmpjl where jxscode='JXS1' and status=1 order by mpjlh desc",
					null);
			String lpxx = (String) wmsdb.getSingleField(
					"select top 1 lpxx from jxsmpjl where jxscode='JXS1' and status=1 order by mpjlh desc ",
					null);
			Map deviceMap = wmsdb.getSingleRow(
					"select top 1 a.emptyPalletDist,a.kwbh,a.tpbh,a.zsl from kwjbxx a left join cpkcxx b on \r\n a.kwbh=b.kwbh "
					+ " where a.pai in('L20','L21') and a.kwbh not in ('L21-09-1','L21-10-1', 'L21-11-1','L21-20-1','L21-21-1','L21-22-1')  and storeDist=1 AND CPBH=? and lpxx=? " 
					+ " GROUP BY a.emptyPalletDist,a.kwbh,a.tpbh,a.zsl"
					, 
					new Object[]{cpbh,lpxx});
			// No cached tray with the same material and batch was found, so the request waits for
			// the destacker to supply an empty tray.
			if (deviceMap == null) {
				jxslw.log("码垛工位申请托盘," + "缓存位无相同物料托盘,"+ "物料编码:" + cpbh + ",批次:" + lpxx + "等待拆盘机补空盘", 2);
				return null;
			}
			jxslw.log("码垛工位申请托盘," + "缓存位存在相同物料托盘,"+ "物料编码:" + cpbh + ",批次:" + lpxx, 2);
			String zckwbh = deviceMap.get("kwbh").toString();
			String zktpbh = deviceMap.get("tpbh").toString();
			if (wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zckw = ?", new Object[]{zckwbh})) {
				jxslw.log("已存在该库位的转出指令，暂不生成转出指令", 2);
				return null;
			}
			if (wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zrkw = ?", new Object[]{zrkwbh})) {
				jxslw.log("已存在该转入库位的转入指令，暂不生成转入指令", 2);
				return null;
			}
			int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			inst = new Instruction(zlbh);
			Object[] params = { zlbh, zckwbh, zrkwbh, "", "", "申请空盘补盘" };
			
			 
			if (wmsdb.hasAnyData("select 2 from cpzkzl  where zctp=? and zt in (0,1) ", zckwbh)) {
				return null;
			}
			wmsdb.callProcedure("p_生成整托盘转库指令", params, 0, 4);
			jxslw.log("首次生成申请补盘转库指令:指令编号:" + zlbh + ",库位编号:" + zckwbh + ",托盘编号:"
					+ zktpbh, 2);
			String devicezr = (String) wmsdb.getSingleField(
					"select emptyPalletDist from kwjbxx where kwbh=?", zrkwbh);
			String devicezc = (String) wmsdb.getSingleField(
					"select emptyPalletDist from kwjbxx where kwbh=?", zckwbh);
			inst.setType("转库");
			inst.setProducer(deviceMap.get("emptyPalletDist").toString());
			inst.setGotoDevice(deviceNo);
			inst.setCarrier(deviceMap.get("tpbh").toString());
			inst.setFootprint(new String[]{"zt", "cpzkzl"});
			InstructionFacade instFasade = new InstructionFacade();
			instFasade.setTable("cpzkzl");
			instFasade.setCkdm("LTCK");
			instFasade.setInst(inst);

			wmsdb.preparedUpdate("update applyEmptyPallet set status=0 where deviceCode=? ", deviceNo, true);		
		}
		else if ("2232".equals(deviceNo) ||"2263".equals(deviceNo)) {
		// The second argument is the tray type, also written to tplx below: "0" here, "2" for
		// 1401, "1" for 2218.
		String kwbh = this.getEmptyPalletCkkw(deviceNo,"0");
				if (kwbh == DB.EMPTY) {
					throw new RuntimeException(String.format("未找到可出库位"));
				} 
				int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
				inst = new Instruction(zlbh);
			    Object tpbh = wmsdb.getSingleField("select tpbh from kwjbxx where kwbh=?", new Object[]{kwbh});
			  //插入指令
				String insertStmt = DB.prepareInsertStmt("qtzl", new String[]{"zlbh","lx","tplx","ckdm","kwbh","tpbh","sl","ykcs","czr"});
				List sqls = new ArrayList();
				List values = new ArrayList(); 
				// Values follow the column list above, e.g. zlbh, lx "0", tplx "0", ckdm LTCK,
				// cell, tray, sl 1, ykcs 1, czr = device number.
				Object[] fieldsValue = new Object[]{zlbh,"0","0","LTCK",kwbh,tpbh,1,1,deviceNo};
				values.add(fieldsValue);
				sqls.add(insertStmt);
				wmsdb.preparedUpdate(sqls, values, false);
				inst.setType("整盘出库");
				inst.setFootprint(new String[]{"zt", "qtzl"});
				inst.setProducer(deviceNo); 
				inst.setFrom(new StockCell(kwbh));  
				inst.setCarrier(tpbh.toString());
		}
		else if ("1401".equals(deviceNo)) {  
		String kwbh= this.getEmptyPalletCkkw(deviceNo,"2");
				if (kwbh == DB.EMPTY) {
					throw new RuntimeException(String.format("未找到可出库位"));
				} 
				int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
				inst = new Instruction(zlbh);
			    Object tpbh = wmsdb.getSingleField("select tpbh from kwjbxx where kwbh=?", new Object[]{kwbh});
				inst.setType("整盘出库");
				inst.setFootprint(new String[]{"zt", "qtzl"});
				inst.setProducer(deviceNo); 
				inst.setFrom(new StockCell(kwbh));  
				inst.setCarrier(tpbh.toString());
			  //插入指令
				String insertStmt = DB.prepareInsertStmt("qtzl", new String[]{"zlbh","lx","tplx","ckdm","kwbh","tpbh","sl","ykcs","czr"});
				List sqls = new ArrayList();
				List values = new ArrayList(); 
				Object[] fieldsValue = new Object[]{zlbh,"0","2","LTCK",kwbh,tpbh,1,1,deviceNo};
				values.add(fieldsValue);
				sqls.add(insertStmt);
				wmsdb.preparedUpdate(sqls, values, false); 
		}
		else if ("2218".equals(deviceNo)) {
		String kwbh = this.getEmptyPalletCkkw(deviceNo,"1");
			if (kwbh == DB.EMPTY) {
			throw new RuntimeException(String.format("未找到可出库位"));
				} 
			System.out.println("1");
			Object tpbh = wmsdb.getSingleField("select tpbh from kwjbxx where kwbh=?", new Object[]{kwbh});
			String insertStmt = DB.prepareInsertStmt("qtzl", new String[]{"zlbh","lx","tplx","ckdm","kwbh","tpbh","sl","ykcs","czr"});
			List sqls = new ArrayList();
			List values = new ArrayList(); 
			int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			inst = new Instruction(zlbh);
			Object[] fieldsValue = new Object[]{zlbh,"0","1","LTCK",kwbh,tpbh,1,1,deviceNo};
			values.add(fieldsValue);
			sqls.add(insertStmt);
			inst.setType("整盘出库");
			inst.setFootprint(new String[]{"zt", "qtzl"});
			inst.setProducer(deviceNo); 
			inst.setFrom(new StockCell(kwbh));  
			inst.setCarrier(tpbh.toString());
			wmsdb.preparedUpdate(sqls, values, false);
			// This branch returns directly; the others fall through to the shared return.
			return inst;
		} else {
			throw new RuntimeException("无效的申请空盘设备:" + deviceNo);
		}
		return inst;
	}
	/**
	 * Builds the move that clears the shallow cell (wckw of the deep instruction's source) so the
	 * deep cell can be reached. Returns null when no target cell is available.
	 */
	public Instruction 生成浅货位转库任务(Instruction 操作深货位的指令,Object user){ 
		String 参考库位=操作深货位的指令.getFrom().getKwbh();
		 
		String sql="SELECT a.wckw,b.tpbh FROM kwjbxx a,kwjbxx b WHERE a.kwbh=? AND a.wckw=b.kwbh";
		Map<String, String> 转出库位信息 = wmsdb.getSingleRow(sql, 参考库位);
		if (转出库位信息 == null) {
			throw new RuntimeException(String.format("未找到库位 %s 定义", new Object[] { 参考库位 }));
		}
		
		String stopCell=转出库位信息.get("wckw");//浅货位
		String tpbh=转出库位信息.get("tpbh");
		String 转入库位=getNewKwbh(Integer.valueOf(操作深货位的指令.getNo()),参考库位,null);
		if(转入库位==DB.EMPTY){
			 log(String.format("未找到可放入前货位 %s 上托盘 %s 的入库库位", new Object[] { stopCell,tpbh }), "生成浅货位转库任务");
			 return null;
		}else{
			String 备注=操作深货位的指令.getRemark();
			if(备注==null){
				备注="";
			}
			if(user==null){
				user="";
			}
		 	 
			String flag=(String) wmsdb.getSingleField("select sfwzzl from kwjbxx where kwbh=? ", stopCell);
			Instruction inst=null;
			// Flag M creates cpZkzl main and detail rows. Flag T only moves the cell records. Any
			// other flag returns null.
			if("M".equals(flag)){
				String zlbh = createFullzkzl(null, stopCell, 转入库位, user.toString(), "",备注);
				inst = new Instruction(Integer.parseInt(zlbh));
				inst.setType("转库");
				inst.setCarrier(tpbh);
				inst.setFrom(new StockCell(stopCell));
				inst.setTo(new StockCell(转入库位));
			}else if("T".equals(flag)){
				//生成负数编号的指令
				  String zlbh = ServerUtil.nextInstNo(wmsdb, 1).toString();
				  inst = new Instruction(Integer.parseInt(zlbh));
				  inst.setType("转库");
				  inst.setCarrier(tpbh);
				  inst.setFrom(new StockCell(stopCell));
				  inst.setTo(new StockCell(转入库位));
				  // The negated number marks a T move that has no cpZkzl row behind it.
				  inst.setNo(-1 * Integer.parseInt(zlbh));
				  
				  // 立即更新托盘转移了
				  List sqllist=new ArrayList();
				  List paramlist=new ArrayList();
				  // Clearing the source and filling the target run as one batch, so the tray is
				  // never recorded in both cells.
				  sqllist.add("update kwjbxx set zsl=0,sfwzzl=null, tpbh=null, 托盘个数=null where kwbh=?");
				  paramlist.add( 			new Object[] { stopCell});
				  sqllist.add("update kwjbxx set zsl=1,sfwzzl ='T', tpbh =? , 托盘个数 =1 where kwbh=?");
				  paramlist.add( 			new Object[] {tpbh,转入库位});
				if (sqllist.size() > 0) {
					wmsdb.preparedUpdate(sqllist, paramlist,true);
				}
			}
			return inst;
		}
	}
		// 生成主子表指令
		private static String createFullzkzl(String zlbh, String zckw, String zrkw, String czr, String pzbh,String bz) {
			
			
			// Precondition: the source cell must hold stock. This is checked before a number is
			// drawn.
			if (!wmsdb.hasAnyData("select 2 from cpkcxx where kwbh=?",zckw)) {
				throw new RuntimeException("分配转出库位不存在库存，人工处理");
			}
	
			if (zlbh == null) {
				zlbh = ServerUtil.nextInstNo(wmsdb, 1).toString();
			}
	
			// The target must hold no stock and must have SFSD 0.
			if (wmsdb.hasAnyData("select 2 from cpkcxx where kwbh=?",zrkw)
					|| wmsdb.hasAnyData("select 2 from kwjbxx where kwbh=? and SFSD <> 0",zrkw)) {
				throw new RuntimeException("分配转入库位存在库存或库位已锁定");
			}
	
			// 生成主表数据
			Map zckwxx = wmsdb.getSingleRow(
					"select max(tpbh) tpbh, sum(sl) sl from cpkcxx where kwbh=?",
					zckw);
			// Uses max(tpbh), so a cell holding several trays only has the rows of that tray
			// copied as details.
			String zctp = (String) zckwxx.get("tpbh");
			String zczsl = (String) zckwxx.get("sl");
			List sqllist = new ArrayList();
				List paramlist = new ArrayList();
			sqllist.add(" INSERT INTO cpZkzl(zlbh,zcck,zckw,zctp,zckwkc,zrck,zrkw,zrtp,zrkwkc,zt, czr,bz)  VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
			// The target tray and quantity repeat the source values. zt starts at 0, and czr is
			// always the fixed text rather than the parameter.
			paramlist.add(new Object[] {zlbh, "LTCK",zckw, zctp,zczsl, "LTCK",zrkw, zctp,zczsl, 0,"自动转库",bz });
			

				List<Map<String, String>> list = wmsdb.getMappedRowsData(
						"select * from cpkcxx where kwbh=? and tpbh=? ",
						new Object[] { zckw, zctp });
				for (int i = 0; i < list.size(); i++) {
					Map one = list.get(i);
					String jlh = (String) one.get("jlh");
					String cpbh = (String) one.get("cpbh");
					String cpmc = (String) one.get("cpmc");
					String lpxx = (String) one.get("lpxx");
					String sl = (String) one.get("sl");
					String zlzt = (String) one.get("zlzt");
					String orderno = (String) one.get("orderno");
					String buildno = (String) one.get("buildno");
					String txm = (String)one.get("txm");
					sqllist.add(" INSERT INTO cpZkzlMX(zlbh,JLH,CPBH,LPXX,YKCS,SL,CPMC,ZLZT,JZL,TXM)\r\n  VALUES(?,?,?,?,?,?,?,?,?,?)");
					// YKCS and SL both receive the stock quantity; JZL is always "1".
					paramlist.add(new Object[] { zlbh, jlh, cpbh, lpxx, sl, sl,cpmc, zlzt, "1",txm });
				}

		if (sqllist.size() > 0) {
			// The main row is queued first, so it is written before its detail rows in the same
			// batch.
			wmsdb.preparedUpdate(sqllist, paramlist,true);
		}
		return zlbh;
	}

		
		/**
		 * Always writes at debug level; logType has no effect.
		 */
		private void log(String message, String logType) {

			logWriter.debug(message);
		}
		
	public static void main(String[] args) {


	}

	
}
