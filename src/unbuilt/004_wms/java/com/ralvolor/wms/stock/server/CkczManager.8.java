/*
 * Allocates storage slots for inbound pallets and empty pallets and builds the device instructions
 * that move them. Empty-pallet retrieval first reuses an open return instruction from the same
 * device, then falls back to the slot with the fewest pallets; a full-slot event marks the
 * instruction as status 3 and points it at a new slot. The inbound search statement is read from
 * configuration once, cached in the transient fields, and extended with filters whose bind values
 * must follow the placeholder order of that statement. The static getRkkw walks rack rows through
 * the shared static 排号, so the row it starts on depends on every earlier call.
 */
package com.ralvolor.wms.stock.server;
import com.ralvolor.wms.stock.data.Qtzl;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CkczManager implements OperationInterface, MaintainType, SysConstant{

    private DB wmsdb;
    private final LogWriter logWriter;

    transient String 可入库位搜索语句 = null; //入库中用来构建库位搜索语句,性能调优,
    transient int indexWhere;//入库中用来构建库位搜索语句,性能调优,
    /**
     * Set once, when the cached statement is first loaded; when true, the material code (with
     * batch appended) becomes the first bind value.
     */
    transient boolean 有各巷道库位平均分布要求;

    /**
     * 分配空盘入库库位
     *
     * @param ckdm 仓库代码
     * @param 起始排号 无截止排号时可传递非连续排号的多个排号, 排号值之间用逗号分隔, 排号本身不应含单引号
     * @param 截止排号 截止排号,可为空
     * @param 巷道号筛选 非连续多巷道,用逗号分隔,可选
     * @param WMS托盘类型设定 托盘类型(方法内固定使用"1")
     */
	private Map 分配空盘入库库位(String deviceID, Object ckdm, String 起始排号, String 截止排号, String 巷道号筛选,
							   String WMS托盘类型设定) {
		WMS托盘类型设定 = "1";
		String stmt = ServerUtil.getSpecifiedStatement(wmsdb, "可入空托盘库位的提取语句（自动）", null);
		// Example: start "L02,L04" with no end row gives pai IN('L02','L04'); with an end row the
		// two values are bound to BETWEEN ? AND ?.
		String 排筛选 = ServerUtil.isNull(截止排号) ? (ServerUtil.isNull(起始排号) ? "1=1"
				: "pai IN('" + 起始排号.replaceAll(",", "','") + "')")// 没有截止排号,则表达起始排号中可能有多个排
				: "pai BETWEEN ? AND ?";
        if (!ServerUtil.isNull(巷道号筛选)) {
            排筛选 += " AND hdh IN(" + 巷道号筛选 + ")";
        }
		// The filter goes just before the last ORDER BY, and the single character before it is
		// dropped and re-added. Example: "... WHERE x=1 ORDER BY lie" becomes "... WHERE x=1 AND
		// 1=1 ORDER BY lie".
		int sep = stmt.lastIndexOf("ORDER BY");
		if (sep > 0) {
			stmt = stmt.substring(0, sep - 1) + " AND " + 排筛选 + stmt.substring(sep - 1);
		} else {
			stmt = stmt + " AND " + 排筛选;
		}
		// Bind values must match the placeholder order of the configured statement: warehouse and
		// pallet type first, then the two row bounds.
		Object [] args ;
		if (ServerUtil.isNull(截止排号)) {
			if (stmt.indexOf('?') > 0) {
				args = new Object[]{ckdm, WMS托盘类型设定};
			}else{
				args = null;
			}
		} else {
			if (stmt.indexOf('?') > 0){
				args =  new Object[]{ckdm, WMS托盘类型设定, 起始排号, 截止排号};
			}else {
				args =  new Object[]{WMS托盘类型设定, 起始排号, 截止排号};
			}
		}
		return wmsdb.getSingleRow(stmt, args);
    }

    /**
     * 监控系统请求生成空托盘出库指令
     *
     * @param kwsx 库位筛选参数,可为空
     * @param 空盘数 规定的空盘数
     * @return 指令,没有合适的库位时为null
     */
    private Instruction 监控系统请求生成空托盘出库指令(String kwsx, int 空盘数, String deviceID, boolean 强制生成新任务) {
        // A configured ordering overrides the default, which puts the fullest slots first, then
        // column, layer and aisle.
        String orderByClauseForDistance = ServerUtil.getSpecifiedStatement(wmsdb, "空盘出库库位排序", null);
        if (ServerUtil.isNull(orderByClauseForDistance)) {
            orderByClauseForDistance = "zsl DESC,lie,ceng,hdh";
        }
        Integer zlbh = null;
        Map<String, String> kwxx = null;
        String czr = "设备" + deviceID;
        if (!强制生成新任务) { //检查一下设备上是否已经有返回库位的空盘指令
					 // An instruction is reused only if it is a type 0 qtzl row from this same
					 // device in status 0 or 1, its slot holds a pallet stack ('T') with at least
					 // one pallet, and the slot is unlocked or locked by that instruction.
					 String sql = "SELECT a.ckdm,a.zlbh,a.kwbh,a.sl,a.tpbh FROM qtzl a, kwjbxx b\n" +
						 "WHERE a.kwbh=b.kwbh AND b.sfsd IN(a.zlbh,0) AND b.sfwzzl='T'\n" +
						 " AND a.lx=0 AND a.czr=? AND a.zt IN(0,1) AND b.托盘个数>0";
            List<Object> params = new ArrayList<Object>();
            params.add(czr);
            if (!ServerUtil.isNull(kwsx)) {
                sql += " AND b.hdh IN(" + 构建IN占位符(kwsx, params) + ")";
            }
            kwxx = wmsdb.getSingleRow(sql, params.toArray());
        }
        if (kwxx == null) {
            // The count is joined into the SQL as text, so only slots holding at most that many
            // pallets are candidates.
            String sql = "SELECT ckdm,kwbh,sl,tpbh FROM v_kctp WHERE zsl<=" + 空盘数;// 只找出接近空盘的库位
            List<Object> params = new ArrayList<Object>();
            if (!ServerUtil.isNull(kwsx)) {
                sql += " AND hdh IN(" + 构建IN占位符(kwsx, params) + ")";
            }
            sql += "\nORDER BY " + orderByClauseForDistance;
            kwxx = wmsdb.getSingleRow(sql, params.isEmpty() ? null : params.toArray());
        } else {
            // With a reused number no new qtzl row is written below.
            zlbh = new Integer(kwxx.get("zlbh"));  //沿用已有指令的编号
        }
        if (kwxx == null) {
            return null;
        }
        Qtzl qtzl = new Qtzl();
        qtzl.lx = "0";
        qtzl.ckdm = kwxx.get("ckdm");
        qtzl.kwbh = kwxx.get("kwbh");
        qtzl.sl = kwxx.get("sl");
        qtzl.ykcs = qtzl.sl;
        qtzl.tpbh = kwxx.get("tpbh");
        if (zlbh == null) {
            qtzl.czr = czr;
            List qtzls = new ArrayList(1);
            qtzls.add(qtzl);
            // The value returned here becomes the instruction number.
            zlbh = maintainQtzl(1, qtzls);
        }
        Instruction inst = new Instruction(zlbh.intValue());
        inst.setFootprint(new String[]{"zt", "qtzl"});
        inst.setFrom(new StockCell(qtzl.kwbh));
        inst.setCarrier(qtzl.tpbh);
        inst.setType("整盘出库"); // 区分于正常出库
        // The stored quantity must parse as a short integer, or NumberFormatException is thrown.
        inst.emptySalvers = Short.parseShort(qtzl.sl);
        return inst;
    }

    /**
     * 将逗号分隔的值列表转换为IN子句的参数占位符,并将各值加入参数列表
     */
    private static String 构建IN占位符(String values, List<Object> params) {
        StringBuilder placeholders = new StringBuilder();
        // Values are trimmed and blank entries skipped. Example: "1, 2,,3" gives "?,?,?" and adds
        // 1, 2 and 3 to params.
        for (String value : values.split(",")) {
            String v = value.trim();
            if (v.length() == 0) {
                continue;
            }
            if (placeholders.length() > 0) {
                placeholders.append(',');
            }
            placeholders.append('?');
            params.add(v);
        }
        return placeholders.toString();
    }

    /**
     * 满入任务处理
     *
     * @param errorInst 满入任务对应的指令
     * @return 重新分配的库位,未能分配时为null
     */
    private String 满入任务处理(Instruction errorInst) {
        // Element 1 of the footprint holds the table the instruction was stored in.
        String[] footPrint = (String[]) errorInst.getFootprint();
        String table = footPrint[1];
		String 满入库位号 = errorInst.getTo().getKwbh();
		// 满入库位可以是满盘但没有shcbj或是shrq值,因而需要将其托盘个数更新,以免下次搜索库位时将该库位选中

		// 托盘个数=1,可以避免搜索可入位时当选,搜源库位时返回SPECIAL时也不会被选入
		wmsdb.preparedUpdate("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh=? AND 托盘个数=0", 满入库位号, false);
		int zlbh = errorInst.getNo();
        // Product inbound instructions get status 3 and a replacement slot in the same aisle and
        // height class.
        if (table.equals("cprkzl")) {
			wmsdb.preparedUpdate("UPDATE cprkzl SET zt=3 WHERE zlbh=? AND zt<>2", zlbh, true);
			return getNewKwbh(errorInst.getNo(), 满入库位号);
        } else if (table.equals("qtzl")) {
            wmsdb.preparedUpdate("UPDATE qtzl SET zt=3 WHERE zlbh=? AND zt<>2", zlbh, true);
			Map<String, String> 排信息 = wmsdb.getSingleRow("SELECT ckmc,hdh,pai FROM kwjbxx WHERE kwbh=?", 满入库位号);
			Object o = wmsdb.getSingleField("select tpbh  from qtzl where zlbh=?", zlbh);
			String tpgz = o.toString().substring(0, 1);
            Map<String, String> 入库库位信息 = 分配空盘入库库位(null, 排信息.get("ckmc"), null, null, 排信息.get("hdh"), tpgz);
            if (入库库位信息 == null) {
				return null;
            }
			String kwbh = 入库库位信息.get("kwbh");

            //将指令改到新分配的库位
			wmsdb.preparedUpdate("UPDATE qtzl SET kwbh=?,zt=1 WHERE zlbh=? AND zt<>2", new Object[]{kwbh, zlbh}, true);

			return kwbh;

        }
        // Any other table gets no reallocation, though the slot's pallet count was already set
        // above.
        return null;
    }

    /**
     * 满入任务在原巷道重新分配库位,据参考库位信息,重新分配一个可用库位
     *
     * @param zlbh
     * @param 参考库位
     * @return 重新分配的库位
     */
    private String getNewKwbh(Integer zlbh, String 参考库位) {

        String sql = "SELECT ckmc,hdh,kfwpgd FROM kwjbxx WHERE kwbh=?";

        Map<String, String> kwxx = wmsdb.getSingleRow(sql, 参考库位);
        if (kwxx==null)
            throw new RuntimeException(String.format("不存在的库位 %s", 参考库位));
        String hdh = kwxx.get("hdh");
        String wpgd= kwxx.get("kfwpgd");
        // The candidate must be in the same aisle and height class, fully empty and with a null
        // lock flag; the full slot itself is excluded because its pallet count was just set to 1.
        // With no ORDER BY, the row picked is whichever one the database returns first.
        String fetchBinSql = "select top 1 * from kwjbxx where kfwpgd=? and zsl=0 and sfwzzl is null and tpbh is null and hdh =? and 托盘个数 = 0 " +
                "AND sfsd  is null ";

		Map<String, String> 可入库库位信息 = wmsdb.getSingleRow(fetchBinSql.toString(),new Object[]{wpgd,hdh});

        if(可入库库位信息==null){
            throw new RuntimeException(String.format("未能重新分配满入库位"));
        }
        logWriter.debug("指令编号" + zlbh + ",库位编号" + 参考库位 + "满入，重新分配库位:" + 可入库库位信息.get("kwbh"));
        // Only cprkzl is updated, matching the one caller, which uses this for product inbound
        // instructions.
        wmsdb.preparedUpdate("UPDATE cprkzl SET kwbh=? WHERE zlbh=?", new Object[]{可入库库位信息.get("kwbh"),zlbh}, false);
        return 可入库库位信息.get("kwbh");
    }

    private StringBuffer 构建入库库位搜索语句(String 入库仓库,
                                     String 入库产品编码,
                                     String 入库产品批号,
                                     String 入库产品质量,
                                     boolean 双伸立库,
                                     String 托盘所在设备ID,
                                     Integer 货物高度类型,
                                     Integer 货物重量,
                                     String 不安排指定这些巷道的库位,
                                     String 搜索库位起始排号,String 搜索库位截止排号,String WMS托盘高度类型设定,List fieldsValue) {
        // Read before the statement is built; bound later only if the statement mentions qysx
        // after WHERE.
        Object  入库产品限定存放分区 = wmsdb.getSingleField("SELECT cfkwFqsx FROM cpxx WHERE cpbh=?", 入库产品编码);
        // 取出可入库位搜索语句,并将建议语句插入适当处
        String 可入库位搜索语句 = this.可入库位搜索语句;
        if (可入库位搜索语句 == null) {
            可入库位搜索语句 = ServerUtil.getSpecifiedStatement(wmsdb, "可入库位搜索语句", null);
            // The offset points just past "WHERE "; a missing WHERE gives -1 + 6 = 5, which is
            // below 18 and throws.
            this.indexWhere = 可入库位搜索语句.indexOf("WHERE") + 6;
            if (this.indexWhere < 18) {
                throw new RuntimeException("可入库位搜索语句字符串中未检索到WHERE子串");
            }
            //是否有各巷道库位平均分布要求,
            有各巷道库位平均分布要求 = 可入库位搜索语句.indexOf("库位分配数") > 0;
            this.可入库位搜索语句 = 可入库位搜索语句;
        }
        int indexWhere = this.indexWhere;
        StringBuffer fetchBinSql = new StringBuffer(可入库位搜索语句);

        // The excluded aisles are joined in as literal text and add no bind value.
        if (!ServerUtil.isNull(不安排指定这些巷道的库位)) {
            fetchBinSql.append("\nAND r.hdh NOT IN(")
                    .append(不安排指定这些巷道的库位).append(')');
        }

        String 入库物资 = null;
        String 限定存放物资质量状态;
        if (有各巷道库位平均分布要求) { //根据待入物资在各巷道的库位分配数进行分配
            入库物资 = 入库产品编码;
            if (入库产品批号 != null) {
                入库物资 += "." + 入库产品批号;
            }
        }
        限定存放物资质量状态 = 入库产品质量;
        if (有各巷道库位平均分布要求) {
            fieldsValue.add(入库物资);
        }

        // Bind order from here must follow the configured placeholders: device, warehouse, row
        // bounds, zone, height, weight, quality state.
        fieldsValue.add(托盘所在设备ID);
        // Each keyword is searched only after WHERE, so a matching column name in the select list
        // does not add a bind value.
        if (可入库位搜索语句.indexOf("ckmc", indexWhere) > 0) {
            fieldsValue.add(入库仓库);
        }
		if (!ServerUtil.isNull(搜索库位起始排号)) {
			// If the statement mentions pai anywhere, it is taken to already hold the row
			// placeholders, and both bounds are bound even when the end row is empty.
			if (fetchBinSql.indexOf("pai") > 0) {//当配置中是pai条件时,不会再于此添加相应的搜索语句,
				fieldsValue.add(搜索库位起始排号);
				fieldsValue.add(搜索库位截止排号);
            } else if (ServerUtil.isNull(搜索库位截止排号)) { //不一定有截止排号,起始排号中可能有多个排
				fetchBinSql.append("\nAND pai IN('").append(搜索库位起始排号.replaceAll(",", "','")).append("')");
            } else {
				fetchBinSql.append("\nAND pai BETWEEN '").append(搜索库位起始排号);
				fetchBinSql.append("' AND '").append(搜索库位截止排号).append("' ");
            }

        }
        if (可入库位搜索语句.indexOf("qysx", indexWhere) > 0) {
            fieldsValue.add(入库产品限定存放分区);
        }
        if (可入库位搜索语句.indexOf("kfwpgd", indexWhere) > 0) {
            fieldsValue.add(货物高度类型);
        }
        if (可入库位搜索语句.indexOf("kfwpzl", indexWhere) > 0) {
            fieldsValue.add(货物重量);
        }
        // 语句中有 @zlzt 时直接替换为质量状态值,否则质量状态作为参数加入
        int index = 可入库位搜索语句.indexOf("zlzt", indexWhere);
        if (index > 0) {
            // Searching from one character earlier catches the @ in front of the zlzt just found.
            index = 可入库位搜索语句.indexOf("@zlzt", index - 1);
            if (index > 0) {
                do {
                    // Each @zlzt is replaced in place by the quoted value. Example: state "A"
                    // turns @zlzt into 'A'. The search then continues from index + 3.
                    fetchBinSql.replace(index, index + 5, "'" + 限定存放物资质量状态 + "'");

                } while ((index = fetchBinSql.indexOf("@zlzt", index + 3)) > 0);
            } else {
                fieldsValue.add(限定存放物资质量状态);
            }

        }

        // The configured ordering is fetched on every call; only the search statement is cached.
        String orderByClauseForDistance = ServerUtil.getSpecifiedStatement(wmsdb, "orderClauseForDistance", null);
        fetchBinSql.append("\nORDER BY ");
        fetchBinSql.append(orderByClauseForDistance);
        return fetchBinSql;
    }


    private void log(String message, String logType) {
        logWriter.debug(message);
        // A failed insert into mes_log is printed and swallowed, so logging never throws to the
        // caller.
        try {
            wmsdb.preparedUpdate("INSERT INTO mes_log(log_message,log_type,log_level)VALUES(?,?,?)",
                    new Object[]{message, logType, 3}, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //　入库分配使用的当前排号，每次分配后递减２
    public static int 排号 = 10;



    /**
     * When the pallet already has an instruction with a slot, that slot is returned unchanged.
     * With no instruction at all, the row walk is skipped and only the unrestricted search at the
     * end runs.
     */
    public static String getRkkw(DB db, String tpbh,int 货物高度类型,String deviceNo){

        // A class outside 1 to 4 leaves the height at 0, so only slots whose kfwpgd equals 0 can
        // match.
        int height = 0;
        if(货物高度类型==1){
            height = 830;
        }else if(货物高度类型==2) {
            height = 1530;
        }else if(货物高度类型==3) {
            height = 2280;
        }else if(货物高度类型==4) {
            height = 2580;
        }

        String rkkw ="";
        Map<String, String> rkkwxx = null;

        rkkwxx = db.getSingleRow("SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck FROM v_zyzl where tph = ? ", new Object[]{tpbh});

        //  查询配置表获取库位安排方向
        String kwapfx = (String)db.getSingleField("select dqz from sys_config where id_pzx='rkkwap' ",null);
        // Objects.equals keeps a missing config row (null) from throwing; it falls to ascending
        // order.
        if(Objects.equals("0",kwapfx)){
            kwapfx = " DESC ";
        }else{
            kwapfx = " ASC ";
        }

        if(rkkwxx!=null){
            rkkw = rkkwxx.get("kw");

            //　过滤掉堆垛机状态异常(SBZT=0)的巷道，使其暂停入库分配
            if(rkkw==null || "NULL".equals(rkkw) || rkkw.length()==0){
                // Candidate slots are on the current row, excluding columns 1 and 63, empty with
                // no pallet, unlocked, in LTCK and of the requested height.
                rkkwxx = db.getSingleRow("select kwbh,zsl from kwjbxx where pai=?  and lie not in (1,63) and  zsl=0 and  tpbh is null  and sfsd=0 AND ckmc='LTCK'  " +
                                "  and HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') and kfwpgd=?  order by lie "+kwapfx,
                        new Object[]{"L"+排号,height});

                //查不到可入库库位，排号递减后继续查找
                if(rkkwxx==null){
                    // Up to ten more rows are tried, each two below the last, with checkPai run
                    // after each step.
                    for(int i =0;i<10;i++){
                        排号-=2;
                        checkPai();
                        rkkwxx = db.getSingleRow("select kwbh,zsl from kwjbxx where pai=? AND lie not in (1,63) and  zsl=0 and  tpbh is null  and sfsd=0  AND ckmc='LTCK'  " +
                                        " and HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%')  and kfwpgd=?  order by lie "+kwapfx,
                                new Object[]{"L"+排号,height});
                        if(rkkwxx!=null){
                            break;
                        }
                    }
                }
                // The counter moves on again, whether or not a slot was found, so the next pallet
                // starts on another row.
                排号-=2;
                checkPai();

                rkkw = rkkwxx == null ? null : rkkwxx.get("kwbh");
            }

            if(rkkw==null || "NULL".equals(rkkw) || rkkw.length()==0) {
                // When the row walk failed, the height class is raised and the walk is repeated
                // once, in descending column order.
                for (int j = 0; j < 5; j++) {

                    //找不到排号库位,取下一个高度类型继续寻找
                    if (rkkwxx == null) {
                        // Example: class 2 becomes 3 and the height becomes 2280; class 4 stays at
                        // 4, so that retry uses the same height.
                        if(货物高度类型!=4){
                            货物高度类型++;
                        }

                        if(货物高度类型==1){
                            height = 830;
                        }else if(货物高度类型==2) {
                            height = 1530;
                        }else if(货物高度类型==3) {
                            height = 2280;
                        }else if(货物高度类型==4) {
                            height = 2580;
                        }

                        rkkw = rkkwxx == null ? null : rkkwxx.get("kwbh");
                        if(rkkw==null || "NULL".equals(rkkw) || rkkw.length()==0) {
                            rkkwxx = db.getSingleRow("select kwbh,zsl from kwjbxx where pai=?  and lie not in (1,63) and  zsl=0 and  tpbh is null  and sfsd=0 AND ckmc='LTCK'  " +
                                            "  and HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') and kfwpgd=?   order by lie DESC",
                                    new Object[]{"L" + 排号, height});

                            //查不到可入库库位，排号递减后继续查找
                            if (rkkwxx == null) {
                                for (int i = 0; i < 10; i++) {
                                    排号 -= 2;
                                    checkPai();
                                    rkkwxx = db.getSingleRow("select kwbh,zsl from kwjbxx where pai=? AND lie not in (1,63) and  zsl=0 and  tpbh is null  and sfsd=0  AND ckmc='LTCK'  " +
                                                    " and HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%')  and kfwpgd=?  order by lie DESC",
                                            new Object[]{"L" + 排号, height});
                                    if (rkkwxx != null) {
                                        System.out.println("第" + i + "次分配库位,库位：" + rkkwxx.get("kwbh"));
                                        break;
                                    }
                                }
                            }
                            // The break below ends the height retry after a single pass, whatever
                            // it found.
                            排号 -= 2;
                            checkPai();
                            rkkw = rkkwxx == null ? null : rkkwxx.get("kwbh");
                            break;
                        }
                    }
                    if(rkkw!=null)
                    break;
                }

            }
        }

        //按排号都查不到库位时，不限排号再查一次
        if (rkkwxx == null) {
            rkkwxx = db.getSingleRow("select kwbh,zsl from kwjbxx where  lie not in (1,63) and  zsl=0 and  tpbh is null  and sfsd=0  AND ckmc='LTCK' " +
                            "  and HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%')  and kfwpgd=?  order by lie DESC",
                    new Object[]{height});
            // An empty row map counts as not found, just like null.
            if (rkkwxx == null || rkkwxx.size() == 0)
                throw new RuntimeException("未找到存放托盘 " + tpbh + " 的可入空库位");
            rkkw = rkkwxx.get("kwbh");
        }

        // Prints the final height and the row counter left for the next call.
        System.out.println("高度："+height+",排号："+排号);
        return rkkw;
    }

    /**
     * Runs getRkkw for ten sample pallets on a new DB; because 排号 is static, each call starts from
     * the row the previous call left.
     */
    public static void main(String[] args) {
        DB db = new DB();
        System.out.println(getRkkw(db,"T000001",1,"L1035"));
        System.out.println(getRkkw(db,"T000002",1,"L1035"));

        System.out.println(getRkkw(db,"T000003",2,"L1035"));
        System.out.println(getRkkw(db,"T000004",3,"L1035"));
        System.out.println(getRkkw(db,"T000005",1,"L1035"));
        System.out.println(getRkkw(db,"T000006",1,"L1035"));
        System.out.println(getRkkw(db,"T000007",4,"L1035"));
        System.out.println(getRkkw(db,"T000008",2,"L1035"));
        System.out.println(getRkkw(db,"T000009",2,"L1035"));
        System.out.println(getRkkw(db,"T000010",1,"L1035"));
    }
    /**
     * A new SimpleDateFormat is made on each call and formats the current time as yyyy-MM-dd
     * HH:mm:ss.
     */
    private String getTime(){
        Date date=new Date();
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowTime=sdf.format(date);
        return nowTime;
    }
}
