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

	// issue 11: warehouse operations (stock counts, quality-status slips, pallet outbound, transfers)

	/**
	 * p_finishPdd(yhm, dh): closes stock count dh. Each counted stock record (cpPddMx.sjsl given)
	 * takes the counted quantity; records counted as 0 are removed; the counted cells' zsl follow.
	 */
	public static void p_finishPdd(Connection conn, String yhm, String dh) throws SQLException
	{
		Object sftz = single(conn, "SELECT ISNULL(sftz,'0') FROM cpPdd WHERE dh=?", dh);
		if(sftz == null)
			throw new SQLException("盘点单 " + dh + " 不存在");
		if(!"0".equals(sftz.toString()))
			throw new SQLException("盘点单 " + dh + " 已经审核");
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
		try(ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM cpkcxx WHERE 1=0"))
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
				if(sl == null || sl.signum() <= 0 || sl.compareTo(k.getBigDecimal("sl")) > 0)
					throw new SQLException("库位 " + k.getString("kwbh") + " 的 " + k.getString("cpbh") + " 出库数量 " + sl + " 不在 0 与可出量 " + k.getBigDecimal("sl") + " 之间");
				if(single(conn, "SELECT 2 FROM ckd WHERE ckdh=?", ckdh) == null)
					update(conn, "INSERT INTO ckd(ckdh,cklx,ckbh,zlx,zl,shdw,khbh,bz,yhm,scsj,xzrq,zt,sflz,限定出库口) VALUES(?,?,?,?,?,?,?,?,?,GETDATE(),GETDATE(),'1','0',?)",
							ckdh, cklx, k.getString("ckmc"), zlx, zl, shdw, khbh, bz, yhm, tpcrk);
				Object mxbh = single(conn, "SELECT ISNULL(MAX(mxbh),0)+1 FROM ckdmx WHERE ckdh=?", ckdh);
				update(conn, "INSERT INTO ckdmx(ckdh,mxbh,cpbh,cpmc,cpgg1,cpgg2,cpgg3,jldw,jzl,lpxx,zlzt,shsl,yapsl,txm,orderno) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						ckdh, mxbh, k.getString("cpbh"), k.getString("cpmc"), k.getString("cpgg1"), k.getString("cpgg2"),
						k.getString("cpgg3"), k.getString("cjldw"), k.getBigDecimal("cjzl"), k.getString("lpxx"), k.getString("zlzt"), sl, sl,
						k.getString("txm"), k.getString("orderno"));
				Object zlbh = single(conn, "SELECT MAX(zlbh) FROM ckzl WHERE pzbh=? AND kwbh=? AND ISNULL(tpbh,'')=ISNULL(?,'')", ckdh, k.getString("kwbh"), k.getString("tpbh"));
				if(zlbh == null)
					zlbh = p_instNoCreator(conn, 1);
				update(conn, "INSERT INTO ckzl(zlbh,jlh,mxbh,pzbh,ckmc,kwbh,tpbh,cpbh,lpxx,zlzt,txm,gydw,sl,ykcs,bzl,tpcrk,czr,zt,scsj,orderno)"
						+ " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'0',GETDATE(),?)",
						zlbh, jlh, mxbh, ckdh, k.getString("ckmc"), k.getString("kwbh"), k.getString("tpbh"), k.getString("cpbh"),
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

	private static int update(Connection conn, String sql, Object... args) throws SQLException
	{
		try(PreparedStatement ps = conn.prepareStatement(sql))
		{
			for(int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			return ps.executeUpdate();
		}
	}
}
