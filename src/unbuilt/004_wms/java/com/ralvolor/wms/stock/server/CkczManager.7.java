/*
 * Picks storage cells in the 'LTCK' warehouse for loaded and empty pallets, picks a cell to
 * retrieve an empty pallet from, and builds put-away Instructions. Cell searches use static row
 * counters, which every call shares. Each search queries row "L"+counter and, when it finds
 * nothing, steps the counter down by two and tries again. Each search also steps the counter once
 * more afterwards, so the next call starts on another row. Cells are skipped when their aisle
 * (hdh) has a device whose id contains "ddj" with status 0. The empty-pallet builder first checks
 * that the barcode is not already stored or in an unfinished instruction, and only then inserts a
 * qtzl record.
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
import com.solrinix.util.StringKit;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class CkczManager implements OperationInterface, MaintainType, SysConstant {	
	
	/**
	 * Database handle used for every query and for the qtzl insert.
	 */
	private DB wmsdb;
	private final LogWriter logWriter;
	/**
	 * Written into the ckdm of each empty-pallet qtzl record.
	 */
	private final String 缺省仓库代码;

	/**
	 * Row counter for loaded-pallet searches; as a static it carries over between calls and
	 * instances.
	 */
	public static int 排号=10;
	
	public static String 排号查询条件 = "10";
	/**
	 * Row counter for empty-pallet put-away and retrieval searches, stepped by -2 and normalised
	 * by checkTPPai.
	 */
	public static int 托盘排号=10;
	public static String 托盘排号查询条件 = "10";
	
	/**
	 * Wraps the pallet row counter after a -2 step and sets its two-digit text. 0 becomes 9 (text
	 * "00"), -1 becomes 10 and -2 becomes 1. Starting from 10, ten steps visit
	 * 8,6,4,2,9,7,5,3,1,10, so each row from 1 to 10 is tried once. Any value not listed is left
	 * as it is.
	 */
	private static void checkTPPai() {
		if (托盘排号==0){
			托盘排号查询条件 = "00" ;
			托盘排号=9;
		}else if (托盘排号==1){
			托盘排号查询条件 = "01" ;
		}else if (托盘排号==3){
			托盘排号查询条件 = "03" ;
		}else if (托盘排号==5){
			托盘排号查询条件 = "05" ;
		}else if (托盘排号==7){
			托盘排号查询条件 = "07" ;
		}else if (托盘排号==9){
			托盘排号查询条件 = "09" ;
		}else if (托盘排号==-1){
			托盘排号查询条件 = "10" ;
			托盘排号=10 ;
		}else if (托盘排号==2){
			托盘排号查询条件 = "02" ;
		}else if (托盘排号==4){
			托盘排号查询条件 = "04" ;
		}else if (托盘排号==6){
			托盘排号查询条件 = "06" ;
		}else if (托盘排号==8){
			托盘排号查询条件 = "08" ;
		}else if (托盘排号==10){
			托盘排号查询条件 = "10" ;
		}else if (托盘排号==-2){
			托盘排号查询条件 = "01" ;
			托盘排号=1 ;
		}
	};	
	
/**
 * Returns the cell already on the pallet's open instruction, or searches for a free cell whose
 * kfwpgd equals the height for the goods type. It throws when even the row-free fallback finds
 * nothing.
 */
public String getRkkw(String tpbh,int 货物高度类型,String deviceNo) {		
		
		// Types 1 to 4 map to 830, 1530, 2280 and 2580; any other type leaves height at 0.
		int height=0;
		if(货物高度类型==1)
			height=830;
		else if(货物高度类型==2)
			height=1530;
		else if(货物高度类型==3)
			height=2280;
		else if(货物高度类型==4)
			height=2580;
		String rkkw = "";
		Map<String, String> rkkwxx=null;
		rkkwxx = wmsdb.getSingleRow("SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck FROM v_zyzl where tph = ? ", new Object[]{tpbh});
        // A config value of "0" sorts candidates by column descending; any other value, including
        // a missing row, sorts ascending.
        String kwapfx=(String) wmsdb.getSingleField("select dqz from sys_config where id_pzx=\'rkkwap\' ", null);
        if("0".equals(kwapfx)) {
            kwapfx=" DESC ";
        }else{
            kwapfx=" ASC ";
        }
		if(rkkwxx != null){
			rkkw = rkkwxx.get("kw");
			if(rkkw==null||"NULL".equals(rkkw)||rkkw.length()==0){
				// A free cell here has zsl 0, no pallet, sfsd 0, and is not in column 1 or 63.
				rkkwxx = wmsdb.getSingleRow("select kwbh,zsl from kwjbxx where pai=?  and lie not in (1,63) and  zsl=0 and  tpbh is null  and sfsd=0 AND ckmc='LTCK'    and HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') and kfwpgd=?  order by lie "+kwapfx,
				new Object[]{"L"+排号,height});
				if(rkkwxx==null) {
					System.out.println(" in 2764 ："+排号);
					System.out.println("in 2765  排号查询条件："+排号查询条件);
					// Up to ten more rows are tried, each after a -2 step, stopping at the first
					// hit.
					for(int i=0;i<10;i++){
						排号-=2;
						checkPai();
						System.out.println("排号查询条件："+排号查询条件);
						System.out.println("当前排号："+排号);
						rkkwxx = wmsdb.getSingleRow("select kwbh,zsl from kwjbxx where pai=? AND lie not in (1,63) and  zsl=0 and  tpbh is null  and sfsd=0  AND ckmc='LTCK'   and HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%')  and kfwpgd=?  order by lie "+kwapfx,
								new Object[]{"L"+排号, height});
						if(rkkwxx!=null){
							System.out.println("第"+i+"次分配库位,库位："+rkkwxx.get("kwbh"));
							break;
						}
					}
				}
				// The extra step runs whether or not a cell was found, so the next call begins on
				// a different row.
				排号-=2;
				checkPai();
				System.out.println(" in 2786 ："+排号);
				System.out.println("in 2787  排号查询条件："+排号查询条件);
				rkkw = rkkwxx == null ? "" : rkkwxx.get("kwbh");
			}
			// Reached only when no cell was found. With no row in hand, the loop breaks at once
			// because rkkw is "" and not null. With a row in hand, it raises the height type by
			// one (capped at 4), reads "kw" from that row, and repeats the search with the taller
			// height, sorted by column descending.
			if(rkkw==null||"NULL".equals(rkkw)||rkkw.length()==0){
				for(int i=0;i<5;i++){
					if(rkkwxx!=null){
						if(货物高度类型!=4){
							货物高度类型+=1;
						}
						if(货物高度类型==1)
							height=830;
						else if(货物高度类型==2)
							height=1530;
						else if(货物高度类型==3)
							height=2280;
						else if(货物高度类型==4)
							height=2580;
						rkkw = rkkwxx.get("kw");
						if(rkkw==null||"NULL".equals(rkkw)||rkkw.length()==0){
							System.out.println(" in 2821 ："+排号);
							System.out.println("in 2822  排号查询条件："+排号查询条件);
							rkkwxx = wmsdb.getSingleRow("select kwbh,zsl from kwjbxx where pai=?  and lie not in (1,63) and  zsl=0 and  tpbh is null  and sfsd=0 AND ckmc='LTCK'    and HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') and kfwpgd=?   order by lie DESC",
									new Object[]{"L"+排号,height});
							if(rkkwxx==null) {
								for(int i2=0;i2<10;i2++){
								排号-=2;
								checkPai();
								System.out.println(" in 2831 ："+排号);
								System.out.println("in 2832  排号查询条件："+排号查询条件);
								rkkwxx = wmsdb.getSingleRow("select kwbh,zsl from kwjbxx where pai=? AND lie not in (1,63) and  zsl=0 and  tpbh is null  and sfsd=0  AND ckmc='LTCK'   and HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%')  and kfwpgd=?  order by lie DESC",
											new Object[]{"L"+排号, height});
									if(rkkwxx!=null){
										System.out.println("第"+i2+"次分配库位,库位："+rkkwxx.get("kwbh"));
										break;
									}
								}
							}
					
							排号-=2;
							checkPai();
							rkkw = rkkwxx == null ? "" : rkkwxx.get("kwbh");
							break;
						}
					}
					if(rkkw != null)
						break;
				}
			}
		}
		// Reached when the pallet has no instruction or every row search failed. It searches all
		// rows by height alone, sorted by column descending.
		if(rkkwxx==null){
			rkkwxx=wmsdb.getSingleRow(
					"select kwbh,zsl from kwjbxx where  lie not in (1,63) and  zsl=0 and  tpbh is null  and sfsd=0  AND ckmc='LTCK'   and HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%')  and kfwpgd=?  order by lie DESC"
					, new Object[]{height}
				);
			if (rkkwxx == null || rkkwxx.size()==0) {
				throw new RuntimeException("未找到存放托盘 "+tpbh+" 的可入空库位");
			}
			rkkw = rkkwxx.get("kwbh");
		}
		return rkkw;
	}
	
	
	/**
	 * For a pallet with an open instruction but a blank cell, this searches tiers 2 to 4 outside
	 * columns 1 and 63. For a pallet without one, a cell is searched only when is叠盘机入库口 accepts
	 * the device. Unlike getRkkw, it returns "" rather than throwing when nothing is found.
	 */
	public String getTpRkkw(String tpbh,int height,String deviceNo) {
		
		//查询空盘入库库位
		String rkkw = "";
		Map<String, String> rkkwxx=null;
		rkkwxx = wmsdb.getSingleRow("SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck FROM v_zyzl where tph = ? ",
				new Object[] {tpbh});
		if (rkkwxx != null) {//托盘已有作业指令
			rkkw = rkkwxx.get("kw");
			if (ServerUtil.isNull(rkkw)) {// 如果库位为空
				// The first query uses the loaded-pallet counter, but the retries step the
				// empty-pallet counter.
				rkkwxx = wmsdb.getSingleRow("select kwbh,zsl from kwjbxx where pai=?  and lie  NOT in (1,63) AND  ceng in(2,3,4)  and  zsl=0 and  tpbh is null  and sfsd=0 AND ckmc='LTCK'    and HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%')  order by lie DESC", new Object[] { "L" + 排号 });
				if (rkkwxx == null) {
					for (int i = 0; i < 10; i++) {
						托盘排号 -= 2;
						checkTPPai();
						rkkwxx = wmsdb.getSingleRow("select kwbh,zsl from kwjbxx where pai=? and lie NOT  in (1,63)  AND  ceng in(2,3,4) and  zsl=0 and  tpbh is null  and sfsd=0  AND ckmc='LTCK'   and HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%') order by lie DESC", new Object[] { "L" + 托盘排号 });
						if (rkkwxx != null) {
							break;
						}
					}
				}
				排号 -= 2;
				checkPai();
				rkkw = rkkwxx == null ? "" : rkkwxx.get("kwbh");
			}
		}else {//如果是空盘
			// Columns 1 and 63 are tried first across up to ten rows. If none is free, any column
			// on tiers 2 to 4 is tried.
			if(is叠盘机入库口(deviceNo)) {
			for(int i=0;i<10;i++) {
			托盘排号 -= 2;
			checkTPPai();
			rkkwxx = wmsdb.getSingleRow("select kwbh,zsl from kwjbxx where pai=?  and  zsl=0 and  tpbh is null  and sfsd=0 and lie in (1,63) AND ckmc='LTCK'   and HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%')  order by lie DESC", new Object[] { "L" + 托盘排号 });
			if(rkkwxx!=null) {
			rkkw = rkkwxx.get("kwbh");
			break;
			}
			}
			if(rkkwxx==null) {
			for(int i=0;i<10;i++) {
			托盘排号 -= 2;
			checkTPPai();
				rkkwxx = wmsdb.getSingleRow("select kwbh,zsl from kwjbxx where pai=? and ceng in(2,3,4) and  zsl=0 and  tpbh is null  and sfsd=0  AND ckmc='LTCK'   and HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%')  order by lie DESC", new Object[] { "L" + 托盘排号 });
					if (rkkwxx != null) {
						rkkw = rkkwxx.get("kwbh");
						break;
					}
				}
				return rkkw;
			}
			return rkkw;
		}
		
		}
		
		return rkkw;
	}
	
	/**
	 * Finds a cell holding exactly one empty pallet (SFWZZL 'T', ZSL 1) in the device's aisle. The
	 * cell with the earliest 最近托盘放入时间 comes first, and ties go to the higher column. Returns "" if
	 * none is found within ten rows.
	 */
	public String getCkkw(String deviceNo) {
		
		
		String ckkw = "";
		
		// Looks up the device's aisle; the cell query then matches hdh against it.
		Object hdh = wmsdb.getSingleField("select hdh from WXZD_SBZTXX where sbid=?", deviceNo);
		
		Map<String, String> ckkwxx=null;
		
			for (int i = 0; i < 10; i++) {
				托盘排号 -= 2;
				checkTPPai();
					ckkwxx = wmsdb.getSingleRow("SELECT top 1 kwbh FROM KWJBXX WHERE SFWZZL ='T' AND ZSL =1 and pai=?  and sfsd=0   AND ckmc='LTCK'   and hdh = ? and HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND sbid like '%ddj%')  order by 最近托盘放入时间,lie DESC",
							new Object[] { "L" + 托盘排号, hdh });
					if (ckkwxx != null) {
							break;
					}
			}
		
			// The counter is stepped again even after a hit, so the next retrieval starts on
			// another row.
			托盘排号 -= 2;
			checkTPPai();
			ckkw = ckkwxx == null ? "" : ckkwxx.get("kwbh");
	
		return ckkw;
	}
	
	/**
	 * 生成托盘对应的入库作业指令
	 *   
	 * @param 托盘号
	 *   使用其生成作业载具
	 * @param records
	 *   要入库的物料清单
	 *   
	 * @return 返回创建好的入库指令
	 */
	private Instruction 生成托盘对应的入库作业指令(
		String 托盘号, Integer zlbh,
		String 分配的库位号,
		List records,                     //每条记录：0.指令号  4-5.物料名称、重量
		String 存储入库指令记录的表, 
		String 反馈指令状态的字段
	) {
		// zlbh must not be null, since intValue is called on it directly.
		Instruction inst = new Instruction(zlbh.intValue());
		inst.setCarrier(托盘号);
		inst.setType("入库");
		inst.priority = 2;
		
		final int begin = 4;
		//依次将物料名称及重量记录到指令备注中
		set入库指令备注信息(records, 分配的库位号, begin, inst);
		
		// Destination and footprint are set only when a cell was assigned. The footprint pairs the
		// status field with the table so the instruction's status can be written back.
		if(分配的库位号 != DB.NULL)
		{
			StockCell targetCell = new StockCell(分配的库位号);
			inst.setTo(targetCell);
			if(存储入库指令记录的表 != DB.NULL)
				inst.setFootprint( new String[] { 反馈指令状态的字段, 存储入库指令记录的表 } );
		}
		
		return inst;
	}
		
	
	
	/**
	 * Builds the remark from columns 4 and 5 (material, weight). It reads only the leading records
	 * that share the first record's instruction number in column 0. For example, rows (Z1,…,A,5),
	 * (Z1,…,B,3), (Z2,…) give "A 重量 5 B 重量 3".
	 */
	private void set入库指令备注信息(List<List> records, String 分配的库位号, int begin, Instruction inst) {
		StringBuffer info = new StringBuffer();
		int cnt = records.size();
		Object lastZlh = null;
		for(int i = 0; i < cnt; i++) {
			List<String> rowData = records.get(i);
			Object zlh = rowData.get(0);
			
			if(lastZlh == null)
				lastZlh = zlh;
			else if(!zlh.equals(lastZlh))
				break;

			String materialID = rowData.get(begin);
			String quantity = rowData.get(begin+1);
			// Rows whose material or weight is DB.NULL add nothing to the remark.
			if(materialID != DB.NULL && quantity != DB.NULL)
			{
				if(info.length() > 0)
					info.append(' ');
				info.append(materialID);
				info. append(" 重量 ");
				info.append(quantity);
			}
		} //end of for
		
		// Only when the list holds exactly one record, pallet and cell are appended. For example,
		// carrier T1 and cell C give "A 重量 5,,托盘 T1入C".
		if(cnt == 1)
		{
			info.append(",,托盘 ");
			info.append(inst.getCarrier());
			if(分配的库位号 != DB.NULL && 分配的库位号.length() > 0)
				info.append("入").append(分配的库位号);
		}
		
		inst.setRemark(info.toString());
	}
	
	/**
	 * 为监控系统生成空托盘入库指令
	 * 
	 * @param 空盘数量
	 * @param deviceID
	 * @param 托盘条码 可选
	 * @param height
	 * @param 起始排号 可选
	 * @param 截止排号 可选
	 * @param 巷道号筛选 可选
	 * @param 目标设备 可选
	 *   有提供此参数时，不用再以分配空盘入库库位函数查询空库位，而是直接将目标设备视为库位
	 * 
	 * @return 生成的空托盘入库指令，未分配到库位时返回null
	 */
	private Instruction 监控系统请求生成空托盘入库指令(Number 空盘数量,
			String deviceID, String 托盘条码, Integer height, String 起始排号,
			String 截止排号, String 巷道号筛选, String 目标设备) {
		Integer zlbh = null;
		// A barcode leads to three checks that each throw IllegalStateException: the pallet is
		// already in stock, or on a cell with stock; it has an unfinished instruction that is not
		// a reusable qtzl empty-pallet record; or it has an active entry in sc_gcgzb.
		if (!ServerUtil.isNull(托盘条码)) {
			String sql = "SELECT kwbh,sl zsl FROM cpkcxx WHERE tpbh=?";
			Map 在库托盘信息 = wmsdb.getSingleRow(sql, 托盘条码);
			
			if(在库托盘信息 == null) {
				sql = "SELECT kwbh,sfsd,zsl FROM kwjbxx WHERE tpbh=? AND zsl>0";
				在库托盘信息 = wmsdb.getSingleRow(sql, 托盘条码);
			}
			
			if(在库托盘信息 != null) {
				Object kwbh = 在库托盘信息.get("kwbh");
				Object sfsd = 在库托盘信息.get("sfsd");
				BigDecimal zsl = StringKit.bigDecimalValue(在库托盘信息.get("zsl"));
				
				String tip = "库位 "+kwbh+" 上记录有此托盘";
				// The message notes recorded stock when zsl is positive.
				if(zsl.signum() > 0) {
					tip += "，且库位上记录有库存";
				}
				else if(sfsd != null) {
					if("-1".equals(sfsd)) {
						tip += "，且库位被人工锁定";
					}
					else
						tip += "，且库位被自动锁定";
				}
				throw new IllegalStateException(tip);
			}
			
			
			Map<String,String> zlxx = wmsdb.getSingleRow("SELECT zlh,storeTable FROM v_zyzl WHERE tph=?",托盘条码);
			if (zlxx != null) {
				//已存在未完成的空托盘入库指令时沿用其指令号
				sql = "SELECT czr FROM qtzl WHERE tpbh=? AND lx=1 AND zt!=2";
				// The open instruction is reused only if it is stored in qtzl and a qtzl row for
				// this pallet with lx 1 and zt not 2 exists. Otherwise the call fails.
				if ("qtzl".equals(zlxx.get("storeTable")) && wmsdb.hasAnyData(sql, 托盘条码)) {
					zlbh = new Integer(zlxx.get("zlh"));
				} else {
					throw new IllegalStateException("存在同托盘的未完成指令"+zlxx.get("zlh"));
				}
			}
			
			//另外，也不允许存在正在执行的入库、出库等指令。
			zlxx = wmsdb.getSingleRow("SELECT zlbh FROM sc_gcgzb WHERE tpbh=? AND zt IN(0,1,3,4)", 托盘条码);
			// Statuses 0, 1, 3 and 4 in the tracking table count as unfinished.
			if(zlxx != null) {
				throw new IllegalStateException("出入库跟踪表中存在同托盘的未完成指令"+zlxx.get("zlbh"));				
			}
		}


		Qtzl qtzl = new Qtzl();
		qtzl.ckdm = 缺省仓库代码;
		qtzl.lx = "1";
		qtzl.tpbh = 托盘条码;
		qtzl.sl = 空盘数量.toString();
		qtzl.ykcs = "0";
		qtzl.czr = "设备" + deviceID;
		// A target device is used directly as the cell. Otherwise the allocator picks one, and a
		// null result returns null before any record is written.
		if(ServerUtil.isNull(目标设备)) {
			Map<String, String> 入库库位信息 = 分配空盘入库库位(deviceID, qtzl.ckdm, 起始排号, 截止排号, 巷道号筛选, null);
			if (入库库位信息 == null) {
				return null;
			}
			qtzl.kwbh = 入库库位信息.get("kwbh");
		}
		else
			qtzl.kwbh = 目标设备;

		//创建入库指令记录
		if (zlbh == null) {
			// A new qtzl row is inserted only when no instruction number is being reused; a reused
			// instruction keeps its existing row.
			zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			if(logWriter.isInfoLevel())
			{
				logWriter.info(Thread.currentThread() + "生成空托"+qtzl.tpbh+"的入库指令，指令编号 " +zlbh);
			}
			
			String insertStmt = DB.prepareInsertStmt(
				"qtzl", 
				new String[] { "zlbh", "lx", "ckdm", "kwbh", "tpbh", "sl", "ykcs", "czr" }
			);
			Object[] fieldsValue = new Object[] { 
				zlbh, qtzl.lx, qtzl.ckdm, qtzl.kwbh, qtzl.tpbh, qtzl.sl, 0, qtzl.czr 
			};
			wmsdb.preparedUpdate(insertStmt, fieldsValue, false);
		}

		Instruction inst = new Instruction(zlbh.intValue());
		inst.setFootprint( new String[] { "zt", "qtzl" } );
		inst.setTo(new StockCell(qtzl.kwbh));
		inst.setType("入库");
		inst.setRemark("空托盘入库," +	(托盘条码 != null ?  "托盘号 " + 托盘条码 : "托盘数量 " + 空盘数量));
		// Number.shortValue narrows the pallet count to a short.
		inst.emptySalvers = 空盘数量.shortValue();
		return inst;
	}

}
