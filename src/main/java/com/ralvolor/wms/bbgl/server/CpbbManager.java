/*
 * Serves the numbered report-management operations that manageOperation dispatches: closing or
 * reopening the books, listing unaudited warehouse documents up to a cutoff date, settling stock
 * into rpt_cpsfc, and a one-sided outbound order that empties the chosen stock rows. Settlement
 * uses the unaudited-document query as a gate before writing anything. Each settled row's opening
 * balance is the closing balance stored by that warehouse's previous settlement. Closing and
 * settlement run inside synchronized blocks, and settlement and the outbound order each send their
 * statements in one preparedUpdate call.
 */
package com.ralvolor.wms.bbgl.server;

import com.ralvolor.wms.bbgl.data.Constant;
import com.ralvolor.wms.util.ServerUtil;
import com.solrinix.dbvisit.DB;
import com.solrinix.servlet.ASService;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.util.SerialNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 报表管理（类别 6）：封账或解封、库存结算前的未审核单据检查、库存结算（收发存 rpt_cpsfc）、
 * 单方出库单。
 */
public class CpbbManager implements OperationInterface, Constant
{
	/** 盘盈入库、盘亏出库：结算时记入盈亏 */
	static final String 盈亏类别 = "('07','17')";

	/** 结算截止日及之前的未审核入库单、出库单：单据类别、单号、日期、仓库、制单人 */
	private static final String SQL_未审核单据 =
			"SELECT ISNULL(t.mc,'入库单'),d.ysdh,CAST(d.ysrq AS DATE),d.ckbh,d.yhm FROM cprkd d"
			+ " LEFT JOIN usun_dm_mc_dzb t ON t.sbm='CRKDLX' AND t.dm=d.lx"
			+ " WHERE ISNULL(d.zt,'0')='0' AND CAST(d.ysrq AS DATE)<=? AND d.ckbh IN({0})"
			+ " UNION ALL SELECT ISNULL(t.mc,'出库单'),d.ckdh,CAST(d.shrq AS DATE),d.ckbh,d.yhm FROM ckd d"
			+ " LEFT JOIN usun_dm_mc_dzb t ON t.sbm='CRKDLX' AND t.dm=d.cklx"
			+ " WHERE ISNULL(d.zt,'0')='0' AND CAST(d.shrq AS DATE)<=? AND d.ckbh IN({0})"
			+ " ORDER BY 3,2";

	/** 一个仓库一个结算期的收发存：上期结存为上次结算的本期结存，收发取已审核单据（cpcrmxz_v） */
	private static final String SQL_结算 =
			"INSERT INTO rpt_cpsfc(ckmc,jsrq,cpbh,cpmc,cpgg1,cpgg2,cpgg3,jzl,jldw,jhj,sqjc,brsc,brxs,yk,brjc)\n"
			+ "SELECT ?,?,p.cpbh,MAX(c.cpmc),MAX(c.cpgg1),MAX(c.cpgg2),MAX(c.cpgg3),MAX(c.jzl),MAX(c.jldw),MAX(c.jhj),\n"
			+ " SUM(p.sqjc),SUM(p.brsc),SUM(p.brxs),SUM(p.yk),SUM(p.sqjc+p.brsc-p.brxs+p.yk)\n"
			+ "FROM (SELECT cpbh,brjc sqjc,0 brsc,0 brxs,0 yk FROM rpt_cpsfc WHERE ckmc=? AND jsrq=?\n"
			+ " UNION ALL SELECT cpbh,0,CASE WHEN lx IN " + 盈亏类别 + " THEN 0 ELSE srsl END,\n"
			+ "  CASE WHEN lx IN " + 盈亏类别 + " THEN 0 ELSE fcsl END,\n"
			+ "  CASE WHEN lx IN " + 盈亏类别 + " THEN srsl-fcsl ELSE 0 END\n"
			+ " FROM cpcrmxz_v WHERE ckmc=? AND zt>0 AND rq>? AND rq<=?) p\n"
			+ "LEFT JOIN cpxx c ON p.cpbh=c.cpbh GROUP BY p.cpbh";

	protected DB wmsdb;

	public CpbbManager(DB wmsdb)
	{
		this.wmsdb = wmsdb;
	}

	@Override
	public Object manageOperation(int opr, Object arg, Object user) throws Exception
	{
		// Each case reads its own positions, e.g. CKRJS expects {warehouse array, settlement
		// date}.
		Object[] args = (Object[]) arg;
		switch(opr)
		{
			case 封账或解解除:
				// String literals are interned, so every block in this JVM locking on "dual"
				// shares one monitor and close/reopen calls run one at a time.
				synchronized("dual")
				{
					封账或解封(Boolean.TRUE.equals(args[0]), (String) args[1]);
				}
				return null;
			case CKRJS_VALIDATION:
				return 未审核单据(仓库(args[0]), (String) args[1]);
			case CKRJS:
				synchronized("rpt_cpsfc")
				{
					结算(仓库(args[0]), (String) args[1]);
				}
				return null;
			// Operation 6 has no named constant; args[0] is the order map, with the chosen stock
			// rows under "mx".
			case 6:
				return 单方出库((Map) args[0]);
			default:
				throw new IllegalArgumentException("操作类别 6 没有操作 " + opr);
		}
	}

	/** 到期封账（封账日期起不能再做库存变动，见 ServerUtil.封账检查）或解除封账 */
	void 封账或解封(boolean yes, String fzrq)
	{
		if(yes)
		{
			if(ServerUtil.isNull(fzrq))
				throw new IllegalArgumentException("请输入封账日期");
			wmsdb.preparedUpdate("UPDATE dual SET 封账标记=1,封账日期=?", fzrq, true);
			ServerUtil.log(wmsdb, "dual", "封账", fzrq);
		}
		else
		{
			wmsdb.preparedUpdate("UPDATE dual SET 封账标记=0,封账日期=NULL", null, true);
			ServerUtil.log(wmsdb, "dual", "解除封账");
		}
	}

	/** 客户端传来的仓库数组（未选的位置为 null）中的仓库代码 */
	static List<Object> 仓库(Object jsckIDs)
	{
		List<Object> cks = new ArrayList<Object>();
		// Null slots mark unselected warehouses, e.g. {null,"01",null,"02"} gives ["01","02"].
		for(Object ck : (Object[]) jsckIDs)
			if(ck != null)
				cks.add(ck);
		if(cks.isEmpty())
			throw new IllegalArgumentException("请选择结算仓库");
		return cks;
	}

	Vector 未审核单据(List<Object> cks, String jsrq)
	{
		if(ServerUtil.isNull(jsrq))
			throw new IllegalArgumentException("请输入结算截止日");
		List<Object> params = new ArrayList<Object>();
		// Each UNION branch has a date placeholder followed by its own IN list, so the parameters
		// run date, codes, date, codes; two warehouses give six parameters.
		for(int i = 0; i < 2; i++)
		{
			params.add(jsrq);
			params.addAll(cks);
		}
		// String.replace substitutes every occurrence, so both IN lists get the same placeholders.
		String sql = SQL_未审核单据.replace("{0}", DB.createQuestionMarks(cks.size()));
		return wmsdb.getVDataWithPrepareStatement(sql, params.toArray());
	}

	/**
	 * 结算各仓库到 jsrq：结算日须晚于该仓库的最近结算日，不在已封账期间内，且之前的单据都已审核；
	 * 每个产品一行收发存写入 rpt_cpsfc，并记下最近、最早结算日。
	 */
	void 结算(List<Object> cks, String jsrq)
	{
		// Refuses when the books are closed and jsrq falls on or before the closing date.
		if(wmsdb.hasAnyData("SELECT 2 FROM dual WHERE 封账标记=1 AND CAST(? AS DATE)<=封账日期", jsrq))
			throw new IllegalStateException("结算日(" + jsrq + ")已封账，不能结算");
		if(!未审核单据(cks, jsrq).isEmpty())
			throw new IllegalStateException("结算日(" + jsrq + ")或之前有未审核的仓库单据");
		List<String> sqls = new ArrayList<String>();
		List<Object[]> params = new ArrayList<Object[]>();
		for(Object ck : cks)
		{
			Map<String, String> jsxx = wmsdb.getSingleRow("SELECT CAST(zjjsr AS DATE) zjjsr FROM ckxx WHERE dm=?", ck);
			if(jsxx == null)
				throw new IllegalArgumentException("没有仓库 " + ck);
			String zjjsr = ServerUtil.isNull(jsxx.get("zjjsr")) ? null : jsxx.get("zjjsr");
			// The comparison runs in SQL so both strings are compared as dates. A jsrq equal to
			// the last settlement date is refused too.
			if(zjjsr != null && wmsdb.hasAnyData("SELECT 2 FROM dual WHERE CAST(? AS DATE)<=CAST(? AS DATE)",
					new Object[] {jsrq, zjjsr}))
				throw new IllegalStateException("仓库 " + ck + " 已结算到 " + zjjsr + "，结算日须在其后");
			sqls.add(SQL_结算);
			// The order follows SQL_结算: ckmc and jsrq for the new rows, ckmc and the previous date
			// for prior balances, then ckmc, lower bound and jsrq for movements. With no earlier
			// settlement, jsrq=NULL matches no rows and movements start after 1900-01-01.
			params.add(new Object[] {ck, jsrq, ck, zjjsr, ck, zjjsr == null ? "1900-01-01" : zjjsr, jsrq});
			// zjjsr always moves to the new date, while ISNULL keeps zzjsr at its first value.
			sqls.add("UPDATE ckxx SET zjjsr=?,zzjsr=ISNULL(zzjsr,?) WHERE dm=?");
			params.add(new Object[] {jsrq, jsrq, ck});
		}
		// Every warehouse is checked before this single call, so a failed check on any of them
		// leaves nothing queued.
		wmsdb.preparedUpdate(sqls, params, false);
		for(Object ck : cks)
			ServerUtil.log(wmsdb, "ckxx", "库存结算", String.valueOf(ck), jsrq);
	}

	/**
	 * 单方出库单（为节省库位）：以选中的库存行生成一张出库单，并从库存中去掉这些行，腾空其库位。
	 * @return 出库单号
	 */
	String 单方出库(Map nw)
	{
		ServerUtil.封账检查(wmsdb);
		// Removing the rows leaves only header fields in nw.
		List<Map> mx = (List<Map>) nw.remove("mx");
		if(mx == null || mx.isEmpty())
			throw new IllegalArgumentException("请先选中明细");
		String ckdh = SerialNumber.getSerialNumber("ckd");
		nw.put("ckdh", ckdh);
		if(nw.get("yhm") == null)
			nw.put("yhm", ASService.getUser());
		List<String> sqls = new ArrayList<String>();
		List<Object[]> params = new ArrayList<Object[]>();
		sqls.add(DB.prepareInsertStmt("ckd", "ckdh", "zt", "cklx", "sflz", "zl", "ckbh", "yhm", "shrq", "bz", "scsj"));
		params.add(new Object[] {ckdh, nw.get("zt"), nw.get("cklx"), nw.get("sflz"), nw.get("zl"), nw.get("ckbh"),
				nw.get("yhm"), nw.get("shrq"), nw.get("bz"), new java.sql.Timestamp(System.currentTimeMillis())});
		// One detail number per row, matched by index i.
		String[] mxbhs = SerialNumber.getMultiSerialNumber("ckmxbh", mx.size());
		for(int i = 0; i < mx.size(); i++)
		{
			Map m = mx.get(i);
			Object jlh = m.get("jlh");
			// A missing stock row throws before the batch is sent, so none of its statements run.
			Map<String, String> kc = wmsdb.getSingleRow("SELECT ckmc,kwbh,tpbh,zlzt,sl FROM cpkcxx WHERE jlh=?", jlh);
			if(kc == null)
				throw new IllegalStateException("库存记录 " + jlh + " 已不存在");
			sqls.add(DB.prepareInsertStmt("ckdmx", "ckdh", "mxbh", "cpbh", "cpmc", "cpgg1", "cpgg2", "cpgg3", "jldw",
					"lpxx", "zlzt", "txm", "shsl", "yapsl", "shrq"));
			// shsl and yapsl both take the full stock quantity, so the detail starts fully
			// arranged.
			params.add(new Object[] {ckdh, Integer.valueOf(mxbhs[i]), m.get("cpbh"), m.get("cpmc"), m.get("cpgg1"),
					m.get("cpgg2"), m.get("cpgg3"), m.get("jldw"), m.get("lpxx"), kc.get("zlzt"), m.get("txm"),
					kc.get("sl"), kc.get("sl"), nw.get("shrq")});
			sqls.add("DELETE FROM cpkcxx WHERE jlh=?");
			params.add(new Object[] {jlh});
			// Placed after the delete in the list, so the total excludes the removed row. A CASE
			// without ELSE gives NULL, so tpbh is cleared when nothing remains at the location.
			sqls.add("UPDATE kwjbxx SET zsl=ISNULL((SELECT SUM(sl) FROM cpkcxx WHERE ckmc=? AND kwbh=?),0),"
					+ "tpbh=CASE WHEN EXISTS(SELECT 2 FROM cpkcxx WHERE ckmc=? AND kwbh=?) THEN tpbh END WHERE ckmc=? AND kwbh=?");
			params.add(new Object[] {kc.get("ckmc"), kc.get("kwbh"), kc.get("ckmc"), kc.get("kwbh"), kc.get("ckmc"),
					kc.get("kwbh")});
		}
		wmsdb.preparedUpdate(sqls, params, true);
		ServerUtil.log(wmsdb, "ckd", "单方出库", ckdh, (String) nw.get("bz"));
		return ckdh;
	}
}
