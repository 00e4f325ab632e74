package com.ralvolor.wms.stock.server;
import com.ralvolor.wms.stock.data.Qtzl;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CkczManager implements OperationInterface, MaintainType, SysConstant {
    private static DB wmsdb;
    private static LogWriter logWriter;
    /**
      * 监控系统反馈指令执行状态
      * @param instruction 指令
      */
    private String 监控系统反馈指令执行状态(Instruction instruction) throws Exception {
        System.out.println("监控系统反馈指令执行状态");
        String mesURL=(String)wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","SapUrl");
        String[] footprint = (String[])instruction.getFootprint();
        String field = footprint[0];
        String table = footprint[1];
        Integer zlbh = new Integer(instruction.getNo());
        Object status = instruction.getStatus();
        //获取实际入库货位
        String 实际入库库位 = (instruction.getTo() != null)?instruction.getTo().getKwbh():null;
        String taskType = instruction.getType();
        // Only the text after the last '.' is kept, e.g. "x.y.入库" becomes "入库"; without a '.' or
        // with it first, the type is left whole.
        int indexSep = taskType.lastIndexOf('.');
        if(indexSep > 0){
            taskType = taskType.substring(indexSep + 1);
            System.out.println("taskType:"+taskType);
        }
        // 拣选回库 writes its status to hkzt on ckzl and cpPddMx and to zt elsewhere; the finishing
        // checks below depend on this choice.
        if("拣选回库".equals(taskType)){
            if("ckzl".equals(table) || "cpPddMx".equals(table)){
                field="hkzt";
            }else{
                field="zt";
            }
        }

        // Status "2" is not written here; finishing is left to the guarded updates below, which
        // only touch rows not yet at 2.
        if (!"2".equals(status)) {
            String Update_zlzt = "update "+table.toString()+" set "+field+" = ? where zlbh=?";
            wmsdb.preparedUpdate(Update_zlzt, new Object[] { status, zlbh }, false);
        }

        //对比,若不一致修改库位,入库库位与入库有可能不同(入库不成功)

        if (实际入库库位 != null) {
            if (table.equals("cprkzl")) {
                String sql = "SELECT kwbh,pzbh,zt FROM " + table + " WHERE zlbh=?";
                Map<String,String> fieldsValue = wmsdb.getSingleRow(sql,zlbh);
                //保存pzbh
                if (fieldsValue != DB.EMPTY && !fieldsValue.get("kwbh").equals(实际入库库位)) {
                    String pzbh = fieldsValue.get("pzbh");
                    // zt=2 means the task already finished, so the original location is flagged
                    // with 托盘个数=1 instead of moving the task.
                    if("2".equals(fieldsValue.get("zt"))){
                        //把标识设置为已处理，不再修改库位
                        wmsdb.preparedUpdate("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh IN(?)", new Object[]{fieldsValue.get("kwbh")}, false);
                        log(String.format("cprkzl 满入处理,反馈时入库任务 %d 已经提前完成。反馈入库库位 %s", zlbh, 实际入库库位), "WCS任务反馈");
                    }else if(ServerUtil.isNull(pzbh)
                            || wmsdb.hasAnyData("SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0 AND sflz=1", pzbh)){
                        // Moves the task to the reported location and stores that location's
                        // current zsl in ykcs.
                        String updateStmt = DB.prepareUpdateStmt(table, new String[]{"kwbh","ykcs"},"zlbh");
                        Object 实际入库库位当前库存总数=wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?",实际入库库位);
                        wmsdb.preparedUpdate(updateStmt, new Object[]{实际入库库位,实际入库库位当前库存总数, zlbh}, false);
                    }
                }
            }else if (table.equals("ckzl") && ("入库".equals(taskType) || "拣选回库".equals(taskType))) {
                //对比库位错误修改
                String sql = "SELECT kwbh,pzbh,zt FROM " + table + " WHERE zlbh=?";
                Map<String,String> fieldsValue = wmsdb.getSingleRow(sql,zlbh);
                //保存pzbh
                if (fieldsValue != DB.EMPTY && !fieldsValue.get("kwbh").equals(实际入库库位)) {
                    String pzbh = fieldsValue.get("pzbh");
                    if("2".equals(fieldsValue.get("zt"))){
                        //把标识设置为已处理，不再修改库位
                        wmsdb.preparedUpdate("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh IN(?)", new Object[]{fieldsValue.get("kwbh")}, false);
                        log(String.format("ckzl 反馈时出库任务 %d 已经提前完成。反馈入库库位 %s", zlbh, 实际入库库位), "WCS任务反馈");
                    }else if(wmsdb.hasAnyData("SELECT 2 FROM ckd WHERE ckdh=? AND zt=0 AND sflz=0", pzbh)){
                        String updateStmt = DB.prepareUpdateStmt(table, new String[]{"kwbh","ykcs"},"zlbh");
                        Object 实际入库库位当前库存总数=wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?",实际入库库位);
                        wmsdb.preparedUpdate(updateStmt, new Object[]{实际入库库位,实际入库库位当前库存总数, zlbh}, false);
                    }
                }
            }
            else if(table.equals("qtzl")){
                String sql = "SELECT kwbh FROM " + table + " WHERE zlbh=?";
                System.out.println("qtzl back:"+zlbh);
                Map<String,String> fieldsValue = wmsdb.getSingleRow(sql,zlbh);
                if (fieldsValue != null && !fieldsValue.get("kwbh").equals(实际入库库位)) {
                        if(!wmsdb.hasAnyData("SELECT 2 FROM qtzl WHERE zlbh=? AND lx=1 AND zt!=2", zlbh)){
                            log(String.format("qtzl 反馈时空盘任务 %d 已经提前完成。反馈入库库位 %s", zlbh, 实际入库库位), "WCS任务反馈");
                        }else{
                            String updateStmt = DB.prepareUpdateStmt(table, new String[]{"kwbh","ykcs"},"zlbh");
                            Object 实际入库库位当前库存总数=wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?",实际入库库位);
                            wmsdb.preparedUpdate(updateStmt, new Object[]{实际入库库位,实际入库库位当前库存总数, zlbh}, false);
                            wmsdb.preparedUpdate("update qtzl set kwbh=? where zlbh=? ", new Object[]{实际入库库位, zlbh}, false);
                        }
                }
            }else if("cpZkzl".equalsIgnoreCase(table)){
				String sql = "SELECT zrkw FROM " + table + " WHERE zlbh=?";
				Map<String,String> fieldsValue = wmsdb.getSingleRow(sql,zlbh);
				if (fieldsValue != null){
				    String kwbh = fieldsValue.get("zrkw");
                    System.out.println(kwbh);
                }
            }
        }
        if (Instruction.FINISHED.equals(status) &&
                field.equals("zt") &&
                table.equalsIgnoreCase("cprkzl") &&
                "入库".equals(taskType) &&
                wmsdb.hasAnyData("SELECT 2 FROM " + table + " WHERE zt!=2 AND zlbh=?", zlbh)) {
            // String literals are interned, so every synchronized ("TM") in this JVM shares one
            // lock and these finishing updates run one at a time.
            synchronized ("TM") {
                wmsdb.preparedUpdate("update CPRKZL set ZT=2 where zlbh=? ", zlbh, true);
            }
        }
        if (Instruction.FINISHED.equals(status) &&
                table.equalsIgnoreCase("ckzl") &&
                wmsdb.hasAnyData("SELECT 2 FROM " + table + " WHERE (hkzt!=2 or hkzt is null) AND zlbh=?", zlbh)) {
            synchronized ("TM") {
                if("入库".equals(taskType)){
                    // For a 入库 feedback on ckzl, hkzt becomes 2 only once zt is already 2.
                    wmsdb.preparedUpdate("update ckzl set hkzt=2 where zlbh=? and zt=2 ", zlbh, true);
                }else{
                    wmsdb.preparedUpdate("update ckzl set zt=2 where zlbh=? ", zlbh, true);
                }
            }
        }
        if (Instruction.FINISHED.equals(status) &&
                field.equals("zt") &&
                (table.equalsIgnoreCase("ck_qckc")||table.equalsIgnoreCase("cpzkzl")||table.equalsIgnoreCase("qtzl"))) {
            if (wmsdb.hasAnyData("SELECT 2 FROM " + table + " WHERE zt!=2 AND zlbh=?", zlbh)) {
                synchronized ("TM") {
                    // The extra condition makes the update a no-op when zt already equals the
                    // status; parameters are status, zlbh, status.
                    String sqls = DB.prepareUpdateStmt(table, "zt", "zlbh")
                            + " AND (" + "zt" + "!=? OR " + "zt" + " IS NULL)";
                    wmsdb.preparedUpdate(sqls,
                            new Object[]{instruction.getStatus(), new Integer(instruction.getNo()), instruction.getStatus()}, false);
                }
            }
        } else {
            //状态未完成且与反馈状态不同时,修改状态
            String updateStmt = " " + DB.prepareUpdateStmt(table, field, "zlbh")
                    + " AND (" + field + " NOT IN(2,?) OR " + field + " IS NULL)";
            wmsdb.preparedUpdate(updateStmt, new Object[]{status, zlbh, status}, false);
            if("拣选回库".equals(taskType) && Instruction.FINISHED.equals(status) && table.equalsIgnoreCase("ckzl")){
                String 入库库位=instruction.getTo().getKwbh();
                // The location is only marked occupied when it still holds zero stock.
                updateStmt = " UPDATE kwjbxx SET sfwzzl='T',zsl=1,tpbh=? WHERE kwbh=? AND zsl=0";
                wmsdb.preparedUpdate(updateStmt, new Object[]{instruction.getCarrier(), 入库库位}, false);
            }else if(Instruction.FULL_IN.equals(status) && instruction.getTo() != null){
                //修改入库库位的占用状态
                String 入库库位=instruction.getTo().getKwbh();
                // Only an empty location with no pallet count and xnkw 0 or 3 is marked occupied.
                updateStmt = " UPDATE kwjbxx SET sfwzzl='T',tpbh=NULL,托盘个数=1 WHERE kwbh=? AND zsl=0 AND 托盘个数=0 AND xnkw IN(0,3)";
                wmsdb.preparedUpdate(updateStmt, 入库库位, false);
            }
        }
        // Always returns null.
        return null;
    }


    /**
     * 添加其它改变库存指令
     *
     * @param type 1-添加
     * @param qtzls 指令列表
     * @return 最后生成的指令编号
     */
    private Integer maintainQtzl(int type, List qtzls) {
        Integer zlbh = null;
        if (type == 1) {
            String insertStmt = DB.prepareInsertStmt("qtzl",
                    new String[]{"zlbh", "lx", "tplx", "ckdm", "kwbh", "tpbh", "sl", "ykcs", "czr"});
            int n = qtzls.size();
            List sqls = new ArrayList(n);
            List values = new ArrayList(n);
            try {
                // The list is walked backwards, so the last element gets the lowest number. If
                // nextInstNo returns 105 for n=5, the base is 100, element 4 gets 101 and element
                // 0 gets 105, which is returned.
                for (int i = n - 1; i >= 0; --i) {
                    Qtzl qtzl = (Qtzl) qtzls.get(i);


                    String tpbh = qtzl.tpbh;
                    if (ServerUtil.isNull(tpbh)) {
                        throw new RuntimeException(String.format("托盘编号不能为空"));
                    } else {
                        //检查托盘未完结指令
                        Object zlbh2 = wmsdb.getSingleField("SELECT zlbh FROM V_NOFINISHTP WHERE tpbh=?", tpbh);
                        // DB.EMPTY means the pallet has no unfinished instruction.
                        if (zlbh2 == DB.EMPTY) {
                            //检查托盘是否已经在库中
                            if (qtzl.lx.equals("1") && wmsdb.hasAnyData("select 2 from kwjbxx where tpbh=? ", tpbh)) {
                                String kwbh = (String) wmsdb.getSingleField("select kwbh from kwjbxx where tpbh=? ", tpbh);
                                throw new RuntimeException(String.format("托盘 %s 已存在库存中,库位: %s", tpbh, kwbh));
                            }
                        } else {
                            throw new RuntimeException(String.format("托盘 %s 已有任务 %s", tpbh, zlbh2));
                        }
                    }

                    //校验库位
                    if ((qtzl.kwbh != DB.EMPTY || qtzl.kwbh != DB.NULL) &&
                            wmsdb.hasAnyData("select 2 from kwjbxx where kwbh=? and suolx=1 ", qtzl.kwbh)) {
                        String kwbh = (String) wmsdb.getSingleField("select kwbh from kwjbxx where kwbh=? ", qtzl.kwbh);
                        throw new RuntimeException(String.format("库位 %s 已使用", qtzl.kwbh));
                    }

                    if (zlbh == null) {
                        // 获取指令编号
                        zlbh = new Integer(ServerUtil.nextInstNo(wmsdb, n).intValue() - n);
                        if (logWriter.isInfoLevel()) {
                            logWriter.info(Thread.currentThread() + "生成空托盘出入库指令，指令编号 " + zlbh);
                        }
                    }
                    String rkkw = null;
                    if (qtzl.lx.equals("1")) {
                        // With lx "1" an empty kwbh leaves the location null; other types keep
                        // kwbh as given.
                        if (qtzl.tpbh == null || qtzl.kwbh.length() != 0) {
                            rkkw = qtzl.kwbh;
                        }
                    } else {
                        rkkw = qtzl.kwbh;
                    }

                    zlbh = new Integer(zlbh.intValue() + 1);
                    Object[] fieldsValue = new Object[]{zlbh, qtzl.lx, qtzl.tplx, qtzl.ckdm, rkkw,
                            qtzl.tpbh, qtzl.sl, qtzl.ykcs, qtzl.czr};
                    values.add(fieldsValue);
                    sqls.add(insertStmt);
                }
                // All inserts go in one call only after every element has passed its checks, so a
                // failed check writes no row.
                wmsdb.preparedUpdate(sqls, values, false);
            } catch (RuntimeException e) {
                // The numbers reserved from nextInstNo are handed back only if reservation
                // happened; the exception is then rethrown unchanged.
                if (zlbh != null) {
                    ServerUtil.rollbackInstNo(wmsdb,n,zlbh);
                }
                throw e;
            }
        }
        return zlbh;
    }

    void debug(String msg) {
        System.out.println(msg);
    }

    //cpkcxx 删除与传入 jlh 匹配且 sl=0(库存量为0) 的产品库存信息。
    private void deleteKcxx(Object jlh) {
        wmsdb.preparedUpdate(DB.prepareDeleteStmt("cpkcxx", "jlh") +
                " AND sl=0", jlh, true);
    }

    public static int hdh = 1;

    /**
     * Keeps hdh within lanes 1 to 3; 0 or anything above 3 restarts at 1.
     */
    private static void checkHdh(){
        if(hdh == 0){
            hdh = 1;
        }else if(hdh > 3){
            hdh = 1;
        }
    }

    public static String getRkkw(String tpbh, Integer height, String device) {
        String rkkw = "";
        System.out.println("hdh:"+hdh);
        Map<String, String> rkkwxx = null;
        rkkwxx = wmsdb.getSingleRow(sql获取指定托盘号的组盘记录,new Object[] { tpbh });
        if(rkkwxx == DB.EMPTY){
            System.out.println(tpbh+":未查询到指令");
        }
        // An existing kw on the assembly record is used as is, with no search.
        if(rkkwxx.get("kw").length() > 0){
           rkkw = rkkwxx.get("kw");
        }else{
            String startTpbh = "";
            if(tpbh.length() > 0){
                startTpbh = tpbh.trim().substring(0,1).toUpperCase();
            }
            // Only pallet numbers starting with T (case-insensitive) are searched; any other
            // pallet gets an empty string.
            if("T".equals(startTpbh)){
                //先搜索外侧空库位
                if(rkkwxx.get("kw").length() == 0){
                    System.out.println("开始搜索外侧库位");
                    // The outer search tries up to three lanes, advancing hdh after each attempt
                    // so the next call starts on the following lane. With hdh=3, lane 3 is tried,
                    // hdh becomes 4 and checkHdh resets it to 1.
                    for(int i = 0; i < 3;i++){
                        System.out.println("初始hdh:"+hdh);
                        checkHdh();
                        //外侧库位
                        rkkwxx = wmsdb.getSingleRow("SELECT kwbh FROM ( \r\n" +
                                " select a.kwbh,ROWNUM from kwjbxx a where a.hdh=?\r\n" +
                                "and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and  a.HDH IN(1,2,3 ) AND a.ckmc='LTCK'\r\n"
                                + "and a.HDH IN (select  m.HDH FROM wxzd_sbztxx m WHERE SBZT =2 AND sbid like '%DDJ%') " +
                                "   and a.lie >1 and a.nckw is null ORDER BY a.ceng " +
                                " ) WHERE ROWNUM=1", new Object[]{hdh});
                        System.out.println("分配hdh:"+hdh);
                        hdh++;
                        System.out.println("结束hdh:"+hdh);
                        if(rkkwxx != null){
                            break;
                        }
                    }
                }
                //当外侧搜索不到库位时，搜索内侧空库位
                if(rkkwxx.get("kwbh").length() == 0){
                    System.out.println("开始搜索内侧库位");
                    // Six attempts cover each of the three lanes twice; unlike the outer search,
                    // nckw is not filtered.
                    for(int i = 0; i < 6;i++){
                        checkHdh();
                        //内侧库位
                        rkkwxx = wmsdb.getSingleRow("SELECT kwbh FROM ( \r\n" +
                                " select a.kwbh,ROWNUM from kwjbxx a where a.hdh= ? \r\n" +
                                "and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and  a.HDH IN(1,2,3 ) AND a.ckmc='LTCK'\r\n"
                                + "and a.HDH IN (select  m.HDH FROM wxzd_sbztxx m WHERE SBZT =2 AND sbid like '%DDJ%') " +
                                "   and a.lie >1  ORDER BY a.ceng " +
                                " ) WHERE ROWNUM=1", new Object[]{hdh});
                        hdh++;
                        if(rkkwxx.get("kwbh") != null){
                            break;
                        }
                    }
                    if(rkkwxx.get("kwbh") == null){
                        //无库位
                        throw new RuntimeException("未分配存放托盘 " + tpbh+ " 的可入空库位");
                    }
                }
                // Brings hdh back into 1..3 after the loop's last increment.
                checkHdh();
                rkkw = rkkwxx.get("kwbh");
            }
        }

        System.out.println("分配rkkw:"+rkkw);
        return rkkw;
    }

    /**
     * ORDER BY zlh DESC puts the newest instruction for the pallet first.
     */
    static String sql获取指定托盘号的组盘记录 =
            "SELECT zlh,kw,storeTable,statusField,rkwz,rksl,zlzt,zt,ck\n" +
                    "FROM v_zyzl WHERE tph=? ORDER BY zlh DESC";
}
