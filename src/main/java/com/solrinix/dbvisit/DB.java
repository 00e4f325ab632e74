package com.solrinix.dbvisit;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * One database reached through JDBC, with a small pool of connections. Every statement takes its
 * values as PreparedStatement parameters. Read values come back as Strings; a SQL NULL becomes
 * {@link #NULL}, a missing row {@link #EMPTY} (both compared by identity). SQL errors are thrown
 * as RuntimeException with the database's message.
 */
public class DB {
    /** Returned by getSingleField when the query gives no row. */
    public static final Object EMPTY = new String("");
    /** Stands for a SQL NULL value in read rows; as a parameter it binds NULL. */
    public static final Object NULL = new String("");

    /** The connections of one database. */
    public static class Pool {
        private final String name;
        private final String url;
        private final String user;
        private final String password;
        private final Deque<Connection> idle = new ArrayDeque<Connection>();

        Pool(String name, String url, String user, String password) {
            this.name = name;
            this.url = url;
            this.user = user;
            this.password = password;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        Connection take() throws SQLException {
            synchronized (idle) {
                while (!idle.isEmpty()) {
                    Connection c = idle.pop();
                    if (!c.isClosed()) {
                        return c;
                    }
                }
            }
            return DriverManager.getConnection(url, user, password);
        }

        void release(Connection c) {
            try {
                if (c.isClosed()) {
                    return;
                }
                if (!c.getAutoCommit()) {
                    c.rollback();
                    c.setAutoCommit(true);
                }
                synchronized (idle) {
                    if (idle.size() < 10) {
                        idle.push(c);
                        return;
                    }
                }
                c.close();
            } catch (SQLException e) {
                try {
                    c.close();
                } catch (SQLException ignore) {
                }
            }
        }

        void closeAll() {
            synchronized (idle) {
                for (Connection c : idle) {
                    try {
                        c.close();
                    } catch (SQLException ignore) {
                    }
                }
                idle.clear();
            }
        }
    }

    private final Pool pool;

    public DB(String name, String url, String user, String password) {
        this.pool = new Pool(name, url, user, password);
    }

    public Pool getPool() {
        return pool;
    }

    public Connection getConnection(boolean autoCommit) {
        Connection c = null;
        try {
            c = pool.take();
            c.setAutoCommit(autoCommit);
            return c;
        } catch (SQLException e) {
            if (c != null) {
                try {
                    c.close();
                } catch (SQLException ignore) {
                }
            }
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void freeConnection(Connection conn) {
        if (conn != null) {
            pool.release(conn);
        }
    }

    /** Closes the idle connections. */
    public void close() {
        pool.closeAll();
    }

    // ---------------------------------------------------------------- statement text

    /** "INSERT INTO table(f1,f2)VALUES(?,?)" */
    public static String prepareInsertStmt(String table, String... fields) {
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(table).append('(');
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(fields[i]);
        }
        return sb.append(")VALUES(").append(createQuestionMarks(fields.length)).append(')').toString();
    }

    /**
     * "UPDATE table SET f1=?,f2=? WHERE k1=? AND k2=?". fields and keys are a String or an array
     * of names; "=?" is appended to each key, so a key "zt!" gives "zt!=?" and "shzt=0 AND zhdh"
     * gives "shzt=0 AND zhdh=?".
     */
    public static String prepareUpdateStmt(String table, Object fields, Object keys) {
        StringBuilder sb = new StringBuilder("UPDATE ").append(table).append(" SET ");
        String[] f = names(fields);
        for (int i = 0; i < f.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(f[i]).append("=?");
        }
        return appendWhere(sb, keys).toString();
    }

    /** "DELETE FROM table WHERE k1=? AND k2=?" (keys as in prepareUpdateStmt). */
    public static String prepareDeleteStmt(String table, Object keys) {
        return appendWhere(new StringBuilder("DELETE FROM ").append(table), keys).toString();
    }

    /** "?,?,?" with n marks. */
    public static String createQuestionMarks(int n) {
        StringBuilder sb = new StringBuilder(n * 2);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    private static String[] names(Object o) {
        if (o == null) {
            return new String[0];
        }
        if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            String[] s = new String[a.length];
            for (int i = 0; i < a.length; i++) {
                s[i] = String.valueOf(a[i]);
            }
            return s;
        }
        return new String[]{o.toString()};
    }

    private static StringBuilder appendWhere(StringBuilder sb, Object keys) {
        String[] k = names(keys);
        for (int i = 0; i < k.length; i++) {
            sb.append(i == 0 ? " WHERE " : " AND ").append(k[i]).append("=?");
        }
        return sb;
    }

    // ---------------------------------------------------------------- queries

    /** First column of the first row; EMPTY when there is no row, NULL for a SQL NULL. */
    public Object getSingleField(String sql, Object params) {
        List<List<Object>> rows = query(sql, params, 1, null);
        return rows.isEmpty() ? EMPTY : rows.get(0).get(0);
    }

    /** The first row by column name (a CaseInsensitiveMap), or null when there is no row. */
    public Map getSingleRow(String sql, Object params) {
        List<Map> rows = getMappedRows(sql, params, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean hasAnyData(String sql, Object params) {
        return !query(sql, params, 1, null).isEmpty();
    }

    /** All rows, each a CaseInsensitiveMap of column name → value. */
    public List getMappedRowsData(String sql, Object params) {
        return getMappedRows(sql, params, 0);
    }

    /** All rows, each a Vector of the column values. */
    public Vector getVDataWithPrepareStatement(String sql, Object params) {
        return toVectors(query(sql, params, 0, null));
    }

    public List getVDataWithException(String sql) {
        return getVDataWithPrepareStatement(sql, null);
    }

    /** The first column of all rows. */
    public List getSingleVDataException(String sql, Object params) {
        List<List<Object>> rows = query(sql, params, 0, null);
        List<Object> col = new ArrayList<Object>(rows.size());
        for (List<Object> r : rows) {
            col.add(r.get(0));
        }
        return col;
    }

    private List<Map> getMappedRows(String sql, Object params, int max) {
        List<String> labels = new ArrayList<String>();
        List<List<Object>> rows = query(sql, params, max, labels);
        List<Map> maps = new ArrayList<Map>(rows.size());
        for (List<Object> r : rows) {
            CaseInsensitiveMap m = new CaseInsensitiveMap(labels.size() * 2);
            for (int i = 0; i < labels.size(); i++) {
                m.put(labels.get(i), r.get(i));
            }
            maps.add(m);
        }
        return maps;
    }

    private static Vector toVectors(List<List<Object>> rows) {
        Vector<Vector<Object>> v = new Vector<Vector<Object>>(rows.size());
        for (List<Object> r : rows) {
            v.add(new Vector<Object>(r));
        }
        return v;
    }

    /** Runs a query; max 0 = all rows; labels (if given) receives the column labels. */
    private List<List<Object>> query(String sql, Object params, int max, List<String> labels) {
        Connection c = getConnection(true);
        try {
            PreparedStatement ps = c.prepareStatement(translate(sql));
            try {
                bind(ps, toParams(params));
                if (max > 0) {
                    ps.setMaxRows(max);
                }
                ResultSet rs = ps.executeQuery();
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                if (labels != null) {
                    for (int i = 1; i <= n; i++) {
                        labels.add(md.getColumnLabel(i));
                    }
                }
                List<List<Object>> rows = new ArrayList<List<Object>>();
                while (rs.next()) {
                    List<Object> row = new ArrayList<Object>(n);
                    for (int i = 1; i <= n; i++) {
                        row.add(value(rs, i));
                    }
                    rows.add(row);
                }
                rs.close();
                return rows;
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw failure(e, sql);
        } finally {
            freeConnection(c);
        }
    }

    /** A read value as the callers expect it: String, NULL, or byte[] for binary data. */
    private static Object value(ResultSet rs, int i) throws SQLException {
        Object o = rs.getObject(i);
        if (o == null) {
            return NULL;
        }
        if (o instanceof byte[]) {
            return o;
        }
        if (o instanceof Boolean) {
            return ((Boolean) o) ? "1" : "0";
        }
        return rs.getString(i);
    }

    // ---------------------------------------------------------------- updates

    public boolean preparedUpdate(String sql) {
        return preparedUpdate(sql, null, false);
    }

    /**
     * Runs one statement, or a List of statements with a List of parameters (each an Object[] or
     * a single value), in one transaction. A single statement with a List of Object[] runs once
     * per array. With mustChange the statements other than procedure calls must change at least
     * one row in all, or nothing is kept and an exception is thrown.
     *
     * @return true when some row was changed
     */
    public boolean preparedUpdate(Object sql, Object params, boolean mustChange) {
        List<String> sqls = new ArrayList<String>();
        List<Object[]> values = new ArrayList<Object[]>();
        if (sql instanceof List) {
            List<?> ls = (List<?>) sql;
            List<?> lp = params instanceof List ? (List<?>) params
                    : params instanceof Object[] ? java.util.Arrays.asList((Object[]) params) : null;
            for (int i = 0; i < ls.size(); i++) {
                sqls.add((String) ls.get(i));
                values.add(toParams(lp != null && i < lp.size() ? lp.get(i) : null));
            }
        } else if (params instanceof List && !((List<?>) params).isEmpty() && allArrays((List<?>) params)) {
            for (Object p : (List<?>) params) {
                sqls.add((String) sql);
                values.add((Object[]) p);
            }
        } else {
            sqls.add((String) sql);
            values.add(toParams(params));
        }
        return execute(sqls, values, mustChange);
    }

    /** Runs sql once per parameter array (Object[][] or a List), in one transaction. */
    public void batchUpdate(String sql, Object rows) {
        List<String> sqls = new ArrayList<String>();
        List<Object[]> values = new ArrayList<Object[]>();
        Iterable<?> it = rows instanceof Object[] ? java.util.Arrays.asList((Object[]) rows) : (List<?>) rows;
        for (Object p : it) {
            sqls.add(sql);
            values.add(toParams(p));
        }
        execute(sqls, values, false);
    }

    /** Calls a stored procedure: {call name(?,..)} with the given parameters. */
    public void callProcedure(String name, Object... params) {
        Object[] p = params == null ? new Object[]{null} : params;
        execute(Collections.singletonList(callStmt(name, p.length)), Collections.singletonList(p), false);
    }

    /** Calls a stored procedure once per parameter array of the list, in one transaction. */
    public void callProcedure(String name, List paramRows) {
        List<String> sqls = new ArrayList<String>();
        List<Object[]> values = new ArrayList<Object[]>();
        for (Object p : paramRows) {
            Object[] a = toParams(p);
            sqls.add(callStmt(name, a.length));
            values.add(a);
        }
        execute(sqls, values, false);
    }

    /**
     * Calls a stored procedure whose parameter params[outIndex] is an OUT parameter of the given
     * java.sql.Types type; its value is stored back into params[outIndex]. The procedure is an H2
     * function of the IN parameters (all but outIndex) whose single result is the OUT value.
     */
    public void callProcedure(String name, Object[] params, int outIndex, int sqlType) {
        Object[] in = new Object[params.length - 1];
        for (int i = 0, j = 0; i < params.length; i++) {
            if (i != outIndex) {
                in[j++] = params[i];
            }
        }
        Connection c = getConnection(false);
        String sql = "CALL " + name + "(" + createQuestionMarks(in.length) + ")";
        try {
            PreparedStatement ps = c.prepareStatement(sql);
            Object out = null;
            try {
                bind(ps, in);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    out = rs.getObject(1);
                }
                rs.close();
            } finally {
                ps.close();
            }
            c.commit();
            if (out != null && (sqlType == Types.INTEGER || sqlType == Types.SMALLINT || sqlType == Types.TINYINT)) {
                out = out instanceof Number ? Integer.valueOf(((Number) out).intValue()) : Integer.valueOf(out.toString().trim());
            } else if (out != null && (sqlType == Types.VARCHAR || sqlType == Types.CHAR || sqlType == Types.NVARCHAR)) {
                out = out.toString();
            }
            params[outIndex] = out;
        } catch (SQLException e) {
            throw failure(e, sql);
        } finally {
            freeConnection(c);
        }
    }

    private static String callStmt(String name, int n) {
        return "CALL " + name + "(" + createQuestionMarks(n) + ")";
    }

    private static boolean allArrays(List<?> l) {
        for (Object o : l) {
            if (!(o instanceof Object[])) {
                return false;
            }
        }
        return true;
    }

    private static boolean isCall(String sql) {
        String s = sql.trim();
        if (s.startsWith("{")) {
            s = s.substring(1).trim();
        }
        s = s.toUpperCase();
        return s.startsWith("CALL") || s.startsWith("EXEC");
    }

    private boolean execute(List<String> sqls, List<Object[]> values, boolean mustChange) {
        Connection c = getConnection(false);
        String current = null;
        try {
            int changed = 0;
            boolean checked = false;
            for (int i = 0; i < sqls.size(); i++) {
                current = sqls.get(i);
                PreparedStatement ps = c.prepareStatement(translate(current));
                try {
                    bind(ps, values.get(i));
                    boolean isQuery = ps.execute();
                    if (!isQuery && !isCall(current)) {
                        changed += Math.max(0, ps.getUpdateCount());
                        checked = true;
                    }
                } finally {
                    ps.close();
                }
            }
            if (mustChange && checked && changed == 0) {
                c.rollback();
                throw new IllegalStateException("数据已被修改或不存在，操作未执行");
            }
            c.commit();
            return changed > 0;
        } catch (SQLException e) {
            throw failure(e, current);
        } finally {
            freeConnection(c);
        }
    }

    // ---------------------------------------------------------------- parameters and dialect

    /** null → no parameters; Object[] → itself; List → its elements; else one parameter. */
    private static Object[] toParams(Object params) {
        if (params == null) {
            return new Object[0];
        }
        if (params instanceof Object[]) {
            return (Object[]) params;
        }
        if (params instanceof List) {
            return ((List<?>) params).toArray();
        }
        return new Object[]{params};
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        ParameterMetaData md = null;
        if (params.length == 0 && ps.getParameterMetaData().getParameterCount() > 0) {
            params = new Object[ps.getParameterMetaData().getParameterCount()]; // a lone null value
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v == null || v == NULL) {
                ps.setNull(i + 1, Types.NULL);
            } else if ("".equals(v)) {
                // as on SQL Server, '' for a number or date column stores NULL rather than failing
                if (md == null) {
                    md = ps.getParameterMetaData();
                }
                if (isTextOrUnknown(md, i + 1)) {
                    ps.setString(i + 1, "");
                } else {
                    ps.setNull(i + 1, Types.NULL);
                }
            } else if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                ps.setTimestamp(i + 1, new Timestamp(((java.util.Date) v).getTime()));
            } else if (v instanceof Character) {
                ps.setString(i + 1, v.toString());
            } else {
                ps.setObject(i + 1, v);
            }
        }
    }

    private static boolean isTextOrUnknown(ParameterMetaData md, int i) {
        try {
            switch (md.getParameterType(i)) {
                case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
                case Types.DECIMAL: case Types.NUMERIC: case Types.REAL: case Types.FLOAT:
                case Types.DOUBLE: case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE: case Types.BOOLEAN: case Types.BIT:
                    return false;
                default:
                    return true;
            }
        } catch (SQLException e) {
            return true;
        }
    }

    /** The one place where SQL Server text H2 cannot read is rewritten. */
    static String translate(String sql) {
        String s = sql.trim();
        // JDBC call escape: {call p(?,?)} → CALL p(?,?)
        if (s.startsWith("{") && s.endsWith("}")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        s = updateFrom(fullJoin(s));
        // SQL Server's CAST of a datetime to INT (the day since 1900-01-01, rounded at noon), which H2
        // refuses; the given screens cast only the entry time rksj (a datetime in every table)
        s = s.replaceAll("(?i)CAST\\(\\s*((?:\\w+\\.)?rksj)\\s+AS\\s+INT\\s*\\)", "DATEDIFF(DAY,'1900-01-01',DATEADD(HOUR,12,$1))");
        // SQL Server's CONVERT(date, x, style) of a column: the style shapes only text, so it is left out
        s = s.replaceAll("(?i)\\bCONVERT\\(\\s*(DATE|DATETIME)\\s*,\\s*([\\w.]+)\\s*,\\s*\\d+\\s*\\)", "CONVERT($1,$2)");
        // the Oracle current-date word some given screen filters use: H2 reads LOCALTIMESTAMP
        return s.replaceAll("(?i)\\bsysdate\\b(?=(?:[^']*'[^']*')*[^']*$)", "LOCALTIMESTAMP");
    }

    /**
     * H2 has no FULL JOIN: "SELECT * FROM (P)a FULL JOIN (Q)b ON c" (up to the end of its enclosing
     * parenthesis) becomes the rows of P LEFT JOIN Q and those of Q that match no row of P.
     */
    private static String fullJoin(String s) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\bFULL\\s+(OUTER\\s+)?JOIN\\b").matcher(s);
        if (!m.find())
            return s;
        int p = s.lastIndexOf(')', m.start());
        int depth = 0, pStart = p;
        for (; pStart >= 0; pStart--) {
            depth += s.charAt(pStart) == ')' ? 1 : s.charAt(pStart) == '(' ? -1 : 0;
            if (depth == 0)
                break;
        }
        java.util.regex.Matcher sel = java.util.regex.Pattern.compile("(?i)SELECT\\s+\\*\\s+FROM\\s*$")
                .matcher(s.substring(0, Math.max(pStart, 0)));
        int qEnd = m.end();
        while (qEnd < s.length() && Character.isWhitespace(s.charAt(qEnd)))
            qEnd++;
        for (depth = 0; qEnd < s.length() && s.charAt(qEnd) == '(' | depth > 0; qEnd++)   // past (Q)
            depth += s.charAt(qEnd) == '(' ? 1 : s.charAt(qEnd) == ')' ? -1 : 0;
        int on = s.toUpperCase().indexOf(" ON ", qEnd);
        if (pStart < 0 || !sel.find() || on < 0)
            return s;
        int end = on;
        for (depth = 0; end < s.length() && depth >= 0; end++)
            depth += s.charAt(end) == '(' ? 1 : s.charAt(end) == ')' ? -1 : 0;
        if (depth < 0)
            end--;
        String left = s.substring(pStart, m.start()), right = s.substring(m.end(), on);
        String cond = s.substring(on + 4, end);
        return s.substring(0, sel.start()) + "SELECT * FROM " + left + " LEFT JOIN " + right + " ON " + cond
                + " UNION ALL SELECT * FROM " + left + " RIGHT JOIN " + right + " ON " + cond
                + " WHERE NOT EXISTS(SELECT 1 FROM " + left + " WHERE " + cond + ")" + fullJoin(s.substring(end));
    }

    /**
     * H2 has no "UPDATE t SET c=e,... FROM t, u WHERE w" (t among the FROM tables): it becomes a MERGE
     * of t with one of the FROM rows that meet w for each row of t (SQL Server keeps any one).
     */
    private static String updateFrom(String s) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)^UPDATE\\s+(\\w+)\\s+SET\\s").matcher(s);
        if (!m.find())
            return s;
        String t = m.group(1);
        List<String> set = new ArrayList<String>();
        int depth = 0, start = m.end(), from = -1;
        boolean quoted = false;
        for (int i = start; i < s.length() && from < 0; i++) {
            char ch = s.charAt(i);
            quoted ^= ch == '\'';
            if (quoted)
                continue;
            depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
            if (depth == 0 && ch == ',') {
                set.add(s.substring(start, i));
                start = i + 1;
            } else if (depth == 0 && Character.isWhitespace(s.charAt(i - 1)) && s.regionMatches(true, i, "FROM", 0, 4)
                    && i + 4 < s.length() && Character.isWhitespace(s.charAt(i + 4))) {
                set.add(s.substring(start, i));
                from = i;
            }
        }
        if (from < 0)
            return s;
        StringBuilder src = new StringBuilder("SELECT ").append(t).append("._ROWID_ r_"), upd = new StringBuilder();
        for (int k = 0; k < set.size(); k++) {
            String[] ce = set.get(k).split("=", 2);
            src.append(',').append(ce[1].trim()).append(" v").append(k).append('_');
            upd.append(k > 0 ? "," : "").append(ce[0].trim()).append("=s_.v").append(k).append('_');
        }
        return "MERGE INTO " + t + " USING (SELECT * FROM (" + src + ",ROW_NUMBER() OVER(PARTITION BY " + t + "._ROWID_) n_ "
                + s.substring(from) + ") x_ WHERE n_=1) s_ ON " + t + "._ROWID_=s_.r_ WHEN MATCHED THEN UPDATE SET " + upd;
    }

    private static RuntimeException failure(SQLException e, String sql) {
        System.err.println("SQL failed: " + sql + "\n  " + e.getMessage());
        return new RuntimeException(e.getMessage(), e);
    }
}
