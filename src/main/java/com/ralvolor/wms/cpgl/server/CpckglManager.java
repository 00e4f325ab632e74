/*
 * Runs the server side of outbound work: manageOperation reads a type code from args[0] and a
 * payload from args[1] and args[2], then sends it to a maintain method for orders (ckd), order
 * lines (ckdmx), outbound instructions (ckzl) or board barcodes (crkdjwltm), or to generateCkzl
 * for cell allocation. Each method checks state with single queries. Most collect their writes as
 * paired lists of SQL text and parameter arrays and run them in one preparedUpdate call at the
 * end, so a check that throws midway writes nothing. columnsOf and the FREE_STOCK query are shared
 * helpers that trim client maps to real columns and measure free stock per cell. Blocks that lock
 * on table-name literals keep operations on the same table from running concurrently.
 */
package com.ralvolor.wms.cpgl.server;

import com.ralvolor.wms.cpgl.data.Constant;
import com.usun.frame.server.PublicManager;
import com.ralvolor.wms.cpgl.data.Ckzl;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.util.SerialNumber;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Catalog 4 (outbound): orders ckd with their lines ckdmx, the outbound instructions ckzl that
 * take stock out of its cells, and the board barcodes of a line (crkdjwltm).
 */
public class CpckglManager implements OperationInterface, SysConstant {

	/**
	 * Static and set again by each constructor, so every instance and the static helpers use the
	 * handle passed most recently.
	 */
	protected static DB db;
	/**
	 * Read only by createFromErp, to fetch ERP vouchers.
	 */
	protected DB erpdb;

	public CpckglManager(DB db, DB erpdb) {
		CpckglManager.db = db;
		this.erpdb = erpdb;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object manageOperation(int opr, Object arg, Object user)
			throws Exception {

		// args is null when arg is not an array, as for cell allocation, which receives a List
		// directly.
		Object[] args = (arg != null && (arg instanceof Object[])) ? (Object[]) arg
				: null;
		// Without an Integer in args[0] the type is -1, which every maintain method rejects except
		// through its own default.
		int type = args == null || !(args[0] instanceof Integer) ? -1
				: ((Integer) args[0]).intValue();
		Object ret = null;

		switch (opr) {
		case Constant.CKD:
			// String literals are interned, so every block that names "ckd" shares one monitor in
			// this JVM. This is the only nested lock, and it takes ckd before ckdmx.
			synchronized ("ckd") {
				synchronized ("ckdmx") {
					ret = maintainCkd(type, (Map) args[1],
							args.length > 2 ? (Map) args[2] : null);
				}
			}
			break;
		case Constant.CKDMX:
			synchronized ("ckdmx") {
				// The line map is taken from args[2], not args[1].
				ret = maintainCkdmx(type, (Map) args[2]);
			}
			break;
		case Constant.CKZL:
			synchronized ("ckzl") {
				// A type 1 request whose payload is not a Ckzl is treated as a line number whose
				// barcodes are marked printed.
				if (type == 1 && !(args[1] instanceof Ckzl))
					ret = markPrinted(args[1]);
				else
					ret = maintainCkzl(type, (Ckzl) args[1],
							args.length > 2 ? (Ckzl) args[2] : null, user);
			}
			break;
		case Constant.OPR_ALLOCATE_RETRIEVE_CELLES:
			synchronized ("ckzl") {
				ret = generateCkzl((List<Ckzl>) arg, user);
			}
			break;
		// Barcode maintenance for outbound lines, under its own lock.
		case 20:
			synchronized ("crkdjwltm") {
				ret = maintainTm(type, (Map) args[1]);
			}
			break;
		default:
			throw new RuntimeException("未知操作");
		}
		return ret;
	}

	/** The keys of row that are columns of table (the panes send display columns too). */
	static Map columnsOf(String table, Map row) {
		// Column names come from INFORMATION_SCHEMA and are matched without regard to case. Keys
		// that match no column are dropped. For example, {"CKDH":"A1","mx":[..],"bz":""} gives
		// {ckdh:"A1", bz:null} when bz is a column, because empty strings become null.
		List names = db.getSingleVDataException(
				"SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME)=UPPER(?)",
				table);
		Map ret = new HashMap();
		for (Iterator it = row.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			for (Object n : names)
				if (((String) n).equalsIgnoreCase((String) e.getKey())) {
					Object v = e.getValue();
					ret.put(n, "".equals(v) ? null : v);
					break;
				}
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public Object maintainCkd(int type, Map old, Map nw) throws Exception {
		// Type 7 does not maintain an existing order; old only carries cklx and djbh for the ERP
		// import.
		if (type == 7)
			return createFromErp((String) old.get("cklx"), (String) old.get("djbh"));
		List<String> oprStrs = new ArrayList<String>();
		List oprObjArrays = new ArrayList();
		String key = "ckdh";
		String ckdh = (String) (nw != null ? nw : old).get(key);
		// The form's ckck value is stored in the ckbh column.
		Object ckck = nw != null ? nw.remove("ckck") : null;
		String cklx = (String) (nw != null ? nw : old).get("cklx");
		if (ckck != null)
			nw.put("ckbh", ckck);
		// The lines are removed from the header map before columnsOf sees it.
		List<Map> mxVec = nw != null ? (Vector<Map>) nw.remove("mx") : null;

		switch (type) {
		// Case 1 has no break: after the header insert it falls into case 2 to insert the lines,
		// and the type == 2 test keeps the header update out.
		case 1:
			// An empty order number gets a new serial number. A supplied number must not exist
			// yet.
			if (ckdh == null || ckdh.length() == 0)
				nw.put(key, ckdh = SerialNumber.getSerialNumber("ckd"));
			else if (db.hasAnyData("SELECT 2 FROM ckd WHERE ckdh=?", ckdh))
				throw new RuntimeException("出库单号 " + ckdh + " 已经存在");
			PublicManager.createInsertSQL("ckd", columnsOf("ckd", nw), oprStrs,
					oprObjArrays);
		case 2:
			if (type == 2) {
				// Only an unchecked order (zt 0) may be changed.
				if (!db.hasAnyData("SELECT 2 FROM ckd WHERE ckdh=? AND zt=0", ckdh))
					throw new RuntimeException("只有单据处于未审核状态下时才能修改");
				Map row = columnsOf("ckd", nw);
				row.remove(key);
				PublicManager.createUpdateSQL("ckd", new String[] { key },
						new Object[] { ckdh }, row, oprStrs, oprObjArrays);
			}
			// Only lines without mxbh are new and inserted here. Existing lines are changed
			// through maintainCkdmx.
			List<Map> newLines = new ArrayList<Map>();
			for (Map item : mxVec != null ? mxVec : new ArrayList<Map>()) {
				String mxbhStr = (String) item.get("mxbh");
				if (mxbhStr == null || mxbhStr.length() == 0)
					newLines.add(item);
			}
			// One serial call reserves a number for each new line, in list order.
			String[] mxbhs = newLines.isEmpty() ? null : SerialNumber
					.getMultiSerialNumber("ckmxbh", newLines.size());
			for (int i = 0; i < newLines.size(); i++) {
				Map item = columnsOf("ckdmx", newLines.get(i));
				// A quantity of 0 or less throws before preparedUpdate, so neither the header nor
				// any line is written.
				if (ServerUtil.doubleValue(item.get("shsl")) <= 0)
					throw new RuntimeException("物资 " + item.get("cpbh") + " 的出库数量须大于0");
				item.put("mxbh", Integer.valueOf(mxbhs[i]));
				item.put(key, ckdh);
				// A new line starts with nothing arranged. wapsl and dqkc are display values and
				// are not stored.
				item.put("yapsl", "0");
				item.remove("wapsl");
				item.remove("dqkc");
				PublicManager.createInsertSQL("ckdmx", item, oprStrs, oprObjArrays);
			}
			if (!oprStrs.isEmpty())
				db.preparedUpdate(oprStrs, oprObjArrays, true);
			break;
		case 3:
			if (!db.hasAnyData("SELECT 2 FROM ckd WHERE ckdh=? AND zt=0", ckdh))
				throw new RuntimeException("此单已审核，不可删除！");
			// Deletion is refused while any instruction still points at the order through pzbh.
			if (db.hasAnyData("SELECT 2 FROM ckzl WHERE pzbh=?", ckdh))
				throw new RuntimeException("请删除此单明细中的已安排指令，再删除该出库单！");
			oprStrs.add("DELETE FROM ckdmx WHERE ckdh=?");
			oprObjArrays.add(new Object[] { ckdh });
			oprStrs.add("DELETE FROM ckd WHERE ckdh=?");
			oprObjArrays.add(new Object[] { ckdh });
			db.preparedUpdate(oprStrs, oprObjArrays, true);
			break;
		case 5:
		case -5:
			// Type 5 checks the order and -5 cancels the check. The checker is written only when
			// checking and only if one is supplied, and p_finishCkd receives 1 or -1.
			if (type == 5 && old.get("shr") != null) {
				oprStrs.add("UPDATE ckd SET shr=? WHERE ckdh=?");
				oprObjArrays.add(new Object[] { old.get("shr"), ckdh });
			}
			oprStrs.add("{CALL p_finishCkd (?,?)}");
			oprObjArrays.add(new Object[] { ckdh, Integer.valueOf(type == 5 ? 1 : -1) });
			db.preparedUpdate(oprStrs, oprObjArrays, false);
			break;
		default:
			throw new RuntimeException("未定义的维护类型 " + type);
		}
		Object zy = db.getSingleField(
				"SELECT mc FROM usun_dm_mc_dzb WHERE dm=? AND sbm='CRKDLX'", new Object[] { cklx });
		// Falls back to 出库单 when the dictionary has no String name for cklx.
		String text = zy instanceof String && zy != DB.EMPTY && zy != DB.NULL ? (String) zy : "出库单";
		// A cancel reason is appended to the log text only for -5.
		if (type == -5 && old.get("qxshyy") != null)
			text += "." + old.get("qxshyy");
		ServerUtil.log(db, "ckd", type, key, nw != null ? nw : old, text);
		Map ret = new HashMap();
		ret.put(key, ckdh);
		// After a check or a cancel, the caller also receives the order's new zt, shr and shsj.
		if (type == 5 || type == -5)
			ret.putAll(db.getSingleRow("SELECT zt,shr,shsj FROM ckd WHERE ckdh=?", ckdh));
		return ret;
	}

	/**
	 * Creates an unchecked outbound order of type cklx from ERP voucher djbh, read from the ERP
	 * database with the fetch SQL of interface_erp CRKD_cklx.
	 */
	@SuppressWarnings("unchecked")
	String createFromErp(String cklx, String djbh) throws Exception {
		// The interface id is CRKD_ followed by the order type. For example, cklx 3 looks up
		// CRKD_3.
		Map sqls = db.getSingleRow("SELECT fetchOneSql,fetchDetailSql FROM interface_erp WHERE id=?", "CRKD_" + cklx);
		if (sqls == null)
			throw new RuntimeException("没有ERP单据 CRKD_" + cklx + " 的接口定义");
		// A voucher can be imported once; a second import of the same djbh is refused.
		if (db.hasAnyData("SELECT 2 FROM ckd WHERE djbh=?", djbh))
			throw new RuntimeException("单据号在出库单表中已存在");
		Map head = erpdb.getSingleRow((String) sqls.get("fetchOneSql"), djbh);
		if (head == null)
			throw new RuntimeException("ERP单据 " + djbh + " 不存在");
		Map nw = new HashMap();
		nw.put("djbh", djbh);
		nw.put("shrq", head.get("djrq"));
		// the customer (or supplier) of the voucher receives the goods
		nw.put("shdw", head.containsKey("khbh") ? head.get("khbh") : head.get("ghs"));
		nw.put("cklx", cklx);
		// The order is created unchecked and then goes through maintainCkd type 1, so it gets a
		// serial ckdh and the same line checks as a typed order.
		nw.put("zt", "0");
		nw.put("sflz", "1");
		// made by the signed-in user, from the first warehouse in his keeping (the form's default),
		// so the lists that show a user his own orders and warehouses show it
		String user = com.solrinix.servlet.ASService.getUser();
		Object bgck = db.getSingleField("SELECT bgck FROM ZC_YHXX WHERE yhm=?", user);
		nw.put("yhm", user);
		// bgck may list several warehouses separated by commas; only the first is used.
		nw.put("ckck", ServerUtil.isNull(bgck) ? null : bgck.toString().split(",")[0]);
		Vector<Map> mx = new Vector<Map>();
		for (Object o : erpdb.getMappedRowsData((String) sqls.get("fetchDetailSql"), djbh)) {
			Map l = (Map) o, m = new HashMap();
			m.put("cpbh", l.get("cpbh"));
			m.put("shsl", l.get("sl"));
			m.put("lpxx", l.get("lpxx"));
			// ERP_ROW_ID is taken from the detail row, or from its mxbh when that column is
			// absent.
			m.put("ERP_ROW_ID", l.containsKey("ERP_ROW_ID") ? l.get("ERP_ROW_ID") : l.get("mxbh"));
			mx.add(m);
		}
		nw.put("mx", mx);
		Map ret = (Map) maintainCkd(1, null, nw);
		return "已由ERP单据 " + djbh + " 生成出库单 " + ret.get("ckdh");
	}

	public Object maintainCkdmx(int type, Map nw) {
		// Line changes need an unchecked order, and the line must exist before either branch runs.
		if (!db.hasAnyData("SELECT 2 FROM ckd WHERE ckdh=? AND zt=0", nw.get("ckdh")))
			throw new RuntimeException("只有单据处于未审核状态下时才能调整其明细");
		String mxbh = (String) nw.get("mxbh");
		Map line = db.getSingleRow("SELECT cpbh,ISNULL(yapsl,0) yapsl FROM ckdmx WHERE mxbh=?", mxbh);
		if (line == null)
			throw new RuntimeException("出库明细 " + mxbh + " 不存在");
		switch (type) {
		case 2:
			Map row = columnsOf("ckdmx", nw);
			// The order number and the arranged quantity cannot be changed through this path.
			row.remove("ckdh");
			row.remove("yapsl");
			// The new shsl must not fall below what is already arranged and must be at least
			// 0.001. For example, with yapsl 5 a value of 4 is refused and 5 is accepted; with
			// yapsl 0 a value of 0 is refused.
			if (row.containsKey("shsl") && ServerUtil.doubleValue(row.get("shsl"))
					< Math.max(ServerUtil.doubleValue(line.get("yapsl")), 0.001))
				throw new RuntimeException("出库数量须大于0且不能小于已安排数 " + line.get("yapsl"));
			PublicManager.updateRow(db, "ckdmx", new String[] { "mxbh" }, null, row);
			ServerUtil.log(db, "ckd", "出库单明细修改", (String) nw.get("ckdh"), (String) line.get("cpbh"));
			break;
		case 3:
			// A line can be deleted only after every instruction arranged for it is gone.
			if (db.hasAnyData("SELECT 2 FROM ckzl WHERE mxbh=?", mxbh))
				throw new RuntimeException("请删除该明细所安排的库位后，再对其进行操作");
			db.preparedUpdate("DELETE FROM ckdmx WHERE mxbh=?", mxbh, true);
			ServerUtil.log(db, "ckd", "出库单明细删除", (String) nw.get("ckdh"), (String) line.get("cpbh"));
			break;
		default:
			throw new RuntimeException("未定义的维护类型 " + type);
		}
		return mxbh;
	}

	/** Stock of a cell's product (and batch) not yet held by an unfinished outbound instruction. */
	static final String FREE_STOCK = "SELECT MAX(k.jlh) jlh,k.ckmc,k.kwbh,k.tpbh,k.cpbh,k.lpxx,MAX(k.zlzt) zlzt,SUM(k.sl)"
			+ "-ISNULL((SELECT SUM(z.sl) FROM ckzl z WHERE z.kwbh=k.kwbh AND z.cpbh=k.cpbh AND ISNULL(z.lpxx,'')=ISNULL(k.lpxx,'')"
			+ " AND ISNULL(z.tpbh,'')=ISNULL(k.tpbh,'') AND ISNULL(z.zt,'0')<>'2'),0) kcsl,"
			+ "CAST((SELECT SUM(s.sl) FROM cpkcxx s WHERE s.kwbh=k.kwbh) AS INT) ykcs,MIN(k.rksj) rksj"
			+ " FROM cpkcxx k LEFT JOIN kwjbxx w ON w.kwbh=k.kwbh AND w.ckmc=k.ckmc"
			+ " WHERE ISNULL(w.sfsd,'0')<>'-1' AND k.cpbh=?";
	/**
	 * FREE_STOCK gives kcsl as the stock of a cell, product, batch and board minus the quantities
	 * of its ckzl rows whose zt is not 2. For example, stock 10 with an open instruction of 4
	 * gives kcsl 6. Cells whose sfsd is -1 are left out. Callers append their conditions and then
	 * this GROUP BY.
	 */
	static final String FREE_GROUP = " GROUP BY k.ckmc,k.kwbh,k.tpbh,k.cpbh,k.lpxx";

	/**
	 * Allocates outbound cells. Ckzl rows without a cell (pzbh, mxbh or null) arrange every line
	 * of the order (or the line) automatically, oldest stock first; rows with a stock record
	 * (jlh, kwbh, cksl) take that much from the chosen cell. Each cell gets an instruction of its
	 * own and the line's arranged quantity grows by what it takes.
	 * @return the line as ckdmx_v shows it (chosen cells), else null
	 */
	public Map generateCkzl(List<Ckzl> zls, Object user) {
		if (zls == null || zls.isEmpty())
			throw new RuntimeException("没有要安排的出库明细");
		List<String> sqls = new ArrayList<String>();
		List<Object[]> values = new ArrayList<Object[]>();
		String lastMxbh = null;
		BigDecimal total = BigDecimal.ZERO;
		boolean wanted = false;
		// quantities already taken from each cell by the rows of this call, not yet in ckzl
		Map<String, BigDecimal> taken = new HashMap<String, BigDecimal>();
		for (Ckzl zl : zls) {
			// Every row re-reads its order, so rows for different orders are allowed, but each
			// order must still be unchecked.
			Map ckd = db.getSingleRow("SELECT ckbh,zl,zt,限定出库口 ckk FROM ckd WHERE ckdh=?", zl.pzbh);
			if (ckd == null)
				throw new RuntimeException("出库单 " + zl.pzbh + " 不存在");
			if (!"0".equals(ckd.get("zt")))
				throw new RuntimeException("此单已审核不可再安排！");
			// Only lines that still have something to arrange are returned. A given mxbh restricts
			// the query to that one line.
			String lines = "SELECT mxbh,cpbh,lpxx,zlzt,ISNULL(shsl,0)-ISNULL(yapsl,0) wapsl FROM ckdmx WHERE ckdh=?"
					+ (zl.mxbh != null ? " AND mxbh=?" : "") + " AND ISNULL(shsl,0)>ISNULL(yapsl,0) ORDER BY mxbh";
			List<Map> mxs = db.getMappedRowsData(lines, zl.mxbh != null ? new Object[] { zl.pzbh, zl.mxbh } : zl.pzbh);
			// Records whether any row found work at all, which separates "all arranged" from "no
			// stock" at the end.
			wanted |= !mxs.isEmpty();
			// Manual branch: it uses only the first open line and the quantity the client chose.
			if (zl.getKwbh() != null || zl.jlh != null) {
				if (mxs.isEmpty())
					throw new RuntimeException("出库明细 " + zl.mxbh + " 已安排完毕");
				BigDecimal sl = new BigDecimal(zl.cksl);
				Map mx = mxs.get(0);
				if (sl.signum() <= 0 || sl.compareTo(new BigDecimal((String) mx.get("wapsl"))) > 0)
					throw new RuntimeException("安排数 " + zl.cksl + " 须大于0且不超过未安排数 " + mx.get("wapsl"));
				// The board is matched by the tpbh of the stock record jlh, and the batch is
				// matched with nulls treated as empty.
				Map k = db.getSingleRow(FREE_STOCK + " AND k.kwbh=? AND ISNULL(k.lpxx,'')=ISNULL(?,'') AND ISNULL(k.tpbh,'')="
						+ "(SELECT ISNULL(tpbh,'') FROM cpkcxx WHERE jlh=?)" + FREE_GROUP,
						new Object[] { mx.get("cpbh"), zl.getKwbh(), zl.getLpxx(), zl.jlh });
				if (k == null)
					throw new RuntimeException("库位 " + zl.getKwbh() + " 没有物资 " + mx.get("cpbh") + " 的可用库存");
				String cell = cellOf(k);
				// Earlier rows of this call reduce the free amount. For example, kcsl 10 with 4
				// already taken leaves 6, so a request for 7 is refused.
				BigDecimal free = new BigDecimal((String) k.get("kcsl"));
				if (taken.containsKey(cell))
					free = free.subtract(taken.get(cell));
				if (sl.compareTo(free) > 0)
					throw new RuntimeException("库位 " + zl.getKwbh() + " 可出数 " + free.toPlainString() + " 不足 " + zl.cksl);
				addCkzl(sqls, values, zl.pzbh, mx, k, sl, ckd.get("ckk"), user);
				taken.put(cell, taken.containsKey(cell) ? taken.get(cell).add(sl) : sl);
				total = total.add(sl);
				// Only the manual branch sets lastMxbh, so a call of automatic rows alone returns
				// null.
				lastMxbh = zl.mxbh;
				continue;
			}
			for (Map mx : mxs) {
				BigDecimal wapsl = new BigDecimal((String) mx.get("wapsl"));
				// The line's zlzt wins, and the order's zl is used when the line has none.
				Object zlzt = !ServerUtil.isNull(mx.get("zlzt")) ? mx.get("zlzt") : ckd.get("zl");
				List<Object> p = new ArrayList<Object>();
				StringBuilder sql = new StringBuilder(FREE_STOCK);
				p.add(mx.get("cpbh"));
				// The warehouse (from the order's ckbh), zlzt and batch (from the line) are added
				// as conditions only when non-null, so a missing value widens the search.
				for (String[] f : new String[][] { { "ckmc", "ckbh" }, { "zlzt", null }, { "lpxx", "lpxx" } }) {
					Object v = f[1] == null ? zlzt : (f[0].equals("ckmc") ? ckd : mx).get(f[1]);
					if (!ServerUtil.isNull(v)) {
						sql.append(" AND k.").append(f[0]).append("=?");
						p.add(v);
					}
				}
				// Oldest stock is taken first, with the cell number breaking ties.
				sql.append(FREE_GROUP).append(" ORDER BY MIN(k.rksj),k.kwbh");
				for (Object o : db.getMappedRowsData(sql.toString(), p.toArray())) {
					Map k = (Map) o;
					BigDecimal kcsl = new BigDecimal((String) k.get("kcsl"));
					String cell = cellOf(k);
					if (taken.containsKey(cell))
						kcsl = kcsl.subtract(taken.get(cell));
					if (kcsl.signum() <= 0)
						continue;
					// Each cell gives at most what the line still needs. For example, wapsl 12
					// over cells of 5 and 10 creates instructions of 5 and 7, and the loop stops.
					BigDecimal sl = kcsl.min(wapsl);
					addCkzl(sqls, values, zl.pzbh, mx, k, sl, ckd.get("ckk"), user);
					taken.put(cell, taken.containsKey(cell) ? taken.get(cell).add(sl) : sl);
					total = total.add(sl);
					wapsl = wapsl.subtract(sl);
					if (wapsl.signum() <= 0)
						break;
				}
			}
		}
		if (!wanted)
			throw new RuntimeException("出库明细已全部安排");
		// Because nothing has been written yet, both errors leave the database unchanged.
		if (total.signum() <= 0)
			throw new RuntimeException("没有可出库的库存，未能安排出库库位");
		db.preparedUpdate(sqls, values, true);
		ServerUtil.log(db, "ckzl", "安排出库库位", zls.get(0).pzbh, "数量 " + total);
		return lastMxbh == null ? null : db.getSingleRow("SELECT * FROM ckdmx_v WHERE mxbh=?", lastMxbh);
	}

	/** The cell, product, batch and board of a free stock row, as FREE_STOCK matches them. */
	private static String cellOf(Map k) {
		// Null batch and board become empty strings, matching the ISNULL comparisons in
		// FREE_STOCK, so the same cell always gives the same key.
		return k.get("kwbh") + "\t" + k.get("cpbh") + "\t"
				+ (ServerUtil.isNull(k.get("lpxx")) ? "" : k.get("lpxx")) + "\t"
				+ (ServerUtil.isNull(k.get("tpbh")) ? "" : k.get("tpbh"));
	}

	private void addCkzl(List<String> sqls, List<Object[]> values, String ckdh, Map mx, Map k,
			BigDecimal sl, Object ckk, Object user) {
		// jlh is computed as MAX+1 inside the insert itself. zlbh comes from nextInstNo. pkcsl
		// records the free stock seen at allocation, and bzl is the product's jzl. New rows start
		// with zt and ckqrzt 0.
		sqls.add("INSERT INTO ckzl(jlh,zlbh,ckmc,kwbh,tpbh,ykcs,pkcsl,sl,pzbh,mxbh,cpbh,lpxx,zlzt,bzl,tpcrk,zt,ckqrzt,scsj,czr)"
				+ "\nSELECT ISNULL(MAX(jlh),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,(SELECT jzl FROM cpxx WHERE cpbh=?),?,'0','0',GETDATE(),? FROM ckzl");
		values.add(new Object[] { ServerUtil.nextInstNo(db, 1), k.get("ckmc"), k.get("kwbh"), k.get("tpbh"),
				k.get("ykcs"), k.get("kcsl"), sl.toPlainString(), ckdh, mx.get("mxbh"), mx.get("cpbh"),
				k.get("lpxx"), k.get("zlzt"), mx.get("cpbh"), ckk, user == null ? null : user.toString() });
		// Every insert is paired with raising the line's yapsl by the same amount, so the two stay
		// equal.
		sqls.add("UPDATE ckdmx SET yapsl=ISNULL(yapsl,0)+? WHERE mxbh=?");
		values.add(new Object[] { sl.toPlainString(), mx.get("mxbh") });
	}

	/**
	 * Outbound instruction rows: 2 changes the quantity of an unfinished row (jlh), 3 deletes an
	 * unfinished row (its line is arranged that much less), 6 confirms the picking of the
	 * instruction (p_出库确认) with the quantity picked.
	 * @return for 3, the line's yapsl and wapsl
	 */
	public Map maintainCkzl(int type, Ckzl old, Ckzl nw, Object user) {
		// The record number is taken from old, or from nw when old is null.
		Object jlh = (old != null ? old : nw).jlh;
		Map row = jlh == null ? null : db.getSingleRow(
				"SELECT z.zlbh,z.sl,z.zt,z.ckqrzt,z.mxbh,z.kwbh,z.cpbh,z.lpxx,z.tpbh,d.zt ckdzt FROM ckzl z"
				+ " LEFT JOIN ckd d ON d.ckdh=z.pzbh WHERE z.jlh=?", jlh);
		switch (type) {
		case 2:
		case 6:
			// Confirming without a quantity, with the planned quantity, or for an unknown row goes
			// straight to p_出库确认, using the zlbh carried by nw.
			if (type == 6 && (nw.cksl == null || row == null || new BigDecimal(nw.cksl)
					.compareTo(new BigDecimal((String) row.get("sl"))) == 0)) {
				db.callProcedure("p_出库确认", new Object[] { Integer.valueOf(nw.getZlbh()), jlh });
				ServerUtil.log(db, "ckzl", "出库确认", nw.getZlbh(), nw.pzbh);
				return null;
			}
			if (row == null)
				throw new RuntimeException("指令记录 " + jlh + " 不存在");
			if ("1".equals(row.get("ckqrzt")))
				throw new RuntimeException("不能操作已经完成的记录");
			// A missing order (DB.NULL from the left join) is allowed. Any order state other than
			// 0 blocks the change.
			if (!"0".equals(row.get("ckdzt")) && row.get("ckdzt") != DB.NULL)
				throw new RuntimeException("单据一旦审核就不允许再修改");
			BigDecimal sl = new BigDecimal(nw.cksl);
			BigDecimal diff = sl.subtract(new BigDecimal((String) row.get("sl")));
			// a finished row already took its stock: it gives it back and takes the new quantity
			// (its trigger refuses more than the cell holds)
			boolean out = "2".equals(row.get("zt"));
			Map k = out ? null : db.getSingleRow(FREE_STOCK + " AND k.kwbh=? AND ISNULL(k.lpxx,'')=ISNULL(?,'') AND ISNULL(k.tpbh,'')=ISNULL(?,'')"
					+ FREE_GROUP, new Object[] { row.get("cpbh"), row.get("kwbh"), row.get("lpxx"), row.get("tpbh") });
			// For an unfinished row only the increase has to fit the free stock. For example,
			// changing 8 to 10 needs kcsl of at least 2.
			if (sl.signum() <= 0 || !out && (k == null || diff.compareTo(new BigDecimal((String) k.get("kcsl"))) > 0))
				throw new RuntimeException("数量 " + nw.cksl + " 须大于0且不超过库位可出数");
			List<String> sqls = new ArrayList<String>();
			List<Object[]> values = new ArrayList<Object[]>();
			if (out) {
				sqls.add("UPDATE ckzl SET zt='0' WHERE jlh=?");
				values.add(new Object[] { jlh });
			}
			sqls.add("UPDATE ckzl SET sl=? WHERE jlh=?");
			values.add(new Object[] { sl.toPlainString(), jlh });
			if (out) {
				sqls.add("UPDATE ckzl SET zt='2' WHERE jlh=?");
				values.add(new Object[] { jlh });
			}
			// The line's yapsl moves by the difference. For example, 8 changed to 10 adds 2, and
			// 10 changed to 8 subtracts 2.
			sqls.add("UPDATE ckdmx SET yapsl=ISNULL(yapsl,0)+? WHERE mxbh=?");
			values.add(new Object[] { diff.toPlainString(), row.get("mxbh") });
			if (type == 6) {
				// After a partial quantity, confirmation runs in the same batch with the zlbh read
				// from the stored row.
				sqls.add("{CALL p_出库确认 (?,?)}");
				values.add(new Object[] { Integer.valueOf((String) row.get("zlbh")), jlh });
			}
			db.preparedUpdate(sqls, values, true);
			ServerUtil.log(db, "ckzl", type == 6 ? "出库确认" : "修改数量", (String) row.get("zlbh"),
					row.get("sl") + ">" + nw.cksl);
			return null;
		case 3:
			if (row == null)
				throw new RuntimeException("指令记录 " + jlh + " 不存在");
			if ("2".equals(row.get("zt")))
				throw new RuntimeException("已经执行完成，不可删除");
			if (!"0".equals(row.get("ckdzt")) && row.get("ckdzt") != DB.NULL)
				throw new RuntimeException("单据一旦审核就不允许再修改");
			List<String> del = new ArrayList<String>();
			List<Object[]> delValues = new ArrayList<Object[]>();
			// The zt condition repeats the check above inside the statement itself, and the line's
			// yapsl drops by the row's quantity.
			del.add("DELETE FROM ckzl WHERE jlh=? AND ISNULL(zt,'0')<>'2'");
			delValues.add(new Object[] { jlh });
			del.add("UPDATE ckdmx SET yapsl=ISNULL(yapsl,0)-? WHERE mxbh=?");
			delValues.add(new Object[] { row.get("sl"), row.get("mxbh") });
			db.preparedUpdate(del, delValues, true);
			ServerUtil.log(db, "ckzl", "删除", (String) row.get("zlbh"),
					"库位" + row.get("kwbh") + "托盘" + row.get("tpbh") + "数量" + row.get("sl"));
			// Returns the line's new arranged and unarranged quantities from ckdmx_v.
			return db.getSingleRow("SELECT yapsl,wapsl FROM ckdmx_v WHERE mxbh=?", row.get("mxbh"));
		default:
			throw new RuntimeException("未定义的维护类型 " + type);
		}
	}

	/** The board barcodes of a line have been printed. */
	Object markPrinted(Object mxbh) {
		// Marks every barcode of the line printed; the return value is always null.
		db.preparedUpdate("UPDATE crkdjwltm SET isPrinted='1' WHERE mxbh=?", mxbh, false);
		return null;
	}

	/** Board barcodes of an outbound line (CRkdTmMx1): 1 add, 2 modify, 3 delete by djh and mxbh. */
	@SuppressWarnings("unchecked")
	public Map maintainTm(int type, Map row) {
		// Only real crkdjwltm columns are kept, and the same filtered map is returned to the
		// caller.
		Map r = columnsOf("crkdjwltm", row);
		switch (type) {
		case 1:
			// Board barcodes must be unique, and a new one starts unprinted.
			if (db.hasAnyData("SELECT 2 FROM crkdjwltm WHERE bjtxm=?", r.get("bjtxm")))
				throw new RuntimeException("板件条码 " + r.get("bjtxm") + " 已经存在");
			r.put("isPrinted", "0");
			PublicManager.insertRow(db, "crkdjwltm", r);
			break;
		case 2:
			// Updates and deletes are keyed by djh and mxbh together.
			PublicManager.updateRow(db, "crkdjwltm", new String[] { "djh", "mxbh" }, null, r);
			break;
		case 3:
			db.preparedUpdate("DELETE FROM crkdjwltm WHERE djh=? AND mxbh=?",
					new Object[] { r.get("djh"), r.get("mxbh") }, true);
			break;
		default:
			throw new RuntimeException("未定义的维护类型 " + type);
		}
		return r;
	}
}
