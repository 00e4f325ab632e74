/*
 * Static helpers shared by the server code: instruction numbers from a stored procedure, lenient
 * number parsing, configuration and stored-SQL lookup, ticket and report loading, login checking,
 * and writing to sys_log. Each log overload ends in the six-argument form, which trims long text
 * and never throws.
 */
package com.ralvolor.wms.util;

import com.solrinix.dbvisit.DB;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.servlet.ASService;
import com.solrinix.tools.sreport.data.ReportModel;
import com.solrinix.tools.tm.data.TicketModel;
import com.solrinix.tools.tm.server.RMAccesser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

/*
 * 服务器端公用函数
 */
public class ServerUtil {

	public static Integer nextInstNo(DB db, int instBh) {
		// rtn[1] carries instBh into p_instNoCreator and rtn[0] is read back as the allocated
		// number after the call.
		Object[] rtn = new Object[2];
		rtn[1] = new Integer(instBh);
		db.callProcedure("p_instNoCreator", rtn,
				0, java.sql.Types.INTEGER);
		return (Integer) rtn[0];
	}
	
	public static int getInt(Object obj){
		int v = 0;
		try{
			// Any failure, null included, yields 0: 3.9 gives 3 by truncation, while "3.9" gives 0
			// because parseInt rejects it.
			v = (obj instanceof Number) ? ((Number) obj).intValue() : Integer.parseInt(obj.toString());
		}catch(Exception e){
		}
		return v;
	}
    public static String getConfig(DB db, String key) {
        return (String) db.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?", key);
    }
    /*
     * 取得指定代码的打印凭证
     */
    public static TicketModel getTicketModel(DB db, String templateCode){
    	Connection conn = null;
    	try{
    		conn = db.getConnection(true);
    		List ticket = RMAccesser.getTicketModel(templateCode, conn);
    		// An empty second element of the loaded list means no template, reported as null
    		// rather than as an exception.
    		if (((List) ticket.get(1)).size() == 0)
    			return null;
    		return new TicketModel(ticket);
    	}finally{
    		// The connection is released on both normal return and exception.
    		if (conn != null)
    			db.freeConnection(conn);
    	}
    }

	/*
	 * 取得指定代码的报表
	 */
    public static ReportModel getReportModel(DB db, String bbdm){
    	Connection conn = null;
    	try{
    		conn = db.getConnection(true);
        	return new ReportModel(com.solrinix.tools.sreport.server.RMAccesser.getReportModel(bbdm, conn));
    	}finally{
    		if (conn != null)
    			db.freeConnection(conn);
    	}
    }

	/*
	 * 取得指定代码的SQL语句
	 */
	// 当 params 为 null 时，直接返回语句而不做格式化
	public static String getSpecifiedStatement(DB db, String bbdm, Object... params) {
    	if (bbdm == null) throw new NullPointerException();
		String str = (String) db.getSingleField("SELECT SQL_string FROM sys_SQL_statements WHERE ID=?", bbdm);
		// Compared by reference with DB.EMPTY, so an unknown ID is rejected with an exception.
		if (str == DB.EMPTY)
			throw new IllegalArgumentException("\u65e0\u6548ID " + bbdm);
		// MessageFormat replaces {0}, {1} and so on, formats numbers by locale (1234 may become
		// "1,234") and treats single quotes as escapes.
		return (params != null && params.length > 0) ? MessageFormat.format(str, params) : str;
	}
    
	/*
	 * 判断是否空值(null或"")
	 */
	public static boolean isNull(Object obj){
		// Only null or the empty string count; "  " is not empty here.
		return (obj == null) || obj.equals("");
	}

	/*
	 * 取得用户登录信息
	 */
	public static UserInfoData getUser(DB db, String username, String password) {
		// Only users with sfky=1 are found, and the password must match the stored value exactly.
		Map user = db.getSingleRow("SELECT yhm,mm,xm,qxdh,jbjs,bgck,gzbm\n"
									+ "FROM ZC_YHXX WHERE yhm=? AND sfky=1", username);
		if (user == null)
			throw new RuntimeException("\u4e0d\u5b58\u5728\u7684\u6709\u6548\u7528\u6237 " + username);
		if (!user.get("mm").equals(password))
			throw new RuntimeException("\u767b\u5f55\u5bc6\u7801\u4e0d\u6b63\u786e");
		UserInfoData ud = new UserInfoData();
		ud.setYhm((String) user.get("yhm"));
		ud.setXm((String) user.get("xm"));
		ud.put("qxdh", user.get("qxdh"));
		ud.put("jbjs", user.get("jbjs"));
		ud.put("bgck", user.get("bgck"));
		ud.put("gzbm", user.get("gzbm"));
		return ud;
	}
	
	public static Double getDouble(Object obj){
		Double v = 0d;
		try{
			v = (obj instanceof Number) ? ((Number) obj).doubleValue() : Double.parseDouble(obj.toString());
		}catch(Exception e){
		}
		return v;
	}
	/*
	 * 写入日志表
	 */
	public static void log(DB db, String czsjb, String czms) {
		log(db, czsjb, czms, null, null);
	}
	public static void log(DB db, String czsjb, String czms, String djbh) {
		log(db, czsjb, czms, djbh, null);
	}
	/**
	 * Codes 1, 2, 3, 5 and -5 map to fixed descriptions, and any other code is logged as its
	 * number, e.g. 7 becomes "7". For -5 without a note, qxshyy from master is used. master must
	 * not be null, and its kprq becomes the log date.
	 */
	public static void log(DB db, String czsjb, int opr, String djbhKey, Map master, String beizhu){
		String czms;
		switch(opr){
		case 1:
			czms = "\u589e\u52a0";
			break;
		case 2:
			czms = "\u4fee\u6539";
			break;
		case 3:
			czms = "\u5220\u9664";
			break;
		case 5:
			czms = "\u5ba1\u6838";
			break;
		case -5:
			czms = "\u53d6\u6d88\u5ba1\u6838";
			if (beizhu == null)
				beizhu = (String) master.get("qxshyy");
			break;
		default:
			czms = Integer.toString(opr);
		}
		log(db, czsjb, czms, (String) master.get(djbhKey), beizhu, master.get("kprq"));
	}
	public static void log(DB db, String czsjb, int opr, String djbhKey, Map master){
		log(db, czsjb, opr, djbhKey, master, null);
	}
	public static void log(DB db, String czsjb, String czms, String djbh, String beizhu) {
		log(db, czsjb, czms, djbh, beizhu, null);
	}
	public static void log(DB db, String czsjb, String czms, String djbh, String beizhu, Object rq) {
		final String sql = "insert into sys_log(czsj,rq,yhm,czsjb,czms,djbh,zy)"
								+ "values(getdate(),?,?,?,?,?,?)";
		try{
			String username = ASService.getUser();
			// djbh is cut to 50 characters (47 plus "...") and beizhu to 100 (97 plus "..."): a
			// 60-character djbh is stored as its first 47 characters plus "...".
			if (djbh != null && djbh.length() > 50)
				djbh = djbh.substring(0, 47) + "...";
			if (beizhu != null && beizhu.length() > 100)
				beizhu = beizhu.substring(0, 97) + "...";
			db.preparedUpdate(sql,
								new Object[]{rq, username, czsjb, czms, djbh, beizhu},
								false);
		}catch(Exception e){
			// Failures are only printed, so logging never aborts the caller's work.
			System.err.println("ServerUtil.log: " + e);
		}
	}

	/*
	 * 取得异常的堆栈信息
	 */
	public static String getError(Throwable t){
		StringWriter err = new StringWriter();
		t.printStackTrace(new PrintWriter(err));
		return err.toString();
	}
}
