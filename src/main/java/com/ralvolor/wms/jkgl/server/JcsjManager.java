/*
 * Applies ERP base-data change records queued in ERP_WMS_JCSJ to WMS tables, and can also copy a
 * whole ERP table across, all dispatched through manageOperation. download reads the ready rows
 * and runs apply on each in its own transaction. apply either deletes or calls save, which updates
 * first and inserts when nothing was updated, choosing tables and columns from the TABLES row for
 * the record's category. A single static daemon timer runs download periodically. The constructor
 * and setInterval both reschedule it, so only the most recently scheduled manager's download runs.
 * download, sync and clear serialize on the same string monitor.
 */
package com.ralvolor.wms.jkgl.server;

import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.xsgl.server.XsglManager;
import com.solrinix.dbvisit.DB;
import com.solrinix.servlet.OperationInterface;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * ERP 基础数据（类别 89）：1 下载 ERP_WMS_JCSJ 中就绪（zt=0）的记录，4 清除下发日期 MaxDate 以前非就绪的记录，
 * 5 读（arg 为 null）或设定自动下载的间隔（分钟，0 关闭）及其定时器；6 物料、7 客户、9 部门与 ERP 同步，
 * 返回 {共计, 插入, 更新}。
 * ERP_WMS_JCSJ 每行是 ERP 的一条基础数据变动：sjlb 数据类别（JCSJLB），czlx 操作类型（CZLX：1 新增，
 * 2 修改，3 删除），cs 该记录的代码。新增、修改按代码从 ERP 数据库的基础表取该记录写入 WMS 的基础表（已有则
 * 更新，没有则插入），删除则从 WMS 删去；之后 zt=1（已下载），fksj 为处理时间，bz 写结果。处理不了的记录
 * （ERP 中没有该记录，未知的类别或操作）仍为就绪，fksj 为处理时间，bz 写原因。
 */
public class JcsjManager implements OperationInterface {

    /**
     * Operation codes accepted by manageOperation; any other code falls to the default branch and
     * throws "未知操作".
     */
    static final int OPR_DOWNLOAD = 1;
    static final int OPR_CLEAR = 4;
    static final int OPR_AUTO_DOWNLOAD = 5;
    static final int OPR_SYNC_CPXX = 6;
    static final int OPR_SYNC_KHXX = 7;
    static final int OPR_SYNC_BM = 9;
    /** sys_config 中自动下载的间隔（分钟） */
    static final String CONFIG_INTERVAL = "jcsj.autoDownload";

    /** 数据类别（JCSJLB 的代码）→ {ERP 表, WMS 表, 名称, 代码栏, 其余栏…}；两表的栏名相同 */
    static final String[][] TABLES = {null,
            {"erp_cpxx", "cpxx", "物料", "cpbh", "cpmc", "cpgg1", "cpgg2", "jldw", "wzlb"},
            {"erp_khxx", "khxx", "客户", "dm", "mc", "jianc", "lxr", "lxdh", "shdz"},
            {"erp_gysxx", "gysxx", "供应商", "dm", "mc", "jianc", "lxr", "lxdh", "txdz"},
            {"erp_department", "Department", "部门", "dm", "mc"}};

    /**
     * One daemon thread runs the timed downloads, so they never overlap each other and do not keep
     * the JVM alive.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "jcsj-download");
        t.setDaemon(true);
        return t;
    });
    /**
     * Shared by every instance and replaced only inside the static synchronized schedule.
     */
    private static ScheduledFuture<?> task;

    protected DB wmsdb;
    /** ERP 数据库 */
    protected DB erpdb;

    public JcsjManager(DB wmsdb, DB erpdb) {
        this.wmsdb = wmsdb;
        this.erpdb = erpdb;
        // Each new manager reads the stored interval and takes over the shared timer, cancelling
        // any earlier manager's task.
        schedule(this, interval());
    }

    @Override
    public Object manageOperation(int opr, Object arg, Object user) throws Exception {
        switch (opr) {
            case OPR_DOWNLOAD:
                return Integer.valueOf(download());
            case OPR_CLEAR:
                // String.valueOf turns a missing MaxDate into the text "null", which clear rejects
                // as an invalid date.
                return Integer.valueOf(clear(String.valueOf(((Map) arg).get("MaxDate"))));
            case OPR_AUTO_DOWNLOAD:
                if (arg == null)
                    return Double.valueOf(interval());
                // A non-null arg must be a Number; after saving and rescheduling, the result is
                // null.
                return setInterval(((Number) arg).doubleValue());
            case OPR_SYNC_CPXX:
                // The sync codes map to TABLES rows 1, 2 and 4 (物料, 客户, 部门); row 3 (供应商) is
                // reached only through download.
                return sync(1);
            case OPR_SYNC_KHXX:
                return sync(2);
            case OPR_SYNC_BM:
                return sync(4);
            default:
                throw new RuntimeException("未知操作");
        }
    }

    /** 逐条处理就绪的记录，各在自己的事务中；有处理不了的记录时报告其条数及第一条的原因。@return 下载的条数 */
    int download() throws SQLException {
        synchronized ("ERP_WMS_JCSJ") {
            // Ordering by issue time, then by record number, applies changes to one code in the
            // order ERP issued them, for example an insert before a later delete.
            List rows = wmsdb.getMappedRowsData("SELECT zbjlh, sjlb, czlx, cs FROM ERP_WMS_JCSJ WHERE zt='0'"
                    + " ORDER BY xfsj, zbjlh", null);
            int done = 0;
            String reason = null;
            for (Object o : rows) {
                Map r = (Map) o;
                // Each record gets its own non-auto-commit connection, so it commits or rolls back
                // independently of the others.
                Connection c = wmsdb.getConnection(false);
                try {
                    String bz;
                    try {
                        bz = apply(c, text(r.get("sjlb")), text(r.get("czlx")), text(r.get("cs")));
                    } catch (IllegalArgumentException | SQLException e) {
                        // Rolling back discards whatever apply had written for this record. The
                        // fksj and reason are then stored and committed separately while zt stays
                        // '0', so the record is tried again on the next download.
                        c.rollback();
                        XsglManager.update(c, "UPDATE ERP_WMS_JCSJ SET fksj=?, bz=? WHERE zbjlh=?", now(),
                                e.getMessage(), r.get("zbjlh"));
                        c.commit();
                        if (reason == null)
                            reason = e.getMessage();
                        continue;
                    }
                    XsglManager.update(c, "UPDATE ERP_WMS_JCSJ SET zt='1', fksj=?, bz=? WHERE zbjlh=?", now(), bz,
                            r.get("zbjlh"));
                    c.commit();
                    done++;
                } catch (SQLException | RuntimeException e) {
                    c.rollback();
                    throw e;
                } finally {
                    wmsdb.freeConnection(c);
                }
            }
            ServerUtil.log(wmsdb, "ERP_WMS_JCSJ", "下载数据", null, "下载 " + done + " 条，未能下载 "
                    + (rows.size() - done) + " 条");
            // For example, with 10 ready rows and 7 done, the log records 7 and 3. The caller then
            // gets an exception carrying the first reason, although the 7 were committed.
            if (reason != null)
                throw new IllegalStateException("下载了 " + done + " 条，" + (rows.size() - done)
                        + " 条未能下载（原因见备注），如：" + reason);
            return done;
        }
    }

    /** 把一条变动用于 WMS 的基础表，返回结果的说明 */
    String apply(Connection c, String sjlb, String czlx, String cs) throws SQLException {
        // Maps "1".."4" to 1..4. Any other text, including null, gives indexOf -1, so lb is 0 and
        // the record is rejected; TABLES[0] is never read.
        int lb = Arrays.asList("1", "2", "3", "4").indexOf(sjlb) + 1;
        if (lb == 0)
            throw new IllegalArgumentException("未知的数据类别 " + sjlb);
        String[] t = TABLES[lb];
        // A delete is handled before the operation type is validated. The record counts as done
        // even when WMS had no such row.
        if ("3".equals(czlx))
            return XsglManager.update(c, DB.prepareDeleteStmt(t[1], t[3]), cs) > 0 ? "已删除" : "WMS 中没有此" + t[2];
        if (!"1".equals(czlx) && !"2".equals(czlx))
            throw new IllegalArgumentException("未知的操作类型 " + czlx);
        // The ERP and WMS tables share column names, so the ERP row can be passed straight to
        // save.
        Map r = erpdb.getSingleRow("SELECT * FROM " + t[0] + " WHERE " + t[3] + "=?", cs);
        if (r == null)
            throw new IllegalArgumentException("ERP 中没有" + t[2] + " " + cs);
        return save(c, lb, r) ? "已插入" : "已更新";
    }

    /** 把 ERP 的一条记录写入 WMS 的表（有则更新 ERP 给出的栏，没有则插入为有效记录）；返回是否插入 */
    boolean save(Connection c, int lb, Map r) throws SQLException {
        String[] t = TABLES[lb];
        // cols are the columns after the code column. v holds their values with the code value
        // last, matching the INSERT column list, which names cols and then the code column.
        String[] cols = Arrays.copyOfRange(t, 4, t.length);
        Object[] v = new Object[cols.length + 1];
        for (int i = 0; i < cols.length; i++)
            v[i] = value(r.get(cols[i]));
        v[cols.length] = value(r.get(t[3]));
        // For 物料, the last column is wzlb, so v[cols.length - 1] is the category. For example,
        // cols cpmc, cpgg1, cpgg2, jldw, wzlb puts it at index 4.
        if (lb == 1 && v[cols.length - 1] != null) // 物料的类别 WMS 中没有时，从 ERP 取来
            addCategory(c, v[cols.length - 1]);
        // Any updated row means the record existed, and the result is false. Otherwise it is
        // inserted as valid (sfyx '1') with the current time. Customers also get khlx '1' after
        // the code; the v.length question marks cover cols plus the code.
        if (XsglManager.update(c, DB.prepareUpdateStmt(t[1], cols, t[3]), v) > 0)
            return false;
        // ERP 的客户是客户类型 1（khxx.khlx 的“客户”），客户信息只列出可见类型的客户
        XsglManager.update(c, "INSERT INTO " + t[1] + "(" + String.join(",", cols) + "," + t[3]
                + (lb == 2 ? ",khlx" : "") + ",sfyx,creation_date) VALUES(" + DB.createQuestionMarks(v.length)
                + (lb == 2 ? ",'1'" : "") + ",'1',GETDATE())", v);
        return true;
    }

    private void addCategory(Connection c, Object wzlb) throws SQLException {
        // A category already in WMS is left alone. One that ERP also lacks is skipped, and the
        // material is still saved.
        if (XsglManager.row(c, "SELECT 1 FROM wzlb WHERE dm=?", wzlb) != null)
            return;
        Map r = erpdb.getSingleRow("SELECT dm, mc FROM erp_wzlb WHERE dm=?", wzlb);
        if (r != null)
            XsglManager.update(c, "INSERT INTO wzlb(dm,mc) VALUES(?,?)", wzlb, value(r.get("mc")));
    }

    /** 把 ERP 中该类别的全部记录写入 WMS，返回 {共计, 插入, 更新} */
    Object[] sync(int lb) throws SQLException {
        String[] t = TABLES[lb];
        // The ERP rows are read before taking the lock. All of them are saved in one transaction,
        // so a failure on any row rolls back the whole sync.
        List rows = erpdb.getMappedRowsData("SELECT * FROM " + t[0] + " ORDER BY " + t[3], null);
        int inserted = 0;
        synchronized ("ERP_WMS_JCSJ") {
            Connection c = wmsdb.getConnection(false);
            try {
                for (Object r : rows) {
                    if (save(c, lb, (Map) r))
                        inserted++;
                }
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            } finally {
                wmsdb.freeConnection(c);
            }
        }
        ServerUtil.log(wmsdb, t[1], "与ERP同步", null, "共计 " + rows.size() + " 条，插入 " + inserted + " 条");
        // The updated count is the total minus the inserted count, because save returns false
        // exactly when an existing row was updated.
        return new Object[]{Integer.valueOf(rows.size()), Integer.valueOf(inserted),
                Integer.valueOf(rows.size() - inserted)};
    }

    /** 删除下发日期在 maxDate（yyyy-MM-dd）当日及以前、状态非就绪的记录；返回删除的条数 */
    int clear(String maxDate) throws SQLException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // Non-lenient parsing rejects an out-of-range month or day instead of rolling it over into
        // the next month.
        f.setLenient(false);
        Calendar next = Calendar.getInstance();
        try {
            next.setTime(f.parse(maxDate.trim()));
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期 " + maxDate + " 无效，应为 yyyy-MM-dd");
        }
        // Comparing xfsj with the start of the following day keeps every time on maxDate itself,
        // not just midnight.
        next.add(Calendar.DATE, 1);
        int n;
        synchronized ("ERP_WMS_JCSJ") {
            // The connection is auto-commit, so the delete takes effect without an explicit
            // commit.
            Connection c = wmsdb.getConnection(true);
            try {
                n = XsglManager.update(c, "DELETE FROM ERP_WMS_JCSJ WHERE zt<>'0' AND xfsj<?",
                        new Timestamp(next.getTimeInMillis()));
            } finally {
                wmsdb.freeConnection(c);
            }
        }
        ServerUtil.log(wmsdb, "ERP_WMS_JCSJ", "清除历史记录", maxDate, "清除 " + n + " 条");
        return n;
    }

    /** 自动下载的间隔（分钟），未设定为 0 */
    double interval() {
        Object v = wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?", CONFIG_INTERVAL);
        // An empty, NULL or blank value means 0. A non-numeric value makes parseDouble throw.
        return v == DB.EMPTY || v == DB.NULL || v.toString().trim().length() == 0 ? 0
                : Double.parseDouble(v.toString().trim());
    }

    private Object setInterval(double minutes) {
        if (minutes < 0)
            throw new IllegalArgumentException("间隔不能小于 0 分钟");
        // The value is stored as text, for example 1.5 as "1.5", and read back by interval.
        wmsdb.preparedUpdate("UPDATE sys_config SET dqz=?, xgsj=GETDATE() WHERE ID_pzx=?",
                new Object[]{Double.toString(minutes), CONFIG_INTERVAL}, true);
        schedule(this, minutes);
        return null;
    }

    /** 定时器每隔 minutes 分钟下载一次（0 停止），只为最近建立或设定的管理器 */
    private static synchronized void schedule(final JcsjManager m, double minutes) {
        // cancel(false) lets a download already running finish; the old task just gets no further
        // runs.
        if (task != null)
            task.cancel(false);
        task = null;
        if (minutes <= 0)
            return;
        // Minutes become milliseconds, for example 1.5 becomes 90000. Each run starts that long
        // after the previous one ends, and the first run comes after one full interval.
        long ms = Math.round(minutes * 60000);
        task = TIMER.scheduleWithFixedDelay(() -> {
            try {
                m.download();
            } catch (Exception e) {
                // Errors are printed and swallowed, because an exception escaping the task would
                // suppress all later runs of a fixed-delay schedule.
                System.err.println("自动下载基础数据: " + e.getMessage());
            }
        }, ms, ms, TimeUnit.MILLISECONDS);
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    private static Object value(Object v) {
        // Turns the library's NULL marker into Java null, so it can be bound as an SQL parameter.
        return v == DB.NULL ? null : v;
    }

    private static String text(Object v) {
        // Null or NULL becomes null; other values are trimmed text, so " 1 " matches the category
        // "1".
        return v == null || v == DB.NULL ? null : v.toString().trim();
    }
}
