/*
 * Lists outbound orders of one type and edits them in a nested dialog. The dialog gathers header
 * fields and detail rows, checks the order number and submits through commitRequest. For a new
 * order, the pane can instead ask the server to build the order from the typed ERP number. After a
 * save from an ERP voucher it reports acceptance back to the ERP interface, and with command right
 * 128 it goes straight on to generateIntruction. Printing walks the selected instruction rows and
 * sends each unprinted barcode's detail id to the server. It then runs an external label program
 * one label at a time, keeping the last run in printProcess so it can be cleaned up.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.cpgl.data.Constant;
import com.ralvolor.wms.gui.TablePane;
import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.jkgl.client.ErpVoucherChoosePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class BZJCkPane extends CkdPane {
	private Process printProcess;

	public BZJCkPane() {
		super("2001",
				new Object[] { "ckdh", "zt", "shrq", "scsj", "zlx", new ComboItem("djbh", "ERP单据号"),
						"djlsh", "shdw","ckbh ckck",  "yhm",  "sflz", "zl","bz",
						"shr", "shsj" }, null);
		// In ERP interface mode "0" the ERP order number column is hidden; djlsh is hidden in
		// every mode.
		if ("0".equals(ClientUtil.getConfig("ERP_inteface_mode")))
			hideColumn("djbh");
		hideColumn("djlsh");
	}

	/**
	 * Passing !updateSelected makes the pane an add form when nothing is being updated; only the
	 * update form is filled from the selected row.
	 */
	protected EditPaneRoot getIUPane(boolean updateSelected) {
		IUPane pane = new IUPane(!updateSelected);
		pane.setMainPane(this);
		if (updateSelected) {
			pane.init(MainPaneHelper.constructSelectedRow(this));
		}
		return pane;
	}

	/**
	 * Add/edit dialog for one order; it also receives the result of the ERP request button through
	 * notifyRecordHasChoosed.
	 */
	class IUPane extends EditPaneRoot implements ClientUtil.RecordChooseListener {
		private final JTextComponent sl = new JTextField(10);
		private final CRkdTmMx tmmx;
		private final JTextField txtCkdh;
		private final JComboBox cbZl;
		private final JComboBox cbCkck;
		private final JComboBox cbSflz;
		private JComboBox cbShdw;
		private JComboBox cbZlx;
		private JTextField txtErpDjlsh;
		private final EditPaneHelper eph;
	      private JTextField txtDjbh;
	      ErpVoucherChoosePane ERP_voucher_choosePane;//ERP出库单挑选
	      /**
	       * Id of the ERP voucher chooser, set when the chooser is first built and sent in the
	       * acceptance feedback after a save.
	       */
	      String lastERPVoucherID;
	      String lastERPVoucherDetailFetchSql;

		public IUPane(boolean toAdd) {
			super(toAdd);
			tmmx = getTmMx(true, sl);
			txtCkdh = ObjectFactory.createDjbhInputField(BZJCkPane.this.tableList);
	        cbZl = ObjectFactory.createZlztComboBox();
		      cbCkck = ObjectFactory.createrkckComBox();
		      cbSflz = ObjectFactory.createSflzComBox();
	          cbZlx = null;

			  eph=new EditPaneHelper(BZJCkPane.this);
			  txtDjbh=new JTextField(10);
			tmmx.setToInsert(toAdd);
			if (!toAdd) {
				// In edit mode the order number key cannot be changed.
				txtCkdh.setEnabled(false);
			}

			putClientProperty("boundsRecordID", getClass().getName());
			// Quality options "1" and "0" stay only when their config switch is "1"; if a single
			// option is left, the combo is locked since there is nothing to choose.
			if (!"1".equals(ClientUtil.getConfig("lckz.qtck_dycp")))
				cbZl.removeItem("1");
			if (!"1".equals(ClientUtil.getConfig("lckz.qtck_bhgcp")))
				cbZl.removeItem("0");
			if (cbZl.getItemCount() == 1)
				cbZl.setEnabled(false);

			}

		protected void init(Object newData) {
			super.init(newData);
			Map old = (Map) newData;
			  eph.showFieldsValue(old);
			Object keyValue = old.get("ckdh");
			if (keyValue != null) {
				tmmx.loadData(keyValue);
				// 判断有没有拣货过，如果拣货过就不能再修改
				for (int i = tmmx.getMainTableModel().getRowCount() - 1; i >= 0; i--) {
					if (ClientUtil.doubleValue(tmmx.getValueAt(i, "yapsl")) != 0) {
						cbZl.setEnabled(false);
						cbCkck.setEnabled(false);
						cbSflz.setEnabled(false);
						// One arranged row is enough, so the scan stops at the first hit.
						break;
					}
				}
			}

		}

		protected Object getNewData() {
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			// Every submission resets status to "0" and carries the pane's outbound type cklx.
			nw.put("zt", "0");
			nw.put("cklx", cklx);
			Vector<Map<String, String>> detailRecord = tmmx.constructedFromTable();
			if (!toAdd) {
				for (int i = 0; i < detailRecord.size(); i++) {
					Map<String, String> one = detailRecord.get(i);
					// 对已经保存过的明细不再提交
					String mxbh = one.get("mxbh");
					if (!"".equals(mxbh) && mxbh != null)
						detailRecord.remove(i--);
				}
			}
			nw.put("mx", detailRecord);
			return nw;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			JPanel mainPane = new JPanel();
			ZCFixPanel fp = new ZCFixPanel();
			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp, BorderLayout.NORTH);
			mainPane.add(tmmx, BorderLayout.CENTER);
			String fieldCode = "djbh";
			eph.addFieldInput(fp,"djbh",txtDjbh);
			  if (toAdd) {
				         JButton cmdDjbhSelect = new ZCButton("请求ERP生成单据");
				         cmdDjbhSelect.setMargin(new Insets(0, 0, 0, 0));
				         fp.addComToModel(cmdDjbhSelect, 2);
				         // The chooser dialog opened by this button reports back to
				         // notifyRecordHasChoosed on this pane.
				         ClientUtil.showRecordChooseDialog(cmdDjbhSelect, this);
				       } else {
				    	   txtDjbh.setEnabled(false);
			       	}
			fieldCode = "shdw";

			fp.newLine();
			ZCDateTextField txtShrq=ObjectFactory.createKprqField(BZJCkPane.this.tableList);
			
			eph.addFieldInput(fp,"shrq",txtShrq);
			eph.addFieldInput(fp,"ckdh",txtCkdh);


			cbZl.setSelectedItem("2");
			eph.addFieldInput(fp,"zl",cbZl,1,true);
			// The tooltip states that red increases stock and blue decreases it; both combos get
			// defaults before being registered.
			cbSflz.setToolTipText("红字递增库存，蓝字扣减库存");
			cbSflz.setSelectedItem("1");
			eph.addFieldInput(fp,"sflz",cbSflz,1,true);
			fp.newLine();


			fieldCode = "ckck";
			  // A hidden warehouse column still registers the combo with eph, so its value is
			  // fetched into the saved map without being shown.
			  if (!isHideColumn(fieldCode))
			    	eph.addFieldInput(fp,fieldCode,cbCkck);
			    else
			    	eph.putFieldInput(fieldCode,cbCkck);

			 JTextField txtYhm= ObjectFactory.createYhmField();
			addInputOn(fp, "yhm", txtYhm, true);
			// Registering with eph makes fetchFieldsValue include yhm in the saved map.
			eph.putFieldInput("yhm", txtYhm);
			return mainPane;
		}

		public boolean save(AbstractButton cmdSave) {
			Map d = (Map) getNewData();
			String djbh = (String) d.get("djbh");
			// A blank order number aborts before any server call and puts focus back on the field.
			if (ClientUtil.isNull(djbh)) {
				ZCFixPanel.showMessageDialog(this, "单据号为空", JOptionPane.ERROR_MESSAGE);
				txtDjbh.requestFocus();
				return false;
			}

			if (toAdd) {
				// The duplicate check runs only for new orders; an edited order keeps its own
				// djbh, which would always match itself.
				String sql = "SELECT 2 FROM " + getTableList() + "\nWHERE djbh=?";
				if (ClientUtil.checkHasAnyRecord(sql, djbh)) {
					ZCFixPanel.showMessageDialog(this, "单据号在出库单表中已存在", JOptionPane.ERROR_MESSAGE);
					txtDjbh.requestFocus();
					return false;
				}
			}

			// Request 1 is sent for a new order and 2 for an edit, both with the pane's param plus
			// the order map and its detail rows.
			ObjectFromServlet ofs = commitRequest(toAdd ? 1 : 2,
					new Object[] { param, d });
			if (SecureAccesser.isSuccess(ofs, this)) {
				// Server-returned values are merged into d, so the later ckdh and djlsh reads see
				// what the server sent back.
				d.putAll((Map) ofs.getReturnedValue());
				if (toAdd) {
					addRow(MainPaneHelper.toTableRow(BZJCkPane.this, d));
					// ERP feedback is sent only when the chooser exists and the saved order
					// carries an ERP serial djlsh; the chosen voucher is then removed from the
					// chooser list.
					if (ERP_voucher_choosePane != null&&!ClientUtil.isNull(d.get("djlsh"))) {
						ERP_voucher_choosePane.deleteSelectedRow();
						if (txtErpDjlsh != null)
							txtErpDjlsh.setText(null);
						// 需要向ERP发出反馈
						ObjectFromServlet ofs2 =SecureAccesser. commitRequest(Catalog.YEWU_JKGL, 6,
								new String[] { lastERPVoucherID,
										(String) d.get("djlsh"),
										(String) d.get("ckdh") });
						// A failed feedback only warns: the order is already saved, and save still
						// returns true.
						if (!ofs2.isSuccess())ZCFixPanel.showMessageDialog(this, new StringBuilder(
								"出库单已经成功保存，但往ERP反馈单据已接收操作失败。\n").append(
								ofs2.getReturnedValue()).toString(),
								JOptionPane.WARNING_MESSAGE);
					}
					if (ClientUtil.hasCommandRight(moduleID, 128)) {
						// Jumps to arranging locations only if some detail row still has
						// unarranged quantity, or has neither shipped nor arranged quantity; the
						// edit dialog is disposed first.
						String sql = "SELECT 2 FROM ckdmx_v WHERE ckdh=? AND (wapsl>0 OR (shsl=0 AND yapsl=0))";
						if (ClientUtil.checkHasAnyRecord(sql, d.get("ckdh"))) {
							SwingUtilities.getWindowAncestor(this)
									.dispose();
							generateIntruction(null);
						}
					}
				} else {
					MainPaneHelper.updateRow(BZJCkPane.this, d, getSelectedRow());
					// After an edit, the detail pane is reloaded for the selected row so it shows
					// the rows as the server now holds them.
					getMx().loadData(getDetailArgument(getSelectedRow()));
				}
			}
			return ofs.isSuccess();
		}
		
		 /**
		  * Built on the first call and reused afterward; lastERPVoucherID is set only here, which
		  * is why save checks that the chooser exists before sending feedback.
		  */
		 public MainPaneRoot getDataStorePane() {
		      String id ="qtckd";
		      if (ERP_voucher_choosePane == null) {
		    	  ERP_voucher_choosePane = new ErpVoucherChoosePane(new Object[] {"djlsh", "ckdh", "zlx", "kprq", "yhm",
		   	           new ComboItem("shdw", getString("shdw")),  "ddbh", "bz", "sflz", "zl" },id);
		    	  ERP_voucher_choosePane.hideColumn("sflz");
		          ERP_voucher_choosePane.hideColumn("djlsh");
		          ERP_voucher_choosePane.hideColumn("zl");
		          this.lastERPVoucherID  =id;
		      }
		      return ERP_voucher_choosePane;
		    }
		
		public QueryPane createQueryPane() {
			QueryPane qp = new QueryPane();
			QueryItem qi;
			// The date range starts at yesterday and is preselected; the second item filters on
			// cBusCode by typed text.
			qi = new QueryItem(getString("kprq"), ObjectFactory.createDateRange(ObjectFactory.TYPE_BEGIN_DATE.YEASTERDAY), "dDate",(byte) 0);
			qi.setSelected(true);
			qp.addQueryItem(qi);
			qi = new QueryItem(getString("ddbh"), new JTextField(20), "cBusCode",(byte) 2);
			qp.addQueryItem(qi,true);
			return qp;
		}
		
		
		  /**
		   * Asks the server, with request 7, to create the order from only the typed djbh and
		   * cklx; the same duplicate check as save runs first.
		   */
		  public void notifyRecordHasChoosed(Map recordData) {
		  	String djbh = txtDjbh.getText();
	        if (!ClientUtil.isNull(djbh)) {
	          String sql = "SELECT 2 FROM " + getTableList() + "\nWHERE djbh=?";
	          if (ClientUtil.checkHasAnyRecord(sql, djbh)) {
	            ZCFixPanel.showMessageDialog(this, "单据号在出库单表中已存在", JOptionPane.ERROR_MESSAGE);
	            txtDjbh.requestFocus();
	            return;
	          }
	          Map map = new HashMap();
	          map.put("cklx", cklx);
	          map.put("djbh", djbh);
	          ObjectFromServlet ofs = commitRequest(7, new Object[]{map});
	          if (SecureAccesser.isSuccess(ofs, this)) {
	        		 ZCFixPanel.showMessageDialog(this,ofs.getReturnedValue(),JOptionPane.INFORMATION_MESSAGE);
	        		 ((Window) SwingUtilities.getAncestorOfClass(Window.class, this)).dispose();
	        		 doRefresh();
	        	 }
	        } else {
	          ZCFixPanel.showMessageDialog(this, "单据号为空", JOptionPane.ERROR_MESSAGE);
	          txtDjbh.requestFocus();
	        }
		  }
		  
		  /**
		   * Replaces the detail table with ERP rows that start with nothing arranged, e.g. shsl 5
		   * gives yapsl 0 and wapsl 5; the quality combo is unlocked again.
		   */
		  private void loadErpDetailRecords(List<Map> detailRecord) {
		        tmmx.clear();
		        if (detailRecord == null) return;
		        Iterator iterator = detailRecord.iterator(); 
		        while (iterator.hasNext()){
		        Map<String, String> e = (Map<String, String>)iterator.next();
		          e.put("yapsl", "0");//已排数量
		          e.put("wapsl",e.get("shsl"));
		          tmmx.addRow(MainPaneHelper.toTableRow(tmmx, e));
		        } 
		        cbZl.setEnabled(true);
		      }

	}

	/**
	 * Overridable factory; the edit pane passes true and the barcode view passes false.
	 */
	protected CRkdTmMx getTmMx(boolean onInputPane, JTextComponent sl) {
		return new CRkdTmMx(onInputPane, this, sl);
	}

	protected Action[] getOtherCommands() {
		Action a1, a2;
		// Both actions start disabled and name their methods by string, so the strings must match
		// generateIntruction and querycrkdjwltm.
		a2 = new MethodCallAction("安排库位(G)", this, "generateIntruction");
		a2.setEnabled(false);
		a1 = new MethodCallAction("查询条码", this, "querycrkdjwltm");
		a1.setEnabled(false);
		return new Action[] { a2, a1 };
	}

	public void querycrkdjwltm(ZCAction action) {
		// Builds a quoted, comma-separated key list for loadData, e.g. selected ckdh A1 and A2
		// give 'A1','A2'.
		StringBuffer selectedLists = new StringBuffer();
		int[] selectedRows = getSelectedRows();
		String pzbh = null;
		for (int i = 0; i < selectedRows.length; i++) {
			pzbh = (String) getValueAt(selectedRows[i], "ckdh");
			if (i > 0)
				selectedLists.append(',');
			selectedLists.append('\'').append(pzbh).append('\'');
		}
		JTextComponent sl = new JTextField(10);
		CRkdTmMx tmmx = getTmMx(false, sl);
		tmmx.loadData(selectedLists.toString());
		ZCFixPanel.showWithDialog(this, "条码显示", true, tmmx);
	}

	protected void doPrint() {
		CkdMxPane mx = (CkdMxPane) getMx();
		MainPaneRoot zl_pane = mx.zlPane;
		int selected_index = zl_pane.getSelectedRow();
		// Nothing is printed unless the instruction pane of the detail view has a selection.
		if (-1 != selected_index) {

			int[] rows = zl_pane.getSelectedRows();
			for (int i = 0; i < rows.length; i++) {
				// Only barcodes still flagged isPrinted=0 for the row's pzbh, cpbh and tpbh are
				// fetched; columns come back as bjtxm, cpbh, mxbh at indexes 0, 1, 2.
				Vector vs = ClientUtil.getSqlResult(
						"select bjtxm,cpbh,mxbh from crkdjwltm where djh=? and cpbh=? and tpbh=? and isPrinted=0",new Object[]{zl_pane
								.getValueAt(rows[i], "pzbh"),
								zl_pane.getValueAt(rows[i], "cpbh"),
								zl_pane.getValueAt(rows[i], "tpbh")});
				for (int j = 0; j < vs.size(); j++) {
					Vector v = (Vector) vs.get(j);
					// The mxbh is sent to the server before its label is printed, and each label
					// runs to completion before the next one starts.
					commitRequest(Constant.CKZL, 1, new Object[]{v.get(2)});
					printOnce("条码打印", (String) v.get(0), (String) v.get(1));

				}
			}
		} else {
			ZCFixPanel.showMessageDialog(this, "请先选中指令明细", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void printOnce(String printName, String barCode, String cpbh) {
		// A previous run is checked and destroyed before a new one starts.
		if (printProcess != null) {
			destroyNotExitProcess(printProcess);
		}
		try {
			printProcess = Runtime.getRuntime().exec(
					new String[] { TablePane.barcodePrint(), "LabelName=Label.ct",
							"Text3=物料名称:", "Text4=标签打印测试",
							"Barcode1=" + barCode, "Text1=物料代码:", "Text2=" + cpbh });
			// waitFor blocks the calling thread until the label program exits.
			printProcess.waitFor();

		} catch (Exception e) {

			// Any failure, including an exec error or an interrupted wait, goes to the console and
			// to a dialog.
			System.out.println("打印时报错");
			ZCFixPanel.showMessageDialog(this, "打印时报错:" + e.getMessage());
		}
	}

	private void destroyNotExitProcess(Process p) {
		try {
			// exitValue throws while the process is still running, and the catch then destroys it;
			// a finished process with a nonzero code is reported before destroy.
			if (p.exitValue() != 0) {
				ZCFixPanel.showMessageDialog(this, "打印外部程序调用出现错误" + (p.exitValue()));
			}
			p.destroy();
		} catch (Exception ex) {
			p.destroy();
		}
	}
}
