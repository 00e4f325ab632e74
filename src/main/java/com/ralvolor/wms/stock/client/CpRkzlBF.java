/*
 * An empty class with no members or behaviour.
 */
package com.ralvolor.wms.stock.client;

public class CpRkzlBF {}
