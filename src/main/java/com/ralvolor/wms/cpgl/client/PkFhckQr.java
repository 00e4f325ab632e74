/*
 * Passes false to KwCkQr's constructor and adds nothing else.
 */
package com.ralvolor.wms.cpgl.client;

public class PkFhckQr extends KwCkQr {
	public PkFhckQr() {
		super(false);
	}
}
