package com.usun.frame.server;

import com.solrinix.dbvisit.DB;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Server helpers that turn a row map (column → value) into INSERT/UPDATE/DELETE statements.
 * The create* methods append the statement to sqls and its parameter array to values, for one
 * {@link DB#preparedUpdate(Object, Object, boolean)} call.
 */
public class PublicManager {

    /** INSERT INTO table of all columns of row. */
    public static void createInsertSQL(String table, Map row, List sqls, List values) {
        List<String> fields = new ArrayList<String>();
        List<Object> v = new ArrayList<Object>();
        for (Object o : row.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            fields.add(e.getKey().toString());
            v.add(e.getValue());
        }
        sqls.add(DB.prepareInsertStmt(table, fields.toArray(new String[0])));
        values.add(v.toArray());
    }

    /**
     * UPDATE table SET (every column of row but the keys) WHERE key=?... keys is a column name or
     * an array of them; keyValues null takes the key values from row. Nothing is added when row
     * has no column besides the keys.
     */
    public static void createUpdateSQL(String table, Object keys, Object[] keyValues, Map row, List sqls, List values) {
        String[] k = keys instanceof String[] ? (String[]) keys : new String[]{keys.toString()};
        List<String> fields = new ArrayList<String>();
        List<Object> v = new ArrayList<Object>();
        for (Object o : row.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String f = e.getKey().toString();
            if (!isKey(k, f)) {
                fields.add(f);
                v.add(e.getValue());
            }
        }
        if (fields.isEmpty()) {
            return;
        }
        for (int i = 0; i < k.length; i++) {
            v.add(keyValues != null ? keyValues[i] : row.get(k[i]));
        }
        sqls.add(DB.prepareUpdateStmt(table, fields.toArray(new String[0]), k));
        values.add(v.toArray());
    }

    /** DELETE FROM table WHERE key=row.get(key). */
    public static void createDeleteSQL(String table, String key, Map row, List sqls, List values) {
        sqls.add(DB.prepareDeleteStmt(table, key));
        values.add(new Object[]{row.get(key)});
    }

    public static void insertRow(DB db, String table, Map row) {
        List<String> sqls = new ArrayList<String>(1);
        List<Object[]> values = new ArrayList<Object[]>(1);
        createInsertSQL(table, row, sqls, values);
        db.preparedUpdate(sqls, values, true);
    }

    /** Updates the row found by the keys; fails when no row is changed. */
    public static void updateRow(DB db, String table, String[] keys, Object[] keyValues, Map row) {
        List<String> sqls = new ArrayList<String>(1);
        List<Object[]> values = new ArrayList<Object[]>(1);
        createUpdateSQL(table, keys, keyValues, row, sqls, values);
        if (!sqls.isEmpty()) {
            db.preparedUpdate(sqls, values, true);
        }
    }

    private static boolean isKey(String[] keys, String field) {
        for (String k : keys) {
            if (k.equalsIgnoreCase(field)) {
                return true;
            }
        }
        return false;
    }
}
