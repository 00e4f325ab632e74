/*
 * Turns a pallet reported at a device into the next inbound instruction for it. The pallet's
 * assignment records are read from v_zyzl. When there are none, the reporting device ID picks the
 * case. Some cases return an Instruction at once, some refuse by throwing, and some write a qtzl
 * row or bind cprkzl and then re-read the records. With a record present, the newest row is used:
 * a missing cell is filled in and written back to the row's own table. The final Instruction is
 * then built by 生成托盘对应的入库作业指令. The static wmsdb and logWriter are shared by every call.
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

public class CkczManager implements OperationInterface ,MaintainType,SysConstant{
	
	/**
	 * Two separate loggers: meslw records the MES request and response for a full stack, and jxslw
	 * records the stacking-cell steps.
	 */
	LogWriter meslw = WebServiceLogger.getInstance1(this.getClass().getName());	  
	LogWriter jxslw = WebServiceLogger.getInstance2(this.getClass().getName());	  

	/**
	 * Static, so one connection and one logger serve every instance; nothing shown here assigns
	 * them.
	 */
	private static DB wmsdb;
	private static LogWriter logWriter; 
	          
			/**
			 * Column order matters, because later code reads the row by index (0 zlh, 1 kw, 2
			 * storeTable, 3 statusField, 5 rksl, 6 shcbj, 7 zlzt, 8 ERP_ROW_ID, 10 ck). DESC puts
			 * the newest instruction first.
			 */
			String sql获取指定托盘号的组盘记录 =
			"SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck\n"
							+ "FROM v_zyzl WHERE tph=? ORDER BY zlh DESC";
			
			/**
			 * Returns null when no instruction should be issued yet, and throws
			 * UnsupportedOperationException when the request is refused.
			 */
			public Instruction 获取指定托盘号的组盘任务(String 托盘所在设备ID,String 托盘号,Integer 货物高度类型,
					Integer 货物重量,String 不安排指定这些巷道的库位,int WCS上报托盘类型) throws Exception{
				
				Instruction inst;
				String 分配的库位号 = null, sql = null;
				Vector records;
				Map<String,String> 托盘信息 = null;
				Boolean 是空托盘=null;
	
				List<Map<String,String>> dcxx=null;
				List<Map<String,String>> destInfo = null;
				Map<String,String> sbxx = null;
				Iterator<Map<String,String>> itrForEmpty = null, itrForNoneEmpty = null;	 		
				// An empty result sends control through the device-ID cases below; otherwise row 0
				// is used directly.
				records = wmsdb.getVDataWithPrepareStatement(sql获取指定托盘号的组盘记录,托盘号);
				final int cnt = records.size();
			
				if(cnt == 0){
					
					// A pallet already recorded in a non-virtual cell (xnkw = 0) cannot start a
					// new inbound.
					if (wmsdb.hasAnyData("select 2 from kwjbxx where tpbh =? and xnkw = 0 ", 托盘号)) {
						throw new UnsupportedOperationException("该托盘号已存在库存中");
					}
					
					// When config item if_无任务退回 is "1", an unknown pallet gets no instruction, and
					// no device case is tried.
					if("1".equals(wmsdb.getSingleField("select dqz from sys_config where id_pzx='if_无任务退回' ", null)))
						return null;
					if("2002".equals(托盘所在设备ID)) {
						// Takes the oldest open request (status 1, ordered by createTime) and
						// sends the pallet to that request's device.
						String deviceCode = (String) wmsdb.getSingleField("select Top 1 deviceCode from applyEmptyPallet where status = 1 order by createTime", null);
						if(deviceCode != DB.EMPTY) {
		                    //申请补盘，自动生成补盘入库任务
		                    inst = new Instruction();
		                    inst.setType("入库");
		                    inst.setFootprint(new String[]{"zt"/*托盘指令状态*/,"qtzl"});
		                    inst.setProducer("2002");
		                    inst.setCarrier(托盘号);
		                    inst.setGotoDevice(deviceCode);
		                    
		                    // Sets the request's status to 0 before returning, so the same request
		                    // is not served to the next pallet.
		                    wmsdb.preparedUpdate("update applyEmptyPallet set status=0 where deviceCode=? ", deviceCode,true);  
		                    return inst;
		                } else
		        	        throw new UnsupportedOperationException("暂无需要补盘的设备");
					}
					if("1203".equals(托盘所在设备ID)) {
						// Device 1203 is accepted only if this box number has an open cprkzl line
						// under an open cprkd of type 1003.
						Vector list = wmsdb.getVDataWithPrepareStatement("select 2 from cprkzl a left join cprkd b  on a.pzbh = b.ysdh where  b.zt=0 and  a.zt=0 and b.lx='1003' and a.boxno=?", 托盘号);
						if(list.size() > 0) {
		                    inst = new Instruction();
		                    inst.setType("入库");
		                    inst.setFootprint(new String[]{"zt"/*托盘指令状态*/,"qtzl"});
		                    inst.setProducer(托盘所在设备ID);
		                    inst.setCarrier(托盘号);
		                    inst.setGotoDevice("1202");
		                    return inst;
		                }else
		        	        throw new UnsupportedOperationException(托盘号+"未找到对应入库或合盘任务");
					} else if("1019".equals(托盘所在设备ID)) {
						// Binds the parent pallet to the oldest unbound child box (tpbh null),
						// ordered by ysrq, boxno, pzbh. Control then falls through to the re-read
						// at the end of this block.
						if(wmsdb.hasAnyData("select 2 from cprkzl a left join cprkd b   on a.pzbh = b.ysdh where  b.zt=0 and  a.zt=0 and b.lx='1003'", null)) {
							Map map = wmsdb.getSingleRow("select DISTINCT top 1 a.boxno,b.ysrq,a.pzbh from cprkzl a left join cprkd b \r\n"
									+ " on a.pzbh = b.ysdh where  b.zt=0 and  a.zt=0 and b.lx='1003' and tpbh is null\r\n order by b.ysrq,a.boxno,a.pzbh",null);
							String boxno = (String) map.get("boxno");
							String pzbh = (String) map.get("pzbh");
							//更新托盘号
							wmsdb.preparedUpdate("update cprkzl set tpbh=? where boxno=? and pzbh=? and zt =0",new Object[] {托盘号,boxno,pzbh}, true);
							logWriter.debug("1019申请合盘成功,子托盘编号:"+boxno+",入库单据编号:"+pzbh+",母托盘号:"+托盘号);
						} else {
							logWriter.debug("1019申请合盘失败,母托盘号:"+托盘号);
							throw new UnsupportedOperationException(托盘号+"未找到对应合盘任务");
						}
					} else if("1202".equals(托盘所在设备ID)) {
                    	//生成1202 至1019 的任务
                    	inst = new Instruction();
                        inst.setType("入库");
                        // Two numbers are drawn, and the second one, negated, becomes the
                        // instruction number.
                        Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
                        zlbh = ServerUtil.nextInstNo(wmsdb, 1);
                        inst.setNo(-zlbh);
                        inst.setFootprint(new String[] {"zt","qtzl"});
                        inst.setProducer(托盘所在设备ID);
                        inst.setCarrier(托盘号);
                        inst.setGotoDevice("1019");
                       return inst;
                    } else if("1204".equals(托盘所在设备ID)) {
                    	//生成1204 至1032 的任务
                    	inst = new Instruction();
                        inst.setType("入库"); 
                        Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
                        zlbh = ServerUtil.nextInstNo(wmsdb, 1);
                        inst.setNo(-zlbh);
                        inst.setFootprint(new String[] {"zt","qtzl"});
                        inst.setProducer(托盘所在设备ID);
                        inst.setCarrier(托盘号);
                        inst.setGotoDevice("1032");
                       return inst;
                    } else if("1032".equals(托盘所在设备ID) ||"1013".equals(托盘所在设备ID)) {
                    	// Finds a cell for the empty pallet and inserts an open qtzl row (zt "1",
                    	// tplx "1"). The method does not return here; the re-read below picks the
                    	// row up.
                    	分配的库位号 = getEmpuyPalletRkkw(托盘号, 货物高度类型, 托盘所在设备ID);
                    	String insertStmt = DB.prepareInsertStmt("qtzl", new String[]{"zlbh","zt","lx","tplx","ckdm","kwbh","tpbh"
                                ,"sl","ykcs","czr"});
						List sqls = new ArrayList();
						List values = new ArrayList();
						Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
									Object [] fieldsValue = {zlbh
                                        ,"1"			 			/*zt,*/
                                        ,"1"				 		/*lx,*/
                                        ,"1"				 		/*tplx,*/
                                        ,"LTCK"				 		/*ckdm,*/
                                        ,分配的库位号			/*kwbh,*/
                                        ,托盘号				/*tpbh,*/
                                        ,1							/*sl,*/
                                        ,0							/*ykcs,*/
                                        ,托盘所在设备ID				/*czr*/
										};
			            		values.add(fieldsValue);			                         
								sqls.add(insertStmt);
								wmsdb.preparedUpdate(sqls,values,false);
                    } else if("1033".equals(托盘所在设备ID) ||"1016".equals(托盘所在设备ID) ) {
                    	// Same as the 1032/1013 case except tplx is "0".
                    	分配的库位号 = getEmpuyPalletRkkw(托盘号, 货物高度类型, 托盘所在设备ID);
                    	String insertStmt = DB.prepareInsertStmt("qtzl", new String[]{"zlbh","zt","lx","tplx","ckdm","kwbh","tpbh"
                                ,"sl","ykcs","czr"});
						List sqls = new ArrayList();
						List values = new ArrayList();
						Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
									Object [] fieldsValue = {zlbh
                                        ,"1"			 			/*zt,*/
                                        ,"1"				 		/*lx,*/
                                        ,"0"				 		/*tplx,*/
                                        ,"LTCK"				 		/*ckdm,*/
                                        ,分配的库位号			/*kwbh,*/
                                        ,托盘号				/*tpbh,*/
                                        ,1							/*sl,*/
                                        ,0							/*ykcs,*/
                                        ,托盘所在设备ID				/*czr*/
										};
			            		values.add(fieldsValue);			                         
								sqls.add(insertStmt);
								wmsdb.preparedUpdate(sqls,values,false);
					} else if ("4406".equals(托盘所在设备ID) || "4205".equals(托盘所在设备ID)  || "1018".equals(托盘所在设备ID)) {
						// The open-outbound check on device 4403 blocks only 4406 and 4205; 1018
						// skips it. The qtzl row written afterwards uses tplx "2".
						if (wmsdb.hasAnyData("select 2 from v_zyzl where tpcrk='4403'  and storeTable !='cprkzl' ", null) && ("4406".equals(托盘所在设备ID) || "4205".equals(托盘所在设备ID) )) {
							throw new UnsupportedOperationException("存在出库任务无法入库");
						}
						分配的库位号 = getEmpuyPalletRkkw(托盘号, 货物高度类型, 托盘所在设备ID);
						String insertStmt = DB.prepareInsertStmt("qtzl",
								new String[] { "zlbh", "zt", "lx",
										"tplx", "ckdm", "kwbh",
										"tpbh", "sl", "ykcs",
										"czr" });
						List sqls = new ArrayList();
						List values = new ArrayList();
						Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
									Object [] fieldsValue = {zlbh
                                        ,"1"			 			/*zt,*/
                                        ,"1"				 		/*lx,*/
                                        ,"2"				 		/*tplx,*/
                                        ,"LTCK"				 		/*ckdm,*/
                                        ,分配的库位号			/*kwbh,*/
                                        ,托盘号				/*tpbh,*/
                                        ,1							/*sl,*/
                                        ,0							/*ykcs,*/
                                        ,托盘所在设备ID				/*czr*/
										};
			            		values.add(fieldsValue);			                         
								sqls.add(insertStmt);
								wmsdb.preparedUpdate(sqls,values,false);
					} else if ("2222".equals(托盘所在设备ID)) {

						// 2218 2263 2232 指令未走完不生成指令
						if (wmsdb.hasAnyData("select 2 from qtzl where zt = 1 and tpcrk in (2218,2263,2232)", null)) {
							throw new UnsupportedOperationException("存在未完成空托盘出库指令");
						}
						inst = new Instruction();
						inst.setType("入库");
						Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
						// The second setCarrier below replaces the pallet number, so the carrier
						// ends up as the instruction number. The sczl row still stores the pallet
						// number, with kwbh "1203".
						inst.setNo(zlbh);
						inst.setCarrier(托盘号);
						inst.setFootprint(new String[] { "zt", "sczl" });// 托盘指令状态
						inst.setProducer(托盘所在设备ID);
						inst.setCarrier(zlbh.toString());
						inst.setGotoDevice("1203");
						
						String insertStmt = DB.prepareInsertStmt("sczl",
								new String[] { "zlbh", "zt", "lx", "tplx",
										"ckdm", "kwbh", "tpbh", "sl", "ykcs",
										"czr" });
						List sqls = new ArrayList();
						List values = new ArrayList();
						Object[] fieldsValue = { zlbh, "1", "1", "2", "LTCK",
								"1203",
								托盘号, 1, 0, 托盘所在设备ID };
						values.add(fieldsValue);
						sqls.add(insertStmt);
						wmsdb.preparedUpdate(sqls, values, false);
						return inst;
					} else if("2227".equals(托盘所在设备ID) ||"2228".equals(托盘所在设备ID) ||"2229".equals(托盘所在设备ID) || "2259".equals(托盘所在设备ID) || "2260".equals(托盘所在设备ID) || "2261".equals(托盘所在设备ID)) {
						// 2218 2263 2232 指令未走完不生成指令
						if (wmsdb.hasAnyData("select 2 from qtzl where zt = 1 and tpcrk in (2218,2263,2232)", null)) {
							throw new UnsupportedOperationException("存在未完成空托盘出库指令");
						}
						// Sums the quantity of all stock rows on the pallet; the result arrives as
						// a String and is parsed next.
						String zsl = (String) wmsdb.getSingleField("select sum(sl) sl  from cpkcxx where tpbh=? ",new Object[] {托盘号});
						// Exactly 25 counts as full. For example, a sum of 25 notifies MES and
						// creates the inbound; 24 takes the transfer branch instead.
						if(Integer.parseInt(zsl) == 25) {		// 满垛，通知MES后生成入库指令
							String mesURL = (String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?", "MesUrl");
							String requestBody = getJxsMdxx(托盘号);
							
							meslw.log("机械手组盘完成接口请求：%s"+requestBody, 3);
							
							String back = HttpUtils.sendPost(mesURL, requestBody, "UTF-8");
													  
							JSONObject response= JSON.parseObject(back);
							meslw.log("机械手组盘完成接口反馈：%s"+back, 3);
							// Any "Error" key in the MES reply aborts with its message, before a
							// number is drawn or the stacking cell is cleared.
							if(response.containsKey("Error")) {
								JSONObject args = JSON.parseObject(response.get("Error").toString());
								throw new IllegalStateException("MES返回异常: "+args.getString("message"));
							} 
							inst = new Instruction();
			                inst.setType("入库");
							Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
							// The number is negated, e.g. 57 becomes -57, and used as both number
							// and carrier.
							zlbh = zlbh*-1;
							jxslw.log("满垛申请任务，当前指令编号:"+zlbh, 2);
			                inst.setNo(zlbh);	
			                inst.setCarrier(zlbh+"");
			                inst.setFootprint(new String[]{"zt"/*托盘指令状态*/ ,"qtzl"});
			                inst.setProducer(托盘所在设备ID);
			                inst.setCarrier(zlbh+"");
			                inst.setGotoDevice("1203");
			                
			                List sqls = new ArrayList();
							List values = new ArrayList();
			                
							// Logs every stock row of the pallet before the cell is cleared.
							List<Map<String,String>> list = wmsdb.getMappedRowsData("select kwbh,tpbh,cpbh,lpxx,txm from cpkcxx  where tpbh=? ", 托盘号);
							for(int i = 0 ; i < list.size(); i++) {
								Map data = list.get(i);
								jxslw.log("托盘号:"+data.get("tpbh")+",库位编号:"+data.get("kwbh")+",产品编号" + data.get("cpbh")+",批次:"+data.get("lpxx")+",rfid:"+data.get("txm"), 2);
							}
							
							// The cell linked to this device through EmptyPalletDist is reset and
							// its stock rows deleted. Both statements go in one preparedUpdate
							// call.
							sqls.add("UPDATE kwjbxx SET zsl = 0, sjwzlx=NULL,sfwzzl=NULL,sfsd=0,suolx=null,tpbh=null,托盘个数=0,zlzt=null where kwbh=(select kwbh from  kwjbxx where EmptyPalletDist=? )");
							values.add(托盘所在设备ID);
							
							sqls.add("delete cpkcxx where kwbh=(select kwbh from  kwjbxx where EmptyPalletDist=?)");
			                values.add(托盘所在设备ID);
			                wmsdb.preparedUpdate(sqls,values,true);
			                return inst;
						} else {		// 未满垛，生成转库指令
							// A cell in rows L20/L21 counts as free when it is empty (zsl 0),
							// unlocked (sfsd 0) and storeDist is 1.
							Map hckw = new HashMap();
							if("2227".equals(托盘所在设备ID) ||"2228".equals(托盘所在设备ID) ||"2229".equals(托盘所在设备ID)) {
								// Devices 2227–2229 take the free cell with the lowest lie below
								// 17; 2259–2261 take the one with the highest lie.
								hckw = wmsdb.getSingleRow("select top 1 kwbh,EmptyPalletDist from kwjbxx where pai in ('L20','L21') and zsl= 0 and sfsd = 0 and lie<17 and storeDist=1order by lie  asc",new Object[] {});
							}else {
								hckw = wmsdb.getSingleRow("select top 1 kwbh,EmptyPalletDist from kwjbxx where pai in ('L20','L21') and zsl= 0 and sfsd = 0 and storeDist=1 order by lie  desc",new Object[] {});
							}
							if (hckw == null) {
								jxslw.log("没有空闲的缓存库位，暂不生成转出指令", 2);
								return null;
							}
							
							String kwbh = hckw.get("kwbh").toString();
							String deviceCode = hckw.get("EmptyPalletDist").toString();
							
							// 先判断有无转库指令
				    		String zckwbh = (String) wmsdb.getSingleField("select kwbh from kwjbxx where EmptyPalletDist=?", 托盘所在设备ID);
				    		if(wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zckw = ?", new Object[] {zckwbh})) {
				    			jxslw.log("已存在该库位的转库指令，暂不生成转出指令", 2);
		                        return null;
				    		}
				    		
							Integer zlbh = ServerUtil.nextInstNo(wmsdb,1);
							Object[] params = new Object[] { zlbh, zckwbh,
									kwbh, "JXS码垛", "", 
									"强制码垛完成转出到缓存位" };
							// The stored procedure creates the whole-pallet transfer from zckwbh
							// to the buffer cell; the instruction number is then read back from
							// params[0].
							wmsdb.callProcedure("p_生成整托盘转库指令", params,0,4);
							jxslw.log("强制推盘申请转库任务，当前指令编号:"+zlbh, 2);
							
							Instruction inst1=null;
							inst1 = new Instruction(((Integer) params[0])
									.intValue());
							inst1.setType("转库");
							inst1.setCarrier(托盘号);
							inst1.setProducer(托盘所在设备ID);
							inst1.setGotoDevice(deviceCode);
							System.out.println("判断托盘未满垛后转库");
							return inst1;
						}
                    }  else {
                        throw new UnsupportedOperationException("托盘 " + 托盘号 + "未找到入库指令！");
                    }
					// Re-runs the same query, so the steps below see any row the branch above
					// wrote for this pallet.
					records = wmsdb.getVDataWithPrepareStatement(sql获取指定托盘号的组盘记录,托盘号);
				}
				// Row 0 is the highest zlh, i.e. the newest instruction for the pallet.
				Vector<String> firstRow = (Vector<String>) records.get(0);
				Integer zlbh =  new Integer(ServerUtil.getInt(firstRow.get(0)));
				
				分配的库位号= firstRow.get(1);
				String 机械手组或人工 = firstRow.get(6 /*shcbj*/);
				String 入库产品质量= firstRow.get(7 /*zlzt*/);
				String ERP_ROW_ID= firstRow.get(8 /*ERP_ROW_ID*/);
				String 入库仓库 = firstRow.get(10/*ck*/) ;
				String ykcs = "0";
				// Lower-cased here so the table comparisons below match.
				String 存储入库指令记录的表= firstRow.get(2/*storeTable*/).toLowerCase();// cprkzl, cpzkzl, ck_qckc, qtzl
				System.out.println(存储入库指令记录的表);
				String 反馈指令状态的字段= firstRow.get(3/*statusField*/);
				String 搜索库位起始排号 , 搜索库位截止排号; 
				搜索库位起始排号=搜索库位截止排号=null;
				String 指令表= firstRow.get(2/*storeTable*/);
				String 数量= firstRow.get(5/*rksl*/);

				// The cell is filled in only when the row has none (DB.NULL). Rows that already
				// carry a cell go straight to instruction building.
				if(分配的库位号==DB.NULL){
					boolean rkzl = 存储入库指令记录的表.equals("cprkzl");
					boolean zkzl = !rkzl && 存储入库指令记录的表.equals("cpzkzl");
					boolean qckc = !(rkzl | zkzl) && 存储入库指令记录的表.equals("ck_qckc");
					boolean qtzl = 存储入库指令记录的表.equals("qtzl");
					
					// Tables other than cprkzl, cpzkzl and ck_qckc are handled only for a qtzl row
					// with a positive number. Any other row must have its cell set by hand.
					if (!(rkzl | zkzl | qckc)) {
						if (zlbh > 0 && "qtzl".equals(存储入库指令记录的表)) {
							// If no empty-pallet cell is found, the instruction is still returned,
							// with type set but no target or carrier.
							String kwbh = getEmpuyPalletRkkw(托盘号, 货物高度类型, 托盘所在设备ID);
							inst = new Instruction(zlbh);
							inst.setType("入库");
							if(kwbh!=null)
							{
								inst.setFootprint(new String[]{"zt"/*托盘指令状态*/,"qtzl"});
								inst.setTo(new StockCell(kwbh));
								inst.setCarrier(托盘号);
								inst.setRemark("空托盘，托盘号 ："+ 托盘号+", 入 "+ new StockCell(kwbh));
								// rksl, parsed as a short, gives the number of empty pallets
								// moved.
								inst.emptySalvers = Short.parseShort (firstRow.get(5/*rksl*/));
							}
							return inst;
						}
						throw new UnsupportedOperationException("托盘 " + 托盘号+
							" 对应的入库作业指令需手工指定库位");
					} else {
						// A RuntimeException from getRkkw is logged and rethrown, so no instruction
						// is issued without a cell.
						try {
							// getRkkw is called with a fixed 1, not 货物高度类型, as its second
							// argument.
							if (分配的库位号 == null || 分配的库位号 == DB.NULL) {
								System.out.println("分配的库位号 == null");
								logWriter.debug("获取指定托盘号的组盘任务:托盘号:"+托盘号+" 库位编号为空,尝试重新分配");
								分配的库位号 = getRkkw(托盘号, 1, 托盘所在设备ID);
							}
						} catch (RuntimeException e) {
							logWriter.log("执行获取库位出错 "+e, 1);
							e.printStackTrace();
							throw e;
						}
						if (rkzl) {
							if (zlbh > 0) {
								// Only positive-numbered cprkzl rows are updated, writing the
								// cell, height type and reporting device. Each update skips rows
								// already at zt 2.
								wmsdb.preparedUpdate(
										"UPDATE cprkzl SET zt=1,kwbh=?,ykcs=?,wpgd=?,tpcrk=? WHERE zlbh=? AND zt!=2",
										new Object[] { 分配的库位号, ykcs ,货物高度类型,托盘所在设备ID,zlbh}, true);
							}
						} else if (zkzl) {
							wmsdb.preparedUpdate("UPDATE cpzkzl SET zt=1,zrkw=?,zrkwkc=? WHERE zlbh=? AND zt!=2",
									new Object[] { 分配的库位号,ykcs ,zlbh}, true);
						} else if (qckc) {
							wmsdb.preparedUpdate("UPDATE ck_qckc SET zt=1,kwbh=? WHERE zlbh=? AND zt!=2",
									new Object[] { 分配的库位号,zlbh}, true);
						} else if (qtzl) {
							wmsdb.preparedUpdate("UPDATE qtzl SET zt=1,kwbh=? WHERE zlbh=? AND zt!=2",
									new Object[] { 分配的库位号,zlbh}, true);
						}
					}
				}
				// The full record set and the status table and field go to the builder. The cell
				// passed is the one just assigned, or the row's own.
				inst = 生成托盘对应的入库作业指令(托盘号, zlbh, 分配的库位号,
						records, 存储入库指令记录的表, 反馈指令状态的字段);
				if(inst != null)
					inst.setProducer(入库产品质量);
				System.out.println("运行到最后返回："+inst);
				return inst;
			}

}
