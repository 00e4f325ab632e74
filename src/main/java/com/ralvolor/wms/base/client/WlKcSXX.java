/*
 * Lists products from cpxx left-joined to cpkcxx, showing sum(b.sl) per product beside kcxx and
 * kcsx, and lets the user set kcsx and kcxx for one or several selected rows at once. doModify
 * opens UPane on the selected row. UPane.save checks the two limits against each other, then sends
 * one update request per selected row and writes each server reply back into that table row.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class WlKcSXX extends MainPaneRoot{

  static final String KEY="cpbh";

  public WlKcSXX()
    {
    // sum(b.sl) is the only aggregated column, so orderFilter's GROUP BY has to name the other
    // selected columns; a plain column added here also needs adding there.
    super(new Object[]{KEY,"cpmc","cpgg1",new ComboItem("sum(b.sl)","当前库存量"),"kcxx",new ComboItem("kcsx","最高库存量"),"jldw"},
            " cpxx  a LEFT JOIN (SELECT cpbh cpid ,sl FROM cpkcxx) b ON a.cpbh=b.cpid",
            new boolean[]{false,false,true,false,false,true},null);
    mainTable.setVisibleRowCount(35);
    defaultFilter=ClientUtil.appendBglbFilter("sfyx=1","wzlb");
    // Multi-selection matters because UPane.save applies the entered limits to every selected row,
    // not just one.
    setMultiSelectionEnabled(true);
    setCatalog(Catalog.YEWU_BASE);
    setOpr(Constant.MT_WL_KCSXX);
    // ORDER BY 2,1 sorts by select-list positions after wzlb, not by column names.
    orderFilter="group by a.cpbh,cpmc,wzlb,b.cpid,jldw, cpgg1,cpgg2,cpgg3,kcxx,kcsx ORDER BY wzlb,2,1";
    }

  protected QueryPane getQueryPane(){
    QueryPane qp=new QueryPane();
    QueryItem qi;
    qi=createQueryItem(KEY,new JTextField(20),(byte)1);
    qi.setHasNullValue(false) ;
    qp.addQueryItem(qi);
    qi=createQueryItem("cpmc",new JTextField(20),(byte)3,3);
    qi.setGridWidth(3);
    qi.setHasNullValue(false) ;
    qp.addQueryItem(qi);
    qi=createQueryItem("wzlb",new ZCComboBox((ComboItem[])SysPropertyImpl.getProperty(SysProperty.P_WZLB) ),(byte)0);
    qp.addQueryItem(qi,0);
    JComboBox cbABC = ObjectFactory.createDmMcComboBox("ABC");
    qi=createQueryItem("ABC分类",cbABC,(byte)0);
    qp.addQueryItem(qi,false,0);
    return qp;
    }

  protected void doModify()
    {
    UPane p=new UPane();
    p.init(MainPaneHelper.constructSelectedRow(WlKcSXX.this));
    p.showDialog(getUpdateTitle(),true);
    }

  class UPane extends EditPaneRoot
    {
    private final EditPaneHelper eph;
    UPane(){
    eph=new EditPaneHelper(WlKcSXX.this);
    }
    protected void init(Object d)
      {
      super.init(d);
      Map old=(Map)d;
      eph.showFieldsValue(old);
      }
    protected Object getNewData()
      {
      Map nw=new HashMap();
      // KEY is copied from param, the row map given to init, because the dialog only has inputs
      // for kcsx and kcxx.
      nw.put(KEY,((Map)param).get(KEY));
      eph.fetchFieldsValue(nw);
      return nw;
      }
    protected JPanel jbInit(AbstractButton cmdSave)
      {
      ZCFixPanel c=new ZCFixPanel();
      JTextField txtKcsx=new ZCIntTextField(1L,999999999L,10);
      eph.addFieldInput(c,"kcsx",txtKcsx);
      c.newLine();
      JTextField txtKcxx=new ZCIntTextField(1L,9999999L,10);
      eph.addFieldInput(c,"kcxx",txtKcxx);
      c.getSubPane().setBorder(BorderFactory.createEmptyBorder(10,20,10,20));
      return c.getSubPane();
      }
    public boolean save(AbstractButton cmdSave)
      {
      Map d=(Map)getNewData();
      if (d.size()==0)
          return true;
      String sx=(String)d.get("kcsx");
      String xx=(String)d.get("kcxx");
      // The limits are compared only when both are filled in. For example, kcsx 100 with kcxx 100
      // is rejected, kcsx 200 with kcxx 100 passes, and a blank kcxx skips the check.
      if (sx!=null && sx.length()>0 && xx!=null && xx.length()>0 && ClientUtil.intValue(sx)<=ClientUtil.intValue(xx))
          {
          ZCFixPanel.showMessageDialog(this,WlKcSXX.this.getString("kcsx")+" 必须大于 "+WlKcSXX.this.getString("kcxx"),0);
          return false;
          }
      int updatedRows[]=WlKcSXX.this.getSelectedRows();
      ObjectFromServlet ofs=null;
      // Rows are walked from last to first, and KEY is overwritten for each row. After a success,
      // d is replaced by the server's returned map, so the next row's request is built from that
      // reply with its own KEY. The first failure stops the loop, and the result reflects only the
      // last request sent.
      for(int i=updatedRows.length-1;i>=0;i--){
        int row=updatedRows[i];
        d.put(KEY,(String)WlKcSXX.this.getValueAt(row,KEY));
        ofs=WlKcSXX.this.commitRequest(2,new Object[]{d});
        if(!SecureAccesser.isSuccess(ofs,this))
          break;
        d=(Map)ofs.getReturnedValue();
        MainPaneHelper.updateRow(WlKcSXX.this,d,row);
        }
      return ofs.isSuccess();
      }
    }
}
