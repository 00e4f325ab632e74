/*
 * Handles inbound finished-goods operations, dispatched by operation code through manageOperation
 * to routines for receipt headers, receipt lines and warehouse placement records. Header, line and
 * placement changes are built as lists of SQL statements with one parameter array per statement
 * and sent to the database in a single preparedUpdate call. For certain document types, auditing
 * or deleting a receipt first reports to the EAS service through JkglManager.EAS; an error reply
 * aborts the operation before the local statements run. autoGenerateRkzl and both generateRkzl
 * overloads group placement items by warehouse plus location and give each group one instruction
 * number.
 */
package com.ralvolor.wms.cpgl.server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.usun.frame.server.PublicManager;
import com.ralvolor.wms.bbgl.server.CpbbManager;
import com.ralvolor.wms.cpgl.data.Cprkzl;
import com.ralvolor.wms.cpgl.data.WlRkzlItem;
import com.ralvolor.wms.jkgl.server.JkglManager;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.util.SerialNumber;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CprkglManager implements OperationInterface, SysConstant {

	/**
	 * Database that every query and update in this class runs against.
	 */
	private final DB db;
	private final DB dbERP;
	private final String erpDBCatalog;
	/**
	 * Passed to every JkglManager.EAS call.
	 */
	LogWriter logger;

	/**
	 * 产品入库管理
	 * 
	 * @param db
	 *            单据相关的数据库
	 */
	public CprkglManager(DB db, DB dbERP, String erpDBCatalog, LogWriter logger) {
		this.db = db;
		this.dbERP = dbERP;
		this.erpDBCatalog = erpDBCatalog;
		this.logger = logger;
	}

	/**
	 * The whole method is synchronized on this manager, so operations on one instance run one at a
	 * time.
	 */
	public synchronized Object manageOperation(int operID, Object parameter,
			Object objectContents) throws Exception {
		Object result = null;
		Map rkd = null;
		Map rkdPrev = null;

		// Most operation codes expect an Object[] whose slot 0 carries the sub-operation code; any
		// other parameter leaves ps null and infoID at -1.
		Object[] ps = parameter != null
				&& ((parameter instanceof Object[])) ? (Object[]) parameter
				: null;

		int infoID = ps != null && ((ps[0] instanceof Integer)) ? ((Integer) ps[0])
				.intValue() : -1;

		switch (operID) {

		// 管理成品入库单

		case 0:
			// A string literal is interned, so every caller synchronizes on the same object here.
			String lock = ("cprkd");

			synchronized (lock) {
				rkd = (Map) ps[1];
				// A third element is optional; without it rkdPrev stays null.
				rkdPrev = ps.length > 2 ? (Map) ps[2] : null;

				result = maintainRkd(infoID, rkd, rkdPrev);
			}
			break;

		// 管理成品入库明细

		case 1:
			rkd = (Map) ps[2];
			result = maintainCprkdmx(infoID, rkd);
			break;

		// 管理成品仓库记录

		case 2:
			Cprkzl oldRkzl = (Cprkzl) ps[1];
			Cprkzl newRkzl = (Cprkzl) ps[2];

			result = maintainCprkzl(infoID, oldRkzl, newRkzl);
			break;

		case 13: {
			// Here slot 0 holds a condition string, not an Integer, so infoID is -1 and unused.
			String condition = (String) ps[0];
			String tableName = (String) ps[1];

			String czr = objectContents.toString();

			// 自动生成入库记录
			autoGenerateRkzl(condition, tableName, czr);
			break;
		}

		case 10: {
			WlRkzlItem[] items = (WlRkzlItem[]) ps[0];
			String tableName = (String) ps[1];
			String czr = objectContents.toString();
			// 生成入库子记录
			result = generateRkzl(items, tableName, (Integer) ps[2], czr);
			break;
		}

		case 8: {
			// This operation takes the List itself as the parameter, not an Object[].
			List rkzls = (List) parameter;
			String operatorId = objectContents.toString();

			// 生成成品入库单仓库子记录

			generaterCkzlForCprkd(rkzls, operatorId);
			break;
		}
		// 管理成品其他入库单
		case 24:
			String djlx = (String) ps[1];
			String pzbh = (String) ps[2];
			String zczt = (String) ps[3];
			String djbh = (String) ps[4];
			result = maintainupdateQt(infoID, djlx, pzbh, zczt, djbh);

			break;
		// 删除成品txm记录
		case 25:
			String txm1 = (String) ps[1];
			String erp_id = (String) ps[2];
			result = maintaindeleteQt(infoID, txm1, erp_id);
			break;

		default:
			throw new RuntimeException("未知操作");
		}

		return result;
	}

	/**
	 * Deletes only when infoID is 2; always returns null.
	 */
	private Integer maintaindeleteQt(int infoID, String txm, String erpid) {
		if (infoID == 2) {
			db.preparedUpdate(
					"DELETE FROM v_qpcpxx WHERE txm=? and erp_id=?",
					new Object[] { txm, erpid }, false);
		}
		return null;
	}

	private Integer maintainupdateQt(int infoID, String djlx, String pzbh,
			String zczt, String wz) {
		// Arguments bind by position: djlx fills sfqzcg, pzbh fills gzjg, zczt matches zlbh and wz
		// matches djbh.
		if (infoID == 1) {

			List stmts = new ArrayList(2);
			List params = new ArrayList(2);

			stmts
					.add("UPDATE cprkzl SET sfqzcg=?,gzjg=? WHERE zlbh=? and djbh=?");
			params.add(new Object[] { djlx, pzbh, zczt, wz });
			db.preparedUpdate(stmts, params, false);

		}
		return null;
	}

	/**
	 * Returns the text before the separator at index, e.g. "A01-B2" with index 3 gives "A01"; an
	 * index of 0 or less gives "".
	 */
	static String getCode(String str, int index) {
		return index > 0 ? str.substring(0, index) : "";
	}

	/**
	 * Returns the text after the separator at index, e.g. "A01-B2" with index 3 gives "B2"; an
	 * index of 0 or less gives "".
	 */
	static String getName(String str, int index) {
		return index > 0 ? str.substring(1 + index) : "";
	}

	/**
	 * 管理成品入库单
	 */
	public Object maintainRkd(int infoID, Map rkd, Map rkdPrev)
			throws Exception {

		String stmt;
		// Values are read from rkdPrev when it is given, otherwise from rkd.
		String ysdh = (String) (rkdPrev == null ? rkd : rkdPrev).get("ysdh");
		// The warehouse is moved from key rkck to key ckbh, so the header SQL later built from
		// rkdPrev uses ckbh.
		Object ckdm = rkdPrev == null ? null : rkdPrev.remove("rkck");
		String lx = (String) (rkdPrev == null ? rkd : rkdPrev).get("lx");

		List stmts = new ArrayList();
		List params = new ArrayList();

		if (ckdm != null) {
			rkdPrev.put("ckbh", ckdm);
		}

		List rkdmxs = null;
		if (rkdPrev != null) {
			// Line rows are taken out of the header map, so they are not treated as header columns
			// and are handled separately below.
			rkdmxs = (Vector) rkdPrev.remove("mx");
		}

		switch (infoID) {

		case 0:

			// 生成成品入库单流水号

			if (ysdh == null || ysdh.length() == 0) {
				// A new receipt without a number gets one from the cprkd serial, written back so
				// the inserted header and the returned map carry it.
				ysdh = SerialNumber.getSerialNumber("cprkd");
				rkdPrev.put("ysdh", ysdh);
			}

			// 创建新增成品入库单的SQL语句
			PublicManager.createInsertSQL("cprkd", rkdPrev, stmts, params);
		// Case 0 falls through into this case, so a new header and its lines go into one statement
		// batch; the guard keeps the header update for infoID 1 only.
		case 1:
			if (infoID == 1) {

				// 创建更新成品入库单的SQL语句
				PublicManager.createUpdateSQL("cprkd", new String[] { "ysdh",
						"zt" }, new Object[] { ysdh,
						rkdPrev.remove("zt") }, rkdPrev, stmts, params);
			}

			// Counts lines without a number so all the needed serials are fetched in one call,
			// e.g. 3 lines with 2 unnumbered give capacity 2 and use seris[0] and seris[1].
			int capacity = 0;
			int start = 0;
			for (Iterator it = rkdmxs.iterator(); it.hasNext();) {
				Map mx = (Map) it.next();
				String mxbh = (String) mx.get("mxbh");
				if (mxbh == null || mxbh.length() == 0) {
					capacity++;
				}
			}

			String seris[] = null;
			if (capacity > 0) {
				seris = com.solrinix.util.SerialNumber.getMultiSerialNumber(
						"cprkmxbh", capacity);
			}

			// 新增和更新成品入库单明细的SQL语句

			for (Iterator it = rkdmxs.iterator(); it.hasNext();) {
				Map mx = (Map) it.next();
				// These keys are removed from each line map before it is turned into SQL.
				mx.remove("wapsl");
				mx.remove("colorname");
				String mxbh = (String) mx.get("mxbh");
				// Only new lines are inserted; lines that already have mxbh are not written here.
				if (mxbh == null || mxbh.length() == 0) {

					mx.put("mxbh", new Integer(seris[start++]));
					mx.put("ysdh", ysdh);

					PublicManager.createInsertSQL("cprkdmx", mx, stmts, params);

				}
			}
			db.preparedUpdate(stmts, params, true);
			stmts.clear();
			params.clear();
			break;
		case 2: {

			// Delegates entirely to delCprkd, which may notify EAS first.
			this.delCprkd(ysdh, lx);
			break;
		}
		case 3:
		case 7: {
			// 校验库存凭证
			try {
				// finishCheckInventoryVoucher sits in finally, so it runs even when the check
				// throws.
				CpbbManager.prepareCheckInventoryVoucher(db, rkd.get("rkck"),
						(String) rkd.get("ysrq"));
			} finally {
				CpbbManager.finishCheckInventoryVoucher(rkd.get("rkck"));
			}

			// 更新成品入库单状态
			boolean existsData = db.hasAnyData(
					"select 2  from  cprkd where ysdh=? and zt=0", ysdh);
			int zt = -1;
			if (existsData) {
				// An audit (3) records the audit time, auditor and djzt, and passes zt 1 to the
				// procedure; case 7 skips those fields and passes zt -1.
				if (infoID == 3) {
					zt = 1;
					stmt = DB.prepareUpdateStmt("cprkd", new String[] { "shsj",
							"shr", "djzt" }, "ysdh");
					stmts.add(stmt);
					params.add(new Object[] { new Date(), rkd.get("shr"), "1",
							ysdh });
				}

				// 调用数据库存储过程
				stmt = "{CALL p_finishRkd (?,?)}";
				stmts.add(stmt);
				params.add(new Object[] { ysdh, new Integer(zt) });
			}

			// Only these document types are reported to EAS.
			if ("1001".equals(lx) || "1002".equals(lx) || "1003".equals(lx)
					|| "1004".equals(lx) || "3001".equals(lx)
					|| "2001".equals(lx)) {

				// 推送审核的信息

				List rows = db
						.getMappedRowsData(
								"select djbh, easId ,b.entryId,cpbh,yapsl FROM cprkd a JOIN cprkdmx b ON a.ysdh=b.ysdh WHERE a.ysdh=? and b.yapsl>0",
								ysdh);
				JsonObject seObj = Json.object();
				String qz = (String) db.getSingleField(
						"SELECT dqz FROM sys_config WHERE ID_pzx=?", "EasUrl");
				seObj.add("source", "WMS");
				JsonArray queryParams = (JsonArray) Json.array();
				JsonArray ok = (JsonArray) Json.array();
				JsonObject back = Json.object();
				for (int i = 0; i < rows.size(); i++) {

					Map nextRow = (Map) rows.get(i);
					if (i == 0) {
						back.add("easId", (String) nextRow.get("easId"));
						back.add("number", (String) nextRow.get("djbh"));
					}

					JsonObject st = Json.object();
					st.add("entryId", (String) nextRow.get("entryId"));
					st.add("material", (String) nextRow.get("cpbh"));
					// For type 2001 the quantity is sent negated, e.g. yapsl "5" becomes qty -5,
					// and it goes to respScmOutbound instead of wmsRespScmInbound.
					if ("2001".equals(lx)) {
						st.add("qty", -Integer.parseInt((String) nextRow
								.get("yapsl")));
					} else {
						st.add("qty", Integer.parseInt((String) nextRow
								.get("yapsl")));
					}
					ok.add(st);
				}
				back.add("entrys", ok);
				
				JsonObject cp = Json.object();
				queryParams.add(back);
				cp.add("bills", queryParams);

				seObj.add("queryParams", cp);

				rows.clear();
				String string = null;
				if ("2001".equals(lx)) {

					string = JkglManager.EAS("respScmOutbound", seObj, logger,
							qz);

				} else {
					string = JkglManager.EAS("wmsRespScmInbound", seObj,
							logger, qz);
				}

				System.out.println(string);

				JsonObject object = Json.parse(string).asObject();
				// A result of 0 throws before the queued statements run, so a rejected push leaves
				// the receipt unchanged locally.
				if (object.get("result").asInt() == 0) {
					throw new IllegalStateException(object.get("msg").asString());
				}

			}

			// The batch may be empty when no state-0 receipt was found.
			if (stmts.size() > 0) {
				db.preparedUpdate(stmts, params, true);
			}
			stmts.clear();
			params.clear();
			break;
		}
		default:
		}

		// Returns rkdPrev after mx and rkck were removed and any new ysdh was added; it is null
		// when no previous map was given.
		return rkdPrev;
	}

	private void delCprkd(String ysdh, String lx) throws Exception {
		String qz = (String) db.getSingleField(
				"SELECT dqz FROM sys_config WHERE ID_pzx=?", "EasUrl");
		List stmts = new ArrayList(5);
		List params = new ArrayList(5);
		if ("1001".equals(lx) || "1002".equals(lx) || "1003".equals(lx)
				|| "1004".equals(lx) || "3001".equals(lx) || "2001".equals(lx)) {
			// The EAS status update is sent as type 2 with the header's easId and djbh; an error
			// reply throws before p_deleteCprkd runs.
			Map row = db.getSingleRow(
					"SELECT djbh, easId FROM cprkd WHERE ysdh=?", ysdh);

			JsonObject seObj = Json.object();

			seObj.add("source", "WMS");
			JsonArray bills = (JsonArray) Json.array();
			JsonObject so = Json.object();
			JsonObject bill = Json.object();
			so.add("easId", (String) row.get("easId"));
			so.add("number", (String) row.get("djbh"));
			so.add("type", 2);
			bills.add(so);
			bill.add("bills", bills);
			seObj.add("queryParams", bill);

			String string = JkglManager.EAS("updateStatus", seObj, logger, qz);

			JsonObject object = Json.parse(string).asObject();
			if (object.get("result").asInt() == 0) {
				throw new IllegalStateException(object.get("msg").asString());
			}
		}
		stmts.add("{CALL p_deleteCprkd (?)}");
		params.add(ysdh);
		db.preparedUpdate(stmts, params, true);
	}

	/**
	 * 管理成品入库明细
	 */
	public Object maintainCprkdmx(int infoID, Map rkdmx) {

		Object result = null;

		// 判断该入库单是否可以修改

		if (!db.hasAnyData("SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0", rkdmx
				.get("ysdh")))
			throw new RuntimeException("只有单据处于未审核状态下时才能调整其明细");

		List stmts = new ArrayList(2);
		List params = new ArrayList(2);

		String mxbh = (String) rkdmx.get("mxbh");

		switch (infoID) {

		// 更新成品入库明细信息
		case 1:
			if (rkdmx.containsKey("colorname")) {
				rkdmx.remove("colorname");
			}
			// 创建更新成品入库明细的SQL语句
			PublicManager.createUpdateSQL("cprkdmx", "mxbh", null, rkdmx,
					stmts, params);

			// The copy to cprkzl reads the value back from cprkdmx, so it relies on the line
			// update earlier in the same batch running first.
			if (rkdmx.containsKey("cpbh")) {
				stmts
						.add(" UPDATE cprkzl SET cpbh=(SELECT cpbh FROM cprkdmx WHERE mxbh=?) WHERE mxbh=?");
				params.add(new Object[] { mxbh, mxbh });
			}

			if (rkdmx.containsKey("lpxx")) {
				stmts
						.add(" UPDATE cprkzl SET lpxx=(SELECT lpxx FROM cprkdmx WHERE mxbh=?) WHERE mxbh=?");
				params.add(new Object[] { mxbh, mxbh });
			}
			if (rkdmx.containsKey("color")) {
				stmts
						.add(" UPDATE cprkzl SET color=(SELECT color FROM cprkdmx WHERE mxbh=?) WHERE mxbh=?");
				params.add(new Object[] { mxbh, mxbh });
			}

			db.preparedUpdate(stmts, params, true);

			break;

		case 2:
			PublicManager.createDeleteSQL("cprkdmx", "mxbh", rkdmx, stmts,
					params);
			db.preparedUpdate(stmts, params, true);
			break;
		}

		// Returns the line number for both update and delete, or null if the map had no mxbh.
		result = mxbh;

		return result;
	}

	/**
	 * 管理成品仓库记录
	 */
	public Map maintainCprkzl(int infoID, Cprkzl prevRkzl, Cprkzl rkzl) {

		String stmt;
		List stmts = new ArrayList(2);
		List params = new ArrayList(2);
		Map result = null;

		switch (infoID) {

		case 1:
			// A change of location, pallet or lyzk is applied to every unfinished record sharing
			// the instruction number zlbh.
			if (!prevRkzl.kwbh.equals(rkzl.kwbh)
					|| !prevRkzl.tpbh.equals(rkzl.tpbh)
					|| !prevRkzl.lyzk.equals(rkzl.lyzk)) {
				stmt = "UPDATE cprkzl SET tpbh=?,kwbh=?,lyzk=? WHERE zlbh=? AND zt!=?";
				stmts.add(stmt);
				Object o = db
						.getSingleField(
								"SELECT zsl FROM kwjbxx WHERE ckmc=? AND kwbh=?",
								new Object[] { prevRkzl.getCkmc(), rkzl.kwbh });
				// The target location must have zsl 0 (or no kwjbxx row); otherwise the change is
				// refused before any update runs.
				if ((!o.toString().equals("0") && o != DB.EMPTY)) {
					throw new IllegalStateException(rkzl.kwbh + "库位不是空库位！请选择其他库位！");
				}
				params.add(new Object[] { rkzl.tpbh, rkzl.kwbh, rkzl.lyzk,
						prevRkzl.getZlbh(), Instruction.FINISHED });
			}
			// A quantity change affects only the single record jlh, and only if not finished.
			if (!prevRkzl.rksl.equals(rkzl.rksl)) {
				stmt = "UPDATE cprkzl SET sl=? WHERE jlh=? AND zt!=?";
				stmts.add(stmt);
				params.add(new Object[] { rkzl.rksl, prevRkzl.jlh,
						Instruction.FINISHED });
			}

			if (stmts.size() > 0) {
				db.preparedUpdate(stmts, params, true);
			}
			break;

		case 2:
			// Records tied to a receipt line are deleted only while unfinished, and the line's
			// yapsl and wapsl from the view are returned; other records are deleted
			// unconditionally and null is returned.
			if (prevRkzl.mxbh != null && prevRkzl.mxbh.length() != 0) {
				stmt = DB.prepareDeleteStmt("cprkzl", "jlh") + " AND zt!=?";
				db.preparedUpdate(stmt, new Object[] { prevRkzl.jlh,
						Instruction.FINISHED }, true);

				// 入库明细视图cpRkdMx_v

				result = db.getSingleRow("SELECT yapsl,wapsl FROM cpRkdMx_v"
						+ " WHERE mxbh=?", prevRkzl.mxbh);
			} else {
				stmt = DB.prepareDeleteStmt("cprkzl", "jlh");
				db.preparedUpdate(stmt, new Object[] { prevRkzl.jlh }, true);
				result = null;
			}
			break;
		}

		return result;
	}

	/**
	 * 生成仓库记录
	 */
	private Integer generateRkzl(WlRkzlItem[] items, String tableName, Integer jlh,
			String czr) {
		Hashtable groups = new Hashtable();

		for (int i = 0; i < items.length; i++) {
			WlRkzlItem item = items[i];
			// Grouping key is warehouse code plus location, e.g. ckdm "W1" and kwbh "A01" give
			// "W1A01".
			String ckkw = (String) item.ckdm + item.kwbh;
			List rkzls = null;

			if ((rkzls = (List) groups.get(ckkw)) == null) {
				rkzls = new ArrayList(1);
				groups.put(ckkw, rkzls);
			}

			rkzls.add(item);
		}

		Enumeration keys = groups.keys();
		List stmts = new ArrayList(5);
		List params = new ArrayList(5);

		// Each group takes one instruction number, either a block reserved from
		// ServerUtil.nextInstNo or consecutive values from the given jlh.
		int nextZlbh = jlh == null ? ServerUtil.nextInstNo(db, groups.size())
				.intValue() : jlh.intValue();

		// Each insert computes its own record number as MAX(jlh)+1 inside the statement, so the
		// statements must run in order; the first bound value fills zlbh, and jcbh fills lpxx.
		String stmt = "INSERT INTO "
				+ tableName
				+ "(jlh,zlbh,ckmc,kwbh,tpbh,ykcs,sl,pzbh,mxbh,cpbh,lpxx,txm,cfwzxx,czr,kcbz,color)\n"
				+ "SELECT jlh,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?\n"
				+ "FROM (SELECT ISNULL(MAX(jlh), 0)+" + 1 + " jlh FROM "
				+ tableName + ")z";

		while (keys.hasMoreElements()) {
			List rkzls = (List) groups.get(keys.nextElement());
			int n = rkzls.size();
			jlh = new Integer(nextZlbh++);

			for (int i = 0; i < n; i++) {
				WlRkzlItem rkzl = (WlRkzlItem) rkzls.get(i);

				stmts.add(stmt);
				params
						.add(new Object[] { jlh, rkzl.ckdm, rkzl.kwbh,
								rkzl.tpbh, rkzl.ykcs, rkzl.sl, rkzl.pzbh,
								rkzl.mxbh, rkzl.cpbh, rkzl.jcbh, rkzl.txm,
								rkzl.cfwzxx, czr, rkzl.kcbz, rkzl.color });
			}
		}

		db.preparedUpdate(stmts, params, false);

		// Returns the instruction number of the last group processed, or the given jlh if items is
		// empty.
		return jlh;
	}

	/**
	 * 创建入库仓库记录
	 */
	public Integer generateRkzl(WlRkzlItem[] items, String tableName, Integer zlbh) {
		Hashtable groups = new Hashtable();
		WlRkzlItem rkzl = null;

		// 根据库位分组
		for (int i = 0; i < items.length; i++) {
			rkzl = items[i];

			String ckkw = (String) rkzl.ckdm + rkzl.kwbh;
			List rkzls = null;

			if ((rkzls = (List) groups.get(ckkw)) == null) {
				rkzls = new ArrayList();
				groups.put(ckkw, rkzls);
			}

			rkzls.add(rkzl);
		}

		Enumeration keys = groups.keys();
		List stmts = new ArrayList(5);
		List params = new ArrayList(5);

		// The record-number seed is read once and then incremented locally for each inserted row.
		String stmt = "SELECT ISNULL(MAX(jlh), 0)+1 FROM " + tableName;

		// 取出序列流水号的种子和最大凭证编号
		int nextZlbh = zlbh == null ? ServerUtil.nextInstNo(db, groups.size())
				.intValue() : zlbh.intValue();

		// Example: MAX(jlh) 7 and three items at two locations with zlbh 100 give records 8, 9, 10
		// and instruction numbers 100 and 101, the group order following Hashtable enumeration.
		int nextJlh = Integer.parseInt((String) db.getSingelVDataException(stmt).get(0));
		stmt = DB
				.prepareInsertStmt(tableName,
						"jlh,ckmc,kwbh,tpbh,ykcs,sl,mxbh,zlbh,pzbh,cpbh,lpxx,BOXNO,czr,zlzt");
		while (keys.hasMoreElements()) {
			List rkzls = (List) groups.get(keys.nextElement());
			int n = rkzls.size();
			zlbh = new Integer(nextZlbh++);

			for (int i = 0; i < n; i++) {
				Integer newJlh = new Integer(nextJlh++);
				rkzl = (WlRkzlItem) rkzls.get(i);

				stmts.add(stmt);
				// Values bind by position to the column list, so yhm fills czr and gongchang fills
				// zlzt.
				params.add(new Object[] { newJlh, rkzl.ckdm, rkzl.kwbh,
						rkzl.tpbh, rkzl.ykcs, rkzl.sl, rkzl.mxbh, zlbh,
						rkzl.pzbh, rkzl.cpbh, rkzl.lpxx, rkzl.BoxNo, rkzl.yhm,
						rkzl.gongchang });
			}
		}

		db.preparedUpdate(stmts, params, false);

		String desc = rkzl.kwbh + "(" + rkzl.cpbh + "," + rkzl.jcbh + ","
				+ rkzl.sl + ")";

		return zlbh;
	}

	/**
	 * 生成成品入库单的入库仓库记录
	 */
	public void generaterCkzlForCprkd(List<Cprkzl> rkzls, String czr) {

		List params = new ArrayList();

		for (Iterator it = rkzls.iterator(); it.hasNext();) {
			Cprkzl rkzl = (Cprkzl) it.next();

			// Each record contributes one argument array of pzbh, mxbh, jlh and the operator for
			// p_cprk_ckap.
			params.add(new Object[] { rkzl.pzbh, rkzl.mxbh, rkzl.jlh, czr });
		}

		db.callProcedure("p_cprk_ckap", params);
	}

	/**
	 * 自动生成入库记录
	 */
	public void autoGenerateRkzl(String condition, String tableName, String czr) {

		StringBuffer sb = new StringBuffer(
				"SELECT A.cfck,C.zjcfkw,A.cpbh,A.rkpz,A.mxbh,A.sl-A.yapsl wapsl,A.lpxx");
		sb.append(" FROM ").append(tableName).append(" A");
		sb.append(" JOIN cpxx C ON A.cpbh=C.cpbh");

		// 必须存在自动存放库位
		sb.append(" WHERE C.zjcfkw IS NOT NULL AND ").append(condition);
		sb.append(" ORDER BY C.zjcfkw,A.cpbh");

		List queryResult = db.getVDataWithException(sb.toString());
		int amount = queryResult.size();

		if (amount == 0) {
			return;
		}

		String lastKwbh = "";
		String lastCkdm = "";
		List rkzls = new ArrayList(2);
		List row;
		WlRkzlItem rkzl;
		String tpbh = "";
		String ykcs = "";

		for (int i = 0; i < amount; i++) {
			row = (Vector) queryResult.get(i);
			rkzl = new WlRkzlItem();

			rkzl.ckdm = row.get(0);
			rkzl.kwbh = (String) row.get(1);
			rkzl.cpbh = (String) row.get(2);
			rkzl.pzbh = (String) row.get(3);
			rkzl.mxbh = (String) row.get(4);
			rkzl.sl = (String) row.get(5);
			// Column 6 is lpxx; it is kept in jcbh, which the private generateRkzl writes into the
			// lpxx column.
			rkzl.jcbh = (String) row.get(6);

			if (!lastKwbh.equals(rkzl.kwbh) || !lastCkdm.equals(rkzl.ckdm)) {

				Map map = db
						.getSingleRow(
								"SELECT tpbh,zsl FROM kwjbxx WHERE ckmc=? AND kwbh=?",
								new Object[] { rkzl.ckdm, rkzl.kwbh });

				// The pallet and zsl of the product's default location become the record's tpbh
				// and ykcs.
				tpbh = (String) map.get("tpbh");
				ykcs = (String) map.get("zsl");
			}

			rkzl.tpbh = tpbh;
			rkzl.ykcs = ykcs;

			rkzls.add(rkzl);
		}

		// null makes generateRkzl reserve new instruction numbers, one per warehouse-location
		// group.
		generateRkzl((WlRkzlItem[]) rkzls
				.toArray(new WlRkzlItem[rkzls.size()]), "cprkzl", null, czr);
	}
}
