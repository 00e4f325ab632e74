package com.solrinix.util;

import com.solrinix.dbvisit.DB;

/**
 * Server-side serial numbers (document and detail numbers): one increasing counter per key,
 * kept in table sys_serial_number(id, currentNo) of the database given by
 * {@link #setDatabase(DB)}. The first number of a key is 1.
 */
public class SerialNumber {
    private static DB db;
    private static boolean tableChecked;

    /** Set by the server at start. */
    public static synchronized void setDatabase(DB database) {
        db = database;
        tableChecked = false;
    }

    /** Creates sys_serial_number when the database lacks it. */
    private static void checkTable() {
        if (!tableChecked) {
            if (!db.hasAnyData("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME)='SYS_SERIAL_NUMBER'", null)) {
                db.preparedUpdate("CREATE TABLE sys_serial_number(id varchar(100) NOT NULL PRIMARY KEY, currentNo bigint NOT NULL)");
            }
            tableChecked = true;
        }
    }

    public static String getSerialNumber(String key) {
        return getMultiSerialNumber(key, 1)[0];
    }

    /** count consecutive numbers of the key. */
    public static synchronized String[] getMultiSerialNumber(String key, int count) {
        if (db == null) {
            throw new IllegalStateException("SerialNumber: no database set");
        }
        checkTable();
        Object current = db.getSingleField("SELECT currentNo FROM sys_serial_number WHERE id=?", key);
        long last;
        if (current == DB.EMPTY) {
            last = 0;
            db.preparedUpdate("INSERT INTO sys_serial_number(id,currentNo)VALUES(?,?)", new Object[]{key, count}, true);
        } else {
            last = current == DB.NULL ? 0 : Long.parseLong(current.toString().trim());
            db.preparedUpdate("UPDATE sys_serial_number SET currentNo=? WHERE id=? AND currentNo=?",
                    new Object[]{last + count, key, current}, true);
        }
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = Long.toString(last + 1 + i);
        }
        return numbers;
    }
}
