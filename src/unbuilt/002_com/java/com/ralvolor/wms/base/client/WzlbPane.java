/*
 * Maintains the wzlb table of category codes. The table lists the rows, IUPane adds or edits one
 * row, doDelete removes one, and viewCpxx opens CpxxPane for the selected code. A code is a
 * two-character part, appended to the parent's code when a parent (gsdl) is chosen; lbcj is then
 * 2, otherwise 1. After each successful change, the P_WZLB entry is removed from SysPropertyImpl.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.usun.frame.client.MethodCallAction;
import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.util.StringKit;

import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//物资类别
public class WzlbPane extends TablePane implements ListSelectionListener
  {
  private MainPaneRoot fm;
  public WzlbPane()
    {
    super(new Object[]{"dm","mc","gsdl","bSystemFixed","限定出库口","出库优先级","拉动频率","chkufs","code","groupnum"},
        "wzlb",new boolean[]{false,true,true,true},null);
    setCatalog(0);
    setOpr(1);
    orderFilter="ORDER BY dm";
    hideColumn("bSystemFixed");
    // 限定出库口 stays visible only when srkz.kxckk is configured; jbInit depends on this, since it
    // splits that setting only while the column is shown.
    String kxckk=ClientUtil.getConfig("srkz.kxckk");
    if(ClientUtil.isNull(kxckk))
      hideColumn("限定出库口");
    }
  protected void initColumnRender()
    {
    setColumnRenderer("gsdl",ObjectFactory.createWzlbRenderer());
    setColumnRenderer("chkufs",ObjectFactory.createDmMcRenderer("wzlb.chkufs"));
    setColumnRenderer("groupnum",ObjectFactory.createDmMcRenderer("wzlb.groupcode"));
    }
  protected void doAdd()
    {
    IUPane iuPane=new IUPane(true);
    ZCFixPanel.showWithDialog(mainTable,getInsertTitle(),true,iuPane);
    }

  protected void doModify()
    {
    IUPane iuPane=new IUPane(false);
    iuPane.init(MainPaneHelper.constructSelectedRow(WzlbPane.this));
    ZCFixPanel.showWithDialog(mainTable,getUpdateTitle(),true,iuPane);
    }

  protected void doDelete()
    {
    // Rows with bSystemFixed "1" are refused before any confirmation is asked.
    if("1".equals(getValueAtSelected("bSystemFixed")))
      {
      ZCFixPanel.showMessageDialog(WzlbPane.this,"不能删除系统固定项");
      return;
      }
    Map d=new HashMap();
    d.put("dm",getValueAtSelected("dm"));
    // The request goes out only after the user confirms, and the row and the P_WZLB entry are
    // removed only if it succeeds.
    if(ZCFixPanel.isSure(mainTable,getDeleteTitle()) &&
        request(3,new Object[]{d,"dm",getTableList()}))
      {
      deleteSelectedRow();
      SysPropertyImpl.remove(SysProperty.P_WZLB);
      }
    }

  private class IUPane extends EditPaneRoot
    {
    /**
     * Assigned in jbInit rather than here, so init and save need jbInit to have run first.
     */
    private JTextField txtDm;
    private final JTextField txtMc=new LimitedField(30,50);
    private final JTextField txtCode=new LimitedField(30,50);
    /**
     * Only rows with gsdl IS NULL are offered as parents, so a parent is always a top-level
     * category.
     */
    private final ZCComboBox cbGsdl=ObjectFactory.createWzlbComboBox("gsdl IS NULL");
    private final EditPaneHelper eph;
    private final int MAX_LENGH_FOR_CODE=2;

    IUPane(boolean insert){
    super(insert);
    eph=new EditPaneHelper(WzlbPane.this);
    setMainPane(WzlbPane.this);
    }
    protected void init(Object d)
      {
      super.init(d);
      Map old=(Map)d;
      String gsdl=(String)old.get("gsdl");
      String dmPrefix=gsdl==null?"":gsdl;
      if(!toAdd)
        {
        eph.showFieldsValue(old);
        String dmOld=(String)old.get("dm");
        // The field shows dm without the parent's prefix: gsdl "01" and dm "0103" give "03". With
        // no parent the prefix is empty and the whole dm is shown. A dm that lacks the prefix and
        // is longer than two characters leaves the field blank.
        if(dmOld.startsWith(dmPrefix))
          txtDm.setText(dmOld.substring(dmPrefix.length()));
        else if(dmOld.length()>2)
          txtDm.setText(null);
        if("1".equals(old.get("bSystemFixed")))
          txtDm.setEditable(false);
        }
      }
    protected Object getNewData()
      {
      Map nw=new HashMap();
      eph.fetchFieldsValue(nw);
      String dm=(String)nw.get("dm"),newDm;
      int cj=1;
      String dm0=(String)cbGsdl.getSelectedItem();
      // A chosen parent is prefixed to the typed code, so parent "01" plus "05" gives "0105" with
      // lbcj 2.
      if(!ClientUtil.isNull(dm0))
        {
        newDm=dm0+dm;
        cj=2;
        }
      else
        newDm=dm;
      // When editing, dm is sent only if it changed, so an unchanged code stays out of the update.
      if(!toAdd)
        {
        String old=(String)((Map)param).get("dm");
        if(!old.equals(newDm))
          nw.put("dm",newDm);
        else
          nw.remove("dm");
        }
      else
        nw.put("dm",newDm);
      nw.put("lbcj",cj);
      return nw;
      }
    public boolean save(AbstractButton cmdSave)
      {
      String dm=txtDm.getText();
      int len=dm.length();
      // A one-character code is padded with '0' to two characters and written back. Save then
      // stops, so the user sees the result and saves again.
      if(len>0 && len<MAX_LENGH_FOR_CODE)
        {
        dm=StringKit.paddingChar(dm,MAX_LENGH_FOR_CODE,'0',true);
        txtDm.setText(dm);
        return false;
        }
      Map d=(Map)getNewData();
      dm=txtDm.getText();
      len=dm.length();
      // With the code left empty, the query finds the largest dm that is the prefix plus exactly
      // two more characters, since each '_' matches one character.
      if(len==0)
        {
        //未输入代码时，按上级代码前缀取最大代码加一
        String prefix=(String)d.get("dm");
        String sql="SELECT MAX(dm) FROM wzlb WHERE dm LIKE '"+String.valueOf(prefix).replace("'","''")+"__'";
        String max=ClientUtil.getSingleField(sql,null);
        // A null result aborts the save. An empty one starts counting from 0, and otherwise the
        // prefix is stripped off.
        if(max==null){
          txtDm.requestFocus();
          return false;
          }
        if(max.length()==0)
          max="0";
        else
          max=max.substring(prefix.length());
        String next;
        // The suffix is incremented as a decimal number, falling back to base 36 when it has
        // letters. For example, "09" gives "10", and "0A" gives "B", which is then padded to two
        // characters. A suffix that parses neither way aborts the save.
        try{
          next=Integer.toString(Integer.parseInt(max)+1);
          }catch(Exception e){
          try{
            next=Integer.toString(Integer.parseInt(max,36)+1,36);
            next=next.toUpperCase();
            }catch(Exception e2){
            txtDm.requestFocus();
            return false;
            }
          }
        if(next.length()<MAX_LENGH_FOR_CODE)
          next=StringKit.paddingChar(next,MAX_LENGH_FOR_CODE,'0',true);
        dm=prefix+next;
        d.put("dm",dm);
        }
      // getNewData always adds lbcj, so an edit whose map holds a single entry has nothing else to
      // send and returns success without a request.
      if(!toAdd && d.size()==1)
        return true;
      String mc=(String)d.get("mc");
      if(mc!=null)
        {
        // Names must be unique across codes. The code compared against is the new dm if one is
        // being sent, and otherwise the row's original dm.
        String sql="SELECT 2 FROM wzlb WHERE mc=? AND dm!=?";
        Object dmKey=d.containsKey("dm")?d.get("dm"):((Map)param).get("dm");
        if(ClientUtil.checkHasAnyRecord(sql,new Object[]{mc,dmKey}))
          {
          ZCFixPanel.showMessageDialog(this,"存在同名称的其他类别代码！",0);
          txtMc.requestFocus();
          return false;
          }
        }
      if(WzlbPane.this.request(toAdd?1:2,
          new Object[]{d,"dm","wzlb",toAdd?null:((Map)param).get("dm")}))
        {
        // A successful edit returns true. A successful insert instead clears the code and selects
        // the name for the next entry, then returns false further down.
        if(!toAdd){
          WzlbPane.this.initColumnRender();
          WzlbPane.this.doRefresh();
          SysPropertyImpl.remove(SysProperty.P_WZLB);
          return true;
        }
        txtDm.setText(null);
        txtMc.selectAll();
        txtMc.requestFocus();
        WzlbPane.this.initColumnRender();
        WzlbPane.this.doRefresh();
        // A new top-level category is added to cbGsdl at once, so it can be picked as parent for
        // the next insert.
        if(ClientUtil.isNull(cbGsdl.getSelectedItem()))
          cbGsdl.addItem(d.get("dm"),d.get("mc"));
        SysPropertyImpl.remove(SysProperty.P_WZLB);
        }
      // This check also runs after a failed request. When a parent was sent and cpxx still has
      // rows whose wzlb equals that parent's code, the user is told to move them to a leaf
      // category.
      String dl=(String)d.get("gsdl");
      if(!ClientUtil.isNull(dl))
        {
        String sql="SELECT 2 FROM cpxx WHERE wzlb=?";
        if(ClientUtil.checkHasAnyRecord(sql,dl))
          ZCFixPanel.showMessageDialog(this,
              "存在商品分类正好就是大类的商品资料，\n请即时进入商品资料模块修改其分类为末级类别。",2);
        }
      return false;
      }

    protected JPanel jbInit(AbstractButton cmdSave)
      {
      ZCFixPanel fp=new ZCFixPanel();
      //上大类
      cbGsdl.insertItemAt("","<<无>>",0);
      eph.addFieldInput(fp,"gsdl",cbGsdl,3,false);
      fp.newLine();
      //类别名称、回车提交设定
      eph.addFieldInput(fp,"mc",txtMc,3,false);
      fp.newLine();
      TextFieldGroup tfg=new TextFieldGroup(new JComponent[]{txtMc},cmdSave);
      String field;
      field="限定出库口";
      if(WzlbPane.this.findColumn(field)>=0 && !WzlbPane.this.isHideColumn(field))
        {
        String kxckk=ClientUtil.getConfig("srkz.kxckk");
        // kxckk is set here, because the constructor hides this column otherwise; the leading
        // empty item allows no value.
        JComponent txtInput=new JComboBox(kxckk.split(","));
        ((JComboBox)txtInput).insertItemAt("",0);
        eph.addFieldInput(fp,field,txtInput,3,false);
        fp.newLine();
        }
      //拉动频率
      field="拉动频率";
      if(WzlbPane.this.findColumn(field)>=0 && !WzlbPane.this.isHideColumn(field))
        {
        JComponent txtInput=new ZCIntTextField(1L,1440L,5);
        eph.addFieldInput(fp,field,txtInput,1,false);
        fp.addComToModel(new JLabel("分钟"));
        tfg.addInput(txtInput);
        fp.newLine();
        }
      field="出库优先级";
      if(WzlbPane.this.findColumn(field)>=0 && !WzlbPane.this.isHideColumn(field))
        {
        JComponent txtInput=new ZCIntTextField(1L,99L,5);
        eph.addFieldInput(fp,field,txtInput,1,false);
        fp.addComToModel(new JLabel("值越大级别越低"));
        fp.newLine();
        }
      //出货方式
      field="chkufs";
      if(WzlbPane.this.findColumn(field)>=0 && !WzlbPane.this.isHideColumn(field))
        {
        JComponent txtInput=ObjectFactory.createDmMcComboBox("wzlb.chkufs");
        eph.addFieldInput(fp,field,txtInput,1,false);
        fp.newLine();
        }
      //类别代码
      txtDm=new JTextField(new WzlbDocument(),"",4);
      txtDm.enableInputMethods(false);
      eph.putFieldInput("dm",txtDm);
      if(toAdd)
        addInputOn(fp,"dm",txtDm,1,false);
      fp.newLine();
      //主分类组
      field="groupnum";
      if(WzlbPane.this.findColumn(field)>=0 && !WzlbPane.this.isHideColumn(field))
        {
        JComponent txtInput=ObjectFactory.createDmMcComboBox("wzlb.groupcode");
        eph.addFieldInput(fp,field,txtInput,1,false);
        fp.newLine();
        }
      //条码输入代码
      eph.addFieldInput(fp,"code",txtCode,3,false);
      fp.newLine();
      return fp.getSubPane();
      }
    }

  protected Action[] getOtherCommands()
    {
    // MethodCallAction is given the method name "viewCpxx" as a string, so renaming that method
    // breaks this command.
    Action viewCpxx=new MethodCallAction("维护存货档案(C)",this,"viewCpxx");
    viewCpxx.setEnabled(false);
    return new Action[]{viewCpxx};
    }
  protected Container getCenterContainer(JScrollPane tableScrollPane)
    {
    // fm and the selection listener are set up only in this branch, which is why valueChanged can
    // use fm without a null check.
    if(PurviewManager.single.existsPurview("1070003",1))
      {
      final JSplitPane ret=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      ret.setLeftComponent(tableScrollPane);
      fm=new FieldsMaintain();
      fm.setBorder(BorderFactory.createTitledBorder("左侧选定分类的特有存货档案信息栏目"));
      mainTable.getSelectionModel().addListSelectionListener(this);
      ret.setRightComponent(fm);
      return ret;
      }
    return super.getCenterContainer(tableScrollPane);
    }
  public void viewCpxx(ZCAction action)
    {
    String title="维护选定分类“"+getValueAtSelected("mc")+"”的存货档案信息";
    MainPaneRoot cpxx=new CpxxPane((String)getValueAtSelected("dm"));
    cpxx.query(new QueryEvent("sfyx=1"));
    ZCFixPanel.showWithDialog(this, title, true, cpxx);
    }

  public void valueChanged(ListSelectionEvent e)
    {
    // Only the final event of a selection change reloads fm, rather than one load per intermediate
    // event.
    if(!e.getValueIsAdjusting())
      {
      final int selectedRow=getSelectedRow();
      if(selectedRow>=0)
        {
        final String title="分类“"+getValueAtSelected("mc")+"”的特有存货档案信息栏目";
        fm.setBorder(BorderFactory.createTitledBorder(title));
        fm.loadData(getValueAt(selectedRow,"dm"));
        }
      }
    }
  }
