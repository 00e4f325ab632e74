/*
 * Maintains product inbound receipts (cprkd), their detail lines (cprkdmx) and the storage rows in
 * cprkzl that assign goods to locations and pallets. manageOperation picks a handler by operation
 * code and locks on interned table-name strings, so callers touching the same table run one at a
 * time. Most handlers collect SQL text and parameter arrays into two parallel lists and run them
 * in a single preparedUpdate call. Auditing or rolling back a receipt writes quantities back to a
 * source document table found through usun_dm_mc_dzb; for receipt types 1001–1003 it first calls a
 * SOAP service and only applies the local batch when that returns status S. The db field is static
 * and shared with the static getJsonToJK.
 */
package com.ralvolor.wms.cpgl.server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.foeris.y.common.exception.ConnectionException;
import com.jtg.webservice.server.EsbInfo;
import com.jtg.webservice.server.EsbRequest;
import com.jtg.webservice.server.EsbResult;
import com.jtg.webservice.server.WmsToWmsWebServiceSoapBindingQSServiceLocator;
import com.jtg.webservice.server.WmsToWmsWebServiceSoapBindingStub;
import com.usun.frame.server.PublicManager;
import com.ralvolor.wcs.sdk.http.WcsHttpClient;
import com.ralvolor.wcs.sdk.protocol.TaskCancelRequest;
import com.ralvolor.wcs.sdk.protocol.TaskCancelResponse;
import com.ralvolor.wms.bbgl.server.CpbbManager;
import com.ralvolor.wms.cpgl.data.Cprkzl;
import com.ralvolor.wms.cpgl.data.WlRkzlItem;
import com.ralvolor.wms.jkgl.server.JkglManager;
import com.ralvolor.wms.jkgl.server.WebServiceLogger;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.util.SerialNumber;

import java.math.BigDecimal;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CprkglManager implements OperationInterface,SysConstant
{
	/**
	 * Each constructor call replaces this for every instance and for getJsonToJK.
	 */
	protected static DB db;
	protected DB erpdb;

	//日志记录工具
	static LogWriter lw = WebServiceLogger.getInstance(CprkglManager.class.getSimpleName());

	public CprkglManager(DB db,DB erpdb)
	{
		this.db = db;
		this.erpdb = erpdb;
		lw.setLogLevel(3);
	}

	public Object manageOperation(int opr,Object arg,Object user) throws Exception
	{
		Object[] params = (arg!=null && (arg instanceof Object[]))?(Object[])arg:null;
		// type is the first array element when it is an Integer, otherwise -1.
		int type = (params!=null && (params[0] instanceof Integer))?((Integer)params[0]).intValue():-1;
		Object ret = null;
		switch(opr)
		{
			//入库单的维护
			case 0:
				// cprkd is always taken before cprkdmx, and case 1 takes only cprkdmx, so the two
				// locks are acquired in one order.
				synchronized ("cprkd")
				{
				synchronized ("cprkdmx")
				{
					ret = maintainRkd(type,(Map)params[1],params.length>2?(Map)params[2]:null);
				}
				} break;
			case 1:
				synchronized ("cprkdmx")
				{
					ret = maintainCprkdmx(type,(Map)params[2]);
				} break;
			case 2:
				synchronized ("cprkzl")
				{
					ret = maintainCprkzl(type,(Cprkzl)params[1],(Cprkzl)params[2]);
				} break;
			//安排出库库位
			case 8 :
			{
				synchronized ("cprkzl")
				{
					// Case 8 receives the list itself as arg, not inside an array.
					generaterCkzlForCprkd((List<Cprkzl>)arg);
				}
				break;

			}

			//生成货物存放记录，返回记录号
			case 10:
			{
				String 货物表 = (String)params[1];
				String CK = null;
				if(params .length > 3)
					CK = (String)params[3];
				// intern() makes callers naming the same table lock one monitor even with
				// different String objects.
				synchronized(货物表.intern())
				{
					// Exactly three elements select the overload that also stores supplier batch
					// and color; four or more select the other overload.
					if(params .length == 3)
					{
						ret = generateRkzl((WlRkzlItem[])params[0],货物表,user.toString()) ;
					}
					else
					{
						ret = generateRkzl((WlRkzlItem[])params[0],货物表,user.toString(),CK) ;
					}
				}
				break;
			}

			//自动安排入库库位
			case 13:
			{
				String 货物表 = (String)params[1];

				synchronized (货物表.intern())
				{
					autoGenerateRkzl((String)params[0],货物表);
				}
				break;
			}
			default:
			{
				throw new RuntimeException("未知操作");
			}
		}
		return ret;
	}

	/**
	 * 获取编码。
	 * @param codeAndName 编码及名称的混合字符串
	 * @param separatorIndex 编码名称的分割符所在下标
	 * @return 编码
	 */
	static String getCode(String codeAndName,int separatorIndex)
	{
		// Example: "A01-Steel" with index 3 gives "A01"; an index of 0 or less gives "" even if
		// the separator is first.
		return separatorIndex>0?codeAndName.substring(0,separatorIndex):"";
	}
	/**
	 * 获取名称。
	 * @param codeAndName 编码及名称的混合字符串
	 * @param separatorIndex 编码名称的分割符所在下标
	 * @return 名称
	 */
	static String getName(String codeAndName,int separatorIndex)
	{
		// Example: "A01-Steel" with index 3 gives "Steel", the text after the separator.
		return separatorIndex>0?codeAndName.substring(separatorIndex+1):"";
	}

	/**
	 * 添加、修改、删除、审核及回滚审核入库单据。
	 * @param type 1：新增,2：修改,3：删除,5：审核,-5：回滚审核
	 * @param old 原单据信息
	 * @param nw 新单据信息
	 */
	public Object maintainRkd(int type,Map old,Map nw) throws Exception
	{
		List oprStrs = new ArrayList( );
		List oprObjArrays = new ArrayList( );

		final String key = "ysdh";

		// ysdh comes from the new data when present, otherwise from the old, so delete and audit
		// work with nw null.
		String ysdh = (String)(nw!=null?nw:old).get(key);
		//入库仓库在入库单表中保存为ckbh
		Object rkck = nw!=null?nw.remove("rkck"):null;
		String rklx = (String)(nw!=null?nw:old).get("lx");
		if(rkck != null)
			nw.put("ckbh" , rkck);

		// Details are removed so they are not written as a cprkd column; only cases 1 and 2 use
		// them, and they need nw non-null.
		Vector mxVec = nw!=null?(Vector)nw.remove("mx"):null;

		switch(type)
		{
			case 1 :
			{
				if(ysdh==null || ysdh.length()==0)
				{
					ysdh = SerialNumber .getSerialNumber("cprkd");
					nw.put("ysdh",ysdh);
				}
				PublicManager.createInsertSQL("cprkd",nw,oprStrs,oprObjArrays);
				if(!ServerUtil .isNull(nw.get("djbh")))
				{
					String 相应单据表="";
					// Receipt type 06 picks the source table by djlx: C, X, or any other value.
					if("06".equals(rklx))//不合格品入库
					{
						Object 不合格品入库类型= nw.get("djlx") ;
						if(不合格品入库类型.equals("C"))
							相应单据表 = "pur_chk_mast";
						else if(不合格品入库类型.equals("X"))
							相应单据表 = "mar_dhys_mast";
						else
							相应单据表 = "qc_recheck_mast";
					}
					else
					{
						// Other types take the source table from blsx1 of the CRKDLX mapping.
						相应单据表= (String)db.getSingleField("SELECT blsx1 FROM usun_dm_mc_dzb WHERE sbm=? AND dm=?",
								new Object[]{"CRKDLX", nw.get("lx")});
					}

					if( 相应单据表!= DB.NULL && 相应单据表.length() > 0 )
					{
						// Types 03 and 04 append zl to the field name, e.g. zl "2" gives ckrkdh2.
						// The IS NULL condition leaves a source document already linked to another
						// receipt untouched.
						String 更新字段 = "06".equals(rklx)?"bhgpRkdh":"ckrkdh";
						if(rklx.equals("03") || rklx.equals("04"))
							更新字段+= nw.get("zl");
						oprStrs.add(DB.prepareUpdateStmt(相应单据表,更新字段,"djbh")+ " AND "+更新字段+" IS NULL");
						oprObjArrays.add(new Object[]{ysdh,nw.get("djbh")});
					}
				}
			} //新增与修改一样继续生成明细
			// Case 1 falls through here so new receipts also get their details.
			case 2 :
			{
				if(type == 2)
				{
					// zt is taken out of nw and passed with ysdh as key values, so it is not among
					// the updated columns.
					PublicManager.createUpdateSQL("cprkd",
						new String[]{key,"zt"},
						new Object[]{ysdh,nw.remove("zt")},
						nw,oprStrs,oprObjArrays);
					//删除尚未入库的待验批次记录
					if("10".equals(rklx))
					{
						// Pending batch records are deleted here and rebuilt from the details
						// further down.
						oprStrs.add(" DELETE phxx WHERE scrkTzdh=? AND zt=0 AND rkdh IS NULL");
						oprObjArrays.add(ysdh);
					}
				}

				//为没有明细编号的明细生成编号并插入
				int insertCount = 0;
				int insertIndex = 0;
				Iterator it = mxVec.iterator();
				while(it.hasNext())
				{
					Map item = (Map)it.next();
					String mxbhStr = (String)item.get("mxbh");
					if(mxbhStr != null && mxbhStr.length() != 0)
						continue;
					insertCount++;
				}
				String[] insertMxIds = null;
				if(insertCount > 0)
					insertMxIds = SerialNumber.getMultiSerialNumber("cprkmxbh",insertCount);
				it = mxVec.iterator();
				while(it.hasNext())
				{
					Map item = (Map)it.next();
					// wapsl is dropped from every detail map before any insert.
					item.remove("wapsl");
					String mxbhStr = (String)item.get("mxbh");
					// Details that already have an mxbh are skipped, so only new lines are written
					// here.
					if(mxbhStr != null && mxbhStr.length() != 0)
						continue;
					item.put("mxbh",new Integer(insertMxIds[insertIndex++]));
					item.put("ysdh",ysdh);
					PublicManager.createInsertSQL("cprkdmx",item,oprStrs,oprObjArrays);
				}
				//生成待验批次记录
				if("10".equals(rklx))
				{
					// Rebuilds pending batch records from every detail of the receipt, with
					// receipt date and supplier from the header.
					oprStrs.add(" INSERT INTO phxx(cpbh,lpxx,scsl,scrq,scrkTzdh,zt,jzl,zjyhrq,scdw)\n" +
							"SELECT cpbh,lpxx,yapsl,scrq,ysdh,0,jzl,?,?\n" +
							"FROM cprkdmx a WHERE ysdh=?");
					oprObjArrays.add(new Object[]{nw.get("ysrq"),nw.get("ghs"),ysdh});
				}
				// When sflz is "1" the location procedure runs in the same batch as the inserts.
				if("1".equals(nw.get("sflz")))
				{
					oprStrs.add("{CALL p_自动安排入库库位 (?,?)}");
					oprObjArrays.add(new Object[]{"cprkd",ysdh});
				}
				db.preparedUpdate(oprStrs,oprObjArrays,true );
				break;
			}
			case 3 :
			{
				// Only batch records still pending and not yet received are removed with the
				// receipt.
				if("10".equals(rklx))
				{
					oprStrs.add("DELETE phxx WHERE scrkTzdh=? AND zt=0 AND rkdh IS NULL");
					oprObjArrays.add(ysdh);
				}
				oprStrs.add("{CALL p_deleteCprkd (?)}");
				oprObjArrays.add(ysdh);

				//清除原单据上回写的入库单号
				if(!ServerUtil .isNull(old.get("djbh")))
				{
					String 相应单据表 = "";
					if("06".equals(rklx))//不合格品入库
					{
						Object 不合格品入库类型= old.get("djlx") ;
						if(不合格品入库类型.equals("C"))
							相应单据表 = "pur_chk_mast";
						else if(不合格品入库类型.equals("X"))
							相应单据表 = "mar_dhys_mast";
						else
							相应单据表 = "qc_recheck_mast";
					}
					else
					{
						相应单据表= (String)db.getSingleField("SELECT blsx1 FROM usun_dm_mc_dzb WHERE sbm=? AND dm=?",
								new Object[]{"CRKDLX", old.get("lx")});
					}

					if( 相应单据表!= DB.NULL && 相应单据表.length() > 0 )
					{
						String 更新字段 = "06".equals(rklx)?"bhgpRkdh":"ckrkdh";
						if(rklx.equals("03") || rklx.equals("04"))
							更新字段+= old.get("zl");
						// The update condition includes the field itself equal to ysdh, so only a
						// link pointing at this receipt is cleared to null.
						oprStrs.add(DB.prepareUpdateStmt(相应单据表,更新字段 ,new String[]{"djbh",更新字段}));
						oprObjArrays.add(new Object[]{null,old.get("djbh"),ysdh});
					}
				}

				db.preparedUpdate(oprStrs,oprObjArrays,true );
				break;
			}
			case -5 :
			{
				// Interface modes 2 and 3 first remove the ERP voucher written for this receipt.
				String cf = ServerUtil.getConfig(db,"ERP_inteface_mode");
				if("2".equals(cf) || "3".equals(cf))
					JkglManager.deleteErpVoucherWritedByWMS(db,erpdb,"rkd",ysdh);
				if("10".equals(rklx))
				{
					String sql = "SELECT a.lpxx FROM cprkdmx a JOIN phxx b ON a.cpbh=b.cpbh AND a.lpxx=b.lpxx\n" +
								 "WHERE a.ysdh=? AND b.zt!=0";
					// Any lpxx found means a batch has left pending state, and rollback is
					// refused.
					String lpxx = (String)db.getSingleField(sql,ysdh);
					if(lpxx != DB.EMPTY)
						throw new IllegalStateException(lpxx+"批次记录不是待验状态。");
				}
			} //回滚审核与审核一样继续回写单据
			case 5 :
			{
				try
				{
					// finishCheckInventoryVoucher runs even when preparation throws; both read the
					// warehouse and date from old, so old must be present for audit and rollback.
					CpbbManager.prepareCheckInventoryVoucher(db,old.get("rkck"),(String)old.get("ysrq"));
				}
				finally
				{
					CpbbManager.finishCheckInventoryVoucher(old.get("rkck"));
				}

				String djbh = (String)old.get("djbh") ;
				if( !ServerUtil .isNull(djbh))
				{
					// Audit write-back uses blsx2 of the mapping, not the blsx1 used for linking.
					String 相应单据表= (String)db.getSingleField("SELECT blsx2 FROM usun_dm_mc_dzb WHERE sbm=? AND dm=?",
							new Object[]{"CRKDLX", rklx});
					if( 相应单据表!= DB.NULL && 相应单据表.length() > 0 )
					{
						String 查询出库数量Sql ="SELECT cpbh,lpxx,SUM(yapsl)sl\n" +
												"FROM cprkdMx WHERE ysdh=?\n" +
												"GROUP BY cpbh,lpxx" ;

						String 更新字段 = "ckrksl";
						if(rklx.equals("03") || rklx.equals("04"))
							更新字段+= old.get("zl");

						// Audit adds and rollback subtracts: a group totaling 40 turns ckrksl 100
						// into 140, and rolling back returns it to 100.
						String 更新Sql = "UPDATE "+相应单据表+"\n" +
										 "SET "+更新字段+"="+更新字段+(type==5?"+":"-")+"?\n" +
										 "WHERE djbh=? AND cpbh=? AND lpxx=?" ;

						List 出库详单 = db.getMappedRowsData(查询出库数量Sql,ysdh);
						// One update per product and batch group of the receipt.
						for(Map<String,String> 出库 : (List<Map<String,String>>)出库详单)
						{
							oprStrs.add(更新Sql);

							String 出库数量 = 出库.get("sl");
							String 出库单 = 出库.get("cpbh") ;
							String 仓位 = 出库.get("lpxx") ;

							oprObjArrays.add(new Object[]{new BigDecimal (出库数量),djbh ,出库单 ,仓位
											});
						}
					}
				}

				//最后回写单据状态
				oprStrs.add("{CALL p_finishRkd (?,?)}");
				// The receipt state procedure gets 1 for audit and -1 for rollback.
				oprObjArrays.add(new Object[]{ysdh , new Integer ((type==5?1:-1))});

                // Types 1001–1003 call the service first; other types apply the batch at once.
                if(!"1001".equals(rklx) && !"1002".equals(rklx) && !"1003".equals(rklx)) {
                    db.preparedUpdate(oprStrs, oprObjArrays, true);
                } else {
                    //ES过账单据退账
                    JsonObject RkdfinishReq = getJsonToJK(ysdh , rklx);

                    // Service URL and credentials come from sys_config.
                    String str = (String) db.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?", "JKUrl");
                    URL url = new URL(str);
                    WmsToWmsWebServiceSoapBindingQSServiceLocator service = new WmsToWmsWebServiceSoapBindingQSServiceLocator();
                    WmsToWmsWebServiceSoapBindingStub proxy = new WmsToWmsWebServiceSoapBindingStub(url, service);


                    String userName = (String) db.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?", "user");
                    String passwd = (String) db.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?", "password");
                    proxy.setUsername(userName);
                    proxy.setPassword(passwd);

                    //构建esb 请求发送的公共消息头
                    EsbInfo esbInfo = new EsbInfo();
                    esbInfo.setRequestTime(getTime());

                    EsbRequest esbRequest = new EsbRequest();
                    String ReturnStatus = null;
                    EsbResult esbresult = new EsbResult();
                    JsonArray ja = new JsonArray();
                    try {
                        ja.add(RkdfinishReq);
                        esbRequest.setRequestInfo(ja.toString());
                        lw.log("call  returnRkdfinish with parameter " + ja.toString(), 3);
                        // The same service operation is called for both audit and rollback.
                        esbresult = proxy.replyPostingReverse(esbInfo, esbRequest);

                    } catch (Exception e) {

                        throw new IllegalStateException("接口请求审核失败: " + e.getMessage(), e);
                    }

                    ReturnStatus = esbresult.getEsbInfo().getReturnStatus();
                    lw.log("call  returnRkdfinish back with parameter Status:" + ReturnStatus + ",message:" + esbresult.getEsbInfo().getReturnMsg(), 3);
                    //返回状态“S”表示成功，否则提示报错
                    if (!"S".equals(ReturnStatus)) {
                        throw new IllegalStateException("接口请求审核失败: " + esbresult.getEsbInfo().getReturnMsg());
                    } else {
                        if (oprStrs.size() > 0) {
                            //接口调用成功后，同步更新单据表
                            db.preparedUpdate(oprStrs, oprObjArrays, true);
                        }
                    }
                }
				break;
			}
		}

		// Log text is the type name from CRKDLX, with the rollback reason appended for -5.
		String 记录说明 = (String)db.getSingleField("SELECT mc FROM usun_dm_mc_dzb WHERE dm=? AND sbm='CRKDLX'", rklx);

		if(type == -5 )
		{
			String 回滚原因= (String)old.get("qxshyy");
			if(回滚原因 !=null )
			记录说明+= "."+回滚原因;
		}

		ServerUtil.log(db,"cprkd",type,"ysdh",old!=null?old:nw,记录说明);
		return nw;
	}

    private static String getTime()
    {
        Date date = new Date();
        // Milliseconds follow the seconds after a colon.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        String nowTime = sdf.format(date);
        return nowTime;
    }

	/**
	 * 调整入库明细只能在单据未审核的状态下进行。
	 * @param type 2：修改,3：删除
	 * @param nw 新单据信息
	 */
	public Object maintainCprkdmx(int type,Map nw)
	{

		// Detail changes are allowed only while the receipt is unaudited (zt=0).
		if(!db.hasAnyData("SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0"
				, nw.get("ysdh")))
			throw new RuntimeException("只有单据处于未审核状态下时才能调整其明细");

		List sqls = new ArrayList(2) ;
		List values = new ArrayList(2) ;

		String mxbh = (String)nw.get("mxbh");
		switch(type)
		{
			case 2 :
			{
				PublicManager.createUpdateSQL("cprkdmx","mxbh",null,nw,sqls,values);
				// When the product or batch changes, cprkzl rows of the same mxbh copy the new
				// value from the detail in the same batch.
				if(nw.containsKey("cpbh"))
				{//cprkzl中的cpbh与明细保持一致
					sqls.add(" UPDATE cprkzl SET cpbh=(SELECT cpbh FROM cprkdmx WHERE mxbh=?)"
							+" WHERE mxbh=?");
					values.add(new Object[]{mxbh , mxbh});
				}

				if(nw.containsKey("lpxx"))
				{//cprkzl中的lpxx与明细保持一致
					sqls.add(" UPDATE cprkzl SET lpxx=(SELECT lpxx FROM cprkdmx WHERE mxbh=?)"
							+" WHERE mxbh=?");
					values.add(new Object[]{mxbh , mxbh});
				}
				db.preparedUpdate(sqls,values,true ) ;
			} break;
			case 3 :
			{
				PublicManager.createDeleteSQL("cprkdmx","mxbh",nw,sqls,values);
				db.preparedUpdate(sqls,values,true ) ;
			} break;
		}
		if(type==2)
			ServerUtil.log(db,"cprkd","入库单明细修改",(String)nw.get("cpbh")) ;
		else if(type==3)
			ServerUtil.log(db,"cprkd","入库单明细删除",(String)nw.get("cpbh")) ;
		return mxbh;
	}

	public Map maintainCprkzl(int type,Cprkzl old,Cprkzl nw)
	{
		// Storage rows without a receipt number skip the unaudited check.
		String 入库单号 = (old!=null?old:nw).pzbh;
		if(!ServerUtil .isNull(入库单号) &&
				!db.hasAnyData("SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0", 入库单号))
			throw new RuntimeException("只有单据处于未审核状态下时才能调整其明细");

		List oprStrs = new ArrayList(2);
		List oprObjArrays = new ArrayList(2);

		Map newZlxx = null ;
		switch(type )
		{
			case 2 :
			{
				Object kcs = null;
				//校验新库位是否存在及其限定的质量状态
				if(!ServerUtil .isNull(nw.kwbh))
				{
					// A new location must exist; its zsl becomes ykcs on the row.
					Map kwxx = db.getSingleRow("SELECT zsl,zlzt,ckmc FROM kwjbxx WHERE kwbh=?"
								,new Object[]{nw.kwbh});
					if(kwxx == null)
						throw new IllegalStateException("不存在的库位 "+nw.kwbh);
						
					kcs = kwxx.get("zsl");
					//库位变更时检验新库位限定的物资质量状态
					if(!nw.kwbh.equals(old.kwbh))
					{
						Object 限定状态 = kwxx.get("zlzt");
						if(限定状态 != DB.NULL)
						{
							Object 入库物资质量状态 = db.getSingleField("SELECT zlzt FROM cprkzl WHERE zlbh=?"
									,old.getZlbh());
							
							if(!限定状态 .equals (入库物资质量状态))
							{
								//限定为2的库位也可存放质量状态为1的物资
								if(!(限定状态 .equals ("2") && "1".equals(入库物资质量状态)))
								{
							throw new IllegalArgumentException("新库位限定存放物资质量状态"
								+"和待入库物资的质量状态不匹配");
								}
							}
						}
					}
				}

				// With a location given only location, pallet and ykcs change; otherwise the
				// stock, batch, date, quantity and color fields are also written. zt<>2 keeps
				// finished rows fixed.
				if(nw.kwbh != null)
				{
					oprStrs.add("UPDATE cprkzl SET kwbh=?,TPBH=?,ykcs=? WHERE zlbh=? AND zt<>2");
					oprObjArrays.add(new Object[]{nw.kwbh,nw.tpbh,kcs,old.getZlbh()});

				}
				else
				{
					oprStrs.add("UPDATE cprkzl SET kwbh=?,tpbh=?,ykcs=? ,kcbz=?,gyslpxx=?,scrq=?,sl=?,color=? WHERE zlbh=? AND zt<>2"
						);
					oprObjArrays.add(new Object[]{nw.kwbh,nw.tpbh,kcs ,nw.kcbz,nw.gyslpxx,nw.scrq,nw.sl,nw.color,old.getZlbh()

									});
				}

				//入库数量变化时，只修改未审核单据或未完成的存放记录
				if(nw.rksl != null && !old.rksl.equals (nw.rksl))
				{
					if(!ServerUtil.isNull(入库单号))
					{
						oprStrs.add("UPDATE cprkzl SET sl=? WHERE jlh=? AND EXISTS(SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0)");
						oprObjArrays.add(new Object[]{nw.rksl,old.jlh,入库单号});
					}
					else
					{
						oprStrs.add("UPDATE cprkzl SET sl=? WHERE jlh=? AND zt!=2");
						oprObjArrays.add(new Object[]{nw.rksl,old.jlh});
					}
				}

				if(oprStrs.size()>0)
				{
					db.preparedUpdate(oprStrs,oprObjArrays,true);
					if(!old.kwbh .equals(nw.kwbh ))
						ServerUtil .log(db,"cprkzl","修改库位",old.getZlbh(),old.kwbh+">"+nw.kwbh) ;
				}
				break;
			}
			case 3 :
			{
				// The WCS task is cancelled before the row is deleted; the response message is
				// kept but not checked.
				TaskCancelRequest request = new TaskCancelRequest();
				TaskCancelResponse response = null;
				String msg = null;
				request.setTask_code(old.getZlbh());  // 业务编号
				request.setReason("WMS主动请求任务删除");
				try
				{
					response = WcsHttpClient.cancelTask(request);
					msg = response.getMessage();
				}
				catch(ConnectionException e)
				{
					//已下发的任务取消失败时不删除记录，未下发的照常删除
					if(db.hasAnyData("SELECT 2 FROM cprkzl WHERE zlbh=? AND zt<>0", old.getZlbh()))
						throw new IllegalStateException("WCS任务取消失败，记录未删除: " + e.getMessage(), e);
					e.printStackTrace();
				}

				// Deletes by jlh when known, otherwise by zlbh; either way finished rows and rows
				// of audited receipts are kept.
				if(old.jlh!=null)
					if(!ServerUtil .isNull(入库单号))
						db.preparedUpdate(DB.prepareDeleteStmt("cprkzl" ,"jlh")
							+" AND zt!=2"
							+" AND EXISTS(SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0)"
								,new Object[]{old.jlh ,入库单号} ,true) ;
					else
						db.preparedUpdate(DB.prepareDeleteStmt("cprkzl" ,"jlh")
							+" AND zt!=2",old.jlh , true);
				else
					if(!ServerUtil .isNull(入库单号))
						db.preparedUpdate(DB.prepareDeleteStmt("cprkzl" ,"zlbh")
							+" AND zt!=2"
							+" AND EXISTS(SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0)"
								,new Object[]{old.getZlbh() ,入库单号} ,true) ;
					else
						db.preparedUpdate(DB.prepareDeleteStmt("cprkzl","zlbh")+" AND zt!=2"
							,old.getZlbh(),true);

				StringBuffer detail=new StringBuffer();
				if(nw!=null)
				{
					if(!old.kwbh.equals(nw.kwbh))
						detail.append("库位").append(old.kwbh).append("改成").append(nw.kwbh);
					if(!old.tpbh.equals(nw.tpbh))
						detail.append("托盘号").append(old.tpbh).append("改成").append(nw.tpbh);
					if(nw.rksl != null && !old.rksl.equals (nw.rksl))
						detail.append("数量 ").append(old.rksl).append("改成").append(nw.rksl);
				}
				else
				{
					detail.append("库位").append(old.kwbh).append("托盘").append(old.tpbh);
				}

				// The log key is the instruction number, with @ and the receipt number appended
				// when there is one.
				String pzbh= old.getZlbh();
				if(入库单号 != null)
					pzbh += "@"+ 入库单号;

				ServerUtil.log(db,"cprkzl","删除",pzbh,detail.toString());
				// After deleting a row tied to a detail, returns its planned (yapsl) and unplanned
				// (wapsl) quantities from cpRkdMx_v.
				if(old.mxbh!=null)
				{
					return db.getSingleRow("SELECT yapsl,wapsl FROM cpRkdMx_v WHERE mxbh=?"
							,old.mxbh);
				}
			} break;
		}
		return newZlxx ;
	}

	/**
	 * 在货物存放表中生成相应的货物存放记录
	 *
	 * @param zlxx 入库明细的相关信息，用于生成货物存放记录
	 */
	public Integer generateRkzl(WlRkzlItem[] zlxx,String zlxxTable,String czr,String CK)
	{
		//按仓库和库位分组
		Hashtable allInst = new Hashtable( );

		WlRkzlItem item = null;
		for(int i=0;i<zlxx.length;i++)
		{
			item = (WlRkzlItem)zlxx[i];
			if(item.kwbh == null)
				item.kwbh = "";
			// Items are grouped by warehouse code plus location, with a null location treated as
			// "". Hashtable enumeration does not follow insertion order, so insert order follows
			// the groups.
			Object id = (String)zlxx[i].ckdm+item.kwbh;
			List one = (List)allInst.get(id);
			if(one == null)
			{
				one = new ArrayList(1);
				allInst.put(id,one);
			}
			one.add(item);
		}

		Enumeration keys = allInst.keys( );

		List sql = new ArrayList(5);
		List obj = new ArrayList(5);
		String pzmxTable = "cprkzl".equals(zlxxTable)?"cprkdmx":"ckdmx";
		String qcztField = "cprkzl".equals(zlxxTable)?"qczt":"zt";

		// jlh is computed inside each insert as the current maximum plus one, so no separate
		// sequence is read.
		String sqlInsertZl = "INSERT INTO " + zlxxTable + "(jlh,zlbh,ckmc,kwbh,tpbh,ykcs,sl,pzbh,mxbh,cpbh,"
				+ "lpxx,txm,cfwzxx,czr,"
				+ qcztField
				+ ",piz,maoz,zlzt,bzl,kcbz,scrq)\n"
				+ "SELECT jlh,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
				+ "\nFROM (SELECT ISNULL(MAX(jlh), 0)+1 jlh FROM "+zlxxTable+")z";

		// All rows from one call share this instruction number, which is returned.
		Integer zlbhInsert = ServerUtil.nextInstNo(db,1);
		String txms = null ;
		// scrq is today's date as yyyyMMdd.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		String dateStr=sdf.format(date);//当前系统日期
		StringBuffer 胚体号空间列 = new StringBuffer ();
		int 增加后的编号 = 0 ;
		String 最终生成条码= null;

		while(keys.hasMoreElements( ))
		{
			List one = (List)allInst.get(keys.nextElement( ));
			int n = one.size( );
			for(int i=0;i<n;i++)
			{
				item = (WlRkzlItem)one.get(i);
				db.getSingleRow("SELECT max(tpbh) tpbh FROM cprkzl WHERE cpbh=? and scrq=?", new Object[]{item.cpbh,dateStr});
				sql.add(sqlInsertZl);
				// The status column gets null and bzl gets the item's jzl.
				obj.add(new Object[]{zlbhInsert,item.ckdm,item.kwbh,item.tpbh,item.ykcs,item.sl,item.pzbh,item.mxbh,item.cpbh,item.lpxx,item.txm,item.cfwzxx,
						 czr,null,item.piz,item.maoz,item.zlzt,item.jzl,item.kcbz,
						 dateStr});
			}
		}

		db.preparedUpdate(sql,obj,false);

		StringBuffer zy = new StringBuffer( );
		// The log entry describes only the last item iterated.
		if(item.kwbh != null)
			zy.append(item.kwbh);
		zy.append("(编码 ").append(item.cpbh);
		if(item.jcbh != null && item.jcbh.length()>0)
		{
			zy.append(" 批号 ").append(item.jcbh);
		}
		zy.append(" 数量 ").append(item.sl).append(")");

		ServerUtil .log(db,zlxxTable,"安排入库库位",item.pzbh,zy.toString());
		return zlbhInsert;
	}


    /**
     * 在货物存放表中生成相应的货物存放记录，同时记录供应商批号和颜色
     *
     * @param zlxx 入库明细的相关信息，用于生成货物存放记录
     */
    public Integer generateRkzl(WlRkzlItem[] zlxx,String zlxxTable,String czr)
    {
        //按仓库和库位分组
        Hashtable allInst = new Hashtable();

        WlRkzlItem item = null;
        for(int i=0;i<zlxx.length;i++)
        {
            item = (WlRkzlItem)zlxx[i];
            if(item.kwbh == null)
                item.kwbh = "";
            Object id = (String)zlxx[i].ckdm+item.kwbh;
            List one = (List)allInst.get(id);
            if(one == null)
            {
                one = new ArrayList(1);
                allInst.put(id,one);
            }
            one.add(item);
        }

        Enumeration keys = allInst.keys( );

        List sql = new ArrayList(5);
        List obj = new ArrayList(5);
        String pzmxTable = "cprkzl".equals(zlxxTable)?"cprkdmx":"ckdmx";
        String qcztField = "cprkzl".equals(zlxxTable)?"qczt":"zt";

        String sqlInsertZl = "INSERT INTO " + zlxxTable + "(jlh,zlbh,ckmc,kwbh,tpbh,ykcs,sl,pzbh,mxbh,cpbh,"
                + "lpxx,txm,cfwzxx,czr,"
                + qcztField
                + ",piz,maoz,zlzt,bzl,kcbz,scrq,gyslpxx,color)\n"
                + "SELECT jlh,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
                + "\nFROM (SELECT ISNULL(MAX(jlh), 0)+1 jlh FROM "+zlxxTable+")z";

        // One instruction number for every row, as in the other overload; this one also writes
        // gyslpxx and color.
        Integer zlbhInsert = ServerUtil.nextInstNo(db,1);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        String dateStr=sdf.format(date);//当前系统日期
        StringBuffer 胚体号空间列 = new StringBuffer ();
        String 最终生成条码= null;
        while(keys.hasMoreElements( ))
        {
            List one = (List)allInst.get(keys.nextElement( ));
            int n = one.size( );
            for(int i=0;i<n;i++)
            {
                item = (WlRkzlItem)one.get(i);
                sql.add(sqlInsertZl);
                obj.add(new Object[]{zlbhInsert,item.ckdm,item.kwbh,item.tpbh,item.ykcs,item.sl,item.pzbh,item.mxbh,item.cpbh,item.lpxx,
                        item.txm,item.cfwzxx, czr,null,item.piz,item.maoz,item.zlzt,item.jzl,item.kcbz,
                        dateStr,item.gyslpxx,item.color});
            }
        }

        db.preparedUpdate(sql,obj,false);

        StringBuffer zy = new StringBuffer( );
        // Only the last item iterated is described in the log.
        if(item.kwbh != null)
            zy.append(item.kwbh);
        zy.append("(编码 ").append(item.cpbh);
        if(item.jcbh != null && item.jcbh.length()>0)
        {
            zy.append(" 批号 ").append(item.jcbh);
        }
        zy.append(" 数量 ").append(item.sl).append(")");

        ServerUtil .log(db,zlxxTable,"安排入库库位",item.pzbh,zy.toString());
        return zlbhInsert;
    }

	public void generaterCkzlForCprkd(List<Cprkzl >nw)
    {
		List oprObjArrays = new ArrayList();

		//逐条货物存放记录调用存储过程安排库位
		Cprkzl item =null;
		Iterator<Cprkzl > it = nw.iterator();
		while(it.hasNext())
		{

				item= it.next() ;
				// One parameter array per row: receipt, detail and record number.
				oprObjArrays.add(new Object[]{item.pzbh,item.mxbh,item.jlh});


		}
		// The procedure is called once with all rows; the log uses the last row's receipt and
		// detail.
		db.callProcedure("p_cprk_ckap",oprObjArrays);
		ServerUtil.log(db,"cprkd","安排出库库位",item.pzbh,item.mxbh);
	}


	/**
	 * 按物资的默认存放库位自动生成入库货物存放记录。
	 * @param filter 附加的查询条件
	 * @param table 入库明细表
	 */
	public void autoGenerateRkzl(String filter,String table)
	{
		StringBuffer buff = new StringBuffer(
				"SELECT A.cfck,C.zjcfkw,A.cpbh,A.rkpz,A.mxbh,A.sl-A.yapsl wapsl,A.lpxx");
		buff.append(" FROM ").append(table).append(" A");
		buff.append(" JOIN cpxx C ON A.cpbh=C.cpbh WHERE C.zjcfkw IS NOT NULL AND ");
		buff.append(filter).append(" ORDER BY C.zjcfkw,A.cpbh");

		List data = db.getVDataWithException(buff.toString( ));
		int n = data.size( );
		// No matching details means nothing is written or logged.
		if(n == 0)
			return;

		Object lastKwbh = "";
		Object lastCfck = "";
		List zlmx = new ArrayList(2);
		WlRkzlItem item = null;
		List one = null;
		String tpbh = "",ykcs = "";
		for(int i=0;i<n;i++)
		{
			one = (Vector)data.get(i);
			item = new WlRkzlItem();
			item.ckdm = one.get(0);
			item.kwbh = (String)one.get(1);
			item.cpbh = (String)one.get(2);
			item.pzbh = (String)one.get(3);
			item.mxbh = (String)one.get(4);
			item.sl = (String)one.get(5);
			item.jcbh= (String)one.get(6);

			if(!lastKwbh.equals(item.kwbh ) ||
					!lastCfck.equals(item.ckdm))
			{
				// Reads the pallet and stock count of the product's default location; every row of
				// that location gets them.
				Map kwxx = db.getSingleRow("SELECT tpbh,zsl FROM kwjbxx WHERE ckmc=? AND kwbh=?"
						,new Object[]{item.ckdm,item.kwbh});
				tpbh = (String)kwxx.get("tpbh");
				ykcs = (String)kwxx.get("zsl");
			}

			item.tpbh = tpbh;
			item.ykcs = ykcs;
			zlmx.add(item);
		}

		// Passed with operator null, so rows carry no operator.
		generateRkzl((WlRkzlItem[])zlmx.toArray(new WlRkzlItem[zlmx.size( )])
				,"cprkzl",null);
		ServerUtil .log(db,table, "自动安排入库库位",item.pzbh,item.kwbh);
	}
	//生成回传ES接口的入库单JSON
	public static JsonObject getJsonToJK(String ysdh,String rklx)
	{
		JsonObject req = Json.object();
		JsonArray data = (JsonArray) Json.array();
		// One row per djbh of the receipt with planned quantity above zero.
		List<Map<String,String>> order  = db.getMappedRowsData("select a.djbh as djbh  FROM cprkd a JOIN cprkdmx b ON a.ysdh=b.ysdh WHERE " +
						 "a.ysdh=? and yapsl>0 group by a.djbh",ysdh);
		JsonArray entrys = (JsonArray) Json.array();
		for(int i = 0,wz = order.size();i < wz;i++)
		{
			Map<String,String > one = order.get(i);
			// WmsNum is set on the one request object, so with several djbh values the last one
			// stays.
			req.add("WmsNum", one.get("djbh"));// 单据号 ERP单据号
			// The left join yields one entry per matching cprkzl row, or one per detail line that
			// has none.
			List<Map<String,String >> args = db.getMappedRowsData("select * from cprkdmx a " +
											    " left join cprkzl b on a.ysdh = b.pzbh and a.mxbh = b.mxbh where " +
												" a.ysdh=?",new Object[]{ysdh});

			for(int j = 0,jw = args.size();j < jw;j++)
			{
				JsonObject oneBill = Json.object();
				Map<String,String > two = args.get(j);
				Double yapsl = Double.parseDouble(two.get("yapsl"));
				String tpbh = two.get("tpbh");
				// Location is the highest kwbh among this receipt's cprkzl rows for the pallet.
				Map kwxx = db.getSingleRow("SELECT max(kwbh)kwbh  FROM cpRKZL where tpbh=? and pzbh=? ",new Object[]{tpbh,ysdh});
				String kwbh= (String)kwxx.get("kwbh");
				String cpbh = two.get("cpbh");	//物资编码
				String item = two.get("bz");//物资名称
				String cpgg3 = two.get("cpgg3");
				String lpxx = two.get("lpxx"); // 批号
				String jldw = two.get("jldw"); // 单位名称
				String scdw = two.get("scdw"); // 单位

				oneBill.add("PalletNo",tpbh);
				oneBill.add("kwbh",kwbh);
				oneBill.add("Item",item);
				oneBill.add("Code",cpbh);
				oneBill.add("State",cpgg3);
				// Weight is the planned quantity yapsl of the detail line.
				oneBill.add("Weight",yapsl.doubleValue());
				oneBill.add("Unit",scdw);
				oneBill.add("UnitName",jldw);
				oneBill.add("Lpxx",lpxx);
				entrys.add(oneBill);
			}
			req.add("data",entrys);
		}
		return req;
	}
}
