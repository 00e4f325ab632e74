/*
 * The asrs=true variant of KwRkQr, adding a z.tpbh filter after the four inherited query fields.
 */
package com.ralvolor.wms.cggl.client;

import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import javax.swing.JTextField;

public class LkRkQr extends KwRkQr
{
	public LkRkQr()
	{
		super(true);
	}

	protected QueryPane getQueryPane()
	{
		QueryPane qp=super.getQueryPane();
		qp.addQueryItem(new QueryItem(getString("tpbh"),new JTextField(10),"z.tpbh",(byte)0));
		return qp;
	}
}
