/*
 * Serves the numbered basic-data operations of category 0. manageOperation unpacks the client's
 * argument array and dispatches by operation code to a method that validates the input, runs SQL
 * on wmsdb and writes a log entry through ServerUtil.log. Column names are resolved through Cols,
 * which is read once per table from JDBC metadata and kept in columnCache; maintainSpecialField
 * drops the cpxx entry after it alters that table. Multi-statement changes run on one connection,
 * commit at the end and free it in finally. Bulk imports go through importRows, which wraps each
 * row in a savepoint, and several operations serialize by locking on an interned table name.
 */
package com.ralvolor.wms.base.server;

import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.servlet.ASService;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Stock;
import com.solrinix.stock.StockCell;
import com.solrinix.swing.ComboItem;
import com.usun.frame.server.PublicManager;
import com.usun.tools.sjdr.data.ErrLineInfo;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * 基本信息（类别 0）：各基础资料表的通用维护、物料/供应商/客户关系、库位安装与状态、
 * 物料代码与供应商代码变更、Excel 数据导入、件条码维护、用户角色。
 */
public class BaseManager implements OperationInterface, Constant {

    /** 通用维护（操作 1）允许修改的表 */
    static final String[] MAINTAINED_TABLES = {"khxx", "gysxx", "wxzd_sbztxx", "usun_dm_mc_dzb", "PalletType",
            "PalletTypeModels", "phxx", "weightscope", "wzlb", "sys_string_resource", "cpfjxx", "cpxx", "sc_djpdcs",
            "Department", "sc_gycs", "sc_kgysd", "sc_ProcessDestination", "ryxx", "cpkcxx", "ZC_YHXX", "sys_module"};
    /** 单表导入（操作 35）允许的表 */
    static final String[] IMPORT_TABLES = {"khxx", "gysxx"};
    /** 物料编码变更时一并改名的引用 (表, 字段) */
    static final String[][] MATERIAL_REFERENCES = {{"cpkcxx", "cpbh"}, {"cprkdmx", "cpbh"}, {"ckdmx", "cpbh"},
            {"cpPddMx", "cpbh"}, {"phxx", "cpbh"}, {"cpfjxx", "cpbh"}, {"barcodeInfo", "cpbh"}, {"cprkzl", "cpbh"},
            {"ckzl", "cpbh"}, {"sc_djpdcs", "cpbh"}, {"khcpxx", "cpbh"}, {"khcpxx", "cpdm"}, {"物料供应商关系", "物料ID"}};
    /** 级联更新物料信息的明细表：入库单明细、出库单明细、盘点单明细、当前库存 */
    static final String[] CASCADE_TABLES = {"cprkdmx", "ckdmx", "cpPddMx", "cpkcxx"};
    /** 级联更新可选的物料字段 */
    static final String[] CASCADE_FIELDS = {"pmh", "cpmc", "cpgg1", "cpgg2", "cpgg3", "jldw", "wzlb", "jhj"};

    /**
     * Accepts a letter-only type name with an optional length or precision in parentheses, such as
     * "nvarchar(50)", "varchar (max)" or "decimal(18, 2)"; only a lower-case "max" matches.
     * maintainSpecialField puts the trimmed type straight into ALTER TABLE text, so only strings
     * this pattern matches reach that DDL.
     */
    private static final Pattern DATA_TYPE = Pattern.compile(
            "[A-Za-z]+( ?\\(\\s*(\\d+|max)(\\s*,\\s*\\d+)?\\s*\\))?");

    /** 表的字段信息缓存：小写表名 → 字段 */
    private final Map<String, Cols> columnCache = new ConcurrentHashMap<String, Cols>();

    /**
     * The database that every operation in this class reads and writes.
     */
    protected DB wmsdb;
    protected DB erpdb;

    public BaseManager(DB wmsdb, DB erpdb) {
        this.wmsdb = wmsdb;
        this.erpdb = erpdb;
    }

    @Override
    public Object manageOperation(int opr, Object arg, Object user) throws Exception {
        // Most operations receive an Object[]. UPDATE_KZJRKS_OF_KWJBXX and OPR_GET_STOCK_CONTENT
        // read arg itself, so for them args may be null.
        Object[] args = arg instanceof Object[] ? (Object[]) arg : null;
        // The maintenance kind comes from args[0], e.g. 1 add, 2 modify, 3 delete; it is -1 when
        // args[0] is absent or not an Integer.
        int type = args != null && args.length > 0 && args[0] instanceof Integer ? ((Integer) args[0]).intValue() : -1;
        // The user name comes from the user object when one is given, otherwise from ASService;
        // only saveCell uses it.
        String yhm = user != null ? user.toString() : ASService.getUser();
        switch (opr) {
            case SIMPLE_TABLE:
                return maintainTable(type, args);
            case MT_WL_KCSXX:
                return updateStockLimits((Map) args[1]);
            case OPR_MAINTAIN_CPXX_FIELDS:
                // Equal string literals are one interned object, so this block serializes all
                // special-field changes in this JVM; the "kwjbxx", "gysxx" and "cpxx" cases below
                // lock the same way.
                synchronized ("specialPropertyFields") {
                    return maintainSpecialField(type, (Map) args[1]);
                }
            case OPR_DDSZ:
                return updateBreakPoint((Map) args[1]);
            case OPR_IMPORT_DDXX:
                // The arguments are [fields, rows, ignoreError]; isTrue counts only Boolean.TRUE,
                // so a missing or non-Boolean flag means a strict import.
                return importBreakPoints((String[]) args[0], (List) args[1], isTrue(args[2]));
            case OPR_批量零件供应商信息:
                return importLinks((String[]) args[0], (List) args[1], isTrue(args[2]));
            case OPR_MT_WGJGYSGX:
            case OPR_MT_KHCPXX: {
                Map d = (Map) args[1];
                // For OPR_MT_WGJGYSGX the map decides: a khdm key switches the work to the
                // customer-product table khcpxx instead of the material-supplier links.
                boolean khcpxx = opr == OPR_MT_KHCPXX || d.containsKey("khdm");
                return maintainLink(type, d, khcpxx);
            }
            case UPDATE_KZJRKS_OF_KWJBXX:
                return updateKzjrks((Map) arg);
            case OPR_INSTALL_CELLS:
                // Installing and maintaining cells share this lock, so two installs for one
                // warehouse cannot interleave their existence checks and inserts.
                synchronized ("kwjbxx") {
                    return installCells(type, (Map) args[1]);
                }
            case OPR_MT_KW:
                synchronized ("kwjbxx") {
                    return maintainCells(type, (Map) args[1]);
                }
            case OPR_SAVE_CELL:
                return saveCell(args[0], (String) args[1], (StockCell) args[2], yhm);
            case OPR_GET_CELLS:
                return getLineCells(args[0], (String) args[1]);
            case OPR_GET_CELL_CONTENT:
                return getCellContent(args[0], (String) args[1], (String) args[2], (String) args[3]);
            case OPR_GET_STOCK_CONTENT:
                // The Stock is built from the row layout string, which is null when the warehouse
                // has no valid cells.
                return new Stock(computePxx(wmsdb, stockId(arg)));
            case OPR_KWFQ:
                return setCellsZone((Map) args[0], (String) args[1]);
            case OPR_UPDATE_VENDOR_CODE:
                synchronized ("gysxx") {
                    changeVendorCode((String) args[0], (String) args[1], (String) args[2]);
                }
                return null;
            case OPR_UPDATE_MATERIAL_CATALOG:
                return setMaterialCatalog(toList(args[0]), args[1]);
            case OPR_IMPORT_CPXX:
                return importMaterials((String[]) args[0], (List) args[1], isTrue(args[2]),
                        args.length > 3 ? args[3] : null);
            case OPR_UPDATE_MATERIAL_CODE:
                synchronized ("cpxx") {
                    return changeMaterialCode((String) args[0], (String) args[1]);
                }
            case OPR_CASCADE_UPDATE_MATERIAL_INFO_BY_CODE:
                return cascadeMaterialInfo(toList(args[0]), (String) args[1]);
            case OPR_IMPORT_DATA_INTO_SINGLE_TABLE:
                return importSingleTable((String[]) args[0], (List) args[1], isTrue(args[2]), (String) args[3],
                        args[4]);
            // 37 imports part barcodes; 38 to 40 all go to maintainBarcode, which reads the
            // sub-kind from args[0].
            case 37:
                return importBarcodes((String[]) args[0], (List) args[1], isTrue(args[2]));
            case 38:
            case 39:
            case 40:
                return maintainBarcode(type, args);
            case 100:
                // The arguments are [user name, new state], as UserPane sends them.
                return setUserState((String) args[0], args[1]);
            default:
                throw new IllegalArgumentException("未知操作 " + opr);
        }
    }

    // ------------------------------------------------------------------ 1 通用单表维护

    /**
     * args: [type, Map row, key (String/String[]), table, (opt) old key values] or
     * [type, Map keys, table]. 1 增加 returns the key value (String; Object[] for a composite key),
     * 2 修改 sets the row's columns where the key (old values when given) matches, 3 删除.
     */
    Object maintainTable(int type, Object[] args) {
        // A non-Map second argument is treated as an empty row.
        Map row = args[1] instanceof Map ? (Map) args[1] : new HashMap();
        String[] keys;
        String tableArg;
        Object oldKeys = null;
        // In the three-argument form the map holds only key columns: every real column in it
        // becomes a key, so a delete matches all given values.
        if (args.length == 3) {
            keys = null;
            tableArg = (String) args[2];
        } else {
            // names accepts one name or an array, e.g. "dm" gives {"dm"} and {"a","b"} gives
            // {"a","b"}.
            keys = names(args[2]);
            tableArg = (String) args[3];
            // Old key values let an update change the key columns themselves.
            oldKeys = args.length > 4 ? args[4] : null;
        }
        // Only the first word of the pane's table list counts, and it must be in
        // MAINTAINED_TABLES; the list's spelling is returned, e.g. "WZLB" gives "wzlb".
        String table = allowedTable(tableArg, MAINTAINED_TABLES);
        Cols cols = cols(table);
        // filter keeps only real columns, renamed to the table's spelling, and converts combo
        // items, flags and chars through dbValue.
        Map<String, Object> data = cols.filter(row);
        if (keys == null) {
            keys = data.keySet().toArray(new String[0]);
        }
        for (int i = 0; i < keys.length; i++) {
            // cols.name throws for a key that is not a column, so a wrong key fails before any SQL
            // runs.
            keys[i] = cols.name(keys[i]);
        }
        Object[] keyValues;
        // Old key values may be a single value or an array; the count check below requires them to
        // line up with keys.
        if (oldKeys instanceof Object[]) {
            keyValues = (Object[]) oldKeys;
        } else if (oldKeys != null) {
            keyValues = new Object[]{oldKeys};
        } else {
            // Without old values the keys are read from the row, null where the row lacks one.
            keyValues = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                keyValues[i] = data.get(keys[i]);
            }
        }
        if (keyValues.length != keys.length) {
            throw new IllegalArgumentException("主键值个数与主键不符");
        }
        // allowedTable returns an entry of MAINTAINED_TABLES, so all callers for one table lock
        // the same string; importRows and maintainLink lock the same names.
        synchronized (table.intern()) {
            switch (type) {
                case SysConstant.OPR_ADD:
                    return insertRow(table, cols, keys, data);
                case SysConstant.OPR_MODIFY: {
                    // Without old keys the key columns leave the SET list, because the row is
                    // found by them; with old keys they stay so they can be renamed.
                    Map<String, Object> set = new LinkedHashMap<String, Object>(data);
                    if (oldKeys == null) {
                        for (String k : keys) {
                            set.remove(k);
                        }
                    }
                    // Nothing is left when the client sent only key columns.
                    if (set.isEmpty()) {
                        throw new IllegalArgumentException("没有可修改的栏目");
                    }
                    // last_update_date is stamped unless the client sent its own value.
                    if (cols.has("last_update_date") && !set.containsKey(cols.name("last_update_date"))) {
                        set.put(cols.name("last_update_date"), new Timestamp(System.currentTimeMillis()));
                    }
                    String[] f = set.keySet().toArray(new String[0]);
                    if (oldKeys == null) {
                        PublicManager.updateRow(wmsdb, table, keys, keyValues, set);
                    } else {
                        // the key columns themselves may change: SET them too, found by the old values
                        wmsdb.preparedUpdate(DB.prepareUpdateStmt(table, f, keys), concat(set.values().toArray(), keyValues), true);
                    }
                    // The log gets the comma-joined key values and changed column names.
                    ServerUtil.log(wmsdb, table, "修改", join(keyValues), join(f));
                    // The result describes the row after the update. A key column that was SET
                    // gives its new value and the others keep the old one; e.g. keys {dm}, old
                    // {"A1"} and SET dm="A2" return "A2".
                    Object[] nowKeys = new Object[keys.length];
                    for (int i = 0; i < keys.length; i++) {
                        nowKeys[i] = set.containsKey(keys[i]) ? set.get(keys[i]) : keyValues[i];
                    }
                    return keyResult(nowKeys);
                }
                case SysConstant.OPR_DEL: {
                    // Keys are empty only when the three-argument form came without any column
                    // entries.
                    if (keys.length == 0) {
                        throw new IllegalArgumentException("未指定要删除的记录");
                    }
                    // Every row whose key columns equal the values is deleted; with a partial key
                    // that can be several rows.
                    wmsdb.preparedUpdate(DB.prepareDeleteStmt(table, keys), keyValues, true);
                    ServerUtil.log(wmsdb, table, "删除", join(keyValues));
                    return keyResult(keyValues);
                }
                default:
                    throw new IllegalArgumentException("未知维护类型 " + type);
            }
        }
    }

    /** Inserts data; a single empty key gets the identity value or MAX+1 of a numeric key. */
    private Object insertRow(String table, Cols cols, String[] keys, Map<String, Object> data) {
        // creation_date is filled when the table has it and the row leaves it empty.
        if (cols.has("creation_date") && isNull(data.get(cols.name("creation_date")))) {
            data.put(cols.name("creation_date"), new Timestamp(System.currentTimeMillis()));
        }
        String generated = null;
        // Only a single-column key that arrives empty is generated; every column of a composite
        // key must be given. The empty key is dropped so the insert does not set it.
        if (keys.length == 1 && isNull(data.get(keys[0]))) {
            data.remove(keys[0]);
            if (!cols.isAutoIncrement(keys[0])) {
                if (!cols.isNumeric(keys[0])) {
                    throw new IllegalArgumentException(keys[0] + " 不能为空");
                }
                // MAX+1 is read under the table lock that maintainTable holds, e.g. MAX=41 gives
                // 42; an empty table gives 1.
                Object max = wmsdb.getSingleField("SELECT MAX(" + keys[0] + ") FROM " + table, null);
                long next = max == DB.EMPTY || max == DB.NULL ? 1 : (long) ServerUtil.doubleValue(max) + 1;
                data.put(keys[0], Long.valueOf(next));
            } else {
                // An identity key is left to the database and read back from the generated keys.
                generated = keys[0];
            }
        }
        // Every other key column must carry a value.
        for (String k : keys) {
            if (!k.equals(generated) && isNull(data.get(k))) {
                throw new IllegalArgumentException(k + " 不能为空");
            }
        }
        // This happens when the row held only an identity key.
        if (data.isEmpty()) {
            throw new IllegalArgumentException("没有要保存的栏目");
        }
        String[] f = data.keySet().toArray(new String[0]);
        String sql = DB.prepareInsertStmt(table, f);
        Object[] keyValues = new Object[keys.length];
        if (generated != null) {
            // The identity path prepares its own statement so it can ask the driver for the
            // generated key by column name; it commits here and frees the connection in finally.
            Connection c = wmsdb.getConnection(false);
            try {
                PreparedStatement ps = c.prepareStatement(sql, new String[]{generated});
                try {
                    bind(ps, data.values().toArray());
                    ps.executeUpdate();
                    ResultSet rs = ps.getGeneratedKeys();
                    // The key is read as text, and is null when the driver returns no generated
                    // key.
                    keyValues[0] = rs.next() ? rs.getString(1) : null;
                    rs.close();
                } finally {
                    ps.close();
                }
                c.commit();
            } catch (SQLException e) {
                // An SQLException surfaces as a RuntimeException with the same message.
                throw new RuntimeException(e.getMessage(), e);
            } finally {
                wmsdb.freeConnection(c);
            }
        } else {
            // Without generation, the key values returned are those in the row, including a MAX+1
            // value set above.
            PublicManager.insertRow(wmsdb, table, data);
            for (int i = 0; i < keys.length; i++) {
                keyValues[i] = data.get(keys[i]);
            }
        }
        ServerUtil.log(wmsdb, table, "增加", join(keyValues));
        return keyResult(keyValues);
    }

    /**
     * Key values become strings and a single key is unwrapped: {42L} gives "42", {"A", 3} gives
     * {"A","3"}; nulls stay null.
     */
    private static Object keyResult(Object[] keyValues) {
        Object[] r = new Object[keyValues.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = keyValues[i] == null ? null : keyValues[i].toString();
        }
        return r.length == 1 ? r[0] : r;
    }

    // ------------------------------------------------------------------ 2 物料库存上下限

    /** Sets kcxx/kcsx of one material; returns the saved values (with cpbh). */
    Map updateStockLimits(Map d) {
        Cols cols = cols("cpxx");
        Map<String, Object> set = cols.filter(d);
        // cpbh leaves the SET list and is used only in the WHERE clause.
        Object cpbh = set.remove("cpbh");
        // Only kcxx and kcsx can change here; other columns are dropped.
        set.keySet().retainAll(Arrays.asList("kcxx", "kcsx"));
        if (isNull(cpbh) || set.isEmpty()) {
            throw new IllegalArgumentException("缺少物料编号或库存上下限");
        }
        Map stored = wmsdb.getSingleRow("SELECT kcxx,kcsx FROM cpxx WHERE cpbh=?", cpbh);
        if (stored == null) {
            throw new IllegalArgumentException("物料 " + cpbh + " 不存在");
        }
        // A limit that was not sent is taken from the stored row. Sending kcsx=50 against a stored
        // kcxx=80 fails, while a value of 0 or less on either side skips the check.
        double sx = ServerUtil.doubleValue(set.containsKey("kcsx") ? set.get("kcsx") : stored.get("kcsx"));
        double xx = ServerUtil.doubleValue(set.containsKey("kcxx") ? set.get("kcxx") : stored.get("kcxx"));
        if (sx > 0 && xx > 0 && sx <= xx) {
            throw new IllegalArgumentException("最高库存量必须大于最低库存量");
        }
        String[] f = set.keySet().toArray(new String[0]);
        // The parameters are the new limits followed by cpbh for the WHERE clause.
        wmsdb.preparedUpdate(DB.prepareUpdateStmt("cpxx", f, "cpbh"), concat(set.values().toArray(), new Object[]{cpbh}), true);
        ServerUtil.log(wmsdb, "cpxx", "设定库存上下限", String.valueOf(cpbh), join(set.values().toArray()));
        // The reply holds the values that were set, plus cpbh.
        Map ret = new HashMap(set);
        ret.put("cpbh", cpbh);
        return ret;
    }

    // ------------------------------------------------------------------ 3 物料特殊属性栏目

    /**
     * A special property of a material kind is a column of cpxx (fieldName) described by a
     * specialPropertyFields row. 1 adds the row and the column, 2 changes the description (and
     * the column type), 3 removes them. Returns {wzlb, fieldName}.
     */
    Map maintainSpecialField(int type, Map d) throws SQLException {
        Object wzlb = d.get("wzlb");
        if (isNull(wzlb)) {
            throw new IllegalArgumentException("未指定物资类别");
        }
        String fieldName = (String) d.get("fieldName");
        // For change and delete the column may be named by its caption instead; fieldName is then
        // looked up by wzlb and fieldCaption.
        if (isNull(fieldName) && type != 1) {
            // nullToNull maps the DB's empty and null markers to null, so no match is reported as
            // a missing column.
            fieldName = (String) nullToNull(wmsdb.getSingleField(
                    "SELECT fieldName FROM specialPropertyFields WHERE wzlb=? AND fieldCaption=?",
                    new Object[]{wzlb, d.get("fieldCaption")}));
            if (fieldName == null) {
                throw new IllegalArgumentException("栏目不存在");
            }
        }
        String dataType = (String) d.get("dataType");
        // The type is checked before any statement runs.
        if (dataType != null && !DATA_TYPE.matcher(dataType.trim()).matches()) {
            throw new IllegalArgumentException("无效的数据类型 " + dataType);
        }
        Connection c = wmsdb.getConnection(false);
        try {
            switch (type) {
                case 1: {
                    if (isNull(d.get("fieldCaption")) || isNull(dataType)) {
                        throw new IllegalArgumentException("栏目标题和数据类型不能为空");
                    }
                    // A caption may be used only once within a material kind.
                    if (!query(c, "SELECT 2 FROM specialPropertyFields WHERE wzlb=? AND fieldCaption=?",
                            wzlb, d.get("fieldCaption")).isEmpty()) {
                        throw new IllegalArgumentException("该类别已有同名栏目");
                    }
                    Cols cpxx = cols("cpxx");
                    // A new column gets the first unused name spf1, spf2 and so on, e.g. spf3 when
                    // spf1 and spf2 exist. The name is taken from the cached column list, which is
                    // dropped after each call.
                    int n = 1;
                    while (cpxx.has("spf" + n)) {
                        n++;
                    }
                    fieldName = "spf" + n;
                    // DDL ends the open transaction, so the column is made before the row is written
                    ddl(c, "ALTER TABLE cpxx ADD " + fieldName + " " + dataType.trim());
                    // The description row records the generated column name with the caption,
                    // type, valid values and order given.
                    exec(c, DB.prepareInsertStmt("specialPropertyFields", "wzlb", "fieldName", "fieldCaption",
                            "dataType", "validValue", "orderIndex"), wzlb, fieldName, d.get("fieldCaption"),
                            dataType.trim(), d.get("validValue"), d.get("orderIndex"));
                    break;
                }
                case 2: {
                    // Only the description fields present in the map are updated; wzlb and
                    // fieldName are appended last as WHERE values.
                    List<String> f = new ArrayList<String>();
                    List<Object> v = new ArrayList<Object>();
                    for (String k : new String[]{"fieldCaption", "dataType", "validValue", "orderIndex"}) {
                        if (d.containsKey(k)) {
                            f.add(k);
                            v.add(k.equals("dataType") ? dataType.trim() : d.get(k));
                        }
                    }
                    v.add(wzlb);
                    v.add(fieldName);
                    // The description row must exist before the column type is altered.
                    if (query(c, "SELECT 2 FROM specialPropertyFields WHERE wzlb=? AND fieldName=?", wzlb, fieldName).isEmpty()) {
                        throw new IllegalArgumentException("栏目不存在");
                    }
                    if (!isNull(dataType)) {
                        // A new type also alters the cpxx column; checkedName limits the name
                        // before it is put into the DDL.
                        ddl(c, "ALTER TABLE cpxx ALTER COLUMN " + checkedName(fieldName) + " " + dataType.trim());
                    }
                    // With no description field sent, only the column type changes.
                    if (!f.isEmpty()) {
                        exec(c, DB.prepareUpdateStmt("specialPropertyFields", f.toArray(), new String[]{"wzlb", "fieldName"}),
                                v.toArray());
                    }
                    break;
                }
                case 3: {
                    // The described column must exist for this kind before anything is removed.
                    if (query(c, "SELECT 2 FROM specialPropertyFields WHERE wzlb=? AND fieldName=?", wzlb, fieldName).isEmpty()) {
                        throw new IllegalArgumentException("栏目不存在");
                    }
                    // the column goes only when no other kind uses it
                    if (query(c, "SELECT 2 FROM specialPropertyFields WHERE fieldName=? AND wzlb<>?", fieldName, wzlb).isEmpty()
                            && cols("cpxx").has(fieldName)) {
                        ddl(c, "ALTER TABLE cpxx DROP COLUMN " + checkedName(fieldName));
                    }
                    // The description row is deleted even when the column stays for another kind.
                    exec(c, "DELETE FROM specialPropertyFields WHERE wzlb=? AND fieldName=?", wzlb, fieldName);
                    break;
                }
                default:
                    throw new IllegalArgumentException("未知维护类型 " + type);
            }
            c.commit();
        } finally {
            // The cache entry goes even when the change fails, so the next cols("cpxx") reads the
            // table as it now is.
            columnCache.remove("cpxx");
            wmsdb.freeConnection(c);
        }
        // The log is written only after a successful commit, labelled by type as add, change or
        // delete.
        ServerUtil.log(wmsdb, "specialPropertyFields", type == 1 ? "增加" : type == 2 ? "修改" : "删除",
                String.valueOf(wzlb), fieldName);
        Map ret = new HashMap();
        ret.put("wzlb", wzlb);
        ret.put("fieldName", fieldName);
        return ret;
    }

    // ------------------------------------------------------------------ 4, 5 断点设置

    Object updateBreakPoint(Map d) {
        Cols cols = cols("物料供应商关系");
        Map<String, Object> set = cols.filter(d);
        // The two keys leave the SET list and identify the link row.
        Object wlid = set.remove("物料ID");
        Object gysid = set.remove("供应商ID");
        // Besides both keys, at least one other column must be sent.
        if (isNull(wlid) || isNull(gysid) || set.isEmpty()) {
            throw new IllegalArgumentException("缺少零件号、供应商代码或修改内容");
        }
        String[] f = set.keySet().toArray(new String[0]);
        // The row count is not checked here, unlike importBreakPoints, which rejects a row that
        // matched nothing.
        wmsdb.preparedUpdate(DB.prepareUpdateStmt("物料供应商关系", f, new String[]{"物料ID", "供应商ID"}),
                concat(set.values().toArray(), new Object[]{wlid, gysid}), true);
        ServerUtil.log(wmsdb, "物料供应商关系", "断点设置", wlid + "/" + gysid, join(f));
        return null;
    }

    ErrLineInfo[] importBreakPoints(String[] fields, List rows, boolean ignoreError) throws SQLException {
        final Cols cols = cols("物料供应商关系");
        return importRows(cols, fields, rows, ignoreError, new RowTask() {
            public void run(Connection c, Map<String, Object> row) throws SQLException {
                // Keys are removed under the table's spelling, so only the remaining columns are
                // SET.
                Object wlid = row.remove(cols.name("物料ID"));
                Object gysid = row.remove(cols.name("供应商ID"));
                if (isNull(wlid) || isNull(gysid)) {
                    throw new IllegalArgumentException("零件号和供应商代码不能为空");
                }
                if (row.isEmpty()) {
                    throw new IllegalArgumentException("没有要导入的栏目");
                }
                String[] f = row.keySet().toArray(new String[0]);
                // No matching link means the row is rejected and importRows rolls it back to its
                // savepoint.
                if (exec(c, DB.prepareUpdateStmt("物料供应商关系", f, new String[]{"物料ID", "供应商ID"}),
                        concat(row.values().toArray(), new Object[]{wlid, gysid})) == 0) {
                    throw new IllegalArgumentException("零件 " + wlid + " 与供应商 " + gysid + " 的关系不存在");
                }
            }
        }, "物料供应商关系", "导入断点");
    }

    // ------------------------------------------------------------------ 6, 7, 26 物料供应商 / 客户产品关系

    /** Batch update of link rows: existing rows are updated, new pairs inserted. */
    ErrLineInfo[] importLinks(String[] fields, List rows, boolean ignoreError) throws SQLException {
        // The target table depends on an exact "khdm" entry among the import fields.
        final boolean khcpxx = Arrays.asList(fields).contains("khdm");
        final String table = khcpxx ? "khcpxx" : "物料供应商关系";
        final Cols cols = cols(table);
        // The keys are spelled as the table spells them, because the import row is keyed that way.
        final String[] keys = khcpxx ? new String[]{cols.name("khdm"), cols.name("cpdm")}
                : new String[]{cols.name("供应商ID"), cols.name("物料ID")};
        return importRows(cols, fields, rows, ignoreError, new RowTask() {
            public void run(Connection c, Map<String, Object> row) throws SQLException {
                // Key values come from the row already converted by importRows.
                Object[] kv = {row.get(keys[0]), row.get(keys[1])};
                if (isNull(kv[0]) || isNull(kv[1])) {
                    throw new IllegalArgumentException(keys[0] + " 和 " + keys[1] + " 不能为空");
                }
                // An existing pair is updated. Only when no row matches are the codes checked and
                // a new row inserted.
                if (!upsertUpdate(c, table, keys, kv, row)) {
                    checkLinkCodes(c, khcpxx, kv[0], kv[1]);
                    // In khcpxx the cpbh column, when present, mirrors cpdm.
                    if (khcpxx && cols.has("cpbh")) {
                        row.put(cols.name("cpbh"), kv[1]);
                    }
                    insert(c, table, row);
                }
            }
        }, table, "批量更新");
    }

    /** type 1 one row per id of the list in keys[1], 2 modify, 3 delete, 10 change dfkw/ybzCfkw. */
    Object maintainLink(int type, Map d, boolean khcpxx) throws SQLException {
        String table = khcpxx ? "khcpxx" : "物料供应商关系";
        String[] keys = khcpxx ? new String[]{"khdm", "cpdm"} : new String[]{"供应商ID", "物料ID"};
        Cols cols = cols(table);
        Object code = d.get(keys[0]);
        if (isNull(code)) {
            throw new IllegalArgumentException(keys[0] + " 不能为空");
        }
        int count = 0;
        // The connection work runs under the table's interned name, the same lock importRows and
        // maintainTable take for it.
        synchronized (table.intern()) {
            Connection c = wmsdb.getConnection(false);
            try {
                switch (type) {
                    case 1: {
                        // Extra columns sent with an add are copied into every new row.
                        Map<String, Object> extra = cols.filter(d);
                        extra.remove(keys[0]);
                        extra.remove(keys[1]);
                        // keys[1] may be one id or a list; e.g. 供应商ID=S1 with 物料ID={M1,M2} inserts
                        // two rows. An existing pair or an unknown code throws before the commit
                        // is reached.
                        for (Object id : toList(d.get(keys[1]))) {
                            if (!query(c, "SELECT 2 FROM " + table + " WHERE " + keys[0] + "=? AND " + keys[1] + "=?",
                                    code, id).isEmpty()) {
                                throw new IllegalArgumentException("对应关系已经存在: " + code + " / " + id);
                            }
                            checkLinkCodes(c, khcpxx, code, id);
                            Map<String, Object> row = new LinkedHashMap<String, Object>(extra);
                            row.put(keys[0], code);
                            row.put(keys[1], id);
                            if (khcpxx && cols.has("cpbh")) {
                                row.put(cols.name("cpbh"), id);
                            }
                            insert(c, table, row);
                            count++;
                        }
                        break;
                    }
                    case 2:
                    // Type 10 keeps only dfkw and ybzCfkw, compared case-insensitively; type 2
                    // keeps every column except the keys.
                    case 10: {
                        Map<String, Object> set = cols.filter(d);
                        set.remove(keys[0]);
                        set.remove(keys[1]);
                        if (type == 10) {
                            for (String f : new ArrayList<String>(set.keySet())) {
                                if (!f.equalsIgnoreCase("dfkw") && !f.equalsIgnoreCase("ybzCfkw")) {
                                    set.remove(f);
                                }
                            }
                        }
                        if (set.isEmpty()) {
                            throw new IllegalArgumentException("没有可修改的栏目");
                        }
                        // The row is found by both keys; count receives the number of rows
                        // updated.
                        count = exec(c, DB.prepareUpdateStmt(table, set.keySet().toArray(), keys),
                                concat(set.values().toArray(), new Object[]{code, d.get(keys[1])}));
                        break;
                    }
                    case 3:
                        // count receives the number of rows deleted.
                        count = exec(c, DB.prepareDeleteStmt(table, keys), code, d.get(keys[1]));
                        break;
                    default:
                        throw new IllegalArgumentException("未知维护类型 " + type);
                }
                // A count of 0 means the pair was not found, or an add got an empty id list; the
                // exception skips the commit.
                if (count == 0) {
                    throw new IllegalStateException("数据已被修改或不存在，操作未执行");
                }
                c.commit();
            } finally {
                wmsdb.freeConnection(c);
            }
        }
        // The log label follows the type; type 2 and any other type reaching here log as a change.
        ServerUtil.log(wmsdb, table, type == 1 ? "增加" : type == 3 ? "删除" : type == 10 ? "修改库位" : "修改",
                String.valueOf(code), String.valueOf(d.get(keys[1])));
        return Integer.valueOf(count);
    }

    /** The codes of a new link must exist: customer/supplier and material. */
    private void checkLinkCodes(Connection c, boolean khcpxx, Object code, Object material) throws SQLException {
        // The first code is checked in khxx for customer links and in gysxx for supplier links.
        if (query(c, khcpxx ? "SELECT 2 FROM khxx WHERE dm=?" : "SELECT 2 FROM gysxx WHERE dm=?", code).isEmpty()) {
            throw new IllegalArgumentException((khcpxx ? "客户 " : "供应商 ") + code + " 不存在");
        }
        if (query(c, "SELECT 2 FROM cpxx WHERE cpbh=?", material).isEmpty()) {
            throw new IllegalArgumentException("物料 " + material + " 不存在");
        }
    }

    // ------------------------------------------------------------------ 9 库位可追加入库数

    Object updateKzjrks(Map d) {
        // Sets the addable count of one cell, found by warehouse and cell number; the row count is
        // not checked.
        wmsdb.preparedUpdate("UPDATE kwjbxx SET kzjrks=? WHERE ckmc=? AND kwbh=?",
                new Object[]{d.get("kzjrks"), d.get("ckmc"), d.get("kwbh")}, true);
        ServerUtil.log(wmsdb, "kwjbxx", "更新可追加入库数", String.valueOf(d.get("kwbh")), String.valueOf(d.get("kzjrks")));
        return null;
    }

    // ------------------------------------------------------------------ 15, 16, 21, 22 库位安装与维护

    /** Digits of line, column and layer of a cell number (srkz.cellNoDigitMax, e.g. "99,99,9"). */
    int[] cellDigits() {
        // Each part defaults to 2 digits; the width of each comma part replaces it. E.g. "99,99,9"
        // gives {2,2,1}, "999" gives {3,2,2} and ",,9" gives {2,2,1}.
        int[] w = {2, 2, 2};
        String max = ServerUtil.getConfig(wmsdb, "srkz.cellNoDigitMax");
        if (!ServerUtil.isNull(max)) {
            String[] p = max.split(",");
            for (int i = 0; i < 3 && i < p.length; i++) {
                if (p[i].trim().length() > 0) {
                    w[i] = p[i].trim().length();
                }
            }
        }
        return w;
    }

    /**
     * Pads on the left and does not cut longer numbers: pad(7,2) is "07" and pad(123,2) is "123".
     */
    static String pad(int n, int width) {
        StringBuilder s = new StringBuilder(Integer.toString(n));
        while (s.length() < width) {
            s.insert(0, '0');
        }
        return s.toString();
    }

    /** {line, column, layer} of a cell number typed in CellNoPane. */
    int[] splitCellNo(String kwbh, int[] w) {
        // The number is split from the right: the layer takes the last w[2] digits, the column the
        // w[1] before them, and the line whatever precedes. With {2,2,1}, "01053" gives {1,5,3}.
        String s = kwbh == null ? "" : kwbh.trim();
        int layerStart = Math.max(0, s.length() - w[2]);
        int columnStart = Math.max(0, layerStart - w[1]);
        try {
            return new int[]{Integer.parseInt(s.substring(0, columnStart)), Integer.parseInt(s.substring(columnStart, layerStart)),
                    Integer.parseInt(s.substring(layerStart))};
        } catch (NumberFormatException e) {
            // A part that is empty or not a number, e.g. the line part of a too-short "3", ends
            // here.
            throw new IllegalArgumentException("无效的库位号 " + kwbh);
        }
    }

    /**
     * Creates the cells of the range that insertType names from the number in values.kwbh:
     * 10 all (line count, column count, layer count), 11 a line, 12 a column, 13 a layer, 14 one
     * cell. Returns the new row layout (ckxx.pxx).
     */
    String installCells(int insertType, Map values) throws SQLException {
        String ckmc = (String) values.get("ckmc");
        if (isNull(ckmc)) {
            throw new IllegalArgumentException("未选择仓库");
        }
        int[] w = cellDigits();
        int[] n = splitCellNo((String) values.get("kwbh"), w);
        int[] from = new int[3], to = new int[3];
        boolean[] range;
        switch (insertType) {
            case INSTALL_ALL: range = new boolean[]{true, true, true}; break;
            case INSTALL_LINE: range = new boolean[]{false, true, true}; break;
            case INSTALL_COLUMN: range = new boolean[]{false, false, true}; break;
            case INSTALL_LAYER: range = new boolean[]{false, true, false}; break;
            case INSTALL_SINGLE: range = new boolean[]{false, false, false}; break;
            default: throw new IllegalArgumentException("未知安装方式 " + insertType);
        }
        for (int i = 0; i < 3; i++) {
            // Each part must be positive, so e.g. "000101" is rejected.
            if (n[i] <= 0) {
                throw new IllegalArgumentException("排、列、层须大于0");
            }
            from[i] = range[i] ? 1 : n[i];
            to[i] = n[i];
        }
        Cols cols = cols("kwjbxx");
        Map<String, Object> base = new LinkedHashMap<String, Object>();
        // Optional cell attributes are copied only when sent and when kwjbxx has the column.
        for (String f : new String[]{"kfwpcd", "kfwpgd", "kfwpzl", "xnkw", "qysx", "zlzt"}) {
            if (!isNull(values.get(f)) && cols.has(f)) {
                base.put(cols.name(f), dbValue(values.get(f)));
            }
        }
        // A cell is marked as not virtual unless the client said otherwise.
        if (!base.containsKey("xnkw")) {
            base.put("xnkw", "0");
        }
        int created = 0;
        String pxx;
        Connection c = wmsdb.getConnection(false);
        try {
            // One prepared existence check is reused for every cell; existing cells are skipped
            // and left unchanged.
            PreparedStatement exists = c.prepareStatement("SELECT 2 FROM kwjbxx WHERE ckmc=? AND kwbh=?");
            try {
            for (int pai = from[0]; pai <= to[0]; pai++) {
                for (int lie = from[1]; lie <= to[1]; lie++) {
                    for (int ceng = from[2]; ceng <= to[2]; ceng++) {
                        String kwbh = pad(pai, w[0]) + pad(lie, w[1]) + pad(ceng, w[2]);
                        exists.setString(1, ckmc);
                        exists.setString(2, kwbh);
                        ResultSet rs = exists.executeQuery();
                        boolean found = rs.next();
                        rs.close();
                        if (found) {
                            continue;
                        }
                        Map<String, Object> row = new LinkedHashMap<String, Object>(base);
                        row.put("ckmc", ckmc);
                        row.put("kwbh", kwbh);
                        row.put("pai", pai);
                        row.put("lie", lie);
                        row.put("ceng", ceng);
                        // New cells start valid, unlocked, empty and without pallets.
                        row.put("sfyx", "1");
                        row.put("sfsd", "0");
                        row.put("zsl", 0);
                        row.put("托盘个数", 0);
                        insert(c, "kwjbxx", row);
                        created++;
                    }
                }
            }
            } finally {
                exists.close();
            }
            // When every cell in the range already exists, this throws before the layout is
            // touched.
            if (created == 0) {
                throw new IllegalArgumentException("库位已存在，未安装任何库位");
            }
            // The layout is recomputed on the same connection, so it includes the new cells and
            // commits with them.
            pxx = storePxx(c, ckmc);
            c.commit();
        } finally {
            wmsdb.freeConnection(c);
        }
        ServerUtil.log(wmsdb, "kwjbxx", "安装库位", ckmc, created + " 个");
        return pxx;
    }

    /** 2 modify values of the cell(s) values.kwbh ('_' = any digit), 3 delete them (returns pxx). */
    Object maintainCells(int type, Map values) throws SQLException {
        String ckmc = (String) values.get("ckmc");
        String kwbh = (String) values.get("kwbh");
        if (isNull(ckmc) || isNull(kwbh)) {
            throw new IllegalArgumentException("未指定仓库或库位");
        }
        Connection c = wmsdb.getConnection(false);
        try {
            Object ret;
            if (type == 2) {
                Map<String, Object> set = cols("kwjbxx").filter(values);
                // Identity and position columns cannot be changed here.
                for (String k : new String[]{"ckmc", "kwbh", "pai", "lie", "ceng"}) {
                    set.remove(k);
                }
                if (set.isEmpty()) {
                    throw new IllegalArgumentException("没有可修改的栏目");
                }
                String[] f = set.keySet().toArray(new String[0]);
                // The SET list is built from the joined names: {"kfwpcd","zlzt"} gives
                // "kfwpcd=?,zlzt=?".
                String sql = "UPDATE kwjbxx SET " + join(f).replace(",", "=?,") + "=? WHERE ckmc=? AND kwbh LIKE ?";
                int n = exec(c, sql, concat(set.values().toArray(), new Object[]{ckmc, kwbh}));
                if (n == 0) {
                    throw new IllegalArgumentException("库位 " + kwbh + " 不存在");
                }
                ret = Integer.valueOf(n);
                ServerUtil.log(wmsdb, "kwjbxx", "修改库位", ckmc + "/" + kwbh, join(f));
            } else if (type == 3) {
                // Deletion is refused when any matching cell has stock rows, a positive zsl or a
                // pallet number.
                if (!query(c, "SELECT 2 FROM cpkcxx WHERE ckmc=? AND kwbh LIKE ?", ckmc, kwbh).isEmpty()
                        || !query(c, "SELECT 2 FROM kwjbxx WHERE ckmc=? AND kwbh LIKE ? AND (zsl>0 OR ISNULL(tpbh,'')<>'')",
                        ckmc, kwbh).isEmpty()) {
                    throw new IllegalStateException("库位上存有货物，不能删除");
                }
                if (exec(c, "DELETE FROM kwjbxx WHERE ckmc=? AND kwbh LIKE ?", ckmc, kwbh) == 0) {
                    throw new IllegalArgumentException("库位 " + kwbh + " 不存在");
                }
                // Only a delete recomputes the layout; a modify leaves ckxx.pxx as it was.
                ret = storePxx(c, ckmc);
                ServerUtil.log(wmsdb, "kwjbxx", "删除库位", ckmc + "/" + kwbh);
            } else {
                throw new IllegalArgumentException("未知维护类型 " + type);
            }
            c.commit();
            return ret;
        } finally {
            wmsdb.freeConnection(c);
        }
    }

    /** The row layout "line=columns*layers; ..." of the valid cells of a warehouse, "" if none. */
    String computePxx(Connection c, String ckmc) throws SQLException {
        int[] w = cellDigits();
        StringBuilder sb = new StringBuilder();
        for (List<Object> r : query(c, "SELECT pai,MAX(lie),MAX(ceng) FROM kwjbxx WHERE ckmc=? AND sfyx=? "
                + "GROUP BY pai ORDER BY pai", ckmc, "1")) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(pad(ServerUtil.getInt(r.get(0)), w[0])).append('=').append(ServerUtil.getInt(r.get(1)))
                    .append('*').append(ServerUtil.getInt(r.get(2)));
        }
        return sb.toString();
    }

    /**
     * Uses its own connection and returns null instead of "" when there are no valid cells.
     */
    String computePxx(DB db, String ckmc) throws SQLException {
        Connection c = db.getConnection(true);
        try {
            String pxx = computePxx(c, ckmc);
            return pxx.length() == 0 ? null : pxx;
        } finally {
            db.freeConnection(c);
        }
    }

    /**
     * Writes to ckxx on the caller's connection, so the layout commits with the cell change.
     */
    private String storePxx(Connection c, String ckmc) throws SQLException {
        String pxx = computePxx(c, ckmc);
        exec(c, "UPDATE ckxx SET pxx=? WHERE dm=?", pxx, ckmc);
        return pxx;
    }

    /** Sets qysx/zlzt of the cells the client filter selects. */
    Object setCellsZone(Map nw, String filter) {
        Map<String, Object> set = cols("kwjbxx").filter(nw);
        // Only qysx and zlzt can be set here.
        set.keySet().retainAll(Arrays.asList("qysx", "zlzt"));
        if (set.isEmpty() || isNull(filter)) {
            throw new IllegalArgumentException("缺少分区内容或库位筛选条件");
        }
        // The filter is SQL text from the client, appended as the whole WHERE clause.
        String sql = "UPDATE kwjbxx SET " + join(set.keySet().toArray()).replace(",", "=?,") + "=? WHERE " + filter;
        boolean changed = wmsdb.preparedUpdate(sql, set.values().toArray(), true);
        ServerUtil.log(wmsdb, "kwjbxx", "设定分区", filter, String.valueOf(set));
        return Boolean.valueOf(changed);
    }

    // ------------------------------------------------------------------ 17, 18, 19 库位状态

    /** Saves lock state (sbh), lock note, pallet count and kind of the cells filter selects. */
    Object saveCell(Object stockId, String filter, StockCell nw, String yhm) {
        if (isNull(filter) || nw == null || nw.getSbh() == null) {
            throw new IllegalArgumentException("缺少库位或库位状态");
        }
        List<String> f = new ArrayList<String>();
        List<Object> v = new ArrayList<Object>();
        // Unlocking is recognised by StockCell.UNLOCKED; it clears the locking user, the note and
        // the lock time to NULL.
        boolean unlocked = StockCell.UNLOCKED.equals(nw.getSbh());
        String note = nw.getKwxl();
        // toCell shows the note as "user,note". When the current user's own prefix comes back, it
        // is stripped, so "u1,repair" sent by u1 stores "repair".
        if (note != null && yhm != null && note.startsWith(yhm + ",")) {
            note = note.substring(yhm.length() + 1);
        }
        f.add("sfsd");
        v.add(nw.getSbh());
        f.add("锁定人");
        v.add(unlocked ? null : yhm);
        f.add("锁定备注");
        v.add(unlocked ? null : note);
        f.add("sdsj");
        v.add(unlocked ? null : new Timestamp(System.currentTimeMillis()));
        // A negative pallet count leaves the count and the kind untouched; the kind is written
        // only together with a count.
        if (nw.getCntPallets() >= 0) {
            f.add("托盘个数");
            v.add(Integer.valueOf(nw.getCntPallets()));
            if (nw.getWzlb() != null) {
                f.add("wzlb");
                v.add(nw.getWzlb());
            }
        }
        // The warehouse code is the last parameter, for ckmc=?.
        v.add(stockId(stockId));
        // The client filter is wrapped in parentheses, so an OR inside it stays under the
        // warehouse condition.
        String sql = "UPDATE kwjbxx SET " + join(f.toArray()).replace(",", "=?,") + "=? WHERE ckmc=? AND (" + filter + ")";
        wmsdb.preparedUpdate(sql, v.toArray(), true);
        ServerUtil.log(wmsdb, "kwjbxx", unlocked ? "库位解锁" : "库位锁定", stockId(stockId), filter);
        return null;
    }

    /**
     * These are the columns toCell reads; getLineCells and getCellContent both select them.
     */
    private static final String CELL_FIELDS = "kwbh,sfsd,托盘个数,wzlb,锁定人,锁定备注,tpbh,zlzt,zsl";

    /** The cells of one line (排) of a warehouse. */
    List getLineCells(Object stockId, String lineNo) {
        int pai;
        try {
            // Catching RuntimeException covers a null line number as well as non-numeric text.
            pai = Integer.parseInt(lineNo.trim());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("无效的排号 " + lineNo);
        }
        // Only valid cells of the line are listed, ordered by column and then layer.
        List<Map> rows = wmsdb.getMappedRowsData("SELECT " + CELL_FIELDS + " FROM kwjbxx WHERE ckmc=? AND pai=? AND sfyx=? "
                + "ORDER BY lie,ceng", new Object[]{stockId(stockId), pai, "1"});
        Map<String, String> stock = new HashMap<String, String>();
        // For each cell of the line that has stock rows, the smallest zlzt is kept. The map holds
        // the cell even when that value is null, so containsKey tells whether stock exists.
        for (Object o : wmsdb.getVDataWithPrepareStatement("SELECT kwbh,MIN(zlzt) FROM cpkcxx WHERE ckmc=? AND kwbh IN "
                + "(SELECT kwbh FROM kwjbxx WHERE ckmc=? AND pai=?) GROUP BY kwbh", new Object[]{stockId(stockId),
                stockId(stockId), pai})) {
            List r = (List) o;
            stock.put((String) r.get(0), (String) r.get(1));
        }
        ArrayList<StockCell> cells = new ArrayList<StockCell>(rows.size());
        for (Map r : rows) {
            cells.add(toCell(r, stock.containsKey(r.get("kwbh")), stock.get(r.get("kwbh"))));
        }
        return cells;
    }

    /** One cell with its stock rows (fieldList columns of cpkcxx) in kcxx. */
    StockCell getCellContent(Object stockId, String kwbh, String fieldList, String materialFilter) {
        Map r = wmsdb.getSingleRow("SELECT " + CELL_FIELDS + " FROM kwjbxx WHERE ckmc=? AND kwbh=?",
                new Object[]{stockId(stockId), kwbh});
        if (r == null) {
            throw new IllegalArgumentException("库位 " + kwbh + " 不存在");
        }
        // The optional material filter is a client SQL condition; it narrows which stock rows
        // count for the state, the occupancy and the listed contents.
        String where = " FROM cpkcxx WHERE ckmc=? AND kwbh=?"
                + (ServerUtil.isNull(materialFilter) ? "" : " AND (" + materialFilter + ")");
        Object[] p = {stockId(stockId), kwbh};
        // DB.EMPTY or DB.NULL from this query becomes a null quality state.
        Object zlzt = wmsdb.getSingleField("SELECT MIN(zlzt)" + where, p);
        boolean hasStock = wmsdb.hasAnyData("SELECT 2" + where, p);
        StockCell cell = toCell(r, hasStock, zlzt == DB.EMPTY || zlzt == DB.NULL ? null : (String) zlzt);
        if (!ServerUtil.isNull(fieldList)) {
            Cols cols = cols("cpkcxx");
            StringBuilder select = new StringBuilder();
            // Each requested field becomes the cpkcxx column or a literal NULL, so every requested
            // position is kept even for unknown names: "cpbh,xyz" selects cpbh,NULL.
            for (String f : fieldList.split(",")) {
                select.append(select.length() > 0 ? "," : "").append(cols.has(f.trim()) ? cols.name(f.trim()) : "NULL");
            }
            Vector rows = wmsdb.getVDataWithPrepareStatement("SELECT " + select + where + " ORDER BY cpbh", p);
            // A cell without matching stock gets null rather than an empty vector.
            cell.setKcxx(rows.isEmpty() ? null : rows);
        }
        return cell;
    }

    private static StockCell toCell(Map r, boolean hasStock, String stockZlzt) {
        StockCell c = new StockCell(str(r.get("kwbh")));
        String sfsd = str(r.get("sfsd"));
        // A missing lock state reads as unlocked.
        c.setSbh(sfsd == null ? StockCell.UNLOCKED : sfsd);
        c.setCntPallets(ServerUtil.getInt(r.get("托盘个数")));
        c.setWzlb(str(r.get("wzlb")));
        c.setTpbh(str(r.get("tpbh")));
        String sdr = str(r.get("锁定人")), bz = str(r.get("锁定备注"));
        // The locking user and the note are joined as "user,note", the form saveCell strips again;
        // without a user the note stands alone.
        c.setKwxl(sdr == null ? bz : sdr + "," + (bz == null ? "" : bz));
        c.setZlzt(str(r.get("zlzt")) == null ? "" : str(r.get("zlzt")));
        // A cell counts as occupied, with zyl 1, when it has stock rows, a positive zsl, a pallet
        // number or a positive pallet count; otherwise zyl is 0.
        boolean occupied = hasStock || ServerUtil.doubleValue(r.get("zsl")) > 0 || !isNull(c.getTpbh())
                || c.getCntPallets() > 0;
        c.setZyl(occupied ? 1f : 0f);
        // kwlx carries the smallest quality state of the stock, and is "" when the cell holds
        // none.
        c.setKwlx(hasStock && stockZlzt != null ? stockZlzt : "");
        return c;
    }

    // ------------------------------------------------------------------ 25 供应商代码变更

    /**
     * Renames supplier oldCode to newCode with its part links; when newCode exists already, only
     * the links of the parts in onlyParts (",P1,P2,") move to it.
     */
    void changeVendorCode(String oldCode, String newCode, String onlyParts) throws SQLException {
        if (isNull(oldCode) || isNull(newCode) || oldCode.equals(newCode)) {
            throw new IllegalArgumentException("新旧代码无效");
        }
        Connection c = wmsdb.getConnection(false);
        try {
            // Without onlyParts the supplier itself is renamed: the new code must be free, and
            // every link of the old code follows it.
            if (onlyParts == null) {
                if (!query(c, "SELECT 2 FROM gysxx WHERE dm=?", newCode).isEmpty()) {
                    throw new IllegalArgumentException("新代码 " + newCode + " 已经存在");
                }
                if (exec(c, "UPDATE gysxx SET dm=? WHERE dm=?", newCode, oldCode) == 0) {
                    throw new IllegalArgumentException("供应商 " + oldCode + " 不存在");
                }
                exec(c, "UPDATE 物料供应商关系 SET 供应商ID=? WHERE 供应商ID=?", newCode, oldCode);
            } else {
                // ",P1,P2," splits into "", "P1", "P2", and the empty piece is skipped. Each part
                // must not already be linked to the new code, and any failure throws before the
                // commit.
                for (String part : onlyParts.split(",")) {
                    if (part.length() == 0) {
                        continue;
                    }
                    if (!query(c, "SELECT 2 FROM 物料供应商关系 WHERE 供应商ID=? AND 物料ID=?", newCode, part).isEmpty()) {
                        throw new IllegalArgumentException("供应商 " + newCode + " 已有零件 " + part);
                    }
                    exec(c, "UPDATE 物料供应商关系 SET 供应商ID=? WHERE 供应商ID=? AND 物料ID=?", newCode, oldCode, part);
                }
            }
            c.commit();
        } finally {
            wmsdb.freeConnection(c);
        }
        ServerUtil.log(wmsdb, "gysxx", "更改供应商代码", oldCode + "->" + newCode, onlyParts);
    }

    // ------------------------------------------------------------------ 29, 31, 32 物料

    Object setMaterialCatalog(List cpbhs, Object wzlb) {
        // The kind is converted once, and each material gets its own parameter row with the
        // current time.
        Object v = dbValue(wzlb);
        List<Object[]> p = new ArrayList<Object[]>();
        for (Object cpbh : cpbhs) {
            p.add(new Object[]{v, new Timestamp(System.currentTimeMillis()), cpbh});
        }
        // An empty list returns 0 without running a statement.
        if (p.isEmpty()) {
            return Integer.valueOf(0);
        }
        wmsdb.preparedUpdate("UPDATE cpxx SET wzlb=?,last_update_date=? WHERE cpbh=?", p, true);
        ServerUtil.log(wmsdb, "cpxx", "设定物资类别", String.valueOf(v), cpbhs.size() + " 个物料");
        // The reply counts the codes sent, not the rows the update matched.
        return Integer.valueOf(p.size());
    }

    /**
     * Changes material code oldCode to newCode in cpxx and the tables that refer to it. When
     * newCode exists, the references move to it and the old record is removed. Returns whether
     * newCode existed.
     */
    Boolean changeMaterialCode(String oldCode, String newCode) throws SQLException {
        if (isNull(oldCode) || isNull(newCode) || oldCode.equals(newCode)) {
            throw new IllegalArgumentException("新旧编码无效");
        }
        boolean existed;
        Connection c = wmsdb.getConnection(false);
        try {
            // The old code must exist, and existed records whether the new code does too.
            if (query(c, "SELECT 2 FROM cpxx WHERE cpbh=?", oldCode).isEmpty()) {
                throw new IllegalArgumentException("物料 " + oldCode + " 不存在");
            }
            existed = !query(c, "SELECT 2 FROM cpxx WHERE cpbh=?", newCode).isEmpty();
            if (existed) {
                // link rows that the new code already has would become duplicates
                if (hasColumn("物料供应商关系", "物料ID")) {
                    // If M1 is renamed into an existing M2 and both link to supplier S1, M1's S1
                    // link is deleted here, so the renaming below does not duplicate it.
                    exec(c, "DELETE FROM 物料供应商关系 WHERE 物料ID=? AND 供应商ID IN "
                            + "(SELECT 供应商ID FROM 物料供应商关系 WHERE 物料ID=?)", oldCode, newCode);
                }
                if (hasColumn("khcpxx", "cpdm")) {
                    exec(c, "DELETE FROM khcpxx WHERE cpdm=? AND khdm IN (SELECT khdm FROM khcpxx WHERE cpdm=?)",
                            oldCode, newCode);
                }
                if (hasColumn("phxx", "lpxx")) {
                    exec(c, "DELETE FROM phxx WHERE cpbh=? AND lpxx IN (SELECT lpxx FROM phxx WHERE cpbh=?)",
                            oldCode, newCode);
                }
            }
            // Each reference is renamed only where its table has the column; hasColumn also gives
            // false for a table that cannot be read.
            for (String[] ref : MATERIAL_REFERENCES) {
                if (hasColumn(ref[0], ref[1])) {
                    exec(c, "UPDATE " + ref[0] + " SET " + ref[1] + "=? WHERE " + ref[1] + "=?", newCode, oldCode);
                }
            }
            // When the new code existed, the old cpxx row is removed and the new one kept;
            // otherwise the cpxx key itself is renamed and stamped.
            if (existed) {
                exec(c, "DELETE FROM cpxx WHERE cpbh=?", oldCode);
            } else {
                exec(c, "UPDATE cpxx SET cpbh=?,last_update_date=? WHERE cpbh=?", newCode,
                        new Timestamp(System.currentTimeMillis()), oldCode);
            }
            c.commit();
        } finally {
            wmsdb.freeConnection(c);
        }
        ServerUtil.log(wmsdb, "cpxx", "更改物料编码", oldCode + "->" + newCode, existed ? "替换已有编码" : null);
        return Boolean.valueOf(existed);
    }

    /**
     * Copies the listed cpxx fields ("cpmc&jldw&") of the given materials into the detail tables.
     * jhj fills empty prices, crkd_jhj sets the price on details of unchecked in/out orders,
     * dqkc_jhj on the current stock.
     */
    Object cascadeMaterialInfo(List cpbhs, String fieldsToUpdate) throws SQLException {
        List<String> fields = new ArrayList<String>();
        // Pieces are split on "&" and empty ones skipped: "cpmc&jldw&" gives cpmc and jldw.
        for (String f : fieldsToUpdate.split("&")) {
            if (f.length() > 0) {
                fields.add(f);
            }
        }
        int changed = 0;
        Connection c = wmsdb.getConnection(false);
        try {
            for (Object cpbh : cpbhs) {
                for (String f : fields) {
                    if (f.equals("crkd_jhj")) {
                        // Prices are copied only into details of orders whose zt is 0.
                        changed += copyField(c, "cprkdmx", "jhj", cpbh, " AND ysdh IN(SELECT ysdh FROM cprkd WHERE zt=0)");
                        changed += copyField(c, "ckdmx", "jhj", cpbh, " AND ckdh IN(SELECT ckdh FROM ckd WHERE zt=0)");
                    } else if (f.equals("dqkc_jhj")) {
                        changed += copyField(c, "cpkcxx", "jhj", cpbh, "");
                    } else if (Arrays.asList(CASCADE_FIELDS).contains(f)) {
                        for (String t : CASCADE_TABLES) {
                            // The listed fields go to all four detail tables; jhj fills only rows
                            // whose price is NULL.
                            changed += copyField(c, t, f, cpbh, f.equals("jhj") ? " AND jhj IS NULL" : "");
                        }
                    } else {
                        // An unknown field throws before the commit, so nothing from the call is
                        // committed.
                        throw new IllegalArgumentException("不能同步的栏目 " + f);
                    }
                }
            }
            c.commit();
        } finally {
            wmsdb.freeConnection(c);
        }
        ServerUtil.log(wmsdb, "cpxx", "级联更新物料信息", fieldsToUpdate, cpbhs.size() + " 个物料");
        // The reply is the total of rows updated across all materials, fields and tables.
        return Integer.valueOf(changed);
    }

    private int copyField(Connection c, String table, String field, Object cpbh, String and) throws SQLException {
        // When the table or cpxx lacks the field, or the table has no cpbh, it is skipped and
        // counts 0.
        if (!hasColumn(table, field) || !hasColumn("cpxx", field) || !hasColumn(table, "cpbh")) {
            return 0;
        }
        return exec(c, "UPDATE " + table + " SET " + field + "=(SELECT " + field + " FROM cpxx WHERE cpbh=?) WHERE cpbh=?"
                + and, cpbh, cpbh);
    }

    // ------------------------------------------------------------------ 30, 35 导入

    ErrLineInfo[] importMaterials(String[] fields, List rows, boolean ignoreError, final Object wzlb) throws SQLException {
        final Cols cols = cols("cpxx");
        return importRows(cols, fields, rows, ignoreError, new RowTask() {
            public void run(Connection c, Map<String, Object> row) throws SQLException {
                // The key is spelled as cpxx spells it, because the row is keyed that way.
                String key = cols.name("cpbh");
                Object cpbh = row.get(key);
                if (isNull(cpbh)) {
                    throw new IllegalArgumentException("物料编号不能为空");
                }
                // The default kind fills only rows that bring none.
                if (!isNull(wzlb) && isNull(row.get(cols.name("wzlb")))) {
                    row.put(cols.name("wzlb"), dbValue(wzlb));
                }
                Timestamp now = new Timestamp(System.currentTimeMillis());
                // The update copy gets last_update_date, while the row used for an insert gets
                // creation_date instead.
                Map<String, Object> upd = new LinkedHashMap<String, Object>(row);
                if (cols.has("last_update_date")) {
                    upd.put(cols.name("last_update_date"), now);
                }
                if (!upsertUpdate(c, "cpxx", new String[]{key}, new Object[]{cpbh}, upd)) {
                    if (cols.has("creation_date")) {
                        row.put(cols.name("creation_date"), now);
                    }
                    // New materials are valid unless the file says otherwise.
                    if (cols.has("sfyx") && isNull(row.get(cols.name("sfyx")))) {
                        row.put(cols.name("sfyx"), "1");
                    }
                    insert(c, "cpxx", row);
                }
            }
        }, "cpxx", "导入物料");
    }

    ErrLineInfo[] importSingleTable(String[] fields, List rows, boolean ignoreError, String tableList, Object key)
            throws SQLException {
        // Only tables in IMPORT_TABLES can be imported this way.
        final String table = allowedTable(tableList, IMPORT_TABLES);
        final Cols cols = cols(table);
        // The key columns come from the client's key argument and must be real columns, or
        // cols.name throws.
        final String[] keys = names(key);
        for (int i = 0; i < keys.length; i++) {
            keys[i] = cols.name(keys[i]);
        }
        return importRows(cols, fields, rows, ignoreError, new RowTask() {
            public void run(Connection c, Map<String, Object> row) throws SQLException {
                Object[] kv = new Object[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    kv[i] = row.get(keys[i]);
                    if (isNull(kv[i])) {
                        throw new IllegalArgumentException(keys[i] + " 不能为空");
                    }
                }
                // A row matching all key values is updated; otherwise defaults are filled and the
                // row is inserted.
                if (!upsertUpdate(c, table, keys, kv, row)) {
                    if (cols.has("creation_date") && isNull(row.get(cols.name("creation_date")))) {
                        row.put(cols.name("creation_date"), new Timestamp(System.currentTimeMillis()));
                    }
                    if (cols.has("sfyx") && isNull(row.get(cols.name("sfyx")))) {
                        row.put(cols.name("sfyx"), "1");
                    }
                    insert(c, table, row);
                }
            }
        }, table, "导入");
    }

    // ------------------------------------------------------------------ 37-40 件条码

    ErrLineInfo[] importBarcodes(String[] fields, List rows, boolean ignoreError) throws SQLException {
        final Cols cols = cols("barCodeInfo");
        return importRows(cols, fields, rows, ignoreError, new RowTask() {
            public void run(Connection c, Map<String, Object> row) throws SQLException {
                String key = cols.name("barCode");
                Object barcode = row.get(key);
                if (isNull(barcode)) {
                    throw new IllegalArgumentException("件条码不能为空");
                }
                // A status sent in the file is ignored.
                row.remove(cols.name("status"));
                List<List<Object>> old = query(c, "SELECT status FROM barCodeInfo WHERE barCode=?", barcode);
                // A barcode that exists with a status other than "0" rejects the row.
                if (!old.isEmpty() && !"0".equals(str(old.get(0).get(0)))) {
                    throw new IllegalStateException("件条码 " + barcode + " 已审核");
                }
                if (!upsertUpdate(c, "barCodeInfo", new String[]{key}, new Object[]{barcode}, row)) {
                    // New barcodes start at status "0".
                    row.put(cols.name("status"), "0");
                    insert(c, "barCodeInfo", row);
                }
            }
        }, "barCodeInfo", "导入件条码");
    }

    /** 38 [3, barCode] delete, 39 [1|2, Map, barCode] add/modify, 40 [5, barCode] finish. */
    Object maintainBarcode(int type, Object[] args) {
        // For 38 to 40 the sub-kind comes from args[0]; args[1] and args[2] then hold the data and
        // the barcode as the Javadoc lists.
        switch (type) {
            case 1: {
                Map<String, Object> row = cols("barCodeInfo").filter((Map) args[1]);
                String key = cols("barCodeInfo").name("barCode");
                // The barcode may come from the map or, failing that, from args[2].
                if (isNull(row.get(key))) {
                    row.put(key, args[2]);
                }
                if (isNull(row.get(key))) {
                    throw new IllegalArgumentException("件条码不能为空");
                }
                // The existence check and the insert share one lock, so two adds of the same
                // barcode cannot both pass the check.
                synchronized ("barCodeInfo") {
                    if (wmsdb.hasAnyData("SELECT 2 FROM barCodeInfo WHERE barCode=?", row.get(key))) {
                        throw new IllegalArgumentException("件条码 " + row.get(key) + " 已存在");
                    }
                    row.put(cols("barCodeInfo").name("status"), "0");
                    String[] f = row.keySet().toArray(new String[0]);
                    wmsdb.preparedUpdate(DB.prepareInsertStmt("barCodeInfo", f), row.values().toArray(), true);
                }
                ServerUtil.log(wmsdb, "barCodeInfo", "增加", String.valueOf(row.get(key)));
                return row.get(key);
            }
            case 2: {
                Map<String, Object> set = cols("barCodeInfo").filter((Map) args[1]);
                set.remove(cols("barCodeInfo").name("barCode"));
                set.remove(cols("barCodeInfo").name("status"));
                if (set.isEmpty()) {
                    throw new IllegalArgumentException("没有可修改的栏目");
                }
                String[] f = set.keySet().toArray(new String[0]);
                // A barcode is changed only while its status is "0"; the barcode and status
                // themselves cannot be changed here.
                wmsdb.preparedUpdate(DB.prepareUpdateStmt("barCodeInfo", f, new String[]{"barCode", "status"}),
                        concat(set.values().toArray(), new Object[]{args[2], "0"}), true);
                ServerUtil.log(wmsdb, "barCodeInfo", "修改", String.valueOf(args[2]), join(f));
                return args[2];
            }
            case 3:
                // Only a barcode still at status "0" is deleted.
                wmsdb.preparedUpdate("DELETE FROM barCodeInfo WHERE barCode=? AND status=?", new Object[]{args[1], "0"}, true);
                ServerUtil.log(wmsdb, "barCodeInfo", "删除", String.valueOf(args[1]));
                return args[1];
            case 5:
                // Finishing moves status from "0" to "1"; a barcode already finished is left
                // alone.
                wmsdb.preparedUpdate("UPDATE barCodeInfo SET status=? WHERE barCode=? AND status=?",
                        new Object[]{"1", args[1], "0"}, true);
                ServerUtil.log(wmsdb, "barCodeInfo", "完成", String.valueOf(args[1]));
                return args[1];
            default:
                throw new IllegalArgumentException("未知维护类型 " + type);
        }
    }

    // ------------------------------------------------------------------ 100 用户角色

    Object setUserState(String yhm, Object state) {
        if (isNull(yhm)) {
            throw new IllegalArgumentException("未指定用户");
        }
        // The state goes through dbValue, so e.g. Boolean.TRUE is stored as "1"; the reply echoes
        // the state as received.
        wmsdb.preparedUpdate("UPDATE ZC_YHXX SET state=? WHERE yhm=?", new Object[]{dbValue(state), yhm}, true);
        ServerUtil.log(wmsdb, "ZC_YHXX", "设定用户角色", yhm, String.valueOf(state));
        return state;
    }

    // ------------------------------------------------------------------ import frame

    /** Imports one row inside the import transaction; throws to reject it. */
    interface RowTask {
        void run(Connection c, Map<String, Object> row) throws SQLException;
    }

    /**
     * Runs task for every row (String[] or List aligned with fields; "a.x" names become "x" and
     * names that are not columns of the table are left out). A rejected row is undone alone and
     * listed; without ignoreError any rejected row undoes the whole import.
     */
    ErrLineInfo[] importRows(Cols cols, String[] fields, List rows, boolean ignoreError, RowTask task,
                             String table, String czms) throws SQLException {
        List<ErrLineInfo> errs = new ArrayList<ErrLineInfo>();
        int imported = 0;
        // One lock and one connection cover the whole import, so the rows of one import are not
        // interleaved with other changes to that table made through this class.
        synchronized (table.intern()) {
            Connection c = wmsdb.getConnection(false);
            try {
                for (int i = 0; i < rows.size(); i++) {
                    Object r = rows.get(i);
                    // A row may be an Object[] or a List; values beyond the field count are
                    // ignored.
                    List values = r instanceof Object[] ? Arrays.asList((Object[]) r) : (List) r;
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    for (int j = 0; j < fields.length && j < values.size(); j++) {
                        // The text after the first dot is the name, e.g. "a.cpbh" gives "cpbh";
                        // without a dot indexOf gives -1, so the whole name is kept.
                        String f = fields[j].substring(fields[j].indexOf('.') + 1);
                        if (cols.has(f)) {
                            Object v = values.get(j);
                            // Empty strings become NULL before dbValue converts the rest.
                            row.put(cols.name(f), v == null || "".equals(v) ? null : dbValue(v));
                        }
                    }
                    // A savepoint per row lets a rejected row be undone without losing the rows
                    // before it.
                    Savepoint sp = c.setSavepoint();
                    try {
                        task.run(c, row);
                        c.releaseSavepoint(sp);
                        imported++;
                    } catch (Exception e) {
                        c.rollback(sp);
                        // The error records the zero-based row index and the exception's message.
                        errs.add(new ErrLineInfo(i, e.getMessage()));
                    }
                }
                // Without ignoreError one rejected row rolls back everything, and imported drops
                // to 0 so no log entry is written.
                if (errs.isEmpty() || ignoreError) {
                    c.commit();
                } else {
                    c.rollback();
                    imported = 0;
                }
            } finally {
                wmsdb.freeConnection(c);
            }
        }
        if (imported > 0) {
            ServerUtil.log(wmsdb, table, czms, null, imported + " 行");
        }
        return errs.toArray(new ErrLineInfo[0]);
    }

    /** UPDATE the non-key columns of row where keys match; false when no such row exists. */
    private boolean upsertUpdate(Connection c, String table, String[] keys, Object[] kv, Map<String, Object> row)
            throws SQLException {
        // The key columns leave the SET list and are matched in WHERE with kv.
        Map<String, Object> set = new LinkedHashMap<String, Object>(row);
        for (String k : keys) {
            set.remove(k);
        }
        // When the row holds only key columns, an existence check stands in for the update, so an
        // existing row counts as updated.
        if (set.isEmpty()) {
            StringBuilder sql = new StringBuilder("SELECT 2 FROM ").append(table);
            for (int i = 0; i < keys.length; i++) {
                sql.append(i == 0 ? " WHERE " : " AND ").append(keys[i]).append("=?");
            }
            return !query(c, sql.toString(), kv).isEmpty();
        }
        return exec(c, DB.prepareUpdateStmt(table, set.keySet().toArray(), keys), concat(set.values().toArray(), kv)) > 0;
    }

    private int insert(Connection c, String table, Map<String, Object> row) throws SQLException {
        return exec(c, DB.prepareInsertStmt(table, row.keySet().toArray(new String[0])), row.values().toArray());
    }

    // ------------------------------------------------------------------ columns

    /** The columns of a table: lower-case name → name, with the numeric and identity ones. */
    static class Cols {
        /**
         * Keys are lower-case and values are the names as the database reports them.
         */
        final Map<String, String> names = new LinkedHashMap<String, String>();
        final Set<String> numeric = new HashSet<String>();
        final Set<String> autoIncrement = new HashSet<String>();

        boolean has(String f) {
            // Lookups ignore case, so "CPBH" and "cpbh" both find cpbh.
            return f != null && names.containsKey(f.toLowerCase());
        }

        /**
         * An unknown or null name throws rather than returning null.
         */
        String name(String f) {
            String n = f == null ? null : names.get(f.toLowerCase());
            if (n == null) {
                throw new IllegalArgumentException("无效的栏目 " + f);
            }
            return n;
        }

        boolean isNumeric(String f) {
            return numeric.contains(f.toLowerCase());
        }

        boolean isAutoIncrement(String f) {
            return autoIncrement.contains(f.toLowerCase());
        }

        /** The entries of row that are columns, named as the table names them. */
        Map<String, Object> filter(Map row) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            for (Object o : row.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                // Entries with non-String keys, or keys that are not columns, are dropped.
                if (e.getKey() instanceof String && has((String) e.getKey())) {
                    m.put(name((String) e.getKey()), dbValue(e.getValue()));
                }
            }
            return m;
        }
    }

    Cols cols(String table) {
        // The cache key is lower-case, so "CPXX" and "cpxx" share one entry.
        String key = table.toLowerCase();
        Cols cols = columnCache.get(key);
        if (cols != null) {
            return cols;
        }
        cols = new Cols();
        Connection c = wmsdb.getConnection(true);
        try {
            Statement st = c.createStatement();
            try {
            // WHERE 1=0 returns no rows, only the metadata of the columns.
            ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1=0");
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String n = md.getColumnName(i);
                cols.names.put(n.toLowerCase(), n);
                // Only these integer and exact-decimal types count as numeric, so insertRow does
                // not number a FLOAT, REAL or DOUBLE key.
                switch (md.getColumnType(i)) {
                    case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
                    case Types.DECIMAL: case Types.NUMERIC:
                        cols.numeric.add(n.toLowerCase());
                        break;
                    default:
                }
                if (md.isAutoIncrement(i)) {
                    cols.autoIncrement.add(n.toLowerCase());
                }
            }
            rs.close();
            } finally {
                st.close();
            }
        } catch (SQLException e) {
            // A table that cannot be read ends as IllegalArgumentException, which hasColumn turns
            // into false.
            throw new IllegalArgumentException("表 " + table + " 不可用: " + e.getMessage(), e);
        } finally {
            wmsdb.freeConnection(c);
        }
        // Two threads may both load the same table; the later put replaces the earlier entry.
        columnCache.put(key, cols);
        return cols;
    }

    /**
     * Returns false for a missing table as well as a missing column.
     */
    private boolean hasColumn(String table, String field) {
        try {
            return cols(table).has(field);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The first word of a pane's table list, which must be one of allowed. */
    static String allowedTable(String tableList, String[] allowed) {
        // A null list becomes "", which matches no allowed table and throws.
        String t = tableList == null ? "" : tableList.trim().split("\\s+")[0];
        for (String a : allowed) {
            if (a.equalsIgnoreCase(t)) {
                return a;
            }
        }
        throw new IllegalArgumentException("不允许维护的表 " + t);
    }

    private static String checkedName(String name) {
        // The name must start with a letter or underscore and continue with letters, digits or
        // underscores, 1 to 64 characters in all; \p{L} also admits non-Latin letters.
        if (name == null || !name.matches("[\\p{L}_][\\p{L}\\p{N}_]{0,63}")) {
            throw new IllegalArgumentException("无效的栏目名 " + name);
        }
        return name;
    }

    // ------------------------------------------------------------------ JDBC helpers

    static int exec(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            bind(ps, params);
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    private static void ddl(Connection c, String sql) throws SQLException {
        Statement st = c.createStatement();
        try {
            st.execute(sql);
        } finally {
            st.close();
        }
    }

    /**
     * Every value is read with getString, so numbers come back as text and callers convert them,
     * e.g. through ServerUtil.getInt.
     */
    static List<List<Object>> query(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            bind(ps, params);
            ResultSet rs = ps.executeQuery();
            int n = rs.getMetaData().getColumnCount();
            List<List<Object>> rows = new ArrayList<List<Object>>();
            while (rs.next()) {
                List<Object> r = new ArrayList<Object>(n);
                for (int i = 1; i <= n; i++) {
                    r.add(rs.getString(i));
                }
                rows.add(r);
            }
            rs.close();
            return rows;
        } finally {
            ps.close();
        }
    }

    /** As DB binds: null/DB.NULL → NULL, "" → NULL for a number or date, Date → Timestamp. */
    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        // Parameter metadata is fetched only when an empty string appears. If the driver cannot
        // give a parameter's type, VARCHAR is assumed and "" is kept.
        ParameterMetaData md = null;
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v == null || v == DB.NULL) {
                ps.setNull(i + 1, Types.NULL);
            } else if ("".equals(v)) {
                if (md == null) {
                    md = ps.getParameterMetaData();
                }
                int t;
                try {
                    t = md.getParameterType(i + 1);
                } catch (SQLException e) {
                    t = Types.VARCHAR;
                }
                // "" stays a string for text-like types; for any other type, e.g. an INTEGER
                // parameter, it is bound as NULL.
                if (t == Types.CHAR || t == Types.VARCHAR || t == Types.NVARCHAR || t == Types.LONGVARCHAR
                        || t == Types.CLOB || t == Types.OTHER || t == Types.NULL) {
                    ps.setString(i + 1, "");
                } else {
                    ps.setNull(i + 1, Types.NULL);
                }
            } else if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                ps.setTimestamp(i + 1, new Timestamp(((java.util.Date) v).getTime()));
            } else {
                ps.setObject(i + 1, v);
            }
        }
    }

    // ------------------------------------------------------------------ small helpers

    /** A client value as stored: a combo item by its id, a flag as "1"/"0", a char as text. */
    static Object dbValue(Object v) {
        // A combo item is stored by its id, Boolean.TRUE as "1" and FALSE as "0", and a Character
        // as one-letter text; anything else passes through.
        if (v instanceof ComboItem) {
            return ((ComboItem) v).getId();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /**
     * null gives an empty array, an array gives its elements as strings, and any other object
     * gives one name.
     */
    static String[] names(Object o) {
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

    /**
     * An array gives a fixed-size view, a collection gives a copy, a single value gives a
     * one-element list and null gives an empty list.
     */
    static List toList(Object o) {
        if (o instanceof Object[]) {
            return Arrays.asList((Object[]) o);
        }
        if (o instanceof Collection) {
            return new ArrayList((Collection) o);
        }
        List l = new ArrayList(1);
        if (o != null) {
            l.add(o);
        }
        return l;
    }

    /**
     * {a,b} and {c} give {a,b,c}, which puts SET values before WHERE values.
     */
    static Object[] concat(Object[] a, Object[] b) {
        Object[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Joins with commas and no spaces, e.g. {"kcxx","kcsx"} gives "kcxx,kcsx"; the SET builders
     * rely on that.
     */
    static String join(Object[] a) {
        StringBuilder sb = new StringBuilder();
        for (Object o : a) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(o);
        }
        return sb.toString();
    }

    static boolean isNull(Object o) {
        // Blank text counts as null too, e.g. "  ".
        return o == null || o == DB.NULL || "".equals(o.toString().trim());
    }

    static boolean isTrue(Object o) {
        return Boolean.TRUE.equals(o);
    }

    /**
     * Maps the DB's empty and null markers from getSingleField to null.
     */
    private static Object nullToNull(Object o) {
        return o == DB.EMPTY || o == DB.NULL ? null : o;
    }

    /** The warehouse code a client sends (a combo item or the code). */
    static String stockId(Object o) {
        // A combo item gives its id as text; any other value gives its string form.
        return String.valueOf(dbValue(o));
    }

    /**
     * DB.NULL and DB.EMPTY read as null, like Java null.
     */
    private static String str(Object o) {
        return o == null || o == DB.NULL || o == DB.EMPTY ? null : o.toString();
    }
}
