package com.ralvolor.wms.bbgl.data;

public interface Constant
{
	/** 封账或解封 */
	int 封账或解解除 = 1;

	/** 出库人绩数 */
	int CKRJS_VALIDATION=2;

	/** 出库人绩数 */
	int CKRJS=3;
}
