package com.ralvolor.wms.bbgl.data;

public interface Constant
{
	/** 封账或解封 */
	int 封账或解解除 = 1;

	/** 库存结算前检查结算日或之前有无未审核的仓库单据 */
	int CKRJS_VALIDATION=2;

	/** 库存结算：各仓库的收发存记入 rpt_cpsfc */
	int CKRJS=3;
}
