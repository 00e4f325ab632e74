/*
 * Lays out a code entry field for the cpxx table keyed by cpbh, followed by a caption and a
 * read-only field for each of cpmc, cpgg1, dz, jzl and tpxl. Lookup and filling of those fields is
 * left to CodeChooseSupport, created with sfyx=1 extended by ClientUtil.appendBglbFilter on wzlb.
 * This class only places and exposes the components, and it attaches focus listeners to the code
 * field.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ZCFixPanel;

import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class MaterialCodeChooseComponent extends ZCFixPanel {
	
	private final CodeChooseSupport codeChooser;

	public MaterialCodeChooseComponent() {
		// Names line up with the display components passed alongside, so cpmc and cpgg1 get
		// 20-column fields and the rest 5-column ones.
		String[] noneKeyFields = { "cpmc", "cpgg1", "dz", "jzl", "tpxl" };
		codeChooser = new CodeChooseSupport(
				"cpxx", "cpbh", true, noneKeyFields, new JComponent[]{
					ObjectFactory.createReadableField(20),
					ObjectFactory.createReadableField(20),
					ObjectFactory.createReadableField(5),
					ObjectFactory.createReadableField(5),
					ObjectFactory.createReadableField(5)
				}, ClientUtil.appendBglbFilter("sfyx=1", "wzlb"));
		addComToModel(codeChooser.getCodeField());
		for (String fieldName : noneKeyFields) {
			addComToModel(new JLabel(ClientUtil.getString(fieldName)));
			addComToModel(codeChooser.getFieldValueShowComponent(fieldName));
		}
	}

	/**
	 * Redirected to the code field so callers react to focus on code entry rather than on the
	 * panel itself.
	 */
	@Override
	public void addFocusListener(FocusListener fl) {
		codeChooser.getCodeField().addFocusListener(fl);
	}

	@Override
	public void removeFocusListener(FocusListener fl) {
		codeChooser.getCodeField().removeFocusListener(fl);
	}

	public String getCpmc() {
		return getCpmcField().getText();
	}

	public String getCpgg1() {
		return getCpgg1Field().getText();
	}

	public String getCpgg2() {
		return ((JTextField) codeChooser.getFieldValueShowComponent("cpgg2")).getText();
	}

	public String getJldw() {
		return getJldwField().getText();
	}

	public String getDz() {
		return getDzField().getText();
	}

	public String getJzl() {
		return getJzlField().getText();
	}

	public String getTpxl() {
		return getTpxlField().getText();
	}

	public JTextField getCodeField() {
		return codeChooser.getCodeField();
	}
	@Override
	public String toString() {
		return codeChooser.getCodeField().getText();
	}

	/**
	 * Each field getter fetches the component registered under its field name and casts it to
	 * JTextField, as created in the constructor.
	 */
	public JTextField getCpmcField() {
		return (JTextField) codeChooser.getFieldValueShowComponent("cpmc");
	}

	public JTextField getCpgg1Field() {
		return (JTextField) codeChooser.getFieldValueShowComponent("cpgg1");
	}

	public JTextField getJldwField() {
		return (JTextField) codeChooser.getFieldValueShowComponent("jldw");
	}

	public JTextField getJzlField() {
		return (JTextField) codeChooser.getFieldValueShowComponent("jzl");
	}

	public JTextField getDzField() {
		return (JTextField) codeChooser.getFieldValueShowComponent("dz");
	}

	public JTextField getTpxlField() {
		return (JTextField) codeChooser.getFieldValueShowComponent("tpxl");
	}
}
