/*
 * Maintains warehouse instructions held in database tables and publishes them as tasks to the WCS.
 * maintainInstruction checks the table and column names it splices into SQL and reads the first
 * instruction's pallet and location for the log. It then marks the given instructions finished,
 * resets them to READY, or deletes them; finishing may also call a stored procedure, report to an
 * external interface or trigger an outbound return. 下发指令给监控系统 rewrites the instruction's source,
 * target, type and number from location and configuration tables, sends a TaskPublishRequest
 * through WcsHttpClient, and marks the instruction row BUSY only after the WCS accepts it. Both
 * methods share the wmsdb connection and log through ServerUtil.log.
 */
package com.ralvolor.wms.stock.server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.foeris.y.common.exception.ConnectionException;
import com.ralvolor.wcs.sdk.http.WcsHttpClient;
import com.ralvolor.wcs.sdk.protocol.TaskPublishRequest;
import com.ralvolor.wcs.sdk.protocol.TaskPublishResponse;
import com.ralvolor.wms.cpgl.server.CpckglManager;
import com.ralvolor.wms.cpgl.server.CprkglManager;
import com.ralvolor.wms.jkgl.server.JkglManager;
import com.ralvolor.wms.jkgl.server.JkglManagerFromWCS2018;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import java.util.List;
import java.util.Map;

public class CkczManager implements OperationInterface, MaintainType, SysConstant {

    /**
     * Every query, update and procedure call in both methods goes through this connection, so it
     * must be set before either method runs.
     */
    private DB wmsdb;
    private final LogWriter logWriter;
    /**
     * Warehouse code used for the ckxx lookup when the facade supplies none.
     */
    private final String 缺省仓库代码;

    /**
     * ids must be non-empty and ids[0] a String, because the first id is read for the log row and
     * cast for ServerUtil.log; user must be non-null. method 5 marks finished, 7 resets to READY
     * and 3 deletes; any other value changes nothing but still logs with a null summary.
     */
    void maintainInstruction(int method, Object[] ids, String table, String field, String user) throws Exception {
        // table and field are concatenated into SQL text, so both are limited to letters, digits
        // and underscores first.
        checkIdentifier(table);
        checkIdentifier(field);
        String summary = null;
        Object object = ids[0];
        String sql;
        // cpZkzl keeps pallet and location in zrtp and zrkw, so they are aliased to tpbh and kwbh;
        // every other table is read by those names directly.
        if ("cpZkzl".equalsIgnoreCase(table)) {
            sql = "SELECT zrtp tpbh,zrkw kwbh FROM cpzkzl WHERE zlbh=?";
        } else if ("qtzl".equalsIgnoreCase(table)) {
            sql = new StringBuilder("SELECT tpbh,kwbh FROM ").append(table)
                    .append(" WHERE zlbh=?").toString();
        } else if ("cprkzl".equalsIgnoreCase(table)) {
            sql = new StringBuilder("SELECT tpbh,kwbh FROM ").append(table)
                    .append(" WHERE zlbh=?").toString();

        } else {
            sql = new StringBuilder("SELECT tpbh,kwbh FROM ").append(table)
                    .append(" WHERE zlbh=?").toString();
        }
        // Only the first id is looked up; its pallet and location label the log entry even when
        // several ids are processed.
        Map zlxx = wmsdb.getSingleRow(sql, object);
        if (zlxx == null) {
            throw new RuntimeException(new StringBuilder("指令 ").append(object).append(" 不再存在").toString());
        }

        switch (method) {
            case 5:
                String userObj = user.toString();
                if (table.equalsIgnoreCase("cpZkzl") || table.equalsIgnoreCase("qtzl")) {
                    // Locks on the interned literal "TM", so every block synchronizing on that
                    // same literal in the JVM, including the other branches here, runs one at a
                    // time.
                    synchronized ("TM") {
                        for (int i = 0; i < ids.length; i++) {
                            wmsdb.callProcedure("p_finishInstruction", new Object[]{table, ids[i], userObj});
                        }
                    }
                }
                if (table.equalsIgnoreCase("cprkzl")) {
                    synchronized ("TM") {
                        for (int i = 0; i < ids.length; i++) {
                            wmsdb.callProcedure("p_finishInstruction", new Object[]{table, ids[i], userObj});
                            // pzbh links the finished instruction to its cprkd receipt; only
                            // receipt types 1001, 1002 or 1003 are reported to the interface.
                            Object pzbh = wmsdb.getSingleField("select  distinct  pzbh from cprkzl where zlbh = ?", new Object[]{ids[i]});
                            if (wmsdb.hasAnyData("select 2 from cprkd where ysdh=? and lx in (1001,1002,1003)", new Object[]{pzbh})) {
                                Map map = wmsdb.getSingleRow("select ysdh,lx from cprkd where ysdh=?", new Object[]{pzbh});
                                String ysdh = (String) map.get("ysdh");
                                String rklx = (String) map.get("lx");
                                JsonObject jsonObject = CprkglManager.getJsonToJK(ysdh, rklx);
                                String url = (String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?", "JKUrl");
                                String back = JkglManager.Login(jsonObject, logWriter, url);
                                JsonObject json = Json.parse(back).asObject();
                                // A State of 0 in the reply throws with the reply's msg, which
                                // stops the loop, so later ids in the array are not processed.
                                int result = json.get("State").asInt();
                                if (result == 0) {
                                    throw new IllegalStateException(new StringBuilder("JK: ").append(json.get("msg").asString()).toString());

                                }
                            }
                        }
                    }
                }
                // This if/else decides the batch update: only ckzl skips it, so cpZkzl, qtzl and
                // cprkzl, already passed to p_finishInstruction above, also get the direct status
                // update in the else branch.
                if (table.equalsIgnoreCase("ckzl")) {
                    synchronized ("TM") {
                        for (int i = 0; i < ids.length; i++) {
                            wmsdb.callProcedure("p_finishInstruction", new Object[]{table, ids[i], userObj});
                            Object ckdh = wmsdb.getSingleField("select  distinct  pzbh from ckzl where zlbh = ?", new Object[]{ids[i]});
                            // Only outbound orders of type 2001, 2002 or 2003 are handed to
                            // CpckglManager.doCkzlReturn after finishing.
                            if (wmsdb.hasAnyData("select 2 from ckd where ckdh=? and cklx in (2001,2002,2003)", new Object[]{ckdh})) {
                                Map map = wmsdb.getSingleRow("select cklx from ckd where ckdh=?", new Object[]{ckdh});
                                String cklx = (String) map.get("cklx");
                                CpckglManager.doCkzlReturn(cklx, (String) ckdh);
                            }
                        }
                    }
                } else {
                    synchronized ("TM") {
                        // Each row gives parameters in statement order: new status and operator
                        // for the SET columns, then the id and the status compared through the
                        // field+"!" condition.
                        Object[][] paramss = new Object[ids.length][4];
                        for (int i = 0; i < ids.length; i++) {
                            paramss[i][0] = Instruction.FINISHED;
                            paramss[i][1] = user.toString();
                            paramss[i][2] = ids[i];
                            paramss[i][3] = Instruction.FINISHED;
                        }
                        sql = DB.prepareUpdateStmt(table, new String[]{field, "czr"}, new String[]{"zlbh", new StringBuilder(String.valueOf(field)).append("!").toString()});
                        wmsdb.batchUpdate(sql, paramss);
                    }
                }
                summary = "标示完成";
                break;
            case 7:
                // Same layout as the finish update, with READY as both the new and the compared
                // status.
                Object[][] paramss = new Object[ids.length][4];
                for (int i = 0; i < ids.length; i++) {
                    paramss[i][0] = Instruction.READY;
                    paramss[i][1] = user.toString();
                    paramss[i][2] = ids[i];
                    paramss[i][3] = Instruction.READY;
                }
                sql = DB.prepareUpdateStmt(table, new String[]{field, "czr"}, new String[]{"zlbh", new StringBuilder(String.valueOf(field)).append("!").toString()});
                wmsdb.batchUpdate(sql, paramss);
                summary = "取消完成";
                break;
            case 3:
                // Two parameters per id match the two conditions: zlbh, and FINISHED compared
                // through the field+"!" condition.
                paramss = new Object[ids.length][2];
                for (int i = 0; i < ids.length; i++) {
                    paramss[i][0] = ids[i];
                    paramss[i][1] = Instruction.FINISHED;
                }
                String sqlstmt = DB.prepareDeleteStmt(table, new String[]{"zlbh", new StringBuilder(String.valueOf(field)).append("!").toString()});
                wmsdb.batchUpdate(sqlstmt, paramss);
                summary = "删除";
                break;
        }

        // Example: pallet T01 at location K05 with three ids gives "托盘：T01 库位：K05 共操作指令数：3"; a
        // single id leaves out the count.
        String info = new StringBuilder("托盘：").append(zlxx.get("tpbh")).append(" 库位：").append(zlxx.get("kwbh")).toString();
        if (ids.length > 1) {
            info = new StringBuilder(String.valueOf(info)).append(" 共操作指令数：").append(ids.length).toString();
        }
        ServerUtil.log(wmsdb, table, summary, (String) object, info);
    }

    /**
     * Returns the task number sent to WCS; the instruction held by instFacade is changed in place
     * (type, source, target, number, footprint) before publishing.
     */
    Integer 下发指令给监控系统(final InstructionFacade instFacade) throws ConnectionException {
        Instruction addTask = instFacade.getInst();
        JkglManagerFromWCS2018.log(new StringBuilder("出库口:").append(addTask.getProducer()).toString(), "选择出库口");
        String kwbh = null;

        // A DB.EMPTY result from the location check is allowed only for 转库, which becomes 入库 with
        // no source; a non-empty result replaces the location code, and null leaves it as is.
        if (addTask.getFrom() != null) {
            kwbh = addTask.getFrom().getKwbh();
            String from = 检查目标库位是否可以下发给监控系统执行(kwbh);
            // Compared by reference, so only the DB.EMPTY instance itself enters this branch.
            if (from == DB.EMPTY) {
                if (!addTask.getType().equals("转库")) {
                    throw new IllegalArgumentException(new StringBuilder("不得下发虚拟库位上的指令。目标库位是 ").append(kwbh).toString());
                }
                addTask.setType("入库");
                addTask.setFrom(null);
            }
            if (from != null && from.length() > 0) {
                addTask.getFrom().setKwbh(from);
            }
        }

        Instruction nw;
        if (addTask.getTo() != null) {
            kwbh = addTask.getTo().getKwbh();
            String to = 检查目标库位是否可以下发给监控系统执行(kwbh);
            // For 转库 an empty target turns the task into 整盘出库 with no target, mirroring the source
            // check.
            if (to == DB.EMPTY) {
                if (!addTask.getType().equals("转库")) {
                    throw new IllegalArgumentException(new StringBuilder("不得下发虚拟库位上的指令。目标库位是 ").append(kwbh).toString());
                }
                addTask.setType("整盘出库");
                addTask.setTo(null);
            }
            if (to != null && to.length() > 0) {
                addTask.getTo().setKwbh(to);
            }
        } else if (addTask.getFrom() == null) {
            String tpbh = addTask.getCarrier();
            nw = 获取指定托盘号的组盘任务(addTask.getProducer(), tpbh, 0, 0D, null, 0);
            if (nw == null) {
                throw new RuntimeException(new StringBuilder("未找到托盘 ").append(tpbh).append(" 的待入库组盘任务").toString());
            } else if (nw.getTo() == null) {
                throw new RuntimeException(new StringBuilder("未能给托盘 ").append(tpbh).append(" 的分配可入库库位").toString());
            }
            addTask.setTo(nw.getTo());
            kwbh = nw.getTo().getKwbh();
        }

        String table = instFacade.getTable();
        if (table != null) {
            addTask.setFootprint(new String[]{instFacade.getStatusColumn(), table});
        }
        Integer taskNo;
        // A number of 0 means none is assigned yet, so a new one is drawn from
        // ServerUtil.nextInstNo; an existing number is kept.
        if (addTask.getNo() == 0) {
            taskNo = ServerUtil.nextInstNo(wmsdb, 1);
            if (logWriter.isInfoLevel()) {
                logWriter.info(new StringBuilder("下发指令").append(addTask).append("给监控系统执行，指令编号 ").append(taskNo).toString());
            }
            addTask.setNo(taskNo);
        }
        taskNo = new Integer(addTask.getNo());
        Object ckdm = instFacade.getCkdm();
        if (ckdm == null) {
            ckdm = 缺省仓库代码;
        }
        // In a warehouse whose ckxx row has flagTpzx=1, whole-pallet outbound is sent as picking
        // outbound, so the hkzt reset below applies to it too.
        if ("整盘出库".equals(addTask.getType())
                && wmsdb.hasAnyData("SELECT 2 FROM ckxx WHERE dm=? AND flagTpzx=1", ckdm)) {
            addTask.setType("拣选出库");
        }

        if ("拣选出库".equals(addTask.getType())) {
            // Sets hkzt to "0" on the ckzl row with this task number, whatever table the
            // instruction came from, and before the publish call.
            String updatehksql = DB.prepareUpdateStmt("ckzl", new String[]{"hkzt"}, new String[]{"zlbh"});
            wmsdb.preparedUpdate(updatehksql, new Object[]{"0", taskNo}, false);
        }
        TaskPublishRequest request = new TaskPublishRequest();
        String bz = "车号:";
        // For outbound ckzl tasks the remark names the truck from the ckd order's bz, or the
        // pallet number when bz is null or empty; at least one ckzl row must exist, or get(0)
        // throws.
        if (("拣选出库".equals(addTask.getType())||"整盘出库".equals(addTask.getType())) && "ckzl".equals(table)) {
            List<Map> lstMapData = wmsdb.getMappedRowsData("select * from ckzl where zlbh =? ",new Object[]{taskNo});
            String pzdh = lstMapData.get(0).get("pzbh").toString();
            String countSql = "select count(*) sl  from ckzl where pzbh=?;";
            String sl = (String)wmsdb.getSingleField(countSql,pzdh);
            String remarkSql = "select bz from ckd where ckdh=?;";
            String carNo = (String)wmsdb.getSingleField(remarkSql,pzdh);
            for (int i = 0; i < lstMapData.size(); i++) {
                Map map = lstMapData.get(i);
                if(carNo != null && !("".equals(carNo)) && !carNo.isEmpty()){
                    bz = "车号:"+carNo;
                }else{
                    bz = "托盘号:"+addTask.getCarrier();
                }
            }
        }

        // For inbound cprkzl tasks the remark shows product code and weight; with several rows the
        // last row's values win.
        if ("入库".equals(addTask.getType()) && "cprkzl".equals(table)) {
            List<Map> lstMapData = wmsdb.getMappedRowsData("select * from cprkzl where zlbh =? ",new Object[]{taskNo});
            for (int i = 0; i < lstMapData.size(); i++) {
                Map map = lstMapData.get(i);
                String cpbh = (String) map.get("cpbh");
                String sl = (String) map.get("sl");
                bz = "产品编号:" + cpbh+"\n" + " 重量:" + sl+"," ;
            }
        }

        request.setContainer_code(addTask.getCarrier());
        // Without a source or target location, the producer value is sent in its place.
        if (addTask.getFrom() != null) {
            request.setFrom_location_no(addTask.getFrom().getKwbh());
        } else {
            request.setFrom_location_no(addTask.getProducer());
        }
        String type = addTask.getType();
        Integer priority = null;
        // Outbound types get 103 when crkPriority is "1" and 101 otherwise, including a missing
        // value; 转库 gets 102; every other type is sent with a null priority. A 转库 already
        // rewritten above to 入库 or 整盘出库 no longer gets 102.
        String dqz = (String) wmsdb.getSingleField("select dqz from sys_config WHERE ID_PZX='crkPriority'", null);
        if ("1".equals(dqz)) {
            if ("拣选出库".equals(type) || "整盘出库".equals(type)) {
                priority = 103;
            }
        } else {
            if ("拣选出库".equals(type) || "整盘出库".equals(type)) {
                priority = 101;
            }
        }
        if ("转库".equals(type)) {
            priority = 102;
        }
        request.setPriority(priority);
        request.setRemark(bz);
        request.setTask_code(taskNo.toString());
        // Joins table, status column and type with dots: table ckzl, column S and type 拣选出库 give
        // "ckzl.S.拣选出库"; a null table gives "null" as the first part.
        request.setTask_type(new StringBuilder(String.valueOf(table)).append(".").append(instFacade.getStatusColumn()).append(".").append(type).toString());
        if (addTask.getTo() != null) {
            request.setTo_location_no(addTask.getTo().getKwbh());
        } else {
            String 出库口 = addTask.getProducer();
            request.setTo_location_no(出库口);
        }

        TaskPublishResponse response = WcsHttpClient.publichTask(request);
        String taskMessage = response.getMessage();
        // A non-zero code throws before any status column is changed. The message keeps what
        // follows the exception name: in "java.lang.IllegalStateException: busy" the match is at
        // 22, so text from 32, " busy", is kept; a match at index 0 leaves the message whole.
        if (response.getCode() != 0) {
            final int indexException = taskMessage.indexOf("Exception");
            if (indexException > 0) {
                taskMessage = taskMessage.substring(Math.min(indexException + 10, taskMessage.length()));
            }
            throw new RuntimeException(taskMessage);
        }


        if (table != null) {
            // Sets the status to BUSY, with FINISHED as the status compared through the status+"!"
            // condition; cpPddMx uses zlbh instead of the facade's instruction-id column.
            if (!"cpPddMx".equalsIgnoreCase(table)) {
                String sql = new StringBuilder(" ").append(DB.prepareUpdateStmt(table, instFacade.getStatusColumn(), new String[]{new StringBuilder(String.valueOf(instFacade.getStatusColumn())).append("!").toString(), instFacade.getInstructionIDColumn()})).toString();
                wmsdb.preparedUpdate(sql, new Object[]{Instruction.BUSY, Instruction.FINISHED, taskNo}, false);

                // ckzl, qtzl and cprkzl also store the producer in tpcrk; this second update has
                // no status condition.
                if ("ckzl".equalsIgnoreCase(table) || "qtzl".equalsIgnoreCase(table)||"cprkzl".equalsIgnoreCase(table)) {
                    sql = DB.prepareUpdateStmt(table, new String[]{instFacade.getStatusColumn(), "tpcrk"}, new String[]{instFacade.getInstructionIDColumn()});
                    wmsdb.preparedUpdate(sql, new Object[]{Instruction.BUSY, addTask.getProducer(), taskNo}, false);
                }
            } else {
                String sql = new StringBuilder(" ").append(DB.prepareUpdateStmt(table, new String[]{instFacade.getStatusColumn()}, new String[]{new StringBuilder(String.valueOf(instFacade.getStatusColumn())).append("!").toString(), "zlbh"})).toString();
                wmsdb.preparedUpdate(sql, new Object[]{Instruction.BUSY, Instruction.FINISHED, taskNo}, false);
            }
        }
        // kwbh holds the last location read: the target when one was set, otherwise the original
        // source or the pallet-building target.
        ServerUtil.log(wmsdb, table, "给监控下任务", taskNo.toString(), new StringBuilder(" 托盘：").append(addTask.getCarrier()).append("库位：").append(kwbh).toString());
        return taskNo;
    }


    /**
     * Null passes unchecked and an empty name fails. Character.isLetterOrDigit accepts any Unicode
     * letter, so Chinese names pass, while "ckzl;x" or "a b" is rejected.
     */
    private static void checkIdentifier(final String name) {
        if (name == null) {
            return;
        }
        boolean valid = name.length() > 0;
        for (int i = 0; valid && i < name.length(); i++) {
            char c = name.charAt(i);
            valid = Character.isLetterOrDigit(c) || c == '_';
        }
        if (!valid) {
            throw new IllegalArgumentException(new StringBuilder("无效的名称：").append(name).toString());
        }
    }

    /**
     * 检查目标库位，禁止下发虚拟库位上的指令
     */
    private String 检查目标库位是否可以下发给监控系统执行(final Object kwbh) {
        // Returns sjcrkdz only for locations whose xnkw is 0, 3 or 4; the caller reads DB.EMPTY as
        // a refusal and a non-empty value as the location code to send instead.
        return (String) wmsdb.getSingleField("SELECT sjcrkdz FROM kwjbxx WHERE kwbh=? AND xnkw IN(0,3,4)", kwbh);
    }

}
