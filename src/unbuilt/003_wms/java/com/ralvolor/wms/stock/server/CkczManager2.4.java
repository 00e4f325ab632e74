/*
 * Picks the next outbound or relocation instruction for a stacker crane, checks that a pallet is
 * free, writes relocation and stock-count documents with their detail rows, and changes
 * instruction status. Every method works through the shared static wmsdb handle. The task lookup
 * reads the pending outbound view first and falls back to the pending relocation view. For a
 * double-deep cell, it may first create a relocation through a stored procedure. maintainZkzl
 * hands delete and finish to maintainInstruction, and each write path ends with a ServerUtil.log
 * entry.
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

public class CkczManager2 implements OperationInterface, MaintainType, SysConstant
{
	/**
	 * Static, so every instance shares the same DB object and logger.
	 */
	private static DB wmsdb;
	private static LogWriter logWriter;

	/**
	 * 获取正在等待执行的命令。
	 * @param excludeOuts 要排除的出库口。
	 * @param 排除的指令编号 要排除的指令编号列表。
	 *
	 * @return 如果没有新的任务，返回null
	 */
	private Instruction 获取可执行的任务(String 堆垛机, Object[] excludeOuts, String 排除的指令编号, String 排除的库位)
	{
		// getSingleRow keeps only one row, so the ORDER BY below decides which pending instruction
		// the crane gets.
		StringBuffer sql = new StringBuffer("SELECT zlbh,ckkw,tpbh,优先级,出库口,wckw FROM v_待执行出库作业指令 WHERE 堆垛机=?");
		// The exclusion strings go into the SQL verbatim, so the caller must pass a ready SQL list
		// such as 12,15 or 'A01','A02'.
		if (排除的指令编号 != null && 排除的指令编号.length() > 0)
			sql.append(" AND zlbh NOT IN(").append(排除的指令编号).append(')');

		if (排除的库位 != null && 排除的库位.length() > 0)
			sql.append(" AND ckkw NOT IN(").append(排除的库位).append(')');

		// Each outlet is wrapped in quotes, so {"C1","C2"} becomes NOT IN('C1','C2').
		if (excludeOuts != null && excludeOuts.length > 0) {
			sql.append(" AND 出库口 NOT IN(");
			for (int i = 0; i < excludeOuts.length; ++i) {
				if (i > 0)
					sql.append(',');
				sql.append('\'').append(excludeOuts[i]).append('\'');
			}
			sql.append(')');
		}
		// The lowest 优先级 wins, and ties are broken by the 双伸库位 column.
		sql.append(" ORDER BY 优先级,双伸库位");
		Map<String, String> result = wmsdb.getSingleRow(sql.toString(), 堆垛机);
		Instruction ret = null;
		// With no outbound work, relocation is tried only when the config value "自动扫描执行转库指令" is
		// exactly "1"; otherwise the method returns null.
		if (result == null) {
			if("1".equals(ServerUtil.getConfig(wmsdb, "自动扫描执行转库指令"))){
				sql.setLength(0);
				sql.append("SELECT zlbh,zckw,zrkw,tpbh,出入库口 FROM v_待执行转库作业指令 WHERE 堆垛机=?");
				if (排除的指令编号 != null && 排除的指令编号.length() > 0)
					sql.append(" AND zlbh NOT IN(").append(排除的指令编号).append(')');

				// Excluded cells are tested against both the source and the target cell, so a
				// relocation never touches a cell that is already in use.
				if (排除的库位 != null && 排除的库位.length() > 0) {
					sql.append(" AND zckw NOT IN(").append(排除的库位).append(')');
					sql.append(" AND zrkw NOT IN(").append(排除的库位).append(')');
				}

				sql.append(" ORDER BY 优先级");
				result = wmsdb.getSingleRow(sql.toString(), 堆垛机);
				if (result != null){
					String zlbh = result.get("zlbh");
					ret = new Instruction(Integer.parseInt(zlbh));
					ret.setCarrier(result.get("tpbh"));
					ret.setFootprint(new String[]{"zt","cpzkzl"});

					String zckw = result.get("zckw");
					String zrkw = result.get("zrkw");
					ret.setFrom(new StockCell(zckw));
					ret.setTo(new StockCell(zrkw));

					String crk = result.get("出入库口");
					// This is a reference comparison with the DB.NULL sentinel, so the producer is
					// set only when the view returned an outlet.
					if (crk != DB.NULL)
						ret.setProducer(crk);

					ret.setType("转库");
				}
			}
		}
		else {
			String 出库库位 = result.get("ckkw");
			String 浅货位 = result.get("wckw");
			String ckk = result.get("出库口");
			String zlbh = result.get("zlbh");
			int 优先级 = Integer.parseInt(result.get("优先级"));

			// Column a is used later as the remark of a plain outbound instruction, and c equal to
			// "1" makes it a pick outbound.
			String lookupSql = "SELECT 托盘信息 a,是否拣选 c FROM TF_出入库托盘信息(?, 'ckzl')";
			Map<String, String> zlxx =  wmsdb.getSingleRow(lookupSql, zlbh);
			boolean 拣选出库 = "1".equals(zlxx.get("c"));
			// A non-null wckw means the outbound cell has a shallow cell in front of it that may
			// block the pallet.
			if (浅货位 != DB.NULL) {
				// A row comes back only when the shallow cell is unlocked (sfsd=0) and both nckw
				// and sfwzzl are set; otherwise the plain outbound below is used.
				lookupSql = "SELECT tpbh,CASE WHEN zsl>0 THEN 1 ELSE 0 END 有货,托盘个数 FROM kwjbxx"
						+ " WHERE sfsd=0 AND kwbh=? AND nckw IS NOT NULL AND sfwzzl IS NOT NULL";

				Map<String, String> 浅库位信息 = wmsdb.getSingleRow(lookupSql, 浅货位);
				if (浅库位信息 != null) {
					// The value 1 means the shallow cell is empty and idle, so the deep pallet is
					// moved into it. The value 2 means it holds pallets and is idle, so its pallet
					// is moved elsewhere first. The value 0, for example when the shallow cell has
					// an unfinished instruction, falls through to the plain outbound.
					int 先转库标记 = 0;
					if (浅库位信息.get("有货").equals("1")) {
						if (!"0".equals(浅库位信息.get("托盘个数")) &&
								!wmsdb.hasAnyData("SELECT 2 FROM v_未完成指令 WHERE kwbh=?",浅货位))
							先转库标记 = 2;
					} else {
						if (!wmsdb.hasAnyData("SELECT 2 FROM v_未完成指令 WHERE kwbh=?",浅货位)) {
							先转库标记 = 1;
						}
					}

					if (先转库标记 == 1) {
						String 备注 = new StringBuilder("深货位托盘出库前将其转入浅货位。出库指令号 ").append(zlbh).toString();
						// params[0] starts as null and is read back as an Integer after the call,
						// so the procedure fills in the new instruction number.
						Object[] params = new Object[]{null, zlbh, 出库库位, 浅货位, "自动程序", 备注};
						// A string literal is interned, so every synchronized ("TM") block in this
						// class locks the same object, and instruction creation runs one at a
						// time.
						synchronized ("TM") {
							wmsdb.callProcedure("p_将深货位出库托盘转入浅货位", params, 0, 4);
						}

						ret = new Instruction(((Integer) params[0]).intValue());
						ret.setCarrier(result.get("tpbh"));
						ret.setFootprint(new String[]{"zt","cpZkzl"});
						ret.setFrom(new StockCell(出库库位));
						ret.setTo(new StockCell(浅货位));
						ret.setRemark(备注);

						if (ckk != DB.NULL)
							ret.setProducer(ckk);
						ret.setType("转库");
						// The relocation keeps the outbound priority, because it only serves that
						// outbound.
						ret.priority = 优先级;
						return ret;
					} else if (先转库标记 == 2) {
						// The shallow cell is passed in quotes as the exclusion list, so it cannot
						// be chosen as its own target.
						String [] 转入库位 = 获取转入浅货位(出库库位, new StringBuilder("'").append(浅货位).append("'").toString(), true);
						// If no target cell is found, ret stays null, and the crane gets no task
						// this round even though outbound work exists.
						if (转入库位.length > 0){
							String 备注 = "深货位托盘出库前，浅货位托盘直接转入新库位";
							Object[] params = new Object[]{null, 浅货位, 转入库位[0], "自动程序", zlbh, 备注};
							synchronized ("TM") {
								wmsdb.callProcedure("p_生成整托盘转库指令", params, 0, 4);
							}

							ret = new Instruction(((Integer) params[0]).intValue());
							ret.setCarrier(浅库位信息.get("tpbh"));
							ret.setFootprint(new String[]{"zt","cpZkzl"});
							ret.setFrom(new StockCell(浅货位));
							ret.setTo(new StockCell(转入库位[0]));
							ret.setRemark(备注);

							if (ckk != DB.NULL)
								ret.setProducer(ckk);
							ret.setType("转库");
							// Ascending priority runs first, so 优先级 - 1 puts this move ahead of
							// the outbound it clears. For example, 5 becomes 4.
							ret.priority = 优先级 - 1;
						}
						return ret;
					}
				}
			}

			// This is the plain outbound instruction. It is reached when no shallow cell blocks
			// the pallet or no relocation is needed.
			ret = new Instruction(Integer.parseInt(zlbh));
			ret.setCarrier(result.get("tpbh"));
			ret.setFootprint(new String[]{"zt","ckzl"});
			ret.setFrom(new StockCell(出库库位));
			ret.setRemark(zlxx.get("a"));
			if (ckk != DB.NULL)
				ret.setProducer(ckk);
			ret.setType(拣选出库 ? "拣选出库" : "整盘出库");
			ret.priority = 优先级;
		}
		return ret;
	}

	/**
	 * 确保托盘没有绑定到任何库位或者作业指令。
	 *
	 * @throws RuntimeException 如果有问题，抛出此异常
	 */
	public static void checkPalletUsable(DB db, String tpbh) {
		// First check: the pallet is still bound to a pending instruction or record. storeTable is
		// turned into a readable label, and any other value is labelled 生产码垛记录.
		Map record = db.getSingleRow("SELECT zlh,kw,storeTable FROM v_zyzl WHERE tph=?", tpbh);
		if (record != null) {
			String table = (String)record.get("storeTable");
			if (table.equals("cprkzl"))
				table = "入库指令";
			else if (table.equals("qtzl"))
				table = "空盘入库指令";
			else if (table.equals("ckzl"))
				table = "拣选回库指令";
			else
				table = "生产码垛记录";

			throw new RuntimeException(new StringBuilder().append(tpbh).append(" 托盘已经绑定到指令 ").append(record.get("zlh"))
					.append("，库位 ").append(record.get("kw")).append(" ，记录来自表 ").append(table).toString());
		}

		// Second check: the pallet still sits on a cell with stock. This uses a different
		// unchecked exception type from the first check.
		record = db.getSingleRow("SELECT kwbh FROM kwjbxx WHERE tpbh=? AND zsl>0", tpbh);
		if (record != null)
			throw new IllegalArgumentException(new StringBuilder().append("系统记录托盘 ").append(tpbh).append(" 在库位 ").append(record.get("kwbh")).append(" 上").toString());
	}

	/**
	 * type 1 adds, 2 modifies, and 3 or 5 are handed to maintainInstruction. Any other type skips
	 * the switch and still logs, with a null description and the number "null".
	 */
	void maintainZkzl(int type, Zkzl zl, String table, String user) throws InterruptedException {
		Object zlbh = null;
		String czms = null;
		switch (type) {
		case 1:
			Date scsj = new Date();
			// The finish call sits in finally, so it pairs with prepare even when prepare throws.
			try {
				String today = new SimpleDateFormat("yyyy-MM-dd").format(scsj);
				CpbbManager.prepareCheckInventoryVoucher(wmsdb, zl.getZrck(), today);
			}
			finally {
				CpbbManager.finishCheckInventoryVoucher(zl.getZrck());
			}

			List<String> sqls = new ArrayList<>();
			List<Object[]> values = new ArrayList<>();
			String zrkwkc = 获取目标库位上当前库存总数(zl.getZrck(), zl.getZrkw());
			// The new number is taken before any insert, because it is the key for both the header
			// row and the detail rows.
			zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			if (logWriter.isInfoLevel())
				logWriter.info(new StringBuilder().append(Thread.currentThread()).append("生成托盘").append(zl.getTpbh())
						.append("的转库指令，指令编号 ").append(zlbh).toString());
			sqls.add(DB.prepareInsertStmt(table, new String[]{"zlbh","zcck","zckw","zrck","zrkw","zckwkc","zrkwkc","czr","zctp","zrtp","bz","zlztBgfx","scsj"}));
			values.add(new Object[]{zlbh, zl.getCkdm(), zl.getKwbh(), zl.getZrck(), zl.getZrkw(), zl.zckwkc, zrkwkc, zl.czr, zl.getTpbh(), zl.getZrtp(), zl.bz,
					zl.zlztBgfx,
					scsj});
			// 第一个元素是字段列表，其余是各行明细的值
			List zlmx = zl.getMx();
			String fieldList = (String)zlmx.get(0);
			StringTokenizer fieldTokens = new StringTokenizer(fieldList, ",");
			// nField fixes how many placeholders the detail INSERT gets, so every detail Vector
			// must hold exactly that many values in field order.
			int nField = fieldTokens.countTokens();
			StringBuilder columnList = new StringBuilder();
			while (fieldTokens.hasMoreTokens()) {
				if (columnList.length() > 0)
					columnList.append(',');
				columnList.append(quoteIdentifier(fieldTokens.nextToken()));
			}
			// The number is written as a literal. With table cpZkzl and fields "a,b", this gives
			// INSERT INTO [cpZkzlMx](zlbh,[a],[b])VALUES(123, followed by two placeholders.
			String sql = new StringBuffer("INSERT INTO ")
								.append(quoteIdentifier(table + "Mx"))
								.append('(')
								.append("zlbh")
								.append(',')
								.append(columnList)
								.append(")VALUES(")
								.append(zlbh)
								.append(',')
								.append(DB.createQuestionMarks(nField))
								.append(')')
								.toString();
			int n = zlmx.size();
			// The loop starts at 1 to skip the field-list header in element 0.
			for (int i = 1; i < n; ++i) {
				sqls.add(sql);
				values.add(((Vector) zlmx.get(i)).toArray());
			}
			System.out.println(new StringBuilder("sqls:").append(sqls).toString());
			// The header and all detail statements are sent as one list in a single call.
			wmsdb.preparedUpdate(sqls, values, false);
			czms = "增加";
			break;
		case 2:
			zlbh = zl.getZlbh();
			// The target cell's stock is read again, because the target cell may have changed.
			zrkwkc = 获取目标库位上当前库存总数(zl.getZrck(), zl.getZrkw());
			wmsdb.preparedUpdate(DB.prepareUpdateStmt(table, new String[]{"zrkw","zrkwkc","bz"},"zlbh")
			                ,new Object[]{zl.getZrkw(),zrkwkc,zl.bz,zl.getZlbh()},true);
			czms = "修改";
			break;
		case 3:
		case 5:
			maintainInstruction(type, new Object[]{zl.getZlbh()}, table, "zt", user);
			return;
		}
		ServerUtil.log(wmsdb, table, czms, String.valueOf(zlbh));
	}

	private static String quoteIdentifier(String name) {
		// Brackets quote the name after trimming, and any ] is doubled, so "a]b" becomes [a]]b].
		return new StringBuilder().append('[').append(name.trim().replace("]", "]]")).append(']').toString();
	}

	private String 获取目标库位上当前库存总数(Object ck, Object kw)  {
		Object zsl = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", kw);
		// The DB.EMPTY sentinel means no row for that cell, which gives null.
		return zsl != DB.EMPTY ? (String)zsl : null;
	}

	/**
	 * maint 1 inserts, 3 deletes and 5 audits through p_finishPdd. For 3 and 5, nw may be null, so
	 * oldID must be non-null. The returned number is dh.
	 */
	String maintainCpPdd(Object user, int maint, Object oldID, Pdd nw) {
		String tablePdd = "cpPdd";
		String czms = null;
		String dh = nw != null ? nw.getDh() : oldID.toString();
		switch (maint) {
		case 1:
			List<String> sqls = new ArrayList<>();
			List<Object[]> values = new ArrayList<>();
			// A blank number is replaced by a "pdd" serial and written back into nw, so the header
			// and the details share it.
			if (dh == null || dh.length() == 0) {
				nw.setDh(dh = SerialNumber.getSerialNumber("pdd"));
			}
			sqls.add(DB.prepareInsertStmt(
					tablePdd,	new String[]{"dh","rq","ckmc","bz", "托盘即时回库", "yhm"}  ));
			values.add(new Object[] { nw.getDh(), nw.getRq(), nw.getCkdm(), nw.getBz(), Boolean.valueOf(nw.托盘即时回库), user});

			String insertDetail = DB.prepareInsertStmt(new StringBuilder(tablePdd).append("Mx").toString(),
					new String[]{"dh","jlh","kwbh","tpbh","cpbh","cpmc","cpgg1","cpgg2","cpgg3","jldw","jzl","lpxx","zlzt","ykcs",
							"gydw","txm","cfwzxx","rksj", "modulecode", "assetcode", "producetime"});
			List value = nw.getMx();
			for (int i = 0; i < value.size(); ++i) {
				sqls.add(insertDetail);
				PddMx item = (PddMx) value.get(i);
				// The order must match insertDetail. getWzdm fills cpbh, getWzbh fills lpxx and
				// getSl fills ykcs.
				values.add(new Object[]{nw.getDh(),item.jlh,item.getKwbh(),item.tpbh,item.getWzdm(),item.cpmc,item.cpgg1,item.cpgg2,item.cpgg3,item.jldw,item.jzl,item.getWzbh(),
						item.getZlzt(), item.getSl(), item.gydw, item.txm, item.cfwzxx, item.rksj, item.modulecode, item.assetcode, item.producetime});
			}
			wmsdb.preparedUpdate(sqls, values, false);
			czms = "增加";
			break;
		case 3:
			wmsdb.preparedUpdate(DB.prepareDeleteStmt(tablePdd, "dh"),new Object[]{oldID},true);
			czms = "删除";
			break;
		case 5:
			wmsdb.callProcedure("p_finishPdd", new Object[]{user, oldID});
			czms = "审核";
			break;
		}
		ServerUtil.log(wmsdb, tablePdd, czms, dh);
		return dh;
	}

	void recordPddJg(String dh, PddMx record){
		// The four result columns are bound first, then the keys jlh and dh, in that order.
		String sql = DB.prepareUpdateStmt("cpPddMx", new String[]{"sjsl","yk","maoz","piz"}, new String[]{"jlh", "dh"});
		wmsdb.preparedUpdate(sql, new Object[]{record.getSjsl(),record.yk,record.getMaoz(),record.getPiz(),
				record.jlh,dh}, true);

		// This builds log text such as 库位A01，P001，L1=5. The wzbh part is left out when it is null.
		StringBuffer info = new StringBuffer();
		info.append("库位").append((Object) record.kwbh);
		info.append('，').append((Object) record.wzdm);
		if (!ServerUtil.isNull(record.wzbh))
			info.append('，').append((Object) record.wzbh);
		info.append('=');
		info.append(record.getSjsl());
		ServerUtil.log(wmsdb, "cpPddMx", "记录盘点结果", dh, info.toString());
	}

	/**
	 * Only the first number is used for the lookup and the log. For cpZkzl the target pallet and
	 * cell are reported, and a cprkzl cancel (7) looks up by jlh.
	 */
	void maintainInstruction(int maint, Object[] zlbhs, String table, String statusColumn, String user) {
		String czms = null;
		Object djbh = zlbhs[0];
		String sql;
		if ("cpZkzl".equalsIgnoreCase(table))
			sql = "SELECT zrtp tpbh,zrkw kwbh FROM cpzkzl WHERE zlbh=?";
		else if ("qtzl".equalsIgnoreCase(table))
			sql = new StringBuilder("SELECT tpbh,kwbh FROM ").append(table).append(" WHERE zlbh=?").toString();
		else if ("cprkzl".equalsIgnoreCase(table)) {
			if (maint == 7)
				sql = new StringBuilder("SELECT tpbh,kwbh FROM ").append(table).append(" WHERE jlh=?").toString();
			else
				sql = new StringBuilder("SELECT tpbh,kwbh FROM ").append(table).append(" WHERE zlbh=?").toString();
		}
		else
			sql = new StringBuilder("SELECT tpbh,kwbh FROM ").append(table).append(" WHERE zlbh=?").toString();

		Map zlxx = wmsdb.getSingleRow(sql, djbh);
		// If the first instruction no longer exists, this throws before any row is changed.
		if (zlxx == null)
			throw new RuntimeException(new StringBuilder("指令 ").append(djbh).append(" 不再存在").toString());
		switch (maint) {
		case 3:
			Object[][] paramValues = new Object[zlbhs.length][2];
			for (int i = 0; i < zlbhs.length; ++i) {
				paramValues[i][0] = zlbhs[i];
				paramValues[i][1] = Instruction.FINISHED;
			}
			// Each row binds the number and Instruction.FINISHED, the latter for the condition on
			// the status column with the ! suffix.
			wmsdb.batchUpdate(DB.prepareDeleteStmt(table, new String[]{"zlbh", statusColumn+"!"}), paramValues);
			czms = "删除";
			break;
		case 5:
			String czr = user.toString();
			// cpZkzl and qtzl finish through p_finishInstruction once per number. Other tables get
			// a batch update of status and czr.
			if (table.equalsIgnoreCase("cpZkzl") || table.equalsIgnoreCase("qtzl")) {
				synchronized ("TM") {
					for (int i = 0; i < zlbhs.length; ++i)
						wmsdb.callProcedure("p_finishInstruction", new Object[]{table, zlbhs[i], czr});
				}
			}
			else {
				synchronized ("TM") {
					// The parameter order is status, czr, zlbh, then the status condition value,
					// matching the columns in the statement below.
					paramValues = new Object[zlbhs.length][4];
					for (int i = 0; i < zlbhs.length; ++i) {
						paramValues[i][0] = Instruction.FINISHED;
						paramValues[i][1] = user.toString();
						paramValues[i][2] = zlbhs[i];
						paramValues[i][3] = Instruction.FINISHED;
					}
					sql = DB.prepareUpdateStmt(table, new String[]{statusColumn, "czr"}, new String[]{"zlbh", statusColumn+"!"});
					wmsdb.batchUpdate(sql, paramValues);
				}
			}
			czms = "标示完成";
			break;
		case 7:
			// cprkzl is reverted through p_cancelFinishInstruction per number. Other tables reset
			// the status to Instruction.READY.
			if ("cprkzl".equalsIgnoreCase(table)) {
				List<Object[]> values = new ArrayList<>(zlbhs.length);
				for (int i = 0; i < zlbhs.length; ++i)
					values.add(new Object[]{table, zlbhs[i]});
				wmsdb.batchUpdate("{CALL p_cancelFinishInstruction (?,?)}", values);
			}
			else {
				Object[][] paramValues2 = new Object[zlbhs.length][4];
				for (int i = 0; i < zlbhs.length; ++i) {
					paramValues2[i][0] = Instruction.READY;
					paramValues2[i][1] = user.toString();
					paramValues2[i][2] = zlbhs[i];
					paramValues2[i][3] = Instruction.READY;
				}
				sql = DB.prepareUpdateStmt(table, new String[]{statusColumn, "czr"}, new String[]{"zlbh", statusColumn+"!"});
				wmsdb.batchUpdate(sql, paramValues2);
			}
			czms = "取消完成";
			break;
		}
		String zy = new StringBuilder("托盘：").append(zlxx.get("tpbh")).append(" 库位：")
					.append(zlxx.get("kwbh")).toString();
		// The instruction count is added only for batch operations.
		if (zlbhs.length > 1)
			zy = new StringBuilder(zy).append(" 共操作指令数：").append(zlbhs.length).toString();
		// djbh is cast to String, so the first number must be passed in as a String.
		ServerUtil.log(wmsdb, table, czms, (String)djbh, zy);
	}
}
