/*
 * Runs the production-management operations of the warehouse server. manageOperation takes an
 * operation code and an argument array and routes them to handlers for pallet and cell binding,
 * test-data and grade import, outbound tasks and test cabinets, production demands, station
 * settings and RFID tags. Demands in sc_rwb feed arrangeStock, which creates sc_gcgzb tasks and
 * locks their storage cells; maintainTask later deletes those tasks or confirms arrival, which
 * moves or removes the stock and unlocks the cells. Most handlers collect SQL statements and their
 * parameters in parallel lists, send them in one wmsdb.preparedUpdate call, and then write an
 * operation record through ServerUtil.log.
 */
package com.ralvolor.wms.scgl.server;

import com.ralvolor.rfid.RfidReader;
import com.ralvolor.wms.scgl.data.Constant;
import com.ralvolor.wms.util.ServerUtil;
import com.solrinix.dbvisit.DB;
import com.solrinix.servlet.ASService;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.usun.tools.sjdr.data.ErrLineInfo;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 生产管理（类别 5）：电池与托盘绑定、检测数据与等级导入、检测柜与下架任务、生产需求、
 * 下架工位设定、临时电池、RFID 标签初始化。
 */
public class ScglManager implements OperationInterface, Constant {

    /** 电池维护（29/2）可改的字段 */
    static final String[] CELL_FIELDS = {"dczt", "NG", "NG_Code", "classType", "runStatus", "zjsmwz", "tpbh"};
    /** 生产需求（5/1、5/2）可写的字段 */
    static final String[] RWB_FIELDS = {"sccp", "cpth", "classType", "xqwz", "jhscsl", "kssj", "bzr"};
    /** 检测数据（29/5）可导入的栏位 */
    static final String[] TEST_FIELDS = {"cellNo", "cfwz", "recipeNo", "PC", "T1V", "T2V", "T3V", "T2_T3V",
            "stepIndex", "stepName", "V", "I", "C", "R", "CVTime", "CVCapicity", "TimeConsuming", "NG_Code", "NG"};
    /** 解除电池与托盘的绑定，留下最近托盘与位置 */
    static final String UNBIND = "UPDATE sc_cells SET isBinding='N',zjtpbh=tpbh,zjcfwz=cfwz,tpbh=NULL,cfwz=NULL";
    /** 按库存重算库位的数量、托盘数和托盘号 */
    static final String RECOUNT_CELL = "UPDATE kwjbxx SET zsl=(SELECT ISNULL(SUM(c.sl),0) FROM cpkcxx c WHERE c.kwbh=kwjbxx.kwbh),"
            + "托盘个数=(SELECT COUNT(DISTINCT c.tpbh) FROM cpkcxx c WHERE c.kwbh=kwjbxx.kwbh),"
            + "tpbh=(SELECT MAX(c.tpbh) FROM cpkcxx c WHERE c.kwbh=kwjbxx.kwbh) WHERE kwbh=?";
    /**
     * Clears the lock on one storage cell. deleteTask, arrive and any other caller pass the cell
     * number as the single parameter.
     */
    static final String UNLOCK_CELL = "UPDATE kwjbxx SET sfsd='0',锁定人=NULL,锁定备注=NULL WHERE kwbh=?";

    /**
     * The database that every handler reads and writes; the constructor sets it.
     */
    protected DB wmsdb;

    public ScglManager(DB wmsdb) {
        this.wmsdb = wmsdb;
    }

    /**
     * The first element of the argument array is usually the maintenance type and the second a
     * data map. For OPR_XJGL the whole argument is the list itself.
     */
    @Override
    public Object manageOperation(int opr, Object arg, Object user) throws Exception {
        // When arg is not an Object[], args stays null. Only OPR_XJGL, which uses arg directly,
        // works with that shape.
        Object[] args = arg instanceof Object[] ? (Object[]) arg : null;
        // When the first element is not an Integer, the type is -1, and the handlers that switch
        // on it reject it as unknown. Example: {2, map} gives type 2.
        int type = args != null && args.length > 0 && args[0] instanceof Integer ? ((Integer) args[0]).intValue() : -1;
        // The acting user is the given user object's text; without one, it is the user that
        // ASService reports for the current request.
        String yhm = user != null ? user.toString() : ASService.getUser();
        switch (opr) {
            case OPR_SCXQ_APKC:
                // A string literal is interned, so every block synchronized on "sc_gcgzb" uses the
                // same lock. Arranging stock and maintaining tasks therefore never run at the same
                // time in this JVM.
                synchronized ("sc_gcgzb") {
                    return arrangeStock(String.valueOf(args[0]), yhm);
                }
            case OPR_MT_XQB:
                synchronized ("sc_rwb") {
                    return maintainDemand(type, (Map) args[1], args.length > 2 ? (Map) args[2] : null, yhm);
                }
            case OPR_XJGL:
                return saveStations((List) arg);
            case OPR_初始化_RFID标签:
                // Arguments are the reader code, the box-type code and the lane number, in that
                // order.
                return initTag((String) args[0], (Integer) args[1], (Integer) args[2], yhm);
            case OPR_MT_SCGZJL:
                synchronized ("sc_gcgzb") {
                    return maintainTask(type, (Map) args[1], yhm);
                }
            case OPR_MT_SC_CELLS:
                synchronized ("sc_cells") {
                    return maintainCells(type, (Map) args[1]);
                }
            case OPR_MT_SC_CELLS_TEMP:
                // Only deletion (type 3) is supported for temporary cells.
                if (type != 3) {
                    throw new IllegalArgumentException("未知维护类型 " + type);
                }
                // A false result is taken to mean that no temporary cell rows exist for the
                // pallet.
                if (!wmsdb.preparedUpdate("DELETE FROM sc_cells_temp WHERE pallet_no=?", ((Map) args[1]).get("pallet_no"), false)) {
                    throw new IllegalStateException("托盘 " + ((Map) args[1]).get("pallet_no") + " 没有临时电池记录");
                }
                return null;
            case OPR_IMPORT_CELL_DATA:
                synchronized ("sc_cells") {
                    // Only an explicit Boolean.TRUE in the third element allows a partial import;
                    // null or any other value counts as false.
                    return importGrades((String[]) args[0], (List) args[1], Boolean.TRUE.equals(args[2]));
                }
            default:
                throw new IllegalArgumentException("未知操作 " + opr);
        }
    }

    // ------------------------------------------------------------------ 29 电池

    /**
     * 1 绑定电池到托盘 {cpbh, tpbh, cells: List of [序号, 电池条码]}（2 带 cells 时同样重新绑定）；
     * 2 修改 {字段…, cellNo} 或批量 {字段…, cells: String[]}；3 从托盘中删去 {tpbh, cellNo}；
     * 5 导入检测数据 {tpbh, cpbh, jrwz, zjjrwz, data: byte[]}。
     */
    Object maintainCells(int type, Map d) {
        // Dispatches on type; the data map's expected shape differs per case, as listed above.
        switch (type) {
            case 1:
                return bindCells(d);
            case 2:
                // When type 2 carries a List under "cells", it re-binds the whole pallet. A
                // String[] under "cells" instead means a batch field update.
                if (d.get("cells") instanceof List) {
                    return bindCells(d);
                }
                return modifyCells(d);
            case 3:
                // The update matches only a cell that is bound to the given pallet. UNBIND keeps
                // the old pallet and position in zjtpbh and zjcfwz.
                if (!wmsdb.preparedUpdate(UNBIND + " WHERE cellNo=? AND tpbh=? AND isBinding='Y'",
                        new Object[]{d.get("cellNo"), d.get("tpbh")}, false)) {
                    throw new IllegalStateException("电池 " + d.get("cellNo") + " 并未绑定在托盘 " + d.get("tpbh") + " 上");
                }
                ServerUtil.log(wmsdb, "sc_cells", "从托盘删去电池", String.valueOf(d.get("cellNo")), String.valueOf(d.get("tpbh")));
                return null;
            case 5:
                return importTestData(d);
            default:
                throw new IllegalArgumentException("未知维护类型 " + type);
        }
    }

    /**
     * Returns the number of cells that were listed. Each list element is an Object[] whose first
     * item is the position and whose second is the cell barcode.
     */
    private Integer bindCells(Map d) {
        String tpbh = str(d.get("tpbh"));
        List cells = (List) d.get("cells");
        if (tpbh == null || cells == null || cells.isEmpty()) {
            throw new IllegalArgumentException("托盘号和电池不能为空");
        }
        // A bound cell that already has sywz or jrwz set means the pallet is already grouped, so
        // binding is refused.
        if (wmsdb.hasAnyData("SELECT 2 FROM sc_cells WHERE tpbh=? AND isBinding='Y' AND (sywz IS NOT NULL OR jrwz IS NOT NULL)", tpbh)) {
            throw new IllegalStateException("托盘 " + tpbh + " 已经有组盘记录");
        }
        List<String> sqls = new ArrayList<String>();
        List<Object[]> values = new ArrayList<Object[]>();
        // The first statement unbinds every cell now on the pallet. The later statements in the
        // batch rebind the listed cells, so the new list replaces the old one. The statements must
        // run in this order.
        sqls.add(UNBIND + " WHERE tpbh=? AND isBinding='Y'");
        values.add(new Object[]{tpbh});
        for (Object one : cells) {
            Object[] cell = (Object[]) one;
            String cfwz = String.valueOf(cell[0]), cellNo = str(cell[1]);
            // Looks for the same cell bound to a different pallet. Any result other than DB.EMPTY
            // is taken as that pallet's number, and the whole call fails before anything is
            // written.
            Object other = wmsdb.getSingleField("SELECT tpbh FROM sc_cells WHERE cellNo=? AND isBinding='Y' AND tpbh<>?",
                    new Object[]{cellNo, tpbh});
            if (other != DB.EMPTY) {
                throw new IllegalStateException("电池 " + cellNo + " 已绑定在托盘 " + other + " 上");
            }
            // A known cell is updated in place; an unknown barcode gets a new row. Both cases end
            // bound with runStatus 待分选.
            if (wmsdb.hasAnyData("SELECT 2 FROM sc_cells WHERE cellNo=?", cellNo)) {
                sqls.add("UPDATE sc_cells SET tpbh=?,cfwz=?,cpbh=?,isBinding='Y',runStatus='待分选',jrsj=GETDATE() WHERE cellNo=?");
                values.add(new Object[]{tpbh, cfwz, d.get("cpbh"), cellNo});
            } else {
                sqls.add("INSERT INTO sc_cells(cellNo,tpbh,cfwz,cpbh,isBinding,runStatus,jrsj,scsj) VALUES(?,?,?,?,'Y','待分选',GETDATE(),GETDATE())");
                values.add(new Object[]{cellNo, tpbh, cfwz, d.get("cpbh")});
            }
        }
        // Nothing is written until every cell has passed the checks above; then all statements go
        // out in this one call.
        wmsdb.preparedUpdate(sqls, values, true);
        ServerUtil.log(wmsdb, "sc_cells", "电池绑定托盘", tpbh, cells.size() + " 个电池");
        return Integer.valueOf(cells.size());
    }

    /**
     * Returns the number of targeted cells. An empty string in a field is stored as null.
     */
    private Integer modifyCells(Map d) {
        Map<String, Object> set = new LinkedHashMap<String, Object>();
        for (String f : CELL_FIELDS) { // with one cellNo, tpbh names the cell's pallet (Cell), not a new one (Cell2F)
            if (d.containsKey(f) && !(d.get("cellNo") != null && "tpbh".equals(f))) {
                set.put(f, d.get(f) == null || "".equals(d.get(f)) ? null : d.get(f));
            }
        }
        if (set.isEmpty()) {
            throw new IllegalArgumentException("未修改任何字段");
        }
        // The batch form takes the String[] under "cells"; otherwise the single cellNo becomes a
        // one-element array.
        Object[] cells = d.get("cells") instanceof Object[] ? (Object[]) d.get("cells") : new Object[]{d.get("cellNo")};
        // One question mark is generated per cell. The parameters follow the placeholders: the SET
        // values come first, then the cell numbers. Example: fields {dczt, NG} and cells [A, B]
        // give parameters [dczt, NG, A, B].
        StringBuilder sql = new StringBuilder(DB.prepareUpdateStmt("sc_cells", set.keySet().toArray(), null))
                .append(" WHERE cellNo IN(").append(DB.createQuestionMarks(cells.length)).append(')');
        List<Object> params = new ArrayList<Object>(set.values());
        params.addAll(Arrays.asList(cells));
        // A false result is reported as the cells not existing.
        if (!wmsdb.preparedUpdate(sql.toString(), params.toArray(), false)) {
            throw new IllegalStateException("电池 " + Arrays.toString(cells) + " 不存在");
        }
        // The log records only the first cell number together with the changed fields.
        ServerUtil.log(wmsdb, "sc_cells", "修改电池", String.valueOf(cells[0]), set.toString());
        return Integer.valueOf(cells.length);
    }

    /**
     * 检测柜导出的检测数据：第一行以 RD 开头，其后是栏位名；以后每行第一项是记录号，其后是各栏的值
     * （逗号或制表符分隔）。电池按 cellNo，或按托盘上的位置 cfwz 找到；每行记入 sc_cells_jcjg，
     * 电池的检测次数加一。有一行对不上托盘上的电池，整批不保存。
     */
    private Integer importTestData(Map d) {
        String tpbh = str(d.get("tpbh"));
        // The data is decoded as UTF-8 and split into lines. The \s* around each line break also
        // swallows blank lines, so empty lines between rows produce no rows.
        String[] lines = new String((byte[]) d.get("data"), StandardCharsets.UTF_8).trim().split("\\s*\\r?\\n\\s*");
        String[] head = lines[0].split("\\s*[,\\t]\\s*");
        if (!head[0].startsWith("RD") || head.length < 2) {
            throw new IllegalArgumentException("检测数据应该是RD字符开头，其后是栏位名");
        }
        for (int i = 1; i < head.length; i++) {
            // Header names are matched to TEST_FIELDS ignoring case and replaced with the
            // canonical spelling. An unknown name fails the whole import.
            head[i] = column(TEST_FIELDS, head[i]);
        }
        List<String> sqls = new ArrayList<String>();
        List<Object[]> values = new ArrayList<Object[]>();
        // Record numbers continue from the current maximum in sc_cells_jcjg. Example: a maximum of
        // 40 and three data lines give 41, 42 and 43.
        Object jlh = wmsdb.getSingleField("SELECT ISNULL(MAX(jlh),0) FROM sc_cells_jcjg", null);
        int next = Integer.parseInt(String.valueOf(jlh));
        for (int n = 1; n < lines.length; n++) {
            // The -1 limit keeps trailing empty fields, so an empty last column still maps to
            // null.
            String[] v = lines[n].split("\\s*[,\\t]\\s*", -1);
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            // Index 0 of each line is the record number and is skipped. A line shorter than the
            // header simply leaves out the missing columns.
            for (int i = 1; i < head.length && i < v.length; i++) {
                row.put(head[i], v[i].length() == 0 ? null : v[i]);
            }
            // Looks the cell up by barcode when the row has one, otherwise by its position; in
            // both cases only among cells bound to this pallet.
            Map cell = row.get("cellNo") != null
                    ? wmsdb.getSingleRow("SELECT cellNo,cfwz FROM sc_cells WHERE cellNo=? AND isBinding='Y' AND tpbh=?",
                    new Object[]{row.get("cellNo"), tpbh})
                    : wmsdb.getSingleRow("SELECT cellNo,cfwz FROM sc_cells WHERE cfwz=? AND isBinding='Y' AND tpbh=?",
                    new Object[]{row.get("cfwz"), tpbh});
            if (cell == null) {
                throw new IllegalStateException("第 " + (n + 1) + " 行：托盘 " + tpbh + " 上没有电池 "
                        + (row.get("cellNo") != null ? row.get("cellNo") : "位置 " + row.get("cfwz")));
            }
            // The stored barcode and position overwrite whatever the file gave, so the record
            // always matches the bound cell.
            row.put("cellNo", cell.get("cellNo"));
            row.put("cfwz", cell.get("cfwz"));
            row.put("jlh", Integer.valueOf(++next));
            row.put("tpbh", tpbh);
            // The inbound location jrwz from the request becomes the record's kwbh.
            row.put("kwbh", d.get("jrwz"));
            row.put("jlsj", new Timestamp(System.currentTimeMillis()));
            // row is a LinkedHashMap, so the column list from keySet and the parameters from
            // values stay in the same order.
            sqls.add(DB.prepareInsertStmt("sc_cells_jcjg", row.keySet().toArray(new String[0])));
            values.add(row.values().toArray());
            // NG and NG_Code are copied to the cell only when the row has at least one of them;
            // otherwise only the test count rises.
            if (row.get("NG") != null || row.get("NG_Code") != null) {
                sqls.add("UPDATE sc_cells SET jccs=ISNULL(jccs,0)+1,NG=?,NG_Code=? WHERE cellNo=?");
                values.add(new Object[]{row.get("NG"), row.get("NG_Code"), cell.get("cellNo")});
            } else {
                sqls.add("UPDATE sc_cells SET jccs=ISNULL(jccs,0)+1 WHERE cellNo=?");
                values.add(new Object[]{cell.get("cellNo")});
            }
        }
        // sqls is empty only when the file had a header and no data lines.
        if (sqls.isEmpty()) {
            throw new IllegalArgumentException("没有检测数据行");
        }
        wmsdb.preparedUpdate(sqls, values, true);
        ServerUtil.log(wmsdb, "sc_cells_jcjg", "导入检测数据", tpbh, (lines.length - 1) + " 行");
        // Returns the number of data lines, which is also the number of records inserted.
        return Integer.valueOf(lines.length - 1);
    }

    /** 40 按电池条码导入等级：每行 cellNo、classType；找不到的电池记为错误行。 */
    ErrLineInfo[] importGrades(String[] fields, List rows, boolean ignoreError) {
        // Field names may carry a table prefix; the text after the first dot is compared. Example:
        // "sc_cells.cellNo" matches cellNo, and a name with no dot is used whole.
        int iCell = -1, iClass = -1;
        for (int i = 0; i < fields.length; i++) {
            String f = fields[i].substring(fields[i].indexOf('.') + 1);
            if ("cellNo".equalsIgnoreCase(f)) {
                iCell = i;
            } else if ("classType".equalsIgnoreCase(f)) {
                iClass = i;
            }
        }
        if (iCell < 0 || iClass < 0) {
            throw new IllegalArgumentException("导入的栏位须有电池条码和等级");
        }
        List<ErrLineInfo> errs = new ArrayList<ErrLineInfo>();
        List<Object[]> updates = new ArrayList<Object[]>();
        for (int i = 0; i < rows.size(); i++) {
            Object r = rows.get(i);
            // A row may arrive as an Object[] or as a List.
            List v = r instanceof Object[] ? Arrays.asList((Object[]) r) : (List) r;
            Object cellNo = v.get(iCell);
            // A null or unknown barcode becomes an error line with the row's 0-based index.
            if (cellNo == null || !wmsdb.hasAnyData("SELECT 2 FROM sc_cells WHERE cellNo=?", cellNo)) {
                errs.add(new ErrLineInfo(i, "电池 " + cellNo + " 不存在"));
            } else {
                updates.add(new Object[]{v.get(iClass), cellNo});
            }
        }
        // With errors present, nothing is written unless ignoreError is set; the error lines are
        // returned either way.
        if (!updates.isEmpty() && (errs.isEmpty() || ignoreError)) {
            // The single statement runs once per parameter array in updates.
            wmsdb.preparedUpdate("UPDATE sc_cells SET classType=? WHERE cellNo=?", updates, false);
            ServerUtil.log(wmsdb, "sc_cells", "导入电池等级", null, updates.size() + " 行");
        }
        return errs.toArray(new ErrLineInfo[0]);
    }

    // ------------------------------------------------------------------ 28 下架任务与检测柜

    /**
     * 3 删除任务 {zt, zlbh}；5 确认托盘已抵达 {zt, zlbh, qx, ly}；8 检测完毕，生成检测柜库位的
     * 整盘出库指令 {yhm, kwbh, tpbh}（库位已锁定时为 null）；9 补发托盘的电池数据 {yhm, kwbh, tpbh}。
     */
    Object maintainTask(int type, Map d, String yhm) {
        // Types 3 and 5 both load the task and refuse it once it has arrived (zt 2) or been handed
        // over (zt 9).
        switch (type) {
            case 3:
            case 5: {
                // sl is cast to INT so that it can be subtracted from or added to the demand's
                // counts.
                Map task = wmsdb.getSingleRow("SELECT zt,tpbh,ly,qx,rwbh,CAST(sl AS INT) sl FROM sc_gcgzb WHERE zlbh=?", d.get("zlbh"));
                if (task == null) {
                    throw new IllegalStateException("作业任务 " + d.get("zlbh") + " 不存在");
                }
                if ("2".equals(task.get("zt")) || "9".equals(task.get("zt"))) {
                    throw new IllegalStateException("作业任务 " + d.get("zlbh") + " 已抵达或已交接");
                }
                return type == 3 ? deleteTask(d.get("zlbh"), task) : arrive(d.get("zlbh"), task);
            }
            case 8:
                return testFinished(str(d.get("kwbh")), str(d.get("tpbh")), yhm);
            case 9:
                return resendCells(str(d.get("kwbh")), str(d.get("tpbh")));
            default:
                throw new IllegalArgumentException("未知维护类型 " + type);
        }
    }

    /** The task's demand gets its quantity back, and its state 未开始 when none of its tasks stays. */
    private Object deleteTask(Object zlbh, Map task) {
        // Four statements in order: delete the task, unlock ly, unlock qx, and give the quantity
        // back to the demand. Because the delete runs first, NOT EXISTS no longer sees this task.
        // Example: sjscsl 300 minus sl 100 leaves 200, and zt returns from 1 to 0 when no task of
        // the demand remains.
        List<String> sqls = new ArrayList<String>(Arrays.asList("DELETE FROM sc_gcgzb WHERE zlbh=?", UNLOCK_CELL, UNLOCK_CELL,
                "UPDATE sc_rwb SET sjscsl=ISNULL(sjscsl,0)-?,zt=CASE WHEN zt='1' AND NOT EXISTS(SELECT 2 FROM sc_gcgzb g WHERE g.rwbh=sc_rwb.rwbh)"
                + " THEN '0' ELSE zt END WHERE rwbh=?"));
        // The parameter list matches the statements one to one; only the last one needs an array.
        wmsdb.preparedUpdate(sqls, Arrays.asList(zlbh, task.get("ly"), task.get("qx"), new Object[]{task.get("sl"), task.get("rwbh")}), true);
        ServerUtil.log(wmsdb, "sc_gcgzb", "删除作业任务", String.valueOf(zlbh));
        return null;
    }

    /** 托盘离开出库库位 ly：有入库库位 qx 时库存转入 qx，否则出库（电池记离库时间）。 */
    private Object arrive(Object zlbh, Map task) {
        // str turns an empty qx into null, which selects the outbound branch below.
        Object tpbh = task.get("tpbh"), ly = task.get("ly"), qx = str(task.get("qx"));
        List<String> sqls = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        sqls.add("UPDATE sc_gcgzb SET zt='2',ddsj=GETDATE() WHERE zlbh=?");
        values.add(zlbh);
        // ydds is stored as text, so it is cast to INT, increased by the task quantity and cast
        // back. Example: "200" plus 100 gives "300".
        sqls.add("UPDATE sc_rwb SET ydds=CAST(ISNULL(CAST(ydds AS INT),0)+? AS VARCHAR(100)) WHERE rwbh=?");
        values.add(new Object[]{task.get("sl"), task.get("rwbh")});
        if (qx != null) {
            // The pallet's stock at ly moves to qx and takes the warehouse name of the qx cell.
            sqls.add("UPDATE cpkcxx SET kwbh=?,ckmc=(SELECT ckmc FROM kwjbxx WHERE kwbh=?) WHERE tpbh=? AND kwbh=?");
            values.add(new Object[]{qx, qx, tpbh, ly});
            sqls.add("UPDATE kwjbxx SET 最近托盘放入时间=GETDATE(),最近放托盘指令号=? WHERE kwbh=?");
            values.add(new Object[]{zlbh, qx});
            // After the move, qx is recounted from its stock and unlocked.
            sqls.add(RECOUNT_CELL);
            values.add(qx);
            sqls.add(UNLOCK_CELL);
            values.add(qx);
        } else {
            // Without qx, the stock row is deleted and the pallet's bound cells get a leave time.
            sqls.add("DELETE FROM cpkcxx WHERE tpbh=? AND kwbh=?");
            values.add(new Object[]{tpbh, ly});
            sqls.add("UPDATE sc_cells SET lksj=GETDATE() WHERE tpbh=? AND isBinding='Y'");
            values.add(tpbh);
        }
        // The source cell ly is always stamped, recounted and unlocked, whichever branch ran.
        sqls.add("UPDATE kwjbxx SET 最近托盘取走时间=GETDATE(),最近取托盘指令号=? WHERE kwbh=?");
        values.add(new Object[]{zlbh, ly});
        sqls.add(RECOUNT_CELL);
        values.add(ly);
        sqls.add(UNLOCK_CELL);
        values.add(ly);
        wmsdb.preparedUpdate(sqls, values, true);
        ServerUtil.log(wmsdb, "sc_gcgzb", "确认托盘已抵达", String.valueOf(zlbh), tpbh + " " + ly + "→" + qx);
        return null;
    }

    /**
     * Returns the outbound instruction, or null when the cell was already locked.
     */
    private Instruction testFinished(String kwbh, String tpbh, String yhm) {
        Map cell = wmsdb.getSingleRow("SELECT ckmc,sfsd,tpbh FROM kwjbxx WHERE kwbh=?", kwbh);
        if (cell == null) {
            throw new IllegalArgumentException("库位 " + kwbh + " 不存在");
        }
        // Without a given pallet, the pallet recorded on the cell is used.
        if (tpbh == null) {
            tpbh = str(cell.get("tpbh"));
        }
        if (tpbh == null) {
            throw new IllegalStateException("库位 " + kwbh + " 上没有托盘");
        }
        // The instruction number is taken before locking and stored as the lock value sfsd, which
        // ties the cell to the ckzl rows inserted next.
        Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
        // The update matches only when sfsd is null or '0'. A false result means another lock
        // holds the cell, and nothing further is written.
        if (!wmsdb.preparedUpdate("UPDATE kwjbxx SET sfsd=?,锁定人=?,锁定备注='检测完毕出库',sdsj=GETDATE() WHERE kwbh=? AND ISNULL(sfsd,'0')='0'",
                new Object[]{zlbh.toString(), yhm, kwbh}, false)) {
            return null;
        }
        // 托盘在库位上的库存记为一条出库指令（ckzl），每条库存一行、行号接着 ckzl 的行号，监控系统反馈完成时按它出库
        wmsdb.preparedUpdate("INSERT INTO ckzl(zlbh,jlh,ckmc,kwbh,tpbh,cpbh,lpxx,zlzt,txm,gydw,sl,ykcs,zt,scsj,czr)"
                + " SELECT ?,(SELECT ISNULL(MAX(jlh),0) FROM ckzl)+ROW_NUMBER() OVER (ORDER BY jlh),ckmc,kwbh,tpbh,cpbh,lpxx,zlzt,txm,gydw,sl,sl,'0',GETDATE(),? FROM cpkcxx WHERE kwbh=? AND tpbh=?",
                new Object[]{zlbh, yhm, kwbh, tpbh}, true);
        // The instruction carries the pallet, the source cell and the type 整盘出库, and goes back to
        // the caller.
        Instruction inst = new Instruction(zlbh);
        inst.setFootprint(new String[]{"zt", "ckzl"});
        inst.setType("整盘出库");
        inst.setCarrier(tpbh);
        inst.setFrom(new StockCell(kwbh));
        inst.setRemark("检测完毕 " + kwbh);
        ServerUtil.log(wmsdb, "kwjbxx", "确认检测完毕", kwbh, tpbh);
        return inst;
    }

    /** 托盘已绑定的电池（位置=条码）记入 MES 日志，供检测柜取用。 */
    private Integer resendCells(String kwbh, String tpbh) {
        // Cells are listed in position order. An empty result fails before anything is logged.
        List<Map> cells = wmsdb.getMappedRowsData("SELECT cfwz,cellNo FROM sc_cells WHERE tpbh=? AND isBinding='Y' ORDER BY cfwz", tpbh);
        if (cells.isEmpty()) {
            throw new IllegalStateException("托盘 " + tpbh + " 没有绑定电池");
        }
        // Example message: 库位 K1 托盘 T1: 1=C001 2=C002.
        StringBuilder msg = new StringBuilder("库位 ").append(kwbh).append(" 托盘 ").append(tpbh).append(':');
        for (Map one : cells) {
            msg.append(' ').append(one.get("cfwz")).append('=').append(one.get("cellNo"));
        }
        // The message goes to mes_log with type 补发电池数据 and level '3'. The method returns the
        // number of cells listed.
        wmsdb.preparedUpdate("INSERT INTO mes_log(log_time,log_type,log_level,log_message) VALUES(GETDATE(),'补发电池数据','3',?)",
                msg.toString(), true);
        return Integer.valueOf(cells.size());
    }

    // ------------------------------------------------------------------ 5 / 4 生产需求

    /**
     * 1 增加 [old null, 新值]（编号 XQyyyyMMdd-nnn）；2 修改 [旧行, 改了的值]；3 删除 {rwbh, sjscsl}
     * （已交付的不能删）；5 变更状态 {rwbh, zt}（只能向前）。
     */
    Object maintainDemand(int type, Map old, Map nw, String yhm) {
        switch (type) {
            case 1: {
                // pick keeps only the RWB_FIELDS keys present in the map and turns empty strings
                // into null.
                Map<String, Object> row = pick(nw, RWB_FIELDS);
                if (row.get("sccp") == null || !wmsdb.hasAnyData("SELECT 2 FROM cpxx WHERE cpbh=?", row.get("sccp"))) {
                    throw new IllegalArgumentException("产品 " + row.get("sccp") + " 不存在");
                }
                // Demand numbers restart each day: the prefix carries today's date, and the
                // highest number with that prefix gives the next suffix.
                String prefix = "XQ" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
                Object last = wmsdb.getSingleField("SELECT MAX(rwbh) FROM sc_rwb WHERE rwbh LIKE ?", prefix + "%");
                // When last is DB.NULL or DB.EMPTY, numbering starts at 1. Otherwise the text
                // after the prefix is parsed. Example: a highest suffix of 007 gives 008.
                int n = last == DB.NULL || last == DB.EMPTY ? 1 : Integer.parseInt(last.toString().substring(prefix.length())) + 1;
                String rwbh = prefix + String.format("%03d", n);
                row.put("rwbh", rwbh);
                // A new demand starts in state 0 with nothing delivered; the author defaults to
                // the acting user.
                row.put("zt", "0");
                row.put("sjscsl", Integer.valueOf(0));
                if (row.get("bzr") == null) {
                    row.put("bzr", yhm);
                }
                wmsdb.preparedUpdate(DB.prepareInsertStmt("sc_rwb", row.keySet().toArray(new String[0])), row.values().toArray(), true);
                ServerUtil.log(wmsdb, "sc_rwb", "增加", rwbh);
                return rwbh;
            }
            case 2: {
                Map<String, Object> set = pick(nw, RWB_FIELDS);
                // cpth is never changed by a modification, even when it is sent.
                set.remove("cpth");
                if (set.isEmpty()) {
                    return null;
                }
                List<Object> params = new ArrayList<Object>(set.values());
                params.add(old.get("rwbh"));
                // Completed demands (zt 2) are left untouched. A false result covers both a
                // missing and a completed demand.
                if (!wmsdb.preparedUpdate(DB.prepareUpdateStmt("sc_rwb", set.keySet().toArray(), "rwbh") + " AND zt<>'2'",
                        params.toArray(), false)) {
                    throw new IllegalStateException("需求 " + old.get("rwbh") + " 不存在或已完成");
                }
                ServerUtil.log(wmsdb, "sc_rwb", "修改", String.valueOf(old.get("rwbh")), set.toString());
                return null;
            }
            case 3:
                // Deletion matches only while sjscsl is null or 0.
                if (!wmsdb.preparedUpdate("DELETE FROM sc_rwb WHERE rwbh=? AND ISNULL(sjscsl,0)=0", old.get("rwbh"), false)) {
                    throw new IllegalStateException("需求 " + old.get("rwbh") + " 已经安排电池，不允许删除");
                }
                ServerUtil.log(wmsdb, "sc_rwb", "删除", String.valueOf(old.get("rwbh")));
                return null;
            case 5: {
                // The zt in the map is the target state. The update matches only when the current
                // state, read as an integer, is lower. Example: current 1 to target 2 passes, but
                // target 1 is refused.
                Object zt = old.get("zt");
                if (!wmsdb.preparedUpdate("UPDATE sc_rwb SET zt=? WHERE rwbh=? AND CAST(zt AS INT)<?",
                        new Object[]{String.valueOf(zt), old.get("rwbh"), zt}, false)) {
                    throw new IllegalStateException("需求 " + old.get("rwbh") + " 不能变更到状态 " + zt);
                }
                ServerUtil.log(wmsdb, "sc_rwb", "变更状态", String.valueOf(old.get("rwbh")), String.valueOf(zt));
                return null;
            }
            default:
                throw new IllegalArgumentException("未知维护类型 " + type);
        }
    }

    /**
     * 为需求安排出库：未交付的数量由合格、未锁定的实库位上该产品的托盘补足（先入先出），
     * 每个托盘一条下架任务（sc_gcgzb），库位锁定，需求的已交付数增加、状态为执行中。
     * 返回安排的数量：0 已交付足够，-2 没有可用库存。
     */
    Integer arrangeStock(String rwbh, String yhm) {
        // need is the planned quantity minus what is already delivered, with a null counting as 0.
        Map rwb = wmsdb.getSingleRow("SELECT sccp,classType,ISNULL(jhscsl,0)-ISNULL(sjscsl,0) need,zt FROM sc_rwb WHERE rwbh=?", rwbh);
        if (rwb == null) {
            throw new IllegalArgumentException("需求 " + rwbh + " 不存在");
        }
        double need = ServerUtil.doubleValue(rwb.get("need"));
        if (need <= 0) {
            return Integer.valueOf(0);
        }
        String classType = str(rwb.get("classType"));
        // Candidate pallets hold this product with zlzt 2 and sit on unlocked cells with xnkw '0'.
        // They have no task other than arrived or handed over. When the demand has a classType,
        // they also need a bound cell of that grade. classType is passed twice, once for the null
        // test and once for the match. Oldest receipt time comes first.
        List<Map> pallets = wmsdb.getMappedRowsData("SELECT c.tpbh,c.kwbh,MAX(c.zlzt) zlzt,SUM(c.sl) sl,MIN(c.rksj) rksj"
                + " FROM cpkcxx c JOIN kwjbxx k ON c.kwbh=k.kwbh"
                + " WHERE c.cpbh=? AND c.zlzt='2' AND ISNULL(k.sfsd,'0')='0' AND k.xnkw='0'"
                + " AND NOT EXISTS(SELECT 2 FROM sc_gcgzb g WHERE g.tpbh=c.tpbh AND g.zt NOT IN('2','9'))"
                + " AND (CAST(? AS VARCHAR(100)) IS NULL OR EXISTS(SELECT 2 FROM sc_cells s WHERE s.tpbh=c.tpbh AND s.isBinding='Y' AND s.classType=?))"
                + " GROUP BY c.tpbh,c.kwbh ORDER BY MIN(c.rksj),c.tpbh", new Object[]{rwb.get("sccp"), classType, classType});
        if (pallets.isEmpty()) {
            return Integer.valueOf(-2);
        }
        List<String> sqls = new ArrayList<String>();
        List<Object[]> values = new ArrayList<Object[]>();
        double arranged = 0;
        // Whole pallets are taken until the need is covered, so the last one may overshoot.
        // Example: a need of 250 and pallets of 100 each give three tasks and 300 arranged.
        for (Map p : pallets) {
            if (arranged >= need) {
                break;
            }
            // Each pallet gets its own instruction number as its task number.
            Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
            sqls.add("INSERT INTO sc_gcgzb(zlbh,zt,tpbh,ly,cpbh,zlzt,sl,rksj,scsj,rq,rwbh) VALUES(?,'0',?,?,?,?,?,?,GETDATE(),CAST(GETDATE() AS DATE),?)");
            values.add(new Object[]{zlbh, p.get("tpbh"), p.get("kwbh"), rwb.get("sccp"), p.get("zlzt"), p.get("sl"), str(p.get("rksj")), rwbh});
            // Cells reserved for a demand are locked with the value '-1', not with an instruction
            // number.
            sqls.add("UPDATE kwjbxx SET sfsd='-1',锁定人=?,锁定备注=?,sdsj=GETDATE() WHERE kwbh=?");
            values.add(new Object[]{yhm, "生产需求 " + rwbh, p.get("kwbh")});
            arranged += ServerUtil.doubleValue(p.get("sl"));
        }
        // The arranged total is truncated to an int and added to sjscsl, and state 0 becomes 1.
        sqls.add("UPDATE sc_rwb SET sjscsl=ISNULL(sjscsl,0)+?,zt=CASE WHEN zt='0' THEN '1' ELSE zt END WHERE rwbh=?");
        values.add(new Object[]{Integer.valueOf((int) arranged), rwbh});
        wmsdb.preparedUpdate(sqls, values, true);
        // Each pallet adds two statements and the demand update adds one, so (size - 1) / 2 is the
        // pallet count. Example: 7 statements give 3 pallets.
        ServerUtil.log(wmsdb, "sc_rwb", "安排出库", rwbh, (sqls.size() - 1) / 2 + " 托盘 " + arranged);
        return Integer.valueOf((int) arranged);
    }

    // ------------------------------------------------------------------ 6 下架设定、9 RFID

    /** 各工位的计划出库电池编码与存储时长 {gwid, gwcs1, gwcs2, gwcs8}。 */
    Object saveStations(List<Map> stations) {
        // Stations are checked one by one before anything is written, so one bad product code
        // saves none of them.
        List<Object[]> values = new ArrayList<Object[]>(stations.size());
        for (Map one : stations) {
            Object cpbh = one.get("gwcs1");
            // A null or empty gwcs1 skips the product check and is stored as null.
            if (cpbh != null && !"".equals(cpbh) && !wmsdb.hasAnyData("SELECT 2 FROM cpxx WHERE cpbh=?", cpbh)) {
                throw new IllegalArgumentException("电池编码 " + cpbh + " 不存在");
            }
            values.add(new Object[]{"".equals(cpbh) ? null : cpbh, str(one.get("gwcs2")), str(one.get("gwcs8")),
                    one.get("gwid")});
        }
        // The single UPDATE runs once per station, and gwid is the last parameter to match the
        // WHERE clause.
        wmsdb.preparedUpdate("UPDATE sc_gwxx SET gwcs1=?,gwcs2=?,gwcs8=? WHERE gwid=?", values, false);
        ServerUtil.log(wmsdb, "sc_gwxx", "下架设定", null, values.size() + " 个工位");
        return null;
    }

    /** 把箱型代码和空箱积放通道写入拣料工位读写器上的标签；成功时返回 null。 */
    Object initTag(String reader, Integer boxType, Integer lane, String yhm) throws Exception {
        // The reader must be registered in usun_dm_mc_dzb under sbm 拣料工位.
        if (reader == null || !wmsdb.hasAnyData("SELECT 2 FROM usun_dm_mc_dzb WHERE sbm='拣料工位' AND dm=?", reader)) {
            throw new IllegalArgumentException("读写器 " + reader + " 不存在");
        }
        // Two bytes are written: box type, then lane. byteValue keeps only the low 8 bits.
        // Example: 300 becomes 44.
        RfidReader.open(reader).write(new byte[]{boxType.byteValue(), lane.byteValue()});
        ServerUtil.log(wmsdb, "usun_dm_mc_dzb", "初始化RFID标签", reader, "箱型 " + boxType + " 通道 " + lane);
        return null;
    }

    // ------------------------------------------------------------------ helpers

    private static String str(Object o) {
        // Treats null, DB.NULL, DB.EMPTY and the empty string alike as null; any other value
        // becomes its text.
        return o == null || o == DB.NULL || o == DB.EMPTY || "".equals(o) ? null : o.toString();
    }

    /** The column of list named f (any case); an unknown name is refused. */
    private static String column(String[] list, String f) {
        for (String one : list) {
            if (one.equalsIgnoreCase(f)) {
                return one;
            }
        }
        throw new IllegalArgumentException("检测数据的栏位 " + f + " 不存在");
    }

    /**
     * Only the fields present in d are returned, so an update built from the result leaves absent
     * columns alone. A null d gives an empty map. Keys and values of the same HashMap keep the
     * same order, so the statements built from them line up.
     */
    private static Map<String, Object> pick(Map d, String[] fields) {
        Map<String, Object> row = new HashMap<String, Object>();
        for (String f : fields) {
            if (d != null && d.containsKey(f)) {
                row.put(f, d.get(f) == null || "".equals(d.get(f)) ? null : d.get(f));
            }
        }
        return row;
    }
}
