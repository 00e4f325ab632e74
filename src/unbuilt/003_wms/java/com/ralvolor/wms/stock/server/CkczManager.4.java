/*
 * Backs stock-control operations against the warehouse database: picking the next task a given 堆垛机
 * can run, checking that a pallet is free, writing transfer instructions and inventory-count
 * sheets with their results, and changing the status of work instructions. Every method works
 * through the shared static wmsdb. Each maintain and record method ends by writing an operation
 * log through ServerUtil.log. 获取可执行的任务 may create a transfer instruction through a stored
 * procedure before a deep-cell outbound pick. Those procedure calls and the finish updates in
 * maintainInstruction all lock on the interned "TM" literal. maintainZkzl hands deletion and
 * completion over to maintainInstruction.
 */
package com.ralvolor.wms.stock.server;
import com.ralvolor.wms.bbgl.server.CpbbManager;
import com.ralvolor.wms.stock.data.Pdd;
import com.ralvolor.wms.stock.data.PddMx;
import com.ralvolor.wms.stock.data.Zkzl;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.util.SerialNumber;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class CkczManager implements OperationInterface, MaintainType, SysConstant {
	/**
	 * Shared by every method and every instance. Each query, update and procedure call in the
	 * class goes through it.
	 */
	private static DB wmsdb;
	/** 输出调试信息的对象 */
	private static LogWriter logWriter;

	/**
	 * 获取堆垛机可执行的任务，排除非这些出库口。
	 * <p>若不存在可执行的出库指令，则在配置允许时返回待执行的转库指令；
	 * 深货位出库前若浅货位需要处理，则先生成并返回转库指令。
	 * 
	 * @param 堆垛机
	 * @param 非这些出库口
	 *            要排除的出库口
	 * @param 排除特定指令号
	 *            要排除的指令号，多个号之间用逗号隔开
	 * @param 要排除的库位
	 *            要排除的出库库位，多个库位之间用逗号隔开
	 * @return 可执行的任务，没有时为null
	 */
	private Instruction 获取可执行的任务(String 堆垛机, Object[] 非这些出库口, String 排除特定指令号, String 要排除的库位) {
		// The 堆垛机 value is bound as the only parameter. The ORDER BY added below makes
		// getSingleRow's row the first-ranked candidate.
		StringBuffer sql = new StringBuffer(
				"SELECT zlbh,ckkw,tpbh,\u4f18\u5148\u7ea7,\u51fa\u5e93\u53e3,wckw FROM v_\u5f85\u6267\u884c\u51fa\u5e93\u4f5c\u4e1a\u6307\u4ee4 WHERE \u5806\u579b\u673a=?");
		// Both comma-separated exclusion strings are spliced in verbatim, so the caller must pass
		// them already in SQL list form, e.g. 12,15 for numbers or 'K1','K2' for cells.
		if (排除特定指令号 != null && 排除特定指令号.length() > 0)
			sql.append(" AND zlbh NOT IN(").append(排除特定指令号).append(')');
		if (要排除的库位 != null && 要排除的库位.length() > 0)
			sql.append(" AND ckkw NOT IN(").append(要排除的库位).append(')');
		// Unlike the two strings above, these values are quoted here one by one.
		if (非这些出库口 != null && 非这些出库口.length > 0) {
			sql.append(" AND \u51fa\u5e93\u53e3 NOT IN(");
			for (int i = 0; i < 非这些出库口.length; i++) {
				if (i > 0) {
					sql.append(',');
				}
				// Embedded single quotes are doubled, e.g. {"A1", "B'2"} becomes NOT
				// IN('A1','B''2').
				sql.append('\'').append(String.valueOf(非这些出库口[i]).replace("'", "''")).append('\'');
			}
			sql.append(')');

		}
		// Ascending order, so the smallest priority value is taken first.
		sql.append(" ORDER BY \u4f18\u5148\u7ea7,\u53cc\u4f38\u5e93\u4f4d");
		Map<String, String> result = wmsdb.getSingleRow(sql.toString(), 堆垛机);
		Instruction ret = null;
		if (result == null) { // 不存在可执行的出库指令。
			// The transfer fallback runs only when the config value is exactly "1". Otherwise a
			// null ret tells the caller there is nothing to run.
			if ("1".equals(ServerUtil.getConfig(wmsdb, "\u81ea\u52a8\u626b\u63cf\u6267\u884c\u8f6c\u5e93\u6307\u4ee4"))) {
				sql.setLength(0);
				sql.append("SELECT zlbh,zckw,zrkw,tpbh,\u51fa\u5165\u5e93\u53e3 FROM v_\u5f85\u6267\u884c\u8f6c\u5e93\u4f5c\u4e1a\u6307\u4ee4 WHERE \u5806\u579b\u673a=?");
				if (排除特定指令号 != null && 排除特定指令号.length() > 0)
					sql.append(" AND zlbh NOT IN(").append(排除特定指令号).append(')');
				// An excluded cell rules a transfer out whether it is the source or the target.
				if (要排除的库位 != null && 要排除的库位.length() > 0) {
					sql.append(" AND zckw NOT IN(").append(要排除的库位).append(')');
					sql.append(" AND zrkw NOT IN(").append(要排除的库位).append(')');
				}
				sql.append(" ORDER BY \u4f18\u5148\u7ea7");
				result = wmsdb.getSingleRow(sql.toString(), 堆垛机);
				if (result != null) {
					String zlbh = result.get("zlbh");
					ret = new Instruction(Integer.parseInt(zlbh));
					ret.setCarrier(result.get("tpbh"));
					ret.setFootprint(new String[] { "zt", "cpzkzl" });
					String zckw = result.get("zckw");
					String zrkw = result.get("zrkw");
					ret.setFrom(new StockCell(zckw));
					ret.setTo(new StockCell(zrkw));

					String crk = result.get("\u51fa\u5165\u5e93\u53e3"); // 出入库口
					// This is a reference comparison with the DB.NULL sentinel, so the producer
					// stays unset when the column came back as that sentinel.
					if (crk != DB.NULL) {
						ret.setProducer(crk);
					}
					ret.setType("\u8f6c\u5e93");
				}
			}
		} else {
			String 出库库位 = result.get("ckkw");
			String 浅货位 = result.get("wckw");
			String ckk = result.get("\u51fa\u5e93\u53e3");

			String zlbh = result.get("zlbh");
			// The row's priority is kept so that a transfer generated below can be ranked relative
			// to this outbound instruction.
			int 优先级 = Integer.parseInt(result.get("\u4f18\u5148\u7ea7"));
			String sql2 = "SELECT \u6258\u76d8\u4fe1\u606f a,\u662f\u5426\u62e3\u9009 c FROM TF_\u51fa\u5165\u5e93\u6258\u76d8\u4fe1\u606f(?, 'ckzl')";
			Map<String, String> zlxx = wmsdb.getSingleRow(sql2, zlbh);
			// The "c" column marks a picking outbound. "a" becomes the remark of the plain
			// outbound instruction built at the end.
			boolean 拣选出库 = "1".equals(zlxx.get("c"));

			// 出库库位为深货位时，先检查其浅货位
			if (浅货位 != DB.NULL) {
				// The shallow cell takes part only if sfsd=0 and both nckw and sfwzzl are set.
				// Otherwise 浅库位信息 is null and the deep pallet is sent out directly.
				sql2 = "SELECT tpbh,CASE WHEN zsl>0 THEN 1 ELSE 0 END \u6709\u8d27,\u6258\u76d8\u4e2a\u6570 FROM kwjbxx WHERE sfsd=0 AND kwbh=? AND nckw IS NOT NULL AND sfwzzl IS NOT NULL";
				Map<String, String> 浅库位信息 = wmsdb.getSingleRow(sql2, 浅货位);
				if (浅库位信息 != null) {
					int 先转库标记 = 0;
					if (浅库位信息.get("\u6709\u8d27").equals("1")) { // 浅货位有货时，先将浅货位托盘转到其他库位
						// Flag 2 needs a pallet count other than "0" and no unfinished instruction
						// on the shallow cell. If either test fails the flag stays 0 and the deep
						// outbound instruction is returned unchanged.
						if (!"0".equals(浅库位信息.get("\u6258\u76d8\u4e2a\u6570"))
								&& !wmsdb.hasAnyData("SELECT 2 FROM v_\u672a\u5b8c\u6210\u6307\u4ee4 WHERE kwbh=?",
										浅货位)) {
							先转库标记 = 2;
						}
					} else if (!wmsdb.hasAnyData("SELECT 2 FROM v_\u672a\u5b8c\u6210\u6307\u4ee4 WHERE kwbh=?",
							浅货位)) {
						// The shallow cell is empty and idle, so the deep pallet can first be
						// moved into it.
						先转库标记 = 1;
					}

					if (先转库标记 == 1) {
						String 备注 = new StringBuilder("\u6df1\u8d27\u4f4d\u6258\u76d8\u51fa\u5e93\u524d\u5c06\u5176\u8f6c\u5165\u6d45\u8d27\u4f4d\u3002\u51fa\u5e93\u6307\u4ee4\u53f7 ")
								.append(zlbh).toString();
						// Slot 0 is left empty and read back as an Integer after the call, so the
						// procedure fills it with the new instruction number. Slots 1 to 5 carry
						// the outbound number, both cells, the operator text and the remark.
						Object os[] = new Object[6];
						os[1] = zlbh;
						os[2] = 出库库位;
						os[3] = 浅货位;
						os[4] = "\u81ea\u52a8\u7a0b\u5e8f";
						os[5] = 备注;
						Object params[] = os;
						// 调用存储过程生成指令
						synchronized ("TM") {
							// Locking on the "TM" string literal serializes this call with every
							// other block in the JVM that locks the same interned literal.
							wmsdb.callProcedure("p_\u5c06\u6df1\u8d27\u4f4d\u51fa\u5e93\u6258\u76d8\u8f6c\u5165\u6d45\u8d27\u4f4d", params, 0, 4);
						}

						// The transfer is returned in place of the outbound instruction and keeps
						// the outbound's priority and outlet. The outbound is picked again on a
						// later call.
						ret = new Instruction(((Integer) params[0]).intValue());
						ret.setCarrier(result.get("tpbh"));
						ret.setFootprint(new String[] { "zt", "cpZkzl" });
						ret.setFrom(new StockCell(出库库位));
						ret.setTo(new StockCell(浅货位));
						ret.setRemark(备注);
						if (ckk != DB.NULL) {
							ret.setProducer(ckk);
						}
						ret.setType("\u8f6c\u5e93");
						ret.priority = 优先级;
						return ret;
					}

					if (先转库标记 == 2) {
						// The shallow cell is passed quoted, e.g. 'K07', so that it can be
						// excluded as a candidate target.
						String[] 转入库位 = 获取转入浅货位(出库库位,
								new StringBuilder("'").append(浅货位).append("'").toString(), true);
						// When no target cell comes back, ret is still null and the method returns
						// null, so no outbound instruction is issued on this call either.
						if (转入库位.length > 0) {
							String 备注 = "\u6df1\u8d27\u4f4d\u6258\u76d8\u51fa\u5e93\u524d\uff0c\u6d45\u8d27\u4f4d\u6258\u76d8\u76f4\u63a5\u8f6c\u5165\u65b0\u5e93\u4f4d";
							Object os[] = new Object[6];
							os[1] = 浅货位;
							os[2] = 转入库位[0];
							os[3] = "\u81ea\u52a8\u7a0b\u5e8f";
							os[4] = zlbh;
							os[5] = 备注;
							Object params[] = os;
							// 调用存储过程生成指令
							synchronized ("TM") {
								// Slot 0 returns the new instruction number, as in the procedure
								// call above. The order here differs: the source is the shallow
								// cell, then the target and operator, and the outbound number goes
								// in slot 4.
								wmsdb.callProcedure("p_\u751f\u6210\u6574\u6258\u76d8\u8f6c\u5e93\u6307\u4ee4", params, 0, 4);
							}
							ret = new Instruction(((Integer) params[0]).intValue());
							ret.setCarrier(浅库位信息.get("tpbh"));
							ret.setFootprint(new String[] { "zt", "cpZkzl" });
							ret.setFrom(new StockCell(浅货位));
							ret.setTo(new StockCell(转入库位[0]));
							ret.setRemark(备注);
							if (ckk != DB.NULL) {
								ret.setProducer(ckk);
							}
							ret.setType("\u8f6c\u5e93");
							// One below the outbound's value, e.g. 5 gives 4, so this transfer
							// sorts ahead of it in the ascending order used above.
							ret.priority = 优先级 - 1;
						}
						return ret;
					}
				}
			}
			// Reached when there is no shallow cell, no qualifying shallow row, or flag 0. Only
			// this path uses the outbound number itself as the instruction id.
			ret = new Instruction(Integer.parseInt(zlbh));
			ret.setCarrier(result.get("tpbh"));
			ret.setFootprint(new String[] { "zt", "ckzl" });
			ret.setFrom(new StockCell(出库库位));
			ret.setRemark(zlxx.get("a"));
			if (ckk != DB.NULL) {
				ret.setProducer(ckk);
			}
			ret.setType(拣选出库 ? "\u62e3\u9009\u51fa\u5e93" : "\u6574\u76d8\u51fa\u5e93");
			ret.priority = 优先级;
		}
		return ret;
	}

	/**
	 * Returns normally only when the pallet is neither bound to an open instruction nor recorded
	 * on a cell holding stock. The two cases throw different exception types.
	 */
	public static void checkPalletUsable(DB db, String palletNo) {
		Map record = db.getSingleRow(
				"SELECT zlh,kw,storeTable FROM v_zyzl WHERE tph=?", palletNo);
		if (record != null) {
			String table = (String) record.get("storeTable");
			// Maps the source table name to a readable label for the message. Any table other than
			// the three listed falls through to the last label.
			if (table.equals("cprkzl")) {
				table = "\u5165\u5e93\u6307\u4ee4";
			} else if (table.equals("qtzl")) {
				table = "\u7a7a\u76d8\u5165\u5e93\u6307\u4ee4";
			} else if (table.equals("ckzl")) {
				table = "\u62e3\u9009\u56de\u5e93\u6307\u4ee4";
			} else {
				table = "\u751f\u4ea7\u7801\u579b\u8bb0\u5f55";
			}
			throw new RuntimeException(new StringBuilder(String.valueOf(palletNo))
					.append(" \u6258\u76d8\u5df2\u7ecf\u7ed1\u5b9a\u5230\u6307\u4ee4 ").append(record.get("zlh")).append("\uff0c\u5e93\u4f4d ")
					.append(record.get("kw")).append(" \uff0c\u8bb0\u5f55\u6765\u81ea\u8868 ").append(table)
					.toString());
		}
		// Only a cell with zsl greater than 0 counts, so a pallet recorded on an empty cell
		// passes.
		record = db.getSingleRow("SELECT kwbh FROM kwjbxx WHERE tpbh=? AND zsl>0",
				palletNo);
		if (record != null) {
			throw new IllegalArgumentException(new StringBuilder("\u7cfb\u7edf\u8bb0\u5f55\u6258\u76d8 ")
					.append(palletNo).append(" \u5728\u5e93\u4f4d ").append(record.get("kwbh"))
					.append(" \u4e0a").toString());
		}
	}

	/**
	 * 添加、修改、删除或完成转库指令。
	 * 
	 * @param type
	 *            操作类别。<br/>
	 *            1表示添加，2表示修改，3、5交由maintainInstruction处理。
	 * @param zl
	 * @param table
	 *            记录表名称
	 * @throws InterruptedException
	 */
	void maintainZkzl(int type, Zkzl zl, String table, String user)
			throws InterruptedException {
		// Stays null for types other than 1 and 2, and only those two reach the log call at the
		// end.
		Object zlbh = null; // 指令编号。
		String czms = null; // 操作描述
		switch (type) {
		case 1:
			Date scsj = new Date();
			// The finally block runs the finish call even when prepare throws, so the two calls on
			// the target warehouse always come as a pair.
			try {
				String today = new SimpleDateFormat("yyyy-MM-dd").format(scsj);
				CpbbManager.prepareCheckInventoryVoucher(wmsdb, zl.getZrck(), today);
			} finally {
				CpbbManager.finishCheckInventoryVoucher(zl.getZrck());
			}
			// Parallel lists: the statement at index i runs with the parameter array at index i.
			List sqls = new ArrayList<Object>();
			List values = new ArrayList<Object[]>();

			String zrkwkc = 获取目标库位上当前库存总数(zl.getZrck(), zl.getZrkw());
			// The number is taken before the batch is built, because it goes both into the header
			// row and literally into every detail statement.
			zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			if (logWriter.isInfoLevel()) {
				logWriter.info(Thread.currentThread() + "\u751f\u6210\u6258\u76d8" + zl.getTpbh() + "\u7684\u8f6c\u5e93\u6307\u4ee4\uff0c\u6307\u4ee4\u7f16\u53f7 "
						+ zlbh);
			}
			sqls.add(DB.prepareInsertStmt(table,
					new String[] { "zlbh", "zcck", "zckw", "zrck", "zrkw",
							"zckwkc", "zrkwkc", "czr", "zctp", "zrtp", "bz",
							"zlztBgfx", "scsj" }));
			values.add(new Object[] { zlbh, zl.getCkdm(), zl.getKwbh(),
					zl.getZrck(), zl.getZrkw(), zl.zckwkc, zrkwkc, zl.czr,
					zl.getTpbh(), zl.getZrtp(), zl.bz, zl.zlztBgfx, scsj });
			List zlmx = zl.getMx();
			// The detail list must be non-empty. Element 0 is the comma-separated column list and
			// each later element is a Vector of values in that order.
			String fieldList = (String) zlmx.get(0);
			// Sizes the placeholder list, e.g. "cpbh,sl,tpbh" gives 3 tokens and so three question
			// marks after the inlined zlbh.
			int nField = new StringTokenizer(fieldList, ",").countTokens();
			String zlmxInsertStmt = new StringBuffer("INSERT INTO ")
					.append(table).append("Mx").append('(').append("zlbh")
					.append(',').append(fieldList).append(')').append("VALUES(")
					.append(zlbh).append(',')
					.append(DB.createQuestionMarks(nField)).append(')')
					.toString();
			int n = zlmx.size();
			// Starts at 1 to skip the column list. With the list alone, only the header row is
			// inserted.
			for (int i = 1; i < n; i++) {
				sqls.add(zlmxInsertStmt);
				values.add(((Vector) zlmx.get(i)).toArray());
			}
			System.out.println(new StringBuilder("sqls:").append(sqls).toString());
			wmsdb.preparedUpdate(sqls, values, false);
			czms = "\u589e\u52a0";
			break;
		case 2:
			// Only the target cell, its recomputed stock total and the remark can be changed. The
			// source cell and pallet stay as first written.
			zlbh = zl.getZlbh();
			zrkwkc = 获取目标库位上当前库存总数(zl.getZrck(), zl.getZrkw());
			wmsdb.preparedUpdate(
					DB.prepareUpdateStmt(table, new String[] { "zrkw", "zrkwkc",
							"bz" }, "zlbh"),
					new Object[] { zl.getZrkw(), zrkwkc, zl.bz, zl.getZlbh() },
					true);
			czms = "\u4fee\u6539";
			break;
		// These types return right after delegating, so this method logs nothing for them.
		// maintainInstruction writes its own log.
		case 3:
		case 5:
			maintainInstruction(type, new Object[] { zl.getZlbh() }, table,
					"zt", user);
			return;
		}
		ServerUtil.log(wmsdb, table, czms, String.valueOf(zlbh));
	}

	/**
	 * @param ck
	 * @param kw
	 * @return 库位上的库存总数，无记录时为null
	 */
	private String 获取目标库位上当前库存总数(Object ck, Object kw) {
		// ck is not used in the lookup, which matches on the cell number alone.
		Object d = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", kw);
		// Turns the DB.EMPTY sentinel for a missing row into null.
		return d != DB.EMPTY ? (String) d : null;
	}

	/**
	 * 对产品盘点单进行添加、删除，以及最终确认操作。
	 * 
	 * @param user
	 *            操作员
	 * @param type
	 *            操作类别：1添加，3删除，5审核
	 * @param oldID
	 *            删除时包含原单据号，最终确认时包含最终的单据号。
	 * @param nw
	 *            包含单据信息及明细的对象，若无可填写null。
	 * @return 单据编号
	 */
	String maintainCpPdd(Object user, int type, Object oldID, Pdd nw) {
		String tablePdd = "cpPdd";
		String czms = null;
		// For type 1 nw is required. For types 3 and 5 with a non-null nw, the logged and returned
		// number comes from nw and not from oldID.
		String dh = nw != null ? nw.getDh() : oldID.toString();
		switch (type) {
		case 1:
			List sqls = new ArrayList<String>();
			List values = new ArrayList<Object[]>();
			// A blank number is replaced by a new "pdd" serial, which is written back into nw so
			// the header, every detail row and the return value all share it.
			if (dh == null || dh.length() == 0)
				nw.setDh(dh = SerialNumber.getSerialNumber("pdd"));
			sqls.add(DB
					.prepareInsertStmt(
							tablePdd,
							new String[] { "dh", "rq", "ckmc", "bz",
									"\u6258\u76d8\u5373\u65f6\u56de\u5e93", "yhm" }));
			values.add(new Object[] { nw.getDh(), nw.getRq(), nw.getCkdm(),
					nw.getBz(), nw.托盘即时回库, user });
			// Every detail row repeats the header's dh. Each item supplies the remaining columns
			// in the order listed.
			String insertDetail = DB
					.prepareInsertStmt(new StringBuilder(tablePdd)
							.append("Mx").toString(), new String[] { "dh", "jlh",
							"kwbh", "tpbh", "cpbh", "cpmc", "cpgg1", "cpgg2",
							"cpgg3", "jldw", "jzl", "lpxx", "zlzt", "ykcs",
							"gydw", "txm", "cfwzxx", "rksj", "modulecode",
							"assetcode", "producetime" });
			List value = nw.getMx();
			for (int i = 0; i < value.size(); i++) {
				sqls.add(insertDetail);
				PddMx item = (PddMx) value.get(i);
				values.add(new Object[] { nw.getDh(), item.jlh, item.getKwbh(),
						item.tpbh, item.getWzdm(), item.cpmc, item.cpgg1,
						item.cpgg2, item.cpgg3, item.jldw, item.jzl,
						item.getWzbh(), item.getZlzt(), item.getSl(),
						item.gydw, item.txm, item.cfwzxx, item.rksj,
						item.modulecode, item.assetcode, item.producetime });
			}
			wmsdb.preparedUpdate(sqls, values, false);
			czms = "\u589e\u52a0";
			break;
		case 3:
			// Deletes the header row by oldID.
			wmsdb.preparedUpdate(
					DB.prepareDeleteStmt(tablePdd, "dh"),
					new Object[] { oldID }, true);
			czms = "\u5220\u9664";
			break;
		case 5:
			// The procedure gets the operator first and the sheet number second.
			wmsdb.callProcedure("p_finishPdd", new Object[] {
					user, oldID });
			czms = "\u5ba1\u6838";
			break;
		}
		ServerUtil.log(wmsdb, tablePdd, czms, dh);
		return dh;
	}

	/**
	 * 记录盘点盈亏结果。
	 * 
	 * @param dh
	 *            单据号
	 * @param record
	 *            包含单据明细信息的对象
	 */
	void recordPddJg(String dh, PddMx record) {
		// The row is matched on both jlh and dh, so a record number is looked up only within its
		// own sheet.
		String sql = DB.prepareUpdateStmt("cpPddMx", new String[] { "sjsl", "yk",
				"maoz", "piz" }, new String[] { "jlh", "dh" });
		wmsdb.preparedUpdate(sql, new Object[] { record.getSjsl(), record.yk,
				record.getMaoz(), record.getPiz(), record.jlh, dh }, true);

		// Builds the log detail as label, cell, product, optional wzbh, then "=" and the counted
		// quantity, e.g. cell K01, product P9, no wzbh and a count of 12 give the label, "K01",
		// separator, "P9=12".
		StringBuffer info = new StringBuffer();
		info.append("\u5e93\u4f4d").append((Object) record.kwbh);
		info.append('\uff0c').append((Object) record.wzdm);
		if (!ServerUtil.isNull(record.wzbh)) {
			info.append('\uff0c').append((Object) record.wzbh);
		}
		info.append('=');
		info.append(record.getSjsl());
		ServerUtil.log(wmsdb, "cpPddMx", "\u8bb0\u5f55\u76d8\u70b9\u7ed3\u679c", dh, info.toString());
	}

	/**
	 * 维护出入库作业指令。
	 * 
	 * @param type
	 * @param zlbhs
	 * @param table
	 * @param ztField
	 * @param user
	 */
	void maintainInstruction(int type, Object[] zlbhs, String table,
			String ztField, String user) {
		String czms = null;
		// Only the first number is looked up and used in the log. The others in the array are
		// updated without a lookup here.
		Object djbh = zlbhs[0];
		String sql;
		// For transfers the log shows the destination pallet and cell, aliased to tpbh and kwbh so
		// the code below reads one shape.
		if ("cpZkzl".equalsIgnoreCase(table)) {
			sql = "SELECT zrtp tpbh,zrkw kwbh FROM cpzkzl WHERE zlbh=?";
		} else if ("qtzl".equalsIgnoreCase(table)) {
			sql = new StringBuilder("SELECT tpbh,kwbh FROM ").append(table)
					.append(" WHERE zlbh=?").toString();
		} else if ("cprkzl".equalsIgnoreCase(table)) {
			// Cancelling a completed inbound instruction looks the id up by jlh and not by zlbh.
			if (type == 7) {
				sql = new StringBuilder("SELECT tpbh,kwbh FROM ")
						.append(table).append(" WHERE jlh=?").toString();
			} else {
				sql = new StringBuilder("SELECT tpbh,kwbh FROM ")
						.append(table).append(" WHERE zlbh=?").toString();
			}
		} else {
			sql = new StringBuilder("SELECT tpbh,kwbh FROM ").append(table)
					.append(" WHERE zlbh=?").toString();
		}
		// A missing first instruction aborts before any update is made.
		Map zlxx = wmsdb.getSingleRow(sql, djbh);
		if (zlxx == null) {
			throw new RuntimeException(new StringBuilder("\u6307\u4ee4 ").append(djbh)
					.append(" \u4e0d\u518d\u5b58\u5728").toString());
		}

		switch (type) {
		case 3:
			// Each row pairs the instruction number with Instruction.FINISHED for the status key
			// built from ztField plus "!".
			Object[][] paramValues = new Object[zlbhs.length][2];
			for (int i = 0; i < zlbhs.length; i++) {
				paramValues[i][0] = zlbhs[i];
				paramValues[i][1] = Instruction.FINISHED;
			}
			wmsdb.batchUpdate(DB.prepareDeleteStmt(table, new String[] { "zlbh",
					new StringBuilder(String.valueOf(ztField)).append("!").toString() }), paramValues);
			czms = "\u5220\u9664";
			break;
		case 5:
			String czr = user.toString();
			// Transfers and the other listed table finish through one procedure call per id, all
			// under the "TM" lock. Other tables go through a single batch update.
			if (table.equalsIgnoreCase("cpZkzl")
					|| table.equalsIgnoreCase("qtzl")) {
				synchronized ("TM") {
					for (int i = 0; i < zlbhs.length; i++) {
						wmsdb.callProcedure("p_finishInstruction", new Object[] {
								table, zlbhs[i], czr });
					}
				}
			} else { // 可批量操作的
				// Each row sets the status to FINISHED and czr to the user, matched on the number
				// and on the status key built from ztField plus "!".
				synchronized ("TM") {
					paramValues = new Object[zlbhs.length][4];
					for (int i = 0; i < zlbhs.length; i++) {
						paramValues[i][0] = Instruction.FINISHED;
						paramValues[i][1] = user.toString();
						paramValues[i][2] = zlbhs[i];
						paramValues[i][3] = Instruction.FINISHED;
					}
					sql = DB.prepareUpdateStmt(table, new String[] { ztField, "czr" },
							new String[] {
							"zlbh",
							new StringBuilder(String.valueOf(ztField)).append("!").toString() });
					wmsdb.batchUpdate(sql, paramValues);
				}
			}
			czms = "\u6807\u793a\u5b8c\u6210";
			break;
		case 7:
			// Inbound instructions are cancelled through the procedure, once per id. Other tables
			// are set back to READY by a batch update built like the finish update above.
			if ("cprkzl".equalsIgnoreCase(table)) {
				List values = new ArrayList<Object[]>(zlbhs.length);
				for (int i = 0; i < zlbhs.length; i++) {
					values.add(new Object[] { table, zlbhs[i] });
				}
				wmsdb.batchUpdate("{CALL p_cancelFinishInstruction (?,?)}",
						values);
			} else {
				paramValues = new Object[zlbhs.length][4];
				for (int i = 0; i < zlbhs.length; i++) {
					paramValues[i][0] = Instruction.READY;
					paramValues[i][1] = user.toString();
					paramValues[i][2] = zlbhs[i];
					paramValues[i][3] = Instruction.READY;
				}
				sql = DB.prepareUpdateStmt(table, new String[] { ztField, "czr" },
						new String[] {
								"zlbh",
								new StringBuilder(String.valueOf(ztField)).append("!")
								.toString() });
				wmsdb.batchUpdate(sql, paramValues);
			}
			czms = "\u53d6\u6d88\u5b8c\u6210";
			break;
		}
		// The summary names the first instruction's pallet and cell.
		String zy = new StringBuilder("\u6258\u76d8\uff1a")
		.append(zlxx.get("tpbh")).append(" \u5e93\u4f4d\uff1a")
		.append(zlxx.get("kwbh")).toString();
		// With more than one id, the count is appended, e.g. three ids add a total of 3.
		if (zlbhs.length > 1) {
			zy = new StringBuilder(zy).append(" \u5171\u64cd\u4f5c\u6307\u4ee4\u6570\uff1a")
					.append(zlbhs.length).toString();
		}
		ServerUtil.log(wmsdb, table, czms,  (String)djbh, zy); // 记录操作日志
	}

}
