/*
 * Gathers the shared operation codes, quality-state strings and the code-scanner key used across
 * the warehouse code.
 */
package com.ralvolor.wms.util;

public interface SysConstant {

	/**
	 * The nine operation codes take distinct values 0 through 8, so a switch can tell each one
	 * apart.
	 */
	int OPR_ADD = 0, INSERT = 8, OPR_MODIFY = 1, OPR_DEL = 2, OPR_CHECK = 3,
		OPR_PRINT = 4, OPR_SELECT = 5, OPR_CANCEL = 6, OPR_CANCELCHECK = 7;

	String QUALITY_TBD = "0", QUALITY_VALID = "1", QUALITY_INVALID = "2";

	// 扫码器标识
	Object KEY_CODE_SCANNER = keyCodeScannerValue();

	/**
	 * Sets the scanner key's value when the interface initializes.
	 */
	static Object keyCodeScannerValue(){
		return "codeScanner";
	}

}
