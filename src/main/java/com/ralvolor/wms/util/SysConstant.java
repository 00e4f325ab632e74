/*
 * Shared operation codes and quality-status strings; OPR_ADD, OPR_MODIFY and OPR_DEL equal the
 * literals 1, 2 and 3 StringResource sends for insert, update and delete.
 */
package com.ralvolor.wms.util;

public interface SysConstant {
    //本业务软件共用操作
    int OPR_ADD = 1;
    int OPR_MODIFY = 2;
    int OPR_DEL = 3;
    int OPR_CHECK = 5;
    int OPR_PRINT = 6;
    int OPR_SELECT = 0;
    int OPR_CANCEL = 4;
    int OPR_CANCELCHECK = -5;

    //其它
    Object KEY_CODE_SCANNER = "codeScanner";
    String QUALITY_TBD="0";  //待定
    String QUALITY_VALID="1"; //有效
    String QUALITY_INVALID="2"; //无效
    int INSERT = 8;
}
