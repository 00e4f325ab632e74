package com.ralvolor.wms.stock.server;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class CkczManager implements OperationInterface, MaintainType, SysConstant {
	private static DB wmsdb;
	private static LogWriter logWriter;

	/**
	 * 为临时移回的浅托盘选择转入浅货位。
	 * @param 参考库位 这个托盘待前往的库位
	 * @param 排除的库位列表 以逗号分隔，需要排除的库位，库位用单引号括起来
	 * @param 永久 true 时只取 sfsd=0 的库位，false 时也取 sfsd=-1 的库位
	 * @return 最多两个候选库位
	 */
	private String[] 获取转入浅货位(String 参考库位, String 排除的库位列表, boolean 永久) {
		// A candidate must be empty, in the same hdh, xnkw and ckmc as the reference, and neither
		// the reference nor its wckw. It needs weight and height limits at least the reference's.
		// Its inner position must not be locked, and its wckw, if any, must be unlocked and empty.
		String sql = new StringBuilder("SELECT TOP 2 x.kwbh FROM kwjbxx x LEFT JOIN(SELECT kwbh,MAX(ISNULL(cpbh+'.'+lpxx, cpbh+'.'))wz,MAX(cpbh)cp FROM cpkcxx GROUP BY kwbh)a ON x.nckw=a.kwbh\r\n")//
				.append(",kwjbxx r LEFT JOIN (SELECT kwbh,MAX(ISNULL(cpbh+'.'+lpxx, cpbh+'.'))wz,MAX(cpbh)cp FROM cpkcxx GROUP BY kwbh)b ON r.kwbh=b.kwbh\r\n")//
				.append("WHERE x.sfsd IN(").append(永久 ? "0" : "0,-1")
				.append(") AND x.托盘个数=0 AND x.zsl=0")//
				.append("\r\n AND r.kwbh=? AND x.hdh=r.hdh AND x.xnkw=r.xnkw AND x.ckmc=r.ckmc AND x.kwbh NOT IN(r.kwbh,r.wckw)")//
				.append("\r\n AND ISNULL(x.kfwpzl,0)>=ISNULL(r.kfwpzl,0) AND ISNULL(x.kfwpgd,0)>=ISNULL(r.kfwpgd,0)")//
				.append("\r\n AND NOT EXISTS(SELECT 2 FROM kwjbxx k WHERE k.kwbh=x.nckw AND (k.sfsd>0))")//
				.append("\r\n AND NOT EXISTS(SELECT 2 FROM kwjbxx w WHERE w.kwbh=x.wckw AND (w.sfsd != 0 OR w.zsl>0))")//
				.toString();
		// The list is pasted into the SQL as written, so each position must already be quoted. A
		// null or empty list adds no filter.
		if (!ServerUtil.isNull(排除的库位列表)) {
			sql += "\r\n AND x.kwbh NOT IN(" + 排除的库位列表 + ")";
		}

		sql += "\r\nORDER BY CASE WHEN x.nckw IS NULL THEN 0 ELSE 1 END";//非内侧位优先
		// wz joins product and lot, so the same product and lot ranks 0, the same product only
		// ranks 1, and anything else ranks 2.
		sql += "\r\n, CASE a.wz WHEN b.wz THEN 0 ELSE (CASE a.cp WHEN b.cp THEN 1 ELSE 2 END) END";// 产品相同,优先在一起
		sql += "\r\n ,CASE WHEN (x.qysx IS NULL OR x.qysx=r.qysx) THEN 0 ELSE 1 END";
		// Distance is a product rather than a sum: 2 columns and 1 layer apart gives
		// (2+1)*(1+1)=6, and the same column and layer gives 1.
		sql += "\r\n ,(ABS(CAST(x.lie AS INT)-CAST(r.lie AS INT))+1)*(ABS(x.ceng-r.ceng)+1)";// 与参考库位距离近的优先
		List<String> kwbh = wmsdb.getSingleVDataException(sql, 参考库位);
		// Nothing found gives an empty array, never null, and the query is logged.
		if (kwbh.size() == 0) {
			debug("获取 " + 参考库位 + " 的临时转入浅货位 " + kwbh + " 语句：" + sql);
		}
		return kwbh.toArray(new String[kwbh.size()]);
	}

	/**
	 * 获得堆垛机当前可执行的任务
	 * @param 堆垛机 堆垛机编号
	 * @param 非这些出库口 不查询这些出库口的任务
	 * @param 排除特定指令号 以逗号分隔，不查询这些指令号的任务
	 * @param 要排除的库位 以逗号分隔，库位用单引号括起来，查询的任务中，起点库位不在这些库位之中
	 * @return 可执行的任务，没有时为 null
	 */
	private Instruction 获取可执行的任务(String 堆垛机, Object[] 非这些出库口, String 排除特定指令号, String 要排除的库位) {
		StringBuffer sql = new StringBuffer("SELECT zlbh,ckkw,tpbh,优先级,出库口,wckw FROM v_待执行出库作业指令 WHERE 堆垛机=?");
		if (排除特定指令号 != null && 排除特定指令号.length() > 0) {
			sql.append(" AND zlbh NOT IN(").append(排除特定指令号).append(')');
		}
		if (要排除的库位 != null && 要排除的库位.length() > 0) {
			sql.append(" AND ckkw NOT IN(").append(要排除的库位).append(')');
		}
		if (非这些出库口 != null && 非这些出库口.length > 0) {
			sql.append(" AND 出库口 NOT IN(");
			for (int i = 0; i < 非这些出库口.length; i++) {
				if (i > 0) {
					sql.append(',');
				}
				sql.append('\'').append(非这些出库口[i]).append('\'');
			}
			sql.append(')');
		}
		sql.append(" ORDER BY 优先级,双伸库位");
		// Only the first row is taken, ordered by 优先级 and then 双伸库位.
		Map<String, String> result = wmsdb.getSingleRow(sql.toString(), 堆垛机);
		Instruction ret = null;
		if (result == null) {
			// Transfer instructions are scanned only when no outbound row exists and the config
			// value is exactly "1".
			if ("1".equals(ServerUtil.getConfig(wmsdb, "自动扫描执行转库指令"))) {//扫描转库指令
				sql.setLength(0);
				sql.append("SELECT zlbh,zckw,zrkw,tpbh,出入库口 FROM v_待执行转库作业指令 WHERE 堆垛机=?");
				if (排除特定指令号 != null && 排除特定指令号.length() > 0) {
					sql.append(" AND zlbh NOT IN(").append(排除特定指令号).append(')');
				}
				// Excluded positions block a transfer at either end.
				if (要排除的库位 != null && 要排除的库位.length() > 0) {
					sql.append(" AND zckw NOT IN(").append(要排除的库位).append(')');
					sql.append(" AND zrkw NOT IN(").append(要排除的库位).append(')');
				}
				sql.append(" ORDER BY 优先级");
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
					String crk = result.get("出入库口");
					if (crk != DB.NULL) {
						ret.setProducer(crk);
					}
					ret.setType("转库");
				}
			}
		} else {
			String 出库库位 = result.get("ckkw");
			String 浅货位 = result.get("wckw");
			String ckk = result.get("出库口");
			String zlbh = result.get("zlbh");
			int 优先级 = Integer.parseInt(result.get("优先级"));

			String sql2 = "SELECT 托盘信息 a,是否拣选 c FROM TF_出入库托盘信息(?, 'ckzl')";
			Map<String, String> zlxx = wmsdb.getSingleRow(sql2, zlbh);
			boolean 拣选出库 = "1".equals(zlxx.get("c"));
			// Only applies when the outbound position has a shallow position in front. With no
			// unfinished pallet task on it, an empty shallow position gives mark 1 (move the
			// outbound pallet there first). An occupied one with a non-zero pallet count gives
			// mark 2 (move the blocking pallet away). Otherwise the plain outbound instruction
			// below is issued.
			if (浅货位 != DB.NULL) {
				sql2 = "SELECT tpbh,CASE WHEN zsl>0 THEN 1 ELSE 0 END 有货,托盘个数 FROM kwjbxx WHERE sfsd=0 AND kwbh=? AND nckw IS NOT NULL AND sfwzzl IS NOT NULL";
				Map<String, String> 浅库位信息 = wmsdb.getSingleRow(sql2, 浅货位);

				if (浅库位信息 != null) {
					int 先转库标记 = 0;
					if (浅库位信息.get("有货").equals("1")) {
						if (!"0".equals(浅库位信息.get("托盘个数"))
								&& !wmsdb.hasAnyData("SELECT 2 FROM V_NOFINISHTP WHERE kwbh=?", 浅货位)) {
							先转库标记 = 2;//有托盘,直接移入新的位置上
						}
					} else if (!wmsdb.hasAnyData("SELECT 2 FROM V_NOFINISHTP WHERE kwbh=?", 浅货位)) {
						先转库标记 = 1;//没货，转入浅货位
					}

					if (先转库标记 == 1) {
						String 备注 = new StringBuilder("深货位托盘出库前将其转入浅货位。出库指令号 ").append(zlbh).toString();

						Object[] params = new Object[] { null, zlbh, 出库库位, 浅货位, "自动程序", 备注 };
						// A string literal is interned, so every synchronized ("TM") block in the
						// JVM shares one monitor, and each procedure call that creates an
						// instruction runs alone.
						synchronized ("TM") {
							wmsdb.callProcedure("p_将深货位出库托盘转入浅货位", params, 0, 4);
						}
						// The new instruction number is read back from params[0] after the
						// procedure call.
						ret = new Instruction(((Integer) params[0]).intValue());
						ret.setCarrier(result.get("tpbh"));
						ret.setFootprint(new String[] { "zt", "cpZkzl" });
						ret.setFrom(new StockCell(出库库位));
						ret.setTo(new StockCell(浅货位));
						ret.setRemark(备注);
						if (ckk != DB.NULL) {
							ret.setProducer(ckk);
						}
						ret.setType("转库");
						ret.priority = 优先级;
						return ret;
					} else if (先转库标记 == 2) {
						String[] 转入库位 = 获取转入浅货位(出库库位, "'" + 浅货位 + "'", true);
						if (转入库位.length > 0) {
							String 备注 = "深货位托盘出库前，浅货位托盘直接转入新库位";
							Object[] params = new Object[] { null, 浅货位, 转入库位[0], "自动程序", zlbh, 备注 };
							synchronized ("TM") {
								wmsdb.callProcedure("p_生成整托盘转库指令", params, 0, 4);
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
							ret.setType("转库");
							// One below the outbound priority, e.g. 5 gives 4.
							ret.priority = 优先级 - 1;
						}
						// When no target slot is found, ret is still null, so no instruction is
						// returned for this crane this round.
						return ret;
					}
				}
			}
			ret = new Instruction(Integer.parseInt(zlbh));
			ret.setCarrier(result.get("tpbh"));
			ret.setFootprint(new String[] { "zt", "ckzl" });
			ret.setFrom(new StockCell(出库库位));
			ret.setRemark(zlxx.get("a"));
			if (ckk != DB.NULL) {
				ret.setProducer(ckk);
			}
			ret.setType(拣选出库 ? "拣选出库" : "整盘出库");
			ret.priority = 优先级;
		}
		return ret;
	}

	/**
	 * Throws RuntimeException when the pallet is bound to a pending instruction. Throws
	 * IllegalArgumentException when a stocked position holds it, and returns normally otherwise.
	 */
	public static void checkPalletUsable(DB db, String palletNo) {
		// 检查托盘是否有待执行的指令
		Map record = db.getSingleRow("SELECT zlh,kw,storeTable FROM v_zyzl WHERE tph=?", palletNo);
		if (record != null) {
			String table = (String) record.get("storeTable");
			if (table.equals("cprkzl")) {
				table = "入库指令";
			} else if (table.equals("qtzl")) {
				table = "空盘入库指令";
			} else if (table.equals("ckzl")) {
				table = "拣选回库指令";
			} else {
				table = "生产码垛记录";
			}
			throw new RuntimeException(palletNo + " 托盘已经绑定到指令 " + record.get("zlh") + "，库位 " + record.get("kw") + " ，记录来自表 " + table);
		}
		record = db.getSingleRow("SELECT kwbh FROM kwjbxx WHERE tpbh=? AND zsl>0", palletNo);
		if (record != null) {
			throw new IllegalArgumentException("系统记录托盘 " + palletNo + " 在库位 " + record.get("kwbh") + " 上");
		}
	}

	/**
	 * 维护转库指令表
	 * @param type 操作类型
	 * @param zl 转库指令主表
	 * @param table 维护的指令表名称
	 */
	void maintainZkzl(int type, Zkzl zl, String table, String user) throws InterruptedException {
		Object zlbh = null;
		String czms = null;
		switch (type) {
			case 1 :
				java.util.Date scsj = new java.util.Date();
				List sqls = new ArrayList();
				List values = new ArrayList();

				String zrkwkc = 获取目标库位上当前库存总数(zl.getZrck(), zl.getZrkw());
				zlbh = ServerUtil.nextInstNo(wmsdb, 1);
				if (logWriter.isInfoLevel()) {
					logWriter.info(Thread.currentThread() + "生成托盘" + zl.getTpbh() + "的转库指令，指令编号 " + zlbh);
				}
				sqls.add(DB.prepareInsertStmt(table, new String[] { "zlbh", "zcck", "zckw", "zrck", "zrkw", "zckwkc", "zrkwkc", "czr", "zctp", "zrtp", "bz", "zlztBgfx", "scsj" }));
				values.add(new Object[] { zlbh, zl.getCkdm(), zl.getKwbh(), zl.getZrck(), zl.getZrkw(), zl.zckwkc, zrkwkc, zl.czr, zl.getTpbh(), zl.getZrtp(), zl.bz, zl.zlztBgfx, scsj });
				//明细
				List zlmx = zl.getMx();
				//拼SQL
				String fieldList = 检查字段列表((String) zlmx.get(0));
				// "a,b,c" gives 3 placeholders after zlbh.
				int nField = new java.util.StringTokenizer(fieldList, ",").countTokens();
				String zlmxInsertStmt = new StringBuffer("INSERT INTO ").append(table).append("Mx").append('(').append("zlbh").append(',').append(fieldList).append(")VALUES(").append(zlbh).append(',').append(DB.createQuestionMarks(nField)).append(')').toString();
				int n = zlmx.size();
				for (int i = 1; i < n; i++) {
					sqls.add(zlmxInsertStmt);
					values.add(((Vector) zlmx.get(i)).toArray());
				}
				System.out.println("sqls:" + sqls);
				wmsdb.preparedUpdate(sqls, values, false);
				czms = "增加";
				break;
			case 2 :
				zlbh = zl.getZlbh();
				zrkwkc = 获取目标库位上当前库存总数(zl.getZrck(), zl.getZrkw());
				//更新移入库位号、移入库位当前库存和备注
				wmsdb.preparedUpdate(DB.prepareUpdateStmt(table, new String[] { "zrkw", "zrkwkc", "bz" }, "zlbh"), new Object[] { zl.getZrkw(), zrkwkc, zl.bz, zl.getZlbh() }, true);
				czms = "修改";
				break;
			case 3 :
			// Delete and the type 5 action are handed to maintainInstruction and return before the
			// log call below.
			case 5 :
				maintainInstruction(type, new Object[] { zl.getZlbh() }, table, "zt", user);
				return;
		}
		// For any type other than 1, 2, 3 or 5, both czms and zlbh are still null here.
		ServerUtil.log(wmsdb, table, czms, String.valueOf(zlbh));
	}

	/**
	 * 检查以逗号分隔的字段名列表，每个字段名只能由字母、数字和下划线组成
	 * @param fieldList 字段名列表
	 * @return 原字段名列表
	 */
	private static String 检查字段列表(String fieldList) {
		// StringTokenizer drops empty tokens, so ",," never reaches the length check; only tokens
		// made of blanks fail it. Non-ASCII letters pass isLetterOrDigit, so Chinese field names
		// are accepted.
		StringTokenizer st = new StringTokenizer(fieldList, ",");
		while (st.hasMoreTokens()) {
			String field = st.nextToken().trim();
			if (field.length() == 0) {
				throw new IllegalArgumentException("字段名无效：" + fieldList);
			}
			for (int i = 0; i < field.length(); i++) {
				char c = field.charAt(i);
				if (!Character.isLetterOrDigit(c) && c != '_') {
					throw new IllegalArgumentException("字段名无效：" + field);
				}
			}
		}
		return fieldList;
	}

	private String 获取目标库位上当前库存总数(Object ck, Object kw) {
		Object d = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", kw);
		// Returns null when the position has no row.
		return d != DB.EMPTY ? (String) d : null;
	}

	/**
	 * 盘点单的维护
	 * @param user 操作人
	 * @param type 类型
	 * @param oldID 旧的单号
	 * @param nw 盘点单
	 */
	String maintainCpPdd(Object user, int type, Object oldID, Pdd nw) {
		String tablePdd = "cpPdd";
		String czms = null;
		// When nw is null, oldID must be non-null.
		String dh = nw != null ? nw.getDh() : oldID.toString();
		switch (type) {
			case 1 : {
				List sqls = new ArrayList();
				List values = new ArrayList();
				// A blank number is replaced by a serial and written back to nw before the header
				// insert reads nw.getDh().
				if (dh == null || dh.length() == 0) {
					nw.setDh(dh = SerialNumber.getSerialNumber("pdd"));
				}
				sqls.add(DB.prepareInsertStmt(tablePdd, new String[] { "dh", "rq", "ckmc", "bz", "托盘即时回库", "yhm" }));
				values.add(new Object[] { nw.getDh(), nw.getRq(), nw.getCkdm(), nw.getBz(), nw.托盘即时回库, user });
				String insertDetail = DB.prepareInsertStmt(tablePdd + "Mx", new String[] { "dh", "jlh", "kwbh", "tpbh", "cpbh", "cpmc", "cpgg1", "cpgg2", "cpgg3", "jldw", "jzl", "lpxx", "zlzt", "ykcs", "gydw", "txm", "cfwzxx", "rksj" });
				//明细
				List value = nw.getMx();
				for (int i = 0; i < value.size(); i++) {
					sqls.add(insertDetail);
					PddMx item = (PddMx) value.get(i);
					values.add(new Object[] { nw.getDh(), item.jlh, item.getKwbh(), item.tpbh, item.getWzdm(), item.cpmc, item.cpgg1, item.cpgg2, item.cpgg3, item.jldw, item.jzl, item.getWzbh(), item.getZlzt(), item.getSl(), item.gydw, item.txm, item.cfwzxx, item.rksj });
				}
				wmsdb.preparedUpdate(sqls, values, false);
				czms = "增加";
				break;
			}

			case 3 :
				wmsdb.preparedUpdate(DB.prepareDeleteStmt(tablePdd, "dh"), new Object[] { oldID }, true);
				czms = "删除";
				break;
			case 5 :
				wmsdb.callProcedure("p_finishPdd", new Object[] { user, oldID });
				czms = "审核";
				break;
		}
		ServerUtil.log(wmsdb, tablePdd, czms, dh);
		return dh;
	}

	void recordPddJg(String dh, PddMx record) {
		// The row is matched on both jlh and dh.
		String sql = DB.prepareUpdateStmt("cpPddMx", new String[] { "sjsl", "yk", "maoz", "piz" }, new String[] { "jlh", "dh" });
		wmsdb.preparedUpdate(sql, new Object[] { record.getSjsl(), record.yk, record.getMaoz(), record.getPiz(), record.jlh, dh }, true);
		StringBuffer info = new StringBuffer();
		info.append("库位").append((Object) record.kwbh);
		info.append('，').append((Object) record.wzdm);
		if (!ServerUtil.isNull(record.wzbh)) {
			info.append('，').append((Object) record.wzbh);
		}
		// The log text reads 库位A1，P1，L1=10, with the lot part left out when it is empty.
		info.append('=');
		info.append(record.getSjsl());
		ServerUtil.log(wmsdb, "cpPddMx", "记录盘点结果", dh, info.toString());
	}

}
