/*
 * Maintains the equipment-type entries of the usun_dm_mc_dzb code table, meaning the rows whose
 * sbm is 'EquipTypes', listed by sx. Add, modify and delete each go through commitRequest with
 * request codes 1, 2 and 3, then change the visible table row in place instead of reloading.
 * IUPane is the dialog form for both add and modify: it shows a row, collects dm, sx and mc, and
 * stamps sbm itself. After each successful change the P_DM_MC entry of SysPropertyImpl is removed.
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
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;

import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class EquipTypes extends MainPaneRoot {

    /**
     * KEY is sent whole to the server as the key column list, and indexed singly to read sbm and
     * dm.
     */
    private static String[] KEY={"sbm","dm"};
    /**
     * SBM both filters the rows loaded and is written into every saved row, so rows added here
     * stay inside that filter.
     */
    private static String SBM="EquipTypes";

    public EquipTypes(){
        super(new Object[]{KEY[1],"mc","sx","sbm"},"usun_dm_mc_dzb",
                new boolean[]{false,true,true,true},null);
        setCatalog(Catalog.YEWU_BASE);
        setOpr(Constant.SIMPLE_TABLE);
        defaultFilter="sbm='"+SBM+"'";
        orderFilter="ORDER BY sx";
        // Every row shown has the same sbm, so its column is hidden.
        hideColumn("sbm");
        setColumnRenderer("blsx1", ObjectFactory.createSfkyRenderer());

    }
    @Override
    protected void doAdd() {
        IUPane pane=new IUPane(true);
        pane.setMainPane(this);
        // If a row is selected, its values prefill the new entry so the user can edit a copy.
        int row=getSelectedRow();
        if(row>=0)
            pane.init(MainPaneHelper.constructRow(this, row));
        ZCFixPanel.showWithDialog(this,getInsertTitle(), true, pane);
    }

    @Override
    protected void doModify() {
        IUPane pane=new IUPane(false);
        pane.init(MainPaneHelper.constructSelectedRow(this));
        ZCFixPanel.showWithDialog(this,getUpdateTitle(), true, pane);
    }
    protected void doDelete() {
        // Both key values are read before the confirmation dialog, from the row selected at that
        // moment.
        Object sbm=getValueAtSelected(KEY[0]);
        Object dm=getValueAtSelected(KEY[1]);
        if(ZCFixPanel.isSure(this,getDeleteTitle())) {
            // request 3: delete the row identified by (sbm, dm)
            ObjectFromServlet ofs=commitRequest(3,new Object[]{null,KEY,getTableList(),new Object[]{sbm,dm}});
            if(SecureAccesser.isSuccess(ofs, this)) {
                deleteSelectedRow();
                // The P_DM_MC entry is removed only after the server reports success, as in save.
                SysPropertyImpl.remove(SysPropertyImpl.P_DM_MC);
            }
        }
    }

    private class IUPane extends EditPaneRoot{
        private final EditPaneHelper eph;

        IUPane(boolean toAdd) {
            super(toAdd);
            eph=new EditPaneHelper(EquipTypes.this);

            // dm is part of the row key, so it is locked on modify.
            if(!toAdd)
                txtDm.setEnabled(false);
        }
        protected JPanel jbInit(AbstractButton cmdSave) {
            ZCFixPanel fp=new ZCFixPanel();
            eph.addFieldInput(fp, KEY[1], txtDm);
            // sx accepts 1 to 99 in steps of 1 and starts at 1.
            eph.addFieldInput(fp, "sx",new JSpinner(new SpinnerNumberModel(1,1,99,1)));
            fp.newLine();
            eph.addFieldInput(fp, "mc", txtMc,3,true);
            fp.newLine();

            new TextFieldGroup(new JComponent[]{txtMc,txtDm},cmdSave);

            return fp.getSubPane();
        }

        protected void init(Object newData) {
            super.init(newData);
            if(newData==null)
                return;
            Map old=(Map) newData;
            eph.showFieldsValue(old);
        }
        /**
         * Instance initializers run right after super(toAdd) returns, so txtDm is already set when
         * the constructor body disables it.
         */
        private final JTextField txtDm=new LimitedField(10,20),txtMc=new JTextField(20);
        protected Object getNewData() {
            Map nw=new HashMap();
            // sbm has no input field, so it is set here on every add and modify.
            nw.put(KEY[0],SBM);
            eph.fetchFieldsValue(nw);
            return nw;
        }
        public boolean save(AbstractButton cmdSave) {
            Map d=(Map)getNewData();
            // request 1 inserts, request 2 modifies
            ObjectFromServlet ofs=EquipTypes.this.commitRequest(toAdd?1:2,
                    new Object[]{d,KEY,EquipTypes.this.getTableList(),null});
            if(SecureAccesser.isSuccess(ofs, this)){
                d.put(KEY, ofs.getReturnedValue());
                if(toAdd){
                    // After an add, dm is cleared and sx moves up one unless it is at its maximum,
                    // so the next entry can be typed at once; for example sx 3 becomes 4.
                    txtDm.setText(null);
                    txtDm.requestFocus();
                    EquipTypes.this.addRow(MainPaneHelper.toTableRow(EquipTypes.this, d));

                    JSpinner txtSx=(JSpinner)eph.getFieldInput("sx");
                    // getNextValue returns null at 99, so sx then stays at 99.
                    Object nextSx=txtSx.getNextValue();
                    if(nextSx!=null)
                        txtSx.setValue(nextSx);
                } else{
                    MainPaneHelper.updateRow(EquipTypes.this,d,EquipTypes.this.getSelectedRow());
                }
                SysPropertyImpl.remove(SysPropertyImpl.P_DM_MC);
            }
            // True only after a successful modify; an add returns false even when it succeeded.
            return ofs.isSuccess()&&!toAdd;
        }

    }
}
