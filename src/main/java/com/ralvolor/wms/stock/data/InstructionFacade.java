/*
 * Holds an Instruction together with a table name, a row ID, ckdm and two column names for status
 * and instruction ID. All state is set through setters and nothing is derived. The column names
 * start at "zt" and "zlbh" and can be replaced per instance.
 */
package com.ralvolor.wms.stock.data;

import com.solrinix.stock.Instruction;

import java.io.Serializable;

public class InstructionFacade implements Serializable {
	/**
	 * Public so other code can use the same status column name that every new instance starts
	 * with.
	 */
	public static final String DEFAULT_STATUS_COLUMN = "zt";
	private Instruction inst;
	private String statusColumn = DEFAULT_STATUS_COLUMN;
	private String instructionIDColumn = "zlbh";
	private String table;
	/**
	 * Typed Object, so any key type can be stored and the caller casts it.
	 */
	private Object ID;
	/**
	 * Stays null until setCkdm is called, and no accessor substitutes a default.
	 */
	private Object ckdm = null;

	public Object getCkdm() {
		return ckdm;
	}

	public void setCkdm(Object ckdm) {
		this.ckdm = ckdm;
	}

	public Object getID() {
		return ID;
	}

	public void setID(Object id) {
		ID = id;
	}

	public Instruction getInst() {
		return inst;
	}

	public void setInst(Instruction inst) {
		this.inst = inst;
	}

	public String getInstructionIDColumn() {
		return instructionIDColumn;
	}

	public void setInstructionIDColumn(String instructionIDColumn) {
		this.instructionIDColumn = instructionIDColumn;
	}

	public String getStatusColumn() {
		return statusColumn;
	}

	public void setStatusColumn(String statusColumn) {
		this.statusColumn = statusColumn;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}
}
