/*
 * Runs server-side warehouse stock operations. It edits and logs stock records, locks and unlocks
 * storage locations, posts direct pallet outbound through stored procedures and sends device
 * instructions to the monitoring system, answers pallet-location queries, records crane put-down
 * feedback, confirms returned pallets and builds whole-pallet transfer instructions. Every method
 * works through the shared `wmsdb` field. Direct outbound first runs all of its procedure calls in
 * one batch. It then reads back the instructions those calls created and sends one Instruction per
 * instruction with RemoteAccesser.commitRequest.
 */
package com.ralvolor.wms.stock.server;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.ASService;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.util.SerialNumber;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CkczManager implements OperationInterface, MaintainType, SysConstant {
	private final LogWriter logWriter;
	private DB wmsdb;

	/**
	 * Reads the field before and after the update so the log keeps both the old and the new value;
	 * `field` goes into the SQL text as given.
	 */
	private void 修改库存记录字段(String tpbh, String kwbh, Object 新值, String field) {
		String timeBefore = (String) this.wmsdb.getSingleField("SELECT "+field+" FROM cpkcxx WHERE kwbh=? AND tpbh=?", new Object[] { kwbh, tpbh });
		this.wmsdb.preparedUpdate("UPDATE cpkcxx SET "+field+"=? WHERE kwbh=? AND tpbh=?", new Object[] { 新值, kwbh, tpbh }, true);
		String timeAfter = (String) this.wmsdb.getSingleField("SELECT "+field+" FROM cpkcxx WHERE kwbh=? AND tpbh=?", new Object[] { kwbh, tpbh });
		ServerUtil.log(this.wmsdb, "cpkcxx", "修改"+field, kwbh, tpbh+" 新值 "+timeAfter+" 之前值 "+timeBefore);
	}

	/**
	 * Only a location locked as '1' is reset and its lock time cleared; the log entry is written
	 * even when no row matched.
	 */
	private void unlockInventory(String tpbh,String kwbh){
		String sql="UPDATE kwjbxx SET zdcksd='0',sdsj=null WHERE kwbh=? AND zdcksd='1'";
		this.wmsdb.preparedUpdate(sql, kwbh, true);
		ServerUtil.log(this.wmsdb, "kwjbxx","库位出库解锁" ,kwbh,tpbh);
	}

	/**
	 * Only an unlocked ('0') location is locked, stamped with the database time from getdate().
	 */
	private void lockInventory(String tpbh,String kwbh){
		String sql="UPDATE kwjbxx SET zdcksd='1',sdsj=getdate() WHERE kwbh=? AND zdcksd='0'";
		this.wmsdb.preparedUpdate(sql,kwbh,false);
		ServerUtil.log(this.wmsdb, "kwjbxx","库位出库锁定" ,kwbh, tpbh);
	}

	private void 监控系统通知托盘抵达指定设备(String 设备ID, String 托盘号) {
		List sqls = new ArrayList(2);
		List values = new ArrayList(2);
		sqls.add(" UPDATE sc_cells SET zjsmsj=getdate(),zjsmwz=?\nWHERE tpbh=? AND isBinding='Y' AND runStatus='待分选'"); // 告诉监控系统入库托盘进入了设备
		values.add(new Object[] { 设备ID, 托盘号 });
		sqls.add("UPDATE wxzd_sbztxx SET sbcs3=? WHERE sbid=?");// 告诉组件当前托盘号
		values.add(new Object[] { 托盘号, 设备ID });
		// Both updates go through one preparedUpdate call, each with its own parameter array in
		// the same order as the SQL list.
		this.wmsdb.preparedUpdate(sqls, values, false);
	}

	private void 库存托盘直接出库(String user, Map 用户输入信息) {
		// The detail rows are removed from the input map, so the map no longer holds "mx" after
		// this call.
		List<Map> mx = (List<Map>) 用户输入信息.remove("mx");
		List sqls = new ArrayList();
		List paramValues = new ArrayList();
		Integer zlbh = null;
		String bz = (String) 用户输入信息.get("bz");
		String tpcrk = (String) 用户输入信息.get("tpcrk");
		String cklx = null;
		String zlx = null;
		String zl = null;
		String shdw = null;
		String khbh = null;
		// Collects instruction numbers from empty-pallet rows and, on the stock path, the numbers
		// that were sent successfully.
		List<Integer> zlbhs = new ArrayList(2);
		List tpbhs = new ArrayList(2);
		String ckdh = null;
		String ckmc = null;
		for (Map x : mx) {
			Integer jlh = (Integer) x.get("jlh");
			ckmc = (String) x.get("ckmc");
			Object kwbh = x.get("kwbh");
			Object tpbh = x.get("tpbh");
			Number sl = (Number) x.get("sl");
			// A row with jlh 0 (empty pallets) gets its own new instruction number and the
			// 9-argument call; other rows get the 13-argument call.
			if (jlh == 0) {
				zlbh = ServerUtil.nextInstNo(this.wmsdb, 1);
				if (this.logWriter.isInfoLevel()) {
					this.logWriter.info(Thread.currentThread() + "库位" + kwbh + "托盘直接出库，指令编号 " + zlbh);
				}
				sqls.add("{CALL p_托盘直接出库(?,?,?,?,?,?,?,?,?)}");
				paramValues.add(new Object[] { user, zlbh, jlh, sl, 0, ckmc, kwbh, tpcrk, bz });
				zlbhs.add(zlbh);
			} else {
			// The outbound number and header fields are taken once, on the first stock row, so
			// every stock row shares one outbound document.
			if (ckdh == null) {
				ckdh = SerialNumber.getSerialNumber("ckd");
				cklx = (String) 用户输入信息.get("cklx");
				zlx = (String) 用户输入信息.get("zlx");
				zl = (String) 用户输入信息.get("zl");
				shdw = (String) 用户输入信息.get("shdw");
				khbh = (String) 用户输入信息.get("khbh");
			}
			sqls.add("{CALL p_托盘直接出库(?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			paramValues.add(new Object[] { user, ckdh, jlh, sl, cklx, ckmc, kwbh, tpcrk, bz, zlx, zl, shdw, khbh });
			}
			// Keeps pallet numbers distinct for the final log; two rows on one pallet log it once.
			if (tpbhs.indexOf(tpbh) < 0) {
				tpbhs.add(tpbh);
			}
		}
		// All procedure calls run here after the loop, so the instructions read below exist only
		// from this point.
		this.wmsdb.preparedUpdate(sqls, paramValues, false);
//发送至主机的带数据指令
		send: if (ckdh != null) {
			// Reads the user's permission for module "10400005"; for example qx 0x81 has bit 0x80
			// set and sends, while 0x01 skips sending.
			int qx = ServerUtil.getInt(this.wmsdb.getSingleField("SELECT qx FROM zc_yhmkqx WHERE yhm=? AND mkbm=?", new Object[] { user, "10400005" }));
			// 用户没有该模块的直接下发权限时不通知监控系统
			if ((qx & 0x80) == 0){
				break send;
			}
			// The 拣选 column is 1 when the quantity is below ykcs or the outbound location has
			// flagTpzx=1; sl 3 with ykcs 10 gives 1 and "拣选出库".
			String sql = "SELECT DISTINCT z.zlbh,z.tpbh,z.kwbh\n,CASE WHEN z.sl<z.ykcs OR c.flagTpzx=1 THEN 1 ELSE 0 END 拣选\nFROM ckzl z JOIN ckxx c ON z.ckmc=c.dm WHERE z.pzbh=? ORDER BY 1";
			// 根据ckdh查找任务列表
			Vector<List> zlxxs = this.wmsdb.getVDataWithPrepareStatement(sql, ckdh);
			for (List<String> zlxx : zlxxs) {
				zlbh = ServerUtil.getInt(zlxx.get(0));
				// 发送到设备端的带数据指令
				Instruction deviceInst = new Instruction(zlbh);
				deviceInst.setCarrier(zlxx.get(1));
				deviceInst.setFrom(new StockCell(zlxx.get(2)));
				if (!ServerUtil.isNull(tpcrk)) {
					deviceInst.setProducer(tpcrk);
				}
				deviceInst.setType(zlxx.get(3).equals("1") ? "拣选出库" : "整盘出库");
				// The feedback URL is the URL of the request now being served.
				deviceInst.feedbackURL = ASService.getCachedRequest().getRequestURL().toString();
				deviceInst.setRemark((String) this.wmsdb.getSingleField("SELECT 托盘信息 a FROM TF_出入库托盘信息(?,'ckzl')", zlbh));
				// A failed send is only passed to debug, and the loop goes on to the next
				// instruction.
				ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 5, deviceInst);
				if (ofs.isSuccess()) {
					zlbhs.add(zlbh);
				} else {
					debug("物料托盘直接出库到监控系统出错 " + ofs.getReturnedValue());
				}
			}//FOR EACH
		} else if (zlbhs.size() > 0) {
			String sql = "SELECT DISTINCT z.sl,z.tpbh,z.kwbh\n,CASE WHEN z.sl<z.ykcs OR c.flagTpzx=1 THEN 1 ELSE 0 END 拣选\nFROM qtzl z JOIN ckxx c ON z.ckdm=c.dm WHERE z.zlbh=? ORDER BY 2";
			for (Integer zlh : zlbhs) {
				Map<String, String> zlxx = this.wmsdb.getSingleRow(sql, zlh);
				// 发送到设备端的带数据指令
				Instruction deviceInst = new Instruction(zlh);
				deviceInst.setCarrier(zlxx.get("tpbh"));
				deviceInst.setFrom(new StockCell(zlxx.get("kwbh")));
				if (!ServerUtil.isNull(tpcrk)) {
					deviceInst.setProducer(tpcrk);
				}
				deviceInst.setType(zlxx.get("拣选").equals("1") ? "拣选出库" : "整盘出库");
				deviceInst.feedbackURL = ASService.getCachedRequest().getRequestURL().toString();
				// Short.parseShort throws NumberFormatException if sl is not whole-number text
				// within the short range.
				short sl = Short.parseShort(zlxx.get("sl"));
				deviceInst.emptySalvers = sl;
				deviceInst.setRemark("出空盘,个数" + sl);
				ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 5, deviceInst);
				if (!ofs.isSuccess()) {
					debug("空托盘直接出库到监控系统出错 " + ofs.getReturnedValue());
				}
			}
		}
		// The log key is the outbound number when one exists, otherwise the list of empty-pallet
		// instruction numbers.
		ServerUtil.log(this.wmsdb, (ckdh != null) ? "ckd" : "qtzl", "托盘出库", (ckdh != null) ? ckdh : zlbhs.toString(),
				tpbhs.toString());
	}

	/**
	 * Returns an HTML-style text, or null when the pallet is found nowhere; a failed remote query
	 * throws RuntimeException with the returned message.
	 */
	private String 获取托盘位置信息(String 托盘号) {
		String x = null;
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 32, 托盘号);
		if (ofs.isSuccess()) {
			x = (String) ofs.getReturnedValue();
			// A non-null remote answer names the device holding the pallet, and the database
			// lookups below are then skipped.
			if (x != null) {
				x = "在设备 " + x + " 上";
			}
			if (x == null) {
				String sql = "SELECT kwbh,托盘个数,sfsd,suolx,锁定人,锁定备注 FROM kwjbxx WHERE tpbh=? AND zsl>0";
				Map<String, String> xx = this.wmsdb.getSingleRow(sql, 托盘号);
				if (xx != null) {
					int sfsd = ServerUtil.getInt(xx.get("sfsd"));
					int tpgs = ServerUtil.getInt(xx.get("托盘个数"));
					x = "存放库位：" + xx.get("kwbh");
					// 托盘个数 0 means the location record has no physical pallet even though stock is
					// recorded.
					if (tpgs == 0)
						x = x + "（可能实际不在库位上）";
					x = x + "<BR/>";
					// A positive sfsd is the locking instruction number (suolx "1" means inbound,
					// anything else outbound), -1 is a manual lock with person and note, below -1
					// is a device-fault lock, and 0 adds nothing.
					if (sfsd > 0) {
						x = x + ("1".equals(xx.get("suolx")) ? "入" : "出") + "库指令：" + sfsd;
					} else if (sfsd < -1) {
						x = x + "设备故障锁";
					}
					if (sfsd == -1) {
						x = x + "锁定人：" + xx.get("锁定人");
						x = x + "<BR/>";
						x = x + "备注：" + xx.get("锁定备注");
					}
				} else {
					sql = "SELECT a.rkwz,a.rksl,b.mc FROM v_zyzl a,usun_dm_mc_dzb b WHERE a.tph=? AND b.sbm='zl' AND a.zlzt=b.dm";
					xx = this.wmsdb.getSingleRow(sql, 托盘号);
					if (xx != null) {
						x = "待入库物资：" + xx.get("rkwz");
						x = x + "<BR/>";
						x = x + "<br>待入库数量：" + xx.get("rksl");
						x = x + "<BR/>";
						x = x + "<br>物资质量状态：" + xx.get("mc");
					}
				}
			}
		} else {
			throw new RuntimeException((String) ofs.getReturnedValue());
		}
		return x;
	}

	/**
	 * emptySalvers 5 sets 托盘个数 and zsl to 5 on the target; 0 counts as one stock pallet and leaves
	 * zsl unchanged.
	 */
	private void 监控系统反馈堆垛机放货完成状态(Instruction 指令) {
		int 空盘数 = 指令.emptySalvers;
		int 托盘数 = 空盘数;
		if (托盘数 == 0) {
			托盘数 = 1;
		}
		StockCell x;
		if ((x = 指令.getFrom()) != null) {
			// Only locations with xnkw 0 or 3 are updated, here and in both target updates.
			String sql = " UPDATE kwjbxx SET 托盘个数=0,最近托盘取走时间=getdate(),最近取托盘指令号=? WHERE kwbh=? AND xnkw IN(0,3)";
			this.wmsdb.preparedUpdate(sql, new Object[] { Integer.valueOf(指令.getNo()), x.getKwbh() }, false);
		}
		if ((x = 指令.getTo()) != null) {
			// With FULL_IN status the target only goes from 0 to 1 pallet; the other fields are
			// left as they are.
			if (Instruction.FULL_IN.equals(指令.getStatus())) {
				this.wmsdb.preparedUpdate(
						" UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh=? AND 托盘个数=0 AND xnkw IN(0,3)",
						new Object[] { x.getKwbh() }, false);
			} else {
				this.wmsdb.preparedUpdate(
						" UPDATE kwjbxx SET 托盘个数=?,最近托盘放入时间=getdate(),最近放托盘指令号=?,tpbh=ISNULL(?,tpbh),sfwzzl=CASE WHEN ?>0 THEN 'T' ELSE sfwzzl END,zsl=CASE WHEN ?>0 THEN ? ELSE zsl END\nWHERE kwbh=? AND xnkw IN(0,3)",
						new Object[] { 托盘数, Integer.valueOf(指令.getNo()), 指令.getCarrier(),
								Integer.valueOf(空盘数), Integer.valueOf(空盘数), Integer.valueOf(空盘数),
								x.getKwbh() }, false);
			}
		}
	}

	/**
	 * Returns true when the remainder MAX(ykcs)-SUM(sl) is null or positive, so the pallet still
	 * holds stock; ykcs 10 with sl totalling 4 gives 6 and true. A remainder of 0 gives false, and
	 * a negative one throws.
	 */
	private boolean 监控系统上报托盘确认回库(Integer zlbh) {
		this.wmsdb.callProcedure("p_出库确认", new Object[] { zlbh, null });
		String sql = "SELECT MAX(ykcs)-SUM(sl) cy FROM ckzl WHERE zlbh=?";
		String cy = (String) this.wmsdb.getSingleField(sql, zlbh);
		if (ServerUtil.isNull(cy))
			return true;
		double dblCy = ServerUtil.doubleValue(cy);
		if (dblCy < 0.0D)
			throw new RuntimeException(
					"非法操作，指令 " + zlbh + " 操作库位的剩余库存数量 " + dblCy + " 小于0");
		if (dblCy > 0.0D) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for a "拣选回库" request or when the lookup returns DB.EMPTY; otherwise the
	 * transfer instruction.
	 */
	private Instruction 生成整托盘转库指令(Instruction 请求指令, String 转出库位, String 转入库位, String 操作人) {
		Instruction inst = null;
		if ((请求指令 != null) && ("拣选回库".equals(请求指令.getType()))) {
			return inst;
		}
		// Without a request the number is 0, so sfsd IN(0,?) accepts only an unlocked source.
		Integer 指令编号 = Integer.valueOf((请求指令 != null) ? 请求指令.getNo() : 0);
		// Needs a source holding stock, a target that is unlocked, empty and without pallets, and
		// no unfinished instruction on either location.
		String 检查语句 = "SELECT tpbh FROM kwjbxx c WHERE c.kwbh=? AND c.sfsd IN(0,?) AND c.zsl>0\nAND EXISTS(SELECT 2 FROM kwjbxx r WHERE r.kwbh=? AND r.sfsd IN(0) AND r.zsl=0 AND r.托盘个数=0)\nAND NOT EXISTS(SELECT 2 FROM v_未完成指令 WHERE kwbh IN(?,?))";
		String 托盘号 = (String) this.wmsdb.getSingleField(检查语句,
				new Object[] { 转出库位, 指令编号, 转入库位, 转出库位, 转入库位 });
		if (托盘号 != DB.EMPTY) {
			String 备注 = null;
			if (请求指令 != null) {
				备注 = 请求指令 + " 触发转库";
			}
			Object[] params = { null, 转出库位, 转入库位, 操作人, "", 备注 };
			// The procedure writes the new instruction number into params[0], which the next line
			// reads.
			this.wmsdb.callProcedure("p_生成整托盘转库指令", params, 0, 4);//逻辑在过程中
			inst = new Instruction(((Integer) params[0]).intValue());
			inst.setType("转库");
			inst.setCarrier(托盘号);
			inst.setFrom(new StockCell(转出库位));
			inst.setTo(new StockCell(转入库位));
			if (请求指令 != null) {
				inst.feedbackURL = 请求指令.feedbackURL;
			}
			inst.setFootprint(new String[] { "zt", "cpZkzl" });
		}
		return inst;
	}

}
