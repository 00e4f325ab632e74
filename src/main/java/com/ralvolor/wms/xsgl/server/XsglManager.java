/*
 * Serves the sales catalog: manageOperation sends each request to maintainKb, which edits,
 * deletes, confirms or cancels a board under one of three chained status columns, to
 * generatePullOrders, which turns audited boards into pull outbound orders, or to a print-count
 * update. Maintenance and generation each run on one non-auto-commit connection, commit at the
 * end, roll back on any SQLException or RuntimeException and write the operation log only after
 * committing. The static helpers update, rows and row run parameterized statements on a connection
 * the caller owns.
 */
package com.ralvolor.wms.xsgl.server;

import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.xsgl.data.Constant;
import com.solrinix.dbvisit.DB;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.util.SerialNumber;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 销售管理（类别 13）：看板即拉动任务单（mar_fh_mast/mar_fh_detl）的修改、删除、审核与取消审核（操作 1），
 * 发货确认（11）、收货确认（12）及其取消，打印完成（14），以及由已审核看板生成拉动出库单（13）。
 * 操作 1/11/12 的参数为 [类型, 单据行]：类型 2 修改明细（行中键 "mx"），3 删除，5 审核（确认），-5 取消。
 */
public class XsglManager implements OperationInterface, Constant {

    /** 拉动出库单的出库类型，与紧急拉动出库同为 12 */
    static final String CKLX_LD = "12";

    /** 各操作在明细中可修改的字段；客户端以别名 xqsl 显示需求数量 sl */
    private static final List<String> KB_FIELDS = Arrays.asList("sl", "js", "chex", "ybzQhdz", "fbzl");
    private static final List<String> FHQR_FIELDS = Arrays.asList("fhqrsl", "lpxx", "gysjc", "csljw");
    private static final List<String> SHQR_FIELDS = Arrays.asList("shqrsl");
    /**
     * Fields checked by isQuantity before writing; other whitelisted fields are written as sent,
     * with blank text turned into null.
     */
    private static final List<String> NUMBERS = Arrays.asList("sl", "js", "fbzl", "fhqrsl", "shqrsl");

    protected DB wmsdb;

    public XsglManager(DB wmsdb) {
        this.wmsdb = wmsdb;
    }

    @Override
    public Object manageOperation(int opr, Object arg, Object user) throws Exception {
        Object[] args = arg instanceof Object[] ? (Object[]) arg : null;
        switch (opr) {
            case OPR_MT_XSFHTZD:
            case OPR_LDRWD_FHQR:
            case OPR_LDRWD_SHQR:
                // Both locked cases share one interned string literal, so board maintenance and
                // pull-order generation never interleave in this JVM, and a status read is not
                // overtaken by another such call before its write.
                synchronized ("mar_fh_mast") {
                    return maintainKb(opr, ((Integer) args[0]).intValue(), (Map) args[1], String.valueOf(user));
                }
            case OPR_生成拉动出库单:
                synchronized ("mar_fh_mast") {
                    return generatePullOrders(String.valueOf(user));
                }
            case OPR_VOUCHER_PRINT_OK:
                // The bill number is args[1]; ISNULL makes the first print of a board with no
                // count set it to 1, and the select returns the print time just written.
                wmsdb.preparedUpdate("UPDATE mar_fh_mast SET dycs=ISNULL(dycs,0)+1,dysj=GETDATE() WHERE djbh=?",
                        args[1], true);
                return wmsdb.getSingleField("SELECT dysj FROM mar_fh_mast WHERE djbh=?", args[1]);
            default:
                throw new RuntimeException("未知操作");
        }
    }

    /** 修改、删除、审核或取消一张看板；opr 决定状态字段：1 zt，11 fhqrzt，12 shqrzt */
    Object maintainKb(int opr, int type, Map d, String user) throws SQLException {
        // The statuses form a chain: zt (audit, opr 1), then fhqrzt (ship confirmation, 11), then
        // shqrzt (receipt confirmation, 12); status is the column this call moves, action the
        // wording for errors and the log.
        String status = opr == OPR_LDRWD_FHQR ? "fhqrzt" : opr == OPR_LDRWD_SHQR ? "shqrzt" : "zt";
        String action = opr == OPR_LDRWD_FHQR ? "发货确认" : opr == OPR_LDRWD_SHQR ? "收货确认" : "审核";
        String djbh = (String) d.get("djbh");
        Connection c = wmsdb.getConnection(false);
        try {
            Map<String, String> mast = row(c, "SELECT zt,fhqrzt,shqrzt FROM mar_fh_mast WHERE djbh=?", djbh);
            if (mast == null)
                throw new IllegalStateException("看板 " + djbh + " 不存在");
            // An edit is refused once this status is "1", so after ship confirmation the ship
            // fields are frozen while receipt quantities stay editable until receipt confirmation.
            String old = mast.get(status);
            switch (type) {
                case 2:
                    if (!"0".equals(old))
                        throw new IllegalStateException("看板 " + djbh + " 已" + action + "，不可修改");
                    updateDetails(c, opr, djbh, (List<Map>) d.get("mx"));
                    break;
                case 3:
                    // Deleting checks zt whatever opr is, and removes the details before the
                    // master row.
                    if (!"0".equals(mast.get("zt")))
                        throw new IllegalStateException("看板 " + djbh + " 已审核，不可删除");
                    update(c, "DELETE FROM mar_fh_detl WHERE djbh=?", djbh);
                    update(c, "DELETE FROM mar_fh_mast WHERE djbh=?", djbh);
                    break;
                case 5:
                case -5:
                    // Confirming needs "0" and cancelling needs "1"; if the client also sends
                    // _<status>, the value it displayed, that must match too, so a board changed
                    // since it was loaded is refused.
                    String from = type == 5 ? "0" : "1";
                    if (!from.equals(old) || d.containsKey("_" + status) && !from.equals(d.get("_" + status)))
                        throw new IllegalStateException("看板 " + djbh + (type == 5 ? " 已" : " 未") + action);
                    // e.g. receipt confirmation (12, type 5) needs fhqrzt=1, and cancelling the
                    // audit (1, type -5) is refused while fhqrzt=1.
                    String prior = opr == OPR_LDRWD_FHQR ? "zt" : opr == OPR_LDRWD_SHQR ? "fhqrzt" : null;
                    String next = opr == OPR_MT_XSFHTZD ? "fhqrzt" : opr == OPR_LDRWD_FHQR ? "shqrzt" : null;
                    if (type == 5 && prior != null && !"1".equals(mast.get(prior)))
                        throw new IllegalStateException("看板 " + djbh + (prior.equals("zt") ? " 未审核" : " 未发货确认"));
                    if (type == -5 && next != null && "1".equals(mast.get(next)))
                        throw new IllegalStateException("看板 " + djbh + (next.equals("fhqrzt") ? " 已发货确认" : " 已收货确认")
                                + "，不能取消" + action);
                    // Cancelling an audit is also refused once generatePullOrders has made a type
                    // 12 order for this board.
                    if (type == -5 && opr == OPR_MT_XSFHTZD) {
                        Map<String, String> ckd = row(c, "SELECT ckdh FROM ckd WHERE cklx=? AND djbh=?", CKLX_LD, djbh);
                        if (ckd != null)
                            throw new IllegalStateException("看板 " + djbh + " 已生成拉动出库单 " + ckd.get("ckdh") + "，不能取消审核");
                    }
                    setStatus(c, opr, djbh, status, type == 5, user);
                    break;
                default:
                    throw new IllegalArgumentException("未知的维护类型 " + type);
            }
            c.commit();
        } catch (SQLException | RuntimeException e) {
            c.rollback();
            throw e;
        } finally {
            wmsdb.freeConnection(c);
        }
        // The log runs after commit, outside the transaction; its summary is null for audits,
        // otherwise the action plus "." and qxshyy when a reason is sent.
        String zy = opr == OPR_MT_XSFHTZD ? null : action + (d.get("qxshyy") != null ? "." + d.get("qxshyy") : "");
        ServerUtil.log(wmsdb, "mar_fh_mast", type, "djbh", d, zy);
        return d;
    }

    /** 设置状态及其操作人、时间；确认时未填的发货（收货）数量取需求（发货）数量 */
    private void setStatus(Connection c, int opr, String djbh, String status, boolean on, String user) throws SQLException {
        // Only these fixed column names, chosen by opr, are concatenated into the SQL.
        String who = opr == OPR_LDRWD_FHQR ? "fhqrr" : opr == OPR_LDRWD_SHQR ? "shqrr" : "shr";
        String when = opr == OPR_LDRWD_FHQR ? "fhqrsj" : opr == OPR_LDRWD_SHQR ? "shqrsj" : "shsj";
        // Confirming copies sl into empty fhqrsl, or fhqrsl into empty shqrsl, so a quantity typed
        // earlier is kept.
        if (on && opr == OPR_LDRWD_FHQR)
            update(c, "UPDATE mar_fh_detl SET fhqrsl=sl WHERE djbh=? AND fhqrsl IS NULL", djbh);
        if (on && opr == OPR_LDRWD_SHQR)
            update(c, "UPDATE mar_fh_detl SET shqrsl=fhqrsl WHERE djbh=? AND shqrsl IS NULL", djbh);
        // Cancelling sets the status to "0" and clears the operator and time.
        update(c, "UPDATE mar_fh_mast SET " + status + "=?," + who + "=?," + when + "=" + (on ? "GETDATE()" : "NULL")
                + " WHERE djbh=?", on ? "1" : "0", on ? user : null, djbh);
    }

    /** 按明细序号 dj_sn（行中没有时按行的次序）修改该操作允许的字段 */
    private void updateDetails(Connection c, int opr, String djbh, List<Map> mx) throws SQLException {
        List<String> fields = opr == OPR_LDRWD_FHQR ? FHQR_FIELDS : opr == OPR_LDRWD_SHQR ? SHQR_FIELDS : KB_FIELDS;
        List<String> sns = new ArrayList<String>();
        // The board's stored detail numbers, in order, both validate a sent dj_sn and stand in for
        // a row that omits it.
        PreparedStatement ps = c.prepareStatement("SELECT dj_sn FROM mar_fh_detl WHERE djbh=? ORDER BY dj_sn");
        try {
            ps.setString(1, djbh);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                sns.add(rs.getString(1));
        } finally {
            ps.close();
        }
        for (int i = 0; i < mx.size(); i++) {
            Map one = mx.get(i);
            Object sn = one.get("dj_sn");
            // e.g. with stored details 1 and 2, a third row without dj_sn maps to null and is
            // refused, as is any dj_sn not on this board.
            if (sn == null || sn.toString().length() == 0)
                sn = i < sns.size() ? sns.get(i) : null;
            if (sn == null || !sns.contains(sn.toString()))
                throw new IllegalArgumentException("看板 " + djbh + " 没有第 " + (i + 1) + " 行明细");
            StringBuilder sql = new StringBuilder("UPDATE mar_fh_detl SET ");
            List<Object> values = new ArrayList<Object>();
            for (String f : fields) {
                // For sl the client alias xqsl is accepted, so {xqsl: "5"} sets sl=5; a row with
                // no allowed field is skipped below.
                String key = one.containsKey(f) ? f : "sl".equals(f) && one.containsKey("xqsl") ? "xqsl" : null;
                if (key == null)
                    continue;
                Object v = one.get(key);
                if (v != null && v.toString().trim().length() == 0)
                    v = null;
                if (v != null && NUMBERS.contains(f) && !isQuantity(v.toString()))
                    throw new IllegalArgumentException("第 " + (i + 1) + " 行的数量 " + v + " 无效");
                sql.append(values.isEmpty() ? "" : ",").append(f).append("=?");
                values.add(v);
            }
            if (values.isEmpty())
                continue;
            values.add(djbh);
            values.add(sn);
            update(c, sql.append(" WHERE djbh=? AND dj_sn=?").toString(), values.toArray());
            // When ship confirmation changes lpxx without sending gysjc, gysjc is refilled from
            // gysxx.jianc for the new code.
            if (opr == OPR_LDRWD_FHQR && one.containsKey("lpxx") && !one.containsKey("gysjc")) // 改选的供应商的简称
                update(c, "UPDATE mar_fh_detl SET gysjc=(SELECT jianc FROM gysxx WHERE dm=lpxx) WHERE djbh=? AND dj_sn=?", djbh, sn);
        }
    }

    /**
     * 启动一次拉动出库：每张已审核、尚无拉动出库单的看板，其有原包装取货地址（ybzQhdz）的明细生成一张
     * 拉动出库单（ckd.cklx 12，djbh 为看板号，需求产线 khbh/shdw 为需求单位所属的产线，即看板的客户类型 khlx
     * 及该产线的名称：产线的代码即其客户类型，如 LadongCk 所选；出库仓库为取货库位所在仓库），并记下本次启动时间
     * dual.zjldcksj。
     * @return 生成的出库单数
     */
    int generatePullOrders(String user) throws SQLException {
        Connection c = wmsdb.getConnection(false);
        int n = 0;
        try {
            // Candidates are audited boards with at least one detail carrying a pickup address and
            // no type 12 order yet, oldest first; the EXISTS filter keeps lines non-empty, so
            // lines.get(0) below is defined.
            List<Map<String, String>> kbs = rows(c, "SELECT djbh,ddbh,khlx FROM mar_fh_mast m WHERE zt='1'"
                    + " AND EXISTS(SELECT 1 FROM mar_fh_detl WHERE djbh=m.djbh AND ISNULL(ybzQhdz,'')<>'')"
                    + " AND NOT EXISTS(SELECT 1 FROM ckd WHERE cklx=? AND djbh=m.djbh) ORDER BY kprq,djbh", CKLX_LD);
            for (Map<String, String> kb : kbs) {
                List<Map<String, String>> lines = rows(c, "SELECT d.*,w.ckmc FROM mar_fh_detl d"
                        + " LEFT JOIN kwjbxx w ON d.ybzQhdz=w.kwbh WHERE d.djbh=? AND ISNULL(d.ybzQhdz,'')<>''"
                        + " ORDER BY d.dj_sn", kb.get("djbh"));
                String ckdh = SerialNumber.getSerialNumber("ckd");
                String[] mxbhs = SerialNumber.getMultiSerialNumber("ckmxbh", lines.size());
                // The outbound warehouse is that of the first line's pickup location; khbh is the
                // board's khlx and shdw the name khxx gives that code.
                update(c, "INSERT INTO ckd(ckdh,cklx,zlx,zt,zl,sflz,djbh,ddbh,khbh,shdw,ckbh,shrq,scsj,yhm)"
                        + " VALUES(?,?,'看板拉动','0','2','1',?,?,?,(SELECT mc FROM khxx WHERE dm=?),?,"
                        + "CAST(GETDATE() AS DATE),GETDATE(),?)", ckdh, CKLX_LD, kb.get("djbh"), kb.get("ddbh"),
                        kb.get("khlx"), kb.get("khlx"), lines.get(0).get("ckmc"), user);
                for (int i = 0; i < lines.size(); i++) {
                    Map<String, String> m = lines.get(i);
                    // Required, shipped and unarranged quantities all start at the detail's sl,
                    // arranged at 0.
                    update(c, "INSERT INTO ckdmx(ckdh,mxbh,cpbh,cpmc,cpgg1,cpgg2,cpgg3,jldw,jzl,lpxx,yqfhsl,shsl,yapsl,"
                            + "wapsl,js) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,0,?,?)", ckdh, Integer.valueOf(mxbhs[i]),
                            m.get("cpbh"), m.get("cpmc"), m.get("cpgg1"), m.get("cpgg2"), m.get("cpgg3"), m.get("jldw"),
                            m.get("jzl"), m.get("lpxx"), m.get("sl"), m.get("sl"), m.get("sl"), m.get("js"));
                }
                n++;
            }
            // The launch time is recorded even when no order was created.
            update(c, "UPDATE dual SET zjldcksj=GETDATE()");
            c.commit();
        } catch (SQLException | RuntimeException e) {
            c.rollback();
            throw e;
        } finally {
            wmsdb.freeConnection(c);
        }
        ServerUtil.log(wmsdb, "ckd", "启动拉动出库", null, "生成拉动出库单 " + n + " 张");
        return n;
    }

    /** 非负的数 */
    static boolean isQuantity(String v) {
        try {
            // e.g. " 2.5 " and "0" pass; "-1" and "abc" fail.
            return new BigDecimal(v.trim()).signum() >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Binds params positionally with setObject and returns the affected row count; commit is left
     * to the caller.
     */
    public static int update(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    public static List<Map<String, String>> rows(Connection c, String sql, Object... params) throws SQLException {
        List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ResultSet rs = ps.executeQuery();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                // Each row is keyed case-insensitively by column label with every value read by
                // getString, so get("djbh") works whatever case the database reports; with
                // duplicate labels the later column wins.
                Map<String, String> m = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= n; i++)
                    m.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
                ret.add(m);
            }
        } finally {
            ps.close();
        }
        return ret;
    }

    public static Map<String, String> row(Connection c, String sql, Object... params) throws SQLException {
        List<Map<String, String>> r = rows(c, sql, params);
        // First row, or null when nothing matches.
        return r.isEmpty() ? null : r.get(0);
    }
}
