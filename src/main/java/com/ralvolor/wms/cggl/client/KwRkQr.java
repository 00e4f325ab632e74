/*
 * Lists stock-in instructions (cprkzl) joined to product, material category, receipt voucher and
 * location, and lets the user confirm them. The asrs flag passed by each subclass chooses the
 * column set, the command flags, the location filter and which columns and labels apply. doModify
 * sends a changed quantity for one row and reloads the table. doFinish sends the selected
 * instruction numbers in one request, and doDelete sends one request per row. Both remove rows
 * from the model instead of reloading.
 */
package com.ralvolor.wms.cggl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.ralvolor.wms.cpgl.data.Cprkzl;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.stock.Instruction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

/** 库位入库确认 */
class KwRkQr extends MainPaneRoot
{
	KwRkQr(boolean asrs)
	{
		super(
				buildColumns(asrs),
				"cprkzl z \n" +
				"JOIN cpxx m ON z.cpbh=m.cpbh\n"+
				"JOIN wzlb g ON m.wzlb=g.dm\n"+
				"JOIN cprkd d ON z.pzbh=d.ysdh\n"+
				"JOIN kwjbxx k ON z.kwbh=k.kwbh",
				buildFlags(asrs));

		// With asrs true, only rows whose location has xnkw=0 are kept. Otherwise rows need a
		// non-zero xnkw and a location. Both modes also need voucher type '01'.
		defaultFilter = (asrs
				? "k.xnkw=0"
				: "k.xnkw!=0 AND z.kwbh IS NOT NULL")
				+ " AND D.lx='01'";
		defaultFilter=ClientUtil.appendBglbFilter(defaultFilter, "m.wzlb");
		orderFilter="ORDER BY z.zt,z.wcsj";
		initFilter="d.zt=0";

		cmdText[4]="标示完成(K)";

		// Hiding only affects display: zlbh stays in the column list in both modes, and doModify,
		// doFinish and deleteOneRow still read it.
		if (!asrs)//立库才有
			hideColumn("zlbh");

		setColumnRenderer("zt",ObjectFactory.createZtRenderer());

		if (asrs)
			cmdText[2]="修改库位(M)";
	}

	/**
	 * Column spec for the query. asrs decides which of the two mode-dependent slots is null: tpbh
	 * is present only when true, czr only when false. The constant '1' supplies the js column.
	 */
	private static Object[] buildColumns(boolean asrs)
	{
		return new Object[]{
				"z.mxbh",
				"d.ysdh",
				"z.zlbh",
				asrs?"z.tpbh":null,
				"z.kwbh rkkw",
				"g.mc wzlb",
				"z.cpbh",
				"m.cpmc",
				"z.lpxx",
				"m.cpgg1",
				"m.cpgg2",
				"z.sl",
				"'1' js",
				asrs?null:"z.czr",
				"z.zt",
				"z.scsj",
				"z.wcsj",
				"z.jlh"};
	}

	/**
	 * Six flags, false unless set: indexes 0, 4 and 5 are always true, and 2 follows asrs. Index 2
	 * is the same index whose label the constructor changes to 修改库位 in that mode.
	 */
	private static boolean[] buildFlags(boolean asrs)
	{
		boolean[] b=new boolean[6];
		b[0]=true;
		b[2]=asrs;
		b[4]=true;
		b[5]=true;
		return b;
	}

	protected QueryPane getQueryPane()
	{
		QueryPane qp=new QueryPane();
		qp.addQueryItem(new QueryItem(getString("ysdh"),new JTextField(20),"d.ysdh",(byte)2));
		qp.addQueryItem(new QueryItem(getString("cpbh"),new JTextField(20),"z.cpbh",(byte)0));
		qp.addQueryItem(new QueryItem(getString("lpxx"),new JTextField(20),"z.lpxx",(byte)0));
		qp.addQueryItem(new QueryItem(getString("rkkw"),new JTextField(10),"z.kwbh",(byte)0));
		return qp;
	}

	@Override
	protected void doModify()
	{
		int row=getSelectedRow();
		//检查数据是否完成
		String zlbh=(String)getValueAt(row,"zlbh");

		// A finished instruction, zt "2", is selected so the user sees it, and nothing is sent.
		if("2".equals(getValueAt(row,"zt")))
		{
			mainTable.changeSelection(row,0,false,false);
		    ZCFixPanel.showMessageDialog(this,"不能操作已经完成的指令",0);
			return;
		}

		int catalog=Catalog.YEWU_CPRKGL,opr=Constant.CPYSRKD_MX_ZL;
		Cprkzl old=new Cprkzl();
		old.setZlbh(zlbh);
		old.jlh=getValueAt(row,"jlh");
		old.rksl=(String)getValueAt(row,"sl");
		old.tpbh=(String)getValueAt(row,"tpbh");
		old.pzbh=(String)getValueAt(row,"ysdh");
		old.kwbh=(String)getValueAt(row,"rkkw");

		// Only the quantity is edited; location and tpbh are carried over unchanged from the row.
		Cprkzl nw=new Cprkzl();
		nw.kwbh=old.kwbh;
		nw.tpbh=old.tpbh;
		nw.rksl=JOptionPane.showInputDialog(this,"请确认实际入库数量",old.rksl);
		// A null result means the dialog was cancelled.
		if(nw.rksl==null)
			return;

		try
		{
			// Normalises the input to a whole number, e.g. "12" or "12.0" gives "12". "12.5" fails
			// intValueExact, and text or a value beyond the int range also fails, so the error
			// dialog is shown.
			nw.rksl=Integer.toString(new java.math.BigDecimal(nw.rksl).intValueExact());
		}
		catch(Exception ex)
		{
			ZCFixPanel.showMessageDialog(this,"非法数值 "+nw.rksl);
			return;
		}

		// Request payload is the code 2, then the row as read, then the edited copy. The table
		// reloads only if the server reports success.
		Object[] os={new Integer(2),old,nw};
		ObjectFromServlet ofs=SecureAccesser.commitRequest(catalog,opr,os);
		if(SecureAccesser.isSuccess(ofs,this))
			doRefresh();
	}

	protected void doFinish()
	{
		String message="确定选中指令已入库完成了吗？";

	    if(!ZCFixPanel.isSure(this,message))
	    	return;

	    int[] selectedRows=getSelectedRows();
	    Object[] zlbhs=new Object[selectedRows.length];
		// Walks the selection backwards but stores each zlbh at the same index, so zlbhs keeps
		// selection order. Any row without a location or with zt "2" stops the whole action before
		// anything is sent.
		for(int i=selectedRows.length-1;i>=0;i--)
		{
			int row=selectedRows[i];
			zlbhs[i]=getValueAt(row,"zlbh");

			if (ClientUtil.isNull(getValueAt(row,"rkkw")))
		    {
				mainTable.changeSelection(row,0,false,false);
		        ZCFixPanel.showMessageDialog(this,"未指定"+getString("rkkw"),0);
		        return;
		    }
			if("2".equals(getValueAt(row,"zt")))
			{
				mainTable.changeSelection(row,0,false,false);
			    ZCFixPanel.showMessageDialog(this,"不能操作已经完成的指令",0);
				return;
			}
		}

	    // All instruction numbers go in one request tagged "cprkzl". On success the rows are
	    // dropped locally rather than reloaded.
	    Object param=new Object[]{new Integer(5),zlbhs,"cprkzl"};
	    ObjectFromServlet ofs=SecureAccesser.commitRequest(Catalog.YEWU_CKCZ,6,param);

	    if(SecureAccesser.isSuccess(ofs,this))
			mainTableModel.removeRows(selectedRows);
	}

	protected void doDelete()
	{
		int[] selectedRows=getSelectedRows();
		boolean first=true;
		// Going from the highest index down keeps the remaining indexes valid after deleteOneRow
		// removes a row, provided the selection is ascending. A failed request for one row does
		// not stop the others.
		for (int i=selectedRows.length-1;i>=0;i--)
		{
			// One question for all rows, asked at the first row that is not finished; cancelling
			// it deletes none. A finished row is refused without a question.
			if (first&&!Instruction.FINISHED.equals(getValueAt(selectedRows[i],"zt")))
			{
				if (!ZCFixPanel.isSure(this,"是否删除选中的入库指令？"))
					return;
				first=false;
			}
			deleteOneRow(selectedRows[i]);
		}
	}

	/**
	 * Sends the voucher, instruction number and location as the old record with a null new record.
	 * The row is removed only on success.
	 */
	private void deleteOneRow(int rowIndex)
	{
		if (Instruction.FINISHED.equals(getValueAt(rowIndex,"zt")))
		{
			ZCFixPanel.showMessageDialog(this,"已经执行完成，不可删除");
			return;
		}

		Cprkzl old=new Cprkzl();
		old.pzbh=(String)getValueAt(rowIndex,"ysdh");
		old.setZlbh((String)getValueAt(rowIndex,"zlbh"));
		old.kwbh=(String)getValueAt(rowIndex,"rkkw");

		Object[] os=new Object[]{old,null};
		ObjectFromServlet ofs=SecureAccesser.commitRequest(Catalog.YEWU_CKCZ,3,os);
		if(SecureAccesser.isSuccess(ofs,this))
			mainTableModel.removeRow(rowIndex);
	}
}
