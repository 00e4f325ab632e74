/*
 * Serves the quality-management operation catalog. manageOperation dispatches on the operation
 * code, and its one supported code runs the warning table function and returns every row as a
 * vector of column values. Each call borrows a pooled connection from the DB given to the
 * constructor and returns it in a finally block.
 */
package com.ralvolor.wms.zlgl.server;

import com.ralvolor.wms.zlgl.data.Constant;
import com.solrinix.dbvisit.DB;
import com.solrinix.servlet.OperationInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * 质量管理（类别 15）：系统运行异常提醒（库存预警、效期）。
 */
public class ZlglManager implements OperationInterface, Constant {

    protected DB wmsdb;

    public ZlglManager(DB wmsdb) {
        this.wmsdb = wmsdb;
    }

    @Override
    public Object manageOperation(int opr, Object arg, Object user) throws Exception {
        switch (opr) {
            case OPR_FETCH_EXPIRY_DATA:
                return fetchTips();
            default:
                // Any other operation code fails with an exception rather than returning null.
                throw new RuntimeException("未知操作");
        }
    }

    /**
     * 异常提醒表的行：[类别, cpbh, cpmc, gysjc, 设定数值, 实际数值, 差异数]，取自预警函数 TF_report_yjtxb
     * （与库存预警报表 KclYj 同源）。
     */
    Vector<Vector<Object>> fetchTips() throws Exception {
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Connection conn = wmsdb.getConnection(true);
        try {
            PreparedStatement ps = conn.prepareStatement(
                    "SELECT zllb,cpbh,cpmc,gysjc,sdsz,sjsz,ycxx FROM TF_report_yjtxb(NULL) ORDER BY 1,2");
            try {
                ResultSet rs = ps.executeQuery();
                // Values are copied as JDBC objects with no String conversion, and each row vector
                // is sized to the column count: seven for this query.
                int cols = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Vector<Object> row = new Vector<Object>(cols);
                    for (int i = 1; i <= cols; i++)
                        row.add(rs.getObject(i));
                    rows.add(row);
                }
            } finally {
                // Closing the statement also closes its result set before the connection goes back
                // to the pool.
                ps.close();
            }
        } finally {
            wmsdb.freeConnection(conn);
        }
        return rows;
    }
}
