/*
 * Handles equipment requests for empty pallets and put-aways that fail because the target location
 * is already occupied, by running SQL against kwjbxx, v_kctp and the instruction tables qtzl,
 * cprkzl and cpzkzl. Empty-pallet requests either reuse an open qtzl instruction or pick a stocked
 * location and build an Instruction from it. A failed put-away marks the old location as holding a
 * pallet, sets the instruction's zt to 3, picks a new location through getNewKwbh and writes that
 * location back. All methods share the static wmsdb, and getEmptyPalletCkkw also shares the static
 * lane counter hdh.
 */
package com.ralvolor.wms.stock.server;

import com.ralvolor.wms.stock.data.Qtzl;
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

public class CkczManager2 implements OperationInterface, MaintainType, SysConstant {

	/**
	 * Static, so every instance and the static helpers run their queries through the same
	 * connection object.
	 */
	private static DB wmsdb;
	private static LogWriter logWriter;

	/**
	 * Public static lane cursor. getEmptyPalletCkkw increments it and calls checkHdh() before each
	 * lookup, so consecutive calls start from different lanes.
	 */
	public static int hdh = 1;

	/**
	 * 分配空托盘可入库的库位，巷道可多选，用逗号分隔。需要配置SqlStatement 的
	 * 可入空托盘库位的提取语句
	 * 
	 * @param 起始排号
	 *            未给截止排号时，为逗号分隔的排号列表
	 * @param 巷道号筛选
	 *            巷道号，用逗号分隔
	 */
	private static Map 分配空盘入库库位(String deviceID, Object ckdm, String 起始排号,
			String 截止排号, String 巷道号筛选) {
		// The base statement is looked up by ID and used without a null check, so that
		// configuration row must exist.
		String stmt = (String) wmsdb.getSingleField(
				"SELECT SQL_string FROM sys_SQL_statements WHERE ID=?",
				"可入空托盘库位的提取语句");
		// With an end row the filter is a BETWEEN with two placeholders. Without one, the start
		// value is a comma list that is inlined: "3,5" becomes wmspai IN('3','5'). If both are
		// empty, no rows are filtered out.
		String 排筛选 = "1=1";
		if (ServerUtil.isNull(截止排号)) {
			if (ServerUtil.isNull(起始排号)) {
				排筛选 = "1=1";
			} else {
				排筛选 = "wmspai IN('" + 起始排号.replaceAll(",", "','") + "')";
			}
		} else {
			排筛选 = "wmspai BETWEEN ?  AND ?";
		}
		// A '?' in the configured statement is taken to mean it expects ckdm as its first
		// parameter.
		boolean 含参数 = stmt.indexOf('?') >= 0;
		List<Object> 巷道参数 = new ArrayList<Object>();
		if (!ServerUtil.isNull(巷道号筛选)) {
			// The lane values go into 巷道参数 so they can be bound after any ckdm and row-bound
			// arguments, matching where their placeholders sit in the text.
			排筛选 += " AND hdh IN(" + 巷道占位符(巷道号筛选, 巷道参数) + ")";
		}
		String stmt2;
		// The filter is spliced in before the last ORDER BY, so the base statement must already
		// end its WHERE clause there. For example, "...WHERE x=1 ORDER BY ceng" becomes "...WHERE
		// x=1 AND <filter> ORDER BY ceng". The character before ORDER BY moves to the second half,
		// so the spacing is kept.
		int sep = stmt.lastIndexOf("ORDER BY");
		if (sep > 0) {
			stmt2 = stmt.substring(0, sep - 1) + " AND " + 排筛选
					+ stmt.substring(sep - 1);
		} else {
			stmt2 = stmt + " AND " + 排筛选;
		}
		Object[] args;
		// Arguments must follow placeholder order: ckdm, then the start and end rows, and the
		// lanes are appended below.
		if (ServerUtil.isNull(截止排号)) {
			if (含参数) {
				args = new Object[] { ckdm };
			} else {
				args = null;
			}
		} else if (含参数) {
			args = new Object[] { ckdm, 起始排号, 截止排号 };
		} else {
			args = new Object[] { 起始排号, 截止排号 };
		}
		if (!巷道参数.isEmpty()) {
			List<Object> 全部参数 = new ArrayList<Object>();
			if (args != null) {
				for (Object arg : args) {
					全部参数.add(arg);
				}
			}
			全部参数.addAll(巷道参数);
			args = 全部参数.toArray();
		}
		// A default ordering is added only when the configured statement has none of its own.
		if (sep <= 0) {
			stmt2 += " order by  ceng,nckw  asc";
		}

		System.out.println("stmt2:" + stmt2);
		System.out.println("args:" + args);

		return wmsdb.getSingleRow(stmt2, args);
	}

	/** 将逗号分隔的巷道号转为占位符列表，并把各巷道号加入参数 */
	private static String 巷道占位符(String 巷道列表, List<Object> values) {
		// Example: "1, 2,,3" gives "?,?,?" and adds "1", "2", "3" to values. Items that are blank
		// after trimming are skipped.
		StringBuilder sb = new StringBuilder();
		for (String item : 巷道列表.split(",")) {
			String v = item.trim();
			if (v.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append('?');
			values.add(v);
		}
		return sb.toString();
	}

	/**
	 * 监控系统请求生成空托盘出库指令 查qtzl或v_kctp
	 * 
	 * @return Instruction任务对象
	 */
	private Instruction 监控系统请求生成空托盘出库指令(String kwsx, int 空盘数,
			String deviceID, boolean 强制生成新任务) {
		/** 根据库位距离分配空托盘 查库位 begin */
		String orderByClauseForDistance = ServerUtil
				.getSpecifiedStatement(wmsdb, "空盘出库库位排序", null);
		// If no ordering is configured, locations holding the most pallets come first, then those
		// with the lowest lie, ceng and hdh.
		if (ServerUtil.isNull(orderByClauseForDistance)) {
			orderByClauseForDistance = "zsl DESC,lie,ceng,hdh";
		}
		/** 根据库位距离分配空托盘 查库位 end */

		Integer zlbh = null; // 指令编号
		Map<String, String> kwxx = null;
		String czr = "设备" + deviceID;
		// Unless a new task is forced, this first looks for an open (zt 0 or 1) whole-pallet qtzl
		// instruction from the same device. Its location must still hold pallets and be unlocked
		// or locked by that same instruction.
		if (强制生成新任务 == false) {
			String sql = "SELECT a.ckdm,a.zlbh,a.kwbh,a.sl,a.tpbh FROM qtzl a, kwjbxx b\n"
					+ "WHERE a.kwbh=b.kwbh AND b.sfsd IN(a.zlbh,0) AND b.sfwzzl='T'\n"
					+ " AND a.lx=0"
					+ " AND a.czr=? AND a.zt IN(0,1) AND b.托盘个数>0";
			List<Object> params = new ArrayList<Object>();
			params.add(czr);
			if (!ServerUtil.isNull(kwsx)) {
				sql += " AND b.hdh IN(" + 巷道占位符(kwsx, params) + ")";
			}
			// A size above 1 means lane values were added after czr, so the full list must be
			// bound.
			if (params.size() > 1) {
				kwxx = wmsdb.getSingleRow(sql, params.toArray());
			} else {
				kwxx = wmsdb.getSingleRow(sql, czr);
			}
		}

		if (kwxx == null) { // 没有查到固定数目的空盘
			// 查托盘
			String sql = "SELECT ckdm,kwbh,sl,tpbh FROM v_kctp WHERE zsl<=" + 空盘数;
			List<Object> params = new ArrayList<Object>();
			if (!ServerUtil.isNull(kwsx)) {
				sql += " AND hdh IN(" + 巷道占位符(kwsx, params) + ")";
			}
			sql += "\nORDER BY " + orderByClauseForDistance;
			kwxx = wmsdb.getSingleRow(sql, params.isEmpty() ? null : params.toArray());
		} else {
			// Reusing an instruction keeps its number, so no new qtzl row is written below.
			zlbh = new Integer(kwxx.get("zlbh"));
		}

		if (kwxx == null) {
			return null;
		}

		Qtzl qtzl = new Qtzl();
		qtzl.lx = "0"; // 出库整托
		qtzl.ckdm = kwxx.get("ckdm");
		qtzl.kwbh = kwxx.get("kwbh");
		qtzl.sl = kwxx.get("sl");
		qtzl.ykcs = qtzl.sl;
		qtzl.tpbh = kwxx.get("tpbh");

		// A new instruction is created through maintainQtzl, which returns its number. czr must be
		// set on qtzl before that call.
		if (zlbh == null) {
			// maintainQtzl需要设置此项
			qtzl.czr = czr;
			List qtzls = new ArrayList(1);
			qtzls.add(qtzl);
			zlbh = maintainQtzl(1, qtzls);
		}
		Instruction inst = new Instruction(zlbh.intValue());
		inst.setFootprint(new String[] { "zt", "qtzl" });
		inst.setFrom(new StockCell(qtzl.kwbh));
		inst.setCarrier(qtzl.tpbh);
		inst.setType("整盘出库");

		// parseShort throws if sl is null or not a short integer.
		inst.emptySalvers = Short.parseShort(qtzl.sl);
		return inst;
	}

	/**
	 * 满入任务处理
	 * 
	 * @param errorInst
	 * @return 重新分配的库位编号
	 */
	private String 满入任务处理(Instruction errorInst) {
		System.out.println("WCS请求处理满入指令:" + errorInst);
		String[] footPrint = (String[]) errorInst.getFootprint();
		for (int i = 0; i < footPrint.length; i++) {
			System.out.println("处理满入获取getFootprint()方法值" + footPrint[i]);
		}
		// The second footprint entry names the instruction table that this branch dispatches on.
		String table = footPrint[1];
		String 满入库位号 = errorInst.getTo().getKwbh();
		// Marking the old location as holding a pallet also removes it from later searches,
		// because getNewKwbh excludes locations where 托盘个数<>0.
		wmsdb.preparedUpdate("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh=? AND 托盘个数=0",
				满入库位号, false);
		// 数据库状态: 库位序号 有托盘;
		int zlbh = errorInst.getNo(); // 取回指令号
		// Each branch moves the instruction to zt 3, reassigns it, and sets zt back to 1, leaving
		// rows at zt 2 untouched. An unrecognised table returns null after only the kwjbxx update.
		if (table.equals("cprkzl")) {
			wmsdb.preparedUpdate("UPDATE cprkzl SET zt=3 WHERE zlbh=? AND zt<>2"
					, zlbh, true);
			String kwbh = getNewKwbh(errorInst.getNo(), 满入库位号,
					errorInst.getProducer());
			wmsdb.preparedUpdate(
					"UPDATE cprkzl SET kwbh=?,zt=1 WHERE zlbh=? AND zt<>2", new Object[] { kwbh, zlbh }, true);
			return kwbh;
		} else if (table.equals("qtzl")) {
			wmsdb.preparedUpdate("UPDATE qtzl SET zt=3 WHERE zlbh=? AND zt<>2",
					zlbh, true);
			String kwbh = getNewKwbh(errorInst.getNo(), 满入库位号,
					errorInst.getProducer());
			wmsdb.preparedUpdate(
					"UPDATE qtzl SET kwbh=?,zt=1 WHERE zlbh=? AND zt<>2", new Object[] { kwbh, zlbh }, true);
			return kwbh;
		} else if (table.equals("cpzkzl")) {
			wmsdb.preparedUpdate(
					"UPDATE cpzkzl SET zt=3 WHERE zlbh=? AND zt<>2", zlbh,
					true);
			String kwbh = getNewKwbh(errorInst.getNo(), 满入库位号,
					errorInst.getProducer());
			wmsdb.preparedUpdate(
					"UPDATE cpzkzl SET zrkw=?,zt=1 WHERE zlbh=? AND zt<>2", new Object[] { kwbh, zlbh }, true);
			return kwbh;
		}
		return null;
	}

	/** 重新分配满入库位，返回新的库位编号 */
	private String getNewKwbh(Integer zlbh, String 参考库位, String 托盘所在设备ID) {
		// 重新分配库位
		String sql;
		sql = "SELECT ckmc,hdh,kfwpgd FROM kwjbxx WHERE kwbh=?";
		Map<String, String> kwxx = wmsdb.getSingleRow(sql, 参考库位);
		if (kwxx == null) {
			throw new RuntimeException(String.format("不存在的库位 %s", 参考库位));
		}
		String hdh = kwxx.get("hdh");
		sql = "SELECT MIN(pai)a,MAX(pai)b FROM kwjbxx WHERE hdh=?";
		wmsdb.getSingleRow(sql, new Object[] { hdh });

		// Looks for an empty, unlocked LTCK location in the reference lane. It must have lie>1,
		// its lane must not be in a WXZD_SBZTXX 'ddj' row with SBZT 0, and it must not be the
		// reference location. The first query also requires nckw to be null.
		String fetchBinSql1 = "select TOP 1 a.kwbh from kwjbxx a left join kwjbxx b  on a.hdh=? and "
				+ " a.zsl=0 and "
				+ " a.tpbh is null  and a.sfsd=0 AND a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') "
				+ " and a.lie >1 and a.nckw is null "
				+ " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0 or suolx <> 0 or 托盘个数<>0) "
				+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH  "
				+ " from kwjbxx where  sfsd <> 0 and pai not in ('L20','L21') and kwbh is not Null) "
				+ "and a.kwbh not in (?)"
				+ "where a.kwbh = b.kwbh  ";
		String fetchBinSql2 = "select TOP 1 a.kwbh from kwjbxx a left join kwjbxx b  on a.hdh=? and "
				+ " a.zsl=0 and "
				+ " a.tpbh is null  and a.sfsd=0  AND a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') "
				+ " and a.lie >1 and a.wckw is null "
				+ " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0 or suolx <> 0 or 托盘个数<>0) "
				+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH  "
				+ " from kwjbxx where  sfsd <> 0 and pai not in ('L20','L21') and kwbh is not Null) "
				+ "and a.kwbh not in (?)"
				+ "where a.kwbh = b.kwbh  ";

		// The query with wckw null is tried only if the nckw-null query finds nothing. Parameters
		// bind in the order lane first, then the reference location.
		Map<String, String> 可入库库位信息 = wmsdb.getSingleRow(fetchBinSql1.toString(),
				new Object[] { hdh, 参考库位 });
		if (可入库库位信息 == null) {
			可入库库位信息 = wmsdb.getSingleRow(fetchBinSql2.toString(), new Object[] { hdh,
					参考库位 });
		}

		// Neither query matching raises an exception rather than returning a value.
		if (可入库库位信息 == null) {
			// 未能重新分配满入库位
			throw new RuntimeException(String.format("未能重新分配满入库位"));
		}
		logWriter.debug("指令编号" + zlbh + ",库位编号" + 参考库位 + "满入，重新分配库位:"
				+ 可入库库位信息.get("kwbh"));

		return 可入库库位信息.get("kwbh");
	}

	/** 重新分配满入库位，并改写原指令的目的库位，返回新的库位编号 */
	private String getNewKwbh(Integer zlbh, String 参考库位, String 托盘所在设备ID,
			String table) {
		// 重新分配库位
		String sql;
		sql = "SELECT ckmc,hdh,kfwpgd FROM kwjbxx WHERE kwbh=?";
		Map<String, String> kwxx = wmsdb.getSingleRow(sql, 参考库位);
		if (kwxx == null) {
			throw new RuntimeException(String.format("不存在的库位 %s", 参考库位));
		}
		String hdh = kwxx.get("hdh");
		sql = "SELECT MIN(pai)a,MAX(pai)b FROM kwjbxx WHERE hdh=?";
		wmsdb.getSingleRow(sql, new Object[] { hdh });

		String fetchBinSql1 = "select TOP 1 a.kwbh from kwjbxx a left join kwjbxx b  on a.hdh=? and "
				+ " a.zsl=0 and "
				+ " a.tpbh is null  and a.sfsd=0 AND a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') "
				+ " and a.lie >1 and a.nckw is null "
				+ " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0 or suolx <> 0 or 托盘个数<>0) "
				+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH  "
				+ " from kwjbxx where  sfsd <> 0 and pai not in ('L20','L21') and kwbh is not Null) "
				+ "and a.kwbh not in (?)"
				+ "where a.kwbh = b.kwbh  ";
		String fetchBinSql2 = "select TOP 1 a.kwbh from kwjbxx a left join kwjbxx b  on a.hdh=? and "
				+ " a.zsl=0 and "
				+ " a.tpbh is null  and a.sfsd=0  AND a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') "
				+ " and a.lie >1 and a.wckw is null "
				+ " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0 or suolx <> 0 or 托盘个数<>0) "
				+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH  "
				+ " from kwjbxx where  sfsd <> 0 and pai not in ('L20','L21') and kwbh is not Null) "
				+ "and a.kwbh not in (?)"
				+ "where a.kwbh = b.kwbh  ";

		Map<String, String> 可入库库位信息 = wmsdb.getSingleRow(fetchBinSql1.toString(),
				new Object[] { hdh, 参考库位 });
		if (可入库库位信息 == null) {
			可入库库位信息 = wmsdb.getSingleRow(fetchBinSql2.toString(), new Object[] { hdh,
					参考库位 });
		}

		if (可入库库位信息 == null) {
			// 未能重新分配满入库位
			throw new RuntimeException(String.format("未能重新分配满入库位"));
		}
		logWriter.debug("指令编号" + zlbh + ",库位编号" + 参考库位 + "满入，重新分配库位:"
				+ 可入库库位信息.get("kwbh"));
		// 修改原指令目的地库位
		if ("cprkzl".equals(table)) {
			wmsdb.preparedUpdate("UPDATE cprkzl SET kwbh=? WHERE zlbh=?",
					new Object[] { 可入库库位信息.get("kwbh"), zlbh }, false);
		}
		if ("qtzl".equals(table)) {
			wmsdb.preparedUpdate("UPDATE qtzl SET kwbh=? WHERE zlbh=?",
					new Object[] { 可入库库位信息.get("kwbh"), zlbh }, false);
		}
		if ("cpzkzl".equals(table)) {
			wmsdb.preparedUpdate("UPDATE cpzkzl SET zrkw=? WHERE zlbh=?",
					new Object[] { 可入库库位信息.get("kwbh"), zlbh }, false);
		}


		return 可入库库位信息.get("kwbh");
	}

	/**
	 * 放货时浅货位有货任务处理
	 * 
	 * @param errorInst
	 * @return 新的库位编号
	 */
	private String 放货时浅货位有货任务处理(Instruction errorInst) {
		System.out.println("放货时浅货位有货任务处理");
		String[] footPrint = (String[]) errorInst.getFootprint();
		String table = footPrint[1];
		String sbid = null;
		String 满入库位号 = errorInst.getTo().getKwbh();
		wmsdb.preparedUpdate("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh=? AND 托盘个数=0",
				满入库位号, false);
		// 数据库状态: 库位序号 有托盘;
		int zlbh = errorInst.getNo(); // 取回指令号
		// The table name comes straight from the footprint. Numbers at or below 0 skip the state
		// change.
		if (zlbh > 0) {
			wmsdb.preparedUpdate("UPDATE " + table + " SET zt=3 WHERE zlbh=?"
					+ " AND zt<>2", zlbh, false);
		}
		// The four-argument getNewKwbh already rewrote cprkzl's kwbh, so this branch returns with
		// zt still at 3.
		if (table.equals("cprkzl")) {
			System.out.println("放货时浅货位有货任务处理:cprkzl");
			return getNewKwbh(errorInst.getNo(), 满入库位号, sbid, table);
		} else if (table.equals("qtzl")) {
			String kwbh = getNewKwbh(errorInst.getNo(), 满入库位号, sbid, table);
			System.out.println("放货时浅货位有货任务处理:qtzl" + kwbh);
			wmsdb.preparedUpdate(
					"UPDATE qtzl SET kwbh=?,zt=1 WHERE zlbh=? AND zt!=2",
					new Object[] { kwbh, zlbh }, true);
			return kwbh;
		} else if (table.equalsIgnoreCase("cpzkzl")) {
			String kwbh = getNewKwbh(zlbh, 满入库位号, sbid, table);
			// 更新回库表的放货库位
			if (kwbh != DB.EMPTY) {
				wmsdb.preparedUpdate("UPDATE " + table
						+ " SET zrkw=?,zt=1 WHERE zlbh=? AND zt!=2",
						new Object[] { kwbh, zlbh }, true);
				return kwbh;
			}

		} else if (table.equalsIgnoreCase("cpPddMx")
				|| table.equalsIgnoreCase("ckzl")) {
			// This uses the three-argument overload, so the instruction's own location is updated
			// by the batch below instead.
			String 转入库位 = getNewKwbh(zlbh, 满入库位号, sbid);
			System.out.println("放货时浅货位有货任务处理:" + table + 转入库位);
			if (转入库位 != DB.EMPTY) {
				List sqls = new ArrayList(3);
				List values = new ArrayList(3);
				// Voucher number example: table "ckzl" with zlbh 57 gives "ckzl.57".
				String pzbh = table + "." + zlbh; // 凭证编号:
				sqls.add("{call p_生成整托盘转库指令(?,?,?,?,?,?)}"); // 生成整托盘转库指令
				Object[] params = new Object[] { zlbh, 满入库位号, 转入库位, "盘点", pzbh,
						"回库时，浅货位有货，直接换库位",
				};
				values.add(params);
				/** 更新库位号 */
				sqls.add(new StringBuilder("UPDATE ").append(table)
						.append(" SET kwbh=? WHERE zlbh=?") // 更新满入库位的为新的库位
						.toString());
				values.add(new Object[] { 转入库位, zlbh });
				// The transfer instruction is finished as a cpZkzl instruction using the original
				// zlbh.
				sqls.add("{call p_finishInstruction(?,?)}");
				values.add(new Object[] { "cp" + "Zkzl", zlbh }); // 完成指令
				wmsdb.preparedUpdate(sqls, values, true);

				return 转入库位;

			} else {
				throw new IllegalStateException("未找到可转入新库位");
			}
		}
		// Tables not listed return null after zt has been set to 3.
		return null;
	}

	/**
	 * getEmptyPalletCkkw 生成空盘出库任务时，查找托盘所在库位。
	 * 
	 * @param deviceNo
	 * @param tplx
	 *            托盘类型
	 * @return String 出库库位编号
	 */
	public static synchronized String getEmptyPalletCkkw(String deviceNo ,String tplx) {
		// Synchronized on the class, so updates to hdh made here do not interleave with each
		// other.
		String ckkw = "";
		Map<String, String> ckkwxx=null;
		//根据巷道优先顺序查找库位
		String sql1 = "select top 1 a.kwbh  from v_kctp a left join kwjbxx b on b.hdh=? and a.tplx=? and b.hdh NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') and b.ZSL =1  and b.sfsd=0 and b.hdh <> 1 where  a.kwbh=b.kwbh AND b.nckw  is  null  order by b.最近托盘放入时间,b.lie DESC";
		String sql2 = "select top 1 a.kwbh  from v_kctp a left join kwjbxx b on b.hdh=? and a.tplx=? and b.hdh NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') and b.ZSL =1 and b.hdh <> 1 and b.sfsd=0 where  a.kwbh=b.kwbh AND b.wckw  is  null  order by b.最近托盘放入时间,b.lie DESC";
		//依次查6次巷道
		for (int i=0; i<6; i++){
			hdh++;
			checkHdh();
			ckkwxx = wmsdb.getSingleRow(sql1, new Object[] { hdh ,tplx });
			if (ckkwxx == null) {
				ckkwxx = wmsdb.getSingleRow(sql2, new Object[] { hdh ,tplx });
			}
			if (ckkwxx!=null){
				break;
			}
		}

		// If no lane yields a location after six tries, this throws instead of returning the
		// initial "".
		if (ckkwxx == null){
			throw new RuntimeException("未找到可出托盘");
		}
		ckkw = ckkwxx.get("kwbh");
		return ckkw;
	}

}
