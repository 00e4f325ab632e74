/*
 * Extends the generic purview user pane with the columns gzbm, jbjs, qxdh, bgck, 保管物资质量状态, sfky
 * and bz, plus matching input fields. The constructor shows each code-list column (bgck, qxdh,
 * 保管物资质量状态) with a comma-list renderer only when its code list has more than one entry, and hides
 * it otherwise. addOtherInputComponents then adds an input only for each column left visible. It
 * reuses components created on the first call and records each one in the supplied map under its
 * field name.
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

	private MultiComboBox cbBglb;
	private MultiComboBox cbBgck;
	private MultiComboBox cbZlzt;
	private JTextField txtGzbm;
	/**
	 * The role renderer is shared. Each edit form builds its combo box from a copy of it.
	 */
	private final ZCRenderer rdrJs = new ZCRenderer(ObjectFactory.getDmMc("YHJS"));

	public User() {
		super(new Object[]{
				new ComboItem("yhm", "用户名"), "xm", "gzbm", "jbjs", "qxdh", "bgck", "保管物资质量状态", "sfky", "bz"
		}, "");
		setColumnRenderer("jbjs", rdrJs);
		ZCRenderer rdrCk = ObjectFactory.createrkckRenderer();
		// With more than one store, a cell holds a comma-separated id list, and an empty value is
		// shown as 全部. With a single store the column is hidden.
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

		// The quality-state column is kept only when code list ZL has more than one entry.
		if (ClientUtil.checkHasAnyRecord("SELECT 2 FROM usun_dm_mc_dzb WHERE sbm='ZL' HAVING COUNT(*)>1", null)) {
			rdrZl.setDelimeterForIdsList(",");
			rdrZl.addItem(new ComboItem("", "全部"));
			setColumnRenderer("保管物资质量状态", rdrZl);
		} else {
			hideColumn("保管物资质量状态");
		}
	}

	protected void addOtherInputComponents(ZCFixPanel container, Map mpFieldsInputComponentStore)
	{
		if (!isHideColumn("qxdh")) {
			// The multi-select combo is created on the first call and reused on later calls.
			if (this.cbBglb == null) {
				this.cbBglb = ObjectFactory.createWzlbMultiComboBox(getString("qxdh"), false);
			}

			container.addComToModel(new JLabel(getString("qxdh")));
			container.addComToModel(this.cbBglb, true);
			mpFieldsInputComponentStore.put("qxdh", this.cbBglb);
		}

		if (!isHideColumn("bgck")) {
			if (this.cbBgck == null) {
				this.cbBgck = ObjectFactory.createCkMultiComboBox(getString("bgck"), false);
			}

			container.addComToModel(new JLabel(getString("bgck")));
			container.addComToModel(this.cbBgck, true);
			mpFieldsInputComponentStore.put("bgck", this.cbBgck);
			container.newLine();
		}

		container.addComToModel(new JLabel(getString("jbjs")));
		// A new role combo is built on each call from a copy of the shared renderer.
		Component js = new ZCComboBox(this.rdrJs.copy());
		container.addComToModel(js, true);

		if (!isHideColumn("保管物资质量状态")) {
			container.newLine();
			if (this.cbZlzt == null) {
				this.cbZlzt = new MultiComboBox("保管物资质量状态", ObjectFactory.getDmMc("ZL"));
			}
			container.addComToModel(new JLabel(getString("保管物资质量状态")));
			container.addComToModel(this.cbZlzt, true);
			mpFieldsInputComponentStore.put("保管物资质量状态", this.cbZlzt);
		}

		if (!isHideColumn("gzbm")) {
			container.newLine();
			if (this.txtGzbm == null) {
				this.txtGzbm = new LimitedField(10, 10);
			}
			container.addComToModel(new JLabel(getString("gzbm")));
			container.addComToModel(this.txtGzbm, true);
			mpFieldsInputComponentStore.put("gzbm", this.txtGzbm);
		}

		// jbjs is registered on every call, unlike the optional fields above.
		mpFieldsInputComponentStore.put("jbjs", js);
	}
}
