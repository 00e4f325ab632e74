/*
 * Static helpers shared by WMS server operations. Values from sys_config are read through a lazily
 * filled static cache keyed by connection pool name. sc_cells.NG_Code names from usun_dm_mc_dzb
 * use a second cache keyed by code-table name. Cached entries change afterwards only through
 * notifyConfigValueChanged and removeNgCode. Every log overload funnels into the six-argument
 * form, which writes one sys_log row and swallows failures. The other methods parse loose values,
 * load label and report templates on a borrowed connection, check accounts and the period-closing
 * flag, and build SQL text from stored statements or literal values.
 */
package com.ralvolor.wms.util;

import com.solrinix.dbvisit.DB;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.servlet.ASService;
import com.solrinix.tools.sreport.data.ReportModel;
import com.solrinix.tools.tm.data.TicketModel;
import com.solrinix.tools.tm.server.RMAccesser;

import java.sql.Connection;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 一般用于WMS服务器中业务操作调用的系统服务方法。
 * 提供了系统配置有关的配置信息读取，获取递增ID的方法，
 * 以及常用的业务类别操作记录日志写入方法。
 * 同时，提供了访问标签格式库、报表格式库的读取方法。
 * 提供了读取不良代码对应名称的类方法，
 * 以及读取SYS_SQL_statements表中SQL语句的方法。
 */
public class ServerUtil {
    /**
     * 通过存储过程获得一个递增的整数型的ID值，
     * 通过参数指示每次增长的量。
     * 
     * @param db
     * @param increment
     * @return
     */
    public static Integer nextInstNo(DB db,int increment){
        // Slot 0 is left empty and read back after the call, with index 0 and SQL INTEGER passed
        // as the output position and type, so the procedure's integer result lands there; slot 1
        // carries the increment.
        Object[] params=new Object[2];
        params[1]=new Integer(increment);
        db.callProcedure("p_instNoCreator",params,0,Types.INTEGER);
        return (Integer) params[0];
    }

    /**
     * 将传入对象解析为整数，如果失败则返回0。
     * @param obj
     * @return
     */
    public static int getInt(Object obj){
        int value=0;
        try{
            // Numbers are truncated, so 3.9 gives 3. Anything else is parsed from toString, so
            // null, "12a" or the text "3.9" all throw inside the try and leave 0.
            value=obj instanceof Number?((Number)obj).intValue():Integer.parseInt(obj.toString());
        }catch(Exception e){
        }
        return value;
    }
    
    /**
     * The outer key is the connection pool name and the inner key the ID_pzx value, so each
     * database keeps separate settings; access is serialised by the class lock held by getConfig
     * and notifyConfigValueChanged.
     */
    private static Map<String,Map<String,String>> 系统配置信息=new HashMap();
    
   /**
     * 读取系统配置的工具方法，从表"sys_config"中读取，按数据库连接池分别缓存。
     * 第一次读取时执行数据库查询操作，以后的操作使用缓存的值。
     * <br>
     * <b>系统配置信息通过方法notifyConfigValueChanged来进行更新。</b>
     * 
     * @param db
     * @param id_config
     * @return  返回系统指定的配置节点对应的值，如果不存在，返回null。
     */
    public static synchronized String getConfig(DB db,String id_config){
        // The first call for a pool creates its empty map here, so values read later for any ID
        // can be stored under that pool.
        Map<String,String> 指定数据库连接的配置信息= 系统配置信息.get(db.getPool().getName());
        if(指定数据库连接的配置信息==null){
            指定数据库连接的配置信息=new HashMap();
            系统配置信息.put(db.getPool().getName(),指定数据库连接的配置信息);
        }
        String value=指定数据库连接的配置信息.get(id_config);
        if(value==null){
        //获取指定id对应的配置值，并缓存之，防止多次查找
            value=(String) db.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?",id_config);
            // DB.EMPTY, compared by identity, marks a missing row. Such IDs are not cached, so
            // every later call for them queries sys_config again until a row exists.
            if(value==DB.EMPTY){
                value=null;
            }else{
                指定数据库连接的配置信息.put(id_config,value);
            }
        }
        return value;
    }
    
    /**
     * 通知参数指定ID对应的系统配置值已经发生变化。
     * 此方法与getConfig同步执行，因此多个命令同时执行时
     * 不会出现数据争用问题。
     * @param db
     * @param id_config
     * @param value
     */
    public static synchronized void notifyConfigValueChanged(DB db,String id_config,String value){
        Map<String,String> 指定数据库连接的配置信息= 系统配置信息.get(db.getPool().getName());
        // If this pool has never been read through getConfig there is no map yet and the call does
        // nothing; the next getConfig then reads whatever sys_config holds.
        if(指定数据库连接的配置信息!=null){
            指定数据库连接的配置信息.put(id_config,value);
        }
    }
    
    /**
     * 从服务器端根据参数指定的标签格式名字来读取对应的标签格式模版对象，
     * 如果不存在，则返回null值。
     * @param db
     * @param modelName
     * @return
     */
    public static TicketModel getTicketModel(DB db,String modelName){
        Connection conn=null;
        try{
            // The borrowed connection is released in finally, whether a model is returned, null is
            // returned or the accessor throws.
            conn=db.getConnection(true);
            
            List modelData=RMAccesser.getTicketModel(modelName,conn);
            // Element 1 of the accessor's list is itself a list; when it is empty the name has no
            // template, and null is returned instead of building a TicketModel.
            if(((List)modelData.get(1)).size()==0){
                return null;
            }
            TicketModel tm=new TicketModel(modelData);
            return tm;
        }finally{
            if(conn!=null){
                db.freeConnection(conn);
            }
        }    
    }
    
    /**
     * Loads a report template by name on a borrowed pool connection that is released in finally.
     * Unlike getTicketModel there is no empty check, so whatever the accessor returns goes
     * straight to the ReportModel constructor.
     */
    public static ReportModel getReportModel(DB db,String modelName){
        Connection conn=null;
        try{
            conn=db.getConnection(true);
            ReportModel rm=new ReportModel(com.solrinix.tools.sreport.server.RMAccesser.getReportModel(modelName,conn));
            return rm;
        }finally{
            if(conn!=null){
                db.freeConnection(conn);
            }
        }    
    }
    
    /**
     * 通过服务器端程序直接从数据库取出一个用户对象。
     * @param db
     * @param yhm
     * @param mm
     * @return
     * @throws java.lang.IllegalAccessException
     */
    public static UserInfoData getUser(DB db,String yhm,String mm) throws IllegalAccessException{
        // Only rows with sfky=1 are found, so a disabled account gets the same "不存在的有效用户" error as
        // an unknown one.
        Map data=db.getSingleRow("SELECT yhm,mm,xm,qxdh,jbjs,bgck,gzbm,保管物资质量状态\n"+
            "FROM ZC_YHXX WHERE yhm=? AND sfky=1",yhm);
        if(data==null){
            throw new IllegalAccessException("不存在的有效用户 "+yhm);
        }else if(!data.get("mm").equals(mm)){
            throw new IllegalAccessException("登录密码不正确");
        }
        // The password text is compared with equals before any data is copied. yhm and xm go to
        // setters and the rest into the map, with 保管物资质量状态 stored under key "zlzt".
        UserInfoData uid=new UserInfoData();
        uid.setYhm((String)data.get("yhm"));
        uid.setXm((String)data.get("xm"));
        uid.put("qxdh",data.get("qxdh"));
        uid.put("jbjs",data.get("jbjs"));
        uid.put("bgck",data.get("bgck"));
        uid.put("gzbm",data.get("gzbm"));
        uid.put("zlzt",data.get("保管物资质量状态"));
        return uid;
    }
    
    /**
     * 验证指定对象是否为null或空字符串。
     * @param one
     * @return
     */
    public static boolean isNull(Object one){
        // Only null and an object equal to "" count as empty; a string of spaces or a non-String
        // value such as 0 returns false.
        if(one!=null&&!one.equals("")){
            return false;
        }
        return true;
    }
    
   /**
    * 从表sys_SQL_statements中找出以前设置的SQL语句，并用参数填充好后返回，
    * 未填充参数的原始的SQL语句可在参数为null的情况下返回。
    * 
    * @param db
    * @param ID  语句在表中的ID
    * @param placeholdsValue 填充语句的参数
    * @return  返回SQL语句字符串，其中参数数据已填充好。
    */
    public static String getSpecifiedStatement(DB db,String ID,Object... placeholdsValue){
        if(ID==null){
            throw new NullPointerException();
        }
        String fetchSql="SELECT SQL_string FROM sys_SQL_statements WHERE ID=?";
        String raw=(String) db.getSingleField(fetchSql,ID);
        // A missing row is reported as IllegalArgumentException rather than returning null.
        if(raw==DB.EMPTY){
            throw new IllegalArgumentException("无效ID "+ID);
        }else{
            if(placeholdsValue!=null&&placeholdsValue.length>0){
                Object[] args=new Object[placeholdsValue.length];
                for(int i=0;i<args.length;i++){
                    // Numbers become strings first so MessageFormat inserts them as they are;
                    // otherwise it would apply locale number formatting, and 12345 would come out
                    // grouped as 12,345.
                    args[i]=placeholdsValue[i] instanceof Number?placeholdsValue[i].toString():placeholdsValue[i];
                }
                // Every single quote is doubled because MessageFormat treats a quote as an escape;
                // after formatting, each pair becomes one quote again. Example: raw "a='{0}'"
                // becomes "a=''{0}''" and formats with "x" to "a='x'".
                return MessageFormat.format(raw.replace("'","''"),args);
            }else{
                // With no values the stored text is returned untouched, placeholders such as {0}
                // included.
                return raw;
            }
        }
    }
    
    /**
     * 对传过来的字符串类型的字段值，
     * 进行转换成数据库能够识别的字符串类型。如果字段不是字符串类型，
     * 则不加引号，否则必须要加入单引号。
     * @param fieldValue  为null或空字符串时返回字符串"NULL"
     * @return
     */
    public static String convert(String fieldValue,boolean isString){
        // Null and "" become the SQL keyword NULL, unquoted, whatever isString says.
        if(isNull(fieldValue)){
            return "NULL";
        }
        // Non-string values pass through as written; strings are wrapped in quotes with inner
        // quotes doubled, so it's gives 'it''s'.
        if(!isString){
            return fieldValue;
        }
        //字符串中的单引号需转义
        return "'"+fieldValue.replace("'","''")+"'";
    }
    /**
     * 写入操作日志。
     * @param db
     * @param table
     * @param czms 操作描述
     */
    public static void log(DB db,String table,String czms){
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
        // Codes 1, 2, 3, 5 and -5 get fixed labels; any other code is logged as its decimal text,
        // so 7 becomes "7".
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
                    // For a cancelled approval with no explicit summary, the reason is taken from
                    // the record's qxshyy field. djxx must be non-null here and in the call below.
                    zy=(String)djxx.get("qxshyy");
                }
                break;
            default:czms=Integer.toString(czdm);
        }
        // djbh names a field of djxx, and String.valueOf turns a missing value into the text
        // "null"; the record's kprq value becomes the rq column.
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
        // czsj comes from the database's getdate(), while rq is whatever the caller passes,
        // possibly null.
        String sql="insert into sys_log(czsj,rq,yhm,czsjb,czms,djbh,zy)values(getdate(),?,?,?,?,?,?)";
        // Any exception, including one from ASService.getUser, is caught and only printed to
        // stderr, so a failed log write never aborts the caller's operation.
        try{
            String yhm=ASService.getUser();
            // Text over 50 characters keeps the first 47 plus "...", exactly 50, so 60 characters
            // become 50. The summary follows the same rule at 100 characters (97 plus "...").
            if(djbh!=null&&djbh.length()>50){
                djbh=djbh.substring(0,47)+"...";
            }
            if(zy!=null&&zy.length()>100){
                zy=zy.substring(0,97)+"...";
            }
            db.preparedUpdate(sql,new Object[]{rq,yhm,table,czms,djbh,zy},false);
        }catch(Exception e){
            System.err.println("ServerUtil.log: "+e);
        }
    }
    
    /**
     * 封账期间不能有库存变动，如果已封账，
     * 通过抛出异常来中断正常的操作。
     * @param db
     */
    public static void 封账检查(DB db){
        // The exception is the only signal: it is thrown when the dual row has 封账标记=1 and its 封账日期
        // has been reached, and there is no boolean result.
        if(db.hasAnyData("SELECT 2 FROM dual WHERE 封账标记=1 AND 封账日期<=GETDATE()",null)){
            throw new IllegalStateException("已做封账处理，不能进行库存变动操作");
        }
    }
    
    /**
     * 缓存代码名称对照表的值，避免每次都从usun_dm_mc_dzb中读取。
     */
    private static Map<String,Map<String,String>> 代码名称对照表值=new Hashtable();
    
    /**
     * 根据传入的不良代码，从缓存的代码对照表中找到相应的名称值，
     * 或则从数据库中获取，并缓存之，以加快数据访问的速度。
     * 对应的代码表名称为：sc_cells.NG_Code
     * @param wmsdb
     * @param ng_Code 不良代码值
     * @return 返回此代码值在对照表中对应的名称。如果无法读取（即使在数据库也不存在），
     * 则返回"待定"二字。
     */
    public static String getNgForCode(DB wmsdb,String ng_Code){
        String sbm="sc_cells.NG_Code";
        // The whole code table for sbm is loaded once and cached; later calls only read the
        // Hashtable.
        Map<String,String> dzb=代码名称对照表值.get(sbm);
        if(dzb==null){
            dzb=new Hashtable();
            // Each row is a list with dm at index 0 and blsx1 at index 1, stored as code and name.
            List<List> d=wmsdb.getVDataWithPrepareStatement("SELECT dm,blsx1 FROM usun_dm_mc_dzb WHERE sbm=?",sbm);
            for(List<String> one:d){
            //code, name
                dzb.put(one.get(0),one.get(1));
            }
            代码名称对照表值.put(sbm,dzb);
        }
        String ng=dzb.get(ng_Code);
        // An unknown code returns "待定" without reloading, so a code added to the table later stays
        // unknown until removeNgCode clears the cache.
        if(ng==null){
            ng="待定";
        }
        return ng;
    }
    
    /**
     * 此方法剔除不良代码对应的名称对照表缓存，方便重新读取。对应的代码表名称为：sc_cells.NG_Code
     * @param ng_code
     */
    public static void removeNgCode(String ng_code){
        String sbm="sc_cells.NG_Code";
        // The whole cached table for sc_cells.NG_Code is dropped, not a single code; the next
        // getNgForCode reloads all rows.
        代码名称对照表值.remove(sbm);
    }
    
    /**
     * 将传入对象解析为双精度浮点数，为null、空字符串或解析失败时返回0。
     * @param strValue
     * @return
     */
    public static double doubleValue(Object strValue){
        // Null and "" return 0 before any parsing; "1.5e2" parses to 150.0, and "abc" falls back
        // to 0.
        if(ServerUtil.isNull(strValue)){
            return 0;
        }
        if(strValue instanceof Number){
            return ((Number)strValue).doubleValue();
        }
        double value=0;
        try{
            value=strValue instanceof Number?((Number)strValue).doubleValue():Double.parseDouble(strValue.toString());
        }catch(Exception e){
        }
        return value;
    }
    
    /**
     * Scans values, each an Object[], for the first row whose cpbh_index element equals cpbh, and
     * adds one to its Integer at sl_index. Returns false when no row matches, so the caller can
     * append a new row; only the first match changes.
     */
    public static boolean combine(List values,int cpbh_index,int sl_index,String cpbh) {
        for(int i=0;i<values.size();i++){
            Object o[]=(Object[]) values.get(i);
            if(o[cpbh_index].equals(cpbh)){
                o[sl_index]=(Integer)o[sl_index]+1;
                return true;
            }
        }
        return false;
    }
}
