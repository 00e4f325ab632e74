/*
 * Shows a text field and a button for picking a storage cell. The button opens a dialog with a
 * table that the CellSelector fills. Double-clicking a row writes that row's first column into the
 * text field, closes the dialog and notifies the selector. When a QueryPane is set in qp, the
 * dialog opens empty with a query form, and rows load only when the user presses Query.
 */
package com.ralvolor.wms.stock.client;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

class CellSelectorComp extends JPanel implements ActionListener{
	private final JTextField txtCell = new JTextField(12);
	private final CellSelector selector;
	boolean in;
	JButton cmdSelect;
	/**
	 * Its selected item becomes the "xnkw=" part of every filter sent to loadCells.
	 */
	private final JComboBox cbKwlx = ObjectFactory.createDmMcComboBox("kwjbxx.xnkw.sx");
	private final MainPaneRoot mpr;
	/**
	 * Null by default. A caller that sets it puts the dialog into query mode.
	 */
	QueryPane qp;
	/**
	 * Created on the first dialog opening in query mode and added to qp once; the null check stops
	 * a second copy being added.
	 */
	private JButton cmdQuery;
	CellSelectorComp(Object[] fields, CellSelector selector, boolean in) {
		super(new FlowLayout(FlowLayout.LEADING, 2, 5));
		mpr = new MainPaneRoot(fields, "", null);
		// The zlzt renderer is attached only when that column is among the given fields.
		if(mpr.findColumn("zlzt") >= 0)
			mpr.setColumnRenderer("zlzt", ObjectFactory.createZlztRenderer());
		this.selector = selector;
		this.cmdSelect = new ZCButton(in ? "入库库位" : "出库库位");
		cmdSelect.setDefaultCapable(false);
		cmdSelect.setMargin(new Insets(0, 5, 0, 5));
		cmdSelect.addActionListener(this);
		// The filter label and combo are shown only when there is more than one choice, though the
		// combo's selection is still used in filters.
		if(cbKwlx.getItemCount() > 1){
			add(new JLabel("筛选"));
			add(cbKwlx);
		}
		add(cmdSelect);
		add(txtCell);
		this.in = in;
		mpr.getMainTable().addMouseListener(new DblClickHander());
		setMinimumSize(getPreferredSize());
	}
	public boolean isOnline() {
		return true;
	}
	public JTextField getTxtCell() {
		return txtCell;
	}
	public JButton getCmdSelect() {
		return cmdSelect;
	}
	public String getCellNo(){
		return txtCell.getText().trim();
	}
	public void setCellNo(String no){
		txtCell.setText(no);
	}
	/**
	 * Serves both cmdSelect, which opens the dialog, and cmdQuery, which reloads the table. With
	 * no selector it does nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		if(selector == null)
			return;
		if(e.getSource() == cmdQuery){
			// With combo item 1 and a query filter of a=b, the result is "xnkw=1 AND a=b". The
			// cell prefix is "" here, so the text field does not narrow query results.
			String filter = "xnkw="+cbKwlx.getSelectedItem();
			String f = qp.getFilter();
			if(!ClientUtil.isNull(f))
				filter += " AND "+f;
			Vector cells = selector.loadCells(in, filter, "");
			mpr.getMainTableModel().setDataVector(cells);
			return;
		}
		try{
			JDialog w = ZCFixPanel.createDialog(this, "双击后选入", true);
			if(qp != null){
				if(cmdQuery == null){
					cmdQuery = new ZCButton("查询(Q)");
					cmdQuery.addActionListener(this);
					qp.addComponent(cmdQuery, 1, 1, false, 0);
				}
				mpr.getMainTableModel().setNumRows(0);
				JPanel p = new JPanel(new FlowLayout(FlowLayout.LEADING));
				p.add(qp);
				w.getContentPane().add(p, BorderLayout.NORTH);	
			}
			else
				mpr.getMainTableModel().setDataVector(getListItems());
			w.getContentPane().add(mpr);
			w.pack();
			w.setLocation(cmdSelect.getLocationOnScreen());
			w.setVisible(true);
		}
		catch(RuntimeException ex){
			ex.printStackTrace();
			ZCFixPanel.showMessageDialog(this, ex.getMessage());
		}
	}
	private Vector getListItems(){
		String filter = "xnkw="+cbKwlx.getSelectedItem();
		return selector.loadCells(in, filter, txtCell.getText().trim());
	}
	public String toString() {
		return getCellNo();
	}
	class DblClickHander extends MouseAdapter{
		public void mouseClicked(MouseEvent e) {
			if(e.getClickCount() > 1){
				int r = mpr.getMainTable().getSelectedRow();
				if(r < 0)
					return;
				// Column 0 of the table must hold the cell number as a String, or this cast fails.
				txtCell.setText((String)mpr.getMainTableModel().getValueAt(r, 0));
				// The dialog is disposed before the selector is notified, so the callback runs
				// with the dialog already gone.
				SwingUtilities.getWindowAncestor((Component)e.getSource()).dispose();
				selector.notifySelectedCell(in, mpr.getMainTableModel().getRow(r), qp == null ? null : qp.getFilter());
			}
		}		
	}
	public void setOnlySelectable(boolean b) {
		txtCell.setEditable(!b);
	}
	/**
	 * The argument is ignored. The result is true whenever the text field is not editable.
	 */
	public boolean isOnlySelectable(boolean b) {
		return !txtCell.isEditable();
	}
}
