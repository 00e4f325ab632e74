/*
 * The asrs=false variant of KwRkQr, with the inherited query pane.
 */
package com.ralvolor.wms.cggl.client;

public class PkRkQr extends KwRkQr
{
	public PkRkQr()
	{
		super(false);
	}
}
