package com.ralvolor.wms.stock.server;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.ASService;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.util.SerialNumber;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CkczManager implements OperationInterface, MaintainType, SysConstant {
    private static DB wmsdb;
    private static LogWriter logWriter;

    /**
     * When keysValue is null, the key values are taken from the map and the key fields are left
     * out of the SET list. When keysValue is given, every map entry is written, including any key
     * fields.
     */
    public void updateRow(String table, Object keys, Object keysValue, Map updatedFieldsAndValue) {
        List updatedFields = new ArrayList(updatedFieldsAndValue.size() + 1);
        List values = new ArrayList(updatedFields.size() + 1);
        String fieldName;
        int i = 0;
        Object[] keysValueArray = null;
        List keysFields = null;
        if (keysValue == null) {
            keysFields = new ArrayList(1);
            if (keys instanceof String) {
                fieldName = (String) keys;
                keysValueArray = new Object[]{updatedFieldsAndValue.get(fieldName)};
                keysFields.add(fieldName);
            } else if (keys instanceof String[]) {
                String[] keysArray = (String[]) keys;
                keysValueArray = new Object[keysArray.length];
                for (i = 0; i < keysArray.length; i++) {
                    fieldName = keysArray[i];
                    keysFields.add(fieldName);
                    keysValueArray[i] = updatedFieldsAndValue.get(fieldName);
                }
            }
        } else {
            if (keysValue instanceof Object[]) {
                keysValueArray = (Object[]) keysValue;
            } else {
                keysValueArray = new Object[]{keysValue};
            }
        }
        Iterator fields = updatedFieldsAndValue.entrySet().iterator();
        while (fields.hasNext()) {
            Map.Entry field = (Map.Entry) fields.next();
            fieldName = (String) field.getKey();
            // Key fields are bound only in the WHERE part, so a key read from the map is never
            // assigned to itself.
            if (keysFields != null && keysFields.indexOf(fieldName) >= 0) {
                continue;
            }
            updatedFields.add(fieldName);
            values.add(field.getValue());
        }
        // Key values go after the SET values because the prepared statement binds its WHERE
        // parameters last.
        if (keysValueArray != null) {
            for (i = 0; i < keysValueArray.length; i++) {
                values.add(keysValueArray[i]);
            }
        }
        wmsdb.preparedUpdate(DB.prepareUpdateStmt(table, updatedFields.toArray(new String[updatedFields.size()]), keys), values.toArray(), true);
        ServerUtil.log(wmsdb, table, "修改指定表上字段的值", Arrays.asList(keysValueArray).toString(), updatedFieldsAndValue.toString());
    }

    private void 修改库存记录字段(String tpbh, String kwbh, Object 新值, String field) {
        // The field name is put straight into the SQL text, so it must be a column of cpkcxx. The
        // value is read before and after the update so the log holds both.
        String timeBefore = (String) wmsdb.getSingleField("SELECT " + field + " FROM cpkcxx WHERE kwbh=? AND tpbh=?", new Object[]{kwbh, tpbh});
        wmsdb.preparedUpdate("UPDATE cpkcxx SET " + field + "=? WHERE kwbh=? AND tpbh=?", new Object[]{新值, kwbh, tpbh}, true);
        String timeAfter = (String) wmsdb.getSingleField("SELECT " + field + " FROM cpkcxx WHERE kwbh=? AND tpbh=?", new Object[]{kwbh, tpbh});
        ServerUtil.log(wmsdb, "cpkcxx", "修改" + field, kwbh, tpbh + " 新值 " + timeAfter + " 之前值 " + timeBefore);
    }

    /**
     * 解除库位的出库锁定
     *
     * @param tpbh
     * @param kwbh
     */
    private void unlockInventory(String tpbh, String kwbh) {
        String CELL_LOCKED = "1";
        String CELL_UNLOCKED = "0";
        // Only a locked cell is changed, so unlocking a cell that is already unlocked does
        // nothing.
        String sql = "UPDATE kwjbxx SET zdcksd='" + CELL_UNLOCKED + "',sdsj=null WHERE kwbh=? AND zdcksd='" + CELL_LOCKED + "'";
        wmsdb.preparedUpdate(sql, kwbh, true);
        ServerUtil.log(wmsdb, "kwjbxx", "库位出库解锁", kwbh, tpbh);
    }

    /**
     * 对物资出库,锁库位
     *
     * @param tpbh
     * @param kwbh
     */
    private void lockInventory(String tpbh, String kwbh) {
        String CELL_LOCKED = "1";
        String CELL_UNLOCKED = "0";
        // Only an unlocked cell is locked, so a cell that is already locked keeps its original
        // sdsj.
        String sql = "UPDATE kwjbxx SET zdcksd='" + CELL_LOCKED + "',sdsj=getdate() WHERE kwbh=? AND zdcksd='" + CELL_UNLOCKED + "'";
        wmsdb.preparedUpdate(sql, kwbh, false);
        ServerUtil.log(wmsdb, "kwjbxx", "库位出库锁定", kwbh, tpbh);
    }

    /**
     * 托盘抵达指定设备时，记录抵达时间和设备，并将托盘号写入设备状态
     *
     * @param 设备ID
     * @param 托盘号
     */
    private void 监控系统通知托盘抵达指定设备(String 设备ID, String 托盘号) {
        List sqls = new ArrayList(2);
        List values = new ArrayList(2);

        // Only a pallet that is bound and waiting for sorting gets the scan time and device; the
        // device status is written either way.
        sqls.add(""
                + " UPDATE sc_cells SET zjsmsj=getdate(),zjsmwz=?\n"
                + "WHERE tpbh=? AND isBinding='Y' AND runStatus='待分选'");
        values.add(new Object[]{设备ID, 托盘号});

        sqls.add("UPDATE wxzd_sbztxx SET sbcs3=? WHERE sbid=?");
        values.add(new Object[]{托盘号, 设备ID});
        wmsdb.preparedUpdate(sqls, values, false);
    }

    /**
     * 按用户输入的明细将库存托盘直接出库，并向监控系统下发出库指令
     *
     * @param user
     * @param 用户输入信息
     */
    private void 库存托盘直接出库(String user, Map 用户输入信息) {
        // mx is removed from the map, so the remaining entries are header fields.
        List<Map> mx = (List) 用户输入信息.remove("mx");
        List sqls = new ArrayList();
        List paramValues = new ArrayList();
        Integer zlbh = null;
        String bz = (String) 用户输入信息.get("bz");
        String tpcrk = (String) 用户输入信息.get("tpcrk");
        String cklx = null;
        String zlx = null;
        String zl = null;
        String shdw = null;
        String khbh = null;
        List<Integer> zlbhs = new ArrayList(2);
        List tpbhs = new ArrayList(2);
        String ckdh = null;
        String ckmc = null;
        for (Map x : mx) {
            Integer jlh = (Integer) x.get("jlh");
            ckmc = (String) x.get("ckmc");
            Object kwbh = x.get("kwbh");
            Object tpbh = x.get("tpbh");
            Number sl = (Number) x.get("sl");
            // A row with jlh 0 gets its own new instruction number and an extra procedure call
            // before the shared outbound-order call.
            if (jlh.intValue() == 0) {
                zlbh = ServerUtil.nextInstNo(wmsdb, 1);
                if (logWriter.isInfoLevel()) {
                    logWriter.info(Thread.currentThread() + "库位" + kwbh + "托盘直接出库，指令编号 " + zlbh);
                }
                sqls.add("{CALL p_托盘直接出库(?,?,?,?,?,?,?,?,?)}");
                paramValues.add(new Object[]{user, zlbh, jlh, sl, 0,
                    ckmc, kwbh, tpcrk, bz});
                zlbhs.add(zlbh);
            }
            if (ckdh == null) {//出库单号只生成一次
                ckdh = SerialNumber.getSerialNumber("ckd");
                cklx = (String) 用户输入信息.get("cklx");
                zlx = (String) 用户输入信息.get("zlx");
                zl = (String) 用户输入信息.get("zl");
                shdw = (String) 用户输入信息.get("shdw");
                khbh = (String) 用户输入信息.get("khbh");
            }
            sqls.add("{CALL p_托盘直接出库(?,?,?,?,?,?,?,?,?,?,?,?,?)}");
            paramValues.add(new Object[]{user, ckdh, jlh, sl, cklx, ckmc, kwbh, tpcrk, bz, zlx, zl, shdw, khbh});
            // Pallet numbers are kept once each and are used only for the log.
            if (tpbhs.indexOf(tpbh) < 0) {
                tpbhs.add(tpbh);
            }
        }
        wmsdb.preparedUpdate(sqls, paramValues, false);//先调用存储过程
        if (ckdh != null) {
            int qx = ServerUtil.getInt(wmsdb.getSingleField("SELECT qx FROM zc_yhmkqx WHERE yhm=? AND mkbm=?", new Object[]{user, "10400005"}));
            //用户在该模块上无 0x80 权限时不向监控系统下发指令
            if ((qx & 0x80) == 0) {
                return;
            }
            // The 拣选 column is 1 when the instruction quantity is below ykcs or the warehouse has
            // flagTpzx=1. It is read as column index 3 below.
            String sql = "SELECT DISTINCT z.zlbh,z.tpbh,z.kwbh\n"
                    + ",CASE WHEN z.sl<z.ykcs OR c.flagTpzx=1 THEN 1 ELSE 0 END 拣选\n"
                    + "FROM ckzl z JOIN ckxx c ON z.ckmc=c.dm WHERE z.pzbh=? ORDER BY 1";
                Vector<List> zlxxs = wmsdb.getVDataWithPrepareStatement(sql, ckdh);
            for (List<String> zlxx : zlxxs) {
                zlbh = ServerUtil.getInt(zlxx.get(0));
                Instruction deviceInst = new Instruction(zlbh);
                deviceInst.setCarrier(zlxx.get(1));
                deviceInst.setFrom(new StockCell(zlxx.get(2)));
                if (!ServerUtil.isNull(tpcrk)) {
                    deviceInst.setProducer(tpcrk);
                }
                deviceInst.setType(zlxx.get(3).equals("1") ? "拣选出库" : "整盘出库");//0-整盘出库,1-拣选出库
                deviceInst.feedbackURL = ASService.getCachedRequest().getRequestURL().toString();//反馈地址为当前请求地址
                deviceInst.setRemark((String) wmsdb.getSingleField("SELECT 托盘信息 a FROM TF_出入库托盘信息(?,'ckzl')", zlbh));
                // A failed submission is only logged, and the loop goes on with the next
                // instruction.
                ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 5, deviceInst);
                if (ofs.isSuccess()) {
                    zlbhs.add(zlbh);
                } else {
                    debug("物料托盘直接出库到监控系统出错 " + ofs.getReturnedValue());
                }
            }
        } else if (zlbhs.size() > 0) {
            String sql = "SELECT DISTINCT z.sl,z.tpbh,z.kwbh\n"
                    + ",CASE WHEN z.sl<z.ykcs OR c.flagTpzx=1 THEN 1 ELSE 0 END 拣选\n"
                    + "FROM qtzl z JOIN ckxx c ON z.ckdm=c.dm WHERE z.zlbh=? ORDER BY 2";
            for (Integer zlh : zlbhs) {
                Map<String, String> zlxx = wmsdb.getSingleRow(sql, zlh);
                Instruction deviceInst = new Instruction(zlh);
                deviceInst.setCarrier(zlxx.get("tpbh"));

                deviceInst.setFrom(new StockCell(zlxx.get("kwbh")));
                if (!ServerUtil.isNull(tpcrk)) {
                    deviceInst.setProducer(tpcrk);
                }
                deviceInst.setType(zlxx.get("拣选").equals("1") ? "拣选出库" : "整盘出库");//0-整盘出库,1-拣选出库
                deviceInst.feedbackURL = ASService.getCachedRequest().getRequestURL().toString();//反馈地址为当前请求地址
                short sl = Short.parseShort(zlxx.get("sl"));
                deviceInst.emptySalvers = sl;
                deviceInst.setRemark("出空盘,个数" + sl);
                ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 5, deviceInst);
                if (ofs.isSuccess()) {
                    zlbhs.add(zlbh);
                } else {
                    debug("空托盘直接出库到监控系统出错 " + ofs.getReturnedValue());
                }
            }
        }
        // The log entry uses the outbound order number when one was made, otherwise the list of
        // instruction numbers.
        ServerUtil.log(wmsdb, ckdh != null ? "ckd" : "qtzl", "托盘出库", ckdh != null ? ckdh : zlbhs.toString(), tpbhs.toString());
    }

    /**
     * Returns an HTML fragment. A device position from the monitoring system comes first, then the
     * stock cell holding the pallet with zsl>0, then a pending inbound record. Returns null when
     * none of these is found, and throws if the remote call fails.
     */
    private String 获取托盘位置信息(String 托盘号) {
        String x = null;
        ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 32, 托盘号);
        if (ofs.isSuccess()) {
            x = (String) ofs.getReturnedValue();
            if (x != null) {
                x = "在设备 " + x + " 上";
            }
            if (x == null) {
                String sql = "SELECT kwbh,托盘个数,sfsd,suolx,锁定人,锁定备注 FROM kwjbxx WHERE tpbh=? AND zsl>0";
                Map<String, String> xx = wmsdb.getSingleRow(sql, 托盘号);
                if (xx != null) {
                    int sfsd = ServerUtil.getInt(xx.get("sfsd"));
                    int tpgs = ServerUtil.getInt(xx.get("托盘个数"));
                    x = "存放库位：" + xx.get("kwbh");
                    // A pallet count of 0 means the cell still records the pallet but the pallet
                    // may already have been taken out.
                    if (tpgs == 0) {
                        x += "（可能实际不在库位上）";
                    }
                    x += "<BR/>";
                    // sfsd above 0 is an instruction number, with suolx "1" meaning inbound and
                    // anything else outbound. sfsd -1 is a manual lock, shown with the person and
                    // remark. sfsd below -1 is a device fault lock.
                    if (sfsd > 0) {
                        x += ("1".equals(xx.get("suolx")) ? "入" : "出") + "库指令：" + sfsd;
                    } else if (sfsd < -1) {
                        x += "设备故障锁";
                    }
                    if (sfsd == -1) {
                        x += "锁定人：" + xx.get("锁定人");
                        x += "<BR/>";
                        x += "备注：" + xx.get("锁定备注");
                    }
                } else {
                    sql = "SELECT a.rkwz,a.rksl,b.mc FROM v_zyzl a,usun_dm_mc_dzb b WHERE a.tph=? AND b.sbm='zl' AND a.zlzt=b.dm";
                    xx = wmsdb.getSingleRow(sql, 托盘号);
                    if (xx != null) {
                        x = "待入库物资：" + xx.get("rkwz");
                        x += "<BR/>";
                        x += "<br>待入库数量：" + xx.get("rksl");
                        x += "<BR/>";
                        x += "<br>物资质量状态：" + xx.get("mc");
                    }
                }
            }
        } else {
            throw new RuntimeException((String) ofs.getReturnedValue());
        }
        return x;
    }

    private void 监控系统反馈堆垛机放货完成状态(Instruction 指令) {
        int 空盘数 = 指令.emptySalvers;
        //无空盘数时按一个托盘计
        int 托盘数 = 空盘数;
        if (托盘数 == 0) {
            托盘数 = 1;
        }
        StockCell x;
        String sql;
        if ((x = 指令.getFrom()) != null) {
            //取走托盘
            sql = " UPDATE kwjbxx SET 托盘个数=0,最近托盘取走时间=getdate(),最近取托盘指令号=? WHERE kwbh=? AND xnkw IN(0,3)";
            wmsdb.preparedUpdate(sql, new Object[]{指令.getNo(), x.getKwbh()}, false);
        }
        if ((x = 指令.getTo()) != null) {
            // A FULL_IN status only marks an empty cell as holding one pallet; it does not touch
            // the placement time, pallet number or quantity.
            if (Instruction.FULL_IN.equals(指令.getStatus())) {
                wmsdb.preparedUpdate(
                        " UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh=? AND 托盘个数=0 AND xnkw IN(0,3)",
                        new Object[]{x.getKwbh()}, false);
            } else {
                // ISNULL keeps the stored tpbh when the instruction has no carrier. sfwzzl and zsl
                // change only when empty pallets are counted. For example, emptySalvers 3 sets
                // 托盘个数=3, zsl=3 and sfwzzl='T', while emptySalvers 0 sets 托盘个数=1 and leaves zsl
                // alone.
                wmsdb.preparedUpdate(
                        " UPDATE kwjbxx SET 托盘个数=?,最近托盘放入时间=getdate(),最近放托盘指令号=?,tpbh=ISNULL(?,tpbh),sfwzzl=CASE WHEN ?>0 THEN 'T' ELSE sfwzzl END,zsl=CASE WHEN ?>0 THEN ? ELSE zsl END\n"
                        + "WHERE kwbh=? AND xnkw IN(0,3)",
                        new Object[]{托盘数, 指令.getNo(), 指令.getCarrier(), 空盘数, 空盘数, 空盘数, x.getKwbh()}, false);
            }
        }
    }

    /**
     * 出库确认后检查指令的剩余库存数量：有剩余返回 true，剩余为 0 返回 false，小于 0 抛出异常
     *
     * @param zlbh
     */
    private boolean 监控系统上报托盘确认回库(Integer zlbh) {
        CkczManager.wmsdb.callProcedure("p_出库确认", new Object[]{zlbh, null});
        // Example: ykcs 10 with rows of sl 4 and 6 gives 0, so the method returns false; rows of 4
        // and 3 give 3, so it returns true.
        String sql = "SELECT MAX(ykcs)-SUM(sl) cy FROM ckzl WHERE zlbh=?";
        String cy = (String) CkczManager.wmsdb.getSingleField(sql, zlbh);
        if (ServerUtil.isNull(cy)) {//无差额数据时直接放行
            return true;
        }
        double dblCy = ServerUtil.doubleValue(cy);
        if (dblCy < 0) {
            throw new RuntimeException("非法操作，指令 " + zlbh + " 操作库位的剩余库存数量 " + dblCy + " 小于0");
        } else if (dblCy > 0) {
            return true;
        }
        return false;
    }

    /**
     * 手动,自动整盘转库
     *
     * @param 请求指令 来源指令,没有时为 null
     * @param 转出库位
     * @param 转入库位
     * @param 操作人
     * @return 生成的转库指令，不满足转库条件时为 null
     */
    private Instruction 生成整托盘转库指令(Instruction 请求指令, String 转出库位, String 转入库位, String 操作人) {
        Instruction inst = null;
        //拣选回库指令不生成转库指令
        if (请求指令 != null && "拣选回库".equals(请求指令.getType())) {
            return inst;
        }
        // With no source instruction the number is 0, so the check becomes sfsd IN(0,0) and the
        // source cell must be unlocked; otherwise it may also be locked by that same instruction.
        Integer 指令编号 = 请求指令 != null ? 请求指令.getNo() : 0;
        String 检查语句 = "SELECT tpbh FROM kwjbxx c WHERE c.kwbh=? AND c.sfsd IN(0,?) AND c.zsl>0\n"
                + "AND EXISTS(SELECT 2 FROM kwjbxx r WHERE r.kwbh=? AND r.sfsd IN(0) AND r.zsl=0 AND r.托盘个数=0)\n"
                + "AND NOT EXISTS(SELECT 2 FROM V_NOFINISHTP WHERE kwbh IN(?,?))";
        //转出库位有库存、转入库位为空，且两库位都无未完成指令时才取得托盘号
        String 托盘号 = (String) wmsdb.getSingleField(检查语句, new Object[]{转出库位, 指令编号, 转入库位, 转出库位, 转入库位});
        // This is an identity comparison, so only the DB.EMPTY instance itself means no row was
        // found; an equal but separate string would still count as a pallet number.
        if (托盘号 != DB.EMPTY) {
            String 备注 = null;
            if (请求指令 != null) {
                备注 = 请求指令 + " 触发转库";
            }
            Object params[] = new Object[]{null, 转出库位, 转入库位, 操作人, "", 备注};
            // params[0] is left null so the procedure can fill it with the new instruction number,
            // which is read back on the next line.
            wmsdb.callProcedure("p_生成整托盘转库指令", params, 0, 4);
            inst = new Instruction((Integer) params[0]);
            inst.setType("转库");
            inst.setCarrier(托盘号);
            inst.setFrom(new StockCell(转出库位));
            inst.setTo(new StockCell(转入库位));
            // The transfer reports back to the source instruction's feedback address, or to none
            // when there is no source instruction.
            inst.feedbackURL = 请求指令 != null ? 请求指令.feedbackURL : null;
            inst.setFootprint(new String[]{"zt", "cpZkzl"});
        }
        return inst;
    }
}
