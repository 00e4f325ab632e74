/*
 * Handles outbound and transfer work for pallets, using the shared static wmsdb connection and a
 * monitoring system reached through RemoteAccesser request codes. A direct pallet outbound first
 * runs one stored-procedure call per detail row as a single batch, then reads back the created
 * tasks and sends each one as an Instruction. Other methods lock locations, record a pallet's
 * arrival at a device and describe where a pallet is. They also update location pallet counts when
 * the stacker reports a put-down, confirm a pallet's return after picking, and build whole-pallet
 * transfer instructions with candidate shallow target locations.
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

/**
 * 出库处置类
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CkczManager2 implements OperationInterface, MaintainType, SysConstant {
	private static DB wmsdb;
	private static LogWriter logWriter;

	// Only a location whose zdcksd is still '0' gets locked and time-stamped, but the log entry is
	// written either way.
	private void lockInventory(String tpbh, String kwbh) {
		String sql = "UPDATE kwjbxx SET zdcksd='1',sdsj=getdate() WHERE kwbh=? AND zdcksd='0'";
		wmsdb.preparedUpdate(sql, kwbh, false);
		ServerUtil.log(wmsdb, "kwjbxx", "库位出库锁定", kwbh, tpbh);
	}
	
	// Both updates run as one batch. The first stamps the scan time and device on bound cells
	// waiting for sorting, and the second records the pallet on that device's status row.
	private void 监控系统通知托盘抵达指定设备(String 设备ID, String 托盘号) {
		List sqls = new ArrayList(2);
		List values = new ArrayList(2);
		sqls.add(" UPDATE sc_cells SET zjsmsj=getdate(),zjsmwz=?\nWHERE tpbh=? AND isBinding='Y' AND runStatus='待分选'");
		values.add(new Object[] { 设备ID, 托盘号 });
		sqls.add("UPDATE wxzd_sbztxx SET sbcs3=? WHERE sbid=?");
		values.add(new Object[] { 托盘号, 设备ID });
		wmsdb.preparedUpdate(sqls, values, false);

	}

	// The "mx" list is removed from the input map. A detail row with jlh 0 is an empty-pallet
	// outbound and takes its own new instruction number for the 9-argument procedure. Every other
	// row shares one ckdh, created on the first such row, with the 13-argument call.
	private void 库存托盘直接出库(String user, Map 用户输入信息) {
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
		List<Integer> zlbhs = new ArrayList<Integer>(2);
		List tpbhs = new ArrayList(2);
		String ckdh = null;
		String ckmc = null;

		for (Map x : mx) {
			Integer jlh = (Integer) x.get("jlh");
			ckmc = (String) x.get("ckmc");
			Object kwbh = x.get("kwbh");
			Object tpbh = x.get("tpbh");
			Number sl = (Number) x.get("sl");
			if (jlh.intValue() == 0) {
				zlbh = ServerUtil.nextInstNo(wmsdb, 1);
				if (logWriter.isInfoLevel()) {
					logWriter.info(Thread.currentThread() + "库位" + kwbh + "托盘直接出库，指令编号 " + zlbh);
				}
				sqls.add("{CALL p_托盘直接出库(?,?,?,?,?,?,?,?,?)}");
				paramValues.add(new Object[] { user, zlbh, jlh, sl, Integer.valueOf(0), ckmc, kwbh, tpcrk, bz });
				zlbhs.add(zlbh);
			} else {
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
			// Pallet numbers are collected once each, only for the log text.
			if (tpbhs.indexOf(tpbh) < 0) {
				tpbhs.add(tpbh);
			}
		}
		// All procedure calls run in one batch before any instruction is sent to the monitoring
		// system.
		wmsdb.preparedUpdate(sqls, paramValues, false);
		// When any normal row exists, this branch runs and the empty-pallet branch below is
		// skipped, even if jlh-0 rows were also processed.
		if (ckdh != null) {// 正常物料调用监控系统托盘出库
			int qx = ServerUtil
					.getInt(wmsdb.getSingleField("SELECT qx FROM zc_yhmkqx WHERE yhm=? AND mkbm=?", new Object[] {
							user, "10400005" }));
			// Permission bit 0x80 on module 10400005 decides whether tasks are sent. For example,
			// qx 0x7F only writes the log and returns, while qx 0x80 sends every task.
			if ((qx & 0x80) == 0) {// 无此权限位时不通知监控系统
				ServerUtil.log(wmsdb, "ckd", "托盘出库", ckdh, tpbhs.toString());
				return;
			}
			// The fourth column marks a pick: a task with sl 3 and ykcs 10, or a warehouse with
			// flagTpzx 1, gives 1 and so type "拣选出库". Otherwise the type is "整盘出库".
			String sql = "SELECT DISTINCT z.zlbh,z.tpbh,z.kwbh\n,CASE WHEN z.sl<z.ykcs OR c.flagTpzx=1 THEN 1 ELSE 0 END 拣选\nFROM ckzl z JOIN ckxx c ON z.ckmc=c.dm WHERE z.pzbh=? ORDER BY 1";
			Vector<List> zlxxs = wmsdb.getVDataWithPrepareStatement(sql, ckdh);
			for (List<String> zlxx : zlxxs) {
				zlbh = ServerUtil.getInt(zlxx.get(0));
				Instruction deviceInst = new Instruction(zlbh.intValue());
				deviceInst.setCarrier(zlxx.get(1));
				deviceInst.setFrom(new StockCell(zlxx.get(2)));
				if (!ServerUtil.isNull(tpcrk)) {
					deviceInst.setProducer(tpcrk);
				}
				deviceInst.setType(zlxx.get(3).equals("1") ? "拣选出库" : "整盘出库");
				deviceInst.feedbackURL = ASService.getCachedRequest().getRequestURL().toString();
				deviceInst.setRemark((String) wmsdb.getSingleField("SELECT 托盘信息 a FROM TF_出入库托盘信息(?,'ckzl')", zlbh));

				ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 5, deviceInst);
				if (ofs.isSuccess()) {
					zlbhs.add(zlbh);
				} else {
					debug("物料托盘直接出库到监控系统出错 " + ofs.getReturnedValue());
				}
			}
		} else if (zlbhs.size() > 0) {// 空托盘出库调用监控系统托盘出库
			// Empty-pallet tasks are read from qtzl by instruction number, and sl here is the
			// count of empty pallets to send.
			String sql = "SELECT DISTINCT z.sl,z.tpbh,z.kwbh\n,CASE WHEN z.sl<z.ykcs OR c.flagTpzx=1 THEN 1 ELSE 0 END 拣选\nFROM qtzl z JOIN ckxx c ON z.ckdm=c.dm WHERE z.zlbh=? ORDER BY 2";
			for (Integer zlh : zlbhs) {
				Map<String,String> zlxx = wmsdb.getSingleRow(sql, zlh);
				Instruction deviceInst = new Instruction(zlh.intValue());
				deviceInst.setCarrier(zlxx.get("tpbh"));
				deviceInst.setFrom(new StockCell(zlxx.get("kwbh")));
				if (!ServerUtil.isNull(tpcrk)) {
					deviceInst.setProducer(tpcrk);
				}
				deviceInst.setType(zlxx.get("拣选").equals("1") ? "拣选出库" : "整盘出库");
				deviceInst.feedbackURL = ASService.getCachedRequest().getRequestURL().toString();
				// parseShort throws for a non-integer sl or a value above 32767.
				short sl = Short.parseShort(zlxx.get("sl"));
				deviceInst.emptySalvers = sl;
				deviceInst.setRemark("出空盘,个数" + sl);
				
				ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 5, deviceInst);
				// A failed send is only logged, and the loop goes on with the next instruction.
				if (!ofs.isSuccess()) {// 指令编号已在列表中
					debug("空托盘直接出库到监控系统出错 " + ofs.getReturnedValue());
				}
			}
		}
		// The log key is ckdh for normal outbound, otherwise the list of instruction numbers.
		ServerUtil.log(wmsdb, (ckdh != null) ? "ckd" : "qtzl", "托盘出库", (ckdh != null) ? ckdh : zlbhs.toString(), tpbhs.toString());
	}

	// The monitoring system is asked first (request 32), and a failed request throws with its
	// returned value as the message. A returned device ID ends the search. Without one, a stocked
	// location is looked up, then the pending-inbound view, and null comes back if neither has the
	// pallet.
	private String 获取托盘位置信息(String 托盘号) {
		String x = null;
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 32, 托盘号);
		if (!ofs.isSuccess()) {
			throw new RuntimeException((String) ofs.getReturnedValue());
		}
		x = (String) ofs.getReturnedValue();
		if (x != null) {
			x = "在设备 " + x + " 上";
		}
		if (x == null) {
			String sql = "SELECT kwbh,托盘个数,sfsd,suolx,锁定人,锁定备注 FROM kwjbxx WHERE tpbh=? AND zsl>0";
			Map<String, String> xx = wmsdb.getSingleRow(sql, 托盘号);
			if (xx != null) {
				int sfsd = ServerUtil.getInt(xx.get("sfsd"));
				int tpgs = ServerUtil.getInt(xx.get("托盘个数"));
				x = "存放库位：" + xx.get("kwbh");
				if (tpgs == 0) {
					x = x + "（可能实际不在库位上）";
				}
				x = x + "<BR/>";
				// sfsd above 0 is the locking instruction number, for example 1234 with suolx "2"
				// gives "出库指令：1234". -1 is a manual lock shown with person and remark, and below
				// -1 is a device fault lock.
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
				xx = wmsdb.getSingleRow(sql, 托盘号);
				if (xx != null) {
					x = "待入库物资：" + xx.get("rkwz");
					x = x + "<BR/>";
					x = x + "<br>待入库数量：" + xx.get("rksl");
					x = x + "<BR/>";
					x = x + "<br>物资质量状态：" + xx.get("mc");
				}
			}
		}
		return x;
	}

	// The target count is emptySalvers, or 1 when that is 0. Only locations with xnkw 0 or 3
	// change. With 3 empty pallets the target gets 托盘个数 3, sfwzzl 'T' and zsl 3. A null carrier
	// keeps the stored tpbh.
	private void 监控系统反馈堆垛机放货完成状态(Instruction 指令) {
		int 空盘数 = 指令.emptySalvers;
		int 托盘数 = 空盘数; 
		if(托盘数 == 0){// 非空盘时按一个托盘计
			托盘数 = 1;
		}
		StockCell x;
		if ((x = 指令.getFrom()) != null) {
			String sql = " UPDATE kwjbxx SET 托盘个数=0,最近托盘取走时间=getdate(),最近取托盘指令号=? WHERE kwbh=? AND xnkw IN(0,3)";
			wmsdb.preparedUpdate(sql, new Object[] { Integer.valueOf(指令.getNo()), x.getKwbh() }, false);
		}
		if ((x = 指令.getTo()) != null) {
			if (Instruction.FULL_IN.equals(指令.getStatus())) {
				wmsdb.preparedUpdate(" UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh=? AND 托盘个数=0 AND xnkw IN(0,3)",
						new Object[] { x.getKwbh() }, false);
			} else {
				wmsdb.preparedUpdate(
								" UPDATE kwjbxx SET 托盘个数=?,最近托盘放入时间=getdate(),最近放托盘指令号=?,tpbh=ISNULL(?,tpbh),sfwzzl=CASE WHEN ?>0 THEN 'T' ELSE sfwzzl END,zsl=CASE WHEN ?>0 THEN ? ELSE zsl END\n"
										+ "WHERE kwbh=? AND xnkw IN(0,3)",
								new Object[] { Integer.valueOf(托盘数), Integer.valueOf(指令.getNo()),
										指令.getCarrier(), Integer.valueOf(空盘数), Integer.valueOf(空盘数),
										Integer.valueOf(空盘数), x.getKwbh() }, false);
			}
		}
	}

	// After p_出库确认, the remainder is max ykcs minus the summed sl. A blank or positive remainder
	// returns true, exactly zero returns false and a negative one throws. For example, ykcs 10
	// with 4 taken gives 6 and true.
	private boolean 监控系统上报托盘确认回库(Integer zlbh) {
		wmsdb.callProcedure("p_出库确认", new Object[] { zlbh, null });
		String sql = "SELECT MAX(ykcs)-SUM(sl) cy FROM ckzl WHERE zlbh=?";
		String cy = (String) wmsdb.getSingleField(sql, zlbh);
		double dblCy;
		if (ServerUtil.isNull(cy) || (dblCy = ServerUtil.doubleValue(cy)) > 0d) {
			return true;
		}
		if (dblCy < 0d) {
			throw new RuntimeException("非法操作，指令 " + zlbh + " 操作库位的剩余库存数量 " + dblCy + " 小于0");
		}
		return false;
	}

	// Returns null for a "拣选回库" request or when the check finds no pallet. The source must hold
	// stock and be unlocked or locked by this instruction. The target must be unlocked, empty and
	// without pallets, and neither location may have an unfinished instruction.
	private Instruction 生成整托盘转库指令(Instruction 请求指令, String 转出库位, String 转入库位,
			String 操作人) {
		Instruction inst = null;
		if (请求指令 != null && "拣选回库".equals(请求指令.getType())) {// 不支持拣选回库实现转库
			return inst;
		}

		Integer 指令编号 = (请求指令 != null) ? 请求指令.getNo() : 0;
		String 检查语句 = "SELECT tpbh FROM kwjbxx c WHERE c.kwbh=? AND c.sfsd IN(0,?) AND c.zsl>0\n"
				+ "AND EXISTS(SELECT 2 FROM kwjbxx r WHERE r.kwbh=? AND r.sfsd IN(0) AND r.zsl=0 AND r.托盘个数=0)\n"
				+ "AND NOT EXISTS(SELECT 2 FROM v_未完成指令 WHERE kwbh IN(?,?))";
		String 托盘号 = (String) wmsdb.getSingleField(检查语句, new Object[] { 转出库位, 指令编号, 转入库位,
				转出库位, 转入库位 });
		// DB.EMPTY is compared by reference as the no-row sentinel.
		if (托盘号 != DB.EMPTY) {
			String 备注 = null;
			if (请求指令 != null) {
				备注 = 请求指令 + " 触发转库";
			}

			Object[] os = new Object[6];
			os[1] = 转出库位;
			os[2] = 转入库位;
			os[3] = 操作人;
			os[4] = "";
			os[5] = 备注;
			Object[] params = os;
			wmsdb.callProcedure("p_生成整托盘转库指令", params, 0, 4);

			// params[0] is read after the procedure call as the new instruction number.
			inst = new Instruction(((Integer) params[0]).intValue());
			inst.setType("转库");
			inst.setCarrier(托盘号);
			inst.setFrom(new StockCell(转出库位));
			inst.setTo(new StockCell(转入库位));
			inst.feedbackURL = (请求指令 != null) ? 请求指令.feedbackURL : null;// 转库指令沿用原指令的反馈地址
			inst.setFootprint(new String[] { "zt", "cpZkzl" });
		}

		return inst;
	}

	// Returns at most two empty locations in the same hdh, xnkw and ckmc as the reference, with at
	// least its kfwpzl and kfwpgd limits. Locks of -1 are also accepted when 永久 is false. The
	// inner neighbour must not be locked by an instruction, and the outer one must be unlocked and
	// empty.
	private String[] 获取转入浅货位(String 参考库位, String 排除的库位列表, boolean 永久) {
		String sql = new StringBuilder(
				"SELECT TOP 2 x.kwbh FROM kwjbxx x LEFT JOIN(SELECT kwbh,MAX(ISNULL(cpbh+'.'+lpxx, cpbh+'.'))wz,MAX(cpbh)cp FROM cpkcxx GROUP BY kwbh)a ON x.nckw=a.kwbh\r\n,"
						+ "kwjbxx r LEFT JOIN (SELECT kwbh,MAX(ISNULL(cpbh+'.'+lpxx, cpbh+'.'))wz,MAX(cpbh)cp FROM cpkcxx GROUP BY kwbh)b ON r.kwbh=b.kwbh\r\n"
						+ "WHERE x.sfsd IN(")
				.append(永久 ? "0" : "0,-1")
				.append(") AND x.托盘个数=0 AND x.zsl=0")
				.append("\r\n AND r.kwbh=? AND x.hdh=r.hdh AND x.xnkw=r.xnkw AND x.ckmc=r.ckmc AND x.kwbh NOT IN(r.kwbh,r.wckw)")
				.append("\r\n AND ISNULL(x.kfwpzl,0)>=ISNULL(r.kfwpzl,0) AND ISNULL(x.kfwpgd,0)>=ISNULL(r.kfwpgd,0)")
				.append("\r\n AND NOT EXISTS(SELECT 2 FROM kwjbxx k WHERE k.kwbh=x.nckw AND (k.sfsd>0))")
				.append("\r\n AND NOT EXISTS(SELECT 2 FROM kwjbxx w WHERE w.kwbh=x.wckw AND (w.sfsd != 0 OR w.zsl>0))").toString();

		// The exclusion list is inserted into the SQL text as written, so it must already be a SQL
		// value list.
		if (!ServerUtil.isNull(排除的库位列表)) {
			sql = sql + "\r\n AND x.kwbh NOT IN(" + 排除的库位列表 + ")";
		}
		// Ordering prefers no inner neighbour, then inner stock matching the reference's product
		// and lpxx, then the same product only, then a matching qysx, then the smallest distance.
		// For example, 2 columns and 1 level apart scores (2+1)*(1+1)=6.
		sql = sql + "\r\nORDER BY CASE WHEN x.nckw IS NULL THEN 0 ELSE 1 END";
		sql = sql + "\r\n, CASE a.wz WHEN b.wz THEN 0 ELSE (CASE a.cp WHEN b.cp THEN 1 ELSE 2 END) END";
		sql = sql + "\r\n ,CASE WHEN (x.qysx IS NULL OR x.qysx=r.qysx) THEN 0 ELSE 1 END";
		sql = sql + "\r\n ,(ABS(CAST(x.lie AS INT)-CAST(r.lie AS INT))+1)*(ABS(x.ceng-r.ceng)+1)";
		List<String> kwbh = wmsdb.getSingleVDataException(sql, 参考库位);
		// An empty result logs the SQL through debug and returns an empty array.
		if (kwbh.size() == 0) {
			debug("获取 " + 参考库位 + " 的临时转入浅货位 " + kwbh + " 语句：" + sql);
		}
		return kwbh.toArray(new String[kwbh.size()]);
	}
}
