/*
 * Holds parameterised SQL text for finding a pallet's records by tph and for picking free storage
 * locations, with a method that answers a WCS task request with an Instruction.
 */
package com.ralvolor.wms.stock.server;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.frame.MaintainType;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;

public class CkczManager2 implements OperationInterface, MaintainType, SysConstant {
    String sql获取指定托盘号的组盘记录 =
            "SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck\n" +
            "FROM v_zyzl WHERE tph=? ORDER BY zlh DESC";// 按指令号倒序,最新的组盘记录在前
    /**
     * Selects the same columns in the same order as the query above, so rows from either view
     * share one column layout.
     */
    String sql获取回库托盘信息 =
            "SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck\n" +
                    "FROM v_库位托盘回库信息 WHERE tph=?";
    final int begin=4;
    private transient String lastPalletNo;
    /**
     * Keeps only rows with sfsd=0 and zsl=0 in the given pai, ordered by ceng then lie, so the
     * first row has the lowest ceng.
     */
    String 入库库位查询语句 = "SELECT kwbh,zsl FROM kwjbxx  where sfsd=0 and zsl=0  and  pai=?  order  by  ceng,lie asc ";
    String 是否为浅货位查询语句=" select  kwbh,zsl   from kwjbxx  where    wckw  is  not null and    sfsd=0 and zsl=0  and   wckw=?  order  by  ceng,lie asc"  ;
    String[] ddjs = new String[]{"1","2","3","4","5","6"};
    int ddjsx=0;
    String cs = "tiaojian";
    /**
     * cs is joined into the IN list when the field is set up, so later changes to cs do not alter
     * this text.
     */
    final String 提取可入库位的查询语句 = "SELECT TOP 1 kwbh,zsl FROM kwjbxx r\n" +
            " LEFT JOIN (select hdh, kws  from TF_待入库产品各巷道库位分配数(?) ) b ON r.hdh=b.hdh\n" +
            "WHERE zsl=0 AND sfsd=0 AND xnkw=0   and r.hdh in (" + cs + ")";// 一次只查询一条

    Instruction WCS请求确认任务(String 托盘所在设备ID, String 托盘号, Integer 货物高度类型, Integer 货物重量, String 不安排指定这些巷道的库位, int WCS上报托盘类型) {
        return null;

    }




}
