/*
 * Stock query whose two tabs are limited to quality state "2".
 */
package com.ralvolor.wms.bbgl.client;

public class KccxHgp extends Kccx
{
	public KccxHgp()
	{
		super("2");
	}
}
