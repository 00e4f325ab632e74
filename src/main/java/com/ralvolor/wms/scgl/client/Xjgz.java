/*
 * Lists task rows from sc_gcgzb and lets the user delete a task, confirm that its pallet has
 * arrived, or ask the server for an outbound instruction for a pallet at a check-cabinet location.
 * Each action reads zt, zlbh, qx, ly or tpbh from the selected row, may check location rows in
 * kwjbxx or cpkcxx, and asks the user to confirm when a device status looks unexpected. Confirm
 * and simulate then send a Map under Catalog.YEWU_SCGL and Constant.OPR_MT_SCGZJL with a leading
 * code, 5 or 8, while delete passes code 3 to request. After a successful delete or finish, the
 * row is removed locally and the table is not reloaded.
 */
package com.ralvolor.wms.scgl.client;

import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.scgl.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.stock.Instruction;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

/**
 * Task list over sc_gcgzb. Tasks with zt 2 are excluded by initFilter.
 */
public class Xjgz extends MainPaneRoot {
	/**
	 * The last column is computed. The configured DB.function.datediff pattern is filled with
	 * HOUR, rksj and ddsj, which gives the hours between those two times under the alias zksc.
	 */
	public Xjgz(){
		super(new Object[]{
			"zlbh",
			new ComboItem("zt","作业状态"),
			"tpbh",
			new ComboItem("ly","出库库位"),
			new ComboItem("qx","入库库位"),
			"cpbh",
			"zlzt",
			"sl","rksj","scsj","ddsj",
			MessageFormat.format(ClientUtil.getConfig("DB.function.datediff"), "HOUR","rksj","ddsj")+" AS zksc"
		},
		"sc_gcgzb",new boolean[]{
			true,true,true,
			true,true,true
		},null);
		initFilter="zt!=2";
		orderFilter="ORDER BY zlbh DESC";
		// Relabels the fifth command slot with the arrival-confirmation text, so doFinish is
		// reached under that label.
		cmdText[4] = "确认托盘已抵达(K)";
		setCatalog(Catalog.YEWU_SCGL);
		setOpr(Constant.OPR_MT_SCGZJL);
		defaultFilter=ClientUtil.appendZlztFilter(null,"zlzt");
	}

	@Override
	protected void initColumnRender() {
		// The renderer key "SC_GCGZB.ZT" is the same key that getQueryPane uses for the zt combo
		// box, so the table and the filter show the same names.
		setColumnRenderer("zt", ObjectFactory.createDmMcRenderer("SC_GCGZB.ZT"));
		setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
	}

	@Override
	protected void doDelete(){
		int row=getSelectedRow();
		Integer zt=Integer.valueOf((String)getValueAt(row,"zt"));
		// zt is read as a string and must parse as an integer. States 2 and 9 cannot be deleted.
		if(zt==2||zt==9)ZCFixPanel.showMessageDialog(this, "不能删除“已抵达”或“已交接”的记录", 0);
		else if(ZCFixPanel.isSure(this,"是否确定删除选定记录对应的整个作业任务？")){
			Map mp = new HashMap();
			mp.put("zt", zt);
			// zlbh must also parse as an integer, or the constructor throws before any request is
			// sent.
			mp.put("zlbh", new Integer((String)getValueAt(row,"zlbh")));
			// The row is removed from the table only after the server accepts the request.
			if(request(3, new Object[]{mp}))deleteSelectedRow();
		}
	}
	
	@Override
	protected void doFinish(){
		int row=getSelectedRow();
		Integer zt=Integer.valueOf((String)getValueAt(row,"zt"));
		if(zt==2||zt==9)ZCFixPanel.showMessageDialog(this, "选定的作业指令已抵达", 0);
		else{
			Map mp = new HashMap();
			mp.put("zt", zt);
			mp.put("zlbh", new Integer((String)getValueAt(row,"zlbh")));

			String qx=(String)getValueAt(row,"qx");
			// The confirmation comes before the qx emptiness check, so it is shown even when the
			// task has no destination.
			if(!ZCFixPanel.isSure(this, new StringBuilder("是否确定选定作业指令对应托盘已经抵达 ").append(qx).append(" ？").toString())){
				return;
			}
			if(!ClientUtil.isNull(qx)){
				mp.put("qx", qx);
				String sql="SELECT xnkw,检测设备状态 FROM kwjbxx WHERE kwbh=?";
				Map kwxx=ClientUtil.getSingleRow(sql,qx);
				// Only locations with xnkw 3 are checked. A destination status ending in 103 needs
				// an extra confirmation.
				if("3".equals(kwxx.get("xnkw"))) {
					String sbzt=(String)kwxx.get("检测设备状态");
					if(sbzt.endsWith("103")&&!ZCFixPanel.isSure(this, new StringBuilder("库位 ")
							.append(qx).append(" 上检测柜状态为无托盘，确认继续？").toString())) {
						return;
					}
				}
			}
			// Unlike qx, ly is always added to the map and always looked up, even when it is
			// empty.
			final String ly=(String)getValueAt(row,"ly");
			mp.put("ly", ly);
			
			String sql="SELECT xnkw,检测设备状态 FROM kwjbxx WHERE kwbh=?";
			Map kwxx=ClientUtil.getSingleRow(sql,ly);
			// A source status ending in 503 needs an extra confirmation.
			if("3".equals(kwxx.get("xnkw"))) {
				String sbzt=(String)kwxx.get("检测设备状态");
				if(sbzt.endsWith("503")&&!ZCFixPanel.isSure(this, new StringBuilder("库位 ")
						.append(ly).append(" 上检测柜状态为有托盘，确认继续？").toString())) {
					return;
				}
			}
			// The map sent with code 5 holds zt and zlbh, plus qx only when it is non-empty, and
			// ly.
			ObjectFromServlet ofs=SecureAccesser.commitRequest(
			Catalog.YEWU_SCGL, Constant.OPR_MT_SCGZJL, new Object[]{Integer.valueOf(5), mp});

			// The finished task now has zt 2, which initFilter hides, so its row is dropped
			// locally.
			if(SecureAccesser.isSuccess(ofs,this))deleteSelectedRow();
		}
	}

	@Override
	protected Action[] getOtherCommands(){
		// Both actions invoke the same method, and both start disabled.
		ZCAction cmd=new MethodCallAction("模拟检测完成",this,"模拟检测完成");
		// Neither action is enabled here, so something else must enable them before 模拟检测完成 can run
		// from the toolbar.
		cmd.setEnabled(false);
		
		ZCAction runCmd=new MethodCallAction("执行任务",this,"模拟检测完成");

		runCmd.setEnabled(false);
		return new Action[]{cmd,runCmd};
	}
	
	/**
	 * Runs only for tasks with zt 2. The checks run in this order: stock at qx, same pallet, sfsd
	 * "0", xnkw 3, and then status "1503" or user confirmation.
	 */
	public void 模拟检测完成(ZCAction x){
		int row=getSelectedRow();
		Integer zt=Integer.valueOf((String)getValueAt(row,"zt"));
		if(zt!=2)ZCFixPanel.showMessageDialog(this, "请先确认完成", 0);
		else{
			String qx=(String)getValueAt(row,"qx");
			if(ClientUtil.isNull(qx)){
				ZCFixPanel.showMessageDialog(this, "操作的并不是入检测柜库位的转库指令");
				return;
			}
			final String tpbh=(String)getValueAt(row,"tpbh");
			String sql="SELECT a.tpbh,b.sfsd,b.xnkw,b.检测设备状态 FROM cpkcxx a JOIN kwjbxx b ON a.kwbh=b.kwbh WHERE a.kwbh=?";
			// The join selects the stock record at qx along with that location's lock flag,
			// location type and device status. No row at all means there is no stock at qx.
			Map kwxx=ClientUtil.getSingleRow(sql,qx);
			if(kwxx==null){
				ZCFixPanel.showMessageDialog(this, new StringBuilder("库位 ")
						.append(qx).append(" 未记录有库存").toString());
				return;
			}
			String tpbh2=(String)kwxx.get("tpbh");
			if(!tpbh2.equals(tpbh)){
				ZCFixPanel.showMessageDialog(this, new StringBuilder("库位 ")
						.append(qx).append(" 上当前记录的是另一个托盘号 ").append(tpbh2).toString());
				return;
			}
			if(!"0".equals(kwxx.get("sfsd"))){
				ZCFixPanel.showMessageDialog(this, new StringBuilder("库位 ")
						.append(qx).append(" 已经被锁定").toString());
				return;
			}
			if(!"3".equals(kwxx.get("xnkw"))){
				ZCFixPanel.showMessageDialog(this, new StringBuilder("库位 ")
						.append(qx).append(" 并不是检测柜库位").toString());
				return;
			}
			// This check uses an exact match, unlike the suffix checks in doFinish, so a status of
			// "2503" still prompts here.
			if(!"1503".equals(kwxx.get("检测设备状态"))
			&&!ZCFixPanel.isSure(this, new StringBuilder("库位 ")
				.append(qx).append(" 上检测柜状态不是自动有盘搁置状态，是否确认继续？").toString())){
				return;
			}
			Map mp = new HashMap();
			// The request identifies the operator by user name and names the location and pallet.
			// Code 8 asks the server to generate an outbound instruction from them.
			mp.put("yhm", UserInfoData.single.getYhm());
			mp.put("kwbh", qx);
			mp.put("tpbh", tpbh);
			ObjectFromServlet ofs=SecureAccesser.commitRequest(
			Catalog.YEWU_SCGL, Constant.OPR_MT_SCGZJL, new Object[]{Integer.valueOf(8), mp});
			
			if(SecureAccesser.isSuccess(ofs,this)){
				// A null return means no outbound instruction was generated.
				Instruction ret=(Instruction)ofs.getReturnedValue();
				if(ret==null)ZCFixPanel.showMessageDialog(this, new StringBuilder("未能生成出库指令，请确认库位 ")
						.append(qx).append(" 是否被锁定").toString());
				else{
					ZCFixPanel.showMessageDialog(this, new StringBuilder("已生成出库指令 ")
							.append(ret).toString());
				}
			}
		}
	}

	@Override
	protected QueryPane getQueryPane(){
		QueryPane qp=new QueryPane();
		RangeIndxPane rangeDate=ObjectFactory.createDateRange(ObjectFactory.TYPE_BEGIN_DATE.YEASTERDAY);
		// The date range starts yesterday and is preselected.
		QueryItem qi=createQueryItem("rq", rangeDate, (byte)0,3);
		qi.setDefaultSelected(true);
		qp.addQueryItem(qi);
		// The scsj and ddsj time ranges are offered as filters but are not preselected, unlike rq.
		qi=createQueryItem("scsj", ObjectFactory.getDefaultRangeTime(),(byte)0,3);
		qp.addQueryItem(qi);
		qi=createQueryItem("ddsj", ObjectFactory.getDefaultRangeTime(),(byte)0,3);
		qp.addQueryItem(qi);

		qp.addQueryItem(createQueryItem("tpbh", ObjectFactory.createPalletNoInput(), (byte)3));
		qp.addQueryItem(createQueryItem("zlbh", new ZCIntTextField(), (byte)0),true);
		qp.addQueryItem(createQueryItem("ly",null, (byte)0));
		
		qp.addQueryItem(createQueryItem("qx", null, (byte)0),true);
		qp.addQueryItem(createQueryItem("cpbh", null, (byte)0));
		
		qp.addQueryItem(createQueryItem("zlzt",
		ObjectFactory.createZlztComboBox(),(byte)0),true);
		// Uses the same code table as the zt column renderer, so the filter choices match the
		// values shown in the table.
		qp.addQueryItem(createQueryItem("zt",
		ObjectFactory.createDmMcComboBox("SC_GCGZB.ZT"), (byte)0));
		return qp;
	}
}
