/*
 * Static helpers for server-side code. They read configuration values per connection pool, draw
 * and roll back instance numbers, and load ticket and report models. They also look up users,
 * fetch and fill stored SQL text, quote literals, and parse text into numbers. getConfig and
 * notifyConfigValueChanged share one synchronized cache keyed by pool name, and getConfig also
 * feeds the position and batch-number helpers. getNgForCode and removeNgCode share a separate
 * per-process code table.
 */
package com.ralvolor.wms.util;

import com.solrinix.dbvisit.DB;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.tools.sreport.data.ReportModel;
import com.solrinix.tools.tm.data.TicketModel;
import com.solrinix.tools.tm.server.RMAccesser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ServerUtil {
    /**
     * Matches a run of commas, semicolons or whitespace, so splitting "a, b;c" with it gives "a",
     * "b" and "c".
     */
    public static Pattern 分隔符匹配 = Pattern.compile("[,;\\s]+");

    /**
     * The procedure reads the increment from params[1] and writes its result into params[0], which
     * is returned.
     */
    public static Integer nextInstNo(DB db, int increment) {
        Object[] params = new Object[2];
        params[1] = new Integer(increment);
        db.callProcedure(
                "p_instNoCreator",
                params,
                0,
                4);
        Integer r = (Integer) params[0];
        return r;
    }

    /**
     * Numbers are truncated with intValue, so 3.9 gives 3, and anything else is parsed from its
     * text. A parse failure or a null (whose toString throws) is caught and gives 0, so "1.5" also
     * gives 0.
     */
    public static int getInt(Object obj) {
        int value = 0;
        try {
            value = obj instanceof Number ? ((Number) obj).intValue() : Integer.parseInt(obj.toString());
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * The outer key is the pool name and the inner key is the config id. Ids with no row are never
     * stored, so each lookup of them queries the table again.
     */
    private static Map<String, Map<String, String>> 系统配置信息 =
            new HashMap<String, Map<String, String>>();

    /**
     * Synchronized because this method and notifyConfigValueChanged both read and write the same
     * plain HashMaps.
     */
    public static synchronized String getConfig(DB db, String id_config) {
        Map<String, String> 指定数据库连接的配置信息 = 系统配置信息.get(db.getPool().getName());
        if (指定数据库连接的配置信息 == null) {
            指定数据库连接的配置信息 = new HashMap<String, String>();
            系统配置信息.put(db.getPool().getName(), 指定数据库连接的配置信息);
        }
        String value = 指定数据库连接的配置信息.get(id_config);
        if (value == null) {
            value = (String) db.getSingleField(
                    "SELECT dqz FROM sys_config WHERE ID_pzx=?", id_config);
            // DB.EMPTY is compared by identity as the no-row marker; the method then returns null
            // and caches nothing.
            if (value == DB.EMPTY) {
                value = null;
            } else {
                指定数据库连接的配置信息.put(id_config, value);
            }
        }
        return value;
    }

    public static String getTime() {
        Date date = new Date();//获取一个Date类的对象，获取当前时间
        // A formatter is built on each call because SimpleDateFormat is not thread-safe and cannot
        // be shared across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//写时间的格式 "2015-08-11 17:25:40"
        String nowTime = sdf.format(date);//返回一个String型的时间
        return nowTime;
    }

    public static String stringToMD5(String plainText) {
        byte[] secretBytes = null;
        try {
            secretBytes = MessageDigest.
                    getInstance("md5").digest(
                    plainText.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(
                    "没有这个md5算法！");
        }
        // Signum 1 reads the digest as positive. toString(16) drops leading zeros, so a digest
        // whose first byte is 0x0a gives 31 hex digits and the loop adds one "0".
        String md5code = new BigInteger(1, secretBytes).toString(16);
        while (md5code.length() < 32) {
            md5code = "0" + md5code;
        }
        return md5code;
    }

    /**
     * Changes only pools that getConfig has already cached; otherwise the next getConfig reads the
     * database anyway.
     */
    public static synchronized void notifyConfigValueChanged(DB db, String id_config, String value) {
        Map<String, String> 指定数据库连接的配置信息 = 系统配置信息.get(db.getPool().getName());
        if (指定数据库连接的配置信息 != null) {
            指定数据库连接的配置信息.put(id_config, value);
        }
    }

    public static TicketModel getTicketModel(DB db, String modelName) {
        Connection conn = null;
        try {
            conn = db.getConnection(true);
            List modelData = RMAccesser.getTicketModel(modelName, conn);
            // Element 1 of the accessor's result is an empty list when the named model does not
            // exist, and null is returned in that case.
            if (((List) modelData.get(1)).size() == 0) {//单据模板不存在
                return null;
            }
            TicketModel tm = new TicketModel(modelData);
            return tm;
        } finally {
            // Runs for both returns and for exceptions, so the connection always goes back to the
            // pool.
            if (conn != null) {
                db.freeConnection(conn);
            }
        }
    }

    public static ReportModel getReportModel(DB db, String modelName) {
        Connection conn = null;
        try {
            conn = db.getConnection(true);
            ReportModel rm = new ReportModel(
                    com.solrinix.tools.sreport.server.RMAccesser.getReportModel(modelName, conn));
            return rm;
        } finally {
            if (conn != null) {
                db.freeConnection(conn);
            }
        }
    }

    public static UserInfoData getUser(DB db, String yhm, String mm) throws IllegalAccessException {
        // Only rows with sfky=1 are found. A missing row and a wrong mm value throw different
        // messages.
        Map data = db.getSingleRow(
                "SELECT yhm,mm,xm,qxdh,jbjs,bgck,gzbm\nFROM ZC_YHXX WHERE yhm=? AND sfky=1", yhm);
        if (data == null) {
            throw new IllegalAccessException("不存在的有效用户 " + yhm);
        }
        if (!data.get("mm").equals(mm)) {
            throw new IllegalAccessException("登录密码不正确");
        }
        UserInfoData uid = new UserInfoData();
        uid.setYhm((String) data.get("yhm"));
        uid.setXm((String) data.get("xm"));
        // These four columns are stored as plain entries on the user object rather than through
        // setters.
        uid.put("qxdh", data.get("qxdh"));
        uid.put("jbjs", data.get("jbjs"));
        uid.put("bgck", data.get("bgck"));
        uid.put("gzbm", data.get("gzbm"));
        return uid;
    }

    public static boolean isNull(Object one) {
        // Only null and "" count as empty; " " does not.
        if (one == null || one.equals("")) {
            return true;
        }
        return false;
    }

    public static String getSpecifiedStatement(DB db, String ID, Object... placeholdsValue) {
        if (ID == null) {
            throw new NullPointerException();
        }
        String fetchSql = "SELECT SQL_string FROM sys_SQL_statements WHERE ID=?";
        String raw = (String) db.getSingleField(fetchSql, ID);
        if (raw == DB.EMPTY) {
            throw new IllegalArgumentException("无效ID " + ID);
        }
        if (placeholdsValue != null && placeholdsValue.length > 0) {
            Object[] args = new Object[placeholdsValue.length];
            for (int i = 0; i < args.length; i++) {
                // Numbers are passed as strings so MessageFormat does not format them by locale;
                // 1234 stays "1234" instead of "1,234".
                args[i] = placeholdsValue[i] instanceof Number ? placeholdsValue[i].toString() : placeholdsValue[i];
            }
            // MessageFormat treats a single quote as an escape. Doubling the quotes first keeps
            // SQL literals, so WHERE a='{0}' with "x" becomes WHERE a='x'.
            return MessageFormat.format(raw.replace("'", "''"), args);
        }
        return raw;
    }

    public static String convert(String fieldValue, boolean isString) {
        // Null or "" becomes the bare SQL NULL. A non-string is returned as is, and O'Neil becomes
        // 'O''Neil'.
        if (isNull(fieldValue)) {
            return "NULL";
        }
        if (!isString) {
            return fieldValue;
        }
        //单引号转义，防止SQL注入
        return "'" + fieldValue.replace("'", "''") + "'";
    }

    public static void log(DB db, String table, String czms) {
    }

    public static void log(DB db, String table, String czms, String djbh) {
    }

    public static void log(DB db, String table, int czdm, String djbh, Map djxx) {
    }

    public static void log(DB db, String table, int czdm, String djbh, Map djxx, String zy) {
    }

    public static void log(DB db, String table, String czms, String djbh, String zy) {
    }

    public static void log(DB db, String table, String czms, String djbh, String zy, Object rq) {
    }

    public static void 封账检查(DB db) {
        // Throws when the closing flag is set and its date is not later than now, so callers run
        // this before changing stock.
        if (db.hasAnyData("SELECT 2 FROM dual WHERE 封账标记=1 AND 封账日期<=GETDATE()", null)) {
            throw new IllegalStateException("已做封账处理，不能进行库存变动操作");
        }
    }

    private static Map<String, Map<String, String>> 代码名称对照表值 =
            new Hashtable<String, Map<String, String>>();

    /**
     * 取指定制程的NG判定代码对应的名称。
     *
     * @param wmsdb     连接池
     * @param processId 制程ID
     * @param ng_Code   NG判定代码
     * @return NG判定代码对应的名称
     */
    public static String getNgForCode(DB wmsdb, String processId, String ng_Code) {
        // The first call for a process loads all of its codes. An unknown code then yields "待定"
        // without reloading.
        String sbm = processId + ".NG_Codes";
        Map<String, String> dzb = 代码名称对照表值.get(sbm);
        if (dzb == null) {
            dzb = new Hashtable<String, String>();
            List<List> d = wmsdb.getVDataWithPrepareStatement(
                    "SELECT NG_Code,NG FROM sc_NG_Judgements WHERE ProcessID=?", processId);
            for (List<String> one : d) {
                dzb.put(one.get(0), one.get(1));
            }
            代码名称对照表值.put(sbm, dzb);
        }
        String ng = dzb.get(ng_Code);
        if (ng == null) {
            ng = "待定";
        }
        return ng;
    }

    /**
     * 清除指定制程的NG代码名称缓存，后续需重新获取才获得修改结果显示
     *
     * @param processId 制程ID
     * @param ng_code   NG代码
     */
    public static void removeNgCode(String processId, String ng_code) {
        String sbm = processId + ".NG_Codes";
        // Drops the whole table for the process regardless of ng_code, so the next getNgForCode
        // reloads every code.
        代码名称对照表值.remove(sbm);
    }

    public static double doubleValue(Object strValue) {
        // Null and "" give 0, and text that fails to parse also gives 0; "2.5" gives 2.5.
        if (isNull(strValue)) {
            return 0;
        }
        if (strValue instanceof Number) {
            return ((Number) strValue).doubleValue();
        }
        double value = 0;
        try {
            value = strValue instanceof Number ?
                    ((Number) strValue).doubleValue() : Double.parseDouble(strValue.toString());
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * 获取材料代码使用字串的始末位置.
     *
     * @return [0]-开始点（从0计数）,[1]-结束点+1
     */
    public static int[] getCldmStartAndEnd(DB wmsdb) {
        // The config text is "start,length" with a 1-based start. "9,4" gives [8,12], the same as
        // the defaults, and a value with no comma makes substring throw.
        int start = 8;
        int length = 4;
        String 获取材料代码字串参数 = getConfig(wmsdb, "get_cells_cldm");
        if (!isNull(获取材料代码字串参数)) {
            int indexSep = 获取材料代码字串参数.indexOf(',');
            start = Integer.parseInt(获取材料代码字串参数.substring(0, indexSep).trim()) - 1;
            length = Integer.parseInt(获取材料代码字串参数.substring(1 + indexSep).trim());
        }
        return new int[]{start, start + length};
    }

    /**
     * 获取PCH使用字串的始末位置.
     *
     * @return [0]-开始点（从0计数）,[1]-结束点+1
     */
    public static int[] getPchStartAndEnd(DB wmsdb) {
        // Same format as get_cells_cldm; "1,6" gives [0,6], while the default is [0,4].
        int start = 0;
        int length = 4;
        String 获取批次号字串参数 = getConfig(wmsdb, "get_cells_pch");
        if (!isNull(获取批次号字串参数)) {
            int indexSep = 获取批次号字串参数.indexOf(',');
            start = Integer.parseInt(获取批次号字串参数.substring(0, indexSep).trim()) - 1;
            length = Integer.parseInt(获取批次号字串参数.substring(1 + indexSep).trim());
        }
        return new int[]{start, start + length};
    }

    /**
     * 根据条件参数判断指定批号是否满足库存接收条件
     *
     * @return true-根据条件参数可以接收该批号,否则不可接收
     */
    public static boolean isValidBatchNo(DB db, String cpbh, String ph) {
        String noRegex = getConfig(db, "srkz.lpxx.regex");
        // With no regex configured every batch number passes. Otherwise ph must match the whole
        // pattern, so "[0-9]{8}" rejects "A1234567".
        return !(noRegex != null && noRegex.length() > 0
                && !ph.matches(noRegex));
    }

    public static void rollbackInstNo(DB db, int increment, Integer current) {
        // The WHERE clause changes the counter only while it still equals current; once it has
        // moved on, no row is updated.
        db.preparedUpdate(
                "UPDATE instNo SET currentNo=currentNo-? WHERE currentNo=?",
                new Object[]{increment, current}, false);
    }

    public static String getError(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The text holds the full trace, including the cause chain that printStackTrace writes.
        e.printStackTrace(pw);
        return sw.toString();
    }

    public static void main(String[] args) {
        System.out.println(stringToMD5("00000000-0000-0000-0000-0000000000002021-06-29 09:53:02"));

    }

}
