/*
 * Serves one category of server requests for system management. manageOperation unpacks each
 * request's arguments and dispatches by operation code to one of these groups: property lookups,
 * log reading, per-user file upload and download, configuration and table-field maintenance,
 * ticket and report templates, and image-field reads. Most database work goes through query and
 * update. Each of those borrows a connection from wmsdb, runs one prepared statement and frees the
 * connection, so separate calls never share a transaction. The log and upload directories are
 * relative paths, so they resolve against the server process's working directory.
 */
package com.ralvolor.wms.sys.server;

import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.sys.data.Constant;
import com.ralvolor.wms.util.ServerUtil;
import com.solrinix.client.HTTPRequest;
import com.solrinix.dbvisit.DB;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.swing.ComboItem;
import com.solrinix.tools.tm.server.RMAccesser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * 系统管理（类别 1）：系统属性、颜色、日志、文件上传下载、配置项、表字段、票据模板、图片字段。
 */
public class SysManager implements OperationInterface, Constant {

    /** 服务器日志目录（LogWriter 写入处） */
    static final File LOG_DIR = new File("logs");
    /** 上传文件的存放目录，每个用户一个子目录 */
    static final File FILE_DIR = new File("files");

    /**
     * One letter or underscore followed by at most 63 letters, digits or underscores, so names of
     * 1 to 64 characters pass. Table and column names cannot be bound as statement parameters, so
     * every name spliced into SQL text here must match this first.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_]{0,63}");
    /**
     * Accepts a bare type word such as "int", or a word with one size argument in parentheses. The
     * argument may be a number, "max", or "precision, scale", as in "varchar(50)", "nvarchar(max)"
     * or "decimal (18, 4)". At most one space is allowed before the parenthesis.
     */
    private static final Pattern DATA_TYPE = Pattern.compile(
            "[A-Za-z]+( ?\\(\\s*(\\d+|max)(\\s*,\\s*\\d+)?\\s*\\))?");

    /**
     * Connection source for every statement in this class; each helper takes a connection and
     * returns it in its own finally block.
     */
    protected DB wmsdb;

    public SysManager(DB wmsdb) {
        this.wmsdb = wmsdb;
    }

    /**
     * args is null whenever arg is not an Object[]. Branches that index args therefore need the
     * array form, while the file, config-field, template and report-model branches pass arg
     * through as it arrives.
     */
    @Override
    public Object manageOperation(int opr, Object arg, Object user) throws Exception {
        Object[] args = arg instanceof Object[] ? (Object[]) arg : null;
        switch (opr) {
            case SYS_GET_PROPERTIES:
                // args[0] is the property number; the optional args[1] is either a filter
                // expression or, for the configuration property, the configuration item id.
                return getProperty((Integer) args[0], args.length > 1 ? args[1] : null);
            case SYS_GET_COLOR:
                return getColors();
            // Codes 0, -1 and -2 all read a day's log; args[0] is not read. args[1] is the day,
            // args[2] the search text, and args[3] the size limit in MB, where 0 means unlimited.
            // -1 reads the sys_log table, -2 the console log files, and 0 the other log files.
            case 0:
            case -1:
            case -2: {
                Calendar day = (Calendar) args[1];
                String search = args[2] != null ? args[2].toString() : "";
                int size = args[3] != null ? ((Number) args[3]).intValue() : 0;
                return opr == -1 ? readDbLog(day, search, size) : readLogFile(opr == -2, day, search, size);
            }
            case OPR_DOWLOAD_FILE:
                return downloadFile((HTTPRequest) arg, user);
            case OPR_UPLOAD_FILE:
                return uploadFile((HTTPRequest) arg, user);
            case OPR_MT_CONFIG:
                // Java interns string literals, so every synchronized block on this same literal
                // in the JVM shares one monitor. Configuration updates therefore run one at a
                // time.
                synchronized ("sys_config") {
                    return maintainConfig(((Integer) args[0]).intValue(), (Map) args[1]);
                }
            case SYS_MT_TABLE_FIELDS:
                // Serializes the DDL and bookkeeping rows of field maintenance so two requests
                // cannot add or drop fields at the same moment.
                synchronized ("sys_table_fields") {
                    maintainTableField((Map) arg);
                }
                return null;
            case OPR_GET_TICKET_MODEL:
                return ServerUtil.getTicketModel(wmsdb, (String) arg);
            case OPR_GET_REPORT_MODEL:
                return ServerUtil.getReportModel(wmsdb, (String) arg);
            case GET_TICKET_MODEL_NAMES:
            case GET_TICKET_MODEL_DATA:
            case SAVE_TICKET_MODEL_DATA:
            case DELETE_TICKET_MODEL:
                // All four ticket-template operations share this single lock, so a save never
                // interleaves with a read or delete.
                synchronized ("usun_ticket_model") {
                    return maintainTicketModel(opr, arg);
                }
            case SAVE_REPORT_MODEL_DATA:
                synchronized ("usun_report_model") {
                    saveReportModel((String) args[0], (List) args[1]);
                }
                return null;
            case OPR_IMAGE_FIELD_DATA:
                // args holds field, table, key field(s) and key value(s); names are checked and
                // values bound inside getImageFieldData.
                return getImageFieldData((String) args[0], (String) args[1], args[2], args[3]);
            case OPR_IMAGE_FIELD_DATA_ROWS:
                return getImageFieldDataRows((String) args[0], (String) args[1], (String) args[2], args[3], args[4]);
            default:
                // Any code not listed above, including codes this class handles nowhere, ends here
                // with an exception back to the caller.
                throw new RuntimeException("未知操作");
        }
    }

    // ---------------------------------------------------------------- 系统属性

    /** 按属性编号返回客户端缓存的系统属性；arg 为配置项编号或附加的过滤条件 */
    Object getProperty(Integer id, Object arg) throws SQLException {
        // Only a non-blank String becomes a WHERE filter; null, empty or non-string arguments
        // leave where null. The configuration branch uses arg as a bound parameter instead.
        String where = arg instanceof String && ((String) arg).trim().length() > 0 ? (String) arg : null;
        int n = id.intValue();
        if (n == SysProperty.P_SYS_CONFIG.intValue()) {
            List<List<Object>> rows = query("SELECT dqz FROM sys_config WHERE ID_pzx=?", arg);
            // Returns the first matching row's value as text, or null when no row exists or the
            // stored value is NULL.
            return rows.isEmpty() || rows.get(0).get(0) == null ? null : rows.get(0).get(0).toString();
        } else if (n == SysProperty.P_XLXX.intValue()) {
            // Like the other items-based branches, this yields a ComboItem[] of trimmed (code,
            // name) pairs in the given order.
            return items("SELECT sbm, xx FROM xzsrx", where, "ORDER BY sbm, zjm, xx");
        } else if (n == SysProperty.P_RKCK.intValue()) {
            return items("SELECT dm, mc FROM ckxx", where, "ORDER BY dm");
        } else if (n == SysProperty.P_WZLB.intValue()) {
            // 客户端的过滤条件以 b 作为 wzlb 的别名
            return items("SELECT dm, mc FROM wzlb b", where, "ORDER BY orderIndex, dm");
        } else if (n == SysProperty.P_ERP_BM.intValue()) {
            // This one property is handed back as a Vector rather than an array, while the item
            // construction stays the same.
            return new Vector<ComboItem>(Arrays.asList(items("SELECT dm, mc FROM Department", where, "ORDER BY dm")));
        } else if (n == SysProperty.P_DM_MC.intValue()) {
            // Builds one ComboItem[] per code-table group, keyed by the upper-cased sbm. For
            // example, rows with sbm "unit" and "UNIT" land in the same "UNIT" array, kept in sx,
            // dm order.
            Map<String, ComboItem[]> all = new HashMap<String, ComboItem[]>();
            Map<String, List<ComboItem>> grouped = new HashMap<String, List<ComboItem>>();
            for (List<Object> row : query("SELECT sbm, dm, mc FROM usun_dm_mc_dzb ORDER BY sx, dm")) {
                String sbm = String.valueOf(row.get(0)).toUpperCase();
                List<ComboItem> list = grouped.get(sbm);
                if (list == null)
                    grouped.put(sbm, list = new ArrayList<ComboItem>());
                list.add(new ComboItem(row.get(1), row.get(2)));
            }
            for (Map.Entry<String, List<ComboItem>> e : grouped.entrySet())
                all.put(e.getKey(), e.getValue().toArray(new ComboItem[e.getValue().size()]));
            return all;
        } else if (n == SysProperty.P_CPXX_SPECIAL_FIELDS.intValue()) {
            return items("SELECT fieldName, fieldCaption FROM specialPropertyFields", where, "ORDER BY orderIndex, fieldName");
        } else if (n == SysProperty.SYS_TABLES.intValue()) {
            // The caption is the largest matching caption from sys_string_resource, falling back
            // to the table name itself. Any client filter is ignored here because null is passed
            // as the where argument.
            return items("SELECT t.TABLE_NAME, ISNULL((SELECT MAX(r.caption) FROM sys_string_resource r"
                    + " WHERE r.id=t.TABLE_NAME), t.TABLE_NAME) FROM INFORMATION_SCHEMA.TABLES t"
                    + " WHERE t.TABLE_TYPE='BASE TABLE' AND t.TABLE_SCHEMA<>'INFORMATION_SCHEMA'", null,
                    "ORDER BY t.TABLE_NAME");
        } else if (n == SysProperty.P_STACK_RULE.intValue()) {
            return items("SELECT RuleID, RuleName FROM StackRules", where, "ORDER BY RuleID");
        } else if (n == SysProperty.P_PROCESS_IDS.intValue()) {
            // 工序代码：代码表 sbm='ProcessID'
            return items("SELECT dm, mc FROM usun_dm_mc_dzb WHERE sbm='ProcessID'" + (where != null ? " AND " + where : ""),
                    null, "ORDER BY sx, dm");
        } else if (n == SysProperty.P_PALLET_TYPES.intValue()) {
            return items("SELECT TypeID, TypeName FROM PalletType", where, "ORDER BY TypeID");
        } else if (n == SysProperty.P_DEVICES.intValue()) {
            return items("SELECT sbid, sbmc FROM WXZD_SBZTXX", where, "ORDER BY sbid");
        }
        // Reached for any property number not matched above.
        throw new RuntimeException("未知的系统属性编号 " + id);
    }

    /** 颜色表：代码表 sbm='color' 的 [代码, 名称] 行 */
    Vector getColors() throws SQLException {
        // Each code-table row becomes a two-element Vector [dm, mc], in sx then dm order.
        Vector ret = new Vector();
        for (List<Object> row : query("SELECT dm, mc FROM usun_dm_mc_dzb WHERE sbm=? ORDER BY sx, dm", "color"))
            ret.add(new Vector<Object>(row));
        return ret;
    }

    /**
     * Builds "select [WHERE where] order" and maps each row's first two columns to a ComboItem,
     * trimming string values. The where text is inserted verbatim, so the select passed in must
     * not already contain a WHERE.
     */
    ComboItem[] items(String select, String where, String order) throws SQLException {
        StringBuilder sql = new StringBuilder(select);
        if (where != null)
            sql.append(" WHERE ").append(where);
        sql.append(' ').append(order);
        List<List<Object>> rows = query(sql.toString());
        ComboItem[] ret = new ComboItem[rows.size()];
        for (int i = 0; i < ret.length; i++) {
            List<Object> row = rows.get(i);
            ret[i] = new ComboItem(trim(row.get(0)), trim(row.get(1)));
        }
        return ret;
    }

    /**
     * Non-strings and null pass through unchanged; trailing padding on fixed-width character
     * columns is what this strips.
     */
    private static Object trim(Object o) {
        return o instanceof String ? ((String) o).trim() : o;
    }

    // ---------------------------------------------------------------- 日志

    /** 日志文件：返回 [文件名, 内容, 大小(K)]，无该日的日志时文件名为 null */
    String[] readLogFile(boolean console, Calendar day, String search, int sizeMB) throws IOException {
        // Matches files whose lower-cased name contains "console" exactly when console is true,
        // and that isLogOfDay assigns to the day. Sorting by path fixes the concatenation order,
        // since listFiles guarantees none.
        List<File> files = new ArrayList<File>();
        // listFiles returns null when the log directory is missing or unreadable, which falls
        // through to the empty result.
        File[] all = LOG_DIR.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File f : all)
                if (f.isFile() && f.getName().toLowerCase().contains("console") == console && isLogOfDay(f, day))
                    files.add(f);
        }
        if (files.isEmpty())
            return new String[]{null, "", "0"};
        long total = 0;
        StringBuilder text = new StringBuilder();
        // Converts MB to bytes; for example sizeMB 2 gives 2097152. Zero or a negative size means
        // no limit.
        long limit = sizeMB > 0 ? sizeMB * 1048576L : Long.MAX_VALUE;
        for (File f : files) {
            // total adds the whole file length on disk, not the part read, so the reported size
            // describes the files themselves.
            total += f.length();
            // A "==== name ====" header separates files only when more than one file matched.
            if (files.size() > 1)
                text.append("==== ").append(f.getName()).append(" ====\n");
            text.append(filterLines(readTail(f, limit), search));
        }
        // The joined text is cut again to the last limit characters, since several files' tails
        // can exceed it together. The size comes out in KB as a float; for example, 5120 bytes in
        // total gives "5.0".
        return new String[]{files.get(0).getPath(), tail(text, limit), Float.toString(total / 1024f)};
    }

    /** 文件名含该日日期（yyyy-MM-dd 或 yyyyMMdd），或名中无日期而最后修改于该日 */
    static boolean isLogOfDay(File f, Calendar day) {
        // The day is formatted both as yyyy-MM-dd and yyyyMMdd and searched for in the file name.
        String name = f.getName();
        String d1 = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        String d2 = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
        if (name.contains(d1) || name.contains(d2))
            return true;
        // A name holding any run shaped like a date (8 digits, optionally dashed after 4 and 6)
        // belongs to that other day, even if the file was modified on the requested one.
        if (Pattern.compile("\\d{4}-?\\d{2}-?\\d{2}").matcher(name).find())
            return false;
        // Only names without such a run fall back to the last-modified date, formatted in the
        // default time zone.
        return d1.equals(new SimpleDateFormat("yyyy-MM-dd").format(f.lastModified()));
    }

    /**
     * Reads at most the last limit bytes. start is 0 when the file is shorter or when limit is
     * Long.MAX_VALUE, and the buffer length is capped just under Integer.MAX_VALUE so the array
     * can be allocated.
     */
    static String readTail(File f, long limit) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            long start = Math.max(0, raf.length() - limit);
            byte[] b = new byte[(int) Math.min(raf.length() - start, Integer.MAX_VALUE - 16)];
            raf.seek(start);
            raf.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        } finally {
            raf.close();
        }
    }

    /**
     * An empty or null search returns the text untouched. Otherwise only lines containing the
     * search text are kept, each ending with a newline, with LF and CRLF both treated as line
     * breaks.
     */
    static String filterLines(String text, String search) {
        if (search == null || search.length() == 0)
            return text;
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\r?\n"))
            if (line.contains(search))
                sb.append(line).append('\n');
        return sb.toString();
    }

    /**
     * The int casts cannot overflow: this branch runs only when limit is below the text length,
     * which is itself an int.
     */
    static String tail(CharSequence text, long limit) {
        return text.length() > limit ? text.subSequence((int) (text.length() - limit), text.length()).toString()
                : text.toString();
    }

    /** 数据库操作日志：该日 sys_log 的记录，每条一行 */
    String[] readDbLog(Calendar day, String search, int sizeMB) throws SQLException {
        // from is midnight at the start of the day in the calendar's own zone, and to is the next
        // midnight. The query uses the half-open range [from, to).
        Calendar from = (Calendar) day.clone();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.DATE, 1);
        StringBuilder sql = new StringBuilder("SELECT czsj, yhm, czsjb, czms, djbh, zy FROM sys_log WHERE czsj>=? AND czsj<?");
        List<Object> params = new ArrayList<Object>();
        params.add(new Timestamp(from.getTimeInMillis()));
        params.add(new Timestamp(to.getTimeInMillis()));
        if (search != null && search.length() > 0) {
            // The same '%search%' pattern is bound five times, once per searched column, so a row
            // matches when any of them contains the text.
            sql.append(" AND (yhm LIKE ? OR czsjb LIKE ? OR czms LIKE ? OR djbh LIKE ? OR zy LIKE ?)");
            for (int i = 0; i < 5; i++)
                params.add('%' + search + '%');
        }
        sql.append(" ORDER BY czsj");
        List<List<Object>> rows = query(sql.toString(), params.toArray());
        // An empty day returns the same shape as a missing log file, so the client needs no
        // separate case.
        if (rows.isEmpty())
            return new String[]{null, "", "0"};
        StringBuilder text = new StringBuilder();
        for (List<Object> row : rows) {
            // Columns are tab-separated and NULL values become empty text, one record per line.
            for (int i = 0; i < row.size(); i++) {
                if (i > 0)
                    text.append('\t');
                text.append(row.get(i) == null ? "" : row.get(i));
            }
            text.append('\n');
        }
        // Cuts to the last N characters, using the same MB-to-size rule as the file logs.
        String content = tail(text, sizeMB > 0 ? sizeMB * 1048576L : Long.MAX_VALUE);
        // sys_log has no file, so a name is composed from the day for the client to display or
        // save under.
        String name = "sys_log_" + new SimpleDateFormat("yyyy-MM-dd").format(from.getTime()) + ".log";
        // The size is the UTF-8 byte length of the returned text in KB, whereas file logs report
        // full file sizes.
        return new String[]{name, content, Float.toString(content.getBytes(StandardCharsets.UTF_8).length / 1024f)};
    }

    // ---------------------------------------------------------------- 文件上传下载

    static String userName(Object user) {
        // Requests without a user share the "public" directory.
        return user != null ? user.toString() : "public";
    }

    /** 用户的文件：只取名字部分，存放在 files/<用户名>/ 下 */
    static File userFile(Object user, String name) {
        // Keeps only the last path element of the requested name, so "a/b/c.txt" becomes "c.txt".
        // Empty, "." and ".." are rejected. The user name is reduced the same way before it
        // becomes the subdirectory.
        String file = new File(name).getName();
        if (file.length() == 0 || file.equals("..") || file.equals("."))
            throw new RuntimeException("文件名无效: " + name);
        return new File(new File(FILE_DIR, new File(userName(user)).getName()), file);
    }

    /** 下载：返回服务器上文件的内容，由 servlet 先送出字节数再分块送出 */
    byte[] downloadFile(HTTPRequest request, Object user) throws IOException {
        // Only the first item of the request is used; its file name selects the file in the user's
        // directory.
        File f = userFile(user, request.getFileName(request.getItemNames().get(0)));
        if (!f.isFile())
            throw new RuntimeException("服务器上没有文件 " + f.getName());
        return java.nio.file.Files.readAllBytes(f.toPath());
    }

    /** 上传：请求项为文件名时返回 {是否已存在}；为文件时保存其内容并返回 {true} */
    boolean[] uploadFile(HTTPRequest request, Object user) throws IOException {
        // One request serves two purposes. With no file bytes it is a probe that answers whether
        // the target already exists; with bytes, the target is created or overwritten.
        String key = request.getItemNames().get(0);
        File target = userFile(user, request.getFileName(key));
        byte[] bytes = request.getFileBytes(key);
        if (bytes == null)
            return new boolean[]{target.exists()};
        // Creates files/<user> on first upload; an existing file of the same name is replaced by
        // the new content.
        target.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(target);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return new boolean[]{true};
    }

    // ---------------------------------------------------------------- 配置项

    /** 修改配置项 {ID_pzx, dqz}，只支持修改(2) */
    Object maintainConfig(int type, Map d) throws SQLException {
        // type must be 2. The id is accepted under either key spelling, and a map without the dqz
        // key is a no-op that returns null.
        if (type != 2)
            throw new RuntimeException("配置项只能修改");
        Object id = d.get("ID_pzx");
        if (id == null)
            id = d.get("id_pzx");
        if (!d.containsKey("dqz"))
            return null;
        // An explicit null dqz clears the value to NULL.
        String value = d.get("dqz") != null ? d.get("dqz").toString() : null;
        // xgsj records the change time. Zero updated rows means the id is unknown, and that is
        // reported before any change notification is sent.
        if (update("UPDATE sys_config SET dqz=?, xgsj=? WHERE ID_pzx=?", value,
                new Timestamp(System.currentTimeMillis()), id) == 0)
            throw new RuntimeException("配置项 " + id + " 不存在");
        // Runs only after the update has committed, passing the new text (possibly null).
        ServerUtil.notifyConfigValueChanged(wmsdb, id.toString(), value);
        return null;
    }

    // ---------------------------------------------------------------- 表字段

    /** {tableName, fieldCode, fieldCaption, dataType, opr:add|del}: 给表增加/删除字段并记录字段定义 */
    void maintainTableField(Map d) throws SQLException {
        // Both names must pass IDENTIFIER before being concatenated into the ALTER statement.
        String table = checkIdentifier((String) d.get("tableName"), "表名代码");
        String field = checkIdentifier((String) d.get("fieldCode"), "字段代码");
        // Only opr "add" adds; every other value, including null, takes the drop branch.
        if ("add".equals(d.get("opr"))) {
            String dataType = d.get("dataType") != null ? d.get("dataType").toString().trim() : "";
            if (!DATA_TYPE.matcher(dataType).matches())
                throw new RuntimeException("数据类型无效: " + dataType);
            // The DDL runs first, so a failing ALTER leaves sys_table_fields untouched. Each later
            // update commits on its own, so the three steps do not form one transaction.
            update("ALTER TABLE " + table + " ADD " + field + ' ' + dataType);
            // Deleting any earlier definition first keeps at most one row per table and field,
            // even when a field is added again.
            update("DELETE FROM sys_table_fields WHERE tableName=? AND fieldCode=?", table, field);
            update("INSERT INTO sys_table_fields(tableName, fieldCode, fieldCaption, dataType) VALUES(?,?,?,?)",
                    table, field, d.get("fieldCaption"), dataType);
        } else {
            update("ALTER TABLE " + table + " DROP COLUMN " + field);
            update("DELETE FROM sys_table_fields WHERE tableName=? AND fieldCode=?", table, field);
        }
    }

    /**
     * Returns its argument unchanged so callers can validate inline while building SQL; null fails
     * as well.
     */
    static String checkIdentifier(String s, String title) {
        if (s == null || !IDENTIFIER.matcher(s).matches())
            throw new RuntimeException(title + "无效: " + s);
        return s;
    }

    // ---------------------------------------------------------------- 票据模板

    /** 票据模板的列名(50)、读取(51)、保存(52)、删除(53)，存取经由 RMAccesser */
    Object maintainTicketModel(int opr, Object arg) throws Exception {
        // One connection serves the whole operation. It is committed only when auto-commit is off
        // and freed in finally on every path.
        Connection conn = wmsdb.getConnection(true);
        try {
            Object ret = null;
            if (opr == GET_TICKET_MODEL_NAMES) {
                ret = RMAccesser.getTicketModelNames(conn);
            } else if (opr == GET_TICKET_MODEL_DATA) {
                List data = RMAccesser.getTicketModel((String) arg, conn);
                // The template counts as missing when the first entry is null and the list in the
                // second is empty.
                if (data.get(0) == null && ((List) data.get(1)).isEmpty())
                    throw new RuntimeException("票据模板 " + arg + " 不存在");
                ret = new Vector(data);
            } else if (opr == SAVE_TICKET_MODEL_DATA) {
                Object[] args = (Object[]) arg;
                String name = (String) args[0];
                if (name == null || name.trim().length() == 0)
                    throw new RuntimeException("模板名称不能为空");
                // The name is trimmed before saving, and a null content Vector is replaced by an
                // empty one.
                RMAccesser.saveTicketModel(name.trim(), args[1] != null ? (Vector) args[1] : new Vector(), args[2], conn);
            } else if (!RMAccesser.deleteTicketModel((String) arg, conn)) {
                throw new RuntimeException("票据模板 " + arg + " 不存在");
            }
            if (!conn.getAutoCommit())
                conn.commit();
            return ret;
        } finally {
            wmsdb.freeConnection(conn);
        }
    }

    /** 保存报表模板 {页面设置, 正文字号}（报表设计器） */
    void saveReportModel(String name, List data) throws Exception {
        // A blank name is rejected before any connection is taken.
        if (name == null || name.trim().length() == 0)
            throw new IllegalArgumentException("报表名称不能为空");
        Connection conn = wmsdb.getConnection(true);
        try {
            com.solrinix.tools.sreport.server.RMAccesser.saveReportModel(name.trim(), data, conn);
            if (!conn.getAutoCommit())
                conn.commit();
        } finally {
            wmsdb.freeConnection(conn);
        }
    }

    // ---------------------------------------------------------------- 图片字段

    byte[] getImageFieldData(String field, String table, Object keys, Object keysValue) throws SQLException {
        // Field and table names are validated and key values bound as parameters. Only the first
        // row's first column is returned, already converted from Blob to byte[] by query; the
        // result is null when no row matches.
        List<Object> params = new ArrayList<Object>();
        String sql = "SELECT " + checkIdentifier(field, "字段") + " FROM " + checkIdentifier(table, "表")
                + keyFilter(keys, keysValue, params);
        List<List<Object>> rows = query(sql, params.toArray());
        return rows.isEmpty() ? null : (byte[]) rows.get(0).get(0);
    }

    /**
     * Maps each row's trimmed id to its stored bytes. When ids repeat, the last row read wins, and
     * a NULL id becomes the key "null".
     */
    Map<String, byte[]> getImageFieldDataRows(String idField, String storeField, String table, Object keys,
            Object keysValue) throws SQLException {
        List<Object> params = new ArrayList<Object>();
        String sql = "SELECT " + checkIdentifier(idField, "字段") + ", " + checkIdentifier(storeField, "字段")
                + " FROM " + checkIdentifier(table, "表") + keyFilter(keys, keysValue, params);
        Map<String, byte[]> ret = new HashMap<String, byte[]>();
        for (List<Object> row : query(sql, params.toArray()))
            ret.put(String.valueOf(trim(row.get(0))), (byte[]) row.get(1));
        return ret;
    }

    /** keys 为字段或字段数组，keysValue 为相应的值或值数组；keys 为空时不限定 */
    static String keyFilter(Object keys, Object keysValue, List<Object> params) {
        // With keys null there is no WHERE at all, so every row of the table is read.
        if (keys == null)
            return "";
        // Single values are wrapped so one code path serves both forms. For example, keys
        // {"a","b"} with values {1,2} yields " WHERE a=? AND b=?" and params [1, 2]. vs must have
        // at least as many entries as ks.
        Object[] ks = keys instanceof Object[] ? (Object[]) keys : new Object[]{keys};
        Object[] vs = keysValue instanceof Object[] ? (Object[]) keysValue
                : keysValue instanceof List ? ((List) keysValue).toArray() : new Object[]{keysValue};
        StringBuilder sb = new StringBuilder(" WHERE ");
        for (int i = 0; i < ks.length; i++) {
            if (i > 0)
                sb.append(" AND ");
            sb.append(checkIdentifier(String.valueOf(ks[i]), "字段")).append("=?");
            params.add(vs[i]);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- JDBC

    List<List<Object>> query(String sql, Object... params) throws SQLException {
        // Executes a select and copies every row into plain lists. Closing the statement also
        // closes its result set.
        Connection conn = wmsdb.getConnection(true);
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            try {
                for (int i = 0; i < params.length; i++)
                    ps.setObject(i + 1, params[i]);
                ResultSet rs = ps.executeQuery();
                int cols = rs.getMetaData().getColumnCount();
                List<List<Object>> rows = new ArrayList<List<Object>>();
                while (rs.next()) {
                    List<Object> row = new ArrayList<Object>(cols);
                    for (int i = 1; i <= cols; i++) {
                        Object v = rs.getObject(i);
                        // Blob and Clob values are read into byte[] and String while the
                        // connection is still held, so callers get values that do not depend on it
                        // afterwards.
                        if (v instanceof java.sql.Blob)
                            v = rs.getBytes(i);
                        else if (v instanceof java.sql.Clob)
                            v = rs.getString(i);
                        row.add(v);
                    }
                    rows.add(row);
                }
                return rows;
            } finally {
                ps.close();
            }
        } finally {
            wmsdb.freeConnection(conn);
        }
    }

    /**
     * Executes one statement and returns the affected row count. It commits immediately when the
     * connection is not in auto-commit, so each call is its own unit of work.
     */
    int update(String sql, Object... params) throws SQLException {
        Connection conn = wmsdb.getConnection(true);
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            try {
                for (int i = 0; i < params.length; i++)
                    ps.setObject(i + 1, params[i]);
                int n = ps.executeUpdate();
                if (!conn.getAutoCommit())
                    conn.commit();
                return n;
            } finally {
                ps.close();
            }
        } finally {
            wmsdb.freeConnection(conn);
        }
    }
}
