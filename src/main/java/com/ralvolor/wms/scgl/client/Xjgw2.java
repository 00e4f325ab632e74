/*
 * Adds a second minutes row after the parent's layout, using txtInterval2.
 */
package com.ralvolor.wms.scgl.client;

import javax.swing.JLabel;

class Xjgw2 extends Xjgw{
	Xjgw2(String gwid){
		super(gwid,
		"分容前存储时长不低于");
		addComToModel(new JLabel("分容后存储时长不低于"));
		addComToModel(txtInterval2);
		addComToModel(new JLabel("分钟"));
	}
}
