/*
 * Reconciles a control-system status report for one warehouse instruction with the database, then
 * applies it. The Instruction's footprint names the status column and the instruction table; when
 * a destination location is reported that differs from the recorded one, the table's location
 * (and, for most tables, a stock snapshot) is rewritten or both locations are unlocked. Finished
 * statuses then run the p_finishInstruction and p_finishCkd procedures inside a shared "TM" lock,
 * some only after an external SOAP service or check answers "S". moveInst statuses post JSON to
 * that service, other tables get a guarded status update, and busy outbound ckzl tasks return
 * pallet information.
 */
package com.ralvolor.wms.stock.server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.jtg.webservice.server.EsbInfo;
import com.jtg.webservice.server.EsbRequest;
import com.jtg.webservice.server.EsbResult;
import com.jtg.webservice.server.WmsToWmsWebServiceSoapBindingQSServiceLocator;
import com.jtg.webservice.server.WmsToWmsWebServiceSoapBindingStub;
import com.ralvolor.wms.cpgl.server.CpckglManager;
import com.ralvolor.wms.cpgl.server.CprkglManager;
import com.ralvolor.wms.jkgl.server.WebServiceLogger;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles feedback from the control system on instruction status, updating stock
 * location records and calling external services when a task finishes or changes state.
 */
public class CkczManager implements OperationInterface, MaintainType, SysConstant {
	/**
	 * Database handle used for every query, update and stored-procedure call in this class.
	 */
	private DB wmsdb;
	/**
	 * Logger for the outgoing web-service calls; all calls here log at level 3.
	 */
	LogWriter lw = WebServiceLogger.getInstance(this.getClass().getName());

	/**
	 * Returns the pallet-information string only for busy ckzl "整盘出库" or "拣选出库" tasks, otherwise
	 * null. An IllegalStateException from a failed external check leaves the instruction's status
	 * column unchanged, so a later finished report can retry.
	 */
	private String 监控系统反馈指令执行状态(Instruction inst) throws Exception {
		// Element 0 is the status column and element 1 the instruction table; both are
		// concatenated into SQL and compared against fixed table names below.
		String[] footprint = (String[])inst.getFootprint();
		String field = footprint[0];
		String table = footprint[1];
		// Instruction number, bound as the zlbh key in every statement below.
		Integer zlbh = new Integer(inst.getNo());
		Object status = inst.getStatus();
		// Null when no destination is reported, which skips the whole location-reconciliation
		// block.
		String 实际入库库位 = inst.getTo()!=null?inst.getTo().getKwbh():null;
		String taskType = inst.getType();
		// Keeps only the last dot-separated segment, e.g. "a.b.拣选回库" becomes "拣选回库"; indexSep>0
		// means a type starting with its only dot, such as ".x", is left as is.
		int indexSep = taskType.lastIndexOf('.');
		if(indexSep>0){
			taskType = taskType.substring(indexSep+1);
		}
		// For this task type only the status column is switched and the location reconciliation
		// below is skipped, since that block is the else branch.
		if ("拣选回库".equals(taskType)) {
			// ckzl 与 cpPddMx 使用回库状态字段
			if ("ckzl".equals(table) || "cpPddMx".equals(table)) {
				field = "hkzt";
			} else {
				field = "zt";
			}
		} else if(实际入库库位!=null){
			// Each branch below follows the same pattern: read the recorded location for zlbh, do
			// nothing if it equals the reported one, otherwise either move the instruction to the
			// reported location or, if the task is already complete, unlock both locations.
			if (table.equals("cprkzl")) {
				String sql = new StringBuilder("SELECT kwbh,pzbh,zt FROM ").append(table).append(" WHERE zlbh=?").toString();
				Map<String, String> fieldsValue = wmsdb.getSingleRow(sql, zlbh);
				String 目标库位;
				if(fieldsValue!=null && !fieldsValue.isEmpty()){
					目标库位 = fieldsValue.get("kwbh");
					if (!目标库位.equals(实际入库库位)) {
						String pzbh = fieldsValue.get("pzbh");
						// zt "2" marks the task complete: both the recorded and the reported
						// location get sfsd=-1, their lock holder cleared and a note carrying the
						// instruction number.
						if ("2".equals(fieldsValue.get("zt"))) {//入库已经提前完成
							wmsdb.preparedUpdate("UPDATE kwjbxx SET sfsd=-1,锁定人=null,锁定备注=? WHERE kwbh IN(?,?)", new Object[] { "任务自动反馈：" + zlbh, 实际入库库位, fieldsValue.get("kwbh") }, false);//解锁两个库位
							log(String.format("cprkzl 满入处理,反馈时入库任务 %d 已经提前完成。反馈入库库位 %s", zlbh, 实际入库库位), "WCS任务反馈");
						}
						else if (ServerUtil.isNull(pzbh)||wmsdb.hasAnyData("SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0 AND sflz=1", pzbh)) {//更新入库库位和库存
							// Values are supplied as kwbh, ykcs and then the zlbh key; ykcs
							// receives the reported location's current zsl, so the stock count
							// travels with the new location.
							String updateStmt = DB.prepareUpdateStmt(table, new String[]{"kwbh","ykcs"}, "zlbh");
							Object 实际入库库位当前库存总数 = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", 实际入库库位);
							wmsdb.preparedUpdate(updateStmt, new Object[] { 实际入库库位,实际入库库位当前库存总数, zlbh }, false);
						}
					}
				}
			} else if (table.equals("ckzl") && ("入库".equals(taskType)||"拣选回库".equals(taskType))) {
				String sql = new StringBuilder("SELECT kwbh,pzbh,zt FROM ").append(table).append(" WHERE zlbh=?").toString();
				Map<String, String> fieldsValue = wmsdb.getSingleRow(sql, zlbh);
				String 目标库位;
				if(fieldsValue!=null && !fieldsValue.isEmpty()){
					目标库位 = fieldsValue.get("kwbh");
					if (!目标库位.equals(实际入库库位)) {
						String pzbh = fieldsValue.get("pzbh");
						if ("2".equals(fieldsValue.get("zt"))) {//出库已经提前完成
							wmsdb.preparedUpdate("UPDATE kwjbxx SET sfsd=-1,锁定人=null,锁定备注=? WHERE kwbh IN(?,?)", new Object[] { "任务自动反馈：" + zlbh, 实际入库库位, fieldsValue.get("kwbh") }, false);//解锁两个库位
							log(String.format("ckzl 反馈时出库任务 %d 已经提前完成。反馈入库库位 %s", zlbh, 实际入库库位), "WCS任务反馈");
						} else if (wmsdb.hasAnyData("SELECT 2 FROM ckd WHERE ckdh=? AND zt=0 AND sflz=0", pzbh)) {//更新入库库位和库存
							String updateStmt = DB.prepareUpdateStmt(table, new String[]{"kwbh","ykcs"}, "zlbh");
							Object 实际入库库位当前库存总数 = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", 实际入库库位);
							wmsdb.preparedUpdate(updateStmt, new Object[] { 实际入库库位,实际入库库位当前库存总数, zlbh }, false);
						}
					}
				}
			}else if (table.equals("qtzl")) {
				String sql = new StringBuilder("SELECT kwbh FROM ").append(table).append(" WHERE zlbh=?").toString();
				Map<String, String> fieldsValue = wmsdb.getSingleRow(sql, zlbh);
				String 目标库位;
				if(fieldsValue!=null && !fieldsValue.isEmpty()){
					目标库位 = fieldsValue.get("kwbh");
					if (!目标库位.equals(实际入库库位)) {
						if(wmsdb.hasAnyData("SELECT 2 FROM qtzl WHERE zlbh=? AND lx=1 AND zt!=2",zlbh)){//未完成则更新入库库位，否则不更新
							String updateStmt = DB.prepareUpdateStmt(table, new String[]{"kwbh","ykcs"}, "zlbh");
							Object 实际入库库位当前库存总数 = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", 实际入库库位);
							wmsdb.preparedUpdate(updateStmt, new Object[] { 实际入库库位,实际入库库位当前库存总数, zlbh }, false);
						}else{
							log(String.format("qtzl 反馈时空盘任务 %d 已经提前完成。反馈入库库位 %s", zlbh, 实际入库库位), "WCS任务反馈");
						}
					}
				}
			}else if (table.equals("sc_gcgzb")) {
				String sql = new StringBuilder("SELECT qx FROM ").append(table).append(" WHERE zlbh=?").toString();
				Map<String, String> fieldsValue = wmsdb.getSingleRow(sql, zlbh);
				String 目标库位;
				if(fieldsValue!=null && !fieldsValue.isEmpty()){
					目标库位 = fieldsValue.get("qx");
					if (!目标库位.equals(实际入库库位)) {
						if(wmsdb.hasAnyData("SELECT 2 FROM sc_gcgzb WHERE zlbh=? AND zt!=2",zlbh)){//未完成则更新库位
							String updateStmt = DB.prepareUpdateStmt(table, "qx", "zlbh");
							wmsdb.preparedUpdate(updateStmt, new Object[] { 实际入库库位, zlbh }, false);
						}else{
							wmsdb.preparedUpdate("UPDATE kwjbxx SET sfsd=-1,锁定人=null,锁定备注=? WHERE kwbh IN(?,?)", new Object[] { "任务自动反馈：" + zlbh, 实际入库库位, fieldsValue.get("qx") }, false);//解锁两个库位
							log(String.format("反馈时自动出入库任务 %d 已经提前完成。反馈入库库位 %s", zlbh, 实际入库库位), "WCS任务反馈");
						}
					}
				}
			}else if("cpZkzl".equalsIgnoreCase(table)){
				String sql = new StringBuilder("SELECT zrkw FROM ").append(table).append(" WHERE zlbh=?").toString();
				Map<String, String> fieldsValue = wmsdb.getSingleRow(sql, zlbh);
				if(fieldsValue!=null && !fieldsValue.isEmpty()){
					String kwbh = fieldsValue.get("zrkw");
					if (!kwbh.equals(实际入库库位)) {//更新转入库位和库存
						String updateStmt = DB.prepareUpdateStmt(table, new String[]{"zrkw","zrkwkc"}, "zlbh");
						Object 实际入库库位当前库存总数 = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", 实际入库库位);
						wmsdb.preparedUpdate(updateStmt, new Object[] { 实际入库库位,实际入库库位当前库存总数, zlbh }, false);
					}
				}
			}
		}
		
		// For sc_gcgzb only a busy report does anything further: carrier location and job number
		// are stored and zt set to 1 unless the row is already at 2 or 9, and the method returns
		// early with null.
		if ("sc_gcgzb".equalsIgnoreCase(table)) {
			List<String> sqls = new ArrayList<String>(2);
			List<Object[]> values = new ArrayList<Object[]>(2);
			if (Instruction.BUSY.equals(status)) {
				String updateStmt = "UPDATE sc_gcgzb SET ytgsb=?,jobNo=?,zt=1 WHERE zlbh=? AND zt NOT IN(2,9)";
				sqls.add(updateStmt);
				values.add(new Object[] { inst.getCarrierLoc(),inst.getJobNo(),zlbh});
				wmsdb.preparedUpdate(sqls, values, true);
				return null;
			}
		} else{
			// Inbound finish on cprkzl; the zt!=2 query inside the lock makes a repeated finished
			// report a no-op once the instruction is complete.
			if (Instruction.FINISHED.equals(status) && field.equals("zt") && table.equalsIgnoreCase("cprkzl")
					&& "入库".equals(taskType)) {
				String sql1 = new StringBuilder("SELECT 2 FROM ").append(table).append(" WHERE zt!=2 AND zlbh=?")
						.toString();
				synchronized ("TM") {
					// Every finish path locks the same interned "TM" literal, so finishes from
					// different threads in this JVM run one at a time and the zt!=2 check below
					// cannot be passed twice concurrently.
					if (wmsdb.hasAnyData(sql1, zlbh)) {  //指令尚未完成
						Object pzbh = wmsdb.getSingleField("select  distinct  pzbh from cprkzl where zlbh = ?",
								new Object[] { zlbh });// 入库单号
						// Receipts of lx 1001, 1002 or 1003 must be accepted by the external
						// service before the instruction is finished; other receipts are finished
						// directly.
						if (wmsdb.hasAnyData("select 2 from cprkd where ysdh=? and lx in (1001,1002,1003)",
								new Object[] { pzbh })) { // 1001，1002，1003 需要调用接口
							Map map = wmsdb.getSingleRow("select ysdh,lx from cprkd where ysdh=?",
										 new Object[] { pzbh });
							String ysdh = (String) map.get("ysdh");
							String rklx = (String) map.get("lx");
							
							// The request body built for this receipt is sent as a one-element
							// JSON array in the request's requestInfo.
							JsonObject req = CprkglManager.getJsonToJK(ysdh, rklx);
							lw.log("call  returnRkdfinish with parameter "+req, 3);
							// The service address and the credentials come from sys_config rows
							// keyed JKUrl, user and password, so changing the endpoint needs no
							// code change.
							String url = (String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?",
									"JKUrl");
							URL url1 = new URL(url);
							WmsToWmsWebServiceSoapBindingQSServiceLocator locator = new WmsToWmsWebServiceSoapBindingQSServiceLocator();
							WmsToWmsWebServiceSoapBindingStub stub = new WmsToWmsWebServiceSoapBindingStub(url1,
									locator);

							// 从系统配置读取用户名密码
							String username = (String) wmsdb.getSingleField(
									"SELECT dqz FROM sys_config WHERE ID_pzx=?", "user");

							String password = (String) wmsdb.getSingleField(
									"SELECT dqz FROM sys_config WHERE ID_pzx=?", "password");
							stub.setUsername(username);
							stub.setPassword(password);

							EsbInfo info = new EsbInfo();
							EsbRequest request = new EsbRequest();
							String back = null;
							EsbResult esbresult = new EsbResult();
							JsonArray ja = new JsonArray();
							// Transport or call failures are wrapped in IllegalStateException with
							// the original cause, so p_finishInstruction is not reached.
							try {
								ja.add(req);
								request.setRequestInfo(ja.toString());
								esbresult = stub.replyPostingReverse(info, request);

							} catch (Exception e) {
								throw new IllegalStateException("接口请求审核失败: " + e.getMessage(), e);
							}
							// Only return status "S" counts as success; any other status throws
							// with the service's message.
							back = esbresult.getEsbInfo().getReturnStatus();
							lw.log("call  returnRkdfinish back with parameter " + "Status:" + back + ",message:"
									+ esbresult.getEsbInfo().getReturnMsg(), 3);

							// 如果返回不成功则报错
							if (!"S".equals(back)) {
								throw new IllegalStateException("接口请求审核失败: " + esbresult.getEsbInfo().getReturnMsg());
							}
							// 接口返回成功，则更新指令状态
							wmsdb.callProcedure("p_finishInstruction", new Object[] { table, zlbh, null,
									inst.getProducer(), 实际入库库位 });
						} else{
							// 其他单据直接更新指令状态
							wmsdb.callProcedure("p_finishInstruction", new Object[] { table, zlbh, null,
									inst.getProducer(), 实际入库库位 });
						}
					}
				}
			}

			// Whole-pallet outbound finish: order types 2001, 2002 and 3003 must pass
			// CpckglManager.doEASCheck with "S"; every path that finishes the instruction also
			// runs p_finishCkd with the order number and 1.
			if (Instruction.FINISHED.equals(status) && field.equals("zt") && table.equalsIgnoreCase("ckzl")
					&& "整盘出库".equals(taskType)) {
				String sql1 = new StringBuilder("SELECT 2 FROM ").append(table).append(" WHERE zt!=2 AND zlbh=?")
						.toString();
				synchronized ("TM") {
					if (wmsdb.hasAnyData(sql1, zlbh)) {// 指令尚未完成
						Object pzbh = wmsdb.getSingleField("select  distinct  pzbh from ckzl where zlbh = ?",
								new Object[] { zlbh });// 出库单号
						if (wmsdb.hasAnyData("select 2 from ckd where ckdh=? and cklx in (2001,2002,3003)",
								new Object[] { pzbh })) { // 2001,2002,3003,
															// 需要调用接口
							Map map = wmsdb.getSingleRow("select ckdh,cklx from ckd where ckdh=?",
									new Object[] { pzbh });
							String ckdh = (String) map.get("ckdh");
							String cklx = (String) map.get("cklx");
							//检验 是否接口审核正常   
							String result = CpckglManager.doEASCheck(cklx,ckdh);

							if (!"S".equals(result)){
								throw new IllegalStateException("接口审核异常，人工处理");
							}
							
							wmsdb.callProcedure("p_finishInstruction", new Object[] { table, zlbh, null,
								inst.getProducer(), 实际入库库位 });
							wmsdb.callProcedure("p_finishCkd", new Object[] {pzbh, 1});
						} else{// 其他单据直接更新指令状态与出库单状态
							wmsdb.callProcedure("p_finishInstruction", new Object[] { table, zlbh, null,
									inst.getProducer(), 实际入库库位 });
							wmsdb.callProcedure("p_finishCkd", new Object[] {pzbh, 1});
						}
					}
				}
			}
			// Pick outbound finish runs only p_finishInstruction; the order number is queried but
			// its result is not used.
			if (Instruction.FINISHED.equals(status) && field.equals("zt") && table.equalsIgnoreCase("ckzl")
					&& "拣选出库".equals(taskType)) {
				String sql1 = new StringBuilder("SELECT 2 FROM ").append(table).append(" WHERE zt!=2 AND zlbh=?")
						.toString();
				synchronized ("TM") {
					if (wmsdb.hasAnyData(sql1, zlbh)) {// 指令尚未完成
						wmsdb.getSingleField("select  distinct  pzbh from ckzl where zlbh = ?",
								new Object[] { zlbh });
						wmsdb.callProcedure("p_finishInstruction", new Object[] { table, zlbh, null,
								inst.getProducer(), 实际入库库位 });
					}
				}
			}
			// Return-to-stock finish is tracked in hkzt, which is only chosen for "拣选回库" tasks.
			// Checked order types finish both instruction and order; other orders run only
			// p_finishCkd.
			if (Instruction.FINISHED.equals(status) && field.equals("hkzt") && table.equalsIgnoreCase("ckzl")) {
				String sql1 = new StringBuilder("SELECT 2 FROM ").append(table).append(" WHERE hkzt!=2 AND zlbh=?")
						.toString();
				synchronized ("TM") {
					if (wmsdb.hasAnyData(sql1, zlbh)) {// 回库尚未完成
						Object pzbh = wmsdb.getSingleField("select  distinct  pzbh from ckzl where zlbh = ?",
								new Object[] { zlbh });// 出库单号
						if (wmsdb.hasAnyData("select 2 from ckd where ckdh=? and cklx in (2001,2002,3003)",
								new Object[] { pzbh })) { // 2001,2002,3003,
								// 需要调用接口
							Map map = wmsdb.getSingleRow("select ckdh,cklx from ckd where ckdh=?",
									new Object[] { pzbh });
							String ckdh = (String) map.get("ckdh");
							String cklx = (String) map.get("cklx");
							//检验 是否接口审核正常   
							String result = CpckglManager.doEASCheck(cklx,ckdh);

							if (!"S".equals(result)){
								throw new IllegalStateException("接口审核失败，人工处理");
							}
							wmsdb.callProcedure("p_finishInstruction", new Object[] { table, zlbh, null,
									inst.getProducer(), 实际入库库位 });
							wmsdb.callProcedure("p_finishCkd", new Object[] {pzbh, 1});
						} else {// 其他单据只更新出库单状态
							wmsdb.callProcedure("p_finishCkd", new Object[] {pzbh, 1});
						}
					}
				}
			}
			// Unlike the blocks above, the not-yet-complete check runs before taking the lock, and
			// only p_finishInstruction is called.
			if (Instruction.FINISHED.equals(status) && field.equals("zt")
					&& (table.equalsIgnoreCase("ck_qckc")||table.equalsIgnoreCase("cpzkzl")||table.equalsIgnoreCase("qtzl"))) {
				if (wmsdb.hasAnyData("SELECT 2 FROM "+table+" WHERE zt!=2 AND zlbh=?",zlbh)) {//指令尚未完成
					synchronized ("TM") {
						wmsdb.callProcedure("p_finishInstruction", new Object[] { table, zlbh, null, inst.getProducer(), 实际入库库位});
					}
				}
			}else if(table.equals("moveInst")){
				// moveInst statuses are matched as the strings "1", "2" and "3"; any other status
				// value leaves moveInst unchanged.
				if("1".equals(status)){//回传 开始执行状态
					wmsdb.preparedUpdate("UPDATE moveInst  SET status ='1' WHERE zlbh=? ", 
							new Object[]{zlbh}, false); //更新 移库单
				}else if("2".equals(status)){ //回传 完成状态  
					// Status "2" posts a completion message and only then marks the rows complete
					// with a finish time.
					String url = (String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","JKUrl");
					
			    	JsonObject req = Json.object();
			    	JsonArray data = (JsonArray) Json.array();//一张单的所有信息
			    	
			    	// "top 1" limits the outer loop to at most one pass; with no rows the request
			    	// carries only an empty data array.
			    	List<Map<String, String>> order = wmsdb.getMappedRowsData("select top 1 djbh FROM moveInst  WHERE zlbh=? ", zlbh);//wms单号
			    	String type = "";
			    	for(int i = 0;i<order.size();i++){
			    		Map<String, String> one = order.get(i);
			    		req.add("WmsNum", one.get("djbh")); 
			    		
			    		JsonArray entrys = (JsonArray) Json.array();
			    		// Every moveInst row for this zlbh becomes one data entry, e.g. two pallet
			    		// rows yield two objects with PalletNo, Code, Weight and Lpxx filled and
			    		// the other keys empty.
			    		List<Map<String, String>> args = wmsdb.getMappedRowsData("select * FROM moveInst  WHERE zlbh=?", 
			    				new Object[]{zlbh});//托盘信息
			    		
			    		for(int j = 0;j<args.size();j++){
			    			JsonObject oneBill = Json.object();
			    			Map<String, String> two = args.get(j);//托盘库存信息
			    			// Double.parseDouble throws on a missing or non-numeric sl, aborting
			    			// before any service call.
			    			double sl = Double.parseDouble(two.get("sl"));
			    			String tpbh = two.get("tpbh");
			    			String cpbh = two.get("cpbh");
			    			String lpxx = two.get("lpxx");
			    			
			    			
			    			oneBill.add("PalletNo", (String)tpbh); 
			    			oneBill.add("Item","");
			    			oneBill.add("Code", (String)cpbh);
			    			oneBill.add("State", "");
			    			oneBill.add("Weight", sl);
			    			oneBill.add("Unit", "");
			    			oneBill.add("UnitName", "");
			    			oneBill.add("Lpxx", (String)lpxx);
			    			
			    			data.add(oneBill);
			    		}
			    	}
			    	req.add("data", data);
			    	
			    	//调用接口需要发送的值都已经完成
			        URL url1 = new URL(url);
			        WmsToWmsWebServiceSoapBindingQSServiceLocator locator = new WmsToWmsWebServiceSoapBindingQSServiceLocator();
			        WmsToWmsWebServiceSoapBindingStub stub = new WmsToWmsWebServiceSoapBindingStub(url1, locator);
			        
			        //从系统配置读取用户名密码
			        String username = (String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","user");
			        String password =  (String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","password");
			        System.out.print(username);
			        stub.setUsername(username);
			        stub.setPassword(password);

			        EsbInfo info = new EsbInfo();
			        info.setRequestTime(getTime());
			        EsbRequest request = new EsbRequest();
			        String back = null;
			        EsbResult esbresult = new EsbResult();
			        JsonArray ja = new JsonArray();

			        try {
			            ja.add(req);
			            request.setRequestInfo(ja.toString());

			            lw.log("call  returnCkdfinish with parameter " + ja.toString(),3);
			            
			            esbresult = stub.replyPostingReverse(info, request);
			        }catch (Exception e){
			            throw new IllegalStateException("出库接口请求审核失败: " + e.getMessage(), e);
			        }
			        
			        // The return status is logged; the moveInst row is marked status 2 only
			        // when the service answers "S".
			        back = esbresult.getEsbInfo().getReturnStatus();
			        lw.log("call insertCkdfinish back with parameter " + "Status:" + esbresult.getEsbInfo().getReturnStatus() + "," + esbresult.getEsbInfo().getReturnMsg(), 3);
			        if (!"S".equals(back)) {
			            throw new IllegalStateException("出库接口请求审核失败: " + esbresult.getEsbInfo().getReturnMsg());
			        }
			         
			        //更新 完成标识
			        wmsdb.preparedUpdate("UPDATE moveInst  SET status='2',finish_time=? WHERE zlbh=? ", 
							new Object[]{getTime(),zlbh}, false);
			        
				}else if("3".equals(status)){//回传 删除状态  
					// Status "3" sends only the order number with Type "1" and, after an "S"
					// reply, marks the moveInst rows status 3 with a finish time.
					String url = (String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","JKUrl");
			    	JsonObject jo =new JsonObject(); 
					String djbh= (String) wmsdb.getSingleField("SELECT top 1 djbh  FROM moveInst WHERE zlbh =? ",zlbh);
					
					jo.add("WmsNum", djbh); //wms单据号
					jo.add("Type", "1");
					
					//调用接口需要发送的值都已经完成
			        URL url1 = new URL(url);
			        WmsToWmsWebServiceSoapBindingQSServiceLocator locator = new WmsToWmsWebServiceSoapBindingQSServiceLocator();
			        WmsToWmsWebServiceSoapBindingStub stub = new WmsToWmsWebServiceSoapBindingStub(url1, locator);
			        
			        //从系统配置读取用户名密码
			        String username = (String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","user");
			        String password =  (String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","password");
			        stub.setUsername(username);
			        stub.setPassword(password);

			        EsbInfo info = new EsbInfo();
			        info.setRequestTime(getTime());
			        EsbRequest request = new EsbRequest();
			        String back = null;
			        EsbResult esbresult = new EsbResult();
			        JsonArray ja = new JsonArray();

			        try {
			            ja.add(jo);
			            request.setRequestInfo(ja.toString());
			            esbresult = stub.replyPostingReverse(info, request);
			        }catch (Exception e){
			            throw new IllegalStateException("出库单据删除接口请求审核失败: " + e.getMessage(), e);
			        }
			        back = esbresult.getEsbInfo().getReturnStatus();
			        lw.log("call  deleteCkd back  with parameter:" +"Status:"+ back + "," + esbresult.getEsbInfo().getReturnMsg(), 3);
			        if (!"S".equals(back)) {
			            throw new IllegalStateException("出库单据删除接口请求审核失败: " + esbresult.getEsbInfo().getReturnMsg());
			        }
		
			        //更新 删除标识
			        wmsdb.preparedUpdate("UPDATE moveInst  SET status ='3',finish_time=? WHERE zlbh=? ", 
							new Object[]{getTime(),zlbh}, false);
				}
				
			} else {//已完成(2)或状态相同时不更新
				// Fallback update, which also runs after the cprkzl and ckzl finish blocks because
				// those are separate ifs. Parameters are status, zlbh, status: a row at 0 or NULL
				// reported as 1 becomes 1, while rows already at 2 or at the reported status stay
				// unchanged.
				String sql = new StringBuilder(" ").append(DB.prepareUpdateStmt(table, field, "zlbh"))
						.append(" AND (").append(field).append(" NOT IN(2,?) OR ").append(field).append(" IS NULL)")
						.toString();
				
				wmsdb.preparedUpdate(sql, new Object[] { status, zlbh, status }, false);
			}
			// A finished pick return marks its destination occupied with the returned carrier, but
			// only if the location still holds zsl=0.
			if ("拣选回库".equals(taskType)&&Instruction.FINISHED.equals(status) && table.equalsIgnoreCase("ckzl")) {// 拣选回库
				String 入库库位 = inst.getTo().getKwbh();
				String sql = " UPDATE kwjbxx SET sfwzzl='T',zsl=1,tpbh=? WHERE kwbh=? AND zsl=0";
				this.wmsdb.preparedUpdate(sql,new Object[] {inst.getCarrier(),入库库位}, false);
			} else if(Instruction.FULL_IN.equals(status)&&inst.getTo()!=null){
				String 入库库位 = inst.getTo().getKwbh();
				String sql = " UPDATE kwjbxx SET sfwzzl='T',tpbh=NULL,托盘个数=1 WHERE kwbh=? AND zsl=0 AND 托盘个数=0 AND xnkw IN(0,3)";
				this.wmsdb.preparedUpdate(sql,入库库位, false);
			}
		}
		
		// Busy sc_gcgzb reports already returned above, so only ckzl outbound tasks reach this
		// lookup, which reads 托盘信息 from the TF_出入库托盘信息 table function for this instruction.
		if ("zt".equals(field) && "ckzl".equals(table) && ("整盘出库".equals(taskType)||"拣选出库".equals(taskType))
				&& Instruction.BUSY.equals(status)) {// 返回托盘信息
			String sql = "SELECT 托盘信息 FROM TF_出入库托盘信息(?, 'ckzl')";
			return (String) this.wmsdb.getSingleField(sql, zlbh);
		}
		return null;
	}
}
