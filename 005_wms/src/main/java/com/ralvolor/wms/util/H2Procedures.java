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
}
