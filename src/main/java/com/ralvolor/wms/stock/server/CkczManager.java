/*
 * Serves warehouse operations: manageOperation takes a numeric operation code and routes it to one
 * routine. Most routines read and write the shared database handle wmsdb, and some build
 * Instruction tasks for the device system. A scanned pallet is matched to its newest v_zyzl
 * record, given a bin by getRkkw or getEmpuyPalletRkkw, and published by 下发指令给监控系统; 监控系统反馈指令执行状态
 * later writes the reported status back. wmsdb and logWriter are static and replaced by each
 * constructor call, so an instance must exist before any static helper runs. Blocks locking the
 * literals "TM" or "ckzl" exclude each other across instances, because string literals are
 * interned.
 */
package com.ralvolor.wms.stock.server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.foeris.y.common.exception.ConnectionException;
import com.jtg.webservice.server.EsbInfo;
import com.jtg.webservice.server.EsbRequest;
import com.jtg.webservice.server.EsbResult;
import com.jtg.webservice.server.WmsToWmsWebServiceSoapBindingQSServiceLocator;
import com.jtg.webservice.server.WmsToWmsWebServiceSoapBindingStub;
import com.usun.frame.server.PublicManager;
import com.ralvolor.wms.jkgl.server.WebServiceLogger;
import com.ralvolor.wms.stock.data.Constant;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.stock.data.Pdd;
import com.ralvolor.wms.stock.data.PddMx;
import com.ralvolor.wms.stock.data.Zkzl;
import com.ralvolor.wms.util.ServerUtil;
import com.ralvolor.wms.util.SysConstant;
import com.solrinix.dbvisit.DB;
import com.solrinix.frame.MaintainType;
import com.solrinix.log.LogWriter;
import com.solrinix.servlet.OperationInterface;
import com.solrinix.stock.Instruction;
import com.solrinix.util.SerialNumber;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import com.solrinix.stock.StockCell;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.servlet.ASService;
import java.util.Arrays;
import java.util.Vector;
import java.util.StringTokenizer;
import com.ralvolor.wcs.sdk.http.WcsHttpClient;
import com.ralvolor.wcs.sdk.protocol.TaskPublishRequest;
import com.ralvolor.wcs.sdk.protocol.TaskPublishResponse;
import com.ralvolor.wms.stock.data.Qtzl;
import com.solrinix.util.StringKit;
import java.math.BigDecimal;
import java.net.URL;

/**
 * Implements OperationInterface through manageOperation, which reaches almost every routine here;
 * several public methods, such as insertRow, updateRow, getRkkw and 获取指定托盘号的组盘任务, are also called
 * from inside the class.
 */
public class CkczManager
      implements OperationInterface, MaintainType,
                  SysConstant {

    private transient String lastPalletNo;
    /**
     * Shared by every instance and by the static helpers getRkkw, getEmpuyPalletRkkw, 手持下发指令,
     * 分配空盘入库库位 and createFullzkzl. Each constructor call replaces it, so all instances and static
     * helpers use the handle given last.
     */
    private static DB wmsdb;
    public static int 排号 = 10;
    Date date = new Date();
    /**
     * Passed only to CprkglManager when operation 3 deletes an unfinished inbound instruction.
     */
    private final DB erpdb;
    //写入wms日志库
    private static LogWriter logWriter;

    /**
     * Read once in the constructor. It is the fallback warehouse code when 下发指令给监控系统 gets no ckdm,
     * and the ckdm of the empty-pallet inbound rows built by 监控系统请求生成空托盘入库指令.
     */
    private final String 缺省仓库代码;
    final DB f5db;
    final DB f6db;

    /**分流中的托盘编号及其分流方向*/
    private Map<String, List<String>> 分流托盘列表 = new Hashtable<>();
    /**
     * 分流托盘列表 maps a route key "from>to" to the pallets sent that way, and this map gives each
     * pallet its route key. Both are filled by 生成托盘搬运指令 to spread pallets over several
     * destinations. Hashtable synchronizes each single get and put.
     */
    private Map<String, String> 托盘分流方向 = new Hashtable<>();

    /**
     * Round-robin lane number shared by getRkkw, getEmpuyPalletRkkw and getEmptyPalletCkkw.
     * checkHdh folds 0 and anything above 3 back to 1, so the lane queries see 1, 2 or 3. For
     * example, after a search on lane 3 the counter becomes 4, and the next checkHdh resets it to
     * 1.
     */
    public static int hdh=1;

    /**
     * 记录托盘到达时间的语句
     */
    private static final String sqlMarkPalletArrived =
                          " UPDATE sc_cells SET zjsmsj=getdate(),zjsmwz=?\n"
                        + "WHERE tpbh=? AND isBinding='Y' AND runStatus='待分选'";

    /****
     * 更新入库库位托盘状态的语句
     */
    static final String 更改入库库位托盘状态语句 =
                        " UPDATE kwjbxx SET 托盘个数=?,最近托盘放入时间=getdate(),最近放托盘指令号=?,tpbh=ISNULL(?,tpbh),sfwzzl=CASE WHEN ?>0 THEN 'T' ELSE sfwzzl END,zsl=CASE WHEN ?>0 THEN ? ELSE zsl END\n"
                      + "WHERE kwbh=? AND xnkw IN(0,3)";


    /**
     * Stores the handles. Because wmsdb and logWriter are static, this also changes them for every
     * other instance and for the static methods. Instance field initializers, including meslw and
     * jxslw declared further down, run before this body, so those loggers already exist when their
     * levels are set here.
     */
    public CkczManager(final DB wmsdb,
                       final DB erpdb, final DB f5db,
                       final DB f6db, final LogWriter logWriter) {
        CkczManager.wmsdb =wmsdb; 
        this.erpdb = erpdb;
        this.f5db = f5db;
        this.f6db = f6db;
        CkczManager.logWriter = logWriter;
        meslw.setLogLevel(3);
        jxslw.setLogLevel(3);
        // The query has no WHERE clause, so when ckxx holds several rows the code used is
        // whichever row getSingleField returns first.
        缺省仓库代码 = (String) wmsdb.getSingleField("SELECT dm FROM ckxx", null);
    }





    /**
     * Two loggers from WebServiceLogger. meslw records the calls and replies of the outbound
     * web-service requests in notifyMoveInst; jxslw records the decisions of applyEmptyPallet. The
     * constructor gives both level 3.
     */
    LogWriter meslw = WebServiceLogger.getInstance1(this.getClass().getName());
    LogWriter jxslw = WebServiceLogger.getInstance2(this.getClass().getName());


    /**
     * Routes one operation code to its routine. The second argument is either a single value,
     * which some cases use as is, or an Object[] that the other cases unpack by position. type is
     * params[0] when that element is an Integer, otherwise -1. Most cases return the routine's
     * result through ret, a few return directly, and an unknown code throws
     * IllegalArgumentException.
     */
    public Object manageOperation(final int operation, final Object none,
                                  Object user) throws Exception {
    	// params stays null when the argument is not an array, so every case that indexes params
    	// needs the caller to send an Object[].
    	Object[] params = none != null && none instanceof Object[]
                                               ? (Object[])none : null;
        final int type
      = params != null && params[0] instanceof Integer ? (Integer)params[0] : -1;
      Object ret = null;
      String filter;
      switch (operation) {
      case 0:
      	// The pallet check reports failure by returning the exception object instead of throwing
      	// it; a usable pallet gives null.
      	try {
              checkPalletUsable(wmsdb, (String) none);
          } catch (final Exception e) {
              ret = e;
          }
          break;
      case Constant.OPR_反馈指令状态:
          ret = 监控系统反馈指令执行状态((Instruction)none);
          break;
      case Constant.OPR_EXEC_INSTRUCTION:
          ret = 下发指令给监控系统((InstructionFacade)none);
          break;
      case 3: // 删除未完成的入库指令（入库确认）
          ret = new com.ralvolor.wms.cpgl.server.CprkglManager(wmsdb, erpdb).maintainCprkzl(3,
                (com.ralvolor.wms.cpgl.data.Cprkzl)params[0], (com.ralvolor.wms.cpgl.data.Cprkzl)params[1]);
          break;
      case 64: // 取消完成后修改库位：入库指令退回未完成，库位的库存数按库存重算
          // Expected params: [1] instruction number, [2] bin, [3] record number jlh, [4] quantity.
          // Only a completed row (zt '2') is set back to '0'; the bin and quantity appear only in
          // the log text.
          wmsdb.preparedUpdate("UPDATE cprkzl SET zt='0' WHERE jlh=? AND zlbh=? AND zt='2'",
                new Object[]{params[3], params[1]}, true);
          ServerUtil.log(wmsdb, "cprkzl", "取消完成", (String)params[1], "库位：" + params[2] + " 数量：" + params[4]);
          break;
      case 65: // 取消完成时删除库存记录
          // Both statements go in one call. The stock row matched by bin, product and batch is
          // deleted, then the bin's zsl is recomputed as the sum of what remains, or 0 when
          // nothing remains. ISNULL on both sides lets a null batch match a null or empty
          // parameter.
          wmsdb.preparedUpdate(Arrays.asList("DELETE FROM cpkcxx WHERE kwbh=? AND cpbh=? AND ISNULL(lpxx,'')=ISNULL(?,'')",
                "UPDATE kwjbxx SET zsl=(SELECT ISNULL(SUM(sl),0) FROM cpkcxx k WHERE k.kwbh=kwjbxx.kwbh) WHERE kwbh=?"),
                Arrays.asList(new Object[]{params[1], params[2], params[3]}, new Object[]{params[1]}), true);
          ServerUtil.log(wmsdb, "cpkcxx", "删除库存", (String)params[1], params[2] + " " + params[3]);
          break;
      case Constant.OPR_MT_ZKZL:
          // params[0] is the maintenance type for maintainZkzl, params[1] the transfer, params[2]
          // the target table name; the user's string form is recorded as operator.
          maintainZkzl((Integer)params[0], (Zkzl)params[1], (String)params[2], user.toString());
          break;
      case Constant.OPR_MT_ZL:
          // The optional fourth element names the status column; without it 'zt' is used.
          maintainInstruction(type,(Object[])params[1],
                (String)params[2], params.length > 3 ? (String)params[3] : "zt", (String)user);
          break;
      case Constant.OPR_MT_PDD:
    	  return maintainCpPdd(user.toString(), (Integer)params[0], params[1], (Pdd)params[2]);
      case Constant.OPR_GET_PDKW:
      	// The argument's text is appended verbatim into the WHERE clause, so it must be a complete
      	// SQL condition. Only rows with sl>0 are returned, ordered by bin and product.
      	filter=none.toString();

      	return wmsdb.getVDataWithException("SELECT jlh,kwbh,A.tpbh,NULL,0,0,cpbh,cpmc,cpgg1,cpgg2,cpgg3,lpxx,txm,zlzt,jldw,jzl,sl,NULL,NULL,gydw,NULL,1,rksj" 
                 + " FROM cpkcxx A,(SELECT ckmc ck, kwbh kw,tpbh,pai,lie,ceng,xnkw FROM kwjbxx)T WHERE ckmc=ck AND kwbh=kw AND sl>0 and "
                 +  filter + " ORDER BY kwbh,cpbh");
      case Constant.OPR_MT_CKPDJG:
          params = (Object[])none;
          recordPddJg((String)params[0], (PddMx)params[1]);
          break;
        case Constant.OPR_处理扫描到的托盘条码:
            // The optional trailing elements (height, weight, excluded lanes, reported pallet
            // type) are read only when the array is long enough.
            ret = 获取指定托盘号的组盘任务(
            	(String)params[0], (String)params[1],
            	params.length > 2 ? (Integer)params[2] : null,
            	params.length > 3 ? (Integer)params[3] : null,
            	params.length > 4 ? (String)params[4] : null,
            	params.length > 5 ? (Integer)params[5] : null);
            break;
        case Constant.OPR_DELETE_KCXX:
            deleteKcxx(none);
            break;
        case Constant.OPR_MT_PALLETS:
            // params[0] is the maintenance type (1 insert, 2 update, 3 delete) and params[1] the
            // pallets row as a column map.
            维护托盘信息表((Integer)params[0],(Map)params[1]);
            break;
        case Constant.OPR_MT_QT_ZL:
          ret = maintainQtzl(type, (List)params[1]);
          break;
        case Constant.OPR_获取可执行的任务:
            // Arguments: stacker id, outlets to skip, comma-separated instruction numbers to skip,
            // and quoted bins to skip.
            ret = 获取可执行的任务(
                  (String)params[0],
                  (Object[])params[1],
                  (String)params[2],
                  (String)params[3]);
            break;
        case Constant.OPR_EMPTY_SALVERS_AUTO_RETRIEVE_INSTRUCTION:
        	// The optional fourth element forces a new task instead of reusing the device's
        	// pending one; it defaults to false.
        	ret = 监控系统请求生成空托盘出库指令(
        	  (String)params[0], (Integer)params[1], (String)params[2],
              params.length > 3 ? (Boolean)params[3] : false);
        	break;
        case Constant.OPR_NOTIFY_PALLET_BACK:
            // The lock object is an interned string literal, so this waits for every other block
            // in the JVM synchronized on "ckzl". That serializes the back-to-stock confirmation
            // together with its stock difference check.
            synchronized ("ckzl") {
                ret = 监控系统上报托盘确认回库((Integer)none);
            }
            break;
        case 29: // {""}: a new box number (装箱入库); else the shallow cell for a pallet
            // The interned "TM" literal is also locked around the procedure calls in 获取可执行的任务 and
            // around the completion updates in 监控系统反馈指令执行状态, so number issuing here waits for
            // those blocks.
            synchronized("TM") {
              // With an array whose first element is not empty, that element is the reference bin
              // and the second element the excluded-bin list; without an array the argument itself
              // is the bin. Passing false lets bins with sfsd -1 be chosen as well.
              ret = params != null && "".equals(params[0]) ? ServerUtil.nextInstNo(wmsdb, 1) : 获取转入浅货位(
                    params != null ? (String)params[0] : (String)none,
                          params != null && params.length > 1 ? (String)params[1] : null,
                    false);
            }
          break;
        case 30: // {""}: a new mother-box number (装箱入库); else a whole-pallet transfer
            synchronized("TM") {
              // This case reads params.length, so it needs an Object[]. Without a fourth element
              // the operator defaults to the user.
              ret = params.length == 1 ? SerialNumber.getSerialNumber("cprkmxbh") : 生成整托盘转库指令((Instruction)params[0], (String)params[1],
                  (String)params[2],
                  params.length > 3 ? params[3].toString() : user.toString());
            }
            break;
        case Constant.OPR_反馈放货完成状态:
            监控系统反馈堆垛机放货完成状态((Instruction)none);
            break;
        case Constant.OPR_托盘寻位:
          ret = 获取托盘位置信息((String)none);
          break;
        case Constant.OPR_库存托盘直接出库:
        	库存托盘直接出库(user.toString(), (Map)none);
            break;
        case Constant.OPR_NOTIFY_PALLET_ARRIVED:
            监控系统通知托盘抵达指定设备((String)params[0], (String)params[1]);
            break;
        case Constant.OPR_LOCK_INVENTORY:
           lockInventory((String)params[0], (String)params[1]);
           break;
        case Constant.OPR_UNLOCK_INVENTORY:
          unlockInventory((String)params[0], (String)params[1]);
           break;
        case Constant.OPR_UPDATE_CPKCXX_FIELD:
           修改库存记录字段((String)params[0], (String)params[1],
                                  params[2], (String)params[3]);
    	   break;

        case 210:
            ret = applyEmptyPallet((String)params[0], (String)params[1]);
        break;

		case 300: // 新增装箱条码模板
			ret = 新增条码模板((Map) params[0]);
			break;
		case 301: // 打印：按模板生成箱条码 / 补打一箱
			// A single element is a box-label id to reprint; otherwise the elements are the
			// packing date, the template ids and the per-template quantities.
			ret = params.length == 1 ? 补打箱条码((String) params[0])
					: 生成箱条码((String) params[0], (Object[]) params[1], (Object[]) params[2]);
			break;
		case 303: // 修改模板或箱条码
			修改条码((Map) params[0]);
			break;
		case 304: //更新码垛规则 / 删除条码模板 [id]
			// The params array itself is bound as the parameter list of the statement.
			if (params.length == 1)
				wmsdb.preparedUpdate("DELETE FROM cpptm WHERE id=?", params, true);
			else
				更新码垛规则((String) params[0], (String) params[1]);
			break;
		case 305: // 质量状态汇单 / 记录本盘已经打印 [托盘条码]
			if (params.length == 1)
				wmsdb.preparedUpdate("UPDATE cprkzl SET remark='2' WHERE tpbh=? AND zt<>'2'", params, false);
			else
				ret = maintainZlztZhd(type, (Map) params[1]);
			break;
		case 306: //托盘条码打印信息变更通知 / 删除箱条码 [id]
			// A Map carries the new print count for a tpdy row; anything else is taken as the id
			// of a cpptm_bak box label to delete.
			if (params[0] instanceof Map)
				托盘号打印信息变更((Map) params[0]);
			else
				wmsdb.preparedUpdate("DELETE FROM cpptm_bak WHERE id=?", params, true);
			break;
		case 307:
			ret = 托盘条码生成((String) params[0]);
			break;
		case 308:
			单据码垛设定((String) params[0]);
			break;
		case 309:
			单据码垛设定解除((String) params[0]);
			break;
		case 310:
			// Builds and publishes a device-to-device transfer of the pallet params[2].
			ret = 下发转移任务给WCS((String) params[0],
					(String) params[1], (String) params[2]);
			break;
		case 311:
			ret = 机械手强制码盘完成Test((String) params[0],
					(String) params[1],(String) params[2], (Integer) params[3]);

			break;
		case 312:
			匹配箱型((String) params[0]);
			break;
		case 313:
			ret = 箱子到位确认Test((String) params[0],
					(String) params[1]);
			break;
		case 314://WMS手动强制组盘完成
			码盘强制组盘完成((String) params[0]);
			break;
		case 99:
			params=(Object[]) none;
			// params[0] is the moveInst instruction number, params[1] the notification type.
			this.notifyMoveInst((String)params[0], (String)params[1]);
			break;
        case Constant.OPR_WCS2018_FULLIN:
            // These three cases handle device reports about a full target bin, an occupied shallow
            // bin while putting away, and a stop while taking; the first two return the newly
            // chosen bin.
            ret = 满入任务处理((Instruction)none);
            break;
        case Constant.OPR_WCS2018_PUT_STOP:
            ret = 放货时浅货位有货任务处理((Instruction)none);
            break;
        case Constant.OPR_WCS2018_TAKE_STOP:
            ret = 生成浅货位转库任务((Instruction)none, user);
            break;
	    default:
	      throw new IllegalArgumentException("未定义" +
	                         operation);
      }
      return ret;
  }

	/****
	 * 托盘消息推送接口
	 */
	private void notifyMoveInst(String zlbh, String type) throws Exception {
		// Type "2" reports the finished lines of the instruction and type "3" asks for its
		// deletion, both through the SOAP operation replyPostingReverse; any other type makes no
		// remote call. Whenever the end of the method is reached, moveInst status becomes the
		// type, with the current finish time. A failed remote call throws first, so the row stays
		// unchanged.
		if("2".equals(type)) {//类型为2，通知异常入库的指令已完成
			// The endpoint URL and the stub credentials come from the sys_config rows keyed JKUrl,
			// user and password. A missing URL makes new URL throw MalformedURLException before
			// any request is sent.
			String url=(String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","JKUrl");
			JsonObject req = Json.object();
			JsonArray data = Json.array();
			// TOP 1 means this loop runs at most once. With no moveInst row the request still goes
			// out, without WmsNum and with an empty data array.
			List<Map<String,String>> order = wmsdb.getMappedRowsData("select top 1 djbh FROM moveInst  WHERE zlbh=? ", zlbh);
			for(int i=0;i<order.size();i++) {
				Map<String,String> one = order.get(i);
				req.add("WmsNum", one.get("djbh"));
				JsonArray entrys = Json.array();
				// Every moveInst line of the instruction becomes one entry in data, carrying
				// pallet, product, quantity and batch.
				List<Map<String,String>> args = wmsdb.getMappedRowsData("select * FROM moveInst  WHERE zlbh=?", new Object[]{zlbh});
				for(int j=0;j<args.size();j++) {
					JsonObject oneBill = Json.object();
					Map<String,String> two = args.get(j);
					// sl must be numeric text; a null or non-numeric value throws before anything
					// is sent.
					double sl = Double.parseDouble( two.get("sl"));
					String tpbh = two.get("tpbh");
					String cpbh = two.get("cpbh");
					String lpxx = two.get("lpxx");
					oneBill.add("PalletNo", tpbh);
					// Item, State, Unit and UnitName are always sent as empty strings.
					oneBill.add("Item", "");
					oneBill.add("Code", cpbh);
					oneBill.add("State", "");
					oneBill.add("Weight", sl);
					oneBill.add("Unit", "");
					oneBill.add("UnitName", "");
					oneBill.add("Lpxx", lpxx);
					data.add(oneBill);
				}
			}
			req.add("data", data);
			URL url1 = new URL(url);
			WmsToWmsWebServiceSoapBindingQSServiceLocator locator = new WmsToWmsWebServiceSoapBindingQSServiceLocator();
			WmsToWmsWebServiceSoapBindingStub stub = new WmsToWmsWebServiceSoapBindingStub(url1, locator);
			String username=(String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","user");
			String password=(String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","password");
			System.out.print(username);
			stub.setUsername(username);
			stub.setPassword(password);
			EsbInfo info = new EsbInfo();
			info.setRequestTime(ServerUtil.getTime());
			EsbRequest request = new EsbRequest();
			String back = null;
			EsbResult esbresult = new EsbResult();
			// The body is a one-element JSON array, for example
			// [{"WmsNum":"D1","data":[{"PalletNo":"P1",...}]}].
			JsonArray ja = new JsonArray();
			try {
				ja.add(req);
				request.setRequestInfo(ja.toString());
				meslw.log("call  returnCkdfinish with parameter "+ja.toString(), 3);
				// Transport errors are wrapped in IllegalStateException, with the original
				// exception as cause.
				esbresult = stub.replyPostingReverse(info, request);
			} catch (Exception e) {
				throw new IllegalStateException("搬运指令接口请求审核失败: "+e.getMessage(), e);
			}
			// Only status "S" counts as success. Anything else, including null, throws with the
			// returned message.
			back = esbresult.getEsbInfo().getReturnStatus();
			meslw.log("call insertCkdfinish back with parameter "+"Status:"+esbresult.getEsbInfo().getReturnStatus()+","+ esbresult.getEsbInfo().getReturnMsg(), 3);
			if(!"S".equals(back))
				throw new IllegalStateException("搬运指令接口请求审核失败: "+esbresult.getEsbInfo().getReturnMsg());
		}else if("3".equals(type)) {//类型为3，删除推送非同一出入库信息指令
			String url=(String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","JKUrl");
			JsonObject jo = new JsonObject();
			// Type "3" sends only the document number with Type "1", for example
			// [{"WmsNum":"D1","Type":"1"}].
			String djbh = (String) wmsdb.getSingleField("SELECT top 1 djbh  FROM moveInst WHERE zlbh =? ", zlbh);
			jo.add("WmsNum", djbh);
			jo.add("Type", "1");
			URL url1 = new URL(url);
			WmsToWmsWebServiceSoapBindingQSServiceLocator locator = new WmsToWmsWebServiceSoapBindingQSServiceLocator();
			WmsToWmsWebServiceSoapBindingStub stub = new WmsToWmsWebServiceSoapBindingStub(url1, locator);
			String username=(String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","user");
			String password=(String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","password");
			stub.setUsername(username);
			stub.setPassword(password);
			EsbInfo info = new EsbInfo();
			info.setRequestTime(ServerUtil.getTime());
			EsbRequest request = new EsbRequest();
			String back = null;
			EsbResult esbresult = new EsbResult();
			JsonArray ja = new JsonArray();
			try {
				ja.add(jo);
				request.setRequestInfo(ja.toString());
				meslw.log("call  deleteCkd  with parameter:"+ja.toString(), 3);
				esbresult = stub.replyPostingReverse(info, request);
			} catch (Exception e) {
				throw new IllegalStateException("搬运指令删除接口请求审核失败: "+e.getMessage(), e);
			}
			back = esbresult.getEsbInfo().getReturnStatus();
			meslw.log("call  deleteCkd back  with parameter:"+"Status:"+back+","+ esbresult.getEsbInfo().getReturnMsg(), 3);
			if(!"S".equals(back))
				throw new IllegalStateException("搬运指令删除接口请求审核失败: "+esbresult.getEsbInfo().getReturnMsg());
		}
		// Runs only after a successful call, or for types without a remote call; the type value
		// itself is stored as the status.
		String  sql = "UPDATE moveInst  SET status = ?,finish_time=?  WHERE zlbh=?";
		wmsdb.preparedUpdate(sql, new Object[]{type,ServerUtil.getTime(),zlbh}, false);
	}
	

    /****
     * 按维护类型维护质量状态汇单
     * @param type - 维护类型
     * @param fieldsData - 汇单字段数据
     * @return 汇单号
     */
    private String maintainZlztZhd(final int type,final Map fieldsData) {
    	// The key comes from the caller's map. Types 1, 2, 3 and 5 insert, update, delete and
    	// audit; any other type does nothing but return the key.
    	String table = "zlztzhd", primaryKey = "zhdh",keyValue=(String)fieldsData.get("zhdh");
    	switch(type){
    	// 增加
    	case 1:
    		// 维护主表
			if (keyValue == null || keyValue.length() == 0) {
				// A key is generated only when none was supplied. It is then written back into the
				// map so the inserted row carries it.
				keyValue = SerialNumber.getSerialNumber("zlztzhd");
			}
    		fieldsData.put(primaryKey, keyValue);
    		PublicManager.insertRow(wmsdb, table, fieldsData);
    		break;
    		//修改
    	case 2:
    		// zhdh and shzt are passed as the key columns of the update.
    		PublicManager.updateRow(wmsdb, table, new String[]{"zhdh","shzt"}, null, fieldsData);
    		break;
			// 删除
    	case 3:
    		// Only an unaudited record (shzt=0) may be deleted. A missing record throws the same
    		// message as an audited one.
    		if(wmsdb.hasAnyData("SELECT zhdh FROM zlztzhd WHERE zhdh=? AND shzt=0", keyValue))
    			wmsdb.preparedUpdate(
    					DB.prepareDeleteStmt("zlztzhd", "shzt=0 AND zhdh"),
    					new Object[]{keyValue}, true);
    		else
    			throw new IllegalArgumentException("只能删除未审核的单据");
    		break;
    		//审核
    		case 5:
    			// The audit procedure gets the key, the map's yhm value and the flag 1.
    			wmsdb.preparedUpdate(
    					"{ CALL p_checkZlztZhd(?,?,?)}"
    					,new Object[]{keyValue,fieldsData.get("yhm"),1},false);
    			break;
    		default:
    			break;
    	}
    	// The key is returned for every type, whether it was supplied or generated.
    	return keyValue;
    }

	/**用于手持的强制组盘
	 * 
	 * @param barcode - 箱条码
	 * @throws Exception
	 */
	public void 码盘强制组盘完成(final String barcode) throws Exception {
		// Looks up the open (zt=0) inbound order detail for a production order number and a
		// product; it supplies mxbh, ysdh, jzl and fjldw for the instruction rows.
		String select_rkd_sql="select b.ysdh,b.mxbh,b.jzl,b.fjldw from   cprkd a  left join  cprkdmx b on   a.ysdh=b.ysdh  where  a.djbh=? and  b.cpbh=?  and zt=0";
		String select_acc_gwh_sql=" select palno,cpbh,Batch,rkkw,生产订单号,max(Quant) sl,gwh,count(*) zsl,banz "
				+ "  from  ACC_TO_WMS_CODE where palno=(select palno  from  ACC_TO_WMS_CODE  where bar_code=?)  and  status='7'   "
				+ " group by  生产订单号,cpbh,Batch,banz,palno,rkkw,gwh ";
		String update_acc_8_sql="update ACC_TO_WMS_CODE  set  status='8'  where  palno=?";
		// jlh is computed as MAX(jlh)+1 inside the INSERT itself, so each statement of the batch
		// takes the next number when it runs; on an empty table the first number is 1.
		final String sqlInsertZl=
				"INSERT INTO cprkzl(jlh,mxbh,ckmc,ykcs,sl,zt,tpbh,zlbh,pzbh,czr,lpxx,zlzt,cpbh,bzl,fjldw,kwbh,banz)\n" +
						"SELECT jlh,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?\n" +
						"FROM (SELECT ISNULL(MAX(jlh), 0)+1 jlh FROM cprkzl)z";
		List sqls=new ArrayList();
		List values=new ArrayList();
		// Finds every box on the same pallet as the scanned barcode that is still in status '7'.
		// The grouping makes each row one production order, product, batch, shift and bin, with
		// zsl as its box count. No rows means nothing is written and nothing is published.
		List<Map<String,String>> MaterialXtdata=wmsdb.getMappedRowsData(select_acc_gwh_sql,new Object[]{barcode});
		if(MaterialXtdata.size()>0) {
			// One instruction number covers all groups of the pallet.
			Integer zlbh=ServerUtil.nextInstNo(wmsdb, 1);
			// The first group's gwh and palno identify the station and the pallet for the
			// follow-up task lookup.
			Map<String,String> data=MaterialXtdata.get(0);
			for(int i=0;i<MaterialXtdata.size();i++) {
				Map<String,String> accdata=MaterialXtdata.get(i);
				Map sdata=wmsdb.getSingleRow(select_rkd_sql, new Object[]{accdata.get("生产订单号"),accdata.get("cpbh")});
				Object jzl=wmsdb.getSingleField("select jzl from cpxx where  cpbh=?", accdata.get("cpbh"));
				// The product's units per box are checked before the order: a missing jzl throws
				// first, then a missing open order detail.
				if(jzl==null) {
					throw new IllegalArgumentException("WMS手动强制组盘完成箱号为："+barcode+"未设置件装量，请在物料档案中维护！物料号："+accdata.get("cpbh"));
				}
				if(sdata==null) {
					throw new IllegalArgumentException("WMS手动强制组盘完成箱号为："+barcode+"WMS未查询到与之匹配的单据。");
				}
				// The quantity is boxes times units per box; for example 12 boxes with jzl 24 give
				// 288.
				double rksl=Double.parseDouble(accdata.get("zsl").toString())*Double.parseDouble(jzl.toString());
				sqls.add(sqlInsertZl);
				// Values follow the column list after jlh: mxbh, warehouse LTCK, expected stock 0,
				// quantity, status 0, pallet, instruction number, order ysdh as pzbh, operator
				// text, Batch as lpxx, quality '2', product, bzl, fjldw, bin null and shift banz.
				values.add(new Object[] {							
					sdata.get("mxbh"),
					"LTCK",
					0,
					rksl,
					0,
					accdata.get("palno"),
					zlbh,
					sdata.get("ysdh"),
					"机械手码垛",
					accdata.get("Batch"),
					"2",
					accdata.get("cpbh"),
					sdata.get("jzl"),
					sdata.get("fjldw"),
					null,
					accdata.get("banz")
				});
				// The change to status '8' is queued after each insert, so for a pallet with
				// several groups the same update repeats for the same palno.
				sqls.add(update_acc_8_sql);
				values.add(new Object[] {accdata.get("palno")});
			}
			// Publishing happens only when the batch write reports success. The new rows carry a
			// null bin, so 获取指定托盘号的组盘任务 assigns one through getRkkw before it builds the inbound
			// task.
			if(sqls.size()>0&&wmsdb.preparedUpdate(sqls, values,false)){
				Instruction inst=获取指定托盘号的组盘任务(data.get("gwh"), data.get("palno"), 0, 0, null,
						0);
				if(inst!=null) {
					inst.setProducer(data.get("gwh"));
					InstructionFacade instFasade=new InstructionFacade();
					instFasade.setTable("cprkzl");
					instFasade.setCkdm("LTCK");
					instFasade.setInst(inst);
					// The returned number is discarded. A rejected publish throws RuntimeException
					// out of this method after the rows are already written.
					下发指令给监控系统(instFasade).intValue();
					return;
				}
			}
		}
	}

    /*****
     * 机械手强制码盘完成
     * @param palletNo - 托盘号
     * @param deviceCode - 设备编号
     * @param czlx - 操作类型
     * @param sl - 箱数
     * @return 最近的托盘号
     */
	public String 机械手强制码盘完成Test(String palletNo,String deviceCode,String czlx, int sl) throws ConnectionException {
		String sqlInsertZl=
				"INSERT INTO cprkzl(jlh,mxbh,ckmc,ykcs,sl,zt,tpbh,zlbh,pzbh,czr,lpxx,zlzt,cpbh,bzl,fjldw,kwbh)\n" +
						"SELECT jlh,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?\n" +
						"FROM (SELECT ISNULL(MAX(jlh), 0)+1 jlh FROM cprkzl)z";
		String select_ckzl_kjkc_sql="select max(zlbh) zlbh,sum(sl)-floor(SUM(a.sl)/MAX(a.bzl))*MAX(a.bzl)  cxs  from ckzl a  left join ckd  b  on  a.pzbh=b.ckdh "
						 +" where  b.zt='0'  and  a.zt='2' and tpbh=?";
		String select_palno_acc_sql="select cpbh,生产订单号,Batch  from ACC_TO_WMS_CODE  where palno=?  and  Status='7'";
		String select_scdd_sql="select b.ysdh,b.mxbh,b.jzl,b.fjldw from   cprkd a  left join  cprkdmx b on   a.ysdh=b.ysdh  where  a.djbh=? and  b.cpbh=?  and zt=0";
		String update_acc_sql="update ACC_TO_WMS_CODE  set Status='8' where  palno=? and Status='7'";
        List sqls=new ArrayList();
        List values=new ArrayList();
        // The pallet's status-7 row gives the production order and the product. An instruction
        // number is drawn even when sl is 0 and nothing is written.
        Map cpdata=wmsdb.getSingleRow(select_palno_acc_sql, palletNo);
		int zlbh=ServerUtil.nextInstNo(wmsdb, 1);
        if (sl != 0) {
        	
        	// Any exception inside, including a missing row or a non-numeric jzl, is swallowed, so
        	// the caller cannot tell whether rows were written.
        	try{
		    	Map sdata=wmsdb.getSingleRow(select_scdd_sql, new Object[]{cpdata.get("生产订单号"),cpdata.get("cpbh")});
		    	if(sdata!=null){
		    		String jzl=wmsdb.getSingleField("select jzl from cpxx where  cpbh=?", cpdata.get("cpbh")).toString();
		    		if(!jzl.equals("")&&jzl!=null){
		    			// The quantity is jzl times the box count; for example jzl 24 and sl 10
		    			// give 240.
		    			double rksl=Double.parseDouble(jzl)*sl;
		    			sqls.add(sqlInsertZl);
		    			values.add(new Object[] {							
		    				sdata.get("mxbh"),
		    				"LTCK",
		    				0,
		    				rksl,
		    				0,
		    				palletNo,
		            		zlbh,
			            	sdata.get("ysdh"),
			            	"机械手码垛",
			            	cpdata.get("lpxx"),
			            	"2",
			            	cpdata.get("cpbh"),
			            	sdata.get("jzl"),
			            	sdata.get("fjldw"),
			            	null
		    			});
			    		// Only rows of the pallet still in status '7' move to '8'.
			    		sqls.add(update_acc_sql);
						values.add(new Object[] {palletNo});
		    		}
					if(sqls.size()>0){
		    			wmsdb.preparedUpdate(sqls, values,false);
		    		}
		    	}
		    }catch(Exception e){
		    	// 出错时不写入指令，直接返回
		    }
         }
      return lastPalletNo;
	}

    /**
     * Handles a box reaching a stacking lane. The lane's current barcode is recorded first. When
     * config wms_wcs_ktpcrk is '0' and the box is known at that port in status '2', the method
     * either closes the largest waiting pallet of another product, or decides what happens to the
     * waiting boxes of this product. It always returns null.
     */
    private  Object 箱子到位确认Test(String tongd,String barcode) throws Exception{
        String seelect_acc_sql="select cpbh,Batch,port,gwh  from ACC_TO_WMS_CODE where status=?  and bar_code=?  and port=?";
        String select_group_by_gw_sql="select palno,gwh,count(*)sl,port,cpbh  from  ACC_TO_WMS_CODE  where Status='7' and port=?   and  cpbh!=?  group  by  gwh,palno,port,cpbh  order  by sl desc";
        String select_acc_gwh_sql=" select palno,cpbh,Batch,rkkw,生产订单号,sum(Quant) sl,gwh,count(*) zsl,banz   from  ACC_TO_WMS_CODE where status='7'  and port=? and  gwh=? and palno=?  group by  生产订单号,cpbh,Batch,banz,palno,rkkw,gwh ";

        String select_rkd_sql="select b.ysdh,b.mxbh,b.jzl,b.fjldw from   cprkd a  left join  cprkdmx b on   a.ysdh=b.ysdh  where  a.djbh=? and  b.cpbh=?  and zt=0";
        String select_acc_gwh_xt_sql=" select palno,cpbh,Batch,rkkw,生产订单号,Quant sl,bar_code,gwh,banz   from  ACC_TO_WMS_CODE where status='7'  and port=? and  cpbh=?";
        String update_lines_acc_sql="update StackLines_code  set code=? ,scsj=getdate() where Linid=?";

        String sqlInsertZl = "INSERT INTO cprkzl(jlh,mxbh,ckmc,ykcs,sl,zt,tpbh,zlbh,pzbh,czr,lpxx,zlzt,cpbh,bzl,fjldw,kwbh,banz)\n" +
                "SELECT jlh,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?\n" +
                "FROM (SELECT ISNULL(MAX(jlh), 0)+1 jlh FROM cprkzl)z";
        String update_acc_3_sql="update ACC_TO_WMS_CODE  set  status='3'  where  bar_code=?";
        List sqls =new ArrayList();
        List values =new ArrayList();
        // Runs before every check, so the lane records the barcode even when nothing else happens.
        wmsdb.preparedUpdate(update_lines_acc_sql,new Object[]{barcode,tongd},false);
        if(wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","wms_wcs_ktpcrk").equals("0")) {
            Map MaterialData = wmsdb.getSingleRow(seelect_acc_sql, new Object[]{"2",barcode, tongd});
            if (MaterialData != null ) {
                //随机码垛开始
                List<Map<String, String>> MaterialGroupdata =wmsdb.getMappedRowsData(select_group_by_gw_sql, new Object[]{tongd, MaterialData.get("cpbh")});
                // Six or more such waiting groups make the largest one close now.
                if (MaterialGroupdata.size() >= 6) {
                    Map<String,String> data=MaterialGroupdata.get(0);
                    List<Map<String, String>> MaterialAccdata = wmsdb.getMappedRowsData(select_acc_gwh_sql, new Object[]{data.get("port"), data.get("gwh"), data.get("palno")});
                    if (MaterialAccdata.size() > 0) {
                        for (int i = 0; i < MaterialAccdata.size(); i++) {
                            // A new instruction number is drawn for each order group inside the
                            // loop.
                            Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);//获组盘主编号
                            Map<String, String> accdata = MaterialAccdata.get(i);
                            Map sdata = wmsdb.getSingleRow(select_rkd_sql, new Object[]{accdata.get("生产订单号"), accdata.get("cpbh")});
                            if (sdata != null) {
                                //成功获取单体，单据
                                wmsdb.getSingleField("select jzl from cpxx where  cpbh=?",MaterialData.get("cpbh"));
                                // Here the quantity is the box count zsl, not multiplied by jzl.
                                double rksl =Double.parseDouble(accdata.get("zsl").toString());
                                sqls.add(sqlInsertZl);
                                values.add(new Object[]{sdata.get("mxbh"), "LTCK", 0, rksl,0, accdata.get("palno"), zlbh, sdata.get("ysdh"), "机械手码垛", accdata.get("Batch"), "2", accdata.get("cpbh"), sdata.get("jzl"), sdata.get("fjldw"),null, accdata.get("banz")});
                            }
                        }
                    }
                    if (sqls.size() > 0) {
                        if (wmsdb.preparedUpdate(sqls, values, false)) {
                            // The follow-up task uses the station and pallet of the largest group.
                            Instruction inst = 获取指定托盘号的组盘任务(data.get("gwh"), data.get("palno"), 0, 0, null, 0);
                            if (inst != null) {
                                InstructionFacade instFasade = new InstructionFacade();
                                instFasade.setTable("cprkzl");
                                instFasade.setCkdm("LTCK");
                                instFasade.setInst(inst);
                                下发指令给监控系统(instFasade).intValue();
                            }
                        }
                    }
                } else {
                    // Fewer than six groups: look at the waiting boxes of the same product at this
                    // port.
                    List<Map<String, String>> MaterialXtdata = wmsdb.getMappedRowsData(select_acc_gwh_xt_sql, new Object[]{tongd, MaterialData.get("cpbh")});
                    if (MaterialXtdata.size() > 0) {
                        Map<String, String> xtdata = MaterialXtdata.get(0);
                        // The query already filters on product, so this test passes exactly when
                        // the first waiting box also has the same Batch.
                        if ((MaterialData.get("cpbh").equals(xtdata.get("cpbh"))) &&
                                (MaterialData.get("Batch").equals(xtdata.get("Batch")))) {
                            Object xl = wmsdb.getSingleField("select StackRule  from  cpxx where cpbh=?", MaterialData.get("cpbh"));
                            wmsdb.getSingleField("select jzl from cpxx where  cpbh=?",MaterialData.get("cpbh"));
                            // The arriving box is set to status '3' only when its product has a
                            // StackRule.
                            if (xl != null) {
                                sqls.add(update_acc_3_sql);
                                values.add(new Object[]{barcode});
                            }
                            if (sqls.size() > 0) {
                                wmsdb.preparedUpdate(sqls, values, false);
                            }
                        } else {
                            // A different batch closes all waiting boxes of this product into one
                            // instruction, using the order detail found for the first of them.
                            Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);//获组盘主编号
                            Map<String, String> accdata = MaterialXtdata.get(0);
                            Map sdata = wmsdb.getSingleRow(select_rkd_sql, new Object[]{accdata.get("生产订单号"), accdata.get("cpbh")});
                            wmsdb.getSingleField("select jzl from cpxx where  cpbh=?",accdata.get("cpbh"));
                            if (sdata != null) {
                                for (int i = 0; i < MaterialXtdata.size(); i++) {
                                    Map<String, String> sdaccdata = MaterialXtdata.get(i);
                                    double rksl =Double.parseDouble(sdaccdata.get("sl").toString());
                                    sqls.add(sqlInsertZl);
                                    values.add(new Object[]{sdata.get("mxbh"), "LTCK", 0, rksl,0, sdaccdata.get("palno"), zlbh, sdata.get("ysdh"), "机械手码垛", sdaccdata.get("Batch"), "2", sdaccdata.get("cpbh"), sdata.get("jzl"), sdata.get("fjldw"),null, sdaccdata.get("banz")});
                                }
                            }
                            if (sqls.size() > 0) {
                                if (wmsdb.preparedUpdate(sqls, values, false)) {
                                    Instruction inst = 获取指定托盘号的组盘任务(accdata.get("gwh"), accdata.get("palno"), 0, 0, null, 0);
                                    if (inst != null) {
                                        InstructionFacade instFasade = new InstructionFacade();
                                        instFasade.setTable("cprkzl");
                                        instFasade.setCkdm("LTCK");
                                        instFasade.setInst(inst);
                                        下发指令给监控系统(instFasade).intValue();
                                    }
                                }
                            }
                        }


                    } else {
                        // No waiting box of this product: the arriving box goes to status '3' when
                        // its product has a StackRule.
                        Object xl = wmsdb.getSingleField("select StackRule  from  cpxx where cpbh=?", MaterialData.get("cpbh"));
                        if (xl != null) {
                                sqls.add(update_acc_3_sql);
                                values.add(new Object[]{barcode});
                        }
                        if (sqls.size() > 0) {
                            wmsdb.preparedUpdate(sqls, values, false);
                        }

                    }
                }




            }
        }

        return null;
    }


    /**
     * Sets each product's StackRule to the RuleID of a rule whose RuleName ends the product name
     * (LIKE '%'+RuleName). Products whose jzl is '0' or '1' are skipped.
     */
    private void 匹配箱型(String aa){
        wmsdb.preparedUpdate("UPDATE cpxx   SET   StackRule=StackRules.RuleID    FROM cpxx,StackRules    WHERE cpxx.cpmc  LIKE '%'+StackRules.RuleName  and  cpxx.jzl not in(?,?)",new Object[]{"0","1"},false);
    }






    /**
     * Unmarks the order detail so it no longer counts as the active stacking job.
     */
    private void 单据码垛设定解除(String mxbh){
        wmsdb.preparedUpdate("update cprkdmx set sfmd=0 where mxbh=?",mxbh,false);
    }



    private void 单据码垛设定(String mxbh){
        // Only one stacking job may be active: any detail with sfmd 1 on an open order (zt 0)
        // blocks a new one.
        if (wmsdb.hasAnyData("select 2 from cprkdmx a  left join cprkd b on a.ysdh=b.ysdh  where  b.zt=0  and a.sfmd=?", 1)) {
            throw new IllegalStateException("当前还有未完成的码垛任务!");
        }
        // The product must have both mpgz and mpjzl set, and the detail must not be marked yet;
        // ServerUtil.isNull on the result decides whether such a row was found.
        String mdxx=  wmsdb.getSingleField("select 2 from cprkdmx a  left join cpxx b on a.cpbh=b.cpbh  where  mpgz is not null  and mpjzl  is not null  and a.sfmd=0  and mxbh=?",mxbh).toString();
        if(ServerUtil.isNull(mdxx)){
            throw new IllegalStateException("当前物料未设置码垛信息！请在物料档案中设置！");
        }
        wmsdb.preparedUpdate("update cprkdmx set sfmd=1 where mxbh=?",mxbh,false);
    }


    /**
     * Issues the next pallet barcode for tpdy row id. The first two characters are kept and the
     * last six digits are incremented and zero-padded, so TP000123 becomes TP000124. TP999999
     * wraps to TP000000, because only the rightmost six digits of 1000000 are kept. The row keeps
     * the last issued number, and each issued one is also recorded in tpdyjl.
     */
    private Object 托盘条码生成(String id) {
        String sql = "select id,tpbh,LEFT(tpbh,2)+RIGHT('000000'+CAST(RIGHT(tpbh,6)+1 AS nvarchar(50)),6 ) xh from  tpdy    where  id=? ";
        String sql2 = "  update tpdy  set tpbh=(select LEFT(tpbh,2)+RIGHT('000000'+CAST(RIGHT(tpbh,6)+1 AS nvarchar(50)),6 ) xh from  tpdy    where  id=? )  where  id=?";
        String sql3 = "insert into tpdyjl(tpbh,dyrq)values(?,?)";
        Map<String, String> 条码模板信息;
        // The next number is read and stored under one lock, so the returned value, the stored
        // value and the print record all agree.
        synchronized (CkczManager.class) {
            条码模板信息 = wmsdb.getSingleRow(sql, new Object[]{id});
            wmsdb.preparedUpdate(sql2, new Object[]{id, id}, false);
        }
        Map<String, String> tms = new HashMap<String, String>();
        // An id with no tpdy row makes getSingleRow give null, and this line then throws.
        tms.put("tpbh", 条码模板信息.get("xh"));
        wmsdb.preparedUpdate(sql3, new Object[]{条码模板信息.get("xh"), new Date()}, false);
        return tms;
        }

    /**
     * Builds a 转库 task from device 起始设备ID to device 目标设备ID for the given pallet, with a fresh
     * number, table cpzyzl and warehouse LTCK, and publishes it. 下发指令给监控系统 rechecks both ends: a
     * start that is not a bin with xnkw 0, 3 or 4 turns the task into 入库 without a start, and the
     * producer becomes the source sent to devices.
     */
    Instruction 下发转移任务给WCS(String 起始设备ID,String 目标设备ID,String 托盘号) throws Exception {
        Map aa=wmsdb.getSingleRow("select *  from  cpxx  where  cpbh=?","666666666666");
        System.out.println(aa==DB.EMPTY);
        System.out.println(aa==null);
        wmsdb.getSingleField("select StackRule  from  cpxx where cpbh=?","666666666666");
        System.out.println(aa==DB.EMPTY);
        System.out.println(aa==null);
        System.out.println(aa.size());
        System.out.println(aa.isEmpty());

        StockCell from = new StockCell(起始设备ID);
        StockCell to = new StockCell(目标设备ID);
        Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);//获组盘主编号
        Instruction inst = new Instruction(zlbh);
        inst.setType("转库");
        inst.setFrom(from);

        inst.setProducer("一楼出入库口左");

        inst.setTo(to);
        inst.setCarrier(托盘号);
        inst.setFootprint(new String[]{"zt", "cpzyzl"});
        InstructionFacade instFasade = new InstructionFacade();
        instFasade.setTable("cpzyzl");
        instFasade.setCkdm("LTCK");
        instFasade.setInst(inst);
        System.out.println(inst.getProducer());
        System.out.println(inst.getPriority());
        下发指令给监控系统(instFasade);
        return inst;
    }

    /** A box-label template (cpptm) from the fields cpbh, color, sl, zxrq, gyslpxx, dysl. */
    private Boolean 新增条码模板(Map tms) {
        // The id is the current MAX(id)+1, or 1 for an empty table. zt '0' marks the template as
        // not yet printed, and 生成箱条码 later sets it to '2'.
        tms.put("id", wmsdb.getSingleField("SELECT ISNULL(MAX(id),0)+1 FROM cpptm", null));
        tms.put("zt", "0");
        // An empty packing date is removed, so the insert writes no value for it.
        if (ServerUtil.isNull(tms.get("zxrq"))) {
            tms.remove("zxrq");
        }
        PublicManager.insertRow(wmsdb, "cpptm", tms);
        return Boolean.TRUE;
    }

    /**
     * Boxes labelled from templates ids (cpptm): one mixed box holding quantity[i] of each, or for
     * a single template dysl boxes of its quantity. Each box gets a batch lpxx (yyMMdd and a
     * number) and a barcode txm (product, lpxx, quantity); its lines go to cpptm_bak, and the
     * templates count as printed. Returns the boxes' lpxx joined by ';'.
     */
    private String 生成箱条码(String zxrq, Object[] ids, Object[] quantity) {
        String day = new java.text.SimpleDateFormat("yyMMdd").format(new Date());
        int boxes = 1;
        // Only a single template prints several boxes: its dysl, raised to at least 1, sets the
        // count. Several templates always make one mixed box.
        if (ids.length == 1) {
            boxes = Math.max(1, ServerUtil.getInt(wmsdb.getSingleField("SELECT dysl FROM cpptm WHERE id=?", ids[0])));
        }
        StringBuilder ret = new StringBuilder();
        List sqls = new ArrayList();
        List values = new ArrayList();
        // The day's sequence continues after the number of distinct lpxx already stored with
        // today's prefix; with 3 earlier boxes, the first new lpxx ends in 0004.
        int next = ServerUtil.getInt(wmsdb.getSingleField("SELECT COUNT(DISTINCT lpxx) FROM cpptm_bak WHERE lpxx LIKE ?", day + "%"));
        // ids continue from the table's current maximum and are incremented once per inserted
        // line.
        int id = ServerUtil.getInt(wmsdb.getSingleField("SELECT ISNULL(MAX(id),0) FROM cpptm_bak", null));
        for (int b = 0; b < boxes; b++) {
            String lpxx = day + String.format("%04d", ++next);
            for (int i = 0; i < ids.length; i++) {
                Map<String, String> t = wmsdb.getSingleRow("SELECT cpbh,color,sl,zxrq,gyslpxx FROM cpptm WHERE id=?", ids[i]);
                if (t == null) {
                    throw new IllegalArgumentException("条码模板 " + ids[i] + " 不存在");
                }
                // An explicit quantity for the template overrides its stored sl.
                Object sl = quantity != null && quantity[i] != null ? quantity[i] : t.get("sl");
                // The barcode is the product number left-padded with '0' to ten characters, then
                // lpxx, then the integer part of the quantity as four digits. Product 12345 with
                // quantity 24.5 gives 0000012345, then lpxx, then 0024. Spaces inside cpbh also
                // become '0', and a longer product number or quantity is not cut.
                String txm = String.format("%10s", t.get("cpbh")).replace(' ', '0') + lpxx
                        + String.format("%04d", new BigDecimal(String.valueOf(sl)).intValue());
                // All inserts and updates are queued and written in one call after the loops, so a
                // missing template throws before anything is stored.
                sqls.add("INSERT INTO cpptm_bak(id,cpbh,color,gyslpxx,lpxx,sl,txm,zxrq,scsj) VALUES(?,?,?,?,?,?,?,?,GETDATE())");
                values.add(new Object[]{++id, t.get("cpbh"), t.get("color"), t.get("gyslpxx"), lpxx, sl, txm,
                        zxrq != null ? zxrq : t.get("zxrq")});
                sqls.add("UPDATE cpptm SET zt='2' WHERE id=?");
                values.add(new Object[]{ids[i]});
            }
            // The result joins the boxes' lpxx with ';', for example lpxx1;lpxx2 for two boxes.
            ret.append(ret.length() > 0 ? ";" : "").append(lpxx);
        }
        wmsdb.preparedUpdate(sqls, values, false);
        ServerUtil.log(wmsdb, "cpptm_bak", "打印箱条码", ret.toString());
        return ret.toString();
    }

    /** Reprint of box label id (cpptm_bak): its print time is renewed; returns its lpxx. */
    private String 补打箱条码(String id) {
        // Only the print time changes; the label's content is reused as stored.
        wmsdb.preparedUpdate("UPDATE cpptm_bak SET scsj=GETDATE() WHERE id=?", new Object[]{id}, true);
        return (String) wmsdb.getSingleField("SELECT lpxx FROM cpptm_bak WHERE id=?", id);
    }

    /** Changes template id (cpptm), or box label id (cpptm_bak) when lpxx is given. */
    private void 修改条码(Map tms) {
        // The id is removed so it is not among the changed columns and serves only as the key.
        Object id = tms.remove("id");
        if (ServerUtil.isNull(tms.get("zxrq"))) {
            tms.remove("zxrq");
        }
        // An lpxx key, even one with a null value, selects the box-label table cpptm_bak instead
        // of the template table.
        PublicManager.updateRow(wmsdb, tms.containsKey("lpxx") ? "cpptm_bak" : "cpptm", new String[]{"id"}, new Object[]{id}, tms);
    }

    private void 托盘号打印信息变更(Map Prlist){
        wmsdb.preparedUpdate("update tpdy  set dysl=? where id=?",new Object[]{Prlist.get("dysl"),Prlist.get("id")},false);
    }

    private void 更新码垛规则(String cpbh, String tongdao) {
        wmsdb.preparedUpdate("update cpxx set tongdao=? where cpbh=?", new Object[]{tongdao, cpbh}, false);
    }

    /**
     * Type 1 inserts a pallets row, type 2 validates and then updates it, type 3 deletes by tpbh;
     * any other type changes nothing but is still logged. Type 2 returns before the final log,
     * because updateRow writes its own log entry.
     */
    private void 维护托盘信息表(int type, Map d) {
        String primaryKey = "tpbh";
        String table = "pallets";

        switch (type) {
            case 1 :
                insertRow(table, d);
                break;

            case 2 :
                // A new tpzt is checked against other tables: 'E' needs no stock left on the
                // pallet, and 'B' needs no unfinished empty-pallet task for it.
                String tpzt = (String) d.get("tpzt");
                if (tpzt != null) {
                    String tpbh = (String) d.get(primaryKey);
                    if (tpzt.equals("E")) {
                        String sql = "SELECT 2 FROM cpkcxx WHERE tpbh=? AND sl>0";
                        if (wmsdb.hasAnyData(sql, tpbh)) {
                            throw new IllegalStateException("托盘" + tpbh + "还有库存记录");
                        }
                    } else if (tpzt.equals("B")) {
                        String sql = "SELECT 2 FROM qtzl WHERE tpbh=? AND zt<>2";
                        if (wmsdb.hasAnyData(sql, tpbh)) {
                            throw new IllegalStateException("托盘" + tpbh + "尚有未完成的空托盘出入库任务");
                        }
                    }
                }

                String processID = (String) d.get("ProcessID");
                // A new ProcessID must agree with the process of the pallet's bound cells and with
                // the quality state of its stock. Each check is skipped when no such value exists,
                // which is what the identity tests against DB.EMPTY and DB.NULL decide here.
                if (processID != null) {
                    String dczt, sql = "SELECT dczt FROM bound_cells WHERE tpbh=?";
                    dczt = (String) wmsdb.getSingleField(sql, d.get(primaryKey));
                    if (dczt != DB.EMPTY && dczt != DB.NULL && !dczt.equals(processID)) {
                        throw new IllegalArgumentException(String.format("新工序 %s 和绑定电芯的工序 %s不同", processID, dczt));
                    }

                    String zlzt;
                    sql = "SELECT zlzt FROM cpkcxx WHERE tpbh=? AND sl>0";
                    zlzt = (String) wmsdb.getSingleField(sql, d.get(primaryKey));
                    if (zlzt != DB.EMPTY && zlzt != DB.NULL && !zlzt.equals(processID)) {
                        throw new IllegalArgumentException(String.format("新状态 %s 和当前库存此托盘物料的状态 %s不同", processID, zlzt));
                        }
                }

                // A jrwz key, even with an empty value, must match the stock. An empty jrwz
                // requires that no stock bin holds the pallet; a non-empty jrwz requires the stock
                // to be on exactly that bin.
                if (d.containsKey("jrwz")) {
                    String jrwz = (String) d.get("jrwz");

                    String sql = "SELECT kwbh FROM cpkcxx WHERE tpbh=?";
                    String kwbh = (String) wmsdb.getSingleField(sql, d.get(primaryKey));
                    if (ServerUtil.isNull(jrwz)) {
                        if (!ServerUtil.isNull(kwbh)) {
                            throw new IllegalArgumentException(String.format("当前库存记录此托盘存放在库位 %s上", kwbh));
                        }
                    } else {
                        if (ServerUtil.isNull(kwbh)) {
                            throw new IllegalArgumentException(String.format("当前库存并没有此托盘的库存记录"));
                        }
                        if (!jrwz.equals(kwbh)) {
                            throw new IllegalArgumentException(String.format("当前库存记录此托盘存放在库位 %s上，而不是 %s", kwbh, jrwz));
                        }
                    }
                }

                // With a null key value, updateRow takes tpbh from the map and leaves it out of
                // the changed columns.
                updateRow(table, primaryKey, null, d);
                return;

            case 3 :
                wmsdb.preparedUpdate(DB.prepareDeleteStmt(table, primaryKey), d.get(primaryKey), false);
                break;

            default :
                break;
        }

        ServerUtil.log(wmsdb, table, type, primaryKey, d);
    }

    /**
     * Every key of the map must be a column of the table (compared ignoring case), otherwise the
     * insert is refused before anything is written. Column names and values are collected in one
     * pass, so they stay aligned.
     */
    public void insertRow(String table, Map fieldsValue) {
        Set<String> columns = tableColumns(table);
        String[] updatedFields = new String[fieldsValue.size()];
        List values = new ArrayList(updatedFields.length + 1);
        int i = 0;
        Iterator<Map.Entry> fields = fieldsValue.entrySet().iterator();
        while (fields.hasNext()) {
            Map.Entry field = fields.next();
            String name = (String) field.getKey();
            if (name == null || !columns.contains(name)) {
                throw new IllegalArgumentException(String.format("表 %s 中没有字段 %s", table, name));
            }
            updatedFields[i++] = name;
            values.add(field.getValue());
        }
        wmsdb.preparedUpdate(DB.prepareInsertStmt(table, updatedFields), values.toArray(), true);
    }

    private Set<String> tableColumns(String table) {
        // The case-insensitive ordering lets TPBH and tpbh both count as the column tpbh. An
        // unknown table gives an empty set, which maintainZkzl uses to reject the table name.
        Set<String> columns = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        List<Map<String, String>> rows = wmsdb.getMappedRowsData(
                "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME=?", new Object[]{table});
        if (rows != null) {
            for (Map<String, String> row : rows) {
                Object name = row.get("COLUMN_NAME");
                if (name != null) {
                    columns.add(name.toString());
                }
            }
        }
        return columns;
    }

    /**
     * Keys are one column name or an array of them. With keysValue null, the key values are read
     * from the map and those columns are kept out of the changes. Otherwise keysValue (one value
     * or an Object[]) is used, and every map entry is updated. Parameters are bound as the changed
     * values in map order, followed by the key values: keys "tpbh" with map {tpbh=P1, tpzt=E} give
     * [E, P1].
     */
    public void updateRow(String table, Object keys, Object keysValue, Map updatedFieldsAndValue) {
        List updatedFields = new ArrayList(updatedFieldsAndValue.size() + 1);
        List values = new ArrayList(updatedFields.size() + 1);
        String fieldName;
        int i = 0;
        Object[] keysValueArray = null;
        List keysFields = null;
        if (keysValue == null) {
            keysFields = new ArrayList(1);
            if (keys instanceof String) {
                fieldName = (String) keys;
                keysValueArray = new Object[]{updatedFieldsAndValue.get(fieldName)};
                keysFields.add(fieldName);
            } else if (keys instanceof String[]) {
                String[] keysArray = (String[]) keys;
                keysValueArray = new Object[keysArray.length];
                for (i = 0; i < keysArray.length; i++) {
                    fieldName = keysArray[i];
                    keysFields.add(fieldName);
                    keysValueArray[i] = updatedFieldsAndValue.get(fieldName);
                }
            }
        } else {
            if (keysValue instanceof Object[]) {
                keysValueArray = (Object[]) keysValue;
            } else {
                keysValueArray = new Object[]{keysValue};
            }
        }
        Iterator fields = updatedFieldsAndValue.entrySet().iterator();
        while (fields.hasNext()) {
            Map.Entry field = (Map.Entry) fields.next();
            fieldName = (String) field.getKey();
            if (keysFields != null && keysFields.indexOf(fieldName) >= 0) {
                continue;
            }
            updatedFields.add(fieldName);
            values.add(field.getValue());
        }
        if (keysValueArray != null) {
            for (i = 0; i < keysValueArray.length; i++) {
                values.add(keysValueArray[i]);
            }
        }
        wmsdb.preparedUpdate(DB.prepareUpdateStmt(table, updatedFields.toArray(new String[updatedFields.size()]), keys), values.toArray(), true);
        // Every update is logged with the key values and the whole map.
        ServerUtil.log(wmsdb, table, "修改指定表上字段的值", Arrays.asList(keysValueArray).toString(), updatedFieldsAndValue.toString());
    }

    private void 修改库存记录字段(String tpbh, String kwbh, Object 新值, String field) {
        // The column name is checked against the real columns of cpkcxx before it is concatenated
        // into the SQL text.
        if (field == null || !tableColumns("cpkcxx").contains(field)) {
            throw new IllegalArgumentException(String.format("表 %s 中没有字段 %s", "cpkcxx", field));
        }
        // The value is read before and after the update, so the log records both.
        String timeBefore = (String) wmsdb.getSingleField("SELECT " + field + " FROM cpkcxx WHERE kwbh=? AND tpbh=?", new Object[]{kwbh, tpbh});
        wmsdb.preparedUpdate("UPDATE cpkcxx SET " + field + "=? WHERE kwbh=? AND tpbh=?", new Object[]{新值, kwbh, tpbh}, true);
        String timeAfter = (String) wmsdb.getSingleField("SELECT " + field + " FROM cpkcxx WHERE kwbh=? AND tpbh=?", new Object[]{kwbh, tpbh});
        ServerUtil.log(wmsdb, "cpkcxx", "修改" + field, kwbh, tpbh + " 新值 " + timeAfter + " 之前值 " + timeBefore);
    }

    /**
     * 解除库位的出库锁定
     *
     * @param tpbh
     * @param kwbh
     */
    private void unlockInventory(String tpbh, String kwbh) {
        String CELL_LOCKED = "1";
        String CELL_UNLOCKED = "0";
        // Only a bin currently locked ('1') is unlocked and has its lock time cleared. The log
        // entry is written even when no row matched.
        String sql = "UPDATE kwjbxx SET zdcksd='" + CELL_UNLOCKED + "',sdsj=null WHERE kwbh=? AND zdcksd='" + CELL_LOCKED + "'";
        wmsdb.preparedUpdate(sql, kwbh, true);
        ServerUtil.log(wmsdb, "kwjbxx", "库位出库解锁", kwbh, tpbh);
    }

    /**
     * 对物资出库,锁库位
     *
     * @param tpbh
     * @param kwbh
     */
    private void lockInventory(String tpbh, String kwbh) {
        String CELL_LOCKED = "1";
        String CELL_UNLOCKED = "0";
        // Only an unlocked bin ('0') is locked with the current time; a bin already locked stays
        // as it was, and the log is written either way.
        String sql = "UPDATE kwjbxx SET zdcksd='" + CELL_LOCKED + "',sdsj=getdate() WHERE kwbh=? AND zdcksd='" + CELL_UNLOCKED + "'";
        wmsdb.preparedUpdate(sql, kwbh, false);
        ServerUtil.log(wmsdb, "kwjbxx", "库位出库锁定", kwbh, tpbh);
    }

    /**
     * 托盘抵达指定设备时，记录抵达时间和设备，并将托盘号写入设备状态
     *
     * @param 设备ID
     * @param 托盘号
     */
    private void 监控系统通知托盘抵达指定设备(String 设备ID, String 托盘号) {
        List sqls = new ArrayList(2);
        List values = new ArrayList(2);

        // Both updates go in one call: the pallet's bound cells get the scan time and the device,
        // and the device's status row stores the pallet in sbcs3.
        sqls.add(""
                + " UPDATE sc_cells SET zjsmsj=getdate(),zjsmwz=?\n"
                + "WHERE tpbh=? AND isBinding='Y' AND runStatus='待分选'");
        values.add(new Object[]{设备ID, 托盘号});

        sqls.add("UPDATE wxzd_sbztxx SET sbcs3=? WHERE sbid=?");
        values.add(new Object[]{托盘号, 设备ID});
        wmsdb.preparedUpdate(sqls, values, false);
    }

    /**
     * 按用户输入的明细将库存托盘直接出库，并向监控系统下发出库指令
     *
     * @param user
     * @param 用户输入信息
     */
    private void 库存托盘直接出库(String user, Map 用户输入信息) {
        // mx is taken out of the map, so the remaining entries are the header fields.
        List<Map> mx = (List) 用户输入信息.remove("mx");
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
            // A detail with jlh 0 gets its own instruction number and the nine-argument procedure
            // call. Every detail, those included, also gets the thirteen-argument call under the
            // shared document number.
            if (jlh.intValue() == 0) {
                zlbh = ServerUtil.nextInstNo(wmsdb, 1);
                if (logWriter.isInfoLevel()) {
                    logWriter.info(Thread.currentThread() + "库位" + kwbh + "托盘直接出库，指令编号 " + zlbh);
                }
                sqls.add("{CALL p_托盘直接出库(?,?,?,?,?,?,?,?,?)}");
                paramValues.add(new Object[]{user, zlbh, jlh, sl, 0,
                    ckmc, kwbh, tpcrk, bz});
                zlbhs.add(zlbh);
            }
            // The document number and the header fields are fetched once, on the first detail.
            if (ckdh == null) {//出库单号只生成一次
                ckdh = SerialNumber.getSerialNumber("ckd");
                cklx = (String) 用户输入信息.get("cklx");
                zlx = (String) 用户输入信息.get("zlx");
                zl = (String) 用户输入信息.get("zl");
                shdw = (String) 用户输入信息.get("shdw");
                khbh = (String) 用户输入信息.get("khbh");
            }
            sqls.add("{CALL p_托盘直接出库(?,?,?,?,?,?,?,?,?,?,?,?,?)}");
            paramValues.add(new Object[]{user, ckdh, jlh, sl, cklx, ckmc, kwbh, tpcrk, bz, zlx, zl, shdw, khbh});
            if (tpbhs.indexOf(tpbh) < 0) {
                tpbhs.add(tpbh);
            }
        }
        // All procedure calls are written before anything is sent to devices.
        wmsdb.preparedUpdate(sqls, paramValues, false);//先调用存储过程
        if (ckdh != null) {
            // The user's rights on module 10400005 form a bit set. Without bit 0x80 nothing is
            // sent: qx 0x81 continues, while 0x7F logs the document and stops.
            int qx = ServerUtil.getInt(wmsdb.getSingleField("SELECT qx FROM zc_yhmkqx WHERE yhm=? AND mkbm=?", new Object[]{user, "10400005"}));
            //用户在该模块上无 0x80 权限时不向监控系统下发指令
            if ((qx & 0x80) == 0) {
                ServerUtil.log(wmsdb, "ckd", "托盘出库", ckdh, tpbhs.toString());
                return;
            }
            // One row per instruction of the new document. 拣选 is 1 when the instruction takes less
            // than the expected stock, or when the warehouse has flagTpzx 1; that value makes it a
            // picking task below.
            String sql = "SELECT DISTINCT z.zlbh,z.tpbh,z.kwbh\n"
                    + ",CASE WHEN z.sl<z.ykcs OR c.flagTpzx=1 THEN 1 ELSE 0 END 拣选\n"
                    + "FROM ckzl z JOIN ckxx c ON z.ckmc=c.dm WHERE z.pzbh=? ORDER BY 1";
                Vector<List> zlxxs = wmsdb.getVDataWithPrepareStatement(sql, ckdh);
            for (List<String> zlxx : zlxxs) {
                zlbh = ServerUtil.getInt(zlxx.get(0));
                Instruction deviceInst = new Instruction(zlbh);
                deviceInst.setCarrier(zlxx.get(1));
                deviceInst.setFrom(new StockCell(zlxx.get(2)));
                if (!ServerUtil.isNull(tpcrk)) {
                    deviceInst.setProducer(tpcrk);
                }
                deviceInst.setType(zlxx.get(3).equals("1") ? "拣选出库" : "整盘出库");//0-整盘出库,1-拣选出库
                // The feedback URL is the URL of the current request from ASService, so this only
                // works inside a servlet request.
                deviceInst.feedbackURL = ASService.getCachedRequest().getRequestURL().toString();//反馈地址为当前请求地址
                // The remark is the pallet description that TF_出入库托盘信息 builds for this ckzl
                // instruction.
                deviceInst.setRemark((String) wmsdb.getSingleField("SELECT 托盘信息 a FROM TF_出入库托盘信息(?,'ckzl')", zlbh));
                deviceInst.setFootprint(new String[]{"zt", "ckzl"}); // the WCS's report names the instruction's table
                // A failed submission is only printed through debug; the loop goes on with the
                // next instruction.
                ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 5, deviceInst);
                if (ofs.isSuccess()) {
                    zlbhs.add(zlbh);
                } else {
                    debug("物料托盘直接出库到监控系统出错 " + ofs.getReturnedValue());
                }
            }
        } else if (zlbhs.size() > 0) {
            // Empty-pallet branch: each collected instruction is read back from qtzl and sent with
            // its pallet count.
            String sql = "SELECT DISTINCT z.sl,z.tpbh,z.kwbh\n"
                    + ",CASE WHEN z.sl<z.ykcs OR c.flagTpzx=1 THEN 1 ELSE 0 END 拣选\n"
                    + "FROM qtzl z JOIN ckxx c ON z.ckdm=c.dm WHERE z.zlbh=? ORDER BY 2";
            for (Integer zlh : zlbhs) {
                Map<String, String> zlxx = wmsdb.getSingleRow(sql, zlh);
                Instruction deviceInst = new Instruction(zlh);
                deviceInst.setCarrier(zlxx.get("tpbh"));

                deviceInst.setFrom(new StockCell(zlxx.get("kwbh")));
                if (!ServerUtil.isNull(tpcrk)) {
                    deviceInst.setProducer(tpcrk);
                }
                deviceInst.setType(zlxx.get("拣选").equals("1") ? "拣选出库" : "整盘出库");//0-整盘出库,1-拣选出库
                deviceInst.feedbackURL = ASService.getCachedRequest().getRequestURL().toString();//反馈地址为当前请求地址
                // sl must be integer text within short range, for example "3"; "3.0" would throw
                // NumberFormatException.
                short sl = Short.parseShort(zlxx.get("sl"));
                deviceInst.emptySalvers = sl;
                deviceInst.setRemark("出空盘,个数" + sl);
                deviceInst.setFootprint(new String[]{"zt", "qtzl"});
                ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 5, deviceInst);
                if (!ofs.isSuccess()) {
                    debug("空托盘直接出库到监控系统出错 " + ofs.getReturnedValue());
                }
            }
        }
        // The log names the document, or the list of empty-pallet instruction numbers when there
        // is none, together with the pallets involved.
        ServerUtil.log(wmsdb, ckdh != null ? "ckd" : "qtzl", "托盘出库", ckdh != null ? ckdh : zlbhs.toString(), tpbhs.toString());
    }

    private String 获取托盘位置信息(String 托盘号) {
        String x = null;
        // Asks the remote device system first. A non-null answer names the device carrying the
        // pallet and ends the search.
        ObjectFromServlet ofs = RemoteAccesser.commitRequest(99, 32, 托盘号);
        if (ofs.isSuccess()) {
            x = (String) ofs.getReturnedValue();
            if (x != null) {
                x = "在设备 " + x + " 上";
            }
            if (x == null) {
                // Not on a device: look for a bin that records the pallet with stock.
                String sql = "SELECT kwbh,托盘个数,sfsd,suolx,锁定人,锁定备注 FROM kwjbxx WHERE tpbh=? AND zsl>0";
                Map<String, String> xx = wmsdb.getSingleRow(sql, 托盘号);
                if (xx != null) {
                    int sfsd = ServerUtil.getInt(xx.get("sfsd"));
                    int tpgs = ServerUtil.getInt(xx.get("托盘个数"));
                    x = "存放库位：" + xx.get("kwbh");
                    // A pallet count of 0 on the bin is flagged as possibly not physically there.
                    if (tpgs == 0) {
                        x += "（可能实际不在库位上）";
                    }
                    x += "<BR/>";
                    // A positive sfsd is the number of the locking instruction, shown as inbound
                    // when suolx is '1' and outbound otherwise; -1 shows the person and remark of
                    // a manual lock; below -1 shows a device-fault lock; 0 adds nothing. For
                    // example, sfsd 1234 with suolx '1' appends 入库指令：1234.
                    if (sfsd > 0) {
                        x += ("1".equals(xx.get("suolx")) ? "入" : "出") + "库指令：" + sfsd;
                    } else if (sfsd < -1) {
                        x += "设备故障锁";
                    }
                    if (sfsd == -1) {
                        x += "锁定人：" + xx.get("锁定人");
                        x += "<BR/>";
                        x += "备注：" + xx.get("锁定备注");
                    }
                } else {
                    // Not in stock either: show the pending inbound goods from v_zyzl, with the
                    // quality name looked up in the code table; with no match the result stays
                    // null.
                    sql = "SELECT a.rkwz,a.rksl,b.mc FROM v_zyzl a,usun_dm_mc_dzb b WHERE a.tph=? AND b.sbm='zl' AND a.zlzt=b.dm";
                    xx = wmsdb.getSingleRow(sql, 托盘号);
                    if (xx != null) {
                        x = "待入库物资：" + xx.get("rkwz");
                        x += "<BR/>";
                        x += "<br>待入库数量：" + xx.get("rksl");
                        x += "<BR/>";
                        x += "<br>物资质量状态：" + xx.get("mc");
                    }
                }
            }
        } else {
            // A failed remote call throws with the text it returned.
            throw new RuntimeException((String) ofs.getReturnedValue());
        }
        return x;
    }

    private void 监控系统反馈堆垛机放货完成状态(Instruction 指令) {
        // emptySalvers is the number of empty pallets moved. A value of 0 counts as one pallet for
        // 托盘个数, but is still passed as 0 to the zsl and sfwzzl parts.
        int 空盘数 = 指令.emptySalvers;
        //无空盘数时按一个托盘计
        int 托盘数 = 空盘数;
        if (托盘数 == 0) {
            托盘数 = 1;
        }
        StockCell x;
        String sql;
        // The source bin is emptied first and stamped with the instruction number.
        if ((x = 指令.getFrom()) != null) {
            //取走托盘
            sql = " UPDATE kwjbxx SET 托盘个数=0,最近托盘取走时间=getdate(),最近取托盘指令号=? WHERE kwbh=? AND xnkw IN(0,3)";
            wmsdb.preparedUpdate(sql, new Object[]{指令.getNo(), x.getKwbh()}, false);
        }
        if ((x = 指令.getTo()) != null) {
            // A FULL_IN status only marks an empty target bin as holding one pallet, without a
            // time, pallet number or stock.
            if (Instruction.FULL_IN.equals(指令.getStatus())) {
                wmsdb.preparedUpdate(
                        " UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh=? AND 托盘个数=0 AND xnkw IN(0,3)",
                        new Object[]{x.getKwbh()}, false);
            } else {
                // Same statement as 更改入库库位托盘状态语句. For example, emptySalvers 5 sets 托盘个数 5, sfwzzl
                // 'T' and zsl 5, while 0 sets 托盘个数 1 and leaves sfwzzl and zsl unchanged.
                wmsdb.preparedUpdate(
                        " UPDATE kwjbxx SET 托盘个数=?,最近托盘放入时间=getdate(),最近放托盘指令号=?,tpbh=ISNULL(?,tpbh),sfwzzl=CASE WHEN ?>0 THEN 'T' ELSE sfwzzl END,zsl=CASE WHEN ?>0 THEN ? ELSE zsl END\n"
                        + "WHERE kwbh=? AND xnkw IN(0,3)",
                        new Object[]{托盘数, 指令.getNo(), 指令.getCarrier(), 空盘数, 空盘数, 空盘数, x.getKwbh()}, false);
            }
        }
    }

    /**
     * 出库确认后检查指令的剩余库存数量：有剩余返回 true，剩余为 0 返回 false，小于 0 抛出异常
     *
     * @param zlbh
     */
    private boolean 监控系统上报托盘确认回库(Integer zlbh) {
        CkczManager.wmsdb.callProcedure("p_出库确认", new Object[]{zlbh, null});
        String sql = "SELECT MAX(ykcs)-SUM(sl) cy FROM ckzl WHERE zlbh=?";
        String cy = (String) CkczManager.wmsdb.getSingleField(sql, zlbh);
        if (ServerUtil.isNull(cy)) {//无差额数据时直接放行
            return true;
        }
        double dblCy = ServerUtil.doubleValue(cy);
        if (dblCy < 0) {
            throw new RuntimeException("非法操作，指令 " + zlbh + " 操作库位的剩余库存数量 " + dblCy + " 小于0");
        } else if (dblCy > 0) {
            return true;
        }
        return false;
    }

    /**
     * 手动,自动整盘转库
     *
     * @param 请求指令 来源指令,没有时为 null
     * @param 转出库位
     * @param 转入库位
     * @param 操作人
     * @return 生成的转库指令，不满足转库条件时为 null
     */
    private Instruction 生成整托盘转库指令(Instruction 请求指令, String 转出库位, String 转入库位, String 操作人) {
        Instruction inst = null;
        //拣选回库指令不生成转库指令
        if (请求指令 != null && "拣选回库".equals(请求指令.getType())) {
            return inst;
        }
        // 0 stands for no request. The check lets the source bin be locked by the request itself
        // (sfsd equal to its number), as well as unlocked.
        Integer 指令编号 = 请求指令 != null ? 请求指令.getNo() : 0;
        String 检查语句 = "SELECT tpbh FROM kwjbxx c WHERE c.kwbh=? AND c.sfsd IN(0,?) AND c.zsl>0\n"
                + "AND EXISTS(SELECT 2 FROM kwjbxx r WHERE r.kwbh=? AND r.sfsd IN(0) AND r.zsl=0 AND r.托盘个数=0)\n"
                + "AND NOT EXISTS(SELECT 2 FROM V_NOFINISHTP WHERE kwbh IN(?,?))";
        //转出库位有库存、转入库位为空，且两库位都无未完成指令时才取得托盘号
        String 托盘号 = (String) wmsdb.getSingleField(检查语句, new Object[]{转出库位, 指令编号, 转入库位, 转出库位, 转入库位});
        // DB.EMPTY is compared by identity: any other value, meaning a pallet number was found,
        // means all conditions passed.
        if (托盘号 != DB.EMPTY) {
            String 备注 = null;
            if (请求指令 != null) {
                备注 = 请求指令 + " 触发转库";
            }
            Object params[] = new Object[]{null, 转出库位, 转入库位, 操作人, "", 备注};
            // params[0] is left null for the procedure to fill, and the new instruction number is
            // read back from it; the operator and the note go in at positions 3 and 5.
            wmsdb.callProcedure("p_生成整托盘转库指令", params, 0, 4);
            inst = new Instruction((Integer) params[0]);
            inst.setType("转库");
            inst.setCarrier(托盘号);
            inst.setFrom(new StockCell(转出库位));
            inst.setTo(new StockCell(转入库位));
            inst.feedbackURL = 请求指令 != null ? 请求指令.feedbackURL : null;
            inst.setFootprint(new String[]{"zt", "cpZkzl"});
        }
        return inst;
    }

	/**
	 * 为临时移回的浅托盘选择转入浅货位。
	 * @param 参考库位 这个托盘待前往的库位
	 * @param 排除的库位列表 以逗号分隔，需要排除的库位，库位用单引号括起来
	 * @param 永久 true 时只取 sfsd=0 的库位，false 时也取 sfsd=-1 的库位
	 * @return 最多两个候选库位
	 */
	private String[] 获取转入浅货位(String 参考库位, String 排除的库位列表, boolean 永久) {
		// x is the candidate bin and r the reference bin. The candidate must be in the same lane,
		// xnkw and warehouse as the reference, be neither the reference nor its wckw neighbour,
		// and have at least the reference's weight and height capacity. It must also be empty with
		// no pallet, its nckw neighbour must not be locked by an instruction, and its wckw
		// neighbour must be unlocked and empty.
		String sql = new StringBuilder("SELECT TOP 2 x.kwbh FROM kwjbxx x LEFT JOIN(SELECT kwbh,MAX(ISNULL(cpbh+'.'+lpxx, cpbh+'.'))wz,MAX(cpbh)cp FROM cpkcxx GROUP BY kwbh)a ON x.nckw=a.kwbh\r\n")//
				.append(",kwjbxx r LEFT JOIN (SELECT kwbh,MAX(ISNULL(cpbh+'.'+lpxx, cpbh+'.'))wz,MAX(cpbh)cp FROM cpkcxx GROUP BY kwbh)b ON r.kwbh=b.kwbh\r\n")//
				.append("WHERE x.sfsd IN(").append(永久 ? "0" : "0,-1")
				.append(") AND x.托盘个数=0 AND x.zsl=0")//
				.append("\r\n AND r.kwbh=? AND x.hdh=r.hdh AND x.xnkw=r.xnkw AND x.ckmc=r.ckmc AND x.kwbh NOT IN(r.kwbh,r.wckw)")//
				.append("\r\n AND ISNULL(x.kfwpzl,0)>=ISNULL(r.kfwpzl,0) AND ISNULL(x.kfwpgd,0)>=ISNULL(r.kfwpgd,0)")//
				.append("\r\n AND NOT EXISTS(SELECT 2 FROM kwjbxx k WHERE k.kwbh=x.nckw AND (k.sfsd>0))")//
				.append("\r\n AND NOT EXISTS(SELECT 2 FROM kwjbxx w WHERE w.kwbh=x.wckw AND (w.sfsd != 0 OR w.zsl>0))")//
				.toString();
		// Each position in the list is bound as a parameter, with surrounding quotes stripped. A
		// null or empty list adds no filter.
		List<Object> 参数 = new ArrayList<Object>();
		参数.add(参考库位);
		if (!ServerUtil.isNull(排除的库位列表)) {
			sql += "\r\n AND x.kwbh NOT IN(" + 占位符列表(排除的库位列表, 参数) + ")";
		}

		// The ordering puts bins without nckw first. Next come bins whose nckw neighbour holds the
		// same product and batch as the reference (0), only the same product (1), or anything else
		// (2). After that a matching or empty qysx, and then distance.
		sql += "\r\nORDER BY CASE WHEN x.nckw IS NULL THEN 0 ELSE 1 END";//非内侧位优先
		sql += "\r\n, CASE a.wz WHEN b.wz THEN 0 ELSE (CASE a.cp WHEN b.cp THEN 1 ELSE 2 END) END";// 产品相同,优先在一起
		sql += "\r\n ,CASE WHEN (x.qysx IS NULL OR x.qysx=r.qysx) THEN 0 ELSE 1 END";
		// Distance is (|column difference|+1)*(|level difference|+1). Two columns and one level
		// apart give 3*2=6; an adjacent bin on the same level gives 2*1=2.
		sql += "\r\n ,(ABS(CAST(x.lie AS INT)-CAST(r.lie AS INT))+1)*(ABS(x.ceng-r.ceng)+1)";// 与参考库位距离近的优先
		// Returns the first column of up to two rows. An empty result is logged together with the
		// statement and returned as an empty array.
		List<String> kwbh = wmsdb.getSingleVDataException(sql, 参数.toArray());
		if (kwbh.size() == 0) {
			debug("获取 " + 参考库位 + " 的临时转入浅货位 " + kwbh + " 语句：" + sql);
		}
		return kwbh.toArray(new String[kwbh.size()]);
	}

	/**
	 * 获得堆垛机当前可执行的任务
	 * @param 堆垛机 堆垛机编号
	 * @param 非这些出库口 不查询这些出库口的任务
	 * @param 排除特定指令号 以逗号分隔，不查询这些指令号的任务
	 * @param 要排除的库位 以逗号分隔，库位用单引号括起来，查询的任务中，起点库位不在这些库位之中
	 * @return 可执行的任务，没有时为 null
	 */
	private Instruction 获取可执行的任务(String 堆垛机, Object[] 非这些出库口, String 排除特定指令号, String 要排除的库位) {
		// Outbound tasks are looked at first. The comma lists become bound placeholders through
		// 占位符列表, and the best task has the lowest 优先级, then the lowest 双伸库位.
		StringBuffer sql = new StringBuffer("SELECT zlbh,ckkw,tpbh,优先级,出库口,wckw FROM v_待执行出库作业指令 WHERE 堆垛机=?");
		List<Object> 参数 = new ArrayList<Object>();
		参数.add(堆垛机);
		if (排除特定指令号 != null && 排除特定指令号.length() > 0) {
			sql.append(" AND zlbh NOT IN(").append(占位符列表(排除特定指令号, 参数)).append(')');
		}
		if (要排除的库位 != null && 要排除的库位.length() > 0) {
			sql.append(" AND ckkw NOT IN(").append(占位符列表(要排除的库位, 参数)).append(')');
		}
		if (非这些出库口 != null && 非这些出库口.length > 0) {
			sql.append(" AND 出库口 NOT IN(");
			for (int i = 0; i < 非这些出库口.length; i++) {
				if (i > 0) {
					sql.append(',');
				}
				sql.append('?');
				参数.add(非这些出库口[i]);
			}
			sql.append(')');
		}
		sql.append(" ORDER BY 优先级,双伸库位");
		Map<String, String> result = wmsdb.getSingleRow(sql.toString(), 参数.toArray());
		Instruction ret = null;
		if (result == null) {
			// Pending transfers are considered only when no outbound task is waiting and config
			// 自动扫描执行转库指令 is '1'; the statement and the parameter list are rebuilt from scratch.
			if ("1".equals(ServerUtil.getConfig(wmsdb, "自动扫描执行转库指令"))) {//扫描转库指令
				sql.setLength(0);
				sql.append("SELECT zlbh,zckw,zrkw,tpbh,出入库口 FROM v_待执行转库作业指令 WHERE 堆垛机=?");
				参数.clear();
				参数.add(堆垛机);
				if (排除特定指令号 != null && 排除特定指令号.length() > 0) {
					sql.append(" AND zlbh NOT IN(").append(占位符列表(排除特定指令号, 参数)).append(')');
				}
				if (要排除的库位 != null && 要排除的库位.length() > 0) {
					// The bin exclusions apply to both ends of a transfer. The list is therefore
					// expanded twice, and its values are added to the parameters twice, in the
					// same order as the placeholders.
					sql.append(" AND zckw NOT IN(").append(占位符列表(要排除的库位, 参数)).append(')');
					sql.append(" AND zrkw NOT IN(").append(占位符列表(要排除的库位, 参数)).append(')');
				}
				sql.append(" ORDER BY 优先级");
				result = wmsdb.getSingleRow(sql.toString(), 参数.toArray());
				if (result != null) {
					String zlbh = result.get("zlbh");
					ret = new Instruction(Integer.parseInt(zlbh));
					ret.setCarrier(result.get("tpbh"));
					ret.setFootprint(new String[] { "zt", "cpzkzl" });
					String zckw = result.get("zckw");
					String zrkw = result.get("zrkw");
					ret.setFrom(new StockCell(zckw));
					ret.setTo(new StockCell(zrkw));
					String crk = result.get("出入库口");
					// The outlet is set only when the column is not SQL NULL, tested by identity
					// with DB.NULL.
					if (crk != DB.NULL) {
						ret.setProducer(crk);
					}
					ret.setType("转库");
				}
			}
		} else {
			String 出库库位 = result.get("ckkw");
			String 浅货位 = result.get("wckw");
			String ckk = result.get("出库口");
			String zlbh = result.get("zlbh");
			int 优先级 = Integer.parseInt(result.get("优先级"));

			String sql2 = "SELECT 托盘信息 a,是否拣选 c FROM TF_出入库托盘信息(?, 'ckzl')";
			Map<String, String> zlxx = wmsdb.getSingleRow(sql2, zlbh);
			boolean 拣选出库 = "1".equals(zlxx.get("c"));
			// A deep bin with a wckw neighbour may need that shallow bin handled first. The
			// shallow bin only counts when it is unlocked and has nckw and sfwzzl set.
			if (浅货位 != DB.NULL) {
				sql2 = "SELECT tpbh,CASE WHEN zsl>0 THEN 1 ELSE 0 END 有货,托盘个数 FROM kwjbxx WHERE sfsd=0 AND kwbh=? AND nckw IS NOT NULL AND sfwzzl IS NOT NULL";
				Map<String, String> 浅库位信息 = wmsdb.getSingleRow(sql2, 浅货位);

				if (浅库位信息 != null) {
					// 先转库标记 0 takes the deep pallet directly, 1 moves it into the empty shallow
					// bin first, and 2 moves the shallow bin's pallet away first. Both moves need
					// no unfinished task on the shallow bin; case 2 also needs a nonzero pallet
					// count.
					int 先转库标记 = 0;
					if (浅库位信息.get("有货").equals("1")) {
						if (!"0".equals(浅库位信息.get("托盘个数"))
								&& !wmsdb.hasAnyData("SELECT 2 FROM V_NOFINISHTP WHERE kwbh=?", 浅货位)) {
							先转库标记 = 2;//有托盘,直接移入新的位置上
						}
					} else if (!wmsdb.hasAnyData("SELECT 2 FROM V_NOFINISHTP WHERE kwbh=?", 浅货位)) {
						先转库标记 = 1;//没货，转入浅货位
					}

					if (先转库标记 == 1) {
						String 备注 = new StringBuilder("深货位托盘出库前将其转入浅货位。出库指令号 ").append(zlbh).toString();

						Object[] params = new Object[] { null, zlbh, 出库库位, 浅货位, "自动程序", 备注 };
						// Procedure calls run under the shared "TM" lock, and params[0] receives
						// the new instruction number.
						synchronized ("TM") {
							wmsdb.callProcedure("p_将深货位出库托盘转入浅货位", params, 0, 4);
						}
						ret = new Instruction(((Integer) params[0]).intValue());
						ret.setCarrier(result.get("tpbh"));
						ret.setFootprint(new String[] { "zt", "cpZkzl" });
						ret.setFrom(new StockCell(出库库位));
						ret.setTo(new StockCell(浅货位));
						ret.setRemark(备注);
						if (ckk != DB.NULL) {
							ret.setProducer(ckk);
						}
						ret.setType("转库");
						ret.priority = 优先级;
						return ret;
					} else if (先转库标记 == 2) {
						// The shallow bin itself is excluded, and only permanently free bins (sfsd
						// 0) are accepted.
						String[] 转入库位 = 获取转入浅货位(出库库位, "'" + 浅货位 + "'", true);
						if (转入库位.length > 0) {
							String 备注 = "深货位托盘出库前，浅货位托盘直接转入新库位";
							// Here the fifth argument carries the outbound instruction's number,
							// and the operator is 自动程序.
							Object[] params = new Object[] { null, 浅货位, 转入库位[0], "自动程序", zlbh, 备注 };
							synchronized ("TM") {
								wmsdb.callProcedure("p_生成整托盘转库指令", params, 0, 4);
							}
							ret = new Instruction(((Integer) params[0]).intValue());
							ret.setCarrier(浅库位信息.get("tpbh"));
							ret.setFootprint(new String[] { "zt", "cpZkzl" });
							ret.setFrom(new StockCell(浅货位));
							ret.setTo(new StockCell(转入库位[0]));
							ret.setRemark(备注);
							if (ckk != DB.NULL) {
								ret.setProducer(ckk);
							}
							ret.setType("转库");
							// The transfer gets a priority one less than the outbound task's. When
							// no target bin is found, ret stays null and null is returned, so the
							// outbound task is not handed out this time.
							ret.priority = 优先级 - 1;
						}
						return ret;
					}
				}
			}
			// No shallow-bin step is needed: the outbound task itself is handed out, as picking
			// when TF_出入库托盘信息 reports it.
			ret = new Instruction(Integer.parseInt(zlbh));
			ret.setCarrier(result.get("tpbh"));
			ret.setFootprint(new String[] { "zt", "ckzl" });
			ret.setFrom(new StockCell(出库库位));
			ret.setRemark(zlxx.get("a"));
			if (ckk != DB.NULL) {
				ret.setProducer(ckk);
			}
			ret.setType(拣选出库 ? "拣选出库" : "整盘出库");
			ret.priority = 优先级;
		}
		return ret;
	}

	/**
	 * Fails when the pallet is already bound to a pending record in v_zyzl, naming the source
	 * table, or when a bin with stock records it. A pallet that passes both checks may be used.
	 */
	public static void checkPalletUsable(DB db, String palletNo) {
		// 检查托盘是否有待执行的指令
		Map record = db.getSingleRow("SELECT zlh,kw,storeTable FROM v_zyzl WHERE tph=?", palletNo);
		if (record != null) {
			// storeTable names are shown in readable form; any table not listed is reported as a
			// production stacking record.
			String table = (String) record.get("storeTable");
			if (table.equals("cprkzl")) {
				table = "入库指令";
			} else if (table.equals("qtzl")) {
				table = "空盘入库指令";
			} else if (table.equals("ckzl")) {
				table = "拣选回库指令";
			} else {
				table = "生产码垛记录";
			}
			throw new RuntimeException(palletNo + " 托盘已经绑定到指令 " + record.get("zlh") + "，库位 " + record.get("kw") + " ，记录来自表 " + table);
		}
		record = db.getSingleRow("SELECT kwbh FROM kwjbxx WHERE tpbh=? AND zsl>0", palletNo);
		if (record != null) {
			throw new IllegalArgumentException("系统记录托盘 " + palletNo + " 在库位 " + record.get("kwbh") + " 上");
		}
	}

	/**
	 * 维护转库指令表
	 * @param type 操作类型
	 * @param zl 转库指令主表
	 * @param table 维护的指令表名称
	 */
	void maintainZkzl(int type, Zkzl zl, String table, String user) throws InterruptedException {
		// The table name is concatenated into SQL, so it is checked first: a name with no columns
		// in INFORMATION_SCHEMA is rejected.
		if (table == null || tableColumns(table).isEmpty()) {
			throw new IllegalArgumentException("表 " + table + " 不存在");
		}
		Object zlbh = null;
		String czms = null;
		switch (type) {
			case 1 :
				java.util.Date scsj = new java.util.Date();
				List sqls = new ArrayList();
				List values = new ArrayList();

				// The target bin's current zsl is stored as zrkwkc, or null when the bin does not
				// exist.
				String zrkwkc = 获取目标库位上当前库存总数(zl.getZrck(), zl.getZrkw());
				zlbh = ServerUtil.nextInstNo(wmsdb, 1);
				if (logWriter.isInfoLevel()) {
					logWriter.info(Thread.currentThread() + "生成托盘" + zl.getTpbh() + "的转库指令，指令编号 " + zlbh);
				}
				sqls.add(DB.prepareInsertStmt(table, new String[] { "zlbh", "zcck", "zckw", "zrck", "zrkw", "zckwkc", "zrkwkc", "czr", "zctp", "zrtp", "bz", "zlztBgfx", "scsj" }));
				values.add(new Object[] { zlbh, zl.getCkdm(), zl.getKwbh(), zl.getZrck(), zl.getZrkw(), zl.zckwkc, zrkwkc, zl.czr, zl.getTpbh(), zl.getZrtp(), zl.bz, zl.zlztBgfx, scsj });
				//明细
				List zlmx = zl.getMx();
				//拼SQL
				String fieldList = 检查字段列表((String) zlmx.get(0));
				// Element 0 of the detail list is a comma-separated column list, checked by
				// 检查字段列表; elements 1 onward are Vectors of values in that order. For example,
				// ["cpbh,sl", [A,5], [B,3]] gives two INSERTs into the table name plus Mx, with
				// columns zlbh,cpbh,sl.
				int nField = new java.util.StringTokenizer(fieldList, ",").countTokens();
				// The instruction number is written into the statement text, so only the detail
				// values are bound.
				String zlmxInsertStmt = new StringBuffer("INSERT INTO ").append(table).append("Mx").append('(').append("zlbh").append(',').append(fieldList).append(")VALUES(").append(zlbh).append(',').append(DB.createQuestionMarks(nField)).append(')').toString();
				int n = zlmx.size();
				for (int i = 1; i < n; i++) {
					sqls.add(zlmxInsertStmt);
					values.add(((Vector) zlmx.get(i)).toArray());
				}
				System.out.println("sqls:" + sqls);
				wmsdb.preparedUpdate(sqls, values, false);
				czms = "增加";
				break;
			case 2 :
				// An edit changes only the target bin, its current stock and the note.
				zlbh = zl.getZlbh();
				zrkwkc = 获取目标库位上当前库存总数(zl.getZrck(), zl.getZrkw());
				//更新移入库位号、移入库位当前库存和备注
				wmsdb.preparedUpdate(DB.prepareUpdateStmt(table, new String[] { "zrkw", "zrkwkc", "bz" }, "zlbh"), new Object[] { zl.getZrkw(), zrkwkc, zl.bz, zl.getZlbh() }, true);
				czms = "修改";
				break;
			case 3 :
			case 5 :
				// Delete and mark-finished go through maintainInstruction and return before the
				// log here, because that method logs for itself.
				maintainInstruction(type, new Object[] { zl.getZlbh() }, table, "zt", user);
				return;
		}
		// Other types reach here with czms and zlbh null, so the log records them as null.
		ServerUtil.log(wmsdb, table, czms, String.valueOf(zlbh));
	}

	/**
	 * 检查以逗号分隔的字段名列表，每个字段名只能由字母、数字和下划线组成
	 * @param fieldList 字段名列表
	 * @return 原字段名列表
	 */
	private static String 检查字段列表(String fieldList) {
		StringTokenizer st = new StringTokenizer(fieldList, ",");
		// StringTokenizer skips empty pieces, so "a,,b" passes; a piece made only of spaces is
		// rejected. Character.isLetterOrDigit also accepts non-ASCII letters, so a name like 托盘个数
		// passes.
		while (st.hasMoreTokens()) {
			String field = st.nextToken().trim();
			if (field.length() == 0) {
				throw new IllegalArgumentException("字段名无效：" + fieldList);
			}
			for (int i = 0; i < field.length(); i++) {
				char c = field.charAt(i);
				if (!Character.isLetterOrDigit(c) && c != '_') {
					throw new IllegalArgumentException("字段名无效：" + field);
				}
			}
		}
		return fieldList;
	}

	private String 获取目标库位上当前库存总数(Object ck, Object kw) {
		Object d = wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?", kw);
		// DB.EMPTY, the no-row result, becomes null.
		return d != DB.EMPTY ? (String) d : null;
	}

	/**
	 * 盘点单的维护
	 * @param user 操作人
	 * @param type 类型
	 * @param oldID 旧的单号
	 * @param nw 盘点单
	 */
	String maintainCpPdd(Object user, int type, Object oldID, Pdd nw) {
		String tablePdd = "cpPdd";
		String czms = null;
		// The document number comes from the new document when one is given, otherwise from oldID;
		// delete and audit use oldID.
		String dh = nw != null ? nw.getDh() : oldID.toString();
		switch (type) {
			case 1 : {
				List sqls = new ArrayList();
				List values = new ArrayList();
				// A missing number is generated and stored into nw, so the header and every detail
				// use it.
				if (dh == null || dh.length() == 0) {
					nw.setDh(dh = SerialNumber.getSerialNumber("pdd"));
				}
				sqls.add(DB.prepareInsertStmt(tablePdd, new String[] { "dh", "rq", "ckmc", "bz", "托盘即时回库", "yhm" }));
				values.add(new Object[] { nw.getDh(), nw.getRq(), nw.getCkdm(), nw.getBz(), nw.托盘即时回库, user });
				String insertDetail = DB.prepareInsertStmt(tablePdd + "Mx", new String[] { "dh", "jlh", "kwbh", "tpbh", "cpbh", "cpmc", "cpgg1", "cpgg2", "cpgg3", "jldw", "jzl", "lpxx", "zlzt", "ykcs", "gydw", "txm", "cfwzxx", "rksj" });
				//明细
				List value = nw.getMx();
				for (int i = 0; i < value.size(); i++) {
					sqls.add(insertDetail);
					PddMx item = (PddMx) value.get(i);
					// Detail fields are renamed on the way: wzdm goes to cpbh, wzbh to lpxx, and
					// sl to ykcs, the expected count.
					values.add(new Object[] { nw.getDh(), item.jlh, item.getKwbh(), item.tpbh, item.getWzdm(), item.cpmc, item.cpgg1, item.cpgg2, item.cpgg3, item.jldw, item.jzl, item.getWzbh(), item.getZlzt(), item.getSl(), item.gydw, item.txm, item.cfwzxx, item.rksj });
				}
				wmsdb.preparedUpdate(sqls, values, false);
				czms = "增加";
				break;
			}

			case 3 :
				wmsdb.preparedUpdate(DB.prepareDeleteStmt(tablePdd, "dh"), new Object[] { oldID }, true);
				czms = "删除";
				break;
			case 5 :
				// The audit passes the user and the document number to p_finishPdd.
				wmsdb.callProcedure("p_finishPdd", new Object[] { user, oldID });
				czms = "审核";
				break;
		}
		// Any other type logs with a null action.
		ServerUtil.log(wmsdb, tablePdd, czms, dh);
		return dh;
	}

	void recordPddJg(String dh, PddMx record) {
		// Updates one count line keyed by record number and document. The values follow the four
		// changed columns, then jlh, then dh.
		String sql = DB.prepareUpdateStmt("cpPddMx", new String[] { "sjsl", "yk", "maoz", "piz" }, new String[] { "jlh", "dh" });
		wmsdb.preparedUpdate(sql, new Object[] { record.getSjsl(), record.yk, record.getMaoz(), record.getPiz(), record.jlh, dh }, true);
		StringBuffer info = new StringBuffer();
		info.append("库位").append(record.kwbh);
		info.append('，').append(record.wzdm);
		// The log text reads bin, product, optional batch, then '=' and the counted quantity.
		if (!ServerUtil.isNull(record.wzbh)) {
			info.append('，').append(record.wzbh);
		}
		info.append('=');
		info.append(record.getSjsl());
		ServerUtil.log(wmsdb, "cpPddMx", "记录盘点结果", dh, info.toString());
	}

    void maintainInstruction(int type, Object[] zlbhs, String table, String statusColumn, String user) {
        String czms = null;
        Object djbh = zlbhs[0];
        String sql;
        // The first number picks the pallet and bin for the log; cpZkzl reports the target pallet
        // and bin. cprkzl with type 7 looks the number up as jlh, so a cancel on cprkzl expects
        // record numbers.
        if ("cpZkzl".equalsIgnoreCase(table)) {
            sql = "SELECT zrtp tpbh,zrkw kwbh FROM cpzkzl WHERE zlbh=?";
        } else if ("qtzl".equalsIgnoreCase(table)) {
            sql = (new StringBuilder("SELECT tpbh,kwbh FROM ").append(table).append(" WHERE zlbh=?")).toString();
        } else if ("cprkzl".equalsIgnoreCase(table)) {
            if (type == 7) { // 取消完成时按记录号查找
                sql = (new StringBuilder("SELECT tpbh,kwbh FROM ").append(table).append(" WHERE jlh=?")).toString();
            } else {
                sql = (new StringBuilder("SELECT tpbh,kwbh FROM ").append(table).append(" WHERE zlbh=?")).toString();
            }
        } else {
            sql = (new StringBuilder("SELECT tpbh,kwbh FROM ").append(table).append(" WHERE zlbh=?")).toString();
        }
        Map zlxx = wmsdb.getSingleRow(sql, djbh);
        // The first instruction must still exist; otherwise nothing changes.
        if (zlxx == null) {
            throw new RuntimeException((new StringBuilder("指令 ")).append(djbh).append(" 不再存在").toString());
        }
        switch (type) {
            case 3: { // 删除未完成的指令
                // Delete: each number is paired with FINISHED for the status column written with a
                // trailing '!', so only unfinished rows are removed.
                Object[][] paramValues = new Object[zlbhs.length][2];
                for (int i = 0; i < zlbhs.length; i++) {
                    paramValues[i][0] = zlbhs[i];
                    paramValues[i][1] = Instruction.FINISHED;
                }
                wmsdb.batchUpdate(DB.prepareDeleteStmt(table, new String[]{"zlbh", (new StringBuilder(String.valueOf(statusColumn))).append("!").toString()})
                        , paramValues);
                czms = "删除";
                break;
            }

            case 5: { // 标示完成
                // Mark finished: each row's parameters are the new status FINISHED, the number,
                // and FINISHED again for the guard on the old status.
                Object[][] paramValues = new Object[zlbhs.length][3];
                for (int i = 0; i < zlbhs.length; i++) {
                    paramValues[i][0] = Instruction.FINISHED;
                    paramValues[i][1] = zlbhs[i];
                    paramValues[i][2] = Instruction.FINISHED;
                }
                wmsdb.batchUpdate(DB.prepareUpdateStmt(table, new String[]{statusColumn}, new String[]{"zlbh", (new StringBuilder(String.valueOf(statusColumn))).append("!").toString()})
                        , paramValues);
                czms = "标示完成";
                break;
            }

            case 7: { // 取消完成
                if ("cprkzl".equalsIgnoreCase(table)) {
                    // cprkzl rows are reverted by p_cancelFinishInstruction, with one call per
                    // record number.
                    List values = new ArrayList(zlbhs.length);

                    for (int i = 0; i < zlbhs.length; i++) {
                        values.add(new Object[]{table, zlbhs[i]});
                    }

                    wmsdb.batchUpdate("{CALL p_cancelFinishInstruction (?,?)}", values);
                } else {
                    // Other tables go back to READY with the user as czr, skipping rows that are
                    // already READY.
                    Object[][] paramValues = new Object[zlbhs.length][4];
                    for (int i = 0; i < zlbhs.length; i++) {
                        paramValues[i][0] = Instruction.READY;
                        paramValues[i][1] = user.toString();
                        paramValues[i][2] = zlbhs[i];
                        paramValues[i][3] = Instruction.READY;
                    }

                    sql = DB.prepareUpdateStmt(table, new String[]{statusColumn, "czr"}
                            , new String[]{"zlbh", (new StringBuilder(String.valueOf(statusColumn))).append("!").toString()});
                    wmsdb.batchUpdate(sql, paramValues);
                }

                czms = "取消完成";
                break;
            }
            default:
                break;
        }

        String zy = (new StringBuilder("托盘：")).append(zlxx.get("tpbh")).append(" 库位：").append(zlxx.get("kwbh")).toString();

        // Batch operations add the number of instructions to the log summary.
        if (zlbhs.length > 1) {
            zy = (new StringBuilder(String.valueOf(zy))).append(" 共操作指令数：" + zlbhs.length).toString();
        }

        ServerUtil.log(wmsdb, table, czms, (String) djbh, zy);
    }

    /**
     * 下发SDK
     *
     * @param an 待下发的指令
     * @return 指令编号
     * @throws Exception
     */
    public Integer 下发指令给监控系统(InstructionFacade an) throws Exception {
        // The source end is checked against kwjbxx. A bin with xnkw 0, 3 or 4 may get its sjcrkdz
        // swapped in, and a start that is no such bin turns a 转库 into 入库 without a start. The
        // target end is checked the same way, turning a 转库 into 整盘出库 without a target.
        final Instruction deviceInst = an.getInst();
        String kwbh = null;
        if (deviceInst.getFrom() != null) {
            System.out.println("deviceInst.getFrom():" + deviceInst.getFrom());
            kwbh = (deviceInst.getFrom()).getKwbh();
            System.out.println("KWBH:" + kwbh);
            // The check returns DB.EMPTY when no such bin exists and the stored sjcrkdz otherwise;
            // a non-empty sjcrkdz replaces the bin number sent to devices.
            String from = 检查目标库位是否可以下发给监控系统执行(kwbh);
            if (from == DB.EMPTY && deviceInst.getType().equals("转库")) {
                deviceInst.setType("入库");
                deviceInst.setFrom(null);
            }
            if (from != null && from.length() > 0) {
                (deviceInst.getFrom()).setKwbh(from);
            }
        }
        if (deviceInst.getTo() != null) {
            kwbh = (deviceInst.getTo()).getKwbh();
            String to = 检查目标库位是否可以下发给监控系统执行(kwbh);
            if (to == DB.EMPTY && deviceInst.getType().equals("转库")) {
                deviceInst.setType("整盘出库");
                deviceInst.setTo(null);
            }
            if (to != null && to.length() > 0) {
                (deviceInst.getTo()).setKwbh(to);
            }
        } else if (deviceInst.getFrom() == null) {
            deviceInst.getCarrier();
        }

        // Without a facade table, the instruction's own footprint supplies the status column and
        // the table; the table is then written back into the footprint.
        if (an.getTable() == null && deviceInst.getFootprint() != null) { // 指令自带所在的表（如检测完毕出库）
            an.setStatusColumn(deviceInst.getFootprint()[0]);
            an.setTable(deviceInst.getFootprint()[1]);
        }
        String table = an.getTable();
        if (table != null) {
            deviceInst.setFootprint(new String[]{an.getStatusColumn(), table});
        }

        // Instruction number 0 means not yet numbered, so one is drawn here.
        if (deviceInst.getNo() == 0) {
            final Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);

            if (logWriter.isInfoLevel()) {
                logWriter.info((new StringBuilder("下发指令")).append(deviceInst)
                        .append("给监控系统执行，指令编号 ").append(zlbh).toString());
            }
            deviceInst.setNo(zlbh.intValue());
        }
        final Integer zlbh = new Integer(deviceInst.getNo());
        //下发前查询出仓库dm
        Object ckdm = an.getCkdm();
        if (ckdm == null) {
            ckdm = 缺省仓库代码;
        }
        // 整盘出库时，如果仓库设置了flagTpzx，转换指令为拣选出库
        if ("整盘出库".equals(deviceInst.getType())
                && (wmsdb.hasAnyData("SELECT 2 FROM ckxx WHERE dm=? AND flagTpzx=1", ckdm))) {

            deviceInst.setType("拣选出库");

        }

        // 执行一个指令
        TaskPublishRequest request = new TaskPublishRequest();
        request.setContainer_code(deviceInst.getCarrier());
        // Without a source bin, the producer device is the start.
        if (deviceInst.getFrom() != null) {
            request.setFrom_location_no((deviceInst.getFrom()).getKwbh());
        } else {
            request.setFrom_location_no(deviceInst.getProducer());
        }
        //优先级
        final String type = deviceInst.getType();
        Integer priority = null;
        // Priorities: 入库 101, 转库 102, 整盘出库 103. Any other type, picking included, sends null.
        if ("入库".equals(type)) {
            priority = 101;
        } else if ("整盘出库".equals(type)) {
            priority = 103;
        } else if ("转库".equals(type)) {
            priority = 102;
        }
        request.setPriority(priority);
        request.setRemark(deviceInst.getRemark());
        request.setTask_code(zlbh.toString());
        // task_type is table.statusColumn.type, for example cprkzl.zt.入库; 监控系统反馈指令执行状态 reads the
        // part after the last '.' back as the task type.
        request.setTask_type(new StringBuilder(String.valueOf(table)).append(".").append(an.getStatusColumn()).append(".").append(type).toString());
        if (deviceInst.getRemark() != null) {
            request.setDisplay_message(deviceInst.getRemark());
        }
        (deviceInst.getCarrier()).substring(0, 2);

        request.setContainer_type(0);
        String 出库口 = null;
        // Without a target bin the destination is the goto device, else the producer; 出库口 is later
        // stored on count lines.
        if (deviceInst.getTo() != null) {
            request.setTo_location_no(deviceInst.getTo().getKwbh());
        } else {
            if (deviceInst.getGotoDevice() != null) {
                出库口 = deviceInst.getGotoDevice();
            } else {
                出库口 = deviceInst.getProducer();
            }

            request.setTo_location_no(出库口);
        }
        System.out.println("deviceInst.getCarrier():" + deviceInst.getCarrier());

        TaskPublishResponse response = WcsHttpClient.publichTask(request);
        String taskMessage = response.getMessage();
        System.out.println("错误信息" + taskMessage);
        // On a non-zero code, the message is cut to start ten characters after 'Exception' and
        // then thrown, so 'java.lang.RuntimeException: bin full' keeps ' bin full'. A message that
        // starts with 'Exception', or does not contain it, is thrown whole.
        if (response.getCode() != 0) {
            int indexException = taskMessage.indexOf("Exception");
            if (indexException > 0) {
                taskMessage = taskMessage.substring(Math.min(indexException + 10, taskMessage.length()));
            }
            throw new RuntimeException(taskMessage);
        }
        // A picking task leaves the pallet to come back, so hkzt is set to '0'.
        if ("拣选出库".equals(type)) { // 拣选后的托盘待送回（回库状态 hkzt 0）
            wmsdb.preparedUpdate("UPDATE ckzl SET hkzt=? WHERE zlbh=?", new Object[]{"0", zlbh}, false);
        }

        if (table != null) { // 更新源表状态
            // Source rows not yet FINISHED are set BUSY by instruction id. ckzl, qtzl and cprkzl
            // then also store the producer as tpcrk, in an update without the finished guard.
            if (!"cpPddMx".equalsIgnoreCase(table)) {
                String sql = (new StringBuilder(" ")).append(DB.prepareUpdateStmt(table, an.getStatusColumn()
                        , new String[]{(new StringBuilder(String.valueOf(an.getStatusColumn()))).append("!").toString(), an.getInstructionIDColumn()})).toString();
                wmsdb.preparedUpdate(sql, new Object[]{Instruction.BUSY, Instruction.FINISHED, zlbh}, false);
                if ("ckzl".equalsIgnoreCase(table) || "qtzl".equalsIgnoreCase(table) || "cprkzl".equalsIgnoreCase(table)) {// 同时记录托盘出入口
                    sql = DB.prepareUpdateStmt(table, new String[]{an.getStatusColumn(), "tpcrk"}, new String[]{an.getInstructionIDColumn()});
                    wmsdb.preparedUpdate(sql, new Object[]{Instruction.BUSY, deviceInst.getProducer(), zlbh}, false);
                }
            } else {
                // Count lines are matched by the last bin examined (the target when one exists)
                // and by the document ID, and get BUSY and the instruction number; cpgg1 then
                // stores the outlet.
                String sql = (new StringBuilder(" ")).append(DB.prepareUpdateStmt(an.getTable(), new String[]{an.getStatusColumn(), "zlbh"}
                        , new String[]{(new StringBuilder(String.valueOf(an.getStatusColumn()))).append("!").toString(), "kwbh", "dh"})).toString();
                //如果是排单出库更新排单表
                wmsdb.preparedUpdate(sql, new Object[]{Instruction.BUSY, zlbh, Instruction.FINISHED, kwbh, an.getID()}, false);
                wmsdb.preparedUpdate("update cpPddMx set cpgg1=? where zlbh=?", new Object[]{出库口, zlbh}, false);

            }
        }

        ServerUtil.log(wmsdb, table, "给监控下任务", zlbh.toString(),
                (new StringBuilder(" 托盘：")).append(deviceInst.getCarrier()).append("库位：").append(kwbh).toString());
        return zlbh;
    }

    /**
     * 下发SDK
     *
     * @param an 待下发的指令
     * @return 指令编号
     * @throws ConnectionException
     */
    public static Integer 手持下发指令(InstructionFacade an) throws ConnectionException {
        // Static variant. Any 转库 with a source is turned into 入库 without it before the target is
        // examined, so a 转库 with both ends becomes 入库 to its target; only a 转库 without a source
        // becomes 整盘出库. No kwjbxx check or sjcrkdz swap is made.
        final Instruction deviceInst = an.getInst();
        String kwbh = null;
        if (deviceInst.getFrom() != null) {
            System.out.println("deviceInst.getFrom():" + deviceInst.getFrom());
            kwbh = (deviceInst.getFrom()).getKwbh();
            System.out.println("KWBH:" + kwbh);
            if (deviceInst.getType().equals("转库")) {
                deviceInst.setType("入库");
                deviceInst.setFrom(null);
            }
        }

        if (deviceInst.getTo() != null) {
            kwbh = (deviceInst.getTo()).getKwbh();

            if (deviceInst.getType().equals("转库")) {
                deviceInst.setType("整盘出库");
                deviceInst.setTo(null);
            }
        }

        String table = an.getTable();
        if (table != null) {
            deviceInst.setFootprint(new String[]{an.getStatusColumn(), table});
        }

        if (deviceInst.getNo() == 0) {
            final Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);

            if (logWriter.isInfoLevel()) {
                logWriter.info((new StringBuilder("下发指令")).append(deviceInst).append("给监控系统执行，指令编号 ").append(zlbh).toString());
            }

            deviceInst.setNo(zlbh.intValue());
        }
        final Integer zlbh = new Integer(deviceInst.getNo());
        //下发前查询出仓库dm
        Object ckdm = an.getCkdm();
        // The fallback warehouse here is the literal LTCK rather than the code read from ckxx.
        if (ckdm == null) {
            ckdm = "LTCK";
        }
        // 整盘出库时，如果仓库设置了flagTpzx，转换指令为拣选出库
        if ("整盘出库".equals(deviceInst.getType())
                && (wmsdb.hasAnyData("SELECT 2 FROM ckxx WHERE dm=? AND flagTpzx=1", ckdm))) {
            deviceInst.setType("拣选出库");
        }
        // 执行一个指令
        TaskPublishRequest request = new TaskPublishRequest();
        request.setContainer_code(deviceInst.getCarrier());
        if (deviceInst.getFrom() != null) {
            request.setFrom_location_no((deviceInst.getFrom()).getKwbh());
        } else {
            request.setFrom_location_no(deviceInst.getProducer());
        }
        //优先级
        final String type = deviceInst.getType();
        Integer priority = null;
        if ("入库".equals(type)) {
            priority = 101;
        } else if ("整盘出库".equals(type)) {
            priority = 103;
        } else if ("转库".equals(type)) {
            priority = 102;
        }
        request.setPriority(priority);
        request.setRemark(deviceInst.getRemark());
        request.setTask_code(zlbh.toString());
        request.setTask_type(new StringBuilder(String.valueOf(table)).append(".").append(an.getStatusColumn()).append(".").append(type).toString());
        if (deviceInst.getRemark() != null) {
            request.setDisplay_message(deviceInst.getRemark());
        }
        // The first two characters of the pallet number select the container type from PalletType.
        // An empty PalletCode stops the publish, and any other value must parse as an integer.
        final String jqtpbh = (deviceInst.getCarrier()).substring(0, 2);
        final String container = wmsdb.getSingleField("select PalletCode from PalletType where TypeID=?", jqtpbh).toString();
        System.out.println("container:" + container);
        if (container.equals("") || container.length() == 0) {
            throw new IllegalArgumentException("下发任务错误,无效的托盘编号");
        }
        request.setContainer_type(Integer.parseInt(container));
        String 出库口 = null;
        // The destination is the target bin, or else the producer; there is no goto-device choice
        // here.
        if (deviceInst.getTo() != null) {
            request.setTo_location_no(deviceInst.getTo().getKwbh());

        } else {
            出库口 = deviceInst.getProducer();
            request.setTo_location_no(出库口);
        }
        TaskPublishResponse response = WcsHttpClient.publichTask(request);
        String taskMessage = response.getMessage();
        System.out.println("错误信息" + taskMessage);
        if (response.getCode() != 0) {
            int indexException = taskMessage.indexOf("Exception");
            if (indexException > 0) {
                taskMessage = taskMessage.substring(Math.min(indexException + 10, taskMessage.length()));
            }
            throw new RuntimeException(taskMessage);
        }
        // Source-table bookkeeping matches 下发指令给监控系统, without the picking hkzt step.
        if (table != null) { // 更新源表状态
            if (!"cpPddMx".equalsIgnoreCase(table)) {
                String sql = (new StringBuilder(" ")).append(DB.prepareUpdateStmt(table, an.getStatusColumn()
                        , new String[]{(new StringBuilder(String.valueOf(an.getStatusColumn()))).append("!").toString(), an.getInstructionIDColumn()})).toString();
                wmsdb.preparedUpdate(sql, new Object[]{Instruction.BUSY, Instruction.FINISHED, zlbh}, false);
                if ("ckzl".equalsIgnoreCase(table) || "qtzl".equalsIgnoreCase(table) || "cprkzl".equalsIgnoreCase(table)) {// 同时记录托盘出入口
                    sql = DB.prepareUpdateStmt(table, new String[]{an.getStatusColumn(), "tpcrk"}, new String[]{an.getInstructionIDColumn()});
                    wmsdb.preparedUpdate(sql, new Object[]{Instruction.BUSY, deviceInst.getProducer(), zlbh}, false);
                }
            } else {
                String sql = (new StringBuilder(" ")).append(DB.prepareUpdateStmt(an.getTable(), new String[]{an.getStatusColumn(), "zlbh"}
                        , new String[]{(new StringBuilder(String.valueOf(an.getStatusColumn()))).append("!").toString(), "kwbh", "dh"})).toString();
                //如果是排单出库更新排单表
                wmsdb.preparedUpdate(sql, new Object[]{Instruction.BUSY, zlbh, Instruction.FINISHED, kwbh, an.getID()}, false);
                wmsdb.preparedUpdate("update cpPddMx set cpgg1=? where zlbh=?", new Object[]{出库口, zlbh}, false);

            }
        }
        ServerUtil.log(wmsdb, table, "给监控下任务", zlbh.toString(), (new StringBuilder(" 托盘：")).append(deviceInst.getCarrier()).append("库位：").append(kwbh).toString());
        return zlbh;
    }

    /**
     * 检查目标库位是否可以下发给监控系统执行
     * 前提是库位的xnkw标志值为0,3,4
     *
     * @param kwbh 库位编号
     * @return 库位的sjcrkdz，不满足条件时为null
     */
    private String 检查目标库位是否可以下发给监控系统执行(Object kwbh) {
        return (String) wmsdb.getSingleField("SELECT sjcrkdz FROM kwjbxx WHERE kwbh=? AND xnkw IN(0,3,4)", kwbh);
    }

    /**
      * 监控系统反馈指令执行状态
      * @param instruction 指令
      */
    private String 监控系统反馈指令执行状态(Instruction instruction) throws Exception {
        System.out.println("监控系统反馈指令执行状态");
        String mesURL=(String)wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","SapUrl");
        // The footprint carries [status column, table] as set at publish time; both are
        // concatenated into SQL below.
        String[] footprint = instruction.getFootprint();
        String field = footprint[0];
        String table = footprint[1];
        Integer zlbh = new Integer(instruction.getNo());
        Object status = instruction.getStatus();
        //获取实际入库货位
        String 实际入库库位 = (instruction.getTo() != null)?instruction.getTo().getKwbh():null;
        String taskType = instruction.getType();
        // The reported type may be the full task_type. Only the text after the last '.' is kept,
        // so cprkzl.zt.入库 becomes 入库.
        int indexSep = taskType.lastIndexOf('.');
        if(indexSep > 0){
            taskType = taskType.substring(indexSep + 1);
            System.out.println("taskType:"+taskType);
        }
        // A 拣选回库 report on ckzl or cpPddMx updates hkzt instead of the instruction's own status.
        if("拣选回库".equals(taskType)){
            if("ckzl".equals(table) || "cpPddMx".equals(table)){
                field="hkzt";
            }else{
                field="zt";
            }
        }

        // Every status other than the string '2' is written at once.
        if (!"2".equals(status)) {
            String Update_zlzt = "update "+table.toString()+" set "+field+" = ? where zlbh=?";
            wmsdb.preparedUpdate(Update_zlzt, new Object[] { status, zlbh }, false);
        }

        //对比,若不一致修改库位,入库库位与入库有可能不同(入库不成功)

        if (实际入库库位 != null) {
            // When the reported bin differs from the stored one, a cprkzl row that is already
            // finished ('2') only marks its stored bin as holding a pallet. Otherwise, when there
            // is no pzbh, or its inbound order is open with sflz 1, the row's bin and ykcs follow
            // the actual bin.
            if (table.equals("cprkzl")) {
                String sql = "SELECT kwbh,pzbh,zt FROM " + table + " WHERE zlbh=?";
                Map<String,String> fieldsValue = wmsdb.getSingleRow(sql,zlbh);
                //保存pzbh
                if (fieldsValue != DB.EMPTY && !fieldsValue.get("kwbh").equals(实际入库库位)) {
                    String pzbh = fieldsValue.get("pzbh");
                    if("2".equals(fieldsValue.get("zt"))){
                        //把标识设置为已处理，不再修改库位
                        wmsdb.preparedUpdate("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh IN(?)", new Object[]{fieldsValue.get("kwbh")}, false);
                        log(String.format("cprkzl 满入处理,反馈时入库任务 %d 已经提前完成。反馈入库库位 %s", zlbh, 实际入库库位), "WCS任务反馈");
                    }else if(ServerUtil.isNull(pzbh)
                            || wmsdb.hasAnyData("SELECT 2 FROM cprkd WHERE ysdh=? AND zt=0 AND sflz=1", pzbh)){
                        String updateStmt = DB.prepareUpdateStmt(table, new String[]{"kwbh","ykcs"},"zlbh");
                        Object 实际入库库位当前库存总数=wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?",实际入库库位);
                        wmsdb.preparedUpdate(updateStmt, new Object[]{实际入库库位,实际入库库位当前库存总数, zlbh}, false);
                    }
                }
            }else if (table.equals("ckzl") && ("入库".equals(taskType) || "拣选回库".equals(taskType))) {
                //对比库位错误修改
                String sql = "SELECT kwbh,pzbh,zt FROM " + table + " WHERE zlbh=?";
                // ckzl for 入库 or 拣选回库 follows the same rule, with the outbound document needing zt
                // 0 and sflz 0.
                Map<String,String> fieldsValue = wmsdb.getSingleRow(sql,zlbh);
                //保存pzbh
                if (fieldsValue != DB.EMPTY && !fieldsValue.get("kwbh").equals(实际入库库位)) {
                    String pzbh = fieldsValue.get("pzbh");
                    if("2".equals(fieldsValue.get("zt"))){
                        //把标识设置为已处理，不再修改库位
                        wmsdb.preparedUpdate("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh IN(?)", new Object[]{fieldsValue.get("kwbh")}, false);
                        log(String.format("ckzl 反馈时出库任务 %d 已经提前完成。反馈入库库位 %s", zlbh, 实际入库库位), "WCS任务反馈");
                    }else if(wmsdb.hasAnyData("SELECT 2 FROM ckd WHERE ckdh=? AND zt=0 AND sflz=0", pzbh)){
                        String updateStmt = DB.prepareUpdateStmt(table, new String[]{"kwbh","ykcs"},"zlbh");
                        Object 实际入库库位当前库存总数=wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?",实际入库库位);
                        wmsdb.preparedUpdate(updateStmt, new Object[]{实际入库库位,实际入库库位当前库存总数, zlbh}, false);
                    }
                }
            }
            else if(table.equals("qtzl")){
                // qtzl moves to the reported bin only while an unfinished inbound (lx 1) row
                // exists; otherwise the mismatch is only logged.
                String sql = "SELECT kwbh FROM " + table + " WHERE zlbh=?";
                System.out.println("qtzl back:"+zlbh);
                Map<String,String> fieldsValue = wmsdb.getSingleRow(sql,zlbh);
                if (fieldsValue != null && !fieldsValue.get("kwbh").equals(实际入库库位)) {
                        if(!wmsdb.hasAnyData("SELECT 2 FROM qtzl WHERE zlbh=? AND lx=1 AND zt!=2", zlbh)){
                            log(String.format("qtzl 反馈时空盘任务 %d 已经提前完成。反馈入库库位 %s", zlbh, 实际入库库位), "WCS任务反馈");
                        }else{
                            String updateStmt = DB.prepareUpdateStmt(table, new String[]{"kwbh","ykcs"},"zlbh");
                            Object 实际入库库位当前库存总数=wmsdb.getSingleField("SELECT zsl FROM kwjbxx WHERE kwbh=?",实际入库库位);
                            wmsdb.preparedUpdate(updateStmt, new Object[]{实际入库库位,实际入库库位当前库存总数, zlbh}, false);
                            wmsdb.preparedUpdate("update qtzl set kwbh=? where zlbh=? ", new Object[]{实际入库库位, zlbh}, false);
                        }
                }
            }else if("cpZkzl".equalsIgnoreCase(table)){
				// cpZkzl only reads the stored target bin; nothing is changed.
				String sql = "SELECT zrkw FROM " + table + " WHERE zlbh=?";
				Map<String,String> fieldsValue = wmsdb.getSingleRow(sql,zlbh);
				if (fieldsValue != null){
				    String kwbh = fieldsValue.get("zrkw");
                    System.out.println(kwbh);
                }
            }
        }
        // A finished inbound report sets cprkzl zt to 2 under the "TM" lock, when it is not 2
        // already.
        if (Instruction.FINISHED.equals(status) &&
                field.equals("zt") &&
                table.equalsIgnoreCase("cprkzl") &&
                "入库".equals(taskType) &&
                wmsdb.hasAnyData("SELECT 2 FROM " + table + " WHERE zt!=2 AND zlbh=?", zlbh)) {
            synchronized ("TM") {
                wmsdb.preparedUpdate("update CPRKZL set ZT=2 where zlbh=? ", zlbh, true);
            }
        }
        // A finished ckzl report sets hkzt to 2 for 入库, only on rows already finished, and sets zt
        // to 2 for other types.
        if (Instruction.FINISHED.equals(status) &&
                table.equalsIgnoreCase("ckzl") &&
                wmsdb.hasAnyData("SELECT 2 FROM " + table + " WHERE (hkzt!=2 or hkzt is null) AND zlbh=?", zlbh)) {
            synchronized ("TM") {
                if("入库".equals(taskType)){
                    wmsdb.preparedUpdate("update ckzl set hkzt=2 where zlbh=? and zt=2 ", zlbh, true);
                }else{
                    wmsdb.preparedUpdate("update ckzl set zt=2 where zlbh=? ", zlbh, true);
                }
            }
        }
        // For ck_qckc, cpzkzl and qtzl the finished status is written when it differs. Every other
        // combination, including the cprkzl and ckzl cases above, falls to the general update,
        // which never overwrites a status of 2 or the same status.
        if (Instruction.FINISHED.equals(status) &&
                field.equals("zt") &&
                (table.equalsIgnoreCase("ck_qckc")||table.equalsIgnoreCase("cpzkzl")||table.equalsIgnoreCase("qtzl"))) {
            if (wmsdb.hasAnyData("SELECT 2 FROM " + table + " WHERE zt!=2 AND zlbh=?", zlbh)) {
                synchronized ("TM") {
                    String sqls = DB.prepareUpdateStmt(table, "zt", "zlbh")
                            + " AND (" + "zt" + "!=? OR " + "zt" + " IS NULL)";
                    wmsdb.preparedUpdate(sqls,
                            new Object[]{instruction.getStatus(), new Integer(instruction.getNo()), instruction.getStatus()}, false);
                }
            }
        } else {
            //状态未完成且与反馈状态不同时,修改状态
            String updateStmt = " " + DB.prepareUpdateStmt(table, field, "zlbh")
                    + " AND (" + field + " NOT IN(2,?) OR " + field + " IS NULL)";
            wmsdb.preparedUpdate(updateStmt, new Object[]{status, zlbh, status}, false);
            // A finished 拣选回库 marks its target bin as occupied by the returning pallet with zsl 1,
            // but only if the bin was empty.
            if("拣选回库".equals(taskType) && Instruction.FINISHED.equals(status) && table.equalsIgnoreCase("ckzl")){
                String 入库库位=instruction.getTo().getKwbh();
                updateStmt = " UPDATE kwjbxx SET sfwzzl='T',zsl=1,tpbh=? WHERE kwbh=? AND zsl=0";
                wmsdb.preparedUpdate(updateStmt, new Object[]{instruction.getCarrier(), 入库库位}, false);
            }else if(Instruction.FULL_IN.equals(status) && instruction.getTo() != null){
                //修改入库库位的占用状态
                String 入库库位=instruction.getTo().getKwbh();
                // A FULL_IN report marks an empty target bin as occupied, without a pallet number.
                updateStmt = " UPDATE kwjbxx SET sfwzzl='T',tpbh=NULL,托盘个数=1 WHERE kwbh=? AND zsl=0 AND 托盘个数=0 AND xnkw IN(0,3)";
                wmsdb.preparedUpdate(updateStmt, 入库库位, false);
            }
        }
        return null;
    }


    /**
     * 添加其它改变库存指令
     *
     * @param type 1-添加
     * @param qtzls 指令列表
     * @return 最后生成的指令编号
     */
    private Integer maintainQtzl(int type, List qtzls) {
        Integer zlbh = null;
        if (type == 1) {
            // Only type 1 does anything; any other type returns null.
            String insertStmt = DB.prepareInsertStmt("qtzl",
                    new String[]{"zlbh", "lx", "tplx", "ckdm", "kwbh", "tpbh", "sl", "ykcs", "czr"});
            int n = qtzls.size();
            List sqls = new ArrayList(n);
            List values = new ArrayList(n);
            try {
                // Rows are checked and queued from last to first; any failed check throws before
                // the batch is written.
                for (int i = n - 1; i >= 0; --i) {
                    Qtzl qtzl = (Qtzl) qtzls.get(i);


                    String tpbh = qtzl.tpbh;
                    if (ServerUtil.isNull(tpbh)) {
                        throw new RuntimeException(String.format("托盘编号不能为空"));
                    } else {
                        //检查托盘未完结指令
                        Object zlbh2 = wmsdb.getSingleField("SELECT zlbh FROM V_NOFINISHTP WHERE tpbh=?", tpbh);
                        if (zlbh2 == DB.EMPTY) {
                            //检查托盘是否已经在库中
                            if (qtzl.lx.equals("1") && wmsdb.hasAnyData("select 2 from kwjbxx where tpbh=? ", tpbh)) {
                                String kwbh = (String) wmsdb.getSingleField("select kwbh from kwjbxx where tpbh=? ", tpbh);
                                throw new RuntimeException(String.format("托盘 %s 已存在库存中,库位: %s", tpbh, kwbh));
                            }
                        } else {
                            throw new RuntimeException(String.format("托盘 %s 已有任务 %s", tpbh, zlbh2));
                        }
                    }

                    //校验库位
                    if ((qtzl.kwbh != DB.EMPTY || qtzl.kwbh != DB.NULL) &&
                            wmsdb.hasAnyData("select 2 from kwjbxx where kwbh=? and suolx=1 ", qtzl.kwbh)) {
                        String kwbh = (String) wmsdb.getSingleField("select kwbh from kwjbxx where kwbh=? ", qtzl.kwbh);
                        throw new RuntimeException(String.format("库位 %s 已使用", qtzl.kwbh));
                    }

                    // Numbers for all n rows are reserved at once. If nextInstNo returns 103 for n
                    // 3, the base is 100 and the rows get 101, 102 and 103, with the last list
                    // element taking 101. The returned value is the highest number.
                    if (zlbh == null) {
                        // 获取指令编号
                        zlbh = new Integer(ServerUtil.nextInstNo(wmsdb, n).intValue() - n);
                        if (logWriter.isInfoLevel()) {
                            logWriter.info(Thread.currentThread() + "生成空托盘出入库指令，指令编号 " + zlbh);
                        }
                    }
                    String rkkw = null;
                    // An inbound row keeps its bin only when tpbh is null or the bin is non-empty;
                    // other types always keep it.
                    if (qtzl.lx.equals("1")) {
                        if (qtzl.tpbh == null || qtzl.kwbh.length() != 0) {
                            rkkw = qtzl.kwbh;
                        }
                    } else {
                        rkkw = qtzl.kwbh;
                    }

                    zlbh = new Integer(zlbh.intValue() + 1);
                    Object[] fieldsValue = new Object[]{zlbh, qtzl.lx, qtzl.tplx, qtzl.ckdm, rkkw,
                            qtzl.tpbh, qtzl.sl, qtzl.ykcs, qtzl.czr};
                    values.add(fieldsValue);
                    sqls.add(insertStmt);
                }
                wmsdb.preparedUpdate(sqls, values, false);
            } catch (RuntimeException e) {
                // When a check fails after the reservation, rollbackInstNo gets n and the last
                // number assigned so far.
                if (zlbh != null) {
                    ServerUtil.rollbackInstNo(wmsdb,n,zlbh);
                }
                throw e;
            }
        }
        return zlbh;
    }

    void debug(String msg) {
        System.out.println(msg);
    }

    //cpkcxx 删除与传入 jlh 匹配且 sl=0(库存量为0) 的产品库存信息。
    private void deleteKcxx(Object jlh) {
        // Only a stock row with that record number and quantity 0 is deleted.
        wmsdb.preparedUpdate(DB.prepareDeleteStmt("cpkcxx", "jlh") +
                " AND sl=0", jlh, true);
    }

    private static void checkHdh(){
        // Folds hdh into the range 1 to 3: 0 and anything above 3 become 1, and negative values
        // are left as they are.
        if(hdh == 0){
            hdh = 1;
        }else if(hdh > 3){
            hdh = 1;
        }
    }

    /**
     * The class-level lock is shared with getEmpuyPalletRkkw and getEmptyPalletCkkw, so hdh moves
     * for one caller at a time. A bin already set on the pallet's newest v_zyzl record wins.
     * Otherwise only pallet numbers starting with T (after trim, any case) are placed; any other
     * pallet gets an empty string.
     */
    public static synchronized String getRkkw(String tpbh, Integer height, String device) {
        String rkkw = "";
        System.out.println("hdh:"+hdh);
        Map<String, String> rkkwxx = null;
        rkkwxx = wmsdb.getSingleRow(sql获取指定托盘号的组盘记录,new Object[] { tpbh });
        if(rkkwxx == DB.EMPTY){
            System.out.println(tpbh+":未查询到指令");
        }
        if(rkkwxx.get("kw").length() > 0){
           rkkw = rkkwxx.get("kw");
        }else{
            String startTpbh = "";
            if(tpbh.length() > 0){
                startTpbh = tpbh.trim().substring(0,1).toUpperCase();
            }
            if("T".equals(startTpbh)){
                //先搜索外侧空库位
                if(rkkwxx.get("kw").length() == 0){
                    System.out.println("开始搜索外侧库位");
                    // Outer bins (nckw null, column above 1) come first: up to three lanes in
                    // turn, lowest level first, only in lanes whose wxzd_sbztxx row with DDJ in
                    // its sbid has SBZT 2. hdh advances after every try, so hdh 2 tries lanes 2,
                    // 3, then 1.
                    for(int i = 0; i < 3;i++){
                        System.out.println("初始hdh:"+hdh);
                        checkHdh();
                        //外侧库位
                        rkkwxx = wmsdb.getSingleRow("SELECT kwbh FROM ( \r\n" +
                                " select a.kwbh,ROWNUM from kwjbxx a where a.hdh=?\r\n" +
                                "and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and  a.HDH IN(1,2,3 ) AND a.ckmc='LTCK'\r\n"
                                + "and a.HDH IN (select  m.HDH FROM wxzd_sbztxx m WHERE SBZT =2 AND sbid like '%DDJ%') " +
                                "   and a.lie >1 and a.nckw is null ORDER BY a.ceng " +
                                " ) WHERE ROWNUM=1", new Object[]{hdh});
                        System.out.println("分配hdh:"+hdh);
                        hdh++;
                        System.out.println("结束hdh:"+hdh);
                        if(rkkwxx != null){
                            break;
                        }
                    }
                }
                //当外侧搜索不到库位时，搜索内侧空库位
                if(rkkwxx == null){
                    System.out.println("开始搜索内侧库位");
                    // Then any bin with a column above 1, in up to six tries over the lanes; if
                    // none is found, the method throws.
                    for(int i = 0; i < 6;i++){
                        checkHdh();
                        //内侧库位
                        rkkwxx = wmsdb.getSingleRow("SELECT kwbh FROM ( \r\n" +
                                " select a.kwbh,ROWNUM from kwjbxx a where a.hdh= ? \r\n" +
                                "and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and  a.HDH IN(1,2,3 ) AND a.ckmc='LTCK'\r\n"
                                + "and a.HDH IN (select  m.HDH FROM wxzd_sbztxx m WHERE SBZT =2 AND sbid like '%DDJ%') " +
                                "   and a.lie >1  ORDER BY a.ceng " +
                                " ) WHERE ROWNUM=1", new Object[]{hdh});
                        hdh++;
                        if(rkkwxx != null){
                            break;
                        }
                    }
                    if(rkkwxx == null){
                        //无库位
                        throw new RuntimeException("未分配存放托盘 " + tpbh+ " 的可入空库位");
                    }
                }
                // The counter is folded again, so it is left within 1 to 3.
                checkHdh();
                rkkw = rkkwxx.get("kwbh");
            }
        }

        System.out.println("分配rkkw:"+rkkw);
        return rkkw;
    }

    /**
     * Newest record first. Callers read the columns by position: 0 zlh, 1 kw, 2 storeTable, 3
     * statusField, 4 rkwz, 5 rksl, 6 zlzt, 7 zt, 8 ck.
     */
    static String sql获取指定托盘号的组盘记录 =
            "SELECT zlh,kw,storeTable,statusField,rkwz,rksl,zlzt,zt,ck\n" +
                    "FROM v_zyzl WHERE tph=? ORDER BY zlh DESC";

	/**
	 * Same lane rotation as getRkkw, for empty pallets, with no pallet-prefix or column filter. It
	 * uses the newest record's bin if set, else tries three times for bins with nckw null, then
	 * three times for bins with wckw null; no bin throws RuntimeException.
	 */
	public static synchronized String getEmpuyPalletRkkw(String tpbh,Integer height,String device)
	{
		
		
		 logWriter.debug("getEmpuyPalletRkkw:托盘号:"+tpbh+",设备号:"+device);
		
		String rkkw = "";
		Vector records = wmsdb.getVDataWithPrepareStatement(sql获取指定托盘号的组盘记录, tpbh);
		if(records.size() != 0)
		{
			Vector<String> vector = (Vector<String>)records.get(0);
			// Column 1 is kw, the assigned bin, which may be empty.
			rkkw = vector.get(1);//分配的库位可能为空
		}
		if(records.size() == 0||rkkw.length()==0)
		{
			
			String startTpbh ="";
			if(tpbh.length()>0)			
				startTpbh= tpbh.trim().substring(0,1).toUpperCase();
			if(rkkw.length()==0){
				logWriter.debug("getEmpuyPalletRkkw:"+tpbh+"开始外侧货位查找库位");
				//预分配在外侧货位
				
				for (int i = 0; i < 3; i++) {
					checkHdh();

					rkkw= (String) wmsdb.getSingleField(" SELECT kwbh FROM (  select a.kwbh,ROWNUM from kwjbxx a where a.hdh= ?"
							+ " and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and  a.HDH IN(1,2,3 ) AND a.ckmc='LTCK'"
							+ " and a.HDH IN (select  m.HDH FROM wxzd_sbztxx m WHERE SBZT =2 AND sbid like '%DDJ%')   " + 
							" and a.nckw is null ORDER BY a.ceng  ) WHERE ROWNUM=1", new Object[] { hdh });
					hdh = hdh + 1;
					if (rkkw.length()>0)
					{
						break;
					}
				}
				
			}
			if(rkkw.length()==0){
				//预分配在内侧货位
				logWriter.debug("getEmpuyPalletRkkw:"+tpbh+"开始内侧货位查找库位");
				for (int i = 0; i < 3; i++) {
					checkHdh();
					rkkw = (String) wmsdb.getSingleField(" SELECT kwbh FROM ( \r\n" + 
							" select a.kwbh,ROWNUM from kwjbxx a where a.hdh=? \r\n" + 
							"and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 and  a.HDH IN(1,2,3 ) AND a.ckmc='LTCK'\r\n" + 
							"and a.HDH IN (select  m.HDH FROM wxzd_sbztxx m WHERE SBZT =2 AND sbid like '%DDJ%')    and a.wckw is null" + 
							"  ORDER BY a.ceng    ) WHERE ROWNUM=1", new Object[] { hdh });
					hdh = hdh + 1;
					if (rkkw.length()>0)
					{
						break;
					}
				}
				
			}
			if(rkkw.length()==0){
				logWriter.debug("getEmpuyPalletRkkw:未分配存放托盘 "+tpbh+" 的可入空库位");
					throw new RuntimeException("未分配存放托盘 "+tpbh+" 的可入空库位");
				
			}
		
	}
		return rkkw;
	}
	String sql获取回库托盘信息 = "SELECT zlh,kw,storeTable,statusField,rkwz,rksl,shcbj,zlzt,ERP_ROW_ID,zt,ck"
		+"\nFROM v_库位托盘回库信息 WHERE tph=?";
	final int begin = 4;
	String 入库库位查询语句 = "SELECT kwbh,zsl FROM kwjbxx  where sfsd=0 and zsl=0  and  pai=?  order  by  ceng,lie asc ";
	
	String 是否为浅货位查询语句 = " select  kwbh,zsl   from kwjbxx  where    wckw  is  not null and    sfsd=0 and zsl=0  and   wckw=?  order  by  ceng,lie asc"; 
	
	/**
	 * 查找可放空托盘的浅货位 and 查找可放产品的浅货位 splice ddjs[ddjsx] into their lane filter; ddjsx is 0 and nothing
	 * here changes it, so they search lane "1".
	 */
	String ddjs[] ={"1","2","3","4","5","6"};
	int ddjsx =0;
	 
	String cs="tiaojian";
final String 提取可入库位的查询语句 ="SELECT TOP 1 kwbh,zsl FROM kwjbxx r\n"
		+ " LEFT JOIN (select hdh, kws  from TF_待入库产品各巷道库位分配数(?) ) b ON r.hdh=b.hdh\nWHERE zsl=0 AND sfsd=0 AND xnkw=0   and r.hdh in ("+cs+")";

	Instruction WCS请求确认任务(String 托盘所在设备ID, String 托盘号, Integer 货物高度类型,
			Integer 货物重量, String 不安排指定这些巷道的库位, int WCS上报托盘类型) {
		return null;
	}

	public Instruction 获取指定托盘号的组盘任务(String 托盘所在设备ID, String 托盘号,
			Integer 货物高度类型, Integer 货物重量, String 不安排指定这些巷道的库位
			, int WCS上报托盘类型) throws Exception {
 String sql = null;
 String 分配的库位号  = null;
 Map<String, String> 托盘信息 = null;
 Boolean 是空托盘 = null;
 List<Map<String,String>> dcxx = null;
 List<Map<String,String>> destInfo = null;
 Map<String, String> sbxx = null;
 Iterator<Map<String, String>> itrForEmpty = null;
 Iterator<Map<String, String>> itrForNoneEmpty = null;
	// All v_zyzl rows of the pallet, newest first; only the first row's number, bin and table
	// decide the result.
	Vector records = wmsdb.getVDataWithPrepareStatement(sql获取指定托盘号的组盘记录, 托盘号);
	int cnt = records.size();
		if(cnt == 0) {
		
			// No record: a pallet already on a bin with xnkw 0 is refused, and config if_无任务退回 '1'
			// returns null without a task.
			if(wmsdb.hasAnyData("select 2 from kwjbxx where tpbh =? and xnkw = 0 ", 托盘号)) 
				throw new UnsupportedOperationException("该托盘号已存在库存中");
			Object if_jump = wmsdb.getSingleField("select dqz from sys_config where id_pzx='if_无任务退回' ", null);
			if("1".equals(if_jump))
				return null;
			/*是空托盘*/
		
			if("1269".equals(托盘所在设备ID)) {
				Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);/**取指令号*/
				Instruction inst = new Instruction(zlbh);

				String kwbh = getEmpuyPalletRkkw(托盘号, 货物高度类型, 托盘所在设备ID);// 入空库位
				
				if(kwbh!= null)
				{
					inst.setType("入库");
					inst.setProducer(托盘所在设备ID);
					inst.setCarrier(托盘号);
					inst.setFootprint(new String[]{"zt","qtzl"});
					inst.setTo(new StockCell(kwbh));
					inst.setCarrier(托盘号);
					
				}	
				if(logWriter.isInfoLevel())
					logWriter.info(Thread.currentThread()+"生成空托"+托盘号+"的入库指令，指令编号 "+zlbh);
				String  insertStmt = DB.prepareInsertStmt("qtzl",
					new String[]{"zlbh","lx","ckdm","kwbh","tpbh","sl","ykcs","czr"});
				// The qtzl row records lx '1', warehouse LTCK, one pallet, and the device as
				// operator.
				Object[] fieldsValue = new Object[]{zlbh,"1","LTCK",kwbh,托盘号,1,0,托盘所在设备ID};
				wmsdb.preparedUpdate(insertStmt, fieldsValue, false);
				return inst;	
			}
			throw new UnsupportedOperationException("托盘 "+托盘号+"未找到入库指令！");
		}
		Vector<String> firstRow = (Vector<String>)records.get(0);
		Integer zlbh = new Integer(ServerUtil.getInt( firstRow.get(0) ));
		分配的库位号 = firstRow.get(1);//分配的库位可能为空
		String 入库产品质量 = firstRow.get(6);
		String 入库仓库 = firstRow.get(8);
		String ykcs = "0";
		String 存储入库指令记录的表 = firstRow.get(2).toLowerCase();
		String 反馈指令状态的字段 = firstRow.get(3);
		String 搜索库位起始排号 = null;
		String 搜索库位截止排号 = null;
		String 指令表 = firstRow.get(2);
		String 数量= firstRow.get(5);
		// An unassigned bin is SQL NULL, tested by identity with DB.NULL; an assigned bin skips
		// straight to building the task.
		if(分配的库位号 == DB.NULL)
		{	
			/*分配的库位为空时需重新分配库位*/
			boolean rkzl = 存储入库指令记录的表.equals("cprkzl");
			boolean zkzl = !rkzl && 存储入库指令记录的表.equals("cpzkzl");
			boolean qckc = !(rkzl|zkzl) && 存储入库指令记录的表.equals("ck_qckc");
			boolean qtzl = 存储入库指令记录的表.equals("qtzl");
			// Tables other than cprkzl, cpzkzl and ck_qckc get a bin only for qtzl with a positive
			// number; anything else needs a bin set by hand.
			if(!(rkzl|zkzl|qckc)){
				if(zlbh > 0 && "qtzl".equals(存储入库指令记录的表))
				{
					分配的库位号 = getEmpuyPalletRkkw(托盘号,货物高度类型,托盘所在设备ID);
					Instruction inst = new Instruction(zlbh);
					inst.setType("入库");
					if(分配的库位号!= null)
					{
						inst.setFootprint(new String[]{"zt","qtzl"});
						inst.setTo(new StockCell(分配的库位号));
						inst.setCarrier(托盘号);
						inst.setRemark("空托盘，托盘号 ："+托盘号+", 入 "+new StockCell(分配的库位号));
						// emptySalvers comes from the rksl column and must be short integer text.
						inst.emptySalvers = Short.parseShort(firstRow.get(5));
					// The chosen bin is locked with the instruction number as its sfsd, and the
					// qtzl row becomes zt 1 with that bin.
					wmsdb.preparedUpdate("UPDATE kwjbxx SET sfsd=? where kwbh=? ", new Object[] {
						zlbh, 分配的库位号 }, true);
					
				wmsdb.preparedUpdate("UPDATE qtzl SET zt=1,kwbh=? WHERE zlbh=? AND zt!=2",
							new Object[] { 分配的库位号, zlbh }, true);
						
						return inst;
					}
				}
				throw new UnsupportedOperationException(
						"托盘 "+托盘号+" 对应的入库作业指令需手工指定库位");
			}
					 
			// A failure in getRkkw is logged and rethrown, so the update below never runs with the
			// slot left unassigned.
			try {
				if (分配的库位号 == null || 分配的库位号 == DB.NULL) {
					System.out.println("分配的库位号 == null");
					logWriter.debug("获取指定托盘号的组盘任务:托盘号:" + 托盘号 + " 库位编号为空,尝试重新分配");
					//分配一个库位
					分配的库位号 = getRkkw(托盘号, 1, 托盘所在设备ID);
				}
				
			} catch (RuntimeException e) {
				logWriter.log("执行获取库位出错 "+e,1);
				e.printStackTrace();
				throw e;
			}
			// The assigned bin is written into the source table with zt 1; cprkzl also gets the
			// height, the weight, and the device as tpcrk. Rows already finished are not touched.
			if(rkzl)
			{		
				
				if(zlbh > 0)
				{
					wmsdb.preparedUpdate("UPDATE cprkzl SET zt=1,kwbh=?,ykcs=?,wpgd=?,maoz=?,tpcrk=? WHERE zlbh=? AND zt!=2",
							new Object[]{分配的库位号,ykcs,货物高度类型,货物重量,托盘所在设备ID,
							zlbh},true);
				}
				
			}
			else if(zkzl)
				wmsdb.preparedUpdate("UPDATE cpzkzl SET zt=1,zrkw=?,zrkwkc=? WHERE zlbh=? AND zt!=2",
						new Object[]{分配的库位号,ykcs,zlbh},true);
			else if(qckc)
				wmsdb.preparedUpdate("UPDATE ck_qckc SET zt=1,kwbh=? WHERE zlbh=? AND zt!=2",
						new Object[]{分配的库位号,zlbh},true);
			else if(qtzl)
				wmsdb.preparedUpdate("UPDATE qtzl SET zt=1,kwbh=? WHERE zlbh=? AND zt!=2",
						new Object[]{分配的库位号,zlbh},true);
		}
		
			// The producer of the task is set to the record's zlzt column.
			Instruction inst = 生成托盘对应的入库作业指令(托盘号, zlbh, 分配的库位号, records, 存储入库指令记录的表, 反馈指令状态的字段);
			if(inst != null)
				inst.setProducer(入库产品质量);
			return inst;
		
	}
	
	private String 查找可放空托盘的浅货位(int height) {
		// The first choice is an empty, unlocked bin whose nckw neighbour holds empty pallets with
		// stock; the second is one whose nckw neighbour is the target of a pending (zt 0 or 1)
		// qtzl. The height capacity must reach height or be null; null is returned when neither
		// exists.
		Object ktpKw = wmsdb.getSingleField("select b.kwbh from kwjbxx a join kwjbxx b on a.kwbh=b.nckw"
				 + " where a.sfwzzl='T' and a.zsl>0   and b.zsl=0  and b.sfsd=0 "
				 + "AND (kfwpgd>=? OR kfwpgd IS NULL) and b.hdh in("+ddjs[ddjsx]+")", height);
		if(ktpKw != DB.EMPTY)
			return ktpKw.toString();

		if(ktpKw == DB.EMPTY)
		ktpKw = wmsdb.getSingleField("select b.kwbh from qtzl a join kwjbxx b on a.kwbh=b.nckw"
				 + " where (a.zt=1 OR a.zt=0)   and b.zsl=0  and b.sfsd=0 AND (kfwpgd>=? OR kfwpgd IS NULL)  and b.hdh in("+ddjs[ddjsx]+")", height);
		if(ktpKw != DB.EMPTY)
			return ktpKw.toString();
		return null;
	}
	private String 查找可放产品的浅货位(String cpbh,String lpxx,int height) {
	
		// The first choice is an empty, unlocked bin whose nckw neighbour holds the same product
		// and batch and has no open ckzl; the second is one whose nckw neighbour is the target of
		// a pending cprkzl for that product and batch.
		Object kw = wmsdb.getSingleField("select  kwjbxx.kwbh from kwjbxx join cpkcxx on cpkcxx.kwbh=kwjbxx.nckw where cpbh=? and lpxx=? "
				+ " and zsl=0  and sfsd=0  AND (kfwpgd>=? OR kfwpgd IS NULL) and cpkcxx.kwbh not in(select distinct kwbh from ckzl where zt in(0,1)) and hdh in("+ddjs[ddjsx]+")", new Object[] {cpbh,lpxx,height});
		if(kw != DB.EMPTY)
			return kw.toString();
		if(kw == DB.EMPTY){
			kw = wmsdb.getSingleField("select kwjbxx.kwbh from kwjbxx join cprkzl on cprkzl.kwbh=kwjbxx.nckw"
					+ " where cpbh=? and lpxx=? "
			+ " and zsl=0  and sfsd=0  AND (kfwpgd>=? OR kfwpgd IS NULL) and zt in(0,1) and hdh in("+ddjs[ddjsx]+")", new Object[] {cpbh,lpxx,height});
		}
		
		if(kw != DB.EMPTY)
			return kw.toString();
		return null;
	}

	
	private Instruction 生成托盘搬运指令(String from,String 托盘号,
			String 不安排指定这些巷道的库位,String lineStart,String lineEnd,String dest) {
		
		// With a destination, builds a 搬运 task; several destinations, split by ServerUtil.分隔符匹配,
		// are balanced per route.
		if(!ServerUtil.isNull(dest)) {	
			Instruction inst = new Instruction();
			inst.setType("搬运");
			inst.setFrom(new StockCell(from));
			inst.setCarrier(托盘号);
			inst.setGotoDevice( dest);
			// 多个目标设备时，选择分流托盘最少的方向
			String[] dests = ServerUtil.分隔符匹配.split(dest);
			if(dests.length > 1) {
				List<String> 选定的托盘号列表 = null;
				String 选定key = null;
				String key;
				List<String> 托盘号列表;
				// A route never used before is picked at once; otherwise the route with the fewest
				// pallets wins. For destinations A,B with 3 pallets on from>A and 1 on from>B, B
				// is chosen; an unused from>C would be chosen immediately.
				for(String to : dests) {
					key = from+">"+to;
					if( (托盘号列表 = 分流托盘列表.get(key)) != null) {
						if(选定的托盘号列表 == null || 托盘号列表.size() < 选定的托盘号列表.size()) {
							选定的托盘号列表 = 托盘号列表;
							选定key = key;
							dest = to;
						}
						continue;
					}
					分流托盘列表.put(key, 选定的托盘号列表 = new ArrayList<String>());
					dest = to;
					选定key = key;
					break;
				}
				// The pallet is recorded on the chosen route in both places: in the route's list
				// and in 托盘分流方向.
				选定的托盘号列表.add(托盘号);
				托盘分流方向.put(托盘号,选定key);
			}
			
			// The goto device keeps the full destination text, while the target cell gets the
			// chosen destination.
			inst.setTo(new StockCell(dest));
			return inst;
		
		}
		// Without a destination, an empty-pallet inbound is requested instead, and this method
		// returns null.
		监控系统请求生成空托盘入库指令(1,from,托盘号,1,lineStart,lineEnd,null,dest);
		return null;
		
	}
	private boolean check分配库位有效(String 分配的库位号,String 起始排号,String 截止排号)
	{
		// Without an end row, the start is a comma list: "3,5" gives pai IN('3','5'), and an empty
		// start gives no row filter. With both, the row must lie between them. The bin must have
		// sfyx 1.
		if(ServerUtil.isNull(截止排号))
		{
			String 排筛选 = ServerUtil.isNull(起始排号) ? "1=1" : "pai IN('"+
					起始排号.replaceAll(",", "','")+"')";
			return wmsdb.hasAnyData("SELECT 2 FROM kwjbxx WHERE kwbh=? AND sfyx=1 AND "+排筛选,
					new Object[] {分配的库位号});
		}
		return wmsdb.hasAnyData("SELECT 2 FROM kwjbxx WHERE kwbh=? AND pai BETWEEN ? AND ? AND sfyx=1",
				new Object[] {分配的库位号,起始排号,截止排号});
	}
	private boolean 安排的是深货位且空浅货位个数不足(String 入库仓库,Map<String, String> 可入库库位信息)
	{
		// Only a deep bin (wckw set) is checked. The result is true when its lane has fewer than
		// two empty, unlocked, valid shallow bins in that warehouse, for example only 1.
		if(ServerUtil.isNull(可入库库位信息.get("wckw")))
			return false;
		//空浅货位个数
		final String sql = "SELECT COUNT(*) FROM kwjbxx\nWHERE zsl=0 AND 托盘个数=0 AND sfsd=0 AND sfyx=1 AND xnkw=0 AND nckw IS NULL"
				+"\nAND hdh=? AND ckmc=?";
		int gs = ServerUtil.getInt(wmsdb.getSingleField(sql,
				 new Object[] {可入库库位信息.get("hdh"),入库仓库}));
		if(gs < 2)
			return true;
		return false;
	}

	private Integer 生成组盘入库指令记录(List records, String 入库仓库, String 托盘号, String 托盘所在设备ID, String 入库产品质量, String ERP_ROW_ID, String 分配的库位号, String ykcs)
	{
		int cnt = records.size();

		final List sqlsStore = new ArrayList(cnt),
				valuesStore = new ArrayList(cnt);

		final String insertSql = "INSERT INTO cprkzl(jlh,ckmc,tpbh,tpcrk,kwbh,ykcs,zlbh,cpbh,lpxx,sl,bzl,zlzt,"
				+ "ERP_ROW_ID,gydw,zt,txm,cfwzxx,kcbz,cldm,pch)"
				+ "\nSELECT ISNULL(MAX(jlh) + 1, 1),?,?,?,?,?,?,?,?,?,?,?,"
				+ "?,?,?,?,?,?,?,? FROM cprkzl";


		String 物料ID = null;
		String 批号;

		BigDecimal 入库总数 = null, 入库数量;

		// One instruction number covers every row of the pallet.
		Integer zlbh = ServerUtil.nextInstNo(wmsdb, 1);

		String pch = null;
		if (logWriter.isInfoLevel())
		{
			logWriter.info(String.format("生成托盘 %s 的组盘记录，指令编号 %d", 托盘号, zlbh));
		}

		//以物料ID作为键（设同一物料ID原包装量恒定）
		Map 各产品原包装量 = new HashMap();
		String 入库物资;
		// Rows are queued from last to first.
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

			// jzl is looked up once per product and then reused.
			Object 原包装量 = 各产品原包装量.get(物料ID);
			if (原包装量 == null)
			{
				原包装量 = wmsdb.getSingleField("SELECT jzl FROM cpxx WHERE cpbh=?", 物料ID);
				各产品原包装量.put(物料ID, 原包装量);
			}

			// pch comes from column 15; after the loop it holds the first row's value.
			pch = rowData.get(15);

			sqlsStore.add(insertSql);

			// Column 9 becomes zt, and columns 11 to 14 fill txm, cfwzxx, kcbz and cldm.
			valuesStore.add(new Object[]
			{ 入库仓库, 托盘号, 托盘所在设备ID, 分配的库位号, ykcs, zlbh,
					物料ID, 批号, 入库数量, 原包装量, 入库产品质量, ERP_ROW_ID,
					供应商ID, 指令状态, rowData.get(11), rowData.get(12),
					rowData.get(13), rowData.get(14), pch });
		}

		// The pallet's bound cells take the inbound quality as dczt and keep the previous value in
		// zjdczt, unless the value is already equal.
		sqlsStore.add(" UPDATE sc_cells SET dczt=?,zjdczt=dczt WHERE tpbh=? AND isBinding='Y' AND (dczt IS NULL OR dczt!=?)");
		valuesStore.add(new Object[]
		{ 入库产品质量, 托盘号, 入库产品质量 });

		if (!ServerUtil.isNull(pch))
		{
			//有批号时，从工艺流程表中取得型号 物料ID 的工艺定义
			String sql1 = "SELECT * FROM v_ModelFlowInfo WHERE Model=? AND ProcessID=?\n"
					+ "ORDER BY CASE WHEN Pallet_No=? THEN 1 WHEN LotNo=? THEN 2 ELSE 3 END";
			// Flow definitions for this pallet rank first, then those for its lot, then general
			// ones; no definition at all throws before anything is written.
			Map flowInfo = wmsdb.getSingleRow(sql1, new Object[]
			{ 物料ID, 入库产品质量, 托盘号, pch });

			if (flowInfo == null)
				throw new RuntimeException(String.format("请先定义型号 %s 的工艺流程", 物料ID));

			Integer stepNo = ServerUtil.getInt(flowInfo.get("StepNo"));
			// RecipeNo becomes RecipeNo2 when the pallet's current StepNo equals the flow step and
			// it has been redone at least once; otherwise it becomes RecipeNo1.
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

	private Instruction 直接生成既有指令(String 托盘号, Vector records, Integer zlbh, int begin, String 存储入库指令记录的表,
			String 反馈指令状态的字段, String 入库产品编码, String 入库产品批号)
	{
		Map<String, String> 已存在指令信息;
		// Finds an unfinished cprkzl row for pallet and product, matching the batch too when one
		// is given. A row with a bin is rebuilt as an inbound task under its own number; every
		// other case gives null.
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

		// Inbound task with priority 2; the remark comes from set入库指令备注信息, using columns 4 and 5
		// of each record.
		Instruction inst = new Instruction(zlbh.intValue());
		inst.setCarrier(托盘号);
		inst.setType("入库");
		inst.priority = 2;

		set入库指令备注信息(records, 分配的库位号, 4, inst);

		// The target and the footprint [status column, table] are set only for an assigned bin.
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
		// Rows after the first instruction number are ignored. Rows with NULL material or quantity
		// are skipped, and a quantity of "1" is not written. Rows (Z1,A,1) and (Z1,B,5) give "A B
		// 数量 5".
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

		// cnt counts all records; exactly one record adds the pallet and the bin, for example
		// "A,托盘 P1入K1".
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
			// A pallet with any stock row is refused. The first query names its quantity zsl, and
			// the bin query runs only when no stock row exists.
			String sql = "SELECT kwbh,sl zsl FROM cpkcxx WHERE tpbh=?";
			Map 在库托盘信息 = wmsdb.getSingleRow(sql, 托盘条码);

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
				// The message adds stock when zsl is positive, otherwise the kind of lock: -1
				// manual, any other sfsd automatic. The stock-row query carries no sfsd, so it
				// never adds a lock note.
				if (zsl.signum() > 0)
					tip += "，且库位上记录有库存";
				else if (sfsd != null)
				{
					if ("-1".equals(sfsd))
						tip += "，且库位被人工锁定";
					else
						tip += "，且库位被自动锁定";
				}

				throw new IllegalStateException(tip);
			}

			// A pending record is accepted only when it is qtzl with an unfinished inbound row for
			// the pallet; its number is then reused, and no new row is written.
			Map<String, String> zlxx = wmsdb.getSingleRow("SELECT zlh,storeTable FROM v_zyzl WHERE tph=?", 托盘条码);
			if (zlxx != null)
			{
				sql = "SELECT czr FROM qtzl WHERE tpbh=? AND lx=1 AND zt!=2";
				if (!"qtzl".equals(zlxx.get("storeTable")) || !wmsdb.hasAnyData(sql, 托盘条码))
					throw new IllegalStateException(new StringBuilder("存在同托盘的未完成指令").append(zlxx.get("zlh")).toString());

				zlbh = new Integer(zlxx.get("zlh"));
			}

			// An unfinished tracking row (zt 0, 1, 3 or 4) in sc_gcgzb also blocks the request.
			zlxx = wmsdb.getSingleRow("SELECT zlbh FROM sc_gcgzb WHERE tpbh=? AND zt IN(0,1,3,4)", 托盘条码);
			if (zlxx != null)
				throw new IllegalStateException(new StringBuilder("出入库跟踪表中存在同托盘的未完成指令").append(zlxx.get("zlbh")).toString());
		}

		Qtzl qtzl = new Qtzl();

		qtzl.ckdm = 缺省仓库代码;
		qtzl.lx = "1";

		qtzl.tpbh = 托盘条码;

		qtzl.sl = 空盘数量.toString();
		qtzl.ykcs = "0";
		qtzl.czr = new StringBuilder("设备").append(deviceID).toString();

		// A given target device is used as the bin directly; otherwise 分配空盘入库库位 chooses one, and
		// no bin returns null.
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

		// emptySalvers holds the pallet count narrowed to short; the task gets priority 203.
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
		// The base query is stored in sys_SQL_statements under 可入空托盘库位的提取语句. The row and lane
		// filters are inserted before its last ORDER BY, or appended when it has none.
		String stmt = (String) wmsdb.getSingleField("SELECT SQL_string FROM sys_SQL_statements WHERE ID=?", "可入空托盘库位的提取语句");

		List<Object> 筛选参数 = new ArrayList<Object>();

		// 截止排号为空时，仅取起始排号所指定的排
		String 排筛选;
		// For start "3,4", no end and lanes "1,2", the filter is wmspai IN(?,?) AND hdh IN(?,?),
		// bound to 3, 4, 1, 2.
		if (ServerUtil.isNull(截止排号))
		{
			排筛选 = ServerUtil.isNull(起始排号) ? "1=1" // 不限
					: new StringBuilder("wmspai IN(").append(占位符列表(起始排号, 筛选参数)).append(")").toString(); // 限定1组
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
			stmt2 = stmt.substring(0, sep - 1) + " AND " + 排筛选 + stmt.substring(sep - 1);
		}
		else
			stmt2 = stmt + " AND " + 排筛选;

		List<Object> 参数 = new ArrayList<Object>();
		// The warehouse code is bound first when an end row is given, or when the base query has a
		// '?' after its first character.
		if (!ServerUtil.isNull(截止排号) || stmt.indexOf('?') > 0)
			参数.add(ckdm);
		参数.addAll(筛选参数);

		// An empty parameter list is passed as null.
		final Object[] args = 参数.isEmpty() ? null : 参数.toArray();

		// An extra ordering on level, then nckw, is appended at the end.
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
		// Each comma piece is trimmed and loses one surrounding pair of single quotes: "'A', 'B'"
		// gives ?,? and adds A and B. An empty list still yields one ? bound to an empty string.
		for (String item : 列表.split(","))
		{
			String v = item.trim();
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
		// The ordering comes from the stored statement 空盘出库库位排序, defaulting to zsl
		// DESC,lie,ceng,hdh, and is concatenated into the SQL.
		String orderByClauseForDistance = ServerUtil.getSpecifiedStatement(wmsdb, "空盘出库库位排序", null);

		if (ServerUtil.isNull(orderByClauseForDistance))
		{
			orderByClauseForDistance = "zsl DESC,lie,ceng,hdh";
		}

		Integer zlbh = null;
		Map<String, String> kwxx = null;
		final String czr = new StringBuilder("设备").append(deviceID).toString();

		// Unless forced, the device's own pending empty-pallet outbound (lx 0, zt 0 or 1) on a bin
		// still holding pallets is reused, optionally limited to the given lanes.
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
			// Otherwise the first bin of empty pallets holding at most 空盘数 is taken; none gives
			// null.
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
			// A new task goes through maintainQtzl, which checks the pallet and the bin and
			// reserves the number.
			qtzl.czr = czr;

			List qtzls = new ArrayList(1);
			qtzls.add(qtzl);

			zlbh = maintainQtzl(1, qtzls);
		}

		Instruction inst = new Instruction(zlbh.intValue());
		inst.setFootprint(new String[]
		{ "zt", "qtzl" });
		inst.setFrom(new StockCell(qtzl.kwbh));
		inst.setCarrier(qtzl.tpbh);
		inst.setType("整盘出库");
		// The bin's pallet count becomes emptySalvers and must be short integer text.
		inst.emptySalvers = Short.parseShort(qtzl.sl);

		return inst;
	}

	//满入处理
	private String 满入任务处理(Instruction errorInst){
		//满入处理 先更新库位中间表接着将线边库和缓存区的满入换到新的库位上
		System.out.println(new StringBuilder("WCS请求处理满入指令:").append(errorInst).toString());
		String[] footPrint = errorInst.getFootprint();
		
		for(int i=0;i<footPrint.length;i++)
			System.out.println(new StringBuilder("处理满入获取getFootprint()方法值").append(footPrint[i]).toString());
		// footprint[1] names the original table. The reported full bin is marked as holding one
		// pallet if it showed none.
		String table = footPrint[1];//原始指令库表名称
		String 满入库位号=errorInst.getTo().getKwbh();//获取wcs传递的满入库位号
		wmsdb.preparedUpdate("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh=? AND 托盘个数=0",满入库位号,false);//WCS满入更新数据
		int zlbh = errorInst.getNo();//获取指令编号
		//满入处理-缓存区
		if (table.equals("cprkzl"))  {
			// The task is parked at zt 3 while a new bin is chosen. If no bin is found, getNewKwbh
			// throws and the task stays at 3.
			wmsdb.preparedUpdate("UPDATE cprkzl SET zt=3 WHERE zlbh=? AND zt<>2",zlbh,true);//指令状态为未处理
			// The three-argument overload only returns the new bin, so it is written back here.
			String kwbh = getNewKwbh(errorInst.getNo(), 满入库位号, errorInst.getProducer());
			wmsdb.preparedUpdate("UPDATE cprkzl SET kwbh=?,zt=1 WHERE zlbh=? AND zt<>2",new Object[] {kwbh, zlbh},true);
			return kwbh;
		}else if(table.equals("qtzl")){
			//满入处理-搬运
			wmsdb.preparedUpdate("UPDATE qtzl SET zt=3 WHERE zlbh=? AND zt<>2",zlbh,true);
			String kwbh = getNewKwbh(errorInst.getNo(), 满入库位号, errorInst.getProducer());
			wmsdb.preparedUpdate("UPDATE qtzl SET kwbh=?,zt=1 WHERE zlbh=? AND zt<>2",new Object[] {kwbh, zlbh},true);
			return kwbh;
		}else if (table.equals("cpzkzl")) 
		{
			//满入处理-线边库
			wmsdb.preparedUpdate("UPDATE cpzkzl SET zt=3 WHERE zlbh=? AND zt<>2",zlbh,true);
			String kwbh = getNewKwbh(errorInst.getNo(), 满入库位号, errorInst.getProducer());
			//保存线边库指令的状态为未处理,修改指令的目标库位为新争取的库位
			wmsdb.preparedUpdate("UPDATE cpzkzl SET zrkw=?,zt=1 WHERE zlbh=? AND zt<>2",new Object[] {kwbh,zlbh},true);
			return kwbh;
			
		}
		// Other tables are not handled and give null.
		return null;

	}
	
	
	
	
	/**
	 * 根据参考库位编号 ，返回新入库的库位编号
	 * @param zlbh
	 * @param 参考库位
	 * @param 托盘所在设备ID
	 * @return  新分配的库位编号
	 */
	private String getNewKwbh(Integer zlbh,String 参考库位,String 托盘所在设备ID)
	{
		// Picks a new bin in the reference bin's lane; an unknown reference bin throws.
		String sql = "SELECT ckmc,hdh,kfwpgd FROM kwjbxx WHERE kwbh=?";
		Map<String,String> kwxx = wmsdb.getSingleRow(sql,参考库位);
		if(kwxx == null)
			throw new RuntimeException(String.format("不存在的库位 %s",参考库位));
		
		String hdh = kwxx.get("hdh");
		
		//取得该货道的最大 最小 排
		sql = "SELECT MIN(pai)a,MAX(pai)b FROM kwjbxx WHERE hdh=?";
		wmsdb.getSingleRow(sql,new Object[] {hdh});
		
		
		//优先选择该货道最里面的库位
		String fetchBinSql1 = "select a.kwbh from kwjbxx a left join kwjbxx b  "
						+ "on a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 "
		 				+ "AND a.ckmc='" + "LTCK" + "' "
						+ "and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND " +
								"sbid like '%ddj%')  and a.lie >1 and a.nckw is null "
						+ " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0 or suolx <> 0 or 托盘个数<>0) "
						+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH  "
						+ " from kwjbxx where  sfsd <> 0 and pai not in ('L20','L21') and kwbh is not Null)"
						+ " and a.kwbh not in (?)"
						+ "where a.kwbh = b.kwbh and rownum=1 ";
		
		// Both queries want an empty, unlocked bin of warehouse LTCK in that lane, with a column
		// above 1. It must not be the reference bin, must have no lock, stock, lock type or pallet
		// count, must not neighbour a locked bin outside rows L20 and L21, and its lane must have
		// no ddj status row of 0. The first query wants nckw null, the second wckw null.
		String fetchBinSql2 = "select a.kwbh from kwjbxx a left join kwjbxx b  "
				+ "on a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 "
 				+ " AND a.ckmc='" + "LTCK" + "' "
				+ "and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND " +
						"sbid like '%ddj%')  and a.lie >1 and a.wckw is null "
				+ " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0 or suolx <> 0 or 托盘个数<>0) "
				+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH  "
				+ " from kwjbxx where  sfsd <> 0 and pai not in ('L20','L21') and kwbh is not Null)"
				+ " and a.kwbh not in (?)"
				+ "where a.kwbh = b.kwbh and rownum=1 ";

 
		//先选择内排
		Map<String,String> 可入库库位信息 = wmsdb.getSingleRow(fetchBinSql1.toString(),new Object[] {hdh,参考库位});
		//再选择外排
		if(可入库库位信息==null)
			可入库库位信息 = wmsdb.getSingleRow(fetchBinSql2.toString(),new Object[] {hdh,参考库位});
		// No bin throws; a found bin is only returned, never written back here.
		if(可入库库位信息 == null) 
		{
			throw new RuntimeException(String.format("未能重新分配满入库位"));
		}else
		{
			
			logWriter.debug(new StringBuilder("指令编号").append(zlbh).append(",库位编号").append(参考库位).append("满入，重新分配库位:").append(可入库库位信息.get("kwbh")).toString());
			return 可入库库位信息.get("kwbh");
		}
			
	}
	
	//放货时浅货位有货任务处理
	private String 放货时浅货位有货任务处理(Instruction errorInst)
	{
		System.out.println("放货时浅货位有货任务处理");
		String[] footPrint = errorInst.getFootprint();
		String table = footPrint[1];//原始指令库表名称
		String sbid=null;
		
		//满入处理 先更新库位中间表接着将线边库和缓存区的满入换到新的库位上
		//语句说明，如果目标库位托盘个数值为0，更新为1,如果等于的1更新失败，说明有人已经在放货或者满入上报
		//容错：只要第一个执行的记录的数据都会先更新，第二个更新条件因为目的库位值改变 所以更新失败
		String 满入库位号=errorInst.getTo().getKwbh();//获取wcs传递的满入库位号
		wmsdb.preparedUpdate("UPDATE kwjbxx SET 托盘个数=1 WHERE kwbh=? AND 托盘个数=0",满入库位号,false);//WCS满入更新数据
		int zlbh = errorInst.getNo();//获取指令编号，如果编号有效 更新指令状态为不处理
		// Only known instruction tables are parked at zt 3, which limits the concatenated table
		// name to a fixed set.
		if (zlbh > 0 && isInstructionTable(table))
		{
			wmsdb.preparedUpdate("UPDATE "+table+" SET zt=3 WHERE zlbh=? AND zt<>2",zlbh,false);//指令状态为未处理
		}
		
		//满入处理-缓存区
		if (table.equals("cprkzl")) 
		{
			System.out.println("放货时浅货位有货任务处理:cprkzl");
			// The four-argument getNewKwbh writes the new bin into cprkzl itself; zt stays 3 on
			// this path.
			return getNewKwbh(errorInst.getNo(), 满入库位号, sbid,table);
		}
		else if(table.equals("qtzl"))
		{
			//浅货位有货，重新请求库位
			String kwbh = getNewKwbh(errorInst.getNo(), 满入库位号, sbid,table);
			
			// qtzl takes the new bin and goes back to zt 1.
			System.out.println("放货时浅货位有货任务处理:qtzl"+kwbh);
			
			//保存卡板小车原始指令的状态为未处理,修改指令的目标库位为新争取的库位
			wmsdb.preparedUpdate("UPDATE qtzl SET kwbh=?,zt=1 WHERE zlbh=? AND zt!=2",new Object[] {kwbh, zlbh},true);
			
		
			return kwbh;
		//满入处理-线边库
		//如果是线边库处理
		}else if(table.equalsIgnoreCase("cpzkzl"))
		{
			// cpzkzl gets the new bin as zrkw and zt 1.
			String kwbh = getNewKwbh(zlbh, 满入库位号, sbid,table);
			
			if (kwbh != DB.EMPTY)
			{//保存线边库指令的状态为未处理,修改指令的目标库位为新争取的库位
				wmsdb.preparedUpdate(new StringBuilder("UPDATE ").append(table).append(" SET zrkw=?,zt=1 WHERE zlbh=? AND zt!=2").toString(),new Object[] {kwbh,zlbh},true);
				
				return kwbh;
			}
		}else if (table.equalsIgnoreCase("cpPddMx") || table.equalsIgnoreCase("ckzl"))
		{
			// Count lines and ckzl get a new bin through a generated transfer. createFullzkzl
			// records it under the same number with operator 盘点 and pzbh table.number; the
			// original row then takes the new bin, and p_finishInstruction completes the cpZkzl in
			// the same call.
			String 转入库位 = getNewKwbh(zlbh, 满入库位号, sbid);
			System.out.println(new StringBuilder("放货时浅货位有货任务处理:").append(table).append(转入库位).toString());
			if(转入库位!=DB.EMPTY)
			{
				List<String> sqls = new ArrayList<>(3);
				List<Object[]> values = new ArrayList<>(3);
				//[5]生成转库指令
				String pzbh = new StringBuilder(table).append(".").append(zlbh).toString();
				createFullzkzl(new StringBuilder().append(zlbh).toString(), 满入库位号, 转入库位, "盘点", pzbh, "回库时，浅货位有货，直接换库位");
				//[6]更新指令目的地
				
				sqls.add(new StringBuilder("UPDATE ").append(table).append(" SET kwbh=? WHERE zlbh=?").toString());
				values.add(new Object[]{转入库位,zlbh});
				//[7]完成指令
				
				sqls.add("{call p_finishInstruction(?,?)}");
				values.add(new Object[]{"cpZkzl",zlbh});
				wmsdb.preparedUpdate(sqls, values,true);
				
				//直接返回转入库位
				return 转入库位;
				
			}else
			{
				throw new IllegalStateException("未找到可转入新库位");
			}
		}
		return null;
		
	}
	
	
	private static boolean isInstructionTable(String table)
	{
		// cprkzl and qtzl are matched exactly; the other three ignore case.
		return "cprkzl".equals(table) || "qtzl".equals(table)
				|| "cpzkzl".equalsIgnoreCase(table) || "cpPddMx".equalsIgnoreCase(table) || "ckzl".equalsIgnoreCase(table);
	}
	
	private String getNewKwbh(Integer zlbh,String 参考库位,String 托盘所在设备ID,String table)
	{
		// Same search as the three-argument version, but without the L20/L21 exception, and the
		// chosen bin is also written to the instruction: kwbh for cprkzl and qtzl, zrkw for
		// cpzkzl. The table is matched by exact name, and the write has no status guard.
		String sql = "SELECT ckmc,hdh,kfwpgd FROM kwjbxx WHERE kwbh=?";
		Map<String,String> kwxx = wmsdb.getSingleRow(sql,参考库位);
		if(kwxx == null)
			throw new RuntimeException(String.format("不存在的库位 %s",参考库位));
		
		String hdh = kwxx.get("hdh");
		
		//取得该货道的最大 最小 排
		sql = "SELECT MIN(pai)a,MAX(pai)b FROM kwjbxx WHERE hdh=?";
		wmsdb.getSingleRow(sql,new Object[] {hdh});

		
		//优先选择该货道最里面的库位
		String fetchBinSql1 = "select a.kwbh from kwjbxx a left join kwjbxx b  "
						+ "on a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 "
		 				+ "AND a.ckmc='" + "LTCK" + "' "
						+ "and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND " +
								"sbid like '%ddj%')  and a.lie >1 and a.nckw is null "
						+ " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0 or suolx <> 0 or 托盘个数<>0) "
						+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH  "
						+ " from kwjbxx where  sfsd <> 0 and kwbh is not Null)"
						+ " and a.kwbh not in (?)"
						+ "where a.kwbh = b.kwbh   and rownum=1";
		
		String fetchBinSql2 = "select a.kwbh from kwjbxx a left join kwjbxx b  "
				+ "on a.hdh=? and  a.zsl=0 and  a.tpbh is null  and a.sfsd=0 "
 				+ " AND a.ckmc='" + "LTCK" + "' "
				+ "and a.HDH NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND " +
						"sbid like '%ddj%')  and a.lie >1 and a.wckw is null "
				+ " and a.kwbh not in (select kwbh from kwjbxx where sfsd <> 0 or zsl <> 0 or suolx <> 0 or 托盘个数<>0) "
				+ " and b.kwbh not in (select ISNULL(ISNULL(nckw, wckw),'L0-1-1') KWBH  "
				+ " from kwjbxx where  sfsd <> 0 and kwbh is not Null)"
				+ " and a.kwbh not in (?)"
				+ "where a.kwbh = b.kwbh  and rownum=1";

 
		
		//先选择内排
		Map<String,String> 可入库库位信息 = wmsdb.getSingleRow(fetchBinSql1.toString(),new Object[] {hdh,参考库位});
		//再选择外排
		if(可入库库位信息==null)
			可入库库位信息 = wmsdb.getSingleRow(fetchBinSql2.toString(),new Object[] {hdh,参考库位});
		if(可入库库位信息 == null) 
		{
			throw new RuntimeException(String.format("未能重新分配满入库位"));
		}else
		{
			
			logWriter.debug(new StringBuilder("指令编号").append(zlbh).append(",库位编号").append(参考库位).append("满入，重新分配库位:").append(可入库库位信息.get("kwbh")).toString());
			if("cprkzl".equals(table))
			{
				wmsdb.preparedUpdate("UPDATE cprkzl SET kwbh=? WHERE zlbh=?",new Object[] {可入库库位信息.get("kwbh"), zlbh},false);
			}
			if("qtzl".equals(table))
			{
				wmsdb.preparedUpdate("UPDATE qtzl SET kwbh=? WHERE zlbh=?",new Object[] {可入库库位信息.get("kwbh"), zlbh},false);
			}
			if("cpzkzl".equals(table))
			{
				wmsdb.preparedUpdate("UPDATE cpzkzl SET zrkw=? WHERE zlbh=?",new Object[] {可入库库位信息.get("kwbh"), zlbh},false);
			}
			return 可入库库位信息.get("kwbh");
		}
			
	}
	//按货道轮询查找可出库的空托盘库位
	
	public static synchronized String getEmptyPalletCkkw(String deviceNo, String tplx)
	{
		// Up to six lanes are tried, with hdh advanced before each try. The queries exclude lane
		// 1, so from hdh 1 the tries run 2, 3, 1, 2, 3, 1, and only lanes 2 and 3 can answer.
		// Outer bins (nckw null) come before inner ones, oldest put-in time first, then highest
		// column. A bin must hold one pallet of type tplx and be unlocked.
		String ckkw = "";
		Map<String,String> ckkwxx = null;
		String sql1 = "select top 1 a.kwbh  from v_kctp a left join kwjbxx b on b.hdh=? and a.tplx=? and b.hdh NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0 AND " +
				"sbid like '%ddj%') and b.ZSL =1  and b.sfsd=0 and b.hdh <> 1 where  a.kwbh=b.kwbh AND b.nckw  is  null  order by b.最近托盘放入时间,b.lie DESC";
		String sql2 = "select top 1 a.kwbh  from v_kctp a left join kwjbxx b on b.hdh=? and a.tplx=? and b.hdh NOT IN (select  hdh FROM WXZD_SBZTXX WHERE SBZT =0" +
				" AND sbid like '%ddj%') and b.ZSL =1 and b.hdh <> 1 and b.sfsd=0 where  a.kwbh=b.kwbh AND b.wckw  is  null  order by b.最近托盘放入时间,b.lie DESC";
		for(int i=0; i < 6; i++)
		{
			hdh = hdh + 1;
			checkHdh();
			
			ckkwxx = wmsdb.getSingleRow(sql1, new Object[] {hdh,tplx});
			if(ckkwxx==null)
				ckkwxx = wmsdb.getSingleRow(sql2, new Object[] {hdh,tplx});
			if(ckkwxx!=null) break;
		}
		
		if(ckkwxx==null)
			throw new RuntimeException("未找到可出托盘");
		ckkw = ckkwxx.get("kwbh");
		return ckkw;

	}

	 /**
	  * Instance lock: one request at a time per instance. Devices 2259 to 2261 and 2227 to 2229
	  * get a transfer from a cache bin in rows L20 or L21 that holds the product and batch of a
	  * stacking record. 2232 and 2263, 1401, and 2218 get an empty-pallet outbound of type 0, 2
	  * and 1. Any other device throws.
	  */
	 private  synchronized Object applyEmptyPallet(String deviceNo, String palletNo) throws Exception {
		logWriter.info("拆盘机申请任务:" + deviceNo);
		Instruction inst = null;
		if ("2259".equals(deviceNo) || "2260".equals(deviceNo) || "2261".equals(deviceNo)) {
			// The request row is set to 1 first and set back to 0 only after the transfer is
			// generated, so an early return leaves it at 1.
			wmsdb.preparedUpdate("update applyEmptyPallet set status=1 where deviceCode=? and type=0 ", deviceNo, true);
			String zrkwbh =(String)wmsdb.getSingleField(
					"select  kwbh from kwjbxx where emptyPalletDist=?", deviceNo); 
			// Product and batch come from the JXS2 record in status 2, read by two separate
			// queries.
			String cpbh = (String) wmsdb.getSingleField(
					"select cpbh from jxsmpjl where jxscode='JXS2' and status=2 ",
					null);
			String lpxx = (String) wmsdb.getSingleField(
					"select lpxx from jxsmpjl where jxscode='JXS2' and status=2 ",
					null);
			Map deviceMap = wmsdb.getSingleRow(
					"select top 1 a.emptyPalletDist,a.kwbh,a.tpbh from kwjbxx a left join cpkcxx b on a.kwbh=b.kwbh" 
					+ " and  a.pai in ('L20','L21') and a.kwbh not in ('L21-09-1','L21-10-1', 'L21-11-1','L21-20-1','L21-21-1','L21-22-1') and storeDist=1  where b.cpbh=? and b.lpxx = ? GROUP BY a.emptyPalletDist,a.kwbh,a.tpbh,a.zsl",new Object[]{cpbh,lpxx});
			if (deviceMap == DB.EMPTY) {
				return null;
			}
			String zckwbh = deviceMap.get("kwbh").toString();
			String zktpbh = deviceMap.get("tpbh").toString();
			// No transfer is made while the source bin or the device's bin already has an
			// unfinished one, or the pallet a pending one.
			if (wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zckw = ?", new Object[]{zckwbh})) {
				jxslw.log("已存在该库位的转出指令，暂不生成转出指令", 2);
				return null;
			}
			if (wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zrkw = ?", new Object[]{zrkwbh})) {
				jxslw.log("已存在该转入库位的转入指令，暂不生成转入指令", 2);
				return null;
			}
			int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			inst = new Instruction(zlbh);
			// The number drawn beforehand goes to the procedure in params[0], together with the
			// source, the target and the note.
			Object[] params = { zlbh, zckwbh, zrkwbh, "", "", "申请空盘补盘" };
			
			 
			if (wmsdb.hasAnyData("select 2 from cpzkzl  where zctp=? and zt in (0,1) ", zktpbh)) {
				return null;
			}
			wmsdb.callProcedure("p_生成整托盘转库指令", params, 0, 4);
			jxslw.log("首次生成申请补盘转库指令:指令编号:" + zlbh + ",库位编号:" + zckwbh + ",托盘编号:"
					+ zktpbh, 2);
			String devicezr = (String) wmsdb.getSingleField(
					"select emptyPalletDist from kwjbxx where kwbh=?", zrkwbh);
			String devicezc = (String) wmsdb.getSingleField(
					"select emptyPalletDist from kwjbxx where kwbh=?", zckwbh);
			inst.setType("转库");
			inst.setProducer(deviceMap.get("emptyPalletDist").toString());
			inst.setGotoDevice(deviceNo);
			inst.setCarrier(deviceMap.get("tpbh").toString());
			inst.setFootprint(new String[]{"zt", "cpzkzl"});
			InstructionFacade instFasade = new InstructionFacade();
			instFasade.setTable("cpzkzl");
			instFasade.setCkdm("LTCK");
			instFasade.setInst(inst);

			wmsdb.preparedUpdate("update applyEmptyPallet set status=0 where deviceCode=? ", deviceNo, true);
		}
		else if ("2227".equals(deviceNo)  ||"2228".equals(deviceNo) ||"2229".equals(deviceNo)) {
			wmsdb.preparedUpdate("update applyEmptyPallet set status=1 where deviceCode=? and type=0", deviceNo, true);
			  String zrkwbh =(String)wmsdb.getSingleField(
					"select  kwbh from kwjbxx where emptyPalletDist=?", deviceNo); 
			// This group reads the newest JXS1 record in status 1.
			String cpbh = (String) wmsdb.getSingleField(
					"select top 1 cpbh from jxsmpjl where jxscode='JXS1' and status=1 order by mpjlh desc",
					null);
			String lpxx = (String) wmsdb.getSingleField(
					"select top 1 lpxx from jxsmpjl where jxscode='JXS1' and status=1 order by mpjlh desc ",
					null);
			Map deviceMap = wmsdb.getSingleRow(
					"select top 1 a.emptyPalletDist,a.kwbh,a.tpbh,a.zsl from kwjbxx a left join cpkcxx b on \r\n a.kwbh=b.kwbh "
					+ " where a.pai in('L20','L21') and a.kwbh not in ('L21-09-1','L21-10-1', 'L21-11-1','L21-20-1','L21-21-1','L21-22-1')  and storeDist=1 AND CPBH=? and lpxx=? " 
					+ " GROUP BY a.emptyPalletDist,a.kwbh,a.tpbh,a.zsl"
					, 
					new Object[]{cpbh,lpxx});
			if (deviceMap == null) {
				jxslw.log("码垛工位申请托盘," + "缓存位无相同物料托盘,"+ "物料编码:" + cpbh + ",批次:" + lpxx + "等待拆盘机补空盘", 2);
				return null;
			}
			jxslw.log("码垛工位申请托盘," + "缓存位存在相同物料托盘,"+ "物料编码:" + cpbh + ",批次:" + lpxx, 2);
			String zckwbh = deviceMap.get("kwbh").toString();
			String zktpbh = deviceMap.get("tpbh").toString();
			if (wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zckw = ?", new Object[]{zckwbh})) {
				jxslw.log("已存在该库位的转出指令，暂不生成转出指令", 2);
				return null;
			}
			if (wmsdb.hasAnyData("select 2 from cpzkzl where zt !=2 and zrkw = ?", new Object[]{zrkwbh})) {
				jxslw.log("已存在该转入库位的转入指令，暂不生成转入指令", 2);
				return null;
			}
			int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			inst = new Instruction(zlbh);
			Object[] params = { zlbh, zckwbh, zrkwbh, "", "", "申请空盘补盘" };
			
			 
			if (wmsdb.hasAnyData("select 2 from cpzkzl  where zctp=? and zt in (0,1) ", zktpbh)) {
				return null;
			}
			wmsdb.callProcedure("p_生成整托盘转库指令", params, 0, 4);
			jxslw.log("首次生成申请补盘转库指令:指令编号:" + zlbh + ",库位编号:" + zckwbh + ",托盘编号:"
					+ zktpbh, 2);
			String devicezr = (String) wmsdb.getSingleField(
					"select emptyPalletDist from kwjbxx where kwbh=?", zrkwbh);
			String devicezc = (String) wmsdb.getSingleField(
					"select emptyPalletDist from kwjbxx where kwbh=?", zckwbh);
			inst.setType("转库");
			inst.setProducer(deviceMap.get("emptyPalletDist").toString());
			inst.setGotoDevice(deviceNo);
			inst.setCarrier(deviceMap.get("tpbh").toString());
			inst.setFootprint(new String[]{"zt", "cpzkzl"});
			InstructionFacade instFasade = new InstructionFacade();
			instFasade.setTable("cpzkzl");
			instFasade.setCkdm("LTCK");
			instFasade.setInst(inst);

			wmsdb.preparedUpdate("update applyEmptyPallet set status=0 where deviceCode=? ", deviceNo, true);		
		}
		else if ("2232".equals(deviceNo) ||"2263".equals(deviceNo)) {
		// Empty-pallet outbound: getEmptyPalletCkkw finds the bin and throws when none exists, and
		// a qtzl row of lx 0 with one pallet is written with the device as operator.
		String kwbh = this.getEmptyPalletCkkw(deviceNo,"0");
				if (kwbh == DB.EMPTY) {
					throw new RuntimeException(String.format("未找到可出库位"));
				} 
				int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
				inst = new Instruction(zlbh);
			    Object tpbh = wmsdb.getSingleField("select tpbh from kwjbxx where kwbh=?", new Object[]{kwbh});
			  //插入指令
				String insertStmt = DB.prepareInsertStmt("qtzl", new String[]{"zlbh","lx","tplx","ckdm","kwbh","tpbh","sl","ykcs","czr"});
				List sqls = new ArrayList();
				List values = new ArrayList(); 
				Object[] fieldsValue = new Object[]{zlbh,"0","0","LTCK",kwbh,tpbh,1,1,deviceNo};
				values.add(fieldsValue);
				sqls.add(insertStmt);
				wmsdb.preparedUpdate(sqls, values, false);
				inst.setType("整盘出库");
				inst.setFootprint(new String[]{"zt", "qtzl"});
				inst.setProducer(deviceNo); 
				inst.setFrom(new StockCell(kwbh));  
				inst.setCarrier(tpbh.toString());
		}
		else if ("1401".equals(deviceNo)) {  
		String kwbh= this.getEmptyPalletCkkw(deviceNo,"2");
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
			  //插入指令
				String insertStmt = DB.prepareInsertStmt("qtzl", new String[]{"zlbh","lx","tplx","ckdm","kwbh","tpbh","sl","ykcs","czr"});
				List sqls = new ArrayList();
				List values = new ArrayList(); 
				Object[] fieldsValue = new Object[]{zlbh,"0","2","LTCK",kwbh,tpbh,1,1,deviceNo};
				values.add(fieldsValue);
				sqls.add(insertStmt);
				wmsdb.preparedUpdate(sqls, values, false); 
		}
		else if ("2218".equals(deviceNo)) {
		String kwbh = this.getEmptyPalletCkkw(deviceNo,"1");
			if (kwbh == DB.EMPTY) {
			throw new RuntimeException(String.format("未找到可出库位"));
				} 
			System.out.println("1");
			Object tpbh = wmsdb.getSingleField("select tpbh from kwjbxx where kwbh=?", new Object[]{kwbh});
			String insertStmt = DB.prepareInsertStmt("qtzl", new String[]{"zlbh","lx","tplx","ckdm","kwbh","tpbh","sl","ykcs","czr"});
			List sqls = new ArrayList();
			List values = new ArrayList(); 
			int zlbh = ServerUtil.nextInstNo(wmsdb, 1);
			inst = new Instruction(zlbh);
			Object[] fieldsValue = new Object[]{zlbh,"0","1","LTCK",kwbh,tpbh,1,1,deviceNo};
			values.add(fieldsValue);
			sqls.add(insertStmt);
			inst.setType("整盘出库");
			inst.setFootprint(new String[]{"zt", "qtzl"});
			inst.setProducer(deviceNo); 
			inst.setFrom(new StockCell(kwbh));  
			inst.setCarrier(tpbh.toString());
			wmsdb.preparedUpdate(sqls, values, false);
			return inst;
		} else {
			throw new RuntimeException("无效的申请空盘设备:" + deviceNo);
		}
		return inst;
	}
	public Instruction 生成浅货位转库任务(Instruction 操作深货位的指令,Object user){ 
		// The deep bin is the source of the given instruction. Its wckw neighbour and that bin's
		// pallet are the ones to move, and getNewKwbh, which throws when no bin is free, picks the
		// target.
		String 参考库位=操作深货位的指令.getFrom().getKwbh();
		 
		String sql="SELECT a.wckw,b.tpbh FROM kwjbxx a,kwjbxx b WHERE a.kwbh=? AND a.wckw=b.kwbh";
		Map<String, String> 转出库位信息 = wmsdb.getSingleRow(sql, 参考库位);
		if (转出库位信息 == null) {
			throw new RuntimeException(String.format("未找到库位 %s 定义", new Object[] { 参考库位 }));
		}
		
		String stopCell=转出库位信息.get("wckw");//浅货位
		String tpbh=转出库位信息.get("tpbh");
		String 转入库位=getNewKwbh(Integer.valueOf(操作深货位的指令.getNo()),参考库位,null);
		if(转入库位==DB.EMPTY){
			 log(String.format("未找到可放入前货位 %s 上托盘 %s 的入库库位", new Object[] { stopCell,tpbh }), "生成浅货位转库任务");
			 return null;
		}else{
			String 备注=操作深货位的指令.getRemark();
			if(备注==null){
				备注="";
			}
			if(user==null){
				user="";
			}
		 	 
			String flag=(String) wmsdb.getSingleField("select sfwzzl from kwjbxx where kwbh=? ", stopCell);
			Instruction inst=null;
			// sfwzzl 'M' records a full transfer with main and detail rows. 'T' only moves the bin
			// records at once and returns a task with the negated new number, for example 500
			// becomes -500. Any other flag returns null.
			if("M".equals(flag)){
				String zlbh = createFullzkzl(null, stopCell, 转入库位, user.toString(), "",备注);
				inst = new Instruction(Integer.parseInt(zlbh));
				inst.setType("转库");
				inst.setCarrier(tpbh);
				inst.setFrom(new StockCell(stopCell));
				inst.setTo(new StockCell(转入库位));
			}else if("T".equals(flag)){
				//生成负数编号的指令
				  String zlbh = ServerUtil.nextInstNo(wmsdb, 1).toString();
				  inst = new Instruction(Integer.parseInt(zlbh));
				  inst.setType("转库");
				  inst.setCarrier(tpbh);
				  inst.setFrom(new StockCell(stopCell));
				  inst.setTo(new StockCell(转入库位));
				  inst.setNo(-1 * Integer.parseInt(zlbh));
				  
				  // 立即更新托盘转移了
				  List sqllist=new ArrayList();
				  List paramlist=new ArrayList();
				  // The source bin is emptied and the target bin filled in one call.
				  sqllist.add("update kwjbxx set zsl=0,sfwzzl=null, tpbh=null, 托盘个数=null where kwbh=?");
				  paramlist.add( 			new Object[] { stopCell});
				  sqllist.add("update kwjbxx set zsl=1,sfwzzl ='T', tpbh =? , 托盘个数 =1 where kwbh=?");
				  paramlist.add( 			new Object[] {tpbh,转入库位});
				if (sqllist.size() > 0) {
					wmsdb.preparedUpdate(sqllist, paramlist,true);
				}
			}
			return inst;
		}
	}
		// 生成主子表指令
		private static String createFullzkzl(String zlbh, String zckw, String zrkw, String czr, String pzbh,String bz) {
			
			
			// The source bin must hold stock, and the target must hold none and be unlocked; a
			// number is drawn only when none is given.
			if (!wmsdb.hasAnyData("select 2 from cpkcxx where kwbh=?",zckw)) {
				throw new RuntimeException("分配转出库位不存在库存，人工处理");
			}
	
			if (zlbh == null) {
				zlbh = ServerUtil.nextInstNo(wmsdb, 1).toString();
			}
	
			if (wmsdb.hasAnyData("select 2 from cpkcxx where kwbh=?",zrkw)
					|| wmsdb.hasAnyData("select 2 from kwjbxx where kwbh=? and SFSD <> 0",zrkw)) {
				throw new RuntimeException("分配转入库位存在库存或库位已锁定");
			}
	
			// 生成主表数据
			Map zckwxx = wmsdb.getSingleRow(
					"select max(tpbh) tpbh, sum(sl) sl from cpkcxx where kwbh=?",
					zckw);
			// The main row takes the source's largest pallet number and total quantity for both
			// ends, with operator 自动转库 and zt 0.
			String zctp = (String) zckwxx.get("tpbh");
			String zczsl = (String) zckwxx.get("sl");
			List sqllist = new ArrayList();
				List paramlist = new ArrayList();
			sqllist.add(" INSERT INTO cpZkzl(zlbh,zcck,zckw,zctp,zckwkc,zrck,zrkw,zrtp,zrkwkc,zt, czr,bz)  VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
			paramlist.add(new Object[] {zlbh, "LTCK",zckw, zctp,zczsl, "LTCK",zrkw, zctp,zczsl, 0,"自动转库",bz });
			

				// Each stock row of that pallet on the source becomes a detail, with its quantity
				// as both the expected and the moved count and jzl '1'; all rows are written in
				// one call.
				List<Map<String, String>> list = wmsdb.getMappedRowsData(
						"select * from cpkcxx where kwbh=? and tpbh=? ",
						new Object[] { zckw, zctp });
				for (int i = 0; i < list.size(); i++) {
					Map one = list.get(i);
					String jlh = (String) one.get("jlh");
					String cpbh = (String) one.get("cpbh");
					String cpmc = (String) one.get("cpmc");
					String lpxx = (String) one.get("lpxx");
					String sl = (String) one.get("sl");
					String zlzt = (String) one.get("zlzt");
					String orderno = (String) one.get("orderno");
					String buildno = (String) one.get("buildno");
					String txm = (String)one.get("txm");
					sqllist.add(" INSERT INTO cpZkzlMX(zlbh,JLH,CPBH,LPXX,YKCS,SL,CPMC,ZLZT,JZL,TXM)\r\n  VALUES(?,?,?,?,?,?,?,?,?,?)");
					paramlist.add(new Object[] { zlbh, jlh, cpbh, lpxx, sl, sl,cpmc, zlzt, "1",txm });
				}

		if (sqllist.size() > 0) {
			wmsdb.preparedUpdate(sqllist, paramlist,true);
		}
		return zlbh;
	}

		
		private void log(String message, String logType) {

			// Only the message is written, at debug level.
			logWriter.debug(message);
		}
		
	public static void main(String[] args) {


	}
}
