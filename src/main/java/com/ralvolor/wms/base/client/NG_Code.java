/*
 * Maintains the code rows of table usun_dm_mc_dzb whose sbm is sc_cells.NG_Code, listed in sx
 * order. doAdd and doModify open the inner IUPane in a dialog. IUPane.save sends the field map
 * with the sbm/dm key pair through the outer pane's commitRequest, then adds or updates the grid
 * row. A successful save or doDelete removes the P_DM_MC entry from SysPropertyImpl.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCIntTextField;

import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class NG_Code extends MainPaneRoot {

  /**
   * The composite key: sbm picks the code group and dm the code within it, and the two are always
   * sent together.
   */
  private static String[] KEY = {"sbm", "dm"};
  private static String SBM = "sc_cells.NG_Code";

  public NG_Code() {
    super(new Object[]{KEY[1], "mc", new ComboItem("blsx1", "判定结果"), "sbm"},
      "usun_dm_mc_dzb",
      new boolean[]{false, true, true, true},
      null);

    setCatalog(Catalog.YEWU_BASE);
    setOpr(Constant.SIMPLE_TABLE);

    // Builds the filter sbm='sc_cells.NG_Code', so the grid loads only this group's rows; sx is
    // not a shown column but still orders them.
    defaultFilter = new StringBuilder("sbm='").append(SBM).append("'").toString();
    orderFilter = "ORDER BY sx";

    // Every loaded row has the same sbm value, so the column is hidden.
    hideColumn("sbm");
    setColumnRenderer("blsx1", ObjectFactory.createSfkyRenderer());
  }

  @Override
  protected void doAdd() {
    IUPane pane = new IUPane(true);
    ZCFixPanel.showWithDialog(this, getInsertTitle(), true, pane);
  }

  @Override
  protected void doModify() {
    IUPane pane = new IUPane(false);

    Map rowData = MainPaneHelper.constructSelectedRow(this);
    pane.init(rowData);
    ZCFixPanel.showWithDialog(this, getUpdateTitle(), true, pane);
  }

  @Override
  protected void doDelete() {
    // Reads both key parts before confirming. The request puts the key names in slot 1, the table
    // list in slot 2 and the values in slot 3, in KEY order.
    Object sbm=getValueAtSelected(KEY[0]);
    Object dm=getValueAtSelected(KEY[1]);
    if (ZCFixPanel.isSure(this,getDeleteTitle())) {
      Object[] req=new Object[4];
      req[1]=KEY;req[2]=getTableList();
      req[3]=new Object[]{sbm,dm};
      ObjectFromServlet ofs=commitRequest(3,req);
      if (SecureAccesser.isSuccess(ofs,this)) {
        // The grid row is removed only after the server reports success.
        deleteSelectedRow();
        SysPropertyImpl.remove(SysPropertyImpl.P_DM_MC);
      }
    }
  }

  private class IUPane extends EditPaneRoot {

    private final JTextField txtDm = new LimitedField(3, 2);
    private final JTextField txtMc = new JTextField(20);
    private final EditPaneHelper eph;

    IUPane(boolean insert) {
      super(insert);

      eph = new EditPaneHelper(NG_Code.this);

      if (!insert) {
        // dm is part of the key, so it stays locked when modifying.
        txtDm.setEnabled(false);
      }
    }

    protected void init(Object newData) {
      super.init(newData);
      if (newData == null) {
        return;
      }
      eph.showFieldsValue((Map) newData);
    }

    protected Object getNewData() {
      Map nw = new HashMap();

      // sbm has no input field, so it is set here; this keeps saved rows inside the screen's
      // filter.
      nw.put(KEY[0], SBM);
      eph.fetchFieldsValue(nw);
      return nw;
    }

    public boolean save(AbstractButton cmdSave) {
      Map d = (Map) getNewData();

      // Opcode 1 inserts and 2 updates, chosen by the pane's insert flag.
      ObjectFromServlet ofs = NG_Code.this.commitRequest(toAdd ? 1 : 2,
        new Object[]{d, KEY, NG_Code.this.getTableList(), null});
      if (SecureAccesser.isSuccess(ofs, this)) {
        d.put(KEY,ofs.getReturnedValue());
        if (toAdd) {
          // After an insert, the code field is emptied and focused so another code can be typed.
          txtDm.setText(null);
          txtDm.requestFocus();
          NG_Code.this.addRow(MainPaneHelper.toTableRow(NG_Code.this, d));
        } else {
          MainPaneHelper.updateRow(NG_Code.this, d, NG_Code.this.getSelectedRow());
        }
        SysPropertyImpl.remove(SysPropertyImpl.P_DM_MC);
      }
      // True only for a successful modify; an insert returns false even when it succeeds.
      return ofs.isSuccess() && !toAdd;
    }

    @Override
    protected JPanel jbInit(AbstractButton cmdSave) {

      ZCFixPanel fp = new ZCFixPanel();
      eph.addFieldInput(fp, KEY[1], txtDm);
      eph.addFieldInput(fp, "sx", new ZCIntTextField(0L, 99L, 3));
      fp.newLine();

      eph.addFieldInput(fp, "mc", txtMc, 3, true);
      fp.newLine();

      eph.addFieldInput(fp, "blsx1", ObjectFactory.createDmMcComboBox("sc_cells.NG"));
      fp.newLine();

      new TextFieldGroup(new JComponent[]{txtMc, txtDm}, cmdSave);
      return fp.getSubPane();
    }
  }
}
