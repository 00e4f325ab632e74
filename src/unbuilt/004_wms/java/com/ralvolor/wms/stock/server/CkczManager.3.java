/*
 * Picks the next job for a stacker crane, creates transfer instructions and stock-count sheets,
 * and records count results, all through the shared wmsdb handle. The job picker first looks for a
 * pending outbound instruction; if there is none and the config allows it, it falls back to a
 * pending transfer. When the outbound cell has a linked front cell, it may instead first issue a
 * move of the deep pallet into that front cell, or a move of the front pallet to a free cell found
 * by the front-cell finder. maintainZkzl and maintainCpPdd dispatch on a type code and then write
 * an operation log through ServerUtil.log.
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
	 * Database handle that every instance method queries and updates through; none of the methods
	 * here assign it.
	 */
	private DB wmsdb;
	
	private final LogWriter logWriter;
	/**
	 * Returns at most two candidate cell numbers (TOP 2) for the reference cell. A candidate x
	 * must share hdh, xnkw and ckmc with the reference and be empty (托盘个数=0, zsl=0). It must not
	 * be the reference or its wckw, and its kfwpzl and kfwpgd must be at least the reference's.
	 * Its nckw cell must not have sfsd>0, and its wckw cell must be unlocked and empty. The
	 * exclusion list is spliced into the SQL verbatim. An empty array comes back when nothing
	 * qualifies.
	 */
	private String[] 获取转入浅货位(String 参考库位, String 排除的库位列表/*库位号为单引号包围，逗号分隔*/, boolean 永久) {
		String sql = "SELECT TOP 2 x.kwbh FROM kwjbxx x LEFT JOIN(SELECT kwbh,MAX(ISNULL(cpbh+'.'+lpxx, cpbh+'.'))wz,MAX(cpbh)cp FROM cpkcxx GROUP BY kwbh)a ON x.nckw=a.kwbh\r\n"
				+ ",kwjbxx r LEFT JOIN (SELECT kwbh,MAX(ISNULL(cpbh+'.'+lpxx, cpbh+'.'))wz,MAX(cpbh)cp FROM cpkcxx GROUP BY kwbh)b ON r.kwbh=b.kwbh\r\n" +
				"WHERE x.sfsd IN(" + (永久?"0":"0,-1") + ") AND x.托盘个数=0 AND x.zsl=0";// 非永久时也允许 sfsd=-1 的库位
				
		sql += "\r\n AND r.kwbh=? AND x.hdh=r.hdh AND x.xnkw=r.xnkw AND x.ckmc=r.ckmc AND x.kwbh NOT IN(r.kwbh,r.wckw)";
		sql += "\r\n AND ISNULL(x.kfwpzl,0)>=ISNULL(r.kfwpzl,0) AND ISNULL(x.kfwpgd,0)>=ISNULL(r.kfwpgd,0)"; 
		sql += "\r\n AND NOT EXISTS(SELECT 2 FROM kwjbxx k WHERE k.kwbh=x.nckw AND (k.sfsd>0))";
		sql += "\r\n AND NOT EXISTS(SELECT 2 FROM kwjbxx w WHERE w.kwbh=x.wckw AND (w.sfsd != 0 OR w.zsl>0))";
		if(!ServerUtil.isNull(排除的库位列表)) {
			sql += "\r\n AND x.kwbh NOT IN(" + 排除的库位列表 + ")";
		}
		// 排序：无内侧库位的优先，其次与参考库位品种相同、qysx相同的优先，最后按距离最近
		sql += "\r\nORDER BY CASE WHEN x.nckw IS NULL THEN 0 ELSE 1 END";
		// wz joins cpbh and lpxx per cell. An exact match with the reference ranks 0, the same
		// cpbh only ranks 1, and anything else ranks 2. Because of the LEFT JOIN, an empty cell
		// has a NULL wz, and CASE WHEN equality never matches NULL, so two empty cells rank 2.
		sql += "\r\n, CASE a.wz WHEN b.wz THEN 0 ELSE (CASE a.cp WHEN b.cp THEN 1 ELSE 2 END) END";
		sql += "\r\n ,CASE WHEN (x.qysx IS NULL OR x.qysx=r.qysx) THEN 0 ELSE 1 END";
		// Distance score is (column gap + 1) × (layer gap + 1). For example, lie 5 against 3 on
		// the same ceng gives 3×1=3, while a neighbour on the same layer gives 2×1=2.
		sql += "\r\n ,(ABS(CAST(x.lie AS INT)-CAST(r.lie AS INT))+1)*(ABS(x.ceng-r.ceng)+1)";
		// The single placeholder r.kwbh=? is bound to the reference cell.
		List<String> kwbh = wmsdb.getSingleVDataException(sql, 参考库位);
		if(kwbh.size() == 0) {
			debug("获取 " + 参考库位 + " 的临时转入浅货位 " + kwbh + " 语句：" + sql);
		}
		return kwbh.toArray(new String[kwbh.size()]);
	}

	/**
	 * Returns the next instruction for the crane, or null if there is none. The instruction-number
	 * and cell exclusion strings are spliced verbatim and must already be comma lists. Outlet
	 * values are quoted one by one. Rows are taken by ascending 优先级, then 双伸库位.
	 */
	private Instruction 获取可执行的任务(String 堆垛机, Object[] 非这些出库口, String 排除特定指令号, String 要排除的库位) {
		StringBuffer sql = new StringBuffer("SELECT zlbh,ckkw,tpbh,优先级,出库口,wckw FROM v_待执行出库作业指令 WHERE 堆垛机=?");
		if(排除特定指令号 != null && 排除特定指令号.length() > 0) {
			sql.append(" AND zlbh NOT IN(").append(排除特定指令号).append(')');
		}
		if(要排除的库位 != null && 要排除的库位.length() > 0) {
			sql.append(" AND ckkw NOT IN(").append(要排除的库位).append(')');
		}
		if(非这些出库口 != null && 非这些出库口.length > 0) {
			sql.append(" AND 出库口 NOT IN(");
			for(int i = 0; i < 非这些出库口.length; i++) {
				if(i > 0) {
					sql.append(',');
				}
				sql.append('\'').append(非这些出库口[i]).append('\'');
			}
			sql.append(')');
		}
		sql.append(" ORDER BY 优先级,双伸库位");
		Map<String, String> result = wmsdb.getSingleRow(sql.toString(), 堆垛机);
		Instruction ret = null;
		if(result == null) {
			// 执行无出库任务时执行转库
			if("1".equals(ServerUtil.getConfig(wmsdb, "自动扫描执行转库指令"))) {
				sql.setLength(0);
				sql.append("SELECT zlbh,zckw,zrkw,tpbh,出入库口 FROM v_待执行转库作业指令 WHERE 堆垛机=?");
				if(排除特定指令号 != null && 排除特定指令号.length() > 0) {
					sql.append(" AND zlbh NOT IN(").append(排除特定指令号).append(')');
				}
				if(要排除的库位 != null && 要排除的库位.length() > 0) {
					// 过滤掉已经排除的源库位和目标库位
					sql.append(" AND zckw NOT IN(").append(要排除的库位).append(')');
					// A transfer is skipped if either its source or its target cell is in the
					// exclusion list.
					sql.append(" AND zrkw NOT IN(").append(要排除的库位).append(')');
				}
				sql.append(" ORDER BY 优先级");
				result = wmsdb.getSingleRow(sql.toString(), 堆垛机);
				if(result != null) {
					String zlbh = result.get("zlbh");
					ret = new Instruction(Integer.parseInt(zlbh));
					ret.setCarrier(result.get("tpbh"));
					ret.setFootprint(new String[] {"zt", "cpzkzl"});
					
					String zckw = result.get("zckw");
					String zrkw = result.get("zrkw");
					ret.setFrom(new StockCell(zckw));
					ret.setTo(new StockCell(zrkw));
					String crk = result.get("出入库口");
					if(crk != DB.NULL) {
						ret.setProducer(crk);
					}
					ret.setType("转库");
				}
			}
			return ret;
		}
		String 出库库位 = result.get("ckkw");
		String 浅货位 = result.get("wckw");
		String ckk = result.get("出库口");
		String zlbh = result.get("zlbh");
		int 优先级 = Integer.parseInt(result.get("优先级"));
		// 查询指令的托盘信息及是否拣选出库
		String sql2 = "SELECT 托盘信息 a,是否拣选 c FROM TF_出入库托盘信息(?, 'ckzl')";
		// Column c equal to "1" marks a picking outbound, and column a becomes the remark of a
		// plain outbound instruction.
		Map<String, String> zlxx = wmsdb.getSingleRow(sql2, zlbh);
		boolean 拣选出库 = "1".equals(zlxx.get("c"));
		if(浅货位 != DB.NULL) {
			// The front cell counts only when it is unlocked (sfsd=0), has an nckw and has a
			// non-null sfwzzl. Otherwise the plain outbound below is issued.
			sql2 = "SELECT tpbh,CASE WHEN zsl>0 THEN 1 ELSE 0 END 有货,托盘个数 FROM kwjbxx WHERE sfsd=0 AND kwbh=? AND nckw IS NOT NULL AND sfwzzl IS NOT NULL";
			Map<String, String> 浅库位信息 = wmsdb.getSingleRow(sql2, 浅货位);
			if(浅库位信息 != null) {
				// 有浅货位与深货位关联的托盘存在，处理
				int 先转库标记 = 0;
				if(浅库位信息.get("有货").equals("1")) {
					// 浅货位有货
					if("0".equals(浅库位信息.get("托盘个数"))) {
						// 稀奇古怪的先整成整托出库吧
					} else if(!wmsdb.hasAnyData("SELECT 2 FROM v_未完成指令 WHERE kwbh=?", 浅货位)) {
						// 浅货位托盘没有后续指令
						先转库标记 = 2;
					}
				} else {
					if(!wmsdb.hasAnyData("SELECT 2 FROM v_未完成指令 WHERE kwbh=?", 浅货位)) {
						先转库标记 = 1;
					}
				}
				if(先转库标记 == 1) {
					String 备注 = "深货位托盘出库前将其转入浅货位。出库指令号 " + zlbh;
					Object[] params = {null, zlbh, 出库库位, 浅货位, "自动程序", 备注};
					// String literals are interned, so every block in the JVM that locks on "TM"
					// shares this monitor, and these procedure calls run one at a time.
					synchronized("TM") {
						wmsdb.callProcedure("p_将深货位出库托盘转入浅货位", params, 0, 4);
					}
					// The procedure fills params[0] with the new instruction number, which is read
					// back here as an Integer.
					ret = new Instruction(((Integer)params[0]).intValue());
					ret.setCarrier(result.get("tpbh"));
					ret.setFootprint(new String[] {"zt", "cpZkzl"});
					
					ret.setFrom(new StockCell(出库库位));
					ret.setTo(new StockCell(浅货位));
					ret.setRemark(备注);
					if(ckk != DB.NULL) {
						ret.setProducer(ckk);
					}
					ret.setType("转库");
					// The inserted move keeps the outbound's priority.
					ret.priority = 优先级;
					return ret;
				} else if(先转库标记 == 2) {
					// The current front cell is excluded, and 永久=true limits candidates to sfsd=0.
					// Only the first of the two results is used.
					String[] 转入库位 = 获取转入浅货位(出库库位, "'" + 浅货位 + "'", true);
					if(转入库位.length > 0) {
						String 备注 = "深货位托盘出库前，浅货位托盘直接转入新库位";
						Object[] params = {null, 浅货位, 转入库位[0], "自动程序", zlbh, 备注};
						synchronized("TM") {
							wmsdb.callProcedure("p_生成整托盘转库指令", params, 0, 4);
						}
						ret = new Instruction(((Integer)params[0]).intValue());
						ret.setCarrier(浅库位信息.get("tpbh"));
						ret.setFootprint(new String[] {"zt", "cpZkzl"});
						
						ret.setFrom(new StockCell(浅货位));
						ret.setTo(new StockCell(转入库位[0]));
						ret.setRemark(备注);
						if(ckk != DB.NULL) {
							ret.setProducer(ckk);
						}
						ret.setType("转库");
						// One less than the outbound's value, for example 5 gives 4, so with the
						// ascending 优先级 order this move sorts ahead of it.
						ret.priority = 优先级 - 1;
					}
					// If no free cell is found, ret is still null, so nothing is issued this
					// round.
					return ret;
				}
			}
		}
		
		ret = new Instruction(Integer.parseInt(zlbh));
		ret.setCarrier(result.get("tpbh"));
		ret.setFootprint(new String[] {"zt", "ckzl"});
		ret.setFrom(new StockCell(出库库位));
		ret.setRemark(zlxx.get("a"));
		if(ckk != DB.NULL) {
			ret.setProducer(ckk);
		}
		// For a plain outbound the footprint is ckzl, and the type follows the picking flag.
		ret.setType(拣选出库 ? "拣选出库" : "整盘出库");
		ret.priority = 优先级;
		return ret;
	}

	/**
	 * Throws RuntimeException when v_zyzl binds the pallet to an instruction, naming the source
	 * table; any storeTable not listed maps to the last label. Throws IllegalArgumentException
	 * when a cell records the pallet with zsl>0. Returns normally otherwise.
	 */
	public static void checkPalletUsable(DB db, String palletNo) {
		Map<String, String> record = db.getSingleRow("SELECT zlh,kw,storeTable FROM v_zyzl WHERE tph=?", palletNo);
		if(record != null) {
			String table = record.get("storeTable");
			if(table.equals("cprkzl"))
				table = "入库指令";
			else if(table.equals("qtzl"))
				table = "空盘入库指令";
			else if(table.equals("ckzl"))
				table = "拣选回库指令";
			else
				table = "生产码垛记录";
			throw new RuntimeException(palletNo
					+ " 托盘已经绑定到指令 "
					+ record.get("zlh")
					+ "，库位 " + record.get("kw")
					+ " ，记录来自表 " + table);
		}
		record = db.getSingleRow("SELECT kwbh FROM kwjbxx WHERE tpbh=? AND zsl>0", palletNo);
		if(record != null) {
			throw new IllegalArgumentException("系统记录托盘 " + palletNo + " 在库位 " + record.get("kwbh") + " 上");
		}
	}

	/**
	 * Type 1 inserts the header and its detail rows, and type 2 updates the target cell, its stock
	 * and bz. Types 3 and 5 delegate to maintainInstruction and return before the log call. Any
	 * other type logs with null text and number.
	 */
	void maintainZkzl(int type, Zkzl zl, String table, String user) throws Exception {
		Object zlbh = null;
		String czms = null;
		switch(type) {
		case 1:
			Date scsj = new Date();
			// The finally block makes finishCheckInventoryVoucher run even when the prepare step
			// throws.
			try {
				String today = new SimpleDateFormat("yyyy-MM-dd")
						.format(scsj);
				CpbbManager.prepareCheckInventoryVoucher(wmsdb, zl.getZrck(), today);
			} finally {
				CpbbManager.finishCheckInventoryVoucher(zl.getZrck());
			}
			List sqls = new ArrayList(), values = new ArrayList();
			String zrkwkc = 获取目标库位上当前库存总数(zl.getZrck(), zl.getZrkw());
			zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			if(logWriter.isInfoLevel()) {
				logWriter.info(Thread.currentThread() + "生成托盘" + zl.getTpbh() +"的转库指令，指令编号 " + zlbh);
			}
			sqls.add(DB.prepareInsertStmt(table, new String[] {"zlbh", "zcck", 
					"zckw", "zrck", "zrkw", "zckwkc", "zrkwkc", "czr", "zctp", "zrtp", 
					"bz", "zlztBgfx", "scsj"}));
			values.add(new Object[] {zlbh, zl.getCkdm(), 
					zl.getKwbh(), 
					zl.getZrck(), zl.getZrkw(),
					zl.zckwkc, zrkwkc,
					zl.czr, zl.getTpbh(), zl.getZrtp(),
					zl.bz, zl.zlztBgfx, scsj});
			List zlmx = zl.getMx();
			// Element 0 of the detail list is the comma-separated column list, and elements 1
			// onward are Vector rows in that column order. For example, "cpbh, sl" gives 2 tokens
			// and two question marks, while zlbh is written into the SQL as a literal.
			String fieldList = (String)zlmx.get(0);
			int parameterCount = new StringTokenizer(fieldList, ",").countTokens();
			String sql = new StringBuffer("INSERT INTO ").append(table).append("Mx")
					.append('(').append("zlbh").append(',').append(引用字段列表(fieldList))
					.append(")VALUES(").append(zlbh).append(',')
					.append(DB.createQuestionMarks(parameterCount)).append(')').toString();
			int n = zlmx.size();
			for(int i = 1; i < n; i++) {
				sqls.add(sql);
				values.add(((Vector)zlmx.get(i)).toArray());
			}
			// The header and all detail inserts go in one preparedUpdate call.
			wmsdb.preparedUpdate(sqls, values, false);
			czms = "增加";
			break;
		case 2:
			zlbh = zl.getZlbh();
			zrkwkc = 获取目标库位上当前库存总数(zl.getZrck(), zl.getZrkw());
			wmsdb.preparedUpdate(DB.prepareUpdateStmt(table, new String[] {"zrkw", "zrkwkc", "bz"}, "zlbh"),
					new Object[] {zl.getZrkw(), zrkwkc, zl.bz, zl.getZlbh()},
					true);
			czms = "修改";
			break;
		case 3:
		case 5:
			maintainInstruction(type, new Object[] {zl.getZlbh()}, table, "zt", user);
			return;
		}
		ServerUtil.log(wmsdb, table, czms, String.valueOf(zlbh));
	}
	
	/**
	 * Each trimmed token is wrapped in brackets with "]" doubled, so "a, b]c" becomes
	 * "[a],[b]]c]". An empty list yields an empty string.
	 */
	private static String 引用字段列表(String fieldList) {
		StringBuilder sb = new StringBuilder();
		StringTokenizer st = new StringTokenizer(fieldList, ",");
		while(st.hasMoreTokens()) {
			if(sb.length() > 0) {
				sb.append(',');
			}
			sb.append('[').append(st.nextToken().trim().replace("]", "]]")).append(']');
		}
		return sb.toString();
	}
	
	/**
	 * Only kw filters the query. It returns zsl as a string, or null when the lookup gives
	 * DB.EMPTY.
	 */
	private String 获取目标库位上当前库存总数(Object ck, Object kw) {
		Object d = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", kw);
		return d != DB.EMPTY ? (String)d : null;
	}
	
	/**
	 * dh comes from nw when it is given, otherwise from oldID, and is returned. Type 1 inserts the
	 * sheet and its details, type 3 deletes by dh, and type 5 calls p_finishPdd.
	 */
	String maintainCpPdd(Object user, int type, Object oldID, Pdd nw) {
		String tablePdd = "cpPdd";
		String czms = null;
		String dh = nw != null ? nw.getDh() : oldID.toString();
		switch(type) {
		case 1:
			List sqls = new ArrayList(), values = new ArrayList();
			// A blank sheet number is replaced by a new "pdd" serial, which is written back into
			// nw.
			if(dh == null || dh.length() == 0) {
				nw.setDh(dh = SerialNumber.getSerialNumber("pdd"));
			}
			sqls.add(DB.prepareInsertStmt(tablePdd, new String[] {"dh", "rq", "ckmc",
					"bz", "托盘即时回库", "yhm"}));
			values.add(new Object[] {nw.getDh(), nw.getRq(), nw.getCkdm(),
					nw.getBz(), nw.托盘即时回库, user});
			String insertDetail = DB.prepareInsertStmt(tablePdd+"Mx", new String[]{"dh", "zlbh", "jlh", 
					"kwbh", "tpbh", "cpbh", "cpmc", "cpgg1", "cpgg2", "cpgg3", "jldw", "jzl", 
					"lpxx", "zlzt", "ykcs", "gydw", "txm", "cfwzxx"});
			List value = nw.getMx();
			for(int i = 0; i < value.size(); i++) {
				sqls.add(insertDetail);
				PddMx item = (PddMx)value.get(i);
				// Each detail row draws its own instruction number, so three rows take three
				// numbers.
				Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
				values.add(new Object[]{nw.getDh(), zlbh, item.jlh, 
						item.getKwbh(), item.tpbh, item.getWzdm(), 
						item.cpmc, item.cpgg1, item.cpgg2, item.cpgg3, 
						item.jldw, item.jzl, item.getWzbh(),
						item.getZlzt(), item.getSl(),
						item.gydw, item.txm, item.cfwzxx});
			}
			wmsdb.preparedUpdate(sqls, values, false);
			czms = "增加";
			break;
		case 3:
			wmsdb.preparedUpdate(DB.prepareDeleteStmt(tablePdd, "dh"),
					new Object[] {oldID},
					true);
			czms = "删除";
			break;
		case 5:
			wmsdb.callProcedure("p_finishPdd", new Object[] {user, oldID});
			czms = "审核";
			break;
		}
		ServerUtil.log(wmsdb, tablePdd, czms, dh);
		return dh;
	}
	
	/**
	 * Updates the counted values of one detail row, keyed by jlh and dh, then logs text of the
	 * form 库位<kwbh>，<wzdm>[，<wzbh>]=<sjsl>.
	 */
	void recordPddJg(String dh, PddMx record) {
		String sql = DB.prepareUpdateStmt("cpPddMx", new String[] {"sjsl", "yk", "maoz", "piz"}, 
				new String[] {"jlh", "dh"});
		wmsdb.preparedUpdate(sql, new Object[] {record.getSjsl(), record.yk, record.getMaoz(), record.getPiz(),
				record.jlh, dh}, true);
		StringBuffer info = new StringBuffer();
		info.append("库位").append(record.kwbh);
		info.append('，').append(record.wzdm);
		if(!ServerUtil.isNull(record.wzbh)) {
			info.append('，').append(record.wzbh);
		}
		info.append('=');
		info.append(record.getSjsl());
		ServerUtil.log(wmsdb, "cpPddMx", "记录盘点结果", dh, info.toString());
	}
}
