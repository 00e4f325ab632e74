package com.ralvolor.wms.cpgl.data;

import java.io.Serializable;

public class WlRkzlItem implements Serializable{
	public String kwbh;//库位编号
	public String tpbh;//托盘编号
	public String ykcs;//应存层数
	public String jcbh;//检测编号
	public String mxbh;//入库通知明细编号
	public String js;//计数
	public String sl;//数量
	public String pzbh;//凭证编号
	public String cpbh;//产品编号
	public String cfwzxx;//存放位置信息
	public String txm;//条形码
	public Object ywbq;//要外吧桥
	public Object lpxx;//楼盘信息
	public Object kcbz;
	public Object BoxNo;
	public Object gongchang;//fc
	public Object ywbg;
	public Object yhm;
	public Object ckdm;
	public String color;
	public Object djbh;

}
