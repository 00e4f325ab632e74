/*
 * Handles box-arrival and pallet bookkeeping for inbound goods through one static DB handle,
 * wmsdb. Arrival reads status rows from ACC_TO_WMS_CODE and batches cprkzl inserts built from open
 * cprkd/cprkdmx lines. After such a batch succeeds, it fetches an Instruction for the pallet,
 * wraps it in an InstructionFacade and passes it to 下发指令给监控系统. Pallet maintenance checks changes
 * against cpkcxx, qtzl and bound_cells before calling the generic insertRow and updateRow helpers.
 * Those helpers build prepared statements from a field map, and several write paths record the
 * change with ServerUtil.log.
 */
package com.ralvolor.wms.stock.server;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 维护产品入库工序的相关数据变更
 * 维护托盘信息
 *
 */
public class CkczManager implements OperationInterface ,MaintainType,SysConstant{
	
	/**
	 * Static, so every instance issues its SQL through this same DB object.
	 */
	private static DB wmsdb;
	
	/**
	 * 箱子到位
	 * @param tongd
	 * @param barcode
	 * @throws Exception
	 */
	private Object 箱子到位确认Test(String tongd,String barcode)throws Exception{

		// Finds the arriving box by barcode, port and a status passed in at call time; only its
		// cpbh and Batch are used afterwards.
		String seelect_acc_sql = "select cpbh,Batch,port,gwh  from ACC_TO_WMS_CODE where status=?  and bar_code=?  and port=?"; 		
		// One row per (gwh, palno, port, cpbh) among status '7' rows at the port, excluding the
		// arriving product, with the row count as sl and the largest group first.
		String select_group_by_gw_sql="select palno,gwh,count(*)sl,port,cpbh  from  ACC_TO_WMS_CODE  where Status='7' and port=? "+
					  "  and  cpbh!=?"+
					  " "+
					  " group  by  gwh,palno,port,cpbh  order  by sl desc";
		// For one port, gwh and palno, sums Quant into sl and counts barcodes into zsl for each
		// order, product, batch, team, location combination.
		String select_acc_gwh_sql=
            						     " select palno,cpbh,Batch,rkkw,生产订单号,sum(Quant) sl,gwh,count(*) zsl,banz   from  ACC_TO_WMS_CODE"+
                                         " where status='7'  and port=? and  gwh=? and palno=?  group by  生产订单号,cpbh,Batch,banz,palno,rkkw,gwh " ;
		
		// Matches the production order number against cprkd.djbh and returns the product's line
		// only while zt=0.
		String select_rkd_sql="select b.ysdh,b.mxbh,b.jzl,b.fjldw from   cprkd a  left join  cprkdmx b on   a.ysdh=b.ysdh  where  a.djbh=? and  b.cpbh=?  and zt=0" ;
		
		// Ungrouped: one row per status '7' barcode at the port with the given cpbh, its own Quant
		// as sl.
		String select_acc_gwh_xt_sql=                                                                                                                        
		     " select palno,cpbh,Batch,rkkw,生产订单号,Quant sl,bar_code,gwh,banz   from  ACC_TO_WMS_CODE"+
             " where status='7'  and port=? and  cpbh=?" ;
		
		String update_lines_acc_sql="update StackLines_code  set code=? ,scsj=getdate() where Linid=?";
		   
		// jlh is computed inside the same statement as MAX+1, which gives 1 on an empty table; the
		// 16 placeholders bind os[0]..os[15] in column order from mxbh to banz, and os[14] (kwbh)
		// is left unassigned, so it binds the array's default null.
		String sqlInsertZl="INSERT INTO cprkzl(jlh,mxbh,ckmc,ykcs,sl,zt,tpbh,zlbh,pzbh,czr,lpxx,zlzt,cpbh,bzl,fjldw,kwbh,banz)\n" +
                         "SELECT jlh,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?\n" +
                          "FROM (SELECT ISNULL(MAX(jlh), 0)+1 jlh FROM cprkzl)z";
		String update_acc_3_sql="update ACC_TO_WMS_CODE  set  status='3'  where  bar_code=?";
		

		// Parallel lists: sqls[i] runs with values[i] when both are passed to the batch form of
		// preparedUpdate.
		List sqls=new ArrayList();
		List values=new ArrayList();

		// Runs before the config check, so the line's latest barcode and scan time are recorded
		// even when everything else is skipped.
		wmsdb.preparedUpdate(update_lines_acc_sql,new Object[]{barcode,tongd},false);
		// All matching and instruction work below happens only when the sys_config value dqz for
		// ID_pzx wms_wcs_ktpcrk equals "0".
		if(wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?", "wms_wcs_ktpcrk").equals("0")){

			// The status parameter "2" is bound first, ahead of barcode and port.
			Map MaterialData=wmsdb.getSingleRow(seelect_acc_sql,new Object[]{"2",barcode,tongd});
			if (MaterialData!=null){
				List<Map<String, String>> MaterialGroupdata=wmsdb.getMappedRowsData(select_group_by_gw_sql, new Object[]{tongd,MaterialData.get("cpbh")});
				//找到moma
				if(MaterialGroupdata.size()>=6){
					Map<String, String> data=MaterialGroupdata.get(0);
					List<Map<String, String>> MaterialAccdata=wmsdb.getMappedRowsData(select_acc_gwh_sql, new Object[]{data.get("port"),data.get("gwh"),data.get("palno")});
					if(MaterialAccdata.size()>0){					
						for (int i=0;i<MaterialAccdata.size();i++){
							// A new instruction number is drawn for each aggregated row, so rows
							// inserted from this group do not share a zlbh.
							Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
							Map<String, String> accdata=MaterialAccdata.get(i);
							// Rows with no open receipt line are skipped and produce no cprkzl
							// insert.
							Map sdata=wmsdb.getSingleRow(select_rkd_sql, new Object[]{accdata.get("生产订单号"),accdata.get("cpbh")});
							if(sdata!=null){
								wmsdb.getSingleField("select jzl from cpxx where  cpbh=?", MaterialData.get("cpbh"));
								// The quantity is zsl, the barcode count, not the summed Quant;
								// ten barcodes of Quant 2 give rksl 10.
								double rksl=Double.parseDouble(accdata.get("zsl").toString());
								sqls.add(sqlInsertZl);
								Object os[] = new Object[16];
								os[0]=sdata.get("mxbh");
								os[1]="LTCK";
								os[2]=0;
								os[3]=rksl;
								os[4]=0;
								os[5]=accdata.get("palno");
								os[6]=zlbh;
								os[7]=sdata.get("ysdh");
								os[8]="机械手码垛";
								os[9]=accdata.get("Batch");
								os[10]="2";
								os[11]=accdata.get("cpbh");
								os[12]=sdata.get("jzl");
								os[13]=sdata.get("fjldw");
								os[15]=accdata.get("banz");
								values.add(os);
							}
						}	
					}
					// Dispatch happens only if at least one insert was queued and the whole batch
					// reported success.
					if(sqls.size()>0){		
	             		if(wmsdb.preparedUpdate(sqls, values, false)){
		             		// The pallet's instruction is looked up by the group's gwh and palno
		             		// and sent with table cprkzl and warehouse code LTCK; a null result
		             		// sends nothing.
		             		Instruction inst = 获取指定托盘号的组盘任务(data.get("gwh"), data.get("palno"), 0,0,null,0);
						    if (inst!=null){
							      InstructionFacade instFasade=new InstructionFacade();
								  instFasade.setTable("cprkzl");
								  instFasade.setCkdm("LTCK");
								  instFasade.setInst(inst);
							      下发指令给监控系统(instFasade);
						    };
					    }
				     }
				}else{                                              //没找到moma
					// Fewer than six groups: the arriving product's own status '7' rows are read
					// instead.
					List<Map<String, String>> MaterialXtdata=wmsdb.getMappedRowsData(select_acc_gwh_xt_sql, new Object[]{tongd,MaterialData.get("cpbh")});
					
					if(MaterialXtdata.size()>0){
						// Only the first row's product and batch are compared with the arriving
						// box.
						Map<String, String> xtdata=MaterialXtdata.get(0);//无码垛规则
						//若无码垛同品批次一致
						if(MaterialData.get("cpbh").equals(xtdata.get("cpbh"))&&
						   MaterialData.get("Batch").equals(xtdata.get("Batch"))){
							// Status '3' is written for the barcode only when the product has a
							// StackRule; otherwise sqls stays empty and nothing executes.
							Object xl=wmsdb.getSingleField("select StackRule  from  cpxx where cpbh=?", MaterialData.get("cpbh"));
							wmsdb.getSingleField("select jzl from cpxx where  cpbh=?", MaterialData.get("cpbh"));
							if(xl!=null){     //有箱型  更改acc
								sqls.add(update_acc_3_sql);
								values.add(new Object[]{barcode});
							}
							if(sqls.size()>0){
								wmsdb.preparedUpdate(sqls, values, false);
							}                                          
						}else{                                                       //无码垛同品不同批
							// In this branch one instruction number and one receipt line, both
							// taken from the first row, serve every inserted row.
							Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
							Map<String, String> accdata=MaterialXtdata.get(0);
							Map sdata=wmsdb.getSingleRow(select_rkd_sql, new Object[]{accdata.get("生产订单号"),accdata.get("cpbh")});
							wmsdb.getSingleField("select jzl from cpxx where  cpbh=?", accdata.get("cpbh"));
							if(sdata!=null){
								for(int i=0;i<MaterialXtdata.size();i++){
									Map<String, String> scaccdata=MaterialXtdata.get(i);
									// Here each row's own Quant is the quantity, unlike the group
									// branch, which uses the barcode count.
									double rksl=Double.parseDouble(scaccdata.get("sl").toString());
									sqls.add(sqlInsertZl);
									Object os[] = new Object[16];
									os[0]=sdata.get("mxbh");
									os[1]="LTCK";
									os[2]=0;
									os[3]=rksl;
									os[4]=0;
									os[5]=scaccdata.get("palno");
									os[6]=zlbh;
									os[7]=sdata.get("ysdh");
									os[8]="机械手码垛";
									os[9]=scaccdata.get("Batch");
									os[10]="2";
									os[11]=scaccdata.get("cpbh");
									os[12]=sdata.get("jzl");
									os[13]=sdata.get("fjldw");
									os[15]=scaccdata.get("banz");
									values.add(os);
								}
							}
							if(sqls.size()>0){		
			             		if(wmsdb.preparedUpdate(sqls, values, false)){
				             		// Dispatch uses the first row's gwh and palno, the same pallet
				             		// the shared zlbh was drawn for.
				             		Instruction inst = 获取指定托盘号的组盘任务(accdata.get("gwh"), accdata.get("palno"), 0,0,null,0);
								    if (inst!=null){
									      InstructionFacade instFasade=new InstructionFacade();
										  instFasade.setTable("cprkzl");
										  instFasade.setCkdm("LTCK");
										  instFasade.setInst(inst);
									      下发指令给监控系统(instFasade);
								    };
							    }
						     }	
						}                                                             
					}else{                              //无码垛规则
						// No status '7' rows for this product at the port: only the barcode's
						// status may change, again gated on StackRule.
						Object xl=wmsdb.getSingleField("select StackRule  from  cpxx where cpbh=?", MaterialData.get("cpbh"));
						if(xl!=null){     //有箱型  更改acc
							sqls.add(update_acc_3_sql);
							values.add(new Object[]{barcode});
						}
						if(sqls.size()>0){
							wmsdb.preparedUpdate(sqls, values, false);
						}    
					}
				}
		    }
		}
		// Every path returns null; results are visible only through the database writes and the
		// dispatched instruction.
		return null;
    }
	
	/**
	 * 箱型手动择优匹配
	 * @param aa
	 */
	private void 匹配箱型(String aa){
		// Gives each product whose cpmc ends with a rule's RuleName that rule's RuleID, skipping
		// products whose jzl is '0' or '1'.
		String upcpmc="UPDATE cpxx   SET   StackRule=StackRules.RuleID    FROM cpxx,StackRules    WHERE cpxx.cpmc  LIKE '%'+StackRules.RuleName  and  cpxx.jzl not in(?,?)";      
		wmsdb.preparedUpdate(upcpmc,new Object[]{"0","1"},false);
	}
	
	//解除码垛
	private void 单据码垛设定解除(String mxbh){
        // Clears the flag for the line regardless of its receipt's status.
        wmsdb.preparedUpdate("update cprkdmx set sfmd=0 where mxbh=?", mxbh, false);
	}
	//码垛
    private void 单据码垛设定(String mxbh){
    	// Refuses while any line on a receipt with zt=0 still has sfmd=1, so this method flags
    	// only one open line at a time.
    	if(wmsdb.hasAnyData("select 2 from cprkdmx a  left join cprkd b on a.ysdh=b.ysdh  where  b.zt=0  and a.sfmd=?", 1)){
            throw new IllegalStateException("当前还有未完成的码垛任务!");
    	}
    	
    	// Yields a row only if the line is not yet flagged and its product has both mpgz and mpjzl
    	// set; an empty result is rejected by the isNull check below.
    	String mdxx=wmsdb.getSingleField("select 2 from cprkdmx a  left join cpxx b on a.cpbh=b.cpbh  where  mpgz is not null  and mpjzl  is not null  and a.sfmd=0  and mxbh=?",mxbh).toString();
        if (ServerUtil.isNull(mdxx)){
            throw new IllegalStateException("当前物料未设置码垛信息！请在物料档案中设置！");
        }
    	            	
        wmsdb.preparedUpdate("update cprkdmx set sfmd=1 where mxbh=?", mxbh, false);
		
	}
    
    
    //生产托盘条码
    private Object 托盘条码生成(String id){
    
    	// Keeps the first two characters and increments the last six as a number, left-padded to
    	// six digits; "AB000123" becomes "AB000124", and "AB999999" becomes "AB000000" because
    	// only the rightmost six digits are kept.
    	String sql="select id,tpbh,LEFT(tpbh,2)+RIGHT('000000'+CAST(RIGHT(tpbh,6)+1 AS nvarchar(50)),6 ) xh from  tpdy    where  id=? ";
    	// Writes back the same computed value, so the stored tpbh becomes the number returned to
    	// the caller.
    	String sql2="  update tpdy  set tpbh=(select LEFT(tpbh,2)+RIGHT('000000'+CAST(RIGHT(tpbh,6)+1 AS nvarchar(50)),6 ) xh from  tpdy    where  id=? )  where  id=?";
        String sql3="insert into tpdyjl(tpbh,dyrq)values(?,?)";
    	Map<String, String>  条码模板信息;
    	// The read and increment are locked on the class so two concurrent calls in this JVM
    	// cannot read the same tpbh; the lock does not reach other processes.
    	synchronized (CkczManager.class) {
    		条码模板信息=wmsdb.getSingleRow(sql, new Object[]{id});
    		wmsdb.preparedUpdate(sql2,new Object[]{id,id},false);
    	}
    	Map<String, String> tms=new HashMap();
    	tms.put("tpbh", 条码模板信息.get("xh"));
    	// The issued barcode is recorded with the current time outside the lock.
    	wmsdb.preparedUpdate(sql3,new Object[]{条码模板信息.get("xh"),new Date()},false);
    	return tms;
	}
    
    
    Instruction 下发转移任务给WCS(String 起始设备ID,String 目标设备ID, String 托盘号) throws Exception {
    	Map aa=wmsdb.getSingleRow("select *  from  cpxx  where  cpbh=?", "666666666666");
    	System.out.println(aa==DB.EMPTY);
    	System.out.println(aa==null);
    	
    	wmsdb.getSingleField("select StackRule  from  cpxx where cpbh=?", "666666666666");
    	System.out.println(aa==DB.EMPTY);
    	System.out.println(aa==null);
    	
    	
    	System.out.println(aa.size());
    	System.out.println(aa.isEmpty());
    	
    	
        // Device IDs become StockCell endpoints of a 转库 instruction that carries the pallet, is
        // dispatched with table cpzyzl and warehouse LTCK, and is returned to the caller.
        StockCell from = new StockCell(起始设备ID);
        StockCell to = new StockCell(目标设备ID);

        Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
        Instruction inst = new Instruction(zlbh);
        inst.setType("转库");
        inst.setFrom(from);
        inst.setProducer("一楼出入库口左");
        inst.setTo(to);
        inst.setCarrier(托盘号);
        // Footprint lists status column zt and table cpzyzl for the instruction.
        inst.setFootprint(new String[]{"zt", "cpzyzl"});
        InstructionFacade instFasade=new InstructionFacade();
	    instFasade.setTable("cpzyzl");
	    instFasade.setCkdm("LTCK");
	    instFasade.setInst(inst);
		System.out.println(inst.getProducer());
		System.out.println(inst.getPriority());
	    下发指令给监控系统(instFasade);
	    return inst;	
	}
    
    
    private void 托盘号打印信息变更(Map Prlist){

        // Both the print count and the row id come from the caller's map.
        wmsdb.preparedUpdate("update tpdy  set dysl=? where id=?",new Object[]{Prlist.get("dysl"),Prlist.get("id")},false);
	}
	
	private void 更新码垛规则(String cpbh ,String tongdao){
		// Writes the tongdao column of cpxx for the given product.
		wmsdb.preparedUpdate("update cpxx set tongdao=? where cpbh=?",new Object[]{tongdao, cpbh},false);
	}
    
    /**
	 * 维护托盘信息表(pallets)
	 * 
	 * @param type 1增加2修改3删除
	 * @param d  字段数据，以tpbh为关键字
	 */
	private void 维护托盘信息表(int type, Map d) {
		String primaryKey = "tpbh";
		String table = "pallets";

		// Type 1 inserts and type 3 deletes, then both fall through to the log below; type 2
		// returns early because updateRow writes its own log; any other type changes nothing but
		// is still logged.
		switch (type) {
		case 1:
			insertRow(table, d);
			break;
		case 2:
			// Each check runs only when its key is present in d, so a partial update validates
			// only the fields it changes.
			String tpzt = (String) d.get("tpzt");
			if (tpzt != null) {
				String tpbh = (String) d.get(primaryKey);
				if (tpzt.equals("E")) {//有库存的空托盘不能修改为集合托盘
					// Moving to 'E' is refused while the pallet has any stock with sl>0.
					String sql = "SELECT 2 FROM cpkcxx WHERE tpbh=? AND sl>0";
					if (wmsdb.hasAnyData(sql, tpbh))
						throw new IllegalStateException(new StringBuilder("托盘").append(tpbh).append("还有库存记录").toString());
				} else if (tpzt.equals("B")){//有未完成的空托盘搬运入库任务的空托盘不能修改为空托盘
					// Moving to 'B' is refused while any qtzl task for the pallet has zt other
					// than 2.
					String sql = "SELECT 2 FROM qtzl WHERE tpbh=? AND zt<>2";
					if (wmsdb.hasAnyData(sql, tpbh))
						throw new IllegalStateException(new StringBuilder("托盘").append(tpbh).append("尚有未完成的空托盘出入库任务").toString());
				}
			}
			String processID = (String) d.get("ProcessID");
			if (processID != null) {
				//绑定电芯的工序必须一致
				String sql = "SELECT dczt FROM bound_cells WHERE tpbh=?";
				String dczt = (String) wmsdb.getSingleField(sql, d.get(primaryKey));
				// DB.EMPTY and DB.NULL are compared by reference as sentinels, so the check
				// applies only when an actual value came back.
				if (dczt != DB.EMPTY && dczt != DB.NULL && !dczt.equals(processID))
					throw new IllegalArgumentException(String.format("新工序 %s 和绑定电芯的工序 %s不同", processID, dczt));
				
				//库存中此托盘物料的状态必须一致
				sql = "SELECT zlzt FROM cpkcxx WHERE tpbh=? AND sl>0";
				String zlzt = (String) wmsdb.getSingleField(sql, d.get(primaryKey));
				if (zlzt != DB.EMPTY && zlzt != DB.NULL && !zlzt.equals(processID))
					throw new IllegalArgumentException(String.format("新状态 %s 和当前库存此托盘物料的状态 %s不同", processID, zlzt));
			}
			// containsKey, not a null check, so an explicit null or empty jrwz still triggers
			// validation as a move to the handover area.
			if (d.containsKey("jrwz")){//检查新位置和库存记录的库位是否对应
				String jrwz = (String) d.get("jrwz");
				String sql = "SELECT kwbh FROM cpkcxx WHERE tpbh=?";
				String kwbh = (String) wmsdb.getSingleField(sql, d.get(primaryKey));
				if (ServerUtil.isNull(jrwz)){//修改为交接区当没有库存
					if (!ServerUtil.isNull(kwbh))
						throw new IllegalArgumentException(String.format("当前库存记录此托盘存放在库位 %s上", kwbh));
				}else {
					if (ServerUtil.isNull(kwbh))//修改为库位一定要有库存，并且库位要和库存记录对应上
						throw new IllegalArgumentException(String.format("当前库存并没有此托盘的库存记录"));
					
					if (!jrwz.equals(kwbh))
						throw new IllegalArgumentException(String.format("当前库存记录此托盘存放在库位 %s上，而不是 %s", kwbh, jrwz));
				}
			}
			// With keysValue null, updateRow takes tpbh from d and leaves it out of the SET list.
			updateRow(table, primaryKey, null, d);
			return;
		case 3:
			wmsdb.preparedUpdate(DB.prepareDeleteStmt(table, primaryKey), d.get(primaryKey), false);
			break;
		}
		// Reached only by types 1 and 3 and by unknown types.
		ServerUtil.log(wmsdb, table, type, primaryKey, d);
	}	 
	 
    
	 
    /**
	     * 插入行
	     * 
	     * @param table
	     * @param fieldsValue
	     *            key是字段名，value是值
	     */
	    public void insertRow(final String table, final Map fieldsValue) {
	        // Names and values are filled in the same iteration, so position i of each refers to
	        // the same column.
	        String[] updatedFields = new String[fieldsValue.size()];
	        final List values = new ArrayList(updatedFields.length + 1);
	        Iterator fields = fieldsValue.entrySet().iterator();
	        int i = 0;
	        while (fields.hasNext()) {
	            Map.Entry field = (Map.Entry) fields.next();
	            updatedFields[i++] = (String) field.getKey();
	            values.add(field.getValue());
	        }
	
	        wmsdb.preparedUpdate(DB.prepareInsertStmt(table, updatedFields), values.toArray(), true);
	    }
	 
	 
	    /**
		     * 更新记录
		     * 
		     * @param table
		     * @param keys
		     *            可以是关键字段名，可以是字段名的数组
		     * @param keysValue
		     *            可以是关键值，可以是值的数组，null的时候表示用updatedFieldsAndValue里的keys对应的值作为keysValue，如果是单个值会自动数组化
		     * @param updatedFieldsAndValue
		     *            要更新的字段及其值，key 字段名，value字段值，字符串也不要加上引号，是怎样就怎么填
		     */
	    @SuppressWarnings("unchecked")
	    public void updateRow(String table, Object keys, Object keysValue, Map updatedFieldsAndValue) {
	        List updatedFields = new ArrayList(updatedFieldsAndValue.size() + 1);
	        List values = new ArrayList(updatedFields.size() + 1);
	        int i = 0;
	
	        Object keysValueArray[] = null;
	        List keysFields = null;
	        // Key values come from the map and key fields are left out of SET; keys "tpbh" with
	        // {tpbh=T1, tpzt=E} gives SET tpzt with values [E, T1].
	        if (keysValue == null) {
	            keysFields = new ArrayList(1);
	            if (keys instanceof String) {
	                String fieldName = (String) keys;
	                keysValueArray = new Object[] { updatedFieldsAndValue.get(fieldName) };
	                keysFields.add(fieldName);
	            } else if (keys instanceof String[]) {
	                String[] keysArray = (String[]) keys;
	                keysValueArray = new Object[keysArray.length];
	                for (i = 0; i < keysArray.length; i++) {
	                    String fieldName = keysArray[i];
	                    keysFields.add(fieldName);
	                    keysValueArray[i] = updatedFieldsAndValue.get(fieldName);
	                }
	            }
	        } else if (keysValue instanceof Object[])
	            keysValueArray = (Object[]) keysValue;
	        else
	            keysValueArray = new Object[] { keysValue };
	
	        Iterator fields = updatedFieldsAndValue.entrySet().iterator();
	        while (fields.hasNext()) {
	            Map.Entry field = (Map.Entry) fields.next();
	            String fieldName = (String) field.getKey();
	            if (keysFields != null && keysFields.indexOf(fieldName) >= 0)
	                continue;
	            updatedFields.add(fieldName);
	            values.add(field.getValue());
	        }
	
	        // Key values are appended after the SET values, in the order DB.prepareUpdateStmt
	        // receives them.
	        if (keysValueArray != null)
	            for (i = 0; i < keysValueArray.length; i++)
	                values.add(keysValueArray[i]);
	        wmsdb.preparedUpdate(DB.prepareUpdateStmt(table, (String[]) updatedFields.toArray(new String[updatedFields.size()]), keys), values.toArray(), true);
	
	        ServerUtil.log(wmsdb, table, "修改指定表上字段的值", "" + Arrays.asList(keysValueArray), updatedFieldsAndValue.toString());
	    }
    
    private void 修改库存记录字段(String tpbh, String kwbh, Object 新值, String field) {
        String column = quoteColumn(field);
        // The column value is read before and after the update so the log records both; each read
        // is cast to String.
        String timeBefore = (String) wmsdb.getSingleField("SELECT " + column + " FROM cpkcxx WHERE kwbh=? AND tpbh=?", new Object[] {kwbh, tpbh});
        wmsdb.preparedUpdate("UPDATE cpkcxx SET " + column + "=? WHERE kwbh=? AND tpbh=?", new Object[] {新值, kwbh, tpbh}, true);
        String timeAfter = (String) wmsdb.getSingleField("SELECT " + column + " FROM cpkcxx WHERE kwbh=? AND tpbh=?", new Object[] {kwbh, tpbh});
        ServerUtil.log(wmsdb, "cpkcxx", "修改" + field, kwbh, tpbh + " 新值 " + timeAfter + " 之前值 " + timeBefore);
	}

    private static String quoteColumn(String name) {
        // Null or blank names are rejected before any SQL is built.
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("字段名不能为空");
        }
        // Doubling ']' stops the name from closing the bracket early; "a]b" becomes "[a]]b]".
        return "[" + name.replace("]", "]]") + "]";
    }
    
    /**
     * 解锁库位
     * @param tpbh
     * @param kwbh
     */
    private void unlockInventory(String tpbh, String kwbh){
    	// Only a location locked with zdcksd='1' is changed; tpbh is used only in the log entry.
    	String sql = "UPDATE kwjbxx SET zdcksd='0',sdsj=null WHERE kwbh=? AND zdcksd='1'";
    	wmsdb.preparedUpdate(sql, kwbh, true);
		ServerUtil.log(wmsdb, "kwjbxx", "库位出库解锁", kwbh, tpbh);
    }
}
