/*
 * Lists storage locations from kwbh that are test-machine slots or carry a test-equipment status,
 * and acts on the selected one. doFinish sends operation 8 to get an instruction, then submits it
 * wrapped with the location's warehouse. sendCellInfo sends operation 9 for the pallet recorded at
 * the location.
 */
package com.ralvolor.wms.scgl.client;

import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.scgl.data.Constant;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.stock.Instruction;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

public class CellTestMachine extends MainPaneRoot {
	public CellTestMachine() {
		super(new Object[] { "ckmc", "kwbh", "托盘个数" ,"检测设备状态", 
				"CASE WHEN zsl>0 OR sfsd>0 THEN tpbh ELSE NULL END AS tpbh","zsl", 
				new ComboItem("sfsd", "锁编号")}, "kwjbxx",
				new boolean[] { true, true, true, true, true, true }, null);
		orderFilter = "ORDER BY kwbh";
		hideColumn("ckmc");
		cmdText[4]="确认检测完毕(K)";
		
		setCatalog(Catalog.YEWU_SCGL);
		// The zlzt condition is appended to locations with xnkw=3 or a non-null equipment status.
		defaultFilter = ClientUtil.appendZlztFilter("(xnkw=3 OR 检测设备状态 IS NOT NULL)", "zlzt");
	}
	
	/**
	 * Sends user, location and pallet with operation 8. A null instruction reports a possible
	 * location lock; otherwise the instruction is shown and forwarded to YEWU_CKCZ as operation 2.
	 */
	public void doFinish() {
		Map mp = new HashMap(); mp.put("yhm",UserInfoData.single.getYhm()); 
		String kwbh = getStringValueAtSelected("kwbh");
		mp.put("kwbh", kwbh);
		mp.put("tpbh", getValueAtSelected("tpbh"));
		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_SCGL,Constant.OPR_MT_SCGZJL,new Object[]{Integer.valueOf(8),mp});
		if(SecureAccesser.isSuccess(ofs, this)) {
			Instruction ret = (Instruction)ofs.getReturnedValue();
			if(ret==null){
				ZCFixPanel.showMessageDialog(this, "未能生成指令，请确认库位 "+kwbh+" 是否被锁定");
				return;
			} else {
				ZCFixPanel.showMessageDialog(this, "已生成 "+ret.getType());
			}InstructionFacade instFasade = new InstructionFacade();instFasade.setInst(ret);
			// ckmc is hidden but can still be read from the selected row.
			instFasade.setCkdm(getValueAtSelected("ckmc"));
			ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ,2,instFasade);
			SecureAccesser.isSuccess(ofs, this);
		}
	}
	public void sendCellInfo(ZCAction a) {
		String tpbh = getStringValueAtSelected("tpbh");
		// Refuses to send when the selected location has no pallet number.
		if(ClientUtil.isNull(tpbh)){
			ZCFixPanel.showMessageDialog(this, "选定库位并未记录有托盘号");return;
		}Map mp = new HashMap(); mp.put("yhm",UserInfoData.single.getYhm());
		String kwbh = getStringValueAtSelected("kwbh");
		mp.put("kwbh", kwbh);
		mp.put("tpbh", tpbh);
		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_SCGL,Constant.OPR_MT_SCGZJL,new Object[]{Integer.valueOf(9),mp});
		if(SecureAccesser.isSuccess(ofs, this)) {
			ZCFixPanel.showMessageDialog(this, "成功发送");
		}
	}
	protected Action[] getOtherCommands() {
		// Calls sendCellInfo by name when triggered, and is created disabled.
		ZCAction a = new MethodCallAction("补发电池数据",this,"sendCellInfo");
		a.setEnabled(false);
		return new Action[]{ a };
	}	
}
