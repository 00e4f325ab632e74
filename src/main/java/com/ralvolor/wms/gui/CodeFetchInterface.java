package com.ralvolor.wms.gui;

/**
 * 代码取数据接口。
 * 
 */
public interface CodeFetchInterface
{
 /**
  * 根据代码获取选取项集合
  * @param code String 代码
  * @return CodeWrapper[] 可选取项集合
  */
 public CodeWrapper[] fetchOptionsByCode(String code);
}
