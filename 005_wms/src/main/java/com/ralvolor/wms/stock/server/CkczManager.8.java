package com.ralvolor.wms.stock.server;
import com.ralvolor.wms.stock.data.Qtzl;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import com.solrinix.util.StringKit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CkczManager implements OperationInterface, MaintainType, SysConstant
{
	private static DB wmsdb;
	private static LogWriter logWriter;

	private final String 缺省仓库代码;

	/**
	 * Writes one pallet's grouped inbound rows under a single new instruction number and returns
	 * it. The inserts, the cell update and the pallet update run together in one preparedUpdate
	 * call.
	 */
	private Integer 生成组盘入库指令记录(List records, String 入库仓库, String 托盘号, String 托盘所在设备ID, String 入库产品质量, String ERP_ROW_ID, String 分配的库位号, String ykcs)
	{
		int cnt = records.size();

		final List sqlsStore = new ArrayList(cnt),
				valuesStore = new ArrayList(cnt);

		// jlh is computed inside the INSERT as MAX(jlh)+1, so the first row in an empty cprkzl
		// gets 1.
		final String insertSql = "INSERT INTO cprkzl(jlh,ckmc,tpbh,tpcrk,kwbh,ykcs,zlbh,cpbh,lpxx,sl,bzl,zlzt,"
				+ "ERP_ROW_ID,gydw,zt,txm,cfwzxx,kcbz,cldm,pch)"
				+ "\nSELECT ISNULL(MAX(jlh) + 1, 1),?,?,?,?,?,?,?,?,?,?,?,"
				+ "?,?,?,?,?,?,?,? FROM cprkzl";


		String 物料ID = null;
		String 批号;

		BigDecimal 入库总数 = null, 入库数量;

		Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);

		String pch = null;
		if (logWriter.isInfoLevel())
		{
			logWriter.info(String.format("生成托盘 %s 的组盘记录，指令编号 %d", 托盘号, zlbh));
		}

		//以物料ID作为键（设同一物料ID原包装量恒定）
		Map 各产品原包装量 = new HashMap();
		String 入库物资;
		// Rows are inserted last to first. After the loop, 物料ID and pch therefore hold the values
		// of records.get(0), which the process-flow lookup below uses.
		for (int i = cnt - 1; i >= 0; --i)
		{
			List<String> rowData = (List) records.get(i);

			入库物资 = rowData.get(4);
			入库数量 = StringKit.bigDecimalValue(rowData.get(5));
			Integer 指令状态 = new Integer(rowData.get(9));

			入库总数 = 入库总数 == null ? 入库数量 : 入库总数.add(入库数量);

			// 入库物资格式：物料ID[.批号[.供应商ID]]
			int 编码和批号分隔符位置 = 入库物资.indexOf('.');
			String 供应商ID = null;
			if (编码和批号分隔符位置 > 0)
			{
				int 批号和供应商代码分隔符位置 = 入库物资.indexOf('.', 编码和批号分隔符位置 + 1);

				if (批号和供应商代码分隔符位置 > 0)
				{
					供应商ID = 入库物资.substring(1 + 批号和供应商代码分隔符位置);

					批号 = 入库物资.substring(1 + 编码和批号分隔符位置, 批号和供应商代码分隔符位置);
				}
				else
				{
					批号 = 入库物资.substring(1 + 编码和批号分隔符位置);
				}

				物料ID = 入库物资.substring(0, 编码和批号分隔符位置);
			}
			else
			{
				物料ID = 入库物资;

				批号 = null;
			}

			// jjl is read once per distinct material ID. A null result is not kept, so that
			// material is queried again on its next row.
			Object 原包装量 = 各产品原包装量.get(物料ID);
			if (原包装量 == null)
			{
				原包装量 = wmsdb.getSingleField("SELECT jzl FROM cpxx WHERE cpbh=?", 物料ID);
				各产品原包装量.put(物料ID, 原包装量);
			}

			pch = rowData.get(15);

			sqlsStore.add(insertSql);

			valuesStore.add(new Object[]
			{ 入库仓库, 托盘号, 托盘所在设备ID, 分配的库位号, ykcs, zlbh,
					物料ID, 批号, 入库数量, 原包装量, 入库产品质量, ERP_ROW_ID,
					供应商ID, 指令状态, rowData.get(11), rowData.get(12),
					rowData.get(13), rowData.get(14), pch });
		}

		// Only cells whose dczt differs are touched. zjdczt takes the value dczt had before the
		// update, so a repeated call with the same quality keeps the earlier previous state.
		sqlsStore.add(" UPDATE sc_cells SET dczt=?,zjdczt=dczt WHERE tpbh=? AND isBinding='Y' AND (dczt IS NULL OR dczt!=?)");
		valuesStore.add(new Object[]
		{ 入库产品质量, 托盘号, 入库产品质量 });

		if (!ServerUtil.isNull(pch))
		{
			//有批号时，从工艺流程表中取得型号 物料ID 的工艺定义
			String sql1 = "SELECT * FROM v_ModelFlowInfo WHERE Model=? AND ProcessID=?\n"
					+ "ORDER BY CASE WHEN Pallet_No=? THEN 1 WHEN LotNo=? THEN 2 ELSE 3 END";
			Map flowInfo = wmsdb.getSingleRow(sql1, new Object[]
			{ 物料ID, 入库产品质量, 托盘号, pch });

			// Thrown before preparedUpdate runs, so no row of this batch is written.
			if (flowInfo == null)
				throw new RuntimeException(String.format("请先定义型号 %s 的工艺流程", 物料ID));

			Integer stepNo = ServerUtil.getInt(flowInfo.get("StepNo"));
			// RecipeNo2 is used when the pallet is already at this step and has at least one redo;
			// otherwise RecipeNo1 is used. CellsCount is the number of records.
			sqlsStore.add("UPDATE pallets SET zlbh=?,Model=?,LotNo=?,CellsCount=?,PassTime=FinishTime,tpzt='B',FlowID=?,StepNo=?,ProcessID=?,NextProcessID=?,RecipeNo=CASE WHEN StepNo=? AND RedoTimes>=1 THEN ? ELSE ? END\nWHERE tpbh=?");
			valuesStore.add(new Object[]
			{ zlbh, 物料ID, pch, cnt, flowInfo.get("FlowID"), stepNo, 入库产品质量,
					flowInfo.get("NextProcessID"), stepNo, flowInfo.get("RecipeNo2"),
					flowInfo.get("RecipeNo1"), 托盘号 });
		}

		wmsdb.preparedUpdate(sqlsStore, valuesStore, false);

		ServerUtil.log(wmsdb, "cprkzl", "组盘入库", 托盘号, new StringBuilder("指令号 ").append(zlbh).append("，库位 ")
				.append(分配的库位号).append("，设备 ").append(托盘所在设备ID).toString());

		return zlbh;
	}

	/**
	 * Reuses an unfinished (zt!=2) cprkzl row for the pallet and product. The zlbh argument is
	 * replaced by the stored number. Returns null when no row exists or the row has no cell.
	 */
	private Instruction 直接生成既有指令(String 托盘号, Vector records, Integer zlbh, int begin, String 存储入库指令记录的表,
			String 反馈指令状态的字段, String 入库产品编码, String 入库产品批号)
	{
		Map<String, String> 已存在指令信息;
		if (入库产品批号 != null)
		{
			已存在指令信息 = wmsdb.getSingleRow("SELECT kwbh,zlbh FROM cprkzl WHERE tpbh=? AND cpbh=? AND lpxx=? AND zt!=2", new Object[]
			{ 托盘号, 入库产品编码, 入库产品批号 });
		}
		else
		{
			已存在指令信息 = wmsdb.getSingleRow("SELECT kwbh,zlbh FROM cprkzl WHERE tpbh=? AND cpbh=? AND zt!=2", new Object[]
			{ 托盘号, 入库产品编码 });
		}

		if (已存在指令信息 == null)
			return null;
		String kwh = 已存在指令信息.get("kwbh");
		String zlh = 已存在指令信息.get("zlbh");
		zlbh = new Integer(zlh);
		if (!ServerUtil.isNull(kwh))
		{
			String 分配的库位号 = kwh;
			Instruction inst = 生成托盘对应的入库作业指令(托盘号, zlbh, 分配的库位号, records, 存储入库指令记录的表, 反馈指令状态的字段);

			return inst;
		}

		return null;
	}

	private Instruction 生成托盘对应的入库作业指令(String 托盘号, Integer zlbh, String 分配的库位号, List records, String 存储入库指令记录的表, String 反馈指令状态的字段)
	{
		logWriter.debug("生成托盘对应的入库作业指令:托盘号:" + 托盘号);
		System.out.println("生成托盘对应的入库作业指令:托盘号:" + 托盘号);

		Instruction inst = new Instruction(zlbh.intValue());
		inst.setCarrier(托盘号);
		inst.setType("入库");
		inst.priority = 2;

		// Index 4 is the material column and index 5 the quantity, matching the row layout read in
		// 生成组盘入库指令记录.
		set入库指令备注信息(records, 分配的库位号, 4, inst);

		if (分配的库位号 != DB.NULL)
		{//给指令指定入库库位
			StockCell targetCell = new StockCell(分配的库位号);
			inst.setTo(targetCell);

			if (存储入库指令记录的表 != DB.NULL)
			{//记录指令完成后需要反馈状态的表及字段
				inst.setFootprint(new String[]
				{ 反馈指令状态的字段, 存储入库指令记录的表 });
			}
		}

		return inst;
	}

	/**
	 * 构造入库指令的备注信息，格式为
	 * <code>型号[ 数量 n][ 型号[ 数量 n]...][,托盘 托盘号[入库位号]]</code>
	 * @param records 入库指令的详细信息
	 * @param 分配的库位号 分配给托盘的库位号
	 * @param begin 在每组信息中，型号在数组元素的索引值
	 * @param inst 要记录入库信息的对象
	 */
	private void set入库指令备注信息(List<List> records, String 分配的库位号, int begin, Instruction inst)
	{
		StringBuffer info = new StringBuffer();

		int cnt = records.size();
		Object lastZlh = null;
		// Example: rows with zlh 7 holding (M1, 2) and (M2, 1) give "M1 数量 2 M2". A quantity of
		// "1" is never printed.
		for (int i = 0; i < cnt; i++)
		{
			List<String> rowData = records.get(i);

			Object zlh = rowData.get(0);
			if (lastZlh == null)
				lastZlh = zlh;
			else if (!zlh.equals(lastZlh))
				break; // 只取同一指令号的记录

			String materialID = rowData.get(begin); // 型号
			String quantity = rowData.get(begin + 1);
			if (materialID == DB.NULL || quantity == DB.NULL)
				continue;

			if (info.length() > 0)
				info.append(' ');
			info.append(materialID);
			if (!"1".equals(quantity))
			{
				info.append(" 数量 ");
				info.append(quantity);
			}
		}

		// cnt counts all records, including any past the break. With a single record the text
		// becomes, for example, "M1,托盘 P01入A-01".
		if (cnt == 1)
		{
			// 仅一条记录时，补充记录托盘及接收位置
			info.append(",托盘 ");
			info.append(inst.getCarrier());
			if (分配的库位号 != DB.NULL && 分配的库位号.length() > 0)
				info.append("入").append(分配的库位号);
		}
		inst.setRemark(info.toString());
	}

	/**
	 * 生成空托盘的入库指令
	 * @param 空盘数量
	 * @param deviceID
	 * @param 托盘条码
	 * @param height
	 * @param 起始排号 与<code>截止排号</code>均为空时，不限制托盘可入的库存范围
	 * @param 截止排号 为空时（但<code>起始排号</code>不空），仅限<code>起始排号</code>
	 * @param 巷道号筛选
	 * @param 目标设备 不为空时直接作为目标库位，不再分配库位
	 * @return 生成的指令对象，无可用库位时为 null
	 * @throws IllegalStateException 托盘已在库或存在同托盘的未完成指令
	 */
	private Instruction 监控系统请求生成空托盘入库指令(
		Number 空盘数量, String deviceID, String 托盘条码, Integer height, String 起始排号,
		String 截止排号, String 巷道号筛选, String 目标设备)
	{
		System.out.println("000000000000000");
		Integer zlbh = null;
		if (!ServerUtil.isNull(托盘条码))
		{
			String sql = "SELECT kwbh,sl zsl FROM cpkcxx WHERE tpbh=?";
			Map 在库托盘信息 = wmsdb.getSingleRow(sql, 托盘条码);

			// Falls back to kwjbxx only when cpkcxx has no row. Only that query returns sfsd, so a
			// lock hint can only come from kwjbxx.
			if (在库托盘信息 == null)
			{
				System.out.println("AAAAAAAAAAAAAAA");
				sql = "SELECT kwbh,sfsd,zsl FROM kwjbxx WHERE tpbh=? AND zsl>0";
				在库托盘信息 = wmsdb.getSingleRow(sql, 托盘条码);
			}
			System.out.println("111111111");
			if (在库托盘信息 != null)
			{
				Object kwbh = 在库托盘信息.get("kwbh");
				Object sfsd = 在库托盘信息.get("sfsd");
				BigDecimal zsl = StringKit.bigDecimalValue(在库托盘信息.get("zsl"));

				String tip = new StringBuilder("库位 ").append(kwbh).append(" 上记录有此托盘").toString();
				if (zsl.signum() > 0)
					tip += "，且库位上记录有库存";
				else if (sfsd != null)
				{
					// "-1" marks a manual lock; any other non-null value counts as an automatic
					// lock.
					if ("-1".equals(sfsd))
						tip += "，且库位被人工锁定";
					else
						tip += "，且库位被自动锁定";
				}

				throw new IllegalStateException(tip);
			}

			Map<String, String> zlxx = wmsdb.getSingleRow("SELECT zlh,storeTable FROM v_zyzl WHERE tph=?", 托盘条码);
			if (zlxx != null)
			{
				sql = "SELECT czr FROM qtzl WHERE tpbh=? AND lx=1 AND zt!=2";
				// An open instruction is tolerated only when it lives in qtzl and an unfinished
				// empty-pallet inbound (lx=1) qtzl row exists for this pallet. Its number is then
				// reused and no new qtzl row is inserted.
				if (!"qtzl".equals(zlxx.get("storeTable")) || !wmsdb.hasAnyData(sql, 托盘条码))
					throw new IllegalStateException(new StringBuilder("存在同托盘的未完成指令").append(zlxx.get("zlh")).toString());

				zlbh = new Integer(zlxx.get("zlh"));
			}

			zlxx = wmsdb.getSingleRow("SELECT zlbh FROM sc_gcgzb WHERE tpbh=? AND zt IN(0,1,3,4)", 托盘条码);
			if (zlxx != null)
				throw new IllegalStateException(new StringBuilder("出入库跟踪表中存在同托盘的未完成指令").append(zlxx.get("zlbh")).toString());
		}

		Qtzl qtzl = new Qtzl();

		qtzl.ckdm = 缺省仓库代码;
		qtzl.lx = "1";

		qtzl.tpbh = 托盘条码;

		// 空盘数量 must not be null, because it is also read with shortValue below.
		qtzl.sl = 空盘数量.toString();
		qtzl.ykcs = "0";
		qtzl.czr = new StringBuilder("设备").append(deviceID).toString();

		if (ServerUtil.isNull(目标设备))
		{
			Map<String, String> 入库库位信息 = 分配空盘入库库位(deviceID, qtzl.ckdm, 起始排号, 截止排号, 巷道号筛选);

			if (入库库位信息 == null)
				return null;

			System.out.println(new StringBuilder("请求入空盘的库位生成：").append(入库库位信息.get("kwbh")).toString());

			qtzl.kwbh = 入库库位信息.get("kwbh");
		}
		else
			qtzl.kwbh = 目标设备;

		// 尚无可沿用的空托入库指令时，生成新指令并记录
		if (zlbh == null)
		{
			zlbh = ServerUtil.nextInstNo(wmsdb, 1);

			if (logWriter.isInfoLevel())
				logWriter.info(new StringBuilder(String.valueOf(Thread.currentThread())).append("生成空托")
						.append(qtzl.tpbh).append("的入库指令，指令编号 ").append(zlbh).toString());

			String insertStmt = DB.prepareInsertStmt("qtzl", new String[]
			{ "zlbh", "lx", "ckdm", "kwbh", "tpbh", "sl", "ykcs", "czr" });

			Object[] fieldsValue = new Object[]
			{ zlbh, qtzl.lx, qtzl.ckdm, qtzl.kwbh, qtzl.tpbh, qtzl.sl, 0, qtzl.czr };

			wmsdb.preparedUpdate(insertStmt, fieldsValue, false);
		}

		Instruction inst = new Instruction(zlbh.intValue());
		inst.setFootprint(new String[]
		{ "zt", "qtzl" });
		inst.setTo(new StockCell(qtzl.kwbh));
		inst.setType("入库");
		inst.setRemark(new StringBuilder("空托盘入库,").append(托盘条码 != null ? new StringBuilder("托盘号 ").append(托盘条码).toString()
				: new StringBuilder("托盘数量 ").append(空盘数量).toString()).toString());

		// shortValue drops the high bits of counts outside the short range.
		inst.emptySalvers = 空盘数量.shortValue();
		inst.setPriority(203);

		return inst;
	}

	/**
	 * 为托盘分配一个存放空托盘的库位
	 * @param deviceID
	 * @param ckdm 仓库代码
	 * @param 起始排号 与<code>截止排号</code>均为空时，不限制托盘可入的库存范围
	 * @param 截止排号 为<code>null</code>或空时（但<code>起始排号</code>不空），仅限<code>起始排号</code>
	 * @param 巷道号筛选
	 * @return 库位信息，无可用库位时为 null
	 */
	private static Map 分配空盘入库库位(String deviceID, final Object ckdm, String 起始排号, String 截止排号,
			String 巷道号筛选)
	{
		// The stored statement must already have a WHERE clause, because filters are appended with
		// AND.
		String stmt = (String) wmsdb.getSingleField("SELECT SQL_string FROM sys_SQL_statements WHERE ID=?", "可入空托盘库位的提取语句");

		List<Object> 筛选参数 = new ArrayList<Object>();

		// 截止排号为空时，仅取起始排号所指定的排
		String 排筛选;
		if (ServerUtil.isNull(截止排号))
		{
			排筛选 = ServerUtil.isNull(起始排号) ? "1=1" // 不限
					: new StringBuilder("wmspai BETWEEN(").append(占位符列表(起始排号, 筛选参数)).append(")").toString(); // 限定1组
		}
		else
		{
			排筛选 = "wmspai BETWEEN ?  AND ?";
			筛选参数.add(起始排号);
			筛选参数.add(截止排号);
		}

		if (!ServerUtil.isNull(巷道号筛选))
			排筛选 += " AND hdh IN(" + 占位符列表(巷道号筛选, 筛选参数) + ")";

		int sep = stmt.lastIndexOf("ORDER BY");
		String stmt2;

		if (sep > 0)
		{
			// The filter goes just before the last ORDER BY. The character before it, normally a
			// space, is cut off and then put back with the tail.
			stmt2 = stmt.substring(0, sep - 1) + " AND " + 排筛选 + stmt.substring(sep - 1);
		}
		else
			stmt2 = stmt + " AND " + 排筛选;

		List<Object> 参数 = new ArrayList<Object>();
		// ckdm is bound first, ahead of the filter values, so its placeholder must come before the
		// appended filter.
		if (!ServerUtil.isNull(截止排号) || stmt.indexOf('?') > 0)
			参数.add(ckdm);
		参数.addAll(筛选参数);

		final Object[] args = 参数.isEmpty() ? null : 参数.toArray();

		stmt2 = stmt2 + " order by  ceng,nckw  asc";

		System.out.println("stmt2:" + stmt2);
		System.out.println("args:" + args);

		return wmsdb.getSingleRow(stmt2, args);
	}

	/**
	 * 将逗号分隔的取值列表转为占位符列表，取值依次加入参数
	 */
	private static String 占位符列表(String 列表, List<Object> 参数)
	{
		StringBuilder sb = new StringBuilder();
		for (String item : 列表.split(","))
		{
			String v = item.trim();
			// Example: "'01', 02" gives "?,?" with the values "01" and "02". Quotes are stripped
			// only when the value has them at both ends. Trailing empty items from split are
			// dropped.
			if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'"))
				v = v.substring(1, v.length() - 1);
			if (sb.length() > 0)
				sb.append(',');
			sb.append('?');
			参数.add(v);
		}
		return sb.toString();
	}

	private Instruction 监控系统请求生成空托盘出库指令(String kwsx, int 空盘数, String deviceID, boolean 强制生成新任务)
	{
		String orderByClauseForDistance = ServerUtil.getSpecifiedStatement(wmsdb, "空盘出库库位排序", null);

		if (ServerUtil.isNull(orderByClauseForDistance))
		{
			orderByClauseForDistance = "zsl DESC,lie,ceng,hdh";
		}

		Integer zlbh = null;
		Map<String, String> kwxx = null;
		final String czr = new StringBuilder("设备").append(deviceID).toString();

		if (!强制生成新任务)
		{
			// 沿用该设备尚未完成的空托出库指令
			String sql = "SELECT a.ckdm,a.zlbh,a.kwbh,a.sl,a.tpbh FROM qtzl a, kwjbxx b\n"
					+ "WHERE a.kwbh=b.kwbh AND b.sfsd IN(a.zlbh,0) AND b.sfwzzl='T'\n"
					+ " AND a.lx=0 AND a.czr=? AND a.zt IN(0,1) AND b.托盘个数>0";

			List<Object> 参数 = new ArrayList<Object>();
			参数.add(czr);
			if (!ServerUtil.isNull(kwsx))
				sql += " AND b.hdh IN(" + 占位符列表(kwsx, 参数) + ")";

			kwxx = wmsdb.getSingleRow(sql, 参数.toArray());
		}

		if (kwxx == null)
		{
			// 空盘数 is an int, so concatenating it into the SQL can only add a number.
			String sql = "SELECT ckdm,kwbh,sl,tpbh FROM v_kctp WHERE zsl<=" + 空盘数;
			List<Object> 参数 = new ArrayList<Object>();
			if (!ServerUtil.isNull(kwsx))
				sql += " AND hdh IN(" + 占位符列表(kwsx, 参数) + ")";

			sql += "\nORDER BY " + orderByClauseForDistance;

			kwxx = wmsdb.getSingleRow(sql, 参数.isEmpty() ? null : 参数.toArray());
		}
		else
		{
			zlbh = new Integer(kwxx.get("zlbh"));
		}

		if (kwxx == null)
			return null;

		Qtzl qtzl = new Qtzl();

		qtzl.lx = "0";

		qtzl.ckdm = kwxx.get("ckdm");

		qtzl.kwbh = kwxx.get("kwbh");
		qtzl.sl = kwxx.get("sl");
		qtzl.ykcs = qtzl.sl;

		qtzl.tpbh = kwxx.get("tpbh");

		// 无既有指令时，新增指令记录
		if (zlbh == null)
		{
			qtzl.czr = czr;

			List qtzls = new ArrayList(1);
			qtzls.add(qtzl);

			// The new instruction number comes from maintainQtzl. czr is set only on this path.
			zlbh = maintainQtzl(1, qtzls);
		}

		Instruction inst = new Instruction(zlbh.intValue());
		inst.setFootprint(new String[]
		{ "zt", "qtzl" });
		inst.setFrom(new StockCell(qtzl.kwbh));
		inst.setCarrier(qtzl.tpbh);
		inst.setType("整盘出库");
		// sl must parse as a short integer, otherwise NumberFormatException is thrown.
		inst.emptySalvers = Short.parseShort(qtzl.sl);

		return inst;
	}
}
