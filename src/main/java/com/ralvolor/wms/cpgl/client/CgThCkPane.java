/*
 * Manages outbound vouchers of type "11" whose header and detail rows come from a shipping notice
 * (djbh). The inner IUPane edits a voucher. When editing, it loads the existing details. When
 * adding, it takes them from a notice picked in a chooser, through Mx.setDetailRowsFromFhTzd.
 * Saving sends the header map with its new detail rows through commitRequest (1 to add, 2 to
 * update) and then refreshes the main table. passToCheck refuses a check while any detail lacks
 * zlqk. fillModelData fills a ticket from the notice header and from each detail/location pair.
 * Mx.UPane edits shsl and zlqk of one detail row.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.gui.VoucherPane;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.tools.tm.data.TicketModel;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class CgThCkPane extends CkdPane {
	public CgThCkPane() {
		super("11"
		  ,new Object[]{"ckdh", "zt", "shrq", "scsj", new ComboItem("djbh", "发货通知单号")
         , "shdw", "ckbh ckck", "llr", "yhm", "sflz", "zl","bz", "shr", "shsj"}
		  ,null);
	}

	@Override
	protected CkdMxPane getDetailPane(boolean onInputPane) {
		return new Mx(onInputPane, this);
	}

	/**
	 * @see com.usun.frame.client.MainPaneHelper#constructSelectedRow(MainPaneRoot)
	 */
	protected EditPaneRoot getIUPane(boolean updateSelected) {
		// The flag is inverted for IUPane: updating the selected row opens the pane in edit mode,
		// prefilled from the row built by constructSelectedRow, while false opens an empty add
		// pane.
		IUPane pane = new IUPane(!updateSelected);
		pane.setMainPane(this);
		if(updateSelected)
			pane.init(MainPaneHelper.constructSelectedRow(this));
		return pane;
	}

	@Override
	protected boolean passToCheck(int row) {
		// 检查明细
		CkdMxPane mx = getMx();
		// Scans the detail rows from last to first and stops at the first row with an empty zlqk.
		// It names that row's mxbh and the zlqk column label in the error, then returns false so
		// the check does not proceed.
		for(int i = mx.getMainTableModel().getRowCount() - 1; i >= 0; i--) {
			if(ClientUtil.isNull(mx.getValueAt(i, "zlqk"))) {
				String tip = new StringBuilder("出库明细 ")
				.append((String)mx.getValueAt(i, "mxbh")).append(" 的  ")
				.append(mx.getString("zlqk")).append(" 还未设定内容")
				.toString();
				ZCFixPanel.showMessageDialog(this, tip, JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected boolean fillModelData(TicketModel tm, int row) {
		String sql;
		// The notice number from the chosen voucher row keys the single-row query on the notice
		// header.
		Object tzdh = getValueAt(row, "djbh");
		// 填充通知单数据 
		sql = "SELECT fhr,ysfs,fhdz,fhdlxdh,khyh+ISNULl(yhzh,'') khyh,shuihao,dzhdh FROM pur_tcfhtzd_mast WHERE djbh=?";
		Map fhdxx = ClientUtil.getSingleRow(sql, tzdh);
		// Each header column is written as ticket text data under the column's display label from
		// getString. The entries are read as String by an unchecked cast of the raw Map.
		for(Iterator<Map.Entry<String, String>> it = fhdxx.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, String> one = it.next();
			tm.setTextData(getString(one.getKey()), one.getValue());
		}
		// 填充出库数据
		sql = "SELECT m.cpmc,m.cpgg1,m.cpgg2,m.cpgg3,m.jldw,m.lpxx,z.kwbh,z.sl AS yapsl,m.scdw,m.zlqk\n"
		    + "FROM ckdMx m, ckzl z\n"
		    + "WHERE m.ckdh=? AND m.mxbh=z.mxbh\n"
		    + "ORDER BY m.mxbh,z.kwbh";
		Object ckdh = getValueAt(row, "ckdh");
		// The join yields one row per detail and location pair, ordered by mxbh then kwbh. For
		// example, a detail stored in two locations adds two values to every column.
		List<Map> ckmx = ClientUtil.getMappedResultSet(sql, ckdh);
		for(int i = 0; i < ckmx.size(); i++) {
			for(Iterator<Map.Entry<String, String>> it = ckmx.get(i).entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, String> one = it.next();
				String field = one.getKey();
				// kwbh is not a column of the detail pane, so it gets the fixed label 货位. Every
				// other field takes its label from the detail pane.
				if(field.equals("kwbh")) {
					tm.addColumnValue("货位", one.getValue());
					continue;
				}
				tm.addColumnValue(getMx().getString(field), one.getValue());
			}
		}
		return true;
	}

	
	
	class IUPane extends EditPaneRoot implements ClientUtil.RecordChooseListener {
		/**
		 * The embedded detail table is built in insert mode here; the constructor then calls
		 * setToInsert(toAdd) so it matches the pane's mode.
		 */
		private final Mx mx = new Mx(true, CgThCkPane.this);
		/**
		 * The voucher number input is disabled when editing, so the key of an existing voucher
		 * cannot change here.
		 */
		private final JTextField txtCkdh = ObjectFactory.createDjbhInputField(CgThCkPane.this.tableList);
		private final JComboBox cbZl = ObjectFactory.createZlztComboBox(),
		                        cbCkck = ObjectFactory.createrkckComBox(),
		                        cbSflz = ObjectFactory.createSfkyComBox();
		private final EditPaneHelper eph = new EditPaneHelper(CgThCkPane.this);
		private VoucherPane fhtzdChoosePane;
		
		public IUPane(boolean toAdd) {
			super(toAdd);
			mx.setToInsert(toAdd);
			if(!toAdd)
				txtCkdh.setEnabled(false);
		}
		
		/**
		 * @see #getNewData()
		 */
		@Override
		protected void init(Object newData) {
			super.init(newData);
			Map old = (Map)newData;
			eph.showFieldsValue(old);
			
			// A ckdh in the data marks an existing voucher, whose details are reloaded from the
			// server. If any loaded row has a nonzero yapsl, the zl, ckck and sflz combos are
			// locked. Without ckdh, an add pane with a notice number fills its rows from that
			// notice instead.
			Object keyValue = old.get("ckdh");
			if(keyValue != null) {
				mx.loadData(keyValue);
				// 存在已安排数量, 则不能修改
				for(int i = mx.getMainTableModel().getRowCount() - 1; i >= 0; i--) {
					if(ClientUtil.doubleValue(mx.getValueAt(i, "yapsl")) != 0) {
						cbZl.setEnabled(false);
						cbCkck.setEnabled(false);
						cbSflz.setEnabled(false);
						break;
					}
				}
			}
			else if(super.toAdd && old.get("djbh") != null) {
				// 通知单要求准备的出库明细
				mx.setDetailRowsFromFhTzd((String)old.get("djbh"), (String)old.get("tctzdh"));
			}
		}
		
		/**
		 * @see #init(Object)
		 * @see #save(AbstractButton)
		 */
		@Override
		protected Object getNewData() {
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			// Every save sends zt "0" and the enclosing pane's cklx, whatever the fields hold.
			nw.put("zt", "0");
			nw.put("cklx", CgThCkPane.this.cklx);
			Vector<Map<String, String>> detailRecord = mx.constructedFromTable();
			// 只传入 新增的 明细
			if(!super.toAdd) {
				// When editing, rows that already have an mxbh are dropped, so only new rows are
				// sent. The i-- keeps the index on the element that shifted down. For example,
				// with [A(mxbh 5), B(no mxbh)], A is removed at 0, i goes back to 0, and B is
				// checked there and kept.
				for(int i = 0; i < detailRecord.size(); i++) {
					Map<String, String> one = detailRecord.get(i);
					String mxbh = one.get("mxbh");
					if(!"".equals(mxbh) && mxbh != null)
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
			mainPane.add(mx, BorderLayout.CENTER);
			// In add mode the notice label is a button that opens the record chooser, with this
			// pane as listener. In edit mode it is a plain label, so the notice cannot be changed.
			if(super.toAdd) {
				JButton cmdDjbhSelect = new ZCButton(CgThCkPane.this.getString("djbh")+" 提取(T)");
				cmdDjbhSelect.setMargin(new Insets(0, 0, 0, 0));
				fp.addComToModel(cmdDjbhSelect, 2);
				ClientUtil.showRecordChooseDialog(cmdDjbhSelect, this);
			} else
				fp.addComToModel(new JLabel(CgThCkPane.this.getString("djbh")), 1);

			final JTextField txtDjbh = ObjectFactory.createReadableField(20);
			fp.addComToModel(txtDjbh, 2, false);
			eph.putFieldInput("djbh", txtDjbh);
			// 单行组件
			fp.newLine();
			// 从 通知单 带过来, 只读
			final JTextField txtShdw = ObjectFactory.createReadableField(60);
			int width = 3; boolean required = false;
			eph.addFieldInput(fp, "shdw", txtShdw, width, required);
			eph.addFieldInput(fp, "llr", new LimitedField(10, 10));

			fp.newLine();
			final JTextField txtShrq = ObjectFactory.createKprqField(CgThCkPane.this.tableList);
			eph.addFieldInput(fp, "shrq", txtShrq);
			eph.addFieldInput(fp, "ckdh", txtCkdh);
			// zl is preset to "2" and disabled right after, so this pane always submits that value
			// unless init loads another.
			cbZl.setSelectedItem("2");
			eph.addFieldInput(fp, "zl", cbZl, 1, true);
			cbZl.setEnabled(false);

			fp.newLine();
			cbSflz.setSelectedItem("1");
			eph.putFieldInput("sflz", cbSflz);
			JTextField txtYhm = ObjectFactory.createYhmField();
			eph.putFieldInput("yhm", txtYhm);
			
			fp.newLine();
			if(!CgThCkPane.this.isHideColumn("ckck"))
				eph.addFieldInput(fp, "ckck", cbCkck);
			else
				eph.putFieldInput("ckck", cbCkck);
			// 将 仓库仓区 传递给 明细编辑面板
			mx.cbCkck = cbCkck;
			final JTextComponent txtBz = ObjectFactory.createBzField();
			// bz is registered for fetching only when addInputOn reports that the field was
			// placed.
			if(addInputOn(fp, "bz", txtBz, 5, true))
				eph.putFieldInput("bz", txtBz);

			// 相关组件联动
			new TextFieldGroup(new JComponent[]{txtShrq, txtDjbh, txtShdw, cbCkck}, cmdSave);
			
			// The hidden khbh field exists only in add mode. It receives company_no from
			// notifyRecordHasChoosed through init and showFieldsValue, and is sent with the new
			// voucher.
			if(super.toAdd) {
				JTextField txt = new JTextField();
				eph.putFieldInput("khbh", txt);
			}
			return mainPane;
		}
		
		/**
		 * 保存出库单
		 */
		public boolean save(AbstractButton cmdSave) {
			Map d = (Map)getNewData();
			// Operation 1 adds and 2 updates; both send param together with the collected map.
			ObjectFromServlet ofs = CgThCkPane.this.commitRequest(super.toAdd?1:2, new Object[]{param, d});
			if(SecureAccesser.isSuccess(ofs, this)) {
				// Server-returned values are merged into d before the table row is built from it,
				// so fields the server assigns also appear in the new or updated row.
				d.putAll((Map)ofs.getReturnedValue());
				if(super.toAdd) {
					CgThCkPane.this.addRow(MainPaneHelper.toTableRow(CgThCkPane.this, d));
					// 生成指令
					if(ClientUtil.hasCommandRight(CgThCkPane.this.moduleID, 0x80)) {
						SwingUtilities.getWindowAncestor(this).dispose();
						CgThCkPane.this.generateIntruction(null);
					}
				}
				else {
					MainPaneHelper.updateRow(CgThCkPane.this, d, CgThCkPane.this.getSelectedRow());
					// After an update, the main pane's detail table is reloaded for the selected
					// voucher, because only new rows were sent.
					CgThCkPane.this.getMx().loadData(CgThCkPane.this.getDetailArgument(CgThCkPane.this.getSelectedRow()));
				}
			}
			return ofs.isSuccess();
		}

		/**
		 * The chooser is built once and reused. createQueryPane reads this same instance, so
		 * getDataStorePane has to run before it.
		 */
		public MainPaneRoot getDataStorePane() {
			// the checked notices (zt 1) to pick, with the fields notifyRecordHasChoosed reads
			if(fhtzdChoosePane == null)
				fhtzdChoosePane = new VoucherPane(new Object[]{"djbh", "tctzdh", "kprq", "company_no", "ghdw", "memo", "zt"}
						, "pur_tcfhtzd_mast", true, null) {
					protected boolean processDoubleClick(java.awt.event.MouseEvent e) {
						return true; // a double click picks the notice, it modifies none
					}
				};
			return fhtzdChoosePane;
		}

		public QueryPane createQueryPane() {
			return fhtzdChoosePane.getQueryPane();
		}

		/**
		 * Maps notice columns onto voucher fields: company_no to khbh, ghdw to shdw, memo to bz.
		 * Since no ckdh is set, init takes the notice branch and fills the detail rows.
		 */
		public void notifyRecordHasChoosed(Map fieldsValue) {
			Map copied = new HashMap();
			copied.put("djbh", fieldsValue.get("djbh"));
			copied.put("tctzdh", fieldsValue.get("tctzdh"));
			copied.put("khbh", fieldsValue.get("company_no"));
			copied.put("shdw", fieldsValue.get("ghdw"));
			copied.put("bz", fieldsValue.get("memo"));
			// 触发 IUPane.init
			init(copied);
		}
	}


	/**
	 * 出库单明细表
	 */
	class Mx extends CkdMxPane {
		Mx(boolean toInsert, CkdPane ckdPane) {
			super(toInsert, new Object[] {
					"ckdh", "mxbh", "cpbh"
					, "cpgg3", "cpmc", "cpgg1", "cpgg2", "jldw"
					, "lpxx", "shsl", "yapsl", "wapsl", new ComboItem("zlqk", "质量状况")
					, "jzl", "txm", "wzlb"
					, "dj", "scdw"
				}
				,toInsert?new boolean[]{false, false, true}:null
				,ckdPane
			);
			// dj stays hidden even though setDetailRowsFromFhTzd fills it from hsdj.
			hideColumn("dj");
			// Sorting is switched off in insert mode, so rows keep the order in which they were
			// added.
			if(toInsert)
				mainTable.setOrderable(false);
		}
		
		@Override
		protected void doModify() {
			UPane pane = new UPane();
			pane.setMainPane(this);
			pane.init(constructedFromRow(getSelectedRow()));
			pane.showDialog(getUpdateTitle(), true);
		}
		
		/**
		 * 从发货通知单获取要求准备的出库明细
		 */
		void setDetailRowsFromFhTzd(String fhtzdh, String tctzdh) {
			// The table is cleared first, so picking another notice replaces rows rather than
			// appending. The parameters go tctzdh then fhtzdh, matching the subquery's placeholder
			// followed by the outer WHERE.
			clear();
			String detailFetchSql = "SELECT A.cpbh,A.cpmc,A.cpgg1,A.cpgg2,A.cpgg3,A.jldw,A.hsdj,B.lpxx,B.sl shsl,A.jzl,A.scdw,C.txm,C.wzlb\n"
             + "FROM pur_tcfhtzd_detl A\n"
             + "JOIN (SELECT cpbh,lpxx,sl FROM pur_tctzd_detl WHERE djbh=?) B ON A.cpbh=B.cpbh\n"
             + "JOIN cpxx C ON A.cpbh=C.cpbh\n"
             + "WHERE A.djbh=?\n"
             + "ORDER BY A.dj_sn";
			List<Map> detailRows = ClientUtil.getMappedResultSet(detailFetchSql, new Object[]{tctzdh, fhtzdh});
			for(Iterator it = detailRows.iterator(); it.hasNext(); ) {
				Map rowData = (Map)it.next();
				// Each new row copies hsdj into dj, starts with yapsl "0", and sets wapsl equal to
				// shsl, because nothing has been arranged yet.
				rowData.put("dj", rowData.get("hsdj"));
				rowData.put("yapsl", "0");
				rowData.put("wapsl", rowData.get("shsl")); // 待安排数量
				MainPaneHelper.addRow(this, rowData);
			}
		}
		
		class UPane extends EditPaneRoot {
			private final JTextField txtShsl = ObjectFactory.createReadableField(10);
			private JTextField txtZlqk;
			
			public UPane() {
				super(false);
			}
			
			
			@Override
			protected void init(Object newData) {
				super.init(newData);
				Map<String, String> old = (Map)newData;
				txtShsl.setText(old.get("shsl"));
				// txtZlqk stays null when jbInit skipped the zlqk column, so both init and
				// getNewData guard it.
				if(txtZlqk != null)
					txtZlqk.setText(old.get("zlqk"));
			}
			
			
			@Override
			protected Object getNewData() {
				Map nw = new HashMap();
				// An insert-mode table sends no keys. Otherwise the selected detail's mxbh and
				// ckdh are used, or the voucher's ckdh from the owning pane when toAdd is set.
				if(!Mx.this.isToInsert()) {
					if(!toAdd) {
						nw.put("mxbh", Mx.this.getValueAtSelected("mxbh"));
						nw.put("ckdh", Mx.this.getValueAtSelected("ckdh"));
					} else
						nw.put("ckdh", Mx.this.ckdPane.getValueAtSelected("ckdh"));
				}
				
				nw.put("shsl", txtShsl.getText());
				if(txtZlqk != null)
					nw.put("zlqk", txtZlqk.getText());
				return nw;
			}

			@Override
			protected JPanel jbInit(AbstractButton cmdSave) {
				ZCFixPanel detailPane = new ZCFixPanel();
				
				detailPane.addComToModel(new JLabel(Mx.this.getString("shsl")));
				detailPane.addComToModel(txtShsl, true);
				
				// The zlqk editor is built only when the column exists and is visible.
				if(Mx.this.findColumn("zlqk") >= 0 && !Mx.this.isHideColumn("zlqk")) {
					detailPane.newLine();
					detailPane.addComToModel(new JLabel(Mx.this.getString("zlqk")));
					detailPane.addComToModel(txtZlqk = new LimitedField(20,50), 3, true);
				}
				// 相关组件联动
				new TextFieldGroup(new JComponent[]{txtShsl}, cmdSave);
				
				return detailPane;
			}

			@Override
			public boolean save(AbstractButton cmdSave) {
				Map nw = (Map)getNewData();
				// A server update happens only outside insert mode and only for a row with a
				// non-empty mxbh; other rows are changed in the table alone.
				String mxbh = (String)nw.get("mxbh");
				// 更新明细
				ObjectFromServlet ofs = (!Mx.this.isToInsert() && mxbh != null && !mxbh.equals(""))?
						Mx.this.commitRequest(2, new Object[]{param, nw}):null;
				
				// 更新表格
				if(ofs == null || SecureAccesser.isSuccess(ofs, this)) {
					// The table row is updated when no request was made or when the request
					// succeeded. After a request, the details are reloaded by the returned map's
					// ckdh.
					MainPaneHelper.updateRow(Mx.this, nw, Mx.this.getSelectedRow());
					// 重新加载出库单明细
					if(ofs != null)
						Mx.this.ckdPane.getMx().loadData(nw.get("ckdh"));
				}
				// The pane reports failure only when a request was made and did not succeed.
				if(ofs != null && !ofs.isSuccess())
					return false;
				return true;
			}
		}
	}

}
