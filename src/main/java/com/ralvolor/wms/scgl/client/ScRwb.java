/*
 * Manages sc_rwb demand records, starting with rows whose zt is 0 or 1 and showing zt and xqwz
 * through code-to-name renderers. Adding and modifying open the inner IUPane dialog, which posts
 * request code 1 or 2 and refreshes the table on success. Delete is refused once sjscsl is above
 * zero, and doFinish changes zt only forward, through request code AIU. The extra Apkc action asks
 * the server for OPR_SCXQ_APKC on the selected rwbh and turns the returned count into messages.
 */
package com.ralvolor.wms.scgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.gui.MaterialComp;
import com.ralvolor.wms.scgl.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryPane;

import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ScRwb extends MainPaneRoot {

	public ScRwb() {
		super(new Object[] { new ComboItem("rwbh","需求编号"), "zt", "classType", "cpth", "sccp", "xqwz",
				new ComboItem("jhscsl","需求数"), new ComboItem("sjscsl","已交付数"), 
				new ComboItem("ydds","已抵达数"),
				new ComboItem("kssj","需求开始时间"), "bzr" }, "sc_rwb",
				new boolean[] { true, true, true, true, true, true }, null);
		setCatalog(Catalog.YEWU_SCGL);

		setOpr(Constant.OPR_MT_XQB);
		initFilter = "zt IN(0,1)";
		// Replaces the caption of command slot 4.
		cmdText[4] = "变更状态(K)";
	}

	@Override
	protected void initColumnRender() {
		setColumnRenderer("zt", ObjectFactory.createDmMcRenderer("SC_RWB.ZT"));
		setColumnRenderer("xqwz", ObjectFactory.createDmMcRenderer("sc_rwb.xqwz"));
	}

	@Override
	protected void doAdd() {
		IUPane iuPane = new IUPane(true);
		ZCFixPanel.showWithDialog(mainTable, getInsertTitle(), true, iuPane);
	}

	@Override
	protected void doModify() {
		// zt is compared as the string "2", so records in that state open a message instead of the
		// edit dialog.
		if ("2".equals(getValueAtSelected("zt"))) {
			ZCFixPanel.showMessageDialog(this, "只能修改“预计生产”状态的记录");
		} else {
			IUPane iuPane = new IUPane(false);
			iuPane.init(MainPaneHelper.constructSelectedRow(this));
			ZCFixPanel.showWithDialog(mainTable, getUpdateTitle(), true, iuPane);
		}
	}

	@Override
	protected void doDelete() {
		// Integer.valueOf throws NumberFormatException if the cell is null or not numeric. Any
		// positive count blocks the delete before a request is built.
		Integer sjscsl = Integer.valueOf((String) getValueAtSelected("sjscsl")); // 已交付数
		if (sjscsl > 0) {
			ZCFixPanel.showMessageDialog(this, "已经安排电池，不允许删除", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Map d = new HashMap();
		d.put("sccp", getValueAtSelected("sccp"));
		d.put("rwbh", getValueAtSelected("rwbh"));
		d.put("zt", getValueAtSelected("zt"));
		d.put("sjscsl", sjscsl);
		// The selected row is removed locally only after confirmation and a successful request
		// code 3, with no full refresh.
		if (ZCFixPanel.isSure(mainTable, getDeleteTitle())) {
			if (request(3, new Object[] { d, null }))
				deleteSelectedRow();
		}
	}

	@Override
	protected void doFinish() {
		ComboItem[] options = ObjectFactory.getDmMc("SC_RWB.ZT");

		// 让用户选择新状态
		ComboItem option = (ComboItem) JOptionPane.showInputDialog(this, "请选择新的状态", getReportTitle(),
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if (option == null)
			return;
		// Both states are compared as integers. For example, with current zt 1, choosing 0 is
		// refused, choosing 1 does nothing, and choosing 2 sends the change.
		Integer newZt = Integer.valueOf((String) option.getId());
		Integer zt = Integer.valueOf((String) getValueAtSelected("zt"));
		if (!newZt.equals(zt)) {
			if (newZt < zt) {
				ZCFixPanel.showMessageDialog(this, "不能逆向变更状态");
				return;
			}
			Map d = new HashMap();
			String rwbh = (String) getValueAtSelected("rwbh");
			d.put("rwbh", rwbh);
			d.put("zt", newZt);
			d.put("sccp", getValueAtSelected("sccp"));
			if (request(AIU, new Object[] { d, null }))
				doRefresh();
		}
	}

	/**
	 * Request code used only by doFinish for the forward status change.
	 */
	private static final int AIU = 5;

	@Override
	protected javax.swing.Action[] getOtherCommands() {
		return new javax.swing.Action[] { new Apkc() };
	}

	class Apkc extends ZCAction {
		Apkc() {
			super("安排出库(G)");
			setEnabled(false);
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			if ("2".equals(ScRwb.this.getValueAtSelected("zt"))) {
				ZCFixPanel.showMessageDialog(ScRwb.this, "不能操作完成状态的记录");
			} else {
				// apkc returns the server count. 0 and -2 get their own messages, a failed request
				// gives -3, which is reported by isSuccess, and positive counts have already
				// refreshed the table.
				int apsl = ScRwb.this.apkc(ScRwb.this.getValueAtSelected("rwbh"));
				if (apsl == 0)
					ZCFixPanel.showMessageDialog(ScRwb.this, "未安排出库任何电池，请检查已交付数量是否足够");
				else if (apsl == -2)
					ZCFixPanel.showMessageDialog(ScRwb.this, "未找到需求电池的合格库存，或者存放库位被锁定");
			}
		}
	}

	private int apkc(Object rwbh) {
		Object[] arguments = new Object[] { rwbh, null };
		// Stays -3 when the request fails, so the caller adds no second message.
		int apsl = -3;
		ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(), Constant.OPR_SCXQ_APKC, arguments);
		if (SecureAccesser.isSuccess(ofs, this)) {
			apsl = (Integer) ofs.getReturnedValue();
			// Refreshes only when at least one item was arranged.
			if (apsl > 0) {
				doRefresh();
			}
		}
		return apsl;
	}

	@Override
	protected QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();
		qp.addQueryItem(createQueryItem("sccp", null, (byte) 3));
		qp.addQueryItem(createQueryItem("zt", ObjectFactory.createDmMcComboBox("SC_RWB.ZT"), (byte) 0), true);
		qp.addQueryItem(createQueryItem("cpth", null, (byte) 0));
		ZCComboBox cbClassType = ObjectFactory.createDmMcComboBox("sc_cells.classType");
		// A blank leading entry is added and selected only when there are several class types, so
		// a single type stays preselected.
		if (cbClassType.getItemCount() > 1) {
			cbClassType.insertItemAt("", "", 0);
			cbClassType.setSelectedIndex(0);
		}
		qp.addQueryItem(createQueryItem("classType", cbClassType, (byte) 0), true);
		qp.addQueryItem(createQueryItem("kssj", ObjectFactory.getDefaultRangeTime(), (byte) 0, 3));
		return qp;
	}

	/**
	 * Add/modify dialog; toAdd picks the request code and which defaults or diffs getNewData
	 * applies.
	 */
	private class IUPane extends EditPaneRoot {
		private final JComboBox txtCpth = new JComboBox();
		/**
		 * Quantity is limited to 1..9999, with a field width of 5 columns.
		 */
		private final ZCIntTextField txtSl = new ZCIntTextField(1L, 9999L, 5);
		private final EditPaneHelper eph;

		@Override
		protected void init(Object d) {
			Map old = (Map) d;
			super.init(old);
			eph.showFieldsValue(old);
		}

		@Override
		protected Object getNewData() {
			// In add mode the new record gets zt "0", sjscsl "0" and the current user as bzr. In
			// modify mode, entries equal to the old row in param are removed, with "cpth" passed
			// to that helper.
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			if (toAdd) {
				nw.put("zt", "0"); // 状态：预计生产
				nw.put("sjscsl", "0"); // 实际已交付数
				nw.put("bzr", SecureAccesser.getUser());
			} else
				ClientUtil.removeEqualItems(nw, (Map) param, "cpth");
			return nw;
		}

		@Override
		public boolean save(AbstractButton cmdSave) {
			final Map d = (Map) getNewData();
			// A map with a single entry counts as nothing to save, so the dialog closes without a
			// request.
			if (d.size() == 1)
				return true;
			// Sends the old row (param) and the new values together; the table is refreshed only
			// on success.
			ObjectFromServlet ofs = ScRwb.this.commitRequest(toAdd ? 1 : 2, new Object[] { (Map) param, d });
			if (SecureAccesser.isSuccess(ofs, this)) {
				ScRwb.this.doRefresh();
				return true;
			} else
				return false;
		}

		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {
			MaterialComp fp = ObjectFactory.createPmhComp(ScRwb.this);
			eph.putFieldInput("sccp", fp.getCodeBox());
			fp.newLine();
			// cpth choices are the distinct gycs3 values, with a blank entry first and selected.
			String sql = "SELECT DISTINCT gycs3 FROM sc_djpdcs";
			txtCpth.setModel(new DefaultComboBoxModel(ClientUtil.getSingleColumn(sql, null)));
			txtCpth.insertItemAt("", 0);
			txtCpth.setSelectedIndex(0);
			eph.addFieldInput(fp, "cpth", txtCpth, 1, false);
			ZCComboBox cbClassType = ObjectFactory.createDmMcComboBox("sc_cells.classType");
			if (cbClassType.getItemCount() > 1) {
				cbClassType.insertItemAt("", "", 0);
				cbClassType.setSelectedIndex(0);
			}
			eph.addFieldInput(fp, "classType", cbClassType, 1, true);
			fp.newLine();

			eph.addFieldInput(fp, "xqwz", ObjectFactory.createDmMcComboBox("sc_rwb.xqwz"));
			eph.addFieldInput(fp, "jhscsl", txtSl, 1, true);
			fp.newLine();

			ZCDateTextField txtKssj = new ZCDateTextField(new SimpleDateFormat(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT));
			txtKssj.setDate(new Date());
			eph.addFieldInput(fp, "kssj", txtKssj, 2, true);
			// Groups the code box, the date field and the quantity field with the save button.
			new TextFieldGroup(new JComponent[] { fp.getCodeBox(), txtKssj, txtSl }, cmdSave);
			return fp.getSubPane();
		}

		IUPane(boolean add) {
			super(add);
			this.eph = new EditPaneHelper(ScRwb.this);
			// cpth cannot be changed when modifying.
			if (!add) {
				txtCpth.setEnabled(false);
			}
		}

	}
}
