/*
 * Server-side warehouse operations that all run through one shared static DB handle. The main path
 * starts when a box arrives at a lane. The code records the barcode on that lane's line and checks
 * a sys_config switch. It then either stacks a whole waiting group into cprkzl rows and sends one
 * instruction through InstructionFacade, or only marks the box's ACC_TO_WMS_CODE row as status
 * '3'. The other methods set or clear the stacking flag on receipt details, issue the next pallet
 * barcode from a tpdy template, and build transfer instructions. They also validate and write
 * pallets rows through the generic insertRow/updateRow helpers, edit one cpkcxx column with a
 * before/after log, and unlock a storage location.
 */
package com.ralvolor.wms.stock.server;

import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CkczManager2 implements OperationInterface, MaintainType, SysConstant {

    /**
     * Shared by every instance and every method in the class; each query and update below goes
     * through this one handle.
     */
    private static DB wmsdb;

    /**
     * Takes a lane (tongd) and a scanned barcode and returns null on every path. It does its work
     * through side effects on StackLines_code, ACC_TO_WMS_CODE and cprkzl, and sometimes by
     * sending an instruction.
     */
    private Object 箱子到位确认Test(String tongd,String barcode) throws Exception {
        // Looks up the arriving box only while its row is at status '2' on this lane; its cpbh and
        // Batch drive every later branch.
        String seelect_acc_sql = "select cpbh,Batch,port,gwh  from ACC_TO_WMS_CODE where status=?  and bar_code=?  and port=?";
        // Counts status '7' rows on the lane that have a different cpbh from the arriving box, one
        // count per gwh/palno/port/cpbh. Ordering by the count, largest first, makes get(0) the
        // biggest waiting group.
        String select_group_by_gw_sql = "select palno,gwh,count(*)sl,port,cpbh  from  ACC_TO_WMS_CODE  where Status='7' and port=?   and  cpbh!=?  group  by  gwh,palno,port,cpbh  order  by sl desc";
        // For one gwh+palno group this gives one row per order/cpbh/Batch/banz. sl is the summed
        // Quant and zsl is the number of barcodes; the insert below uses zsl as the quantity.
        String select_acc_gwh_sql = " select palno,cpbh,Batch,rkkw,生产订单号,sum(Quant) sl,gwh,count(*) zsl,banz   from  ACC_TO_WMS_CODE where status='7'  and port=? and  gwh=? and palno=?  group by  生产订单号,cpbh,Batch,banz,palno,rkkw,gwh ";
        String select_rkd_sql = "select b.ysdh,b.mxbh,b.jzl,b.fjldw from   cprkd a  left join  cprkdmx b on   a.ysdh=b.ysdh  where  a.djbh=? and  b.cpbh=?  and zt=0";
        // Rows come back one per barcode, each with its own Quant, for status '7' boxes on the
        // lane with the same cpbh as the arriving box.
        String select_acc_gwh_xt_sql = " select palno,cpbh,Batch,rkkw,生产订单号,Quant sl,bar_code,gwh,banz   from  ACC_TO_WMS_CODE where status='7'  and port=? and  cpbh=?";//寻同 未匹配成功到位 根据巷道 以及 待下发 寻物料号同的进行下发
        String update_lines_acc_sql = "update StackLines_code  set code=? ,scsj=getdate() where Linid=?";
        // jlh is computed inside the insert as the current maximum plus one. For example, a
        // maximum of 41 gives 42, and an empty table gives 1 through ISNULL(…, 0).
        String sqlInsertZl = "INSERT INTO cprkzl(jlh,mxbh,ckmc,ykcs,sl,zt,tpbh,zlbh,pzbh,czr,lpxx,zlzt,cpbh,bzl,fjldw,kwbh,banz)\n" +
                "SELECT jlh,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?\n" +
                "FROM (SELECT ISNULL(MAX(jlh), 0)+1 jlh FROM cprkzl)z";
        String update_acc_3_sql = "update ACC_TO_WMS_CODE  set  status='3'  where  bar_code=?";
        List sqls = new ArrayList();
        List values = new ArrayList();
        // Runs before the config check, so the barcode is written to the lane's line even when the
        // switch is not "0".
        wmsdb.preparedUpdate(update_lines_acc_sql, new Object[]{barcode,tongd}, false);
        Object wcs_ctr = wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","wms_wcs_ktpcrk");
        // Only the exact string "0" enters the matching logic; any other value falls straight
        // through to return null.
        if (wcs_ctr.equals("0")) {//与WCS交互
            //根据巷道条码区分是什么物料 再根据物料确认生成组盘 到位确认后生成下发指令下发给WCS系统
            Map MaterialData = wmsdb.getSingleRow(seelect_acc_sql, new Object[]{"2", barcode, tongd});
            if (MaterialData != null) {
                List<Map<String, String>> MaterialGroupdata = wmsdb.getMappedRowsData(select_group_by_gw_sql, new Object[]{tongd, MaterialData.get("cpbh")});
                // Six or more distinct waiting groups trigger stacking of the largest one. For
                // example, 6 groups stack get(0), while 5 groups take the same-material branch
                // below.
                if (MaterialGroupdata.size() >= 6) {
                    Map<String, String> data = MaterialGroupdata.get(0);
                    List<Map<String, String>> MaterialAccdata = wmsdb.getMappedRowsData(select_acc_gwh_sql, new Object[]{data.get("port"), data.get("gwh"), data.get("palno")});
                    if(MaterialAccdata.size()>0) {
                        for (int i = 0; i < MaterialAccdata.size(); i++) {
                            // A fresh instruction number is drawn for each row of the group, so
                            // rows inserted in this loop carry different zlbh values.
                            Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
                            Map<String, String> accdata = MaterialAccdata.get(i);
                            Map sdata = wmsdb.getSingleRow(select_rkd_sql, new Object[]{accdata.get("生产订单号"), accdata.get("cpbh")});//入库单做赋值
                            // Rows whose order has no open (zt=0) receipt detail for that cpbh are
                            // skipped, so the batch can end up empty.
                            if (sdata != null) {
                                wmsdb.getSingleField("select jzl from cpxx where  cpbh=?", MaterialData.get("cpbh"));
                                // zsl is the barcode count of the group. For example, 12 boxes
                                // give rksl 12.0, whatever their individual Quant values are.
                                double rksl = Double.parseDouble(accdata.get("zsl").toString());
                                sqls.add(sqlInsertZl);//组盘临时表
                                // Values follow the 16 placeholders in order. palno becomes tpbh,
                                // ysdh becomes pzbh, Batch becomes lpxx, the receipt's jzl becomes
                                // bzl, and kwbh stays null.
                                values.add(new Object[]{sdata.get("mxbh"), "LTCK", 0, rksl, 0, accdata.get("palno"),zlbh, sdata.get("ysdh"), "机械手码垛", accdata.get("Batch"), "2", accdata.get("cpbh"),sdata.get("jzl"),sdata.get("fjldw"), null, accdata.get("banz")});
                            }
                        }
                        if (sqls.size() > 0) {
                            // All queued inserts run in one preparedUpdate call; an instruction is
                            // looked up only when that call returns true.
                            if (wmsdb.preparedUpdate(sqls, values, false)) {
                                // The task is fetched by the chosen group's gwh and palno; a null
                                // result means nothing is sent to WCS.
                                Instruction inst = 获取指定托盘号的组盘任务(data.get("gwh"), data.get("palno"), 0, 0, null, 0);
                                if (inst != null) {
                                    //给WCS监控下发指令
                                    InstructionFacade instFasade = new InstructionFacade();
                                    // The facade is told the instruction belongs to cprkzl with
                                    // ckdm LTCK before it is handed to 下发指令给监控系统.
                                    instFasade.setTable("cprkzl");
                                    instFasade.setCkdm("LTCK");
                                    instFasade.setInst(inst);
                                    下发指令给监控系统(instFasade).intValue();
                                }
                            }
                        }
                    }
                } else {
                    //后续箱子寻同
                    List<Map<String, String>> MaterialXtdata = wmsdb.getMappedRowsData(select_acc_gwh_xt_sql, new Object[]{tongd, MaterialData.get("cpbh")});
                    // Fewer than six groups: the code looks for waiting boxes of the same cpbh on
                    // the lane instead.
                    if (MaterialXtdata.size() > 0) {
                        Map<String, String> xtdata = MaterialXtdata.get(0);
                        // The query already filtered on this cpbh, so in practice the Batch
                        // comparison decides. Same batch means the box is only marked; a different
                        // batch stacks all same-cpbh rows.
                        if (MaterialData.get("cpbh").equals(xtdata.get("cpbh")) && MaterialData.get("Batch").equals(xtdata.get("Batch"))) {//寻同 类型相同
                            // A non-null StackRule on the material is the only condition for
                            // moving the barcode to status '3'. With no rule, sqls stays empty and
                            // nothing is written.
                            Object xl = wmsdb.getSingleField("select StackRule  from  cpxx where cpbh=?", MaterialData.get("cpbh"));//根据物料号查询 是否设置了码垛规则
                            wmsdb.getSingleField("select jzl from cpxx where  cpbh=?", MaterialData.get("cpbh"));
                            if (xl != null) {//更新 ACC表的条码信息都到立库出口进行托盘信息赋值
                                sqls.add(update_acc_3_sql);
                                values.add(new Object[]{barcode});
                            }
                            if (sqls.size() > 0) {
                                wmsdb.preparedUpdate(sqls, values, false);
                            }
                        } else {//寻同未寻到
                            // Unlike the loop above, one instruction number is drawn here and
                            // shared by every row inserted in this branch.
                            Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
                            Map<String, String> accdata = MaterialXtdata.get(0);
                            Map sdata = wmsdb.getSingleRow(select_rkd_sql, new Object[]{accdata.get("生产订单号"), accdata.get("cpbh")});
                            wmsdb.getSingleField("select jzl from cpxx where  cpbh=?", accdata.get("cpbh"));
                            // Without an open receipt for the first row's order and cpbh, no rows
                            // are queued and the update and instruction steps are skipped.
                            if (sdata != null) {
                                for (int i = 0; i < MaterialXtdata.size(); i++) {
                                    Map<String, String> scaccdata = MaterialXtdata.get(i);
                                    // Here sl is a single barcode's Quant, not a count, because
                                    // this query does not group.
                                    double rksl = Double.parseDouble(scaccdata.get("sl").toString());
                                    sqls.add(sqlInsertZl);//组盘临时表
                                    values.add(new Object[]{sdata.get("mxbh"), "LTCK", 0, rksl, 0, scaccdata.get("palno"),zlbh, sdata.get("ysdh"), "机械手码垛", scaccdata.get("Batch"), "2", scaccdata.get("cpbh"),sdata.get("jzl"),sdata.get("fjldw"), null, scaccdata.get("banz")});
                                }
                            }
                            if (sqls.size() > 0) {
                                if (wmsdb.preparedUpdate(sqls, values, false)) {
                                    // The task is looked up by the first row's gwh and palno, even
                                    // though all queued rows are inserted.
                                    Instruction inst = 获取指定托盘号的组盘任务(accdata.get("gwh"), accdata.get("palno"), 0, 0, null, 0);
                                    if (inst != null) {
                                        //给WCS监控下发指令
                                        InstructionFacade instFasade = new InstructionFacade();
                                        instFasade.setTable("cprkzl");
                                        instFasade.setCkdm("LTCK");
                                        instFasade.setInst(inst);
                                        下发指令给监控系统(instFasade).intValue();
                                    }
                                }
                            }
                        }
                    } else {
                        //没有寻到 更新ACC
                        Object xl = wmsdb.getSingleField("select StackRule  from  cpxx where cpbh=?", MaterialData.get("cpbh"));//根据物料号查询 是否设置了码垛规则
                        // No same-cpbh boxes are waiting, so the arriving box is only moved to
                        // status '3', and only when its material has a StackRule.
                        if (xl != null) {//更新 ACC表的条码信息都到立库出口进行托盘信息赋值
                            sqls.add(update_acc_3_sql);
                            values.add(new Object[]{barcode});
                        }
                        if (sqls.size() > 0) {//执行更新细码垛状态
                            wmsdb.preparedUpdate(sqls, values, false);
                        }
                    }
                }
            }
        }
        return null;
    }


    private void 匹配箱型(String aa){
        // Sets StackRule from any rule whose RuleName ends the product name, for example cpmc
        // "ABC-X1" with RuleName "X1", skipping products whose jzl is "0" or "1".
        wmsdb.preparedUpdate("UPDATE cpxx   SET   StackRule=StackRules.RuleID    FROM cpxx,StackRules    WHERE cpxx.cpmc  LIKE '%'+StackRules.RuleName  and  cpxx.jzl not in(?,?)",
                new Object[]{"0","1"},false);
    }

    /**
     * 单据明细编号取消码垛标识
     */
    private void 单据码垛设定解除(String mxbh) {
        wmsdb.preparedUpdate("update cprkdmx set sfmd=0 where mxbh=?", mxbh, false);
    }

    /**
     * 单据明细编号设定码垛标识
     */
    private void 单据码垛设定(String mxbh) {
        // Only one detail may be flagged at a time: any detail with sfmd=1 on a receipt still at
        // zt=0 blocks flagging another.
        boolean isHas = wmsdb.hasAnyData("select 2 from cprkdmx a  left join cprkd b on a.ysdh=b.ysdh  where  b.zt=0  and a.sfmd=?",1);
        if (isHas) {
            throw new IllegalStateException(String.format("当前还有未完成的码垛任务!"));
        }
        // The detail qualifies only if its product has both mpgz and mpjzl set and the detail is
        // not already flagged.
        Object mdxx = wmsdb.getSingleField("select 2 from cprkdmx a  left join cpxx b on a.cpbh=b.cpbh  where  mpgz is not null  and mpjzl  is not null  and a.sfmd=0  and mxbh=?",mxbh);
        if(ServerUtil.isNull(mdxx.toString())){
            throw new IllegalStateException(String.format("当前物料未设置码垛信息！请在物料档案中设置！"));
        }
        // Runs only after both checks pass, so a rejected call leaves sfmd untouched.
        wmsdb.preparedUpdate("update cprkdmx set sfmd=1 where mxbh=?", mxbh, false);
    }

    //托盘条码打印
    private Object 托盘条码生成(String id) {
        // xh keeps the first two characters and adds one to the last six digits, zero-padded back
        // to six. For example, "AB000123" becomes "AB000124", and "AB999999" becomes 1000000,
        // whose right six digits are "000000".
        String sql = "select id,tpbh,LEFT(tpbh,2)+RIGHT('000000'+CAST(RIGHT(tpbh,6)+1 AS nvarchar(50)),6 ) xh from  tpdy    where  id=? ";
        // The same expression is written back as the new tpbh, so the template always holds the
        // last number handed out.
        String sql2 = "  update tpdy  set tpbh=(select LEFT(tpbh,2)+RIGHT('000000'+CAST(RIGHT(tpbh,6)+1 AS nvarchar(50)),6 ) xh from  tpdy    where  id=? )  where  id=?";
        String sql3="insert into tpdyjl(tpbh,dyrq)values(?,?)";
        Map<String,String> 条码模板信息;
        // The read and this update run under one lock, so the stored tpbh matches the returned xh.
        synchronized (CkczManager2.class) {
            条码模板信息=wmsdb.getSingleRow(sql,new Object[]{id});
            wmsdb.preparedUpdate(sql2,new Object[]{id,id},false);
        }

        Map<String,String> tms=new HashMap<String,String>();

        // The caller receives the incremented number, which matches the value now stored in tpdy.
        tms.put("tpbh",条码模板信息.get("xh"));

        // The print record is written after the lock is released and is stamped with the current
        // server time.
        wmsdb.preparedUpdate(sql3,new Object[]{条码模板信息.get("xh"),new Date()},false);

        return tms;
    }

    /**
     * Builds a 转库 instruction from the start device to the target device carrying the given
     * pallet, with a new instruction number. It sends the instruction with table cpzyzl and ckdm
     * LTCK and returns it whatever the send result is.
     */
    Instruction 下发转移任务给WCS(String 起始设备ID, String 目标设备ID, String 托盘号) throws Exception {
        Map aa = wmsdb.getSingleRow("select *  from  cpxx  where  cpbh=?", "666666666666");
        System.out.println(aa == DB.EMPTY);
        System.out.println(aa == null);
        wmsdb.getSingleField("select StackRule  from  cpxx where cpbh=?", "666666666666");
        System.out.println(aa == DB.EMPTY);
        System.out.println(aa == null);
        System.out.println(aa.size());
        System.out.println(aa.isEmpty());
        StockCell from = new StockCell(起始设备ID);
        StockCell to = new StockCell(目标设备ID);
        Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
        Instruction inst = new Instruction(zlbh.intValue());
        inst.setType("转库");
        inst.setFrom(from);
        inst.setProducer("一楼出入库口左");
        inst.setTo(to);
        inst.setCarrier(托盘号);
        // Footprint names the zt column and the cpzyzl table as given; the facade's table is set
        // to the same cpzyzl.
        inst.setFootprint(new String[]{"zt", "cpzyzl"});
        //给WCS监控下发指令
        InstructionFacade instFasade = new InstructionFacade();
        instFasade.setTable("cpzyzl");
        instFasade.setCkdm("LTCK");
        instFasade.setInst(inst);
        System.out.println(inst.getProducer());
        System.out.println(inst.getPriority());
        下发指令给监控系统(instFasade);
        return inst;
    }


    /**
     * 打印托盘信息变更
     */
    private void 托盘号打印信息变更(Map Prlist) {
        // Only dysl is written, keyed by the map's id; other entries in the map are ignored.
        wmsdb.preparedUpdate("update tpdy  set dysl=? where id=?", new Object[]{Prlist.get("dysl"),Prlist.get("id")}, false);
    }


    /**
     * 根据物料号更新码垛巷道规则表
     * @param cpbh  物料号
     * @param tongdao 巷道
     */
    private void 更新码垛规则(String cpbh,String tongdao) {
        // Overwrites the lane for every cpxx row with that cpbh; when no row matches, nothing
        // changes.
        wmsdb.preparedUpdate("update cpxx set tongdao=? where cpbh=?", new Object[]{tongdao,cpbh}, false);
    }

    /**
     * 维护托盘信息表
     */
    @SuppressWarnings("unchecked")
    private void 维护托盘信息表(int type, Map d) {
        String primaryKey = "tpbh";
        String table = "pallets";
        // Type 1 inserts, type 2 validates then updates, and type 3 deletes by tpbh. Types 1 and
        // 3, and any other value, reach the log call at the end, and any other value changes no
        // data.
        switch (type) {
            case 1:
                insertRow(table, d);
                break;

            case 2:
                String tpzt = (String) d.get("tpzt");
                if (tpzt != null) {
                    String tpbh = (String) d.get(primaryKey);
                    // Status E requires that no stock row with sl>0 still references the pallet.
                    if (tpzt.equals("E")) {// 是否为空托盘
                        String sql = "SELECT 2 FROM cpkcxx WHERE tpbh=? AND sl>0";
                        if (wmsdb.hasAnyData(sql, tpbh)) {
                            throw new IllegalStateException("托盘" + tpbh + "还有库存记录");
                        }
                    } else if (tpzt.equals("B")) {
                        String sql = "SELECT 2 FROM qtzl WHERE tpbh=? AND zt<>2";
                        if (wmsdb.hasAnyData(sql, tpbh)) {
                            throw new IllegalStateException("托盘" + tpbh
                                    + "尚有未完成的空托盘出入库任务");
                        }
                    }
                }
                // A new ProcessID must agree with the bound cells' dczt and with the stocked
                // goods' zlzt. A lookup that yields DB.EMPTY or DB.NULL passes that check.
                String processID = (String) d.get("ProcessID");
                if (processID != null) {
                    String sql = "SELECT dczt FROM bound_cells WHERE tpbh=?";
                    String dczt = (String) wmsdb.getSingleField(sql,
                            d.get(primaryKey));
                    if (dczt != DB.EMPTY && dczt != DB.NULL
                            && !dczt.equals(processID)) {
                        throw new IllegalArgumentException(String.format(
                                "新工序 %s 和绑定电芯的工序 %s不同", processID, dczt));
                    }
                    sql = "SELECT zlzt FROM cpkcxx WHERE tpbh=? AND sl>0";
                    String zlzt = (String) wmsdb.getSingleField(sql,
                            d.get(primaryKey));
                    if (zlzt != DB.EMPTY && zlzt != DB.NULL && !zlzt.equals(processID)) {
                        throw new IllegalArgumentException(String.format(
                                "新状态 %s 和当前库存此托盘物料的状态 %s不同", processID, zlzt));
                    }
                }
                // An empty jrwz requires the pallet to have no stored location. A non-empty jrwz
                // must equal the stored kwbh; for example, jrwz "A-01" against kwbh "A-02" is
                // rejected.
                if (d.containsKey("jrwz")) {
                    String jrwz = (String) d.get("jrwz");
                    String sql = "SELECT kwbh FROM cpkcxx WHERE tpbh=?";
                    String kwbh = (String) wmsdb.getSingleField(sql,
                            d.get(primaryKey));
                    if (ServerUtil.isNull(jrwz)) {
                        if (!ServerUtil.isNull(kwbh)) {
                            throw new IllegalArgumentException(String.format(
                                    "当前库存记录此托盘存放在库位 %s上", kwbh));
                        }
                    } else {
                        if (ServerUtil.isNull(kwbh)) {
                            throw new IllegalArgumentException(String.format(
                                    "当前库存并没有此托盘的库存记录"));
                        }
                        if (!jrwz.equals(kwbh)) {
                            throw new IllegalArgumentException(String.format(
                                    "当前库存记录此托盘存放在库位 %s上，而不是 %s", kwbh, jrwz));
                        }
                    }
                }
                // With keysValue null, updateRow takes the key value from d's tpbh entry and
                // leaves tpbh out of the SET list.
                updateRow(table, primaryKey, null, d);
                // Returns early because updateRow writes its own log entry, so the log call below
                // is not repeated for type 2.
                return;// 已记录

            case 3:
                String sql = DB.prepareDeleteStmt(table, primaryKey);
                wmsdb.preparedUpdate(sql, d.get(primaryKey), false);
        }
        ServerUtil.log(wmsdb, table, type, primaryKey, d);
    }

    /**
     * 插入一条新记录
     */
    public void insertRow(String table, Map fieldsValue) {
        // Names and values are gathered in one pass over the map, so position i in the array pairs
        // with position i in values.
        String[] updatedFields = new String[fieldsValue.size()];
        List values = new ArrayList(updatedFields.length + 1);

        Iterator fields = fieldsValue.entrySet().iterator();
        int i = 0;
        while (fields.hasNext()) {
            Map.Entry field = (Map.Entry) fields.next();
            updatedFields[i++] = (String) field.getKey();
            values.add(field.getValue());
        }
        String sql = DB.prepareInsertStmt(table, updatedFields);
        wmsdb.preparedUpdate(sql, values.toArray(), true);
    }

    /**
     * 按主键更新指定字段 <br>
     * keysValue 可以是单个值或 Object[] (多个值), 为 null 时从字段值中取键值
     */
    public void updateRow(String table, Object keys, Object keysValue,
                          Map updatedFieldsAndValue) {
        // Bind values are built as the SET values followed by the key values in key order. For
        // example, keys "tpbh" with map {tpbh:P1, tpzt:E} gives SET tpzt and values [E, P1].
        List updatedFields = new ArrayList(
                updatedFieldsAndValue.size() + 1);
        List values = new ArrayList(updatedFields.size() + 1);

        Object keysValueArray[] = null;
        List keysFields = null;
        int i = 0;
        // Keys are read from the map only when no explicit value is given, and only for a String
        // or String[] keys argument; any other type leaves keysValueArray null.
        if (keysValue == null) {
            keysFields = new ArrayList(1);// 一般都是一个键
            if (keys instanceof String) {
                String fieldName = (String) keys;
                keysValueArray = new Object[] { updatedFieldsAndValue
                        .get(fieldName) };
                keysFields.add(fieldName);
            } else if (keys instanceof String[]) {
                String keysArray[] = (String[]) keys;
                keysValueArray = new Object[keysArray.length];
                for (i = 0; i < keysArray.length; i++) {
                    String fieldName = keysArray[i];
                    keysFields.add(fieldName);
                    keysValueArray[i] = updatedFieldsAndValue.get(fieldName);
                }
            }
        } else {
            // An explicit value may be one object or an Object[] for composite keys; either way it
            // becomes an array appended after the SET values.
            if (keysValue instanceof Object[]) {
                keysValueArray = (Object[]) keysValue;
            } else {
                keysValueArray = new Object[] { keysValue };
            }
        }
        Iterator fields = updatedFieldsAndValue.entrySet().iterator();
        while (fields.hasNext()) {
            Map.Entry field = (Map.Entry) fields.next();
            String fieldName = (String) field.getKey();
            // Key fields are dropped from SET only when they came from the map; with an explicit
            // keysValue, a key present in the map is also updated.
            if (keysFields != null) {
                if (keysFields.indexOf(fieldName) >= 0) {
                    continue;
                }
            }
            updatedFields.add(fieldName);
            values.add(field.getValue());
        }
        if (keysValueArray != null) {
            for (i = 0; i < keysValueArray.length; i++) {
                values.add(keysValueArray[i]);
            }
        }
        String sql = DB.prepareUpdateStmt(table, (String[]) updatedFields
                .toArray(new String[updatedFields.size()]), keys);
        wmsdb.preparedUpdate(sql, values.toArray(), true);
        ServerUtil.log(wmsdb, table, "修改指定表上字段的值", Arrays
                        .asList(keysValueArray).toString(),
                updatedFieldsAndValue.toString());
    }

    private void 修改库存记录字段(String tpbh, String kwbh, Object 新值,
                             String field) {
        // 字段名直接拼入SQL, 只允许字母、数字和下划线
        if (field == null || !field.matches("[\\p{L}\\p{N}_]+")) {
            throw new IllegalArgumentException("invalid field: " + field);
        }
        // The column is read before and after the update so the log records both values. The
        // pattern check lets letters, digits and underscores through, so "sdsj" is accepted and "a
        // b" is not.
        String sql = "SELECT " + field + " FROM cpkcxx WHERE kwbh=? AND tpbh=?";
        String timeBefore = (String) wmsdb
                .getSingleField(sql, new Object[]{kwbh, tpbh});
        sql = "UPDATE cpkcxx SET " + field + "=? WHERE kwbh=? AND tpbh=?";
        wmsdb.preparedUpdate(sql, new Object[]{新值, kwbh, tpbh}, true);
        sql = "SELECT " + field + " FROM cpkcxx WHERE kwbh=? AND tpbh=?";
        String timeAfter = (String) wmsdb
                .getSingleField(sql, new Object[]{kwbh, tpbh});
        ServerUtil.log(wmsdb, "cpkcxx", "修改" + field, kwbh, tpbh + " 新值 "
                + timeAfter + " 之前值 " + timeBefore);
    }

    /**
     * 解锁指定库位
     */
    private void unlockInventory(String tpbh, String kwbh) {
        // Only a location currently at zdcksd '1' is changed, and its sdsj is cleared too; an
        // already-unlocked location changes nothing, but the unlock is still logged.
        String sql = "UPDATE kwjbxx SET zdcksd='0',sdsj=null WHERE kwbh=? AND zdcksd='1'";
        wmsdb.preparedUpdate(sql, kwbh, true);
        ServerUtil.log(wmsdb, "kwjbxx", "库位出库解锁", kwbh, tpbh);
    }

}
