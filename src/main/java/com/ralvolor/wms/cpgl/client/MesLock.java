/*
 * Abstract main/detail pane whose rows are read by querying sftz=0 on top of default user and
 * warehouse filters, newest date first. Refresh asks the server to download count plans for the
 * current user, reports how many came back, then reloads. Add opens the nested IUPane editor,
 * which builds a Pdd from its header fields and detail table and posts it with request code 1.
 * Delete posts code 3, and finish posts code 5 only for READY rows. Subclasses supply the detail
 * pane and the loading of count lines for a warehouse.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.swing.ValidPrimaryKeyDocument;
import com.ralvolor.wms.stock.data.Pdd;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainDetailPane;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.tools.sreport.data.ReportPageConfig;
import com.solrinix.tools.sreport.data.ReportTableModel;
import com.solrinix.tools.sreport.print.PrintPreview;

import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class MesLock extends MainDetailPane {
	public MesLock(String tableName) {
		super(createColumns(), tableName, createSortFlags(), "");
		// Relabels the first command slot with the download-plan caption.
		cmdText[0] = "下载盘存计划(D)";
		setMx(createDetailPane(false));

		// The sftz column shows "√" or "X" instead of its raw value.
		setColumnRenderer("sftz", new ZCRenderer("√", "X"));

		ClientUtil.setCkbhColumnCellRenderer(this, "ckmc");

		// Starts from an empty filter, adds the yhm user filter, then the ckmc warehouse filter on
		// top.
		defaultFilter = ClientUtil.appendYhmFilter("", "yhm");
		defaultFilter = ClientUtil.appendBgckFilter(defaultFilter, "ckmc");
		orderFilter = "ORDER BY rq DESC";
	}

	private static Object[] createColumns() {
		return new Object[] { new ComboItem("autoid", "记录号"), "djbh", "czlx",
				"cpbh", "cpmc", "lpxx", "sdsl", "jssl",
				new ComboItem("kysl", "可解数量"), "czsj", };
	}

	private static boolean[] createSortFlags() {
		// Seven entries: positions 1, 3, 4, 5 and 6 (djbh, cpbh, cpmc, lpxx, sdsl) are true, while
		// 0 and 2 stay false.
		boolean[] zs = new boolean[7];
		zs[1] = true;
		zs[3] = true;
		zs[4] = true;
		zs[5] = true;
		zs[6] = true;
		return zs;
	}

	@Override
	protected void doRefresh() {
		UserInfoData user = PurviewManager.single.getUser();
		String yhm = user.getYhm();
		// Request 122 carries only the current user name, and the returned value is shown as the
		// number of plans downloaded.
		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, 122,
				new String[] { yhm });
		if (ofs.isSuccess()) {
			ZCFixPanel.showMessageDialog(this, "共下载" + ofs.getReturnedValue()
					+ "条盘点计划");
			// Reloads after a successful download so new plans appear.
			loadData(null);
		} else
			ZCFixPanel.showMessageDialog(this, "下载失败");
	}

	@Override
	public void loadData(Object arg) {
		// Ignores arg and always queries rows with sftz=0.
		super.query(new QueryEvent("sftz=0"));
	}

	/**
	 * Called with false for the read-only main view and with true inside IUPane.
	 */
	protected abstract DetailPane createDetailPane(boolean updatable);

	/**
	 * Invoked by IUPane's LoadA with the combo's current selection and the editor's detail pane.
	 */
	protected abstract void loadPdmx(Object ckdm, DetailPane mx);

	@Override
	protected QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();
		// fill is passed for the dh and ckmc items, but the date-range item is added without it.
		int fill = 0;
		qp.addQueryItem(createQueryItem("dh", null, (byte) 3),
				fill);
		QueryItem item = createQueryItem("rq",
				ObjectFactory.createDateRange(), (byte) 0);
		qp.addQueryItem(item);
		qp.addQueryItem(createQueryItem("ckmc",
				ObjectFactory.createrkckComBox(), (byte) 0), fill);
		return qp;
	}

	@Override
	protected void doAdd() {
		ZCFixPanel.showWithDialog(this, getInsertTitle(), true, new IUPane());
	}

	@Override
	protected void doDelete() {
		if (ZCFixPanel.isSure(this, getDeleteTitle())) {
			// Only slot 0 is set to the selected dh, so slot 1 stays null.
			Object os[] = new Object[2];
			os[0] = getValueAtSelected("dh");
			ObjectFromServlet ofs = commitRequest(3, os);
			// The row leaves the table only after the server reports success.
			if (SecureAccesser.isSuccess(ofs, this))
				deleteSelectedRow();
		}
	}

	@Override
	protected void doFinish() {
		// The READY check comes before the prompt, so non-ready rows return without any dialog.
		if (getValueAtSelected("sftz").equals(Pdd.READY)
				&& ZCFixPanel.isSure(this, "确定正确记录全部库位的盘点结果了吗？")) {
			Object os[] = new Object[2];
			os[0] = getValueAtSelected("dh");
			if (request(5, os))
				deleteSelectedRow();
		}
	}

	@Override
	protected void doPrint() {
		// Without a selected row, printing falls back to the inherited behaviour.
		if (getSelectedRow() < 0) {
			super.doPrint();
			return;
		}
		// The report body is the detail pane's table, not the main list.
		ReportTableModel rm = new ReportTableModel(getMx().getMainTable(),
				false);
		rm.setPageConfig(new ReportPageConfig(0, 16.0, 16.0));
		// The title uses the rendered ckmc cell's text, so it shows what the renderer displays
		// rather than the raw value; it goes at y 20 and the date label at y 36.
		rm.addLabel(0,
				((JLabel) mainTable.prepareRenderer(mainTable.getCellRenderer(
						mainTable.getSelectedRow(), findColumn("ckmc")),
						mainTable.getSelectedRow(), findColumn("ckmc"))).getText() + " 盘点单",
				rm.getReportBodyFont().deriveFont(Font.BOLD, 16.0F),
				new Point(0, 20), 1);
		rm.addLabel(0, "盘点日期：" + getValueAtSelected("rq"),
				rm.getReportBodyFont(), new Point(0, 36), 2);
		rm.autoAdjust();
		new PrintPreview(rm).show();
	}

	protected Pdd createOnSelected() {
		Pdd pdd = new Pdd();
		pdd.setDh((String) getValueAtSelected("dh"));
		pdd.setRq((String) getValueAtSelected("rq"));
		// ckdm is filled from the ckmc column, and zt from sftz.
		pdd.setCkdm((String) getValueAtSelected("ckmc"));
		pdd.setZt(getValueAtSelected("sftz"));
		return pdd;
	}

	@Override
	protected Object getDetailArgument(int row) {
		// Ignores row and always uses the currently selected row.
		return createOnSelected();
	}

	class IUPane extends EditPaneRoot {
		private final JTextField txtDh = new JTextField(
				new ValidPrimaryKeyDocument(), null, 20);
		private final JTextField txtRq;
		private final JComboBox cbCkdm;
		private final JButton cmdLoad;
		DetailPane detail;
		private final JTextField txtBz; // 备注

		IUPane() {
			super(true);
			// The date field is created from the pane's table list.
			txtRq = ObjectFactory.createKprqField(MesLock.this.getTableList());
			cbCkdm = ObjectFactory.createrkckComBox();
			cmdLoad = new ZCButton(new LoadA());
			detail = MesLock.this.createDetailPane(true);
			txtBz = new JTextField(15);
		}

		@Override
		protected Object getNewData() {
			Pdd nw = new Pdd();
			nw.setDh(txtDh.getText().trim());
			nw.setRq(txtRq.getText());
			nw.setCkdm((String) cbCkdm.getSelectedItem());
			nw.setBz(txtBz.getText());
			// Detail lines come from the editor's own updatable detail table.
			nw.setMx(detail.constructedFromTable());
			return nw;
		}

		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel c = new ZCFixPanel();
			c.addComToModel(new JLabel(MesLock.this.getString("dh")));
			txtDh.setColumns(10);
			c.addComToModel(txtDh, true);
			// A config value of "0" disables manual entry; rq follows the same rule below.
			if ("0".equals(ClientUtil.getConfig("ckdj.dh.userInput"))) {
				txtDh.setEnabled(false);
			}
			c.addComToModel(new JLabel(MesLock.this.getString("rq")));
			c.addComToModel(txtRq, true);
			// 设置是否可编辑
			if ("0".equals(ClientUtil.getConfig("ckdj.rq.userInput"))) {
				txtRq.setEnabled(false);
			}
			// The warehouse combo appears only when the ckmc column is not hidden.
			if (!MesLock.this.isHideColumn("ckmc")) {
				c.addComToModel(new JLabel(MesLock.this.getString("ckmc")));
				c.addComToModel(cbCkdm);
			}
			c.addComToModel(cmdLoad);
			c.newLine();
			c.addComToModel(new JLabel(MesLock.this.getString("bz")));
			c.addComToModel(txtBz, 6, true);
			c.newLine();
			c.addComToModel(detail, 8, 1, 1);
			new TextFieldGroup(new JComponent[] { txtRq }, cmdSave);
			return c.getSubPane();
		}

		/**
		 * Keeps dh selected and focused for the next entry; bz and the warehouse combo keep their
		 * values.
		 */
		protected void clear() {
			txtDh.selectAll();
			txtDh.grabFocus();
			txtRq.setText(null);
			detail.clear();
		}

		@Override
		public boolean save(AbstractButton cmdSave) {
			Pdd d = (Pdd) getNewData();
			// Sends the editor's param together with the new Pdd under request code 1.
			ObjectFromServlet ofs = MesLock.this.commitRequest(1, new Object[] { param, d });
			if (SecureAccesser.isSuccess(ofs, this)) {
				// Eight cells: returned value, rq, ckdm, current user, READY, two blanks, bz. They
				// are built on success but added only when toAdd is set.
				Vector row = new Vector();
				row.add(ofs.getReturnedValue());
				row.add(d.getRq());
				row.add(d.getCkdm());
				row.add(UserInfoData.getInstance().getYhm());
				row.add(Pdd.READY);
				row.add("");
				row.add("");
				row.add(d.getBz());
				if (toAdd) {
					clear();
					MesLock.this.addRow(row);
				}
			}
			// Returns the server result even when no row was added.
			return ofs.isSuccess();
		}

		class LoadA extends ZCAction {
			LoadA() {
				super("显示库位(S)");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				loadPdmx(cbCkdm.getSelectedItem(), detail);
			}
		}
	}
}
