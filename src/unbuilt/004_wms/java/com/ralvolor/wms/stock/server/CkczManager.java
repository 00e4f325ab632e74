/*
 * Routes numbered operation codes from UI clients and the monitoring side to handlers that
 * maintain pallets, instructions, stock records and outside notifications, mostly against the WMS
 * database. manageOperation unpacks its argument either as one object or as an Object[] whose
 * first element is often an integer maintenance type, then calls one handler per code. Pallet
 * maintenance writes through the generic insertRow and updateRow helpers, which build prepared
 * statements from a field-to-value map and write a sys_log entry through ServerUtil.log.
 * notifyMoveInst reads an endpoint and credentials from sys_config, posts JSON through the SOAP
 * stub, and then stores the status on moveInst. Codes 28, 29 and 30 lock on interned string
 * literals, so any code in the JVM that locks the same literal runs one at a time with them.
 */
package com.ralvolor.wms.stock.server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.jtg.webservice.server.EsbInfo;
import com.jtg.webservice.server.EsbRequest;
import com.jtg.webservice.server.EsbResult;
import com.jtg.webservice.server.WmsToWmsWebServiceSoapBindingQSServiceLocator;
import com.jtg.webservice.server.WmsToWmsWebServiceSoapBindingStub;
import com.ralvolor.wms.jkgl.server.WebServiceLogger;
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
import com.solrinix.stock.StockCell;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**在运行期或者维护期处理任务管理
 */
public class CkczManager implements OperationInterface,MaintainType,SysConstant {
	/**
	 * Every handler in this class reads and writes through this connection; the other DB handles
	 * are only stored here.
	 */
	private DB wmsdb;
	private final DB erpdb;
	private final LogWriter logWriter;
	/**
	 * Read once in the constructor and never refreshed afterwards.
	 */
	private final String 缺省仓库代码;
	final DB f5db;
	final DB f6db;
	/**
	 * The paired query-condition strings hold the same number as text, so changing only the int
	 * leaves the two out of step.
	 */
	public static int 排号 = 10;
	public static String 排号查询条件 = "10";
	public static int 托盘排号 = 10;
	public static String 托盘排号查询条件 = "10";
	/**
	 * Hashtable synchronizes each single get or put; a read followed by a write still needs an
	 * outer lock to stay consistent.
	 */
	private Map<String, List<String>> 分流托盘列表 = new Hashtable<>();
	private Map<String, String> 托盘分流方向 = new Hashtable<>();
	/**
	 * Separate from logWriter; the constructor sets it to level 3, the level notifyMoveInst logs
	 * at.
	 */
	LogWriter lw = WebServiceLogger.getInstance(this.getClass().getName());
	/**标记待分选的绑定托盘已到达扫描位置的SQL语句*/
	private static final String sqlMarkPalletArrived=
		" UPDATE sc_cells SET zjsmsj=getdate(),zjsmwz=?\n"
		+"WHERE tpbh=? AND isBinding='Y' AND runStatus='待分选'";
	
	/**
	 * Seven parameters in order: pallet count, instruction number, pallet number (null keeps the
	 * stored tpbh), a number whose being above 0 sets sfwzzl to 'T', a number whose being above 0
	 * replaces zsl with the sixth parameter, then the cell kwbh; only cells with xnkw 0 or 3 are
	 * changed.
	 */
	static final String 更改入库库位托盘状态语句=
		" UPDATE kwjbxx SET 托盘个数=?,最近托盘放入时间=getdate(),最近放托盘指令号=?,tpbh=ISNULL(?,tpbh),sfwzzl=CASE WHEN ?>0 THEN 'T' ELSE sfwzzl END,zsl=CASE WHEN ?>0 THEN ? ELSE zsl END\n"
		+"WHERE kwbh=? AND xnkw IN(0,3)";
	/**
	 * The constructor queries ckxx, so wmsdb must be reachable when the manager is created.
	 */
	public CkczManager(DB wmsdb,DB erpdb,DB f5db,DB f6db, LogWriter logWriter) {
		this.wmsdb=wmsdb;
		this.erpdb=erpdb;
		this.f5db=f5db;
		this.f6db=f6db;
		this.logWriter=logWriter;
		this.缺省仓库代码=(String)wmsdb.getSingleField("SELECT dm FROM ckxx",null);
		lw.setLogLevel(3);
	}
	
	@Override
	public Object manageOperation(int opr, Object ofa, Object user)
			throws Exception {
		// params is null whenever ofa is not an array, and any case that indexes params then fails
		// with a NullPointerException.
		Object[] params=((ofa!=null && ofa instanceof Object[])?(Object[])ofa:null);
		// type becomes -1 when the first element is not an Integer; an empty array fails here
		// before the switch.
		int type=(params!=null && params[0] instanceof Integer)?(Integer)params[0]:-1;
		Object ret=null;
		switch(opr){
		case 0:
			try{
				// Any failure is returned as the result instead of thrown, so the caller must test
				// whether the returned object is an Exception; success returns null.
				checkPalletUsable(wmsdb, (String)ofa);
			}catch(Exception e){
				ret=e;
			}
			break;
		case 1:
			ret = 监控系统反馈指令执行状态((Instruction)ofa);
			break;
		case 2:
			ret = 下发指令给监控系统((InstructionFacade)ofa);
			break;
		case 4:
			maintainZkzl((Integer)params[0],(Zkzl)params[1],(String)params[2],user.toString());
			break;
		case 6:
			// The footprint argument defaults to "zt" when no fourth element is given.
			maintainInstruction(type,(Object[])params[1],(String)params[2],params.length>3?(String)params[3]:"zt",(String)user);
			break;
		case 7:
			return maintainCpPdd(user.toString(),(Integer)params[0],params[1],(Pdd)params[2]);
		case 8: {	//UI客户端获得库存信息
			String filter=ofa.toString();
			// The caller's filter is appended verbatim after "sl>0 and", so it must be a complete
			// SQL condition: "kwbh LIKE 'A%'" gives "... sl>0 and kwbh LIKE 'A%' ORDER BY
			// kwbh,cpbh". The NULL and constant columns keep every row at 21 positions.
			return wmsdb.getVDataWithException(new StringBuilder(
				"SELECT jlh,kwbh,A.tpbh,NULL,0,0,1,cpbh,cpmc,cpgg1,cpgg2,cpgg3,lpxx,zlzt,jldw,jzl,sl,NULL,NULL,gydw,NULL FROM cpkcxx A,(SELECT ckmc ck, kwbh kw,tpbh,pai,lie,ceng,xnkw FROM kwjbxx)T"
				+" WHERE ckmc=ck AND kwbh=kw AND sl>0 and ").append(filter
				).append(" ORDER BY kwbh,cpbh")
				.toString());
		}
		case 15: { 	//设定检验结果
			params=(Object[]) ofa;
			recordPddJg((String)params[0],(PddMx)params[1]);
			break;
		}
		case 16:{ //获取或者创建对应托盘上有货物的组盘指令
			// Trailing elements are optional; each one missing from the array is passed as null.
			ret = 获取指定托盘号的组盘任务(
				(String)params[0],
				(String)params[1],
				params.length>2?(Integer)params[2]:null,
				params.length>3?(Double)params[3]:null,
				params.length>4?(String)params[4]:null,
				params.length>5?(Integer)params[5]:null);
			break;
		}
		case 17://删除库存记录信息
			deleteKcxx(ofa);
			break;
		case 18://维护托盘信息表
			维护托盘信息表(((Integer)params[0]).intValue(),(Map)params[1]);
			break;
		case 20://维护其它作业,BasicMaintain.INSERT/UPDATE
			ret = maintainQtzl(type,(List)params[1]);
			break;
		case 21:
			ret = 获取可执行的任务((String)params[0],(Object[])params[1],(String)params[2],(String)params[3]);
			break;
		case 24:
			// forceCreate is false unless a fourth element is given.
			ret = 监控系统请求生成空托盘出库指令((String)params[0],(Integer)params[1],(String)params[2],
					params.length>3?(Boolean)params[3]:Boolean.FALSE);	//kwsx,num,deviceID,forceCreate
			break;
		case 210:
			ret = 拆盘机申请任务((String)params[0]);	//拆盘机有空料箱了
			break;
		case 28:
			synchronized("ckzl") {
			ret = 监控系统上报托盘确认回库((Integer)ofa);
			}
			break;
		case 29:
			synchronized("TM") {
			// The pallet number comes from params[0] when ofa is an array, otherwise from ofa
			// itself; exklq is null when absent.
			ret = 获取转入浅货位(params!=null?(String)params[0]:(String)ofa,
					(params!=null && params.length>1)?(String)params[1]:null,false);	//tpbh,exklq
			break;
			}
		case 30:
			synchronized("TM") {
			// The operator falls back to the calling user when no fourth element is given.
			ret = 生成整托盘转库指令((Instruction)params[0],(String)params[1],
					(String)params[2],(params.length>3?params[3].toString():user.toString()));	//inst from,to user
			}
			break;
		case 32:
			监控系统反馈堆垛机放货完成状态((Instruction)ofa);
			break;
		case 33:
			ret = 获取托盘位置信息((String)ofa);
			break;
		case 34:
			库存托盘直接出库(user.toString(),(Map)ofa);
			break;
		case 38:
			监控系统通知托盘抵达指定设备((String)params[0],(String)params[1]);
			break;
		case 39:
			lockInventory((String)params[0],(String)params[1]);
			break;
		case 40:
			unlockInventory((String)params[0],(String)params[1]);
			break;
		case 42:
			修改库存记录字段((String)params[0],(String)params[1],params[2],(String)params[3]);
			break;
		case 99:
			params=(Object[]) ofa;
			this.notifyMoveInst((String)params[0], (String)params[1]);
			break;
		case 2000:
			ret = 满入任务处理((Instruction)ofa);
			break;
		default:
			// Any code without a case fails here instead of being silently ignored.
			throw new IllegalArgumentException("未定义"+opr);
		}
		// Cases that only break return null, except case 0, which may return its exception.
		return ret;
	}
	
	/****
	 * 托盘消息推送接口
	 */
	private void notifyMoveInst(String zlbh, String type) throws Exception {
		// Type "2" posts every moveInst row of the instruction, type "3" posts a delete request,
		// and any other type skips the outside call. Unless an exception is thrown, the status
		// update at the end runs for every type.
		if("2".equals(type)) {//类型为2，通知异常入库的指令已完成
			String url=(String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","JKUrl");
			JsonObject req = Json.object();
			JsonArray data = Json.array();
			// "top 1" returns at most one row, so the outer loop runs once or not at all; with no
			// row, WmsNum is never added and an empty data array is still sent.
			List<Map<String,String>> order = wmsdb.getMappedRowsData("select top 1 djbh FROM moveInst  WHERE zlbh=? ", zlbh);
			for(int i=0;i<order.size();i++) {
				Map<String,String> one = (Map<String, String>) order.get(i);
				req.add("WmsNum", one.get("djbh"));
				JsonArray entrys = Json.array();
				List<Map<String,String>> args = wmsdb.getMappedRowsData("select * FROM moveInst  WHERE zlbh=?", new Object[]{zlbh});
				for(int j=0;j<args.size();j++) {
					JsonObject oneBill = Json.object();
					Map<String,String> two = (Map<String, String>) args.get(j);
					// A null or non-numeric sl throws here, before any outside call, so the status
					// of moveInst stays unchanged.
					double sl = Double.parseDouble( two.get("sl"));
					String tpbh = two.get("tpbh");
					String cpbh = two.get("cpbh");
					String lpxx = two.get("lpxx");
					oneBill.add("PalletNo", tpbh);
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
			info.setRequestTime(getTime());
			EsbRequest request = new EsbRequest();
			String back = null;
			EsbResult esbresult = new EsbResult();
			JsonArray ja = new JsonArray();
			try {
				// The request text is a one-element JSON array wrapping req, e.g.
				// [{"WmsNum":...,"data":[...]}].
				ja.add(req);
				request.setRequestInfo(ja.toString());
				lw.log("call  returnCkdfinish with parameter "+ja.toString(), 3);
				esbresult = stub.replyPostingReverse(info, request);
			} catch (Exception e) {
				throw new IllegalStateException("搬运指令接口请求审核失败: "+e.getMessage().toString());
			}
			back = esbresult.getEsbInfo().getReturnStatus();
			lw.log("call insertCkdfinish back with parameter "+"Status:"+esbresult.getEsbInfo().getReturnStatus()+","+ esbresult.getEsbInfo().getReturnMsg(), 3);
			// Only the status "S" counts as success; anything else throws, so moveInst is not
			// marked.
			if(!"S".equals(back))
				throw new IllegalStateException("搬运指令接口请求审核失败: "+esbresult.getEsbInfo().getReturnMsg());
		}else if("3".equals(type)) {//类型为3，删除推送非同一出入库信息指令
			String url=(String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","JKUrl");
			JsonObject jo = new JsonObject();
			String djbh = (String) wmsdb.getSingleField("SELECT top 1 djbh  FROM moveInst WHERE zlbh =? ", zlbh);
			jo.add("WmsNum", djbh);
			// Unlike type 2, this request carries only the document number from one moveInst row
			// and a fixed Type of "1".
			jo.add("Type", "1");
			URL url1 = new URL(url);
			WmsToWmsWebServiceSoapBindingQSServiceLocator locator = new WmsToWmsWebServiceSoapBindingQSServiceLocator();
			WmsToWmsWebServiceSoapBindingStub stub = new WmsToWmsWebServiceSoapBindingStub(url1, locator);
			String username=(String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","user");
			String password=(String) wmsdb.getSingleField("SELECT dqz FROM sys_config WHERE ID_pzx=?","password");
			stub.setUsername(username);
			stub.setPassword(password);
			EsbInfo info = new EsbInfo();
			info.setRequestTime(getTime());
			EsbRequest request = new EsbRequest();
			String back = null;
			EsbResult esbresult = new EsbResult();
			JsonArray ja = new JsonArray();
			try {
				ja.add(jo);
				request.setRequestInfo(ja.toString());
				lw.log("call  deleteCkd  with parameter:"+ja.toString(), 3);
				esbresult = stub.replyPostingReverse(info, request);
			} catch (Exception e) {
				throw new IllegalStateException("搬运指令删除接口请求审核失败: "+e.getMessage().toString());
			}
			back = esbresult.getEsbInfo().getReturnStatus();
			lw.log("call  deleteCkd back  with parameter:"+"Status:"+back+","+ esbresult.getEsbInfo().getReturnMsg(), 3);
			if(!"S".equals(back))
				throw new IllegalStateException("搬运指令删除接口请求审核失败: "+esbresult.getEsbInfo().getReturnMsg());
		}
		String  sql = "UPDATE moveInst  SET status = ?,finish_time=?  WHERE zlbh=?";
		// The status column receives the type string itself, e.g. "2" or "3".
		wmsdb.preparedUpdate(sql, new Object[]{type,getTime(),zlbh}, false);
	}
	
	/**
	 * Finds the cell for the device through getCkkw, reads the pallet stored there, and allocates
	 * a new instruction number. Only one qtzl row is written (lx "0", ckdm "LTCK", sl and ykcs 1,
	 * operator set to the device); the Instruction object is just returned to the caller.
	 */
	private Object 拆盘机申请任务(String deviceNo) throws Exception {	//拆盘机有空料箱了，要求生成空托盘出库指令
		String kwbh=getCkkw(deviceNo);
		Object tpbh = wmsdb.getSingleField("select tpbh from kwjbxx where kwbh=?", new Object[]{kwbh});
		int zlbh=ServerUtil.nextInstNo(wmsdb,1);
		Instruction inst = new Instruction(zlbh);
		inst.setType("整盘出库");
		inst.setFootprint(new String[]{"zt","qtzl"});
		inst.setProducer(deviceNo);
		inst.setFrom(new StockCell(kwbh));
		inst.setCarrier(tpbh.toString());
		String insertStmt=DB.prepareInsertStmt("qtzl",new String[]{"zlbh","lx","ckdm","kwbh","tpbh","sl","ykcs","czr"});
		List sqls = new ArrayList();
		List values=new ArrayList();
		Object fieldsValue[]={zlbh,"0","LTCK",kwbh,tpbh,1,1,deviceNo};
		values.add(fieldsValue);
		sqls.add(insertStmt);
		wmsdb.preparedUpdate(sqls,values,false);
		return inst;
	}
	
	/**维护托盘信息表
	 * @param type INSERT/UPDATE/DELETE
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	private void 维护托盘信息表(int type,Map d){
		// Rows of pallets are keyed by tpbh, taken from the map d for update and delete.
		String primaryKey="tpbh";
		String table="pallets";
		// Updates return early, so only inserts, deletes and unknown types reach the
		// ServerUtil.log call at the end; updateRow writes its own log entry.
		switch(type){
		case 1:	//INSERT
			insertRow(table,d);
			break;
		case 2:{	//UPDATE
			//更新,则验证是否正在被使用
			String tpzt=(String)d.get("tpzt");
			// Status "E" is refused while the pallet still has stock with sl>0; status "B" is
			// refused while any qtzl task for it has zt other than 2.
			if(tpzt!=null){
				String tpbh=(String)d.get(primaryKey);
				if(tpzt.equals("E")){
					String sql="SELECT 2 FROM cpkcxx WHERE tpbh=? AND sl>0";
					if(wmsdb.hasAnyData(sql,tpbh)){
						throw new IllegalStateException("托盘"+tpbh+"还有库存记录");
					}
				}else if(tpzt.equals("B")){
					String sql="SELECT 2 FROM qtzl WHERE tpbh=? AND zt<>2";
					if(wmsdb.hasAnyData(sql,tpbh)){
						throw new IllegalStateException("托盘"+tpbh+"尚有未完成的空托盘出入库任务");
					}
				}
			}
			String processID=(String)d.get("ProcessID");
			if(processID!=null){
				String sql="SELECT dczt FROM bound_cells WHERE tpbh=?";
				String dczt=(String)wmsdb.getSingleField(sql,d.get(primaryKey));
				// Compared by reference, so only the exact DB.EMPTY or DB.NULL objects let a new
				// process pass without matching dczt.
				if(dczt!=DB.EMPTY && dczt!=DB.NULL && !dczt.equals(processID)){
					throw new IllegalArgumentException(String.format("新工序 %s 和绑定电芯的工序 %s不同",processID,dczt));
				}
				sql="SELECT zlzt FROM cpkcxx WHERE tpbh=? AND sl>0";
				String zlzt=(String)wmsdb.getSingleField(sql,d.get(primaryKey));
				// Only DB.EMPTY skips this check; any other stock state must equal processID.
				if(zlzt!=DB.EMPTY && !zlzt.equals(processID)){
					throw new IllegalArgumentException(String.format("新状态 %s 和当前库存此托盘物料的状态 %s不同",processID,zlzt));
				}
			}
			// containsKey lets an explicit null jrwz mean "clear the position", which is allowed
			// only when no stock record places the pallet in a cell. A non-empty jrwz must equal
			// the stock cell: stock in A01 with jrwz A02 is rejected.
			if(d.containsKey("jrwz")){
				String jrwz=(String)d.get("jrwz");
				String sql="SELECT kwbh FROM cpkcxx WHERE tpbh=?";
				String kwbh=(String)wmsdb.getSingleField(sql,d.get(primaryKey));
				if(ServerUtil.isNull(jrwz)){
					//原来的库位可以设置为NULL
					if(!ServerUtil.isNull(kwbh)){
						throw new IllegalArgumentException(String.format("当前库存记录此托盘存放在库位 %s上",kwbh));
					}
				}else{
					//当前库位必须有此托盘
					if(ServerUtil.isNull(kwbh)){
						throw new IllegalArgumentException(String.format("当前库存并没有此托盘的库存记录"));
					}else if(!jrwz.equals(kwbh)){
						throw new IllegalArgumentException(String.format("当前库存记录此托盘存放在库位 %s上，而不是 %s",kwbh,jrwz));
					}
				}
			}
			// Passing null keysValue makes updateRow take tpbh from d as the WHERE value and leave
			// it out of SET.
			updateRow(table,primaryKey,null,d);
			return;
		}
		case 3:	//DELETE
			wmsdb.preparedUpdate(DB.prepareDeleteStmt(table, primaryKey), d.get(primaryKey), false);
			break;
		default:
			break;
		}
		ServerUtil.log(wmsdb, table,type, primaryKey, d);
	}
	
	/**插入行*/
	@SuppressWarnings({"unchecked","rawtypes"})
	public void insertRow(String table,Map fieldsValue  ){
		// Column names and values are collected in the same pass over the map, so they stay in
		// matching order.
		String updatedFields[]=new String[fieldsValue.size()];
		List values=new ArrayList(updatedFields.length+1);
		Iterator fields=fieldsValue.entrySet().iterator();
		int i=0;
		while(fields.hasNext()){
			Map.Entry field=(Map.Entry)fields.next();
			updatedFields[i++]=(String)field.getKey();
			values.add(field.getValue());
		}
		wmsdb.preparedUpdate(DB.prepareInsertStmt(table,updatedFields),values.toArray(),true);
	}

	/**更新表的一行
	 * @param table 表名
	 * @param keys 如果要用显式值,可以指定字段名
	 * @param keysValue 当它不为NULL时,key可以使用表达式,如tpzt=(case tpzt when 'S' then 'B' else tpzt end)
	 * @param updatedFieldsAndValue 更新后的值
	 * */
	@SuppressWarnings({"unchecked","rawtypes"})
	public void updateRow(String table,Object keys,Object keysValue,Map updatedFieldsAndValue ){
		List updatedFields=new ArrayList(updatedFieldsAndValue.size() + 1);
		List values=new ArrayList(updatedFields.size()+1);
		int i=0;
		Object[] keysValueArray=null;	
		List keysFields=null;	//主键或者更新条件字段
		// With no explicit keysValue, key values are read from the map and those key fields are
		// left out of SET. If keys is neither a String nor a String[], no WHERE values are added.
		if(keysValue==null){
			keysFields=new ArrayList(1);
			if(keys instanceof String){
				String fieldName=(String)keys;
				keysValueArray=new Object[]{updatedFieldsAndValue.get(fieldName)};
				keysFields.add(fieldName);
			}else if(keys instanceof String[]){
				String[] keysArray=(String[])keys;
				keysValueArray=new Object[keysArray.length];
				for(i=0;i<keysArray.length;i++) {
					String fieldName=(String)keysArray[i];
					keysFields.add(fieldName);
					keysValueArray[i]=updatedFieldsAndValue.get(fieldName);
				}
			}
		}else{
			// With an explicit keysValue, keysFields stays null, so every map entry, including one
			// named like a key, goes into SET.
			if(keysValue instanceof Object[]){
				keysValueArray=(Object[])keysValue;
			}else{
				keysValueArray=new Object[]{keysValue};
			}
		}
		Iterator fields=updatedFieldsAndValue.entrySet().iterator();
		while(fields.hasNext()){
			Map.Entry field=(Map.Entry)fields.next();			
			String fieldName=(String)field.getKey();
			if(keysFields!=null && keysFields.indexOf(fieldName)>=0) {
				continue;
			}
			updatedFields.add(fieldName);
			values.add(field.getValue());
		}
		// Key values are appended after the SET values, matching an UPDATE whose WHERE
		// placeholders come last: updateRow("pallets","tpbh",null,{tpbh:"P1",tpzt:"E"}) binds
		// ["E","P1"].
		if(keysValueArray!=null){
			for(i=0;i<keysValueArray.length;i++){
				values.add(keysValueArray[i]);
			}
		}
		wmsdb.preparedUpdate(DB.prepareUpdateStmt(table,
			(String[])updatedFields.toArray(new String[updatedFields.size()]), keys),
				values.toArray(), true);
		ServerUtil.log(wmsdb,table,"修改指定表上字段的值",Arrays.asList(keysValueArray).toString() ,updatedFieldsAndValue.toString());
	}
}
