package com.ralvolor.wms.stock.server;

import com.foeris.y.common.exception.ConnectionException;
import com.ralvolor.wcs.sdk.http.WcsHttpClient;
import com.ralvolor.wcs.sdk.protocol.TaskPublishRequest;
import com.ralvolor.wcs.sdk.protocol.TaskPublishResponse;
import com.ralvolor.wms.stock.data.InstructionFacade;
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

/**
 * Server-side handler for warehouse instructions: bulk status changes on instruction tables, and
 * publishing instructions as tasks to the WCS over WcsHttpClient.
 */
public class CkczManager implements OperationInterface, MaintainType, SysConstant {

    static private DB wmsdb;

    static private LogWriter logWriter;

    private final String 缺省仓库代码;

    /**
     * Applies one operation to every number in zlbhs, but reads the tray and location for the log
     * only from zlbhs[0]. An empty array throws, and zlbhs[0] must be a String for the final log
     * call.
     */
    void maintainInstruction(int type, Object[] zlbhs, String table, String statusColumn, String user) {
        String czms = null;
        Object djbh = zlbhs[0];
        String sql;
        if ("cpZkzl".equalsIgnoreCase(table)) {
            sql = "SELECT zrtp tpbh,zrkw kwbh FROM cpzkzl WHERE zlbh=?";
        } else if ("qtzl".equalsIgnoreCase(table)) {
            sql = (new StringBuilder("SELECT tpbh,kwbh FROM ").append(table).append(" WHERE zlbh=?")).toString();
        } else if ("cprkzl".equalsIgnoreCase(table)) {
            // Cancelling completion on cprkzl identifies the row by record number (jlh) rather
            // than by instruction number.
            if (type == 7) { // 取消完成时按记录号查找
                sql = (new StringBuilder("SELECT tpbh,kwbh FROM ").append(table).append(" WHERE jlh=?")).toString();
            } else {
                sql = (new StringBuilder("SELECT tpbh,kwbh FROM ").append(table).append(" WHERE zlbh=?")).toString();
            }
        } else {
            sql = (new StringBuilder("SELECT tpbh,kwbh FROM ").append(table).append(" WHERE zlbh=?")).toString();
        }
        Map zlxx = wmsdb.getSingleRow(sql, djbh);
        // The first instruction is checked before anything is changed, so a vanished instruction
        // aborts the whole batch.
        if (zlxx == null) {
            throw new RuntimeException((new StringBuilder("指令 ")).append(djbh).append(" 不再存在").toString());
        }
        switch (type) {
            case 3: { // 删除未完成的指令
                Object[][] paramValues = new Object[zlbhs.length][2];
                for (int i = 0; i < zlbhs.length; i++) {
                    paramValues[i][0] = zlbhs[i];
                    paramValues[i][1] = Instruction.FINISHED;
                }
                // Deletes only rows whose status is not FINISHED, so completed instructions
                // survive a delete request.
                wmsdb.batchUpdate(DB.prepareDeleteStmt(table, new String[]{"zlbh", (new StringBuilder(String.valueOf(statusColumn))).append("!").toString()})
                        , paramValues);
                czms = "删除";
                break;
            }

            case 5: { // 标示完成
                Object[][] paramValues = new Object[zlbhs.length][3];
                for (int i = 0; i < zlbhs.length; i++) {
                    paramValues[i][0] = Instruction.FINISHED;
                    paramValues[i][1] = zlbhs[i];
                    paramValues[i][2] = Instruction.FINISHED;
                }
                // The status != FINISHED condition leaves rows that are already finished
                // untouched.
                wmsdb.batchUpdate(DB.prepareUpdateStmt(table, new String[]{statusColumn}, new String[]{"zlbh", (new StringBuilder(String.valueOf(statusColumn))).append("!").toString()})
                        , paramValues);
                czms = "标示完成";
                break;
            }

            case 7: { // 取消完成
                if ("cprkzl".equalsIgnoreCase(table)) {
                    List values = new ArrayList(zlbhs.length);

                    for (int i = 0; i < zlbhs.length; i++) {
                        values.add(new Object[]{table, zlbhs[i]});
                    }

                    // cprkzl cancels through the stored procedure, one call per (table, number)
                    // pair, instead of a plain status reset.
                    wmsdb.batchUpdate("{CALL p_cancelFinishInstruction (?,?)}", values);
                } else {
                    Object[][] paramValues = new Object[zlbhs.length][4];
                    for (int i = 0; i < zlbhs.length; i++) {
                        paramValues[i][0] = Instruction.READY;
                        // user must be non-null here; it is recorded as czr.
                        paramValues[i][1] = user.toString();
                        paramValues[i][2] = zlbhs[i];
                        paramValues[i][3] = Instruction.READY;
                    }

                    // Resets the status to READY only where it is not already READY.
                    sql = DB.prepareUpdateStmt(table, new String[]{statusColumn, "czr"}
                            , new String[]{"zlbh", (new StringBuilder(String.valueOf(statusColumn))).append("!").toString()});
                    wmsdb.batchUpdate(sql, paramValues);
                }

                czms = "取消完成";
                break;
            }
            // Unknown types change nothing but are still logged, with a null operation
            // description.
            default:
                break;
        }

        String zy = (new StringBuilder("托盘：")).append(zlxx.get("tpbh")).append(" 库位：").append(zlxx.get("kwbh")).toString();

        // A summary for five instructions reads "托盘：<tpbh> 库位：<kwbh> 共操作指令数：5".
        if (zlbhs.length > 1) {
            zy = (new StringBuilder(String.valueOf(zy))).append(" 共操作指令数：" + zlbhs.length).toString();
        }

        ServerUtil.log(wmsdb, table, czms, (String) djbh, zy);
    }

    /**
     * 下发SDK
     *
     * @param an 待下发的指令
     * @return 指令编号
     * @throws Exception
     */
    public Integer 下发指令给监控系统(InstructionFacade an) throws Exception {
        final Instruction deviceInst = an.getInst();
        String kwbh = null;
        if (deviceInst.getFrom() != null) {
            System.out.println("deviceInst.getFrom():" + deviceInst.getFrom());
            kwbh = (deviceInst.getFrom()).getKwbh();
            System.out.println("KWBH:" + kwbh);
            // The lookup returns the location's sjcrkdz only when xnkw is 0, 3 or 4, and null
            // otherwise. A non-empty result replaces the location code sent to the WCS.
            String from = 检查目标库位是否可以下发给监控系统执行(kwbh);
            // A 转库 whose source lookup yields DB.EMPTY is sent as 入库 with no source location.
            if (from == DB.EMPTY && deviceInst.getType().equals("转库")) {
                deviceInst.setType("入库");
                deviceInst.setFrom(null);
            }
            if (from != null && from.length() > 0) {
                (deviceInst.getFrom()).setKwbh(from);
            }
        }
        if (deviceInst.getTo() != null) {
            // From here on, kwbh holds the target's original code when there is a target, and the
            // source's otherwise. The cpPddMx update and the log use this value.
            kwbh = (deviceInst.getTo()).getKwbh();
            String to = 检查目标库位是否可以下发给监控系统执行(kwbh);
            // A 转库 whose target lookup yields DB.EMPTY is sent as 整盘出库 with no target location.
            if (to == DB.EMPTY && deviceInst.getType().equals("转库")) {
                deviceInst.setType("整盘出库");
                deviceInst.setTo(null);
            }
            if (to != null && to.length() > 0) {
                (deviceInst.getTo()).setKwbh(to);
            }
        } else if (deviceInst.getFrom() == null) {
            deviceInst.getCarrier();
        }

        String table = an.getTable();
        if (table != null) {
            deviceInst.setFootprint(new String[]{an.getStatusColumn(), table});
        }

        // An instruction number is allocated only once. A resent instruction keeps its number, and
        // that number is the WCS task code.
        if (deviceInst.getNo() == 0) {
            final Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);

            if (logWriter.isInfoLevel()) {
                logWriter.info((new StringBuilder("下发指令")).append(deviceInst)
                        .append("给监控系统执行，指令编号 ").append(zlbh).toString());
            }
            deviceInst.setNo(zlbh.intValue());
        }
        final Integer zlbh = new Integer(deviceInst.getNo());
        //下发前查询出仓库dm
        Object ckdm = an.getCkdm();
        if (ckdm == null) {
            ckdm = 缺省仓库代码;
        }
        // 整盘出库时，如果仓库设置了flagTpzx，转换指令为拣选出库
        if ("整盘出库".equals(deviceInst.getType())
                && (wmsdb.hasAnyData("SELECT 2 FROM ckxx WHERE dm=? AND flagTpzx=1", ckdm))) {

            deviceInst.setType("拣选出库");

        }

        // 执行一个指令
        TaskPublishRequest request = new TaskPublishRequest();
        request.setContainer_code(deviceInst.getCarrier());
        if (deviceInst.getFrom() != null) {
            request.setFrom_location_no((deviceInst.getFrom()).getKwbh());
        } else {
            request.setFrom_location_no(deviceInst.getProducer());
        }
        //优先级
        final String type = deviceInst.getType();
        // Priorities are 入库 101, 转库 102 and 整盘出库 103. Any other type, including 拣选出库, sends a null
        // priority.
        Integer priority = null;
        if ("入库".equals(type)) {
            priority = 101;
        } else if ("整盘出库".equals(type)) {
            priority = 103;
        } else if ("转库".equals(type)) {
            priority = 102;
        }
        request.setPriority(priority);
        request.setRemark(deviceInst.getRemark());
        request.setTask_code(zlbh.toString());
        // Format is <table>.<statusColumn>.<type>, e.g. "qtzl.<column>.入库". A null table yields
        // "null.<column>.<type>".
        request.setTask_type(new StringBuilder(String.valueOf(table)).append(".").append(an.getStatusColumn()).append(".").append(type).toString());
        if (deviceInst.getRemark() != null) {
            request.setDisplay_message(deviceInst.getRemark());
        }
        (deviceInst.getCarrier()).substring(0, 2);

        request.setContainer_type(0);
        String 出库口 = null;
        if (deviceInst.getTo() != null) {
            request.setTo_location_no(deviceInst.getTo().getKwbh());
        } else {
            // With no target location, the destination is the goto device if set, otherwise the
            // producer.
            if (deviceInst.getGotoDevice() != null) {
                出库口 = deviceInst.getGotoDevice();
            } else {
                出库口 = deviceInst.getProducer();
            }

            request.setTo_location_no(出库口);
        }
        System.out.println("deviceInst.getCarrier():" + deviceInst.getCarrier());

        TaskPublishResponse response = WcsHttpClient.publichTask(request);
        String taskMessage = response.getMessage();
        System.out.println("错误信息" + taskMessage);
        // A failure throws before any source table is touched, so rows stay in their previous
        // status.
        if (response.getCode() != 0) {
            int indexException = taskMessage.indexOf("Exception");
            if (indexException > 0) {
                // Skips "Exception" plus one more character. "x.FooException: busy" becomes "
                // busy". A match at index 0 keeps the whole message.
                taskMessage = taskMessage.substring(indexException + 10);
            }
            throw new RuntimeException(taskMessage);
        }

        if (table != null) { // 更新源表状态
            if (!"cpPddMx".equalsIgnoreCase(table)) {
                // Marks the source row BUSY only if it is not already FINISHED.
                String sql = (new StringBuilder(" ")).append(DB.prepareUpdateStmt(table, an.getStatusColumn()
                        , new String[]{(new StringBuilder(String.valueOf(an.getStatusColumn()))).append("!").toString(), an.getInstructionIDColumn()})).toString();
                wmsdb.preparedUpdate(sql, new Object[]{Instruction.BUSY, Instruction.FINISHED, zlbh}, false);
                // These three tables also record the producer as the tray's entry/exit point
                // (tpcrk).
                if ("ckzl".equalsIgnoreCase(table) || "qtzl".equalsIgnoreCase(table) || "cprkzl".equalsIgnoreCase(table)) {// 同时记录托盘出入口
                    sql = DB.prepareUpdateStmt(table, new String[]{an.getStatusColumn(), "tpcrk"}, new String[]{an.getInstructionIDColumn()});
                    wmsdb.preparedUpdate(sql, new Object[]{Instruction.BUSY, deviceInst.getProducer(), zlbh}, false);
                }
            } else {
                // Schedule detail rows are matched by status != FINISHED, location kwbh and
                // document dh = an.getID(), and also receive the instruction number.
                String sql = (new StringBuilder(" ")).append(DB.prepareUpdateStmt(an.getTable(), new String[]{an.getStatusColumn(), "zlbh"}
                        , new String[]{(new StringBuilder(String.valueOf(an.getStatusColumn()))).append("!").toString(), "kwbh", "dh"})).toString();
                //如果是排单出库更新排单表
                wmsdb.preparedUpdate(sql, new Object[]{Instruction.BUSY, zlbh, Instruction.FINISHED, kwbh, an.getID()}, false);
                // 出库口 is null when the instruction has a target location, so cpgg1 is then
                // cleared.
                wmsdb.preparedUpdate("update cpPddMx set cpgg1=? where zlbh=?", new Object[]{出库口, zlbh}, false);

            }
        }

        ServerUtil.log(wmsdb, table, "给监控下任务", zlbh.toString(),
                (new StringBuilder(" 托盘：")).append(deviceInst.getCarrier()).append("库位：").append(kwbh).toString());
        return zlbh;
    }

    /**
     * 下发SDK
     *
     * @param an 待下发的指令
     * @return 指令编号
     * @throws ConnectionException
     */
    public static Integer 手持下发指令(InstructionFacade an) throws ConnectionException {
        final Instruction deviceInst = an.getInst();
        String kwbh = null;
        if (deviceInst.getFrom() != null) {
            System.out.println("deviceInst.getFrom():" + deviceInst.getFrom());
            kwbh = (deviceInst.getFrom()).getKwbh();
            System.out.println("KWBH:" + kwbh);
            // Every 转库 with a source becomes 入库 without a source. Because the type then is 入库, the
            // target branch below no longer converts it.
            if (deviceInst.getType().equals("转库")) {
                deviceInst.setType("入库");
                deviceInst.setFrom(null);
            }
        }

        if (deviceInst.getTo() != null) {
            kwbh = (deviceInst.getTo()).getKwbh();

            if (deviceInst.getType().equals("转库")) {
                deviceInst.setType("整盘出库");
                deviceInst.setTo(null);
            }
        }

        String table = an.getTable();
        if (table != null) {
            deviceInst.setFootprint(new String[]{an.getStatusColumn(), table});
        }

        if (deviceInst.getNo() == 0) {
            final Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);

            if (logWriter.isInfoLevel()) {
                logWriter.info((new StringBuilder("下发指令")).append(deviceInst).append("给监控系统执行，指令编号 ").append(zlbh).toString());
            }

            deviceInst.setNo(zlbh.intValue());
        }
        final Integer zlbh = new Integer(deviceInst.getNo());
        //下发前查询出仓库dm
        Object ckdm = an.getCkdm();
        if (ckdm == null) {
            // Default warehouse code for this path. The instance method uses 缺省仓库代码 instead.
            ckdm = "LTCK";
        }
        // 整盘出库时，如果仓库设置了flagTpzx，转换指令为拣选出库
        if ("整盘出库".equals(deviceInst.getType())
                && (wmsdb.hasAnyData("SELECT 2 FROM ckxx WHERE dm=? AND flagTpzx=1", ckdm))) {
            deviceInst.setType("拣选出库");
        }
        // 执行一个指令
        TaskPublishRequest request = new TaskPublishRequest();
        request.setContainer_code(deviceInst.getCarrier());
        if (deviceInst.getFrom() != null) {
            request.setFrom_location_no((deviceInst.getFrom()).getKwbh());
        } else {
            request.setFrom_location_no(deviceInst.getProducer());
        }
        //优先级
        final String type = deviceInst.getType();
        Integer priority = null;
        if ("入库".equals(type)) {
            priority = 101;
        } else if ("整盘出库".equals(type)) {
            priority = 103;
        } else if ("转库".equals(type)) {
            priority = 102;
        }
        request.setPriority(priority);
        request.setRemark(deviceInst.getRemark());
        request.setTask_code(zlbh.toString());
        request.setTask_type(new StringBuilder(String.valueOf(table)).append(".").append(an.getStatusColumn()).append(".").append(type).toString());
        if (deviceInst.getRemark() != null) {
            request.setDisplay_message(deviceInst.getRemark());
        }
        // The first two characters of the carrier code select the pallet type. The code must be at
        // least two characters long.
        final String jqtpbh = (deviceInst.getCarrier()).substring(0, 2);
        final String container = wmsdb.getSingleField("select PalletCode from PalletType where TypeID=?", jqtpbh).toString();
        System.out.println("container:" + container);
        if (container.equals("") || container.length() == 0) {
            throw new IllegalArgumentException("下发任务错误,无效的托盘编号");
        }
        // PalletCode must be a decimal integer, or parseInt throws before anything is published.
        request.setContainer_type(Integer.parseInt(container));
        String 出库口 = null;
        if (deviceInst.getTo() != null) {
            request.setTo_location_no(deviceInst.getTo().getKwbh());

        } else {
            // Unlike the instance method, gotoDevice is not consulted here. The destination is
            // always the producer.
            出库口 = deviceInst.getProducer();
            request.setTo_location_no(出库口);
        }
        TaskPublishResponse response = WcsHttpClient.publichTask(request);
        String taskMessage = response.getMessage();
        System.out.println("错误信息" + taskMessage);
        if (response.getCode() != 0) {
            int indexException = taskMessage.indexOf("Exception");
            if (indexException > 0) {
                taskMessage = taskMessage.substring(indexException + 10);
            }
            throw new RuntimeException(taskMessage);
        }
        if (table != null) { // 更新源表状态
            if (!"cpPddMx".equalsIgnoreCase(table)) {
                String sql = (new StringBuilder(" ")).append(DB.prepareUpdateStmt(table, an.getStatusColumn()
                        , new String[]{(new StringBuilder(String.valueOf(an.getStatusColumn()))).append("!").toString(), an.getInstructionIDColumn()})).toString();
                wmsdb.preparedUpdate(sql, new Object[]{Instruction.BUSY, Instruction.FINISHED, zlbh}, false);
                if ("ckzl".equalsIgnoreCase(table) || "qtzl".equalsIgnoreCase(table) || "cprkzl".equalsIgnoreCase(table)) {// 同时记录托盘出入口
                    sql = DB.prepareUpdateStmt(table, new String[]{an.getStatusColumn(), "tpcrk"}, new String[]{an.getInstructionIDColumn()});
                    wmsdb.preparedUpdate(sql, new Object[]{Instruction.BUSY, deviceInst.getProducer(), zlbh}, false);
                }
            } else {
                String sql = (new StringBuilder(" ")).append(DB.prepareUpdateStmt(an.getTable(), new String[]{an.getStatusColumn(), "zlbh"}
                        , new String[]{(new StringBuilder(String.valueOf(an.getStatusColumn()))).append("!").toString(), "kwbh", "dh"})).toString();
                //如果是排单出库更新排单表
                wmsdb.preparedUpdate(sql, new Object[]{Instruction.BUSY, zlbh, Instruction.FINISHED, kwbh, an.getID()}, false);
                wmsdb.preparedUpdate("update cpPddMx set cpgg1=? where zlbh=?", new Object[]{出库口, zlbh}, false);

            }
        }
        ServerUtil.log(wmsdb, table, "给监控下任务", zlbh.toString(), (new StringBuilder(" 托盘：")).append(deviceInst.getCarrier()).append("库位：").append(kwbh).toString());
        return zlbh;
    }

    /**
     * 检查目标库位是否可以下发给监控系统执行
     * 前提是库位的xnkw标志值为0,3,4
     *
     * @param kwbh 库位编号
     * @return 库位的sjcrkdz，不满足条件时为null
     */
    private String 检查目标库位是否可以下发给监控系统执行(Object kwbh) {
        // Returns null both for an unknown location and for one whose xnkw is outside 0, 3 and 4.
        return (String) wmsdb.getSingleField("SELECT sjcrkdz FROM kwjbxx WHERE kwbh=? AND xnkw IN(0,3,4)", kwbh);
    }
}
