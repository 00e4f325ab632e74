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
}
