/*
 * Processes one status report from the warehouse control system for one instruction. The
 * instruction's footprint names the table and status column to update. When a destination location
 * is reported, the code first moves the stored location to match it. When the instruction is
 * finished, it either closes that one instruction through p_finishInstruction or, when it is the
 * last open instruction of a receipt or issue document of the listed types, posts the document to
 * the MES URL and sets djzt from the reply. The static wmsdb must be set before any call. Only
 * busy outbound reports get a non-null result, the tray information.
 */
package com.ralvolor.wms.stock.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wms.cpgl.server.CpckglManager;
import com.ralvolor.wms.cpgl.server.CprkglManager;
import com.ralvolor.wms.jkgl.data.HttpUtils;
import com.ralvolor.wms.jkgl.server.WebServiceLogger;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 出库操作服务端管理类
 */
public class CkczManager implements OperationInterface , MaintainType ,SysConstant{
	//数据库访问类对象
	private static DB wmsdb;
	/**
	 * Per-instance logger used only for the MES audit request and reply lines.
	 */
	LogWriter meslw = WebServiceLogger.getInstance1(this.getClass().getName());
	
	/**
	 * 处理监控系统(WCS)反馈的指令执行状态
	 * @throws Exception 
	 */
	private String 监控系统反馈指令执行状态(Instruction an) throws Exception {
		String sql;
		System.out.println("监控系统反馈指令执行状态");
		log(String.format("监控系统反馈指令执行状态,指令编号:%s",an.getNo()), "WCS任务反馈");
		
		// The MES endpoint is read from sys_config under key MesUrl on every report and shared by
		// the inbound and outbound audit calls below.
		String mesURL = (String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?", "MesUrl");
		
		
		// The footprint is expected to hold at least two strings: index 0 is the status column to
		// write and index 1 is the table name, which is concatenated into later SQL.
		String[] footprint = (String[]) an.getFootprint();
		
		String actStatusField = footprint[0];
		
		String table = footprint[1];
		System.out.println("table:"+table);
		// new Integer(String) parses the instruction number, so a non-numeric number throws
		// NumberFormatException before any update runs.
		Integer zlbh = new Integer(an.getNo());
		Object status = an.getStatus();//状态
		System.out.println("status:"+status);
		// This stays null when the report has no destination, and then the whole relocation block
		// below is skipped.
		String 实际入库库位 = an.getTo()!=null?an.getTo().getKwbh():null;//实际入库位
		String taskType=an.getType();
		ServerUtil.log(wmsdb, table, "指令号:"+zlbh+",状态:"+status+",库位:"+实际入库库位+",任务类型:"+taskType);
		// A qualified task type keeps only the text after its last dot, so "a.拣选回库" becomes
		// "拣选回库". Because of the indexSep>0 test, a dot at position 0 is left in place.
		int indexSep=taskType.lastIndexOf('.');
		if (indexSep>0) {
			taskType=taskType.substring(indexSep+1);
			System.out.println("taskType:"+taskType);
		}
		// For pick-return tasks the status column is replaced: hkzt in ckzl and cpPddMx, zt
		// elsewhere. This choice decides which completion branch below runs.
		if ( "拣选回库".equals(taskType) ) {
			if ( "ckzl".equals(table) || "cpPddMx".equals(table) ) {
				actStatusField="hkzt";
			}else {
				actStatusField="zt";
			}
		}
			
		// Each table has its own rule for adopting the reported location, and each applies only
		// when that location differs from the stored one.
		if ( 实际入库库位!=null ) {//实际入库位不为空,表示有可能改位(重新搬运)
			if ( table.equals("cprkzl") ) {//入库子表
				sql = "SELECT kwbh,pzbh,zt FROM "+table+" WHERE zlbh=?";
				Map<String,String> fieldsValue = wmsdb.getSingleRow(sql, zlbh);
				//只有重新分配库位，才需要进行
				if ( fieldsValue!=DB.EMPTY && !fieldsValue.get("kwbh").equals(实际入库库位) ) {
					String pzbh = fieldsValue.get("pzbh");

					// zt "2" means the inbound instruction already finished. Its stored location
					// is marked as holding one tray, and the location is not reassigned.
					if ( "2".equals(fieldsValue.get("zt")) ) {
						//更新库存信息
						wmsdb.preparedUpdate("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh IN(?)", new Object[]{fieldsValue.get("kwbh")}, false);
						log(String.format("cprkzl 满入处理,反馈时入库任务 %d 已经提前完成。反馈入库库位 %s", zlbh, 实际入库库位), "WCS任务反馈");
					}
					else if ( ServerUtil.isNull(pzbh) || wmsdb.hasAnyData("SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0 AND sflz=1",pzbh) ) {
						// Values are bound in the order kwbh, ykcs, then the key zlbh, matching
						// the column list given here.
						sql = DB.prepareUpdateStmt(table, new String[]{"kwbh","ykcs"}, "zlbh");
						Object 实际入库库位当前库存总数 = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", 实际入库库位);
						wmsdb.preparedUpdate(sql,new Object[]{实际入库库位,实际入库库位当前库存总数,zlbh} , false);
					}
				}
			}
			else if ( table.equals("ckzl") && ( "入库".equals(taskType) || "拣选回库".equals(taskType) ) ) {//出库,拣选回库
				sql = "SELECT kwbh,pzbh,zt FROM "+table+" WHERE zlbh=?";
				Map<String,String> fieldsValue = wmsdb.getSingleRow(sql, zlbh);
				//只有重新分配库位，才需要进行
				if ( fieldsValue!=DB.EMPTY && !fieldsValue.get("kwbh").equals(实际入库库位) ) {
					String pzbh = fieldsValue.get("pzbh");
					if ( "2".equals(fieldsValue.get("zt")) ) {
						wmsdb.preparedUpdate("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh IN(?)",new Object[]{fieldsValue.get("kwbh")},false);		
						log(String.format("ckzl 反馈时出库任务 %d 已经提前完成。反馈入库库位 %s", zlbh , 实际入库库位), "WCS任务反馈");
					}
					else if ( wmsdb.hasAnyData("SELECT 2 FROM ckd WHERE ckdh=? AND zt=0 AND sflz=0",pzbh) ) {
						sql = DB.prepareUpdateStmt(table, new String[]{"kwbh","ykcs"}, "zlbh");
						Object 实际入库库位当前库存总数 = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", 实际入库库位);
						wmsdb.preparedUpdate(sql,new Object[]{实际入库库位,实际入库库位当前库存总数,zlbh} , false);
					}
				}
			}
			else if ( table.equals("qtzl") ) {//其他作业
				sql = "SELECT kwbh FROM "+table+" WHERE zlbh=?";
				System.out.println("qtzl back:"+zlbh);
				Map<String,String> fieldsValue = wmsdb.getSingleRow(sql, zlbh);
				if ( fieldsValue!=null && !fieldsValue.get("kwbh").equals(实际入库库位) ) {
					//判断指令是否未完成
					if ( wmsdb.hasAnyData("SELECT 2 FROM qtzl WHERE zlbh=? AND lx=1 AND zt!=2",zlbh) ) {
						sql = DB.prepareUpdateStmt(table, new String[]{"kwbh","ykcs"}, "zlbh");
						Object 实际入库库位当前库存总数 = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", 实际入库库位);
						wmsdb.preparedUpdate(sql,new Object[]{实际入库库位,实际入库库位当前库存总数,zlbh} , false);
						wmsdb.callProcedure("p_finishInstruction", table,zlbh,null,an.getProducer(),实际入库库位);
					}
					else {
						log(String.format("qtzl 反馈时空盘任务 %d 已经提前完成。反馈入库库位 %s", zlbh,实际入库库位), "WCS任务反馈");
					}
				}
				
			}
			else if ( "cpZkzl".equalsIgnoreCase(table) ) {
				sql = "SELECT zrkw FROM "+table+" WHERE zlbh=?";
				Map<String,String> fieldsValue = wmsdb.getSingleRow(sql, zlbh);
				if ( fieldsValue!=null ) {
					String kwbh = fieldsValue.get("zrkw");
					System.out.println(kwbh);
					//修改的库位是立体库库位(L开头)时,才更新转入库位及其库存
					if ( !kwbh.equals(实际入库库位) && 实际入库库位.startsWith("L") ) {
						sql = DB.prepareUpdateStmt(table, new String[]{"zrkw","zrkwkc"}, "zlbh");
						Object 实际入库库位当前库存总数 = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", 实际入库库位);
						wmsdb.preparedUpdate(sql,new Object[]{实际入库库位,实际入库库位当前库存总数,zlbh} , false);
					}
				}
			}
			else if ( table.equals("sczl") ) {
				// For sczl the reported status is written straight into zt, whatever its value.
				wmsdb.preparedUpdate("update sczl set zt = ? where zlbh=?", new Object[]{status,zlbh}, true);
			}
		}
		//对于状态是完成,可进行以下处理; 否则只对子表指令状态进行跟踪反馈
			if( Instruction.FINISHED.equals(status) && actStatusField.equals("zt") && 
					table.equalsIgnoreCase("cprkzl") && "入库".equals(taskType) 
					&& wmsdb.hasAnyData("SELECT 2 FROM "+table+" WHERE zt!=2 AND zlbh=?", zlbh) ) {
				//同步处理,避免同一单据的多条指令同时反馈时重复处理
				synchronized ("TM") {	
					// The inbound completion path needs a finished report on zt, table cprkzl,
					// task 入库, and a row not yet at 2. The lock is the interned literal "TM",
					// shared with the other blocks in this JVM, so two instructions of the same
					// receipt are not judged "last" at the same moment.
					Object pzh=wmsdb.getSingleField("select  distinct  pzbh from cprkzl where zlbh = ?", new Object[] {zlbh});
						System.out.println("wcs反馈指令，单据："+pzh);				
					    //判定单据是否为需要MES审核的入库类型
					   	if ( wmsdb.hasAnyData("select 2 from cprkd where ysdh=? and zt =0 and lx in (1001,1002,1003,1004,1005)",  new Object[]{pzh})
					   			&& !wmsdb.hasAnyData("SELECT 2 FROM cprkzl  WHERE pzbh=? and zt !=2 and zlbh != ? ",  new Object[]{pzh,zlbh}))  { //判定该单据是否存在未完成指令
							//调用MES审核接口
							String sql1 = "select ysdh,lx from cprkd where lx in (1001,1002,1003,1004,1005) and zt =0 and ysdh=? ";
							List<Object> pa=new ArrayList<>();
							List<String> keys=new ArrayList<>();
							// The receipt row supplies the document number and type passed to the
							// MES request builder.
							Map map = wmsdb.getSingleRow(sql1, pzh);
							
							String pzbh = (String) map.get("ysdh");

							String rklx = (String) map.get("lx");

							System.out.println("wcs反馈指令，开始审核，mes单据："+pzh);
							String requestBody1 = CprkglManager.getJsonToJK(pzbh, rklx);
							meslw.log("入库审核接口请求：%s" + requestBody1, 3);
							System.out.println("requestBody:"+requestBody1);
							// The request is sent as a UTF-8 POST. An "Error" key in the JSON
							// reply leaves the receipt at djzt 1. Any other reply sets djzt 2 and
							// finishes the receipt through p_finishRkd.
							String back = HttpUtils.sendPost(mesURL, requestBody1, "UTF-8");
							
							meslw.log("入库审核接口反馈：%s" + back, 3);
							System.out.println("back:"+back);
							JSONObject jb1 = JSON.parseObject(back);
							if ( jb1.containsKey("Error") ) { //反馈包含Error时单据状态置1,否则置2并完成单据
								wmsdb.preparedUpdate("update cprkd set djzt = 1 where ysdh =? ",  pzbh, true);
							} else {
								//更新单据状态
								wmsdb.preparedUpdate("update cprkd set djzt = 2 where ysdh =? ",  pzbh, true);
								//完成入库单
								wmsdb.callProcedure("p_finishRkd",  pzbh,1);								
							}
					   	} else {
							// Otherwise (other types, receipt not open, or instructions still open)
							// only this instruction is closed and the receipt is left to the procedure.
							wmsdb.callProcedure("p_finishInstruction", table,zlbh,null,an.getProducer(),实际入库库位);
					   	}			
			   }				
		}
		
		// This branch runs for any finished ckzl report, pick-return included, whichever status
		// column was chosen. The SQL guard below limits it.
		if ( Instruction.FINISHED.equals(status) && table.equalsIgnoreCase("ckzl") ) {
			System.out.println("指令完成反馈");
			// Runs only when no pick-return is pending, meaning hkzt is already 2 or was never
			// set, and only once: an instruction already at zt 2 is not finished again.
			if( (wmsdb.hasAnyData("SELECT 2 FROM "+table+" WHERE (hkzt=2 or hkzt is null) AND (zt!=2 OR zt IS NULL) AND zlbh=?", zlbh))) {
				//同步处理,避免同一单据的多条指令同时反馈时重复处理
				synchronized ("TM") {	
						//当前指令所在单据
						Object pzh=wmsdb.getSingleField("select  distinct  pzbh from ckzl where zlbh = ?", new Object[] {zlbh});
						   	// The outbound audit covers issue types 2001–2005 and only fires when
						   	// no other instruction on the same document is unfinished. Any other
						   	// case just closes this instruction.
						   	if ( wmsdb.hasAnyData("select 2 from ckd where ckdh=? and cklx in (2001,2002,2003,2004,2005)",  new Object[]{pzh}) 
						   			&& !wmsdb.hasAnyData("SELECT 2 FROM ckzl  WHERE pzbh=? and zt !=2 and zlbh != ? ",  new Object[]{pzh,zlbh}))  { //判定该单据是否存在未完成指令
						   		Map data = wmsdb.getSingleRow("select ckdh,cklx from ckd where ckdh=?", new Object[] {pzh});
								String ckdh = (String) data.get("ckdh");
								
								String cklx = (String) data.get("cklx");
						   		//调用审核接口
								String requestBody = CpckglManager.getJson(ckdh,cklx);
								meslw.log("出库审核接口请求：%s" + requestBody, 3);
								System.out.println("requestBody:"+requestBody);

								String back = HttpUtils.sendPost(mesURL, requestBody, "UTF-8");
								meslw.log("出库审核接口反馈：%s" + back, 3);
								
								JSONObject jb = JSON.parseObject(back);
								// As on the inbound side, an "Error" in the reply leaves the issue
								// document at djzt 1. Otherwise djzt becomes 2 and p_finishCkd
								// closes it.
								if ( jb.containsKey("Error") ) { //反馈包含Error时单据状态置1,否则置2并完成单据
									wmsdb.preparedUpdate("update ckd set djzt = 1 where ckdh =? ",  pzh, true);
								} else {
									//更新单据状态
									wmsdb.preparedUpdate("update ckd set djzt = 2 where ckdh =? ",  pzh, true);
									//完成出库单
									wmsdb.callProcedure("p_finishCkd",  pzh,1);								
								}		
							}else {
								wmsdb.callProcedure("p_finishInstruction", table,zlbh,null,an.getProducer(),实际入库库位);
							}
					}					
				}	
				
		}
		
		//拣选回库完成,同步处理
		if( Instruction.FINISHED.equals(status) && actStatusField.equals("hkzt") && table.equalsIgnoreCase("ckzl") && 
			wmsdb.hasAnyData("SELECT 2 FROM "+table+" WHERE hkzt!=2 AND hkzt is not null and  zlbh=?", zlbh) ) {
			// hkzt is set to 2 only when zt is already 2. The pick-return is then closed only for
			// an instruction whose outbound leg already finished.
			synchronized ("TM") {	
				wmsdb.preparedUpdate("update ckzl set hkzt = 2 where zlbh =? and zt=2  ", zlbh, true);						 						
				
				Object pzh=wmsdb.getSingleField("select  distinct  pzbh from ckzl where zlbh = ?", new Object[] {zlbh});
				   	// When the document has no other unfinished instruction, with null zt counted
				   	// as unfinished, it is audited and finished as in the outbound branch above.
				   	if ( wmsdb.hasAnyData("select 2 from ckd where ckdh=? and cklx in (2001,2002,2003,2004,2005)",  new Object[]{pzh}) 
				   			&& !wmsdb.hasAnyData("SELECT 2 FROM ckzl  WHERE pzbh=? and (zt !=2 OR zt is null)  and zlbh != ? ",  new Object[]{pzh,zlbh}))  {
				   		
				   		//当前指令所在单据
						Object pzbh=wmsdb.getSingleField("select  distinct  pzbh from ckzl where zlbh = ?", new Object[] {zlbh});
						   	if ( wmsdb.hasAnyData("select 2 from ckd where ckdh=? and cklx in (2001,2002,2003,2004,2005)",  new Object[]{pzbh}) 
						   			&& !wmsdb.hasAnyData("SELECT 2 FROM ckzl  WHERE pzbh=? and zt !=2 and zlbh != ? ",  new Object[]{pzbh,zlbh}))  { //判定该单据是否存在未完成指令
						   		Map data = wmsdb.getSingleRow("select ckdh,cklx from ckd where ckdh=?", new Object[] {pzbh});
								String ckdh = (String) data.get("ckdh");
								
								String cklx = (String) data.get("cklx");
						   		//调用审核接口
								String requestBody = CpckglManager.getJson(ckdh,cklx);
								meslw.log("出库审核接口请求：%s" + requestBody, 3);
								System.out.println("requestBody:"+requestBody);

								String back = HttpUtils.sendPost(mesURL, requestBody, "UTF-8");
								meslw.log("出库审核接口反馈：%s" + back, 3);
								
								JSONObject jb = JSON.parseObject(back);
								if ( jb.containsKey("Error") ) { //反馈包含Error时单据状态置1,否则置2并完成单据
									wmsdb.preparedUpdate("update ckd set djzt = 1 where ckdh =? ",  pzbh, true);
								} else {
									//更新单据状态
									wmsdb.preparedUpdate("update ckd set djzt = 2 where ckdh =? ",  pzbh, true);
									//完成出库单
									wmsdb.callProcedure("p_finishCkd",  pzbh,1);								
								}		
 							}else if(!wmsdb.hasAnyData("SELECT 2 FROM ckzl  WHERE pzbh=? and zt !=2 and zlbh != ? ",  new Object[]{pzbh,zlbh})) {
 								//单据已无未完成指令
								wmsdb.callProcedure("p_finishCkd",  pzbh,1);
							}
				    }			
			}
		}	
		
		// For ck_qckc, cpzkzl and qtzl, a finished report on zt closes the instruction through the
		// procedure, and only while its zt is not yet 2.
		if ( Instruction.FINISHED.equals(status) && actStatusField.equals("zt") && 
				(table.equalsIgnoreCase("ck_qckc")  || table.equalsIgnoreCase("cpzkzl") || table.equalsIgnoreCase("qtzl") ))  {

			if( (wmsdb.hasAnyData("SELECT 2 FROM "+table+" WHERE zt!=2 AND zlbh=?", zlbh))) {
				synchronized ("TM") {	
						 wmsdb.callProcedure("p_finishInstruction", table,zlbh,null,an.getProducer(),实际入库库位);
				}
			}
			
		}else {
				//只更新未完成且状态有变化的指令
				String updateStmt =  " "+DB.prepareUpdateStmt(table, actStatusField, "zlbh")
						+ " AND ("+actStatusField+" NOT IN(2,?) OR "+actStatusField+" IS NULL)";
				
				// In every other case the status column is updated unless it is already 2 or
				// already equals the new status. For example, status 1 over a stored 0 is written,
				// while a stored 2 is never overwritten. Bind order is status, zlbh, status.
				wmsdb.preparedUpdate(updateStmt, new Object[]{status,zlbh,status}, false);
				//拣料回库
				if ( "拣选回库".equals(taskType) && Instruction.FINISHED.equals(status) 
						&& table.equalsIgnoreCase("ckzl") ) {
					// A finished pick-return marks its destination as occupied by the carrier as
					// the tray, one unit. This happens only if that location is empty (zsl=0).
					实际入库库位 = an.getTo().getKwbh();
					updateStmt = " UPDATE kwjbxx SET sfwzzl='T',zsl=1,tpbh=? WHERE kwbh=? AND zsl=0";
					wmsdb.preparedUpdate(updateStmt, new Object[]{an.getCarrier(),实际入库库位}, false);
				}
				else if ( Instruction.FULL_IN.equals(status) && an.getTo()!=null ) {
					// A FULL_IN report marks an empty location as holding one tray with no tray
					// number, provided it has no trays and xnkw is 0 or 3.
					实际入库库位 = an.getTo().getKwbh();
					updateStmt = " UPDATE kwjbxx SET sfwzzl='T',tpbh=NULL,托盘个数=1 WHERE kwbh=? AND zsl=0 AND 托盘个数=0 AND xnkw IN(0,3)";
					wmsdb.preparedUpdate(updateStmt, 实际入库库位, false);
				}
		}
		
		// Tray information is returned only for busy whole-pallet or picking outbound instructions
		// on ckzl's zt column. All other reports return null.
		if ( "zt".equals(actStatusField) && "ckzl".equals(table) 
				&& ("整盘出库".equals(taskType) || "拣选出库".equals(taskType)) 
				&& Instruction.BUSY.equals(status)) {
			sql = "SELECT 托盘信息 FROM TF_出入库托盘信息(?, 'ckzl')";
			return (String) wmsdb.getSingleField(sql, zlbh);
		}
		else {
			return null;
		}
	}
}
