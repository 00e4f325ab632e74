package com.ralvolor.wms.jkgl.server;

import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.xsgl.server.XsglManager;
import com.solrinix.dbvisit.DB;
import com.solrinix.servlet.OperationInterface;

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
                InputStream in = arg instanceof byte[] ? new ByteArrayInputStream((byte[]) arg) : (InputStream) arg;
                synchronized ("mar_fh_mast") {
                    return importKb(in, String.valueOf(user));
                }
            case 7: // interface_erp 中某类单据的取数 SQL：[fetchAllSql|fetchOneSql|fetchDetailSql|stateUpdateSql, id]
                return erpSql((Object[]) arg);
            case 9: // 在 ERP 数据库上查询：[sql, 参数] → List<Map>
                return new ArrayList<Object>(erpdb.getMappedRowsData((String) ((Object[]) arg)[0], ((Object[]) arg)[1]));
            case 10: // 同上 → Vector
                return erpdb.getVDataWithPrepareStatement((String) ((Object[]) arg)[0], ((Object[]) arg)[1]);
            // @15a 接口单据队列 (JkglPane)

            // @15c ERP 单据选取与反馈

            // @15d 出库单与 ERP 单据明细
            case 4: // [单据类别 ckd, 出库单号]：取消 ERP 为出库单生成的凭证号；Map{MaxDate}：清除历史
                if (arg instanceof Map)
                    return clearHistory((Map) arg);
                synchronized ("erp_ckd") {
                    return cancelVoucherNo((Object[]) arg);
                }
            case 11: // [单据类别 Ckd, 出库单号]：向 ERP 取出库单的凭证号
                synchronized ("erp_ckd") {
                    return fetchVoucherNo((Object[]) arg);
                }
            case 110: // [单据号, 明细代码] → 明细 List<Map>；[单据号条件, 列表代码] (Djmx) → 单据列表 Vector
                return erpDocuments((Object[]) arg);
            case 131: // [状态, 单据号]：改 ERP 单据的状态，返回其仓库
                return updateErpState((Object[]) arg);

            // @15e 外部服务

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
        String[] lines = text(in.readAllBytes()).split("\r?\n|\r");
        int first = 0;
        while (first < lines.length && lines[first].trim().length() == 0)
            first++;
        if (first == lines.length)
            throw new IllegalArgumentException("看板文件是空的");
        String[] header = split(lines[first]);
        for (String h : header) {
            if (!MAST_FIELDS.contains(h) && !DETL_FIELDS.contains(h))
                throw new IllegalArgumentException("看板文件第 " + (first + 1) + " 行：未知的栏位 " + h);
        }
        List<String> hs = Arrays.asList(header);
        if (!hs.contains("djbh") || !hs.contains("cpbh") || !hs.contains("sl") && !hs.contains("xqsl"))
            throw new IllegalArgumentException("看板文件第 " + (first + 1) + " 行须有栏位 djbh、cpbh 和 sl");

        Connection c = wmsdb.getConnection(false);
        int n = 0;
        try {
            Map<String, Integer> sns = new TreeMap<String, Integer>();
            for (int i = first + 1; i < lines.length; i++) {
                if (lines[i].trim().length() == 0)
                    continue;
                String[] v = split(lines[i]);
                Map<String, String> r = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                for (int j = 0; j < header.length && j < v.length; j++)
                    r.put(header[j], v[j].length() == 0 ? null : v[j]);
                if (r.get("sl") == null)
                    r.put("sl", r.get("xqsl"));
                String where = "看板文件第 " + (i + 1) + " 行：";
                String djbh = r.get("djbh");
                if (djbh == null)
                    throw new IllegalArgumentException(where + "没有看板号");
                if (!sns.containsKey(djbh)) {
                    if (XsglManager.row(c, "SELECT 1 FROM mar_fh_mast WHERE djbh=?", djbh) != null)
                        throw new IllegalArgumentException(where + "看板 " + djbh + " 已导入");
                    insertMast(c, r, user, where);
                    sns.put(djbh, 0);
                }
                int sn = sns.get(djbh) + 1;
                sns.put(djbh, sn);
                insertDetail(c, r, sn, where);
                n++;
            }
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
        Timestamp kprq = r.get("kprq") == null ? new Timestamp(System.currentTimeMillis()) : time(r.get("kprq"), where);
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
        if (!isPositive(r.get("sl")))
            throw new IllegalArgumentException(where + "需求数量 " + r.get("sl") + " 无效");
        for (String f : new String[]{"js", "fbzl"}) {
            if (r.get(f) != null && !isPositive(r.get(f)))
                throw new IllegalArgumentException(where + f + " " + r.get(f) + " 无效");
        }
        Map<String, String> gx = XsglManager.row(c, "SELECT 供应商ID lpxx,g.jianc,dfkw,ybzCfkw FROM 物料供应商关系 JOIN gysxx g"
                + " ON 供应商ID=g.dm WHERE 物料ID=?" + (r.get("lpxx") == null ? "" : " AND 供应商ID=?")
                + " ORDER BY 供应商ID", r.get("lpxx") == null ? new Object[]{cpbh} : new Object[]{cpbh, r.get("lpxx")});
        if (gx == null && r.get("lpxx") != null)
            throw new IllegalArgumentException(where + "供应商 " + r.get("lpxx") + " 不供应零件 " + cpbh);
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
            String s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
            return s.startsWith("\uFEFF") ? s.substring(1) : s;
        } catch (CharacterCodingException e) {
            return new String(bytes, Charset.forName("GBK"));
        }
    }

    static String[] split(String line) {
        String[] v = line.split("[,\t;]", -1);
        for (int i = 0; i < v.length; i++)
            v[i] = v[i].trim();
        return v;
    }

    static boolean isPositive(String v) {
        try {
            return v != null && new BigDecimal(v).signum() > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** yyyy-MM-dd 或 yyyy/MM/dd，可带 HH:mm[:ss] */
    static Timestamp time(String v, String where) {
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
        if (!Arrays.asList("fetchAllSql", "fetchOneSql", "fetchDetailSql", "stateUpdateSql").contains(type))
            throw new IllegalArgumentException("未知的接口 SQL 类别 " + type);
        Object sql = wmsdb.getSingleField("SELECT " + type + " FROM interface_erp WHERE id=?", a[1]);
        if (sql == null || sql == DB.NULL)
            throw new IllegalArgumentException("接口单据类型 " + a[1] + " 未定义" + type);
        return sql.toString();
    }

    // @15a methods

    // @15c methods

    // @15d methods
    /** 88/4、88/11 的出库单：第一个参数须为单据类别 ckd（不分大小写） */
    private Map outboundOrder(Object[] a) {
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
        if (!ServerUtil.isNull(d.get("djbh")))
            return (String) d.get("djbh");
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
        erpdb.preparedUpdate(sqls, ps, true);
        wmsdb.preparedUpdate("UPDATE ckd SET djbh=? WHERE ckdh=?", new Object[]{djbh, a[1]}, true);
        ServerUtil.log(wmsdb, "ckd", "取ERP凭证号", (String) a[1], djbh);
        return djbh;
    }

    /**
     * 88/4：出库单未审核时，删去 ERP 为它生成的凭证并清空其单据号；单据号不是 ERP 为该出库单生成的
     * 凭证号（如来自 ERP 单据）时拒绝。
     */
    Object cancelVoucherNo(Object[] a) {
        Map d = outboundOrder(a);
        if (!"0".equals(d.get("zt")))
            throw new IllegalArgumentException("出库单 " + a[1] + " 已审核，不能取消ERP凭证号");
        Object djlsh = erpdb.getSingleField("SELECT djlsh FROM erp_ckd WHERE djbh=? AND wmsdh=?",
                new Object[]{d.get("djbh"), a[1]});
        if (ServerUtil.isNull(djlsh))
            throw new IllegalArgumentException("出库单 " + a[1] + " 的单据号 " + d.get("djbh") + " 不是ERP为它生成的凭证号");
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
        if (ServerUtil.isNull(sqls.get("fetchAllSql")))
            return new ArrayList<Object>(erpdb.getMappedRowsData((String) sqls.get("fetchDetailSql"), a[0]));
        Matcher m = Pattern.compile("\\s*(=|LIKE)\\s*'((?:[^']|'')*)'\\s*", Pattern.CASE_INSENSITIVE)
                .matcher(String.valueOf(a[0]));
        if (!m.matches())
            throw new IllegalArgumentException("无效的单据号条件 " + a[0]);
        return erpdb.getVDataWithPrepareStatement(sqls.get("fetchAllSql") + " " + m.group(1) + " ?",
                m.group(2).replace("''", "'"));
    }

    /** 88/131：ERP 单据 a[1] 的状态改为 a[0]，返回该单据的仓库（ck） */
    Object updateErpState(Object[] a) {
        Map d = erpdb.getSingleRow("SELECT djlsh,ck FROM erp_ckd WHERE djbh=?", a[1]);
        if (d == null)
            throw new IllegalArgumentException("ERP单据 " + a[1] + " 不存在");
        erpdb.preparedUpdate("UPDATE erp_ckd SET zt=? WHERE djlsh=?", new Object[]{a[0], d.get("djlsh")}, true);
        return d.get("ck");
    }

    /** 占位：清除历史（88/4 的 Map 形式）由 i15a 写；合并 main 后删去此方法 */
    Object clearHistory(Map a) {
        throw new UnsupportedOperationException("清除历史尚未实现");
    }

    // @15e methods
}
