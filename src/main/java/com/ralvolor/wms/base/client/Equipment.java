/*
 * Lists equipment records of the wxzd_sbztxx table, ordered by type and name, with multi-row
 * selection, and edits them through the IUPane dialog. Delete and batch modify walk the selected
 * rows from last to first, send one request per row and stop at the first failure, so rows already
 * handled stay changed. IUPane fills its fields from a row and builds the outgoing map: only the
 * changed fields on modify, and a fixed sbzt on add. save then sends request 1 to insert, or
 * request 2 once per row to update, and mirrors each success into the table.
 */
package com.ralvolor.wms.base.client;

import com.usun.frame.client.EditPaneHelper;
import com.usun.frame.client.MainPaneHelper;
import com.ralvolor.wms.base.data.Constant;
import com.ralvolor.wms.gui.TablePane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.MultiComboBox;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.ZCRenderer;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Equipment extends TablePane {

    /**
     * sbid identifies a record: it is the delete key and the value each modify request targets.
     */
    private static final String KEY = "sbid";

    public Equipment() {
        super(new Object[]{"EquipType",KEY,"sbmc", "sbcs1","sbcs2","PalletSupplyPoint","sbcs5","DisassemblyPoint",
        "StackPoint","sbcs3"},
                "wxzd_sbztxx",
                new boolean[]{false, true, true, true, false, true});

        setCatalog(Catalog.YEWU_BASE);
        setOpr(Constant.SIMPLE_TABLE);
        setMultiSelectionEnabled(true);
        
        orderFilter="ORDER BY EquipType,sbmc";
    }

    @Override
    protected void initColumnRender() {
        // Type codes are rendered through the same 'EquipTypes' set that EquipTypes writes as sbm.
        setColumnRenderer("EquipType",ObjectFactory.createDmMcRenderer("EquipTypes"));

        // A single renderer instance is shared by the three point flag columns.
        ZCRenderer rdr=new ZCRenderer("●", "");
        setColumnRenderer("StackPoint",rdr);
        setColumnRenderer("DisassemblyPoint",rdr);
        setColumnRenderer("PalletSupplyPoint",rdr);
    }
    

    @Override
    protected void doAdd() {
        IUPane pane = new IUPane(true);
        pane.setMainPane(this);
        int row = getSelectedRow();
        if (row >= 0) {
            pane.init(MainPaneHelper.constructRow(this, row));
        }
        ZCFixPanel.showWithDialog(this,getInsertTitle(), false, pane);
    }

    @Override
    protected void doDelete() {
        // With no selection the loop never runs and no confirmation appears.
        int[] rows = getSelectedRows();
        // Going from last to first keeps the indices still to visit valid as rows are removed,
        // given ascending indices; with rows 2 and 5 selected, 5 goes first and row 2 does not
        // move.
        for (int i = rows.length - 1; i >= 0; i--) {
            int row = rows[i];
            Map d = new HashMap();
            d.put(KEY, getValueAt(row, KEY));

            // confirm only once, before the first deletion
            if (i != rows.length - 1 || ZCFixPanel.isSure(this,getDeleteTitle())) {
                if (request(3, new Object[]{d, KEY, getTableList()})) {
                    mainTableModel.removeRow(row);
                } else {
                    // A failed request stops the loop; rows removed before it stay removed.
                    break;
                }
            } else {
                // Declining the confirmation deletes nothing.
                break;
            }
        }
    }

    @Override
    protected void doModify() {
        IUPane pane = new IUPane(false);
        pane.setMainPane(this);
        Map<String, String> rowData = MainPaneHelper.constructSelectedRow(this);
        pane.init(rowData);
        pane.showDialog(getUpdateTitle(), true);
    }

    class IUPane extends EditPaneRoot{
        private final JTextField txtSbid=new LimitedField(10);
        private final EditPaneHelper eph;
        public IUPane(boolean toAdd) {
            super(toAdd);
            
            eph=new EditPaneHelper(Equipment.this);
        }
        protected void init(Object newData) {
            super.init(newData);
            // newData is cast to a map unchecked; doAdd calls init only when a row is selected.
            Map old=(Map)newData;
            eph.showFieldsValue(old);
        }
        protected Object getNewData() {
            Map nw=new HashMap();
            // nw receives every field; the branch below then trims it to changed entries on
            // modify, or on add sets sbzt, which no form field supplies, to 2.
            eph.fetchFieldsValue(nw);
            
            // on modify keep only the changed fields
            if(!toAdd)
                ClientUtil.removeEqualEntries(nw, (Map)param);
            else
                nw.put("sbzt",2);
            return nw;
        }
        public boolean save(AbstractButton cmdSave) {
            Map<String,String> d=(Map)getNewData();
            // An empty map means nothing changed on modify, so save returns true without sending
            // any request.
            if(d.isEmpty())
                return true;
            int[] updatedRows;
            String msg;
            ObjectFromServlet ofs=null;
            if(!toAdd){
                updatedRows = Equipment.this.getSelectedRows();
                // With several rows selected, the user chooses between applying the changed fields
                // to all of them and updating only the lead selected row.
                if (updatedRows.length > 1) {
                    msg = "你选中了多行记录，是否批量修改这些记录？\n修改的内容仅为您变更过的部分，修改的字段个数为 " + d.size() + "\n如果选择 否 ，则只修改首个选中的记录";
                    if (ZCFixPanel.isSure(this,msg)) {
                        d.remove(KEY); //批量更新时，序列号控件为空不应该变化滞为空，因此不能更新
                    } else {
                        updatedRows = new int[]{Equipment.this.getSelectedRow()};
                    }
                }
                // Each request carries the row's own sbid as its last argument, so the same
                // changes go record by record; the first failure stops the rest, and earlier rows
                // stay updated.
                for (int i = updatedRows.length - 1; i >= 0; i--) {
                    int row = updatedRows[i];
                    ofs=Equipment.this.commitRequest(2,
                            new Object[]{d, KEY, Equipment.this.getTableList(),Equipment.this.getValueAt(row, KEY)});

                    if(!SecureAccesser.isSuccess(ofs, this))
                        break;
                    // A table row is updated only after its own request succeeds.
                    MainPaneHelper.updateRow(Equipment.this, d, row);
                }
            } else{
                ofs=Equipment.this.commitRequest(1, new Object[]{d, KEY, Equipment.this.getTableList()});
                if (SecureAccesser.isSuccess(ofs, this)) {
                    MainPaneHelper.addRow(Equipment.this, d);
                    // After an insert the form stays filled and the sbid text is selected, ready
                    // to be overwritten for the next record.
                    txtSbid.selectAll();
                    txtSbid.requestFocus();
                }
            }
            
            // True only for a modify whose last request succeeded; an add returns false.
            return !toAdd&&ofs.isSuccess();
        }
        
        protected JPanel jbInit(AbstractButton cmdSave) {
            ZCFixPanel bp=new ZCFixPanel();
            
            eph.ignoreHiddedField=false;
            
            JComponent cbSblx=ObjectFactory.createDmMcComboBox("EquipTypes");
            eph.addFieldInput(bp, "EquipType", cbSblx,1,false);
            bp.newLine();

            eph.addFieldInput(bp, KEY, txtSbid,1,false);
            bp.newLine();
            
            JComponent txtSbmc=new JTextField(15);
            eph.addFieldInput(bp,"sbmc",txtSbmc,1,true);
            bp.newLine();

            // One query feeds both selectors: the distinct pai values of kwjbxx rows with sfyx=1.
            Object[] paiArray=ClientUtil.getSingleColumn("SELECT DISTINCT pai FROM kwjbxx WHERE sfyx=1", null).toArray();

            eph.addFieldInput(bp,"sbcs1",new MultiComboBox("",paiArray),1,false);
            bp.newLine();

            JComboBox cbSbcs2=new JComboBox(paiArray);
            // A blank first item, selected at the start, lets sbcs2 be left empty.
            cbSbcs2.insertItemAt("", 0);
            cbSbcs2.setSelectedIndex(0);
            
            eph.addFieldInput(bp,"sbcs2",cbSbcs2,1,false);
            bp.newLine();

            // chk1, chk2 and chk3 become PalletSupplyPoint, DisassemblyPoint and StackPoint below;
            // their declaration order differs from that.
            JCheckBox chk3=new JCheckBox(),chk1=new JCheckBox(),chk2=new JCheckBox();
            ClientUtil.enableOnlyCheckOne(chk1, chk2, chk3);
            
            // The three point flags can be edited only when adding, or by the user sysadmin.
            boolean editable=toAdd||UserInfoData.single.getYhm().equals("sysadmin");
            chk1.setEnabled(editable);
            chk2.setEnabled(editable);
            chk3.setEnabled(editable);
            
            eph.addFieldInput(bp,"PalletSupplyPoint",chk1,1,false);
            bp.newLine();
            JComponent txtSbcs5 = new JTextField(20);
            eph.addFieldInput(bp, "sbcs5", txtSbcs5,3,true);
            ClientUtil.enableSameEnabledStateForYesOrNoButton(chk1, new Component[]{txtSbcs5});
            bp.newLine();
            
            eph.addFieldInput(bp,"DisassemblyPoint",chk2,1,false);
            bp.newLine();
            eph.addFieldInput(bp,"StackPoint",chk3,1,false);
            bp.newLine();
            new TextFieldGroup(new JComponent[]{txtSbid,txtSbmc},cmdSave);
            
            return bp.getSubPane();
            
        }
    }
}
