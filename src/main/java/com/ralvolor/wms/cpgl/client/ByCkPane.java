/*
 * A QtCkPane configured with code "14" whose edit dialog, the inner IUPane, pairs a header form
 * with a CkdMxPane detail table. The header inputs are registered in eph by field name in jbInit;
 * init fills them from a map and getNewData reads them back. In add mode a chooser button opens a
 * Djmx list, and the djbh picked there drives two server requests that pick the zl value and fill
 * the detail rows. save sends header plus detail to the server, first refusing a djlsh already
 * stored, then adds or updates the row in the main table.
 */
package com.ralvolor.wms.cpgl.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.swing.ValidPrimaryKeyDocument;
import com.ralvolor.wms.jkgl.client.ErpVoucherChoosePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryPane;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class ByCkPane extends QtCkPane {

	public ByCkPane() {
		super("14");

		hideColumn("zlx");
	}

	/**
	 * The flag is inverted into IUPane's toAdd, so a false toUpdate gives an add pane; only an
	 * update pane is filled from the selected row, so an add pane opens empty.
	 */
	@Override
	protected EditPaneRoot getIUPane(boolean toUpdate) {
		IUPane pn = new IUPane(toUpdate == false);
		pn.setMainPane(this);
		if (toUpdate) {
			pn.init(MainPaneHelper.constructSelectedRow(this));
		}
		return pn;
	}

	/**
	 * Implements RecordChooseListener so the chooser button wired in jbInit hands the picked
	 * record to notifyRecordHasChoosed.
	 */
	class IUPane extends EditPaneRoot implements ClientUtil.RecordChooseListener {

		/**
		 * Detail table; jbInit gives it the cbZl and cbCkck combos, so both panes share the same
		 * selection objects.
		 */
		private final CkdMxPane mx;
		private final JTextField txtCkdh;
		private final JComboBox cbZl;
		private final JComboBox cbCkck;
		private final JComboBox cbSflz;
		private JComboBox cbShdw;
		private final EditPaneHelper eph;
		private final JTextField txtDjbh;
		private JTextField txtErpDjlsh;
		ErpVoucherChoosePane ERP_voucher_choosePane;
		String lastERPVoucherID;
		String lastERPVoucherDetailFetchSql;
		Djmx djmx;

		/**
		 * In edit mode the ckdh field is disabled, so the key used by init to load the detail rows
		 * cannot be changed.
		 */
		public IUPane(boolean toAdd) {
			super(toAdd);
			this.mx = getDetailPane(true);
			this.txtCkdh = ObjectFactory.createDjbhInputField(tableList);
			this.cbZl = ObjectFactory.createZlztComboBox();
			this.cbCkck = ObjectFactory.createrkckComBox();
			this.cbSflz = ObjectFactory.createSfkyComBox();
			this.eph = new EditPaneHelper(ByCkPane.this);
			this.txtDjbh = new JTextField(30);

			this.mx.setToInsert(toAdd);
			if (toAdd == false) {
				txtCkdh.setEnabled(false);
			}
			this.putClientProperty("boundsRecordID", this.getClass().getName());
			// Removing the "1" entry leaves it unselectable; jbInit then only places cbZl on the
			// form if more than one entry remains.
			this.cbZl.removeItem("1");
		}

		/**
		 * Detail rows are loaded only when ckdh is present. The scan runs from the last row up and
		 * stops at the first row with nonzero yapsl, e.g. yapsl 0, 0, 3 disables the three combos
		 * on the first row checked.
		 */
		@Override
		protected void init(Object newData) {
			super.init(newData);
			Map oldData = (Map) newData;
			eph.showFieldsValue(oldData);
			Object keyValue = oldData.get("ckdh");
			if (keyValue == null) { // 新增
			} else { // 修改时查询表体
				mx.loadData(keyValue);

				// 明细已有安排数量时，禁止再修改相关选项
				for (int i = mx.getMainTableModel().getRowCount() - 1; i >= 0; i--) {
					if (ClientUtil.doubleValue(mx.getValueAt(i, "yapsl")) != 0) {
						cbZl.setEnabled(false);
						cbCkck.setEnabled(false);
						cbSflz.setEnabled(false);
						break;
					}
				}

			}
			return;
		}

		/**
		 * zt is always "0". In edit mode only rows with a null or empty mxbh are sent. After a
		 * remove, i-- keeps the index on the row that shifted in, e.g. [A mxbh "5", B mxbh ""]
		 * removes A at 0, rechecks 0 and keeps B.
		 */
		@Override
		protected Object getNewData() {
			Map nw = new HashMap();
			eph.fetchFieldsValue(nw);
			nw.put("zt", "0"); // 单据状态
			nw.put("cklx", cklx);

			// fetch the records of the detail pane
			Vector detailRecord = mx.constructedFromTable();
			if (toAdd == false) { // 修改单据时，只提交新加的明细行
				for (int i = 0; i < detailRecord.size(); i++) {
					Map one = (Map) detailRecord.get(i);
					String mxbh = (String) one.get("mxbh");
					if ("".equals(mxbh) || mxbh == null) { // 新加的明细行保留
					} else {
						detailRecord.remove(i--);
					}
				}
			}

			nw.put("mx", detailRecord);
			return nw;
		}

		/**
		 * Each optional column is shown only if findColumn finds it and it is not hidden. Hidden
		 * zlx and ddbh still get a blank JTextField in eph so that name keeps an input. djlsh is
		 * registered but never placed on the panel, so it holds a value without being shown.
		 */
		@Override
		protected JPanel jbInit(AbstractButton cmdSave) {

			JPanel mainPane = new JPanel();
			ZCFixPanel fp = new ZCFixPanel();
			mainPane.setLayout(new BorderLayout());
			mainPane.add(fp, BorderLayout.NORTH);
			mainPane.add(mx, BorderLayout.CENTER);

			if (!isHideColumn("djbh")) {
				if (toAdd) {
					JButton cmdDjbhSelect = new ZCButton("搬运单号 提取(T)");
					cmdDjbhSelect.setMargin(new Insets(0, 0, 0, 0));
					fp.addComToModel(cmdDjbhSelect, 2);
					ClientUtil.showRecordChooseDialog(cmdDjbhSelect, this);
				} else {
					fp.addComToModel(new JLabel(getString("djbh")), 2);
				}
				// Read-only, so djbh changes only through notifyRecordHasChoosed.
				JTextField txtDjbh = ObjectFactory.createReadableField(20);
				fp.addComToModel(txtDjbh, 2, false);
				eph.putFieldInput("djbh", txtDjbh);

				txtErpDjlsh = ObjectFactory.createReadableField(20);
				eph.putFieldInput("djlsh", txtErpDjlsh);
			}

			if (findColumn("shdw") >= 0 && !isHideColumn("shdw")) {
				cbShdw = ObjectFactory.createLyOrQxComp(getReportTitle() + "."
						+ getString("shdw"));
				eph.addFieldInput(fp, "shdw", cbShdw, 3, false);
			}
			if (findColumn("llr") >= 0 && !isHideColumn("llr")) {
				JComponent cbLlr = ObjectFactory.createJsrComboBox(
						getReportTitle() + "." + getString("llr"));
				eph.addFieldInput(fp, "llr", cbLlr);
			}

			fp.newLine();
			ZCDateTextField txtShrq = ObjectFactory.createKprqField(tableList);
			eph.addFieldInput(fp, "shrq", txtShrq);
			eph.addFieldInput(fp, "ckdh", txtCkdh);
			// cbZl defaults to "2" only when shown, but is registered with eph in either case.
			if (cbZl.getItemCount() > 1) {
				cbZl.setSelectedItem("2");
				eph.addFieldInput(fp, "zl", cbZl, 1, true);
			}
			eph.putFieldInput("zl", cbZl);
			mx.cbZlzt = cbZl;

			cbSflz.setSelectedItem("1");

			addInputOn(fp, "sflz", cbSflz, 1, true);

			eph.putFieldInput("sflz", cbSflz);

			// zlx
			if (findColumn("zlx") >= 0 && !isHideColumn("zlx")) {
				JComboBox cbZlx = ObjectFactory.createZlxComp(getReportTitle());
				addInputOn(fp, "zlx", cbZlx, 1, true);
				eph.putFieldInput("zlx", cbZlx);
			} else {
				eph.putFieldInput("zlx", new JTextField());
			}

			if (findColumn("bgy") >= 0 && !isHideColumn("bgy")) {
				JComponent txtBgy = ObjectFactory.createJsrComboBox(getString("bgy"));
				eph.addFieldInput(fp, "bgy", txtBgy);
			}

			JTextField txtYhm = ObjectFactory.createYhmField();
			eph.addFieldInput(fp, "yhm", txtYhm);

			fp.newLine();

			if (findColumn("ddbh") >= 0 && !isHideColumn("ddbh")) {
				JTextField txtDdbh = new JTextField(
						new ValidPrimaryKeyDocument(), null, 20);
				eph.addFieldInput(fp, "ddbh", txtDdbh);
			} else {
				eph.putFieldInput("ddbh", new JTextField());
			}

			if (!isHideColumn("ckck")) { // 出库仓库
				eph.addFieldInput(fp, "ckck", cbCkck);
			} else {

				eph.putFieldInput("ckck", cbCkck);
			}
			mx.cbCkck = cbCkck;

			fp.newLine();

			JTextComponent txtBz = ObjectFactory.createBzField();
			if (addInputOn(fp, "bz", txtBz, 10, true)) {
				eph.putFieldInput("bz", txtBz);

				fp.newLine();
			}

			// djlx gets a blank input only when adding.
			if (toAdd) {
				eph.putFieldInput("djlx", new JTextField());
			}

			new TextFieldGroup(new JComponent[] { txtShrq, cbCkck }, cmdSave);
			return mainPane;
		}

		/**
		 * The duplicate check runs only when adding with a nonempty djlsh; a match shows a message
		 * and returns false without any server request.
		 */
		@Override
		public boolean save(AbstractButton cmdSave) {

			Map data = (Map) this.getNewData(); // 获得新纪录
			String djlsh = (String) data.get("djlsh");
			if (toAdd && !ClientUtil.isNull(djlsh)) {
				// 防止同一单据流水号重复下载
				String merge_sql = "SELECT 2 FROM " + getTableList() + "\nWHERE djlsh=?";
				if (ClientUtil.checkHasAnyRecord(merge_sql, djlsh)) {
					ZCFixPanel.showMessageDialog(this, "单据已经下载过，请检查是否操作错误。",
							0);
					return false;
				}
			}

			// Request 1 adds and 2 updates, both with param and the header map that holds the
			// detail rows under "mx".
			ObjectFromServlet ofs = ByCkPane.this.commitRequest(toAdd ? 1
					: 2, new Object[] { param, data }); // 新增修改
			if (!SecureAccesser.isSuccess(ofs, this)) {
			} else {
				// Server-returned values such as new keys are merged in before the row is shown.
				data.putAll((Map) ofs.getReturnedValue()); // 新主键等返回到客户端
				if (toAdd) {
					addRow(MainPaneHelper.toTableRow(ByCkPane.this, data));

					// 是否再进行下步操作
					if (ClientUtil.hasCommandRight(ByCkPane.this.moduleID, 128)) {
						SwingUtilities.getWindowAncestor(this).dispose();
						ByCkPane.this.doKwap(null);
					}

				} else {
					MainPaneHelper.updateRow(ByCkPane.this, data,
							getSelectedRow());
					// After an update the outer detail pane is reloaded for the same selected row.
					ByCkPane.this.getMx().loadData(getDetailArgument(getSelectedRow()));
				}
			}

			return ofs.isSuccess();
		}

		/**
		 * Built once, with a single djbh query domain and table name "6"; createQueryPane reads
		 * djmx directly, so it needs this method to have run first.
		 */
		@Override
		public MainPaneRoot getDataStorePane() {
			if (djmx == null)
				djmx = new Djmx(new Object[] { new ComboItem("djbh", " 搬运单号 ") },
						null, new boolean[1], "6");
			return djmx;
		}

		@Override
		public QueryPane createQueryPane() {
			return djmx.getQueryPane();
		}

		/**
		 * Only djbh is copied into the form, so other columns of the picked record do not
		 * overwrite inputs.
		 */
		@Override
		public void notifyRecordHasChoosed(Map recordData) {
			Map copied = new HashMap();
			copied.put("djbh", recordData.get("djbh"));// 只将单据编号传给eph.
			eph.showFieldsValue(copied);

			// A djbh that already has a ckd row with zt=0 is refused before any detail is fetched.
			if (ClientUtil.getSqlResult(
					"SELECT djbh FROM ckd WHERE djbh=? AND zt=0 ", recordData.get("djbh"))
					.size() > 0) {
				ZCFixPanel.showMessageDialog(this,
						"此单号存在未审核的出库单，请先处理，再做出库单。");
				return;
			}

			// Request 110 with the djbh and "7" fetches the detail rows; request 131 then returns
			// the value that decides the zl selection.
			ObjectFromServlet ofsDetail = SecureAccesser.commitRequest(
					Catalog.YEWU_JKGL,
					110,
					new String[] { recordData.get("djbh").toString(), "7" });
			if (ofsDetail.isSuccess()) {
				ObjectFromServlet zkResult = SecureAccesser.commitRequest(Catalog.YEWU_JKGL,
						131, new Object[] { "2", recordData.get("djbh") });
				if (zkResult.isSuccess()) {
					Object zkValue = zkResult.getReturnedValue();
					// 091020 直接载入明细，其余按返回值确定质量后再载入
					if ("091020".equals(zkValue)) {
						loadErpDetailRecords((List<Map>) ofsDetail.getReturnedValue());
					} else {
						// Any other value is looked up in the ZL code table by BLSX2; with no
						// nonempty DM found, nothing is selected and no rows are loaded.
						Object zlValue = ClientUtil
								.getSingleField(
										"select  DM  from usun_dm_mc_dzb where sbm='ZL' AND BLSX2=?",
										zkValue);
						if (zlValue != null && zlValue.toString().length() > 0) {
							cbZl.setSelectedItem(zlValue);
							loadErpDetailRecords((List<Map>) ofsDetail.getReturnedValue());
						}
					}
				}
			}
		}

		/**
		 * The table is cleared first, so an empty or null list leaves it empty. Each incoming map
		 * is changed in place: yapsl becomes "0" and wapsl copies shsl, e.g. shsl "12" gives wapsl
		 * "12".
		 */
		private void loadErpDetailRecords(List<Map> detailRecord) {
			mx.clear();
			if (detailRecord == null || detailRecord.size() == 0) {
				return;
			}
			int row = -1;
			for (Map<String, String> rowData : detailRecord) {
				rowData.put("yapsl", "0");
				rowData.put("wapsl", rowData.get("shsl"));
				mx.addRow(MainPaneHelper.toTableRow(mx, rowData));

			}
		}
	}

}
