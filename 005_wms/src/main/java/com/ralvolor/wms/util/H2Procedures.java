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

	// issue 12: reports, settlement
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
		try(ResultSet rs = conn.createStatement().executeQuery(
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
	 * of the outbound documents to a customer dated that day, unaudited ones only or (shbj 1) the
	 * audited ones too: cpbh, cpmc, jzl, jldw, lpxx, sl (quantity), js (boxes), lssl (quantity
	 * arranged to be pulled out).
	 */
	public static ResultSet TF_ckfhtj(Connection conn, String date, int shbj) throws SQLException
	{
		PreparedStatement ps = conn.prepareStatement("SELECT m.cpbh,MAX(ISNULL(m.cpmc,c.cpmc)) cpmc,"
				+ "MAX(ISNULL(m.jzl,c.jzl)) jzl,MAX(ISNULL(m.jldw,c.jldw)) jldw,m.lpxx,SUM(m.shsl) sl,SUM(m.js) js,"
				+ "SUM(m.yapsl) lssl FROM ckd d JOIN ckdmx m ON m.ckdh=d.ckdh LEFT JOIN cpxx c ON c.cpbh=m.cpbh"
				+ " WHERE ISNULL(d.shdw,d.khbh) IS NOT NULL AND CAST(d.shrq AS DATE)=CAST(? AS DATE)"
				+ " AND (? = 1 OR ISNULL(d.zt,'0')='0') GROUP BY m.cpbh,m.lpxx");
		ps.setString(1, date);
		ps.setInt(2, shbj);
		return ps.executeQuery();
	}
}
