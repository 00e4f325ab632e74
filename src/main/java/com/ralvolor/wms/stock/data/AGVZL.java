/*
 * Serializable holder of nine String fields. Each field is public and also has a getter and setter
 * pair, so callers can use either form and both reach the same field. No method checks or converts
 * a value, and every field starts as null.
 */
package com.ralvolor.wms.stock.data;

import java.io.Serializable;

public class AGVZL  implements Serializable {
	public String no;
  public String getNo() {
		return no;
	}
	public void setNo(String no) {
		this.no = no;
	}
	public String jobls;
  public String zt;
  public String startpos;
  public String stoppos;
  public String tpbh;
  public String jobno;
  public String getJobno() {
		return jobno;
	}
	public void setJobno(String jobno) {
		this.jobno = jobno;
	}
	public String getScsj() {
		return scsj;
	}
	public void setScsj(String scsj) {
		this.scsj = scsj;
	}
	public String getWcsj() {
		return wcsj;
	}
	public void setWcsj(String wcsj) {
		this.wcsj = wcsj;
	}
  /**
   * scsj and wcsj are declared after the accessors that use them, which Java allows for fields.
   * Moving these lines changes nothing.
   */
  public String scsj;
  public String wcsj;
  public String getJobls() {
    return jobls;
  }
  public void setJobls(String jobls) {
    this.jobls = jobls;
  }
  public String getZt() {
    return zt;
  }
  public void setZt(String zt) {
    this.zt = zt;
  }
  public String getStartpos() {
    return startpos;
  }
  public void setStartpos(String startpos) {
    this.startpos = startpos;
  }
  public String getStoppos() {
    return stoppos;
  }
  public void setStoppos(String stoppos) {
    this.stoppos = stoppos;
  }
  public String getTpbh() {
    return tpbh;
  }
  public void setTpbh(String tpbh) {
    this.tpbh = tpbh;
  }
}
