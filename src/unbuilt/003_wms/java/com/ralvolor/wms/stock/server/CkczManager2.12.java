/*
 * Handles pallet requests from warehouse devices and turns them into Instruction objects
 * describing the resulting pallet moves. applyEmptyPattet branches on the device number. For the
 * two robot stacking groups it reads the latest active material code and batch, finds a buffer
 * cell in rows L20/L21 holding that material, refuses if an open transfer already touches the
 * source cell, target cell or pallet, and then calls the transfer procedure. For the other listed
 * devices it picks an outbound cell and inserts a qtzl row. 生成浅货位转库任务 uses the same procedure to
 * move the pallet off a cell's outer neighbour, and all methods share the static wmsdb handle and
 * loggers.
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

/**
 * 库存管理操作入口
 */
public class CkczManager2 implements OperationInterface , MaintainType, SysConstant {
	/**
	 * Shared database handle behind every query, update and procedure call in this class,
	 * including the mes_log insert in log().
	 */
	private static DB wmsdb;
	/**
	 * Per-instance logger for the robot stacking-station messages, always written at level 2.
	 */
	LogWriter jxslw = WebServiceLogger.getInstance2(this.getClass().getName());
	/**
	 * Static logger used for the entry message of applyEmptyPattet and the debug line in log().
	 */
	private static LogWriter logWriter;

	/**申请空盘**/
	private synchronized Object applyEmptyPattet(String deviceNo, String palletNo) throws Exception {
		logWriter.info("拆盘机申请任务:" + deviceNo);
		Instruction inst = null;
		String sql = "";
		// Devices 2227, 2228 and 2229 form the group fed from JXS1 records; the 2259 group below
		// mirrors this branch with JXS2.
		if ("2227".equals(deviceNo) || "2228".equals(deviceNo) || "2229".equals(deviceNo)) {
			// The target cell is the cell whose emptyPalletDist equals the requesting device
			// number.
			String zrkwbh = (String) wmsdb.getSingleField("select  kwbh from kwjbxx where emptyPalletDist=?", deviceNo);
			// Material code and batch come from two separate queries, each taking the status=1
			// JXS1 record with the highest mpjlh.
			String cpbh = (String) wmsdb.getSingleField("select top 1 cpbh from jxsmpjl where jxscode='JXS1' and status=1 order by mpjlh desc", null);
			String lpxx = (String) wmsdb.getSingleField("select top 1 lpxx from jxsmpjl where jxscode='JXS1' and status=1 order by mpjlh desc ", null);
			//条件：L20、L21排，排除不可用库位，storeDist=1
			Map deviceMap = wmsdb.getSingleRow("select top 1 a.emptyPalletDist,a.kwbh,a.tpbh,a.zsl from kwjbxx a left join cpkcxx b on \r\n" +
					" a.kwbh=b.kwbh  where a.pai in('L20','L21') and a.kwbh not in ('L21-09-1','L21-10-1', 'L21-11-1','L21-20-1','L21-21-1','L21-22-1')  and storeDist=1 AND CPBH=? and lpxx=?  GROUP BY a.emptyPalletDist,a.kwbh,a.tpbh,a.zsl", new Object[]{cpbh, lpxx});
			// With no buffer cell holding the same material and batch, the device's type 0
			// applyEmptyPallet row is set to status 1 and no instruction is returned.
			if (deviceMap == null) {
				jxslw.log("1号机械手码垛工位码垛工位申请托盘,缓存位无相同物料托盘,物料编码:" + cpbh + ",批次:" + lpxx + "等待拆盘机补空盘", 2);
				wmsdb.preparedUpdate("update applyEmptyPallet set status=1 where deviceCode=? and type=0", deviceNo, true);
				return null;
			} else {
				jxslw.log("1号机械手码垛工位申请托盘,缓存位存在相同物料托盘,物料编码:" + cpbh + ",批次:" + lpxx, 2);
				String zckwbh = deviceMap.get("kwbh").toString();
				String zktpbh = deviceMap.get("tpbh").toString();
				//判断库位是否存在转出指令
				if (wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zckw = ?", new Object[]{zckwbh})) {
					jxslw.log("1号机械手码垛工位已存在该库位的转出指令，暂不生成转出指令", 2);
					return null;
				}
				//判断库位是否存在转入指令
				if (wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zrkw = ?", new Object[]{zrkwbh})) {
					jxslw.log("1号机械手码垛工位已存在该转入库位的转入指令，暂不生成转入指令", 2);
					return null;
				}
				// The instruction number is taken before the procedure call because it is passed
				// as the procedure's first parameter and also labels the returned Instruction.
				int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
				inst = new Instruction(zlbh);
				// Order is instruction number, source cell, target cell, two empty strings, then
				// the remark text.
				Object[] params = new Object[]{
						zlbh, zckwbh, zrkwbh,
						"", "", "申请空盘补盘"
				};

				//防止同一个托盘生成多条转库指令
				if (wmsdb.hasAnyData("select 2 from cpzkzl  where zctp=? and zt in (0,1) ", zktpbh))
					return null;
				wmsdb.callProcedure("p_生成整托盘转库指令", params, 0, 4);
				jxslw.log("1号机械手码垛工位首次生成申请补盘转库指令:指令编号:" + zlbh + ",库位编号:" + zckwbh + ",托盘编号:" + zktpbh, 2);
				String devicezr = (String) wmsdb.getSingleField("select emptyPalletDist from kwjbxx where kwbh=?", zrkwbh);
				String devicezc = (String) wmsdb.getSingleField("select emptyPalletDist from kwjbxx where kwbh=?", zckwbh);
				inst.setType("转库");
				// Producer is the source buffer cell's emptyPalletDist and the destination device
				// is the requester, so the pallet travels from buffer to stacking station.
				inst.setProducer(deviceMap.get("emptyPalletDist").toString());
				inst.setGotoDevice(deviceNo);
				inst.setCarrier(deviceMap.get("tpbh").toString());
				inst.setFootprint(new String[]{"zt", "cpzkzl"});
				InstructionFacade instFasade = new InstructionFacade();
				instFasade.setTable("cpzkzl");
				instFasade.setCkdm("LTCK");
				instFasade.setInst(inst);
			}
		} else if ("2259".equals(deviceNo) || "2260".equals(deviceNo) || "2261".equals(deviceNo)) {
			String zrkwbh = (String) wmsdb.getSingleField("select  kwbh from kwjbxx where emptyPalletDist=?", deviceNo);
			String cpbh = (String) wmsdb.getSingleField("select top 1 cpbh from jxsmpjl where jxscode='JXS2' and status=1 order by mpjlh desc", null);
			String lpxx = (String) wmsdb.getSingleField("select top 1 lpxx from jxsmpjl where jxscode='JXS2' and status=1 order by mpjlh desc", null);
			//条件：L20、L21排，排除不可用库位，storeDist=1
			Map deviceMap = wmsdb.getSingleRow("select top 1 a.emptyPalletDist,a.kwbh,a.tpbh from kwjbxx a left join cpkcxx b on a.kwbh=b.kwbh and  a.pai in ('L20','L21') and a.kwbh not in ('L21-09-1','L21-10-1', 'L21-11-1','L21-20-1','L21-21-1','L21-22-1') and storeDist=1  where b.cpbh=? and b.lpxx = ? GROUP BY a.emptyPalletDist,a.kwbh,a.tpbh,a.zsl", new Object[]{cpbh, lpxx});
			if (deviceMap == null) {
				wmsdb.preparedUpdate("update applyEmptyPallet set status=1 where deviceCode=? and type=0 ", deviceNo, true);
				jxslw.log("2号机械手码垛工位申请托盘,缓存位无相同物料托盘,物料编码:" + cpbh + ",批次:" + lpxx + "等待拆盘机补空盘", 2);
				return null;
			} else {
				jxslw.log("2号机械手码垛工位申请托盘,缓存位存在相同物料托盘,物料编码:" + cpbh + ",批次:" + lpxx, 2);
				String zckwbh = deviceMap.get("kwbh").toString();
				String zktpbh = deviceMap.get("tpbh").toString();
				//判断库位是否存在转出指令
				if (wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zckw = ?", new Object[]{zckwbh})) {
					jxslw.log("2号机械手已存在该库位的转出指令，暂不生成转出指令", 2);
					return null;
				}
				//判断库位是否存在转入指令
				if (wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zrkw = ?", new Object[]{zrkwbh})) {
					jxslw.log("2号机械手已存在该转入库位的转入指令，暂不生成转入指令", 2);
					return null;
				}
				int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
				inst = new Instruction(zlbh);
				Object[] params = new Object[]{
						zlbh, zckwbh, zrkwbh,
						"", "", "申请空盘补盘"
				};
				//防止同一个托盘生成多条转库指令
				if (wmsdb.hasAnyData("select 2 from cpzkzl  where zctp=? and zt in (0,1) ", zktpbh))
					return null;
				wmsdb.callProcedure("p_生成整托盘转库指令", params, 0, 4);
				jxslw.log("2号机械手首次生成申请补盘转库指令:指令编号:" + zlbh + ",库位编号:" + zckwbh + ",托盘编号:" + zktpbh, 2);
				String devicezr = (String) wmsdb.getSingleField("select emptyPalletDist from kwjbxx where kwbh=?", zrkwbh);
				String devicezc = (String) wmsdb.getSingleField("select emptyPalletDist from kwjbxx where kwbh=?", zckwbh);
				inst.setType("转库");
				inst.setProducer(deviceMap.get("emptyPalletDist").toString());
				inst.setGotoDevice(deviceNo);
				inst.setCarrier(deviceMap.get("tpbh").toString());
				inst.setFootprint(new String[]{"zt", "cpzkzl"});
				InstructionFacade instFasade = new InstructionFacade();
				instFasade.setTable("cpzkzl");
				instFasade.setCkdm("LTCK");
				instFasade.setInst(inst);
			}
		} else if ("2232".equals(deviceNo) || "2263".equals(deviceNo)) {
			// Devices 2232 and 2263 pass "0" to the cell lookup, and the same "0" is written as
			// tplx below.
			String kwbh = getEmptyPalletCkkw(deviceNo, "0");
			if (kwbh == DB.EMPTY) {
				throw new RuntimeException(String.format("未找到可出库位"));
			}
			int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			inst = new Instruction(zlbh);
			Object tpbh = wmsdb.getSingleField("select tpbh from kwjbxx where kwbh=?", new Object[]{kwbh});
			// Values in os follow this column list: zlbh, lx "0", tplx, ckdm LTCK, kwbh, tpbh, sl
			// 1, ykcs 1, then czr and tpcrk both set to the device number.
			sql = DB.prepareInsertStmt("qtzl", "zlbh", "lx", "tplx", "ckdm", "kwbh", "tpbh", "sl", "ykcs", "czr", "tpcrk");
			List<String> sqls = new ArrayList<>();
			List<Object[]> values = new ArrayList<>();
			Object[] os = new Object[10];
			os[0] = zlbh;
			os[1] = "0";
			os[2] = "0";
			os[3] = "LTCK";
			os[4] = kwbh;
			os[5] = tpbh;
			os[6] = 1;
			os[7] = 1;
			os[8] = deviceNo;
			os[9] = deviceNo;
			Object[] obj = os;
			values.add(obj);
			sqls.add(sql);
			// The single insert goes through the list form of preparedUpdate with false as its
			// last argument.
			wmsdb.preparedUpdate(sqls, values, false);
			inst.setType("整盘出库");
			inst.setFootprint(new String[]{"zt", "qtzl"});
			inst.setProducer(deviceNo);
			inst.setFrom(new StockCell(kwbh));
			inst.setCarrier(tpbh.toString());
		} else if ("2218".equals(deviceNo)){
			// Device 2218 uses "1" both for the cell lookup and as tplx.
			String kwbh = getEmptyPalletCkkw(deviceNo, "1");
			if (kwbh == DB.EMPTY) {
				throw new RuntimeException(String.format("未找到可出库位"));
			}
			System.out.println("1");
			Object tpbh = wmsdb.getSingleField("select tpbh from kwjbxx where kwbh=?", new Object[]{kwbh});
			sql = DB.prepareInsertStmt("qtzl", "zlbh", "lx", "tplx", "ckdm", "kwbh", "tpbh", "sl", "ykcs", "czr", "tpcrk");
			List<String> sqls = new ArrayList<>();
			List<Object[]> values = new ArrayList<>();
			int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			inst = new Instruction(zlbh);
			Object[] os = new Object[10];
			os[0] = zlbh;
			os[1] = "0";
			os[2] = "1";
			os[3] = "LTCK";
			os[4] = kwbh;
			os[5] = tpbh;
			os[6] = 1;
			os[7] = 1;
			os[8] = deviceNo;
			os[9] = deviceNo;
			Object[] obj = os;
			values.add(obj);
			sqls.add(sql);
			inst.setType("整盘出库");
			inst.setFootprint(new String[]{"zt", "qtzl"});
			inst.setProducer(deviceNo);
			inst.setFrom(new StockCell(kwbh));
			inst.setCarrier(tpbh.toString());
			wmsdb.preparedUpdate(sqls, values, false);
		} else if ("1401".equals(deviceNo)) {
			// Device 1401 uses "2" and a nine-column insert that omits tpcrk.
			String kwbh = getEmptyPalletCkkw(deviceNo, "2");
			if (kwbh == DB.EMPTY) {
				throw new RuntimeException(String.format("未找到可出库位"));
			}
			int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			inst = new Instruction(zlbh);
			Object tpbh = wmsdb.getSingleField("select tpbh from kwjbxx where kwbh=?", new Object[]{kwbh});
			inst.setType("整盘出库");
			inst.setFootprint(new String[]{"zt", "qtzl"});
			inst.setProducer(deviceNo);
			inst.setFrom(new StockCell(kwbh));
			inst.setCarrier(tpbh.toString());
			sql = DB.prepareInsertStmt("qtzl", "zlbh", "lx", "tplx", "ckdm", "kwbh", "tpbh", "sl", "ykcs", "czr");
			List<String> sqls = new ArrayList<>();
			List<Object[]> values = new ArrayList<>();
			Object[] os = new Object[9];
			os[0] = zlbh;
			os[1] = "0";
			os[2] = "2";
			os[3] = "LTCK";
			os[4] = kwbh;
			os[5] = tpbh;
			os[6] = 1;
			os[7] = 1;
			os[8] = deviceNo;
			Object[] obj = os;
			values.add(obj);
			sqls.add(sql);
			wmsdb.preparedUpdate(sqls, values, false);
		} else {
			// Any device number not matched above is rejected with an exception rather than a null
			// result.
			throw new RuntimeException("无效的申请空盘设备:" + deviceNo);
		}

		// In the robot branches this is the transfer instruction; in the outbound branches it is
		// the 整盘出库 instruction whose qtzl row was just inserted.
		return inst;
	}

	/**生成浅货位转库指令，将参考库位外侧库位上的托盘转到新库位
	 * @param 操作深货位的指令 其起始库位作为参考库位
	 * @param user 操作人
	 * @return 转库指令，未找到转入库位时返回 null
	 */
	public Instruction 生成浅货位转库任务(Instruction 操作深货位的指令, Object user) {
		//根据指令的起始库位确定操作的参考库位
		String 参考库位 = 操作深货位的指令.getFrom().getKwbh();
		// Self-join: row a is the reference cell, and row b is its outer cell wckw, supplying the
		// pallet stored there.
		String sql = "SELECT a.wckw,b.tpbh FROM kwjbxx a,kwjbxx b WHERE a.kwbh=? AND a.wckw=b.kwbh";
		Map<String, String> 转出库位信息 = wmsdb.getSingleRow(sql, 参考库位);
		// Null means either the reference cell has no kwjbxx row or its wckw matches no cell.
		if (转出库位信息 == null) {
			throw new RuntimeException(String.format("未找到库位 %s 定义", 参考库位));
		}
		String stopCell = 转出库位信息.get("wckw");
		String tpbh = 转出库位信息.get("tpbh");
		// The deep-cell instruction's number is converted to Integer and passed with the reference
		// cell.
		String 转入库位 = getNewKwbh(Integer.valueOf(操作深货位的指令.getNo()), 参考库位, null);
		// When no target cell is found the event is logged to mes_log and null is returned instead
		// of throwing.
		if (转入库位 == DB.EMPTY) {
			log(String.format("未找到可放入前货位 %s 上托盘 %s 的入库库位", stopCell, tpbh), "生成浅货位转库任务");
			return null;
		}
		String 备注 = 操作深货位的指令.getRemark();
		if (备注 == null) {
			备注 = "";
		}
		if (user == null) {
			user = "";
		}
		// params[0] starts as null and is read back after the call as the new instruction number,
		// so the procedure is expected to write it there.
		Object[] params = new Object[]{null, stopCell, 转入库位, user, "", 备注};
		wmsdb.callProcedure("p_生成整托盘转库指令", params, 0, 4);
		Instruction inst = null;
		inst = new Instruction(((Integer) params[0]).intValue());
		inst.setType("转库");
		inst.setCarrier(tpbh);
		inst.setFrom(new StockCell(stopCell));
		inst.setTo(new StockCell(转入库位));
		return inst;
	}

	/**
	 * Writes the message to the debug log and inserts it into mes_log at level 3; insert failures
	 * are printed and swallowed, so logging never aborts the caller.
	 */
	private void log(String message, String logType) {
		logWriter.debug(message);
		try {
			wmsdb.preparedUpdate("INSERT INTO mes_log(log_message,log_type,log_level)VALUES(?,?,?)", new Object[]{message, logType, Integer.valueOf(3)}, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only constructs a DB instance and discards it.
	 */
	public static void main(String[] args) {
		new DB();
	}
}
