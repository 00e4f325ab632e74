/*
 * Runs SQL text submitted by a logged-in user on one borrowed connection and returns one result
 * per non-blank statement. The login check runs before any SQL. ScriptReader splits the text into
 * statements, and each one runs on the same Statement, so earlier statements have already run when
 * a later one fails. Results are lists of strings or update counts.
 */
package com.ralvolor.wms.sys.server;

import com.solrinix.dbvisit.DB;
import com.solrinix.servlet.ASService;
import com.solrinix.servlet.OperationInterface;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.h2.util.ScriptReader;

/**
 * 脚本执行器（类别 -3，BScriptExecutor）：0 逐条执行 SQL 脚本（语句以 ; 分隔），每条语句返回
 * 一个结果：查询为行的 Vector（第一行为列名），其余为影响行数。一条语句出错时停止并报告是第几条。只执行已登录用户的脚本。
 */
public class ScriptManager implements OperationInterface {
    private final DB wmsdb;

    public ScriptManager(DB wmsdb) {
        this.wmsdb = wmsdb;
    }

    @Override
    public Object manageOperation(int opr, Object arg, Object user) throws Exception {
        if (opr != 0)
            throw new IllegalArgumentException("脚本执行器没有操作 " + opr);
        // Checked before the script is parsed or a connection is taken.
        ASService.checkLoggedIn(user);
        List<Object> results = new ArrayList<Object>();
        ScriptReader reader = new ScriptReader(new StringReader((String) arg));
        Connection conn = wmsdb.getConnection(true);
        try {
            Statement st = conn.createStatement();
            try {
                // Blank statements are skipped and add no result.
                for (String sql; (sql = reader.readStatement()) != null;) {
                    if (sql.trim().length() == 0)
                        continue;
                    try {
                        // results.size()+1 is the position of the failing statement among the
                        // non-blank ones.
                        results.add(st.execute(sql) ? rows(st.getResultSet()) : Integer.valueOf(st.getUpdateCount()));
                    } catch (SQLException e) {
                        throw new IllegalStateException("第 " + (results.size() + 1) + " 条语句出错: " + e.getMessage());
                    }
                }
            } finally {
                // The statement is closed before the connection is handed back.
                st.close();
            }
        } finally {
            wmsdb.freeConnection(conn);
        }
        return results;
    }

    /**
     * The first row holds the column labels. Every value is read with getString, so cells are
     * strings or null.
     */
    private static Vector<Vector<Object>> rows(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Vector<Object> names = new Vector<Object>();
        for (int i = 1; i <= md.getColumnCount(); i++)
            names.add(md.getColumnLabel(i));
        rows.add(names);
        while (rs.next()) {
            Vector<Object> row = new Vector<Object>();
            for (int i = 1; i <= md.getColumnCount(); i++)
                row.add(rs.getString(i));
            rows.add(row);
        }
        rs.close();
        return rows;
    }
}
