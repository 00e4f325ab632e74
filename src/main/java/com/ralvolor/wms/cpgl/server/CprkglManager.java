/*
 * Manages inbound orders for finished products. The headers are in cprkd, the lines in cprkdmx and
 * the storage instructions in cprkzl. A dispatcher sends each operation code to one of several
 * methods. They save, delete, approve or cancel approval of orders. They import an order or a
 * board barcode from the ERP database, and they edit, delete or generate storage instructions.
 * Saving a header numbers the new lines and inserts them in one batch. It then stores board
 * barcodes through CpckglManager and removes the saved rows if one is refused. The database handle
 * is static and set by each constructor call, so the static getJsonToJK needs an instance created
 * first.
 */
package com.ralvolor.wms.cpgl.server;

import com.ralvolor.wms.cpgl.data.Constant;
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
import com.ralvolor.wms.jkgl.server.JkglManager;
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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Implements OperationInterface so callers reach every action through manageOperation with an
 * operation code and an argument array.
 */
public class CprkglManager implements OperationInterface, SysConstant {

	/**
	 * Shared by all instances and replaced by each constructor call; it is static so getJsonToJK
	 * can query it.
	 */
	protected static DB db;
	/**
	 * ERP database, read by fromErp and handed on to JkglManager and CpckglManager.
	 */
	protected DB erpdb;
	LogWriter logger;
	LogWriter meslw = WebServiceLogger
			.getInstance1(this.getClass().getName());
	LogWriter jxslw = WebServiceLogger
			.getInstance2(this.getClass().getName());
	/**
	 * saplw records the finished-quantity report requests and replies sent during approval.
	 */
	LogWriter saplw = WebServiceLogger
			.getInstance1(this.getClass().getName());

	/**
	 * Level 3 is the level that every saplw.log call in this class passes.
	 */
	public CprkglManager(DB db, DB erpdb) {
		CprkglManager.db = db;
		this.erpdb = erpdb;
		meslw.setLogLevel(3);
		saplw.setLogLevel(3);
		jxslw.setLogLevel(3);

	}

	@SuppressWarnings("unchecked")
	@Override
	public Object manageOperation(int opr, Object arg, Object user)
			throws Exception {

		// args stays null unless arg is an Object[]; args[0] then picks the sub-action, and type
		// is -1 when args[0] is not an Integer.
		Object[] args = (arg != null && (arg instanceof Object[])) ? (Object[]) arg
				: null;
		int type = args == null || !(args[0] instanceof Integer) ? -1
				: ((Integer) args[0]).intValue();
		Object ret = null;

		// Each case locks on interned string literals, so calls touching the same tables run one
		// at a time within this JVM.
		switch (opr) {
		case Constant.CPYSRKD:
			synchronized ("cprkd") {
				synchronized ("cprkdmx") {
					// Type 7 imports from ERP using args[1] as the request map; other types call
					// maintainRkd with args[1] as the old values and args[2], when present, as the
					// new ones.
					ret = type == 7 ? fromErp((Map) args[1], String.valueOf(user)) : maintainRkd(type, (Map) args[1],
							args.length > 2 ? (Map) args[2] : null);
				}
			}
			break;

		case Constant.CPYSRKD_MX:
			synchronized ("cprkdmx") {
				// Only args[2], the new line values, is passed; args[1] is not read.
				ret = maintainCprkdmx(type, (Map) args[2]);
			}
			break;
		case Constant.CPYSRKD_MX_ZL:
			synchronized ("cprkzl") {
				ret = maintainCprkzl(type, (Cprkzl) args[1], (Cprkzl) args[2]);
			}
			break;

		case Constant.CPRK_CKAP:
			synchronized ("cprkzl") {
				// Here arg itself is the instruction list rather than an Object[] wrapper.
				generaterCkzlForCprkd((List<Cprkzl>) arg);
			}
			break;
		case Constant.OPR_GEN_RKZL:
			// args[0] holds the items and args[1] the instruction table; an array of exactly 3
			// picks the overload that writes gyslpxx and honours item.zlbh, and any longer one
			// passes args[3] as CK.
			String zlxxTable = (String) args[1];
			String CK = null;
			if (args.length > 3)
				CK = (String) args[3];
			// Locking on the interned table name serialises inserts into one table, whose jlh the
			// insert computes as MAX(jlh)+1.
			synchronized (zlxxTable.intern()) {
				if (args.length == 3)
					ret = generateRkzl((WlRkzlItem[]) args[0], zlxxTable,
							user.toString());
				else
					ret = generateRkzl((WlRkzlItem[]) args[0], zlxxTable,
							user.toString(), CK);
			}
			break;
		case Constant.CPRK_RKAP:
			zlxxTable = (String) args[1];
			synchronized (zlxxTable.intern()) {
				// args[0] is an SQL filter fragment placed into the WHERE clause as given.
				autoGenerateRkzl((String) args[0], zlxxTable);
			}
			break;
		default:
			throw new RuntimeException("未知操作");

		}

		return ret;

	}


	/**
	 * Returns the text before the separator at index, or empty when index is 0 or below (e.g. -1
	 * from indexOf); "A01-Main" with index 3 gives "A01", and getName below gives "Main".
	 */
	static String getCode(String codeAndName, int index) {
		return index > 0 ? codeAndName.substring(0, index) : "";
	}

	static String getName(String codeAndName, int index) {
		return index > 0 ? codeAndName.substring(index + 1) : "";
	}

	/**
	 * Type 1 inserts, 2 updates, 3 deletes through a procedure, 5 approves and -5 cancels
	 * approval; each ends with a log entry, and nw is returned.
	 */
	@SuppressWarnings("unchecked")
	public Object maintainRkd(int type, Map old, Map nw) throws Exception {
		List<String> oprStrs = new ArrayList<String>();
		List oprObjArrays = new ArrayList();
		String key = "ysdh";
		// The order number comes from nw when given, otherwise from old, as for delete and
		// approval calls that pass only old values.
		String ysdh = (String) (nw != null ? nw : old).get(key);
		// rkck is taken out of nw so it is not written as a column, and is stored as ckbh instead.
		Object rkck = nw != null ? nw.remove("rkck") : null;
		String rklx = (String) (nw != null ? nw : old).get("lx");
		if (rkck != null) {
			nw.put("ckbh", rkck);
		}
		// The lines are taken out of nw before the header SQL is built, so they are not treated as
		// a column.
		List<Map> mxVec = nw != null ? (Vector<Map>) nw.remove("mx") : null;

		switch (type) {
		case 1:
			// A new order without a number draws one from the cprkd serial, and the local ysdh is
			// updated so the lines below get it too.
			if (ysdh == null || ysdh.length() == 0) {
				nw.put("ysdh", ysdh = SerialNumber.getSerialNumber("cprkd"));
			}
			PublicManager.createInsertSQL("cprkd", nw, oprStrs, oprObjArrays);
		// Case 1 has no break: after queueing the header insert it falls through to share the line
		// handling, and only type 2 adds the header update.
		case 2:
			if (type == 2)
				PublicManager.createUpdateSQL("cprkd", new String[] { "ysdh" },
						new Object[] { ysdh }, nw, oprStrs, oprObjArrays);
			int insertCount = 0;
			int insertIndex = 0;
			String[] insertMxIds = null;
			// The first pass counts lines without mxbh so that one call reserves that many
			// numbers; lines with mxbh 12, "" and null give insertCount 2.
			for (Iterator<Map> it = mxVec.iterator(); it.hasNext();) {
				Map item = it.next();
				String mxbhStr = (String) item.get("mxbh");
				if (mxbhStr != null && mxbhStr.length() != 0)
					continue;
				insertCount++;
			}
			if (insertCount > 0)
				insertMxIds = SerialNumber.getMultiSerialNumber("cprkmxbh",
						insertCount);
			List<Map> boards = new ArrayList<Map>();
			for (Iterator<Map> it = mxVec.iterator(); it.hasNext();) {
				Map item = it.next();
				// wapsl is removed from every line before the skip check, including lines that
				// already have an mxbh.
				item.remove("wapsl");
				String mxbhStr = (String) item.get("mxbh");
				if (mxbhStr != null && mxbhStr.length() != 0)
					continue;
				// Serial numbers come as strings and are stored as Integer; insertIndex follows
				// the same order as the counting pass, so each new line takes one reserved number.
				item.put("mxbh", new Integer(insertMxIds[insertIndex++]));
				item.put("ysdh", ysdh);
				if (item.containsKey("bjtxm")) {
					// a board barcode line (CRkdTmMx): one piece of its product, the barcode kept under the line in crkdjwltm
					Map board = new HashMap(item);
					board.put("djh", ysdh);
					boards.add(board);
					item = new HashMap();
					item.put("mxbh", board.get("mxbh"));
					item.put("ysdh", ysdh);
					item.put("cpbh", board.get("cpbh"));
					item.put("rksl", "1");
					item.put("zlzt", nw.get("zl"));
				}
				PublicManager.createInsertSQL("cprkdmx", item, oprStrs,
						oprObjArrays);
			}
			// Header and line statements run in one preparedUpdate call; boards are stored only
			// after it, and storeBoards deletes these rows again if a barcode is refused.
			db.preparedUpdate(oprStrs, oprObjArrays, true);
			storeBoards(type, ysdh, boards);
			break;
		case 3:
			// Deletion is left entirely to the stored procedure, given only the order number.
			oprStrs.add("{CALL p_deleteCprkd (?)}");
			oprObjArrays.add(ysdh);
			db.preparedUpdate(oprStrs, oprObjArrays, true);
			break;
		// Both approval and its cancellation end in p_finishRkd, which gets 1 for type 5 and -1
		// for type -5.
		case -5:
		case 5:
			String djbh= (String) old.get("djbh");
			String pzbh=(String) old.get("ysdh");

			if(type == 5){
				// report finished quantities to SAP when the interface is enabled
				 String flage=(String)db.getSingleField("select dqz from sys_config where id_pzx=?", "if.SapResponse");
					// Lines are reported only when the sys_config flag is exactly "1"; any other
					// value, or none, finishes the order directly.
					if("1".equals(flage)){
						String sapURL=(String)db.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?", "SapUrl");
						List<Map<String, String>> data=db.getMappedRowsData("select mxbh,cpbh,lpxx,orderno from cprkdmx a where ysdh=? ", pzbh);
						for(int i=0;i<data.size();i++){
							Map ma=data.get(i);
							String cpbh=(String) ma.get("cpbh");
							String lpxx=(String) ma.get("lpxx");
							String orderno=(String) ma.get("orderno");
							String mxbh=(String) ma.get("mxbh");
							// The quantity is the count of distinct barcodes over every cprkzl row
							// with the same product, lpxx and orderno.
							Map rkzlmap=db.getSingleRow("select count(DISTINCT txm ) sl from cprkzl  where cpbh=? and lpxx=? and orderno=? " , new Object[]{cpbh,lpxx,orderno});
							String sl=(String) rkzlmap.get("sl");
							String maxnumber=(String)db.getSingleField("select MAXNUMBER from BARCODEINFO where cpbh=? and projectno=? and orderno=? and status=1 " , new Object[]{cpbh,lpxx,orderno});
							saplw.log("入库审核判断："+"明细编号%s"+mxbh+",订单号:"+orderno+",入库数量："+sl+",导入件条码数量:"+maxnumber, 3);
							System.out.println("入库审核判断："+"明细编号%s"+mxbh+",订单号:"+orderno+",入库数量："+sl+",导入件条码数量:"+maxnumber);
							// A line is reported only when that count equals the MAXNUMBER of the
							// active barcode import (status 1) and orderno is not empty. Both are
							// compared as strings, so "12" and "12" sends qty 12 while "11" sends
							// nothing.
							if(sl.equals(maxnumber)&&orderno.length()>0){
								
								JSONObject jo=new JSONObject();
								// The id is the current time in milliseconds, and a single time
								// string fills createTime, TIMESTAMP and the signature.
								long id=System.currentTimeMillis();
								String time=ServerUtil.getTime();
								jo.put("id", id);
								jo.put("BSTKD", orderno);
								jo.put("WERKS", "3310");
								jo.put("type", "0");
								jo.put("createTime", time);
								jo.put("code", cpbh);
								jo.put("projectNo", lpxx);
								jo.put("qty", sl);
								jo.put("TIMESTAMP", time);

								String sign="YOUR_SAP_SIGN_KEY"+time;
								// SIGN is the upper-case MD5 of a fixed prefix joined with that
								// time string, so it differs for each request time.
								jo.put("SIGN", ServerUtil.stringToMD5(sign).toUpperCase());

								saplw.log("入库报工接口请求："+"%s"+jo.toString(), 3);
								// The reply is only logged; it does not affect the finishing call
								// below.
								String back=HttpUtils.sendPost(sapURL, jo.toString(), "UTF-8");
								saplw.log("入库报工接口反馈："+"%s"+back, 3);

							}
						}
						// The order is finished after every line has been checked, in its own
						// preparedUpdate call following the HTTP posts.
						oprStrs.add("{CALL p_finishRkd (?,?)}");
						oprObjArrays.add(new Object[] { ysdh, new Integer(type == 5 ? 1 : -1) });
						
						if (oprStrs.size() > 0) {
							db.preparedUpdate(oprStrs, oprObjArrays, true);
						}
					}else{
						oprStrs.add("{CALL p_finishRkd (?,?)}");
						oprObjArrays.add(new Object[] { ysdh, new Integer(type == 5 ? 1 : -1) });
						
						if (oprStrs.size() > 0) {
							db.preparedUpdate(oprStrs, oprObjArrays, true);
						}
					}
			}else{
			// Cancelling approval (-5) skips reporting and passes -1.
			oprStrs.add("{CALL p_finishRkd (?,?)}");
			oprObjArrays.add(new Object[] { ysdh,
					new Integer(type == 5 ? 1 : -1) });
			if (oprStrs.size() > 0)
				db.preparedUpdate(oprStrs, oprObjArrays, true);

			}		
			break;
		default:
		}
		// The log summary is the order type's name from the CRKDLX code table; for -5 the cancel
		// reason qxshyy is appended after a dot.
		String zy = (String) db
				.getSingleField(
						"SELECT mc FROM usun_dm_mc_dzb WHERE dm=? AND sbm='CRKDLX'",
						rklx);

		if (type == -5) {
			String yy = (String) old.get("qxshyy");
			if (yy != null)
				zy += "." + yy;
		}
		ServerUtil.log(db, "cprkd", type, key, old != null ? old : nw, zy);
		// Returns nw with ysdh filled in and mx and rkck removed, or null when only old values
		// were given.
		return nw;
	}

	/**
	 * 由 ERP 生成（类型 7），ERP 单据类型为 interface_erp 的 CRKD_<rklx>：{rklx, djbh} 按 fetchOneSql 取未接收的
	 * ERP 单据、fetchDetailSql 取其明细，存为未审核的入库单并回写 ERP 已接收，返回提示；{rklx, bjtxm} 按
	 * fetchOneSql 取 ERP 的板件条码，返回其条码明细行。
	 */
	@SuppressWarnings("unchecked")
	Object fromErp(Map m, String user) throws Exception {
		String rklx = (String) m.get("rklx"), bjtxm = (String) m.get("bjtxm");
		// The lookup key is the board barcode when given, else djbh; the interface id is CRKD_
		// plus the order type, so rklx "01" gives "CRKD_01".
		String no = bjtxm != null ? bjtxm : (String) m.get("djbh"), id = "CRKD_" + rklx;
		JkglManager jk = new JkglManager(db, erpdb);
		// JkglManager operation 7 returns SQL text for this interface, which is run on the ERP
		// database with the key as its only parameter.
		List<Map> rows = erpdb.getMappedRowsData((String) jk.manageOperation(7, new Object[] { "fetchOneSql", id }, user), no);
		if (rows.isEmpty())
			throw new RuntimeException("ERP 中没有可用的" + (bjtxm != null ? "板件条码 " : "单据 ") + no);
		Map h = rows.get(0);
		if (bjtxm != null)
			return h;
		// Detail rows are fetched by the ERP order's djlsh, not by djbh.
		List<Map> mx = erpdb.getMappedRowsData((String) jk.manageOperation(7, new Object[] { "fetchDetailSql", id }, user), h.get("djlsh"));
		if (mx.isEmpty())
			throw new RuntimeException("ERP 单据 " + no + " 没有明细");
		Map nw = new HashMap();
		nw.put("lx", rklx);
		nw.put("djbh", h.get("djbh"));
		nw.put("djlsh", h.get("djlsh"));
		nw.put("ysrq", h.get("kprq"));
		nw.put("ghs", h.get("dwmc"));
		nw.put("bz", h.get("bz"));
		nw.put("sflz", h.get("sflz"));
		nw.put("zl", h.get("zl"));
		nw.put("zt", "0");
		nw.put("djzt", "0");
		nw.put("yhm", user);
		// 入库仓库取用户保管的第一个仓库，如入库界面的默认仓库
		Object bgck = db.getSingleField("SELECT bgck FROM ZC_YHXX WHERE yhm=?", user);
		// Only the first comma-separated bgck is used; null or DB.NULL leaves rkck null, so
		// maintainRkd sets no ckbh.
		nw.put("rkck", bgck == null || bgck == DB.NULL ? null : bgck.toString().split(",")[0]);
		// Every line takes the header's zl as its zlzt.
		for (Map item : mx)
			item.put("zlzt", h.get("zl"));
		nw.put("mx", new Vector<Map>(mx));
		// Saving as a new order (type 1) fills ysdh in nw, which is then read for the ERP
		// write-back and the message.
		maintainRkd(1, null, nw);
		// The ERP document is marked only after the local save returns, so a failed save leaves it
		// unmarked.
		jk.erpState(id, (String) h.get("djlsh"), (String) nw.get("ysdh"));
		return "已由 ERP 单据 " + no + " 生成入库单 " + nw.get("ysdh");
	}

	/**
	 * The board barcodes of the lines just saved, stored by the barcode case of catalog 4 (opr 20);
	 * a refused one takes the saved lines back, and the order too when it was new.
	 */
	void storeBoards(int type, String ysdh, List<Map> boards) {
		CpckglManager tm = new CpckglManager(db, erpdb);
		try {
			for (Map board : boards)
				tm.maintainTm(1, board);
		} catch (RuntimeException e) {
			// The undo deletes each board's barcode row and its line, and the header too for a new
			// order, then rethrows so the caller sees the refusal.
			List<String> sqls = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			for (Map board : boards) {
				sqls.add("DELETE FROM crkdjwltm WHERE djh=? AND mxbh=?");
				values.add(new Object[] { ysdh, board.get("mxbh") });
				sqls.add("DELETE FROM cprkdmx WHERE mxbh=?");
				values.add(new Object[] { board.get("mxbh") });
			}
			if (type == 1) {
				sqls.add("DELETE FROM cprkd WHERE ysdh=?");
				values.add(new Object[] { ysdh });
			}
			db.preparedUpdate(sqls, values, true);
			throw e;
		}
	}

	/**
	 * Updates (type 2) or deletes (type 3) one order line, but only while its order has zt 0, and
	 * returns the line's mxbh.
	 */
	@SuppressWarnings("unchecked")
	public Object maintainCprkdmx(int type, Map nw) {
		Map board = null;
		if (nw.get("ysdh") == null && nw.get("djh") != null) {
			// a board barcode (CRkdTmMx) of a line of one piece: the line goes with it
			board = nw;
			// The line is rebuilt from the board's djh, mxbh and cpbh, so only these values reach
			// the line's SQL.
			nw = new HashMap();
			nw.put("ysdh", board.get("djh"));
			nw.put("mxbh", board.get("mxbh"));
			nw.put("cpbh", board.get("cpbh"));
		}
		if (!db.hasAnyData("SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0",
				nw.get("ysdh")))
			throw new RuntimeException("只有单据处于未审核状态下时才能调整其明细");

		List<String> sqls = new ArrayList<String>(2);
		List<Object[]> values = new ArrayList<Object[]>(2);
		String mxbh = (String) nw.get("mxbh");

		switch (type) {
		case 2:
			PublicManager.createUpdateSQL("cprkdmx", "mxbh", null, nw, sqls,
					values);


			// A changed product or lpxx is copied into this line's instructions by reading the
			// value just updated in cprkdmx within the same batch, so the line update must come
			// first.
			if (nw.containsKey("cpbh")) {
				sqls.add(" UPDATE cprkzl SET cpbh=(SELECT cpbh FROM cprkdmx WHERE mxbh=?) WHERE mxbh=?");
				values.add(new Object[] { mxbh, mxbh });
			}
			if (nw.containsKey("lpxx")) {
				sqls.add(" UPDATE cprkzl SET lpxx=(SELECT lpxx FROM cprkdmx WHERE mxbh=?) WHERE mxbh=?");
				values.add(new Object[] { mxbh, mxbh });
			}
			db.preparedUpdate(sqls, values, true);

			break;
		case 3:
			PublicManager.createDeleteSQL("cprkdmx", "mxbh", nw, sqls, values);
			db.preparedUpdate(sqls, values, true);

			break;
		}
		if (type == 2) {
			ServerUtil.log(db, "cprkd", "入库单明细修改", (String) nw.get("cpbh"));
		} else if (type == 3) {
			ServerUtil.log(db, "cprkd", "入库单明细删除", (String) nw.get("cpbh"));
		}
		// After the line, the board barcode is updated or deleted with the same type through
		// CpckglManager.
		if (board != null)
			new CpckglManager(db, erpdb).maintainTm(type, board);
		return mxbh;
	}


	/**
	 * Edits (type 2) or deletes (type 3) one storage instruction. Type 3 returns the line's yapsl
	 * and wapsl from cpRkdMx_v when the instruction has an mxbh; otherwise null is returned.
	 */
	public Map maintainCprkzl(int type, Cprkzl old, Cprkzl nw) {
		String 入库单号 = (old != null ? old : nw).pzbh;
		// Instructions without an order number skip the unapproved-order check.
		if (!ServerUtil.isNull(入库单号)
				&& !db.hasAnyData("SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0",
						入库单号))
			throw new RuntimeException("只有单据处于未审核状态下时才能调整其明细");
		List<String> oprStrs = new ArrayList<String>(2);
		List<Object[]> oprObjArrays = new ArrayList<Object[]>(2);
		Map newZlxx = null;
		switch (type) {
		case 2:
			Object kcs = null;
			// A target location must exist in kwjbxx, and a given pallet number must not already
			// appear in cpkcxx stock.
			if (!ServerUtil.isNull(nw.kwbh)) {
				Map kwxx = db.getSingleRow(
						"SELECT zsl,zlzt,ckmc FROM kwjbxx WHERE kwbh=?",
						new Object[] { nw.kwbh });
				if (kwxx == null)
					throw new IllegalStateException("不存在的库位 " + nw.kwbh);
				if (!ServerUtil.isNull(nw.tpbh)
						&& db.hasAnyData("select 2 from cpkcxx where tpbh=?",
								nw.tpbh))
					throw new IllegalStateException("托盘号重复 " + nw.tpbh);
				// ykcs takes the location's zsl and stays null when no location is given.
				kcs = kwxx.get("zsl");
				// On a move, the location's zlzt must equal the instruction's; a "2" location also
				// accepts "1", and DB.NULL accepts any. Location "2" with instruction "1" passes,
				// and location "1" with "2" throws.
				if (!nw.kwbh.equals(old.kwbh)) {
					Object 限定状态 = kwxx.get("zlzt");
					if (限定状态 != DB.NULL) {
						Object 入库物资质量状态 = db.getSingleField(
								"SELECT zlzt FROM cprkzl WHERE zlbh=?",
								old.getZlbh());
						if (!限定状态.equals(入库物资质量状态)
								&& (!限定状态.equals("2")
										|| !"1".equals(入库物资质量状态)))
							throw new IllegalArgumentException(
									"新库位限定存放物资质量状态和待入库物资的质量状态不匹配");
					}
				}
			}
			// With a location, only kwbh, tpbh and ykcs change; without one, kcbz, scsj (from
			// nw.scrq), sl and color are written too. Either way rows with zt 2 are skipped.
			if (nw.kwbh != null) {
				oprStrs.add("UPDATE cprkzl SET kwbh=?,tpbh=?,ykcs=? WHERE zlbh=? AND zt<>2");
				oprObjArrays.add(new Object[] { nw.kwbh, nw.tpbh, kcs,
						old.getZlbh() });
			} else {
				oprStrs.add("UPDATE cprkzl SET kwbh=?,tpbh=?,ykcs=? ,kcbz=?,scsj=?,sl=?,color=? WHERE zlbh=? AND zt<>2");
				oprObjArrays.add(new Object[] { nw.kwbh, nw.tpbh, kcs,
						nw.kcbz, nw.scrq, nw.sl, nw.color, old.getZlbh() });
			}

			// A changed rksl rewrites sl for every row sharing jlh: order-bound rows only while
			// the order is unapproved, others only while zt is not 2.
			if (nw.rksl != null && !old.rksl.equals(nw.rksl)) {
				if (!ServerUtil.isNull(入库单号)) {
					oprStrs.add("UPDATE cprkzl SET sl=? WHERE jlh=? AND EXISTS(SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0)");
					oprObjArrays.add(new Object[] { nw.rksl, old.jlh, 入库单号 });
				} else {
					oprStrs.add("UPDATE cprkzl SET sl=? WHERE jlh=? AND zt!=2");
					oprObjArrays.add(new Object[] { nw.rksl, old.jlh });
				}
			}
			if (oprStrs.size() > 0) {

				db.preparedUpdate(oprStrs, oprObjArrays, true);

				// Only a change of location is logged.
				if (!old.kwbh.equals(nw.kwbh))
					ServerUtil.log(db, "cprkzl", "修改库位", old.getZlbh(), old.kwbh
							+ ">" + nw.kwbh);
			}
			break;
		case 3:
			// For an instruction with zt other than 0, the WCS task with code zlbh is cancelled
			// first. Any non-null reply message, or a ConnectionException, aborts before anything
			// is deleted.
			if (old.getZt() != 0) {
				TaskCancelRequest request = new TaskCancelRequest();
				TaskCancelResponse response = null;
				String msg = null;
				request.setTask_code((old.getZlbh()));
				request.setReason("WMS主动请求任务删除");
				try {
					response = WcsHttpClient.cancelTask(request);
					msg = response.getMessage();
					if (msg != null) {
						throw new RuntimeException("请求WCS删除任务失败!原因:" + msg);
					}
				} catch (ConnectionException e) {
					throw new RuntimeException("请求WCS删除任务失败!", e);
				}
			}
			// The delete goes by jlh when present, removing every row with that jlh, otherwise by
			// zlbh. Rows with zt 2 remain, and order-bound rows go only while the order is
			// unapproved.
			if (old.jlh != null) {
				if (!ServerUtil.isNull(入库单号)) {
					db.preparedUpdate(
							DB.prepareDeleteStmt("cprkzl", "jlh") + " AND zt!=2"
									+ " AND EXISTS(SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0)",
							new Object[] { old.jlh, 入库单号 }, true);
				} else {
					db.preparedUpdate(
							DB.prepareDeleteStmt("cprkzl", "jlh") + " AND zt!=2",
							old.jlh, true);
				}
			} else {
				if (!ServerUtil.isNull(入库单号)) {
					db.preparedUpdate(
							DB.prepareDeleteStmt("cprkzl", "zlbh") + " AND zt!=2"
									+ " AND EXISTS(SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0)",
							new Object[] { old.getZlbh(), 入库单号 }, true);
				} else {
					db.preparedUpdate(
							DB.prepareDeleteStmt("cprkzl", "zlbh") + " AND zt!=2",
							old.getZlbh(), true);
				}
			}
			// The log detail lists the changed location, pallet and quantity when nw is given;
			// otherwise it lists the old location and pallet.
			StringBuffer detail = new StringBuffer();
			if (nw != null) {
				if (!old.kwbh.equals(nw.kwbh))
					detail.append("库位").append(old.kwbh).append("改成")
							.append(nw.kwbh);
				if (!old.tpbh.equals(nw.tpbh))
					detail.append("托盘号").append(old.tpbh).append("改成")
							.append(nw.tpbh);
				if (nw.rksl != null && !old.rksl.equals(nw.rksl))
					detail.append("数量 ").append(old.rksl).append("改成")
							.append(nw.rksl);
			} else
				detail.append("库位").append(old.kwbh).append("托盘")
						.append(old.tpbh);
			// The logged key is zlbh, followed by @ and the order number when there is one.
			String pzbh = old.getZlbh();
			if (入库单号 != null)
				pzbh += "@" + 入库单号;
			ServerUtil.log(db, "cprkzl", "删除", pzbh, detail.toString());

			if (old.mxbh != null)
				return db.getSingleRow(
						"SELECT yapsl,wapsl FROM cpRkdMx_v WHERE mxbh=?",
						old.mxbh);
			break;
		}
		return newZlxx;
	}

	/**
	 * Checks each item's barcode, groups the items by warehouse plus location, and inserts one row
	 * per item in a single batch. All rows share a new instruction number, which is returned.
	 */
	public Integer generateRkzl(WlRkzlItem[] zlxx, String zlxxTable, String czr,
			String CK) {

		Hashtable<Object, List<WlRkzlItem>> allInst = new Hashtable<Object, List<WlRkzlItem>>();
		WlRkzlItem item = null;
		int i;
		for (i = 0; i < zlxx.length; i++) {
			item = zlxx[i];
			// A missing location becomes "" so the item groups as location-less.
			if (item.kwbh == null)
				item.kwbh = "";

			// A barcode is refused if it is already in stock or missing from barcodeInfo, or if
			// barcodeInfo names another product. House type and packet fields are then copied from
			// barcodeInfo; txm is split on spaces to form the parameter array.
			if (item.txm.length() > 0) {
				if (db.hasAnyData("select 2 from cpkcxx where txm=?",
						item.txm.split(" ")))
					throw new RuntimeException("该条码已存在库存中");

				if (!db.hasAnyData("select 2 from barcodeInfo where barcode=?",
						item.txm.split(" ")))
					throw new RuntimeException("件条码无效,请维护");
				Map map = db.getSingleRow(
						"select * from barcodeInfo where barcode=?",
						item.txm.split(" "));

				if (!item.cpbh.equals(map.get("cpbh")))
					throw new RuntimeException("件条码对应物料信息与组盘信息不一致");

				item.housetype = ((String) map.get("housetype"));
				item.packetnum = ((String) map.get("packetnum"));
				item.packetindex = ((String) map.get("packetindex"));
				item.shippingdate = ((String) map.get("shippingdate"));
			}

			// group items by warehouse + location
			String id = (String) item.ckdm + item.kwbh;
			List<WlRkzlItem> one;
			if ((one = allInst.get(id)) == null) {
				one = new ArrayList<WlRkzlItem>(1);
				allInst.put(id, one);
			}
			one.add(item);
		}
		// Hashtable keys come in no fixed order, so rows are inserted group by group but not in
		// input order.
		Enumeration keys = allInst.keys();
		List<String> sql = new ArrayList<String>(5);
		List<Object> obj = new ArrayList(5);
		String pzmxTable = "cprkzl".equals(zlxxTable) ? "cprkdmx" : "ckdmx";
		String qcztField = "cprkzl".equals(zlxxTable) ? "qczt" : "zt";
		// jlh is computed inside the insert as MAX(jlh)+1, with ISNULL giving 1 on an empty table;
		// the status column is qczt for cprkzl and zt for any other table.
		String sqlInsertZl = "INSERT INTO "
				+ zlxxTable
				+ "(jlh,zlbh,ckmc,kwbh,tpbh,ykcs,sl,pzbh,mxbh,cpbh,lpxx,orderno,buildno,floorno,"
				+ "txm,housetype,packetnum,packetindex,shippingdate,gydw,cfwzxx,czr," + qcztField
				+ ",piz,maoz,zlzt,kcbz,scsj,color)"
				+ "\nSELECT jlh,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
				+ "\nFROM (SELECT ISNULL(MAX(jlh), 0)+1 jlh FROM " + zlxxTable + ")z";
		// One number from ServerUtil.nextInstNo becomes the zlbh of every row in this call.
		Integer zlbhInsert = ServerUtil.nextInstNo(db, 1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		String dateStr = sdf.format(date);
		StringBuffer zy = new StringBuffer();
		String 最终生成条码 = null;
		while (keys.hasMoreElements()) {
			List<WlRkzlItem> one = allInst.get(keys.nextElement());
			int n = one.size();
			for (i = 0; i < n; i++) {
				item = one.get(i);
				sql.add(sqlInsertZl);

				// Values follow the column order after jlh, 28 for 28 placeholders; index 21, the
				// status column, is not assigned.
				Object[] os = new Object[28];
				os[0] = zlbhInsert;
				os[1] = item.ckdm;
				os[2] = item.kwbh;
				os[3] = item.tpbh;
				os[4] = item.ykcs;
				os[5] = item.sl;
				os[6] = item.pzbh;
				os[7] = item.mxbh;
				os[8] = item.cpbh;
				os[9] = item.lpxx;
				os[10] = item.orderno;
				os[11] = item.buildno;
				os[12] = item.floorno;
				os[13] = item.txm;
				os[14] = item.housetype;
				os[15] = item.packetnum;
				os[16] = item.packetindex;
				os[17] = item.shippingdate;
				os[18] = item.gydw;
				os[19] = item.cfwzxx;
				// scsj gets the current day formatted as yyyyMMdd.
				os[20] = czr;
				os[22] = item.piz;
				os[23] = item.maoz;
				os[24] = item.zlzt;
				os[25] = item.kcbz;
				os[26] = dateStr;
				os[27] = item.color;
				obj.add(os);
			}
		}

		db.preparedUpdate(sql, obj, false);
		zy = new StringBuffer();
		// The log summary uses only the last item processed: its location, product, jcbh when set,
		// and quantity.
		if (item.kwbh != null)
			zy.append(item.kwbh);
		zy.append("(编码 ").append(item.cpbh);
		if (item.jcbh != null && item.jcbh.length() > 0)
			zy.append(" 批号 ").append(item.jcbh);
		zy.append(" 数量 ").append(item.sl).append(")");
		ServerUtil.log(db, zlxxTable, "安排入库库位", item.pzbh, zy.toString());
		return zlbhInsert;
	}

	/**
	 * Works like the overload with CK, except that an item's own zlbh, when set, replaces the
	 * shared number, and gyslpxx is written as a 29th value.
	 */
	public Integer generateRkzl(WlRkzlItem[] zlxx, String zlxxTable, String czr) {

		Hashtable<Object, List<WlRkzlItem>> allInst = new Hashtable<Object, List<WlRkzlItem>>();
		WlRkzlItem item = null;
		int i;
		for (i = 0; i < zlxx.length; i++) {
			item = zlxx[i];
			if (item.kwbh == null)
				item.kwbh = "";

			if (item.txm.length() > 0) {
				if (db.hasAnyData("select 2 from cpkcxx where txm=?",
						item.txm.split(" ")))
					throw new RuntimeException("该条码已存在库存中");

				if (!db.hasAnyData("select 2 from barcodeInfo where barcode=?",
						item.txm.split(" ")))
					throw new RuntimeException("件条码无效,请维护");
				Map map = db.getSingleRow(
						"select * from barcodeInfo where barcode=?",
						item.txm.split(" "));

				if (!item.cpbh.equals(map.get("cpbh")))
					throw new RuntimeException("件条码对应物料信息与组盘信息不一致");

				item.housetype = ((String) map.get("housetype"));
				item.packetnum = ((String) map.get("packetnum"));
				item.packetindex = ((String) map.get("packetindex"));
				item.shippingdate = ((String) map.get("shippingdate"));
			}

			// group items by warehouse + location
			String id = (String) item.ckdm + item.kwbh;
			List<WlRkzlItem> one;
			if ((one = allInst.get(id)) == null) {
				one = new ArrayList<WlRkzlItem>(1);
				allInst.put(id, one);
			}
			one.add(item);
		}
		Enumeration keys = allInst.keys();
		List<String> sql = new ArrayList<String>(5);
		List<Object> obj = new ArrayList(5);
		String pzmxTable = "cprkzl".equals(zlxxTable) ? "cprkdmx" : "ckdmx";
		String qcztField = "cprkzl".equals(zlxxTable) ? "qczt" : "zt";
		String sqlInsertZl = "INSERT INTO "
				+ zlxxTable
				+ "(jlh,zlbh,ckmc,kwbh,tpbh,ykcs,sl,pzbh,mxbh,cpbh,lpxx,orderno,buildno,floorno,"
				+ "txm,housetype,packetnum,packetindex,shippingdate,gydw,cfwzxx,czr," + qcztField
				+ ",piz,maoz,zlzt,kcbz,scsj,color,gyslpxx)"
				+ "\nSELECT jlh,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
				+ "\nFROM (SELECT ISNULL(MAX(jlh), 0)+1 jlh FROM " + zlxxTable + ")z";
		Integer zlbhInsert = ServerUtil.nextInstNo(db, 1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		String dateStr = sdf.format(date);
		StringBuffer zy = new StringBuffer();
		String 最终生成条码 = null;
		while (keys.hasMoreElements()) {
			List<WlRkzlItem> one = allInst.get(keys.nextElement());
			int n = one.size();
			for (i = 0; i < n; i++) {
				item = one.get(i);
				sql.add(sqlInsertZl);

				// There are 29 values for 29 placeholders; index 21 is left unassigned as in the
				// other overload.
				Object[] os = new Object[29];
				os[0] = item.zlbh != null ? item.zlbh : zlbhInsert; // 装箱入库: its box number (100/29)
				os[1] = item.ckdm;
				os[2] = item.kwbh;
				os[3] = item.tpbh;
				os[4] = item.ykcs;
				os[5] = item.sl;
				os[6] = item.pzbh;
				os[7] = item.mxbh;
				os[8] = item.cpbh;
				os[9] = item.lpxx;
				os[10] = item.orderno;
				os[11] = item.buildno;
				os[12] = item.floorno;
				os[13] = item.txm;
				os[14] = item.housetype;
				os[15] = item.packetnum;
				os[16] = item.packetindex;
				os[17] = item.shippingdate;
				os[18] = item.gydw;
				os[19] = item.cfwzxx;
				os[20] = czr;
				os[22] = item.piz;
				os[23] = item.maoz;
				os[24] = item.zlzt;
				os[25] = item.kcbz;
				os[26] = dateStr;
				os[27] = item.color;
				os[28] = item.gyslpxx;
				obj.add(os);
			}
		}

		db.preparedUpdate(sql, obj, false);
		zy = new StringBuffer();
		if (item.kwbh != null)
			zy.append(item.kwbh);
		zy.append("(编码 ").append(item.cpbh);
		if (item.jcbh != null && item.jcbh.length() > 0)
			zy.append(" 批号 ").append(item.jcbh);
		zy.append(" 数量 ").append(item.sl).append(")");
		ServerUtil.log(db, zlxxTable, "安排入库库位", item.pzbh, zy.toString());
		// The shared number is returned even when every item supplied its own zlbh.
		return zlbhInsert;
	}

	/**
	 * Calls p_cprk_ckap with one (pzbh, mxbh, jlh) array per instruction, then logs only the last
	 * instruction's order and line.
	 */
	public void generaterCkzlForCprkd(List<Cprkzl> zlxxs) {
		List<Object[]> oprObjArrays = new ArrayList<Object[]>();
		Cprkzl item = null;

		for (Iterator<Cprkzl> it = zlxxs.iterator(); it.hasNext();) {
			item = it.next();
			oprObjArrays.add(new Object[] { item.pzbh, item.mxbh, item.jlh });
		}
		db.callProcedure("p_cprk_ckap", oprObjArrays);
		ServerUtil.log(db, "cprkd", "安排出库库位", item.pzbh, item.mxbh);
	}

	/**
	 * Builds items for rows of table matching filter whose product has a default location zjcfkw,
	 * each with its unarranged quantity sl-yapsl, and passes them to generateRkzl for cprkzl.
	 */
	public void autoGenerateRkzl(String filter, String table) {
		StringBuffer buff = new StringBuffer(1000).append(
				"SELECT A.cfck,C.zjcfkw,A.cpbh,A.rkpz,A.mxbh,A.sl-A.yapsl wapsl,A.lpxx")
				.append(" FROM ").append(table).append(
						" A JOIN cpxx C ON A.cpbh=C.cpbh")
				.append(" WHERE C.zjcfkw IS NOT NULL AND ").append(filter)
				.append(" ORDER BY C.zjcfkw,A.cpbh");
		List data = db.getVDataWithException(buff.toString());
		int n = data.size();
		// With no matching rows, nothing is generated or logged.
		if (n == 0)
			return;
		Object lastKwbh = "", lastCfck = "";
		List zlmx = new ArrayList(2);
		WlRkzlItem item = null;
		String tpbh = "";
		String ykcs = "";
		for (int i = 0; i < n; i++) {
			Vector row = (Vector) data.get(i);
			item = new WlRkzlItem();
			item.ckdm = row.get(0);
			item.kwbh = (String) row.get(1);
			item.cpbh = (String) row.get(2);
			item.pzbh = (String) row.get(3);
			item.mxbh = (String) row.get(4);
			item.sl = (String) row.get(5);
			item.lpxx = (String) row.get(6);

			if (!lastKwbh.equals(item.kwbh) || !lastCfck.equals(item.ckdm)) {
				// Each item takes the location's tpbh as its pallet and zsl as its ykcs.
				Map kwxx = db.getSingleRow(
						"SELECT tpbh,zsl FROM kwjbxx WHERE ckmc=? AND kwbh=?",
						new Object[] { item.ckdm, item.kwbh });
				tpbh = (String) kwxx.get("tpbh");
				ykcs = (String) kwxx.get("zsl");
			}
			item.tpbh = tpbh;
			item.ykcs = ykcs;

			zlmx.add(item);
		}
		// czr is passed as null, and the overload without CK is used; rows always go to cprkzl,
		// whatever the source table is.
		generateRkzl((WlRkzlItem[]) zlmx.toArray(new WlRkzlItem[zlmx.size()]),
				"cprkzl", null);
		// The entry is logged under the source table, with the last item's order and location.
		ServerUtil.log(db, table, "自动安排入库库位", item.pzbh, item.kwbh);
	}

	


	/**
	 * Builds a JSON body for an order read only while zt is 0. SapNum, CreateTime and SapType come
	 * from djbh, shsj and rklx, and there is one Data entry per cprkzl row of the order. Relies on
	 * the static db set by a constructor.
	 */
	public static  String getJsonToJK(String ysdh,String rklx){
		
		JSONObject requestBody = new JSONObject();
		Map map=db.getSingleRow("select * from cprkd where ysdh=? and zt=0" , ysdh);
		String djbh=(String) map.get("djbh");
		String	shsj=(String)map.get("shsj");
		requestBody.put("SapNum",djbh);
		requestBody.put("CreateTime",shsj);
		requestBody.put("SapType",rklx);
		List<Map<String,String>> bills= db.getMappedRowsData("select tpbh,kwbh,cpbh,lpxx,orderno,txm,zlzt,sl  FROM cprkzl where pzbh=? " ,new Object[]{ysdh} );
		
		JSONArray data =new JSONArray();
		
		for (int i=0;i<bills.size();i++){
			JSONObject bill = new JSONObject();
			String cpbh= bills.get(i).get("cpbh");
			String lpxx= bills.get(i).get("lpxx");
			String zlzt= bills.get(i).get("zlzt");
			String tpbh= bills.get(i).get("tpbh");
			String orderno= bills.get(i).get("orderno");
			String txm= bills.get(i).get("txm");
			String kwbh= bills.get(i).get("kwbh");
			String sl= bills.get(i).get("sl");
			 bill.put("PalletNo",tpbh );
		     bill.put("LocationNo",kwbh);                                                                  
		     bill.put("Code", cpbh);                                       
		     bill.put("CodeStatus",zlzt );                                                 
		     bill.put("Qty",sl );                                                     
		     bill.put("ProjectNo",lpxx );                                                       
		     bill.put("OrderNo", orderno);                                                          
		     bill.put("BarCode", txm);
				data.add(bill);
		}
		requestBody.put("Data",data);
		// The body is also printed to standard output before it is returned.
		System.out.println("requestBody:"+requestBody);
		return requestBody.toString();
	}
	/**
	 * Prints the current time in milliseconds and does nothing else.
	 */
	public static void main(String[] args) throws Exception{
		System.out.print(System.currentTimeMillis());
	}
}
