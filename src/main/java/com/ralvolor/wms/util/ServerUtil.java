/*
 * Static helpers for WMS server code: cached lookups of sys_config values and NG judgement names,
 * instruction-number reservation through a stored procedure with a matching rollback, credential
 * checks that build a UserInfoData, writes to sys_log, and lenient conversions to numbers, SQL
 * literals and MD5 hex. Two static maps hold the caches: config values keyed by connection pool
 * name, and NG code-to-name tables keyed by process ID plus ".NG_Codes". getConfig fills the first
 * on demand and notifyConfigValueChanged patches it, both synchronized on the class. removeNgCode
 * drops an entry of the second so the next lookup reloads it. Every log overload ends in the
 * six-argument log, which truncates and swallows failures.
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
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 服务器运行时使用的工具函数集。
 *
 */
public class ServerUtil
{
	// 分隔符匹配帮助解析字符串
	public static Pattern 分隔符匹配 = Pattern.compile("[,;\\s]+");
	
	/**
	 * 调用存储过程p_instNoCreator预支指定数目的指令No
	 * @param db 数据库
	 * @param nextHas 将要生成的指令数量
	 * @return 存储过程输出的指令No
	 */
	public static Integer nextInstNo(DB db, int nextHas)
	{
		// Slot 0 is left empty for the procedure's output parameter (the call names index 0 as
		// OUT), and slot 1 carries the count; the result is read back from params[0], so this
		// relies on callProcedure writing the output into the array.
		Object[] params = new Object[2];
		params[1] = new Integer(nextHas);
		db.callProcedure("p_instNoCreator", params, 0, ParameterMetaData.parameterModeOut);
		return (Integer)params[0];
	}
	
	/**
	 * Numbers are truncated by intValue and anything else is parsed from its toString; any
	 * failure, including null (toString throws) or text like "12.5", yields 0. Examples: 3.9 gives
	 * 3, "42" gives 42, "abc" gives 0.
	 */
	public static int getInt(Object value)
	{
		int ret = 0;
		
		try
		{
			ret = value instanceof Number ? 
								((Number)value).intValue() : 
				Integer.parseInt(value.toString());
		}
		catch(Exception e)
		{}
		
		return ret;
	}
	
	// 缓存配置信息减少数据库请求 key=连接池名, value=该连接的配置项与值
	private static Map<String,Map<String,String>> 系统配置信息 = new HashMap<String, Map<String,String>>();
	
	/**
	 * Synchronized because both cache levels are plain HashMaps that notifyConfigValueChanged also
	 * writes.
	 */
	public static synchronized String getConfig(DB db, String id_config)
	{
		Map<String,String> 指定数据库连接的配置信息 = 系统配置信息.get(db.getPool().getName());
		if(指定数据库连接的配置信息 == null)
		{
			指定数据库连接的配置信息 = new HashMap<String, String>();
			系统配置信息.put(db.getPool().getName(), 指定数据库连接的配置信息);
		}
		
		String value = 指定数据库连接的配置信息.get(id_config);
		if(value == null)
		{
			value = (String)db.getSingleField("SELECT dqz FROM sys_config " +
					"WHERE ID_pzx=?", id_config);
			// Identity comparison with the DB.EMPTY sentinel marks "no row"; such keys are not
			// cached, so a missing key queries sys_config again on every call.
			if(value == DB.EMPTY)
				value = null;
			else
				指定数据库连接的配置信息.put(id_config, value);
		}
		return value;
	}
	
	public static String getTime(){
		Date date=new Date();
		// A new formatter per call, since SimpleDateFormat instances are not thread-safe to share.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}
	
	/**
	 * 单向MD5加密
	 * @param plainText 要加密的字符串
	 * @return 加密后的字符串, 长度为 32
	 */
	public static String stringToMD5(String plainText)
	{
		byte[] secretBytes = null;
	    try 
	    {
	        // getBytes uses the platform default charset, so the digest of non-ASCII text depends
	        // on that encoding.
	        secretBytes = MessageDigest.getInstance("md5").digest(plainText.getBytes());
	    } 
	    catch (NoSuchAlgorithmException e) 
	    {
	        throw new RuntimeException("没有这个md5算法！");
	    }
	    // Signum 1 makes the 16 digest bytes a positive number, but toString(16) drops leading
	    // zeros; a digest starting with byte 0x0a gives 31 characters, which the loop pads to 32
	    // as "0a...".
	    String md5code = new BigInteger(1, secretBytes).toString(16);
	    //如果生成数字未满32位，需要前面补0
	    for (int i = md5code.length(); i < 32; i++) 
	    {
	        md5code = "0" + md5code;
	    }
	    return md5code;
	}
	
	/**
	 * Only patches a pool whose cache already exists; if getConfig has not run yet for that pool,
	 * the next getConfig reads the database anyway.
	 */
	public static synchronized void notifyConfigValueChanged(DB db, String id_config, String value)
	{
		Map<String,String> 指定数据库连接的配置信息 = 系统配置信息.get(db.getPool().getName());
		if(指定数据库连接的配置信息 != null)
			指定数据库连接的配置信息.put(id_config, value);
	}

	/**
	 * 获取指定名称的票据模板，模板无数据时返回null
	 * @param modelName
	 */
	public static TicketModel getTicketModel(DB db, String modelName)
	{
		// The connection is freed in finally, so it is returned to the pool both on the early null
		// return and when the load throws.
		Connection conn = null;
		try
		{
			conn = db.getConnection(true);
			List modelData = RMAccesser.getTicketModel(modelName, conn);
			// An empty second element of the list returned by RMAccesser means the template has no
			// data, so null is returned instead of a TicketModel.
			if(((List)modelData.get(1)).size() == 0)
				return null;
			return new TicketModel(modelData);
		}
		finally
		{
			if(conn != null)
				db.freeConnection(conn);
		}
	}
	
	public static ReportModel getReportModel(DB db, String modelName)
	{
		Connection conn = null;
		try
		{
			conn = db.getConnection(true);
			// Fully qualified because the sreport RMAccesser shares its simple name with the
			// imported ticket RMAccesser; unlike getTicketModel there is no empty check here.
			return new ReportModel(com.solrinix.tools.sreport.server.RMAccesser.getReportModel(modelName, conn));
		}
		finally
		{
			if(conn != null)
				db.freeConnection(conn);
		}
	}
	
	/**
	 * 获取用户信息，包括用户权限部门，管理角色。
	 * 
	 * @param db 数据库连接
	 * @param yhm 用户名
	 * @param mm　用户密码
	 * @return 包含在数据库中保存的该用户的相关信息集合（密码除外）
	 * @throws IllegalAccessException 用户不存在或密码不正确
	 */
	public static UserInfoData getUser(DB db, String yhm, String mm) throws IllegalAccessException
	{
		// Only rows with sfky=1 are found, so a disabled user gets the same "不存在的有效用户" error as an
		// unknown one.
		Map data = db.getSingleRow("SELECT yhm,mm,xm,qxdh,jbjs,bgck,gzbm\n" +
				"FROM ZC_YHXX WHERE yhm=? AND sfky=1", yhm);
		if(data == null)
			throw new IllegalAccessException("不存在的有效用户 "+yhm);
		
		// The stored mm is compared with the given text as it is, with no hashing here; mm is then
		// left out of the returned UserInfoData.
		if(!data.get("mm").equals(mm))
			throw new IllegalAccessException("登录密码不正确");
		
		UserInfoData uid = new UserInfoData();
		uid.setYhm((String)data.get("yhm"));
		uid.setXm((String)data.get("xm"));
		
		uid.put("qxdh", data.get("qxdh"));
		uid.put("jbjs", data.get("jbjs"));
		uid.put("bgck", data.get("bgck"));
		uid.put("gzbm", data.get("gzbm"));
		
		return uid;
	}
	
	public static boolean isNull(Object one)
	{
		// Only null or the exact empty string count; "  " is not null, and a non-String object is
		// null only when it is null itself.
		return one == null || one.equals("");
	}
	
	/**
	 * Takes SQL text stored by ID in sys_SQL_statements; when arguments are given, MessageFormat
	 * fills {0}, {1}, … with them, so single quotes in the stored text act as MessageFormat quotes
	 * and numbers get locale grouping (1234 becomes "1,234" in many locales). Example: raw "SELECT
	 * * FROM t WHERE a={0}" with p=5 gives "... a=5".
	 */
	public static String getSpecifiedStatement(DB db, String ID, Object... p)
	{
		if(ID == null)
			throw new NullPointerException();
		String fetchSql = "SELECT SQL_string FROM sys_SQL_statements "
				+ "WHERE ID=?";
		String raw = (String)db.getSingleField(fetchSql, ID);
		if(raw == DB.EMPTY)
			throw new IllegalArgumentException("无效ID " + ID);
		if(p != null && p.length > 0)
			return MessageFormat.format(raw, p);
		return raw;
	}
	
	/**
	 * 将字段值转换为SQL语句中的字面量。
	 * @param fieldValue 字段数据值
	 * @param isString 字段类型是否为字符串。
	 * @return 转换恰当的字段值。
	 */
	public static String convert(String fieldValue, boolean isString)
	{
		// Null or empty becomes the NULL keyword; non-string values pass through unquoted; strings
		// are wrapped in quotes with embedded quotes doubled, so O'Neil becomes 'O''Neil'.
		if(isNull(fieldValue))
			return "NULL";
		if(!isString)
			return fieldValue;
		return "'"+fieldValue.replace("'", "''")+"'";
	}
	
    /**
     * 写入操作日志。
     * @param db
     * @param table
     * @param czms 操作描述
     */
    public static void log(DB db,String table,String czms){
        // Every overload delegates down to log(db, table, czms, djbh, zy, rq), filling absent
        // pieces with null.
        log(db,table,czms,null,null);
    }
    
    /**
     * 写入操作日志。
     * @param db
     * @param table
     * @param czms 操作描述
     * @param djbh
     */
    public static void log(DB db,String table,String czms,String djbh){
        log (db,table,czms,djbh,null);
    }
    
    /**
     * 给RECORD类型的记录日志。
     * @param db
     * @param table
     * @param czdm 操作代码
     * @param djbh
     * @param djxx
     */
    public static void log(DB db,String table,int czdm,String djbh,Map djxx){
        log (db,table,czdm,djbh,djxx,null);
    }
    
    /**
     * 给RECORD类型的记录日志。
     * @param db
     * @param table
     * @param czdm 操作代码
     * @param djbh 单据编号在djxx中的字段名
     * @param djxx
     * @param zy  备注信息。
     */
    public static void log(DB db,String table,int czdm,String djbh,Map djxx,String zy){
        String czms;
        // Maps the operation code to its text; any unlisted code, e.g. 7, is logged as "7". Only
        // -5 takes the summary from djxx's qxshyy when zy is not given.
        switch(czdm){
            case 1:czms="增加";break;
            case 2:czms="修改";break;
            case 3:
                czms="删除";
                break;
            case 5:
                czms="审核";
                break;
            case -5:
                czms="取消审核";
                if(zy==null){
                    zy=(String)djxx.get("qxshyy");
                }
                break;
            default:czms=Integer.toString(czdm);
        }
        // djbh here is a field name: the bill number is djxx.get(djbh), which String.valueOf turns
        // into "null" if absent, and the date comes from djxx's kprq.
        log(db,table,czms,String.valueOf(djxx.get(djbh)),zy,djxx.get("kprq"));
    }
    
    /**
     * 写入操作日志。
     * @param db
     * @param table
     * @param czms 操作描述
     * @param djbh
     * @param zy
     */
    public static void log(DB db,String table,String czms,String djbh,String zy){
        log(db,table,czms,djbh,zy,null);
    }
    
    /**
     * 写入操作日志。
     * @param db
     * @param table
     * @param czms 操作描述
     * @param djbh  单据编号，超过50个字符时截断
     * @param zy  摘要，超过100个字符时截断
     * @param rq
     */
    public static void log(DB db,String table,String czms,String djbh,String zy,Object rq){
        // czsj is the database's getdate(); rq is bound as given and may be null.
        String sql="insert into sys_log(czsj,rq,yhm,czsjb,czms,djbh,zy)values(getdate(),?,?,?,?,?,?)";
        try{
            String yhm=ASService.getUser();
            // 47 characters plus "..." keeps djbh at exactly 50; a 60-character number becomes its
            // first 47 characters and "...". zy is cut the same way to 100 (97 + 3).
            if(djbh!=null&&djbh.length()>50){
                djbh=djbh.substring(0,47)+"...";
            }
            if(zy!=null&&zy.length()>100){
                zy=zy.substring(0,97)+"...";
            }
            db.preparedUpdate(sql,new Object[]{rq,yhm,table,czms,djbh,zy},false);
        }catch(Exception e){
            // Logging failures are printed and not rethrown, so a log error never aborts the
            // caller's operation.
            System.err.println("ServerUtil.log: "+e);
        }
    }
    
	public static void 封账检查(DB db)
	{
		// Throws when the closing flag is set and the closing date is on or before the database's
		// current time; callers run this before changing stock.
		if(db.hasAnyData("SELECT 2 FROM dual WHERE 封账标记=1 AND 封账日期<=GETDATE()", null))
			throw new IllegalStateException("已做封账处理，不能进行库存变动操作");
	}
	
	/**
	 * Hashtable makes each get and put atomic, but the check-then-load in getNgForCode is not, so
	 * concurrent first calls may each load the table and the later put replaces the earlier map.
	 */
	private static Map<String,Map<String,String>> 代码名称对照表值 = new Hashtable<String, Map<String,String>>();
	
	public static String getNgForCode(DB wmsdb, String processId, String ng_Code)
	{
		// Cache key is the process ID plus ".NG_Codes"; all codes of one process are loaded in a
		// single query on first use.
		String sbm = processId + ".NG_Codes";
		
		Map<String,String> dzb = 代码名称对照表值.get(sbm);//data dictionary
		if(dzb == null)
		{
			dzb = new Hashtable<String, String>();
			List<List> d = wmsdb.getVDataWithPrepareStatement("SELECT NG_Code,NG "
								+ "FROM sc_NG_Judgements WHERE ProcessID=?", processId);
			for(List<String> one: d)
				dzb.put(one.get(0), one.get(1));
			代码名称对照表值.put(sbm, dzb);
		}
		
		String ng = dzb.get(ng_Code);
		// Codes missing from sc_NG_Judgements map to "待定" rather than null.
		if(ng == null)
			ng = "待定";
		
		return ng;
	}
	
	public static void removeNgCode(String processId, String ng_code)
	{
		// ng_code is not used; the whole table of the process is dropped and rebuilt on the next
		// lookup.
		String sbm = processId + ".NG_Codes";
		代码名称对照表值.remove(sbm);// 一刀切，所有数据都删掉，下次重新构建
	}
	
	/**
	 * 安全地{@link Object Object strValue}转换为数值。
	 * <BR>若转换失败，将假设值为0，并不抛出异常。
	 */
	public static double doubleValue(Object strValue)
	{
		// Null or empty text gives 0.0, Numbers convert directly, other values are parsed from
		// toString, and parse failures also give 0.0: "3.5" gives 3.5, "x" gives 0.0.
		if(isNull(strValue))
			return 0.0;
		if(strValue instanceof Number)
			return ((Number)strValue).doubleValue();
		
		double value = 0.0;
		try
		{
			value = strValue instanceof Number ? 
								((Number)strValue).doubleValue() : 
				Double.parseDouble(strValue.toString());
		}
		catch(Exception e)
		{
		}
		
		return value;
	}
	
	/**
	 * Config get_cells_cldm is "position,length" with a 1-based position; the result is a 0-based
	 * start and exclusive end for substring. Default {8,12}; "3,5" gives start 2 and end 7. A
	 * value without a comma makes substring(0, -1) throw.
	 */
	public static int[] getCldmStartAndEnd(DB wmsdb)
	{
		int start = 8, length = 4;
		String 获取材料代码字串参数 = ServerUtil.getConfig(wmsdb, "get_cells_cldm");
		if(!ServerUtil.isNull(获取材料代码字串参数))
		{
			int indexSep = 获取材料代码字串参数.indexOf(',');
			start = Integer.parseInt(获取材料代码字串参数.substring(0, indexSep).trim()) - 1;
			length = Integer.parseInt(获取材料代码字串参数.substring(1+indexSep).trim());
		}
		return new int[]{start, start+length};
	}
	
	/**
	 * Same "position,length" format under get_cells_pch; default {0,4}.
	 */
	public static int[] getPchStartAndEnd(DB wmsdb)
	{
		int start = 0, length = 4;
		String 获取批次号字串参数 = ServerUtil.getConfig(wmsdb, "get_cells_pch");
		if(!ServerUtil.isNull(获取批次号字串参数))
		{
			int indexSep = 获取批次号字串参数.indexOf(',');
			start = Integer.parseInt(获取批次号字串参数.substring(0, indexSep).trim()) - 1;
			length = Integer.parseInt(获取批次号字串参数.substring(1+indexSep).trim());
		}
		return new int[]{start, start+length};
	}
	
	public static boolean isValidBatchNo(DB db, String cpbh, String ph)
	{
		// A missing or empty srkz.lpxx.regex accepts every batch number; otherwise String.matches
		// needs the whole ph to match.
		String noRegex = ServerUtil.getConfig(db, "srkz.lpxx.regex");
		if(noRegex == null || noRegex.length() == 0)
			return true;
		else if(ph.matches(noRegex))
			return true;
		else return false;
	}
	
	public static void rollbackInstNo(DB db, int qty, Integer insNo)
	{
		// Subtracts qty only while currentNo still equals insNo; if another reservation has moved
		// the counter since, no row changes.
		db.preparedUpdate("UPDATE instNo SET currentNo=currentNo-? WHERE currentNo=?", new Object[]{qty, insNo}, false);
	}
	
	public static String getError(Throwable e)
	{
		// Returns the full printed stack trace, causes included, as one string.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		e.printStackTrace(pw);
		return sw.toString();
	}
	
	
	public static void main(String[] args)
	{
		// Prints the 32-character MD5 hex of the two literals joined.
		String md5CodeSC = stringToMD5("YOUR_APP_KEY" + "2021-06-29 09:53:02");
		System.out.println(md5CodeSC);
	}
}
