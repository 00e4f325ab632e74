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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CkczManager implements OperationInterface,MaintainType,SysConstant {

    private static DB wmsdb;//WMS数据库


    private  Object 箱子到位确认Test(String tongd,String barcode) throws Exception{
        String seelect_acc_sql="select cpbh,Batch,port,gwh  from ACC_TO_WMS_CODE where status=?  and bar_code=?  and port=?";
        String select_group_by_gw_sql="select palno,gwh,count(*)sl,port,cpbh  from  ACC_TO_WMS_CODE  where Status='7' and port=?   and  cpbh!=?  group  by  gwh,palno,port,cpbh  order  by sl desc";
        String select_acc_gwh_sql=" select palno,cpbh,Batch,rkkw,生产订单号,Quant sl,gwh,count(*) zsl,banz   from  ACC_TO_WMS_CODE where status='7'  and port=? and  gwh=? and palno=?  group by  生产订单号,cpbh,Batch,banz,palno,rkkw,gwh ";

        String select_rkd_sql="select b.ysdh,b.mxbh,b.jzl,b.fjldw from   cprkd a  left join  cprkdmx b on   a.ysdh=b.ysdh  where  a.djbh=? and  b.cpbh=?  and zt=0";
        String select_acc_gwh_xt_sql=" select palno,cpbh,Batch,rkkw,生产订单号,Quant sl,bar_code,gwh   from  ACC_TO_WMS_CODE where status='7'  and port=? and  cpbh=?";
        String update_lines_acc_sql="update StackLines_code  set code=? ,scsj=getdate() where Linid=?";

        // jlh is computed inside the insert as MAX(jlh)+1, so no key is fetched beforehand. On an
        // empty table ISNULL makes the first value 1, and if the current maximum is 41 the row
        // gets 42.
        String sqlInsertZl = "INSERT INTO cprkzl(jlh,mxbh,ckmc,ykcs,sl,zt,tpbh,zlbh,pzbh,czr,lpxx,zlzt,cpbh,bzl,fjldw,kwbh,banz)\n" +
                "SELECT jlh,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?\n" +
                "FROM (SELECT ISNULL(MAX(jlh), 0)+1 jlh FROM cprkzl)z";
        String update_acc_3_sql="update ACC_TO_WMS_CODE  set  status='3'  where  bar_code=?";
        List sqls =new ArrayList();
        List values =new ArrayList();
        // The scanned barcode is recorded on the line for this channel before any check, so it is
        // written even when no task is created.
        wmsdb.preparedUpdate(update_lines_acc_sql,new Object[]{barcode,tongd},false);
        // Stacking tasks are only built when config wms_wcs_ktpcrk is "0"; otherwise the method
        // only records the barcode and returns null.
        if(wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","wms_wcs_ktpcrk").equals("0")) {
            // Continues only when the barcode is in status 2 on this port.
            Map MaterialData = wmsdb.getSingleRow(seelect_acc_sql, new Object[]{"2",barcode, tongd});
            if (MaterialData != null ) {
                //随机码垛开始
                List<Map<String, String>> MaterialGroupdata =wmsdb.getMappedRowsData(select_group_by_gw_sql, new Object[]{tongd});
                // Six or more status-7 groups means a random-stack pallet is ready. The list is
                // sorted by count descending, so index 0 is the group with the most boxes.
                if (MaterialGroupdata.size() >= 6) {
                    Map<String,String> data=MaterialGroupdata.get(0);
                    List<Map<String, String>> MaterialAccdata = wmsdb.getMappedRowsData(select_acc_gwh_sql, new Object[]{data.get("port"), data.get("gwh"), data.get("palno")});
                    if (MaterialAccdata.size() > 0) {
                        for (int i = 0; i < MaterialAccdata.size(); i++) {
                            // A new task number is taken for every row of the group.
                            Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);//获组盘主编号
                            Map<String, String> accdata = MaterialAccdata.get(i);
                            Map sdata = wmsdb.getSingleRow(select_rkd_sql, new Object[]{accdata.get("生产订单号"), accdata.get("cpbh")});
                            if (sdata != null) {
                                //成功获取单体，单据
                                wmsdb.getSingleField("select jzl from cpxx where  cpbh=?",MaterialData.get("cpbh"));
                                // The quantity here is the box count of the group (zsl), not the
                                // per-row Quant used in the other branch.
                                double rksl =Double.parseDouble(accdata.get("zsl").toString());
                                sqls.add(sqlInsertZl);
                                values.add(new Object[]{sdata.get("mxbh"), "LTCK", 0, rksl,0, accdata.get("palno"), zlbh, sdata.get("ysdh"), "机械手码垛", accdata.get("Batch"), "2", accdata.get("cpbh"), sdata.get("jzl"), sdata.get("fjldw"),null});
                            }
                        }
                    }
                    if (sqls.size() > 0) {
                        // The instruction is looked up and dispatched only when the whole insert
                        // batch succeeds.
                        if (wmsdb.preparedUpdate(sqls, values, false)) {
                            Instruction inst = 获取指定托盘号的组盘任务(data.get("gwh"), data.get("palno"), 0, 0, null, 0);
                            if (inst != null) {
                                InstructionFacade instFasade = new InstructionFacade();
                                instFasade.setTable("cprkzl");
                                instFasade.setCkdm("LTCK");
                                instFasade.setInst(inst);
                                下发指令给监控系统(instFasade).intValue();
                            }
                        }
                    }
                } else {
                    List<Map<String, String>> MaterialXtdata = wmsdb.getMappedRowsData(select_acc_gwh_xt_sql, new Object[]{tongd, MaterialData.get("cpbh")});
                    if (MaterialXtdata.size() > 0) {
                        Map<String, String> xtdata = MaterialXtdata.get(0);
                        // When product and batch match the first status-7 row, the box only moves
                        // to status 3, and only if the product has a StackRule. Otherwise a task
                        // is built for the waiting rows.
                        if ((MaterialData.get("cpbh").equals(xtdata.get("cpbh"))) &&
                                (MaterialData.get("Batch").equals(xtdata.get("Batch")))) {
                            Object xl = wmsdb.getSingleField("select StackRule  from  cpxx where cpbh=?", MaterialData.get("cpbh"));
                            wmsdb.getSingleField("select jzl from cpxx where  cpbh=?",MaterialData.get("cpbh"));
                            if (xl != null) {
                                sqls.add(update_acc_3_sql);
                                values.add(new Object[]{barcode});
                            }
                            if (sqls.size() > 0) {
                                wmsdb.preparedUpdate(sqls, values, false);
                            }
                        } else {
                            Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);//获组盘主编号
                            Map<String, String> accdata = MaterialXtdata.get(0);
                            Map sdata = wmsdb.getSingleRow(select_rkd_sql, new Object[]{accdata.get("生产订单号"), accdata.get("cpbh")});
                            wmsdb.getSingleField("select jzl from cpxx where  cpbh=?",accdata.get("cpbh"));
                            if (sdata != null) {
                                for (int i = 0; i < MaterialXtdata.size(); i++) {
                                    Map<String, String> sdaccdata = MaterialXtdata.get(i);
                                    // Each row's own Quant becomes its quantity, and all rows
                                    // share the one task number taken above.
                                    double rksl =Double.parseDouble(sdaccdata.get("sl").toString());
                                    sqls.add(sqlInsertZl);
                                    values.add(new Object[]{sdata.get("mxbh"), "LTCK", 0, rksl,0, sdaccdata.get("palno"), zlbh, sdata.get("ysdh"), "机械手码垛", sdaccdata.get("Batch"), "2", sdaccdata.get("cpbh"), sdata.get("jzl"), sdata.get("fjldw"),null});
                                }
                            }
                            if (sqls.size() > 0) {
                                if (wmsdb.preparedUpdate(sqls, values, false)) {
                                    Instruction inst = 获取指定托盘号的组盘任务(accdata.get("gwh"), accdata.get("palno"), 0, 0, null, 0);
                                    if (inst != null) {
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
                        // With no status-7 rows on the port, the box is only marked status 3, and
                        // only if the product has a stack rule.
                        Object xl = wmsdb.getSingleField("select StackRule  from  cpxx where cpbh=?", MaterialData.get("cpbh"));
                        if (xl != null) {
                                sqls.add(update_acc_3_sql);
                                values.add(new Object[]{barcode});
                        }
                        if (sqls.size() > 0) {
                            wmsdb.preparedUpdate(sqls, values, false);
                        }

                    }
                }




            }
        }

        return null;
    }


    private void 匹配箱型(String aa){
        // The rule matches when the product name ends with RuleName, since there is no trailing
        // wildcard. Products with jzl 0 or 1 are skipped. When several rules match, SQL Server
        // does not define which one is kept.
        wmsdb.preparedUpdate("UPDATE cpxx   SET   StackRule=StackRules.RuleID    FROM cpxx,StackRules    WHERE cpxx.cpmc  LIKE '%'+StackRules.RuleName  and  cpxx.jzl not in(?,?)",new Object[]{"0","1"},false);
    }






    private void 单据码垛设定解除(String mxbh){
        wmsdb.preparedUpdate("update cprkdmx set sfmd=0 where mxbh=?",mxbh,false);
    }



    private void 单据码垛设定(String mxbh){
        // Only one detail line among open orders (zt=0) may be marked for stacking at a time.
        if (wmsdb.hasAnyData("select 2 from cprkdmx a  left join cprkd b on a.ysdh=b.ysdh  where  b.zt=0  and a.sfmd=?", 1)) {
            throw new IllegalStateException("当前还有未完成的码垛任务!");
        }
        // A row exists only when the product has mpgz and mpjzl set and the line is not already
        // marked.
        String mdxx=  wmsdb.getSingleField("select 2 from cprkdmx a  left join cpxx b on a.cpbh=b.cpbh  where  mpgz is not null  and mpjzl  is not null  and a.sfmd=0  and mxbh=?",mxbh).toString();
        if(ServerUtil.isNull(mdxx)){
            throw new IllegalStateException("当前物料未设置码垛信息！请在物料档案中设置！");
        }
        wmsdb.preparedUpdate("update cprkdmx set sfmd=1 where mxbh=?",mxbh,false);
    }


    private Object 托盘条码生成(String id) {
        // Keeps the first two characters and adds one to the last six digits, zero-padded back to
        // six. For example, AB000123 becomes AB000124, and AB999999 yields 1000000, whose right
        // six characters are 000000.
        String sql = "select id,tpbh,LEFT(tpbh,2)+RIGHT('000000'+CAST(RIGHT(tpbh,6)+1 AS nvarchar(50)),6 ) xh from  tpdy    where  id=? ";
        // Repeats the same expression as the select, so the stored tpbh equals the xh returned
        // when nothing changes the row in between.
        String sql2 = "  update tpdy  set tpbh=(select LEFT(tpbh,2)+RIGHT('000000'+CAST(RIGHT(tpbh,6)+1 AS nvarchar(50)),6 ) xh from  tpdy    where  id=? )  where  id=?";
        String sql3 = "insert into tpdyjl(tpbh,dyrq)values(?,?)";
        Map<String, String> 条码模板信息 = wmsdb.getSingleRow(sql, new Object[]{id});
        Map<String, String> tms = new HashMap<String, String>();
        tms.put("tpbh", 条码模板信息.get("xh"));
        // The next number is read before this update, so the returned value, the stored value and
        // the print record all agree.
        wmsdb.preparedUpdate(sql2, new Object[]{id, id}, false);
        wmsdb.preparedUpdate(sql3, new Object[]{条码模板信息.get("xh"), new Date()}, false);
        return tms;
        }

    Instruction 下发转移任务给WCS(String 起始设备ID,String 目标设备ID,String 托盘号) throws Exception {
        Map aa=wmsdb.getSingleRow("select *  from  cpxx  where  cpbh=?","666666666666");
        System.out.println(aa==DB.EMPTY);
        System.out.println(aa==null);
        wmsdb.getSingleField("select StackRule  from  cpxx where cpbh=?","666666666666");
        System.out.println(aa==DB.EMPTY);
        System.out.println(aa==null);
        System.out.println(aa.size());
        System.out.println(aa.isEmpty());

        StockCell from = new StockCell(起始设备ID);
        StockCell to = new StockCell(目标设备ID);
        Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);//获组盘主编号
        Instruction inst = new Instruction(zlbh);
        inst.setType("转库");
        inst.setFrom(from);

        inst.setProducer("一楼出入库口左");

        inst.setTo(to);
        inst.setCarrier(托盘号);
        inst.setFootprint(new String[]{"zt", "cpzyzl"});
        InstructionFacade instFasade = new InstructionFacade();
        instFasade.setTable("cpzyzl");
        instFasade.setCkdm("LTCK");
        instFasade.setInst(inst);
        System.out.println(inst.getProducer());
        System.out.println(inst.getPriority());
        下发指令给监控系统(instFasade);
        return inst;
    }

    private void 托盘号打印信息变更(Map Prlist){
        wmsdb.preparedUpdate("update tpdy  set dysl=? where id=?",new Object[]{Prlist.get("dysl"),Prlist.get("id")},false);
    }

    private void 更新码垛规则(String cpbh, String tongdao) {
        wmsdb.preparedUpdate("update cpxx set tongdao=? where cpbh=?", new Object[]{tongdao, cpbh}, false);
    }

    /**
     * Type 1 inserts, 2 updates after consistency checks, and 3 deletes. Type 2 returns early, so
     * only inserts, deletes and unknown types reach the log call.
     */
    private void 维护托盘信息表(int type, Map d) {
        String primaryKey = "tpbh";
        String table = "pallets";

        switch (type) {
            case 1 :
                insertRow(table, d);
                break;

            case 2 :
                String tpzt = (String) d.get("tpzt");
                if (tpzt != null) {
                    String tpbh = (String) d.get(primaryKey);
                    // A pallet may be set to E only with no stock quantity on it, and to B only
                    // with no unfinished empty-pallet task (zt<>2).
                    if (tpzt.equals("E")) {
                        String sql = "SELECT 2 FROM cpkcxx WHERE tpbh=? AND sl>0";
                        if (wmsdb.hasAnyData(sql, tpbh)) {
                            throw new IllegalStateException("托盘" + tpbh + "还有库存记录");
                        }
                    } else if (tpzt.equals("B")) {
                        String sql = "SELECT 2 FROM qtzl WHERE tpbh=? AND zt<>2";
                        if (wmsdb.hasAnyData(sql, tpbh)) {
                            throw new IllegalStateException("托盘" + tpbh + "尚有未完成的空托盘出入库任务");
                        }
                    }
                }

                String processID = (String) d.get("ProcessID");
                if (processID != null) {
                    String dczt, sql = "SELECT dczt FROM bound_cells WHERE tpbh=?";
                    dczt = (String) wmsdb.getSingleField(sql, d.get(primaryKey));
                    // DB.EMPTY and DB.NULL are sentinel objects compared by identity. A new
                    // ProcessID must equal the bound cells' process when one is recorded.
                    if (dczt != DB.EMPTY && dczt != DB.NULL && !dczt.equals(processID)) {
                        throw new IllegalArgumentException(String.format("新工序 %s 和绑定电芯的工序 %s不同", processID, dczt));
                    }

                    String zlzt;
                    sql = "SELECT zlzt FROM cpkcxx WHERE tpbh=? AND sl>0";
                    zlzt = (String) wmsdb.getSingleField(sql, d.get(primaryKey));
                    if (zlzt != DB.EMPTY && !zlzt.equals(processID)) {
                        throw new IllegalArgumentException(String.format("新状态 %s 和当前库存此托盘物料的状态 %s不同", processID, zlzt));
                        }
                }

                // Checked only when the key is present. An empty jrwz requires the pallet to have
                // no stock location, and a non-empty one must equal the stored kwbh.
                if (d.containsKey("jrwz")) {
                    String jrwz = (String) d.get("jrwz");

                    String sql = "SELECT kwbh FROM cpkcxx WHERE tpbh=?";
                    String kwbh = (String) wmsdb.getSingleField(sql, d.get(primaryKey));
                    if (ServerUtil.isNull(jrwz)) {
                        if (!ServerUtil.isNull(kwbh)) {
                            throw new IllegalArgumentException(String.format("当前库存记录此托盘存放在库位 %s上", kwbh));
                        }
                    } else {
                        if (ServerUtil.isNull(kwbh)) {
                            throw new IllegalArgumentException(String.format("当前库存并没有此托盘的库存记录"));
                        }
                        if (!jrwz.equals(kwbh)) {
                            throw new IllegalArgumentException(String.format("当前库存记录此托盘存放在库位 %s上，而不是 %s", kwbh, jrwz));
                        }
                    }
                }

                updateRow(table, primaryKey, null, d);
                return;

            case 3 :
                wmsdb.preparedUpdate(DB.prepareDeleteStmt(table, primaryKey), d.get(primaryKey), false);
                break;

            default :
                break;
        }

        ServerUtil.log(wmsdb, table, type, primaryKey, d);
    }

    public void insertRow(String table, Map fieldsValue) {
        Set<String> columns = tableColumns(table);
        // Sized to the map, so an empty map builds an insert with no columns.
        String[] updatedFields = new String[fieldsValue.size()];
        List values = new ArrayList(updatedFields.length + 1);
        int i = 0;
        Iterator<Map.Entry> fields = fieldsValue.entrySet().iterator();
        while (fields.hasNext()) {
            Map.Entry field = fields.next();
            String name = (String) field.getKey();
            // Every key must be an existing column, or the call throws before any SQL runs. Null
            // keys are rejected too.
            if (name == null || !columns.contains(name)) {
                throw new IllegalArgumentException(String.format("表 %s 中没有字段 %s", table, name));
            }
            updatedFields[i++] = name;
            values.add(field.getValue());
        }
        wmsdb.preparedUpdate(DB.prepareInsertStmt(table, updatedFields), values.toArray(), true);
    }

    private Set<String> tableColumns(String table) {
        // Column names compare case-insensitively, so map keys need not match the schema's case.
        // An unknown table gives an empty set, and then every insert is rejected.
        Set<String> columns = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        List<Map<String, String>> rows = wmsdb.getMappedRowsData(
                "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME=?", new Object[]{table});
        if (rows != null) {
            for (Map<String, String> row : rows) {
                Object name = row.get("COLUMN_NAME");
                if (name != null) {
                    columns.add(name.toString());
                }
            }
        }
        return columns;
    }
}
