/*
 * Lists outbound instructions of cklx '12' whose confirmation state and voucher status are both 0.
 * It joins the instructions with their voucher, location, detail line and supplier, and filters by
 * the user's report categories.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import javax.swing.JTextField;

/**
 * 未确认的出库指令报表
 */
public class ReportCkWqr extends MainPaneRoot {
	public ReportCkWqr() {
		super(new Object[] {
			"z.cpbh","m.cpmc","g.jianc gysjc"
			, "z.kwbh ckkw", "z.tpcrk"
			, "CAST(z.sl/m.jzl AS DECIMAL(10,1)) ckjs","z.sl cksl", "z.scsj"
			, "z.wcsj", "d.ckdh", new ComboItem("d.zlx", "出库类型标识")
		}
			, "ckzl z JOIN ckd d ON z.pzbh=d.ckdh\nJOIN kwjbxx k ON z.kwbh=k.kwbh\nJOIN ckdmx m ON z.mxbh=m.mxbh\nJOIN gysxx g ON z.lpxx=g.dm", createZs());
		String filter = "z.ckqrzt=0 AND d.zt=0 AND D.cklx='12'";
		//加入报表的权限过滤
		defaultFilter = ClientUtil.appendBglbFilter(filter,"m.wzlb");
		// Sorted by the location's xnkw, then by completion time.
		orderFilter = "ORDER BY k.xnkw,z.wcsj";
		this.hideColumn("ckdh");
		this.hideColumn("jlh");
	}


	private static boolean[] createZs() {
		return new boolean[] {true,false,false,false,false,true,true};
	}


	@Override
	protected QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();
		QueryItem qi = new QueryItem(getString("cpbh"), new JTextField(20),"z.cpbh",(byte) 0);
		qp.addQueryItem(qi);
		qi = new QueryItem(getString("lpxx"), new JTextField(20),"z.lpxx",(byte) 0);
		qp.addQueryItem(qi,true);
		return qp;
	}
}
