/*
 * Serves interface operations through the opr switch in manageOperation. Kanban text files are
 * imported into mar_fh_mast and mar_fh_detl, and xls stocktake files into cpPdd and cpPddMx.
 * Queued interface documents in W_I_CRK1 become WMS inbound or outbound orders, and their state is
 * managed. ERP-side data is read and written too: interface SQL from interface_erp, voucher
 * numbers in erp_ckd and document states. Each import runs on one non-auto-commit connection,
 * committed only after every line passes and rolled back on any error. Operations touching the
 * same tables serialize on shared string monitors. An instance initializer starts the auto-cancel
 * timer one second after construction.
 */
package com.ralvolor.wms.jkgl.server;

import com.ralvolor.wms.jkgl.data.HttpUtils;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.xsgl.server.XsglManager;
import com.solrinix.client.HTTPRequest;
import com.solrinix.dbvisit.DB;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.util.SerialNumber;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

/**
 * 接口管理（类别 88）：看板文件导入（操作 17）及与 ERP 的接口。
 */
public class JkglManager implements OperationInterface {

    /** 导入看板文件的操作码 */
    static final int OPR_IMPORT_KB = 17;

    /** 看板文件中可用的单头栏位（mar_fh_mast） */
    static final List<String> MAST_FIELDS = Arrays.asList("djbh", "ddbh", "xwdw", "kprq", "jzsj", "fhdlx", "memo");
    /** 看板文件中可用的明细栏位（mar_fh_detl），xqsl 为需求数量 sl 的别名 */
    static final List<String> DETL_FIELDS = Arrays.asList("cpbh", "sl", "xqsl", "lpxx", "chex", "js", "fbzl", "ybzQhdz", "xiangx");

    protected DB wmsdb;
    /** ERP 数据库 */
    protected DB erpdb;

    public JkglManager(DB wmsdb, DB erpdb) {
        this.wmsdb = wmsdb;
        this.erpdb = erpdb;
    }

    @Override
    public Object manageOperation(int opr, Object arg, Object user) throws Exception {
        switch (opr) {
            case OPR_IMPORT_KB:
                // The argument must be a byte array or an InputStream; anything else fails the
                // cast.
                InputStream in = arg instanceof byte[] ? new ByteArrayInputStream((byte[]) arg) : (InputStream) arg;
                synchronized ("mar_fh_mast") {
                    return importKb(in, String.valueOf(user));
                }
            case 7: // interface_erp 中某类单据的取数 SQL：[fetchAllSql|fetchOneSql|fetchDetailSql|stateUpdateSql, id]
                return erpSql((Object[]) arg);
            case 9: // 在 ERP 数据库上查询：[sql, 参数] → List<Map>
                // The ERP rows are copied into a new ArrayList before being returned.
                return new ArrayList<Object>(erpdb.getMappedRowsData((String) ((Object[]) arg)[0], ((Object[]) arg)[1]));
            case 10: // 同上 → Vector
                return erpdb.getVDataWithPrepareStatement((String) ((Object[]) arg)[0], ((Object[]) arg)[1]);
            // 接口单据队列 (JkglPane)
            case 1: // 队列单据是否已下载（已有它的 WMS 单据）
                // queued throws for an unknown zbjlh, so the answer is given only for existing
                // queue rows.
                return Boolean.valueOf(downloaded(queued(((Map) arg).get("zbjlh"))));
            case 2: // 下载到 WMS：由队列单据生成入库单或出库单
                synchronized ("W_I_CRK1") {
                    return download((Map) arg, String.valueOf(user));
                }
            case 3: // 改状态：JkglPane 的单据行（zt 1 已下载、3 作废、0 取消作废）或 JcsjPane 的 ERP_WMS_JCSJ 行（zt 3 不需要）
                synchronized ("W_I_CRK1") {
                    return setState((Map) arg);
                }
            case 4: // Map{MaxDate}：清除历史记录；["ckd", ckdh]：取消 ERP 凭证号
                // A Map clears the queue history. Any other argument must be the Object[] form,
                // which cancels an ERP voucher number.
                if (arg instanceof Map)
                    synchronized ("W_I_CRK1") {
                        return clearHistory(String.valueOf(((Map) arg).get("MaxDate")));
                    }
                synchronized ("erp_ckd") {
                    return cancelVoucherNo((Object[]) arg);
                }
            case 5: // 自动作废间隔（分钟）：null 读取，Double 设定
                // A non-null argument must be a Double.
                return arg == null ? autoCancelInterval() : setAutoCancelInterval((Double) arg);

            // ERP 单据选取与反馈
            case 6: // 由 ERP 单据生成的单据已保存：[接口单据类型, djlsh, WMS 单号]，ERP 单据记为已接收
            case -6: // 该单据已删除：[接口单据类型, djlsh, WMS 单号]，ERP 单据复为可用
                // For -6 the WMS number is passed as null, which makes erpState write state 0
                // instead of 1.
                erpState(String.valueOf(((Object[]) arg)[0]), (String) ((Object[]) arg)[1], opr == 6 ? (String) ((Object[]) arg)[2] : null);
                return null;

            // 出库单与 ERP 单据明细
            case 11: // [单据类别 Ckd, 出库单号]：向 ERP 取出库单的凭证号
                synchronized ("erp_ckd") {
                    return fetchVoucherNo((Object[]) arg);
                }
            case 110: // [单据号, 明细代码] → 明细 List<Map>；[单据号条件, 列表代码] (Djmx) → 单据列表 Vector
                return erpDocuments((Object[]) arg);
            case 131: // [状态, 单据号]：改 ERP 单据的状态，返回其仓库
                return updateErpState((Object[]) arg);

            // 外部服务
            case 18: // 服务调用：[url, 参数]，向该地址 POST 参数，返回其应答
                return HttpUtils.sendPost((String) ((Object[]) arg)[0], (String) ((Object[]) arg)[1], "UTF-8");
            case 20: // 导入盘点文件：HTTPRequest{file, kwlx}
                return importPdd((HTTPRequest) arg, String.valueOf(user));

            default:
                throw new RuntimeException("未知操作");
        }
    }

    /**
     * 导入看板文件（txt/csv）。第一行为栏位名（djbh、cpbh、sl 必有，其余见 MAST_FIELDS/DETL_FIELDS），
     * 其后每行一条看板明细，以逗号、制表符或分号分隔；同一看板号的各行组成一张看板，单头取其第一行。
     * 文本为 UTF-8，不是有效的 UTF-8 时按 GBK 读。零件的名称、规格、单位取自 cpxx；未给供应商时取零件的
     * 第一个供应商，供应商简称、待发库位（csljw）及原包装取货地址取自 物料供应商关系/gysxx。
     * @return 导入的明细行数
     */
    int importKb(InputStream in, String user) throws IOException, SQLException {
        // Splits on CRLF, LF or CR alone, so files saved on any platform yield the same lines.
        String[] lines = text(in.readAllBytes()).split("\r?\n|\r");
        int first = 0;
        // Leading blank lines are skipped and the first non-blank line is the header. A file of
        // only blanks is rejected.
        while (first < lines.length && lines[first].trim().length() == 0)
            first++;
        if (first == lines.length)
            throw new IllegalArgumentException("看板文件是空的");
        String[] header = split(lines[first]);
        // Header names must match the field lists exactly, including case, although the row map
        // built below looks them up case-insensitively.
        for (String h : header) {
            if (!MAST_FIELDS.contains(h) && !DETL_FIELDS.contains(h))
                throw new IllegalArgumentException("看板文件第 " + (first + 1) + " 行：未知的栏位 " + h);
        }
        List<String> hs = Arrays.asList(header);
        // && binds tighter than ||, so this rejects a header lacking djbh, lacking cpbh, or
        // lacking both sl and xqsl. A header of djbh, cpbh, xqsl passes.
        if (!hs.contains("djbh") || !hs.contains("cpbh") || !hs.contains("sl") && !hs.contains("xqsl"))
            throw new IllegalArgumentException("看板文件第 " + (first + 1) + " 行须有栏位 djbh、cpbh 和 sl");

        Connection c = wmsdb.getConnection(false);
        int n = 0;
        try {
            // Maps each kanban number to its last detail serial. The first line with a number
            // inserts the header, and every line adds a detail, so lines of one kanban need not be
            // adjacent.
            Map<String, Integer> sns = new TreeMap<String, Integer>();
            for (int i = first + 1; i < lines.length; i++) {
                if (lines[i].trim().length() == 0)
                    continue;
                String[] v = split(lines[i]);
                Map<String, String> r = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                // Values beyond the header are ignored. Missing trailing values leave their keys
                // absent, and empty cells are stored as null, so both read back as null.
                for (int j = 0; j < header.length && j < v.length; j++)
                    r.put(header[j], v[j].length() == 0 ? null : v[j]);
                // xqsl is used only when sl is empty or missing.
                if (r.get("sl") == null)
                    r.put("sl", r.get("xqsl"));
                String where = "看板文件第 " + (i + 1) + " 行：";
                String djbh = r.get("djbh");
                if (djbh == null)
                    throw new IllegalArgumentException(where + "没有看板号");
                if (!sns.containsKey(djbh)) {
                    // A kanban number already in mar_fh_mast from an earlier import rejects the
                    // whole file. Repeats within this file are grouped through sns instead.
                    if (XsglManager.row(c, "SELECT 1 FROM mar_fh_mast WHERE djbh=?", djbh) != null)
                        throw new IllegalArgumentException(where + "看板 " + djbh + " 已导入");
                    insertMast(c, r, user, where);
                    sns.put(djbh, 0);
                }
                // For example, three lines for kanban K1 get dj_sn 1, 2 and 3 in file order.
                int sn = sns.get(djbh) + 1;
                sns.put(djbh, sn);
                insertDetail(c, r, sn, where);
                n++;
            }
            // A file with a header but no data lines is rejected and the transaction rolled back.
            if (n == 0)
                throw new IllegalArgumentException("看板文件中没有看板记录");
            c.commit();
        } catch (SQLException | RuntimeException e) {
            c.rollback();
            throw e;
        } finally {
            wmsdb.freeConnection(c);
        }
        ServerUtil.log(wmsdb, "mar_fh_mast", "导入看板", null, "导入看板明细 " + n + " 条");
        return n;
    }

    private void insertMast(Connection c, Map<String, String> r, String user, String where) throws SQLException {
        // kprq defaults to the current time. A given kprq or jzsj that time() cannot parse fails
        // with the line's prefix.
        Timestamp kprq = r.get("kprq") == null ? new Timestamp(System.currentTimeMillis()) : time(r.get("kprq"), where);
        // The customer type comes from khxx for xwdw; an unknown customer or a null type stores
        // "0".
        Map<String, String> kh = XsglManager.row(c, "SELECT khlx FROM khxx WHERE dm=?", r.get("xwdw"));
        XsglManager.update(c, "INSERT INTO mar_fh_mast(djbh,ddbh,xwdw,kprq,jzsj,fhdlx,memo,khlx,yhm,scsj,zt,fhqrzt,shqrzt,dycs)"
                + " VALUES(?,?,?,?,?,?,?,?,?,GETDATE(),'0','0','0',0)", r.get("djbh"), r.get("ddbh"), r.get("xwdw"),
                kprq, r.get("jzsj") == null ? null : time(r.get("jzsj"), where), r.get("fhdlx"), r.get("memo"),
                kh == null || kh.get("khlx") == null ? "0" : kh.get("khlx"), user);
    }

    private void insertDetail(Connection c, Map<String, String> r, int sn, String where) throws SQLException {
        String cpbh = r.get("cpbh");
        Map<String, String> cp = XsglManager.row(c, "SELECT cpmc,cpgg1,cpgg2,cpgg3,jldw,jzl FROM cpxx WHERE cpbh=?", cpbh);
        if (cp == null)
            throw new IllegalArgumentException(where + "零件 " + cpbh + " 不存在");
        // sl must be a positive number, so "0" or "abc" is rejected. js and fbzl may be empty, but
        // when given they must also be positive.
        if (!isPositive(r.get("sl")))
            throw new IllegalArgumentException(where + "需求数量 " + r.get("sl") + " 无效");
        for (String f : new String[]{"js", "fbzl"}) {
            if (r.get(f) != null && !isPositive(r.get(f)))
                throw new IllegalArgumentException(where + f + " " + r.get(f) + " 无效");
        }
        // Without lpxx, the rows are ordered by 供应商ID and the first supplier is used. With lpxx,
        // the query also filters on it, so that pair must exist in 物料供应商关系.
        Map<String, String> gx = XsglManager.row(c, "SELECT 供应商ID lpxx,g.jianc,dfkw,ybzCfkw FROM 物料供应商关系 JOIN gysxx g"
                + " ON 供应商ID=g.dm WHERE 物料ID=?" + (r.get("lpxx") == null ? "" : " AND 供应商ID=?")
                + " ORDER BY 供应商ID", r.get("lpxx") == null ? new Object[]{cpbh} : new Object[]{cpbh, r.get("lpxx")});
        if (gx == null && r.get("lpxx") != null)
            throw new IllegalArgumentException(where + "供应商 " + r.get("lpxx") + " 不供应零件 " + cpbh);
        // An explicit ybzQhdz wins, then the supplier relation's ybzCfkw, otherwise null.
        String qhdz = r.get("ybzQhdz") != null ? r.get("ybzQhdz") : gx == null ? null : gx.get("ybzCfkw");
        XsglManager.update(c, "INSERT INTO mar_fh_detl(djbh,dj_sn,cpbh,cpmc,cpgg1,cpgg2,cpgg3,jldw,jzl,sl,js,fbzl,chex,xiangx,"
                + "lpxx,gysjc,csljw,ybzQhdz) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", r.get("djbh"),
                Integer.valueOf(sn), cpbh, cp.get("cpmc"), cp.get("cpgg1"), cp.get("cpgg2"), cp.get("cpgg3"),
                cp.get("jldw"), cp.get("jzl"), new BigDecimal(r.get("sl")), r.get("js"), r.get("fbzl"), r.get("chex"),
                r.get("xiangx"), gx == null ? null : gx.get("lpxx"), gx == null ? null : gx.get("jianc"),
                gx == null ? null : gx.get("dfkw"), qhdz);
    }

    /** UTF-8 (a leading BOM dropped), else GBK */
    static String text(byte[] bytes) {
        try {
            // REPORT makes malformed UTF-8 throw instead of inserting replacement characters,
            // which sends the text to the GBK branch. A leading BOM is dropped.
            String s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
            return s.startsWith("\uFEFF") ? s.substring(1) : s;
        } catch (CharacterCodingException e) {
            return new String(bytes, Charset.forName("GBK"));
        }
    }

    static String[] split(String line) {
        // The limit of -1 keeps trailing empty fields, so "a,b," gives three values and each value
        // stays aligned with its header column.
        String[] v = line.split("[,\t;]", -1);
        for (int i = 0; i < v.length; i++)
            v[i] = v[i].trim();
        return v;
    }

    static boolean isPositive(String v) {
        try {
            // Null or non-numeric text counts as not positive instead of throwing.
            return v != null && new BigDecimal(v).signum() > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** yyyy-MM-dd 或 yyyy/MM/dd，可带 HH:mm[:ss] */
    static Timestamp time(String v, String where) {
        // Slashes become dashes. Text of up to 10 characters gets midnight appended, and up to 16
        // gets ":00", so Timestamp.valueOf always receives date, hours, minutes and seconds.
        String s = v.replace('/', '-');
        if (s.length() <= 10)
            s += " 00:00:00";
        else if (s.length() <= 16)
            s += ":00";
        try {
            return Timestamp.valueOf(s);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(where + "时间 " + v + " 无效");
        }
    }

    /** interface_erp 中单据类型 a[1] 的 a[0] 栏（取数或回写 SQL）；没有该类型时拒绝 */
    String erpSql(Object[] a) {
        String type = String.valueOf(a[0]);
        // type is spliced into the SELECT as a column name, so only these four column names are
        // accepted.
        if (!Arrays.asList("fetchAllSql", "fetchOneSql", "fetchDetailSql", "stateUpdateSql").contains(type))
            throw new IllegalArgumentException("未知的接口 SQL 类别 " + type);
        Object sql = wmsdb.getSingleField("SELECT " + type + " FROM interface_erp WHERE id=?", a[1]);
        // A missing row and a NULL or empty column are all treated as undefined.
        if (sql == null || sql == DB.NULL || sql == DB.EMPTY)
            throw new IllegalArgumentException("接口单据类型 " + a[1] + " 未定义" + type);
        return sql.toString();
    }

    /** 自动作废的间隔（分钟，0 关闭）存于 sys_config 的此项 */
    static final String AUTO_CANCEL_KEY = "jkgl.autoCancel";
    /**
     * One daemon thread shared by all instances runs both the startup scheduling and every
     * auto-cancel run.
     */
    private static final java.util.concurrent.ScheduledExecutorService AUTO_CANCEL = java.util.concurrent.Executors
            .newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "jkgl-autoCancel");
                t.setDaemon(true);
                return t;
            });
    /**
     * Held per instance, so rescheduling one manager leaves tasks started by other instances
     * running.
     */
    private java.util.concurrent.ScheduledFuture<?> autoCancelTask;

    {
        // 服务器启动时按保存的间隔开始自动作废（本管理器构造完成之后）
        AUTO_CANCEL.schedule(() -> scheduleAutoCancel(autoCancelInterval()), 1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** 队列中的单据（W_I_CRK1 一行）；不存在时拒绝 */
    Map queued(Object zbjlh) {
        Map d = wmsdb.getSingleRow("SELECT * FROM W_I_CRK1 WHERE zbjlh=?", zbjlh);
        if (d == null)
            throw new IllegalArgumentException("接口单据 " + zbjlh + " 不存在");
        return d;
    }

    /** 单据类型 lx（CRKDLX）是入库（true）还是出库（false），以类型名称判断 */
    boolean inbound(Object lx) {
        // A type name ending in 入库 is inbound and one ending in 出库 is outbound; any other name is
        // rejected.
        String mc = String.valueOf(wmsdb.getSingleField("SELECT mc FROM usun_dm_mc_dzb WHERE sbm='CRKDLX' AND dm=?", lx));
        if (mc.endsWith("入库") || mc.endsWith("出库"))
            return mc.endsWith("入库");
        throw new IllegalArgumentException("单据类型 " + lx + " 不是出入库单据");
    }

    /** 已有队列单据 d 的 WMS 单据：单据流水号 djlsh 为其 zbjlh，或单据编号 djbh 为其 pzbh */
    boolean downloaded(Map d) {
        // The table follows the direction. Matching either the serial or the document number means
        // a WMS document keyed in with the same number also counts as downloaded.
        return wmsdb.hasAnyData("SELECT 2 FROM " + (inbound(d.get("lx")) ? "cprkd" : "ckd") + " WHERE djlsh=? OR djbh=?",
                new Object[]{d.get("zbjlh"), d.get("pzbh")});
    }

    /**
     * 下载到 WMS：由队列单据（单头取自 W_I_CRK1，明细为调用方送来的 W_I_CRK2_V 行，键 ""）生成未审核的入库单
     * cprkd/cprkdmx 或出库单 ckd/ckdmx，并把队列单据的状态置为 arg 的 zt（已下载）。
     * @return 生成的 WMS 单号
     */
    Object download(Map arg, String user) throws Exception {
        Map d = queued(arg.get("zbjlh"));
        // Only states 0 and 1 may be downloaded. Even state 1 is refused once a WMS document
        // exists.
        if (!"0".equals(d.get("zt")) && !"1".equals(d.get("zt")))
            throw new IllegalArgumentException("只能下载状态为未下载或已下载的单据");
        if (downloaded(d))
            throw new IllegalArgumentException("单据 " + d.get("pzbh") + " 已经下载");
        if (!wmsdb.hasAnyData("SELECT 2 FROM ckxx WHERE dm=?", d.get("ckbh")))
            throw new IllegalArgumentException("仓库 " + d.get("ckbh") + " 不是本系统管理的仓库");
        // The caller sends the detail rows under the empty-string key; without any rows nothing is
        // generated.
        Map[] lines = (Map[]) arg.get("");
        if (lines == null || lines.length == 0)
            throw new IllegalArgumentException("没有明细，不能下载数据");
        boolean in = inbound(d.get("lx"));
        Map nw = new java.util.HashMap();
        nw.put("djbh", d.get("pzbh"));
        nw.put("djlsh", d.get("zbjlh"));
        // Inbound and outbound orders name the same data differently: lx or cklx, ysrq or shrq,
        // ghs or shdw.
        nw.put(in ? "lx" : "cklx", d.get("lx"));
        nw.put(in ? "ysrq" : "shrq", d.get("djrq"));
        nw.put(in ? "ghs" : "shdw", d.get("lyqx"));
        for (String f : in ? new String[]{"ckbh", "zl", "sflz", "bz"} : new String[]{"ckbh", "zlx", "ddbh", "zl", "sflz", "bz"})
            nw.put(f, d.get(f));
        // A user name given in the argument takes precedence over the calling user.
        nw.put("yhm", arg.get("yhm") != null ? arg.get("yhm") : user);
        nw.put("zt", "0");
        java.util.Vector<Map> mx = new java.util.Vector<Map>();
        for (Map l : lines) {
            Map m = new java.util.HashMap();
            m.put("cpbh", l.get("wzbh"));
            m.put("cpmc", l.get("wlmc"));
            m.put("cpgg1", l.get("wlgg"));
            m.put("lpxx", l.get("ph"));
            // Each line's quantity becomes rksl for inbound or shsl for outbound, and every line
            // takes the queue header's zl as its quality state.
            m.put(in ? "rksl" : "shsl", l.get("sl"));
            m.put("txm", l.get("txm"));
            m.put("zlzt", d.get("zl"));
            if (in) {
                m.put("scrq", l.get("scrq"));
                m.put("bz", l.get("bz"));
            } else
                m.put("ERP_ROW_ID", l.get("mxbh"));
            mx.add(m);
        }
        nw.put("mx", mx);
        // The order is created through the inbound or outbound manager with mode 1, and its new
        // number is read back as ysdh or ckdh. If creation throws, the queue row's state stays as
        // it was.
        String dh = in ? (String) ((Map) new com.ralvolor.wms.cpgl.server.CprkglManager(wmsdb, erpdb).maintainRkd(1, null, nw)).get("ysdh")
                : (String) ((Map) new com.ralvolor.wms.cpgl.server.CpckglManager(wmsdb, erpdb).maintainCkd(1, null, nw)).get("ckdh");
        // The new state is whatever zt the caller sent, turned into text.
        wmsdb.preparedUpdate("UPDATE W_I_CRK1 SET zt=?, fksj=GETDATE() WHERE zbjlh=?",
                new Object[]{String.valueOf(arg.get("zt")), d.get("zbjlh")}, true);
        return dh;
    }

    /**
     * 改状态。JcsjPane 送来 ERP_WMS_JCSJ 的一行（有 sjlb）：未下载的记录标记为不需要（zt 3）。JkglPane 送来
     * 队列单据的一行：zt 1 把已有 WMS 单据的单据标记为已下载，3 作废未下载的单据，0 把作废的单据重新置为就绪。
     */
    Object setState(Map arg) {
        String zt = String.valueOf(arg.get("zt"));
        // A sjlb key marks a base-data row from ERP_WMS_JCSJ rather than a queued document.
        if (arg.containsKey("sjlb")) {
            if (!"3".equals(zt))
                throw new IllegalArgumentException("基础数据记录只能标记为不需要");
            // zt='0' in the WHERE clause restricts the change to records still waiting. When no
            // row matches, the request is rejected.
            if (!wmsdb.preparedUpdate("UPDATE ERP_WMS_JCSJ SET zt='3', fksj=GETDATE() WHERE zbjlh=? AND zt='0'", arg.get("zbjlh"), false))
                throw new IllegalArgumentException("只能处理状态为未下载的记录");
            return zt;
        }
        Map d = queued(arg.get("zbjlh"));
        Object old = d.get("zt");
        // Allowed transitions: 3 to 0; 0 or 1 to 1 only when a WMS document exists; 0 or 1 to 3
        // only when none exists.
        if ("0".equals(zt)) {
            if (!"3".equals(old))
                throw new IllegalArgumentException("只能取消作废状态的单据");
        } else if ("1".equals(zt) || "3".equals(zt)) {
            if (!"0".equals(old) && !"1".equals(old))
                throw new IllegalArgumentException("单据 " + d.get("pzbh") + " 已作废");
            // For example, zt 3 for a downloaded document gives false != true, which rejects it as
            // already downloaded.
            if ("1".equals(zt) != downloaded(d))
                throw new IllegalArgumentException("1".equals(zt) ? "单据尚未下载" : "单据已经下载，不允许作废");
        } else
            throw new IllegalArgumentException("未知的单据状态 " + zt);
        // Restoring a document to 0 clears fksj. Any other state stamps the current time.
        wmsdb.preparedUpdate("UPDATE W_I_CRK1 SET zt=?, fksj=" + ("0".equals(zt) ? "NULL" : "GETDATE()") + " WHERE zbjlh=?",
                new Object[]{zt, d.get("zbjlh")}, true);
        return zt;
    }

    /**
     * 清除历史记录：单据日期在 maxDate 当日及以前、状态不是就绪（0）也不是已下载（1）的队列单据及其明细。
     * @return 清除的单据数
     */
    int clearHistory(String maxDate) {
        // time() parses maxDate, and the bound is the start of the next day, so every time on
        // maxDate itself falls below it. The empty prefix leaves only the date in any error.
        Timestamp t = Timestamp.valueOf(time(maxDate.trim(), "").toLocalDateTime().toLocalDate().plusDays(1).atStartOfDay());
        String where = " FROM W_I_CRK1 WHERE djrq<? AND zt NOT IN ('0','1')";
        // The rows are counted before deleting, and that count is the return value.
        int n = Integer.parseInt(String.valueOf(wmsdb.getSingleField("SELECT COUNT(*)" + where, t)));
        // Details are deleted first, because their subquery needs the header rows that the second
        // statement removes.
        wmsdb.preparedUpdate(Arrays.asList("DELETE FROM W_I_CRK2 WHERE zbjlh IN (SELECT zbjlh" + where + ")", "DELETE" + where),
                Arrays.asList(t, t), false);
        return n;
    }

    Double autoCancelInterval() {
        Object v = wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?", AUTO_CANCEL_KEY);
        // An empty value means 0. Non-numeric text makes Double.valueOf throw.
        return Double.valueOf(String.valueOf(v).length() == 0 ? "0" : String.valueOf(v));
    }

    /** 设定自动作废的间隔（分钟，0 关闭），保存并按它重新计时 */
    Double setAutoCancelInterval(Double minutes) {
        if (minutes.doubleValue() < 0)
            throw new IllegalArgumentException("自动作废的间隔不能为负数");
        // The value is stored in plain form without trailing zeros; for example, 1.50 becomes
        // "1.5" and 60.0 becomes "60".
        String v = BigDecimal.valueOf(minutes.doubleValue()).stripTrailingZeros().toPlainString();
        // When there is no existing sys_config row to update, one is inserted with this value and
        // its defaults.
        if (!wmsdb.preparedUpdate("UPDATE sys_config SET dqz=?, xgsj=GETDATE() WHERE ID_pzx=?", new Object[]{v, AUTO_CANCEL_KEY}, false))
            wmsdb.preparedUpdate("INSERT INTO sys_config(ID_pzx,pzsm,mrz,dqz,sjlx,lx,xgsj) VALUES(?,'接口单据自动作废间隔(分钟) 0关闭','0',?,'number','S',GETDATE())",
                    new Object[]{AUTO_CANCEL_KEY, v}, true);
        scheduleAutoCancel(minutes);
        return minutes;
    }

    synchronized void scheduleAutoCancel(Double minutes) {
        if (autoCancelTask != null)
            autoCancelTask.cancel(false);
        // Zero minutes leave no task. Otherwise the task runs at a fixed rate, its first run one
        // interval from now.
        long ms = Math.round(minutes.doubleValue() * 60000);
        autoCancelTask = ms <= 0 ? null : AUTO_CANCEL.scheduleAtFixedRate(() -> {
            try {
                autoCancel();
            } catch (RuntimeException e) {
                // Runtime errors are printed and swallowed, because an escaping exception would
                // suppress all later runs of a fixed-rate schedule.
                System.err.println("接口单据自动作废失败: " + e);
            }
        }, ms, ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** 自动作废：仓库不是本系统管理的仓库（ckxx）的就绪单据标记为作废 */
    void autoCancel() {
        synchronized ("W_I_CRK1") {
            // Only ready (zt '0') documents whose warehouse code has no ckxx row are marked void.
            wmsdb.preparedUpdate("UPDATE W_I_CRK1 SET zt='3', fksj=GETDATE() WHERE zt='0'"
                    + " AND NOT EXISTS(SELECT 2 FROM ckxx WHERE dm=W_I_CRK1.ckbh)", null, false);
        }
    }

    /**
     * 回写 ERP 单据 djlsh 的接收状态：interface_erp 中类型 id 的 stateUpdateSql，参数为（状态, WMS 单号, djlsh）；
     * 有 WMS 单号时记为已接收 (1)，没有时复为未接收 (0)。ERP 中没有该单据时拒绝。
     */
    public void erpState(String id, String djlsh, String wmsNo) {
        if (djlsh == null || djlsh.length() == 0)
            throw new IllegalArgumentException("没有 ERP 单据流水号");
        String sql = erpSql(new Object[]{"stateUpdateSql", id});
        // The parameters are the state (1 with a WMS number, 0 without), the WMS number and djlsh,
        // in the order of stateUpdateSql's placeholders. A false result is reported as a missing
        // ERP document.
        if (!erpdb.preparedUpdate(sql, new Object[]{wmsNo == null ? 0 : 1, wmsNo, djlsh}, false))
            throw new IllegalArgumentException("ERP 中没有单据 " + djlsh + "（" + id + "）");
    }

    /** 88/4、88/11 的出库单：第一个参数须为单据类别 ckd（不分大小写） */
    private Map outboundOrder(Object[] a) {
        // The comparison ignores case, so "CKD" and "ckd" are both accepted.
        if (!"ckd".equalsIgnoreCase(String.valueOf(a[0])))
            throw new IllegalArgumentException("未知的单据类别 " + a[0]);
        Map d = wmsdb.getSingleRow("SELECT ckdh,djbh,zt,shdw FROM ckd WHERE ckdh=?", a[1]);
        if (d == null)
            throw new IllegalArgumentException("出库单 " + a[1] + " 不存在");
        return d;
    }

    /**
     * 88/11：ERP 按出库单（单头与明细）生成一张凭证，记下出库单号，凭证号写入出库单的 djbh 并返回；
     * 出库单已有单据号时返回该号。
     */
    String fetchVoucherNo(Object[] a) {
        Map d = outboundOrder(a);
        // An order that already has a document number gets it back without any ERP write.
        if (!ServerUtil.isNull(d.get("djbh")))
            return (String) d.get("djbh");
        // The next serial is the current maximum plus one, or 1 for an empty table. For example, a
        // maximum of "41" gives djlsh 42 and voucher number PZ42.
        Object max = erpdb.getSingleField("SELECT MAX(djlsh) FROM erp_ckd", null);
        Integer djlsh = Integer.valueOf(ServerUtil.isNull(max) ? 1 : Integer.parseInt((String) max) + 1);
        String djbh = "PZ" + djlsh;
        List<String> sqls = new ArrayList<String>();
        List<Object[]> ps = new ArrayList<Object[]>();
        sqls.add("INSERT INTO erp_ckd(djlsh,djbh,djlx,dDate,shdw,zt,wmsdh) VALUES(?,?,'WMS',GETDATE(),?,1,?)");
        ps.add(new Object[]{djlsh, djbh, d.get("shdw"), a[1]});
        for (Object o : wmsdb.getMappedRowsData("SELECT mxbh,cpbh,cpmc,shsl,lpxx FROM ckdmx WHERE ckdh=?", a[1])) {
            Map l = (Map) o;
            sqls.add("INSERT INTO erp_ckdmx(djlsh,mxbh,cpbh,cpmc,shsl,lpxx) VALUES(?,?,?,?,?,?)");
            ps.add(new Object[]{djlsh, l.get("mxbh"), l.get("cpbh"), l.get("cpmc"), l.get("shsl"), l.get("lpxx")});
        }
        // The header and all details go to ERP in one call. The WMS order is updated only after
        // that succeeds.
        erpdb.preparedUpdate(sqls, ps, true);
        wmsdb.preparedUpdate("UPDATE ckd SET djbh=? WHERE ckdh=?", new Object[]{djbh, a[1]}, true);
        ServerUtil.log(wmsdb, "ckd", "取ERP凭证号", (String) a[1], djbh);
        return djbh;
    }

    /**
     * 88/4 [单据类别 ckd, 出库单号]（case 4 的数组形式）：出库单未审核时，删去 ERP 为它生成的凭证并
     * 清空其单据号；单据号不是 ERP 为该出库单生成的凭证号（如来自 ERP 单据）时拒绝。
     */
    Object cancelVoucherNo(Object[] a) {
        Map d = outboundOrder(a);
        // Only an unaudited order (zt '0') may give up its voucher number.
        if (!"0".equals(d.get("zt")))
            throw new IllegalArgumentException("出库单 " + a[1] + " 已审核，不能取消ERP凭证号");
        // Both djbh and wmsdh must match, so a number that ERP issued for another order, or that
        // came from an ERP document, is refused.
        Object djlsh = erpdb.getSingleField("SELECT djlsh FROM erp_ckd WHERE djbh=? AND wmsdh=?",
                new Object[]{d.get("djbh"), a[1]});
        if (ServerUtil.isNull(djlsh))
            throw new IllegalArgumentException("出库单 " + a[1] + " 的单据号 " + d.get("djbh") + " 不是ERP为它生成的凭证号");
        // Details are deleted before the header, both keyed by the same djlsh.
        erpdb.preparedUpdate(Arrays.asList("DELETE FROM erp_ckdmx WHERE djlsh=?", "DELETE FROM erp_ckd WHERE djlsh=?"),
                Arrays.asList(djlsh, djlsh), true);
        wmsdb.preparedUpdate("UPDATE ckd SET djbh=NULL WHERE ckdh=?", a[1], true);
        ServerUtil.log(wmsdb, "ckd", "取消ERP凭证号", (String) a[1], (String) d.get("djbh"));
        return a[1];
    }

    /**
     * 88/110：interface_erp 中 DJMX_代码 一行。列表代码（有 fetchAllSql，其末为单据号栏）时 a[0] 是
     * 单据号条件（"='x'" 或 " LIKE '%x%'" 等），按条件返回单据列表；否则按 fetchDetailSql 返回单据
     * a[0] 的明细。
     */
    Object erpDocuments(Object[] a) {
        Map sqls = wmsdb.getSingleRow("SELECT fetchAllSql,fetchDetailSql FROM interface_erp WHERE id=?", "DJMX_" + a[1]);
        if (sqls == null)
            throw new IllegalArgumentException("ERP单据明细代码 " + a[1] + " 未定义");
        // Without fetchAllSql the code is a detail code: a[0] is bound as the detail query's
        // parameter.
        if (ServerUtil.isNull(sqls.get("fetchAllSql")))
            return new ArrayList<Object>(erpdb.getMappedRowsData((String) sqls.get("fetchDetailSql"), a[0]));
        // Accepts = or LIKE followed by one single-quoted literal with quotes doubled inside it.
        // For example, " LIKE '%A''B%'" gives LIKE and %A''B%, and the value %A'B% is bound to the
        // placeholder appended after fetchAllSql.
        Matcher m = Pattern.compile("\\s*(=|LIKE)\\s*'((?:[^']|'')*)'\\s*", Pattern.CASE_INSENSITIVE)
                .matcher(String.valueOf(a[0]));
        if (!m.matches())
            throw new IllegalArgumentException("无效的单据号条件 " + a[0]);
        return erpdb.getVDataWithPrepareStatement(sqls.get("fetchAllSql") + " " + m.group(1) + " ?",
                m.group(2).replace("''", "'"));
    }

    /** 88/131：ERP 单据 a[1] 的状态改为 a[0]，返回该单据的仓库（ck） */
    Object updateErpState(Object[] a) {
        // The document is found by its number, and its state is then updated by its serial djlsh.
        Map d = erpdb.getSingleRow("SELECT djlsh,ck FROM erp_ckd WHERE djbh=?", a[1]);
        if (d == null)
            throw new IllegalArgumentException("ERP单据 " + a[1] + " 不存在");
        erpdb.preparedUpdate("UPDATE erp_ckd SET zt=? WHERE djlsh=?", new Object[]{a[0], d.get("djlsh")}, true);
        return d.get("ck");
    }


    /**
     * 导入盘点文件（Excel 97-2003，xls）：第一张表第一行为栏位名，cpbh 必有，lpxx、ckmc 可有；其后每行一种待盘点的
     * 物料。所列物料在 kwlx 类型库位（kwjbxx.xnkw）上的库存，按仓库各生成一张盘点单（cpPdd、cpPddMx），
     * 明细如 100/8 所取。
     * @return 提示：生成的盘点单号及明细数
     */
    String importPdd(HTTPRequest req, String user) throws IOException, SQLException {
        List<String[]> rows = new ArrayList<String[]>();
        try {
            // The whole file goes to the xls reader; any other format raises BiffException,
            // reported below as a wrong file type.
            Workbook wb = Workbook.getWorkbook(new ByteArrayInputStream(req.getFileBytes("file")));
            try {
                Sheet sheet = wb.getSheet(0);
                for (int i = 0; i < sheet.getRows(); i++) {
                    Cell[] cells = sheet.getRow(i);
                    String[] v = new String[cells.length];
                    for (int j = 0; j < cells.length; j++)
                        v[j] = cells[j].getContents().trim();
                    rows.add(v);
                }
            } finally {
                wb.close();
            }
        } catch (BiffException e) {
            throw new IllegalArgumentException("盘点文件 " + req.getFileName("file") + " 不是 Excel 97-2003 (xls) 文件");
        }
        // An empty sheet leaves an empty header, which fails the cpbh check.
        List<String> header = rows.isEmpty() ? new ArrayList<String>() : Arrays.asList(rows.get(0));
        int cpbh = header.indexOf("cpbh"), lpxx = header.indexOf("lpxx"), ckmc = header.indexOf("ckmc");
        if (cpbh < 0)
            throw new IllegalArgumentException("盘点文件第 1 行须有栏位 cpbh");
        String kwlx = req.getFileName("kwlx");
        Connection c = wmsdb.getConnection(false);
        Map<String, String> sheets = new TreeMap<String, String>();
        int n = 0;
        try {
            for (int i = 1; i < rows.size(); i++) {
                String[] v = rows.get(i);
                // A missing column, a short row or a blank cell reads as null. Rows without cpbh
                // are skipped.
                String cp = cell(v, cpbh), lp = cell(v, lpxx), ck = cell(v, ckmc);
                if (cp == null)
                    continue;
                if (XsglManager.row(c, "SELECT 1 FROM cpxx WHERE cpbh=?", cp) == null)
                    throw new IllegalArgumentException("盘点文件第 " + (i + 1) + " 行：零件 " + cp + " 不存在");
                List<Object> ps = new ArrayList<Object>(Arrays.asList(cp));
                // Each optional condition appends its value to ps in the order it is added, so ps
                // stays aligned with the placeholders: cpbh first, then library-location type,
                // batch and warehouse as given.
                String where = " FROM cpkcxx A JOIN kwjbxx K ON A.ckmc=K.ckmc AND A.kwbh=K.kwbh WHERE A.sl>0 AND A.cpbh=?"
                        + and(ps, "K.xnkw", kwlx) + and(ps, "A.lpxx", lp) + and(ps, "A.ckmc", ck);
                // sheets maps each warehouse to its stocktake number across all file rows, so each
                // warehouse gets one cpPdd header however many materials it holds.
                for (Map<String, String> w : XsglManager.rows(c, "SELECT DISTINCT A.ckmc" + where, ps.toArray())) {
                    String dh = sheets.get(w.get("ckmc"));
                    if (dh == null) {
                        sheets.put(w.get("ckmc"), dh = SerialNumber.getSerialNumber("pdd"));
                        XsglManager.update(c, "INSERT INTO cpPdd(dh,rq,ckmc,bz,托盘即时回库,yhm) VALUES(?,GETDATE(),?,?,'0',?)",
                                dh, w.get("ckmc"), "导入 " + req.getFileName("file"), user);
                    }
                    // The parameter order follows the SQL: the sheet number for the leading ?,
                    // then the where values, then ckmc for the trailing A.ckmc=?.
                    List<Object> all = new ArrayList<Object>(ps);
                    all.add(0, dh);
                    all.add(w.get("ckmc"));
                    // n adds up the stock detail rows actually inserted.
                    n += XsglManager.update(c, "INSERT INTO cpPddMx(dh,jlh,kwbh,tpbh,cpbh,cpmc,cpgg1,cpgg2,cpgg3,jldw,jzl,lpxx,"
                            + "zlzt,ykcs,gydw,txm,rksj) SELECT ?,A.jlh,A.kwbh,A.tpbh,A.cpbh,A.cpmc,A.cpgg1,A.cpgg2,A.cpgg3,A.jldw,"
                            + "A.jzl,A.lpxx,A.zlzt,A.sl,A.gydw,A.txm,A.rksj" + where + " AND A.ckmc=? ORDER BY A.kwbh", all.toArray());
                }
            }
            // When no listed material has stock on the chosen locations, nothing is kept and the
            // transaction is rolled back.
            if (n == 0)
                throw new IllegalArgumentException("盘点文件所列物料在所选类型的库位上没有库存");
            c.commit();
        } catch (SQLException | RuntimeException e) {
            c.rollback();
            throw e;
        } finally {
            wmsdb.freeConnection(c);
        }
        // Each stocktake is logged only after the commit has succeeded.
        for (String dh : sheets.values())
            ServerUtil.log(wmsdb, "cpPdd", "导入盘点单", dh, "导入 " + req.getFileName("file"));
        return "已生成盘点单 " + String.join("、", sheets.values()) + "，共 " + n + " 条库存明细";
    }

    /** " AND column=?" with its value when the value is given */
    private static String and(List<Object> ps, String column, String value) {
        // A null value adds neither a condition nor a parameter.
        if (value == null)
            return "";
        ps.add(value);
        return " AND " + column + "=?";
    }

    private static String cell(String[] v, int i) {
        // A negative index, an index past the row's end or an empty cell all give null.
        return i < 0 || i >= v.length || v[i].length() == 0 ? null : v[i];
    }
}
