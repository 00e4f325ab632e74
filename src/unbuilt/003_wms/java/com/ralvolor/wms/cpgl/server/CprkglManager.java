/*
 * Maintains the order header table cprkd, its detail table cprkdmx and the item table cprkzl.
 * manageOperation unpacks an Object[] of arguments, holds monitors on interned table-name strings
 * and dispatches to one maintenance or scheduling method. Most of those methods collect SQL
 * strings with parameter arrays, run them in one db.preparedUpdate or procedure call, and then
 * write a sys_log row through ServerUtil.log. Approving a header of certain types first posts a
 * JSON body from getJsonToJK to the URL configured as MesUrl. Deleting an item whose zt is not 0
 * first asks WCS to cancel its task. The static db field is set by the constructor and read by the
 * instance methods and the static getJsonToJK.
 */
package com.ralvolor.wms.cpgl.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.foeris.y.common.exception.ConnectionException;
import com.usun.frame.server.PublicManager;
import com.ralvolor.wcs.sdk.http.WcsHttpClient;
import com.ralvolor.wcs.sdk.protocol.TaskCancelRequest;
import com.ralvolor.wcs.sdk.protocol.TaskCancelResponse;
import com.ralvolor.wms.cpgl.data.Cprkzl;
import com.ralvolor.wms.cpgl.data.WlRkzlItem;
import com.ralvolor.wms.jkgl.data.HttpUtils;
import com.ralvolor.wms.jkgl.server.WebServiceLogger;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.util.SerialNumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Implements OperationInterface. Each instance holds its own erp handle and interface loggers,
 * while the WMS handle sits in a static field shared by every instance.
 */
@SuppressWarnings("rawtypes")
public class CprkglManager implements OperationInterface, SysConstant{
	/**
	 * Static, so each construction replaces the handle for all instances and for getJsonToJK,
	 * which needs at least one instance to have been created first.
	 */
	protected static DB db;
	protected DB erpdb;
	/** 日志记录器 */
	LogWriter logger;
	/** 接口日志设置 */
	LogWriter meslw = WebServiceLogger.getInstance1(getClass().getName());
	/**接口日志设置*/
	LogWriter jxslw = WebServiceLogger.getInstance2(getClass().getName());
	/**
	 * 构造域
	 * @param db
	 */
	public CprkglManager(DB db,DB erpdb) {
		this.db = db;
		this.erpdb = erpdb;
		// Both interface loggers are set to level 3, the same level passed to each meslw.log call
		// below.
		meslw.setLogLevel(3);
		jxslw.setLogLevel(3);
	}
	/**
	 * 方法入口
	 */
	@SuppressWarnings("unchecked")
	public Object manageOperation(int opr, Object ofa, Object user) throws Exception {


		// Anything other than an Object[] leaves params null, and type falls back to -1 when
		// params[0] is not an Integer; every case except 8 indexes params directly, so those cases
		// need the array.
		Object[] params = ofa != null && ofa instanceof Object[] ? (Object[])ofa : null;
		int type = params != null && params[0] instanceof Integer
			? ((Integer)params[0]).intValue() : -1;
		Object ret = null;
		switch (opr) {

		case 0://对入库单表头的增、删、改
			// The monitors are interned string literals shared across the JVM. Header work takes
			// "cprkd" and then "cprkdmx", keeping a fixed order for the two locks, while detail
			// edits take only "cprkdmx".
			synchronized ("cprkd") {
				synchronized ("cprkdmx") {
					ret = maintainRkd(type, (Map)params[1], params.length > 2 ? (Map)params[2] : null);
				}
			}
			break;

		case 1://对入库单明细的增、删、改
			synchronized ("cprkdmx") {
				// The detail map comes from params[2].
				ret = maintainCprkdmx(type, (Map)params[2]);
			}
			break;
		case 2://对库存物资的修改、删除
			synchronized ("cprkzl") {
				ret = maintainCprkzl(type, (Cprkzl)params[1], (Cprkzl)params[2]);
			}
			break;

		case 8://对指定库存物资安排出库库位
			synchronized ("cprkzl") {
				// This case passes ofa itself rather than params, so the caller sends a List of
				// Cprkzl instead of an Object[].
				generaterCkzlForCprkd((List<Cprkzl>)ofa);
			}
			break;

		case 10: //生成库存物资代码
			String table2 = (String)params[1];
			String CK = null;
			// A fourth element supplies CK. Exactly three elements select the three-argument
			// generateRkzl; any other length uses the four-argument form, with CK null when there
			// is no fourth element.
			if(params.length>3) {
				CK = (String)params[3];
			}
			// Locking on the interned table name serialises inserts into the same table, since
			// each insert derives jlh from MAX(jlh)+1.
			synchronized (table2.intern()) {
				if (params.length == 3) {
					ret = generateRkzl((WlRkzlItem[])params[0], table2, user.toString());
				}else {
					ret = generateRkzl((WlRkzlItem[])params[0], table2, user.toString(),CK);
				}
			}
			break;

		case 13: //自动安排入库库位
			String table = (String)params[1];
			synchronized (table.intern()) {
				// params[0] is a SQL condition appended to the query, and params[1] is the source
				// table.
				autoGenerateRkzl((String)params[0], table);
			}
			break;
		default: throw new RuntimeException("未知操作");
		}
		// Only cases 0, 1, 2 and 10 set a result; cases 8 and 13 return null.
		return ret;
	}

	/**
	 * Returns the text before the separator position, so "A01-Box" with index 3 gives "A01". An
	 * index of 0 or below, including a separator at the very start, gives "".
	 */
	static String getCode(String codeAndName, int separatorIndex) {
		return separatorIndex > 0 ? codeAndName.substring(0, separatorIndex) : "";
	}

	/**
	 * Returns the text after the separator, so "A01-Box" with index 3 gives "Box"; the same
	 * non-positive index rule returns "".
	 */
	static String getName(String codeAndName, int separatorIndex) {
		return separatorIndex > 0 ? codeAndName.substring(1 + separatorIndex) : "";
	}
	/**
	 * 修改入库单的信息
	 * @param type
	 * @param old
	 * @param nw
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Object maintainRkd(int type, Map old, Map nw) throws Exception {
		List oprStrs = new ArrayList();
		List oprObjArrays = new ArrayList();
		String key = "ysdh";

		// The order number comes from nw when it is present and otherwise from old, so deletes and
		// approvals can pass only old.
		String ysdh = (String)(nw != null ? nw : old).get(key);
		// rkck is taken out of nw and stored again as ckbh, so the generated SQL writes it to
		// column ckbh.
		Object rkck = nw != null ? nw.remove("rkck") : null;
		String rklx=(String)(nw != null ? nw : old).get("lx");
		if (rkck != null) {
			nw.put("ckbh", rkck);
		}
		// The detail vector is removed before SQL generation so that mx is never treated as a
		// header column. Types 1 and 2 require it, because the loops below iterate it directly.
		Vector mxVec = nw == null ? null : (Vector)nw.remove("mx");
		 switch (type) {
		case 1://入库单的新增
			if (ysdh == null || ysdh.length() == 0) {
				// A missing order number is replaced by the next "cprkd" serial and written back
				// into nw, so the caller sees it in the returned map.
				ysdh = SerialNumber.getSerialNumber("cprkd");
				nw.put("ysdh", ysdh);
			}
			PublicManager.createInsertSQL("cprkd", nw, oprStrs, oprObjArrays);
			//此处不能要break,因为新增同时也要向明细表新增
		case 2://修改入库单
			// Type 1 falls through after its insert, so the header update runs only for type 2;
			// both types then share the detail handling.
			if (type == 2) {
				PublicManager.createUpdateSQL("cprkd",new String[]{"ysdh"},new Object[]{ysdh},
						nw, oprStrs, oprObjArrays);
			}

			//统计需要新增的明细数
			int insertCount = 0, insertIndex = 0;
			// The first pass only counts details without mxbh, so their serial numbers can be
			// fetched in one batch.
			for (Iterator i = mxVec.iterator(); i.hasNext();) {
				Map item = (Map)i.next();
				String mxbhStr = (String)item.get("mxbh");
				if (mxbhStr == null || mxbhStr.length() == 0) {
					insertCount += 1;
				}
			}

			//批量获取新增明细的ID
			String[] insertMxIds = null;
			if (insertCount > 0) {
				insertMxIds = SerialNumber.getMultiSerialNumber("cprkmxbh", insertCount);
			}
			for (Iterator i = mxVec.iterator(); i.hasNext();) {
				Map item = (Map)i.next();
				// This runs for every detail, including ones that already have mxbh; those
				// existing details otherwise produce no SQL in this method.
				item.remove("wapsl");//删除合并字段：未安排数
				String mxbhStr = (String)item.get("mxbh");
				// Serials are consumed in iteration order, so the n-th detail without mxbh gets
				// insertMxIds[n-1] as an Integer, plus this order's ysdh.
				if (mxbhStr == null || mxbhStr.length() == 0) {
					//将null替换为自动生成的ID
					item.put("mxbh", new Integer(insertMxIds[insertIndex++]));
					item.put("ysdh", ysdh);
					item.put("zlzt", item.get("zlzt"));
					PublicManager.createInsertSQL("cprkdmx", item,oprStrs,oprObjArrays);
				}
			}
			System.out.println("oprStrs:"+oprStrs);
			// Header and detail statements run together in one preparedUpdate call.
			db.preparedUpdate(oprStrs, oprObjArrays, true);
			break;
		case 3:			//删除整张入库单的资料
			oprStrs.add("{CALL p_deleteCprkd (?)}");
			oprObjArrays.add(ysdh);
			db.preparedUpdate(oprStrs, oprObjArrays, true);
			break;

			//调用第三方接口，对入库单进行审核，审核成功后修改入库单的状态为已完成
		case -5:	//取消审核
		// Both approval and cancellation end in p_finishRkd, with flag 1 for type 5 and -1 for
		// type -5. Only approval of types 1001, 1002 or 1003 with if.MESResponse equal to "1"
		// calls MES first.
		case 5:   //完成时，向第三方传递信息
			Object dzq = db.getSingleField("select dqz from sys_config where id_pzx=?", "if.MESResponse");
			System.out.println("dzq:"+dzq);
			// These types read djbh and ysdh from old, so old must be supplied.
			String djbh = (String)old.get("djbh");		//MES单号
			String pzbh = (String)old.get("ysdh");		//原始单号，即对应用到的入库单的单号
			String txm = (String)( nw != null? nw : old).get("txm");

			if(("1001".equals(rklx)||"1002".equals(rklx)||"1003".equals(rklx)) && type == 5 && "1".equals(db.getSingleField("select dqz from sys_config where id_pzx=?", "if.MESResponse"))){		//MES入库类型且开启MES反馈时，先调用MES接口
				String mesURL = (String) db.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?", "MesUrl");
				System.out.println("mesURL:"+mesURL);
				 String back = null;
				 JSONObject jo=null;
				 // The request lists only details of this order with yapsl above 0; see
				 // getJsonToJK.
				 String requestBody = this.getJsonToJK(pzbh,rklx);
	     		 meslw.log("入库审核接口请求：%s" + requestBody, 3);
	     		 back= HttpUtils.sendPost(mesURL, requestBody, "UTF-8");
	     		 System.out.println("back:"+back);
	     		 meslw.log("入库审核接口反馈：%s" + back, 3);
	     		 System.out.println("back:"+back);
	     		JSONObject response = JSON.parseObject(back);
	     		// Any "Error" key counts as rejection: djzt is set to 1 in its own update, and the
	     		// exception stops before p_finishRkd is queued. Otherwise djzt becomes 2 before
	     		// the procedure runs.
	     		if(response.containsKey("Error")) {
	     			JSONObject args=(JSONObject) JSON.parseObject(response.get("Error").toString());
	     			db.preparedUpdate("update cprkd set djzt = 1 where ysdh =? ", pzbh,true);
					throw new IllegalStateException("MES返回异常: "+args.getString("message"));
	     		}else {
	     			db.preparedUpdate("update cprkd set djzt = 2 where ysdh =? ", pzbh,true);
	     			oprStrs.add("{CALL p_finishRkd (?,?)}");
	      	        oprObjArrays.add(new Object[]{ysdh,new Integer(type == 5 ? 1 : -1)});
	     		}

			}else{
				oprStrs.add("{CALL p_finishRkd (?,?)}");
		        oprObjArrays.add(new Object[]{ysdh,new Integer(type == 5 ? 1 : -1)});

			}

			if (oprStrs.size() > 0) {
				db.preparedUpdate(oprStrs, oprObjArrays, true);
			}
			break;
		 }

		// The log summary is the usun_dm_mc_dzb name of the order type under sbm CRKDLX; for a
		// cancellation, the qxshyy reason is appended after a dot.
		String zy = (String)db.getSingleField("SELECT mc FROM usun_dm_mc_dzb WHERE dm=? AND sbm='CRKDLX'", rklx);
		if(type==-5) {
			String yy = (String)old.get("qxshyy");		//取得取消审核的原因
			if(yy != null){
				zy += "."+yy;
			}
		}
		// The int overload turns type into its label, so 5 becomes 审核, and reads the order number
		// from field ysdh of old when present, else of nw.
		ServerUtil.log(db, "cprkd", type, "ysdh", old != null ? old : nw, zy);
		// Returns nw, which may be null for a delete that passed only old.
		return nw;
	}

	/**
	 * 对入库单明细的维护
	 * @param type
	 * @param nw
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Object maintainCprkdmx(int type, Map nw) {
		// Details change only while the header with this ysdh has zt=0; otherwise the method
		// throws before writing anything.
		if (!db.hasAnyData("SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0", nw.get("ysdh"))) {
			throw new RuntimeException("只有单据处于未审核状态下时才能调整其明细");
		}

		List sqls = new ArrayList(2);
		List values = new ArrayList(2);
		String mxbh = (String)nw.get("mxbh");
		switch (type) {
		case 2://修改入库单明细
			// The update is keyed by mxbh. The cprkzl statements added next read the new value
			// back from cprkdmx, so they rely on running after this update in the same batch.
			PublicManager.createUpdateSQL("cprkdmx", "mxbh", null, nw, sqls, values);
			System.out.println("sqls:"+sqls);
			//同步更新库存物资
			if (nw.containsKey("cpbh")) {
				// Runs only when the change includes cpbh, and copies it to every stock row of the
				// same detail; lpxx below works the same way.
				sqls.add(" UPDATE cprkzl SET cpbh=(SELECT cpbh FROM cprkdmx WHERE mxbh=?) WHERE mxbh=?");
				values.add(new Object[]{mxbh, mxbh});
			}
			if (nw.containsKey("lpxx")) {
				sqls.add(" UPDATE cprkzl SET lpxx=(SELECT lpxx FROM cprkdmx WHERE mxbh=?) WHERE mxbh=?");
				values.add(new Object[]{mxbh, mxbh});
			}
			db.preparedUpdate(sqls, values, true);
			break;

		case 3:
			// Types other than 2 and 3 write nothing and skip the log, but still return mxbh.
			PublicManager.createDeleteSQL("cprkdmx", "mxbh", nw, sqls, values);
			db.preparedUpdate(sqls, values, true);
			break;
		}

		if (type == 2) {
			// The cpbh value is logged as the document number.
			ServerUtil.log(db, "cprkd", "入库单明细修改", (String)nw.get("cpbh"));
		} else if (type == 3) {
			ServerUtil.log(db, "cprkd", "入库单明细删除", (String)nw.get("cpbh"));
		}

		return mxbh;

	}

	/**
	 * 修改库存物资，适用于库位安排调整
	 * @param type
	 * @param old
	 * @param nw
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Map maintainCprkzl(int type, Cprkzl old, Cprkzl nw) {
		// The order number comes from whichever item is present; items without one skip the header
		// status check.
		String 入库单号 = (old != null ? old : nw).pzbh;
		if(!ServerUtil.isNull(入库单号) && !db.hasAnyData("SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0", 入库单号)) {
			throw new RuntimeException("只有单据处于未审核状态下时才能调整其明细");
		}

		List oprStrs = new ArrayList(2);
		List oprObjArrays = new ArrayList(2);
		Map newZlxx = null;//用于返回库存物资某些字段最新的汇总值
		switch(type) {
		case 2://修改库存物资

			Object kcs = null;
			// A non-empty target location must exist in kwjbxx, and its zsl is stored as ykcs.
			if(!ServerUtil.isNull(nw.kwbh)) {
				Map kwxx = db.getSingleRow("SELECT zsl,zlzt,ckmc FROM kwjbxx WHERE kwbh=?", new Object[]{nw.kwbh});
				if(kwxx == null) {
					throw new IllegalStateException("不存在的库位 "+nw.kwbh);
				}
				kcs = kwxx.get("zsl");
				// Quality rules apply only when the location changes and that location has a zlzt
				// limit. The item's stored zlzt must equal the limit, except that a location
				// limited to "2" also accepts "1": limit "2" with item "1" passes, while limit "1"
				// with item "2" is rejected.
				if(!nw.kwbh.equals(old.kwbh)) {
					Object 限定状态 = kwxx.get("zlzt");
					if(限定状态 != DB.NULL) {
					Object 入库物资质量状态 = db.getSingleField("SELECT zlzt FROM cprkzl WHERE zlbh=?", old.getZlbh());
					//禁止放入与限定存储不符的质量状态的物资入库
					if(!限定状态.equals(入库物资质量状态) && !(限定状态.equals("2") && "1".equals(入库物资质量状态))) {
						throw new IllegalArgumentException("新库位限定存放物资质量状态和待入库物资的质量状态不匹配");
					}
					}
				}
			}
			// With any non-null location, even "", only the location fields change; with a null
			// location, the other item fields are overwritten as well. Rows with zt=2 are never
			// touched.
			if(nw.kwbh != null) {
				oprStrs.add("UPDATE cprkzl SET kwbh=?,tpbh=?,ykcs=? WHERE zlbh=? AND zt<>2");
				oprObjArrays.add(new Object[]{nw.kwbh, nw.tpbh, kcs, old.getZlbh()});
			}else
			{	oprStrs.add("UPDATE cprkzl SET kwbh=?,tpbh=?,ykcs=? ,kcbz=?,gyslpxx=?,scrq=?,sl=?,color=? WHERE zlbh=? AND zt<>2");
			oprObjArrays.add(new Object[]{nw.kwbh, nw.tpbh, kcs, nw.kcbz,nw.gyslpxx, nw.scrq,nw.sl,nw.color, old.getZlbh()});
			}
			//修改数量
			if(nw.rksl != null && !old.rksl.equals(nw.rksl)) {
				if(!ServerUtil.isNull(入库单号)) {
					oprStrs.add("UPDATE cprkzl SET sl=? WHERE jlh=? AND EXISTS(SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0)");
					oprObjArrays.add(new Object[]{nw.rksl, old.jlh, 入库单号});
				}else {
					oprStrs.add("UPDATE cprkzl SET sl=? WHERE jlh=? AND zt!=2");
					oprObjArrays.add(new Object[]{nw.rksl, old.jlh});
				}
			}
			if(oprStrs.size() > 0) {
				db.preparedUpdate(oprStrs, oprObjArrays, true);

				// Only a location change is logged, as old>new; a change to quantity alone writes
				// no log.
				if(!old.kwbh.equals(nw.kwbh)) {
					ServerUtil.log(db, "cprkzl", "修改库位", old.getZlbh(), old.kwbh+">"+nw.kwbh);
				}
			}

			break;
		case 3: //删除库存物资
			// An item whose zt is not 0 first has its WCS task, coded by zlbh, cancelled. A
			// non-null message or a ConnectionException throws before any delete, so the record
			// stays.
			if(old.getZt() != 0){
				//发送WCS任务取消请求
				TaskCancelRequest request = new TaskCancelRequest();
				String msg = null;
				request.setTask_code(old.getZlbh());
				request.setReason("WMS主动请求任务删除");
				try {
					TaskCancelResponse response=WcsHttpClient.cancelTask(request);
					msg = response.getMessage();
					if(msg != null) throw new RuntimeException("请求WCS删除任务失败!原因:"+msg);
				} catch (ConnectionException e) {
					throw new IllegalStateException("WCS任务取消失败，记录未删除: " + e.getMessage(), e);
				}
			}

			// Deletion is by jlh when present, else by zlbh. Rows with zt=2 are kept, and for an
			// order the header must still have zt=0.
			if(old.jlh != null)
			{
				if(!ServerUtil.isNull(入库单号)) {

					db.preparedUpdate(DB.prepareDeleteStmt("cprkzl", "jlh")+" AND zt!=2"
							+" AND EXISTS(SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0)",
							new Object[]{old.jlh, 入库单号}, true);
				}else {
					db.preparedUpdate(DB.prepareDeleteStmt("cprkzl", "jlh")+" AND zt!=2",
							old.jlh, true);
				}
			}else if(!ServerUtil.isNull(入库单号))
			{
				db.preparedUpdate(DB.prepareDeleteStmt("cprkzl", "zlbh")+" AND zt!=2"
						+" AND EXISTS(SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0)",
						new Object[]{old.getZlbh(), 入库单号}, true);
			}else{
				db.preparedUpdate(DB.prepareDeleteStmt("cprkzl", "zlbh")+" AND zt!=2",
						old.getZlbh(), true);
			}

			StringBuffer detail = new StringBuffer();
			// The summary lists what differs between old and nw, or, for a plain delete, the old
			// location and pallet.
			if(nw != null){//从库存物资明细修改
				if(!old.kwbh.equals(nw.kwbh)){
					detail.append("库位").append(old.kwbh).append("改成").append(nw.kwbh);
				}
				if(!old.tpbh.equals(nw.tpbh)){
					detail.append("托盘号").append(old.tpbh).append("改成").append(nw.tpbh);
				}
				if(nw.rksl!=null && !old.rksl.equals(nw.rksl)){
					detail.append("数量 ").append(old.rksl).append("改成").append(nw.rksl);
				}
			}else{
				detail.append("库位").append(old.kwbh)
				.append("托盘").append(old.tpbh);
			}
			// The document number is logged as zlbh@order number when the item belongs to an
			// order.
			String pzbh = old.getZlbh();
			if(入库单号 != null)
			{
				pzbh+="@"+入库单号;
			}
			ServerUtil.log(db, "cprkzl", "删除", pzbh, detail.toString());

			// For an item tied to a detail, returns that detail's current yapsl and wapsl from
			// cpRkdMx_v; otherwise the result is null.
			if(old.mxbh != null) {
				return db.getSingleRow("SELECT yapsl,wapsl FROM cpRkdMx_v WHERE mxbh=?",
						old.mxbh);
			}
			break;
		}

		return newZlxx;
	}
	/**
	 * 生成入库库存物资记录
	 * @param zlxx 库存物资数据
	 * @param zlxxTable 要保存到的目标表名
	 * @param czr 操作人
	 * @param CK
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Integer generateRkzl(WlRkzlItem[] zlxx, String zlxxTable, String czr,String CK)
	{
		// Items are grouped by ckdm joined with kwbh. A null kwbh is replaced by "" in the
		// caller's own item, so neither the key nor the insert sees null.
		Hashtable allInst = new Hashtable();//安排一个入库任务，里面可能包括不同库位的同一种物资
		WlRkzlItem item = null;
		for(int i = 0; i < zlxx.length; i++)
		{
			item = zlxx[i];
			if(item.kwbh == null)
			{
				item.kwbh="";
			}
			Object id = (String)item.ckdm+item.kwbh;

			List one = (List)allInst.get(id);
			if(one == null)
			{
				one = new ArrayList(1);
				allInst.put(id, one);
			}
			one.add(item);
		}

		// Hashtable key order is unspecified, so rows are inserted group by group, but not
		// necessarily in input order.
		Enumeration k = allInst.keys();

		List sql = new ArrayList(5);
		List obj = new ArrayList(5);
		String pzmxTable = "cprkzl".equals(zlxxTable) ? "cprkdmx" : "ckdmx";
		// The status column is qczt for cprkzl and zt for any other target table; the insert sets
		// it to null.
		String qcztField = "cprkzl".equals(zlxxTable) ? "qczt" : "zt";
		// INSERT ... SELECT computes jlh as MAX(jlh)+1 when each statement runs, so rows in one
		// batch get consecutive numbers: a max of 41 gives 42, 43 and 44 for three items. The 21
		// placeholders follow the columns from zlbh to scrq.
		String sqlInsertZl = new StringBuilder( "INSERT INTO ").append(zlxxTable).append(
				"(jlh,zlbh,ckmc,kwbh,tpbh,ykcs,sl,pzbh,mxbh,cpbh,lpxx,txm,gydw,cfwzxx,czr,").append(
						qcztField).append(",piz,maoz,zlzt,bzl,kcbz,scrq)").append(
								"\nSELECT jlh,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
								).append("\nFROM (SELECT ISNULL(MAX(jlh), 0)+1 jlh FROM ").append(zlxxTable)
								.append(")z").toString();
		 // One number from p_instNoCreator becomes zlbh for every row of this call, and is also
		 // the return value.
		 Integer zlbhInsert =  ServerUtil.nextInstNo(db, 1);
		String txms=null;
		 SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMdd");
         Date date = new Date();
         // Today's date as yyyyMMdd text is written to scrq on every row.
         String str = sdf.format(date);
        StringBuffer tmA= new  StringBuffer();
         int 增加后的编号=0;
         String 最终生成条码= null;


		while(k.hasMoreElements())
		{
			List one = (List)allInst.get(k.nextElement());
			for(int i = 0, n = one.size(); i < n; i++)
			{
				item = (WlRkzlItem)one.get(i);
				// Each parameter array follows the column order: czr is the operator argument, jzl
				// goes to bzl and str goes to scrq.
				sql.add(sqlInsertZl);
				obj.add(	new Object[]{zlbhInsert, item.ckdm,item.kwbh,item.tpbh,
						item.ykcs,item.sl,item.pzbh,item.mxbh,item.cpbh,item.lpxx,item.txm,item.gydw,
						item.cfwzxx,czr,null,item.piz,item.maoz,item.zlzt,item.jzl,item.kcbz,str});
			}
		}
       // All inserts go in one preparedUpdate call.
       db.preparedUpdate(sql, obj, false);
		StringBuffer zy = new StringBuffer();
		// The log summary describes only the last item handled, and needs at least one item, since
		// item stays null for an empty array.
		if(item.kwbh != null)
		{
			zy.append(item.kwbh);
		}
		zy.append("(编码 ").append(item.cpbh);
		if(item.jcbh != null && item.jcbh.length() > 0)
		{
			zy.append(" 批号 ").append(item.jcbh);
		}
		zy.append(" 数量 ").append(item.sl).append(")");
		ServerUtil.log(db, zlxxTable, "安排入库库位", item.pzbh, zy.toString());

		return zlbhInsert;
	}
	/**
	 * Same grouping, zlbh numbering, jlh derivation and logging as the four-argument form; the
	 * insert also writes gyslpxx and color, giving 23 placeholders.
	 */
	@SuppressWarnings("unchecked")
	public Integer generateRkzl(WlRkzlItem[] zlxx, String zlxxTable, String czr)
	{
		System.out.println("mxxxxxxxxxxxxxxxxxxxxx");
		Hashtable allInst = new Hashtable();//安排一个入库任务，里面可能包括不同库位的同一种物资
		WlRkzlItem item = null;
		for(int i = 0; i < zlxx.length; i++)
		{
			item = zlxx[i];
			if(item.kwbh == null)
			{
				item.kwbh="";
			}
			Object id = (String)item.ckdm+item.kwbh;

			List one = (List)allInst.get(id);
			if(one == null)
			{
				one = new ArrayList(1);
				allInst.put(id, one);
			}
			one.add(item);
		}

		Enumeration k = allInst.keys();

		List sql = new ArrayList(5);
		List obj = new ArrayList(5);
		String pzmxTable = "cprkzl".equals(zlxxTable) ? "cprkdmx" : "ckdmx";
		String qcztField = "cprkzl".equals(zlxxTable) ? "qczt" : "zt";
		String sqlInsertZl = new StringBuilder( "INSERT INTO ").append(zlxxTable).append(
				"(jlh,zlbh,ckmc,kwbh,tpbh,ykcs,sl,pzbh,mxbh,cpbh,lpxx,txm,gydw,cfwzxx,czr,").append(
						qcztField).append(",piz,maoz,zlzt,bzl,kcbz,scrq,gyslpxx,color)").append(
								"\nSELECT jlh,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
								).append("\nFROM (SELECT ISNULL(MAX(jlh), 0)+1 jlh FROM ").append(zlxxTable)
								.append(")z").toString();
		 Integer zlbhInsert =  ServerUtil.nextInstNo(db, 1);
		 System.out.println("zlbhInsert:"+zlbhInsert);
		 SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMdd");
         Date date = new Date();
         String str = sdf.format(date);
        StringBuffer tmA= new  StringBuffer();

         String 最终生成条码= null;


		while(k.hasMoreElements())
		{
			List one = (List)allInst.get(k.nextElement());
			for(int i = 0, n = one.size(); i < n; i++)
			{
				item = (WlRkzlItem)one.get(i);
				sql.add(sqlInsertZl);
				System.out.println("mmmmmmmmmmmmmmm:"+item.gydw);
				obj.add(	new Object[]{zlbhInsert, item.ckdm,item.kwbh,item.tpbh,
						item.ykcs,item.sl,item.pzbh,item.mxbh,item.cpbh,item.lpxx,item.txm,item.gydw,
						item.cfwzxx,czr,null,item.piz,item.maoz,item.zlzt,item.jzl,item.kcbz,str,item.gyslpxx,item.color});
			}
		}
	   db.preparedUpdate(sql, obj, false);
		StringBuffer zy = new StringBuffer();
		if(item.kwbh != null)
		{
			zy.append(item.kwbh);
		}
		zy.append("(编码 ").append(item.cpbh);
		if(item.jcbh != null && item.jcbh.length() > 0)
		{
			zy.append(" 批号 ").append(item.jcbh);
		}

		zy.append(" 数量 ").append(item.sl).append(")");
		ServerUtil.log(db, zlxxTable, "安排入库库位", item.pzbh, zy.toString());

		return zlbhInsert;
	}

	/**
	 * 生成出库库存物资
	 * @param nw List<Cprkzl>
	 */
	@SuppressWarnings("unchecked")
	public void generaterCkzlForCprkd(List<Cprkzl> nw){
		List oprObjArrays = new ArrayList();
		Iterator<Cprkzl> zlIt = nw.iterator();
		Cprkzl item = null;
		while(zlIt.hasNext()){
			item = (Cprkzl)zlIt.next();
			// Each item contributes {pzbh, mxbh, jlh} as one parameter row for p_cprk_ckap.
			oprObjArrays.add(new Object[]{item.pzbh,item.mxbh, item.jlh});
		}
		db.callProcedure("p_cprk_ckap", oprObjArrays);
		// The log uses the last item's order and detail numbers; an empty list leaves item null.
		ServerUtil.log(db, "cprkd", "安排出库库位", item.pzbh, item.mxbh);
	}


	/**
	 * 根据给定的过滤条件，按产品的指定存放库位自动安排物资入库库位。
	 *
	 * @param filter String 结果集过滤条件
	 * @param table String 库存物资信息来源表
	 */
	@SuppressWarnings("unchecked")
	public void autoGenerateRkzl(String filter, String table) {
		//检索待安排入库的明细
		StringBuffer buff = new StringBuffer("SELECT A.cfck,C.zjcfkw,A.cpbh,A.rkpz,A.mxbh,A.sl-A.yapsl wapsl,A.lpxx");
		// The computed column is sl minus yapsl, and only products with a zjcfkw location are
		// selected.
		buff.append(" FROM ");
		buff.append(table);
		buff.append(" A JOIN cpxx C ON A.cpbh=C.cpbh WHERE C.zjcfkw IS NOT NULL AND ");
		// filter is appended as SQL text, so it must be a complete condition written against
		// aliases A and C.
		buff.append(filter);
		buff.append(" ORDER BY C.zjcfkw,A.cpbh");
		List data = db.getVDataWithException(buff.toString());
		int n = data.size();
		if(n == 0) {
			return;
		}
		Object lastKwbh = "", lastCfck = "";
		List zlmx = new ArrayList(2);
		WlRkzlItem item = null;
		String tpbh = "", ykcs = "";
		for(int i = 0; i < n; i++) {
			List row = (Vector)data.get(i);
			item = new WlRkzlItem();
			item.ckdm = row.get(0);
			item.kwbh = (String)row.get(1);
			item.cpbh = (String)row.get(2);
			item.pzbh = (String)row.get(3);
			item.mxbh = (String)row.get(4);
			// sl receives the computed sl-yapsl value, and jcbh receives lpxx.
			item.sl = (String)row.get(5);
			item.jcbh = (String)row.get(6);
			// tpbh and zsl for the row's warehouse and location come from kwjbxx, so a matching
			// kwjbxx row must exist.
			if(!lastKwbh.equals(item.kwbh) || !lastCfck.equals(item.ckdm)) {
				Map kwxx = db.getSingleRow("SELECT tpbh,zsl FROM kwjbxx WHERE ckmc=? AND kwbh=?",
						new Object[]{ item.ckdm, item.kwbh });
				tpbh = (String)kwxx.get("tpbh");
				ykcs = (String)kwxx.get("zsl");
			}
			item.tpbh = tpbh;
			item.ykcs = ykcs;
			zlmx.add(item);
		}
		// Calls the three-argument generateRkzl with target cprkzl and a null operator, so czr is
		// written as null.
		generateRkzl((WlRkzlItem[])zlmx.toArray(new WlRkzlItem[zlmx.size()]), "cprkzl", null);
		// A second log row follows the one from generateRkzl, using the last item's order number
		// and location.
		ServerUtil.log(db, table, "自动安排入库库位", item.pzbh, item.kwbh);

	}
    /**
     * Builds the MES request body. ApiCode depends on whether rklx is "1003". The Data object
     * holds the order's djbh as MesNum and txm as ConsignNum when present, the highest tpbh among
     * its cprkzl rows as PalletNo, and one entry per detail with yapsl above 0, giving Code, Lpxx,
     * CodeStatus and an integer Qty.
     */
    public static String getJsonToJK(String ysdh,String rklx){
    	JSONObject requestBody =new JSONObject();
    	if(!"1003".equals(rklx)) {
    		requestBody.put("ApiCode", "001-1000-01");
    	}else {
    		requestBody.put("ApiCode", "001-1000-07");
    	}

       JSONObject rb=new JSONObject();
       List<Map<String, String>> bills = db.getMappedRowsData("select cpbh,lpxx,zlzt,yapsl  FROM cprkdmx where ysdh=? and yapsl>0", new Object[]{ysdh});
       String tpbh = (String)db.getSingleField("select max(tpbh) tpbh from cprkzl where pzbh=?", ysdh);
       Map map = db.getSingleRow("select djbh,txm from cprkd where ysdh=?", ysdh);
       if(map.get("djbh")!=null) {
    	   rb.put("MesNum", map.get("djbh"));// 源单号
       }
       if(map.get("txm")!=null) {
    	   rb.put("ConsignNum", map.get("txm"));//条形码
       }
			rb.put("PalletNo", tpbh);// 托盘号

		JSONArray data = new JSONArray();
		for(int i =0;i < bills.size();i++) {
			JSONObject bill = new JSONObject();
			String cpbh = bills.get(i).get("cpbh");
			String lpxx = bills.get(i).get("lpxx");
			String zlzt = bills.get(i).get("zlzt");
			String yapsl = bills.get(i).get("yapsl");
			bill.put("Code",cpbh);
            bill.put("Lpxx", lpxx);
			bill.put("CodeStatus", zlzt);
			// yapsl is read as a String and parsed, so text such as "2.0" throws
			// NumberFormatException.
			bill.put("Qty", Integer.parseInt(yapsl));
			data.add(bill);
		}
		rb.put("Data", data);

		requestBody.put("Data", rb);
        System.out.println("requestBody:"+requestBody);
		return requestBody.toString();
	}


	/**
	 * Stand-alone run that queries cpkcxx with a new DB and prints txm from the first row for one
	 * pallet; an empty result throws IndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		DB db=new DB();
		List<Map<String, String>> aaa = db.getMappedRowsData("select txm  FROM cpkcxx where tpbh=? ",  new Object[]{"0B001456"});
		String bb = aaa.get(0).get("txm");
		System.out.println(bb);
	}

}
