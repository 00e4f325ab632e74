/*
 * Processes one status feedback from the warehouse control system for a stock instruction. It
 * updates the instruction row and location records, and when a document's last instruction
 * finishes it audits that document through an MES HTTP endpoint. The instruction's footprint names
 * the status column and the table, and the task type (text after its last dot) selects the
 * branches. A reported destination that differs from the planned one is written back first.
 * Finishing logic then runs under a lock on the literal "TM", and a generic status write runs
 * unless a table-specific finish procedure already handled the row.
 */
package com.ralvolor.wms.stock.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wms.cpgl.server.CpckglManager;
import com.ralvolor.wms.cpgl.server.CprkglManager;
import com.ralvolor.wms.jkgl.data.HttpUtils;
import com.ralvolor.wms.jkgl.server.WebServiceLogger;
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

public class CkczManager2 implements OperationInterface,MaintainType,SysConstant{
    /**
     * Static, so one database handle is shared by every instance and every call of the feedback
     * handler.
     */
    static private DB wmsdb;
    /**
     * Logger named after the runtime class; it records only the MES request and response text of
     * audit calls.
     */
    LogWriter meslw = WebServiceLogger.getInstance1(getClass().getName()) ;

    /**
     * Returns pallet information only for a busy whole-pallet or picking outbound ckzl instruction
     * whose status column is zt; every other path returns null, and database or HTTP exceptions
     * propagate to the caller.
     */
    private String 监控系统反馈指令执行状态(Instruction instruction) throws Exception{
        System.out.println("监控系统反馈指令执行状态");
        log(String.format("监控系统反馈指令执行状态,指令编号:%s",instruction.getNo()),"WCS任务反馈");
        // The MES audit endpoint is read from the sys_config row MesUrl on every call, even when
        // no audit follows.
        String mesURL = (String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?", "MesUrl");
        // footprint[0] is the status column and footprint[1] the table; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        String[] footprint=(String[])instruction.getFootprint();
        String field=footprint[0];
        String table=footprint[1];
        System.out.println("table:"+table);
        Integer zlbh=new Integer(instruction.getNo());
        Object status=instruction.getStatus();
        System.out.println("status:"+status);
        // Null when the instruction has no destination, which skips the whole location
        // reconciliation block below.
        String 实际入库库位=instruction.getTo()!=null?instruction.getTo().getKwbh():null;
        String taskType = instruction.getType();
        // Logged before taskType is shortened, so the full type text is recorded.
        ServerUtil.log(wmsdb,table,"指令号:"+zlbh+",状态:"+status+",库位:"+实际入库库位+",任务类型:"+taskType);
        // Example: "a.b.拣选回库" has its last dot at index 3, so taskType becomes "拣选回库"; a type with
        // no dot (index -1) or with its only dot at index 0 is kept whole.
        int indexSep=taskType.lastIndexOf('.');
        if(indexSep>0) {
            taskType=taskType.substring(indexSep+1);
            System.out.println("taskType:"+taskType);
        }
        if("拣选回库".equals(taskType))//该两张拣选任务，反馈字段拣后库存状态hkzt，拣选出库和拣选回库类型共用
            field=("ckzl".equals(table)||("cpPddMx".equals(table)))?"hkzt":"zt";
        if(实际入库库位!=null){
            String sql;
            Map<String,String> fieldsValue;
            // Each table branch corrects the stored location only when the reported location
            // differs from the planned one.
            if(table.equals("cprkzl")){
                sql="SELECT kwbh,pzbh,zt FROM "+table+" WHERE zlbh=?";
                fieldsValue=wmsdb.getSingleRow(sql, zlbh);
                // DB.EMPTY is compared by reference, so only that sentinel for a missing row skips
                // this branch.
                if(fieldsValue!=DB.EMPTY&&!fieldsValue.get("kwbh").equals(实际入库库位)){
                    String pzbh=fieldsValue.get("pzbh");
                    // zt 2 means the inbound instruction already finished, so instead of moving it
                    // the planned location is marked as holding one pallet.
                    if("2".equals(fieldsValue.get("zt"))){
                        wmsdb.preparedUpdate("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh IN(?)",new Object[]{fieldsValue.get("kwbh")},false);
                        log(String.format("cprkzl 满入处理,反馈时入库任务 %d 已经提前完成。反馈入库库位 %s",zlbh,实际入库库位),"WCS任务反馈");
                    } else
                    {
                        // The location is rewritten only when the instruction has no document
                        // number or its cprkd document is still open (zt=0) with sflz=1; ykcs
                        // receives the new location's current total zsl.
                        if(ServerUtil.isNull(pzbh)||wmsdb.hasAnyData("SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0 AND sflz=1",pzbh)){
                            String updateStmt=DB.prepareUpdateStmt(table, new String[]{"kwbh","ykcs"},"zlbh");
                            Object 实际入库库位当前库存总数=wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?",实际入库库位);
                            wmsdb.preparedUpdate(updateStmt,new Object[]{实际入库库位,实际入库库位当前库存总数,zlbh},false);
                        }
                    }
                }
            }
            else if(table.equals("ckzl")&&("入库".equals(taskType)||"拣选回库".equals(taskType))){
                sql="SELECT kwbh,pzbh,zt FROM "+table+" WHERE zlbh=?";
                fieldsValue=wmsdb.getSingleRow(sql, zlbh);
                if(fieldsValue!=DB.EMPTY&&!fieldsValue.get("kwbh").equals(实际入库库位)){
                    String pzbh=fieldsValue.get("pzbh");
                    if("2".equals(fieldsValue.get("zt"))){
                        wmsdb.preparedUpdate("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh IN(?)",new Object[]{fieldsValue.get("kwbh")},false);
                        log(String.format("ckzl 反馈时出库任务 %d 已经提前完成。反馈入库库位 %s",zlbh,实际入库库位),"WCS任务反馈");
                    }else
                    if(wmsdb.hasAnyData("SELECT 2 FROM ckd WHERE ckdh=? AND zt=0 AND sflz=0",pzbh)){
                        String updateStmt=DB.prepareUpdateStmt(table, new String[]{"kwbh","ykcs"},"zlbh");
                        Object 实际入库库位当前库存总数=wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?",实际入库库位);
                        wmsdb.preparedUpdate(updateStmt,new Object[]{实际入库库位,实际入库库位当前库存总数,zlbh},false);
                    }
                }
            }
            else if(table.equals("qtzl")){
                sql="SELECT kwbh FROM "+table+" WHERE zlbh=?";
                System.out.println("qtzl back:"+zlbh);
                fieldsValue=wmsdb.getSingleRow(sql, zlbh);

                if(fieldsValue!=null&&!fieldsValue.get("kwbh").equals(实际入库库位)) {
                    // A not yet finished lx=1 row takes the new location and is finished at once
                    // by p_finishInstruction with that location; otherwise it already finished.
                    if(wmsdb.hasAnyData("SELECT 2 FROM qtzl WHERE zlbh=? AND lx=1 AND zt!=2",zlbh)) {
                        String updateStmt = DB.prepareUpdateStmt(table, new String[]{"kwbh", "ykcs"}, "zlbh");
                        Object 实际入库库位当前库存总数 = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", 实际入库库位);
                        wmsdb.preparedUpdate(updateStmt, new Object[]{实际入库库位, 实际入库库位当前库存总数, zlbh}, false);
                        wmsdb.callProcedure("p_finishInstruction", new Object[]{table, zlbh, null, instruction.getProducer(), 实际入库库位});
                    }
                    else{
                        log(String.format("qtzl 反馈时空盘任务 %d 已经提前完成。反馈入库库位 %s",zlbh,实际入库库位),"WCS任务反馈");
                    }
                }
            }
            else if("cpZkzl".equalsIgnoreCase(table)){
                String updateStmt;
                sql="SELECT zrkw FROM "+table+" WHERE zlbh=?";
                fieldsValue=wmsdb.getSingleRow(sql, zlbh);
                if(fieldsValue!=null) {
                    String kwbh = fieldsValue.get("zrkw");
                    System.out.println(kwbh);
                    // Only a reported location starting with "L" replaces zrkw, and zrkwkc then
                    // takes that location's total.
                    if (!kwbh.equals(实际入库库位)&&实际入库库位.startsWith("L")) {
                                updateStmt = DB.prepareUpdateStmt(table, new String[]{"zrkw","zrkwkc"}, "zlbh");
                                Object 实际入库库位当前库存总数 = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", 实际入库库位);
                                wmsdb.preparedUpdate(updateStmt, new Object[]{实际入库库位, 实际入库库位当前库存总数, zlbh}, false);

                    }
                }
            }
            else if(table.equals("sczl")){
                // sczl takes the reported status directly and has no location correction.
                wmsdb.preparedUpdate("update sczl set zt = ? where zlbh=?",new Object[]{status,zlbh},true);
            }
        }

        // Inbound finish runs only while the stored zt is not yet 2, so a repeated FINISHED
        // feedback does nothing here.
        if(Instruction.FINISHED.equals(status)&&field.equals("zt")&&table.equalsIgnoreCase("cprkzl")&&"入库".equals(taskType)){
                if (wmsdb.hasAnyData("SELECT 2 FROM " + table + " WHERE zt!=2 AND zlbh=?", zlbh))
                    synchronized ("TM") {
                        Object pzh =wmsdb.getSingleField("select  distinct  pzbh from cprkzl where zlbh = ?",new Object[]{zlbh});
                        System.out.println("wcs反馈指令，单据："+pzh);
                        // Documents of types 1001 to 1005 are audited through MES by their last open
                        // instruction; other types, and earlier instructions, only finish this one.
                        if (wmsdb.hasAnyData("select 2 from cprkd where ysdh=? and lx in (1001,1002,1003,1004,1005) and zt =0", new Object[]{pzh})
                                &&(!wmsdb.hasAnyData("SELECT 2 FROM cprkzl  WHERE pzbh=? and zt !=2 and zlbh != ? ",new Object[]{pzh,zlbh}))) {
                            String sql = "select ysdh,lx from cprkd where lx in (1001,1002,1003,1004,1005) and zt =0 and ysdh=? ";
                            List<Object> parameters = new ArrayList<Object>();
                            List<Map<String, Object>> edtDatas = new ArrayList<Map<String, Object>>();
                            Map map = wmsdb.getSingleRow(sql,pzh);
                            String pzbh = (String) map.get("ysdh");
                            String rklx = (String) map.get("lx");
                            System.out.println("wcs反馈指令，开始审核，mes单据："+pzh);
                            // The request body is built from the document number and type; an
                            // "Error" key in the MES reply sets djzt to 1, any other reply sets
                            // djzt 2 and p_finishRkd closes the document.
                            String requestBody=CprkglManager.getJsonToJK(pzbh,rklx);
                            meslw.log("入库审核接口请求：%s"+requestBody, 3);
                            System.out.println("requestBody:"+requestBody);
                            String back=HttpUtils.sendPost(mesURL,requestBody,"UTF-8");
                            meslw.log("入库审核接口反馈：%s"+back, 3);
                            System.out.println("back:"+back);
                            JSONObject response = JSON.parseObject(back);
                            if (response.containsKey("Error")) {
                                wmsdb.preparedUpdate("update cprkd set djzt = 1 where ysdh =? ",pzbh,true);
                            } else {
                                wmsdb.preparedUpdate("update cprkd set djzt = 2 where ysdh =? ",pzbh,true);
                                wmsdb.callProcedure("p_finishRkd", new Object[]{pzbh, 1});
                            }
                        }else{
                            // Other document types, or documents with instructions still open,
                            // only finish this instruction.
                            wmsdb.callProcedure("p_finishInstruction", new Object[]{table, zlbh, null, instruction.getProducer(), 实际入库库位});
                        }
                    }
        }

        // Outbound finish applies whatever the status column; the guard passes only when
        // return-to-stock is done or unused (hkzt 2 or null) and zt is not yet 2.
        if(Instruction.FINISHED.equals(status)&&table.equalsIgnoreCase("ckzl")){
            System.out.println("指令完成反馈");
            if (wmsdb.hasAnyData("SELECT 2 FROM " + table + " WHERE (hkzt=2 or hkzt is null) AND (zt!=2 OR zt IS NULL) AND zlbh=?", zlbh))

                synchronized ("TM") {
                    Object pzh =wmsdb.getSingleField("select  distinct  pzbh from ckzl where zlbh = ?",new Object[]{zlbh});
                    // Only ckd types 2001 to 2005 are audited, and only when no other ckzl row of
                    // the document has zt other than 2; rows with null zt fail zt != 2 in SQL and
                    // so do not count as open.
                    if (wmsdb.hasAnyData("select 2 from ckd where ckdh=? and cklx in (2001,2002,2003,2004,2005)", new Object[]{pzh})
                    &&(!wmsdb.hasAnyData("SELECT 2 FROM ckzl  WHERE pzbh=? and zt !=2 and zlbh != ? ",new Object[]{pzh,zlbh}))) {
                        Map data = wmsdb.getSingleRow("select ckdh,cklx from ckd where ckdh=?",new Object[]{pzh});
                        String ckdh = (String)data.get("ckdh");
                        String cklx = (String)data.get("cklx");

                        String requestBody=CpckglManager.getJson(ckdh,cklx);
                        meslw.log("出库审核接口请求：%s"+requestBody, 3);
                        System.out.println("requestBody:"+requestBody);
                        String back=HttpUtils.sendPost(mesURL,requestBody,"UTF-8");
                        meslw.log("出库审核接口反馈：%s"+back, 3);
                        JSONObject response = JSON.parseObject(back);
                        // An error reply leaves the document at djzt 1; success sets djzt 2 and
                        // p_finishCkd closes it.
                        if (response.containsKey("Error")) {
                            wmsdb.preparedUpdate("update ckd set djzt = 1 where ckdh =? ",pzh,true);
                        } else {
                            wmsdb.preparedUpdate("update ckd set djzt = 2 where ckdh =? ",pzh,true);
                            wmsdb.callProcedure("p_finishCkd", new Object[]{pzh, 1});
                        }
                    }else{
                        // Without an audit, p_finishInstruction finishes only this instruction
                        // with the reported location.
                        wmsdb.callProcedure("p_finishInstruction", new Object[]{table, zlbh, null, instruction.getProducer(), 实际入库库位});
                    }
                }
        }


        // Return-to-stock finish for a picking task runs while hkzt is set and not yet 2.
        if(Instruction.FINISHED.equals(status)&&field.equals("hkzt")&&table.equalsIgnoreCase("ckzl")) {
            if (wmsdb.hasAnyData("SELECT 2 FROM " + table + " WHERE hkzt!=2 AND hkzt is not null and  zlbh=?", zlbh))
                synchronized ("TM") {
                    // hkzt becomes 2 only when the outbound part (zt) already finished; otherwise
                    // it stays pending.
                    wmsdb.preparedUpdate("update ckzl set hkzt = 2 where zlbh =? and zt=2  ",zlbh,true);
                    Object pzh =wmsdb.getSingleField("select  distinct  pzbh from ckzl where zlbh = ?",new Object[]{zlbh});
                    if (wmsdb.hasAnyData("select 2 from ckd where ckdh=? and cklx in (2001,2002,2003,2004,2005)", new Object[]{pzh})
                            &&(!wmsdb.hasAnyData("SELECT 2 FROM ckzl  WHERE pzbh=? and (zt !=2 OR zt is null)  and zlbh != ? ",new Object[]{pzh,zlbh}))){
                        // The document number is read again and the audit conditions rechecked
                        // before calling MES.
                        Object pzbh =wmsdb.getSingleField("select  distinct  pzbh from ckzl where zlbh = ?",new Object[]{zlbh});
                        if (wmsdb.hasAnyData("select 2 from ckd where ckdh=? and cklx in (2001,2002,2003,2004,2005)", new Object[]{pzbh})
                        &&(!wmsdb.hasAnyData("SELECT 2 FROM ckzl  WHERE pzbh=? and zt !=2 and zlbh != ? ",new Object[]{pzbh,zlbh}))) {
                            Map data = wmsdb.getSingleRow("select ckdh,cklx from ckd where ckdh=?",new Object[]{pzbh});
                            String ckdh = (String)data.get("ckdh");
                            String cklx = (String)data.get("cklx");
                            String requestBody=CpckglManager.getJson(ckdh,cklx);
                            meslw.log("出库审核接口请求：%s"+requestBody, 3);
                            System.out.println("requestBody:"+requestBody);
                            String back=HttpUtils.sendPost(mesURL,requestBody,"UTF-8");
                            meslw.log("出库审核接口反馈：%s"+back, 3);
                            JSONObject response = JSON.parseObject(back);
                            if (response.containsKey("Error")) {
                                wmsdb.preparedUpdate("update ckd set djzt = 1 where ckdh =? ",pzbh,true);
                            } else {
                                wmsdb.preparedUpdate("update ckd set djzt = 2 where ckdh =? ",pzbh,true);
                                wmsdb.callProcedure("p_finishCkd", new Object[]{pzbh, 1});
                            }
                        } else if (!wmsdb.hasAnyData("SELECT 2 FROM ckzl  WHERE pzbh=? and zt !=2 and zlbh != ? ",new Object[]{pzbh,zlbh})) {
                            wmsdb.callProcedure("p_finishCkd", new Object[]{pzbh, 1});
                        }
                    }
                }
        }
        // These three tables finish through p_finishInstruction while zt is not yet 2, and bypass
        // the generic status write below.
        if(Instruction.FINISHED.equals(status)&&field.equals("zt")&&(table.equalsIgnoreCase("ck_qckc")||table.equalsIgnoreCase("cpzkzl")||table.equalsIgnoreCase("qtzl"))) {
            if (wmsdb.hasAnyData("SELECT 2 FROM " + table + " WHERE zt!=2 AND zlbh=?", zlbh))
                synchronized ("TM") {
                    wmsdb.callProcedure("p_finishInstruction", new Object[]{table, zlbh, null, instruction.getProducer(), 实际入库库位});
                }

        }else {
            // The extra condition keeps a finished value and an equal status from being rewritten:
            // with status 1, a column holding 0 or null becomes 1, while 1 or 2 stay unchanged.
            String updateStmt = " " +  DB.prepareUpdateStmt(table,field,"zlbh")+ " AND ("+field+" NOT IN(2,?) OR "+field+" IS NULL)";
            // Parameters fill the new value, the instruction number and the status inside NOT IN,
            // in that order.
            wmsdb.preparedUpdate(updateStmt, new Object[]{status,zlbh,status}, false);

            // A finished 拣选回库 places the carrier's pallet in the destination, only when that
            // location has zsl 0.
            if("拣选回库".equals(taskType)&&Instruction.FINISHED.equals(status)&&table.equalsIgnoreCase("ckzl")){
                String 入库库位=instruction.getTo().getKwbh();
                updateStmt=" UPDATE kwjbxx SET sfwzzl='T',zsl=1,tpbh=? WHERE kwbh=? AND zsl=0";
                wmsdb.preparedUpdate(updateStmt,new Object[]{instruction.getCarrier(),入库库位},false);
            }else
            if(Instruction.FULL_IN.equals(status)&&instruction.getTo()!=null) {
                String 入库库位=instruction.getTo().getKwbh();
                updateStmt=" UPDATE kwjbxx SET sfwzzl='T',tpbh=NULL,托盘个数=1 WHERE kwbh=? AND zsl=0 AND 托盘个数=0 AND xnkw IN(0,3)";
                wmsdb.preparedUpdate(updateStmt,入库库位,false);
            }
        }
        if("zt".equals(field)&&"ckzl".equals(table)&&("整盘出库".equals(taskType)||"拣选出库".equals(taskType))){
            // Only the busy status returns pallet information, read from table function TF_出入库托盘信息
            // for this instruction number.
            if(Instruction.BUSY.equals(status)) {
                String  sql2="SELECT 托盘信息 FROM TF_出入库托盘信息(?, 'ckzl')";
                return (String)wmsdb.getSingleField(sql2,zlbh);
            }
        }
        return null;
    }
}
