/*
 * Turns a warehouse instruction held by an InstructionFacade into a TaskPublishRequest, sends it
 * through WcsHttpClient, and on success marks the source table row as busy and writes an operation
 * log. The instance method first swaps source and target locations for port addresses found in
 * kwjbxx, while the static handheld variant skips that lookup and rewrites a transfer based only
 * on which ends are set. Both use the static wmsdb and logWriter, number the instruction before
 * building the request, and throw before any table update when the pallet type lookup or the
 * publish call fails.
 */
package com.ralvolor.wms.stock.server;

import com.foeris.y.common.exception.ConnectionException;
import com.ralvolor.wcs.sdk.http.WcsHttpClient;
import com.ralvolor.wcs.sdk.protocol.TaskPublishRequest;
import com.ralvolor.wcs.sdk.protocol.TaskPublishResponse;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;

public class CkczManager implements OperationInterface, MaintainType, SysConstant {
	/**
	 * Shared by the static and instance methods; every query and update here goes through it.
	 */
	private static DB wmsdb;
	private static LogWriter logWriter;
	/**
	 * Warehouse code used by the instance method when the facade carries none; the static method
	 * uses the literal "LTCK" instead.
	 */
	private final String 缺省仓库代码;

	/**
	 * Rewrites locations and type, fills the request, publishes it, then updates the source table
	 * by instruction number and returns that number.
	 */
	public Integer 下发指令给监控系统(InstructionFacade facade) throws Exception {
		Instruction deviceInst = facade.getInst();
		// Keeps the location as read before any replacement, so the cpPddMx update and the log see
		// the stored location rather than the port address; when both ends are set it ends as the
		// target's.
		String kwbh = null;
		if (deviceInst.getFrom() != null) {  // 检查源库位是否需要换成出入口地址
			System.out.println("deviceInst.getFrom():"+deviceInst.getFrom());
			kwbh=deviceInst.getFrom().getKwbh();
			System.out.println("KWBH:"+kwbh);
			String from = 检查目标库位是否可以下发给监控系统执行(kwbh);
			// Compared by reference with DB.EMPTY; a null result, meaning no row with xnkw 0, 3 or
			// 4, leaves the source untouched.
			if (from == DB.EMPTY) { // 查到空地址且下发类型是转库时改为入库
				if (deviceInst.getType().equals("转库")) {
					deviceInst.setType("入库");
					deviceInst.setFrom(null); // 下发入库指令不要源库位
				}
			}
			if (from != null && from.length() > 0) { // 查到出入口地址时用它替换源库位
				deviceInst.getFrom().setKwbh(from);
			}
		}
		if (deviceInst.getTo() != null) { // 检查目标库位是否需要换成出入口地址
			kwbh=deviceInst.getTo().getKwbh();
			String to = 检查目标库位是否可以下发给监控系统执行(kwbh);
			// Same rule as for the source: an empty port address turns a transfer into a
			// full-pallet outbound task with no target.
			if (to == DB.EMPTY) {
				if (deviceInst.getType().equals("转库")) {
					deviceInst.setType("整盘出库");
					deviceInst.setTo(null);
				}
			}
			if (to != null && to.length() > 0) { // 查到出入口地址时用它替换目标库位
				deviceInst.getTo().setKwbh(to);
			}
		} else if (deviceInst.getFrom() == null) {
			deviceInst.getCarrier();
		}
		// A null table still yields a task type starting with "null." and skips the status updates
		// below.
		String table = facade.getTable();
		// 记录指令来源的状态列和表
		if (table != null) {
			deviceInst.setFootprint(new String[] { facade.getStatusColumn(), table });
		}

		if (deviceInst.getNo() == 0) { // 指令没有指令编号时先取一个新编号
			Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			if (logWriter.isInfoLevel()) {
				logWriter.info("下发指令" + deviceInst + "给监控系统执行，指令编号 " + zlbh);
			}
			deviceInst.setNo(zlbh);
		}
		Integer zlbh = new Integer(deviceInst.getNo());
		Object ckdm = facade.getCkdm();
		if (ckdm == null) { // 没有仓库代码时使用默认仓库代码
			ckdm = 缺省仓库代码;
		}
		if ("整盘出库".equals(deviceInst.getType())
				&& wmsdb.hasAnyData("SELECT 2 FROM ckxx WHERE dm=? AND flagTpzx=1", ckdm) // 仓库设置了flagTpzx时改为拣选出库
		) {
			deviceInst.setType("拣选出库");
		}
		
		TaskPublishRequest request = new TaskPublishRequest();
		request.setContainer_code(deviceInst.getCarrier());
		if (deviceInst.getFrom() != null) {
			request.setFrom_location_no(deviceInst.getFrom().getKwbh());
		} else {
			request.setFrom_location_no(deviceInst.getProducer());
		}
		String type = deviceInst.getType();
		Integer priority = null;
		
		// Priority 101 for 入库, 102 for 转库, 103 for 整盘出库 or 199 when the source location has a wckw
		// value; any other type, including 拣选出库 set above, sends null.
		if ("入库".equals(type)) {
			priority = 101;
		} else if ("整盘出库".equals(type)) {
			if(wmsdb.getSingleField(
					"select wckw from kwjbxx where kwbh=?  ", deviceInst.getFrom().getKwbh())==null){
				priority = 103;
			}else {
				priority = 199;
			}
		} else if ("转库".equals(type)) {
			priority = 102;
		}

		request.setPriority(priority);
		request.setRemark(deviceInst.getRemark());
		request.setTask_code(zlbh.toString());
		request.setTask_type(table + "." + facade.getStatusColumn() + "." + type);
		if (deviceInst.getRemark() != null) {
			request.setDisplay_message(deviceInst.getRemark());
		}
		// The first two characters of the carrier code are the pallet TypeID, so carrier "AB0012"
		// looks up TypeID "AB"; a shorter carrier throws StringIndexOutOfBoundsException.
		String jqtpbh = deviceInst.getCarrier().substring(0,2);

		Object palletCodeValue = wmsdb.getSingleField(
				"select PalletCode from PalletType where TypeID=?", jqtpbh);
		String Palletcode = palletCodeValue == null ? "" : palletCodeValue.toString();
		if(Palletcode.equals("")||Palletcode.length()==0) {
			throw new IllegalArgumentException("下发任务错误,无效的托盘编号");
			}
		// PalletCode must be numeric, or parseInt throws NumberFormatException before anything is
		// published.
		request.setContainer_type(Integer.parseInt(Palletcode));
		String 出库口=null;
		// Without a target location the destination falls back to the goto device, then to the
		// producer; only then is 出库口 set.
		if (deviceInst.getTo() != null) {
			request.setTo_location_no(deviceInst.getTo().getKwbh());
		} else {
			if (deviceInst.getGotoDevice() != null) {
				出库口= deviceInst.getGotoDevice();
			} else {
				出库口= deviceInst.getProducer();
			}
			request.setTo_location_no(出库口);
		}

		System.out.println("deviceInst.getCarrier():"+deviceInst.getCarrier());
		TaskPublishResponse response = WcsHttpClient.publichTask(request);
		String message = response.getMessage();
		System.out.println("错误信息"+message);
		// On failure the text through "Exception" and one more character is cut off, so
		// "x.FooException: full" becomes " full"; a message starting with "Exception" is kept
		// whole.
		if (response.getCode() != 0) {
			int idx = message.indexOf("Exception");
			if (idx > 0) {
				message = message.substring(Math.min(idx + "Exception".length() + 1, message.length()));
			}
			throw new RuntimeException(message);
		}
		if (table != null) {
			String sql;
			if(!"cpPddMx".equalsIgnoreCase(table)) { // 播单明细表单独处理
					sql=" "+ DB.prepareUpdateStmt(table, facade.getStatusColumn(),
							new String[] { facade.getStatusColumn() + "!", facade.getInstructionIDColumn() });
					// Values bind in order: BUSY for the set column, FINISHED for the status
					// condition, zlbh for the instruction column, so finished rows are not
					// reopened.
					wmsdb.preparedUpdate(sql, new Object[] { Instruction.BUSY, Instruction.FINISHED, zlbh }, false);
					// 更新指令状态，同时更新托盘出入口
					if("ckzl".equalsIgnoreCase(table)||"qtzl".equalsIgnoreCase(table)||"cprkzl".equalsIgnoreCase(table)){
						sql = DB.prepareUpdateStmt(table, new String[] {facade.getStatusColumn(), "tpcrk"},
								new String[] { facade.getInstructionIDColumn() });
						// These three tables also record the producer as the pallet port, keyed
						// only by instruction number.
						wmsdb.preparedUpdate(sql, new Object[] { Instruction.BUSY,deviceInst.getProducer(), zlbh },false);
					}
			}else { // 更新播单明细状态为执行中并记录指令编号
				sql=" "+DB.prepareUpdateStmt(facade.getTable(), new String[] { facade.getStatusColumn(), "zlbh" },
						new String[] { facade.getStatusColumn() + "!", "kwbh", "dh" });
				// The row is matched by status, the stored location kwbh and the facade ID as dh,
				// since it has no instruction number yet.
				wmsdb.preparedUpdate(sql, new Object[] { Instruction.BUSY, zlbh, Instruction.FINISHED,kwbh, facade.getID() },false);
				// 出库口 is null here whenever the instruction had a target location.
				wmsdb.preparedUpdate("update cpPddMx set cpgg1=? where zlbh=?", new Object[] { 出库口, zlbh },false);
			}	
		}

		ServerUtil.log(wmsdb, table, "给监控下任务", zlbh.toString(), " 托盘："+deviceInst.getCarrier()+"库位："+kwbh);
		return zlbh;
	}

	/**
	 * Handheld path: no port address lookup, fixed default warehouse, no wckw check, and the
	 * destination comes only from the goto device.
	 */
	public static Integer 手持下发指令(InstructionFacade facade) throws ConnectionException {
		Instruction deviceInst = facade.getInst();
		String kwbh = null;
		if (deviceInst.getFrom() != null) {
			System.out.println("deviceInst.getFrom():"+deviceInst.getFrom());
			kwbh=deviceInst.getFrom().getKwbh();
			System.out.println("KWBH:"+kwbh);
			// Any transfer with a source becomes inbound; when both ends are set this runs first,
			// so the target branch below no longer sees 转库.
			if (deviceInst.getType().equals("转库")) {
				deviceInst.setType("入库");
				deviceInst.setFrom(null); // 下发入库指令不要源库位
			}
		}
		if (deviceInst.getTo() != null) {
			kwbh=deviceInst.getTo().getKwbh();
			if (deviceInst.getType().equals("转库")) {
				deviceInst.setType("整盘出库");
				deviceInst.setTo(null);
			}
		} 
		String table = facade.getTable();
		// 记录指令来源的状态列和表
		if (table != null) {
			deviceInst.setFootprint(new String[] { facade.getStatusColumn(), table });
		}

		if (deviceInst.getNo() == 0) { // 指令没有指令编号时先取一个新编号
			Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			if (logWriter.isInfoLevel()) {
				logWriter.info("下发指令" + deviceInst + "给监控系统执行，指令编号 " + zlbh);
			}
			deviceInst.setNo(zlbh);
		}
		Integer zlbh = new Integer(deviceInst.getNo());
		Object ckdm = facade.getCkdm();
		if (ckdm == null) { // 没有仓库代码时使用默认仓库代码
			ckdm = "LTCK";
		}
		if ("整盘出库".equals(deviceInst.getType())
				&& wmsdb.hasAnyData("SELECT 2 FROM ckxx WHERE dm=? AND flagTpzx=1", ckdm) // 仓库设置了flagTpzx时改为拣选出库
		) {
			deviceInst.setType("拣选出库");
		}
		
		TaskPublishRequest request = new TaskPublishRequest();
		request.setContainer_code(deviceInst.getCarrier());
		if (deviceInst.getFrom() != null) {
			request.setFrom_location_no(deviceInst.getFrom().getKwbh());
		} else {
			request.setFrom_location_no(deviceInst.getProducer());
		}
		String type = deviceInst.getType();
		Integer priority = null;
		
		if ("入库".equals(type)) {
			priority = 101;
		} else if ("整盘出库".equals(type)) { 
			// Always 103 here, unlike the instance method, which may use 199.
			priority = 103;
					}else if ("转库".equals(type)) {
			priority = 102;
		}

		request.setPriority(priority);
		request.setRemark(deviceInst.getRemark());
		request.setTask_code(zlbh.toString());
		request.setTask_type(table + "." + facade.getStatusColumn() + "." + type);
		if (deviceInst.getRemark() != null) {
			request.setDisplay_message(deviceInst.getRemark());
		}
		String jqtpbh = deviceInst.getCarrier().substring(0,2);

		Object containerTypeValue = wmsdb.getSingleField(
				"select PalletCode from PalletType where TypeID=?", jqtpbh);
		String container_type = containerTypeValue == null ? "" : containerTypeValue.toString();
		System.out.println("container:"+container_type);
		if(container_type.equals("")||container_type.length()==0) {
			throw new IllegalArgumentException("下发任务错误,无效的托盘编号");
			}
		request.setContainer_type(Integer.parseInt(container_type));
		String 出库口=null;
		if (deviceInst.getTo() != null) {
			request.setTo_location_no(deviceInst.getTo().getKwbh());
		} else {
				// No producer fallback, so a missing target and goto device send a null
				// destination.
				出库口= deviceInst.getGotoDevice();
			request.setTo_location_no(出库口);
		}
		TaskPublishResponse response = WcsHttpClient.publichTask(request);
		String message = response.getMessage();
		System.out.println("错误信息"+message);
		if (response.getCode() != 0) {
			int idx = message.indexOf("Exception");
			if (idx > 0) {
				message = message.substring(Math.min(idx + "Exception".length() + 1, message.length()));
			}
			throw new RuntimeException(message);
		}
		if (table != null) {
			String sql;
			if(!"cpPddMx".equalsIgnoreCase(table)) { // 播单明细表单独处理
					sql=" "+ DB.prepareUpdateStmt(table, facade.getStatusColumn(),
							new String[] { facade.getStatusColumn() + "!", facade.getInstructionIDColumn() });
					wmsdb.preparedUpdate(sql, new Object[] { Instruction.BUSY, Instruction.FINISHED, zlbh }, false);
					// 更新指令状态，同时更新托盘出入口
					if("ckzl".equalsIgnoreCase(table)||"qtzl".equalsIgnoreCase(table)||"cprkzl".equalsIgnoreCase(table)){
						sql = DB.prepareUpdateStmt(table, new String[] {facade.getStatusColumn(), "tpcrk"},
								new String[] { facade.getInstructionIDColumn() });
						// Writes 出库口 as the pallet port rather than the producer, so it is null
						// when a target location was set.
						wmsdb.preparedUpdate(sql, new Object[] { Instruction.BUSY,出库口, zlbh },false);
					}
			}else { // 更新播单明细状态为执行中并记录指令编号
				sql=" "+DB.prepareUpdateStmt(facade.getTable(), new String[] { facade.getStatusColumn(), "zlbh" },
						new String[] { facade.getStatusColumn() + "!", "kwbh", "dh" });
				wmsdb.preparedUpdate(sql, new Object[] { Instruction.BUSY, zlbh, Instruction.FINISHED,kwbh, facade.getID() },false);
				wmsdb.preparedUpdate("update cpPddMx set cpgg1=? where zlbh=?", new Object[] { 出库口, zlbh },false);
			}	
		}

		ServerUtil.log(wmsdb, table, "给监控下任务", zlbh.toString(), " 托盘："+deviceInst.getCarrier()+"库位："+kwbh);
		return zlbh;
	}
	/**
	 * Returns the port address sjcrkdz of a location whose xnkw is 0, 3 or 4, or whatever
	 * getSingleField yields when no row matches.
	 */
	private String 检查目标库位是否可以下发给监控系统执行(Object kwbh) {
		return (String) wmsdb.getSingleField("SELECT sjcrkdz FROM kwjbxx WHERE kwbh=? AND xnkw IN(0,3,4)", kwbh);
	}
}
