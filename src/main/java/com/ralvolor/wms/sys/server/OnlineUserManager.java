/*
 * Tracks who is logged in, one row per user name, and lets an operator force a user off. The login
 * service calls loggedIn, which stores the row and registers the user with ASService. Operation 3
 * removes the row and then tells ASService to reject that user.
 */
package com.ralvolor.wms.sys.server;

import com.solrinix.servlet.ASService;
import com.solrinix.servlet.OperationInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 在线用户（类别 90）：0 列出登录后在线的用户 [yhm, xm, clientIP, loginTime]，3 强制某用户下线
 * （此后其请求被拒绝，直至重新登录）。
 */
public class OnlineUserManager implements OperationInterface {
    /** yhm → 该用户最近一次登录的行 */
    private static final Map<String, Vector<Object>> ONLINE = new ConcurrentHashMap<String, Vector<Object>>();

    /** 登录成功时由登录服务调用 */
    public static void loggedIn(String yhm, String xm, String clientIP) {
        // Row order is yhm, xm, client IP, login time.
        Vector<Object> row = new Vector<Object>();
        row.add(yhm);
        row.add(xm);
        row.add(clientIP);
        row.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // A second login by the same yhm replaces the earlier row.
        ONLINE.put(yhm, row);
        ASService.loggedIn(yhm);
    }

    @Override
    public Object manageOperation(int opr, Object arg, Object user) throws Exception {
        switch (opr) {
            case 0: {
                Vector<Object> rows = new Vector<Object>();
                for (Vector<Object> row : ONLINE.values())
                    rows.add(new Vector<Object>(row));
                return rows;
            }
            case 3: {
                String yhm = (String) arg;
                // Fails for a null name or for a user who is not in the map.
                if (yhm == null || ONLINE.remove(yhm) == null)
                    throw new IllegalStateException("用户 " + yhm + " 不在线");
                ASService.forceOff(yhm);
                return null;
            }
            default:
                throw new IllegalArgumentException("在线用户没有操作 " + opr);
        }
    }
}
