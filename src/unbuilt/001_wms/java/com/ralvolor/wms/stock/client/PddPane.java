/*
 * Manages stock-count documents: a master table of headers (dh, rq, ckmc, yhm, sftz and others)
 * paired with a detail pane that subclasses build through createDetailPane and fill through
 * loadPdmx. The list opens on rows with sftz=0. New documents are entered in the IUPane dialog,
 * whose header fields and detail rows become a Pdd sent to the server. The returned dh heads a row
 * appended to the list. Delete, finish and Excel import also go through server requests, and each
 * changes the list only after the server reports success.
 */
package com.ralvolor.wms.stock.client;

import com.usun.frame.client.LocalSetting;
import com.usun.frame.client.MethodCallAction;
import com.usun.swing.ValidPrimaryKeyDocument;
import com.ralvolor.wms.gui.FieldValueExistFilter;
import com.ralvolor.wms.stock.data.Pdd;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.HTTPRequest;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.file.ZCFileFilter;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainDetailPane;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.swing.RWTableModel;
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

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableModel;

public abstract class PddPane extends MainDetailPane {
	public PddPane(String tableName) {
		super(new Object[] { "dh", "rq", "ckmc", "yhm", "sftz", "tzr", "tzsj", "托盘即时回库", "bz" }, tableName,
				new boolean[] { false, true, false, true, true, true, true }, null);
		this.setMx(createDetailPane(false));
		// These renderers show the stored sftz and 托盘即时回库 values as √/X and 需要/不需要.
		this.setColumnRenderer("sftz", new ZCRenderer("√", "X"));
		this.setColumnRenderer("托盘即时回库", new ZCRenderer("需要", "不需要"));
		ClientUtil.setCkbhColumnCellRenderer(this, "ckmc");	
		// The filter is built in two steps: the yhm condition on an empty base, then the ckmc
		// condition appended to that result.
		this.defaultFilter=ClientUtil.appendYhmFilter("", "yhm");
		this.defaultFilter=ClientUtil.appendBgckFilter(defaultFilter, "ckmc");
		this.orderFilter = "ORDER BY rq DESC";
	}

	/**
	 * argu is ignored; each load re-queries with sftz=0, the same filter used after a successful
	 * import.
	 */
	public void loadData(Object argu) {
		super.query(new QueryEvent("sftz=0"));
	}
	
	//导入盘点库存数据
	protected Action[] getOtherCommands() {
		// The action gets this pane and the method name as a string, so it must match
		// importFromExcel below; 512 is the right set on it.
		MethodCallAction importFromExcel = new MethodCallAction("导入盘点数据(M)", this, "importFromExcel");
		importFromExcel.setRightID(512);
		return new Action[] { importFromExcel };
	}

	public void importFromExcel(ZCAction cmd) {
		importFromFile(new ZCFileFilter(new String[] { "xls", "xlsx" }, "Excel文件"), 20);
	}

	protected abstract DetailPane createDetailPane(boolean editable);
	
	/**
	 * Fills mx for the item selected in the dialog's ckmc combo; LoadA calls it.
	 */
	protected abstract void loadPdmx(Object value, DetailPane mx);

	protected QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();
		int fill = 0;
		qp.addQueryItem(this.createQueryItem("dh", null, (byte) 3), fill);
		QueryItem item = this.createQueryItem("rq", ObjectFactory.createDateRange(), (byte) 0);
		qp.addQueryItem(item);
		qp.addQueryItem(this.createQueryItem("ckmc", ObjectFactory.createrkckComBox(), (byte) 0), fill);
		// Detail-column items are created on the detail pane, and each gets a
		// FieldValueExistFilter built on this pane and dh as its extra.
		DetailPane mx = getMx();
		item = mx.createQueryItem("cpbh", null, (byte) 8);
		item.setExtra(new FieldValueExistFilter(this, "dh"));
		qp.addQueryItem(item);
		item = mx.createQueryItem("lpxx", null, (byte) 8);
		item.setExtra(new FieldValueExistFilter(this, "dh"));
		qp.addQueryItem(item);
		item = mx.createQueryItem("projectno", null, (byte) 8);
		item.setExtra(new FieldValueExistFilter(this, "dh"));
		qp.addQueryItem(item);
		item = mx.createQueryItem("buildno", null, (byte) 8);
		item.setExtra(new FieldValueExistFilter(this, "dh"));
		qp.addQueryItem(item);
		return qp;
	}
	
	protected void doAdd() {
		ZCFixPanel.showWithDialog(this, getInsertTitle(), true, new IUPane());
	}

	/**
	 * Asks for a kwlx and a file, then uploads the file. Returns true only when the dialog is
	 * cancelled; a missing file or any upload attempt returns false.
	 */
	boolean importFromFile(FileFilter ff, int opr) {
		ZCFixPanel ofp = new ZCFixPanel();
		ofp.addComToModel(new JLabel("待盘点物料所在库位的类型"));
		ofp.newLine();
		final JComboBox cbKwlx = ObjectFactory.createDmMcComboBox("kwjbxx.xnkw");
		ofp.addComToModel(cbKwlx);
		ofp.newLine();
		
		JButton cmdChoose = new ZCButton("选择盘点文件...");
		// The chosen path is written into every text field in the button's grandparent container,
		// so the user can either pick a file or type its full path.
		cmdChoose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JButton cmdChoose = (JButton) e.getSource();
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.addChoosableFileFilter(ff);
				// A stored import directory, if one exists, becomes the chooser's start folder.
				String defaultDir = (String) LocalSetting.getInstanceForCurrentSystemAndUser().getValue("options.import.dir");
				if(defaultDir!=null){
					chooser.setCurrentDirectory(new File(defaultDir));
				}
				int state = chooser.showOpenDialog(cmdChoose);
				if (state == JFileChooser.CANCEL_OPTION) return;
				File xlsFile = chooser.getSelectedFile();
				if (xlsFile != null) {
					String path = xlsFile.getAbsolutePath();
					Component[] components = cmdChoose.getParent().getParent().getComponents();
					for (Component component : components) {
						if (component instanceof JTextField) {
							JTextField input = (JTextField) component;
							input.setText(path);
							input.selectAll();
							input.requestFocus();
						}
					}
				}
			}
		});
		ofp.addComToModel(cmdChoose, 2);
		ofp.newLine();
		ofp.addComToModel(new JLabel("或直接输入文件（需要是完整路径）"), 2);
		String file = JOptionPane.showInputDialog(this, ofp.getSubPane(), "导入", JOptionPane.QUESTION_MESSAGE);
		if (file == null) return true;
		File fileObject = new File(file);
		// Rejects paths that do not exist or that name a directory before any request is sent.
		if (!fileObject.exists() || !fileObject.isFile()) {
			ZCFixPanel.showMessageDialog(this, "文件不存在");
			return false;
		}
		try {
			HTTPRequest req = new HTTPRequest();
			req.addItem("file", fileObject);
			// The selected kwlx goes with the file as a separate request item.
			req.addItem("kwlx", (String)cbKwlx.getSelectedItem());
			ObjectFromServlet ofs = SecureAccesser.commitRequest(88, opr, req);
			// On success the list is reloaded with sftz=0 and the server's returned value is shown
			// as a message.
			if (SecureAccesser.isSuccess(ofs, this)) {
				query(new QueryEvent("sftz=0"));
				ZCFixPanel.showMessageDialog(this, ofs.getReturnedValue());
			}
		} catch (Exception e) { e.printStackTrace(); ZCFixPanel.showMessageDialog(this, "导入失败：" + e.getMessage()); }
		return false;
	}
	
	protected void doDelete() {
		if (ZCFixPanel.isSure(this, getDeleteTitle())) {
			// Only the first slot is filled, with the selected dh; the row is removed locally only
			// after request 3 succeeds.
			Object[] params = new Object[2];
			params[0] = getValueAtSelected("dh");
			ObjectFromServlet ofs = commitRequest(3, params);
			if (SecureAccesser.isSuccess(ofs, this)) {
				deleteSelectedRow();
			}
		}
	}

	protected void doFinish() {
		// Because of &&, the confirmation appears only for rows whose sftz equals Pdd.READY; after
		// request 5 succeeds the row leaves the list.
		if (getValueAtSelected("sftz").equals(Pdd.READY)
				&& ZCFixPanel.isSure(this, "确定正确记录全部库位的盘点结果了吗？")) {
			Object[] params = new Object[2];
			params[0] = getValueAtSelected("dh");
			if (request(5, params))
				deleteSelectedRow();
		}  
	}
	
	protected void doPrint() {
		// With no selected row the superclass print runs; otherwise the selected document's detail
		// table is printed.
		if (this.getSelectedRow() < 0) {
			super.doPrint();
			return;
		}
		ReportTableModel rm = new ReportTableModel(getMx().getMainTable(), false);
		rm.setPageConfig(new ReportPageConfig(0, 16.0, 16.0));
		// The title text comes from rendering the selected ckmc cell, so it matches what the
		// renderer set in the constructor displays, not the raw stored value.
		rm.addLabel(0, ((JLabel)mainTable.prepareRenderer(mainTable.getCellRenderer(mainTable.getSelectedRow(),findColumn("ckmc")), mainTable.getSelectedRow(), findColumn("ckmc"))).getText()+" 盘点单",
				rm.getReportBodyFont().deriveFont(Font.BOLD, 16F), new Point(0, 20),
				1);
		rm.addLabel(0, "盘点日期：" + getValueAtSelected("rq"),
				rm.getReportBodyFont(), new Point(0, 36), 2);
		
		rm.autoAdjust();
		new PrintPreview(rm).show();
	}

	protected Pdd createOnSelected() {
		Pdd pdd = new Pdd();
		pdd.setDh((String) getValueAtSelected("dh"));
		pdd.setRq((String) getValueAtSelected("rq"));
		pdd.setCkdm((String) getValueAtSelected("ckmc"));
		pdd.setZt(getValueAtSelected("sftz"));
		// True only for the string "1", the same code save writes for a checked box.
		pdd.托盘即时回库 = "1".equals(getValueAtSelected("托盘即时回库"));
		return pdd;
	}

	protected Object getDetailArgument(int row) {
		return createOnSelected();
	}

	/**
	 * Entry dialog for a new document: header fields plus an editable detail pane whose rows,
	 * filled by the load button, become the Pdd's detail list.
	 */
	class IUPane extends EditPaneRoot {
		private final JTextField txtDh = new JTextField(new ValidPrimaryKeyDocument(), null, 20);
		private final JTextField txtRq = ObjectFactory.createKprqField(PddPane.this.getTableList());
		private final JComboBox cbCkdm = ObjectFactory.createrkckComBox();
		private final JButton cmdLoad = new ZCButton(new LoadA());
		DetailPane detail = PddPane.this.createDetailPane(true);
		private final JTextField txtBz = new JTextField(50);
		
		private final JButton cmdSelectAll = new ZCButton("全部勾选(G)");
		private final JButton cmdDeselectAll = new ZCButton("全部弃选(X)");
		private final JButton cmdDeleteNotChecked = new ZCButton("移除未勾选行(R)");
		
		private final JCheckBox chk托盘即时回库 = new JCheckBox("托盘即时回库", true);
		
		IUPane() {
			super(true);
		}
		
		protected Object getNewData() {
        	final Pdd newPdd = new Pdd();
			newPdd.setDh(txtDh.getText().trim());
			newPdd.setRq(txtRq.getText());
			newPdd.setCkdm((String) cbCkdm.getSelectedItem());
			newPdd.setBz(txtBz.getText());
			newPdd.托盘即时回库 = chk托盘即时回库.isSelected();
			newPdd.setMx(detail.constructedFromTable());
			return newPdd;
		}

		protected JPanel jbInit(AbstractButton cmdSave) {
			ZCFixPanel ufp = new ZCFixPanel();
			ufp.addComToModel(new JLabel(PddPane.this.getString("dh")));
			txtDh.setColumns(10);
			ufp.addComToModel(txtDh, true);
			// A config value of "0" for ckdj.dh.userInput disables the dh field; ckdj.rq.userInput
			// does the same for rq below.
			if ("0".equals(ClientUtil.getConfig("ckdj.dh.userInput"))) {
				txtDh.setEnabled(false);
			}
			ufp.addComToModel(new JLabel(PddPane.this.getString("rq")));
			ufp.addComToModel(txtRq, true);
			if ("0".equals(ClientUtil.getConfig("ckdj.rq.userInput"))) {
				txtRq.setEnabled(false);
			}
			// The ckmc combo is added only when that column is visible; getNewData reads its
			// selected item either way.
			if(!PddPane.this.isHideColumn("ckmc")){
				ufp.addComToModel(new JLabel(PddPane.this.getString("ckmc")));
				ufp.addComToModel(cbCkdm);
			}
			ufp.addComToModel(chk托盘即时回库);
			ufp.addComToModel(new JLabel(PddPane.this.getString("bz")));
			ufp.addComToModel(txtBz, 6, true);
			ufp.newLine();
			cmdSelectAll.addActionListener(this);
			cmdDeselectAll.addActionListener(this);
			cmdDeleteNotChecked.addActionListener(this);
			// The row buttons start enabled only if this pane's main table has rows; LoadA and
			// removeInvalidRows update them afterwards.
			boolean hasAnyRow = PddPane.this.mainTable.getRowCount() > 0;
			cmdSelectAll.setEnabled(hasAnyRow);
			cmdDeselectAll.setEnabled(hasAnyRow);
			cmdDeleteNotChecked.setEnabled(hasAnyRow);
			JPanel buttonsPane = ZCFixPanel.getButtonPane(new Component[] { cmdLoad, cmdSelectAll, cmdDeselectAll, cmdDeleteNotChecked });
			ufp.addComToModel(buttonsPane, 10, 1, 2);
			ufp.newLine();
			ufp.addComToModel(detail, 14, 1, 1);
			new TextFieldGroup(
					new JComponent[] { txtRq},
					cmdSave);
			return ufp.getSubPane();
		}
		
		/**
		 * Selects and focuses the dh text so it can be typed over, then empties rq and the detail
		 * table.
		 */
		protected void clear() {
			txtDh.selectAll();
			txtDh.grabFocus();
			txtRq.setText(null);
			detail.clear(); 
		}

		public boolean save(AbstractButton cmdSave) {
			Pdd pdd = (Pdd) getNewData();
			// Request 1 carries the inherited param with the new Pdd; the server's returned value
			// becomes the new row's dh.
			ObjectFromServlet ofs = PddPane.this.commitRequest(1, new Object[]{param, pdd});
			if (SecureAccesser.isSuccess(ofs, this)) {
				// The row follows the master column order: dh, rq, ckmc, the current user as yhm,
				// Pdd.READY as sftz, empty tzr and tzsj, "1" or "0" for 托盘即时回库, then bz.
				Vector row = new Vector();
				row.add(ofs.getReturnedValue());
				row.add(pdd.getRq()); 
				row.add(pdd.getCkdm());
				row.add(UserInfoData.getInstance().getYhm());
				row.add(Pdd.READY);
				row.add(""); row.add("");
				row.add(pdd.托盘即时回库?"1":"0");
				row.add(pdd.getBz());
				// The form is cleared and the row appended only in add mode.
				if (toAdd) {
					clear();
					PddPane.this.addRow(row);
				}
			}
			return ofs.isSuccess();
		}

		public void actionPerformed(ActionEvent e) {
			Object trigger = e.getSource();
			if (trigger == cmdSelectAll) {
				checkAllOrNot("1");
			} else if (trigger == cmdDeselectAll) {
				checkAllOrNot("0");
			} else if (trigger == cmdDeleteNotChecked) {
				removeInvalidRows();
			} else {
				super.actionPerformed(e);
			}
		}
		
		private void checkAllOrNot(Object targetValue) {
			// The check state is in the detail column named "1"; targetValue is "1" to check all
			// and "0" to uncheck, and only cells holding a different value are written.
			int checkColumn = detail.getModelIndexColumn("1");
            TableModel tm = detail.getMainTableModel();
			for (int row = tm.getRowCount() - 1; row >= 0; row--) {
				if (!targetValue.equals(tm.getValueAt(row, checkColumn))) {
					tm.setValueAt(targetValue, row, checkColumn);
				}
			}
		}
		
		private void removeInvalidRows() {
			// Ends any open cell edit first, so a checkbox still being edited is read with its new
			// value.
			detail.getMainTable().endCellEditing();
			RWTableModel tm = detail.getMainTableModel();
			int rowCount = tm.getRowCount();
			int[] notCheckedRows = new int[rowCount];
			int i = 0;
			int checkColumn = detail.getModelIndexColumn("1");
			// Unchecked indices are collected in ascending order, and only "1" counts as checked.
			// Example: values 1, 0, 1, null give {1, 3} with i = 2.
			for (int row = 0; row < rowCount; row++) {
				Object chk = tm.getValueAt(row, checkColumn);
				if (!"1".equals(chk))
					notCheckedRows[i++] = row;
			}
			// When nothing is checked the model is emptied in one step and the row buttons are
			// disabled, since no rows remain.
			if (i == rowCount) {
				tm.setNumRows(0);
				if(cmdSelectAll!=null){
					cmdSelectAll.setEnabled(false);
					cmdDeselectAll.setEnabled(false);
					cmdDeleteNotChecked.setEnabled(false);
				}
			} else {
				// Otherwise the index array is cut down to the i collected entries before the rows
				// are removed.
				int[] tmp = new int[i];
				System.arraycopy(notCheckedRows, 0, tmp, 0, i);
				tm.removeRows(tmp);
			}
		}

		class LoadA extends ZCAction {
			LoadA() {
				super("显示库位(S)");
			}

			/**
			 * Has the subclass fill the detail pane for the selected ckmc item, then enables the
			 * row buttons only if rows came back.
			 */
			public void actionPerformed(ActionEvent e) {
				PddPane.this.loadPdmx(cbCkdm.getSelectedItem(), detail);
				boolean hasAnyRow = detail.getMainTableModel().getRowCount() > 0;
				cmdSelectAll.setEnabled(hasAnyRow);
				cmdDeselectAll.setEnabled(hasAnyRow);
				cmdDeleteNotChecked.setEnabled(hasAnyRow);
			}
		}
	}
}
