/*
 * Lays out a form for one gwid, which is stored as the component name, with an editable option
 * combo and a minutes field. The combo uses a searchable editor that gets its items from this
 * form.
 */
package com.ralvolor.wms.scgl.client;

import com.ralvolor.wms.gui.MaterialComp;
import com.solrinix.swing.SearchableTextField;
import com.solrinix.swing.TextFocusGainedListener;
import com.solrinix.swing.ZCIntTextField;

import javax.swing.JLabel;

class Xjgw extends MaterialComp {
	Xjgw(String gwid){
		this(gwid, "存储时间长度不低于");
	}
	Xjgw(String gwid,String 首次存储时长标题){
		super("cpxx");
		setName(gwid);
		fieldsToFetch = new String[1];
		// cntFields moves past "cpbh", which fills the one-slot array.
		fieldsToFetch[cntFields++]="cpbh";
		addComToModel(new JLabel("计划出库电池编码"));
		addComToModel(cbOptions,2,true);
		newLine();
		addComToModel(new JLabel(首次存储时长标题));
		addComToModel(txtInterval);
		addComToModel(new JLabel("分钟"));
		newLine();
		SearchableTextField editorField = new SearchableTextField();
		editorField.addFocusListener(TextFocusGainedListener.SINGLETON);
		editorField.setListItemsSelector(this);
		editorField.setToolTipText("双击鼠标左键或按右向光标键进行筛选");
		cbOptions.setEditor(editorField);
	}

	final ZCIntTextField txtInterval=new ZCIntTextField(0L,14400L,5);
	/**
	 * This field is not placed here; only Xjgw2 adds it to the layout.
	 */
	final ZCIntTextField txtInterval2=new ZCIntTextField(0L,14400L,5);
}
