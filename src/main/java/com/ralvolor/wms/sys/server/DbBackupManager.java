/*
 * Runs database backups on request and on a schedule. The schedule lives in a single row with id 1
 * in sys_autobackup. manageOperation dispatches on opr: START replaces that row, STOP clears its
 * sfqy flag, and BACKUP writes a file at once. A shared daemon timer calls runDue on the most
 * recently constructed manager, and runDue reads the same row to decide whether a slot is due.
 * START, BACKUP and runDue lock the class object, so a manual backup and a timed one never write
 * at the same time.
 */
package com.ralvolor.wms.sys.server;

import com.ralvolor.wms.sys.data.Autobackup;
import com.ralvolor.wms.sys.data.Constant;
import com.solrinix.dbvisit.DB;
import com.solrinix.servlet.OperationInterface;

import java.io.File;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.h2.tools.Script;

/**
 * 数据库备份（类别 7，DBbackup）：13 读自动备份作业及最近的备份文件，17 启用自动备份作业，19 立即备份，
 * 20 停用自动备份作业。备份是 WMS 数据库的完整 SQL 脚本（H2 SCRIPT，zip 压缩），写入服务器上指定的目录；
 * 作业（表 sys_autobackup）由本类的定时器每半分钟检查一次，到点即备份并删除早于 blsj 周的备份文件。
 * H2 没有差异备份：勾选差异备份时也做完整备份。
 */
public class DbBackupManager implements OperationInterface, Constant {
    /**
     * Index i matches Calendar.DAY_OF_WEEK - 1, where Sunday is 1, and also the order of the week
     * array passed to enable.
     */
    private static final String[] WEEK = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
    private static final String FILE_PREFIX = "wms_";
    /**
     * A single daemon thread runs every check in turn and does not keep the JVM alive.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "autobackup");
        t.setDaemon(true);
        return t;
    });
    /** 定时器检查的是最近建立的（即正在服务的）管理器 */
    private static volatile DbBackupManager current;

    static {
        // Fixed delay means the next check starts 30 seconds after the previous one ends, so a
        // long backup never overlaps the next check. current is read once into m so that a
        // constructor running at the same moment cannot swap the manager in the middle of a call.
        // RuntimeException is caught because an exception escaping the task would cancel all later
        // runs.
        TIMER.scheduleWithFixedDelay(() -> {
            DbBackupManager m = current;
            try {
                if (m != null)
                    m.runDue(Calendar.getInstance());
            } catch (RuntimeException e) {
                System.err.println("自动备份失败: " + e);
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    private final DB wmsdb;

    public DbBackupManager(DB wmsdb) {
        this.wmsdb = wmsdb;
        // A newer instance replaces this one as the one the timer checks.
        current = this;
    }

    @Override
    public Object manageOperation(int opr, Object arg, Object user) throws Exception {
        switch (opr) {
            case SHOW_BACKUP: {
                // Copies every non-null column except zhbfsj as a string under a lower-case key.
                // The result is an empty map when there is no row.
                Map row = wmsdb.getSingleRow("SELECT * FROM sys_autobackup WHERE id=1", null);
                Map<String, Object> ret = new HashMap<String, Object>();
                if (row != null)
                    for (Object k : ((Map<?, ?>) row).keySet())
                        if (row.get(k) != null && row.get(k) != DB.NULL && !"zhbfsj".equalsIgnoreCase(k.toString()))
                            ret.put(k.toString().toLowerCase(), String.valueOf(row.get(k)));
                return ret;
            }
            case START: {
                // a[0] is the Autobackup and a[1] is the seven day flags in WEEK order.
                Object[] a = (Object[]) arg;
                synchronized (DbBackupManager.class) {
                    enable((Autobackup) a[0], (int[]) a[1]);
                }
                return null;
            }
            case BACKUP: {
                // Only a[1], the directory, is used. zhbfsj is left untouched, so a manual backup
                // does not count as the scheduled slot.
                Object[] a = (Object[]) arg;
                synchronized (DbBackupManager.class) {
                    File f = backup((String) a[1]);
                    // Size is rounded up to whole KB: 1 byte gives 1, 1024 bytes give 1, and 1025
                    // bytes give 2.
                    wmsdb.preparedUpdate("UPDATE sys_autobackup SET filename=?, filesize=? WHERE id=1",
                            new Object[]{f.getPath(), Long.valueOf((f.length() + 1023) / 1024)}, false);
                    return f.getPath();
                }
            }
            case STOP:
                // The row is kept, so SHOW_BACKUP still returns the settings and the last file.
                wmsdb.preparedUpdate("UPDATE sys_autobackup SET sfqy='0' WHERE id=1", null, false);
                return null;
            default:
                throw new IllegalArgumentException("数据库备份没有操作 " + opr);
        }
    }

    private void enable(Autobackup ab, int[] week) {
        // The directory is checked before anything is written, so a bad path leaves the old job in
        // place.
        checkDir(ab.backupdir);
        Object[] p = new Object[17];
        p[0] = ab.starttime;
        p[1] = ab.endtime;
        p[2] = ab.frequency;
        p[3] = ab.freinterval;
        p[4] = ab.blsj;
        p[5] = ab.backupdir.trim();
        // week must have at least seven entries. Any value other than 1 is stored as "0".
        for (int i = 0; i < WEEK.length; i++)
            p[6 + i] = week[i] == 1 ? "1" : "0";
        p[13] = "1";
        p[14] = new Timestamp(System.currentTimeMillis()); // 作业从启用时起计时
        p[15] = null;
        p[16] = null;
        // The old file info is read before the row is deleted, so the last backup survives
        // re-enabling.
        Map old = wmsdb.getSingleRow("SELECT filename, filesize FROM sys_autobackup WHERE id=1", null);
        if (old != null) {
            p[15] = old.get("filename") == DB.NULL ? null : old.get("filename");
            p[16] = old.get("filesize") == DB.NULL ? null : old.get("filesize");
        }
        // The DELETE gets no parameters and the INSERT gets p. The order of p matches the column
        // list after id.
        wmsdb.preparedUpdate(java.util.Arrays.asList("DELETE FROM sys_autobackup WHERE id=1",
                "INSERT INTO sys_autobackup(id,starttime,endtime,frequency,freinterval,blsj,backupdir,"
                        + "sun,mon,tue,wed,thu,fri,sat,sfqy,zhbfsj,filename,filesize)"
                        + " VALUES(1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"), java.util.Arrays.asList(null, p), true);
    }

    private static File checkDir(String dir) {
        if (dir == null || dir.trim().length() == 0)
            throw new IllegalArgumentException("请指定服务器上存放备份文件的路径");
        // The trimmed path is used, so surrounding spaces are ignored.
        File d = new File(dir.trim());
        if (!d.isDirectory())
            throw new IllegalArgumentException("服务器上没有目录 " + dir);
        return d;
    }

    /** 把 WMS 数据库完整备份到目录 dir 下的新文件 wms_yyyyMMdd_HHmmss.zip */
    File backup(String dir) throws java.sql.SQLException {
        File d = checkDir(dir);
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File f = new File(d, FILE_PREFIX + stamp + ".zip");
        // A second backup within the same second gets _1, _2 and so on instead of overwriting the
        // first.
        for (int i = 1; f.exists(); i++)
            f = new File(d, FILE_PREFIX + stamp + "_" + i + ".zip");
        Connection conn = wmsdb.getConnection(true);
        try {
            // The connection is freed in finally even when the script fails.
            Script.process(conn, f.getPath(), "", "COMPRESSION ZIP");
        } finally {
            wmsdb.freeConnection(conn);
        }
        return f;
    }

    /**
     * 作业启用、now 是所选的星期几、且在 now 之前有一个尚未备份的时刻（起始时间；周期为分钟或小时时
     * 为起始时间起每隔 freinterval 直至终止时间）时备份，并删除早于 blsj 周的备份文件；返回是否备份了。
     */
    boolean runDue(Calendar now) {
      synchronized (DbBackupManager.class) {
        Map r = wmsdb.getSingleRow("SELECT * FROM sys_autobackup WHERE id=1 AND sfqy='1'", null);
        // Returns false when there is no enabled row or today's day column is not "1".
        if (r == null || !"1".equals(r.get(WEEK[now.get(Calendar.DAY_OF_WEEK) - 1])))
            return false;
        // The current time as seconds since midnight.
        int t = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        int start = seconds(r.get("starttime"));
        if (t < start)
            return false;
        // Frequency 1 means a single slot at the start time. Frequency 4 steps in minutes and any
        // other value in hours, and freinterval below 1 counts as 1. Example: start 080000
        // (28800), a 30-minute step (1800) and now 09:47:10 (35230) give 28800 + 6430/1800*1800 =
        // 34200, which is 09:30. Past the end time, the slot stays at the last one at or before
        // the end time.
        int slot = start;
        int freq = Integer.parseInt(String.valueOf(r.get("frequency")).trim());
        if (freq != 1) {
            int step = Math.max(1, Integer.parseInt(String.valueOf(r.get("freinterval")).trim())) * (freq == 4 ? 60 : 3600);
            slot = start + (Math.min(t, seconds(r.get("endtime"))) - start) / step * step;
        }
        Calendar due = (Calendar) now.clone();
        due.set(Calendar.HOUR_OF_DAY, slot / 3600);
        due.set(Calendar.MINUTE, slot / 60 % 60);
        due.set(Calendar.SECOND, slot % 60);
        due.set(Calendar.MILLISECOND, 0);
        // Backs up only if the last backup is older than this slot. Several missed slots therefore
        // lead to one backup, not several.
        if (!wmsdb.hasAnyData("SELECT 1 FROM sys_autobackup WHERE id=1 AND (zhbfsj IS NULL OR zhbfsj<?)",
                new Timestamp(due.getTimeInMillis())))
            return false;
        try {
            File f = backup((String) r.get("backupdir"));
            // zhbfsj is set to now, which is at or after due, so this slot will not run again.
            wmsdb.preparedUpdate("UPDATE sys_autobackup SET zhbfsj=?, filename=?, filesize=? WHERE id=1", new Object[]{
                    new Timestamp(now.getTimeInMillis()), f.getPath(), Long.valueOf((f.length() + 1023) / 1024)}, false);
        } catch (java.sql.SQLException e) {
            // Wrapped so that the timer's RuntimeException handler logs it.
            throw new IllegalStateException(e);
        }
        // blsj counts weeks, so blsj 2 keeps 14 days. 7L forces long arithmetic: int would
        // overflow from blsj 3 upward.
        long keep = now.getTimeInMillis() - Integer.parseInt(String.valueOf(r.get("blsj")).trim()) * 7L * 86400000L;
        File[] files = new File(String.valueOf(r.get("backupdir"))).listFiles();
        // listFiles returns null for a missing directory. Manual backups match the name pattern
        // too and are aged out the same way.
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].getName().startsWith(FILE_PREFIX) && files[i].getName().endsWith(".zip")
                    && files[i].lastModified() < keep)
                files[i].delete();
        return true;
      }
    }

    /** HHmmss（可少前导 0）→ 当日秒数 */
    private static int seconds(Object hhmmss) {
        // Example: "83000" gives 8*3600 + 30*60 + 0 = 30600.
        int v = Integer.parseInt(String.valueOf(hhmmss).trim());
        return v / 10000 * 3600 + v / 100 % 100 * 60 + v % 100;
    }
}
