package com.ralvolor.wms.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stored procedures of the WMS database for the H2 stand-in of SQL Server. schema-wms.sql binds
 * each one with CREATE ALIAS; H2 passes the caller's connection first. A procedure with an OUT
 * parameter returns that value, and the DB layer hands it back as the OUT parameter.
 */
public class H2Procedures
{
	/**
	 * p_instNoCreator(OUT newNo, IN increment): reserves <code>increment</code> instruction numbers.
	 * @return instNo.currentNo after adding the increment (the last reserved number)
	 */
	public static int p_instNoCreator(Connection conn, int increment) throws SQLException
	{
		try(PreparedStatement ps = conn.prepareStatement(
				"SELECT currentNo FROM FINAL TABLE (UPDATE instNo SET currentNo=currentNo+?)"))
		{
			ps.setInt(1, increment);
			try(ResultSet rs = ps.executeQuery())
			{
				if(!rs.next())
					throw new SQLException("instNo has no row");
				return rs.getInt(1);
			}
		}
	}

	/**
	 * TF_report_yjtxb(ckmc): the stock alert table (KclYj, the hourly tip of MainPlatform). One row
	 * per valid product whose stock (cpkcxx rows with zlzt&gt;0, in warehouse ckmc or in all when
	 * null) is below its safety stock aqkc or lowest stock kcxx, or above its highest stock kcsx:
	 * yclx (1, 2, 3), zllb (the kind), cpbh, cpmc, gysjc (its supplier), sdsz (the limit), sjsz
	 * (the stock), ycxx (how far it is off the limit) and wzlb.
	 */
	public static ResultSet TF_report_yjtxb(Connection conn, String ckmc) throws SQLException
	{
		String stock = "(SELECT cpbh cpid,SUM(sl) dqkcl FROM cpkcxx WHERE zlzt>0"
				+ (ckmc != null ? " AND ckmc=?" : "") + " GROUP BY cpbh)";
		String[][] kinds = {{"1", "低于安全库存", "aqkc", "c.aqkc-ISNULL(k.dqkcl,0)"},
				{"2", "高于最高库存", "kcsx", "ISNULL(k.dqkcl,0)-c.kcsx"},
				{"3", "低于最低库存", "kcxx", "c.kcxx-ISNULL(k.dqkcl,0)"}};
		StringBuilder sql = new StringBuilder();
		for(String[] kind : kinds)
		{
			if(sql.length() > 0)
				sql.append(" UNION ALL ");
			sql.append("SELECT ").append(kind[0]).append(" yclx,'").append(kind[1]).append("' zllb,c.cpbh,c.cpmc,")
				.append("(SELECT MIN(g.jianc) FROM 物料供应商关系 r JOIN gysxx g ON g.dm=r.供应商ID WHERE r.物料ID=c.cpbh) gysjc,")
				.append("c.").append(kind[2]).append(" sdsz,ISNULL(k.dqkcl,0) sjsz,").append(kind[3]).append(" ycxx,c.wzlb")
				.append(" FROM cpxx c LEFT JOIN ").append(stock).append(" k ON k.cpid=c.cpbh")
				.append(" WHERE c.sfyx='1' AND c.").append(kind[2]).append(">0 AND ").append(kind[3]).append(">0");
		}
		PreparedStatement ps = conn.prepareStatement(sql.toString());
		if(ckmc != null)
			for(int i = 1; i <= kinds.length; i++)
				ps.setString(i, ckmc);
		return ps.executeQuery();
	}

	// inbound orders and instructions; finishing an instruction of any table moves its stock

	/** The instruction tables whose finishing moves stock (trigger InstructionTrigger on each). */
	private static final java.util.List<String> INSTRUCTION_TABLES = java.util.Arrays.asList("cprkzl", "ckzl", "cpzkzl", "qtzl");

	private static String instructionTable(String table) throws SQLException
	{
		String t = table == null ? "" : table.trim().toLowerCase();
		if(!INSTRUCTION_TABLES.contains(t))
			throw new SQLException("不是指令表: " + table, "45000");
		return t;
	}

	/** p_finishInstruction(table, zlbh): marks the instruction finished (zt=2); its table's trigger moves the stock. */
	public static void p_finishInstruction(Connection conn, String table, String zlbh) throws SQLException
	{
		p_finishInstruction(conn, table, zlbh, null, null, null);
	}

	/** p_finishInstruction(table, zlbh, czr): the same, recording who finished it. */
	public static void p_finishInstruction(Connection conn, String table, String zlbh, String czr) throws SQLException
	{
		p_finishInstruction(conn, table, zlbh, czr, null, null);
	}

	/**
	 * p_finishInstruction(table, zlbh, czr, producer, kwbh): kwbh, when given, is the cell the
	 * pallet really went to (the target cell of a transfer). An instruction already finished stays
	 * as it is.
	 */
	public static void p_finishInstruction(Connection conn, String table, String zlbh, String czr, String producer,
		String kwbh) throws SQLException
	{
		String t = instructionTable(table);
		if(!exists(conn, "SELECT 1 FROM " + t + " WHERE zlbh=?", zlbh))
			throw new SQLException("指令 " + zlbh + " 不存在", "45000");
		String unfinished = " WHERE zlbh=? AND ISNULL(zt,'')<>'2'";
		if(kwbh != null && kwbh.length() > 0)
			update(conn, "UPDATE " + t + " SET " + ("cpzkzl".equals(t) ? "zrkw" : "kwbh") + "=?" + unfinished, kwbh, zlbh);
		if(czr != null && czr.length() > 0)
			update(conn, "UPDATE " + t + " SET czr=?" + unfinished, czr, zlbh);
		update(conn, "UPDATE " + t + " SET zt='2'" + unfinished, zlbh);
	}

	/**
	 * p_cancelFinishInstruction(table, key): sets a finished instruction back to ready (zt=0); its
	 * table's trigger moves the stock back. The key is the record number jlh on cprkzl and the
	 * instruction number zlbh elsewhere. An inbound instruction whose goods have left the cell is
	 * refused.
	 */
	public static void p_cancelFinishInstruction(Connection conn, String table, String key) throws SQLException
	{
		String t = instructionTable(table);
		String where = " WHERE " + ("cprkzl".equals(t) ? "jlh" : "zlbh") + "=? AND zt='2'";
		if(!exists(conn, "SELECT 1 FROM " + t + where, key))
			throw new SQLException("指令 " + key + " 尚未完成，不能取消完成", "45000");
		if("cprkzl".equals(t))
		{
			for(java.util.Map<String, Object> z : rows(conn, "SELECT * FROM cprkzl" + where, key))
			{
				java.math.BigDecimal sl = dec(z.get("sl"));
				if(sl.compareTo(stockOf(conn, z, z.get("kwbh"), true)) > 0)
					throw new SQLException("库位 " + z.get("kwbh") + " 中物资 " + z.get("cpbh") + " 已出库或移走，不能取消完成", "45000");
			}
		}
		update(conn, "UPDATE " + t + " SET zt='0'" + where, key);
	}

	/** p_finishRkd(ysdh, 1 check | -1 uncheck): checks (zt=1) or unchecks (zt=0) an inbound order. */
	public static void p_finishRkd(Connection conn, String ysdh, int flag) throws SQLException
	{
		Object zt = field(conn, "SELECT ISNULL(zt,'0') FROM cprkd WHERE ysdh=?", ysdh);
		if(zt == null)
			throw new SQLException("入库单 " + ysdh + " 不存在", "45000");
		if(flag > 0)
		{
			if(!"0".equals(zt))
				throw new SQLException("入库单 " + ysdh + " 已审核", "45000");
			update(conn, "UPDATE cprkd SET zt='1',djzt='1',shsj=GETDATE() WHERE ysdh=?", ysdh);
		}
		else
		{
			if(!"1".equals(zt))
				throw new SQLException("入库单 " + ysdh + ("0".equals(zt) ? " 尚未审核" : " 已记账") + "，不能取消审核", "45000");
			if(exists(conn, "SELECT 1 FROM dual d,cprkd r WHERE d.封账标记=1 AND r.ysdh=? AND r.shsj<=d.封账日期", ysdh))
				throw new SQLException("入库单 " + ysdh + " 所在期间已封账，不能取消审核", "45000");
			update(conn, "UPDATE cprkd SET zt='0',djzt='0',shsj=NULL WHERE ysdh=?", ysdh);
		}
	}

	/** p_deleteCprkd(ysdh): deletes an unchecked inbound order without instructions, with its lines and board barcodes. */
	public static void p_deleteCprkd(Connection conn, String ysdh) throws SQLException
	{
		Object zt = field(conn, "SELECT ISNULL(zt,'0') FROM cprkd WHERE ysdh=?", ysdh);
		if(zt == null)
			throw new SQLException("入库单 " + ysdh + " 不存在", "45000");
		if(!"0".equals(zt))
			throw new SQLException("入库单 " + ysdh + " 已审核，不能删除", "45000");
		if(exists(conn, "SELECT 1 FROM cprkzl WHERE pzbh=?", ysdh))
			throw new SQLException("入库单 " + ysdh + " 已安排入库指令，请先删除指令", "45000");
		update(conn, "DELETE FROM crkdjwltm WHERE djh=?", ysdh);
		update(conn, "DELETE FROM cprkdmx WHERE ysdh=?", ysdh);
		update(conn, "DELETE FROM cprkd WHERE ysdh=?", ysdh);
	}

	/**
	 * p_cprk_ckap(pzbh, mxbh, jlh): arranges line mxbh of unchecked order pzbh into the cell and
	 * pallet of stock record jlh, as one inbound instruction of the unarranged quantity, at most
	 * what outbound instructions leave free of that record (the 可出数 the chooser shows).
	 */
	public static void p_cprk_ckap(Connection conn, String pzbh, String mxbh, String jlh) throws SQLException
	{
		if(!exists(conn, "SELECT 1 FROM cprkd WHERE ysdh=? AND zt='0'", pzbh))
			throw new SQLException("只有单据处于未审核状态下时才能安排库位", "45000");
		java.util.List<java.util.Map<String, Object>> mx = rows(conn,
			"SELECT m.*,v.wapsl FROM cprkdmx m JOIN cpRkdMx_v v ON v.mxbh=m.mxbh WHERE m.mxbh=? AND m.ysdh=?", mxbh, pzbh);
		if(mx.isEmpty())
			throw new SQLException("入库明细 " + mxbh + " 不存在", "45000");
		java.util.List<java.util.Map<String, Object>> kc = rows(conn,
			"SELECT k.*,w.zsl FROM cpkcxx k JOIN kwjbxx w ON w.kwbh=k.kwbh AND w.ckmc=k.ckmc WHERE k.jlh=?", jlh);
		if(kc.isEmpty())
			throw new SQLException("库存记录 " + jlh + " 不存在", "45000");
		java.util.Map<String, Object> m = mx.get(0), k = kc.get(0);
		java.math.BigDecimal sl = dec(m.get("wapsl")).min(freeSl(conn, dec(k.get("sl")), k.get("kwbh"), k.get("cpbh"), k.get("lpxx"), k.get("tpbh")));
		if(dec(m.get("wapsl")).signum() <= 0)
			throw new SQLException("入库明细 " + mxbh + " 已没有未安排的数量", "45000");
		if(sl.signum() <= 0)
			throw new SQLException("库位 " + k.get("kwbh") + " 的库存记录 " + jlh + " 已没有可出数量", "45000");
		update(conn, "INSERT INTO cprkzl(jlh,zlbh,ckmc,kwbh,tpbh,ykcs,sl,pzbh,mxbh,cpbh,lpxx,zlzt,txm,orderno,buildno,floorno,"
			+ "color,scsj,zt,qczt) SELECT ISNULL(MAX(jlh),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,GETDATE(),'0','0' FROM cprkzl",
			p_instNoCreator(conn, 1), k.get("ckmc"), k.get("kwbh"), k.get("tpbh"), k.get("zsl"), sl, pzbh, mxbh,
			m.get("cpbh"), m.get("lpxx"), m.get("zlzt"), m.get("txm"), m.get("orderno"), m.get("buildno"),
			m.get("floorno"), m.get("color"));
	}

	/** TF_待入库产品各巷道库位分配数(cpbh): per aisle (hdh), how many cells unfinished inbound instructions of the product hold (kws). */
	public static ResultSet TF_待入库产品各巷道库位分配数(Connection conn, String cpbh) throws SQLException
	{
		PreparedStatement ps = conn.prepareStatement("SELECT w.hdh,COUNT(DISTINCT w.kwbh) kws FROM cprkzl z"
			+ " JOIN kwjbxx w ON w.kwbh=z.kwbh WHERE z.cpbh=? AND ISNULL(z.zt,'')<>'2' GROUP BY w.hdh");
		ps.setString(1, cpbh);
		return ps.executeQuery();
	}

	/**
	 * Trigger (AFTER UPDATE, each row) of the instruction tables: an instruction whose zt becomes
	 * 2 moves its stock in (cprkzl), out (ckzl), from cell to cell (cpzkzl) or moves its empty
	 * pallet (qtzl; its hkzt too: the retrieved pallet coming back); leaving 2 moves it back.
	 */
	public static class InstructionTrigger implements org.h2.api.Trigger
	{
		private String table;
		private final java.util.List<String> columns = new java.util.ArrayList<String>();

		@Override
		public void init(Connection conn, String schema, String trigger, String tableName, boolean before, int type)
			throws SQLException
		{
			table = tableName.toLowerCase();
			try(PreparedStatement ps = conn.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
				+ " WHERE TABLE_SCHEMA=? AND TABLE_NAME=? ORDER BY ORDINAL_POSITION"))
			{
				ps.setString(1, schema);
				ps.setString(2, tableName);
				try(ResultSet rs = ps.executeQuery())
				{
					while(rs.next())
						columns.add(rs.getString(1).toLowerCase());
				}
			}
		}

		@Override
		public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException
		{
			java.util.Map<String, Object> o = new java.util.HashMap<String, Object>(), n = new java.util.HashMap<String, Object>();
			for(int i = 0; i < columns.size(); i++)
			{
				o.put(columns.get(i), oldRow[i]);
				n.put(columns.get(i), newRow[i]);
			}
			for(String status : "qtzl".equals(table) ? new String[]{"zt", "hkzt"} : new String[]{"zt"})
			{
				boolean was = "2".equals(str(o.get(status))), is = "2".equals(str(n.get(status)));
				if(was != is)
					moveStock(conn, table, status, is ? n : o, is);
			}
		}
	}

	/** Moves the stock of one finished (forward) or unfinished (back) instruction row. */
	private static void moveStock(Connection conn, String table, String status, java.util.Map<String, Object> z,
		boolean forward) throws SQLException
	{
		Object zlbh = z.get("zlbh");
		if("cpzkzl".equals(table))
		{
			Object[] from = {z.get("zcck"), z.get("zckw"), z.get("zctp")}, to = {z.get("zrck"), z.get("zrkw"), z.get("zrtp")};
			if(to[1] == null)
				throw new SQLException("转库指令 " + zlbh + " 没有转入库位", "45000");
			if(to[2] == null)
				to[2] = from[2];
			Object[] a = forward ? from : to, b = forward ? to : from;
			Object ckA = cellWarehouse(conn, a[0], a[1]), ckB = cellWarehouse(conn, b[0], b[1]);
			// each line moves its quantity (sl) of its goods on the pallet, its stock record (jlh) first; a record moved in part is split
			for(java.util.Map<String, Object> m : rows(conn, "SELECT * FROM cpZkzlMX WHERE zlbh=?", zlbh))
			{
				m.put("tpbh", a[2]);
				java.util.List<Object> key = new java.util.ArrayList<Object>(java.util.Arrays.asList(stockKey(m, ckA, a[1])));
				key.add(m.get("jlh"));
				java.math.BigDecimal left = dec(m.get("sl"));
				for(java.util.Map<String, Object> k : rows(conn, "SELECT jlh,sl,zlzt" + stockFilter(false)
					+ " ORDER BY CASE WHEN CAST(jlh AS VARCHAR)=? THEN 0 ELSE 1 END,rksj,jlh", key.toArray()))
				{
					if(left.signum() <= 0)
						break;
					Object jlh = k.get("jlh");
					if(dec(k.get("sl")).compareTo(left) > 0)
					{
						update(conn, "UPDATE cpkcxx SET sl=sl-? WHERE jlh=?", left, jlh);
						copyStock(conn, ((Number)jlh).intValue(), left, str(k.get("zlzt")));
						jlh = field(conn, "SELECT MAX(jlh) FROM cpkcxx");
					}
					update(conn, "UPDATE cpkcxx SET ckmc=?,kwbh=?,tpbh=? WHERE jlh=?", ckB, b[1], b[2], jlh);
					left = left.subtract(dec(k.get("sl")));
				}
			}
			refreshCell(conn, ckA, a[1], null, zlbh, false, false);
			refreshCell(conn, ckB, b[1], b[2], zlbh, true, false);
			update(conn, "UPDATE cpzkzl SET wcsj=? WHERE zlbh=?", forward ? new java.sql.Timestamp(System.currentTimeMillis()) : null, zlbh);
			return;
		}
		Object kwbh = z.get("kwbh"), tpbh = z.get("tpbh");
		if(kwbh == null)
			throw new SQLException("指令 " + zlbh + " 没有安排库位", "45000");
		Object ckmc = cellWarehouse(conn, "qtzl".equals(table) ? z.get("ckdm") : z.get("ckmc"), kwbh);
		if("qtzl".equals(table))
		{
			// lx 1 stores an empty pallet (zt), lx 0 retrieves one (zt) that may come back (hkzt)
			boolean in = "1".equals(str(z.get("lx"))) || "hkzt".equals(status);
			int n = dec(z.get("sl")).intValue(), left = dec(z.get("ykcs")).intValue() - n;
			if(in == forward)
			{
				update(conn, "UPDATE kwjbxx SET tpbh=?,sfwzzl='T',托盘个数=?,最近托盘放入时间=GETDATE(),最近放托盘指令号=? WHERE ckmc=? AND kwbh=?",
					tpbh, n > 0 ? n : 1, zlbh, ckmc, kwbh);
			}
			else if(left > 0) // of the ykcs pallets the cell held, those not taken stay
				update(conn, "UPDATE kwjbxx SET 托盘个数=?,最近托盘取走时间=GETDATE(),最近取托盘指令号=? WHERE ckmc=? AND kwbh=?", left, zlbh, ckmc, kwbh);
			else
				refreshCell(conn, ckmc, kwbh, null, zlbh, false, true);
		}
		else
		{
			boolean in = "cprkzl".equals(table) == forward;
			java.math.BigDecimal sl = z.get("sl") == null ? null : dec(z.get("sl"));
			if(in)
				addStock(conn, z, ckmc, kwbh, sl == null ? java.math.BigDecimal.ZERO : sl);
			else
				takeStock(conn, z, ckmc, kwbh, sl, "ckzl".equals(table));
			refreshCell(conn, ckmc, kwbh, tpbh, zlbh, in, false);
		}
		if(forward) // a cell locked for this instruction (sfsd = its number) is free once it is done
			update(conn, "UPDATE kwjbxx SET sfsd='0',锁定人=NULL,锁定备注=NULL WHERE kwbh=? AND sfsd=?", kwbh, String.valueOf(zlbh));
		update(conn, "UPDATE " + table + " SET wcsj=? WHERE zlbh=?", forward ? new java.sql.Timestamp(System.currentTimeMillis()) : null, zlbh);
		Object pzbh = z.get("pzbh");
		if("cprkzl".equals(table) && pzbh != null)
		{
			// the order closes with its last instruction once all its lines are arranged, and reopens when one is undone
			if(!forward)
				update(conn, "UPDATE cprkd SET zt='0',djzt='0',shsj=NULL WHERE ysdh=? AND zt='1'", pzbh);
			else if(!exists(conn, "SELECT 1 FROM cprkzl WHERE pzbh=? AND ISNULL(zt,'')<>'2'", pzbh)
				&& !exists(conn, "SELECT 1 FROM cpRkdMx_v WHERE ysdh=? AND wapsl>0", pzbh))
				update(conn, "UPDATE cprkd SET zt='1',djzt='1',shsj=GETDATE() WHERE ysdh=? AND zt='0'", pzbh);
		}
	}

	/** The warehouse of a cell (the given one if it has the cell); refuses an unknown cell. */
	private static Object cellWarehouse(Connection conn, Object ckmc, Object kwbh) throws SQLException
	{
		Object ck = field(conn, "SELECT ckmc FROM kwjbxx WHERE kwbh=? AND ckmc=ISNULL(?,ckmc) ORDER BY ckmc", kwbh, ckmc);
		if(ck == null)
			throw new SQLException("不存在的库位 " + kwbh, "45000");
		return ck;
	}

	/** Stock rows (cpkcxx) of the instruction's goods in a cell: same product, and batch, quality, barcode and pallet where given. */
	private static String stockFilter(boolean exact)
	{
		String[] keys = {"tpbh", "lpxx", "zlzt", "txm"};
		StringBuilder sb = new StringBuilder(" FROM cpkcxx WHERE ckmc=? AND kwbh=? AND cpbh=?");
		for(String k : keys)
			sb.append(exact ? " AND ISNULL(" + k + ",'')=ISNULL(?,'')" : " AND ISNULL(" + k + ",'')=ISNULL(?,ISNULL(" + k + ",''))");
		return sb.toString();
	}

	private static Object[] stockKey(java.util.Map<String, Object> z, Object ckmc, Object kwbh)
	{
		return new Object[]{ckmc, kwbh, z.get("cpbh"), z.get("tpbh"), z.get("lpxx"), z.get("zlzt"), z.get("txm")};
	}

	private static java.math.BigDecimal stockOf(Connection conn, java.util.Map<String, Object> z, Object kwbh, boolean exact)
		throws SQLException
	{
		Object ckmc = cellWarehouse(conn, z.get("ckmc"), kwbh);
		return dec(field(conn, "SELECT SUM(sl)" + stockFilter(exact), stockKey(z, ckmc, kwbh)));
	}

	private static void addStock(Connection conn, java.util.Map<String, Object> z, Object ckmc, Object kwbh,
		java.math.BigDecimal sl) throws SQLException
	{
		Object[] key = stockKey(z, ckmc, kwbh);
		Object jlh = field(conn, "SELECT MIN(jlh)" + stockFilter(true), key);
		if(jlh != null)
		{
			update(conn, "UPDATE cpkcxx SET sl=ISNULL(sl,0)+? WHERE jlh=?", sl, jlh);
			return;
		}
		java.util.List<java.util.Map<String, Object>> cp = rows(conn, "SELECT cpmc,jldw,jzl,wzlb FROM cpxx WHERE cpbh=?", z.get("cpbh"));
		java.util.Map<String, Object> c = cp.isEmpty() ? new java.util.HashMap<String, Object>() : cp.get(0);
		update(conn, "INSERT INTO cpkcxx(jlh,ckmc,kwbh,cpbh,tpbh,lpxx,zlzt,txm,sl,cpmc,jldw,jzl,wzlb,gydw,orderno,buildno,"
			+ "packetindex,packetnum,color,scrq,rksj) SELECT ISNULL(MAX(jlh),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,GETDATE() FROM cpkcxx",
			key[0], key[1], key[2], key[3], key[4], key[5], key[6], sl, c.get("cpmc"), c.get("jldw"), c.get("jzl"),
			c.get("wzlb"), z.get("gydw"), z.get("orderno"), z.get("buildno"), z.get("packetindex"), z.get("packetnum"),
			z.get("color"), z.get("scrq"));
	}

	/** Takes sl (all when null) of the goods from the cell, oldest records first; strict refuses a shortage. */
	private static void takeStock(Connection conn, java.util.Map<String, Object> z, Object ckmc, Object kwbh,
		java.math.BigDecimal sl, boolean strict) throws SQLException
	{
		java.math.BigDecimal left = sl;
		for(java.util.Map<String, Object> k : rows(conn, "SELECT jlh,sl" + stockFilter(!strict) + " ORDER BY rksj,jlh", stockKey(z, ckmc, kwbh)))
		{
			if(left != null && left.signum() <= 0)
				break;
			java.math.BigDecimal have = dec(k.get("sl"));
			if(left == null || left.compareTo(have) >= 0)
				update(conn, "DELETE FROM cpkcxx WHERE jlh=?", k.get("jlh"));
			else
				update(conn, "UPDATE cpkcxx SET sl=? WHERE jlh=?", have.subtract(left), k.get("jlh"));
			if(left != null)
				left = left.subtract(have);
		}
		if(strict && left != null && left.signum() > 0)
			throw new SQLException("库位 " + kwbh + " 中物资 " + z.get("cpbh") + " 库存不足 " + sl, "45000");
	}

	/**
	 * Sets a cell's total (zsl) from its stock; a cell that received goods or a pallet takes the
	 * pallet (sfwzzl, 有空托盘, only when it holds no goods), one that gave them up and is left empty
	 * (or must be, clear) loses it.
	 */
	private static void refreshCell(Connection conn, Object ckmc, Object kwbh, Object tpbh, Object zlbh, boolean put,
		boolean clear) throws SQLException
	{
		update(conn, "UPDATE kwjbxx SET zsl=(SELECT ISNULL(SUM(sl),0) FROM cpkcxx WHERE ckmc=? AND kwbh=?) WHERE ckmc=? AND kwbh=?",
			ckmc, kwbh, ckmc, kwbh);
		if(put)
			update(conn, "UPDATE kwjbxx SET tpbh=ISNULL(?,tpbh),sfwzzl=CASE WHEN zsl>0 THEN 'F' ELSE 'T' END,"
				+ "托盘个数=CASE WHEN ISNULL(托盘个数,0)<1 THEN 1 ELSE 托盘个数 END,最近托盘放入时间=GETDATE(),最近放托盘指令号=?"
				+ " WHERE ckmc=? AND kwbh=?", tpbh, zlbh, ckmc, kwbh);
		else
			update(conn, "UPDATE kwjbxx SET tpbh=NULL,sfwzzl='F',托盘个数=0,最近托盘取走时间=GETDATE(),最近取托盘指令号=?"
				+ " WHERE ckmc=? AND kwbh=? AND (zsl=0 OR ?=1)", zlbh, ckmc, kwbh, clear ? 1 : 0);
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException
	{
		PreparedStatement ps = conn.prepareStatement(sql);
		for(int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps;
	}

	private static int update(Connection conn, String sql, Object... params) throws SQLException
	{
		try(PreparedStatement ps = prepare(conn, sql, params))
		{
			return ps.executeUpdate();
		}
	}

	private static java.util.List<java.util.Map<String, Object>> rows(Connection conn, String sql, Object... params)
		throws SQLException
	{
		java.util.List<java.util.Map<String, Object>> all = new java.util.ArrayList<java.util.Map<String, Object>>();
		try(PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery())
		{
			java.sql.ResultSetMetaData md = rs.getMetaData();
			while(rs.next())
			{
				java.util.Map<String, Object> row = new java.util.HashMap<String, Object>();
				for(int i = 1; i <= md.getColumnCount(); i++)
					row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				all.add(row);
			}
		}
		return all;
	}

	/** The first column of the first row, or null. */
	private static Object field(Connection conn, String sql, Object... params) throws SQLException
	{
		try(PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery())
		{
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	private static boolean exists(Connection conn, String sql, Object... params) throws SQLException
	{
		try(PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery())
		{
			return rs.next();
		}
	}

	private static String str(Object o)
	{
		return o == null ? null : o.toString().trim();
	}

	/** What unfinished outbound instructions (ckzl) leave free of the stock record's quantity sl. */
	private static java.math.BigDecimal freeSl(Connection conn, java.math.BigDecimal sl, Object kwbh, Object cpbh, Object lpxx, Object tpbh) throws SQLException
	{
		return sl.subtract((java.math.BigDecimal) single(conn, "SELECT ISNULL(SUM(sl),0) FROM ckzl WHERE kwbh=? AND cpbh=?"
				+ " AND ISNULL(lpxx,'')=ISNULL(?,'') AND ISNULL(tpbh,'')=ISNULL(?,'') AND ISNULL(zt,'0')<>'2'", kwbh, cpbh, lpxx, tpbh));
	}

	private static java.math.BigDecimal dec(Object o)
	{
		return o == null || o.toString().trim().length() == 0 ? java.math.BigDecimal.ZERO : new java.math.BigDecimal(o.toString().trim());
	}

	// outbound orders and instructions
	/**
	 * p_finishCkd(ckdh, flag): flag 1 checks the unchecked outbound order ckdh (zt 1, shsj now)
	 * after finishing each of its unfinished instructions through p_finishInstruction, which
	 * takes their stock out of the cells; flag -1 unchecks the checked order (zt 0), its
	 * finished instructions staying as they are.
	 */
	public static void p_finishCkd(Connection conn, String ckdh, int flag) throws SQLException
	{
		java.util.List<String> zt = ckValues(conn, "SELECT zt FROM ckd WHERE ckdh=?", ckdh);
		if(zt.isEmpty())
			throw new SQLException("出库单 " + ckdh + " 不存在");
		if(flag < 0)
		{
			if(!"1".equals(zt.get(0)))
				throw new SQLException("出库单 " + ckdh + " 尚未审核，无法取消审核");
			ckUpdate(conn, "UPDATE ckd SET zt='0',shr=NULL,shsj=NULL WHERE ckdh=?", ckdh);
			return;
		}
		if(!"0".equals(zt.get(0)))
			throw new SQLException("出库单 " + ckdh + " 已审核");
		for(String zlbh : ckValues(conn, "SELECT DISTINCT zlbh FROM ckzl WHERE pzbh=? AND ISNULL(zt,'0')<>'2'", ckdh))
			ckFinish(conn, zlbh);
		ckUpdate(conn, "UPDATE ckd SET zt='1',shsj=GETDATE() WHERE ckdh=?", ckdh);
	}

	/**
	 * p_出库确认(zlbh, jlh): confirms the picking of outbound instruction zlbh (only its record jlh
	 * when given): an instruction not yet finished (a flat-store one) is finished first through
	 * p_finishInstruction; the records get ckqrzt 1, ckqrsj now and ckqrsl their quantity. Its
	 * order closes (zt 1) once each of its instructions is out, confirmed and back, and each line
	 * is arranged in full.
	 */
	public static void p_出库确认(Connection conn, int zlbh, Integer jlh) throws SQLException
	{
		String rows = " WHERE zlbh=?" + (jlh != null ? " AND jlh=" + jlh.intValue() : "")
				+ " AND ISNULL(ckqrzt,'0')<>'1'";
		if(ckValues(conn, "SELECT jlh FROM ckzl" + rows, zlbh).isEmpty())
			throw new SQLException("指令 " + zlbh + " 没有待确认的出库记录");
		if(!ckValues(conn, "SELECT jlh FROM ckzl WHERE zlbh=? AND ISNULL(zt,'0')<>'2'", zlbh).isEmpty())
			ckFinish(conn, Integer.toString(zlbh));
		ckUpdate(conn, "UPDATE ckzl SET ckqrzt='1',ckqrsj=GETDATE(),ckqrsl=sl" + rows, zlbh);
		for(String ckdh : ckValues(conn, "SELECT DISTINCT pzbh FROM ckzl WHERE zlbh=? AND pzbh IS NOT NULL", zlbh))
		{
			boolean open = !ckValues(conn, "SELECT jlh FROM ckzl WHERE pzbh=? AND (ISNULL(zt,'0')<>'2'"
					+ " OR ISNULL(ckqrzt,'0')<>'1' OR ISNULL(hkzt,'2')<>'2')", ckdh).isEmpty()
					|| !ckValues(conn, "SELECT mxbh FROM ckdmx WHERE ckdh=? AND ISNULL(yapsl,0)<ISNULL(shsl,0)", ckdh).isEmpty();
			if(!open)
				ckUpdate(conn, "UPDATE ckd SET zt='1',shsj=GETDATE() WHERE ckdh=? AND zt='0'", ckdh);
		}
	}

	/** Finishes outbound instruction zlbh: p_finishInstruction (its trigger) takes its stock out of the cell. */
	private static void ckFinish(Connection conn, String zlbh) throws SQLException
	{
		try(PreparedStatement ps = conn.prepareStatement("CALL p_finishInstruction(?,?)"))
		{
			ps.setString(1, "ckzl");
			ps.setString(2, zlbh.trim());
			ps.execute();
		}
	}

	/** The first column of the rows of sql with one parameter, as text. */
	private static java.util.List<String> ckValues(Connection conn, String sql, Object p) throws SQLException
	{
		java.util.List<String> ret = new java.util.ArrayList<String>();
		try(PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setObject(1, p);
			try(ResultSet rs = ps.executeQuery())
			{
				while(rs.next())
					ret.add(rs.getString(1));
			}
		}
		return ret;
	}

	private static void ckUpdate(Connection conn, String sql, Object p) throws SQLException
	{
		try(PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setObject(1, p);
			ps.executeUpdate();
		}
	}

	// reports, settlement
	/**
	 * TF_cpGysSfc(zlzt, start, end, byMonth): receipt, issue and balance of the goods of quality
	 * state zlzt per supplier (lpxx) and product, from the audited movements of cpcrmxz_v dated
	 * start..end, one period per month (byMonth 1) or the whole range: rq (yyyy-MM or start),
	 * cpbh, cpmc, wzlb, lpxx, gysjc, qcsl (balance before the period), rkNN/ckNN (in/out of
	 * document type NN of CRKDLX), yksl (gain/loss, types 07 and 17) and jcsl.
	 */
	public static ResultSet TF_cpGysSfc(Connection conn, String zlzt, String start, String end, int byMonth)
		throws SQLException
	{
		// the types of CRKDLX and those the screens (BlpSfc, ZpSfc) show
		java.util.Set<String> types = new java.util.TreeSet<String>(java.util.Arrays.asList("01", "06", "08", "12", "16", "18"));
		try(java.sql.Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
				"SELECT dm FROM usun_dm_mc_dzb WHERE sbm='CRKDLX' AND LENGTH(dm)=2"))
		{
			while(rs.next())
				types.add(rs.getString(1));
		}
		StringBuilder pivot = new StringBuilder();
		{
			for(String lx : types)
			{
				pivot.append(",SUM(CASE WHEN sfrk='1' AND lx='").append(lx).append("' THEN srsl ELSE 0 END) rk").append(lx)
					.append(",SUM(CASE WHEN sfrk='0' AND lx='").append(lx).append("' THEN fcsl ELSE 0 END) ck").append(lx);
			}
		}
		String period = byMonth == 1 ? "FORMATDATETIME(rq,'yyyy-MM')" : "CAST(? AS varchar(30))";
		String begin = byMonth == 1 ? "GREATEST(CAST(FORMATDATETIME(rq,'yyyy-MM-01') AS DATE),CAST(? AS DATE))"
				: "CAST(? AS DATE)";
		String sql = "SELECT t.*,t.qcsl+t.net jcsl FROM (SELECT p.*,c.cpmc,c.wzlb,g.jianc gysjc,"
				+ "ISNULL((SELECT SUM(v.srsl-v.fcsl) FROM cpcrmxz_v v WHERE v.zt>0 AND v.zlzt=? AND v.cpbh=p.cpbh"
				+ " AND ISNULL(v.lpxx,'')=ISNULL(p.lpxx,'') AND v.rq<p.ks),0) qcsl FROM ("
				+ "SELECT " + period + " rq,MIN(" + begin + ") ks,cpbh,lpxx" + pivot
				+ ",SUM(CASE WHEN lx IN('07','17') THEN srsl-fcsl ELSE 0 END) yksl,SUM(srsl-fcsl) net"
				+ " FROM cpcrmxz_v WHERE zt>0 AND zlzt=? AND rq>=CAST(? AS DATE) AND rq<=CAST(? AS DATE)"
				+ " GROUP BY " + period + ",cpbh,lpxx) p"
				+ " LEFT JOIN cpxx c ON c.cpbh=p.cpbh LEFT JOIN gysxx g ON g.dm=p.lpxx) t";
		PreparedStatement ps = conn.prepareStatement(sql);
		int i = 1;
		ps.setString(i++, zlzt);
		if(byMonth != 1)
			ps.setString(i++, start);
		ps.setString(i++, start);
		ps.setString(i++, zlzt);
		ps.setString(i++, start);
		ps.setString(i++, end);
		if(byMonth != 1)
			ps.setString(i++, start);
		return ps.executeQuery();
	}

	/**
	 * TF_ckfhtj(date, shbj): the sales shipments of the day per product and batch (lpxx): the lines
	 * of the sales outbound documents (cklx 2001) dated that day, unaudited ones only or (shbj 1) the
	 * audited ones too: cpbh, cpmc, jzl, jldw, lpxx, sl (quantity), js (boxes), lssl (quantity
	 * arranged to be pulled out).
	 */
	public static ResultSet TF_ckfhtj(Connection conn, String date, int shbj) throws SQLException
	{
		PreparedStatement ps = conn.prepareStatement("SELECT m.cpbh,MAX(ISNULL(m.cpmc,c.cpmc)) cpmc,"
				+ "MAX(ISNULL(m.jzl,c.jzl)) jzl,MAX(ISNULL(m.jldw,c.jldw)) jldw,m.lpxx,SUM(m.shsl) sl,SUM(m.js) js,"
				+ "SUM(m.yapsl) lssl FROM ckd d JOIN ckdmx m ON m.ckdh=d.ckdh LEFT JOIN cpxx c ON c.cpbh=m.cpbh"
				+ " WHERE d.cklx='2001' AND CAST(d.shrq AS DATE)=CAST(? AS DATE)"
				+ " AND (? = 1 OR ISNULL(d.zt,'0')='0') GROUP BY m.cpbh,m.lpxx");
		ps.setString(1, date);
		ps.setInt(2, shbj);
		return ps.executeQuery();
	}

	// warehouse operations (stock counts, quality-status slips, pallet outbound, transfers)

	/**
	 * p_finishPdd(yhm, dh): closes stock count dh. Each counted stock record (cpPddMx.sjsl given)
	 * takes the counted quantity, its gain or loss booked on the count's 盘盈入库 / 盘亏出库 PD<dh>; records counted as 0 are removed; the counted cells' zsl follow.
	 */
	public static void p_finishPdd(Connection conn, String yhm, String dh) throws SQLException
	{
		Object sftz = single(conn, "SELECT ISNULL(sftz,'0') FROM cpPdd WHERE dh=?", dh);
		if(sftz == null)
			throw new SQLException("盘点单 " + dh + " 不存在");
		if(!"0".equals(sftz.toString()))
			throw new SQLException("盘点单 " + dh + " 已经审核");
		// the differences are booked as the count's audited 盘盈入库 (cprkd 07) and 盘亏出库 (ckd 17) PD<dh>,
		// which the gain/loss reports, the settlement and the ledger read
		String pd = "PD" + dh, cols = "?+ROW_NUMBER() OVER (ORDER BY k.jlh),k.cpbh,c.cpmc,c.cpgg1,c.cpgg2,c.cpgg3,c.jldw,c.jzl,k.lpxx,k.zlzt,k.txm,";
		String diff = " FROM cpkcxx k JOIN (SELECT jlh,MAX(sjsl) sjsl FROM cpPddMx WHERE dh=? AND sjsl IS NOT NULL GROUP BY jlh) m"
				+ " ON m.jlh=k.jlh LEFT JOIN cpxx c ON c.cpbh=k.cpbh WHERE m.sjsl";
		update(conn, "INSERT INTO cprkdmx(ysdh,mxbh,cpbh,cpmc,cpgg1,cpgg2,cpgg3,jldw,jzl,lpxx,zlzt,txm,rksl,sl) SELECT ?,"
				+ cols + "m.sjsl-k.sl,m.sjsl-k.sl" + diff + ">k.sl", pd, serials(conn, "cprkmxbh", diff + ">k.sl", dh), dh);
		update(conn, "INSERT INTO ckdmx(ckdh,mxbh,cpbh,cpmc,cpgg1,cpgg2,cpgg3,jldw,jzl,lpxx,zlzt,txm,shsl,yapsl) SELECT ?,"
				+ cols + "k.sl-m.sjsl,k.sl-m.sjsl" + diff + "<k.sl", pd, serials(conn, "ckmxbh", diff + "<k.sl", dh), dh);
		update(conn, "INSERT INTO cprkd(ysdh,djlx,lx,ckbh,ysrq,yhm,scsj,shr,shsj,zt,djzt,sflz,bz) SELECT ?,'07','07',ckmc,GETDATE(),?,GETDATE(),?,"
				+ "GETDATE(),'1','1','0','盘点单 '||dh FROM cpPdd WHERE dh=? AND EXISTS(SELECT 2 FROM cprkdmx WHERE ysdh=?)", pd, yhm, yhm, dh, pd);
		update(conn, "INSERT INTO ckd(ckdh,cklx,ckbh,shrq,yhm,scsj,shr,shsj,zt,sflz,bz) SELECT ?,'17',ckmc,GETDATE(),?,GETDATE(),?,"
				+ "GETDATE(),'1','0','盘点单 '||dh FROM cpPdd WHERE dh=? AND EXISTS(SELECT 2 FROM ckdmx WHERE ckdh=?)", pd, yhm, yhm, dh, pd);
		update(conn, "UPDATE cpkcxx k SET sl=(SELECT MAX(m.sjsl) FROM cpPddMx m WHERE m.dh=? AND m.jlh=k.jlh)"
				+ " WHERE jlh IN(SELECT jlh FROM cpPddMx WHERE dh=? AND sjsl IS NOT NULL)", dh, dh);
		update(conn, "DELETE FROM cpkcxx WHERE sl<=0 AND jlh IN(SELECT jlh FROM cpPddMx WHERE dh=? AND sjsl IS NOT NULL)", dh);
		update(conn, "UPDATE kwjbxx w SET zsl=ISNULL((SELECT SUM(k.sl) FROM cpkcxx k WHERE k.ckmc=w.ckmc AND k.kwbh=w.kwbh),0)"
				+ " WHERE w.ckmc=(SELECT ckmc FROM cpPdd WHERE dh=?) AND w.kwbh IN(SELECT kwbh FROM cpPddMx WHERE dh=? AND sjsl IS NOT NULL)", dh, dh);
		update(conn, "UPDATE cpPdd SET sftz='1',tzr=?,tzsj=GETDATE() WHERE dh=?", yhm, dh);
	}

	/**
	 * p_checkZlztZhd(zhdh, yhm, shzt): checks quality-status slip zhdh: its quantity zhsl of the
	 * product (and lot, order, building, packet when given) in status yzlzt turns to xzlzt, oldest
	 * stock first; a stock record only partly converted is split. Refused when the stock is short.
	 */
	public static void p_checkZlztZhd(Connection conn, String zhdh, String yhm, String shzt) throws SQLException
	{
		try(PreparedStatement ps = conn.prepareStatement("SELECT * FROM zlztzhd WHERE zhdh=?"))
		{
			ps.setString(1, zhdh);
			try(ResultSet d = ps.executeQuery())
			{
				if(!d.next())
					throw new SQLException("质量状态转换单 " + zhdh + " 不存在");
				if(!"0".equals(d.getString("shzt")))
					throw new SQLException("质量状态转换单 " + zhdh + " 已经审核");
				StringBuilder where = new StringBuilder("cpbh=? AND zlzt=?");
				java.util.List<Object> args = new java.util.ArrayList<Object>();
				args.add(d.getString("cpbh"));
				args.add(d.getString("yzlzt"));
				for(String f : new String[] {"lpxx", "orderno", "buildno", "packetindex"})
				{
					String v = d.getString(f);
					if(v != null && v.trim().length() > 0)
					{
						where.append(" AND ").append(f).append("=?");
						args.add(v.trim());
					}
				}
				java.math.BigDecimal left = d.getBigDecimal("zhsl");
				if(left == null || left.signum() <= 0)
					throw new SQLException("转换数量必须大于0");
				try(PreparedStatement q = conn.prepareStatement("SELECT jlh,sl FROM cpkcxx WHERE " + where + " AND sl>0 ORDER BY rksj,jlh"))
				{
					for(int i = 0; i < args.size(); i++)
						q.setObject(i + 1, args.get(i));
					try(ResultSet k = q.executeQuery())
					{
						while(left.signum() > 0 && k.next())
						{
							int jlh = k.getInt(1);
							java.math.BigDecimal sl = k.getBigDecimal(2);
							if(sl.compareTo(left) <= 0)
								update(conn, "UPDATE cpkcxx SET zlzt=? WHERE jlh=?", d.getString("xzlzt"), jlh);
							else
							{
								update(conn, "UPDATE cpkcxx SET sl=sl-? WHERE jlh=?", left, jlh);
								copyStock(conn, jlh, left, d.getString("xzlzt"));
							}
							left = left.subtract(sl.min(left));
						}
					}
				}
				if(left.signum() > 0)
					throw new SQLException("质量状态为 " + d.getString("yzlzt") + " 的 " + d.getString("cpbh") + " 库存不足，还差 " + left);
			}
		}
		update(conn, "UPDATE zlztzhd SET shzt=?,shr=?,shsj=GETDATE() WHERE zhdh=?", shzt, yhm, zhdh);
	}

	/** A copy of stock record jlh under a new jlh with quantity sl and quality status zlzt. */
	private static void copyStock(Connection conn, int jlh, java.math.BigDecimal sl, String zlzt) throws SQLException
	{
		StringBuilder cols = new StringBuilder(), vals = new StringBuilder();
		try(java.sql.Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM cpkcxx WHERE 1=0"))
		{
			for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
			{
				String c = rs.getMetaData().getColumnName(i);
				cols.append(i > 1 ? "," : "").append(c);
				vals.append(i > 1 ? "," : "").append(c.equalsIgnoreCase("jlh") ? "(SELECT MAX(jlh)+1 FROM cpkcxx)"
						: c.equalsIgnoreCase("sl") ? "?" : c.equalsIgnoreCase("zlzt") ? "?" : c);
			}
		}
		String sql = "INSERT INTO cpkcxx(" + cols + ") SELECT " + vals + " FROM cpkcxx WHERE jlh=?";
		// the placeholders stand in column order: sl and zlzt as the table holds them, then jlh
		java.util.List<Object> args = new java.util.ArrayList<Object>();
		for(String c : cols.toString().split(","))
			if(c.equalsIgnoreCase("sl"))
				args.add(sl);
			else if(c.equalsIgnoreCase("zlzt"))
				args.add(zlzt);
		args.add(jlh);
		update(conn, sql, args.toArray());
	}

	/**
	 * p_托盘直接出库(yhm, zlbh, jlh, sl, 0, ckmc, kwbh, tpcrk, bz): empty pallets of cell kwbh go out
	 * directly: outbound empty-pallet instruction zlbh (qtzl, lx 0) of sl pallets.
	 */
	public static void p_托盘直接出库(Connection conn, String yhm, Integer zlbh, Integer jlh, java.math.BigDecimal sl,
			Integer unused, String ckmc, String kwbh, String tpcrk, String bz) throws SQLException
	{
		Object tpbh = single(conn, "SELECT tpbh FROM kwjbxx WHERE ckmc=? AND kwbh=?", ckmc, kwbh);
		update(conn, "INSERT INTO qtzl(zlbh,lx,tplx,ckdm,kwbh,tpbh,sl,ykcs,czr,tpcrk,zt,scsj)"
				+ " SELECT ?,0,NULL,ckmc,kwbh,tpbh,?,zsl,?,?,'0',GETDATE() FROM kwjbxx WHERE ckmc=? AND kwbh=?",
				zlbh, sl, yhm, tpcrk, ckmc, kwbh);
		if(tpbh == null)
			throw new SQLException("库位 " + kwbh + " 不存在");
	}

	/**
	 * p_托盘直接出库(yhm, ckdh, jlh, sl, cklx, ckmc, kwbh, tpcrk, bz, zlx, zl, shdw, khbh): quantity sl
	 * of stock record jlh goes out on outbound order ckdh (made at its first line, already
	 * checked): one order line and one outbound instruction line (ckzl), one instruction number a
	 * pallet. jlh 0 (empty pallets) adds nothing.
	 */
	public static void p_托盘直接出库(Connection conn, String yhm, String ckdh, Integer jlh, java.math.BigDecimal sl,
			String cklx, String ckmc, String kwbh, String tpcrk, String bz, String zlx, String zl, String shdw,
			String khbh) throws SQLException
	{
		if(jlh == null || jlh.intValue() == 0)
			return;
		try(PreparedStatement ps = conn.prepareStatement("SELECT k.*,c.jldw cjldw,c.jzl cjzl FROM cpkcxx k LEFT JOIN cpxx c ON c.cpbh=k.cpbh WHERE k.jlh=?"))
		{
			ps.setInt(1, jlh);
			try(ResultSet k = ps.executeQuery())
			{
				if(!k.next())
					throw new SQLException("库存记录 " + jlh + " 不存在");
				java.math.BigDecimal kcsl = freeSl(conn, k.getBigDecimal("sl"), k.getString("kwbh"), k.getString("cpbh"), k.getString("lpxx"), k.getString("tpbh"));
				if(sl == null || sl.signum() <= 0 || sl.compareTo(kcsl) > 0)
					throw new SQLException("库位 " + k.getString("kwbh") + " 的 " + k.getString("cpbh") + " 出库数量 " + sl + " 不在 0 与可出量 " + kcsl + " 之间");
				if(single(conn, "SELECT 2 FROM ckd WHERE ckdh=?", ckdh) == null)
					update(conn, "INSERT INTO ckd(ckdh,cklx,ckbh,zlx,zl,shdw,khbh,bz,yhm,scsj,xzrq,zt,sflz,限定出库口) VALUES(?,?,?,?,?,?,?,?,?,GETDATE(),GETDATE(),'1','0',?)",
							ckdh, cklx, k.getString("ckmc"), zlx, zl, shdw, khbh, bz, yhm, tpcrk);
				Object mxbh = com.solrinix.util.SerialNumber.getSerialNumber("ckmxbh");
				update(conn, "INSERT INTO ckdmx(ckdh,mxbh,cpbh,cpmc,cpgg1,cpgg2,cpgg3,jldw,jzl,lpxx,zlzt,shsl,yapsl,txm,orderno) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						ckdh, mxbh, k.getString("cpbh"), k.getString("cpmc"), k.getString("cpgg1"), k.getString("cpgg2"),
						k.getString("cpgg3"), k.getString("cjldw"), k.getBigDecimal("cjzl"), k.getString("lpxx"), k.getString("zlzt"), sl, sl,
						k.getString("txm"), k.getString("orderno"));
				Object zlbh = single(conn, "SELECT MAX(zlbh) FROM ckzl WHERE pzbh=? AND kwbh=? AND ISNULL(tpbh,'')=ISNULL(?,'')", ckdh, k.getString("kwbh"), k.getString("tpbh"));
				if(zlbh == null)
					zlbh = p_instNoCreator(conn, 1);
				update(conn, "INSERT INTO ckzl(zlbh,jlh,mxbh,pzbh,ckmc,kwbh,tpbh,cpbh,lpxx,zlzt,txm,gydw,sl,ykcs,bzl,tpcrk,czr,zt,scsj,orderno)"
						+ " VALUES(?,(SELECT ISNULL(MAX(jlh),0)+1 FROM ckzl),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'0',GETDATE(),?)",
						zlbh, mxbh, ckdh, k.getString("ckmc"), k.getString("kwbh"), k.getString("tpbh"), k.getString("cpbh"),
						k.getString("lpxx"), k.getString("zlzt"), k.getString("txm"), k.getString("gydw"), sl, k.getBigDecimal("sl"),
						k.getBigDecimal("cjzl"), tpcrk, yhm, k.getString("orderno"));
			}
		}
	}

	/**
	 * p_生成整托盘转库指令(OUT zlbh, zckw, zrkw, czr, pzbh, bz): a transfer instruction (cpzkzl with its
	 * lines in cpZkzlMX) moving the pallet of cell zckw, with all its stock, to the empty cell zrkw.
	 * @return the new instruction number
	 */
	public static int p_生成整托盘转库指令(Connection conn, String zckw, String zrkw, String czr, String pzbh, String bz) throws SQLException
	{
		Object zctp = single(conn, "SELECT tpbh FROM kwjbxx WHERE kwbh=?", zckw);
		if(zctp == null || single(conn, "SELECT 2 FROM cpkcxx WHERE kwbh=?", zckw) == null)
			throw new SQLException("转出库位 " + zckw + " 没有库存");
		if(single(conn, "SELECT 2 FROM kwjbxx WHERE kwbh=?", zrkw) == null
				|| single(conn, "SELECT 2 FROM cpkcxx WHERE kwbh=?", zrkw) != null)
			throw new SQLException("转入库位 " + zrkw + " 不存在或有库存");
		int zlbh = p_instNoCreator(conn, 1);
		update(conn, "INSERT INTO cpzkzl(zlbh,zcck,zckw,zctp,zckwkc,zrck,zrkw,zrtp,zrkwkc,zt,czr,bz,scsj)"
				+ " SELECT ?,c.ckmc,c.kwbh,c.tpbh,c.zsl,r.ckmc,r.kwbh,c.tpbh,r.zsl,'0',?,?,GETDATE() FROM kwjbxx c,kwjbxx r WHERE c.kwbh=? AND r.kwbh=?",
				zlbh, czr, bz != null && bz.length() > 0 ? bz : pzbh, zckw, zrkw);
		update(conn, "INSERT INTO cpZkzlMX(zlbh,JLH,CPBH,CPMC,LPXX,YKCS,SL,ZLZT,JZL,TXM)"
				+ " SELECT ?,jlh,cpbh,cpmc,lpxx,sl,sl,zlzt,jzl,txm FROM cpkcxx WHERE kwbh=?", zlbh, zckw);
		return zlbh;
	}

	/**
	 * p_将深货位出库托盘转入浅货位(OUT zlbh, ckzlbh, ckkw, qhw, czr, bz): before the pallet of deep cell
	 * ckkw goes out by instruction ckzlbh, a transfer moves it to the empty shallow cell qhw, and
	 * the outbound instruction then takes it from there.
	 * @return the number of the transfer instruction
	 */
	public static int p_将深货位出库托盘转入浅货位(Connection conn, Integer ckzlbh, String ckkw, String qhw, String czr, String bz) throws SQLException
	{
		int zlbh = p_生成整托盘转库指令(conn, ckkw, qhw, czr, String.valueOf(ckzlbh), bz);
		update(conn, "UPDATE ckzl SET kwbh=? WHERE zlbh=? AND kwbh=?", qhw, ckzlbh, ckkw);
		return zlbh;
	}

	/**
	 * TF_出入库托盘信息(zlbh, table): one row about the pallet of instruction zlbh of instruction
	 * table table (ckzl, cprkzl, qtzl, cpzkzl): 托盘信息 (the pallet and what it carries, the text
	 * the WCS shows), 默认出库口 (the order's outlet) and 是否拣选 (1 when only part of the pallet's
	 * stock goes out, or the warehouse picks whole pallets).
	 */
	public static ResultSet TF_出入库托盘信息(Connection conn, Integer zlbh, String table) throws SQLException
	{
		String t = table == null ? "" : table.toLowerCase();
		String goods = "LISTAGG(CONCAT(z.cpbh,' ',ISNULL(c.cpmc,''),' ',ISNULL(z.lpxx,''),' ×',CAST(CAST(z.sl AS DECIMAL(18,3)) AS VARCHAR(30))),'；')";
		String sql;
		if(t.equals("ckzl"))
			sql = "SELECT CONCAT('托盘 ',MAX(z.tpbh),' 库位 ',MAX(z.kwbh),'：'," + goods + ") 托盘信息,MAX(d.限定出库口) 默认出库口,"
					+ "MAX(CASE WHEN z.sl<z.ykcs OR x.flagTpzx=1 THEN 1 ELSE 0 END) 是否拣选 FROM ckzl z LEFT JOIN cpxx c ON c.cpbh=z.cpbh"
					+ " LEFT JOIN ckd d ON d.ckdh=z.pzbh LEFT JOIN ckxx x ON x.dm=z.ckmc WHERE z.zlbh=?";
		else if(t.equals("cprkzl"))
			sql = "SELECT CONCAT('托盘 ',MAX(z.tpbh),' 库位 ',MAX(z.kwbh),'：'," + goods + ") 托盘信息,NULL 默认出库口,0 是否拣选"
					+ " FROM cprkzl z LEFT JOIN cpxx c ON c.cpbh=z.cpbh WHERE z.zlbh=?";
		else if(t.equals("cpzkzl"))
			sql = "SELECT CONCAT('托盘 ',MAX(h.zctp),' ',MAX(h.zckw),'→',MAX(h.zrkw),'：',LISTAGG(CONCAT(z.CPBH,' ',ISNULL(z.CPMC,''),' ',ISNULL(z.LPXX,''),' ×',z.SL),'；')) 托盘信息,"
					+ "NULL 默认出库口,0 是否拣选 FROM cpzkzl h LEFT JOIN cpZkzlMX z ON z.zlbh=h.zlbh WHERE h.zlbh=?";
		else if(t.equals("qtzl"))
			sql = "SELECT CONCAT('空托盘 ',MAX(tpbh),' 库位 ',MAX(kwbh),' 个数 ',CAST(CAST(MAX(sl) AS INT) AS VARCHAR(10))) 托盘信息,MAX(tpcrk) 默认出库口,0 是否拣选"
					+ " FROM qtzl WHERE zlbh=?";
		else
			throw new SQLException("不是指令表：" + table);
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setObject(1, zlbh);
		return ps.executeQuery();
	}

	/** The number before the first of as many serials of key (SerialNumber) as rows FROM ... gives. */
	private static long serials(Connection conn, String key, String from, Object... args) throws SQLException
	{
		int n = ((Number)single(conn, "SELECT COUNT(*)" + from, args)).intValue();
		return n == 0 ? 0 : Long.parseLong(com.solrinix.util.SerialNumber.getMultiSerialNumber(key, n)[0]) - 1;
	}

	private static Object single(Connection conn, String sql, Object... args) throws SQLException
	{
		try(PreparedStatement ps = conn.prepareStatement(sql))
		{
			for(int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try(ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/**
	 * Holds a cell for the pending instructions (zt not 2) of the four instruction tables, as the
	 * database's triggers do: kwjbxx.sfsd is the number of the first pending instruction of a real cell,
	 * suolx 1 when it stores there (inbound), 2 when it takes out; a cell that no instruction holds any
	 * more is freed. A lock by hand (suolx empty) stays; a virtual cell (xnkw above 0) is not held.
	 */
	public static class CellLockTrigger implements org.h2.api.Trigger
	{
		private final java.util.List<Integer> cells = new java.util.ArrayList<Integer>();

		@Override
		public void init(Connection conn, String schema, String trigger, String tableName, boolean before, int type)
			throws SQLException
		{
			String t = tableName.toLowerCase();
			String[] names = "cpzkzl".equals(t) ? new String[]{"zcck", "zckw", "zrck", "zrkw"}
				: new String[]{"qtzl".equals(t) ? "ckdm" : "ckmc", "kwbh"};
			for(String name : names)
				cells.add(column(conn, schema, tableName, name));
		}

		@Override
		public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException
		{
			for(Object[] row : new Object[][]{oldRow, newRow})
				for(int i = 0; row != null && i < cells.size(); i += 2)
					if(row[cells.get(i + 1)] != null)
						lockCell(conn, row[cells.get(i)], row[cells.get(i + 1)]);
		}
	}

	/** The index of a table's column in a trigger's rows. */
	private static int column(Connection conn, String schema, String table, String name) throws SQLException
	{
		return ((Number) field(conn, "SELECT ORDINAL_POSITION FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=?"
			+ " AND TABLE_NAME=? AND LOWER(COLUMN_NAME)=?", schema, table, name)).intValue() - 1;
	}

	/**
	 * Keeps a part's stock of a supplier, 物料供应商关系.ybzKcs, with the stock: the cpkcxx rows of the
	 * part (物料ID) whose lpxx is the supplier (供应商ID), as the kanban check joins them.
	 */
	public static class SupplierStockTrigger implements org.h2.api.Trigger
	{
		private int cpbh, lpxx;

		@Override
		public void init(Connection conn, String schema, String trigger, String tableName, boolean before, int type)
			throws SQLException
		{
			cpbh = column(conn, schema, tableName, "cpbh");
			lpxx = column(conn, schema, tableName, "lpxx");
		}

		@Override
		public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException
		{
			for(Object[] row : new Object[][]{oldRow, newRow})
				if(row != null && row[lpxx] != null)
					update(conn, "UPDATE 物料供应商关系 SET ybzKcs=(SELECT ISNULL(SUM(sl),0) FROM cpkcxx WHERE cpbh=? AND lpxx=?)"
						+ " WHERE 物料ID=? AND 供应商ID=?", row[cpbh], row[lpxx], row[cpbh], row[lpxx]);
		}
	}

	private static void lockCell(Connection conn, Object ckmc, Object kwbh) throws SQLException
	{
		Object ck = field(conn, "SELECT ckmc FROM kwjbxx WHERE kwbh=? AND ckmc=ISNULL(?,ckmc) ORDER BY ckmc", kwbh, ckmc);
		java.util.List<java.util.Map<String, Object>> first = rows(conn, "SELECT TOP 1 zlbh,suolx FROM ("
			+ "SELECT zlbh,'1' suolx,ckmc ck,kwbh kw,zt FROM cprkzl UNION ALL SELECT zlbh,'2',ckmc,kwbh,zt FROM ckzl"
			+ " UNION ALL SELECT zlbh,CASE WHEN lx=1 THEN '1' ELSE '2' END,ckdm,kwbh,zt FROM qtzl"
			+ " UNION ALL SELECT zlbh,'2',zcck,zckw,zt FROM cpzkzl UNION ALL SELECT zlbh,'1',zrck,zrkw,zt FROM cpzkzl) z"
			+ " WHERE kw=? AND ISNULL(ck,?)=? AND ISNULL(zt,'')<>'2' ORDER BY zlbh", kwbh, ck, ck);
		if(first.isEmpty())
			update(conn, "UPDATE kwjbxx SET sfsd='0',suolx=NULL WHERE ckmc=? AND kwbh=? AND suolx IS NOT NULL", ck, kwbh);
		else
			update(conn, "UPDATE kwjbxx SET sfsd=?,suolx=? WHERE ckmc=? AND kwbh=? AND ISNULL(xnkw,'0')='0'"
				+ " AND (ISNULL(sfsd,'0')='0' OR suolx IS NOT NULL)", str(first.get(0).get("zlbh")), first.get(0).get("suolx"), ck, kwbh);
	}
}
