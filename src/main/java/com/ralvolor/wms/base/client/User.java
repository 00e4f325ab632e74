/*
 * Configures a user-maintenance pane on top of UserPane. The constructor names the table columns
 * and, for three of them, either attaches a lookup renderer or hides the column.
 * addOtherInputComponents then builds the edit form from the same choices, using isHideColumn to
 * skip the input for each hidden column, so the table and the form stay consistent. Each input is
 * registered in the supplied map under its column key.
 */
package com.ralvolor.wms.base.client;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.MultiComboBox;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;

import java.awt.Component;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class User extends com.solrinix.purview.client.UserPane {
	private MultiComboBox cbBglb, cbBgck;
	private JTextField txtGzbm;
	/**
	 * Built once and shared: the jbjs column renders with it, and each form build gives its combo
	 * box its own copy.
	 */
	private final ZCRenderer rdrJs = new ZCRenderer(ObjectFactory.getDmMc("YHJS"));
	private MultiComboBox cbZlzt;
	public User() {
		super(new Object[]{new ComboItem("yhm", "用户名"), "xm", "gzbm", "jbjs", "qxdh", "bgck", "sfky", "bz"}, "");
		setColumnRenderer("jbjs", rdrJs);
		ZCRenderer rdrCk = ObjectFactory.createrkckRenderer();
		// With fewer than two ids the column is hidden. Otherwise values are read as
		// comma-separated id lists, and an empty id renders as 全部.
		if (rdrCk.getIds().length > 1) {
			rdrCk.setDelimeterForIdsList(",");
			rdrCk.addItem(new ComboItem("", "全部"));
			setColumnRenderer("bgck", rdrCk);
		} else {
			hideColumn("bgck");
		}
		
		ZCRenderer rdrBglb = ObjectFactory.createWzlbRenderer();
		if (rdrBglb.getIds().length > 1) {
			rdrBglb.setDelimeterForIdsList(",");
			rdrBglb.addItem(new ComboItem("", "全部"));
			setColumnRenderer("qxdh", rdrBglb);
		} else {
			hideColumn("qxdh");
		}
		
		ZCRenderer rdrZl = ObjectFactory.createZlztRenderer();
		// The query returns a row only when more than one code exists under sbm='ZL'. Two such
		// codes show the column; one hides it.
		if(ClientUtil.checkHasAnyRecord("SELECT 2 FROM usun_dm_mc_dzb WHERE sbm='ZL' HAVING COUNT(*)>1", null)){
			rdrZl.setDelimeterForIdsList(",");
			rdrZl.addItem(new ComboItem("", "全部"));
			setColumnRenderer("保管物资质量状态", rdrZl);
		}else{
			hideColumn("保管物资质量状态");
		}
		
	}
	@Override
	protected void addOtherInputComponents(ZCFixPanel container, Map mpFieldsInputComponentStore) {
		if (!isHideColumn("qxdh")) {
			// Created lazily and kept in the field, so rebuilding the form reuses this component
			// instead of making a new one.
			if (cbBglb == null) {
				cbBglb = ObjectFactory.createWzlbMultiComboBox(getString("qxdh"), false);
			}
			container.addComToModel(new JLabel(getString("qxdh")));
			container.addComToModel(cbBglb, true);
			mpFieldsInputComponentStore.put("qxdh", cbBglb);
		}
		if (!isHideColumn("bgck")) {
			if (cbBgck == null) {
				cbBgck = ObjectFactory.createCkMultiComboBox(getString("bgck"), false);
			}
			container.addComToModel(new JLabel(getString("bgck")));
			container.addComToModel(cbBgck, true);
			mpFieldsInputComponentStore.put("bgck", cbBgck);
			container.newLine();
		}
		container.addComToModel(new JLabel(getString("jbjs")));
		Component js = new ZCComboBox(rdrJs.copy());
		container.addComToModel(js, true);
		
		if(!isHideColumn("保管物资质量状态")){
			container.newLine();
			if (cbZlzt == null) {
				cbZlzt = new MultiComboBox("保管物资质量状态", ObjectFactory.getDmMc("ZL"));
			}
			container.addComToModel(new JLabel(getString("保管物资质量状态")));
			container.addComToModel(cbZlzt, true);
			mpFieldsInputComponentStore.put("保管物资质量状态", cbZlzt);
		}
		
		if (!isHideColumn("gzbm")) {
			container.newLine();
			if (txtGzbm == null) {
				txtGzbm = new LimitedField(10, 10);
			}
			container.addComToModel(new JLabel(getString("gzbm")));
			container.addComToModel(txtGzbm, true);
			mpFieldsInputComponentStore.put("gzbm", txtGzbm);
		}
		// Registered last. Unlike the other inputs, this combo box is a new component on every
		// call.
		mpFieldsInputComponentStore.put("jbjs", js);
	}
}
