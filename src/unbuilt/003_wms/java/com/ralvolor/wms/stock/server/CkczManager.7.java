/*
 * Chooses storage locations (kwbh rows of kwjbxx) for incoming pallets and writes batches of
 * instruction rows into qtzl, all through the shared static wmsdb connection. getRkkw and
 * getEmpuyPalletRkkw first reuse a location already recorded for the pallet in v_zyzl; otherwise
 * they pick a branch from the pallet code's first two characters and probe hdh values in turn,
 * trying nckw-null locations before wckw-null ones. Each probe's hdh comes from the static
 * counters hdh, dhdh or cphdh, which the checkHdh overloads wrap back into range before use.
 * Because the counters keep their values between calls, probing resumes after the last value
 * tried, and both allocators are static synchronized so their counter updates do not interleave.
 * maintainQtzl reserves a block of consecutive instruction numbers up front and hands them back if
 * any insert step fails.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CkczManager implements OperationInterface, MaintainType, SysConstant {
	private static DB wmsdb;

	private static LogWriter logWriter;

	public static int hdh = 1;
	public static int dhdh = 5;
	public static int cphdh = 1;
	
	private Integer maintainQtzl(int type, List qtzls) {	// 维护起托指令
		Integer zlbh = null;	// InstructionNo

		switch (type) {
		case 1:	// 增加
			String insertStmt = DB.prepareInsertStmt("qtzl",
					new String[] {"zlbh",	// 指令编号
					"lx",					// 类型
					"tplx",					// 托盘类型
					"ckdm", 				// 仓库代码
					"kwbh",					// 库位编号
					"tpbh",					// 托盘条码
					"sl",					// 数量
					"ykcs",
					"czr" });				// 操作人

			int n = qtzls.size();
			List sqls = new ArrayList(n);
			List values = new ArrayList(n);

			try {
				// The list is walked from its last element to its first, so the last Qtzl gets the
				// lowest number of the block and the first Qtzl gets the highest, which is the
				// value returned.
				for (int i = n - 1; i >= 0; i--) {
					Qtzl qtzl = (Qtzl) qtzls.get(i);
					String tpbh = qtzl.tpbh;

					if(!ServerUtil.isNull(tpbh)) {	// 托盘号非空时检查是否已有未完成指令
						Object zlbh2 =
							wmsdb.getSingleField("SELECT zlbh FROM v_未完成指令 WHERE tpbh=?", tpbh);
						// getSingleField returns the DB.EMPTY sentinel when no row matches, so any
						// other value is an open instruction for this pallet and the whole batch
						// is refused before anything is written.
						if (zlbh2 != DB.EMPTY) 		// 托盘已有未完成指令
							throw new RuntimeException(String.format("托盘 %s 已有任务 %s", tpbh, zlbh2));
					}

					if(qtzl.lx.equals("1")) {
						//预留
					}

					if (zlbh == null) {
						// Runs once, on the first row. It reserves n numbers and starts one below
						// the block, so each row's increment lands inside it. Example: n=3 and
						// nextInstNo returns 105 gives base 102, rows numbered 103, 104 and 105,
						// and 105 is returned.
						zlbh = ServerUtil.nextInstNo(wmsdb, n).intValue() - n;	// zl的最新指令流水，自增数n
						if (logWriter.isInfoLevel())
							logWriter.info(Thread.currentThread() + "生成空托盘出入库指令，指令编号 "
								+ zlbh);
					}

					String rkkw = null;
					if(qtzl.lx.equals("1")) {
						// For lx "1" the location is written when tpbh is null or kwbh is
						// non-empty; a pallet code with an empty kwbh leaves the column null.
						// Every other lx writes kwbh as given.
						if ((qtzl.tpbh==null)||(qtzl.kwbh.length()!=0))
							rkkw = qtzl.kwbh;
					} else
						rkkw = qtzl.kwbh;

					zlbh = new Integer(zlbh.intValue() + 1);	// 自增
					Object[] fieldsValue = new Object[] { zlbh,	// 指令编号
							qtzl.lx,							// 类型
							qtzl.tplx,							// 托盘类型
							qtzl.ckdm, 							// 仓库代码
							rkkw,								// 库位编号
							qtzl.tpbh,							// 托盘条码
							qtzl.sl,							// 数量
							qtzl.ykcs,
							qtzl.czr};							// 操作人

					values.add(fieldsValue);
					sqls.add(insertStmt);
					System.out.println(fieldsValue);
					System.out.println(insertStmt);
				}

				// All inserts go in a single preparedUpdate call after every row has been checked.
				// An empty list skips the loop and returns null, since no numbers were reserved.
				wmsdb.preparedUpdate(sqls, values, false);
				return zlbh;
			} catch (RuntimeException e) {
				// The current zlbh is passed, so the rollback receives the last number handed out,
				// together with the block size n.
				if (zlbh != null)
					ServerUtil.rollbackInstNo(wmsdb, n, zlbh);

				throw e;
			}

		// Only type 1 is handled; any other type writes nothing and returns null.
		default:
			return null;
		}
	}

	void debug(String msg) {
		System.out.println(msg);
	}

	private void deleteKcxx(Object jlh) {
		// The appended " AND sl=0" limits the delete to the matching jlh row whose quantity is
		// zero; a row with stock left is untouched.
		wmsdb.preparedUpdate(
				DB.prepareDeleteStmt("cpkcxx", "jlh") + " AND sl=0", jlh, true);
	}

	/**
	 * 重置后续分配堆垛机编号
	 * 
	 * @param cplx
	 *            产品类型
	 */
	private static void checkHdh(String cplx) {
		// Keeps cphdh within 1..4 for cplx "1" and dhdh within 5..6 for anything else. Only 0 or
		// values above the upper bound are reset; for example cphdh=5 becomes 1, while dhdh=6
		// stays 6.
		if ("1".equals(cplx)) {
			if (cphdh == 0) {
				cphdh = 1;
			} else if (cphdh > 4) {
				cphdh = 1;
			}
		} else {
			if (dhdh == 0) {
				dhdh = 5;
			} else if (dhdh > 6) {
				dhdh = 5;
			}
		}
	}

	private static void checkHdh() {
		// Wraps the shared hdh counter into 1..6: 0 or 7 and above become 1.
		if (hdh == 0) {
			hdh = 1;
		} else if (hdh > 6) {
			hdh = 1;
		}
	}

	/**
	 * 查询可入空库位
	 */
	static String sql1 = " select TOP 1 a.kwbh from kwjbxx a where a.hdh=? and "
			+ " a.zsl=0 and  a.tpbh is null  and a.sfsd=0"
			+ " and  a.HDH IN(1,2,3,4 ) AND a.ckmc='LTCK'"
			+ " and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 "
			+ "AND sbid like '%ddj%') and a.lie >1 and a.nckw is null "
			+ " and a.ceng between ? and ? order by ceng ";// 轻货

	/**
	 * Same filters as sql1 (nckw null, hdh 1..4, ceng between the two parameters) but takes the
	 * highest ceng first instead of the lowest.
	 */
	static String sql2 = " select TOP 1 a.kwbh from kwjbxx a where a.hdh=?"
			+ " and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0"
			+ " and  a.HDH IN(1,2,3,4 ) AND a.ckmc='LTCK'"
			+ " and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 "
			+ "AND sbid like '%ddj%') and a.lie >1 and a.nckw is null "
			+ " and a.ceng between ? and ? order by ceng desc";// 重货

	/**
	 * Unlike sql1 and sql2 this requires wckw to be null and skips any kwbh that is the wckw of a
	 * row with sfsd not 0. sql3 orders ceng ascending and sql4 descending.
	 */
	static String sql3 = " select TOP 1 a.kwbh from kwjbxx a where a.hdh=? "
			+ "and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0"
			+ " and  a.HDH IN(1,2,3,4 ) AND a.ckmc='LTCK'"
			+ " and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 "
			+ "AND sbid like '%ddj%') and a.lie >1 and a.wckw is null "
			+ "and a.kwbh not in (select wckw from kwjbxx m where m.sfsd !=0 and wckw is not NULL)"
			+ " and a.ceng between ? and ? order by ceng ";// 轻货

	static String sql4 = " select TOP 1 a.kwbh from kwjbxx a where a.hdh=? "
			+ "and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0"
			+ " and  a.HDH IN(1,2,3,4 ) AND a.ckmc='LTCK'"
			+ " and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 "
			+ "AND sbid like '%ddj%') and a.lie >1 and a.wckw is null "
			+ "and a.kwbh not in (select wckw from kwjbxx m where m.sfsd !=0 and wckw is not NULL)"
			+ " and a.ceng between ? and ? order by ceng desc";// 重货

	/**
	 * Parameters are tpbh, then minceng and maxceng in sql1..sql4 order. height and device are not
	 * read here. A pallet code whose prefix is neither "0B" nor "0A" returns an empty string.
	 */
	public static synchronized String getRkkw(String tpbh, Integer height, String device) {

		String rkkw = "";
		Map<String, String> rkkwxx = null;
		Map<String, String> kwxx = null;

		rkkwxx = wmsdb.getSingleRow(
				"SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck FROM v_zyzl where tph = ? ",
				new Object[] { tpbh });
		// Without a v_zyzl row there is no rkwz to look up in cpxx, so the call fails instead of
		// guessing.
		if (rkkwxx == null || rkkwxx.isEmpty()) {
			System.out.println(tpbh + ":未查询到指令");
			throw new RuntimeException(tpbh + ":未查询到指令");
		}
		// An instruction row was found; without one the method throws above.
		String cpbh = rkkwxx.get("rkwz");
		Map<String, String> cpceng = wmsdb.getSingleRow(
				"SELECT maxceng,minceng,wzlb FROM cpxx where cpbh = ? ",
				new Object[] { cpbh });
		String maxceng = cpceng.get("maxceng");
		String minceng = cpceng.get("minceng");
		// A missing maxceng falls back to the highest ceng in kwjbxx and a missing minceng to "0",
		// so the ceng BETWEEN filter then spans the whole layer range.
		if (maxceng == null || maxceng.length() == 0) {
			maxceng = (String) wmsdb.getSingleField(
					"select max(ceng) from kwjbxx ", null);
		}
		if (minceng == null || minceng.length() == 0) {
			minceng = "0";
		}
		String wzlb = cpceng.get("wzlb");
		String cplx = "";
		// wzlb values starting with "30" select the ascending-ceng queries (sql1, sql3); any other
		// value selects the descending ones (sql2, sql4).
		if (wzlb.startsWith("30")) {
			cplx = "1";
		} else {
			cplx = "2";
		}
		// A location already stored on the instruction wins and no counter is touched.
		if (rkkwxx.get("kw").length() > 0) {
			rkkw = rkkwxx.get("kw");
		} else {
			String startTpbh = "";
			if (tpbh.length() > 0) {
				startTpbh = tpbh.trim().substring(0, 2).toUpperCase();
			}
			if ("0B".equals(startTpbh)) {
				if (rkkwxx.get("kw").length() == 0) {
					System.out.println("开始搜索外侧库位");
					// Each attempt wraps cphdh, uses it, then increments it. Example: cphdh=4
					// tries hdh 4, becomes 5, is reset to 1 and tries hdh 1. Two attempts per
					// stage means one call probes two of the four values.
					for (int i = 0; i < 2; i++) {
						checkHdh("1");
						hdh = cphdh;
						if ("1".equals(cplx)) {
							kwxx = wmsdb.getSingleRow(sql1, new Object[] { hdh,
									minceng, maxceng });// 轻货
						} else {
							kwxx = wmsdb.getSingleRow(sql2, new Object[] { hdh,
									minceng, maxceng });// 重货
						}
						cphdh++;
						if (kwxx != null && kwxx.get("kwbh") != null) {
							break;
						}
					}
				}
				if (kwxx == null || kwxx.get("kwbh") == null) {
					System.out.println("开始搜索内侧库位");
					for (int i = 0; i < 2; i++) {
						checkHdh("1");
						hdh = cphdh;
						if ("1".equals(cplx)) {
							kwxx = wmsdb.getSingleRow(sql3, new Object[] { hdh,
									minceng, maxceng });// 轻货
						} else {
							kwxx = wmsdb.getSingleRow(sql4, new Object[] { hdh,
									minceng, maxceng });// 重货
						}
						cphdh++;
						if (kwxx != null && kwxx.get("kwbh") != null) {
							break;
						}
					}
					// With cplx other than "1" this wraps dhdh, not cphdh, which this branch has
					// just advanced.
					checkHdh(cplx);
					if (kwxx == null || kwxx.get("kwbh") == null) {
						throw new RuntimeException("未分配存放托盘 " + tpbh
								+ " 的可入空库位");
					}
				}
				rkkw = kwxx.get("kwbh");
			}
			if ("0A".equals(startTpbh)) {
				if (rkkwxx.get("kw") != null) {
					for (int i = 0; i < 2; i++) {
						System.out.println("开始搜索外侧库位");
						// Any argument other than "1" selects the dhdh counter, so these attempts
						// alternate between hdh 5 and 6.
						checkHdh("3");
						hdh = dhdh;
						kwxx = wmsdb.getSingleRow(
								" select TOP 1 a.kwbh from kwjbxx a  where a.hdh=? and "
										+ " a.zsl=0 and  a.tpbh is null  and a.sfsd=0"
										+ " and  a.HDH IN(5,6 ) AND a.ckmc='LTCK'"
										+ " and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX "
										+ "WHERE SBZT =0 AND sbid like '%ddj%') "
										+ " and a.lie >1 and a.nckw is null\t "
										+ "and a.ceng between ? and ?  ORDER  BY A.CENG  ",
								new Object[] { hdh, minceng, maxceng });
						dhdh++;
						if (kwxx != null && kwxx.get("kwbh") != null) {
							break;
						}
					}
				}
				// This fallback drops the nckw and ceng filters and binds only hdh, so it accepts
				// any empty location in the matching hdh with lie above 1.
				if (kwxx == null || kwxx.get("kwbh") == null) {
					System.out.println("开始搜索内侧库位");
					for (int i = 0; i < 2; i++) {
						checkHdh("3");
						hdh = dhdh;
						kwxx = wmsdb.getSingleRow(
								" select TOP 1 a.kwbh from kwjbxx a  where a.hdh=? and "
										+ " a.zsl=0 and  a.tpbh is null  and a.sfsd=0"
										+ " and  a.HDH IN(5,6 ) AND a.ckmc='LTCK'"
										+ " and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX "
										+ "WHERE SBZT =0 AND sbid like '%ddj%') "
										+ " and a.lie >1  ORDER  BY A.CENG ",
								new Object[] { hdh });
						dhdh++;
						if (kwxx != null && kwxx.get("kwbh") != null) {
							break;
						}
					}
					if (kwxx == null || kwxx.get("kwbh") == null) {
						throw new RuntimeException("未分配存放托盘 " + tpbh
								+ " 的可入空库位");
					}
				}
				checkHdh("3");
				rkkw = kwxx.get("kwbh");
			}
		}
		System.out.println("分配rkkw:"+rkkw);
		return rkkw;
	}

	/**
	 * 查询可用库位，
	 * 
	 * @param tpbh
	 *            托盘编号
	 * @return 库位编号
	 */
	public static synchronized String getEmpuyPalletRkkw(String tpbh, Integer height,
			String device) {
		// Two-stage search of empty locations: hdh rotates 1..6 in six attempts, though the query
		// keeps only HDH 2, 3 and 4, so the other three attempts cannot match. The join through b
		// also rejects a location named as the nckw or wckw of an occupied, flagged row (ISNULL
		// falls back to 'L0-1-1').
		logWriter.debug("getEmpuyPalletRkkw:托盘号:" + tpbh + ",设备号:"
				+ device);

		String rkkw = "";
		Vector records = wmsdb
				.getVDataWithPrepareStatement(
						"SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck FROM v_zyzl where tph = ? ",
						tpbh);

		if (records.size() != 0) {
			// 已有指令时直接使用指令中的库位

			Vector<String> firstRow = (Vector) records.get(0);
			// Column 1 of the first row is kw, the second field in the SELECT list.
			rkkw = firstRow.get(1);

		}
		if (records.size() == 0 || rkkw.length() == 0) {
			String startTpbh = "";
			if (tpbh.length() > 0) {
				startTpbh = tpbh.trim().substring(0, 2).toUpperCase();
			}
			// For an empty tpbh the prefix stays empty, so no branch below matches and an empty
			// string is returned.
			if ("0B".equals(startTpbh) || "TP".equals(startTpbh)) {

				if (rkkw.length() == 0) { // 如果安排外侧空库位
					logWriter
							.debug("getEmpuyPalletRkkw:" + tpbh + "开始外侧货位查找库位");
					for (int i = 0; i < 6; i++) {
						checkHdh();
						rkkw = (String) wmsdb
								.getSingleField(
										"  select  top 1 a.kwbh from kwjbxx a left join kwjbxx b  on "
												+ "a.hdh=? and"
												+ "  a.zsl=0 and  a.tpbh is null  and a.sfsd=0"
												+ " and  a.HDH IN(2,3,4 ) AND a.ckmc='LTCK'"
												+ " and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX "
												+ "WHERE SBZT =0 AND sbid like '%ddj%') "
												+ " and a.nckw is null "
												+ " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0) "
												+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH "
												+ " from kwjbxx where zsl<>0 and sfsd <> 0 and pai not in ('L20','L21')) where a.kwbh = b.kwbh \t",
										new Object[] { hdh });
						hdh++;
						if (rkkw.length() > 0) {
							break;
						}
					}
				}
				if (rkkw.length() == 0) { // 如果外侧无空库位
					logWriter
							.debug("getEmpuyPalletRkkw:" + tpbh + "开始内侧货位查找库位");
					for (int i = 0; i < 6; i++) {
						checkHdh();
						rkkw = (String) wmsdb
								.getSingleField(
										"  select  top 1 a.kwbh from kwjbxx a left join kwjbxx b  on "
												+ "a.hdh=?"
												+ "and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0"
												+ " and  a.HDH IN( 2,3,4 ) AND a.ckmc='LTCK'"
												+ " and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX "
												+ "WHERE SBZT =0 AND sbid like '%ddj%') "
												+ " and a.wckw is null "
												+ " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0) "
												+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH "
												+ " from kwjbxx where zsl<>0 and sfsd <> 0 and pai not in ('L20','L21')) where a.kwbh = b.kwbh \t",
										new Object[] { hdh });
						hdh++;
						if (rkkw.length() > 0) {
							break;
						}
					}
					if (rkkw.length() == 0) {
						logWriter.debug("getEmpuyPalletRkkw:未分配存放托盘 "
								+ tpbh + " 的可入空库位");
						throw new RuntimeException("未分配存放托盘 " + tpbh
								+ " 的可入空库位");
					}
				}
			}
			if ("0A".equals(startTpbh)
					&& ("4406".equals(device) || "4205".equals(device))) {
				// 设备4406或4205申请库位
				if (rkkw.length() == 0) { // 如果安排外侧空库位
					logWriter.debug("getEmpuyPalletRkkw:" + tpbh + ",设备号:"
							+ device + "开始查找库位");
					// checkHdh("2") wraps dhdh into 5..6, so the six attempts alternate 5, 6, 5,
					// 6… This search has only the nckw-null stage and throws if it finds nothing.
					for (int i = 0; i < 6; i++) {
						checkHdh("2");
						rkkw = (String) wmsdb
								.getSingleField(
										"  select  top 1 a.kwbh from kwjbxx a left join kwjbxx b  on "
												+ "a.hdh= ?"
												+ " and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0"
												+ " and  a.ckmc='LTCK'"
												+ " and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX "
												+ "WHERE SBZT =0 AND sbid like '%ddj%') "
												+ " and a.lie >1 and a.nckw is null "
												+ " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0) "
												+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH "
												+ " from kwjbxx where zsl<>0 and sfsd <> 0 and pai not in ('L20','L21')) where a.kwbh = b.kwbh "
												+ "ORDER  BY A.CENG \t",
										dhdh);
						dhdh++;
						if (rkkw.length() > 0) {
							break;
						}
					}
				}
				if (rkkw.length() == 0) {
					throw new RuntimeException("未分配存放托盘 " + tpbh
							+ " 的可入空库位");
				}
			}
			if ("0A".equals(startTpbh) && "1018".equals(device)) {
				// 从1018申请库位
				logWriter.debug("getEmpuyPalletRkkw:" + tpbh + ",设备号:"
						+ device + "开始查找外侧库位");
				if (rkkw.length() == 0) { // 如果安排外侧空库位
					for (int i = 0; i < 6; i++) {
						// The shared hdh counter is used here too, but the query also requires hdh
						// in (5,6), so of the six values tried only 5 and 6 can return a location.
						checkHdh();
						rkkw = (String) wmsdb
								.getSingleField(
										"  select  top 1 a.kwbh from kwjbxx a left join kwjbxx b  on "
												+ "a.hdh in (5,6) and a.hdh=?"
												+ " and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0"
												+ " and  a.ckmc='LTCK'"
												+ " and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX "
												+ "WHERE SBZT =0 AND sbid like '%ddj%') "
												+ " and a.nckw is null "
												+ " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0) "
												+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH "
												+ " from kwjbxx where zsl<>0 and sfsd <> 0 and pai not in ('L20','L21')) where a.kwbh = b.kwbh "
												+ "ORDER  BY A.CENG\t",
										new Object[] { hdh });
						hdh++;
						if (rkkw.length() > 0) {
							break;
						}
					}
				}
				if (rkkw.length() == 0) { // 如果无外侧空库位
					logWriter.debug("getEmpuyPalletRkkw:" + tpbh + ",设备号:"
							+ device + "开始查找内侧库位");
					for (int i = 0; i < 6; i++) {
						checkHdh();
						rkkw = (String) wmsdb
								.getSingleField(
										"  select  top 1 a.kwbh from kwjbxx a left join kwjbxx b  on "
												+ "a.hdh in (5,6) and a.hdh=?"
												+ " and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0"
												+ " and  a.ckmc='LTCK'"
												+ " and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX "
												+ "WHERE SBZT =0 AND sbid like '%ddj%') "
												+ " and a.wckw is null  and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0) "
												+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH "
												+ " from kwjbxx where zsl<>0 and sfsd <> 0 and pai not in ('L20','L21')) where a.kwbh = b.kwbh "
												+ "ORDER  BY A.CENG\t",
										new Object[] { hdh });
						hdh++;
						if (rkkw.length() > 0) {
							break;
						}
					}
				}
				if (rkkw.length() == 0) {
					throw new RuntimeException("未分配存放托盘 " + tpbh
							+ " 的可入空库位");
				}
			}
		}
		// Combinations not covered above, such as prefix "0A" with another device, return the
		// existing kw or an empty string.
		return rkkw;
	}

	/**
	 * Like the getRkkw lookup, but sorted by zlh descending so the newest instruction for the
	 * pallet comes first.
	 */
	String sql获取指定托盘号的组盘记录 = "SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck\n"
			+ "FROM v_zyzl WHERE tph=? ORDER BY zlh DESC";

	String sql获取回库托盘信息 = "SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck\n"
			+ "FROM v_库位托盘回库信息 WHERE tph=?";

	
	final int begin = 4;

	private transient String lastPalletNo;

	
	String 入库库位查询语句 = "SELECT kwbh,zsl "
			+ "FROM kwjbxx "
			+ " where sfsd=0 and zsl=0  and  pai=?  order  by  ceng,lie asc ";
	String 是否为浅货位查询语句 = " select  kwbh,zsl   from kwjbxx  where    wckw  is  not null "
			+ "and    sfsd=0 and zsl=0  and   wckw=?  order  by  ceng,lie asc";
	String[] ddjs = { "1", "2", "3", "4", "5", "6" };
	int ddjsx = 0;// 指定堆垛机数组下标
	String cs = "tiaojian";

	/**
	 * The IN list is concatenated when the field is initialised, using cs as set just above (the
	 * text tiaojian). Changing cs later does not alter this string.
	 */
	final String 提取可入库位的查询语句 = "SELECT TOP 1 kwbh,zsl FROM kwjbxx r\n"
			+ " LEFT JOIN (select hdh, kws  from TF_待入库产品各巷道库位分配数(?) ) b ON r.hdh=b.hdh\n"
			+ "WHERE zsl=0 AND sfsd=0 AND xnkw=0   and r.hdh in (" + cs + ")";

	
	
	/**
	 * Returns null for every argument, so callers must handle a null Instruction.
	 */
	Instruction WCS请求确认任务(String 托盘所在设备ID, String 托盘号, Integer 货物高度类型, Integer 货物重量,
			String 不安排指定这些巷道的库位, int WCS上报托盘类型) {

		return null;
	}
	
}
