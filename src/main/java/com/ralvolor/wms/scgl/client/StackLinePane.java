/*
 * Draws one row of pallet panels, one per device id, each holding numbered cell slots with a
 * cell-number field and a class label. showFiledsValue takes rows of device id, pallet no,
 * position, class, cell no and run status. It refreshes in two passes: first every cell is marked,
 * then each row's cell is filled and unmarked, and last the cells still marked are blanked, so
 * unchanged cells are not wiped and redrawn. Double-clicking a non-empty pallet or cell field
 * opens module 10020003, queried by tpbh or cellNo, in one non-modal dialog that replaces any
 * earlier one.
 */
package com.ralvolor.wms.scgl.client;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ServerUtil;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ZCFixPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public final class StackLinePane extends JPanel {
	final String[] ids;
	private final Map<String, Pallet> mpPallets = new Hashtable<String, Pallet>();
	private final MouseListener dblClickLnr = new MouseAdapter() {
		public void mouseClicked(MouseEvent me) {
			if (me.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(me)) {
				doubleClick((JTextField) me.getSource());
			}
		}
	};
	private List lastData;
	
	public StackLinePane(String[] ids, int 单托盘电池数) {
		// One grid row with ids.length columns, with gaps of 10 horizontally and 5 vertically.
		super(new java.awt.GridLayout(1, ids.length, 10, 5));
		for (int i = 0; i < ids.length; i++) {
			// Each index that is not a multiple of 4 is a 分选盘 with two extra slots. For example,
			// with 8 ids and 16 cells, ids 0 and 4 get 16 slots and the rest get 18.
			boolean 分选盘 = (i % 4) > 0;
			String sbid = ids[i];
			Pallet p;
			add(p = new Pallet(ids[i], 分选盘?单托盘电池数 + 2:单托盘电池数 , 分选盘));
			mpPallets.put(sbid, p);
		}
		this.ids = ids;
	}

	void showFiledsValue(Vector<List> data) {
		// Skips all work when the rows equal the previous call's by List.equals.
		if (data.equals(lastData)) {
			return;
		}
		lastData = data;
		// The start pass blanks pallet numbers but only marks cells; the final clear(false) blanks
		// the cells that no row unmarked.
		for (Pallet x: mpPallets.values()) {
			x.clear(true);
		}
		for (List<String> oneRow : data) {
			String sbid = oneRow.get(0);
			if (ClientUtil.isNull(sbid)) {
				continue;
			}
			// Only the last four characters are used, so "AB1203" looks up "1203". Ids longer than
			// four characters can never match.
			if (sbid.length() > 4) {
				sbid = sbid.substring(sbid.length() - 4);
			}
			Pallet p = mpPallets.get(sbid);
			if (p == null)
					continue;
			String tph = oneRow.get(1);
			// The first row seen for a pallet sets its number; later rows' pallet numbers are
			// ignored.
			if (p.getNo() == null)
				p.setNo(tph);
			p.setCellAt(oneRow.get(2), oneRow.get(3), oneRow.get(4), oneRow.get(5));
		}
		for (Pallet x: mpPallets.values()) {
			x.clear(false);
		}
	}

	private void doubleClick(JTextField source) {
		if (source.getDocument().getLength() == 0)
			return;
		String fieldValue = source.getText();
		// Text shaped like a pallet number queries tpbh; anything else queries cellNo.
		String field = ClientUtil.isValidSalverNo(fieldValue)?"tpbh":"cellNo";
		String module = "10020003";
		String title = fieldValue + "的电池信息";
		MainPaneRoot x = (MainPaneRoot) ClientUtil.getModulePane(module);
		if (x != null) {
			// The == comparison holds because field is always one of the two literals.
			x.getMainTable().setVisibleRowCount(field == "tpbh"? 35: 2);
			this.showLinkDataDialog(field, fieldValue, title, x);
		}
	}
	protected JDialog lastestOpenedDialog;

	/**
	 * Keeps at most one open dialog. The previous one is disposed first, and the query runs after
	 * the new dialog is shown.
	 */
	public final void showLinkDataDialog(String queryField, String fieldValue, String dialogTitle, MainPaneRoot dataContainer) {
		if (lastestOpenedDialog != null)
			lastestOpenedDialog.dispose();
		lastestOpenedDialog = ZCFixPanel.showWithDialog(this, dialogTitle, false, dataContainer);
		lastestOpenedDialog.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				// The reference is cleared only if the closing window is the current dialog, so an
				// older one closing cannot null its replacement.
				if (e.getWindow() == lastestOpenedDialog)
					lastestOpenedDialog = null;
			}
		});
		dataContainer.query(queryField, fieldValue);
	}

	class Pallet extends JPanel {
		private final JTextField txtNo;
		private String no;
		private final Map<String, Cell> mpCells = new Hashtable<String, Cell>();

		Pallet(String deviceId, int cntCells, boolean 分选盘) {
			// One extra grid row holds the id label and the pallet-number field, so 18 cells give
			// 10 rows of 2 columns.
			super(new GridLayout((cntCells >> 1) + 1, 2));

			int half;
			
			Border lineBorder = BorderFactory.createLineBorder(分选盘?Color.GRAY:Color.DARK_GRAY);
			setBorder(lineBorder);
			txtNo = new JTextField(14);
			JTextField txtField = txtNo;
			txtField.setEditable(false);
			txtField.setHorizontalAlignment(JTextField.CENTER);
			txtField.setAlignmentY(JTextField.BOTTOM_ALIGNMENT);
			txtField.addMouseListener(dblClickLnr);
			if (分选盘) {
				// 分选盘 slots are numbered from cntCells down to 1 in fill order, so the first row
				// shows cntCells and cntCells-1.
				for (int i = cntCells; i > 0; i--) {
					String index = Integer.toString(i);
					Cell c = new Cell(index);
					c.txtField.addMouseListener(dblClickLnr);
					c.setBorder(lineBorder);
					mpCells.put(index, c);
					add(c);
				}
			} else {
				half = cntCells >> 1;
				for (int i = 1; i <= cntCells; i++) {
					// Odd i maps to half+i/2+1 and even i maps to i/2. With 16 cells (half 8) the
					// order is 9,1,10,2…, so the left column holds 9–16 and the right column holds
					// 1–8.
					String index = Integer.toString((i & 1) == 0 ? (i >> 1) : (half + (i >> 1) + 1));
					Cell c = new Cell(index);
					c.txtField.addMouseListener(dblClickLnr);
					c.setBorder(lineBorder);
					mpCells.put(index, c);
					add(c);
				}
			}
			JLabel lblId = new JLabel(deviceId);
			lblId.setVerticalAlignment(JLabel.BOTTOM);
			lblId.setForeground(Color.BLUE);
			add(lblId);
			add(txtNo);
		}

		void clear(boolean start) {
			if (start) {
				setNo(null);
			}
			for (Cell x: mpCells.values()) {
				x.clear(start);
			}
		}
		void setNo(String no) {
			txtNo.setText(this.no = no);
		}
		String getNo() {
			return no;
		}

		void setCellAt(String index, String classType, String cellNo, String runStatus) {
			// A null index finds no cell. A non-empty index that matches no slot is only logged to
			// stderr.
			Cell x = index == null ? null : mpCells.get(index);
			if (x != null) {
				// Unmarking keeps this cell from being blanked by the closing clear(false) pass.
				if (x.clearStart) {
					x.clearStart = false;
				}
				// A blank class is shown as "?".
				String newClass = ServerUtil.isNull(classType) ? "?" : classType;
				if (!newClass.equals(x.lblClass.getText()))
					x.lblClass.setText(newClass);
				JTextField txt = x.txtField;
				// Text and caret are touched only when the number changes; the caret goes to the
				// end so the tail stays visible.
				if (!txt.getText().equals(cellNo)) {
					txt.setText(cellNo);
					txt.setCaretPosition(cellNo.length());
				}
				Color c;
				// Red for one run status, blue for another, and otherwise the pallet-number
				// field's color. The color is reset only when it differs.
				if ("正分选".equals(runStatus))
					c = Color.RED;
				else if ("等待".equals(runStatus))
					c = Color.BLUE;
				else
					c = txtNo.getForeground();
				if (c != txt.getForeground())
					txt.setForeground(c);
			} else if (!ClientUtil.isNull(index))
				System.err.println("无效电池位置：" + index);
		}
	}

	class Cell extends JPanel {
		JTextField txtField;
		JLabel lblClass;
		boolean clearStart;

		Cell(String index) {
			super(new GridBagLayout());
			// Single-digit positions are zero-padded, so "7" shows as "07".
			JLabel lblIndex = new JLabel(index.length() < 2 ? ("0" + index) : index);
			lblIndex.setHorizontalAlignment(JLabel.CENTER);
			txtField = new JTextField(22);
			txtField.setEditable(false);
			txtField.setHorizontalAlignment(JTextField.TRAILING);
			lblClass = new JLabel("0");
			lblClass.setHorizontalAlignment(JLabel.CENTER);
			lblClass.setForeground(Color.BLUE);
			
			GridBagConstraints gbc = new GridBagConstraints();
			
			add(lblIndex, gbc);
			// Only the text field stretches horizontally; fill and weight are reset so the class
			// label keeps its natural size.
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx =1.0d;
			add(txtField, gbc);
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			add(lblClass, gbc);
		}

		void clear(boolean start) {
			// clear(true) only marks the cell. clear(false) blanks it if it is still marked, then
			// leaves the mark false.
			if ((!start) && clearStart) {
				txtField.setText(null);
				lblClass.setText("0");
			}
			clearStart = start;
		}
	}

}
