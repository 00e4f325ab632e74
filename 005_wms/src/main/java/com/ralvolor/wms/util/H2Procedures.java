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

	// issue 10: outbound orders and instructions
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

	/** Finishes outbound instruction zlbh: p_finishInstruction moves its stock. */
	private static void ckFinish(Connection conn, String zlbh) throws SQLException
	{
		try(PreparedStatement ps = conn.prepareStatement("CALL p_finishInstruction(?,?)"))
		{
			ps.setString(1, "ckzl");
			ps.setInt(2, Integer.parseInt(zlbh.trim()));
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
}
