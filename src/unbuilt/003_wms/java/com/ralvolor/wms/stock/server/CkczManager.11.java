/*
 * Creates warehouse instructions when a device asks for a pallet, and creates transfers that clear
 * the shallow cell opposite a deep cell. applyEmptyPattet branches on the device code. The first
 * two groups read the newest active jxsmpjl record, find a cache cell in rows L20/L21 holding the
 * same cpbh and lpxx, and call p_生成整托盘转库指令 to move that pallet into the requesting device's cell.
 * The other groups take an outbound cell from getEmptyPalletCkkw and insert one qtzl row. Every
 * query goes through the shared static wmsdb, and the method is synchronized so that one instance
 * handles requests one at a time.
 */
package com.ralvolor.wms.stock.server;
import com.ralvolor.wms.jkgl.server.WebServiceLogger;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CkczManager
        implements OperationInterface, MaintainType, SysConstant {
    /**
     * A single database handle shared by all instances and used by every method here.
     */
    private static DB wmsdb = null;
    /**
     * A per-instance logger; the pallet-request branches write to it at level 2.
     */
    LogWriter jxslw =  WebServiceLogger.getInstance2(this.getClass().getName());
	private static LogWriter logWriter;

    /**
     * 设备申请空托盘：码垛工位从缓存位生成同物料托盘的转库指令，其余设备生成空托盘出库指令
     * @param deviceNo 申请设备编号
     * @param palletNo 托盘编号
     * @return 生成的指令，未生成时返回null
     */
    private synchronized Object applyEmptyPattet(String deviceNo,String palletNo) throws Exception {
    	// Returns the Instruction it built. It returns null when a group-one or group-two request
    	// finds no match or finds an existing transfer, and it throws for unknown devices or when
    	// no outbound cell is found.
    	logWriter.info("拆盘机申请任务:"+deviceNo);
    	Instruction inst = null;
    	if("2227".equals(deviceNo)||"2228".equals(deviceNo)||"2229".equals(deviceNo)){
    		// The target cell is the one whose emptyPalletDist equals the requesting device.
    		String zrkwbh = (String)wmsdb.getSingleField("select  kwbh from kwjbxx where emptyPalletDist=?", deviceNo);
    		// Material and batch come from the status=1 JXS1 record with the highest mpjlh.
    		String cpbh = (String)wmsdb.getSingleField("select top 1 cpbh from jxsmpjl where jxscode='JXS1' and status=1 order by mpjlh desc",null);
    		String lpxx = (String)wmsdb.getSingleField("select top 1 lpxx from jxsmpjl where jxscode='JXS1' and status=1 order by mpjlh desc ",null);
    		// Picks one cell in rows L20/L21 with storeDist=1 and stock matching cpbh and lpxx. It
    		// skips the six listed cells. GROUP BY folds the rows that the stock join repeats for
    		// one cell.
    		Map deviceMap =  wmsdb.getSingleRow("select top 1 a.emptyPalletDist,a.kwbh,a.tpbh,a.zsl from kwjbxx a left join cpkcxx b on \r\n" +
    				" a.kwbh=b.kwbh  where a.pai in('L20','L21') and a.kwbh not in ('L21-09-1','L21-10-1', 'L21-11-1','L21-20-1','L21-21-1','L21-22-1')  and storeDist=1 AND CPBH=? and lpxx=? " + 
    				" GROUP BY a.emptyPalletDist,a.kwbh,a.tpbh,a.zsl",new Object[] {cpbh,lpxx});
    		if(deviceMap==null) {
    			jxslw.log("1号机械手码垛工位码垛工位申请托盘,缓存位无相同物料托盘,物料编码:"+cpbh+",批次:"+lpxx+"等待拆盘机补空盘",2);
    			//如果无同物料的托盘则不申请
    			wmsdb.preparedUpdate("update applyEmptyPallet set status=1 where deviceCode=? and type=0",deviceNo,true);
        		return null;
    		} else {
    			jxslw.log("1号机械手码垛工位申请托盘,缓存位存在相同物料托盘,物料编码:"+cpbh+",批次:"+lpxx,2);
    			String zckwbh = deviceMap.get("kwbh").toString();
    			String zktpbh = deviceMap.get("tpbh").toString();
    			// An unfinished cpzkzl transfer (zt not 2) out of the same source cell blocks a
    			// second one.
    			if(wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zckw = ?",new Object[]{zckwbh})){
    				jxslw.log("1号机械手码垛工位已存在该库位的转出指令，暂不生成转出指令",2);
    				return null;
    			}
    			// The same check on the target cell, so it never gets two pending inbound
    			// transfers.
    			if(wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zrkw = ?",new Object[]{zrkwbh})){
    				jxslw.log("1号机械手码垛工位已存在该转入库位的转入指令，暂不生成转入指令",2);
    				return null;
    			}
    			int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
    			inst = new Instruction(zlbh);
    			// Parameter order for the procedure: instruction number, source cell, target cell,
    			// two empty strings, remark.
    			Object[] params = new Object[]{zlbh,zckwbh,zrkwbh,"","","申请空盘补盘"};
    			// A pallet that is already the source of a transfer with zt 0 or 1 is not moved
    			// again.
    			if(wmsdb.hasAnyData("select 2 from cpzkzl  where zctp=? and zt in (0,1) ", zktpbh)){
    	    		return null;
    	    	}
    			wmsdb.callProcedure("p_生成整托盘转库指令", params,0,4);
    			jxslw.log("1号机械手码垛工位首次生成申请补盘转库指令:指令编号:"+zlbh+",库位编号:"+zckwbh+",托盘编号:"+zktpbh,2);
    			String devicezr = (String)wmsdb.getSingleField("select emptyPalletDist from kwjbxx where kwbh=?",zrkwbh);
    			String devicezc = (String)wmsdb.getSingleField("select emptyPalletDist from kwjbxx where kwbh=?",zckwbh);
    			inst.setType("转库");
                // The producer is the source cell's emptyPalletDist, the requester is the
                // destination device, and the pallet number is the carrier.
                inst.setProducer(deviceMap.get("emptyPalletDist").toString());
                inst.setGotoDevice(deviceNo);
                inst.setCarrier(deviceMap.get("tpbh").toString());
                // The footprint names the status column zt and the table cpzkzl that holds this
                // instruction.
                inst.setFootprint(new String[] {"zt", "cpzkzl"});
                InstructionFacade instFasade = new InstructionFacade();
                instFasade.setTable("cpzkzl");
                instFasade.setCkdm("LTCK");
                instFasade.setInst(inst);
    		}
    	} else if("2259".equals(deviceNo) || "2260".equals(deviceNo) || "2261".equals(deviceNo)) { 		
    		// Mirrors the group above but reads JXS2 records.
    		String zrkwbh = (String)wmsdb.getSingleField("select  kwbh from kwjbxx where emptyPalletDist=?", deviceNo);
    		String cpbh = (String)wmsdb.getSingleField("select top 1 cpbh from jxsmpjl where jxscode='JXS2' and status=1 order by mpjlh desc",null);
    		String lpxx = (String)wmsdb.getSingleField("select top 1 lpxx from jxsmpjl where jxscode='JXS2' and status=1 order by mpjlh desc",null);
            // The row and cell filters sit in the ON clause, but the WHERE tests b.cpbh and
            // b.lpxx. Any a row that fails those filters joins with null b columns and is then
            // dropped, so the result matches the group-one query.
            Map deviceMap =  wmsdb.getSingleRow("select top 1 a.emptyPalletDist,a.kwbh,a.tpbh from kwjbxx a left join cpkcxx b on" + 
            		" a.kwbh=b.kwbh and  a.pai in ('L20','L21') and a.kwbh not in ('L21-09-1','L21-10-1', 'L21-11-1','L21-20-1',"
            		+ "'L21-21-1','L21-22-1') and storeDist=1  where b.cpbh=? and b.lpxx = ? GROUP BY a.emptyPalletDist,a.kwbh,a.tpbh,a.zsl" , new Object[] {cpbh,lpxx});
        	if(deviceMap==null) {
        		wmsdb.preparedUpdate("update applyEmptyPallet set status=1 where deviceCode=? and type=0 ",deviceNo,true);
        		jxslw.log("2号机械手码垛工位申请托盘,缓存位无相同物料托盘,物料编码:"+cpbh+",批次:"+lpxx+"等待拆盘机补空盘",2);
        		return null;        		
        	} else {
        		jxslw.log("2号机械手码垛工位申请托盘,缓存位存在相同物料托盘,物料编码:"+cpbh+",批次:"+lpxx,2);
        		String zckwbh = deviceMap.get("kwbh").toString();
    			String zktpbh = deviceMap.get("tpbh").toString();
    			if(wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zckw = ?",new Object[]{zckwbh})){
    				jxslw.log("2号机械手已存在该库位的转出指令，暂不生成转出指令",2);
    				return null;
    			}
    			if(wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zrkw = ?",new Object[]{zrkwbh})){
    				jxslw.log("2号机械手已存在该转入库位的转入指令，暂不生成转入指令",2);
    				return null;
    			}
    			int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
    			inst = new Instruction(zlbh);
    			Object[] params = new Object[]{zlbh,zckwbh,zrkwbh,"","","申请空盘补盘"};
    			if(wmsdb.hasAnyData("select 2 from cpzkzl  where zctp=? and zt in (0,1) ", zktpbh)){
    	    		return null;
    	    	}
    			wmsdb.callProcedure("p_生成整托盘转库指令", params,0,4);
    			jxslw.log("2号机械手首次生成申请补盘转库指令:指令编号:"+zlbh+",库位编号:"+zckwbh+",托盘编号:"+zktpbh,2);
    			String devicezr = (String)wmsdb.getSingleField("select emptyPalletDist from kwjbxx where kwbh=?",zrkwbh);
    			String devicezc = (String)wmsdb.getSingleField("select emptyPalletDist from kwjbxx where kwbh=?",zckwbh);
    			inst.setType("转库");
                inst.setProducer(deviceMap.get("emptyPalletDist").toString());
                inst.setGotoDevice(deviceNo);
                inst.setCarrier(deviceMap.get("tpbh").toString());
                inst.setFootprint(new String[] {"zt", "cpzkzl"});
                InstructionFacade instFasade = new InstructionFacade();
                instFasade.setTable("cpzkzl");
                instFasade.setCkdm("LTCK");
                instFasade.setInst(inst);
    		}
    		
    	} else if("2232".equals(deviceNo)||"2263".equals(deviceNo)) {
    		// The second argument picks the pallet kind and is reused as tplx in the row below:
    		// "0" here, "1" for 2218 and "2" for 1401.
    		String kwbh = getEmptyPalletCkkw(deviceNo,"0");
    		// With no outbound cell the request fails with an exception instead of returning null.
    		if(kwbh==DB.EMPTY){
    			throw new RuntimeException(String.format("未找到可出库位"
    					));
    		}
    		int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			inst = new Instruction(zlbh);
    		Object tpbh = wmsdb.getSingleField("select tpbh from kwjbxx where kwbh=?", new Object[]{
                    kwbh});
    		// Builds one qtzl row: lx "0", the tplx chosen above, ckdm LTCK, the cell and its
    		// pallet, sl and ykcs 1, and the device as both czr and tpcrk.
    		String insertStmt = DB.prepareInsertStmt("qtzl", new String[]{"zlbh", "lx", "tplx", "ckdm", "kwbh",
                    "tpbh", "sl", "ykcs","czr","tpcrk"});
    		List sqls = new ArrayList();
            List values = new ArrayList();
            Object[] args = new Object[]{
                    zlbh,
                    "0",
                    "0",
                    "LTCK",
                    kwbh,
                    tpbh,
                    1,
                    1,
                    deviceNo,
                    deviceNo
            };
            values.add(args);  
            sqls.add(insertStmt);
    		// The insert runs before the method returns, so the qtzl row exists by the time the
    		// caller gets the instruction.
    		wmsdb.preparedUpdate(sqls, values, false);
    		inst.setType("整盘出库");
            inst.setFootprint(new String[] {"zt", "qtzl"}); 
            inst.setProducer(deviceNo);
            inst.setFrom(new StockCell(kwbh));
            inst.setCarrier(tpbh.toString());
    	} else if("2218".equals(deviceNo)){
    		// Unlike the branch above, the instruction is filled in first and the insert runs
    		// last.
    		String kwbh = getEmptyPalletCkkw(deviceNo,"1");
    		if(kwbh==DB.EMPTY){
    			throw new RuntimeException(String.format("未找到可出库位"
    					));
    		}
        	System.out.println("1");
    		Object tpbh = wmsdb.getSingleField("select tpbh from kwjbxx where kwbh=?", new Object[]{
                    kwbh});
    		String insertStmt = DB.prepareInsertStmt("qtzl", new String[]{"zlbh", "lx", "tplx", "ckdm", "kwbh",
                    "tpbh", "sl", "ykcs","czr","tpcrk"});
    		List sqls = new ArrayList();
            List values = new ArrayList();
        	int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			inst = new Instruction(zlbh);
            Object[] args = new Object[]{
                    zlbh,
                    "0",
                    "1",
                    "LTCK",
                    kwbh,
                    tpbh,
                    1,
                    1,
                    deviceNo,
                    deviceNo
            };
            values.add(args);  
            sqls.add(insertStmt);
    		inst.setType("整盘出库");
            inst.setFootprint(new String[] {"zt", "qtzl"}); 
            inst.setProducer(deviceNo);
            inst.setFrom(new StockCell(kwbh));
            inst.setCarrier(tpbh.toString());
    		wmsdb.preparedUpdate(sqls, values, false);
    	} else if("1401".equals(deviceNo)){
    		// The 1401 branch inserts the same row but leaves out the tpcrk column.
    		String kwbh = getEmptyPalletCkkw(deviceNo,"2");
    		if(kwbh==DB.EMPTY){
    			throw new RuntimeException(String.format("未找到可出库位"
    					));
    		}
    		int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			inst = new Instruction(zlbh);
    		Object tpbh = wmsdb.getSingleField("select tpbh from kwjbxx where kwbh=?", new Object[]{
                    kwbh});
    		inst.setType("整盘出库");
            inst.setFootprint(new String[] {"zt", "qtzl"}); 
            inst.setProducer(deviceNo);
            inst.setFrom(new StockCell(kwbh));
            inst.setCarrier(tpbh.toString());
    		String insertStmt = DB.prepareInsertStmt("qtzl", new String[]{"zlbh", "lx", "tplx", "ckdm", "kwbh",
                    "tpbh", "sl", "ykcs","czr"});
    		List sqls = new ArrayList();
            List values = new ArrayList();
            Object[] args = new Object[]{
                    zlbh,
                    "0",
                    "2",
                    "LTCK",
                    kwbh,
                    tpbh,
                    1,
                    1,
                    deviceNo
            };
            values.add(args);  
            sqls.add(insertStmt);
    		wmsdb.preparedUpdate(sqls, values, false);
    	} else {
    		// Any device code outside the listed groups is rejected.
    		throw new RuntimeException("无效的申请空盘设备:"+deviceNo);
    	}
    	return inst;
    }
	
	//为操作深货位的指令生成其对侧浅货位托盘的转库任务
	public Instruction 生成浅货位转库任务(Instruction 操作深货位的指令, Object user) {
		// The deep cell being worked on is the from-cell of the given instruction.
		String 参考库位 = 操作深货位的指令.getFrom().getKwbh();
		// A self-join maps that cell to its wckw cell and returns the pallet stored there. For
		// example, cell A whose wckw is B yields wckw=B and B's tpbh.
		String sql = "SELECT a.wckw,b.tpbh FROM kwjbxx a,kwjbxx b WHERE a.kwbh=? AND a.wckw=b.kwbh";
        Map<String, String> 转出库位信息 = wmsdb.getSingleRow(sql, 参考库位);//对侧库位及其托盘信息作为转出库位信息
        if(转出库位信息 == null) {
            throw new RuntimeException(String.format("未找到库位 %s 定义", 参考库位));
        }        
		String stopCell = 转出库位信息.get("wckw");
		String tpbh = 转出库位信息.get("tpbh");		
		// getNewKwbh receives the deep instruction's number and the reference cell and returns
		// DB.EMPTY when no target is free.
		String 转入库位 = getNewKwbh(Integer.valueOf(操作深货位的指令.getNo()), 参考库位, null);//找到转入库位
		if(转入库位!=DB.EMPTY) {
			String 备注 = 操作深货位的指令.getRemark();//备注跟着生成浅货位任务
			if(备注==null) {
				备注="";
			}
			// A null user becomes an empty string so the procedure never receives null for it.
			if(user==null) {
				user="";
			}
			// The first slot is left null because the procedure writes the new instruction number
			// into params[0], which is read back just below.
			Object[] params = new Object[] {null, stopCell, 转入库位, user, "", 备注};
			wmsdb.callProcedure("p_生成整托盘转库指令", params,0,4); //创建整盘转库指令，指令编号由第一个参数返回
			Instruction inst = null;
			inst = new Instruction(((Integer)params[0]).intValue());
			inst.setType("转库");
			inst.setCarrier(tpbh);
			inst.setFrom(new StockCell(stopCell));
			inst.setTo(new StockCell(转入库位));
			return inst;
		} else {
			// When no target cell exists, the method logs through log and returns null rather than
			// throwing.
			log(String.format("未找到可放入前货位 %s 上托盘 %s 的入库库位", stopCell, tpbh), "生成浅货位转库任务");
		}		
		return null;
	}

	/**
	 * Writes the message to the debug log and stores it in mes_log with level 3. A failed insert
	 * is only printed, so logging never breaks the caller.
	 */
	private void log(String msg, String type) {
		logWriter.debug(msg);
        try {
			wmsdb.preparedUpdate("INSERT INTO mes_log(log_message,log_type,log_level)VALUES(?,?,?)", new Object[] {msg, type, 3}, false);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Only constructs a DB and does nothing else.
	 */
	public static void main(String[] args) {
		new DB();
	}

}
