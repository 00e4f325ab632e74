/*
 * Chooses a storage location for an incoming pallet, and writes batches of instruction rows to the
 * qtzl table through the shared DB handle. getRkkw and getEmpuyPalletRkkw first reuse the location
 * already set on the pallet's row in v_zyzl. Otherwise they query kwjbxx for a free location lane
 * by lane, trying locations with a null nckw before those with a null wckw. The lane comes from
 * static counters that every try advances and the checkHdh overloads wrap back into range, so
 * successive pallets spread across lanes. Both methods are static synchronized and share one class
 * lock, and getRkkw also writes hdh, which moves where the next getEmpuyPalletRkkw search starts.
 */
package com.ralvolor.wms.stock.server;
import com.ralvolor.wms.stock.data.Qtzl;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CkczManager2
    implements OperationInterface, MaintainType, SysConstant {

    private static DB wmsdb;
    private static LogWriter logWriter;

    /**
     * Rotating lane counter for getEmpuyPalletRkkw, wrapped to 1 to 6 by checkHdh(). getRkkw also
     * assigns it the lane it is about to query, using it there only as the query parameter.
     */
    public static int hdh = 1;
    /**
     * Per-store lane counters that getRkkw reads and advances: dhdh covers lanes 5 and 6, ylhdh
     * lanes 3 and 4, and cphdh lanes 1 and 2. Each starts at the first lane of its range.
     */
    public static int dhdh = 5;
    public static int ylhdh = 3;
    public static int cphdh = 1;

    /**
     * Only opType 1 does anything. Any other value, or an empty list, returns null without
     * touching the database. Otherwise the result is the number given to the item at index 0,
     * which is the last one numbered.
     */
    private Integer maintainQtzl(int opType, List qtzls) {
        Integer zlbh = null;
        if (opType == 1) {
            /**
             * 新增其它指令
             */
            String insertStmt = DB.prepareInsertStmt("qtzl",
                new String[] {
                "zlbh", "lx", "tplx", "ckdm", "kwbh", "tpbh", "sl", "ykcs",
                "czr"});
            int n = qtzls.size();
            List sqls = new ArrayList(n); //SQL列表，每个元素为SQL语句（字符串），进行批处理更新指令
            List values = new ArrayList(n); //每个元素为 Object[]，与 sqls 的元素一一对应

            try {
                // Items are numbered from the end of the list, so the last item gets the lowest
                // number and the first item the highest.
                for (int i = n - 1; i >= 0; i--) {
                    Qtzl item = (Qtzl) qtzls.get(i);

                    String tpbh = item.tpbh;
                    if (!ServerUtil.isNull(tpbh)) {
                        // A pallet that already appears in v_未完成指令 aborts the whole batch before
                        // any row is written. For the first item checked, this happens before a
                        // number is reserved, so no rollback runs.
                        Object existingZlbh = wmsdb.getSingleField(
                            "SELECT zlbh FROM v_未完成指令 WHERE tpbh=?", tpbh);
                        if (existingZlbh != DB.EMPTY) {
                            throw new RuntimeException(String.format(
                                "托盘 %s 已有任务 %s", tpbh, existingZlbh));
                        }
                    }

                    //入库指令
                    if (item.lx.equals("1")) {
                    } else {
                    }

                    if (zlbh == null) {
                        // One call reserves n numbers at once, and subtracting n gives the base
                        // just below that block. For example, n=3 and a returned 120 give base
                        // 117, and the increment below hands out 118, 119 and 120.
                        zlbh = new Integer(ServerUtil.nextInstNo(wmsdb, n).intValue() -
                            n);
                        if (logWriter.isInfoLevel()) {
                            logWriter.info(Thread.currentThread() + "生成空托盘出入库指令，指令编号 " + zlbh);
                        }
                    }

                    // 入库指令仅在托盘号为空或已指定库位时记录库位号
                    String rkkw = null;
                    if (item.lx.equals("1")) {
                        // When tpbh is set, kwbh must be non-null because its length is read.
                        // Otherwise the NullPointerException is caught below like any other
                        // RuntimeException.
                        if (item.tpbh == null || item.kwbh.length() != 0) {
                            rkkw = item.kwbh;
                        }
                    } else {
                        rkkw = item.kwbh;
                    }

                    // Incrementing before use keeps every assigned number inside the reserved
                    // block.
                    zlbh = new Integer(zlbh.intValue() + 1);
                    Object[] fieldsValue = {
                        /*1_zlbh_指令编号*/zlbh,
                        /*2_lx_类型*/item.lx,
                        /*3_tplx_托盘类型*/item.tplx,
                        /*4_ckdm*/item.ckdm,
                        /*5_kwbh_库位编号*/rkkw,
                        /*6_tpbh_托盘编号*/item.tpbh,
                        /*7_sl_数量*/item.sl,
                        /*8_ykcs*/item.ykcs,
                        /*9_czr_操作人*/item.czr};
                    values.add(fieldsValue);
                    sqls.add(insertStmt);
                    System.out.println(fieldsValue);
                    System.out.println(insertStmt);
                }

                // All n inserts go out in one preparedUpdate call, and only after every item has
                // passed the pallet check.
                wmsdb.preparedUpdate(sqls, values, false);

            } catch (RuntimeException e) {
                // While zlbh is still null, nothing has been reserved, so the block is handed back
                // only once nextInstNo has run. The exception is then rethrown unchanged.
                if (zlbh != null) {
                    ServerUtil.rollbackInstNo(wmsdb, n, zlbh);
                }
                throw e;
            }
        }
        return zlbh;
    }

    void debug(String msg) {
        System.out.println(msg);
    }

    private void deleteKcxx(Object jlh) {
        // The sl=0 condition is appended to the delete-by-jlh statement, so a record that still
        // holds quantity is left in place.
        wmsdb.preparedUpdate(DB.prepareDeleteStmt("cpkcxx", "jlh") +
                             " AND sl=0", jlh, true);
    }

    /**
     * Keeps each warehouse's lane counter inside its range: cphdh 1 to 2, ylhdh 3 to 4, dhdh 5 to
     * 6. Zero, or a value past the top, returns to the start. For example, ylhdh 4 is incremented
     * to 5 and becomes 3 on the next check. Negative values are left as they are.
     */
    private static void checkHdh(String cplx) {
        if ("1".equals(cplx)) { //成品库
            if (cphdh == 0) {
                cphdh = 1;
            } else if (cphdh > 2) {
                cphdh = 1;
            }
        } else if ("2".equals(cplx)) { //原料库
            if (ylhdh == 0) {
                ylhdh = 3;
            } else if (ylhdh > 4) {
                ylhdh = 3;
            }
        } else {
            // Any cplx other than "1" or "2" lands on this dhdh branch, including null and the "3"
            // that getRkkw passes for full pallets.
            if (dhdh == 0) {
                dhdh = 5;
            } else if (dhdh > 6) {
                dhdh = 5;
            }
        }
    }

    /**
     * Wraps the shared hdh counter into 1 to 6: zero or anything above 6 becomes 1, and negatives
     * stay as they are. After hdh 6 is queried and incremented to 7, the next call here sets it
     * back to 1.
     */
    private static void checkHdh() {
        if (hdh == 0) {
            hdh = 1;
        } else if (hdh > 6) {
            hdh = 1;
        }
    }

    /**
     * Returns "" whenever the field is not a String, which covers the case where no row is found.
     * Callers therefore treat an empty result as no location.
     */
    private static String singleText(String sql, Object[] params) {
        Object value = wmsdb.getSingleField(sql, params);
        return value instanceof String ? (String) value : "";
    }

    //自动选择入库库位
    //查询与该物料匹配，且未预定的空货位
    public static synchronized String getRkkw(String tpbh, Integer height, String device) {
        // Fails when v_zyzl has no row for the pallet, and returns that row's kw when it is
        // non-empty. Otherwise it searches by the two-character prefix of the trimmed pallet
        // number, and returns "" for a prefix other than "0B" or "0A".
        String rkkw = "";
        Map<String, String> rkkwxx = null;
        Map<String, String> kwxx = null;
        //检查该托盘是否已经预定
        rkkwxx = wmsdb.getSingleRow(
            "SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck FROM v_zyzl where tph = ? ",
            new Object[] {tpbh});
        if (rkkwxx == null || rkkwxx.isEmpty()) {
            System.out.println(tpbh + ":未查询到指令");
            throw new RuntimeException(tpbh + ":未查询到指令");
        }

        String cpbh = rkkwxx.get("rkwz"); //产品编号取自入库位置字段
        // The product's layer limits bound every search below through the condition ceng between
        // minceng and maxceng.
        Map<String, String> cpceng = wmsdb.getSingleRow(
            ("SELECT maxceng,minceng,wzlb FROM cpxx where cpbh = ? "),
            new Object[] {cpbh});
        String maxceng = cpceng.get("maxceng"); //最高层
        String minceng = cpceng.get("minceng"); //最低层

        //未设置最高层时取库位的最高层，未设置最低层时取0层
        if (maxceng == null || maxceng.length() == 0) {
            // With no maximum set, the highest layer of any location in kwjbxx is used, so only
            // minceng narrows the range.
            maxceng = (String) wmsdb.getSingleField(
                "select max(ceng) from kwjbxx ", null);
        }
        if (minceng == null || minceng.length() == 0) {
            minceng = "0";
        }

        String wzlb = cpceng.get("wzlb"); //物料类别
        String cplx = "";
        String appendsql = "";
        // The material class picks the store for the 0B search. A wzlb starting with "30"
        // restricts it to lanes 1 and 2 using cphdh; anything else restricts it to lanes 3 and 4
        // using ylhdh. The 0A search ignores this and uses lanes 5 and 6.
        if (wzlb.startsWith("30")) { //成品库
            appendsql = "and a.hdh in (1,2) ";
            cplx = "1";
        } else { //原料库
            appendsql = "and a.hdh in (3,4) ";
            cplx = "2";
        }
        if (rkkwxx.get("kw").length() > 0) {
            rkkw = rkkwxx.get("kw");
        } else {
            // A non-empty pallet number needs at least two characters after trimming, or substring
            // throws. An empty number leaves startTpbh empty, so no search runs.
            String startTpbh = "";
            //如果托盘号码长度大于0
            if (tpbh.length() > 0) {
                //获取托盘头部号码
                startTpbh = tpbh.trim().substring(0, 2).toUpperCase();
            }
            //内外侧优先入库判断
            if ("0B".equals(startTpbh)) { //如果不满托盘
                //外侧
                if (rkkwxx.get("kw").length() == 0) {
                    System.out.println("开始搜索外侧库位");
                    // Two tries cover both lanes of the pair. For example, with cphdh at 2, lane 2
                    // is queried and cphdh becomes 3. If nothing is found, checkHdh sets it back
                    // to 1 and lane 1 is queried. The counter advances even after a hit, so the
                    // next pallet starts on the other lane.
                    for (int i = 0; i < 2; i++) {
                        checkHdh(cplx);
                        if ("1".equals(cplx)) { //成品库
                            hdh = cphdh;
                        } else if ("2".equals(cplx)) { //原料库
                            hdh = ylhdh;
                        }
                        // A location qualifies when zsl is 0, tpbh and nckw are null, sfsd is 0,
                        // ckmc is LTCK, lie is above 1 and ceng is in the range. Its lane must
                        // also not be listed in WXZD_SBZTXX with SBZT 0 for an sbid containing
                        // ddj. There is no ORDER BY, so which match TOP 1 returns is left to the
                        // database.
                        kwxx = wmsdb.getSingleRow(
                            " select TOP 1 a.kwbh from kwjbxx a where a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and " +
                            " a.HDH IN(1,2,3,4 ) AND a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') " +
                            " and a.lie >1 and a.nckw is null   " +
                            appendsql + "and a.ceng between ? and ? ",
                            new Object[] {hdh, minceng, maxceng});
                        //原料库与成品库库位号轮询选择
                        if ("1".equals(cplx)) {
                            cphdh++;
                        } else if ("2".equals(cplx)) {
                            ylhdh++;
                        } else {
                            dhdh++;
                        }
                        if (kwxx != null && kwxx.get("kwbh") != null) {
                            break;
                        }
                    }
                }
                //内侧
                if (kwxx == null || kwxx.get("kwbh") == null) {
                    // Runs only when the first pass found nothing. The same lanes are tried again,
                    // this time requiring wckw to be null instead of nckw.
                    System.out.println("开始搜索内侧库位");
                    for (int i = 0; i < 2; i++) {
                        checkHdh(cplx);
                        if ("1".equals(cplx)) { //成品库
                            hdh = cphdh;
                        } else if ("2".equals(cplx)) { //原料库
                            hdh = ylhdh;
                        }
                        kwxx = wmsdb.getSingleRow(
                            " select TOP 1 a.kwbh from kwjbxx a where a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and " +
                            " a.HDH IN(1,2,3,4 ) AND a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') " +
                            " and a.lie >1 and a.wckw is null  \t" +
                            appendsql + "and a.ceng between ? and ? ",
                            new Object[] {hdh, minceng, maxceng});
                        //原料库与成品库库位号轮询选择
                        if ("1".equals(cplx)) {
                            cphdh++;
                        } else if ("2".equals(cplx)) {
                            ylhdh++;
                        } else {
                            dhdh++;
                        }
                        if (kwxx != null && kwxx.get("kwbh") != null) {
                            break;
                        }
                    }
                    // Wraps the counter after the last increment, so it is in range when stored
                    // between calls.
                    checkHdh(cplx);
                    if (kwxx == null || kwxx.get("kwbh") == null) {
                        throw new RuntimeException("未分配存放托盘 " + tpbh +
                            " 的可入空库位");
                    }
                }
                rkkw = kwxx.get("kwbh");
            }

            //外侧优先入库判断
            if ("0A".equals(startTpbh)) {//如果满托盘
                if (rkkwxx.get("kw") != null) {
                    // Full pallets go to lanes 5 and 6 through dhdh; passing "3" makes checkHdh
                    // take its dhdh branch. ORDER BY ceng makes TOP 1 return the lowest free
                    // layer.
                    for (int i = 0; i < 2; i++) {
                        System.out.println("开始搜索外侧库位");
                        checkHdh("3");
                        hdh = dhdh;
                        kwxx = wmsdb.getSingleRow(
                            " select TOP 1 a.kwbh from kwjbxx a  where a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and " +
                            " a.HDH IN(5,6 ) AND a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') " +
                            " and a.lie >1 and a.nckw is null\t " +
                            "and a.ceng between ? and ?  ORDER  BY A.CENG  ",
                            new Object[] {hdh, minceng, maxceng});
                        dhdh++;
                        if (kwxx != null && kwxx.get("kwbh") != null) {
                            break;
                        }
                    }
                }
                // If both outer tries fail, the same two lanes are tried for locations with a null
                // wckw. The call fails when those also find nothing.
                if (kwxx == null || kwxx.get("kwbh") == null) {
                    System.out.println("开始搜索内侧库位");
                    //如果外侧货位已满，分配内侧
                    for (int i = 0; i < 2; i++) {
                        checkHdh("3");
                        hdh = dhdh;
                        kwxx = wmsdb.getSingleRow(
                            " select TOP 1 a.kwbh from kwjbxx a  where a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and " +
                            " a.HDH IN(5,6 ) AND a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') " +
                            " and a.lie >1 and a.wckw is null " +
                            "and a.ceng between ? and ?  ORDER  BY A.CENG ",
                            new Object[] {hdh, minceng, maxceng});
                        dhdh++;
                        if (kwxx != null && kwxx.get("kwbh") != null) {
                            break;
                        }
                    }
                    if (kwxx == null || kwxx.get("kwbh") == null) {
                        throw new RuntimeException("未分配存放托盘 " + tpbh +
                            " 的可入空库位");
                    }
                }
                // Same final wrap as the 0B path, keeping dhdh within 5 to 6.
                checkHdh("3");
                rkkw = kwxx.get("kwbh");
            }
        }
        System.out.println("分配rkkw:" + rkkw);
        return rkkw;
    }

    //为空托盘自动选择入库库位
    public static synchronized String getEmpuyPalletRkkw(String tpbh, Integer height,
                                            String device) {
        // Works like getRkkw but with no layer limits, and it does not fail when v_zyzl has no
        // row. The pallet's existing kw is returned when present. Otherwise the prefix and device
        // choose the search, and any other combination returns "".
        logWriter.debug("getEmpuyPalletRkkw:托盘号:" + tpbh + ",设备号:" + device);
        String rkkw = "";
        Vector records = wmsdb.getVDataWithPrepareStatement(
            "SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck FROM v_zyzl where tph = ? ",
            tpbh);
        if (records.size() != 0) {
            Vector<String> firstRow = (Vector) records.get(0);
            // Column 1 is kw, following the order of the SELECT list.
            rkkw = firstRow.get(1);
        }

        if (records.size() == 0 || rkkw.length() == 0) { //未生成指令或指令未指定库位
            // 查找入库库位号：
            String startTpbh = "";
            if (tpbh.length() > 0) {
                //获取托盘头部号码
                startTpbh = tpbh.trim().substring(0, 2).toUpperCase();
            }

            // Prefixes "0B" and "TP" share this search. The loop walks hdh through all six values,
            // but the query only accepts lanes 2, 3 and 4, so tries on lanes 1, 5 and 6 return
            // nothing.
            if ("0B".equals(startTpbh) || "TP".equals(startTpbh)) { //不满托盘
                if (rkkw.length() == 0) { //外侧
                    logWriter.debug(
                        "getEmpuyPalletRkkw:" + tpbh + "开始外侧货位查找库位");
                    for (int i = 0; i < 6; i++) {
                        checkHdh();
                        // The conditions on a sit in the ON clause of a LEFT JOIN. WHERE a.kwbh =
                        // b.kwbh then drops the rows where ON failed, since their b columns are
                        // null, so those filters still apply. The b.kwbh condition also excludes
                        // any location named as nckw or wckw of a location with non-zero zsl and
                        // sfsd whose pai is not L20 or L21.
                        rkkw = singleText(
                            "  select  top 1 a.kwbh from kwjbxx a left join kwjbxx b " +
                            " on a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and  a.HDH IN(2,3,4 ) AND a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') " +
                            " and a.nckw is null " +
                            " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0) " +
                            " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH " +
                            " from kwjbxx where zsl<>0 and sfsd <> 0 and pai not in ('L20','L21')) where a.kwbh = b.kwbh \t",
                            new Object[] {hdh});
                        // hdh is not wrapped after the loop and may be left at 7. The checkHdh()
                        // at the start of the next try or call resets it before use.
                        hdh++;
                        if (rkkw.length() > 0) {
                            break;
                        }
                    }
                }

                if (rkkw.length() == 0) { //如果外侧无库位，寻找内侧
                    logWriter.debug(
                        "getEmpuyPalletRkkw:" + tpbh + "开始内侧货位查找库位");
                    for (int i = 0; i < 6; i++) {
                        checkHdh();
                        rkkw = singleText(
                            "  select  top 1 a.kwbh from kwjbxx a left join kwjbxx b " +
                            " on a.hdh=? " +
                            "and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and  a.HDH IN( 2,3,4 ) AND a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') " +
                            " and a.wckw is null " +
                            " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0) " +
                            " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH " +
                            " from kwjbxx where zsl<>0 and sfsd <> 0 and pai not in ('L20','L21')) where a.kwbh = b.kwbh \t",
                            new Object[] {hdh});
                        hdh++;
                        if (rkkw.length() > 0) {
                            break;
                        }
                    }
                    if (rkkw.length() == 0) {
                        logWriter.debug("getEmpuyPalletRkkw:未分配存放托盘 " +
                            tpbh + " 的可入空库位");
                        throw new RuntimeException("未分配存放托盘 " + tpbh +
                            " 的可入空库位");
                    }
                }

            }

            // Device 1023 searches only lane 5, lowest layer first, with no parameter and no
            // second pass. Finding nothing fails the call.
            if ("0A".equals(startTpbh) && "1023".equals(device)) { //如果满托盘
                // 外侧
                if (rkkw.length() == 0) {
                    logWriter.debug("getEmpuyPalletRkkw:" + tpbh +
                                    ",设备号:" + device + "开始查找库位");
                    rkkw = singleText(
                        "  select  top 1 a.kwbh from kwjbxx a left join kwjbxx b " +
                        " on a.hdh=5and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and  a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') " +
                        " and a.lie >1 and a.nckw is null " +
                        " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0) " +
                        " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH " +
                        " from kwjbxx where zsl<>0 and sfsd <> 0 and pai not in ('L20','L21')) where a.kwbh = b.kwbh ORDER  BY A.CENG \t",
                        null);
                }
                if (rkkw.length() == 0) {
                    throw new RuntimeException("未分配存放托盘 " + tpbh +
                        " 的可入空库位");
                }
            }

            // Device 1025 uses lane 6, first the null-nckw pass and then the null-wckw pass,
            // without the lie > 1 filter.
            if ("0A".equals(startTpbh) && "1025".equals(device)) { //如果满托盘
                // 外侧
                logWriter.debug("getEmpuyPalletRkkw:" + tpbh +
                                ",设备号:" + device + "开始查找外侧库位");
                if (rkkw.length() == 0) {
                    rkkw = singleText(
                        "  select  top 1 a.kwbh from kwjbxx a left join kwjbxx b " +
                        " on a.hdh=6 and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and  a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') " +
                        " and a.nckw is null " +
                        " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0) " +
                        " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH " +
                        " from kwjbxx where zsl<>0 and sfsd <> 0 and pai not in ('L20','L21')) where a.kwbh = b.kwbh ORDER  BY A.CENG \t",
                        null);
                }

                if (rkkw.length() == 0) { //如果外侧无库位，寻找内侧
                    logWriter.debug("getEmpuyPalletRkkw:" + tpbh +
                                    ",设备号:" + device + "开始查找内侧库位");
                    rkkw = singleText(
                        "  select  top 1 a.kwbh from kwjbxx a left join kwjbxx b " +
                        " on a.hdh=6 and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and  a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') " +
                        " and a.wckw is null " +
                        " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0) " +
                        " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH " +
                        " from kwjbxx where zsl<>0 and sfsd <> 0 and pai not in ('L20','L21')) where a.kwbh = b.kwbh ORDER  BY A.CENG\t",
                        null);
                }

                if (rkkw.length() == 0) {
                    throw new RuntimeException("未分配存放托盘 " + tpbh +
                        " 的可入空库位");
                }
            }

            // Device 1018 rotates hdh through all six values, but the query also requires lane 5
            // or 6, so only those two tries can match. Each hit is the lowest free layer of its
            // lane.
            if ("0A".equals(startTpbh) && "1018".equals(device)) { //如果满托盘
                // 外侧
                logWriter.debug("getEmpuyPalletRkkw:" + tpbh +
                                ",设备号:" + device + "开始查找外侧库位");
                if (rkkw.length() == 0) {
                    for (int i = 0; i < 6; i++) {
                        checkHdh();
                        rkkw = singleText(
                            "  select  top 1 a.kwbh from kwjbxx a left join kwjbxx b " +
                            " on a.hdh in (5,6) and a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and  a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') " +
                            " and a.nckw is null " +
                            " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0) " +
                            " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH " +
                            " from kwjbxx where zsl<>0 and sfsd <> 0 and pai not in ('L20','L21')) where a.kwbh = b.kwbh ORDER  BY A.CENG\t",
                            new Object[] {hdh});
                        hdh++;
                        if (rkkw.length() > 0) {
                            break;
                        }
                    }
                }

                if (rkkw.length() == 0) { //如果外侧无库位，寻找内侧
                    logWriter.debug("getEmpuyPalletRkkw:" + tpbh +
                                    ",设备号:" + device + "开始查找内侧库位");
                    for (int i = 0; i < 6; i++) {
                        checkHdh();
                        rkkw = singleText(
                            "  select  top 1 a.kwbh from kwjbxx a left join kwjbxx b " +
                            " on a.hdh in (5,6) and a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and  a.ckmc='LTCK' and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') " +
                            " and a.wckw is null " +
                            " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0) " +
                            " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH " +
                            " from kwjbxx where zsl<>0 and sfsd <> 0 and pai not in ('L20','L21')) where a.kwbh = b.kwbh ORDER  BY A.CENG\t",
                            new Object[] {hdh});
                        hdh++;
                        if (rkkw.length() > 0) {
                            break;
                        }
                    }

                }

                if (rkkw.length() == 0) {
                    throw new RuntimeException("未分配存放托盘 " + tpbh +
                        " 的可入空库位");
                }
            }

        }

        // Returns "" for a full pallet from any other device, or for an unrecognised prefix.
        return rkkw;
    }
}
