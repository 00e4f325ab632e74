/*
 * Builds a panel with one editor for each active row of sc_gwxx, in sx then name order, and
 * presets each editor's product code and two interval fields from that row. On Save, it sends
 * every editor's values to the server in one request. A product code is locked in place when the
 * row supplies it in gwcs1, or when the allowed product list comes back with exactly one code.
 * Rows with gwcs7 equal to "Y" get an Xjgw2 editor instead of an Xjgw.
 */
package com.ralvolor.wms.scgl.client;

import com.ralvolor.wms.scgl.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.util.ResourceLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Xjsd extends JPanel implements ActionListener{
	/**
	 * Editors in the same order as the query rows; actionPerformed walks this list to build the
	 * saved data.
	 */
	private final List<Xjgw> gws = new ArrayList<Xjgw>(4);
	public Xjsd(){
		super(new BorderLayout());
		putClientProperty("maximizable", Boolean.FALSE);
		putClientProperty("resizable", Boolean.FALSE);
		String sql = "SELECT gwid,gwmc,gwcs1,gwcs2,gwcs3,gwcs7,gwcs8 FROM sc_gwxx a\n"+
						"WHERE gwzt=1 ORDER BY sx,2";
		String sql2 = "SELECT cpbh FROM cpxx WHERE sfyx=1";
		String sql3 = sql2+" AND wzlb=?";
		List<Map> data = ClientUtil.getMappedResultSet(sql, null);
		ZCFixPanel fp = new ZCFixPanel();
		// Kept across loop iterations. A row with no gwcs3 reuses the value left by an earlier row
		// and skips its own query, while a row with gwcs3 resets it to null unless its list has
		// exactly one code.
		String singleMaterialCode = null;
		for(int i = 0,n=data.size(); i<n; i++){
			Map<String, String> one = data.get(i);
			Xjgw gw;
			if("Y".equals(one.get("gwcs7"))){
				gw = new Xjgw2(one.get("gwid"));
			}
			else{
				gw = new Xjgw(one.get("gwid"));
			}
			// A titled border appears only when there are at least two stations.
			if(data.size() > 1){
				gw.setBorder(BorderFactory.createTitledBorder(one.get("gwmc")));
			}
			//允许的电池
			String cpTypeCode = one.get("gwcs3");
			List<String> 所有产品;
			if(ClientUtil.isNull(cpTypeCode)){
				if(singleMaterialCode == null)
				{
					所有产品 = ClientUtil.getSingleColumn(sql2, null);
					if(所有产品.size() == 1)
						singleMaterialCode = 所有产品.get(0);
				}
			}
			else
			{
				所有产品 = ClientUtil.getSingleColumn(sql3, cpTypeCode);
				if(所有产品.size() == 1)
					singleMaterialCode = 所有产品.get(0);
				else
					singleMaterialCode = null;
			}
			String pinhao = one.get("gwcs1");
			if(ClientUtil.isNull(pinhao))
			{
				pinhao = singleMaterialCode;
			}
			// Disabling the code box stops the user from changing a code taken from gwcs1 or from
			// the single-product case.
			if(!ClientUtil.isNull(pinhao))
			{
				gw.setSelectedItem(pinhao);
				gw.getCodeBox().setEnabled(false);
			}
			gw.txtInterval.setText(one.get("gwcs2"));
			gw.txtInterval2.setText(one.get("gwcs8"));

			fp.addComToModel(gw, true);
			// With more than 7 stations, a new line starts after each odd index (i = 1, 3, 5 …),
			// so the editors sit two per line.
			if(n > 7 && i%2==1)
				fp.newLine();
			gws.add(gw);
		}
		JLabel lblTip = new JLabel("时长输入0或不输入都表示暂停出库");
		lblTip.setHorizontalAlignment(JLabel.TRAILING);
		lblTip.setForeground(Color.blue);
		fp.addComToModel(lblTip, true);
		fp.newLine();
		//没有修改权限则不显示保存按钮
		if(ClientUtil.hasCommandRight("10400002", 4)){
			JButton cmdSave = new ZCButton("保存(S)");
			cmdSave.addActionListener(this);
			cmdSave.setIcon(ResourceLoader.createImageIcon("save"));
			fp.addComToModel(ZCFixPanel.getButtonPane(new Component[]{cmdSave}), true);
		}
		add(fp.getSubPane());
	}

	public void actionPerformed(ActionEvent e) {
		List<Map> d = new ArrayList<Map>(gws.size());
		for (Xjgw gw : gws) {
			String jh = gw.getSelectedItem();
			Integer sl = gw.txtInterval.getValue();
			// A null or zero interval needs no product code, which matches the tip that 0 or blank
			// pauses output. Any other interval without a code stops the whole save at the first
			// such editor.
			if(ClientUtil.isNull(jh) && sl != null && sl.intValue() != 0)
			{
				ZCFixPanel.showMessageDialog(gw.getCodeBox(), "请输入"+ClientUtil.getString("cpbh"));
				gw.getCodeBox().requestFocus();
				return;
			}
			Map one = new HashMap();
			// Each row is keyed by the editor's component name, which is the value the caller
			// reads as the station id.
			one.put("gwid", gw.getName());
			one.put("gwcs1", jh);
			one.put("gwcs2", sl);
			one.put("gwcs8", gw.txtInterval2.getValue());
			d.add(one);
		}
		// The rows for all stations go in a single request under the OPR_XJGL operation code.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_SCGL, Constant.OPR_XJGL, d);
		if(SecureAccesser.isSuccess(ofs, this)){
			ZCFixPanel.showMessageDialog(this, "成功保存");
		}
	}
}
