/*
 * Entrance identified by its id; two are equal when their ids match.
 */
package com.ralvolor.wms;

public class Entrance  {
	public String id;
	public Entrance(String id) {
		this.id = id;
	}
	public boolean equals(Object an) {
		if (an instanceof Entrance && ((Entrance) an).id.equals(this.id)) {
			return true;
		}
		return false;
	}
}
