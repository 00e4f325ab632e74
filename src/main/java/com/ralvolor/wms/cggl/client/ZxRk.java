/*
 * Lists product warehousing instruction rows from cprkzl, joined with product and category tables,
 * that are not in state 2, and offers actions to add boxes, modify, delete and print barcode
 * labels. Adding opens IUPane, which asks the server for a box number and a mother-box number for
 * each box and then sends all boxes in one generate request. Modifying fills IUPane from the
 * selected row through instanceOfRow and init, keeps that row in saveOldItem, and sends the old
 * and new records together. Printing runs an external barcode program on the default printer with
 * the row's tray number, waits for it, tells the server the tray was printed and re-queries. Every
 * successful change re-queries with the filter zt <> 2.
 */
package com.ralvolor.wms.cggl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.cpgl.data.Cprkzl;
import com.ralvolor.wms.cpgl.data.WlRkzlItem;
import com.ralvolor.wms.gui.MaterialComp;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.stock.Instruction;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Random;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class ZxRk extends MainPaneRoot {
	/**
	 * Holds the last launched label-printing process; printOnce inspects and destroys it before
	 * starting a new one.
	 */
	private Process printProcess;//打印

	public ZxRk() {
		// The print-status column is rendered as HTML, green when remark is '2' and yellow
		// otherwise; the quantity column is the SQL literal 27, not a stored field.
		super(new Object[] { "A.jlh", "C.mc AS wzlb", "A.zlbh", "A.jlh", "A.cpbh", "B.cpmc", "A.tpbh",new ComboItem("A.sl", "箱数"),new ComboItem("27", "数量"),"B.jldw", "A.scrq", "A.scsj", "A.kcbz AS bz",
						new ComboItem("CASE A.remark WHEN '2' THEN '<html><body bgcolor=green>已经打印'  ELSE '<html><body bgcolor=yellow>尚未打印' END", "打印状态") },

				"cprkzl A INNER JOIN cpxx B ON A.cpbh = B.cpbh INNER JOIN wzlb C ON B.wzlb = C.dm",
				new boolean[] { true, true, true, true,true,true,true });
		orderFilter = "ORDER BY A.cpbh,B.cpmc";
		// doRefresh, doFinish and save re-query with the same zt <> 2 condition, so the list keeps
		// showing the same set of rows.
		initFilter = " A.zt <> 2";
		// The hidden jlh and zlbh columns are still read by instanceOfRow, doFinish and
		// deleteOneRow.
		hideColumn("zlbh");
		hideColumn("jlh");
		hideColumn("mxbh");
		cmdText[4] = "打印条形码(T)";
		cmdText[6] = "打印(P)";
		 setColumnWidthAutoResize(true);
		// Multi-selection lets doDelete act on several rows at once.
		this.setMultiSelectionEnabled(true);

	}
	protected static final String KEY = "jlh";
	protected final QueryPane qp = new QueryPane();

	@Override
	protected QueryPane getQueryPane() {
		qp.addQueryItem(new QueryItem(getString("cpbh"), new JTextField(20), "A.cpbh", (byte) 2));
		qp.addQueryItem(new QueryItem(getString("cpmc"), new JTextField(20), "B.cpmc", (byte) 0));
		qp.addQueryItem(new QueryItem(getString("cpgg1"), new JTextField(20), "B.cpgg1", (byte) 0));
		qp.addQueryItem(new QueryItem(getString("cpgg2"), new JTextField(10), "B.cpgg2", (byte) 0));
		// The production-time item uses a date range field rather than a text field.
		qp.addQueryItem(new QueryItem(getString("scsj"), ObjectFactory.getDefaultRangeDate(), "A.scsj", (byte) 0));
		return qp;
	}

	@Override
	public void doFinish() {
		// Only the row returned by getSelectedRow is printed, even when several rows are selected;
		// a non-numeric jlh makes Integer.valueOf throw.
		int intRow = this.getSelectedRow(); //jlh数据集中位置
		int intJlh = Integer.valueOf(getShowValueAt(intRow, "jlh"));
		PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
		// Returns before any database call when no default printer exists.
		if (ps == null) {
			ZCFixPanel.showMessageDialog(this, "未配置默认打印机");
			return;
		}
		String printName = ps.getName();
		
		//取该记录的托盘号作为条码
		Vector<Vector<String>> tm = ClientUtil.getSqlResult("select tpbh   from cprkzl  where jlh=?",intJlh);
		Vector<String> one = tm.get(0);
		printOnce(printName, one.get(0));
		query(new QueryEvent("zt <> 2"));
		
	}
	
	/**
	 * Passes the printer name, the label template txm.ct and the barcode as key=value arguments,
	 * then blocks in waitFor until the tool exits. On any exception it shows the message and
	 * returns before the server call, so the row keeps its not-printed status.
	 */
	private void printOnce(String printName, String txm) {
		if (printProcess != null)
			destroyNotExitProcess(printProcess);
		try {
			printProcess = Runtime.getRuntime().exec(
					new String[] { TablePane.barcodePrint(),//EXE的路径
							"PrinterName=" + printName,
							"LabelName=txm.ct",
							"BarCode1=" + txm});
			printProcess.waitFor();
		} catch (Exception e) {
			System.out.println("打印时报错");
			ZCFixPanel.showMessageDialog(this, "打印时报错:" + e.getMessage());
			return;
		}
		// 记录本盘已经打印
		RemoteAccesser.commitRequest(Catalog.YEWU_CKCZ, 305,
				new Object[] {txm});
		doRefresh();
	}
	
	/**
	 * exitValue throws IllegalThreadStateException while the process is still running, and the
	 * catch then destroys it; a finished process with a non-zero code shows that code first, and
	 * destroy runs on both paths.
	 */
	private void destroyNotExitProcess(Process p) {
		try {
			if (p.exitValue() != 0)
				ZCFixPanel.showMessageDialog(this,
						"打印外部程序调用出现错误" + p.exitValue());
			p.destroy();
		} catch (Exception ex) {
			p.destroy();
		}
	}
	
	/**
	 * Picks each character uniformly from 36 uppercase letters and digits; length 4 gives a value
	 * such as "K7Q2", and length 0 gives an empty string.
	 */
	private String getRandomString(int length){ //length表示生成字符串的长度 
		   String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";    
		   Random random = new Random();    
		   StringBuffer sb = new StringBuffer();    
		   for (int i = 0; i < length; i++) {    
		       int number = random.nextInt(base.length());    
		       sb.append(base.charAt(number));    
		   }    
		   return sb.toString();    
		}    

	@Override
	public void doAdd() {
		// true puts the pane in add mode, which save reads through toAdd.
		IUPane mit = new IUPane(true);

		EditPaneRoot.showDefaultDialog(this, "装箱入库", true, mit);

	}
	
	private Cprkzl instanceOfRow() {
		Cprkzl item = new Cprkzl();
		// A null cell in any of these columns would make toString throw a NullPointerException.
		item.setJlh(Integer.valueOf(getValueAtSelected("jlh").toString()));
		item.setZlbh(getValueAtSelected("zlbh").toString());
		item.setCpbh(getValueAtSelected("cpbh").toString());
		item.setSl(getValueAtSelected("sl").toString());
		item.setKcbz(getValueAtSelected("bz").toString());
		item.setScrq(getValueAtSelected("scrq").toString());
		return item;
	}

	@Override
	public void doModify() {
		IUPane pane = new IUPane(false);
		// init must run before the dialog opens so that saveOldItem is set when modify runs.
		pane.init(instanceOfRow());
		ZCFixPanel.showWithDialog(this, getUpdateTitle(), true, pane);
	}

	@Override
	public void doRefresh() {
		query(new QueryEvent("zt <> 2" ));
	}

	@Override
	public void doDelete() {
		// A single confirmation covers every selected row.
		if (!ZCFixPanel.isSure(this, "是否删除选中的指令？")) return;
		int [] selectedRows = mainTable.getSelectedRows();
		boolean first = true;
		// Goes from the highest index down so that removing a row does not shift rows still to be
		// handled; with {1,3} selected, row 3 goes first, whereas removing row 1 first would move
		// the old row 3 to index 2.
		for (int i = selectedRows.length -1; i>=0; i--){
			deleteOneRow(selectedRows[i], first);
			first = false;
		}
	}
	private void deleteOneRow(int rowIndex, boolean shouldConfirm) {
		// Finished rows and rows with a tray are skipped with their own message, and the loop
		// moves on to the next row.
		if (Instruction.FINISHED.equals(getValueAt(rowIndex, "zt"))){
			ZCFixPanel.showMessageDialog(this, "已经执行完成，不可删除");
			return;
		}
		//如果已经绑定托盘号，则不可删除
		if (!"".equals(getValueAt(rowIndex, "tpbh"))) {
			ZCFixPanel.showMessageDialog(this, "已绑定托盘号的不可删除！");
			return;
		}
		
		Cprkzl old = new Cprkzl();
		old.setZlbh((String)getValueAt(rowIndex, "zlbh"));
		// Operation code 3 with a Cprkzl that carries only zlbh; the table row is removed only
		// when the server reports success.
		Object[] os = new Object[3];
		os[0] = Integer.valueOf(3);
		os[1] = old;
		ObjectFromServlet ofs;
		ofs = SecureAccesser.commitRequest(Catalog.YEWU_CPRKGL, Constant.CPYSRKD_MX_ZL, os);
		if(SecureAccesser.isSuccess(ofs, this)){
			mainTableModel.removeRow(rowIndex);
		}
	}

	/**
	 * Add/modify dialog content; cbCpbh and the text fields are shared by init, jbInit, save and
	 * modify.
	 */
	class IUPane extends EditPaneRoot {
		private static final long serialVersionUID = 1L;
		private final OrderableTable tblDrkx = null;

		private MaterialComp cbCpbh = null;

		// 是否立即执行
		private final JCheckBox chkExecuteImmediately = new JCheckBox("", true);
		// 入口选择
		private JComboBox cbEntrances;
		// 套数
		private final JTextField txtFrsl = new ZCIntTextField(10);

		// 备注
		private final JTextField txtkcbz = new JTextField(50);
		// 箱数
		private final JTextField txtXs = new ZCIntTextField(10);
		// 生产日期
		JTextField txtShrq = ObjectFactory.createKprqField(tableList);

		// 修改时储存原始数据
		private Cprkzl saveOldItem = null;

		public IUPane() {

		}

		public IUPane(boolean toAdd) {
			super(toAdd);
		}

		@Override
		protected void init(Object newData) {
			super.init(newData);
			
			  // The cast replaces the object just created, so newData must be a Cprkzl or a
			  // ClassCastException follows.
			  saveOldItem = new Cprkzl(); saveOldItem = (Cprkzl)newData;
			  // Relies on cbCpbh having been created by jbInit.
			  cbCpbh.setSelectedItem(saveOldItem.cpbh); // 装箱
			  txtFrsl.setText(saveOldItem.sl); // 装箱数量
			  txtkcbz.setText(saveOldItem.kcbz); // 装箱备注
			  txtShrq.setText(saveOldItem.scrq); // 装箱日期
		}
		

		@Override
		protected Object getNewData() {
			return null;
		}

		private class ComCpbhChange implements ItemListener, PropertyChangeListener {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Any item event on the product picker resets the quantity to "1", which replaces
				// the default of 27 set in jbInit.
				txtFrsl.setText("1");
			}

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
			}
		}

		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel rightPane;
			// 待装箱项
			JScrollPane pDrkx = new JScrollPane(tblDrkx);
			pDrkx.setBorder(new TitledBorder("待入库项"));
			// The product picker doubles as the right pane that hosts the other fields; its filter
			// shows only products with flagsfmj=0.
			cbCpbh = ObjectFactory.createPmhComp(ZxRk.this);
			cbCpbh.setRecordFilter("flagsfmj=0");
			rightPane = cbCpbh;
			ComCpbhChange lnr = new ComCpbhChange();
			cbCpbh.addItemListener(lnr);
			cbCpbh.addPropertyChangeListener("name", lnr);

			JLabel lbl = null;
			rightPane.newLine();

			lbl = new JLabel("箱数(箱)");
			rightPane.addComToModel(lbl);
			rightPane.addComToModel(txtXs); // 箱数
			lbl = new JLabel("装箱日期");
			rightPane.addComToModel(lbl);
			rightPane.addComToModel(txtShrq);
			rightPane.newLine();
			rightPane.newLine();
			lbl = new JLabel("备注");
			rightPane.addComToModel(lbl);
			rightPane.addComToModel(txtkcbz);
			// 配置项为1时显示可追加入库数
			if ("1".equals(ClientUtil.getConfig("rkzlsc_show_zjrks"))) {
				rightPane.newLine();
				lbl = new JLabel("可追加入库数");
				rightPane.addComToModel(lbl);
			}
						
			
			//  为复选框确定添加位置和名称
			int config = ClientUtil.intValue(ClientUtil.getConfig("rkzlsc_zdzx_checkbox"));
			if ((config & 0x01) != 0) {
				chkExecuteImmediately.setText("确认后，即刻将新入库作业指令下发给控制系统(E)");
				chkExecuteImmediately.setMnemonic(ZCAction.getMnemonic(chkExecuteImmediately.getText()));
				rightPane.newLine();
				rightPane.addComToModel(chkExecuteImmediately, 5);
			}
			if ((config & 0x02) == 0)
				chkExecuteImmediately.setSelected(false);
			cbEntrances = AppContext.getWMCSEtranceComponent();
			// The entrance panel is built only when at least one entrance exists.
			if (cbEntrances != null && cbEntrances.getItemCount() > 0) {
				JPanel entrancePane = new JPanel();
				entrancePane.add(lbl = new JLabel("托盘出入库口(K)"));
				entrancePane.add(cbEntrances);
				lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
				lbl.setLabelFor(cbEntrances);
			}

			ZCFixPanel mainPane = new ZCFixPanel();
			mainPane.addComToModel(rightPane.getSubPane(), 1, 1, 1);
			// The quantity field is hidden with a default of 27, and the box count is fixed at 1
			// and disabled.
			rightPane.addComToModel(txtFrsl);
			txtFrsl.enableInputMethods(false);
			txtFrsl.setText("27");
			txtXs.setText("1");
			txtFrsl.enable(false);
			txtXs.enable(false);
			
			txtShrq.enable(false);
			txtFrsl.setVisible(false);
			return mainPane.getSubPane();
		}
		
		/**
		 * Operation 29 supplies zlbh and a failure returns null, which save reports; operation 30
		 * supplies mxbh, but a failure there leaves mxbh unset without aborting. The warehouse
		 * code is always LTCK.
		 */
		private WlRkzlItem getAddCprkzlInfo() {
			WlRkzlItem item = new WlRkzlItem();
			//生成箱子号zlbh
			ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 29, new Object[]{""});
			if (ofs.isSuccess()) item.zlbh = String.valueOf(ofs.getReturnedValue());
			else return null;
			//生成母箱号mxbh
			ObjectFromServlet ofsMxbh = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ, 30, new Object[]{""});
			if (ofsMxbh.isSuccess()) item.mxbh = String.valueOf(ofsMxbh.getReturnedValue());
			item.kwbh = "";					
			item.txm = "";
			item.cpbh = cbCpbh.getSelectedItem();
			item.ckdm = "LTCK";
			item.sl = txtFrsl.getText(); //默认为27
			item.kcbz=txtkcbz.getText().trim(); //备注
			item.scrq=txtShrq.getText();//生产日期
			return item;
		}


		@Override
		public boolean save(AbstractButton cmdSave) {
			boolean bolRtn = false;//返回值
			if (toAdd) {
				WlRkzlItem[] zlxx = null;
				// Empty or non-numeric text makes Integer.valueOf throw before the positive check.
				int intXs = Integer.valueOf(txtXs.getText().trim()); //箱数
				// 只能输入大于零的箱数
				if (intXs <= 0) {
					ZCFixPanel.showMessageDialog(this, "箱数必须大于零！", 0); 
					return false; 
				}
				//箱子数小于0 就不会执行到下面了
				zlxx = new WlRkzlItem[intXs];
				
				//循环箱子 相当于每个箱子都生成一个item
				for (int iFor = 0; iFor < intXs; iFor++) {
					zlxx[iFor] = getAddCprkzlInfo();
					if (zlxx[iFor] == null) {
						ZCFixPanel.showMessageDialog(this, "生成箱子号失败！", 0);
						return false;
					}
				}
				if (zlxx[0].cpbh.isEmpty()) {
					ZCFixPanel.showMessageDialog(this, "请选择产品信息！", 0); 
					return false; 
				}
				
				// All boxes are sent together in one generate request.
				bolRtn = generateIntruction(zlxx);
				
			}else {
				bolRtn=modify();
			}
			
			// Re-queries only on success; the result tells the dialog whether to close.
			if (bolRtn) {
				ZxRk.this.query(new QueryEvent("zt <> 2" ));
			}
			return bolRtn;
		}
		


		
		/**
		 * Keeps jlh and zlbh from the old record, takes the other fields from the form, and sends
		 * operation 2 with the old and new records; on failure it shows the server's message.
		 */
		public boolean modify() {
			Cprkzl itemOld =saveOldItem;
			Cprkzl itemNew =new Cprkzl();
			itemNew.setJlh(saveOldItem.getJlh());
			itemNew.setZlbh(saveOldItem.getZlbh());
			itemNew.setCpbh(cbCpbh.getSelectedItem());
			itemNew.setSl(txtFrsl.getText());
			itemNew.setScrq(txtShrq.getText());
			itemNew.setKcbz(txtkcbz.getText().trim());
			
		
			System.out.println("old"+saveOldItem.getJlh());
			System.out.println("old()"+saveOldItem.getZlbh());
			System.out.println("old()"+saveOldItem.getCpbh());
			System.out.println("old"+saveOldItem.getSl());
			System.out.println("old"+saveOldItem.getKcbz());
			
			System.out.println("new"+itemNew.getJlh());
			System.out.println("new()"+itemNew.getZlbh());
			System.out.println("new()"+itemNew.getCpbh());
			System.out.println("new"+itemNew.getSl());
			System.out.println("new"+itemNew.getKcbz());
			if (itemNew.getCpbh().equals("")) {
				ZCFixPanel.showMessageDialog(this, "请选择产品信息！", 0); 
				return false; 
			}
			
			
			ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CPRKGL, Constant.CPYSRKD_MX_ZL, new Object[] { 2,itemOld,itemNew });
			if (!ofs.isSuccess()) {
				ClientUtil.showMessageWindow(this, (String) ofs.getReturnedValue());
			}
			
			return ofs.isSuccess();
		}

		/**
		 * Sends the items with the table name "cprkzl" and the current user name; on failure the
		 * returned value is shown as the message.
		 */
		public boolean generateIntruction(WlRkzlItem[] zl) {
			String msg = null;
			ObjectFromServlet ofs = null;
			
			ofs = SecureAccesser.commitRequest(Catalog.YEWU_CPRKGL, Constant.OPR_GEN_RKZL, new Object[] { zl,"cprkzl",UserInfoData.single.getYhm() });
			if (!ofs.isSuccess()) {
				msg = (String) ofs.getReturnedValue();
				ClientUtil.showMessageWindow(this, msg);
			}
			
			return ofs.isSuccess();
		}
	}

}
