/*
 * Builds a warehouse task from an InstructionFacade's Instruction, publishes it to the monitoring
 * system through WcsHttpClient, then marks the matching rows of the facade's table as busy and
 * logs the dispatch. Both entry points follow the same sequence: they adjust the from/to locations
 * and the task type, assign an instruction number when it is zero, pick a warehouse code, fill a
 * TaskPublishRequest and publish it. Only a zero response code leads to the database write-back.
 * The instance method first maps each location through kwjbxx, while the static handheld variant
 * skips that lookup. Both use the static wmsdb and logWriter.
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

/**
 * Instance state is only the default warehouse code; the database handle and logger are static and
 * shared by all instances and by the static method.
 */
public class CkczManager2 implements OperationInterface, MaintainType, SysConstant {

	private static DB wmsdb;

	private static LogWriter logWriter;

	private final String 缺省仓库代码;

	// 下发任务给监控系统
	public Integer 下发指令给监控系统(InstructionFacade facade) throws Exception {

		// The instruction is changed in place (type, locations, number, footprint), so the
		// caller's object keeps these changes even when publishing later fails.
		Instruction deviceInst = facade.getInst();

		// Ends up holding the To location's number when a To exists, otherwise the From's. It is
		// captured before any address substitution and later feeds the cpPddMx update and the log
		// line.
		String KWBH = null; // 库位号
		if (deviceInst.getFrom() != null) {
			System.out.println("deviceInst.getFrom():" + deviceInst.getFrom());
			KWBH = deviceInst.getFrom().getKwbh();
			System.out.println("KWBH:" + KWBH);

			Object kwdz = 检查目标库位是否可以下发给监控系统执行(KWBH);
			// A transfer whose source lookup returns DB.EMPTY becomes an inbound task with no
			// From. A non-empty result replaces the location number with the looked-up address.
			if (kwdz == DB.EMPTY && deviceInst.getType().equals("转库")) {
				deviceInst.setType("入库");
				deviceInst.setFrom(null);
			}
			if (kwdz != null) {
				if (((String) kwdz).length() > 0)
					deviceInst.getFrom().setKwbh((String) kwdz);
			}
		}
		if (deviceInst.getTo() != null) {
			KWBH = deviceInst.getTo().getKwbh();
			Object kwdz = 检查目标库位是否可以下发给监控系统执行(KWBH);
			// The From check runs first, so a transfer already turned into 入库 there is not changed
			// again here; only a transfer still typed 转库 can become 整盘出库 with its To dropped.
			if (kwdz == DB.EMPTY && deviceInst.getType().equals("转库")) {
				deviceInst.setType("整盘出库");
				deviceInst.setTo(null);
			}
			if (kwdz != null) {
				if (((String) kwdz).length() > 0)
					deviceInst.getTo().setKwbh((String) kwdz);
			}
		} else if (deviceInst.getFrom() == null) {
			deviceInst.getCarrier();
		}
		String TABLE = facade.getTable();
		if (TABLE != null)
			deviceInst.setFootprint(new String[] { facade.getStatusColumn(), TABLE });

		if (deviceInst.getNo() == 0) { // 若指令编号没有设置，则自动获取一个未用的编号
			Integer newZlbh = ServerUtil.nextInstNo(wmsdb, 1);
			if (logWriter.isInfoLevel())
				logWriter.info("下发指令" + deviceInst + "给监控系统执行，指令编号 " + newZlbh);
			deviceInst.setNo(newZlbh);
		}
		Integer ZLBH = new Integer(deviceInst.getNo());

		Object ckdm = facade.getCkdm();
		// The warehouse code, defaulted from the instance field, is used only by the flagTpzx
		// check below.
		if (ckdm == null)
			ckdm = 缺省仓库代码;

		// Runs after the location rewrites, so a transfer turned into 整盘出库 above can still end up
		// as 拣选出库.
		if ("整盘出库".equals(deviceInst.getType()) && wmsdb.hasAnyData("SELECT 2 FROM ckxx WHERE dm=? AND flagTpzx=1", ckdm)) // 仓库设置了 flagTpzx 时改为拣选出库
			deviceInst.setType("拣选出库");

		// 通过 WCS 客户端 SDK 下发任务给监控系统(WCS)
		{
			TaskPublishRequest taskpush = new TaskPublishRequest();
			taskpush.setContainer_code(deviceInst.getCarrier());// 托盘条码
			if (deviceInst.getFrom() != null) {
				taskpush.setFrom_location_no(deviceInst.getFrom().getKwbh());
			} else {
				taskpush.setFrom_location_no(deviceInst.getProducer());
			}

			String type = deviceInst.getType();
			// Only 入库 (101), 转库 (102) and 整盘出库 (103) get a priority; any other type, including
			// 拣选出库, sends null.
			Integer level = null;

			if ("入库".equals(type)) {
				level = 101;
			} else if ("整盘出库".equals(type)) {
				level = 103;
			} else if ("转库".equals(type)) {
				level = 102;
			}

			taskpush.setPriority(level);// 任务优先级
			taskpush.setRemark(deviceInst.getRemark());
			taskpush.setTask_code(ZLBH.toString());
			// For example table ckzl with status column S and type 入库 gives "ckzl.S.入库"; with no
			// table the string starts with "null.".
			taskpush.setTask_type(TABLE + "." + facade.getStatusColumn() + "." + type);
			if (deviceInst.getRemark() != null) {
				taskpush.setDisplay_message(deviceInst.getRemark());
			}

			// The first two characters of the pallet barcode are the PalletType key, e.g. a
			// barcode starting "A1" looks up TypeID "A1"; a barcode shorter than two characters
			// throws StringIndexOutOfBoundsException.
			String jqtpbh = deviceInst.getCarrier().substring(0, 2); // 前两位
			String container = wmsdb.getSingleField("select PalletCode from PalletType where TypeID=?", jqtpbh).toString();
			if (container.equals("") || container.length() == 0)
				throw new IllegalArgumentException("下发任务错误,无效的托盘编号");

			// The PalletCode must parse as an integer, otherwise parseInt throws
			// NumberFormatException.
			taskpush.setContainer_type(Integer.parseInt(container));

			// Without a To location the destination is the goto device, or the producer when no
			// goto device is set; gotoDevice stays null when a To exists.
			String gotoDevice = null;
			if (deviceInst.getTo() != null) {
				taskpush.setTo_location_no(deviceInst.getTo().getKwbh());
			} else {
				if (deviceInst.getGotoDevice() != null) {
					gotoDevice = deviceInst.getGotoDevice();
				} else {
					gotoDevice = deviceInst.getProducer();
				}
				taskpush.setTo_location_no(gotoDevice);
			}
			System.out.println("deviceInst.getCarrier():" + deviceInst.getCarrier());
			TaskPublishResponse response = WcsHttpClient.publichTask(taskpush);
			String mess = response.getMessage();
			System.out.println("错误信息" + mess);
			// A non-zero code aborts before any table is touched. If "Exception" appears after the
			// first character, the message is cut to start ten characters past it, e.g.
			// "IOException:disk full" has it at index 2 and becomes "disk full".
			if (response.getCode() != 0) {
				int suoyin = mess.indexOf("Exception");
				if (suoyin > 0) {
					mess = mess.substring(Math.min(suoyin + 10, mess.length()));
				}

				throw new RuntimeException(mess);
			}

			if (TABLE != null) { // 需要更新指令中间表
				// 先找到对应行 把对应状态和指令编号更新
				if (!"cpPddMx".equalsIgnoreCase(TABLE)) {
					String sql = " " + DB.prepareUpdateStmt(TABLE, facade.getStatusColumn(), new String[] { facade.getStatusColumn() + "!", facade.getInstructionIDColumn() });
					// Values bind in order: the status is set to BUSY, FINISHED goes to the
					// "!"-suffixed status condition, and ZLBH to the instruction-number column.
					wmsdb.preparedUpdate(sql, new Object[] { Instruction.BUSY, Instruction.FINISHED, ZLBH }, false);
					// 回写托盘出入口 tpcrk
					if ("ckzl".equalsIgnoreCase(TABLE) || "qtzl".equalsIgnoreCase(TABLE) || "cprkzl".equalsIgnoreCase(TABLE)) {
						// For these three tables the status is written again together with tpcrk,
						// here taken from the producer, matched only by instruction number.
						sql = DB.prepareUpdateStmt(TABLE, new String[] { facade.getStatusColumn(), "tpcrk" }, new String[] { facade.getInstructionIDColumn() });
						wmsdb.preparedUpdate(sql, new Object[] { Instruction.BUSY, deviceInst.getProducer(), ZLBH }, false);
					}
				} else {

					String sql = " " + DB.prepareUpdateStmt(facade.getTable(), new String[] { facade.getStatusColumn(), "zlbh" }, new String[] { facade.getStatusColumn() + "!", "kwbh", "dh" });
					// cpPddMx rows are matched by the status condition, the original location
					// number KWBH and the facade ID, and receive BUSY and ZLBH; cpgg1 then gets
					// gotoDevice, which is null whenever a To location was set.
					wmsdb.preparedUpdate(sql, new Object[] { Instruction.BUSY, ZLBH, Instruction.FINISHED, KWBH, facade.getID() }, false);
					wmsdb.preparedUpdate("update cpPddMx set cpgg1=? where zlbh=?", new Object[] { gotoDevice, ZLBH }, false);
				}// 状态改为执行中
			}
		}

		// Reached only after a successful publish and write-back, so failed dispatches are not
		// logged here.
		ServerUtil.log(wmsdb, TABLE, "给监控下任务", ZLBH.toString(), " 托盘：" + deviceInst.getCarrier() + "库位：" + KWBH);
		return ZLBH;
	}

	// 下发任务给监控系统
	public static Integer 手持下发指令(InstructionFacade facade) throws ConnectionException {

		// Handheld variant with no kwjbxx address lookup: a transfer with a From becomes 入库 with
		// From cleared, and one with only a To becomes 整盘出库 with To cleared.
		Instruction deviceInst = facade.getInst();

		// Keeps the original location number even though the instruction may lose that location
		// just below.
		String KWBH = null; // 库位号
		if (deviceInst.getFrom() != null) {
			System.out.println("deviceInst.getFrom():" + deviceInst.getFrom());
			KWBH = deviceInst.getFrom().getKwbh();
			System.out.println("KWBH:" + KWBH);
			if (deviceInst.getType().equals("转库")) {
				deviceInst.setType("入库");
				deviceInst.setFrom(null);
			}
		}
		if (deviceInst.getTo() != null) {
			KWBH = deviceInst.getTo().getKwbh();
			if (deviceInst.getType().equals("转库")) {
				deviceInst.setType("整盘出库");
				deviceInst.setTo(null);
			}
		}
		String TABLE = facade.getTable();
		if (TABLE != null)
			deviceInst.setFootprint(new String[] { facade.getStatusColumn(), TABLE });

		if (deviceInst.getNo() == 0) { // 若指令编号没有设置，则自动获取一个未用的编号
			Integer newZlbh = ServerUtil.nextInstNo(wmsdb, 1);
			if (logWriter.isInfoLevel())
				logWriter.info("下发指令" + deviceInst + "给监控系统执行，指令编号 " + newZlbh);
			deviceInst.setNo(newZlbh);
		}
		Integer ZLBH = new Integer(deviceInst.getNo());

		Object ckdm = facade.getCkdm();
		if (ckdm == null)
			ckdm = "LTCK";

		if ("整盘出库".equals(deviceInst.getType()) && wmsdb.hasAnyData("SELECT 2 FROM ckxx WHERE dm=? AND flagTpzx=1", ckdm)) // 仓库设置了 flagTpzx 时改为拣选出库
			deviceInst.setType("拣选出库");

		// 通过 WCS 客户端 SDK 下发任务给监控系统(WCS)
		{
			TaskPublishRequest taskpush = new TaskPublishRequest();
			taskpush.setContainer_code(deviceInst.getCarrier());// 托盘条码
			if (deviceInst.getFrom() != null) {
				taskpush.setFrom_location_no(deviceInst.getFrom().getKwbh());
			} else {
				taskpush.setFrom_location_no(deviceInst.getProducer());
			}

			String type = deviceInst.getType();
			Integer level = null;

			if ("入库".equals(type)) {
				level = 101;
			} else if ("整盘出库".equals(type)) {
				level = 103;
			} else if ("转库".equals(type)) {
				level = 102;
			}

			taskpush.setPriority(level);// 任务优先级
			taskpush.setRemark(deviceInst.getRemark());
			taskpush.setTask_code(ZLBH.toString());
			taskpush.setTask_type(TABLE + "." + facade.getStatusColumn() + "." + type);
			if (deviceInst.getRemark() != null) {
				taskpush.setDisplay_message(deviceInst.getRemark());
			}

			String jqtpbh = deviceInst.getCarrier().substring(0, 2); // 前两位
			String container = wmsdb.getSingleField("select PalletCode from PalletType where TypeID=?", jqtpbh).toString();
			System.out.println("container:" + container);
			if (container.equals("") || container.length() == 0)
				throw new IllegalArgumentException("下发任务错误,无效的托盘编号");

			taskpush.setContainer_type(Integer.parseInt(container));

			// Unlike the instance method there is no producer fallback: without a To location the
			// destination is the goto device, possibly null.
			String gotoDevice = null;
			if (deviceInst.getTo() != null) {
				taskpush.setTo_location_no(deviceInst.getTo().getKwbh());
			} else {
				gotoDevice = deviceInst.getGotoDevice();
				taskpush.setTo_location_no(gotoDevice);
			}
			TaskPublishResponse response = WcsHttpClient.publichTask(taskpush);
			String mess = response.getMessage();
			System.out.println("错误信息" + mess);
			if (response.getCode() != 0) {
				int suoyin = mess.indexOf("Exception");
				if (suoyin > 0) {
					mess = mess.substring(Math.min(suoyin + 10, mess.length()));
				}

				throw new RuntimeException(mess);
			}

			if (TABLE != null) { // 需要更新指令中间表
				// 先找到对应行 把对应状态和指令编号更新
				if (!"cpPddMx".equalsIgnoreCase(TABLE)) {
					String sql = " " + DB.prepareUpdateStmt(TABLE, facade.getStatusColumn(), new String[] { facade.getStatusColumn() + "!", facade.getInstructionIDColumn() });
					wmsdb.preparedUpdate(sql, new Object[] { Instruction.BUSY, Instruction.FINISHED, ZLBH }, false);
					// 回写托盘出入口 tpcrk
					if ("ckzl".equalsIgnoreCase(TABLE) || "qtzl".equalsIgnoreCase(TABLE) || "cprkzl".equalsIgnoreCase(TABLE)) {
						sql = DB.prepareUpdateStmt(TABLE, new String[] { facade.getStatusColumn(), "tpcrk" }, new String[] { facade.getInstructionIDColumn() });
						// tpcrk is written from gotoDevice here rather than the producer, so it is
						// null when a To location existed.
						wmsdb.preparedUpdate(sql, new Object[] { Instruction.BUSY, gotoDevice, ZLBH }, false);
					}
				} else {

					String sql = " " + DB.prepareUpdateStmt(facade.getTable(), new String[] { facade.getStatusColumn(), "zlbh" }, new String[] { facade.getStatusColumn() + "!", "kwbh", "dh" });
					wmsdb.preparedUpdate(sql, new Object[] { Instruction.BUSY, ZLBH, Instruction.FINISHED, KWBH, facade.getID() }, false);
					wmsdb.preparedUpdate("update cpPddMx set cpgg1=? where zlbh=?", new Object[] { gotoDevice, ZLBH }, false);
				}// 状态改为执行中
			}
		}

		ServerUtil.log(wmsdb, TABLE, "给监控下任务", ZLBH.toString(), " 托盘：" + deviceInst.getCarrier() + "库位：" + KWBH);
		return ZLBH;

	}

	/**
	 * Returns sjcrkdz for the location, looking only at rows whose xnkw is 0, 3 or 4; callers cast
	 * the result to String.
	 */
	private String 检查目标库位是否可以下发给监控系统执行(Object kwbh) {
		return (String) wmsdb.getSingleField("SELECT sjcrkdz FROM kwjbxx WHERE kwbh=? AND xnkw IN(0,3,4)", kwbh);
	}
}
