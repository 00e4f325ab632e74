/*
 * A choice input field whose options are ClientUtil.getInputableMaterialTypesName().
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.util.ClientUtil;

/**
 * 经营范围下拉选取
 *
 */
public class JyfwInputField extends ChoiceInputField {

	public JyfwInputField() {
		super(ClientUtil.getInputableMaterialTypesName(), 60, 200);
	}
	
}
