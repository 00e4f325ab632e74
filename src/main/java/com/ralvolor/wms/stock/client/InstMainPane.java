/*
 * Abstract list pane for stock instructions. It loads rows whose zt is not 2 and lets the user
 * delete or finish the selected rows only after checking their zt values. It sends one instruction
 * at a time to the server and marks the matching row BUSY. While shown, subclasses that implement
 * InstructionExecutable get a thread that re-reads the listed rows by key every five seconds and
 * merges the results on the Swing event thread. User loads set a volatile flag that makes any
 * refresh still in progress give up.
 */
package com.ralvolor.wms.stock.client;

import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.stock.data.Constant;
import com.ralvolor.wms.stock.data.InstructionFacade;
import com.ralvolor.wms.util.Catalog;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainDetailPane;
import com.solrinix.stock.Instruction;
import com.solrinix.swing.RWTableModel;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;

public abstract class InstMainPane extends MainDetailPane {
	/**
	 * Polling thread. It is non-null only between addNotify and removeNotify, and its loop runs
	 * only while this field is non-null.
	 */
	private Thread autoRefresh;
	/**
	 * Set by the three row-loading overrides and cleared at the start of each poll.
	 * refreshTableData checks it several times and stops once it turns true, so an older poll
	 * never overwrites or removes rows the user just loaded.
	 */
	private transient volatile boolean refreshedByUser;

	public InstMainPane(final Object[] columns, final String tableList,
			final boolean[] cmdShowList, final String moduleID) {
		super(columns, tableList, cmdShowList, moduleID);
		setCatalog(Catalog.YEWU_CKCZ);
		setMultiSelectionEnabled(true);
		mainTable.setVisibleRowCount(20);
	}

	@Override
	protected void doRefresh() {
		loadData(null);
	}

	@Override
	public void loadData(final Object arg) {
		// Reloads the table from a query filtered on zt<>2. The argument is ignored, so doRefresh
		// passing null behaves the same.
		query(new QueryEvent("zt<>2"));
	}

	/**
	 * True when every listed row's cell in the column equals one of valueCollection. The scan
	 * stops at the first row that matches none, and an empty indexRows gives true. Cell values
	 * must be non-null because equals is called on them.
	 */
	public boolean isCellsValueIn(final int[] indexRows, final int indexColumn, final Object[] valueCollection) {
		boolean in = true;
		final RWTableModel tm = mainTableModel;
		for (int i = 0; i < indexRows.length; i++) {
			final int row = indexRows[i];
			final Object value = tm.getValueAt(row, indexColumn);
			in = false;
			for (int j = valueCollection.length - 1; j >= 0; j--) {
				if (value.equals(valueCollection[j])) {
					in = true;
					break;
				}
			}
			if (!in) {
				break;
			}
		}
		return in;
	}

	@Override
	protected QueryPane getQueryPane() {
		final QueryPane qp = new QueryPane();
		final ZCDateTextField txtStart = new ZCDateTextField(10);
		txtStart.setDate(new Date());
		// The scsj date range starts at today's date and uses >=. The zt combo copies the table's
		// zt renderer, so its choices display like the status column.
		final RangeIndxPane ripScsj = new RangeIndxPane(txtStart,
				new ZCDateTextField(10));
		ripScsj.setOperation(">=");
		final QueryItem item = createQueryItem("scsj", ripScsj,
				(byte) 0);
		item.setGridWidth(3);
		qp.addQueryItem(item);
		qp.addQueryItem(createQueryItem(
				"zt",
				new ZCComboBox(((ZCRenderer) mainTable.getColumn("zt")
						.getCellRenderer()).copy()), (byte) 0), 0);
		return qp;
	}

	@Override
	protected void doDelete() {
		final int[] selectedRows = getSelectedRows();
		// Deleting needs every selected row to be in one of these four unfinished states. A single
		// other row blocks the whole batch.
		if (!isCellsValueIn(selectedRows, findColumn("zt"), new Object[] {
				Instruction.READY, Instruction.BUSY, Instruction.FULL_IN,
				Instruction.EMPTY_OUT })) {
			ZCFixPanel.showMessageDialog(this, "只能删除未完成的指令");
			return;
		}
		if (!ZCFixPanel.isSure(this, getDeleteTitle())) {
			return;
		}
		// Sends code 3 with the selected rows' zlbh values and the table list. Rows leave the
		// local model only if the server reports success.
		final ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ,
				Constant.OPR_MT_ZL,
				new Object[] { new Integer(3),
						getInstructionsNoOfRows(selectedRows), tableList });
		if (SecureAccesser.isSuccess(ofs, this)) {
			mainTableModel.removeRows(selectedRows);
		}
	}

	@Override
	protected void doFinish() {
		final int[] selectedRows = getSelectedRows();
		// Blocks only when every selected row is already FINISHED. A mix of finished and
		// unfinished rows passes and is sent as a whole.
		if (isCellsValueIn(selectedRows, findColumn("zt"), new Object[] { Instruction.FINISHED })) {
			ZCFixPanel.showMessageDialog(this, "不能标示完成已经执行完成的指令");
			return;
		}
		if (!ZCFixPanel.isSure(this, "确定选中的" + selectedRows.length + "条指令都执行完成了吗？")) {
			return;
		}
		// Same request shape as delete but with code 5. On success the rows are dropped from this
		// list.
		final ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ,
				Constant.OPR_MT_ZL,
				new Object[] { new Integer(5),
						getInstructionsNoOfRows(selectedRows), tableList });
		if (SecureAccesser.isSuccess(ofs, this)) {
			mainTableModel.removeRows(selectedRows);
		}
	}

	protected boolean checkSelectedUpdatable() {
		// Looks only at the zt value getValueAtSelected returns.
		final boolean passed = !Instruction.FINISHED.equals(getValueAtSelected("zt"));
		if (!passed) {
			ZCFixPanel.showMessageDialog(this, "不能修改已经完成的指令");
		}
		return passed;
	}

	protected Object[] getInstructionsNoOfRows(final int[] indexRows) {
		final Object[] zlbhes = new Object[indexRows.length];
		// Keeps the output order of indexRows.
		for (int i = indexRows.length - 1; i >= 0; i--) {
			zlbhes[i] = getValueAt(indexRows[i], "zlbh");
		}
		return zlbhes;
	}

	/**
	 * 执行指令，并且在本表中将这个指令的状态改为正在执行。
	 *
	 * @param facade
	 */
	protected void executeInst(final InstructionFacade facade) {
		// The producer defaults to the selected entrance. For the compared instruction type, the
		// branches below replace it according to the entrance and the kwbh prefix.
		facade.getInst().setProducer(AppContext.getSelectedEntrance());

		System.out.println(facade.getInst().getType());
		System.out.println(facade.getInst().getFrom());
		System.out.println(AppContext.getSelectedEntrance());
		if (facade.getInst().getType().equals("整盘出库")) {
			if (AppContext.getSelectedEntrance().equals("一楼出库口")) {

				// kwbh prefixes 01 to 04 map to HLS8; any other prefix maps to HLS14.
				if (facade.getInst().getFrom().getKwbh().startsWith("01")
						|| facade.getInst().getFrom().getKwbh()
								.startsWith("02")
						|| facade.getInst().getFrom().getKwbh()
								.startsWith("03")
						|| facade.getInst().getFrom().getKwbh()
								.startsWith("04")) {

					facade.getInst().setProducer("HLS8");

				} else {

					facade.getInst().setProducer("HLS14");
				}

			} else if (AppContext.getSelectedEntrance().equals("二楼出库口")) {
				// At this entrance, prefixes 01 to 04 map to 2QGD2. Any other prefix shows a
				// message and returns before any request is sent. Other entrances keep the default
				// producer.
				if (facade.getInst().getFrom().getKwbh().startsWith("01")
						|| facade.getInst().getFrom().getKwbh()
								.startsWith("02")
						|| facade.getInst().getFrom().getKwbh()
								.toString().startsWith("03")
						|| facade.getInst().getFrom().getKwbh()
								.startsWith("04")) {

					facade.getInst().setProducer("2QGD2");
				} else {
					ZCFixPanel.showMessageDialog(this, "不允许将5,6,7,8排的货物出到二楼出库口，不支持库前输送！");
					return;
				}
			}
		}
		final ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_CKCZ,
				Constant.OPR_EXEC_INSTRUCTION, facade);
		// The local row changes only if the server accepts the instruction and the facade carries
		// a table.
		if (SecureAccesser.isSuccess(ofs, this)
				&& facade.getTable() != null) {
			final int columnZlbh = findColumn("zlbh");
			// The selected row is used if its index is above 0 and its zlbh matches. Otherwise
			// rows are scanned upward from the last one, ending at -1 if none matches.
			int rowIndex = getSelectedRow();
			// The instruction number is compared as a string, so zlbh cells must hold strings for
			// a match.
			final String zlbh = Integer.toString(facade.getInst().getNo());
			if (rowIndex <= 0
					|| !mainTable.getValueAt(rowIndex, columnZlbh).equals(
							zlbh)) {
				rowIndex = mainTable.getRowCount() - 1;
				while (rowIndex >= 0
						&& !mainTable.getValueAt(rowIndex,
								columnZlbh).equals(zlbh)) {
					rowIndex--;
				}
			}
			if (rowIndex >= 0) {
				setValueAt(Instruction.BUSY, rowIndex,
						facade.getStatusColumn());
				if (mainTable.isRowSelected(rowIndex)) {
					mainTable.changeSelection(rowIndex,
							findColumn(facade.getStatusColumn()), true,
							false);
				}
			}
		}
	}

	@Override
	public void addRows(final List rows) {
		// Flags a user load before rows change, which makes an in-flight poll abandon its merge.
		// insertRow and loadDataToTable do the same.
		refreshedByUser = true;
		super.addRows(rows);
	}

	@Override
	public void insertRow(final Vector newRow, final int rowIndex,
			final boolean selectIt) {
		refreshedByUser = true;
		super.insertRow(newRow, rowIndex, selectIt);
	}

	@Override
	public void loadDataToTable(final Vector rawDataFromServer) {
		refreshedByUser = true;
		super.loadDataToTable(rawDataFromServer);
	}

	/**
	 * Runs on the polling thread. It re-selects exactly the rows now shown, using model column 0
	 * as the key, then merges the result on the event thread.
	 */
	private void refreshTableData() {
		final RWTableModel tm = mainTableModel;
		if (tm.getRowCount() == 0 || tm.getRowCount() > 100) {
			// empty table or too many rows, skip this time
			return;
		}
		int keyColumn = 0;
		// The key name is the identifier of the view column showing model column 0. Values are
		// appended without quotes, so keys 12 and 15 give "<identifier> IN (12,15)".
		final String key = (String) mainTable.getColumnModel()
				.getColumn(mainTable.convertColumnIndexToView(keyColumn))
				.getIdentifier();
		final StringBuffer filter = new StringBuffer(key).append(" IN (");
		// Cleared before the rows are read. Any user load after this point sets it again and the
		// checks below stop the refresh.
		refreshedByUser = false;
		for (int row = 0; row < tm.getRowCount(); row++) {
			filter.append(tm.getValueAt(row, keyColumn));
			filter.append(',');
		}
		// Turns the trailing comma into the closing parenthesis.
		if (filter.charAt(filter.length() - 1) == ',') {
			filter.setCharAt(filter.length() - 1, ')');
		} else {
			return;
		}
		if (refreshedByUser) {
			return;
		}
		final StringBuffer selectStmtBuffer = new StringBuffer("SELECT ");
		selectStmtBuffer.append(fieldList);
		// Selects fieldList from the table list with the IN filter and sends it as element 0 of a
		// two-element array, with operation 7, to SQL_SERVICE.
		final String selectStmt = createSQLBy(selectStmtBuffer, getTableList(),
				filter.toString(), "", null);
		final Object[] os = new Object[2];
		os[0] = selectStmt;
		final ObjectFromServlet ofs = SecureAccesser.commitRequest(
				SQL_SERVICE, 7, os);
		// Checked again after the blocking request because the user may have reloaded in the
		// meantime.
		if (refreshedByUser) {
			return;
		}
		if (ofs.isSuccess()) {
			final List<Map> newData = (List) ofs.getReturnedValue();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Each row's key is matched against the result maps, and a matched map is
					// removed from newData so later searches are shorter. Matched rows are updated
					// in place. Unmatched rows are removed and row is decremented so the row that
					// shifts up is not skipped. Result maps with no row are ignored.
					for (int row = 0; row < tm.getRowCount(); row++) {
						final Object keyValue = tm.getValueAt(row, 0);
						boolean notFound = true;
						for (int j = 0; j < newData.size(); j++) {
							Map rowData = newData.get(j);
							Object keyValue2 = rowData.get(key);
							if (keyValue2.equals(keyValue)) {
								newData.remove(j);
								notFound = false;
								if (refreshedByUser) {
									return;
								}
								MainPaneHelper.updateRow(InstMainPane.this,
										rowData, row);
								break;
							}
						}
						if (notFound) {
							if (refreshedByUser) {
								return;
							}
							tm.removeRow(row);
							row--;
						}
					}
				}
			});
		} else {
			// A failed poll is only printed with the thread name, and the table stays as it is.
			System.out.println(Thread.currentThread().getName() + ": "
					+ ofs.getReturnedValue());
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Starts one poller when the pane becomes displayable, and only for subclasses that
		// implement InstructionExecutable.
		if (autoRefresh == null) {
			if (this instanceof InstructionExecutable) {
				autoRefresh = new Thread(new Runnable() {
					@Override
					public void run() {
						// Ends when removeNotify clears the field or interrupts the sleep.
						// Exceptions from a single refresh are swallowed so polling continues.
						while (autoRefresh != null) {
							try {
								Thread.sleep(5000);
							} catch (final InterruptedException e) {
								break;
							}
							try {
								refreshTableData();
							} catch (final Exception e) {
								// ignore
							}
						}
					}
				}, "autoRefreshTableData");
				autoRefresh.start();
			}
		}
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		if (autoRefresh != null) {
			// The interrupt wakes the sleep and the null ends the loop. A later addNotify starts a
			// fresh thread.
			autoRefresh.interrupt();
			autoRefresh = null;
		}
	}
}
