/*
 * Serves framework requests for one catalog by operation number on a single DB: login,
 * client-supplied SQL queries, reflective row maintenance, map-based updates and password changes.
 * manageOperation first remaps query-catalog opr 3 to 1, then requires a logged-in session for
 * everything but login. Query operations take a bare SQL string or an [sql, params] array, split
 * by sql() and params(). login builds on ServerUtil.getUser, adds module names and rights, and
 * registers the user with OnlineUserManager; changePassword reuses getUser as its old-password
 * check.
 */
package com.ralvolor.wms.util;

import com.ralvolor.wms.sys.server.OnlineUserManager;
import com.solrinix.dbvisit.DB;
import com.solrinix.purview.data.Purview;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.servlet.ASService;
import com.solrinix.servlet.OperationInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The framework service of catalog 16777214 (and 65535): login, password change, and SQL given
 * by the client run on the WMS database with its parameters as PreparedStatement parameters.
 * <ul>
 * <li>0 login String[]{yhm, mm} → List[UserInfoData, Lisence (always null)]</li>
 * <li>1 sql | [sql, params] → Vector of row Vectors; 3 → row Map or null; 4 → Vector of the
 * first column; 5 → the single field (String); 6 → Boolean any row; 7 → List of row Maps</li>
 * <li>10 [type 1 add / 2 modify / 3 delete, data object, key field]: a row of the table named
 * after the object's class (Xzsrx → xzsrx), columns = its public fields</li>
 * <li>11 [2, Map nw, table, keyField, keyValue]: UPDATE table SET nw WHERE keyField=keyValue</li>
 * <li>12 String[]{yhm, oldPwd, newPwd}: change password</li>
 * </ul>
 * Catalog 65535: opr 3 is the query of opr 1. Every operation but the login needs a session logged in as the user.
 */
public class SqlService implements OperationInterface {
    public static final int CATALOG = 16777214;
    public static final int CATALOG_QUERY = 65535;

    private final DB db;
    private final int catalog;

    public SqlService(DB db, int catalog) {
        this.db = db;
        this.catalog = catalog;
    }

    public Object manageOperation(int opr, Object arg, Object user) throws Exception {
        // The remap runs before the switch, so in the query catalog opr 3 returns row Vectors
        // rather than a single row map.
        if (catalog == CATALOG_QUERY && opr == 3) {
            opr = 1;
        }
        if (opr != 0) {
            ASService.checkLoggedIn(user);
        }
        switch (opr) {
            case 0:
                return login((Object[]) arg);
            case 1:
                // An int[] second element means paging: the SQL runs with no parameters, so it
                // must have no placeholders, and the full result is sliced; Math.min clamps both
                // ends. With 25 rows, {20,10} gives rows 20–24 and {30,10} gives an empty Vector.
                if (params(arg) instanceof int[]) { // [sql, {first row, row count}]: those rows only
                    int[] r = (int[]) params(arg);
                    Vector all = db.getVDataWithPrepareStatement(sql(arg), null);
                    return new Vector<Object>(all.subList(Math.min(r[0], all.size()), Math.min(r[0] + r[1], all.size())));
                }
                return db.getVDataWithPrepareStatement(sql(arg), params(arg));
            case 3:
                return db.getSingleRow(sql(arg), params(arg));
            case 4:
                return new Vector<Object>(db.getSingleVDataException(sql(arg), params(arg)));
            case 5:
                return db.getSingleField(sql(arg), params(arg));
            case 6:
                return Boolean.valueOf(db.hasAnyData(sql(arg), params(arg)));
            case 7:
                return new ArrayList<Object>(db.getMappedRowsData(sql(arg), params(arg)));
            case 10:
                maintainObject((Object[]) arg);
                return null;
            case 11:
                updateRow((Object[]) arg);
                return null;
            case 12:
                changePassword((Object[]) arg);
                return null;
            default:
                throw new IllegalArgumentException("操作类别 " + catalog + " 没有操作 " + opr);
        }
    }

    private static String sql(Object arg) {
        // Any argument that is neither an Object[] nor a String fails the cast.
        return arg instanceof Object[] ? (String) ((Object[]) arg)[0] : (String) arg;
    }

    private static Object params(Object arg) {
        // Parameters exist only when the array has at least two elements; a one-element array or a
        // bare string runs without them.
        return arg instanceof Object[] && ((Object[]) arg).length > 1 ? ((Object[]) arg)[1] : null;
    }

    private List<Object> login(Object[] a) throws IllegalAccessException {
        // getUser throws IllegalAccessException on an unknown, disabled or wrong-password user
        // before anything else is loaded.
        String yhm = (String) a[0];
        UserInfoData uid = ServerUtil.getUser(db, yhm, (String) a[1]);
        Object state = db.getSingleField("SELECT state FROM ZC_YHXX WHERE yhm=?", yhm);
        // Administrator only for the name sysadmin in any case, or when getSingleField returns the
        // String "1".
        uid.setAdministrator("sysadmin".equalsIgnoreCase(yhm) || "1".equals(state));

        // Flat list alternating module code and class name ("" when absent), in sx then mkbm
        // order, e.g. ["A01", "com.x.Y", "A02", ""].
        List<String> moduleClasses = new ArrayList<String>();
        for (Object o : db.getMappedRowsData("SELECT mkbm,mkmc,className FROM sys_module ORDER BY sx,mkbm", null)) {
            Map m = (Map) o;
            String mkbm = (String) m.get("mkbm");
            uid.putModuleName(mkbm, text(m.get("mkmc"), mkbm));
            moduleClasses.add(mkbm);
            moduleClasses.add(text(m.get("className"), ""));
        }
        // The LEFT JOIN keeps rights for modules absent from sys_module; text() then names them by
        // their code.
        for (Object o : db.getMappedRowsData("SELECT A.mkbm,A.qx,B.mkmc FROM zc_yhmkqx A LEFT JOIN sys_module B"
                + " ON A.mkbm=B.mkbm WHERE A.yhm=?", yhm)) {
            Map m = (Map) o;
            String mkbm = (String) m.get("mkbm");
            int qx = ServerUtil.getInt(m.get("qx"));
            uid.putPurview(new Purview(mkbm, text(m.get("mkmc"), mkbm), qx));
        }
        uid.put("moduleClasses", moduleClasses);
        uid.put("today", new Date());
        // The remote address is null when no request is cached for this call.
        OnlineUserManager.loggedIn(yhm, uid.getXm(), ASService.getCachedRequest() != null
                ? ASService.getCachedRequest().getRemoteAddr() : null);

        List<Object> reply = new ArrayList<Object>(2);
        reply.add(uid);
        reply.add(null); // no licence
        return reply;
    }

    private static String text(Object v, String ifNull) {
        // Treats both null and the DB.NULL sentinel as missing.
        return v == null || v == DB.NULL ? ifNull : v.toString();
    }

    private void changePassword(Object[] a) throws IllegalAccessException {
        String yhm = (String) a[0];
        // Used only to verify the old password; a failed check throws before the update runs.
        ServerUtil.getUser(db, yhm, (String) a[1]);
        db.preparedUpdate("UPDATE ZC_YHXX SET mm=? WHERE yhm=?", new Object[]{a[2], yhm}, true);
        ServerUtil.log(db, "ZC_YHXX", "修改密码", yhm);
    }

    private void maintainObject(Object[] a) throws ReflectiveOperationException {
        int type = ((Integer) a[0]).intValue();
        Object data = a[1];
        String key = a.length > 2 ? (String) a[2] : null;
        // The table is the lowercased simple class name, and columns are the public non-static
        // fields, inherited ones included; null fields are left out of the statement.
        String table = data.getClass().getSimpleName().toLowerCase();
        List<String> fields = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        String firstField = null;
        for (Field f : data.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            if (firstField == null) {
                // Default key when none is given: the first field in getFields order, which the
                // JDK does not specify.
                firstField = f.getName();
            }
            Object v = f.get(data);
            // the key is not changed by an update
            if (v != null && !(type == 2 && f.getName().equals(key))) {
                fields.add(f.getName());
                values.add(v);
            }
        }
        switch (type) {
            case 1:
                String k1 = key != null ? key : firstField;
                Object kv = data.getClass().getField(k1).get(data);
                // Inserts require a non-blank key value; whitespace-only counts as blank.
                if (kv == null || kv.toString().trim().length() == 0) {
                    throw new IllegalArgumentException(k1 + " 不能为空");
                }
                db.preparedUpdate(DB.prepareInsertStmt(table, fields.toArray(new String[0])), values.toArray(), true);
                break;
            case 2:
                // The key value is appended last to bind the WHERE placeholder after the SET
                // values, so type 2 needs a key name in a[2].
                values.add(data.getClass().getField(key).get(data));
                db.preparedUpdate(DB.prepareUpdateStmt(table, fields.toArray(), key), values.toArray(), true);
                break;
            case 3:
                String k = key != null ? key : firstField;
                // Deletes by the key field alone, with the same first-field default as insert.
                db.preparedUpdate(DB.prepareDeleteStmt(table, k), data.getClass().getField(k).get(data), true);
                break;
            default:
                throw new IllegalArgumentException("未定义的维护类型 " + type);
        }
    }

    private void updateRow(Object[] a) {
        int type = ((Integer) a[0]).intValue();
        if (type != 2) {
            throw new IllegalArgumentException("未定义的维护类型 " + type);
        }
        Map nw = (Map) a[1];
        String table = (String) a[2];
        List<String> fields = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        // SET columns and values follow the map's iteration order, so both lists stay aligned
        // whatever that order is.
        for (Object o : nw.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            fields.add(e.getKey().toString());
            values.add(e.getValue());
        }
        // a[4] is bound last as the value of key field a[3] in the WHERE clause.
        values.add(a[4]);
        db.preparedUpdate(DB.prepareUpdateStmt(table, fields.toArray(), a[3]), values.toArray(), true);
    }
}
